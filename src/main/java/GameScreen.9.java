import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas
implements Runnable, CommandListener
{
    private static int scratch[];
    private static int bufferOffset;
    private static int bufferLength;
    private static byte iendTag[] = "IEND".getBytes();
    private static byte buffer[] = new byte[4096];
    private static byte imageBuffer[] = new byte[84868];
    private static byte scratchBuffer[] = new byte[84868];
    private static Font smallFont = Font.getFont(64, 1, 16);
    private static int lastFontIndex = -1;
    private static Graphics graphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int accumulatedDelta;
    private static short animFrames[];
    private static int cellSizes[] = new int[20];
    private static boolean keyQueuePressed[] = new boolean[20];
    private static int levelCounters[] = new int[5];
    private static int selectCounter;
    private static int removeCount;
    private static short iconRuns[] = new short[80];
    private static int dirtyFlags[];
    private static int gravity;
    private static int effects[];
    private static int deadlineTime;
    private static String message;
    private static short cellFlags[];
    private static int movesMade;
    private static int hintExpiry;
    private static int currentScore;
    private static Cell[] cells;
    private static boolean animating;
    private static int selectedCell;
    private static boolean animating2;
    private static int boardLeft;
    private static short levelConfig[];
    private static int bonusCount2;
    private static int bonusPointsLeft;
    private static int bonusTokensLeft;
    private static int lastComboTime;
    private static int bonusTokens;
    private static int bonusPoints;
    private static int chainCount;
    private static int chainTile;
    private static int comboTimer2;
    private static int levelNumber;
    private static int gameState;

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
            // A special tile (kind 1 or 2) can only spawn while some are pending, the column is
            // enabled by bit col of the level's fifth config entry, and the timing or reveal
            // condition holds. Each level uses 13 entries in levelConfig, starting at
            // (levelNumber-1)*13.
            if(bonusTokens + bonusPoints > 0 && (accumulatedDelta > lastComboTime + 60000 || lastComboTime + 60000 > deadlineTime || allCellsRevealed()) && (levelConfig[(levelNumber - 1) * 13 + 4] & 1 << col) != 0)
            {
                int topRow;
                // Skip down past cells flagged 0x10 to find the first usable row in this column.
                // The special tile can only appear in that row.
                for(topRow = 0; topRow < 8 && (cellFlags[(topRow << 3) + col] & 0x10) != 0; topRow++);
                if(row == topRow)
                {
                    int scan;
                    // Scan downward in steps of 8 (one row). The special tile is placed only when
                    // no kind 1 or 2 tile is already lower in this column.
                    for(scan = (row + 1 << 3) + col; scan < 64 && (cells[scan].kind < 1 || cells[scan].kind > 2); scan += 8);
                    if(scan >= 64)
                    {
                        if(bonusTokens > 0)
                        {
                            bonusTokens--;
                            kind = 2;
                        } else
                        {
                            bonusPoints--;
                            kind = 1;
                        }
                        // Restarts the 60000 spacing window that the condition above checks.
                        lastComboTime = accumulatedDelta;
                    }
                }
            }
            cells[index].fireTime = 0;
            cells[index].kind = kind;
            cells[index].flags = 0;
            if(kind == 0)
            {
                int type = pickRandomType();
                cells[index].type = type;
                // Length depends on the type: types 0..2 give 30, 38, 46, and type 3 upward gives
                // 105, 113, and so on.
                cells[index].length = type >= 3 ? 105 + (type - 3) * 8 : 30 + type * 8;
                cells[index].maxLength = cells[index].length;
            } else
            if(kind == 1)
            {
                cells[index].type = 11;
                cells[index].length = 18;
                cells[index].maxLength = 18;
            } else
            if(kind == 2)
            {
                cells[index].type = 10;
                cells[index].length = 17;
                cells[index].maxLength = 17;
            }
            // retry while the new tile would already complete a line of three
            if(gameState != 1 && (countHorizontal(row, col) >= 3 || countVertical(row, col) >= 3))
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
                if(inner < 8 && isSameKind(outer, inner, outer, inner - 1))
                {
                    run++;
                } else
                {
                    if(run >= 3)
                    {
                        // first starts at the run's rightmost cell. After the -2 it defaults to
                        // the third cell from the right end, unless a moved tile (0x2000) is found
                        // in the run.
                        int first = (outer << 3) + (inner - 1);
                        int cursor = first;
                        first -= 2;
                        for(int k = 0; k < run; k++)
                        {
                            // a tile that was just moved takes the upgrade
                            if((cells[cursor].flags & 0x2000) != 0)
                                first = cursor;
                            scheduleRemoval(cursor, 100, false);
                            cursor--;
                        }

                        // A run of 4 marks the chosen cell with 0x400, and a run of 5 or more
                        // marks it with 0x300. These marks land in cellFlags, not in the cell's
                        // own flags.
                        if(run == 4)
                            cellFlags[first] |= 0x400;
                        if(run >= 5)
                            cellFlags[first] |= 0x300;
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
                        drawPointsPopup(_row, _col, bonus);
                        addProgress(bonus);
                    }
                    run = 1;
                }

        }

        for(int outer = 0; outer < 8; outer++)
        {
            int run = 1;
            for(int inner = 1; inner < 9; inner++)
                if(inner < 8 && isSameKind(inner, outer, inner - 1, outer))
                {
                    run++;
                } else
                {
                    if(run >= 3)
                    {
                        // Same as the row pass with rows and columns swapped. Subtracting 16 steps
                        // back two rows.
                        int first = ((inner - 1) << 3) + outer;
                        int cursor = first;
                        first -= 16;
                        for(int k = 0; k < run; k++)
                        {
                            if((cells[cursor].flags & 0x2000) != 0)
                                first = cursor;
                            scheduleRemoval(cursor, 100, false);
                            cursor -= 8;
                        }

                        if(run == 4)
                            cellFlags[first] |= 0x400;
                        if(run >= 5)
                            cellFlags[first] |= 0x300;
                        if(run > maxRun)
                            maxRun = run;
                        total += run;
                        int bonus = 50 * (run - 2);
                        int _row = inner - (run + 1 >> 1);
                        int _col = outer;
                        drawPointsPopup(_row, _col, bonus);
                        addProgress(bonus);
                    }
                    run = 1;
                }

        }

        if(maxRun >= 4)
            vibrate(100);
        if(maxRun == 3)
            comboTimer2 = 6;
        if(maxRun == 4)
            comboTimer2 = 6;
        if(maxRun >= 5)
            comboTimer2 = 6;
        // Clears the moved-tile mark only after both passes, so a tile in both a row and a column
        // run can take the upgrade in each.
        for(int outer = 0; outer < 64; outer++)
            cells[outer].flags &= ~0x2000;

        return total;
    }

    /**
     * Marks a cell for removal after delay. It returns false and changes nothing when the cell is
     * already in any of the states in 0x5c0. When flag is set, a cell that is already pending also
     * gets 0x4000.
     */
    private static boolean scheduleRemoval(int index, int delay, boolean flag)
    {
        if(flag && (cells[index].flags & (0x100 | 0x40)) != 0)
            cells[index].flags |= 0x4000;
        if((cells[index].flags & 0x5c0) == 0)
        {
            if((cells[index].flags & 4) != 0)
            {
                prepareTile(index, false);
                cells[index].flags &= ~1;
                if(selectedCell == index)
                    selectedCell = -1;
            }
            // Overwrites every other flag, leaving only 0x100, plus 0x4000 when flag is set.
            cells[index].flags = 256;
            if(flag)
                cells[index].flags |= 0x4000;
            cells[index].fireTime = accumulatedDelta + delay;
            animating2 = true;
            return true;
        }
        return false;
    }

    /**
     * Removes each pending cell whose fireTime has passed and returns how many fired. Cells that
     * are falling (0x20) or already cleared (0x40) are counted but not processed again.
     */
    private static int processRemovals()
    {
        int count = 0;
        for(int idx = 0; idx < 64; idx++)
            if((cells[idx].flags & 0x100) != 0 && accumulatedDelta >= cells[idx].fireTime)
            {
                int cellIndex = idx;
                if((cells[cellIndex].flags & 0x40) == 0 && (cells[cellIndex].flags & 0x20) == 0)
                {
                    if(cells[cellIndex].kind == 4)
                    {
                        // clears the row to both sides
                        int row = cellIndex / 8;
                        int col = cellIndex % 8;
                        int rowCopy = row;
                        int cleared = 0;
                        int target = (rowCopy << 3) + col;
                        if(scheduleRemoval(target, 0, true))
                            cleared++;
                        // The neighbours go off in a wave: the first one 54 after the start, then
                        // 218 more for each further cell. Both sides start at 54, so they move out
                        // symmetrically.
                        int delay = 54;
                        for(int k = col + 1; k < 8; k++)
                        {
                            int neighbour = (rowCopy << 3) + k;
                            // The sweep stops at a kind 1 or 2 tile or at a cell flagged 0x10, and
                            // that cell is left alone.
                            if(cells[neighbour].kind >= 1 && cells[neighbour].kind <= 2 || (cellFlags[neighbour] & 0x10) != 0)
                                break;
                            if((cells[neighbour].flags & 0x200) == 0 && scheduleRemoval(neighbour, delay, true))
                                cleared++;
                            delay += 218;
                        }

                        int delayLeft = 54;
                        for(int k = col - 1; k >= 0; k--)
                        {
                            int neighbour = (rowCopy << 3) + k;
                            if(cells[neighbour].kind >= 1 && cells[neighbour].kind <= 2 || (cellFlags[neighbour] & 0x10) != 0)
                                break;
                            if((cells[neighbour].flags & 0x200) == 0 && scheduleRemoval(neighbour, delayLeft, true))
                                cleared++;
                            delayLeft += 218;
                        }

                        int _row = rowCopy;
                        int _col = col;
                        drawPointsPopup(_row, _col, 700);
                        addProgress(700);
                        chainCount += cleared;
                        int clearedCopy = cleared;
                        int effectRow = cellIndex / 8;
                        int effectCol = cellIndex % 8;
                        int effectRowCopy = effectRow;
                        int screenX = boardLeft + 4 + effectCol * 38;
                        int screenY = 172 + effectRowCopy * 38;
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
                            if(effects[slot * 9] != 0)
                                continue;
                            sides++;
                            int reach = 0;
                            if(sides == 1)
                            {
                                dirAmount = 1200;
                                for(int s = effectCol + 1; s < 8 && cells[(effectRowCopy << 3) + s].kind != 1 && cells[(effectRowCopy << 3) + s].kind != 2 && (cellFlags[(effectRowCopy << 3) + s] & 0x10) == 0; s++)
                                    reach += 0x40000;

                            } else
                            if(sides == 2)
                            {
                                dirAmount = -1200;
                                for(int s = effectCol - 1; s >= 0 && cells[(effectRowCopy << 3) + s].kind != 1 && cells[(effectRowCopy << 3) + s].kind != 2 && (cellFlags[(effectRowCopy << 3) + s] & 0x10) == 0; s--)
                                    reach += 0x40000;

                            }
                            int excess;
                            // No beam is started when the reach is half a cell (0x20000) or less,
                            // which happens when the bonus is next to a blocker. The stored length
                            // has one cell added.
                            if((excess = reach - 0x20000) > 0)
                            {
                                effects[slot * 9] = 4;
                                effects[slot * 9 + 1] = scaledX;
                                effects[slot * 9 + 2] = scaledY;
                                effects[slot * 9 + 3] = dirAmount;
                                effects[slot * 9 + 4] = 300;
                                effects[slot * 9 + 5] = 165;
                                effects[slot * 9 + 6] = excess + 0x40000;
                                effects[slot * 9 + 7] = effectRowCopy;
                                effects[slot * 9 + 8] = -1;
                            }
                        }

                        vibrate(600);
                    } else
                    if(cells[cellIndex].kind == 3)
                    {
                        // clears the column and the row
                        int row = cellIndex / 8;
                        int col = cellIndex % 8;
                        int rowCopy = row;
                        int cleared = 0;
                        int target;
                        if(scheduleRemoval(target = (rowCopy << 3) + col, 0, true))
                            cleared++;
                        int delay = 54;
                        for(int k = rowCopy + 1; k < 8; k++)
                        {
                            int neighbour = (k << 3) + col;
                            if(cells[neighbour].kind >= 1 && cells[neighbour].kind <= 2 || (cellFlags[neighbour] & 0x10) != 0)
                                break;
                            if((cells[neighbour].flags & 0x200) == 0 && scheduleRemoval(neighbour, delay, true))
                                cleared++;
                            delay += 218;
                        }

                        int delayUp = 54;
                        for(int k = rowCopy - 1; k >= 0; k--)
                        {
                            int neighbour = (k << 3) + col;
                            if(cells[neighbour].kind >= 1 && cells[neighbour].kind <= 2 || (cellFlags[neighbour] & 0x10) != 0)
                                break;
                            if((cells[neighbour].flags & 0x200) == 0 && scheduleRemoval(neighbour, delayUp, true))
                                cleared++;
                            delayUp += 218;
                        }

                        int delayRight = 54;
                        for(int k = col + 1; k < 8; k++)
                        {
                            int neighbour = (rowCopy << 3) + k;
                            if(cells[neighbour].kind >= 1 && cells[neighbour].kind <= 2 || (cellFlags[neighbour] & 0x10) != 0)
                                break;
                            if((cells[neighbour].flags & 0x200) == 0 && scheduleRemoval(neighbour, delayRight, true))
                                cleared++;
                            delayRight += 218;
                        }

                        int delayLeft = 54;
                        for(int k = col - 1; k >= 0; k--)
                        {
                            int neighbour = (rowCopy << 3) + k;
                            if(cells[neighbour].kind >= 1 && cells[neighbour].kind <= 2 || (cellFlags[neighbour] & 0x10) != 0)
                                break;
                            if((cells[neighbour].flags & 0x200) == 0 && scheduleRemoval(neighbour, delayLeft, true))
                                cleared++;
                            delayLeft += 218;
                        }

                        int _row = rowCopy;
                        int _col = col;
                        drawPointsPopup(_row, _col, 1000);
                        addProgress(1000);
                        chainCount += cleared;
                        int clearedCopy = cleared;
                        spawnParticle(cellIndex / 8, cellIndex % 8);
                        vibrate(600);
                    } else
                    if(cells[cellIndex].kind == 5)
                    {
                        // clears one random plain tile in every other row
                        int row = cellIndex / 8;
                        int col = cellIndex % 8;
                        int rowCopy = row;
                        int cleared = 0;
                        int bonus = 100;
                        int target;
                        scheduleRemoval(target = (rowCopy << 3) + col, 100, true);
                        cleared++;
                        // Each other row gets up to 11 random picks to find a plain, unblocked
                        // tile. If none is found, that row is skipped.
                        for(int r = 0; r < 8; r++)
                        {
                            int tries = 10;
                            if(r == rowCopy)
                                continue;
                            int pick;
                            do
                                pick = nextRandom() % 8;
                            while((cells[(r << 3) + pick].kind != 0 || (cellFlags[(r << 3) + pick] & 0x10) != 0) && tries-- > 0);
                            // Only kind 0 is checked here. The last pick can still be a 0x10 cell
                            // and be removed.
                            if(cells[(r << 3) + pick].kind == 0)
                            {
                                // Each extra pick is delayed 100 more than the last, so they clear
                                // one after another.
                                bonus += 100;
                                int chosen;
                                scheduleRemoval(chosen = (r << 3) + pick, bonus, true);
                                cleared++;
                            }
                        }

                        int _row = rowCopy;
                        int _col = col;
                        drawPointsPopup(_row, _col, 3000);
                        addProgress(3000);
                        int clearedCopy = cleared;
                        vibrate(300);
                    }
                    if((cells[cellIndex].flags & 0x4000) != 0)
                    {
                        // 16448 is 0x4040: cleared plus the chain mark. A chained removal lasts
                        // 400 and leaves particles; otherwise it lasts 200.
                        cells[cellIndex].flags = 16448;
                        cells[cellIndex].fireTime = accumulatedDelta + 400;
                        spawnParticles(boardLeft + 4 + cellIndex % 8 * 38 + 19, 172 + cellIndex / 8 * 38 + 19, 10, 1000, 0);
                    } else
                    {
                        cells[cellIndex].flags = 64;
                        cells[cellIndex].fireTime = accumulatedDelta + 200;
                    }
                    if(cells[cellIndex].kind < 1 || cells[cellIndex].kind > 2)
                    {
                        if(cells[cellIndex].kind == 0)
                            cells[cellIndex].length = (cells[cellIndex].type < 3 ? 30 + 8 * cells[cellIndex].type : 105 + (cells[cellIndex].type - 3) * 8) + 6;
                        else
                            cells[cellIndex].length = (cells[cellIndex].type < 3 ? 30 + 8 * cells[cellIndex].type : 105 + (cells[cellIndex].type - 3) * 8) + 6;
                        cells[cellIndex].maxLength = cells[cellIndex].length + 2 - 1;
                    }
                }
                count++;
            }

        if(comboTimer2 >= 0)
            comboTimer2 = -1;
        // After 12 chained clears, the tile remembered in chainTile gets 0x500. Setting chainTile
        // to -1 makes this happen only once.
        if(chainCount >= 12 && chainTile >= 0)
        {
            cellFlags[chainTile] |= 0x500;
            chainTile = -1;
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
        int posY = centerY;
        int posX = centerX;
        int startX = (centerX - boardLeft) * 0x40000 / 38;
        int startY = (posY - 168) * 0x40000 / 38;
        for(int p = 4; p < 4 + 32; p++)
        {
            int q = p - 4;
            // The particle slots 4..35 are visited in a scattered order: q*4 + q/8 mod 32 hits
            // each of them once as q goes from 0 to 31.
            int slot = 4 + (q * 4 + q / 8) % 32;
            if(dirtyFlags[slot * 10] != 0)
                continue;
            int targetX = nextRandom() % 233 + 105;
            int targetY = dirtyFlags[slot * 10 + 5];
            int duration = 1500 + nextRandom() % 300;
            int targetScaled;
            int stepX = ((targetScaled = (targetX - boardLeft) * 0x40000 / 38) - startX) / duration;
            // The vertical step takes gravity into account, so the arc lands at targetY after
            // duration.
            int stepY = (targetY - startY) / duration - gravity * duration / 2;
            dirtyFlags[slot * 10] = 1;
            dirtyFlags[slot * 10 + 1] = startX;
            dirtyFlags[slot * 10 + 2] = startY;
            dirtyFlags[slot * 10 + 4] = targetScaled;
            dirtyFlags[slot * 10 + 6] = stepX;
            dirtyFlags[slot * 10 + 7] = stepY;
            dirtyFlags[slot * 10 + 8] = accumulatedDelta;
            if(--slotsLeft == 0)
                break;
        }

        if(instant)
            cellFlags[index] &= ~3;
        else
            cellFlags[index]--;
        if(currentScore - movesMade <= 10)
            hintExpiry = accumulatedDelta + 25000;
        // When the counter reaches zero, movesMade goes up. A bonus may be granted at 50% of
        // currentScore, or at 30% and 60% when the level asks for two. Tokens are used before
        // points.
        if((cellFlags[index] & 0xff) == 0 && ++movesMade < currentScore)
        {
            int kindSum = levelConfig[(levelNumber - 1) * 13] + levelConfig[(levelNumber - 1) * 13 + 1];
            boolean trigger = false;
            if(kindSum == 1)
            {
                if(movesMade == (50 * currentScore) / 100)
                    trigger = true;
            } else
            if(kindSum == 2)
                if(movesMade == (30 * currentScore) / 100 || movesMade == (60 * currentScore) / 100)
                    trigger = true;
            if(trigger)
                if(bonusTokensLeft > 0)
                {
                    bonusTokensLeft--;
                    bonusTokens++;
                } else
                if(bonusPointsLeft > 0)
                {
                    bonusPointsLeft--;
                    bonusPoints++;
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
        cells[dest].type = cells[src].type;
        cells[dest].flags = cells[src].flags;
        cells[dest].length = cells[src].length;
        cells[dest].posX = cells[src].posX;
        cells[dest].posY = cells[src].posY;
        cells[dest].fireTime = cells[src].fireTime;
        cells[dest].maxLength = cells[src].maxLength;
        cells[dest].flags |= 0x2000;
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
                boolean moving = ((cells[(row << 3) + col].flags & 0x80) != 0 ? 1 : 0) != 0;
                if(moving)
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
                        for(; source >= 0 && ((cellFlags[(source << 3) + col] & 0x10) != 0 || (cells[(source << 3) + col].flags & 0x80) != 0); source--)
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
                        cells[dest].flags &= ~0x200;
                        if((cells[dest].flags & 0x1000) != 0)
                            updateTileTimer(dest, false);
                        cells[dest].flags |= 0x20;
                        // Fall time is 150 per row fallen. When the tile is spawned, source is
                        // negative and so counts the rows above the board.
                        cells[dest].fireTime = accumulatedDelta + (r - source) * 150 + delay;
                        animating = true;
                        if(cells[dest].kind >= 1 && cells[dest].kind <= 2)
                        {
                            int below;
                            // When a kind 1 or 2 tile lands in the lowest usable row, it is
                            // counted off bonusCount2.
                            for(below = r + 1; below < 8 && (cellFlags[(below << 3) + col] & 0x10) != 0; below++);
                            if(below == 8)
                                bonusCount2--;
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
            if((cells[index].kind != 1 && cells[index].kind != 2) || (cells[index].flags & 0x200) != 0)
                continue;
            int centerX;
            int x = centerX = boardLeft + 4 + column * 38 + 19;
            int length = cells[index].length;
            int targetY = 476;
            boolean started = false;
            int sx = x;
            if(dirtyFlags[0] == 0)
            {
                int scaledX = (sx - boardLeft) * 0x40000 / 38;
                int scaledY = 308 * 0x40000 / 38;
                dirtyFlags[0] = 1;
                dirtyFlags[1] = scaledX;
                dirtyFlags[2] = scaledY;
                dirtyFlags[4] = scaledX;
                dirtyFlags[5] = dirtyFlags[5];
                dirtyFlags[6] = 0;
                dirtyFlags[7] = 200;
                dirtyFlags[3] = length;
                dirtyFlags[8] = accumulatedDelta;
                started = true;
            }
            if(!started)
                continue;
            // 576 is 0x240: cleared and processed. This keeps the tile from firing again.
            cells[index].flags = 576;
            cells[index].fireTime = accumulatedDelta + 400;
            animating2 = true;
            // When the level has more than one special tile, a panel opens at the next kind 1 or 2
            // tile found. If none is found, other is 64 and the position falls just below the
            // board.
            if(levelConfig[(levelNumber - 1) * 13] + levelConfig[(levelNumber - 1) * 13 + 1] > 1 && bonusCount2 > 0)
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

                int otherCol = other % 8;
                int otherRow = other / 8;
                openPanel(99, found, boardLeft + 4 + otherCol * 38, 172 + otherRow * 38);
            }
        }

    }
}
