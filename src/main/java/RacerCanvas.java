import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that runs the race, its HUD and the result screens. Almost all state is static and shared
 * with the rest of the program. Scene objects live in flat int arrays: the object's slot index
 * plus a field offset selects one field (+1 x, +2 y, +4 visible flag, +7 width, +9 frame).
 */
public final class RacerCanvas
    extends GameCanvas
    implements PlayerListener, Runnable, CommandListener
{
    /* String indices in the resource table */
    private static final int DOOL = 244;
    private static final int KABOOM = 245;

    private static final int ALTERNATIVE = 317;

    private static final int HINT_black = 310;
    private static final int HINT_WHITE = 311;
    private static final int HINT2_black = 312;
    private static final int HINT2_WHITE = 313;
    private static final int HINT3_black = 321;
    private static final int HINT3_WHITE = 322;
    private static final int HINT_ALREADY_PLAYING = 323;

    private static final int KEY_UNLOCKED = 314;
    private static final int KEY2_UNLOCKED = 315;
    private static final int KEY3_UNLOCKED = 320;

    private static final int LEVEL_FREE = 340;
    private final static int YOU_NEED = 380;

    public static int tickCount;
    public static int zoneSignSlot;
    public static int boostLampSlot;
    public static int[] carPositions;
    public static int frameBudget;
    public static boolean boosting;
    public static boolean isFinished;
    public static boolean soundOn;
    public static boolean hintShown;
    public static final int[] carStartStates;
    public static int[] carSpeeds;
    public static int credits;
    public static String[] menuLabels;
    public static String[] labels;
    public static int cameraMode;
    public static int currentTileType;
    public static int currentLevel;
    public static short[] levelData2;
    public static short[] bestValues;
    public static boolean[] keyStates;
    public static int frameIndex2;
    public static int bonusCount;
    public static int difficulty;
    public static boolean canUnlock;
    public static boolean gameOver;
    public static boolean justUnlocked;
    public static int boostLevel;
    public static int lastValue;
    public static int endRow;
    public static int damageLevel;
    public static int gearIndex;
    public static int elapsedTime2;
    public static RacerCanvas instance;
    public static boolean gameOver2;
    public static boolean isCrashed;
    public static int countdown;
    public static boolean crashed;
    public static int playerSlot;
    public static int energy;
    public static int bestLapTime;
    public static int speed2;
    public static int animFrame;
    public static int blinkState;
    public static int keyHeld;
    public static int[] carMassTable;
    public static int[] carDragTable;
    public static boolean isAi;
    public static int clockMs;
    public static int hudY;
    public static int hudW;
    public static int hudH;
    public static int lastTouchX;
    public static int brakeInput;
    public static boolean brakeHeld;
    public static boolean boostHeld;
    public static int cursor;
    public static int cursorMax;
    public static int fuelUsed;
    public static boolean isNightMode;
    public static final int[] playerState;
    public static int speed;
    public static int sectorCount;
    public static int maxSpeed;
    public static int angle;
    public static int dustCount;
    public static int clipIndex;
    public static int clipTarget;
    public static boolean animating;
    public static int reflectionLevel;
    public static final byte[] compressedData;
    public static int bufferPos;
    public static int bufferLen;
    public static int noteIndex;
    public static long lastTime;
    public static long musicLength;
    public static int blinkCounter;
    public static int hoverRow;
    public static int comboCount;
    public static int padY;
    public static int comboLimit;
    public static int dataLength;
    public static int menuCursor;
    public static int menuBottom;
    public static int menuPage;
    public static int[] initTable;
    public static int[] lastMenuIds;
    public static int[] activeTiles;
    public static int currentMenu;
    public static int tileBaseB;
    public static int elapsedSinceStart;
    public static Image[][] cachedImages;
    public static byte[] pathCodes;
    public static byte[] maskData;
    public static int logoX;
    public static int logoY;
    public static int hand1DeltaX;
    public static int hand1DeltaY;
    public static int hitMinX;
    public static int hitMaxX;
    public static int angleScale;
    public static int iconCount;
    public static int[] iconIndexes;
    public static int backgroundIndex;
    public static int jumpMode;
    public static int[] angleTable;
    public static int[] backgroundCache;
    public static int emptyMarker;
    public static int panelHeight;
    public static int[] hudIndices;
    public static int lobbyFilter;
    public static int cloudPos;
    public static int camX;
    public static int camZ;
    public static int cameraShift;
    public static int cameraBase;
    public static int cosAngle;
    public static int sinAngle;
    public static boolean isSkidOn;
    public static boolean hasDrawn;
    public static int bobX;
    public static int bobY;
    public static int trackPointDepth;
    public int currentScreen;
    public boolean exitRequested;
    public int cameraShift2;
    public RacerMidlet midlet;

    private void updateRace(long elapsed, int event, long frameTime, long baseTime)
    {
        int[] seg0 = lastMenuIds;
        // Only the low 12 bits select the case. Case 0 either breaks out to the per-frame HUD
        // update below or ends the race and returns without it.
        int code = (event & 4095);
        switch (code)
        {
            case 0:
            {
                if (hoverRow == 1 && lastTime == -1)
                {
                    lastTime = musicLength = 0;
                }

                if (backgroundCache == null)
                {
                    addEntry(223, 2, 0, 1073742080);
                    backgroundCache = loadSceneObjects(seg0, 225);
                    elapsedSinceStart = 0;
                    updateSpriteFlags(seg0, false, false);
                }

                dustCount = playerState[6];

                // The frame time is split into two steps, and the remainder goes to the second so
                // odd times are not lost. 33 ms runs as 16 + 17, and only the last step passes
                // true.
                updatePhysics(elapsed / 2, frameTime, false);
                updatePhysics(elapsed - elapsed / 2, frameTime, true);

                // gauge needle angle, limited to the end of the scale
                int gaugeValue = speed * 9 >> 10;
                // Maps gauge 0..150 onto hitMinX..hitMaxX degrees. The whole sum is shifted by 8,
                // so 360 degrees is 1 << 18. With 0..270 degrees, gauge 75 gives 384 << 8 = 98304,
                // which is 135 degrees.
                int needleAngle = (gaugeValue << 10) * (hitMaxX - hitMinX) / 150 / 360 +
                    (hitMinX << 10) / 360 << 8;

                // Caps the needle at angleScale degrees, in the same 1 << 18 per turn units.
                if (needleAngle > (angleScale << 18) / 360)
                {
                    needleAngle = (angleScale << 18) / 360;
                }

                computeSinCos(needleAngle);

                logoX = -( (cosAngle * iconCount) >> 16);
                logoY = -( (sinAngle * iconCount) >> 16);

                if (difficulty == 0)
                {
                    // Average of the per-frame samples summed into damageLevel. It is 0 before the
                    // first sample, which avoids a division by zero.
                    int average = (gearIndex > 0) ? (damageLevel / gearIndex) : 0;
                    computeSinCos( (average << 10) * (hitMaxX - hitMinX) / 150 / 360 +
                                  (hitMinX << 10) / 360 << 8);

                    hand1DeltaX = -( (cosAngle * iconCount) >> 16);
                    hand1DeltaY = -( (sinAngle * iconCount) >> 16);
                }

                // Flag bit 8 of a level's first entry means a time limit, stored in entry 9. Each
                // level takes 10 shorts in levelData2.
                if ( ( (levelData2[currentLevel * 10 + 0] & 8) != 0) &&
                    (elapsedTime2 > levelData2[currentLevel * 10 + 9]) && !isCrashed)
                {
                    isCrashed = true;
                    countdown = 3000;
                }

                boosting = ( (levelData2[currentLevel * 10 + 0] & 8) != 0) &&
                    (jumpMode != 0) && !crashed;

                if (isCrashed)
                {
                    countdown -= elapsed;

                    // During the 3000 ms countdown the lamps toggle every 512 ms, and speed drops
                    // by 3 per frame.
                    boosting = (countdown & 512) != 0;

                    playerState[4] -= 3;
                }

                if (boosting)
                {
                    seg0[hudIndices[9] + 4] = 1;
                    seg0[hudIndices[10] + 4] = 3;
                    seg0[hudIndices[11] + 4] = 3;
                    seg0[boostLampSlot + 4] = 1;
                }
                else
                {
                    seg0[hudIndices[9] + 4] = 0;
                    seg0[hudIndices[10] + 4] = 0;
                    seg0[hudIndices[11] + 4] = 0;
                    seg0[boostLampSlot + 4] = 0;
                }

                for (int pos = 0; pos < carPositions.length; pos++)
                {
                    // Shows the zone sign for 3000 ms whenever the track position is within 120
                    // units past any entry of carPositions.
                    if (lobbyFilter >= carPositions[pos] &&
                        lobbyFilter < carPositions[pos] + 120)
                    {
                        frameBudget = 3000;
                    }
                }

                if (frameBudget > 0)
                {
                    seg0[zoneSignSlot + 4] = 1;
                    frameBudget -= elapsed;
                }
                else
                {
                    seg0[zoneSignSlot + 4] = 0;
                }

                if (isNightMode)
                {
                    // True only when fuelUsed is exactly 36, so the text is laid out once.
                    if (fuelUsed < 37 && fuelUsed + 1 >= 37 && fuelUsed > 0)
                    {
                        layoutText(seg0, cursor, instance.lookupText(306), -1);
                    }

                    if (fuelUsed >= 0)
                    {
                        // Three consecutive objects 10 ints apart are sized from the cursor text
                        // and centred on the 176-pixel width. The second and third are 1 and 3
                        // wider and shifted 1 and 2 left.
                        seg0[cursorMax + 7] = seg0[cursor + 7] + 10;
                        seg0[cursorMax + 7 + 10] = seg0[cursorMax + 7] + 1;
                        seg0[cursorMax + 7 + 20] = seg0[cursorMax + 7] + 3;
                        seg0[cursorMax + 1] = 176 - seg0[cursorMax + 7] >> 1;
                        seg0[cursorMax + 1 + 10] =
                            ( (176 - seg0[cursorMax + 7]) >> 1) - 1;
                        seg0[cursorMax + 1 + 20] =
                            ( (176 - seg0[cursorMax + 7]) >> 1) - 2;
                        fuelUsed--;
                    }
                    else
                    {
                        seg0[cursorMax + 4 + 0] = 0;
                        seg0[cursorMax + 4 + 10] = 0;
                        seg0[cursorMax + 4 + 20] = 0;
                        seg0[cursor + 4] = 0;

                        if (brakeHeld)
                        {
                            boostHeld = false;
                        }
                    }
                }

                cameraBase = playerState[6];
                cameraShift = backgroundIndex - maxSpeed;

                computeRotation();
                setCameraTransform(playerState[0], playerState[1],
                                   playerState[2], angle,
                                   sectorCount);

                seg0[playerSlot + 4] = 1;

                // advance the track until the next point lies in front of the camera
                int passes = 0;

                // Steps the track 12 units at a time until the next point is no more than 512
                // behind the camera. Both positions wrap at 131376.
                while (true)
                {
                    rotateTrackPoint(camX, camZ, lobbyFilter);

                    if (trackPointDepth >= -512)
                    {
                        break;
                    }

                    lobbyFilter += 12;
                    applyOffset(cloudPos, 0);
                    cloudPos += 12;

                    if (lobbyFilter >= 131376)
                    {
                        lobbyFilter -= 131376;
                    }

                    if (cloudPos >= 131376)
                    {
                        cloudPos -= 131376;
                    }

                    if (passes == -1)
                    {
                        break;
                    }

                    passes = 1;
                }

                // fillColumns is called until it reports true.
                while (fillColumns(lobbyFilter) == false)
                {
                }

                if ( ( (brakeHeld && boostHeld) || crashed) == false)
                {
                    damageLevel += ( (playerState[4] * 9) * 25) >> 10;
                    gearIndex++;
                }

                if (playerState[5] > lastValue &&
                    (lastValue > boostLevel || playerState[5] < boostLevel))
                {
                    crashed = true;
                }

                if ( ( (crashed && (playerState[4] < 5)) == false) &&
                    (countdown >= 0) && (gameOver2 == false))
                {
                    // The race goes on while the car is not both crashed and under speed 5, the
                    // countdown is not negative and gameOver2 is unset. This break skips the
                    // race-end block and falls through to the per-frame update after the switch.
                    break;
                }

                restartLevel();

                // Index of the first level of this mode. carStartStates holds the level count of
                // each mode.
                int firstLevel = 0;

                for (int mode = 0; mode < cameraMode; mode++)
                {
                    firstLevel += carStartStates[mode];
                }

                // Taken before the result is stored. Together with allAfter it detects the race
                // that lifts every keyed level of the mode above rank 3.
                int allBefore = 1;

                for (int level = 0; level < carStartStates[cameraMode]; level++)
                {
                    if (keyStates[levelData2[ (firstLevel + level) * 10 + 7]])
                    {
                        allBefore &= clampValue(firstLevel + level, emptyMarker) != 3 ? 1 : 0;
                    }
                }

                if (gameOver2 == true)
                {
                    int medal = 3;

                    // Bits of cameraShift2 give a forced medal: 4 gives 0, 8 gives 1, 16 or 64
                    // gives 2, and 32 or anything else gives 3. From level 12 on, any medal other
                    // than 3 becomes 0.
                    switch (cameraShift2)
                    {
                        case 4:
                            medal = 0;
                            break;

                        case 8:
                            medal = 1;
                            break;

                        case 16:
                        case 64:
                            medal = 2;
                            break;

                        case 32:
                            medal = 3;
                            break;

                        default:
                            break;
                    }

                    if (currentLevel >= 12 && medal != 3)
                    {
                        medal = 0;
                    }

                    // 24 races of 10 shorts each. Bit 64 applies the medal to every race;
                    // otherwise only the current one changes. A stored best is only ever improved,
                    // never made worse.
                    for (int race = 0; race < 24; race++)
                    {
                        boolean lowerIsBetter = levelData2[race * 10 + 0] == 0;
                        int target;

                        if (medal != 3)
                        {
                            target = levelData2[race * 10 + 1 + medal];
                        }
                        else
                        {
                            // Rank 3 takes a value one step past the goal in entry 3, so the goal
                            // check fails.
                            target = levelData2[race * 10 + 3] + (lowerIsBetter ? -1 : 1);
                        }

                        if ( ( (cameraShift2 & 64) != 0) || race == currentLevel)
                        {
                            if ( (bestValues[race] < target && lowerIsBetter) ||
                                (bestValues[race] > target && !lowerIsBetter))
                            {
                                bestValues[race] = (short) target;
                            }
                        }

                        if (race == currentLevel)
                        {
                            frameIndex2 = (short) target;
                        }
                    }

                    elapsedTime2 = 0;
                    gameOver = (medal != 3);
                    cameraShift2 = 0;
                }

                // 0 when the level has a time limit and it was exceeded. Then the result is -1 and
                // the goal counts as missed.
                int inTime = ( ( (levelData2[currentLevel * 10 + 0] & 8) != 0) &&
                              (elapsedTime2 >
                               levelData2[currentLevel * 10 + 9])) ? 0 : 1;
                bonusCount = bestValues[currentLevel];

                if (inTime != 0)
                {
                    if (gameOver2 == false)
                    {
                        if (difficulty == 1)
                        {
                            // brakeInput counts milliseconds, so this is whole seconds. Lower is
                            // better here and in mode 2.
                            frameIndex2 = brakeInput / 1000;

                            if (frameIndex2 < bonusCount)
                            {
                                bestValues[currentLevel] = (short) frameIndex2;
                            }

                            gameOver = (frameIndex2 <=
                                        levelData2[currentLevel * 10 + 3]);
                        }
                        else if (difficulty == 0)
                        {
                            // Mean of the per-frame samples, where higher is better.
                            frameIndex2 = damageLevel / gearIndex;

                            if (frameIndex2 > bonusCount)
                            {
                                bestValues[currentLevel] = (short) frameIndex2;
                            }

                            gameOver = (frameIndex2 >=
                                        levelData2[currentLevel * 10 + 3]);
                        }
                        else if (difficulty == 2)
                        {
                            frameIndex2 = brakeInput / 1000;

                            if (frameIndex2 < bonusCount)
                            {
                                bestValues[currentLevel] = (short) frameIndex2;
                            }

                            gameOver = (frameIndex2 <= bonusCount);
                        }
                    }
                }
                else
                {
                    frameIndex2 = -1;
                    gameOver = false;
                }

                int allAfter = 1;

                for (int level = 0; level < carStartStates[cameraMode]; level++)
                {
                    if (keyStates[levelData2[ (firstLevel + level) * 10 + 7]])
                    {
                        allAfter &= clampValue(firstLevel + level, emptyMarker) != 3 ? 1 : 0;
                    }
                }

                canUnlock = allBefore == 0 && allAfter == 1;
                // justUnlocked is true only on the first unlock, since hintShown then stays set.
                hintShown |= (justUnlocked = canUnlock && (hintShown == false));
                isFinished = true;
                // Rank 3 means no medal, so no sound plays.
                int rank = clampValue(currentLevel, frameIndex2);

                if (rank != 3)
                {
                    if (cameraMode == 1)
                    {
                        instance.playSound(0, 217, 1, false);
                    }
                    else
                    {
                        instance.playSound(0,
                                           iconIndexes[rank],
                                           1, false);
                    }
                }

                if (cameraMode == 0)
                {
                    loadScene(392);
                }
                else if (cameraMode == 1)
                {
                    loadScene(428);
                }
                else
                {
                    loadScene(456);
                }

                return;
            }

            default:
                break;
        }

        projectPoint(playerState[0], playerState[1],
                     playerState[2]);
        boolean steering = false;

        if (playerSlot >= 0)
        {
            int carType = seg0[playerSlot + 9];
            bobX += 0;
            bobY += 0;

            switch (jumpMode)
            {
                case 1:
                case 2:
                    steering = true;

                    // Modes 1 and 2 fall through into 3 and 4 on purpose. steering is set so the
                    // slowdown below is skipped for them. Thresholds: mode 1 is 280, mode 2 is
                    // 140.
                    if (playerState[4] >= 140 * (3 - jumpMode))
                    {
                        playerState[4] -= jumpMode;
                    }
                case 3:
                case 4:
                    keyHeld += playerState[4];
                    // Bit 17 upward gives the bob phase. The car is lifted one pixel only in phase
                    // 1, and the counter restarts at phase 3.
                    int phase = keyHeld >> 17;

                    if ( ( (phase & 1) != 0) && ( (phase & 2) == 0))
                    {
                        bobY--;
                    }

                    if (phase >= 3)
                    {
                        keyHeld = 0;
                    }

                    if ( (steering == false) &&
                        (playerState[4] >= 140 * (5 - jumpMode)))
                    {
                        playerState[4] -= jumpMode;
                    }

                    break;

                default:
                    keyHeld = 0;
                    break;
            }

            if (steering)
            {
                // The cycle is -1 (hidden), 0 (start), 1..3 looping while steering, then 4 (end)
                // and back to -1.
                if (animFrame == -1 || animFrame == 4)
                {
                    animFrame = 0;
                }
                else
                {
                    animFrame = animFrame == 0 ? 1 : animFrame + 1;

                    if (animFrame == 4)
                    {
                        animFrame = 1;
                    }
                }
            }
            else if (animFrame == 4)
            {
                animFrame = -1;
            }
            else if (animFrame != -1)
            {
                animFrame = 4;
            }

            seg0[energy + 9] = animFrame;
            seg0[energy + 4] = (playerState[4] > 0) &&
                (isAi == false) && (animFrame != -1) ? 1 : 0;

            if (animating && tickCount <= 0)
            {
                blinkState = -1;
            }
            else if ( (animating == false && brakeInput < 2000) || (tickCount > 0))
            {
                if (blinkState == -1)
                {
                    blinkState = 0;
                }
                else
                {
                    blinkState++;

                    if (blinkState >= 4)
                    {
                        blinkState = 1;
                    }
                }
            }
            else if ( (animating == false && brakeInput == 2000) ||
                     (tickCount == 0 && blinkState > 0))
            {
                blinkState = 0;
            }
            else
            {
                blinkState = -1;
            }

            // 6 ints per car type: left x, left y, left flag, right x, right y, right flag.
            // Mirrored frames are offset by 4.
            boolean leftMirrored = carMassTable[ (carType * 6) + 2] != 0;
            boolean rightMirrored = carMassTable[ (carType * 6) + 5] != 1;

            seg0[bestLapTime + 9] = (leftMirrored ? 4 : 0) + blinkState;
            seg0[bestLapTime + 4] = playerState[4] > 0 && blinkState != -1 ? 1 :
                0;

            // X is measured from 88, the middle of the 176-pixel width.
            seg0[bestLapTime + 1] = 88 - carMassTable[ (carType * 6) + 0];
            seg0[bestLapTime + 2] = seg0[playerSlot + 2] +
                carMassTable[ (carType * 6) + 1] + carDragTable[playerState[7]];

            seg0[speed2 + 9] = (rightMirrored ? 0 : 4) + blinkState;
            seg0[speed2 + 4] = playerState[4] > 0 && blinkState != -1 ? 1 :
                0;

            seg0[speed2 + 1] = 88 - carMassTable[ (carType * 6) + 3];
            seg0[speed2 + 2] = seg0[playerSlot + 2] +
                carMassTable[ (carType * 6) + 4] + carDragTable[playerState[7]];
            alignObject(seg0, playerSlot, bobX, bobY, 4 * 5);
        }

        if (clipIndex != clipTarget)
        {
            if ( ( (brakeHeld && boostHeld) || crashed) == false)
            {
                clockMs += elapsed;
                brakeInput += elapsed;

                // Ticks once per second. clockMs restarts at 0, so any time past 1000 is dropped.
                // The digits count 0..9 seconds, 0..5 tens of seconds and 0..9 minutes, then tens
                // of minutes.
                if (clockMs >= 1000)
                {
                    clockMs = 0;

                    if (lastTouchX >= 10 - 1)
                    {
                        lastTouchX = 0;

                        if (hudH >= 6 - 1)
                        {
                            hudH = 0;

                            if (hudW >= 10 - 1)
                            {
                                hudY++;
                                hudW = 0;
                            }
                            else
                            {
                                hudW++;
                            }
                        }
                        else
                        {
                            hudH++;
                        }
                    }
                    else
                    {
                        lastTouchX++;
                    }

                    isSkidOn = true;
                }
            }

            // Digit objects sit at hudIndices[0], +14, +42 and +56.
            int digitSlot = hudIndices[0];
            seg0[digitSlot + 9] = hudY;

            digitSlot += 14;
            seg0[digitSlot + 9] = hudW;

            digitSlot += 28;
            seg0[digitSlot + 9] = hudH;

            digitSlot += 14;
            seg0[digitSlot + 9] = lastTouchX;

            if (hoverRow == 1)
            {
                // A new key value is due every reflectionLevel ms of musicLength.
                if (musicLength >= noteIndex * reflectionLevel)
                {
                    // unpack the next 6-bit delta from the packed byte stream
                    int remaining = 8 - (bufferPos + 6);
                    int delta = ( (compressedData[bufferLen] & 255) >>
                                 bufferPos) & 0x3f;

                    if (remaining <= 0)
                    {
                        bufferLen++;

                        if (remaining < 0)
                        {
                            int missing = -remaining;
                            delta |= (compressedData[bufferLen] & 255 & (1 << missing) - 1) <<
                                6 - missing;
                        }
                    }

                    bufferPos += 6;

                    if (bufferPos >= 8)
                    {
                        bufferPos -= 8;
                    }

                    // Past the end of the data the delta is 0, so the value stays put.
                    if (bufferLen >= dataLength)
                    {
                        bufferLen = dataLength;
                        delta = 0;
                    }

                    if (noteIndex > 0)
                    {
                        // Deltas add into a running value. comboCount keeps the previous key value
                        // and padY the new one.
                        comboCount = padY;
                    }

                    padY = delta + blinkCounter;
                    lastTime = musicLength;
                    blinkCounter = padY;
                    noteIndex++;
                }

                // Linear step between the two key values by the time since the last key. The
                // result wraps at 10948.
                comboLimit = comboCount +
                    ( (int) (musicLength - lastTime) * (padY - comboCount)) /
                    reflectionLevel;

                if (comboLimit >= 10948)
                {
                    comboLimit -= 10948;
                }

                musicLength += elapsed;
            }

            int mapSlot = hudIndices[5];
            int anchorSlot = hudIndices[7];
            int markerSlot = hudIndices[6];
            int oldX = seg0[mapSlot + 1];
            int oldY = seg0[mapSlot + 2];
            // World position >> 8 is scaled by 13/256 onto the minimap.
            seg0[mapSlot + 1] = seg0[anchorSlot + 1] - ( ( (playerState[0] >> 8) * 13) >>
                                                      8) - 199 + 3;
            seg0[mapSlot + 2] = seg0[anchorSlot + 2] + ( ( (playerState[2] >> 8) * 13) >>
                                                      8) - 236 + 3;

            if (seg0[mapSlot + 1] != oldX || seg0[mapSlot + 2] != oldY)
            {
                isSkidOn = true;
            }

            if (hoverRow == 1)
            {
                seg0[markerSlot + 4] = 1;

                int position = comboLimit;
                int distance;

                do
                {
                    // Circular distance on a 10948 loop, where 5474 is half of it. The marker
                    // walks the path one code at a time until it is within 8 units of the next
                    // point. pathCodes index pairs in maskData as (dx, -dy), and menuPage wraps
                    // around.
                    if ( (distance = position - 8 * (menuPage + 1)) > 5474)
                    {
                        distance = 10948 - distance;
                    }

                    if (distance < 0)
                    {
                        distance = -distance;
                    }

                    if (distance > 8)
                    {
                        menuCursor += maskData[pathCodes[menuPage] << 1];

                        menuBottom += -maskData[ (pathCodes[menuPage] << 1) + 1];

                        menuPage++;

                        while (menuPage >= pathCodes.length)
                        {
                            menuPage -= pathCodes.length;
                        }
                    }
                }
                while (distance > 8);

                seg0[markerSlot + 1] = seg0[mapSlot + 1] + menuCursor;
                seg0[markerSlot + 2] = seg0[mapSlot + 2] + menuBottom;
            }
            else
            {
                seg0[markerSlot + 4] = 0;
            }
        }

        resetInput();
    }


    /**
     * Asks for a redraw only when drawn goes from false to true between calls. Nothing happens
     * while clipIndex equals clipTarget.
     */
    private static void updateRedrawFlag(boolean drawn)
    {
        if (clipIndex == clipTarget)
        {
            return;
        }

        if (hasDrawn && drawn)
        {
            isSkidOn = true;
        }

        hasDrawn = !drawn;
    }

    /**
     * A new 1024-int table with element 0 set to 1 is made only once and then reused. When
     * exitRequested is set, the existing lastMenuIds is used and no items are added.
     */
    private void initMenu()
    {
        if (exitRequested == false)
        {
            initScreen(180, true);
            loadImages(208);

            if (initTable == null)
            {
                initTable = new int[1024];
                initTable[0] = 1;
            }

            activeTiles = initTable;
            tileBaseB = activeTiles[0];
            addMenuItems(activeTiles, 0, false);
        }
        else
        {
            activeTiles = lastMenuIds;
            tileBaseB = activeTiles[0];
        }

        currentMenu = activeTiles[0];
    }

    private String formatCounter(int value, int kind)
    {
        // -1 and Short.MAX_VALUE mean no value.
        if (value == -1 || value == Short.MAX_VALUE)
        {
            return "---";
        }

        if (kind == 0)
        {
            if (soundOn)
            {
                // With soundOn the value is kept unchanged. Otherwise it is scaled by 814/503, so
                // 100 becomes 161.
                return String.valueOf( (value) * 503 / 503) + lookupText(DOOL);
            }

            return String.valueOf( (value) * 814 / 503) + lookupText(KABOOM);
        }

        // Minutes, tens of seconds, seconds: 125 gives "2:05".
        return String.valueOf(value / 60) + ":" + String.valueOf( (value / 10) % 6) +
            String.valueOf(value % 10);
    }

    /**
     * Negative ids are computed texts and positive ids are plain strings. The result is "" instead
     * of null, except for the menu-label branch.
     */
    private String lookupText(int id)
    {
        String text = null;

        if (id == -100)
        {
            text = midlet.getString(280 + currentTileType);
        }
        else if (id == ALTERNATIVE)
        {
            if ( ( (MIDlet) midlet).getAppProperty("HO-BuySetup") != null)
            {
                text = midlet.getString(ALTERNATIVE) +
                    midlet.getString(HINT_ALREADY_PLAYING);
            }
            else
            {
                text = midlet.getString(ALTERNATIVE);
            }
        }
        else if (id == -101)
        {
            text = midlet.getString(330 + currentTileType);
        }
        else if (id == -110)
        {
            text = midlet.getString(LEVEL_FREE + currentLevel);
        }
        else if (id == -120)
        {
            String template = midlet.getString(YOU_NEED + currentLevel);

            text = replaceFirst(template, new String("%N"), formatCounter(levelData2[currentLevel * 10 + 3], levelData2[currentLevel * 10 + 0]));
        }
        else if (id == -130)
        {
            String n;

            if (cameraMode == 0)
            {
                if (gameOver)
                {
                    n = midlet.getString(HINT_black);
                }
                else
                {
                    n = midlet.getString(HINT_WHITE);
                }

                if (canUnlock)
                {
                    n += "\n\n" + midlet.getString(KEY_UNLOCKED);
                }
            }
            else if (cameraMode == 1)
            {
                if (gameOver)
                {
                    n = midlet.getString(HINT2_black);
                }
                else
                {
                    n = midlet.getString(HINT2_WHITE);
                }

                if (canUnlock)
                {
                    n += "\n\n" + midlet.getString(KEY2_UNLOCKED);
                }
            }
            else
            {
                if (gameOver)
                {
                    n = midlet.getString(HINT3_black);
                }
                else
                {
                    n = midlet.getString(HINT3_WHITE);
                }
            }

            if (justUnlocked)
            {
                n += "\n\n" + midlet.getString(KEY3_UNLOCKED);
            }

            text = n;
        }
        else if (id > -140 - 6 && id <= -140)
        {
            text = midlet.getString(280 + carSpeeds[-140 - id]);
        }
        else if (id == -150)
        {
            text = midlet.getString( (currentTileType == 1) ? 295 : 296);
        }
        else if (id <= -1000)
        {
            // With no credits the menu label is returned as null. The exception is screen 228 when
            // the HO-BuySetup property contains "exit".
            if (credits <= 0 && (currentScreen != 228 ||
                                 ( ( (MIDlet) midlet).getAppProperty("HO-BuySetup")).indexOf("exit") == -1))
            {
                return null;
            }

            text = menuLabels[-1000 - id];
        }

        if (text == null && id > 0)
        {
            text = midlet.getString(id);
        }

        return (text == null) ? "" : text;
    }

    /**
     * Returns the first rank 0..3 whose threshold in entries 1..4 is met, or 3 if none is. The
     * comparison mode is 1 (lower is better) and anything else means higher is better. emptyMarker
     * stands for the stored best.
     */
    private static int clampValue(int level, int value)
    {
        if (value == emptyMarker)
        {
            /* Attention: levelData2 is short! */
            value = bestValues[level];
        }
        for (int rank = 0; rank < 4; rank++)
        {
            if ( (levelData2[level * 10 + 0] & 7) == 1)
            {
                if (value <= levelData2[level * 10 + 1 + rank])
                {
                    return rank;
                }
            }
            else
            {
                if (value >= levelData2[level * 10 + 1 + rank])
                {
                    return rank;
                }
            }
        }
        return 3;
    }

    private void drawPanel(int panelIndex, int y, int fill, int textColor, int font,
                           int border, int labelId, String value)
    {
        // Label box runs from x 2 to 154 - panelHeight. The value box starts at 155 - panelHeight,
        // leaving a 1-pixel gap. The value is centred in its box.
        addBlockObject(activeTiles, 2, y, angleTable[panelIndex], 153 - panelHeight - 1,
                       fill, border, 1);
        addBlockObject(activeTiles, (155 - panelHeight), y, angleTable[panelIndex],
                       panelHeight, fill, border, 1);
        addTextObject(activeTiles, 4, y, angleTable[panelIndex], lookupText(labelId), font,
                      textColor, Graphics.TOP | Graphics.LEFT, 1, 0);
        addTextObject(activeTiles, (155 - (panelHeight >> 1)), y,
                      angleTable[panelIndex], value, font, textColor, Graphics.TOP | Graphics.HCENTER, 1, 0);
    }
}
