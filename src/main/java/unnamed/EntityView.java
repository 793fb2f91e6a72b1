package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EntityView {

	private Drawable entity;
	private int kind;
	private int originX;
	private int originY;
	int[] parts;
	private short level;
	private String name;

	public EntityView(Drawable entity) {
		this.entity = entity;
		this.kind = entity.spriteId;
		this.originX = entity.x;
		this.originY = entity.y;
		this.parts = this.entity.getBounds();
		// 缓存的物件会被挪到下一格，排序值与位置键在此记下
		this.level = (short) entity.getBottom();
		this.name = entity.key;
	}

	public final void draw(Graphics g, int cameraX, int cameraY) {
		// 像素坐标减去摄像机坐标得到实际屏幕绘制坐标
		this.entity.draw(g, this.originX - cameraX, this.originY - cameraY);
	}


	public final int getKind() {
		return this.kind;
	}

	public final short getLevel() {
		return this.level;
	}

	public final String getName() {
		return this.name;
	}

	public final int[] getParts() {
		return this.parts;
	}

}
