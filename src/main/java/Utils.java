import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Utils {
	/**
	 * Reads len bytes into buf at off; a stream may hand back fewer per read, so it reads until
	 * they are all in or the stream ends. Returns how many it read.
	 */
	public static long readFully(InputStream in, byte[] buf, int off, int len)
			throws IOException {
		int done = 0;
		while (done < len) {
			int n = in.read(buf, off + done, len - done);
			if (n < 0)
				break;
			done += n;
		}
		return done;
	}

	// Returns the Graphics to its plain state: translation back at the origin.
	public static void resetGraphics(Graphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}
}
