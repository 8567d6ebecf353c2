import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// Writes the game's resources i, b0, l, p, g0 and s into src/main/resources.
// Run from the repository root:
//   java tools/GenData.java
// The art is blank placeholders (one flat colour per frame) and the clips are silent.
public class GenData
{
	// "i" header: type of sound 0..9 (0 = none, 3 = wav)
	static final int[] SOUND_TYPES = {0, 0, 0, 0, 3, 3, 0, 0, 0, 3};

	// "i" shorts 0..74: key lists (MIDP key code + 10; UP 9, DOWN 8, LEFT 7, RIGHT 6, FIRE 5,
	// left soft 4, right soft 3, '0'..'9' 58..67, '*' 52, '#' 45, pointer 57, synthetic taps 68..73)
	static final int[] KEYS = {
		9, 60, 68, 9, 9,            // 0: up
		8, 66, 69, 8, 8,            // 5: down
		7, 62, 70, 7, 7,            // 10: left
		6, 64, 71, 6, 6,            // 15: right
		59, 59,                     // 20: up-left ('1')
		61, 61,                     // 22: up-right ('3')
		65, 65,                     // 24: down-left ('7')
		67, 67,                     // 26: down-right ('9')
		5, 63, 5, 5, 5, 5,          // 28: select/swap tile
		52, 45,                     // 34: no-op in game state 1
		3, 73,                      // 36: in-game menu
		9, 60, 68, 9,               // 38: menu previous
		8, 66, 69, 8,               // 42: menu next
		5, 63, 4, 72, 5, 5, 5, 5,   // 46: select
		3, 73,                      // 54: back
		5, 63, 4, 3, 57, 72, 73, 58, // 56: any key
		6, 64, 71, 6,               // 64: slider +1
		7, 62, 70, 7,               // 68: slider -1
		0, 0, 0                     // 72: not read
	};

	// shorts 75..79: string-load gate (label index that is non-null once "l" is loaded)
	static final int[] STRING_GATE = {0, 0, 0, 0, 0};

