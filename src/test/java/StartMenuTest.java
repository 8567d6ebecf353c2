import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// The game's loading code reads its resources; start, intro and menus, through MainMidlet in the
// emulator.
public class StartMenuTest {
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, SOFT_RIGHT = GameHarness.SOFT_RIGHT;
	// the menu background's sky (top) and the wooden bar along its bottom
	static final int SKY = 0x027AD1, BAR = 0x734921;

	/**
	 * Reads a field of the running game by name. The result is cast to whatever the caller assigns
	 * it to, so a wrong type fails at that use with a ClassCastException.
	 */
	static <V> V get(String name) throws Exception {
		return GameHarness.get(name);
	}

	static void until(GameHarness.Check c) throws Exception {
		// Every wait in these tests is bounded at 15000 ms.
		GameHarness.waitUntil(c, 15000);
	}

	static void press(int key) throws Exception {
		GameHarness.press(key);
	}

	// Waits until the page lists these items (the loop builds the list after leaving the intro)
	static void items(int... expected) throws Exception {
		// menuItems can hold more entries than the page shows, so only its first itemCount entries
		// are compared.
		until(() -> Arrays.equals(expected, Arrays.copyOf((int[]) get("menuItems"), (Integer) get("itemCount"))));
	}

	static int fontHeight() throws Exception {
		return ((Font) get("smallFont")).getHeight();
	}

	// Waits for the sound question, then for a frame of the game loop (the loop empties the key
	// queue as it starts, so a key sent before is lost)
	static void question() throws Exception {
		until(() -> get("confirmShown"));
		GameHarness.nextFrame();
	}

	// Starts the game, answers yes to the sound question and skips the intro
	static void toMenu(String... props) throws Exception {
		GameHarness.start(props);
		question();
		press(FIRE);
		// The first FIRE answers the question. Waiting for the intro to start and the question to
		// go makes the second FIRE reach the intro rather than the question.
		until(() -> (Boolean) get("introStarted") && !(Boolean) get("confirmShown"));
		press(FIRE);
		until(() -> !(Boolean) get("showIntro") && (Integer) get("itemCount") > 0);
		// the menu empties the key queue once it has loaded
		GameHarness.nextFrame();
	}

	// Moves the selection to index i with the down key and selects it
	static void choose(int i) throws Exception {
		while ((Integer) get("selectedIndex") != i) {
			// s is taken before the press, so the wait below sees this press handled before the
			// next one is sent.
			int s = get("selectedIndex");
			press(DOWN);
			until(() -> (Integer) get("selectedIndex") != s);
		}
		press(FIRE);
	}

	// Waits for the loop's pass over a pointer release (that pass moves the selection to the
	// tapped row, after any key of the same pass)
	static void released() throws Exception {
		GameHarness.sync();
		until(() -> !(Boolean) get("pointerEventPending") && !(Boolean) get("pointerEventThisPass"));
	}

	static void tap(int x, int y) throws Exception {
		GameHarness.tap(x, y);
		released();
	}

	// Waits until the game has laid out a text that starts with prefix
	static void text(String prefix) throws Exception {
		until(() -> (Boolean) get("layoutReady") && ((String) get("currentText")).startsWith(prefix));
	}

	static int record(String store) throws Exception {
		// Reads the first int of record 1 of the store. For "4200" that is the top score, 1000000
		// in the default table.
		return new DataInputStream(new ByteArrayInputStream(GameHarness.record(store, 1))).readInt();
	}

	// Turns the emulated screen to w x h, as the emulator's resize does
	static void resize(int w, int h) throws Exception {
		J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		d.setDisplayRectangle(new Rectangle(0, 0, w, h));
		d.setDisplayPaintable(new Rectangle(0, 0, w, h));
		GameHarness.display().sizeChanged();
		GameHarness.sync();
	}

