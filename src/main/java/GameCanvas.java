import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static int tickCount;
    public static int cameraY;
    public static int currentTileType;
    public static int currentLevel;
    public static short[] levelData2;
    public static boolean[] keyStates;
    public static int elapsedTime2;
    public static GameCanvas instance;
    public static boolean isCrashed;
    public static boolean crashed;
    public static int playerSlot;
    public static int opponentSlot;
    public static boolean isAi;
    public static boolean brakeHeld;
    public static boolean boostHeld;
    public static int fuelUsed;
    public static final int[] playerState;
    public static int prevProgress;
    public static int speed;
    public static int[] pitLanes;
    public static int[] sparkX;
    public static int[] frictionTable;
    public static int[] sparkLife;
    public static int throttleLevel;
    public static int driftAngle;
    public static int dustCount;
    public static boolean ghostActive;
    public static int rainLevel;
    public static int slopeY;
    public static int fadeTimer;
    public static int slopeHeight;
    public static int fadeStep;
    public static int fadeFrom;
    public static int fadeTo;
    public static int ghostSpeed;
    public static int segmentLength;
    public static int[] lastMenuIds;
    public static int backgroundIndex;
    public static int jumpMode;
    public static int[] curveTable;
    public static int driftTimer;
    public static int focusY;
    public static int focusZ;
    public static int focusDist;
    public static int[] hudIndices;
    public static int dragLinear;
    public static int dragQuadratic;
    public static int lateralCoef;
    public static int forwardCoef;
    public static int forceLimit;
    public static int sideScale;
    public static int inertia;
    public static int accelX;
    public static int accelY;
    public static int shape;
    public static int shapeScale;
    public static int maxThrottle;
    public static int speedScale;
    public static long netTimeA;
    public static long netTimeB;
    public static long clockA;
    public static long clockB;
    public static int heading;
    public static int flashTimer;
    public static int netErrors;
    public static long engineForce;
    public static long brakeForce;
    public static int frontForce;
    public static int[] netPeers;
    public static int dashH;
    public static int dashAlpha;
    public static int cosAngle;
    public static int sinAngle;
    public static int[] trackData;
    public static int trackBase;
    public static boolean isGaugeOn;
    public static int rotatedX;
    public static int backgroundScroll;
    public static int horizonOffset;

    // Advances the player's car physics by deltaTime milliseconds.
