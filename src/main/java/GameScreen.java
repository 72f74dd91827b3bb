import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static int mode;
    public static int labelNodeA;
    public static int labelNodeB;
    public static int[] tempValues;
    public static int levelTicks;
    public static boolean initialized;
    public static boolean repaintNeeded;
    public static int keyState;
    public static boolean altOptionOn;
    public static boolean thirdModeUnlocked;
    public static final int[] levelsPerMode;
    public static int[] vehicleMenuMap;
    public static int raceResult;
    public static int gameMode;
    public static int selectedVehicle;
    public static int levelIndex;
    // 10 entries per level
    public static short[] levelTable;
    public static short[] bestScores;
    public static boolean[] vehicleUnlocked;
    public static int tickCount;
    public static int viewIndex;
    public static int levelType;
    public static boolean bonusAvailable;
    public static int startDistance;
    public static int finishDistance;
    public static int finishMapDistance;
    public static int timeLimit;
    public static int lapNumber;
    public static int distanceScore;
    public static boolean finished;
    public static boolean crashed;
    public static int styleScore;
    public static boolean airborne;
    public static boolean inRace;
    public static int vehicleNode;
    public static int shadowNode;
    public static int effectNode;
    public static int effectNodeAlt;
    public static int vehicleOverlayNode;
    public static int pendingEvent;
    public static int pendingEventArg;
    public static int eventTimer;
    public static boolean musicStarted;
    public static int steering;
    public static int velocityX;
    public static int velocityY;
    public static int throttle;
    public static int brake;
    public static int skidTimer;
    public static boolean noTimeLimit;
    public static boolean freeRun;
    public static int timerDigitNode;
    public static int timerPanelNode;
    public static int timerDelay;
    public static boolean hudTimerVisible;
    // [0] x, [1] y, [2] z, [3] track index, [5] distance, [6] heading, [7] vehicle
    public static final int[] player;
    public static int[] vehicleSprites;
    public static int[] vehicleOverlaySprites;
    public static int viewDistance;
    public static int viewAngle;
    public static int returnState;
    public static int elapsedTime;
    public static int lapTime;
    public static int levelNodeEnd;
    public static int gaugeNode;
    public static int hudNodeEnd;
    public static final int[] digitDivisors;
    public static boolean timeLimited;
    public static boolean showTimer;
    public static int checkpointIndex;
    public static int checkpointStep;
    public static int checkpointTime;
    public static int checkpointDistance;
    public static int timeBudget;
    public static int timeRate;
    public static int ghostDelay;
    public static final byte[] ghostData;
    public static int ghostIndex;
    public static int ghostStep;
    public static int ghostTick;
    public static long lastFrameTime;
    public static int ghostDistance;
    public static int ghostActive;
    public static int ghostPrevDistance;
    public static int ghostNextDistance;
    public static int ghostStartDistance;
    public static int ghostLength;
    public static int ghostMapX;
    public static int ghostMapY;
    public static int ghostPosition;
    public static byte[] ghostSource;
    // offset and length pairs into ghostSource
    public static int[] ghostOffsets;
    public static int[] menuScene;
    // scene node table; [0] holds the next free index
    public static int[] scene;
    public static int[] menuNodes;
    public static int[] activeScene;
    public static int lastMapX;
    public static int lastMapY;
    public static int mapX;
    public static int mapY;
    public static int mapWidth;
    public static int mapHeight;
    public static Image[][] imageCache;
    public static int[] mapData;
    public static byte[] routeSteps;
    public static byte[] routeDeltas;
    public static int startMarkerX;
    public static int startMarkerY;
    public static int finishMarkerX;
    public static int finishMarkerY;
    public static int needleX;
    public static int needleY;
    // 6 entries per vehicle
    public static int[] gaugeTable;
    public static Image gaugeImage;
    public static int gaugeCenterX;
    public static int gaugeCenterY;
    public static int gaugeOffsetX;
    public static int gaugeOffsetY;
    public static int gaugeMinAngle;
    public static int gaugeMaxAngle;
    public static int needleColor;
    public static int needleLength;
    public static boolean commandPending;
    public static int pitchBase;
    public static int pitchRange;
    public static int crashTimer;
    public static int[] popupNodes;
    public static int[] overlayNodes;
    public static int vehicleSprite;
    public static int[] hudNodes;
    // 10 entries per vehicle
    public static int[] vehicleStats;
    public static int accelRate;
    public static int brakeRate;
    public static int groundOffset;
    public static int wheelOffset;
    public static int gripLimit;
    public static int steerRange;
    public static int gripTotal;
    public static int gripFront;
    public static int gripRear;
    public static int mass;
    public static int massScaled;
    public static int handling;
    public static int topSpeed;
    public static long raceStartTime;
    public static long pauseTime;
    public static int penaltyTime;
    public static int[] engineCurve;
    public static int loadingPanelNode;
    public static int loadingBarNode;
    public static int loadingBackgroundNode;
    public static int trackIndex;
    public static int trackLoadIndex;
    public static int[] loadedSprites;
    public static int[] loadingScene;
    public static int crashCount;
    public static int startSegment;
    public static int startHeading;
    public static int roadOffset;
    public static int roadCurve;
    public static final short[] trackGeometry;
    public static int sinValue;
    public static int cosValue;
    // ring buffer over the track data, starting at trackBufferStart
    public static int[] trackBuffer;
    public static int trackBufferStart;
    public static boolean trackBufferWrapped;
    public static int[][] spriteFrames;
    public static boolean mapVisible;
    public static boolean mapFlashing;
    public static int projectedX;
    public static int projectedY;
    public static int currentSegment;
    public static int[] spriteInfo;
    public static Image[][] spriteImages;
    // 4 entries per menu item
    public int[] menuItems;
    public int menuId;
    public int selectedItem;
    public int[] menuReturn;
    public int[] overlayValues;
    private Player[] players;
    public boolean levelLoaded;
    public int stateFlags;
    public GameData midlet;

    /**
     * Resets race state, frees the menu scene, then builds the level scene while advancing the
     * loading bar. The loading scene is the level scene itself, so both share one node table.
     */
    private void startLevel() {
        crashTimer = 0;
        inRace = false;
        distanceScore = 0;
        styleScore = 0;
        timeLimit = levelTable[levelIndex * 10 + 8];
        lapNumber = 1;
        levelTicks = 0;
        throttle = 0;
        brake = 0;
        velocityX = 0;
        velocityY = 0;
        steering = 0;
        skidTimer = 0;
        finished = false;
        levelType = levelTable[levelIndex * 10 + 0] & 7;
        // The menu scene is reset before its reference is dropped.
        resetScene(menuScene, 0, true);
        menuScene = null;
        setLoadingProgress(5);
        stopMusic();
        clearKeys();
        musicStarted = false;
        setLoadingProgress(10);
        scene = new int[1200];
        resetScene(scene, 0, false);
        loadingScene = scene;
        loadingBackgroundNode = addNode(loadingScene, 655618);
        loadingScene[loadingBackgroundNode + 7] = 176;
        loadingScene[loadingBackgroundNode + 8] = 220;
        loadingScene[loadingBackgroundNode + 9] = 3756108;
        loadingScene[loadingBackgroundNode + 4] = 1;
        int[] loadingParts = addNodeGroup(loadingScene, 228);
        loadingBarNode = loadingParts[0];
        loadingPanelNode = loadingParts[1];
        // Subtraction binds tighter than the shift, so (145 - height) is converted to 8-bit fixed
        // point.
        loadingScene[loadingPanelNode + 2] = 145 - loadingScene[loadingPanelNode + 8] << 8;
        int statusNode = addNode(scene, 655680);
        scene[statusNode + 1] = 0;
        scene[statusNode + 2] = 0;
        scene[statusNode + 5] = 0;
        scene[statusNode + 7] = 0;
        scene[statusNode + 8] = 0;
        scene[statusNode + 9] = -1;
        scene[statusNode + 4] = 1;
        startDistance = levelTable[levelIndex * 10 + 4];
        finishDistance = levelTable[levelIndex * 10 + 5];
        // Keeps the finish within 0..10947 so it can be compared with the route walk below, which
        // counts 8 per step.
        finishMapDistance = finishDistance % 10948;
        if (levelTable[levelIndex * 10 + 6] == 9) {
            finishDistance--;
        }
        player[5] = startDistance + 0;
        lapTime = 0;
        elapsedTime = 0;
        penaltyTime = 0;
        raceStartTime = 0L;
        pauseTime = 0L;
        player[4] = 0;
        // Track data holds 12 ints per distance unit, which is why segments below advance by 12. A
        // start distance of 100 gives index 1200.
        player[3] = player[5] * 12;
        trackIndex = player[3];
        vehicleSprite = vehicleSprites[player[7]];
        vehicleNode = addSprite(scene, 0, 0, 0, 5, vehicleSprite, 917761, 1);
        if (vehicleOverlaySprites[player[7]] != -1) {
            vehicleOverlayNode = addSprite(scene, 0, 0, vehicleNode, 5, vehicleOverlaySprites[player[7]], 917761, 1);
        } else {
            vehicleOverlayNode = -1;
        }
        shadowNode = addSprite(scene, 0, 0, vehicleNode, 0, 51, 917761, 0);
        // centre the shadow below the vehicle
        int shadowWidth = scene[shadowNode + 7];
        int shadowHeight = scene[shadowNode + 8];
        int vehicleWidth = scene[vehicleNode + 7];
        int vehicleHeight = scene[vehicleNode + 8];
        scene[shadowNode + 1] = (vehicleWidth - shadowWidth) >> 1;
        scene[shadowNode + 2] = 13 + vehicleHeight - shadowHeight;
        effectNode = addSprite(scene, 0, 0, 0, 0, 61, 917761, 0);
        effectNodeAlt = addSprite(scene, 0, 0, 0, 4, 61, 917761, 0);
        loadSprite(vehicleSprite, 0);
        int vehicle = player[7];
        int stats = vehicle * 10;
        groundOffset = -41;
        wheelOffset = -40;
        // Same scaling as timeBudget: value << 10, / 9, / 25. A stat of 180 gives 184320 / 9 =
        // 20480, / 25 = 819.
        topSpeed = (vehicleStats[stats + 1] << 10) / 9 / 25;
        accelRate = vehicleStats[stats + 3] * 1;
        brakeRate = vehicleStats[stats + 2] * 16 / 100;
        gripLimit = vehicleStats[stats + 4] * 131072 / 10;
        // Percentages become fixed point with 1 << 17 as 100 %, so 50 gives 65536.
        gripFront = (vehicleStats[stats + 6] << 17) / 100;
        gripRear = (vehicleStats[stats + 7] << 17) / 100;
        gripTotal = gripFront + gripRear;
        mass = vehicleStats[stats + 8];
        massScaled = mass << 17;
        handling = vehicleStats[stats + 9];
        // Converts degrees to 262144 units per full turn. 30 degrees gives 21845.
        steerRange = vehicleStats[stats + 5] * 262144 / 360;
        engineCurve = GameData.loadIntTable(vehicleStats[stats + 0]);
        if (vehicle == 5) {
            pitchBase = 250;
            pitchRange = 204;
        } else {
            pitchBase = 150;
            pitchRange = 256;
        }
        setLoadingProgress(15);
        initTrackLoader(false);
        // Blocks until the chunk holding the start index is loaded. If loadTrackChunk never
        // returns true, this never exits.
        while (!loadTrackChunk(player[3])) {}
        setLoadingProgress(29);
        int index = trackIndex + 0;
        // The track buffer is a ring over 131376 ints. Once it has wrapped, an index below
        // trackBufferStart lies past the end, so 131376 is added before subtracting the start.
        // With start 131000 and index 100, the offset is 131476 - 131000 = 476.
        if (trackBufferWrapped && index < trackBufferStart) {
            index += 131376;
        }
        player[0] = trackBuffer[index - trackBufferStart] << 4;
        index = trackIndex + 2;
        if (trackBufferWrapped && index < trackBufferStart) {
            index += 131376;
        }
        player[2] = trackBuffer[index - trackBufferStart] << 4;
        index = trackIndex + 4;
        if (trackBufferWrapped && index < trackBufferStart) {
            index += 131376;
        }
        // The heading is taken as an unsigned 16-bit value before scaling.
        player[6] = (trackBuffer[index - trackBufferStart] & 0xffff) << 3;
        player[1] = groundHeight(player[0], player[2], player[3]);
        startHeading = player[6];
        startSegment = currentSegment;
        clearRoad();
        setCamera(player[0], player[1], player[2], viewAngle, viewDistance);
        crashed = false;
        airborne = false;
        setLoadingProgress(30);
        setLoadingProgress(35);
        preloadScenery(15);
        setLoadingProgress(40);
        if (trackGeometry != null) {
            clearRoad();
            roadOffset = 0;
            roadCurve = 0;
            // Builds 17 segments, starting one segment (12 ints) behind the player and wrapping at
            // 131376. The next segment to stream in is therefore 16 segments ahead, at trackIndex
            // + 192.
            int segment = trackIndex - 12;
            if (segment < 0) {
                segment += 131376;
            }
            for (int n = 0; n < 17; n++) {
                buildSegment(segment, 0);
                segment += 12;
                if (segment >= 131376) {
                    segment -= 131376;
                }
            }
            trackLoadIndex = trackIndex + 192;
            if (trackLoadIndex >= 131376) {
                trackLoadIndex -= 131376;
            }
        }
        setLoadingProgress(75);
        // Nodes below this index belong to the level; the HUD is appended after it.
        levelNodeEnd = scene[0];
        hudNodes = addNodeGroup(scene, 229);
        int mapNode = hudNodes[4];
        mapX = scene[mapNode + 1] + 0;
        mapY = scene[mapNode + 2] + 0;
        mapWidth = scene[mapNode + 7];
        mapHeight = scene[mapNode + 8];
        lastMapX = Integer.MAX_VALUE;
        lastMapY = Integer.MAX_VALUE;
        if (mapData == null) {
            mapData = GameData.loadIntTable(107);
        }
        int target = levelTable[levelIndex * 10 + 3];
        if (levelType == 2) {
            target = bestScores[levelIndex];
        }
        int digit = 0;
        // Digit nodes are 14 ints apart. The node at hudNodes[2] is shown but takes no digit or
        // divisor. A target of 32767, or levelType 0, hides every digit.
        for (int node = hudNodes[1]; node <= hudNodes[3]; node += 14) {
            if (levelType != 0 && target != 32767) {
                scene[node + 4] = 1;
                if (node != hudNodes[2]) {
                    scene[node + 9] = target / digitDivisors[digit];
                    target %= digitDivisors[digit];
                    digit++;
                }
            } else {
                scene[node + 4] = 0;
            }
        }
        scene[hudNodes[12] + 4] = 0;
        int gaugeSprite;
        Image image;
        if ((gaugeSprite = gaugeTable[player[7] * 6 + 0]) == -1) {
            image = null;
        } else {
            loadSprite(gaugeSprite, 0);
            image = spriteImages[spriteInfo[gaugeSprite + 7]][0];
        }
        gaugeImage = image;
        // This runs once per level because hudNodes is created fresh above, so the offset is not
        // added twice.
        scene[hudNodes[13] + 1] += scene[hudNodes[12] + 7];
        scene[hudNodes[13] + 2] += scene[hudNodes[12] + 8];
        gaugeCenterX = gaugeImage.getWidth() >> 1;
        gaugeCenterY = gaugeImage.getWidth() >> 1;
        gaugeOffsetX = gaugeTable[player[7] * 6 + 3];
        gaugeOffsetY = gaugeTable[player[7] * 6 + 4];
        needleLength = gaugeImage.getWidth() * 7 / 20;
        gaugeMinAngle = gaugeTable[player[7] * 6 + 1];
        gaugeMaxAngle = gaugeTable[player[7] * 6 + 2];
        needleColor = gaugeTable[player[7] * 6 + 5];
        // walk the route on the mini map to place the start and finish markers
        int markerX = 199;
        int markerY = 236;
        int distance = 0;
        int step = 0;
        while (step < routeSteps.length) {
            if (distance <= startDistance) {
                startMarkerX = markerX;
                startMarkerY = markerY;
            }
            if (distance <= finishMapDistance) {
                finishMarkerX = markerX;
                finishMarkerY = markerY;
            }
            markerX += routeDeltas[routeSteps[step] << 1];
            markerY += -routeDeltas[(routeSteps[step] << 1) + 1];
            step++;
            distance += 8;
        }
        mapFlashing = false;
        mapVisible = true;
        // scene[0] is the next free index, so reading it before appendNodes gives the first node
        // that call adds.
        labelNodeA = scene[0];
        appendNodes(scene, 201, 917761, 0);
        scene[labelNodeA + 1] = 171 - scene[labelNodeA + 7];
        scene[labelNodeA + 2] = 39;
        labelNodeB = scene[0];
        appendNodes(scene, 211, 917761, 0);
        scene[labelNodeB + 1] = 171 - scene[labelNodeA + 7];
        scene[labelNodeB + 2] = 39;
        hudNodeEnd = scene[0];
        gaugeNode = hudNodes[8];
        setLoadingProgress(90);
        pendingEvent = -1;
        pendingEventArg = -1;
        eventTimer = 0;
        setLoadingProgress(97);
        crashCount = 0;
        setLoadingProgress(100);
        resetControls();
        hudTimerVisible = false;
        showTimer = false;
        timeLimited = false;
        noTimeLimit = false;
        freeRun = false;
        // A level time of 60 gives 61440 / 9 = 6826, / 25 = 273. Zero or less means the race has
        // no time limit.
        timeBudget = (levelTable[levelIndex * 10 + 8] << 10) / 9 / 25;
        if (timeBudget > 0) {
            checkpointTime = 0;
            checkpointDistance = player[5];
            checkpointIndex = 0;
            checkpointStep = 2;
            timeLimited = true;
            showTimer = true;
            hudTimerVisible = true;
            timeBudget = (levelTable[levelIndex * 10 + 8] << 10) / 9 / 25;
            // timeBudget is positive here, so the division cannot be by zero. A budget of 273
            // gives 496000 / 6825 = 72.
            timeRate = 496000 / (25 * timeBudget);
        } else {
            hudTimerVisible = true;
            noTimeLimit = true;
            freeRun = true;
        }
        if (hudTimerVisible) {
            int[] timerParts = addNodeGroup(scene, 234);
            timerDigitNode = timerParts[3];
            timerPanelNode = timerParts[0];
            if (showTimer) {}
            timerDelay = 75;
        }
        if (gameMode == 1) {
            int ghostLevel = levelIndex - 12;
            // ghostOffsets holds offset, length pairs, one pair per level from level 12 on. length
            // must fit in ghostData.
            int offset = ghostOffsets[(ghostLevel << 1) + 0];
            int length = ghostOffsets[(ghostLevel << 1) + 1];
            for (int n = 0; n < length; n++) {
                ghostData[n] = ghostSource[offset + n];
            }
            ghostLength = length;
            ghostActive = 1;
            ghostDelay = 1000;
        } else {
            ghostActive = 0;
        }
        if (levelType == 0) {
            short needleTarget = levelTable[levelIndex * 10 + 3];
            // Maps the target on a 0..150 scale linearly between gaugeMinAngle and gaugeMaxAngle
            // in degrees. It converts to 1024 per turn, then << 8 gives 262144 per turn, the same
            // unit as steerRange. With min 0, max 270 and target 75, the result is 384 << 8 =
            // 98304, a 135 degree needle.
            int angle = (needleTarget << 10) * (gaugeMaxAngle - gaugeMinAngle) / 150 / 360 + (gaugeMinAngle << 10) / 360 << 8;
            setNeedleAngle(angle);
            needleX = -(sinValue * needleLength >> 16);
            needleY = -(cosValue * needleLength >> 16);
        }
        if (vehicleNode > 0) {
            scene[vehicleNode + 9] = 2;
            project(player[0], player[1], player[2]);
            placeNode(scene, vehicleNode, projectedX, projectedY, 20);
        }
        lastFrameTime = -1;
        ghostTick = 0;
        ghostIndex = 0;
        ghostStep = 2;
        if (ghostActive == 1) {
            ghostStartDistance = player[5];
            ghostPrevDistance = ghostStartDistance;
            ghostDistance = ghostPrevDistance;
            ghostNextDistance = ghostPrevDistance;
            ghostPosition = 0;
            ghostMapX = 196;
            ghostMapY = 233;
        }
        setPaused(false);
        GameData.releaseBuffers();
        overlayNodes = null;
    }

    /**
     * Sprites are released while player[7] still names the vehicle. The image cache is then
     * replaced and a collection is requested to free memory before the menus return.
     */
    private void unloadLevel() {
        hudNodes = null;
        popupNodes = null;
        releaseSprite(vehicleSprite, true);
        releaseSprite(vehicleOverlaySprites[player[7]], true);
        resetScene(scene, 0, false);
        levelNodeEnd = hudNodeEnd;
        if (loadedSprites != null) {
            for (int n = 0; n < loadedSprites.length; n++) {
                releaseSprite(loadedSprites[n], true);
            }
        }
        loadedSprites = null;
        clearKeys();
        scene = null;
        gaugeImage = null;
        releaseSprite(gaugeTable[player[7] * 6 + 0], true);
        imageCache = new Image[5][9];
        System.gc();
        loadedSprites = null;
        loadingScene = null;
        hudNodes = null;
    }

    private void updateToggleLabel(int item) {
        // Items take 4 ints each after a 4-int header. Entry 2 packs a depth in the top 8 bits and
        // a node index in the low 24.
        int base = 4 + item * 4;
        int packed = menuItems[base + 2];
        int depth = packed >> 24;
        int node = packed & 0xffffff;
        for (int n = 0; n < depth - 1; n++) {
            // Steps over depth - 1 sibling nodes; the high 16 bits of a node's first int are its
            // size.
            node += menuNodes[node] >> 16;
        }
        // Option 15 is the altOptionOn flag, not a stored setting.
        if ((menuItems[base + 3] & 0xf) == 15) {
            setNodeText(menuNodes, node, textFor(altOptionOn ? 244 : 245), 0);
            return;
        }
        setNodeText(menuNodes, node, textFor(midlet.getSetting(menuItems[base + 3] & 0xf) != 0 ? 225 : 226), 0);
    }

    private void handleCommand(int command) {
        commandPending = false;
        // These three values also have bit 30 clear and match case 262144 below, so the level is
        // unloaded first and then the menu in their low 16 bits (536, 392 or 428) opens.
        if (command == 262680 || command == 262536 || command == 262572) {
            quitLevel();
        }
        // Commands with bit 30 clear are dispatched on their high bits and carry a 16-bit
        // argument. Commands with bit 30 set carry an 8-bit argument in the low byte.
        if ((command & 0x40000000) == 0) {
            switch (command & ~0xffff) {
                case 65536:
                    midlet.setSetting(1, command & 1);
                    setState(2);
                    return;
                case 262144:
                    {
                        openMenu(command & 0xffff);
                        return;
                    }
                case 524288:
                    backMenu();
                    return;
                case 1048576:
                    if ((command & 0xffff) > 0) {
                        selectedItem = command & 0xffff;
                    }
                    selectMenuItem(selectedItem);
                    return;
                case 8388608:
                    showCredits();
                    return;
                case 33554432:
                    stopPlayers();
                    resetMenus();
                    repaintNeeded = true;
                    startMenuMusic();
                    return;
                default:
                    break;
            }
        }
        switch (command & ~0xff) {
            case 1073742080:
                returnToMenu();
                return;
            case 1073742336:
                // Cases that break instead of returning fall through to start a race with
                // selectedVehicle.
                break;
            case 1073742592:
                setState(returnState);
                activeScene = scene;
                overlayNodes = null;
                setPaused(true);
                return;
            case 1073742848:
                {
                    int option;
                    if ((option = command & 0xff) != 15) {
                        if (midlet.getSetting(option) > 0) {
                            midlet.setSetting(option, 0);
                        } else {
                            midlet.setSetting(option, 1);
                            // Only switching an option on gives feedback: enabling music clears
                            // musicStarted so it starts again, and enabling vibration vibrates
                            // once.
                            switch (option) {
                                case 1:
                                    musicStarted = false;
                                    break;
                                case 2:
                                    vibrate((long) 800);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        altOptionOn = !altOptionOn;
                    }
                    repaintNeeded = true;
                    updateToggleLabel(selectedItem);
                    return;
                }
            case 1073743104:
                activateItem(selectedItem, true);
                raceResult = -1;
                if (menuId == 164) {
                    openMenu(196);
                    return;
                }
                repaintNeeded = true;
                backMenu();
                return;
            case 1073743360:
                {
                    selectedVehicle = vehicleMenuMap[command & 0xff];
                    levelIndex = 0;
                    // Levels are grouped by mode. The index skips all earlier modes, then scans
                    // for the first level whose entry 7 is the vehicle. There is no bound, so the
                    // vehicle must appear in that mode.
                    for (int previousMode = 0; previousMode < gameMode; previousMode++) {
                        levelIndex += levelsPerMode[previousMode];
                    }
                    while (levelTable[levelIndex * 10 + 7] != selectedVehicle) {
                        levelIndex++;
                    }
                    openMenu(vehicleUnlocked[selectedVehicle] ? 480 : 592);
                    return;
                }
            case 1073743616:
                {
                    gameMode = command & 3;
                    openMenu(gameMode == 2 && !thirdModeUnlocked ? 608 : 500);
                    return;
                }
            case 1073743872:
                {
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
                    // Parsed as (mode is neither 0 nor 1) or no bonus.
                    if (gameMode != 0 && gameMode != 1 || !bonusAvailable) {
                        menuReturn[0] = 536;
                        openMenu(500);
                        return;
                    }
                    openMenu(576);
                    return;
                }
            case 1073744384:
                {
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
                resetMenus();
                startMenuMusic();
                return;
            case 1073745152:
                return;
            case 1073745408:
                unloadLevel();
                break;
            case 1073745664:
                exitGame(3);
                return;
            default:
                return;
        }
        player[7] = selectedVehicle;
        setState(8192);
    }

    private void quitLevel() {
        unloadLevel();
        levelLoaded = false;
        if ((stateFlags & 0xf000) == 4096) {
            resumeMusic();
        }
    }

    private boolean handleStateChange() {
        pollState();
        int flags;
        int high;
        // The top nibble of stateFlags signals a change; values 0 and 1 are ignored. 0xf000 holds
        // the current state, where 8192 is the race.
        if ((high = (flags = this.stateFlags) & 0xf0000000) != 0 && high != 268435456) {
            if ((flags & 0xf000) == 8192) {
                returnToMenu();
            }
            return true;
        }
        return false;
    }

    private void returnToMenu() {
        // Does nothing outside a race.
        if (!inRace) {
            return;
        }
        stopMusic();
        storeProgress();
        if (overlayNodes != null) {
            // overlayNodes[0] is the free index from before the overlay was appended, so restoring
            // it drops the overlay nodes.
            activeScene[0] = overlayNodes[0];
            overlayNodes = null;
        }
        showHud(false);
        resetControls();
        openMenu(128);
    }

    private void updateOverlay(int[] nodes, boolean force, boolean forcedVisible) {
        // nodes[0] > 1 means the table holds nodes past its header. Bit 0 of a node's entry 4 is
        // its visibility.
        if (overlayNodes != null && nodes[0] > 1) {
            // A value is shown when it is positive or at most -1000. force overrides this with
            // forcedVisible.
            boolean showSecond = overlayValues[7] != 0 && (overlayValues[4] > 0 || overlayValues[4] <= -1000);
            if (force) {
                showSecond = forcedVisible;
            }
            if (showSecond) {
                setNodeText(nodes, overlayNodes[4], textFor(overlayValues[4]), 0);
            }
            for (int n = 0; n < 3; n++) {
                if (showSecond) {
                    nodes[overlayNodes[3 + n] + 4] |= 1;
                } else {
                    nodes[overlayNodes[3 + n] + 4] &= ~1;
                }
            }
            boolean showFirst = overlayValues[11] != 0 && (overlayValues[8] > 0 || overlayValues[8] <= -1000);
            if (force) {
                showFirst = forcedVisible;
            }
            if (showFirst) {
                setNodeText(nodes, overlayNodes[1], textFor(overlayValues[8]), 0);
            }
            for (int n = 0; n < 3; n++) {
                if (showFirst) {
                    nodes[overlayNodes[0 + n] + 4] |= 1;
                } else {
                    nodes[overlayNodes[0 + n] + 4] &= ~1;
                }
            }
        }
        refreshHud(true);
    }

    /**
     * Record layout: the byte 9, one short per best score, 6 vehicle flags, altOptionOn, then
     * thirdModeUnlocked. A reader must use the same order.
     */
    private void saveProgress(int recordId) {
        try {
            // An interrupt only shortens the wait.
            Thread.sleep(500);
        } catch (Exception e1) {}
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(stream)).write(9);
            for (int n = 0; n < bestScores.length; n++) {
                output.writeShort(bestScores[n]);
            }
            for (int n = 0; n < 6; n++) {
                output.writeBoolean(vehicleUnlocked[n]);
            }
            output.writeBoolean(altOptionOn);
            output.writeBoolean(thirdModeUnlocked);
            byte[] data = stream.toByteArray();
            midlet.saveRecord(recordId, data, true);
            output.close();
            stream.close();
            return;
        } catch (Exception e1) {
            return;
        }
    }
}
