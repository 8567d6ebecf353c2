import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static int[] rgbData;
    private static int dataOffset;
    private static int dataLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] resourceData = new byte[84868];
    private static int resourceSize;
    private static byte[] pngBuffer = new byte[84868];
    private static Image[] images = new Image[317];
    private static int imageCount;
    private static Font font = Font.getFont(64, 1, 16);
    private static int currentScreen = -1;
    private static int screenTimer;
    private static int frameCount;
    private static int lastTick;
    private static int accumulatedDelta;
    private static int tickDelta;
    private static byte[] settings;
    private static short[] textOffsets;
    private static int[] colors;
    private static byte language;
    private static int pointerX;
    private static int pointerY;
    private static String[] langTab = new String[102];
    private static boolean[] unlocked = new boolean[20];
    private static int[] scores = new int[5];
    private static int keyState;
    private static int pressedKey;
    private static int menuIndex;
    private static int menuCount;
    private static int scrollOffset;
    private static int scrollTarget;
    private static short[] scoreTable = new short[80];
    private static int scoreValue;
    private static int scoreShown;
    private static int[] flags;
    private static int timeLimit;
    private static int timeElapsed;
    private static boolean boardIdle;
    private static boolean boardLocked;
    private static int bonusProgress;
    private static int bonusTimer;
    private static String statusText;
    private static int selectedFirst;
    private static int selectedSecond;
    private static int swapLockUntil;
    private static short[] boardCells;
    private static int clearedCount;
    private static int reminderTime;
    private static int pendingSpecials;
    private static int spawnInterval;
    private static boolean spawnStarted;
    private static boolean introPending;
    private static int spawnTime;
    private static boolean halfwayReached;
    private static int halfwayTime;
    private static int targetCount;
    private static Cell[] scenePos;
    private static boolean fallingPending;
    private static boolean screenSaveCol;
    private static int selectedCell;
    private static boolean trackAnimationStart;
    private static boolean checkMatches;
    private static int cursorRow;
    private static int cursorCol;
    private static int hintFrom;
    private static int hintTo;
    private static int boardLeft;
    private static int currentCheckPoint;
    private static short[] levelData;
    private static int goalTotal;
    private static int primaryGoal;
    private static int secondaryGoal;
    private static int lastBonusTime;
    private static int comboLevel;
    private static int comboScore;
    private static int shuffleCount;
    private static int chainCount;
    private static int pulseTime;
    private static int lastSpecialCell;
    private static int hintTime;
    private static int idleFrame;
    private static int idleAnimTime;
    private static boolean showLandingEffect;
    private static int effectCell;
    private static int sweepTime;
    private static int sweepStep;
    private static int sweepCount;
    private static int minColumn;
    private static int maxColumn;
    private static int level;
    private static int gameState;

    private static void tickPointer()
    {
        if (isFlagSet(57))
        {
            int offsetX = pointerX - (boardLeft + 4);
            int offsetY;
            int cell;
            // Board cells are 38 px squares starting 4 px right of boardLeft and at y = 172; cell
            // = row * 8 + col. For example, a touch at offset (80, 45) lands in row 1, col 2,
            // giving cell 10. A touch left of or above the board gives a negative offset, but it
            // is only dropped when the sum goes below 0, so a point just off the left edge still
            // maps to some cell.
            if ((cell = ((offsetY = pointerY - 172) / 38 << 3) + offsetX / 38) >= 0 && cell < 64)
                updateTileTimer(cell, true);
        }
        else
        {
            // Without pointer input, the highlighted tile follows the keypad cursor.
            updateTileTimer((cursorRow << 3) + cursorCol, true);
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
            while (row >= 1)
            {
                // Steps past 7 start below the board, so only the cells inside the 8 x 8 grid are
                // touched.
                if (row < 8 && col < 8)
                    updateTileTimer((row << 3) + col, true);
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
     * order: 0x20 dropping in, 0x02 swapping, 0x80 settled, 0x40 removing, 0x10 fading, 0x100
     * waiting removal, 0x400 special reveal, then plain idle animation. Board-wide actions
     * (shuffle, removals, drop, settle) are then chosen from what the loop saw.
     */
    private static void updateCells()
    {
        boolean waitingRemoval = false;
        boolean cellsChanged = false;
        boolean shuffleStepDone = false;
        int settledCount = 0;
        int firstSwapped = -1;
        trackAnimationStart = false;
        screenSaveCol = false;
        if (accumulatedDelta > pulseTime)
            pulseTime = accumulatedDelta + 500;
        for (int cell = 0; cell < 64; cell++)
        {
            // scenePos[cell].x holds the absolute time the cell's current phase ends, so remaining
            // is negative once that time has passed.
            int remaining = scenePos[cell].x - accumulatedDelta;
            if ((scenePos[cell].nextFire & 0x20) != 0)
            {
                if (remaining < 0)
                {
                    scenePos[cell].nextFire &= ~0x20;
                    // Types 3 to 5 keep their timer after landing so their special animation keeps
                    // ticking.
                    if (scenePos[cell].elemType < 3 || scenePos[cell].elemType > 5)
                    {
                        if ((scenePos[cell].nextFire & 4) == 0)
                            scenePos[cell].x = 0;
                        if (scenePos[cell].elemType >= 1 && scenePos[cell].elemType <= 2)
                            openPanel(95, true, boardLeft + 4 + cell % 8 * 38, 172 + cell / 8 * 38);
                    }
                }
                else
                {
                    fallingPending = true;
                }
            }
            else
            if ((scenePos[cell].nextFire & 2) != 0)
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
                        if ((scenePos[cell].nextFire & 1) != 0)
                        {
                            chainCount = 0;
                            lastSpecialCell = -1;
                            checkMatches = false;
                            int row1 = cell / 8;
                            int col1 = cell % 8;
                            int row2 = firstSwapped / 8;
                            int col2 = firstSwapped % 8;
                            scenePos[cell].nextFire = 8192;
                            scenePos[firstSwapped].nextFire = 8192;
                            int type1 = scenePos[cell].elemType;
                            int type2 = scenePos[firstSwapped].elemType;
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
                                    || (scenePos[(row1 << 3) + col1].nextFire & 0x1c0) == 0 && (scenePos[(row2 << 3) + col2].nextFire & 0x1c0) == 0))
                            {
                                // Setting state 2 without bit 1 swaps the pair back on a later
                                // frame, and that return is not checked again.
                                scenePos[cell].nextFire = 2;
                                scenePos[firstSwapped].nextFire = 2;
                                swapLockUntil = accumulatedDelta + 500;
                                screenSaveCol = true;
                                firstSwapped = -1;
                            }
                        }
                        else
                        {
                            scenePos[cell].nextFire = 0;
                            scenePos[firstSwapped].nextFire = 0;
                            selectedFirst = 0;
                            selectedSecond = 0;
                            swapLockUntil = 0;
                        }
                    }
                }
                else
                {
                    screenSaveCol = true;
                }
            }
            else
            if ((scenePos[cell].nextFire & 0x80) != 0)
            {
                settledCount++;
                int pending;
                // Stored in the high byte of boardCells is a pending tile kind. It is applied only
                // when no particles are alive, so the new tile does not appear under a running
                // effect.
                if (!hasParticles() && (pending = boardCells[cell] >> 8) != 0)
                {
                    initCell(cell, pending);
                    cellsChanged = true;
                    boardCells[cell] &= 0xff;
                }
            }
            else
            if ((scenePos[cell].nextFire & 0x40) != 0)
            {
                trackAnimationStart = true;
                if (accumulatedDelta >= scenePos[cell].x)
                {
                    openPanel2(cell, (scenePos[cell].nextFire & 0x4000) != 0);
                    // Clears both the removal bit and bit 0x4000 in one step, then marks the cell
                    // settled.
                    scenePos[cell].nextFire &= ~0x4040;
                    scenePos[cell].nextFire |= 0x80;
                    settledCount++;
                    if (scenePos[cell].elemType == 0 && showLandingEffect)
                    {
                        openPanel(92, true, boardLeft + 4 + cell % 8 * 38, 172 + cell / 8 * 38 - 19);
                        showLandingEffect = false;
                    }
                }
                else
                if (scenePos[cell].elemType < 1 || scenePos[cell].elemType > 2)
                {
                    // first animation frame of the tile's colour
                    int base = scenePos[cell].levelIdx < 3 ? 30 + 8 * scenePos[cell].levelIdx : 105 + 8 * (scenePos[cell].levelIdx - 3);
                    if ((scenePos[cell].nextFire & 0x4000) != 0)
                    {
                        // A 0x4000 removal takes 400 ms. The first 200 ms shows two frames with a
                        // particle burst, and in the last 200 ms the tile is hidden (frame -1).
                        if (remaining < 200)
                        {
                            scenePos[cell].frame = -1;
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
                                scenePos[cell].frame = base + 6 + step;
                        }
                    }
                    else
                    {
                        int step;
                        if ((step = 2 * (200 - remaining) / 200) >= 0 && step < 2)
                            scenePos[cell].frame = base + 6 + step;
                    }
                }
            }
            else
            if ((scenePos[cell].nextFire & 0x10) != 0)
            {
                if (remaining <= 0)
                {
                    scenePos[cell].nextFire = 512;
                }
                else
                if (scenePos[cell].elemType < 1 || scenePos[cell].elemType > 2)
                {
                    int base = scenePos[cell].levelIdx < 3 ? 30 + 8 * scenePos[cell].levelIdx : 105 + 8 * (scenePos[cell].levelIdx - 3);
                    base += 6;
                    // The fade runs over 1000 ms across two frames. When step reaches 2, the fade
                    // is over and the cell moves to state 512.
                    int step = 2 * (1000 - remaining) / 1000;
                    scenePos[cell].frame = base + step;
                    if (step >= 2)
                        scenePos[cell].nextFire = 512;
                }
            }
            else
            if ((scenePos[cell].nextFire & 0x100) != 0)
            {
                waitingRemoval = true;
            }
            else
            if ((scenePos[cell].nextFire & 0x400) != 0)
            {
                cellsChanged = true;
                if (remaining <= 0)
                {
                    // Counts frame down to word and only then finishes the reveal. The frame and
                    // range go back to the idle animation of the tile's colour.
                    if (scenePos[cell].frame-- == scenePos[cell].word)
                    {
                        scenePos[cell].nextFire &= ~0x400;
                        scenePos[cell].frame = scenePos[cell].levelIdx < 3 ? 30 + 8 * scenePos[cell].levelIdx : 105 + 8 * (scenePos[cell].levelIdx - 3);
                        scenePos[cell].word = scenePos[cell].frame + 6 - 1;
                        int panel = -1;
                        if (scenePos[cell].elemType == 3)
                        {
                            panel = 94;
                        }
                        else
                        if (scenePos[cell].elemType == 4)
                        {
                            panel = 93;
                        }
                        else
                        if (scenePos[cell].elemType == 5)
                        {
                            panel = 98;
                            if (!isPanelAvailable(98))
                                panel = -1;
                            // If panel 98 is not available, a message is shown in its place.
                            if (panel <= 0)
                                showMessage(langTab[77], 0x50c306, 5000);
                        }
                        if (panel >= 0)
                            openPanel(panel, true, boardLeft + 4 + cell % 8 * 38, 172 + cell / 8 * 38);
                    }
                    // Each frame of the reveal countdown lasts 100 ms.
                    scenePos[cell].x = accumulatedDelta + 100;
                }
            }
            else
            if (scenePos[cell].x != 0 && (scenePos[cell].nextFire & 0x20) == 0 && remaining <= 0)
            {
                if ((scenePos[cell].nextFire & 4) != 0)
                    scenePos[cell].x = accumulatedDelta + 100;
                else
                if (scenePos[cell].elemType >= 3)
                    scenePos[cell].x = accumulatedDelta + 100;
                // When the post-increment passes word, the idle animation loops back to the first
                // frame of the colour.
                if ((scenePos[cell].elemType < 1 || scenePos[cell].elemType > 2) && scenePos[cell].frame++ >= scenePos[cell].word)
                {
                    int base = scenePos[cell].levelIdx < 3 ? 30 + 8 * scenePos[cell].levelIdx : 105 + 8 * (scenePos[cell].levelIdx - 3);
                    if ((scenePos[cell].nextFire & 0x1000) != 0)
                    {
                        updateTileTimer(cell, false);
                        scenePos[cell].x = accumulatedDelta + 4000;
                    }
                    else
                    if (scenePos[cell].elemType == 0 && (scenePos[cell].nextFire & 4) == 0)
                    {
                        scenePos[cell].x = 0;
                        scenePos[cell].word = scenePos[cell].frame;
                        // The first plain tile to finish its idle loop while shuffleCount is 0
                        // ends the shuffle, which asks for a fresh match check.
                        if (shuffleCount == 0)
                        {
                            shuffleCount = -1;
                            checkMatches = true;
                        }
                    }
                    scenePos[cell].frame = base;
                }
                // During a shuffle, each pass through the fourth frame of a marked tile counts as
                // one step, and every step recolours 8 random tiles.
                if (shuffleCount > 0 && (scenePos[cell].nextFire & 4) != 0
                        && scenePos[cell].frame == (scenePos[cell].levelIdx < 3 ? 30 + 8 * scenePos[cell].levelIdx : 105 + 8 * (scenePos[cell].levelIdx - 3)) + 3)
                {
                    shuffleStepDone = true;
                    if (shuffleCount == 1)
                        scenePos[cell].nextFire &= ~4;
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
                respawnCells(8);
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
        if (!trackAnimationStart && !cellsChanged && settledCount > 0 && !hasParticles())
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
        if (gameState == 1)
        {
            boardIdle = !trackAnimationStart;
            tickPointer();
            if (checkMatches)
            {
                checkMatches = false;
                fireTriggeredTiles();
                clearMatches();
                // If no swap anywhere makes a match, the board is shuffled: shuffleCount becomes 2
                // and every plain tile is marked.
                if (!trackAnimationStart && countSwapMatches(1, false) == 0)
                {
                    // no move left: shuffle the board
                    shuffleCount = 2;
                    startSound(2, 1700);
                    for (int cell = 0; cell < 64; cell++)
                        if (scenePos[cell].elemType == 0)
                            prepareTile(cell, true);
                }
            }
            // Win, timeout, reminders and hints are only checked while the board is fully at rest.
            // Any activity pushes the hint timer back 10 s.
            if (fallingPending || trackAnimationStart || waitingRemoval || shuffleCount >= 0 || settledCount > 0 || hasParticles() || cellsChanged)
            {
                resetCounters();
                return;
            }
            if (checkLevelEnd())
            {
                resetCounters();
                finishLevel(3);
                return;
            }
            if (timeElapsed >= timeLimit)
            {
                resetCounters();
                finishLevel(4);
                return;
            }
            showRemainingMessage();
            if (hintFrom < 0 && accumulatedDelta > hintTime)
            {
                revealRandomCell();
            }
            else
            {
                if (accumulatedDelta <= idleAnimTime)
                    return;
                // The idle animation cycles frames 54 to 61 every 200 ms, then pauses 1.6 s.
                if (idleFrame++ == 61)
                {
                    idleFrame = 54;
                    idleAnimTime = accumulatedDelta + 1600;
                    return;
                }
            }
            idleAnimTime = accumulatedDelta + 200;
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
                    reminderTime += 25 * (1000 * levelData[(level - 1) * 13 + 3] * 100 / 100) / 100;
                if (reminderTime < accumulatedDelta + 12000)
                    reminderTime = accumulatedDelta + 12000;
            }
            if (due)
            {
                String s;
                if (left == 1)
                    s = langTab[83];
                else
                    s = replacePlaceholder(langTab[82], "" + left, 1);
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

    private static boolean allCellsRevealed()
    {
        if (clearedCount >= targetCount)
            return true;
        else
            return false;
    }

    private static boolean checkLevelEnd()
    {
        if (allCellsRevealed())
        {
            // A level with no goals ends as soon as all targets are cleared. Otherwise panel 97
            // opens at the first type 1 or 2 tile, and the level does not end here.
            if (goalTotal <= 0)
                return true;
            if (isPanelAvailable(97))
            {
                int panelX = 0;
                int panelY = 0;
                for (int i = 0; i < 64; i++)
                    if (scenePos[i].elemType >= 1 && scenePos[i].elemType <= 2)
                    {
                        panelX = scenePos[i].nextWord;
                        panelY = scenePos[i].shortTimer;
                        break;
                    }

                openPanel(97, true, panelX, panelY);
                return false;
            }
        }
        else
        if (goalTotal <= 0)
            openPanel(96, false, 0, 0);
        return false;
    }

    /**
     * Each level uses 13 shorts of levelData: goals at 0 and 1, colour count at 2, time in seconds
     * at 3, and eight row masks at 5 to 12.
     */
    private static void setupLevel(boolean resetDiff, int playerToUse)
    {
        if (level < 1)
            level = 1;
        targetCount = 0;
        minColumn = 7;
        maxColumn = 0;
        int cell = 0;
        pendingSpecials = 0;
        for (int row = 0; row < 8; row++)
        {
            int shift = 14;
            // two bits per cell: 0 empty, 1 plain, more than 1 special
            int rowBits = levelData[(level - 1) * 13 + 5 + row] & 0xffff;
            for (int col = 0; col < 8; col++)
            {
                int kind;
                if ((kind = rowBits >> shift & 3) == 0)
                {
                    // The value 16 (bit 0x10) marks a cell outside the play area. Cursor moves and
                    // respawns skip these cells.
                    boardCells[cell] = 16;
                }
                else
                {
                    if (kind > 1)
                        pendingSpecials++;
                    boardCells[cell] = 1;
                    targetCount++;
                    if (col < minColumn)
                        minColumn = col;
                    if (col > maxColumn)
                        maxColumn = col;
                    // A negative levelIdx is unique per cell, so cells that have not spawned never
                    // share a colour.
                    scenePos[cell].levelIdx = -1 - cell;
                }
                cell++;
                shift -= 2;
            }
        }
        currentCheckPoint = 1 + (level - 1) / 5;
        // Moves the cursor in reading order, wrapping around, until it rests on a playable cell.
        // If the level has no playable cell, this never ends.
        while ((boardCells[(cursorRow << 3) + cursorCol] & 0x10) != 0)
        {
            if (cursorCol == 7)
                cursorRow = (cursorRow + 1) % 8;
            cursorCol = (cursorCol + 1) % 8;
        }
        clearParticles();
        resetParticles();
        for (int i = 4; i < 36; i++)
            flags[i * 10] = 0;

        effectCell = -1;
        sweepTime = accumulatedDelta + 25000;
        sweepStep = -1;
        resetCounters();
        screenSaveCol = false;
        selectedCell = -1;
        clearedCount = 0;
        primaryGoal = levelData[(level - 1) * 13];
        secondaryGoal = levelData[(level - 1) * 13 + 1];
        goalTotal = levelData[(level - 1) * 13] + levelData[(level - 1) * 13 + 1];
        lastBonusTime = -60000;
        shuffleCount = -1;
        comboScore = 0;
        comboLevel = 0;
        chainCount = 0;
        lastSpecialCell = -1;
        spawnTime = accumulatedDelta + 1000;
        halfwayTime = -1;
        halfwayReached = false;
        spawnStarted = true;
        introPending = true;
        // The first reminder comes after 25% of the level time. For example, 120 s gives 30 s.
        reminderTime = accumulatedDelta + 25 * (1000 * levelData[(level - 1) * 13 + 3] * 100 / 100) / 100;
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
            if (introPending)
            {
                playTune(9, 1);
                introPending = false;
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
                        if (boardCells[cell] == 16)
                        {
                            scenePos[cell].nextFire = 512;
                            scenePos[cell].elemType = -1;
                            scenePos[cell].levelIdx = -1 - cell;
                            scenePos[cell].frame = -1;
                        }
                        else
                        {
                            spawnTile(row, col);
                            int colX = boardLeft + 4 + col * 38;
                            // start above the board so the tile drops in
                            int rowY = 172 - (152 * (8 - row) + (8 - row));
                            scenePos[cell].nextWord = colX;
                            scenePos[cell].shortTimer = rowY;
                            scenePos[cell].nextFire = 32;
                            scenePos[cell].x = accumulatedDelta + 1000;
                        }
                        cell++;
                    }
                }

                // Re-rolls 8 tiles at a time, at most 100 times, until at least one swap makes a
                // match.
                for (int attempt = 0; attempt < 100 && countSwapMatches(1, false) <= 0; attempt++)
                    respawnCells(8);

                shuffleCount = -1;
                timeLimit = 1000 * levelData[(level - 1) * 13 + 3] * 100 / 100;
                timeElapsed = 0;
                boardIdle = false;
                boardLocked = false;
                if (bonusProgress >= 0 && bonusProgress < 12)
                {
                    bonusProgress = -1;
                    bonusTimer = 0;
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
                    int pick = nextRandom() % pendingSpecials;
                    search:
                    for (int row = 0; row < 8; row++)
                    {
                        int shift = 14;
                        int rowBits = levelData[(level - 1) * 13 + 5 + row] & 0xffff;
                        for (int col = 0; col < 8; col++)
                        {
                            int kind;
                            if (boardCells[cell] < 2 && (kind = rowBits >> shift & 3) > 1 && pick-- == 0)
                            {
                                boardCells[cell] = (short) kind;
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
                for (cell = 0; cell < 64 && (boardCells[cell] & 3) <= 1; cell++) {}
                int rowid = cell / 8;
                int colid = cell % 8;
                openPanel(100, true, boardLeft + 4 + colid * 38, 172 + rowid * 38);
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
            if ((boardCells[(cursorRow << 3) + cursorCol] & 0x10) == 0)
                return;
        } while ((colStep <= 0 || cursorCol != 7) && (colStep >= 0 || cursorCol != 0) && (rowStep <= 0 || cursorRow != 7) && (rowStep >= 0 || cursorRow != 0));
        cursorRow = savedRow;
        cursorCol = savedCol;
    }

    private static boolean moveCursorTo(int row, int col, boolean goodCell)
    {
        if (col < 0)
            col = 0;
        if (col > 7)
            col = 7;
        if (row < 0)
            row = 0;
        if (row > 7)
            row = 7;
        // With goodCell false, a cell outside the play area is refused and the cursor stays where
        // it is.
        if (!goodCell && boardCells[(row << 3) + col] == 16)
        {
            return false;
        }
        else
        {
            cursorRow = row;
            cursorCol = col;
            updateTileTimer((cursorRow << 3) + cursorCol, true);
            return true;
        }
    }

    private static void revealRandomCell()
    {
        int count;
        // A huge index makes the call count every possible matching swap. The second call shows
        // the randomly chosen one as a hint.
        if ((count = countSwapMatches(65535, false)) > 0)
        {
            countSwapMatches(nextRandom() % count, true);
        }
    }

    private static void resetCounters()
    {
        hintFrom = -1;
        hintTo = -1;
        idleFrame = 54;
        hintTime = accumulatedDelta + 10000;
    }

    private static int pickRandomTypeWithLimit()
    {
        // Adding 1 to the level colour count when settings[9] is 1 caps it at 7.
        int typeCount = levelData[(level - 1) * 13 + 2];
        if (settings[9] == 1)
            typeCount++;
        if (typeCount > 7)
            typeCount = 7;
        return nextRandom() % typeCount;
    }

    private static void respawnCells(int count)
    {
        for (; count > 0; count--)
        {
            int cell;
            do
                cell = nextRandom() % 64;
            while ((boardCells[cell] & 0x10) != 0 || scenePos[cell].elemType != 0);
            // Keeps the tile's place in its animation so the colour changes without restarting it.
            int offset = scenePos[cell].frame - (scenePos[cell].levelIdx < 3 ? 30 + 8 * scenePos[cell].levelIdx : 105 + 8 * (scenePos[cell].levelIdx - 3));
            int type = pickRandomTypeWithLimit();
            scenePos[cell].levelIdx = type;
            scenePos[cell].frame = (type < 3 ? 30 + type * 8 : 105 + 8 * (type - 3)) + offset;
            scenePos[cell].word = (type < 3 ? 30 + type * 8 : 105 + 8 * (type - 3)) + 6 - 1;
        }
    }
}
