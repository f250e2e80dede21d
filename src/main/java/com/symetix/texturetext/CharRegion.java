package com.symetix.texturetext;

/**
 * One glyph's place in a font texture: the top-left corner of its cell in pixels and the glyph's
 * padded width. The native side reads the fields x, y (int) and width (float) as they are.
 */
public class CharRegion {
	public int x;
	public int y;
	public float width;

	public CharRegion(int x, int y, float width) {
		this.x = x;
		this.y = y;
		this.width = width;
	}
}
