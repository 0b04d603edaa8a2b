/*
 * Plays sound effects through the Nokia Sound API, keeping one lazily created Sound per slot, with
 * its data loaded by the resource id held in soundIds. Every play and stop path returns at once
 * while enabled is false. playSound and playIfEnabled check that the slot is in range and play it
 * once, while playSoundLooped hands its loop count straight to startSound.
 */
import com.nokia.mid.sound.Sound;

public final class SoundManager
{
    /**
     * Slot n uses the resource id at position n, and sounds is sized from this array so both share
     * indices.
     */
    static int[] soundIds = new int[] {
        227, 228, 229, 230, 231, 233, 234, 235, 236, 232, 237, 239, 240, 241, 242, 243, 244, 245,
        246, 238
    };
    public static boolean enabled;
    public static Sound[] sounds;
    public static int index;

    static {
        sounds = new Sound[SoundManager.soundIds.length];
        index = 0;
    }

    public static void playSound(final int i) {
        playIfEnabled(i);
    }

    // Creates the sound for the given slot on first use.
    private static int loadSound(final int n) {
        if (n < 0) {
            return -1;
        }
        if (SoundManager.sounds[n] == null) {
            SoundManager.sounds[n] = new Sound(ResourceLoader.loadData(SoundManager.soundIds[n]), 1);
        }
        return n;
    }

    public static void playSoundLooped(final int n, final int loops) {
        startSound(n, loops);
    }

    public static void playIfEnabled(final int n) {
        if (SoundManager.enabled && n >= 0 && n < SoundManager.soundIds.length) {
            playOnce(n);
            return;
        }
    }

    private static void playOnce(final int n) {
        startSound(n, 1);
    }

    // Plays the sound loops times unless it is already playing (state 0).
    private static void startSound(final int n, final int loops) {
        if (!SoundManager.enabled) {
            return;
        }
        loadSound(n);
        if (n < 0) {
            return;
        }
        // A sound that is already playing is not restarted.
        if (SoundManager.sounds[n] != null && SoundManager.sounds[n].getState() != 0) {
            SoundManager.sounds[n].play(loops);
        }
    }

    public static void stopAll() {
        if (!SoundManager.enabled) {
            return;
        }
        try {
            // An exception from any stop ends the loop, so later slots are not reached.
            for (int i = 0; i < SoundManager.soundIds.length; ++i) {
                stopSound(i);
            }
            return;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    private static void stopSound(final int n) {
        if (!SoundManager.enabled) {
            return;
        }
        if (SoundManager.sounds[n] != null && SoundManager.sounds[n].getState() == 0) {
            SoundManager.sounds[n].stop();
        }
    }
}
