import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Game canvas: main loop, menu handling, pointer hit-testing and command dispatch.
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private static int[] rgbData;
	private static int imageWidth;
	private static int imageHeight;
	private static boolean hasAlpha;
	private static byte[] chunkPlte = "PLTE".getBytes();
	private static byte[] chunkTrns = "tRNS".getBytes();
	private static byte[] chunkIend = "IEND".getBytes();
	private static byte[] chunkIdat = "IDAT".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static byte[] pngBuffer = new byte[84868];
	private static int pngLength;
	private static int pngOffset;
	private static byte[] inflateBuffer = new byte[84868];
	private static Image[] images = new Image[317];
	private static int[] imageOffsets = new int[317];
	private static Player[] players;
	private static int currentPlayer;
	private static int screenWidth;
	private static int screenHeight;
	private static Font mainFont = Font.getFont(64, 1, 16);
	private static Font titleFont = Font.getFont(64, 1, 16);
	private static int textColor;
	private static int playingSound = -1;
	private static int deltaTime;
	private static int frameDelta;
	private static int lastTick;
	private static int tickCount;
	private static int currentTime;
	private static int gameTime;
	private static int pauseTime;
	private static int frameCount;
	private static int idleTime;
	private static int timeOffset;
	private static int startTime;
	private static byte[] options;
	private static byte[] header;
	private static short[] data;
	private static int[] constants;
	private static boolean initialized;
	private static boolean started;
	private static byte savedVolume;
	private static boolean keyActive;
	private static int pointerX;
	private static int pointerY;
	private static boolean pointerPressed;
	private static DataInputStream resourceStream;
	private static String[] texts = new String[102];
	private static boolean dragging;
	private static int dragDistance;
	private static int loadProgress = 0;
	private static boolean repaintRequested;
	private static boolean paintDone;
	private static boolean gameLoaded;
	private static boolean inGame;
	private static boolean gameOver;
	public static boolean paused;
	private static boolean needsRepaint;
	private static boolean fullRepaint;
	private static MainMidlet midlet;
	public static Thread thread;
	private static GameScreen instance;
	private static int lastWaitTime;
	private static Object waitLock = new Object();
	private static boolean idle;
	private static boolean leaveMenu;
	private static boolean showIntro;
	private static boolean confirmShown;
	private static boolean introStarted;
	private static boolean menuInitialized;
	private static int pendingItem;
	private static String confirmText;
	private static int[] menuItems = new int[9];
	private static int menuState;
	private static int selectedIndex;
	private static int itemCount;
	private static int menuType;
	private static int previousMenu;
	private static int scrollOffset;
	private static int pendingPage;
	private static int returnPage;
	private static int scrollPosition;
	private static int visibleItems;
	private static int dialogState;
	private static int dragStart;
	private static int lastSelection;
	private static int menuX;
	private static int menuY;
	private static int messageX;
	private static int menuWidth;
	private static int maxScroll;
	private static int messageY;
	private static int messageWidth;
	private static int messageHeight;
	private static String message;
	private static boolean messageCentered;
	private static Command waitCommand;
	private static int[] effects;
	private static int effectIndex;
	private static int effectCount;
	private static int[] particles;
	private static int particleCount;
	private static int[] trails;
	private static int[] targets;
	private static int[] targetStates;
	private static int selectedUnit;
	private static int selectTime;
	private static int cameraX;
	private static int groundLevel;
	private static int cameraY;
	private static boolean cameraLocked;
	private static int scaleX;
	private static int scaleY;
	private static int[] enemies;
	private static int enemyCount;
	private static short[] objectIds;
	private static GameObject[] objects;
	private static int comboCount;
	private static boolean comboActive;
	private static int lastTarget;
	private static boolean targetLocked;
	private static boolean bonusActive;
	private static int health;
	private static int maxHealth;
	private static int horizonX;
	private static int backgroundIndex;
	private static int viewWidth;
	private static boolean tableDirty;
	private static short[] table;
	private static int[] colors;
	private static int bonusTimer;
	private static boolean levelComplete;
	private static boolean levelStarting;
	private static int lastHit;
	private static int hitCount;
	private static int roundScore;
	private static int roundTime;
	private static boolean restartLevel;
	private static int score;
	private static int level;
	private static int levelScore;
	private static int attempts;
	private static int bonus;
	private static int maxLevel;
	private static boolean allLevelsDone;
	private static boolean freshStart;
	private static boolean levelFailed;
	private static int bestLevel;
	private static boolean recordSet;
	private static int hits;
	private static int misses;
	private static int streak;
	private static int timeLeft;
	private static int timeBonus;
	private static int keyTime;
	private static int demoSpeed;
	private static int demoStep;
	private static int demoDelay;
	private static int demoFrame;
	private static boolean demoRunning;
	private static int demoScore;
	private static boolean demoFinished;
	private static boolean demoHit;
	private static boolean resuming;
	private static int nextEventTime;
	private static int scrollSpeed;
	private static int eventCount;
	private static int introStart;
	private static int introEnd;
	private static int introTimeout;
	private static boolean introSoundPlayed;
	private static boolean demoActive;
	private static int demoStartTime;
	private static int demoY;
	private static int demoX;

	public final void run() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		initialized = false;
		lastSelection = -1;
		paintDone = true;
		// The header, 551 shorts and 24 ints are read back to back, so this order must match the
		// layout of resource "i"; a failed read leaves later arrays partly filled and is silently
		// ignored.
		try {
			openResource("i", 0L);
			header = new byte[10];
			readBytes(0, 10, header);
			data = new short[551];
			for (int index = 0; index < 551; index++) {
				data[index] = resourceStream.readShort();
			}
			constants = new int[24];
			for (int index = 0; index < 24; index++) {
				constants[index] = resourceStream.readInt();
			}
			closeResource();
		} catch (Exception ignored) {
		}
		if (!initialized) {
			startTime = (int) System.currentTimeMillis();
			currentTime = 0;
			frameCount = 0;
			idleTime = 0;
			resetTimer();
			// A missing record or one of the wrong length is replaced by defaults, so changing the
			// option count to anything but 11 discards every saved setting.
			if ((options = loadRecord("ropt")) == null || options.length != 11) {
				options = new byte[11];
				for (int index = 0; index < 11; index++) {
					options[index] = 0;
				}
				options[0] = 1;
				options[1] = 1;
				options[2] = 0;
			}
			// Sound starts off whatever was saved; the saved volume is kept in savedVolume and
			// restored only when item 9 is chosen.
			options[0] = 0;
			savedVolume = options[2];
			options[2] = 0;
			loadSounds(0);
			showIntro = true;
			pendingPage = -1;
			introStarted = false;
			menuInitialized = false;
			previousMenu = -1;
			returnPage = -1;
			confirmShown = false;
			demoActive = false;
			score = 0;
			level = 1;
			attempts = 3;
			freshStart = true;
			levelScore = 0;
			bonus = 0;
			misses = 0;
			hits = 0;
			bestLevel = -1;
			recordSet = false;
			demoScore = 0;
			demoFinished = false;
			demoStartTime = -1000;
			resuming = false;
			demoY = 208;
			demoX = 0;
			demoStep = 0;
			demoSpeed = 11;
			demoDelay = 3;
			demoFrame = 0;
			demoRunning = true;
			// The unlocked level is capped at 35 and the current level is clamped into
			// 1..maxLevel, so a corrupted record cannot start past the last level.
			if ((maxLevel = options[4]) > 35) {
				maxLevel = 35;
			}
			if ((level = options[5]) < 1) {
				options[6] = 1;
				options[5] = 1;
				level = 1;
			} else if (level > maxLevel) {
				level = maxLevel;
			}
			tableDirty = true;
			objects = null;
			objectIds = null;
			viewWidth = 498;
			if (498 > 360) {
				viewWidth = 360;
			}
			// With viewWidth fixed at 360 the margin is 14 and horizonX becomes 180 - 180 + 7 = 7;
			// a view narrower than 346 falls back to -4, which the next check raises to 0.
			if (346 > viewWidth) {
				horizonX = -4;
			} else {
				int margin;
				if ((margin = viewWidth - 346) < 0) {
					margin = 0;
				}
				horizonX = 180 - (viewWidth >> 1) + margin / 2;
			}
			if (horizonX < 0) {
				horizonX = 0;
			}
			backgroundIndex = -1;
			Object target = null;
			int byteCount = 1296;
			int blockOffset = 910;
			int position = 0;
			int[] colorTable = new int[324];
			// The color table sits at byte 910 of block 0, right after the 910 bytes of 16-bit
			// table data, and holds 1296 / 4 = 324 entries.
			byte[] bytes = loadBlock(0, 910, 1296, null);
			// unpack big-endian 32-bit values
			for (int offset = 0; offset < 1296; offset += 4) {
				colorTable[offset >> 2] = ((bytes[offset] & 0xff) << 24) + ((bytes[offset + 1] & 0xff) << 16)
						+ ((bytes[offset + 2] & 0xff) << 8) + (bytes[offset + 3] & 0xff);
			}
			colors = colorTable;
			particles = null;
			targetStates = null;
			targets = null;
			enemies = null;
			effects = null;
			effectCount = 0;
			trails = null;
			loadGraphics(0);
			initialized = true;
			setMode(0);
			started = true;
		}
		gameLoaded = false;
		inGame = false;
		gameOver = false;
		needsRepaint = false;
		fullRepaint = true;
		keyActive = false;
		paused = false;
		loadMenu();
		clearKeys();
		// Setting thread to null is the only way out of this loop; it is rechecked after every
		// step that can block or run long so shutdown takes effect promptly.
		while (thread != null) {
			idle = false;
			while (paused) {
				try {
					Thread.sleep(100L);
				} catch (Exception ignored) {
				}
				if (thread == null) {
					return;
				}
			}
			updateTimer();
			processInput();
			if (thread == null) {
				return;
			}
			if (inGame) {
				if (!updateGame()) {
					if (thread == null) {
						return;
					}
					// Only the first 64 objects are cleared, although 65 are allocated further
					// down.
					for (int index = 0; index < 64; index++) {
						objects[index] = null;
					}
					objects = null;
					objects = null;
					objectIds = null;
					objectIds = null;
					particles = null;
					particles = null;
					enemies = null;
					enemies = null;
					effects = null;
					effects = null;
					trails = null;
					trails = null;
					resetTimer();
					gameLoaded = false;
					inGame = false;
					fullRepaint = true;
					needsRepaint = false;
					loadMenu();
					clearKeys();
				}
			} else {
				int menuActive;
				if (showIntro) {
					if (!confirmShown) {
						if (!introStarted) {
							introStart = currentTime;
							introEnd = currentTime;
							introTimeout = currentTime;
							introStart += 1000;
							introEnd += 1000;
							introTimeout += 1000;
							introEnd += 2000;
							// Relative to the intro start, events begin at +1000, the intro
							// animation runs until +3000, and the timeout is +7000; a further 3000
							// ms of no input then fakes a key press to skip ahead.
							introTimeout = (introTimeout += 2000) + 4000;
							initEnemies();
							initTargets();
							nextEventTime = introStart + 500;
							eventCount = 0;
							introSoundPlayed = false;
							scrollSpeed = 0;
							// Speed is fixed point with 18 fractional bits, spreading the distance
							// from horizonX to 38 over 38 steps; with horizonX 7 this is 31 *
							// 262144 / 38 = 213857.
							scrollSpeed = (38 - horizonX) * 262144 / 38;
							introStarted = true;
						}
						int timedOut;
						if ((timedOut = currentTime >= introTimeout + 3000 ? 1 : 0) != 0) {
							keyTime = currentTime;
							instance.keyPressed(data[46] - 10);
						} else {
							if (currentTime < introEnd) {
								updateIntro();
							}
							if (currentTime >= nextEventTime) {
								if (!introSoundPlayed) {
									startSound(5, 1);
									introSoundPlayed = true;
								}
								if (hasMoreEvents()) {
									// Events follow each other 150 to 249 ms apart; when none
									// remain the next one is pushed about 1000 s ahead so it will
									// not fire again.
									nextEventTime = currentTime + 150 + nextRandom() % 100;
								} else {
									nextEventTime = currentTime + 1000000;
								}
							}
						}
					}
					needsRepaint = true;
					menuActive = 1;
				} else if (leaveMenu) {
					menuActive = 0;
				} else {
					if (pointerPressed) {
						handlePointer();
					}
					if (!dragging) {
						dragStart = scrollPosition;
					} else if (menuType == 1) {
						// Drag distance turns into whole font rows, and both scrollPosition and
						// the drag origin are clamped to 0..maxScroll so a long drag cannot
						// overshoot.
						int rows = dragDistance / getFontHeight(0);
						if ((scrollPosition = dragStart + rows) < 0) {
							scrollPosition = 0;
							dragStart = 0;
						}
						if (scrollPosition > maxScroll) {
							scrollPosition = maxScroll;
							dragStart = maxScroll;
						}
					}
					// The scroll window is moved just far enough to keep the selected item among
					// the visible rows.
					while (scrollOffset > selectedIndex) {
						scrollOffset--;
					}
					while (scrollOffset + visibleItems <= selectedIndex) {
						scrollOffset++;
					}
					updateMenu();
					needsRepaint = true;
					menuActive = 1;
				}
				if (menuActive == 0) {
					if (thread == null) {
						return;
					}
					needsRepaint = false;
					fullRepaint = true;
					inGame = true;
					if (!gameLoaded) {
						confirmText = null;
						resetTimer();
						gameLoaded = true;
						timeLeft = 0;
						timeBonus = 0;
						levelFailed = false;
						allLevelsDone = false;
						misses = 0;
						hits = 0;
						restartLevel = false;
						fullRepaint = true;
						streak = 0;
						if (level < 1) {
							level = 1;
						}
						prepareLevel();
						// The 16-bit table is read lazily from the first 910 bytes of block 0 into
						// 455 values and reread only when tableDirty is set.
						if (tableDirty) {
							Object target = null;
							int byteCount = 910;
							int start = 0;
							int count = 0;
							short[] values = new short[455];
							byte[] bytes = loadBlock(0, 0, 910, null);
							// unpack big-endian 16-bit values
							for (int offset = 0; offset < 910; offset += 2) {
								values[offset >> 1] = (short) (((bytes[offset] & 0xff) << 8) + (bytes[offset + 1] & 0xff));
							}
							table = values;
							tableDirty = false;
						}
						selectedUnit = -1;
						lastHit = -1;
						hitCount = 0;
						levelComplete = false;
						levelStarting = true;
						comboCount = 0;
						comboActive = false;
						bonusActive = false;
						lastTarget = -1;
						targetLocked = false;
						bonusTimer = 0;
						roundScore = 0;
						roundTime = 7;
						health = 4;
						maxHealth = 4;
						if (objects == null) {
							// Slot 64 is one past the 64 ids in objectIds; every slot starts with
							// state 512.
							objects = new GameObject[65];
							for (int index = 0; index < 65; index++) {
								objects[index] = new GameObject();
								objects[index].state = 512;
							}
						}
						if (objectIds == null) {
							objectIds = new short[64];
						}
						cameraX = 0;
						cameraY = 0;
						groundLevel = 284;
						cameraLocked = false;
						scaleX = 1;
						scaleY = 1;
						setMode(10);
						particleCount = 0;
						if (particles == null) {
							particles = new int[48];
						}
						// Each particle uses 4 ints, and the fourth is reset for all 12 slots.
						for (int index = 0; index < 12; index++) {
							particles[(index << 2) + 3] = 0;
						}
						initEnemies();
						initTargets();
						if (enemies == null) {
							enemies = new int[72];
						}
						resetEnemies();
						enemyCount = 0;
						resetEffects();
						resetParticles();
						effectIndex = -1;
						resetTrails();
						resetTargets();
						saveOptions();
						// Reaching past level 35 marks the run as finished and sets the stored
						// level back to 1 for the next game.
						if (level > 35) {
							allLevelsDone = true;
							level = 35;
							options[5] = 1;
						}
						enterState(7);
					} else if (message != null) {
						showMessage(messageX, messageY, message, messageWidth, messageHeight, false, messageCentered);
					}
					clearKeys();
				}
			}
			if (thread == null) {
				return;
			}
			// The repaint is waited for by yielding until paint reports done and no new request
			// came in, so game state is never changed mid-paint.
			if (needsRepaint) {
				instance.requestRepaint();
				do {
					repaintRequested = false;
					try {
						Thread.yield();
					} catch (Exception ignored) {
					}
				} while (!paintDone || repaintRequested);
				needsRepaint = false;
			} else {
				if (thread == null) {
					return;
				}
				try {
					Thread.yield();
				} catch (Exception ignored) {
				}
			}
			// After 10 s without a wait, an idle menu blocks for up to 10 s on waitLock;
			// lastWaitTime is only updated when that wait is interrupted.
			if (!inGame & idle & lastWaitTime + 10000 < (int) System.currentTimeMillis()) {
				synchronized (waitLock) {
					try {
						waitLock.wait(10000L);
					} catch (Exception e) {
						lastWaitTime = (int) System.currentTimeMillis();
					}
				}
			}
		}
	}

	public static void shutdown() {
		thread = null;
		stopAllSounds();
		saveOptions();
	}

	private static void destroyMidlet() {
		MainMidlet app;
		(app = midlet).destroyApp(false);
	}

	private static void leaveGame() {
		int flag = 1;
		stopAllSounds();
		inGame = false;
		fullRepaint = true;
		loadMenu();
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == waitCommand) {
			synchronized (waitCommand) {
				waitCommand.notifyAll();
			}
			return;
		}
	}

	private static void loadMenu() {
		if (showIntro) {
			setMode(1);
			loadGraphics(1);
			options[0] = 0;
			activateItem(9);
			return;
		}
		leaveMenu = false;
		menuState = -1;
		if (gameLoaded) {
			if (returnPage != -1) {
				openPage(returnPage);
				returnPage = -1;
			} else {
				openPage(2);
			}
			stopAllSounds();
			return;
		}
		loadGraphics(2);
		if (!menuInitialized) {
			try {
				String appProperty;
				// A missing or empty link property sets the menu flag to 2, which keeps the link
				// item from being chosen by pointer.
				if ((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")) {
					data[529] = 2;
				}
			} catch (Exception e) {
				data[529] = 2;
			}
			int menuId = 3;
			int itemId = 16;
			int flags = 0;
			int menuIndex = findItem(0, 3);
			short listBase = data[452];
			short subMenu = data[396 + (listBase + 4 + menuIndex)];
			int newItem = 16;
			int insertAt = findItem(0, subMenu);
			int item = newItem;
			short base = data[0 + 452];
			// shift the following entries to insert the new item
			for (int slot = data[396 + (base + 2)] - 1; slot > insertAt; slot--) {
				data[396 + (base + slot + 3)] = data[396 + (base + slot + 2)];
			}
			data[396 + (base + insertAt + 3)] = (short) item;
			if (!menuInitialized) {
				startDemo();
				demoActive = true;
				scrollSpeed = (720 - horizonX) * 262144 / 38;
				demoStartTime = currentTime;
				demoHit = false;
				// The label of the toggle item follows options[9]: text 44 when the option is off,
				// 45 when it is on.
				if (options[9] == 0) {
					data[550] = 44;
				} else {
					data[550] = 45;
				}
				menuInitialized = true;
			}
		}
		openPage(0);
		if (pendingPage != -1) {
			openPage(pendingPage);
			pendingPage = -1;
		}
	}

	private static boolean handlePointer() {
		int x = pointerX;
		int y = pointerY;
		// Only pointer presses inside the menu list area, 360 wide starting at y 137, are
		// hit-tested; rows are one font height tall and offset by scrollOffset.
		if (x >= 0 && x < 360 && y >= 137 && y < 600) {
			int row;
			short itemFlag;
			if ((row = (y - 137) / getFontHeight(0) + scrollOffset) >= scrollOffset && row < visibleItems + scrollOffset
					&& row < itemCount && y - 137 > 0
					&& (itemFlag = data[463 + ((menuItems[row] << 2) + 2)]) == 0) {
				selectedIndex = row;
				if (data[463 + (menuItems[row] << 2)] == 5 && menuItems[row] == 8) {
					if (isKeyHeld(57)) {
						int labelWidth;
						// The label plus a 90-pixel slider is centered on x 180; sliderX is where
						// the slider bar begins.
						int sliderX = 180 - ((labelWidth = getTextWidth(0,
								new StringBuffer().append(texts[data[463 + ((menuItems[row] << 2) + 3)]]).append(" : ")
										.toString())) + 90 >> 1) + labelWidth;
						byte oldValue;
						int value = oldValue = options[2];
						if (pointerX >= sliderX - labelWidth && pointerX < sliderX) {
							value = 0;
						} else if (pointerX >= sliderX && pointerX < sliderX + 90) {
							int step;
							// The slider has 8 steps of 8: a press 45 pixels in gives (45 * 8) /
							// 90 + 1 = 5, so the volume becomes 40; pressing on the label sets it
							// to 0.
							value = (step = (pointerX - sliderX << 3) / 90 + 1) << 3;
						}
						if (value != oldValue) {
							options[2] = (byte) value;
							adjustSetting(0, 0);
						}
					}
					return false;
				}
				return true;
			}
			return false;
		}
		return false;
	}

	private static boolean activateItem(int item) {
		short needsConfirm = data[463 + ((item << 2) + 1)];
		// Items flagged for confirmation first show a dialog and remember the item; it runs only
		// after item 14 answers yes.
		if (!confirmShown && needsConfirm == 1) {
			confirmShown = true;
			pendingItem = item;
			confirmText = formatText(texts[5], texts[data[463 + ((item << 2) + 3)]], 1);
			showDialog(0, confirmText, 326, 463, false);
			dialogState = 0;
			return false;
		}
		return true;
	}

	private static void handleCommand(int item, int action) {
		short type = data[463 + (item << 2)];
		short param = data[463 + ((item << 2) + 1)];
		if (action == 1 && item == 16) {
			openLink();
		}
		if (type == 1 && action == 1) {
			openPage(param);
		}
		if (type == 4 && action == 1) {
			// Toggle options flip between 0 and 1; turning vibration on gives a 300 ms vibration
			// as feedback.
			options[param] = (byte) (1 - options[param]);
			saveOptions();
			if (param == 0) {
				stopAllSounds();
			}
			if (param == 1 && options[1] != 0) {
				vibrate(300);
			}
			applySetting(param);
		}
		if (type == 5) {
			if (action == 1) {
				// For a slider item, action 1 applies a step of 100 and actions 2 and 3 step by +1
				// and -1.
				adjustSetting(param, 100);
			}
			if (action == 2) {
				adjustSetting(param, 1);
			}
			if (action == 3) {
				adjustSetting(param, -1);
			}
			if (param == 0 && options[param] == 0) {
				stopAllSounds();
			}
			saveOptions();
			applySetting(param);
		}
		if (type == 2 && action == 1 && activateItem(item)) {
			int selected = item;
			if (item == 11) {
				leaveMenu = true;
			}
			if (selected == 5) {
				destroyMidlet();
			}
			if (selected == 13) {
				closePage();
			}
			if (selected == 14) {
				if (pendingItem != -1) {
					handleCommand(pendingItem, 1);
				}
				confirmShown = false;
			}
			if (selected == 15) {
				confirmShown = false;
			}
			if (selected == 7) {
				int savedSelection = lastSelection;
				for (int index = 0; index < 1; index++) {
					resetScores(0);
				}
				lastSelection = savedSelection;
			}
			if (selected == 9) {
				options[2] = savedVolume;
				// Turning sound on with a saved volume of 0 would be silent, so 32 is used in its
				// place.
				if (options[2] == 0) {
					options[2] = 32;
				}
				options[0] = 1;
				playSound(options[2]);
			}
		}
		if (type == 3 && action == 1 && activateItem(item)) {
			int selected = item;
			if (item == 1) {
				freshStart = true;
				int currentLevel = level;
				int counter = 0;
				// The current level is restored after startNewGame so a new game starts at the
				// chosen level, with score and combo cleared.
				int savedLevel = currentLevel;
				startNewGame();
				level = savedLevel;
				score = 0;
				comboCount = 0;
				leaveMenu = true;
			}
			if (selected == 0) {
				freshStart = false;
				continueGame();
				leaveMenu = true;
			}
			if (selected == 12) {
				leaveMenu = true;
				restartLevel = true;
				levelScore = 0;
			}
			if (selected == 11) {
				stopSound(4);
				stopSound(9);
				fullRepaint = true;
				resuming = true;
				selectedUnit = -1;
				selectTime = gameTime;
				leaveMenu = true;
			}
			if (selected == 21) {
				// Flipping options[9] also swaps the label of item 21 between texts 44 and 45 so
				// the menu shows the new state.
				options[9] ^= 1;
				saveOptions();
				if (options[9] == 0) {
					data[463 + ((selected << 2) + 3)] = 44;
					return;
				}
				data[463 + ((selected << 2) + 3)] = 45;
			}
		}
	}
}
