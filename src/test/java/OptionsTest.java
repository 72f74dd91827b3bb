/*
 * Each test boots to the main menu, opens the options page and presses FIRE on an item, then polls
 * for that item's effect on MainMidlet or GameCanvas state. The tests check that music and sound
 * effects switch each other off and that switching vibration on vibrates once. They check that
 * units and vibration survive a restart on the same record store, and that German texts appear
 * whether German is chosen from the options or on the first start.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The options menu (48): sound modes, vibration, units, language; kept in the record store. */
public class OptionsTest extends GameDriver {

    private static void toOptions() {
        // Item 3 of the main menu is Options.
        choose(3);
        open(FIRE, OPTIONS);
    }

    /** FIRE on option item, then waits for its effect. */
    private static void toggle(int item, BooleanSupplier effect) {
        choose(item);
        GameHarness.press(FIRE);
        // The option change is not checked right after the synced press; it is polled for up to 3
        // s.
        await("option " + item + " toggled", effect, 3000);
    }

    @Test
    public void musicAndEffectsExcludeEachOtherAndVibrationVibratesWhenSwitchedOn() {
        bootToMainMenu(true);
        toOptions();
        // bootToMainMenu(true) answered yes to the sound prompt, so effects start on.
        assertTrue(app().sfxOn);
        toggle(0, () -> app().musicOn);
        assertFalse("music on switches effects off", app().sfxOn);
        assertTrue("effects row reads Off at once", shown("Off"));
        toggle(1, () -> app().sfxOn);
        assertFalse("effects on switch music off", app().musicOn);
        assertTrue("music row reads Off at once", shown("Off"));
        assertTrue("vibration on by default", app().vibrateOn);
        // Counts Display.vibrate calls through the harness device: switching off must add none,
        // switching on exactly one.
        int before = GameHarness.vibrations;
        toggle(2, () -> !app().vibrateOn);
        assertEquals(before, GameHarness.vibrations);
        toggle(2, () -> app().vibrateOn);
        assertEquals("one vibration when switched on", before + 1, GameHarness.vibrations);
    }

    @Test
    public void unitsToggleAndOptionsAreKeptAfterRestart() {
        bootToMainMenu(true);
        toOptions();
        assertTrue(GameCanvas.useMph);
        assertTrue(shown(" mph"));
        toggle(3, () -> !GameCanvas.useMph && shown(" km/h"));
        assertFalse(shown(" mph"));
        toggle(2, () -> !app().vibrateOn);
        open(SOFT_RIGHT, MAIN);
        // restart keeps the record store, and the language menu is skipped, so the sound prompt
        // 196 comes first.
        GameHarness.restart();
        awaitMenu(196);
        assertFalse("km/h kept", GameCanvas.useMph);
        assertFalse("vibration off kept", app().vibrateOn);
        assertTrue("effects kept", app().sfxOn && !app().musicOn); // default: music
    }

    @Test
    public void languageFromTheOptionsSwitchesToGermanTexts() {
        bootToMainMenu(true);
        toOptions();
        // Options item 4 opens the language list 664, in which item 1 is German.
        choose(4);
        open(FIRE, 664);
        choose(1);
        open(FIRE, OPTIONS); // back to the options, in German
        await("German title", () -> shown("DE Options"), 3000);
        // After the switch, getString must resolve ids to the German table.
        assertEquals("DE Vibration", app().getString(28));
    }

    @Test
    public void germanChosenOnTheFirstStart() {
        GameHarness.start();
        awaitMenu(164);
        step(DOWN, 1);
        assertTrue(shown("Deutsch"));
        open(FIRE, 196);
        assertTrue(shown("DE Sound effects?"));
        // Choosing German also sets the units to km/h, with no visit to the options.
        assertFalse("German units: km/h", GameCanvas.useMph);
    }
}
