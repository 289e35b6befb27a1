/*
 * A mutable bean that adds an int mapId and an int gid to BaseBitmap, exposed only through plain
 * getters and setters.
 */
package ai.mapping.bitmap;

/**
 * ai_bitmap_group 中的一行（按对象本身比较）
 */
public class GroupBitmap extends BaseBitmap {
	private int mapId;
	private int gid;

	public int getMapId() {
		return mapId;
	}

	public void setMapId(int mapId) {
		this.mapId = mapId;
	}

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}
}
