/*
 * Drives SoundServer's worker, which the MIDlet started, through its static slots: players,
 * soundIds, cachedIds, m_nSndCurrent and pendingSound. Plays are handed to the worker, so tests
 * poll Phone.playing and Phone.idle. They wait 300 ms first so an earlier start does not drop the
 * new sound. A proxy Player put in slot 9 notes each call in calls, and each test that puts it in
 * takes it out again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundServerTest {
	// The MIDlet has made the worker and turned sound on.
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	private static final StringBuffer calls = new StringBuffer();

	/** A Player of the test's own, always started, noting what is called on it and its volume. */
	private static final InvocationHandler noting = new InvocationHandler() {
		public Object invoke(Object proxy, Method m, Object[] args) {
			// The volume control answers through this same handler, so setLevel lands in calls
			// too.
			if (m.getName().equals("getControl"))
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {VolumeControl.class}, this);
			// getState is left out, as polling calls it over and over.
			if (!m.getName().equals("getState"))
				synchronized (calls) {
					calls.append(m.getName()).append(args == null ? ";" : " " + args[0] + ";");
				}
			return m.getReturnType() == int.class ? new Integer(Player.STARTED) : null;
		}
	};

	private static Player noted() {
		return (Player) Proxy.newProxyInstance(SoundServerTest.class.getClassLoader(), new Class[] {Player.class}, noting);
	}

	/**
	 * Waits up to 5 s for a start, then returns what was noted and empties the buffer for the next
	 * check.
	 */
	private static String callsOnceStarted() throws InterruptedException {
		for (int i = 0; i < 500 && calls.toString().indexOf("start;") < 0; i++)
			Thread.sleep(10);
		String noted = calls.toString();
		calls.setLength(0);
		return noted;
	}

	@Test
	public void playSoundStartsItOnTheWorkerAndStopAllStopsIt() throws Exception {
		Thread.sleep(300);
		SoundServer.playSound(4);
		assertTrue(Phone.playing(4));
		int slot = SoundServer.m_nSndCurrent;
		// Within 300 ms of that start: 4 stops, 5 is dropped.
		SoundServer.playSound(5);
		Phone.idle();
		assertEquals(Player.REALIZED, SoundServer.players[slot].getState());
		for (int i = 0; i < SoundServer.soundIds.length; i++)
			assertTrue(SoundServer.soundIds[i] != 5);
		// A number past the last sound is refused rather than queued.
		SoundServer.playSound(SoundManager.soundIds.length);
		assertEquals(-1, SoundServer.pendingSound);

		Thread.sleep(300);
		SoundServer.playSound(5);
		assertTrue(Phone.playing(5));
		// Once the sound that plays is unloaded, the next one is loaded in its turn.
		SoundServer.unloadSound(5);
		Thread.sleep(300);
		SoundServer.playSound(6);
		assertTrue(Phone.playing(6));
		slot = SoundServer.m_nSndCurrent;
		SoundServer.stopAll();
		Phone.idle();
		assertEquals(Player.REALIZED, SoundServer.players[slot].getState());

		// Data of no known format is dropped, and the worker waits again.
		int resource = SoundManager.soundIds[7];
		// Resource 1 is the font's char map, not sound data.
		SoundManager.soundIds[7] = 1;
		Thread.sleep(300);
		SoundServer.playSound(7);
		Phone.idle();
		// Restored before the assert, so later tests get the real mapping even if it fails.
		SoundManager.soundIds[7] = resource;
		assertEquals(-1, SoundServer.pendingSound);
	}

	@Test
	public void loadSoundLoadsWithoutPlayingAndUnloadSoundFreesIt() {
		int slot = SoundServer.loadSound(6);
		Player player = SoundServer.players[slot];
		assertEquals(6, SoundServer.soundIds[slot]);
		assertEquals(Player.REALIZED, player.getState());
		SoundServer.unloadSound(6);
		assertNull(SoundServer.players[slot]);
		assertEquals(-1, SoundServer.soundIds[slot]);
		assertEquals(Player.CLOSED, player.getState());
		for (int i = 0; i < SoundServer.cachedIds.length; i++)
			assertTrue(SoundServer.cachedIds[i] != 6);
		// Ten loads later its slot is reused, and the player it held is closed.
		player = SoundServer.players[SoundServer.loadSound(6)];
		for (int i = 10; i < 20; i++)
			SoundServer.loadSound(i);
		assertEquals(Player.CLOSED, player.getState());
	}

	@Test
	public void setVolumeReachesTheLoadedPlayers() {
		SoundServer.players[9] = noted();
		SoundServer.setVolume(42);
		// Cleared before the assert so no later test meets the proxy.
		SoundServer.players[9] = null;
		assertEquals("setLevel 42;", calls.toString());
		calls.setLength(0);
	}

	@Test
	public void playSoundLoopedRepeatsUntilStoppedAtItsVolume() throws Exception {
		Thread.sleep(300);
		SoundServer.players[9] = noted();
		// Marking slot 9 as holding sound 19 makes the worker play the proxy instead of loading a
		// player.
		SoundServer.soundIds[9] = 19;
		SoundServer.playSoundLooped(19, 60);
		// Volume first, then endless looping as -1, then start.
		assertEquals("setLevel 60;setLoopCount -1;start;", callsOnceStarted());
		Thread.sleep(300);
		SoundServer.playSound(19);
		// Playing the looped sound again stops and frees it, then starts it once.
		assertEquals("stop;deallocate;setLoopCount 1;start;", callsOnceStarted());
		SoundServer.stopAll();
		Phone.idle();
		SoundServer.players[9] = null;
		SoundServer.soundIds[9] = -1;
		calls.setLength(0);
	}
}
