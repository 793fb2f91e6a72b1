/*
 * Loads a short run of frame images chosen by a numeric kind and steps through them on each
 * advance call, so a caller alternates advance with draw to animate it. The constructor fixes the
 * frame count, an optional frame sequence and one of four timing modes. draw picks the image from
 * frameIndex directly or through sequence, depending on mode. getBounds returns a box inset from
 * the drawable's position by amounts that depend on the kind.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedImage extends Drawable {
   private Image[] frames;
   private int frameIndex;	// 当前帧号.
   /**
    * Ticks left before the next frame step; it starts at 6, then reloads to 3 in mode 0 or to 2 in
    * mode 1.
    */
   private byte frameTimer;
   private int lastFrame;
   /**
    * Timing mode: 0 loops every image, 1 plays sequence and may then pause in mode 2 for delay
    * ticks, 3 steps sequence on every fifth advance call.
    */
   private byte mode;
   /**
    * Modes 1 and 2 use this as a countdown pause; mode 3 reuses it as an up-counter from 0 to 4.
    */
   private byte delay;
   private byte[] sequence;	//-- 动画时间轴..
   private int frameCount;

   public AnimatedImage(int kind) {
      this.frameTimer = 6;
      this.delay = 40;
      String pathPrefix = null;
      // An unlisted kind leaves frameCount 0, so frames is empty and the frames[0] access below
      // throws ArrayIndexOutOfBoundsException.
      if(kind == 9){
         pathPrefix = "/res/fnpc/";
         frameCount = 2;
      } else if(kind == 78){
	     pathPrefix = "/res/map/c";
	     frameCount = 3;
	  } else if(kind == 95){
	  	 pathPrefix = "/res/map/hd";
         frameCount = 3;
      } else if(kind == 96){
         pathPrefix = "/res/map/b";
         mode = 3;
         frameCount = 3;
         // Three images in the order 0,1,2,1; advance wraps frameIndex at 4, which matches this
         // length.
         sequence = new byte[]{0, 1, 2, 1};
         delay = 0;
      } else if(kind == 140){
	     pathPrefix = "/res/map/p";
	     frameCount = 3;
      } else if(kind == 162){
         pathPrefix = "/res/map/fish/";
         mode = 1;
         frameCount = 4;
         sequence = new byte[]{0, 1, 2, 3, 0};
      }else if( kind == 184 ){
		 pathPrefix = "/res/map/m";
         mode = 1;
         frameCount = 2;
         sequence = new byte[]{0, 0, 1, 1, 0};
      }

      this.frames = new Image[frameCount];
      // Holds the last image index for the load loop; mode 1 later reuses it as the last sequence
      // index.
      this.lastFrame = frameCount - 1;	// 末尾帧号.

      for(int i = 0; i <= this.lastFrame; ++i) {	// 逐帧加载.
         if(kind == 9) {
            // Kind 9 images are numbered from 8, so its two frames load pathPrefix + "8" and
            // pathPrefix + "9".
            this.frames[i] = ResourceLoader.loadImage(new StringBuffer(String.valueOf(pathPrefix)).append(i + 8).toString());
         } else {
            this.frames[i] = ResourceLoader.loadImage(new StringBuffer(String.valueOf(pathPrefix)).append(i).toString());
         }
      }

      this.setImage(this.frames[0]);	// 以第一帧为图像.
      // For mode 1 the loop bound becomes the sequence's last index, e.g. 5 entries give lastFrame
      // 4, and delay is set to a 40-tick pause.
      if(this.mode == 1) {
         this.lastFrame = this.sequence.length - 1;
         this.delay = 40;
      }

   }

   public final void draw(Graphics g, int drawX, int drawY) {
      // The clip stays set after return, so later drawing on g is limited to this box unless the
      // caller resets it.
      g.setClip(drawX, drawY, this.width, this.height);
      switch(this.mode) {
      case 0:
         // Kind 9 draws its second frame 3 pixels to the left.
         if(this.spriteId == 9) {
            int shiftX = 0;
            if(this.frameIndex == 1) {
               shiftX = -3;
            }

            g.drawImage(this.frames[this.frameIndex], drawX + shiftX, drawY, 0);
         } else {
            g.drawImage(this.frames[this.frameIndex], drawX, drawY, 0);
         }
         break;
      case 1:
         // Sequence modes map the timeline position to an image index.
         g.drawImage(this.frames[this.sequence[this.frameIndex]], drawX, drawY, 0);
         break;
      case 3:
         g.drawImage(this.frames[this.sequence[this.frameIndex]], drawX, drawY, 0);
      }

   }

   public final void advance() {
      switch(this.mode) {
      case 0:
         // Because of the post-decrement, the step happens on the call that finds 0, so the first
         // step comes after 7 calls and later steps every 4 calls.
         if(this.frameTimer-- == 0) {
            this.frameTimer = 3;
            ++this.frameIndex;
            if(this.frameIndex > this.lastFrame) {
               this.frameIndex = 0;
            }
         }
         break;
      case 1:
         // The short-circuit leaves frameTimer untouched until delay has counted down to 0; after
         // that, with a reload of 2, each step takes 3 calls.
         if(this.delay-- <= 0 && this.frameTimer-- == 0) {
            this.frameTimer = 2;
            ++this.frameIndex;
            if(this.frameIndex > this.lastFrame) {
               this.frameIndex = 0;
               // The third sequence entry decides: kind 162 (entry 2) moves to mode 2, while kind
               // 184 (entry 1) stays in mode 1 and pauses there on the restored delay.
               if(this.sequence[2] != 1) {
                  this.mode = 2;
               } else {
                  this.mode = 1;
               }

               this.delay = 40;
            }
         }
         break;
      case 2:
         // Counts down from 40; on the call that finds 0, mode 1 resumes with delay at -1, so its
         // frame timer ticks at once.
         if(this.delay-- == 0) {
            this.mode = 1;
         }
         break;
      case 3:
         // Steps when the counter reads 4 (it runs 0..4), then wraps frameIndex at 4, the length
         // of the kind 96 sequence.
         if(this.delay++ == 4) {
            this.delay = 0;
            ++this.frameIndex;
            if(this.frameIndex == 4) {
               this.frameIndex = 0;
            }
         }
      }

   }

   /**
    * Returns the box as left, top, right, bottom, in the same coordinates as x and y; kinds 78 and
    * 96 return their own boxes.
    */
   public final int[] getBounds() {
      int inset = 0;
      if(this.spriteId == 9) {
         inset = 6;
      } else {
         if(this.spriteId == 78) {
            return new int[]{this.x, this.y + 26, this.x + this.getWidth() - 2, this.y + this.getHeight() - 12};
         }

         if(this.spriteId == 96) {
            return new int[]{this.x + 8, this.y + 16, this.x + this.getWidth() - 8, this.y + this.getHeight() - 3};
         }
      }

      // The default with inset 0 is x+2..x+w-2 by y+16..y+h; kind 9 uses inset 6, which gives
      // x+8..x+w-14.
      return new int[]{this.x + 2 + inset, this.y + 16, this.x + this.getWidth() - 2 - (inset << 1), this.y + this.getHeight()};
   }
}
