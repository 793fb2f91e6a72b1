/*
 * Runs a turn-based battle between the player's side and an enemy GameContext, from loading
 * resources to returning to the map. Camera.phase drives the flow: 1 shows the command ring, 2 a
 * selection list, 3 plays actions, and 4 waits for the player to confirm the result. handleKey
 * feeds choose, openMenu and pick, which set command and choice and call beginTurn. update then
 * runs enemyAct and playerAct in speed order, calling settle after each one, and only moves on
 * once the light, bursts and tickers have all finished. paint draws from the same fields, and
 * finish hands the player to a new MapScreen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engineModule.Director;
import engineModule.Display;

/**战斗画面：主角和他的精灵(首发在前) 对 敌方的精灵(首领在后)*/
public final class BattleScreen extends EffectListener implements Texture
{
    // 指令，依次是 ItemRing 的七个图标：攻击、技能、道具、捕获、换精灵、自动、逃跑
    static final int ATTACK = 0;
    static final int SKILL = 1;
    static final int ITEM = 2;
    static final int CAPTURE = 3;
    static final int CHANGE = 4;
    static final int AUTO = 5;
    static final int ESCAPE = 6;

    // 战斗结果
    static final int WIN = 1;
    static final int LOSE = 2;
    static final int FLED = 3;

    // 属性相克：元素 e 克 STRONG[e]（无、光、暗、火、雷、冰、水）
    static final int[] STRONG = { -1, 2, 1, 5, 6, 4, 3 };

    // 选单为空时的提示
    private static final String[] EMPTY = { null, "没有技能!", "没有可使用的道具!", null, "没有可换的精灵!" };

    // 地形 1-4 的天空与地面
    private static final int[] SKY = { 0xF0C080, 0x90C8F0, 0xC8DCF0, 0x403050 };
    private static final int[] GROUND = { 0xB07040, 0x60A040, 0xE8F0F8, 0x605070 };

    // 技能的光 /res/battle/effect/light/light 的帧数
    private static final int LIGHT_FRAMES = 4;

    private static final int MY_X = 80;
    /**
     * Mirrors MY_X from the right edge, so both fighters sit the same distance from their side of
     * the screen.
     */
    private static final int ENEMY_X = Display.width - 80;
    // 出战者脚底的 y
    private static final int FIGHTER_Y = 112;
    private static final int HERO_X = 60;
    /**
     * The hero stands near the bottom left, below the spirits, and is hit there when an enemy
     * targets the hero directly.
     */
    private static final int HERO_Y = Display.height - 90;

    private GameContext player;
    private GameContext enemy;
    private int terrain;
    private ItemRing ring;
    // 下方信息栏、技能/道具/换精灵的选单
    private PopupPanel board;
    private PopupPanel list;
    private Image digits;
    private Image icons;
    // 粒子与光环
    Vector sparks = new Vector();
    Vector tickers = new Vector();
    // 伤害数字与捕获的魔法
    private Vector bursts = new Vector();
    // 技能的光，和光结束时显示的数字
    private LightEffect light;
    /**
     * Holds only one label, so a second show while the light is still playing replaces the first.
     */
    private String pending;
    // 本次绘制用的画布(drawTiles)
    private Graphics canvas;
    // 我方出战的精灵，-1 为主角亲自战斗(没有精灵时)
    private int mine;
    // 本回合下指令的精灵
    private int actor;
    // 本回合的指令和它的参数(技能格、道具在背包中的位置、换上的精灵)
    private int command;
    /**
     * Its meaning depends on command: a skill slot, an item position taken from listUsable, or a
     * spirit index in the player's box.
     */
    private int choice;
    // 打开的选单(指令)，各行的参数，光标
    private int menu;
    private Vector rows = new Vector();
    private int cursor;
    /**
     * Set by beginTurn and reused by ESCAPE as the test for whether the player is at least as fast
     * as the enemy.
     */
    private boolean playerFirst;
    // 本回合已行动的次数
    private int step;
    /**
     * Stays 0 while the battle goes on; once it is WIN, LOSE or FLED, update moves to phase 4 and
     * settle stops checking.
     */
    private int result;
    // 胜利所得的经验与 exp
    private int gain;
    private String message = "战斗开始!";
    /**
     * Frames of horizontal shake left; update counts it down and turns it into Camera.offsetX.
     */
    private int shake;
    // 自动战斗
    private boolean autoBattle;

