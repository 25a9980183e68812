/*
 * Drives the game through GameHost in the emulator: each test presses keypad keys, then reads or
 * writes the game's fields by class and name to check what the main menu, its dialogs and the
 * sound did. The Before and After pair gives every test a fresh start and a stop. Tests therefore
 * share nothing except what the game keeps across a restart, which the options test relies on. The
 * text and open helpers wrap reading a dialog's words and reaching a menu item.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* The start and the main menu's items, played with keys through the emulator */
public class MenuTest {
	/**
	 * The running game for the current test. It is replaced when a test restarts the game, so the
	 * teardown stops the latest instance.
	 */
	private GameHost game;
	
	@Before
	public void start() throws Exception {
		game = GameHost.start();
	}
	
	@After
	public void stop() throws Exception {
		game.stop();
	}
	
	private String text(Object dialog) throws Exception {
		String[] lines = (String[]) GameHost.get(dialog, "lines");
		// When lines is null, the raw pendingText is returned instead. Either way the result is
		// one string that can be compared with a whole game.string value.
		return lines == null ? (String) GameHost.get(dialog, "pendingText") : String.join(" ", lines);
	}
	
	/* Picks the main menu's item with that action and returns the dialog that it opens */
	private Object open(int action, boolean sound) throws Exception {
		// toMenu reaches the main menu with sound on or off. menuTo then moves to the item whose
		// value is action, and key 53 (MIDP KEY_NUM5) fires it.
		game.toMenu(sound);
		game.menuTo(action);
		game.press(53);
		return game.dialog();
	}
	
	@Test
	public void startShowsLogoCoverSoundQuestionThenMenu() throws Exception {
		game.waitPhase(1);
		Object dialog = game.dialog();
		assertEquals(5, GameHost.get(dialog, "kind"));
		assertEquals(500, game.phase());
		// Confirming this first dialog with 53 leaves sound on, as the two asserts after waitMenu
		// show.
		game.press(53);
		game.waitMenu();
		assertTrue((Boolean) game.get("GameScreen", "mSoundOn"));
		assertTrue((Boolean) game.get("SoundPlayer", "enabled"));
	}
	
	@Test
	public void menuSlidesBetweenItemsAndFirePicksOne() throws Exception {
		game.toMenu(false);
		Object menu = game.get("GameScreen", "mMenu");
		// The menu opens on value 2, the item that new game uses, and 54 moves one item on, to 3.
		assertEquals(2, GameHost.call(menu, "getValue"));
		game.press(54);
		assertEquals(3, GameHost.call(menu, "getValue"));
		Thread.sleep(500);
		// 52 steps back: from 3 to 2, then round to 8, which opens the same kind 4 dialog that the
		// right soft key opens in the exit test.
		game.press(52);
		Thread.sleep(500);
		game.press(52);
		assertEquals(8, GameHost.call(menu, "getValue"));
		game.press(53);
		assertEquals(4, GameHost.get(game.dialog(), "kind"));
	}
	
	@Test
	public void newGameAsksTheDifficultyThenStartsTheFirstLevel() throws Exception {
		game.toMenu(false);
		game.press(53);
		Object dialog = game.dialog();
		assertEquals(2, GameHost.get(dialog, "kind"));
		assertEquals(3, ((String[]) GameHost.get(dialog, "lines")).length);
		// 56 moves down one of the three lines before 53 confirms, so mDifficulty becomes 1 rather
		// than 0.
		game.press(56, 53);
		game.waitPhase(5);
		assertEquals((byte) 1, game.get("GameScreen", "mDifficulty"));
		assertEquals((byte) 0, game.get("GameScreen", "mChapter"));
	}
	
	@Test
	public void newGameWithProgressSavedAsksFirstAndYesClearsIt() throws Exception {
		// A nonzero chapter makes open(2) show a kind 1 question with string 259 before the
		// difficulty dialog.
		game.set("GameScreen", "mChapter", (byte) 3);
		Object dialog = open(2, false);
		assertEquals(1, GameHost.get(dialog, "kind"));
		assertEquals(game.string(259), text(dialog));
		game.press(53);
		assertEquals(2, GameHost.get(game.dialog(), "kind"));
		// Answering 53 clears mChapter to 0 and moves on to the kind 2 difficulty dialog.
		assertEquals((byte) 0, game.get("GameScreen", "mChapter"));
	}
	