	// shorts 80..91: first image slot of sprite groups 0..11 (everything is in group 0)
	static final int[] GROUP_SLOTS = {0, 302, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	// shorts 382..395: sounds per group (2), first sound per group (2), player slot of sounds 0..9
	static final int[] SOUND_TABLE = {10, 0, 0, 0, 3, 3, 3, 3, 0, 1, 3, 3, 3, 2};

	// shorts 396..451: menu page records: type, title label, count/action, entries or text
	static final int[] PAGES = {
		0, 0, 8, 0, 1, 2, 3, 4, 6, 5, -1,  // R 0: page 0, main (item 16 goes in after item 3)
		0, 15, 5, 8, 10, 17, 21, 7,        // R 11: page 1, options
		0, 32, 5, 11, 12, 2, 3, 5,         // R 19: page 2, in-game
		1, 19, 1, 33,                      // R 27: page 3, about (label 33)
		1, 17, 2, 0,                       // R 31: page 4, high scores (score set 0)
		2, -1, 0, 0,                       // R 35: page 5, help (scrolling; its text starts at the top)
		1, 27, 1, 34,                      // R 39: page 6, more games (label 34)
		1, -1, 0, 0,                       // R 43: pages 7..10, empty
		0, 0, 0, 0, 0, 0, 0, 0, 0          // unused
	};

	// shorts 452..462: record offset R of pages 0..10
	static final int[] PAGE_OFFSETS = {0, 11, 19, 27, 31, 35, 39, 43, 43, 43, 43};

	// shorts 463..550: items 0..21: type, param, flag, label
	static final int[][] ITEMS = {
		{3, 0, 0, 13}, // 0 Continue
		{3, 0, 0, 14}, // 1 New game
		{1, 1, 0, 15}, // 2 Options: page 1
		{1, 5, 0, 16}, // 3 Help: page 5
		{1, 4, 0, 17}, // 4 High scores: page 4
		{2, 1, 0, 18}, // 5 Exit game (confirm)
		{1, 3, 0, 19}, // 6 About: page 3
		{2, 1, 0, 21}, // 7 Reset high scores (confirm)
		{5, 0, 0, 22}, // 8 Volume slider (settings[2])
		{2, 1, 0, 23}, // 9 Turn sound on (confirm, at startup)
		{4, 1, 0, 24}, // 10 Vibration toggle (settings[1])
		{3, 0, 0, 25}, // 11 Resume game
		{3, 1, 0, 26}, // 12 Restart level (confirm)
		{2, 0, 0, 7},  // 13 Back
		{2, 0, 0, 3},  // 14 Yes
		{2, 0, 0, 4},  // 15 No
		{1, 6, 0, 27}, // 16 More games: page 6
		{4, 6, 0, 28}, // 17 Tips toggle (settings[6])
		{0, 0, 2, 1},  // 18 unused, hidden
		{0, 0, 2, 1},  // 19 unused, hidden
		{0, 0, 2, 1},  // 20 unused, hidden
		{3, 0, 0, 44}  // 21 Mode toggle (settings[9]), label 44/45
	};

	// "i" ints: 0 = offset of the strings in "l", 4+i = offset of sound i in "s", 14+i = its length
	static final int[] CONSTANTS = {
		0, 0, 0, 0,
		0, 0, 0, 0, 0, 1644, 3288, 3288, 3288, 3288,
		0, 0, 0, 0, 1644, 1644, 0, 0, 0, 1644
	};

	// "b0" levels 1..35: drop items kind 1, kind 2, colours, seconds, spawn columns, board shape
	static final int[][] LEVELS = {
		{0, 0, 5, 180, 126, 'B'}, {0, 0, 5, 180, 255, 'A'}, {1, 0, 5, 170, 255, 'A'},
		{0, 0, 5, 180, 255, 'C'}, {0, 1, 5, 170, 255, 'D'}, {1, 1, 5, 160, 255, 'A'},
		{1, 0, 5, 170, 255, 'C'}, {0, 0, 6, 180, 126, 'B'}, {0, 1, 6, 170, 255, 'D'},
		{1, 0, 5, 170, 255, 'E'}, {1, 1, 6, 180, 255, 'C'}, {0, 1, 6, 160, 255, 'A'},
		{0, 0, 5, 200, 255, 'F'}, {1, 0, 6, 160, 255, 'D'}, {0, 0, 5, 220, 255, 'G'},
		{1, 1, 6, 170, 255, 'E'}, {0, 1, 6, 170, 255, 'C'}, {1, 0, 6, 200, 255, 'F'},
		{1, 1, 6, 150, 255, 'A'}, {0, 1, 6, 220, 255, 'G'}, {1, 1, 6, 150, 255, 'D'},
		{0, 1, 6, 160, 255, 'E'}, {1, 1, 6, 190, 255, 'F'}, {1, 1, 6, 160, 255, 'C'},
		{1, 0, 6, 210, 255, 'G'}, {1, 1, 6, 140, 255, 'A'}, {1, 1, 6, 150, 126, 'B'},
		{0, 1, 6, 180, 255, 'F'}, {1, 1, 6, 150, 255, 'E'}, {1, 1, 6, 200, 255, 'G'},
		{1, 1, 6, 150, 255, 'C'}, {1, 1, 6, 140, 255, 'D'}, {1, 1, 6, 170, 255, 'F'},
		{1, 1, 6, 190, 255, 'G'}, {1, 1, 6, 130, 255, 'A'}
	};

	// board shapes A..G: rows 0..7, 2 bits per cell (column 0 in bits 15-14), value = layers
	static final int[][] SHAPES = {
		{0x5555, 0x5555, 0x5555, 0x5555, 0x5555, 0x5555, 0x5555, 0x5555}, // A full
		{0x0000, 0x1554, 0x1554, 0x1554, 0x1554, 0x1554, 0x1554, 0x0000}, // B centre 6x6
		{0x5555, 0x5555, 0x5AA5, 0x5AA5, 0x5AA5, 0x5AA5, 0x5555, 0x5555}, // C double centre
		{0x0550, 0x1554, 0x5555, 0x5555, 0x5555, 0x5555, 0x1554, 0x0550}, // D rounded
		{0x5555, 0x5555, 0x5415, 0x5415, 0x5415, 0x5415, 0x5555, 0x5555}, // E hole
		{0xAAAA, 0xAAAA, 0xAAAA, 0xAAAA, 0xAAAA, 0xAAAA, 0xAAAA, 0xAAAA}, // F all double
		{0x5555, 0x6AA9, 0x6FF9, 0x6D79, 0x6D79, 0x6FF9, 0x6AA9, 0x5555}  // G rings
	};

	// "b0" worldTable: worlds 1..7: map x, map y, horizon y, ground top, ground bottom, sky top,
	// sky bottom, text colour, reward sprite, scenery style, unused, reward step
	static final int[][] WORLDS = {
		{30, 175, 300, 0x7DBA45, 0x3E7A22, 0x7EC8F0, 0xDDF3FF, 0x1A1A1A, 198, 0, 0, 0},
		{75, 140, 300, 0xE0B060, 0xA0702A, 0xF5C26B, 0xFFF0C8, 0x1A1A1A, 199, 0, 0, 0},
		{40, 100, 300, 0x4A7A30, 0x24461A, 0x5FA86A, 0xCBE8C0, 0xFFFFFF, 200, 0, 0, 0},
		{95, 65, 300, 0x2A6FA8, 0x123A66, 0x3A8FD0, 0xBFE6FF, 0xFFFFFF, 201, 0, 0, 0},
		{150, 95, 300, 0x8A8070, 0x4A4238, 0x8A9CC0, 0xE6ECF5, 0x1A1A1A, 202, 0, 0, 0},
		{185, 140, 300, 0x3C4A3C, 0x1C241C, 0x303848, 0x6A7088, 0xFFFFFF, 203, 0, 0, 0},
		{175, 35, 300, 0x905030, 0x4A2818, 0xE07040, 0xFFD8A0, 0xFFFFFF, 204, 0, 0, 0}
	};

	// "l": the 102 labels
	static final String[] LABELS = {
		"Puzzle", "-", "", "Yes", "No", "%1?", "Select", "Back", "Change", "Exit",
		// 10
		"Resume", "On", "Off", "Continue", "New game", "Options", "Help", "High scores", "Exit game", "About",
		// 20
		"Loading", "Reset high scores", "Volume", "Turn sound on", "Vibration", "Resume game", "Restart level",
		"More games", "Tips", "",
		// 30
		"", "", "Paused", "Puzzle\nSwap tiles to make lines of three.",
		"Visit the web site for more games? The game will close.", "", "", "", "Start", "",
		// 40
		"OK", "", "Menu", "", "Mode: Normal", "Mode: Expert", "World 1", "World 2", "World 3", "World 4",
		// 50
		"World 5", "World 6", "World 7", "World 1: Meadow", "World 2: Desert", "World 3: Forest",
		"World 4: Lake", "World 5: Mountains", "World 6: Storm", "World 7: Castle",
		// 60
		"", "", "", "Skip", "", "", "Version 1.0", "", "", "",
		// 70
		"", "", "", "No moves left: shuffling!", "Progress: %1%",
		"Clear the marked cells before time runs out!", "", "Bonus tile!",
		"Bring the items down to the bottom!", "Bonus!",
		// 80
		"%1 completed!", "Press OK to start", "%1 cells left", "1 cell left",
		"Swap two neighbouring tiles to make a line of three or more of the same colour.",
		"Every tile cleared also clears the marked cell beneath it. Some cells must be cleared more than once.",
		"Clear all marked cells before the time runs out to finish the level. The column on the right shows the time left, and the number above it the marked cells still to clear.",
		"Some levels drop items onto the board: bring them down to the bottom row.",
		"A line of four makes a tile that clears its row; a line of five makes one that clears its row and column. Twelve tiles cleared in one move make a tile that clears tiles all over the board.",
		"Use the arrows or the keys 1-9 to move, and 5 or fire to select and swap. You can also tap the tiles. The right soft key opens the game menu, where you can resume or restart the level.",
		// 90
		"Finish the five levels of a world to move on to the next one. When no move is left, the board is shuffled. Expert mode, in the options, adds a colour and gives half as many points again.",
		"Swap two neighbouring tiles to make a line of three.",
		"Cleared tiles also clear the cell beneath them.", "This tile clears its row.",
		"This tile clears its row and column.", "Bring this item down to the bottom.",
		"Clear all marked cells to finish the level.", "Now bring the items down!",
		"This tile clears tiles all over the board.", "Another item has appeared.",
		// 100
		"Some cells must be cleared more than once.", ""
	};

	// "p": palette 0, entries 1..23 as RGB565 (entry 0 is the transparent one)
	static final int[] PALETTE = {
		0xF800, // 1 red: tile colour 0
		0xFFE0, // 2 yellow: tile colour 1
		0x07E0, // 3 green: tile colour 2
		0x001F, // 4 blue: tile colour 3
		0xF81F, // 5 magenta: tile colour 4
		0x07FF, // 6 cyan: tile colour 5
		0xFC00, // 7 orange: tile colour 6
		0xFFFF, // 8 white: cursor, digits, drop item 1
		0x0000, // 9 black: drop item 2, help arrow, passed map node
		0xC618, // 10 light grey: cleared cell, map node ahead, progress column
		0x8B47, // 11 mid brown: cell counter 1
		0x5A04, // 12 dark brown: cell counter 2
		0x2902, // 13 very dark brown: cell counter 3
		0xF717, // 14 parchment: panel, world map
		0x7244, // 15 wood brown: bars, board frame
		0x3294, // 16 navy: units
		0xE610, // 17 sand: landed pieces, pattern tile
		0x3B25, // 18 dark green: world backdrop
		0x5C67, // 19 grass green: world foreground
		0x8C4F, // 20 stone grey: pillar
		0x649A, // 21 sky blue: intro pictures
		0xFFF4, // 22 pale yellow: hint ring, burst
		0x8410  // 23 mid grey: unknown ids, help overlays
	};

	// "g0": sprite ids first..last: width, height, palette index, transform variant stored after
	// the frame (0 = none, 4 = mirror X, 5 = mirror Y), ring (1 = 3-px border, transparent inside)
	static final int[][] SPRITES = {
		{0, 2, 72, 72, 14, 0, 0},       // panel left cap, right cap, middle
		{3, 3, 72, 40, 15, 0, 0},       // bottom bar piece
		{4, 4, 40, 40, 15, 4, 0},       // bar corner
		{5, 5, 16, 16, 23, 0, 0},       // unknown
		{6, 14, 32, 40, 16, 4, 0},      // unit: paused, walk, carry
		{15, 15, 70, 40, 15, 0, 0},     // board-frame strip
		{16, 16, 42, 20, 15, 0, 0},     // board-frame edge
		{17, 17, 32, 32, 9, 0, 0},      // drop item kind 2
		{18, 18, 32, 32, 8, 0, 0},      // drop item kind 1
		{19, 20, 20, 16, 17, 0, 0},     // landed pieces
		{21, 29, 16, 16, 23, 0, 0},     // unknown
		{30, 37, 36, 36, 1, 0, 0},      // tile colour 0
		{38, 45, 36, 36, 2, 0, 0},      // tile colour 1
		{46, 53, 36, 36, 3, 0, 0},      // tile colour 2
		{54, 61, 44, 44, 22, 0, 1},     // hint ring, sparkle
		{62, 62, 38, 38, 10, 0, 0},     // cell, counter 0
		{63, 63, 38, 38, 11, 0, 0},     // cell, counter 1 (world 1)
		{64, 64, 38, 38, 12, 0, 0},     // cell, counter 2
		{65, 65, 38, 38, 13, 0, 0},     // cell, counter 3
		{66, 67, 38, 38, 23, 0, 0},     // help overlays
		{68, 69, 200, 120, 21, 0, 0},   // intro pictures
		{70, 70, 160, 100, 21, 0, 0},   // intro sliding picture
		{71, 71, 24, 36, 9, 5, 1},      // help-panel arrow
		{72, 72, 62, 46, 8, 0, 1},      // board cursor
		{73, 82, 10, 14, 8, 0, 0},      // HUD digits 0..9
		{83, 94, 16, 16, 23, 0, 0},     // unknown
		{95, 104, 12, 16, 8, 0, 0},     // score-popup digits 0..9
		{105, 112, 36, 36, 4, 0, 0},    // tile colour 3
		{113, 120, 36, 36, 5, 0, 0},    // tile colour 4
		{121, 128, 36, 36, 6, 0, 0},    // tile colour 5
		{129, 136, 36, 36, 7, 0, 0},    // tile colour 6
		{137, 144, 36, 36, 1, 0, 0},    // unknown (colour 0)
		{145, 152, 36, 36, 2, 0, 0},    // unknown (colour 1)
		{153, 160, 36, 36, 3, 0, 0},    // unknown (colour 2)
		{161, 165, 38, 38, 22, 0, 0},   // chain-clear burst
		{166, 176, 16, 16, 23, 0, 0},   // unknown
		{177, 179, 36, 36, 1, 0, 0},    // tile shine, colour 0
		{180, 182, 36, 36, 2, 0, 0},    // colour 1
		{183, 185, 36, 36, 3, 0, 0},    // colour 2
		{186, 188, 36, 36, 4, 0, 0},    // colour 3
		{189, 191, 36, 36, 5, 0, 0},    // colour 4
		{192, 194, 36, 36, 6, 0, 0},    // colour 5
		{195, 197, 36, 36, 7, 0, 0},    // colour 6
		{198, 204, 360, 134, 18, 0, 0}, // world backdrop
		{205, 211, 360, 30, 19, 0, 0},  // world foreground
		{212, 218, 40, 40, 17, 0, 0},   // world pattern tile
		{219, 225, 70, 40, 15, 0, 0},   // world bottom strip
		{226, 226, 32, 40, 16, 4, 0},   // unit hit frame
		{227, 227, 16, 16, 23, 0, 0},   // unknown
		{228, 233, 38, 38, 11, 0, 0},   // cell, counter 1, worlds 2..7
		{234, 235, 24, 52, 10, 0, 0},   // progress column bottom, middle
		{236, 236, 24, 20, 10, 0, 0},   // progress column top
		{237, 239, 16, 16, 23, 0, 0},   // unknown
		{240, 246, 50, 56, 20, 0, 0},   // world pillar piece
		{247, 247, 50, 20, 20, 0, 0},   // pillar right cap
		{248, 280, 16, 16, 23, 0, 0},   // unknown
		{281, 281, 218, 200, 14, 0, 0}, // world map
		{282, 282, 20, 20, 9, 0, 0},    // map node passed
		{283, 283, 20, 20, 10, 0, 0},   // map node ahead
		{284, 287, 28, 28, 1, 0, 0},    // current-node marker, drawn under the node
		{288, 288, 24, 24, 2, 0, 0},    // star, current and later
		{289, 289, 24, 24, 23, 0, 0}    // star, earlier
	};

	static final String OUT = "src/main/resources/";

	/**
	 * Each resource is built in memory and checked against its size before it is written, so a
	 * table of the wrong length stops the run before that file changes.
	 */
	public static void main(String[] args) throws IOException
	{
		// The paths are relative to the working directory, and the mkdirs result is not checked.
		new java.io.File(OUT).mkdirs();

		// sprite id -> base image slot; a stored variant takes the slot after its frame
		int[] slots = new int[290];
		// Slots count frames. A sprite with a stored variant (column 5 non-zero) uses two, so the
		// 290 ids, 12 of them with a variant (4, 6..14, 71, 226), fill 302 slots.
		int slot = 0;
		for (int[] s : SPRITES)
			for (int id = s[0]; id <= s[1]; id++)
			{
				slots[id] = slot;
				slot += s[5] != 0 ? 2 : 1;
			}
		// Group 1 begins where group 0 ends, so the slot count must equal GROUP_SLOTS[1]. Adding a
		// frame or a variant means raising that value.
		if (slot != GROUP_SLOTS[1])
			throw new IllegalStateException("sprite slots " + slot);

		// "i": sound types, 551 shorts, 24 ints
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Ten bytes, one per sound.
		for (int t : SOUND_TYPES)
			out.writeByte(t);
		// The write order fixes the short indices: keys 0..74, gate 75..79, groups 80..91, slots
		// 92..381, sounds 382..395, pages 396..451, page offsets 452..462, items 463..550.
		writeShorts(out, KEYS);
		writeShorts(out, STRING_GATE);
		writeShorts(out, GROUP_SLOTS);
		// slots has one entry per sprite id 0..289, so id n is short 92 + n.
		writeShorts(out, slots);
		writeShorts(out, SOUND_TABLE);
		writeShorts(out, PAGES);
		writeShorts(out, PAGE_OFFSETS);
		for (int[] item : ITEMS)
			writeShorts(out, item);
		for (int c : CONSTANTS)
			out.writeInt(c);
		// 10 + 551 * 2 + 24 * 4 = 1208 bytes. Changing the length of any table breaks this check.
		save("i", bytes, 1208);

		// "b0": 35 levels of 13 shorts, then 324 ints (7 worlds of 12, the rest 0)
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		for (int[] level : LEVELS)
		{
			// Only the first five level fields are written. The sixth picks the shape, whose 8
			// rows make up the rest of the 13 shorts.
			for (int e = 0; e < 5; e++)
				out.writeShort(level[e]);
			// 'A' is shape 0, so a letter past 'G' is out of range.
			writeShorts(out, SHAPES[level[5] - 'A']);
		}
		for (int[] world : WORLDS)
			for (int v : world)
				out.writeInt(v);
		// The 7 worlds take 84 ints, and 240 zeros bring the count to 324: 35 * 26 + 324 * 4 = 910
		// + 1296 = 2206 bytes.
		for (int i = 7 * 12; i < 324; i++)
			out.writeInt(0);
		save("b0", bytes, 2206);

		// "l": 102 strings
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		// writeUTF gives each label a 2-byte length and modified UTF-8, so the file size varies
		// with the text and only the count is checked.
		if (LABELS.length != 102)
			throw new IllegalStateException("labels " + LABELS.length);
		for (String label : LABELS)
			out.writeUTF(label);
		// -1 skips the size check.
		save("l", bytes, -1);

		// "p": 1 palette of 24 entries (entry 0 not stored)
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		out.writeByte(1);
		// The count includes entry 0, which is not stored, so it is 24 for 23 colours: 2 + 23 * 2
		// = 48 bytes.
		out.writeByte(PALETTE.length + 1);
		writeShorts(out, PALETTE);
		save("p", bytes, 48);

		// "g0": one frame record per sprite id: w, h, depth 0 (palette 0), pixels, flags, variants
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		for (int[] s : SPRITES)
			for (int id = s[0]; id <= s[1]; id++)
			{
				int w = s[2], h = s[3];
				out.writeShort(w);
				out.writeShort(h);
				out.writeByte(0);
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++)
					{
						// A ring keeps a 3-px border in its colour and writes index 0, the
						// transparent entry, inside. A 44x44 hint ring is solid only in rows and
						// columns 0..2 and 41..43.
						boolean inside = x >= 3 && y >= 3 && x < w - 3 && y < h - 3;
						out.writeByte(s[6] == 1 && inside ? 0 : s[4]);
					}
				// Flags byte, always 0.
				out.writeByte(0);
				// A variant count of 1 and then its transform. This is the second slot counted for
				// the sprite above.
				if (s[5] != 0)
				{
					out.writeByte(1);
					out.writeByte(s[5]);
				}
				else
					out.writeByte(0);
			}
		// Frame sizes differ per sprite, so no total size is checked.
		save("g0", bytes, -1);

		// "s": the same 0.2 s silent WAV (8 kHz, 8-bit, mono) for sounds 4, 5 and 9
		bytes = new ByteArrayOutputStream();
		// Three copies back to back, at offsets 0, 1644 and 3288, as CONSTANTS gives for sounds 4,
		// 5 and 9.
		for (int clip = 0; clip < 3; clip++)
			bytes.write(silentWav());
		// 3 * 1644 = 4932 bytes.
		save("s", bytes, 4932);
	}

