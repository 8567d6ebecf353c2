import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] intBuffer;
    private static int dataLength;
    private static int dataOffset;
    // PNG transparency chunk type
    private static byte[] trnsChunkType = "tRNS".getBytes();
    private static boolean trnsFound = false;
    private static byte[] ioBuffer = new byte[4096];
    private static byte[] pngBuffer = new byte[84868];
    private static boolean pendingFlag;
    private static int cachedValue;
    private static byte[] pngOutBuffer = new byte[84868];
    private static VolumeControl volumeControl;
    private static PlayerListener playerListener = new AudioListener();
    private static int frameCount;
    private static int keyState;
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font bodyFont = Font.getFont(64, 1, 16);
    private static int textCol;
    private static int activeIndex = -1;
    private static int screenX;
    private static int screenY;
    private static int offsetX;
    private static int offsetY;
    private static int stateTimer;
    private static int elapsedTicks;
    private static int frameDelta;
    private static boolean blinkState;
    private static byte[] settings;
    private static short[] animFrames;
    private static boolean drawSuppressed;
    private static int pointerX;
    private static int pointerY;
    private static String[] labels = new String[102];
    private static Graphics graphics2;
    private static ByteArrayOutputStream outBuffer;
    private static DataOutputStream outStream;
    private static ByteArrayInputStream inBuffer;
    private static DataInputStream inStream;
    private static boolean fastMode;
    private static MainMidlet midlet;
    private static boolean inGame;
    private static boolean autoPressKey;
    private static boolean keyLocked;
    private static int levelCounters[] = new int[5];
    private static int bestTimes[] = new int[5];
    private static int cardHand[] = new int[9];
    private static int animStep;
    private static int cardIndex;
    private static int cardCount;
    private static int lastTouchX;
    private static int extraCount;
    private static int lastTouchY;
    private static int pendingSelectX;
    private static int colOffset;
    private static int maxScroll;
    private static int currentSet;

    private static int highScoreValues[];
    private static String highScoreNames[];

    private static short lineBreaks[] = new short[200];
    private static int levelIndex;
    private static int animPhase;
    private static int markerSpacing;
    private static int linesPerPage;
    private static int layoutMode;
    private static int delayTicks;
    private static int frameTimer;
    private static int currentIndex;
    private static int[] speedTable;
    private static int scrollBase;
    private static int listScroll;
    private static boolean reserveFlag;
    private static int cameraOffset;
    private static int fadeStart;
    private static int fadeEnd;
    private static int fadeLimit;

    private static void loadPage() {
        // current page on the stack
        int pg = levelCounters[animStep];

        // animFrames is one flat table: page-to-group entries start at 452, group records at 396,
        // and item records at 463 with four shorts each (type, state, action, text label).
        int listgroup = animFrames[pg + 452];
        // get the group data
        lastTouchX = animFrames[listgroup + 396 + 0] & 0x7fff;
        extraCount = animFrames[listgroup + 396 + 1];
        cardCount = 0;
        lastTouchY = 0;
        // Number of menu rows that fit in the 463-pixel list area; with a 20-pixel font that is 23
        // rows.
        colOffset = 463 / getFontHeight(0);
        // Slide the first visible row until cardIndex falls inside the visible window of colOffset
        // rows.
        while (lastTouchY > cardIndex) {
            lastTouchY--;
        }
        while ((lastTouchY + colOffset) <= cardIndex) {
            lastTouchY++;
        }

        if (lastTouchX == 0) {
            // menu mode
            int first_item = -1;
            // Offset 2 of a group holds the item count, and the items start at offset 3. Entries
            // of -1 are skipped, and items whose action is 2 are left out of cardHand.
            for (int item = 3; item < (animFrames[listgroup + 396 + 2] + 3); item++) {
                short group;

                if ((group = animFrames[listgroup + 396 + item]) != -1) {
                    short item_type;
                    if ((item_type = animFrames[463 + (group << 2) + 2]) != 2) {
                        cardHand[cardCount] = group;
                        // Only type-0 items count as selectable when looking for the fallback
                        // selection.
                        if ((first_item == -1) && (item_type == 0)) {
                            first_item = cardCount;
                        }
                        cardCount++;
                    }
                }
            }
            // if the selected item can't be selected, select the first selectable item
            if ((animFrames[463 + (cardHand[cardIndex] << 2) + 2] != 0) && (first_item > -1)) {
                cardIndex = first_item;
            }
        } else if (lastTouchX == 1) {
            // text box mode
            String text = "";
            short text_action = animFrames[listgroup + 396 + 2];
            short text_index = animFrames[listgroup + 396 + 3];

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

            layoutList(0, text, 326, 463, false);
            pendingSelectX = 0;
            // A text box counts as a single entry in the page.
            cardCount++;
        } else if (lastTouchX == 2) {
            // scrolling text mode
            if (pg == 5) {
                loadScores(0);
                listScroll = 0;

                layoutList(
                        0,
                        getHelpText(),
                        326,
                        535,
                        true);
            }
        }

        // Page state is applied after the list is built so it sees the final cardCount and scroll
        // position.
        applyPageState(pg);

        refreshLayout();
    }

    // page stack handling
    private static void pushPage(int index) {
        // Save the selection of the page being left so popPage can restore it.
        if (animStep >= 0) {
            bestTimes[animStep] = cardIndex;
        }

        // levelCounters and bestTimes hold five entries, so pages can nest at most five deep.
        animStep++;

        levelCounters[animStep] = index;

        cardIndex = 0;
        loadPage();
    }

    /**
     * The caller must ensure a page was pushed before; at the bottom page this would step below
     * index 0.
     */
    private static void popPage() {
        animStep--;
        cardIndex = bestTimes[animStep];

        loadPage();
    }

    // position of an item within a page's list, or -1
    private static int findItemIndex(int pg, int item) {
        short listgroup = animFrames[pg + 452];
        // The same group layout as in loadPage: the count is at offset 2 and the items start at
        // offset 3.
        for (int z = 0; z < animFrames[396 + (listgroup + 2)]; z++) {
            if (animFrames[396 + (listgroup + 3 + z)] == item) {
                return z;
            } // is the item we're looking for
        }
        return -1; // not found
    }

    // true when the pointer is over an arrow: 0 left, 1 right, 2 up, 3 down
    private static boolean hitTestArrow(int which) {
        int l2 = 0;
        int r2 = 0;
        int u = 0;
        int w = 0;
        if (extraCount != -1) {
            int card = cardHand[cardIndex];
            short card_type = animFrames[463 + (card << 2)];
            // Side arrows exist only for the selected item of type 5 (slider) or 6, and only above
            // the soft-key strip at y 609.
            if (pointerY <= 609 && (card_type == 5 || card_type == 6)) {
                int l1 = getTextWidth(
                        0, labels[animFrames[463 + ((card << 2) + 3)]] + (card_type == 5 ? " : " : "")) + (card_type == 5 ? 90 : 1) + 2;
                // Rounded half width: a width of 101 becomes 53.
                l1 = (l1 + 5) >> 1;
                int xh = pointerX;
                // The hit zone for each side arrow is half a font height wide, just outside the
                // label.
                l2 = (xh >= (360 >> 1) - l1 && xh >= (getFontHeight(0) + 1) >> 1)
                        || xh < ((360 >> 1) - l1) - ((getFontHeight(0) + 1) >> 1)
                                ? 0
                                : 1;
                r2 = (xh <= (360 >> 1) + l1 && xh <= 360 - ((getFontHeight(0) + 1) >> 1))
                        || xh > ((360 >> 1) + l1) + ((getFontHeight(0) + 1) >> 1)
                                ? 0
                                : 1;
            }
        }
        // The up and down arrows share a column one font height wide, centred on x 180 below y
        // 609. The upper half of that column is up and the lower half is down.
        if (pointerY > 609 && pointerX > (360 >> 1) - (getFontHeight(0) >> 1)
                && pointerX < (360 >> 1) + (getFontHeight(0) >> 1)) {
            if (pointerY < 609 + (getFontHeight(0) >> 1)) {
                u = 1;
            }
            if (pointerY > 609 + (getFontHeight(0) >> 1)) {
                w = 1;
            }
        }
        if (which == 0 && l2 != 0) {
            return true;
        }
        if (which == 1 && r2 != 0) {
            return true;
        }
        if (which == 2 && u != 0) {
            return true;
        }
        return which == 3 && w != 0;
    }

    private static void checkRemoteUrl() {
        // check for pending remote URL
        String msg = ((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL");
        boolean jr_extUrlLoaded = openUrl(msg);
        if (jr_extUrlLoaded) {
            destroyMidlet();
        }
    }

    private static void refreshLayout() {
        if (lastTouchX == 0) {
            getFontHeight(0);
        }
    }

    private static void drawScrollArrows(boolean u, boolean w) {
        if (drawSuppressed) {
            return;
        }

        // shadow
        graphics2.setColor(2105376);
        // The shadow is drawn offset from the arrows drawn below, so it shows as an outline.
        if (u) {
            fillTriangle(180 - 15, 624, 180, 609, 180 + 15, 624);
        }

        if (w) {
            fillTriangle(180 - 15, 626, 180, 641, 180 + 15, 626);
        }
        hitTestArrow(2);
        hitTestArrow(3);

        // draw the arrows
        graphics2.setColor(0xFFFFCC);
        if (u) {
            fillTriangle(166, 623, 181, 608, 196, 623);
        }
        graphics2.setColor(0xFFFFCC);
        if (w) {
            fillTriangle(166, 625, 181, 640, 196, 625);
        }

    }

    private static void drawSoftKeys(int left, int right) {

        if (drawSuppressed) {
            return;
        }

        textCol = 7161856;

        // pointer over a soft key
        boolean left_drag = false;
        boolean right_drag = false;
        // The soft-key strip runs from y 609 to 640. The band of one font height on each side of
        // the centre belongs to neither key.
        if ((pointerY > 609) && (pointerY < 640)) {
            if (pointerX < 180 - (getFontHeight(0))) {
                left_drag = true;
            } else if (pointerX > 180 + (getFontHeight(0))) {
                right_drag = true;
            }
        }

        // left key
        graphics2.setColor(0xFFFFCC);
        if (left_drag) {
            graphics2.setColor(0xFFFFCC);
        }
        if (left != -1) {
            // -1 means no label for that key.
            drawText(512, labels[left], 20 - 12, 609, 16 + 4);
        }

        // right key
        graphics2.setColor(0xFFFFCC);
        if (right_drag) {
            graphics2.setColor(0xFFFFCC);
        }
        if (right != -1) {
            drawText(512, labels[right], 360 - 8, 609, 16 + 8);
        }
    }

    private static void renderFrame() {
        setClip(0, 0, 360, 640);
        if (keyLocked) {
            prepareFrame();
            textCol = 6964742;
            graphics2.setColor(15153664);

            paintLines(0, 17, 137, maxScroll * linesPerPage);
            // Up is shown when not on the first page, and down when not on the last of layoutMode
            // pages.
            drawScrollArrows(maxScroll > 0, maxScroll < (layoutMode - 1));
            drawSoftKeys(3, 4);
            return;
        } else if (autoPressKey) {
            if ((fadeEnd != -1) && (elapsedTicks >= fadeEnd)) {
                // The scroll speed is 1.5 times the fourth speedTable entry, applied per elapsed
                // frame.
                int speed = speedTable[3] * 3 / 2;
                cameraOffset += speed * frameDelta;
                if (elapsedTicks < fadeLimit) {
                    // cameraOffset is fixed point. Pixels are scaled by 0x40000/0x26 here and
                    // converted back with *0x26>>18 below. For scrollBase 0 the cap is 2483469,
                    // which maps back to 359 pixels.
                    if (cameraOffset > ((360 - scrollBase) * 0x40000 / 0x26)) {
                        cameraOffset = ((360 - scrollBase) * 0x40000 / 0x26);
                    }
                }
                // Before fadeLimit the scroll stops at 360 pixels. After it, the scroll may
                // continue up to 720.
                if (cameraOffset > ((720 - scrollBase) * 0x40000 / 0x26)) {
                    cameraOffset = ((720 - scrollBase) * 0x40000 / 0x26);
                }

                int vibOffset = scrollBase + (cameraOffset * 0x26 >> 18);

                fillGradientRect(0, 0, 360, 426, 162513, 12381179, 20);

                // left side rendering
                graphics2.setColor(16362280);
                graphics2.fillRect(0, 358, 540 - vibOffset, 282);

                // right side rendering
                graphics2.fillRect(540 - vibOffset, 382, 1080 - (540 - vibOffset), 258);

                fillGradientRect(0, 426, 360, 214, 16362280, 16436828, 8);

                drawSprite(70, 540 - vibOffset, 134, 17, 0);

                drawPanelBar(0);
            } else {
                // draw background
                graphics2.setColor(0);
                graphics2.fillRect(0, 0, 360, 640);

                if ((elapsedTicks >= (fadeStart + 200)) || ((fadeStart == -1) && (fadeEnd == -1))) {
                    // fade in from black
                    int fade = 256 * (elapsedTicks - (fadeStart + 200))
                            / ((fadeEnd - fadeStart) - 200);
                    // Rounds up to a multiple of 32, so the fade moves in 8 coarse steps; for
                    // example, 70 becomes 96.
                    fade = ((fade + 0x1f) >> 5) << 5;

                    // Each colour is scaled by fade/256 from black. The 0xff00ff00 mask keeps the
                    // scaled red and blue channels, and 0x00ff0000 keeps green, so the channels do
                    // not bleed into each other before the shift by 8.
                    fillGradientRect(0, 0, 360, 426,
                            (((((0 * (256 - fade)) + (fade * 131281)) & 0xff00ff00)
                                    | (((0 * (256 - fade)) + (fade * 0x7a00)) & 0x00ff0000))
                                    >> 8),
                            (((((0 * (256 - fade)) + (fade * 12321019)) & 0xff00ff00)
                                    | (((0 * (256 - fade)) + (fade * 0xeb00)) & 0x00ff0000))
                                    >> 8),
                            20);

                    int endr = (((((0 * (256 - fade)) + ((fade * 16318504))) & 0xff00ff00)
                            | (((0 * (256 - fade)) + ((fade * 0xAB00))) & 0x00ff0000))
                            >> 8),
                            endg = (((((0 * (256 - fade)) + ((fade * 16384092))) & 0xff00ff00)
                                    | (((0 * (256 - fade)) + ((fade * 0xCE00))) & 0x00ff0000))
                                    >> 8);

                    graphics2.setColor(endr);
                    graphics2.fillRect(0, 358,
                            360, 282);

                    fillGradientRect(0, 426,
                            360, 214, endr, endg, 8);

                    // The sprite is drawn only during the early part of the fade.
                    if (fade < 150) {
                        drawSprite(69, 360 >> 1, 232,
                                64 - 47, 0);
                    }

                    // Draws fourteen enemies.
                    for (int i = 0; i < 7 * 2; i++) {
                        drawEnemy(i);
                    }
                }

                // This sprite is shown before the fade starts, or always when no fade is set.
                if ((elapsedTicks < fadeStart) || (fadeStart == -1)) {
                    drawSprite(68, 360 >> 1, 280,
                            64 - 47, 0);
                }
            }

            drawSoftKeys(63, -1);
            return;

        }
        inGame = true;
        prepareFrame();

        int textY = 137;
        int left = -1;
        boolean scroll_up = false;
        boolean scroll_down = false;
        // The right soft key reads "back" inside a sub-page. On the top page it depends on
        // fastMode.
        int right = (animStep > 0) ? 7
                : ((fastMode) ? (49 - 39) : (49 - 40));
        switch (lastTouchX) {
            case 0:
                // Only the rows in the visible window are drawn: from lastTouchY, at most
                // colOffset rows.
                for (int item = lastTouchY; (item < cardCount) && (item - lastTouchY) < colOffset; item++) {
                    int ITEM = cardHand[item];
                    short item_type = animFrames[463 + (ITEM << 2)];
                    short item_state = animFrames[463 + (ITEM << 2) + 1];
                    short item_action = animFrames[463 + (ITEM << 2) + 2];
                    short item_text = animFrames[463 + (ITEM << 2) + 3];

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

                    if (item_action == 1) {
                        col = 10982237;
                    } else if (item == cardIndex) {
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

                    textCol = 16641400;
                    graphics2.setColor(col);
                    drawText(0, text, x, textY, 1 | 16);

                    // draw the marker triangles beside the selected item
                    if ((item_type == 5) || (item_type == 6)) {
                        if (item == cardIndex) {
                            int labelWidth = getTextWidth(0, labels[animFrames[463
                                    + (ITEM << 2)
                                    + 3]] + (item_type == 5 ? " : " : ""));
                            int w = labelWidth + ((item_type == 5) ? 90 : 1) + 2;
                            // Same padded width as in hitTestArrow, so the drawn markers and their
                            // touch zones line up.
                            w += 5;

                            if (!drawSuppressed) {
                                int tmp;
                                int half;
                                int u;
                                int l2;
                                int r2;
                                int w1 = 1;

                                tmp = (textY + (getFontHeight(0) >> 1));
                                half = (getFontHeight(0) >> 1);
                                u = half;
                                l2 = (((360 >> 1) + (w >> 1)));
                                r2 = ((360 >> 1) - (w >> 1));

                                // An odd triangle depth gives the tip an exact middle pixel.
                                if ((u & 1) == 0) {
                                    u++;
                                }
                                // When a marker would leave the 360-pixel screen it is pinned to
                                // the edge. w1 = 0 then makes it show only on blink frames.
                                if ((r2 - u) < 0) {
                                    r2 = u;
                                    w1 = 0;
                                }
                                if ((l2 + u) >= 360) {
                                    l2 = 360 - u;
                                    w1 = 0;
                                }

                                // if it fits, or while blinking
                                if ((w1 != 0) || (blinkState)) {
                                    // left
                                    hitTestArrow(0);
                                    graphics2.setColor(0xFFFFCC);
                                    fillTriangle(r2 - 1, tmp - half,
                                            r2 - u, tmp,
                                            r2 - 1, tmp + half);
                                    // right
                                    hitTestArrow(1);
                                    graphics2.setColor(0xFFFFCC);
                                    fillTriangle(l2 + 1, tmp - half,
                                            l2 + u, tmp,
                                            l2 + 1, tmp + half);
                                }

                            }
                        }
                    }
                    textY += getFontHeight(0);
                }

                // draw the up/down arrows
                if (lastTouchY > 0) {
                    scroll_up = true;
                }
                // Down is offered while rows remain below the visible window.
                if (lastTouchY < (cardCount - colOffset)) {
                    scroll_down = true;
                }
                drawScrollArrows(scroll_up, scroll_down);

                break;

            case 1:
                graphics2.setColor(9134365);
                paintLines(0, 17, 137, pendingSelectX);
                if (pendingSelectX > 0) {
                    scroll_up = true;
                }
                // delayTicks is the last line index set by layoutList, so it is the scroll limit.
                if (pendingSelectX < delayTicks) {
                    scroll_down = true;
                }
                drawScrollArrows(scroll_up, scroll_down);
                left = -1;

                break;

            case 2:
                // Only page 5, the scrolling help text, is rendered in this mode.
                if (levelCounters[animStep] == 5) {
                    graphics2.setColor(9134365);
                    paintLines(0, 17, 72, listScroll);
                    drawScrollArrows(listScroll > 0, listScroll < delayTicks);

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

    private static void adjustVolume(int row, int x) {
        // only the first row has a volume
        if (row == 0) {
            int old_vol = settings[2];
            // x == 100 toggles between mute and full volume (0x40).
            if (x == 100) {
                if (settings[2] > 0) {
                    settings[2] = 0;
                } else {
                    settings[2] = 0x40;
                }
            } else if (x > 0) {
                // Steps of 8 give nine levels from 0 to 64. Stepping up past 64 wraps to 0, and
                // stepping down below 0 wraps to 64.
                if ((settings[2] += 8) > 0x40) {
                    settings[2] = 0x00;
                }
            } else if (x < 0) {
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
            // Plays a sample at the new level so the change can be heard.
            playSound(settings[2]);
        }
    }

    private static void drawBar(int x, int y, int w, int h, int percent) {
        // The width is held with 8 fractional bits and split into 8 segments. For w = 90 each
        // segment is 11 pixels, 10 of them filled.
        int tx = (w << 8), i;
        tx /= 8;
        for (i = 0; i < 8; i++) {
            // (percent << 3) >> 6 is percent / 8, so volume 64 lights all 8 segments and 24 lights
            // 3.
            if ((((percent << 3)) >> 6) > i) {
                graphics2.setColor(9134365);
            } else {
                graphics2.setColor(15054650);
            }
            graphics2.fillRect(x + (i * (tx >> 8)), y + 1 + (h >> 4) - 1,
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
        currentSet = set;

        // read the stored table for this set
        byte[] data;
        // The record is named "420" plus the set number. Its read order must match the write order
        // in saveScores.
        if ((data = readRecord("420" + currentSet)) != null) {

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

        // A negative currentSet means no table is selected, so nothing is stored.
        if (currentSet < 0) {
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
            wrtRet = writeRecord("420" + currentSet, data);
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

        currentSet = set;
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

    private static String buildScoreText(int mode) {
        // The cached table is reloaded only when a different set is asked for.
        if (currentSet != mode) {
            loadScores(mode);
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
    private static void layoutList(int fontIndex, String text, int maxWidth, int maxHeight, boolean forceMultiline) {
        // Two pixels are taken off the width as a margin. The final flag asks layoutText to record
        // line breaks.
        layoutText(-1, fontIndex, text, maxWidth - 2, maxHeight, forceMultiline, true);
        // At least one line per page, so a font taller than the area cannot give zero lines.
        linesPerPage = maxHeight / getFontHeight(fontIndex);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        layoutMode = 1;
        for (int i = 1; i < animPhase; i++) {
            // A new page starts once the lines since the last page start fill markerSpacing.
            // layoutMode ends as the page count.
            if (lineBreaks[i] - lineBreaks[currentIndex] >= markerSpacing) {
                currentIndex = i - 1;
                layoutMode++;
            }
        }
        // Index of the last laid-out line, used as the scroll limit in renderFrame.
        delayTicks = levelIndex - 1;
    }

}
