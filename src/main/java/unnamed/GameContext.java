/*
 * Holds one side of a battle or map scene: hero stats, a SpiritBox of spirits and items, and map
 * position data. Each effective stat is the base value times its level multiplier plus the
 * equipment bonus from the SpiritBox. save and load write and read one record in store "game" + n
 * in a fixed field order, and the two must stay in step. The same record also carries global state
 * from GameSave, GameState, EventTable and FlagRegistry. hasSave reads only the leading header of
 * that record for a preview.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// 一方的状态：主角（side 0）或 NPC、敌人（side 1）
public final class GameContext {

    // 主角数值（MainMenuScreen 继承上一局时直接写入）
    short hp;
    short mp;
    short atk;
    short def;
    short spd;
    short luck;
    short gold;
    // NPC 在地图上的位置
    int x;
    private int y;
    private short maxHp;
    private short magic;
    private short spirit;
    private int level;
    // 经验，超过 100 升级
    public short exp;
    // 打败导师的次数，NPC 的战斗力随之增长
    public int mentorWins;
    public int strengthPerWin = 10;
    public int lives = 3;
    public boolean levelLocked;
    // 战斗胜利时不小于 1
    public int battleWon;
    public boolean encounterPending;
    // 六项数值的倍数
    private int strengthLevel = 1;
    private int defenseLevel = 1;
    private int speedLevel = 1;
    private int magicLevel = 1;
    private int hpLevel = 1;
    private int spiritLevel = 1;
    private int side;
    private String name;
    private SpiritBox spiritBox;
    private int npcId;
    private int terrain;
    private int event;
    private int activeMember;
    private int facing;
    private int speedBoost;
    // hasSave 读到的存档预览
    private int savedGold;
    private int savedLevel;
    private long playTime;

    /**
     * Every side starts at level 1 with 100/100 HP; only side 0 gets hero stats, gold, a spirit
     * and items, so other sides start with zero attack, defense and speed.
     */
    public GameContext(int side) {
        this.side = side;
        this.spiritBox = new SpiritBox(this);
        this.level = 1;
        this.hp = 100;
        this.maxHp = 100;
        if (side == 0) {
            // 新游戏：在地图 30 的房间里，带着莉莉丝
            this.name = "狄金斯";
            this.mp = 30;
            this.atk = 10;
            this.def = 8;
            this.spd = 8;
            this.luck = 5;
            this.magic = 8;
            this.spirit = 8;
            this.gold = 200;
            this.spiritBox.returnX = 80;
            this.spiritBox.returnY = 112;
            this.spiritBox.returnDir = 1;
            this.spiritBox.storyProgress = new int[]{257, 512, 768, 1024, 1280, 1536};
            this.spiritBox.noteStage0 = "到房间外看看！";
            this.spiritBox.addSpirit(2);
            this.spiritBox.addItem(2, 3);
        }
    }

    public final SpiritBox getSpiritBox() {
        return this.spiritBox;
    }

    // NPC 一方的名字是首领的名字
    public final String getName() {
        if (this.side == 1) {
            // The name of the last spirit in the box is used, since the leader is last.
            return this.spiritBox.getSpirit(this.spiritBox.getSpiritCount() - 1).getName();
        }
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final Image getPortrait() {
        return ResourceLoader.loadImage("/res/head/0");
    }

    public final int getLevel() {
        return this.level;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getHp() {
        return this.hp;
    }

    public final void setHp(int hp) {
        // The cast keeps only 16 bits of the value.
        this.hp = (short) hp;
    }

    public final int getMaxHp() {
        // Example: base 100, hpLevel 2 and an equipment bonus of 15 give 215.
        return this.maxHp * this.hpLevel + this.spiritBox.getBonus(ItemEntry.EFFECT_HP);
    }

    public final void setMaxHp(int maxHp) {
        this.maxHp = (short) maxHp;
    }

    public final int getAttack() {
        return this.atk * this.strengthLevel + this.spiritBox.getBonus(ItemEntry.EFFECT_ATTACK);
    }

    public final int getDefense() {
        return this.def * this.defenseLevel + this.spiritBox.getBonus(ItemEntry.EFFECT_DEFENSE);
    }

    public final int getSpeed() {
        return this.spd * this.speedLevel + this.spiritBox.getBonus(ItemEntry.EFFECT_SPEED);
    }

    public final int getMagic() {
        return this.magic * this.magicLevel + this.spiritBox.getBonus(ItemEntry.EFFECT_MAGIC);
    }

    public final int getSpirit() {
        return this.spirit * this.spiritLevel + this.spiritBox.getBonus(ItemEntry.EFFECT_SPIRIT);
    }

    public final int getLuck() {
        return this.luck + this.spiritBox.getBonus(ItemEntry.EFFECT_LUCK);
    }

    public final void setStrengthLevel(int level) {
        this.strengthLevel = level;
    }

    public final void setDefenseLevel(int level) {
        this.defenseLevel = level;
    }

    public final void setSpeedLevel(int level) {
        this.speedLevel = level;
    }

    public final void setMagicLevel(int level) {
        this.magicLevel = level;
    }

    public final void setHpLevel(int level) {
        this.hpLevel = level;
    }

    public final void setSpiritLevel(int level) {
        this.spiritLevel = level;
    }

    public final int getGold() {
        return this.gold;
    }

    public final void setGold(int gold) {
        this.gold = (short) gold;
    }

    // 得到道具
    public final void addItem(int id) {
        this.spiritBox.addItem(id, 1);
    }

    // 把背包里编号为 id 的道具装到第一个装备栏
    public final void setEquippedItem(int id) {
        // The first position that findItems returns for this id goes into equipment slot 0.
        this.spiritBox.equipItem(0, Integer.parseInt((String) this.spiritBox.findItems(id, id, id).elementAt(0)));
    }

    // 队伍（首发在前）
    public final MessageEntry[] getPartyArr() {
        // The array is sized to the spirit count so that copyInto can fill it from the active
        // list.
        MessageEntry[] party = new MessageEntry[this.spiritBox.getSpiritCount()];
        this.spiritBox.getActiveSpirits().copyInto(party);
        return party;
    }

    // 出场时生命、魔法全满
    public static void initMember(MessageEntry member) {
        member.setHp(member.getMaxHp());
        member.setAttrValue(MessageEntry.MP_ATTR, member.getMaxMp());
    }

    public final void setActiveMember(int index) {
        this.activeMember = index;
    }

    public final int getActiveMember() {
        return this.activeMember;
    }

    public final void setFacing(int facing) {
        this.facing = facing;
    }

    public final int getNpcId() {
        return this.npcId;
    }

    public final void setNpcId(int npcId) {
        this.npcId = npcId;
    }

    public final void setMapX(int x) {
        this.x = x;
    }

    public final void setMapY(int y) {
        this.y = y;
    }

    public final int getMapX() {
        return this.x;
    }

    public final int getMapY() {
        return this.y;
    }

    public final int getTerrain() {
        return this.terrain;
    }

    public final void setTerrain(int terrain) {
        this.terrain = terrain;
    }

    // 战斗带着的剧情事件码
    public final int getEvent() {
        return this.event;
    }

    public final void setEvent(int event) {
        this.event = event;
    }

    public final int getSpeedBoost() {
        return this.speedBoost;
    }

    public final void setSpeedBoost(int speedBoost) {
        this.speedBoost = speedBoost;
    }

    // 进入地图时让首发精灵带上装备的加成
    public final void update() {
        this.spiritBox.refresh(false);
    }

    // 战斗之后：full 为 1 时主角和精灵全部恢复，否则倒下的恢复 1 点生命
    public final void applyResult(int full) {
        // full 1 restores the hero to maximum HP; otherwise only a hero at 0 HP or less comes back
        // with 1, and a hero at 40 HP stays at 40.
        if (full == 1 || this.hp <= 0) {
            this.hp = (short) (full == 1 ? getMaxHp() : 1);
        }
        for (int i = 0; i < this.spiritBox.getSpiritCount(); i++) {
            MessageEntry member = this.spiritBox.getSpirit(i);
            if (full == 1) {
                initMember(member);
            } else if (member.getHp() <= 0) {
                member.setHp(1);
            }
        }
    }

    // 剧情前进一步
    public final void advanceStory() {
        // Each stage keeps its own progress counter, indexed by GameState.stage.
        this.spiritBox.storyProgress[GameState.stage]++;
    }

    // 继承上一局：章、地图、标志位
    public final void setChapter(int chapter) {
        GameState.stage = chapter;
    }

    public final void setMapId(int mapId) {
        GameSave.levelId = (byte) mapId;
    }

    public final void setTipFlags(int flags) {
        this.spiritBox.tipFlags = flags;
    }

    public final int getSavedGold() {
        return this.savedGold;
    }

    public final int getSavedLevel() {
        return this.savedLevel;
    }

    public final long getPlayTime() {
        return this.playTime;
    }

    // 存档 n 是否存在；存在时读出它的名字、金钱、等级和游戏时间
    public final boolean hasSave(int n) throws IOException {
        // The header (name, gold, level, play time) is what save writes first; reading it also
        // replaces this object's name.
        if (!SaveFiles.exists("game" + n)) {
            return false;
        }
        DataInputStream in = open(n);
        this.name = in.readUTF();
        this.savedGold = in.readInt();
        this.savedLevel = in.readByte();
        this.playTime = in.readLong();
        return true;
    }

    private static DataInputStream open(int n) throws IOException {
        try {
            // Opened without creating, so a missing store raises RecordStoreException, which is
            // wrapped as IOException.
            RecordStore store = RecordStore.openRecordStore("game" + n, false);
            byte[] data;
            try {
                // The data is always in record 1, because save recreates the store with a single
                // record; the finally closes the store even when reading fails.
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }

    public final void save(int n) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(this.name);
        out.writeInt(this.gold);
        out.writeByte(this.level);
        // Total play time is the time loaded from the save plus the time elapsed in this session.
        out.writeLong(GameState.savedPlayTime + System.currentTimeMillis() - GameState.sessionStart);
        // Ten shorts in a fixed order; load reads them back in the same order.
        short[] stats = {this.hp, this.maxHp, this.mp, this.atk, this.def, this.spd, this.luck, this.magic, this.spirit, this.exp};
        for (int i = 0; i < stats.length; i++) {
            out.writeShort(stats[i]);
        }
        // Eight ints that follow the shorts, in the order load expects.
        int[] values = {this.mentorWins, this.lives, this.strengthLevel, this.defenseLevel, this.speedLevel, this.magicLevel, this.hpLevel, this.spiritLevel};
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
        this.spiritBox.write(out);
        out.writeByte(GameSave.levelId);
        out.writeInt(GameState.stage);
        out.writeInt(GameState.mode);
        // The full 32×5 chest table is written, 160 ints.
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 5; j++) {
                out.writeInt(EventTable.chestFlags[i][j]);
            }
        }
        // Only the flag names are stored; load sets each one back to 1.
        out.writeInt(FlagRegistry.getFlags().size());
        for (Enumeration keys = FlagRegistry.getFlags().keys(); keys.hasMoreElements();) {
            out.writeUTF((String) keys.nextElement());
        }
        byte[] data = bytes.toByteArray();
        try {
            // Deleting and recreating the store makes the new data record 1, which open reads.
            if (SaveFiles.exists("game" + n)) {
                RecordStore.deleteRecordStore("game" + n);
            }
            RecordStore store = RecordStore.openRecordStore("game" + n, true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }

    public final void load(int n) throws IOException {
        DataInputStream in = open(n);
        this.name = in.readUTF();
        // Gold is written as an int and cut back to a short here.
        this.gold = (short) in.readInt();
        this.level = in.readByte();
        GameState.savedPlayTime = in.readLong();
        this.hp = in.readShort();
        this.maxHp = in.readShort();
        this.mp = in.readShort();
        this.atk = in.readShort();
        this.def = in.readShort();
        this.spd = in.readShort();
        this.luck = in.readShort();
        this.magic = in.readShort();
        this.spirit = in.readShort();
        this.exp = in.readShort();
        this.mentorWins = in.readInt();
        this.lives = in.readInt();
        this.strengthLevel = in.readInt();
        this.defenseLevel = in.readInt();
        this.speedLevel = in.readInt();
        this.magicLevel = in.readInt();
        this.hpLevel = in.readInt();
        this.spiritLevel = in.readInt();
        this.spiritBox.read(in);
        GameSave.levelId = in.readByte();
        GameState.stage = in.readInt();
        GameState.mode = in.readInt();
        // 宝箱表先复位，再叠上存档里的值
        EventTable.reset();
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 5; j++) {
                // OR combines the saved values with the freshly reset table instead of replacing
                // it.
                EventTable.chestFlags[i][j] |= in.readInt();
            }
        }
        // Flags are cleared first so that only the saved names end up set.
        FlagRegistry.clearFlags();
        for (int count = in.readInt(); count > 0; count--) {
            FlagRegistry.setFlag(in.readUTF(), 1);
        }
    }
}
