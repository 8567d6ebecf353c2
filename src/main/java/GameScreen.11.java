import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static int[] intBuffer;
    private static int streamPos;
    private static int streamLen;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] rawBuffer = new byte[84868];
    private static byte[] imageBuffer = new byte[84868];
    private static int bitPos;
    private static int bitCount;
    private static int byteCount;
    private static int chunkLength;
    private static int accumulatedDelta;
    private static byte[] resourceData;
    private static byte loadState;
    private static DataInputStream resourceStream;
    private static int[] stateValues = new int[20];
    private static Graphics graphics2;
    private static int[] slotValues = new int[5];
    private static int tickCount;
    private static int frameCount;
    private static int lastTick;
    private static int leftRow;
    private static int leftBoundary;
    private static int rightRow;
    private static int rightBoundary;
    private static int comboCount;
    private static int comboTimer;
    private static int lastComboTime;
    private static short[] cellFlags;
    private static int movesMade;
    private static boolean hintShown;
    private static int hintTime;
    private static int currentScore;
    private static Cell[] cells;
    private static boolean animating;
    private static boolean pendingFlag;
    private static int selectedCell;
    private static boolean animating2;
    private static int cursorRow;
    private static int cursorCol2;
    private static int gridRow;
    private static int gridCol;
    private static int otherRow;
    private static int otherCol;
    private static int boardLeft;
    private static int difficultyLevel;
    private static short[] savedFlags;
    private static int[] cellMap;
    private static int idleTicks;
    private static int bumpUntil;
    private static int idleCounter;
    private static int hintDeadline;
    private static boolean swapPending;
    private static int deadlineTick;
    private static int hintStage;
    private static int levelNumber;
    private static int gameState;
    private static boolean helpShown;

    /**
     * Tests whether swapping cell (pos1, ground) with cell (pos2, item) is a legal move; cells are
     * indexed row * 8 + column. When t is set the hint pair gridRow/gridCol and otherRow/otherCol
     * is recorded.
     */
    private static boolean canSwapTiles(int pos1, int ground, int pos2, int item, boolean t)
    {
        if ((cellFlags[(pos1 << 3) + ground] & 0x10) != 0)
            return false;

        if ((cellFlags[(pos2 << 3) + item] & 0x10) != 0)
            return false;

        // Kinds 1 and 2 can never be swapped, and neither can positions with board flag 0x10.
        if ((cells[(pos1 << 3) + ground].kind == 1) || (cells[(pos1 << 3) + ground].kind == 2))
            return false;

        if ((cells[(pos2 << 3) + item].kind == 1) || (cells[(pos2 << 3) + item].kind == 2))
            return false;

        // A kind of 3 or more makes any swap legal without a colour check, and that cell is stored
        // as the other hint cell.
        if (cells[(pos1 << 3) + ground].kind >= 3)
        {
            if (t)
            {
                gridRow = pos2;
                gridCol = item;
                otherRow = pos1;
                otherCol = ground;
            }

            return true;
        }

        if (cells[(pos2 << 3) + item].kind >= 3)
        {
            if (t)
            {
                gridRow = pos1;
                gridCol = ground;
                otherRow = pos2;
                otherCol = item;
            }

            return true;
        }

        // Swapping two tiles of the same colour changes nothing, so it can never make a line.
        if (cells[(pos1 << 3) + ground].color == cells[(pos2 << 3) + item].color)
            return false;

        boolean found = false;

        // Swap the colours temporarily to test whether the move makes a line of three
        int temp = cells[(pos1 << 3) + ground].color;

        cells[(pos1 << 3) + ground].color = cells[(pos2 << 3) + item].color;
        cells[(pos2 << 3) + item].color = temp;

        // Only the two swapped positions are checked, because a new line of three has to pass
        // through one of them.
        if ((countHorizontal(pos2, item) >= 3) || (countVertical(pos2, item) >= 3))
        {
            found = true;

            if (t)
            {
                gridRow = pos1;
                gridCol = ground;
                otherRow = pos2;
                otherCol = item;
            }
        }
        else if ((countHorizontal(pos1, ground) >= 3) || (countVertical(pos1, ground) >= 3))
        {
            found = true;

            if (t)
            {
                gridRow = pos2;
                gridCol = item;
                otherRow = pos1;
                otherCol = ground;
            }
        }

        // Swaps the colours back, so the board is unchanged on both the true and false paths.
        temp = cells[(pos1 << 3) + ground].color;
        cells[(pos1 << 3) + ground].color = cells[(pos2 << 3) + item].color;
        cells[(pos2 << 3) + item].color = temp;

        return found;
    }

    /**
     * Counts legal swaps up to limit and stops as soon as limit is reached. The first pass checks
     * horizontal neighbours and the second checks vertical ones, 56 pairs each.
     */
    private static int countSwapMatches(int limit, boolean t)
    {
        int count = 0;

        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 7; j++)
            {
                if (canSwapTiles(i, j, i, j + 1, t) && (++count >= limit))
                    return count;
            }

        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 7; j++)
            {
                // The indices are reversed here, so the pair is (j, i) and (j + 1, i), one row
                // below the other.
                if (canSwapTiles(j, i, j + 1, i, t) && (++count >= limit))
                    return count;
            }

        return count;
    }

    /**
     * Steps the swap animation for the pair in gridRow/gridCol and otherRow/otherCol. It returns
     * true while the animation still runs. With active false it clears the moving bit 2 and undoes
     * a pending swap.
     */
    private static boolean onSwapStep(boolean active)
    {
        int pos1 = (gridRow << 3) + gridCol;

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
            startSwap(gridRow, gridCol, otherRow, otherCol);
        else
        {
            int pos2 = (otherRow << 3) + otherCol;

            // After the 500 ms set by startSwap has passed, the tiles are exchanged. swapPending
            // is flipped so that a later call can swap them back.
            if (accumulatedDelta > lastComboTime)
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
     * Begins the 500 ms slide of two tiles. comboCount and comboTimer hold the pixel distance,
     * with the sign chosen so that the tile earlier in row-major order gets the negative delta.
     */
    private static void startSwap(int posY1, int posX1, int posY2, int posX2)
    {
        int pos1 = (posY1 << 3) + posX1;
        int pos2 = (posY2 << 3) + posX2;

        int xd = cells[pos2].posX - cells[pos1].posX;
        int yd = cells[pos2].posY - cells[pos1].posY;

        if ((posY1 < posY2) || ((posY1 == posY2) && (posX1 < posX2)))
        {
            comboCount = -xd;
            comboTimer = -yd;
        }
        else
        {
            comboCount = xd;
            comboTimer = yd;
        }

        // drawTiles interpolates by the fraction (500 - remaining) / 500, so this duration has to
        // match the 500 used there.
        lastComboTime = accumulatedDelta + 500;

        updateTileTimer(pos1, false);
        updateTileTimer(pos2, false);

        cells[pos1].state |= 2;
        cells[pos2].state |= 2;

        pendingFlag = true;
    }

    /**
     * Handles a press on the cursor cell. The first press selects it and a second press on an
     * orthogonal neighbour starts a swap. It returns false when input is blocked or the selection
     * is dropped.
     */
    private static boolean trySelectTile()
    {
        // A hintStage of -1 pushes the deadline 25 s past the current time on every press.
        if (hintStage == -1)
        {
            deadlineTick = accumulatedDelta + 25000;
        }

        if ((gameState != 1) || (checkLevelEnd()) || (idleTicks >= 0))
            return false;

        if ((animating) || (animating2) || (pendingFlag))
            return false;

        if ((cells[(cursorRow << 3) + cursorCol2].state & 0x200) != 0)
            return false;

        if ((cells[(cursorRow << 3) + cursorCol2].kind == 1) || (cells[(cursorRow << 3) + cursorCol2].kind == 2))
            return false;

        if ((cells[(cursorRow << 3) + cursorCol2].state & 0x20) != 0)
            return false;

        // Cells with any of bits 0x40, 0x80 or 0x100 set cannot be picked.
        if ((cells[(cursorRow << 3) + cursorCol2].state & 0x1c0) != 0)
            return false;

        resetCounters();

        gridRow = -1;
        gridCol = -1;

        int pos2 = (cursorRow << 3) + cursorCol2;

        if (selectedCell >= 0)
        {
            int pos1 = selectedCell;

            int selRow = selectedCell / 8;
            int selCol = selectedCell % 8;

            int curRow = cursorRow;
            int curCol = cursorCol2;

            int dRow = curRow - selRow;
            int dCol = curCol - selCol;

            // Only orthogonally adjacent tiles can be swapped
            boolean n = ((dRow == 1 || dRow == -1) && dCol == 0) || ((dCol == 1 || dCol == -1) && dRow == 0);

            // Pressing a cell that is not adjacent only clears the current selection; it does not
            // select the new cell.
            if (!n)
            {
                prepareTile(selectedCell, false);
                cells[selectedCell].state &= -2;
                selectedCell = -1;
                return false;
            }

            // Both cells are reset to plain selected state 1 before startSwap ORs in the moving
            // bit.
            cells[pos2].state = 1;
            cells[pos1].state = 1;

            startSwap(pos1 / 8, pos1 % 8, cursorRow, cursorCol2);

            prepareTile(selectedCell, false);
            selectedCell = -1;
        }
        else
        {
            prepareTile(pos2, true);
            cells[pos2].state |= 1;

            selectedCell = pos2;
        }

        return true;
    }

    /**
     * Sets or clears the selected look of a cell. Kinds 3 to 5 use the bump bit 0x800 with a 500
     * ms bump, and kind 0 switches to the last frame of its colour's 8-frame sprite run.
     */
    private static void prepareTile(int pos, boolean t)
    {
        if ((cells[pos].kind >= 3) && (cells[pos].kind <= 5))
        {
            if (t)
            {
                cells[pos].state |= 0x800;
                bumpUntil = accumulatedDelta + 500;
            }
            else
            {
                cells[pos].state &= -2049;
            }
        }
        else if (cells[pos].kind == 0)
        {
            if (t)
            {
                // Colours 0 to 2 start at sprite 30 and colours 3 and up start at 105, with 8
                // frames each; colour 1, for example, gives base 38 and offset 43.
                cells[pos].offset = (cells[pos].color < 3 ? 30 + cells[pos].color * 8 : 105 + (cells[pos].color - 3) * 8) + 6 - 1;
                cells[pos].timeout = accumulatedDelta + 25;
                cells[pos].state |= 4;
                cells[pos].state &= -4097;
                cells[pos].icon = cells[pos].color < 3 ? 30 + cells[pos].color * 8 : 105 + (cells[pos].color - 3) * 8;
            }
            else
            {
                cells[pos].icon = cells[pos].color < 3 ? 30 + cells[pos].color * 8 : 105 + (cells[pos].color - 3) * 8;
                cells[pos].offset = cells[pos].icon;
                // Clears bits 4 and 0x200.
                cells[pos].state &= -517;
            }
        }
    }

    /**
     * With t false the cell goes back to its base icon. With t true an idle kind-0 cell starts a
     * 180 ms shine (bit 0x1000) once its timeout has passed.
     */
    private static void updateTileTimer(int pos, boolean t)
    {
        if (cells[pos].kind == 0)
        {
            if (!t)
            {
                cells[pos].icon = cells[pos].color < 3 ? 30 + cells[pos].color * 8 : 105 + (cells[pos].color - 3) * 8;

                cells[pos].offset = cells[pos].icon;
                cells[pos].state &= -4097;
            }
            else if (((cells[pos].state & 0x12e6) == 0) && (accumulatedDelta > cells[pos].timeout))
            {
                cells[pos].state |= 0x1000;
                cells[pos].timeout = accumulatedDelta + 180;

                cells[pos].offset = cells[pos].icon;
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
        // cellMap holds 12 entries per tier, and entries 5 and 6 are the gradient colours.
        difficultyLevel = 1 + (levelNumber - 1) / 5;

        if (difficultyLevel <= 1)
        {
            difficultyLevel = 1;
        }

        fillGradient(0, 0, 360, 489, cellMap[(difficultyLevel - 1) * 12 + 5], cellMap[(difficultyLevel - 1) * 12 + 6], 16);
        drawPatternBand(difficultyLevel, 0, 519, 360, 121);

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
            drawSprite(219 + (difficultyLevel - 1), i, 521, 36, 0);
        }
    }

    private static void drawTiles()
    {
        int pos;
        int posY = 172;

        int pic1;

        // Uses the same five-levels-per-tier rule as drawBoardFrame; tier 1 keeps sprite 63.
        int currentLevel = 1 + (levelNumber - 1) / 5;
        if (currentLevel >= 2)
        {
            pic1 = 228 + (currentLevel - 2);
        }
        else
        {
            pic1 = 63;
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
                    int flag = 62 + (cellFlags[pos] & 0x03);

                    // Only a flag value of exactly 1 uses the tier sprite; other values pick 62
                    // plus their low two bits.
                    if (cellFlags[pos] == 1)
                        flag = pic1;

                    drawSprite(flag, curX, posY, 20, 0);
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
                            // The offset shrinks from the full delta to zero over the 500 ms swap.
                            // Negating it afterwards makes the next moving tile, its partner, go
                            // the opposite way.
                            y1 = comboCount * (500 - (lastComboTime - accumulatedDelta)) / 500;
                            y2 = comboTimer * (500 - (lastComboTime - accumulatedDelta)) / 500;

                            // The second tile of the pair moves the opposite way
                            comboCount = -comboCount;
                            comboTimer = -comboTimer;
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
                                y2 = (cells[pos].posY - curY) * (1000 - cells[pos].timeout + accumulatedDelta) / 1000;

                                if (j % 2 == 1)
                                    y2 -= 2;
                            }
                        }
                        else if ((cells[pos].state & 0x20) != 0)
                        {
                            int multiplier;

                            if (gameState == 1)
                            {
                                multiplier = 150 * (curY - cells[pos].posY) / 38;
                            }
                            else
                            {
                                multiplier = 1000;
                            }

                            // multiplier scales the fall. With gameState 1 it is 150 ms per
                            // 38-pixel row, so a tile 76 pixels up uses 300.
                            y1 = (curX - cells[pos].posX) * (cells[pos].timeout - accumulatedDelta) / multiplier;
                            y2 = (curY - cells[pos].posY) * (cells[pos].timeout - accumulatedDelta) / multiplier;

                            if (y2 < 0)
                                y2 = 0;
                        }
                        else if ((cells[pos].state & 0x800) != 0)
                        {
                            y2 = 4 * (500 - (bumpUntil - accumulatedDelta)) / 500;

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
                            int dy = cx + 19 - leftBoundary;

                            if (dy >= 0)
                            {
                                if (dy < 19)
                                    cy -= 3;
                                else if (dy < 38)
                                    cy -= 2;
                                else if (dy < 57)
                                    cy--;
                            }
                            else if (dy > -19)
                                cy -= 3;
                        }

                        if ((i < rightRow) && ((cellFlags[(rightRow - 1 << 3) + j] & 0x10) == 0))
                        {
                            int dy = rightBoundary - (cx + 19);

                            if (dy >= 0)
                            {
                                if (dy < 19)
                                    cy -= 3;
                                else if (dy < 38)
                                    cy -= 2;
                                else if (dy < 57)
                                    cy--;
                            }
                            else if (dy > -19)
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

                        if (cells[pos].icon >= 0)
                        {
                            // The sprite is centred in the 38-pixel cell.
                            int tx = cx + (38 - getSpriteWidth(cells[pos].icon) >> 1);
                            int ty = cy + (38 - getSpriteHeight(cells[pos].icon) >> 1);
                            drawSprite(cells[pos].icon, tx, ty, 20, 0);

                            if ((cells[pos].state & 0x1000) != 0)
                            {
                                int pj = 177 + 3 * cells[pos].color + 3 - 1;

                                int state = cells[pos].timeout - accumulatedDelta;

                                // 181 ms split into 3 frames picks frame 0 to 2, and it counts
                                // down because pj is the last frame.
                                y2 = state * 3 / 181;

                                if (y2 >= 0 && y2 < 3)
                                    drawSprite(pj - y2, tx, ty, 20, 0);

                            }
                        }
                    }
                }

                curX += 38;
                pos++;
            }

            curY += 38;
        }

        if ((gameState == 1) && (gridCol >= 0))
            if (hintDeadline - accumulatedDelta <= 200)
            {
                int tempdX = boardLeft + 4 + gridCol * 38 - 3;
                int tempdY = 172 + gridRow * 38 - 3;

                drawSprite(idleCounter, tempdX, tempdY, 20, 0);
            }

        // Sparkles are drawn across the flagged cells one after another, spaced 5000 / count ms
        // apart with a cap of 500. hintShown stays true while any sparkle is still playing.
        if ((hintShown) && (currentScore > movesMade))
        {
            hintShown = false;

            pos = hintTime;

            int tempdY = 172;
            int posi = 0;

            int count = currentScore - movesMade;
            int duration = 1000;

            if (count == 1)
                duration += 1000;

            // count is above 0 here because currentScore is greater than movesMade.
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
                            drawSparkle(accumulatedDelta - pos, x, tempdY);

                            hintShown = true;
                        }

                        pos += offset;
                    }

                    x += 38;
                    posi++;
                }

                tempdY += 38;
            }
        }
    }

    /**
     * Within each second one spark runs down and then right over 74 steps while the other mirrors
     * it from the opposite corner; its frame is 2 ahead.
     */
    private static void drawSparkle(int timeoutCur, int posX, int posY)
    {
        int phase = timeoutCur % 1000;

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
     * The level is clamped to 1..7 so the cellMap index stays inside its 7 rows of 12.
     */
    private static void drawLevelGradient(int level, int x, int height)
    {
        if (level <= 1)
            level = 1;

        if (level > 7)
            level = 7;

        fillGradient(0, 0, 360, height, cellMap[(level - 1) * 12 + 5], cellMap[(level - 1) * 12 + 6], height / 8);
    }

    private static void drawPatternBand(int level, int nm, int top, int width, int h1)
    {
        if (level <= 1)
            level = 1;

        if (level > 7)
            level = 7;

        int curDist = 212 + (level - 1);

        if (helpShown)
        {
            int tileW = getSpriteWidth(curDist);
            int tileH = getSpriteHeight(curDist);

            for (int i = top; i < top + h1; i += tileH)
                for (int j = 0; j < 360; j += tileW)
                {
                    drawSprite(curDist, j, i, 20, 0);
                }
        }
        else
        {
            fillGradient(0, top, 360, h1, 0x00FFEBD3, 0x00F0C984, 8);
        }
    }

    /**
     * Draws the left caps, then the middle pieces needed to fill width minus 144 rounded up and
     * centred, then the right caps anchored at their right edge.
     */
    private static void drawPanel(int nm, int y, int width, int h)
    {
        int middle = width - 72 - 72;
        int scaleCount = (middle + 72 - 1) / 72;
        int dw = 72;
        int dh = 72;

        for (int i = 0; i < h; i += dh)
        {
            drawSprite(0, nm, y + i, 20, 0);
        }

        for (int i = 0; i < h; i += dh)
        {
            int tempX = width - (scaleCount * dw);
            tempX >>= 1;

            for (int t = 0; t < scaleCount; t++)
            {
                drawSprite(2, nm + tempX, y + i, 20, 0);

                tempX += dw;
            }
        }

        for (int i = 0; i < h; i += dh)
        {
            drawSprite(1, nm + width, y + i, 24, 0);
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
    private static void fillGradient(int x, int y, int width, int h, int colorFrom, int colorTo, int step)
    {
        if (h <= 0)
            return;

        // The band count is kept in 1..h so the band height h / step is never zero and the 256 /
        // step divisor stays valid.
        if (step <= 0)
            step = 1;

        if (step > h)
            step = h;

        // With h 489 and 16 bands each band is 30 pixels high and the blend weight rises by 16 per
        // band.
        int _step = h / step;
        int c = 256 / step;
        int end_y = y + h;

        for (int i = 0, i2 = 0; i < step - 1; i++, i2 += c, y += _step)
        {
            // Red and blue are blended together in the 0x00FF00FF lanes and green alone, each
            // weighted by i2 out of 256; the >> 8 drops the weight scale and the masks stop
            // carries between channels.
            graphics2.setColor(((((colorFrom & 0x00FF00FF) * (256 - i2) + (colorTo & 0x00FF00FF) * i2) & 0xFF00FF00) | ((((colorFrom & 0x0000FF00) * (256 - i2) + (colorTo & 0x0000FF00) * i2) & 0x00FF0000))) >> 8);

            graphics2.fillRect(x, y, width, _step);
        }

        // The last band always takes colorTo and runs to end_y, so rows lost to integer division
        // in h / step are still filled.
        graphics2.setColor(colorTo);

        graphics2.fillRect(x, y, width, end_y - y);
    }
}
