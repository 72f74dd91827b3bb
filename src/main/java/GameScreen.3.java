import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static int gameState;
    public static int nextState;
    public static int stateTimer;
    public static int frameCounter;
    public static int[] stateParams;
    public static boolean paused;
    public static int menuIndex;
    public static boolean[] keyFlags;
    public static int loadProgress;
    public static GameScreen instance;
    public static final byte[] resourceData;
    public static int[] avatarImages;
    public static int gaugeNode;
    public static int gaugeFillNode;
    public static int gaugeMarkerNode;
    public static int[] sideOffsets;
    public static int[] sideColors;
    public static int[] sideHeights;
    public static int[] hudNodes;
    public static int speed;
    public static int gaugeScale;
    public static int[] renderQueue;
    public static int queueWritePos;
    public static int queueFill;
    public static int currentSegment;
    public static int cosAngle;
    public static int sinAngle;
    public static int[] trackData;
    public static int trackDataOffset;
    public static boolean trackWrapped;
    public static boolean gaugeActive;
    public static boolean gaugeChanged;
    public static int gaugeY;
    public static int localX;
    public static int localZ;
    public static int segmentAngle;
    public static String[] textLines;
    public static int[] imageTable;
    private Player[] players;
    public GameData gameData;

    private static void updateGauge() {
        int reserved = 0;
        // gaugeY moves 241/1024 pixel per unit of speed: speed 100 gives 145 + 23 = 168. The
        // product 4096 * speed * 241 overflows an int once speed passes 2175.
        gaugeY = 145 + (4096 * speed * 241 >> 22);
        int top = gaugeY - hudNodes[gaugeNode + 8];
        // gaugeScale 131072 (256 after >> 9) leaves the width unchanged.
        int scaled = hudNodes[gaugeNode + 7] * (gaugeScale >> 9);
        hudNodes[gaugeNode + 1] = scaled >> 8;
        hudNodes[gaugeNode + 2] = top;
        // The fill starts a quarter of the gauge height below its top.
        hudNodes[gaugeFillNode + 8] = top + (hudNodes[gaugeNode + 8] >> 2);
        int markerY = gaugeY;
        hudNodes[gaugeMarkerNode + 2] = markerY;
        // The marker always reaches down to y 220.
        hudNodes[gaugeMarkerNode + 8] = 220 - markerY;
        // gaugeChanged is raised only while the gauge is active.
        if (gaugeActive) {
            gaugeChanged = true;
        }
    }

    // Rotates the point (x, z) into the frame of the track segment at index; returns the local depth.
    private static int transformToSegment(int x, int z, int index) {
        int xIndex = index + 0;
        // trackData holds the track from trackDataOffset on. With trackWrapped set, an index below
        // that start is taken one full track length further on (131376 ints, 10948 segments of
        // 12).
        if (trackWrapped && xIndex < trackDataOffset) {
            xIndex += 131376;
        }
        int dx = (trackData[xIndex - trackDataOffset] << 4) - x;
        int zIndex = index + 2;
        if (trackWrapped && zIndex < trackDataOffset) {
            zIndex += 131376;
        }
        int dz = (trackData[zIndex - trackDataOffset] << 4) - z;
        int angleIndex = index + 4;
        if (trackWrapped && angleIndex < trackDataOffset) {
            angleIndex += 131376;
        }
        int angle = (trackData[angleIndex - trackDataOffset] & 0xffff) << 3;
        setAngle(angle);
        // cosAngle and sinAngle carry 16 fractional bits, hence the >> 16. localZ is the depth
        // along the segment's heading.
        localX = cosAngle * dx - sinAngle * dz >> 16;
        localZ = sinAngle * dx + cosAngle * dz >> 16;
        return localZ;
    }

    // Writes the sides and roadside objects of one track segment into the render ring buffer.
    private static void queueSegment(int index, int direction) {
        int segment;
        // A segment record is 12 ints: 0 x, 1 y, 2 z, 3 angle used for interpolation, 4 heading, 5
        // and 7 sprite ids, 6 and 8 their lateral offsets, 9 flags. Positions are shifted left 4
        // and angles left 3 when read.
        currentSegment = segment = index / 12;
        int xIndex = index + 0;
        if (trackWrapped && xIndex < trackDataOffset) {
            xIndex += 131376;
        }
        int segX = trackData[xIndex - trackDataOffset] << 4;
        int yIndex = index + 1;
        if (trackWrapped && yIndex < trackDataOffset) {
            yIndex += 131376;
        }
        int segY = trackData[yIndex - trackDataOffset] << 4;
        int zIndex = index + 2;
        if (trackWrapped && zIndex < trackDataOffset) {
            zIndex += 131376;
        }
        int segZ = trackData[zIndex - trackDataOffset] << 4;
        int angleIndex = index + 4;
        if (trackWrapped && angleIndex < trackDataOffset) {
            angleIndex += 131376;
        }
        int angle = (trackData[angleIndex - trackDataOffset] & 0xffff) << 3;
        int reserved = 0;
        setAngle(angle);
        int pos;
        // The ring holds 680 ints, 17 entries of 40. Direction 0 appends at queueWritePos. Any
        // other direction writes just before the oldest entry. When the ring is full that slot is
        // the newest entry's, so queueWritePos steps back 40 to match.
        if (direction == 0) {
            if (queueFill < 680) {
                queueFill += 40;
            }
            pos = queueWritePos;
            queueWritePos += 40;
            if (queueWritePos >= 680) {
                queueWritePos -= 680;
            }
        } else {
            // Adds 680 until pos is back inside the ring.
            for (pos = queueWritePos - queueFill - 40; pos < 0; pos += 680) {}
            if (queueFill >= 680) {
                queueWritePos -= 40;
                if (queueWritePos < 0) {
                    queueWritePos += 680;
                }
            }
        }
        // Each entry is ten 4-int records: two sides, two track sprites, two sprite-1 and two
        // sprite-8 objects, then two blank records. Entries start at multiples of 40 and 680 is a
        // multiple of 40, so an entry never wraps. A record whose first int is 0 is empty, and its
        // other three ints are left as they were.
        int flagsIndex = index + 9;
        if (trackWrapped && flagsIndex < trackDataOffset) {
            flagsIndex += 131376;
        }
        int flags = trackData[flagsIndex - trackDataOffset];
        // flags & 0x1f picks one of 32 side styles of two entries each, so sideOffsets, sideColors
        // and sideHeights need at least 64 entries.
        int sideIndex = 2 * (flags & 0x1f);
        for (int side = 0; side < 2; side++) {
            int offset = sideOffsets[sideIndex + side];
            int height = sideHeights[sideIndex + side];
            int color;
            // Plain RGB colours (no high byte) are shaded on even segments to form alternating
            // bands. The colour 4480827 is never shaded.
            if (((color = sideColors[sideIndex + side]) & ~0xffffff) == 0 && (segment & 1) == 0 && color != 4480827) {
                color = shadeColor(color, 13);
            }
            renderQueue[pos++] = 0x8000000 | color;
            // Sides use the opposite sign to objects (segX - offset * cos here, segX + offset *
            // cos below), so a positive offset lands on opposite sides.
            renderQueue[pos++] = segX - (offset * cosAngle >> 16);
            renderQueue[pos++] = segY + height;
            renderQueue[pos++] = segZ + (offset * sinAngle >> 16);
        }
        int firstSpriteIndex = index + 5;
        if (trackWrapped && firstSpriteIndex < trackDataOffset) {
            firstSpriteIndex += 131376;
        }
        int firstSprite;
        if ((firstSprite = trackData[firstSpriteIndex - trackDataOffset] & 0xffff) != 0) {
            int offsetIndex = index + 6;
            if (trackWrapped && offsetIndex < trackDataOffset) {
                offsetIndex += 131376;
            }
            int offset = trackData[offsetIndex - trackDataOffset];
            int objX = segX + (offset * cosAngle >> 16);
            int objZ = segZ - (offset * sinAngle >> 16);
            // interpolateHeight runs transformToSegment on the next segment, which overwrites
            // cosAngle, sinAngle, localX and localZ. Every placement after this call uses the next
            // segment's angle, not this one's.
            int objY = interpolateHeight(objX, objZ, index);
            // 0x48000000 tags a sprite record, and the sprite id sits in the low bits.
            renderQueue[pos++] = 0x48000000 | firstSprite;
            renderQueue[pos++] = objX;
            renderQueue[pos++] = objY;
            renderQueue[pos++] = objZ;
        } else {
            renderQueue[pos] = 0;
            pos += 4;
        }
        int secondSpriteIndex = index + 7;
        if (trackWrapped && secondSpriteIndex < trackDataOffset) {
            secondSpriteIndex += 131376;
        }
        int secondSprite;
        if ((secondSprite = trackData[secondSpriteIndex - trackDataOffset] & 0xffff) != 0) {
            int offsetIndex = index + 8;
            if (trackWrapped && offsetIndex < trackDataOffset) {
                offsetIndex += 131376;
            }
            int offset = trackData[offsetIndex - trackDataOffset];
            int objX = segX + (offset * cosAngle >> 16);
            int objZ = segZ - (offset * sinAngle >> 16);
            int objY = interpolateHeight(objX, objZ, index);
            renderQueue[pos++] = 0x48000000 | secondSprite;
            renderQueue[pos++] = objX;
            renderQueue[pos++] = objY;
            renderQueue[pos++] = objZ;
        } else {
            renderQueue[pos] = 0;
            pos += 4;
        }
        // Pseudo-random offset derived from the segment number
        int hash;
        // jitter lies in 0..999 and depends only on the segment, so the same segment always gets
        // the same offset. Segment 5: 25 * 1761 = 44025, jitter 25, left offset -2073.
        int jitter = ((hash = (segment & 0x3ff) * (segment & 0x3ff) * 1761) < 0 ? 0 - hash : hash) % 1000;
        if ((flags & 0x200) == 0 || segment % 1 != 0) {
            renderQueue[pos] = 0;
            pos += 4;
        } else {
            int offset = -2048 - jitter;
            int objX = segX + (offset * cosAngle >> 16);
            int objZ = segZ - (offset * sinAngle >> 16);
            // 1207959553 is 0x48000000 | 1: a sprite record with id 1.
            renderQueue[pos++] = 1207959553;
            renderQueue[pos++] = objX;
            renderQueue[pos++] = interpolateHeight(objX, objZ, index);
            renderQueue[pos++] = objZ;
        }
        if ((flags & 0x400) == 0 || segment % 1 != 0) {
            renderQueue[pos] = 0;
            pos += 4;
        } else {
            int offset = 2048 + jitter;
            int objX = segX + (offset * cosAngle >> 16);
            int objZ = segZ - (offset * sinAngle >> 16);
            renderQueue[pos++] = 1207959553;
            renderQueue[pos++] = objX;
            renderQueue[pos++] = interpolateHeight(objX, objZ, index);
            renderQueue[pos++] = objZ;
        }
        int hash2;
        int jitter2 = ((hash2 = (segment & 0x3ff) * (segment & 0x3ff) * 1343) < 0 ? 0 - hash2 : hash2) % 1000;
        // These objects appear only on every third segment: left when segment % 3 is 1, right when
        // it is 0.
        if ((flags & 0x1000) != 0 && segment % 3 == 1) {
            int offset = -2048 - jitter2;
            int objX = segX + (offset * cosAngle >> 16);
            int objZ = segZ - (offset * sinAngle >> 16);
            // 1207959560 is 0x48000000 | 8: a sprite record with id 8.
            renderQueue[pos++] = 1207959560;
            renderQueue[pos++] = objX;
            renderQueue[pos++] = interpolateHeight(objX, objZ, index);
            renderQueue[pos++] = objZ;
        } else {
            renderQueue[pos] = 0;
            pos += 4;
        }
        if ((flags & 0x2000) != 0 && segment % 3 == 0) {
            int offset = 2048 + jitter2;
            int objX = segX + (offset * cosAngle >> 16);
            int objZ = segZ - (offset * sinAngle >> 16);
            renderQueue[pos++] = 1207959560;
            renderQueue[pos++] = objX;
            renderQueue[pos++] = interpolateHeight(objX, objZ, index);
            renderQueue[pos++] = objZ;
        } else {
            renderQueue[pos] = 0;
            pos += 4;
        }
        // The last two records are zeroed in full, filling the entry out to 40 ints.
        renderQueue[pos++] = 0;
        renderQueue[pos++] = 0;
        renderQueue[pos++] = 0;
        renderQueue[pos++] = 0;
        renderQueue[pos++] = 0;
        renderQueue[pos++] = 0;
        renderQueue[pos++] = 0;
        renderQueue[pos] = 0;
    }

    // Interpolates the track height at (x, z) between a segment and the next one; also sets segmentAngle.
    private static int interpolateHeight(int x, int z, int index) {
        int next;
        // Past the last segment, the next segment is segment 0.
        if ((next = index + 12) >= 131376) {
            next = 0;
        }
        transformToSegment(x, z, next);
        int nextYIndex = next + 1;
        if (trackWrapped && nextYIndex < trackDataOffset) {
            nextYIndex += 131376;
        }
        int nextY = trackData[nextYIndex - trackDataOffset];
        int yIndex = index + 1;
        if (trackWrapped && yIndex < trackDataOffset) {
            yIndex += 131376;
        }
        int deltaY = nextY - trackData[yIndex - trackDataOffset] << 4;
        // weight is 128 at the next segment (localZ 0) and 0 at localZ 512. At localZ 256 it is
        // 64, which adds half of deltaY.
        int weight = 512 - localZ >> 2;
        int baseYIndex = index + 1;
        if (trackWrapped && baseYIndex < trackDataOffset) {
            baseYIndex += 131376;
        }
        int y = (trackData[baseYIndex - trackDataOffset] << 4) + (deltaY * weight >> 7);
        int angleIndex = index + 3;
        if (trackWrapped && angleIndex < trackDataOffset) {
            angleIndex += 131376;
        }
        int startAngle = (trackData[angleIndex - trackDataOffset] & 0xffff) << 3;
        int nextAngleIndex = next + 3;
        if (trackWrapped && nextAngleIndex < trackDataOffset) {
            nextAngleIndex += 131376;
        }
        int endAngle;
        int deltaAngle;
        // A full turn is 262144 units. The delta is folded into a half turn so the interpolation
        // takes the short way: start 250000, end 10000 gives -240000, folded to 22144.
        if ((deltaAngle = (endAngle = (trackData[nextAngleIndex - trackDataOffset] & 0xffff) << 3) - startAngle) < 0) {
            if (deltaAngle <= -131072) {
                deltaAngle = -(-262144 - deltaAngle);
            }
        } else if (deltaAngle >= 131072) {
            deltaAngle = -(262144 - deltaAngle);
        }
        // Masked back into 0..262143.
        segmentAngle = startAngle + (deltaAngle * weight >> 8) & 0x3ffff;
        return y;
    }

    // pool[0] holds the next free index; the node size is in the high 16 bits of the header.
    private static int allocateNode(int[] pool, int header) {
        // Bump allocator: nodes are never freed and nothing checks that pool has room. The size is
        // header >> 16: 590085 gives 9 ints, 655618 gives 10, 852256 gives 13, and 917761, 917762
        // and 917764 give 14.
        int pos;
        int node = pos = pool[0];
        pool[pos++] = header;
        // Every field after the header starts at 0. A fresh text node therefore reads no old lines
        // in setNodeText.
        for (int k = 0; k < (header >> 16) - 1; k++) {
            pool[pos++] = 0;
        }
        pool[0] = pos;
        return node;
    }

    /**
     * script[0] is the slot count. Each record is slot (-1 for none), type (0 ends), x, y, parent
     * slot (-1 for none), layer, then values that depend on the type. A parent must appear earlier
     * in the script.
     */
    private static int[] buildScreen(int[] pool, int screenId) {
        int[] script = GameData.loadScreenScript(screenId);
        int pos = 0;
        pos++;
        int[] nodeIds = new int[script[0]];
        while (pos < script.length) {
            int slot;
            if ((slot = script[pos++]) >= 0) {
                // pool[0] is the index allocateNode is about to return, so the slot receives the
                // new node.
                nodeIds[slot] = pool[0];
            }
            int type;
            if ((type = script[pos++]) == 0) {
                break;
            }
            // Node fields: +1 x, +2 y, +4 layer, +5 parent node (0 for none), +6 image, +7 width,
            // +8 height.
            int node = allocateNode(pool, type);
            pool[node + 1] = script[pos++];
            pool[node + 2] = script[pos++];
            int parent;
            if ((parent = script[pos++]) >= 0) {
                pool[node + 5] = nodeIds[parent];
            } else {
                pool[node + 5] = 0;
            }
            pool[node + 4] = script[pos++];
            switch (type) {
                case 590085:
                    pool[node + 7] = script[pos++];
                    pool[node + 8] = script[pos++];
                    continue;
                case 655618:
                    pool[node + 7] = script[pos++];
                    pool[node + 8] = script[pos++];
                    pool[node + 9] = script[pos++];
                    continue;
                case 917761:
                case 917762:
                    {
                        // This script value is skipped.
                        pos++;
                        int image = script[pos++];
                        if (screenId == 224 && image == 401) {
                            byte[] record;
                            byte choice = (record = instance.gameData.readRecord(4)) == null ? (byte) -1 : record[0];
                            image = avatarImages[choice];
                        }
                        loadResource(image, 0);
                        pool[node + 6] = image;
                        pool[node + 9] = script[pos++];
                        // Same field setup as addImageNode for these types; the two must stay in
                        // step.
                        pool[node + 7] = imageTable[image + 4] & 0xffff;
                        pool[node + 8] = imageTable[image + 4] >> 16;
                        pool[node + 12] = imageTable[image + 5];
                        pool[node + 13] = imageTable[image + 7];
                        pool[node + 10] = 256;
                        if (screenId == 229) {
                            if (node == nodeIds[5]) {
                                pool[node + 13] = -3;
                            }
                            if (node == nodeIds[13]) {
                                pool[node + 13] = -2;
                            }
                        }
                        continue;
                    }
                case 917764:
                    pool[node + 9] = script[pos++];
                    pool[node + 10] = script[pos++];
                    loadResource(pool[node + 10], 0);
                    // The new node's text fields are 0, so setNodeText frees nothing here.
                    setNodeText(pool, node, instance.getString(script[pos]), 0);
                    pos++;
                    pool[node + 13] |= script[pos++];
                    continue;
                default:
                    continue;
            }
        }
        return nodeIds;
    }

    private static int addColorRectNode(int[] pool, int x, int y, int parent, int width, int height, int color, int layer) {
        int node = allocateNode(pool, 655618);
        pool[node + 1] = x;
        pool[node + 2] = y;
        pool[node + 5] = parent;
        pool[node + 7] = width;
        pool[node + 8] = height;
        pool[node + 9] = color;
        pool[node + 4] = layer;
        return node;
    }

    private static int addRectNode(int[] pool, int x, int y, int parent, int width, int height, int layer) {
        int node = allocateNode(pool, 590085);
        pool[node + 1] = x;
        pool[node + 2] = y;
        pool[node + 5] = parent;
        pool[node + 7] = width;
        pool[node + 8] = height;
        pool[node + 4] = layer;
        return node;
    }

    private static int addTextNode(int[] pool, int x, int y, int parent, String text, int color, int font, int flags, int layer, int wrapWidth) {
        int node = allocateNode(pool, 917764);
        pool[node + 1] = x;
        pool[node + 2] = y;
        pool[node + 5] = parent;
        pool[node + 9] = color;
        pool[node + 10] = font;
        pool[node + 13] = flags;
        pool[node + 4] = layer;
        loadResource(font, 0);
        setNodeText(pool, node, text, wrapWidth);
        return node;
    }

    // Stores the node's lines in a free run of textLines, growing the array when none fits.
    private static void setNodeText(int[] pool, int node, String text, int wrapWidth) {
        int font = pool[node + 10];
        String[] lines;
        if (wrapWidth > 0) {
            lines = wrapText(text, font, wrapWidth);
        } else {
            (lines = new String[1])[0] = stripMarkup(text);
        }
        int maxWidth = 0;
        for (int k = 0; k < lines.length; k++) {
            int width;
            if ((width = textWidth(font, lines[k])) > maxWidth) {
                maxWidth = width;
            }
        }
        pool[node + 7] = maxWidth;
        pool[node + 8] = fontHeight(font) * lines.length;
        // The old run is cleared before the search, so the node can reuse it in place.
        int oldStart = pool[node + 11];
        int oldCount = pool[node + 12];
        int start = oldStart;
        if (oldCount > 0) {
            for (int k = 0; k < oldCount; k++) {
                textLines[start + k] = null;
            }
        }
        int startSlot = node + 11;
        int scan = 0;
        int length;
        int found;
        if (textLines != null) {
            length = textLines.length;
            do {
                if (textLines[scan] == null) {
                    int run;
                    // First fit: counts free slots up to lines.length. A run that is too short is
                    // skipped whole.
                    for (run = 0; run < lines.length && scan + run < length && textLines[scan + run] == null; run++) {}
                    if (run == lines.length) {
                        for (int k = 0; k < lines.length; k++) {
                            textLines[scan + k] = lines[k];
                        }
                        found = scan;
                        pool[startSlot] = found;
                        pool[node + 12] = lines.length;
                        return;
                    }
                    scan += run;
                } else {
                    scan++;
                }
            } while (scan < length);
        } else {
            length = 0;
        }
        // Grows by 16 slots, or by 16 more than the line count, and places the lines at the old
        // end.
        int growth = 16;
        if (lines.length > 16) {
            growth = 16 + lines.length;
        }
        String[] grown = new String[length + growth];
        if (textLines != null) {
            System.arraycopy(textLines, 0, grown, 0, length);
        }
        textLines = grown;
        for (int k = 0; k < lines.length; k++) {
            textLines[length + k] = lines[k];
        }
        found = length;
        pool[startSlot] = found;
        pool[node + 12] = lines.length;
    }

    // Word-wraps text to maxWidth; the first pass counts lines, the second fills them.
    private static String[] wrapText(String text, int font, int maxWidth) {
        String[] lines = null;
        // Text with no newline that fits in maxWidth skips both passes.
        if (text.indexOf(10) == -1 && textWidth(font, text) <= maxWidth) {
            String[] single;
            (single = new String[1])[0] = stripMarkup(text);
            return single;
        }
        char[] chars = text.toCharArray();
        int spaceWidth = charWidth(font, ' ');
        int dashWidth = charWidth(font, '-');
        // Pass 0 only counts lines to size the array. Pass 1 must reach exactly the same break
        // decisions to fill it.
        for (int pass = 0; pass < 2; pass++) {
            int lineCount = 0;
            int breakPos = 0;
            int lineStart = 0;
            int wordWidth = 0;
            int lineWidth = 0;
            for (int k = 0; k < chars.length; k++) {
                if (chars[k] != ' ' && chars[k] != '\n' && chars[k] != '_') {
                    wordWidth += charWidth(font, chars[k]);
                }
                // && binds tighter than ||, so the extra tests apply only to '_': a soft break is
                // taken after '-', '@' or '/', or while a dash still fits. '~' is no break
                // character, so it holds words together until stripMarkup turns it into a space.
                if (k == chars.length - 1 || chars[k] == ' ' || chars[k] == '\n' || chars[k] == '_'
                        && (chars[k - 1] == '-' || chars[k - 1] == '@' || chars[k - 1] == '/' || lineWidth + dashWidth < maxWidth)) {
                    int baseWidth;
                    if (lineWidth + wordWidth + spaceWidth > maxWidth) {
                        for (; breakPos < chars.length && (chars[breakPos] == ' ' || chars[breakPos] == '_'); breakPos++) {}
                        if (lineWidth != 0) {
                            StringBuffer buffer = new StringBuffer().append(new String(chars, lineStart, breakPos - 1 - lineStart));
                            if (breakPos > 2 && chars[breakPos - 1] == '_' && chars[breakPos - 2] != '-' && chars[breakPos - 2] != '@'
                                    && chars[breakPos - 2] != '/') {}
                            String line = buffer.append("").toString();
                            // A line still too wide is a single overlong word. It is wrapped
                            // again, the earlier pieces become lines, and the last piece is
                            // carried back through breakPos and wordWidth to open the next line.
                            if (textWidth(font, line) > maxWidth) {
                                String[] parts = wrapText(line, font, maxWidth);
                                for (int p = 0; p < parts.length; p++) {
                                    if (p == parts.length - 1) {
                                        if (parts[p].indexOf("-", parts[p].length() - 2) != -1) {
                                            parts[p] = parts[p].substring(0, parts[p].length() - 1);
                                        }
                                        breakPos -= parts[p].length() + 1;
                                        wordWidth += textWidth(font, parts[p]);
                                    } else {
                                        if (pass == 1) {
                                            lines[lineCount] = parts[p];
                                        }
                                        lineCount++;
                                    }
                                }
                            } else {
                                if (pass == 1) {
                                    lines[lineCount] = line;
                                }
                                lineCount++;
                            }
                        }
                        lineStart = breakPos;
                        baseWidth = 0;
                    } else {
                        baseWidth = lineWidth + spaceWidth;
                    }
                    lineWidth = baseWidth + wordWidth;
                    wordWidth = 0;
                    breakPos = k;
                    // A newline or the end of the text always closes the line. At the end, the
                    // last character is included.
                    if (k == chars.length - 1 || chars[k] == '\n') {
                        if (pass == 1) {
                            lines[lineCount] = new String(chars, lineStart, k - lineStart + (k == chars.length - 1 ? 1 : 0));
                        }
                        lineStart = k + 1;
                        breakPos = k + 1;
                        lineCount++;
                        lineWidth = 0;
                    }
                }
            }
            if (pass == 0) {
                lines = new String[lineCount];
            }
        }
        for (int k = 0; k < lines.length; k++) {
            lines[k] = stripMarkup(lines[k]);
        }
        return lines;
    }

    // '~' becomes a space and '_' (a soft break point) is removed.
    private static String stripMarkup(String text) {
        for (; text.indexOf(126) != -1; text = replaceFirst(text, "~", " ")) {}
        for (; text.indexOf(95) != -1; text = replaceFirst(text, "_", "")) {}
        return text;
    }

    private static String replaceFirst(String text, String target, String replacement) {
        int indexOf;
        if ((indexOf = text.indexOf(target)) == -1) {
            return text;
        }
        String result = new StringBuffer().append(text.substring(0, indexOf)).append(replacement).toString();
        if (indexOf != text.length() - target.length()) {
            result = new StringBuffer().append(result).append(text.substring(indexOf + target.length())).toString();
        }
        return result;
    }

    private static void alignNode(int[] pool, int node, int x, int y, int alignment) {
        int nodeX = pool[node + 1];
        int nodeY = pool[node + 2];
        int width = pool[node + 7];
        int height = pool[node + 8];
        // Horizontal: 2 puts the right edge at x and 4 centres on x. Other values keep the node's
        // x.
        switch (alignment & 7) {
            case 2:
                nodeX = x - width;
                break;
            case 4:
                nodeX = x - (width >> 1);
                break;
            default:
                break;
        }
        // Vertical: 16 puts the bottom at y, and 32 centres in a height of 220 while ignoring y
        // (height 40 gives 90). Other values keep y.
        switch (alignment & 0x38) {
            case 16:
                nodeY = y - height;
                break;
            case 32:
                nodeY = 220 - height >> 1;
                break;
            default:
                break;
        }
        pool[node + 1] = nodeX;
        pool[node + 2] = nodeY;
    }

    private static int addImageNode(int[] pool, int image, int type, int layer) {
        // A negative image id allocates nothing and returns -1.
        if (image < 0) {
            return -1;
        }
        loadResource(image, 0);
        int node = allocateNode(pool, type);
        pool[node + 6] = image;
        switch (type) {
            case 852256:
                pool[node] = 852256;
                pool[node + 4] = layer;
                // Image ids index imageTable directly. For this type the width is the high half of
                // [image + 4] and the height the high half of [image + 6]. For 917761 and 917762,
                // [image + 4] holds the width in its low half and the height in its high half.
                pool[node + 7] = imageTable[image + 4] >> 16;
                pool[node + 8] = imageTable[image + 6] >> 16;
                pool[node + 11] = imageTable[image + 7];
                break;
            case 917761:
            case 917762:
                pool[node] = type;
                pool[node + 4] = layer;
                pool[node + 7] = imageTable[image + 4] & 0xffff;
                pool[node + 8] = imageTable[image + 4] >> 16;
                pool[node + 12] = imageTable[image + 5];
                pool[node + 13] = imageTable[image + 7];
                pool[node + 10] = 256;
                break;
            // Other types get only the header and image.
            default:
                break;
        }
        return node;
    }
}
