/*
 * Shows a level-up summary popup. The constructor applies the level-up itself: to the hero through
 * GameContext, or to a party spirit by spending 100 exp. It then snapshots the resulting stats as
 * text lines. loadResources must run before paint because it creates the panel. paint draws the
 * text whenever drawFrame returns false, confirm or back starts closing, and update pops the
 * screen once the panel has shrunk.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;

/**升级记录：主角(kind 0)或第 index 个精灵(kind 1)升一级，显示升级后的属性*/
public final class RecordScreen extends BaseScreen
{
    private String name;
    private String[] lines;
    private PopupPanel panel;

    public RecordScreen( final int kind, final String name, final GameContext ctx, final int index )
    {
        this.name = name;
        if ( kind == 0 )
        {
            // 主角升级所需的 100 exp 地图已经扣掉
            ctx.setLevel( ctx.getLevel() + 1 );
            this.lines = new String[] { "等级 " + ctx.getLevel(), "生命 " + ctx.getMaxHp(), "攻击 " + ctx.getAttack(), "防御 " + ctx.getDefense(),
                            "魔力 " + ctx.getMagic(), "速度 " + ctx.getSpeed(), "幸运 " + ctx.getLuck() };
        }
        else
        {
            // 精灵用掉 100 经验升一级
            final MessageEntry spirit = ctx.getSpiritBox().getSpirit( index );
            // Exp is reduced before levelUp and the stats are read only after it, so the lines
            // show the post-level values.
            spirit.setExp( spirit.getExp() - 100 );
            spirit.levelUp();
            this.lines = new String[] { "生命 " + spirit.getMaxHp(), "攻击 " + spirit.getAttack(), "防御 " + spirit.getDefense(), "魔力 " + spirit.getMagic(),
                            "速度 " + spirit.getSpeed(), "幸运 " + spirit.getLuck() };
        }
    }

    public final void loadResources()
    {
        ResourceLoader.loadImages( new String[] { "/res/part/9G", "/res/part/9GT" } );
        this.panel = new PopupPanel( ( Display.width >> 1 ) - 80, 160 );
    }

    public final void paint( final Graphics g )
    {
        // The frame fits the title row plus one row per stat line, each fontHeight + 2, plus 8.
        // E.g. seven hero lines with a 12-pixel font give 8 * 14 + 8 = 120.
        if ( !this.panel.drawFrame( g, ( this.lines.length + 1 ) * ( Display.fontHeight + 2 ) + 8, 16 ) )
        {
            g.setColor( 0x81280F );
            g.drawString( this.name + "升级了!", Display.width >> 1, this.panel.y + 4, 17 );
            // Anchor 20 is TOP|LEFT; the title above uses 17, TOP|HCENTER.
            for ( int i = 0; i < this.lines.length; i++ )
                g.drawString( this.lines[i], this.panel.x + 24, this.panel.y + 4 + ( i + 1 ) * ( Display.fontHeight + 2 ), 20 );
        }
    }

    public final void update()
    {
        if ( !this.panel.open && this.panel.extent <= 0 ) Director.pushPanel( null );
    }

    public final void handleKey( final int key )
    {
        // Only the confirm and back codes close the popup; every other key is ignored.
        switch ( key )
        {
            case 16:
            case 103:
            case 4096:
            case 8192:
            case 32768:
                this.panel.open = false;
                break;

            default:
                break;
        }
    }
}