    /**
     * terrain must be 1 to 4, because paint indexes SKY and GROUND with terrain - 1. Setting scene
     * to this makes effects that call back through EffectListener report to this screen.
     */
    public BattleScreen( final GameContext player, final GameContext enemy, final int terrain )
    {
        this.player = player;
        this.enemy = enemy;
        this.terrain = terrain;
        this.scene = this;
    }

    public final void loadResources()
    {
        ResourceLoader.loadImages( new String[] { "/res/part/9G", "/res/part/9GT" } );
        this.digits = ResourceLoader.loadImage( "/res/part/num" );
        this.icons = ResourceLoader.loadImage( "/res/item/icon" );
        this.ring = new ItemRing();
        this.board = new PopupPanel( 4, Display.width - 8 );
        this.board.centerY = Display.height - 40;
        this.list = new PopupPanel( 70, Display.width - 140 );
        this.list.centerY = 64;
        Camera.offsetX = 0;
        Camera.offsetY = 0;
        // Picks the first living spirit, or -1 when none is left, in which case the hero fights
        // alone.
        this.mine = nextAlive( this.player );
        // step 2 together with phase 3 makes the first update that finds no effects playing call
        // newRound and open the command ring.
        this.step = 2;
        Camera.phase = 3;
        // Settles at once, so a battle already decided before any action (for example an enemy
        // with no living spirit) ends with a result straight away.
        this.settle();
    }

    // 第一个还能战斗的精灵，没有则 -1
    private static int nextAlive( final GameContext ctx )
    {
        // An empty box gives -1; callers read -1 as "the hero fights alone" for the player and
        // "all defeated" for the enemy.
        for ( int i = 0; i < ctx.getSpiritBox().getSpiritCount(); i++ )
            if ( ctx.getSpiritBox().getSpirit( i ).getHp() > 0 ) return i;
        return -1;
    }

    private MessageEntry mySpirit()
    {
        // Valid only while mine >= 0; callers check mine before calling it.
        return this.player.getSpiritBox().getSpirit( this.mine );
    }

    // 敌方出战的是选定的精灵(setActiveMember)，它倒下后是第一个还能战斗的精灵
    private MessageEntry theirSpirit()
    {
        final int chosen = this.enemy.getActiveMember();
        // The chosen index is bounds-checked and must still be alive; otherwise the first living
        // enemy spirit takes over.
        if ( chosen < this.enemy.getSpiritBox().getSpiritCount() && this.enemy.getSpiritBox().getSpirit( chosen ).getHp() > 0 )
            return this.enemy.getSpiritBox().getSpirit( chosen );
        return this.enemy.getSpiritBox().getSpirit( nextAlive( this.enemy ) );
    }

    // 伤害：攻击减去防御的一半(至少 1)，克制对方属性 1.5 倍、被克 0.5 倍，幸运(百分比)为暴击(双倍)的机会
    static int damage( final int attack, final int defense, final int element, final int targetElement, final int luck )
    {
        // Example: attack 20 against defense 10 gives 20 - 5 = 15; if the attacker's element beats
        // the target's, 15 * 3 >> 1 = 22; a luck roll under the luck value then doubles it to 44.
        int amount = Math.max( 1, attack - ( defense >> 1 ) );
        if ( STRONG[element] == targetElement ) amount = amount * 3 >> 1;
        else if ( STRONG[targetElement] == element ) amount = Math.max( 1, amount >> 1 );
        if ( MathUtil.randomInt( 100 ) < luck ) amount <<= 1;
        return amount;
    }

    // 技能的攻击力：魔力加上每级一成
    static int magic( final MessageEntry spirit, final Rank rank )
    {
        // Example: magic 20 and tier 3 give 20 * 13 / 10 = 26; a base skill counts as tier 1 and
        // gives 22.
        return spirit.getMagic() * ( 10 + tier( rank ) ) / 10;
    }

