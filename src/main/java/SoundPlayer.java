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
	public static final void allocate(int paramInt) {
		soundNames = new String[paramInt];
		soundTypes = new int[paramInt];
		loopCounts = new int[paramInt];
	}

	/**
	 * The type code picks the extension appended to the name, and an unlisted code leaves the name
	 * as given. Each call takes the next index, so sounds are addressed in registration order; for
	 * example, a first add("a", 3, 1) stores "a.wav" at index 0. Adding more than the allocated
	 * size throws ArrayIndexOutOfBoundsException.
	 */
	public static final void add(String paramString, int paramInt1, int paramInt2) {
		if (paramInt1 == 0) {
			paramString = new StringBuffer().append(paramString).append(".mid").toString();
		} else if (paramInt1 == 1) {
			paramString = new StringBuffer().append(paramString).append(".0mid").toString();
		} else if (paramInt1 == 2) {
			paramString = new StringBuffer().append(paramString).append(".spmid").toString();
		} else if (paramInt1 == 3) {
			paramString = new StringBuffer().append(paramString).append(".wav").toString();
		} else if (paramInt1 == 10) {
			paramString = new StringBuffer().append(paramString).append(".mp3").toString();
		} else if (paramInt1 == 4) {
			paramString = new StringBuffer().append(paramString).append(".amr").toString();
		} else if (paramInt1 == 5) {
			paramString = new StringBuffer().append(paramString).append(".ott").toString();
		} else if (paramInt1 == 6) {
			paramString = new StringBuffer().append(paramString).append(".mmf1").toString();
		} else if (paramInt1 == 7) {
			paramString = new StringBuffer().append(paramString).append(".mmf2").toString();
		} else if (paramInt1 == 8) {
			paramString = new StringBuffer().append(paramString).append(".mmf3").toString();
		} else if (paramInt1 == 9) {
			paramString = new StringBuffer().append(paramString).append(".spf").toString();
		}
		soundNames[count] = paramString;
		soundTypes[count] = paramInt1;
		loopCounts[count] = paramInt2;
		count += 1;
	}

	/**
	 * Only codes 0 to 4 and 10 get a MIME type; other codes and a missing resource return null.
	 * The player is realized, given its loop count and prefetched. Any exception there closes the
	 * player and yields null, and the stream is closed in every case.
	 */
	private static Player createPlayer(String paramBuffer, int paramInt1, int paramInt2) {
		Player localPlayer = null;
		InputStream localInputStream;
		if ((localInputStream = Resources.openResource(paramBuffer)) != null) {
			try {
				if (paramInt1 == 0) {
					localPlayer = Manager.createPlayer (localInputStream, "audio/midi");
				} else if (paramInt1 == 1) {
					localPlayer = Manager.createPlayer (localInputStream, "audio/midi");
				} else if (paramInt1 == 2) {
					localPlayer = Manager.createPlayer (localInputStream, "audio/sp-midi");
				} else if (paramInt1 == 3) {
					localPlayer = Manager.createPlayer (localInputStream, "audio/x-wav");
				} else if (paramInt1 == 10) {
					localPlayer = Manager.createPlayer (localInputStream, "audio/mp3");
				} else if (paramInt1 == 4) {
					localPlayer = Manager.createPlayer (localInputStream, "audio/amr");
				}
				if (localPlayer != null) {
					localPlayer.realize();
					localPlayer.setLoopCount(paramInt2);
					localPlayer.prefetch();
				}
			} catch (Exception localException) {
				if (localPlayer != null) localPlayer.close();
				localPlayer = null;
			}
			try {
				localInputStream.close();
			} catch (Exception localException) {}
		}
		return localPlayer;
	}

	public static final void play(int paramInt) {
		if (enabled) {
			try {
				currentIndex = paramInt;
				if (player != null) {
					// 0 is Player.CLOSED, so a player already closed is only dropped, not stopped
					// again.
					if (player.getState() != 0) {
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
					} catch (Exception localException2) {}
				} catch (MediaException localException1) {}
			} catch (Exception localException) {}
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
			} catch (Exception localException)
			{
				localException.printStackTrace();
			}
		}
	}

	/**
	 * Disabling only blocks new play calls; a sound already playing continues until stop.
	 */
	public static final void setEnabled(boolean paramBoolean) {
		enabled = paramBoolean;
	}
}
