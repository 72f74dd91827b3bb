import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Test;

/** Menu sounds go through MicroEmulator's players, each only with the sound option that allows it. */
public class SoundTest extends GameDriver {
    static final int MENU_TUNE = 221, FIRST_VISIT = 213;

    @Test
    public void musicOnPlaysTheMenuTune() throws Exception {
        bootToMainMenu(false); // no sound effects: music
        assertTrue(app().musicOn);
        // Exactly one player holds a sound: the menu tune, with no effects.
        assertEquals(Collections.singleton(MENU_TUNE), sounds());
    }

    @Test
    public void effectsOnPlayTheFirstVisitSoundOfTheMainMenu() throws Exception {
        bootToMainMenu(true);
        assertFalse(app().musicOn);
        // Only there because freshVm re-arms the first-visit sound, which an earlier test in this
        // JVM has already used.
        assertEquals(Collections.singleton(FIRST_VISIT), sounds());
    }
}