    // 技能耗费的 MP
    static int cost( final Rank rank )
    {
        // Tier 1 costs 6 MP and tier 3 costs 10 MP; choose, pick and enemyAct all check the MP
        // against this same value.
        return 4 + ( tier( rank ) << 1 );
    }

    // 技能的阶：基础技能(1-6)按最低阶算
    private static int tier( final Rank rank )
    {
        // Skill ids up to 6 count as tier 1 whatever their stored tier.
        return rank.getRankId() <= 6 ? 1 : rank.getTier();
    }

    // 速度：side 0 我方，1 敌方
    private int speed( final int side )
    {
        if ( side == 1 ) return this.theirSpirit().getSpeed();
        // When the hero fights without a spirit, the hero's own speed is used.
        return this.mine < 0 ? this.player.getSpeed() : this.mySpirit().getSpeed();
    }

    private void newRound()
    {
        // Phase 1 shows the ring and waits for a command; in auto mode choose(AUTO) skips the ring
        // and starts the turn at once.
        this.step = 0;
        Camera.phase = 1;
        if ( this.autoBattle ) this.choose( AUTO );
    }

    // 选定指令
    private void choose( final int command )
    {
        switch ( command )
        {
            case AUTO:
                // Auto stays on for the following rounds until handleKey clears it during phase 3.
                this.autoBattle = true;
                // 自动：MP 够就用第一个技能，否则攻击
                this.command = ATTACK;
                // A hero without a spirit always attacks; otherwise only skill slot 0 is ever
                // tried.
                if ( this.mine >= 0 && this.mySpirit().getSkillIds().length > 0 && this.mySpirit().getMp() >= cost( this.mySpirit().getSkillAt( 0 ) ) )
                {
                    this.command = SKILL;
                    this.choice = 0;
                }
                this.beginTurn();
                return;

            case SKILL:
            case ITEM:
            case CHANGE:
                this.openMenu( command );
                return;

            case CAPTURE:
            case ESCAPE:
                // 只有野外的战斗能捕获和逃跑
                if ( GameState.battleCause != 1 )
                {
                    this.message = command == CAPTURE ? "无法捕获!" : "无法逃跑!";
                    return;
                }
            // ATTACK comes here directly, and CAPTURE and ESCAPE fall through to it when they are
            // allowed.
            default:
                this.command = command;
                this.beginTurn();
        }
    }

    private void openMenu( final int command )
    {
        // Each row stores the parameter that pick copies into choice, so the cursor position and
        // the row's meaning stay separate.
        this.rows.removeAllElements();
        // A hero without a spirit gets no skill rows, which leads to the empty-menu message below.
        if ( command == SKILL && this.mine >= 0 )
            for ( int i = 0; i < this.mySpirit().getSkillIds().length; i++ )
                this.rows.addElement( new Integer( i ) );
        else if ( command == ITEM )
        {
            // 背包里可使用的道具(同物品界面)
            final Vector found = this.player.getSpiritBox().listUsable();
            for ( int i = 0; found != null && i < found.size(); i++ )
                this.rows.addElement( new Integer( Integer.parseInt( (String)found.elementAt( i ) ) ) );
        }
        else if ( command == CHANGE )
            for ( int i = 0; i < this.player.getSpiritBox().getSpiritCount(); i++ )
                if ( i != this.mine && this.player.getSpiritBox().getSpirit( i ).getHp() > 0 ) this.rows.addElement( new Integer( i ) );

        if ( this.rows.isEmpty() )
        {
            // Only SKILL, ITEM and CHANGE reach openMenu, so the null entries of EMPTY are never
            // shown; the ring stays open.
            this.message = EMPTY[command];
            return;
        }
        this.menu = command;
        this.cursor = 0;
        this.list.extent = 0;
        Camera.phase = 2;
    }

    private void pick()
    {
        // choice takes the parameter stored in the row, not the cursor index.
        this.choice = ( (Integer)this.rows.elementAt( this.cursor ) ).intValue();
        // With too little MP the list stays open and only the message changes.
        if ( this.menu == SKILL && this.mySpirit().getMp() < cost( this.mySpirit().getSkillAt( this.choice ) ) )
        {
            this.message = "MP不足!";
            return;
        }
        this.command = this.menu;
        this.beginTurn();
    }

