/*
 * Runs a GameScreen on its own thread under the MIDlet lifecycle. The first startApp creates and
 * starts the thread, and later starts resume it. Pauses go through GameScreen's static calls.
 * destroyApp asks the loop to stop and waits for it before notifying destruction.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet {
	private static GameScreen gameLoop;
	private static Thread gameThread;

	public Midlet() {
		gameLoop = new GameScreen(this);
	}

	public final void startApp()
			throws MIDletStateChangeException {
		if (gameThread == null) {
			gameLoop = new GameScreen(this);
			gameThread = new Thread(gameLoop);
			gameThread.start();
		} else {
			GameScreen.resumeGame();
		}
	}

	public final void pauseApp() {
		if (gameThread != null) {
			GameScreen.pauseGame();
		}
	}

	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		stopGame();
		notifyDestroyed();
	}

	private static final void stopGame() {
		if (gameThread != null) {
			try {
				GameScreen.stopGame();
				// wait for the game loop thread to finish
				while (GameScreen.isRunning()) {
					Thread.sleep(200L);
				}
				// Clearing the thread lets a later startApp build a fresh loop.
				gameThread = null;
				gameLoop = null;
			} catch (Exception e) {
			}
		}
	}
}
