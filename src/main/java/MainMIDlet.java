import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the engine parts: the sound worker, with sound on, and a canvas drawn with BitmapFont.
 */
public final class MainMIDlet extends MIDlet {
	protected void startApp() {
		new SoundServer().launchThread();
		SoundServer.enabled = true;
		Display.getDisplay(this).setCurrent(new MainCanvas());
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
