/*
 * Name-entry panel over a 10-column grid of 30 characters. Keys move a cursor through the grid,
 * append the selected character or delete the last one. The left soft key stores a non-empty name
 * through ctx.setName and starts closing the panel. update then removes it with
 * Director.pushPanel(null), so this screen is meant to be shown as a panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;

/**给主角取名：方向键选字，确定键加字，右软键删字，左软键完成*/
public final class NameInputScreen extends BaseScreen
{
    // 可选的字，每行 10 个
    private static final String CHARS = "狄金斯莉丝沙拉梦娜亚雷阿瑟米蕾马罗妮克特尔安德伊卡诺艾文杰森";

    // 名字最多 4 个字
    private static final int MAX = 4;

    private GameContext ctx;
    private StringBuffer name = new StringBuffer();
    private int cursor;
    /**
     * Cell size in pixels, for example 16 for a 12-pixel font.
     */
    private int cell = Display.fontHeight + 4;
    private PopupPanel panel;

    public NameInputScreen( final GameContext ctx )
    {
        this.ctx = ctx;
    }

    public final void loadResources()
    {
        ResourceLoader.loadImages( new String[] { "/res/part/9G", "/res/part/9GT" } );
        // The panel is ten cells plus a 16-pixel margin wide and centred. With 16-pixel cells on a
        // 320-pixel screen it starts at x 72 and is 176 wide.
        this.panel = new PopupPanel( ( Display.width - 10 * this.cell >> 1 ) - 8, 10 * this.cell + 16 );
    }

    public final void paint( final Graphics g )
    {
        if ( !this.panel.drawFrame( g, 5 * this.cell + 12, 16 ) )
        {
            final int left = this.panel.x + 8;
            final int top = this.panel.y + 4;
            g.setColor( 0x81280F );
            g.drawString( "请输入名字: " + this.name + "_", left, top, 20 );
            for ( int i = 0; i < CHARS.length(); i++ )
            {
                if ( i == this.cursor )
                {
                    g.setColor( 0xFFD860 );
                    // Row 0 holds the prompt, so character i sits in column i % 10 of row i / 10 +
                    // 1; for example, character 13 is at column 3, row 2.
                    g.fillRect( left + i % 10 * this.cell, top + ( i / 10 + 1 ) * this.cell, this.cell, this.cell );
                }
                g.setColor( 0x81280F );
                g.drawChar( CHARS.charAt( i ), left + i % 10 * this.cell + ( this.cell >> 1 ), top + ( i / 10 + 1 ) * this.cell + 2, 17 );
            }
            g.drawString( "左软键完成  右软键删除", left, top + 4 * this.cell + 4, 20 );
        }
    }

    public final void update()
    {
        if ( !this.panel.open && this.panel.extent <= 0 ) Director.pushPanel( null );
    }

    public final void handleKey( final int key )
    {
        switch ( key )
        {
            // 2, 128, 8 and 32 are digits 2, 8, 4 and 6, and the large values are the direction
            // keys.
            case 2:
            case 116:
            case 65536:
                if ( this.cursor >= 10 ) this.cursor -= 10;
                break;

            case 128:
            case 98:
            case 131072:
                // Up and down stop at the grid edges, while left and right run on through the
                // rows, so right from 9 goes to 10.
                if ( this.cursor + 10 < CHARS.length() ) this.cursor += 10;
                break;

            case 8:
            case 102:
            case 262144:
                if ( this.cursor > 0 ) --this.cursor;
                break;

            case 32:
            case 104:
            case 524288:
                if ( this.cursor < CHARS.length() - 1 ) ++this.cursor;
                break;

            case 16:
            case 103:
            case 32768:
                // Appending stops silently at 4 characters.
                if ( this.name.length() < MAX ) this.name.append( CHARS.charAt( this.cursor ) );
                break;

            case 8192:
                if ( this.name.length() > 0 ) this.name.setLength( this.name.length() - 1 );
                break;

            case 4096:
                // An empty name cannot be confirmed.
                if ( this.name.length() > 0 )
                {
                    this.ctx.setName( this.name.toString() );
                    this.panel.open = false;
                }
                break;

            default:
                break;
        }
    }
}
