import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

// Game flow through MainMidlet, by keys and taps. gameState: 0 restart, 7 map, 6 story screen, 9 dialog,
// 2 deal, 1 play, 10 help panel, 3 won, 4 time over
public class GameFlowTest {
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, MENU = GameHarness.SOFT_RIGHT;

	interface Act {
		void run() throws Exception;
	}

	static void press(int key) throws Exception {
		GameHarness.press(key);
	}

	// One tap per frame: the game reads the pointer position when it takes the release
	static void tap(int x, int y) throws Exception {
		GameHarness.tap(x, y);
		GameHarness.nextFrame();
	}

	static int num(String field) throws Exception {
		return GameHarness.<Integer>get(field);
	}

	static boolean flag(String field) throws Exception {
		return GameHarness.<Boolean>get(field);
	}

	static int state() throws Exception {
		return num("gameState");
	}

	static void await(GameHarness.Check check) throws Exception {
		GameHarness.waitUntil(check, 20000);
	}

	// Repeats act until done, as a player does when a screen that just opened (and emptied the key queue) missed it
	static void until(GameHarness.Check done, Act act) throws Exception {
		// done is checked before each act, so act never runs once it holds. Each try waits 1.5 s,
		// and all tries together take at most 20 s.
		for (long end = System.currentTimeMillis() + 20000; !done.ok(); ) {
			assertTrue("no effect", System.currentTimeMillis() < end);
			act.run();
			try {
				// A timed-out wait is one missed try, not a failure.
				GameHarness.waitUntil(done, 1500);
			} catch (AssertionError retry) {
			}
		}
	}

	static void pressUntil(int key, GameHarness.Check done) throws Exception {
		until(done, () -> press(key));
	}

	// Starts the game (on empty stores, or again on the saved ones), declines sound, skips the intro
	static void toMenu(boolean again) throws Exception {
		if (again)
			GameHarness.restart();
		else
			GameHarness.start();
		await(() -> flag("confirmShown"));
		pressUntil(MENU, () -> !flag("confirmShown"));
		await(() -> flag("introStarted"));
		pressUntil(FIRE, () -> !flag("showIntro"));
		// the menu empties the key queue once it has loaded
		GameHarness.nextFrame();
	}

	static void choose(int item, GameHarness.Check done) throws Exception {
		// menuItems maps a position to an item id; the selection steps down until it rests on
		// item.
		while (GameHarness.<int[]>get("menuItems")[num("selectedIndex")] != item) {
			int at = num("selectedIndex");
			pressUntil(DOWN, () -> num("selectedIndex") != at);
		}
		pressUntil(FIRE, done);
	}

	static byte[] settings() throws Exception {
		return GameHarness.get("settings");
	}

	// Options page: flips the help pop-ups (item 17, settings[6]; saved in "ropt") and goes back
	static void toggleTips() throws Exception {
		// The page is kept so this works from both the main menu (0) and the in-game menu (2).
		int back = GameHarness.page(), tips = settings()[6];
		choose(2, () -> GameHarness.page() == 1);
		// Done once settings[6] differs from the value read before.
		choose(17, () -> settings()[6] != tips);
		pressUntil(MENU, () -> GameHarness.page() == back);
	}

	// New game at level (unlocked by setting the progress: winning the levels before takes minutes)
	static void newGame(int level, boolean tips) throws Exception {
		toMenu(false);
		if (!tips)
			toggleTips();
		GameHarness.set("maxLevel", level);
		// levelNumber is set as well, so the map opens at level.
		GameHarness.set("levelNumber", level);
		choose(1, () -> state() == 7);
	}

	// The map once it has slid in
	static boolean onMap() throws Exception {
		// The slide takes 1000 ms of accumulatedDelta from mapSlideStart.
		return state() == 7 && num("accumulatedDelta") >= num("mapSlideStart") + 1000;
	}

	// Map, story screen (if shown; closes once its text is in), level dialog: fire each; then the deal.
	// True if the story screen showed
	static boolean mapToPlay() throws Exception {
		await(() -> onMap());
		press(FIRE);
		await(() -> state() == 6 || state() == 9);
		boolean story = state() == 6;
		if (story) {
			await(() -> num("dialogMode") == 4 && num("storyTextDelay") == 0);
			press(FIRE);
			await(() -> state() == 9);
		}
		press(FIRE);
		// Play opens in state 10 when a help pop-up shows at the deal.
		await(() -> state() == 1 || state() == 10);
		return story;
	}

	static int cell(int i, String name) throws Exception {
		Object c = GameHarness.<Object[]>get("cells")[i];
		Field f = c.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(c);
	}

