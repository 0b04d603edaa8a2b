/*
 * Runs the MIDlet headless through Phone and paints its canvas into an image the screen's size. It
 * checks the text is white on black, 102 by 14 and centred, then presses 3 and waits for
 * SoundServer to start sound 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMIDletTest {
	@Test
	public void showsTheTextAndANumberKeyPlaysItsSound() throws Exception {
		Phone.start();
		MainCanvas canvas = (MainCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		int w = canvas.getWidth(), h = canvas.getHeight();
		Image img = Image.createImage(w, h);
		canvas.paint(img.getGraphics());
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		// White text on black, centred.
		int left = w, right = -1, top = h, bottom = -1;
		for (int i = 0; i < rgb.length; i++) {
			if (rgb[i] == 0xFFFFFFFF) {
				left = Math.min(left, i % w);
				right = Math.max(right, i % w);
				top = Math.min(top, i / w);
				bottom = Math.max(bottom, i / w);
			}
			else
				assertEquals(0xFF000000, rgb[i]);
		}
		// "PRESS 0-9" is 102 pixels wide and one 14-pixel line high in the shipped font.
		assertEquals(102, right - left + 1);
		assertEquals(14, bottom - top + 1);
		// Centred within a pixel means left + right + 1 is about w. For w 240, left 69 gives right
		// 170, 102 wide.
		assertEquals(w, left + right + 1, 1);
		assertEquals(h, top + bottom + 1, 1);

		Thread.sleep(300);
		canvas.keyPressed(Canvas.KEY_NUM3);
		assertTrue(Phone.playing(3));
	}
}
