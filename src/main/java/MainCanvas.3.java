import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static int screenWidth;
    public static int screenHeight;
    public static int frameCount;
    public static int[] colorTable;
    public static int cursorX;
    public static int cursorY;
    public static boolean needsRedraw;
    public static boolean needsLayout;
    public static final int[] colorValues;
    public static String[] textLines;
    public static int selectedIndex;
    public static short[] shortTable;
    public static short[] shortOffsets;
    public static int scrollX;
    public static int scrollY;
    public static int scrollMax;
    public static boolean dragActive;
    public static boolean touchEnabled;
    public static int layoutX;
    public static int layoutY;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int marginLeft;
    public static int marginTop;
    public static int lineHeight;
    public static int textWidth;
    public static int textHeight;
    public static int fontHeight;
    public static Image[][] imageSets;
    public static byte[] resourceData;
    public static Image offscreenImage;
    public String statusText;
    public static int[][] intTables;

    // scenes
    public int[] currentScene;
    public int currentMenu2;
    public int currentItem;
    public int[] menuOptions;
    public int[] routeEnds;
    public int actionCount;
    public int[] levelData;
    public int[] levelData2;

    // player list / sound queue
    public static final String[] soundExtensions;
    public static final String[] mimeTypes;
    private Player[] players;
    private InputStream[] playerStreams;
    private int[] playerMimeIndex;
    private short[] playerSoundIds;
    private short[] playerUseCounts;
    private boolean[] playerLooping;
    private int prefetchedCount;
    private int bufferedBytes;
    public int carCount;
    private int carIndex;
    public int carSpeedLimit;

    private long lastFrameTime;
    public long elapsedTime;

    public boolean exitRequested;
    public boolean isHost;

    // canvas / media
    public boolean hidden;
    private int connectTimeout;

    // ── loader thread ───────────────────────────────────────
    public Thread gameThread;
    public Object loaderLock;
    public boolean isRunning;

    // pending state, applied by the main loop
    private int loopDelay;
    private boolean isPaused2;

    // ── input ───────────────────────────────────────────────
    // bit n is set when keyCodes[n] is held
    private static final int[] bitMasks = {0x00000001,
                                           0x00000002,
                                           0x00000004,
                                           0x00000008,
                                           0x00000010,
                                           0x00000020,
                                           0x00000040,
                                           0x00000080,
                                           0x00000100,
                                           0x00000200,
                                           0x00000400,
                                           0x00000800,
                                           0x00001000,
                                           0x00002000,
                                           0x00004000,
                                           0x00008000,
                                           0x00010000,
                                           0x00020000,
                                           0x00040000,
                                           0x00080000,
                                           0x00100000,
                                           0x00200000,
                                           0x00400000,
                                           0x00800000,
                                           0x01000000,
                                           0x02000000};
    private int[] keyCodes;
    public long lastFrameNs;
    public long consumedInput;
    public long deltaNs;

    // ── rendering ───────────────────────────────────────────
    public int cameraLag;
    public boolean bufferReady;
    public boolean isCameraFollow;
    private static int[] crcTable;
    public int flags;
    // ──────────────────────────────────────────────────────────
    public MainMidlet midlet;
    public int scoreA;
    public int scoreB;

    /**
     * Only acts in the state whose top four bits are 2. Field 3 of entry i is its target, and 0
     * means none.
     */
    private boolean triggerAction(int i) {
        if ((flags & 0xf0000000) != 536870912)
            return false;
        int cIdent;
        if ((cIdent = levelData2[4 + i * 4 + 3]) == 0)
            return false;
        handleKey(cIdent);
        return true;
    }

    public final void commandAction(Command c, Displayable d) {
    }

    private int enterScene(int sceneId, int withRemembered) {
        loadScene(sceneId);
        currentItem = withRemembered;
        return sceneId;
    }

    private int loadScene(int sceneId) {
        deltaNs = consumedInput = lastFrameNs = 0;

        // Entering from another scene state (bits 12 to 15 equal to 1) keeps the back stack;
        // otherwise it is cleared.
        if ((flags & 0x0f000) != 0x1000)
            resetStack();
        // Only the low 12 bits of the scene offset fit in the state value.
        changeState(4096 | (sceneId & 4095));
        currentMenu2 = sceneId;
        currentScene = readSceneHeader(sceneId);
        currentItem = currentScene[3];
        int sType = currentScene[1];
        int sLen = currentScene[2];
        // Scenes with type bit 0x1000 are not pushed, so going back skips them.
        if ((sType & 0x1000) == 0) {
            menuOptions[actionCount++] = sceneId;
        }
        clearBuffer();

        switch (sType & 0xf00) {
        case 0x200:
            // The two extra entries follow the sLen regular entries. readSceneHeader reserves
            // their 8 ints, so sLen 3 reads ints 16 to 23 of 24.
            int b0 = 4 + sLen * 4;
            addEntry(currentScene[b0 + 0], currentScene[b0 + 1], currentScene[b0 + 2], currentScene[b0 + 3]);
            addEntry(currentScene[b0 + 4], currentScene[b0 + 5], currentScene[b0 + 6], currentScene[b0 + 7]);
            break;

        case 0x100:
            switch (sType & 0xff) {
            case 3: //error
                addEntry(12, 2, 0, 524288);
                break;
            default:
                // The scene was already pushed, so more than one entry means there is a scene to
                // go back to.
                if (actionCount > 1) {
                    addEntry(44, 1, 0, 1048576);
                    addEntry(12, 2, 0, 524288);
                    break;
                }
                addEntry(44, 1, 0, 1048576);
                break;
            }
        }
        if ((flags & 0xf0000000) == 536870912) {
            setActive(true);
        }
        return sceneId;
    }

    // returns to the previous scene on the stack
    private void pauseGame() {
        if (actionCount > 1) {
            // Drops both the current scene and the target, because loadScene pushes the target
            // again. For example, stack A B C becomes A B with B entered.
            actionCount--;
            actionCount--;
            enterScene(menuOptions[actionCount], routeEnds[actionCount]);
        }
    }

    private void resetStack() {
        actionCount = 0;
    }

    /**
     * Stores the chosen entry in the top stack slot so going back restores the selection.
     */
    private void followLink(int index) {
        if ((currentScene[1] & 0x1000) == 0)
            routeEnds[actionCount - 1] = index;
        handleKey(currentScene[4 + index * 4 + 3]);
    }

    private int[] readSceneHeader(int sceneId) {
        int cLength;
        int blLength = ((cLength = levelData[sceneId + 2]) * 4) + 4;
        if ((levelData[sceneId + 1] & 0x200) != 0) blLength += 8;
        int[] ret = new int[blLength];
        // sceneId is an offset into levelData. A header running past the end is left zero-filled.
        System.arraycopy(levelData, sceneId, ret, 0, Math.min(blLength, this.levelData.length - sceneId));
        return ret;
    }

    private void endFrame() {
        loadScene(536);
    }

    private void playSound(int b, int soundId, int count, boolean volOverride) {
        startPlayer(b, soundId, count, volOverride, carCount);
    }

    private void startPlayer(int b, int soundId, int count, boolean volOverride, int volPercent) {
        if (b == 0) { if (!midlet.sfxOn) return; }
        else if (b >= 1) { if (!midlet.musicOn) return; }
        if (!midlet.sfxOn && !midlet.musicOn) return;
        if (hidden) return;
        if (volPercent <= 0) return;

        try {
            // Every start stops all players first, so at most one sound plays at a time.
            resetGame();
            int slot = acquirePlayer(soundId);
            playerLooping[slot] = volOverride;
            // carIndex is the shared remaining-loop counter that playerUpdate counts down. A count
            // of -1 loops without end.
            carIndex = count;
            players[slot].setLoopCount(count);
            // Volume is set only below 100. If the control is missing, the sound plays at its
            // default level.
            if (volPercent < 100)
                try {
                    VolumeControl vc = (VolumeControl) ((Controllable) players[slot]).getControl("VolumeControl");
                    vc.setLevel(volPercent);
                } catch (Exception ignore) {
                }
            players[slot].start();
            // Use counts rank players for eviction in acquirePlayer; the least used is closed
            // first.
            playerUseCounts[slot]++;
        } catch (Exception e) {
        }
    }

    public final void stopAllSounds() {
        carIndex = (short) 0;
        for (int soundId = 0; soundId < 8; soundId++)
            if (players[soundId] != null)
                try {
                    players[soundId].stop();
                } catch (Exception e) {
                }

        loadTileData();
    }

    public final void resetGame() {
        stopAllSounds();
    }

    public final void playerUpdate(Player evPlayer, String event, Object eventData) {
        int soundId = -1;
        for (int i = 0; i < 8; i++) {
            if (players[i] == evPlayer) {
                soundId = i;
                break;
            }
        }

        if (soundId != -1 && event.equals(PlayerListener.STARTED)) {
        }
        if (event.equals(PlayerListener.END_OF_MEDIA)
                || event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.DEVICE_UNAVAILABLE) || event
                .equals(PlayerListener.CLOSED)) {
            if (soundId != -1 && playerLooping[soundId]) {
                // With endless looping (carIndex -1), the end of one pass must not release the
                // player.
                if (event.equals(PlayerListener.END_OF_MEDIA)) if (carIndex == -1) return;
                // stopAllSounds zeroes carIndex before stopping, so the resulting STOPPED event
                // makes this at most 0 and releases the player.
                if (--carIndex > 0)
                    return;
                else {
                    playerLooping[soundId] = false;
                    releasePlayer(playerSoundIds[soundId]);
                }
            }
        }
    }

    /**
     * Reuses the slot already bound to this sound id, else the first slot whose id is 0. With all
     * eight taken, slot stays -1 and the array access throws; startPlayer's catch then drops the
     * sound.
     */
    private int acquirePlayer(int soundId) throws IOException {
        int slot = -1;
        for (int i = 0; i < 8; i++) {
            if (playerSoundIds[i] == soundId) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            for (int i = 0; i < 8; i++) if (playerSoundIds[i] == 0) { slot = i; break; }
        }
        // A slot whose player was closed keeps its stream and id, so the player is rebuilt from
        // the cached bytes without reading the resource again.
        if (players[slot] == null) {
            InputStream is;
            if ((is = playerStreams[slot]) == null) {
                byte[] sFile;
                int mime;
                if ((sFile = MainMidlet.loadBytes(soundId)) != null)
                    mime = MainMidlet.getResourceFlag() - 3;
                else {
                    for (mime = 0; mime < soundExtensions.length; mime++)
                        if ((sFile = MainMidlet.readResource(MainMidlet.getImagePath(soundId, soundExtensions[mime]))) != null)
                            break;
                    if (sFile == null) throw new IOException();
                }
                int dim = sFile.length;
                is = new ByteArrayInputStream(sFile);
                playerMimeIndex[slot] = mime;
                bufferedBytes += dim;
            }
            // Rewinds the cached stream so a rebuilt player reads from the first byte.
            is.reset();
            try {
                // Mime index 6 is a tone sequence. It cannot go through createPlayer with a
                // stream, so the bytes are handed to ToneControl on the tone device.
                if (playerMimeIndex[slot] == 6) {
                    // tone sequence: played through the tone device
                    final ByteArrayOutputStream output = new ByteArrayOutputStream();
                    int read;
                    while ((read = is.read()) != (-1)) (
                            output).write(read);

                    players[slot] = javax.microedition.media.Manager.createPlayer("device://tone");
                    players[slot].realize();
                    ToneControl toneC = (ToneControl)
                            ((Controllable) players[slot]).getControl("ToneControl");
                    toneC.setSequence(((ByteArrayOutputStream) output).toByteArray());
                } else
                    players[slot] = Manager.createPlayer(is, mimeTypes[playerMimeIndex[slot]]);
            } catch (MediaException e) {
                // Wraps the media error so callers deal with one checked exception type.
                throw new IOException(((Throwable) e).toString());
            }
            playerStreams[slot] = is;
            players[slot].addPlayerListener(this);
        }
        playerSoundIds[slot] = (short) soundId;
        playerUseCounts[slot] = 0;
        int st;
        // Evicts only when this player still has to be prefetched. It keeps at most one other
        // prefetched player and holds buffered bytes to 32768 by closing the least used other
        // player.
        if (!((st = players[slot].getState()) == Player.PREFETCHED ||
                st == Player.STARTED)) {
            // free the least used players until there is room for another prefetch
            while (prefetchedCount >= 1 || bufferedBytes > 32768) {
                int maxSlot = -1;
                int maxUse = Integer.MAX_VALUE;
                for (int j = 0; j < 8; j++)
                    if (slot != j && players[j] != null
                            && ((st = players[j].getState()) == Player.PREFETCHED ||
                            st == Player.STARTED || bufferedBytes > 32768))
                        if (playerUseCounts[j] < maxUse) { maxSlot = j; maxUse = playerUseCounts[j]; }
                // No candidate remains, so prefetching goes ahead over the limits.
                if (maxSlot == -1) break;
                // Close the player to release resources.
                // The prefetched state is saved before closing.
                Player p = players[maxSlot];
                if (p != null) {
                    boolean wasPrefetched = ((st = p.getState()) == Player.PREFETCHED ||
                            st == Player.STARTED);

                    p.close();
                    if (p.getState() != Player.CLOSED) continue;
                    // Adjust the prefetched players count.
                    if (wasPrefetched && !((st = p.getState()) == Player.PREFETCHED ||
                            st == Player.STARTED))
                        prefetchedCount--;
                    players[maxSlot] = null;
                    playerUseCounts[maxSlot] = 0;
                }
            }
            // A failed prefetch is ignored. Player.start prefetches on its own if needed.
            try {
                players[slot].prefetch();
                prefetchedCount++;
            } catch (Exception e) {
            }
        }
        // Loading and prefetching can stall, so the frame clock is restarted to keep that time out
        // of the next frame delta.
        resetFrameTimer();
        return slot;
    }

    private void releasePlayer(int soundId) {
        int slot = -1;
        for (int i = 0; i < 8; i++)
            if (playerSoundIds[i] == soundId) { slot = i; break; }
        if (slot == -1) return;
        try {
            Player p;
            if ((p = players[slot]) == null) return;

            int st;
            boolean wasPrefetched = ((st = p.getState()) == Player.PREFETCHED ||
                    st == Player.STARTED);
            p.close();
            if (p.getState() != Player.CLOSED) return;
            // Adjust the prefetched players count.
            if (wasPrefetched && !((st = p.getState()) == Player.PREFETCHED ||
                    st == Player.STARTED))
                prefetchedCount--;
            // playerSoundIds is kept, so the slot stays reserved for this id and its cached
            // stream.
            players[slot] = null;
            playerUseCounts[slot] = 0;
        } catch (Exception e) {
            return;
        }
    }

    public final void startGame() {
        // Only one main loop thread. Setting mainThread to null ends it.
        if (MainMidlet.mainThread == null) {
            MainMidlet.mainThread = new Thread(this);
            MainMidlet.mainThread.setPriority(Thread.MIN_PRIORITY);
            MainMidlet.mainThread.start();
        }
    }

    public static void clearMusicThread() {
        MainMidlet.mainThread = null;
    }

    // GAME LOOP; the loader thread runs the else branch
    public final void run() {

        if (Thread.currentThread() == MainMidlet.mainThread) {
            try {
                lastFrameTime = System.currentTimeMillis();
                while (MainMidlet.mainThread != null) {
                    long lastFrameTime2 = System.currentTimeMillis();
                    // A delta outside 0 to 9998 ms, such as a clock jump or long stall, skips game
                    // logic for that frame but still repaints.
                    long n2 = (int) (lastFrameTime2 - lastFrameTime);
                    lastFrameTime = lastFrameTime2;
                    elapsedTime += n2;

                    // apply the pending state once loading is finished
                    if (!isLoaderAlive() && isPaused2) {
                        // The old state is kept in carSpeedLimit so clearRange sees both the old
                        // and the new state.
                        carSpeedLimit = flags;
                        flags = loopDelay;
                        loopDelay = 0;
                        isPaused2 = false;
                        clearRange(carSpeedLimit, flags);
                        // A loader prepared by beginLoad is started only here, after its pending
                        // state has become current.
                        if (isRunning) { isRunning = false; gameThread.start(); }
                    }
                    // Drops the key bits that the previous frame consumed.
                    lastFrameNs &= ~consumedInput;
                    consumedInput = 0;

                    // Set by hideNotify. processInput runs once after the canvas was hidden, and a
                    // true result skips this frame.
                    if (isHost && processInput()) {
                        isHost = false;
                        continue;
                    }
                    if (n2 >= 0 && n2 < 9999) {
                        try {
                            long keyBitmap1 = lastFrameNs;
                            long objectd = deltaNs;
                            deltaNs = 0;
                            if (checkPendingInput(objectd))
                                continue;
                            if (!hidden) {
                                advanceClock(n2, flags, keyBitmap1, objectd);
                            }
                        } catch (Exception e) {
                            // Skips the repaint and the sleep for this frame.
                            continue;
                        }
                    }
                    if (!hidden) {
                        repaintNow();
                    }
                    sleepMillis(5);
                }
            } catch (Throwable tw) {
                String surpressFinalMarkup = "main:" + tw.toString();
                repaintNow();
            }
        } else {
            isHost = false;
            new StringBuffer().append("load runs ").append(connectTimeout).toString();
            try {
                loadSection(connectTimeout);
            } catch (Throwable tw) {
                String surpressFinalMarkup = "load:" + tw.toString();
            }
            new StringBuffer().append("load done ").append(connectTimeout).toString();

            // A stop was requested while loading, so the finished load must not switch state.
            if (isCameraFollow) { isCameraFollow = false; return; }
            cameraLag = 100;
            gameThread = null;
            // Sets the top four state bits to 2, which triggerAction and loadScene test for.
            restartGame();
        }
    }

    private boolean checkPendingInput(long keyBitmap) {
        if ((keyBitmap & (16384)) != 0 && bufferReady) {
            return triggerAction(0);
        }
        if ((keyBitmap & (32768)) != 0 && bufferReady) {
            return triggerAction(1);
        }
        return false;
    }

    private static void sleepMillis(long t) {
        try {
            Thread.sleep(t);
        } catch (Exception e) {
        }
    }

    private void resetFrameTimer() {
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * The new state stays pending in loopDelay until the main loop applies it. A still-pending
     * earlier change is treated as applied first.
     */
    public final void changeState(int value) {
        if ((flags & 0xffff) != (value & 0xffff)) {
            clearBuffer();
        }
        if (this.isPaused2) {
            carSpeedLimit = this.loopDelay;
            flags = this.loopDelay;
        }
        // Leaving the loading state (top bits 1) cancels the loader.
        if ((flags & 0xf0000000) == 268435456) {
            stopLoadThread();
        }
        this.loopDelay = value;
        isPaused2 = true;
        fillRange(flags, this.loopDelay);
    }

    /**
     * Keeps the low 28 bits of the current or pending state and replaces the top 4. For example,
     * 0x10001234 with 0x20000000 gives 0x20001234.
     */
    private final void applyCommand(int srcBits) {
        if (this.isPaused2) {
            this.carSpeedLimit = this.loopDelay;
            this.flags = this.loopDelay;
        } else {
            this.carSpeedLimit = this.flags;
        }
        changeState(this.flags & 0x0fffffff | srcBits);
    }

    private void restartGame() {
        clearTimers();
        applyCommand(0x20000000);
    }

    /**
     * ORs the bits of every matching entry. keyCodes must not be longer than bitMasks (26).
     */
    private int keyToBit(int keyCode) {
        int n = 0;
        final int[] is_disabled = keyCodes;
        final int[] disabledBitMask = bitMasks;
        for (int i = is_disabled.length - 1; i >= 0; i--) {
            if (keyCode == is_disabled[i]) n |= disabledBitMask[i];
        }
        return n;
    }

    private void clearTimers() {
        consumedInput = 0;
        deltaNs = 0;
        lastFrameNs = 0;
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    private void quitApp() {
        exitRequested = false;
        setActive(false);
        midlet.destroyApp(true);
    }

    public final void showNotify() {
        hidden = false;
    }

    public final void hideNotify() {
        // Repeated hide events must not stop sounds again.
        if (hidden) return;
        hidden = true;
        resetGame();
        isHost = true;
    }

    // prepares the loader thread; the main loop starts it
    private void beginLoad(int threadindex) {
        synchronized (loaderLock) {
            // A cancelled loader is still winding down, so no new one is prepared.
            if (isCameraFollow) return;
            this.connectTimeout = threadindex;
            cameraLag = 0;
            applyCommand(268435456);
            // Not started here; the main loop starts it once the loading state is applied.
            gameThread = new Thread(this);
            gameThread.setPriority(Thread.NORM_PRIORITY);
            isRunning = true;
        }
    }

    private void stopLoadThread() {
        synchronized (loaderLock) {
            // Clearing isRunning also keeps a prepared but unstarted loader from being started.
            if (isLoaderAlive()) isCameraFollow = true;
            isRunning = false;
        }
    }

    private boolean isLoaderAlive() {
        return gameThread != null &&
                gameThread.isAlive();
    }

    private void flagExit() { exitRequested = true; }

    /**
     * CRC-32 as used by PNG chunks, over the len bytes that end at pos.
     */
    private static int crc32(final byte[] buf, int pos, int len) {
        int c = -1, i, k;

        // Check whether crc_table was already initialized
        if (crcTable == null) {
            crcTable = new int[256];
            for (i = 0; i < 256; i++) {
                int t = i;
                for (k = 0; k < 8; k++)
                    t = ((t & 1) == 1 ? 0xedb88320 ^ (t >>> 1) : t >>> 1);
                crcTable[i] = t;
            }
        }

        // Runs over the len bytes ending at pos, which is how chunk type and data are covered just
        // after they are written.
        for (k = pos - len; k < pos; k++)
            c = crcTable[(c ^ buf[k]) & 0xff] ^ (c >>> 8);

        // A 1's complement is applied to the CRC
        return ~c;
    }

    /**
     * Returns the next free position so that writes can be nested.
     */
    private static int writeInt32BE(byte buf[], int pos, int i) {
        buf[pos++] = (byte) (i >> 24);
        buf[pos++] = (byte) (i >> 16);
        buf[pos++] = (byte) (i >> 8);
        buf[pos++] = (byte) i;
        return pos;
    }

    public final void setFullScreenMode(boolean mode) {
        super.setFullScreenMode(mode);
    }

    private void repaintNow() {
        ((Canvas) this).repaint();
        ((Canvas) this).serviceRepaints();
    }

    private void setViewport(int a, int b, int w, int h) {
        scoreA = w;
        scoreB = h;
    }

    private void vibrate2(long timeout) {
        try {
            if (midlet.vibrateOn)
                Display.getDisplay(midlet).vibrate((int) timeout);
        } catch (Exception e) {
        }
    }

    // builds a palette PNG; without bit 0 of options the rows are packed into stored deflate blocks
    private static Image createPngImage(int width, int height, int bitDepth, byte[] imgData, int imgLength, byte[] colorVec, int alpha, int options) {
        // Packed row size in bytes, rounded up. For example, width 10 at 4 bits gives (40 + 7) >>
        // 3 = 5 bytes, and each filtered row is 6 bytes.
        int rowBytes = width * bitDepth + 7 >> 3;
        int len = (options & 1) != 0 ? imgLength : (rowBytes + 1) * height;
        // each stored block holds whole filtered rows
        final int chunkLen = 64000 / (rowBytes + 1) * (rowBytes + 1);
        final int This = colorVec.length / 3;
        // The first 33 bytes are signature, IHDR and its CRC. Each chunk adds 12 bytes of length,
        // type and CRC. IDAT also needs 2 zlib header bytes, 4 Adler bytes and 5 header bytes per
        // stored block.
        byte[] data = new byte[33 + (12 + colorVec.length) + (12 + This) + (18 + 5 * ((len + chunkLen - 1) / chunkLen) + len) + 12];
        // The template's first 29 bytes are signature (8), IHDR length and type (8) and IHDR data
        // (13). Its last 12 bytes are copied as IEND at the end.
        System.arraycopy(pngHeader, 0, data, 0, 29);
        // IHDR: width, height and bit depth
        data[18] = (byte) (width >> 8);
        // Only the low two bytes of width and height are written, so both must be below 65536. The
        // high bytes come from the template.
        data[19] = (byte) width;
        data[22] = (byte) (height >> 8);
        data[23] = (byte) height;
        data[24] = (byte) bitDepth;
        // IHDR CRC, then the PLTE chunk
        int pos = writeInt32BE(data, writeInt32BE(data, writeInt32BE(data, 29, crc32(data, 29, 17)), colorVec.length), 1347179589);
        System.arraycopy(colorVec, 0, data, pos, colorVec.length);
        pos += colorVec.length;
        // PLTE CRC, then the tRNS chunk
        pos = writeInt32BE(data, writeInt32BE(data, writeInt32BE(data, pos, crc32(data, pos, colorVec.length + 4)), This), 1951551059);
        // tRNS carries one alpha per palette entry. Option 4 makes only entry 0 fully transparent.
        if ((options & 4) != 0) data[pos++] = (byte) 0;
        else data[pos++] = (byte) alpha;
        for (int i = 1; i < This; i++) data[pos++] = (byte) alpha;
        pos = writeInt32BE(data, pos, crc32(data, pos, 4 + This));
        int b;
        if ((options & 1) != 0) {
            // image data is already compressed: copy it into the IDAT chunk
            b = writeInt32BE(data, writeInt32BE(data, pos, imgLength), 1229209940);
            System.arraycopy(imgData, 0, data, b, imgLength);
            b += imgLength;
            // In this mode len equals imgLength, so the CRC spans the IDAT type plus the copied
            // data.
            b = writeInt32BE(data, b, crc32(data, b, 4 + len));
        } else {
            // The IDAT length is the row data plus 2 zlib header bytes, 4 Adler bytes and 5 header
            // bytes per block.
            b = writeInt32BE(data, writeInt32BE(data, pos, len + 6 + 5 * ((len + chunkLen - 1) / chunkLen)), 1229209940);
            // zlib header
            data[b++] = 0x78;
            data[b++] = (byte) 0xDA;
            for (int i = 0; i < len; i += chunkLen) {
                int msg = len - i;
                if (msg > chunkLen) {
                    msg = chunkLen;
                }
                // final-block flag
                data[b++] = (byte) ((msg + i == len) ? 1 : 0);

                // amount of data in this block
                data[b++] = (byte) (msg);
                // LEN and NLEN are little-endian, unlike the big-endian chunk fields.
                data[b++] = (byte) (msg >> 8);

                // Negated value of amount of data - 1's complement
                data[b++] = (byte) (~msg);
                data[b++] = (byte) (~msg >> 8);

                // Source rows have no filter byte and sit rowBytes apart. Output rows are one byte
                // longer.
                for (int j = i / (rowBytes + 1); j < (i + msg) / (rowBytes + 1); j++) {
                    // filter type 0 before each row
                    data[b++] = 0;
                    System.arraycopy(imgData, j * rowBytes, data, b, rowBytes);
                    b += rowBytes;
                }
            }
            int adlerPos = b;
            // Bytes from the first row to the end, counting every block header except the first.
            // One block gives span = len.
            int span = len + 5 * ((len - 1) / chunkLen);
            int s1 = 1;
            int s2 = 0;
            int del = chunkLen;

            // Adler-32 over the row data, skipping the block headers
            for (int j = b - span; j < b; j++) {
                // Adler-32 must see only the uncompressed rows. After every chunkLen data bytes,
                // the next block's 5 header bytes are skipped.
                s1 = (s1 + (data[j] & 0xff)) % 65521;
                s2 = (s2 + s1) % 65521;
                if (--del == 0) {
                    j += 5;
                    del = chunkLen;
                }
            }
            b = writeInt32BE(data, adlerPos, (s2 << 16) + s1);
            // Covers the IDAT type, the zlib header, all block headers, the row data and the Adler
            // value: 4 + 2 + 5 + 4 bytes plus len, and 5 more per extra block.
            b = writeInt32BE(data, b, crc32(data, b, 15 + len + 5 * ((len - 1) / chunkLen)));
        }
        // IEND chunk
        System.arraycopy(pngHeader, 29, data, b, 12);

        Image iii = Image.createImage(data, 0, data.length);
        return iii;
    }
}
