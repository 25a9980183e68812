/*
 * Plays the movies around a level and checks each line's kind 9 dialog, its portrait slot and its
 * text against the game's strings. Setup starts a new game and closes its first dialog, so that 53
 * begins the level's movie. Tests change GameScreen and BattleScreen while holding the lock on
 * game.screen.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* The movies before and after levels, with their lines in the kind 9 dialog */
public class MovieTest {
	private GameHost game;
	
	@Before
	public void start() throws Exception {
		game = GameHost.start();
		game.toMenu(false);
		game.newGame();
		game.closeDialog();
	}
	
	@After
	public void stop() throws Exception {
		game.stop();
	}
	
	private String text(Object dialog) throws Exception {
		return String.join(" ", (String[]) GameHost.get(dialog, "lines"));
	}
	
	@Test
	public void theLinesComeOneByOneWithTheirPortraitsThenTheLevelStarts() throws Exception {
		game.press(53);
		game.waitBattle(6, 8);
		// The first level's movie comes from 1.mov3. Its first line takes portrait slot 1 and its
		// second line slot 2.
		assertEquals("1.mov3", game.call("Animation", "basePath"));
		Object first = game.dialog();
		assertEquals(9, GameHost.get(first, "kind"));
		assertEquals(1, GameHost.get(first, "slot"));
		assertEquals(game.string(39), text(first));
		game.press(53);
		// Waiting until no dialog shows keeps dialog() from returning the first line again.
		game.waitNoDialog();
		Object second = game.dialog();
		assertEquals(2, GameHost.get(second, "slot"));
		assertEquals(game.string(129), text(second));
		game.press(53);
		game.waitBattle(5, 9);
	}
	
	@Test
	public void aLineWithNoPortraitIsShownAcrossThePanel() throws Exception {
		game.press(53);
		game.waitBattle(6, 8);
		Object first = game.dialog();
		// string 218 is of no character: queued after the movie's first line, it has no portrait
		synchronized (game.screen) {
			// The line is queued with the portrait that portraitOf gives for string 218, so its
			// slot comes out as -1.
			game.call("GameScreen", "queueDialog", 218, game.call("GameScreen", "portraitOf", 218), 9);
		}
		game.press(53);
		long end = System.currentTimeMillis() + 20000;
		while (game.popup() == first && System.currentTimeMillis() < end) Thread.sleep(50);
		Object line = game.dialog();
		assertEquals(-1, GameHost.get(line, "slot"));
		assertEquals(game.string(218), text(line));
	}
	
	@Test
	public void theTwoPartMovieOfTheLastButOneLevelPlaysBothParts() throws Exception {
		Object battle = game.battle();
		synchronized (game.screen) {
			// Chapter and levelIndex are both set to 16 under one lock, so the next start plays
			// movie 35 and then 36.
			game.call("GameScreen", "setChapter", 16);
			GameHost.set(battle, "levelIndex", 16);
		}
		game.press(53);
		game.waitBattle(6, 8);
		assertEquals((byte) 35, GameHost.get(battle, "movieId"));
		game.skipMovie();
		long end = System.currentTimeMillis() + 20000;
		while ((Byte) GameHost.get(battle, "movieId") != 36 && System.currentTimeMillis() < end) Thread.sleep(50);
		game.waitBattle(6, 8);
		// The expected text is the string numbered by the first frame cue of movie 36 in 3.mov3.
		String[] cues = (String[]) game.call("Animation", "frameTexts", game.call("Animation", "find", "3.mov3", "36"));
		assertEquals(game.string(Integer.parseInt(cues[0])), text(game.dialog()));
		game.skipMovie();
		game.waitBattle(5, 9);
	}
}
