/*
 * Records a spawn position, range and owning ParticleSystem, and picks a kind from randomInt(3)
 * whose duration base shrinks as the kind rises.
 */
package unnamed;

final class SpawnPoint {
    int x;
    int y;
    int kind;
    int duration;
    int range;
    final ParticleSystem owner;

    public SpawnPoint(ParticleSystem owner, int x, int y, int range) {
    	this.owner = owner;
	    this.range = range;
	    this.x = x;
	    this.y = y;
	    this.kind = MathUtil.randomInt(3);
	    // Duration is randomInt(10) plus 12, 9 or 6 for kinds 0, 1 and 2.
	    switch(this.kind) {
	    case 0:
	       this.duration = MathUtil.randomInt(10) + 12;
	       break;
	    case 1:
	       this.duration = MathUtil.randomInt(10) + 9;
	       break;
	    case 2:
	       this.duration = MathUtil.randomInt(10) + 6;
	    }

    }
}
