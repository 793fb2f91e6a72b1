/*
 * Runs one spinner in the logo sequence: it plays its spin animation until its delay has passed
 * since startTime, which the caller must set, then swaps to a still image. The image bounces down,
 * up and back to rest, ending in phase 4.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import engineModule.Display;

public final class LogoSpinner {

	public Frames anim;
	private Image frame;
	private int slotIndex;
	private int bounce;
	public byte phase;
	public long startTime;
	private long delay;

	public LogoSpinner(int slotIndex, Image[] animationFrames, Image frame, long stopDelay) {
		this.slotIndex = slotIndex;
		this.anim = new Frames(animationFrames, animationFrames.length, 1);
		this.frame = frame;
		this.delay = stopDelay;
	}

	public final void draw(Graphics g) {
		switch (this.phase) {
			case 0:
				// Gives x positions of 110, 162 and 214 for slots 0 to 2.
				this.anim.draw(g, 110 + this.slotIndex * 52, Display.height >> 1, Graphics.HCENTER|Graphics.VCENTER);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				g.setClip(0, 0, Display.width, 190);
				g.drawImage(this.frame, 110 + this.slotIndex * 52, (Display.height >> 1) + this.bounce, Graphics.HCENTER|Graphics.VCENTER);
		}
	}

	public final void update() {
		switch (this.phase) {
			case 0: {
				if (System.currentTimeMillis() - this.startTime > this.delay) {
					this.phase = 1;
				}
				break;
			}
			// The bounce steps by 2 from 0 up to 16, then down to -10, then back to exactly 0
			// before phase 4.
			case 1: {
				if (this.bounce < 15) {
					this.bounce += 2;
				} else {
					this.phase = 2;
				}
				break;
			}
			case 2: {
				if (this.bounce > -10) {
					this.bounce -= 2;
				} else {
					this.phase = 3;
				}
				break;
			}
			case 3: {
				if (this.bounce < 0) {
					this.bounce += 2;
				} else {
					this.bounce = 0;
					this.phase = 4;
				}
				break;
			}
		}
	}
}