	@Test
	public void gameReadsEachResource() throws Exception {
		GameHarness.start();
		question();
		// "i": 10 sound types, 551 shorts, 24 ints
		short[] shorts = get("dataTable");
		// These values follow GenData. Type 3 is a WAV. Short 550 is the label of item 21 (44).
		// Int 23 is the length of sound 9, one 1644-byte WAV.
		assertEquals(3, ((byte[]) get("soundTypes"))[9]);
		assertEquals(551, shorts.length);
		assertEquals(44, shorts[550]);
		assertEquals(1644, ((int[]) get("constants"))[23]);
		// "l": every label
		for (String s : (String[]) get("labels"))
			assertNotNull(s);
		assertEquals("Turn sound on?", get("confirmText"));
		// "p": palette 0, entry 1 red
		assertEquals((short) 0xF800, ((short[][]) get("palettes"))[0][1]);
		// "g0": the 302 slots, the world map (sprite 281) at its size
		Object[] images = get("images");
		for (int i = 0; i < 302; i++)
			assertNotNull("slot " + i, images[i]);
		// Short 92 + id is the image slot of sprite id, so this is sprite 281's image.
		assertEquals(218, ((Image) images[shorts[92 + 281]]).getWidth());
		// "b0": the world table now, the levels once a game starts
		int[] worlds = get("worldTable");
		assertEquals(0x7DBA45, worlds[3]);
		// Each world has 12 ints, so 6 * 12 + 6 is world 7's sky bottom colour.
		assertEquals(0xFFD8A0, worlds[6 * 12 + 6]);
		// "s" is read by loadSounds, but the emulator makes no player without an audio device:
		// nothing of it is left to check
		press(FIRE);
		until(() -> get("introStarted"));
		press(FIRE);
		until(() -> (Integer) get("itemCount") > 0);
		// Position 1 is New game. The level table is only read once a game starts.
		choose(1);
		until(() -> get("levelConfig") != null);
		short[] levels = get("levelConfig");
		// Short 6 is row 1 of level 1's board (shape B, 0x1554). 34 * 13 + 3 is level 35's
		// seconds, 130.
		assertEquals(0x1554, levels[6]);
		assertEquals(130, levels[34 * 13 + 3]);
	}

	@Test
	public void startAsksForSoundShowsIntroThenMenu() throws Exception {
		GameHarness.start();
		question();
		assertTrue(get("showIntro"));
		// settings[0] is the sound flag, 0 until the question is answered. After yes it is 1 and
		// the volume, settings[2], is 32.
		assertEquals(0, ((byte[]) get("settings"))[0]);
		press(FIRE);
		until(() -> get("introStarted"));
		byte[] settings = get("settings");
		assertEquals(1, settings[0]);
		assertEquals(32, settings[2]);
		// the intro sends its walkers in; a key leads to the main menu
		until(() -> (Integer) get("eventCount") > 1);
		press(FIRE);
		until(() -> !(Boolean) get("showIntro"));
		// This is the main page with item 16 left out, since no property was given.
		items(0, 1, 2, 3, 4, 6, 5);
		assertEquals(0, GameHarness.page());
		// its background: sky, the bar along the bottom, a walker that moves on
		int step = get("demoStep");
		// demoStep is read before the wait, so the wait also proves the walker moves on. (180,
		// 636) lies in the bottom bar of the 360x640 screen.
		until(() -> (Integer) get("demoStep") > step && GameHarness.pixel(5, 5) == SKY && GameHarness.pixel(180, 636) == BAR);
	}

	@Test
	public void menuNavigationByKeysAndTaps() throws Exception {
		toMenu();
		// keys: Options opens its page, back returns to the same item
		choose(2);
		until(() -> GameHarness.page() == 1);
		press(SOFT_RIGHT);
		until(() -> GameHarness.page() == 0 && (Integer) get("selectedIndex") == 2);
		// taps: a row (About) opens its page, the right soft key goes back
		tap(180, 137 + 5 * fontHeight() + fontHeight() / 2);
		until(() -> GameHarness.page() == 3);
		// (350, 630) lies over the right soft key and (10, 630) over the left one.
		tap(350, 630);
		until(() -> GameHarness.page() == 0);
		// Exit game asks first: no keeps the game; back on the main menu asks too, and yes (a tap
		// on the left soft key) ends the MIDlet
		choose(6);
		until(() -> (Boolean) get("confirmShown") && "Exit game?".equals(get("confirmText")));
		press(SOFT_RIGHT);
		until(() -> !(Boolean) get("confirmShown"));
		assertFalse(GameHarness.exited());
		press(SOFT_RIGHT);
		until(() -> get("confirmShown"));
		GameHarness.tap(10, 630);
		until(GameHarness::exited);
	}

