/*
 * A mutable bean that adds one int sid to BaseBitmap, with a getter and a setter.
 */
package ai.mapping.bitmap;

/**
 * ai_bitmap_set 中的一行
 */
public class SetBitmap extends BaseBitmap {
	private int sid;

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}
}
