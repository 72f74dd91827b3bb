/*
 * Each test boots to the main menu and reaches a race either with startRace (mode item, vehicle
 * list 500, vehicle page 480, level info page, Start) or with startSecondLevel, which first moves
 * RIGHT to the vehicle's next level. Both wait for racing(). The tests then press or hold keys, or
 * type cheat sequences of STAR and digits. They check the shared GameCanvas statics and the live
 * playerState array (speed at 4, distance at 5, heading at 6), screen pixels and the vibration
 * count. Results end on menu 392. Progress checks restart the emulator on the same record store
 * after clearing the static, so only loading can restore it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The race: driving, HUD, results and progress, ghost, pause, cheat codes. */
public class RaceTest extends GameDriver {
    /**
     * While racing, the flags word holds no menu id in its low bits, unlike onMenu's pattern.
     */
    static final int RACE = 0x20002000;

    /** The race runs and its first step has put up the soft key bar. */
    static boolean racing() { return game().flags == RACE && GameCanvas.softKeyNodes != null; }

    /** From the main menu: mode item, vehicle item, then the level info page and its Start item. */
    static void startRace(int mode, int vehicle) {
        choose(mode);
        open(FIRE, 500);
        choose(vehicle);
        open(FIRE, 480);
        // The level info page id depends on the mode: 304 for mode 0, 340 for mode 1.
        open(FIRE, 304 + 36 * mode);
        GameHarness.press(FIRE);
        // The long wait covers loading the level before the first race step.
        await("race running", RaceTest::racing, 20000);
    }

    static void type(int... keys) {
        // Each press is synced on the event thread, so the keys of a cheat sequence arrive in
        // order.
        for (int k : keys) GameHarness.press(k);
    }

    /**
     * Returns the game's own array, so every read sees the current value written by the game loop.
     */
    static int[] car() { return GameCanvas.playerState; }

    @Test
    public void raceDrawsRoadAndHudAndTheKeysSteerAndBrake() {
        bootToMainMenu(true);
        startRace(0, 0);
        assertSame("race scene shown", GameCanvas.scene, GameCanvas.activeScene);
        assertTrue("standing start holds the car", GameCanvas.standingStart && GameCanvas.holdAtStart);
        // Waits for real speed first, so a later heading change comes from steering and not from
        // the start.
        await("the car drives off", () -> car()[4] > 40, 10000);
        int heading = car()[6];
        hold(RIGHT, 600);
        assertNotEquals("steering turns the car", heading, car()[6]);
        int speed = car()[4];
        hold(DOWN, 800);
        assertTrue("braking slows the car: " + speed + " -> " + car()[4], car()[4] < speed);
        assertTrue("distance runs", car()[5] > 100);
        // x = 88 is the middle column of the 176-pixel screen; y = 210 is near the bottom and y =
        // 60 in the upper part.
        int road = GameHarness.pixel(88, 210), sky = GameHarness.pixel(88, 60);
        assertNotEquals("road drawn below the sky", road, sky);
        // hudIndices holds start offsets of HUD nodes in the flat scene array; a nonzero value at
        // offset 4 of node 13 is taken as visible.
        assertTrue("HUD nodes visible", GameCanvas.scene[GameCanvas.hudIndices[13] + 4] != 0);
    }

    @Test
    public void leavingTheRoadSlowsTheCarAndVibrates() {
        bootToMainMenu(true);
        startRace(0, 0);
        await("the car drives off", () -> car()[4] > 60, 10000);
        int before = GameHarness.vibrations;
        // The key stays down with no keyUp, so the car keeps steering left until offRoadMode turns
        // nonzero.
        GameHarness.keyDown(LEFT);
        await("off the road", () -> GameCanvas.offRoadMode != 0, 10000);
        GameHarness.keyUp(LEFT);
        // waitFor returns false instead of failing, hence the assertTrue around it.
        assertTrue("off-road time counted", GameHarness.waitFor(() -> GameCanvas.offRoadTimeMs > 0, 2000));
        assertTrue("vibrates off the road", GameHarness.waitFor(() -> GameHarness.vibrations > before, 3000));
    }

