/*
 * Plays the startup sequence on a fixed 320x240 display, driven by a byte stage that update()
 * advances on timers and handleKey() advances on presses. The sequence runs: cover screen, sound
 * prompt, a short pause, the logo sliding away, three spinners settling into place, then a
 * hand-off to the main menu. paint() draws according to the stage, and the spinners get their
 * start time only when the slide finishes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import engineModule.BaseScreen;
import engineModule.Director;
import engineModule.Display;

public final class LogoScene extends BaseScreen {

	private Image coverImage;
	private Image soundAskImage;
	private Image xingjiImage;
	private Image backgroundImage;
	private Image[] logoImages;
	private Image[] spinImages;
	private LogoSpinner[] spinners;
	private long startTime;
	private byte stage;
	/**
	 * Grows by slideStep on each update while slideStep itself grows by one, so the offsets run 0,
	 * 1, 3, 6, 10 and so on, first passing 90 at 91 after fourteen updates.
	 */
	private int slideOffset;
	private int slideStep;

	public LogoScene() {
		Display.width = 320;
		Display.height = 240;
		this.coverImage = ResourceLoader.loadImage("/res/cover/jj");
		this.backgroundImage = ResourceLoader.loadImage("/res/logo/bg1");
		this.xingjiImage = ResourceLoader.loadImage("/res/logo/xingji");
		this.soundAskImage = ResourceLoader.loadImage("/res/logo/soundAsk");
		this.logoImages = ResourceLoader.loadFrames("/res/logo/logo", 5);
		this.spinImages = ResourceLoader.loadFrames("/res/logo/zhuan", 4);
		this.spinners = new LogoSpinner[3];

		/*
		 * 参数1:spinners数组索引
		 * 参数2:动画数组
		 * 参数3:图片
		 * 参数4:停止时间
		 * */
		this.spinners[0] = new LogoSpinner(0, this.spinImages, this.logoImages[3], 1500);
		this.spinners[0].anim.setFrame(1);
		this.spinners[1] = new LogoSpinner(1, this.spinImages, this.logoImages[0], 1000);
		this.spinners[1].anim.setFrame(2);
		this.spinners[2] = new LogoSpinner(2, this.spinImages, this.logoImages[4], 2000);
		this.spinners[2].anim.setFrame(3);
		this.startTime = System.currentTimeMillis();
	}

	public final void paint(Graphics g) {
		int i;
		switch (this.stage) {
			case 0: {
				g.setColor(0x000000);
				g.fillRect(0, 0, Display.width, Display.height);
				g.drawImage(this.coverImage, Display.width >> 1, 10, Graphics.HCENTER|Graphics.TOP);
				g.drawImage(this.xingjiImage, Display.width >> 1, 110, Graphics.HCENTER|Graphics.TOP);
				break;
			}
			case 1: {
				g.setColor(0x000000);
				g.fillRect(0, 0, Display.width, Display.height);
				g.drawImage(this.coverImage, Display.width >> 1, 10, Graphics.HCENTER|Graphics.TOP);
				g.drawImage(this.xingjiImage, Display.width >> 1, 110, Graphics.HCENTER|Graphics.TOP);
				g.drawImage(this.soundAskImage, 0, Display.height, Graphics.LEFT|Graphics.BOTTOM);
				break;
			}
			case 2:
			case 3: {
				g.setColor(0x000000);
				g.fillRect(0, 0, Display.width, Display.height);
				g.drawImage(this.backgroundImage, Display.width >> 1, Display.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
				// The clip stops drawing at y=150, so logos centred at 120 plus the offset vanish
				// downward as they slide; at offset 91 the centre is at 211.
				g.setClip(0, 0, Display.width,  150);
				for (i = 0; i < 3; i++) {
					g.drawImage(this.logoImages[i], 107 + i * 52, (Display.height >> 1) + this.slideOffset, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			}
			case 4:
			case 5: {
				g.setColor(0x000000);
				g.fillRect(0, 0, Display.width, Display.height);
				g.drawImage(this.backgroundImage, Display.width >> 1, Display.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
				for (i = 0; i < this.spinners.length; i++) {
					this.spinners[i].draw(g);
				}
			}
		}
	}

	public final void update() {
		switch (this.stage) {
			case 0: {
				// Stage 0 ends on its own after two seconds, or earlier on a confirm key.
				if (System.currentTimeMillis() - this.startTime > 2000) {
					this.stage = 1;
					this.startTime = System.currentTimeMillis();
				}
				break;
			}
			case 2: {
				if (System.currentTimeMillis() - this.startTime > 1000) {
					this.stage = 3;
				}
				break;
			}
			case 3: {
				if (this.slideOffset < 90) {
					this.slideOffset += this.slideStep;
					this.slideStep++;
				} else {
					// The spinner timers start only here, so each spinner's stop delay counts from
					// the end of the slide, not from construction.
					for (int i = 0; i < this.spinners.length; i++) {
						this.spinners[i].startTime = System.currentTimeMillis();
					}
					this.stage = 4;
				}
				break;
			}
			case 4: {
				for (int i = 0; i < this.spinners.length; i++) {
					this.spinners[i].update();
					// Spinner 2 has the longest delay, 2000 ms, and every spinner bounces through
					// the same steps from the same start time, so its reaching phase 4 means all
					// three have settled.
					if (this.spinners[2].phase == 4) {
						this.startTime = System.currentTimeMillis();
						this.stage = 5;
					}
				}
				break;
			}
			case 5: {
				if (System.currentTimeMillis() - this.startTime > 1500) {
					Director.setScreen(new MainMenuScreen());
				}
			}
		}
	}

	/**
	 * Any of the four confirm codes skips the cover in stage 0, or in stage 1 turns sound on and
	 * starts the logo music; code 8192 in stage 1 mutes instead. Both stage 1 paths reset the
	 * timer and enter the one-second pause of stage 2.
	 */
	public final void handleKey(int key) {
		switch (key) {
			case 103:
			case 4096:
			case 16:
			case 32768: {
				switch (this.stage) {
					case 0: {
						this.stage = 1;
						break;
					}
					case 1: {
						InputState.enableSound();
						InputState.playMusic("/mid/logo.mid", 1);
						InputState.setVolume(60);
						this.startTime = System.currentTimeMillis();
						this.stage = 2;
					}
				}
				break;
			}
			case 8192: {
				switch (this.stage) {
					case 1: {
						InputState.disableSound();
						InputState.setVolume(0);
						this.startTime = System.currentTimeMillis();
						this.stage = 2;
					}
				}
			}
		}
	}
}
