/*
 * Each test boots a fresh game to the main menu, then drives it with single key presses and waits
 * for the menu id or selection to follow. It reads GameCanvas statics and on-screen text to check
 * the result. The tests cover list wrapping, going back with SOFT_RIGHT, selecting with the left
 * soft key, scrolling the help page, and the locked mode and vehicle notices. They also check that
 * LEFT and RIGHT on the level info page cycle through a vehicle's levels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Menus: list keys on the main menu, scrolling text pages, choosing mode, vehicle and level. */
public class MenuTest extends GameDriver {

    @Test
    public void mainMenuWrapsSelectsWithFireOrSoftKeyAndGoesBack() {
        bootToMainMenu(true);
        assertEquals(0, game().selectedIndex);
        step(DOWN, 1);
        step(UP, 0);
        // Together with the next step, this shows the main list has eight items, 0 to 7, and wraps
        // both ways.
        step(UP, 7); // wraps to the last item, Exit
        step(DOWN, 0);
        choose(3);
        open(FIRE, OPTIONS);
        assertTrue(shown("Vibration"));
        // SOFT_RIGHT on the options page goes back; the main menu must come back with item 3 still
        // selected.
        open(SOFT_RIGHT, MAIN);
        assertEquals("selection kept", 3, game().selectedIndex);
        choose(4);
        // The left soft key opens the same page that FIRE opens on item 4 in the next test.
        open(SOFT_LEFT, 620); // Help
        open(SOFT_RIGHT, MAIN);
    }

    @Test
    public void helpPageScrollsWhileDownOrUpIsHeldAndCreditsOpen() {
        bootToMainMenu(true);
        choose(4);
        open(FIRE, 620);
        assertEquals(0, GameCanvas.scrollPos);
        // Captures the whole 176x220 screen row by row with stride 176, so it can be compared
        // pixel for pixel after scrolling.
        int[] before = GameHarness.screen().getRGB(0, 0, 176, 220, null, 0, 176);
        hold(DOWN, 800);
        int down = GameCanvas.scrollPos;
        assertTrue("scrolled down: " + down, down > 0);
        // The scroll target may run ahead of the drawn position, but it must never be behind it
        // after scrolling down.
        assertTrue(GameCanvas.scrollTarget >= down);
        // Gives the game a paint after the key release before the screen is compared.
        GameHarness.waitFor(() -> false, 100);
        assertFalse("content moved on screen", java.util.Arrays.equals(before, GameHarness.screen().getRGB(0, 0, 176, 220, null, 0, 176)));
        hold(UP, 400);
        // Holding UP for half as long only has to move the page back part of the way, not all the
        // way to 0.
        assertTrue("scrolled back up", GameCanvas.scrollPos < down);
        open(SOFT_RIGHT, MAIN);
        choose(6);
        open(FIRE, 652); // the credits command opens its text page
    }

    @Test
    public void lockedModeAndVehiclesShowNoticesAndLevelInfoCyclesTheVehiclesLevels() {
        bootToMainMenu(true);
        choose(2);
        open(FIRE, 608); // best time mode: locked on a fresh store
        open(SOFT_RIGHT, MAIN);
        choose(0);
        open(FIRE, 500);
        // UP from item 0 wraps to item 5.
        step(UP, 5); // last item: vehicle 1, locked
        assertTrue(shown("(locked)"));
        // FIRE on a locked vehicle opens notice 592, and SOFT_RIGHT returns to the vehicle list
        // 500.
        open(FIRE, 592);
        open(SOFT_RIGHT, 500);
        step(DOWN, 0); // vehicle 2
        open(FIRE, 480);
        assertEquals(2, GameCanvas.selectedVehicle);
        open(FIRE, 304);
        assertEquals(0, GameCanvas.currentLevel); // vehicle 2 has levels 0 and 6 in mode 0
        assertTrue(shown("Speed 1"));
        // RIGHT goes 0 to 6, RIGHT again wraps back to 0, and LEFT wraps to 6: the vehicle has
        // exactly these two levels here.
        cycle(RIGHT, 6, "Time 1");
        cycle(RIGHT, 0, "Speed 1");
        cycle(LEFT, 6, "Time 1");
        assertEquals(2, GameCanvas.selectedVehicle);
    }

    private static void cycle(int key, int level, String title) {
        GameHarness.press(key);
        // All three must hold at once: the new level number, page 304 rebuilt and taking keys
        // again, and its new title text.
        await("level " + level, () -> GameCanvas.currentLevel == level && onMenu(304) && shown(title), 3000);
    }
}
