/*
 * Holds the player's persistent data. This covers chapter progress, the return position, flag
 * words and per-chapter hint texts. It also holds the spirit party, the item bag, two equipment
 * slots and 256 story marks. Bag stacks are Mover2 objects with the item id in x and the count in
 * y: addItem merges by id, and removeItem drops a stack once its count is zero or less. Equipping
 * moves one item between the bag and a slot. equipHpBonus keeps the HP bonus last applied to the
 * lead spirit, and refresh applies the difference. write and read handle every saved field in one
 * fixed order and must be changed together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// 精灵盒：队伍、背包、装备和剧情进度
public final class SpiritBox {

    // 各章剧情进度：(章+1)<<8 | 步
    public int[] storyProgress = new int[6];
    // 各章上一个脚本的类型
    public int[] lastScriptTypes = new int[6];
    // 回到地图时的位置（returnY 为脚底，即人物 y + 30）和朝向
    public int returnX;
    public int returnY;
    public byte returnDir;
    // 提示开关等标志位：1 关闭新手提示，其余为各提示已看过
    public int tipFlags;
    // 打败三位导师的标志位
    public int mentorMask;
    // 已打败、不再出现的 NPC
    public byte[] enemyList;
    // 可以通过的关卡门的等级
    public int gateLevel;
    // 各章任务提示
    public String noteStage0 = "";
    public String noteStage1 = "";
    public String noteStage3 = "";
    public String noteStage4 = "";
    public String noteStage5 = "";
    // 首发精灵因装备多出的生命
    public int equipHpBonus;

    /**
     * getLevel reads the hero's level through this context.
     */
    private GameContext owner;
    /**
     * Party spirits are MessageEntry objects; index 0 is the lead spirit that refresh adjusts.
     */
    private Vector spirits = new Vector();
    // 背包：Mover2（x 道具编号，y 数量）
    private Vector items = new Vector();
    // 两个装备栏
    private Vector[] slots = {new Vector(), new Vector()};
    // 剧情记号：[0] 是否出现过，[1] 次数
    private byte[][] marks = new byte[256][2];

    SpiritBox(GameContext owner) {
        this.owner = owner;
    }

    // 剧情码的章（从 1 起）
    public static int chapterOf(int code) {
        // E.g. code 0x305 is chapter 3 and, by scriptOf, script 5.
        return code >> 8;
    }

    // 剧情码的脚本号
    public static int scriptOf(int code) {
        // Only the low byte is kept, so scripts run from 0 to 255 within a chapter.
        return code & 0xff;
    }

    public final Vector getActiveSpirits() {
        return this.spirits;
    }

    public final MessageEntry getSpirit(int index) {
        return (MessageEntry) this.spirits.elementAt(index);
    }

    public final int getSpiritCount() {
        return this.spirits.size();
    }

    public final void addSpirit(int id) {
        this.spirits.addElement(new MessageEntry(id, 0));
    }

    // 第 index 个精灵的技能名
    public final String[] getSkillNames(int index) {
        // This array and the one from getElementIndices use the same order, so index i names and
        // types the same skill.
        Vector skills = getSpirit(index).getSkillList();
        String[] names = new String[skills.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Rank) skills.elementAt(i)).getName();
        }
        return names;
    }

    // 第 index 个精灵的技能属性
    public final short[] getElementIndices(int index) {
        Vector skills = getSpirit(index).getSkillList();
        short[] elements = new short[skills.size()];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = (short) ((Rank) skills.elementAt(i)).getElement();
        }
        return elements;
    }

    // 主角的等级
    public final int getLevel() {
        return this.owner.getLevel();
    }

    // 首发精灵的属性
    public final int getAttribute(int index) {
        return getSpirit(0).getStat(index);
    }

    // 记下一次剧情记号
    public final void trigger(int id) {
        // id must be 0 to 255. The count is a byte, so it goes negative after 127 triggers.
        this.marks[id][0] = 1;
        this.marks[id][1]++;
    }

    public final byte[] getMark(int id) {
        // Returns the stored array itself, so writes to it change the mark.
        return this.marks[id];
    }

    public final Mover2 getItemStack(int index) {
        return (Mover2) this.items.elementAt(index);
    }

    public final void addItem(int id, int count) {
        for (int i = 0; i < this.items.size(); i++) {
            // Merges into the first stack with a matching id through moveDown. A new stack is
            // appended only when none matches.
            if (getItemStack(i).getX() == id) {
                getItemStack(i).moveDown(count);
                return;
            }
        }
        this.items.addElement(stack(id, count));
    }

    private static Mover2 stack(int id, int count) {
        Mover2 stack = new Mover2();
        stack.setup(id, count, 0, 0, 0);
        return stack;
    }

    // 从背包第 index 格取走 count 个
    public final void removeItem(int index, int count) {
        getItemStack(index).moveUp(count);
        // Once the stack is removed, later bag indices shift down by one. Index lists from
        // findItems, listEquipment or listUsable are stale after that.
        if (getItemStack(index).getY() <= 0) {
            this.items.removeElementAt(index);
        }
    }

    // 背包中编号为 a、b 或 c 的格子（格子下标的字符串）
    public final Vector findItems(int a, int b, int c) {
        Vector found = new Vector();
        for (int i = 0; i < this.items.size(); i++) {
            int id = getItemStack(i).getX();
            if (id == a || id == b || id == c) {
                // Indices are returned as strings, in bag order.
                found.addElement(String.valueOf(i));
            }
        }
        return found;
    }

    // 背包中可装备的格子
    public final Vector listEquipment() {
        return listKind(ItemEntry.EQUIP);
    }

    // 背包中可使用的格子
    public final Vector listUsable() {
        return listKind(ItemEntry.USABLE);
    }

    private Vector listKind(int kind) {
        Vector found = new Vector();
        for (int i = 0; i < this.items.size(); i++) {
            // Builds an ItemEntry for each stack only to read its KIND value.
            if (new ItemEntry(getItemStack(i).getX()).getValue(ItemEntry.KIND) == kind) {
                found.addElement(String.valueOf(i));
            }
        }
        return found;
    }

    public final Vector getSlotItems(int slot) {
        return this.slots[slot];
    }

    public final Mover2 getSlot(int slot) {
        // The shown code keeps at most one stack per slot, at element 0. Calling this on an empty
        // slot throws.
        return (Mover2) this.slots[slot].elementAt(0);
    }

    // 把背包第 index 格的道具装到装备栏 slot，原来的装备放回背包
    public final void equipItem(int slot, int index) {
        // The id is read before removeItem because that call may delete the stack. The old
        // equipment then returns to the bag through unequip, after the bag index has been used.
        int id = getItemStack(index).getX();
        removeItem(index, 1);
        unequip(slot);
        this.slots[slot].addElement(stack(id, 1));
    }

    // 卸下装备栏 slot 的装备
    public final void unequip(int slot) {
        // An empty slot is left as it is. Otherwise its one item goes back to the bag, merging
        // with a matching stack.
        if (!this.slots[slot].isEmpty()) {
            addItem(getSlot(slot).getX(), 1);
            this.slots[slot].removeAllElements();
        }
    }

    // 把背包第 index 格装到 slot 时各效果的增（kind 0）或减（kind 1）：(效果种类, 数值) 对，没有时为 null
    public final Vector getEffects(int slot, int index, int kind) {
        Vector effects = null;
        ItemEntry item = new ItemEntry(getItemStack(index).getX());
        // Effects 0 through EFFECT_DEFENSE are compared.
        for (int effect = 0; effect <= ItemEntry.EFFECT_DEFENSE; effect++) {
            int change = item.getEffect(effect);
            // change is the new item's effect minus the equipped item's, or the full new effect if
            // the slot is empty. E.g. new 5 against old 8 gives -3, which is listed only when kind
            // is 1.
            if (!this.slots[slot].isEmpty()) {
                change -= new ItemEntry(getSlot(slot).getX()).getEffect(effect);
            }
            if (kind == 0 ? change > 0 : change < 0) {
                if (effects == null) {
                    effects = new Vector();
                }
                effects.addElement(String.valueOf(effect));
                // Appends pairs: the effect number as a string, then the signed change, e.g. "2"
                // then "+4".
                effects.addElement(change > 0 ? "+" + change : String.valueOf(change));
            }
        }
        return effects;
    }

    // 装备带来的某种效果之和
    final int getBonus(int effect) {
        int bonus = 0;
        for (int slot = 0; slot < 2; slot++) {
            if (!this.slots[slot].isEmpty()) {
                bonus += new ItemEntry(getSlot(slot).getX()).getEffect(effect);
            }
        }
        return bonus;
    }

    // 让首发精灵带上装备的生命加成；lead 为 true 时首发刚换过，旧首发已去掉加成
    public final void refresh(boolean lead) {
        // The bonus sums both slots. It is stored in equipHpBonus even when the party is empty.
        int bonus = getBonus(ItemEntry.EFFECT_SPIRIT_HP);
        if (!this.spirits.isEmpty()) {
            MessageEntry first = getSpirit(0);
            // Adds the new bonus and, unless lead is true, subtracts the one applied earlier: an
            // old 10 and a new 15 raise max HP by 5.
            first.setMaxHp(first.getMaxHp() + bonus - (lead ? 0 : this.equipHpBonus));
            // Current HP is capped when max HP drops below it.
            if (first.getHp() > first.getMaxHp()) {
                first.setHp(first.getMaxHp());
            }
        }
        this.equipHpBonus = bonus;
    }

    final void write(DataOutputStream out) throws IOException {
        // The order is: six pairs of progress and script type, then position, flag words,
        // equipHpBonus and the five hints. Then come the enemy list, party, bag, slots and marks;
        // read mirrors this order exactly.
        for (int i = 0; i < 6; i++) {
            out.writeInt(this.storyProgress[i]);
            out.writeInt(this.lastScriptTypes[i]);
        }
        out.writeInt(this.returnX);
        out.writeInt(this.returnY);
        out.writeByte(this.returnDir);
        out.writeInt(this.tipFlags);
        out.writeInt(this.mentorMask);
        out.writeInt(this.gateLevel);
        out.writeInt(this.equipHpBonus);
        out.writeUTF(this.noteStage0);
        out.writeUTF(this.noteStage1);
        out.writeUTF(this.noteStage3);
        out.writeUTF(this.noteStage4);
        out.writeUTF(this.noteStage5);
        // A length of -1 marks a null enemy list, and read turns any negative length back into
        // null.
        out.writeShort(this.enemyList == null ? -1 : this.enemyList.length);
        for (int i = 0; this.enemyList != null && i < this.enemyList.length; i++) {
            out.writeByte(this.enemyList[i]);
        }
        out.writeShort(getSpiritCount());
        for (int i = 0; i < getSpiritCount(); i++) {
            getSpirit(i).write(out);
        }
        out.writeShort(this.items.size());
        for (int i = 0; i < this.items.size(); i++) {
            // The id and count are written as shorts, so only their low 16 bits are kept.
            out.writeShort(getItemStack(i).getX());
            out.writeShort(getItemStack(i).getY());
        }
        for (int slot = 0; slot < 2; slot++) {
            // An empty slot is written as 0, and read treats 0 as empty.
            out.writeShort(this.slots[slot].isEmpty() ? 0 : getSlot(slot).getX());
        }
        for (int i = 0; i < this.marks.length; i++) {
            // Each mark writes its two bytes, 512 bytes in all.
            out.write(this.marks[i]);
        }
    }

    final void read(DataInputStream in) throws IOException {
        for (int i = 0; i < 6; i++) {
            this.storyProgress[i] = in.readInt();
            this.lastScriptTypes[i] = in.readInt();
        }
        this.returnX = in.readInt();
        this.returnY = in.readInt();
        this.returnDir = in.readByte();
        this.tipFlags = in.readInt();
        this.mentorMask = in.readInt();
        this.gateLevel = in.readInt();
        this.equipHpBonus = in.readInt();
        this.noteStage0 = in.readUTF();
        this.noteStage1 = in.readUTF();
        this.noteStage3 = in.readUTF();
        this.noteStage4 = in.readUTF();
        this.noteStage5 = in.readUTF();
        int count = in.readShort();
        // A zero count gives an empty array rather than null.
        this.enemyList = count < 0 ? null : new byte[count];
        for (int i = 0; i < count; i++) {
            this.enemyList[i] = in.readByte();
        }
        // The party, bag and slots are cleared first, so read replaces the old contents instead of
        // adding to them.
        this.spirits.removeAllElements();
        for (count = in.readShort(); count > 0; count--) {
            this.spirits.addElement(new MessageEntry(in));
        }
        this.items.removeAllElements();
        for (count = in.readShort(); count > 0; count--) {
            // Java evaluates arguments left to right, so the first short is the id and the second
            // the count. Repeated ids merge into one stack.
            addItem(in.readShort(), in.readShort());
        }
        for (int slot = 0; slot < 2; slot++) {
            this.slots[slot].removeAllElements();
            int id = in.readShort();
            if (id != 0) {
                this.slots[slot].addElement(stack(id, 1));
            }
        }
        for (int i = 0; i < this.marks.length; i++) {
            // readFully fills each two-byte mark and throws if the stream ends first.
            in.readFully(this.marks[i]);
        }
    }
}
