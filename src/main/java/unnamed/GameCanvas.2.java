package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static GloftCSIM midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    private static Graphics screenGraphics;

    private static boolean paused = false;
    public static boolean running = true;      // while set, nothing is painted

    // Timing/framework variables
    private static int frameCounter = 0;
    private static int cameraY2 = 0;  // accumulated frame time
    private static int speed = 0;     // time since the previous frame
    private static long lastTime = 0L;    // previous frame time
    private static boolean active = true;
    static int currentIndex2;             // top of the state stack
    private static int screenStates[];
    private static int pageOffsets[];
    private static byte levelData2[];
    private static int dataPos;
    private static int cursorX2;
    private static int cursorY;
    private static int selectedIndex;
    private static int timer;
    private static int cursorMax;
    private static boolean needsRedraw2;
    static byte energy;
    private static byte leftLabel[];
    private static byte commandBytes[];
    private static int cursorX3;
    private static boolean dirty;

    // DEBUG DISPLAY -------------------

    private static int blinkPhase = 0;
    private static byte animFrameIndex[] = new byte[16]; // Current position in each key pattern
    private static byte spriteSheets[][] = new byte[16][]; // Key patterns that toggle each debug entry
    private static boolean animToggles[] = new boolean[16]; // Toggle flags
    private static String debugLines[] = new String[16]; // Text shown for each debug entry

    private static int focusedIndex = -1;
    private static int hoveredIndex = -1;

    private static boolean leftHeld = false;
    private static int lineHeight = 59;
    private static int menuLeft = 8;

    private static int hangTimeoutMs = 2500;

    private static long timerStart = 0L;
    private static long currentPollTimeMs = 0L;

    private static int loadProgress;
    private static int cameraX;
    private static Graphics activeGraphics;
    private static byte buffer[];
    private static int pendingTarget;
    private static int pendingArg;
    private static boolean chapterDirty;
    private static boolean dialogOpen;
    private static boolean hasFlagB;
    private static int mode;
    private static short itemIds[];
    private static short itemCounts2[];
    private static Sprite cachedImages[];
    private static int cachedImageIds[];
    private static byte cacheIndex;
    private static short actionQueue[];
    private static byte partyFlags[];
    private static short buttonIconA;
    private static short barIcons[];
    private static short enemyBuffer[];
    private static short queuedSlots[];
    private static int animStep;
    public static int blinkTimer;
    private static int blinkLimit;
    private static int blinkPeriod;
    private static boolean barsVisible;
    private static int barRects[];
    private static int barStates[];
    private static int dragEndX;
    private static int dragEndY;
    private static boolean hasVisibleSprite;
    private static int currentPlayer;
    private static int lastStage;
    private static boolean canScroll;
    public static int anchorBounds[];
    private static int actionTable[][];
    public static short costs[];
    private static int actionStep;
    private static int actionCount;
    public static Sprite hudSprites[];
    private static Sprite activeObjects2[];
    private static short levelData3[];
    private static short timers[];
    private static short cooldowns[];
    private static short hitBoxes[][];
    private static short commandQueue[];
    private static short dialogTextIds[];
    private static boolean isNewGame;
    private static short leftArrowSlot;
    private static short rightArrowSlot;
    private static short buttonUpX;
    private static short iconIdB;
    private static short buttonUpY;
    private static short iconOffsetB;
    private static short buttonLeftX;
    private static short buttonLeftY;
    private static short buttonRightX;
    private static short buttonRightY;
    private static short buttonFireX;
    private static short buttonFireY;
    private static short cursorY2;
    private static short downKeyId;
    private static short downArrowIcon;
    private static short leftIdA;
    private static short bombCount;
    private static short keyCount;
    private static short buttonMenuX;
    private static short bottomArrow;
    private static int activeTargets[];
    private static short animateFlag;
    private static int dirtyFlags2[];
    private static int dirtyMask[];
    private static int lastLevelA;
    private static int lastLevelB;
    private static int unlockedCount;
    private static int pendingAction;
    private static short imageIds[][];
    private static short layerTilesB[][];
    private static short layerTilesC[][];
    private static int entryCount[];
    private static int cursorIndex2[];
    private static int layerCountA[];
    private static int firstItem[];
    private static int currentIndex[];
    private static byte activePage;
    private static short lastSoundId;
    private static int hoverItem;
    private static int bonus;
    private static int pickupCounts[];
    private static short lastMusicId;
    static int cursorIndex;
    private static int difficulty;
    private static String dataPath;
    private static int activeLevelMode;
    private static boolean hasSave;
    public static boolean confirmed2;
    private static short lastKey;
    private static int loadSlot;
    private static int velX;
    private static int velY;
    private static int baseX2;
    private static int baseY;
    private static int healthA;
    private static int healthB;
    private static int savedFlags;
    private static int counter;
    private static short buttonIds[];
    private static short cursorSprite;
    private static short hoverSprite;
    private static int currentCardCount;
    private static short frameShades[];
    private static short altFrameShades[];
    private static short attrTable[];
    private static short cardTable[][];
    private static short hitPoints[];
    private static short actorTable2[];
    public static Sprite2 activeObjects[][];
    private static Sprite2 animations[];
    public static byte currentChapter = 0;
    private static short flagMask;
    private static int cursorAnimA;
    private static byte eventTypes[];
    private static int eventParams[];
    private static boolean fontLoaded;
    private static int matchCount2;
    private static int cardSlots[];
    private static int cardOrder[];
    private static int pendingPathA;
    private static int pendingPathB;
    private static int pathCounts[];
    private static byte dirX;
    private static byte dirY;
    private static int activeSlotNo;
    private static byte cursorGroupA;
    private static byte cellCount;
    private static short buttonSlotsA[];
    private static short buttonSlotsB[];
    private static short buttonSlotsC[];
    private static short buttonSlotsD[];
    private static boolean bonusA;
    private static boolean bonusB;
    public static boolean bonusReady;
    private static short cardSlots2[];
    private static short slotTable[];
    private static int cardCount;
    private static short lastCardIndexA;
    private static short lastCardIndexB;
    private static boolean visitedFlags[];
    private static boolean anyUnlocked;
    private static int currentOp;
    private static int displayTotal;
    private static int hideCount = 0;
    private static int showCount = 0;
    private static Graphics clipGraphics;
    private static Image cursorImage = null;
    private static boolean forceRepaint;

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        screenStates = new int[16];
        pageOffsets = new int[16];
        levelData2 = new byte[256];
        currentIndex2 = -1;
        dataPos = 0;
        currentPlayer = -1;
        lastStage = -1;
        canScroll = false;

        activeGraphics = screenGraphics;

        try {
            try {
                cursorImage = Image.createImage("");
            } catch (Exception exception) {
            }
            final int[] aint = new int[cursorImage.getWidth() * cursorImage.getHeight()];
            cursorImage.getRGB(aint, 0, cursorImage.getWidth(), 0, 0, cursorImage.getWidth(), cursorImage.getHeight());
            for (int cc = 0; cc < cursorImage.getWidth() * cursorImage.getHeight(); cc++) {
                aint[cc] &= aint[cc] == 0xffff00ff ? 0x00ffffff : 0xffffffff;// make opaque magenta pixels transparent
            }
            cursorImage = Image.createRGBImage(aint, cursorImage.getWidth(), cursorImage.getHeight(), true);
        } catch (Exception E) {
        }

        cameraY2 = 0;

        InputHandler.init(midlet, instance, 240, 380);
        if (InputHandler.hasKeyboard()) {

            focusedIndex = InputHandler.getPlatform();
            switch (focusedIndex) {
                case 2:
                    hoveredIndex = 3856;
                    break;
                case 0:
                    hoveredIndex = 3843;
                    break;
                case 1:
                    hoveredIndex = 3857;
                    break;
                default:
                    break;
            }
        }

        buffer = new byte[8];
        chapterDirty = true;
        dialogOpen = true;
        hasFlagB = true;
        leftArrowSlot = -1;
        rightArrowSlot = -1;
        itemIds = new short[64];
        itemCounts2 = new short[64];
        actionQueue = new short[12];
        partyFlags = new byte[12];
        animStep = -1;
        blinkTimer = -1;
        blinkLimit = -1;
        blinkPeriod = -1;
        dragEndX = -1;
        dragEndY = -1;
        hasVisibleSprite = false;
        barsVisible = true;
        barRects = new int[12];
        barStates = new int[12];
        anchorBounds = new int[4];
        actionTable = new int[3][5];
        animations = new Sprite2[4];

        for (int ss = 0; ss < 4; ss++) {
            animations[ss] = new Sprite2();
            animations[ss].ensureArrays(13);
        }
        costs = new short[4];
        actionStep = 0;
        actionCount = 0;
        hudSprites = new Sprite[14];
        activeObjects2 = new Sprite[8];
        commandQueue = new short[3];
        dialogTextIds = new short[3];
        isNewGame = false;
        cachedImages = new Sprite[1];
        cachedImageIds = new int[1];
        cacheIndex = 0;
        clearShorts(commandQueue, -1);
        buttonUpX = (short) -1;
        iconIdB = (short) -1;
        buttonUpY = (short) -1;
        iconOffsetB = (short) -1;
        buttonLeftX = (short) -1;
        buttonLeftY = (short) -1;
        buttonRightX = (short) -1;
        buttonRightY = (short) -1;
        buttonMenuX = (short) -1;
        bottomArrow = (short) -1;
        buttonFireX = (short) -1;
        buttonFireY = (short) -1;
        cursorY2 = (short) -1;
        downKeyId = (short) -1;
        downArrowIcon = (short) -1;
        leftIdA = (short) -1;
        bombCount = (short) -1;
        keyCount = (short) -1;
        pendingTarget = -1;
        anyUnlocked = false;
        dataPath = null;
        levelData3 = new short[17];
        lastKey = 0;
        timers = new short[3];
        for (int i = 0; i < timers.length; i++) {
            timers[i] = 0;
        }
        cooldowns = new short[4];
        for (int i = 0; i < 4; i++) {
            cooldowns[i] = 0;
        }
        hitBoxes = new short[3][4];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                hitBoxes[i][j] = 0;
            }
        }
        buttonIds = new short[6];
        for (int i = 0; i < buttonIds.length; i++) {
            buttonIds[i] = -1;
        }
        baseX2 = 0;
        baseY = 0;
        lastLevelB = -1;
        unlockedCount = 0;
        counter = -1;
        bonusA = false;
        bonusB = false;
        bonusReady = false;
        activeTargets = new int[16];
        for (int i = 0; i < activeTargets.length; i++) {
            activeTargets[i] = -1;
        }
        animateFlag = 0;
        dirtyFlags2 = new int[27];
        dirtyMask = new int[27];
        lastLevelA = -1;
        pendingAction = -1;
        popFlags();
        imageIds = new short[4][64];
        layerTilesB = new short[4][64];
        layerTilesC = new short[4][64];
        entryCount = new int[4];
        cursorIndex2 = new int[4];
        layerCountA = new int[4];
        firstItem = new int[4];
        currentIndex = new int[4];
        activePage = 0;
        lastSoundId = -1;
        hoverItem = -1;
        bonus = -1;
        pickupCounts = new int[13];
        cursorIndex = -1;
        difficulty = -1;
        activeLevelMode = -1;
        loadSlot = -1;
        hasSave = false;
        confirmed2 = false;
        velX = -1;
        velY = -1;
        savedFlags = -1;
        healthA = 7;
        healthB = 7;
        lastMusicId = -1;
        cursorSprite = -1;
        hoverSprite = -1;
        currentCardCount = 0;
        cursorAnimA = 0;
        eventTypes = new byte[0x3c];
        eventParams = new int[0x3c];
        fontLoaded = false;
        pathCounts = new int[0x2];
        matchCount2 = 0;
        cardSlots = null;
        cardOrder = null;
        pendingPathA = 0;
        pendingPathB = 0;
        dirX = 4;
        dirY = 6;
        activeSlotNo = -1;
        cellCount = 0;
        cursorGroupA = 0;
        buttonSlotsA = new short[0x4];
        buttonSlotsB = new short[0x8];
        buttonSlotsC = new short[0x4];
        buttonSlotsD = new short[0xc];
        // All flags set except 0x100
        flagMask |= 0xffff;
        flagMask &= ~0x100;
        slotTable = new short[0xe0];
        cardCount = 0;
        lastCardIndexA = -1;
        lastCardIndexB = -1;

        frameShades = new short[25];
        frameShades[0] = 0;
        frameShades[1] = 1;
        frameShades[2] = 0;
        frameShades[3] = 1;
        frameShades[4] = 0;
        frameShades[5] = 1;

        altFrameShades = new short[25];
        altFrameShades[0] = 0;
        altFrameShades[1] = -1;
        altFrameShades[2] = -1;
        altFrameShades[3] = -1;
        altFrameShades[4] = 0;
        altFrameShades[5] = -1;
        altFrameShades[6] = -1;

        barIcons = new short[2];
        enemyBuffer = new short[25];
        queuedSlots = new short[25];
        for (int ctr = 0; ctr < 25; ctr++) {
            enemyBuffer[ctr] = -1;
            queuedSlots[ctr] = -1;
        }

        loadIndex();

        pushState(4);
        // Debug entries: each is toggled by entering its key pattern
        setAnimation(0, new byte[]{}, "Fps Counter");
        setAnimation(1, new byte[]{}, "Free memory");
        setAnimation(2, new byte[]{}, "Total memory");
        blinkPhase = 0;
        setAnimation(10, copyBytes(new byte[]{}), "All Chapters To State IsActive");
        setAnimation(12, copyBytes(new byte[]{}), "All Tools To State IsActive");
        setAnimation(15, copyBytes(new byte[]{}), "Fast dialog skip Enable");
        dirty = false;
        setAnimation(11, copyBytes(new byte[]{}), "All Difficulties Are Unlocked");
        setAnimation(13, copyBytes(new byte[]{}), "WinMinigame");
        setAnimation(6, copyBytes(new byte[]{}), "All Evidences To State IsFound");
        setAnimation(9, copyBytes(new byte[]{}), "Reset Save File");
        setAnimation(3, copyBytes(new byte[]{}), "Show Load step type");
        setAnimation(7, copyBytes(new byte[]{}), "All Suspects To State IsFound");
        setAnimation(8, copyBytes(new byte[]{}), "All Info to State IsFound");
        setAnimation(14, copyBytes(new byte[]{}), "ChooseMainObjective");

    }

    public final synchronized void showNotify() {
        resetKeys();
        clearPointerDown();
        midlet.startApp();
        showCount++;
        SoundServer.stopAll();
    }

    public final void hideNotify() {
        resetKeys();
        clearPointerDown();
        midlet.pauseApp();
        hideCount++;
        SoundServer.stopAll();
    }

    // Game loop
    public final void run() {
        System.out.println("Current state" + (screenStates[currentIndex2] & 0x7fffffff));

        lastTime = System.currentTimeMillis();

        while (gameThread != null) {

            Thread.yield();

            // If a frame took too long, cycle the pause/resume notifications
            if ((currentPollTimeMs - timerStart > hangTimeoutMs) && timerStart != -1L) {
                hideNotify();
                showNotify();
            }

            timerStart = currentPollTimeMs;

            // Frame rate is capped at one frame per 33 ms
            long elapsed;
            if (!running && (!active || (elapsed = System.currentTimeMillis() - lastTime) < 0L || elapsed >= 33L)) {
                this.repaint();
                this.serviceRepaints();
                long sincePaint;
                do {
                    sincePaint = System.currentTimeMillis() - currentPollTimeMs;
                    Thread.yield();
                } while (sincePaint >= 0L && sincePaint < 33L);
                currentPollTimeMs = System.currentTimeMillis();
            }
        }
        midlet.destroyApp(true);
    }

    /**
     * Renders a frame; also handles the debug key patterns and their actions.
     */
    public final void paint(Graphics g) {

        clipGraphics = g;
        if (running)
            return;

        // Calculate time delta between frames
        long currentTimeMillis = System.currentTimeMillis();
        speed = (int) (currentTimeMillis - lastTime);
        lastTime = currentTimeMillis;

        cursorX2 = timer;
        cursorY = selectedIndex;

        timer = 0;
        cursorMax = 0;

        // Process debug key patterns
        for (int i = 0; i < 16; i++) {
            if (spriteSheets[i] != null) {
                int j = 1 << spriteSheets[i][animFrameIndex[i]];

                if (isKeyPressed(j)) { // next key of the pattern pressed
                    animFrameIndex[i]++;
                    if (animFrameIndex[i] >= spriteSheets[i].length) {

                        animToggles[i] = !animToggles[i];
                        animFrameIndex[i] = 0;

                        if (!animToggles[i]) {
                            debugLines[i] = null;
                        }
                    }
                } else if (cursorX2 != 0) {
                    animFrameIndex[i] = 0; // wrong key restarts the pattern
                }
            }
        }

        if (animToggles[10]) {
            if (currentPlayer == 1) {
                for (int i = 0; i < hitPoints.length / 8; i++) {
                    hitPoints[i << 3] = 2;
                }
                for (int i = 0; i < activeObjects[currentChapter].length; i++) {
                    Sprite2 s = activeObjects[currentChapter][i];
                    updateObjectState(s.index, 6, s.getAttribute(1));
                }
                updateSelection();

            }
            animToggles[10] = false;
        }

        // Unlock all difficulties
        if (animToggles[11]) {
            if (bonusA) flagMask |= 0x100;
            animToggles[11] = false;
        }
        if (animToggles[12]) {
            for (int i = 0; i < actorTable2.length / 6; i++) {
                setItemSlot(i * 6, 1);
            }
            collectSelectableSlots();

            animToggles[12] = false;
            writeSection(7);
        }

        if (animToggles[15]) {
            dirty = true;
            animToggles[15] = false;
        }
        if (animToggles[13]) {
            if (currentPlayer == 7 || currentPlayer == 8) {
                setItemAndPlay(true, 520);
            }
            animToggles[13] = false;
        }
        if (animToggles[6]) {
            for (int i = 0x2; i < attrTable.length / 12; i++) {
                final int j = i * 12;
                final short flagA = attrTable[j];

                if (i <= 0x3 || i >= 0x42) {
                    continue;
                }

                if ((flagA & 0xff & 0x4) == 0x4 || (flagA & 0xff & 0x2) == 0x2) {
                    continue;
                }


                if ((flagA & 0xff00) != 0x400) {
                    attrTable[j] = (short) 0x204;
                    continue;
                }

                attrTable[j] = (short) ((flagA & 0xff00) | 0x4);
            }

            animToggles[6] = false;

            writeSection(8);
            writeSection(9);

        }

        if (animToggles[3]) {
            final String s9 = "" + currentOp + " : " + displayTotal;
            debugLines[3] = s9;
        }
        if (animToggles[9]) {
            clearSaveData();
            saveRecord();

            // stop the game loop
            gameThread = null;

        }
        if (animToggles[7]) {
            for (int i = 0x2; i < attrTable.length / 12; i++) {
                final int j = i * 12;
                final int k = 0;

                if (i <= 0x42 || i >= 0x46) {
                    continue;
                }

                {
                    attrTable[j] = (short) 0x4;
                }
            }

            forceRepaint = true;

            animToggles[7] = false;
            writeSection(8);
            writeSection(9);
        }
        if (animToggles[8]) {
            for (int i = 0; i < attrTable.length / 12; i++) {
                final int j, k;
                j = attrTable[i * 12 + 0x1];
                k = j >> 8;
                if (k == -1)
                    continue;
                for (short k2 = 0x6; k2 < cardTable[k].length / 2; k2++) {
                    final int k3 = k2 << 1;

                    cardTable[k][k3] &= ~(0xff);
                    cardTable[k][k3] |= (0x1 & 0xff);
                }
            }
            animToggles[8] = false;

            writeSection(8);
            writeSection(9);
        }
        if (animToggles[14]) {
            System.arraycopy(cardSlots2, 0x8c, slotTable, cardCount * 14, 0xe);
            pushState(11);
            animToggles[14] = false;
        }

        // Every 8th frame update the debug metrics
        if ((frameCounter & 7) == 0) {
            if (animToggles[0]) {
                blinkPhase += speed;

                int fps = 80000 / blinkPhase;

                debugLines[0] = "FPS : " + (fps / 10) + "." + (fps % 10);
                blinkPhase = 0;
            }

            if (animToggles[1]) {
                System.gc();
                long freeMemory = Runtime.getRuntime().freeMemory();
                debugLines[1] = "" + (freeMemory / 1024) + "." + (freeMemory % 1024);
            }

            if (animToggles[2]) {
                long totalMemory = Runtime.getRuntime().totalMemory();
                debugLines[2] = "" + (totalMemory / 1024) + "." + (totalMemory % 1024);
            }
        }

        screenGraphics = null;
        updateState2(currentIndex2, 2);
        screenGraphics = g;
        updateState2(currentIndex2, 3);
        drawDebugLines(); // Draw debug lines last

        if ((cameraY2 += speed) > 83) {

            // Accumulate full frames
            cameraY2 -= 83;
            frameCounter++;

        } else if (cameraY2 < 0) {
            cameraY2 = 0;
        }
    }

    private static void setTileSets(int type, int index) {
        byte data1[] = (short) type != -1 ? getTileData((short) type) : null;
        byte data2[] = (short) index != -1 ? getTileData((short) index) : null;

        if (leftLabel != data1 || commandBytes != data2) {
            needsRedraw2 = true;
        }

        leftLabel = data2;
        commandBytes = data1;
    }

    /**
     * Set the key pattern and label of a debug entry
     */
    private static void setAnimation(int label, byte pattern[], String data) {

        labelTexts[label] = data;
        spriteSheets[label] = pattern;

    }

    /**
     * Draw all active debug labels in top left screen corner
     */
    static void drawDebugLines() {

        // Save clip and color
        viewX = screenGraphics.getClipX();
        cursorX3 = screenGraphics.getClipY();
        cursorY3 = screenGraphics.getClipWidth();
        viewHeight2 = screenGraphics.getClipHeight();
        cursorZ = screenGraphics.getColor();
        Font font = screenGraphics.getFont();
        int fontHeight = font.getHeight() + 2;

        // Draw debug lines
        int x = 0, y = 0;
        for (int i = 0; i < 16; i++) {
            if (debugLines[i] != null) {
                int w = font.stringWidth(debugLines[i]) + 2;
                screenGraphics.setClip(0, y, w, fontHeight);

                screenGraphics.setColor(0xFFFFFFFE);
                screenGraphics.fillRect(0, y, w, fontHeight);
                screenGraphics.setColor(0);
                screenGraphics.drawString(debugLines[i], 1, y, Graphics.TOP | Graphics.LEFT);

                y += fontHeight;
            }
        }
        screenGraphics.setColor(cursorZ);
        screenGraphics.setClip(viewX, cursorX3, cursorY3, viewHeight2);
    }

    /**
     * read 2-bytes number from data[offset] in big-endian format
     */
    private static int readBigEndianShort(byte data[], int offset) {
        return (data[offset] & 0xFF) << 8
                | (data[offset + 1] & 0xFF);
    }

    /**
     * read 2-bytes number from data[offset] in little-endian format
     */
    private static int readLittleEndianShort(byte data[], int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    /**
     * read int number from data[offset] in BIG-endian format
     */
    private static int readBigEndianInt(byte data[], int i) {
        return (data[i] & 0xFF) << 24
                | (data[i + 1] & 0xFF) << 16
                | (data[i + 2] & 0xFF) << 8
                | data[i + 3] & 0xFF;
    }

    /**
     * Write int number in BIG-endian format to dest[offset]
     */
    private static int writeBigEndianInt(byte dest[], int offset, int v) {
        dest[offset] = (byte) (v >>> 24);
        dest[offset + 1] = (byte) (v >> 16);
        dest[offset + 2] = (byte) (v >> 8);
        dest[offset + 3] = (byte) v;

        return offset + 4;
    }

    /**
     * Write short number in LITTLE-endian format to dest[offset]
     */
    private static int writeLittleEndianShort(byte dest[], int offset, int v) {
        dest[offset] = (byte) v;
        dest[offset + 1] = (byte) (v >> 8);

        return offset + 2;
    }

    /**
     * Read short values array from DataInputStream
     */
    private static short[] readShortArray(DataInputStream in, int bias) {
        try {
            final int len = in.readInt();
            final short a[] = new short[len * bias];

            try {
                for (int i = 0; i < a.length; ) {
                    a[i++] = in.readShort();
                }
            } catch (Exception ignore) {
            }

            return a;

        } catch (Exception ignore) {
            return null;
        }
    }

    // State stack: pushes state 'stt' on top, deactivating the current one if it is active
    private static void pushState(int stt) {

        if (currentIndex2 >= 0) {
            if ((screenStates[currentIndex2] & 0x80000000) != 0) {
                screenStates[currentIndex2] &= 0x7fffffff;
                updateState2(currentIndex2, 4);
            }
        }

        screenStates[++currentIndex2] = stt;
        pageOffsets[currentIndex2 + 1] = dataPos;

        updateState2(currentIndex2, 0);
    }

    // Removes the top state from the stack
    private static void popState() {
        if ((screenStates[currentIndex2] & 0x80000000) != 0) {
            screenStates[currentIndex2] &= 0x7fffffff;
            updateState2(currentIndex2, 4);
        }
        updateState2(currentIndex2, 1);
        screenStates[currentIndex2--] = -1;
        dataPos = pageOffsets[currentIndex2 + 1];
    }


    /**
     * Replaces the top state with 'stt'; with clrstack the whole stack is cleared first.
     */
    private static void switchState(int stt, boolean clrstack) {

        if (currentIndex2 >= 0) {
            popState();
        }

        if (clrstack) {
            while (currentIndex2 >= 0) {
                popState();
            }
        }

        pushState(stt);
    }
}
