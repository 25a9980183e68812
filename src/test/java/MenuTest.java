import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* The start and the main menu's jobs, played with keys through the emulator */
public class MenuTest {
	private GameHost game;
	
	@Before
	public void start() throws Exception {
		game = GameHost.start();
	}
	
	@After
	public void stop() throws Exception {
		game.stop();
	}
	
	@Test
	public void startShowsLogoCoverSoundQuestionThenMenu() throws Exception {
		game.waitPhase(1);
		Object dialog = game.dialog();
		assertEquals(5, GameHost.get(dialog, "kind"));
		assertEquals(500, game.phase());
		game.press(53);
		game.waitMenu();
		assertTrue((Boolean) game.get("GameScreen", "mSoundEng"));
	}
	
	@Test
	public void aboutShowsTheVersion() throws Exception {
		game.toMenu(false);
		game.menuTo(6);
		game.press(53);
		Object dialog = game.dialog();
		assertEquals(game.string(257) + "1.0.0", GameHost.get(dialog, "pendingText") != null ? GameHost.get(dialog, "pendingText") : String.join("", (String[]) GameHost.get(dialog, "lines")));
	}
}
