import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs MainMidlet in MicroEmulator 2.0.4's headless device inside the test JVM
 * (--usesystemclassloader: tests see the game's statics). What Headless.main does, by hand:
 * startApp runs on the caller's thread and returns; nothing blocks. The record store is
 * MicroEmulator's in-memory one: start() gives an empty one, restart() hands the previous one
 * to the new emulator, as a phone keeps RMS between runs. Both first destroyApp(true) a MIDlet
 * still running (into its own store). Statics of the game's classes are NOT reset between starts.
 * notifyDestroyed() does not exit the JVM (only Headless' --quit does): MicroEmulator shows its
 * launcher, so ended() turns true.
 */
public final class GameHarness {
    /** Key codes of the default device (Canvas.getKeyCode / getGameAction agree). */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            FIRE = -5, STAR = 42, NUM0 = 48; // NUM0 + n = digit key n
    /**
     * The default device's screen, used for the blank fallback image and the width checks.
     */
    public static final int WIDTH = 176, HEIGHT = 220;

    private static RecordStoreManager store;
    /**
     * Volatile because it is written by whichever thread dies and read by the test thread.
     */
    private static volatile Throwable crash;
    /** Display.vibrate calls since the last start (MicroEmulator's own device ignores them). */
    public static volatile int vibrations;

    /** The default device, counting vibrate calls. */
    public static final class Device extends J2SEDevice {
        @Override public boolean vibrate(int duration) { vibrations++; return true; }
    }

    static {
        // An exception in paint/keyPressed ends MicroEmulator's event thread for good: keep it for the test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { crash = e; e.printStackTrace(); });
    }

    /** The first exception that ended a thread (event thread, game loop ...) since the last start, or null. */
    public static Throwable crash() { return crash; }

    /** Start with an empty record store; extra args go to MicroEmulator (e.g. "--resizableDevice", "240", "320"). */
    public static MIDlet start(String... args) { return launch(false, args); }

    /** Start again, keeping the record store of the previous start. */
    public static MIDlet restart(String... args) { return launch(true, args); }

    private static MIDlet launch(boolean keepStore, String... extra) {
        // Reset on every start so crash() and vibrations cover this run only.
        crash = null;
        vibrations = 0;
        try {
            // MicroEmulator destroys a running MIDlet only once the new emulator (and its store) is
            // MIDletBridge's, so the old game would save its settings into the new store: end it here.
            if (access() != null && !ended()) {
                // Read before destroyApp, because the game sets mainThread to null once its loop
                // ends.
                Thread loop = MainMidlet.mainThread;
                access().destroyApp(true);
                // Bounded at 2 s: a loop that does not end still lets the start go on.
                if (loop != null) loop.join(2000);
            }
            Headless h = new Headless();
            // Headless keeps its Common in a private field. Reaching it lets the store be swapped
            // before initParams.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            Common c = (Common) f.get(h);
            if (keepStore && store != null) c.setRecordStoreManager(store);
            // "--rms memory" keeps records in memory only, so nothing is left on disk between test
            // runs.
            List<String> a = new ArrayList<>(Arrays.asList("--rms", "memory", "-d", DeviceImpl.DEFAULT_LOCATION));
            a.addAll(Arrays.asList(extra));
            // The MIDlet class name has to come after all the options.
            a.addAll(Arrays.asList("--usesystemclassloader", "MainMidlet"));
            c.initParams(a, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), Device.class);
            // Read back after initParams, so whichever store is really in use is the one handed to
            // the next restart.
            store = c.getRecordStoreManager();
            // Starts the MIDlet. startApp runs on this thread and has returned when this call
            // returns.
            c.initMIDlet(true);
            sync(); // setCurrent() from startApp takes effect on the event thread
        } catch (ReflectiveOperationException | MIDletStateChangeException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return midlet();
    }

    /** The running MIDlet (MicroEmulator's Launcher once the game has called notifyDestroyed). */
    public static MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }

    /** True once the game has ended itself (notifyDestroyed). */
    public static boolean ended() { return midlet() instanceof Launcher; }

    public static MIDletAccess access() { return MIDletBridge.getMIDletAccess(); }

    private static DisplayAccess display() { return access().getDisplayAccess(); }

    /** Key down and up through MicroEmulator's key path (event thread), then waits until both are delivered. */
    public static void press(int keyCode) { keyDown(keyCode); keyUp(keyCode); }

    public static void keyDown(int keyCode) { display().keyPressed(keyCode); sync(); }

    public static void keyUp(int keyCode) { display().keyReleased(keyCode); sync(); }

    /** Waits until the display's event queue has run everything put before this call. */
    public static void sync() {
        MIDletAccess ma = access();
        // Before any MIDlet or display exists there is no queue to wait for.
        if (ma == null || ma.getDisplayAccess() == null) return;
        CountDownLatch done = new CountDownLatch(1);
        ma.getDisplayAccess().getDisplay().callSerially(done::countDown);
        try {
            // Polls every 10 ms and gives up after about 500 rounds (5 s). A recorded crash fails
            // at once, since a dead event thread never counts the latch down.
            for (int i = 0; !done.await(10, TimeUnit.MILLISECONDS); i++) {
                if (access() != ma) return; // the MIDlet ended: its queue has stopped
                if (i > 500 || crash != null) throw new AssertionError("event queue stuck", crash);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Polls every 10 ms; false if cond is still false after ms. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            // The condition is always checked at least once, even with ms 0, and false is returned
            // only after the deadline has passed.
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        return true;
    }

    /** A copy of the last painted screen (176x220; black until the first paint). */
    public static BufferedImage screen() {
        // The display image is null until the first paint.
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (img == null) return new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        BufferedImage src = (BufferedImage) img.getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        // A copy, so later paints cannot change the picture under test. TYPE_INT_RGB drops alpha.
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** RGB (0xRRGGBB) of a screen pixel. */
    public static int pixel(int x, int y) { return screen().getRGB(x, y) & 0xFFFFFF; }
}
