/*
 * Runs one of three effects, chosen by constructor, each ticked by update. A path effect follows a
 * Mover and draws all its names on the first call and every third call after that. A trail effect
 * draws one frame per call from a cycling table and adds a Particle to a shared Vector. A burst
 * spreads count particles outward from one point and ends once every particle has finished. All
 * three share configure, and on the update that clears active the listener gets onBurstEnd with
 * the layer and target point.
 */
package unnamed;

import java.util.Vector;

public final class ParticleBurst2 extends SpriteBase {
   private Texture texture;
   private Mover mover;
   private EffectListener listener;
   private String[] names;
   private int[] frameCounts;
   private int[][] frameTable;
   private Vector effects;
   /**
    * Tint passed to each trail Particle.
    */
   private int trailTint;
   /**
    * Set only by the trail constructor; it selects the trail branch in update.
    */
   private boolean trailMode = false;
   /**
    * Set only by the burst constructor, which never creates mover, so update keeps that case out
    * of the mover branch.
    */
   private boolean burst;
   private SpriteBase[] particles;
   /**
    * Handed back unchanged to onBurstEnd; the burst constructor forces both values to 0.
    */
   private int targetX = 0;
   private int targetY = 0;

   public ParticleBurst2(EffectListener listener, int targetX, int targetY, Texture texture, String[] names, int startX, int startY, int endX, int endY, int layer, int speed, int[] frameCounts, int[][] frameTable, int accel, int range, int steps, int duration) {
      this.targetX = targetX;
      this.targetY = targetY;
      this.listener = listener;
      this.texture = texture;
      this.mover = new Mover(startX, startY, endX, endY, speed, accel, range, steps, duration);
      // Starting above 1 makes the first update draw at once.
      this.mover.waitTicks = 10;
      this.configure(names, frameCounts, frameTable, layer);
   }

   public ParticleBurst2(EffectListener listener, int targetX, int targetY, Texture texture, String name, int startX, int startY, int endX, int endY, int speed, int accel, int layer, int width, int height, int[] frames, int range, int steps, int duration, int delay, Vector effects, int tint) {
	  this.listener = listener;
	  this.trailTint = tint;
      this.texture = texture;
      this.targetX = targetX;
      this.targetY = targetY;
      // The trail always uses a frame count of 5 per image.
      this.mover = new Mover(startX, startY, endX, endY, speed, accel, 0, 8, 0, 1, 0);
      this.effects = effects;
      this.configure(new String[]{name}, new int[]{5}, new int[][]{frames}, layer);
      this.trailMode = true;
   }

    /**
     * posX and posY stay the burst center; update recomputes each particle's position from this
     * center.
     */
    public ParticleBurst2(EffectListener listener, int targetX, int targetY, Texture texture, String[] names, int[] frameCounts, int[][] frameTable, int x, int y, int layer, int count) {
    this.burst = true;
    this.listener = listener;
    this.targetX = 0;
    this.targetY = 0;
    this.texture = texture;
    this.posX = (short)x;
    this.posY = (short)y;
    this.particles = new SpriteBase[count];

    for(int i = 0; i < this.particles.length; ++i) {
       this.particles[i] = new SpriteBase();
       this.particles[i].active = true;
       this.particles[i].posX = this.posX;
       this.particles[i].posY = this.posY;
       // With 4 particles the angles are 45, 135, 225 and 315 plus jitter; otherwise
       // 360/count*(i+1) with integer division, e.g. count 6 gives 60, 120 ... 360.
       this.particles[i].angle = (short)((count == 4?45 + i * 90:360 / count * (i + 1)) + RandomUtil.range(-10, 20));
       // The starting step added to age; update raises it by 1 each tick, so particles speed up.
       this.particles[i].growth = (short)RandomUtil.range(0, 2);
       // Even indices live to age 50 and odd indices to 20+10=30.
       this.particles[i].lifeSpan = (short)((i % 2 == 0?50:20) + i % 2 * 10);
    }

    this.configure(names, frameCounts, frameTable, layer);
 }

    private void configure(String[] names, int[] frameCounts, int[][] frameTable, int layer) {
       this.names = names;
       this.frameCounts = frameCounts;
       this.frameTable = frameTable;
       this.active = true;
       this.layer = (short)layer;
    }

