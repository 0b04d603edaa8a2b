/*
 * Checks SoundManager's static sounds array. With sound off nothing is made, with it on a Sound is
 * made and played, and ids out of range are ignored. Noted records the loops each play asks for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

public class SoundManagerTest {
	// Notes the loops of each play.
	static class Noted extends Sound {
		String plays = "";

		Noted() {
			super(null, 1);
		}

		public void play(int loops) {
			super.play(loops);
			plays += loops + ";";
		}
	}

	@Test
	public void playsOnceOrLoopedSkipsWhatPlaysAndStops() {
		SoundManager.enabled = false;
		SoundManager.playSound(0);
		assertNull(SoundManager.sounds[0]);
		SoundManager.enabled = true;
		SoundManager.playSound(0);
		assertEquals(0, SoundManager.sounds[0].getState());
		SoundManager.playSound(-1);
		SoundManager.playSound(SoundManager.sounds.length);

		Noted noted = new Noted();
		SoundManager.sounds[1] = noted;
		SoundManager.playSoundLooped(1, 3);
		// Sound 1 is still playing, so this adds no play; after stopAll it plays once.
		SoundManager.playIfEnabled(1);
		assertEquals("3;", noted.plays);
		SoundManager.stopAll();
		assertEquals(1, SoundManager.sounds[0].getState());
		SoundManager.playIfEnabled(1);
		assertEquals("3;1;", noted.plays);
	}
}
