import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

// Board rules: lines, specials and beams, goal pieces, shuffle. Each test plays a level
// from the menu; the boards it writes at rest stand for what a player comes upon by chance.
public class BoardRulesTest {
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE;

	static <T> T get(String name) throws Exception {
		return GameHarness.get(name);
	}

	static int i(String name) throws Exception {
		return GameHarness.<Integer>get(name);
	}

	static boolean on(String name) throws Exception {
		return GameHarness.<Boolean>get(name);
	}

	static void until(GameHarness.Check c) throws Exception {
		GameHarness.waitUntil(c, 20000);
	}

	static void key(int k, GameHarness.Check then) throws Exception {
		GameHarness.press(k);
		until(then);
	}

	static byte[] settings() throws Exception {
		return get("settings");
	}

	// Starts the game, turns the help pop-ups off in Options (they would halt the board), expert
	// mode on if asked, continues at level and waits for play (state 1) at rest
	static void play(int level, boolean expert) throws Exception {
		GameHarness.start();
		until(() -> on("confirmShown"));
		// no sound; a key pressed while the first start still loads is lost, so press until it takes
		for (int n = 0; on("confirmShown"); n++, GameHarness.sleep(300)) {
			assertTrue("sound prompt answered", n < 60);
			GameHarness.press(GameHarness.SOFT_RIGHT);
		}
		// skip the intro, unless a second answer already did
		until(() -> i("keyQueueCount") == 0);
		if (on("showIntro"))
			key(FIRE, () -> !on("showIntro"));
		// the menu empties the key queue once it has loaded
		GameHarness.nextFrame();
		key(DOWN, () -> i("selectedIndex") == 1);
		key(DOWN, () -> i("selectedIndex") == 2);
		key(FIRE, () -> GameHarness.page() == 1);
		key(DOWN, () -> i("selectedIndex") == 1);
		key(DOWN, () -> i("selectedIndex") == 2);
		// The third Options item flips the help pop-ups; settings[6] reads 0 once they are off.
		key(FIRE, () -> settings()[6] == 0);
		if (expert) {
			key(DOWN, () -> i("selectedIndex") == 3);
			// The fourth item turns expert mode on, read back as settings[9] == 1.
			key(FIRE, () -> settings()[9] == 1);
		}
		key(GameHarness.SOFT_RIGHT, () -> GameHarness.page() == 0);
		key(UP, () -> i("selectedIndex") == 1);
		key(UP, () -> i("selectedIndex") == 0);
		// a game saved at this level: reaching level 3 by play takes minutes
		GameHarness.set("maxLevel", level);
		settings()[5] = (byte) level;
		key(FIRE, () -> on("inGame"));
		// map, story screen, level dialog; then the deal
		for (int n = 0; i("gameState") != 1 && i("gameState") != 2; n++, GameHarness.sleep(250)) {
			assertTrue("reached play", n < 80);
			GameHarness.press(FIRE);
		}
		until(BoardRulesTest::rest);
		assertEquals(level, i("levelNumber"));
	}

	// A field of cells[cell], written first when a value is given
	static int f(int cell, String name, int... value) throws Exception {
		// Cell is looked up from the object itself, so the class the game's class loader holds is
		// the one used.
		Object c = GameHarness.<Object[]>get("cells")[cell];
		java.lang.reflect.Field f = c.getClass().getDeclaredField(name);
		f.setAccessible(true);
		if (value.length > 0)
			f.setInt(c, value[0]);
		return f.getInt(c);
	}

	static boolean playable(int cell) throws Exception {
		// Bit 0x10 of cellFlags marks a cell out of play.
		return (GameHarness.<short[]>get("cellFlags")[cell] & 0x10) == 0;
	}

	// Colours with no line and no move: equal colours are five apart in every row and column
	static int base(int cell) {
		// For example, cell 45 (row 5, column 5) is (10 + 5) % 5 = 0 and cell 46 is 1. Row 1 reads
		// 2 3 4 0 1 2 3 4.
		return (2 * (cell >> 3) + (cell & 7)) % 5;
	}

