/*
 * Plays levels through GameHost as a player would. Tests press keys and wait for BattleScreen's
 * state and phase, and they set fields by reflection to skip play such as waiting out the level
 * timer. Fields that a running frame also touches are written inside synchronized (game.screen),
 * so that no frame is drawn halfway through a change. Every test starts from the main menu with
 * sound off and hints off.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* Levels: the map and its units, trap placement, battle, level end, the in-game menu, Continue */
public class LevelTest {
	private GameHost game;
	
	@Before
	public void start() throws Exception {
		game = GameHost.start();
		game.toMenu(false);
		// Set while the game is still at the main menu, before any battle that reads it has begun.
		game.set("BattleScreen", "hintsOn", false);
	}
	
	@After
	public void stop() throws Exception {
		game.stop();
	}
	
	private Object unit(int kind) throws Exception {
		// Walks BattleUnit's linked list from first through next. It returns the first unit whose
		// kind byte matches, or null once the list ends.
		for (Object u = game.get("BattleUnit", "first"); u != null; u = GameHost.get(u, "next")) {
			if ((Byte) GameHost.get(u, "kind") == kind) return u;
		}
		return null;
	}
	
	private int x(Object unit) throws Exception {
		return (Integer) GameHost.get(unit, "x");
	}
	
	private int y(Object unit) throws Exception {
		return (Integer) GameHost.get(unit, "y");
	}
	
	/* The second level's placement, with the gold of the first level's kills */
	private Object toPlacement() throws Exception {
		// The first level is won with 10 kills. Fire at the next screen leads to the weapon list,
		// and toLevel plus state 4, phase 8 reaches placement.
		game.winFirstLevel(10);
		game.waitBattle(2, 5);
		game.press(53);
		game.waitBattle(1, 5);
		game.toLevel();
		game.waitBattle(4, 8);
		return game.battle();
	}
	
	private void toFirstBattle() throws Exception {
		game.newGame();
		game.toLevel();
		game.waitBattle(5, 9);
	}
	
	private void loseFirstLevel() throws Exception {
		toFirstBattle();
		loseLevel();
	}
	
	/* A zombie reaches its target, then the movie of the loss is skipped */
	private void loseLevel() throws Exception {
		Object zombie = firstZombie();
		synchronized (game.screen) {
			// Setting targetY one below the zombie's current y puts it next to its target. The
			// lock keeps a frame from moving the zombie between the read and the write.
			GameHost.set(zombie, "targetY", y(zombie) + 1);
		}
		game.waitBattle(8, 8);
		game.skipMovie();
	}
	
