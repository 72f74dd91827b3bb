import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/** Shared steps for the game tests: drive the menus with keys and wait for the game to follow. */
abstract class GameDriver {
    static final int SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT, UP = GameHarness.UP,
            DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;
    static final int MAIN = 536, OPTIONS = 48;

    static GameCanvas game() { return GameCanvas.instance; }

    static MainMidlet app() { return (MainMidlet) GameHarness.midlet(); }

    static String state() {
        GameCanvas c = game();
        // Used only in failure messages; the flags are printed in hex so the phase, group and id
        // digits can be read apart.
        return c == null ? "no canvas" : "flags=" + Integer.toHexString(c.flags) + " menu=" + c.currMenuID + " sel=" + c.selectedIndex;
    }

    static void await(String what, BooleanSupplier cond, long ms) {
        if (!GameHarness.waitFor(cond, ms)) fail(what + " (" + state() + ", crash " + GameHarness.crash() + ")");
    }

    /** Menu id is built and takes keys: running phase (2) of the menu group (1). */
    static boolean onMenu(int id) {
        GameCanvas c = game();
        // Only the low 12 bits of the id enter flags. For example, MAIN 536 is 0x218, so
        // onMenu(MAIN) needs flags 0x20001218.
        return c != null && c.currMenuID == id && c.flags == (0x20001000 | (id & 0xfff));
    }

    static void awaitMenu(int id) { await("menu " + id, () -> onMenu(id), 15000); }

    /** Presses key and waits for menu id. */
    static void open(int key, int id) {
        GameHarness.press(key);
        awaitMenu(id);
    }

    /** Presses key and waits until item index of the current list is selected. */
    static void step(int key, int index) {
        GameHarness.press(key);
        await("item " + index + " selected", () -> game().selectedIndex == index, 3000);
    }

    /** Moves the selection of the current list to item index with UP / DOWN, one step at a time. */
    static void choose(int index) {
        // Walks one neighbour at a time and never takes the wrap. Each step waits for exactly that
        // neighbour, so a key that skips or stalls fails after 3 s.
        for (int at; (at = game().selectedIndex) != index; ) step(index < at ? UP : DOWN, index < at ? at - 1 : at + 1);
    }

    /** A text line of the built screen contains s. */
    static boolean shown(String s) {
        String[] lines = GameCanvas.textLines;
        // A null array or a null line counts as not shown.
        for (int i = 0; lines != null && i < lines.length; i++) if (lines[i] != null && lines[i].contains(s)) return true;
        return false;
    }

    /** First start on an empty store: English on 164, the sound prompt (yes = sound effects), main menu. */
    static void bootToMainMenu(boolean effects) {
        GameHarness.start();
        awaitMenu(164);
        open(FIRE, 196);
        // The sound prompt starts on item 0 (yes). Item 1 is no, which leaves music on.
        if (!effects) choose(1);
        GameHarness.press(FIRE);
        await("title screens, then the main menu", () -> onMenu(MAIN), 20000);
    }

    /** Holds key down for ms. */
    static void hold(int key, long ms) {
        GameHarness.keyDown(key);
        // A condition that is never true makes waitFor a plain sleep of ms.
        GameHarness.waitFor(() -> false, ms);
        GameHarness.keyUp(key);
        // Gives the game 100 ms after the release before the test reads its state.
        GameHarness.waitFor(() -> false, 100);
    }

    /** Sound ids of the canvas' player slots that hold a Player. */
    static Set<Integer> sounds() {
        try {
            Field p = GameCanvas.class.getDeclaredField("players"), ids = GameCanvas.class.getDeclaredField("playerSoundIds");
            p.setAccessible(true);
            ids.setAccessible(true);
            Object[] players = (Object[]) p.get(game());
            short[] soundIds = (short[]) ids.get(game());
            Set<Integer> on = new HashSet<>();
            // Slot i of players pairs with playerSoundIds[i]. Empty slots are skipped, and two
            // slots with one id give one entry.
            for (int i = 0; i < players.length; i++) if (players[i] != null) on.add((int) soundIds[i]);
            return on;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A phone starts each run in a fresh VM; this JVM keeps the game's statics, so the first-visit sound is armed again. */
    @Before
    public void freshVm() {
        GameCanvas.firstVisitHandled = false;
    }

    @After
    public void noCrash() {
        assertTrue("a game thread died: " + GameHarness.crash(), GameHarness.crash() == null);
    }
}
