/*
 * Keeps a static cache of MIDP images keyed by resource path without the .png extension. loadImage
 * creates the cache on first use and reads a path from resources only until it loads successfully,
 * so loadImages and loadFrames can be called again cheaply. getImage only reads the cache and
 * returns null for paths that were never loaded or failed to load. removeImage and releaseAll drop
 * entries, so later loads read them again. drawSpriteFrame draws one frame of a horizontal sprite
 * strip, optionally mirrored or rotated, using clipping.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader
{

    /**
     * Created by the first loadImage call and null until then.
     */
    private static Hashtable imageCache;

    public static void removeImage( final String imageName )
    {
        ResourceLoader.imageCache.remove( imageName );
    }

    public static Image getImage( final String imageName )
    {
        // Any exception, including the NullPointerException thrown before the cache exists,
        // becomes null.
        try
        {
            return (Image)ResourceLoader.imageCache.get( imageName );
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    public static Image loadImage( final String imageName )
    {
        if ( ResourceLoader.imageCache == null ) ResourceLoader.imageCache = new Hashtable();

        // A failed read stores nothing, so this call returns null and the next loadImage of that
        // path tries again.
        if ( !ResourceLoader.imageCache.containsKey( imageName ) )
            try
            {
                // 按流读取：MicroEmulator 在 MIDlet 构造期间按路径找不到资源
                final InputStream in = "".getClass().getResourceAsStream( new StringBuffer().append( imageName ).append( ".png" ).toString() );
                // The stream is closed in finally whether or not createImage succeeds.
                try
                {
                    ResourceLoader.imageCache.put( imageName, Image.createImage( in ) );
                }
                finally
                {
                    if ( in != null ) in.close();
                }
            }
            catch ( Exception e )
            {
                System.out.println( new StringBuffer().append( imageName ).append( " is not found" ).toString() );
            }
        return ResourceLoader.getImage( imageName );
    }

    public static Image[] loadFrames( final String path, final int count )
    {
        final Image[] frames = new Image[count];
        // Frame names are the path followed by the index: path p with count 3 loads p0, p1 and p2,
        // and frames that fail to load are null.
        for ( int i = 0; i < count; ++i )
            frames[i] = ResourceLoader.loadImage( new StringBuffer().append( path ).append( i ).toString() );
        return frames;
    }

    public static void loadImages( final String[] imageNames )
    {
        // Null names are skipped.
        for ( int i = 0; i < imageNames.length; ++i )
            if ( imageNames[i] != null ) ResourceLoader.loadImage( imageNames[i] );
    }

    public static void releaseAll()
    {
        if ( ResourceLoader.imageCache != null )
        {
            for ( Enumeration e = ResourceLoader.imageCache.keys(); e.hasMoreElements(); )
            {
                ResourceLoader.imageCache.remove( (String)e.nextElement() );
            }

            // Entries are removed one by one and then cleared, which leaves the cache created but
            // empty.
            ResourceLoader.imageCache.clear();

            System.out.println( "释放图片" );
        }
    }

    public static void drawSpriteFrame( final Graphics g, final Image img, final int x, final int y, final int frameIndex, final int frameCount, final int anchor,
                    final int transform )
    {
        // Treats img as frameCount equal frames side by side. Returning at zero frames draws
        // nothing and avoids dividing by zero below.
        if ( frameCount == 0 ) return;

        int x0 = x;
        int y0 = y;
        final int frameWidth = img.getWidth() / frameCount;
        final int frameHeight = img.getHeight();

        // The anchor values match the MIDP Graphics bits (3 centre, 17 top-centre, 24 top-right,
        // 33 bottom-centre, 36 bottom-left, 40 bottom-right) and move (x0, y0) to the frame's
        // top-left corner; any other value leaves (x, y) as that corner.
        switch ( anchor )
        {
            case 3:
                x0 -= frameWidth >> 1;
                y0 -= frameHeight >> 1;
                break;
            case 17:
                x0 -= frameWidth >> 1;
                break;
            case 24:
                x0 -= frameWidth;
                break;
            case 33:
                x0 -= frameWidth >> 1;
                y0 -= frameHeight;
                break;
            case 36:
                y0 -= frameHeight;
                break;
            case 40:
                x0 -= frameWidth;
                y0 -= frameHeight;
        }

        int mode = transform;
        int clipWidth = img.getWidth() / frameCount;
        int clipHeight = img.getHeight();
        // Untransformed: clip to one frame and draw the whole strip top-left anchored, shifted
        // left by the frame's offset. A 120-pixel strip of 3 frames drawn at frame 1 is shifted 40
        // pixels, so pixels 40 to 79 show.
        if ( mode == 0 )
        {
            final int[] clip = RandomUtil.normalizeRect( new int[] { x0, y0, clipWidth, clipHeight } );
            g.clipRect( clip[0], clip[1], clip[2], clip[3] );
            g.drawImage( img, x0 - frameIndex * img.getWidth() / frameCount, y0, 20 );
        }
        else
        {
            // Map the transform code to a drawRegion transform; rotated frames swap the clip's width and height.
            switch ( mode )
            {
                case 1:
                    mode = 2;
                    break;
                case 2:
                    mode = 5;
                    clipWidth = img.getHeight();
                    clipHeight = img.getWidth() / frameCount;
                    break;
                case 3:
                    mode = 3;
                    break;
                case 4:
                    mode = 6;
                    clipWidth = img.getHeight();
                    clipHeight = img.getWidth() / frameCount;
                    break;
                case 5:
                    mode = 7;
                    clipWidth = img.getHeight();
                    clipHeight = img.getWidth() / frameCount;
                    break;
                case 6:
                    mode = 1;
                    break;
                case 7:
                    mode = 4;
                    clipWidth = img.getHeight();
                    clipHeight = img.getWidth() / frameCount;
            }

            RandomUtil.normalizeRect( new int[] { x0, y0, clipWidth, clipHeight } );
            g.clipRect( x0, y0, clipWidth, clipHeight );

            int offsetX = 0;
            int offsetY = 0;
            // After the transform, the frames lie in a different order or along the other axis, so
            // the strip is shifted by the chosen frame's place in the transformed image. Mirrored
            // orders count from the far end: frame 0 of 3 with mode 2 shifts by two frame widths.
            // Modes 4 to 7 shift vertically.
            switch ( mode )
            {
                case 1:
                    offsetX = frameIndex * img.getWidth() / frameCount;
                    break;
                case 2:
                case 3:
                    offsetX = ( frameCount - 1 - frameIndex ) * img.getWidth() / frameCount;
                    break;
                case 4:
                case 5:
                    offsetY = frameIndex * img.getWidth() / frameCount;
                    break;
                case 6:
                case 7:
                    offsetY = ( frameCount - 1 - frameIndex ) * img.getWidth() / frameCount;
            }
            g.drawRegion( img, 0, 0, img.getWidth(), img.getHeight(), mode, x0 - offsetX, y0 - offsetY, 20 );
        }

        // The clip is reset on every path except the zero-frame return.
        TextRenderer.resetClip( g );
    }
}