    @Test
    public void cheatMedalEndsTheRaceWithResultsKeptAfterRestart() throws Exception {
        bootToMainMenu(true);
        startRace(0, 0);
        int level = GameCanvas.currentLevel;
        type(GameHarness.STAR, GameHarness.NUM0 + 3, GameHarness.NUM0 + 7, GameHarness.NUM0 + 5, GameHarness.NUM0 + 6);
        awaitMenu(392);
        assertTrue(shown("Goal reached"));
        // levelTable has 10 entries per level, and the message treats entry 1 as the gold
        // threshold.
        assertTrue("gold value kept as best", GameCanvas.bestValues[level] >= GameCanvas.levelTable[level * 10 + 1]);
        // The medal sound must occupy one of the canvas' player slots.
        assertTrue("medal sound", GameHarness.waitFor(() -> sounds().contains(214), 2000));
        short best = GameCanvas.bestValues[level];
        choose(2);
        open(FIRE, 500); // Continue
        open(SOFT_RIGHT, MAIN); // back to the main menu saves the progress
        // Clears the static in this JVM, because statics survive restart; the check below can only
        // pass if the value is read back from the store.
        GameCanvas.bestValues[level] = 0;
        GameHarness.restart();
        awaitMenu(196);
        assertEquals("best value loaded", best, GameCanvas.bestValues[level]);
    }

    @Test
    public void pauseSoftKeyAndHidingOpenThePauseMenuWhichResumesRestartsAndQuits() throws Exception {
        bootToMainMenu(true);
        startRace(0, 0);
        open(SOFT_RIGHT, 128);
        // Samples one pixel in the middle column that the pause menu draws over the race.
        assertTrue("pause menu drawn over the race", GameHarness.waitFor(() -> GameHarness.pixel(88, 150) == 0x003366, 2000));
        GameHarness.press(FIRE); // Resume
        await("race running again", RaceTest::racing, 5000);
        assertSame(GameCanvas.scene, GameCanvas.activeScene);
        int distance = car()[5];
        await("the race goes on", () -> car()[5] > distance, 5000);
        // Hiding and showing the app again must bring up the pause menu 128 by itself.
        GameHarness.access().pauseApp();
        GameHarness.access().startApp();
        awaitMenu(128);
        choose(1);
        GameHarness.press(FIRE); // Restart race
        await("race restarted", RaceTest::racing, 20000);
        open(SOFT_RIGHT, 128);
        choose(2);
        open(FIRE, MAIN); // Quit
        assertNull("level unloaded", GameCanvas.scene);
        // After Quit, only the main menu is on the stack, so SOFT_RIGHT must not reach 128 within
        // 500 ms.
        assertEquals("Select alone: no way back to the pause menu", 1, game().menuDepth);
        GameHarness.press(SOFT_RIGHT);
        assertFalse(GameHarness.waitFor(() -> game().currMenuID == 128, 500));
    }

    @Test
    public void ghostRunsOnTheMinimapInMode1() {
        bootToMainMenu(true);
        startRace(1, 0);
        assertEquals(1, GameCanvas.ghostOn);
        int marker = GameCanvas.hudIndices[6];
        // Offsets 1 and 2 of the ghost's minimap marker node hold its position.
        int x = GameCanvas.scene[marker + 1], y = GameCanvas.scene[marker + 2];
        await("ghost marker moves", () -> GameCanvas.scene[marker + 1] != x || GameCanvas.scene[marker + 2] != y, 15000);
    }

    @Test
    public void unlockCheatsOnTheMainMenuAndResetProgress() {
        bootToMainMenu(true);
        assertFalse(GameCanvas.vehicleUnlocked[0] || GameCanvas.vehicleUnlocked[1]);
        // On a fresh store neither vehicle is unlocked; the sequence begins with LEFT before STAR.
        type(LEFT, GameHarness.STAR, GameHarness.NUM0 + 7, GameHarness.NUM0 + 4, GameHarness.NUM0 + 8, GameHarness.NUM0 + 3);
        // A cleared settingsChanged means the unlock has been written to the store.
        await("vehicle 0 unlocked, saved", () -> GameCanvas.vehicleUnlocked[0] && !GameCanvas.settingsChanged && onMenu(MAIN), 5000);
        type(LEFT, GameHarness.STAR, GameHarness.NUM0 + 1, GameHarness.NUM0 + 3, GameHarness.NUM0 + 9, GameHarness.NUM0 + 4);
        await("vehicle 1 unlocked, saved", () -> GameCanvas.vehicleUnlocked[1] && !GameCanvas.settingsChanged && onMenu(MAIN), 5000);
        // Sets a best value, so a reset to -1 can be seen.
        GameCanvas.bestValues[0] = 100;
        choose(3);
        open(FIRE, OPTIONS);
        choose(5);
        open(FIRE, 680);
        // The confirmation page 680 must land on item 0, the Yes item.
        step(UP, 0);
        GameHarness.press(FIRE); // Yes
        await("progress reset", () -> GameCanvas.bestValues[0] == -1, 3000);
        assertTrue("unlocked vehicles stay", GameCanvas.vehicleUnlocked[0] && GameCanvas.vehicleUnlocked[1]);
    }

