import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static byte[] imageBuffer = new byte[84868];
    private static int bitDepth;
    private static boolean dirty;
    private static int frameWidth;
    private static int frameHeight;
    private static byte[] chunkBuffer = new byte[4096];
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
    private static int canvasWidth;
    private static int canvasHeight;
    private static byte[] soundTypes;
    private static short[] animFrames;
    private static int[] cellScores;
    private static boolean updateEnabled;
    private static int pointerX;
    private static String[] labels = new String[102];
    private static int dragDistance;
    private static int scrollAccum;
    private static DataInputStream inputStream;
    private static Graphics graphics = null;
    private static boolean dragging;
    private static boolean keyLocked;
    private static GameScreen instance;
    private static boolean ended = false;
    private static int gameState;
    private static int lastTickTime;
    private static int tickCount;
    private static int animFrame2;
    private static int scrollOffset;
    private static int scrollStep;
    private static boolean animating3;
    private static boolean bonusActive;

    private static int loadFrame(int count) {
        try {
            frameWidth = inputStream.readUnsignedShort();
            frameHeight = inputStream.readUnsignedShort();
            bitDepth = inputStream.readUnsignedByte();

            int bytesPerRow;
            if (bitDepth == 255) {
                // A depth of 255 means four bytes per pixel; any other depth is stored as one byte
                // per pixel.
                bytesPerRow = frameWidth << 2;
            } else {
                bytesPerRow = frameWidth;
            }

            int pixelDataSize = bytesPerRow * frameHeight;
            // Pixel data is packed against the end of imageBuffer, leaving the space below it free
            // for the doubled frame in hqMode; one byte at the very end stays unused.
            int bufferOffset = 84868 - pixelDataSize - 1;

            readFully(bufferOffset, pixelDataSize, imageBuffer);

            byte frameFlags = inputStream.readByte();
            boolean hqMode = (frameFlags & 1) != 0;

            // Doubles the frame; with flag 0x10 a corner takes a neighbour's colour where it forms an edge
            if (hqMode) {
                int origWidth = frameWidth;
                int origHeight = frameHeight;
                frameWidth <<= 1;
                frameHeight <<= 1;

                // The doubled frame is written below the source pixels, three source-sizes lower,
                // so the output (four times the source) ends exactly where the source starts and
                // no unread source pixel is overwritten before it is read. For a 10x8 frame at
                // bufferOffset B, output spans B-240 to B+80.
                int newOffset = bufferOffset - origWidth * origHeight * 3;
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
                        int offset = bufferOffset + col + row * stride;
                        byte selfPixel = imageBuffer[offset];

                        boolean enhanceMode = (frameFlags & 0x10) != 0;
                        int qualityFactor = 0;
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
                                        qualityFactor++;
                                    }
                                }
                            }

                            // If no corner or three or four corners changed, the pixel is treated
                            // as flat or noise and all four outputs fall back to its own colour;
                            // only one or two changed corners are kept.
                            if (qualityFactor < 1 || qualityFactor > 2) {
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

                bufferOffset = newOffset;
            }

            dirty = false;
            // cursorIndex keeps the start of the final pixel data so each transform pass can
            // restore the untouched frame there.
            cursorIndex = bufferOffset;

            // A copy of the final frame is kept in scratchBuffer because every transform below
            // rewrites imageBuffer in place.
            for (int i = 0; i < frameWidth * frameHeight; i++) {
                scratchBuffer[i] = imageBuffer[i + bufferOffset];
            }

            prepareImage(bufferOffset);
            images[count] = createImage(imageBuffer, 0, bufferLength);

            int transformCount;
            // The low four bits of the trailing byte give how many transformed copies follow, up
            // to 15; zero means the frame has no variants.
            if ((transformCount = (frameFlags = inputStream.readByte()) & 15) > 0) {
                int[] transforms = new int[transformCount];

                int t;
                for (t = 0; t < transformCount; t++) {
                    transforms[t] = inputStream.readByte();
                }

                for (t = 0; t < transformCount; t++) {
                    int transformIndex = transforms[t];

                    // Before each transform the original pixels are restored, so transforms never
                    // compound on each other.
                    for (int i = 0; i < energy; i++) {
                        imageBuffer[i + cursorIndex] = scratchBuffer[i];
                    }

                    switch (transformIndex) {
                        case 1:
                            rotateFrame(true, false);
                            break;
                        case 2:
                            mirrorFrame(true, true);
                            break;
                        case 3:
                            rotateFrame(false, true);
                            break;
                        case 4:
                            mirrorFrame(true, false);
                            break;
                        case 5:
                            mirrorFrame(false, true);
                            break;
                        case 6:
                            rotateFrame(false, false);
                            break;
                        case 7:
                            rotateFrame(true, true);
                    }

                    prepareImage(cursorIndex);
                    images[count + 1] = createImage(imageBuffer, 0, bufferLength);

                    // frameIndices records, per slot, which transform produced the next image; the
                    // run of variants is closed with 15 as an end marker.
                    frameIndices[count] = transforms[t];
                    count++;
                }

                frameIndices[count] = 15;
            }
        } catch (Exception ignored) {
        }

        // Returns the next free image slot: one past the base frame and all of its transformed
        // copies. On any read failure the partially filled slots are kept and the count is still
        // advanced.
        return count + 1;
    }

    private static void drawSprite(int frameIndex, int x, int y, int anchor, int transform) {
        int width = spriteWidth(frameIndex);
        int height = spriteHeight(frameIndex);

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

        int imageIndex = spriteFrame(frameIndex, transform);
        graphics2.drawImage(images[imageIndex], x, y, 0);
    }

    private static boolean busy = false;
    private static int prevX;
    private static int prevY;
    private static Graphics graphics2;
    private static int pointerY;

    private static void playSound(int frame) {
        if (currentSound != -1) {
            setVolume(frame, animFrames[386 + currentSound]);
        }
    }

    private static void setVolume(int level, int soundType) {
        if (players != null && players[soundType] != null) {
            // Scales a 0..64 level to a percentage
            if ((level = level * 100 >> 6 << 8 >> 8) > 100) {
                level = 100;
            } else if (level < 0) {
                level = 0;
            }

            try {
                volumeControl = (VolumeControl) ((Controllable) players[soundType]).getControl("VolumeControl");
                volumeControl.setLevel(level);
            } catch (Exception ignored) {
            }
        }
    }

    private static void loadSounds(int soundIndex) {
        // The player tables are created once, on the first call; later calls reuse them.
        if (!busy) {
            actionFlags = new boolean[2];
            players = new Player[5];
            currentSound = -1;

            for (int i = 0; i < 2; i++) {
                actionFlags[i] = false;
            }

            busy = true;
        }

        // Each sound group is loaded only once; actionFlags marks groups already turned into
        // players.
        if (actionFlags[soundIndex]) {
            return;
        } else {
            short animIndex = animFrames[soundIndex + 384];
            short animLength = animFrames[soundIndex + 382];
            openResource("s", cellScores[animIndex + 4]);

            for (int i = animIndex; i < animIndex + animLength; i++) {
                tick(3, i);

                byte type = soundTypes[i + 0];
                int dataOffset = cellScores[i + 14];
                short playerType = animFrames[i + 386];
                boolean validType = type == 1 || type == 4 || type == 3 || type == 9 ||
                    type == 16 || type == 15;

                // A player slot that already holds a player for a known type is left as is, so
                // sounds sharing a slot are only created once.
                if (!validType || players[playerType] == null) {
                    // The whole clip is read into memory before creating the player, because the
                    // resource stream is shared and is read in sequence.
                    byte[] buffer = new byte[dataOffset];

                    try {
                        readFully(0, dataOffset, buffer);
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
                            players[playerType] = Manager.createPlayer(
                                new ByteArrayInputStream(buffer, 0, dataOffset), mimeType);
                            players[playerType].prefetch();
                            players[playerType].addPlayerListener(playerListener);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            actionFlags[soundIndex] = true;
        }
    }

    private static void startSound(int index, int loopCount) {
        byte type = soundTypes[index + 0];

        // settings[0] acts as the sound on/off switch; type 0 marks a silent entry.
        if (settings[0] != 0 && type != 0) {
            // Everything playing is stopped first, so at most one sound plays at a time.
            stopAllSounds();
            short playerType = animFrames[index + 386];
            boolean validType = type == 1 || type == 4 || type == 3 || type == 9 ||
                type == 16 || type == 15;

            if (validType) {
                if (currentSound != -1) {
                    stopSound(currentSound);
                }

                try {
                    setVolume(settings[2], playerType);

                    // A loop count of 1 keeps the player default; 0 is turned into -1, which in
                    // MMAPI means loop forever.
                    if (loopCount != 1) {
                        if (loopCount == 0) {
                            loopCount = -1;
                        }

                        players[playerType].setLoopCount(loopCount);
                    }

                    players[playerType].setMediaTime(0L);
                    players[playerType].start();
                } catch (Exception ignored) {
                }

                currentSound = index;
            }
        }
    }

    private static void stopSound(int index) {
        short playerType = animFrames[index + 386];
        byte type = soundTypes[index + 0];
        boolean validType = type == 1 || type == 4 || type == 3 || type == 9 ||
            type == 16 || type == 15;

        // Only the sound recorded as current is stopped, so stopping other indices is harmless.
        if (validType && index == currentSound) {
            currentSound = -1;

            try {
                players[playerType].stop();
            } catch (Exception ignored) {
            }
        }
    }

    private static void stopAllSounds() {
        if (busy) {
            for (int i = 0; i < 2; i++) {
                int idx = i;
                if (actionFlags[idx]) {
                    short animIndex = animFrames[idx + 384];
                    short animLength = animFrames[idx + 382];
                    for (int j = animIndex; j < animIndex + animLength; j++) {
                        stopSound(j);
                    }
                }
            }
        }
    }

    private static Font smallFont = Font.getFont(64, 1, 16);
    private static Font mediumFont = Font.getFont(64, 1, 16);
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font smallFont2 = Font.getFont(0, 0, 8);
    private static int textColor;
    private static int lastFontIndex = -1;
    private static int lastFontKey = -1;

    private static void drawText(int colorIndex, String str, int x, int y, int anchor) {
        if (str == null) {
            str = "";
        }

        Graphics graphics = graphics2;
        int colorKey = colorIndex & 127;
        int fontIndex = colorKey & 127;

        // The font is only set again when the target Graphics, frame or font index changed, which
        // avoids a setFont call on every string in a frame.
        boolean needsUpdate = !(GameScreen.graphics == graphics && lastFontKey == frameCounter &&
            lastFontIndex == fontIndex);

        if (needsUpdate) {
            GameScreen.graphics = graphics;
            lastFontKey = frameCounter;
            lastFontIndex = fontIndex;
            graphics.setFont(getFont(fontIndex));
        }

        int color = graphics2.getColor();
        graphics2.setColor(textColor);

        // Bit 512 draws a shadow one pixel down-left, and bit 1024 draws a one-pixel outline in
        // the four directions, both in textColor before the main text.
        if ((colorIndex & 512) != 0) {
            graphics2.drawString(str, x - 1, y + 1, anchor);
        }

        if ((colorIndex & 1024) != 0) {
            graphics2.drawString(str, x - 1, y, anchor);
            graphics2.drawString(str, x, y - 1, anchor);
            graphics2.drawString(str, x + 1, y, anchor);
            graphics2.drawString(str, x, y + 1, anchor);
        }

        // The text itself is drawn in the colour that was current on entry, which is also restored
        // for later drawing.
        graphics2.setColor(color);
        graphics2.drawString(str, x, y, anchor);
    }

    private static int getTextWidth(int fontIndex, String str) {
        Font font = getFont(fontIndex);
        return font.stringWidth(str);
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
                return smallFont2;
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
                return smallFont2.getHeight();
            default:
                return -1;
        }
    }

    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    private static void setClip(int x, int y, int width, int height) {
        clipX = 0;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        graphics2.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int temp = x1;
            x1 = x2;
            x2 = temp;
        }

        graphics2.fillRect(x1, y, x2 - x1, 1);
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

    private static int frameCounter;
    private static int elapsedTicks;
    private static int accumulatedDelta;
    private static int frameDelta;
    private static boolean blinkState;
    private static int lastBlinkTime;
    private static boolean musicEnabled;
    private static int cursorCell;
    private static int previousTime;
    private static int bonus2;
    private static int averageInterval;
    private static int bonus;
    private static int[] hudValues = new int[4];

    private static void initTiming() {
        frameCounter = 0;
        bonus2 = 0;
        frameDelta = 0;
        accumulatedDelta = 0;
        musicEnabled = false;
        // Times are kept relative to bonus and truncated to int, so the frame clock stays in a
        // small range.
        elapsedTicks = (int) System.currentTimeMillis() - bonus;

        for (int i = 0; i < 4; i++) {
            hudValues[i] = 0;
        }

        blinkState = true;
        lastBlinkTime = 0;
    }

    private static void updateTiming() {
        frameCounter++;
        previousTime = elapsedTicks;

        cursorCell = (int) System.currentTimeMillis() - bonus;
        int timeDiff = cursorCell - previousTime;

        for (int i = 0; i < 3; i++) {
            hudValues[i] = hudValues[i + 1];
        }

        hudValues[3] = cursorCell;

        if (bonus2 < 4) {
            bonus2++;
        }

        if (bonus2 > 1) {
            // averageInterval is the mean gap over up to the last four samples; with fewer samples
            // it uses only those already filled.
            averageInterval = (cursorCell - hudValues[4 - bonus2]) / (bonus2 - 1);
        } else {
            averageInterval = 0;
        }

        frameDelta = elapsedTicks;
        elapsedTicks += averageInterval;
        // The predicted clock is pulled a quarter of the way towards real time each frame,
        // smoothing jitter while still catching up.
        elapsedTicks += cursorCell - elapsedTicks >> 2;
        frameDelta = elapsedTicks - frameDelta;

        // A jump of more than one second, such as after a pause, is replaced by a nominal 10 ms
        // step instead of a huge delta.
        if (timeDiff < -1000 || timeDiff > 1000) {
            frameDelta = 10;
        }

        if (frameDelta < 0) {
            frameDelta = 0;
        }

        if (running) {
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

    private static boolean running;
    private static boolean needsRepaintOnShow;
    private static boolean fullRepaintNeeded;
    private static boolean autoPressKey;
    private static boolean pendingRelease = false;

    private static void tick(int mode, int action) {
        if (!updateEnabled) {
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
        if (inMatch && bonusActive) {
            if (gameState == 7) {
                updateAnimation();
            }

            if (animating3) {
                if (++animFrame2 > 14) {
                    animFrame2 = 11;
                }

                scrollOffset += scrollStep;
                scrollAccum += 2;
            }
        }

        waitForPaint();
        lastTickTime = elapsedTicks;
        fullRepaintNeeded = true;
    }

    public final void hideNotify() {
        if (autoPressKey && !keyLocked) {
            // Both show and hide send the same synthetic key, derived from animFrames[46], so its
            // state is toggled back on return.
            instance.keyPressed(animFrames[46] - 10);
        }

        fullRepaintNeeded = true;
        stopAllSounds();

        if (running && !ended) {
            resetGame();
        }

        paused = true;
    }

    public final void showNotify() {
        resetKeyQueue();
        fullRepaintNeeded = true;
        needsRepaintOnShow = true;

        if (autoPressKey && !keyLocked) {
            instance.keyPressed(animFrames[46] - 10);
        }

        paused = false;
    }

    public static boolean paused;

    private static boolean isExitArea() {
        // The exit area is the bottom-left corner of a 360x640 layout, narrowed by twice the small
        // font height.
        return pointerY > 609 && pointerX < 180 - (getFontHeight(0) << 1);
    }

    private static boolean inMatch;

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

    private static void openResource(String resourcePath, long expectedSize) {
        try {
            tick(4, (int) expectedSize);
            closeResource();

            DataInputStream stream = new DataInputStream(
                instance.getClass().getResourceAsStream("/" + resourcePath));
            long size = expectedSize;

            // Skips ahead to the requested byte offset in the resource; skip may move less than
            // asked, so it repeats until done.
            while (size > 0L) {
                size -= stream.skip(size);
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

    private static byte[] loadBlock(int blockIndex, int size, int offset, byte[] buffer) {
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

    private static int[] scratch;
    private static int seekPosition;
    private static int bufferOffset;
    private static int bufferLength;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] trnsChunkName = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] settings;
    private static short[][] spriteData;

    private static void loadStrings(int stringIndex) {
        // The label table is loaded all at once; if the label for this index is already present
        // nothing is reread.
        if (labels[animFrames[stringIndex + 75]] != null) {
            return;
        }

        try {
            openResource("l", cellScores[0]);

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
        dragDistance = prevY - y;
        pendingRelease = true;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerPressed(int x, int y) {
        pendingRelease = true;
        pointerX = x;
        pointerY = y;
        prevX = x;
        prevY = y;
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
        pendingRelease = true;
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

}