	// Every playable cell holds a coloured tile at rest
	static void assertDealt() throws Exception {
		// Cells out of play (0x10) are skipped; the others need a colour and state bits 0x230
		// clear.
		for (int i = 0; i < 64; i++)
			if ((GameHarness.<short[]>get("cellFlags")[i] & 0x10) == 0)
				assertTrue(cell(i, "color") >= 0 && (cell(i, "state") & 0x230) == 0);
	}

	static void tapCell(int i) throws Exception {
		// Same geometry as in BoardRulesTest: 38 px per cell, with the first centre at boardLeft +
		// 23, y 191.
		tap(num("boardLeft") + 23 + i % 8 * 38, 191 + i / 8 * 38);
	}

	// A move on the board: {from, to}; the tile at from, moved to its neighbour to, makes a line through to
	static int[] findMove() throws Exception {
		int[] c = new int[64];
		short[] flags = GameHarness.get("cellFlags");
		// Blocked cells and non-plain tiles (kind != 0) get distinct negatives, so no move uses a
		// special or a goal piece.
		for (int i = 0; i < 64; i++)
			c[i] = (flags[i] & 0x10) != 0 || cell(i, "kind") != 0 ? -1 - i : cell(i, "color");
		// b is a + 1, then a + 8 (step 7): the right neighbour and the cell below. The right one
		// is skipped in column 7, so a = 7 gives only b = 15.
		for (int a = 0; a < 64; a++)
			for (int b = a + 1; b <= a + 8 && b < 64; b += 7)
				if ((b > a + 1 || a % 8 < 7) && c[a] >= 0 && c[b] >= 0)
					for (int k = 0; k < 2; k++) {
						// k = 0 moves a's tile to b, k = 1 moves b's to a; only a line through to
						// counts.
						int from = k == 0 ? a : b, to = k == 0 ? b : a, t = c[to];
						c[to] = c[from];
						c[from] = t;
						boolean line = run(c, to, 1) >= 3 || run(c, to, 8) >= 3;
						// Undone before any return, so the next pair sees the board as it was
						// read.
						c[from] = c[to];
						c[to] = t;
						if (line)
							return new int[] {from, to};
					}
		throw new AssertionError("no move");
	}

	// Length of the run through p along a row (step 1) or a column (step 8)
	static int run(int[] c, int p, int step) {
		int n = 1;
		for (int q = p - step; q >= 0 && (step == 8 || q / 8 == p / 8) && c[q] == c[p]; q -= step)
			n++;
		for (int q = p + step; q < 64 && (step == 8 || q / 8 == p / 8) && c[q] == c[p]; q += step)
			n++;
		return n;
	}

	// Selects from by a tap, steps the cursor onto to with an arrow and swaps with fire
	static void swap(int[] m) throws Exception {
		// The tap repeats until selectedCell shows from.
		until(() -> num("selectedCell") == m[0], () -> tapCell(m[0]));
		// d is 1 for right, -1 for left, 8 for down and -8 for up.
		int d = m[1] - m[0];
		press(d == 1 ? RIGHT : d == -1 ? LEFT : d == 8 ? DOWN : UP);
		press(FIRE);
	}

	// The player has cleared every marked cell but the one the move m clears (set: clearing 36 takes minutes)
	static void allButOneCleared(int[] m) throws Exception {
		short[] flags = GameHarness.get("cellFlags");
		for (int i = 0; i < 64; i++)
			if ((flags[i] & 0x10) == 0 && i != m[1])
				flags[i] = 0;
		// One cell short of targetCount, so clearing to is the last clear the level needs.
		GameHarness.set("clearedCount", num("targetCount") - 1);
	}

	static byte ropt(int i) throws Exception {
		return GameHarness.record("ropt", 1)[i];
	}

