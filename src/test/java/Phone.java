import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * MicroEmulator's device, which Image and Graphics need, set up once per test JVM by running the
 * MIDlet headless; and a picture of an image's pixels to compare.
 */
final class Phone implements Runnable {
	private static volatile boolean started;

	static synchronized void start() {
		if (!started) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMIDlet"});
			Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
			while (display.getCurrent() == null)
				Thread.yield();
			// Every font decodes into one shared buffer, so the MIDlet's first paint must end before
			// a test draws: a call queued behind the event that shows the canvas and asks for that
			// paint, then serviceRepaints.
			display.callSerially(new Phone());
			while (!started)
				Thread.yield();
			((Canvas) display.getCurrent()).serviceRepaints();
		}
	}

	public void run() {
		started = true;
	}

	/** A new white image of w by h. */
	static Image image(int w, int h) {
		start();
		return Image.createImage(w, h);
	}

	/** One character a pixel, rows ending in '\n': '.' white, r g b y c m, '#' anything else. */
	static String picture(Image img) {
		int w = img.getWidth(), h = img.getHeight();
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		String colours = ".rgbycm";
		int[] values = {0xFFFFFFFF, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF};
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < rgb.length; i++) {
			char c = '#';
			for (int k = 0; k < values.length; k++)
				if (rgb[i] == values[k])
					c = colours.charAt(k);
			out.append(c);
			if (i % w == w - 1)
				out.append('\n');
		}
		return out.toString();
	}

	/** Waits up to 5 s for SoundServer to have started this sound number; true when it has. */
	static boolean playing(int sound) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			int slot = SoundServer.m_nSndCurrent;
			if (slot >= 0 && SoundServer.soundIds[slot] == sound && SoundServer.players[slot] != null
					&& SoundServer.players[slot].getState() == Player.STARTED)
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	/** Waits up to 5 s for SoundServer's worker to have no stop or sound left to do. */
	static void idle() throws InterruptedException {
		for (int i = 0; i < 500 && (SoundServer.m_bStopCurrent || SoundServer.pendingSound != -1); i++)
			Thread.sleep(10);
	}
}
