/*
 * Works out a skill's element, tier, name and learning requirements from its numeric id alone.
 */
package unnamed;

// 技能：1..6 是六种属性的基础技能（不能升阶）；7 起每种属性一个系列，每系列 10 阶，编号 +1 为下一阶
public final class Rank {

    // 基础技能名，下标为属性（1 光 2 暗 3 火 4 雷 5 冰 6 水）
    private static final String[] BASIC_NAMES = {"", "圣光", "暗影", "火焰", "雷电", "冰霜", "水流"};

    // 系列技能名，下标为属性
    private static final String[] SERIES_NAMES = {"", "光之剑", "暗之爪", "烈焰冲击", "雷霆击", "寒冰箭", "激流"};

    private int id;

    public Rank(int id) {
        this.id = id;
    }

    public final int getRankId() {
        return this.id;
    }

    // 属性（0..6，与属性图标表同序）
    public final int getElement() {
        // From id 7 on, each block of ten ids is one element; id 17 gives (17-7)/10+1 = 2, and
        // tier 10%10+1 = 1.
        return this.id <= 6 ? this.id : (this.id - 7) / 10 + 1;
    }

    // 阶（1..10）
    public final int getTier() {
        return this.id <= 6 ? 10 : (this.id - 7) % 10 + 1;
    }

    // 学会此技能需要的精灵阶位
    public final int getMinGrade() {
        // Tiers 1-4 need grade 1, tiers 5-8 grade 2, and tiers 9-10 grade 3; within each group of
        // four tiers, the level needed runs 1, 3, 5, 7.
        return this.id <= 6 ? 1 : (getTier() + 3) / 4;
    }

    // 学会此技能需要的精灵等级
    public final int getMinPoints() {
        return this.id <= 6 ? 1 : (getTier() - 1) % 4 * 2 + 1;
    }

    public final String getName() {
        if (this.id <= 6) {
            return BASIC_NAMES[this.id];
        }
        return new StringBuffer(SERIES_NAMES[getElement()]).append("Lv").append(getTier()).toString();
    }
}
