/*
 * Snapshots a drawable's sprite id, position, bounds, bottom value and key when it is built, so
 * later moves of the drawable do not change what this view reports. Drawing still goes through the
 * drawable itself, at the saved position minus the camera.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EntityView {

	private Drawable entity;
	private int kind;
	private int originX;
	private int originY;
	int[] bounds;
	private short bottom;
	private String key;

	public EntityView(Drawable entity) {
		this.entity = entity;
		this.kind = entity.spriteId;
		this.originX = entity.x;
		this.originY = entity.y;
		this.bounds = this.entity.getBounds();
		// 缓存的物件会被挪到下一格，排序值与位置键在此记下
		this.bottom = (short) entity.getBottom();
		this.key = entity.key;
	}

	public final void draw(Graphics g, int cameraX, int cameraY) {
		// 像素坐标减去摄像机坐标得到实际屏幕绘制坐标
		this.entity.draw(g, this.originX - cameraX, this.originY - cameraY);
	}


	public final int getKind() {
		return this.kind;
	}

	public final short getBottom() {
		return this.bottom;
	}

	public final String getKey() {
		return this.key;
	}

	public final int[] getBounds() {
		return this.bounds;
	}

}