	// Writes the playable cells (row strings, the rows not given are '.'): '.' the pattern colour,
	// a digit that colour, 'r' / 'x' a row / cross special on the pattern colour, '#' a goal piece,
	// '*' left as it is
	static void board(String... rows) throws Exception {
		for (int i = 0; i < 64; i++) {
			char ch = i >> 3 < rows.length ? rows[i >> 3].charAt(i & 7) : '.';
			if (!playable(i) || ch == '*')
				continue;
			int colour = Character.isDigit(ch) ? ch - '0' : ch == '#' ? 11 : base(i);
			// '#' gives frame 18; colours 0..2 give 30, 38, 46; colours 3..6 give 105, 113, 121,
			// 129.
			int frame = ch == '#' ? 18 : colour < 3 ? 30 + 8 * colour : 105 + 8 * (colour - 3);
			// Kinds are 4 for a row special, 3 for a cross, 1 for a goal piece and 0 for a plain
			// tile.
			f(i, "kind", ch == 'r' ? 4 : ch == 'x' ? 3 : ch == '#' ? 1 : 0);
			f(i, "color", colour);
			f(i, "frame", frame);
			f(i, "endFrame", frame);
		}
	}

	// Taps two cells (row * 8 + col) as a player swaps them
	static void swap(int a, int b) throws Exception {
		// Column c is tapped at boardLeft + 23 + 38c and row r at y 191 + 38r. Cell 45 is 213 px
		// right of boardLeft, at y 381.
		int left = i("boardLeft") + 23;
		GameHarness.tap(left + (a & 7) * 38, 191 + (a >> 3) * 38);
		until(() -> i("selectedCell") == a);
		GameHarness.tap(left + (b & 7) * 38, 191 + (b >> 3) * 38);
		until(() -> i("selectedCell") == -1);
	}

	// Cells waiting for removal, being removed or emptied (0x100, 0x40, 0x80)
	static Set<Integer> removing() throws Exception {
		Set<Integer> s = new TreeSet<>();
		for (int i = 0; i < 64; i++)
			if (playable(i) && (f(i, "state") & 0x1c0) != 0)
				s.add(i);
		return s;
	}

	// Playable cells of rows 0..7 and columns 8 + 0..7
	static Set<Integer> lines(int... lines) throws Exception {
		Set<Integer> s = new TreeSet<>();
		for (int l : lines)
			for (int k = 0; k < 8; k++)
				if (playable(l < 8 ? l * 8 + k : k * 8 + l - 8))
					s.add(l < 8 ? l * 8 + k : k * 8 + l - 8);
		return s;
	}

	// Running beams: direction and the row or column they run along, e.g. "+row4", "-col3"
	static Set<String> beams() throws Exception {
		int[] e = get("beams");
		Set<String> s = new TreeSet<>();
		// beams holds 8 slots of 9 ints. A slot runs if e[i] != 0, and the sign of e[i + 3] is its
		// direction. e[i + 8] < 0 means row e[i + 7]; otherwise the beam runs down column e[i +
		// 8].
		for (int i = 0; i < 72; i += 9)
			if (e[i] != 0)
				s.add((e[i + 3] > 0 ? "+" : "-") + (e[i + 8] < 0 ? "row" + e[i + 7] : "col" + e[i + 8]));
		return s;
	}

	// Play waits for the player: nothing swaps, falls, goes, reveals, shuffles or beams
	static boolean rest() throws Exception {
		// A shuffleCount of 0 or more counts as a shuffle under way.
		if (i("gameState") != 1 || on("fallingPending") || i("shuffleCount") >= 0 || !beams().isEmpty())
			return false;
		for (int i = 0; i < 64; i++)
			if (playable(i) && (f(i, "state") & 0x7f2) != 0)
				return false;
		return true;
	}

	// True when swapping two neighbouring tiles (goal pieces never move) makes a line of three
	static boolean hasMove() throws Exception {
		int[] c = new int[64];
		for (int i = 0; i < 64; i++)
			c[i] = playable(i) && f(i, "kind") != 1 && f(i, "kind") != 2 ? f(i, "color") : -1 - i;
		// Each pair is tried once: the right neighbour (in column 7 j stays i and is skipped) and
		// the cell below (none in row 7).
		for (int i = 0; i < 64; i++)
			for (int j : new int[] {(i & 7) < 7 ? i + 1 : i, i < 56 ? i + 8 : i})
				if (j != i && c[i] >= 0 && c[j] >= 0) {
					int t = c[i];
					c[i] = c[j];
					c[j] = t;
					// Both moved cells are checked along both axes, since either may now sit in a
					// line.
					boolean line = run(c, i, 1) >= 3 || run(c, i, 8) >= 3 || run(c, j, 1) >= 3 || run(c, j, 8) >= 3;
					// The swap is undone before any return, so later pairs see the board as it was
					// read.
					c[j] = c[i];
					c[i] = t;
					if (line)
						return true;
				}
		return false;
	}