	@Test
	public void optionsAreSavedAndRestored() throws Exception {
		toMenu();
		choose(2);
		until(() -> GameHarness.page() == 1);
		// s is the game's own settings array, so the waits below see its changes without reading
		// the field again.
		byte[] s = get("settings");
		// volume by keys: right and left step by 8, select turns the sound off and on
		press(RIGHT);
		until(() -> s[2] == 40);
		press(LEFT);
		press(LEFT);
		until(() -> s[2] == 24);
		press(FIRE);
		until(() -> s[2] == 0 && s[0] == 0);
		press(FIRE);
		until(() -> s[2] == 64 && s[0] == 1);
		// volume by dragging along the 90-px bar after the label
		int label = ((Font) get("smallFont")).stringWidth("Volume : ");
		// The label and the bar are centred on x 180 as one piece, with the bar after the label.
		// For a 60-px label: 180 - 75 + 60 = 165, so the bar runs from 165 to 255 and bar + 45 is
		// its middle.
		int bar = 180 - (label + 90 >> 1) + label, y = 137 + fontHeight() / 2;
		// (a finger moves a little as it lands; the slider is read on the pass after a pointer
		// event, which can come before the press itself is queued)
		GameHarness.display().pointerPressed(bar + 45, y);
		GameHarness.display().pointerDragged(bar + 45, y);
		until(() -> s[2] == 40);
		GameHarness.display().pointerDragged(bar + 5, y);
		until(() -> s[2] == 8);
		GameHarness.display().pointerReleased(bar + 5, y);
		released();
		// vibration, tips (help pop-ups) and mode
		choose(1);
		until(() -> s[1] == 0);
		choose(2);
		until(() -> s[6] == 0);
		choose(3);
		// Mode sets settings[9] and switches item 21's label (short 550) from 44 to 45.
		until(() -> s[9] == 1 && ((short[]) get("dataTable"))[550] == 45);
		// The "ropt" record holds the settings bytes exactly as they are.
		assertArrayEquals(s, GameHarness.record("ropt", 1));
		// the next start restores them; the volume comes back once sound is turned on
		GameHarness.restart();
		question();
		byte[] r = get("settings");
		// sound (off until the question), vibration, tips, mode
		assertArrayEquals(new byte[] {0, 0, 0, 1}, new byte[] {r[0], r[1], r[6], r[9]});
		press(FIRE);
		until(() -> r[0] == 1 && r[2] == 8);
		press(FIRE);
		// The mode's label comes back with the mode.
		until(() -> !(Boolean) get("showIntro") && ((short[]) get("dataTable"))[550] == 45);
	}