    // 行动顺序：速度快的先行动，同速我方先
    private void beginTurn()
    {
        // On equal speed the player acts first.
        this.playerFirst = this.speed( 0 ) >= this.speed( 1 );
        // Records which spirit gave the command; if that spirit falls before its turn, settle
        // changes mine, and update then skips the player's action.
        this.actor = this.mine;
        this.step = 0;
        Camera.phase = 3;
    }

    private void playerAct()
    {
        // The target is taken before the action, so a capture below removes exactly the spirit
        // that was shown.
        final MessageEntry target = this.theirSpirit();
        switch ( this.command )
        {
            case ATTACK:
                if ( this.mine < 0 )
                {
                    this.message = this.player.getName() + "攻击!";
                    this.hurt( target, damage( this.player.getAttack(), target.getDefense(), 0, target.getElement(), this.player.getLuck() ), ENEMY_X );
                }
                else
                {
                    this.message = this.mySpirit().getName() + "攻击!";
                    this.hurt( target, damage( this.mySpirit().getAttack(), target.getDefense(), this.mySpirit().getElement(), target.getElement(), this.mySpirit().getLuck() ), ENEMY_X );
                }
                break;

            case SKILL:
                final Rank rank = this.mySpirit().getSkillAt( this.choice );
                // MP is paid before the damage, and the light is created before hurt, so show
                // stores the damage label in pending until the light ends.
                this.mySpirit().setMp( this.mySpirit().getMp() - cost( rank ) );
                this.message = this.mySpirit().getName() + "使用" + rank.getName() + "!";
                this.light = new LightEffect( this, ENEMY_X, FIGHTER_Y - 60, this, ENEMY_X, FIGHTER_Y - 30, 1 );
                this.hurt( target, damage( magic( this.mySpirit(), rank ), target.getDefense(), this.mySpirit().getElement(), target.getElement(), this.mySpirit().getLuck() ), ENEMY_X );
                break;

            case ITEM:
                // The ItemEntry is built before removeItem, so its name and values can still be
                // read after the stack shrinks.
                final ItemEntry item = new ItemEntry( this.player.getSpiritBox().getItemStack( this.choice ).getX() );
                this.player.getSpiritBox().removeItem( this.choice, 1 );
                this.message = "使用了" + item.getName() + "!";
                // 回复主角和出战精灵中伤得较重的一个，回复 MP 的道具给出战精灵；按物品界面的规则回复
                final boolean hero = this.mine < 0 || item.getValue( ItemEntry.MP ) == 0 && this.player.getHp() * this.mySpirit().getMaxHp() < this.mySpirit().getHp() * this.player.getMaxHp();
                SkillScreen.restore( this.player, hero ? null : this.mySpirit(), item );
                // Shows the HP amount if the item restores HP, otherwise the MP amount, next to
                // whichever one was healed.
                this.show( "+" + item.getValue( item.getValue( ItemEntry.HP ) > 0 ? ItemEntry.HP : ItemEntry.MP ), hero ? HERO_X : MY_X, hero ? HERO_Y : FIGHTER_Y - 60 );
                break;

            case CAPTURE:
                this.bursts.addElement( new ParticleBurst( this, 0, target.getElement(), 1, ENEMY_X, FIGHTER_Y - 30 ) );
                // 捕获：对方剩下的生命越少越容易，主角的幸运加成
                if ( MathUtil.randomInt( 100 ) < 100 - target.getHp() * 100 / target.getMaxHp() + this.player.getLuck() )
                {
                    // The spirit object moves from the enemy's active list to the player's; after
                    // this theirSpirit picks another enemy, and if none is left settle declares a
                    // win.
                    this.enemy.getSpiritBox().getActiveSpirits().removeElement( target );
                    this.player.getSpiritBox().getActiveSpirits().addElement( target );
                    this.message = "捕获了" + target.getName() + "!";
                }
                else
                    this.message = "捕获失败!";
                break;

            case CHANGE:
                // actor still holds the old index, but this spirit has already acted, and newRound
                // later sets a new actor.
                this.mine = this.choice;
                this.message = "换上" + this.mySpirit().getName() + "!";
                break;

            case ESCAPE:
                // 逃跑：比对方快必定成功，否则一半机会
                if ( this.playerFirst || MathUtil.randomInt( 2 ) == 0 )
                {
                    this.result = FLED;
                    this.message = "逃跑成功!";
                }
                else
                    this.message = "逃跑失败!";
                break;

            default:
                break;
        }
    }

