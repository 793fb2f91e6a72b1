/*
 * Static item tables indexed by item id 0 to 64, where row 0 is an empty placeholder. They hold
 * names, a five-column value row, optional equipment effect pairs, and notes for stones and key
 * items. An ItemEntry wraps one id and reads those tables, and getDescription builds its text from
 * the item's kind. Ids outside the tables throw an index exception.
 */
package unnamed;

// 道具资料（按编号查表）
public final class ItemEntry {

    // 属性下标：图标（/res/item/icon 的第几格，从 1 起）、种类、价格、恢复生命、恢复魔法
    public static final byte ICON = 0;
    public static final byte KIND = 1;
    private static final byte PRICE = 2;
    public static final byte HP = 3;
    public static final byte MP = 4;

    // 种类
    public static final byte USABLE = 0;
    /**
     * getDescription picks its wording from these kinds.
     */
    public static final byte EQUIP = 1;
    public static final byte STONE = 2;
    public static final byte KEY = 3;

    // 装备效果种类（BattleHud.effectPaths 的下标）
    static final byte EFFECT_HP = 0;
    static final byte EFFECT_SPIRIT_HP = 1;
    static final byte EFFECT_ATTACK = 4;
    static final byte EFFECT_SPEED = 5;
    static final byte EFFECT_MAGIC = 6;
    static final byte EFFECT_LUCK = 7;
    static final byte EFFECT_SPIRIT = 8;
    static final byte EFFECT_DEFENSE = 10;

    /**
     * Indexed by effect kind. Kinds 2, 3 and 9 have empty names, and no entry in EFFECTS uses
     * them.
     */
    private static final String[] EFFECT_NAMES = {"生命", "首发精灵生命", "", "", "攻击", "速度", "魔力", "幸运", "精神", "", "防御"};

    /**
     * NAMES, VALUES and EFFECTS each have 65 rows, so one id selects matching rows in all three.
     */
    private static final String[] NAMES = {"",
        "止血草", "小血瓶", "中血瓶", "大血瓶", "小魔瓶", "中魔瓶", "大魔瓶", "回复露", "精灵果", "魔力果",
        "活力丸", "万能药", "木剑", "铜剑", "铁剑", "布衣", "皮甲", "铁甲", "草鞋", "护身符",
        "魔法帽", "神秘地图", "进化石·下", "进化石·上", "副融合石", "主融合石", "精灵之羽", "古老钥匙", "王国徽章", "信件",
        "水晶", "护身铃", "王者进化石", "王者融合石", "力量戒指", "守护戒指", "疾风戒指", "幸运项链", "智慧项链", "精神宝石",
        "生命手镯", "钢剑", "银剑", "炎之剑", "冰之剑", "雷之剑", "圣剑", "魔剑", "传说之剑", "锁子甲",
        "银甲", "炎之铠", "冰之铠", "雷之铠", "圣铠", "魔铠", "传说之铠", "疾风靴", "幸运符", "魔导书",
        "精神护符", "生命腰带", "勇者头盔", "王者披风"};

    // 每个道具：{图标, 种类, 价格, 恢复生命, 恢复魔法}
    private static final short[][] VALUES = {{0, KEY, 0, 0, 0},
        {1, USABLE, 20, 30, 0}, {2, USABLE, 50, 80, 0}, {3, USABLE, 120, 200, 0}, {4, USABLE, 300, 500, 0},
        {5, USABLE, 40, 0, 30}, {6, USABLE, 100, 0, 80}, {7, USABLE, 250, 0, 200}, {8, USABLE, 150, 100, 50},
        {9, USABLE, 80, 150, 0}, {10, USABLE, 80, 0, 100}, {11, USABLE, 200, 300, 100}, {12, USABLE, 800, 999, 999},
        {13, EQUIP, 80, 0, 0}, {14, EQUIP, 150, 0, 0}, {15, EQUIP, 300, 0, 0}, {16, EQUIP, 80, 0, 0},
        {17, EQUIP, 150, 0, 0}, {18, EQUIP, 300, 0, 0}, {19, EQUIP, 100, 0, 0}, {20, EQUIP, 100, 0, 0},
        {21, EQUIP, 120, 0, 0}, {22, KEY, 0, 0, 0}, {23, STONE, 300, 0, 0}, {24, STONE, 600, 0, 0},
        {25, STONE, 400, 0, 0}, {26, STONE, 800, 0, 0}, {27, KEY, 0, 0, 0}, {28, KEY, 0, 0, 0},
        {29, KEY, 0, 0, 0}, {30, KEY, 0, 0, 0}, {31, KEY, 0, 0, 0}, {32, KEY, 0, 0, 0},
        {33, STONE, 3000, 0, 0}, {34, STONE, 3000, 0, 0}, {35, EQUIP, 500, 0, 0}, {36, EQUIP, 500, 0, 0},
        {37, EQUIP, 500, 0, 0}, {38, EQUIP, 500, 0, 0}, {39, EQUIP, 600, 0, 0}, {40, EQUIP, 600, 0, 0},
        {41, EQUIP, 800, 0, 0}, {42, EQUIP, 600, 0, 0}, {43, EQUIP, 1000, 0, 0}, {44, EQUIP, 1500, 0, 0},
        {45, EQUIP, 1500, 0, 0}, {46, EQUIP, 1800, 0, 0}, {47, EQUIP, 3000, 0, 0}, {48, EQUIP, 3500, 0, 0},
        {49, EQUIP, 9000, 0, 0}, {50, EQUIP, 600, 0, 0}, {51, EQUIP, 1000, 0, 0}, {52, EQUIP, 1500, 0, 0},
        {53, EQUIP, 1500, 0, 0}, {54, EQUIP, 1800, 0, 0}, {55, EQUIP, 3000, 0, 0}, {56, EQUIP, 3500, 0, 0},
        {57, EQUIP, 9000, 0, 0}, {58, EQUIP, 800, 0, 0}, {59, EQUIP, 800, 0, 0}, {60, EQUIP, 1200, 0, 0},
        {61, EQUIP, 1000, 0, 0}, {62, EQUIP, 1500, 0, 0}, {63, EQUIP, 1200, 0, 0}, {64, EQUIP, 5000, 0, 0}};

