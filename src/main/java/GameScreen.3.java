import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] scratch;
    private static int bufferOffset;
    private static int bufferLength;
    private static byte[] pngPaletteType = "PLTE".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean inputLocked2 = false;
    private static byte[] buffer = new byte[4096];
    private static byte[] imageBuffer = new byte[84868];
    private static int frameWidth;
    private static byte[] scratchBuffer = new byte[84868];
    private static Image[] images = new Image[317];
    private static int energy;
    private static boolean[] actionFlags;
    private static VolumeControl volumeControl;
    private static int currentSound;
    private static boolean busy = false;
    private static int canvasWidth;
    private static int canvasHeight;
    private static Font smallFont = Font.getFont(64, 1, 16);
    private static int textColor;
    private static int lastFontIndex = -1;
    private static int clipX;
    private static int clipY;
    private static int clipHeight;
    private static int elapsedTicks;
    private static int accumulatedDelta;
    private static boolean blinkState;
    private static int lastBlinkTime;
    private static int cursorCell;
    private static short[] animFrames;
    private static boolean isPaused;
    private static boolean drawSuppressed;
    private static int dragStartX;
    private static int pointerX;
    private static int pointerY;
    private static int lastPressX;
    private static int lastPressY;
    private static boolean justPressedFlag;
    private static String[] labels = new String[102];
    private static boolean pendingRelease = false;
    private static int dragDeltaY;
    private static int[] cellSizes = new int[20];
    private static boolean[] keyDown = new boolean[132];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueCount = 0;
    private static boolean inputDirty;
    private static Graphics graphics2;
    private static boolean repaintRequested = false;
    private static boolean paintDone;
    private static boolean fastMode;
    private static boolean accumulateTiming;
    private static boolean loadingScreenActive;
    private static boolean needsRepaintOnShow;
    private static boolean fullRepaintNeeded;
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastFrame;

    private static Object inputLock = new Object();
    private static boolean menuOpen;
    private static boolean autoPressKey;
    private static boolean keyLocked;
    private static boolean exitPrompt;
    private static boolean hasSelection;
    private static int countdown;
    private static int[] levelCounters = new int[5];
    private static int[] cardHand = new int[9];
    private static int animStep;
    private static int cardIndex;
    private static int cardCount;
    private static int lastTouchX;
    private static int extraCount;
    private static int pendingSelectX;
    private static int maxScroll;
    private static int levelIndex;
    private static int dragDeltaX;
    private static int layoutMode;
    private static int delayTicks;
    private static int drawY;
    private static int drawH;
    private static int cellRow;
    private static int cellCol;
    private static int cellX;
    private static int currentIndex;
    private static int panelId;
    private static int panelX;
    private static int panelY;
    private static int arrowOffset;
    private static int nextEvent;
    private static int arrowDir;
    private static int panelWidth;
    private static int nextWaveTime;
    private static int animEnd;
    private static int animColor;
    private static int deadline;
    private static int abortFlag;
    private static boolean canScroll;
    private static int lockUntil;
    private static int dialogEndTime;
    private static int dialogMode;
    private static int bottomBarY;
    private static int bonusCount;
    private static int hintColor;
    private static String message;
    private static int deferredSpeakTime;
    private static boolean flashFrame;
    private static int rotation;
    private static int bonusAngle;
    private static int bonusTarget;
    private static int displayedCount;
    private static int cursorRow;
    private static int cursorCol2;
    private static int boardLeft;
    private static int[] cellMap;
    private static int levelNumber;
    private static int gameState;
    private static boolean bonusAvailable;
    private static int listScroll;
    private static boolean reserveFlag;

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
        if (isPaused) return;
        // Any key press records the wall-clock time as an int, which truncates the millisecond
        // count.
        lastFrame = (int) System.currentTimeMillis();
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
        if (keyQueueCount >= 19) resetKeyQueue();
        cellSizes[keyQueueCount] = keyCode + 10;
        keyQueuePressed[keyQueueCount] = true;
        keyQueueCount++;
    }

    public final void keyReleased(int keyCode) {
        if (isPaused) return;
        boolean tooHigh = keyCode + 10 >= 132;
        boolean tooLow = keyCode < -10;
        if (tooHigh | tooLow) return;
        inputDirty = true;
        if (keyQueueCount >= 19) resetKeyQueue();
        cellSizes[keyQueueCount] = keyCode + 10;
        keyQueuePressed[keyQueueCount] = false;
        keyQueueCount++;
    }

    /**
     * Drains the queued events in arrival order, then empties the queue. A press sets keyDown
     * before any handling. A release is only acted on if the key was down, so a stray release does
     * nothing.
     */
    private static void processKeys() {
        // pendingRelease raises justPressedFlag for exactly this one pass; it is cleared again on
        // the next call.
        if (pendingRelease) {
            pendingRelease = false;
            justPressedFlag = true;
        } else {
            justPressedFlag = false;
        }
        // Entries are indices already shifted by 10, so they index keyDown directly and are
        // compared against the shifted codes in the key lists.
        for (int index = 0; index < keyQueueCount; index++) {
            int key = cellSizes[index];
            if (keyQueuePressed[index]) {
                keyDown[key] = true;
                // While accumulateTiming is false, presses drive the menu-side screens; otherwise
                // they drive the in-game states handled further down.
                if (!accumulateTiming) {
                    int keyCode = key;
                    if (!menuOpen) {
                        if (keyLocked) {
                            if (matchesKey(keyCode, 524334)) {
                                handleCommand(14, 1);
                            }
                            if (matchesKey(keyCode, 131126)) {
                                handleCommand(15, 1);
                            }
                            if (matchesKey(keyCode, 262182)) {
                                maxScroll--;
                                if (maxScroll < 0) maxScroll = 0;
                            }
                            if (matchesKey(keyCode, 262186)) {
                                maxScroll++;
                                // maxScroll is clamped to 0..layoutMode-1. If layoutMode is 0 the
                                // upper clamp makes it -1.
                                if (maxScroll >= layoutMode - 1) {
                                    maxScroll = layoutMode - 1;
                                }
                            }
                        } else if (autoPressKey) {
                            if (exitPrompt && matchesKey(keyCode, 524344)) {
                                autoPressKey = false;
                                loadMenu();
                                resetKeyQueue();
                            }
                        } else {
                            switch (lastTouchX) {

                            case 0: {
                                int step = 0;
                                if (matchesKey(keyCode, 262182)) step = -1;
                                if (matchesKey(keyCode, 262186)) step = 1;

                                // Moves the selection in the pressed direction, wrapping at both
                                // ends, until it reaches a card whose flag entry in animFrames is
                                // zero. Card c uses entry 463 + 4c + 2, so card 3 reads index 477.
                                // If no card in the hand has a zero entry, this loop never ends.
                                // With cardCount 0 the index becomes -1 and the cardHand read
                                // throws.
                                while (step != 0) {
                                    blinkState = true;
                                    lastBlinkTime = elapsedTicks;
                                    cardIndex += step;
                                    if (cardIndex < 0) cardIndex = cardCount - 1;
                                    if (cardIndex >= cardCount) cardIndex = 0;

                                    short nextFrame;
                                    if ((nextFrame = animFrames[463 + ((cardHand[cardIndex] << 2) + 2)]) == 0) {
                                        step = 0;
                                    }
                                }
                                int card = cardHand[cardIndex];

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

                                handleCommand(card, action);
                                break;
                            }

                            case 1: {
                                int stage = hasSelection && animStep >= 0 ? levelCounters[animStep] : 0;

                                int keyCode2 = keyCode;
                                boolean handled;

                                // Stage 6 of the selected level takes over the arrow, back and
                                // select keys for page navigation. The continue then skips the
                                // shared back-key handling below.
                                if (stage == 6) {
                                    int stage2 = hasSelection && animStep >= 0 ? levelCounters[animStep] : 0;

                                    int keyCode3 = keyCode2;
                                    if (matchesKey(keyCode2, 262186)) {
                                        // Moves are bounded to 0..levelIndex-1 before calling
                                        // moveCursor; codes 2 and 4 step forward and back.
                                        if (currentIndex < levelIndex - 1) moveCursor(2);
                                    } else if (matchesKey(keyCode3, 262182)) {
                                        if (currentIndex > 0) moveCursor(4);
                                    } else if (matchesKey(keyCode3, 131126)) {
                                        popPage();
                                    } else if (matchesKey(keyCode3, 524334)) {
                                        int stage3 = stage2;
                                        if (stage2 == 6) {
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
                                        pendingSelectX++;
                                    }
                                    if (matchesKey(keyCode, 262182)) {
                                        pendingSelectX--;
                                    }
                                    // pendingSelectX is clamped to 0..delayTicks after each step.
                                    if (pendingSelectX > delayTicks) {
                                        pendingSelectX = delayTicks;
                                    }
                                    if (pendingSelectX < 0) {
                                        pendingSelectX = 0;
                                    }
                                    break;
                                }
                                continue;
                            }

                            case 2: {
                                if (animStep >= 0) {
                                    int stage = levelCounters[animStep];
                                    int keyCode2 = keyCode;
                                    // Stage 5 scrolls a list clamped to 0..delayTicks, and back
                                    // leaves it via command 13.
                                    if (stage == 5) {
                                        if (matchesKey(keyCode2, 131126)) {
                                            reserveFlag = false;
                                            handleCommand(13, 1);
                                        } else if (matchesKey(keyCode2, 262186)) {
                                            if (++listScroll > delayTicks) {
                                                listScroll = delayTicks;
                                            }
                                        } else if (matchesKey(keyCode2, 262182)) {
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
                                // in case 2 while in stage 5.
                                continue;
                            }

                            default:
                                break;
                            }

                            // Shared back handling: on the first step, back exits by command 11 or
                            // 5 depending on fastMode; on later steps it returns by command 13.
                            if (matchesKey(keyCode, 131126)) {
                                if (animStep == 0) {
                                    if (fastMode) {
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
                    // This key restarts the game from any state unless a bonus is available.
                    if (matchesKey(key, 131108)) {
                        if (!bonusAvailable) {
                            resetGame();
                        }
                    } else if (gameState == 1) {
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
                        int keyCode4 = keyCode;
                        if (matchesKey(keyCode, 327680) && currentIndex > 0) {
                            moveCursor(4);
                        } else if (matchesKey(keyCode4, 327685) && currentIndex < levelIndex - 1) {
                            moveCursor(2);
                        } else if (matchesKey(keyCode4, 524344) && !matchesKey(keyCode4, 57)) {
                            markPanelDone();
                        }
                    } else if (gameState == 7) {
                        int keyCode4 = keyCode;
                        // Input is only taken before the deadline; -1 means there is none.
                        if (deadline == -1 || accumulatedDelta < deadline) {
                            if (matchesKey(keyCode4, 524334)) {
                                // Within 1000 ms after lockUntil, select sets abortFlag to -1
                                // instead of ending the round. A negative lockUntil means no lock.
                                if (lockUntil < 0 || accumulatedDelta >= lockUntil + 1000) {
                                    endRound();
                                } else {
                                    abortFlag = -1;
                                }
                            } else if (canScroll) {
                                // Held keys are polled here, so stage changes react to keys
                                // already down, not just to the key that arrived.
                                if (isKeyHeld(327690)) changeStage(-1);
                                if (isKeyHeld(327695)) changeStage(1);
                            }
                        }
                    } else if (gameState == 9) {
                        int keyCode4 = keyCode;
                        if (dialogEndTime == -1 || accumulatedDelta < dialogEndTime) {
                            if (matchesKey(keyCode4, 327680)) {
                                if (currentIndex > 0) moveCursor(4);
                            } else if (matchesKey(keyCode4, 327685)) {
                                if (currentIndex < levelIndex - 1) moveCursor(2);
                            } else if (matchesKey(keyCode4, 524344) && !matchesKey(keyCode4, 57)) {
                                dialogEndTime = accumulatedDelta;
                            }
                        }
                    } else if (gameState == 6) {
                        int keyCode4 = keyCode;
                        if (matchesKey(keyCode, 524334)) {
                            // Dialog modes 1 and 3 block the reset.
                            if (dialogMode != 1 && dialogMode != 3) {
                                resetObstacles();
                            }
                        }
                        // These checks use held state, so a held direction key also moves the
                        // cursor when another key arrives.
                        if (isKeyHeld(327680) && currentIndex > 0) moveCursor(4);
                        if (isKeyHeld(327685) && currentIndex < levelIndex - 1) moveCursor(2);
                    }
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
                if (!accumulateTiming) {
                    int keyCode = key;
                    // A pointer release over the list arrows scrolls the list in stage 5 of case
                    // 2, with the same clamping as the keys.
                    if (lastTouchX == 2 && !matchesKey(keyCode, 131126) && animStep >= 0
                            && (levelCounters[animStep] == 5 && matchesKey(keyCode, 57))) {
                        if (hitTestArrow(3)) {
                            listScroll++;
                            if (listScroll > delayTicks) listScroll = delayTicks;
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
                        if (pointerY > 609 && (!handlePointer() || keyLocked)) {
                            if (pointerX < 180 - getFontHeight(0)) {
                                instance.keyPressed(62);
                            } else if (pointerX > 180 + getFontHeight(0)) {
                                instance.keyPressed(63);
                            }
                            if (lastTouchX != 2) {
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
                        } else if (!keyLocked && lastTouchX == 0 && handlePointer()) {
                            // Subtracting 10 cancels the shift that keyPressed adds, so the queued
                            // index equals animFrames[46].
                            instance.keyPressed(animFrames[46] - 10);
                            continue;
                        }
                        if (lastTouchX == 4) {
                            instance.keyPressed(animFrames[46] - 10);
                        }
                    }
                } else {
                    handleKey(key);
                }
            }
        }

        keyQueueCount = 0;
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
            // animFrames[54].
            for (int i = 0; i < keys >> 16; i++) {
                short mapped;
                if ((mapped = animFrames[(keys & 0xffff) + i]) < 132 && keyDown[mapped]) return true;
            }
        }

        return false;
    }

    // Values of 65536 and above pack a count (high half) and an offset into animFrames (low half).
    private static boolean matchesKey(int keyCode, int keys) {
        if (keys < 65536) {
            if (keyCode == keys) return true;
        } else {
            for (int i = 0; i < keys >> 16; i++) {
                if (animFrames[(keys & 0xffff) + i] == keyCode) {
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
        ((Canvas) this).repaint();
        ((Canvas) this).serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        // Resetting the cached font index makes the next text draw set the font again on this
        // Graphics object.
        lastFontIndex = -1;
        // Repaints the system starts are ignored; only frames flagged by requestRepaint draw.
        if (!repaintRequested) return;
        repaintRequested = false;
        graphics2 = graphics;
        if (fullRepaintNeeded) {
            setClip(0, 0, canvasWidth, canvasHeight);
        }

        // Only portrait layouts are drawn.
        if ((canvasWidth < canvasHeight ? 1 : 0) != 1) {
            graphics2.setColor(0);
            setClip(0, 0, canvasWidth, canvasHeight);
            graphics2.fillRect(0, 0, canvasWidth, canvasHeight);

            graphics2.setColor(16777215);
            drawText(0, "Orientation not supported", canvasWidth / 2, canvasHeight / 2, 33);

            // Entering landscape pauses once. Timed play is reset and sounds stop, and the return
            // to portrait resumes through showNotify.
            if (!isPaused) {
                isPaused = true;
                if (accumulateTiming) resetGame();
                stopAllSounds();
            }
        } else {
            if (isPaused) {
                isPaused = false;
                instance.showNotify();
            }
            if (loadingScreenActive) {
                if (drawSuppressed) {
                    String text = labels[20];
                    // Draws 1 to 3 dots, cycling with each frame.
                    for (int dot = 0; dot < 1 + dragStartX % 3; dot++) {
                        text = new StringBuffer().append(text).append(".").toString();
                    }
                    dragStartX++;

                    int textWidth;
                    // The box is sized for the longest text (three dots), plus a quarter of that
                    // width, so it does not change size as the dots cycle.
                    int boxWidth = (textWidth = getTextWidth(0,
                            new StringBuffer().append(labels[20]).append("...").toString()))
                            + (textWidth >> 2);
                    int height = smallFont.getHeight();
                    int boxY = 320 - (height >> 1) - height;
                    graphics2.setColor(0);
                    graphics2.fillRect(180 - (boxWidth >> 1) - 1, boxY + 2, boxWidth,
                            height << 1);

                    graphics2.setColor(15122042);
                    graphics2.fillRect(180 - (boxWidth >> 1), boxY, boxWidth,
                            height << 1);
                    graphics2.setColor(16777215);
                    graphics2.drawRect(180 - (boxWidth >> 1), boxY, boxWidth,
                            height << 1);

                    drawText(0, text,
                            180 - (getTextWidth(0, new StringBuffer()
                                    .append(labels[20]).append("...").toString()) >> 1),
                            320, 36);
                    drawSuppressed = false;
                } else {
                    drawLoadingScreen();
                }
            } else if (!accumulateTiming) {
                renderFrame();
            } else {
                if (fullRepaintNeeded) {
                    setClip(0, 0, 360, 640);
                }
                if (gameState == 0) {
                    graphics2.setColor(0);
                    graphics2.fillRect(0, 0, 360, 640);
                } else if (gameState == 6) {
                    // Five levels per world: level 7 gives world 2. Each world has 12 entries in
                    // cellMap.
                    int world = 1 + (levelNumber - 1) / 5;
                    int shift = 0;
                    if (fullRepaintNeeded) {
                        drawSoftKeys(38, 42);
                    }

                    int horizonY;
                    // A horizon above y 160 is pushed down to 160. The difference becomes the
                    // vertical shift for the primitives. For example, a horizon of 120 gives a
                    // shift of 40.
                    if ((horizonY = cellMap[(world - 1) * 12 + 2]) < 160) {
                        shift = 160 - horizonY;
                        horizonY = 160;
                    }

                    int gradTop = cellMap[(world - 1) * 12 + 3];
                    int gradBottom = cellMap[(world - 1) * 12 + 4];
                    int tileColor = cellMap[(world - 1) * 12 + 7];
                    if (world == 6 && bonusAngle >= 0) {
                        fillGradientRect(0, 0, 360, horizonY,
                                cellMap[65] + 527376,
                                cellMap[66] + 527376, horizonY >> 3);
                        drawLightning(bonusAngle, 0, bonusTarget, horizonY - 1, 8, 8, true);
                        if ((bonusAngle & 3) == 0) {
                            drawLightning(360 - bonusAngle, 0,
                                    360 - bonusTarget, horizonY - 1, 8, 8, true);
                        }
                    } else {
                        drawLevelBackground(world, 0, horizonY);
                    }

                    fillGradientRect(0, horizonY, 360,
                            640 - horizonY, gradTop, gradBottom, 16);
                    drawSlots(0);
                    if (world == 7) {
                        graphics2.setColor(15334082);
                        // rotation is folded into a back-and-forth 0..320 value, then offset by
                        // -160, so the two beams swing symmetrically.
                        int sunOffset = rotation > 320 ? 640 - rotation : rotation;
                        sunOffset -= 160;
                        fillTriangle(183, 64, 360, sunOffset + 56, 360,
                                sunOffset + 72);
                        fillTriangle(177, 64, 0, 56 - sunOffset, 0, 72 - sunOffset);
                    }

                    drawPrimitives(0, shift, cellMap[(world - 1) * 12 + 9], flashFrame);
                    flashFrame = false;
                    drawSlots(2);
                    drawButtons(false, true, true);

                    if (deferredSpeakTime == 0) {
                        graphics2.setColor(tileColor);
                        paintLines(cellX, cellRow, cellCol, currentIndex);
                        if (currentIndex > 0 || currentIndex < levelIndex - 1) {
                            drawScrollArrows(currentIndex > 0, currentIndex < levelIndex - 1);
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
                    drawBoard();
                    if (gameState == 1) {
                        drawSprite(72, boardLeft + 4 + cursorCol2 * 38 - 12,
                                172 + cursorRow * 38 - 4, 20, 0);
                    }

                    drawParticles2();
                    drawParticles();
                    drawRipples();
                    boolean panelOpen = gameState == 10;
                    drawButtons(true, panelOpen, true);
                    boolean panelOpenCopy = panelOpen;
                    if (!panelOpen) {
                        drawNumber(1 + (levelNumber - 1) / 5, 4, 638, 36, 73);
                        graphics2.setColor(13421772);
                        graphics2.drawLine(15, 631, 23, 631);
                        drawNumber(1 + (levelNumber - 1) % 5, 24, 638, 36, 73);
                    }

                    drawNumber(displayedCount, 180, 638, 33, 73);
                    if (bonusCount != 0 && message != null) {
                        int msgWidth = getTextWidth(1024, message) + 24;
                        drawTiledRow(180 - (msgWidth >> 1), bottomBarY, msgWidth,
                                640 - bottomBarY);
                        graphics2.setColor(15785134);
                        graphics2.drawLine(180 - (msgWidth >> 1) + 4, bottomBarY,
                                180 + (msgWidth >> 1) - 4, bottomBarY);
                        textColor = 16641400;
                        graphics2.setColor(hintColor);
                        drawText(1024, message, 180, bottomBarY + 4, 17);
                    }

                    if (accumulatedDelta < animEnd && nextWaveTime >= 0) {
                        int rows;
                        // The panel height is rounded up to whole 72-pixel rows and centred on
                        // drawH. For example, drawH 100 gives 2 rows and an offset of 22.
                        int offsetY = ((rows = (drawH + 72 - 1) / 72) * 72 >> 1) - (drawH >> 1);
                        int sideX;
                        drawTiledRow((sideX = boardLeft + 19) - 8, drawY - offsetY, 293, drawH);
                        graphics2.setColor(animColor);
                        textColor = 16641400;
                        paintLines(cellX, cellRow, cellCol, currentIndex);
                    }

                    if (gameState == 10 && panelId >= 0) {
                        int panelW = panelWidth;
                        int panelLeft;
                        // The panel is centred on boardLeft+156 and pinned to the left edge if it
                        // would start off-screen.
                        if ((panelLeft = boardLeft + 156 - (panelWidth >> 1)) < 0) {
                            panelLeft = 0;
                        }
                        int panelH = drawH;
                        setClip(0, drawY, 360, panelH);
                        drawTiledRow(panelLeft - 8, drawY, panelW + 8 + 12, panelH);
                        setClip(0, 0, 360, 640);
                        graphics2.setColor(12683813);
                        graphics2.drawLine(panelLeft, drawY + panelH, panelLeft + panelW,
                                drawY + panelH);
                        graphics2.setColor(15785134);
                        graphics2.drawLine(panelLeft, drawY, panelLeft + panelW, drawY);
                        graphics2.setColor(9134365);
                        textColor = 0;
                        paintLines(cellX, cellRow, cellCol, currentIndex);
                        if (currentIndex > 0 || currentIndex < levelIndex - 1) {
                            drawScrollArrows(currentIndex > 0, currentIndex < levelIndex - 1);
                        }

                        if (panelX >= -23) {
                            int baseY;
                            // The arrow moves by arrowOffset scaled by how much of the last 1000
                            // ms before nextEvent has passed.
                            int arrowY = (baseY = panelY)
                                    + arrowOffset * (1000 - (nextEvent - accumulatedDelta)) / 1000;
                            drawSprite(71, panelX, arrowY, 20, arrowDir);
                        }
                    }
                }

                if (gameState == 9 || dialogMode == 1 || dialogMode == 3) {
                    drawScreen();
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

        needsRepaintOnShow = false;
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
        ((Canvas) this).setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    /**
     * Returns true when the request was accepted. The midlet is destroyed only when the platform
     * says it must exit first. Any exception returns false.
     */
    private static boolean openUrl(String url) {
        try {
            if (((MIDlet) midlet).platformRequest(url)) {
                destroyMidlet();
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
