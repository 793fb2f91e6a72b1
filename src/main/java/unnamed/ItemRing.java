/*
 * Animates seven battle icons that start just left of the screen and move, one after another, to
 * their places in a row, then lets the player move a highlight across them. The constructor loads
 * fourteen images, two per item. layoutItems gives each item a start, a target, a direction and a
 * remaining distance. Each paint call advances the flight one step, and once the last visible item
 * lands it pins every item to a fixed grid. handleKey moves cursor and topIndex, which paint reads
 * through getSelectedIndex to pick each icon's image.
 */
package unnamed;

import engineModule.BaseScreen;
import engineModule.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemRing extends BaseScreen
{
    /**
     * Two images per item at index tint * 2 + radius; in the final layout the selected item uses
     * radius 0 and the others use 1.
     */
    private Image[] icons;

    private RingItem[] items;

    private int cursor = 0;

    /**
     * paint draws this many items starting at topIndex, so topIndex + visibleCount must not exceed
     * items.length.
     */
    private int visibleCount = 7;

    /**
     * Set when the last visible item reaches its target. After that, x positions come from the
     * grid and radius follows the selection.
     */
    private boolean finished = false;

    private int topIndex = 0;

    private int itemSpacing = 0;

    public ItemRing()
    {
        final String[] paths = new String[14];
        for ( int i = 0; i < paths.length; i++ )
            paths[i] = new StringBuffer().append( "/res/battle/icon/" ).append( i ).toString();

        ResourceLoader.loadImages( paths );

        this.icons = new Image[paths.length];

        for ( int i = 0; i < paths.length; i++ )
            this.icons[i] = ResourceLoader.getImage( paths[i] );

        // Half as many items as images, seven here.
        this.items = new RingItem[paths.length / 2];

        this.layoutItems();
    }

    public final void paint( final Graphics g )
    {
        TextRenderer.resetClip( g );

        for ( int i = 0; i < this.visibleCount; ++i )
        {
            final int globalIndex = this.topIndex + i;

            // While the animation runs, an item sits at its target (velX, velY) shifted by
            // Physics.offsetX/offsetY of its angle and remaining distance age. Once finished, x
            // comes from the grid; with topIndex 0 that equals the target x, so the item does not
            // jump.
            if ( !this.finished ) this.items[globalIndex].posX = (short)( this.items[globalIndex].velX + Physics.offsetX( this.items[globalIndex].angle,
                            this.items[globalIndex].age ) );
            else
                this.items[globalIndex].posX = (short)( i % this.visibleCount * this.itemSpacing + this.itemSpacing - 3 );

            this.items[globalIndex].posY = (short)( this.items[globalIndex].velY + Physics.offsetY( this.items[globalIndex].angle, this.items[globalIndex].age ) );
            this.items[globalIndex].setImage( this.icons[( this.items[globalIndex].tint << 1 ) + this.items[globalIndex].radius] );
            // The camera's vertical offset is added after the flight position is computed.
            this.items[globalIndex].posY = (short)( this.items[globalIndex].posY + Camera.offsetY - 3 );
            this.items[globalIndex].draw( g, 3 );
            final int index = globalIndex;

            if ( this.finished )
                if ( this.getSelectedIndex() == index && Camera.phase < 3 )
                    this.items[index].radius = 0;
                else
                    this.items[index].radius = 1;

            // An item moves only once the item before it has crossed x = 0, which staggers the
            // arrivals; item 0 starts at once.
            if ( this.items[index].age > 0 && ( index == 0 || index > 0 && this.items[index - 1].posX >= 0 ) )
            {
                this.items[index].angle = (short)( this.items[index].angle + 1 );

                // Each step covers a quarter of the remaining distance, but at least 1, so the
                // approach slows: a distance of 41 goes 31, 24, 18, 14 and so on down to 0.
                this.items[index].growth = (short)( this.items[index].age / 4 );

                this.items[index].growth = (short)Math.max( 1, this.items[index].growth );

                this.items[index].age = (short)( this.items[index].age - this.items[index].growth );

                if ( this.items[index].age <= 0 )
                {
                    this.items[index].age = 0;
                    // The animation ends only when the last visible item arrives.
                    if ( index >= this.visibleCount - 1 ) this.finished = true;
                }
            }
        }
    }

    public final int getSelectedIndex()
    {
        // Adds cursor to topIndex and wraps once past the end. With 7 items, topIndex 2 and cursor
        // 6, n is 9, which wraps to 2, giving 1. The result is never below 0.
        int n = this.topIndex + this.cursor + 1;

        if ( n > this.items.length ) n -= this.items.length;

        if ( n - 1 < 0 ) n = 1;

        return n - 1;
    }

    public final void handleKey( final int key )
    {
        switch ( key )
        {
            // The first group of three key codes moves the cursor back and the second moves it
            // forward.
            case 8:
            case 102:
            case 262144:
                if ( this.items != null )
                {
                    // Stepping back past the first visible slot scrolls topIndex down, stopping at
                    // 0.
                    --this.cursor;
                    if ( this.cursor < 0 )
                    {
                        this.cursor = 0;
                        --this.topIndex;
                        if ( this.topIndex < 0 ) this.topIndex = 0;
                    }
                }
                return;

            case 32:
            case 104:
            case 524288:
                if ( this.items != null )
                {
                    ++this.cursor;

                    // The cursor is kept below both the item count and the visible count. Stepping
                    // past the last visible slot scrolls topIndex, capped at items.length - 1 -
                    // cursor, which is 0 for seven items with the cursor at 6.
                    if ( this.cursor > this.items.length - 1 )
                    {
                        this.cursor = (short)( this.items.length - 1 );
                    }

                    if ( this.cursor > this.visibleCount - 1 )
                    {
                        this.cursor = (short)( this.visibleCount - 1 );
                        ++this.topIndex;

                        if ( this.topIndex > this.items.length - 1 - this.cursor )
                        {
                            this.topIndex = (byte)( this.items.length - 1 - this.cursor );

                            if ( this.items.length == 0 )
                            {
                                this.topIndex = 0;
                            }
                        }
                    }

                    if ( this.cursor < 0 ) this.cursor = 0;
                }
                break;

            default:
                break;
        }
    }

    private void layoutItems()
    {
        // A 240-pixel screen gives (240 - 10) / 7 - 3 = 29 pixels per item.
        this.itemSpacing = ( Display.width - 10 ) / this.visibleCount - 3;

        for ( int i = 0; i < this.items.length; ++i )
        {
            this.items[i] = new RingItem();
            this.items[i].tint = (byte)i;
            this.items[i].posX = -15;
            this.items[i].posY = (short)( Display.height / 2 + 22 );
            // Every item starts at x = -15, 22 pixels below mid-screen, and aims at (i + 1) * 29 -
            // 3 on that screen (26 for item 0), 15 pixels below mid-screen.
            this.items[i].velX = (short)( ( i + 1 ) * ( ( Display.width - 10 ) / this.visibleCount - 3 ) - 3 );
            this.items[i].velY = (short)( Display.height / 2 + 15 );
            this.items[i].angle = (short)Physics.angleBetween( this.items[i].velX, this.items[i].velY, this.items[i].posX, this.items[i].posY );

            // age starts as the straight-line distance to the target, about 41 for item 0 on a 240
            // by 320 screen (dx 41, dy -7); lifeSpan keeps that starting value.
            this.items[i].age = (short)Roots.sqrt( ( this.items[i].velX - this.items[i].posX ) * ( this.items[i].velX - this.items[i].posX ) + ( this.items[i].velY - this.items[i].posY )
                            * ( this.items[i].velY - this.items[i].posY ) );

            this.items[i].lifeSpan = this.items[i].age;
            // Items past the visible count start at their target with no distance left to travel.
            if ( i > this.visibleCount - 1 )
            {
                this.items[i].posX = this.items[i].velX;
                this.items[i].posY = this.items[i].velY;
                this.items[i].age = 0;
            }
        }
    }

}
