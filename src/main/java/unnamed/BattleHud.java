/*
 * Draws a battle HUD: a row of slot frames with icons and a blinking highlight on the selected
 * one, a pointer, label and number rows, a scrolling text band along the bottom edge and a list
 * scroll bar. When header.drawFrame returns true, paint draws nothing else that frame; otherwise
 * it draws the slots and then the drawExtras hook. Layout sizes are read from Display when the
 * object is built. drawSlots, drawPointer and drawScrollingText keep their animation state in
 * fields (blinkCounter, pointerX/Y, scrollOffset), so each call advances it by one step.
 */
package unnamed;

import engineModule.BaseScreen;
import engineModule.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleHud extends BaseScreen
{
    String[] effectPaths      = { "/res/bfont/1", "/res/bfont/14", "/res/bfont/12", "/res/bfont/13", "/res/part/water", "/res/part/ice", "/res/part/thunder",
                    "/res/part/light", "/res/part/dark", "/res/bfont/29", "/res/part/fire" };

    String[] valueFontPaths         = { "/res/part/num" };

    String[] iconPaths        = { "/res/part/9G", "/res/part/9GT", "/res/part/yf", "/res/part/bf", "/res/part/m", "/res/part/xia", "/res/part/0", "/res/part/2" };

    /**
     * Image keys for the slot contents; drawSlots reads entry i for each slot i it draws.
     */
    String[] slotPaths;

    byte     slotWidth        = 55;
    byte     slotHeight       = 26;

    byte     rowGap           = 23;

    byte     iconOffsetX      = 10;
    byte     iconOffsetY      = 6;

    /**
     * First list row in view; moveListCursor scrolls it when level reaches an edge of the visible
     * window.
     */
    byte     topRow;
    byte     visibleRows;

    /**
     * Cursor row inside the visible window, from 0 to visibleRows - 1, so the list index is topRow
     * + level.
     */
    byte     level;

    int      selectedIndex;
    int      listCount;

    int      cursorX;
    int      cursorY;

    int      marginLeft       = 4;

    int      viewHeight       = Display.height;

    int      viewWidth        = Display.width;

    int      halfScreenWidth  = Display.width >> 1;

    int      panelTop;

    int      panelWidth         = this.viewWidth - this.marginLeft * 3;
    int      textX;

    int      listTop;

    byte     state;

    GameContext     battleState;
    PopupPanel      header;
    PopupPanel      listPanel;
    PopupPanel      dialogPanel;
    int      panelHeight;
    int      layoutPad;

    byte     spacing          = Display.charWidth;
    byte     lineHeight       = Display.fontHeight;
    byte     headerHeight     = 16;

    byte     badgeWidth       = 8;
    byte     badgeHeight      = 11;

    String   emptyLabel       = "无";

    byte     menuIndex;
    /**
     * Index of the last slot drawn; drawSlots also uses it to choose the layout, treating the
     * values 1, 3 and 5 specially.
     */
    byte     lastSlot;
    int      drawX;
    int      drawY;

    int      pointerX;
    int      pointerY;

    int      contentX;
    int      contentY;

    /**
     * Pixels the scrolling text has moved left; drawScrollingText adds 2 per call and wraps it
     * back to 0.
     */
    short    scrollOffset;

    /**
     * Signed frame counter for the selected slot's highlight; drawSlots uses its value to choose
     * the frame image.
     */
    byte     blinkCounter;

    byte     charWidth        = Display.charWidth;
    byte     iconSize       = Display.fontHeight;

    boolean  visible;

    /**
     * Number of middle tiles drawScrollingText places between its end caps.
     */
    private byte     slotsPerRow;

    private byte     slotStep         = 39;

    private byte     scrollHeight     = 34;

    public BattleHud()
    {
        ResourceLoader.loadImages( this.iconPaths );

        // contentX and contentY repeat the centre that drawSlots computes for slot 0 with no
        // shift: with marginLeft 4 and slotWidth 55, contentX = 4 + 2 + 27 = 33.
        this.contentX = this.marginLeft + 2 + ( this.slotWidth >> 1 );

        this.contentY = ( this.viewHeight + this.panelHeight >> 1 ) + 18 - ( this.slotHeight >> 1 );

        // Counts how many end-cap widths fit once two are reserved: a 240-pixel screen and a
        // 40-pixel image give (240 - 80) / 40 + 1 = 5. The image must already be in the cache,
        // which the first constructor line ensures.
        this.slotsPerRow = (byte)( ( Display.width - ( ResourceLoader.getImage( this.iconPaths[6] ).getWidth() << 1 ) ) / ResourceLoader.getImage( this.iconPaths[6] )
                        .getWidth() + 1 );
    }

    public final void paint( final Graphics g )
    {
        if ( this.header.drawFrame( g, this.panelHeight, this.headerHeight ) ) return;

        g.setColor( 0x81280F );

        this.drawSlots( g );

        this.drawExtras( g );
    }

    void drawSlots( final Graphics g )
    {
        // Slots are spaced slotWidth + 2 pixels apart, starting at marginLeft + 2. adjust moves a
        // slot right by whole slot positions, so short rows leave gaps.
        for ( int i = 0; i <= this.lastSlot; ++i )
        {
            int adjust = 0;

            // With lastSlot 1 this gives 1 and the next rule overrides it to 2, so the slots sit
            // at positions 0 and 3. With lastSlot 2 they sit at 0, 1 and 3. With lastSlot 3 the
            // last slot is not shifted, giving positions 0 to 3.
            if ( i == this.lastSlot && i != 3 ) adjust = 1;

            if ( i == this.lastSlot && this.lastSlot == 1 ) adjust = 2;

            // With lastSlot 5 only slot 0 is drawn, moved to position 3 (x = 6 + 3 * 57 = 177),
            // because the loop returns when it reaches slot 1.
            if ( i == 0 && this.lastSlot == 5 )
                adjust = 3;
            else if ( i == 1 && this.lastSlot == 5 ) return;

            final int slotX = this.marginLeft + 2 + ( i + adjust ) * ( this.slotWidth + 2 );
            final int slotY = ( this.viewHeight + this.panelHeight >> 1 ) + 18;

            if ( i == this.menuIndex )
            {
                // Records the centre of the selected frame, half a slot height above its bottom
                // edge.
                this.drawX = slotX + ( this.slotWidth >> 1 );
                this.drawY = slotY - ( this.slotHeight >> 1 );

                // A positive count flashes: starting from 8, the frames show the highlight, then
                // plain three times, then the highlight at 4, and so on. At 0 the highlight stays,
                // because the count stops falling there. A negative count shows the plain frame
                // and keeps falling.
                if ( this.blinkCounter >= 0 && this.blinkCounter % 4 == 0 )
                {
                    g.drawImage( ResourceLoader.getImage( this.iconPaths[3] ), slotX, slotY, 36 );
                    if ( this.blinkCounter > 0 ) --this.blinkCounter;
                }
                else
                {
                    g.drawImage( ResourceLoader.getImage( this.iconPaths[2] ), slotX, slotY, 36 );
                    --this.blinkCounter;
                }
            }
            else
                g.drawImage( ResourceLoader.getImage( this.iconPaths[2] ), slotX, slotY, 36 );

            // Anchor 36 is MIDP BOTTOM | LEFT, so slotY is the frame's bottom edge; the icon sits
            // iconOffsetX to the right and iconOffsetY above it.
            g.drawImage( ResourceLoader.getImage( this.slotPaths[i] ), slotX + this.iconOffsetX, slotY - this.iconOffsetY, 36 );
        }
    }

    void drawPointer( final Graphics g, final int targetX, final int targetY )
    {
        // pointerX and pointerY are replaced by MathUtil results computed from the target and the
        // current value, so the position carries over between frames.
        this.pointerX = MathUtil.stepTowards( targetX, this.pointerX );

        this.pointerY = MathUtil.stepTowardsShort( targetY, this.pointerY );

        g.drawImage( ResourceLoader.getImage( this.iconPaths[4] ), this.pointerX, this.pointerY, 36 );
    }

    final void drawLabeledIcon( final Graphics g, final Image img, final String label, final int imgX, final int imgY, final int offsetX, final int offsetY )
    {
        g.drawImage( img, imgX, imgY, 0 );

        // The label goes to the right of the image, after spacing plus offsetX. It is moved down
        // by half the height difference between the image and the font, whichever is taller: a
        // 20-pixel image with a 12-pixel font puts it 4 pixels lower.
        if ( img.getHeight() >= Display.fontHeight )
            g.drawString( label, img.getWidth() + imgX + this.spacing + offsetX, imgY + offsetY + ( img.getHeight() - Display.fontHeight >> 1 ), 0 );
        else
            g.drawString( label, img.getWidth() + imgX + this.spacing + offsetX, imgY + offsetY + ( Display.fontHeight - img.getHeight() >> 1 ), 0 );
    }

    final void drawIconPair( final Graphics g, final Image labelImage, final Image iconImage, final int imgX, final int imgY, final int offsetX, final int offsetY )
    {
        g.drawImage( labelImage, imgX, imgY, 0 );

        // The icon sits one pixel lower than the label image.
        g.drawImage( iconImage, labelImage.getWidth() + imgX + this.spacing + offsetX, imgY + 1, 0 );
    }

    final void drawBadgeRow( final Graphics g, final Image labelImage, final Image valueImage, final String value, final int imgX, final int imgY, final int mode,
                    final int offsetX, final Image suffixIcon )
    {
        g.drawImage( labelImage, imgX, imgY, 0 );

        // A mode below 5 is passed on to TextRenderer.drawNumber with a badgeWidth by badgeHeight
        // cell. Mode 5 shows valueImage cropped to 15 by 15, or emptyLabel when valueImage is
        // null. Any other mode draws only the label image.
        if ( mode < 5 )
        {
            TextRenderer.drawNumber( g, valueImage, imgX + labelImage.getWidth() + this.spacing + offsetX + this.badgeWidth, imgY + 2, this.badgeWidth, this.badgeHeight,
                            mode, value );

            // The suffix sits a fixed spacing * 4 past the label and does not use offsetX.
            if ( suffixIcon != null ) g.drawImage( suffixIcon, imgX + labelImage.getWidth() + ( this.spacing << 2 ), imgY, 0 );
        }

        if ( mode == 5 )
            if ( valueImage != null )
            {
                g.setClip( imgX + labelImage.getWidth() + this.spacing, imgY, 15, 15 );

                g.drawImage( valueImage, imgX + labelImage.getWidth() + this.spacing + offsetX, imgY, 0 );

                // Restores the clip so the 15 by 15 crop does not cut later drawing.
                TextRenderer.resetClip( g );
            }
            else
                g.drawString( this.emptyLabel, imgX + labelImage.getWidth() + this.spacing + offsetX, imgY, 0 );
    }

    final void drawScrollingText( final Graphics g, final String text )
    {
        // The left cap starts at x = -19 with its bottom on the screen's bottom edge. Middle tiles
        // follow every slotStep pixels from x = 20. The right cap reuses the same image through
        // drawSpriteFrame with transform 1 (mirrored), anchored at its bottom-right corner 20
        // pixels past the right edge.
        g.drawImage( ResourceLoader.getImage( this.iconPaths[6] ), -19, this.viewHeight, 36 );

        for ( int i = this.slotsPerRow; i >= 0; --i )
            g.drawImage( ResourceLoader.getImage( this.iconPaths[7] ), i * this.slotStep + 20, this.viewHeight, 36 );

        ResourceLoader.drawSpriteFrame( g, ResourceLoader.getImage( this.iconPaths[6] ), this.viewWidth + 20, this.viewHeight, 0, 1, 40, 1 );

        g.setClip( this.slotStep, this.viewHeight - this.scrollHeight, this.viewWidth - ( this.slotStep << 1 ), this.scrollHeight );

        final int textLen = text.length();

        for ( int i = 0; i < textLen; ++i )
        {
            int textX;

            // Character i is placed at viewWidth / 2 - slotStep - scrollOffset + i * charWidth and
            // is drawn only inside the band. On a 240-pixel screen with offset 0, the first
            // character lands at 120 - 39 = 81.
            if ( ( textX = ( this.viewWidth >> 1 ) - this.slotStep - this.scrollOffset + i * this.charWidth ) >= this.slotStep && textX <= this.viewWidth
                            - this.slotStep )
                g.drawChar( text.charAt( i ), textX, this.viewHeight - 7 - 1, 36 );
        }

        // The offset keeps growing until the whole string has crossed the band. For 10 characters
        // of width 12 on a 240-pixel screen it wraps after 120 + 240 - 78 = 282.
        if ( this.scrollOffset < this.charWidth * textLen + this.viewWidth - ( this.slotStep << 1 ) ) this.scrollOffset += 2;
        else
            this.scrollOffset = 0;

        TextRenderer.resetClip( g );
    }

    void drawScrollBar( final Graphics g, final int x, final int y, final int height, final int thumbY )
    {
        g.setColor( 0x81280F );

        // The track is a 3-pixel bar 18 pixels left of x, running from y + 16 for height - 39
        // pixels; the thumb image is drawn 24 pixels left of x at thumbY + 12.
        g.fillRect( x - 18, y + 16, 3, height - 39 );

        g.drawImage( ResourceLoader.getImage( this.iconPaths[5] ), x - 24, thumbY + 12, 0 );
    }

    // 列表光标上下移动一行，到可见行的尽头时滚动列表
    final void moveListCursor( final int step )
    {
        // Example with visibleRows 4 and listCount 10: moving down, level climbs to 3, then topRow
        // rises until level + topRow is 9, and further steps do nothing. Moving up, level drops to
        // 0 before topRow starts to fall.
        if ( step < 0 )
        {
            if ( this.level > 0 ) --this.level;
            else if ( this.topRow > 0 ) --this.topRow;
        }
        else if ( this.level < this.visibleRows - 1 ) ++this.level;
        else if ( this.level + this.topRow < this.listCount - 1 ) ++this.topRow;
    }

    /**
     * Returns a panel height: twice a margin plus itemHeight + 3 per line. Mode 0 puts two items
     * per line and its margin always ends at 24, so 5 items of height 12 give 48 + 15 * 3 = 93.
     * Mode 1 uses one line per item with margin 32 / lineCount, but at least 16, so one item of
     * height 12 gives 64 + 15 = 79. Zero items count as one line; any other mode returns 0.
     */
    static int computeLayout( final int itemCount, final int itemHeight, final int mode )
    {
        int lineCount;
        int margin;

        if ( mode == 0 )
        {
            if ( itemCount == 1 )
                lineCount = 1;
            else
                lineCount = itemCount / 2 + itemCount % 2;

            if ( lineCount == 0 ) lineCount = 1;

            if ( ( margin = 24 / lineCount ) < 24 ) margin = 24;

            return ( margin << 1 ) + ( itemHeight + 3 ) * lineCount;
        }
        if ( mode == 1 )
        {
            lineCount = itemCount;

            if ( lineCount == 0 ) lineCount = 1;

            if ( ( margin = 32 / lineCount ) < 16 ) margin = 16;

            return ( margin << 1 ) + ( itemHeight + 3 ) * lineCount;
        }

        return 0;
    }

    /**
     * Empty hook that paint calls last, after the slots.
     */
    void drawExtras( final Graphics g )
    {
    }
}