    // 敌方：三回合一次用技能(MP 够时)，否则攻击；打出战的精灵，四次里有一次打主角(主角没有精灵时总是打他)
    private void enemyAct()
    {
        final MessageEntry attacker = this.theirSpirit();
        // A hero without a spirit is always the target; otherwise the hero is hit on a one-in-four
        // roll.
        final boolean hero = this.mine < 0 || MathUtil.randomInt( 4 ) == 0;
        final int x = hero ? HERO_X : MY_X;
        int attack = attacker.getAttack();
        this.message = attacker.getName() + "攻击!";
        // Only about one action in three tries a skill, and the skill is random; if its MP is too
        // low, the enemy falls back to a plain attack with the attack message.
        if ( attacker.getSkillIds().length > 0 && MathUtil.randomInt( 3 ) == 0 )
        {
            final Rank rank = attacker.getSkillAt( MathUtil.randomInt( attacker.getSkillIds().length ) );
            if ( attacker.getMp() >= cost( rank ) )
            {
                attacker.setMp( attacker.getMp() - cost( rank ) );
                attack = magic( attacker, rank );
                this.message = attacker.getName() + "使用" + rank.getName() + "!";
                this.light = new LightEffect( this, x, hero ? HERO_Y : FIGHTER_Y - 60, this, x, hero ? HERO_Y : FIGHTER_Y - 30, 1 );
            }
        }
        // 敌方的力量(百分比)放大攻击
        attack = attack * attacker.getStrength() / 100;
        if ( hero )
        {
            // The hero counts as element 0, so element gives no bonus or penalty against the hero.
            final int amount = damage( attack, this.player.getDefense(), attacker.getElement(), 0, attacker.getLuck() );
            this.player.setHp( Math.max( 0, this.player.getHp() - amount ) );
            this.shake = 6;
            this.show( "-" + amount, HERO_X, HERO_Y );
        }
        else
            this.hurt( this.mySpirit(), damage( attack, this.mySpirit().getDefense(), attacker.getElement(), this.mySpirit().getElement(), attacker.getLuck() ), MY_X );
    }

    // 精灵受到伤害 amount，数字显示在 x
    private void hurt( final MessageEntry target, final int amount, final int x )
    {
        // HP is clamped at 0, which settle reads as fallen.
        target.setHp( Math.max( 0, target.getHp() - amount ) );
        this.shake = 6;
        this.show( "-" + amount, x, FIGHTER_Y - 60 );
    }

    // 显示数字；技能的光还在时等光结束(onBurstEnd)再显示
    private void show( final String label, final int x, final int y )
    {
        // While a light is playing, the label waits in pending and onBurstEnd shows it at the
        // light's end point instead of at (x, y).
        if ( this.light != null )
            this.pending = label;
        else
            this.bursts.addElement( new ParticleBurst( this, label, 0, 0, x, y ) );
    }

    // 技能的光结束：在 (x, y) 显示数字
    final void onBurstEnd( final int layer, final int x, final int y, final boolean last )
    {
        // Called from update when the light's frames run out, with the light's end coordinates.
        this.bursts.addElement( new ParticleBurst( this, this.pending, 0, 0, x, y ) );
    }