	private Object firstZombie() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (unit(3) == null) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no zombie came");
			Thread.sleep(50);
		}
		return unit(3);
	}
	
	@Test
	public void theFirstLevelLoadsItsMapAndTheUnitsOfItsTable() throws Exception {
		toFirstBattle();
		assertTrue((Integer) game.get("Camera", "worldWidth") > 240);
		assertTrue((Integer) game.get("Camera", "worldHeight") > (Integer) GameHost.get(game.battle(), "viewHeight"));
		Object hero = game.get("BattleScreen", "hero");
		// The hero's x, and the first spawn rectangle's entries 1 and 3, are fixed by the first
		// level's table.
		assertEquals(396, x(hero));
		assertTrue((Boolean) GameHost.get(unit(2), "placed"));
		assertNotNull(unit(5));
		int[][] targets = (int[][]) GameHost.get(game.battle(), "spawnRects");
		assertEquals(400, targets[0][1]);
		assertEquals(300, targets[0][3]);
	}
	
	@Test
	public void placementMovesTheCursorScrollsTheViewPlacesAndTakesBackTraps() throws Exception {
		Object battle = toPlacement();
		Object cursor = game.get("BattleScreen", "cursorUnit");
		int cursorX = x(cursor), viewX = (Integer) game.get("Camera", "cameraX");
		// Holding key 52 for 1500 ms must move the cursor more than 100 to the left. The camera
		// must follow it.
		game.hold(52, 1500);
		assertTrue(x(cursor) < cursorX - 100);
		assertTrue((Integer) game.get("Camera", "cameraX") < viewX);
		int gold = (Integer) GameHost.get(battle, "gold");
		
		game.press(53);
		game.waitBattle(4, 5);
		game.press(53);
		game.waitBattle(4, 7);
		game.press(53);
		// Placing the first trap costs 10 gold and raises unitCount to 1. A second fire on the
		// same spot places nothing.
		assertEquals(gold - 10, GameHost.get(battle, "gold"));
		assertEquals((byte) 1, GameHost.get(battle, "unitCount"));
		game.press(53);
		assertEquals("a trap does not fit on another", gold - 10, GameHost.get(battle, "gold"));
		
		Object trap = unit(2);
		while ((Boolean) GameHost.get(trap, "placed")) trap = GameHost.get(trap, "next");
		game.press(GameHost.SOFT_LEFT);
		game.waitBattle(4, 8);
		synchronized (game.screen) {
			GameHost.call(cursor, "setPosition", x(trap), y(trap));
		}
		game.press(53);
		// Fire on that unit takes it back: the 10 gold returns and unitCount drops to 0.
		assertEquals(gold, GameHost.get(battle, "gold"));
		assertEquals((byte) 0, GameHost.get(battle, "unitCount"));
		
		game.press(GameHost.SOFT_LEFT);
		game.waitBattle(5, 9);
	}
	
	@Test
	public void zombiesWalkToTheirTargetsAndTheHeroShootsThem() throws Exception {
		toFirstBattle();
		Object zombie = firstZombie();
		int y = y(zombie);
		Thread.sleep(1500);
		assertTrue(y(zombie) > y);
		
		Object cursor = game.get("BattleScreen", "cursorUnit");
		int hp = (Integer) GameHost.get(zombie, "hp");
		synchronized (game.screen) {
			// Aims 18 above the zombie's y. A single fire must lower its hp.
			GameHost.call(cursor, "setPosition", x(zombie), y(zombie) - 18);
		}
		game.press(53);
		assertTrue((Integer) GameHost.get(zombie, "hp") < hp);
		assertEquals(0, ((int[][]) game.get("BattleScreen", "unitState"))[0][6]);
		long end = System.currentTimeMillis() + 10000;
		// killCounts[1] turns nonzero only once the shot zombie has died, which the test allows 10
		// s for.
		while (((int[]) GameHost.get(game.battle(), "killCounts"))[1] == 0) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the zombie did not die");
			Thread.sleep(50);
		}
	}
	
	@Test
	public void aMineGoesOffUnderAZombie() throws Exception {
		toFirstBattle();
		Object zombie = firstZombie();
		Object battle = game.battle();
		Object mine;
		synchronized (game.screen) {
			// the zombie stands still on the mine
			GameHost.call(zombie, "setPosition", x(zombie), y(zombie));
			// Speed 0 keeps the zombie on the mine. The mine is a kind 1 unit at the same point,
			// set to stage 12 with hp 1 and linked into the list by insertSorted.
			GameHost.set(zombie, "speed", 0);
			mine = GameHost.call(battle, "createUnit", 1, x(zombie), y(zombie));
			GameHost.call(mine, "setStage", 12, GameHost.get(battle, "now"), true);
			GameHost.set(mine, "hp", 1);
			GameHost.call(mine, "insertSorted");
		}
		long end = System.currentTimeMillis() + 10000;
		// The mine must use up its own hp as it kills the zombie.
		while ((Integer) GameHost.get(zombie, "hp") > 0) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the mine did not go off");
			Thread.sleep(50);
		}
		assertEquals(0, GameHost.get(mine, "hp"));
	}
	
	@Test
	public void whenTimeRunsOutTheScoreIsShownAndTheNextLevelLoads() throws Exception {
		toFirstBattle();
		// With 10 kills the score dialog shows 80 as its second option. mScore becomes 80 and the
		// chapter moves to 1.
		game.timeUp(10);
		game.waitBattle(7, 8);
		game.skipMovie();
		Object score = game.dialog();
		assertEquals(0, GameHost.get(score, "kind"));
		assertEquals("80", ((String[]) GameHost.get(score, "options"))[1]);
		assertEquals(80, game.get("GameScreen", "mScore"));
		assertEquals((byte) 1, game.get("GameScreen", "mChapter"));
		game.press(53);
		game.waitBattle(2, 5);
	}
	
	@Test
	public void aZombieAtItsTargetLosesTheLevelAndYesRetriesIt() throws Exception {
		loseFirstLevel();
		Object retry = game.dialog();
		// A loss opens a kind 8 dialog. Fire there goes back to the first level's weapon list.
		assertEquals(8, GameHost.get(retry, "kind"));
		game.press(53);
		game.waitBattle(1, 5);
		assertEquals(0, GameHost.get(game.battle(), "levelIndex"));
	}
	
	@Test
	public void yesAfterALossRestoresBothChosenWeaponsAsTheLevelBeganWithThem() throws Exception {
		game.newGame();
		int[][] weapons = (int[][]) game.get("BattleScreen", "unitState");
		// The weapon entries set before the level starts are what a retry brings back. The values
		// changed mid-battle (5 and 7) are dropped, so the entries return to 0 and 2.
		weapons[1][0] = 100;
		weapons[1][2] = 2;
		game.press(53, 56, 53);
		game.waitBattle(6, 8);
		game.skipMovie();
		game.waitBattle(5, 9);
		synchronized (game.screen) {
			weapons[0][2] = 5;
			weapons[1][2] = 7;
		}
		loseLevel();
		game.dialog();
		game.press(53);
		game.waitBattle(1, 5);
		assertEquals(0, weapons[0][2]);
		assertEquals(2, weapons[1][2]);
	}
	
	@Test
	public void aLostLevelWithNoGoesToTheMainMenu() throws Exception {
		loseFirstLevel();
		game.dialog();
		// Key 56 and then fire on the loss dialog end the game: the battle is gone once the menu
		// takes keys.
		game.press(56, 53);
		game.waitMenu();
		assertNull(game.battle());
	}
	
	@Test
	public void afterTheLastLevelTheScoreGoesIntoTheRecords() throws Exception {
		toFirstBattle();
		synchronized (game.screen) {
			// Pretends the level just played is level 17. Winning it leaves the battle, writes 80
			// as the first high score and resets the chapter to 0.
			game.call("GameScreen", "setChapter", 17);
			GameHost.set(game.battle(), "levelIndex", 17);
		}
		game.timeUp(10);
		game.waitBattle(7, 8);
		game.skipMovie();
		game.waitMenu();
		assertEquals(80, ((int[]) game.get("GameScreen", "mHighScores"))[0]);
		assertEquals((byte) 0, game.get("GameScreen", "mChapter"));
	}
	
	@Test
	public void theInGameMenuSavesTheProgressThatContinueResumes() throws Exception {
		Object battle = toPlacement();
		int gold = (Integer) GameHost.get(battle, "gold");
		// SOFT_RIGHT opens a kind 3 dialog of 4 lines. Three presses of 56 and fire return to the
		// main menu, where item 24 is selected. Fire there resumes level 1 with the same gold.
		game.press(GameHost.SOFT_RIGHT);
		Object menu = game.dialog();
		assertEquals(3, GameHost.get(menu, "kind"));
		assertEquals(4, ((String[]) GameHost.get(menu, "lines")).length);
		game.press(56, 56, 56, 53);
		game.waitMenu();
		Object slider = game.get("GameScreen", "mMenu");
		assertEquals(24, GameHost.call(slider, "getValue"));
		game.press(53);
		game.waitBattle(2, 5);
		assertEquals(1, GameHost.get(game.battle(), "levelIndex"));
		assertEquals(gold, GameHost.get(game.battle(), "gold"));
	}
	
	@Test
	public void aTrapFitsOnlyWhereNoTrapOrWallStands() throws Exception {
		Object battle = toPlacement();
		Object wall = unit(5);
		Object fence;
		synchronized (game.screen) {
			fence = GameHost.call(battle, "createUnit", 0, 200, 200);
			// A kind 0 unit fits at 200,200. Once it is linked in, a kind 1 unit at the same point
			// does not fit, but 60 to the right it does. A kind 1 unit on the wall's own position
			// does not fit.
			assertTrue((Boolean) GameHost.call(battle, "canPlaceAt", fence));
			GameHost.call(fence, "insertSorted");
			Object mine = GameHost.call(battle, "createUnit", 1, 200, 200);
			assertFalse((Boolean) GameHost.call(battle, "canPlaceAt", mine));
			GameHost.call(mine, "setPosition", 260, 200);
			assertTrue((Boolean) GameHost.call(battle, "canPlaceAt", mine));
			GameHost.call(mine, "setPosition", x(wall), y(wall));
			assertFalse((Boolean) GameHost.call(battle, "canPlaceAt", mine));
		}
	}
}
