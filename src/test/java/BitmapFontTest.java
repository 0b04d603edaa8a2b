/*
 * Checks BitmapFont against the small font TestFont writes. Each test draws onto a white Phone
 * image and compares Phone.picture's one-letter-a-pixel string, so any moved or recoloured pixel
 * fails. The tests cover loading, every packing, groups and frames flipped, clamped and clipped,
 * cached glyphs against decoded ones, alignment, palette escapes, boxes, measuring and wrapping.
 * BitmapFont.scratchBuffer is static, so what one test leaves in it reaches the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BitmapFontTest {
	private static BitmapFont font(int packing) {
		BitmapFont font = new BitmapFont();
		font.loadFromBytes(TestFont.build(packing), 0);
		font.charMap = TestFont.charMap();
		return font;
	}

	@Test
	public void loadsAndDrawsTextInPaletteColours() {
		byte[] data = TestFont.build(0x1600);
		BitmapFont font = new BitmapFont();
		// A stream that hands back at most 3 bytes a read.
		font.loadFromStream(new ByteArrayInputStream(data) {
			// Capping each read at 3 makes the load take many reads, so a loader that expects one
			// read to fill its buffer leaves bytes unread.
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 3));
			}
		}, 0, data.length);
		font.charMap = TestFont.charMap();
		Image img = Phone.image(8, 4);
		// A lands at x 1 and B at x 5, which is A's width 3 plus the 1-pixel spacing held in cell
		// 0's x.
		font.drawText(img.getGraphics(), "AB".getBytes(), 1, 1, 0);
		assertEquals("........\n"
				+ ".rrg.bb.\n"
				+ ".b...g..\n"
				+ ".....rr.\n", Phone.picture(img));
		// Glyph 3 decoded after a smaller glyph: the packing writes whole bytes past its pixels.
		BitmapFont.scratchBuffer = null;
		font.prepareRange(0, 1, 1, -1);
		// In this 4-bit packing, glyph 3's 13 pixels fill 7 bytes, which is 14 nibbles.
		font.prepareRange(0, 3, 3, -1);
	}

	@Test
	public void everyPackingAtAnyOffsetGivesTheSameGlyphs() {
		String expected = ".rrg.bb.\n"
				+ ".b....g.\n"
				+ ".....rr.\n";
		// Each packing is loaded at offset 0 and again after 5 leading zero bytes, so a misread
		// packing or an ignored offset changes the picture.
		for (int i = 0; i < TestFont.PACKINGS.length; i++) {
			byte[] font = TestFont.build(TestFont.PACKINGS[i]);
			byte[] behind = new byte[font.length + 5];
			System.arraycopy(font, 0, behind, 5, font.length);
			for (int off = 0; off <= 5; off += 5) {
				BitmapFont f = new BitmapFont();
				f.loadFromBytes(off == 0 ? font : behind, off);
				Image img = Phone.image(8, 3);
				f.drawGroupAt(img.getGraphics(), 1, 1, 0);
				assertEquals("packing " + Integer.toHexString(TestFont.PACKINGS[i]) + " at " + off,
						expected, Phone.picture(img));
			}
		}
	}

	// Frame 0 at 8,1 under a clip from x,y; both instances, so every cached flip is drawn.
	private static String frame(BitmapFont font, int x, int y) {
		Image img = Phone.image(16, 6);
		Graphics g = img.getGraphics();
		g.setClip(x, y, 16, 6);
		for (int i = 0; i < font.getFrameCount(0); i++)
			font.drawFrameClamped(g, 0, i, 8, 1);
		return Phone.picture(img);
	}

	@Test
	public void cachedGlyphsDrawLikeDecodedOnes() {
		BitmapFont font = font(0x27f1);
		String plain = frame(font, 0, 0);
		// Instance 0, group 1 shifted 1 right, spans columns 9 to 14. Instance 1, mirrored group 2
		// two rows down, lands left of x 8 in columns 2 to 7.
		assertEquals("................\n"
				+ ".........rrg.bb.\n"
				+ ".........b....g.\n"
				+ "..rr.........rr.\n"
				+ "..g....b........\n"
				+ "..bb.grr........\n", plain);
		font.prepareRange(0, 1, 1, -1);
		assertEquals(plain, frame(font, 0, 0));
		font.clearCache();
		font.cacheGroupCells(0, 2);
		assertEquals(plain, frame(font, 0, 0));
		font.clearCache();
		font.prepare(0);
		assertEquals(plain, frame(font, 0, 0));
		// Preparing palette 1 leaves palette 0 current, though its last glyph is in no group.
		font.prepare(1);
		assertEquals(plain, frame(font, 0, 0));
		// Palette 1 sharing palette 0's glyphs draws them in palette 0's colours.
		font.prepareRange(1, 0, -1, 0);
		font.setPalette(1);
		assertEquals(plain, frame(font, 0, 0));
	}

	@Test
	public void framesAndGroupsDrawFlippedAndClipped() {
		BitmapFont font = font(0x5602);
		Image img = Phone.image(16, 4);
		// Flag 1 mirrors the frame about x 8, so group 1 takes columns 1 to 6. Flag 2 flips it
		// about y 4, so group 1's top row ends on row 3.
		font.drawFrame(img.getGraphics(), 0, 0, 8, 0, 1, 0, 0);
		font.drawFrame(img.getGraphics(), 0, 0, 8, 4, 2, 0, 0);
		assertEquals(".bb.grr.........\n"
				+ ".g....b......rr.\n"
				+ ".rr......b....g.\n"
				+ ".........rrg.bb.\n", Phone.picture(img));

		// The instance is clamped to the last; a frame or group past the last draws nothing.
		img = Phone.image(16, 6);
		font.drawFrameClamped(img.getGraphics(), 0, 1, 8, 1);
		String last = Phone.picture(img);
		img = Phone.image(16, 6);
		font.drawFrameClamped(img.getGraphics(), 0, 7, 8, 1);
		font.drawFrameClamped(img.getGraphics(), 1, 0, 8, 1);
		font.drawGroupAt(img.getGraphics(), 3, 8, 1);
		assertEquals(last, Phone.picture(img));

		// A mirrored glyph cut by the clip's left edge shows its right part, decoded or cached.
		for (int cached = 0; cached < 2; cached++) {
			img = Phone.image(16, 3);
			Graphics g = img.getGraphics();
			// Group 1 at x 6 puts mirrored B in columns 10 and 11, and a clip from 11 keeps only
			// its right column.
			g.setClip(11, 0, 29, 14);
			font.drawGroupAt(g, 1, 6, 0);
			assertEquals("...........b....\n"
					+ "...........g....\n"
					+ "...........r....\n", Phone.picture(img));
			font.prepare(0);
		}
		for (int x = 0; x < 15; x++) {
			font.clearCache();
			String decoded = frame(font, x, x % 5);
			font.prepare(0);
			assertEquals("clip at " + x, decoded, frame(font, x, x % 5));
		}
	}

	@Test
	public void boxesAndCounts() {
		BitmapFont font = font(0x1600);
		int[] rect = new int[4];
		// Boxes are left, top, right, bottom in 1/256 pixel. Group 1 is 6 by 3, so from
		// 0x100,0x200 it reaches 0x700,0x500.
		font.getGroupRect(rect, 1, 0x100, 0x200, 0, 0, 0);
		assertArrayEquals(new int[] {0x100, 0x200, 0x700, 0x500}, rect);
		font.getGroupRect(rect, 1, 0x100, 0x200, 3, 1, 1);
		assertArrayEquals(new int[] {-0x600, -0x200, 0, 0x100}, rect);
		font.getFrameRect(rect, 0, 1, 0xA00, 0xA00, 0, 0, 0);
		assertArrayEquals(new int[] {0x400, 0xA00, 0xA00, 0xD00}, rect);
		font.getFrameRect(rect, 0, 1, 0xA00, 0xA00, 0x20, 0, 0);
		assertArrayEquals(new int[] {0x400, 0xC00, 0xA00, 0xF00}, rect);
		// Group 2's cell 0 is group 1 itself, 6 by 3. Group 1's cell 1 is B, 2 by 3 at x 4, giving
		// 0x500 to 0x700.
		font.getCellRect(rect, 2, 0, 0x100, 0x100, 0, 0, 0);
		assertArrayEquals(new int[] {0x100, 0x100, 0x700, 0x400}, rect);
		font.getCellRect(rect, 1, 1, 0x100, 0x100, 0, 0, 0);
		assertArrayEquals(new int[] {0x500, 0x100, 0x700, 0x400}, rect);
		assertEquals(9, font.getFrameAnchorX(0, 1));
		assertEquals(2, font.getFrameCount(0));
		assertEquals(3, font.getGroupSize(0));
	}

	private static String text(BitmapFont font, byte[] text, int x, int y, int flag) {
		Image img = Phone.image(12, 6);
		font.drawText(img.getGraphics(), text, x, y, flag);
		return Phone.picture(img);
	}

	@Test
	public void textAlignsAndFollowsEscapes() {
		BitmapFont font = font(0x64f0);
		byte[] ab = "AB".getBytes();
		// "AB" is 6 wide and 3 high: flag, then where a plain draw lands the same.
		int[][] cases = {{0x8, 4, 3}, {0x1, 7, 3}, {0x20, 10, 0}, {0x2, 10, 2}, {0x28, 4, 0}};
		// "AB" ends at 10 for a right alignment. Flag 0x8 starts it at 10 - 6 = 4 and 0x1 at 10 -
		// 3 = 7. Flag 0x20 puts the top at y 3 - 3 = 0 and 0x2 at 3 - 1 = 2. Flag 0x28 is both
		// right and bottom.
		for (int i = 0; i < cases.length; i++)
			assertEquals("flag " + cases[i][0], text(font, ab, cases[i][1], cases[i][2], 0),
					text(font, ab, 10, 3, cases[i][0]));

		String palette1 = "yyc.mm......\n"
				+ "m...c.......\n"
				+ "....yy......\n";
		// '^1' draws the rest in palette 1, so B turns magenta, cyan and yellow. The substring
		// keeps the three 13-character rows the glyphs fill.
		assertEquals("rrg.mm......\n"
				+ "b...c.......\n"
				+ "....yy......\n", text(font, "A^1B".getBytes(), 0, 0, 0).substring(0, 39));
		assertEquals(palette1, text(font, new byte[] {1, 1, 'A', 2, 2}, 0, 0, 0).substring(0, 39));
		assertEquals(0, font.currentPalette);
		font.setPalette(1);
		// Starting from palette 1, '^7' leaves B in palette 1, and setPalette(7) falls back to 0
		// since only two palettes exist.
		assertEquals(palette1, text(font, "A^7B".getBytes(), 0, 0, 0).substring(0, 39));
		font.setPalette(7);
		assertEquals(0, font.currentPalette);
		assertEquals((short) 0xFFF0, font.getPalette(1)[1]);

		Image img = Phone.image(8, 6);
		assertEquals(2, font.drawLines(img.getGraphics(), "AB\nB".getBytes(), 0, 6, 0x20));
		assertEquals("rrg.bb..\n"
				+ "b...g...\n"
				+ "....rr..\n"
				+ "bb......\n"
				+ "g.......\n"
				+ "rr......\n", Phone.picture(img));
	}

	@Test
	public void measuresAndWraps() {
		BitmapFont font = font(0x400);
		// Each character counts its width plus 1 spacing, the last one included. A is 3+1 and B is
		// 2+1, making 7. Adding a space, 4+1, makes 12.
		assertEquals(7, font.measureWidth("AB".getBytes(), 0, 1));
		assertEquals(12, font.measureWidth("A B".getBytes(), 0, 2));
		assertEquals(3, font.getLineHeight());
		byte[] text = "AB AB AB".getBytes();
		// "AB AB" measures 7+5+7 = 19, over 15, so both spaces become newlines in place. With 20
		// it fits, and countLines turns the first newline back into a space.
		assertEquals(3, font.wrapText(text, 15, false));
		assertEquals("AB\nAB\nAB", new String(text));
		assertEquals(2, font.countLines(text, 20));
		assertEquals("AB AB\nAB", new String(text));
	}
}
