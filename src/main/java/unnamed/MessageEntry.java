/*
 * Describes one spirit, NPC leader or wild monster as a fixed array of short attributes, which is
 * also the save format. init fills it from static tables indexed by id and by form: element, trait
 * row, role, partners and event codes come from the tables, and the stats come from the growth
 * table at the computed level. write and the stream constructor copy the array in index order. The
 * skill objects are rebuilt from the stored skill ids instead of being saved.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// 精灵（也是 NPC 首领和野外怪物）：资料按编号查表，形态决定属性、种族名和战斗形象
public final class MessageEntry {

    // 属性下标
    public static final byte ATTR_ID = 0;
    // 形态（战斗形象 /res/battle/role/role<形态>/0）
    public static final byte RACE_KIND = 1;
    // 阶位 1..3，3 为王位
    public static final byte RANK_KIND = 2;
    // 属性 0..6：无 光 暗 火 雷 冰 水
    public static final byte ELEMENT_KIND = 3;
    // 阶内等级 1..9
    public static final byte QUALITY_ATTR = 4;
    private static final byte REST = 5;
    private static final byte LOYALTY = 6;
    private static final byte EXP = 7;
    private static final byte STRENGTH = 8;
    private static final byte MAX_HP = 9;
    private static final byte MAX_MP = 10;
    private static final byte PART = 11;
    private static final byte ATTACK = 12;
    private static final byte WISDOM = 13;
    private static final byte DEFENSE = 14;
    private static final byte RESIST = 15;
    private static final byte EVASION = 16;
    private static final byte MAGIC = 17;
    private static final byte SPEED = 18;
    private static final byte LUCK = 19;
    private static final byte RESIST_A = 20;
    private static final byte RESIST_B = 21;
    // 当前生命、当前魔法
    public static final byte HP_ATTR = 22;
    public static final byte MP_ATTR = 23;
    public static final byte BOOST_KIND = 24;
    private static final byte ROW = 25;
    private static final byte LEVEL = 26;
    private static final byte STATE = 27;
    // NPC 角色：0 野外怪物，1 只能交谈，2 服务，3/4 可挑战
    private static final byte ROLE = 28;
    // 头像 /res/fnpc/<值>
    public static final byte portraitAttr = 29;
    // 3 个同伴精灵编号
    public static final byte partnerAttr = 30;
    // 7 个技能（Rank 编号）
    public static final byte SKILL_BASE = 33;
    /**
     * The longest EVENTS row holds 8 codes after its id, so 8 slots from eventBase fit every row.
     */
    private static final int SIZE = StatIndex.eventBase + 8;

    private static final String[] NAMES = {"",
        "狄金斯", "莉莉丝", "卡洛斯", "艾文", "贝拉", "科林", "巴克", "格林", "莎拉", "梦娜莉丝",
        "亚雷丝", "罗兰", "瑟蕾莉亚", "阿瑟米拉", "马罗妮", "铁锤", "欧若拉", "赛琳", "波比", "菲菲",
        "琪琪", "雷克", "暗影", "火狐", "冰狼", "雷鸟", "水灵", "光蝶", "暗蝠", "岩龟",
        "风鹰", "花精", "树妖", "沙蝎", "毒蛙", "石像", "幽灵", "火蜥", "冰熊", "雷豹",
        "水母", "光鹿", "暗猫", "铁甲虫", "炎狮", "霜狐", "电鳗", "海龟", "圣羊", "魔鸦",
        "土拨鼠", "飞鱼", "蘑菇怪", "骷髅兵", "火鸟", "雪人", "雷蛇", "水蛇", "光精灵", "暗影狼",
        "刺猬", "巨蟹", "独角兽", "马罗妮", "米娅"};

    // 人物简介；野外怪物为 null，由种族和属性生成
    private static final String[] INTROS = {"",
        "来自小镇的少年，梦想成为最强的精灵使。", "神秘的暗属性精灵少女，与狄金斯订下了契约。", "镇上的守卫，性格严厉。",
        "风之导师，考验年轻的精灵使。", "火之导师，脾气火爆。", "水之导师，沉稳冷静。", "喜欢到处挑战的青年。",
        "在森林里修行的精灵使。", "温柔的水属性精灵，喜欢唱歌。", "冰之国的公主，高傲而美丽。",
        "梦娜莉丝的护卫，暗属性的剑士。", "流浪的雷属性精灵使。", "阿瑟米拉的妹妹，天真烂漫。", "光之神殿的圣女。",
        "村子里的少女，总是充满活力。", "经营武器店的老板。", "精通精灵进化之术的贤者。", "精通精灵融合之术的魔女。",
        "照顾受伤精灵的护士。", "经营道具店的老板娘。", "经营饰品店的少女。", "来历不明的剑士。", "身穿黑衣的神秘人。",
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        "成为精灵使的马罗妮，想要和你一较高下。", "在洞窟里修行的精灵使少女。"};

    // 每个编号的形态
    private static final byte[] FORMS = {0,
        20, 23, 26, 27, 29, 31, 33, 34, 28, 32, 21, 37, 22, 24, 30, 35, 20, 25, 31, 36,
        22, 33, 25, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 20, 21, 22,
        23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 20, 21, 22, 23, 24,
        25, 26, 27, 30, 27};

    // 每个编号的 NPC 角色
    private static final byte[] ROLES = {0,
        1, 1, 3, 3, 3, 3, 1, 3, 1, 1, 3, 1, 1, 1, 1, 2, 2, 2, 2, 2,
        2, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 3, 3};

    // NPC 首领带的同伴精灵
    private static final byte[][] PARTNERS = {
        {3, 24}, {4, 26, 27}, {5, 29, 30}, {6, 31, 32}, {7, 33}, {8, 34, 35}, {10, 36, 37, 38},
        {11, 39}, {12, 40, 41}, {13, 42}, {22, 43}, {23, 44, 45}, {64, 46, 47, 48}, {65, 46, 47, 48}};

    // NPC 首领的事件码（章<<8 | 脚本号），与 storyProgress[章-1] 相同时交谈触发该脚本（按顺序查找，第 6 格不查）
    private static final short[][] EVENTS = {
        {3, 515, 517, 518, 520, 523, 0, 524, 525}, {7, 519, 521, 522}, {9, 1025}, {10, 1026},
        {12, 1281, 1282, 1283, 1284, 1285, 0, 1286}, {13, 1538, 1539, 1540}, {14, 1537}, {15, 513, 263, 265, 269, 270}, {18, 267},
        {64, 516, 526}, {65, 769, 770, 775}};

    // 台词：[0..2] 闲聊，[3][4] 挑战（"null" 为无），按角色
    private static final String[][] LINES = {
        {"：呜——！", "：（警惕地盯着你）", "：……", "：嘎——！", "null"},
        {"：你好啊。", "：最近外面的野生精灵越来越多了。", "：路上小心。", "：……", "null"},
        {"：欢迎光临！", "：需要什么尽管说。", "：欢迎再来。", "：……", "null"},
        {"：你好。", "：想变强就要多战斗。", "：你的精灵看起来不错。", "：来一决胜负吧！", "：让我看看你的实力！"}};

    // 形态的属性（与 DialogPanel 的怪物表、EvolveScreen 的进化表一致）
    private static final byte[] FORM_ELEMENTS = {0,
        1, 2, 3, 4, 6, 5, 2, 6, 3, 1, 2, 5, 4, 4, 5, 1, 2, 3, 6, 1,
        2, 1, 2, 1, 2, 3, 6, 6, 3, 3, 6, 5, 4, 4, 5, 5, 4};

    /**
     * Indexed by form (RACE_KIND), from 1 to 37.
     */
    private static final String[] FORM_NAMES = {"",
        "光明王", "暗黑王", "炎帝", "雷神", "海皇", "冰后", "魔女", "水妖", "火灵", "光翼",
        "暗魔", "霜灵", "雷兽", "电灵", "雪精", "圣灵", "影魔", "熔岩兽", "潮汐兽", "光妖",
        "暗妖", "光精", "小恶魔", "萤火", "夜影", "火苗", "水滴", "泡泡", "火球", "炎尾",
        "浪花", "冰晶", "雷球", "电光", "雪团", "冰牙", "雷角"};

    private static final String[] ELEMENT_NAMES = {"无", "光", "暗", "火", "雷", "冰", "水"};
    private static final String[] GRADE_TITLES = {"", "普通", "精英", "王位"};
    private static final String[] ROW_TRAITS = {"", "勇猛", "坚韧", "迅捷", "睿智", "幸运", "均衡"};

    // 数值随等级成长：属性下标, 基础, 每级成长
    private static final byte[][] GROWTH = {
        {MAX_HP, 30, 10}, {MAX_MP, 10, 4}, {ATTACK, 8, 3}, {DEFENSE, 6, 2}, {MAGIC, 6, 3}, {SPEED, 5, 2},
        {LUCK, 3, 1}, {WISDOM, 4, 2}, {RESIST, 3, 1}, {EVASION, 2, 1}, {RESIST_A, 3, 1}, {RESIST_B, 3, 1}};

    /**
     * All values are narrowed to short on every write; this array is the whole saved state.
     */
    private short[] attrs = new short[SIZE];
    /**
     * Rank objects built from the skill slots; this list is not written to the save.
     */
    private Vector skills = new Vector();

    // 编号为 id 的精灵；form 为 0 时取它本来的形态，阶位由形态决定
    public MessageEntry(int id, int form) {
        if (form == 0) {
            form = FORMS[id];
        }
        // Grade follows the form: forms 1..7 are grade 3, 8..19 grade 2, the rest grade 1.
        // Example: id 1 has form 20, so grade 1 at points 1.
        init(id, form, 1, form <= 7 ? 3 : form <= 19 ? 2 : 1);
    }

    // 野外怪物的资料（名字、简介、台词）
    public MessageEntry(int id, boolean summoned) {
        // The id first passes through wild, and the form then comes from FORMS for the mapped id.
        this(wild(id), 0);
    }

    // 野外怪物：编号、形态、阶内等级、阶位
    public MessageEntry(int id, int form, int points, int grade) {
        init(wild(id), form, points, grade);
    }

    // 野外怪物的编号：掷出的 20..63 中 20..23 是人物，换成野外精灵 60..63
    private static int wild(int id) {
        // Example: 20 becomes 60 and 23 becomes 63; 24 and above are kept.
        return id < 24 ? id + 40 : id;
    }

    /**
     * Reads SIZE shorts in the same order write uses. The skill list is then rebuilt, because the
     * Rank objects themselves are not stored.
     */
    MessageEntry(DataInputStream in) throws IOException {
        for (int i = 0; i < SIZE; i++) {
            this.attrs[i] = in.readShort();
        }
        setSkillIds(getSkillIds());
    }

    private void init(int id, int form, int points, int grade) {
        this.attrs[ATTR_ID] = (short) id;
        this.attrs[RACE_KIND] = (short) form;
        this.attrs[RANK_KIND] = (short) grade;
        this.attrs[ELEMENT_KIND] = FORM_ELEMENTS[form];
        this.attrs[QUALITY_ATTR] = (short) points;
        this.attrs[LOYALTY] = 100;
        this.attrs[STRENGTH] = 100;
        // Maps forms 1..37 onto trait rows 1..6. Example: form 20 gives (19 % 6) + 1 = 2.
        this.attrs[ROW] = (short) ((form - 1) % 6 + 1);
        this.attrs[ROLE] = ROLES[id];
        this.attrs[portraitAttr] = (short) id;
        // Overall level counts 9 per grade below this one. Example: grade 2, points 4 gives 13, so
        // MAX_HP = 30 + 10 × 13 = 160.
        int level = (grade - 1) * 9 + points;
        this.attrs[LEVEL] = (short) level;
        for (int i = 0; i < GROWTH.length; i++) {
            this.attrs[GROWTH[i][0]] = (short) (GROWTH[i][1] + GROWTH[i][2] * level);
        }
        // A new entry starts at full HP and MP.
        this.attrs[HP_ATTR] = this.attrs[MAX_HP];
        this.attrs[MP_ATTR] = this.attrs[MAX_MP];
        // 基础技能和本属性系列中与阶位相称的一招
        this.attrs[SKILL_BASE] = this.attrs[ELEMENT_KIND];
        // Example: element 1, grade 1 gives skill 7. Each later element adds 10 and each grade
        // above 1 adds 3, so element 3 at grade 3 gives 33.
        this.attrs[SKILL_BASE + 1] = (short) (7 + (this.attrs[ELEMENT_KIND] - 1) * 10 + (grade - 1) * 3);
        // Called once here on a new instance, so the list holds exactly the slots set above.
        setSkillIds(getSkillIds());
        for (int i = 0; i < PARTNERS.length; i++) {
            // The inner loop runs only for the row whose first entry equals id, copying up to 3
            // partner ids into consecutive slots. Ids without a row keep 0.
            for (int j = 1; PARTNERS[i][0] == id && j < PARTNERS[i].length; j++) {
                this.attrs[partnerAttr + j - 1] = PARTNERS[i][j];
            }
        }
        for (int i = 0; i < EVENTS.length; i++) {
            // Copies the matching row's codes, zeros included, into consecutive slots from
            // eventBase.
            for (int j = 1; EVENTS[i][0] == id && j < EVENTS[i].length; j++) {
                this.attrs[StatIndex.eventBase + j - 1] = EVENTS[i][j];
            }
        }
    }

    final void write(DataOutputStream out) throws IOException {
        for (int i = 0; i < SIZE; i++) {
            out.writeShort(this.attrs[i]);
        }
    }

    public final short getStat(int index) {
        return this.attrs[index];
    }

    public final void setAttrValue(int index, int value) {
        this.attrs[index] = (short) value;
    }

    public final String getName() {
        return NAMES[this.attrs[ATTR_ID]];
    }

    public final String getIntro() {
        // Named characters have fixed text. Wild ones get a sentence built from their element and
        // form names.
        if (INTROS[this.attrs[ATTR_ID]] != null) {
            return INTROS[this.attrs[ATTR_ID]];
        }
        return new StringBuffer("栖息在野外的").append(ELEMENT_NAMES[getElement()]).append("属性精灵，种族是")
                .append(getTypeName()).append("。").toString();
    }

    public final String[] getLines() {
        // Roles 3 and 4 both use the challenge row of lines.
        return LINES[this.attrs[ROLE] > 3 ? 3 : this.attrs[ROLE]];
    }

    public final String getTypeName() {
        return FORM_NAMES[this.attrs[RACE_KIND]];
    }

    public final String getTitle() {
        return GRADE_TITLES[getGrade()];
    }

    public final String getEmblem() {
        return ELEMENT_NAMES[getElement()];
    }

    public final String getTrait() {
        return ROW_TRAITS[getRow()];
    }

    public final int getElement() {
        return this.attrs[ELEMENT_KIND];
    }

    public final int getGrade() {
        return this.attrs[RANK_KIND];
    }

    public final void setGrade(int grade) {
        this.attrs[RANK_KIND] = (short) grade;
    }

    public final int getPoints() {
        return this.attrs[QUALITY_ATTR];
    }

    public final void setPoints(int points) {
        this.attrs[QUALITY_ATTR] = (short) points;
    }

    public final void setRest(int rest) {
        this.attrs[REST] = (short) rest;
    }

    public final int getLoyalty() {
        return this.attrs[LOYALTY];
    }

    public final int getExp() {
        return this.attrs[EXP];
    }

    public final void setExp(int exp) {
        this.attrs[EXP] = (short) exp;
    }

    // 升一级所需的经验
    public final int getNextExp() {
        return 100;
    }

    // 阶内等级未满 9 时还能升级
    public final boolean canLevelUp() {
        return this.attrs[QUALITY_ATTR] < 9;
    }

    // 升一级：阶内等级加 1，各项数值按成长表增长
    public final void levelUp() {
        // Callers check canLevelUp first. Only the per-level growth is added, so the stats match
        // what init gives at the new level, while current HP and MP stay unchanged.
        this.attrs[QUALITY_ATTR]++;
        this.attrs[LEVEL]++;
        for (int i = 0; i < GROWTH.length; i++) {
            this.attrs[GROWTH[i][0]] += GROWTH[i][2];
        }
    }

    public final int getStrength() {
        return this.attrs[STRENGTH];
    }

    public final void setStrength(int strength) {
        this.attrs[STRENGTH] = (short) strength;
    }

    public final int getHp() {
        return this.attrs[HP_ATTR];
    }

    public final void setHp(int hp) {
        this.attrs[HP_ATTR] = (short) hp;
    }

    public final int getMaxHp() {
        return this.attrs[MAX_HP];
    }

    public final void setMaxHp(int maxHp) {
        this.attrs[MAX_HP] = (short) maxHp;
    }

    public final int getMp() {
        return this.attrs[MP_ATTR];
    }

    public final void setMp(int mp) {
        this.attrs[MP_ATTR] = (short) mp;
    }

    public final int getMaxMp() {
        return this.attrs[MAX_MP];
    }

    public final int getAttack() {
        return this.attrs[ATTACK];
    }

    public final void setAttack(int attack) {
        this.attrs[ATTACK] = (short) attack;
    }

    public final int getDefense() {
        return this.attrs[DEFENSE];
    }

    public final int getMagic() {
        return this.attrs[MAGIC];
    }

    public final int getSpeed() {
        return this.attrs[SPEED];
    }

    public final int getLuck() {
        return this.attrs[LUCK];
    }

    public final int getWisdom() {
        return this.attrs[WISDOM];
    }

    public final int getResist() {
        return this.attrs[RESIST];
    }

    public final int getEvasion() {
        return this.attrs[EVASION];
    }

    public final int getResistA() {
        return this.attrs[RESIST_A];
    }

    public final int getResistB() {
        return this.attrs[RESIST_B];
    }

    public final int getRow() {
        return this.attrs[ROW];
    }

    public final int getPart() {
        return this.attrs[PART];
    }

    public final int getLevel() {
        return this.attrs[LEVEL];
    }

    // 倒下的精灵为 1：不能首发，状态条不显示
    public final int isFallen() {
        // Returns an int flag rather than a boolean: 1 when HP is zero or below, else 0.
        return this.attrs[HP_ATTR] <= 0 ? 1 : 0;
    }

    public final int getHeadId() {
        return this.attrs[RACE_KIND];
    }

    public final int getPortrait() {
        return this.attrs[portraitAttr];
    }

    public final int getRole() {
        return this.attrs[ROLE];
    }

    public final void setRole(int role) {
        this.attrs[ROLE] = (short) role;
    }

    public final void setState(int state) {
        this.attrs[STATE] = (short) state;
    }

    /**
     * Counts the leading nonzero slots up to 7, so the first 0 ends the list and any id after a
     * gap is skipped.
     */
    public final int[] getSkillIds() {
        int count = 0;
        while (count < 7 && this.attrs[SKILL_BASE + count] != 0) {
            count++;
        }
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = this.attrs[SKILL_BASE + i];
        }
        return ids;
    }

    // 技能表后面添上这些技能
    public final void setSkillIds(int[] ids) {
        // Appends and never clears, so ids passed again are added a second time.
        for (int i = 0; i < ids.length; i++) {
            this.skills.addElement(new Rank(ids[i]));
        }
    }

    public final Rank getSkillAt(int slot) {
        return (Rank) this.skills.elementAt(slot);
    }

    public final Vector getSkillList() {
        return this.skills;
    }
}
