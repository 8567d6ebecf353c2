import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Game canvas holding the static game state. This file holds the PNG encoder helpers
// (CRC and Adler checksums, chunk writing), image flipping and transposing, and the
// loading of sprite palettes and frames from resources.
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
	// CRC-32 lookup table, built on first use
	private static int[] scratch;

	// running CRC-32 of the chunk being written
	private static int seekPosition;

	// write position and final length of the encoded PNG in imageBuffer
	private static int bufferOffset;

	private static int bufferLength;

	// true when the frame being encoded is RGBA, false when it is indexed
	private static boolean paused2;

	private static byte[] ihdrTag = "IHDR".getBytes();

	private static byte[] pngPaletteType = "PLTE".getBytes();

	private static byte[] trnsChunkName = "tRNS".getBytes();

	private static byte[] iendTag = "IEND".getBytes();

	private static byte[] idatTag = "IDAT".getBytes();

	// RGB565 palettes, entry 0 unused
	private static short[][] spriteData;

	// true once the palettes have been read
	private static boolean inputLocked2 = false;

	// chunk data of the chunk being written
	private static byte[] buffer = new byte[4096];

	private static byte[] imageBuffer = new byte[84868];

	// palette of the current frame, 255 for RGBA
	private static int bitDepth;

	// true when the frame was transposed, so width and height are swapped
	private static boolean dirty;

	private static int frameWidth;

	private static int frameHeight;

	private static byte[] scratchBuffer = new byte[84868];

	private static int cursorIndex;

	private static Image[] images = new Image[317];

	private static int[] frameIndices = new int[317];

	private static int energy;

	private static boolean[] actionFlags;

	private static VolumeControl volumeControl;

	private static Player[] players;

	private static PlayerListener playerListener = new SoundListener();

	private static int currentSound;

	private static boolean soundStarted = false;

	private static int previousSound;

	private static int fadingSound;

	private static Font largeFont = Font.getFont(64, 1, 16);

	private static Font mediumFont = Font.getFont(64, 1, 16);

	private static Font smallFont = Font.getFont(64, 1, 16);

	private static Font tinyFont = Font.getFont(0, 0, 8);

	private static int currentFontIndex;

	private static int currentFontMetric = -1;

	private static int fontIndex = -1;

	private static Graphics g = null;

	private static int canvasWidth;

	private static int canvasHeight;

	private static int canvasWidth2;

	private static int canvasHeight2;

	private static int viewX;

	private static int viewY;

	private static int viewWidth;

	private static int viewHeight;

	private static boolean repaintNeeded;

	private static int frameCounter;

	private static boolean clipSet;

	private static int clipX;

	private static int clipY;

	private static int clipWidth;

	private static int clipHeight;

	private static int keyState;

	private static int[] softKeys = new int[4];

	private static byte[] levelData;

	private static byte[] tileData;

	// per group: first frame slot at group + 80, first frame index at group + 92
	private static short[] animFrames;

	private static int[] projectedX;

	private static boolean keyHeld;

	private static boolean keyReleased;

	private static boolean keyRepeat;

	private static byte direction;

	private static boolean loadingDone;

	private static int keyCode;

	private static int lastKeyCode;

	private static int keyRepeatDelay;

	private static int keyRepeatCount;

	private static int pointerX;

	private static boolean resourceOpen;

	private static DataInputStream inputStream;

	private static String[] texts = new String[102];

	private static boolean textsLoaded = false;

	private static boolean vibrationEnabled;

	private static int textCount;

	private static int[] counters = new int[20];

	private static boolean[] itemFlags = new boolean[132];

	private static boolean[] levelFlags = new boolean[20];

	private static int loadProgress = 0;

	private static boolean screenChanged;

	private static Graphics bufferGraphics;

	private static boolean savePending = false;

	private static boolean saveExists;

	private static ByteArrayOutputStream saveBytes;

	private static DataOutputStream saveOutput;

	private static ByteArrayInputStream loadBytes;

	private static DataInputStream loadInput;

	private static boolean gameStarted;

	private static boolean gameOver;

	private static boolean levelComplete;

	public static boolean running;

	private static boolean busy;

	private static boolean paused;

	private static MainMidlet midlet;

	public static Thread thread;

	private static GameScreen instance;

	private static int lastFrame;

	private static Object lock = new Object();

	private static boolean inputLocked1;

	private static boolean aliveFlag;

	private static boolean updateFlag;

	private static boolean menuFlag;

	private static boolean menuVisible;

	private static boolean dialogVisible;

	private static int gameState;

	private static String statusText;

	private static int[] highScores = new int[5];

	private static int[] highLevels = new int[5];

	private static int[] settings = new int[9];

	private static int menuIndex;

	private static int menuTop;

	private static int menuCount;

	private static int menuScroll;

	private static int menuMode;

	private static int previousState;

	private static int nextState;

	private static int stateTimer;

	private static int transitionStep;

	private static int transitionDelay;

	private static int optionIndex;

	private static int optionCount;

	private static int languageIndex;

	private static int[] tileMap;

	private static String[] lines;

	private static String title;

	private static short[] mapCells = new short[1200];

	private static short[] objectCells = new short[200];

	private static short[] enemyCells = new short[80];

	private static int mapWidth;

	private static int mapHeight;

	private static int cameraX;

	private static int cameraY;

	private static int cameraTargetX;

	private static int cameraTargetY;

	private static int tileWidth;

	private static int tileHeight;

	private static int visibleColumns;

	private static int visibleRows;

	private static int mapColumn;

	private static int mapRow;

	private static int scrollSpeed;

	private static int scrollDelay;

	private static String messageText;

	private static boolean textScrolling;

	private static int textX;

	private static int textY;

	private static int textWidth;

	private static int textHeight;

	private static int textLine;

	private static int textLineCount;

	private static int textOffset;

	private static int textSpeed;

	private static int textTimer;

	private static boolean commandAdded;

	private static boolean hidden = false;

	private static Command menuCommand;

	private static Random random;

	private static int[] particles;

	private static int playerX;

	private static int playerY;

	private static int playerSpeedX;

	private static int playerSpeedY;

	private static int playerDirection;

	private static int playerFrame;

	private static int playerState;

	private static int playerTimer;

	private static int playerWidth;

	private static int playerHeight;

	private static int playerLives;

	private static int playerHealth;

	private static int[] enemyStates;

	private static int enemyCount;

	private static int[] itemStates;

	private static int itemCount;

	private static int itemTimer;

	private static int[] bulletStates;

	private static int bulletCount;

	private static int bulletTimer;

	private static int[] effectStates;

	private static int effectCount;

	private static int effectTimer;

	private static int score;

	private static int displayedScore;

	private static int bonusScore;

	private static int highScore;

	private static int level;

	private static int world;

	private static int stage;

	private static boolean cameraLocked;

	private static int levelTime;

	private static int timeLeft;

	private static int timeBonus;

	private static int coins;

	private static int keys;

	private static int gems;

	private static int ammo;

	private static String levelName;

	private static int pathLength;

	private static int pathIndex;

	private static int pathTimer;

	private static int bossX;

	private static int bossY;

	private static int bossHealth;

	private static int bossState;

	private static int[] pathPoints;

	private static int bonusX;

	private static int bonusY;

	private static int bonusTimer;

	private static int bonusType;

	private static int shakeX;

	private static int shakeY;

	private static int shakeTimer;

	private static int shakePower;

	private static boolean bonusActive;

	private static boolean bossActive;

	private static int hintX;

	private static int hintY;

	private static int hintTimer;

	private static int hintIndex;

	private static int popupX;

	private static int popupY;

	private static int popupTimer;

	private static int popupValue;

	private static String hintText;

	private static int comboCount;

	private static int comboTimer;

	private static boolean timerRunning;

	private static int timerValue;

	private static int timerStart;

	private static int timerLimit;

	private static int layerWidth;

	private static int layerHeight;

	private static int layerOffsetX;

	private static int layerOffsetY;

	private static short[] layerCells;

	private static int hitTimer;

	private static int hitCount;

	private static int deathTimer;

	private static int respawnTimer;

	private static boolean playerHit;

	private static boolean playerDead;

	private static int jumpTimer;

	private static boolean jumpActive;

	private static int entityCount;

	private static int activeEntity;

	private static Entity[] entities;

	private static int shieldTimer;

	private static boolean shieldActive;

	private static boolean invincible;

	private static int invincibleTimer;

	private static boolean doorOpen;

	private static boolean exitOpen;

	private static int doorX;

	private static int doorY;

	private static int doorTimer;

	private static int exitX;

	private static int exitY;

	private static int exitTimer;

	private static int startX;

	private static int startY;

	private static int checkpoint;

	private static boolean mapChanged;

	private static short[] collisionCells;

	private static int[] waveTable;

	private static int collisionWidth;

	private static int collisionHeight;

	private static int waveIndex;

	private static int waveTimer;

	private static int waveCount;

	private static int spawnTimer;

	private static int spawnX;

	private static int spawnY;

	private static int spawnType;

	private static int gravity;

	private static int friction;

	private static int maxSpeed;

	private static int jumpPower;

	private static boolean scrollLocked;

	private static boolean shakeActive;

	private static int scrollX;

	private static int scrollY;

	private static int scrollLimitX;

	private static int scrollLimitY;

	private static int shakeOffset;

	private static int shakeDelay;

	private static boolean hintVisible;

	private static int tutorialStep;

	private static int tutorialTimer;

	private static int cheatIndex;

	private static int cheatCode;

	private static int demoTimer;

	private static int demoStep;

	private static boolean tutorialActive;

	private static boolean cheatEnabled;

	private static boolean demoMode;

	private static int fadeLevel;

	private static boolean fadeIn;

	private static int fadeTimer;

	private static int fadeColor;

	private static int fadeSpeed;

	private static int messageX;

	private static int messageY;

	private static int messageWidth;

	private static int messageHeight;

	private static int messageTimer;

	private static int messageLine;

	private static int messageLineCount;

	private static int messageScroll;

	private static int messageType;

	private static int messageResult;

	private static boolean fadeOut;

	private static int dialogTimer;

	private static boolean messageVisible;

	private static String dialogText;

	private static boolean confirmVisible;

	private static boolean helpVisible;

	private static int dialogIndex;

	private static int dialogCount;

	private static int dialogX;

	private static int dialogY;

	private static int dialogWidth;

	private static int dialogHeight;

	private static boolean soundOn;

	private static boolean musicOn;

	private static int soundVolume;

	private static int musicVolume;

	private static int vibrationTime;

	private static void updateCrc(byte[] data, int length)
	{
		if (scratch == null)
		{
			scratch = new int[256];
			for (int n = 0; n < 256; n++)
			{
				int c = n;
				for (int k = 0; k < 8; k++)
					if ((c & 1) != 0) c = 0xEDB88320 ^ (c >>> 1);
					else c >>>= 1;
				scratch[n] = c;
			}
		}
		for (int i = 0; i < length; i++)
			seekPosition = scratch[(seekPosition ^ data[i]) & 0xFF] ^ (seekPosition >>> 8);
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
		seekPosition = -1;
		writeInt(length);
		writeBytes(tag, 4);
		writeBytes(buffer, length);
		updateCrc(tag, 4);
		updateCrc(buffer, length);
		writeInt(~seekPosition);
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
		int width = dirty ? frameHeight : frameWidth;
		int height = dirty ? frameWidth : frameHeight;
		int depth = bitDepth;
		putInt(0, width);
		putInt(4, height);
		buffer[8] = 8; // bits per sample
		// The assignment is intended: paused2 records RGBA mode for the flip and transpose copies
		// that follow.
		if (paused2 = depth == 255)
			buffer[9] = 6; // color type: RGBA
		else
			buffer[9] = 3; // color type: indexed
		buffer[10] = 0; // compression method
		buffer[11] = 0; // filtering
		buffer[12] = 0; // interlacing
		writeChunk(ihdrTag, 13);
		if (depth != 255)
		{
			// Palette entries are RGB565, widened to 8 bits by repeating the top bits. For
			// example, red 31 gives (31<<3)+(31>>2) = 255, and green 63 gives 252+3 = 255. Entry 0
			// stays as whatever buffer holds, because the loader never fills it.
			for (int p = 1; p < spriteData[depth].length; p++)
			{
				int red = (spriteData[depth][p] >> 11) & 31;
				buffer[p * 3] = (byte)((red << 3) + (red >> 2));
				int green = (spriteData[depth][p] >> 5) & 63;
				buffer[p * 3 + 1] = (byte)((green << 2) + (green >> 4));
				int blue = spriteData[depth][p] & 31;
				buffer[p * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
			}
			// The length covers entries 0 through length-1 at 3 bytes each, plus 3 more bytes.
			writeChunk(pngPaletteType, spriteData[depth].length * 3 + 3);
			// One tRNS byte covers palette index 0 only. It uses whatever buffer[0] holds at that
			// point; later indices stay opaque.
			writeChunk(trnsChunkName, 1);
		}
		// Saves the frame's offset relative to cursorIndex before srcPos moves. copyFlipped and
		// copyTransposed use energy to place their output.
		energy = srcPos - cursorIndex;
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
			if (depth == 255 && blockSize > 1015)
				blockSize = 1015;
			else if (blockSize > 4087)
				blockSize = 4087;
			remaining -= blockSize;
			if (depth == 255)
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
		Image image;
		// The offset argument is ignored; decoding always starts at index 0 of data.
		return image = Image.createImage(data, 0, length);
	}

	private static void copyFlipped(boolean reverseX, boolean reverseY)
	{
		// Reads the frame from scratchBuffer at energy and writes it into imageBuffer at
		// cursorIndex + energy. Pixels are 4 bytes in RGBA mode and 1 byte when indexed.
		dirty = false;
		int step = 1;
		int rowSkip = 0;
		int dst = cursorIndex + energy;
		int src = energy;
		if (reverseX)
		{
			step = -1;
			// When mirroring horizontally, the write starts at the last pixel of the row and moves
			// left. After each row, rowSkip of 2*width jumps to the end of the next row.
			dst += paused2 ? frameWidth - 1 << 2 : frameWidth - 1;
			if (!reverseY)
				rowSkip = frameWidth << 1;
		}
		if (reverseY)
		{
			// When mirroring vertically, the write starts at the last row. A rowSkip of -2*width
			// moves up one row after the forward pass across the current row. With both flags set,
			// rowSkip stays 0: the write walks backwards from the last pixel.
			dst += paused2 ? frameWidth * (frameHeight - 1) << 2 : frameWidth * (frameHeight - 1);
			if (!reverseX)
				rowSkip = -frameWidth << 1;
		}
		for (int row = 0; row < frameHeight; row++)
		{
			for (int col = 0; col < frameWidth; col++)
			{
				imageBuffer[dst] = scratchBuffer[src];
				if (paused2)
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
			dst += paused2 ? rowSkip << 2 : rowSkip;
		}
	}

	private static void copyTransposed(boolean mirrorX, boolean mirrorY)
	{
		// Output is frameHeight wide, so each source pixel in a row goes stepRow = frameHeight
		// further on, down one output column. colStep then returns to the top of the next column.
		dirty = true;
		int stepRow = frameHeight;
		int colStep = -frameHeight * frameWidth + 1;
		int dst = cursorIndex + energy;
		int src = energy;
		if (mirrorX && mirrorY)
		{
			stepRow = -frameHeight;
			colStep = frameHeight * frameWidth - 1;
			// With both mirrors set, this is a 180-degree-style transpose: the write begins at the
			// last pixel and runs backwards.
			dst += paused2 ? frameWidth * frameHeight - 1 << 2 : frameWidth * frameHeight - 1;
		}
		else if (mirrorX)
		{
			colStep = -frameHeight * frameWidth - 1;
			dst += paused2 ? frameHeight - 1 << 2 : frameHeight - 1;
		}
		else if (mirrorY)
		{
			colStep = frameHeight * frameWidth + 1;
			stepRow = -frameHeight;
			dst += paused2 ? frameHeight * (frameWidth - 1) << 2 : frameHeight * (frameWidth - 1);
		}
		for (int row = 0; row < frameHeight; row++)
		{
			for (int col = 0; col < frameWidth; col++)
			{
				imageBuffer[dst] = scratchBuffer[src];
				if (paused2)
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
			dst += paused2 ? colStep << 2 : colStep;
		}
	}

	// Returns the frame index after the entry matching kind in the group's list
	// (terminated by 15), or the group's first frame index.
	private static int findFrameIndex(int group, int kind)
	{
		int index = animFrames[group + 92];
		if (kind != 0)
		{
			int code;
			// Frame lists hold kind codes ended by 15. A match returns the next index, which is
			// the frame that belongs to that kind. If nothing matches, the index of the terminator
			// is returned.
			while ((code = frameIndices[index]) != 15)
			{
				index++;
				if (code == kind)
					return index;
			}
		}
		return index;
	}

	private static int getImageHeight(int group)
	{
		int index = findFrameIndex(group, 0);
		return images[index].getHeight();
	}

	private static int getImageWidth(int group)
	{
		int index = findFrameIndex(group, 0);
		return images[index].getWidth();
	}

	private static void loadSprite(int group)
	{
		int slot = animFrames[group + 80];
		// Palettes are read once, from resource "p". Each is a count byte read as unsigned, then
		// (length - 1) shorts. If loading fails, inputLocked2 stays false and the next call tries
		// again.
		if (!inputLocked2)
		{
			try
			{
				openResource("p", 0L);
				int count;
				if ((count = inputStream.readByte()) < 0)
					count += 256;
				spriteData = new short[count][];
				for (int pal = 0; pal < count; pal++)
				{
					int length;
					if ((length = inputStream.readByte()) < 0)
						length += 256;
					spriteData[pal] = new short[length];
					for (int e = 1; e < length; e++)
						spriteData[pal][e] = inputStream.readShort();
				}
				inputLocked2 = true;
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
			while (slot < animFrames[80 + (group + 1)])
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
}
