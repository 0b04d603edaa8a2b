package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It holds only what the
 * game calls: drawPixels for 4444 pixels (4 bits each of alpha, red, green and blue), drawn on the
 * MIDP Graphics it wraps.
 */
public final class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 1;

	public static final int FLIP_VERTICAL = 2;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Draws the width by height window that starts at offset, rows scanlength apart, at x,y,
	 * mirrored as manipulation says. With transparency the alpha nibble is kept, so fully
	 * transparent pixels leave the target as it was; without it every pixel is opaque. The image
	 * goes through drawImage, which honours alpha and the clip.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset,
			int scanlength, int x, int y, int width, int height,
			int manipulation, int format) {
		if (format != 4444)
			throw new IllegalArgumentException("format " + format);
		if (width <= 0 || height <= 0)
			return;
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			int dr = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
			for (int col = 0; col < width; col++) {
				int dc = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
				int p = pixels[offset + row * scanlength + col];
				int a = transparency ? (p >> 12) & 0xf : 0xf;
				// Each nibble n becomes the byte n * 0x11.
				argb[dr * width + dc] = (a * 0x11) << 24 | ((p >> 8) & 0xf) * 0x110000
						| ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
			}
		}
		graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y,
				Graphics.TOP | Graphics.LEFT);
	}
}
