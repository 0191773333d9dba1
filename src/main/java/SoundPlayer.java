/*
 * Plays sounds through up to three preloaded media players on a background thread. loadPlayers
 * fills the slots, and play only queues a slot's player. run polls every 15 ms and starts the
 * queued player once nothing is playing. stopPlaying, release and setEnabled(false) stop the
 * current sound. release also closes the players, so loadPlayers must run again before play has
 * any effect.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
  private static Thread thread;
  private static Player[] players;
  private static Player currentPlayer;
  private static Player pendingPlayer;
  private static boolean looping = false;
  private static boolean running;
  private static boolean enabled = false;

  /**
   * Any name other than NORM or MAX gives minimum priority.
   */
  public static void startThread(String priorityName) {
    running = true;
    thread = new Thread(new SoundPlayer());
    if (priorityName.equals("NORM")) {
      thread.setPriority(Thread.NORM_PRIORITY);
    } else if (priorityName.equals("MAX")) {
      thread.setPriority(Thread.MAX_PRIORITY);
    } else {
      thread.setPriority(Thread.MIN_PRIORITY);
    }
    thread.start();
  }

  public final void run() {
    while (running) {
      // Read once, so a play call made during the start cannot swap the player being started.
      Player next = pendingPlayer;
      if (next != null
          && (currentPlayer == null || currentPlayer.getState() != Player.STARTED)) {
        try {
          // A loop count of -1 repeats without end.
          next.setLoopCount(looping ? -1 : 1);
          next.start();
          currentPlayer = next;
        } catch (Exception e) {
          // On failure the player is still recorded, so stopPlaying can try to stop it.
          currentPlayer = next;
          stopPlaying();
        }
        // A sound that play queued meanwhile stays queued.
        synchronized (SoundPlayer.class) {
          if (pendingPlayer == next) {
            pendingPlayer = null;
          }
        }
      }
      Thread.yield();
      try {
        Thread.sleep(15L);
      } catch (Exception ignored) {
      }
    }
  }

  public static void loadPlayers(String[] filenames) {
    String[] contentTypes = { "audio/midi", "audio/amr", "audio/x-wav", "audio/mmf" };
    String[] fileExtensions = { ".mid", ".amr", ".wav", ".mmf" };
    release();
    players = new Player[3];
    MainMidlet.sleepBriefly();
    for (int i = 0; i < 3; i++) {
      players[i] = null;
      // Each of the three slots tries its filename with .mid, .amr, .wav and then .mmf. The first
      // that opens and realizes is kept, and a slot stays null if none does.
      for (int j = 0; players[i] == null && j < 4; j++) {
        try {
          players[i] = Manager.createPlayer(MainMidlet.openResource(
              filenames[i] + fileExtensions[j]), contentTypes[j]);
          players[i].realize();
        } catch (Exception ignored) {
          players[i] = null;
        }
      }
      MainMidlet.sleepBriefly();
    }
  }

  public static boolean isPlaying() {
    if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
      return true;
    }
    return false;
  }

  public static synchronized void play(int slot, boolean looping) {
    if (!enabled || players == null || slot >= players.length) {
      return;
    }
    SoundPlayer.looping = looping;
    // An empty slot queues null, which cancels any sound queued before.
    pendingPlayer = players[slot];
  }

  public static void stopPlaying() {
    if (currentPlayer != null) {
      if (currentPlayer.getState() == Player.STARTED) {
        try {
          currentPlayer.stop();
        } catch (Exception ignored) {
        }
      }
      currentPlayer = null;
    }
  }

  /**
   * Closes and drops all players and clears both current and queued sound, so the thread then idles.
   */
  public static void release() {
    stopPlaying();
    pendingPlayer = null;
    currentPlayer = null;
    if (players != null) {
      for (int i = 0; i < players.length; i++) {
        if (players[i] != null) {
          players[i].close();
        }
        players[i] = null;
      }
    }
    players = null;
    System.gc();
  }

  public static void setEnabled(boolean wantOn) {
    enabled = wantOn;
    if (!wantOn) {
      stopPlaying();
    }
  }

  public static boolean isEnabled() {
    return enabled;
  }
}