    // 装备效果：(效果种类, 数值) 对
    private static final short[][] EFFECTS = {null,
        null, null, null, null, null, null, null, null, null, null, null, null,
        {4, 3}, {4, 6}, {4, 10}, {10, 3}, {10, 6}, {10, 10}, {5, 3}, {7, 3}, {6, 4},
        null, null, null, null, null, null, null, null, null, null, null, null, null,
        {4, 5}, {10, 5}, {5, 5}, {7, 5}, {6, 5}, {8, 5}, {0, 50},
        {4, 15}, {4, 20}, {4, 26, 10, -3}, {4, 26, 5, -3}, {4, 30, 7, -2}, {4, 40}, {4, 45, 10, -5}, {4, 60},
        {10, 15}, {10, 20}, {10, 26, 5, -2}, {10, 26}, {10, 30, 5, -3}, {10, 40}, {10, 45, 7, -5}, {10, 60},
        {5, 10}, {7, 10}, {6, 15}, {8, 12}, {0, 120}, {10, 10, 0, 50}, {4, 10, 10, 10, 5, 5}};

    // 进化石、融合石和重要物品的说明
    private static final String[] NOTES = {"重要物品。",
        "进化用的石头，提高进化成功率。", "进化用的石头，大幅提高进化成功率。",
        "融合用的副石，提高融合成功率。", "融合用的主石，大幅提高融合成功率。",
        "王者之石，进化必定成功。", "王者的融合石。"};

    private int id;

    public ItemEntry(int id) {
        this.id = id;
    }

    // 已装备的道具
    public ItemEntry(boolean equipped, int id) {
        this(id);
    }

    public final String getName() {
        return NAMES[this.id];
    }

    /**
     * field is one of ICON, KIND, PRICE, HP or MP, that is, 0 to 4.
     */
    public final int getValue(int field) {
        return VALUES[this.id][field];
    }

    public final int getPrice() {
        return VALUES[this.id][PRICE];
    }

    // 装备后某种效果的增减
    final int getEffect(int kind) {
        // Sums every pair whose kind matches. Id 44, {4, 26, 10, -3}, gives 26 for EFFECT_ATTACK,
        // -3 for EFFECT_DEFENSE and 0 for anything else; an item with no effects gives 0 for every
        // kind.
        int value = 0;
        for (int i = 0; EFFECTS[this.id] != null && i < EFFECTS[this.id].length; i += 2) {
            if (EFFECTS[this.id][i] == kind) {
                value += EFFECTS[this.id][i + 1];
            }
        }
        return value;
    }

    public final String getDescription() {
        StringBuffer text = new StringBuffer();
        // Id 1 gives "恢复生命30点。" and id 8 gives "恢复生命100点魔法50点。". A usable item with neither value
        // would give just "恢复。".
        switch (getValue(KIND)) {
            case USABLE:
                text.append("恢复");
                if (getValue(HP) > 0) {
                    text.append("生命").append(getValue(HP)).append("点");
                }
                if (getValue(MP) > 0) {
                    text.append("魔法").append(getValue(MP)).append("点");
                }
                return text.append("。").toString();
            case EQUIP:
                text.append("装备后");
                // Relies on every EQUIP row having a non-null EFFECTS row. Id 44 yields "装备后 攻击+26
                // 防御-3。"; the plus sign is added only for positive values, since negatives print
                // their own minus.
                for (int i = 0; i < EFFECTS[this.id].length; i += 2) {
                    text.append(" ").append(EFFECT_NAMES[EFFECTS[this.id][i]]);
                    if (EFFECTS[this.id][i + 1] > 0) {
                        text.append("+");
                    }
                    text.append(EFFECTS[this.id][i + 1]);
                }
                return text.append("。").toString();
            case STONE:
                // Stones 23-26 map to NOTES 1-4, and the other stones, 33 and 34, map to NOTES 5
                // and 6 through id - 28.
                switch (this.id) {
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                        return NOTES[this.id - 22];
                    default:
                        return NOTES[this.id - 28];
                }
            default:
                // Key items and any other kind share the generic note.
                return NOTES[0];
        }
    }
}
