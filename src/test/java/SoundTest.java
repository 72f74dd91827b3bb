import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Menu sounds go through MicroEmulator's players, each only with the sound option that allows it. */
public class SoundTest extends GameDriver {
    static final int MENU_TUNE = 221, FIRST_VISIT = 213;

    /** Sound ids of the canvas' player slots that hold a Player. */
    private static Set<Integer> players() throws ReflectiveOperationException {
        Field p = GameCanvas.class.getDeclaredField("players"), ids = GameCanvas.class.getDeclaredField("playerSoundIds");
        p.setAccessible(true);
        ids.setAccessible(true);
        Object[] players = (Object[]) p.get(game());
        short[] soundIds = (short[]) ids.get(game());
        Set<Integer> on = new HashSet<>();
        for (int i = 0; i < players.length; i++) if (players[i] != null) on.add((int) soundIds[i]);
        return on;
    }

    @Test
    public void musicOnPlaysTheMenuTune() throws Exception {
        bootToMainMenu(false); // no sound effects: music
        assertTrue(app().musicOn);
        assertEquals(Collections.singleton(MENU_TUNE), players());
    }

    @Test
    public void effectsOnPlayTheFirstVisitSoundOfTheMainMenu() throws Exception {
        bootToMainMenu(true);
        assertFalse(app().musicOn);
        assertEquals(Collections.singleton(FIRST_VISIT), players());
    }
}
