package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also serves as the game loop's Runnable; nearly all state is static, so only one
 * instance is meant to exist at a time and any method may read or write any field.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static GloftCSIM midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    private static Graphics screenGraphics;
    private static boolean pressArmed = false;
    private static boolean paused = false;
    public static boolean running = true;
    private static int frameCounter = 0;
    private static int cameraY2 = 0;
    private static int speed = 0;
    private static long lastTime = 0L;
    private static boolean active = true;
    static int currentIndex2;
    private static int[] screenStates;
    private static int[] pageOffsets;
    private static byte[] levelData2;
    private static int dataPos;
    private static byte[][][] tileData;
    private static byte[][][] pageData;
    public static byte[] blockIds;
    private static int[] resourceOffsets;
    private static Sprite[] fonts = new Sprite[2];
    private static int cursorX2;
    private static int cursorY;
    private static int selectedIndex;
    private static int timer;
    private static int cursorMax;
    private static boolean needsRedraw2;
    static byte energy;
    private static byte[] leftLabel;
    private static byte[] commandBytes;
    private static int viewX;
    private static int cursorX3;
    private static int cursorY3;
    private static int viewHeight2;
    private static int cursorZ;
    private static boolean dirty;
    private static int blinkPhase = 0;
    private static String[] labelTexts = new String[16];
    private static byte[] animFrameIndex = new byte[16];
    private static byte[][] spriteSheets = new byte[16][];
    private static boolean[] animToggles = new boolean[16];
    private static String[] debugLines = new String[16];
    private static int baseX = 0;
    private static int buttonCount = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int cellTop = 0;
    private static int cellRight = 0;
    private static int cellBottom = 0;
    private static int colCount = 0;
    private static int[][][] grid;
    private static int cursorCol = 0;
    private static int cursorRow = 0;
    /**
     * -1 means nothing is focused or hovered.
     */
    private static int focusedIndex = -1;
    private static int hoveredIndex = -1;
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    /**
     * Layout constants in pixels, fixed at class load; nothing shown here rescales them for
     * different screen sizes.
     */
    private static int lineHeight = 59;
    private static int menuLeft = 8;
    private static int cursorLimitX = 156;
    private static int marginX = 8;
    private static int boxRight = 143;
    private static int menuWidth = 110;
    private static int levelTime = 70;
    private static int screenRight = 143;
    private static int barHeight = 28;
    private static int rowHeight = 15;
    private static int cellWidth = 8;
    private static int cellHeight = 5;
    /**
     * Value in milliseconds.
     */
    private static int hangTimeoutMs = 2500;
    private static long timerStart = 0L;
    private static long currentPollTimeMs = 0L;
    private static boolean isPaused = false;
    static Image background;
    private static Graphics bufferGraphics;
    private static int loadProgress;
    private static int cameraX;
    private static int[] cellWidth2;
    private static int[] cellHeight2;
    public static Sprite[] sprites;
    public static short[][][] tileMap;
    private static int[] columns;
    private static int[] hitList;
    private static int[] layerTileCounts;
    private static Sprite[] auxSprites;
    private static int[] animFrames;
    private static int[][] groupIds;
    private static int[] cellCounts;
    private static int[] mapHeights;
    private static short[][][][] animationFrames;
    private static int[] ammoCounts;
    private static int[] keyMask;
    private static int currentMap;
    private static int lastCursorX;
    private static int animationFrame;
    private static Graphics activeGraphics;
    private static byte[] buffer;
    private static int pendingTarget;
    private static boolean introShown;
    private static int pendingArg;
    private static boolean chapterDirty;
    private static boolean dialogOpen;
    private static boolean hasFlagB;
    private static int mode;
    private static int previousMode;
    private static int pendingIndex;
    private static int selectedSlot;
    private static int chosenItem;
    private static boolean finishedFlag;
    private static long menuStartTime;
    private static Sprite currentPortrait;
    private static Sprite backgroundSprite;
    /**
     * -1 means no item is selected.
     */
    static short selectedItem = (short) -1;
    private static long endTime;
    private static short[] itemIds;
    private static short[] itemCounts2;
    private static Sprite[] cachedImages;
    private static int[] cachedImageIds;
    private static byte cacheIndex;
    private static short[] actionQueue;
    private static int minRound;
    private static int currentRound;
    private static int cursorX;
    private static int bottomLimit;
    private static int panelX;
    private static int boardHeight;
    private static int panelWidth;
    private static int hudHeight;
    private static int dragOffsetX;
    private static int dragOffsetY;
    private static int bytePos;
    private static byte byteState;
    private static byte[] partyFlags;
    private static int segmentTotal;
    private static int mapStartX;
    private static int levelId;
    private static int alignment;
    private static boolean hasExtendedData;
    private static boolean hasMinimap;
    private static short buttonIconA;
    private static short buttonIconB;
    private static short buttonIconC;
    private static short buttonIconD;
    private static boolean canAct;
    private static boolean tutorialActive;
    private static boolean allowCameraUpdates;
    private static boolean allowCameraUpdates2;
    private static short[] barIcons;
    private static short[] enemyBuffer;
    private static short[] queuedSlots;
    private static boolean autoFire;
    public static int offsetX2;
    private static int offsetY;
    private static int curX;
    private static int curY;
    public static int cameraOffsetX2;
    public static int cameraOffsetY2;
    public static int viewWidth;
    private static int viewHeight;
    public static int clipX2;
    public static int clipY2;
    public static int clipWidth;
    public static int clipHeight;
    private static int menuTop;
    private static int mapPixelHeight;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean confirmShown;
    public static int scrollOffsetY;
    private static int offsetX;
    private static int animStep;
    private static int animLength;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int animStep2;
    private static int animLength2;
    private static int blinkSpeed = 1;
    public static int blinkTimer;
    private static int blinkLimit;
    private static int blinkPeriod;
    private static boolean barsVisible;
    private static int[] barRects;
    private static int[] barStates;
    private static int dragEndX;
    private static int dragEndY;
    private static int comboValue;
    private static int comboAccumulator;
    private static int comboTicks;
    private static int savedScroll;
    private static int comboRate;
    private static int comboCount;
    private static int comboThreshold;
    private static boolean hasVisibleSprite;
    private static int currentPlayer;
    private static int lastStage;
    private static int targetPlayer;
    private static int menuSelection;
    private static boolean canScroll;
    private static int lastMenuMode;
    public static int[] anchorBounds;
    private static int[][] actionTable;
    private static int dirtyFlags;
    private static int idleTimer;
    public static Sprite[] activePanels;
    public static short[] costs;
    private static int labelWidth;
    private static int actionStep;
    private static int actionCount;
    public static Sprite[] hudSprites;
    private static Sprite[] activeObjects2;
    private static Sprite backgroundSprite2;
    private static int loaderPhase;
    private static boolean allowLoad;
    private static short[] levelData3;
    private static short[] timers;
    private static short[] cooldowns;
    private static short[][] hitBoxes;
    private static boolean hasBonus;
    private static boolean hasShield;
    private static boolean busy;
    private static short[] commandQueue;
    private static short[] dialogTextIds;
    private static boolean isNewGame;
    private static byte levelSet;
    private static byte defaultIndex;
    private static byte fadeOut;
    private static short leftArrowSlot;
    private static short rightArrowSlot;
    private static short cursorSpriteId;
    private static short pendingSoundB;
    private static short buttonUpX;
    private static short iconIdB;
    private static short buttonUpY;
    private static short iconOffsetB;
    private static short buttonDownX;
    private static short backButtonId;
    private static short buttonDownY;
    private static short confirmButtonId;
    private static short buttonLeftX;
    private static short buttonLeftY;
    private static short buttonRightX;
    private static short buttonRightY;
    private static short buttonFireX;
    private static short cursorY2;
    private static short buttonFireY;
    private static short downArrowIcon;
    private static short leftIdA;
    private static short bombCount;
    private static short keyCount;
    private static short downKeyId;
    private static short buttonMenuX;
    private static short bottomArrow;
    private static short currentTileId;
    private static short[][] animationTable;
    private static short[][] colors;
    private static int[] activeTargets;
    private static short animateFlag;
    private static int clipX;
    private static int clipY;
    private static int[] dirtyFlags2;
    private static int[] dirtyMask;
    private static int lastLevelA;
    private static short[] itemLinks;
    private static int lastLevelB;
    private static int unlockedCount;
    private static int pendingAction;
    private static short[][] imageIds;
    private static short[][] layerTilesB;
    private static short[][] layerTilesC;
    private static int[] entryCount;
    private static int[] cursorIndex2;
    private static int[] layerCountA;
    private static int[] firstItem;
    private static int[] currentIndex;
    private static byte activePage;
    private static short lastSoundId;
    private static byte lastSelection;
    private static byte diffValue;
    private static int idleTicks;
    private static int scrollVelocity;
    private static int scrollPos;
    private static int scrollPosFine;
    private static int scrollMin;
    private static int scrollMax;
    private static int hoverItem;
    private static int bonus;
    private static int[] pickupCounts;
    private static int selectableCount;
    private static int visibleRows;
    private static int topPadRows;
    private static int bottomPadRows;
    private static short lastMusicId;
    static int cursorIndex;
    private static boolean dragging;
    private static int dialogState;
    private static int[][] gridTable;
    private static int filterType;
    private static int filterRow;
    private static int lastStateCode;
    private static int prevMenuRow;
    private static int cursorTimer;
    private static String dataPath;
    private static int statusIndex;
    private static int matchCount;
    private static int[] itemIndex;
    private static int focusIndex;
    private static int bonusX;
    private static int difficulty;
    private static int bonusZ;
    private static boolean isBossMode;
    private static int playerCount;
    private static boolean hasSave;
    private static boolean attackInProgress;
    public static boolean confirmed2;
    private static short lastKey;
    private static Sprite focusSprite;
    private static short focusFrame;
    private static int currentStageIndex;
    private static int activeLevelMode;
    private static int loadSlot;
    private static int velX;
    private static int velY;
    private static int baseX2;
    private static int baseY;
    private static int curPixelX;
    private static int curPixelY;
    private static int prevX2;
    private static int boundY;
    private static int cameraX2;
    private static int cameraY;
    private static int healthA;
    private static int healthB;
    private static int flags;
    private static int savedFlags;
    private static int contentWidth;
    private static int contentHeight;
    private static int boxWidth;
    private static int boxHeight;
    private static int savedCursor;
    private static int counter;
    private static short[] buttonIds;
    private static int clipLeft;
    private static int clipTop;
    private static int slideX;
    private static int slideY;
    private static boolean moving;
    private static boolean leftSide;
    private static int scrollRows;
    private static int pendingMove;
    private static int moveStep;
    private static int moveProgress;
    private static int idleTicks2;
    private static boolean captured;
    private static short cursorSprite;
    private static short hoverSprite;
    private static int currentCardCount;
    private static byte[] shadeTable;
    private static int alignDefault;
    private static short[] frameShades;
    private static short[] altFrameShades;
    private static short[] attrTable;
    private static short[][] cardTable;
    private static short[][] cardLayout;
    private static short[] hitPoints;
    private static short[][] partLinks;
    private static short[][] entryTable;
    private static short[][] eventTable;
    private static short[] actorTable2;
    private static short[][] cinemaSteps;
    private static short[][] sceneItems;
    public static Sprite2[][] actorTable;
    private static Sprite2[][] doorObjects;
    public static Sprite2[][] activeObjects;
    private static Sprite2[][] buttonRegions;
    private static Sprite2[][] itemRecords;
    private static Sprite2[][] exitObjects;
    private static Sprite2[][] enemyObjects;
    private static Sprite2[][] itemObjects;
    private static Sprite2[] animations;
    public static byte currentChapter = (byte) 0;
    private static short flagMask;
    private static Sprite activeIcon;
    private static int cursorAnimA;
    private static int maxScroll;
    private static boolean loading;
    private static boolean confirmPending;
    private static boolean confirmed;
    private static boolean exitPending;
    private static boolean helpShown;
    private static int holdFrames;
    private static int scrollTopOffset;
    private static int scrollBottomOffset;
    private static int pendingIndex2;
    private static byte[] eventTypes;
    private static int[] eventParams;
    private static byte eventCount2;
    private static byte currentValue;
    private static int menuCount;
    private static int activeObjectCount;
    private static int objectIndex;
    private static boolean fontLoaded;
    private static boolean scriptRunning;
    private static int fadeValue;
    private static int fadeBase;
    private static int fadeLength;
    private static boolean loading2;
    private static boolean exitRequested;
    private static int cursorLimit;
    private static int commandState;
    private static int matchCount2;
    private static int[] cardOrder;
    private static int[] cardSlots;
    private static int pendingPathA;
    private static int pendingPathB;
    private static int[] pathCounts;
    private static boolean puzzleSolved;
    private static boolean blinkOn;
    private static boolean blinkEnabled;
    private static boolean fastMode;
    private static boolean blinkLoop;
    private static int blinkColor;
    private static int blinkPhase2;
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
    private static boolean bonusA;
    private static boolean bonusB;
    public static boolean bonusReady;
    private static boolean exitRequested2;
    private static short[] cardSlots2;
    private static short[] slotTable;
    private static int cardCount;
    private static short lastCardIndexA;
    private static short lastCardIndexB;
    private static short[][] cellFlags;
    private static boolean[] visitedFlags;
    private static boolean anyUnlocked;
    private static boolean locked;
    private static int scrollTarget;
    private static int scrollOrigin;
    private static int targetX;
    private static int targetY;
    private static int maxHeight;
    private static short[] recordLengths;
    public static byte[] levelData;
    private static int[] tileOffsets;
    private static int currentOp;
    private static int displayTotal;
    private static int boxX = 0;
    private static int boxY = 0;
    private static int boxBottom = 0;
    private static int boxHeight2 = 0;
    private static int boxWidth2 = 0;
    private static boolean hasPrev = false;
    private static boolean hasNext = false;
    private static int hideCount = 0;
    private static int showCount = 0;
    private static Graphics clipGraphics;
    private static int currentLayer = -1;
    private static Image cursorImage = null;
    private static int spriteCount;
    /**
     * The following per-sprite arrays all have 64 entries and are indexed by the same sprite slot.
     * Raising the sprite limit means enlarging every one of them together, otherwise a slot index
     * past the shortest array throws.
     */
    private static short[] spriteX = new short[64];
    private static Sprite[] nodeCells = new Sprite[64];
    private static byte[] spriteFrames = new byte[64];
    private static short[] spriteXArr = new short[64];
    private static short[] spriteYArr = new short[64];
    private static byte[] nodeStates = new byte[64];
    private static byte[] spriteAnimFrame = new byte[64];
    private static byte[] spriteTimer = new byte[64];
    private static byte[] spriteGroup = new byte[64];
    private static byte[] spriteLoopType = new byte[64];
    private static short[] prevX = new short[64];
    private static short[] prevY = new short[64];
    private static short[] boundX1 = new short[64];
    private static short[] boundY1 = new short[64];
    private static short[] boundX2 = new short[64];
    private static short[] boundY2 = new short[64];
    private static byte[] nextAnim = new byte[64];
    private static byte[] nextLoopType = new byte[64];
    private static short[] soundOnFrame = new short[64];
    private static short[] effectOnHit = new short[64];
    private static short[] effectOnEnd = new short[64];
    private static byte[] spriteFlags = new byte[64];
    private static byte[] spriteAlpha = new byte[64];
    private static byte[] spriteLayer = new byte[64];
    private static int[] tmpBounds = new int[4];
    /**
     * Four ints per entry, so entry i starts at 4*i. byteOffsets lists exactly these starting
     * positions, 0 to 252 in steps of 4, one for each of the 64 entries in this table.
     */
    static final int[] spriteDefs = {
        186, 174, 4, 0, 187, 175, 4, 0, 179, 169, 4, 0, 185, 173, 4, 0,
        188, 176, 4, 0, 184, 172, 4, 0, 183, 171, 4, 0, 181, 170, 4, 0,
        190, 177, 4, 0, 0, 0, 2, 0, 0, 0, 1, 0, 154, 0, 3, 0,
        156, 0, 3, 0, 0, 0, 7, 0, 158, 0, 3, 0, 161, 0, 3, 0,
        155, 0, 3, 0, 158, 0, 3, 1, 159, 0, 3, 0, 152, 0, 3, 0,
        164, 0, 3, 0, 129, 0, 3, 0, 130, 0, 3, 0, 131, 0, 3, 0,
        150, 0, 3, 0, 151, 0, 3, 0, 72, 0, 3, 0, 162, 0, 3, 0,
        101, 0, 3, 0, 102, 0, 3, 0, 103, 0, 3, 0, 0, 0, 8, 0,
        98, 0, 3, 0, 99, 0, 3, 0, 0, 0, 3, 0, 0, 0, 5, 0,
        148, 0, 3, 0, 139, 0, 3, 0, 146, 0, 3, 0, 191, 178, 4, 0,
        141, 0, 3, 0, 180, 169, 4, 0, 0, 0, 9, 0, 147, 0, 3, 0,
        140, 0, 3, 1, 153, 0, 3, 0, 145, 0, 3, 0, 157, 0, 3, 0,
        160, 0, 3, 1, 130, 0, 3, 1, 163, 0, 3, 0, 168, 0, 3, 0,
        166, 0, 3, 1, 182, 175, 4, 0, 144, 0, 3, 0, 0, 0, 3, 0,
        189, 169, 4, 0, 167, 0, 3, 0, 165, 0, 3, 0, 142, 0, 3, 2,
        137, 0, 3, 2, 143, 0, 3, 0, 149, 0, 3, 0, 138, 0, 3, 1
    };
    /**
     * Precomputed starting positions, 4*i for i = 0..63, one per spriteDefs entry. For example,
     * entry 10 starts at 40. If spriteDefs changes length or its entry width changes, this table
     * must be changed to match.
     */
    public static final int[] byteOffsets = {
        0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40,
        44, 48, 52, 56, 60, 64, 68, 72, 76, 80,
        84, 88, 92, 96, 100, 104, 108, 112, 116,
        120, 124, 128, 132, 136, 140, 144, 148, 152,
        156, 160, 164, 168, 172, 176, 180, 184, 188,
        192, 196, 200, 204, 208, 212, 216, 220, 224,
        228, 232, 236, 240, 244, 248, 252
    };
    private static byte[][][] mapScripts;
    private static short[] pathIds;
    private static short[] pathState;
    private static int[][] scriptOffsets;
    private static byte[][] scriptLoop;
    private static boolean cleared = false;
    private static boolean quitAfterBlink = false;
    private static int activeNode = -1;
    private static int actionArg = -1;
    private static int[][] scriptResume;
    private static byte[][] menuLabelBytes;
    private static boolean scriptRunning2;
    private static int[][] scriptArgs;
    private static int pendingCount = -1;
    private static boolean busy2 = false;
    /**
     * Indexed by op code, one entry per op.
     */
    private static int[] opSizes = {
        4, 4, 6, 4, 4, 4, 4, 4, 4, 4, 4, 2, 4, 2, 6, 2,
        2, 2, 2, 4, 0, 0, 4, 2, 4, 0, 4, 10, 0, 0, 2, 2,
        4, 4, 4, 0, 6, 0, 8, 4, 0, 4, 6, 4, 6, 6, 4, 0,
        0, 10, 4, 0, 0, 0, 4, 6, 0, 4, 0, 18, 0, 0, 0
    };
    /**
     * Fixed depth of 20; pushing more than 20 values would index past the end of the array.
     */
    private static int[] scriptStack = new int[20];
    private static int eventCount;
    private static int snapTargetX;
    private static int snapTargetY;
    private static boolean forceRepaint;
    private static int missedTurns = 0;
    private static int turnCounter = 0;
    private static boolean doorOpen = false;
    private static boolean mapEnabled = true;
    /**
     * Fixed capacity of 200 entries.
     */
    private static int[] lineBreakBuffer = new int[200];
    private static boolean rewardGiven = false;
    private static boolean cameraRightUsed = false;
    private static boolean cameraLeftUsed = false;
    private static boolean cameraDownUsed = false;
    private static boolean cameraUpUsed = false;
    private static boolean atEdge = false;
    private static boolean hoverChecked = false;
    private static short tapIndex = 0;
    private static boolean tapHeld = false;
    private static int holdTicks1 = 0;
    private static int exitCounter = 0;
    private static boolean blinkOn2 = false;
    private static boolean codeArmed = false;
    private static int holdTicks2 = 0;
    private static int holdTicks3 = 0;
    private static int hoverStep = 1;
    private static String debugText = "";
    private static int hoverState = 0;
    private static int anchorX = -1;
    private static int pointerY = -1;
    private static long lastRepaintTime = 0L;
    private static long lastTapTime = 0L;
    private static int gestureState = 0;
    private static int doubleTapX = -1;
    private static int doubleTapY = -1;
    private static Sprite pressedSprite;
    private static Sprite releaseSprite;
    private static boolean tapHeldFlag = false;
    private static boolean tapDoubleFlag2 = false;
    private static int pressedKey = -1;
    /**
     * Seven entries, the same count as buttonBoxes. The two arrays are presumably read by the same
     * index, so they should be kept the same length.
     */
    private static int[] menuKeyDeltas = {-6, -1, -7, -5, -3, -2, -4};
    /**
     * Each box is {x, y, width, height} in screen pixels. The fourth box is 80 high where the
     * others are 40, so it covers the rows at 380 and 420 together.
     */
    private static int[][] buttonBoxes = {
        { 0, 380, 60, 40 },
        { 60, 380, 60, 40 },
        { 120, 380, 60, 40 },
        { 180, 380, 60, 80 },
        { 0, 420, 60, 40 },
        { 60, 420, 60, 40 },
        { 120, 420, 60, 40 }
    };
    private static int releaseX = -1;
    private static int releaseY = -1;
    private static int pressCount = 0;
    private static int releaseCount = 0;

    // Fills a triangle with horizontal lines after sorting its vertices by y.
    private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        // Step one moves the smallest y into vertex 1. If y2 is the minimum it is swapped with
        // vertex 1; otherwise, if y3 is the minimum, that is swapped. Ties choose vertex 2 first,
        // and when y1 is already the minimum neither branch runs.
        if(y2 <= y1 && y2 <= y3)
        {
            int tmpX = x1;
            x1 = x2;
            x2 = tmpX;
            int tmpY = y1;
            y1 = y2;
            y2 = tmpY;
        }
        else if(y3 <= y1 && y3 <= y2)
        {
            int tmpX = x1;
            x1 = x3;
            x3 = tmpX;
            int tmpY = y1;
            y1 = y3;
            y3 = tmpY;
        }

        // Step two orders the two remaining vertices, giving y1 <= y2 <= y3. Both later loops rely
        // on this order; if it fails, the row ranges come out empty or reversed and part of the
        // triangle is never drawn.
        if(y3 < y2)
        {
            int tmpX = x2;
            x2 = x3;
            x3 = tmpX;
            int tmpY = y2;
            y2 = y3;
            y3 = tmpY;
        }

        // The row cursor y is shared by both loops, so the second half continues from the row
        // after y2 rather than starting at y2 again. The row at y2 is therefore drawn only once
        // when both halves run.
        int y = y1;
        // The long edge runs from vertex 1 to vertex 3 and gives one end of every scanline in both
        // halves. For example, with (0,0), (10,5) and (4,10), longDx is 4 and longDy is 10, so at
        // y=5 the long edge lies at x = 0 + 4*5/10 = 2.
        int longDx = x3 - x1;
        int longDy = y3 - y1;

        // The upper half runs only when y2 > y1. This guard keeps (y2 - y1) from being zero in the
        // division. When the top edge is flat, this half is skipped and the lower half fills all
        // rows.
        if(y2 > y1)
        {
            // Each row goes from the short edge (vertex 1 to vertex 2) to the long edge. Integer
            // division truncates toward zero, so edge x values are rounded toward the start vertex
            // rather than to the nearest pixel.
            for(; y <= y2; y++)
            {
                // Whenever y2 > y1, longDy is at least y2 - y1, so it is nonzero. drawLine accepts
                // its endpoints in either order, so it makes no difference which edge lies to the
                // left.
                g.drawLine(x1 + (x2 - x1) * (y - y1) / (y2 - y1), y, x1 + longDx * (y - y1) / longDy, y);
            }
        }

        // The lower half runs only when y3 > y2, which keeps (y3 - y2) from being zero. If all
        // three y values are equal, neither loop runs and nothing is drawn; a triangle that is
        // flat in y produces no output.
        if(y3 > y2)
        {
            for(; y <= y3; y++)
            {
                // Each row goes from the second short edge (vertex 2 to vertex 3) to the same long
                // edge. In the example above, at y=7 the short edge gives 10 + (-6)*2/5 = 8 (since
                // -12/5 truncates to -2) and the long edge gives 0 + 4*7/10 = 2, so the line spans
                // x 2..8.
                g.drawLine(x2 + (x3 - x2) * (y - y2) / (y3 - y2), y, x1 + longDx * (y - y1) / longDy, y);
            }
        }

    }

    /**
     * Linear search of the image-id cache; it answers true if id appears in any slot.
     * cachedImageIds must be non-null, otherwise the .length access throws. Cost grows with the
     * cache size, so this is only cheap for a short cache.
     */
    static boolean containsId(int id)
    {
        for(int i = 0; i < cachedImageIds.length; i++)
        {
            if(id == cachedImageIds[i])
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the cached Sprite for id, or null when the id is not present. It relies on
     * cachedImages and cachedImageIds being parallel arrays, with the sprite at the same index as
     * its id, and cachedImages must be at least as long as cachedImageIds.
     */
    private static Sprite findEntry(int id)
    {
        // The scan returns the first match. If an id were stored twice, only the earlier slot
        // would ever be returned. A null return is ambiguous: it can mean the id is absent, or
        // that a matching slot holds a null sprite.
        for(int i = 0; i < cachedImageIds.length; i++)
        {
            if(id == cachedImageIds[i])
            {
                return cachedImages[i];
            }
        }

        return null;
    }

}