	// New game: the map, stage select by arrows and taps, a tap to leave it, the world's story screen (closed by the
	// left soft key), the level dialog, the deal. Continue: the map at the saved level, mid-world no story screen
	@Test
	public void newGameAndContinueOpenTheMapAndDealTheLevel() throws Exception {
		toMenu(false);
		toggleTips();
		// a player who has won levels 1 and 2 (saved in "ropt" as the game starts)
		settings()[4] = settings()[5] = 3;
		GameHarness.set("maxLevel", 3);
		choose(1, () -> state() == 7);
		// the stage arrows, where drawStageSelect draws them
		Method font = GameHarness.game().getDeclaredMethod("getFontHeight", int.class);
		font.setAccessible(true);
		// With a font height of 16: h = 16, q = (611 - 258) >> 2 = 88, w = 8. h rounds fh up to
		// even, since + binds before &.
		int fh = (Integer) font.invoke(null, 0), h = fh + 1 & -2, q = 611 - (226 + fh + h) >> 2, w = (h >> 1) + 1 & -2;
		// With fh = 16, y = 132 + 226 + 88 + 16 + 44 + 8 = 514 and span = 56.
		int y = (q * 3 >> 1) + 226 + q / 2 * 2 + fh + (q >> 1) + h / 2, span = h * 3 + (h >> 1);
		// With fh = 16, left = 180 - 28 + 4 = 156 and right = 156 - 8 + 56 = 204.
		int left = 180 - (span >> 1) + w / 2, right = left - w + span;
		until(() -> num("levelNumber") == 2, () -> press(RIGHT));
		// Right, right, left ends on 2 only if the second right goes no further than maxLevel 3.
		tap(right, y);
		tap(right, y);
		tap(left, y);
		assertEquals(2, num("levelNumber"));
		press(LEFT);
		press(LEFT);
		// Two lefts stop at level 1, so one right comes back to 2.
		tap(right, y);
		assertEquals(2, num("levelNumber"));
		await(() -> onMap());
		// the stage stars: stage 1 earlier (sprite 289), stage 2 current and stage 3 later (288)
		GameHarness.nextFrame();
		int star = (q * 3 >> 1) + 212 + q / 2;
		// Stars are 28 px apart at x 121, 149 and 177. The first differs from the second, and the
		// third matches the second.
		assertNotEquals(GameHarness.pixel(121, star), GameHarness.pixel(149, star));
		assertEquals(GameHarness.pixel(149, star), GameHarness.pixel(177, star));
		tap(180, 100);
		await(() -> state() == 6 && num("dialogMode") == 4 && num("storyTextDelay") == 0);
		// (20, 630) is the left soft key.
		tap(20, 630);
		await(() -> state() == 9);
		press(FIRE);
		await(() -> state() == 1);
		assertEquals(2, num("levelNumber"));
		assertDealt();
		toMenu(true);
		// Item 0 continues at level 3, kept in the stores from the first session.
		choose(0, () -> state() == 7);
		assertEquals(3, num("levelNumber"));
		assertFalse(mapToPlay());
		assertDealt();
	}

	// Cursor by arrows and digits 1 3 7 9; select by tap, swap by arrow and fire; the match clears and scores; the
	// clock runs; the reminder of cells left; a hint after 10 s idle
	@Test
	public void playALevel() throws Exception {
		newGame(1, false);
		mapToPlay();
		// Each entry is {key, row, col}, and the cursor starts at (4, 4). '1' and '9' step up-left
		// and down-right; '3' and '7' step up-right and down-left.
		int[][] moves = {{RIGHT, 4, 5}, {DOWN, 5, 5}, {'1', 4, 4}, {'3', 3, 5}, {'7', 4, 4}, {'9', 5, 5}, {UP, 4, 5},
				{LEFT, 4, 4}};
		for (int[] m : moves) {
			press(m[0]);
			await(() -> num("cursorRow") == m[1] && num("cursorCol") == m[2]);
		}
		int time = num("timeElapsed");
		// The clock has run at least 0.5 s of play.
		await(() -> num("timeElapsed") >= time + 500);
		swap(findMove());
		int pressed = num("accumulatedDelta");
		await(() -> num("score") > 0 && num("clearedCount") > 0);
		// the first reminder comes after a quarter of the 180 s level
		GameHarness.set("reminderTime", num("accumulatedDelta"));
		await(() -> GameHarness.get("statusText") != null);
		assertEquals(num("targetCount") - num("clearedCount") + " cells left", GameHarness.get("statusText"));
		await(() -> GameHarness.get("statusText") == null);
		await(() -> num("hintRow") >= 0);
		// The hint came no sooner than 10 s after the move.
		assertTrue(num("accumulatedDelta") - pressed >= 10000);
	}

	// Clearing the last marked cell wins: progress saved in "ropt", result dialog, map, the next level. Time over
	// (4) there saves nothing; its dialog leads to a retry of that level
	@Test
	public void levelEndsByWinOrTimeOver() throws Exception {
		newGame(1, false);
		mapToPlay();
		int[] m = findMove();
		allButOneCleared(m);
		swap(m);
		await(() -> state() == 3);
		// After level 1 is won, ropt bytes 4 and 5 both hold 2.
		assertEquals(2, ropt(4));
		assertEquals(2, ropt(5));
		await(() -> state() == 9);
		press(FIRE);
		await(() -> state() == 7);
		assertEquals(2, num("levelNumber"));
		await(() -> state() == 9);
		press(FIRE);
		await(() -> state() == 1);
		// the level lasts 180 s (set again if the game thread's own step of the clock overwrote it)
		until(() -> state() == 4, () -> GameHarness.set("timeElapsed", num("timeLimit") - 300));
		await(() -> state() == 9);
		press(FIRE);
		// Its dialog leads through state 0 (restart) to the level dialog again.
		await(() -> state() == 0);
		await(() -> state() == 9);
		press(FIRE);
		await(() -> state() == 1);
		assertEquals(2, num("levelNumber"));
		assertEquals(2, ropt(4));
		// The clock started over for the retry.
		assertTrue(num("timeElapsed") < 5000);
		assertDealt();
	}

