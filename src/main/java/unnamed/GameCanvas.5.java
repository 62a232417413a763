package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主画布
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static GloftCSIM midlet;

    public static GameCanvas instance;

    public static Thread gameThread;

    private static Graphics screenGraphics;

    private static boolean paused = false;

    public static boolean running = true;

    private static int frameCounter = 0;

    private static int speed = 0;

    private static long lastTime = 0L;

    private static boolean active = true;

    static int currentIndex2;
    private static int[] pageOffsets;
    private static byte[] levelData2;
    private static int dataPos;
    private static byte[][][] tileData;
    private static Sprite[] fonts = new Sprite[2];
    private static int cursorX2;
    private static int cursorY;
    private static int selectedIndex;
    private static boolean needsRedraw2;
    static byte energy;
    private static int viewX;
    private static int cursorX3;
    private static int cursorY3;
    private static boolean dirty;
    private static boolean[] animToggles = new boolean[16];
    private static int baseX = 0;
    private static int[][][] grid;
    private static boolean leftHeld = false;
    private static int lineHeight = 59;
    private static int menuLeft = 8;
    private static int levelTime = 70;
    private static int cellWidth = 8;
    private static long timerStart = 0L;
    private static long currentPollTimeMs = 0L;
    private static boolean isPaused = false;
    private static Graphics bufferGraphics;
    private static int loadProgress;
    public static Sprite[] sprites;
    private static int[] columns;
    private static Graphics activeGraphics;
    private static boolean chapterDirty;
    private static boolean dialogOpen;
    private static int mode;
    private static short[] itemIds;
    private static short[] itemCounts2;
    private static byte cacheIndex;
    private static short buttonIconA;
    private static boolean allowCameraUpdates;
    private static short[] barIcons;
    private static short[] enemyBuffer;
    private static short[] queuedSlots;
    private static boolean autoFire;
    public static int offsetX2;
    private static int offsetY;
    public static int cameraOffsetX2;
    public static int cameraOffsetY2;
    public static int viewWidth;
    private static int viewHeight;
    private static int dragStartX;
    private static int dragStartY;
    private static int animStep;
    private static int animLength;
    private static int animStep2;
    private static int animLength2;
    private static int blinkSpeed = 1;
    public static int blinkTimer;
    private static int blinkLimit;
    private static int blinkPeriod;
    private static int currentPlayer;
    private static boolean canScroll;
    public static int[] anchorBounds;
    public static Sprite[] hudSprites;
    private static short[] levelData3;
    private static short[] timers;
    private static short[] cooldowns;
    private static short[][] hitBoxes;
    private static boolean busy;
    private static short[] dialogTextIds;
    private static boolean isNewGame;
    private static short leftArrowSlot;
    private static short rightArrowSlot;
    private static short leftIdA;
    private static short bombCount;
    private static short keyCount;
    private static short downKeyId;
    private static short[][] colors;
    private static int[] activeTargets;
    private static int[] dirtyFlags2;
    private static int lastLevelA;
    static int cursorIndex;
    private static int[][] gridTable;
    private static int filterType;
    private static int lastStateCode;
    private static int cursorTimer;
    private static int bonusX;
    private static int difficulty;
    private static int bonusZ;
    private static int activeLevelMode;
    private static int healthA;
    private static int healthB;
    private static short hoverSprite;
    private static short[] attrTable;
    private static short[][] cardTable;
    private static short[] hitPoints;
    private static short[] actorTable2;
    public static Sprite2[][] actorTable;
    private static Sprite2[][] doorObjects;
    public static Sprite2[][] activeObjects;
    private static Sprite2[] animations;
    public static byte currentChapter = 0;
    private static short flagMask;
    private static boolean exitPending;
    private static int fadeValue;
    private static int fadeBase;
    private static int commandState;
    private static byte dirX;
    private static byte dirY;
    private static int activeSlotNo;
    private static byte cursorGroupA;
    private static byte cellCount;
    private static int[] hintSlots;
    private static byte cursorCellX;
    private static byte cursorCellY;
    private static short[] buttonSlotsA;
    private static short[] buttonSlotsB;
    private static short[] buttonSlotsC;
    private static short[] buttonSlotsD;
    private static int cursorCell;
    private static int pathLen;
    private static int rankX;
    private static int rankY;
    private static int rankW;
    private static int rankH;
    private static int rankCursor;
    private static boolean pathChanged;
    private static boolean needsRedraw;
    private static short[] cardSlots2;
    private static short[] slotTable;
    private static int cardCount;
    private static boolean[] visitedFlags;
    private static boolean anyUnlocked;
    private static boolean locked;
    private static int currentLayer = -1;
    private static byte[][][] mapScripts;
    private static short[] pathIds;
    private static short[] pathState;
    private static int[][] scriptOffsets;
    private static byte[][] scriptLoop;
    private static boolean cleared = false;
    private static int activeNode = -1;
    private static int actionArg = -1;
    private static int[][] scriptResume;
    private static byte[][] menuLabelBytes;
    private static boolean scriptRunning2;
    private static int[][] scriptArgs;
    private static int pendingCount = -1;
    private static boolean busy2 = false;

    /**
     * Runs the pending action and advances every active map script path by one frame.
     */
    private static void updateScripts() {
        // Without map scripts loaded there is nothing to run, and the pending action is not
        // processed either.
        if (pathIds == null) {
            return;
        }
        // At most one pending action is handled per frame; it stays set until finishPendingAction
        // is called.
        if (activeNode != -1) {
            int actionArg = GameCanvas.actionArg;
            int eventId = -1;
            // Cases that only set eventId are finished once startEvent accepts that event; while
            // skipping, the event is also queued so it is not lost.
            switch (activeNode) {
                case 0:
                    if (isDialogClosed()) {
                        finishPendingAction();
                    }
                    break;
                case 1:
                    eventId = 17;
                    if (findEvent(17) >= 0) {
                        showScene(lastLevelA, 0);
                        break;
                    }
                    showScene(lastLevelA, 14);
                    break;
                case 2:
                    eventId = 13;
                    break;
                case 3:
                    eventId = 10;
                    break;
                case 4:
                    // waitTimer of -1 means the wait has not started; the first frame only arms
                    // it, so the delay counts from the next frame.
                    if (cursorTimer == -1) {
                        cursorTimer = 0;
                        break;
                    }
                    // frameTime is added each frame until the accumulated time reaches the
                    // argument, after which the timer is disarmed again.
                    if ((cursorTimer += speed) >= actionArg) {
                        cursorTimer = -1;
                        finishPendingAction();
                    }
                    break;
                case 5:
                    eventId = 12;
                    break;
                case 6:
                    eventId = 5;
                    break;
                case 7:
                    finishPendingAction();
                    break;
                case 8:
                    eventId = 17;
                    break;
                case 9:
                    eventId = 7;
                    break;
                default:
                    break;
            }
            if (eventId != -1) {
                if (busy2) {
                    queueEvent(eventId);
                }
                if (startEvent(eventId)) {
                    finishPendingAction();
                }
            } else if (busy2) {
                finishPendingAction();
            }
        }
        // A halted interpreter still runs the pending action above, which is what can later clear
        // the halt.
        if (cleared) {
            return;
        }

        /* loop through all the paths of the layer */
        for (int path = 0; path < pathIds.length; path++) {
            // A negative path state means the path is inactive; otherwise it is the frame counter
            // of that path.
            if (pathState[path] >= 0) // determine if path executes or not
            {
                boolean pathDone = true;
                byte[][] scripts = mapScripts[path];
                // The frame used below is the value before the increment, so the first run of a
                // path sees frame 0.
                short frame = pathState[path]++;

                /* loop through all the map scripts of current path */
                for (int track = 0; track < scripts.length; track++) {
                    Sprite2 target = null;
                    byte[] script = scripts[track];
                    // The last two bytes of a script are never read as a key frame header, so an
                    // offset within two bytes of the end means the track is finished.
                    if (scriptOffsets[path][track] < script.length - 2) // not finished executing current script
                    {
                        byte targetType;
                        // Type 2 tracks drive the sprite whose id is stored in scriptArgs; type 1
                        // tracks drive the camera.
                        if ((targetType = script[0]) == 2) {
                            target = Sprite2.findById(scriptArgs[path][track]);
                        }
                        int pos = scriptOffsets[path][track];
                        int destX = 0;
                        int destY = 0;
                        short destFrame = -1;
                        // Key times are little endian unsigned 16-bit values, stored as short.
                        short keyTime = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                        // Key times are converted from a 12-unit rate to 30 frames; for example a
                        // key time of 24 gives key frame 60.
                        short keyFrame = (short) (keyTime * 30 / 12);
                        pos += 2;
                        byte commandCount = script[pos++];
                        int firstCommand = 0;
                        // resume a script that was halted in the middle of a key frame
                        if ((scriptResume[path][track] & 0xffff) != 0) {
                            firstCommand = scriptResume[path][track] & 0xffff;
                            pos = scriptResume[path][track] >> 16;
                            scriptResume[path][track] = 0;
                        }
                        for (int command = firstCommand; command < commandCount; command++) {
                            short opcode = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                            pos += 2;
                            // Opcodes from 100 up are one-shot commands with argument lengths
                            // given by commandLength; lower opcodes are per-track movement and
                            // animation keys.
                            if (opcode >= 100) {
                                // opcodes 152/153 open and close a block that is skipped
                                if (!busy2 && opcode == 152
                                        && (menuLabelBytes[currentPlayer][path] == 1 || (flagMask & 2) != 2)) {
                                    scriptRunning2 = true;
                                }
                                if (!busy2 && opcode == 153 && scriptRunning2) {
                                    scriptRunning2 = false;
                                }
                                if (scriptRunning2) {
                                    // Skipped commands must still advance by their exact length,
                                    // or every following opcode would be misread.
                                    pos += commandLength(opcode);
                                } else {
                                    int argStart = pos;
                                    int argPos = pos;
                                    int length = commandLength(opcode);
                                    // One-shot commands fire only on the exact key frame; on other
                                    // frames their bytes are just stepped over.
                                    if (frame == keyFrame) {
                                        switch (opcode) {
                                            case 100:
                                                {
                                                    short variable = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    setVariable(variable, (short) readShort(script, argPos));
                                                    break;
                                                }
                                            case 101:
                                                {
                                                    short character = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short state = (short) readShort(script, argPos);
                                                    // Character records are 8 shorts wide.
                                                    int base = character << 3;
                                                    // A message is shown only when the character goes
                                                    // from a state below 1 to 1 or above, and not for
                                                    // the listed character ids.
                                                    if (hitPoints[base] < 1
                                                            && state >= 1
                                                            && character != 1
                                                            && character != 3
                                                            && character != 4
                                                            && character != 4
                                                            && character != 10
                                                            && character != 7
                                                            && character != 8
                                                            && character != 15
                                                            && character != 16
                                                            && character != 17
                                                            && !busy2) {
                                                        showMessage(10244, hitPoints[base + 2], 134, 30);
                                                    }
                                                    if (setCharacterState(character, state)) {
                                                        writeSection(5);
                                                        writeSection(6);
                                                    }
                                                    break;
                                                }
                                            case 102:
                                                {
                                                    short group = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short index = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    // Only the low byte of the level argument is used,
                                                    // since the item table stores the level in the low
                                                    // byte of the cell.
                                                    short level = (short) (((short) readShort(script, argPos)) & 0xff);
                                                    // group and index are ORed into one key whose high
                                                    // byte is the table row and low byte the column;
                                                    // each column takes two shorts.
                                                    int key = group | index;
                                                    int row = key >> 8;
                                                    int column = key & 0xff;
                                                    int cell = column << 1;
                                                    // Levels only ever rise; a script setting an equal
                                                    // or lower level has no effect.
                                                    if ((cardTable[row][cell] & 0xff) < level) {
                                                        cardTable[row][cell] &= ~0xff;
                                                        cardTable[row][cell] |= level;
                                                        int entry = packEntry(2, level, key);
                                                        checkConditions(gridTable, entry, -1);
                                                        int rowBase = row << 8;
                                                        // Notifications only apply to columns above 5 in
                                                        // rows other than row 0.
                                                        if (column > 5 && rowBase != 0) {
                                                            if (level == 1) {
                                                                if (rowBase == 256) {
                                                                    SoundServer.playSound(119);
                                                                    if (!busy2) {
                                                                        showMessage(10245, cardTable[row][(column << 1) + 1], 134, 16);
                                                                    }
                                                                    if (dialogOpen && !busy && !allowCameraUpdates) {
                                                                        // The hint sprite appears only when bit 0x1000 of
                                                                        // that HUD cell is set.
                                                                        if ((colors[11][106] & 0x1000) == 4096) {
                                                                            spawnSprite(hudSprites[6], 0, 170, 20, 16, 0, 1, false, false,
                                                                                    -1, -1, 0, 0);
                                                                        }
                                                                    }
                                                                } else if (!busy2) {
                                                                    SoundServer.playSound(119);
                                                                    showMessage(10243, cardTable[row][(column << 1) + 1], 134, 19);
                                                                }
                                                                updateItemList();
                                                                break;
                                                            }
                                                            if (level == 2 && rowBase == 256) {
                                                                updateItemList();
                                                                if (!busy2) {
                                                                    showMessage(10248, cardTable[row][(column << 1) + 1], 134, 16);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 103:
                                                {
                                                    short objectId = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short state = (short) readShort(script, argPos);
                                                    Sprite2 object = Sprite2.findById(objectId);
                                                    // findById is dereferenced without a check, so the
                                                    // script must name an existing object.
                                                    setObjectState(object.index, state, object.getAttribute(1));
                                                    break;
                                                }
                                            case 104:
                                                {
                                                    short objectId = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short state = (short) readShort(script, argPos);
                                                    Sprite2 object = Sprite2.findById(objectId);
                                                    updateObjectState(object.index, state, object.getAttribute(1));
                                                    break;
                                                }
                                            case 105:
                                                {
                                                    short item = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short state = (short) readShort(script, argPos);
                                                    // Item slot records are 6 shorts wide.
                                                    int base = item * 6;
                                                    if (setItemSlot(base, state)) {
                                                        collectSelectableSlots();
                                                        if (state == 1 && !busy2) {
                                                            showMessage(10247, actorTable2[base + 1], 134, 10);
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 106:
                                                {
                                                    short objectId = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short status = (short) readShort(script, argPos);
                                                    int previous = setSpriteState(objectId, status);
                                                    // A change counts only if the low byte differs and
                                                    // the previous low byte was not 16.
                                                    boolean changed = (previous & 0xff) != (status & 0xff)
                                                            && (previous & 0xff) != 16;
                                                    // Object records are 12 shorts wide; entry 1 links
                                                    // to an item row in its high byte, or -1 for none.
                                                    short link = attrTable[objectId * 12 + 1];
                                                    short nameId = link != -1 ? cardTable[link >> 8][1] : (short) -1;
                                                    // Ids 67 to 69 and ids 4 to 65 get different
                                                    // messages; other ids get none.
                                                    if (objectId > 66 && objectId < 70) {
                                                        if (changed && (0xff & status & 4) == 4 && !busy2) {
                                                            showMessage(10246, nameId, 134, 31);
                                                        }
                                                    } else if (objectId > 3 && objectId < 66 && changed) {
                                                        if ((0xff & status & 4) == 4) {
                                                            int row = attrTable[objectId * 12 + 1] >> 8;
                                                            short keyItem = cardTable[row][11];
                                                            if (!busy2) {
                                                                showMessage(10242, nameId, 141, keyItem);
                                                            }
                                                            if (dialogOpen && !busy && !allowCameraUpdates && currentPlayer != 5) {
                                                                spawnSprite(hudSprites[6], 0, 5, 20, 15, 0, 1, false, false, -1, -1, 0,
                                                                        0);
                                                                markHintShown(currentPlayer);
                                                            }
                                                        } else if ((0xff & status & 8) == 8 && !busy2) {
                                                            showMessage(10249, nameId, 134, 10);
                                                        } else if ((0xff & status & 0x20) == 32 && !busy2) {
                                                            showMessage(10240, nameId, 134, 10);
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 107:
                                                break;
                                            case 108:
                                                break;
                                            case 109:
                                                {
                                                    short limit = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short period = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        blinkTimer = 0;
                                                        // Blink limit and period use the same 12-to-30
                                                        // conversion as key times.
                                                        blinkLimit = limit * 30 / 12;
                                                        blinkPeriod = period * 30 / 12;
                                                        startEvent(13);
                                                    }
                                                    break;
                                                }
                                            case 110:
                                                {
                                                    short duration = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short style = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        // Style 2 uses a top bar height of 380 instead of
                                                        // 43; the bottom bar always starts at y 380 with
                                                        // height -81.
                                                        int topHeight = style == 2 ? 380 : 43;
                                                        int frames = duration;
                                                        busy = true;
                                                        // A duration of exactly 1 is kept as one frame
                                                        // rather than converted.
                                                        if (frames != 1) {
                                                            frames = frames * 30 / 12;
                                                        }
                                                        initBar(0, 1, frames, 0, 0, 240, topHeight, 0, style);
                                                        initBar(1, 1, frames, 0, 380, 240, -81, 0, style);
                                                        for (int i = 0; i < barIcons.length; i++) {
                                                            barIcons[i] = -1;
                                                        }
                                                        selectFont(fonts[0], 0);
                                                        energy = (byte) fonts[0].getLineCount();
                                                    }
                                                    break;
                                                }
                                            case 111:
                                                {
                                                    short viewport = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        setupViewport(viewport);
                                                    }
                                                    break;
                                                }
                                            case 112:
                                                {
                                                    short x = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short y = (short) readShort(script, argPos);
                                                    // The multiply and divide by 24 and 100 cancel, so
                                                    // the values are only truncated to short.
                                                    short scaledX = (short) (x * 24 * 100 / 24 / 100);
                                                    short scaledY = (short) (y * 24 * 100 / 24 / 100);
                                                    if (!busy2) {
                                                        dragStartX = scaledX;
                                                        dragStartY = scaledY;
                                                    }
                                                    break;
                                                }
                                            case 113:
                                                {
                                                    short sound = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        SoundServer.playSound(sound);
                                                    }
                                                    break;
                                                }
                                            case 114:
                                                {
                                                    short first = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short second = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short third = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        // Arguments are written into the page that follows
                                                        // the current one, and dataPos is left just past
                                                        // them for later commands.
                                                        dataPos = pageOffsets[currentIndex2 + 1];
                                                        writeInt(levelData2, dataPos, first);
                                                        dataPos += 4;
                                                        writeInt(levelData2, dataPos, second);
                                                        dataPos += 4;
                                                        writeInt(levelData2, dataPos, third);
                                                        dataPos += 4;
                                                        // A trailing byte 1 is written after the three
                                                        // values.
                                                        levelData2[dataPos++] = 1;
                                                        pushState(3);
                                                        break;
                                                    }
                                                    // While skipping, the values are only stored in
                                                    // fields and no state is pushed.
                                                    bonusX = first;
                                                    bonusZ = second;
                                                    difficulty = third;
                                                    break;
                                                }
                                            case 115:
                                                {
                                                    short template = (short) readShort(script, argPos);
                                                    // Each record is 14 shorts; the template is copied
                                                    // into the next free record slot given by
                                                    // recordCount.
                                                    System.arraycopy(cardSlots2, template * 14, slotTable, cardCount * 14, 14);
                                                    pushState(11);
                                                    break;
                                                }
                                            case 116:
                                                {
                                                    short lockMode = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        // -1 locks input and 0 unlocks it; other values only
                                                        // trigger updateState.
                                                        if (lockMode == -1) {
                                                            lockInput();
                                                            if (currentPlayer == 1) {
                                                                autoFire = true;
                                                            }
                                                        } else if (lockMode == 0) {
                                                            autoFire = false;
                                                            unlockInput();
                                                        }
                                                        updateState();
                                                    }
                                                    break;
                                                }
                                            case 117:
                                                {
                                                    short flags = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        pushFlags(flags);
                                                        updateState();
                                                    }
                                                    break;
                                                }
                                            case 118:
                                                {
                                                    short layer = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        setCell(11, 4, layer);
                                                        setCellFlag(11, 4, 0);
                                                        if (currentLayer != layer) {
                                                            currentLayer = layer;
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 120:
                                                if (!busy2) {
                                                    System.out.println("StartHUDFolderBlink BLINK STAR");
                                                    setCellBits(10, 3, 32768, 0);
                                                    if (rightArrowSlot != -1) {
                                                        markSpriteDone(rightArrowSlot);
                                                        clearSpriteRepeat(rightArrowSlot);
                                                        rightArrowSlot = -1;
                                                    }
                                                    rightArrowSlot = spawnSprite(hudSprites[0], 0, 196, 308, 1, 1, 2, false, false, -1, -1, 0, 0);
                                                }
                                                break;
                                            case 121:
                                                if (!busy2) {
                                                    System.out.println("StartHUDMiniMapBlink STAR BLINK");
                                                    setCellBits(10, 4, 32768, 0);
                                                    if (leftArrowSlot != -1) {
                                                        markSpriteDone(leftArrowSlot);
                                                        clearSpriteRepeat(leftArrowSlot);
                                                        leftArrowSlot = -1;
                                                    }
                                                    leftArrowSlot = spawnSprite(hudSprites[0], 0, 6, 308, 0, 1, 2, false, false, -1, -1, 0, 0);
                                                }
                                                break;
                                            case 122:
                                                {
                                                    short layer = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short index = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        // Bit 0x4000 toggles: if set it is cleared and its
                                                        // slot freed, otherwise it is set and the first free
                                                        // of the 25 slots is taken.
                                                        if ((colors[layer][(index << 3) + 2] & 0x4000) != 0) {
                                                            clearCellBits(layer, index, 16384);
                                                            for (int slot = 0; slot < 25; slot++) {
                                                                if (enemyBuffer[slot] == layer && queuedSlots[slot] == index) {
                                                                    enemyBuffer[slot] = -1;
                                                                    queuedSlots[slot] = -1;
                                                                    break;
                                                                }
                                                            }
                                                            // This break leaves the switch, so a cleared mark
                                                            // never reaches the set branch below.
                                                            break;
                                                        }
                                                        setCellBits(layer, index, 16384, 0);
                                                        for (int slot = 0; slot < 25; slot++) {
                                                            if (enemyBuffer[slot] == -1 && queuedSlots[slot] == -1) {
                                                                enemyBuffer[slot] = layer;
                                                                queuedSlots[slot] = index;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 123:
                                                {
                                                    short value = (short) readShort(script, argPos);
                                                    // Unlike command 124, this writes even while
                                                    // skipping.
                                                    dataPos = pageOffsets[currentIndex2 + 1];
                                                    writeInt(levelData2, dataPos, value);
                                                    dataPos += 4;
                                                    pushState(5);
                                                    break;
                                                }
                                            case 124:
                                                {
                                                    short value = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        // Command 124 writes big endian at the current
                                                        // dataPos, continuing from the position left by
                                                        // command 114 or 123.
                                                        levelData2[dataPos] = (byte) (value >> 8);
                                                        levelData2[dataPos + 1] = (byte) value;
                                                        dataPos += 2;
                                                        pushState(14);
                                                    }
                                                    break;
                                                }
                                            case 125:
                                                if (!busy2) {
                                                    flagMask &= ~4;
                                                    if (hoverSprite != -1) {
                                                        markSpriteDone(hoverSprite);
                                                        clearSpriteRepeat(hoverSprite);
                                                        hoverSprite = -1;
                                                    }
                                                }
                                                break;
                                            case 126:
                                                {
                                                    short pending = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    setPending(pending, (short) readShort(script, argPos));
                                                    break;
                                                }
                                            case 127:
                                                // Arguments are read only when not skipping, which
                                                // is safe because pos is reset from argStart
                                                // afterwards.
                                                if (!busy2) {
                                                    short icon = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short slot = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short first = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short second = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short third = (short) readShort(script, argPos);
                                                    if (slot == 0) {
                                                        barIcons[0] = icon;
                                                        break;
                                                    }
                                                    if (slot == 1) {
                                                        barIcons[1] = icon;
                                                        break;
                                                    }
                                                    if (slot == 2) {
                                                        writeRecord(icon, first, second, third);
                                                        setPending(8, 0);
                                                    }
                                                }
                                                break;
                                            case 128:
                                                allowCameraUpdates = true;
                                                pushFlags(289);
                                                healthA = 6;
                                                healthB = 6;
                                                chapterDirty = false;
                                                cursorIndex = -1;
                                                break;
                                            case 129:
                                                initScene();
                                                break;
                                            case 130:
                                                {
                                                    short index = (short) Sprite2.indexById((short) readShort(script, argPos));
                                                    cursorIndex = index;
                                                    // The camera scrolls to the centre of the target:
                                                    // its position plus half of stats 3 and 4.
                                                    beginScroll(activeObjects[currentChapter][index].getAttribute(2) + (activeObjects[currentChapter][index].getStat(3) >> 1),
                                                            activeObjects[currentChapter][index].getAttribute(3) + (activeObjects[currentChapter][index].getStat(4) >> 1));
                                                    setCameraMode(1);
                                                    break;
                                                }
                                            case 131:
                                                {
                                                    short duration = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        animStep = 0;
                                                        animLength = duration * 30 / 12;
                                                        startEvent(12);
                                                    }
                                                    break;
                                                }
                                            case 132:
                                                {
                                                    short objectId = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short state = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        int actorIndex = Sprite2.findById(objectId).index;
                                                        actorTable[currentChapter][actorIndex].setStat(5, state);
                                                    }
                                                    break;
                                                }
                                            case 133:
                                                {
                                                    short x = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short y = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        beginScroll(x, y);
                                                        setCameraMode(activeLevelMode != -1 ? 2 : 1);
                                                    }
                                                    break;
                                                }
                                            case 134:
                                                {
                                                    // The interpreter halts while the minigame still has
                                                    // work, and resumes at the next command later.
                                                    if (allowCameraUpdates && isMinigamePending()) {
                                                        cleared = true;
                                                    }
                                                    short x = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short y = (short) readShort(script, argPos);
                                                    // Script coordinates on a 176 by 204 grid are scaled
                                                    // to the 240 by 380 screen; for example x 88 becomes
                                                    // 120.
                                                    int screenX = x * 240 / 176;
                                                    int screenY = y * 380 / 204;
                                                    if (!busy2) {
                                                        computeTarget(screenX, screenY);
                                                    }
                                                    break;
                                                }
                                            case 135:
                                                {
                                                    // turn over the selected card and compare it with the first one
                                                    int cardIndex = cursorIndex;
                                                    Sprite2 card;
                                                    // Only a card with attribute 5 equal to 3 can be
                                                    // turned; turning sets it to 1.
                                                    if (cardIndex != -1 && (card = doorObjects[currentChapter][cardIndex]).getAttribute(5) == 3) {
                                                        card.setAttribute(5, 1);
                                                        card.setStat(5, 8);
                                                        card.resetFrame();
                                                        short symbol = doorObjects[currentChapter][cardIndex].getStat(3);
                                                        // The first turned card is only remembered;
                                                        // comparison happens on the second.
                                                        if (activeSlotNo == -1) {
                                                            activeSlotNo = cardIndex;
                                                            break;
                                                        }
                                                        short firstSymbol = doorObjects[currentChapter][activeSlotNo].getStat(3);
                                                        if (firstSymbol == symbol) {
                                                            // stats 0 counts matching pairs and stats 1 counts
                                                            // all compared pairs.
                                                            levelData3[0]++;
                                                        }
                                                        levelData3[1]++;
                                                        if (firstSymbol == symbol) {
                                                            // The pair slot is half the number of cards already
                                                            // removed; for example a 4 by 4 grid with 12 left
                                                            // gives slot 2.
                                                            int slot = dirY * dirX - cellCount >> 1;
                                                            hintSlots[slot] = symbol;
                                                            cursorCellX++;
                                                            cursorCellY = 0;
                                                            setPairAnchors(cardIndex, activeSlotNo, true);
                                                            cellCount -= 2;
                                                            SoundServer.playSound(122);
                                                            if (cellCount <= 0) {
                                                                SoundServer.playSound(110);
                                                                lastStateCode = filterType;
                                                                filterType = 6;
                                                                showMessage(6916, -1, 134, -1);
                                                                finishMinigame(false, 520);
                                                                levelData3[2] = (short) fadeValue;
                                                                levelData3[3] = (short) fadeBase;
                                                                commandState = 5;
                                                            }
                                                        } else {
                                                            cursorCellY++;
                                                            cursorCellX = 0;
                                                            setPairAnchors(cardIndex, activeSlotNo, false);
                                                            cursorGroupA++;
                                                        }
                                                        activeSlotNo = -1;
                                                    }
                                                    break;
                                                }
                                            case 136:
                                                {
                                                    short objectId = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    // This argument is a little endian 32-bit value,
                                                    // unlike the 16-bit ones before it.
                                                    int value = ((script[argPos + 3] & 0xff) << 24)
                                                            + ((script[argPos + 2] & 0xff) << 16)
                                                            + ((script[argPos + 1] & 0xff) << 8) + (script[argPos] & 0xff);
                                                    if (!busy2) {
                                                        selectObject(objectId, value);
                                                    }
                                                    break;
                                                }
                                            case 137:
                                                if (!busy2) {
                                                    queueEvent(272);
                                                }
                                                break;
                                            case 138:
                                                {
                                                    short objectId = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short bit = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short value = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    // When the fourth argument is 1 the flag is set
                                                    // through setObjectFlag and no condition check
                                                    // follows.
                                                    if ((short) readShort(script, argPos) == 1) {
                                                        setObjectFlag(objectId, bit, value);
                                                        break;
                                                    }
                                                    int entry = -1;
                                                    if (value == 1) {
                                                        // Flag bits are spread over shorts starting at entry
                                                        // 2, 16 per short; for example bit 19 is bit 3 of
                                                        // entry 3.
                                                        boolean wasSet = (attrTable[objectId * 12 + 2 + bit / 16] & 1 << bit % 16) != 0;
                                                        attrTable[objectId * 12 + 2 + bit / 16] |= 1 << bit % 16;
                                                        // An entry is packed only when the bit already had
                                                        // the requested value; otherwise checkConditions
                                                        // gets -1.
                                                        if (wasSet) {
                                                            entry = packEntry(5, value, objectId << 8 | bit);
                                                        }
                                                    } else {
                                                        boolean wasClear = (attrTable[objectId * 12 + 2 + bit / 16] & 1 << bit % 16) == 0;
                                                        attrTable[objectId * 12 + 2 + bit / 16] &= ~(1 << bit % 16);
                                                        if (wasClear) {
                                                            entry = packEntry(5, value, objectId << 8 | bit);
                                                        }
                                                    }
                                                    checkConditions(gridTable, entry, -1);
                                                    if (mode == 0 || mode == 4) {
                                                        refreshItemList();
                                                    }
                                                    if (!hasPendingPaths()) {
                                                        writeSection(8);
                                                    }
                                                    break;
                                                }
                                            case 139:
                                                {
                                                    short duration = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short flashType = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        animStep2 = 0;
                                                        animLength2 = duration * 30 / 12;
                                                        blinkSpeed = flashType;
                                                        startEvent(18);
                                                        SoundServer.playSound(121);
                                                    }
                                                    break;
                                                }
                                            case 140:
                                                if (!busy2) {
                                                    openMenu();
                                                }
                                                break;
                                            case 147:
                                                mode = 0;
                                                dirtyFlags2[3] |= 1;
                                                break;
                                            case 148:
                                                mode = 4;
                                                markDirty(3, 0);
                                                setSpriteActive(leftIdA, false);
                                                setSpriteActive(bombCount, false);
                                                setSpriteActive(keyCount, false);
                                                setSpriteActive(downKeyId, false);
                                                dirtyFlags2[3] |= 1;
                                                break;
                                            case 149:
                                                {
                                                    short objectId = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short titleId = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short firstTextId = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short secondTextId = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short thirdTextId = (short) readShort(script, argPos);
                                                    // Text id 0 is stored as -1.
                                                    cardTable[attrTable[objectId * 12 + 1] >> 8][3] = (short) (firstTextId == 0 ? (short) -1 : firstTextId);
                                                    cardTable[attrTable[objectId * 12 + 1] >> 8][5] = (short) (secondTextId == 0 ? (short) -1 : secondTextId);
                                                    cardTable[attrTable[objectId * 12 + 1] >> 8][7] = (short) (thirdTextId == 0 ? (short) -1 : thirdTextId);
                                                    cardTable[attrTable[objectId * 12 + 1] >> 8][9] = titleId;
                                                    break;
                                                }
                                            case 150:
                                                {
                                                    short slot = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short state = (short) readShort(script, argPos);
                                                    // anyUnlocked is recomputed from every slot rather
                                                    // than updated incrementally.
                                                    visitedFlags[slot] = state == 1;
                                                    anyUnlocked = false;
                                                    for (int i = 0; i < visitedFlags.length; i++) {
                                                        anyUnlocked = anyUnlocked || visitedFlags[i];
                                                    }
                                                    if (!anyUnlocked) {
                                                        setSpriteActive(leftIdA, false);
                                                        setSpriteActive(bombCount, false);
                                                        setSpriteActive(keyCount, false);
                                                        setSpriteActive(downKeyId, false);
                                                        markDirty(activeTargets[currentIndex2], 1);
                                                    }
                                                    locked = true;
                                                    break;
                                                }
                                            case 151:
                                                {
                                                    // Flag bit 4 is cleared only when stats 16 is 1 and
                                                    // the highest bit found is at least 2.
                                                    if (levelData3[16] == 1 && findHighestBit() >= 2) {
                                                        flagMask &= ~4;
                                                    }
                                                    byte[] title = getText(5377);
                                                    // The last character of the title is replaced with
                                                    // an ASCII digit, so the value must be 0 to 9.
                                                    title[title.length - 1] = (byte) (48 + findHighestBit());
                                                    fonts[0].setText(title, false);
                                                    System.out.println(" ShowRankingShowRankingShowRankingShowRankingShowRankingShowRankingShowRankingShowRankingShowRankingShowRankingShowRanking ");
                                                    int accuracySum = 0;
                                                    int accuracyParts = 0;
                                                    // Accuracy averages only the parts that have data,
                                                    // so a missing part does not pull the rating to
                                                    // zero.
                                                    if (levelData3[12] + levelData3[15] > 0) {
                                                        accuracySum = 0 + clamp(100 * levelData3[11] * 100
                                                                / (100 * levelData3[12] + 100 * levelData3[15] * 50 / 100), 0, 100);
                                                        accuracyParts++;
                                                    }
                                                    if (levelData3[14] > 0) {
                                                        accuracySum += clamp(levelData3[13] * 100 / levelData3[14], 0, 100);
                                                        accuracyParts++;
                                                    }
                                                    int ratioRating = clamp(levelData3[5] > 0 ? 100 * levelData3[4] / levelData3[5] : 0, 0, 100);
                                                    int performanceRating = clamp(levelData3[7] + levelData3[9] > 0
                                                            ? (levelData3[6] + levelData3[9] * 100) / (levelData3[7] + levelData3[9])
                                                            - Math.min(levelData3[8] * 5, levelData3[7] * 100)
                                                            - Math.min(levelData3[10] * 30, levelData3[9] * 100) : 0, 0, 100);
                                                    int accuracyRating = accuracyParts > 0 ? accuracySum / accuracyParts : 0;
                                                    int weight = 0;
                                                    // Any stats 16 value other than 0 to 2 gives weight
                                                    // 0 and so a score of 0.
                                                    switch (levelData3[16]) {
                                                        case 0:
                                                            weight = 25;
                                                            break;
                                                        case 1:
                                                            weight = 50;
                                                            break;
                                                        case 2:
                                                            weight = 100;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // The maximum raw score is 8500 before weighting;
                                                    // for example all ratings at 100 with weight 50 give
                                                    // 4250.
                                                    int score = (ratioRating * 25 + performanceRating * 30 + accuracyRating * 30) * weight / 100;
                                                    int[] silverLimits = {3500, 3500, 3500, 3500};
                                                    int[] goldLimits = {6000, 6000, 6000, 6000};
                                                    // The rank index is clamped to 0 to 3 to fit the
                                                    // score and limit arrays.
                                                    int rank = clamp(findHighestBit() - 1, 0, 3);
                                                    cooldowns[rank] = (short) score;
                                                    if (hitBoxes[levelData3[16]][rank] < score) {
                                                        hitBoxes[levelData3[16]][rank] = (short) score;
                                                    }
                                                    saveScores();
                                                    int medalText = rank == 3 ? 6164 : 6156;
                                                    // Medal limits are scaled by the same weight as the
                                                    // score.
                                                    if (score >= goldLimits[rank] * weight / 100) {
                                                        medalText = rank == 3 ? 6162 : 6154;
                                                    } else if (score >= silverLimits[rank] * weight / 100) {
                                                        medalText = rank == 3 ? 6163 : 6155;
                                                    }
                                                    setCell(19, 7, medalText);
                                                    // Ratings are shown rounded to tenths; for example
                                                    // 74 becomes 7.
                                                    setCell(21, 10, (ratioRating + 5) / 10);
                                                    setCell(21, 12, (performanceRating + 5) / 10);
                                                    setCell(21, 14, (accuracyRating + 5) / 10);
                                                    setFontStyle(fonts[0], 20);
                                                    int titleWidth = fonts[0].measureText(getText(5377), -1, -1, false, false);
                                                    setFontStyle(fonts[0], 4);
                                                    // The title and the second text, plus a 7-pixel gap,
                                                    // are centred on x 120.
                                                    int left = 120
                                                            - (titleWidth + fonts[0].measureText(getText(5893), -1, -1, false, false) + 7 >> 1);
                                                    resetCell(19, 4);
                                                    setCellRect(19, 4, left, anchorBounds[1], anchorBounds[2], anchorBounds[3]);
                                                    int right = left + titleWidth + 7;
                                                    resetCell(19, 5);
                                                    setCellRect(19, 5, right, anchorBounds[1], anchorBounds[2], anchorBounds[3]);
                                                    showScreen(19, 136, false);
                                                    setPending(8, 0);
                                                    break;
                                                }
                                            case 154:
                                                {
                                                    short objectId = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short speed = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        Sprite2 object = Sprite2.findById(objectId);
                                                        object.setSpeed(speed);
                                                        // Type 4 objects also update the animation and tile
                                                        // of the current chapter.
                                                        if (object.type == 4) {
                                                            if (sprites[currentChapter] != null) {
                                                                animations[currentChapter].setStat(3, speed);
                                                                sprites[currentChapter].setTile(speed);
                                                            }
                                                            computeOffset();
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 155:
                                                {
                                                    short x = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short y = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short radius = (short) readShort(script, argPos);
                                                    if (!busy2) {
                                                        // The focus point is converted from world to screen
                                                        // coordinates around the view centre.
                                                        dialogTextIds[0] = (short) (x - offsetX2 + (viewWidth >> 1) + cameraOffsetX2);
                                                        dialogTextIds[1] = (short) (y - offsetY + (viewHeight >> 1) + cameraOffsetY2);
                                                        dialogTextIds[2] = radius;
                                                        isNewGame = true;
                                                    }
                                                    break;
                                                }
                                            case 156:
                                                if (!busy2) {
                                                    isNewGame = false;
                                                }
                                                break;
                                            case 157:
                                                {
                                                    short objectId = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short value = (short) readShort(script, argPos);
                                                    Sprite2.findById(objectId).setAttribute(6, value);
                                                    break;
                                                }
                                            case 158:
                                                if (!busy2) {
                                                    queueEvent(271);
                                                }
                                                break;
                                            case 159:
                                                {
                                                    short[] codes = new short[2];
                                                    short startObject = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    codes[0] = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    codes[1] = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short digitObject = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short actionObject = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short x = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short y = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short width = (short) readShort(script, argPos);
                                                    argPos += 2;
                                                    short height = (short) readShort(script, argPos);
                                                    pathChanged = true;
                                                    cursorCell = 0;
                                                    pathLen = 0;
                                                    rankCursor = 0;
                                                    rankX = x;
                                                    rankY = y;
                                                    rankW = width;
                                                    rankH = height;
                                                    // split each code into its four decimal digits
                                                    for (int i = 0; i < 2; i++) {
                                                        buttonSlotsB[i << 2] = (short) (codes[i] / 1000);
                                                        buttonSlotsB[(i << 2) + 1] = (short) (codes[i] % 1000 / 100);
                                                        buttonSlotsB[(i << 2) + 2] = (short) (codes[i] % 100 / 10);
                                                        buttonSlotsB[(i << 2) + 3] = (short) (codes[i] % 10);
                                                    }
                                                    short digitIndex = (short) Sprite2.findById(digitObject).index;
                                                    for (int i = 0; i < 4; i++) {
                                                        buttonSlotsA[i] = -1;
                                                        // Digit and action buttons are assumed to have
                                                        // consecutive indices after the first found object.
                                                        buttonSlotsC[i] = digitIndex++;
                                                    }
                                                    short actionIndex = (short) Sprite2.findById(actionObject).index;
                                                    for (int i = 0; i < buttonSlotsD.length; i++) {
                                                        buttonSlotsD[i] = actionIndex++;
                                                    }
                                                    selectObject(startObject, 0);
                                                    needsRedraw = true;
                                                    break;
                                                }
                                            case 160:
                                                resetRoute();
                                                if (levelData3[16] == 1) {
                                                    flagMask |= 0x100;
                                                }
                                                // stats 16 indexes difficultyCleared, so it must be
                                                // a valid difficulty.
                                                timers[levelData3[16]] = 1;
                                                flagMask |= 1;
                                                writeSection(1);
                                                writeSection(4);
                                                saveRecord();
                                                canScroll = true;
                                                setVariable(1, 0);
                                                break;
                                            case 161:
                                                checkInteraction(true, false);
                                                break;
                                            case 162:
                                                exitPending = true;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // pos is always reset from the argument start, so reading
                                    // fewer arguments than the length does not misalign the
                                    // script.
                                    pos = argStart + length;
                                    // halt here and remember where to go on next time
                                    if (cleared && command + 1 != commandCount && !busy2) {
                                        // The position is cast to short before shifting, so it
                                        // must stay below 32768 or it turns negative.
                                        scriptResume[path][track] = command + 1 & 0xffff | (short) pos << 16;
                                        // The frame is undone so the resumed command runs on the
                                        // same key frame.
                                        pathState[path]--;
                                        return;
                                    }
                                }
                            } else if (scriptRunning2) {
                                switch (opcode) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41:
                                        pos += 2;
                                        pos += 2;
                                        break;
                                    case 13:
                                        pos += 2;
                                        pos += 2;
                                        break;
                                    case 22:
                                    case 32:
                                    case 42:
                                        pos++;
                                        break;
                                    case 23:
                                    case 43:
                                        pos += 4;
                                        break;
                                    case 24:
                                    case 44:
                                        pos += 4;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (opcode) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41:
                                        {
                                            int x = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            int y = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            // -1 keeps the current position of the target or
                                            // camera.
                                            if (x == -1) {
                                                x = target != null ? (int) target.getAttribute(2) : offsetX2;
                                            }
                                            if (y == -1) {
                                                y = target != null ? (int) target.getAttribute(3) : offsetY;
                                            }
                                            // Movement keys are used only until their key frame
                                            // passes.
                                            if (frame <= keyFrame) {
                                                destX = x;
                                                destY = y;
                                                // Opcode 11 positions are offset by 120 and 128.
                                                if (opcode == 11) {
                                                    destX += 120;
                                                    destY += 128;
                                                }
                                                destFrame = keyFrame;
                                            }
                                            // Mode 1 moves gradually below; other modes jump to
                                            // the position right away.
                                            if (scriptLoop[path][track] != 1) {
                                                if (targetType == 1) {
                                                    updateCamera(destX, destY);
                                                    continue;
                                                }
                                                // A type 2 track whose sprite is not found would
                                                // fail here.
                                                target.setAttribute(2, destX);
                                                target.setAttribute(3, destY);
                                            }
                                            continue;
                                        }
                                    case 13:
                                        {
                                            // The anchor is the sprite of another track of the
                                            // same path, given by this index.
                                            short trackIndex = (short) (script[pos++] & 0xff);
                                            short offsetX = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            short offsetY = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            Sprite2 anchor;
                                            if (frame <= keyFrame && (anchor = Sprite2.findById(scriptArgs[path][trackIndex])) != null) {
                                                short anchorX = anchor.getAttribute(2);
                                                short anchorY = anchor.getAttribute(3);
                                                destX = anchorX + offsetX;
                                                destY = anchorY + offsetY;
                                                if (anchor.isType3()) {
                                                    computeFrameBounds(anchor.animation, anchor.getAttribute(5), 0);
                                                    destX += anchorBounds[2] >> 1;
                                                    destY += anchorBounds[3] >> 1;
                                                } else if (anchor.isType1()) {
                                                    destX += anchor.getStat(3) >> 1;
                                                    destY += anchor.getStat(4) >> 1;
                                                }
                                                beginScroll(destX, destY);
                                                destFrame = keyFrame;
                                            }
                                            continue;
                                        }
                                    case 22:
                                    case 32:
                                    case 42:
                                        // Animation keys apply once the key frame is reached or
                                        // passed.
                                        if (keyFrame <= frame) {
                                            byte value = script[pos];
                                            if (target != null) {
                                                target.setAttribute(5, value);
                                            }
                                        }
                                        pos++;
                                        continue;
                                    case 23:
                                    case 43:
                                        pos += 4;
                                        continue;
                                    case 24:
                                    case 44:
                                        pos += 4;
                                        continue;
                                    case 34:
                                    case 35:
                                    case 36:
                                        pos += 2;
                                        break;
                                    case 37:
                                    case 38:
                                    case 39:
                                        break;
                                    default:
                                        continue;
                                }
                                // the value count determines how many more shorts are skipped
                                int valueCount;
                                // Opcodes 34 to 39 take one to three shorts; for example 35 and 38
                                // take two, and 34 to 36 also have a leading short.
                                if ((valueCount = (opcode - 34) % 3 + 1) >= 1) {
                                    pos += 2;
                                }
                                if (valueCount >= 2) {
                                    pos += 2;
                                }
                                if (valueCount >= 3) {
                                    pos += 2;
                                }
                            }
                        }
                        // The offset only moves on once the key frame is reached, so the same key
                        // is reread every frame before it.
                        if (keyFrame == frame) {
                            scriptOffsets[path][track] = pos;
                        } else if (keyFrame < frame) {
                            scriptOffsets[path][track] = pos;
                        }
                        // A halt keeps the path alive even if all tracks finished.
                        if (scriptOffsets[path][track] < script.length - 2 || cleared) {
                            pathDone = false;
                        }
                        // move the camera or the target a step towards the key frame position
                        if (destFrame >= 0 && scriptLoop[path][track] == 1) {
                            if (targetType == 1) {
                                // The remaining distance is split over the frames left, including
                                // this one, so the last step lands exactly on the key position.
                                int stepX = (destX - offsetX2) / (destFrame - frame + 1);
                                int stepY = (destY - offsetY) / (destFrame - frame + 1);
                                offsetX2 += stepX;
                                offsetY += stepY;
                                updateCamera(offsetX2, offsetY);
                            } else if (target != null) {
                                int stepX = (destX - target.getAttribute(2)) / (destFrame - frame + 1);
                                int stepY = (destY - target.getAttribute(3)) / (destFrame - frame + 1);
                                target.setAttribute(2, target.getAttribute(2) + stepX);
                                target.setAttribute(3, target.getAttribute(3) + stepY);
                            }
                        }
                    }
                }
                // A finished path is reset, and a queued path starts only when no other path is
                // still pending.
                if (pathDone) {
                    finishPath(path);
                    resetPath(path);
                    if (!hasPendingPaths() && pendingCount >= 0) {
                        resetPath(pendingCount);
                        // The skipping flag is read before startPath, which may change it.
                        boolean wasSkipping = busy2;
                        startPath(pendingCount);
                        pendingCount = -1;
                        if (wasSkipping) {
                            processLoadQueue();
                        }
                    } else {
                        checkConditions(gridTable, -1, -1);
                    }
                }
            }
        }
    }
}