    /** Start race of the second level of the vehicle's mode 0 levels (RIGHT on the level info page). */
    static void startSecondLevel(int vehicle) {
        choose(0);
        open(FIRE, 500);
        choose(vehicle);
        open(FIRE, 480);
        open(FIRE, 304);
        int first = GameCanvas.currentLevel;
        GameHarness.press(RIGHT);
        GameHarness.waitFor(() -> false, 300);
        // The level must change and page 304 must be taking keys again before Start is pressed.
        await("next level of the vehicle", () -> GameCanvas.currentLevel != first && onMenu(304), 3000);
        GameHarness.press(FIRE);
        await("race running", RaceTest::racing, 20000);
    }

    @Test
    public void rollingStartDrivesTheCarUntilTheIntroEnds() {
        bootToMainMenu(true);
        startSecondLevel(0); // level 6: rolling start
        assertTrue("driven along the road", GameCanvas.autopilotOn && !GameCanvas.standingStart);
        // A rolling start moves the car within a second, with no key pressed.
        assertTrue("already rolling", GameHarness.waitFor(() -> car()[4] > 0, 1000));
        await("the player takes over", () -> !GameCanvas.autopilotOn, 10000);
        assertTrue(car()[4] > 0);
    }

    @Test
    public void offRoadTimeLimitEndsTheRaceWithoutAResult() {
        bootToMainMenu(true);
        startSecondLevel(1); // vehicle 3, level 7: off-road limit 4 s
        assertEquals(7, GameCanvas.currentLevel);
        await("the player takes over", () -> !GameCanvas.autopilotOn, 10000);
        GameHarness.keyDown(LEFT);
        await("off the road", () -> GameCanvas.offRoadMode != 0, 10000);
        GameHarness.keyUp(LEFT);
        // Only the limit flag ends this race; the results page 392 then shows no result value.
        await("time limit exceeded", () -> GameCanvas.offRoadLimitExceeded, 15000);
        awaitMenu(392);
        assertEquals("no result", -1, GameCanvas.resultValue);
    }

    @Test
    public void finishLineGivesTheMedalOfTheThresholdsAndRetryStartsAgain() {
        bootToMainMenu(true);
        startRace(0, 0);
        await("the car drives off", () -> car()[4] > 40, 10000);
        // Moving the finish to 40 ahead of the current distance ends the race almost at once, with
        // a real result.
        GameCanvas.finishSegment = car()[5] + 40; // the finish line 40 records ahead
        awaitMenu(392);
        int level = GameCanvas.currentLevel, result = GameCanvas.resultValue, rank = 0;
        assertTrue("average speed", result > 0);
        while (rank < 3 && result < GameCanvas.levelTable[level * 10 + 1 + rank]) rank++;
        assertTrue(shown(app().getString(rank < 3 ? 310 : 311)));
        assertEquals("kept as the best value", result, GameCanvas.bestValues[level]);
        // Results item 3 is Retry, which must restart the same level.
        choose(3);
        GameHarness.press(FIRE); // Retry
        await("race running again", RaceTest::racing, 20000);
        assertEquals(level, GameCanvas.currentLevel);
    }

    @Test
    public void allMedalsCheatUnlocksTheThirdMode() {
        bootToMainMenu(true);
        startRace(0, 0);
        type(GameHarness.STAR, GameHarness.NUM0 + 8, GameHarness.NUM0 + 3, GameHarness.NUM0 + 2, GameHarness.NUM0 + 6);
        awaitMenu(392);
        assertTrue("third mode unlocked", GameCanvas.thirdModeUnlocked);
        // Unlocking the mode makes Continue open bonus page 576 first; SOFT_RIGHT leads back to
        // results 392, and item 4 goes to the main menu.
        open(FIRE, 576); // Continue: the bonus page
        open(SOFT_RIGHT, 392);
        choose(4);
        open(FIRE, MAIN);
        choose(2);
        open(FIRE, 500); // no longer the locked notice 608
    }
}