	static int run(int[] c, int i, int d) {
		int n = 1;
		// For d = 1 the row test stops a run wrapping into the next row; for d = 8 the 0..63
		// bounds end it.
		for (int k = i - d; k >= 0 && (d == 8 || k >> 3 == i >> 3) && c[k] == c[i]; k -= d)
			n++;
		for (int k = i + d; k < 64 && (d == 8 || k >> 3 == i >> 3) && c[k] == c[i]; k += d)
			n++;
		return n;
	}

	static void cursorTo(int row, int col) throws Exception {
		// Rows are walked first, then columns, one key per step. A key the game drops makes the
		// wait fail after 20 s.
		while (i("cursorRow") != row || i("cursorCol") != col) {
			int r = i("cursorRow"), c = i("cursorCol");
			key(r > row ? UP : r < row ? DOWN : c > col ? LEFT : RIGHT, () -> i("cursorRow") != r || i("cursorCol") != c);
		}
	}

	@Test
	public void lineOfThreeClearsAndScoresElseTheSwapIsUndone() throws Exception {
		play(1, false);
		// Colour 2 sits at row 1, columns 1 and 2, and at row 2, column 3; every other cell
		// follows the pattern.
		board("........", ".22.....", "...2....");
		int s0 = i("score");
		// by keys: (5,5) with (5,6) makes no line: the tiles trade places, then go back
		cursorTo(5, 5);
		key(FIRE, () -> i("selectedCell") == 45);
		key(RIGHT, () -> i("cursorCol") == 6);
		GameHarness.press(FIRE);
		// First the traded colours show, then the pattern again, with 45 back to 0 and 46 back to
		// 1.
		until(() -> f(45, "color") == base(46) && f(46, "color") == base(45));
		until(() -> f(45, "color") == base(45) && f(46, "color") == base(46) && rest());
		assertEquals(s0, i("score"));
		// by taps: (1,3) with (2,3) lines up row 1, columns 1..3: they go, 50 points
		swap(11, 19);
		// Cells 9, 10 and 11 are row 1, columns 1..3.
		until(() -> removing().equals(new TreeSet<>(Arrays.asList(9, 10, 11))));
		assertEquals(s0 + 50, i("score"));
	}

	@Test
	public void runsOfFourAndFiveEarnSpecialsAndAMatchedCrossClearsItsRowAndColumn() throws Exception {
		play(1, true); // expert: points count half as much again
		// a run of four (row 2) earns a row special where the moved tile lands; 100 points
		board("........", "........", ".11.1...", "...1....");
		int s0 = i("score");
		// Tile 27 (colour 1) moves up to 19, which joins row 2, columns 1, 2 and 4, into four.
		swap(27, 19);
		until(() -> f(19, "kind") == 4);
		// 100 points times 1.5 in expert mode.
		assertEquals(s0 + 150, i("score"));
		until(BoardRulesTest::rest);
		// a run of five (row 4) earns a cross special; 150 points
		board("........", "........", "........", "........", ".00.00..", "...0....");
		int s1 = i("score");
		// Tile 43 moves up to 35 and fills row 4, columns 1..5; 150 times 1.5 is 225.
		swap(43, 35);
		until(() -> f(35, "kind") == 3);
		assertEquals(s1 + 225, i("score"));
		until(BoardRulesTest::rest);
		// the cross in a line of three: beams run both ways along its row and column, which go
		// with it; 50 + 1000 points
		board("........", "........", "........", "....0...", "..0*....");
		int s2 = i("score");
		// '*' keeps the cross earned at 35. Tile 28 (colour 0) moves down to 36, which lines up
		// row 4, columns 2..4, with the cross.
		swap(28, 36);
		until(() -> beams().equals(new TreeSet<>(Arrays.asList("+row4", "-row4", "+col3", "-col3"))));
		until(() -> removing().equals(lines(4, 8 + 3)));
		// 50 and 1000 points, each times 1.5.
		assertEquals(s2 + 75 + 1500, i("score"));
	}

	@Test
	public void swappedRowSpecialClearsItsRowAndAChainOfTwelveEarnsTheRandomClear() throws Exception {
		play(1, false);
		// the row special swapped to (4,2): beams both ways, row 4 goes, 700 points; the wave sets
		// off the cross at (4,5), whose column sets off the row special at (2,5): 15 cells in all
		board("........", "........", ".....r..", "........", ".r...x..");
		int s0 = i("score");
		// The row special at 33 (4,1) moves to 34, with the cross at 37 and the other row special
		// at 21.
		swap(33, 34);
		until(() -> beams().equals(new TreeSet<>(Arrays.asList("+row4", "-row4"))));
		until(() -> removing().equals(lines(4)));
		assertEquals(s0 + 700, i("score"));
		until(() -> f(34, "kind") == 5);
		until(BoardRulesTest::rest);
		// swapped, the random-clear special goes with one plain tile of each other row; 3000 points
		board("........", "........", "........", "........", "..*.....");
		int s1 = i("score");
		// '*' keeps the kind-5 tile at 34; its partner is cell 26.
		swap(34, 26);
		until(() -> {
			Set<Integer> rows = new TreeSet<>();
			for (int i : removing())
				rows.add(i >> 3);
			return removing().contains(26) && removing().size() == 6 && rows.size() == 6;
		});
		assertEquals(s1 + 3000, i("score"));
	}

