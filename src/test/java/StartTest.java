/*
 * Each test starts or restarts the headless emulator and follows the game from startApp through
 * its first screens. The tests check the first start, a start on a kept record store, a screen
 * that is not 176 pixels wide, and the Exit item. Restarts reuse the previous record store, so the
 * language menu 164 must be skipped once a language has been saved. Screen checks read the last
 * painted image through the harness.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Start-up (main loop, language menu on the first start only, sound prompt, title, main menu), other screen sizes, exit. */
public class StartTest extends GameDriver {

    @Test
    public void firstStartAsksLanguageThenSoundThenShowsTitleAndMainMenu() {
        GameHarness.start();
        // startApp returns without blocking, so the game loop thread must already be set and alive
        // here.
        assertTrue("main loop running", MainMidlet.mainThread != null && MainMidlet.mainThread.isAlive());
        awaitMenu(164);
        assertTrue(shown("English"));
        open(FIRE, 196);
        assertTrue(shown("Sound effects?"));
        GameHarness.press(FIRE);
        // The low 16 bits of flags equal to 2 mark the title screen phase, before the main menu
        // builds.
        await("title screen", () -> (game().flags & 0xffff) == 2, 3000);
        await("main menu after the title screens", () -> onMenu(MAIN), 20000);
        assertTrue(shown("Main menu"));
        assertTrue("main loop still running", MainMidlet.mainThread.isAlive());
    }

    @Test
    public void laterStartSkipsTheLanguageMenu() {
        GameHarness.start();
        awaitMenu(164);
        open(FIRE, 196);
        GameHarness.restart();
        // Waits for any menu and then checks which one: after the restart, the first menu must be
        // the sound prompt, not 164.
        await("a menu", () -> game().currMenuID != 0, 15000);
        assertEquals(196, game().currMenuID);
        awaitMenu(196);
    }

    @Test
    public void screenNot176WideShowsTheWidthMessage() {
        GameHarness.start("--resizableDevice", "240", "320");
        await("width message: unsupportedWidth (set only by GameCanvas.sizeChanged)", () -> game().unsupportedWidth, 5000);
        // The width message is string 402 split into lines.
        assertArrayEquals(MainMidlet.splitLines(app().getString(402)), game().widthMessageLines);
        for (String line : game().widthMessageLines)
            assertTrue("line fits 176 pixels: " + line, Font.getDefaultFont().stringWidth(line) <= GameHarness.WIDTH);
        // Leaves time for a paint of the message before the screen is captured.
        GameHarness.waitFor(() -> false, 500);
        BufferedImage img = GameHarness.screen();
        int w = img.getWidth(), h = img.getHeight(), dark = 0;
        assertEquals("white screen", 0xFFFFFF, img.getRGB(2, 2) & 0xFFFFFF);
        assertEquals("white screen", 0xFFFFFF, img.getRGB(w - 3, h - 3) & 0xFFFFFF);
        // Scans 20 rows around the middle of the 240x320 screen for non-white pixels of the text.
        for (int y = h / 2 - 10; y < h / 2 + 10; y++)
            for (int x = 0; x < w; x++) if ((img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) dark++;
        assertTrue("message text in the middle", dark > 0);
    }

    @Test
    public void exitItemSavesTheSettingsAndEndsTheGame() {
        bootToMainMenu(true);
        // UP from item 0 wraps to Exit.
        step(UP, 7); // Exit, the last item
        game().savedValue = 0x1A5; // a low byte of 0x80 or more
        GameHarness.press(FIRE);
        await("game ended", GameHarness::ended, 5000);
        // Ending the game also clears the main loop thread static.
        assertNull("main loop stopped", MainMidlet.mainThread);
        GameHarness.restart();
        await("a menu", () -> game().currMenuID != 0, 15000);
        assertEquals("language kept: no language menu", 196, game().currMenuID);
        assertTrue("effects kept", app().sfxOn && !app().musicOn); // default: music
        // 0x1A5 is 421, more than one byte holds, so all of its bits must come back from the
        // store.
        assertEquals("saved value kept", 0x1A5, game().savedValue);
    }
}
