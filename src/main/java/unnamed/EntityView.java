package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EntityView {

	private Drawable entity;
	private int kind;
	private int originX;
	private int originY;
	int[] parts;

	public EntityView(Drawable entity) {
		this.entity = entity;
		this.kind = entity.a();
		this.originX = entity.l;
		this.originY = entity.m;
		this.parts = this.entity.e();
	}

	public final void draw(Graphics g, int cameraX, int cameraY) {
		// 像素坐标减去摄像机坐标得到实际屏幕绘制坐标
		this.entity.a(g, this.originX - cameraX, this.originY - cameraY);
	}


	public final int getKind() {
		return this.kind;
	}

	public final short getLevel() {
		return this.entity.n;
	}

	public final String getName() {
		return this.entity.i;
	}

	public final int[] getParts() {
		return this.parts;
	}

}