    // 结算：倒下的精灵换成下一个，分出胜负
    private void settle()
    {
        // A fallen spirit is replaced by the next living one, or -1; when mine is already -1 this
        // also sends out a spirit gained by capture.
        if ( this.mine < 0 || this.mySpirit().getHp() <= 0 ) this.mine = nextAlive( this.player );
        // Returning here keeps FLED from being turned into a win or a loss.
        if ( this.result != 0 ) return;
        if ( nextAlive( this.enemy ) < 0 )
        {
            // 胜利：活着的精灵得经验(打倒的敌方精灵各自的经验值之和)，主角得 exp
            this.result = WIN;
            for ( int i = 0; i < this.enemy.getSpiritBox().getSpiritCount(); i++ )
                this.gain += this.enemy.getSpiritBox().getSpirit( i ).getExp();
            for ( int i = 0; i < this.player.getSpiritBox().getSpiritCount(); i++ )
                if ( this.player.getSpiritBox().getSpirit( i ).getHp() > 0 )
                    this.player.getSpiritBox().getSpirit( i ).setExp( this.player.getSpiritBox().getSpirit( i ).getExp() + this.gain );
            // exp is a short, so the sum is cast back to 16 bits.
            this.player.exp = (short)( this.player.exp + this.gain );
            this.message = "战斗胜利! 经验+" + this.gain;
        }
        // 失败：主角倒下，或有精灵而精灵全倒下
        else if ( this.player.getHp() <= 0 || this.mine < 0 && this.player.getSpiritBox().getSpiritCount() > 0 )
        {
            this.result = LOSE;
            this.message = "战斗失败!";
        }
    }

    // 回到地图：MapScreen 读 battleWon(胜利)、主角与精灵的生命、经验和 exp
    private void finish()
    {
        // The map reads battleWon: 1 after a win, 0 after a loss or escape.
        if ( this.result == WIN )
            this.player.battleWon = 1;
        else
            this.player.battleWon = 0;
        // 剧情的战斗带着事件码：地图也要结算它(胜负决定剧情是否继续)
        if ( this.player.getEvent() != 0 ) GameState.battleCause = this.player.getEvent();
        Director.setScreen( new MapScreen( this.player ) );
    }

    public final void update()
    {
        // Example: shake 6 gives offsets 2, -2, 2, -2, 2, -2 over six updates, then 0 once it
        // reaches zero.
        Camera.offsetX = this.shake > 0 ? ( ( --this.shake & 1 ) << 2 ) - 2 : 0;
        // Walking backwards lets removeElementAt drop a finished entry without skipping the next
        // one.
        for ( int i = this.bursts.size() - 1; i >= 0; i-- )
        {
            final ParticleBurst burst = (ParticleBurst)this.bursts.elementAt( i );
            burst.update();
            if ( !burst.active ) this.bursts.removeElementAt( i );
        }
        for ( int i = this.sparks.size() - 1; i >= 0; i-- )
        {
            final Particle spark = (Particle)this.sparks.elementAt( i );
            spark.update();
            if ( !spark.active ) this.sparks.removeElementAt( i );
        }
        for ( int i = this.tickers.size() - 1; i >= 0; i-- )
        {
            final Ticker ticker = (Ticker)this.tickers.elementAt( i );
            ticker.update();
            if ( !ticker.running ) this.tickers.removeElementAt( i );
        }
        // The light lasts LIGHT_FRAMES << 1 = 8 updates; paint draws frame >> 1, so each of the
        // four images shows for two updates.
        if ( this.light != null && ++this.light.frame >= LIGHT_FRAMES << 1 )
        {
            this.light.scene.onBurstEnd( this.light.layer, this.light.endX, this.light.endY, true );
            this.light = null;
        }

        // 一个行动的特效放完才轮到下一个
        if ( Camera.phase != 3 || this.light != null || !this.bursts.isEmpty() || !this.tickers.isEmpty() ) return;
        if ( this.result != 0 )
            Camera.phase = 4;
        else if ( this.step == 2 )
            this.newRound();
        else
        {
            // The first action (step 0) goes to the player when playerFirst is true and to the
            // enemy otherwise, and the second action to the other side; after two actions step is
            // 2 and the next call opens a new round.
            if ( ( this.step++ == 0 ) != this.playerFirst )
                this.enemyAct();
            else if ( this.mine == this.actor ) this.playerAct();
            this.settle();
        }
    }

    private static boolean isOk( final int key )
    {
        // The key codes that count as confirm in every phase.
        return key == 16 || key == 103 || key == 32768 || key == 4096;
    }

