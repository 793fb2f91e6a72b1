/*
 * Game-over popup. loadResources loads the frame images and builds the panel, paint writes two
 * lines inside it, and a confirm or soft key closes it. Once it is closed, update frees all
 * resources and switches to the main menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;

/**游戏结束：全军覆没，按键后回到主菜单*/
public final class GameOverScreen extends BaseScreen
{
    private PopupPanel panel;

    // kind：地图只用 0
    public GameOverScreen( final int kind )
    {
    }

    public final void loadResources()
    {
        ResourceLoader.loadImages( new String[] { "/res/part/9G", "/res/part/9GT" } );
        this.panel = new PopupPanel( ( Display.width >> 1 ) - 80, 160 );
    }

    public final void paint( final Graphics g )
    {
        // The text is drawn only when drawFrame returns false.
        if ( !this.panel.drawFrame( g, 3 * ( Display.fontHeight + 2 ) + 8, 16 ) )
        {
            g.setColor( 0x81280F );
            // Lines are fontHeight+2 apart; with a 12-pixel font they sit at panel.y + 18 and
            // panel.y + 32.
            g.drawString( "全军覆没!", Display.width >> 1, this.panel.y + 4 + Display.fontHeight + 2, 17 );
            g.drawString( "游戏结束", Display.width >> 1, this.panel.y + 4 + ( Display.fontHeight + 2 << 1 ), 17 );
        }
    }

    public final void update()
    {
        if ( !this.panel.open && this.panel.extent <= 0 )
        {
            // Resources are released before the menu screen loads its own.
            ResourceLoader.releaseAll();
            Director.setScreen( new MainMenuScreen() );
        }
    }

    public final void handleKey( final int key )
    {
        switch ( key )
        {
            // 16 is digit 5, 4096 and 8192 are the soft keys, and 32768 is fire.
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