	@Test
	public void highScoresHelpAndAbout() throws Exception {
		toMenu();
		// high scores: the default table, saved in record "4200"
		choose(4);
		// Position 4 of the main page is item 4, High scores.
		until(() -> GameHarness.page() == 4);
		text("\0241 I\0251000000\0242 II\025800000");
		assertEquals(1000000, record("4200"));
		press(SOFT_RIGHT);
		until(() -> GameHarness.page() == 0);
		// reset asks first: no keeps the table, yes restores the defaults
		int[] scores = get("highScoreValues");
		// highScoreValues is the game's live table. This write shows whether no keeps it and yes
		// puts the defaults back.
		scores[0] = 123; // stands for a score a player got: that takes a long game
		choose(2);
		until(() -> GameHarness.page() == 1);
		// Position 4 of the options page is item 7, Reset high scores.
		choose(4);
		until(() -> get("confirmShown"));
		press(SOFT_RIGHT);
		until(() -> !(Boolean) get("confirmShown"));
		assertEquals(123, scores[0]);
		// FIRE on the still-selected reset row asks again, and the next FIRE answers yes.
		press(FIRE);
		until(() -> get("confirmShown"));
		press(FIRE);
		until(() -> scores[0] == 1000000 && record("4200") == 1000000);
		press(SOFT_RIGHT);
		until(() -> GameHarness.page() == 0);
		// help scrolls by keys and by the arrows at the bottom
		choose(3);
		// Position 3 is item 3, Help.
		until(() -> GameHarness.page() == 5);
		text("Swap two neighbouring tiles");
		press(DOWN);
		press(DOWN);
		until(() -> (Integer) get("listScroll") == 2);
		press(UP);
		until(() -> (Integer) get("listScroll") == 1);
		// (180, 636) hits the arrow that scrolls down, and (180, 611) the one that scrolls up.
		tap(180, 636);
		until(() -> (Integer) get("listScroll") == 2);
		tap(180, 611);
		until(() -> (Integer) get("listScroll") == 1);
		press(SOFT_RIGHT);
		until(() -> GameHarness.page() == 0);
		// about
		choose(5);
		// Position 5 is item 6, About.
		until(() -> GameHarness.page() == 3);
		text("Puzzle\nSwap tiles to make lines of three.\n\nVersion 1.0");
	}

	@Test
	public void moreGamesFollowsTheProperty() throws Exception {
		// without the property the item is hidden
		toMenu();
		// Short 529 is item 16's flag (463 + 16 * 4 + 2). The data stores 0 there, and 2 marks the
		// item hidden.
		assertEquals(2, ((short[]) get("dataTable"))[529]);
		items(0, 1, 2, 3, 4, 6, 5);
		// with it the item shows after Help; selecting it hands the link to the phone and the game
		// closes (the emulator's platformRequest returns false: it need not exit first)
		toMenu("X-Mrg-GMG-URL", "http://example.com/games");
		items(0, 1, 2, 3, 16, 4, 6, 5);
		// With the property set, position 4 is item 16.
		choose(4);
		until(GameHarness::exited);
	}

	@Test
	public void pauseResumeAndLandscape() throws Exception {
		toMenu();
		choose(1);
		until(() -> (Boolean) get("inGame") && (Integer) get("gameState") == 7);
		// landscape: "Orientation not supported" on black, the game leaves for its menu and takes
		// no keys; portrait resumes
		resize(640, 360);
		until(() -> (Boolean) get("landscapePaused") && !(Boolean) get("inGame") && GameHarness.page() == 2 && GameHarness.pixel(5, 5) == 0);
		press(DOWN);
		// A key that must have no effect can only be checked after a fixed wait.
		GameHarness.sleep(200);
		assertEquals(0, (int) get("selectedIndex"));
		resize(360, 640);
		until(() -> !(Boolean) get("landscapePaused") && GameHarness.pixel(5, 5) == SKY);
		press(DOWN);
		until(() -> (Integer) get("selectedIndex") == 1);
		// On the in-game menu (page 2) the right soft key goes back to the game.
		press(SOFT_RIGHT);
		until(() -> get("inGame"));
		// the phone pauses the MIDlet (the emulator does on minimise): the game leaves for its
		// menu and sleeps, and runs again on resume
		MIDletAccess app = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		// pauseApp runs on this thread, so its effect is asserted without a wait. After startApp,
		// the return to the loop is waited for.
		app.pauseApp();
		assertTrue((Boolean) get("paused"));
		assertFalse((Boolean) get("inGame"));
		app.startApp();
		GameHarness.sync();
		until(() -> !(Boolean) get("paused") && GameHarness.page() == 2);
		press(SOFT_RIGHT);
		until(() -> get("inGame"));
	}
}