    public final void handleKey( final int key )
    {
        switch ( Camera.phase )
        {
            case 1:
                if ( isOk( key ) )
                    this.choose( this.ring.getSelectedIndex() );
                else
                    this.ring.handleKey( key );
                break;

            case 2:
                switch ( key )
                {
                    case 2:
                    case 116:
                    case 65536:
                        // Moves the cursor up and stops at the first row.
                        if ( this.cursor > 0 ) --this.cursor;
                        break;

                    case 128:
                    case 98:
                    case 131072:
                        // Moves the cursor down and stops at the last row.
                        if ( this.cursor < this.rows.size() - 1 ) ++this.cursor;
                        break;

                    case 8192:
                        // Closes the list and goes back to the ring without choosing anything.
                        Camera.phase = 1;
                        break;

                    default:
                        if ( isOk( key ) ) this.pick();
                        break;
                }
                break;

            case 3:
                // 任意键取消自动战斗
                this.autoBattle = false;
                break;

            case 4:
                // Only works once a result is set, since phase 4 is reached only then.
                if ( isOk( key ) ) this.finish();
                break;

            default:
                break;
        }
    }

    /**
     * Draws each named texture in turn with the matching entries of the parallel arrays, which
     * must all be at least as long as names.
     */
    public final void drawTiles( final String[] names, final int x, final int y, final int layer, final int[] frameCounts, final int[][] frames,
                    final int[] offsets )
    {
        for ( int k = 0; k < names.length; k++ )
            this.drawTiles( names[k], x, y, layer, frameCounts[k], frames[k], offsets[k] );
    }

    public final void drawTiles( final String name, final int x, final int y, final int layer, final int frameCount, final int[] frames, final int offset )
    {
        // canvas is only set inside paint, so this must only be called while painting; only
        // frames[0] is drawn, anchored at 3, and moved by the camera shake.
        ResourceLoader.drawSpriteFrame( this.canvas, ResourceLoader.loadImage( name ), x + Camera.offsetX, y + Camera.offsetY, frames[0], frameCount, 3, 0 );
        TextRenderer.resetClip( this.canvas );
    }

    // 精灵 /res/battle/role/role<种类>/0，脚底在 (x, FIGHTER_Y)；我方左右翻转
    private static void drawRole( final Graphics g, final MessageEntry spirit, final int x, final int mirror )
    {
        // Anchor 33 is bottom and horizontal centre, so (x, FIGHTER_Y) is the sprite's feet;
        // mirror 1 flips the player's spirit to face right.
        ResourceLoader.drawSpriteFrame( g, ResourceLoader.loadImage( "/res/battle/role/role" + spirit.getStat( MessageEntry.RACE_KIND ) + "/0" ), x + Camera.offsetX,
                        FIGHTER_Y + Camera.offsetY, 0, 1, 33, mirror );
        TextRenderer.resetClip( g );
    }

    // 名字和生命条(红)
    private static void drawStatus( final Graphics g, final String name, final int x, final int y, final int hp, final int maxHp )
    {
        TextRenderer.drawOutlined( g, name, x, y, 20, 0x402010, 0xFFFFFF );
        // The bar sits one text line plus 2 px below the name.
        drawBar( g, x, y + Display.fontHeight + 2, hp, maxHp, 0xE03020 );
    }

    private static void drawBar( final Graphics g, final int x, final int y, final int value, final int max, final int color )
    {
        g.setColor( 0x402010 );
        g.drawRect( x, y, 101, 4 );
        g.setColor( color );
        // The 101 px outline holds up to 100 px of fill; example: 30 of 120 HP gives 25 px, and a
        // max of 0 leaves the bar empty.
        g.fillRect( x + 1, y + 1, max > 0 ? value * 100 / max : 0, 3 );
    }

