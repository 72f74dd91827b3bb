import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements PlayerListener, Runnable, CommandListener {

    public static int frameCounter;
    public static int cameraY;
    public static int checkpointIndex;
    public static boolean isMusicOn;
    public static String[] levelNames;
    public static int tickCount;
    public static int onGroundRight;
    public static int clipIndex;
    public static int clipFallbackIndex;
    public static int clipTarget;
    public static long lastTime;
    public static int[] lastMenuIds;

    // datas to draw menus
    public static Image[][] cachedImages;
    public static int legOffset;
    public static int[][] cellGrid;
    public static boolean isSkidOn;
    public static boolean hasDrawn;
    public static String[] labels;
    public static int[] itemTable;
    public static Image[][] imageBank;
    public static int[][] levelTiles;
    private static Font[] fonts;
    private static int fontCount;
    private static String[] fontNames;
    private static int fontSize;
    public static int fadeStart;
    public static int fadeEnd;
    public static int fadeScale;
    public int[] levelData;
    public int[] buySetupState;

    // true if a level is being played
    public boolean isRunning;
    private int loopDelay;
    private boolean isPaused2;
    private int[] colorTable;
    private int keyCount;
    public boolean bufferReady;

    /**
     * createSprite returns the new node's offset; the remaining fields are filled in after it.
     */
    private static int insertNode(int[] global, int node, int parent, int leaf, int aux, int x, int y, int dir) {
        int ctx = createSprite(global, x, y, dir);
        global[ctx + 1] = node; global[ctx + 2] = parent; global[ctx + 9] = aux; global[ctx + 5] = leaf;
        return ctx;
    }

    /** Clears the display list from the given offset on, releasing the resources its nodes hold */
    private static void freeNodes(int[] global, int offset, boolean b) {
        if (global == null) return;

        // Slot 0 holds the list's offset word, so clearing never starts before 1.
        if (offset < 1) offset = 1;

        int x = offset;
        int size;
        // the upper half of a node's type word is its length in ints
        while (x < global.length && (size = global[x] >> 16) > 0) {
            switch (global[x]) {
                case 327936:
                    // For a group node the length comes from field 9, so its whole span is zeroed
                    // in one step.
                    size = global[x + 9];
                    break;
                case 852256:
                case 917761:
                case 917762:
                    // Field 6 holds the node's item reference, released once per node.
                    unloadItem(global[x + 6], b); break;
                case 917764: {
                    int wordStart = global[x + 11];
                    int wordCount = global[x + 12];
                    for (int i = 0; i < wordCount; i++) {
                        // Text nodes own their label slots, field 11 the first and field 12 the
                        // count.
                        labels[wordStart + i] = null;
                    }
                    unloadItem(global[x + 10], b);
                    break;
                }
                default: break;
            }

            // Zeroing also moves x to the next node; a zero type word ends the walk.
            for (; size > 0; size--) {
                global[x++] = 0;
            }
        }
        global[0] = offset;
    }

    /**
     * Walks nodes from offset 1 until a zero type word or an unknown type. Each node has a
     * nine-int header (type, x, y, skipped, flags, parent, item, w, h) then type-specific fields;
     * flag bit 1 marks it visible.
     */
    private void drawDisplayList(Graphics graphics, int[] displayList) {
        boolean running = true;
        if (displayList != null) {
            int state = 1;

            while (running) {
                // These checks fire only when state lands exactly on legOffset or clipIndex at a
                // node boundary.
                if (lastMenuIds != null && state == legOffset) {
                    // From legOffset on, drawing is clipped below a 35-pixel top band.
                    graphics.setClip(0, 35, 176, 220);
                }

                // Jumps from clipIndex straight to clipTarget, or to clipFallbackIndex while
                // hasDrawn is false, skipping the nodes between and restoring the full 176x220
                // clip.
                if ((hasDrawn || !isSkidOn) && state == clipIndex
                    && clipIndex != clipTarget) {
                    state = clipTarget;
                    if (!hasDrawn) {
                        state = clipFallbackIndex;
                    }
                    graphics.setClip(0, 0, 176, 220);
                }

                int type;
                if ((type = displayList[state++]) == 0) {
                    return;
                }

                int x = displayList[state++] + 0;
                int y = displayList[state++] + 0;
                state++;
                int flags = displayList[state++];

                // a parent node adds its position to this one
                int parent;
                // The field holds the parent node's offset, 0 meaning none; only the parent's own
                // stored x and y are added.
                if ((parent = displayList[state++] + 1) > 1) {
                    x += displayList[parent++];
                    y += displayList[parent];
                }
                state++;
                int w = displayList[state++];
                int h = displayList[state++];

                switch (type) {
                    case 327936:
                        // A group node's field 9 holds its total length, so drawing skips its
                        // whole span, children included.
                        state += displayList[state] - 9;
                        break;
                    case 590080:
                        break;
                    case 590085:
                        graphics.setClip(x, y, w, h);
                        break;
                    case 655618: { // filled rect, outline or line
                        int color = displayList[state++];
                        if ((flags & 1) != 0) {
                            graphics.setColor(color);
                            if ((flags & 4) != 0) {
                                graphics.drawLine(x, y, x + w, y + h);
                            } else if ((flags & 2) != 0) {
                                graphics.drawRect(x, y, w, h);
                            } else {
                                graphics.fillRect(x, y, w, h);
                            }
                        }
                        break;
                    }
                    case 655680: {
                        int idx = state++;
                        if ((flags & 1) != 0) {
                            drawHands(graphics, x, y, displayList[idx]);
                        }
                        break;
                    }
                    case 917761: { // one cell of an animation
                        int frame = displayList[state++];
                        int progress = displayList[state++];
                        int shift = displayList[state++];
                        int frameCount = displayList[state++];
                        int group = displayList[state++];
                        int cell;
                        // progress is in 1/256 and counts cells down from the end: with 8 frames,
                        // frame 0 and progress 128 give cell 4; progress 0 gives 8, clamped to 7.
                        if ((cell = frame + (frameCount - (progress * frameCount >> 8))) >= frameCount) {
                            cell = frameCount - 1;
                        }
                        // Positions are fixed point with shift fraction bits; shift 8 turns 2560
                        // into 10.
                        int drawX = x >> shift;
                        int drawY = y >> shift;
                        if ((flags & 1) != 0) {
                            if (group < 0) {
                                drawHands(graphics, drawX, drawY, group);
                            } else {
                                // Anchor 20 is TOP|LEFT; levelTiles holds each cell's x and y
                                // offset.
                                graphics.drawImage(
                                                imageBank[group][cell],
                                                drawX + levelTiles[group][(cell << 1)],
                                                drawY + levelTiles[group][(cell << 1) + 1],
                                                20);
                            }
                        }
                        break;
                    }
                    case 917762: { // draw image, optionally tiled across the screen width
                        int cell = displayList[state++];
                        state++;
                        int shift = displayList[state++];
                        state++;
                        int group = displayList[state++];
                        int drawX = x >> shift;
                        int drawY = y >> shift;
                        if ((flags & 1) != 0) {
                            if ((flags & 32) != 0) {
                                // Tiling starts at minus the absolute offset and repeats every w
                                // pixels until 176 is reached; drawX 30 with w 64 draws at -30,
                                // 34, 98, 162. w must be positive or the loop never ends.
                                int offScrn = -drawX;
                                if (offScrn > 0) {
                                    offScrn = -offScrn;
                                }
                                do {
                                    graphics.drawImage(
                                        imageBank[group][cell],
                                        offScrn + levelTiles[group][(cell << 1)],
                                        drawY + levelTiles[group][(cell << 1) + 1],
                                        20);
                                } while ((offScrn += w) < 176);
                            } else {
                                graphics.drawImage(
                                                imageBank[group][cell],
                                                drawX + levelTiles[group][(cell << 1)],
                                                drawY + levelTiles[group][(cell << 1) + 1],
                                                20);
                            }
                        }
                        break;
                    }
                    case 917764: // text lines
                        if ((flags & 1) != 0) {
                            int color = displayList[state++];
                            int i = displayList[state++]; // font item
                            int n = displayList[state++]; // first label
                            int lineCount = displayList[state++];
                            int anchor = displayList[state++];

                            graphics.setColor(color);
                            int l = getLineHeight(i);
                            // At least one line is drawn even when lineCount is 0.
                            do {
                                String textToDraw;
                                // Lines more than one line height off the 220-pixel screen are
                                // skipped but still advance y and n.
                                if ((textToDraw = labels[n++]) != null
                                                && (y - 0) > -l
                                                && (y - 0) < (220 + l)) {
                                    int align = anchor & 63;

                                    int drawByX = x;
                                    if (i <= 0) {
                                        graphics.drawString(textToDraw, drawByX, y, align);
                                    } else if ((itemTable[i + 3] & 256) == 0) {
                                        graphics.setFont(fonts[itemTable[i + 1]]);
                                        graphics.drawString(
                                                        textToDraw,
                                                        drawByX,
                                                        y + 0,
                                                        align);
                                    } else { // imageFont
                                        int g = itemTable[i + 8]; // image group of this font
                                        int v1 = itemTable[i + 3];
                                        int spacing = itemTable[i + 5] & 0xffff;
                                        int v3 = (itemTable[i + 7] & 0xffff) >> 1;

                                        Image[] fontImages = imageBank[g];
                                        int[] r0 = levelTiles[g];

                                        String chars = fontNames[itemTable[i + 6]]; // characters in image order

                                        // Glyph images are drawn at TOP|LEFT, so HCENTER (1) and
                                        // RIGHT (8) are applied by shifting x by the measured
                                        // width.
                                        if ((align & 1) != 0) {
                                            drawByX -= (getStringWidth(i, textToDraw) >> 1);
                                        }
                                        if ((align & 8) != 0) {
                                            drawByX -= (getStringWidth(i, textToDraw));
                                        }

                                        for (int c = 0; c < textToDraw.length(); c++) {
                                            int charWidth;
                                            if (textToDraw.charAt(c) != ' ') {
                                                // Every non-space character must appear in the
                                                // font's character string; indexOf returns -1
                                                // otherwise and the array access throws.
                                                int idx = chars.indexOf(textToDraw.charAt(c));
                                                // Only the stored vertical offset is used, plus one
                                                // pixel, matching the extra pixel in getLineHeight.
                                                graphics.drawImage(
                                                                fontImages[idx],
                                                                drawByX,
                                                                y + r0[(idx << 1) + 1] - (-1),
                                                                20);
                                                charWidth = fontImages[idx].getWidth();
                                            } else {
                                                // A space has no glyph; its width is half the low 16
                                                // bits of field 7.
                                                charWidth = v3;
                                            }

                                            // Flag 128 gives a proportional advance; otherwise
                                            // every character advances by the fixed spacing.
                                            if ((v1 & 128) != 0) {
                                                drawByX += charWidth + spacing;
                                            } else {
                                                drawByX += spacing;
                                            }
                                        }
                                    }
                                }
                                y += l;
                            } while (--lineCount > 0);
                        } else {
                            // not visible: skip the node's remaining fields
                            state += 5;
                        }
                        break;
                    default:
                        running = false;
                        break;
                }
            }
        }
    }

    // item table entry: +3 flags (bit 1 = loaded), +9 reference count
    private static void loadItem(int i, int t) {
        if (i < 0) return;
        int type = itemTable[i];
        int j = itemTable[i + 1];
        // t is ORed into the flags, so passing bit 1 counts a reference without loading anything.
        int tab = itemTable[i + 3] | t;

        // The count rises on every call, even when already loaded, so each load needs a matching
        // unload.
        itemTable[i + 9]++;

        if ((tab & 1) != 0) {
            return;
        }
        switch (type) {
            case 655872: {
                int count = loadImages(j, itemTable[i + 2], itemTable[i + 6], tab);
                itemTable[i + 3] |= 1;
                // The image slot is kept in both field 7 and field 8.
                itemTable[i + 7] = count;
                itemTable[i + 8] = count;
                break;
            }
            case 655873: {
                if (i < 0) break;
                int k = itemTable[i + 1];
                // Flag 256 selects an image font: one image per glyph, with the character order
                // read as a UTF string from resource k-1.
                if (((tab = itemTable[i + 3] | t) & 256) != 0) {
                    int count2 = loadImages(k, itemTable[i + 2], 1, tab);
                    itemTable[i + 8] = count2;
                    DataInputStream dataInputStream2 = MainMidlet.openResourceStream(k - 1);
                    try {
                        fontNames[fontSize] = dataInputStream2.readUTF();
                        // Field 6 now indexes fontNames; font slots are handed out in increasing
                        // order.
                        itemTable[i + 6] = fontSize++;
                        dataInputStream2.close();
                    } catch (Exception e) {
                    }
                } else {
                    // The packed value holds MIDP face (32, 64), style (1, 2, 4) and size (8, 16)
                    // bits.
                    fonts[fontCount] = Font.getFont(k & 96, k & 7, k & 24);
                    // Field 1 is replaced by the fonts index, which drawing and measuring read
                    // from then on.
                    itemTable[i + 1] = fontCount++;
                }
                itemTable[i + 3] |= 1;
                break;
            }
            default:
                break;
        }
        System.gc();
    }

    private static void unloadItem(int i, boolean flag) {
        // Index 0 counts as no item here, while loadItem accepts it.
        if (i <= 0) return;

        int type = itemTable[i];
        int tab = itemTable[i + 3];

        if (itemTable[i + 9] >= 1) {
            int refs = --itemTable[i + 9];
            // flag drops all references at once.
            if (flag) {
                itemTable[i + 9] = 0;
                refs = 0;
            }
            // only loaded items without flag 4 are released once unreferenced
            if (refs > 0 || (tab & 1) == 0 || (tab & 4) != 0) {
                return;
            }
            // Only image groups release memory; fonts keep their slots.
            switch (type) {
                case 655872: { // imageBank
                    int j;
                    // A negative slot means the load failed and nothing is held.
                    if ((j = itemTable[i + 7]) >= 0) {
                        Image[] images = imageBank[j];
                        for (int k = 0; k < images.length; k++) {
                            images[k] = null;
                        }

                        imageBank[j] = null;
                        levelTiles[j] = null;
                    }

                    itemTable[i + 7] = 0;
                    itemTable[i + 8] = 0;
                    // Clearing bit 1 lets the next loadItem decode the group again.
                    itemTable[i + 3] = itemTable[i + 3] & -2;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The resource lists item indices; each gets one reference, and the list length is returned.
     */
    private static int loadGroup(int offset) {
        int[] b = MainMidlet.loadIntArray(offset);
        for (int i = 0; i < b.length; i++) {
            loadItem(b[i], 0);
        }

        System.gc();
        return b.length;
    }

    private static int unloadGroup(int offset, boolean b) {
        int[] a = MainMidlet.loadIntArray(offset);
        for (int i = 0; i < a.length; i++) {
            unloadItem(a[i], b);
        }

        System.gc();
        return a.length;
    }

    /** Font utilities **/
    private static int getCharWidth(int i, char c) {
        // '_' takes no width and '~' is measured as a space.
        if (c == '_') return 0;
        if (c == '~') c = ' ';

        int flags;
        if (((flags = itemTable[i + 3]) & 256) == 0) return fonts[itemTable[i + 1]].charWidth(c);

        int spacing = itemTable[i + 5] & 0xffff;
        if ((flags & 128) != 0) {
            int imgID = itemTable[i + 8];
            String chars = fontNames[itemTable[i + 6]];
            int width = 0;
            if (c != ' ') {
                int idx = chars.indexOf(c);
                width = imageBank[imgID][idx].getWidth();
            } else {
                width = ((itemTable[i + 7] & 0xffff) >> 1);
            }
            return width + spacing;
        } else {
            return itemTable[i + 5] & 0xffff;
        }
    }

    private static int getStringWidth(int i, String str) {
        int len = 0;
        for (int n = 0; n < str.length(); n++) {
            len += getCharWidth(i, str.charAt(n));
        }
        return len;
    }

    private static int getLineHeight(int i) {
        if ((itemTable[i + 3] & 256) == 0) {
            int height;
            // The high 16 bits of field 7 give the line height; the arithmetic shift keeps the
            // sign, and a negative value falls back to the system font's height.
            if ((height = itemTable[i + 7] >> 16) < 0) {
                Font f;
                height = (f = fonts[itemTable[i + 1]]).getHeight();
            }
            return height;
        }
        // Image fonts add one pixel to the stored height.
        return (itemTable[i + 7] >> 16) - -1;
    }

    /** Decodes an image group into the first free imageBank slot; returns the slot or -1 */
    private static int loadImages(int resId, int palId, int animFrames, int flags) {
        int anim = 0;
        byte[] pal = null;
        byte[] bCmdBuf = null;
        int r = animFrames;
        // Without flag 65536 only one image per frame is built; with it, animFrames scaled copies
        // are.
        if ((flags & 65536) == 0) {
            r = 1;
        }
        Image[] imgs = null;
        if (resId < 0) {
            return -1;
        }
        if (palId >= 0) {
            DataInputStream dataInputStream = new DataInputStream(MainMidlet.openResourceStream(palId));
            try {
                // The palette resource starts with the entry count minus one, then three bytes per
                // entry; a first byte of 15 gives 48 bytes.
                pal = new byte[(dataInputStream.read() + 1) * 3];
                dataInputStream.read(pal, 0, pal.length);
            } catch (Exception e) {
            }
            try {
                dataInputStream.close();
            } catch (Exception e) {
            }
        }
        DataInputStream dataInputStream = new DataInputStream(MainMidlet.openResourceStream(resId));
        int[] imgRect;
        try {
            // Fixed 13-byte header: 16-bit flags, width and height, a format byte whose high
            // nibble picks the frame encoding, and the frame count; the other bytes are skipped.
            int imageFlags = (dataInputStream.read() << 8) | dataInputStream.read();
            int width = (dataInputStream.read() << 8) | dataInputStream.read();
            int height = (dataInputStream.read() << 8) | dataInputStream.read();
            int format = dataInputStream.read();
            dataInputStream.read();
            int frameCount = dataInputStream.read();
            dataInputStream.read();
            dataInputStream.read();
            dataInputStream.read();
            dataInputStream.read();
            if ((imageFlags & 65536) == 0) {
                imgs = new Image[frameCount * r];
            }
            // Two ints per image, its x and y draw offset, read back by drawing through
            // levelTiles.
            imgRect = new int[imgs.length << 1];
            byte[] imgBuf = new byte[width * height];
            frames:
            for (int i = 0; i < frameCount; i++) {
                switch (format & 240) {
                    case 16: { // run-length encoded indexed pixels
                        int x = dataInputStream.read();
                        int y = dataInputStream.read();
                        // Frame size is the group size minus per-frame trims.
                        int frameW = width - dataInputStream.read();
                        int frameH = height - dataInputStream.read();
                        int frameIndex = dataInputStream.read();
                        dataInputStream.read();
                        int size = (dataInputStream.read() << 8) | dataInputStream.read();
                        // The buffer is shared by both encodings and grows only when a frame needs
                        // more.
                        if (bCmdBuf == null || bCmdBuf.length < size) {
                            bCmdBuf = new byte[size];
                        }
                        dataInputStream.read(bCmdBuf, 0, size);
                        int index = 0;
                        // the buffer holds an opcode list, a run-length list and then the pixel data
                        int opPos = 2;
                        int countPos = 2 + (((255 & bCmdBuf[0]) << 8) | (255 & bCmdBuf[1]));
                        // With a count word N in the first two bytes, opcodes sit at 2..N+1, run
                        // lengths at N+2..2N+1 and pixel data from 2N+2; N = 3 puts the data at
                        // byte 8.
                        int dataPos = countPos + (((255 & bCmdBuf[0]) << 8) | (255 & bCmdBuf[1]));
                        while (true) {
                            int op = bCmdBuf[opPos++] & 255;
                            int count;
                            // A zero run length ends the frame. Opcode 0 copies count literal
                            // bytes, opcode 1 repeats one byte count times, and any other opcode
                            // consumes no data.
                            if ((count = bCmdBuf[countPos++] & 255) <= 0) {
                                // Multi-copy mode needs a palette; without one the copy throws and
                                // the whole load returns -1.
                                if (r > 1) {
                                    // build scaled and tinted copies of the frame
                                    byte[] imgBuf2 = new byte[width * height];
                                    byte[] curPal = new byte[pal.length];
                                    System.arraycopy(pal, 0, curPal, 0, pal.length);
                                    int totalSize = height * width << 8;
                                    int fadeFrom = fadeStart;
                                    int fadeTo = fadeEnd;
                                    int[] progress = new int[r];
                                    int[] whiteLevel = new int[r];
                                    for (int f = 0; f < r; f++) {
                                        // Copy f sits f/r of the way from fadeStart to 16896.
                                        // fadeEnd must differ from fadeStart, or the division
                                        // throws and the load returns -1.
                                        int level = fadeFrom + (16896 - fadeFrom) * f / r;
                                        int v;
                                        if ((v = (level - fadeFrom) * 256 / (fadeTo - fadeFrom)) < 0) {
                                            v = 0;
                                        }
                                        if (v > 255) {
                                            v = 255;
                                        }
                                        int divisor;
                                        if ((divisor = 65536 - fadeFrom + level * 25) == 0) {
                                            divisor = 1;
                                        }
                                        int sc;
                                        // With fadeStart 0, copy 0 has level 0 and divisor 65536,
                                        // so its scale is fadeScale/256 of full size, capped at
                                        // 256 (full size).
                                        if ((sc = 16777216 / divisor * fadeScale / 256) > 256) {
                                            sc = 256;
                                        }
                                        progress[f] = sc;
                                        if (v > 256) {
                                            v = 256;
                                        }
                                        if (v < 0) {
                                            v = 0;
                                        }
                                        whiteLevel[f] = v;
                                    }
                                    for (int f = 0; f < r; f++) {
                                        // 8.8 fixed point size of the scaled frame
                                        int iw = width * progress[f];
                                        int ih = height * progress[f];
                                        if (iw < 1) {
                                            iw = 1;
                                        }
                                        if (ih < 1) {
                                            ih = 1;
                                        }
                                        // Source step per output pixel in 8.8; width 32 at scale
                                        // 128 gives iw 4096 (16 pixels) and iwdx 512, so two
                                        // source pixels per output pixel.
                                        int iwdx = (width << 16) / iw;
                                        int ihdx = (height << 16) / ih;
                                        int iyi = 0;
                                        int rowStart = 0;
                                        int ix = 0;
                                        int nextRow = width << 8;
                                        do {
                                            // Starting half a step in samples each output pixel
                                            // near the centre of the source span it covers.
                                            int ixi = rowStart + (127 + (iwdx >> 1));
                                            for (int x2 = 0; x2 < iw >> 8; x2++) {
                                                imgBuf2[ix++] = imgBuf[ixi >> 8];
                                                ixi += iwdx;
                                            }
                                            int iy = iyi + ihdx;
                                            int rowBase = nextRow + width * (iy - 256 & ~0xff);
                                            iyi = iy & 255;
                                            rowStart = rowBase;
                                            nextRow = rowBase + (width << 8);
                                        } while (rowStart < totalSize);
                                        if ((imageFlags & 512) != 0) {
                                            // Flag 512 centres the smaller copy horizontally,
                                            // otherwise it is aligned to the right edge; flag 1024
                                            // does the same vertically against the bottom.
                                            imgRect[anim << 1] = width - (iw >> 8) >> 1;
                                        } else {
                                            imgRect[anim << 1] = width - (iw >> 8);
                                        }
                                        if ((imageFlags & 1024) != 0) {
                                            imgRect[(anim << 1) + 1] = height - (ih >> 8) >> 1;
                                        } else {
                                            imgRect[(anim << 1) + 1] = height - (ih >> 8);
                                        }
                                        // ix is the number of bytes actually written for this
                                        // copy.
                                        imgs[anim] = createPngImage(iw >> 8, ih >> 8, 8, imgBuf2, ix, curPal, 255, imageFlags);
                                        anim++;
                                        // The palette is tinted after the image is built, so copy
                                        // f+1 uses the tint of copy f and copy 0 keeps the plain
                                        // palette; each tint starts again from pal, not from the
                                        // previous one.
                                        int cp = 0;
                                        int tint = whiteLevel[f];
                                        do {
                                            // Blends each channel toward 57, 80, 76 by tint/256;
                                            // tint 128 turns 255 into 156.
                                            curPal[cp] = (byte) (57 * tint + (pal[cp] & 255) * (256 - tint) >> 8);
                                            cp++;
                                            curPal[cp] = (byte) (80 * tint + (pal[cp] & 255) * (256 - tint) >> 8);
                                            cp++;
                                            curPal[cp] = (byte) (76 * tint + (pal[cp] & 255) * (256 - tint) >> 8);
                                            cp++;
                                        } while (cp < pal.length);
                                    }
                                    // Each copy already advanced anim, so the shared increment
                                    // after the switch is skipped.
                                    continue frames;
                                }
                                imgRect[anim << 1] = x;
                                imgRect[(anim << 1) + 1] = y;
                                // A frame whose stored index differs from its position keeps its
                                // offset but gets no image; its slot stays null and anim still
                                // advances.
                                if (frameIndex != i) {
                                    break;
                                }
                                imgs[anim] = createPngImage(frameW, frameH, 8, imgBuf, frameW * frameH, pal, 255, imageFlags);
                                break;
                            }
                            switch (op) {
                                case 0:
                                    for (int i10 = 0; i10 < count; i10++) {
                                        imgBuf[index++] = (byte) (bCmdBuf[dataPos++] & 255);
                                    }
                                    continue;
                                case 1: {
                                    int fill = bCmdBuf[dataPos++] & 255;
                                    for (int i12 = 0; i12 < count; i12++) {
                                        imgBuf[index++] = (byte) fill;
                                    }
                                    continue;
                                }
                                default:
                                    continue;
                            }
                        }
                        break;
                    }
                    case 32: { // embedded PNG
                        int size2 = dataInputStream.readInt();
                        imgRect[anim << 1] = 0;
                        imgRect[(anim << 1) + 1] = 0;
                        if (bCmdBuf == null || bCmdBuf.length < size2) {
                            bCmdBuf = new byte[size2];
                        }
                        dataInputStream.read(bCmdBuf, 0, size2);
                        imgs[anim] = Image.createImage(bCmdBuf, 0, size2);
                        break;
                    }
                    default:
                        // An unknown encoding reads nothing and does not advance anim.
                        continue;
                }
                anim++;
            }
        } catch (Exception e3) {
            return -1;
        }
        try {
            dataInputStream.close();
        } catch (Exception e2) {
        }
        int ow;
        // Takes the first empty slot; imageBank must have one free, since this search is outside
        // the try and an overflow throws to the caller.
        for (ow = 0; ow < imageBank.length && imageBank[ow] != null; ow++) {
        }
        // imageBank and levelTiles always share the slot index.
        imageBank[ow] = imgs;
        levelTiles[ow] = imgRect;
        return ow;
    }

    private void setActive(boolean z) {
        if (bufferReady == z) return;
        bufferReady = z;
    }

    private void initGame() {
        setFullScreenMode(true);
        // Drawing hard-codes this 176x220 area.
        setViewport(0, 0, 176, 220);

        MainMidlet.loadResource(1);
        this.keyCount = 0;
        this.colorTable = new int[10];

        // keyCount is the fill index and ends at 7 of the 10 slots.
        this.colorTable[keyCount++] = 685187;
        this.colorTable[keyCount++] = 660372;
        this.colorTable[keyCount++] = 669526;
        this.colorTable[keyCount++] = 669272;
        this.colorTable[keyCount++] = 660117;
        this.colorTable[keyCount++] = 681013;
        this.colorTable[keyCount++] = 688934;

        this.loopDelay = 0;
        this.isPaused2 = false;
        this.isRunning = false;

        levelData = MainMidlet.loadIntArray(236);
        clearBuffer();
        // clearBuffer resets bufferReady to false, so this must come after it.
        setActive(true);
    }

    /**
     * buySetupState must already exist, which clearBuffer ensures.
     */
    private void addEntry(int code, int slot, int param, int extra) {
        setActive(false);

        int i = 0;
        // the low bit of slot selects the second group of four values
        boolean isFlipped = (slot & 1) != 0;
        // An even slot writes ints 4 to 7, an odd slot ints 8 to 11; a later entry of the same
        // parity overwrites the earlier one, while int 2 counts every call.
        i = 4 + (isFlipped ? 4 : 0);
        buySetupState[i++] = code;
        buySetupState[i++] = slot;
        buySetupState[i++] = param;
        buySetupState[i] = extra;
        buySetupState[2]++;
    }

    private void clearBuffer() {
        setActive(false);
        if (buySetupState == null) {
            // Only the first call allocates; later calls zero in place so holders of the array see
            // the cleared values.
            buySetupState = new int[12];
            return;
        }
        for (int i = 0; i < buySetupState.length; i++) {
            buySetupState[i] = 0;
        }
    }
}
