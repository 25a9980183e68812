/*
 * Exercises the weapon choice before a level, and the shop and news after one, by pressing keys
 * and reading BattleScreen fields. Each test starts at the menu. The shop test first wins the
 * first level to have gold.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* The weapon list, the shop and the news screen of BattleScreen, as GameScreen runs it */
public class ShopTest {
	private GameHost game;
	
	@Before
	public void start() throws Exception {
		game = GameHost.start();
		game.toMenu(false);
	}
	
	@After
	public void stop() throws Exception {
		game.stop();
	}
	
	@Test
	public void theWeaponListScrollsAndTakesTheWeaponsThePlayerHas() throws Exception {
		game.newGame();
		game.closeDialog();
		Object battle = game.battle();
		((int[][]) game.get("BattleScreen", "unitState"))[1][0] = 100;
		game.press(56, 56);
		assertEquals((byte) 2, GameHost.get(battle, "cursor"));
		// On cursor 2, 53 leaves selectedLeft at -1. Only after two presses of 50 does 53 take
		// entry 0.
		game.press(53);
		assertEquals((byte) -1, GameHost.get(battle, "selectedLeft"));
		game.press(50, 50, 53);
		assertEquals((byte) 0, GameHost.get(battle, "selectedLeft"));
		assertEquals(5, GameHost.get(battle, "phase"));
		game.press(56, 53);
		assertEquals((byte) 1, GameHost.get(battle, "selectedRight"));
		game.waitBattle(6, -1);
	}
	
	@Test
	public void theShopSpendsGoldAndTheNewsTellWhatWasBought() throws Exception {
		game.winFirstLevel(10);
		game.waitBattle(2, 5);
		Object battle = game.battle();
		assertEquals(80, GameHost.get(battle, "gold"));
		// This key run spends 30 gold, 80 down to 50, and sets slot1Adjust to 30. After 53, that
		// 30 shows up in trapCounts[1].
		game.press(56, 54, 54, 54, 54, 52);
		assertEquals(50, GameHost.get(battle, "gold"));
		assertEquals(30, GameHost.get(battle, "slot1Adjust"));
		game.press(53);
		game.waitBattle(3, 5);
		assertEquals(30, ((int[]) game.get("BattleScreen", "trapCounts"))[1]);
		assertEquals((byte) 1, GameHost.get(battle, "selectedRight"));
		game.press(56);
		Thread.sleep(300);
		// A scrollDir of 0 after the wait means the news dialog is not scrolling.
		assertEquals((byte) 0, game.get("Dialog", "scrollDir"));
		game.press(53);
		game.waitBattle(1, 5);
	}
}
