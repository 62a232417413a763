package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final public class GameCanvas extends Canvas implements Runnable {
    private static Graphics             screenGraphics;
    private static boolean              pressArmed = false;
    private static int                  frameCounter = 0;
    private static int                  cameraY2 = 0;
    private static boolean              active = true;
    static int                          currentIndex2;
    private static int[]                pageOffsets;
    private static byte[]               levelData2;
    private static int                  dataPos;
    private static byte[][][]           pageData;
    private static Sprite[]             fonts = new Sprite[2];
    private static int                  cursorX2;
    private static int                  cursorY;
    private static int                  selectedIndex;
    private static boolean              needsRedraw2;
    private static int                  viewX;
    private static int                  cursorX3;
    private static int                  cursorY3;
    private static int                  viewHeight2;
    private static boolean              dirty;
    private static byte[][]             spriteSheets = new byte[16][];
    private static int                  baseX = 0;
    private static int                  buttonCount = 0;
    private static int                  scrollX = 0;
    private static int                  scrollY = 0;
    private static boolean              leftHeld = false;
    private static boolean              rightHeld = false;
    private static int                  lineHeight = 59;
    private static int                  menuLeft = 8;
    private static int                  cursorLimitX = 156;
    private static int                  marginX = 8;
    private static int                  boxRight = 143;
    private static int                  menuWidth = 110;
    private static int                  barHeight = 28;
    private static int                  hangTimeoutMs = 2500;
    private static boolean              isPaused = false;
    static Image                        background;
    private static Graphics             bufferGraphics;
    private static int                  loadProgress;
    private static int                  cameraX;
    private static int[]                cellWidth2;
    private static int[]                cellHeight2;
    public static Sprite[]              sprites;
    public static short[][][]           tileMap;
    private static int[]                columns;
    private static int[]                hitList;
    private static int[]                layerTileCounts;
    private static Sprite[]             auxSprites;
    private static int[]                animFrames;
    private static int[][]              groupIds;
    private static int[]                cellCounts;
    private static int[]                mapHeights;
    private static short[][][][]        animationFrames;
    private static int[]                ammoCounts;
    private static int[]                keyMask;
    private static int                  currentMap;
    private static int                  lastCursorX;
    static short                        selectedItem = -1;
    private static int                  segmentTotal;
    private static short                buttonIconA;
    private static short[]              barIcons;
    public static int                   offsetX2;
    private static int                  offsetY;
    public static int                   cameraOffsetX2;
    public static int                   cameraOffsetY2;
    public static int                   viewWidth;
    private static int                  viewHeight;
    private static int                  currentPlayer;
    private static int                  lastStage;
    private static int                  labelWidth;
    private static int                  actionStep;
    private static int                  actionCount;
    public static Sprite[]              hudSprites;
    private static Sprite[]             activeObjects2;
    private static Sprite               backgroundSprite2;
    private static short[]              commandQueue;
    private static byte                 defaultIndex;
    private static byte                 fadeOut;
    private static short                cursorSpriteId;
    private static short                pendingSoundB;
    private static short                buttonUpX;
    private static short                iconIdB;
    private static short                buttonUpY;
    private static short                iconOffsetB;
    private static short                buttonDownX;
    private static short                backButtonId;
    private static short                buttonDownY;
    private static short                confirmButtonId;
    private static short                buttonLeftX;
    private static short                buttonLeftY;
    private static short                buttonRightX;
    private static short                buttonRightY;
    private static short                buttonFireX;
    private static short                cursorY2;
    private static short                buttonFireY;
    private static short                downArrowIcon;
    private static short                leftIdA;
    private static short                bombCount;
    private static short                keyCount;
    private static short                downKeyId;
    private static short                buttonMenuX;
    private static short                bottomArrow;
    private static short[][]            animationTable;
    private static short[][]            colors;
    private static int[]                activeTargets;
    private static int[]                dirtyMask;
    private static short[]              itemLinks;
    private static int[][]              gridTable;
    private static int                  filterType;
    private static int                  lastStateCode;
    private static int                  currentStageIndex;
    private static int                  baseX2;
    private static int                  baseY;
    private static short[]              attrTable;
    private static short[][]            cardTable;
    private static short[][]            cardLayout;
    private static short[]              hitPoints;
    private static short[][]            partLinks;
    private static short[][]            entryTable;
    private static short[][]            eventTable;
    private static short[]              actorTable2;
    private static short[][]            cinemaSteps;
    public static Sprite2[][]           actorTable;
    public static Sprite2[][]           activeObjects;
    private static Sprite2[]            animations;
    public static byte                  currentChapter = 0;
    private static short                flagMask;
    private static byte[]               eventTypes;
    private static int[]                eventParams;
    private static byte                 eventCount2;
    private static byte                 currentValue;
    private static int                  menuCount;
    private static boolean              fontLoaded;
    private static short[]              cardSlots2;
    private static short[][]            cellFlags;
    private static boolean[]            visitedFlags;
    private static short[]              recordLengths;
    public static byte[]                levelData;
    private static int[]                tileOffsets;
    private static int                  currentOp;
    private static int                  displayTotal;
    private static byte[][]             menuLabelBytes;

    /**
     * Queues the command sequence that loads a case and returns to play. The command order is the
     * step order, so entries that read tables or objects must stay behind the ones that load them.
     */
    private static void queueCaseLoad(int caseIndex, boolean withIntro) {
        // caseTable holds 8 shorts per case, so a case starts at caseIndex * 8; for case 3 that is
        // index 24, and the resource id is the short at index 28.
        int base = caseIndex << 3;
        short resource = hitPoints[base + 4];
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
        queueCommand(42, hitPoints[base + 5] >> 8);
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
        menuCount = 1;
    }

    /**
     * Same sequence as queueCaseLoad, but command 32 always gets 0 and the commands 20 and 16 are
     * left out.
     */
    private static void queueCaseReload(int caseIndex, boolean withIntro) {
        int base = caseIndex << 3;
        short resource = hitPoints[base + 4];
        queueCommand(39, -1);
        queueCommand(32, 0);
        queueCommand(35, resource);
        queueCommand(47, 20);
        queueCommand(42, hitPoints[base + 5] >> 8);
        queueCommand(17, -1);
        queueCommand(52, -1);
        queueCommand(18, -1);
        queueCommand(53, -1);
        queueCommand(10, -1);
        menuCount = 1;
    }

    /**
     * Releases a layer sprite slot and clears it. An empty slot is allowed and is only set to null
     * again.
     */
    private static void releaseLayerSprite(int index) {
        if (activeObjects2[index] != null) {
            activeObjects2[index].release();
        }
        activeObjects2[index] = null;
    }

    // Loading screen: event 2 runs the next load step, 3 draws the progress,
    // 0 and 1 enter the screen, 5 leaves it and 4 resumes after it.
    private static void handleLoading(int screen, int event) {
        SoundServer.update();
        if (event == 2) {
            byte stepType = eventTypes[currentValue];
            int param = eventParams[currentValue];
            currentOp = stepType;
            // The step arrays are read as holding 60 entries, so the last step has no successor
            // and gets -1.
            displayTotal = currentValue + 1 < 60 ? (int) eventTypes[currentValue + 1] : -1;
            switch (stepType) {
                case 0:
                    {
                        int left = 0;
                        int top = 0;
                        loadProgress = 264;
                        cameraX = 288;
                        // Case 0 creates the 264x288 back buffer and keeps its Graphics for later
                        // drawing; the left and top locals are never read.
                        bufferGraphics = (background = Image.createImage(loadProgress, cameraX)).getGraphics();
                        break;
                    }
                case 1:
                    // Both loader objects are placed at the target's screen position: world
                    // position minus camera, plus half the view, plus the screen offset. The
                    // overlay is created first, then the loader object, and both start hidden.
                    pendingSoundB = createObject(hudSprites[10], 0,
                            baseX2 - offsetX2 + (viewWidth >> 1) + cameraOffsetX2,
                            baseY - offsetY + (viewHeight >> 1) + cameraOffsetY2, 7, 0, 2, false, false,
                            -1, -1, 0, 0);
                    setObjectVisible(cursorSpriteId = createObject(hudSprites[10], 0,
                            baseX2 - offsetX2 + (viewWidth >> 1) + cameraOffsetX2,
                            baseY - offsetY + (viewHeight >> 1) + cameraOffsetY2, 6, 0, 2, false,
                            false, -1, -1, 0, 0), false);
                    setObjectVisible(pendingSoundB, false);
                    // All UI frame ids are cached here once, so every later use depends on step 1
                    // running before them.
                    buttonMenuX = getUiFrame(5);
                    bottomArrow = getUiFrame(2);
                    buttonFireX = getUiFrame(22);
                    cursorY2 = getUiFrame(23);
                    buttonFireY = getUiFrame(24);
                    downArrowIcon = getUiFrame(25);
                    leftIdA = getUiFrame(26);
                    bombCount = getUiFrame(27);
                    keyCount = getUiFrame(28);
                    downKeyId = getUiFrame(29);
                    buttonLeftX = getUiFrame(3);
                    buttonLeftY = getUiFrame(4);
                    buttonRightX = getUiFrame(0);
                    buttonRightY = getUiFrame(1);
                    buttonUpY = getUiFrame(13);
                    iconOffsetB = getUiFrame(14);
                    buttonUpX = getUiFrame(11);
                    iconIdB = getUiFrame(12);
                    buttonDownY = getUiFrame(34);
                    confirmButtonId = getUiFrame(35);
                    buttonDownX = getUiFrame(32);
                    backButtonId = getUiFrame(33);
                    break;
                case 2:
                    loadPack(param);
                    break;
                case 3:
                    initLevel();
                    break;
                case 4:
                    lastStateCode = filterType;
                    filterType = 0;
                    resetCounters();
                    // Game flag bit 8 chooses state 19 as the next state; otherwise state 3 is
                    // used.
                    labelWidth = (flagMask & 8) == 8 ? 19 : 3;
                    break;
                case 5:
                    // The param packs two values: the high 16 bits are the slot and the low 16
                    // bits are the sprite id. 0x00050021 loads sprite 33 into slot 5.
                    hudSprites[param >> 16] = loadSprite(param & 0xffff, -1, true, false);
                    break;
                case 6:
                    {
                        SoundServer.unloadAll();
                        // Pack 16 only has to stay loaded while the sounds 104 to 124 are read
                        // from it, and it is dropped right after.
                        loadPack(16);
                        SoundServer.loadPlayer(104);
                        SoundServer.loadPlayer(105);
                        SoundServer.loadPlayer(106);
                        SoundServer.loadPlayer(107);
                        SoundServer.loadPlayer(108);
                        SoundServer.loadPlayer(109);
                        SoundServer.loadPlayer(110);
                        SoundServer.loadPlayer(111);
                        SoundServer.loadPlayer(112);
                        SoundServer.loadPlayer(113);
                        SoundServer.loadPlayer(114);
                        SoundServer.loadPlayer(115);
                        SoundServer.loadPlayer(116);
                        SoundServer.loadPlayer(117);
                        SoundServer.loadPlayer(118);
                        SoundServer.loadPlayer(119);
                        SoundServer.loadPlayer(120);
                        SoundServer.loadPlayer(121);
                        SoundServer.loadPlayer(122);
                        SoundServer.loadPlayer(123);
                        SoundServer.loadPlayer(124);
                        pageData[16] = null;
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
                        animationTable = readShortArrays(stream = new DataInputStream(new ByteArrayInputStream(data)), 3);
                        colors = readShortArrays(stream, 8);
                        cardSlots2 = readShortArray(stream, 14);
                        cellFlags = readShortArrays(stream, 4);
                        itemLinks = readShortArray(stream, 3);
                        // There is one visited flag for each of the three stages.
                        visitedFlags = new boolean[3];
                        break;
                    }
                case 9:
                    activeObjects2[param >> 16] = loadSprite(param & 0xffff, 0, true, false);
                    break;
                case 10:
                    // When this screen uses overlay 13, the last step swaps the progress elements
                    // for element 13 and waits for a touch anywhere in 240x370 or for the key
                    // mask. Without input it returns without finishing, and loadStep is not
                    // advanced.
                    if (activeTargets[screen] == 13) {
                        hideElement(13, 12);
                        hideElement(13, 11);
                        showElement(13, 13);
                        fontLoaded = true;
                        active = true;
                        // waitingForInput was set just above, so this test always passes.
                        if (fontLoaded) {
                            if (isTouchInside(0, 0, 240, 370) || isKeyDown(262176)) {
                                fontLoaded = false;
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
                        recordLengths = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 1);
                        for (int n = 0; n < tileOffsets.length; n++) {
                            // Progress entries start at index 11, one per case: the case's entry
                            // count plus its slot count. caseProgress must have at least 11 +
                            // caseEntryCounts.length entries, and steps 22 and 48 must run first.
                            recordLengths[n + 11] = (short) (tileOffsets[n] + menuLabelBytes[n].length);
                        }
                        break;
                    }
                case 14:
                    {
                        levelData = null;
                        Object record = null;
                        try {
                            RecordStore store;
                            // An empty record store gets a newly packed save as record 1.
                            // Otherwise record 1 is read back. Any failure leaves saveData null.
                            if ((store = RecordStore.openRecordStore("CSI", true)).getNumRecords() == 0) {
                                int size;
                                levelData = new byte[size = getRecordSize(32)];
                                packSave();
                                store.addRecord(levelData, 0, size);
                            } else {
                                levelData = store.getRecord(1);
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
                    flagMask &= ~1;
                    resetSave();
                    writeSave();
                    break;
                case 17:
                    Sprite2.updateAll();
                    resetScene(2);
                    resetStage();
                    resetItems();
                    resetBackground();
                    loadObjects(commandQueue, -1);
                    break;
                case 18:
                    if (animations[currentChapter].getStat(12) != -1) {
                        SoundServer.loadPlayer(animations[currentChapter].getStat(12));
                        isPaused = true;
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
                        if (currentPlayer == 7) {
                            // itemTable has 12 shorts per item, and the high byte of the second
                            // short indexes itemTypes; type short 13 picks the branch.
                            int itemBase = currentStageIndex * 12;
                            short itemType;
                            switch (itemType = cardTable[attrTable[itemBase + 1] >> 8][13]) {
                                case 0:
                                    animations[currentChapter].setStat(3, 0);
                                    animations[currentChapter].setAttribute(5, 73);
                                    animations[currentChapter].animId = 78;
                                    break;
                                case 1:
                                case 2:
                                    animations[currentChapter].setStat(3, 0);
                                    animations[currentChapter].setAttribute(5, 75);
                                    animations[currentChapter].animId = 89;
                                    break;
                                case 3:
                                    animations[currentChapter].setStat(3, 0);
                                    animations[currentChapter].setAttribute(5, 77);
                                    animations[currentChapter].animId = 96;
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
                                        animations[currentChapter].setStat(3, variant);
                                        animations[currentChapter].setAttribute(5, 74);
                                        animations[currentChapter].animId = 86;
                                        break;
                                    }
                                case 9:
                                    animations[currentChapter].setStat(3, 0);
                                    animations[currentChapter].setAttribute(5, 76);
                                    animations[currentChapter].animId = 92;
                                    break;
                                default:
                                    break;
                            }
                        }
                        short spriteAttr = animations[currentChapter].getAttribute(5);
                        short resource = animations[currentChapter].animId;
                        short propX = animations[currentChapter].getStat(1);
                        short propY = animations[currentChapter].getStat(2);
                        short animation = animations[currentChapter].getStat(3);
                        short offsetY = propY;
                        short offsetX = propX;
                        short dataId = resource;
                        short spriteId = spriteAttr;
                        // The player layer arrays are created on first use for four players, which
                        // bounds playerIndex to 0..3.
                        if (sprites == null) {
                            sprites = new Sprite[4];
                            tileMap = new short[4][][];
                            cellWidth2 = new int[4];
                            cellHeight2 = new int[4];
                            hitList = new int[4];
                            columns = new int[4];
                            layerTileCounts = new int[4];
                        }
                        int[] ids;
                        (ids = new int[2])[0] = dataId;
                        ids[1] = -1;
                        cellWidth2[currentChapter] = offsetX;
                        cellHeight2[currentChapter] = offsetY;
                        // If the sprite or the data id is -1, the player layer is cleared and not
                        // built.
                        if (spriteId != -1 && dataId != -1) {
                            short anim = animation;
                            short sharedId = spriteId;
                            int shared = 0;
                            Sprite found = null;
                            // A shared layer that already has the same sprite id is reused, and
                            // its slot becomes the current shared index.
                            if (animFrames != null) {
                                for (int n = 0; n < animFrames.length; n++) {
                                    if (auxSprites[n] != null && animFrames[n] == sharedId) {
                                        found = auxSprites[n];
                                        currentMap = n;
                                        shared = 1;
                                        break;
                                    }
                                }
                            }
                            int useShared;
                            if (found == null) {
                                // An existing player sprite only gets a new animation, and its
                                // maps are rebuilt only if they are null.
                                if (sprites[currentChapter] != null) {
                                    sprites[currentChapter].setAnimation(anim);
                                    useShared = 0;
                                } else {
                                    found = loadSprite(sharedId, -1, true, false);
                                    sprites[currentChapter] = found;
                                    sprites[currentChapter].setAnimation(anim);
                                    useShared = shared;
                                }
                            } else {
                                sprites[currentChapter] = found;
                                sprites[currentChapter].setAnimation(anim);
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
                                if (tileMap[currentChapter] == null) {
                                    layerTileCounts[currentChapter] = 0;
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
                                            columns[currentChapter] = stream.readByte();
                                            hitList[currentChapter] = stream.readByte();
                                            stream.readInt();
                                            chunks[n] = null;
                                            // Two bytes per tile: a 10x8 chunk is 160 bytes.
                                            chunks[n] = new byte[columns[currentChapter] * hitList[currentChapter] << 1];
                                            stream.readFully(chunks[n]);
                                            stream.close();
                                            layerTileCounts[currentChapter] += columns[currentChapter];
                                        }
                                    } catch (Exception e) {
                                        System.out.println(new StringBuffer().append("SIZE: ")
                                                .append(columns[currentChapter] * hitList[currentChapter] << 1).toString());
                                    }
                                    tileMap[currentChapter] = new short[hitList[currentChapter]][layerTileCounts[currentChapter]];
                                    // Chunks are written starting at column 0, and each following
                                    // chunk shifts right by the chunk width.
                                    int column = 0 * columns[currentChapter];
                                    for (int chunk = 0; chunk < count; chunk++) {
                                        int offset = 0;
                                        for (int row = 0; row < hitList[currentChapter]; row++) {
                                            for (int col = column; col < column + columns[currentChapter]; col++) {
                                                short tile = (short) readShort(chunks[chunk], offset);
                                                offset += 2;
                                                tileMap[currentChapter][row][col] = tile;
                                            }
                                        }
                                        column += columns[currentChapter];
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
                        if (auxSprites == null) {
                            auxSprites = new Sprite[8];
                            animationFrames = new short[8][][][];
                            cellCounts = new int[8];
                            mapHeights = new int[8];
                            keyMask = new int[8];
                            ammoCounts = new int[8];
                            currentMap = 0;
                        }
                        // param picks the shared slot. After loading, the index moves one past it,
                        // so it names the next slot and not the one just loaded.
                        currentMap = param;
                        auxSprites[currentMap] = loadSprite(animFrames[currentMap], -1, true, false);
                        auxSprites[currentMap].setAnimation(0);
                        // New shared layers always start at position 24,24.
                        cellCounts[currentMap] = 24;
                        mapHeights[currentMap] = 24;
                        // Short 16 of a shared layer's data row holds the number of map ids, and
                        // those ids come first in the row.
                        int[] ids = new int[groupIds[currentMap][16]];
                        for (int n = 0; n < ids.length; n++) {
                            ids[n] = groupIds[currentMap][n];
                        }
                        loadSharedLayerMaps(ids, 0);
                        currentMap++;
                        break;
                    }
                case 22:
                    {
                        byte[] data = loadResource(56);
                        DataInputStream stream;
                        hitPoints = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 8);
                        partLinks = readShortArrays(stream, 1);
                        entryTable = readShortArrays(stream, 1);
                        // There is one slot array per case, sized by the first byte of that case's
                        // resource. Every case resource is loaded here.
                        menuLabelBytes = new byte[hitPoints.length / 8][];
                        int total = 0;
                        int offset = 0;
                        int index = 0;
                        for (int n = 0; n < hitPoints.length / 8; n++) {
                            short resourceId;
                            byte[] header;
                            byte slotCount = (header = loadResource(resourceId = hitPoints[(n << 3) + 4]))[0];
                            menuLabelBytes[n] = new byte[slotCount];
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
                    currentChapter = (byte) param;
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
                        cinemaSteps = readShortArrays(stream = new DataInputStream(new ByteArrayInputStream(data)), 4);
                        actionStep = 0;
                        actionCount = 0;
                        break;
                    }
                case 35:
                    openCase(param);
                    // loadedCase records which case openCase left current.
                    lastStage = currentPlayer;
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
                        cardTable = readShortArrays(stream = new DataInputStream(new ByteArrayInputStream(data)), 2);
                        attrTable = readShortArray(stream, 12);
                        readShortArrays(stream, 1);
                        cardLayout = readShortArrays(stream, 1);
                        break;
                    }
                case 38:
                    {
                        byte[] data = loadResource(58);
                        DataInputStream stream;
                        actorTable2 = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 6);
                        actionStep = 0;
                        actionCount = 0;
                        break;
                    }
                case 39:
                    // In load mode 4 the tip and the case title are not refreshed. Otherwise the
                    // title is the case's third short, or -1 when no case is open.
                    if (menuCount != 4) {
                        clearScreen(13);
                        setDialog(-1, 0);
                        pickLoadingTip();
                        if (currentPlayer != -1) {
                            setElementValue(13, 10, hitPoints[(currentPlayer << 3) + 2]);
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
                        defaultIndex = 0;
                        fadeOut = 0;
                        finishLoading();
                        // Starting a script closes the loading screen first. It then jumps to the
                        // entry after scriptId, reads a value at that position and skips 4 bytes
                        // before switching to state 10.
                        dataPos = pageOffsets[currentIndex2 + 1];
                        readScriptValue(levelData2, dataPos, 7);
                        dataPos += 4;
                        changeState(10);
                        SoundServer.playSound(104);
                        return;
                    }
                case 47:
                    // Drops the pack so its memory can be reclaimed; a later load has to read it
                    // again.
                    pageData[param] = null;
                    break;
                case 48:
                    {
                        int count = hitPoints.length / 8;
                        int offset = 0;
                        int index = 0;
                        tileOffsets = new int[count];
                        for (int n = 0; n < count; n++) {
                            short entryId = hitPoints[(n << 3) + 3];
                            // The fourth short of each case names its entry resource. This table
                            // must exist before step 13 adds it into caseProgress.
                            tileOffsets[n] = countEntries(entryId);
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
                            eventTable = readShortArrays(stream, 1);
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    }
                case 52:
                    prepareObjects();
                    break;
                case 53:
                    placeObjects(gridTable, -1, -1);
                    arrangeObjects();
                    break;
                default:
                    break;
            }
            // After each step on a screen with overlay 13, flags 0x10 and 0x20 are set on that
            // overlay so it is redrawn.
            if (activeTargets[screen] != -1 && activeTargets[screen] == 13) {
                dirtyMask[activeTargets[screen]] |= 0x20;
                dirtyMask[activeTargets[screen]] |= 0x10;
            }
            currentValue++;
            return;
        }
        if (event == 3) {
            if (activeTargets[screen] != -1) {
                drawScreen(activeTargets[screen], 0, 0);
                return;
            }
            if (menuCount == 0) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 240, 380);
                screenGraphics.fillRect(0, 0, 240, 380);
                // Once font 1 is available, the loading sprite is released for good, and text and
                // progress take its place.
                if (fonts[1] != null) {
                    if (backgroundSprite2 != null) {
                        unloadSprite(backgroundSprite2, 0);
                        backgroundSprite2.release();
                        backgroundSprite2 = null;
                    }
                    fonts[1].drawString(screenGraphics, getText(5379), 120, 190, 3);
                    // progress bar: filled part for the steps done, outline for all steps
                    screenGraphics.setColor(-38400);
                    // The bar is centred on x=120 and grows 2 pixels per step. At step 5 it covers
                    // 115 to 125. The outline spans the full total; the total is reset to 0 on
                    // event 1 and is not set in this code.
                    screenGraphics.fillRect(120 - currentValue, 351, currentValue << 1, 3);
                    screenGraphics.setColor(-2236963);
                    screenGraphics.drawRect(120 - eventCount2, 351, eventCount2 << 1, 3);
                    return;
                }
            } else if (menuCount == 2) {
                drawTextBox(5379, 0, 290, 235, 7, 2304);
                return;
            }
        } else if (event == 0) {
            // Entering the screen always restarts the step sequence at 0.
            currentValue = 0;
            if (menuCount != 0 && menuCount != 2) {
                showElement(13, 11);
                showElement(13, 12);
                hideElement(13, 5);
                hideElement(13, 4);
                hideElement(13, 13);
                hideElement(13, 3);
                return;
            }
        } else if (event == 1) {
            segmentTotal = -1;
            eventCount2 = 0;
            if (menuCount == 4) {
                return;
            }
        } else {
            if (event == 5) {
                closeScreens();
                setFocus(-1, -1);
                setDialog(-1, 0);
                fontLoaded = false;
                active = false;
                return;
            }
            if (event == 4) {
                // Resuming removes any pending object once, then marks the screen for repaint.
                if (selectedItem != -1) {
                    if (selectedItem != -1) {
                        stopObject(selectedItem);
                        removeObject(selectedItem);
                        selectedItem = -1;
                    }
                    selectedItem = -1;
                }
                active = true;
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
        while (eventTable[tip].length <= 3) {
            // Adding the table length keeps the sum positive before the modulo. The net effect is
            // to step to the next tip, wrapping around.
            tip = (tip + eventTable.length + 1) % eventTable.length;
            tries++;
            // If no tip has text, nothing is shown and tipTextId stays as it was.
            if (tries > eventTable.length) {
                return;
            }
        }
        setElementValue(13, 7, eventTable[tip][0]);
        setElementValue(13, 8, eventTable[tip][1]);
        setElementValue(13, 3, tip);
        // After three header shorts come pairs of text id and value. With 7 shorts there are 2
        // pairs, so entry is 3 or 5.
        int entry = 3 + (frameCounter % ((eventTable[tip].length - 3) / 2) << 1);
        setElementValue(13, 9, eventTable[tip][entry + 1]);
        segmentTotal = eventTable[tip][entry];
    }
}
