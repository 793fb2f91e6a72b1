package unnamed;

import java.util.Vector;

public final class ParticleBurst2 extends SpriteBase {
   private Texture map;
   private Mover mover;
   private EffectListener listener;
   private String[] names;
   private int[] offsets;
   private int[][] frameTable;
   private Vector effects;
   private int tint2;
   private boolean textMode = false;
   private boolean burst;
   private SpriteBase[] particles;
   private int originX2 = 0;
   private int originY2 = 0;

   public ParticleBurst2(EffectListener listener, int originX, int originY, Texture map, String[] names, int startX, int startY, int endX, int endY, int layer, int speed, int[] offsets, int[][] frameTable, int accel, int range, int steps, int duration) {
      this.originX2 = originX;
      this.originY2 = originY;
      this.listener = listener;
      this.map = map;
      this.mover = new Mover(startX, startY, endX, endY, speed, accel, range, steps, duration);
      this.mover.waitTicks = 10;
      this.configure(names, offsets, frameTable, layer);
   }

   public ParticleBurst2(EffectListener listener, int originX, int originY, Texture map, String name, int startX, int startY, int endX, int endY, int speed, int accel, int layer, int width, int height, int[] frames, int range, int steps, int duration, int delay, Vector effects, int tint) {
	  this.listener = listener;
	  this.tint2 = tint;
      this.map = map;
      this.originX2 = originX;
      this.originY2 = originY;
      this.mover = new Mover(startX, startY, endX, endY, speed, accel, 0, 8, 0, 1, 0);
      this.effects = effects;
      this.configure(new String[]{name}, new int[]{5}, new int[][]{frames}, layer);
      this.textMode = true;
   }

    public ParticleBurst2(EffectListener listener, int originX, int originY, Texture map, String[] names, int[] offsets, int[][] frameTable, int x, int y, int layer, int count) {
    this.burst = true;
    this.listener = listener;
    this.originX2 = 0;
    this.originY2 = 0;
    this.map = map;
    this.posX = (short)x;
    this.posY = (short)y;
    this.particles = new SpriteBase[count];

    for(int i = 0; i < this.particles.length; ++i) {
       this.particles[i] = new SpriteBase();
       this.particles[i].active = true;
       this.particles[i].posX = this.posX;
       this.particles[i].posY = this.posY;
       this.particles[i].angle = (short)((count == 4?45 + i * 90:360 / count * (i + 1)) + RandomUtil.range(-10, 20));
       this.particles[i].growth = (short)RandomUtil.range(0, 2);
       this.particles[i].lifeSpan = (short)((i % 2 == 0?50:20) + i % 2 * 10);
    }

    this.configure(names, offsets, frameTable, layer);
 }

    private void configure(String[] names, int[] offsets, int[][] frameTable, int layer) {
       this.names = names;
       this.offsets = offsets;
       this.frameTable = frameTable;
       this.active = true;
       this.layer = (short)layer;
    }

    public final void update() {
   	if(this.active) {
         if(this.burst) {
            int[] tileOffsets = fillNegativeOne(this.names);

            int i;
            for(i = 0; i < this.particles.length; ++i) {
               if(this.particles[i].active) {
                  this.particles[i].posX = (short)(this.posX + Physics.offsetX(this.particles[i].angle, this.particles[i].age));
                  this.particles[i].posY = (short)(this.posY + Physics.offsetY(this.particles[i].angle, this.particles[i].age));
                  this.particles[i].age = (short)(this.particles[i].age + this.particles[i].growth);
                  this.particles[i].growth = (short)(this.particles[i].growth + 1);
                  if(this.particles[i].age >= this.particles[i].lifeSpan) {
                     this.particles[i].age = this.particles[i].lifeSpan;
                     this.particles[i].active = false;
                  }

                  int[][] frames = new int[][]{new int[1]};
                  if(this.particles[i].age >= this.particles[i].lifeSpan) {
                     frames = this.frameTable;
                  }

                  this.map.drawTiles(this.names, this.particles[i].posX, this.particles[i].posY, this.layer, this.offsets, frames, tileOffsets);
               }
            }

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
            String name = this.names[0];
            int frameCount = this.offsets[0];
            this.mover.step();
            if(this.textMode) {
               int[] frame = new int[]{this.frameTable[0][this.radius]};
               ++this.radius;
               if(this.radius > this.frameTable[0].length - 1) {
                  this.radius = 0;
               }

               this.map.drawTiles(name, this.mover.posX, this.mover.posY, this.layer, frameCount, frame, -1);
               this.effects.addElement(new Particle(this.listener, this.mover.posX - ResourceLoader.getImage(name).getWidth() / frameCount / 2 + RandomUtil.range(0, ResourceLoader.getImage(name).getWidth() / frameCount), this.mover.posY, 0, 1, this.tint2, RandomUtil.range(1, 2), RandomUtil.range(1, 2), RandomUtil.range(20, 20), true));
            } else if(this.mover.waitTicks > 1) {
               this.map.drawTiles(this.names, this.mover.posX, this.mover.posY, this.layer, this.offsets, this.frameTable, fillNegativeOne(this.names));
               this.mover.waitTicks = 0;
            } else {
               ++this.mover.waitTicks;
            }

            if(!this.mover.active) {
               this.active = false;
            }
         }

   		if( this.active == false) {
      	 this.listener.onBurstEnd(this.layer, this.originX2, this.originY2, false);
      	}
   }


}

   private static int[] fillNegativeOne(String[] names) {
      int[] result = new int[names.length];

      for(int i = 0; i < result.length; ++i) {
         result[i] = -1;
      }

      return result;
   }
}
