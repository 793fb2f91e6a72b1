/*
 * Gives a chest or searchable object's reward to the player and returns the dialog content in the
 * matching tagged form.
 */
package unnamed;

// 宝箱与可调查物件的收获：交给玩家，并返回奖励对话框的内容
// {"0",文字} 只有文字；{"1",图标,数目} 宝石；{"2",图标,名称,...} 道具
public final class RewardText {

    // 泉水(140)恢复主角体力；其余看奖励码低四位：0 为 100 宝石，其余为该编号的道具一件
    public final String[] describe(GameContext player, int id, int code) {
        if (id == 140) {
            player.setHp(player.getMaxHp());
            GameState.rebuildHud = true;
            return new String[] {"0", "你喝了一口水，体力完全恢复了。"};
        }
        // Only the low four bits choose the reward, so codes 0x10 and 0x20 both give 100 gold.
        code &= 0xf;
        if (code == 0) {
            player.setGold(player.getGold() + 100);
            return new String[] {"1", "0", "100"};
        }
        player.getSpiritBox().addItem(code, 1);
        ItemEntry item = new ItemEntry(code);
        // The item's icon value is lowered by one for the dialog.
        return new String[] {"2", String.valueOf(item.getValue(ItemEntry.ICON) - 1), item.getName()};
    }
}
