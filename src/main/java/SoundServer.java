/*
 * Plays sounds on a Java ME (MMAPI) device through one background worker thread. Callers post
 * requests by setting the shared static fields pendingSound, loopCount and m_bStopCurrent while
 * synchronized on thread, then notify it, and run carries them out. Sound bytes come from
 * ResourceLoader and may be cached as streams in a ten-entry ring. Realized Players sit in a
 * second ten-slot ring whose slots are reused round robin. The constructor must run first because
 * it allocates every array, and launchThread must run before any call that synchronizes on thread.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundServer implements Runnable
{
	  public final void launchThread()
	  {
		  System.out.println("LaunchThread");
	    // running is set before start so that run's loop does not exit at once.
	    running = true;
	    thread = new Thread(this);
	    thread.setPriority(Thread.MAX_PRIORITY);
	    thread.start();
	  }
	
	  public static void initSound()
	  {
		  System.out.println("InitSound");
	    // Only the slot tables are cleared here; existing players and cached streams are left as
	    // they are.
	    pendingSound = -1;
	
	    for(int i =0 ;i<SOUND_MAX ; i++)
	    {
	       soundIds[i] = -1;
	       soundTypes[i] = -1;
	    }
	
	    nextSlot = 0;
	  }
	
	  /**
	   * Reuses a cached stream for the sound or loads and caches a new one, detects its format,
	   * and realizes a Player in slot nextSlot, replacing that slot's player; returns the slot, or
	   * -1 when no format matches or creation fails.
	   */
	  public static int loadSound(int sound)
	  {
		  System.out.println("LoadSound");
	    int cachedId = -1;
	
	    int snd = -1;
	    for(int i=0;i<SOUND_MAX;i++)
	    {
	      cachedId = cachedIds[i];
	
	      if(cachedId == sound)
	      {
	        snd = i;
	        break;
	      }
	    }
	
	    ByteArrayInputStream soundStream;
	
	    if(snd == -1)
	    {
	      byte[] soundData = ResourceLoader.loadData(SoundManager.soundIds[sound]);
	      soundStream = new ByteArrayInputStream(soundData);
	
	      if(cacheEnabled)
	      {
	        // The cache ring overwrites its oldest entry: with ten slots, the eleventh new sound
	        // lands in slot 0.
	        streams[nextCacheSlot] = soundStream;
	        cachedIds[nextCacheSlot] = (short)sound;
	        nextCacheSlot++;
	        if(nextCacheSlot >= SOUND_MAX)
	          nextCacheSlot = 0;
	      }
	    }
	    else
	    {
	      soundStream = streams[snd];
	    }
	
	    // Player slots advance on their own counter, separately from cache slots.
	    byte sd = nextSlot;
	    int soundType = -1;
	
	    // Identify the format from the first byte of the data
	    for(int i = 0;i<typeMarkers.length;i++)
	    {
	      // reset rewinds to the start, so each pass reads the first byte again.
	      soundStream.reset();
	      int type = soundStream.read();
	
	      if (type == typeMarkers[i])
	      {
	        soundType = i;
	        System.out.println(("type="+soundType));
	      }
	    }
	
	    if(soundType != -1)
	    {
	      soundStream.reset();
	      try
	      {
	    	System.out.println(("load channel="+sd));
	        Player old = players[sd];
	        players[sd] = Manager.createPlayer(soundStream, mimeTypes[soundType]);
	        players[sd].realize();
	        if (old != null)
	          old.close();
	        // Reapplies the stored volume to every player, the new one included.
	        setVolume(volume);
	
	        soundIds[sd] = (short)sound;
	        soundTypes[sd] = (byte)soundType;
	        // The slot counter advances only after a player was created and realized.
	        nextSlot++;
	        if(nextSlot >= SOUND_MAX)
	          nextSlot = 0;
	
	        return sd;
	      }
	      catch(Exception e)
	      {
	        e.printStackTrace();
	      }
	    }
	
	    return -1;
	
	  }
	
	  public static void playSoundLooped(int sound, int volume)
	  {
		  System.out.println("PlaySoundLooped2");
	    // stopCurrent only raises a flag; run handles the stop before starting the new sound
	    // because it checks m_bStopCurrent first.
	    setVolume(volume);
	    stopCurrent();
	    playLoopedHelper(sound);
	  }
	
	  // Queues the sound to repeat until it is stopped.
	  private static void playLoopedHelper(int sound)
	  {
		  System.out.println("PlaySoundLooped3");
	    // -1 tells the worker to loop the player indefinitely.
	    loopCount = -1;
	    queueSound(sound);
	  }
	
	  public static void playSound(int sound)
	  {
		  System.out.println("PlaySound1");
	    stopCurrent();
	    loopCount = 1;
	    queueSound(sound);
	  }
	
	  private static void queueSound(int sound)
	  {
		  System.out.println("PlaySound2");
	    // A newer request overwrites an unprocessed one, so only the latest sound is kept.
	    if (!enabled || sound < 0 || sound >= SoundManager.soundIds.length)
	      return;
	
	    synchronized(thread)
	    {
	      pendingSound = sound;
	
	      thread.notify();
	    }
	  }
	
	  public static void stopAll()
	  {
		  System.out.println("StopAllSounds");
	    if (!enabled)
	      return;
	
	    try
	    {
	      stopCurrent();
	    }
	    catch(Exception ex){}
	  }
	
	  private static void stopCurrent()
	  {
		  System.out.println("StopCurrentSound");
	    try
	    {
	      // -1 means no sound is currently playing.
	      if (m_nSndCurrent < 0)
	      {
	    	System.out.println("StopCurrentSound1");
	        return;
	      }
	
	      if (players[m_nSndCurrent] == null)
	      {
	    	  System.out.println("StopCurrentSound2");
	        return;
	      }
	
	      synchronized(thread)
	      {
	        m_bStopCurrent = true;
	
	        thread.notify();
	      }
	    }
	    catch(Exception ex) {}
	  }
	
	  private static void stopSound(int slot)
	  {
		  System.out.println("StopSound"+slot);
	    if (!enabled)
	      return;
	
	    try
	    {
	        if (players[slot] != null)
	      {
	    	  System.out.println("StopSound-!null");
	        int nState = players[slot].getState();
	
	        // Stop and deallocate are skipped for players that are closed or not yet realized.
	        if (nState != Player.CLOSED && nState != Player.UNREALIZED)
	        {
	          players[slot].stop();
	          players[slot].deallocate();
	        }
	      }
	    }
	    catch(Exception ex)	{}
	  }
	
	  /**
	   * Frees the cached stream and any player for this sound, leaving their slots free for reuse.
	   */
	  public static void unloadSound(int sound)
	  {
		  System.out.println("UnloadSound");
	    if (!enabled)
	      return;
	
	    try
	    {      
	      for(int i =0;i<SOUND_MAX;i++)
	      {
	        int id = cachedIds[i];
	
	        if(id == sound)
	        {
	          streams[i].close();
	          streams[i] = null;
	          cachedIds[i] = -1;
	        }
	
	        if (soundIds[i] == sound && players[i] != null)
	        {
	          players[i].close();
	          players[i] = null;
	          if (m_nSndCurrent == i)
	            m_nSndCurrent = -1;
	          soundIds[i] = -1;
	          soundTypes[i] = -1;
	          soundStates[i] = -1;
	        }
	      }
	    }
	    catch(Exception ex) {}
	  }
	
	  /**
	   * Stores the level for later players and applies it to every loaded player that exposes a
	   * VolumeControl.
	   */
	  public static void setVolume(int vol)
	  {
		  System.out.println("SetVolume");

	    volume = vol;
	    VolumeControl vc;
	    for(int i=0;i<SOUND_MAX;i++)
	      if (players[i] != null && (vc = (VolumeControl)players[i].getControl("VolumeControl")) != null)
	        vc.setLevel(vol);
	  }
	
	  /**
	   * Allocates all slot tables at SOUND_MAX and empties the cache before initSound resets the
	   * player slots.
	   */
	  public SoundServer()
	  {
		  System.out.println("SoundServer");
	    players = new Player[SOUND_MAX];
	    soundIds = new short[SOUND_MAX];
	    soundTypes = new byte[SOUND_MAX];
	    soundStates = new byte[SOUND_MAX];
	    streams = new ByteArrayInputStream[SOUND_MAX];
	    cachedIds = new short[SOUND_MAX];

	    nextCacheSlot = 0;

	    for(int i=0;i<SOUND_MAX;i++)
	        cachedIds[i] = -1;

	    initSound();
	  }
	
	  /**
	   * Each pass first handles a stop request, then plays a pending sound, and otherwise waits
	   * until notified.
	   */
	  public final void run()
	  {
		  System.out.println("run");
	    while(running)
	    {
	      if(m_bStopCurrent)
	      {
	    	System.out.println("m_bStopCurrent"+"-"+m_nSndCurrent);
	        stopSound(m_nSndCurrent);
	        m_bStopCurrent = false;
	        m_nSndCurrent = -1;
	      }
	
	      if (pendingSound != -1)
	      {
	        try
	        {
	          // Example: if the last sound started at 1000 ms, a request at 1200 ms is dropped and
	          // one at 1300 ms plays.
	          long currTime = System.currentTimeMillis();
	
	          // Drop requests that arrive too soon after the last started sound
	          if(currTime - lastPlayTime < 300)
	          {
	            pendingSound = -1;
	            continue;
	          }
	
	          // Reuses an already loaded player; when several slots hold the sound, the last one
	          // wins.
	          for(int i=0;i<SOUND_MAX;i++)
	          {
	            int sound = soundIds[i];
	
	            if (sound == pendingSound)
	              m_nSndCurrent = i;
	          }
	
	          if(m_nSndCurrent == -1)
	            m_nSndCurrent = loadSound(pendingSound);
	
	          // When loadSound returned -1, this index throws, and the catch below drops the
	          // request.
	          Player sndToPlay = players[m_nSndCurrent];
	          if (sndToPlay != null)
	          {
	        	System.out.println(("m_SoundToPlay="+pendingSound));
	            pendingSound = -1;
	        	System.out.println(("m_SoundToPlay="+pendingSound));

	            if (sndToPlay != null)
	            {
	              // loopCount is read here, when the sound starts, not when it was queued.
	              sndToPlay.setLoopCount(loopCount);
	              sndToPlay.start();
	            	System.out.println(("m_SoundToPlay="+pendingSound));
	              lastPlayTime = System.currentTimeMillis();
	            }
	          }
	        }
	        catch(Exception e)
	        {
	          // A sound that could not be loaded is dropped, as its request would fail again.
	          pendingSound = -1;
	        }
	      }
	      else
	      {
	        synchronized(thread)
	        {
	          try
	          {
	            // Both conditions are checked again under the lock, so a notify sent just before
	            // waiting is not missed.
	            if (pendingSound == -1 && !m_bStopCurrent)
	              thread.wait();
	          }
	          catch (Exception e){}
	        }
	      }
	    }
	  }
	public static Thread thread;

	/**
	 * When false, requests to play, stop and unload are ignored.
	 */
	public static boolean enabled;
	public static boolean running;
	
	  public static boolean m_bStopCurrent = false;
	  /**
	   * Slot of the player now playing, or -1.
	   */
	  public static int m_nSndCurrent = -1;
	
	  /**
	   * Every per-slot array is indexed by the same slot number as players.
	   */
	  public static Player[] players;
	  public static short[] soundIds;
	  public static byte[] soundTypes;
	  public static byte[] soundStates;
	  public static byte nextSlot;
	
	  public static ByteArrayInputStream[] streams;
	  public static short[] cachedIds;
	  public static byte nextCacheSlot;
	
	  /**
	   * Index i here matches index i in mimeTypes, and loadSound stores that index as the sound
	   * type.
	   */
	  public static byte[] typeMarkers =
	  {
	    0x4D, 0x52, 0x23, 0x49
	  };
	
	// Order of mimetypes must correspond to above
	  public static String[] mimeTypes =
	  {
	    "audio/midi", "audio/wav", "audio/amr", "audio/mp3"
	  };

	public static int baseValue = 0;
	 public static int nextValue = baseValue + 1;
	 public static  int lastValue = nextValue + 1;
	 public static  int pendingSound;
	  public static boolean cacheEnabled = true;
	  public static int volume;
	  // Times the next queued sound plays: 1, or -1 to repeat until stopped.
	  public static int loopCount = 1;
	  /**
	   * Time in milliseconds of the last start, used for the 300 ms throttle.
	   */
	  public static long lastPlayTime;

	  private final static int SOUND_MAX = 10;
}