    public final void paint( final Graphics g )
    {
        this.canvas = g;
        // terrain 1 to 4 indexes SKY and GROUND starting at 0.
        g.setColor( SKY[this.terrain - 1] );
        g.fillRect( 0, 0, Display.width, Display.height );
        g.setColor( GROUND[this.terrain - 1] );
        g.fillRect( 0, 70, Display.width, Display.height - 70 );

        if ( this.mine >= 0 )
        {
            drawRole( g, this.mySpirit(), MY_X, 1 );
            drawStatus( g, this.mySpirit().getName(), 8, 6, this.mySpirit().getHp(), this.mySpirit().getMaxHp() );
            drawBar( g, 8, 14 + Display.fontHeight, this.mySpirit().getMp(), this.mySpirit().getMaxMp(), 0x3060E0 );
        }
        // Checked first because theirSpirit has no living spirit to return after the last enemy
        // falls.
        if ( nextAlive( this.enemy ) >= 0 )
        {
            drawRole( g, this.theirSpirit(), ENEMY_X, 0 );
            drawStatus( g, this.theirSpirit().getName(), Display.width - 110, 6, this.theirSpirit().getHp(), this.theirSpirit().getMaxHp() );
            drawBar( g, Display.width - 110, 14 + Display.fontHeight, this.theirSpirit().getMp(), this.theirSpirit().getMaxMp(), 0x3060E0 );
        }

        for ( int i = 0; i < this.sparks.size(); i++ )
            ( (Particle)this.sparks.elementAt( i ) ).draw( g );
        for ( int i = 0; i < this.tickers.size(); i++ )
            ( (Ticker)this.tickers.elementAt( i ) ).draw( g );
        if ( this.light != null )
            this.light.owner.drawTiles( this.light.texturePath, this.light.posX, this.light.posY, this.light.layer, LIGHT_FRAMES, new int[] { this.light.frame >> 1 }, -1 );
        for ( int i = 0; i < this.bursts.size(); i++ )
        {
            final ParticleBurst burst = (ParticleBurst)this.bursts.elementAt( i );
            // Moves the text 4 px left per character, centring labels drawn with 8 px wide glyphs
            // on posX.
            if ( burst.hasLabel ) TextRenderer.drawNumber( g, this.digits, burst.posX - ( burst.label.length() << 2 ), burst.posY, 8, 11, 2, burst.label );
        }

        // 信息栏：主角的生命与战况
        if ( !this.board.drawFrame( g, 76, 12 ) )
        {
            drawStatus( g, this.player.getName(), this.board.x + 8, this.board.y + 6, this.player.getHp(), this.player.getMaxHp() );
            g.setColor( 0x81280F );
            g.drawString( this.message, this.board.x + 8, this.board.y + Display.fontHeight + 20, 20 );
        }

        if ( Camera.phase == 1 || Camera.phase == 2 ) this.ring.paint( g );
        // The list's height grows with the rows, up to six.
        if ( Camera.phase == 2 && !this.list.drawFrame( g, 6 + Math.min( 6, this.rows.size() ) * ( Display.fontHeight + 2 ), 12 ) )
        {
            // 最多显示六行
            final int first = Math.max( 0, this.cursor - 5 );
            for ( int i = first; i < this.rows.size() && i < first + 6; i++ )
            {
                final int y = this.list.y + 4 + ( i - first ) * ( Display.fontHeight + 2 );
                final int slot = ( (Integer)this.rows.elementAt( i ) ).intValue();
                if ( i == this.cursor )
                {
                    g.setColor( 0xFFD860 );
                    g.fillRect( this.list.x + 4, y, this.list.width - 8, Display.fontHeight + 1 );
                }
                g.setColor( 0x81280F );
                if ( this.menu == SKILL )
                    g.drawString( this.mySpirit().getSkillAt( slot ).getName() + " MP" + cost( this.mySpirit().getSkillAt( slot ) ), this.list.x + 8, y, 20 );
                else if ( this.menu == CHANGE )
                    g.drawString( this.player.getSpiritBox().getSpirit( slot ).getName() + " HP" + this.player.getSpiritBox().getSpirit( slot ).getHp(), this.list.x + 8, y, 20 );
                else
                {
                    // 道具图标(每个 15×15)和数量
                    g.setClip( this.list.x + 8, y, 15, 15 );
                    // The icon sheet is a strip of 15 px tiles with 1-based indices; for icon 3
                    // the sheet is shifted 30 px left under the 15×15 clip.
                    g.drawImage( this.icons, this.list.x + 8 - 15 * ( new ItemEntry( this.player.getSpiritBox().getItemStack( slot ).getX() ).getValue( ItemEntry.ICON ) - 1 ), y, 20 );
                    TextRenderer.resetClip( g );
                    // The stack's Y holds the quantity and its X holds the item id.
                    g.drawString( "x" + this.player.getSpiritBox().getItemStack( slot ).getY(), this.list.x + 28, y, 20 );
                }
            }
        }
    }
}