	@Test
	public void goalPieceNeverSwapsAndIsCountedOffAtTheBottom() throws Exception {
		play(3, false); // level 3 brings one goal piece down
		// The goal piece is at (6,3), cell 51; colour 3 sits at row 7, columns 1, 2 and 4.
		board("........", "........", "........", "........", "........", "........", "...#....", ".33.3...");
		assertEquals(1, i("goalTotal"));
		// by keys: the goal piece cannot be picked, nor swapped with a picked neighbour
		cursorTo(6, 3);
		// Fire on the goal piece picks nothing, so selectedCell stays -1 after the cursor moves
		// on.
		GameHarness.press(FIRE);
		key(RIGHT, () -> i("cursorCol") == 4);
		assertEquals(-1, i("selectedCell"));
		key(FIRE, () -> i("selectedCell") == 52);
		key(LEFT, () -> i("cursorCol") == 3);
		// Fire on the goal piece while 52 is picked neither swaps nor changes the pick.
		GameHarness.press(FIRE);
		key(RIGHT, () -> i("cursorCol") == 4);
		assertEquals(52, i("selectedCell"));
		assertEquals(0, (f(51, "state") | f(52, "state")) & 2);
		assertEquals(1, f(51, "kind"));
		// Fire on the picked cell itself lets it go.
		key(FIRE, () -> i("selectedCell") == -1);
		// row 7, columns 1..3 go: the goal piece drops to the lowest cell, is counted off and leaves
		swap(59, 60);
		until(() -> i("goalTotal") == 0);
		until(() -> {
			for (int i = 0; i < 64; i++)
				if (f(i, "kind") == 1)
					return false;
			return true;
		});
	}

	// Plays the swap from the setup, then writes rows while the new tiles still fall, as if they
	// had come out so (the game checks the board once they land); again if that was too late
	static void fallInto(String[] setup, int a, int b, String... rows) throws Exception {
		// At most four tries: a fourth one that comes too late fails the test.
		for (int n = 0; ; n++) {
			board(setup);
			swap(a, b);
			// The cleared cells are empty and new tiles are falling; this is the moment to write
			// the board.
			until(() -> on("fallingPending") && removing().isEmpty());
			board(rows);
			// Tiles still falling after the write means the game checks the board as written.
			if (on("fallingPending"))
				return;
			assertTrue("wrote the board in time", n < 3);
			until(BoardRulesTest::rest);
		}
	}

	// The board comes to rest and stays so: no "no moves" message, no shuffle
	static void noShuffle() throws Exception {
		until(BoardRulesTest::rest);
		// rest() must still hold after 300 ms, with hintId not 2.
		GameHarness.sleep(300);
		assertTrue(rest());
		assertTrue(i("hintId") != 2);
	}

	@Test
	public void boardWithNoMoveLeftShufflesUntilItHasOne() throws Exception {
		play(3, false);
		// one move left, into the middle of a line down column 0, then along row 7: no shuffle
		String[] column = {"3.......", ".3......", "3......."};
		String[] row = {"........", "........", "........", "........", "........", "........", ".3......", "3.3....."};
		// Swapping 19 and 20 completes column 3, rows 0..2. The column board leaves one move: 9 to
		// 8, which completes column 0.
		fallInto(new String[] {"...3....", "...3....", "....3..."}, 19, 20, column);
		noShuffle();
		// The row board's one move is 49 down to 57, which completes row 7, columns 0..2.
		fallInto(column, 8, 9, row);
		noShuffle();
		// no move but one that would swap the goal piece at (4,3): "no moves" shows, the board
		// shuffles until it has a move
		fallInto(row, 49, 57, "........", "........", "...2....", "...2....", "...#2...");
		// That swap is 35 with 36, bringing colour 2 under cells 19 and 27.
		until(() -> i("hintId") == 2);
		until(BoardRulesTest::rest);
		assertTrue(hasMove());
	}
}