    public final void update() {
   	if(this.active) {
         if(this.burst) {
            // A fresh array of -1 per name is built on each update.
            int[] tileOffsets = fillNegativeOne(this.names);

            int i;
            for(i = 0; i < this.particles.length; ++i) {
               if(this.particles[i].active) {
                  // Position is rebuilt each tick from the center, angle and current age, not
                  // added to the last position.
                  this.particles[i].posX = (short)(this.posX + Physics.offsetX(this.particles[i].angle, this.particles[i].age));
                  this.particles[i].posY = (short)(this.posY + Physics.offsetY(this.particles[i].angle, this.particles[i].age));
                  // age grows by growth, and growth then rises by 1: starting from 0, age reads 0,
                  // 1, 3, 6, 10 after successive updates.
                  this.particles[i].age = (short)(this.particles[i].age + this.particles[i].growth);
                  this.particles[i].growth = (short)(this.particles[i].growth + 1);
                  // Clamps age to lifeSpan and retires the particle; it is still drawn on this
                  // tick.
                  if(this.particles[i].age >= this.particles[i].lifeSpan) {
                     this.particles[i].age = this.particles[i].lifeSpan;
                     this.particles[i].active = false;
                  }

                  // Live particles draw with a single zero entry; on the tick a particle reaches
                  // lifeSpan it draws with the configured frameTable instead.
                  int[][] frames = new int[][]{new int[1]};
                  if(this.particles[i].age >= this.particles[i].lifeSpan) {
                     frames = this.frameTable;
                  }

                  this.texture.drawTiles(this.names, this.particles[i].posX, this.particles[i].posY, this.layer, this.frameCounts, frames, tileOffsets);
               }
            }

            // Ends the effect only when the last index is reached without finding an active
            // particle.
            i = 0;

            // 所有粒子都结束后才结束.
            while(i < this.particles.length) {
               if(this.particles[i].active) {
                  break;
               }

               if(i == this.particles.length - 1) {
                  this.active = false;
               }

               ++i;
            }
         } else {
            // name and frameCount feed only the trail branch.
            String name = this.names[0];
            int frameCount = this.frameCounts[0];
            this.mover.step();
            if(this.trailMode) {
               // radius serves as the cursor into the first frame-table row and wraps to 0 after
               // its last entry.
               int[] frame = new int[]{this.frameTable[0][this.radius]};
               ++this.radius;
               if(this.radius > this.frameTable[0].length - 1) {
                  this.radius = 0;
               }

               this.texture.drawTiles(name, this.mover.posX, this.mover.posY, this.layer, frameCount, frame, -1);
               // Each trail Particle starts at a random x within one frame width centered on the
               // mover: for a 40-pixel image of 5 frames that is posX - 4 + range(0, 8).
               this.effects.addElement(new Particle(this.listener, this.mover.posX - ResourceLoader.getImage(name).getWidth() / frameCount / 2 + RandomUtil.range(0, ResourceLoader.getImage(name).getWidth() / frameCount), this.mover.posY, 0, 1, this.trailTint, RandomUtil.range(1, 2), RandomUtil.range(1, 2), RandomUtil.range(20, 20), true));
            } else if(this.mover.waitTicks > 1) {
               this.texture.drawTiles(this.names, this.mover.posX, this.mover.posY, this.layer, this.frameCounts, this.frameTable, fillNegativeOne(this.names));
               this.mover.waitTicks = 0;
            } else {
               ++this.mover.waitTicks;
            }

            // The effect ends when the Mover reports inactive, after this tick's drawing.
            if(!this.mover.active) {
               this.active = false;
            }
         }

   		// Runs only on the update that clears active, because later updates skip the whole block.
   		if( this.active == false) {
      	 this.listener.onBurstEnd(this.layer, this.targetX, this.targetY, false);
      	}
   }


}

   /**
    * One -1 per name, passed to drawTiles as the per-name last argument.
    */
   private static int[] fillNegativeOne(String[] names) {
      int[] result = new int[names.length];

      for(int i = 0; i < result.length; ++i) {
         result[i] = -1;
      }

      return result;
   }
}