	@Test
	public void helpPagesWith2And8() throws Exception {
		Object dialog = open(3, false);
		Thread.sleep(300);
		game.press(56);
		Thread.sleep(300);
		// After 56, the offset must be past 0, and 50 brings it back to exactly 0. The first ten
		// characters of string 250 confirm the dialog still shows the help text.
		int page = (Integer) game.get("Dialog", "scrollOffset");
		assertTrue(page > 0);
		game.press(50);
		Thread.sleep(300);
		assertEquals(0, game.get("Dialog", "scrollOffset"));
		assertTrue(text(dialog).startsWith(game.string(250).substring(0, 10)));
	}
	
	@Test
	public void recordsShowTheTenBestScores() throws Exception {
		int[] scores = (int[]) game.get("GameScreen", "mHighScores");
		// The array is edited in place before the dialog opens, so its first option must read
		// "120".
		scores[0] = 120;
		Object dialog = open(4, false);
		String[] values = (String[]) GameHost.get(dialog, "options");
		assertEquals(10, values.length);
		assertEquals("120", values[0]);
	}
	
	@Test
	public void optionsToggleWith4And6AndStayAfterARestart() throws Exception {
		Object dialog = open(5, true);
		// Sound starts on, so this 54 turns it off in both GameScreen and SoundPlayer.
		game.press(54);
		assertFalse((Boolean) game.get("GameScreen", "mSoundOn"));
		assertFalse((Boolean) game.get("SoundPlayer", "enabled"));
		// 56 moves down a line, and 52 or 54 flips the line's setting, switching off hints and
		// then bars.
		game.press(56, 52, 56, 54);
		assertFalse((Boolean) game.get("BattleScreen", "hintsOn"));
		assertFalse((Boolean) game.get("BattleScreen", "showBars"));
		// The third line pairs label string 204 with string 37, separated by one space.
		assertEquals(game.string(204) + ' ' + game.string(37), ((String[]) GameHost.get(dialog, "lines"))[2]);
		game.press(53);
		// Closing with 53 and waiting until no dialog remains must come before stop, or the
		// restarted game would have nothing to read back.
		game.waitNoDialog();
		game.stop();
		
		game = GameHost.restart();
		game.toMenu(true);
		assertFalse((Boolean) game.get("BattleScreen", "hintsOn"));
		assertFalse((Boolean) game.get("BattleScreen", "showBars"));
	}
	
	@Test
	public void aboutShowsTheVersion() throws Exception {
		// the strings are read once the dialog is open, since the game loads them at its start
		Object dialog = open(6, false);
		// String 257 runs straight into the version, with no space between them.
		assertEquals(game.string(257) + "1.0.0", text(dialog));
	}
	
	@Test
	public void exitAsksAndYesEndsTheMidlet() throws Exception {
		game.toMenu(false);
		// The right soft key, not a menu item, opens the exit question. After 53 answers it, the
		// pause gives the MIDlet time to end.
		game.press(GameHost.SOFT_RIGHT);
		assertEquals(4, GameHost.get(game.dialog(), "kind"));
		game.press(53);
		Thread.sleep(1500);
		assertFalse(game.running());
	}
	
	@Test
	public void soundPlaysTheMenuMusicAndIsSilentWhenOff() throws Exception {
		game.dialog();
		// dialog() waits for the game to come up. Setting currentIndex to -1 first means a 0
		// afterwards can only come from the menu music starting.
		game.set("SoundPlayer", "currentIndex", -1);
		game.toMenu(true);
		assertEquals(0, game.get("SoundPlayer", "currentIndex"));
		assertEquals("/menu.mid", ((String[]) game.get("SoundPlayer", "soundNames"))[0]);
		game.stop();
		
		game = GameHost.start();
		game.dialog();
		game.set("SoundPlayer", "currentIndex", -1);
		game.toMenu(false);
		// With sound off, the index stays at -1.
		assertEquals(-1, game.get("SoundPlayer", "currentIndex"));
	}
	
	@Test
	public void pauseStopsTheClockUntilTheGameResumes() throws Exception {
		game.toMenu(false);
		// The emulator's MIDlet access pauses and resumes the game. mTicks must hold still for the
		// second of pause and grow once startApp runs.
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		int ticks = (Integer) game.get("GameScreen", "mTicks");
		Thread.sleep(1000);
		assertEquals(ticks, game.get("GameScreen", "mTicks"));
		org.microemu.MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(500);
		assertTrue((Integer) game.get("GameScreen", "mTicks") > ticks);
	}
}