	// Winning level 35 ends the game: result dialog, map, then the main menu
	@Test
	public void winningTheLastLevelEndsTheGame() throws Exception {
		newGame(35, false);
		mapToPlay();
		int[] m = findMove();
		allButOneCleared(m);
		// and has brought both goal pieces down
		GameHarness.set("goalTotal", 0);
		swap(m);
		await(() -> state() == 9);
		assertEquals(35, ropt(4));
		press(FIRE);
		await(() -> state() == 7);
		// the main menu: its page is pushed just after inGame goes false
		await(() -> !flag("inGame") && GameHarness.page() == 0);
	}

	// The menu key (or a tap on it) opens the in-game menu and stops the clock; resume; restart level (confirmed)
	// deals it again. (Its item exit game closes the MIDlet; no item leads to the main menu.)
	@Test
	public void inGameMenuResumesAndRestarts() throws Exception {
		newGame(1, false);
		mapToPlay();
		await(() -> num("timeElapsed") > 1000);
		press(MENU);
		// Page 2 is the in-game menu.
		await(() -> !flag("inGame") && GameHarness.page() == 2);
		int time = num("timeElapsed");
		GameHarness.sleep(300);
		// The clock stood still for 300 ms.
		assertEquals(time, num("timeElapsed"));
		// Item 11 resumes.
		choose(11, () -> flag("inGame"));
		await(() -> num("timeElapsed") > time);
		assertEquals(1, state());
		// (340, 630) is the right soft key.
		until(() -> !flag("inGame"), () -> tap(340, 630));
		// Item 12 restarts the level; fire answers its confirmation.
		choose(12, () -> flag("confirmShown"));
		press(FIRE);
		await(() -> state() == 9);
		press(FIRE);
		await(() -> state() == 1);
		assertTrue(num("timeElapsed") < time);
		assertEquals(1, num("levelNumber"));
		assertDealt();
	}

	// Help on: each pop-up shows once (the clock stops under it), marked seen in "ropt" (settings[7..8], bit
	// id - 91), so not in the next session either; help off: none shows
	@Test
	public void helpPopUpsShowOnceAndNotWhenOff() throws Exception {
		toMenu(false);
		choose(1, () -> state() == 7);
		mapToPlay();
		await(() -> state() == 10 && num("helpId") == 91);
		int time = num("timeElapsed");
		GameHarness.sleep(300);
		assertEquals(time, num("timeElapsed"));
		press(FIRE);
		// Pop-up 91 sets bit 91 - 91 = 0 of settings[7].
		await(() -> (ropt(7) & 1) != 0);
		await(() -> state() == 10 && num("helpId") == 96);
		tap(20, 630);
		// 96 - 91 = 5, so the bit is 0x20.
		await(() -> (ropt(7) & 0x20) != 0);
		await(() -> state() == 1);
		toMenu(true);
		choose(1, () -> state() == 7);
		mapToPlay();
		// Both pop-ups were seen, so the second session shows neither within 1 s.
		GameHarness.sleep(1000);
		assertEquals(1, state());
		// help off (options in the in-game menu); the first clear would show pop-up 92
		press(MENU);
		await(() -> !flag("inGame") && GameHarness.page() == 2);
		toggleTips();
		choose(11, () -> flag("inGame"));
		swap(findMove());
		await(() -> num("clearedCount") > 0);
		GameHarness.sleep(500);
		assertEquals(1, state());
		// helpId -1 means no pop-up is open.
		assertEquals(-1, num("helpId"));
	}

	// A pop-up during the deal (100, level 4 has double cells) returns to the deal, which then starts play
	@Test
	public void helpDuringTheDealReturnsToTheDeal() throws Exception {
		newGame(4, true);
		mapToPlay();
		await(() -> state() == 10 && num("helpId") == 100);
		press(FIRE);
		// The deal goes on after pop-up 100, and play then brings pop-up 91.
		await(() -> num("helpId") == 91);
		assertDealt();
	}

	// In play, taps above or right of the board, on the (empty) left soft key or between the soft keys do nothing
	@Test
	public void tapsOffTheBoardDoNothing() throws Exception {
		newGame(2, false);
		mapToPlay();
		// The taps land above the board (y 150), right of it (x 355), on the left soft key and
		// between the soft keys.
		tap(180, 150);
		tap(355, 300);
		tap(20, 630);
		tap(180, 630);
		// A cell tap must still select: none of the taps before left the game in another state.
		tapCell(41);
		await(() -> num("selectedCell") == 41);
		assertTrue(flag("inGame"));
	}
}
