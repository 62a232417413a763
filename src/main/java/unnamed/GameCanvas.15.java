package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final public class GameCanvas extends Canvas implements Runnable {
    private static Graphics             screenGraphics;
    private static boolean              suspended = false;
    private static int                  frameCounter = 0;
    private static int                  tickCount = 0;
    private static boolean              repaintNeeded = true;
    static int                          scriptId;
    private static int[]                scriptOffsets;
    private static byte[]               scriptData;
    private static int                  scriptPos;
    private static byte[][][]           packData;
    private static Sprite[]             fonts = new Sprite[2];
    private static int                  menuIndex;
    private static int                  menuOffset;
    private static int                  menuCount;
    private static boolean              ready;
    private static int                  viewX;
    private static int                  viewY;
    private static int                  viewRight;
    private static int                  viewBottom;
    private static boolean              visible;
    private static byte[][]             byteCache = new byte[16][];
    private static int                  timer = 0;
    private static int                  scoreValue = 0;
    private static int                  bonusValue = 0;
    private static int                  stageValue = 0;
    private static boolean              inputLocked = false;
    private static boolean              drawLocked = false;
    private static int                  boxLeft = 59;
    private static int                  boxTop = 8;
    private static int                  boxWidth = 156;
    private static int                  boxGap = 8;
    private static int                  boxHeight = 143;
    private static int                  textWidth = 110;
    private static int                  textHeight = 28;
    private static int                  delayMs = 2500;
    private static boolean              musicLoaded = false;
    static Image                        backBuffer;
    private static Graphics             backGraphics;
    private static int                  backWidth;
    private static int                  backHeight;
    private static int[]                layerX;
    private static int[]                layerY;
    public static Sprite[]              playerLayers;
    public static short[][][]           playerLayerMaps;
    private static int[]                layerChunkWidth;
    private static int[]                layerRows;
    private static int[]                layerTotalWidth;
    private static Sprite[]             sharedLayers;
    private static int[]                sharedLayerIds;
    private static int[][]              sharedLayerData;
    private static int[]                sharedLayerX;
    private static int[]                sharedLayerY;
    private static short[][][][]        sharedLayerMaps;
    private static int[]                sharedLayerWidths;
    private static int[]                sharedLayerHeights;
    private static int                  sharedLayerIndex;
    private static int                  activeLayer;
    static short                        pendingObject = -1;
    private static int                  tipTextId;
    private static short                statusCode;
    private static short[]              statusCodes;
    public static int                   cameraX;
    private static int                  cameraY;
    public static int                   screenOffsetX;
    public static int                   screenOffsetY;
    public static int                   viewWidth;
    private static int                  viewHeight;
    private static int                  currentCase;
    private static int                  loadedCase;
    private static int                  nextState;
    private static int                  listScroll;
    private static int                  listCursor;
    public static Sprite[]              objectSprites;
    private static Sprite[]             layerSprites;
    private static Sprite               loadingSprite;
    private static short[]              objectList;
    private static byte                 scriptStep;
    private static byte                 scriptWait;
    private static short                loaderObject;
    private static short                loaderOverlay;
    private static short                uiFrame11;
    private static short                uiFrame12;
    private static short                uiFrame13;
    private static short                uiFrame14;
    private static short                uiFrame32;
    private static short                uiFrame33;
    private static short                uiFrame34;
    private static short                uiFrame35;
    private static short                uiFrame3;
    private static short                uiFrame4;
    private static short                uiFrame0;
    private static short                uiFrame1;
    private static short                uiFrame22;
    private static short                uiFrame23;
    private static short                uiFrame24;
    private static short                uiFrame25;
    private static short                uiFrame26;
    private static short                uiFrame27;
    private static short                uiFrame28;
    private static short                uiFrame29;
    private static short                uiFrame5;
    private static short                uiFrame2;
    private static short[][]            stageHeaders;
    private static short[][]            stageParts;
    private static int[]                screenOverlays;
    private static int[]                screenFlags;
    private static short[]              stageCounts;
    private static int[][]              objectPlacements;
    private static int                  counter;
    private static int                  savedCounter;
    private static int                  selectedItem;
    private static int                  targetX;
    private static int                  targetY;
    private static short[]              itemTable;
    private static short[][]            itemTypes;
    private static short[][]            itemExtras;
    private static short[]              caseTable;
    private static short[][]            caseInfo;
    private static short[][]            caseNotes;
    private static short[][]            tipTable;
    private static short[]              clueTable;
    private static short[][]            clueGroups;
    public static Sprite2[][]           entityGroups;
    public static Sprite2[][]           sceneEntities;
    private static Sprite2[]            players;
    public static byte                  playerIndex = 0;
    private static short                gameFlags;
    private static byte[]               loadSteps;
    private static int[]                loadStepParams;
    private static byte                 loadStepTotal;
    private static byte                 loadStep;
    private static int                  loadMode;
    private static boolean              waitingForInput;
    private static short[]              stageIndex;
    private static short[][]            stageLinks;
    private static boolean[]            stageVisited;
    private static short[]              caseProgress;
    public static byte[]                saveData;
    private static int[]                caseEntryCounts;
    private static int                  currentStepType;
    private static int                  nextStepType;
    private static byte[][]             caseSlots;

    /**
     * Queues the command sequence that loads a case and returns to play. The command order is the
     * step order, so entries that read tables or objects must stay behind the ones that load them.
     */
    private static void queueCaseLoad(int caseIndex, boolean withIntro) {
        // caseTable holds 8 shorts per case, so a case starts at caseIndex * 8; for case 3 that is
        // index 24, and the resource id is the short at index 28.
        int base = caseIndex << 3;
        short resource = caseTable[base + 4];
        queueCommand(39, -1);
        int command;
        int argument;
        // Cases 15 to 17 pass argument 1 to 3 to command 32 (case 15 gives 1, case 17 gives 3).
        // Case 8 passes 2 and every other case passes 1.
        if (caseIndex >= 15 && caseIndex <= 17) {
            command = 32;
            argument = caseIndex - 15 + 1;
        } else {
            command = 32;
            argument = caseIndex == 8 ? 2 : 1;
        }
        queueCommand(command, argument);
        queueCommand(35, resource);
        queueCommand(47, 20);
        // The high byte of the sixth case short is the argument; a value of 0x0305 passes 3.
        queueCommand(42, caseTable[base + 5] >> 8);
        queueCommand(20, -1);
        // The intro command is queued only when withIntro is set, and it always sits between
        // command 20 and command 17.
        if (withIntro) {
            queueCommand(16, -1);
        }
        queueCommand(17, -1);
        queueCommand(52, -1);
        queueCommand(18, -1);
        queueCommand(53, -1);
        queueCommand(10, -1);
        // loadMode 1 tells the loading screen to draw its overlay and not the plain progress bar.
        loadMode = 1;
    }

    /**
     * Same sequence as queueCaseLoad, but command 32 always gets 0 and the commands 20 and 16 are
     * left out.
     */
    private static void queueCaseReload(int caseIndex, boolean withIntro) {
        int base = caseIndex << 3;
        short resource = caseTable[base + 4];
        queueCommand(39, -1);
        queueCommand(32, 0);
        queueCommand(35, resource);
        queueCommand(47, 20);
        queueCommand(42, caseTable[base + 5] >> 8);
        queueCommand(17, -1);
        queueCommand(52, -1);
        queueCommand(18, -1);
        queueCommand(53, -1);
        queueCommand(10, -1);
        loadMode = 1;
    }

    /**
     * Releases a layer sprite slot and clears it. An empty slot is allowed and is only set to null
     * again.
     */
    private static void releaseLayerSprite(int index) {
        if (layerSprites[index] != null) {
            layerSprites[index].release();
        }
        layerSprites[index] = null;
    }

    // Loading screen: event 2 runs the next load step, 3 draws the progress,
    // 0 and 1 enter the screen, 5 leaves it and 4 resumes after it.
    private static void handleLoading(int screen, int event) {
        Sound.update();
        if (event == 2) {
            byte stepType = loadSteps[loadStep];
            int param = loadStepParams[loadStep];
            currentStepType = stepType;
            // The step arrays are read as holding 60 entries, so the last step has no successor
            // and gets -1.
            nextStepType = loadStep + 1 < 60 ? (int) loadSteps[loadStep + 1] : -1;
            switch (stepType) {
                case 0:
                    {
                        int left = 0;
                        int top = 0;
                        backWidth = 264;
                        backHeight = 288;
                        // Case 0 creates the 264x288 back buffer and keeps its Graphics for later
                        // drawing; the left and top locals are never read.
                        backGraphics = (backBuffer = Image.createImage(backWidth, backHeight)).getGraphics();
                        break;
                    }
                case 1:
                    // Both loader objects are placed at the target's screen position: world
                    // position minus camera, plus half the view, plus the screen offset. The
                    // overlay is created first, then the loader object, and both start hidden.
                    loaderOverlay = createObject(objectSprites[10], 0,
                            targetX - cameraX + (viewWidth >> 1) + screenOffsetX,
                            targetY - cameraY + (viewHeight >> 1) + screenOffsetY, 7, 0, 2, false, false,
                            -1, -1, 0, 0);
                    setObjectVisible(loaderObject = createObject(objectSprites[10], 0,
                            targetX - cameraX + (viewWidth >> 1) + screenOffsetX,
                            targetY - cameraY + (viewHeight >> 1) + screenOffsetY, 6, 0, 2, false,
                            false, -1, -1, 0, 0), false);
                    setObjectVisible(loaderOverlay, false);
                    // All UI frame ids are cached here once, so every later use depends on step 1
                    // running before them.
                    uiFrame5 = getUiFrame(5);
                    uiFrame2 = getUiFrame(2);
                    uiFrame22 = getUiFrame(22);
                    uiFrame23 = getUiFrame(23);
                    uiFrame24 = getUiFrame(24);
                    uiFrame25 = getUiFrame(25);
                    uiFrame26 = getUiFrame(26);
                    uiFrame27 = getUiFrame(27);
                    uiFrame28 = getUiFrame(28);
                    uiFrame29 = getUiFrame(29);
                    uiFrame3 = getUiFrame(3);
                    uiFrame4 = getUiFrame(4);
                    uiFrame0 = getUiFrame(0);
                    uiFrame1 = getUiFrame(1);
                    uiFrame13 = getUiFrame(13);
                    uiFrame14 = getUiFrame(14);
                    uiFrame11 = getUiFrame(11);
                    uiFrame12 = getUiFrame(12);
                    uiFrame34 = getUiFrame(34);
                    uiFrame35 = getUiFrame(35);
                    uiFrame32 = getUiFrame(32);
                    uiFrame33 = getUiFrame(33);
                    break;
                case 2:
                    loadPack(param);
                    break;
                case 3:
                    initLevel();
                    break;
                case 4:
                    savedCounter = counter;
                    counter = 0;
                    resetCounters();
                    // Game flag bit 8 chooses state 19 as the next state; otherwise state 3 is
                    // used.
                    nextState = (gameFlags & 8) == 8 ? 19 : 3;
                    break;
                case 5:
                    // The param packs two values: the high 16 bits are the slot and the low 16
                    // bits are the sprite id. 0x00050021 loads sprite 33 into slot 5.
                    objectSprites[param >> 16] = loadSprite(param & 0xffff, -1, true, false);
                    break;
                case 6:
                    {
                        Sound.unloadAll();
                        // Pack 16 only has to stay loaded while the sounds 104 to 124 are read
                        // from it, and it is dropped right after.
                        loadPack(16);
                        Sound.load(104);
                        Sound.load(105);
                        Sound.load(106);
                        Sound.load(107);
                        Sound.load(108);
                        Sound.load(109);
                        Sound.load(110);
                        Sound.load(111);
                        Sound.load(112);
                        Sound.load(113);
                        Sound.load(114);
                        Sound.load(115);
                        Sound.load(116);
                        Sound.load(117);
                        Sound.load(118);
                        Sound.load(119);
                        Sound.load(120);
                        Sound.load(121);
                        Sound.load(122);
                        Sound.load(123);
                        Sound.load(124);
                        packData[16] = null;
                        break;
                    }
                case 7:
                    initBackground();
                    break;
                case 8:
                    {
                        byte[] data = loadResource(55);
                        DataInputStream stream;
                        // Every reader pulls from the same stream in turn, so the order of these
                        // reads has to match the layout of resource 55.
                        stageHeaders = readShortArrays(stream = new DataInputStream(new ByteArrayInputStream(data)), 3);
                        stageParts = readShortArrays(stream, 8);
                        stageIndex = readShortArray(stream, 14);
                        stageLinks = readShortArrays(stream, 4);
                        stageCounts = readShortArray(stream, 3);
                        // There is one visited flag for each of the three stages.
                        stageVisited = new boolean[3];
                        break;
                    }
                case 9:
                    layerSprites[param >> 16] = loadSprite(param & 0xffff, 0, true, false);
                    break;
                case 10:
                    // When this screen uses overlay 13, the last step swaps the progress elements
                    // for element 13 and waits for a touch anywhere in 240x370 or for the key
                    // mask. Without input it returns without finishing, and loadStep is not
                    // advanced.
                    if (screenOverlays[screen] == 13) {
                        hideElement(13, 12);
                        hideElement(13, 11);
                        showElement(13, 13);
                        waitingForInput = true;
                        repaintNeeded = true;
                        // waitingForInput was set just above, so this test always passes.
                        if (waitingForInput) {
                            if (isTouchInside(0, 0, 240, 370) || isKeyDown(262176)) {
                                waitingForInput = false;
                                finishLoading();
                            }
                            return;
                        }
                    } else {
                        finishLoading();
                    }
                    // Returning here skips the overlay-flag update and the loadStep increment, so
                    // this step is the end of the load.
                    return;
                case 12:
                    setupHud();
                    break;
                case 13:
                    {
                        byte[] data = loadResource(61);
                        DataInputStream stream;
                        caseProgress = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 1);
                        for (int n = 0; n < caseEntryCounts.length; n++) {
                            // Progress entries start at index 11, one per case: the case's entry
                            // count plus its slot count. caseProgress must have at least 11 +
                            // caseEntryCounts.length entries, and steps 22 and 48 must run first.
                            caseProgress[n + 11] = (short) (caseEntryCounts[n] + caseSlots[n].length);
                        }
                        break;
                    }
                case 14:
                    {
                        saveData = null;
                        Object record = null;
                        try {
                            RecordStore store;
                            // An empty record store gets a newly packed save as record 1.
                            // Otherwise record 1 is read back. Any failure leaves saveData null.
                            if ((store = RecordStore.openRecordStore("CSI", true)).getNumRecords() == 0) {
                                int size;
                                saveData = new byte[size = getRecordSize(32)];
                                packSave();
                                store.addRecord(saveData, 0, size);
                            } else {
                                saveData = store.getRecord(1);
                            }
                            store.closeRecordStore();
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    }
                case 15:
                    packSave();
                    writeSave();
                    break;
                case 16:
                    // Bit 1 of gameFlags is cleared before the save is reset and written.
                    gameFlags &= ~1;
                    resetSave();
                    writeSave();
                    break;
                case 17:
                    Sprite2.resetAll();
                    resetScene(2);
                    resetStage();
                    resetItems();
                    resetBackground();
                    loadObjects(objectList, -1);
                    break;
                case 18:
                    if (players[playerIndex].getProperty(12) != -1) {
                        Sound.load(players[playerIndex].getProperty(12));
                        musicLoaded = true;
                    }
                    break;
                case 19:
                    startPlay();
                    break;
                case 20:
                    {
                        // Only in case 7 does the selected item's type decide the player's sprite,
                        // resource and animation variant. For other cases the player keeps
                        // whatever it already has.
                        if (currentCase == 7) {
                            // itemTable has 12 shorts per item, and the high byte of the second
                            // short indexes itemTypes; type short 13 picks the branch.
                            int itemBase = selectedItem * 12;
                            short itemType;
                            switch (itemType = itemTypes[itemTable[itemBase + 1] >> 8][13]) {
                                case 0:
                                    players[playerIndex].setProperty(3, 0);
                                    players[playerIndex].setAttribute(5, 73);
                                    players[playerIndex].resourceId = 78;
                                    break;
                                case 1:
                                case 2:
                                    players[playerIndex].setProperty(3, 0);
                                    players[playerIndex].setAttribute(5, 75);
                                    players[playerIndex].resourceId = 89;
                                    break;
                                case 3:
                                    players[playerIndex].setProperty(3, 0);
                                    players[playerIndex].setAttribute(5, 77);
                                    players[playerIndex].resourceId = 96;
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 10:
                                    {
                                        int variant = 0;
                                        if (itemType == 5) {
                                            variant = 1;
                                        } else if (itemType == 7) {
                                            variant = 2;
                                        } else if (itemType == 8) {
                                            variant = 3;
                                        } else if (itemType == 6) {
                                            variant = 4;
                                        }
                                        players[playerIndex].setProperty(3, variant);
                                        players[playerIndex].setAttribute(5, 74);
                                        players[playerIndex].resourceId = 86;
                                        break;
                                    }
                                case 9:
                                    players[playerIndex].setProperty(3, 0);
                                    players[playerIndex].setAttribute(5, 76);
                                    players[playerIndex].resourceId = 92;
                                    break;
                                default:
                                    break;
                            }
                        }
                        short spriteAttr = players[playerIndex].getAttribute(5);
                        short resource = players[playerIndex].resourceId;
                        short propX = players[playerIndex].getProperty(1);
                        short propY = players[playerIndex].getProperty(2);
                        short animation = players[playerIndex].getProperty(3);
                        short offsetY = propY;
                        short offsetX = propX;
                        short dataId = resource;
                        short spriteId = spriteAttr;
                        // The player layer arrays are created on first use for four players, which
                        // bounds playerIndex to 0..3.
                        if (playerLayers == null) {
                            playerLayers = new Sprite[4];
                            playerLayerMaps = new short[4][][];
                            layerX = new int[4];
                            layerY = new int[4];
                            layerRows = new int[4];
                            layerChunkWidth = new int[4];
                            layerTotalWidth = new int[4];
                        }
                        int[] ids;
                        (ids = new int[2])[0] = dataId;
                        ids[1] = -1;
                        layerX[playerIndex] = offsetX;
                        layerY[playerIndex] = offsetY;
                        // If the sprite or the data id is -1, the player layer is cleared and not
                        // built.
                        if (spriteId != -1 && dataId != -1) {
                            short anim = animation;
                            short sharedId = spriteId;
                            int shared = 0;
                            Sprite found = null;
                            // A shared layer that already has the same sprite id is reused, and
                            // its slot becomes the current shared index.
                            if (sharedLayerIds != null) {
                                for (int n = 0; n < sharedLayerIds.length; n++) {
                                    if (sharedLayers[n] != null && sharedLayerIds[n] == sharedId) {
                                        found = sharedLayers[n];
                                        sharedLayerIndex = n;
                                        shared = 1;
                                        break;
                                    }
                                }
                            }
                            int useShared;
                            if (found == null) {
                                // An existing player sprite only gets a new animation, and its
                                // maps are rebuilt only if they are null.
                                if (playerLayers[playerIndex] != null) {
                                    playerLayers[playerIndex].setAnimation(anim);
                                    useShared = 0;
                                } else {
                                    found = loadSprite(sharedId, -1, true, false);
                                    playerLayers[playerIndex] = found;
                                    playerLayers[playerIndex].setAnimation(anim);
                                    useShared = shared;
                                }
                            } else {
                                playerLayers[playerIndex] = found;
                                playerLayers[playerIndex].setAnimation(anim);
                                useShared = shared;
                            }
                            if (useShared != 0) {
                                attachLayerMaps(ids, 0, true);
                            } else {
                                int mapFlag = 1;
                                int mapStart = 0;
                                int[] mapIds = ids;
                                // The map is built once per player slot. Each chunk has a width
                                // byte and a row byte, then an int that is skipped, then
                                // width*rows shorts; the chunks are laid out side by side. Two
                                // chunks 10 wide and 8 rows make an 8x20 map.
                                if (playerLayerMaps[playerIndex] == null) {
                                    layerTotalWidth[playerIndex] = 0;
                                    int count = 0;
                                    for (int n = 0; n < mapIds.length; n++) {
                                        if (mapIds[n] != -1) {
                                            count++;
                                        }
                                    }
                                    byte[][] chunks = new byte[count][];
                                    try {
                                        for (int n = 0; n < count; n++) {
                                            DataInputStream stream = openResourceStream(mapIds[n]);
                                            layerChunkWidth[playerIndex] = stream.readByte();
                                            layerRows[playerIndex] = stream.readByte();
                                            stream.readInt();
                                            chunks[n] = null;
                                            // Two bytes per tile: a 10x8 chunk is 160 bytes.
                                            chunks[n] = new byte[layerChunkWidth[playerIndex] * layerRows[playerIndex] << 1];
                                            stream.readFully(chunks[n]);
                                            stream.close();
                                            layerTotalWidth[playerIndex] += layerChunkWidth[playerIndex];
                                        }
                                    } catch (Exception e) {
                                        System.out.println(new StringBuffer().append("SIZE: ")
                                                .append(layerChunkWidth[playerIndex] * layerRows[playerIndex] << 1).toString());
                                    }
                                    playerLayerMaps[playerIndex] = new short[layerRows[playerIndex]][layerTotalWidth[playerIndex]];
                                    // Chunks are written starting at column 0, and each following
                                    // chunk shifts right by the chunk width.
                                    int column = 0 * layerChunkWidth[playerIndex];
                                    for (int chunk = 0; chunk < count; chunk++) {
                                        int offset = 0;
                                        for (int row = 0; row < layerRows[playerIndex]; row++) {
                                            for (int col = column; col < column + layerChunkWidth[playerIndex]; col++) {
                                                short tile = (short) readShort(chunks[chunk], offset);
                                                offset += 2;
                                                playerLayerMaps[playerIndex][row][col] = tile;
                                            }
                                        }
                                        column += layerChunkWidth[playerIndex];
                                    }
                                }
                            }
                            applyPlayerLayer();
                            break;
                        }
                        clearPlayerLayer();
                        break;
                    }
                case 21:
                    {
                        if (sharedLayers == null) {
                            sharedLayers = new Sprite[8];
                            sharedLayerMaps = new short[8][][][];
                            sharedLayerX = new int[8];
                            sharedLayerY = new int[8];
                            sharedLayerHeights = new int[8];
                            sharedLayerWidths = new int[8];
                            sharedLayerIndex = 0;
                        }
                        // param picks the shared slot. After loading, the index moves one past it,
                        // so it names the next slot and not the one just loaded.
                        sharedLayerIndex = param;
                        sharedLayers[sharedLayerIndex] = loadSprite(sharedLayerIds[sharedLayerIndex], -1, true, false);
                        sharedLayers[sharedLayerIndex].setAnimation(0);
                        // New shared layers always start at position 24,24.
                        sharedLayerX[sharedLayerIndex] = 24;
                        sharedLayerY[sharedLayerIndex] = 24;
                        // Short 16 of a shared layer's data row holds the number of map ids, and
                        // those ids come first in the row.
                        int[] ids = new int[sharedLayerData[sharedLayerIndex][16]];
                        for (int n = 0; n < ids.length; n++) {
                            ids[n] = sharedLayerData[sharedLayerIndex][n];
                        }
                        loadSharedLayerMaps(ids, 0);
                        sharedLayerIndex++;
                        break;
                    }
                case 22:
                    {
                        byte[] data = loadResource(56);
                        DataInputStream stream;
                        caseTable = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 8);
                        caseInfo = readShortArrays(stream, 1);
                        caseNotes = readShortArrays(stream, 1);
                        // There is one slot array per case, sized by the first byte of that case's
                        // resource. Every case resource is loaded here.
                        caseSlots = new byte[caseTable.length / 8][];
                        int total = 0;
                        int offset = 0;
                        int index = 0;
                        for (int n = 0; n < caseTable.length / 8; n++) {
                            short resourceId;
                            byte[] header;
                            byte slotCount = (header = loadResource(resourceId = caseTable[(n << 3) + 4]))[0];
                            caseSlots[n] = new byte[slotCount];
                        }
                        break;
                    }
                case 24:
                    loadGroup(param, 24);
                    break;
                case 25:
                    loadGroup(param, 25);
                    break;
                case 26:
                    loadGroup(param, 26);
                    break;
                case 27:
                    loadGroup(param, 27);
                    break;
                case 28:
                    loadGroup(param, 28);
                    break;
                case 29:
                    loadGroup(param, 29);
                    break;
                case 30:
                    loadGroup(param, 30);
                    break;
                case 31:
                    resetView();
                    break;
                case 32:
                    // The param is narrowed to a byte and used as the player index for later
                    // steps.
                    playerIndex = (byte) param;
                    break;
                case 33:
                    // Both values pack a high word and a low word for command 9: 393316 is 6<<16 |
                    // 100, and 327777 is 5<<16 | 97.
                    queueCommand(9, 393316);
                    queueCommand(9, 327777);
                    break;
                case 34:
                    {
                        byte[] data = loadResource(59);
                        DataInputStream stream;
                        clueGroups = readShortArrays(stream = new DataInputStream(new ByteArrayInputStream(data)), 4);
                        listScroll = 0;
                        listCursor = 0;
                        break;
                    }
                case 35:
                    openCase(param);
                    // loadedCase records which case openCase left current.
                    loadedCase = currentCase;
                    break;
                case 36:
                    {
                        int resourceId = param;
                        byte[] data = loadResource(param);
                        DataInputStream stream;
                        readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 4);
                        readShortArrays(stream, 1);
                        break;
                    }
                case 37:
                    {
                        byte[] data = loadResource(57);
                        DataInputStream stream;
                        itemTypes = readShortArrays(stream = new DataInputStream(new ByteArrayInputStream(data)), 2);
                        itemTable = readShortArray(stream, 12);
                        readShortArrays(stream, 1);
                        itemExtras = readShortArrays(stream, 1);
                        break;
                    }
                case 38:
                    {
                        byte[] data = loadResource(58);
                        DataInputStream stream;
                        clueTable = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 6);
                        listScroll = 0;
                        listCursor = 0;
                        break;
                    }
                case 39:
                    // In load mode 4 the tip and the case title are not refreshed. Otherwise the
                    // title is the case's third short, or -1 when no case is open.
                    if (loadMode != 4) {
                        clearScreen(13);
                        setDialog(-1, 0);
                        pickLoadingTip();
                        if (currentCase != -1) {
                            setElementValue(13, 10, caseTable[(currentCase << 3) + 2]);
                            break;
                        }
                        setElementValue(13, 10, -1);
                    }
                    break;
                case 40:
                    openMenu(param, -1);
                    break;
                case 41:
                    if (param != -1) {
                        openMenu(5, param);
                    }
                    break;
                case 42:
                    if (param != -1) {
                        openMenu(0, param);
                    }
                    break;
                case 44:
                    {
                        // Object 18 is hidden and the function returns without advancing loadStep.
                        int objectId = 18;
                        setObjectVisible(18, false);
                        return;
                    }
                case 46:
                    {
                        scriptStep = 0;
                        scriptWait = 0;
                        finishLoading();
                        // Starting a script closes the loading screen first. It then jumps to the
                        // entry after scriptId, reads a value at that position and skips 4 bytes
                        // before switching to state 10.
                        scriptPos = scriptOffsets[scriptId + 1];
                        readScriptValue(scriptData, scriptPos, 7);
                        scriptPos += 4;
                        changeState(10);
                        Sound.play(104);
                        return;
                    }
                case 47:
                    // Drops the pack so its memory can be reclaimed; a later load has to read it
                    // again.
                    packData[param] = null;
                    break;
                case 48:
                    {
                        int count = caseTable.length / 8;
                        int offset = 0;
                        int index = 0;
                        caseEntryCounts = new int[count];
                        for (int n = 0; n < count; n++) {
                            short entryId = caseTable[(n << 3) + 3];
                            // The fourth short of each case names its entry resource. This table
                            // must exist before step 13 adds it into caseProgress.
                            caseEntryCounts[n] = countEntries(entryId);
                        }
                        break;
                    }
                case 49:
                    openMenu(7, -1);
                    break;
                case 50:
                    {
                        byte[] data = loadResource(60);
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                        try {
                            // A bad tip resource leaves tipTable as it was, so pickLoadingTip may
                            // see null or old data.
                            tipTable = readShortArrays(stream, 1);
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    }
                case 52:
                    prepareObjects();
                    break;
                case 53:
                    placeObjects(objectPlacements, -1, -1);
                    arrangeObjects();
                    break;
                default:
                    break;
            }
            // After each step on a screen with overlay 13, flags 0x10 and 0x20 are set on that
            // overlay so it is redrawn.
            if (screenOverlays[screen] != -1 && screenOverlays[screen] == 13) {
                screenFlags[screenOverlays[screen]] |= 0x20;
                screenFlags[screenOverlays[screen]] |= 0x10;
            }
            loadStep++;
            return;
        }
        if (event == 3) {
            if (screenOverlays[screen] != -1) {
                drawScreen(screenOverlays[screen], 0, 0);
                return;
            }
            if (loadMode == 0) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 240, 380);
                screenGraphics.fillRect(0, 0, 240, 380);
                // Once font 1 is available, the loading sprite is released for good, and text and
                // progress take its place.
                if (fonts[1] != null) {
                    if (loadingSprite != null) {
                        unloadSprite(loadingSprite, 0);
                        loadingSprite.release();
                        loadingSprite = null;
                    }
                    fonts[1].drawString(screenGraphics, getText(5379), 120, 190, 3);
                    // progress bar: filled part for the steps done, outline for all steps
                    screenGraphics.setColor(-38400);
                    // The bar is centred on x=120 and grows 2 pixels per step. At step 5 it covers
                    // 115 to 125. The outline spans the full total; the total is reset to 0 on
                    // event 1 and is not set in this code.
                    screenGraphics.fillRect(120 - loadStep, 351, loadStep << 1, 3);
                    screenGraphics.setColor(-2236963);
                    screenGraphics.drawRect(120 - loadStepTotal, 351, loadStepTotal << 1, 3);
                    return;
                }
            } else if (loadMode == 2) {
                drawTextBox(5379, 0, 290, 235, 7, 2304);
                return;
            }
        } else if (event == 0) {
            // Entering the screen always restarts the step sequence at 0.
            loadStep = 0;
            if (loadMode != 0 && loadMode != 2) {
                showElement(13, 11);
                showElement(13, 12);
                hideElement(13, 5);
                hideElement(13, 4);
                hideElement(13, 13);
                hideElement(13, 3);
                return;
            }
        } else if (event == 1) {
            tipTextId = -1;
            loadStepTotal = 0;
            if (loadMode == 4) {
                return;
            }
        } else {
            if (event == 5) {
                closeScreens();
                setFocus(-1, -1);
                setDialog(-1, 0);
                waitingForInput = false;
                repaintNeeded = false;
                return;
            }
            if (event == 4) {
                // Resuming removes any pending object once, then marks the screen for repaint.
                if (pendingObject != -1) {
                    if (pendingObject != -1) {
                        stopObject(pendingObject);
                        removeObject(pendingObject);
                        pendingObject = -1;
                    }
                    pendingObject = -1;
                }
                repaintNeeded = true;
            }
        }
    }

    /**
     * Picks a tip from the frame counter and writes its title, text and index into screen 13.
     */
    private static void pickLoadingTip() {
        // The start is one of the first five tips. A tip must have more than 3 shorts, meaning at
        // least one text pair.
        int tip = frameCounter % 5;
        int tries = 0;
        // skip tips without text entries
        while (tipTable[tip].length <= 3) {
            // Adding the table length keeps the sum positive before the modulo. The net effect is
            // to step to the next tip, wrapping around.
            tip = (tip + tipTable.length + 1) % tipTable.length;
            tries++;
            // If no tip has text, nothing is shown and tipTextId stays as it was.
            if (tries > tipTable.length) {
                return;
            }
        }
        setElementValue(13, 7, tipTable[tip][0]);
        setElementValue(13, 8, tipTable[tip][1]);
        setElementValue(13, 3, tip);
        // After three header shorts come pairs of text id and value. With 7 shorts there are 2
        // pairs, so entry is 3 or 5.
        int entry = 3 + (frameCounter % ((tipTable[tip].length - 3) / 2) << 1);
        setElementValue(13, 9, tipTable[tip][entry + 1]);
        tipTextId = tipTable[tip][entry];
    }
}
