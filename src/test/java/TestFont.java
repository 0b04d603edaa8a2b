import java.io.ByteArrayOutputStream;

/**
 * Writes a small font in BitmapFont's format. Glyph 0 is the 4x3 space (its height the line
 * height); glyph 1 ('A') is 3x2, glyph 2 ('B') 2x3, with palette indexes 1 red, 2 green, 3 blue
 * in palette 0 (yellow, cyan, magenta in palette 1) and 0 transparent. Glyph 3, a 13x1 red line,
 * is in no group or frame.
 */
final class TestFont {
	static final int[] PACKINGS = {0x64f0, 0x27f1, 0x56f2, 0x1600, 0x400, 0x5602};

	static final int[][] GLYPHS = {
		{4, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{3, 2, 1, 1, 2, 3, 0, 0},
		{2, 3, 3, 3, 2, 0, 1, 1},
		{13, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}};

	// id, x, y, flags: group 0 holds the characters (cell 0's x is the letter spacing), group 1
	// is A with B mirrored at x 4, group 2 is group 1 flipped vertically at y 3.
	static final int[] CELLS = {0, 1, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 2, 4, 0, 1,
		1, 0, 3, 0x12};

	// size, start, then x, y, width, height of each group.
	static final int[][] GROUPS = {{3, 0, 0, 0, 4, 3}, {2, 3, 0, 0, 6, 3}, {1, 5, 0, 0, 6, 3}};

	// Frame 0: group 1 at x offset 1 (anchor 7), then group 2 mirrored at y offset 2 (anchor 9).
	static final int[] FRAME_DATA = {1, 7, 1, 0, 0, 2, 9, 0, 2, 1};

	static final int[][] PALETTES = {{0, 0xFF00, 0xF0F0, 0xF00F}, {0, 0xFFF0, 0xF0FF, 0xFF0F}};

	/** The char map: 'A' is cell 1, 'B' cell 2. */
	static byte[] charMap() {
		byte[] map = new byte[256];
		map['A'] = 1;
		map['B'] = 2;
		return map;
	}

	static byte[] build(int packing) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		shorts(out, new int[] {0, 0, 0, GLYPHS.length});
		for (int i = 0; i < GLYPHS.length; i++)
			bytes(out, new int[] {GLYPHS[i][0], GLYPHS[i][1]});
		shorts(out, new int[] {CELLS.length / 4});
		bytes(out, CELLS);
		shorts(out, new int[] {GROUPS.length});
		for (int i = 0; i < GROUPS.length; i++) {
			bytes(out, new int[] {GROUPS[i][0], 0});
			shorts(out, new int[] {GROUPS[i][1]});
		}
		for (int i = 0; i < GROUPS.length; i++)
			bytes(out, new int[] {GROUPS[i][2], GROUPS[i][3], GROUPS[i][4], GROUPS[i][5]});
		shorts(out, new int[] {FRAME_DATA.length / 5});
		bytes(out, FRAME_DATA);
		// One frame of two instances from 0, then the 4444 palettes.
		shorts(out, new int[] {1});
		bytes(out, new int[] {2, 0});
		shorts(out, new int[] {0, 0x4444});
		bytes(out, new int[] {PALETTES.length, 4});
		for (int i = 0; i < PALETTES.length; i++)
			shorts(out, PALETTES[i]);
		shorts(out, new int[] {packing});
		for (int i = 0; i < GLYPHS.length; i++) {
			byte[] data = pack(packing, GLYPHS[i]);
			shorts(out, new int[] {data.length});
			out.write(data, 0, data.length);
		}
		return out.toByteArray();
	}

	// Runs of one index are packed as runs, single pixels as literals where the packing has both.
	private static byte[] pack(int packing, int[] glyph) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bits = packing == 0x1600 ? 4 : packing == 0x400 ? 2 : 8;
		for (int i = 2; i < glyph.length;) {
			int run = 1;
			while (i + run < glyph.length && glyph[i + run] == glyph[i])
				run++;
			if (packing == 0x64f0)
				out.write((run - 1) << 2 | glyph[i]);
			else if (packing == 0x27f1)
				bytes(out, run > 1 ? new int[] {0x80 + run, glyph[i]} : new int[] {glyph[i]});
			else if (packing == 0x56f2)
				bytes(out, new int[] {run > 1 ? run : 0x81, glyph[i]});
			else {
				int b = 0;
				for (run = 0; run < 8 / bits; run++)
					b |= (i + run < glyph.length ? glyph[i + run] : 0) << (8 - bits * (run + 1));
				out.write(b);
			}
			i += run;
		}
		return out.toByteArray();
	}

	private static void shorts(ByteArrayOutputStream out, int[] values) {
		for (int i = 0; i < values.length; i++)
			bytes(out, new int[] {values[i], values[i] >> 8});
	}

	private static void bytes(ByteArrayOutputStream out, int[] values) {
		for (int i = 0; i < values.length; i++)
			out.write(values[i]);
	}
}
