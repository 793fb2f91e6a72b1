/*
 * Shows the hero's name and total play time in a popup. The popup opens, waits for confirm or
 * back, then closes and pops itself.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;

/**主角的记录：名字与游戏时间*/
public final class ResultScreen extends BaseScreen
{
    private String name;
    private String time;
    private PopupPanel panel;

    public ResultScreen( final String name )
    {
        this.name = name;
        // Total time is the saved time plus the milliseconds since sessionStart, truncated to
        // whole minutes.
        final long minutes = ( GameState.savedPlayTime + System.currentTimeMillis() - GameState.sessionStart ) / 60000L;
        // Formats the time as hours:minutes with the minutes zero-padded; e.g. 125 minutes gives
        // 2:05.
        this.time = minutes / 60L + ":" + ( minutes % 60L < 10L ? "0" : "" ) + minutes % 60L;
    }

    public final void loadResources()
    {
        ResourceLoader.loadImages( new String[] { "/res/part/9G", "/res/part/9GT" } );
        this.panel = new PopupPanel( ( Display.width >> 1 ) - 80, 160 );
    }

    public final void paint( final Graphics g )
    {
        if ( !this.panel.drawFrame( g, 3 * ( Display.fontHeight + 2 ) + 8, 16 ) )
        {
            g.setColor( 0x81280F );
            g.drawString( this.name + "的记录", Display.width >> 1, this.panel.y + 4, 17 );
            // The time sits two rows below the title, leaving the middle row of the three-row
            // frame empty.
            g.drawString( "游戏时间 " + this.time, Display.width >> 1, this.panel.y + 4 + ( Display.fontHeight + 2 << 1 ), 17 );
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