private static void updatePhysics(long deltaTime, long inputSample, boolean bWorldRender) {
        // Saved before integration so the off-track heading check below can undo this frame's
        // rotation.
        int prevHeading = playerState[6];
        // Clamp to speedScale-1 and to 0 below, so that length*playerState[4]/speedScale stays a
        // valid index into curveTable and sparkLife.
        if (playerState[4] >= speedScale) {
            playerState[4] = speedScale - 1;
        }
        boolean bDrift = false;
        // driftTimer only runs while a steering mask is held at playerState[4] >= 227. Drift
        // starts once the timer passes focusY, and releasing the masks resets it.
        if (((inputSample & 131136L) != 0L || (inputSample & 65552L) != 0L) && playerState[4] >= 227) {
            if (driftTimer > focusY) {
                bDrift = true;
            }
            driftTimer += deltaTime;
        } else {
            bDrift = false;
            driftTimer = 0;
        }
        if (playerState[4] < 0) {
            playerState[4] = 0;
        }
        // Braking drops any positive throttle to 0 at once, then ramps by 10 per call down to
        // -256. Accelerating ramps by 10 but stops below 256, for example at 250 when counting up
        // from 0.
        if ((inputSample & 525184L) != 0L) {
            if (throttleLevel > 0) {
                throttleLevel = 0;
            } else if (throttleLevel > -256) {
                throttleLevel -= 10;
            }
        } else if (!bDrift && (tickCount == 0 || throttleLevel < 0)) {
            if (throttleLevel + 10 < 256) {
                throttleLevel += 10;
            }
        }
        if (bDrift && (tickCount == 0 || throttleLevel > 0)) {
            // The reverse throttle allowed while drifting comes from curveTable at the current
            // speed, scaled by focusZ/256.
            int throttle = focusZ * curveTable[curveTable.length * playerState[4] / speedScale] >> 8;
            if (throttleLevel > 0) {
                throttleLevel = 0;
            }
            if ((throttleLevel -= 10) < -throttle) {
                throttleLevel = -throttle;
            }
        }
        // With driftAngle held within ±256, steerIdx runs 0..16, so sparkX and frictionTable need
        // at least 17 entries.
        int steerIdx = driftAngle >> 4;
        if (steerIdx < 0) {
            steerIdx = -steerIdx;
        }
        int spdScale = sparkLife[sparkLife.length * playerState[4] / speedScale];
        int rate = sparkX[steerIdx];
        if ((inputSample & 131136L) != 0L) {
            // Scaled by deltaTime/40, so a 40 ms step applies the base rate. Steering back across
            // zero applies delta twice.
            int delta = rate * spdScale * (int)deltaTime / 40 >> 8;
            driftAngle += delta;
            if (driftAngle < 0) {
                driftAngle += delta;
            }
            if (driftAngle > 256) {
                driftAngle = 256;
            }
        } else if ((inputSample & 65552L) != 0L) {
            int delta = rate * spdScale * (int)deltaTime / 40 >> 8;
            driftAngle -= delta;
            if (driftAngle > 0) {
                driftAngle -= delta;
            }
            if (driftAngle < -256) {
                driftAngle = -256;
            }
        } else if (driftAngle > 0) {
            int delta = frictionTable[steerIdx] * (int)deltaTime / 40;
            if ((driftAngle -= delta) < 0) {
                driftAngle = 0;
            }
        } else if (driftAngle < 0) {
            int delta = frictionTable[steerIdx] * (int)deltaTime / 40;
            if ((driftAngle += delta) > 0) {
                driftAngle = 0;
            }
        }
        if (throttleLevel > 0) {
            engineForce = throttleLevel;
        } else {
            engineForce = 0L;
        }
        if (throttleLevel < 0) {
            brakeForce = 256 * (-throttleLevel) << 9;
        } else {
            brakeForce = 0L;
        }
        if (brakeHeld && boostHeld) {
            engineForce = 0L;
            brakeForce = 0L;
        }
        netErrors = driftAngle * sideScale >> 8;
        netTimeA = playerState[0] << 9;
        netTimeB = playerState[2] << 9;
        heading = playerState[6];
        // Velocity is rebuilt from playerState[4] along the heading only when playerState[4]
        // changed since the last call, so a speed set from outside takes effect here. The factor
        // 25 matches speed/25 below.
        if (prevProgress != playerState[4]) {
            long speed2 = 25 * playerState[4] << 9;
            computeSinCos(playerState[6]);
            clockA = (long)sinAngle * speed2 >> 16;
            clockB = (long)cosAngle * speed2 >> 16;
        }
        if (isCrashed) {
            throttleLevel = 0;
        }
        if (crashed) {
            throttleLevel = -256;
        }
        computeSinCos(heading);
        int ch = sinAngle;
        int cc = cosAngle;
        // Rotates the world velocity into the car frame: matrix0 is forward and matrix1 is
        // sideways.
        long matrix0 = (long)cc * clockB + (long)ch * clockA;
        long matrix1 = -(long)ch * clockB + (long)cc * clockA;
        int vForward = (int)(matrix0 >> 16);
        int vSide = (int)(matrix1 >> 16);
        boolean airborne = false;
        // When moving backwards, a fixed engine force pushes forward with no braking. Velocities
        // under 60000 are then snapped to zero so the car settles instead of creeping.
        if (vForward < 0) {
            engineForce = maxThrottle * 255 >> 6;
            brakeForce = 0L;
            airborne = true;
        }
        if (vForward == 0) {
            brakeForce = 0L;
        }
        int spX = (int)(clockA >> 8);
        int spY = (int)(clockB >> 8);
        int rawSpeed = GameCanvas.integerSqrt(spX * spX + spY * spY);
        speed = rawSpeed >> 1;
        // The table index is speed/512, so netPeers must cover the highest reachable speed.
        long effThrottle = engineForce * (long)netPeers[speed / 2 >> 8] << 9;
        long eForce = effThrottle - (long)200 * brakeForce;
        long front = (long)flashTimer * inertia * 6434L >> 13;
        int al = vForward == 0 ? 0 : MainMidlet.atan2Fixed(front, matrix0);
        frontForce = vForward == 0 ? 0 : MainMidlet.atan2Fixed(matrix1, matrix0);
        int rear = frontForce;
        int aF = rear + al - netErrors;
        int aR = rear - (al >> 1);
        int mul = 98 * shape / 20;
        if (tickCount != 0) {
            --tickCount;
        }
        // A force beyond twice forceLimit sets tickCount to 12, and tickCount drops by one per
        // call. While it is nonzero, the throttle ramp-up and drift braking above are held back.
        int forceF = (int)((long)aF * forwardCoef * (long)vForward * 6434L >> 31);
        if (forceF > forceLimit << 1 || forceF < -(forceLimit << 1)) {
            tickCount = 12;
        }
        if (forceF > forceLimit) {
            forceF = forceLimit;
        } else if (forceF < -forceLimit) {
            forceF = -forceLimit;
        }
        long fF = (long)forceF * (long)mul;
        int forceR = (int)((long)aR * lateralCoef * (long)vForward * 6434L >> 31);
        if (forceR > forceLimit << 1 || forceR < -(forceLimit << 1)) {
            tickCount = 12;
        }
        if (forceR > forceLimit) {
            forceR = forceLimit;
        } else if (forceR < -forceLimit) {
            forceR = -forceLimit;
        }
        long fR = (long)forceR * (long)mul;
        long cnf = -((dragLinear * vForward >> 0) + ((dragQuadratic * vForward >> 4) * Math.abs((long)vForward) >> 17));
        long cnfy = -((dragLinear * vSide >> 0) + ((dragQuadratic * vSide >> 4) * Math.abs((long)vSide) >> 17));
        computeSinCos(netErrors);
        int cos = cosAngle;
        long accelF = eForce + cnf;
        long accelS = (fF * (long)cos >> 16) + fR + cnfy;
        long tq = accelX * fF - accelY * fR >> 17;
        // shape and shapeScale are divisors and must not be zero.
        long lAF = accelF / (long)shape;
        long lAS = accelS / (long)shape;
        int azDrifting = (int)(((tq << 18) / shapeScale << 10) / 6434);
        int azFlat = flashTimer;
        int dExp = azDrifting - azFlat;
        long axO = ((long)cc * lAS + (long)ch * lAF) >> 16;
        long ayO = (-(long)ch * lAS + (long)cc * lAF) >> 16;
        // deltaTime is in milliseconds, so dividing by 1000 applies per-second rates.
        clockA += deltaTime * axO / 1000L;
        clockB += deltaTime * ayO / 1000L;
        if (airborne) {
            int minSpeed = 60000;
            if (Math.abs(clockA) < (long)minSpeed) {
                clockA = 0L;
            }
            if (Math.abs(clockB) < (long)minSpeed) {
                clockB = 0L;
            }
        }
        netTimeA += deltaTime * clockA / 1000L;
        netTimeB += deltaTime * clockB / 1000L;
        flashTimer = (int)((long)flashTimer + deltaTime * (long)dExp / 1000L);
        heading = (int)((long)heading + deltaTime * (long)flashTimer / 1000L);
        playerState[0] = (int)(netTimeA >> 9);
        playerState[2] = (int)(netTimeB >> 9);
        playerState[4] = speed / 25;
        prevProgress = playerState[4];
        int dh = heading;
        // Wraps into 0..262144, where one full turn is 262144 units.
        while (dh < 0) {
            dh += 262144;
        }
        while (dh > 262144) {
            dh -= 262144;
        }
        playerState[6] = dh;
        // Track records are 12 ints long, and playerState[3] steps by 12 and wraps at 131376, so
        // the track holds 10948 records. trackData is a window that starts at trackBase. When
        // isGaugeOn is set, indices below trackBase are lifted by one full track length so that
        // reads wrap around the window.
        int tIdx = playerState[3] + 4;
        if (isGaugeOn && tIdx < trackBase) {
            tIdx += 131376;
        }
        // The track heading at offset +4 is stored shifted right by 3. This difference is folded
        // into ±131072 (half of the 262144-unit turn), and deg converts it to degrees. For
        // example, 131072 gives 360*131072>>18 = 180.
        int delta = (trackData[tIdx - trackBase] << 3) - playerState[6];
        if (delta < 0) {
            delta += 262144;
        }
        if (delta > 131072) {
            delta -= 262144;
        }
        if (delta < 0) {
            delta = -delta;
        }
        int deg = delta < 0 ? -delta : delta;
        deg = 360 * deg >> 18;
        // When the car is 30 degrees or more off the track heading, the heading reverts to
        // prevHeading. This only happens while the yaw rate keeps the sign that dashAlpha recorded
        // on the frame the limit was first crossed, so turning back toward the track is still
        // allowed.
        if (deg >= 30 && flashTimer * dashAlpha >= 0) {
            playerState[6] = prevHeading;
            if (dashH < 30 && flashTimer != 0) {
                dashAlpha = flashTimer > 0 ? 1 : -1;
            }
        } else if (deg < 30) {
            dashAlpha = 0;
        }
        dashH = deg;
        // The ghost follows track records at ghostSpeed. Each segmentLength ms of fadeFrom
        // advances one record, and leftOver interpolates within it. segmentLength must be positive
        // or the loop below never ends.
        if (ghostActive) {
            playerState[4] = ghostSpeed;
            int dl = (int)deltaTime;
            int zLast = fadeTimer;
            while (fadeFrom + dl >= (fadeTimer + 1) * segmentLength) {
                ++fadeTimer;
            }
            int leftOver = fadeFrom + dl - fadeTimer * segmentLength;
            int lSeg = (fadeTo + fadeTimer) * 12;
            int rSeg = (fadeTo + fadeTimer + 1) * 12;
            while (lSeg >= 131376) {
                lSeg -= 131376;
            }
            while (rSeg >= 131376) {
                rSeg -= 131376;
            }
            // Per-record deltas are recomputed only when the record changes. The heading delta is
            // folded into ±65536.
            if (fadeTimer != zLast) {
                int yIdx = rSeg + 2;
                if (isGaugeOn && yIdx < trackBase) {
                    yIdx += 131376;
                }
                slopeY = trackData[yIdx - trackBase];
                int yIdx2 = lSeg + 2;
                if (isGaugeOn && yIdx2 < trackBase) {
                    yIdx2 += 131376;
                }
                slopeY -= trackData[yIdx2 - trackBase];
                slopeY <<= 4;
                int xIdx = rSeg + 0;
                if (isGaugeOn && xIdx < trackBase) {
                    xIdx += 131376;
                }
                rainLevel = trackData[xIdx - trackBase];
                int xIdx2 = lSeg + 0;
                if (isGaugeOn && xIdx2 < trackBase) {
                    xIdx2 += 131376;
                }
                rainLevel -= trackData[xIdx2 - trackBase];
                rainLevel <<= 4;
                int zIdx = rSeg + 4;
                if (isGaugeOn && zIdx < trackBase) {
                    zIdx += 131376;
                }
                slopeHeight = trackData[zIdx - trackBase] << 3;
                int zIdx2 = lSeg + 4;
                if (isGaugeOn && zIdx2 < trackBase) {
                    zIdx2 += 131376;
                }
                slopeHeight -= trackData[zIdx2 - trackBase] << 3;
                if (slopeHeight >= 65536) {
                    slopeHeight -= 262144;
                }
                if (slopeHeight <= -65536) {
                    slopeHeight += 262144;
                }
            }
            int pXIdx = lSeg + 0;
            if (isGaugeOn && pXIdx < trackBase) {
                pXIdx += 131376;
            }
            playerState[0] = trackData[pXIdx - trackBase] << 4;
            playerState[0] += rainLevel * leftOver / segmentLength;
            int pYIdx = lSeg + 2;
            if (isGaugeOn && pYIdx < trackBase) {
                pYIdx += 131376;
            }
            playerState[2] = trackData[pYIdx - trackBase] << 4;
            playerState[2] += slopeY * leftOver / segmentLength;
            int pZIdx = lSeg + 4;
            if (isGaugeOn && pZIdx < trackBase) {
                pZIdx += 131376;
            }
            playerState[6] = (trackData[pZIdx - trackBase] << 3) + slopeHeight * leftOver / segmentLength & 262143;
            fadeFrom = (int)((long)fadeFrom + deltaTime);
            // When fuelUsed runs out, ghost driving ends and full throttle is handed back.
            if (fuelUsed <= 0) {
                ghostActive = false;
                throttleLevel = 256;
            }
        }
        // Advances records while the car lies more than 512 behind the current one. playerState[5]
        // counts the records passed and never wraps.
        while (GameCanvas.rotateTrackPoint(playerState[0], playerState[2], playerState[3]) < -512) {
            playerState[3] = playerState[3] + 12;
            if (playerState[3] >= 131376) {
                playerState[3] = playerState[3] - 131376;
            }
            ++playerState[5];
        }
        int tmp = rotatedX < 0 ? -rotatedX : rotatedX;
        // Half of |rotatedX| above 512 gives mode 1, and above 612 gives mode 2. Flag bit 1 (right
        // side) or bit 2 (left side) of record offset +9 adds 2.
        jumpMode = (tmp >>= 1) > 612 ? 2 : (tmp > 512 ? 1 : 0);
        if (jumpMode != 0) {
            int tIdx0;
            if (rotatedX > 0) {
                tIdx0 = playerState[3] + 9;
                if (isGaugeOn && tIdx0 < trackBase) {
                    tIdx0 += 131376;
                }
                if ((trackData[tIdx0 - trackBase] & 1) != 0) {
                    jumpMode += 2;
                }
            }
            if (rotatedX < 0) {
                tIdx0 = playerState[3] + 9;
                if (isGaugeOn && tIdx0 < trackBase) {
                    tIdx0 += 131376;
                }
                if ((trackData[tIdx0 - trackBase] & 2) != 0) {
                    jumpMode += 2;
                }
            }
        }
        // Time off the road, not counted while crashed, lowers the value in lastMenuIds in
        // proportion to levelData2[currentLevel*10+9], which must be nonzero.
        if (jumpMode != 0) {
            if (!crashed) {
                elapsedTime2 = (int)((long)elapsedTime2 + deltaTime);
            }
            int maxTorque = lastMenuIds[hudIndices[10] + 7];
            lastMenuIds[hudIndices[9] + 7] = maxTorque -= maxTorque * elapsedTime2 / levelData2[currentLevel * 10 + 9];
            if (speed > 512) {
                GameCanvas.instance.vibrate2(500L);
            }
        }
        if (bWorldRender) {
            int beta = frontForce;
            if (beta < -32768) {
                beta = -65536 - beta;
            }
            if (beta > 32768) {
                beta = 65536 - beta;
            }
            int ddh = playerState[6] - dustCount;
            if (!ghostActive) {
                ddh -= beta >> 2;
            }
            if (ddh >= 131072) {
                ddh -= 262144;
            }
            if (ddh <= -131072) {
                ddh += 262144;
            }
            int grip = playerState[7] == 5 ? 80 : 640;
            if (ddh != 0) {
                // Cubic term: large heading gaps grow much faster than small ones. grip is 80 when
                // playerState[7] is 5, otherwise 640.
                ddh += ((ddh * ddh >> 10) * ddh >> 11) * grip >> 8;
            }
            // Smoothing: the new value is (ddh + 3*old)/4. For example, old 400 and ddh 0 give
            // 300.
            focusDist = ddh = ddh + focusDist * 3 >> 2;
            int mD = Integer.MAX_VALUE;
            int q = 0;
            int j = 0;
            while (j < 5) {
                // pitLanes holds degrees. For example, 90 becomes 65536. The scan stops at the
                // first distance increase, so it finds the nearest of the 5 only if the distances
                // fall then rise.
                int poo = pitLanes[j] * 65536 * 4 / 360;
                int qq = (poo -= ddh) < 0 ? -poo : poo;
                if (qq >= mD) break;
                q = j;
                mD = qq;
                ++j;
            }
            // 1820 units is about 2.5 degrees.
            isAi = (ddh < 0 ? -ddh : ddh) > 1820;
            if (ghostActive) {
                // The ghost moves fadeStep at most one step per call toward q.
                if (q < fadeStep) {
                    --fadeStep;
                }
                if (q > fadeStep) {
                    ++fadeStep;
                }
                q = fadeStep;
            }
            // Below speed 1138, q is forced to 2.
            if (speed * 9 >> 10 < 10) {
                q = 2;
            }
            lastMenuIds[playerSlot + 9] = q + 0;
            if (opponentSlot != -1) {
                lastMenuIds[opponentSlot + 9] = q + 0;
                lastMenuIds[opponentSlot + 4] = throttleLevel < 0 && !ghostActive ? 1 : 0;
            }
        }
        playerState[1] = GameCanvas.computeSegmentX(playerState[0], playerState[2], playerState[3]);
        playerState[8] = horizonOffset;
        backgroundIndex = backgroundScroll;
        int offsetX = 0;
        // Past ±1844 sideways, the car is pushed back by the excess plus 16 across the track
        // direction. Its heading turns halfway toward the track, capped at a quarter turn, and
        // speed above 45 loses a quarter of the excess, so 65 becomes 60.
        if (rotatedX < -1844) {
            offsetX = rotatedX + 1844 - 16;
        } else if (rotatedX > 1844) {
            offsetX = rotatedX - 1844 + 16;
        }
        if (offsetX != 0 && playerState[4] > 0) {
            int tIdx0 = playerState[3] + 4;
            if (isGaugeOn && tIdx0 < trackBase) {
                tIdx0 += 131376;
            }
            int xT = trackData[tIdx0 - trackBase] & 65535;
            computeSinCos(xT << 3);
            playerState[0] += offsetX * cosAngle >> 16;
            playerState[2] -= offsetX * sinAngle >> 16;
            int xA = playerState[6];
            if (xA > 131072) {
                xA -= 262144;
            }
            int tIdx1 = playerState[3] + 4;
            if (isGaugeOn && tIdx1 < trackBase) {
                tIdx1 += 131376;
            }
            int yT = (trackData[tIdx1 - trackBase] & 65535) << 3;
            if (yT > 131072) {
                yT -= 262144;
            }
            int diff = xA - yT;
            if (diff < -131072) {
                diff = 262144 + diff;
            } else if (diff > 131072) {
                diff -= 262144;
            }
            int turn = -(diff >> 1);
            if (turn < -65536) {
                turn = -65536;
            } else if (turn > 65536) {
                turn = 65536;
            }
            playerState[6] = playerState[6] + turn & 262143;
            int overSpeed = playerState[4] - 45;
            if (overSpeed > 0) {
                playerState[4] -= overSpeed >> 2;
            }
        }
    }
}
