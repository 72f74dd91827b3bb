import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
    public static int mode;
    public static int subMode;
    public static int frameCount;
    public static int loadStep;
    public static boolean settingsChanged;
    public static int cycleStep;
    public static boolean isEnglish;
    public static boolean isPlayMsUserInfo;
    public static final int[] groupSizes;
    public static int stepCount;
    public static String[] languageCodes;
    public static int currentGroup;
    public static int selectedCategory;
    public static int currentLevel;
    public static short[] levelData2;
    public static short[] bestValues;
    public static boolean[] keyStates;
    public static int difficulty;
    public static MainCanvas gameInstance;
    public static boolean pendingRelease;
    public static boolean gameUpdated;
    public static int offsetX;
    public static int offsetY;
    public static int activeSlot;
    public static final byte[] compressedData;
    public static long lastTime;
    public static final int[] menuTargets;
    public static int[] titleLayout;
    public static int[] gameLayout;
    public static int[] menuLayout;
    public static int[] menuNodes;
    public static int[] activeSpriteTable;
    public static int contentHeight;
    public static int viewHeight;
    public static int scrollTarget;
    public static int scrollPos;
    public static int scrollHoldTimer;
    public static int scrollNodeIndex;
    public static int slideTimer;
    public static int marqueeTimer;
    public static int lastDrawX;
    public static int cursorX;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static Image[][] cachedImages;
    public static int[] fontMap;
    public static byte[] angleData;
    public static int handX1;
    public static int handY1;
    public static int handX2;
    public static int handY2;
    public static Image backBuffer;
    public static int logoX;
    public static int logoY;
    public static int hand1DeltaX;
    public static int hand1DeltaY;
    public static int hand2DeltaX;
    public static int hand2DeltaY;
    public static Image currentImage;
    public static int iconX;
    public static int iconY;
    public static int hitLeft;
    public static int hitTop;
    public static int[] languageData;
    public int tickCount;
    public boolean isLoaded;
    public String statusText;
    public String[] statusLines;
    public static int elapsedTime;
    public static int heldKeyAccum;
    public static int pressedKeyAccum;
    public static boolean justChangeState;
    public static boolean selectionChanged;
    public boolean titleShown;
    public static int[] nodeIndices;
    public static int[] slideNodes;
    public boolean waitStarted;
    public static int pendingSound;
    public static boolean soundPending;
    public static int[] overlayLayout;
    public static int cosAngle;
    public static int sinAngle;
    public static int[][] tableData;
    public static boolean startAnimAtEnable;
    public static boolean isShowOldMenu;
    private static Font fonts[];
    public int[] menuDefinition;
    public int currMenuID;
    public int selectedIndex;
    public int menuDepth;
    private Player players[];
    public long stateTime;
    public int touchFlags;
    public MainMidlet midlet;

    // Resets the stored level records and options, keeping the first two option flags.
    private void loadLevelData()
    {
        for (int i = 0; i < bestValues.length; i++)
        {
            // A level whose low 3 record bits are zero is marked -1; all others start at the
            // largest short value.
            bestValues[i] = (short)((levelData2[i * 10 + 0] & 0x07) == 0 ? -1 : 32767);
        }
        // Options 0 and 1 survive the reset; options 2 to 5 go back to true.
        boolean tmp0 = keyStates[0];
        boolean tmp1 = keyStates[1];
        for (int i = 0; i < 6; i++)
        {
            keyStates[i] = true;
        }
        keyStates[0] = tmp0;
        keyStates[1] = tmp1;
        isPlayMsUserInfo = false;
        if (languageCodes != null)
        {
            byte[] b = gameInstance.midlet.getBlob(4);
            // The first byte of blob 4 is the saved language index.
            isEnglish = languageCodes[(b == null ? (byte) -1 : b[0])].equals("en");
        }
        midlet.setOption(2, 1);
    }

    private synchronized void paintFrame(Graphics g)
    {
        if (isLoaded)
        {
            g.setClip(0, 0, 500, 500);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);

            if (statusLines != null)
            {
                // Centres the message block vertically. For example, 3 lines of 15 pixels on a
                // 208-pixel screen start at (208 - 45) / 2 = 81.
                int y = (getHeight() - statusLines.length * g.getFont().getHeight()) / 2;
                for (int j = 0; j < statusLines.length; j++)
                {
                    g.drawString(statusLines[j], getWidth() / 2, y + j * g.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
                }
            }
            g.clipRect(0, 0, getHeight(), getWidth());
            return;
        }
        if (g == null)
        {
            return;
        }
        // The game layout is drawn only once a game step has run since it was last drawn.
        if (activeSpriteTable != null && (activeSpriteTable != gameLayout || gameUpdated))
        {
            animate(g, activeSpriteTable);
        }
        if (overlayLayout != null)
        {
            startAnimAtEnable = false;
            isShowOldMenu = false;
        }
    }

    private void loadTextLines()
    {
        statusText = lookupText(402);
        statusLines = MainMidlet.splitLines(statusText);
    }

    // Only the 176-pixel-wide layout is supported; any other width shows a message instead.
    public final void sizeChanged(int width, int height)
    {
        if (width != 176)
        {
            isLoaded = true;
            loadTextLines();
        }
        else
        {
            isLoaded = false;
        }
    }

    private void drawHands(Graphics g, int x, int y, int type)
    {
        switch (type)
        {
            case -4:
                if (backBuffer != null)
                {
                    g.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case -2:
                // The image is drawn with its bottom-right corner at (x, y); the line origin is
                // offset from that same corner.
                int tmp0 = x + iconX - currentImage.getWidth();
                int tmp1 = y + iconY - currentImage.getHeight();
                g.drawImage(currentImage, x - currentImage.getWidth(), y - currentImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                if (difficulty == 0)
                {
                    g.setColor(0x01E97F);
                    g.drawLine(tmp0, tmp1, tmp0 + hand2DeltaX, tmp1 + hand2DeltaY);
                    g.setColor(0x016EE9);
                    g.drawLine(tmp0, tmp1, tmp0 + hand1DeltaX, tmp1 + hand1DeltaY);
                }
                // Each line is drawn several times at 1-pixel offsets to make it thicker, an
                // outline colour first and the core colour over it.
                g.setColor(hitTop);
                g.drawLine(tmp0 - 1, tmp1, tmp0 + logoX, tmp1 + logoY + 1);
                g.drawLine(tmp0, tmp1 + 1, tmp0 + logoX, tmp1 + logoY + 1);
                g.setColor(hitLeft);
                g.drawLine(tmp0, tmp1, tmp0 + logoX, tmp1 + logoY);
                g.drawLine(tmp0 + 1, tmp1, tmp0 + logoX, tmp1 + logoY);
                g.drawLine(tmp0, tmp1 - 1, tmp0 + logoX, tmp1 + logoY);
                break;

            case -1:
                drawBackground(g);
                g.setColor(0x000000);
                g.fillRect(0, 220, 176, 300);
                break;

            default:
                break;
        }
        if (type == -3)
        {
            g.setColor(0x1E1E2A);
            g.fillRect(clipX, clipY, clipWidth, clipHeight);
            int tileY = y;
            // Tiles are reloaded only when the position changes; cursorX holds the last y.
            if (x != lastDrawX || y != cursorX)
            {
                // Load the 5x9 tiles that intersect the clip area and drop the others.
                if (cachedImages != null)
                {
                    for (int row = 0; row < 9; row++)
                    {
                        int tileX = x;
                        for (int col = 0; col < 5; col++)
                        {
                            // Tiles are 88 by 34 pixels, making a 440 by 306 map. Those outside
                            // the clip are released so that only visible tiles stay in memory.
                            if (tileX + 88 >= clipX && tileX <= clipX + clipWidth && tileY + 34
                                    >= clipY && tileY <= clipY + clipHeight)
                            {
                                if (cachedImages[col][row] == null)
                                {
                                    try
                                    {
                                        // A tile that fails to load stays null and is tried again
                                        // on the next position change.
                                        cachedImages[col][row] = MainMidlet.loadImage(fontMap[row * 5 + col]);
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                }
                            }
                            else
                            {
                                cachedImages[col][row] = null;
                            }
                            tileX += 88;
                        }
                        tileY += 34;
                    }
                }
                lastDrawX = x;
                cursorX = y;
            }
            int drawY = y;
            if (cachedImages != null)
            {
                for (int row = 0; row < 9; row++)
                {
                    int drawX = x;
                    for (int col = 0; col < 5; col++)
                    {
                        if (cachedImages[col][row] != null)
                        {
                            g.drawImage(cachedImages[col][row], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                        drawX += 88;
                    }
                    drawY += 34;
                }
            }
            g.setColor(0, 255, 0);
            // Each level has two angle bytes, one per hand, each scaled by 1024.
            int angle1 = (angleData[(currentLevel << 1) + 0] & 0xff) << 10;
            int angle2 = (angleData[(currentLevel << 1) + 1] & 0xff) << 10;
            computeSinCos(angle1);
            int dx = sinAngle * 3 >> 16;
            // The cosine is negated because screen y grows downward; the segment is centred on the
            // hand point.
            int dy = -(cosAngle * 3) >> 16;
            g.drawLine(x + handX1 - dx, y + handY1 - dy, x + handX1 + dx, y + handY1 + dy);
            computeSinCos(angle2);
            dx = sinAngle * 3 >> 16;
            dy = -(cosAngle * 3) >> 16;
            g.drawLine(x + handX2 - dx, y + handY2 - dy, x + handX2 + dx, y + handY2 + dy);
        }
        // Everything below the 176 by 220 layout is cleared to black on every call.
        g.setColor(0x000000);
        g.fillRect(0, 220, 176, 300);
    }

    // Accumulates elapsed time and keys, then runs the logic in fixed 40 ms steps.
    private synchronized void advanceClock(long animDeta, int command, long keyStateLow, long keyStateHigh)
    {
        if (isLoaded)
        {
            return;
        }

        elapsedTime = (int)(elapsedTime + animDeta);

        // Under one step, keys are ORed into the accumulators so a press that starts and ends
        // between steps is still seen by the next step.
        if (elapsedTime < 40)
        {
            heldKeyAccum = (int)(heldKeyAccum | keyStateLow);
            pressedKeyAccum = (int)(pressedKeyAccum | keyStateHigh);
        }
        else
        {
            long heldKeys = keyStateLow | heldKeyAccum;
            long pressedKeys = keyStateHigh | pressedKeyAccum;
            heldKeyAccum = 0;
            pressedKeyAccum = 0;

            // The first pass always runs; the second runs only while justChangeState is still
            // true, so a state change gets one extra step to settle in the same frame.
            int nTick = 0;
            justChangeState = true;
            do
            {
                elapsedTime -= 40;
                if (nTick == 0 || justChangeState && nTick <= 1)
                {
                    procCommands(40, command, heldKeys, pressedKeys);
                    // Pressed keys are edges; they are cleared after the first step so one press
                    // never acts twice.
                    pressedKeys = 0L;
                }
                nTick++;
            }
            while (elapsedTime >= 40);
        }
        tickCount++;
    }

    private void procCommands(long animDeta, int flag, long heldKeys, long pressedKeys)
    {
        // Flag layout: the top nibble is the event type (0x10000000, 0x20000000), bits 12-15 are
        // the group (0x1000 menu, 0x2000 game), and the low 12 bits are the code.
        int eventType = flag & 0xf0000000;
        int eventGroup = flag & 0xf000;
        int eventCode = flag & 0xfff;
        // While a cycle is active, every type-0x10000000 event steps through 0 to 100 in tens and
        // ends the call before any other handling.
        if (cycleStep != -1 && (flag & 0xf0000000) == 268435456)
        {
            cycleStep = (cycleStep + 1) % 11;
            showStep(cycleStep * 10);
            return;
        }
        if (eventGroup == 4096)
        {
            // Touch bit 2 sets option 1 and bit 1 sets option 0, each only on menu 536; menu 536
            // is entered again at the same depth so the new value shows.
            if ((touchFlags & 2) != 0 && currMenuID == 536)
            {
                keyStates[1] = true;
                settingsChanged = true;
                menuDepth--;
                enterMenu(currMenuID);
            }
            if ((touchFlags & 1) != 0 && currMenuID == 536)
            {
                keyStates[0] = true;
                settingsChanged = true;
                menuDepth--;
                enterMenu(currMenuID);
            }
            touchFlags = 0;
        }
        else if (eventCode == 0 && (touchFlags & 0x7c) != 0)
        {
            pendingRelease = true;
        }
        switch (eventGroup)
        {
            case 0:
                switch (eventCode | eventType)
                {
                    case 0:
                        showScreen(-1);
                        return;
                    case 2:
                        resetNodes(titleLayout, 0, true);
                        loadLayout(titleLayout, !titleShown ? 223 : 222);
                        stateTime = 0L;
                        activeSpriteTable = titleLayout;
                        repaintMenu();
                        return;
                    case 4:
                        showScreen(-2);
                        return;
                    case 536870912:
                    {
                        // Language codes are stored as two characters packed into one short.
                        short[] codes = MainMidlet.loadShorts(212);
                        // The high byte is the first character, so 0x656E gives "en".
                        languageCodes = new String[codes.length];
                        for (int i = 0; i < codes.length; i++)
                        {
                            char[] chars = {(char)((codes[i] & 0xff00) >> 8), (char)(codes[i] & 0xff)};
                            languageCodes[i] = new String(chars);
                        }
                        languageData = MainMidlet.loadInts(177);
                        byte[] saved = gameInstance.midlet.getBlob(4);
                        // No saved language asks the player to choose with menu 164; otherwise the
                        // saved one is applied.
                        byte language = saved == null ? (byte) -1 : saved[0];
                        if (language >= 0)
                        {
                            setLanguage(language, false);
                            enterMenu(196);
                            return;
                        }
                        enterMenu(164);
                        return;
                    }
                    case 536870914:
                        // The title waits 3 seconds; the first time it goes to state 2, after that
                        // to state 4.
                        if (stateTime > 3000)
                        {
                            if (titleShown)
                            {
                                changeState(4);
                                return;
                            }
                            titleShown = true;
                            changeState(2);
                        }
                        return;
                    case 536870916:
                        if (stateTime > 3000)
                        {
                            enterMenu(536);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4096:
                if (currMenuID == 228)
                {
                    // Menu 228 starts its timer on the first tick it sees and finishes after 6
                    // seconds.
                    if (waitStarted && stateTime > 6000)
                    {
                        finishWait();
                    }
                    else if (!waitStarted)
                    {
                        stateTime = 0L;
                        waitStarted = true;
                    }
                }
                switch (flag & 0xf0000000)
                {
                    case 0:
                        // With unsaved option changes on these menus, a select goes to screen 2
                        // instead of acting on the item.
                        if (settingsChanged && (currMenuID == 536 || currMenuID == 392 || currMenuID == 428 || currMenuID == 456 || currMenuID == 48))
                        {
                            showScreen(2);
                            break;
                        }
                        selectMenuItem(currMenuID, menuDefinition);
                        repaintMenu();
                        break;
                    case 536870912:
                    {
                        if (marqueeTimer != -1)
                        {
                            // Slide over-long text back and forth in a 3.5 second cycle.
                            int textOverflow;
                            if ((currMenuID == 340 || currMenuID == 304) && (textOverflow = menuNodes[nodeIndices[14] + 7] - menuNodes[nodeIndices[13] + 7]) > 0)
                            {
                                // Cycle of 3500 ms: hold at the start until 1000, slide linearly
                                // until 2500, then hold at the end. For example, a 30-pixel
                                // overflow at phase 1750 gives 29 - 750 * 30 / 1500 = 14.
                                int phase = marqueeTimer % 3500;
                                int offset = 29;
                                if (phase >= 1000)
                                {
                                    if (phase < 2500)
                                    {
                                        offset = 29 - (phase - 1000) * textOverflow / 1500;
                                    }
                                    else
                                    {
                                        offset = 29 - textOverflow;
                                    }
                                }
                                menuNodes[nodeIndices[14] + 1] = offset;
                            }
                            // The 5 adds a margin, so text that is up to 5 pixels narrower than
                            // the node before it still scrolls.
                            int overflow = menuNodes[scrollNodeIndex + 7] - menuNodes[scrollNodeIndex - 10 + 7] + 5;
                            if (overflow > 0)
                            {
                                int phase = marqueeTimer % 3500;
                                int offset = 9;
                                if (phase >= 1000)
                                {
                                    if (phase < 2500)
                                    {
                                        offset = 9 - (phase - 1000) * overflow / 1500;
                                    }
                                    else
                                    {
                                        offset = 9 - overflow;
                                    }
                                }
                                menuNodes[scrollNodeIndex + 1] = offset;
                            }
                            marqueeTimer = (int)(marqueeTimer + animDeta);
                        }
                        int menuFlags = menuDefinition[1];
                        if ((menuFlags & 0x40000) != 0 && (pressedKeys & 0x30050L) != 0L)
                        {
                            // Levels are numbered across all groups, so the current group starts
                            // after the sizes of all earlier groups.
                            int groupStart = 0;
                            for (int i = 0; i < currentGroup; i++)
                            {
                                groupStart += groupSizes[i];
                            }
                            do
                            {
                                if ((pressedKeys & 0x10010L) != 0L)
                                {
                                    // Adding the group size minus one steps back with wrap-around
                                    // and keeps the modulus operand non-negative.
                                    currentLevel = groupStart + (currentLevel - groupStart + groupSizes[currentGroup] - 1) % groupSizes[currentGroup];
                                }
                                else
                                {
                                    currentLevel = groupStart + (currentLevel - groupStart + 1) % groupSizes[currentGroup];
                                }
                            }
                            while (levelData2[currentLevel * 10 + 7] != selectedCategory);
                            menuDepth--;
                            enterMenu(currentGroup == 0 ? 304 : 340);
                        }
                        if ((menuFlags & 0x10000000) != 0)
                        {
                            int previous = selectedIndex;
                            if ((pressedKeys & 0x100020L) != 0L)
                            {
                                handleAction(1048576);
                                return;
                            }
                            // Skip items that have no nodes.
                            for (int retry = 1; retry != 0; retry = menuDefinition[4 + selectedIndex * 4 + 2] == -1 ? 1 : 0)
                            {
                                if ((pressedKeys & 0x40004L) != 0L)
                                {
                                    // Adding count minus one moves up with wrap-around and avoids
                                    // a negative remainder.
                                    selectedIndex = (selectedIndex + menuDefinition[2] - 1) % menuDefinition[2];
                                    selectionChanged = true;
                                }
                                else if ((pressedKeys & 0x80100L) != 0L)
                                {
                                    selectedIndex = (selectedIndex + 1) % menuDefinition[2];
                                    selectionChanged = true;
                                }
                            }
                            if (selectionChanged && currMenuID == 164)
                            {
                                setNodeText(menuNodes, slideNodes[1], lookupText(215 + selectedIndex), -1);
                            }
                            if (selectionChanged || (pressedKeys & 0x100020L) != 0L)
                            {
                                // Restore the colours of the previously selected item.
                                int slot = 4 + previous * 4;
                                int itemRef = menuDefinition[slot + 2];
                                // An item reference keeps its node count in the top 8 bits and the
                                // offset of its first node in the low 24 bits.
                                int itemCount = itemRef >> 24;
                                // Items drawn with a second text line end in three nodes instead
                                // of two; walking count minus that tail reaches the background
                                // node, and its text node follows it.
                                int tailCount = (menuDefinition[slot + 1] & 0x4000) == 0 && (menuDefinition[slot + 3] != 1073743618 || isPlayMsUserInfo)
                                        && (menuDefinition[slot + 0] <= -146 || menuDefinition[slot + 0] > -140) ? 2 : 3;
                                int node = itemRef & 0xffffff;
                                for (int i = 0; i < itemCount - tailCount; i++)
                                {
                                    // The top 16 bits of a node's first int hold its length, which
                                    // is the step to the next node.
                                    node += menuNodes[node] >> 16;
                                }
                                menuNodes[node + 9] = 0x999999;
                                int textNode = node + (menuNodes[node] >> 16);
                                menuNodes[textNode + 10] = 1;
                                menuNodes[textNode + 9] = 0;
                                if (tailCount == 3)
                                {
                                    // A second text node is assumed to start 14 ints after the
                                    // first.
                                    menuNodes[textNode + 14 + 10] = 1;
                                    menuNodes[textNode + 14 + 9] = 0;
                                }
                                // Highlight the newly selected item.
                                int newSlot = 4 + selectedIndex * 4;
                                int newItemRef = menuDefinition[newSlot + 2];
                                int newItemCount = newItemRef >> 24;
                                int newTailCount = (menuDefinition[newSlot + 1] & 0x4000) == 0 && (menuDefinition[newSlot + 3] != 1073743618 || isPlayMsUserInfo)
                                        && (menuDefinition[newSlot + 0] <= -146 || menuDefinition[newSlot + 0] > -140) ? 2 : 3;
                                int newNode = newItemRef & 0xffffff;
                                for (int i = 0; i < newItemCount - newTailCount; i++)
                                {
                                    newNode += menuNodes[newNode] >> 16;
                                }
                                menuNodes[newNode + 9] = 0x666666;
                                int newTextNode = newNode + (menuNodes[newNode] >> 16);
                                menuNodes[newTextNode + 10] = 611;
                                menuNodes[newTextNode + 9] = 0xFFFFFF;
                                if (newTailCount == 3)
                                {
                                    menuNodes[newTextNode + 14 + 10] = 611;
                                    menuNodes[newTextNode + 14 + 9] = 0xFFFFFF;
                                }
                                selectionChanged = false;
                                // Centres the selected item in the view; the whole sum is shifted,
                                // as + and - bind tighter than <<. For example, y 150, height 20,
                                // view 160 adds (150 + 10 - 80) << 8 = 20480.
                                scrollTarget += menuNodes[newTextNode + 2] + (menuNodes[newTextNode + 8] >> 1) - (viewHeight >> 1) << 8;
                            }
                        }
                        else if ((menuFlags & 0x20000000) != 0)
                        {
                            if ((pressedKeys & 0x100020L) != 0L)
                            {
                                confirmSelection(1);
                            }
                            else if ((heldKeys & 0x40004L) != 0L)
                            {
                                // Held keys scroll 500/256, about 2 pixels per step, and pause
                                // auto-scroll for 2 seconds.
                                scrollTarget -= 500;
                                scrollHoldTimer = 2000;
                            }
                            else if ((heldKeys & 0x80100L) != 0L)
                            {
                                scrollTarget += 500;
                                scrollHoldTimer = 2000;
                            }
                            else
                            {
                                scrollHoldTimer = (int)(scrollHoldTimer - animDeta);
                                if (scrollHoldTimer < 0)
                                {
                                    // Once the pause runs out, the timer stays at zero and the
                                    // text auto-scrolls 187/256 of a pixel every step.
                                    scrollHoldTimer = 0;
                                    scrollTarget += 187;
                                }
                            }
                        }
                        // This only applies when the content is more than 3 pixels taller than the
                        // view, so the divisor of the bar position below is at least 4 << 8.
                        if (contentHeight - 3 > viewHeight)
                        {
                            // Scroll positions are kept in 8-bit fixed point.
                            if (scrollTarget < 0)
                            {
                                scrollTarget = 0;
                            }
                            else if (scrollTarget > contentHeight - viewHeight << 8)
                            {
                                scrollTarget = contentHeight - viewHeight << 8;
                            }
                            // Only whole pixels are moved; scrollPos advances by whole pixels, so
                            // fractions stay pending in scrollTarget.
                            int delta = scrollTarget - scrollPos >> 8;
                            if (delta != 0)
                            {
                                for (int item = 0; item < menuDefinition[2]; item++)
                                {
                                    int itemRef = menuDefinition[4 + item * 4 + 2];
                                    if (itemRef != -1)
                                    {
                                        int count = itemRef >> 24;
                                        int node = itemRef & 0xffffff;
                                        for (int i = 0; i < count; i++)
                                        {
                                            // Field 2 of a node is its y position; every node of
                                            // every item moves up by the delta.
                                            menuNodes[node + 2] -= delta;
                                            node += menuNodes[node] >> 16;
                                        }
                                    }
                                }
                                // The scroll bar thumb is node 13, or 12 or 20 for the layouts
                                // flagged 0x20000 or 0x40000; its track runs from the bottom of
                                // node bar - 4 to the top of node bar - 3.
                                int bar = 13;
                                if ((menuFlags & 0x20000) != 0)
                                {
                                    bar = 12;
                                }
                                if ((menuFlags & 0x40000) != 0)
                                {
                                    bar = 20;
                                }
                                int trackTop = menuNodes[nodeIndices[bar - 4] + 2] + menuNodes[nodeIndices[bar - 4] + 8];
                                // The thumb is placed in proportion to scrollTarget, with 1 pixel
                                // of padding at each end of the track.
                                menuNodes[nodeIndices[bar] + 2] = trackTop + 1
                                        + (menuNodes[nodeIndices[bar - 3] + 2] - trackTop - menuNodes[nodeIndices[bar] + 8] - 2) * scrollTarget / (contentHeight - viewHeight << 8);
                                scrollPos += delta << 8;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 8192:
                switch (eventType)
                {
                    case 0:
                    {
                        resetMenuState();
                        // A negative target keeps the current menu and only repaints it.
                        int target = menuTargets[eventCode];
                        if (target >= 0)
                        {
                            buildMenu(menuLayout, true, 106, 0x003399, 0xFFFFFF);
                            showScreen(target);
                            break;
                        }
                        repaintMenu();
                        break;
                    }
                    case 536870912:
                        updateGame(animDeta, flag, heldKeys, pressedKeys);
                        gameUpdated = true;
                        // The queued sound is played after the game step so that it uses the state
                        // the step leaves, and it is played only once.
                        if (soundPending)
                        {
                            gameInstance.playSound(0, pendingSound, -1, true);
                            soundPending = false;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (eventType == 536870912 && eventGroup == 8192 && slideNodes != null)
        {
            // After 3 seconds, slide the six nodes by one node height per second.
            if (slideTimer < 5000)
            {
                // Moves by the change in total offset rather than per-step amounts, so integer
                // rounding does not build up. For example, with a height of 20, at 3050 ms the
                // total is 50 * 20 / 1000 = 1 pixel.
                int before = slideTimer - 3000;
                if (before < 0)
                {
                    before = 0;
                }
                slideTimer = (int)(slideTimer + animDeta);
                int after = slideTimer - 3000;
                if (after < 0)
                {
                    after = 0;
                }
                int height = activeSpriteTable[slideNodes[0] + 8];
                int step = after * height / 1000 - before * height / 1000;
                if (step != 0)
                {
                    for (int i = 0; i < 6; i++)
                    {
                        activeSpriteTable[slideNodes[i] + 2] += step;
                    }
                }
            }
        }
        else
        {
            // Outside game-group ticks the timer still advances, so the slide measures time since
            // it was last reset.
            slideTimer = (int)(slideTimer + animDeta);
        }
    }

    private static void buildMenu(int actInfo[], boolean destroyData, int paletteIndex, int btnAreaCol, int bgCol)
    {
        if (destroyData)
        {
            resetNodes(actInfo, 0, false);
        }

        // A bgCol of -1 leaves out the full-screen background block.
        if (bgCol != -1)
        {
            addMarkerObject(actInfo, 0, 0, 0, 176, 220, 1);
            addBlockObject(actInfo, 0, 0, 0, 176, 220, bgCol, 1);
        }

        addBlockObject(actInfo, 57, paletteIndex - 2, 0, 61, 11, 0x000000, 3);
        addBlockObject(actInfo, 58, paletteIndex - 1, 0, 60, 10, 0xFFFFFF, 1);

        // The bar starts with zero width; its slot is kept so it can be changed later.
        activeSlot = addBlockObject(actInfo, 59, paletteIndex, 0, 0, 8, btnAreaCol, 1);

        activeSpriteTable = actInfo;
    }

}
