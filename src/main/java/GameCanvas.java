import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements PlayerListener, Runnable, CommandListener {
    /**
     * Steps left in a skid. updatePhysics sets it to 12 when a tyre force passes twice gripLimit
     * and lowers it by one per call, which is two per race step. While it is nonzero, the throttle
     * ramp-up and drift braking are held back and updateRace animates wheel smoke.
     */
    public static int skidTimer;
    public static int cameraY;
    /**
     * Vehicle chosen in the vehicle menu through vehicleMenuMap. runCommand copies it into
     * playerState[7] just before the race state is requested, and level selection only stops on
     * levels whose entry 7 matches it.
     */
    public static int selectedVehicle;
    /**
     * Level index into levelTable (10 shorts per level, read at currentLevel * 10 + n) and into
     * bestValues. The result pages, the level picker and scoring all read it.
     */
    public static int currentLevel;
    // 10 entries per level
    public static short[] levelTable;
    /**
     * Six unlock flags, one per vehicle, saved and loaded with the rest of the progress record.
     */
    public static boolean[] vehicleUnlocked;
    /**
     * Milliseconds spent off the road in this race. It is not counted after the finish line, it
     * shrinks the off-road bar, and it is compared with the level's limit in entry 9.
     */
    public static int offRoadTimeMs;
    /**
     * The canvas created by the constructor. Static methods reach getText, the MIDlet, sound and
     * vibration through it.
     */
    public static GameCanvas instance;
    /**
     * Set once offRoadTimeMs passes the level limit. From then on the throttle is cut each physics
     * call, a 3 s endCountdown runs, and the race ends when the countdown goes negative.
     */
    public static boolean offRoadLimitExceeded;
    /**
     * Set when the record count passes finishSegment. Throttle is then forced to full braking, the
     * clock stops, and the race ends once the speed falls below 5.
     */
    public static boolean finishCrossed;
    /**
     * Offset of the car sprite node in scene. The brake light and dust nodes name it as their
     * parent, so they move with it.
     */
    public static int playerSlot;
    /**
     * Offset of the brake-light overlay node, or -1 when the vehicle has none.
     */
    public static int brakeLightSlot;
    /**
     * True when the smoothed turn exceeds 1820 angle units. Dust is hidden while it is set.
     */
    public static boolean turningHard;
    /**
     * Set for levels without a rolling start. Together with holdAtStart it keeps the car still
     * until the start message ends.
     */
    public static boolean standingStart;
    /**
     * Cleared when the start message ends. While it and standingStart are both set, engine and
     * brake forces are zero, the clock is stopped and no speed samples are taken.
     */
    public static boolean holdAtStart;
    /**
     * Counts down from 75 once per race step while the start message shows. The message text is
     * laid out at 36, the panels are hidden once it goes below 0, and the autopilot ends when it
     * reaches 0 or less.
     */
    public static int introFrames;
    // [0] x, [1] y, [2] z, [3] track index (12 ints per record), [4] speed / 25, [5] record
    // number (not wrapped), [6] heading, [7] vehicle, [8] horizonOffset (never read)
    public static final int[] playerState;
    /**
     * Value of playerState[4] left by the previous physics call. A different value at the next
     * call means the speed was changed elsewhere, and the velocity is then rebuilt from it.
     */
    public static int lastSpeed;
    /**
     * Length of the velocity vector (in velX/velZ units >> 9), halved. The gauge shows speed * 9
     * >> 10, and engineCurve is indexed by speed / 512.
     */
    public static int speed;
    /**
     * Angle in degrees for each of the 5 car sprite frames. updatePhysics picks the frame whose
     * angle is nearest the smoothed turn.
     */
    public static int[] steerFrameAngles;
    /**
     * Steering rate per 16 units of |steerInput|, used while a steering key is held.
     */
    public static int[] steerRates;
    /**
     * Rate at which steerInput returns to 0 with no steering key held, indexed like steerRates.
     */
    public static int[] steerReturnRates;
    /**
     * Scales steering speed by road speed: indexed by playerState[4] / topSpeed across its length.
     */
    public static int[] steerSpeedFactors;
    /**
     * Throttle from -256 (full brake) to about 255. Positive values become engine force and
     * negative ones brake force; the autopilot hands over at 256.
     */
    public static int throttleLevel;
    /**
     * Steering position from -256 (full left) to 256 (full right). It is multiplied by steerLock
     * >> 8 to give the wheel angle.
     */
    public static int steerInput;
    /**
     * Heading at the start of the race step. The sprite frame is chosen from the heading change
     * since then.
     */
    public static int frameStartHeading;
    /**
     * True during a rolling start. The car then follows the track records at autopilotSpeed
     * instead of the physics result.
     */
    public static boolean autopilotOn;
    /**
     * Per-record difference in x between the next and the current record, << 4, used to
     * interpolate the autopilot position.
     */
    public static int autopilotDx;
    public static int autopilotDz;
    /**
     * Records passed since the autopilot started. Added to autopilotStartRecord, it gives the
     * record the car is on.
     */
    public static int autopilotRecord;
    public static int autopilotDheading;
    public static int autopilotFrame;
    /**
     * Milliseconds of autopilot driving so far. Divided by autopilotRecordMs, it gives
     * autopilotRecord.
     */
    public static int autopilotTime;
    /**
     * Record number at which the autopilot started, taken from playerState[5].
     */
    public static int autopilotStartRecord;
    /**
     * Speed value written into playerState[4] while the autopilot drives, derived from levelTable
     * entry 8.
     */
    public static int autopilotSpeed;
    /**
     * Milliseconds to cover one track record at autopilotSpeed.
     */
    public static int autopilotRecordMs;
    // scene node table; [0] holds the next free index
    public static int[] scene;
    /**
     * Road pitch under the car, copied from segmentAngle after each physics call. The camera pitch
     * is derived from it.
     */
    public static int roadPitch;
    /**
     * 0 on the road; 1 or 2 for a little or far off the road, plus 2 when the record's side flag
     * marks that side. updateRace slows the car and raises dust by this value.
     */
    public static int offRoadMode;
    /**
     * Per-speed cap on reverse throttle while drifting, scaled by driftBrakeScale / 256.
     */
    public static int[] driftBrakeCaps;
    /**
     * Milliseconds a steering key has been held at speed 227 or more. Reset when the keys are
     * released or the speed drops.
     */
    public static int driftTimer;
    /**
     * Milliseconds of hard steering before a drift starts: 250 for vehicle 5, 150 for the others.
     */
    public static int driftDelay;
    /**
     * Scale of the drift brake cap out of 256: 204 for vehicle 5, 256 for the others.
     */
    public static int driftBrakeScale;
    /**
     * Turn value smoothed over steps, three quarters old and one quarter new. It chooses the car
     * sprite frame.
     */
    public static int smoothedTurn;
    /**
     * Named HUD node offsets returned by loadLayout for layout 229.
     */
    public static int[] hudIndices;
    /**
     * Linear drag coefficient, from vehicle stat 3.
     */
    public static int dragLinear;
    /**
     * Quadratic drag coefficient, vehicle stat 2 * 16 / 100.
     */
    public static int dragQuadratic;
    /**
     * Rear tyre cornering stiffness, fixed at -41 in startLevel.
     */
    public static int rearStiffness;
    /**
     * Front tyre cornering stiffness, fixed at -40 in startLevel.
     */
    public static int frontStiffness;
    /**
     * Largest tyre force. A force above twice this starts a skid.
     */
    public static int gripLimit;
    /**
     * Full-lock steering angle in 262144-per-turn units, from vehicle stat 5 in degrees.
     */
    public static int steerLock;
    /**
     * Sum of frontLever and rearLever.
     */
    public static int wheelbase;
    /**
     * Distance from the centre to the front axle, stat 6 << 17 / 100.
     */
    public static int frontLever;
    /**
     * Distance from the centre to the rear axle, stat 7 << 17 / 100.
     */
    public static int rearLever;
    /**
     * Vehicle mass from stat 8. It is a divisor in the acceleration and must not be zero.
     */
    public static int mass;
    /**
     * Yaw inertia, mass << 17. It is a divisor in the yaw acceleration.
     */
    public static int yawInertia;
    /**
     * Force applied while moving backward, from stat 9.
     */
    public static int reverseForce;
    /**
     * Vehicle top speed in playerState[4] units. playerState[4] is clamped below it, so table
     * indices stay in range.
     */
    public static int topSpeed;
    /**
     * Car position in world units << 9. Copied from and back to playerState[0] on each physics
     * call.
     */
    public static long posX;
    public static long posZ;
    /**
     * World velocity in the same fine fixed point as posX. It carries over between calls unless
     * the speed changed elsewhere.
     */
    public static long velX;
    public static long velZ;
    /**
     * Working heading, 262144 per turn. It is wrapped into playerState[6] at the end of the call.
     */
    public static int heading;
    /**
     * Yaw rate, which moves toward the torque-derived target each call and advances the heading.
     */
    public static int yawRate;
    /**
     * Wheel angle for this call, steerInput * steerLock >> 8.
     */
    public static int steerAngle;
    /**
     * Throttle part of the drive force, before the engine curve scales it.
     */
    public static long engineForce;
    public static long brakeForce;
    /**
     * Angle between the velocity and the car's heading, from atan2 of the side and forward speeds.
     */
    public static int slipAngle;
    /**
     * Engine force multiplier per speed band of 512, loaded per vehicle.
     */
    public static int[] engineCurve;
    /**
     * Degrees off the track heading in the previous call. It detects the call on which the
     * 30-degree limit is first crossed.
     */
    public static int prevOffTrackDeg;
    /**
     * Sign of the yaw rate when the car first went 30 degrees or more off the track heading; 0
     * while inside the limit.
     */
    public static int offTrackYawSign;
    /**
     * Results of computeSinCos, scaled so that 65535 stands for 1. Shared by many methods, so a
     * caller must read them before the next call.
     */
    public static int cosAngle;
    public static int sinAngle;
    // ring buffer over the track data, starting at trackBase
    public static int[] trackData;
    /**
     * Track index (in ints) held at trackData[0], or -1 after a reset.
     */
    public static int trackBase;
    /**
     * True when the trackData window runs past the end of the track at 131376 and continues from
     * the start.
     */
    public static boolean trackWrapped;
    /**
     * Sideways distance of the last transformed point from its record, left by transformToSegment.
     */
    public static int localX;
    /**
     * Road pitch interpolated between two records by interpolateHeight.
     */
    public static int segmentAngle;
    public static int horizonOffset;

    // Advances the player's car physics by deltaTime milliseconds.
private static void updatePhysics(long deltaTime, long heldKeys, boolean updateSprites) {
        // Heading before this call. It is restored below when the car has turned too far from the
        // track direction.
        int prevHeading = playerState[6];
        // Clamp to topSpeed-1 and to 0 below, so that length*playerState[4]/topSpeed stays a
        // valid index into driftBrakeCaps and steerSpeedFactors.
        if (playerState[4] >= topSpeed) {
            // Clamping here keeps the drift and steering table indices below their lengths.
            playerState[4] = topSpeed - 1;
        }
        // Drift needs RIGHT/6 or LEFT/4 held (keyCodes bits 17/6 and 16/4) at speed 227 or more
        // for longer than driftDelay.
        boolean bDrift = false;
        // driftTimer only runs while a steering mask is held at playerState[4] >= 227. Drift
        // starts once the timer passes driftDelay, and releasing the masks resets it.
        if (((heldKeys & 131136L) != 0L || (heldKeys & 65552L) != 0L) && playerState[4] >= 227) {
            // The timer is compared before it is advanced, so drift starts on the call after
            // driftDelay is passed.
            if (driftTimer > driftDelay) {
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
        // Brake keys (DOWN, 7, 8 or 9) first drop any positive throttle to 0, then lower it by 10
        // per call down to -256.
        if ((heldKeys & 525184L) != 0L) {
            if (throttleLevel > 0) {
                throttleLevel = 0;
            } else if (throttleLevel > -256) {
                throttleLevel -= 10;
            }
        } else if (!bDrift && (skidTimer == 0 || throttleLevel < 0)) {
            // Without braking, drifting or a skid (a skid still allows recovery from a negative
            // throttle), the throttle climbs by 10 per call while the sum stays below 256.
            if (throttleLevel + 10 < 256) {
                throttleLevel += 10;
            }
        }
        if (bDrift && (skidTimer == 0 || throttleLevel > 0)) {
            // The reverse throttle allowed while drifting comes from driftBrakeCaps at the current
            // speed, scaled by driftBrakeScale/256.
            int throttle = driftBrakeScale * driftBrakeCaps[driftBrakeCaps.length * playerState[4] / topSpeed] >> 8;
            // A drift first cancels positive throttle and then brakes by 10 per call, down to the
            // speed-dependent cap.
            if (throttleLevel > 0) {
                throttleLevel = 0;
            }
            if ((throttleLevel -= 10) < -throttle) {
                throttleLevel = -throttle;
            }
        }
        // With steerInput held within ±256, steerIdx runs 0..16, so steerRates and steerReturnRates need
        // at least 17 entries.
        int steerIdx = steerInput >> 4;
        // Index 0 to 16 from |steerInput| / 16; the tables need 17 entries.
        if (steerIdx < 0) {
            steerIdx = -steerIdx;
        }
        // With topSpeed 819, 16 entries and speed 409, the index is 16 * 409 / 819 = 7.
        int spdScale = steerSpeedFactors[steerSpeedFactors.length * playerState[4] / topSpeed];
        int rate = steerRates[steerIdx];
        // RIGHT or 6 held (bits 17/6) steers toward +256.
        if ((heldKeys & 131136L) != 0L) {
            // Example: rate 64, spdScale 256, deltaTime 20 gives 64 * 256 * 20 / 40 >> 8 = 32 per
            // call.
            int delta = rate * spdScale * (int)deltaTime / 40 >> 8;
            steerInput += delta;
            // While steerInput is still negative the delta is added again, so countersteering
            // through centre runs at twice the rate.
            if (steerInput < 0) {
                steerInput += delta;
            }
            if (steerInput > 256) {
                steerInput = 256;
            }
        } else if ((heldKeys & 65552L) != 0L) {
            // LEFT or 4 held (bits 16/4) mirrors the case above toward -256, doubling while
            // steerInput is still positive.
            int delta = rate * spdScale * (int)deltaTime / 40 >> 8;
            steerInput -= delta;
            if (steerInput > 0) {
                steerInput -= delta;
            }
            if (steerInput < -256) {
                steerInput = -256;
            }
        } else if (steerInput > 0) {
            // With no steering key held, the wheel returns toward 0 at steerReturnRates and stops
            // at 0 instead of crossing it.
            int delta = steerReturnRates[steerIdx] * (int)deltaTime / 40;
            if ((steerInput -= delta) < 0) {
                steerInput = 0;
            }
        } else if (steerInput < 0) {
            int delta = steerReturnRates[steerIdx] * (int)deltaTime / 40;
            if ((steerInput += delta) > 0) {
                steerInput = 0;
            }
        }
        // Positive throttle drives; zero or negative gives no engine force.
        if (throttleLevel > 0) {
            engineForce = throttleLevel;
        } else {
            engineForce = 0L;
        }
        if (throttleLevel < 0) {
            // Negative throttle becomes brake force: -256 gives 256 * 256 << 9 = 33554432.
            brakeForce = 256 * (-throttleLevel) << 9;
        } else {
            brakeForce = 0L;
        }
        // The car is held still during a standing start until the intro message ends.
        if (standingStart && holdAtStart) {
            engineForce = 0L;
            brakeForce = 0L;
        }
        // steerInput of 256 applies the full steerLock; 128 applies half of it.
        steerAngle = steerInput * steerLock >> 8;
        // The physics state is rebuilt from playerState with 9 more fractional bits, so positions
        // outside this method can be moved freely.
        posX = playerState[0] << 9;
        posZ = playerState[2] << 9;
        heading = playerState[6];
        // When playerState[4] was changed outside (off-road slowdown, autopilot, end countdown),
        // velocity is rebuilt from it along the heading; otherwise the velocity from the last call
        // carries over.
        if (lastSpeed != playerState[4]) {
            // playerState[4] holds speed / 25, so it is scaled back by 25 before the shift.
            long speedFixed = 25 * playerState[4] << 9;
            computeSinCos(playerState[6]);
            velX = sinAngle * speedFixed >> 16;
            velZ = cosAngle * speedFixed >> 16;
        }
        // These throttle overrides take effect from the next call, since the forces were already
        // derived above.
        if (offRoadLimitExceeded) {
            throttleLevel = 0;
        }
        if (finishCrossed) {
            throttleLevel = -256;
        }
        // Rotates the world velocity into the car frame: matrix0 is the forward part, matrix1 the
        // sideways part, both still << 16.
        computeSinCos(heading);
        int ch = sinAngle;
        int cc = cosAngle;
        long matrix0 = (long)cc * velZ + (long)ch * velX;
        long matrix1 = -(long)ch * velZ + (long)cc * velX;
        int vForward = (int)(matrix0 >> 16);
        int vSide = (int)(matrix1 >> 16);
        // Moving backward replaces throttle and brake with a fixed reverse force from the vehicle
        // stats.
        boolean reversing = false;
        if (vForward < 0) {
            engineForce = reverseForce * 255 >> 6;
            brakeForce = 0L;
            reversing = true;
        }
        // At standstill the brake is released, so braking alone cannot push the car backward.
        if (vForward == 0) {
            brakeForce = 0L;
        }
        // Velocity is reduced by 8 bits so the squared sum fits in an int for isqrt.
        int spX = (int)(velX >> 8);
        int spY = (int)(velZ >> 8);
        int rawSpeed = GameCanvas.isqrt(spX * spX + spY * spY);
        speed = rawSpeed >> 1;
        // The table index is speed/512, so engineCurve must cover the highest reachable speed.
        long effThrottle = engineForce * engineCurve[speed / 2 >> 8] << 9;
        // Brake force is weighted 200 times against the throttle term; eForce can go negative.
        long eForce = effThrottle - 200 * brakeForce;
        // The yaw rate times the wheelbase gives the sideways motion at the axles; atan2 against
        // forward speed turns it into an angle al.
        long front = (long)yawRate * wheelbase * 6434L >> 13;
        // Both slip angles are 0 when vForward is 0, so atan2Fixed is not given a zero forward
        // term.
        int al = vForward == 0 ? 0 : MainMidlet.atan2Fixed(front, matrix0);
        slipAngle = vForward == 0 ? 0 : MainMidlet.atan2Fixed(matrix1, matrix0);
        // The front slip angle includes the yaw term and subtracts the wheel angle; the rear slip
        // angle subtracts half the yaw term.
        int aF = slipAngle + al - steerAngle;
        int aR = slipAngle - (al >> 1);
        // Common scale for the clamped tyre forces: with mass 20 it is 98 * 20 / 20 = 98.
        int mul = 98 * mass / 20;
        // skidTimer counts down before the new forces are checked, so a continuing overload keeps
        // it at 12.
        if (skidTimer != 0) {
            --skidTimer;
        }
        // A force beyond twice gripLimit sets skidTimer to 12, and skidTimer drops by one per
        // call. While it is nonzero, the throttle ramp-up and drift braking above are held back.
        int forceF = (int)((long)aF * frontStiffness * vForward * 6434L >> 31);
        // Unclamped front force beyond twice gripLimit starts a skid.
        if (forceF > gripLimit << 1 || forceF < -(gripLimit << 1)) {
            skidTimer = 12;
        }
        // Each tyre force is then clamped to plus or minus gripLimit.
        if (forceF > gripLimit) {
            forceF = gripLimit;
        } else if (forceF < -gripLimit) {
            forceF = -gripLimit;
        }
        long fF = (long)forceF * mul;
        // Rear tyre force, tested and clamped like the front one.
        int forceR = (int)((long)aR * rearStiffness * vForward * 6434L >> 31);
        if (forceR > gripLimit << 1 || forceR < -(gripLimit << 1)) {
            skidTimer = 12;
        }
        if (forceR > gripLimit) {
            forceR = gripLimit;
        } else if (forceR < -gripLimit) {
            forceR = -gripLimit;
        }
        long fR = (long)forceR * mul;
        // Drag in each car axis opposes motion: a linear term plus a quadratic term that keeps the
        // sign of the velocity through abs.
        long cnf = -(dragLinear * vForward + ((dragQuadratic * vForward >> 4) * Math.abs((long)vForward) >> 17));
        long cnfy = -(dragLinear * vSide + ((dragQuadratic * vSide >> 4) * Math.abs((long)vSide) >> 17));
        // The front force acts along the steered wheel, so only its cosine part adds to the
        // sideways sum.
        computeSinCos(steerAngle);
        long accelF = eForce + cnf;
        long accelS = (fF * cosAngle >> 16) + fR + cnfy;
        // Yaw torque is the front force on frontLever minus the rear force on rearLever.
        long tq = frontLever * fF - rearLever * fR >> 17;
        // mass and yawInertia are divisors and must not be zero.
        long lAF = accelF / mass;
        long lAS = accelS / mass;
        // azDrifting is the yaw rate the torque asks for; the yaw rate moves toward it below.
        int azDrifting = (int)(((tq << 18) / yawInertia << 10) / 6434);
        int dExp = azDrifting - yawRate;
        // Accelerations are rotated back from the car frame into world axes.
        long axO = ((long)cc * lAS + (long)ch * lAF) >> 16;
        long ayO = (-(long)ch * lAS + (long)cc * lAF) >> 16;
        // Euler step: velocity and then position advance by deltaTime / 1000 of their rates.
        velX += deltaTime * axO / 1000L;
        velZ += deltaTime * ayO / 1000L;
        // After a reverse-force call, world velocity components below 60000 are zeroed so the car
        // comes to rest.
        if (reversing) {
            int minSpeed = 60000;
            if (Math.abs(velX) < minSpeed) {
                velX = 0L;
            }
            if (Math.abs(velZ) < minSpeed) {
                velZ = 0L;
            }
        }
        posX += deltaTime * velX / 1000L;
        posZ += deltaTime * velZ / 1000L;
        // yawRate closes deltaTime / 1000 of the gap to azDrifting: with deltaTime 20 it moves 2
        // percent of the way per call.
        yawRate = (int)(yawRate + deltaTime * dExp / 1000L);
        heading = (int)(heading + deltaTime * yawRate / 1000L);
        // Results return to playerState without the 9 extra bits; the speed is stored divided by
        // 25.
        playerState[0] = (int)(posX >> 9);
        playerState[2] = (int)(posZ >> 9);
        // lastSpeed matches the stored speed, so the next call keeps the velocity unless something
        // else changes playerState[4].
        playerState[4] = speed / 25;
        lastSpeed = playerState[4];
        // Heading is wrapped into 0..262144.
        int dh = heading;
        while (dh < 0) {
            dh += 262144;
        }
        while (dh > 262144) {
            dh -= 262144;
        }
        playerState[6] = dh;
        // Track records are 12 ints long, and playerState[3] steps by 12 and wraps at 131376, so
        // the track holds 10948 records. trackData is a window that starts at trackBase. When
        // trackWrapped is set, indices below trackBase are lifted by one full track length so that
        // reads wrap around the window.
        int tIdx = playerState[3] + 4;
        // Offset +4 of a record is the track heading, read for the current record.
        if (trackWrapped && tIdx < trackBase) {
            tIdx += 131376;
        }
        // The track heading is stored in 1/32768 turns; << 3 matches the 262144-per-turn heading.
        // The difference is folded into plus or minus 131072 and made positive.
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
        int deg = delta;
        // 360 * delta >> 18 is degrees: 21845 gives 29 and 21846 gives 30.
        deg = 360 * deg >> 18;
        // When the car is 30 degrees or more off the track heading, the heading reverts to
        // prevHeading. This only happens while the yaw rate keeps the sign that offTrackYawSign recorded
        // on the frame the limit was first crossed, so turning back toward the track is still
        // allowed.
        if (deg >= 30 && yawRate * offTrackYawSign >= 0) {
            // Restoring prevHeading undoes this call's turn while the car keeps turning the same
            // way.
            playerState[6] = prevHeading;
            if (prevOffTrackDeg < 30 && yawRate != 0) {
                offTrackYawSign = yawRate > 0 ? 1 : -1;
            }
        } else if (deg < 30) {
            // Back within 30 degrees, the recorded sign is cleared so the next excursion records a
            // fresh one.
            offTrackYawSign = 0;
        }
        prevOffTrackDeg = deg;
        // The autopilot follows track records at autopilotSpeed. Each autopilotRecordMs ms of
        // autopilotTime advances one record, and leftOver interpolates within it. autopilotRecordMs
        // must be positive or the loop below never ends.
        if (autopilotOn) {
            // The autopilot overrides the physics result for speed, position and heading.
            playerState[4] = autopilotSpeed;
            int dl = (int)deltaTime;
            int zLast = autopilotRecord;
            // Example: autopilotRecordMs 72, time 0 and dl 40 give record 0 and leftOver 40; the
            // next call reaches 80 and gives record 1 and leftOver 8.
            while (autopilotTime + dl >= (autopilotRecord + 1) * autopilotRecordMs) {
                ++autopilotRecord;
            }
            int leftOver = autopilotTime + dl - autopilotRecord * autopilotRecordMs;
            // lSeg and rSeg are the int offsets of the current and next record, wrapped at 131376.
            int lSeg = (autopilotStartRecord + autopilotRecord) * 12;
            int rSeg = (autopilotStartRecord + autopilotRecord + 1) * 12;
            while (lSeg >= 131376) {
                lSeg -= 131376;
            }
            while (rSeg >= 131376) {
                rSeg -= 131376;
            }
            // Deltas are refreshed only when the record changes; x and z are << 4 to match
            // playerState coordinates.
            if (autopilotRecord != zLast) {
                int zIdx = rSeg + 2;
                if (trackWrapped && zIdx < trackBase) {
                    zIdx += 131376;
                }
                autopilotDz = trackData[zIdx - trackBase];
                int zIdx2 = lSeg + 2;
                if (trackWrapped && zIdx2 < trackBase) {
                    zIdx2 += 131376;
                }
                autopilotDz -= trackData[zIdx2 - trackBase];
                autopilotDz <<= 4;
                int xIdx = rSeg + 0;
                if (trackWrapped && xIdx < trackBase) {
                    xIdx += 131376;
                }
                autopilotDx = trackData[xIdx - trackBase];
                int xIdx2 = lSeg + 0;
                if (trackWrapped && xIdx2 < trackBase) {
                    xIdx2 += 131376;
                }
                autopilotDx -= trackData[xIdx2 - trackBase];
                autopilotDx <<= 4;
                int hIdx = rSeg + 4;
                if (trackWrapped && hIdx < trackBase) {
                    hIdx += 131376;
                }
                // Heading delta in 262144-per-turn units, folded into a quarter turn either way so
                // the interpolation takes the short way.
                autopilotDheading = trackData[hIdx - trackBase] << 3;
                int hIdx2 = lSeg + 4;
                if (trackWrapped && hIdx2 < trackBase) {
                    hIdx2 += 131376;
                }
                autopilotDheading -= trackData[hIdx2 - trackBase] << 3;
                if (autopilotDheading >= 65536) {
                    autopilotDheading -= 262144;
                }
                if (autopilotDheading <= -65536) {
                    autopilotDheading += 262144;
                }
            }
            // Position and heading come from the current record plus leftOver / autopilotRecordMs
            // of the deltas.
            int pXIdx = lSeg + 0;
            if (trackWrapped && pXIdx < trackBase) {
                pXIdx += 131376;
            }
            playerState[0] = trackData[pXIdx - trackBase] << 4;
            playerState[0] += autopilotDx * leftOver / autopilotRecordMs;
            int pZIdx = lSeg + 2;
            if (trackWrapped && pZIdx < trackBase) {
                pZIdx += 131376;
            }
            playerState[2] = trackData[pZIdx - trackBase] << 4;
            playerState[2] += autopilotDz * leftOver / autopilotRecordMs;
            int pHIdx = lSeg + 4;
            if (trackWrapped && pHIdx < trackBase) {
                pHIdx += 131376;
            }
            // & 262143 wraps the interpolated heading into one turn.
            playerState[6] = (trackData[pHIdx - trackBase] << 3) + autopilotDheading * leftOver / autopilotRecordMs & 262143;
            // Time advances after the position is set, so the first call interpolates from time 0.
            autopilotTime = (int)(autopilotTime + deltaTime);
            // When introFrames runs out, the autopilot ends and full throttle is handed back.
            if (introFrames <= 0) {
                // The hand-over gives full throttle, so the car does not slow when control
                // returns.
                autopilotOn = false;
                throttleLevel = 256;
            }
        }
        // Moves playerState[3] ahead record by record while the car lies more than 512 units past
        // the current record, counting records in playerState[5] without wrapping. The last
        // transform leaves localX for the checks below.
        while (GameCanvas.transformToSegment(playerState[0], playerState[2], playerState[3]) < -512) {
            playerState[3] = playerState[3] + 12;
            if (playerState[3] >= 131376) {
                playerState[3] = playerState[3] - 131376;
            }
            // playerState[5] keeps growing across laps, so finish and start tests compare record
            // counts.
            ++playerState[5];
        }
        int tmp = localX < 0 ? -localX : localX;
        // Half of |localX| above 512 gives mode 1, and above 612 gives mode 2. Flag bit 1 (right
        // side) or bit 2 (left side) of record offset +9 adds 2.
        offRoadMode = (tmp >>= 1) > 612 ? 2 : (tmp > 512 ? 1 : 0);
        // Modes 3 and 4 are the same distances beside a record whose side flag is set.
        if (offRoadMode != 0) {
            int tIdx0;
            // Bit 1 of offset +9 is tested for the positive localX side, bit 2 for the negative
            // one.
            if (localX > 0) {
                tIdx0 = playerState[3] + 9;
                if (trackWrapped && tIdx0 < trackBase) {
                    tIdx0 += 131376;
                }
                if ((trackData[tIdx0 - trackBase] & 1) != 0) {
                    offRoadMode += 2;
                }
            }
            if (localX < 0) {
                tIdx0 = playerState[3] + 9;
                if (trackWrapped && tIdx0 < trackBase) {
                    tIdx0 += 131376;
                }
                if ((trackData[tIdx0 - trackBase] & 2) != 0) {
                    offRoadMode += 2;
                }
            }
        }
        // Off-road time, not counted after the finish line, shrinks the off-road bar (node
        // hudIndices[9]) in proportion to levelTable[currentLevel*10+9], which must be nonzero.
        if (offRoadMode != 0) {
            // Time keeps counting off the road until the finish line.
            if (!finishCrossed) {
                offRoadTimeMs = (int)(offRoadTimeMs + deltaTime);
            }
            // Example: full width 60, 3000 ms used of a 6000 ms limit gives a bar of 60 - 60 *
            // 3000 / 6000 = 30.
            int barWidth = scene[hudIndices[10] + 7];
            scene[hudIndices[9] + 7] = barWidth -= barWidth * offRoadTimeMs / levelTable[currentLevel * 10 + 9];
            // Vibrates for 500 ms while off the road above speed 512.
            if (speed > 512) {
                GameCanvas.instance.vibrate(500L);
            }
        }
        // Only the second half-step of a race step chooses the sprite frame.
        if (updateSprites) {
            // Slip beyond plus or minus 32768 is mirrored about that point: 40000 becomes 25536.
            int beta = slipAngle;
            if (beta < -32768) {
                beta = -65536 - beta;
            }
            if (beta > 32768) {
                beta = 65536 - beta;
            }
            // Turn this step: the heading change since frameStartHeading, less a quarter of the
            // slip when driving by hand, wrapped into plus or minus 131072.
            int ddh = playerState[6] - frameStartHeading;
            if (!autopilotOn) {
                ddh -= beta >> 2;
            }
            if (ddh >= 131072) {
                ddh -= 262144;
            }
            if (ddh <= -131072) {
                ddh += 262144;
            }
            // Vehicle 5 gets a weaker cubic term (80 instead of 640), so its sprite turns less for
            // the same heading change.
            int grip = playerState[7] == 5 ? 80 : 640;
            if (ddh != 0) {
                // Adds a cubic term so larger turns show more: ddh 1024 with grip 640 gives 1024 +
                // 1280 = 2304.
                ddh += ((ddh * ddh >> 10) * ddh >> 11) * grip >> 8;
            }
            // Smoothing: (ddh + 3 * smoothedTurn) / 4 by shift.
            smoothedTurn = ddh = ddh + smoothedTurn * 3 >> 2;
            // Scans the 5 frames from frame 0, keeping the closest so far.
            int minDist = Integer.MAX_VALUE;
            int frame = 0;
            int j = 0;
            while (j < 5) {
                // steerFrameAngles holds degrees. For example, 90 becomes 65536. The scan stops at the
                // first distance increase, so it finds the nearest of the 5 only if the distances
                // fall then rise.
                int frameAngle = steerFrameAngles[j] * 65536 * 4 / 360;
                int dist = (frameAngle -= ddh) < 0 ? -frameAngle : frameAngle;
                if (dist >= minDist) break;
                frame = j;
                minDist = dist;
                ++j;
            }
            // 1820 is about 2.5 degrees in 262144-per-turn units.
            turningHard = (ddh < 0 ? -ddh : ddh) > 1820;
            // The autopilot eases its frame one step per call toward the chosen one, starting from
            // frame 2.
            if (autopilotOn) {
                // The autopilot moves autopilotFrame at most one step per call toward frame.
                if (frame < autopilotFrame) {
                    --autopilotFrame;
                }
                if (frame > autopilotFrame) {
                    ++autopilotFrame;
                }
                frame = autopilotFrame;
            }
            // Below speed 1138, frame is forced to 2.
            if (speed * 9 >> 10 < 10) {
                // At low speed the car shows frame 2 whatever the turn.
                frame = 2;
            }
            // Frame goes to the car sprite and its overlay.
            scene[playerSlot + 9] = frame;
            if (brakeLightSlot != -1) {
                scene[brakeLightSlot + 9] = frame;
                // The overlay's visible flag is set only while braking by hand.
                scene[brakeLightSlot + 4] = throttleLevel < 0 && !autopilotOn ? 1 : 0;
            }
        }
        // interpolateHeight also sets segmentAngle, copied into roadPitch for the camera.
        playerState[1] = GameCanvas.interpolateHeight(playerState[0], playerState[2], playerState[3]);
        playerState[8] = horizonOffset;
        roadPitch = segmentAngle;
        // Beyond 1844 units either side of the track line the car is pushed back: localX -2000
        // gives wallPush -172.
        int wallPush = 0;
        if (localX < -1844) {
            wallPush = localX + 1844 - 16;
        } else if (localX > 1844) {
            wallPush = localX - 1844 + 16;
        }
        // The push applies only while moving.
        if (wallPush != 0 && playerState[4] > 0) {
            int tIdx0 = playerState[3] + 4;
            if (trackWrapped && tIdx0 < trackBase) {
                tIdx0 += 131376;
            }
            // Low 16 bits of offset +4 hold the track heading; << 3 converts to 262144 per turn.
            int xT = trackData[tIdx0 - trackBase] & 65535;
            computeSinCos(xT << 3);
            // The push runs across the track, along the rotated x axis of the record.
            playerState[0] += wallPush * cosAngle >> 16;
            playerState[2] -= wallPush * sinAngle >> 16;
            // Car and track headings are both taken to plus or minus 131072 before differencing.
            int xA = playerState[6];
            if (xA > 131072) {
                xA -= 262144;
            }
            int tIdx1 = playerState[3] + 4;
            if (trackWrapped && tIdx1 < trackBase) {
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
            // Half of the angle to the track heading is removed, at most a quarter turn.
            int turn = -(diff >> 1);
            if (turn < -65536) {
                turn = -65536;
            } else if (turn > 65536) {
                turn = 65536;
            }
            playerState[6] = playerState[6] + turn & 262143;
            // Speed above 45 loses a quarter of the excess: 85 becomes 75.
            int overSpeed = playerState[4] - 45;
            if (overSpeed > 0) {
                playerState[4] -= overSpeed >> 2;
            }
        }
    }

    /**
     * Incremented once per advanceClock call.
     */
    public static int frameCounter;
    /**
     * Not read or written in the shown code paths beyond declaration.
     */
    public static int checkpointIndex;
    public static boolean isMusicOn;
    public static String[] levelNames;
    public static int onGroundRight;
    /**
     * Node offset in scene where the HUD starts; drawDisplayList can jump past the HUD from here.
     */
    public static int hudStartNode;
    /**
     * Node to jump to from hudStartNode while the HUD is shown but unchanged, set from
     * hudIndices[8] in startLevel.
     */
    public static int clipFallbackIndex;
    /**
     * Node offset right after the HUD. Equal to hudStartNode when no race HUD exists.
     */
    public static int hudEndNode;
    /**
     * ghostClock value at which the current ghost key was read, -1 until the race starts.
     */
    public static long ghostKeyTime;

    /**
     * Mini map tiles, 5 columns by 9 rows, loaded and dropped by drawCustomNode as they enter or
     * leave the map area.
     */
    public static Image[][] cachedImages;
    /**
     * Node offset at which drawDisplayList narrows the clip to the road area below y 35.
     */
    public static int legOffset;
    /**
     * Per-column delta tables of the track stream: cellGrid[c][code] is added to the previous
     * record's column c.
     */
    public static int[][] cellGrid;
    /**
     * Set when the clock digits or the map moved. While clear (and the HUD is shown),
     * drawDisplayList skips redrawing the HUD nodes.
     */
    public static boolean hudDirty;
    /**
     * HUD hidden flag. While set, drawDisplayList jumps straight to hudEndNode.
     */
    public static boolean hudHidden;
    /**
     * Shared store of text lines. A text node keeps the start of its run at +11 and the count at
     * +12; null entries are free.
     */
    public static String[] textLines;
    /**
     * Item records addressed by offset: +0 type, +1 resource or font index, +2 palette, +3 flags
     * (bit 1 loaded), +4 size, +5 and +6 frame data, +7/+8 image slot, +9 reference count.
     */
    public static int[] itemTable;
    /**
     * Decoded image groups by slot, 64 slots; imageOffsets at the same slot holds two draw offsets
     * per image.
     */
    public static Image[][] imageBank;
    public static int[][] imageOffsets;
    /**
     * System fonts created by loadItem; a font item's +1 is its index here.
     */
    private static Font[] fonts;
    private static int fontCount;
    /**
     * Character order of each image font, read as a UTF string; an image font item's +6 indexes
     * it.
     */
    private static String[] fontChars;
    private static int fontCharsCount;
    /**
     * fadeStart, fadeEnd and fadeScale control how loadImages shrinks and tints the roadside
     * sprite copies.
     */
    public static int fadeStart;
    public static int fadeEnd;
    public static int fadeScale;
    /**
     * Menu definitions addressed by offset: [+1] flags, [+2] item count, [+3] first selection,
     * then four ints per item.
     */
    public int[] sceneData;
    /**
     * Soft key state, 12 ints: [2] counts keys set since the last clear, [4..7] and [8..11] hold
     * text id, slot, parameter and command for the two keys.
     */
    public int[] buySetupState;

    // a prepared loader thread waits for pollState to start it
    public boolean loaderPending;
    /**
     * State value waiting for pollState to apply it, valid while statePending is set.
     */
    private int pendingState;
    private boolean statePending;
    /**
     * Packed digit sequences matched by keyPressed; a match sets bit n of cheatBits for entry n.
     */
    private int[] cheatCodes;
    private int cheatCodeCount;
    /**
     * Gate for handleSoftKeys; the soft key commands run only while it is set.
     */
    public boolean softKeysEnabled;

    /**
     * addImage returns the new node's offset; the remaining fields are filled in after it.
     */
    private static int addSprite(int[] pool, int x, int y, int parent, int frame, int image, int type, int layer) {
        int ctx = addImage(pool, image, type, layer);
        // Field +5 is the parent node; drawDisplayList adds the parent's x and y to this node's.
        pool[ctx + 1] = x; pool[ctx + 2] = y; pool[ctx + 9] = frame; pool[ctx + 5] = parent;
        return ctx;
    }

    /** Clears the display list from the given offset on, releasing the resources its nodes hold */
    private static void resetScene(int[] pool, int offset, boolean dropAllRefs) {
        // A null pool is ignored, so it can be called before a scene exists.
        if (pool == null) return;

        // Index 0 is the free-index header, so clearing starts at 1 at the earliest.
        if (offset < 1) offset = 1;

        int x = offset;
        int size;
        // the upper half of a node's type word is its length in ints
        while (x < pool.length && (size = pool[x] >> 16) > 0) {
            // Resources owned by a node are released before its ints are zeroed.
            switch (pool[x]) {
                case 327936:
                    // A 327936 node stores its full length at +9 rather than in its header.
                    size = pool[x + 9];
                    break;
                case 852256:
                case 917761:
                case 917762:
                    // Image nodes keep their item id at +6; one reference is dropped (or all with
                    // dropAllRefs).
                    unloadItem(pool[x + 6], dropAllRefs); break;
                case 917764: {
                    // Text nodes free their run of textLines and release the font item at +10.
                    int wordStart = pool[x + 11];
                    int wordCount = pool[x + 12];
                    for (int i = 0; i < wordCount; i++) {
                        textLines[wordStart + i] = null;
                    }
                    unloadItem(pool[x + 10], dropAllRefs);
                    break;
                }
                default: break;
            }

            // Zeroing makes the first header past the cleared range read as 0, which ends
            // drawDisplayList there.
            for (; size > 0; size--) {
                pool[x++] = 0;
            }
        }
        // The free index returns to offset, so new nodes overwrite the cleared range.
        pool[0] = offset;
    }

    /**
     * Walks the node list from index 1 and draws each node whose flags at +4 have bit 1 set; a
     * zero or unknown type ends the walk. Node layout: +0 header (type, with the length in the
     * high half), +1 x, +2 y, +4 flags, +5 parent, +7 width, +8 height, then type fields from +9.
     */
    private void drawDisplayList(Graphics graphics, int[] displayList) {
        boolean running = true;
        if (displayList != null) {
            int pos = 1;

            while (running) {
                // These checks fire only when pos lands exactly on legOffset or hudStartNode at a
                // node boundary.
                if (scene != null && pos == legOffset) {
                    // The road area below y 35 is clipped from legOffset on.
                    graphics.setClip(0, 35, 176, 220);
                }

                // Jumps from hudStartNode straight to hudEndNode, or to clipFallbackIndex while
                // hudHidden is false, skipping the nodes between and restoring the full 176x220
                // clip.
                if ((hudHidden || !hudDirty) && pos == hudStartNode
                    && hudStartNode != hudEndNode) {
                    // While the HUD is shown but unchanged, drawing resumes at clipFallbackIndex;
                    // hidden, it resumes at hudEndNode.
                    pos = hudEndNode;
                    if (!hudHidden) {
                        pos = clipFallbackIndex;
                    }
                    graphics.setClip(0, 0, 176, 220);
                }

                int type;
                // A zero header ends the list; resetScene leaves one after the last node.
                if ((type = displayList[pos++]) == 0) {
                    return;
                }

                // pos advances field by field, so each case must consume exactly its type's
                // fields.
                int x = displayList[pos++];
                int y = displayList[pos++];
                pos++;
                int flags = displayList[pos++];

                // a parent node adds its position to this one
                int parent;
                // Parent holds a node offset; + 1 points at the parent's x. 0 (no parent) gives 1,
                // which fails the test. Only the direct parent's position is added, not its own
                // parent's.
                if ((parent = displayList[pos++] + 1) > 1) {
                    x += displayList[parent++];
                    y += displayList[parent];
                }
                pos++;
                int w = displayList[pos++];
                int h = displayList[pos++];

                switch (type) {
                    case 327936:
                        // A 327936 node is skipped over using the length at +9.
                        pos += displayList[pos] - 9;
                        break;
                    case 590080:
                        break;
                    // A 590085 node sets the clip to its rectangle for the nodes after it.
                    case 590085:
                        graphics.setClip(x, y, w, h);
                        break;
                    case 655618: { // filled rect, outline or line
                        int color = displayList[pos++];
                        // Flag 4 draws a line to (x + w, y + h), flag 2 an outline, otherwise a
                        // filled rectangle.
                        if ((flags & 1) != 0) {
                            graphics.setColor(color);
                            if ((flags & 4) != 0) {
                                graphics.drawLine(x, y, x + w, y + h);
                            } else if ((flags & 2) != 0) {
                                graphics.drawRect(x, y, w, h);
                            } else {
                                graphics.fillRect(x, y, w, h);
                            }
                        }
                        break;
                    }
                    // The value at +9 is a negative code that drawCustomNode turns into the road,
                    // gauge, map or back buffer.
                    case 655680: {
                        int idx = pos++;
                        if ((flags & 1) != 0) {
                            drawCustomNode(graphics, x, y, displayList[idx]);
                        }
                        break;
                    }
                    case 917761: { // one cell of an animation
                        int frame = displayList[pos++];
                        int progress = displayList[pos++];
                        int shift = displayList[pos++];
                        int frameCount = displayList[pos++];
                        int group = displayList[pos++];
                        int cell;
                        // With progress 256 (as addImage and loadLayout set +10) the cell is frame
                        // itself; with progress 0 it is the last cell.
                        if ((cell = frame + (frameCount - (progress * frameCount >> 8))) >= frameCount) {
                            cell = frameCount - 1;
                        }
                        // The shift at +11 divides the coordinates by a power of two; 0 draws them
                        // unchanged.
                        int drawX = x >> shift;
                        int drawY = y >> shift;
                        if ((flags & 1) != 0) {
                            // loadLayout sets the group to -3 (map) and -2 (gauge) for two HUD
                            // nodes, which then draw as custom nodes.
                            if (group < 0) {
                                drawCustomNode(graphics, drawX, drawY, group);
                            } else {
                                // Anchor 20 is TOP|LEFT; imageOffsets holds each cell's x and y
                                // offset.
                                graphics.drawImage(
                                                imageBank[group][cell],
                                                drawX + imageOffsets[group][(cell << 1)],
                                                drawY + imageOffsets[group][(cell << 1) + 1],
                                                20);
                            }
                        }
                        break;
                    }
                    case 917762: { // draw image, optionally tiled across the screen width
                        int cell = displayList[pos++];
                        pos++;
                        // The same field layout as 917761, but only the cell, shift and group are
                        // used.
                        int shift = displayList[pos++];
                        pos++;
                        int group = displayList[pos++];
                        int drawX = x >> shift;
                        int drawY = y >> shift;
                        if ((flags & 1) != 0) {
                            // Flag 32 tiles the image across the 176-pixel width from -|drawX|,
                            // one node width apart.
                            if ((flags & 32) != 0) {
                                int offScrn = -drawX;
                                if (offScrn > 0) {
                                    offScrn = -offScrn;
                                }
                                do {
                                    graphics.drawImage(
                                        imageBank[group][cell],
                                        offScrn + imageOffsets[group][(cell << 1)],
                                        drawY + imageOffsets[group][(cell << 1) + 1],
                                        20);
                                } while ((offScrn += w) < 176);
                            } else {
                                graphics.drawImage(
                                                imageBank[group][cell],
                                                drawX + imageOffsets[group][(cell << 1)],
                                                drawY + imageOffsets[group][(cell << 1) + 1],
                                                20);
                            }
                        }
                        break;
                    }
                    case 917764: // text lines
                        if ((flags & 1) != 0) {
                            int color = displayList[pos++];
                            int fontItem = displayList[pos++]; // font item
                            int label = displayList[pos++]; // first label
                            int lineCount = displayList[pos++];
                            int anchor = displayList[pos++];

                            // The color field at +9 is set for the system-font path and for image
                            // fonts alike.
                            graphics.setColor(color);
                            // Line step comes from the font item, so wrapped nodes space their
                            // lines by it.
                            int lineStep = getLineHeight(fontItem);
                            do {
                                String textToDraw;
                                // Lines more than one line height off the 220-pixel screen are
                                // skipped but still advance y and label.
                                if ((textToDraw = textLines[label++]) != null
                                                && y > -lineStep
                                                && y < (220 + lineStep)) {
                                    int align = anchor & 63;

                                    int drawByX = x;
                                    // A font item of 0 or below draws with the current Graphics
                                    // font.
                                    if (fontItem <= 0) {
                                        graphics.drawString(textToDraw, drawByX, y, align);
                                    } else if ((itemTable[fontItem + 3] & 256) == 0) {
                                        // A system font item selects its Font from fonts by the
                                        // index at +1.
                                        graphics.setFont(fonts[itemTable[fontItem + 1]]);
                                        graphics.drawString(
                                                        textToDraw,
                                                        drawByX,
                                                        y,
                                                        align);
                                    } else { // imageFont
                                        // Image fonts draw one image per character from the font's
                                        // image slot.
                                        int glyphGroup = itemTable[fontItem + 8]; // image group of this font
                                        int fontFlags = itemTable[fontItem + 3];
                                        int spacing = itemTable[fontItem + 5] & 0xffff;
                                        // Half of the low 16 bits of +7 is the advance for a
                                        // space.
                                        int spaceWidth = (itemTable[fontItem + 7] & 0xffff) >> 1;

                                        Image[] fontImages = imageBank[glyphGroup];
                                        int[] glyphOffsets = imageOffsets[glyphGroup];

                                        String chars = fontChars[itemTable[fontItem + 6]]; // characters in image order

                                        // Anchor bit 1 centres and bit 8 right-aligns image-font
                                        // text by its measured width.
                                        if ((align & 1) != 0) {
                                            drawByX -= (textWidth(fontItem, textToDraw) >> 1);
                                        }
                                        if ((align & 8) != 0) {
                                            drawByX -= (textWidth(fontItem, textToDraw));
                                        }

                                        for (int c = 0; c < textToDraw.length(); c++) {
                                            int charWidth;
                                            if (textToDraw.charAt(c) != ' ') {
                                                // The glyph is found by the character's position in
                                                // the font's character string.
                                                int idx = chars.indexOf(textToDraw.charAt(c));
                                                graphics.drawImage(
                                                                fontImages[idx],
                                                                drawByX,
                                                                y + glyphOffsets[(idx << 1) + 1] + 1,
                                                                20);
                                                charWidth = fontImages[idx].getWidth();
                                            } else {
                                                charWidth = spaceWidth;
                                            }

                                            // Flag 128 makes the font proportional, advancing by
                                            // glyph width plus spacing; without it the advance is
                                            // the spacing alone.
                                            if ((fontFlags & 128) != 0) {
                                                drawByX += charWidth + spacing;
                                            } else {
                                                drawByX += spacing;
                                            }
                                        }
                                    }
                                }
                                // y advances even for skipped or null lines, so later lines keep
                                // their place.
                                y += lineStep;
                            } while (--lineCount > 0);
                        } else {
                            // not visible: skip the node's remaining fields
                            pos += 5;
                        }
                        break;
                    // An unknown type ends the walk.
                    default:
                        running = false;
                        break;
                }
            }
        }
    }

    // item table entry: +3 flags (bit 1 = loaded), +9 reference count
    private static void loadItem(int i, int extraFlags) {
        // A negative id is ignored.
        if (i < 0) return;
        int type = itemTable[i];
        int j = itemTable[i + 1];
        // extraFlags is ORed into the flags, so passing bit 1 counts a reference without loading anything.
        int tab = itemTable[i + 3] | extraFlags;

        // Counts a reference even when the item is already loaded.
        itemTable[i + 9]++;

        // Already loaded (or forced with extraFlags bit 1): only the count changes.
        if ((tab & 1) != 0) {
            return;
        }
        switch (type) {
            case 655872: {
                // Image items decode a group into an imageBank slot, recorded in +7 and +8; a
                // failed decode stores -1.
                int count = loadImages(j, itemTable[i + 2], itemTable[i + 6], tab);
                itemTable[i + 3] |= 1;
                itemTable[i + 7] = count;
                itemTable[i + 8] = count;
                break;
            }
            case 655873: {
                // Flag 256 selects an image font: one image per glyph, with the character order
                // read as a UTF string from resource j-1.
                if ((tab & 256) != 0) {
                    // An image font's glyph slot goes into +8, where drawing and charWidth read
                    // it.
                    int glyphSlot = loadImages(j, itemTable[i + 2], 1, tab);
                    itemTable[i + 8] = glyphSlot;
                    DataInputStream charsIn = MainMidlet.openResourceStream(j - 1);
                    try {
                        fontChars[fontCharsCount] = charsIn.readUTF();
                        // Field 6 now indexes fontChars; font slots are handed out in increasing
                        // order.
                        itemTable[i + 6] = fontCharsCount++;
                        charsIn.close();
                    } catch (Exception e) {
                    }
                } else {
                    // Font.getFont takes face (bits 96), style (bits 7) and size (bits 24) packed
                    // in j; +1 is then replaced by the index into fonts.
                    fonts[fontCount] = Font.getFont(j & 96, j & 7, j & 24);
                    itemTable[i + 1] = fontCount++;
                }
                // Marks the font loaded so later loads only count references.
                itemTable[i + 3] |= 1;
                break;
            }
            default:
                break;
        }
        // Collects garbage after each load to free decode buffers.
        System.gc();
    }

    /**
     * Drops one reference, or all with dropAllRefs. A loaded image item without flag 4 whose count
     * reaches 0 loses its images; font items stay loaded.
     */
    private static void unloadItem(int i, boolean dropAllRefs) {
        // Ids of 0 or below are ignored.
        if (i <= 0) return;

        int type = itemTable[i];
        int tab = itemTable[i + 3];

        // An item with no references is left as it is.
        if (itemTable[i + 9] >= 1) {
            int refs = --itemTable[i + 9];
            // dropAllRefs drops all references at once.
            if (dropAllRefs) {
                itemTable[i + 9] = 0;
                refs = 0;
            }
            // only loaded items without flag 4 are released once unreferenced
            if (refs > 0 || (tab & 1) == 0 || (tab & 4) != 0) {
                return;
            }
            switch (type) {
                case 655872: { // imageBank
                    int j;
                    // A slot of -1 (failed load) has nothing to free.
                    if ((j = itemTable[i + 7]) >= 0) {
                        Image[] images = imageBank[j];
                        for (int k = 0; k < images.length; k++) {
                            images[k] = null;
                        }

                        imageBank[j] = null;
                        imageOffsets[j] = null;
                    }

                    itemTable[i + 7] = 0;
                    itemTable[i + 8] = 0;
                    // Clearing the loaded bit lets the next loadItem decode the group again.
                    itemTable[i + 3] = itemTable[i + 3] & -2;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Loads every item listed in int table resId and returns how many ids it held.
     */
    private static int loadGroup(int resId) {
        int[] b = MainMidlet.loadIntArray(resId);
        for (int i = 0; i < b.length; i++) {
            loadItem(b[i], 0);
        }

        System.gc();
        return b.length;
    }

    /**
     * Releases every item listed in int table resId and returns how many ids it held.
     */
    private static int unloadGroup(int resId, boolean dropAllRefs) {
        int[] a = MainMidlet.loadIntArray(resId);
        for (int i = 0; i < a.length; i++) {
            unloadItem(a[i], dropAllRefs);
        }

        System.gc();
        return a.length;
    }

    /** Font utilities **/
    private static int charWidth(int i, char c) {
        // '_' is an invisible break mark and '~' a hard space, matching stripMarkup.
        if (c == '_') return 0;
        if (c == '~') c = ' ';

        int flags;
        // System fonts measure the character directly.
        if (((flags = itemTable[i + 3]) & 256) == 0) return fonts[itemTable[i + 1]].charWidth(c);

        int spacing = itemTable[i + 5] & 0xffff;
        // Proportional image fonts use the glyph width plus spacing, and half of +7 for a space.
        if ((flags & 128) != 0) {
            int imgID = itemTable[i + 8];
            String chars = fontChars[itemTable[i + 6]];
            int width = 0;
            if (c != ' ') {
                int idx = chars.indexOf(c);
                width = imageBank[imgID][idx].getWidth();
            } else {
                width = ((itemTable[i + 7] & 0xffff) >> 1);
            }
            return width + spacing;
        } else {
            // Fixed-pitch image fonts advance by the spacing alone.
            return spacing;
        }
    }

    /**
     * Sums charWidth over the string, so markup characters measure as they will be drawn.
     */
    private static int textWidth(int i, String str) {
        int len = 0;
        for (int n = 0; n < str.length(); n++) {
            len += charWidth(i, str.charAt(n));
        }
        return len;
    }

    /**
     * System fonts take the high half of +7 as the line height unless it is negative, then the
     * font's own height; image fonts use the high half plus 1.
     */
    private static int getLineHeight(int i) {
        if ((itemTable[i + 3] & 256) == 0) {
            int height;
            if ((height = itemTable[i + 7] >> 16) < 0) {
                height = fonts[itemTable[i + 1]].getHeight();
            }
            return height;
        }
        return (itemTable[i + 7] >> 16) + 1;
    }

    /** Decodes an image group into the first free imageBank slot; returns the slot or -1 */
    private static int loadImages(int resId, int palId, int animFrames, int flags) {
        int anim = 0;
        byte[] pal = null;
        byte[] bCmdBuf = null;
        // Scaled and tinted copies are made only when flags has bit 65536; otherwise one copy per
        // frame.
        int copies = animFrames;
        if ((flags & 65536) == 0) {
            copies = 1;
        }
        Image[] imgs = null;
        // A negative resource id means no image group.
        if (resId < 0) {
            return -1;
        }
        // The palette resource starts with the colour count minus 1, then three bytes per colour.
        if (palId >= 0) {
            DataInputStream dataInputStream = new DataInputStream(MainMidlet.openResourceStream(palId));
            try {
                pal = new byte[(dataInputStream.read() + 1) * 3];
                dataInputStream.read(pal, 0, pal.length);
            } catch (Exception e) {
            }
            try {
                dataInputStream.close();
            } catch (Exception e) {
            }
        }
        DataInputStream dataInputStream = new DataInputStream(MainMidlet.openResourceStream(resId));
        int[] imgRect;
        try {
            // Header: 16-bit image flags, 16-bit width and height, a format byte, one skipped
            // byte, the frame count, then four skipped bytes.
            int imageFlags = (dataInputStream.read() << 8) | dataInputStream.read();
            int width = (dataInputStream.read() << 8) | dataInputStream.read();
            int height = (dataInputStream.read() << 8) | dataInputStream.read();
            int format = dataInputStream.read();
            dataInputStream.read();
            int frameCount = dataInputStream.read();
            dataInputStream.read();
            dataInputStream.read();
            dataInputStream.read();
            dataInputStream.read();
            if ((imageFlags & 65536) == 0) {
                imgs = new Image[frameCount * copies];
            }
            // Two ints per image, its x and y draw offset, read back by drawing through
            // imageOffsets.
            imgRect = new int[imgs.length << 1];
            // Holds one decoded frame as width * height palette indices.
            byte[] imgBuf = new byte[width * height];
            frames:
            for (int i = 0; i < frameCount; i++) {
                // The high nibble of format picks run-length frames (16) or embedded PNG data
                // (32).
                switch (format & 240) {
                    case 16: { // run-length encoded indexed pixels
                        // Per frame: draw offsets x and y, width and height as reductions from the
                        // image size, the frame index, one skipped byte and a 16-bit length of the
                        // command buffer.
                        int x = dataInputStream.read();
                        int y = dataInputStream.read();
                        int frameW = width - dataInputStream.read();
                        int frameH = height - dataInputStream.read();
                        int frameIndex = dataInputStream.read();
                        dataInputStream.read();
                        int size = (dataInputStream.read() << 8) | dataInputStream.read();
                        // The command buffer is reused and grows only when a frame needs more.
                        if (bCmdBuf == null || bCmdBuf.length < size) {
                            bCmdBuf = new byte[size];
                        }
                        dataInputStream.readFully(bCmdBuf, 0, size);
                        int index = 0;
                        // the buffer holds an opcode list, a run-length list and then the pixel data
                        int opPos = 2;
                        // The first 16-bit value is the opcode count n: opcodes at 2.. n + 1, run
                        // lengths after them, then the literal data.
                        int countPos = 2 + (((255 & bCmdBuf[0]) << 8) | (255 & bCmdBuf[1]));
                        int dataPos = countPos + (((255 & bCmdBuf[0]) << 8) | (255 & bCmdBuf[1]));
                        while (true) {
                            int op = bCmdBuf[opPos++] & 255;
                            int count;
                            // A zero run length ends the frame.
                            if ((count = bCmdBuf[countPos++] & 255) <= 0) {
                                if (copies > 1) {
                                    // build scaled and tinted copies of the frame
                                    byte[] scaledBuf = new byte[width * height];
                                    byte[] curPal = new byte[pal.length];
                                    System.arraycopy(pal, 0, curPal, 0, pal.length);
                                    // totalSize is the frame's byte count in 8.8 fixed point, the
                                    // end mark for the row walk below.
                                    int totalSize = height * width << 8;
                                    int[] scales = new int[copies];
                                    int[] tints = new int[copies];
                                    for (int f = 0; f < copies; f++) {
                                        // Copy f sits f/copies of the way from fadeStart to 16896.
                                        // fadeEnd must differ from fadeStart, or the division
                                        // throws and the load returns -1.
                                        int level = fadeStart + (16896 - fadeStart) * f / copies;
                                        int v;
                                        // Tint position of level between fadeStart and fadeEnd,
                                        // clamped to 0..255.
                                        if ((v = (level - fadeStart) * 256 / (fadeEnd - fadeStart)) < 0) {
                                            v = 0;
                                        }
                                        if (v > 255) {
                                            v = 255;
                                        }
                                        int divisor;
                                        // Scale falls as level rises and is capped at 256 (full
                                        // size); divisor is kept nonzero.
                                        if ((divisor = 65536 - fadeStart + level * 25) == 0) {
                                            divisor = 1;
                                        }
                                        int sc;
                                        // With fadeStart 0 and level 0, divisor is 65536 and sc =
                                        // 256 * fadeScale / 256; fadeScale 512 is then capped to
                                        // 256.
                                        if ((sc = 16777216 / divisor * fadeScale / 256) > 256) {
                                            sc = 256;
                                        }
                                        scales[f] = sc;
                                        tints[f] = v;
                                    }
                                    for (int f = 0; f < copies; f++) {
                                        // 8.8 fixed point size of the scaled frame
                                        int iw = width * scales[f];
                                        // iw and ih are the scaled size in 8.8; the frame is at
                                        // least 1/256 of a pixel in each direction.
                                        int ih = height * scales[f];
                                        if (iw < 1) {
                                            iw = 1;
                                        }
                                        if (ih < 1) {
                                            ih = 1;
                                        }
                                        // Nearest-neighbour resample: source step per destination
                                        // pixel in 8.8 fixed point.
                                        int iwdx = (width << 16) / iw;
                                        int ihdx = (height << 16) / ih;
                                        int iyi = 0;
                                        int rowStart = 0;
                                        int ix = 0;
                                        int nextRow = width << 8;
                                        do {
                                            // Starts half a step in, sampling pixel centres.
                                            int ixi = rowStart + (127 + (iwdx >> 1));
                                            for (int x2 = 0; x2 < iw >> 8; x2++) {
                                                scaledBuf[ix++] = imgBuf[ixi >> 8];
                                                ixi += iwdx;
                                            }
                                            int iy = iyi + ihdx;
                                            // The row pointer advances by whole source rows as iy
                                            // passes 256.
                                            int rowBase = nextRow + width * (iy - 256 & ~0xff);
                                            iyi = iy & 255;
                                            rowStart = rowBase;
                                            nextRow = rowBase + (width << 8);
                                        } while (rowStart < totalSize);
                                        // Image flags 512 and 1024 centre the shrunk frame
                                        // horizontally and vertically; otherwise it is aligned to
                                        // the right or bottom edge.
                                        if ((imageFlags & 512) != 0) {
                                            imgRect[anim << 1] = width - (iw >> 8) >> 1;
                                        } else {
                                            imgRect[anim << 1] = width - (iw >> 8);
                                        }
                                        if ((imageFlags & 1024) != 0) {
                                            imgRect[(anim << 1) + 1] = height - (ih >> 8) >> 1;
                                        } else {
                                            imgRect[(anim << 1) + 1] = height - (ih >> 8);
                                        }
                                        // Copy f is built with curPal before it is tinted for f,
                                        // so copy 0 uses the plain palette and copy f uses tints[f
                                        // - 1].
                                        imgs[anim] = createPngImage(iw >> 8, ih >> 8, 8, scaledBuf, ix, curPal, 255, imageFlags);
                                        anim++;
                                        int cp = 0;
                                        int tint = tints[f];
                                        do {
                                            // Blends each palette entry toward the colour (57, 80,
                                            // 76) by tint / 256.
                                            curPal[cp] = (byte) (57 * tint + (pal[cp] & 255) * (256 - tint) >> 8);
                                            cp++;
                                            curPal[cp] = (byte) (80 * tint + (pal[cp] & 255) * (256 - tint) >> 8);
                                            cp++;
                                            curPal[cp] = (byte) (76 * tint + (pal[cp] & 255) * (256 - tint) >> 8);
                                            cp++;
                                        } while (cp < pal.length);
                                    }
                                    // The scaled copies replace the plain frame, so the loop
                                    // continues without the anim++ below.
                                    continue frames;
                                }
                                // Without copies the frame keeps its stored offsets.
                                imgRect[anim << 1] = x;
                                imgRect[(anim << 1) + 1] = y;
                                // A frame whose index byte differs from i gets offsets but no
                                // image.
                                if (frameIndex != i) {
                                    break;
                                }
                                imgs[anim] = createPngImage(frameW, frameH, 8, imgBuf, frameW * frameH, pal, 255, imageFlags);
                                break;
                            }
                            switch (op) {
                                // Op 0 copies count literal bytes.
                                case 0:
                                    for (int i10 = 0; i10 < count; i10++) {
                                        imgBuf[index++] = bCmdBuf[dataPos++];
                                    }
                                    continue;
                                // Op 1 repeats one byte count times.
                                case 1: {
                                    int fill = bCmdBuf[dataPos++] & 255;
                                    for (int i12 = 0; i12 < count; i12++) {
                                        imgBuf[index++] = (byte) fill;
                                    }
                                    continue;
                                }
                                default:
                                    continue;
                            }
                        }
                        break;
                    }
                    case 32: { // embedded PNG
                        // A 32-bit length precedes the PNG bytes, which Image.createImage decodes
                        // directly; their offsets are 0.
                        int pngSize = dataInputStream.readInt();
                        imgRect[anim << 1] = 0;
                        imgRect[(anim << 1) + 1] = 0;
                        if (bCmdBuf == null || bCmdBuf.length < pngSize) {
                            bCmdBuf = new byte[pngSize];
                        }
                        dataInputStream.readFully(bCmdBuf, 0, pngSize);
                        imgs[anim] = Image.createImage(bCmdBuf, 0, pngSize);
                        break;
                    }
                    // Other formats skip the frame without advancing anim.
                    default:
                        continue;
                }
                anim++;
            }
        } catch (Exception e3) {
            // Any read or decode error closes the stream and reports -1.
            try {
                dataInputStream.close();
            } catch (Exception e2) {
            }
            return -1;
        }
        try {
            dataInputStream.close();
        } catch (Exception e2) {
        }
        int slot;
        // Takes the first empty slot.
        for (slot = 0; slot < imageBank.length && imageBank[slot] != null; slot++) {
        }
        // imageBank and imageOffsets always share the slot index.
        imageBank[slot] = imgs;
        imageOffsets[slot] = imgRect;
        return slot;
    }

    /**
     * Only records the flag; handleSoftKeys reads it.
     */
    private void setSoftKeysEnabled(boolean enabled) {
        if (softKeysEnabled == enabled) return;
        softKeysEnabled = enabled;
    }

    private void initGame() {
        // The whole game is laid out for a 176 by 220 screen.
        setFullScreenMode(true);
        setViewport(0, 0, 176, 220);

        MainMidlet.loadResource(1);
        // Seven codes fill the first slots; keyPressed compares up to cheatCodeCount.
        this.cheatCodeCount = 0;
        this.cheatCodes = new int[10];

        // cheatCodeCount is the fill index and ends at 7 of the 10 slots.
        this.cheatCodes[cheatCodeCount++] = 685187;
        this.cheatCodes[cheatCodeCount++] = 660372;
        this.cheatCodes[cheatCodeCount++] = 669526;
        this.cheatCodes[cheatCodeCount++] = 669272;
        this.cheatCodes[cheatCodeCount++] = 660117;
        this.cheatCodes[cheatCodeCount++] = 681013;
        this.cheatCodes[cheatCodeCount++] = 688934;

        // No state is pending and no loader is prepared at start.
        this.pendingState = 0;
        this.statePending = false;
        this.loaderPending = false;

        // Table 236 holds the menu definitions that readSceneHeader copies from.
        sceneData = MainMidlet.loadIntArray(236);
        clearSoftKeys();
        // clearSoftKeys resets softKeysEnabled to false, so this must come after it.
        setSoftKeysEnabled(true);
    }

    /**
     * buySetupState must already exist, which clearSoftKeys ensures.
     */
    private void setSoftKey(int textId, int slot, int param, int command) {
        // Editing the keys turns them off; openMenu turns them back on once the state is running.
        setSoftKeysEnabled(false);

        int i = 0;
        // the low bit of slot selects the second group of four values
        boolean oddSlot = (slot & 1) != 0;
        // Even slots (2) fill entries 4..7, read by triggerAction(0) for key -7; odd slots (1)
        // fill 8..11, read by triggerAction(1) for key -6.
        i = 4 + (oddSlot ? 4 : 0);
        buySetupState[i++] = textId;
        buySetupState[i++] = slot;
        buySetupState[i++] = param;
        buySetupState[i] = command;
        // Counts soft keys defined since the last clear.
        buySetupState[2]++;
    }

    /**
     * Turns the soft keys off and zeroes their state, creating the 12-int array on first use.
     */
    private void clearSoftKeys() {
        setSoftKeysEnabled(false);
        if (buySetupState == null) {
            buySetupState = new int[12];
            return;
        }
        for (int i = 0; i < buySetupState.length; i++) {
            buySetupState[i] = 0;
        }
    }

    public static int mode;
    /**
     * Node offset of the zone sign shown for 3 s near listed track positions.
     */
    public static int zoneSignSlot;
    public static int offRoadLampSlot;
    /**
     * Track indices at which the zone sign appears; it shows for 120 ints (10 records) past each.
     */
    public static int[] zoneSignPositions;
    /**
     * Milliseconds left to show the zone sign.
     */
    public static int zoneSignTimer;
    public static boolean initialized;
    /**
     * Set when progress or settings changed; entering a result or vehicle menu then saves first.
     */
    public static boolean settingsChanged;
    public static int keyState;
    /**
     * Speeds show in mph when set, km/h otherwise; chosen with the language and toggled as option
     * 15.
     */
    public static boolean useMph;
    /**
     * Unlocks game mode 2; set once a mode is completed for the first time.
     */
    public static boolean thirdModeUnlocked;
    /**
     * Levels per game mode; a mode's first level is the sum of the counts before it.
     */
    public static final int[] levelsPerMode;
    /**
     * Maps a vehicle menu row (0..5) to a vehicle index.
     */
    public static int[] vehicleMenuMap;
    /**
     * Result code that chooses the follow-up pages in runCommand; -1 after a language change.
     */
    public static int raceResult;
    /**
     * Game mode 0, 1 or 2, picked by a mode command's low two bits.
     */
    public static int gameMode;
    /**
     * Best value per level (24 levels). -1 or 32767 marks none and shows as "---".
     */
    public static short[] bestValues;
    /**
     * Value of the last race: average speed or whole seconds, or -1 when the off-road limit was
     * exceeded.
     */
    public static int resultValue;
    /**
     * Best value before the last race, shown beside the result.
     */
    public static int previousBest;
    /**
     * Level scoring from entry 0 & 7: 0 average speed, higher wins; 1 time against the target; 2
     * time against the best.
     */
    public static int scoringType;
    /**
     * Set when the last race earned the final missing medal of its mode.
     */
    public static boolean modeJustCompleted;
    /**
     * Record numbers where the race starts and ends, from level entries 4 and 5; compared with
     * playerState[5].
     */
    public static int startSegment;
    public static int finishSegment;
    /**
     * finishSegment within one lap of 10948 records, for the finish stripe and map marker.
     */
    public static int finishTrackSegment;
    /**
     * Sum and count of speed samples for the average. The count starts at 1 with entry 8 as the
     * first sample.
     */
    public static int speedSampleSum;
    public static int speedSampleCount;
    /**
     * Set by cheat bits 4..64; ends the race with a chosen medal.
     */
    public static boolean forcedResult;
    /**
     * Milliseconds left after the off-road limit is passed; the race ends when it goes negative.
     */
    public static int endCountdown;
    /**
     * True while a race runs; pauseRace does nothing otherwise.
     */
    public static boolean inRace;
    /**
     * Node offsets of the dust and the two wheel smoke sprites.
     */
    public static int dustSlot;
    public static int leftSmokeSlot;
    public static int rightSmokeSlot;
    /**
     * Dust frame: -1 hidden, 0 start, 1..3 loop, 4 end.
     */
    public static int dustFrame;
    /**
     * Wheel smoke frame: -1 hidden, 0 start, 1..3 loop.
     */
    public static int smokeFrame;
    /**
     * Accumulates speed; bits 17 and up drive the car's one-pixel bobbing off the road.
     */
    public static int bobCounter;
    /**
     * Cleared to queue the race music again on the next race step.
     */
    public static boolean musicStarted;
    /**
     * Race clock as milliseconds plus four digit counters shown by the HUD.
     */
    public static int clockMs;
    public static int clockTensOfMinutes;
    public static int clockMinutes;
    public static int clockTensOfSeconds;
    public static int clockSeconds;
    /**
     * Race time in milliseconds; the time score is raceTimeMs / 1000.
     */
    public static int raceTimeMs;
    /**
     * Start message nodes: the text node and the first of three panels 10 ints apart.
     */
    public static int messageTextNode;
    public static int messagePanelNode;
    /**
     * True while the start message is shown.
     */
    public static boolean messageActive;
    public static int[] vehicleSprites;
    public static int[] vehicleOverlaySprites;
    /**
     * Camera height above and distance behind the car, from table 175.
     */
    public static int cameraHeight;
    public static int cameraDistance;
    /**
     * Race state saved when pausing; the resume command changes back to it.
     */
    public static int returnState;
    /**
     * Divisors that split a target in seconds into tens of minutes, minutes, tens of seconds and
     * seconds.
     */
    public static final int[] digitDivisors;
    /**
     * Set for levels whose entry 8 gives a positive autopilot speed.
     */
    public static boolean rollingStart;
    /**
     * Milliseconds between ghost key values.
     */
    public static int ghostKeyInterval;
    /**
     * Packed 6-bit deltas of the ghost's record number, copied per level from ghostSource.
     */
    public static final byte[] ghostData;
    /**
     * Read position in ghostData, in bits within the byte at ghostBytePos.
     */
    public static int ghostBitPos;
    public static int ghostBytePos;
    /**
     * Number of ghost keys read; the next is due at ghostKeyCount * ghostKeyInterval ms.
     */
    public static int ghostKeyCount;
    /**
     * Running sum of ghost deltas, the latest key value.
     */
    public static int ghostKeySum;
    /**
     * 1 while a ghost runs (game mode 1), 0 otherwise.
     */
    public static int ghostOn;
    /**
     * The last two ghost key values; the ghost's record is interpolated between them.
     */
    public static int ghostPrevKey;
    public static int ghostNextKey;
    /**
     * The ghost's current record number within one lap; its road row is drawn red.
     */
    public static int ghostSegment;
    /**
     * Number of valid bytes in ghostData.
     */
    public static int ghostDataLength;
    /**
     * Ghost marker position on the mini map, walked along the route codes.
     */
    public static int ghostMapX;
    public static int ghostMapY;
    /**
     * Route step the ghost marker has reached, wrapping at routeCodes.length.
     */
    public static int ghostRouteStep;
    /**
     * Ghost data for all ghost levels, split by ghostOffsets.
     */
    public static byte[] ghostSource;
    // offset and length pairs into ghostSource
    public static int[] ghostOffsets;
    /**
     * Display list for the menus, 1024 ints, made once by initMenu.
     */
    public static int[] menuScene;
    /**
     * Pool that buildScreen writes menu nodes into: menuScene outside a race, scene during one.
     */
    public static int[] layoutBuffer;
    /**
     * Display list that paintFrame draws.
     */
    public static int[] activeScene;
    /**
     * Last mini map position; tiles reload when it changes.
     */
    public static int lastMapX;
    public static int lastMapY;
    /**
     * Mini map clip rectangle taken from HUD node 4.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Resource ids of the 45 map tiles, row by row, 5 per row.
     */
    public static int[] mapTileIds;
    /**
     * Route on the map as codes; each code picks a (dx, dy) pair in routeDeltas and covers 8
     * records of track.
     */
    public static byte[] routeCodes;
    public static byte[] routeDeltas;
    /**
     * Map marker positions of the start and finish, relative to the map image.
     */
    public static int startMarkerX;
    public static int startMarkerY;
    public static int finishMarkerX;
    public static int finishMarkerY;
    /**
     * End point of the target needle relative to the gauge pivot, fixed per level.
     */
    public static int targetNeedleX;
    public static int targetNeedleY;
    // 6 entries per vehicle
    public static int[] gaugeTable;
    /**
     * Gauge background image of the vehicle, from gaugeTable.
     */
    public static Image gaugeImage;
    /**
     * Needle pivot inside the gauge image.
     */
    public static int needlePivotX;
    public static int needlePivotY;
    public static int needleColor;
    public static int needleOutlineColor;
    /**
     * Gauge angle in degrees for value 0 and value 150; the needle is mapped linearly between
     * them.
     */
    public static int needleStartDegrees;
    public static int needleEndDegrees;
    /**
     * Largest needle angle in degrees.
     */
    public static int needleCapDegrees;
    /**
     * Needle length, 7/20 of the gauge width.
     */
    public static int needleLength;
    public static boolean commandPending;
    /**
     * Named node offsets of the current menu frame layout.
     */
    public static int[] layoutNodes;
    /**
     * Named nodes of the soft key overlay, null while none is shown.
     */
    public static int[] softKeyNodes;
    /**
     * Item id of the car sprite, held with an extra reference during a race.
     */
    public static int vehicleSprite;
    // 10 entries per vehicle
    public static int[] vehicleStats;
    /**
     * Node offsets of the skyline, ground and sky, moved each race step by updateHorizon.
     */
    public static int skylineNode;
    public static int groundNode;
    public static int skyNode;
    /**
     * Track index of the record the camera is on; advanced as the camera passes records.
     */
    public static int cameraTrackIndex;
    /**
     * Track index of the next record to be queued, 16 records ahead of the camera.
     */
    public static int queueTrackIndex;
    /**
     * Roadside sprite items by slot; the low 4 bits of a projected object's flags index this.
     */
    public static int[] loadedIds;
    /**
     * Pool holding the sky, skyline and ground nodes; the race scene itself.
     */
    public static int[] loadingScene;
    public static int crashCount;
    /**
     * Camera angles in 262144-per-turn units; computeRotation caches their sine and cosine.
     */
    public static int cameraPitch;
    public static int cameraYaw;
    /**
     * Write position and fill of the 680-int render ring.
     */
    public static int queueWritePos;
    public static int queueFill;
    /**
     * Quarter sine table of 2049 entries, read unsigned by computeSinCos.
     */
    public static final short[] sineTable;
    public static int[][] spriteFrames;
    /**
     * Screen position of the car from projectPoint.
     */
    public static int carScreenX;
    public static int carScreenY;
    // 4 entries per menu item
    public int[] menuData;
    /**
     * Offset in sceneData of the current menu.
     */
    public int currMenuID;
    /**
     * Selected item of the current menu.
     */
    public int selectedIndex;
    /**
     * Menu offsets entered, up to 16 deep; goBack pops them.
     */
    public int[] menuStack;
    /**
     * Up to 8 media players, one per slot, with parallel arrays of stream, format, sound id, use
     * count and loop flag.
     */
    private Player[] players;
    /**
     * True while a race is loaded; menus then build on top of the race scene.
     */
    public boolean levelLoaded;
    /**
     * Current state value, split into group, code and phase by the masks used in procCommands.
     */
    public int flags;
    public MainMidlet midlet;

    private void startLevel() {
        // Race counters and flags restart for each level.
        smoothedTurn = 0;
        inRace = false;
        offRoadTimeMs = 0;
        endCountdown = 0;
        // The average starts with entry 8 as one sample, so the count is 1 before the first step.
        speedSampleSum = levelTable[currentLevel * 10 + 8];
        speedSampleCount = 1;
        zoneSignTimer = 0;
        clockTensOfSeconds = 0;
        clockSeconds = 0;
        clockTensOfMinutes = 0;
        clockMinutes = 0;
        clockMs = 0;
        raceTimeMs = 0;
        forcedResult = false;
        // Scoring type from the low 3 bits of entry 0.
        scoringType = levelTable[currentLevel * 10 + 0] & 7;
        // The menu scene and its item references go before the race scene is built.
        resetScene(menuScene, 0, true);
        menuScene = null;
        setLoadingProgress(5);
        // Sound stops and the players are released while the level loads.
        pause();
        dispose();
        musicStarted = false;
        setLoadingProgress(10);
        // The race scene pool has 1200 ints; resetScene sets its free index to 1.
        scene = new int[1200];
        resetScene(scene, 0, false);
        loadingScene = scene;
        // Full-screen sky rectangle in colour 3756108, visible.
        skyNode = allocateNode(loadingScene, 655618);
        loadingScene[skyNode + 7] = 176;
        loadingScene[skyNode + 8] = 220;
        loadingScene[skyNode + 9] = 3756108;
        loadingScene[skyNode + 4] = 1;
        int[] loadingParts = loadLayout(loadingScene, 228);
        groundNode = loadingParts[0];
        skylineNode = loadingParts[1];
        // Starting height of the skyline; updateHorizon moves it on each race step.
        loadingScene[skylineNode + 2] = 145 - loadingScene[skylineNode + 8] << 8;
        // A 655680 node with value -1 makes drawDisplayList call drawCustomNode(-1), which draws
        // the road.
        int statusNode = allocateNode(scene, 655680);
        scene[statusNode + 1] = 0;
        scene[statusNode + 2] = 0;
        scene[statusNode + 5] = 0;
        scene[statusNode + 7] = 0;
        scene[statusNode + 8] = 0;
        scene[statusNode + 9] = -1;
        scene[statusNode + 4] = 1;
        startSegment = levelTable[currentLevel * 10 + 4];
        finishSegment = levelTable[currentLevel * 10 + 5];
        // finishSegment may count past one lap; finishTrackSegment is its place within 10948
        // records.
        finishTrackSegment = finishSegment % 10948;
        // Levels with entry 6 equal to 9 finish one record earlier; chooseRaceMusic also gives
        // them tune 218.
        if (levelTable[currentLevel * 10 + 6] == 9) {
            finishSegment--;
        }
        // The record count starts at the level's start record.
        playerState[5] = startSegment;
        steerInput = 0;
        throttleLevel = 0;
        yawRate = 0;
        posX = 0L;
        posZ = 0L;
        playerState[4] = 0;
        // Track data holds 12 ints per record, which is why segments below advance by 12. A
        // start record of 100 gives index 1200.
        playerState[3] = playerState[5] * 12;
        cameraTrackIndex = playerState[3];
        // The vehicle index in playerState[7] was set by runCommand.
        vehicleSprite = vehicleSprites[playerState[7]];
        // Car sprite at frame 5 without a parent; the overlay and dust take it as parent so they
        // move with it.
        playerSlot = addSprite(scene, 0, 0, 0, 5, vehicleSprite, 917761, 1);
        if (vehicleOverlaySprites[playerState[7]] != -1) {
            brakeLightSlot = addSprite(scene, 0, 0, playerSlot, 5, vehicleOverlaySprites[playerState[7]], 917761, 1);
        } else {
            brakeLightSlot = -1;
        }
        // Dust sprite item 51, drawn relative to the car.
        dustSlot = addSprite(scene, 0, 0, playerSlot, 0, 51, 917761, 0);
        // centre the dust sprite below the vehicle
        int dustWidth = scene[dustSlot + 7];
        int dustHeight = scene[dustSlot + 8];
        int vehicleWidth = scene[playerSlot + 7];
        int vehicleHeight = scene[playerSlot + 8];
        scene[dustSlot + 1] = (vehicleWidth - dustWidth) >> 1;
        scene[dustSlot + 2] = 13 + vehicleHeight - dustHeight;
        // Smoke sprites use item 61, the right one starting at frame 4 (the mirrored set).
        leftSmokeSlot = addSprite(scene, 0, 0, 0, 0, 61, 917761, 0);
        rightSmokeSlot = addSprite(scene, 0, 0, 0, 4, 61, 917761, 0);
        // An extra reference keeps the car sprite loaded; unloadLevel drops it.
        loadItem(vehicleSprite, 0);
        int vehicle = playerState[7];
        int stats = vehicle * 10;
        rearStiffness = -41;
        frontStiffness = -40;
        // Same scaling as autopilotSpeed: value << 10, / 9, / 25. A stat of 180 gives 184320 / 9 =
        // 20480, / 25 = 819.
        topSpeed = (vehicleStats[stats + 1] << 10) / 9 / 25;
        // Vehicle stats, 10 per vehicle: +0 engine curve table, +1 top speed, +2 quadratic drag,
        // +3 linear drag, +4 grip, +5 steering lock in degrees, +6/+7 front and rear lever, +8
        // mass, +9 reverse force.
        dragLinear = vehicleStats[stats + 3];
        dragQuadratic = vehicleStats[stats + 2] * 16 / 100;
        // Grip stat 12 gives 12 * 131072 / 10 = 157286.
        gripLimit = vehicleStats[stats + 4] * 131072 / 10;
        frontLever = (vehicleStats[stats + 6] << 17) / 100;
        rearLever = (vehicleStats[stats + 7] << 17) / 100;
        wheelbase = frontLever + rearLever;
        mass = vehicleStats[stats + 8];
        yawInertia = mass << 17;
        reverseForce = vehicleStats[stats + 9];
        // A lock of 30 degrees gives 30 * 262144 / 360 = 21845.
        steerLock = vehicleStats[stats + 5] * 262144 / 360;
        engineCurve = MainMidlet.loadIntArray(vehicleStats[stats + 0]);
        // Vehicle 5 drifts later and brakes less in a drift.
        if (vehicle == 5) {
            driftDelay = 250;
            driftBrakeScale = 204;
        } else {
            driftDelay = 150;
            driftBrakeScale = 256;
        }
        setLoadingProgress(15);
        // Restarts decoding from the start while keeping an already loaded stream.
        resetStream(false);
        // Blocks until the chunk holding the start index is loaded. If fillColumns never
        // returns true, this never exits.
        while (!fillColumns(playerState[3])) {}
        // The start record is now inside trackData.
        setLoadingProgress(29);
        int index = cameraTrackIndex + 0;
        // Track indexes wrap at 131376. When the trackData window straddles the wrap, an index
        // below trackBase lies past the end, so 131376 is added before subtracting the start.
        // With start 131000 and index 100, the offset is 131476 - 131000 = 476.
        if (trackWrapped && index < trackBase) {
            index += 131376;
        }
        // Start position from the record, << 4 into world units.
        playerState[0] = trackData[index - trackBase] << 4;
        index = cameraTrackIndex + 2;
        if (trackWrapped && index < trackBase) {
            index += 131376;
        }
        playerState[2] = trackData[index - trackBase] << 4;
        index = cameraTrackIndex + 4;
        if (trackWrapped && index < trackBase) {
            index += 131376;
        }
        // Start heading is the record's heading in 262144-per-turn units.
        playerState[6] = (trackData[index - trackBase] & 0xffff) << 3;
        // Height and road pitch at the start; segmentAngle becomes the first camera pitch.
        playerState[1] = interpolateHeight(playerState[0], playerState[2], playerState[3]);
        cameraYaw = playerState[6];
        cameraPitch = segmentAngle;
        // Cached rotation must match the new yaw and pitch before the camera is placed.
        computeRotation();
        // Camera starts cameraDistance behind and cameraHeight above the car.
        setCameraTransform(playerState[0], playerState[1], playerState[2], cameraDistance, cameraHeight);
        offRoadLimitExceeded = false;
        finishCrossed = false;
        setLoadingProgress(30);
        setLoadingProgress(35);
        // Roadside sprite items from table 15, with scaled copies.
        loadSprites(15);
        setLoadingProgress(40);
        // Fills the render ring with the records around the start.
        if (sineTable != null) {
            computeRotation();
            // The ring starts empty; direction 0 appends from position 0.
            queueWritePos = 0;
            queueFill = 0;
            // Builds 17 segments, starting one segment (12 ints) behind the player and wrapping at
            // 131376. The next segment to stream in is therefore 16 segments ahead, at cameraTrackIndex
            // + 192.
            int segment = cameraTrackIndex - 12;
            if (segment < 0) {
                segment += 131376;
            }
            for (int n = 0; n < 17; n++) {
                queueSegment(segment, 0);
                segment += 12;
                if (segment >= 131376) {
                    segment -= 131376;
                }
            }
            queueTrackIndex = cameraTrackIndex + 192;
            if (queueTrackIndex >= 131376) {
                queueTrackIndex -= 131376;
            }
        }
        setLoadingProgress(75);
        // The HUD starts here; drawDisplayList jumps past it while hidden or unchanged.
        hudStartNode = scene[0];
        // HUD slots used: 0 clock digits, 1..3 target digits, 4 map clip, 5 map, 6 ghost marker, 7
        // map anchor, 8 clip fallback, 9..11 off-road bar and lamps, 12 gauge image, 13 gauge draw
        // node.
        hudIndices = loadLayout(scene, 229);
        int mapNode = hudIndices[4];
        clipX = scene[mapNode + 1];
        clipY = scene[mapNode + 2];
        clipWidth = scene[mapNode + 7];
        clipHeight = scene[mapNode + 8];
        // Forces the map tiles to load on the first draw.
        lastMapX = Integer.MAX_VALUE;
        lastMapY = Integer.MAX_VALUE;
        if (mapTileIds == null) {
            // Tile ids are loaded once and reused.
            mapTileIds = MainMidlet.loadIntArray(107);
        }
        // The target shown is entry 3, or the stored best for scoringType 2.
        int target = levelTable[currentLevel * 10 + 3];
        if (scoringType == 2) {
            target = bestValues[currentLevel];
        }
        int digit = 0;
        // Digit nodes are 14 ints apart. The node at hudIndices[2] is shown but takes no digit or
        // divisor. A target of 32767, or scoringType 0, hides every digit.
        for (int node = hudIndices[1]; node <= hudIndices[3]; node += 14) {
            if (scoringType != 0 && target != 32767) {
                scene[node + 4] = 1;
                if (node != hudIndices[2]) {
                    // Target 125 s gives digits 0, 2, 0, 5: tens of minutes, minutes, tens of
                    // seconds, seconds.
                    scene[node + 9] = target / digitDivisors[digit];
                    target %= digitDivisors[digit];
                    digit++;
                }
            } else {
                scene[node + 4] = 0;
            }
        }
        // The gauge image node is hidden; node 13 draws the gauge through drawCustomNode(-2).
        scene[hudIndices[12] + 4] = 0;
        int gaugeSprite;
        Image image;
        if ((gaugeSprite = gaugeTable[playerState[7] * 6 + 0]) == -1) {
            image = null;
        } else {
            loadItem(gaugeSprite, 0);
            // First image of the gauge item's imageBank slot.
            image = imageBank[itemTable[gaugeSprite + 7]][0];
        }
        gaugeImage = image;
        // This runs once per level because hudIndices is created fresh above, so the offset is not
        // added twice.
        scene[hudIndices[13] + 1] += scene[hudIndices[12] + 7];
        scene[hudIndices[13] + 2] += scene[hudIndices[12] + 8];
        // Pivot at half the gauge width in both x and y.
        needlePivotX = gaugeImage.getWidth() >> 1;
        needlePivotY = gaugeImage.getWidth() >> 1;
        needleColor = gaugeTable[playerState[7] * 6 + 3];
        needleOutlineColor = gaugeTable[playerState[7] * 6 + 4];
        // Gauge width 80 gives a needle of 80 * 7 / 20 = 28.
        needleLength = gaugeImage.getWidth() * 7 / 20;
        needleStartDegrees = gaugeTable[playerState[7] * 6 + 1];
        needleEndDegrees = gaugeTable[playerState[7] * 6 + 2];
        needleCapDegrees = gaugeTable[playerState[7] * 6 + 5];
        // walk the route on the mini map to place the start and finish markers
        int markerX = 199;
        int markerY = 236;
        int distance = 0;
        int step = 0;
        while (step < routeCodes.length) {
            if (distance <= startSegment) {
                startMarkerX = markerX;
                startMarkerY = markerY;
            }
            if (distance <= finishTrackSegment) {
                finishMarkerX = markerX;
                finishMarkerY = markerY;
            }
            markerX += routeDeltas[routeCodes[step] << 1];
            markerY += -routeDeltas[(routeCodes[step] << 1) + 1];
            step++;
            distance += 8;
        }
        hudHidden = false;
        hudDirty = true;
        // scene[0] is the next free index, so reading it before addImage gives the first node
        // that call adds.
        zoneSignSlot = scene[0];
        addImage(scene, 201, 917761, 0);
        // The sign sits 5 pixels from the right edge at y 39.
        scene[zoneSignSlot + 1] = 171 - scene[zoneSignSlot + 7];
        scene[zoneSignSlot + 2] = 39;
        // The off-road lamp uses the same place, measured with the zone sign's width.
        offRoadLampSlot = scene[0];
        addImage(scene, 211, 917761, 0);
        scene[offRoadLampSlot + 1] = 171 - scene[zoneSignSlot + 7];
        scene[offRoadLampSlot + 2] = 39;
        // The HUD ends after the two signs.
        hudEndNode = scene[0];
        // While the HUD is shown but unchanged, drawing resumes at node 8.
        clipFallbackIndex = hudIndices[8];
        setLoadingProgress(90);
        dustFrame = -1;
        smokeFrame = -1;
        bobCounter = 0;
        setLoadingProgress(97);
        crashCount = 0;
        setLoadingProgress(100);
        // Keys held through loading are dropped.
        clearKeys();
        messageActive = false;
        rollingStart = false;
        autopilotOn = false;
        standingStart = false;
        holdAtStart = false;
        // Entry 8 is the rolling-start speed: 60 gives 61440 / 9 = 6826, / 25 = 273. Zero or less
        // gives a standing start.
        autopilotSpeed = (levelTable[currentLevel * 10 + 8] << 10) / 9 / 25;
        // Rolling start: the autopilot drives from the start record at autopilotSpeed.
        if (autopilotSpeed > 0) {
            autopilotTime = 0;
            autopilotStartRecord = playerState[5];
            autopilotRecord = 0;
            // The autopilot's sprite frame starts at 2.
            autopilotFrame = 2;
            autopilotOn = true;
            rollingStart = true;
            messageActive = true;
            // autopilotSpeed is positive here, so the division cannot be by zero. A speed of 273
            // gives 496000 / 6825 = 72.
            autopilotRecordMs = 496000 / (25 * autopilotSpeed);
        } else {
            // Standing start: the car is held until the message ends.
            messageActive = true;
            standingStart = true;
            holdAtStart = true;
        }
        if (messageActive) {
            // Layout 234 is the start message: node 3 holds the text, node 0 the first of three
            // panels.
            int[] messageParts = loadLayout(scene, 234);
            messageTextNode = messageParts[3];
            messagePanelNode = messageParts[0];
            // 75 steps of message; the text is laid out at 36.
            introFrames = 75;
        }
        // Game mode 1 races a ghost: level currentLevel - 12 selects its data, copied into
        // ghostData.
        if (gameMode == 1) {
            int ghostLevel = currentLevel - 12;
            int offset = ghostOffsets[(ghostLevel << 1) + 0];
            int length = ghostOffsets[(ghostLevel << 1) + 1];
            for (int n = 0; n < length; n++) {
                ghostData[n] = ghostSource[offset + n];
            }
            ghostDataLength = length;
            ghostOn = 1;
            // One ghost key per 1000 ms.
            ghostKeyInterval = 1000;
        } else {
            ghostOn = 0;
        }
        // For average-speed levels the target needle is fixed once here.
        if (scoringType == 0) {
            short needleTarget = levelTable[currentLevel * 10 + 3];
            // Maps the target on a 0..150 scale linearly between needleStartDegrees and needleEndDegrees
            // in degrees. It converts to 1024 per turn, then << 8 gives 262144 per turn, the same
            // unit as steerLock. With min 0, max 270 and target 75, the result is 384 << 8 =
            // 98304, a 135 degree needle.
            int needleAngle = (needleTarget << 10) * (needleEndDegrees - needleStartDegrees) / 150 / 360 + (needleStartDegrees << 10) / 360 << 8;
            computeSinCos(needleAngle);
            targetNeedleX = -(cosAngle * needleLength >> 16);
            targetNeedleY = -(sinAngle * needleLength >> 16);
        }
        // The car starts on frame 2 at its projected screen position, centred on x and bottom on
        // y.
        if (playerSlot > 0) {
            scene[playerSlot + 9] = 2;
            projectPoint(playerState[0], playerState[1], playerState[2]);
            alignNode(scene, playerSlot, carScreenX, carScreenY, 20);
        }
        // The ghost clock starts on the first race step, when this is -1.
        ghostKeyTime = -1;
        ghostKeyCount = 0;
        ghostBitPos = 0;
        // Ghost deltas start at byte 2 of the data.
        ghostBytePos = 2;
        if (ghostOn == 1) {
            // The ghost starts on the player's start record.
            ghostSegment = playerState[5];
            ghostPrevKey = ghostSegment;
            ghostKeySum = ghostPrevKey;
            ghostNextKey = ghostPrevKey;
            ghostRouteStep = 0;
            // Ghost marker starts 3 pixels up and left of the route walk's start (199, 236).
            ghostMapX = 196;
            ghostMapY = 233;
        }
        // The HUD stays hidden until updateOverlay shows it on the first race step.
        setHudVisible(false);
        MainMidlet.releaseResources();
        // A null softKeyNodes makes the first race step build the pause key overlay.
        softKeyNodes = null;
    }

    /**
     * Sprites are released while playerState[7] still names the vehicle. The image cache is then
     * replaced and a collection is requested to free memory before the menus return.
     */
    private void unloadLevel() {
        hudIndices = null;
        layoutNodes = null;
        unloadItem(vehicleSprite, true);
        unloadItem(vehicleOverlaySprites[playerState[7]], true);
        resetScene(scene, 0, false);
        // With start equal to end, drawDisplayList no longer skips a HUD range and setHudVisible
        // does nothing.
        hudStartNode = hudEndNode;
        if (loadedIds != null) {
            for (int n = 0; n < loadedIds.length; n++) {
                // Roadside sprites drop all their references.
                unloadItem(loadedIds[n], true);
            }
        }
        loadedIds = null;
        dispose();
        scene = null;
        gaugeImage = null;
        unloadItem(gaugeTable[playerState[7] * 6 + 0], true);
        // A fresh, empty tile cache releases the map tiles.
        cachedImages = new Image[5][9];
        System.gc();
        loadingScene = null;
    }

    /**
     * Sets the value text (on, off, mph or km/h) of toggle row item. menuData[base + 2] packs the
     * node count in its top byte and the first node offset in the low 24 bits; the value node is
     * the last of the row.
     */
    private void updateToggleLabel(int item) {
        int base = 4 + item * 4;
        int packed = menuData[base + 2];
        int depth = packed >> 24;
        int node = packed & 0xffffff;
        for (int n = 0; n < depth - 1; n++) {
            // The node length in the header's high half steps to the next node.
            node += layoutBuffer[node] >> 16;
        }
        // Option 15 is the useMph flag, not a stored setting.
        if ((menuData[base + 3] & 0xf) == 15) {
            setNodeText(layoutBuffer, node, getText(useMph ? TEXT_MPH : TEXT_KMH), 0);
            return;
        }
        // Text 225 for an option that is on, 226 for off.
        setNodeText(layoutBuffer, node, getText(midlet.getOption(menuData[base + 3] & 0xf) != 0 ? 225 : 226), 0);
    }

    /**
     * Runs a menu or race command. Below bit 30, the bits from 16 up give the kind and the low 16
     * bits the argument; with bit 30 set, the low 8 bits are the argument and the rest the
     * command.
     */
    private void runCommand(int command) {
        commandPending = false;
        // These three commands leave a loaded race before running.
        if (command == 262680 || command == 262536 || command == 262572) {
            quitLevel();
        }
        if ((command & 0x40000000) == 0) {
            switch (command & ~0xffff) {
                case 65536:
                    // Stores bit 0 as option 1 and returns to the title state.
                    midlet.setOption(1, command & 1);
                    changeState(2);
                    return;
                case 262144:
                    {
                        // The argument is a menu offset in sceneData.
                        openMenu(command & 0xffff);
                        return;
                    }
                case 524288:
                    goBack();
                    return;
                case 1048576:
                    // A nonzero argument selects that item before following it.
                    if ((command & 0xffff) > 0) {
                        selectedIndex = command & 0xffff;
                    }
                    followLink(selectedIndex);
                    return;
                case 8388608:
                    showCredits();
                    return;
                case 33554432:
                    // Resets progress, marks it for saving and restarts the menu music.
                    stopSound();
                    resetProgress();
                    settingsChanged = true;
                    startMenuMusic();
                    return;
                default:
                    break;
            }
        }
        switch (command & ~0xff) {
            case 1073742080:
                // Pause, from the race's soft key.
                pauseRace();
                return;
            case 1073742336:
                // Starts the race with the selected vehicle (below the switch).
                break;
            case 1073742592:
                // Resume: changes back to the saved race state.
                changeState(returnState);
                // Drops the pause menu, which was built on top of the race nodes.
                resetScene(scene, tileBaseB, false);
                activeScene = scene;
                softKeyNodes = null;
                setHudVisible(true);
                return;
            case 1073742848:
                {
                    int option;
                    // Option 15 is the mph toggle, the rest are MIDlet options.
                    if ((option = command & 0xff) != 15) {
                        if (midlet.getOption(option) > 0) {
                            midlet.setOption(option, 0);
                        } else {
                            midlet.setOption(option, 1);
                            // Only switching an option on gives feedback: enabling sound effects
                            // (option 1, which also gates the race music) clears musicStarted so
                            // the race music is queued again, and enabling vibration vibrates once.
                            switch (option) {
                                case 1:
                                    musicStarted = false;
                                    break;
                                case 2:
                                    vibrate(800L);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        useMph = !useMph;
                    }
                    settingsChanged = true;
                    // Music and sound effects exclude each other, so every toggle row is shown again.
                    for (int item = 0; item < menuData[2]; item++)
                        if ((menuData[4 + item * 4 + 1] & 0x4000) != 0)
                            updateToggleLabel(item);
                    return;
                }
            case 1073743104:
                // Language rows: the row index picks the language and sets the units; after the
                // first-run language menu (164) the game goes on to menu 196.
                setLanguage(selectedIndex, true);
                raceResult = -1;
                if (currMenuID == 164) {
                    openMenu(196);
                    return;
                }
                settingsChanged = true;
                goBack();
                return;
            case 1073743360:
                {
                    // The level search starts at the mode's first level and stops at one for the
                    // chosen vehicle.
                    selectedVehicle = vehicleMenuMap[command & 0xff];
                    currentLevel = 0;
                    for (int previousMode = 0; previousMode < gameMode; previousMode++) {
                        currentLevel += levelsPerMode[previousMode];
                    }
                    while (levelTable[currentLevel * 10 + 7] != selectedVehicle) {
                        currentLevel++;
                    }
                    // Unlocked vehicles go to menu 480, locked ones to 592.
                    openMenu(vehicleUnlocked[selectedVehicle] ? 480 : 592);
                    return;
                }
            case 1073743616:
                {
                    // The low two bits choose the mode; mode 2 while locked shows menu 608.
                    gameMode = command & 3;
                    openMenu(gameMode == 2 && !thirdModeUnlocked ? 608 : 500);
                    return;
                }
            case 1073743872:
                {
                    // Each mode has its own level page: 304, 340 or 368.
                    if (gameMode == 0) {
                        openMenu(304);
                        return;
                    }
                    if (gameMode == 1) {
                        openMenu(340);
                        return;
                    }
                    openMenu(368);
                    return;
                }
            case 1073744128:
                {
                    // Back to the vehicle menu (536) unless mode 0 or 1 was just completed, which
                    // shows 576 first.
                    if (gameMode != 0 && gameMode != 1 || !modeJustCompleted) {
                        menuStack[0] = 536;
                        openMenu(500);
                        return;
                    }
                    openMenu(576);
                    return;
                }
            case 1073744384:
                {
                    // Follow-up page after a result, by raceResult.
                    if (raceResult == 2) {
                        openMenu(272);
                        return;
                    }
                    openMenu(288);
                    return;
                }
            case 1073744640:
                {
                    if (raceResult != 2 && raceResult != 4) {
                        if (raceResult == 3) {
                            openMenu(288);
                            return;
                        }
                        return;
                    }
                    openMenu(272);
                    return;
                }
            case 1073744896:
                // Resets progress and restarts the menu music without marking it for saving.
                resetProgress();
                startMenuMusic();
                return;
            case 1073745152:
                return;
            case 1073745408:
                // Restart: unloads the level, then falls through to start it again.
                unloadLevel();
                break;
            case 1073745664:
                exitGame(3);
                return;
            default:
                return;
        }
        // Starting a race: the chosen vehicle goes into the player state and race code 0 is
        // requested.
        playerState[7] = selectedVehicle;
        changeState(8192);
    }

    /**
     * Unloads the race; from a menu state the menu music starts again.
     */
    private void quitLevel() {
        unloadLevel();
        levelLoaded = false;
        if ((flags & 0xf000) == 4096) {
            resumeMusic();
        }
    }

    private boolean processInput() {
        pollState();
        int flags;
        int high;
        // The top nibble of flags signals a change; values 0 and 1 are ignored. 0xf000 holds
        // the current state, where 8192 is the race.
        if ((high = (flags = this.flags) & 0xf0000000) != 0 && high != 268435456) {
            if ((flags & 0xf000) == 8192) {
                pauseRace();
            }
            return true;
        }
        return false;
    }

    /**
     * Works only while a race runs: stops sound, saves the state for resume, removes the soft key
     * overlay, hides the HUD and opens pause menu 128.
     */
    private void pauseRace() {
        if (!inRace) {
            return;
        }
        // pause stops all sound players.
        pause();
        rememberRaceState();
        if (softKeyNodes != null) {
            // softKeyNodes[0] is the free index from before the overlay was appended, so restoring
            // it drops the overlay nodes.
            activeScene[0] = softKeyNodes[0];
            softKeyNodes = null;
        }
        setHudVisible(false);
        clearKeys();
        openMenu(128);
    }

    /**
     * Shows or hides the two soft key groups of the overlay in nodes: group 4..7 uses nodes 3..5
     * with text at node 4, group 8..11 nodes 0..2 with text at node 1. A group shows when its
     * command is set and its text id is positive or at most -1000; force replaces both with
     * forcedVisible.
     */
    private void updateOverlay(int[] nodes, boolean force, boolean forcedVisible) {
        if (softKeyNodes != null && nodes[0] > 1) {
            boolean showSecond = buySetupState[7] != 0 && (buySetupState[4] > 0 || buySetupState[4] <= -1000);
            if (force) {
                showSecond = forcedVisible;
            }
            if (showSecond) {
                setNodeText(nodes, softKeyNodes[4], getText(buySetupState[4]), 0);
            }
            for (int n = 0; n < 3; n++) {
                if (showSecond) {
                    nodes[softKeyNodes[3 + n] + 4] |= 1;
                } else {
                    nodes[softKeyNodes[3 + n] + 4] &= ~1;
                }
            }
            boolean showFirst = buySetupState[11] != 0 && (buySetupState[8] > 0 || buySetupState[8] <= -1000);
            if (force) {
                showFirst = forcedVisible;
            }
            if (showFirst) {
                setNodeText(nodes, softKeyNodes[1], getText(buySetupState[8]), 0);
            }
            for (int n = 0; n < 3; n++) {
                if (showFirst) {
                    nodes[softKeyNodes[0 + n] + 4] |= 1;
                } else {
                    nodes[softKeyNodes[0 + n] + 4] &= ~1;
                }
            }
        }
        // The HUD is shown whether or not an overlay exists.
        setHudVisible(true);
    }

    /**
     * Record layout: the byte 9, one short per best score, 6 vehicle flags, useMph, then
     * thirdModeUnlocked. A reader must use the same order.
     */
    private void saveProgress(int recordId) {
        try {
            // Pauses 500 ms before building the record.
            Thread.sleep(500);
        } catch (Exception e1) {}
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(stream)).write(9);
            for (int n = 0; n < bestValues.length; n++) {
                output.writeShort(bestValues[n]);
            }
            for (int n = 0; n < 6; n++) {
                output.writeBoolean(vehicleUnlocked[n]);
            }
            output.writeBoolean(useMph);
            output.writeBoolean(thirdModeUnlocked);
            // Stored as settings blob recordId through the MIDlet.
            midlet.setBlob(recordId, stream.toByteArray(), true);
            output.close();
            stream.close();
            return;
        } catch (Exception e1) {
            return;
        }
    }

   /**
    * Sound id held by each player slot, 0 when free.
    */
   private short[] playerSoundIds;
   public static int coinCount;
   public static int[] levelOrder;
   public static String[] menuLabels;
   public static String[] languageCodes;
   /**
    * Whether the last race met its goal; chooses the result text.
    */
   public static boolean goalReached;
   /**
    * Node offset of the loading bar rectangle, widened by setLoadingProgress.
    */
   public static int progressBarNode;
   /**
    * Race tune chosen for the level, played on the next running race step while raceMusicPending
    * is set.
    */
   public static int raceMusicId;
   public static boolean raceMusicPending;
   /**
    * Added to the road fade and ground shading in drawBackground.
    */
   public static int deathCount;
   /**
    * Key state as keyCodes bits: held keys, keys released since the last frame, and keys pressed
    * since the last frame.
    */
   public long heldKeyBits;
   public long releasedKeyBits;
   public long pressedKeyBits;
   /**
    * Last typed keys as nibbles, compared against cheatCodes.
    */
   private int cheatSequence;
   /**
    * Bit n set when cheat code n was typed; cleared when used.
    */
   public int cheatBits;
   /**
    * Loading progress 0..100 from setLoadingProgress.
    */
   public int loadingPercent;
   public static final short[] sqrtTable;
   /**
    * Camera rotation cached by computeRotation with 8 fractional bits.
    */
   public static int sinPitch;
   public static int sinYaw;
   public static int cosPitch;
   public static int cosYaw;
   /**
    * Camera position from setCameraTransform.
    */
   public static int camX;
   public static int camY;
   public static int camZ;
   /**
    * Ring of 17 queued records, 10 points of 4 ints each (flags, x, y, z).
    */
   public static int[] renderQueue;
   /**
    * Record number of the last queued record; drawBackground counts rows back from it.
    */
   public static int lastQueuedSegment;
   /**
    * Number of valid ints in trackData from trackBase on.
    */
   public static int columnCount;
   /**
    * Column values of record 0, the base for the delta decoding.
    */
   public static int[] initialColumn;
   /**
    * Last decoded value of each of the 12 columns.
    */
   public static final int[] prevColumn;
   /**
    * Resource ids of the track stream; the first is loaded.
    */
   public static short[] trackStreamIds;
   /**
    * Code length in bits of each column.
    */
   public static int[] bitWidths;
   /**
    * Bit-packed track deltas, loaded by resetStream.
    */
   public static byte[] trackStream;
   public static int exhaustPos;
   /**
    * Set by a reload: records are stored one record later, at an offset of 12.
    */
   public static boolean firstPass;
   /**
    * Record number being decoded; -1 after the stream wraps so the next is record 0.
    */
   public static int blockIndex;
   /**
    * Bits read from trackStream but not yet used, low bits first.
    */
   public static int bitBuffer;
   public static int bitsUsed;
   public static int bitCount;
   /**
    * Byte position in trackStream.
    */
   public static int dataPos;
   /**
    * Projected points of the render ring, 4 ints each (screen x, screen y, depth, flags), 680
    * ints.
    */
   public static int[] projectedSprites;
   public static int spriteCount;
   public static int writeIndex;
   public static int readIndex;

   /**
    * Reads the record saveProgress wrote; returns false when the version byte is not 9 or a read
    * fails, and boot then resets progress.
    */
   private boolean loadState(int slot) {
      ByteArrayInputStream stream = null;
      DataInputStream dataStream = null;
      boolean ok = true;

      try {
         byte[] data = this.midlet.getBlob(slot);
         stream = new ByteArrayInputStream(data);
         dataStream = new DataInputStream(stream);
         int version = dataStream.read();
         if (version != 9) {
            return false;
         }

         for(int index = 0; index < bestValues.length; ++index) {
            bestValues[index] = dataStream.readShort();
         }

         for(int index = 0; index < 6; ++index) {
            vehicleUnlocked[index] = dataStream.readBoolean();
         }

         useMph = dataStream.readBoolean();
         thirdModeUnlocked = dataStream.readBoolean();
      } catch (Exception e) {
         ok = false;
      }

      try {
         dataStream.close();
         stream.close();
      } catch (Exception e) {
      }

      return ok;
   }

   private void setLoadingProgress(int phase) {
      if (progressBarNode > 0 && activeScene != null) {
         // The bar grows to 58 pixels at 100.
         activeScene[progressBarNode + 7] = 58 * phase / 100;
      }

      this.loadingPercent = phase;
      // Off the main thread the repaint happens at once, so the bar moves during loading.
      if (Thread.currentThread() != MainMidlet.mainThread) {
         this.repaintNow();
      }
   }

   /**
    * Levels with entry 6 equal to 9 get tune 218, others 219 or 220 by the low bit of
    * MainMidlet.nextRandom(4). The tune starts on the next running race step.
    */
   private static void chooseRaceMusic(boolean keepCurrent) {
      if (!keepCurrent) {
         raceMusicId = levelTable[currentLevel * 10 + 6] == 9 ? 218 : (MainMidlet.nextRandom(4) & 1) == 0 ? 219 : 220;
      }

      raceMusicPending = true;
   }

   /**
    * Releases every player slot holding a sound.
    */
   public final void dispose() {
      for(int index = 0; index < this.playerSoundIds.length; ++index) {
         if (this.playerSoundIds[index] != 0) {
            this.releasePlayer(this.playerSoundIds[index]);
         }
      }

   }

   private void setLanguage(int index, boolean updateUnits) {
      this.midlet.setLocale(languageCodes[index]);
      if (updateUnits) {
         // Miles per hour only for the "en" code.
         useMph = languageCodes[index].equals("en");
      }

      // The index is saved as the one byte of blob 4, read back at boot.
      this.midlet.setBlob(4, new byte[]{(byte)index}, false);
   }

   public final void pointerPressed(int x, int y) {
   }

   public final void keyPressed(int keyCode) {
      int digit = 0;
      // Digits give 0..9, '*' 10 and '#' 11.
      switch(keyCode) {
      case 35:
         digit = 11;
         break;
      case 42:
         digit = 10;
         break;
      case 48:
         digit = 0;
         break;
      case 49:
         digit = 1;
         break;
      case 50:
         digit = 2;
         break;
      case 51:
         digit = 3;
         break;
      case 52:
         digit = 4;
         break;
      case 53:
         digit = 5;
         break;
      case 54:
         digit = 6;
         break;
      case 55:
         digit = 7;
         break;
      case 56:
         digit = 8;
         break;
      case 57:
         digit = 9;
         break;
      default:
         // Other keys clear the sequence; 0 is then shifted in.
         this.cheatSequence = 0;
      }

      // typed keys are collected as nibbles and compared against the code table
      this.cheatSequence = this.cheatSequence << 4 | digit;
      // Only the last eight keys fit in the int; e.g. 1, 2, 3 gives 0x123. A match sets that
      // entry's bit in cheatBits and starts a new sequence.
      int code = this.cheatSequence;

      for(int index = 0; index < this.cheatCodeCount; ++index) {
         if (this.cheatCodes[index] == code) {
            this.cheatBits |= 1 << index;
            this.cheatSequence = 0;
            break;
         }
      }

      // The key's bit from keyCodes; 0 for keys not in the table.
      int bit = this.keyToBit(keyCode);
      // A press sets the key's bit in heldKeyBits and pressedKeyBits and clears it from releasedKeyBits;
      // release sets it there again.
      this.heldKeyBits |= bit;
      this.pressedKeyBits |= bit;
      this.releasedKeyBits &= ~bit;
   }

   /**
    * Release only marks the bit; the main loop removes it from heldKeyBits at the start of its
    * next frame, before reading keys, so a tap within one frame shows only in pressedKeyBits.
    */
   public final void keyReleased(int keyCode) {
      int bit = this.keyToBit(keyCode);
      this.releasedKeyBits |= bit;
   }

   /**
    * Repeats are passed to the platform canvas and not turned into presses.
    */
   public final void keyRepeated(int keyCode) {
      super.keyRepeated(keyCode);
   }

   /**
    * Loads the roadside sprite items of table resourceId with scaled copies (flag 65536). Entries
    * 1, 2 and 8 use fadeScale 512; the rest use the scale in effect at the call.
    */
   private static void loadSprites(int resourceId) {
      loadedIds = MainMidlet.loadIntArray(resourceId);
      int savedScale = fadeScale;

      for(int index = 0; index < loadedIds.length; ++index) {
         if (index != 1 && index != 2 && index != 8) {
            fadeScale = savedScale;
         } else {
            fadeScale = 512;
         }

         loadItem(loadedIds[index], 65536);
      }

      // The caller's fadeScale is restored afterwards.
      fadeScale = savedScale;
   }

   /**
    * Places the camera distance behind and height above the point (x, y, z) along the cached yaw
    * and pitch; computeRotation must run first.
    */
   private static void setCameraTransform(int x, int y, int z, int distance, int height) {
      camX = x;
      camY = y;
      camZ = z;
      int forward = cosPitch * distance;
      camX -= sinYaw * forward >> 16;
      // Pitch raises the camera as it leans over.
      camY -= sinPitch * distance >> 8;
      camZ -= cosYaw * forward >> 16;
      int lift = height * sinPitch;
      camX -= sinYaw * lift >> 16;
      camY += cosPitch * height >> 8;
      camZ -= cosYaw * lift >> 16;
   }

   /**
    * Caches yaw and pitch sine and cosine with 8 fractional bits and restores sinAngle and
    * cosAngle, so a caller's values survive.
    */
   private static void computeRotation() {
      int savedSin = sinAngle;
      int savedCos = cosAngle;
      computeSinCos(cameraYaw & 262143);
      sinYaw = sinAngle >> 8;
      cosYaw = cosAngle >> 8;
      computeSinCos(cameraPitch & 262143);
      sinPitch = sinAngle >> 8;
      cosPitch = cosAngle >> 8;
      sinAngle = savedSin;
      cosAngle = savedCos;
   }

   // quarter-wave table lookup; a full turn is 262144 units
   private static void computeSinCos(int angle) {
      // Handles angles from -262144 up to just under 524288; one wrap is applied.
      if (angle < 0) {
         angle += 262144;
      }

      if (angle >= 262144) {
         angle -= 262144;
      }

      // Table steps are 32 angle units and 2048 steps make a quarter turn. Angle 65536 gives index
      // 2048, sin 65535 and cos 0.
      int index = angle >> 5;
      if (index >= 6144) {
         // Fourth quarter: sine negative, cosine positive, index mirrored.
         int mirrored = 2048 + (6144 - index);
         sinAngle = -(sineTable[mirrored] & 0xffff);
         cosAngle = sineTable[2048 - mirrored] & 0xffff;
      } else if (index >= 4096) {
         // Third quarter: both negative.
         int offset = index - 4096;
         sinAngle = -(sineTable[offset] & 0xffff);
         cosAngle = -(sineTable[2048 - offset] & 0xffff);
      } else if (index >= 2048) {
         // Second quarter: cosine negative, index mirrored.
         int mirrored = 2048 + (2048 - index);
         sinAngle = sineTable[mirrored] & 0xffff;
         cosAngle = -(sineTable[2048 - mirrored] & 0xffff);
      } else {
         sinAngle = sineTable[index] & 0xffff;
         cosAngle = sineTable[2048 - index] & 0xffff;
      }

   }

   // integer square root seeded from the lookup table; -1 for negative input
   public static int isqrt(int value) {
      // Large values: a table guess from the top bits, shifted to scale, is refined by Newton
      // steps and lowered by one if it overshoots.
      if (value >= 65536) {
         if (value >= 16777216) {
            int guess;
            if (value >= 268435456) {
               if (value >= 1073741824) {
                  guess = sqrtTable[value >> 24] << 8;
               } else {
                  guess = sqrtTable[value >> 22] << 7;
               }
            } else if (value >= 67108864) {
               guess = sqrtTable[value >> 20] << 6;
            } else {
               guess = sqrtTable[value >> 18] << 5;
            }

            // Two Newton steps for values of 2^24 and more, one step below that.
            int refined = guess + 1 + value / guess >> 1;
            int result = refined + 1 + value / refined >> 1;
            if (result * result > value) {
               result--;
            }

            return result;
         }

         int guess;
         if (value >= 1048576) {
            if (value >= 4194304) {
               guess = sqrtTable[value >> 16] << 4;
            } else {
               guess = sqrtTable[value >> 14] << 3;
            }
         } else if (value >= 262144) {
            guess = sqrtTable[value >> 12] << 2;
         } else {
            guess = sqrtTable[value >> 10] << 1;
         }

         int result = guess + 1 + value / guess >> 1;
         if (result * result > value) {
            result--;
         }

         return result;
      }

      // Values 256..65535 scale a table root back down: 20000 gives sqrtTable[78] + 1 = 142,
      // lowered to 141.
      if (value >= 256) {
         int result;
         if (value >= 4096) {
            if (value >= 16384) {
               result = sqrtTable[value >> 8] + 1;
            } else {
               result = (sqrtTable[value >> 6] >> 1) + 1;
            }
         } else if (value >= 1024) {
            result = (sqrtTable[value >> 4] >> 2) + 1;
         } else {
            result = (sqrtTable[value >> 2] >> 3) + 1;
         }

         if (result * result > value) {
            result--;
         }

         return result;
      }

      if (value >= 0) {
         // Below 256 the table holds 16 * sqrt, so >> 4 is the root: 100 gives 160 >> 4 = 10.
         return sqrtTable[value] >> 4;
      }

      return -1;
   }

   // decodes the bit-packed track stream until 800 values are buffered
   private static boolean fillColumns(int position) {
      boolean result = true;
      int requested = position;
      // Positions in the lower half are moved up one lap when the window spans the wrap, so they
      // compare with trackBase.
      if (trackWrapped && position < 65688) {
         position += 131376;
      }

      int missing;
      // Nothing to do when 276 ints (23 records) past position are already buffered.
      if ((missing = position + 276 - (trackBase + columnCount)) <= 0) {
         return true;
      }

      // Position inside the window: when the buffer would pass 800 ints, data more than 36 ints (3
      // records) behind position is dropped and the rest shifted down.
      if (position >= trackBase - 36 && position <= trackBase + columnCount && trackBase != -1) {
         if (columnCount + missing >= 800) {
            int shift = position - 36 - trackBase;

            for(int index = 0; index < columnCount - shift; ++index) {
               trackData[index] = trackData[index + shift];
            }

            trackBase += shift;
            columnCount -= shift;
         }
      } else {
         // Otherwise decoding starts again and the window is placed 3 records before the requested
         // position.
         resetStream(false);
         trackBase = requested - 36;
         if (trackBase < 0) {
            trackBase += 131376;
         }
      }

      if (trackBase >= 131376) {
         trackBase -= 131376;
      }

      boolean wasWrapping = trackWrapped;
      // The window wraps when its 812 ints reach past the track end at 131376.
      trackWrapped = trackBase < 131376 && trackBase + 812 >= 131376;

      // Decodes record by record until 800 ints are buffered; records before trackBase are decoded
      // but not stored.
      while(columnCount < 800) {
         // Without a wrapped window the record number restarts after 10948 records.
         if (blockIndex >= 10948 && !trackWrapped) {
            blockIndex -= 10948;
         }

         int base = blockIndex * 12 + exhaustPos;
         if (firstPass) {
            base += 12;
         }

         // Inside a wrapped window, records from the start of the track land one lap higher.
         if (trackWrapped && base < 65688 && columnCount > 0) {
            base += 131376;
         }

         // Record 0 copies the stored initial column values instead of decoding deltas.
         if (blockIndex == 0 && !firstPass) {
            for(int column = 0; column < 12; ++column) {
               if (base + column >= trackBase) {
                  trackData[base + column - trackBase] = initialColumn[column];
                  columnCount = base + column - trackBase + 1;
               }

               prevColumn[column] = initialColumn[column];
            }
         } else {
            for(int column = 0; column < 12; ++column) {
               int width;
               // When the next code does not fit in the buffered bits, bytes are added until 24
               // bits are buffered.
               if ((width = bitWidths[column]) >= bitCount) {
                  bitBuffer >>= bitsUsed;
                  bitCount -= bitsUsed;
                  bitsUsed = 0;

                  while(bitCount < 24) {
                     byte nextByte = trackStream[dataPos++];
                     bitBuffer |= (nextByte & 255) << bitCount;
                     bitCount += 8;
                     // At the end of the stream dataPos wraps and blockIndex goes to -1, so the
                     // next record is record 0.
                     if (dataPos >= trackStream.length) {
                        dataPos -= trackStream.length;
                        blockIndex = -1;
                     }
                  }
               }

               // The low width bits pick a delta from the column's table, added to the previous
               // record's value.
               int code = bitBuffer & (1 << width) - 1;
               int value = cellGrid[column][code] + prevColumn[column];
               int target = base + column;
               bitBuffer >>= width;
               bitCount -= width;
               // Only values at or after trackBase are stored.
               if (target >= trackBase) {
                  trackData[columnCount] = value;
                  columnCount = target - trackBase + 1;
               }

               prevColumn[column] = value;
            }
         }

         ++blockIndex;
      }

      // Leaving a wrapped window reloads the stream and returns false, so callers loop until a
      // call succeeds.
      if (wasWrapping && !trackWrapped) {
         trackStream = null;
         resetStream(false);
         result = false;
      }

      return result;
   }

   /**
    * Loads the stream and the initial column on first use or when reload is set. reload keeps the
    * bit state and window and marks firstPass; otherwise the bit buffer and window are cleared
    * with trackBase -1.
    */
   private static void resetStream(boolean reload) {
      if (trackStream == null || reload) {
         trackStream = null;
         System.gc();
         trackStream = MainMidlet.loadBytes(trackStreamIds[0]);
         initialColumn = MainMidlet.loadIntArray(77);
         MainMidlet.releaseResourceData();
      }

      blockIndex = 0;
      dataPos = 0;
      if (!reload) {
         bitBuffer = 0;
         bitsUsed = 0;
         bitCount = 0;
         columnCount = 0;
         trackBase = -1;
         firstPass = false;
      } else {
         firstPass = true;
      }

   }

   // projects the visible track points, then fills road rows and draws roadside sprites
   private static void drawBackground(Graphics graphics) {
      int stepLeft = 0;
      int stepRight = 0;
      int stepBorder = 0;
      int lastDepth = Integer.MAX_VALUE;
      // Screen centre in 22.10 fixed point: 90112 is x 88 and 148480 is y 145.
      int spriteScale = 1024;
      int centerX = 90112;
      int centerY = 148480;
      int row = 1;
      int source;
      // renderQueue is a ring of 680 ints: 17 segments of 10 points with 4 ints each (flags, x, y,
      // z). Each segment is read 40 entries forward without a wrap check, so segment starts must
      // stay inside the ring; stepping back 80 after a read moves to the segment before it.
      if ((source = queueWritePos - 40) < 0) {
         source += 680;
      }

      // projectedSprites is rebuilt from index 0 each frame.
      writeIndex = 0;
      readIndex = 0;
      spriteCount = 0;
      // stripe alternates the road shade by record.
      int stripe = cameraTrackIndex / 12;
      // The horizon starts at y 220 (225280 >> 10) and rises to the highest side point ahead of
      // the camera.
      int horizonY = 225280;
      int horizonDepth = 16896;

      for(int segment = 0; segment < 17; ++segment) {
         for(int lane = 0; lane < 10; ++lane) {
            int flags = renderQueue[source++];
            int dx = renderQueue[source++] - camX;
            int dy = renderQueue[source++] - camY;
            int dz = renderQueue[source++] - camZ;
            // Points with flag 134217728 are projected; others store four zeros so the slot layout
            // stays fixed.
            if ((flags & 134217728) != 0) {
               // Rotate by yaw, then by pitch, scale by 25, then divide by depth + 65280; a
               // divisor of 0 or less is reflected to stay positive.
               int rotX = dz * sinYaw - dx * cosYaw >> 8;
               int rotZ = dz * cosYaw + dx * sinYaw >> 8;
               int viewX = rotX * 25;
               int viewY = (dy * cosPitch - rotZ * sinPitch >> 8) * 25;
               int viewZ = (dy * sinPitch + rotZ * cosPitch >> 8) * 25;
               int divisor;
               if ((divisor = 65280 + viewZ) <= 0) {
                  divisor = 65536 - divisor;
               }

               // A point at depth 0 gets scale 16777216 / 65280 = 257.
               int scale = 16777216 / divisor;
               projectedSprites[writeIndex++] = centerX - (viewX * scale >> 6);
               int screenY = projectedSprites[writeIndex++] = centerY - (viewY * scale >> 6);
               projectedSprites[writeIndex++] = viewZ;
               projectedSprites[writeIndex++] = flags;
               if (writeIndex >= projectedSprites.length) {
                  writeIndex -= projectedSprites.length;
               }

               ++spriteCount;
               // Flag 1073741824 marks roadside objects; only lane 0 side points in front set the
               // horizon.
               if ((flags & 1073741824) == 0 && viewZ > 0 && screenY < horizonY && lane == 0) {
                  horizonY = screenY;
                  horizonDepth = viewZ;
               }
            } else {
               projectedSprites[writeIndex++] = 0;
               projectedSprites[writeIndex++] = 0;
               projectedSprites[writeIndex++] = 0;
               projectedSprites[writeIndex++] = 0;
               if (writeIndex >= projectedSprites.length) {
                  writeIndex -= projectedSprites.length;
               }

               ++spriteCount;
            }
         }

         source -= 80;
         if (source < 0) {
            source += 680;
         }
      }

      // Road filling starts at the farthest projected record: left and right edges from lanes 0
      // and 1.
      int y = projectedSprites[readIndex + 1] >> 10;
      int left = projectedSprites[readIndex + 0];
      int right = projectedSprites[readIndex + 4 + 0];
      int border = 1024;
      if (220 != y) {
         // The edge border widens by 14 pixels (14336) spread over the rows down to 220.
         stepBorder = 14336 / (220 - y);
      }

      // fade darkens distant rows; it starts at deathCount + 96 and drops by 8 per record toward
      // the camera.
      int fade = deathCount + 96;

      do {
         int color = projectedSprites[readIndex + 3];
         // The ghost's record is drawn red.
         if (ghostOn == 1 && lastQueuedSegment - row == ghostSegment) {
            color = 16711680;
         }

         // The finish record, and the start record for standing starts, are drawn white.
         if (lastQueuedSegment - row == finishTrackSegment + 1 || lastQueuedSegment - row == startSegment + 1 && !rollingStart) {
            color = 16777215;
         }

         // Alternate records are 13 darker.
         int stripeShade = (stripe & 1) == 0 ? 13 : 0;
         int roadColor = shadeColor(color, fade + stripeShade);
         int edgeColor = shadeColor(12245216, fade + stripeShade);

         int lane;
         for(lane = 0; lane < 1; ++lane) {
            int nextInRow = readIndex + 4;
            int nextLeft;
            if ((nextLeft = readIndex + 40) >= projectedSprites.length) {
               nextLeft -= projectedSprites.length;
            }

            int nextRight = nextLeft + 4;
            int previousDepth = lastDepth;
            lastDepth = projectedSprites[nextInRow + 2] + projectedSprites[readIndex + 2] >> 1;
            // When the road comes nearer than the horizon depth, the ground colour fills from the
            // horizon down first, so nearer road rows draw over it.
            if (previousDepth >= horizonDepth && lastDepth < horizonDepth) {
               graphics.setColor(shadeColor(3372800, deathCount));
               graphics.fillRect(0, horizonY >> 10, 176, 220 - (horizonY >> 10));
            }

            int leftY = projectedSprites[nextLeft + 1];
            int rightY = projectedSprites[nextRight + 1];
            int targetY = y << 10;
            int targetRow;
            // targetRow is where the next record's edges meet this row, or the nearer edge row
            // when they do not straddle it.
            if (leftY < targetY && rightY > targetY || rightY < targetY && leftY > targetY) {
               targetRow = targetY >> 10;
            } else {
               if (leftY < targetY) {
                  if (leftY > rightY) {
                     targetY = leftY;
                  } else {
                     targetY = rightY;
                  }
               } else if (leftY < rightY) {
                  targetY = leftY;
               } else {
                  targetY = rightY;
               }

               targetRow = targetY >> 10;
            }

            int distance;
            if ((distance = targetY - (y << 10)) < 0) {
               distance = 0 - distance;
            }

            // Rows within 384 (3/8 pixel) need no stepping; the edges jump to the next record.
            if (distance < 384) {
               left = projectedSprites[nextLeft];
               right = projectedSprites[nextRight];
            }

            // Rows from y toward targetRow are filled one at a time, the edges stepping by
            // stepLeft and stepRight per row; the last record fills down to 220.
            if (y < 220 && y != targetRow && distance > 384) {
               if (row + 1 < 17) {
                  int leftDistance;
                  if ((leftDistance = projectedSprites[nextLeft + 1] - (y << 10)) < 0) {
                     leftDistance = 0 - leftDistance;
                  }

                  if (leftDistance != 0) {
                     stepLeft = (projectedSprites[nextLeft + 0] - left << 10) / leftDistance;
                  } else {
                     stepLeft = 0;
                  }

                  int rightDistance;
                  if ((rightDistance = projectedSprites[nextRight + 1] - (y << 10)) < 0) {
                     rightDistance = 0 - rightDistance;
                  }

                  if (rightDistance != 0) {
                     stepRight = (projectedSprites[nextRight + 0] - right << 10) / rightDistance;
                  } else {
                     stepRight = 0;
                  }
               } else {
                  targetRow = 220;
               }

               do {
                  if (y < horizonY >> 10 || lastDepth < horizonDepth) {
                     // Once the road covers the full width (180224 is 176 pixels) the rest of the
                     // screen is filled in one rectangle.
                     if (left <= 0 && right >= 180224) {
                        graphics.setColor(roadColor);
                        graphics.fillRect(left >> 10, y, right - left >> 10, 220 - y);
                        y = 220;
                        break;
                     }

                     // Each road row is an edge-coloured line, border pixels wider on each side,
                     // with the road colour over it.
                     graphics.setColor(edgeColor);
                     graphics.fillRect(left - border >> 10, y, right - left + (border << 1) >> 10, 1);
                     graphics.setColor(roadColor);
                     graphics.fillRect(left >> 10, y, right - left >> 10, 1);
                  }

                  left += stepLeft;
                  right += stepRight;
                  border += stepBorder;
                  if (y == targetRow) {
                     break;
                  }

                  if (y < targetRow) {
                     ++y;
                  } else {
                     --y;
                  }
               } while(y != targetRow);
            }

            readIndex += 4;
            if (readIndex >= projectedSprites.length) {
               readIndex -= projectedSprites.length;
            }
         }

         readIndex += 4;
         if (readIndex >= projectedSprites.length) {
            readIndex -= projectedSprites.length;
         }

         // Lanes 2..9 hold roadside objects; visible ones (flag 134217728 without 268435456) are
         // drawn bottom-centred (anchor 33) at their projected point.
         for(++lane; lane < 10; ++lane) {
            int flags;
            if (((flags = projectedSprites[readIndex + 3]) & 134217728) != 0 && (flags & 268435456) == 0) {
               int spriteX = projectedSprites[readIndex + 0] >> 10;
               int spriteY = projectedSprites[readIndex + 1] >> 10;
               int depth = projectedSprites[readIndex + 2];
               int slot = flags & 15;
               if (depth > 0 && loadedIds != null) {
                  int divisor;
                  if ((divisor = 65280 + depth) == 0) {
                     divisor = 1;
                  }

                  int size;
                  if ((size = 16777216 / divisor) > 0) {
                     int item = loadedIds[slot];
                     int frames = itemTable[item + 6];
                     if (size > 255) {
                        size = 255;
                     }

                     // Nearer objects pick lower image indices: size 255 with 8 frames gives frame
                     // 7 and image 0, the largest copy.
                     int frame = frames * size >> 8;
                     if (item >= 0) {
                        Image image = imageBank[itemTable[item + 7]][frames - frame - 1];
                        int height = 220 - spriteY;
                        int visible = 220 - (horizonY >> 10);
                        // An object reaching above the horizon has its anchor row pulled up to the
                        // horizon line.
                        if (height > visible) {
                           spriteScale = 1024 * visible / height;
                        } else {
                           spriteScale = 1024;
                        }

                        graphics.drawImage(image, spriteX, 220 - (height * spriteScale >> 10), 33);
                     }
                  }
               }
            }

            readIndex += 4;
            if (readIndex >= projectedSprites.length) {
               readIndex -= projectedSprites.length;
            }
         }

         // Next record: next stripe shade and less fade.
         ++stripe;
         if (fade > 0) {
            fade -= 8;
         }
      } while(++row < 17 && y < 220);

   }

   /**
    * Projects a world point with the cached camera rotation and position into carScreenX and
    * carScreenY.
    */
   private static void projectPoint(int x, int y, int z) {
      int dx = x - camX;
      int dy = y - camY;
      int dz = z - camZ;
      int rotX = dz * sinYaw - dx * cosYaw >> 8;
      int rotZ = dz * cosYaw + dx * sinYaw >> 8;
      int viewX = rotX * 25;
      int viewY = (dy * cosPitch - rotZ * sinPitch >> 8) * 25;
      int viewZ = (dy * sinPitch + rotZ * cosPitch >> 8) * 25;
      int divisor;
      if ((divisor = 65280 + viewZ) <= 0) {
         divisor = 65536 - divisor;
      }

      int scale = 16777216 / divisor;
      // Same projection as drawBackground, but shifting by 16 gives whole pixels around 88, 145.
      carScreenX = 88 - (viewX * scale >> 16);
      carScreenY = 145 - (viewY * scale >> 16);
   }

   /**
    * Subtracts amount from each of red, green and blue, clamping at 0; 0x808080 with 16 gives
    * 0x707070. An amount of 0 or less leaves the colour unchanged.
    */
   private static int shadeColor(int color, int amount) {
      if (amount <= 0) {
         return color;
      } else {
         int channel;
         if ((channel = ((color & 16711680) >> 16) - amount) < 0) {
            channel = 0;
         }

         int result = channel << 16;
         if ((channel = ((color & 0xff00) >> 8) - amount) < 0) {
            channel = 0;
         }

         result |= channel << 8;
         if ((channel = (color & 255) - amount) < 0) {
            channel = 0;
         }

         result |= channel;
         return result;
      }
   }

    public static int gameState;
    public static int nextState;
    public static int stateTimer;
    public static int[] stateParams;
    public static boolean paused;
    public static int menuIndex;
    public static int loadProgress;
    public static int[] languageImages;
    /**
     * Side style per record flag value (0..31), two entries each for left and right: lateral
     * offset, colour and height.
     */
    public static int[] sideOffsets;
    public static int[] sideColors;
    public static int[] sideHeights;
    public static boolean gaugeActive;
    public static boolean gaugeChanged;
    public static int horizonLineY;
    public static int localZ;

    /**
     * Places the skyline, sky and ground nodes for the current camera pitch and yaw.
     */
    private static void updateHorizon() {
        // horizonLineY moves 241/1024 pixel per unit of cameraPitch: cameraPitch 100 gives 145 + 23 = 168. The
        // product 4096 * cameraPitch * 241 overflows an int once cameraPitch passes 2175.
        horizonLineY = 145 + (4096 * cameraPitch * 241 >> 22);
        int top = horizonLineY - loadingScene[skylineNode + 8];
        // The skyline scrolls with the heading: cameraYaw 131072 (a half turn, 256 after >> 9)
        // puts its x at one full width.
        int scaled = loadingScene[skylineNode + 7] * (cameraYaw >> 9);
        loadingScene[skylineNode + 1] = scaled >> 8;
        loadingScene[skylineNode + 2] = top;
        // The sky rect reaches a quarter of the skyline's height below the skyline's top.
        loadingScene[skyNode + 8] = top + (loadingScene[skylineNode + 8] >> 2);
        loadingScene[groundNode + 2] = horizonLineY;
        // The ground rect runs from the horizon down to y 220.
        loadingScene[groundNode + 8] = 220 - horizonLineY;
        if (gaugeActive) {
            gaugeChanged = true;
        }
    }

    // Rotates the point (x, z) into the frame of the track segment at index; returns the local depth.
    private static int transformToSegment(int x, int z, int index) {
        // Uses the record's x at +0, z at +2 and heading at +4.
        int xIndex = index + 0;
        // trackData holds the track from trackBase on. With trackWrapped set, an index below
        // that start is taken one full track length further on (131376 ints, 10948 segments of
        // 12).
        if (trackWrapped && xIndex < trackBase) {
            xIndex += 131376;
        }
        // Record coordinates are << 4 into world units.
        int dx = (trackData[xIndex - trackBase] << 4) - x;
        int zIndex = index + 2;
        if (trackWrapped && zIndex < trackBase) {
            zIndex += 131376;
        }
        int dz = (trackData[zIndex - trackBase] << 4) - z;
        int angleIndex = index + 4;
        if (trackWrapped && angleIndex < trackBase) {
            angleIndex += 131376;
        }
        int angle = (trackData[angleIndex - trackBase] & 0xffff) << 3;
        computeSinCos(angle);
        // localX is the sideways distance from the record point; localZ runs along the heading,
        // negative once the point lies past the record.
        localX = cosAngle * dx - sinAngle * dz >> 16;
        localZ = sinAngle * dx + cosAngle * dz >> 16;
        return localZ;
    }

    // Writes the sides and roadside objects of one track segment into the render ring buffer.
    private static void queueSegment(int index, int direction) {
        int segment;
        // lastQueuedSegment is the record number; drawBackground counts rows back from it.
        lastQueuedSegment = segment = index / 12;
        int xIndex = index + 0;
        if (trackWrapped && xIndex < trackBase) {
            xIndex += 131376;
        }
        int segX = trackData[xIndex - trackBase] << 4;
        int yIndex = index + 1;
        if (trackWrapped && yIndex < trackBase) {
            yIndex += 131376;
        }
        int segY = trackData[yIndex - trackBase] << 4;
        int zIndex = index + 2;
        if (trackWrapped && zIndex < trackBase) {
            zIndex += 131376;
        }
        int segZ = trackData[zIndex - trackBase] << 4;
        int angleIndex = index + 4;
        if (trackWrapped && angleIndex < trackBase) {
            angleIndex += 131376;
        }
        int angle = (trackData[angleIndex - trackBase] & 0xffff) << 3;
        computeSinCos(angle);
        int pos;
        // The ring holds 680 ints, 17 entries of 40. Direction 0 appends at queueWritePos. Any
        // other direction writes just before the oldest entry and grows the ring. When the ring is
        // full that slot is the newest entry's, so queueWritePos steps back 40 to match.
        if (direction == 0) {
            if (queueFill < 680) {
                queueFill += 40;
            }
            pos = queueWritePos;
            queueWritePos += 40;
            if (queueWritePos >= 680) {
                queueWritePos -= 680;
            }
        } else {
            for (pos = queueWritePos - queueFill - 40; pos < 0; pos += 680) {}
            if (queueFill >= 680) {
                queueWritePos -= 40;
                if (queueWritePos < 0) {
                    queueWritePos += 680;
                }
            } else {
                queueFill += 40;
            }
        }
        // Record flags at +9: the low 5 bits pick the side style, bits 0x200/0x400 and
        // 0x1000/0x2000 add objects on either side.
        int flagsIndex = index + 9;
        if (trackWrapped && flagsIndex < trackBase) {
            flagsIndex += 131376;
        }
        int flags = trackData[flagsIndex - trackBase];
        int sideIndex = 2 * (flags & 0x1f);
        for (int side = 0; side < 2; side++) {
            int offset = sideOffsets[sideIndex + side];
            int height = sideHeights[sideIndex + side];
            int color;
            // Plain colours on even records are darkened by 13, except 4480827.
            if (((color = sideColors[sideIndex + side]) & ~0xffffff) == 0 && (segment & 1) == 0 && color != 4480827) {
                color = shadeColor(color, 13);
            }
            // Side points get flag 0x8000000 so they are projected; drawBackground uses their low
            // 24 bits as the road colour.
            renderQueue[pos++] = 0x8000000 | color;
            renderQueue[pos++] = segX - (offset * cosAngle >> 16);
            renderQueue[pos++] = segY + height;
            renderQueue[pos++] = segZ + (offset * sinAngle >> 16);
        }
        int firstSpriteIndex = index + 5;
        if (trackWrapped && firstSpriteIndex < trackBase) {
            firstSpriteIndex += 131376;
        }
        int firstSprite;
        // Offsets +5 and +7 name object sprites, with their lateral offsets at +6 and +8.
        if ((firstSprite = trackData[firstSpriteIndex - trackBase] & 0xffff) != 0) {
            int offsetIndex = index + 6;
            if (trackWrapped && offsetIndex < trackBase) {
                offsetIndex += 131376;
            }
            int offset = trackData[offsetIndex - trackBase];
            int objX = segX + (offset * cosAngle >> 16);
            int objZ = segZ - (offset * sinAngle >> 16);
            int objY = interpolateHeight(objX, objZ, index);
            // 0x48000000 marks a projected roadside object; the low bits are the loadedIds slot.
            renderQueue[pos++] = 0x48000000 | firstSprite;
            renderQueue[pos++] = objX;
            renderQueue[pos++] = objY;
            renderQueue[pos++] = objZ;
        } else {
            renderQueue[pos] = 0;
            pos += 4;
        }
        int secondSpriteIndex = index + 7;
        if (trackWrapped && secondSpriteIndex < trackBase) {
            secondSpriteIndex += 131376;
        }
        int secondSprite;
        if ((secondSprite = trackData[secondSpriteIndex - trackBase] & 0xffff) != 0) {
            int offsetIndex = index + 8;
            if (trackWrapped && offsetIndex < trackBase) {
                offsetIndex += 131376;
            }
            int offset = trackData[offsetIndex - trackBase];
            int objX = segX + (offset * cosAngle >> 16);
            int objZ = segZ - (offset * sinAngle >> 16);
            int objY = interpolateHeight(objX, objZ, index);
            renderQueue[pos++] = 0x48000000 | secondSprite;
            renderQueue[pos++] = objX;
            renderQueue[pos++] = objY;
            renderQueue[pos++] = objZ;
        } else {
            renderQueue[pos] = 0;
            pos += 4;
        }
        // Pseudo-random offset derived from the segment number
        int hash;
        // jitter 0..999 varies the extra objects by record: record 10 gives 100 * 1761 = 176100, %
        // 1000 = 100.
        int jitter = ((hash = (segment & 0x3ff) * (segment & 0x3ff) * 1761) < 0 ? 0 - hash : hash) % 1000;
        if ((flags & 0x200) == 0) {
            renderQueue[pos] = 0;
            pos += 4;
        } else {
            int offset = -2048 - jitter;
            int objX = segX + (offset * cosAngle >> 16);
            int objZ = segZ - (offset * sinAngle >> 16);
            // Slot 1 objects stand 2048 plus jitter units beside the road.
            renderQueue[pos++] = 1207959553;
            renderQueue[pos++] = objX;
            renderQueue[pos++] = interpolateHeight(objX, objZ, index);
            renderQueue[pos++] = objZ;
        }
        if ((flags & 0x400) == 0) {
            renderQueue[pos] = 0;
            pos += 4;
        } else {
            int offset = 2048 + jitter;
            int objX = segX + (offset * cosAngle >> 16);
            int objZ = segZ - (offset * sinAngle >> 16);
            renderQueue[pos++] = 1207959553;
            renderQueue[pos++] = objX;
            renderQueue[pos++] = interpolateHeight(objX, objZ, index);
            renderQueue[pos++] = objZ;
        }
        int hash2;
        int jitter2 = ((hash2 = (segment & 0x3ff) * (segment & 0x3ff) * 1343) < 0 ? 0 - hash2 : hash2) % 1000;
        // Slot 8 objects appear on every third record.
        if ((flags & 0x1000) != 0 && segment % 3 == 1) {
            int offset = -2048 - jitter2;
            int objX = segX + (offset * cosAngle >> 16);
            int objZ = segZ - (offset * sinAngle >> 16);
            renderQueue[pos++] = 1207959560;
            renderQueue[pos++] = objX;
            renderQueue[pos++] = interpolateHeight(objX, objZ, index);
            renderQueue[pos++] = objZ;
        } else {
            renderQueue[pos] = 0;
            pos += 4;
        }
        if ((flags & 0x2000) != 0 && segment % 3 == 0) {
            int offset = 2048 + jitter2;
            int objX = segX + (offset * cosAngle >> 16);
            int objZ = segZ - (offset * sinAngle >> 16);
            renderQueue[pos++] = 1207959560;
            renderQueue[pos++] = objX;
            renderQueue[pos++] = interpolateHeight(objX, objZ, index);
            renderQueue[pos++] = objZ;
        } else {
            renderQueue[pos] = 0;
            pos += 4;
        }
        // The last two of the 10 points are cleared.
        renderQueue[pos++] = 0;
        renderQueue[pos++] = 0;
        renderQueue[pos++] = 0;
        renderQueue[pos++] = 0;
        renderQueue[pos++] = 0;
        renderQueue[pos++] = 0;
        renderQueue[pos++] = 0;
        renderQueue[pos] = 0;
    }

    // Interpolates the track height at (x, z) between a segment and the next one; also sets segmentAngle.
    private static int interpolateHeight(int x, int z, int index) {
        int next;
        // The next record wraps to 0 at the end of the track.
        if ((next = index + 12) >= 131376) {
            next = 0;
        }
        // The transform leaves localZ relative to the next record.
        transformToSegment(x, z, next);
        int nextYIndex = next + 1;
        if (trackWrapped && nextYIndex < trackBase) {
            nextYIndex += 131376;
        }
        int nextY = trackData[nextYIndex - trackBase];
        int yIndex = index + 1;
        if (trackWrapped && yIndex < trackBase) {
            yIndex += 131376;
        }
        int deltaY = nextY - trackData[yIndex - trackBase] << 4;
        // Records lie 512 apart: localZ 512 gives weight 0 (this record's height), localZ 0 gives
        // 128 (the next record's).
        int weight = 512 - localZ >> 2;
        int y = (trackData[yIndex - trackBase] << 4) + (deltaY * weight >> 7);
        int angleIndex = index + 3;
        if (trackWrapped && angleIndex < trackBase) {
            angleIndex += 131376;
        }
        // Pitch angles at +3, << 3 into 262144 per turn.
        int startAngle = (trackData[angleIndex - trackBase] & 0xffff) << 3;
        int nextAngleIndex = next + 3;
        if (trackWrapped && nextAngleIndex < trackBase) {
            nextAngleIndex += 131376;
        }
        int endAngle;
        int deltaAngle;
        // The angle difference is folded into a half turn either way before blending.
        if ((deltaAngle = (endAngle = (trackData[nextAngleIndex - trackBase] & 0xffff) << 3) - startAngle) < 0) {
            if (deltaAngle <= -131072) {
                deltaAngle += 262144;
            }
        } else if (deltaAngle >= 131072) {
            deltaAngle -= 262144;
        }
        segmentAngle = startAngle + (deltaAngle * weight >> 7) & 0x3ffff;
        return y;
    }

    // pool[0] holds the next free index; the node size is in the high 16 bits of the header.
    private static int allocateNode(int[] pool, int header) {
        int pos;
        int node = pos = pool[0];
        pool[pos++] = header;
        // The rest of the node is zeroed, so unset fields read as 0.
        for (int k = 0; k < (header >> 16) - 1; k++) {
            pool[pos++] = 0;
        }
        pool[0] = pos;
        return node;
    }

    /**
     * Builds the nodes of layout script screenId into pool and returns the offsets of its named
     * nodes (script[0] names). Each entry: name slot or -1, type (0 ends), x, y, parent name or
     * -1, flags, then the type's fields.
     */
    private static int[] loadLayout(int[] pool, int screenId) {
        int[] script = MainMidlet.loadIntArray(screenId);
        int pos = 1;
        int[] nodeIds = new int[script[0]];
        while (pos < script.length) {
            int slot;
            if ((slot = script[pos++]) >= 0) {
                // A name records pool[0] before allocation, the offset the node is about to get.
                nodeIds[slot] = pool[0];
            }
            int type;
            if ((type = script[pos++]) == 0) {
                break;
            }
            int node = allocateNode(pool, type);
            pool[node + 1] = script[pos++];
            pool[node + 2] = script[pos++];
            int parent;
            if ((parent = script[pos++]) >= 0) {
                // A parent is stored as the parent node's offset.
                pool[node + 5] = nodeIds[parent];
            } else {
                pool[node + 5] = 0;
            }
            pool[node + 4] = script[pos++];
            switch (type) {
                case 590085:
                    pool[node + 7] = script[pos++];
                    pool[node + 8] = script[pos++];
                    continue;
                case 655618:
                    pool[node + 7] = script[pos++];
                    pool[node + 8] = script[pos++];
                    pool[node + 9] = script[pos++];
                    continue;
                case 917761:
                case 917762:
                    {
                        pos++;
                        int image = script[pos++];
                        // On screen 224, image 401 is replaced by the saved language's image.
                        if (screenId == 224 && image == 401) {
                            byte[] record;
                            byte choice = (record = instance.midlet.getBlob(4)) == null ? -1 : record[0];
                            // With no language saved yet the placeholder stays.
                            if (choice >= 0) {
                                image = languageImages[choice];
                            }
                        }
                        loadItem(image, 0);
                        pool[node + 6] = image;
                        pool[node + 9] = script[pos++];
                        // Same field setup as addImage for these types; the two must stay in
                        // step.
                        pool[node + 7] = itemTable[image + 4] & 0xffff;
                        pool[node + 8] = itemTable[image + 4] >> 16;
                        pool[node + 12] = itemTable[image + 5];
                        pool[node + 13] = itemTable[image + 7];
                        pool[node + 10] = 256;
                        // In the race HUD (229), nodes 5 and 13 become custom draws: map (-3) and
                        // gauge (-2).
                        if (screenId == 229) {
                            if (node == nodeIds[5]) {
                                pool[node + 13] = -3;
                            }
                            if (node == nodeIds[13]) {
                                pool[node + 13] = -2;
                            }
                        }
                        continue;
                    }
                case 917764:
                    // Text node: colour, font item (loaded), text id, then flags ORed into +13.
                    pool[node + 9] = script[pos++];
                    pool[node + 10] = script[pos++];
                    loadItem(pool[node + 10], 0);
                    setNodeText(pool, node, instance.getText(script[pos]), 0);
                    pos++;
                    pool[node + 13] |= script[pos++];
                    continue;
                default:
                    continue;
            }
        }
        return nodeIds;
    }

    /**
     * Appends a coloured rectangle; layer goes into +4, the flags word whose bit 1 makes it
     * visible.
     */
    private static int addRectNode(int[] pool, int x, int y, int parent, int width, int height, int color, int layer) {
        int node = allocateNode(pool, 655618);
        pool[node + 1] = x;
        pool[node + 2] = y;
        pool[node + 5] = parent;
        pool[node + 7] = width;
        pool[node + 8] = height;
        pool[node + 9] = color;
        pool[node + 4] = layer;
        return node;
    }

    /**
     * Appends a clip rectangle node; drawing sets the clip to it for the nodes after it.
     */
    private static int addClipNode(int[] pool, int x, int y, int parent, int width, int height, int layer) {
        int node = allocateNode(pool, 590085);
        pool[node + 1] = x;
        pool[node + 2] = y;
        pool[node + 5] = parent;
        pool[node + 7] = width;
        pool[node + 8] = height;
        pool[node + 4] = layer;
        return node;
    }

    /**
     * Appends a text node, loads its font item and lays out text, wrapped when wrapWidth is
     * positive.
     */
    private static int addText(int[] pool, int x, int y, int parent, String text, int color, int font, int flags, int layer, int wrapWidth) {
        int node = allocateNode(pool, 917764);
        pool[node + 1] = x;
        pool[node + 2] = y;
        pool[node + 5] = parent;
        pool[node + 9] = color;
        pool[node + 10] = font;
        pool[node + 13] = flags;
        pool[node + 4] = layer;
        loadItem(font, 0);
        setNodeText(pool, node, text, wrapWidth);
        return node;
    }

    // Stores the node's lines in a free run of textLines, growing the array when none fits.
    private static void setNodeText(int[] pool, int node, String text, int wrapWidth) {
        int font = pool[node + 10];
        String[] lines;
        if (wrapWidth > 0) {
            lines = wrapText(text, font, wrapWidth);
        } else {
            (lines = new String[1])[0] = stripMarkup(text);
        }
        int maxWidth = 0;
        for (int k = 0; k < lines.length; k++) {
            int width;
            if ((width = textWidth(font, lines[k])) > maxWidth) {
                maxWidth = width;
            }
        }
        // Node size follows the text: widest line by line height times line count.
        pool[node + 7] = maxWidth;
        pool[node + 8] = getLineHeight(font) * lines.length;
        int oldStart = pool[node + 11];
        int oldCount = pool[node + 12];
        // The node's old lines are freed first so the new run can reuse them.
        if (oldCount > 0) {
            for (int k = 0; k < oldCount; k++) {
                textLines[oldStart + k] = null;
            }
        }
        int scan = 0;
        int length;
        if (textLines != null) {
            length = textLines.length;
            // First fit: looks for a run of free entries as long as the line count.
            do {
                if (textLines[scan] == null) {
                    int run;
                    for (run = 0; run < lines.length && scan + run < length && textLines[scan + run] == null; run++) {}
                    if (run == lines.length) {
                        for (int k = 0; k < lines.length; k++) {
                            textLines[scan + k] = lines[k];
                        }
                        pool[node + 11] = scan;
                        pool[node + 12] = lines.length;
                        return;
                    }
                    scan += run;
                } else {
                    scan++;
                }
            } while (scan < length);
        } else {
            length = 0;
        }
        // No run fits: grows by 16 entries, or 16 plus the line count, and puts the lines at the
        // old end.
        int growth = 16;
        if (lines.length > 16) {
            growth = 16 + lines.length;
        }
        String[] grown = new String[length + growth];
        if (textLines != null) {
            System.arraycopy(textLines, 0, grown, 0, length);
        }
        textLines = grown;
        for (int k = 0; k < lines.length; k++) {
            textLines[length + k] = lines[k];
        }
        pool[node + 11] = length;
        pool[node + 12] = lines.length;
    }

    // Word-wraps text to maxWidth; the first pass counts lines, the second fills them.
    private static String[] wrapText(String text, int font, int maxWidth) {
        String[] lines = null;
        // Text without newlines that fits is returned as one line.
        if (text.indexOf(10) == -1 && textWidth(font, text) <= maxWidth) {
            return new String[] {stripMarkup(text)};
        }
        char[] chars = text.toCharArray();
        int spaceWidth = charWidth(font, ' ');
        int dashWidth = charWidth(font, '-');
        for (int pass = 0; pass < 2; pass++) {
            int lineCount = 0;
            int breakPos = 0;
            int lineStart = 0;
            int wordWidth = 0;
            int lineWidth = 0;
            for (int k = 0; k < chars.length; k++) {
                // Spaces, newlines and '_' end words; '_' is a soft break taken after '-', '@' or
                // '/', or while a dash still fits.
                if (chars[k] != ' ' && chars[k] != '\n' && chars[k] != '_') {
                    wordWidth += charWidth(font, chars[k]);
                }
                if (k == chars.length - 1 || chars[k] == ' ' || chars[k] == '\n' || chars[k] == '_'
                        && (chars[k - 1] == '-' || chars[k - 1] == '@' || chars[k - 1] == '/' || lineWidth + dashWidth < maxWidth)) {
                    int baseWidth;
                    // When the word does not fit, the line so far is emitted; a line still too
                    // wide is wrapped again and its last part carried into the new line.
                    if (lineWidth + wordWidth + spaceWidth > maxWidth) {
                        for (; breakPos < chars.length && (chars[breakPos] == ' ' || chars[breakPos] == '_'); breakPos++) {}
                        if (lineWidth != 0) {
                            String line = new String(chars, lineStart, breakPos - 1 - lineStart);
                            if (textWidth(font, line) > maxWidth) {
                                String[] parts = wrapText(line, font, maxWidth);
                                for (int p = 0; p < parts.length; p++) {
                                    if (p == parts.length - 1) {
                                        if (parts[p].indexOf("-", parts[p].length() - 2) != -1) {
                                            parts[p] = parts[p].substring(0, parts[p].length() - 1);
                                        }
                                        breakPos -= parts[p].length() + 1;
                                        wordWidth += textWidth(font, parts[p]);
                                    } else {
                                        if (pass == 1) {
                                            lines[lineCount] = parts[p];
                                        }
                                        lineCount++;
                                    }
                                }
                            } else {
                                if (pass == 1) {
                                    lines[lineCount] = line;
                                }
                                lineCount++;
                            }
                        }
                        lineStart = breakPos;
                        baseWidth = 0;
                    } else {
                        baseWidth = lineWidth + spaceWidth;
                    }
                    lineWidth = baseWidth + wordWidth;
                    wordWidth = 0;
                    breakPos = k;
                    // The end of the text or a newline emits the rest as a line.
                    if (k == chars.length - 1 || chars[k] == '\n') {
                        if (pass == 1) {
                            lines[lineCount] = new String(chars, lineStart, k - lineStart + (k == chars.length - 1 ? 1 : 0));
                        }
                        lineStart = k + 1;
                        breakPos = k + 1;
                        lineCount++;
                        lineWidth = 0;
                    }
                }
            }
            // Pass 0 only counts lines to size the array.
            if (pass == 0) {
                lines = new String[lineCount];
            }
        }
        for (int k = 0; k < lines.length; k++) {
            lines[k] = stripMarkup(lines[k]);
        }
        return lines;
    }

    // '~' becomes a space and '_' (a soft break point) is removed.
    private static String stripMarkup(String text) {
        for (; text.indexOf(126) != -1; text = replaceFirst(text, "~", " ")) {}
        for (; text.indexOf(95) != -1; text = replaceFirst(text, "_", "")) {}
        return text;
    }

    /**
     * Replaces the first occurrence of target; text without it is returned unchanged.
     */
    private static String replaceFirst(String text, String target, String replacement) {
        int index;
        if ((index = text.indexOf(target)) == -1) {
            return text;
        }
        String result = new StringBuffer().append(text.substring(0, index)).append(replacement).toString();
        if (index != text.length() - target.length()) {
            result = new StringBuffer().append(result).append(text.substring(index + target.length())).toString();
        }
        return result;
    }

    /**
     * Low 3 bits: 2 puts x at the right edge, 4 centres on x. Bits 0x38: 16 puts y at the bottom
     * edge, 32 centres on the 220-pixel screen. With 20 the node is centred on x with its bottom
     * at y.
     */
    private static void alignNode(int[] pool, int node, int x, int y, int alignment) {
        int nodeX = pool[node + 1];
        int nodeY = pool[node + 2];
        int width = pool[node + 7];
        int height = pool[node + 8];
        switch (alignment & 7) {
            case 2:
                nodeX = x - width;
                break;
            case 4:
                nodeX = x - (width >> 1);
                break;
            default:
                break;
        }
        switch (alignment & 0x38) {
            case 16:
                nodeY = y - height;
                break;
            case 32:
                nodeY = 220 - height >> 1;
                break;
            default:
                break;
        }
        pool[node + 1] = nodeX;
        pool[node + 2] = nodeY;
    }

    /**
     * Loads the image item and appends a node of the given type; returns -1 for a negative image
     * id.
     */
    private static int addImage(int[] pool, int image, int type, int layer) {
        if (image < 0) {
            return -1;
        }
        loadItem(image, 0);
        int node = allocateNode(pool, type);
        pool[node + 6] = image;
        switch (type) {
            case 852256:
                pool[node] = 852256;
                pool[node + 4] = layer;
                // Image ids index itemTable directly. For this type the width is the high half of
                // [image + 4] and the height the high half of [image + 6]. For 917761 and 917762,
                // [image + 4] holds the width in its low half and the height in its high half.
                pool[node + 7] = itemTable[image + 4] >> 16;
                pool[node + 8] = itemTable[image + 6] >> 16;
                pool[node + 11] = itemTable[image + 7];
                break;
            case 917761:
            case 917762:
                pool[node] = type;
                pool[node + 4] = layer;
                pool[node + 7] = itemTable[image + 4] & 0xffff;
                pool[node + 8] = itemTable[image + 4] >> 16;
                pool[node + 12] = itemTable[image + 5];
                pool[node + 13] = itemTable[image + 7];
                pool[node + 10] = 256;
                break;
            default:
                break;
        }
        return node;
    }

    public static int subMode;
    public static int frameCount;
    public static int loadStep;
    public static int cycleStep;
    public static boolean gameUpdated;
    public static int offsetX;
    public static int offsetY;
    public static final int[] menuTargets;
    public static int[] titleLayout;
    public static int[] gameLayout;
    public static int[] loadingLayout;
    public static int contentHeight;
    public static int viewHeight;
    public static int scrollTarget;
    public static int scrollPos;
    public static int scrollHoldTimer;
    public static int titleNode;
    public static int slideTimer;
    public static int marqueeTimer;
    public static byte[] angleData;
    public static Image backBuffer;
    public static int speedNeedleX;
    public static int speedNeedleY;
    public static int averageNeedleX;
    public static int averageNeedleY;
    public boolean unsupportedWidth;
    public String widthMessage;
    public String[] widthMessageLines;
    public static int elapsedTime;
    public static int heldKeyAccum;
    public static int pressedKeyAccum;
    public static boolean justChangeState;
    public static boolean selectionChanged;
    public boolean titleShown;
    public boolean waitStarted;
    public static int[] overlayLayout;
    public static int[][] tableData;
    public static boolean startAnimAtEnable;
    public static boolean isShowOldMenu;
    public int menuDepth;
    public long stateTime;

    // Resets progress to its defaults; vehicles 0 and 1 keep their unlock flags.
    private void resetProgress()
    {
        for (int i = 0; i < bestValues.length; i++)
        {
            // Speed levels (type 0) start at -1, time levels at 32767.
            bestValues[i] = (short)((levelTable[i * 10 + 0] & 0x07) == 0 ? -1 : 32767);
        }
        // Vehicles 0 and 1 keep their unlock flags; vehicles 2 to 5 are unlocked.
        boolean vehicle0Unlocked = vehicleUnlocked[0];
        boolean vehicle1Unlocked = vehicleUnlocked[1];
        for (int i = 0; i < 6; i++)
        {
            vehicleUnlocked[i] = true;
        }
        vehicleUnlocked[0] = vehicle0Unlocked;
        vehicleUnlocked[1] = vehicle1Unlocked;
        thirdModeUnlocked = false;
        if (languageCodes != null)
        {
            byte[] b = instance.midlet.getBlob(4);
            // The first byte of blob 4 is the saved language index; with none saved the units stay.
            if (b != null)
            {
                useMph = languageCodes[b[0]].equals("en");
            }
        }
        // Turns option 2 on, the option that vibrates when enabled.
        midlet.setOption(2, 1);
    }

    /**
     * With an unsupported width, a white screen with the centred message replaces the game.
     * Otherwise activeScene is drawn, except gameLayout before gameUpdated is set.
     */
    private synchronized void paintFrame(Graphics g)
    {
        if (unsupportedWidth)
        {
            g.setClip(0, 0, 500, 500);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);

            if (widthMessageLines != null)
            {
                int y = (getHeight() - widthMessageLines.length * g.getFont().getHeight()) / 2;
                for (int j = 0; j < widthMessageLines.length; j++)
                {
                    g.drawString(widthMessageLines[j], getWidth() / 2, y + j * g.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
                }
            }
            g.clipRect(0, 0, getWidth(), getHeight());
            return;
        }
        if (g == null)
        {
            return;
        }
        if (activeScene != null && (activeScene != gameLayout || gameUpdated))
        {
            drawDisplayList(g, activeScene);
        }
        if (overlayLayout != null)
        {
            startAnimAtEnable = false;
            isShowOldMenu = false;
        }
    }

    private void loadWidthMessage()
    {
        widthMessage = getText(402);
        widthMessageLines = MainMidlet.splitLines(widthMessage);
    }

    // Only the 176-pixel-wide layout is supported; any other width shows a message instead.
    public final void sizeChanged(int width, int height)
    {
        if (width != 176)
        {
            unsupportedWidth = true;
            loadWidthMessage();
        }
        else
        {
            unsupportedWidth = false;
        }
    }

    /**
     * Draws the custom nodes: -4 back buffer, -2 gauge and needles, -1 the road, -3 the mini map.
     * After the switch the area below y 220 is blacked out.
     */
    private void drawCustomNode(Graphics g, int x, int y, int type)
    {
        switch (type)
        {
            case -4:
                if (backBuffer != null)
                {
                    g.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case -2:
                // The gauge is drawn up and left of (x, y); needles start from the pivot inside
                // it.
                int pivotX = x + needlePivotX - gaugeImage.getWidth();
                int pivotY = y + needlePivotY - gaugeImage.getHeight();
                g.drawImage(gaugeImage, x - gaugeImage.getWidth(), y - gaugeImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                if (scoringType == 0)
                {
                    // For average-speed levels, a green target needle and a blue average needle.
                    g.setColor(0x01E97F);
                    g.drawLine(pivotX, pivotY, pivotX + targetNeedleX, pivotY + targetNeedleY);
                    g.setColor(0x016EE9);
                    g.drawLine(pivotX, pivotY, pivotX + averageNeedleX, pivotY + averageNeedleY);
                }
                // The speed needle is three lines in needleColor over a two-line outline.
                g.setColor(needleOutlineColor);
                g.drawLine(pivotX - 1, pivotY, pivotX + speedNeedleX, pivotY + speedNeedleY + 1);
                g.drawLine(pivotX, pivotY + 1, pivotX + speedNeedleX, pivotY + speedNeedleY + 1);
                g.setColor(needleColor);
                g.drawLine(pivotX, pivotY, pivotX + speedNeedleX, pivotY + speedNeedleY);
                g.drawLine(pivotX + 1, pivotY, pivotX + speedNeedleX, pivotY + speedNeedleY);
                g.drawLine(pivotX, pivotY - 1, pivotX + speedNeedleX, pivotY + speedNeedleY);
                break;

            case -1:
                drawBackground(g);
                g.setColor(0x000000);
                g.fillRect(0, 220, 176, 300);
                break;

            default:
                break;
        }
        if (type == -3)
        {
            g.setColor(0x1E1E2A);
            g.fillRect(clipX, clipY, clipWidth, clipHeight);
            int tileY = y;
            // Tiles are reloaded only when the position changes; lastMapY holds the last y.
            if (x != lastMapX || y != lastMapY)
            {
                // Load the 5x9 tiles that intersect the clip area and drop the others.
                if (cachedImages != null)
                {
                    // Tiles are 88 by 34 pixels; a tile is kept while it overlaps the map clip and
                    // dropped otherwise.
                    for (int row = 0; row < 9; row++)
                    {
                        int tileX = x;
                        for (int col = 0; col < 5; col++)
                        {
                            if (tileX + 88 >= clipX && tileX <= clipX + clipWidth && tileY + 34
                                    >= clipY && tileY <= clipY + clipHeight)
                            {
                                if (cachedImages[col][row] == null)
                                {
                                    try
                                    {
                                        cachedImages[col][row] = MainMidlet.loadImage(mapTileIds[row * 5 + col]);
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                }
                            }
                            else
                            {
                                cachedImages[col][row] = null;
                            }
                            tileX += 88;
                        }
                        tileY += 34;
                    }
                }
                lastMapX = x;
                lastMapY = y;
            }
            int drawY = y;
            if (cachedImages != null)
            {
                for (int row = 0; row < 9; row++)
                {
                    int drawX = x;
                    for (int col = 0; col < 5; col++)
                    {
                        if (cachedImages[col][row] != null)
                        {
                            g.drawImage(cachedImages[col][row], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                        drawX += 88;
                    }
                    drawY += 34;
                }
            }
            g.setColor(0, 255, 0);
            // Each level has two angle bytes, one per map marker (start, finish), each scaled by 1024.
            int angle1 = (angleData[(currentLevel << 1) + 0] & 0xff) << 10;
            int angle2 = (angleData[(currentLevel << 1) + 1] & 0xff) << 10;
            computeSinCos(angle1);
            // A 6-pixel marker line centred on the start point, along its angle.
            int dx = sinAngle * 3 >> 16;
            // The cosine is negated because screen y grows downward; the segment is centred on the
            // marker point.
            int dy = -(cosAngle * 3) >> 16;
            g.drawLine(x + startMarkerX - dx, y + startMarkerY - dy, x + startMarkerX + dx, y + startMarkerY + dy);
            computeSinCos(angle2);
            dx = sinAngle * 3 >> 16;
            dy = -(cosAngle * 3) >> 16;
            g.drawLine(x + finishMarkerX - dx, y + finishMarkerY - dy, x + finishMarkerX + dx, y + finishMarkerY + dy);
        }
        g.setColor(0x000000);
        g.fillRect(0, 220, 176, 300);
    }

    // Accumulates elapsed time and keys, then runs the logic in fixed 40 ms steps.
    private synchronized void advanceClock(long elapsedMs, int command, long newHeldKeys, long newPressedKeys)
    {
        if (unsupportedWidth)
        {
            return;
        }

        elapsedTime = (int)(elapsedTime + elapsedMs);

        // Under 40 ms the keys are collected for the next step.
        if (elapsedTime < 40)
        {
            heldKeyAccum = (int)(heldKeyAccum | newHeldKeys);
            pressedKeyAccum = (int)(pressedKeyAccum | newPressedKeys);
        }
        else
        {
            long heldKeys = newHeldKeys | heldKeyAccum;
            long pressedKeys = newPressedKeys | pressedKeyAccum;
            heldKeyAccum = 0;
            pressedKeyAccum = 0;

            // The first pass always runs; the second runs only while justChangeState is still
            // true: a state change requested by the first clears it (onStateRequested), so the old state
            // does not run twice before the new one is applied.
            int nTick = 0;
            justChangeState = true;
            do
            {
                // Whole 40 ms chunks are consumed; beyond the second, chunks pass without running,
                // so at most two steps run per frame.
                elapsedTime -= 40;
                if (nTick == 0 || justChangeState && nTick <= 1)
                {
                    procCommands(40, command, heldKeys, pressedKeys);
                    // A press counts in the first step only.
                    pressedKeys = 0L;
                }
                nTick++;
            }
            while (elapsedTime >= 40);
        }
        frameCounter++;
    }

    /**
     * Runs one 40 ms step by state group (0 boot and title, 4096 menu, 8192 race) and phase (0
     * entering, 268435456 loading, 536870912 running).
     */
    private void procCommands(long stepMs, int flag, long heldKeys, long pressedKeys)
    {
        int eventType = flag & 0xf0000000;
        int eventGroup = flag & 0xf000;
        int eventCode = flag & 0xfff;
        // While cycleStep is active during loading, the bar cycles in steps of 10 percent.
        if (cycleStep != -1 && eventType == 268435456)
        {
            cycleStep = (cycleStep + 1) % 11;
            setLoadingProgress(cycleStep * 10);
            return;
        }
        // In menus, cheat bits 1 and 2 unlock vehicles.
        if (eventGroup == 4096)
        {
            // cheatBits & 2 unlocks vehicle 1 and cheatBits & 1 unlocks vehicle 0, each only on
            // menu 536; menu 536 is entered again at the same depth so the new state shows.
            if ((cheatBits & 2) != 0 && currMenuID == 536)
            {
                vehicleUnlocked[1] = true;
                settingsChanged = true;
                menuDepth--;
                openMenu(currMenuID);
            }
            if ((cheatBits & 1) != 0 && currMenuID == 536)
            {
                vehicleUnlocked[0] = true;
                settingsChanged = true;
                menuDepth--;
                openMenu(currMenuID);
            }
            cheatBits = 0;
        }
        else if (eventCode == 0 && (cheatBits & 0x7c) != 0)
        {
            // With state code 0, as in the race, cheat bits 4..64 force a race result.
            forcedResult = true;
        }
        switch (eventGroup)
        {
            case 0:
                switch (eventCode | eventType)
                {
                    case 0:
                        // Boot: load section -1 on the loader thread.
                        beginLoad(-1);
                        return;
                    case 2:
                        // Title: layout 223 the first time, 222 after.
                        resetScene(titleLayout, 0, true);
                        loadLayout(titleLayout, !titleShown ? 223 : 222);
                        stateTime = 0L;
                        activeScene = titleLayout;
                        setRunningPhase();
                        return;
                    case 4:
                        // State 4 loads section -2, which starts the menu music.
                        beginLoad(-2);
                        return;
                    case 536870912:
                    {
                        // Language codes are stored as two characters packed into one short.
                        short[] codes = MainMidlet.loadShortArray(212);
                        // Boot done: language codes; menu 196 when a language is saved, otherwise
                        // language menu 164.
                        languageCodes = new String[codes.length];
                        for (int i = 0; i < codes.length; i++)
                        {
                            char[] chars = {(char)((codes[i] & 0xff00) >> 8), (char)(codes[i] & 0xff)};
                            languageCodes[i] = new String(chars);
                        }
                        languageImages = MainMidlet.loadIntArray(177);
                        byte[] saved = instance.midlet.getBlob(4);
                        byte language = saved == null ? -1 : saved[0];
                        if (language >= 0)
                        {
                            setLanguage(language, false);
                            openMenu(196);
                            return;
                        }
                        openMenu(164);
                        return;
                    }
                    case 536870914:
                        // Each title shows for 3 s; the second leads to state 4.
                        if (stateTime > 3000)
                        {
                            if (titleShown)
                            {
                                changeState(4);
                                return;
                            }
                            titleShown = true;
                            changeState(2);
                        }
                        return;
                    case 536870916:
                        if (stateTime > 3000)
                        {
                            // After 3 s in state 4, the vehicle menu 536 opens.
                            openMenu(536);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4096:
                if (currMenuID == 228)
                {
                    // Screen 228 quits the application 6 s after it first runs.
                    if (waitStarted && stateTime > 6000)
                    {
                        quitApp();
                    }
                    else if (!waitStarted)
                    {
                        stateTime = 0L;
                        waitStarted = true;
                    }
                }
                switch (eventType)
                {
                    case 0:
                        // Entering one of these menus with unsaved progress first runs load
                        // section 2, which saves and then enters the menu again.
                        if (settingsChanged && (currMenuID == 536 || currMenuID == 392 || currMenuID == 428 || currMenuID == 456 || currMenuID == 48))
                        {
                            beginLoad(2);
                            break;
                        }
                        // Builds the menu page and starts its running phase.
                        buildScreen(currMenuID, menuData);
                        setRunningPhase();
                        break;
                    case 536870912:
                    {
                        if (marqueeTimer != -1)
                        {
                            // Slide over-long text back and forth in a 3.5 second cycle.
                            int textOverflow;
                            if ((currMenuID == 340 || currMenuID == 304) && (textOverflow = layoutBuffer[layoutNodes[14] + 7] - layoutBuffer[layoutNodes[13] + 7]) > 0)
                            {
                                // A 3500 ms cycle: 1 s at the start, 1.5 s sliding by the
                                // overflow, 1 s at the end. With overflow 60 the title slides from
                                // 9 to -51.
                                int phase = marqueeTimer % 3500;
                                int offset = 29;
                                if (phase >= 1000)
                                {
                                    if (phase < 2500)
                                    {
                                        offset = 29 - (phase - 1000) * textOverflow / 1500;
                                    }
                                    else
                                    {
                                        offset = 29 - textOverflow;
                                    }
                                }
                                layoutBuffer[layoutNodes[14] + 1] = offset;
                            }
                            int overflow = layoutBuffer[titleNode + 7] - layoutBuffer[titleNode - 10 + 7] + 5;
                            if (overflow > 0)
                            {
                                int phase = marqueeTimer % 3500;
                                int offset = 9;
                                if (phase >= 1000)
                                {
                                    if (phase < 2500)
                                    {
                                        offset = 9 - (phase - 1000) * overflow / 1500;
                                    }
                                    else
                                    {
                                        offset = 9 - overflow;
                                    }
                                }
                                layoutBuffer[titleNode + 1] = offset;
                            }
                            marqueeTimer = (int)(marqueeTimer + stepMs);
                        }
                        int menuFlags = menuData[1];
                        // Level page: LEFT/4 or RIGHT/6 step through the mode's levels to the next
                        // for the selected vehicle, then rebuild the page.
                        if ((menuFlags & 0x40000) != 0 && (pressedKeys & 0x30050L) != 0L)
                        {
                            int groupStart = 0;
                            for (int i = 0; i < gameMode; i++)
                            {
                                groupStart += levelsPerMode[i];
                            }
                            do
                            {
                                if ((pressedKeys & 0x10010L) != 0L)
                                {
                                    currentLevel = groupStart + (currentLevel - groupStart + levelsPerMode[gameMode] - 1) % levelsPerMode[gameMode];
                                }
                                else
                                {
                                    currentLevel = groupStart + (currentLevel - groupStart + 1) % levelsPerMode[gameMode];
                                }
                            }
                            while (levelTable[currentLevel * 10 + 7] != selectedVehicle);
                            menuDepth--;
                            openMenu(gameMode == 0 ? 304 : 340);
                        }
                        if ((menuFlags & 0x10000000) != 0)
                        {
                            int previous = selectedIndex;
                            // FIRE or 5 follows the selected item.
                            if ((pressedKeys & 0x100020L) != 0L)
                            {
                                runCommand(1048576);
                                return;
                            }
                            // Skip items that have no nodes.
                            for (int retry = 1; retry != 0; retry = menuData[4 + selectedIndex * 4 + 2] == -1 ? 1 : 0)
                            {
                                // UP/2 and DOWN/8 move the selection, wrapping at the item count.
                                if ((pressedKeys & 0x40004L) != 0L)
                                {
                                    selectedIndex = (selectedIndex + menuData[2] - 1) % menuData[2];
                                    selectionChanged = true;
                                }
                                else if ((pressedKeys & 0x80100L) != 0L)
                                {
                                    selectedIndex = (selectedIndex + 1) % menuData[2];
                                    selectionChanged = true;
                                }
                            }
                            if (selectionChanged && currMenuID == 164)
                            {
                                // On the language menu the soft key text follows the selection.
                                setNodeText(layoutBuffer, softKeyNodes[1], getText(215 + selectedIndex), -1);
                            }
                            if (selectionChanged || (pressedKeys & 0x100020L) != 0L)
                            {
                                // Restore the colours of the previously selected item.
                                int slot = 4 + previous * 4;
                                int itemRef = menuData[slot + 2];
                                int itemCount = itemRef >> 24;
                                // Rows with 3 trailing nodes (toggles, locked mode 2, vehicle
                                // rows) recolour a second text node too.
                                int tailCount = (menuData[slot + 1] & 0x4000) == 0 && (menuData[slot + 3] != 1073743618 || thirdModeUnlocked)
                                        && (menuData[slot + 0] <= -146 || menuData[slot + 0] > -140) ? 2 : 3;
                                int node = itemRef & 0xffffff;
                                for (int i = 0; i < itemCount - tailCount; i++)
                                {
                                    node += layoutBuffer[node] >> 16;
                                }
                                layoutBuffer[node + 9] = 0x999999;
                                int textNode = node + (layoutBuffer[node] >> 16);
                                layoutBuffer[textNode + 10] = 1;
                                layoutBuffer[textNode + 9] = 0;
                                if (tailCount == 3)
                                {
                                    layoutBuffer[textNode + 14 + 10] = 1;
                                    layoutBuffer[textNode + 14 + 9] = 0;
                                }
                                // Highlight the newly selected item.
                                int newSlot = 4 + selectedIndex * 4;
                                int newItemRef = menuData[newSlot + 2];
                                int newItemCount = newItemRef >> 24;
                                int newTailCount = (menuData[newSlot + 1] & 0x4000) == 0 && (menuData[newSlot + 3] != 1073743618 || thirdModeUnlocked)
                                        && (menuData[newSlot + 0] <= -146 || menuData[newSlot + 0] > -140) ? 2 : 3;
                                int newNode = newItemRef & 0xffffff;
                                for (int i = 0; i < newItemCount - newTailCount; i++)
                                {
                                    newNode += layoutBuffer[newNode] >> 16;
                                }
                                // Selected rows get grey 0x666666, font 611 and white text; others
                                // grey 0x999999, font 1 and black.
                                layoutBuffer[newNode + 9] = 0x666666;
                                int newTextNode = newNode + (layoutBuffer[newNode] >> 16);
                                layoutBuffer[newTextNode + 10] = 611;
                                layoutBuffer[newTextNode + 9] = 0xFFFFFF;
                                if (newTailCount == 3)
                                {
                                    layoutBuffer[newTextNode + 14 + 10] = 611;
                                    layoutBuffer[newTextNode + 14 + 9] = 0xFFFFFF;
                                }
                                selectionChanged = false;
                                // Scrolls so the selected row sits in the middle of the view.
                                scrollTarget += layoutBuffer[newTextNode + 2] + (layoutBuffer[newTextNode + 8] >> 1) - (viewHeight >> 1) << 8;
                            }
                        }
                        else if ((menuFlags & 0x20000000) != 0)
                        {
                            // Text pages: FIRE runs soft key 1; UP/DOWN scroll 500 per step and
                            // pause auto scroll for 2 s; after that it scrolls 187 per step.
                            if ((pressedKeys & 0x100020L) != 0L)
                            {
                                triggerAction(1);
                            }
                            else if ((heldKeys & 0x40004L) != 0L)
                            {
                                scrollTarget -= 500;
                                scrollHoldTimer = 2000;
                            }
                            else if ((heldKeys & 0x80100L) != 0L)
                            {
                                scrollTarget += 500;
                                scrollHoldTimer = 2000;
                            }
                            else
                            {
                                scrollHoldTimer = (int)(scrollHoldTimer - stepMs);
                                if (scrollHoldTimer < 0)
                                {
                                    scrollHoldTimer = 0;
                                    scrollTarget += 187;
                                }
                            }
                        }
                        if (contentHeight - 3 > viewHeight)
                        {
                            // Scroll positions are kept in 8-bit fixed point.
                            if (scrollTarget < 0)
                            {
                                scrollTarget = 0;
                            }
                            else if (scrollTarget > contentHeight - viewHeight << 8)
                            {
                                scrollTarget = contentHeight - viewHeight << 8;
                            }
                            // Item nodes move by the whole-pixel change; the scroll thumb then
                            // follows.
                            int delta = scrollTarget - scrollPos >> 8;
                            if (delta != 0)
                            {
                                for (int item = 0; item < menuData[2]; item++)
                                {
                                    int itemRef = menuData[4 + item * 4 + 2];
                                    if (itemRef != -1)
                                    {
                                        int count = itemRef >> 24;
                                        int node = itemRef & 0xffffff;
                                        for (int i = 0; i < count; i++)
                                        {
                                            layoutBuffer[node + 2] -= delta;
                                            node += layoutBuffer[node] >> 16;
                                        }
                                    }
                                }
                                // The thumb node slot depends on which frame layout the page uses.
                                int bar = 13;
                                if ((menuFlags & 0x20000) != 0)
                                {
                                    bar = 12;
                                }
                                if ((menuFlags & 0x40000) != 0)
                                {
                                    bar = 20;
                                }
                                int trackTop = layoutBuffer[layoutNodes[bar - 4] + 2] + layoutBuffer[layoutNodes[bar - 4] + 8];
                                layoutBuffer[layoutNodes[bar] + 2] = trackTop + 1
                                        + (layoutBuffer[layoutNodes[bar - 3] + 2] - trackTop - layoutBuffer[layoutNodes[bar] + 8] - 2) * scrollTarget / (contentHeight - viewHeight << 8);
                                scrollPos += delta << 8;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 8192:
                switch (eventType)
                {
                    case 0:
                    {
                        resetMenuState();
                        // A negative target needs no loading, so the state goes straight to its
                        // running phase.
                        int target = menuTargets[eventCode];
                        if (target >= 0)
                        {
                            buildLoadingScreen(loadingLayout, true, 106, 0x003399, 0xFFFFFF);
                            beginLoad(target);
                            break;
                        }
                        setRunningPhase();
                        break;
                    }
                    case 536870912:
                        // Race step, then the queued race music starts.
                        updateRace(stepMs, flag, heldKeys, pressedKeys);
                        gameUpdated = true;
                        if (raceMusicPending)
                        {
                            instance.playSound(0, raceMusicId, -1, true);
                            raceMusicPending = false;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (eventType == 536870912 && eventGroup == 8192 && softKeyNodes != null)
        {
            // After 3 seconds, slide the six nodes by one node height per second.
            if (slideTimer < 5000)
            {
                int before = slideTimer - 3000;
                if (before < 0)
                {
                    before = 0;
                }
                slideTimer = (int)(slideTimer + stepMs);
                int after = slideTimer - 3000;
                if (after < 0)
                {
                    after = 0;
                }
                int height = activeScene[softKeyNodes[0] + 8];
                int step = after * height / 1000 - before * height / 1000;
                if (step != 0)
                {
                    for (int i = 0; i < 6; i++)
                    {
                        activeScene[softKeyNodes[i] + 2] += step;
                    }
                }
            }
        }
        else
        {
            slideTimer = (int)(slideTimer + stepMs);
        }
    }

    /**
     * Builds a progress bar (background, frame, bar of width 0) in pool at barY and makes it the
     * active scene; setLoadingProgress widens the bar node.
     */
    private static void buildLoadingScreen(int pool[], boolean clear, int barY, int barColor, int bgColor)
    {
        if (clear)
        {
            resetScene(pool, 0, false);
        }

        // A bgColor of -1 leaves out the full-screen background block.
        if (bgColor != -1)
        {
            addClipNode(pool, 0, 0, 0, 176, 220, 1);
            addRectNode(pool, 0, 0, 0, 176, 220, bgColor, 1);
        }

        addRectNode(pool, 57, barY - 2, 0, 61, 11, 0x000000, 3);
        addRectNode(pool, 58, barY - 1, 0, 60, 10, 0xFFFFFF, 1);

        progressBarNode = addRectNode(pool, 59, barY, 0, 0, 8, barColor, 1);

        activeScene = pool;
    }

    public static int status;
    public static int statusExtra;
    public static int[] statusValues;
    public static boolean firstVisitHandled;
    public static int menuBase;
    public static int emptyMarker;
    public static int valueBoxWidth;

    /**
     * Builds a menu page from definition into layoutBuffer after menuBase: a frame layout (231,
     * 233 or 232 by flags), then rows for the entries, then the soft key overlay.
     */
    private void buildScreen(int screen, int[] definition) {
        int menuFlags = definition[1];
        initMenu();
        resetScene(layoutBuffer, menuBase, false);
        int layoutId = 231;
        int panelSlot = 14;
        titleNode = 6;
        if ((menuFlags & 0x20000) != 0) {
            layoutId = 233;
            panelSlot = 13;
            titleNode = 5;
        }
        if ((menuFlags & 0x40000) != 0) {
            layoutId = 232;
            panelSlot = 21;
            titleNode = 6;
        }
        // The frame layout's named nodes give the panel, title and scroll bar.
        layoutNodes = loadLayout(layoutBuffer, layoutId);
        contentHeight = 0;
        scrollTarget = 0;
        scrollPos = 0;
        scrollHoldTimer = 3000;
        // titleNode held a slot in layoutNodes until now; from here it is the node itself.
        titleNode = layoutNodes[titleNode];
        int rank;
        // Only layout 232 shows a medal colour; rank 3 (no medal) leaves the marker unchanged.
        if (layoutId == 232 && (rank = rankOf(currentLevel, emptyMarker)) != 3) {
            // Medal colour from table 230 by rank.
            layoutBuffer[layoutNodes[10] + 9] = MainMidlet.loadIntArray(230)[rank];
            layoutBuffer[layoutNodes[9] + 4] = 1;
        }
        if ((menuFlags & 0x30000000) != 0) {
            setNodeText(layoutBuffer, titleNode, getText(menuData[0]), -1);
            int groupNode = -1;
            int lineHeight = getLineHeight(1);
            int sideBottom = 0;
            int y = -2;
            // menu entries are stored four ints each, starting at index 4
            for (int entry = 0; entry < menuData[2]; entry++) {
                int base = 4 + entry * 4;
                // The top byte counts the row's nodes and rises by 16777216 per node added, so
                // scrolling and highlighting can walk them.
                menuData[base + 2] = layoutBuffer[0] | 0x1000000;
                y += 2;
                if (groupNode == -1) {
                    groupNode = layoutBuffer[0];
                    // A group starts with a white panel whose height is set when the group ends.
                    addRectNode(layoutBuffer, 0, y, layoutNodes[panelSlot], 157, 0, 16777215, 1);
                    y += 2;
                    menuData[base + 2] += 16777216;
                }
                int entryNode = layoutBuffer[0];
                int kind;
                if ((kind = menuData[base + 1] & 0xfff) != 0) {
                    int valueX = 155 - valueBoxWidth - 9;
                    // Kinds 150..152 show the level's medal targets with colour swatches from
                    // table 230.
                    if (kind >= 150 && kind <= 152) {
                        int valueIndex;
                        if ((valueIndex = kind - 150) != 0) {
                            y -= 2;
                        }
                        addRectNode(layoutBuffer, valueX, y, layoutNodes[panelSlot], 9, lineHeight, MainMidlet.loadIntArray(230)[valueIndex], 1);
                        addRectNode(layoutBuffer, valueX + 9, y, layoutNodes[panelSlot], valueBoxWidth, lineHeight, 10066329, 1);
                        addText(layoutBuffer, valueX + 9 + (valueBoxWidth >> 1), y, layoutNodes[panelSlot],
                                formatValue(levelTable[currentLevel * 10 + 1 + valueIndex], levelTable[currentLevel * 10 + 0] & 7), 0, 1,
                                Graphics.TOP | Graphics.HCENTER, 1, 0);
                        menuData[base + 2] += 33554432;
                        y += lineHeight;
                        if (valueIndex != 2) {
                            y++;
                        } else {
                            layoutBuffer[groupNode + 7] = valueX + 9 + valueBoxWidth + 2;
                        }
                    } else if (kind == 160) {
                        // Kinds 160, 170 and 171 show a label and value panel: level target, best,
                        // or previous best and result.
                        drawPanel(panelSlot, y, lineHeight, 1, 0, 10066329, 243, formatValue(levelTable[currentLevel * 10 + 1], 1));
                        menuData[base + 2] += 50331648;
                        y += lineHeight - 1;
                    } else if (kind == 170) {
                        drawPanel(panelSlot, y, lineHeight, 1, 0, 10066329, 240, formatValue(bestValues[currentLevel], levelTable[currentLevel * 10 + 0] & 7));
                        menuData[base + 2] += 50331648;
                        y += lineHeight;
                    } else if (kind == 171) {
                        drawPanel(panelSlot, y, lineHeight, 1, 0, 10066329, 242, formatValue(previousBest, levelTable[currentLevel * 10 + 0] & 7));
                        int nextY = y + (lineHeight + 1);
                        drawPanel(panelSlot, nextY, lineHeight, 611, 16777215, 6710886, 241, formatValue(resultValue, levelTable[currentLevel * 10 + 0] & 7));
                        menuData[base + 2] += 117440512;
                        y = nextY + lineHeight;
                    }
                    // Kind 100 shows the vehicle image centred; kind 101 the level image at the
                    // left with the group panel beside it.
                    if (kind == 100) {
                        addImage(layoutBuffer, MainMidlet.loadIntArray(206)[selectedVehicle], 917761, 1);
                        layoutBuffer[entryNode + 1] = 149 - layoutBuffer[entryNode + 7] >> 1;
                        layoutBuffer[entryNode + 2] = y;
                        y += layoutBuffer[entryNode + 8];
                    }
                    if (kind == 101) {
                        addImage(layoutBuffer, MainMidlet.loadIntArray(199)[levelTable[currentLevel * 10 + 6]], 917761, 1);
                        layoutBuffer[entryNode + 1] = 2;
                        layoutBuffer[entryNode + 2] = y;
                        sideBottom = y + layoutBuffer[entryNode + 8];
                        y -= 2;
                        layoutBuffer[groupNode + 7] = layoutBuffer[entryNode + 7] + 4;
                    }
                    layoutBuffer[entryNode + 5] = layoutNodes[panelSlot];
                } else {
                    String label;
                    if ((label = getText(menuData[base + 0])) != null) {
                        int vehicle = -1;
                        int maxWidth = 149;
                        // Labels -140 to -145 are vehicle entries; -140 - label maps them to
                        // vehicleMenuMap 0..5, and the label width leaves room for a count like
                        // " 8/8".
                        if (menuData[base + 0] > -146 && menuData[base + 0] <= -140) {
                            // Vehicle rows cap the label width to leave room for the medal count.
                            vehicle = vehicleMenuMap[-140 - menuData[base + 0]];
                            maxWidth = 149 - textWidth(1, " 8/8");
                        }
                        if ((menuFlags & 0x10000000) != 0) {
                            addRectNode(layoutBuffer, 2, y, layoutNodes[panelSlot], 153, lineHeight, 10066329, 1);
                            menuData[base + 2] += 16777216;
                        }
                        int textNode = addText(layoutBuffer, 4, y, layoutNodes[panelSlot], label, 0, 1, Graphics.TOP | Graphics.LEFT, 1, maxWidth);
                        if ((menuFlags & 0x10000000) != 0) {
                            layoutBuffer[entryNode + 8] = layoutBuffer[entryNode + 10 + 8] + 1;
                        }
                        int showLock = 0;
                        if ((menuData[base + 1] & 0x4000) != 0) {
                            addText(layoutBuffer, 153, y, layoutNodes[panelSlot], getText(225), 0, 1, Graphics.TOP | Graphics.RIGHT, 1, 0);
                            menuData[base + 2] += 16777216;
                            updateToggleLabel(entry);
                        } else if (menuData[base + 0] > -146 && menuData[base + 0] <= -140) {
                            // Unlocked vehicles show medals won over levels for that vehicle in
                            // the mode; locked ones get text 286 and a lock.
                            if (vehicleUnlocked[vehicle]) {
                                int total = 0;
                                int done = 0;
                                int groupStart = 0;
                                for (int group = 0; group < gameMode; group++) {
                                    groupStart += levelsPerMode[group];
                                }
                                for (int offset = 0; offset < levelsPerMode[gameMode]; offset++) {
                                    if (levelTable[(groupStart + offset) * 10 + 7] == vehicle) {
                                        total++;
                                        // A rank below 3 (a medal) counts as done.
                                        if (rankOf(groupStart + offset, emptyMarker) < 3) {
                                            done++;
                                        }
                                    }
                                }
                                String progress;
                                if (gameMode != 2) {
                                    progress = new StringBuffer().append(done).append("/")
                                            .append(total).toString();
                                } else {
                                    progress = " ";
                                }
                                addText(layoutBuffer, 153, y + layoutBuffer[entryNode + 8] - lineHeight, layoutNodes[panelSlot], progress, 0, 1, Graphics.TOP | Graphics.RIGHT, 1, 0);
                                menuData[base + 2] += 16777216;
                            } else {
                                showLock = 1;
                                appendText(layoutBuffer, textNode, getText(286), maxWidth);
                            }
                        }
                        // The third-mode item shows a lock until thirdModeUnlocked is set.
                        if (menuData[base + 3] == 1073743618 && !thirdModeUnlocked) {
                            showLock = 1;
                        }
                        if (showLock != 0) {
                            int lockNode = layoutBuffer[0];
                            addImage(layoutBuffer, 441, 917761, 1);
                            layoutBuffer[lockNode + 5] = layoutNodes[panelSlot];
                            layoutBuffer[lockNode + 1] = 153 - layoutBuffer[lockNode + 7];
                            layoutBuffer[lockNode + 2] = y + (layoutBuffer[entryNode + 8] - layoutBuffer[lockNode + 8] >> 1);
                            menuData[base + 2] += 16777216;
                        }
                        y += layoutBuffer[entryNode + 8];
                    } else {
                        // entry without text is hidden and skipped by the selection
                        menuData[base + 2] = -1;
                        y -= 2;
                        if (selectedIndex == entry) {
                            selectedIndex++;
                        }
                    }
                }
                if ((menuData[base + 1] & 0x1000) != 0 && sideBottom > y) {
                    y = sideBottom;
                }
                // The group panel ends at the last entry or at flag 0x2000.
                if (entry == menuData[2] - 1 || (menuData[base + 1] & 0x2000) != 0) {
                    y += 2;
                    layoutBuffer[groupNode + 8] = y - layoutBuffer[groupNode + 2];
                    groupNode = -1;
                }
            }
            contentHeight = y;
            viewHeight = layoutBuffer[layoutNodes[panelSlot] + 8];
            if (contentHeight - 3 <= viewHeight) {
                // content fits: hide the scroll bar nodes
                for (int node = 0; node < 5; node++) {
                    layoutBuffer[layoutNodes[panelSlot - 5 + node] + 4] &= ~1;
                }
            } else {
                // The scroll thumb height is scaled by viewHeight / contentHeight.
                layoutBuffer[layoutNodes[panelSlot - 1] + 8] = layoutBuffer[layoutNodes[panelSlot - 1] + 8] * viewHeight / contentHeight;
            }
        } else if (currMenuID == 228) {
            resetScene(layoutBuffer, 0, true);
            addClipNode(layoutBuffer, 0, 0, 0, 176, 220, 1);
            addRectNode(layoutBuffer, 0, 0, 0, 176, 220, 16777215, 1);
            int imageNode = addImage(layoutBuffer, 331, 917761, 1);
            layoutBuffer[imageNode + 1] = 176 - layoutBuffer[imageNode + 7] >> 1;
            layoutBuffer[imageNode + 2] = 220 - layoutBuffer[imageNode + 8] >> 1;
        }
        selectionChanged = true;
        marqueeTimer = 0;
        addClipNode(layoutBuffer, 0, 0, 0, 176, 220, 1);
        // Pages with neither of the low 2 flag bits get the soft key overlay.
        if ((menuFlags & 3) == 0) {
            slideTimer = 0;
            softKeyNodes = loadLayout(layoutBuffer, 225);
            if (screen == 228 && (((MIDlet) midlet).getAppProperty("HO-BuySetup") == null
                    || ((MIDlet) midlet).getAppProperty("HO-BuySetup").indexOf("exit") == -1)) {
                // On screen 228 without "exit" in HO-BuySetup, -1000 soft keys become -1 with
                // their commands cleared.
                if (buySetupState[4] == -1000) {
                    buySetupState[4] = -1;
                    buySetupState[6] = 0;
                    buySetupState[7] = 0;
                }
                if (buySetupState[8] == -1000) {
                    buySetupState[8] = -1;
                    buySetupState[10] = 0;
                    buySetupState[11] = 0;
                }
            }
            updateOverlay(layoutBuffer, false, false);
        }
        activeScene = layoutBuffer;
        // The vehicle menu plays sound 213 on its first visit.
        if (screen == 536 && !firstVisitHandled) {
            instance.playSound(0, 213, 1, false);
            firstVisitHandled = true;
        }
    }

    private boolean hasBuySetup() {
        if (((MIDlet) midlet).getAppProperty("HO-BuySetup") != null) {
            return true;
        }
        return false;
    }

    public static int screenWidth;
    public static int screenHeight;
    public static int cursorY;
    public static boolean needsRedraw;
    public static boolean needsLayout;
    public static final int[] colorValues;
    public static short[] shortTable;
    public static short[] shortOffsets;
    public static int scrollX;
    public static int scrollY;
    public static int scrollMax;
    public static boolean dragActive;
    public static boolean touchEnabled;
    public static int layoutX;
    public static int layoutY;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int marginLeft;
    public static int marginTop;
    public static int lineHeight;
    public static int textWidth;
    public static int textHeight;
    public static int fontHeight;
    public static Image[][] imageSets;
    public static byte[] resourceData;
    public static Image offscreenImage;
    public static int[][] intTables;

    // scenes
    public int[] selectionStack;

    // player list / sound queue
    public static final String[] soundExtensions;
    public static final String[] mimeTypes;
    private InputStream[] playerStreams;
    private int[] playerMimeIndex;
    private short[] playerUseCounts;
    private boolean[] playerLooping;
    private int prefetchedCount;
    private int bufferedBytes;
    public int volume;
    private int loopsRemaining;
    public int previousState;

    private long lastFrameTime;

    public boolean hidePending;

    // canvas / media
    public boolean hidden;
    private int loaderSection;

    // ── loader thread ───────────────────────────────────────
    public Thread loaderThread;
    public Object loaderLock;

    // ── input ───────────────────────────────────────────────
    // bit n is set when keyCodes[n] is held
    private static final int[] bitMasks = {0x00000001,
                                           0x00000002,
                                           0x00000004,
                                           0x00000008,
                                           0x00000010,
                                           0x00000020,
                                           0x00000040,
                                           0x00000080,
                                           0x00000100,
                                           0x00000200,
                                           0x00000400,
                                           0x00000800,
                                           0x00001000,
                                           0x00002000,
                                           0x00004000,
                                           0x00008000,
                                           0x00010000,
                                           0x00020000,
                                           0x00040000,
                                           0x00080000,
                                           0x00100000,
                                           0x00200000,
                                           0x00400000,
                                           0x00800000,
                                           0x01000000,
                                           0x02000000};
    private int[] keyCodes;

    public boolean loaderCancelled;
    private static int[] crcTable;
    // ──────────────────────────────────────────────────────────
    public int scoreA;
    public int scoreB;

    // Progress (best values, unlocked vehicles, units, third mode) is kept in settings blob 0.
    private static final int PROGRESS_SLOT = 0;
    // Load sections run by the loader thread: -1 boot, -2 menus, 1 race, 2 save progress.
    private static final int RACE_SECTION = 1;
    // Pile ids of the tables that no screen names: item table, level table, vehicle menu map.
    private static final int ITEM_TABLE = 240;
    private static final int LEVEL_TABLE = 241;
    private static final int VEHICLE_MENU_MAP = 242;
    // The menu tune, and the text page that the credits command opens.
    private static final int MENU_TUNE = 221;
    private static final int CREDITS_MENU = 652;

    // Kept by the MIDlet in settings blob -2 across starts.
    public int savedValue;

    static {
        playerState = new int[9];
        prevColumn = new int[12];
        levelsPerMode = new int[] {12, 6, 6};
        // Target digits: tens of minutes, minutes, tens of seconds, seconds.
        digitDivisors = new int[] {600, 60, 10, 1};
        // Race state code 0 loads the race.
        menuTargets = new int[] {RACE_SECTION};
        ghostData = new byte[1024];
        colorValues = new int[0];
        // Index 6 is the tone sequence, played through ToneControl.
        soundExtensions = new String[] {"mid", "wav", "amr", "mp3", "mmf", "spm", "jts"};
        mimeTypes = new String[] {"audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg", "application/vnd.smaf", "audio/sp-midi", "audio/x-tone-seq"};
        sqrtTable = new short[256];
        for (int i = 0; i < 256; i++) {
            // 16 * sqrt(i) for isqrt.
            sqrtTable[i] = (short) (16 * Math.sqrt(i));
        }
        // Quarter sine, 2048 steps to 90 degrees, read unsigned: 65536 is stored as 65535.
        sineTable = new short[2049];
        for (int i = 0; i <= 2048; i++) {
            sineTable[i] = (short) Math.min(65535, (int) (65536 * Math.sin(i * Math.PI / 4096) + 0.5));
        }
        // -1 keeps the loading bar from cycling.
        cycleStep = -1;
    }

    // Signature and IHDR (width, height, depth and CRC are filled in), then IEND.
    private static final byte[] pngHeader = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R',
            0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82};

    public GameCanvas(MainMidlet m) {
        super(false);
        midlet = m;
        instance = this;
        loaderLock = new Object();
        // Eight player slots for sounds.
        players = new Player[8];
        playerStreams = new InputStream[8];
        playerMimeIndex = new int[8];
        playerSoundIds = new short[8];
        playerUseCounts = new short[8];
        playerLooping = new boolean[8];
        // Digits 0-9, '*' and '#', two unused, the right (back) and left (select) soft keys,
        // then left, right, up, down and fire.
        keyCodes = new int[] {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, 0, -7, -6,
                getKeyCode(LEFT), getKeyCode(RIGHT), getKeyCode(UP), getKeyCode(DOWN), getKeyCode(FIRE)};
        // Menu and selection stacks hold 16 levels.
        menuStack = new int[16];
        selectionStack = new int[16];
        volume = 100;
        // initGame loads the first resource and the menu definitions.
        initGame();
        // The platform reports only later changes of the size, so the first one is checked here.
        sizeChanged(getWidth(), getHeight());
    }

    public void paint(Graphics g) {
        paintFrame(g);
    }

    // Runs on the loader thread; the state moves on to its running phase when this returns.
    private void loadSection(int section) {
        switch (section) {
            case -1:
                midlet.loadSettings();
                itemTable = MainMidlet.loadIntArray(ITEM_TABLE);
                levelTable = MainMidlet.loadShortArray(LEVEL_TABLE);
                vehicleMenuMap = MainMidlet.loadIntArray(VEHICLE_MENU_MAP);
                imageBank = new Image[64][];
                imageOffsets = new int[64][];
                fonts = new Font[16];
                fontChars = new String[16];
                fontCount = fontCharsCount = 0;
                titleLayout = new int[512];
                loadingLayout = new int[512];
                cachedImages = new Image[5][9];
                bestValues = new short[24];
                vehicleUnlocked = new boolean[6];
                // Width of the value boxes on the level and result pages.
                valueBoxWidth = 56;
                setLoadingProgress(50);
                // Progress comes from blob 0; a missing or bad record resets it.
                if (!loadState(PROGRESS_SLOT)) {
                    resetProgress();
                }
                break;
            case -2:
                startMenuMusic();
                break;
            case RACE_SECTION:
                // Race section: tables, the level, then the race scene replaces the loading bar.
                loadRaceTables();
                startLevel();
                markLevelLoaded();
                inRace = true;
                // The loading bar gives way to the race scene.
                activeScene = scene;
                break;
            case 2:
                saveProgress(PROGRESS_SLOT);
                settingsChanged = false;
                // Enters the menu again; this time it is built.
                changeState(flags & 0xffff);
                break;
            default:
                break;
        }
    }

    // The race tables that no screen names, each in its own pile (150 and up).
    private static void loadRaceTables() {
        vehicleStats = MainMidlet.loadIntArray(150);
        gaugeTable = MainMidlet.loadIntArray(151);
        vehicleSprites = MainMidlet.loadIntArray(152);
        vehicleOverlaySprites = MainMidlet.loadIntArray(153);
        smokeOffsets = MainMidlet.loadIntArray(154);
        smokeYOffsets = MainMidlet.loadIntArray(155);
        steerFrameAngles = MainMidlet.loadIntArray(156);
        steerRates = MainMidlet.loadIntArray(157);
        steerReturnRates = MainMidlet.loadIntArray(158);
        steerSpeedFactors = MainMidlet.loadIntArray(159);
        driftBrakeCaps = MainMidlet.loadIntArray(160);
        sideOffsets = MainMidlet.loadIntArray(161);
        sideColors = MainMidlet.loadIntArray(162);
        sideHeights = MainMidlet.loadIntArray(163);
        trackStreamIds = MainMidlet.loadShortArray(164);
        bitWidths = MainMidlet.loadIntArray(165);
        // The delta tables of the 12 columns, one after the other, 1 << bitWidths[c] values each.
        int[] deltas = MainMidlet.loadIntArray(166);
        cellGrid = new int[12][];
        for (int c = 0, at = 0; c < 12; at += cellGrid[c++].length) {
            cellGrid[c] = new int[1 << bitWidths[c]];
            System.arraycopy(deltas, at, cellGrid[c], 0, cellGrid[c].length);
        }
        routeCodes = MainMidlet.loadBytes(167);
        routeDeltas = MainMidlet.loadBytes(168);
        ghostSource = MainMidlet.loadBytes(169);
        ghostOffsets = MainMidlet.loadIntArray(171);
        zoneSignPositions = MainMidlet.loadIntArray(172);
        rankSounds = MainMidlet.loadIntArray(173);
        angleData = MainMidlet.loadBytes(174);
        // Camera distance and height behind the car, and the range the roadside sprites shrink over.
        int[] scalars = MainMidlet.loadIntArray(175);
        cameraDistance = scalars[0];
        cameraHeight = scalars[1];
        fadeStart = scalars[2];
        fadeEnd = scalars[3];
        // The 812-int track window that fillColumns fills; the ring and its projection hold 17
        // records of 10 points of 4 ints.
        trackData = new int[812];
        renderQueue = new int[680];
        projectedSprites = new int[680];
    }

    // A requested change ends this frame's catch-up steps, so the old state does not run again.
    private void onStateRequested(int current, int pending) {
        justChangeState = false;
    }

    // Each applied state starts its own clock.
    private void onStateApplied(int previous, int applied) {
        stateTime = 0L;
    }

    // apply the pending state once loading is finished
    private void pollState() {
        if (!isLoaderAlive() && statePending) {
            // The old state is kept in previousState so onStateApplied sees both the old
            // and the new state.
            previousState = flags;
            flags = pendingState;
            pendingState = 0;
            statePending = false;
            onStateApplied(previousState, flags);
            // A loader prepared by beginLoad starts only after the state change with its loading
            // phase is applied.
            if (loaderPending) { loaderPending = false; loaderThread.start(); }
        }
    }

    private void rememberRaceState() {
        // The running race state, entered again by the resume command.
        returnState = flags;
    }

    /**
     * With HO-BuySetup set, screen 228 is shown instead of quitting.
     */
    private void exitGame(int screen) {
        if (hasBuySetup()) {
            openMenu(228);
            return;
        }
        quitApp();
    }

    private void showCredits() {
        openMenu(CREDITS_MENU);
    }

    private void startMenuMusic() {
        playSound(1, MENU_TUNE, -1, true);
    }

    private void resumeMusic() {
        startMenuMusic();
    }

    private void resetMenuState() {
        softKeyNodes = null;
        slideTimer = 0;
        marqueeTimer = -1;
    }

    // Adds text to the end of a text node's text and wraps it again.
    private static void appendText(int[] pool, int node, String text, int maxWidth) {
        StringBuffer all = new StringBuffer();
        for (int k = 0; k < pool[node + 12]; k++) {
            all.append(k > 0 ? "\n" : "").append(textLines[pool[node + 11] + k]);
        }
        setNodeText(pool, node, all.append(text).toString(), maxWidth);
    }

    /**
     * Runs the command of soft key group i (buySetupState 4..7 or 8..11) while the state is
     * running and the command is set; true when it ran.
     */
    private boolean triggerAction(int i) {
        if ((flags & 0xf0000000) != 536870912)
            return false;
        int command;
        if ((command = buySetupState[4 + i * 4 + 3]) == 0)
            return false;
        runCommand(command);
        return true;
    }

    public final void commandAction(Command c, Displayable d) {
    }

    private int enterScene(int sceneId, int selection) {
        openMenu(sceneId);
        selectedIndex = selection;
        return sceneId;
    }

    /**
     * Enters menu sceneId: clears keys, resets the stack unless already in a menu, requests the
     * menu state, loads its header into menuData and sets up soft keys.
     */
    private int openMenu(int sceneId) {
        pressedKeyBits = releasedKeyBits = heldKeyBits = 0;

        if ((flags & 0x0f000) != 0x1000)
            resetStack();
        changeState(4096 | (sceneId & 4095));
        currMenuID = sceneId;
        menuData = readSceneHeader(sceneId);
        selectedIndex = menuData[3];
        int sType = menuData[1];
        int sLen = menuData[2];
        // Flag 0x1000 keeps the page off the stack.
        if ((sType & 0x1000) == 0) {
            menuStack[menuDepth++] = sceneId;
        }
        clearSoftKeys();

        // 0x200 pages carry two soft key definitions after their items; 0x100 pages get select
        // (text 44) and, below the top, back (text 12).
        switch (sType & 0xf00) {
        case 0x200:
            int b0 = 4 + sLen * 4;
            setSoftKey(menuData[b0 + 0], menuData[b0 + 1], menuData[b0 + 2], menuData[b0 + 3]);
            setSoftKey(menuData[b0 + 4], menuData[b0 + 5], menuData[b0 + 6], menuData[b0 + 7]);
            break;

        case 0x100:
            switch (sType & 0xff) {
            case 3: //error
                setSoftKey(12, 2, 0, 524288);
                break;
            default:
                if (menuDepth > 1) {
                    setSoftKey(44, 1, 0, 1048576);
                    setSoftKey(12, 2, 0, 524288);
                    break;
                }
                setSoftKey(44, 1, 0, 1048576);
                break;
            }
        }
        // Soft keys turn back on at once only when the current state is already running.
        if ((flags & 0xf0000000) == 536870912) {
            setSoftKeysEnabled(true);
        }
        return sceneId;
    }

    // returns to the previous scene on the stack
    private void goBack() {
        if (menuDepth > 1) {
            // Drops both the current scene and the target, because openMenu pushes the target
            // again. For example, stack A B C becomes A B with B entered.
            menuDepth--;
            menuDepth--;
            enterScene(menuStack[menuDepth], selectionStack[menuDepth]);
        }
    }

    private void resetStack() {
        menuDepth = 0;
    }

    /**
     * Remembers the chosen index for the return, then runs the item's command.
     */
    private void followLink(int index) {
        if ((menuData[1] & 0x1000) == 0)
            selectionStack[menuDepth - 1] = index;
        runCommand(menuData[4 + index * 4 + 3]);
    }

    private int[] readSceneHeader(int sceneId) {
        // 4 header ints plus 4 per item, plus 8 for two soft keys when flag 0x200 is set.
        int blLength = sceneData[sceneId + 2] * 4 + 4;
        if ((sceneData[sceneId + 1] & 0x200) != 0) blLength += 8;
        int[] ret = new int[blLength];
        // sceneId is an offset into sceneData. A header running past the end is left zero-filled.
        System.arraycopy(sceneData, sceneId, ret, 0, Math.min(blLength, this.sceneData.length - sceneId));
        return ret;
    }

    private void endFrame() {
        openMenu(536);
    }

    private void playSound(int channel, int soundId, int count, boolean looping) {
        startPlayer(channel, soundId, count, looping, volume);
    }

    /**
     * Channel 0 needs sound effects on and channel 1 and up music on; a hidden canvas or zero
     * volume plays nothing.
     */
    private void startPlayer(int channel, int soundId, int count, boolean looping, int volPercent) {
        if (channel == 0) { if (!midlet.sfxOn) return; }
        else if (channel >= 1) { if (!midlet.musicOn) return; }
        if (!midlet.sfxOn && !midlet.musicOn) return;
        if (hidden) return;
        if (volPercent <= 0) return;

        try {
            // Stops and releases all players first, so one sound plays at a time.
            pause();
            int slot = acquirePlayer(soundId);
            playerLooping[slot] = looping;
            // loopsRemaining is the shared remaining-loop counter that playerUpdate counts down. A count
            // of -1 loops without end.
            loopsRemaining = count;
            // A count of -1 loops without end.
            players[slot].setLoopCount(count);
            if (volPercent < 100)
                try {
                    VolumeControl vc = (VolumeControl) players[slot].getControl("VolumeControl");
                    vc.setLevel(volPercent);
                } catch (Exception ignore) {
                }
            players[slot].start();
            playerUseCounts[slot]++;
        } catch (Exception e) {
        }
    }

    /**
     * Zeroes the loop counter, stops every player and releases them.
     */
    public final void stopSound() {
        loopsRemaining = 0;
        for (int slot = 0; slot < 8; slot++)
            if (players[slot] != null)
                try {
                    players[slot].stop();
                } catch (Exception e) {
                }

        dispose();
    }

    public final void pause() {
        stopSound();
    }

    public final void playerUpdate(Player evPlayer, String event, Object eventData) {
        int slot = -1;
        for (int i = 0; i < 8; i++) {
            if (players[i] == evPlayer) {
                slot = i;
                break;
            }
        }

        if (event.equals(PlayerListener.END_OF_MEDIA)
                || event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.DEVICE_UNAVAILABLE) || event
                .equals(PlayerListener.CLOSED)) {
            if (slot != -1 && playerLooping[slot]) {
                // With endless looping (loopsRemaining -1), the end of one pass must not release the
                // player.
                if (event.equals(PlayerListener.END_OF_MEDIA)) if (loopsRemaining == -1) return;
                // stopSound zeroes loopsRemaining before stopping, so the resulting STOPPED event
                // makes this at most 0 and releases the player.
                if (--loopsRemaining > 0)
                    return;
                else {
                    playerLooping[slot] = false;
                    releasePlayer(playerSoundIds[slot]);
                }
            }
        }
    }

    /**
     * Finds the slot holding soundId or the first free one, creates a player from the resource (a
     * tone sequence through ToneControl) and prefetches it, first closing least used players while
     * one is prefetched or more than 32768 bytes are buffered.
     */
    private int acquirePlayer(int soundId) throws IOException {
        int slot = -1;
        for (int i = 0; i < 8; i++) {
            if (playerSoundIds[i] == soundId) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            for (int i = 0; i < 8; i++) if (playerSoundIds[i] == 0) { slot = i; break; }
        }
        if (players[slot] == null) {
            InputStream is;
            if ((is = playerStreams[slot]) == null) {
                byte[] sFile;
                int mime;
                // A packed resource gives its format through getResourceFlag - 3; otherwise files
                // are tried by extension in soundExtensions order.
                if ((sFile = MainMidlet.loadBytes(soundId)) != null)
                    mime = MainMidlet.getResourceFlag() - 3;
                else {
                    for (mime = 0; mime < soundExtensions.length; mime++)
                        if ((sFile = MainMidlet.readResource(MainMidlet.getImagePath(soundId, soundExtensions[mime]))) != null)
                            break;
                    if (sFile == null) throw new IOException();
                }
                is = new ByteArrayInputStream(sFile);
                playerMimeIndex[slot] = mime;
                bufferedBytes += sFile.length;
            }
            // The stream is rewound so a kept stream plays from the start.
            is.reset();
            try {
                if (playerMimeIndex[slot] == 6) {
                    final ByteArrayOutputStream output = new ByteArrayOutputStream();
                    int read;
                    while ((read = is.read()) != (-1)) (
                            output).write(read);

                    players[slot] = javax.microedition.media.Manager.createPlayer("device://tone");
                    players[slot].realize();
                    ToneControl toneC = (ToneControl)
                            players[slot].getControl("ToneControl");
                    toneC.setSequence(output.toByteArray());
                } else
                    players[slot] = Manager.createPlayer(is, mimeTypes[playerMimeIndex[slot]]);
            } catch (MediaException e) {
                throw new IOException(e.toString());
            }
            playerStreams[slot] = is;
            players[slot].addPlayerListener(this);
        }
        playerSoundIds[slot] = (short) soundId;
        playerUseCounts[slot] = 0;
        int st;
        if (!((st = players[slot].getState()) == Player.PREFETCHED ||
                st == Player.STARTED)) {
            // free the least used players until there is room for another prefetch
            while (prefetchedCount >= 1 || bufferedBytes > 32768) {
                int leastSlot = -1;
                int leastUse = Integer.MAX_VALUE;
                for (int j = 0; j < 8; j++)
                    if (slot != j && players[j] != null
                            && ((st = players[j].getState()) == Player.PREFETCHED ||
                            st == Player.STARTED || bufferedBytes > 32768))
                        if (playerUseCounts[j] < leastUse) { leastSlot = j; leastUse = playerUseCounts[j]; }
                if (leastSlot == -1) break;
                // Close the player to release resources.
                // The prefetched state is saved before closing.
                Player p = players[leastSlot];
                if (p != null) {
                    boolean wasPrefetched = ((st = p.getState()) == Player.PREFETCHED ||
                            st == Player.STARTED);

                    p.close();
                    if (p.getState() != Player.CLOSED) continue;
                    // Adjust the prefetched players count.
                    if (wasPrefetched && !((st = p.getState()) == Player.PREFETCHED ||
                            st == Player.STARTED))
                        prefetchedCount--;
                    players[leastSlot] = null;
                    playerUseCounts[leastSlot] = 0;
                }
            }
            try {
                players[slot].prefetch();
                prefetchedCount++;
            } catch (Exception e) {
            }
        }
        resetFrameTimer();
        return slot;
    }

    private void releasePlayer(int soundId) {
        int slot = -1;
        for (int i = 0; i < 8; i++)
            if (playerSoundIds[i] == soundId) { slot = i; break; }
        if (slot == -1) return;
        try {
            Player p;
            if ((p = players[slot]) == null) return;

            int st;
            boolean wasPrefetched = ((st = p.getState()) == Player.PREFETCHED ||
                    st == Player.STARTED);
            p.close();
            if (p.getState() != Player.CLOSED) return;
            // Adjust the prefetched players count.
            if (wasPrefetched && !((st = p.getState()) == Player.PREFETCHED ||
                    st == Player.STARTED))
                prefetchedCount--;
            players[slot] = null;
            playerUseCounts[slot] = 0;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Starts the main loop thread once, at minimum priority.
     */
    public final void start() {
        if (MainMidlet.mainThread == null) {
            MainMidlet.mainThread = new Thread(this);
            MainMidlet.mainThread.setPriority(Thread.MIN_PRIORITY);
            MainMidlet.mainThread.start();
        }
    }

    /**
     * Clearing mainThread ends the loop at its next check.
     */
    public static void shutdown() {
        MainMidlet.mainThread = null;
    }

    // GAME LOOP; the loader thread runs the else branch
    public final void run() {

        if (Thread.currentThread() == MainMidlet.mainThread) {
            try {
                lastFrameTime = System.currentTimeMillis();
                while (MainMidlet.mainThread != null) {
                    long now = System.currentTimeMillis();
                    // Gaps of 9999 ms or more, and negative ones, skip the logic step.
                    long elapsedMs = (int) (now - lastFrameTime);
                    lastFrameTime = now;
                    stateTime += elapsedMs;

                    pollState();
                    // Drops the bits of keys released since the previous frame.
                    heldKeyBits &= ~releasedKeyBits;
                    releasedKeyBits = 0;

                    // Set by hideNotify. processInput runs after the canvas was hidden until a state
                    // is running (it returns false while one is entered or loaded), and a true
                    // result skips this frame.
                    if (hidePending && processInput()) {
                        hidePending = false;
                        continue;
                    }
                    if (elapsedMs >= 0 && elapsedMs < 9999) {
                        try {
                            long heldKeys = heldKeyBits;
                            long pressedKeys = pressedKeyBits;
                            pressedKeyBits = 0;
                            // A soft key press runs its command and skips the step.
                            if (handleSoftKeys(pressedKeys))
                                continue;
                            if (!hidden) {
                                advanceClock(elapsedMs, flags, heldKeys, pressedKeys);
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    if (!hidden) {
                        repaintNow();
                    }
                    // 5 ms pause per pass.
                    sleepMillis(5);
                }
            } catch (Throwable tw) {
                String message = "main:" + tw.toString();
                repaintNow();
            }
        } else {
            hidePending = false;
            new StringBuffer().append("load runs ").append(loaderSection).toString();
            try {
                loadSection(loaderSection);
            } catch (Throwable tw) {
                String message = "load:" + tw.toString();
            }
            new StringBuffer().append("load done ").append(loaderSection).toString();

            // A stop was requested while loading, so the finished load must not switch state. The
            // lock keeps a stop from coming between this check and the switch.
            synchronized (loaderLock) {
                if (loaderCancelled) { loaderCancelled = false; return; }
                loadingPercent = 100;
                loaderThread = null;
                // Sets the top four state bits to 2, which triggerAction and openMenu test for.
                setRunningPhase();
            }
        }
    }

    /**
     * Bit 14 (key -7) runs soft key group 0 and bit 15 (key -6) group 1 while soft keys are on.
     */
    private boolean handleSoftKeys(long pressedKeys) {
        if ((pressedKeys & (16384)) != 0 && softKeysEnabled) {
            return triggerAction(0);
        }
        if ((pressedKeys & (32768)) != 0 && softKeysEnabled) {
            return triggerAction(1);
        }
        return false;
    }

    private static void sleepMillis(long t) {
        try {
            Thread.sleep(t);
        } catch (Exception e) {
        }
    }

    private void resetFrameTimer() {
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * The new state stays pending in pendingState until the main loop applies it. A still-pending
     * earlier change is treated as applied first.
     */
    public final void changeState(int value) {
        // Changing the state code (low 16 bits) clears the soft keys.
        if ((flags & 0xffff) != (value & 0xffff)) {
            clearSoftKeys();
        }
        // A still-pending change counts as applied before the new one is queued.
        if (this.statePending) {
            previousState = this.pendingState;
            flags = this.pendingState;
        }
        // Leaving a loading phase stops the loader.
        if ((flags & 0xf0000000) == 268435456) {
            stopLoadThread();
        }
        this.pendingState = value;
        statePending = true;
        onStateRequested(flags, this.pendingState);
    }

    /**
     * Keeps the group and code of the current or pending state and replaces the top 4 bits with
     * phaseBits.
     */
    private final void setStatePhase(int phaseBits) {
        if (this.statePending) {
            this.previousState = this.pendingState;
            this.flags = this.pendingState;
        } else {
            this.previousState = this.flags;
        }
        changeState(this.flags & 0x0fffffff | phaseBits);
    }

    private void setRunningPhase() {
        clearKeys();
        setStatePhase(0x20000000);
    }

    /**
     * ORs the bit of every keyCodes entry equal to keyCode.
     */
    private int keyToBit(int keyCode) {
        int n = 0;
        for (int i = keyCodes.length - 1; i >= 0; i--) {
            if (keyCode == keyCodes[i]) n |= bitMasks[i];
        }
        return n;
    }

    private void clearKeys() {
        releasedKeyBits = 0;
        pressedKeyBits = 0;
        heldKeyBits = 0;
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    private void quitApp() {
        levelLoaded = false;
        setSoftKeysEnabled(false);
        midlet.destroyApp(true);
    }

    public final void showNotify() {
        hidden = false;
    }

    /**
     * Pauses sound and flags the main loop to handle the hidden canvas.
     */
    public final void hideNotify() {
        if (hidden) return;
        hidden = true;
        pause();
        hidePending = true;
    }

    // prepares the loader thread; the main loop starts it
    private void beginLoad(int section) {
        synchronized (loaderLock) {
            // A pending cancel blocks a new load.
            if (loaderCancelled) return;
            this.loaderSection = section;
            loadingPercent = 0;
            setStatePhase(268435456);
            loaderThread = new Thread(this);
            loaderThread.setPriority(Thread.NORM_PRIORITY);
            loaderPending = true;
        }
    }

    private void stopLoadThread() {
        synchronized (loaderLock) {
            // Clearing loaderPending also keeps a prepared but unstarted loader from being started.
            if (isLoaderAlive()) loaderCancelled = true;
            loaderPending = false;
        }
    }

    private boolean isLoaderAlive() {
        return loaderThread != null &&
                loaderThread.isAlive();
    }

    private void markLevelLoaded() { levelLoaded = true; }

    /**
     * CRC-32 as used by PNG chunks, over the len bytes that end at pos.
     */
    private static int crc32(final byte[] buf, int pos, int len) {
        int c = -1, i, k;

        // Check whether crcTable was already initialized
        if (crcTable == null) {
            crcTable = new int[256];
            for (i = 0; i < 256; i++) {
                int t = i;
                for (k = 0; k < 8; k++)
                    t = ((t & 1) == 1 ? 0xedb88320 ^ (t >>> 1) : t >>> 1);
                crcTable[i] = t;
            }
        }

        // Runs over buf[pos - len .. pos - 1], the chunk type and data just written.
        for (k = pos - len; k < pos; k++)
            c = crcTable[(c ^ buf[k]) & 0xff] ^ (c >>> 8);

        // A 1's complement is applied to the CRC
        return ~c;
    }

    /**
     * Writes i big-endian at pos and returns the index after it.
     */
    private static int writeInt32BE(byte buf[], int pos, int i) {
        buf[pos++] = (byte) (i >> 24);
        buf[pos++] = (byte) (i >> 16);
        buf[pos++] = (byte) (i >> 8);
        buf[pos++] = (byte) i;
        return pos;
    }

    public final void setFullScreenMode(boolean mode) {
        super.setFullScreenMode(mode);
    }

    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    private void setViewport(int a, int b, int w, int h) {
        scoreA = w;
        scoreB = h;
    }

    private void vibrate(long durationMs) {
        try {
            if (midlet.vibrateOn)
                Display.getDisplay(midlet).vibrate((int) durationMs);
        } catch (Exception e) {
        }
    }

    // builds a palette PNG; without bit 0 of options the rows are packed into stored deflate blocks
    private static Image createPngImage(int width, int height, int bitDepth, byte[] imgData, int imgLength, byte[] colorVec, int alpha, int options) {
        // Bytes per row; each row gets one filter byte.
        int rowBytes = width * bitDepth + 7 >> 3;
        int len = (options & 1) != 0 ? imgLength : (rowBytes + 1) * height;
        // each stored block holds whole filtered rows
        final int chunkLen = 64000 / (rowBytes + 1) * (rowBytes + 1);
        final int paletteSize = colorVec.length / 3;
        // Sized for signature and IHDR (33), PLTE, tRNS, IDAT with zlib header, block headers and
        // Adler-32, and IEND.
        byte[] data = new byte[33 + (12 + colorVec.length) + (12 + paletteSize) + (18 + 5 * ((len + chunkLen - 1) / chunkLen) + len) + 12];
        System.arraycopy(pngHeader, 0, data, 0, 29);
        // IHDR: width, height and bit depth
        data[18] = (byte) (width >> 8);
        data[19] = (byte) width;
        data[22] = (byte) (height >> 8);
        data[23] = (byte) height;
        data[24] = (byte) bitDepth;
        // IHDR CRC, then the PLTE chunk
        int pos = writeInt32BE(data, writeInt32BE(data, writeInt32BE(data, 29, crc32(data, 29, 17)), colorVec.length), 1347179589);
        System.arraycopy(colorVec, 0, data, pos, colorVec.length);
        pos += colorVec.length;
        // PLTE CRC, then the tRNS chunk
        pos = writeInt32BE(data, writeInt32BE(data, writeInt32BE(data, pos, crc32(data, pos, colorVec.length + 4)), paletteSize), 1951551059);
        // Option 4 makes palette entry 0 fully transparent; the others get alpha.
        if ((options & 4) != 0) data[pos++] = 0;
        else data[pos++] = (byte) alpha;
        for (int i = 1; i < paletteSize; i++) data[pos++] = (byte) alpha;
        pos = writeInt32BE(data, pos, crc32(data, pos, 4 + paletteSize));
        int b;
        if ((options & 1) != 0) {
            // image data is already compressed: copy it into the IDAT chunk
            b = writeInt32BE(data, writeInt32BE(data, pos, imgLength), 1229209940);
            System.arraycopy(imgData, 0, data, b, imgLength);
            b += imgLength;
            b = writeInt32BE(data, b, crc32(data, b, 4 + len));
        } else {
            b = writeInt32BE(data, writeInt32BE(data, pos, len + 6 + 5 * ((len + chunkLen - 1) / chunkLen)), 1229209940);
            // zlib header
            data[b++] = 0x78;
            data[b++] = (byte) 0xDA;
            for (int i = 0; i < len; i += chunkLen) {
                int blockLen = len - i;
                if (blockLen > chunkLen) {
                    blockLen = chunkLen;
                }
                // final-block flag
                data[b++] = (byte) ((blockLen + i == len) ? 1 : 0);

                // amount of data in this block
                data[b++] = (byte) (blockLen);
                data[b++] = (byte) (blockLen >> 8);

                // Negated value of amount of data - 1's complement
                data[b++] = (byte) (~blockLen);
                data[b++] = (byte) (~blockLen >> 8);

                for (int j = i / (rowBytes + 1); j < (i + blockLen) / (rowBytes + 1); j++) {
                    // filter type 0 before each row
                    data[b++] = 0;
                    System.arraycopy(imgData, j * rowBytes, data, b, rowBytes);
                    b += rowBytes;
                }
            }
            int adlerPos = b;
            int span = len + 5 * ((len - 1) / chunkLen);
            int s1 = 1;
            int s2 = 0;
            int blockLeft = chunkLen;

            // Adler-32 over the row data, skipping the block headers
            for (int j = b - span; j < b; j++) {
                s1 = (s1 + (data[j] & 0xff)) % 65521;
                s2 = (s2 + s1) % 65521;
                if (--blockLeft == 0) {
                    j += 5;
                    blockLeft = chunkLen;
                }
            }
            // Adler-32 follows the last block, then the IDAT CRC over type and content.
            b = writeInt32BE(data, adlerPos, (s2 << 16) + s1);
            b = writeInt32BE(data, b, crc32(data, b, 15 + len + 5 * ((len - 1) / chunkLen)));
        }
        // IEND chunk
        System.arraycopy(pngHeader, 29, data, b, 12);

        return Image.createImage(data, 0, data.length);
    }

    /* String indices in the resource table */
    private static final int TEXT_MPH = 244;
    private static final int TEXT_KMH = 245;

    private static final int ALTERNATIVE = 317;

    private static final int RESULT_WON_MODE0 = 310;
    private static final int RESULT_LOST_MODE0 = 311;
    private static final int RESULT_WON_MODE1 = 312;
    private static final int RESULT_LOST_MODE1 = 313;
    private static final int RESULT_WON_MODE2 = 321;
    private static final int RESULT_LOST_MODE2 = 322;
    private static final int HINT_ALREADY_PLAYING = 323;

    private static final int UNLOCK_TEXT_MODE0 = 314;
    private static final int UNLOCK_TEXT_MODE1 = 315;
    private static final int FIRST_UNLOCK_TEXT = 320;

    private static final int LEVEL_NAME = 340;
    private final static int LEVEL_GOAL = 380;

    public static boolean offRoadLampsOn;
    public static String[] labels;
    public static boolean justUnlocked;
    public static int[] smokeOffsets;
    public static int[] smokeYOffsets;
    public static int maxSpeed;
    public static long ghostClock;
    public static int tileBaseB;
    public static int[] rankSounds;

    /**
     * Runs one race step: two physics half-steps, gauge, off-road limit, signs, start message,
     * camera and track streaming, finish test and scoring; then sprite effects, clock, ghost and
     * map.
     */
    private void updateRace(long elapsed, int event, long heldKeys, long pressedKeys)
    {
        int[] seg0 = scene;
        switch (event & 4095)
        {
            case 0:
            {
                if (ghostOn == 1 && ghostKeyTime == -1)
                {
                    // The ghost clock starts on the first step.
                    ghostKeyTime = ghostClock = 0;
                }

                if (softKeyNodes == null)
                {
                    // The pause soft key, built on the first race step.
                    setSoftKey(223, 2, 0, 1073742080);
                    softKeyNodes = loadLayout(seg0, 225);
                    slideTimer = 0;
                    updateOverlay(seg0, false, false);
                    // setSoftKey left the soft keys off; the pause key works from here on.
                    setSoftKeysEnabled(true);
                }

                // The race music is queued on the first step, and again after sound is switched on.
                if (!musicStarted)
                {
                    musicStarted = true;
                    chooseRaceMusic(false);
                }

                frameStartHeading = playerState[6];

                // Two half-steps; the second picks the car sprite frame.
                updatePhysics(elapsed / 2, heldKeys, false);
                updatePhysics(elapsed - elapsed / 2, heldKeys, true);

                // gauge needle angle, limited to the end of the scale
                int gaugeValue = speed * 9 >> 10;
                // Maps gauge 0..150 onto needleStartDegrees..needleEndDegrees degrees. The whole sum is shifted by 8,
                // so 360 degrees is 1 << 18. With 0..270 degrees, gauge 75 gives 384 << 8 = 98304,
                // which is 135 degrees.
                int needleAngle = (gaugeValue << 10) * (needleEndDegrees - needleStartDegrees) / 150 / 360 +
                    (needleStartDegrees << 10) / 360 << 8;

                // Caps the needle at needleCapDegrees degrees, in the same 1 << 18 per turn units.
                if (needleAngle > (needleCapDegrees << 18) / 360)
                {
                    needleAngle = (needleCapDegrees << 18) / 360;
                }

                computeSinCos(needleAngle);

                speedNeedleX = -( (cosAngle * needleLength) >> 16);
                speedNeedleY = -( (sinAngle * needleLength) >> 16);

                if (scoringType == 0)
                {
                    // Average of the per-frame samples summed into speedSampleSum. It is 0 before the
                    // first sample, which avoids a division by zero.
                    int average = (speedSampleCount > 0) ? (speedSampleSum / speedSampleCount) : 0;
                    computeSinCos( (average << 10) * (needleEndDegrees - needleStartDegrees) / 150 / 360 +
                                  (needleStartDegrees << 10) / 360 << 8);

                    averageNeedleX = -( (cosAngle * needleLength) >> 16);
                    averageNeedleY = -( (sinAngle * needleLength) >> 16);
                }

                // Flag 8 in a level's entry 0 enables an off-road time limit, in ms, stored in entry 9.
                // Each level takes 10 shorts in levelTable.
                if ( ( (levelTable[currentLevel * 10 + 0] & 8) != 0) &&
                    (offRoadTimeMs > levelTable[currentLevel * 10 + 9]) && !offRoadLimitExceeded)
                {
                    offRoadLimitExceeded = true;
                    // 3 s countdown; the race ends when it goes negative.
                    endCountdown = 3000;
                }

                offRoadLampsOn = ( (levelTable[currentLevel * 10 + 0] & 8) != 0) &&
                    (offRoadMode != 0) && !finishCrossed;

                if (offRoadLimitExceeded)
                {
                    endCountdown -= elapsed;

                    // Lamps blink with bit 512 of the countdown, a 1024 ms cycle.
                    offRoadLampsOn = (endCountdown & 512) != 0;

                    // Speed drops by 3 per step during the countdown.
                    playerState[4] -= 3;
                }

                if (offRoadLampsOn)
                {
                    seg0[hudIndices[9] + 4] = 1;
                    seg0[hudIndices[10] + 4] = 3;
                    seg0[hudIndices[11] + 4] = 3;
                    seg0[offRoadLampSlot + 4] = 1;
                }
                else
                {
                    seg0[hudIndices[9] + 4] = 0;
                    seg0[hudIndices[10] + 4] = 0;
                    seg0[hudIndices[11] + 4] = 0;
                    seg0[offRoadLampSlot + 4] = 0;
                }

                for (int pos = 0; pos < zoneSignPositions.length; pos++)
                {
                    // Shows the zone sign for 3000 ms whenever the track position is within 120
                    // units past any entry of zoneSignPositions.
                    if (cameraTrackIndex >= zoneSignPositions[pos] &&
                        cameraTrackIndex < zoneSignPositions[pos] + 120)
                    {
                        zoneSignTimer = 3000;
                    }
                }

                if (zoneSignTimer > 0)
                {
                    seg0[zoneSignSlot + 4] = 1;
                    zoneSignTimer -= elapsed;
                }
                else
                {
                    seg0[zoneSignSlot + 4] = 0;
                }

                if (messageActive)
                {
                    // The text is laid out once, when introFrames reaches 36.
                    if (introFrames == 36)
                    {
                        setNodeText(seg0, messageTextNode, instance.getText(306), -1);
                    }

                    if (introFrames >= 0)
                    {
                        // Three consecutive objects 10 ints apart are sized from the messageTextNode text
                        // and centred on the 176-pixel width. The second and third are 1 and 3
                        // wider and shifted 1 and 2 left.
                        seg0[messagePanelNode + 7] = seg0[messageTextNode + 7] + 10;
                        seg0[messagePanelNode + 7 + 10] = seg0[messagePanelNode + 7] + 1;
                        seg0[messagePanelNode + 7 + 20] = seg0[messagePanelNode + 7] + 3;
                        seg0[messagePanelNode + 1] = 176 - seg0[messagePanelNode + 7] >> 1;
                        seg0[messagePanelNode + 1 + 10] =
                            ( (176 - seg0[messagePanelNode + 7]) >> 1) - 1;
                        seg0[messagePanelNode + 1 + 20] =
                            ( (176 - seg0[messagePanelNode + 7]) >> 1) - 2;
                        introFrames--;
                    }
                    else
                    {
                        seg0[messagePanelNode + 4 + 0] = 0;
                        seg0[messagePanelNode + 4 + 10] = 0;
                        seg0[messagePanelNode + 4 + 20] = 0;
                        seg0[messageTextNode + 4] = 0;

                        if (standingStart)
                        {
                            holdAtStart = false;
                        }
                    }
                }

                cameraYaw = playerState[6];
                // Camera pitch follows the road, less maxSpeed.
                cameraPitch = roadPitch - maxSpeed;

                computeRotation();
                setCameraTransform(playerState[0], playerState[1],
                                   playerState[2], cameraDistance,
                                   cameraHeight);

                // The car sprite is shown from the first step.
                seg0[playerSlot + 4] = 1;

                // advance the track until the next point lies in front of the camera
                // Steps the track 12 units at a time until the next point is no more than 512
                // behind the camera. Both positions wrap at 131376.
                while (true)
                {
                    transformToSegment(camX, camZ, cameraTrackIndex);

                    if (localZ >= -512)
                    {
                        break;
                    }

                    cameraTrackIndex += 12;
                    queueSegment(queueTrackIndex, 0);
                    queueTrackIndex += 12;

                    if (cameraTrackIndex >= 131376)
                    {
                        cameraTrackIndex -= 131376;
                    }

                    if (queueTrackIndex >= 131376)
                    {
                        queueTrackIndex -= 131376;
                    }
                }

                // Waits until the track window covers the camera record.
                while (fillColumns(cameraTrackIndex) == false)
                {
                }

                if ( ( (standingStart && holdAtStart) || finishCrossed) == false)
                {
                    // Each sample is playerState[4] * 225 >> 10, the same scale as the gauge
                    // value.
                    speedSampleSum += ( (playerState[4] * 9) * 25) >> 10;
                    speedSampleCount++;
                }

                // Finish when the record count passes finishSegment, also when finishSegment lies
                // before startSegment and the count is below startSegment.
                if (playerState[5] > finishSegment &&
                    (finishSegment > startSegment || playerState[5] < startSegment))
                {
                    finishCrossed = true;
                }

                if ( ( (finishCrossed && (playerState[4] < 5)) == false) &&
                    (endCountdown >= 0) && (forcedResult == false))
                {
                    // The race goes on while the car is not both past the finish and under speed 5, the
                    // endCountdown is not negative and forcedResult is unset. This break skips the
                    // race-end block and falls through to the per-frame update after the switch.
                    break;
                }

                // Race over: unload, then score.
                quitLevel();

                // Index of the first level of this mode. levelsPerMode holds the level count of
                // each mode.
                int firstLevel = 0;

                for (int mode = 0; mode < gameMode; mode++)
                {
                    firstLevel += levelsPerMode[mode];
                }

                // Whether every unlocked level of the mode had a medal before this race.
                int allBefore = 1;

                for (int level = 0; level < levelsPerMode[gameMode]; level++)
                {
                    if (vehicleUnlocked[levelTable[ (firstLevel + level) * 10 + 7]])
                    {
                        allBefore &= rankOf(firstLevel + level, emptyMarker) != 3 ? 1 : 0;
                    }
                }

                if (forcedResult == true)
                {
                    int medal = 3;

                    // Bits of cheatBits give a forced medal: 4 gives 0, 8 gives 1, 16 or 64
                    // gives 2, and 32 or anything else gives 3. From level 12 on, any medal other
                    // than 3 becomes 0.
                    switch (cheatBits)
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

                    for (int race = 0; race < 24; race++)
                    {
                        // Levels with entry 0 equal to 0 score higher-is-better. A medal target is
                        // entry 1 + medal; no medal is one past entry 3 on the losing side.
                        boolean higherIsBetter = levelTable[race * 10 + 0] == 0;
                        int target;

                        if (medal != 3)
                        {
                            target = levelTable[race * 10 + 1 + medal];
                        }
                        else
                        {
                            target = levelTable[race * 10 + 3] + (higherIsBetter ? -1 : 1);
                        }

                        // Cheat bit 64 applies the value to all 24 levels; otherwise only the
                        // current one.
                        if ( ( (cheatBits & 64) != 0) || race == currentLevel)
                        {
                            if ( (bestValues[race] < target && higherIsBetter) ||
                                (bestValues[race] > target && !higherIsBetter))
                            {
                                bestValues[race] = (short) target;
                            }
                        }

                        if (race == currentLevel)
                        {
                            resultValue = (short) target;
                        }
                    }

                    offRoadTimeMs = 0;
                    goalReached = (medal != 3);
                    cheatBits = 0;
                }

                // 0 when the level has an off-road time limit and it was exceeded. Then the result is
                // -1 and the goal counts as missed.
                int inTime = ( ( (levelTable[currentLevel * 10 + 0] & 8) != 0) &&
                              (offRoadTimeMs >
                               levelTable[currentLevel * 10 + 9])) ? 0 : 1;
                previousBest = bestValues[currentLevel];

                if (inTime != 0)
                {
                    if (forcedResult == false)
                    {
                        if (scoringType == 1)
                        {
                            // raceTimeMs counts milliseconds, so this is whole seconds. Lower is
                            // better here and in mode 2.
                            resultValue = raceTimeMs / 1000;

                            if (resultValue < previousBest)
                            {
                                bestValues[currentLevel] = (short) resultValue;
                            }

                            goalReached = (resultValue <=
                                        levelTable[currentLevel * 10 + 3]);
                        }
                        else if (scoringType == 0)
                        {
                            // speedSampleCount starts at 1 in startLevel, so the divisor is
                            // positive.
                            resultValue = speedSampleSum / speedSampleCount;

                            if (resultValue > previousBest)
                            {
                                bestValues[currentLevel] = (short) resultValue;
                            }

                            goalReached = (resultValue >=
                                        levelTable[currentLevel * 10 + 3]);
                        }
                        else if (scoringType == 2)
                        {
                            resultValue = raceTimeMs / 1000;

                            if (resultValue < previousBest)
                            {
                                bestValues[currentLevel] = (short) resultValue;
                            }

                            goalReached = (resultValue <= previousBest);
                        }
                    }
                }
                else
                {
                    resultValue = -1;
                    goalReached = false;
                }

                int allAfter = 1;

                for (int level = 0; level < levelsPerMode[gameMode]; level++)
                {
                    if (vehicleUnlocked[levelTable[ (firstLevel + level) * 10 + 7]])
                    {
                        allAfter &= rankOf(firstLevel + level, emptyMarker) != 3 ? 1 : 0;
                    }
                }

                modeJustCompleted = allBefore == 0 && allAfter == 1;
                // justUnlocked is true only on the first unlock, since thirdModeUnlocked then stays set.
                thirdModeUnlocked |= (justUnlocked = modeJustCompleted && (thirdModeUnlocked == false));
                settingsChanged = true;
                // Ranks 0..2 play a medal sound (sound 217 in mode 1).
                int rank = rankOf(currentLevel, resultValue);

                if (rank != 3)
                {
                    if (gameMode == 1)
                    {
                        instance.playSound(0, 217, 1, false);
                    }
                    else
                    {
                        instance.playSound(0,
                                           rankSounds[rank],
                                           1, false);
                    }
                }

                // Result page by mode; with settingsChanged set these pages save progress first.
                if (gameMode == 0)
                {
                    openMenu(392);
                }
                else if (gameMode == 1)
                {
                    openMenu(428);
                }
                else
                {
                    openMenu(456);
                }

                return;
            }

            default:
                break;
        }

        // Car screen position from the camera.
        projectPoint(playerState[0], playerState[1],
                     playerState[2]);
        boolean raisesDust = false;

        if (playerSlot >= 0)
        {
            int steerFrame = seg0[playerSlot + 9];

            switch (offRoadMode)
            {
                case 1:
                case 2:
                    raisesDust = true;

                    // Modes 1 and 2 fall through into 3 and 4 on purpose. raisesDust is set so the
                    // slowdown below is skipped for them. Thresholds: mode 1 is 280, mode 2 is
                    // 140.
                    if (playerState[4] >= 140 * (3 - offRoadMode))
                    {
                        playerState[4] -= offRoadMode;
                    }
                case 3:
                case 4:
                    bobCounter += playerState[4];
                    // Bobbing: phase is bobCounter >> 17; phase 1 lifts the car one pixel and
                    // phase 3 resets the counter.
                    int phase = bobCounter >> 17;

                    if ( ( (phase & 1) != 0) && ( (phase & 2) == 0))
                    {
                        carScreenY--;
                    }

                    if (phase >= 3)
                    {
                        bobCounter = 0;
                    }

                    // Modes 3 and 4 slow the car above 280 (mode 3) or 140 (mode 4).
                    if ( (raisesDust == false) &&
                        (playerState[4] >= 140 * (5 - offRoadMode)))
                    {
                        playerState[4] -= offRoadMode;
                    }

                    break;

                default:
                    bobCounter = 0;
                    break;
            }

            if (raisesDust)
            {
                // The cycle is -1 (hidden), 0 (start), 1..3 looping while raisesDust, then 4 (end)
                // and back to -1.
                if (dustFrame == -1 || dustFrame == 4)
                {
                    // Dust restarts from frame 0 when hidden or ending.
                    dustFrame = 0;
                }
                else
                {
                    dustFrame = dustFrame == 0 ? 1 : dustFrame + 1;

                    if (dustFrame == 4)
                    {
                        dustFrame = 1;
                    }
                }
            }
            else if (dustFrame == 4)
            {
                dustFrame = -1;
            }
            else if (dustFrame != -1)
            {
                dustFrame = 4;
            }

            seg0[dustSlot + 9] = dustFrame;
            // Dust shows while moving, not turning hard and animating.
            seg0[dustSlot + 4] = (playerState[4] > 0) &&
                (turningHard == false) && (dustFrame != -1) ? 1 : 0;

            // Wheel smoke shows during a skid, and for the first 2 s of a standing start.
            if (rollingStart && skidTimer <= 0)
            {
                smokeFrame = -1;
            }
            else if ( (rollingStart == false && raceTimeMs < 2000) || (skidTimer > 0))
            {
                if (smokeFrame == -1)
                {
                    smokeFrame = 0;
                }
                else
                {
                    smokeFrame++;

                    if (smokeFrame >= 4)
                    {
                        smokeFrame = 1;
                    }
                }
            }
            else if ( (rollingStart == false && raceTimeMs == 2000) ||
                     (skidTimer == 0 && smokeFrame > 0))
            {
                smokeFrame = 0;
            }
            else
            {
                smokeFrame = -1;
            }

            // 6 ints per steering frame: left x, left y, left flag, right x, right y, right flag.
            // Mirrored frames are offset by 4.
            boolean leftMirrored = smokeOffsets[ (steerFrame * 6) + 2] != 0;
            boolean rightMirrored = smokeOffsets[ (steerFrame * 6) + 5] != 1;

            seg0[leftSmokeSlot + 9] = (leftMirrored ? 4 : 0) + smokeFrame;
            seg0[leftSmokeSlot + 4] = playerState[4] > 0 && smokeFrame != -1 ? 1 :
                0;

            // Smoke x is measured from the centre 88; y uses the car node's y from the last step,
            // since alignNode runs after.
            seg0[leftSmokeSlot + 1] = 88 - smokeOffsets[ (steerFrame * 6) + 0];
            seg0[leftSmokeSlot + 2] = seg0[playerSlot + 2] +
                smokeOffsets[ (steerFrame * 6) + 1] + smokeYOffsets[playerState[7]];

            seg0[rightSmokeSlot + 9] = (rightMirrored ? 0 : 4) + smokeFrame;
            seg0[rightSmokeSlot + 4] = playerState[4] > 0 && smokeFrame != -1 ? 1 :
                0;

            seg0[rightSmokeSlot + 1] = 88 - smokeOffsets[ (steerFrame * 6) + 3];
            seg0[rightSmokeSlot + 2] = seg0[playerSlot + 2] +
                smokeOffsets[ (steerFrame * 6) + 4] + smokeYOffsets[playerState[7]];
            alignNode(seg0, playerSlot, carScreenX, carScreenY, 20);
        }

        if (hudStartNode != hudEndNode)
        {
            // The clock runs unless held at the start or finished; digits carry at 10 s, 60 s and
            // 10 min.
            if ( ( (standingStart && holdAtStart) || finishCrossed) == false)
            {
                clockMs += elapsed;
                raceTimeMs += elapsed;

                if (clockMs >= 1000)
                {
                    clockMs = 0;

                    if (clockSeconds >= 10 - 1)
                    {
                        clockSeconds = 0;

                        if (clockTensOfSeconds >= 6 - 1)
                        {
                            clockTensOfSeconds = 0;

                            if (clockMinutes >= 10 - 1)
                            {
                                clockTensOfMinutes++;
                                clockMinutes = 0;
                            }
                            else
                            {
                                clockMinutes++;
                            }
                        }
                        else
                        {
                            clockTensOfSeconds++;
                        }
                    }
                    else
                    {
                        clockSeconds++;
                    }

                    hudDirty = true;
                }
            }

            // Digit nodes are 14 ints apart, with a 28-int gap around the separator.
            int digitSlot = hudIndices[0];
            seg0[digitSlot + 9] = clockTensOfMinutes;

            digitSlot += 14;
            seg0[digitSlot + 9] = clockMinutes;

            digitSlot += 28;
            seg0[digitSlot + 9] = clockTensOfSeconds;

            digitSlot += 14;
            seg0[digitSlot + 9] = clockSeconds;

            if (ghostOn == 1)
            {
                // A new key value is due every ghostKeyInterval ms of ghostClock.
                if (ghostClock >= ghostKeyCount * ghostKeyInterval)
                {
                    // unpack the next 6-bit delta from the packed byte stream
                    int remaining = 8 - (ghostBitPos + 6);
                    int delta = ( (ghostData[ghostBytePos] & 255) >>
                                 ghostBitPos) & 0x3f;

                    if (remaining <= 0)
                    {
                        ghostBytePos++;

                        if (remaining < 0)
                        {
                            int missing = -remaining;
                            delta |= (ghostData[ghostBytePos] & 255 & (1 << missing) - 1) <<
                                6 - missing;
                        }
                    }

                    ghostBitPos += 6;

                    if (ghostBitPos >= 8)
                    {
                        ghostBitPos -= 8;
                    }

                    // At the end of the data the ghost stops advancing.
                    if (ghostBytePos >= ghostDataLength)
                    {
                        ghostBytePos = ghostDataLength;
                        delta = 0;
                    }

                    if (ghostKeyCount > 0)
                    {
                        // Deltas add into a running value. ghostPrevKey keeps the previous key value
                        // and ghostNextKey the new one.
                        ghostPrevKey = ghostNextKey;
                    }

                    ghostNextKey = delta + ghostKeySum;
                    ghostKeyTime = ghostClock;
                    ghostKeySum = ghostNextKey;
                    ghostKeyCount++;
                }

                // Linear interpolation between the last two keys over ghostKeyInterval ms.
                ghostSegment = ghostPrevKey +
                    ( (int) (ghostClock - ghostKeyTime) * (ghostNextKey - ghostPrevKey)) /
                    ghostKeyInterval;

                if (ghostSegment >= 10948)
                {
                    ghostSegment -= 10948;
                }

                ghostClock += elapsed;
            }

            int mapSlot = hudIndices[5];
            int anchorSlot = hudIndices[7];
            int markerSlot = hudIndices[6];
            int oldX = seg0[mapSlot + 1];
            int oldY = seg0[mapSlot + 2];
            // The map scrolls to keep the car at the anchor: position >> 8 times 13 / 256, less
            // the map origin (199, 236), plus 3.
            seg0[mapSlot + 1] = seg0[anchorSlot + 1] - ( ( (playerState[0] >> 8) * 13) >>
                                                      8) - 199 + 3;
            seg0[mapSlot + 2] = seg0[anchorSlot + 2] + ( ( (playerState[2] >> 8) * 13) >>
                                                      8) - 236 + 3;

            if (seg0[mapSlot + 1] != oldX || seg0[mapSlot + 2] != oldY)
            {
                hudDirty = true;
            }

            if (ghostOn == 1)
            {
                seg0[markerSlot + 4] = 1;

                int position = ghostSegment;
                int distance;

                do
                {
                    // Circular distance on a 10948 loop, where 5474 is half of it. The marker
                    // walks the path one code at a time until it is within 8 units of the next
                    // point. routeCodes index pairs in routeDeltas as (dx, -dy), and ghostRouteStep wraps
                    // around.
                    if ( (distance = position - 8 * (ghostRouteStep + 1)) > 5474)
                    {
                        distance = 10948 - distance;
                    }

                    if (distance < 0)
                    {
                        distance = -distance;
                    }

                    if (distance > 8)
                    {
                        ghostMapX += routeDeltas[routeCodes[ghostRouteStep] << 1];

                        ghostMapY += -routeDeltas[ (routeCodes[ghostRouteStep] << 1) + 1];

                        ghostRouteStep++;

                        while (ghostRouteStep >= routeCodes.length)
                        {
                            ghostRouteStep -= routeCodes.length;
                        }
                    }
                }
                while (distance > 8);

                // The ghost marker sits on the map at its walked route position.
                seg0[markerSlot + 1] = seg0[mapSlot + 1] + ghostMapX;
                seg0[markerSlot + 2] = seg0[mapSlot + 2] + ghostMapY;
            }
            else
            {
                seg0[markerSlot + 4] = 0;
            }
        }

        updateHorizon();
    }


    /**
     * Asks for a redraw only when visible goes from false to true between calls. Nothing happens
     * while hudStartNode equals hudEndNode.
     */
    private static void setHudVisible(boolean visible)
    {
        if (hudStartNode == hudEndNode)
        {
            return;
        }

        if (hudHidden && visible)
        {
            hudDirty = true;
        }

        hudHidden = !visible;
    }

    /**
     * A new 1024-int table with element 0 set to 1 is made only once and then reused. When
     * levelLoaded is set, the existing scene is used and no items are added.
     */
    private void initMenu()
    {
        if (levelLoaded == false)
        {
            // Outside a race, item group 180 is released and group 208 loaded for the menus.
            unloadGroup(180, true);
            loadGroup(208);

            if (menuScene == null)
            {
                menuScene = new int[1024];
                menuScene[0] = 1;
            }

            layoutBuffer = menuScene;
            tileBaseB = layoutBuffer[0];
            resetScene(layoutBuffer, 0, false);
        }
        else
        {
            layoutBuffer = scene;
            // tileBaseB marks where menu nodes start in the race scene, so resume can cut them
            // off.
            tileBaseB = layoutBuffer[0];
        }

        menuBase = layoutBuffer[0];
    }

    /**
     * -1 and 32767 mean no value and show "---". Kind 0 is a speed with its unit; other kinds are
     * seconds as m:ss, so 125 gives 2:05.
     */
    private String formatValue(int value, int kind)
    {
        if (value == -1 || value == Short.MAX_VALUE)
        {
            return "---";
        }

        if (kind == 0)
        {
            if (useMph)
            {
                // With useMph the value is kept unchanged. Otherwise it is scaled by 814/503, so
                // 100 becomes 161.
                return String.valueOf(value) + getText(TEXT_MPH);
            }

            return String.valueOf( (value) * 814 / 503) + getText(TEXT_KMH);
        }

        return String.valueOf(value / 60) + ":" + String.valueOf( (value / 10) % 6) +
            String.valueOf(value % 10);
    }

    /**
     * Negative ids name computed texts: -100/-101 texts of the selected vehicle, -110 level name,
     * -120 level goal, -130 result message, -140..-145 vehicle rows, -150 a text by vehicle, -1000
     * and below menuLabels. Missing text gives an empty string, apart from the null case below.
     */
    private String getText(int id)
    {
        String text = null;

        if (id == -100)
        {
            text = midlet.getString(280 + selectedVehicle);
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
            text = midlet.getString(330 + selectedVehicle);
        }
        else if (id == -110)
        {
            text = midlet.getString(LEVEL_NAME + currentLevel);
        }
        else if (id == -120)
        {
            String template = midlet.getString(LEVEL_GOAL + currentLevel);

            // The whole of entry 0 is passed as the kind, so only 0 formats as a speed.
            text = replaceFirst(template, "%N", formatValue(levelTable[currentLevel * 10 + 3], levelTable[currentLevel * 10 + 0]));
        }
        else if (id == -130)
        {
            String message;

            if (gameMode == 0)
            {
                if (goalReached)
                {
                    message = midlet.getString(RESULT_WON_MODE0);
                }
                else
                {
                    message = midlet.getString(RESULT_LOST_MODE0);
                }

                if (modeJustCompleted)
                {
                    message += "\n\n" + midlet.getString(UNLOCK_TEXT_MODE0);
                }
            }
            else if (gameMode == 1)
            {
                if (goalReached)
                {
                    message = midlet.getString(RESULT_WON_MODE1);
                }
                else
                {
                    message = midlet.getString(RESULT_LOST_MODE1);
                }

                if (modeJustCompleted)
                {
                    message += "\n\n" + midlet.getString(UNLOCK_TEXT_MODE1);
                }
            }
            else
            {
                if (goalReached)
                {
                    message = midlet.getString(RESULT_WON_MODE2);
                }
                else
                {
                    message = midlet.getString(RESULT_LOST_MODE2);
                }
            }

            if (justUnlocked)
            {
                message += "\n\n" + midlet.getString(FIRST_UNLOCK_TEXT);
            }

            text = message;
        }
        else if (id > -140 - 6 && id <= -140)
        {
            text = midlet.getString(280 + vehicleMenuMap[-140 - id]);
        }
        else if (id == -150)
        {
            text = midlet.getString( (selectedVehicle == 1) ? 295 : 296);
        }
        else if (id <= -1000)
        {
            // With no raceResult the menu label is returned as null. The exception is screen 228 when
            // the HO-BuySetup property contains "exit".
            if (raceResult <= 0 && (currMenuID != 228 ||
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
     * Ranks 0 to 2 for the first threshold (entries 1 to 3) the value meets, 3 for none. Scoring
     * type 1 wants the value at or below, others at or above; emptyMarker uses the stored best.
     */
    private static int rankOf(int level, int value)
    {
        if (value == emptyMarker)
        {
            value = bestValues[level];
        }
        for (int rank = 0; rank < 4; rank++)
        {
            if ( (levelTable[level * 10 + 0] & 7) == 1)
            {
                if (value <= levelTable[level * 10 + 1 + rank])
                {
                    return rank;
                }
            }
            else
            {
                if (value >= levelTable[level * 10 + 1 + rank])
                {
                    return rank;
                }
            }
        }
        return 3;
    }

    private void drawPanel(int panelIndex, int y, int height, int font, int textColor,
                           int boxColor, int labelId, String value)
    {
        // Label box runs from x 2 to 154 - valueBoxWidth. The value box starts at 155 - valueBoxWidth,
        // leaving a 1-pixel gap. The value is centred in its box.
        addRectNode(layoutBuffer, 2, y, layoutNodes[panelIndex], 153 - valueBoxWidth - 1,
                       height, boxColor, 1);
        addRectNode(layoutBuffer, (155 - valueBoxWidth), y, layoutNodes[panelIndex],
                       valueBoxWidth, height, boxColor, 1);
        addText(layoutBuffer, 4, y, layoutNodes[panelIndex], getText(labelId), textColor,
                      font, Graphics.TOP | Graphics.LEFT, 1, 0);
        addText(layoutBuffer, (155 - (valueBoxWidth >> 1)), y,
                      layoutNodes[panelIndex], value, textColor, font, Graphics.TOP | Graphics.HCENTER, 1, 0);
    }
}
