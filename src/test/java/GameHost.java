import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/*
 * Runs the game jar in MicroEmulator's headless device, in the test's JVM, the way the host runs
 * it: the emulator loads Midlet through its own class loader and starts it. Keys go in through
 * the display as the device sends them; the game's state is read back by reflection on the
 * classes that the emulator loaded.
 */
final class GameHost {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	
	private static boolean started;
	
	final Object screen;
	
	private GameHost(Object screen) {
		this.screen = screen;
	}
	
	/* Starts the MIDlet with no record stores */
	static GameHost start() throws Exception {
		if (started) ((Common) MIDletBridge.getMicroEmulator()).getRecordStoreManager().deleteStores();
		return restart();
	}
	
	/* Starts the MIDlet again in the same emulator, which keeps its record stores */
	static GameHost restart() throws Exception {
		if (!started) {
			Logger.setLocationEnabled(false);
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclasspath", "target/game.jar", "Midlet", "--propertiesjad", "target/game.jad" });
			started = true;
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Displayable current = display() == null ? null : display().getCurrent();
			if (current != null && current.getClass().getName().equals("GameScreen")) return new GameHost(current);
			Thread.sleep(50);
		}
		throw new AssertionError("the game did not show its screen");
	}
	
	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}
	
	/* Ends the MIDlet the way the host does */
	void stop() throws Exception {
		Thread loop = (Thread) get("Midlet", "gameThread");
		if (running()) MIDletBridge.getMIDletAccess().destroyApp(true);
		// the loop tells the host that it has ended once more as it stops
		if (loop != null) loop.join(10000);
		Thread.sleep(300);
	}
	
	boolean running() throws Exception {
		return ((Boolean) get("GameScreen", "mRunning")).booleanValue();
	}
	
	void press(int key) throws Exception {
		display().keyPressed(key);
		Thread.sleep(120);
		display().keyReleased(key);
		Thread.sleep(120);
	}
	
	void hold(int key, int millis) throws Exception {
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		Thread.sleep(120);
	}
	
	void press(int... keys) throws Exception {
		for (int key : keys) press(key);
	}
	
	/* Waits until GameScreen is in the phase */
	void waitPhase(int phase) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (((int[]) get("GameScreen", "mCurPhase"))[0] != phase) {
			if (System.currentTimeMillis() > end) throw new AssertionError("phase " + phase + " never came, at " + phase());
			Thread.sleep(50);
		}
	}
	
	int phase() throws Exception {
		return ((int[]) get("GameScreen", "mCurPhase"))[0];
	}
	
	/* The open dialog, once it is fully shown and takes keys */
	Object dialog() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Object dialog = get("GameScreen", "mPopupWindow");
			if (dialog != null && ((Integer) get("GameScreen", "mInputState")).intValue() == 1) return dialog;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog came");
	}
	
	Object popup() throws Exception {
		return get("GameScreen", "mPopupWindow");
	}
	
	/* Answers the dialog that comes with fire */
	void closeDialog() throws Exception {
		dialog();
		press(53);
		waitNoDialog();
	}
	
	void waitNoDialog() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (get("GameScreen", "mPopupWindow") != null) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the dialog stayed");
			Thread.sleep(50);
		}
	}
	
	/* Waits until the main menu has slid in and takes keys */
	void waitMenu() throws Exception {
		waitPhase(3);
		long end = System.currentTimeMillis() + 20000;
		while (((Integer) get("GameScreen", "mInputState")).intValue() != 3) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the menu never took keys");
			Thread.sleep(50);
		}
	}
	
	/* From the start to the main menu, answering the sound question */
	void toMenu(boolean sound) throws Exception {
		dialog();
		if (!sound) press(56);
		press(53);
		waitMenu();
	}
	
	/* Slides the main menu to the item with that action id */
	void menuTo(int action) throws Exception {
		Object menu = get("GameScreen", "mMenu");
		for (int i = 0; i < 10 && ((Integer) call(menu, "getValue")).intValue() != action; i++) {
			press(54);
			Thread.sleep(400);
		}
		if (((Integer) call(menu, "getValue")).intValue() != action) throw new AssertionError("no menu item " + action);
	}
	
	Object battle() throws Exception {
		return get("GameScreen", "mGame");
	}
	
	/* Waits until the battle screen is in the state and phase (-1 for any phase) */
	void waitBattle(int state, int phase) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			Object battle = battle();
			if (battle != null && (Integer) get(battle, "state") == state && (phase < 0 || (Integer) get(battle, "phase") == phase)) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("battle state " + state + " never came" + (battle == null ? "" : ", at " + get(battle, "state") + " " + get(battle, "phase")));
			Thread.sleep(50);
		}
	}
	
	/* From the main menu, a new game at normal difficulty up to the weapon list */
	void newGame() throws Exception {
		press(53);
		dialog();
		press(56, 53);
		waitBattle(1, 5);
	}
	
	/* Skips the movie that plays now */
	void skipMovie() throws Exception {
		dialog();
		press(SOFT_RIGHT);
	}
	
	/* From the weapon list, with the first weapon, through the level's movie to its first state */
	void toLevel() throws Exception {
		if (popup() != null) closeDialog();
		press(53);
		waitBattle(6, 8);
		skipMovie();
		long end = System.currentTimeMillis() + 30000;
		while ((Integer) get(battle(), "state") != 4 && (Integer) get(battle(), "state") != 5) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no level came");
			Thread.sleep(50);
		}
	}
	
	/* Lets the level's time run out at once, with these zombies killed */
	void timeUp(int kills) throws Exception {
		Object battle = battle();
		synchronized (screen) {
			((int[]) get(battle, "killCounts"))[0] = kills;
			int level = (Integer) get(battle, "levelIndex");
			set(battle, "phaseStart", (Integer) get(battle, "now") - ((int[]) get("BattleScreen", "levelDuration"))[level] - 4000);
		}
	}
	
	/* Wins the first level with gold for these kills, up to the next level's shop or weapon list */
	void winFirstLevel(int kills) throws Exception {
		newGame();
		toLevel();
		waitBattle(5, 9);
		timeUp(kills);
		waitBattle(7, 8);
		skipMovie();
		closeDialog();
	}
	
	String string(int id) throws Exception {
		return ((String[]) get("Resources", "strings"))[id];
	}
	
	Class type(String name) throws Exception {
		return Class.forName(name, true, screen.getClass().getClassLoader());
	}
	
	Object get(String className, String field) throws Exception {
		return field(type(className), field).get(null);
	}
	
	void set(String className, String field, Object value) throws Exception {
		field(type(className), field).set(null, value);
	}
	
	static Object get(Object o, String field) throws Exception {
		return field(o.getClass(), field).get(o);
	}
	
	static void set(Object o, String field, Object value) throws Exception {
		field(o.getClass(), field).set(o, value);
	}
	
	/* Calls a static method of a game class, holding the screen so that no frame is drawn meanwhile */
	Object call(String className, String method, Object... args) throws Exception {
		synchronized (screen) {
			return call(type(className), null, method, args);
		}
	}
	
	static Object call(Object o, String method, Object... args) throws Exception {
		return call(o.getClass(), o, method, args);
	}
	
	private static Object call(Class c, Object o, String method, Object... args) throws Exception {
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(o, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(method);
	}
	
	private static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
