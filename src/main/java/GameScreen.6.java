import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

	private static int[] tableData;
	private static int counter;
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] resourceBuffer = new byte[84868];
	private static int bufferPos;
	private static int bufferLength;
	private static boolean initialized = false;
	private static int frameCount;
	private static Font titleFont = Font.getFont(64, 1, 16);
	private static int gameState;
	private static int lastTime;
	private static int elapsedTime;
	private static int currentTime;
	private static byte[] saveData;
	private static boolean keyLocked;
	private static boolean doRedraw;
	private static DataInputStream resourceStream;
	private static String[] gameStrings = new String[102];
	private static Graphics graphics2;
	private static boolean displayInstantly;
	private static boolean timerHelp;
	private static GameScreen instance;
	private static String currentText;
	private static short[] glyphRuns = new short[1200];
	private static short[] lineHeight_2 = new short[200];
	private static short[] iconRuns = new short[80];
	private static int glyphCount;
	private static int hoverIndex;
	private static int levelIndex;
	private static int animPhase;
	private static int markerSpacing;
	private static int maxDrawn;
	private static int baseX;
	private static int originX;
	private static int layoutMode;
	private static int maxScroll;
	private static int fontSize;
	private static int availWidth;
	private static int boxHeight;
	private static String titleText;
	private static boolean wrapText;
	private static int drawX;
	private static int drawY;
	private static int drawW;
	private static int drawH;
	private static int cellRow;
	private static int cellCol;
	private static int maxLineWidth;
	private static int cellX;
	private static int currentIndex;
	private static boolean layoutReady;
	private static boolean returnQuestion = false;
	private static Command _cmdAsk;
	private static Random rgen;
	private static int[] allyEnemySummonHP;
	private static int helpId;
	private static int helpFlags;
	private static int diffHalfTargetHelpWidthStartX;
	private static int diffHalfTargetHelpWidthStartY;
	private static int yTarget;
	private static int endTime;
	private static int direction;
	private static int helpDelayEnd;
	private static int helpStartX;
	private static int helpStartY;
	private static int helpStartTime;
	private static int startX;
	private static int progressLevel;
	private static int timerLevel;
	private static int timerJump;
	private static boolean nextSelIcon;

	// Breaks text into glyph runs and inline icons that fit the given width.
	// Characters 0x14-0x16 switch the alignment, 0x19 and 0x1C followed by "<id>:" embed a sprite.
	private static void readUiText(int x, int font, String text, int width, int height, boolean remember, boolean centered)
	{
		currentIndex = 0;
		animPhase = 0;
		int startTime = (int) System.currentTimeMillis();
		layoutReady = false;
		if(remember)
		{
			originX = x;
			fontSize = font;
			availWidth = width;
			boxHeight = height;
			titleText = text;
			wrapText = centered;
		}
		baseX = x;
		currentText = null;
		currentText = text;
		markerSpacing = height;
		glyphCount = 0;
		levelIndex = 0;
		maxLineWidth = 0;
		int idx_glyph = 0;
		int idx_text = 0;
		int itemX = 0;
		int yPos = 0;
		int lineHeight = getFontHeight(font);
		int spaceWidth = getTextWidth(font, " ");
		int maxH = 0;
		int currentAlignment = centered ? 2 : 0;
		lineHeight_2[0] = 0;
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
			if((!displayInstantly || !timerHelp && displayInstantly) && (int) (System.currentTimeMillis() - startTime) > 250)
			{
				doRedraw = true;
				waitForPaint();
				startTime = (int) System.currentTimeMillis();
			}
			char c = text.charAt(idx_text);
			idx_text++;
			boolean smallPause = false;
			boolean check = false;
			switch(c)
			{
			case '\n':
				if(yPos < maxY - maxH)
				{
					yPos = maxY - maxH;
				}
				maxY = -1;
				smallPause = true;
				check = true;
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
					smallPause = true;
				}
				// Right- or centre-aligned text pending before a switch away from that alignment
				// is closed as a segment, so it is shifted before the new alignment starts.
				if(currentAlignment == 2 && nextAlignment != 2 && currentX > xLeftWord)
				{
					smallPause = true;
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
						smallPause = true;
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
						smallPause = true;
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
						smallPause = true;
						check = true;
						for(int d = lineHeight; d < frameHeight; d += lineHeight)
						{
							lineHeight_2[lineIndex] = (short) (yPos + d);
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
				smallPause = true;
				check = true;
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
				// lastWordWidth is the full usable row width, which decides whether a word can fit
				// on a fresh line.
				int lastWordWidth = baseLimit - baseLeft;
				for(; idx_text <= textLimit; idx_text++)
				{
					int nextChar;
					// Any control character from 0x13 to 0x1C ends a word, as does whitespace or
					// the end of text (-1).
					if((nextChar = idx_text == textLimit ? -1 : (int) text.charAt(idx_text)) == ' ' || nextChar == '\n' || nextChar == '\t'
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
								if(nextChar == ' ' && wordWidth - runWidth < lastWordWidth)
								{
									joinWords = true;
								}
								break;
							}
							// The word fits a full row but not the rest of this one, so the line
							// is ended without consuming it.
							if(remainingSpace < lastWordWidth && wordWidth < lastWordWidth)
							{
								idx_text = startWordIndex;
								smallPause = true;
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
								if(scanWidth < lastWordWidth)
								{
									smallPause = true;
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

				if(!smallPause)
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
						smallPause = true;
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
				smallPause = true;
			}
			if(alignmentChanged || smallPause)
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
			if(smallPause)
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
				lineHeight_2[lineIndex] = (short) yPos;
				lineIndex++;
			}
		}
		// Break entries continue below the last line until a flowing sprite has ended, so its full
		// height stays reachable.
		while(yPos <= maxY)
		{
			yPos += lineHeight;
			lineHeight_2[lineIndex] = (short) yPos;
			lineIndex++;
		}

		maxDrawn = yPos;
		glyphCount = idx_glyph;
		hoverIndex = iconFrameIdx;
		animPhase = lineIndex;
		// first line from which the rest of the text fits into the height
		while(lineIndex > 1)
		{
			lineIndex--;
			if(lineHeight_2[animPhase - 1] - lineHeight_2[lineIndex - 1] > height)
			{
				lineIndex++;
				break;
			}
		}
		levelIndex = lineIndex;
		layoutReady = true;
		doRedraw = false;
	}


	private static void drawUiTextGivenVars(int paintState, int startX, int startY, int textBlock)
	{
		if(!layoutReady)
		{
			return;
		}
		int prevColor = graphics2.getColor();
		// textBlock indexes lineHeight_2, so it selects the scroll offset in pixels.
		int lineTop = (short) lineHeight_2[textBlock];
		for(int j = 0; j < glyphCount; j += 6)
		{
			int ypos;
			// Runs are ordered by y. The first run below the visible height stops the loop, while
			// runs above it are skipped.
			if((ypos = ((int) glyphRuns[j + 3]) - lineTop) < 0 || ypos > markerSpacing - glyphRuns[j + 5])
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
			drawText(paintState, currentText.substring(start, start + length), xPos, ypos, Graphics.TOP | Graphics.LEFT);
		}

		for(int j = 0; j < hoverIndex; j += 4)
		{
			int ypos;
			if((ypos = ((int) iconRuns[j + 2]) - lineTop) < -iconRuns[j + 3] || ypos >= markerSpacing)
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
			int curX = xPos;
			short curId = frameId;
			int curY = ypos;
			// Sprite blocks are drawn only when their top is at or below 137 and their bottom
			// above 600.
			if(curY < 137)
			{
			}
			else if((curY + (spriteSize(curId) & 0xffff)) >= 600)
			{
			}
			else if(curId == 2)
			{
				if(timerLevel < elapsedTime)
				{
					timerLevel = elapsedTime + 4000;
					// timerJump toggles between 0 and 1 every 4000 ms.
					timerJump = 1 - timerJump & 1;
				}
				for(int ii = 0; ii < 2; ii++)
				{
					for(int jj = 0; jj < 3; jj++)
					{
						drawSprite(63, 123 + jj * 38, curY + ii * 38, 20, 0);
					}

				}

				int remTimer;
				// The stone offset is 0 for the first second of a cycle, rises linearly to 38 over
				// the next second, then stays at 38.
				int jumpDy = (remTimer = timerLevel - elapsedTime) >= 3000 ? 0 : remTimer < 2000 ? 38 : 38 * (3000 - remTimer) / 1000;
				int stoneFrame1 = timerJump >= 3 ? 105 + 8 * (timerJump - 3) : 30 + 8 * timerJump;
				int stoneFrame2 = 1 - timerJump >= 3 ? 105 + 8 * ((1 - timerJump) - 3) : 30 + 8 * (1 - timerJump);
				if(remTimer > 1000)
				{
					drawSprite(stoneFrame1, 123, curY, 20, 0);
					drawSprite(stoneFrame1, 161, (curY + 38) - jumpDy, 20, 0);
					drawSprite(stoneFrame1, 199, curY, 20, 0);
				}
				drawSprite(46, 123, curY + 38, 20, 0);
				drawSprite(stoneFrame2, 161, curY + jumpDy, 20, 0);
				drawSprite(46, 199, curY + 38, 20, 0);
			}
			else if(curId == 3)
			{
				drawSprite(63, curX, curY, 20, 0);
				drawSprite(66, curX, curY, 20, 0);
			}
			else if(curId == 4)
			{
				drawSprite(63, curX, curY, 20, 0);
				drawSprite(65, curX, curY, 20, 0);
			}
			else if(curId == 5)
			{
				drawSprite(63, curX, curY, 20, 0);
				drawSprite(67, curX, curY, 20, 0);
			}
			else if(curId == 6)
			{
				drawSprite(17, curX, curY, 20, 0);
				drawSprite(18, curX + 38, curY, 20, 0);
			}
			else if(curId == 7)
			{
				int bx = curX;
				int by;
				drawSprite(62, bx, by = curY + 38, 20, 0);
				drawSprite(62, curX + 38, by, 20, 0);
				drawSprite(62, curX + 76, by, 20, 0);
				by -= 38;
				drawSprite(62, bx, by, 20, 0);
				drawSprite(63, curX + 38, by, 20, 0);
				drawSprite(62, curX + 76, by, 20, 0);
				bx = curX + 38;
				drawScorePopup(elapsedTime, bx, by);
			}
			else if(curId == 1)
			{
				int bx = 85;
				for(int idx = 0; idx < 5; idx++)
				{
					drawSprite(63, bx, curY, 20, 0);
					if(idx >= 4)
					{
						drawSprite(46, bx, curY, 20, 0);
					}
					else if(idx == 2)
					{
						drawSprite(38, bx, curY, 20, 0);
					}
					else
					{
						drawSprite(30, bx, curY, 20, 0);
					}
					if(idx == 3)
					{
						// The animation cycles through frames 54 to 61, each shown for 200 ms.
						int needId = 54 + (elapsedTime / 200) % 8;
						drawSprite(needId, bx - 3, curY - 3, 20, 0);
					}
					bx += 38;
				}

			}
		}

		graphics2.setColor(prevColor);
	}


	// Lays out text inside a padded box and, depending on the align bits, fits the box to the text.
	private static void displayText(int style, String line, int x, int y, int w, int h, int padX, int padY, int align, boolean boxed)
	{
		// The box is laid out at its inner size, which is the outer size minus padding on both
		// sides.
		layoutList(style, line, w - (padX << 1), h - (padY << 1), true);
		drawX = x + padX;
		drawY = y + padY;
		drawW = w - (padX << 1);
		drawH = h - (padY << 1);
		cellRow = drawX;
		cellCol = drawY;
		int msg_h;
		if((msg_h = maxDrawn) < drawH)
		{
			// Text shorter than the box is centred vertically.
			cellCol += drawH - msg_h >> 1;
		}
		if(align != 0)
		{
			if(layoutMode == 1)
			{
				int slackY = h - (padY << 1) - msg_h;
				// Align bits 4 and 8 shrink the box height to the text and place it at the bottom
				// (4), the top (8) or the centre (both). This only happens when layoutMode is 1.
				if((align & 4) != 0 && (align & 8) != 0)
				{
					drawY += slackY >> 1;
					drawH -= slackY;
				}
				else if((align & 4) != 0)
				{
					cellCol = drawY + drawH - msg_h;
					drawY = cellCol;
					drawH = msg_h;
				}
				else if((align & 8) != 0)
				{
					cellCol = drawY;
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
		cellX = style;
		currentIndex = 0;
	}

	// Moves the scroll position one step; returns false when it is already at the limit.
	private static boolean scrollText(int key)
	{
		if(key == 2 && ++currentIndex > maxScroll)
		{
			currentIndex = maxScroll;
			return false;
		}
		if(key == 4 && --currentIndex < 0)
		{
			currentIndex = 0;
			return false;
		}
		return true;
	}


	private static String askUser(String configName, String returnLevels, int type, int extra)
	{
		returnQuestion = true;
		// TextBox with a maximum of 8 characters and constraint 0 (ANY).
		TextBox configBox = new TextBox(configName, returnLevels, 8, 0);
		_cmdAsk = new Command(gameStrings[40], 4, 0);
		configBox.addCommand(_cmdAsk);
		configBox.setCommandListener(instance);
		SmallLauncher.display.setCurrent(configBox);
		// wait until the command listener notifies _cmdAsk
		try
		{
			synchronized(_cmdAsk)
			{
				// Blocks the calling thread. The listener must call notify on _cmdAsk, otherwise
				// this never returns.
				_cmdAsk.wait();
			}
		}
		catch(InterruptedException e)
		{
			returnQuestion = false;
			return "";
		}
		SmallLauncher.display.setCurrent(instance);
		returnQuestion = false;
		_cmdAsk = null;
		resetKeyStates();
		return configBox.getString();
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


	// Summon slots hold 9 ints each; a negative first entry marks a free slot.
	private static void initSummons()
	{
		if(allyEnemySummonHP == null)
		{
			allyEnemySummonHP = new int[72];
		}
		for(int i = 0; i < 8; i++)
		{
			allyEnemySummonHP[i * 9] = -1;
		}
	}


	private static void drawSummons(int layers)
	{
		for(int i = 0; i < 8; i++)
		{
			// The low 4 bits of field 6 select the draw layer, and bit 0x100 requests flag 4 when
			// drawing.
			if(allyEnemySummonHP[i * 9] >= 0 && layers == (allyEnemySummonHP[i * 9 + 6] & 0xf))
			{
				// Field 2 holds a fixed-point position with 18 fraction bits, scaled by the
				// 38-pixel cell size.
				int nx = startX + (allyEnemySummonHP[i * 9 + 2] * 38 >> 18);
				int flags = 0;
				if((allyEnemySummonHP[i * 9 + 6] & 0x100) != 0)
				{
					flags = 4;
				}
				drawSprite(allyEnemySummonHP[i * 9], nx, allyEnemySummonHP[i * 9 + 3], 3, flags);
			}
		}
	}


	/**
	* Opens the help popup for a string, optionally pointing at a position.
	*
	* @param type Index of the help string.
	*/
	private static void initSelDialog(int type, boolean fkey, int pointX, int pointY)
	{
		if(!setDataInt(type))
		{
			return;
		}
		helpDelayEnd = currentTime + 1000;
		helpId = type;
		int targetHelpWidth = 168;
		int maxStartTime = 312;
		int size = 15;
		diffHalfTargetHelpWidthStartX = -255;
		diffHalfTargetHelpWidthStartY = -255;
		helpStartX = pointX;
		helpStartY = pointY;
		if(fkey)
		{
			// 320 is half of the 640-pixel screen height.
			if(pointY < 320)
			{
				// point is in the upper half: box goes below it
				if(pointY < 55)
				{
					direction = 5;
					diffHalfTargetHelpWidthStartY = pointY + 38;
					yTarget = 19;
					pointY += 56;
				}
				else
				{
					direction = 0;
					yTarget = -19;
					diffHalfTargetHelpWidthStartY = pointY - 36;
				}
				targetHelpWidth = pointY + 38;
				maxStartTime = 640 - targetHelpWidth - 20;
				diffHalfTargetHelpWidthStartX = pointX - 4;
				size = 11;
			}
			else
			{
				// point is in the lower half: box goes above it
				if((pointY + 38 + 19 + 36) > 640)
				{
					direction = 0;
					yTarget = -19;
					diffHalfTargetHelpWidthStartY = pointY - 36;
					pointY -= 56;
				}
				else
				{
					direction = 5;
					diffHalfTargetHelpWidthStartY = pointY + 38;
					yTarget = 19;
				}
				targetHelpWidth = 0;
				maxStartTime = pointY;
				diffHalfTargetHelpWidthStartX = pointX - 4;
				size = 15;
			}
			endTime = currentTime + 1000;
		}
		// The available height is rounded down to whole font lines, then 22 pixels are added for
		// padding.
		int charCount = (maxStartTime + 1) / getFontHeight(0);
		int helpHeight = charCount * getFontHeight(0) + 22;
		String s = gameStrings[type];
		// The width is clamped to 312..624 pixels, and its left edge is clamped to 0.
		helpStartTime = 2 * (310 - (startX + 156));
		if(helpStartTime > 624)
		{
			helpStartTime = 624;
		}
		if(helpStartTime < 312)
		{
			helpStartTime = 312;
		}
		int ltmp;
		if((ltmp = startX + 156 - (helpStartTime >> 1)) < 0)
		{
			ltmp = 0;
		}
		// Keeps the box bottom at or above 611 pixels.
		if((targetHelpWidth + helpHeight) > 611)
		{
			helpHeight = 609 - targetHelpWidth + 2;
		}
		displayText(0, s, ltmp, targetHelpWidth, helpStartTime, helpHeight, 11, 11, size, true);
		nextSelIcon = false;
		setState(10);
	}

	// Stores the current help string as seen; help ids start at 91.
	private static void markHelpSeen()
	{
		if(helpId == 91)
		{
			storeRecord(false);
		}
		// Help id 91 maps to bit 0, so ids 91 through 106 fit the 16 flag bits kept in
		// saveData[7..8].
		int bit = 1 << helpId - 91;
		helpFlags |= bit;
		saveData[7] = (byte) helpFlags;
		saveData[8] = (byte) (helpFlags >> 8);
		writeSaveData();
		helpFlags |= 1 << helpId - 91;
		helpId = -1;
	}

	private static void loadHelpFlags(boolean reset)
	{
		if(reset)
		{
			helpFlags = 0;
			saveData[7] = 0;
			saveData[8] = 0;
			writeSaveData();
			return;
		}
		// The two save bytes are combined little-endian into the 16-bit flag set.
		helpFlags = saveData[8] << 8 & 0xff00 | saveData[7] & 0xff;
		// Before progress 6 and 8 respectively, the flags for help ids 100 and 99 are cleared, so
		// those hints show again.
		if(progressLevel <= 5)
		{
			helpFlags &= ~0x200;
		}
		if(progressLevel <= 7)
		{
			helpFlags &= ~0x100;
		}
	}

	// True when help is enabled and the help string has not been seen yet.
	private static boolean setDataInt(int type)
	{
		// saveData[6] non-zero enables help.
		if(saveData[6] != 0 && (helpFlags & 1 << type - 91) == 0)
		{
			return true;
		}
		return false;
	}
}
