import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Game canvas holding the static game state: the main loop, menu handling, pointer hit-testing
// and command dispatch, the board and the scene around it, and the PNG encoder helpers (CRC and
// Adler checksums, chunk writing), image flipping and transposing, and the loading of sprite
// palettes and frames from resources.
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
	// CRC-32 lookup table, built on first use
	private static int[] crcTable;

	// running CRC-32 of the chunk being written
	private static int crc;

	// write position and final length of the encoded PNG in imageBuffer
	private static int bufferOffset;

	private static int bufferLength;

	// true when the frame being encoded is RGBA, false when it is indexed
	private static boolean hasAlpha;

	private static byte[] ihdrTag = "IHDR".getBytes();

	private static byte[] plteTag = "PLTE".getBytes();

	private static byte[] trnsTag = "tRNS".getBytes();

	private static byte[] iendTag = "IEND".getBytes();

	private static byte[] idatTag = "IDAT".getBytes();

	// RGB565 palettes, entry 0 unused
	private static short[][] palettes;

	// true once the palettes have been read
	private static boolean palettesLoaded = false;

	// chunk data of the chunk being written
	private static byte[] buffer = new byte[4096];

	private static byte[] imageBuffer = new byte[84868];

	// palette of the current frame, 255 for RGBA
	private static int framePalette;

	// true when the frame was transposed, so width and height are swapped
	private static boolean transposed;

	private static int frameWidth;

	private static int frameHeight;

	private static byte[] scratchBuffer = new byte[84868];

	private static int frameStart;

	private static Image[] images = new Image[317];

	private static int[] slotTransforms = new int[317];

	private static int frameOffset;

	private static boolean[] soundGroupLoaded;

	private static VolumeControl volumeControl;

	private static Player[] players;

	private static PlayerListener playerListener = new SoundListener();

	private static int currentSound;

	private static boolean soundStarted = false;

	private static int canvasWidth;

	private static int canvasHeight;

	private static Font smallFont = Font.getFont(64, 1, 16);

	private static Font mediumFont = Font.getFont(64, 1, 16);

	private static Font largeFont = Font.getFont(64, 1, 16);

	private static Font systemFont = Font.getFont(0, 0, 8);

	private static int outlineColor;

	private static int lastFontIndex = -1;

	private static int lastFontFrame = -1;

	private static Graphics fontGraphics = null;

	private static int clipX;

	private static int clipY;

	private static int clipWidth;

	private static int clipHeight;

	private static int frameCounter;

	private static int elapsedTicks;

	private static int accumulatedDelta;

	private static int frameDelta;

	private static boolean blinkState;

	private static int lastBlinkTime;

	private static boolean musicEnabled;

	private static int realTime;

	private static int previousTime;

	private static int timeSampleCount;

	private static int averageInterval;

	private static int startTime;

	private static int[] timeSamples = new int[4];

	private static byte[] settings;

	private static byte[] soundTypes;

	// the shorts of resource "i": key lists, sound, page and menu item records, and per sprite
	// group its first frame slot at group + 80 and first frame index at group + 92
	private static short[] dataTable;

	private static int[] constants;

	private static boolean initialized;

	private static boolean started;

	private static boolean landscapePaused;

	private static byte savedVolume;

	private static boolean drawSuppressed;

	private static int loadingDotCount;

	private static int pointerX;

	private static int pointerY;

	private static int lastPressX;

	private static int lastPressY;

	private static boolean pointerEventThisPass;

	private static DataInputStream inputStream;

	private static String[] labels = new String[102];

	private static boolean pointerEventPending = false;

	private static boolean dragging;

	private static int dragDistance;

	private static int[] keyQueueCodes = new int[20];

	private static boolean[] keyDown = new boolean[132];

	private static boolean[] keyQueuePressed = new boolean[20];

	private static int keyQueueCount = 0;

	private static boolean inputDirty;

	private static Graphics screenGraphics;

	private static boolean repaintRequested = false;

	private static boolean paintDone;

	private static ByteArrayOutputStream outBuffer;

	private static DataOutputStream outStream;

	private static ByteArrayInputStream inBuffer;

	private static DataInputStream inStream;

	private static boolean gameLoaded;

	private static boolean inGame;

	private static boolean loadingScreenActive;

	public static boolean paused;

	private static boolean repaintPending;

	private static boolean fullRepaintNeeded;

	private static MainMidlet midlet;

	public static Thread gameThread;

	private static GameScreen instance;

	private static int lastInputTime;

	private static Object inputLock = new Object();

	private static boolean idle;

	private static boolean leaveMenu;

	private static boolean showIntro;

	private static boolean confirmShown;

	private static boolean introStarted;

	private static boolean menuInitialized;

	private static int pendingItem;

	private static String confirmText;

	private static int[] pageStack = new int[5];

	private static int[] savedSelections = new int[5];

	private static int[] menuItems = new int[9];

	private static int pageStackTop;

	private static int selectedIndex;

	private static int itemCount;

	private static int menuType;

	private static int pageTitleLabel;

	private static int firstVisibleItem;

	private static int pendingPage;

	private static int returnPage;

	private static int scrollPosition;

	private static int visibleItems;

	private static int confirmPage;

	private static int dragStart;

	private static int scoreTableSet;

	private static int[] highScoreValues;

	private static String[] highScoreNames;

	private static String currentText;

	private static short[] glyphRuns = new short[1200];

	private static short[] lineBreaks = new short[200];

	private static short[] iconRuns = new short[80];

	private static int glyphCount;

	private static int iconRunsLength;

	private static int topLineCount;

	private static int lineBreakCount;

	private static int textAreaHeight;

	private static int textHeight;

	private static int baseX;

	private static int savedX;

	private static int linesPerPage;

	private static int pageCount;

	private static int maxTopLine;

	private static int savedFont;

	private static int savedWidth;

	private static int savedHeight;

	private static String savedText;

	private static boolean savedCentered;

	private static int drawX;

	private static int drawY;

	private static int drawW;

	private static int drawH;

	private static int textLeft;

	private static int textTop;

	private static int maxLineWidth;

	private static int textStyle;

	private static int topLine;

	private static boolean layoutReady;

	private static boolean askingUser = false;

	private static Command waitCommand;

	private static Random rgen;

	private static int[] sceneSprites;

	private static int helpId;

	private static int helpFlags;

	private static int helpArrowX;

	private static int helpArrowY;

	private static int arrowOffset;

	private static int arrowCycleEnd;

	private static int arrowDir;

	private static int helpDelayEnd;

	private static int helpStartX;

	private static int helpStartY;

	private static int panelWidth;

	private static int playerHealth;

	private static int[] scorePopups;

	private static int scorePopupHead;

	private static int[] particleData;

	private static int particleHead;

	private static int particleLife;

	private static int[] targets;

	private static int gravity;

	private static int nextSpawnTime;

	private static int[] units;

	private static int waveTimer;

	private static int spawnTimer;

	private static int cooldownUntil;

	private static int hintId;

	private static int hintEndTime;

	private static int hintTextColor;

	private static int deadline;

	private static int markerFrame;

	private static int markerFrameTime;

	private static boolean canScroll;

	private static int autoAdvanceTime;

	private static int mapWorld;

	private static int mapSkyWorld;

	private static int mapSlideStart;

	private static int lastEventTime;

	private static int hoverFrames;

	private static int dialogEndTime;

	private static String dialogText;

	private static int progressPercent;

	private static int dialogSlideStart;

	private static int dialogMode;

	private static int progressTarget;

	private static int progressOffset;

	private static int progressStepTime;

	private static int progressStep;

	private static int[] beams;

	private static int timeLimit;

	private static int timeElapsed;

	private static int enemyCount;

	private static int leftRow;

	private static int leftBoundary;

	private static int rightRow;

	private static int rightBoundary;

	private static int shakePower;

	private static boolean boardIdle;

	private static boolean boardLocked;

	private static int messageSlideStep;

	private static int messageSlideTime;

	private static int messageBarY;

	private static int messageEndTime;

	private static int messageColor;

	private static int lastTickTime;

	private static int tickCount;

	private static int popupValue;

	private static String statusText;

	private static int storyTextDelay;

	private static int swapDeltaX;

	private static boolean flashFrame;

	private static int rotation;

	private static int boltTopX;

	private static int boltBottomX;

	private static int swapDeltaY;

	private static int swapLockUntil;

	private static int layerOffsetX;

	private static int layerOffsetY;

	private static short[] cellFlags;

	private static int clearedCount;

	private static int reminderTime;

	private static int pendingSpecials;

	private static int spawnInterval;

	private static boolean spawnStarted;

	private static boolean dealSoundPending;

	private static int spawnTime;

	private static boolean halfwayReached;

	private static int halfwayTime;

	private static int targetCount;

	private static Cell[] cells;

	private static int displayedScore;

	private static boolean fallingPending;

	private static boolean swapInProgress;

	private static int selectedCell;

	private static boolean tilesRemoving;

	private static boolean checkMatches;

	private static int cursorRow;

	private static int cursorCol;

	private static int hintRow;

	private static int hintCol;

	private static int otherRow;

	private static int otherCol;

	private static int boardLeft;

	private static int boardWorld;

	private static int viewWidth;

	private static boolean tableDirty;

	private static short[] levelConfig;

	private static int[] worldTable;

	private static int goalTotal;

	private static int primaryGoal;

	private static int secondaryGoal;

	private static int lastGoalSpawnTime;

	private static int pendingSecondaryGoals;

	private static int pendingPrimaryGoals;

	private static int shuffleCount;

	private static int chainCount;

	private static int pulseTime;

	private static int lastSpecialCell;

	private static int hintTime;

	private static int hintFrame;

	private static int hintFrameTime;

	private static boolean swapPending;

	private static boolean firstClearHelpPending;

	private static int effectCell;

	private static int sweepTime;

	private static int sweepStep;

	private static int sweepCount;

	private static int minColumn;

	private static int maxColumn;

	private static boolean restartLevel;

	private static int score;

	private static int levelNumber;

	private static int gameState;

	private static int attempts;

	private static int demoTimer;

	private static int maxLevel;

	private static boolean autoAdvance;

	private static boolean freshStart;

	private static boolean bonusAvailable;

	private static int listScroll;

	private static boolean reserveFlag;

	private static int swapIconEnd;

	private static int swapIconColor;

	private static int clockTime;

	private static int hits;

	private static int misses;

	private static int streak;

	private static int timeLeft;

	private static int timeBonus;

	private static int keyTime;

	private static int walkerFrame;

	private static int demoStep;

	private static int scrollStep;

	private static int scrollAccum;

	private static boolean demoRunning;

	private static int demoScore;

	private static boolean helpShown;

	private static String unusedDialogText;

	private static boolean demoHit;

	private static boolean pendingRedraw;

	private static int nextEventTime;

	private static int cameraOffset;

	private static int eventCount;

	private static int introStart;

	private static int introEnd;

	private static int introTimeout;

	private static boolean introSoundPlayed;

	private static boolean demoActive;

	private static int demoStartTime;

	private static int demoY;

	private static int demoX;

	private static void updateCrc(byte[] data, int length)
	{
		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int n = 0; n < 256; n++)
			{
				int c = n;
				for (int k = 0; k < 8; k++)
					if ((c & 1) != 0) c = 0xEDB88320 ^ (c >>> 1);
					else c >>>= 1;
				crcTable[n] = c;
			}
		}
		for (int i = 0; i < length; i++)
			crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
	}

	private static void putInt(int offset, int value)
	{
		buffer[offset] = (byte)(value >> 24);
		buffer[offset + 1] = (byte)(value >>> 16);
		buffer[offset + 2] = (byte)(value >>> 8);
		buffer[offset + 3] = (byte)value;
	}

	private static void writeBytes(byte[] data, int length)
	{
		for (int i = 0; i < length; i++)
			imageBuffer[bufferOffset++] = data[i];
	}

	private static void writeInt(int value)
	{
		imageBuffer[bufferOffset++] = (byte)(value >> 24);
		imageBuffer[bufferOffset++] = (byte)(value >>> 16);
		imageBuffer[bufferOffset++] = (byte)(value >>> 8);
		imageBuffer[bufferOffset++] = (byte)value;
	}

	// writes one PNG chunk: length, tag, the chunk data in buffer, CRC
	private static void writeChunk(byte[] tag, int length)
	{
		// Presets the CRC for this chunk. The CRC covers the tag and the data but not the length
		// field.
		crc = -1;
		writeInt(length);
		writeBytes(tag, 4);
		writeBytes(buffer, length);
		updateCrc(tag, 4);
		updateCrc(buffer, length);
		writeInt(~crc);
	}

	// Encodes the frame at srcPos in imageBuffer as a PNG at the start of imageBuffer,
	// using stored (uncompressed) deflate blocks. Returns the position after the frame.
	private static int encodeImage(int srcPos)
	{
		bufferOffset = 0;
		byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
		writeBytes(signature, 8);
		// After a transpose, the stored frameWidth and frameHeight describe the source, so the
		// output dimensions are swapped.
		int width = transposed ? frameHeight : frameWidth;
		int height = transposed ? frameWidth : frameHeight;
		int palette = framePalette;
		putInt(0, width);
		putInt(4, height);
		buffer[8] = 8; // bits per sample
		// The assignment is intended: hasAlpha records RGBA mode for the flip and transpose copies
		// that follow.
		if (hasAlpha = palette == 255)
			buffer[9] = 6; // color type: RGBA
		else
			buffer[9] = 3; // color type: indexed
		buffer[10] = 0; // compression method
		buffer[11] = 0; // filtering
		buffer[12] = 0; // interlacing
		writeChunk(ihdrTag, 13);
		if (palette != 255)
		{
			// Palette entries are RGB565, widened to 8 bits by repeating the top bits. For
			// example, red 31 gives (31<<3)+(31>>2) = 255, and green 63 gives 252+3 = 255. Entry 0
			// stays as whatever buffer holds, because the loader never fills it.
			for (int p = 1; p < palettes[palette].length; p++)
			{
				int red = (palettes[palette][p] >> 11) & 31;
				buffer[p * 3] = (byte)((red << 3) + (red >> 2));
				int green = (palettes[palette][p] >> 5) & 63;
				buffer[p * 3 + 1] = (byte)((green << 2) + (green >> 4));
				int blue = palettes[palette][p] & 31;
				buffer[p * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
			}
			// The length covers entries 0 through length-1 at 3 bytes each, plus 3 more bytes.
			writeChunk(plteTag, palettes[palette].length * 3 + 3);
			// One tRNS byte covers palette index 0 only. It uses whatever buffer[0] holds at that
			// point; later indices stay opaque.
			writeChunk(trnsTag, 1);
		}
		// Saves the frame's offset relative to frameStart before srcPos moves. copyFlipped and
		// copyTransposed use frameOffset to place their output.
		frameOffset = srcPos - frameStart;
		// zlib stream header: deflate with a 32K window and the check bits set. It goes out as its
		// own IDAT chunk. The deflate blocks and the Adler-32 trailer follow in later IDAT chunks,
		// which a decoder joins together.
		buffer[0] = 0x78;
		buffer[1] = (byte)0xDA;
		writeChunk(idatTag, 2);
		int adler1 = 1;
		int adler2 = 0;
		// pixels left, counting the filter byte of each row
		int remaining = (width + 1) * height;
		int pixelIdx = 0;
		do
		{
			// Each stored block must fit in buffer after its 5-byte header: 4087 + 5 = 4092 of
			// 4096. An RGBA block counts output pixels, and each may take 4 bytes, so 1015 * 4 =
			// 4060, plus 5, still fits.
			int blockSize = remaining;
			if (palette == 255 && blockSize > 1015)
				blockSize = 1015;
			else if (blockSize > 4087)
				blockSize = 4087;
			remaining -= blockSize;
			if (palette == 255)
			{
				int outIdx = 0;
				int k = 0;
				while (k < blockSize)
				{
					int value = 0;
					// Position 0 of each row, counting width + 1 per row, is the PNG filter byte.
					// It is written as 0 (no filter) and no source bytes are taken for it.
					if (pixelIdx % (width + 1) != 0)
					{
						int byte0 = imageBuffer[srcPos++];
						int byte1 = imageBuffer[srcPos++];
						int byte2 = imageBuffer[srcPos++];
						int byte3 = imageBuffer[srcPos++];
						if (byte3 < 0)byte3 += 256;
						if (byte2 < 0)byte2 += 256;
						if (byte1 < 0)byte1 += 256;
						if (byte0 < 0)byte0 += 256;
						// Source pixels are stored with the colour bytes reversed, and the fourth
						// byte is alpha. They come out as byte2, byte1, byte0, then byte3 (the
						// alpha) is written by the shared code below, giving PNG RGBA order.
						buffer[outIdx + 5] = (byte)byte2;
						// Adler-32 is updated per output byte and reduced mod 65521 each step.
						// This keeps both sums well inside int range no matter how large the image
						// is.
						int sumA = adler1 + byte2;
						int sumB = adler2 + sumA;
						int modA = sumA % 65521;
						int modB = sumB % 65521;
						outIdx++;
						buffer[outIdx + 5] = (byte)byte1;
						int sumC = modA + byte1;
						int sumD = modB + sumC;
						int modC = sumC % 65521;
						int modD = sumD % 65521;
						outIdx++;
						buffer[outIdx + 5] = (byte)byte0;
						int sumE = modC + byte0;
						int sumF = modD + sumE;
						adler1 = sumE % 65521;
						adler2 = sumF % 65521;
						outIdx++;
						value = byte3;
					}
					pixelIdx++;
					buffer[outIdx + 5] = (byte)value;
					if (value < 0)
						value += 256;
					int sum1 = adler1 + value;
					int sum2 = adler2 + sum1;
					adler1 = sum1 % 65521;
					adler2 = sum2 % 65521;
					k++;
					outIdx++;
				}
				// For RGBA, blockSize counted pixel slots. From here it becomes the real byte
				// count, which is what the stored-block header and the chunk length need.
				blockSize = outIdx;
			}
			else
			{
				for (int outIdx = 0; outIdx < blockSize; outIdx++)
				{
					int value = 0;
					if (pixelIdx % (width + 1) != 0)
					{
						value = imageBuffer[srcPos++];
					}
					pixelIdx++;
					buffer[outIdx + 5] = (byte)value;

					if (value < 0)
						value += 256;
					int sum1 = adler1 + value;
					int sum2 = adler2 + sum1;
					adler1 = sum1 % 65521;
					adler2 = sum2 % 65521;
				}
			}
			// stored block header: final flag, length, one's complement of length
			if (remaining == 0)
				buffer[0] = 1;
			else
				buffer[0] = 0;
			buffer[1] = (byte)blockSize;
			buffer[2] = (byte)(blockSize >>> 8);
			buffer[3] = (byte)(0xFFFF - blockSize);
			// The subtraction happens before the shift, so this is the high byte of the one's
			// complement of blockSize. For example, blockSize 4087 gives 0xF008, so bytes 1-4 are
			// 0xF7 0x0F 0x08 0xF0.
			buffer[4] = (byte)(0xFFFF - blockSize >>> 8);
			writeChunk(idatTag, blockSize + 5);
		}
		while (remaining > 0);
		// The Adler-32 trailer goes in its own 4-byte IDAT chunk, after the final stored block.
		putInt(0, (adler2 << 16) + adler1);
		writeChunk(idatTag, 4);
		writeChunk(iendTag, 0);
		// The encoded PNG sits in imageBuffer[0, bufferLength). This overwrites the start of the
		// buffer, so the source frame must lie at or beyond the bytes written so far.
		bufferLength = bufferOffset;
		return srcPos;
	}

	private static Image createImage(byte[] data, int offset, int length)
	{
		// The offset argument is ignored; decoding always starts at index 0 of data.
		return Image.createImage(data, 0, length);
	}

	private static void copyFlipped(boolean reverseX, boolean reverseY)
	{
		// Reads the frame from scratchBuffer at frameOffset and writes it into imageBuffer at
		// frameStart + frameOffset. Pixels are 4 bytes in RGBA mode and 1 byte when indexed.
		transposed = false;
		int step = 1;
		int rowSkip = 0;
		int dst = frameStart + frameOffset;
		int src = frameOffset;
		if (reverseX)
		{
			step = -1;
			// When mirroring horizontally, the write starts at the last pixel of the row and moves
			// left. After each row, rowSkip of 2*width jumps to the end of the next row.
			dst += hasAlpha ? frameWidth - 1 << 2 : frameWidth - 1;
			if (!reverseY)
				rowSkip = frameWidth << 1;
		}
		if (reverseY)
		{
			// When mirroring vertically, the write starts at the last row. A rowSkip of -2*width
			// moves up one row after the forward pass across the current row. With both flags set,
			// rowSkip stays 0: the write walks backwards from the last pixel.
			dst += hasAlpha ? frameWidth * (frameHeight - 1) << 2 : frameWidth * (frameHeight - 1);
			if (!reverseX)
				rowSkip = -frameWidth << 1;
		}
		for (int row = 0; row < frameHeight; row++)
		{
			for (int col = 0; col < frameWidth; col++)
			{
				imageBuffer[dst] = scratchBuffer[src];
				if (hasAlpha)
				{
					imageBuffer[dst + 1] = scratchBuffer[src + 1];
					imageBuffer[dst + 2] = scratchBuffer[src + 2];
					imageBuffer[dst + 3] = scratchBuffer[src + 3];
					dst += step << 2;
					src += 4;
				}
				else
				{
					dst += step;
					src++;
				}
			}
			dst += hasAlpha ? rowSkip << 2 : rowSkip;
		}
	}

	private static void copyTransposed(boolean mirrorX, boolean mirrorY)
	{
		// Output is frameHeight wide, so each source pixel in a row goes stepRow = frameHeight
		// further on, down one output column. colStep then returns to the top of the next column.
		transposed = true;
		int stepRow = frameHeight;
		int colStep = -frameHeight * frameWidth + 1;
		int dst = frameStart + frameOffset;
		int src = frameOffset;
		if (mirrorX && mirrorY)
		{
			stepRow = -frameHeight;
			colStep = frameHeight * frameWidth - 1;
			// With both mirrors set, this is a 180-degree-style transpose: the write begins at the
			// last pixel and runs backwards.
			dst += hasAlpha ? frameWidth * frameHeight - 1 << 2 : frameWidth * frameHeight - 1;
		}
		else if (mirrorX)
		{
			colStep = -frameHeight * frameWidth - 1;
			dst += hasAlpha ? frameHeight - 1 << 2 : frameHeight - 1;
		}
		else if (mirrorY)
		{
			colStep = frameHeight * frameWidth + 1;
			stepRow = -frameHeight;
			dst += hasAlpha ? frameHeight * (frameWidth - 1) << 2 : frameHeight * (frameWidth - 1);
		}
		for (int row = 0; row < frameHeight; row++)
		{
			for (int col = 0; col < frameWidth; col++)
			{
				imageBuffer[dst] = scratchBuffer[src];
				if (hasAlpha)
				{
					imageBuffer[dst + 1] = scratchBuffer[src + 1];
					imageBuffer[dst + 2] = scratchBuffer[src + 2];
					imageBuffer[dst + 3] = scratchBuffer[src + 3];
					dst += stepRow << 2;
					src += 4;
				}
				else
				{
					dst += stepRow;
					src++;
				}
			}
			dst += hasAlpha ? colStep << 2 : colStep;
		}
	}

	// Returns the frame index after the entry matching kind in the group's list
	// (terminated by 15), or the group's first frame index.
	private static int findFrameIndex(int sprite, int transform)
	{
		int index = dataTable[sprite + 92];
		if (transform != 0)
		{
			int code;
			// Frame lists hold transform codes ended by 15. A match returns the next index, which is
			// the frame that belongs to that transform. If nothing matches, the index of the terminator
			// is returned.
			while ((code = slotTransforms[index]) != 15)
			{
				index++;
				if (code == transform)
					return index;
			}
		}
		return index;
	}

	private static int getImageHeight(int sprite)
	{
		int index = findFrameIndex(sprite, 0);
		return images[index].getHeight();
	}

	private static int getImageWidth(int sprite)
	{
		int index = findFrameIndex(sprite, 0);
		return images[index].getWidth();
	}

	private static void loadSprite(int group)
	{
		int slot = dataTable[group + 80];
		// Palettes are read once, from resource "p". Each is a count byte read as unsigned, then
		// (length - 1) shorts. If loading fails, palettesLoaded stays false and the next call tries
		// again.
		if (!palettesLoaded)
		{
			try
			{
				openResource("p", 0L);
				int count;
				if ((count = inputStream.readByte()) < 0)
					count += 256;
				palettes = new short[count][];
				for (int pal = 0; pal < count; pal++)
				{
					int length;
					if ((length = inputStream.readByte()) < 0)
						length += 256;
					palettes[pal] = new short[length];
					for (int e = 1; e < length; e++)
						palettes[pal][e] = inputStream.readShort();
				}
				palettesLoaded = true;
			}
			catch (Exception e) { }
		}
		// A group whose first slot is already filled counts as loaded, so it is not read again.
		if (images[slot] != null)
		{
			return;
		}

		try
		{
			openResource(new StringBuffer().append("g").append(group).toString(), 0L);
			// Slots for this group run up to the first slot of the next group. loadFrame must
			// return the next slot to fill, or this loop never ends.
			while (slot < dataTable[80 + (group + 1)])
			{
				tick(2, slot);
				slot = loadFrame(slot);
			}
			closeResource();
		}
		catch (Exception exception)
		{
			// Ignore sprite file load errors
		}
	}

    private static int loadFrame(int slot) {
        try {
            frameWidth = inputStream.readUnsignedShort();
            frameHeight = inputStream.readUnsignedShort();
            framePalette = inputStream.readUnsignedByte();

            int bytesPerRow;
            if (framePalette == 255) {
                // A depth of 255 means four bytes per pixel; any other depth is stored as one byte
                // per pixel.
                bytesPerRow = frameWidth << 2;
            } else {
                bytesPerRow = frameWidth;
            }

            int pixelDataSize = bytesPerRow * frameHeight;
            // Pixel data is packed against the end of imageBuffer, leaving the space below it free
            // for the doubled frame in hqMode; one byte at the very end stays unused.
            int pixelStart = 84868 - pixelDataSize - 1;

            readFully(pixelStart, pixelDataSize, imageBuffer);

            byte frameFlags = inputStream.readByte();
            boolean hqMode = (frameFlags & 1) != 0;

            // Doubles the frame; with flag 0x10 a corner takes a neighbour's colour where it forms an edge
            if (hqMode) {
                int origWidth = frameWidth;
                int origHeight = frameHeight;
                frameWidth <<= 1;
                frameHeight <<= 1;

                // The doubled frame is written below the source pixels, three source-sizes lower,
                // so the output (four times the source) ends exactly where the source ends and
                // no unread source pixel is overwritten before it is read. For a 10x8 frame at
                // pixelStart B, output spans B-240 to B+80.
                int newOffset = pixelStart - origWidth * origHeight * 3;
                int stride = origWidth;

                int[] neighborOffsets = {
                    1 - stride, 0 - stride, 1,
                    stride + 1, 1, stride + 0,
                    stride - 1, stride, -1,
                    -1 - stride, -1, 0 - stride
                };

                byte[] output = new byte[4];
                for (int row = 0; row < origHeight; row++) {
                    for (int col = 0; col < origWidth; col++) {
                        int offset = pixelStart + col + row * stride;
                        byte selfPixel = imageBuffer[offset];

                        boolean enhanceMode = (frameFlags & 0x10) != 0;
                        int changedCorners = 0;
                        for (int i = 0; i < 4; i++) {
                            output[i] = selfPixel;
                        }

                        if (enhanceMode) {
                            // Corner smoothing is only tried on interior pixels, since the
                            // neighbour offsets reach one row and one column in every direction;
                            // border pixels keep their own colour in all four corners.
                            if (col > 0 && row > 0 && col < stride - 1 && row < origHeight - 1) {
                                for (int corner = 0; corner < 4; corner++) {
                                    int neighbors = neighborOffsets[corner * 3 + 0];
                                    byte neighbor0 = imageBuffer[offset + neighbors];

                                    // A corner is only replaced when the diagonal neighbour
                                    // differs from this pixel and both orthogonal neighbours on
                                    // that side match the diagonal one.
                                    boolean useNeighbor = !(selfPixel == neighbor0);

                                    if (useNeighbor) {
                                        for (int n = 1; n < 3; n++) {
                                            int nOffset = offset + neighborOffsets[corner * 3 + n];
                                            byte nValue = imageBuffer[nOffset];
                                            if (nValue != neighbor0) {
                                                useNeighbor = false;
                                            }
                                        }
                                    }

                                    if (useNeighbor) {
                                        output[corner] = neighbor0;
                                        changedCorners++;
                                    }
                                }
                            }

                            // If no corner or three or four corners changed, the pixel is treated
                            // as flat or noise and all four outputs fall back to its own colour;
                            // only one or two changed corners are kept.
                            if (changedCorners < 1 || changedCorners > 2) {
                                for (int fallback = 0; fallback < 4; fallback++) {
                                    output[fallback] = selfPixel;
                                }
                            }
                        }

                        // The output row stride is twice the source stride, so row r starts at
                        // 4*r*stride: two output rows of width 2*stride per source row. A pixel at
                        // col 3, row 2 with stride 10 lands at newOffset+6+80.
                        int destOffset = newOffset + (col << 1) + ((row * stride << 1) << 1);
                        // Output slots 3, 0, 2, 1 become top-left, top-right, bottom-left and
                        // bottom-right of the 2x2 block.
                        imageBuffer[destOffset] = output[3];
                        imageBuffer[destOffset + 1] = output[0];
                        imageBuffer[destOffset + stride * 2] = output[2];
                        imageBuffer[destOffset + 1 + stride * 2] = output[1];
                    }
                }

                pixelStart = newOffset;
            }

            transposed = false;
            // frameStart keeps the start of the final pixel data, where each transform pass
            // writes its copy.
            frameStart = pixelStart;

            // A copy of the final frame is kept in scratchBuffer because every transform below
            // rewrites imageBuffer in place.
            for (int i = 0; i < frameWidth * frameHeight; i++) {
                scratchBuffer[i] = imageBuffer[i + pixelStart];
            }

            encodeImage(pixelStart);
            images[slot] = createImage(imageBuffer, 0, bufferLength);

            int transformCount;
            // The low four bits of the trailing byte give how many transformed copies follow, up
            // to 15; zero means the frame has no variants.
            if ((transformCount = inputStream.readByte() & 15) > 0) {
                int[] transforms = new int[transformCount];

                int t;
                for (t = 0; t < transformCount; t++) {
                    transforms[t] = inputStream.readByte();
                }

                for (t = 0; t < transformCount; t++) {
                    int transformIndex = transforms[t];

                    // frameOffset is 0 here (both encodeImage calls pass frameStart), so this restores
                    // nothing: the copies read the untouched frame from scratchBuffer, so transforms
                    // never compound on each other.
                    for (int i = 0; i < frameOffset; i++) {
                        imageBuffer[i + frameStart] = scratchBuffer[i];
                    }

                    switch (transformIndex) {
                        case 1:
                            copyTransposed(true, false);
                            break;
                        case 2:
                            copyFlipped(true, true);
                            break;
                        case 3:
                            copyTransposed(false, true);
                            break;
                        case 4:
                            copyFlipped(true, false);
                            break;
                        case 5:
                            copyFlipped(false, true);
                            break;
                        case 6:
                            copyTransposed(false, false);
                            break;
                        case 7:
                            copyTransposed(true, true);
                    }

                    encodeImage(frameStart);
                    images[slot + 1] = createImage(imageBuffer, 0, bufferLength);

                    // slotTransforms records, per slot, which transform produced the next image; the
                    // run of variants is closed with 15 as an end marker.
                    slotTransforms[slot] = transforms[t];
                    slot++;
                }

                slotTransforms[slot] = 15;
            }
        } catch (Exception ignored) {
        }

        // Returns the next free image slot: one past the base frame and all of its transformed
        // copies. On any read failure the partially filled slots are kept and the count is still
        // advanced.
        return slot + 1;
    }

    private static void drawSprite(int sprite, int x, int y, int anchor, int transform) {
        int width = getImageWidth(sprite);
        int height = getImageHeight(sprite);

        // Transforms 1, 3, 6 and 7 are the ones that swap width and height, so the anchor offset
        // must use the rotated size.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int temp = width;
            width = height;
            height = temp;
        }

        // Anchor bit 1 centres horizontally and bit 8 right-aligns; bit 2 centres vertically and
        // bit 32 bottom-aligns. With none set the point is the top-left corner.
        x -= (anchor & 1) != 0 ? width >> 1 : (anchor & 8) != 0 ? width : 0;
        y -= (anchor & 2) != 0 ? height >> 1 : (anchor & 32) != 0 ? height : 0;

        int imageIndex = findFrameIndex(sprite, transform);
        screenGraphics.drawImage(images[imageIndex], x, y, 0);
    }


    private static void applyVolume(int level) {
        if (currentSound != -1) {
            setVolume(level, dataTable[386 + currentSound]);
        }
    }

    private static void setVolume(int level, int playerSlot) {
        if (players != null && players[playerSlot] != null) {
            // Scales a 0..64 level to a percentage
            if ((level = level * 100 >> 6 << 8 >> 8) > 100) {
                level = 100;
            } else if (level < 0) {
                level = 0;
            }

            try {
                volumeControl = (VolumeControl) players[playerSlot].getControl("VolumeControl");
                volumeControl.setLevel(level);
            } catch (Exception ignored) {
            }
        }
    }

    private static void loadSounds(int soundGroup) {
        // The player tables are created once, on the first call; later calls reuse them.
        if (!soundStarted) {
            soundGroupLoaded = new boolean[2];
            players = new Player[5];
            currentSound = -1;

            for (int i = 0; i < 2; i++) {
                soundGroupLoaded[i] = false;
            }

            soundStarted = true;
        }

        // Each sound group is loaded only once; soundGroupLoaded marks groups already turned into
        // players.
        if (soundGroupLoaded[soundGroup]) {
            return;
        } else {
            short firstSound = dataTable[soundGroup + 384];
            short soundCount = dataTable[soundGroup + 382];
            openResource("s", constants[firstSound + 4]);

            for (int i = firstSound; i < firstSound + soundCount; i++) {
                tick(3, i);

                byte type = soundTypes[i + 0];
                int clipLength = constants[i + 14];
                short playerSlot = dataTable[i + 386];
                boolean validType = type == 1 || type == 4 || type == 3 || type == 9 ||
                    type == 16 || type == 15;

                // A player slot that already holds a player for a known type is left as is, so
                // sounds sharing a slot are only created once.
                if (!validType || players[playerSlot] == null) {
                    // The whole clip is read into memory before creating the player, because the
                    // resource stream is shared and is read in sequence.
                    byte[] buffer = new byte[clipLength];

                    try {
                        readFully(0, clipLength, buffer);
                        String mimeType = null;
                        boolean validMime = true;

                        switch (type) {
                            case 1:
                                mimeType = "audio/midi";
                                break;
                            case 3:
                                mimeType = "audio/x-wav";
                                break;
                            case 4:
                                mimeType = "audio/amr";
                                break;
                            case 9:
                                mimeType = "audio/mpeg";
                                break;
                            case 15:
                                mimeType = "audio/aac";
                                break;
                            case 16:
                                mimeType = "audio/mp4";
                                break;
                            default:
                                validMime = false;
                        }

                        if (validMime) {
                            players[playerSlot] = Manager.createPlayer(
                                new ByteArrayInputStream(buffer, 0, clipLength), mimeType);
                            players[playerSlot].prefetch();
                            players[playerSlot].addPlayerListener(playerListener);
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    // The clip is still read past, so the next one starts at its own bytes.
                    try {
                        readFully(0, clipLength, new byte[clipLength]);
                    } catch (Exception ignored) {
                    }
                }
            }

            soundGroupLoaded[soundGroup] = true;
        }
    }

    private static void startSound(int index, int loopCount) {
        byte type = soundTypes[index + 0];

        // settings[0] acts as the sound on/off switch; type 0 marks a silent entry.
        if (settings[0] != 0 && type != 0) {
            // Everything playing is stopped first, so at most one sound plays at a time.
            stopAllSounds();
            short playerSlot = dataTable[index + 386];
            boolean validType = type == 1 || type == 4 || type == 3 || type == 9 ||
                type == 16 || type == 15;

            if (validType) {
                if (currentSound != -1) {
                    stopSound(currentSound);
                }

                try {
                    setVolume(settings[2], playerSlot);

                    // A loop count of 1 keeps the player default; 0 is turned into -1, which in
                    // MMAPI means loop forever.
                    if (loopCount != 1) {
                        if (loopCount == 0) {
                            loopCount = -1;
                        }

                        players[playerSlot].setLoopCount(loopCount);
                    }

                    players[playerSlot].setMediaTime(0L);
                    players[playerSlot].start();
                } catch (Exception ignored) {
                }

                currentSound = index;
            }
        }
    }

    private static void stopSound(int index) {
        short playerSlot = dataTable[index + 386];
        byte type = soundTypes[index + 0];
        boolean validType = type == 1 || type == 4 || type == 3 || type == 9 ||
            type == 16 || type == 15;

        // Only the sound recorded as current is stopped, so stopping other indices is harmless.
        if (validType && index == currentSound) {
            currentSound = -1;

            try {
                players[playerSlot].stop();
            } catch (Exception ignored) {
            }
        }
    }

    private static void stopAllSounds() {
        if (soundStarted) {
            for (int i = 0; i < 2; i++) {
                if (soundGroupLoaded[i]) {
                    short firstSound = dataTable[i + 384];
                    short soundCount = dataTable[i + 382];
                    for (int j = firstSound; j < firstSound + soundCount; j++) {
                        stopSound(j);
                    }
                }
            }
        }
    }


    private static void drawText(int style, String str, int x, int y, int anchor) {
        if (str == null) {
            str = "";
        }

        Graphics g = screenGraphics;
        int fontIndex = style & 127;

        // The font is only set again when the target Graphics, frame or font index changed, which
        // avoids a setFont call on every string in a frame.
        boolean needsUpdate = !(GameScreen.fontGraphics == g && lastFontFrame == frameCounter &&
            lastFontIndex == fontIndex);

        if (needsUpdate) {
            GameScreen.fontGraphics = g;
            lastFontFrame = frameCounter;
            lastFontIndex = fontIndex;
            g.setFont(getFont(fontIndex));
        }

        int color = screenGraphics.getColor();
        screenGraphics.setColor(outlineColor);

        // Bit 512 draws a shadow one pixel down-left, and bit 1024 draws a one-pixel outline in
        // the four directions, both in outlineColor before the main text.
        if ((style & 512) != 0) {
            screenGraphics.drawString(str, x - 1, y + 1, anchor);
        }

        if ((style & 1024) != 0) {
            screenGraphics.drawString(str, x - 1, y, anchor);
            screenGraphics.drawString(str, x, y - 1, anchor);
            screenGraphics.drawString(str, x + 1, y, anchor);
            screenGraphics.drawString(str, x, y + 1, anchor);
        }

        // The text itself is drawn in the colour that was current on entry, which is also restored
        // for later drawing.
        screenGraphics.setColor(color);
        screenGraphics.drawString(str, x, y, anchor);
    }

    private static int getTextWidth(int fontIndex, String str) {
        return getFont(fontIndex).stringWidth(str);
    }

    private static Font getFont(int fontType) {
        int fontIndex = fontType & 127;

        switch (fontIndex) {
            case 0:
                return smallFont;
            case 1:
                return mediumFont;
            case 2:
                return largeFont;
            case 16:
                return systemFont;
            default:
                // Unknown font indices give null here and -1 in getFontHeight; callers must pass
                // 0, 1, 2 or 16.
                return null;
        }
    }

    private static int getFontHeight(int fontType) {
        int fontIndex = fontType & 127;

        switch (fontIndex) {
            case 0:
                return smallFont.getHeight();
            case 1:
                return mediumFont.getHeight();
            case 2:
                return largeFont.getHeight();
            case 16:
                return systemFont.getHeight();
            default:
                return -1;
        }
    }


    private static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int temp = x1;
            x1 = x2;
            x2 = temp;
        }

        screenGraphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * The three vertices are sorted by y with a three-step swap network so that y1 <= y2 <= y3,
     * with x swapped along.
     */
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y2 < y1) {
            int tempY = y2;
            y2 = y1;
            y1 = tempY;
            int tempX = x2;
            x2 = x1;
            x1 = tempX;
        }

        if (y3 < y2) {
            int tempY = y3;
            y3 = y2;
            y2 = tempY;
            int tempX = x3;
            x3 = x2;
            x2 = tempX;
        }

        if (y2 < y1) {
            int tempY = y2;
            y2 = y1;
            y1 = tempY;
            int tempX = x2;
            x2 = x1;
            x1 = tempX;
        }

        // Triangles lying wholly above the screen or below row 640 are skipped.
        if (y3 >= 0 && y1 <= 640) {
            int dy1 = y2 - y1;
            int dy2 = y3 - y1;
            int dy3 = y3 - y2;
            int slope1 = 0;
            int slope2 = 0;
            int slope3 = 0;

            if (dy1 != 0) {
                // Slopes are in 8.8 fixed point: x moves slope/256 pixels per row. An edge 10 wide
                // and 4 high gives slope 640, 2.5 pixels per row.
                slope1 = (x2 - x1 << 8) / dy1;
            }

            if (dy2 != 0) {
                slope2 = (x3 - x1 << 8) / dy2;
            }

            if (dy3 != 0) {
                slope3 = (x3 - x2 << 8) / dy3;
            }

            int x1_accum = 0;
            int x2_accum = 0;

            for (int y = y1; y < y2; y++) {
                drawHLine(x1 + (x1_accum >> 8), y, x1 + (x2_accum >> 8));
                x1_accum += slope1;
                x2_accum += slope2;
            }

            // The lower half restarts the short edge from the middle vertex while the long edge
            // keeps its accumulated offset.
            x1_accum = 0;

            for (int y = y2; y < y3; y++) {
                drawHLine(x2 + (x1_accum >> 8), y, x1 + (x2_accum >> 8));
                x1_accum += slope3;
                x2_accum += slope2;
            }
        }
    }


    private static void initTiming() {
        frameCounter = 0;
        timeSampleCount = 0;
        frameDelta = 0;
        accumulatedDelta = 0;
        musicEnabled = false;
        // Times are kept relative to startTime and truncated to int, so the frame clock stays in a
        // small range.
        elapsedTicks = (int) System.currentTimeMillis() - startTime;

        for (int i = 0; i < 4; i++) {
            timeSamples[i] = 0;
        }

        blinkState = true;
        lastBlinkTime = 0;
    }

    private static void updateTiming() {
        frameCounter++;
        previousTime = elapsedTicks;

        realTime = (int) System.currentTimeMillis() - startTime;
        int timeDiff = realTime - previousTime;

        for (int i = 0; i < 3; i++) {
            timeSamples[i] = timeSamples[i + 1];
        }

        timeSamples[3] = realTime;

        if (timeSampleCount < 4) {
            timeSampleCount++;
        }

        if (timeSampleCount > 1) {
            // averageInterval is the mean gap over up to the last four samples; with fewer samples
            // it uses only those already filled.
            averageInterval = (realTime - timeSamples[4 - timeSampleCount]) / (timeSampleCount - 1);
        } else {
            averageInterval = 0;
        }

        frameDelta = elapsedTicks;
        elapsedTicks += averageInterval;
        // The predicted clock is pulled a quarter of the way towards real time each frame,
        // smoothing jitter while still catching up.
        elapsedTicks += realTime - elapsedTicks >> 2;
        frameDelta = elapsedTicks - frameDelta;

        // A jump of more than one second, such as after a pause, is replaced by a nominal 10 ms
        // step instead of a huge delta.
        if (timeDiff < -1000 || timeDiff > 1000) {
            frameDelta = 10;
        }

        if (frameDelta < 0) {
            frameDelta = 0;
        }

        if (inGame) {
            accumulatedDelta += frameDelta;
        }

        if (elapsedTicks - lastBlinkTime > 300) {
            blinkState = !blinkState;
            lastBlinkTime = elapsedTicks;
        }
    }

    private static void saveSettings() {
        writeRecord("ropt", settings);
    }

    public final void sizeChanged(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
        fullRepaintNeeded = true;
    }


    private static void tick(int mode, int action) {
        if (!initialized) {
            return;
        }

        updateTiming();

        // Ticks closer than 200 ms to the last one only request a repaint; the animation step
        // below runs at most five times a second.
        if (lastTickTime <= elapsedTicks && elapsedTicks - lastTickTime <= 200) {
            fullRepaintNeeded = true;
            return;
        }

        tickCount++;
        if (gameLoaded && demoActive) {
            if (gameState == 7) {
                updateMapMarker();
            }

            if (demoRunning) {
                if (++walkerFrame > 14) {
                    walkerFrame = 11;
                }

                demoStep += scrollStep;
                scrollAccum += 2;
            }
        }

        waitForPaint();
        lastTickTime = elapsedTicks;
        fullRepaintNeeded = true;
    }

    public final void hideNotify() {
        if (showIntro && !confirmShown) {
            // Both show and hide send the same synthetic key, derived from dataTable[46], so its
            // state is toggled back on return.
            instance.keyPressed(dataTable[46] - 10);
        }

        fullRepaintNeeded = true;
        stopAllSounds();

        if (inGame && !askingUser) {
            leaveGame();
        }

        paused = true;
    }

    public final void showNotify() {
        resetKeyQueue();
        fullRepaintNeeded = true;
        repaintPending = true;

        if (showIntro && !confirmShown) {
            instance.keyPressed(dataTable[46] - 10);
        }

        paused = false;
    }


    private static boolean isExitArea() {
        // The exit area is the bottom-left corner of a 360x640 layout, narrowed by twice the small
        // font height.
        return pointerY > 609 && pointerX < 180 - (getFontHeight(0) << 1);
    }


    private static byte[] readRecord(String name) {
        RecordStore record = null;
        byte[] result = null;

        try {
            record = RecordStore.openRecordStore(name, false);
            result = record.getRecord(1);
        } catch (Exception ignored) {
        }

        try {
            if (record != null) {
                record.closeRecordStore();
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    private static boolean writeRecord(String name, byte[] data) {
        RecordStore record = null;
        boolean success = true;

        try {
            record = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] outputData = stream.toByteArray();

            // The store always holds a single record with id 1: added the first time, overwritten
            // afterwards.
            if (record.getNumRecords() == 0) {
                record.addRecord(outputData, 0, outputData.length);
            } else {
                record.setRecord(1, outputData, 0, outputData.length);
            }
        } catch (Exception ignored) {
            success = false;
        }

        try {
            if (record != null) {
                record.closeRecordStore();
            }
        } catch (Exception ignored) {
        }

        return success;
    }

    private static void closeResource() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }

            inputStream = null;
        }
    }

    private static void openResource(String resourcePath, long offset) {
        try {
            tick(4, (int) offset);
            closeResource();

            DataInputStream stream = new DataInputStream(
                instance.getClass().getResourceAsStream("/" + resourcePath));
            long remaining = offset;

            // Skips ahead to the requested byte offset in the resource; skip may move less than
            // asked, so it repeats until done.
            while (remaining > 0L) {
                remaining -= stream.skip(remaining);
            }

            inputStream = stream;
        } catch (Exception ignored) {
        }
    }

    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        // read may return fewer bytes than asked, so it loops until the whole length is in the
        // buffer.
        while (length > 0) {
            int bytesRead = inputStream.read(buffer, offset, length);
            offset += bytesRead;
            length -= bytesRead;
        }
    }

    private static byte[] loadBlock(int blockIndex, int offset, int size, byte[] buffer) {
        byte[] result = new byte[size];

        try {
            openResource("b" + blockIndex, offset);
            readFully(0, size, result);
            closeResource();
        } catch (Exception ignored) {
        }

        return result;
    }

    private static void vibrate(int duration) {
        if (settings[1] != 0) {
            MainMidlet.display.vibrate(duration);
        }
    }


    private static void loadStrings(int stringIndex) {
        // The label table is loaded all at once; if the label for this index is already present
        // nothing is reread.
        if (labels[dataTable[stringIndex + 75]] != null) {
            return;
        }

        try {
            openResource("l", constants[0]);

            for (int i = 0; i < 102; i++) {
                labels[i] = inputStream.readUTF();
            }

            closeResource();
        } catch (Exception ignored) {
        }
    }

    private static String replacePlaceholder(String str, String replacement, int placeholderIndex) {
        // The placeholder is always "%1", whatever placeholderIndex is given, and only its first
        // occurrence is replaced.
        String placeholder = "%" + 1;
        int index;

        if ((index = str.indexOf(placeholder)) == -1) {
            return str;
        } else {
            return str.substring(0, index) + replacement + str.substring(index + placeholder.length(), str.length());
        }
    }

    public final void pointerDragged(int x, int y) {
        dragging = true;
        dragDistance = lastPressY - y;
        pointerEventPending = true;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerPressed(int x, int y) {
        pointerEventPending = true;
        pointerX = x;
        pointerY = y;
        lastPressX = x;
        lastPressY = y;
        dragDistance = 0;

        // Touches inside the 360x640 area are turned into presses and releases of key code 47.
        if (pointerX >= 0
            && pointerX < 360
            && pointerY >= 0
            && pointerY < 640) {
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerEventPending = true;
        pointerX = x;
        pointerY = y;
        dragging = false;
        dragDistance = 0;

        if (pointerX >= 0
            && pointerX < 360
            && pointerY >= 0
            && pointerY < 640) {
            keyReleased(47);
        }
    }

    /**
     * Clears the event queue and every held-key flag, and sets the pointer and last-press
     * positions to -1, meaning no position.
     */
    private static void resetKeyQueue() {
        keyQueueCount = 0;
        for (int index = 0; index < 132; index++) {
            keyDown[index] = false;
        }
        pointerX = -1;
        pointerY = -1;
        lastPressX = -1;
        lastPressY = -1;
    }

    // Key codes are queued shifted by 10 so that negative soft-key codes fit the table.
    public final void keyPressed(int keyCode) {
        if (landscapePaused) return;
        // Any key press records the wall-clock time as an int, which truncates the millisecond
        // count.
        lastInputTime = (int) System.currentTimeMillis();
        boolean tooHigh;
        boolean tooLow;
        synchronized (inputLock) {
            // Waking threads that wait on inputLock lets a sleeping loop react to the press at
            // once instead of at its next timeout.
            inputLock.notifyAll();
            tooHigh = keyCode + 10 >= 132;
            tooLow = keyCode < -10;
        }
        // Codes outside the table are dropped: a code plus 10 must land in 0..131, so the accepted
        // raw range is -10..121.
        if (tooHigh | tooLow) return;
        inputDirty = true;
        // The queue holds 20 entries, and a full queue is flushed before the next write. Index 19
        // is never filled; a burst of 19 or more events loses both the queued events and every
        // held-key flag.
        synchronized (inputLock) {
            if (keyQueueCount >= 19) resetKeyQueue();
            keyQueueCodes[keyQueueCount] = keyCode + 10;
            keyQueuePressed[keyQueueCount] = true;
            keyQueueCount++;
        }
    }

    public final void keyReleased(int keyCode) {
        if (landscapePaused) return;
        boolean tooHigh = keyCode + 10 >= 132;
        boolean tooLow = keyCode < -10;
        if (tooHigh | tooLow) return;
        inputDirty = true;
        synchronized (inputLock) {
            if (keyQueueCount >= 19) resetKeyQueue();
            keyQueueCodes[keyQueueCount] = keyCode + 10;
            keyQueuePressed[keyQueueCount] = false;
            keyQueueCount++;
        }
    }

    /**
     * Drains the queued events in arrival order, then empties the queue. A press sets keyDown
     * before any handling. A release is only acted on if the key was down, so a stray release does
     * nothing.
     */
    private static void processKeys() {
        // pointerEventPending raises pointerEventThisPass for exactly this one pass; it is cleared again on
        // the next call.
        if (pointerEventPending) {
            pointerEventPending = false;
            pointerEventThisPass = true;
        } else {
            pointerEventThisPass = false;
        }
        // Entries are indices already shifted by 10, so they index keyDown directly and are
        // compared against the shifted codes in the key lists.
        // The queue is emptied under inputLock in the same step that finds it drained, so an event
        // the event thread queues meanwhile is handled in this pass and not lost.
        for (int index = 0; ; index++) {
            synchronized (inputLock) {
                if (index >= keyQueueCount) {
                    keyQueueCount = 0;
                    break;
                }
            }
            int key = keyQueueCodes[index];
            if (keyQueuePressed[index]) {
                keyDown[key] = true;
                // While inGame is false, presses drive the menu-side screens; otherwise
                // they drive the in-game states handled further down.
                if (!inGame) {
                    int keyCode = key;
                    if (!leaveMenu) {
                        if (confirmShown) {
                            if (matchesKey(keyCode, 524334)) {
                                handleCommand(14, 1);
                            }
                            if (matchesKey(keyCode, 131126)) {
                                handleCommand(15, 1);
                            }
                            if (matchesKey(keyCode, 262182)) {
                                confirmPage--;
                                if (confirmPage < 0) confirmPage = 0;
                            }
                            if (matchesKey(keyCode, 262186)) {
                                confirmPage++;
                                // confirmPage is clamped to 0..pageCount-1. If pageCount is 0 the
                                // upper clamp makes it -1.
                                if (confirmPage >= pageCount - 1) {
                                    confirmPage = pageCount - 1;
                                }
                            }
                        } else if (showIntro) {
                            if (introStarted && matchesKey(keyCode, 524344)) {
                                showIntro = false;
                                loadMenu();
                                resetKeyQueue();
                            }
                        } else {
                            switch (menuType) {

                            case 0: {
                                int step = 0;
                                if (matchesKey(keyCode, 262182)) step = -1;
                                if (matchesKey(keyCode, 262186)) step = 1;

                                // Moves the selection in the pressed direction, wrapping at both
                                // ends, until it reaches an item whose flag entry in dataTable is
                                // zero. Item c uses entry 463 + 4c + 2, so item 3 reads index 477.
                                // If no item in the list has a zero entry, this loop never ends.
                                // With itemCount 0 the index becomes -1 and the menuItems read
                                // throws.
                                while (step != 0) {
                                    blinkState = true;
                                    lastBlinkTime = elapsedTicks;
                                    selectedIndex += step;
                                    if (selectedIndex < 0) selectedIndex = itemCount - 1;
                                    if (selectedIndex >= itemCount) selectedIndex = 0;

                                    if (dataTable[463 + ((menuItems[selectedIndex] << 2) + 2)] == 0) {
                                        step = 0;
                                    }
                                }
                                int item = menuItems[selectedIndex];

                                // Only the select key or the two keys tested below trigger a
                                // command; arrow keys stop after moving the selection.
                                if (!matchesKey(keyCode, 524334) && !matchesKey(keyCode, 262208) && !matchesKey(keyCode, 262212)) {
                                    break;
                                }
                                // Action 1 is the select key, 2 the 262208 list and 3 the 262212
                                // list. These are checked in that order, so the first list that
                                // matches wins.
                                int action = 1;
                                if (!matchesKey(keyCode, 524334)) {
                                    if (matchesKey(keyCode, 262208)) {
                                        action = 2;
                                    } else if (matchesKey(keyCode, 262212)) {
                                        action = 3;
                                    }
                                }

                                handleCommand(item, action);
                                break;
                            }

                            case 1: {
                                int page = menuInitialized && pageStackTop >= 0 ? pageStack[pageStackTop] : 0;

                                boolean handled;

                                // Page 6 on top of the page stack takes over the arrow, back and
                                // select keys for page navigation. The continue then skips the
                                // shared back-key handling below.
                                if (page == 6) {
                                    if (matchesKey(keyCode, 262186)) {
                                        // Moves are bounded to 0..topLineCount-1 before calling
                                        // scrollText; codes 2 and 4 step forward and back.
                                        if (topLine < topLineCount - 1) scrollText(2);
                                    } else if (matchesKey(keyCode, 262182)) {
                                        if (topLine > 0) scrollText(4);
                                    } else if (matchesKey(keyCode, 131126)) {
                                        popPage();
                                    } else if (matchesKey(keyCode, 524334)) {
                                        if (page == 6) {
                                            checkRemoteUrl();
                                        } else {
                                            destroyMidlet();
                                        }
                                    }
                                    handled = true;
                                } else {
                                    handled = false;
                                }

                                if (!handled) {
                                    if (matchesKey(keyCode, 262186)) {
                                        scrollPosition++;
                                    }
                                    if (matchesKey(keyCode, 262182)) {
                                        scrollPosition--;
                                    }
                                    // scrollPosition is clamped to 0..maxTopLine after each step.
                                    if (scrollPosition > maxTopLine) {
                                        scrollPosition = maxTopLine;
                                    }
                                    if (scrollPosition < 0) {
                                        scrollPosition = 0;
                                    }
                                    break;
                                }
                                continue;
                            }

                            case 2: {
                                if (pageStackTop >= 0) {
                                    int page = pageStack[pageStackTop];
                                    // Page 5 scrolls a list clamped to 0..maxTopLine, and back
                                    // leaves it via command 13.
                                    if (page == 5) {
                                        if (matchesKey(keyCode, 131126)) {
                                            reserveFlag = false;
                                            handleCommand(13, 1);
                                        } else if (matchesKey(keyCode, 262186)) {
                                            if (++listScroll > maxTopLine) {
                                                listScroll = maxTopLine;
                                            }
                                        } else if (matchesKey(keyCode, 262182)) {
                                            listScroll--;
                                            if (listScroll < 0) listScroll = 0;
                                        }
                                    }
                                }

                                if (matchesKey(keyCode, 262182) || matchesKey(keyCode, 262186)) {
                                    blinkState = true;
                                    lastBlinkTime = elapsedTicks;
                                }
                                // continue skips the shared back-key handling, so back only works
                                // in case 2 while on page 5.
                                continue;
                            }

                            default:
                                break;
                            }

                            // Shared back handling: on the top page, back exits by command 11 or
                            // 5 depending on gameLoaded; on deeper pages it returns by command 13.
                            if (matchesKey(keyCode, 131126)) {
                                if (pageStackTop == 0) {
                                    if (gameLoaded) {
                                        handleCommand(11, 1);
                                    } else {
                                        handleCommand(5, 1);
                                    }
                                } else {
                                    handleCommand(13, 1);
                                }
                            }
                        }
                    }
                } else {
                    int keyCode = key;
                    // This key leaves the game for the in-game menu unless a bonus is available.
                    if (matchesKey(key, 131108)) {
                        if (!bonusAvailable) {
                            leaveGame();
                        }
                    } else if (gameState == STATE_PLAY) {
                        // The eight direction lists map to row and column steps of -1, 0 or 1, so
                        // the diagonals need their own key lists.
                        if (matchesKey(keyCode, 327690)) {
                            stepCursor(-1, 0);
                        } else if (matchesKey(keyCode, 131092)) {
                            stepCursor(-1, -1);
                        } else if (matchesKey(keyCode, 131096)) {
                            stepCursor(-1, 1);
                        } else if (matchesKey(keyCode, 327695)) {
                            stepCursor(1, 0);
                        } else if (matchesKey(keyCode, 131094)) {
                            stepCursor(1, -1);
                        } else if (matchesKey(keyCode, 131098)) {
                            stepCursor(1, 1);
                        } else if (matchesKey(keyCode, 327680)) {
                            stepCursor(0, -1);
                        } else if (matchesKey(keyCode, 327685)) {
                            stepCursor(0, 1);
                        } else if (matchesKey(keyCode, 393244)) {
                            trySelectTile();
                        } else if (matchesKey(keyCode, 131106)) {
                        }
                    } else if (gameState == 10) {
                        if (matchesKey(keyCode, 327680) && topLine > 0) {
                            scrollText(4);
                        } else if (matchesKey(keyCode, 327685) && topLine < topLineCount - 1) {
                            scrollText(2);
                        } else if (matchesKey(keyCode, 524344) && !matchesKey(keyCode, 57)) {
                            markHelpSeen();
                        }
                    } else if (gameState == 7) {
                        // Input is only taken before the deadline; -1 means there is none.
                        if (deadline == -1 || accumulatedDelta < deadline) {
                            if (matchesKey(keyCode, 524334)) {
                                // Within 1000 ms after mapSlideStart, select sets markerFrameTime to -1
                                // instead of ending the round. A negative mapSlideStart means no lock.
                                if (mapSlideStart < 0 || accumulatedDelta >= mapSlideStart + 1000) {
                                    closeLevelMap();
                                } else {
                                    markerFrameTime = -1;
                                }
                            } else if (canScroll) {
                                // Held keys are polled here, so stage changes react to keys
                                // already down, not just to the key that arrived.
                                if (isKeyHeld(327690)) changeStage(-1);
                                if (isKeyHeld(327695)) changeStage(1);
                            }
                        }
                    } else if (gameState == 9) {
                        if (dialogEndTime == -1 || accumulatedDelta < dialogEndTime) {
                            if (matchesKey(keyCode, 327680)) {
                                if (topLine > 0) scrollText(4);
                            } else if (matchesKey(keyCode, 327685)) {
                                if (topLine < topLineCount - 1) scrollText(2);
                            } else if (matchesKey(keyCode, 524344) && !matchesKey(keyCode, 57)) {
                                dialogEndTime = accumulatedDelta;
                            }
                        }
                    } else if (gameState == 6) {
                        if (matchesKey(keyCode, 524334)) {
                            // Dialog modes 1 and 3 block the reset.
                            if (dialogMode != 1 && dialogMode != 3) {
                                advanceStory();
                            }
                        }
                        // These checks use held state, so a held direction key also moves the
                        // cursor when another key arrives.
                        if (isKeyHeld(327680) && topLine > 0) scrollText(4);
                        if (isKeyHeld(327685) && topLine < topLineCount - 1) scrollText(2);
                    }
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
                if (!inGame) {
                    int keyCode = key;
                    // A pointer release over the list arrows scrolls the list on page 5 of case
                    // 2, with the same clamping as the keys.
                    if (menuType == 2 && !matchesKey(keyCode, 131126) && pageStackTop >= 0
                            && (pageStack[pageStackTop] == 5 && matchesKey(keyCode, 57))) {
                        if (hitTestArrow(3)) {
                            listScroll++;
                            if (listScroll > maxTopLine) listScroll = maxTopLine;
                        }
                        if (hitTestArrow(2)) {
                            listScroll--;
                            if (listScroll < 0) listScroll = 0;
                        }
                    }

                    // A pointer release (code 57) is turned into synthetic key presses. They are
                    // queued through keyPressed and handled on the next pass, not this one.
                    if (matchesKey(keyCode, 57)) {
                        // Taps below y 609 on the bottom bar map left and right of the centre (x
                        // 180) to codes 62 and 63. A band one font height wide on each side of the
                        // centre maps to neither.
                        if (pointerY > 609 && (!handlePointer() || confirmShown)) {
                            if (pointerX < 180 - getFontHeight(0)) {
                                instance.keyPressed(62);
                            } else if (pointerX > 180 + getFontHeight(0)) {
                                instance.keyPressed(63);
                            }
                            if (menuType != 2) {
                                if (hitTestArrow(1)) instance.keyPressed(61);
                                if (hitTestArrow(0)) {
                                    instance.keyPressed(60);
                                }
                                if (hitTestArrow(2)) {
                                    instance.keyPressed(58);
                                }
                                if (hitTestArrow(3)) {
                                    instance.keyPressed(59);
                                }
                            }
                        } else if (hitTestArrow(1)) {
                            instance.keyPressed(61);
                        } else if (hitTestArrow(0)) {
                            instance.keyPressed(60);
                        } else if (!confirmShown && menuType == 0 && handlePointer()) {
                            // Subtracting 10 cancels the shift that keyPressed adds, so the queued
                            // index equals dataTable[46].
                            instance.keyPressed(dataTable[46] - 10);
                            continue;
                        }
                        if (menuType == 4) {
                            instance.keyPressed(dataTable[46] - 10);
                        }
                    }
                } else {
                    handleKey(key);
                }
            }
        }
    }

    /**
     * A value below 65536 is one table index. A larger value is a key list, and any listed key
     * being down counts. Indices outside 0..131 never match.
     */
    private static boolean isKeyHeld(int keys) {
        if (keys < 65536) {
            if (keys < 132) return keyDown[keys];
        } else {
            // The count is the high 16 bits. For example, 131126 is 2 entries starting at
            // dataTable[54].
            for (int i = 0; i < keys >> 16; i++) {
                short mapped;
                if ((mapped = dataTable[(keys & 0xffff) + i]) < 132 && keyDown[mapped]) return true;
            }
        }

        return false;
    }

    // Values of 65536 and above pack a count (high half) and an offset into dataTable (low half).
    private static boolean matchesKey(int keyCode, int keys) {
        if (keys < 65536) {
            if (keyCode == keys) return true;
        } else {
            for (int i = 0; i < keys >> 16; i++) {
                if (dataTable[(keys & 0xffff) + i] == keyCode) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * serviceRepaints blocks until paint runs, so on return the frame has been drawn, unless paint
     * was skipped.
     */
    private void requestRepaint() {
        paintDone = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        // Resetting the cached font index makes the next text draw set the font again on this
        // Graphics object.
        lastFontIndex = -1;
        // Repaints the system starts are ignored; only frames flagged by requestRepaint draw.
        if (!repaintRequested) return;
        repaintRequested = false;
        screenGraphics = graphics;
        if (fullRepaintNeeded) {
            setClip(0, 0, canvasWidth, canvasHeight);
        }

        // Only portrait layouts are drawn.
        if ((canvasWidth < canvasHeight ? 1 : 0) != 1) {
            screenGraphics.setColor(0);
            setClip(0, 0, canvasWidth, canvasHeight);
            screenGraphics.fillRect(0, 0, canvasWidth, canvasHeight);

            screenGraphics.setColor(16777215);
            drawText(0, "Orientation not supported", canvasWidth / 2, canvasHeight / 2, 33);

            // Entering landscape pauses once. A running game goes to the in-game menu and sounds
            // stop, and the return to portrait resumes through showNotify.
            if (!landscapePaused) {
                landscapePaused = true;
                if (inGame) leaveGame();
                stopAllSounds();
            }
        } else {
            if (landscapePaused) {
                landscapePaused = false;
                instance.showNotify();
            }
            if (loadingScreenActive) {
                if (drawSuppressed) {
                    String text = labels[20];
                    // Draws 1 to 3 dots, cycling with each frame.
                    for (int dot = 0; dot < 1 + loadingDotCount % 3; dot++) {
                        text = new StringBuffer().append(text).append(".").toString();
                    }
                    loadingDotCount++;

                    int textWidth;
                    // The box is sized for the longest text (three dots), plus a quarter of that
                    // width, so it does not change size as the dots cycle.
                    int boxWidth = (textWidth = getTextWidth(0,
                            new StringBuffer().append(labels[20]).append("...").toString()))
                            + (textWidth >> 2);
                    int height = smallFont.getHeight();
                    int boxY = 320 - (height >> 1) - height;
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(180 - (boxWidth >> 1) - 1, boxY + 2, boxWidth,
                            height << 1);

                    screenGraphics.setColor(15122042);
                    screenGraphics.fillRect(180 - (boxWidth >> 1), boxY, boxWidth,
                            height << 1);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawRect(180 - (boxWidth >> 1), boxY, boxWidth,
                            height << 1);

                    drawText(0, text,
                            180 - (getTextWidth(0, new StringBuffer()
                                    .append(labels[20]).append("...").toString()) >> 1),
                            320, 36);
                    drawSuppressed = false;
                } else {
                    drawLoadingScreen();
                }
            } else if (!inGame) {
                renderFrame();
            } else {
                if (fullRepaintNeeded) {
                    setClip(0, 0, 360, 640);
                }
                if (gameState == 0) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 360, 640);
                } else if (gameState == 6) {
                    // Five levels per world: level 7 gives world 2. Each world has 12 entries in
                    // worldTable.
                    int world = 1 + (levelNumber - 1) / 5;
                    int shift = 0;
                    if (fullRepaintNeeded) {
                        drawSoftKeys(38, 42);
                    }

                    int horizonY;
                    // A horizon above y 160 is pushed down to 160. The difference becomes the
                    // vertical shift for the primitives. For example, a horizon of 120 gives a
                    // shift of 40.
                    if ((horizonY = worldTable[(world - 1) * 12 + 2]) < 160) {
                        shift = 160 - horizonY;
                        horizonY = 160;
                    }

                    int gradTop = worldTable[(world - 1) * 12 + 3];
                    int gradBottom = worldTable[(world - 1) * 12 + 4];
                    int storyTextColor = worldTable[(world - 1) * 12 + 7];
                    if (world == 6 && boltTopX >= 0) {
                        fillGradient(0, 0, 360, horizonY,
                                worldTable[65] + 527376,
                                worldTable[66] + 527376, horizonY >> 3);
                        drawLightning(boltTopX, 0, boltBottomX, horizonY - 1, 8, 8, true);
                        if ((boltTopX & 3) == 0) {
                            drawLightning(360 - boltTopX, 0,
                                    360 - boltBottomX, horizonY - 1, 8, 8, true);
                        }
                    } else {
                        drawLevelGradient(world, 0, horizonY);
                    }

                    fillGradient(0, horizonY, 360,
                            640 - horizonY, gradTop, gradBottom, 16);
                    drawSceneSprites(0);
                    if (world == 7) {
                        screenGraphics.setColor(15334082);
                        // rotation is folded into a back-and-forth 0..320 value, then offset by
                        // -160, so the two beams swing symmetrically.
                        int sunOffset = rotation > 320 ? 640 - rotation : rotation;
                        sunOffset -= 160;
                        fillTriangle(183, 64, 360, sunOffset + 56, 360,
                                sunOffset + 72);
                        fillTriangle(177, 64, 0, 56 - sunOffset, 0, 72 - sunOffset);
                    }

                    drawSkyFlash(0, shift, worldTable[(world - 1) * 12 + 9], flashFrame);
                    flashFrame = false;
                    drawSceneSprites(2);
                    drawButtons(false, true, true);

                    if (storyTextDelay == 0) {
                        screenGraphics.setColor(storyTextColor);
                        drawLaidOutText(textStyle, textLeft, textTop, topLine);
                        if (topLine > 0 || topLine < topLineCount - 1) {
                            drawScrollArrows(topLine > 0, topLine < topLineCount - 1);
                        }
                    }
                } else if (gameState == 7) {
                    drawLevelMap();
                } else if (gameState != 9) {
                    if (fullRepaintNeeded) {
                        if (gameState == 10) {
                            drawSoftKeys(40, 42);
                        } else {
                            drawSoftKeys(-1, -1);
                            drawSoftKeys(-1, 42);
                        }
                    }

                    drawBoardFrame();
                    drawHud();
                    drawTiles();
                    drawGroundScene();
                    if (gameState == STATE_PLAY) {
                        drawSprite(72, boardLeft + 4 + cursorCol * 38 - 12,
                                172 + cursorRow * 38 - 4, 20, 0);
                    }

                    drawBeams();
                    drawParticles();
                    drawScorePopups();
                    boolean panelOpen = gameState == 10;
                    drawButtons(true, panelOpen, true);
                    if (!panelOpen) {
                        drawNumber(1 + (levelNumber - 1) / 5, 4, 638, 36, 73);
                        screenGraphics.setColor(13421772);
                        screenGraphics.drawLine(15, 631, 23, 631);
                        drawNumber(1 + (levelNumber - 1) % 5, 24, 638, 36, 73);
                    }

                    drawNumber(displayedScore, 180, 638, 33, 73);
                    if (messageEndTime != 0 && statusText != null) {
                        int msgWidth = getTextWidth(1024, statusText) + 24;
                        drawPanel(180 - (msgWidth >> 1), messageBarY, msgWidth,
                                640 - messageBarY);
                        screenGraphics.setColor(15785134);
                        screenGraphics.drawLine(180 - (msgWidth >> 1) + 4, messageBarY,
                                180 + (msgWidth >> 1) - 4, messageBarY);
                        outlineColor = 16641400;
                        screenGraphics.setColor(messageColor);
                        drawText(1024, statusText, 180, messageBarY + 4, 17);
                    }

                    if (accumulatedDelta < hintEndTime && hintId >= 0) {
                        // The panel height is rounded up to whole 72-pixel rows and centred on
                        // drawH. For example, drawH 100 gives 2 rows and an offset of 22.
                        int offsetY = ((drawH + 72 - 1) / 72 * 72 >> 1) - (drawH >> 1);
                        drawPanel(boardLeft + 19 - 8, drawY - offsetY, 293, drawH);
                        screenGraphics.setColor(hintTextColor);
                        outlineColor = 16641400;
                        drawLaidOutText(textStyle, textLeft, textTop, topLine);
                    }

                    if (gameState == 10 && helpId >= 0) {
                        int panelW = panelWidth;
                        int panelLeft;
                        // The panel is centred on boardLeft+156 and pinned to the left edge if it
                        // would start off-screen.
                        if ((panelLeft = boardLeft + 156 - (panelWidth >> 1)) < 0) {
                            panelLeft = 0;
                        }
                        int panelH = drawH;
                        setClip(0, drawY, 360, panelH);
                        drawPanel(panelLeft - 8, drawY, panelW + 8 + 12, panelH);
                        setClip(0, 0, 360, 640);
                        screenGraphics.setColor(12683813);
                        screenGraphics.drawLine(panelLeft, drawY + panelH, panelLeft + panelW,
                                drawY + panelH);
                        screenGraphics.setColor(15785134);
                        screenGraphics.drawLine(panelLeft, drawY, panelLeft + panelW, drawY);
                        screenGraphics.setColor(9134365);
                        outlineColor = 0;
                        drawLaidOutText(textStyle, textLeft, textTop, topLine);
                        if (topLine > 0 || topLine < topLineCount - 1) {
                            drawScrollArrows(topLine > 0, topLine < topLineCount - 1);
                        }

                        if (helpArrowX >= -23) {
                            // The arrow moves by arrowOffset scaled by how much of the last 1000
                            // ms before arrowCycleEnd has passed.
                            int arrowY = helpArrowY
                                    + arrowOffset * (1000 - (arrowCycleEnd - accumulatedDelta)) / 1000;
                            drawSprite(71, helpArrowX, arrowY, 20, arrowDir);
                        }
                    }
                }

                if (gameState == 9 || dialogMode == 1 || dialogMode == 3) {
                    drawDialog();
                }

                fullRepaintNeeded = false;
            }
        }
        paintDone = true;
    }

    /**
     * Does nothing unless the previous paint finished. It then forces the loading screen to be
     * drawn and spins until that paint completes. The next frame is redrawn in full.
     */
    private static void waitForPaint() {
        if (!paintDone)
            return;

        repaintPending = false;
        loadingScreenActive = true;

        instance.requestRepaint();

        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!paintDone);

        loadingScreenActive = false;
        fullRepaintNeeded = true;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(MainMidlet mainMidlet) {
        super(false);
        midlet = mainMidlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    /**
     * Returns true when the request was accepted. The midlet is destroyed only when the platform
     * says it must exit first. Any exception returns false.
     */
    private static boolean openUrl(String url) {
        try {
            if (midlet.platformRequest(url)) {
                destroyMidlet();
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

	public final void run() {
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		initialized = false;
		scoreTableSet = -1;
		paintDone = true;
		// The header, 551 shorts and 24 ints are read back to back, so this order must match the
		// layout of resource "i"; a failed read leaves later arrays partly filled and is silently
		// ignored.
		try {
			openResource("i", 0L);
			soundTypes = new byte[10];
			readFully(0, 10, soundTypes);
			dataTable = new short[551];
			for (int index = 0; index < 551; index++) {
				dataTable[index] = inputStream.readShort();
			}
			constants = new int[24];
			for (int index = 0; index < 24; index++) {
				constants[index] = inputStream.readInt();
			}
			closeResource();
		} catch (Exception ignored) {
		}
		if (!initialized) {
			startTime = (int) System.currentTimeMillis();
			elapsedTicks = 0;
			realTime = 0;
			previousTime = 0;
			initTiming();
			// A missing record or one of the wrong length is replaced by defaults, so changing the
			// option count to anything but 11 discards every saved setting.
			if ((settings = readRecord("ropt")) == null || settings.length != 11) {
				settings = new byte[11];
				for (int index = 0; index < 11; index++) {
					settings[index] = 0;
				}
				settings[0] = 1;
				settings[1] = 1;
				settings[2] = 0;
			}
			// Sound starts off whatever was saved; the saved volume is kept in savedVolume and
			// restored only when item 9 is chosen.
			settings[0] = 0;
			savedVolume = settings[2];
			settings[2] = 0;
			loadSounds(0);
			showIntro = true;
			pendingPage = -1;
			introStarted = false;
			menuInitialized = false;
			pageTitleLabel = -1;
			returnPage = -1;
			confirmShown = false;
			demoActive = false;
			score = 0;
			levelNumber = 1;
			attempts = 3;
			freshStart = true;
			gameState = 0;
			demoTimer = 0;
			misses = 0;
			hits = 0;
			listScroll = -1;
			reserveFlag = false;
			demoScore = 0;
			helpShown = false;
			demoStartTime = -1000;
			pendingRedraw = false;
			demoY = 208;
			demoX = 0;
			demoStep = 0;
			walkerFrame = 11;
			scrollStep = 3;
			scrollAccum = 0;
			demoRunning = true;
			// The unlocked level is capped at 35 and the current level is clamped into
			// 1..maxLevel, so a corrupted record cannot start past the last level.
			if ((maxLevel = settings[4]) > 35) {
				maxLevel = 35;
			}
			if ((levelNumber = settings[5]) < 1) {
				settings[6] = 1;
				settings[5] = 1;
				levelNumber = 1;
			} else if (levelNumber > maxLevel) {
				levelNumber = maxLevel;
			}
			tableDirty = true;
			cells = null;
			cellFlags = null;
			viewWidth = 498;
			if (498 > 360) {
				viewWidth = 360;
			}
			// With viewWidth fixed at 360 the margin is 14 and boardLeft becomes 180 - 180 + 7 = 7;
			// a view narrower than 346 falls back to -4, which the next check raises to 0.
			if (346 > viewWidth) {
				boardLeft = -4;
			} else {
				int margin;
				if ((margin = viewWidth - 346) < 0) {
					margin = 0;
				}
				boardLeft = 180 - (viewWidth >> 1) + margin / 2;
			}
			if (boardLeft < 0) {
				boardLeft = 0;
			}
			boardWorld = -1;
			int[] colorTable = new int[324];
			// The color table sits at byte 910 of block 0, right after the 910 bytes of 16-bit
			// table data, and holds 1296 / 4 = 324 entries.
			byte[] bytes = loadBlock(0, 910, 1296, null);
			// unpack big-endian 32-bit values
			for (int offset = 0; offset < 1296; offset += 4) {
				colorTable[offset >> 2] = ((bytes[offset] & 0xff) << 24) + ((bytes[offset + 1] & 0xff) << 16)
						+ ((bytes[offset + 2] & 0xff) << 8) + (bytes[offset + 3] & 0xff);
			}
			worldTable = colorTable;
			scorePopups = null;
			units = null;
			targets = null;
			beams = null;
			sceneSprites = null;
			helpFlags = 0;
			particleData = null;
			loadSprite(0);
			initialized = true;
			loadStrings(0);
			started = true;
		}
		gameLoaded = false;
		inGame = false;
		loadingScreenActive = false;
		repaintPending = false;
		fullRepaintNeeded = true;
		drawSuppressed = false;
		paused = false;
		loadMenu();
		resetKeyQueue();
		// Setting thread to null is the only way out of this loop; it is rechecked after every
		// step that can block or run long so shutdown takes effect promptly.
		while (gameThread != null) {
			idle = false;
			while (paused) {
				try {
					Thread.sleep(100L);
				} catch (Exception ignored) {
				}
				if (gameThread == null) {
					return;
				}
			}
			updateTiming();
			processKeys();
			if (gameThread == null) {
				return;
			}
			if (inGame) {
				if (!updateGame()) {
					if (gameThread == null) {
						return;
					}
					// Only the first 64 objects are cleared, although 65 are allocated further
					// down.
					for (int index = 0; index < 64; index++) {
						cells[index] = null;
					}
					cells = null;
					cellFlags = null;
					scorePopups = null;
					beams = null;
					sceneSprites = null;
					particleData = null;
					initTiming();
					gameLoaded = false;
					inGame = false;
					fullRepaintNeeded = true;
					repaintPending = false;
					loadMenu();
					resetKeyQueue();
				}
			} else {
				int menuActive;
				if (showIntro) {
					if (!confirmShown) {
						if (!introStarted) {
							introStart = elapsedTicks;
							introEnd = elapsedTicks;
							introTimeout = elapsedTicks;
							introStart += 1000;
							introEnd += 1000;
							introTimeout += 1000;
							introEnd += 2000;
							// Relative to the intro start, events begin at +1000, the intro
							// animation runs until +3000, and the timeout is +7000; a further 3000
							// ms of no input then fakes a key press to skip ahead.
							introTimeout = (introTimeout += 2000) + 4000;
							initUnits();
							initTargets();
							nextEventTime = introStart + 500;
							eventCount = 0;
							introSoundPlayed = false;
							cameraOffset = 0;
							// The camera position is fixed point, 262144 to a 38-pixel cell: it starts
							// 38 - boardLeft pixels on; with boardLeft 7 this is 31 * 262144 / 38 =
							// 213854.
							cameraOffset = (38 - boardLeft) * 262144 / 38;
							introStarted = true;
						}
						if (elapsedTicks >= introTimeout + 3000) {
							keyTime = elapsedTicks;
							instance.keyPressed(dataTable[46] - 10);
						} else {
							if (elapsedTicks < introEnd) {
								updateIntroUnits();
							}
							if (elapsedTicks >= nextEventTime) {
								if (!introSoundPlayed) {
									startSound(5, 1);
									introSoundPlayed = true;
								}
								if (sendIntroActor()) {
									// Events follow each other 150 to 249 ms apart; when none
									// remain the next one is pushed about 1000 s ahead so it will
									// not fire again.
									nextEventTime = elapsedTicks + 150 + rnd() % 100;
								} else {
									nextEventTime = elapsedTicks + 1000000;
								}
							}
						}
					}
					repaintPending = true;
					menuActive = 1;
				} else if (leaveMenu) {
					menuActive = 0;
				} else {
					if (pointerEventThisPass) {
						handlePointer();
					}
					if (!dragging) {
						dragStart = scrollPosition;
					} else if (menuType == 1) {
						// Drag distance turns into whole font rows, and both scrollPosition and
						// the drag origin are clamped to 0..maxTopLine so a long drag cannot
						// overshoot.
						int rows = dragDistance / getFontHeight(0);
						if ((scrollPosition = dragStart + rows) < 0) {
							scrollPosition = 0;
							dragStart = 0;
						}
						if (scrollPosition > maxTopLine) {
							scrollPosition = maxTopLine;
							dragStart = maxTopLine;
						}
					}
					// The scroll window is moved just far enough to keep the selected item among
					// the visible rows.
					while (firstVisibleItem > selectedIndex) {
						firstVisibleItem--;
					}
					while (firstVisibleItem + visibleItems <= selectedIndex) {
						firstVisibleItem++;
					}
					updateDemo();
					repaintPending = true;
					menuActive = 1;
				}
				if (menuActive == 0) {
					if (gameThread == null) {
						return;
					}
					repaintPending = false;
					fullRepaintNeeded = true;
					inGame = true;
					if (!gameLoaded) {
						confirmText = null;
						initTiming();
						gameLoaded = true;
						timeLeft = 0;
						timeBonus = 0;
						bonusAvailable = false;
						autoAdvance = false;
						misses = 0;
						hits = 0;
						restartLevel = false;
						fullRepaintNeeded = true;
						streak = 0;
						if (levelNumber < 1) {
							levelNumber = 1;
						}
						prepareGame();
						// The 16-bit table is read lazily from the first 910 bytes of block 0 into
						// 455 values and reread only when tableDirty is set.
						if (tableDirty) {
							short[] values = new short[455];
							byte[] bytes = loadBlock(0, 0, 910, null);
							// unpack big-endian 16-bit values
							for (int offset = 0; offset < 910; offset += 2) {
								values[offset >> 1] = (short) (((bytes[offset] & 0xff) << 8) + (bytes[offset + 1] & 0xff));
							}
							levelConfig = values;
							tableDirty = false;
						}
						hintId = -1;
						sweepStep = -1;
						sweepCount = 0;
						swapPending = false;
						firstClearHelpPending = true;
						displayedScore = 0;
						fallingPending = false;
						checkMatches = false;
						selectedCell = -1;
						tilesRemoving = false;
						pendingPrimaryGoals = 0;
						minColumn = 0;
						maxColumn = 7;
						cursorRow = 4;
						cursorCol = 4;
						if (cells == null) {
							// Slot 64 is one past the 64 ids in cellFlags; every slot starts with
							// state 512.
							cells = new Cell[65];
							for (int index = 0; index < 65; index++) {
								cells[index] = new Cell();
								cells[index].state = 512;
							}
						}
						if (cellFlags == null) {
							cellFlags = new short[64];
						}
						deadline = 0;
						markerFrameTime = 0;
						markerFrame = 284;
						canScroll = false;
						mapWorld = 1;
						mapSkyWorld = 1;
						loadStrings(10);
						scorePopupHead = 0;
						if (scorePopups == null) {
							scorePopups = new int[48];
						}
						// Each score popup uses 4 ints, and the fourth is reset for all 12 slots.
						for (int index = 0; index < 12; index++) {
							scorePopups[(index << 2) + 3] = 0;
						}
						initUnits();
						initTargets();
						if (beams == null) {
							beams = new int[72];
						}
						resetBeams();
						enemyCount = 0;
						initSceneSprites();
						resetParticles();
						helpId = -1;
						initParticles();
						resetDialog();
						saveSettings();
						// Reaching past level 35 marks the run as finished and sets the stored
						// level back to 1 for the next game.
						if (levelNumber > 35) {
							autoAdvance = true;
							levelNumber = 35;
							settings[5] = 1;
						}
						setState(7);
					} else if (savedText != null) {
						layoutText(savedX, savedFont, savedText, savedWidth, savedHeight, false, savedCentered);
					}
					resetKeyQueue();
				}
			}
			if (gameThread == null) {
				return;
			}
			// The repaint is waited for by yielding until paint reports done and no new request
			// came in, so game state is never changed mid-paint.
			if (repaintPending) {
				instance.requestRepaint();
				do {
					inputDirty = false;
					try {
						Thread.yield();
					} catch (Exception ignored) {
					}
				} while (!paintDone || inputDirty);
				repaintPending = false;
			} else {
				if (gameThread == null) {
					return;
				}
				try {
					Thread.yield();
				} catch (Exception ignored) {
				}
			}
			// After 10 s without a wait, an idle menu blocks for up to 10 s on inputLock;
			// lastInputTime is only updated when that wait is interrupted.
			if (!inGame & idle & lastInputTime + 10000 < (int) System.currentTimeMillis()) {
				synchronized (inputLock) {
					try {
						inputLock.wait(10000L);
					} catch (Exception e) {
						lastInputTime = (int) System.currentTimeMillis();
					}
				}
			}
		}
	}

	public static void stopGame() {
		gameThread = null;
		stopAllSounds();
		saveSettings();
	}

	private static void destroyMidlet() {
		midlet.destroyApp(false);
	}

	private static void leaveGame() {
		stopAllSounds();
		inGame = false;
		fullRepaintNeeded = true;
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
			loadStrings(1);
			loadSprite(1);
			settings[0] = 0;
			activateItem(9);
			return;
		}
		leaveMenu = false;
		pageStackTop = -1;
		if (gameLoaded) {
			if (returnPage != -1) {
				pushPage(returnPage);
				returnPage = -1;
			} else {
				pushPage(2);
			}
			stopAllSounds();
			return;
		}
		loadSprite(2);
		if (!menuInitialized) {
			try {
				String appProperty;
				// A missing or empty link property sets the menu flag to 2, which keeps the link
				// item from being chosen by pointer.
				if ((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")) {
					dataTable[529] = 2;
				}
			} catch (Exception e) {
				dataTable[529] = 2;
			}
			int menuIndex = findItemIndex(0, 3);
			short listBase = dataTable[452];
			short subMenu = dataTable[396 + (listBase + 4 + menuIndex)];
			int newItem = 16;
			int insertAt = findItemIndex(0, subMenu);
			short base = dataTable[0 + 452];
			// shift the following entries to insert the new item
			for (int slot = dataTable[396 + (base + 2)] - 1; slot > insertAt; slot--) {
				dataTable[396 + (base + slot + 3)] = dataTable[396 + (base + slot + 2)];
			}
			dataTable[396 + (base + insertAt + 3)] = (short) newItem;
			if (!menuInitialized) {
				startDemo();
				demoActive = true;
				cameraOffset = (720 - boardLeft) * 262144 / 38;
				demoStartTime = elapsedTicks;
				demoHit = false;
				// The label of the toggle item follows settings[9]: text 44 when the option is off,
				// 45 when it is on.
				if (settings[SETTING_POINTS_MULT] == 0) {
					dataTable[550] = 44;
				} else {
					dataTable[550] = 45;
				}
				menuInitialized = true;
			}
		}
		pushPage(0);
		if (pendingPage != -1) {
			pushPage(pendingPage);
			pendingPage = -1;
		}
	}

	private static boolean handlePointer() {
		int x = pointerX;
		int y = pointerY;
		// Only pointer presses inside the menu list area, 360 wide starting at y 137, are
		// hit-tested; rows are one font height tall and offset by firstVisibleItem.
		if (x >= 0 && x < 360 && y >= 137 && y < 600) {
			int row;
			if ((row = (y - 137) / getFontHeight(0) + firstVisibleItem) >= firstVisibleItem && row < visibleItems + firstVisibleItem
					&& row < itemCount && y - 137 > 0
					&& dataTable[463 + ((menuItems[row] << 2) + 2)] == 0) {
				selectedIndex = row;
				if (dataTable[463 + (menuItems[row] << 2)] == 5 && menuItems[row] == 8) {
					if (isKeyHeld(57)) {
						int labelWidth;
						// The label plus a 90-pixel slider is centered on x 180; sliderX is where
						// the slider bar begins.
						int sliderX = 180 - ((labelWidth = getTextWidth(0,
								new StringBuffer().append(labels[dataTable[463 + ((menuItems[row] << 2) + 3)]]).append(" : ")
										.toString())) + 90 >> 1) + labelWidth;
						byte oldValue;
						int value = oldValue = settings[2];
						if (pointerX >= sliderX - labelWidth && pointerX < sliderX) {
							value = 0;
						} else if (pointerX >= sliderX && pointerX < sliderX + 90) {
							// The slider has 8 steps of 8: a press 45 pixels in gives (45 * 8) /
							// 90 + 1 = 5, so the volume becomes 40; pressing on the label sets it
							// to 0.
							value = ((pointerX - sliderX << 3) / 90 + 1) << 3;
						}
						if (value != oldValue) {
							settings[2] = (byte) value;
							adjustVolume(0, 0);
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
		short needsConfirm = dataTable[463 + ((item << 2) + 1)];
		// Items flagged for confirmation first show a dialog and remember the item; it runs only
		// after item 14 answers yes.
		if (!confirmShown && needsConfirm == 1) {
			confirmShown = true;
			pendingItem = item;
			confirmText = replacePlaceholder(labels[5], labels[dataTable[463 + ((item << 2) + 3)]], 1);
			layoutPages(0, confirmText, 326, 463, false);
			confirmPage = 0;
			return false;
		}
		return true;
	}

	private static void handleCommand(int item, int action) {
		short type = dataTable[463 + (item << 2)];
		short param = dataTable[463 + ((item << 2) + 1)];
		if (action == 1 && item == 16) {
			checkRemoteUrl();
		}
		if (type == 1 && action == 1) {
			pushPage(param);
		}
		if (type == 4 && action == 1) {
			// Toggle options flip between 0 and 1; turning vibration on gives a 300 ms vibration
			// as feedback.
			settings[param] = (byte) (1 - settings[param]);
			saveSettings();
			if (param == 0) {
				stopAllSounds();
			}
			if (param == 1 && settings[1] != 0) {
				vibrate(300);
			}
			refreshSoundState(param);
		}
		if (type == 5) {
			if (action == 1) {
				// For a slider item, action 1 applies a step of 100 and actions 2 and 3 step by +1
				// and -1.
				adjustVolume(param, 100);
			}
			if (action == 2) {
				adjustVolume(param, 1);
			}
			if (action == 3) {
				adjustVolume(param, -1);
			}
			if (param == 0 && settings[param] == 0) {
				stopAllSounds();
			}
			saveSettings();
			refreshSoundState(param);
		}
		if (type == 2 && action == 1 && activateItem(item)) {
			if (item == 11) {
				leaveMenu = true;
			}
			if (item == 5) {
				destroyMidlet();
			}
			if (item == 13) {
				popPage();
			}
			if (item == 14) {
				if (pendingItem != -1) {
					handleCommand(pendingItem, 1);
				}
				confirmShown = false;
			}
			if (item == 15) {
				confirmShown = false;
			}
			if (item == 7) {
				int savedSelection = scoreTableSet;
				for (int index = 0; index < 1; index++) {
					resetScores(0);
				}
				scoreTableSet = savedSelection;
			}
			if (item == 9) {
				settings[2] = savedVolume;
				// Turning sound on with a saved volume of 0 would be silent, so 32 is used in its
				// place.
				if (settings[2] == 0) {
					settings[2] = 32;
				}
				settings[0] = 1;
				applyVolume(settings[2]);
			}
		}
		if (type == 3 && action == 1 && activateItem(item)) {
			if (item == 1) {
				freshStart = true;
				// The current level is restored after startNewGame so a new game starts at the
				// chosen level, with score and the shown score cleared.
				int savedLevel = levelNumber;
				startNewGame();
				levelNumber = savedLevel;
				score = 0;
				displayedScore = 0;
				leaveMenu = true;
			}
			if (item == 0) {
				freshStart = false;
				continueGame();
				leaveMenu = true;
			}
			if (item == 12) {
				leaveMenu = true;
				restartLevel = true;
				gameState = 0;
			}
			if (item == 11) {
				stopSound(4);
				stopSound(9);
				fullRepaintNeeded = true;
				pendingRedraw = true;
				hintId = -1;
				hintEndTime = accumulatedDelta;
				leaveMenu = true;
			}
			if (item == 21) {
				// Flipping settings[9] also swaps the label of item 21 between texts 44 and 45 so
				// the menu shows the new state.
				settings[SETTING_POINTS_MULT] ^= 1;
				saveSettings();
				if (settings[SETTING_POINTS_MULT] == 0) {
					dataTable[463 + ((item << 2) + 3)] = 44;
					return;
				}
				dataTable[463 + ((item << 2) + 3)] = 45;
			}
		}
	}

    private static void loadPage() {
        // current page on the stack
        int pg = pageStack[pageStackTop];

        // dataTable is one flat table: page-to-group entries start at 452, group records at 396,
        // and item records at 463 with four shorts each (type, state, action, text label).
        int listgroup = dataTable[pg + 452];
        // get the group data
        menuType = dataTable[listgroup + 396 + 0] & 0x7fff;
        pageTitleLabel = dataTable[listgroup + 396 + 1];
        itemCount = 0;
        firstVisibleItem = 0;
        // Number of menu rows that fit in the 463-pixel list area; with a 20-pixel font that is 23
        // rows.
        visibleItems = 463 / getFontHeight(0);
        // Slide the first visible row until selectedIndex falls inside the visible window of visibleItems
        // rows.
        while (firstVisibleItem > selectedIndex) {
            firstVisibleItem--;
        }
        while ((firstVisibleItem + visibleItems) <= selectedIndex) {
            firstVisibleItem++;
        }

        if (menuType == 0) {
            // menu mode
            int first_item = -1;
            // Offset 2 of a group holds the item count, and the items start at offset 3. Entries
            // of -1 are skipped, and items whose action is 2 are left out of menuItems.
            for (int item = 3; item < (dataTable[listgroup + 396 + 2] + 3); item++) {
                short group;

                if ((group = dataTable[listgroup + 396 + item]) != -1) {
                    short item_flag;
                    if ((item_flag = dataTable[463 + (group << 2) + 2]) != 2) {
                        menuItems[itemCount] = group;
                        // Only type-0 items count as selectable when looking for the fallback
                        // selection.
                        if ((first_item == -1) && (item_flag == 0)) {
                            first_item = itemCount;
                        }
                        itemCount++;
                    }
                }
            }
            // if the selected item can't be selected, select the first selectable item
            if ((dataTable[463 + (menuItems[selectedIndex] << 2) + 2] != 0) && (first_item > -1)) {
                selectedIndex = first_item;
            }
        } else if (menuType == 1) {
            // text box mode
            String text = "";
            short text_action = dataTable[listgroup + 396 + 2];
            short text_index = dataTable[listgroup + 396 + 3];

            switch (text_action) {
                case 0:
                    text = "";
                    break;
                case 1:
                    text = labels[text_index];
                    // page 3 gets an extra label appended
                    if (pg == 3) {
                        text += "\n\n" + labels[66];
                    }
                    break;
                case 2:
                    // Score tables are only built for indices below 256; otherwise the text stays
                    // empty.
                    if (text_index < 256) {
                        text = buildScoreText(text_index);
                    }
                    break;
            }

            layoutPages(0, text, 326, 463, false);
            scrollPosition = 0;
            // A text box counts as a single entry in the page.
            itemCount++;
        } else if (menuType == 2) {
            // scrolling text mode
            if (pg == 5) {
                loadScores(0);
                listScroll = 0;

                layoutPages(
                        0,
                        getHelpText(),
                        326,
                        535,
                        true);
            }
        }

        // Page state is applied after the list is built so it sees the final itemCount and scroll
        // position.
        applyPageState(pg);

        refreshLayout();
    }

    // page stack handling
    private static void pushPage(int index) {
        // Save the selection of the page being left so popPage can restore it.
        if (pageStackTop >= 0) {
            savedSelections[pageStackTop] = selectedIndex;
        }

        // pageStack and savedSelections hold five entries, so pages can nest at most five deep.
        pageStackTop++;

        pageStack[pageStackTop] = index;

        selectedIndex = 0;
        loadPage();
    }

    /**
     * The caller must ensure a page was pushed before; at the bottom page this would step below
     * index 0.
     */
    private static void popPage() {
        pageStackTop--;
        selectedIndex = savedSelections[pageStackTop];

        loadPage();
    }

    // position of an item within a page's list, or -1
    private static int findItemIndex(int pg, int item) {
        short listgroup = dataTable[pg + 452];
        // The same group layout as in loadPage: the count is at offset 2 and the items start at
        // offset 3.
        for (int z = 0; z < dataTable[396 + (listgroup + 2)]; z++) {
            if (dataTable[396 + (listgroup + 3 + z)] == item) {
                return z;
            } // is the item we're looking for
        }
        return -1; // not found
    }

    // true when the pointer is over an arrow: 0 left, 1 right, 2 up, 3 down
    private static boolean hitTestArrow(int which) {
        int onLeft = 0;
        int onRight = 0;
        int onUp = 0;
        int onDown = 0;
        if (pageTitleLabel != -1) {
            int item = menuItems[selectedIndex];
            short item_type = dataTable[463 + (item << 2)];
            // Side arrows exist only for the selected item of type 5 (slider) or 6, and only above
            // the soft-key strip at y 609.
            if (pointerY <= 609 && (item_type == 5 || item_type == 6)) {
                int halfWidth = getTextWidth(
                        0, labels[dataTable[463 + ((item << 2) + 3)]] + (item_type == 5 ? " : " : "")) + (item_type == 5 ? 90 : 1) + 2;
                // Rounded half width: a width of 101 becomes 53.
                halfWidth = (halfWidth + 5) >> 1;
                int xh = pointerX;
                // The hit zone for each side arrow is half a font height wide, just outside the
                // label.
                onLeft = (xh >= (360 >> 1) - halfWidth && xh >= (getFontHeight(0) + 1) >> 1)
                        || xh < ((360 >> 1) - halfWidth) - ((getFontHeight(0) + 1) >> 1)
                                ? 0
                                : 1;
                onRight = (xh <= (360 >> 1) + halfWidth && xh <= 360 - ((getFontHeight(0) + 1) >> 1))
                        || xh > ((360 >> 1) + halfWidth) + ((getFontHeight(0) + 1) >> 1)
                                ? 0
                                : 1;
            }
        }
        // The up and down arrows share a column one font height wide, centred on x 180 below y
        // 609. The upper half of that column is up and the lower half is down.
        if (pointerY > 609 && pointerX > (360 >> 1) - (getFontHeight(0) >> 1)
                && pointerX < (360 >> 1) + (getFontHeight(0) >> 1)) {
            if (pointerY < 609 + (getFontHeight(0) >> 1)) {
                onUp = 1;
            }
            if (pointerY > 609 + (getFontHeight(0) >> 1)) {
                onDown = 1;
            }
        }
        if (which == 0 && onLeft != 0) {
            return true;
        }
        if (which == 1 && onRight != 0) {
            return true;
        }
        if (which == 2 && onUp != 0) {
            return true;
        }
        return which == 3 && onDown != 0;
    }

    private static void checkRemoteUrl() {
        // check for pending remote URL
        String msg = midlet.getAppProperty("X-Mrg-GMG-URL");
        if (openUrl(msg)) {
            destroyMidlet();
        }
    }

    private static void refreshLayout() {
        if (menuType == 0) {
            getFontHeight(0);
        }
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        if (drawSuppressed) {
            return;
        }

        // shadow
        screenGraphics.setColor(2105376);
        // The shadow is drawn offset from the arrows drawn below, so it shows as an outline.
        if (up) {
            fillTriangle(180 - 15, 624, 180, 609, 180 + 15, 624);
        }

        if (down) {
            fillTriangle(180 - 15, 626, 180, 641, 180 + 15, 626);
        }
        hitTestArrow(2);
        hitTestArrow(3);

        // draw the arrows
        screenGraphics.setColor(0xFFFFCC);
        if (up) {
            fillTriangle(166, 623, 181, 608, 196, 623);
        }
        screenGraphics.setColor(0xFFFFCC);
        if (down) {
            fillTriangle(166, 625, 181, 640, 196, 625);
        }

    }

    private static void drawSoftKeys(int left, int right) {

        if (drawSuppressed) {
            return;
        }

        outlineColor = 7161856;

        // pointer over a soft key
        boolean overLeft = false;
        boolean overRight = false;
        // The soft-key strip runs from y 609 to 640. The band of one font height on each side of
        // the centre belongs to neither key.
        if ((pointerY > 609) && (pointerY < 640)) {
            if (pointerX < 180 - (getFontHeight(0))) {
                overLeft = true;
            } else if (pointerX > 180 + (getFontHeight(0))) {
                overRight = true;
            }
        }

        // left key
        screenGraphics.setColor(0xFFFFCC);
        if (overLeft) {
            screenGraphics.setColor(0xFFFFCC);
        }
        if (left != -1) {
            // -1 means no label for that key.
            drawText(512, labels[left], 20 - 12, 609, 16 + 4);
        }

        // right key
        screenGraphics.setColor(0xFFFFCC);
        if (overRight) {
            screenGraphics.setColor(0xFFFFCC);
        }
        if (right != -1) {
            drawText(512, labels[right], 360 - 8, 609, 16 + 8);
        }
    }

    private static void renderFrame() {
        setClip(0, 0, 360, 640);
        if (confirmShown) {
            prepareFrame();
            outlineColor = 6964742;
            screenGraphics.setColor(15153664);

            drawLaidOutText(0, 17, 137, confirmPage * linesPerPage);
            // Up is shown when not on the first page, and down when not on the last of pageCount
            // pages.
            drawScrollArrows(confirmPage > 0, confirmPage < (pageCount - 1));
            drawSoftKeys(3, 4);
            return;
        } else if (showIntro) {
            if ((introEnd != -1) && (elapsedTicks >= introEnd)) {
                // The scroll speed is 1.5 times the fourth units entry, applied per elapsed
                // frame.
                int speed = units[3] * 3 / 2;
                cameraOffset += speed * frameDelta;
                if (elapsedTicks < introTimeout) {
                    // cameraOffset is fixed point. Pixels are scaled by 0x40000/0x26 here and
                    // converted back with *0x26>>18 below. For boardLeft 0 the cap is 2483469,
                    // which maps back to 359 pixels.
                    if (cameraOffset > ((360 - boardLeft) * 0x40000 / 0x26)) {
                        cameraOffset = ((360 - boardLeft) * 0x40000 / 0x26);
                    }
                }
                // Before introTimeout the scroll stops at 360 pixels. After it, the scroll may
                // continue up to 720.
                if (cameraOffset > ((720 - boardLeft) * 0x40000 / 0x26)) {
                    cameraOffset = ((720 - boardLeft) * 0x40000 / 0x26);
                }

                prepareFrame();
            } else {
                // draw background
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 360, 640);

                if ((elapsedTicks >= (introStart + 200)) || ((introStart == -1) && (introEnd == -1))) {
                    // fade in from black
                    // With no fade set the scene shows at full brightness.
                    int fade = ((introStart == -1) && (introEnd == -1)) ? 256
                            : 256 * (elapsedTicks - (introStart + 200)) / ((introEnd - introStart) - 200);
                    // Rounds up to a multiple of 32, so the fade moves in 8 coarse steps; for
                    // example, 70 becomes 96.
                    fade = ((fade + 0x1f) >> 5) << 5;

                    // Each colour is scaled by fade/256 from black. The 0xff00ff00 mask keeps the
                    // scaled red and blue channels, and 0x00ff0000 keeps green, so the channels do
                    // not bleed into each other before the shift by 8.
                    fillGradient(0, 0, 360, 426,
                            (((((0 * (256 - fade)) + (fade * 131281)) & 0xff00ff00)
                                    | (((0 * (256 - fade)) + (fade * 0x7a00)) & 0x00ff0000))
                                    >> 8),
                            (((((0 * (256 - fade)) + (fade * 12321019)) & 0xff00ff00)
                                    | (((0 * (256 - fade)) + (fade * 0xeb00)) & 0x00ff0000))
                                    >> 8),
                            20);

                    int lowerColor = (((((0 * (256 - fade)) + ((fade * 16318504))) & 0xff00ff00)
                            | (((0 * (256 - fade)) + ((fade * 0xAB00))) & 0x00ff0000))
                            >> 8),
                            lowerEndColor = (((((0 * (256 - fade)) + ((fade * 16384092))) & 0xff00ff00)
                                    | (((0 * (256 - fade)) + ((fade * 0xCE00))) & 0x00ff0000))
                                    >> 8);

                    screenGraphics.setColor(lowerColor);
                    screenGraphics.fillRect(0, 358,
                            360, 282);

                    fillGradient(0, 426,
                            360, 214, lowerColor, lowerEndColor, 8);

                    // The sprite is drawn only during the early part of the fade.
                    if (fade < 150) {
                        drawSprite(69, 360 >> 1, 232,
                                64 - 47, 0);
                    }

                    // Draws fourteen units.
                    for (int i = 0; i < 7 * 2; i++) {
                        drawIntroUnit(i);
                    }
                }

                // This sprite is shown before the fade starts, or always when no fade is set.
                if ((elapsedTicks < introStart) || (introStart == -1)) {
                    drawSprite(68, 360 >> 1, 280,
                            64 - 47, 0);
                }
            }

            drawSoftKeys(63, -1);
            return;

        }
        idle = true;
        prepareFrame();

        int textY = 137;
        int left = -1;
        boolean scroll_up = false;
        boolean scroll_down = false;
        // The right soft key reads "back" inside a sub-page. On the top page it depends on
        // gameLoaded.
        int right = (pageStackTop > 0) ? 7
                : ((gameLoaded) ? (49 - 39) : (49 - 40));
        switch (menuType) {
            case 0:
                // Only the rows in the visible window are drawn: from firstVisibleItem, at most
                // visibleItems rows.
                for (int row = firstVisibleItem; (row < itemCount) && (row - firstVisibleItem) < visibleItems; row++) {
                    int itemId = menuItems[row];
                    short item_type = dataTable[463 + (itemId << 2)];
                    short item_state = dataTable[463 + (itemId << 2) + 1];
                    short item_flag = dataTable[463 + (itemId << 2) + 2];
                    short item_text = dataTable[463 + (itemId << 2) + 3];

                    String text = labels[item_text];
                    int col = 9134365;
                    int x = 360 >> 1;

                    switch (item_type) {
                        case 4:
                            text += " : ";
                            // Type 4 is a toggle; its state field indexes settings, and a value of
                            // 1 selects label 11.
                            if (settings[item_state] == 1) {
                                text += labels[11];
                            } else {
                                text += labels[12];
                            }
                            break;

                        case 5:
                            text += " : ";
                            int w1 = getTextWidth(0, text);
                            // The label and the 90-pixel bar are centred as a single block. The
                            // bar starts right after the label text.
                            int barX = (360 >> 1) - ((w1 + 90) >> 1) + w1;
                            x = barX - (w1 >> 1);
                            // A slider state of 0 means the global volume stored in settings[2].
                            if (item_state == 0) {
                                // use global volume
                                drawBar(barX, textY, 90, getFontHeight(0), settings[2]);
                            } else {
                                drawBar(barX, textY, 90, getFontHeight(0), settings[item_state]);
                            }
                            break;
                    }

                    if (item_flag == 1) {
                        col = 10982237;
                    } else if (row == selectedIndex) {
                        col = 0xFFFFCC;

                        switch (item_type) {
                            case 4:
                                left = 8;
                                break;

                            case 5:
                                // The left soft key offers the opposite of the current volume:
                                // label 12 when sound is on, label 11 when it is off.
                                left = ((settings[(item_state == 0) ? 2 : item_state]) != 0) ? 12 : 11;
                                break;

                            default:
                                left = 6;
                                break;
                        }
                    }

                    outlineColor = 16641400;
                    screenGraphics.setColor(col);
                    drawText(0, text, x, textY, 1 | 16);

                    // draw the marker triangles beside the selected item
                    if ((item_type == 5) || (item_type == 6)) {
                        if (row == selectedIndex) {
                            int labelWidth = getTextWidth(0, labels[dataTable[463
                                    + (itemId << 2)
                                    + 3]] + (item_type == 5 ? " : " : ""));
                            int w = labelWidth + ((item_type == 5) ? 90 : 1) + 2;
                            // Same padded width as in hitTestArrow, so the drawn markers and their
                            // touch zones line up.
                            w += 5;

                            if (!drawSuppressed) {
                                int midY;
                                int halfHeight;
                                int depth;
                                int rightX;
                                int leftX;
                                int fits = 1;

                                midY = (textY + (getFontHeight(0) >> 1));
                                halfHeight = (getFontHeight(0) >> 1);
                                depth = halfHeight;
                                rightX = (((360 >> 1) + (w >> 1)));
                                leftX = ((360 >> 1) - (w >> 1));

                                // An odd triangle depth gives the tip an exact middle pixel.
                                if ((depth & 1) == 0) {
                                    depth++;
                                }
                                // When a marker would leave the 360-pixel screen it is pinned to
                                // the edge. fits = 0 then makes it show only on blink frames.
                                if ((leftX - depth) < 0) {
                                    leftX = depth;
                                    fits = 0;
                                }
                                if ((rightX + depth) >= 360) {
                                    rightX = 360 - depth;
                                    fits = 0;
                                }

                                // if it fits, or while blinking
                                if ((fits != 0) || (blinkState)) {
                                    // left
                                    hitTestArrow(0);
                                    screenGraphics.setColor(0xFFFFCC);
                                    fillTriangle(leftX - 1, midY - halfHeight,
                                            leftX - depth, midY,
                                            leftX - 1, midY + halfHeight);
                                    // right
                                    hitTestArrow(1);
                                    screenGraphics.setColor(0xFFFFCC);
                                    fillTriangle(rightX + 1, midY - halfHeight,
                                            rightX + depth, midY,
                                            rightX + 1, midY + halfHeight);
                                }

                            }
                        }
                    }
                    textY += getFontHeight(0);
                }

                // draw the up/down arrows
                if (firstVisibleItem > 0) {
                    scroll_up = true;
                }
                // Down is offered while rows remain below the visible window.
                if (firstVisibleItem < (itemCount - visibleItems)) {
                    scroll_down = true;
                }
                drawScrollArrows(scroll_up, scroll_down);

                break;

            case 1:
                screenGraphics.setColor(9134365);
                drawLaidOutText(0, 17, 137, scrollPosition);
                if (scrollPosition > 0) {
                    scroll_up = true;
                }
                // maxTopLine, set by layoutPages, is the last line that can be at the top: the scroll limit.
                if (scrollPosition < maxTopLine) {
                    scroll_down = true;
                }
                drawScrollArrows(scroll_up, scroll_down);
                left = -1;

                break;

            case 2:
                // Only page 5, the scrolling help text, is rendered in this mode.
                if (pageStack[pageStackTop] == 5) {
                    screenGraphics.setColor(9134365);
                    drawLaidOutText(0, 17, 72, listScroll);
                    drawScrollArrows(listScroll > 0, listScroll < maxTopLine);

                    drawSoftKeys(-1,
                            ((reserveFlag) ? (49 - 7)
                                    : 7));
                }
                return;

            default:
                return;
        }

        drawSoftKeys(left, right);
    }

    // Background of the menu pages: the intro's last scene at cameraOffset, the page title and,
    // once the menu demo runs, the walker (frame walkerFrame, demoStep pixels on from demoX).
    private static void prepareFrame() {
        int sceneX = boardLeft + (cameraOffset * 0x26 >> 18);

        fillGradient(0, 0, 360, 426, 162513, 12381179, 20);

        // left side rendering
        screenGraphics.setColor(16362280);
        screenGraphics.fillRect(0, 358, 540 - sceneX, 282);

        // right side rendering
        screenGraphics.fillRect(540 - sceneX, 382, 1080 - (540 - sceneX), 258);

        fillGradient(0, 426, 360, 214, 16362280, 16436828, 8);

        drawSprite(70, 540 - sceneX, 134, 17, 0);

        drawPanelBar(0);
        if (pageTitleLabel != -1) {
            outlineColor = 16641400;
            drawText(0, labels[pageTitleLabel], 360 >> 1, 90, 1 | 16);
        }
        if (demoActive) {
            drawSprite(walkerFrame, (demoX + demoStep) % 392 - 32, demoY, 36, 0);
        }
    }

    private static void adjustVolume(int slider, int step) {
        // only slider 0, the sound volume, is handled
        if (slider == 0) {
            int old_vol = settings[2];
            // A step of 100 toggles between mute and full volume (0x40).
            if (step == 100) {
                if (settings[2] > 0) {
                    settings[2] = 0;
                } else {
                    settings[2] = 0x40;
                }
            } else if (step > 0) {
                // Steps of 8 give nine levels from 0 to 64. Stepping up past 64 wraps to 0, and
                // stepping down below 0 wraps to 64.
                if ((settings[2] += 8) > 0x40) {
                    settings[2] = 0x00;
                }
            } else if (step < 0) {
                if ((settings[2] -= 8) < 0) {
                    settings[2] = 0x40;
                }
            }

            // sound is on whenever the volume is not zero
            if (settings[2] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
            }
            // Sound state is refreshed only when the volume crosses zero, not on every step.
            if ((settings[2] == 0 && old_vol != 0) || (settings[2] != 0 && old_vol == 0)) {
                refreshSoundState(2);
            }
            // Gives the sound playing now the new level.
            applyVolume(settings[2]);
        }
    }

    private static void drawBar(int x, int y, int w, int h, int volume) {
        // The width is held with 8 fractional bits and split into 8 segments. For w = 90 each
        // segment is 11 pixels, 10 of them filled.
        int tx = (w << 8), i;
        tx /= 8;
        for (i = 0; i < 8; i++) {
            // (volume << 3) >> 6 is volume / 8, so volume 64 lights all 8 segments and 24 lights
            // 3.
            if ((((volume << 3)) >> 6) > i) {
                screenGraphics.setColor(9134365);
            } else {
                screenGraphics.setColor(15054650);
            }
            screenGraphics.fillRect(x + (i * (tx >> 8)), y + 1 + (h >> 4) - 1,
                    (tx >> 8) - 1, h - 2 - (h >> 3));
        }
    }

    private static boolean loadScores(int set) {
        if (highScoreValues == null) {
            // 50 ints: 0–9 scores, 10–19 ranks, 20–29 and 40–49 zero fields, 30–39 timestamps. 20
            // names: 0–9 player names, 10–19 blank.
            highScoreValues = new int[10 + 10 + 10 + 10 + 10];
            highScoreNames = new String[10 + 10];
        }
        scoreTableSet = set;

        // read the stored table for this set
        byte[] data;
        // The record is named "420" plus the set number. Its read order must match the write order
        // in saveScores.
        if ((data = readRecord("420" + scoreTableSet)) != null) {

            try {
                // transform the array into a new Input Stream to read in the data
                inBuffer = new ByteArrayInputStream(data);
                inStream = new DataInputStream(inBuffer);

                // read the scores
                for (int i = 0; i < highScoreValues.length; i++) {
                    highScoreValues[i] = inStream.readInt();
                }

                // name strings
                for (int j = 0; j < highScoreNames.length; j++) {
                    highScoreNames[j] = inStream.readUTF();
                }

                inBuffer = null;
                inStream = null;
            } catch (Exception e) {
            }
            // Returns true whenever a record exists, even if reading it threw partway. Values not
            // yet read keep their previous contents.
            return true;
        }
        // nothing stored yet: write the default table
        resetScores(set);
        return false;
    }

    private static boolean saveScores() {

        // A negative scoreTableSet means no table is selected, so nothing is stored.
        if (scoreTableSet < 0) {
            return false;
        }

        boolean wrtRet = false;

        try {
            // create a new Output bytearray Stream
            outBuffer = new ByteArrayOutputStream();
            outStream = new DataOutputStream(outBuffer);

            // write the scores
            for (int i = 0; i < highScoreValues.length; i++) {
                outStream.writeInt(highScoreValues[i]);
            }

            // name strings
            for (int j = 0; j < highScoreNames.length; j++) {
                outStream.writeUTF(highScoreNames[j]);
            }

            // create the byte array from the data
            byte[] data = outBuffer.toByteArray();

            outBuffer = null;
            outStream = null;

            // write the data into the RMS
            wrtRet = writeRecord("420" + scoreTableSet, data);
        } catch (Exception e) {
            // a failed save is reported through the return value
        }
        return wrtRet;
    }

    private static void resetScores(int set) {
        if (highScoreValues == null) {
            highScoreValues = new int[50];
            highScoreNames = new String[20];
        }

        scoreTableSet = set;
        for (int i = 0; i < 10; i++) {
            // Ranks run from 1 to 10, matching the score order below.
            highScoreValues[i + 10] = i + 1;
            int score;
            switch (i) {
                case 0:
                    score = 1000000;
                    break;
                case 1:
                    score = 800000;
                    break;
                case 2:
                    score = 600000;
                    break;
                case 3:
                    score = 500000;
                    break;
                case 4:
                    score = 400000;
                    break;
                case 5:
                    score = 300000;
                    break;
                case 6:
                    score = 200000;
                    break;
                case 7:
                    score = 150000;
                    break;
                case 8:
                    score = 100000;
                    break;
                case 9:
                    score = 50000;
                    break;
                default:
                    score = 0;
                    break;
            }
            highScoreValues[i] = score;
            highScoreValues[i + 20] = 0;
            String name;
            switch (i) {
                case 0:
                    name = "I";
                    break;
                case 1:
                    name = "II";
                    break;
                case 2:
                    name = "III";
                    break;
                case 3:
                    name = "IV";
                    break;
                case 4:
                    name = "V";
                    break;
                case 5:
                    name = "VI";
                    break;
                case 6:
                    name = "VII";
                    break;
                case 7:
                    name = "VIII";
                    break;
                case 8:
                    name = "IX";
                    break;
                case 9:
                    name = "X";
                    break;
                default:
                    name = "";
                    break;
            }
            highScoreNames[i] = name;
            highScoreValues[i + 40] = 0;
            // Timestamp in whole seconds since the epoch.
            highScoreValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
            highScoreNames[i + 10] = "";
        }
        saveScores();
    }

    private static String buildScoreText(int set) {
        // The cached table is reloaded only when a different set is asked for.
        if (scoreTableSet != set) {
            loadScores(set);
        }
        StringBuffer full = new StringBuffer();

        for (int i = 0; i < 10; i++) {
            // Control characters '\24' and '\25' separate the rank and name from the score for the
            // text layout.
            full.append('\24');
            full.append(highScoreValues[i + 10]);
            full.append(' ');
            full.append(highScoreNames[i]);
            full.append('\25');
            full.append(highScoreValues[i]);
        }
        return full.toString();
    }

    // lays the text out and counts the pages it fills
    private static void layoutPages(int fontIndex, String text, int maxWidth, int maxHeight, boolean remember) {
        // Two pixels are taken off the width as a margin. The final flag starts the text centred.
        layoutText(-1, fontIndex, text, maxWidth - 2, maxHeight, remember, true);
        // At least one line per page, so a font taller than the area cannot give zero lines.
        linesPerPage = maxHeight / getFontHeight(fontIndex);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        for (int i = 1; i < lineBreakCount; i++) {
            // A new page starts once the lines since the last page start fill textAreaHeight.
            if (lineBreaks[i] - lineBreaks[topLine] >= textAreaHeight) {
                topLine = i - 1;
                pageCount++;
            }
        }
        // The last line that can be at the top, used as the scroll limit in renderFrame.
        maxTopLine = topLineCount - 1;
    }

	// Breaks text into glyph runs and inline icons that fit the given width.
	// Characters 0x14-0x16 switch the alignment, 0x19 and 0x1C followed by "<id>:" embed a sprite.
	private static void layoutText(int x, int font, String text, int width, int height, boolean remember, boolean centered)
	{
		topLine = 0;
		lineBreakCount = 0;
		int startTime = (int) System.currentTimeMillis();
		layoutReady = false;
		if(remember)
		{
			savedX = x;
			savedFont = font;
			savedWidth = width;
			savedHeight = height;
			savedText = text;
			savedCentered = centered;
		}
		baseX = x;
		currentText = null;
		currentText = text;
		textAreaHeight = height;
		glyphCount = 0;
		topLineCount = 0;
		maxLineWidth = 0;
		int idx_glyph = 0;
		int idx_text = 0;
		int itemX = 0;
		int yPos = 0;
		int lineHeight = getFontHeight(font);
		int spaceWidth = getTextWidth(font, " ");
		int maxH = 0;
		int currentAlignment = centered ? 2 : 0;
		lineBreaks[0] = 0;
		int lineIndex = 1;
		int currentX = 0;
		int rowLimit = width;
		int iconFrameIdx = 0;
		int baseLeft = 0;
		int baseLimit = width;
		int maxY = -1;
		int idx_letter1 = 0;
		int iconIdx2 = 0;
		int runWidth = 0;
		int idx_sprite2 = 0;
		boolean alignmentChanged = false;
		int idx_word = 0;
		int xLeftWord = 0;
		int rightCoord = 0;
		int nextAlignment = currentAlignment;
		int textLimit = text.length();
		while(idx_text < textLimit)
		{
			// repaint at most every 250 ms while laying out
			if((!gameLoaded || !inGame && gameLoaded) && (int) (System.currentTimeMillis() - startTime) > 250)
			{
				drawSuppressed = true;
				waitForPaint();
				startTime = (int) System.currentTimeMillis();
			}
			char c = text.charAt(idx_text);
			idx_text++;
			boolean endLine = false;
			switch(c)
			{
			case '\n':
				if(yPos < maxY - maxH)
				{
					yPos = maxY - maxH;
				}
				maxY = -1;
				endLine = true;
				break;

			case '\024':
			case '\025':
			case '\026':
				alignmentChanged = true;
				// Characters 0x14, 0x15 and 0x16 map to alignment 0 (left), 1 (right) and 2
				// (centre).
				nextAlignment = c - 20;
				if(centered && currentAlignment == 1 && nextAlignment == 0 && currentX > xLeftWord)
				{
					endLine = true;
				}
				// Right- or centre-aligned text pending before a switch away from that alignment
				// is closed as a segment, so it is shifted before the new alignment starts.
				if(currentAlignment == 2 && nextAlignment != 2 && currentX > xLeftWord)
				{
					endLine = true;
				}
				break;

			case '\031':
			case '\034':
			{
				int textIndex = idx_text - 1;
				int frameId = 0;
				// The sprite id is decimal digits up to ':', e.g. "\031" "12:" gives frame 12. A
				// missing ':' runs past the end of the string and throws.
				for(; text.charAt(idx_text) != ':'; idx_text++)
				{
					frameId = frameId * 10 + (text.charAt(idx_text) - 48);
				}
				idx_text++;
				if(c != '\031' && c != '\034')
				{
					break;
				}
				int frameSize = spriteSize(frameId);
				// spriteSize packs width in the high 16 bits and height in the low 16 bits.
				int frameWidth = frameSize >> 16 & 0xffff;
				int frameHeight = frameSize & 0xffff;
				if(c == '\031')
				{
					// sprite inside the line
					itemX = currentX;
					// An inline sprite that overflows the row rewinds to its control character and
					// ends the line, unless it is wider than the whole box, in which case it is
					// placed anyway.
					if((currentX += frameWidth) > rowLimit && width >= frameWidth)
					{
						idx_text = textIndex;
						endLine = true;
						break;
					}
					iconRuns[iconFrameIdx++] = (short) frameId;
					iconRuns[iconFrameIdx++] = (short) itemX;
					iconRuns[iconFrameIdx++] = (short) yPos;
					iconRuns[iconFrameIdx++] = (short) frameHeight;
					if(maxH < frameHeight)
					{
						maxH = frameHeight;
					}
					rightCoord = currentX;
					if(idx_text == textLimit)
					{
						endLine = true;
					}
					break;
				}
				// sprite the text flows around; only at the start of a line
				if(currentX == 0)
				{
					switch(currentAlignment)
					{
					case 0:
						itemX = 0;
						// Left sprite: later lines start to its right until yPos passes maxY.
						baseLeft = frameWidth;
						currentX = frameWidth;
						break;

					case 1:
					{
						int left = width - frameWidth;
						itemX = left;
						baseLimit = left;
						rowLimit = left;
						break;
					}

					// A centred sprite takes the whole line, and one break entry is added per text
					// line it covers so that scrolling can stop inside it.
					case 2:
						itemX = (width - frameWidth) / 2;
						maxH = frameHeight;
						endLine = true;
						for(int d = lineHeight; d < frameHeight; d += lineHeight)
						{
							lineBreaks[lineIndex] = (short) (yPos + d);
							lineIndex++;
						}
						break;

					default:
						break;
					}
					xLeftWord = currentX;
					// maxY marks the sprite bottom plus 2 pixels. Lines stay narrowed until yPos
					// passes it.
					maxY = yPos + frameHeight + 2;
					iconRuns[iconFrameIdx++] = (short) frameId;
					iconRuns[iconFrameIdx++] = (short) itemX;
					iconRuns[iconFrameIdx++] = (short) yPos;
					iconRuns[iconFrameIdx++] = (short) frameHeight;
					idx_letter1 = iconFrameIdx;
					iconIdx2 = iconFrameIdx;
					break;
				}
				endLine = true;
				idx_text = textIndex;
				break;
			}

			case ' ':
				if(currentX > xLeftWord)
				{
					currentX += spaceWidth;
				}
				for(; idx_text < textLimit && text.charAt(idx_text) == ' '; idx_text++) {}
				break;

			default:
			{
				idx_text--;
				int startWordIndex = idx_text;
				int lastWordIndex = -1;
				int remainingSpace = rowLimit - currentX;
				boolean joinWords = false;
				// fullRowWidth is the full usable row width, which decides whether a word can fit
				// on a fresh line.
				int fullRowWidth = baseLimit - baseLeft;
				for(; idx_text <= textLimit; idx_text++)
				{
					int nextChar;
					// Any control character from 0x13 to 0x1C ends a word, as does whitespace or
					// the end of text (-1).
					if((nextChar = idx_text == textLimit ? -1 : text.charAt(idx_text)) == ' ' || nextChar == '\n' || nextChar == '\t'
							|| nextChar >= '\023' && nextChar <= '\034' || nextChar == -1)
					{
						int wordWidth;
						if((wordWidth = getTextWidth(font, text.substring(startWordIndex, idx_text))) > remainingSpace)
						{
							if(lastWordIndex >= 0)
							{
								idx_text = lastWordIndex;
								// Set when the overflowing word would fit on a fresh row, so the
								// line is closed right after the accepted words.
								if(nextChar == ' ' && wordWidth - runWidth < fullRowWidth)
								{
									joinWords = true;
								}
								break;
							}
							// The word fits a full row but not the rest of this one, so the line
							// is ended without consuming it.
							if(remainingSpace < fullRowWidth && wordWidth < fullRowWidth)
							{
								idx_text = startWordIndex;
								endLine = true;
								break;
							}
							// the word is wider than a whole line: split it
							idx_text = startWordIndex + 1;
							int scanWidth;
							int lastWidth = scanWidth = getTextWidth(font, text.substring(startWordIndex, idx_text));
							// The loop grows the prefix one character at a time until it no longer
							// fits, then steps back one character. At least one character is
							// always taken when the row is empty, which keeps the loop from
							// stalling.
							for(; scanWidth < remainingSpace; scanWidth = getTextWidth(font, text.substring(startWordIndex, idx_text)))
							{
								idx_text++;
								lastWidth = scanWidth;
							}
							runWidth = lastWidth;
							if(startWordIndex == --idx_text)
							{
								if(scanWidth < fullRowWidth)
								{
									endLine = true;
									break;
								}
								idx_text++;
								runWidth = getTextWidth(font, text.substring(startWordIndex, idx_text));
							}
							break;
						}
						lastWordIndex = idx_text;
						runWidth = wordWidth;
						if(nextChar != ' ')
						{
							// Trailing spaces are trimmed from the run when it is not followed by
							// a space, so they do not count toward alignment width.
							for(; text.charAt(idx_text - 1) == ' '; idx_text--) {}
							runWidth = idx_text > startWordIndex ? getTextWidth(font, text.substring(startWordIndex, idx_text)) : 0;
							break;
						}
					}
				}

				if(!endLine)
				{
					itemX = currentX;
					rightCoord = currentX += runWidth;
					// Each glyph run is 6 shorts: text start, length, x, y, width, height.
					glyphRuns[idx_glyph++] = (short) startWordIndex;
					glyphRuns[idx_glyph++] = (short) (idx_text - startWordIndex);
					glyphRuns[idx_glyph++] = (short) itemX;
					glyphRuns[idx_glyph++] = (short) yPos;
					glyphRuns[idx_glyph++] = (short) runWidth;
					glyphRuns[idx_glyph++] = (short) lineHeight;
					if(joinWords)
					{
						endLine = true;
					}
					if(maxH < lineHeight)
					{
						maxH = lineHeight;
					}
				}
				break;
			}
			}
			if(idx_text == textLimit)
			{
				endLine = true;
			}
			if(alignmentChanged || endLine)
			{
				if(maxLineWidth < currentX)
				{
					maxLineWidth = currentX;
				}
				if(currentAlignment != 0)
				{
					// shift the finished segment right (1) or to the centre (2)
					int xOffset = rowLimit - rightCoord;
					if(currentAlignment == 2)
					{
						// Centring rounds half the slack up, e.g. a slack of 7 shifts by 4.
						xOffset = (xOffset + 1) / 2;
					}
					while(idx_word < idx_glyph)
					{
						// Runs are indexed in steps of 6. The >= 0 test skips single entries, but
						// text starts are never negative here.
						if(glyphRuns[idx_word] >= 0)
						{
							glyphRuns[idx_word + 2] += xOffset;
							idx_word += 6;
							continue;
						}
						idx_word++;
					}

					for(; iconIdx2 < iconFrameIdx; iconIdx2 += 4)
					{
						iconRuns[iconIdx2 + 1] += xOffset;
					}

					if(currentAlignment == 1)
					{
						maxLineWidth = rowLimit;
						currentX = xLeftWord;
						rowLimit = xLeftWord + xOffset;
					}
					else if(nextAlignment == 1)
					{
						currentX = rightCoord;
					}
					else
					{
						currentX = xLeftWord;
						rowLimit -= rightCoord;
					}
				}
				else
				{
					idx_word = idx_glyph;
					iconIdx2 = iconFrameIdx;
				}
				xLeftWord = currentX;
				alignmentChanged = false;
				currentAlignment = nextAlignment;
			}
			if(endLine)
			{
				// centre every item of the finished line vertically
				while(idx_sprite2 < idx_glyph)
				{
					if(glyphRuns[idx_sprite2] >= 0)
					{
						// Shorter items are pushed down by half the height difference from the
						// tallest item maxH, e.g. maxH 38 with a 16-pixel run adds 11.
						glyphRuns[idx_sprite2 + 3] += (maxH - glyphRuns[idx_sprite2 + 5]) / 2;
						idx_sprite2 += 6;
						continue;
					}
					idx_sprite2++;
				}

				for(; idx_letter1 < iconFrameIdx; idx_letter1 += 4)
				{
					iconRuns[idx_letter1 + 2] += (maxH - iconRuns[idx_letter1 + 3]) / 2;
				}

				yPos += maxH;
				maxH = lineHeight;
				if(yPos > maxY)
				{
					currentX = 0;
					rowLimit = width;
					baseLeft = 0;
					baseLimit = width;
				}
				else
				{
					currentX = baseLeft;
					rowLimit = baseLimit;
				}
				xLeftWord = currentX;
				rightCoord = currentX;
				lineBreaks[lineIndex] = (short) yPos;
				lineIndex++;
			}
		}
		// Break entries continue below the last line until a flowing sprite has ended, so its full
		// height stays reachable.
		while(yPos <= maxY)
		{
			yPos += lineHeight;
			lineBreaks[lineIndex] = (short) yPos;
			lineIndex++;
		}

		textHeight = yPos;
		glyphCount = idx_glyph;
		iconRunsLength = iconFrameIdx;
		lineBreakCount = lineIndex;
		// first line from which the rest of the text fits into the height
		while(lineIndex > 1)
		{
			lineIndex--;
			if(lineBreaks[lineBreakCount - 1] - lineBreaks[lineIndex - 1] > height)
			{
				lineIndex++;
				break;
			}
		}
		topLineCount = lineIndex;
		layoutReady = true;
		drawSuppressed = false;
	}


	private static void drawLaidOutText(int style, int startX, int startY, int firstLine)
	{
		if(!layoutReady)
		{
			return;
		}
		int prevColor = screenGraphics.getColor();
		// firstLine indexes lineBreaks, so it selects the scroll offset in pixels.
		int lineTop = lineBreaks[firstLine];
		for(int j = 0; j < glyphCount; j += 6)
		{
			int ypos;
			// Runs are ordered by y. The first run below the visible height stops the loop, while
			// runs above it are skipped.
			if((ypos = glyphRuns[j + 3] - lineTop) < 0 || ypos > textAreaHeight - glyphRuns[j + 5])
			{
				if(ypos >= 0)
				{
					break;
				}
				continue;
			}
			int xPos = startX + glyphRuns[j + 2];
			ypos += startY;
			int start = glyphRuns[j];
			int length = glyphRuns[j + 1];
			drawText(style, currentText.substring(start, start + length), xPos, ypos, Graphics.TOP | Graphics.LEFT);
		}

		for(int j = 0; j < iconRunsLength; j += 4)
		{
			int ypos;
			if((ypos = iconRuns[j + 2] - lineTop) < -iconRuns[j + 3] || ypos >= textAreaHeight)
			{
				if(ypos >= 0)
				{
					break;
				}
				continue;
			}
			int xPos = startX + iconRuns[j + 1];
			short frameId = iconRuns[j];
			ypos += startY;
			// Sprite blocks are drawn only when their top is at or below 137 and their bottom
			// above 600.
			if(ypos < 137)
			{
			}
			else if((ypos + (spriteSize(frameId) & 0xffff)) >= 600)
			{
			}
			else if(frameId == 2)
			{
				if(swapIconEnd < elapsedTicks)
				{
					swapIconEnd = elapsedTicks + 4000;
					// swapIconColor toggles between 0 and 1 every 4000 ms.
					swapIconColor = 1 - swapIconColor & 1;
				}
				for(int ii = 0; ii < 2; ii++)
				{
					for(int jj = 0; jj < 3; jj++)
					{
						drawSprite(63, 123 + jj * 38, ypos + ii * 38, 20, 0);
					}

				}

				int remTimer;
				// The stone offset is 0 for the first second of a cycle, rises linearly to 38 over
				// the next second, then stays at 38.
				int jumpDy = (remTimer = swapIconEnd - elapsedTicks) >= 3000 ? 0 : remTimer < 2000 ? 38 : 38 * (3000 - remTimer) / 1000;
				int stoneFrame1 = swapIconColor >= 3 ? 105 + 8 * (swapIconColor - 3) : 30 + 8 * swapIconColor;
				int stoneFrame2 = 1 - swapIconColor >= 3 ? 105 + 8 * ((1 - swapIconColor) - 3) : 30 + 8 * (1 - swapIconColor);
				if(remTimer > 1000)
				{
					drawSprite(stoneFrame1, 123, ypos, 20, 0);
					drawSprite(stoneFrame1, 161, (ypos + 38) - jumpDy, 20, 0);
					drawSprite(stoneFrame1, 199, ypos, 20, 0);
				}
				drawSprite(46, 123, ypos + 38, 20, 0);
				drawSprite(stoneFrame2, 161, ypos + jumpDy, 20, 0);
				drawSprite(46, 199, ypos + 38, 20, 0);
			}
			else if(frameId == 3)
			{
				drawSprite(63, xPos, ypos, 20, 0);
				drawSprite(66, xPos, ypos, 20, 0);
			}
			else if(frameId == 4)
			{
				drawSprite(63, xPos, ypos, 20, 0);
				drawSprite(65, xPos, ypos, 20, 0);
			}
			else if(frameId == 5)
			{
				drawSprite(63, xPos, ypos, 20, 0);
				drawSprite(67, xPos, ypos, 20, 0);
			}
			else if(frameId == 6)
			{
				drawSprite(17, xPos, ypos, 20, 0);
				drawSprite(18, xPos + 38, ypos, 20, 0);
			}
			else if(frameId == 7)
			{
				int bx = xPos;
				int by;
				drawSprite(62, bx, by = ypos + 38, 20, 0);
				drawSprite(62, xPos + 38, by, 20, 0);
				drawSprite(62, xPos + 76, by, 20, 0);
				by -= 38;
				drawSprite(62, bx, by, 20, 0);
				drawSprite(63, xPos + 38, by, 20, 0);
				drawSprite(62, xPos + 76, by, 20, 0);
				bx = xPos + 38;
				drawSparkle(elapsedTicks, bx, by);
			}
			else if(frameId == 1)
			{
				int bx = 85;
				for(int idx = 0; idx < 5; idx++)
				{
					drawSprite(63, bx, ypos, 20, 0);
					if(idx >= 4)
					{
						drawSprite(46, bx, ypos, 20, 0);
					}
					else if(idx == 2)
					{
						drawSprite(38, bx, ypos, 20, 0);
					}
					else
					{
						drawSprite(30, bx, ypos, 20, 0);
					}
					if(idx == 3)
					{
						// The animation cycles through frames 54 to 61, each shown for 200 ms.
						int needId = 54 + (elapsedTicks / 200) % 8;
						drawSprite(needId, bx - 3, ypos - 3, 20, 0);
					}
					bx += 38;
				}

			}
		}

		screenGraphics.setColor(prevColor);
	}


	// Lays out text inside a padded box and, depending on the align bits, fits the box to the text.
	private static void layoutTextBox(int style, String line, int x, int y, int w, int h, int padX, int padY, int align, boolean boxed)
	{
		// The box is laid out at its inner size, which is the outer size minus padding on both
		// sides.
		layoutPages(style, line, w - (padX << 1), h - (padY << 1), true);
		drawX = x + padX;
		drawY = y + padY;
		drawW = w - (padX << 1);
		drawH = h - (padY << 1);
		textLeft = drawX;
		textTop = drawY;
		int msg_h;
		if((msg_h = textHeight) < drawH)
		{
			// Text shorter than the box is centred vertically.
			textTop += drawH - msg_h >> 1;
		}
		if(align != 0)
		{
			if(pageCount == 1)
			{
				int slackY = h - (padY << 1) - msg_h;
				// Align bits 4 and 8 shrink the box height to the text and place it at the bottom
				// (4), the top (8) or the centre (both). This only happens when pageCount is 1.
				if((align & 4) != 0 && (align & 8) != 0)
				{
					drawY += slackY >> 1;
					drawH -= slackY;
				}
				else if((align & 4) != 0)
				{
					textTop = drawY + drawH - msg_h;
					drawY = textTop;
					drawH = msg_h;
				}
				else if((align & 8) != 0)
				{
					textTop = drawY;
					drawH = msg_h;
				}
			}
			int slackX = w - (padX << 1) - maxLineWidth;
			// Bits 1 and 2 shrink the width to the widest line. Each bit alone removes half the
			// slack, and both together centre the box.
			if((align & 1) != 0 && (align & 2) != 0)
			{
				drawX += slackX >> 1;
				drawW -= slackX;
			}
			else if((align & 1) != 0)
			{
				drawX += slackX >> 1;
				drawW -= slackX >> 1;
			}
			else if((align & 2) != 0)
			{
				drawW -= slackX >> 1;
			}
		}
		// The padding is added back so that drawX/drawY/drawW/drawH describe the outer box.
		drawX -= padX;
		drawY -= padY;
		drawW += padX << 1;
		drawH += padY << 1;
		textStyle = style;
		topLine = 0;
	}

	// Moves the scroll position one step; returns false when it is already at the limit.
	private static boolean scrollText(int key)
	{
		if(key == 2 && ++topLine > maxTopLine)
		{
			topLine = maxTopLine;
			return false;
		}
		if(key == 4 && --topLine < 0)
		{
			topLine = 0;
			return false;
		}
		return true;
	}


	private static String askUser(String title, String initialText, int type, int extra)
	{
		askingUser = true;
		// TextBox with a maximum of 8 characters and constraint 0 (ANY).
		TextBox textBox = new TextBox(title, initialText, 8, 0);
		waitCommand = new Command(labels[40], 4, 0);
		textBox.addCommand(waitCommand);
		textBox.setCommandListener(instance);
		MainMidlet.display.setCurrent(textBox);
		// wait until the command listener notifies waitCommand
		try
		{
			synchronized(waitCommand)
			{
				// Blocks the calling thread. The listener must call notify on waitCommand, otherwise
				// this never returns.
				waitCommand.wait();
			}
		}
		catch(InterruptedException e)
		{
			askingUser = false;
			return "";
		}
		MainMidlet.display.setCurrent(instance);
		askingUser = false;
		waitCommand = null;
		resetKeyQueue();
		return textBox.getString();
	}


	private static int rnd()
	{
		if(rgen == null)
		{
			rgen = new Random();
		}
		// The sign bit is masked off, so the result is never negative.
		return rgen.nextInt() & 2147483647;
	}


	// Scene sprite slots hold 9 ints each; a negative first entry marks a free slot.
	private static void initSceneSprites()
	{
		if(sceneSprites == null)
		{
			sceneSprites = new int[72];
		}
		for(int i = 0; i < 8; i++)
		{
			sceneSprites[i * 9] = -1;
		}
	}


	private static void drawSceneSprites(int layer)
	{
		for(int i = 0; i < 8; i++)
		{
			// The low 4 bits of field 6 select the draw layer, and bit 0x100 requests flag 4 when
			// drawing.
			if(sceneSprites[i * 9] >= 0 && layer == (sceneSprites[i * 9 + 6] & 0xf))
			{
				// Field 2 holds a fixed-point position with 18 fraction bits, scaled by the
				// 38-pixel cell size.
				int nx = boardLeft + (sceneSprites[i * 9 + 2] * 38 >> 18);
				int flags = 0;
				if((sceneSprites[i * 9 + 6] & 0x100) != 0)
				{
					flags = 4;
				}
				drawSprite(sceneSprites[i * 9], nx, sceneSprites[i * 9 + 3], 3, flags);
			}
		}
	}


	/**
	* Opens the help popup for a string, optionally pointing at a position.
	*
	* @param type Index of the help string.
	*/
	private static void showHelp(int type, boolean pointAt, int pointX, int pointY)
	{
		if(!shouldShowHelp(type))
		{
			return;
		}
		helpDelayEnd = accumulatedDelta + 1000;
		helpId = type;
		int boxTop = 168;
		int availHeight = 312;
		int boxAlign = 15;
		helpArrowX = -255;
		helpArrowY = -255;
		helpStartX = pointX;
		helpStartY = pointY;
		if(pointAt)
		{
			// 320 is half of the 640-pixel screen height.
			if(pointY < 320)
			{
				// point is in the upper half: box goes below it
				if(pointY < 55)
				{
					arrowDir = 5;
					helpArrowY = pointY + 38;
					arrowOffset = 19;
					pointY += 56;
				}
				else
				{
					arrowDir = 0;
					arrowOffset = -19;
					helpArrowY = pointY - 36;
				}
				boxTop = pointY + 38;
				availHeight = 640 - boxTop - 20;
				helpArrowX = pointX - 4;
				boxAlign = 11;
			}
			else
			{
				// point is in the lower half: box goes above it
				if((pointY + 38 + 19 + 36) > 640)
				{
					arrowDir = 0;
					arrowOffset = -19;
					helpArrowY = pointY - 36;
					pointY -= 56;
				}
				else
				{
					arrowDir = 5;
					helpArrowY = pointY + 38;
					arrowOffset = 19;
				}
				boxTop = 0;
				availHeight = pointY;
				helpArrowX = pointX - 4;
				boxAlign = 15;
			}
			arrowCycleEnd = accumulatedDelta + 1000;
		}
		// The available height is rounded down to whole font lines, then 22 pixels are added for
		// padding.
		int lineCount = (availHeight + 1) / getFontHeight(0);
		int helpHeight = lineCount * getFontHeight(0) + 22;
		String s = labels[type];
		// The width is clamped to 312..624 pixels, and its left edge is clamped to 0.
		panelWidth = 2 * (310 - (boardLeft + 156));
		if(panelWidth > 624)
		{
			panelWidth = 624;
		}
		if(panelWidth < 312)
		{
			panelWidth = 312;
		}
		int boxLeft;
		if((boxLeft = boardLeft + 156 - (panelWidth >> 1)) < 0)
		{
			boxLeft = 0;
		}
		// Keeps the box bottom at or above 611 pixels.
		if((boxTop + helpHeight) > 611)
		{
			helpHeight = 609 - boxTop + 2;
		}
		layoutTextBox(0, s, boxLeft, boxTop, panelWidth, helpHeight, 11, 11, boxAlign, true);
		demoHit = false;
		setState(10);
	}

	// Stores the current help string as seen; help ids start at 91.
	private static void markHelpSeen()
	{
		if(helpId == 91)
		{
			onSwapStep(false);
		}
		// Help id 91 maps to bit 0, so ids 91 through 106 fit the 16 flag bits kept in
		// settings[7..8].
		helpFlags |= 1 << helpId - 91;
		settings[7] = (byte) helpFlags;
		settings[8] = (byte) (helpFlags >> 8);
		saveSettings();
		helpId = -1;
	}

	private static void loadHelpFlags(boolean reset)
	{
		if(reset)
		{
			helpFlags = 0;
			settings[7] = 0;
			settings[8] = 0;
			saveSettings();
			return;
		}
		// The two save bytes are combined little-endian into the 16-bit flag set.
		helpFlags = settings[8] << 8 & 0xff00 | settings[7] & 0xff;
		// Before progress 6 and 8 respectively, the flags for help ids 100 and 99 are cleared, so
		// those hints show again.
		if(maxLevel <= 5)
		{
			helpFlags &= ~0x200;
		}
		if(maxLevel <= 7)
		{
			helpFlags &= ~0x100;
		}
	}

	// True when help is enabled and the help string has not been seen yet.
	private static boolean shouldShowHelp(int type)
	{
		// settings[6] non-zero enables help.
		if(settings[6] != 0 && (helpFlags & 1 << type - 91) == 0)
		{
			return true;
		}
		return false;
	}

	/***************************************************************************
	 * const
	 **************************************************************************/
	//settings
	private static final int SETTING_POINTS_MULT = 9;

	//target states
	private static final byte target_empty = 0;
	private static final byte target_moving = 1;
	private static final byte target_waiting = 2;
	private static final byte target_exploded = 3;
	private static final byte target_fading = 4;

	//unit states
	private static final byte unit_empty = 0;
	private static final byte unit_walking = 1;
	private static final byte unit_attacking = 2;
	private static final byte unit_hidden = 3;
	private static final byte unit_dying = 4;
	private static final byte unit_dying2 = 5;

	//game states
	private static final byte STATE_PLAY = 1;
	private static final byte STATE_ENDGAME = 3;

	private static void showPoints(int row, int col, int points) {
		
		// Apply points multiplier from settings
		if (settings[SETTING_POINTS_MULT] == 1) {
			// The multiplier setting raises points by half, for example 40 becomes 60, before the
			// width is measured, so clamping uses the width of the number actually shown.
			points = points * 150 / 100;
		}

		int x = boardLeft + 4 + col * 38 + 19;
		int y = 172 + row * 38;

		int halfWidth = measureNumber(points, 95) >> 1;

		// Clamp to screen
		if (x < boardLeft + 4 + halfWidth) x = boardLeft + 4 + halfWidth;
		// Keeps the centred number inside the 304-pixel-wide board that starts 4 pixels right of
		// boardLeft. y is clamped only at the top.
		if (x > boardLeft + 4 + 304 - halfWidth) x = boardLeft + 4 + 304 - halfWidth;
		if (y < 191) y = 191;

		// Convert to fixed-point popup coordinates
		addScorePopup((x - boardLeft) * 262144 / 38, (y - 168) * 262144 / 38, points);
	}
	
	private static void addScorePopup(int x, int y, int value) {
		// Score popups are a ring of 12 records of 4 ints: x, y, value, expiry time. A 13th one
		// overwrites the oldest one.
		scorePopups[scorePopupHead * 4] = x;
		scorePopups[scorePopupHead * 4 + 1] = y;
		scorePopups[scorePopupHead * 4 + 2] = value;
		scorePopups[scorePopupHead * 4 + 3] = clockTime + 700;
		scorePopupHead++;
		if (scorePopupHead == 12) scorePopupHead = 0;
	}

	private static void drawScorePopups() {
		for (int i = 0; i < 12; i++) {
			if (scorePopups[i * 4 + 3] > clockTime) {
				int px = boardLeft + (scorePopups[i * 4] * 38 >> 18);
				int py = 168 + (scorePopups[i * 4 + 1] * 38 >> 18);
				drawNumber(scorePopups[i * 4 + 2], px, py, 3, 95);
			}
		}
		// Drawing the popups may narrow the clip, so the full 360x640 screen clip is restored for
		// whatever is drawn next.
		setClip(0, 0, 360, 640);
	}
	
	private static void drawNumber(int value, int x, int y, int anchor, int sprBase) {
		int width = measureNumber(value, sprBase);
		
		// The anchor values match the Graphics anchor constants. Digits are drawn from the
		// right, least significant first, so x is first moved to the right edge: by half the width
		// for HCENTER anchors and by the full width for LEFT anchors.
		if (anchor == 1 || anchor == 33 || anchor == 17 || anchor == 3) {
			x += width >> 1;
		} else if (anchor == 4 || anchor == 36 || anchor == 20 || anchor == 6) {
			x += width;
		}
		
		int digitAnchor;
		if (anchor == 2 || anchor == 3 || anchor == 6 || anchor == 10) {
			digitAnchor = 10;
		} else if (anchor == 16 || anchor == 17 || anchor == 20 || anchor == 24) {
			digitAnchor = 24;
		} else {
			digitAnchor = 40;
		}
		
		// The do-while makes a value of 0 still draw one "0" digit. measureNumber uses the same
		// loop so that the widths agree.
		do {
			int digit = value % 10;
			value /= 10;
			drawSprite(sprBase + digit, x, y, digitAnchor, 0);
			x -= getImageWidth(sprBase + digit);
		} while (value > 0);
	}
	
	private static int measureNumber(int value, int sprBase) {
		int width = 0;
		do {
			int digit = value % 10;
			value /= 10;
			width += getImageWidth(sprBase + digit);
		} while (value > 0);
		return width;
	}
	
	private static void initParticles() {
		if (particleData == null) {
			particleData = new int[160 * 6];
		}
		resetParticles();
	}
	
	private static void resetParticles() {
		particleHead = 0;
		for (int i = 0; i < 160; i++) {
			particleData[i * 6 + 5] = -1;
		}
	}
	
	private static void spawnParticles(int x, int y, int count, int maxLife, int type) {
		while (count-- > 0) {
			int i = particleHead;
			
			// Convert screen position to fixed-point particle position
			particleData[i * 6] = (x - boardLeft) * 262144 / 38;
			particleData[i * 6 + 1] = (y - 168) * 262144 / 38;
			particleData[i * 6 + 5] = accumulatedDelta + maxLife;
			
			int radius = 400 - (rnd() % 150);
			int speedX;
			// Types 1 and 4 narrow the sideways spread to three quarters of the radius, so these
			// bursts lean more vertical.
			if (type == 1 || type == 4) {
				speedX = rnd() % (radius * 3 / 4);
			} else {
				speedX = rnd() % radius;
			}
			
			int val = radius * radius - speedX * speedX;
			// The guess starts at val, and a zero guess is bumped to 1 so the division below
			// cannot divide by zero (this happens when speedX equals radius).
			int guess = val;
			int sqrtResult;
			// Integer square root of (val << 8) by Newton's method
			while (true) {
				if (guess == 0) {
					guess = 1;
				}
				// The root is taken of val << 8, so the result is sqrt(val) scaled by 16. For
				// example, with radius 400 and speedX 0: val = 160000, val << 8 = 40960000, the
				// root is 6400, and 6400 >> 4 = 400. The loop stops once a step changes the guess
				// by less than 256.
				sqrtResult = (guess + (val << 8) / guess) >> 1;
				if (guess - sqrtResult < 256 && sqrtResult - guess < 256) {
					break;
				}
				guess = sqrtResult;
			}
			// The >> 4 removes the x16 scale added by the << 8, so speedY is in the same units as
			// speedX, and speedX² + speedY² is roughly radius².
			int speedY = sqrtResult >> 4;
			
			int r = rnd();
			if (type == 2) {
				particleData[i * 6 + 2] = -speedX;
			} else if (type == 3) {
				particleData[i * 6 + 2] = speedX;
			} else {
				particleData[i * 6 + 2] = ((r & 1) == 0) ? speedX : -speedX;
			}
			
			if (type == 1) {
				particleData[i * 6 + 3] = -speedY;
			} else if (type == 4) {
				particleData[i * 6 + 3] = speedY;
			} else {
				particleData[i * 6 + 3] = ((r & 2) == 0) ? speedY : -speedY;
			}
			
			int colorChoice = rnd() % 3;
			if (colorChoice == 0) {
				particleData[i * 6 + 4] = 0xDCB017;
			} else if (colorChoice == 1) {
				particleData[i * 6 + 4] = 0xCFB866;
			} else {
				particleData[i * 6 + 4] = 0xCA9600;
			}
			
			// The particle pool is a ring of 160 records. When it is full, the oldest particle is
			// overwritten instead of the spawn being dropped.
			particleHead++;
			if (particleHead >= 160) {
				particleHead = 0;
			}
			// There is one shared lifetime for all particles. drawParticles uses half of it to
			// choose the small dot, so the latest spawn call sets it for every live particle.
			particleLife = maxLife;
		}
	}
	
	private static void drawParticles() {
		for (int i = 0; i < 160; i++) {
			// A life value of -1 marks a free record. resetParticles sets it, and updateBeams sets it
			// back when a particle's life ends.
			if (particleData[i * 6 + 5] != -1) {
				int px = boardLeft + (particleData[i * 6] * 38 >> 18);
				int py = 168 + (particleData[i * 6 + 1] * 38 >> 18);
				screenGraphics.setColor(particleData[i * 6 + 4]);
				// In the second half of its life, a particle is drawn 1x1 instead of 2x2.
				if (particleData[i * 6 + 5] - accumulatedDelta < particleLife >> 1) {
					screenGraphics.fillRect(px, py, 1, 1);
				} else {
					screenGraphics.fillRect(px, py, 2, 2);
				}
			}
		}
	}
	
	private static void initTargets() {
		gravity = 2;
		if (targets == null) {
			// Each target is a record of 10 ints: [0] state, [1] x, [2] y, [3] sprite, [4] base x,
			// [5] resting y, [6] x speed, [7] y speed, [8] landing time, [9] copy of the sprite.
			targets = new int[36 * 10];
		}
		
		for (int i = 0; i < 4; i++) {
			targets[i * 10] = target_empty;
			targets[i * 10 + 5] = 2214426;
		}
		
		int row = 0;
		// Targets 4 to 35 rest two to a row, with each row one pixel lower, starting 593 pixels
		// down the screen. Targets 0 to 3 share one fixed resting y.
		for (int i = 4; i < 36; i++) {
			targets[i * 10] = target_empty;
			targets[i * 10 + 5] = (row + 593 - 168) * 262144 / 38;
			targets[i * 10 + 3] = (rnd() & 1) == 1 ? 20 : 19;
			targets[i * 10 + 9] = targets[i * 10 + 3];
			if ((i + 1) % 2 == 0) {
				row++;
			}
		}
	}
	
	private static void updateTargets() {
		int dt = frameDelta;
		
		for (int i = 0; i < 36; i++) {
			int state = targets[i * 10];
			if (state == target_moving) {
				int vx = targets[i * 10 + 6] * dt;
				// This is constant-acceleration motion: distance = v*dt + g*dt²/2. The speed is
				// updated only afterwards, so the step uses the speed from the start of the frame.
				int vy = targets[i * 10 + 7] * dt + gravity * dt * dt / 2;
				
				targets[i * 10 + 1] += vx;
				targets[i * 10 + 2] += vy;
				targets[i * 10 + 7] += gravity * dt;
				
				// Landing snaps y to the resting height, so the target never sinks below it.
				if (targets[i * 10 + 2] >= targets[i * 10 + 5]) {
					targets[i * 10 + 2] = targets[i * 10 + 5];
					targets[i * 10] = target_waiting;
					targets[i * 10 + 8] = accumulatedDelta;
					
					if (gameState == STATE_PLAY && i >= 4 && accumulatedDelta > nextSpawnTime) {
						boolean messageShown = messageEndTime != 0 && statusText != null;
						if (!messageShown) {
							nextSpawnTime = accumulatedDelta + 1000;
						}
					}
					
					if (i >= 4) {
						spawnParticles(boardLeft + (targets[i * 10 + 1] * 38 >> 18), 
								168 + (targets[i * 10 + 2] * 38 >> 18), 10, 500, 1);
					}
				}
			} else if (state == target_waiting) {
				// A landed target in slots 4 and up disappears 10 seconds after landing, with a
				// particle burst.
				if (i >= 4 && accumulatedDelta > targets[i * 10 + 8] + 10000) {
					spawnParticles(boardLeft + (targets[i * 10 + 1] * 38 >> 18), 
							168 + (targets[i * 10 + 2] * 38 >> 18), 10, 500, 1);
					if (i >= 0) {
						targets[i * 10] = target_empty;
					}
				}
			}
		}
	}
	
	private static int claimWaitingTarget(int yFilter) {
		for (int i = 0; i < 36; i++) {
			if (targets[i * 10] == target_waiting) {
				if (yFilter == -1 || 
					(targets[i * 10 + 2] >= yFilter - 6898 && 
					 targets[i * 10 + 2] <= yFilter + 6898)) {
					targets[i * 10] = target_exploded;
					return i;
				}
			}
		}
		return -1;
	}
	
	private static int findFreeTarget() {
		for (int i = 4; i < 36; i++) {
			if (targets[i * 10] == target_empty) {
				return i;
			}
		}
		return -1;
	}
	
	private static void initUnits() {
		if (units == null) {
			// There are 14 unit records of 8 ints: [0] x, [1] y, [2] destination x, [3] signed
			// speed, [4] frame, [5] next frame time, [6] target index or -1, [7] state. Slots 0 to
			// 11 are side 0 and slots 12 and 13 are side 1.
			units = new int[7 * 16];
		}
		
		for (int i = 0; i < 14; i++) {
			units[i * 8 + 7] = unit_empty;
			units[i * 8] = (-16 - boardLeft) * 262144 / 38;
			units[i * 8 + 6] = -1;
			units[i * 8 + 5] = 0;
		}
		
		spawnTimer = 0;
		waveTimer = 0;
		cooldownUntil = 0;
	}
	
	private static int findFreeUnit(int side) {
		for (int i = 0; i < 12; i++) {
			if (units[i * 8 + 7] == unit_empty) {
				return i;
			}
		}
		return -1;
	}
	
	private static int findUnitSlot(int side, int y) {
		if (side == 0) {
			int py = 168 + (y * 38 >> 18);
			for (int i = 0; i < 12; i++) {
				if (units[i * 8 + 7] == unit_empty) {
					return i;
				}
				if (units[i * 8 + 7] == unit_hidden) {
					int diff = py - (168 + (units[i * 8 + 1] * 38 >> 18));
					if (diff >= -1 && diff <= 1) {
						return i;
					}
				}
			}
		} else {
			for (int i = 12; i < 14; i++) {
				if (units[i * 8 + 7] != unit_walking && units[i * 8 + 7] != unit_attacking) {
					return i;
				}
			}
		}
		return -1;
	}
	
	private static void assignTarget(int slot, int targetIdx) {
		if (slot < 0) return;
		
		units[slot * 8 + 6] = targetIdx;
		units[slot * 8 + 4] = 7;
		units[slot * 8 + 1] = targets[targetIdx * 10 + 5];
		units[slot * 8 + 7] = unit_walking;
		units[slot * 8 + 5] = accumulatedDelta;
		
		int targetX = targets[targetIdx * 10 + 4] + (getImageWidth(targets[targetIdx * 10 + 3]) * 6898 >> 1);
		// 82782 and 68985 are about 12 and 10 pixels of fixed-point offset from the target's
		// centre.
		int stopX = (slot >= 0 && slot < 12 && targets[targetIdx * 10 + 3] != 20) 
				? targetX - 82782 : targetX - 68985;
		
		moveUnitTo(slot, stopX, 180);
	}
	
	private static void updateUnits() {
		spawnTimer += frameDelta;
		waveTimer += frameDelta;
		
		boolean canSpawn = spawnTimer > 4000;
		boolean canClear = accumulatedDelta > cooldownUntil;
		int activeCount = 0;
		
		for (int i = 0; i < 14; i++) {
			if (units[i * 8 + 7] == unit_empty) continue;
			
			activeCount++;
			
			if (accumulatedDelta > units[i * 8 + 5]) {
				int frame = units[i * 8 + 4];
				int targetIdx = units[i * 8 + 6];
				
				switch (units[i * 8 + 7]) {
				case unit_walking:
				case unit_hidden:
					// Frame 6 is held without animating. Otherwise walking and hidden units cycle
					// frames 7 to 10, and attacking units cycle frames 11 to 14, once every 100
					// ms.
					if (frame != 6 && ++frame > 10) {
						frame = 7;
					}
					break;
					
				case unit_attacking:
					if (frame != 6 && ++frame > 14) {
						frame = 11;
					}
					break;
					
				case unit_dying:
					targets[targetIdx * 10] = target_fading;
					units[i * 8 + 7] = unit_dying2;
					break;
					
				case unit_dying2:
					units[i * 8 + 7] = unit_attacking;
					scheduleRetreat(i, 200);
					break;
				}
				
				units[i * 8 + 4] = frame;
				units[i * 8 + 5] = accumulatedDelta + 100;
			}
			
			if (units[i * 8 + 3] != 0) {
				int dx = units[i * 8 + 3] * frameDelta;
				units[i * 8] += dx;
				
				if (units[i * 8 + 7] == unit_attacking && units[i * 8 + 6] >= 0) {
					// An attacking unit carries its target, so the target's x moves by the same
					// step.
					targets[units[i * 8 + 6] * 10 + 1] += dx;
					targets[units[i * 8 + 6] * 10 + 2] = targets[units[i * 8 + 6] * 10 + 2];
				}
				
				boolean reachTarget = units[i * 8 + 3] > 0 && units[i * 8] >= units[i * 8 + 2]
				|| units[i * 8 + 3] < 0 && units[i * 8] <= units[i * 8 + 2];
				
				if (reachTarget) {
					units[i * 8] = units[i * 8 + 2];
					
					if (units[i * 8 + 7] == unit_walking) {
						if (i >= 0 && i < 12) {
							// A speed within -1..1 is the slow step set by scheduleAdvance and
							// scheduleRetreat, so an arrival at that speed counts as the end of a
							// pause rather than a real move.
							if (isStalled(i)) {
								units[i * 8 + 7] = unit_dying;
								if (units[i * 8 + 3] > 0) {
									scheduleAdvance(i, 300);
								} else {
									scheduleRetreat(i, 300);
								}
								units[i * 8 + 4] = 226;
								units[i * 8 + 5] = accumulatedDelta + 100;
							} else if (units[i * 8 + 3] > 0) {
								scheduleAdvance(i, 300);
							} else {
								scheduleRetreat(i, 300);
							}
						} else {
							units[i * 8 + 7] = unit_attacking;
							if (units[i * 8 + 3] > 0) {
								scheduleAdvance(i, 300);
							} else {
								scheduleRetreat(i, 300);
							}
						}
					} else if (units[i * 8 + 7] == unit_attacking) {
						if (isStalled(i)) {
							if (i >= 0 && i < 12) {
								parkUnit(i, (-16 - boardLeft) * 262144 / 38, 180);
							} else {
								moveUnitTo(i, (-16 - boardLeft) * 262144 / 38, 150);
								units[i * 8 + 4] = 11;
							}
						} else {
							// Reset slot
							units[i * 8 + 7] = unit_empty;
							if (units[i * 8 + 6] >= 0) {
								targets[units[i * 8 + 6] * 10] = target_empty;
							}
							units[i * 8 + 6] = -1;
						}
					} else if (units[i * 8 + 7] == unit_hidden) {
						int waitingTarget = claimWaitingTarget(units[i * 8 + 1]);
						if (waitingTarget >= 0) {
							assignTarget(i, waitingTarget);
						} else if (isStalled(i)) {
							moveUnitTo(i, (rnd() % 376 - boardLeft) * 262144 / 38, 120);
						} else if ((rnd() & 1) == 0) {
							scheduleAdvance(i, 2000 + rnd() % 2000);
						} else {
							scheduleRetreat(i, 2000 + rnd() % 2000);
						}
					}
				}
			}
		}
		
		if (gameState == STATE_PLAY) {
			if (waveTimer > 1700) {
				int newTarget = claimWaitingTarget(-1);
				if (newTarget >= 0) {
					spawnTimer = 0;
					int unitSlot = findUnitSlot(newTarget >= 4 ? 0 : 1, 
							targets[newTarget * 10 + 5]);
					assignTarget(unitSlot, newTarget);
				}
				// A random negative restart makes the next wave come 1700 to about 2550 ms later.
				waveTimer = -(rnd() % 850);
			} else {
				boolean spawnUnit = (activeCount == 0) || 
					(canSpawn && activeCount < 3);
				
				if (spawnUnit) {
					int newUnit = findFreeUnit(0);
					if (newUnit >= 0) {
						if ((rnd() & 3) == 1) {
							units[newUnit * 8] = (360 - boardLeft) * 262144 / 38;
						} else {
							units[newUnit * 8] = (-16 - boardLeft) * 262144 / 38;
						}
						units[newUnit * 8 + 7] = unit_hidden;
						units[newUnit * 8 + 1] = 
							(593 + rnd() % 15 - 168) * 262144 / 38;
						
						moveUnitTo(newUnit, (rnd() % 233 + 105 - boardLeft) 
								* 262144 / 38, 120);
					}
					spawnTimer = rnd() % 1000;
				}
			}
		} else if (canClear && activeCount > 0 && gameState == STATE_ENDGAME) {
			for (int i = 0; i < 12; i++) {
				if (units[i * 8 + 7] != unit_empty) {
					// In the end game, one unit per 250 ms is cleared, and each unit past x 70
					// adds 200 progress with a score popup and a burst.
					if (units[i * 8] > 70) {
						addScore(200);
						addScorePopup(units[i * 8] + 131072, 
								units[i * 8 + 1] - 262144, 200);
						spawnParticles(boardLeft + (units[i * 8] * 38 >> 18), 
								168 + (units[i * 8 + 1] * 38 >> 18) - 
								((getImageHeight(units[i * 8 + 4])) >> 1), 20, 600, 0);
					}
					
					units[i * 8 + 7] = unit_empty;
					units[i * 8] = (-16 - boardLeft) * 262144 / 38;
					cooldownUntil = accumulatedDelta + 250;
					break;
				}
			}
		}
	}
	
	private static void scheduleRetreat(int i, int distance) {
		// scheduleRetreat keeps the unit's current direction and scheduleAdvance reverses it. Both
		// set the speed to 1 and freeze the frame at 6 for the pause.
		int dir = units[i * 8 + 3] > 0 ? 1 : -1;
		units[i * 8 + 3] = dir;
		units[i * 8 + 2] = units[i * 8] + dir * distance;
		units[i * 8 + 4] = 6;
		units[i * 8 + 5] = accumulatedDelta + distance * 2;
	}
	
	private static void scheduleAdvance(int i, int distance) {
		int dir = units[i * 8 + 3] > 0 ? -1 : 1;
		units[i * 8 + 3] = dir;
		units[i * 8 + 2] = units[i * 8] + dir * distance;
		units[i * 8 + 4] = 6;
	}
	
	private static boolean isStalled(int i) {
		return units[i * 8 + 3] >= -1 && units[i * 8 + 3] <= 1;
	}
	
	private static void parkUnit(int i, int x, int speed) {
		moveUnitTo(i, x, speed);
		units[i * 8 + 4] = 11;
		int targetIdx = units[i * 8 + 6];
		// The unit must hold a valid target index here, because targetIdx is used without a check
		// for -1.
		targets[targetIdx * 10] = target_fading;
	}
	
	private static void moveUnitTo(int i, int x, int speed) {
		if (speed < 0) {
			speed = -speed;
		}
		units[i * 8 + 2] = x;
		// The sign of the speed comes from which side the destination lies on. A destination equal
		// to the current x gives a negative speed.
		if (units[i * 8 + 2] > units[i * 8]) {
			units[i * 8 + 3] = speed;
		} else {
			units[i * 8 + 3] = -speed;
		}
		units[i * 8 + 4] = 7;
		units[i * 8 + 5] = accumulatedDelta;
	}


  /*
   * Graphics
   * ----------------------------------------------------------------------
   */

  private static void drawGroundScene() {
    int rowY;
    int rowScreenY;
    int c;
    int screenX;
    int lift;
    int sceneSprite;
    int liftRange;
    int carried;
    int backdropBottom;

    // True until the backdrop is drawn, after the first row
    boolean firstRow = true;
    int r = 0;

    // Backdrop of the current world
    sceneSprite = 198 + (1 + (levelNumber - 1) / 5) - 1;

    // Bottom edge of the backdrop; its top stays at or below 476
    backdropBottom = 610;
    // Keeps the backdrop top at or below 476: with a sprite height of 200, 610-200 = 410 < 476, so
    // the bottom moves to 676.
    if (610 - getImageHeight(sceneSprite) < 476) {
      backdropBottom = 476 + getImageHeight(sceneSprite);
    }


    // Draw the scene row by row.
    while (r < 32) {
      rowY = targets[r * 10 + 5];
      // Screen y of the row being drawn, from the row value stored in field [5] of the row's first
      // item.
      rowScreenY = 168 + (rowY * 38 >> 18);

      // Draw row items
      do {
        if (targets[r*10 + 0] != target_fading
          && targets[r*10 + 0] != target_empty) 
        {
          // Board and actor coordinates are fixed-point; "* 38 >> 18" scales them to screen
          // pixels, so 69000 maps to 69000*38>>18 = 10. The same scaling must be used everywhere a
          // position is drawn or hit-tested.
          screenX = boardLeft + (targets[r*10 + 1] * 38 >> 18);
          c = 168 + (targets[r*10 + 2] * 38 >> 18);
          drawSprite(targets[r*10+3], screenX, c, 33, 0);
          
        }

        r++;
      } while (r < 32 && targets[r*10 + 5] == rowY);

      // Draw sprites
      liftRange = backdropBottom-6 - rowScreenY;
      for (c = 0; c < 14; c++) {
        if (units[(c<<3) + 1] != rowY || units[(c<<3) + 7] == unit_empty){
          continue;
        }

        screenX = boardLeft + (units[(c<<3) + 0] * 38 >> 18);
        if (screenX >= -getImageWidth(units[(c<<3) + 4])
          && screenX < 360) 
        {
          // Actors 12 and 13 never get the vertical offset that other actors get near the left
          // edge.
          if (c >= 12 && c < 14) {
            lift = 0;
          } else if (screenX > 0 && screenX < 90) {
            // Within 90 pixels of the left edge the actor is raised by a share of the height left
            // above it, shrinking linearly to zero at x = 90.
            lift = liftRange - screenX * liftRange / 90 ;
          } else {
            lift = 0;
          }

          // Heading right
          if (units[(c<<3) + 0 ] 
            < units[(c<<3) + 2]) 
          {
              drawSprite(units[(c<<3) + 4], screenX, rowScreenY + lift, 36, 0);
              
          } 
      
          // Heading left, with the carried item
          else if (units[(c<<3) + 0 ] 
                     > units[(c<<3) + 2]) 
          {
              
              // A carried item is drawn only while the actor heads left, and only in states 2 and
              // 5; the offsets differ with the carried index and the state.
              if ((carried = units[(c<<3)+6]) >= 0) {
                if (units[(c<<3)+7] == unit_attacking) {
                  if (carried < 4) {
                    drawSprite(targets[(carried*10)+3], 10+screenX,rowScreenY + lift, 40, 0);
                  } else {

                      drawSprite(targets[(carried*10)+3], 12+screenX, rowScreenY + lift - 12, 40, 0);
                  }
                } else if (units[(c<<3)+7] == unit_dying2) {
                  drawSprite(targets[(carried*10)+3], 12+screenX, rowScreenY + lift - 6, 40, 0);
                } 
              }
              drawSprite(units[(c<<3) + 4], screenX, rowScreenY + lift, 36, 4);
          }
        }
      }   

      // Draw backdrop
      if (firstRow) {
        firstRow = false;
        drawSprite(sceneSprite, 0, backdropBottom, 36, 0);
      }  

    } //end for iterating rows


    // Foreground of the current world
    sceneSprite = 205 + 
            (1+(levelNumber-1)/5)-1;
    drawSprite(sceneSprite,0,backdropBottom-getImageHeight(sceneSprite),20, 0);
    }

  private static void drawIntroUnit(int slot){
    int gY;
    int gX;
    int carried;
    int spark;

    if(units[slot*8 + 7] == unit_empty){
      return;
    }
    
    // Unlike drawGroundScene, this subtracts cameraOffset before scaling, so units scroll with the
    // field.
    gX = boardLeft + ((units[slot*8 + 0] - cameraOffset) * 38 >> 18);
    gY = 168 + (units[slot*8 + 1] * 38 >> 18);
    
    if ((carried = units[(slot*8)+6]) >= 0) {
      drawSprite(targets[(carried*10)+3], 12+3+gX,gY-12, 36, 0);
    }

    if (units[slot*8 + 3] >= 0) {
      drawSprite(units[slot*8 + 4] ,gX,gY, 36, 0);

      // Flickering sparks
      spark = 2 + rnd() % 3;
      screenGraphics.setColor(14462999);
      if (spark == 4) {
        screenGraphics.fillRect(gX - 3, gY - 3, 1, 1);
      }
      screenGraphics.fillRect(gX + 2, gY - 1, spark >> 1, 2);
      screenGraphics.setColor(13276672);
      screenGraphics.fillRect(gX, gY - spark, 2, 2);
      screenGraphics.fillRect(gX - 2, gY - (spark >> 1), 1, 1);
    } 
    
    else if (units[slot*8 + 3] < 0) {
      drawSprite(units[slot*8 + 4] ,gX,gY, 36, 4);
    }
  }

  private static void updateIntroUnits () {


    for (int i = 0; i < 14; i++) {
      if (units[(i<<3) + 7] 
          == unit_empty)
        {
          continue;
        }
        // Update unit sprite
        if (elapsedTicks > units[(i<<3) + 5]){
          int frame;
          frame = units[(i<<3) + 4];
          // State 2 cycles sprites 11..14 and state 3 cycles 7..10; other states keep the current
          // sprite.
          if (units[(i<<3) + 7] == unit_attacking
              && ++frame > 14) 
          {
            frame = 11;
          }
          if (units[(i<<3) + 7] == unit_hidden
              && ++frame > 10)
          {
            frame = 7;
          }
          units[(i<<3) + 4] = frame;
          units[(i<<3) + 5] = elapsedTicks + 100;
          // Actors faster than 250 swap frames after 50 ticks instead of 100.
          if (Math.abs(units[(i<<3)+3]) > 250) {
            units[(i<<3)+5] -= 50;
          }
        }
        // Position advances by speed times frame time, so motion does not depend on frame rate.
        units[(i<<3)] += units[(i<<3)+3] * frameDelta;
        // The actor turns inactive once it reaches or passes its target in its direction of
        // travel; a speed of 0 never ends it here.
        if (units[(i<<3)] 
            >= units[(i<<3)+2] 
            && units[(i<<3)+3] > 0) 
        {
          units[(i<<3)+7] = unit_empty;
        }
        if (units[i << 3] <= units[(i<<3)+2] 
            && units[(i<<3)+3] < 0)
        {
          units[(i<<3)+7] = unit_empty;
        }
    }
  }

  /*
   * Animation 
   --------------------------------------------------------------------- */

  // This method shows the hint of the given type and keeps it for the given
  // duration; unknown types clear the hint.
  private static void showHint(int id, int duration) {
    String text;

    // Set before the switch so a known type stays recorded; the default case overwrites it with
    // -1.
    hintId = id;
    
    switch(id) {
    case 2:
      hintTextColor = 9906698; 
      text = labels[73];
      break;
    case 3:
      hintTextColor = 9906698; 
      text = labels[75];
      break;
    
    case 5:
      hintTextColor = 9906698; 
      text = labels[78];
      break;
    
    default:
      hintId = -1;
      return;
    }

    layoutTextBox(1025, text,
                   boardLeft + 19,
                   187,
                   273,
                   234, 8, 8,
                   15, true);
    // The hint stays until accumulatedDelta passes hintEndTime.
    hintEndTime = accumulatedDelta + duration;


  }

  // This method updates the animation frame of the level map marker.
  private static void updateMapMarker(){
    if(elapsedTicks > markerFrameTime){
      // The marker cycles sprites 284..287 and then jumps back to 284, changing every 150 ticks.
      if(markerFrame++ >= 287){
        markerFrame = 284;
      }
      markerFrameTime = elapsedTicks + 150;
    }

    // Reset counter
    if(elapsedTicks > lastEventTime){
      hoverFrames = 0;
    }
  }

  private static void drawLevelMap () {
    int visibleHeight;
    int world;
    int stage;
    int h;
    int starX;
    int pathDrawn;
    int node;
    int nodeX;
    int nodeY;
    int fromY;
    int fromX;

    int toY;
    int toX;

    int pathDX;
    int pathDY;

    world = mapWorld;
    stage = levelNumber;
    visibleHeight = 640;

    // Map slides in
    if (mapSlideStart >= 0 && accumulatedDelta < mapSlideStart + 1000) {
      // Over the first 1000 after mapSlideStart the visible height grows from 0 to 640; at 500 it is
      // 320.
      visibleHeight = 640 - 640*(1000-(accumulatedDelta-mapSlideStart))/1000;
      setClip(0,0,360,visibleHeight-8);
    }


    drawLevelGradient(mapSkyWorld,0, visibleHeight);

    drawPanel(0,0,360,visibleHeight);


    // Move on to the next world once the path is drawn
    if (autoAdvanceTime >= 0 && accumulatedDelta > autoAdvanceTime+1200) {
      world++;
      stage = 1;
    }

    drawSprite(281, 71,
               ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1,
               20, 0);
    starX = 109;
    for (h = 0; h < 5; h++) {
      // Stars at and after the current stage within the world use sprite 288; earlier ones use
      // 289.
      if (h >= (stage-1)%5) {
        drawSprite(288, starX,
                   (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
                   + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2,
                   20, 0);
      } else {
        drawSprite(289, starX,
                   (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
                   + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2,
                   20, 0);
      }
      starX += 28;
    }

    if (world <= 7) {
      screenGraphics.setColor(9134365);
      drawText(0, labels[world + 53 - 1], 180,
               (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
               + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + 26
               + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2,
               17);
    }

    // Fill in path
    pathDrawn = 0;
    if (autoAdvanceTime >= 0 && accumulatedDelta > autoAdvanceTime) {
      if (accumulatedDelta <= autoAdvanceTime+1200) {
        // Past world 7 there is no next node, so no path is drawn and all nodes show as passed.
        if (world >= 7) {
          world = 8;
        } else {
          fromX = worldTable[(world-1)*12];
          fromY = worldTable[(world-1)*12+1];
          toX = worldTable[world*12];
          toY = worldTable[world*12+1];

          // The path from the current node to the next grows linearly over 1200; halfway through
          // it covers half the distance.
          pathDX = (toX-fromX)*(accumulatedDelta-autoAdvanceTime)/1200;
          pathDY = (toY-fromY)*(accumulatedDelta-autoAdvanceTime)/1200;
          screenGraphics.setColor(10956063);
          screenGraphics.drawLine(fromX+71,
                              (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + fromY,
                              fromX+71+pathDX,
                              (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + fromY + pathDY);
          screenGraphics.setColor(16711680);
          // The red line is drawn one pixel above the first to give the path a two-tone edge.
          screenGraphics.drawLine(fromX+71,
                              (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + fromY - 1,
                              fromX+71+pathDX,
                              (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + fromY + pathDY - 1);
          pathDrawn = 1;
        }
      } else if (world <= 7) {
        // After the animation, the finished path is drawn from the previous world's node to the
        // current one, which needs world >= 2.
        fromX = worldTable[(world-2)*12];
        fromY = worldTable[(world-2)*12+1];
        toX = worldTable[(world-1)*12];
        toY = worldTable[(world-1)*12+1];
        screenGraphics.setColor(10956063);
        screenGraphics.drawLine(fromX+71,
                            (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + fromY,
                            toX+71,
                            (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + toY);
        screenGraphics.setColor(16711680);
        screenGraphics.drawLine(fromX+71,
                            (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + fromY - 1,
                            toX+71,
                            (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + toY - 1);
      }
    }

    // Draw level nodes
    for (node = 0; node < 7; node++) {
      nodeX = 71 + worldTable[(node + 1 - 1)*12];
      nodeY = (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1)
              + worldTable[(node + 1 - 1)*12 + 1];
      // The animated marker is shown on the current node only while no path is being drawn.
      if (node == world-1 && pathDrawn == 0) {
        drawSprite(markerFrame,nodeX,nodeY,3, 0);
      }
      if (node >= world-1 && (pathDrawn == 0 || node >= world)) {
        drawSprite(283,nodeX,nodeY,3, 0);
      } else {
        drawSprite(282,nodeX,nodeY,3, 0);
      }
    }

    // Remove clip restrictions
    if (mapSlideStart >= 0 && accumulatedDelta < mapSlideStart + 1000) {
      setClip(0,0,360,640);
      drawBottomBar(0,visibleHeight);
      return;
    }

    // Stage selector
    if (canScroll) {
      // The selector appears only when more than one stage is playable; 0 shows a label instead.
      if (maxLevel > 1) {
        drawStageSelect();
      }
      else if (maxLevel == 0) {
        drawText(0,labels[81],180,
                 (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
                 + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + 26
                 + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + getFontHeight(0)
                 + (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) >> 1),
                 17);
      }
    }

    // Button labels
    if (deadline == -1 || canScroll) {
      drawSoftKeys(40, 42);
    }
  }

  private static void drawStageSelect() {
    int rightBack;
    int leftBack;
    int rightForward;
    int leftForward;
    int tipY;
    int topY;
    int botY;

    // Back arrow
    leftBack = 180 - ((((getFontHeight(0)+1)&-2)*3 + (((getFontHeight(0)+1)&-2)>>1)) >> 1);
    tipY = (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
           + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + 26
           + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + getFontHeight(0)
           + (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) >> 1)
           + (((getFontHeight(0)+1)&-2) >> 1);
    rightBack = 180 - ((((getFontHeight(0)+1)&-2)*3 + (((getFontHeight(0)+1)&-2)>>1)) >> 1)
              + (((((getFontHeight(0)+1)&-2) >> 1) + 1) & -2);
    topY = (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
           + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + 26
           + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + getFontHeight(0)
           + (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) >> 1);
    botY = (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
           + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + 26
           + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + getFontHeight(0)
           + (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) >> 1)
           + ((getFontHeight(0)+1)&-2);

    // Draw back arrow shadow
    screenGraphics.setColor(2105376);
    fillTriangle(leftBack-1,tipY+1
                  ,rightBack-1,topY+1
                  ,rightBack-1,botY+1);

    // Draw active back arrow
    if (levelNumber > 1) {
      if (pointerX >= leftBack && pointerX <= rightBack && pointerY >= topY && pointerY <= botY) {
        screenGraphics.setColor(16777164);
      } else {
        screenGraphics.setColor(9134365);
      }
    } else {
      screenGraphics.setColor(10982237);
    }
    fillTriangle(leftBack,tipY,rightBack,topY,rightBack,botY);

    // Draw menu text
    String stageLabel = new StringBuffer().append("").append(1 + (levelNumber-1)/5).append("-").append(1 + (levelNumber-1)%5).toString();
    screenGraphics.setColor(9134365);
    outlineColor = 16641400;
    drawText(0,stageLabel, 180,
             (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) * 3 >> 1) + 200
             + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + 26
             + ((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) / 2 + getFontHeight(0)
             + (((611 - (200 + getFontHeight(0) + ((getFontHeight(0) + 1) & -2) + 26)) >> 2) >> 1)
             + (getFontHeight(0) >> 3),
             17);

    // Forward arrow
    rightForward = 180 - ((((getFontHeight(0)+1)&-2)*3 + (((getFontHeight(0)+1)&-2)>>1)) >> 1)
                 + (((getFontHeight(0)+1)&-2)*3 + (((getFontHeight(0)+1)&-2)>>1));
    leftForward = 180 - ((((getFontHeight(0)+1)&-2)*3 + (((getFontHeight(0)+1)&-2)>>1)) >> 1)
                + (((getFontHeight(0)+1)&-2)*3 + (((getFontHeight(0)+1)&-2)>>1))
                - (((((getFontHeight(0)+1)&-2) >> 1) + 1) & -2);

    // Draw forward arrow shadow
    screenGraphics.setColor(2105376);
    fillTriangle(rightForward-1,tipY+1
                  ,leftForward-1,topY+1
                  ,leftForward-1,botY+1);

    // Draw active forward arrow
    if (levelNumber < maxLevel) {
      if (pointerX >= leftForward && pointerX <= rightForward && pointerY >= topY && pointerY <= botY) {
        screenGraphics.setColor(16777164);
      } else {
        screenGraphics.setColor(9134365);
      }
    } else {
      screenGraphics.setColor(10982237);
    }
    fillTriangle(rightForward,tipY,leftForward,topY,leftForward,botY);
  }

  /*
   * Flow Control
   ------------------------------------------------------------------------------ */
  
  // This method opens the level map for the current world.
  private static void openLevelMap(boolean allowScroll, int deadTime, boolean slideIn) {
    // -1 means no deadline; any other value counts from now.
    deadline = deadTime == -1 ? -1 : accumulatedDelta + deadTime;
    canScroll = allowScroll;
    lastEventTime = elapsedTicks;
    hoverFrames = 0;
    markerFrameTime = elapsedTicks;
    autoAdvanceTime = -1;
    mapSlideStart = slideIn ? accumulatedDelta : -1;
    mapSkyWorld = mapWorld = 1 + (levelNumber - 1) / 5;
    
    if (autoAdvance) {
      // The path animation starts 1300 after opening, or 2300 when the map also slides in.
      autoAdvanceTime = accumulatedDelta + 1300;
      if (slideIn) {
        autoAdvanceTime += 1000;
      }
    }
  }

  // This method closes the level map.
  private static void closeLevelMap() {
    // Clears the map; markerFrameTime -1 makes the next updateMapMarker step the marker at once.
    deadline = accumulatedDelta;
    markerFrameTime = -1;
    if (canScroll) {
      score = 0;
      displayedScore = 0;
      canScroll = false;
    }
    
  }

  // This method moves the selected stage by the given amount, if the result
  // is a playable stage.
  private static void changeStage(int change){
    int n;

    // Out-of-range changes are ignored, so the stage stays within 1..maxLevel.
    if ((n = levelNumber+change) < 1 || n > maxLevel) {
      return;
    }
    levelNumber = n;
    hoverFrames = 0;
    mapWorld = 1 + (levelNumber - 1) / 5;
  }

  // This method clears the dialog state.
  private static void resetDialog() {
    dialogEndTime = 0;
    dialogSlideStart = -1;
    dialogText = null;
    // Mode 2 means no dialog; updateDialog does nothing in this mode.
    dialogMode = 2;
    progressPercent = 0;
    progressOffset = 0;
    progressStep = 1;
  }

  // This method updates whatever dialog message is to be displayed to the
  // player. If no message is in view, then it just returns.
  private static void updateDialog() {
    if (dialogMode == 2) {
      return;
    }
    if (pendingRedraw) {
      showDialog(progressPercent, dialogEndTime-accumulatedDelta, false);
    }
    // One second after the expiry time, mode 1 closes the dialog; other modes go to mode 4 and
    // start the reward roll.
    if (dialogSlideStart >= 0 && accumulatedDelta > dialogSlideStart + 1000) {
      dialogSlideStart = -1;
      if (dialogMode == 1) {
        dialogMode = 2;
      } else {
        dialogMode = 4;
        progressStepTime = accumulatedDelta;
      }
    }
    // In mode 4, progressOffset climbs by progressStep every 100 until it reaches progressTarget; it can
    // overshoot when the step does not divide the gap.
    if (dialogMode == 4 && progressStepTime >= 0 && accumulatedDelta > progressStepTime + 100) {
      if(progressOffset < progressTarget){
        progressOffset += progressStep;
        progressStepTime = accumulatedDelta;
      } else {
        progressStepTime = -1;
      }
    }
  }

  // This method displays the dialog for the specified value and duration.
  private static void showDialog(int n, int duration, boolean slideIn) {
    dialogSlideStart = slideIn ? accumulatedDelta : -1;
    dialogMode = slideIn ? 3 : 4;
    progressPercent = n;
    progressStepTime = accumulatedDelta;
    if (duration == -1) {
      dialogEndTime = -1;
    } else {
      dialogEndTime = accumulatedDelta + duration;
    }
    if (bonusAvailable) {
      String worldName;

      if (attempts < 0) {
        worldName = labels[46+(1+(levelNumber-1)/5)-1];
        layoutTextBox(0,
                       replacePlaceholder(labels[80],worldName,1),
                       22,40,316,567,
                       0,0,15,true);
      } else {
        layoutTextBox(0,
                       labels[79],
                       22,40,316,567,
                       0,0,15,true);
      }
    } else {
      layoutTextBox(0,
                     labels[46+(1+(levelNumber-1)/5-1)],
                     22,69,316,92,
                     0,0,15,true);
      dialogText = replacePlaceholder(labels[74],""+n,1);

      int world, picture;
      world = 1+(levelNumber-1)/5;
      picture = worldTable[((world-1)*12)+8];
      // A value of 100 fills the full range; other positive values set the offset from the stage
      // within the world.
      if(progressPercent == 100){
        progressTarget = getImageHeight(picture);
      }
      else if(progressPercent > 0){
        int start;
        int size;

        start = 1+(levelNumber-1)%5;
        if((size = worldTable[((world-1)*12)+11]) <= 0){
          size = getImageHeight(picture) 
                 / 7;
        }
        // compute the bonus offset
        progressTarget = (getImageHeight(picture)>>1) 
                      - ((size * 5)>>1) 
                      + (start-1) * size;
      }
      else {
        progressTarget = 0;
        progressOffset = 0;
      }

      if (gameState == STATE_ENDGAME) {
        // In state 3 the roll takes about ten steps; a gap under 10 gives step 0, raised to 1 so
        // the roll still ends.
        if ((progressStep = (progressTarget - progressOffset) * 100 / 1000) == 0) {
          progressStep = 1;
        }
      } else {

        // Outside state 3 the offset jumps straight to its total, with no roll.
        progressOffset = progressTarget;
      }
    }
    pendingRedraw = false;
  }

  // This method pulls back the dialog
  private static void closeDialog(boolean queue) {
    // Expiring now lets updateDialog close the dialog one second later through mode 1.
    dialogEndTime = accumulatedDelta;
    dialogSlideStart = accumulatedDelta;
    dialogMode = 1;
  }

    private static void spawnTile(int row, int col)
    {
        // Cells are stored row-major on an 8-wide board, so index = row*8 + col; for example row
        // 2, col 5 gives 21.
        int index = (row << 3) + col;
        // Up to 10 attempts are made. If every attempt still forms a line of three, the tenth tile
        // is kept anyway.
        for(int retry = 0; retry < 10; retry++)
        {
            int kind = 0;
            // A goal piece (kind 1 or 2) can only spawn while some are pending, the column is
            // enabled by bit col of the level's fifth config entry, and the timing or reveal
            // condition holds. Each level uses 13 entries in levelConfig, starting at
            // (levelNumber-1)*13.
            if(pendingSecondaryGoals + pendingPrimaryGoals > 0 && (accumulatedDelta > lastGoalSpawnTime + 60000 || lastGoalSpawnTime + 60000 > timeLimit || allTargetsCleared()) && (levelConfig[(levelNumber - 1) * 13 + 4] & 1 << col) != 0)
            {
                int topRow;
                // Skip down past cells flagged 0x10 to find the first usable row in this column.
                // The goal piece can only appear in that row.
                for(topRow = 0; topRow < 8 && (cellFlags[(topRow << 3) + col] & 0x10) != 0; topRow++);
                if(row == topRow)
                {
                    int scan;
                    // Scan downward in steps of 8 (one row). The goal piece is placed only when
                    // no kind 1 or 2 tile is already lower in this column.
                    for(scan = (row + 1 << 3) + col; scan < 64 && (cells[scan].kind < 1 || cells[scan].kind > 2); scan += 8);
                    if(scan >= 64)
                    {
                        if(pendingSecondaryGoals > 0)
                        {
                            pendingSecondaryGoals--;
                            kind = 2;
                        } else
                        {
                            pendingPrimaryGoals--;
                            kind = 1;
                        }
                        // Restarts the 60000 spacing window that the condition above checks.
                        lastGoalSpawnTime = accumulatedDelta;
                    }
                }
            }
            cells[index].timeout = 0;
            cells[index].kind = kind;
            cells[index].state = 0;
            if(kind == 0)
            {
                int color = pickRandomColor();
                cells[index].color = color;
                // The start frame depends on the colour: colours 0..2 give 30, 38, 46, and colour 3
                // upward gives 105, 113, and so on.
                cells[index].frame = color >= 3 ? 105 + (color - 3) * 8 : 30 + color * 8;
                cells[index].endFrame = cells[index].frame;
            } else
            if(kind == 1)
            {
                cells[index].color = 11;
                cells[index].frame = 18;
                cells[index].endFrame = 18;
            } else
            if(kind == 2)
            {
                cells[index].color = 10;
                cells[index].frame = 17;
                cells[index].endFrame = 17;
            }
            // retry while the new tile would already complete a line of three
            if(gameState != STATE_PLAY && (countHorizontal(row, col) >= 3 || countVertical(row, col) >= 3))
                continue;
            break;
        }

    }

    /**
     * Finds horizontal runs first, then vertical runs. Returns the total number of tiles across
     * all runs of 3 or more; a tile in both a row and a column run is counted twice.
     */
    private static int clearMatches()
    {
        int total = 0;
        int maxRun = 0;
        for(int outer = 0; outer < 8; outer++)
        {
            int run = 1;
            // inner runs to 8, one past the last column, so a run that touches the right edge is
            // still closed and scored.
            for(int inner = 1; inner < 9; inner++)
                if(inner < 8 && isSameColor(outer, inner, outer, inner - 1))
                {
                    run++;
                } else
                {
                    if(run >= 3)
                    {
                        // upgradeCell starts at the run's rightmost cell. After the -2 it defaults to
                        // the third cell from the right end, unless a moved tile (0x2000) is found
                        // in the run.
                        int upgradeCell = (outer << 3) + (inner - 1);
                        int cursor = upgradeCell;
                        upgradeCell -= 2;
                        for(int k = 0; k < run; k++)
                        {
                            // a tile that was just moved takes the upgrade
                            if((cells[cursor].state & 0x2000) != 0)
                                upgradeCell = cursor;
                            scheduleRemoval(cursor, 100, false);
                            cursor--;
                        }

                        // A run of 4 marks the chosen cell with 0x400, and a run of 5 or more
                        // marks it with 0x300. These marks land in cellFlags, not in the cell's
                        // own flags.
                        if(run == 4)
                            cellFlags[upgradeCell] |= 0x400;
                        if(run >= 5)
                            cellFlags[upgradeCell] |= 0x300;
                        if(run > maxRun)
                            maxRun = run;
                        total += run;
                        // The bonus is 50 per tile beyond two: a run of 3 gives 50, 4 gives 100, 5
                        // gives 150.
                        int bonus = 50 * (run - 2);
                        int _row = outer;
                        // The popup goes at the run's middle column: a run of 3 ending before
                        // inner=6 is centred at column 4.
                        int _col = inner - (run + 1 >> 1);
                        showPoints(_row, _col, bonus);
                        addScore(bonus);
                    }
                    run = 1;
                }

        }

        for(int outer = 0; outer < 8; outer++)
        {
            int run = 1;
            for(int inner = 1; inner < 9; inner++)
                if(inner < 8 && isSameColor(inner, outer, inner - 1, outer))
                {
                    run++;
                } else
                {
                    if(run >= 3)
                    {
                        // Same as the row pass with rows and columns swapped. Subtracting 16 steps
                        // back two rows.
                        int upgradeCell = ((inner - 1) << 3) + outer;
                        int cursor = upgradeCell;
                        upgradeCell -= 16;
                        for(int k = 0; k < run; k++)
                        {
                            if((cells[cursor].state & 0x2000) != 0)
                                upgradeCell = cursor;
                            scheduleRemoval(cursor, 100, false);
                            cursor -= 8;
                        }

                        if(run == 4)
                            cellFlags[upgradeCell] |= 0x400;
                        if(run >= 5)
                            cellFlags[upgradeCell] |= 0x300;
                        if(run > maxRun)
                            maxRun = run;
                        total += run;
                        int bonus = 50 * (run - 2);
                        int _row = inner - (run + 1 >> 1);
                        int _col = outer;
                        showPoints(_row, _col, bonus);
                        addScore(bonus);
                    }
                    run = 1;
                }

        }

        if(maxRun >= 4)
            vibrate(100);
        if(maxRun == 3)
            effectCell = 6;
        if(maxRun == 4)
            effectCell = 6;
        if(maxRun >= 5)
            effectCell = 6;
        // Clears the moved-tile mark only after both passes, so a tile in both a row and a column
        // run can take the upgrade in each.
        for(int outer = 0; outer < 64; outer++)
            cells[outer].state &= ~0x2000;

        return total;
    }

    /**
     * Marks a cell for removal after delay. It returns false and changes nothing when the cell is
     * already in any of the states in 0x5c0. When chained is set, a cell that is already pending also
     * gets 0x4000.
     */
    private static boolean scheduleRemoval(int index, int delay, boolean chained)
    {
        if(chained && (cells[index].state & (0x100 | 0x40)) != 0)
            cells[index].state |= 0x4000;
        if((cells[index].state & 0x5c0) == 0)
        {
            if((cells[index].state & 4) != 0)
            {
                setTileSelected(index, false);
                cells[index].state &= ~1;
                if(selectedCell == index)
                    selectedCell = -1;
            }
            // Overwrites every other flag, leaving only 0x100, plus 0x4000 when chained is set.
            cells[index].state = 256;
            if(chained)
                cells[index].state |= 0x4000;
            cells[index].timeout = accumulatedDelta + delay;
            tilesRemoving = true;
            return true;
        }
        return false;
    }

    /**
     * Removes each pending cell whose timeout has passed and returns how many fired. Cells that
     * are falling (0x20) or already cleared (0x40) are counted but not processed again.
     */
    private static int processRemovals()
    {
        int count = 0;
        for(int cellIndex = 0; cellIndex < 64; cellIndex++)
            if((cells[cellIndex].state & 0x100) != 0 && accumulatedDelta >= cells[cellIndex].timeout)
            {
                if((cells[cellIndex].state & 0x40) == 0 && (cells[cellIndex].state & 0x20) == 0)
                {
                    if(cells[cellIndex].kind == 4)
                    {
                        // clears the row to both sides
                        int row = cellIndex / 8;
                        int col = cellIndex % 8;
                        int cleared = 0;
                        if(scheduleRemoval((row << 3) + col, 0, true))
                            cleared++;
                        // The neighbours go off in a wave: the first one 54 after the start, then
                        // 218 more for each further cell. Both sides start at 54, so they move out
                        // symmetrically.
                        int delay = 54;
                        for(int k = col + 1; k < 8; k++)
                        {
                            int neighbour = (row << 3) + k;
                            // The sweep stops at a kind 1 or 2 tile or at a cell flagged 0x10, and
                            // that cell is left alone.
                            if(cells[neighbour].kind >= 1 && cells[neighbour].kind <= 2 || (cellFlags[neighbour] & 0x10) != 0)
                                break;
                            if((cells[neighbour].state & 0x200) == 0 && scheduleRemoval(neighbour, delay, true))
                                cleared++;
                            delay += 218;
                        }

                        int delayLeft = 54;
                        for(int k = col - 1; k >= 0; k--)
                        {
                            int neighbour = (row << 3) + k;
                            if(cells[neighbour].kind >= 1 && cells[neighbour].kind <= 2 || (cellFlags[neighbour] & 0x10) != 0)
                                break;
                            if((cells[neighbour].state & 0x200) == 0 && scheduleRemoval(neighbour, delayLeft, true))
                                cleared++;
                            delayLeft += 218;
                        }

                        showPoints(row, col, 700);
                        addScore(700);
                        chainCount += cleared;
                        int effectRow = cellIndex / 8;
                        int effectCol = cellIndex % 8;
                        int screenX = boardLeft + 4 + effectCol * 38;
                        int screenY = 172 + effectRow * 38;
                        // Converts to the effects' fixed-point board units: 0x40000 is one
                        // 38-pixel cell.
                        int scaledX = (screenX - boardLeft) * 0x40000 / 38;
                        int scaledY = (screenY - 168) * 0x40000 / 38;
                        int dirAmount = 0;
                        int sides = 0;
                        // Uses at most two free effect slots out of 8: the first goes right
                        // (+1200), the second goes left (-1200).
                        for(int slot = 0; slot < 8 && sides < 2; slot++)
                        {
                            if(beams[slot * 9] != 0)
                                continue;
                            sides++;
                            int reach = 0;
                            if(sides == 1)
                            {
                                dirAmount = 1200;
                                for(int s = effectCol + 1; s < 8 && cells[(effectRow << 3) + s].kind != 1 && cells[(effectRow << 3) + s].kind != 2 && (cellFlags[(effectRow << 3) + s] & 0x10) == 0; s++)
                                    reach += 0x40000;

                            } else
                            if(sides == 2)
                            {
                                dirAmount = -1200;
                                for(int s = effectCol - 1; s >= 0 && cells[(effectRow << 3) + s].kind != 1 && cells[(effectRow << 3) + s].kind != 2 && (cellFlags[(effectRow << 3) + s] & 0x10) == 0; s--)
                                    reach += 0x40000;

                            }
                            int excess;
                            // No beam is started when the reach is half a cell (0x20000) or less,
                            // which happens when the bonus is next to a blocker. The stored length
                            // has one cell added.
                            if((excess = reach - 0x20000) > 0)
                            {
                                beams[slot * 9] = 4;
                                beams[slot * 9 + 1] = scaledX;
                                beams[slot * 9 + 2] = scaledY;
                                beams[slot * 9 + 3] = dirAmount;
                                beams[slot * 9 + 4] = 300;
                                beams[slot * 9 + 5] = 165;
                                beams[slot * 9 + 6] = excess + 0x40000;
                                beams[slot * 9 + 7] = effectRow;
                                beams[slot * 9 + 8] = -1;
                            }
                        }

                        vibrate(600);
                    } else
                    if(cells[cellIndex].kind == 3)
                    {
                        // clears the column and the row
                        int row = cellIndex / 8;
                        int col = cellIndex % 8;
                        int cleared = 0;
                        if(scheduleRemoval((row << 3) + col, 0, true))
                            cleared++;
                        int delay = 54;
                        for(int k = row + 1; k < 8; k++)
                        {
                            int neighbour = (k << 3) + col;
                            if(cells[neighbour].kind >= 1 && cells[neighbour].kind <= 2 || (cellFlags[neighbour] & 0x10) != 0)
                                break;
                            if((cells[neighbour].state & 0x200) == 0 && scheduleRemoval(neighbour, delay, true))
                                cleared++;
                            delay += 218;
                        }

                        int delayUp = 54;
                        for(int k = row - 1; k >= 0; k--)
                        {
                            int neighbour = (k << 3) + col;
                            if(cells[neighbour].kind >= 1 && cells[neighbour].kind <= 2 || (cellFlags[neighbour] & 0x10) != 0)
                                break;
                            if((cells[neighbour].state & 0x200) == 0 && scheduleRemoval(neighbour, delayUp, true))
                                cleared++;
                            delayUp += 218;
                        }

                        int delayRight = 54;
                        for(int k = col + 1; k < 8; k++)
                        {
                            int neighbour = (row << 3) + k;
                            if(cells[neighbour].kind >= 1 && cells[neighbour].kind <= 2 || (cellFlags[neighbour] & 0x10) != 0)
                                break;
                            if((cells[neighbour].state & 0x200) == 0 && scheduleRemoval(neighbour, delayRight, true))
                                cleared++;
                            delayRight += 218;
                        }

                        int delayLeft = 54;
                        for(int k = col - 1; k >= 0; k--)
                        {
                            int neighbour = (row << 3) + k;
                            if(cells[neighbour].kind >= 1 && cells[neighbour].kind <= 2 || (cellFlags[neighbour] & 0x10) != 0)
                                break;
                            if((cells[neighbour].state & 0x200) == 0 && scheduleRemoval(neighbour, delayLeft, true))
                                cleared++;
                            delayLeft += 218;
                        }

                        showPoints(row, col, 1000);
                        addScore(1000);
                        chainCount += cleared;
                        startCrossBeams(cellIndex / 8, cellIndex % 8);
                        vibrate(600);
                    } else
                    if(cells[cellIndex].kind == 5)
                    {
                        // clears one random plain tile in every other row
                        int row = cellIndex / 8;
                        int col = cellIndex % 8;
                        int delay = 100;
                        scheduleRemoval((row << 3) + col, 100, true);
                        // Each other row gets up to 11 random picks to find a plain, unblocked
                        // tile. If none is found, that row is skipped.
                        for(int r = 0; r < 8; r++)
                        {
                            int tries = 10;
                            if(r == row)
                                continue;
                            int pick;
                            do
                                pick = rnd() % 8;
                            while((cells[(r << 3) + pick].kind != 0 || (cellFlags[(r << 3) + pick] & 0x10) != 0) && tries-- > 0);
                            if(cells[(r << 3) + pick].kind == 0 && (cellFlags[(r << 3) + pick] & 0x10) == 0)
                            {
                                // Each extra pick is delayed 100 more than the last, so they clear
                                // one after another.
                                delay += 100;
                                scheduleRemoval((r << 3) + pick, delay, true);
                            }
                        }

                        showPoints(row, col, 3000);
                        addScore(3000);
                        vibrate(300);
                    }
                    if((cells[cellIndex].state & 0x4000) != 0)
                    {
                        // 16448 is 0x4040: cleared plus the chain mark. A chained removal lasts
                        // 400 and leaves particles; otherwise it lasts 200.
                        cells[cellIndex].state = 16448;
                        cells[cellIndex].timeout = accumulatedDelta + 400;
                        spawnParticles(boardLeft + 4 + cellIndex % 8 * 38 + 19, 172 + cellIndex / 8 * 38 + 19, 10, 1000, 0);
                    } else
                    {
                        cells[cellIndex].state = 64;
                        cells[cellIndex].timeout = accumulatedDelta + 200;
                    }
                    if(cells[cellIndex].kind < 1 || cells[cellIndex].kind > 2)
                    {
                        if(cells[cellIndex].kind == 0)
                            cells[cellIndex].frame = (cells[cellIndex].color < 3 ? 30 + 8 * cells[cellIndex].color : 105 + (cells[cellIndex].color - 3) * 8) + 6;
                        else
                            cells[cellIndex].frame = (cells[cellIndex].color < 3 ? 30 + 8 * cells[cellIndex].color : 105 + (cells[cellIndex].color - 3) * 8) + 6;
                        cells[cellIndex].endFrame = cells[cellIndex].frame + 2 - 1;
                    }
                }
                count++;
            }

        if(effectCell >= 0)
            effectCell = -1;
        // After 12 chained clears, the tile remembered in lastSpecialCell gets 0x500. Setting lastSpecialCell
        // to -1 makes this happen only once.
        if(chainCount >= 12 && lastSpecialCell >= 0)
        {
            cellFlags[lastSpecialCell] |= 0x500;
            lastSpecialCell = -1;
        }
        return count;
    }

    /**
     * Does nothing unless the low byte of cellFlags (a counter) is positive. Each call launches up
     * to two particles and lowers the counter; instant clears its two low bits instead.
     */
    private static void tickCell(int index, boolean instant)
    {
        if((cellFlags[index] & 0xff) <= 0)
            return;
        int col = index % 8;
        int row = index / 8;
        int centerX = boardLeft + 4 + col * 38 + 19;
        int centerY = 172 + row * 38 + 19;
        int slotsLeft = 2;
        int startX = (centerX - boardLeft) * 0x40000 / 38;
        int startY = (centerY - 168) * 0x40000 / 38;
        for(int p = 4; p < 4 + 32; p++)
        {
            int q = p - 4;
            // The particle slots 4..35 are visited in a scattered order: q*4 + q/8 mod 32 hits
            // each of them once as q goes from 0 to 31.
            int slot = 4 + (q * 4 + q / 8) % 32;
            if(targets[slot * 10] != target_empty)
                continue;
            int targetX = rnd() % 233 + 105;
            int targetY = targets[slot * 10 + 5];
            int duration = 1500 + rnd() % 300;
            int targetScaled;
            int stepX = ((targetScaled = (targetX - boardLeft) * 0x40000 / 38) - startX) / duration;
            // The vertical step takes gravity into account, so the arc lands at targetY after
            // duration.
            int stepY = (targetY - startY) / duration - gravity * duration / 2;
            targets[slot * 10] = target_moving;
            targets[slot * 10 + 1] = startX;
            targets[slot * 10 + 2] = startY;
            targets[slot * 10 + 4] = targetScaled;
            targets[slot * 10 + 6] = stepX;
            targets[slot * 10 + 7] = stepY;
            targets[slot * 10 + 8] = accumulatedDelta;
            if(--slotsLeft == 0)
                break;
        }

        if(instant)
            cellFlags[index] &= ~3;
        else
            cellFlags[index]--;
        if(targetCount - clearedCount <= 10)
            reminderTime = accumulatedDelta + 25000;
        // When the counter reaches zero, clearedCount goes up. A goal piece is queued at 50% of
        // targetCount, or at 30% and 60% when the level asks for two. Secondary goals are queued
        // before primary ones.
        if((cellFlags[index] & 0xff) == 0 && ++clearedCount < targetCount)
        {
            int goalCount = levelConfig[(levelNumber - 1) * 13] + levelConfig[(levelNumber - 1) * 13 + 1];
            boolean trigger = false;
            if(goalCount == 1)
            {
                if(clearedCount == (50 * targetCount) / 100)
                    trigger = true;
            } else
            if(goalCount == 2)
                if(clearedCount == (30 * targetCount) / 100 || clearedCount == (60 * targetCount) / 100)
                    trigger = true;
            if(trigger)
                if(secondaryGoal > 0)
                {
                    secondaryGoal--;
                    pendingSecondaryGoals++;
                } else
                if(primaryGoal > 0)
                {
                    primaryGoal--;
                    pendingPrimaryGoals++;
                }
        }
    }

    /**
     * Copies every field and marks the destination 0x2000 as moved. The selection follows the
     * tile.
     */
    private static void copyTile(int dest, int src)
    {
        cells[dest].kind = cells[src].kind;
        cells[dest].color = cells[src].color;
        cells[dest].state = cells[src].state;
        cells[dest].frame = cells[src].frame;
        cells[dest].posX = cells[src].posX;
        cells[dest].posY = cells[src].posY;
        cells[dest].timeout = cells[src].timeout;
        cells[dest].endFrame = cells[src].endFrame;
        cells[dest].state |= 0x2000;
        if(selectedCell == src)
            selectedCell = dest;
    }

    private static void swapTiles(int first, int second)
    {
        // cell 64 is spare storage outside the 8x8 board
        copyTile(64, first);
        copyTile(first, second);
        copyTile(second, 64);
    }

    /**
     * Works bottom-up. Each cell flagged 0x80 pulls down the nearest usable tile above it, or
     * spawns a new tile above the board when none is left.
     */
    private static void dropTiles()
    {
        for(int row = 7; row >= 0; row--)
        {
            int x = boardLeft + 4;
            for(int col = 0; col < 8; col++)
            {
                if((cells[(row << 3) + col].state & 0x80) != 0)
                {
                    int y = 172;
                    int source = row - 1;
                    int moved = 0;
                    for(int r = row; r >= 0; r--)
                    {
                        if((cellFlags[(r << 3) + col] & 0x10) != 0)
                            continue;
                        int dest = (r << 3) + col;
                        int gap = 38;
                        // Skips over blocked cells and other vanishing cells. Every one skipped
                        // adds a cell height to the fall distance.
                        for(; source >= 0 && ((cellFlags[(source << 3) + col] & 0x10) != 0 || (cells[(source << 3) + col].state & 0x80) != 0); source--)
                            gap += 38;

                        int delay;
                        if(source >= 0)
                        {
                            copyTile(dest, (source << 3) + col);
                            delay = 0;
                            moved++;
                        } else
                        {
                            spawnTile(r, col);
                            // New tiles are stacked further above the board, one gap at a time.
                            // Each is delayed 150 per tile already moved into this column.
                            y -= gap;
                            cells[dest].posX = x;
                            cells[dest].posY = y;
                            delay = moved * 150;
                        }
                        cells[dest].state &= ~0x200;
                        if((cells[dest].state & 0x1000) != 0)
                            updateTileShine(dest, false);
                        cells[dest].state |= 0x20;
                        // Fall time is 150 per row fallen. When the tile is spawned, source is
                        // negative and so counts the rows above the board.
                        cells[dest].timeout = accumulatedDelta + (r - source) * 150 + delay;
                        fallingPending = true;
                        if(cells[dest].kind >= 1 && cells[dest].kind <= 2)
                        {
                            int below;
                            // When a kind 1 or 2 tile lands in the lowest usable row, it is
                            // counted off goalTotal.
                            for(below = r + 1; below < 8 && (cellFlags[(below << 3) + col] & 0x10) != 0; below++);
                            if(below == 8)
                                goalTotal--;
                        }
                        source--;
                    }

                }
                x += 38;
            }

        }

    }

    /**
     * A kind 1 or 2 tile in the lowest usable row of a column is launched. Only one launch can be
     * in flight at once, because effect slot 0 must be free.
     */
    private static void fireTriggeredTiles()
    {
        for(int column = 0; column < 8; column++)
        {
            int row;
            for(row = 7; row >= 0 && (cellFlags[(row << 3) + column] & 0x10) != 0; row--);
            if(row < 0)
                continue;
            int index = (row << 3) + column;
            // Skips tiles that have already been processed (0x200).
            if((cells[index].kind != 1 && cells[index].kind != 2) || (cells[index].state & 0x200) != 0)
                continue;
            int centerX = boardLeft + 4 + column * 38 + 19;
            int sprite = cells[index].frame;
            boolean started = false;
            if(targets[0] == target_empty)
            {
                int scaledX = (centerX - boardLeft) * 0x40000 / 38;
                int scaledY = 308 * 0x40000 / 38;
                targets[0] = target_moving;
                targets[1] = scaledX;
                targets[2] = scaledY;
                targets[4] = scaledX;
                targets[6] = 0;
                targets[7] = 200;
                targets[3] = sprite;
                targets[8] = accumulatedDelta;
                started = true;
            }
            if(!started)
                continue;
            // 576 is 0x240: cleared and processed. This keeps the tile from firing again.
            cells[index].state = 576;
            cells[index].timeout = accumulatedDelta + 400;
            tilesRemoving = true;
            // When the level has more than one goal piece, a panel opens at the next kind 1 or 2
            // tile found. If none is found, other is 64 and the position falls just below the
            // board.
            if(levelConfig[(levelNumber - 1) * 13] + levelConfig[(levelNumber - 1) * 13 + 1] > 1 && goalTotal > 0)
            {
                boolean found = false;
                int other;
                for(other = 0; other < 64; other++)
                {
                    if(index == other || cells[other].kind != 1 && cells[other].kind != 2)
                        continue;
                    found = true;
                    break;
                }

                showHelp(99, found, boardLeft + 4 + other % 8 * 38, 172 + other / 8 * 38);
            }
        }

    }

    // Board cells are 38 px squares starting 4 px right of boardLeft and at y = 172; cell = row * 8
    // + col. For example, a touch at offset (80, 45) lands in row 1, col 2, giving cell 10. A
    // touch off the board picks no cell: -1.
    private static int pointerCell()
    {
        int offsetX = pointerX - (boardLeft + 4);
        int offsetY = pointerY - 172;
        return offsetX >= 0 && offsetX < 304 && offsetY >= 0 && offsetY < 304 ? (offsetY / 38 << 3) + offsetX / 38 : -1;
    }

    private static void tickPointer()
    {
        if (isKeyHeld(57))
        {
            int cell = pointerCell();
            if (cell >= 0)
                updateTileShine(cell, true);
        }
        else
        {
            // Without pointer input, the highlighted tile follows the keypad cursor.
            updateTileShine((cursorRow << 3) + cursorCol, true);
        }
        // Every 60 ms a diagonal sweep touches one more anti-diagonal. After step 63 it rests for
        // 25 s before the next pass.
        if (accumulatedDelta > sweepTime)
        {
            if (sweepStep == -1)
                sweepStep = 0;
            int col = 0;
            int row = sweepStep;
            // walk one anti-diagonal of the board
            while (row >= 0)
            {
                // Steps past 7 start below the board, so only the cells inside the 8 x 8 grid are
                // touched.
                if (row < 8 && col < 8)
                    updateTileShine((row << 3) + col, true);
                row--;
                col++;
            }
            // Step 63 ends the pass. The counters are reset, and returning here skips the 60 ms
            // re-arm below.
            if (sweepStep == 63)
            {
                sweepTime = accumulatedDelta + 25000;
                sweepStep = -1;
                sweepCount = 0;
                return;
            }
            sweepTime = accumulatedDelta + 60;
            sweepStep++;
        }
    }

    /**
     * Runs once per frame. Each cell is handled by the first state bit that matches, in this
     * order: 0x20 dropping in, 0x02 swapping, 0x80 emptied, 0x40 removing, 0x10 fading, 0x100
     * waiting removal, 0x400 special reveal, then plain idle animation. Board-wide actions
     * (shuffle, removals, drop, settle) are then chosen from what the loop saw.
     */
    private static void updateCells()
    {
        boolean waitingRemoval = false;
        boolean cellsChanged = false;
        boolean shuffleStepDone = false;
        int emptiedCount = 0;
        int firstSwapped = -1;
        tilesRemoving = false;
        swapInProgress = false;
        if (accumulatedDelta > pulseTime)
            pulseTime = accumulatedDelta + 500;
        for (int cell = 0; cell < 64; cell++)
        {
            // cells[cell].timeout holds the absolute time the cell's current phase ends, so remaining
            // is negative once that time has passed.
            int remaining = cells[cell].timeout - accumulatedDelta;
            if ((cells[cell].state & 0x20) != 0)
            {
                if (remaining < 0)
                {
                    cells[cell].state &= ~0x20;
                    // Types 3 to 5 keep their timer after landing so their special animation keeps
                    // ticking.
                    if (cells[cell].kind < 3 || cells[cell].kind > 5)
                    {
                        if ((cells[cell].state & 4) == 0)
                            cells[cell].timeout = 0;
                        if (cells[cell].kind >= 1 && cells[cell].kind <= 2)
                            showHelp(95, true, boardLeft + 4 + cell % 8 * 38, 172 + cell / 8 * 38);
                    }
                }
                else
                {
                    fallingPending = true;
                }
            }
            else
            if ((cells[cell].state & 2) != 0)
            {
                // A swap only goes ahead once the half-second lock set by an undone swap has run
                // out.
                if (accumulatedDelta > swapLockUntil)
                {
                    checkMatches = false;
                    // Swapping cells are found in pairs. The first one seen waits in firstSwapped
                    // until its partner turns up later in the scan.
                    if (firstSwapped < 0)
                    {
                        firstSwapped = cell;
                    }
                    else
                    {
                        swapTiles(cell, firstSwapped);
                        // Bit 1 marks a forward swap that still has to be checked. Without it, the
                        // swap is a finished swap-back and the pair just returns to idle.
                        if ((cells[cell].state & 1) != 0)
                        {
                            chainCount = 0;
                            lastSpecialCell = -1;
                            checkMatches = false;
                            int row1 = cell / 8;
                            int col1 = cell % 8;
                            int row2 = firstSwapped / 8;
                            int col2 = firstSwapped % 8;
                            cells[cell].state = 8192;
                            cells[firstSwapped].state = 8192;
                            int type1 = cells[cell].kind;
                            int type2 = cells[firstSwapped].kind;
                            // A special tile in the swap is always removed, even if no line is
                            // formed. Types 3 and 4 also become the origin of the resulting
                            // effect.
                            if (type1 == 4)
                            {
                                scheduleRemoval(cell, 100, true);
                                lastSpecialCell = cell;
                            }
                            else
                            if (type1 == 3)
                            {
                                scheduleRemoval(cell, 100, true);
                                lastSpecialCell = cell;
                            }
                            else
                            if (type1 == 5)
                            {
                                scheduleRemoval(cell, 100, true);
                            }
                            if (type2 == 4)
                            {
                                scheduleRemoval(firstSwapped, 100, true);
                                lastSpecialCell = firstSwapped;
                            }
                            else
                            if (type2 == 3)
                            {
                                scheduleRemoval(firstSwapped, 100, true);
                                lastSpecialCell = firstSwapped;
                            }
                            else
                            if (type2 == 5)
                            {
                                scheduleRemoval(firstSwapped, 100, true);
                            }
                            boolean matched = clearMatches() > 0;
                            // a plain swap that made no match is undone
                            if (type1 == 0 && type2 == 0 && (!matched
                                    || (cells[(row1 << 3) + col1].state & 0x1c0) == 0 && (cells[(row2 << 3) + col2].state & 0x1c0) == 0))
                            {
                                // Setting state 2 without bit 1 swaps the pair back on a later
                                // frame, and that return is not checked again.
                                cells[cell].state = 2;
                                cells[firstSwapped].state = 2;
                                swapLockUntil = accumulatedDelta + 500;
                                swapInProgress = true;
                                firstSwapped = -1;
                            }
                        }
                        else
                        {
                            cells[cell].state = 0;
                            cells[firstSwapped].state = 0;
                            swapDeltaX = 0;
                            swapDeltaY = 0;
                            swapLockUntil = 0;
                        }
                    }
                }
                else
                {
                    swapInProgress = true;
                }
            }
            else
            if ((cells[cell].state & 0x80) != 0)
            {
                emptiedCount++;
                int pending;
                // Stored in the high byte of cellFlags is a pending tile kind. It is applied only
                // when no beams are running, so the new tile does not appear under a running
                // effect.
                if (!hasBeams() && (pending = cellFlags[cell] >> 8) != 0)
                {
                    makeSpecial(cell, pending);
                    cellsChanged = true;
                    cellFlags[cell] &= 0xff;
                }
            }
            else
            if ((cells[cell].state & 0x40) != 0)
            {
                tilesRemoving = true;
                if (accumulatedDelta >= cells[cell].timeout)
                {
                    tickCell(cell, (cells[cell].state & 0x4000) != 0);
                    // Clears both the removal bit and bit 0x4000 in one step, then marks the cell
                    // emptied.
                    cells[cell].state &= ~0x4040;
                    cells[cell].state |= 0x80;
                    emptiedCount++;
                    if (cells[cell].kind == 0 && firstClearHelpPending)
                    {
                        showHelp(92, true, boardLeft + 4 + cell % 8 * 38, 172 + cell / 8 * 38 - 19);
                        firstClearHelpPending = false;
                    }
                }
                else
                if (cells[cell].kind < 1 || cells[cell].kind > 2)
                {
                    // first animation frame of the tile's colour
                    int base = cells[cell].color < 3 ? 30 + 8 * cells[cell].color : 105 + 8 * (cells[cell].color - 3);
                    if ((cells[cell].state & 0x4000) != 0)
                    {
                        // A 0x4000 removal takes 400 ms. The first 200 ms shows two frames with a
                        // particle burst, and in the last 200 ms the tile is hidden (frame -1).
                        if (remaining < 200)
                        {
                            cells[cell].frame = -1;
                        }
                        else
                        if (remaining < 400)
                        {
                            if (remaining > 200)
                                spawnParticles(boardLeft + 4 + cell % 8 * 38 + 19, 172 + cell / 8 * 38 + 19, 10, 1000, 0);
                            remaining -= 200;
                            int step;
                            // step is 0 or 1 across the 200 ms window. For example, remaining 150
                            // gives 2 * 50 / 200 = 0, and the guard keeps frames from being picked
                            // outside the window.
                            if ((step = 2 * (200 - remaining) / 200) >= 0 && step < 2)
                                cells[cell].frame = base + 6 + step;
                        }
                    }
                    else
                    {
                        int step;
                        if ((step = 2 * (200 - remaining) / 200) >= 0 && step < 2)
                            cells[cell].frame = base + 6 + step;
                    }
                }
            }
            else
            if ((cells[cell].state & 0x10) != 0)
            {
                if (remaining <= 0)
                {
                    cells[cell].state = 512;
                }
                else
                if (cells[cell].kind < 1 || cells[cell].kind > 2)
                {
                    int base = cells[cell].color < 3 ? 30 + 8 * cells[cell].color : 105 + 8 * (cells[cell].color - 3);
                    base += 6;
                    // The fade runs over 1000 ms across two frames. When step reaches 2, the fade
                    // is over and the cell moves to state 512.
                    int step = 2 * (1000 - remaining) / 1000;
                    cells[cell].frame = base + step;
                    if (step >= 2)
                        cells[cell].state = 512;
                }
            }
            else
            if ((cells[cell].state & 0x100) != 0)
            {
                waitingRemoval = true;
            }
            else
            if ((cells[cell].state & 0x400) != 0)
            {
                cellsChanged = true;
                if (remaining <= 0)
                {
                    // Counts frame down to endFrame and only then finishes the reveal. The frame and
                    // range go back to the idle animation of the tile's colour.
                    if (cells[cell].frame-- == cells[cell].endFrame)
                    {
                        cells[cell].state &= ~0x400;
                        cells[cell].frame = cells[cell].color < 3 ? 30 + 8 * cells[cell].color : 105 + 8 * (cells[cell].color - 3);
                        cells[cell].endFrame = cells[cell].frame + 6 - 1;
                        int panel = -1;
                        if (cells[cell].kind == 3)
                        {
                            panel = 94;
                        }
                        else
                        if (cells[cell].kind == 4)
                        {
                            panel = 93;
                        }
                        else
                        if (cells[cell].kind == 5)
                        {
                            panel = 98;
                            if (!shouldShowHelp(98))
                                panel = -1;
                            // If panel 98 is not available, a message is shown in its place.
                            if (panel <= 0)
                                showMessage(labels[77], 0x50c306, 5000);
                        }
                        if (panel >= 0)
                            showHelp(panel, true, boardLeft + 4 + cell % 8 * 38, 172 + cell / 8 * 38);
                    }
                    // Each frame of the reveal countdown lasts 100 ms.
                    cells[cell].timeout = accumulatedDelta + 100;
                }
            }
            else
            if (cells[cell].timeout != 0 && (cells[cell].state & 0x20) == 0 && remaining <= 0)
            {
                if ((cells[cell].state & 4) != 0)
                    cells[cell].timeout = accumulatedDelta + 100;
                else
                if (cells[cell].kind >= 3)
                    cells[cell].timeout = accumulatedDelta + 100;
                // When the post-increment passes endFrame, the idle animation loops back to the first
                // frame of the colour.
                if ((cells[cell].kind < 1 || cells[cell].kind > 2) && cells[cell].frame++ >= cells[cell].endFrame)
                {
                    int base = cells[cell].color < 3 ? 30 + 8 * cells[cell].color : 105 + 8 * (cells[cell].color - 3);
                    if ((cells[cell].state & 0x1000) != 0)
                    {
                        updateTileShine(cell, false);
                        cells[cell].timeout = accumulatedDelta + 4000;
                    }
                    else
                    if (cells[cell].kind == 0 && (cells[cell].state & 4) == 0)
                    {
                        cells[cell].timeout = 0;
                        cells[cell].endFrame = cells[cell].frame;
                        // The first plain tile to finish its idle loop while shuffleCount is 0
                        // ends the shuffle, which asks for a fresh match check.
                        if (shuffleCount == 0)
                        {
                            shuffleCount = -1;
                            checkMatches = true;
                        }
                    }
                    cells[cell].frame = base;
                }
                // During a shuffle, each pass through the fourth frame of a marked tile counts as
                // one step, and every step recolours 8 random tiles.
                if (shuffleCount > 0 && (cells[cell].state & 4) != 0
                        && cells[cell].frame == (cells[cell].color < 3 ? 30 + 8 * cells[cell].color : 105 + 8 * (cells[cell].color - 3)) + 3)
                {
                    shuffleStepDone = true;
                    if (shuffleCount == 1)
                        cells[cell].state &= ~4;
                }
            }
        }
        // Only one board-wide action runs per frame. A shuffle in progress blocks all match
        // checks.
        if (shuffleCount > 0)
        {
            if (shuffleStepDone)
            {
                shuffleCount--;
                recolorRandomTiles(8);
            }
            checkMatches = false;
        }
        else
        if (waitingRemoval)
        {
            if (processRemovals() != 0)
                checkMatches = false;
        }
        else
        if (!tilesRemoving && !cellsChanged && emptiedCount > 0 && !hasBeams())
        {
            dropTiles();
            checkMatches = false;
            lastSpecialCell = -1;
        }
        else
        if (fallingPending)
        {
            checkMatches = false;
            if (allTilesSettled())
            {
                fallingPending = false;
                checkMatches = true;
                hintTime = accumulatedDelta + 10000;
            }
        }
        if (gameState == STATE_PLAY)
        {
            boardIdle = !tilesRemoving;
            tickPointer();
            if (checkMatches)
            {
                checkMatches = false;
                fireTriggeredTiles();
                clearMatches();
                // If no swap anywhere makes a match, the board is shuffled: shuffleCount becomes 2
                // and every plain tile is marked.
                if (!tilesRemoving && countSwapMatches(1, false) == 0)
                {
                    // no move left: shuffle the board
                    shuffleCount = 2;
                    showHint(2, 1700);
                    for (int cell = 0; cell < 64; cell++)
                        if (cells[cell].kind == 0)
                            setTileSelected(cell, true);
                }
            }
            // Win, timeout, reminders and hints are only checked while the board is fully at rest.
            // Any activity pushes the hint timer back 10 s.
            if (fallingPending || tilesRemoving || waitingRemoval || shuffleCount >= 0 || emptiedCount > 0 || hasBeams() || cellsChanged)
            {
                resetHint();
                return;
            }
            if (checkLevelEnd())
            {
                resetHint();
                finishLevel(STATE_ENDGAME);
                return;
            }
            if (timeElapsed >= timeLimit)
            {
                resetHint();
                finishLevel(4);
                return;
            }
            showRemainingMessage();
            if (hintRow < 0 && accumulatedDelta > hintTime)
            {
                pickRandomHint();
            }
            else
            {
                if (accumulatedDelta <= hintFrameTime)
                    return;
                // The idle animation cycles frames 54 to 61 every 200 ms, then pauses 1.6 s.
                if (hintFrame++ == 61)
                {
                    hintFrame = 54;
                    hintFrameTime = accumulatedDelta + 1600;
                    return;
                }
            }
            hintFrameTime = accumulatedDelta + 200;
        }
    }

    private static void showRemainingMessage()
    {
        if (clearedCount >= targetCount)
        {
            return;
        }
        else
        {
            boolean due = false;
            int left = targetCount - clearedCount;
            if (accumulatedDelta >= reminderTime)
            {
                due = true;
                // When 10 or fewer are left, a reminder comes every 25 s. Otherwise the interval
                // is 25% of the level time limit (entry 3, in seconds). It is never less than 12 s
                // from now.
                if (left <= 10)
                    reminderTime += 25000;
                else
                    reminderTime += 25 * (1000 * levelConfig[(levelNumber - 1) * 13 + 3] * 100 / 100) / 100;
                if (reminderTime < accumulatedDelta + 12000)
                    reminderTime = accumulatedDelta + 12000;
            }
            if (due)
            {
                String s;
                if (left == 1)
                    s = labels[83];
                else
                    s = replacePlaceholder(labels[82], "" + left, 1);
                showMessage(s, 0x972a0a, 3000);
                // Passing half the target sets the halfway mark, but only at the moment a reminder
                // is shown.
                if (2 * clearedCount > targetCount)
                {
                    halfwayReached = true;
                    halfwayTime = accumulatedDelta;
                }
            }
            return;
        }
    }

    private static boolean allTargetsCleared()
    {
        if (clearedCount >= targetCount)
            return true;
        else
            return false;
    }

    private static boolean checkLevelEnd()
    {
        if (allTargetsCleared())
        {
            // A level with no goals ends as soon as all targets are cleared. Otherwise panel 97
            // opens at the first type 1 or 2 tile, and the level does not end here.
            if (goalTotal <= 0)
                return true;
            if (shouldShowHelp(97))
            {
                int panelX = 0;
                int panelY = 0;
                for (int i = 0; i < 64; i++)
                    if (cells[i].kind >= 1 && cells[i].kind <= 2)
                    {
                        panelX = cells[i].posX;
                        panelY = cells[i].posY;
                        break;
                    }

                showHelp(97, true, panelX, panelY);
                return false;
            }
        }
        else
        if (goalTotal <= 0)
            showHelp(96, false, 0, 0);
        return false;
    }

    /**
     * Each levelNumber uses 13 shorts of levelConfig: goals at 0 and 1, colour count at 2, time in seconds
     * at 3, and eight row masks at 5 to 12.
     */
    private static void setupLevel(boolean resetDiff, int playerToUse)
    {
        if (levelNumber < 1)
            levelNumber = 1;
        targetCount = 0;
        minColumn = 7;
        maxColumn = 0;
        int cell = 0;
        pendingSpecials = 0;
        for (int row = 0; row < 8; row++)
        {
            int shift = 14;
            // two bits per cell: 0 empty, 1 plain, more than 1 special
            int rowBits = levelConfig[(levelNumber - 1) * 13 + 5 + row] & 0xffff;
            for (int col = 0; col < 8; col++)
            {
                int kind;
                if ((kind = rowBits >> shift & 3) == 0)
                {
                    // The value 16 (bit 0x10) marks a cell outside the play area. Cursor moves and
                    // respawns skip these cells.
                    cellFlags[cell] = 16;
                }
                else
                {
                    if (kind > 1)
                        pendingSpecials++;
                    cellFlags[cell] = 1;
                    targetCount++;
                    if (col < minColumn)
                        minColumn = col;
                    if (col > maxColumn)
                        maxColumn = col;
                    // A negative color is unique per cell, so cells that have not spawned never
                    // share a colour.
                    cells[cell].color = -1 - cell;
                }
                cell++;
                shift -= 2;
            }
        }
        boardWorld = 1 + (levelNumber - 1) / 5;
        // Moves the cursor in reading order, wrapping around, until it rests on a playable cell.
        // If the level has no playable cell, this never ends.
        while ((cellFlags[(cursorRow << 3) + cursorCol] & 0x10) != 0)
        {
            if (cursorCol == 7)
                cursorRow = (cursorRow + 1) % 8;
            cursorCol = (cursorCol + 1) % 8;
        }
        initParticles();
        resetParticles();
        for (int i = 4; i < 36; i++)
            targets[i * 10] = target_empty;

        effectCell = -1;
        sweepTime = accumulatedDelta + 25000;
        sweepStep = -1;
        resetHint();
        swapInProgress = false;
        selectedCell = -1;
        clearedCount = 0;
        primaryGoal = levelConfig[(levelNumber - 1) * 13];
        secondaryGoal = levelConfig[(levelNumber - 1) * 13 + 1];
        goalTotal = levelConfig[(levelNumber - 1) * 13] + levelConfig[(levelNumber - 1) * 13 + 1];
        lastGoalSpawnTime = -60000;
        shuffleCount = -1;
        pendingPrimaryGoals = 0;
        pendingSecondaryGoals = 0;
        chainCount = 0;
        lastSpecialCell = -1;
        spawnTime = accumulatedDelta + 1000;
        halfwayTime = -1;
        halfwayReached = false;
        spawnStarted = true;
        dealSoundPending = true;
        // The first reminder comes after 25% of the level time. For example, 120 s gives 30 s.
        reminderTime = accumulatedDelta + 25 * (1000 * levelConfig[(levelNumber - 1) * 13 + 3] * 100 / 100) / 100;
        // Specials reveal at one per 1000 / count ms, capped at 100 ms. For example, 4 specials
        // gives 250 ms, which the cap lowers to 100.
        if (pendingSpecials > 0 && (spawnInterval = 1000 / pendingSpecials) > 100)
            spawnInterval = 100;
    }

    /**
     * Returns true once the board has been dealt, and after that on every call (spawnTime -1).
     */
    private static boolean runSpawnTimer()
    {
        if (spawnTime == -1)
            return true;
        if (accumulatedDelta > spawnTime)
        {
            if (dealSoundPending)
            {
                startSound(9, 1);
                dealSoundPending = false;
                if (pendingSpecials > 0)
                {
                    spawnTime = accumulatedDelta + 333;
                    return false;
                }
            }
            if (pendingSpecials <= 0)
            {
                spawnTime = -1;
                int cell = 0;
                for (int row = 0; row < 8; row++)
                {
                    for (int col = 0; col < 8; col++)
                    {
                        if (cellFlags[cell] == 16)
                        {
                            cells[cell].state = 512;
                            cells[cell].kind = -1;
                            cells[cell].color = -1 - cell;
                            cells[cell].frame = -1;
                        }
                        else
                        {
                            spawnTile(row, col);
                            int colX = boardLeft + 4 + col * 38;
                            // start above the board so the tile drops in
                            int rowY = 172 - (152 * (8 - row) + (8 - row));
                            cells[cell].posX = colX;
                            cells[cell].posY = rowY;
                            cells[cell].state = 32;
                            cells[cell].timeout = accumulatedDelta + 1000;
                        }
                        cell++;
                    }
                }

                // Re-rolls 8 tiles at a time, at most 100 times, until at least one swap makes a
                // match.
                for (int attempt = 0; attempt < 100 && countSwapMatches(1, false) <= 0; attempt++)
                    recolorRandomTiles(8);

                shuffleCount = -1;
                timeLimit = 1000 * levelConfig[(levelNumber - 1) * 13 + 3] * 100 / 100;
                timeElapsed = 0;
                boardIdle = false;
                boardLocked = false;
                if (messageSlideStep >= 0 && messageSlideStep < 12)
                {
                    messageSlideStep = -1;
                    messageSlideTime = 0;
                }
                return true;
            }
            if (spawnStarted)
            {
                spawnStarted = false;
                // Moves the clock back one interval so the first special appears straight away.
                spawnTime = accumulatedDelta - spawnInterval;
            }
            // Catches up on every interval that has passed, so a slow frame still reveals the
            // right number of specials.
            while (accumulatedDelta - spawnTime >= spawnInterval)
            {
                if (pendingSpecials > 0)
                {
                    int cell = 0;
                    // pick counts down over the cells whose mask kind is greater than 1 and that
                    // have not been revealed yet, choosing one at random.
                    int pick = rnd() % pendingSpecials;
                    search:
                    for (int row = 0; row < 8; row++)
                    {
                        int shift = 14;
                        int rowBits = levelConfig[(levelNumber - 1) * 13 + 5 + row] & 0xffff;
                        for (int col = 0; col < 8; col++)
                        {
                            int kind;
                            if (cellFlags[cell] < 2 && (kind = rowBits >> shift & 3) > 1 && pick-- == 0)
                            {
                                cellFlags[cell] = (short) kind;
                                pendingSpecials--;
                                break search;
                            }
                            shift -= 2;
                            cell++;
                        }
                    }
                }
                spawnTime += spawnInterval;
            }
            if (pendingSpecials <= 0)
            {
                int cell;
                // Finds the first revealed special (low bits above 1) to place panel 100. If there
                // is none, the scan stops at cell 64, which maps to row 8.
                for (cell = 0; cell < 64 && (cellFlags[cell] & 3) <= 1; cell++) {}
                showHelp(100, true, boardLeft + 4 + cell % 8 * 38, 172 + cell / 8 * 38);
            }
        }
        return false;
    }

    /**
     * Steps the cursor, skipping cells outside the play area. If the edge is reached without
     * finding one, the old position is restored.
     */
    private static void stepCursor(int colStep, int rowStep)
    {
        int savedRow = cursorRow;
        int savedCol = cursorCol;
        do
        {
            moveCursorTo(cursorRow + rowStep, cursorCol + colStep, true);
            if ((cellFlags[(cursorRow << 3) + cursorCol] & 0x10) == 0)
                return;
        } while ((colStep <= 0 || cursorCol != 7) && (colStep >= 0 || cursorCol != 0) && (rowStep <= 0 || cursorRow != 7) && (rowStep >= 0 || cursorRow != 0));
        cursorRow = savedRow;
        cursorCol = savedCol;
    }

    private static boolean moveCursorTo(int row, int col, boolean anyCell)
    {
        if (col < 0)
            col = 0;
        if (col > 7)
            col = 7;
        if (row < 0)
            row = 0;
        if (row > 7)
            row = 7;
        // With anyCell false, a cell outside the play area is refused and the cursor stays where
        // it is.
        if (!anyCell && cellFlags[(row << 3) + col] == 16)
        {
            return false;
        }
        else
        {
            cursorRow = row;
            cursorCol = col;
            updateTileShine((cursorRow << 3) + cursorCol, true);
            return true;
        }
    }

    private static void pickRandomHint()
    {
        int count;
        // A huge index makes the call count every possible matching swap. The second call shows
        // the randomly chosen one as a hint.
        if ((count = countSwapMatches(65535, false)) > 0)
        {
            countSwapMatches(rnd() % count, true);
        }
    }

    private static void resetHint()
    {
        hintRow = -1;
        hintCol = -1;
        hintFrame = 54;
        hintTime = accumulatedDelta + 10000;
    }

    private static int pickRandomColor()
    {
        // Expert mode (settings[9] 1) adds a colour to the level's count, which is capped at 7.
        int colorCount = levelConfig[(levelNumber - 1) * 13 + 2];
        if (settings[SETTING_POINTS_MULT] == 1)
            colorCount++;
        if (colorCount > 7)
            colorCount = 7;
        return rnd() % colorCount;
    }

    private static void recolorRandomTiles(int count)
    {
        for (; count > 0; count--)
        {
            int cell;
            do
                cell = rnd() % 64;
            while ((cellFlags[cell] & 0x10) != 0 || cells[cell].kind != 0);
            // Keeps the tile's place in its animation so the colour changes without restarting it.
            int offset = cells[cell].frame - (cells[cell].color < 3 ? 30 + 8 * cells[cell].color : 105 + 8 * (cells[cell].color - 3));
            int color = pickRandomColor();
            cells[cell].color = color;
            cells[cell].frame = (color < 3 ? 30 + color * 8 : 105 + 8 * (color - 3)) + offset;
            cells[cell].endFrame = (color < 3 ? 30 + color * 8 : 105 + 8 * (color - 3)) + 6 - 1;
        }
    }

    /**
     * Tests whether swapping cell (row1, col1) with cell (row2, col2) is a legal move; cells are
     * indexed row * 8 + column. When recordHint is set the hint pair hintRow/hintCol and otherRow/otherCol
     * is recorded.
     */
    private static boolean canSwapTiles(int row1, int col1, int row2, int col2, boolean recordHint)
    {
        if ((cellFlags[(row1 << 3) + col1] & 0x10) != 0)
            return false;

        if ((cellFlags[(row2 << 3) + col2] & 0x10) != 0)
            return false;

        // Kinds 1 and 2 can never be swapped, and neither can positions with board flag 0x10.
        if ((cells[(row1 << 3) + col1].kind == 1) || (cells[(row1 << 3) + col1].kind == 2))
            return false;

        if ((cells[(row2 << 3) + col2].kind == 1) || (cells[(row2 << 3) + col2].kind == 2))
            return false;

        // A kind of 3 or more makes any swap legal without a colour check, and that cell is stored
        // as the other hint cell.
        if (cells[(row1 << 3) + col1].kind >= 3)
        {
            if (recordHint)
            {
                hintRow = row2;
                hintCol = col2;
                otherRow = row1;
                otherCol = col1;
            }

            return true;
        }

        if (cells[(row2 << 3) + col2].kind >= 3)
        {
            if (recordHint)
            {
                hintRow = row1;
                hintCol = col1;
                otherRow = row2;
                otherCol = col2;
            }

            return true;
        }

        // Swapping two tiles of the same colour changes nothing, so it can never make a line.
        if (cells[(row1 << 3) + col1].color == cells[(row2 << 3) + col2].color)
            return false;

        boolean found = false;

        // Swap the colours temporarily to test whether the move makes a line of three
        int temp = cells[(row1 << 3) + col1].color;

        cells[(row1 << 3) + col1].color = cells[(row2 << 3) + col2].color;
        cells[(row2 << 3) + col2].color = temp;

        // Only the two swapped positions are checked, because a new line of three has to pass
        // through one of them.
        if ((countHorizontal(row2, col2) >= 3) || (countVertical(row2, col2) >= 3))
        {
            found = true;

            if (recordHint)
            {
                hintRow = row1;
                hintCol = col1;
                otherRow = row2;
                otherCol = col2;
            }
        }
        else if ((countHorizontal(row1, col1) >= 3) || (countVertical(row1, col1) >= 3))
        {
            found = true;

            if (recordHint)
            {
                hintRow = row2;
                hintCol = col2;
                otherRow = row1;
                otherCol = col1;
            }
        }

        // Swaps the colours back, so the board is unchanged on both the true and false paths.
        temp = cells[(row1 << 3) + col1].color;
        cells[(row1 << 3) + col1].color = cells[(row2 << 3) + col2].color;
        cells[(row2 << 3) + col2].color = temp;

        return found;
    }

    /**
     * Counts legal swaps up to limit and stops as soon as limit is reached. The first pass checks
     * horizontal neighbours and the second checks vertical ones, 56 pairs each.
     */
    private static int countSwapMatches(int limit, boolean recordHint)
    {
        int count = 0;

        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 7; j++)
            {
                if (canSwapTiles(i, j, i, j + 1, recordHint) && (++count >= limit))
                    return count;
            }

        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 7; j++)
            {
                // The indices are reversed here, so the pair is (j, i) and (j + 1, i), one row
                // below the other.
                if (canSwapTiles(j, i, j + 1, i, recordHint) && (++count >= limit))
                    return count;
            }

        return count;
    }

    /**
     * Steps the swap animation for the pair in hintRow/hintCol and otherRow/otherCol. It returns
     * true while the animation still runs. With active false it clears the moving bit 2 and undoes
     * a pending swap.
     */
    private static boolean onSwapStep(boolean active)
    {
        int pos1 = (hintRow << 3) + hintCol;

        if (!active)
        {
            int pos2 = (otherRow << 3) + otherCol;

            cells[pos1].state &= -3;
            cells[pos2].state &= -3;

            if (swapPending)
            {
                swapTiles(pos1, pos2);
                swapPending = false;
            }

            return false;
        }
        else if ((cells[pos1].state & 2) == 0)
            startSwap(hintRow, hintCol, otherRow, otherCol);
        else
        {
            int pos2 = (otherRow << 3) + otherCol;

            // After the 500 ms set by startSwap has passed, the tiles are exchanged. swapPending
            // is flipped so that a later call can swap them back.
            if (accumulatedDelta > swapLockUntil)
            {
                cells[pos1].state &= -3;
                cells[pos2].state &= -3;

                swapTiles(pos1, pos2);

                if (swapPending)
                    swapPending = false;
                else
                    swapPending = true;

                return false;
            }
        }

        return true;
    }

    /**
     * Begins the 500 ms slide of two tiles. swapDeltaX and swapDeltaY hold the pixel distance,
     * with the sign chosen so that the tile earlier in row-major order gets the negative delta.
     */
    private static void startSwap(int row1, int col1, int row2, int col2)
    {
        int pos1 = (row1 << 3) + col1;
        int pos2 = (row2 << 3) + col2;

        int xd = cells[pos2].posX - cells[pos1].posX;
        int yd = cells[pos2].posY - cells[pos1].posY;

        if ((row1 < row2) || ((row1 == row2) && (col1 < col2)))
        {
            swapDeltaX = -xd;
            swapDeltaY = -yd;
        }
        else
        {
            swapDeltaX = xd;
            swapDeltaY = yd;
        }

        // drawTiles interpolates by the fraction (500 - remaining) / 500, so this duration has to
        // match the 500 used there.
        swapLockUntil = accumulatedDelta + 500;

        updateTileShine(pos1, false);
        updateTileShine(pos2, false);

        cells[pos1].state |= 2;
        cells[pos2].state |= 2;

        swapInProgress = true;
    }

    /**
     * Handles a press on the cursor cell. The first press selects it and a second press on an
     * orthogonal neighbour starts a swap. It returns false when input is blocked or the selection
     * is dropped.
     */
    private static boolean trySelectTile()
    {
        // A sweepStep of -1 pushes sweepTime 25 s past the current time on every press.
        if (sweepStep == -1)
        {
            sweepTime = accumulatedDelta + 25000;
        }

        if ((gameState != STATE_PLAY) || (checkLevelEnd()) || (shuffleCount >= 0))
            return false;

        if ((fallingPending) || (tilesRemoving) || (swapInProgress))
            return false;

        if ((cells[(cursorRow << 3) + cursorCol].state & 0x200) != 0)
            return false;

        if ((cells[(cursorRow << 3) + cursorCol].kind == 1) || (cells[(cursorRow << 3) + cursorCol].kind == 2))
            return false;

        if ((cells[(cursorRow << 3) + cursorCol].state & 0x20) != 0)
            return false;

        // Cells with any of bits 0x40, 0x80 or 0x100 set cannot be picked.
        if ((cells[(cursorRow << 3) + cursorCol].state & 0x1c0) != 0)
            return false;

        resetHint();

        int pos2 = (cursorRow << 3) + cursorCol;

        if (selectedCell >= 0)
        {
            int pos1 = selectedCell;

            int selRow = selectedCell / 8;
            int selCol = selectedCell % 8;

            int dRow = cursorRow - selRow;
            int dCol = cursorCol - selCol;

            // Only orthogonally adjacent tiles can be swapped
            boolean adjacent = ((dRow == 1 || dRow == -1) && dCol == 0) || ((dCol == 1 || dCol == -1) && dRow == 0);

            // Pressing a cell that is not adjacent only clears the current selection; it does not
            // select the new cell.
            if (!adjacent)
            {
                setTileSelected(selectedCell, false);
                cells[selectedCell].state &= -2;
                selectedCell = -1;
                return false;
            }

            // Both cells are reset to plain selected state 1 before startSwap ORs in the moving
            // bit.
            cells[pos2].state = 1;
            cells[pos1].state = 1;

            startSwap(pos1 / 8, pos1 % 8, cursorRow, cursorCol);

            setTileSelected(selectedCell, false);
            selectedCell = -1;
        }
        else
        {
            setTileSelected(pos2, true);
            cells[pos2].state |= 1;

            selectedCell = pos2;
        }

        return true;
    }

    /**
     * Sets or clears the selected look of a cell. Kinds 3 to 5 use the bump bit 0x800 with a 500
     * ms bump, and kind 0 switches to the last frame of its colour's 8-frame sprite run.
     */
    private static void setTileSelected(int pos, boolean selected)
    {
        if ((cells[pos].kind >= 3) && (cells[pos].kind <= 5))
        {
            if (selected)
            {
                cells[pos].state |= 0x800;
                pulseTime = accumulatedDelta + 500;
            }
            else
            {
                cells[pos].state &= -2049;
            }
        }
        else if (cells[pos].kind == 0)
        {
            if (selected)
            {
                // Colours 0 to 2 start at sprite 30 and colours 3 and up start at 105, with 8
                // frames each; colour 1, for example, gives base 38 and end frame 43.
                cells[pos].endFrame = (cells[pos].color < 3 ? 30 + cells[pos].color * 8 : 105 + (cells[pos].color - 3) * 8) + 6 - 1;
                cells[pos].timeout = accumulatedDelta + 25;
                cells[pos].state |= 4;
                cells[pos].state &= -4097;
                cells[pos].frame = cells[pos].color < 3 ? 30 + cells[pos].color * 8 : 105 + (cells[pos].color - 3) * 8;
            }
            else
            {
                cells[pos].frame = cells[pos].color < 3 ? 30 + cells[pos].color * 8 : 105 + (cells[pos].color - 3) * 8;
                cells[pos].endFrame = cells[pos].frame;
                // Clears bits 4 and 0x200.
                cells[pos].state &= -517;
            }
        }
    }

    /**
     * With t false the cell goes back to its base icon. With t true an idle kind-0 cell starts a
     * 180 ms shine (bit 0x1000) once its timeout has passed.
     */
    private static void updateTileShine(int pos, boolean shine)
    {
        if (cells[pos].kind == 0)
        {
            if (!shine)
            {
                cells[pos].frame = cells[pos].color < 3 ? 30 + cells[pos].color * 8 : 105 + (cells[pos].color - 3) * 8;

                cells[pos].endFrame = cells[pos].frame;
                cells[pos].state &= -4097;
            }
            else if (((cells[pos].state & 0x12e6) == 0) && (accumulatedDelta > cells[pos].timeout))
            {
                cells[pos].state |= 0x1000;
                cells[pos].timeout = accumulatedDelta + 180;

                cells[pos].endFrame = cells[pos].frame;
            }

        }
    }

    /**
     * Returns false while any cell that is not masked by flag 0x10 still has bit 0x10 or 0x20 set.
     */
    private static boolean allTilesSettled()
    {
        for (int i = 0; i < 64; i++)
            if ((cellFlags[i] & 0x10) == 0)
                if ((cells[i].state & 0x30) != 0)
                    return false;

        return true;
    }

    /**
     * Moves every tile 342 pixels down and gives it a timeout moveDuration ms from now. Cells
     * without 0x200 are set to state 16 alone.
     */
    private static void resetTiles(int moveDuration)
    {
        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                int pos = (j << 3) + i;

                int newY = cells[pos].posY + 342;

                if ((cells[pos].state & 0x200) == 0)
                {
                    cells[pos].state = 16;
                }

                cells[pos].posY = newY;
                cells[pos].timeout = accumulatedDelta + moveDuration;
            }
        }
    }

    private static void drawBoardFrame()
    {
        // Levels are grouped five to a tier: levels 1 to 5 give tier 1 and level 6 gives tier 2.
        // worldTable holds 12 entries per tier, and entries 5 and 6 are the gradient colours.
        boardWorld = 1 + (levelNumber - 1) / 5;

        if (boardWorld <= 1)
        {
            boardWorld = 1;
        }

        fillGradient(0, 0, 360, 489, worldTable[(boardWorld - 1) * 12 + 5], worldTable[(boardWorld - 1) * 12 + 6], 16);
        drawPatternBand(boardWorld, 0, 519, 360, 121);

        for (int i = 318; i > -8; i -= 42)
            drawSprite(16, i, 496, 40, 0);

        for (int i = 310; i < 360; i += 42)
            drawSprite(16, i, 496, 36, 0);

        int pillarSprite = 240 + (1 + (levelNumber - 1) / 5 - 1);
        drawSprite(pillarSprite, 310, 216, 36, 0);
        drawSprite(247, 360, 216, 40, 0);

        for (int i = 216; i < 476; i += 56)
            drawSprite(pillarSprite, 310, i, 20, 0);

        int barY = 476;
        drawSprite(234, 324, barY, 36, 0);
        barY -= 52;
        for (int i = 0; i < 3; i++)
        {
            drawSprite(235, 324, barY, 36, 0);
            barY -= 52;
        }
        drawSprite(236, 324, 268, 36, 0);
        for (int i = 0; i < 360; i += 70)
        {
            drawSprite(15, i, 481, 20, 0);
            drawSprite(219 + (boardWorld - 1), i, 521, 36, 0);
        }
    }

    private static void drawTiles()
    {
        int pos;
        int posY = 172;

        int tierSprite;

        // Uses the same five-levels-per-tier rule as drawBoardFrame; tier 1 keeps sprite 63.
        int world = 1 + (levelNumber - 1) / 5;
        if (world >= 2)
        {
            tierSprite = 228 + (world - 2);
        }
        else
        {
            tierSprite = 63;
        }

        pos = 0;

        int curX, curY, y1, y2;
        for (int i = 0; i < 8; i++)
        {
            curX = boardLeft + 4;

            for (int j = 0; j < 8; j++)
            {
                if ((cellFlags[pos] & 0x10) == 0)
                {
                    int counterSprite = 62 + (cellFlags[pos] & 0x03);

                    // Only a flag value of exactly 1 uses the tier sprite; other values pick 62
                    // plus their low two bits.
                    if (cellFlags[pos] == 1)
                        counterSprite = tierSprite;

                    drawSprite(counterSprite, curX, posY, 20, 0);
                }

                curX += 38;
                pos++;
            }

            posY += 38;
        }

        pos = 0;
        curY = 172;

        for (int i = 0; i < 8; i++)
        {
            curX = boardLeft + 4;

            for (int j = 0; j < 8; j++)
            {
                if ((cells[pos].state & 0x200) == 0)
                {
                    if ((cells[pos].state & 0x80) == 0)
                    {
                        if ((cells[pos].state & 2) != 0)
                        {
                            // The offset grows from zero to the full delta over the 500 ms swap.
                            // Negating it afterwards makes the next moving tile, its partner, go
                            // the opposite way.
                            y1 = swapDeltaX * (500 - (swapLockUntil - accumulatedDelta)) / 500;
                            y2 = swapDeltaY * (500 - (swapLockUntil - accumulatedDelta)) / 500;

                            // The second tile of the pair moves the opposite way
                            swapDeltaX = -swapDeltaX;
                            swapDeltaY = -swapDeltaY;
                        }
                        else if ((cells[pos].state & 0x10) != 0)
                        {
                            if (gameState == 4)
                            {
                                y1 = 0;
                                y2 = 0;
                            }
                            else
                            {
                                y1 = -(cells[pos].posX - curX) * (1000 - cells[pos].timeout + accumulatedDelta) / 1000;
                                y2 = -(cells[pos].posY - curY) * (1000 - cells[pos].timeout + accumulatedDelta) / 1000;

                                if (j % 2 == 1)
                                    y2 -= 2;
                            }
                        }
                        else if ((cells[pos].state & 0x20) != 0)
                        {
                            int fallTime;

                            if (gameState == STATE_PLAY)
                            {
                                fallTime = 150 * (curY - cells[pos].posY) / 38;
                            }
                            else
                            {
                                fallTime = 1000;
                            }

                            // fallTime scales the fall. With gameState 1 it is 150 ms per
                            // 38-pixel row, so a tile 76 pixels up uses 300.
                            y1 = (curX - cells[pos].posX) * (cells[pos].timeout - accumulatedDelta) / fallTime;
                            y2 = (curY - cells[pos].posY) * (cells[pos].timeout - accumulatedDelta) / fallTime;

                            if (y2 < 0)
                                y2 = 0;
                        }
                        else if ((cells[pos].state & 0x800) != 0)
                        {
                            y2 = 4 * (500 - (pulseTime - accumulatedDelta)) / 500;

                            if (y2 > 2)
                                y2 -= 3;
                            else
                                y2 = 1 - y2;

                            y1 = 0;

                        }
                        else
                        {
                            y1 = 0;
                            y2 = 0;

                            cells[pos].posY = curY;
                            cells[pos].posX = curX;
                        }

                        int cx = curX - y1;
                        int cy = curY - y2;

                        // Tiles above an edge row are lifted by up to 3 pixels near the boundary
                        // x, and the lift fades out over 57 pixels.
                        if ((i < leftRow) && ((cellFlags[(leftRow - 1 << 3) + j] & 0x10) == 0))
                        {
                            int dx = cx + 19 - leftBoundary;

                            if (dx >= 0)
                            {
                                if (dx < 19)
                                    cy -= 3;
                                else if (dx < 38)
                                    cy -= 2;
                                else if (dx < 57)
                                    cy--;
                            }
                            else if (dx > -19)
                                cy -= 3;
                        }

                        if ((i < rightRow) && ((cellFlags[(rightRow - 1 << 3) + j] & 0x10) == 0))
                        {
                            int dx = rightBoundary - (cx + 19);

                            if (dx >= 0)
                            {
                                if (dx < 19)
                                    cy -= 3;
                                else if (dx < 38)
                                    cy -= 2;
                                else if (dx < 57)
                                    cy--;
                            }
                            else if (dx > -19)
                                cy -= 3;
                        }

                        // The exact state value 16448 is 0x4000 | 0x40; the effect frames for it
                        // are drawn during the last 300 ms.
                        if (cells[pos].state == 16448)
                        {
                            y1 = cells[pos].timeout - accumulatedDelta;

                            if (y1 <= 300)
                            {
                                y2 = 4 * (300 - y1) / 300;

                                int a1 = curX + 19;
                                int a2 = curY + 19;

                                if (y2 <= 164)
                                {
                                    drawSprite(161 + y2, a1, a2, 3, 0);
                                }
                            }
                        }

                        if (cells[pos].frame >= 0)
                        {
                            // The sprite is centred in the 38-pixel cell.
                            int tx = cx + (38 - getImageWidth(cells[pos].frame) >> 1);
                            int ty = cy + (38 - getImageHeight(cells[pos].frame) >> 1);
                            drawSprite(cells[pos].frame, tx, ty, 20, 0);

                            if ((cells[pos].state & 0x1000) != 0)
                            {
                                int lastShineFrame = 177 + 3 * cells[pos].color + 3 - 1;

                                int remaining = cells[pos].timeout - accumulatedDelta;

                                // 181 ms split into 3 frames picks frame 0 to 2, and it counts
                                // down because lastShineFrame is the last frame.
                                y2 = remaining * 3 / 181;

                                if (y2 >= 0 && y2 < 3)
                                    drawSprite(lastShineFrame - y2, tx, ty, 20, 0);

                            }
                        }
                    }
                }

                curX += 38;
                pos++;
            }

            curY += 38;
        }

        if ((gameState == STATE_PLAY) && (hintCol >= 0))
            if (hintFrameTime - accumulatedDelta <= 200)
            {
                int hintX = boardLeft + 4 + hintCol * 38 - 3;
                int hintY = 172 + hintRow * 38 - 3;

                drawSprite(hintFrame, hintX, hintY, 20, 0);
            }

        // Sparkles are drawn across the flagged cells one after another, spaced 5000 / count ms
        // apart with a cap of 500. halfwayReached stays true while any sparkle is still playing.
        if ((halfwayReached) && (targetCount > clearedCount))
        {
            halfwayReached = false;

            pos = halfwayTime;

            int rowY = 172;
            int posi = 0;

            int count = targetCount - clearedCount;
            int duration = 1000;

            if (count == 1)
                duration += 1000;

            // count is above 0 here because targetCount is greater than clearedCount.
            int offset = 5000 / count;

            if (offset > 500)
                offset = 500;

            for (int i = 0; i < 8; i++)
            {
                int x = boardLeft + 4;

                for (int j = 0; j < 8; j++)
                {
                    if (((cellFlags[posi] & 0x10) == 0) && (cellFlags[posi] != 0))
                    {
                        if (((accumulatedDelta - pos) >= 0) && ((accumulatedDelta - pos) < duration))
                        {
                            drawSparkle(accumulatedDelta - pos, x, rowY);

                            halfwayReached = true;
                        }

                        pos += offset;
                    }

                    x += 38;
                    posi++;
                }

                rowY += 38;
            }
        }
    }

    /**
     * Within each second one spark runs down and then right over 74 steps while the other mirrors
     * it from the opposite corner; its frame is 2 ahead.
     */
    private static void drawSparkle(int elapsed, int posX, int posY)
    {
        int phase = elapsed % 1000;

        // Two sparks travel along the tile border in opposite directions
        int step = phase * 74 / 1000;
        int offX = step >= 37 ? step - 37 : 0;
        int offY = step < 37 ? step : 37;

        int frame = phase * 8 / 1000;
        int rd = (frame + 2) % 8;

        drawSprite(frame + 54, posX + offX + 1, posY + offY + 1, 3, 0);
        drawSprite(rd + 54, posX + 38 - offX, posY + 38 - offY, 3, 0);
    }

    /**
     * The world is clamped to 1..7 so the worldTable index stays inside its 7 rows of 12.
     */
    private static void drawLevelGradient(int world, int x, int height)
    {
        if (world <= 1)
            world = 1;

        if (world > 7)
            world = 7;

        fillGradient(0, 0, 360, height, worldTable[(world - 1) * 12 + 5], worldTable[(world - 1) * 12 + 6], height / 8);
    }

    private static void drawPatternBand(int world, int nm, int top, int width, int height)
    {
        if (world <= 1)
            world = 1;

        if (world > 7)
            world = 7;

        int curDist = 212 + (world - 1);

        if (helpShown)
        {
            int tileW = getImageWidth(curDist);
            int tileH = getImageHeight(curDist);

            for (int i = top; i < top + height; i += tileH)
                for (int j = 0; j < 360; j += tileW)
                {
                    drawSprite(curDist, j, i, 20, 0);
                }
        }
        else
        {
            fillGradient(0, top, 360, height, 0x00FFEBD3, 0x00F0C984, 8);
        }
    }

    /**
     * Draws the left caps, then the middle pieces needed to fill width minus 144 rounded up and
     * centred, then the right caps anchored at their right edge.
     */
    private static void drawPanel(int x, int y, int width, int h)
    {
        int middle = width - 72 - 72;
        int scaleCount = (middle + 72 - 1) / 72;
        int dw = 72;
        int dh = 72;

        for (int i = 0; i < h; i += dh)
        {
            drawSprite(0, x, y + i, 20, 0);
        }

        for (int i = 0; i < h; i += dh)
        {
            int tempX = width - (scaleCount * dw);
            tempX >>= 1;

            for (int t = 0; t < scaleCount; t++)
            {
                drawSprite(2, x + tempX, y + i, 20, 0);

                tempX += dw;
            }
        }

        for (int i = 0; i < h; i += dh)
        {
            drawSprite(1, x + width, y + i, 24, 0);
        }
    }

    private static void drawBottomBar(int left, int top)
    {
        for (int i = 10; i < 278; i += 72)
            drawSprite(3, i, top, 36, 0);

        drawSprite(3, 350, top, 40, 0);

        drawSprite(4, 0, top - 40, 20, 0);
        drawSprite(4, 360, top - 40, 24, 4);
    }

    // Fills a rectangle with a vertical gradient drawn in the given number of bands
    private static void fillGradient(int x, int y, int width, int h, int colorFrom, int colorTo, int bands)
    {
        if (h <= 0)
            return;

        // The band count is kept in 1..h so the band height h / bands is never zero and the 256 /
        // bands divisor stays valid.
        if (bands <= 0)
            bands = 1;

        if (bands > h)
            bands = h;

        // With h 489 and 16 bands each band is 30 pixels high and the blend weight rises by 16 per
        // band.
        int _step = h / bands;
        int c = 256 / bands;
        int end_y = y + h;

        for (int i = 0, i2 = 0; i < bands - 1; i++, i2 += c, y += _step)
        {
            // Red and blue are blended together in the 0x00FF00FF lanes and green alone, each
            // weighted by i2 out of 256; the >> 8 drops the weight scale and the masks stop
            // carries between channels.
            screenGraphics.setColor(((((colorFrom & 0x00FF00FF) * (256 - i2) + (colorTo & 0x00FF00FF) * i2) & 0xFF00FF00) | ((((colorFrom & 0x0000FF00) * (256 - i2) + (colorTo & 0x0000FF00) * i2) & 0x00FF0000))) >> 8);

            screenGraphics.fillRect(x, y, width, _step);
        }

        // The last band always takes colorTo and runs to end_y, so rows lost to integer division
        // in h / bands are still filled.
        screenGraphics.setColor(colorTo);

        screenGraphics.fillRect(x, y, width, end_y - y);
    }

	// Draws the frame that tick forces while a resource loads: the level map in the map state
	// (tick animates its marker), otherwise the menu background with the walker tick moves.
	private static void drawLoadingScreen()
	{
		setClip(0, 0, 360, 640);
		if (gameLoaded && gameState == 7)
			drawLevelMap();
		else
			prepareFrame();
	}

	// Sends the next intro actor, slot eventCount of units, walking in from beyond the left
	// edge on the ground at y 358 (row 5): even slots carry a landed piece that initTargets set up
	// (frames 11..14), odd slots walk empty-handed (frames 7..10). Slot 0's speed also sets the
	// scroll speed of the scene that follows. Returns true while slots remain.
	private static boolean sendIntroActor()
	{
		int slot = eventCount << 3;
		boolean carrying = (eventCount & 1) == 0;
		units[slot] = cameraOffset + (-40 - boardLeft) * 262144 / 38;
		units[slot + 1] = 5 << 18;
		units[slot + 2] = cameraOffset + (360 - boardLeft) * 262144 / 38;
		units[slot + 3] = 500;
		units[slot + 4] = carrying ? 11 : 7;
		units[slot + 5] = elapsedTicks;
		units[slot + 6] = carrying ? 4 + eventCount : -1;
		units[slot + 7] = carrying ? unit_attacking : unit_hidden;
		return ++eventCount < 14;
	}

	// Sets up the menu-background demo: the walker starts again from the left edge.
	private static void startDemo()
	{
		walkerFrame = 11;
		demoStep = 0;
		scrollAccum = 0;
		demoRunning = true;
	}

	// Advances the menu-background walker one step every 200 ms, as tick does during loads.
	private static void updateDemo()
	{
		if (demoRunning && elapsedTicks - demoStartTime >= 200)
		{
			demoStartTime = elapsedTicks;
			if (++walkerFrame > 14)
				walkerFrame = 11;
			demoStep += scrollStep;
			scrollAccum += 2;
		}
	}

	// Draws the bar along the bottom of the intro scene, under the soft keys.
	private static void drawPanelBar(int left)
	{
		drawBottomBar(left, 640);
	}

	// Hook run after a page's list is built; none of the pages needs state of its own.
	private static void applyPageState(int page)
	{
	}

	// Applies the sound options after one changed: sound off or volume 0 stops every sound,
	// otherwise the playing sound takes the volume.
	private static void refreshSoundState(int option)
	{
		if (settings[0] == 0 || settings[2] == 0)
			stopAllSounds();
		else
			applyVolume(settings[2]);
	}

	// Text of the scrolling help page (page 5): labels 84..90, a paragraph each.
	private static String getHelpText()
	{
		StringBuffer text = new StringBuffer(labels[84]);
		for (int i = 85; i <= 90; i++)
			text.append("\n\n").append(labels[i]);
		return text.toString();
	}

	// Resets the run as run() does at start-up (the caller then sets the level and score).
	private static void startNewGame()
	{
		score = 0;
		levelNumber = 1;
		attempts = 3;
		gameState = 0;
		demoTimer = 0;
		misses = 0;
		hits = 0;
		listScroll = -1;
		reserveFlag = false;
	}

	// Continues from the saved level, clamped into 1..maxLevel as run() does at start-up.
	private static void continueGame()
	{
		if ((levelNumber = settings[5]) < 1)
			levelNumber = 1;
		else if (levelNumber > maxLevel)
			levelNumber = maxLevel;
	}

	// Size of a figure a text embeds, as (width << 16) | height: ids 1..7 are the help figures
	// drawLaidOutText builds from 38-pixel cells, any other id is a sprite.
	private static int spriteSize(int id)
	{
		switch (id)
		{
		case 1:
			return 190 << 16 | 38;
		case 2:
		case 7:
			return 114 << 16 | 76;
		case 6:
			return 76 << 16 | 38;
		case 3:
		case 4:
		case 5:
			return 38 << 16 | 38;
		}
		return getImageWidth(id) << 16 | getImageHeight(id);
	}

	// Marks the current sound as finished when its player reaches the end of the clip.
	private static final class SoundListener implements PlayerListener
	{
		public void playerUpdate(Player player, String event, Object data)
		{
			if (PlayerListener.END_OF_MEDIA.equals(event) && currentSound != -1
					&& player == players[dataTable[386 + currentSound]])
				currentSound = -1;
		}
	}

	// Length of the same-colour run along the row through (row, col), the cell itself included.
	// It reads the colours as they are now (canSwapTiles swaps them to test a move).
	private static int countHorizontal(int row, int col)
	{
		int count = 1;
		for (int c = col - 1; c >= 0 && isSameColor(row, col, row, c); c--)
			count++;
		for (int c = col + 1; c < 8 && isSameColor(row, col, row, c); c++)
			count++;
		return count;
	}

	// Length of the same-colour run along the column through (row, col), the cell itself included.
	private static int countVertical(int row, int col)
	{
		int count = 1;
		for (int r = row - 1; r >= 0 && isSameColor(row, col, r, col); r--)
			count++;
		for (int r = row + 1; r < 8 && isSameColor(row, col, r, col); r++)
			count++;
		return count;
	}

	// True when two cells can be in one line: same colour, neither a goal piece (kinds 1 and 2),
	// and neither an emptied cell (0x80) that still holds the colour of the tile it lost.
	// Blocked and unspawned cells carry unique negative colours, so they never match.
	private static boolean isSameColor(int row1, int col1, int row2, int col2)
	{
		Cell a = cells[(row1 << 3) + col1];
		Cell b = cells[(row2 << 3) + col2];
		return a.color == b.color && (a.kind < 1 || a.kind > 2) && (b.kind < 1 || b.kind > 2)
				&& ((a.state | b.state) & 0x80) == 0;
	}

	// Turns an emptied cell into the special it earned (3 run of five, 4 run of four, 5 chain of
	// twelve), keeping its colour. The reveal (state 0x400) counts frame down from the colour's
	// last removal frame to its first frame, one step per 100 ms, then opens the special's help.
	private static void makeSpecial(int cell, int kind)
	{
		int base = cells[cell].color < 3 ? 30 + 8 * cells[cell].color : 105 + 8 * (cells[cell].color - 3);
		cells[cell].kind = kind;
		cells[cell].state = 0x400;
		cells[cell].frame = base + 7;
		cells[cell].endFrame = base;
		cells[cell].timeout = accumulatedDelta + 100;
	}

	// Starts the beams of a cross special at (row, col): right, left, down and up, one free slot
	// each, as the row special does inline. A beam reaches up to the edge or to the first goal
	// piece or blocked cell; none starts when that is next to the special. [7] is the row of a
	// horizontal beam and [8] the column of a vertical one (-1 when unused).
	private static void startCrossBeams(int row, int col)
	{
		int slot = 0;
		for (int dir = 0; dir < 4; dir++)
		{
			int dCol = dir == 0 ? 1 : dir == 1 ? -1 : 0;
			int dRow = dir == 2 ? 1 : dir == 3 ? -1 : 0;
			int reach = 0;
			for (int r = row + dRow, c = col + dCol; r >= 0 && r < 8 && c >= 0 && c < 8 && cells[(r << 3) + c].kind != 1 && cells[(r << 3) + c].kind != 2 && (cellFlags[(r << 3) + c] & 0x10) == 0; r += dRow, c += dCol)
				reach += 0x40000;
			while (slot < 8 && beams[slot * 9] != 0)
				slot++;
			if (slot == 8)
				return;
			if (reach > 0x20000)
			{
				beams[slot * 9] = 4;
				beams[slot * 9 + 1] = (4 + col * 38) * 0x40000 / 38;
				beams[slot * 9 + 2] = (4 + row * 38) * 0x40000 / 38;
				beams[slot * 9 + 3] = dCol + dRow > 0 ? 1200 : -1200;
				beams[slot * 9 + 4] = 300;
				beams[slot * 9 + 5] = 165;
				beams[slot * 9 + 6] = reach - 0x20000 + 0x40000;
				beams[slot * 9 + 7] = dCol != 0 ? row : -1;
				beams[slot * 9 + 8] = dCol != 0 ? -1 : col;
			}
		}
	}

	// Frees the 8 beam slots.
	private static void resetBeams()
	{
		for (int i = 0; i < 8; i++)
			beams[i * 9] = 0;
	}

	// True while a beam is still running (sparks do not count: units and targets keep making them).
	private static boolean hasBeams()
	{
		for (int i = 0; i < 8; i++)
			if (beams[i * 9] != 0)
				return true;
		return false;
	}

	// Draws each running beam: its sprite [5] at the beam head, converted from board units
	// (0x40000 per 38-pixel cell).
	private static void drawBeams()
	{
		for (int i = 0; i < 8; i++)
			if (beams[i * 9] != 0)
				drawSprite(beams[i * 9 + 5], boardLeft + (beams[i * 9 + 1] * 38 >> 18), 168 + (beams[i * 9 + 2] * 38 >> 18), 20, 0);
	}

	// Every in-game frame: moves each beam along its row (x) or column (y) and frees it when its
	// length is used up; moves each live spark by its speed and frees it once it has expired.
	private static void updateBeams()
	{
		for (int i = 0; i < 8; i++)
			if (beams[i * 9] != 0)
			{
				int step = beams[i * 9 + 3] * frameDelta;
				if (beams[i * 9 + 8] < 0)
					beams[i * 9 + 1] += step;
				else
					beams[i * 9 + 2] += step;
				if ((beams[i * 9 + 6] -= step < 0 ? -step : step) <= 0)
					beams[i * 9] = 0;
			}
		for (int i = 0; i < 160; i++)
			if (particleData[i * 6 + 5] != -1)
			{
				if (accumulatedDelta >= particleData[i * 6 + 5])
				{
					particleData[i * 6 + 5] = -1;
				}
				else
				{
					particleData[i * 6] += particleData[i * 6 + 2] * frameDelta;
					particleData[i * 6 + 1] += particleData[i * 6 + 3] * frameDelta;
				}
			}
	}

	// In-game state left by the last state change: where a help panel (10) returns to, and what
	// follows the dialog (9): 3 won, 4 time over, any other the start of a level.
	private static int previousState;

	// Enters in-game state s. Entering the map (7) opens it for the current level: at game start
	// the player picks the level (no deadline, the map slides in); after a won level (from the
	// dialog) it shows for 3.5 s, with the path to the next world when autoAdvance is set.
	private static void setState(int s)
	{
		if (s != gameState)
			previousState = gameState;
		gameState = s;
		if (s == 7)
		{
			boolean pick = previousState != 9;
			openLevelMap(pick, pick ? -1 : 3500, pick);
			// at game start the flag only draws the path; after a win it also moves to the next world
			if (pick)
				autoAdvance = false;
		}
	}

	// One in-game frame, run while inGame is set; false ends the game and run() goes
	// back to the main menu. The dialog, beams, sparks, clock, message bar and shown score move in
	// every state, then the state's own step runs: 0 black (restart the level, else end the game),
	// 7 map, 6 story screen, 9 dialog, 2 dealing, 1 play, 10 help panel, 3 won, 4 time over.
	private static boolean updateGame()
	{
		// every game frame is painted, as every menu frame is
		repaintPending = true;
		updateDialog();
		updateBeams();
		clockTime = accumulatedDelta;
		// the message bar slides up in 12 steps of 20 ms and goes when its time is up, or when
		// the deal ends while it is still sliding in (messageSlideStep -1)
		if (messageEndTime != 0)
		{
			if (messageSlideStep < 0 || accumulatedDelta >= messageEndTime)
			{
				messageEndTime = 0;
				statusText = null;
			}
			else if (messageSlideStep < 12 && accumulatedDelta >= messageSlideTime)
			{
				messageSlideTime = accumulatedDelta + 20;
				messageBarY = 640 - (getFontHeight(0) + 8) * ++messageSlideStep / 12;
			}
		}
		// the shown score rolls up to the score
		displayedScore += score - displayedScore + 7 >> 3;
		if (displayedScore > score)
			displayedScore = score;
		switch (gameState)
		{
		case 0:
			// with nothing to restart, state 0 ends the game
			if (!restartLevel)
				return false;
			// restart the level (item 12, or a retry after time over) once a closing dialog is gone
			if (dialogMode != 1)
			{
				restartLevel = false;
				for (int i = 0; i < 64; i++)
					cells[i].state = 512;
				swapPending = false;
				resetBeams();
				initUnits();
				initTargets();
				showDialog(20 * ((levelNumber - 1) % 5), 4000, true);
				setState(9);
			}
			break;
		case 7:
			updateMapMarker();
			if (deadline != -1 && accumulatedDelta >= deadline)
			{
				// a finished world moves on to its next level once the map has shown the path
				if (autoAdvance)
				{
					autoAdvance = false;
					levelNumber++;
				}
				if (levelNumber > 35)
					return false;
				// a new game or a new world opens with the world's story screen, else the level dialog
				boolean story = freshStart || (levelNumber - 1) % 5 == 0;
				freshStart = false;
				showDialog(20 * ((levelNumber - 1) % 5), story ? -1 : 4000, true);
				storyTextDelay = 1000;
				boltTopX = -1;
				setState(story ? 6 : 9);
			}
			break;
		case 6:
			// world 7's sun beams swing; in world 6 a bolt strikes for 150 ms every 2 s
			rotation = accumulatedDelta / 16 % 640;
			if ((levelNumber - 1) / 5 == 5)
			{
				if (accumulatedDelta % 2000 >= 150)
				{
					boltTopX = -1;
				}
				else if (boltTopX < 0)
				{
					boltTopX = rnd() % 360;
					boltBottomX = rnd() % 360;
					flashFrame = true;
				}
			}
			// the text shows once the dialog has come in
			if ((storyTextDelay -= frameDelta) < 0)
				storyTextDelay = 0;
			if (dialogMode == 2)
			{
				showDialog(20 * ((levelNumber - 1) % 5), 4000, true);
				setState(9);
			}
			break;
		case 9:
			if (dialogEndTime != -1 && accumulatedDelta >= dialogEndTime)
			{
				closeDialog(false);
				if (previousState == STATE_ENDGAME)
				{
					setState(7);
				}
				else if (previousState == 4)
				{
					restartLevel = true;
					setState(0);
				}
				else
				{
					// the level is set up now, so its 1000 ms deal delay covers the dialog closing
					setupLevel(true, 0);
					timeElapsed = 0;
					setState(2);
				}
			}
			break;
		case 2:
			// the specials are revealed, then the tiles drop in; play starts once all have landed
			if (runSpawnTimer())
			{
				updateCells();
				if (gameState == 2 && allTilesSettled())
				{
					setState(STATE_PLAY);
					// the first help pop-up shows a swap that makes a line
					if (shouldShowHelp(91) && countSwapMatches(1, true) > 0)
						showHelp(91, true, boardLeft + 4 + hintCol * 38, 172 + hintRow * 38);
				}
			}
			break;
		case STATE_PLAY:
			updateCells();
			updateTargets();
			updateUnits();
			// the level time runs while no tile is being removed
			if (gameState == STATE_PLAY && boardIdle)
				timeElapsed += frameDelta;
			break;
		case 10:
			// the board stands still under the panel; help 91 swaps its pair to and fro
			if (helpId == 91)
				onSwapStep(true);
			while (accumulatedDelta >= arrowCycleEnd)
				arrowCycleEnd += 1000;
			if (helpId < 0)
				setState(previousState);
			break;
		case STATE_ENDGAME:
			updateCells();
			updateTargets();
			updateUnits();
			int unit = 0;
			while (unit < 12 && units[unit * 8 + 7] == unit_empty)
				unit++;
			// once the tiles have flown off and the units are counted, the progress rolls on
			if (unit == 12 && allTilesSettled())
			{
				autoAdvance = levelNumber % 5 == 0;
				if (!autoAdvance)
					levelNumber++;
				showDialog(autoAdvance ? 100 : 20 * ((levelNumber - 1) % 5), -1, true);
				setState(9);
			}
			break;
		case 4:
			updateCells();
			if (allTilesSettled())
			{
				showDialog(20 * ((levelNumber - 1) % 5), -1, true);
				setState(9);
			}
			break;
		}
		return true;
	}

	// Start of every game, before the level table and the board exist: reads the seen help
	// pop-ups from "ropt", allocates the sparks (resetParticles runs on them next) and starts
	// the in-game states from 0.
	private static void prepareGame()
	{
		loadHelpFlags(false);
		initParticles();
		gameState = 0;
	}

	// Ends the level (called in state 1 with the board at rest): 3 won, 4 time over. The tiles
	// fly off (3) or fade (4); a win unlocks the next level and saves it as the one to continue.
	private static void finishLevel(int result)
	{
		setState(result);
		resetTiles(1000);
		if (result == STATE_ENDGAME)
		{
			if (levelNumber < 35 && maxLevel <= levelNumber)
				maxLevel = levelNumber + 1;
			settings[4] = (byte) maxLevel;
			settings[5] = (byte) (levelNumber + 1);
			saveSettings();
		}
		startSound(4, 1);
	}

	// In-game key release (key = code + 10). Only the pointer (57) acts: the bottom strip holds
	// the left soft key (the state's select), the right one (menu) and the scroll arrows; a tap on
	// the board picks a cell; on the map the stage arrows change the level, any other tap selects.
	private static void handleKey(int key)
	{
		if (key != 57)
			return;
		boolean bottom = pointerY > 609;
		if (bottom && pointerX > 180 + getFontHeight(0))
		{
			if (!bonusAvailable)
				leaveGame();
			return;
		}
		boolean select = bottom && pointerX < 180 - getFontHeight(0);
		if (bottom && !select)
		{
			if (gameState == 6 || gameState == 9 || gameState == 10)
			{
				if (hitTestArrow(2) && topLine > 0)
					scrollText(4);
				if (hitTestArrow(3) && topLine < topLineCount - 1)
					scrollText(2);
			}
			return;
		}
		switch (gameState)
		{
		case STATE_PLAY:
			int cell = pointerCell();
			if (cell >= 0 && moveCursorTo(cell / 8, cell % 8, false))
				trySelectTile();
			break;
		case 6:
			if (select && dialogMode != 1 && dialogMode != 3)
				advanceStory();
			break;
		case 9:
			if (select && (dialogEndTime == -1 || accumulatedDelta < dialogEndTime))
				dialogEndTime = accumulatedDelta;
			break;
		case 10:
			if (select && helpId >= 0)
				markHelpSeen();
			break;
		case 7:
			if (deadline != -1 && accumulatedDelta >= deadline)
				break;
			// the stage arrows, placed as drawStageSelect draws them
			int h = getFontHeight(0) + 1 & -2;
			int q = 611 - (200 + getFontHeight(0) + h + 26) >> 2;
			int top = (q * 3 >> 1) + 200 + q / 2 + 26 + q / 2 + getFontHeight(0) + (q >> 1);
			int left = 180 - (h * 3 + (h >> 1) >> 1);
			int right = left + h * 3 + (h >> 1);
			int w = (h >> 1) + 1 & -2;
			boolean arrows = !select && canScroll && maxLevel > 1 && pointerY >= top && pointerY <= top + h;
			if (arrows && pointerX >= left && pointerX <= left + w)
				changeStage(-1);
			else if (arrows && pointerX >= right - w && pointerX <= right)
				changeStage(1);
			else if (mapSlideStart < 0 || accumulatedDelta >= mapSlideStart + 1000)
				closeLevelMap();
			else
				markerFrameTime = -1;
			break;
		}
	}

	// Select on the story screen: shows the text if it is still held back, else closes the
	// screen's dialog; updateGame leaves state 6 once it is gone.
	private static void advanceStory()
	{
		if (storyTextDelay != 0)
		{
			storyTextDelay = 0;
			return;
		}
		closeDialog(false);
	}

	// Draws the dialog showDialog laid out: in state 9 over the world's sky with the soft keys,
	// else over the state's own screen while it opens (mode 3) or closes (mode 1), sliding in from
	// and out to the bottom. On the story screen only its text moves; elsewhere the box, and the
	// world picture with the progress marker (progressOffset up from its foot) and the progress line.
	private static void drawDialog()
	{
		int world = 1 + (levelNumber - 1) / 5;
		int dy = 0;
		if (dialogMode == 3 || dialogMode == 1)
		{
			int t = accumulatedDelta - dialogSlideStart;
			if (t > 1000)
				t = 1000;
			dy = 640 * (dialogMode == 3 ? 1000 - t : t) / 1000;
		}
		if (gameState == 9)
		{
			drawLevelGradient(world, 0, 640);
			drawSoftKeys(40, 42);
		}
		if (gameState == 6)
		{
			screenGraphics.setColor(worldTable[(world - 1) * 12 + 7]);
			drawLaidOutText(textStyle, textLeft, textTop + dy, topLine);
			return;
		}
		// whole 72-pixel rows centred on the text, as the hint box is drawn
		int offsetY = ((drawH + 72 - 1) / 72 * 72 >> 1) - (drawH >> 1);
		drawPanel(drawX - 8, drawY - offsetY + dy, drawW + 16, drawH);
		screenGraphics.setColor(9134365);
		drawLaidOutText(textStyle, textLeft, textTop + dy, topLine);
		if (gameState == 9 && (topLine > 0 || topLine < topLineCount - 1))
			drawScrollArrows(topLine > 0, topLine < topLineCount - 1);
		if (!bonusAvailable)
		{
			int picture = worldTable[(world - 1) * 12 + 8];
			int top = 200 + dy;
			int foot = top + getImageHeight(picture);
			drawSprite(picture, 180, top, 17, 0);
			screenGraphics.setColor(16711680);
			screenGraphics.fillRect(0, foot - progressOffset - 1, 360, 3);
			screenGraphics.setColor(9134365);
			drawText(0, dialogText, 180, foot + 12, 17);
		}
	}

	// In-game HUD: the time left fills the column at x 324 (drawBoardFrame draws it empty) from
	// its foot, and the number of marked cells still to clear stands above it.
	private static void drawHud()
	{
		if (timeLimit > 0)
		{
			int left = timeLimit - timeElapsed;
			if (left < 0)
				left = 0;
			int h = 200 * left / timeLimit;
			screenGraphics.setColor(14462999);
			screenGraphics.fillRect(328, 472 - h, 16, h);
		}
		drawNumber(targetCount - clearedCount, 336, 244, 33, 73);
	}

	// On-screen soft keys of the game screens: the bar behind the level and score numbers, the
	// left label (38 on the story screen, 40 on a help panel) and the right one (42, menu).
	private static void drawButtons(boolean bar, boolean left, boolean right)
	{
		if (bar)
			drawBottomBar(0, 640);
		drawSoftKeys(left ? (gameState == 6 ? 38 : 40) : -1, right ? 42 : -1);
	}

	// World-scene layer between scene sprite layers 0 and 2: a lightning flash lights the sky (down to
	// the horizon, pushed down by shift) for one frame. No scene shape for style is known.
	private static void drawSkyFlash(int layer, int shift, int style, boolean flash)
	{
		if (flash)
		{
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(0, 0, 360, worldTable[(levelNumber - 1) / 5 * 12 + 2] + shift);
		}
	}

	// A jagged bolt from (x1, y1) to (x2, y2) in the given number of segments, each inner point
	// moved up to jitter pixels sideways; thick draws it two pixels wide.
	private static void drawLightning(int x1, int y1, int x2, int y2, int segments, int jitter, boolean thick)
	{
		screenGraphics.setColor(16777215);
		int px = x1;
		int py = y1;
		for (int i = 1; i <= segments; i++)
		{
			int x = x1 + (x2 - x1) * i / segments;
			int y = y1 + (y2 - y1) * i / segments;
			if (i < segments)
				x += rnd() % (2 * jitter + 1) - jitter;
			screenGraphics.drawLine(px, py, x, y);
			if (thick)
				screenGraphics.drawLine(px + 1, py, x + 1, y);
			px = x;
			py = y;
		}
	}

	// Adds points to the score, half as much again in expert mode (settings[9]), as the points
	// popup shows them.
	private static void addScore(int points)
	{
		if (settings[SETTING_POINTS_MULT] == 1)
			points = points * 150 / 100;
		score += points;
	}

	// Shows text in the bottom message bar in colour rgb for ms milliseconds; updateGame slides
	// the bar up and takes it away.
	private static void showMessage(String text, int rgb, int ms)
	{
		statusText = text;
		messageColor = rgb;
		messageEndTime = accumulatedDelta + ms;
		messageSlideStep = 0;
		messageSlideTime = accumulatedDelta;
		messageBarY = 640;
	}
}
