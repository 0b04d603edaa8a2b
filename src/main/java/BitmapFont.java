/*
 * Loads a packed bitmap sprite font from a little-endian byte stream, then draws its glyphs, cell
 * groups, animation frames and text onto an MIDP Graphics through Nokia DirectGraphics. Glyphs are
 * palette-indexed rasters that decodePixels expands to 16-bit 4444 ARGB; cells place a glyph or a
 * nested group at an offset with flip bits, groups list cells, and frames list group instances.
 * prepare and prepareRange can pre-decode each needed flip variant per palette into renderCache;
 * otherwise drawing decodes on the fly and lets drawPixels flip. Text routines map bytes through
 * charMap to cells of group 0 and share static state (the rlo/rhi range, maxLineWidth, yPos and
 * the decode scratch buffer) across all instances, so calls must not overlap.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
	/**
	 * Number of glyph rasters and the length of every per-glyph array; glyph 0 also gives the
	 * space width and line height for text.
	 */
	public int charCount;

	/**
	 * Unsigned sizes, read with & 0xff; a zero width or height marks an empty glyph that is never
	 * decoded or drawn.
	 */
	public byte[] glyphWidths;

	public byte[] glyphHeights;

	/**
	 * Cell count of each group, unsigned; groupStart holds the index of the group's first cell in
	 * cells.
	 */
	public byte[] groupSizes;

	public short[] groupStart;

	/**
	 * Four bytes per group: signed x and y offsets, then unsigned width and height, read by
	 * getGroupRect.
	 */
	public byte[] groupOffsets;

	/**
	 * Four bytes per cell: glyph or group index, signed dx, signed dy, and a flag byte whose bit
	 * 0x10 makes the index a nested group and whose low nibble holds flip bits (1 horizontal, 2
	 * vertical) XORed into the parent's.
	 */
	public byte[] cells;

	/**
	 * Group instances per frame; frameStart gives each frame's first instance in frameData.
	 */
	public byte[] frameCounts;

	public short[] frameStart;

	/**
	 * Five bytes per instance: group index, an unsigned byte returned by getFrameAnchorX, signed x
	 * and y reference offsets, and a byte whose low nibble is XORed into the flip.
	 */
	public byte[] frameData;

	/**
	 * Sixteen slots, the first paletteCount filled with 4444 ARGB colours held as ints;
	 * currentPalette picks the one decodePixels uses.
	 */
	public int[][] palettes;

	public int paletteCount, currentPalette;

	/**
	 * Set when any palette colour has an alpha nibble below 0xF; passed to drawPixels as its
	 * transparency switch.
	 */
	public boolean hasTransparency;

	/**
	 * Pixel packing selector for decodePixels; indexMask and indexShift only apply to 0x64f0.
	 */
	public short packFormat;

	public int indexMask;

	public int indexShift;

	/**
	 * All glyph streams back to back; pixelOffsets holds each glyph's start as an unsigned 16-bit
	 * value.
	 */
	public byte[] pixelData;

	public short[] pixelOffsets;

	/**
	 * Decoded pixels indexed [palette][glyph][flip variant 0-3], each wi*hi long, built lazily by
	 * prepareRange and cacheGlyph and dropped by clearCache.
	 */
	public short[][][][] renderCache;

	/**
	 * Per glyph, four markers set to 1 when some group or frame draws it in that flip orientation,
	 * so cacheGlyph decodes only those.
	 */
	public short[][] variantFlags;

	/**
	 * Extra pixels between text lines, added to glyph 0's height.
	 */
	public int lineSpacing = 0;

	/**
	 * Decode output shared by all instances; decodePixels grows and overwrites it, so its contents
	 * last only until the next decode.
	 */
	public static short[] scratchBuffer = null;

	public static int cachedIndex = -1, cachedOwner = -1;

	/**
	 * Parses the font from off to the end of data.
	 */
	public final void loadFromBytes(byte[] data, int off) {
		loadFromStream(new ByteArrayInputStream(data), off, data.length - off);
	}

	/**
	 * Little-endian reader that counts consumed bytes so remaining() can report what is left of
	 * the declared span; readBytes and skip advance the count by the requested length.
	 */
	private static final class Reader {
		private InputStream input;

		private int position;

		private int limit;

		Reader(InputStream stream, int limit) {
			this.input = stream;
			this.limit = limit;
			this.position = 0;
		}

		public final long readBytes(byte[] buf, int start, int len)
				throws IOException {
			position += len;
			return Utils.readFully(input, buf, start, len);
		}

		public final byte readByte() throws IOException {
			position++;
			return (byte) input.read();
		}

		public final short readShort() throws IOException {
			position += 2;
			return (short) ((input.read() & 0xff) + ((input.read() & 0xff) << 8));
		}

		public final int readInt() throws IOException {
			position += 4;
		
			return (input.read() & 0xff) + ((input.read() & 0xff) << 8) + ((input.read() & 0xff) << 16) +  ((input.read() & 0xff) << 24);
		}

		public final void skip(int n) throws IOException {
			position += n;
			input.skip(n);
		}

		/**
		 * limit is offset + length and position includes the initial skip of offset, so this is
		 * what is left of the font itself.
		 */
		public final int remaining() throws IOException {
			return limit - position;
		}
	}

	/**
	 * Sections are read in fixed order: header, glyph sizes, cells, groups with their bounds,
	 * frame instances, frames, and, only when there are glyphs, palettes, pack format and pixel
	 * streams. An exception is printed and leaves the fields filled up to where it occurred.
	 */
	public final void loadFromStream(InputStream stream, int offset, int length) {
		try {
			Reader reader = new Reader(stream, offset + length);
			reader.skip(offset);
			// header fields, not used
			reader.readShort();
			reader.readInt();
			int numChars = charCount = reader.readShort();
			if (numChars > 0) {
				glyphWidths = new byte[numChars];
				glyphHeights = new byte[numChars];
				for (int i = 0; i < numChars; ++i) {
					glyphWidths[i] = reader.readByte();
					glyphHeights[i] = reader.readByte();
				}
			}
			int cellCount = reader.readShort();
			if (cellCount > 0) {
				cells = new byte[cellCount << 2];
				reader.readBytes(cells, 0, cells.length);
			}
			int groupCount = reader.readShort();
			if (groupCount > 0) {
				groupSizes = new byte[groupCount];
				groupStart = new short[groupCount];
				for (int i = 0; i < groupCount; ++i) {
					groupSizes[i] = reader.readByte();
					reader.skip(1); // skip pad
					groupStart[i] = reader.readShort();
				}
				// groupCount is multiplied by 4 here, since each group has four bounds bytes.
				groupOffsets = new byte[groupCount <<= 2];
				for (int i = 0; i < groupCount; ++i) {
					groupOffsets[i] = reader.readByte();
				}
			}
			int frameDataCount = reader.readShort();
			if (frameDataCount > 0) {
				frameData = new byte[frameDataCount * 5]; // 5 bytes per instance
				reader.readBytes(frameData, 0, frameData.length);
			}
			int frameCount = reader.readShort();
			if (frameCount > 0) {
				frameCounts = new byte[frameCount];
				frameStart = new short[frameCount];
				for (int i = 0; i < frameCount; ++i) {
					frameCounts[i] = reader.readByte();
					reader.skip(1); // skip pad
					frameStart[i] = reader.readShort();
				}

			}
			// Without glyphs there is nothing to decode, so palettes and pixels are not read.
			if (numChars <= 0) {
				return;
			}
			//palette
			short type = reader.readShort();
			paletteCount = reader.readByte() & 0xff;
			// A count byte of 0 stands for a full 256-entry palette.
			int entries = reader.readByte() & 0xff;
			if (entries == 0)
				entries = 256;

			// Arrays are made for every palette, but colours are read only for type 0x4444; other
			// types leave them zero.
			palettes = new int[16][];
			for (int i = 0; i < paletteCount; i++) {
				palettes[i] = new int[entries];
				if (type == 0x4444) {
					for (int j = 0; j < entries; j++) {
						int color = reader.readShort();
						if ((color & 0xf000) != 0xf000)
							hasTransparency = true;
						palettes[i][j] = color;
					}
				}
			}
			packFormat = reader.readShort();
			if (packFormat == 0x64f0) {
				// bits needed for a palette index
				int rest = entries - 1;
				indexMask = 1;
				indexShift = 0;
				while (rest != 0) {
					rest >>= 1;
					indexMask <<= 1;
					indexShift++;
				}
				indexMask--;
			}
			if (numChars > 0) {
				pixelOffsets = new short[numChars];
				// Each glyph stream is preceded by a two-byte size, so the pixel bytes are what
				// remains minus two per glyph.
				pixelData = new byte[reader.remaining()
						- (numChars << 1)];
				int running = 0;
				for (int i = 0; i < numChars; ++i) {
					// Each glyph's offset is the running sum of the earlier stream sizes.
					int size = reader.readShort();
					pixelOffsets[i] = (short) running;
					reader
							.readBytes(pixelData,
									pixelOffsets[i] & 0xFFFF, size);
					running += size;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Walks every group from its root and every frame's instances, recording the flip orientation
	 * in which each non-empty glyph is reached; markers are replaced by fresh zeroed arrays.
	 */
	private void buildVariantFlags() {
		if (variantFlags == null) {
			variantFlags = new short[charCount][];
		}
		for (int i = 0; i < charCount; ++i) {
			variantFlags[i] = new short[4];
		}
		if (groupSizes != null) {
			// initialize flags for each group
			for (int i = 0; i < groupSizes.length; ++i) {
				markGroupFlags(i, 0);
			}
		}
		if (frameCounts != null) { // initialize for frames
			for (int i = 0; i < frameCounts.length; ++i) {
				buildFrameFlags(i);
			}
		}
	}

	private void buildFrameFlags(int i) {
		int instCount = getFrameCount(i);
		for (int j = 0; j < instCount; ++j) {
			// The low nibble of an instance's fifth byte is its flip, which seeds the walk of its
			// group.
			int base = (frameStart[i] + j) * 5;
			int cellRef = frameData[base] & 0xff;
			int rot = ((frameData[base + 4]) & 0xff) & 0xf;
			markGroupFlags(cellRef, rot);
		}
	}

	/**
	 * Recurses into nested groups, XORing each cell's flip nibble into the accumulated one, so a
	 * horizontally flipped child inside a horizontally flipped parent ends unflipped (1 ^ 1 = 0).
	 */
	private void markGroupFlags(int group, int rot) {
		int gc = getGroupSize(group);
		for (int i = 0; i < gc; ++i) {
			int pos = (groupStart[group] + i) << 2;
			int id = cells[pos] & 0xff;
			int af = cells[pos + 3] & 0xff;
			if ((af & 0x10) != 0) {
				markGroupFlags(id, rot ^ (af & 0xf));
			}
			else if ((glyphWidths[id] & 0xff) > 0
					&& (glyphHeights[id] & 0xff) > 0) {
				int f2 = rot ^ (af & 0xf);
				variantFlags[id][f2] = 1;
			}
		}
	}

	/**
	 * Decodes every glyph for one palette.
	 */
	public final void prepare(int palette) {
		prepareRange(palette, 0, -1, -1);
	}

	/**
	 * Fills glyphs start to end inclusive; end -1 means the last glyph. With sharedPalette >= 0
	 * the slots share that palette's arrays, which must already be built.
	 */
	public final void prepareRange(int palette, int start, int end, int sharedPalette) {
		if (charCount == 0)
			return;
		if (end == -1)
			end = charCount - 1;

		// The first build also computes variantFlags, which cacheGlyph needs.
		if (renderCache == null) {
			buildVariantFlags();
			renderCache = new short[paletteCount][][][];
		}

		if (renderCache[palette] == null) {
			renderCache[palette] = new short[charCount][][];
		}
		// Both palettes then reference the same per-glyph arrays, so changes through one show in
		// the other.
		if (sharedPalette >= 0) {
			for (int i = start; i <= end; i++) {
				renderCache[palette][i] = renderCache[sharedPalette][i];
			}
		}
		else {
			for (int i = start; i <= end; i++) {
				cacheGlyph(palette, i);
			}
		}
	}

	/**
	 * Nulls every level, so shared per-glyph arrays are emptied too; the next prepare or
	 * cacheGlyph rebuilds variantFlags.
	 */
	public final void clearCache() {
		if (renderCache != null) {
			// Free decoded glyph rasters
			for (int i = 0; i < renderCache.length; ++i) {
				short[][][] paletteEntry = renderCache[i];
				if (paletteEntry != null) {
					for (int j = 0; j < paletteEntry.length; ++j) {
						if (paletteEntry[j] != null) {
							for (int k = 0; k < paletteEntry[j].length; ++k) {
								paletteEntry[j][k] = null;
							}
						}
						paletteEntry[j] = null;
					}
				}
			}
			renderCache = null;
		}
		System.gc();
	}

	/**
	 * Returns a new array of src.length mirrored per mode: bit 1 mirrors columns, bit 2 mirrors
	 * rows, both give a half turn, and 0 is a plain copy. For w 3, h 1, src {a,b,c} and mode 1,
	 * the result is {c,b,a}.
	 */
	private static short[] transformPixels(short[] src, int mode, int w,
			int h) {
		short[] tmp;
		short[] result;
		result = tmp = new short[src.length];
		boolean fx = (mode & 1) != 0;
		boolean fy = (mode & 2) != 0;
		if (!fx && !fy) {
			System.arraycopy(src, 0, tmp, 0, src.length);
			return tmp;
		}
		int c;
		if (fx) {
			c = 0;
			for (int x = w - 1; x >= 0; x--, c++) {
				for (int y = 0; y < h; y++) {
					tmp[(y * w) + c] = src[(y * w) + x];
				}
			}
		}
		if (fy) {
			// With both flips the row pass reads the column-flipped tmp, so it writes into a
			// second array.
			if (fx)
				result = new short[src.length];
			c = 0;
			for (int y = h - 1; y >= 0; y--, c++) {
				for (int x = 0; x < w; x++) {
					result[(c * w) + x] = (fx ? tmp : src)[(y * w) + x];
				}
			}
		}
		return result;
	}

	/**
	 * Decodes glyph i once with the given palette and stores each flip variant marked in
	 * variantFlags; a slot whose variant 0 is already filled is treated as done.
	 */
	private void cacheGlyph(int palette, int i) {
		if (charCount == 0)
			return;
		if (renderCache == null) {
			buildVariantFlags();
			renderCache = new short[paletteCount][][][];

		}

		if (renderCache[palette] == null) {
			renderCache[palette] = new short[charCount][][];
		}

		if (renderCache[palette][i] == null) {
			renderCache[palette][i] = new short[4][];
		}
		else if (renderCache[palette][i][0] != null)
			return;
		int wi = glyphWidths[i] & 0xff;
		int hi = glyphHeights[i] & 0xff;
		if (wi <= 0 || hi <= 0) {
			return;
		}

		// decodePixels reads palettes[currentPalette], so the palette is switched just for this
		// decode and restored.
		int pal = currentPalette;
		currentPalette = palette;
		short[] src = decodePixels(i);
		currentPalette = pal;
		for (int j = 0; j < 4; ++j) {
			if (variantFlags[i][j] != 0) {
				short[] dst = transformPixels(src, j, wi, hi);
				if (dst != null) {
					// The scratch buffer can be longer than wi*hi and is overwritten by later
					// decodes, so each variant gets its own exact-size copy.
					renderCache[palette][i][j] = new short[wi * hi];
					System.arraycopy(dst, 0, renderCache[palette][i][j], 0,
							wi * hi);
				}
			}
		}
	}

	/**
	 * Caches, for one palette, every glyph reachable from group id, descending into cells flagged
	 * 0x10; only orientations marked by buildVariantFlags are filled.
	 */
	public final void cacheGroupCells(int palette, int id) {
		int cc = getGroupSize(id);
		for (int p = 0; p < cc; p++) {
			int posCell = (groupStart[id] + p) << 2;
			int glyph = cells[posCell] & 0xff;
			int flag = cells[posCell + 3] & 0xff;
			int state = flag & 0x10;
			if (state != 0) {
				cacheGroupCells(palette, glyph);
			}
			else {
				cacheGlyph(palette, glyph);
			}
		}
	}

	/**
	 * Reads the instance's second byte, unsigned.
	 */
	public final int getFrameAnchorX(int frameIndex, int instIndex) {
		return frameData[(frameStart[frameIndex] + instIndex) * 5 + 1] & 0xFF;
	}

	public final int getFrameCount(int i) {
		return frameCounts[i] & 0xFF;
	}

	public final int getGroupSize(int i) {
		return groupSizes[i] & 0xFF;
	}

	// bounds in 8.8 fixed point: left, top, right, bottom
	public final void getFrameRect(int[] rect, int frame, int inst, int x,
			int y, int flags, int refx, int refy) {
		// With flag 0x20 the reference point moves by the instance's signed offsets, added on a
		// flipped axis and subtracted otherwise, as drawFrame always does.
		int base = (frameStart[frame] + inst) * 5;
		int id = frameData[base] & 0xFF;
		if ((flags & 0x20) != 0) {
			refx = (flags & 0x1) != 0 ? refx + frameData[base + 2]
					: refx - frameData[base + 2];
			refy = (flags & 0x2) != 0 ? refy + frameData[base + 3]
					: refy - frameData[base + 3];
		}
		getGroupRect(rect, id, x, y, flags ^ (frameData[base + 4] & 0xF),
				refx, refy);
	}

	/**
	 * x and y are 8.8 fixed point while offsets, sizes and ref are whole pixels, hence the shifts
	 * by 8. A flip mirrors the box about x: with offX -3, w 10 and refx 0 it spans x-3 to x+7
	 * unflipped and x-7 to x+3 flipped.
	 */
	public final void getGroupRect(int[] rect, int group, int x, int y,
			int flags, int refx, int refy) {
		int pos = group << 2;
		byte offX = groupOffsets[pos++];
		byte offY = groupOffsets[pos++];
		int w = groupOffsets[pos++] & 0xff;
		int h = groupOffsets[pos] & 0xff;
		int left = (flags & 0x1) != 0 ? refx + (offX + w) : refx - offX;
		int top = (flags & 0x2) != 0 ? refy + (offY + h) : refy - offY;
		rect[0] = x - (left << 8);
		rect[1] = y - (top << 8);
		rect[2] = rect[0] + (w << 8);
		rect[3] = rect[1] + (h << 8);
	}

	/**
	 * dx and dy are signed bytes scaled to 8.8. A nested group's box is computed at the origin
	 * with the combined flip, then moved by x plus the cell offset; a glyph's box is its size at
	 * that spot.
	 */
	public final void getCellRect(int[] rect, int group, int index, int x,
			int y, int flags, int refx, int refy) {
		int cidx = (groupStart[group] + index) << 2;
		int flag = cells[cidx + 3] & 0xFF;
		int id = cells[cidx] & 0xFF;
		int dx = cells[cidx + 1] << 8;
		int dy = cells[cidx + 2] << 8;
		if ((flag & 0x10) != 0) {
			getGroupRect(rect, id, 0, 0, flags ^ (flag & 0xF), refx, refy);
			rect[0] = x + dx + rect[0];
			rect[1] = y + dy + rect[1];
			rect[2] = x + dx + rect[2];
			rect[3] = y + dy + rect[3];
			return;
		}
		getGlyphRect(rect, id, x + dx, y + dy);
	}

	private void getGlyphRect(int[] rect, int id, int x, int y) {
		rect[0] = x;
		rect[1] = y;
		rect[2] = x + ((glyphWidths[id] & 0xFF) << 8);
		rect[3] = y + ((glyphHeights[id] & 0xFF) << 8);
	}

	/**
	 * The instance's reference offset is mirrored on flipped axes, the group's origin is shifted
	 * left and up by that point, and the instance flip nibble is XORed into flags.
	 */
	public final void drawFrame(Graphics g, int frame, int inst, int cx,
			int cy, int flags, int refx, int refy) {
		int base = (frameStart[frame] + inst) * 5;
		int id = frameData[base] & 0xFF;
		int instRefX = (((flags & 0x1) != 0) ? refx + frameData[base + 2]
				: refx - frameData[base + 2]);
		int instRefY = (((flags & 0x2) != 0) ? refy + frameData[base + 3]
				: refy - frameData[base + 3]);

		drawGroup(g, id, cx - instRefX, cy - instRefY, flags
				^ (frameData[base + 4] & 0xF), instRefX, instRefY);
	}

	/**
	 * Cells are drawn in stored order, so later cells paint over earlier ones.
	 */
	private void drawGroup(Graphics g, int group, int x, int y, int flags,
			int refx, int refy) {
		int cc = groupSizes[group] & 0xFF;
		for (int i = 0; i < cc; ++i) {
			drawCell(g, group, i, x, y, flags, refx, refy);
		}
	}

	/**
	 * On a flipped axis the cell offset is subtracted and the glyph moved back by its own size so
	 * it mirrors around x: with x 100, dx 5, width 8 and a horizontal flip the glyph spans 87 to
	 * 95, the mirror of 105 to 113.
	 */
	private void drawCell(Graphics g, int group, int index, int x, int y,
			int flags, int refx, int refy) {
		int cidx = (groupStart[group] + index) << 2;
		int flag = cells[cidx + 3] & 0xFF;
		int glyphid = cells[cidx] & 0xFF;
		int nx = (flags & 0x1) != 0 ? x - cells[cidx + 1] : x
				+ cells[cidx + 1];
		int ny = (flags & 0x2) != 0 ? y - cells[cidx + 2] : y
				+ cells[cidx + 2];

		if ((flag & 0x10) != 0) {
			drawGroup(g, glyphid, nx, ny, flags ^ (flag & 0xF), refx, refy);
			return;
		}
		if ((flags & 0x1) != 0) {
			nx -= glyphWidths[glyphid] & 0xFF;
		}
		if ((flags & 0x2) != 0) {
			ny -= glyphHeights[glyphid] & 0xFF;
		}
		drawGlyphClipped(g, glyphid, nx, ny, flags ^ (flag & 0xF));
	}

	/**
	 * Draws only the part of glyph ci inside the current clip, using a pre-flipped cached raster
	 * when one exists, else decoding now and letting drawPixels flip.
	 */
	private void drawGlyphClipped(Graphics g, int ci, int x, int y, int flip) {
		int wi = glyphWidths[ci] & 0xff;
		int hi = glyphHeights[ci] & 0xff;

		if (wi <= 0 || hi <= 0)
			return;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// A glyph wholly outside the clip is skipped before any decode.
		if (x + wi < clipX || y + hi < clipY || x >= clipX + clipWidth
				|| y >= clipY + clipHeight)
			return;

		// dx and dy are the pixels cut from the left and top, w and h the visible size: for x 5,
		// width 10 and a clip from 8 with width 12, dx is 3 and w is 7.
		int dx = x > clipX ? 0 : clipX - x;
		int dy = y > clipY ? 0 : clipY - y;
		int w = x + wi > clipX + clipWidth ? wi - dx
				- (x + wi - (clipX + clipWidth)) : wi - dx;
		int h = y + hi > clipY + clipHeight ? hi - dy
				- (y + hi - (clipY + clipHeight)) : hi - dy;

		// The glyph is drawn the clipped amount in, whichever part of it is read below.
		int ny = dy;
		int nx = dx;
		int options = 0;
		short[] src;
		if (renderCache != null && renderCache[currentPalette] != null
				&& renderCache[currentPalette][ci] != null
				&& renderCache[currentPalette][ci][flip] != null) {
			src = renderCache[currentPalette][ci][flip];
		}
		else {
			// no cached variant: decode and let drawPixels flip it
			src = decodePixels(ci);
			if ((flip & 1) != 0) {
				options = DirectGraphics.FLIP_HORIZONTAL;
				// drawPixels flips the whole window it reads, so the window comes from the
				// mirrored side: width 10, 7 visible and 3 cut on the left start the source at
				// column 0.
				dx = wi - w - dx;
			}
			if ((flip & 2) != 0) {
				options |= DirectGraphics.FLIP_VERTICAL;
				dy = hi - h - dy;
			}
		}

		// The saved clip is applied again after resetGraphics so the cut computed above still
		// matches.
		Utils.resetGraphics(g);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		DirectGraphics direct = DirectUtils
				.getDirectGraphics(g);
		// Offset dy*wi+dx with scan length wi picks the visible window from the raster; 4444 is
		// the 16-bit ARGB type the palettes hold.
		direct.drawPixels(src, hasTransparency, dy * wi + dx, wi, x + nx, y
				+ ny, w, h, options, 4444);
	}

	/**
	 * Expands glyph i with the current palette into scratchBuffer and returns that shared array,
	 * or null without pixel data or when the palette slot is empty.
	 */
	private short[] decodePixels(int i) {
		if (pixelData == null || pixelOffsets == null)
			return null;
		if (i == cachedIndex && hashCode() == cachedOwner) {
			cachedIndex = i;
			cachedOwner = hashCode();
			return scratchBuffer;
		}
		int wi = glyphWidths[i] & 0xff;
		int hi = glyphHeights[i] & 0xff;
		// Grow the scratch buffer when the glyph is bigger than what we last
		// allocated.
		if (scratchBuffer == null || wi * hi + 7 > scratchBuffer.length) {
			scratchBuffer = new short[wi * hi + 7];
			System.out.println("temp.length = "+scratchBuffer.length);
		}

		short[] tmp = scratchBuffer;
		int[] pal = palettes[currentPalette];
		if (pal == null)
			return null;

		short p = 0;
		int k = pixelOffsets[i] & 0xFFFF;
		int wh = wi * hi;

		if (packFormat == 0x64f0) {
			// unpack indexes: low bits index, high bits repeat count
			for (int j = 0; j < wh;) {
				// A byte writes count + 1 pixels: with indexShift 4, 0x35 writes palette entry 5
				// four times.
				int c = pixelData[k++] & 0xff;
				int index = pal[c & indexMask];
				for (int t = c >> indexShift; t >= 0; t--) {
					tmp[j++] = (short) index;
				}
			}
		}
		else if (packFormat == 0x27f1) {
			// single index, or a run of one index when the high bit is set
			loop: for (int j = 0; j < wh;) {
				int c = pixelData[k++] & 0xff;
				if (c <= 0x7F) {
					p = (short) (pal[c]);
					tmp[j++] = p;
					continue;
				}
				// The lower seven bits are the run length and the next byte the index: 0x83 0x02
				// writes entry 2 three times.
				int val = (pal[pixelData[k++] & 0xff]);
				c -= 0x80;
				while (true) {
					if (c-- <= 0)
						continue loop;
					tmp[j++] = (short) val;
				}
			}
		}
		else if (packFormat == 0x56f2) {
			// high bit set: literal indexes follow, else a run of one index
			loop: for (int j = 0; j < wh;) {
				int c;
				// Above 0x7F the lower seven bits count the literal index bytes that follow;
				// otherwise c is the run length of the next byte's index, so 0x05 0x09 writes
				// entry 9 five times and 0x82 a b writes a then b.
				if ((c = pixelData[k++] & 0xff) > 0x7F) {
					c -= 0x80;
					while (true) {
						if (c-- <= 0)
							continue loop;
						tmp[j++] = (short) pal[pixelData[k++] & 0xff];
					}
				}
				p = (short) (pal[pixelData[k++] & 0xff]);
				while (true) {
					if (c-- <= 0)
						continue loop;
					tmp[j++] = p;
				}
			}
		}
		else if (packFormat == 0x1600) {
			// two 4-bit indexes per byte
			for (int j = 0; j < wh; k++) {
				// The high nibble is the left pixel.
				tmp[j++] = (short) (pal[(pixelData[k] >> 4) & 0xf]);
				tmp[j++] = (short) (pal[pixelData[k] & 0xf]);
			}
		}
		else if (packFormat == 0x400) {
			// four 2-bit indexes per byte
			for (int j = 0; j < wh; k++) {
				// The most significant pair is the leftmost pixel.
				tmp[j++] = (short) (pal[(pixelData[k] >> 6) & 3]);
				tmp[j++] = (short) (pal[(pixelData[k] >> 4) & 3]);
				tmp[j++] = (short) (pal[(pixelData[k] >> 2) & 3]);
				tmp[j++] = (short) (pal[pixelData[k] & 3]);
			}
		}
		else if (packFormat == 0x5602) {
			// one index per byte
			for (int j = 0; j < wh;) {
				tmp[j++] = (short) pal[pixelData[k++] & 0xff];
			}
		}
		return tmp;
	}

	/**
	 * With rhi, a half-open byte range [rlo, rhi) of the text for measureText and drawText; -1
	 * means the start or the end. Static, so it applies to every instance.
	 */
	public static int rlo = -1; // Lower index

	public static int rhi = -1;

	private static void setRange(int lo, int hi) {
		rlo = lo;
		rhi = hi;
	}

	/**
	 * Maps each character byte above 32 to a cell index, drawn as a cell of group 0.
	 */
	public byte[] charMap;

	/**
	 * Leaves the widest line in maxLineWidth and the total height in yPos: glyph 0's height plus
	 * lineSpacing and that height per newline. The trailing spacing after the last character is
	 * taken off once.
	 */
	private void measureText(byte[] text, boolean applyEscapes) {
		int sep = cells[1];
		maxLineWidth = 0;
		yPos = glyphHeights[0] & 0xff;
		int v;
		if ((v = measureLines(text, rlo >= 0 ? rlo : 0,
				rhi >= 0 ? rhi : text.length, applyEscapes, true)) > maxLineWidth) {
			maxLineWidth = v;
		}
		if (maxLineWidth > 0)
			maxLineWidth -= sep;
	}

	/**
	 * Returns the current line's advance, updating maxLineWidth and yPos at each newline when
	 * trackLines is set. '^' takes the next byte as an escape, byte 1 skips its palette argument,
	 * byte 2 uses the next byte as a cell index, and other control bytes add nothing.
	 */
	private int measureLines(byte[] text, int begin, int end, boolean applyEscapes,
			boolean trackLines) {
		int sep = cells[1], offset = 0, from = begin >= 0 ? begin
				: 0, to = end >= 0 ? end : text.length;

		for (int p = from; p < to; p++) {
			int ch = (text[p] & 0xff);
			if (ch == '^') {
			
				ch = (text[++p] & 0xff);
				if (applyEscapes) {
					applyEscape((byte) ch);
				}
				continue;
			}
			byte[] cmap;
			int ci;
			if (ch > 32) {
				cmap = charMap;
				ci = ch;
			}
			else if (ch == 32) {
				offset += (glyphWidths[0] & 0xFF) + sep;
				continue;
			}
			else if (ch == '\n') {
				if (trackLines) {
					if (offset > maxLineWidth)
						maxLineWidth = offset;
					offset = 0;
					yPos += lineSpacing + (glyphHeights[0] & 0xFF);
				}
				continue;
			}
			else if (ch == 1) {
				p++;
				continue;
			}
			else if (ch == 2) {
				++p;
				cmap = text;
				ci = p;

			}
			else {
				continue;
			}
			int idx = cmap[ci] & 0xFF;
			// Advance is glyph width minus the cell's x offset plus the spacing, which is the
			// second byte of the first cell.
			int glyph = cells[idx << 2] & 0xff;
			offset += (glyphWidths[glyph] & 0xff)
					- cells[(idx << 2) + 1] + sep;
		}
		return offset;
	}

	/**
	 * Outputs of measureText, read by drawText for alignment and shared by all instances.
	 */
	public static int maxLineWidth, yPos;

	/**
	 * flag bits follow the MIDP Graphics anchors: 1 HCENTER, 2 VCENTER, 8 RIGHT, 32 BOTTOM;
	 * without them the text's top-left is at x, y. Palette changes from byte 1 or '^' escapes last
	 * only for this call.
	 */
	public final void drawText(Graphics g, byte[] text, int x, int y, int flag) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		Utils.resetGraphics(g);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		
	
		int spw = cells[1];
		int tx = x;
		// The first cell's y offset is taken off the starting y for every line.
		int ty = y - cells[2];

		// 0x2b is HCENTER | VCENTER | RIGHT | BOTTOM, the only bits that need measuring; measuring
		// skips escapes, so the palette is unchanged before drawing.
		if ((flag & 0x2b) != 0) {		
			measureText(text, false);
			tx = (flag & (1 << 3)) != 0 ? x - maxLineWidth
					: ((flag & 0x1) != 0 ? x - (maxLineWidth >> 1) : x);
			ty = (flag & (1 << 5)) != 0 ? ty - yPos
					: ((flag & 0x2) != 0 ? ty - (yPos >> 1) : ty);
		}
		x = tx;
		y = ty;

		int pal = currentPalette;
		int p;
		int from = rlo >= 0 ? rlo : 0, to = rhi >= 0 ? rhi : text.length;
		
	
		for (p = from; p < to; p++) {
			int ch = (text[p] & 0xff);
			byte[] cmap;
			int ci;

			if (ch > 32) {
				if (ch == '^') {
					ch = (text[++p] & 0xff);
					applyEscape((byte) ch);
					continue;
				}
				cmap = charMap;
				ci = ch;
			}
			else if (ch == 32) {
				x += (glyphWidths[0] & 0xff) + spw;
				continue;
			}
			else if (ch == 0x0A) {
				x = tx;
				y += lineSpacing + (glyphHeights[0] & 0xff);
				continue;
			}
			else if (ch == 1) {
				// The next byte is used as the palette index directly, while '^' digits go through
				// applyEscape's clamping.
				currentPalette = text[++p] & 0xff;
				continue;
			}
			else if (ch == 2) {
				cmap = text;
				ci = ++p;
			}
			else
				continue;
			int idx = cmap[ci] & 0xff;
			int groupFlag = cells[(idx << 2) + 3] & 16;
			// width comes from the first cell of a referenced group
			int ref = idx;
			if (groupFlag != 0)
				ref = groupStart[cells[idx << 2] & 0xff];
			int glyph = cells[ref << 2] & 0xff;

			// Cells are drawn as members of group 0, unflipped.
			drawCell(g, 0, idx, x, y, 0, 0, 0);
			x += (glyphWidths[glyph] & 0xFF) - cells[(idx << 2) + 1]
					+ spw;
		}
		currentPalette = pal;
	}

	/**
	 * Splits text at newlines, draws each line via drawText with rlo and rhi set, and returns the
	 * line count. The line-end array holds 100 entries, so text may contain at most 99 newlines.
	 */
	public final int drawLines(Graphics g, byte[] text, int x, int y, int flag) {
		int l = 0;
		int len = text.length;
		int[] li = new int[100];
		int ls = lineSpacing + (glyphHeights[0] & 0xff);
		int restHeight = 0;

		// get line indices
		for (int i = 0; i < len; i++) {
			if (((text[i] & 0xff) == 0x0a)) {
				li[l++] = i;
				restHeight += ls;
			}
		}
		li[l++] = len;
		// restHeight is the height of all lines but the first. flag also reaches drawText, which
		// aligns each line again.
		y = ((flag & (1 << 5)) != 0) ? y - restHeight : ((flag & 0x2) != 0) ? y
				- (restHeight >> 1) : y;
		// With three lines, height 10 and lineSpacing 2, ls is 12 and restHeight 24; with BOTTOM
		// the lines start at y-24, y-12 and y, and drawText raises each by its own 10 px, so the
		// last ends at y less the first cell's y offset.
		for (int i = 0; i < l; ++i) {
			rlo = (i > 0 ? li[i - 1] + 1 : 0);
			rhi = li[i];
			drawText(g, text, x, y, flag);
			y += ls;
		}
		// Clearing the range lets later measuring or drawing cover whole texts again.
		rlo = rhi = -1;
		return l;
	}

	/**
	 * The per-character advance of measureLines for one byte; control bytes other than space count
	 * 0.
	 */
	private int charAdvance(int ch) {
		if (ch > 32) {// glyph
			int idx = (charMap[ch] & 0xFF);
			int id = cells[idx << 2] & 0xFF;
			return (glyphWidths[id] & 0xFF) - cells[(idx << 2) + 1] + cells[1];
		}
		if (ch == 32) {
			return (glyphWidths[0] & 0xFF) + cells[1];
		}
		return 0;
	}

	public final int getLineHeight() {
		return glyphHeights[0] & 0xff;
	}

	/**
	 * end is inclusive, hence end + 1. Escapes apply while measuring, so '^' digits in the range
	 * change currentPalette. rlo, rhi and maxLineWidth are restored but yPos is not; the spacing
	 * measureText trimmed is added back.
	 */
	public final int measureWidth(byte[] text, int beg, int end) {
		int lo = rlo, hi = rhi, savedWidth = maxLineWidth;
		setRange(beg, end + 1);
		measureText(text, true);
		int w = maxLineWidth;
		rlo = lo;
		rhi = hi;
		maxLineWidth = savedWidth;
		return w + cells[1];
	}

	/**
	 * Returns the index of the last byte before the next space or newline, the last index when
	 * there is none, or -1 when s is past the end.
	 */
	private static int findWordEnd(byte[] text, int s) {
		if (s >= text.length)
			return -1;
		for (; s < text.length; s++) {
			if (text[s] == ' ' || text[s] == '\n') {
				return s - 1;
			}
		}
		return text.length - 1;
	}

	/**
	 * Runs wrapText with force, so it rewrites the line breaks in text as well as counting them.
	 */
	public final int countLines(byte[] text, int maxWidth) {
		return wrapText(text, maxWidth, true);
	}

	/**
	 * Greedy wrap in place: a word that pushes the line past maxWidth turns the byte before it
	 * into a newline. With force, existing newlines first become spaces so only computed breaks
	 * remain. Returns the line count; a too-wide word at index 0 stays on line one.
	 */
	public final int wrapText(byte[] text, int maxWidth, boolean force) {
		// word wrapping
		if (force)
		replaceNewlines(text);

		int currentWidth = 0;
		int wordWidth = 0;
		int lines = 1;
		int i = 0;

		while (i < text.length) {
			byte ch = text[i];
			if (ch == '\n') {
				currentWidth = 0;
				lines++;
				i++;
				continue;
			}
			if (ch == ' ') {
				currentWidth += charAdvance(' ');
				i++;
				continue;
			}

			int se = findWordEnd(text, i);
			wordWidth = measureWidth(text, i, se);
			// adjust trailing
			if (se == text.length - 1) {
				wordWidth -= cells[1];
			}

			currentWidth += wordWidth;
			if (currentWidth > maxWidth && i > 0) {
				text[i - 1] = 0x0a;
				// The new line holds just this word; the space advance counted before it is
				// dropped.
				currentWidth = wordWidth;
				lines++;
			}
			i = se + 1;
		}
		return lines;
	}

	private static void replaceNewlines(byte[] text) {
		for (int i = 0; i < text.length; ++i) {
			if (text[i] == '\n')
				text[i] = ' ';
		}
	}

	public final int[] getPalette(int index) {
		return palettes[index];
	}

	/**
	 * Digits '0' to '9' pick a palette, clamped to the last one: with four palettes '7' selects
	 * palette 3. Other codes do nothing.
	 */
	private void applyEscape(byte code) {
		if (code >= '0' && code <= '9') {
			int palidx = code - '0';
			palidx = palidx < paletteCount ? palidx : paletteCount - 1;
			currentPalette = palidx;
		}
	}

	/**
	 * Values at or past paletteCount fall back to palette 0.
	 */
	public final void setPalette(int p) {
		currentPalette = p < paletteCount ? p : 0;
	}

	public final void drawFrameClamped(Graphics g, int frame, int inst, int x, int y) {
		// Frame indices at or past the count are ignored rather than thrown on.
		if (frame >= frameCounts.length)
			return;
		// The instance is clamped to the frame's last one.
		int maxInst = (frameCounts[frame] & 0xff) - 1;
		inst = inst <= maxInst ? inst : maxInst;
		drawFrame(g, frame, inst, x, y, 0, 0, 0);
	}

	/**
	 * Draws the group unflipped with its cell offsets taken from x, y; group indices at or past
	 * the count are ignored.
	 */
	public final void drawGroupAt(Graphics g, int group, int x, int y) {
		if (group >= groupSizes.length)
			return;
		drawGroup(g, group, x, y, 0, 0, 0);
	}

}