	static void writeShorts(DataOutputStream out, int[] values) throws IOException
	{
		// writeShort keeps the low 16 bits, so values up to 0xFFFF, such as shape row 0xAAAA, are
		// written whole though they are negative as Java shorts.
		for (int v : values)
			out.writeShort(v);
	}

	static byte[] silentWav()
	{
		// A 44-byte header, then 1600 one-byte samples: 0.2 s at 8000 Hz.
		byte[] wav = new byte[44 + 1600];
		put(wav, 0, "RIFF");
		// The RIFF size leaves out the 8 bytes of "RIFF" and this field: 1644 - 8 = 1636.
		putLE(wav, 4, wav.length - 8, 4);
		put(wav, 8, "WAVE");
		put(wav, 12, "fmt ");
		putLE(wav, 16, 16, 4);   // fmt chunk size
		putLE(wav, 20, 1, 2);    // PCM
		putLE(wav, 22, 1, 2);    // mono
		putLE(wav, 24, 8000, 4); // sample rate
		putLE(wav, 28, 8000, 4); // bytes per second
		putLE(wav, 32, 1, 2);    // block align
		putLE(wav, 34, 8, 2);    // bits per sample
		put(wav, 36, "data");
		putLE(wav, 40, 1600, 4);
		// 8-bit PCM is unsigned and centred on 0x80, so these samples are silence.
		for (int i = 44; i < wav.length; i++)
			wav[i] = (byte) 0x80;
		return wav;
	}

	static void put(byte[] b, int at, String s)
	{
		// Each char is cut to one byte, which holds the ASCII chunk tags.
		for (int i = 0; i < s.length(); i++)
			b[at + i] = (byte) s.charAt(i);
	}

	static void putLE(byte[] b, int at, int value, int n)
	{
		// Little-endian: byte i holds bits 8i..8i+7 of value.
		for (int i = 0; i < n; i++)
			b[at + i] = (byte) (value >> 8 * i);
	}

	static void save(String name, ByteArrayOutputStream bytes, int expected) throws IOException
	{
		// A negative expected size skips the check. A mismatch throws before the file is opened,
		// so the file already on disk stays as it was.
		if (expected >= 0 && bytes.size() != expected)
			throw new IllegalStateException(name + ": " + bytes.size() + " bytes, expected " + expected);
		FileOutputStream file = new FileOutputStream(OUT + name);
		bytes.writeTo(file);
		file.close();
		System.out.println(name + ": " + bytes.size() + " bytes");
	}
}
