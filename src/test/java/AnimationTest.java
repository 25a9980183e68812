/*
 * Checks Animation inside the running game. Each test starts the MIDlet through GameHost and gets
 * to the main menu with sound off. It then calls Animation's static methods by reflection on the
 * classes the emulator loaded, and draws into an off-screen 240x320 image. GameHost.stop ends the
 * game after each test, so the static file and reference tables start empty again.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* Animation as the game draws it: its files in the jar, its sprites through TextRenderer */
public class AnimationTest {
	private GameHost game;
	private Graphics g;
	
	@Before
	public void start() throws Exception {
		game = GameHost.start();
		game.toMenu(false);
		g = Image.createImage(240, 320).getGraphics();
	}
	
	@After
	public void stop() throws Exception {
		game.stop();
	}
	
	/**
	 * Always draws unflipped and not centred at 120,160. Only the times and the loop flag change
	 * from call to call.
	 */
	private boolean draw(String name, String file, int now, long start, boolean loop) throws Exception {
		return (Boolean) game.call("Animation", "drawAnim", g, name, file, false, 120, 160, now, start, loop, false);
	}
	
	@Test
	public void aDrawReachesTheEndOnlyWhenTheAnimationDoesNotLoop() throws Exception {
		Object attack = game.call("Animation", "find", "Zombi1.anm3", "2");
		int duration = (Integer) GameHost.call(attack, "duration");
		assertTrue(duration > 0);
		// With start 1000, now 1000 + duration - 1 gives time duration - 1, so the animation has
		// not ended. One millisecond later time equals duration, and a non-looping draw reports
		// the end.
		assertFalse(draw("2", "Zombi1.anm3", 1000 + duration - 1, 1000, false));
		assertTrue(draw("2", "Zombi1.anm3", 1000 + duration, 1000, false));
		// A looping draw never reports the end: time wraps to duration / 2.
		assertFalse(draw("2", "Zombi1.anm3", 1000 + duration * 3 / 2, 1000, true));
	}
	
	@Test
	public void aStartOfMinusOneStartsAtTheFirstDraw() throws Exception {
		game.call("Animation", "openMovie", "1.mov3");
		game.call("Animation", "setup", "1", 240, 80);
		Object movie = game.call("Animation", "find", game.call("Animation", "basePath"), "1");
		assertEquals(-1L, GameHost.get(movie, "startTime"));
		// Start -1 makes drawAnim store now (5000) in startTime. The next draw then measures from
		// 5000 and ends at 5000 + duration.
		assertFalse(draw("1", "1.mov3", 5000, -1L, false));
		assertEquals(5000L, GameHost.get(movie, "startTime"));
		int duration = (Integer) GameHost.call(movie, "duration");
		assertTrue(draw("1", "1.mov3", 5000 + duration, -1L, false));
		assertEquals(2, ((int[]) game.call("Animation", "frameTimes", movie)).length);
		assertEquals("39", ((String[]) game.call("Animation", "frameTexts", movie))[0]);
	}
	
	@Test
	public void locateGivesANamedPointOfTheFrame() throws Exception {
		Object fire = game.call("Animation", "find", "geroi.anm3", "16");
		// Frame 0 with wrap stays frame 0. LFIRE's point in that frame is 8, -18, and a name the
		// frame lacks gives 0.
		assertEquals(8, game.call("Animation", "locate", fire, true, 0, "LFIRE", true));
		assertEquals(-18, game.call("Animation", "locate", fire, false, 0, "LFIRE", true));
		assertEquals(0, game.call("Animation", "locate", fire, true, 0, "NONE", true));
	}
	
	@Test
	public void preloadAndReleaseKeepTheSpritesReferences() throws Exception {
		Hashtable counts = (Hashtable) game.get("TextRenderer", "refCounts");
		game.call("Animation", "preload", "Zombi2.anm3");
		game.call("Animation", "preload", "Zombi3.anm3");
		Object sheet = game.call("TextRenderer", "findSprite", "anim.obj", "a_zombi.png");
		assertEquals(2, counts.get(sheet));
		assertNotNull(GameHost.get(sheet, "image"));
		// Both files share the anim.obj sheet. The second release of Zombi2 finds its count at 0
		// and returns, so the sheet count drops only once.
		game.call("Animation", "release", "Zombi2.anm3");
		game.call("Animation", "release", "Zombi2.anm3");
		assertEquals(1, counts.get(sheet));
		game.call("Animation", "release", "Zombi3.anm3");
		assertEquals(0, counts.get(sheet));
		assertNull(GameHost.get(sheet, "image"));
	}
	
	@Test(timeout = 20000)
	public void aMissingImageFailsInsteadOfWaitingForIt() throws Exception {
		// called without holding the screen, so that a loader that waits does not stop the game
		try {
			// Method.invoke is used directly, not GameHost.call. The loader's exception therefore
			// arrives wrapped in InvocationTargetException.
			game.type("TextRenderer").getMethod("loadImage", String.class).invoke(null, "none.png");
			fail("a missing image was loaded");
		} catch (java.lang.reflect.InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}
}
