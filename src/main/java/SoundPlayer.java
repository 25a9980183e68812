/*
 * Keeps a registry of sound resources and plays one at a time through the MIDP media API. allocate
 * sizes three parallel arrays and add fills them in order. play builds a fresh Player for an
 * index, after releasing whatever the single shared player held. stop releases that player, and
 * setEnabled gates play.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
	private static boolean enabled = true;

	private static Player player;
	private static int currentIndex = 0;

	private static int count = 0;
	private static String[] soundNames;
	private static int[] soundTypes;
	private static int[] loopCounts;

	/**
	 * Must run before add, since add writes into these arrays at position count.
	 */
	public static final void allocate(int size) {
		soundNames = new String[size];
		soundTypes = new int[size];
		loopCounts = new int[size];
	}

	/**
	 * The type code picks the extension appended to the name, and an unlisted code leaves the name
	 * as given. Each call takes the next index, so sounds are addressed in registration order; for
	 * example, a first add("a", 3, 1) stores "a.wav" at index 0. Adding more than the allocated
	 * size throws ArrayIndexOutOfBoundsException.
	 */
	public static final void add(String name, int type, int loopCount) {
		if (type == 0) {
			name = new StringBuffer().append(name).append(".mid").toString();
		} else if (type == 1) {
			name = new StringBuffer().append(name).append(".0mid").toString();
		} else if (type == 2) {
			name = new StringBuffer().append(name).append(".spmid").toString();
		} else if (type == 3) {
			name = new StringBuffer().append(name).append(".wav").toString();
		} else if (type == 10) {
			name = new StringBuffer().append(name).append(".mp3").toString();
		} else if (type == 4) {
			name = new StringBuffer().append(name).append(".amr").toString();
		} else if (type == 5) {
			name = new StringBuffer().append(name).append(".ott").toString();
		} else if (type == 6) {
			name = new StringBuffer().append(name).append(".mmf1").toString();
		} else if (type == 7) {
			name = new StringBuffer().append(name).append(".mmf2").toString();
		} else if (type == 8) {
			name = new StringBuffer().append(name).append(".mmf3").toString();
		} else if (type == 9) {
			name = new StringBuffer().append(name).append(".spf").toString();
		}
		soundNames[count] = name;
		soundTypes[count] = type;
		loopCounts[count] = loopCount;
		count += 1;
	}

	/**
	 * Only codes 0 to 4 and 10 get a MIME type; other codes and a missing resource return null.
	 * The player is realized, given its loop count and prefetched. Any exception there closes the
	 * player and yields null, and the stream is closed in every case.
	 */
	private static Player createPlayer(String name, int type, int loopCount) {
		Player newPlayer = null;
		InputStream stream;
		if ((stream = Resources.openResource(name)) != null) {
			try {
				if (type == 0) {
					newPlayer = Manager.createPlayer (stream, "audio/midi");
				} else if (type == 1) {
					newPlayer = Manager.createPlayer (stream, "audio/midi");
				} else if (type == 2) {
					newPlayer = Manager.createPlayer (stream, "audio/sp-midi");
				} else if (type == 3) {
					newPlayer = Manager.createPlayer (stream, "audio/x-wav");
				} else if (type == 10) {
					newPlayer = Manager.createPlayer (stream, "audio/mp3");
				} else if (type == 4) {
					newPlayer = Manager.createPlayer (stream, "audio/amr");
				}
				if (newPlayer != null) {
					newPlayer.realize();
					newPlayer.setLoopCount(loopCount);
					newPlayer.prefetch();
				}
			} catch (Exception e) {
				if (newPlayer != null) newPlayer.close();
				newPlayer = null;
			}
			try {
				stream.close();
			} catch (Exception e) {}
		}
		return newPlayer;
	}

	public static final void play(int index) {
		if (enabled) {
			try {
				currentIndex = index;
				if (player != null) {
					// A player already closed is only dropped, not stopped again.
					if (player.getState() != Player.CLOSED) {
						player.stop();
						player.deallocate();
						player.close();
					}
					player = null;
				}
				// A new player is built on every call, so the resource is reloaded each time.
				player = createPlayer(soundNames[currentIndex], soundTypes[currentIndex], loopCounts[currentIndex]);
				try {
					player.start();
					try {
						Thread.sleep (100L);
					} catch (Exception e) {}
				} catch (MediaException e) {}
			} catch (Exception e) {}
		}
	}

	/**
	 * Does not consult enabled, so it still releases the player after setEnabled(false).
	 */
	public static final void stop() {
		if (player != null) {
			try {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Disabling only blocks new play calls; a sound already playing continues until stop.
	 */
	public static final void setEnabled(boolean on) {
		enabled = on;
	}
}
