import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows a line of text in the shipped font; number key n plays sound n through SoundServer.
 */
public final class MainCanvas extends Canvas {
	// Resource numbers of the font and of its char map.
	private static final int FONT = 0, CHAR_MAP = 1;

	private static final byte[] TEXT = "PRESS 0-9".getBytes();

	private final BitmapFont font = new BitmapFont();

	public MainCanvas() {
		font.loadFromBytes(ResourceLoader.loadData(FONT), 0);
		font.charMap = ResourceLoader.loadData(CHAR_MAP);
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		// 0x1 centres the text on x, 0x2 on y.
		font.drawText(g, TEXT, getWidth() >> 1, getHeight() >> 1, 0x3);
	}

	protected void keyPressed(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			SoundServer.playSound(keyCode - KEY_NUM0);
	}
}
