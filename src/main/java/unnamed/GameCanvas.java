package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.midlet.MIDlet;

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
    private static boolean yesHighlighted = false;
    /**
     * While set, nothing is painted.
     */
    public static boolean appPaused = true;
    /**
     * Tick counter, also used to blink highlighted entries.
     */
    private static int frameCounter = 0;
    /**
     * Accumulated frame time.
     */
    private static int tickTimeAccum = 0;
    /**
     * Time since the previous frame.
     */
    private static int frameTimeMs = 0;
    /**
     * Previous frame time.
     */
    private static long lastTime = 0L;
    private static boolean active = true;
    /**
     * Top of the state stack.
     */
    static int stateTop;
    private static int[] screenStates;
    private static int[] stateParamOffsets;
    private static byte[] stateParams;
    private static int dataPos;
    private static byte[][][] chunkCache;
    private static byte[][][] pageData;
    public static byte[] blockIds;
    private static int[] resourceOffsets;
    /**
     * Index 0 is the regular font, index 1 the font of the selected entry.
     */
    private static Sprite[] fonts = new Sprite[2];
    private static int framePressedKeys;
    private static int frameHeldKeys;
    private static int heldKeys;
    private static int pendingPressedKeys;
    private static int pendingReleasedKeys;
    private static boolean softKeysDirty;
    static byte fontPalette;
    private static byte[] leftLabel;
    private static byte[] rightLabel;
    private static int restoreClipX;
    private static int restoreClipY;
    private static int restoreClipWidth;
    private static int restoreClipHeight;
    private static int restoreColor;
    private static boolean fastDialogSkip;
    private static int fpsTimeMs = 0;
    private static String[] labelTexts = new String[16];
    /**
     * Current position in each key pattern.
     */
    private static byte[] patternProgress = new byte[16];
    /**
     * Key patterns that toggle each debug entry.
     */
    private static byte[][] debugKeyPatterns = new byte[16][];
    /**
     * Toggle flags.
     */
    private static boolean[] debugToggles = new boolean[16];
    /**
     * Text shown for each debug entry.
     */
    private static String[] debugLines = new String[16];
    private static int prevArrowX = 0;
    private static int arrowTapY = 0;
    private static int nextArrowX = 0;
    private static int frameBoxX = 0;
    private static int frameBoxY = 0;
    private static int frameBoxWidth = 0;
    private static int frameBoxHeight = 0;
    private static int listTop = 0;
    private static int[][][] grid;
    private static int cellTapWidth = 0;
    private static int cellTapHeight = 0;
    /**
     * -1 means nothing is focused or hovered.
     */
    private static int platformId = -1;
    /**
     * Text id shown instead of entry 3843 when InputHandler.hasKeyboard() is set.
     */
    private static int keyboardTextId = -1;
    private static boolean downArrowHeld = false;
    private static boolean upArrowHeld = false;
    /**
     * Layout constants in pixels, fixed at class load; nothing shown here rescales them for
     * different screen sizes.
     */
    private static int menuListTop = 59;
    private static int menuLeft = 8;
    private static int menuBoxWidth = 156;
    private static int marginX = 8;
    private static int itemListTop = 143;
    private static int menuWidth = 110;
    private static int keypadLeft = 70;
    private static int keypadTop = 143;
    private static int keypadKeyWidth = 28;
    private static int keypadKeyHeight = 15;
    private static int keypadGapX = 8;
    private static int keypadGapY = 5;
    /**
     * Value in milliseconds.
     */
    private static int hangTimeoutMs = 2500;
    private static long previousPollTimeMs = 0L;
    private static long currentPollTimeMs = 0L;
    private static boolean chapterMusicPending = false;
    static Image background;
    private static Graphics bufferGraphics;
    private static int backgroundWidth;
    private static int backgroundHeight;
    private static int[] tileWidths;
    private static int[] tileHeights;
    public static Sprite[] sprites;
    public static short[][][] tileMap;
    private static int[] columns;
    private static int[] layerRows;
    private static int[] layerColumns;
    private static Sprite[] auxSprites;
    private static int[] sharedSpriteIds;
    private static int[][] groupIds;
    private static int[] sharedTileWidths;
    private static int[] sharedTileHeights;
    private static short[][][][] sharedChunkTiles;
    private static int[] sharedChunkColumns;
    private static int[] sharedChunkRows;
    private static int currentMap;
    private static int drawnOriginCol;
    private static int drawnOriginRow;
    /**
     * The graphical context used for drawing.
     */
    private static Graphics activeGraphics;
    private static byte[] buffer;
    private static int pendingTarget;
    private static boolean introPending;
    private static int pendingArg;
    private static boolean hudControlsEnabled;
    private static boolean layer11Shown;
    private static boolean layer10Shown;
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
     * -1 means no sprite is spawned.
     */
    static short spawnedSpriteId = (short) -1;
    private static long fadeElapsed;
    private static short[] itemIds;
    private static short[] chainNodeIds;
    private static Sprite[] cachedImages;
    private static int[] cachedImageIds;
    private static byte cacheIndex;
    private static short[] actionQueue;
    private static int roundCount;
    private static int currentRound;
    private static int tailX;
    private static int tailY;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int speechPanelHeight;
    private static int dragOffsetX;
    private static int dragOffsetY;
    private static int firstShownLine;
    private static byte pageStepIndex;
    private static byte[] pageSteps;
    private static int segmentTotal;
    private static int portraitAnim;
    private static int speakerId;
    private static int alignment;
    private static boolean hasChoiceList;
    private static boolean hasMinimap;
    private static short speechBackArrow;
    private static short speechBackArrowPressed;
    private static short speechNextArrow;
    private static short speechNextArrowPressed;
    private static boolean choicesReady;
    private static boolean tutorialActive;
    /**
     * When true, updateHitTargets() does nothing.
     */
    private static boolean allowCameraUpdates;
    private static boolean resetObjectsOnResume;
    private static short[] barIcons;
    private static short[] markedCellLayers;
    private static short[] markedCellIndices;
    private static boolean scriptInputLock;
    public static int viewCenterX;
    private static int viewCenterY;
    private static int viewCenterXFine;
    private static int viewCenterYFine;
    public static int viewScreenX;
    public static int viewScreenY;
    public static int viewWidth;
    private static int viewHeight;
    public static int viewClipX;
    public static int viewClipY;
    public static int viewClipWidth;
    public static int viewClipHeight;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int scrollStart;
    private static int scrollEnd;
    private static boolean confirmShown;
    public static int shakeOffsetX;
    private static int shakeOffsetY;
    private static int shakeStep;
    private static int shakeLength;
    private static int panelShakeX;
    private static int panelShakeY;
    private static int panelShakeStep;
    private static int panelShakeLength;
    private static int panelShakeRange = 1;
    public static int blinkTimer;
    private static int blinkLimit;
    private static int blinkPeriod;
    private static boolean barsVisible;
    private static int[] barRects;
    private static int[] barStates;
    private static int textRangeStart;
    private static int textRangeEnd;
    private static int revealedChars;
    private static int revealAccumulator;
    private static int revealTicks;
    private static int savedScroll;
    private static int revealRate;
    private static int drawnCharCount;
    private static int pageCharCount;
    private static boolean textFullyShown;
    private static int currentStage;
    private static int lastStage;
    private static int requestedStage;
    private static int returnStage;
    private static boolean canScroll;
    private static int previousStage;
    /**
     * x, y, width and height of the entry being drawn.
     */
    public static int[] anchorBounds;
    private static int[][] stateSnapshots;
    private static int dirtyFlags;
    private static int splashTime;
    public static Sprite[] sceneItemSprites;
    public static short[] spriteClipRect;
    private static int spriteDrawMask;
    /**
     * Selected entry of the tool selector.
     */
    private static int toolSelectorIndex;
    /**
     * Entry the tool selector is moving to.
     */
    private static int toolSelectorTarget;
    public static Sprite[] hudSprites;
    private static Sprite[] layerSprites;
    private static Sprite splashSprite;
    private static int splashPhase;
    private static boolean splashCanAdvance;
    private static short[] ratingCounters;
    private static short[] difficultyCleared;
    private static short[] lastScores;
    private static short[][] bestScores;
    private static boolean leftArrowShown;
    private static boolean rightArrowShown;
    private static boolean cinemaBarsShown;
    private static short[] commandQueue;
    private static short[] focusLabel;
    private static boolean focusLabelShown;
    private static byte levelSet;
    private static byte defaultIndex;
    private static byte fadeOut;
    private static short leftArrowSlot;
    private static short rightArrowSlot;
    private static short cursorSpriteId;
    private static short pendingSoundB;
    private static short listUpArrow;
    private static short listUpArrowPressed;
    private static short listDownArrow;
    private static short listDownArrowPressed;
    private static short scrollUpArrow;
    private static short scrollUpArrowPressed;
    private static short scrollDownArrow;
    private static short scrollDownArrowPressed;
    private static short pageLeftArrow;
    private static short pageLeftArrowPressed;
    private static short pageRightArrow;
    private static short pageRightArrowPressed;
    private static short itemLeftArrow;
    private static short itemLeftArrowPressed;
    private static short itemRightArrow;
    private static short itemRightArrowPressed;
    private static short choiceUpArrow;
    private static short choiceUpArrowPressed;
    private static short choiceDownArrow;
    private static short choiceDownArrowPressed;
    private static short buttonMenuX;
    private static short bottomArrow;
    private static short speechTextId;
    private static short[][] animationTable;
    private static short[][] cellRecords;
    private static int[] stackScreens;
    private static short nestedPaintDepth;
    private static int layerOffsetX;
    private static int layerOffsetY;
    private static int[] screenRedrawFlags;
    private static int[] dirtyCells;
    private static int lastLevelA;
    private static short[] itemLinks;
    private static int fullRedrawTicks;
    private static int titleSoundWait;
    private static int pendingAction;
    /**
     * Per page: text id of each entry.
     */
    private static short[][] entryTextIds;
    /**
     * Per page: draw flags of each entry.
     */
    private static short[][] entryDrawFlags;
    /**
     * Per page: type of each entry.
     */
    private static short[][] entryTypes;
    /**
     * Per page: number of entries.
     */
    private static int[] entryCount;
    /**
     * Per page: selected entry.
     */
    private static int[] selectedEntry;
    private static int[] savedSelectedEntry;
    /**
     * Per page: first visible entry.
     */
    private static int[] firstVisibleEntry;
    /**
     * Per page: last visible entry.
     */
    private static int[] lastVisibleEntry;
    /**
     * Index of the page with focus.
     */
    private static byte activePage;
    private static short lastSoundId;
    private static byte textFirstLine;
    private static byte textMaxFirstLine;
    private static int tickerTicks;
    private static int scrollVelocity;
    private static int scrollPos;
    private static int scrollPosFine;
    private static int scrollMin;
    private static int scrollMax;
    private static int rightSoftKeyItem;
    private static int leftSoftKeyItem;
    /**
     * Offsets into toolTable of the selectable entries.
     */
    private static int[] selectableToolOffsets;
    private static int selectableCount;
    private static int visibleRows;
    private static int topPadRows;
    private static int bottomPadRows;
    private static short moreIndicatorSprite;
    static int cursorIndex;
    private static boolean hintsShown;
    private static int hintIdleTime;
    private static int[][] exitConditions;
    private static int filterType;
    private static int drawFilterType;
    private static int prevFilterType;
    private static int prevDrawFilterType;
    private static int waitTimer;
    private static String statusText;
    private static int statusObjectIndex;
    private static int matchCount;
    private static int[] itemIndex;
    private static int focusIndex;
    private static int caseFileTab;
    private static int difficulty;
    private static int caseFileOwnerMask;
    private static boolean allTabsEmpty;
    private static int playerCount;
    private static boolean hasSave;
    private static boolean attackInProgress;
    public static boolean confirmed2;
    private static short pendingDifficulty;
    private static Sprite focusSprite;
    private static short focusFrame;
    private static int selectedRecord;
    private static int subAreaGroup;
    private static int subAreaHotspot;
    private static int velX;
    private static int velY;
    private static int cursorWorldX;
    private static int cursorWorldY;
    private static int cursorFixedX;
    private static int cursorFixedY;
    private static int prevCursorWorldX;
    private static int prevCursorWorldY;
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static int cursorEaseSpeedX;
    private static int cursorEaseSpeedY;
    private static int flags;
    private static int savedFlags;
    private static int contentWidth;
    private static int contentHeight;
    private static int boxWidth;
    private static int boxHeight;
    private static int savedNodeLabel;
    private static int savedHoverLabel;
    /**
     * [0] and [1] follow the cursor, [2] to [5] frame the selection.
     */
    private static short[] cursorNodeIds;
    /**
     * Tool selector x.
     */
    private static int toolSelectorX;
    /**
     * Tool selector y.
     */
    private static int toolSelectorY;
    private static int slideX;
    private static int slideY;
    private static boolean selectorScrolling;
    private static boolean labelOnLeft;
    private static int scrollRows;
    private static int pendingMove;
    private static int moveStep;
    private static int moveProgress;
    private static int pickDelayTicks;
    private static boolean pickMade;
    private static short cursorSprite;
    private static short hoverSprite;
    private static int wrongPickCount;
    private static byte[] shadeTable;
    private static int alignDefault;
    private static short[] frameShades;
    private static short[] altFrameShades;
    private static short[] attrTable;
    private static short[][] cardTable;
    private static short[][] cardLayout;
    private static short[] caseTable;
    private static short[][] partLinks;
    private static short[][] entryTable;
    private static short[][] eventTable;
    /**
     * Entries of 6 shorts each.
     */
    private static short[] toolTable;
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
    private static int pendingToggleItem;
    private static byte[] loadStepTypes;
    private static int[] loadStepParams;
    private static byte loadStepCount;
    private static byte loadStepIndex;
    private static int loadScreenMode;
    private static int activeObjectCount;
    private static int objectIndex;
    private static boolean waitingForInput;
    private static boolean scriptRunning;
    private static int fadeValue;
    private static int fadeBase;
    private static int fadeLength;
    private static boolean loading2;
    private static boolean exitRequested;
    private static int selectedCard;
    private static int commandState;
    private static int currentCardPos;
    private static int[] cardOrder;
    private static int[] cardSlots;
    private static int compareTileIndex;
    private static int compareScore;
    private static int[] comparedSlots;
    private static boolean puzzleSolved;
    private static boolean blinkOn;
    private static boolean blinkEnabled;
    private static boolean answeredMatch;
    private static boolean blinkLoop;
    private static int blinkColor;
    private static int blinkStep;
    private static byte boardRows;
    private static byte boardColumns;
    private static int firstTurnedCard;
    private static byte pendingFlipBacks;
    private static byte cardsLeft;
    private static int[] matchedSymbols;
    private static byte matchStreak;
    private static byte missStreak;
    private static short[] enteredDigits;
    private static short[] codeDigits;
    private static short[] digitDisplayObjects;
    private static short[] keypadObjects;
    private static int keypadCursor;
    private static int enteredDigitCount;
    private static int codeMatchScript;
    private static int codeMissScript;
    private static int codeFailScript;
    private static int codeFailInterval;
    private static int codeFailCount;
    private static boolean codeEntryChanged;
    private static boolean keypadActive;
    private static boolean bonusA;
    private static boolean titleMusicPending;
    public static boolean inGameMenuOpen;
    private static boolean exitRequested2;
    private static short[] cardTemplates;
    private static short[] cardStack;
    private static int cardCount;
    private static short cardIconSprite;
    private static short lastCardIndexB;
    private static short[][] menuLists;
    private static boolean[] entryBlinkFlags;
    private static boolean anyEntryBlinking;
    private static boolean locked;
    private static int cardX;
    private static int cardY;
    private static int cardWidthFixed;
    private static int cardHeightFixed;
    private static int cardFullHeightFixed;
    private static short[] recordLengths;
    public static byte[] saveBuffer;
    private static int[] caseEntryCounts;
    private static int loadStepType;
    private static int nextLoadStepType;
    private static int scrollArrowX = 0;
    private static int scrollUpArrowY = 0;
    private static int scrollDownArrowY = 0;
    private static int scrollArrowWidth = 0;
    private static int scrollArrowHeight = 0;
    private static boolean hasPrev = false;
    private static boolean hasNext = false;
    private static int hideCount = 0;
    private static int showCount = 0;
    private static Graphics paintGraphics;
    private static int currentLayer = -1;
    private static Image menuButtonImage = null;
    private static int spriteCount;
    /**
     * The following per-sprite arrays all have 64 entries and are indexed by the same sprite slot.
     * Raising the sprite limit means enlarging every one of them together, otherwise a slot index
     * past the shortest array throws.
     */
    private static short[] spriteIds = new short[64];
    private static Sprite[] spriteImages = new Sprite[64];
    private static byte[] spritePalettes = new byte[64];
    private static short[] spritePosX = new short[64];
    private static short[] spritePosY = new short[64];
    private static byte[] spriteAnims = new byte[64];
    private static byte[] spriteAnimFrame = new byte[64];
    private static byte[] spriteTimer = new byte[64];
    private static byte[] spriteGroup = new byte[64];
    private static byte[] spriteLoopType = new byte[64];
    private static short[] prevX = new short[64];
    private static short[] prevY = new short[64];
    private static short[] spriteBoundsX = new short[64];
    private static short[] spriteBoundsY = new short[64];
    private static short[] spriteBoundsWidth = new short[64];
    private static short[] spriteBoundsHeight = new short[64];
    private static byte[] nextAnim = new byte[64];
    private static byte[] nextLoopType = new byte[64];
    private static short[] animEndEvent = new short[64];
    private static short[] effectOnHit = new short[64];
    private static short[] effectOnEnd = new short[64];
    private static byte[] spriteFlags = new byte[64];
    private static byte[] spriteAlpha = new byte[64];
    private static byte[] spriteLayer = new byte[64];
    private static int[] tmpBounds = new int[4];
    /**
     * Four ints per entry, so entry i starts at 4*i. spriteDefStarts lists exactly these starting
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
    public static final int[] spriteDefStarts = {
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
    private static boolean scriptsHalted = false;
    private static boolean quitAfterBlink = false;
    private static int scriptWaitAction = -1;
    private static int scriptWaitArg = -1;
    private static int[][] scriptResume;
    private static byte[][] playedPaths;
    private static boolean inSkippedBlock;
    private static int[][] scriptArgs;
    private static int queuedPath = -1;
    private static boolean skippingPaths = false;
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
    private static int[] eventQueue = new int[20];
    private static int eventCount;
    private static int snapTargetX;
    private static int snapTargetY;
    private static boolean forceRepaint;
    private static int releasedObjectSprites = 0;
    private static int loaderStep = 0;
    private static boolean doorOpen = false;
    private static boolean entityUpdatesEnabled = true;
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
    private static boolean mainMenuPainted = false;
    private static short instructionSpriteId = -1;
    private static boolean location6SceneKept = false;
    private static int mainMenuRow = 0;
    private static int confirmBlinkTicks = 0;
    private static boolean confirmBlinkOn = false;
    private static boolean confirmArmed = false;
    private static int cardListRow = 0;
    private static int holdTicks3 = 0;
    private static int difficultyRow = 1;
    private static String loadingMessage = "";
    /**
     * Pointer state: 0 none, 1 pressed, 2 released, 3 dragged.
     */
    private static int pointerState = 0;
    private static int pointerX = -1;
    private static int pointerY = -1;
    private static long lastTapConsumedTime = 0L;
    private static long lastTapTime = 0L;
    private static int gestureState = 0;
    private static int doubleTapX = -1;
    private static int doubleTapY = -1;
    private static Sprite softKeySprite;
    private static Sprite instructionSprite;
    private static boolean softKeySpriteLoaded = false;
    private static boolean instructionSpriteLoaded = false;
    // the player the sound option starts, stopped and closed when the option is turned off
    private static Player optionsPlayer;
    private static int pressedKey = -1;
    /**
     * Seven entries, the same count as buttonBoxes. The two arrays are presumably read by the same
     * index, so they should be kept the same length.
     */
    private static int[] buttonKeyCodes = {-6, -1, -7, -5, -3, -2, -4};
    /**
     * On-screen virtual keys. Each box is {x, y, width, height} in screen pixels. The fourth box is
     * 80 high where the others are 40, so it covers the rows at 380 and 420 together.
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
    static boolean isImageCached(int id)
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
    private static Sprite findCachedImage(int id)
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


    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        screenStates = new int[16];
        stateParamOffsets = new int[17];
        stateParams = new byte[256];
        stateTop = -1;
        dataPos = 0;
        currentStage = -1;
        lastStage = -1;
        canScroll = false;

        activeGraphics = screenGraphics;

        try {
            try {
                menuButtonImage = Image.createImage("");
            } catch (Exception exception) {
            }
            final int[] pixels = new int[menuButtonImage.getWidth() * menuButtonImage.getHeight()];
            menuButtonImage.getRGB(pixels, 0, menuButtonImage.getWidth(), 0, 0, menuButtonImage.getWidth(), menuButtonImage.getHeight());
            for (int cc = 0; cc < menuButtonImage.getWidth() * menuButtonImage.getHeight(); cc++) {
                pixels[cc] &= pixels[cc] == 0xffff00ff ? 0x00ffffff : 0xffffffff;// make opaque magenta pixels transparent
            }
            menuButtonImage = Image.createRGBImage(pixels, menuButtonImage.getWidth(), menuButtonImage.getHeight(), true);
        } catch (Exception E) {
        }

        tickTimeAccum = 0;

        InputHandler.init(midlet, instance, 240, 380);
        if (InputHandler.hasKeyboard()) {

            platformId = InputHandler.getPlatform();
            switch (platformId) {
                case 2:
                    keyboardTextId = 3856;
                    break;
                case 0:
                    keyboardTextId = 3843;
                    break;
                case 1:
                    keyboardTextId = 3857;
                    break;
                default:
                    break;
            }
        }

        buffer = new byte[8];
        hudControlsEnabled = true;
        layer11Shown = true;
        layer10Shown = true;
        leftArrowSlot = -1;
        rightArrowSlot = -1;
        itemIds = new short[64];
        chainNodeIds = new short[64];
        actionQueue = new short[12];
        pageSteps = new byte[12];
        shakeStep = -1;
        blinkTimer = -1;
        blinkLimit = -1;
        blinkPeriod = -1;
        textRangeStart = -1;
        textRangeEnd = -1;
        textFullyShown = false;
        barsVisible = true;
        barRects = new int[12];
        barStates = new int[12];
        anchorBounds = new int[4];
        stateSnapshots = new int[3][5];
        animations = new Sprite2[4];

        for (int ss = 0; ss < 4; ss++) {
            animations[ss] = new Sprite2();
            animations[ss].ensureArrays(13);
        }
        spriteClipRect = new short[4];
        toolSelectorIndex = 0;
        toolSelectorTarget = 0;
        hudSprites = new Sprite[14];
        layerSprites = new Sprite[8];
        commandQueue = new short[3];
        focusLabel = new short[3];
        focusLabelShown = false;
        cachedImages = new Sprite[1];
        cachedImageIds = new int[1];
        cacheIndex = 0;
        clearShorts(commandQueue, -1);
        listUpArrow = (short) -1;
        listUpArrowPressed = (short) -1;
        listDownArrow = (short) -1;
        listDownArrowPressed = (short) -1;
        pageLeftArrow = (short) -1;
        pageLeftArrowPressed = (short) -1;
        pageRightArrow = (short) -1;
        pageRightArrowPressed = (short) -1;
        buttonMenuX = (short) -1;
        bottomArrow = (short) -1;
        itemLeftArrow = (short) -1;
        itemRightArrow = (short) -1;
        itemLeftArrowPressed = (short) -1;
        choiceDownArrowPressed = (short) -1;
        itemRightArrowPressed = (short) -1;
        choiceUpArrow = (short) -1;
        choiceUpArrowPressed = (short) -1;
        choiceDownArrow = (short) -1;
        pendingTarget = -1;
        anyEntryBlinking = false;
        statusText = null;
        ratingCounters = new short[17];
        pendingDifficulty = 0;
        difficultyCleared = new short[3];
        for (int i = 0; i < difficultyCleared.length; i++) {
            difficultyCleared[i] = 0;
        }
        lastScores = new short[4];
        for (int i = 0; i < 4; i++) {
            lastScores[i] = 0;
        }
        bestScores = new short[3][4];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                bestScores[i][j] = 0;
            }
        }
        cursorNodeIds = new short[6];
        for (int i = 0; i < cursorNodeIds.length; i++) {
            cursorNodeIds[i] = -1;
        }
        cursorWorldX = 0;
        cursorWorldY = 0;
        fullRedrawTicks = -1;
        titleSoundWait = 0;
        savedHoverLabel = -1;
        bonusA = false;
        titleMusicPending = false;
        inGameMenuOpen = false;
        stackScreens = new int[16];
        for (int i = 0; i < stackScreens.length; i++) {
            stackScreens[i] = -1;
        }
        nestedPaintDepth = 0;
        screenRedrawFlags = new int[27];
        dirtyCells = new int[27];
        lastLevelA = -1;
        pendingAction = -1;
        popFlags();
        entryTextIds = new short[4][64];
        entryDrawFlags = new short[4][64];
        entryTypes = new short[4][64];
        entryCount = new int[4];
        selectedEntry = new int[4];
        savedSelectedEntry = new int[4];
        firstVisibleEntry = new int[4];
        lastVisibleEntry = new int[4];
        activePage = 0;
        lastSoundId = -1;
        rightSoftKeyItem = -1;
        leftSoftKeyItem = -1;
        selectableToolOffsets = new int[13];
        cursorIndex = -1;
        difficulty = -1;
        subAreaGroup = -1;
        subAreaHotspot = -1;
        hasSave = false;
        confirmed2 = false;
        velX = -1;
        velY = -1;
        savedFlags = -1;
        cursorEaseSpeedX = 7;
        cursorEaseSpeedY = 7;
        moreIndicatorSprite = -1;
        cursorSprite = -1;
        hoverSprite = -1;
        wrongPickCount = 0;
        cursorAnimA = 0;
        loadStepTypes = new byte[0x3c];
        loadStepParams = new int[0x3c];
        waitingForInput = false;
        comparedSlots = new int[0x2];
        currentCardPos = 0;
        cardSlots = null;
        cardOrder = null;
        compareTileIndex = 0;
        compareScore = 0;
        boardRows = 4;
        boardColumns = 6;
        firstTurnedCard = -1;
        cardsLeft = 0;
        pendingFlipBacks = 0;
        enteredDigits = new short[0x4];
        codeDigits = new short[0x8];
        digitDisplayObjects = new short[0x4];
        keypadObjects = new short[0xc];
        // All flags set except 0x100
        flagMask |= 0xffff;
        flagMask &= ~0x100;
        cardStack = new short[0xe0];
        cardCount = 0;
        cardIconSprite = -1;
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
        markedCellLayers = new short[25];
        markedCellIndices = new short[25];
        for (int ctr = 0; ctr < 25; ctr++) {
            markedCellLayers[ctr] = -1;
            markedCellIndices[ctr] = -1;
        }

        loadIndex();

        pushState(4);
        // Debug entries: each is toggled by entering its key pattern
        setDebugEntry(0, new byte[]{}, "Fps Counter");
        setDebugEntry(1, new byte[]{}, "Free memory");
        setDebugEntry(2, new byte[]{}, "Total memory");
        fpsTimeMs = 0;
        setDebugEntry(10, copyBytes(new byte[]{}), "All Chapters To State IsActive");
        setDebugEntry(12, copyBytes(new byte[]{}), "All Tools To State IsActive");
        setDebugEntry(15, copyBytes(new byte[]{}), "Fast dialog skip Enable");
        fastDialogSkip = false;
        setDebugEntry(11, copyBytes(new byte[]{}), "All Difficulties Are Unlocked");
        setDebugEntry(13, copyBytes(new byte[]{}), "WinMinigame");
        setDebugEntry(6, copyBytes(new byte[]{}), "All Evidences To State IsFound");
        setDebugEntry(9, copyBytes(new byte[]{}), "Reset Save File");
        setDebugEntry(3, copyBytes(new byte[]{}), "Show Load step type");
        setDebugEntry(7, copyBytes(new byte[]{}), "All Suspects To State IsFound");
        setDebugEntry(8, copyBytes(new byte[]{}), "All Info to State IsFound");
        setDebugEntry(14, copyBytes(new byte[]{}), "ChooseMainObjective");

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
        System.out.println("Current state" + (screenStates[stateTop] & 0x7fffffff));

        lastTime = System.currentTimeMillis();

        while (gameThread != null) {

            Thread.yield();

            // If a frame took too long, cycle the pause/resume notifications
            if ((currentPollTimeMs - previousPollTimeMs > hangTimeoutMs) && previousPollTimeMs != -1L) {
                hideNotify();
                showNotify();
            }

            previousPollTimeMs = currentPollTimeMs;

            // Frame rate is capped at one frame per 33 ms
            long elapsed;
            if (!appPaused && (!active || (elapsed = System.currentTimeMillis() - lastTime) < 0L || elapsed >= 33L)) {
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

        paintGraphics = g;
        if (appPaused)
            return;

        // Calculate time delta between frames
        long currentTimeMillis = System.currentTimeMillis();
        frameTimeMs = (int) (currentTimeMillis - lastTime);
        lastTime = currentTimeMillis;

        framePressedKeys = pendingPressedKeys;
        frameHeldKeys = heldKeys;

        pendingPressedKeys = 0;
        pendingReleasedKeys = 0;

        // Process debug key patterns; an empty pattern can never be entered
        for (int i = 0; i < 16; i++) {
            if (debugKeyPatterns[i] != null && debugKeyPatterns[i].length > 0) {

                if (isKeyPressed(1 << debugKeyPatterns[i][patternProgress[i]])) { // next key of the pattern pressed
                    patternProgress[i]++;
                    if (patternProgress[i] >= debugKeyPatterns[i].length) {

                        debugToggles[i] = !debugToggles[i];
                        patternProgress[i] = 0;

                        if (!debugToggles[i]) {
                            debugLines[i] = null;
                        }
                    }
                } else if (framePressedKeys != 0) {
                    patternProgress[i] = 0; // wrong key restarts the pattern
                }
            }
        }

        if (debugToggles[10]) {
            if (currentStage == 1) {
                for (int i = 0; i < caseTable.length / 8; i++) {
                    caseTable[i << 3] = 2;
                }
                for (int i = 0; i < activeObjects[currentChapter].length; i++) {
                    Sprite2 s = activeObjects[currentChapter][i];
                    updateObjectState(s.index, 6, s.getAttribute(1));
                }
                updateSelection();

            }
            debugToggles[10] = false;
        }

        // Unlock all difficulties
        if (debugToggles[11]) {
            if (bonusA) flagMask |= 0x100;
            debugToggles[11] = false;
        }
        if (debugToggles[12]) {
            for (int i = 0; i < toolTable.length / 6; i++) {
                setItemSlot(i * 6, 1);
            }
            collectSelectableSlots();

            debugToggles[12] = false;
            writeSection(7);
        }

        if (debugToggles[15]) {
            fastDialogSkip = true;
            debugToggles[15] = false;
        }
        if (debugToggles[13]) {
            if (currentStage == 7 || currentStage == 8) {
                setItemAndPlay(true, 520);
            }
            debugToggles[13] = false;
        }
        if (debugToggles[6]) {
            for (int i = 0x2; i < attrTable.length / 12; i++) {
                final int recordOffset = i * 12;
                final short status = attrTable[recordOffset];

                if (i <= 0x3 || i >= 0x42) {
                    continue;
                }

                if ((status & 0xff & 0x4) == 0x4 || (status & 0xff & 0x2) == 0x2) {
                    continue;
                }


                if ((status & 0xff00) != 0x400) {
                    attrTable[recordOffset] = (short) 0x204;
                    continue;
                }

                attrTable[recordOffset] = (short) ((status & 0xff00) | 0x4);
            }

            debugToggles[6] = false;

            writeSection(8);
            writeSection(9);

        }

        if (debugToggles[3]) {
            debugLines[3] = "" + loadStepType + " : " + nextLoadStepType;
        }
        if (debugToggles[9]) {
            clearSaveData();
            saveRecord();

            // stop the game loop
            gameThread = null;

        }
        if (debugToggles[7]) {
            for (int i = 0x2; i < attrTable.length / 12; i++) {
                final int recordOffset = i * 12;

                if (i <= 0x42 || i >= 0x46) {
                    continue;
                }

                {
                    attrTable[recordOffset] = (short) 0x4;
                }
            }

            forceRepaint = true;

            debugToggles[7] = false;
            writeSection(8);
            writeSection(9);
        }
        if (debugToggles[8]) {
            for (int i = 0; i < attrTable.length / 12; i++) {
                final int cardRow;
                cardRow = attrTable[i * 12 + 0x1] >> 8;
                if (cardRow == -1)
                    continue;
                for (short pair = 0x6; pair < cardTable[cardRow].length / 2; pair++) {
                    final int pairPos = pair << 1;

                    cardTable[cardRow][pairPos] &= ~(0xff);
                    cardTable[cardRow][pairPos] |= (0x1 & 0xff);
                }
            }
            debugToggles[8] = false;

            writeSection(8);
            writeSection(9);
        }
        if (debugToggles[14]) {
            System.arraycopy(cardTemplates, 0x8c, cardStack, cardCount * 14, 0xe);
            pushState(11);
            debugToggles[14] = false;
        }

        if (debugToggles[0]) {
            fpsTimeMs += frameTimeMs;
        }
        // Every 8th frame update the debug metrics
        if ((frameCounter & 7) == 0) {
            if (debugToggles[0]) {
                int fps = 80000 / fpsTimeMs;

                debugLines[0] = "FPS : " + (fps / 10) + "." + (fps % 10);
                fpsTimeMs = 0;
            }

            if (debugToggles[1]) {
                System.gc();
                long freeMemory = Runtime.getRuntime().freeMemory();
                debugLines[1] = "" + (freeMemory / 1024) + "." + (freeMemory % 1024);
            }

            if (debugToggles[2]) {
                long totalMemory = Runtime.getRuntime().totalMemory();
                debugLines[2] = "" + (totalMemory / 1024) + "." + (totalMemory % 1024);
            }
        }

        screenGraphics = null;
        sendMessage(stateTop, 2);
        screenGraphics = g;
        sendMessage(stateTop, 3);
        drawDebugLines(); // Draw debug lines last

        if ((tickTimeAccum += frameTimeMs) > 83) {

            // Accumulate full frames
            tickTimeAccum -= 83;
            frameCounter++;

        } else if (tickTimeAccum < 0) {
            tickTimeAccum = 0;
        }
    }

    private static void setSoftKeyLabels(int rightTextId, int leftTextId) {
        byte rightText[] = (short) rightTextId != -1 ? getTileData((short) rightTextId) : null;
        byte leftText[] = (short) leftTextId != -1 ? getTileData((short) leftTextId) : null;

        if (leftLabel != leftText || rightLabel != rightText) {
            softKeysDirty = true;
        }

        leftLabel = leftText;
        rightLabel = rightText;
    }

    /**
     * Set the key pattern and label of a debug entry
     */
    private static void setDebugEntry(int entry, byte pattern[], String label) {

        labelTexts[entry] = label;
        debugKeyPatterns[entry] = pattern;

    }

    /**
     * Draw all active debug labels in top left screen corner
     */
    static void drawDebugLines() {

        // Save clip and color
        restoreClipX = screenGraphics.getClipX();
        restoreClipY = screenGraphics.getClipY();
        restoreClipWidth = screenGraphics.getClipWidth();
        restoreClipHeight = screenGraphics.getClipHeight();
        restoreColor = screenGraphics.getColor();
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
        screenGraphics.setColor(restoreColor);
        screenGraphics.setClip(restoreClipX, restoreClipY, restoreClipWidth, restoreClipHeight);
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
    private static int readBigEndianInt(byte data[], int offset) {
        return (data[offset] & 0xFF) << 24
                | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8
                | data[offset + 3] & 0xFF;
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
    private static short[] readShortArray(DataInputStream in, int valuesPerEntry) {
        try {
            final int len = in.readInt();
            final short values[] = new short[len * valuesPerEntry];

            try {
                for (int i = 0; i < values.length; ) {
                    values[i++] = in.readShort();
                }
            } catch (Exception ignore) {
            }

            return values;

        } catch (Exception ignore) {
            return null;
        }
    }

    // State stack: pushes state 'stt' on top, deactivating the current one if it is active
    private static void pushState(int stt) {

        if (stateTop >= 0) {
            if ((screenStates[stateTop] & 0x80000000) != 0) {
                screenStates[stateTop] &= 0x7fffffff;
                sendMessage(stateTop, 4);
            }
        }

        screenStates[++stateTop] = stt;
        stateParamOffsets[stateTop + 1] = dataPos;

        sendMessage(stateTop, 0);
    }

    // Removes the top state from the stack
    private static void popState() {
        if ((screenStates[stateTop] & 0x80000000) != 0) {
            screenStates[stateTop] &= 0x7fffffff;
            sendMessage(stateTop, 4);
        }
        sendMessage(stateTop, 1);
        screenStates[stateTop--] = -1;
        dataPos = stateParamOffsets[stateTop + 1];
    }


    /**
     * Replaces the top state with 'stt'; with clrstack the whole stack is cleared first.
     */
    private static void switchState(int stt, boolean clrstack) {

        if (stateTop >= 0) {
            popState();
        }

        if (clrstack) {
            while (stateTop >= 0) {
                popState();
            }
        }

        pushState(stt);
    }


    /**
     * Runs one step of the state machine for state number state. The event value picks the phase:
     * 0 reads the state's parameters from stateParams at stateParamOffsets[stateTop], 1 releases what
     * the state created, 2 handles input and logic, 3 paints, 4 hides the state's sprites, and 5
     * sets up the screen again. A state's parameter block ends where stateParamOffsets[stateTop +
     * 1] begins, so the next state's block must follow it.
     */
    private static void handleState(int state, int arg, int event) {
        switch (state) {
            case 0:
                {
                    // Phase 2 of this state reads the selected item's bit from attrTable. Each
                    // category owns 12 int slots, and the item bits start at slot 7, 16 bits per
                    // slot. For example, item 37 in category 0 is bit 37 % 16 = 5 of attrTable[0 *
                    // 12 + 7 + 37 / 16] = attrTable[9].
                    int phase = event;
                    int slot = arg;
                    if (phase == 2) {
                        tickCombo();
                        if (hasChoiceList) {
                            if (!canAdvance() && textFullyShown) {
                                choicesReady = true;
                            } else {
                                choicesReady = false;
                            }
                            // the selected item's bit in the category flag words
                            if ((attrTable[getCategoryCode() * 12 + 7 + itemIds[selectedSlot] / 16] & 1 << itemIds[selectedSlot] % 16) == 0 && choicesReady
                                    && (animationTable[4][1] != 5 || leftSoftKeyItem != 5)) {
                                animationTable[4][1] = 5;
                                softKeysDirty = true;
                                selectCell(animationTable[stackScreens[stateTop]][0], animationTable[stackScreens[stateTop]][1]);
                            }
                            // Fills in the parameter block of the next state: three big-endian
                            // ints (2, 0, -1) and one byte, 13 bytes in all. It does this before
                            // pushState(3), so phase 0 of state 3 reads these values as caseFileTab,
                            // caseFileOwnerMask and difficulty, followed by the show flag.
                            if (finishedFlag) {
                                finishedFlag = false;
                                dataPos = stateParamOffsets[stateTop + 1];
                                writeBigEndianInt(stateParams, dataPos, 2);
                                dataPos += 4;
                                writeBigEndianInt(stateParams, dataPos, 0);
                                dataPos += 4;
                                writeBigEndianInt(stateParams, dataPos, -1);
                                dataPos += 4;
                                stateParams[dataPos++] = 1;
                                pushState(3);
                                mode = 3;
                            }
                        }
                        // Back-navigation. It is skipped while the cursor is at byte 0 of the last
                        // round (firstShownLine == 0 and currentRound >= roundCount), or while the text
                        // is fully shown.
                        if (!isKeyPressed(2064) && !isTapInBox(0, 91, 40, 48) || firstShownLine == 0 && currentRound >= roundCount || !textFullyShown) {
                            // Forward-navigation runs only when canAdvance() reports more text.
                            if (!isKeyPressed(8256) && !isTapInBox(200, 91, 40, 48) || !textFullyShown || !canAdvance()) {
                                if ((isKeyPressed(262176) || isTapInBox(0, 0, 240, 350) || isTapInBox(0, 0, 240, 350)) && (textFullyShown || fastDialogSkip)) {
                                    // A confirm press first tries to advance the text. Only when
                                    // nothing is left to advance does the dialog close (popState),
                                    // and with a choice list it closes only once the item bit is
                                    // set.
                                    if (!choicesReady && tryAdvance()) {
                                        showSpeechPage(true);
                                    } else if (!hasChoiceList) {
                                        if (scriptsHalted) {
                                            addEvent(17);
                                        }
                                        popState();
                                    } else if ((attrTable[getCategoryCode() * 12 + 7 + itemIds[selectedSlot] / 16] & 1 << itemIds[selectedSlot] % 16) != 0) {
                                        if (scriptsHalted) {
                                            addEvent(17);
                                        }
                                        popState();
                                        short itemAction;
                                        // getValue(4) of the item record is an item action id, and
                                        // a negative value means there is no action to toggle.
                                        if ((itemAction = itemRecords[currentChapter][itemIds[selectedSlot]].getStat(4)) >= 0) {
                                            toggleItem(itemAction);
                                        }
                                        mode = 0;
                                    }
                                }
                            } else if (tryAdvance()) {
                                showSpeechPage(true);
                            }
                        } else {
                            if (firstShownLine != 0) {
                                // pageSteps[pageStepIndex - 1] is the step taken forward last time.
                                // It is subtracted to go back one page, and when pageStepIndex is 0
                                // index 0 is used so the array is never indexed at -1.
                                int stateIndex = pageStepIndex > 0 ? pageStepIndex - 1 : 0;
                                firstShownLine -= pageSteps[stateIndex];
                            } else if (currentRound < roundCount) {
                                firstShownLine = 0;
                                currentRound++;
                            }
                            showSpeechPage(true);
                        }
                        // Swaps each arrow button between its normal and hover sprite. The left
                        // pair is updated only while there is somewhere to go back to.
                        if (textFullyShown) {
                            if (firstShownLine != 0 || currentRound < roundCount) {
                                if (isPointerDownInBox(0, 91, 40, 48)) {
                                    setSpriteActive(speechBackArrowPressed, true);
                                    setSpriteActive(speechBackArrow, false);
                                } else {
                                    setSpriteActive(speechBackArrowPressed, false);
                                    setSpriteActive(speechBackArrow, true);
                                }
                            }
                            if (isPointerDownInBox(200, 91, 40, 48)) {
                                setSpriteActive(speechNextArrowPressed, true);
                                setSpriteActive(speechNextArrow, false);
                            } else {
                                setSpriteActive(speechNextArrowPressed, false);
                                setSpriteActive(speechNextArrow, true);
                            }
                        }
                        if (hasChoiceList) {
                            setCell(10, 7, 5387);
                            if ((attrTable[getCategoryCode() * 12 + 7 + itemIds[selectedSlot] / 16] & 1 << itemIds[selectedSlot] % 16) == 0 && choicesReady) {
                                showCell(4, 0);
                                if (isInputDelayOver() && textFullyShown) {
                                    downArrowHeld = isPointerDownInBox(60, 210, 15, 20);
                                    upArrowHeld = isPointerDownInBox(60, 141, 15, 11);
                                    setSpriteActive(choiceDownArrow, !downArrowHeld);
                                    setSpriteActive(choiceDownArrowPressed, downArrowHeld);
                                    setSpriteActive(choiceUpArrow, !upArrowHeld);
                                    setSpriteActive(choiceUpArrowPressed, upArrowHeld);
                                    // The list shows at most 3 rows, so taps and drags are
                                    // hit-tested against visibleRows * 20 pixels.
                                    int visibleRows;
                                    if ((visibleRows = entryCount[activePage]) > 3) {
                                        visibleRows = 3;
                                    }
                                    int draggedRow;
                                    // Dragging inside the list area maps pointerY to a 20-pixel
                                    // row. For example, pointerY 185 gives (185 - 144) / 20 = row
                                    // 2. The argument to moveCursor simplifies to draggedRow.
                                    if (pointerX > 0 && pointerY > 144 && pointerX < 120 && pointerY < 200 && (pointerState == 1 || pointerState == 3)
                                            && (draggedRow = (pointerY - 144) / 20) != selectedEntry[activePage]
                                            && moveCursor(selectedEntry[activePage] + (draggedRow - selectedEntry[activePage]), true)) {
                                        loadCellRect(4, 0);
                                        screenRedrawFlags[4] |= 4;
                                    }
                                    int releasedSlot;
                                    if ((tapReleasedInBox(0, 144, 120, 60) || tapReleasedInBox(80, 325, 120, 40)) && (releasedSlot = findMatchingSlot(15)) != -1) {
                                        setSpriteActive(choiceUpArrow, false);
                                        setSpriteActive(choiceUpArrowPressed, false);
                                        setSpriteActive(choiceDownArrow, false);
                                        setSpriteActive(choiceDownArrowPressed, false);
                                        hideCell(stackScreens[stateTop], 1);
                                        // Builds a packed command. The shift and mask bind before
                                        // the OR, so the high half selects commandTable row 15 and
                                        // the low half is releasedSlot * 4. For example, slot 3
                                        // gives 0xf000c, which reads commandTable[15][14] and
                                        // [15][15] as the two handleCommand arguments.
                                        int command = 0xf0000 | releasedSlot << 2 & 0xffff;
                                        handleCommand(menuLists[command >> 16][(command & 0xffff) + 2], menuLists[command >> 16][(command & 0xffff) + 3]);
                                    }
                                    // The key and box tests go down, then up, then a tap on a list
                                    // row, and finally a generic confirm. Only the first test that
                                    // matches takes effect on a frame.
                                    if (!isKeyPressed(4352) && !tapReleasedInBox(40, 201, 35, 28) && !isTapInBox(50, 210, 25, 30)) {
                                        if (!isKeyPressed(1028) && !tapReleasedInBox(40, 130, 35, 30) && !isTapInBox(50, 131, 25, 30)) {
                                            if (isTapInBox(marginX, itemListTop, menuWidth, visibleRows * 20)) {
                                                int tappedRow;
                                                if ((tappedRow = (pointerY - itemListTop) / 20) != selectedEntry[activePage]
                                                        && moveCursor(selectedEntry[activePage] + (tappedRow - selectedEntry[activePage]), true)) {
                                                    loadCellRect(4, 0);
                                                    screenRedrawFlags[4] |= 4;
                                                }
                                                int tappedSlot;
                                                if ((tappedSlot = findMatchingSlot(15)) != -1) {
                                                    setSpriteActive(choiceUpArrow, false);
                                                    setSpriteActive(choiceUpArrowPressed, false);
                                                    setSpriteActive(choiceDownArrow, false);
                                                    setSpriteActive(choiceDownArrowPressed, false);
                                                    hideCell(stackScreens[stateTop], 1);
                                                    int command = 0xf0000 | tappedSlot << 2 & 0xffff;
                                                    handleCommand(menuLists[command >> 16][(command & 0xffff) + 2],
                                                            menuLists[command >> 16][(command & 0xffff) + 3]);
                                                }
                                            } else {
                                                int pressedSlot;
                                                if ((isKeyPressed(393248) || isTapInBox(0, 360, 60, 20) && leftSoftKeyItem != 0
                                                        || isTapInBox(73, 272, 96, 22) || isTapInBox(marginX, itemListTop, menuWidth, visibleRows * 20)
                                                        || isTapInBox(0, 142, 120, 60)) && (pressedSlot = findMatchingSlot(15)) != -1) {
                                                    setSpriteActive(choiceUpArrow, false);
                                                    setSpriteActive(choiceUpArrowPressed, false);
                                                    setSpriteActive(choiceDownArrow, false);
                                                    setSpriteActive(choiceDownArrowPressed, false);
                                                    hideCell(stackScreens[stateTop], 1);
                                                    int command = 0xf0000 | pressedSlot << 2 & 0xffff;
                                                    handleCommand(menuLists[command >> 16][(command & 0xffff) + 2],
                                                            menuLists[command >> 16][(command & 0xffff) + 3]);
                                                }
                                            }
                                        } else if (moveCursor(selectedEntry[activePage] - 1, true)) {
                                            loadCellRect(4, 0);
                                            screenRedrawFlags[4] |= 4;
                                        }
                                    } else if (moveCursor(selectedEntry[activePage] + 1, true)) {
                                        loadCellRect(4, 0);
                                        screenRedrawFlags[4] |= 4;
                                    }
                                }
                            } else {
                                hideCell(4, 0);
                                setSpriteActive(choiceUpArrow, false);
                                setSpriteActive(choiceUpArrowPressed, false);
                                setSpriteActive(choiceDownArrow, false);
                                setSpriteActive(choiceDownArrowPressed, false);
                            }
                            // A pendingIndex of 0 or more is set by state 3 when a choice is made
                            // there (pendingIndex = buttonOrder[focusIndex]). This state then
                            // closes on the next update.
                            if (pendingIndex >= 0) {
                                if (scriptsHalted) {
                                    addEvent(17);
                                }
                                popState();
                            }
                        }
                        // Forces a full repaint of the four panel regions that phase 3 checks with
                        // (dirtyFlags & 0xf) == 15.
                        dirtyFlags |= 0xf;
                        updateScripts();
                        checkArrowInput();
                        break;
                    }
                    if (phase == 3) {
                        updateArrowSlots();
                        if (layer10Shown) {
                            renderLayer(10, 0, 0);
                            paintBars();
                        }
                        updateSceneInput();
                        textFullyShown = false;
                        // The panel and portrait are redrawn only when all four low dirty bits are
                        // set, and the text below is drawn on every paint.
                        if ((dirtyFlags & 0xf) == 15) {
                            if (spawnedSpriteId != -1) {
                                setSpriteActive(spawnedSpriteId, (screenStates[stateTop] & 0x7fffffff) == 0);
                            }
                            updateTileFlags(slot, 15);
                            clipTo(activeGraphics, 0);
                            // The pointer tail of the frame is shifted by the camera offset only
                            // when both of its coordinates are set. A -1 in either one is passed
                            // through unchanged, to mean no tail.
                            drawFramedRect(panelX + panelShakeX, panelY + panelShakeY, panelWidth, speechPanelHeight,
                                    tailX + (tailX != -1 && tailY != -1 ? panelShakeX : 0),
                                    tailY + (tailX != -1 && tailY != -1 ? panelShakeY : 0), alignment == 0, 0, -2236963);
                            setSpritePosition(speechBackArrowPressed, panelX + panelShakeX + 10, panelY + panelShakeY + (speechPanelHeight >> 1));
                            setSpritePosition(speechNextArrowPressed, panelX + panelShakeX + panelWidth - 10, panelY + panelShakeY + (speechPanelHeight >> 1));
                            setSpritePosition(speechBackArrow, panelX + panelShakeX + 10, panelY + panelShakeY + (speechPanelHeight >> 1));
                            setSpritePosition(speechNextArrow, panelX + panelShakeX + panelWidth - 10, panelY + panelShakeY + (speechPanelHeight >> 1));
                            if (currentPortrait != null) {
                                int portraitX = 0;
                                int portraitY = getPortraitY(speakerId);
                                // Alignment comes from bits 4 to 7 of the options word: 0 places
                                // the portrait left, 16 right and 32 centred. For example, a
                                // column x of 40 gives 0 + 40, 240 - 40 = 200, or (240 - 40) / 2 =
                                // 100. Any other value leaves portraitX at 0.
                                switch (alignment) {
                                    case 0:
                                        portraitX = 0 + getPortraitWidth(speakerId);
                                        break;
                                    case 16:
                                        portraitX = 240 - getPortraitWidth(speakerId);
                                        break;
                                    case 32:
                                        portraitX = (240 - getPortraitWidth(speakerId)) / 2;
                                        break;
                                    default:
                                        break;
                                }
                                // The portrait sprite is spawned once per dialog, and phase 1
                                // releases it and resets spawnedSpriteId to -1.
                                if (spawnedSpriteId == -1) {
                                    spawnedSpriteId = spawnSprite(currentPortrait, 0, portraitX, portraitY, portraitAnim >= 0 ? portraitAnim : 0, 0, 3, false, false, -1, -1, 0,
                                            alignment == 0 ? 1 : 0);
                                }
                            }
                        }
                        clipTo(activeGraphics, 0);
                        int textX = panelX + panelShakeX;
                        int textY = panelY + panelShakeY;
                        int panelHeight = speechPanelHeight;
                        int textPos = firstShownLine;
                        byte lineCount = pageSteps[pageStepIndex];
                        boolean visible;
                        // A negative speechTextId means there is no text, so the panel is treated
                        // as complete at once.
                        if (speechTextId < 0) {
                            visible = true;
                        } else {
                            setSpriteFrame(fonts[0], 0);
                            setLayerShade(fonts[0], 0);
                            byte[] text;
                            // applyComboLimit caps how many characters are shown so far. The text
                            // counts as fully shown, and textFullyShown becomes true, only once
                            // drawnCharCount reaches a non-zero pageCharCount.
                            int textLength = applyComboLimit((text = getTileData(speechTextId)).length);
                            setTextRange(savedScroll, textLength);
                            drawWrappedText(fonts[0], activeGraphics, text, textX + 18, textY + (panelHeight >> 1), Graphics.LEFT | Graphics.VCENTER, textPos, lineCount, 3);
                            if (pageCharCount != 0 && drawnCharCount != 0 && drawnCharCount >= pageCharCount) {
                                revealTicks = -1;
                                visible = true;
                            } else {
                                visible = false;
                            }
                        }
                        textFullyShown = visible;
                        if ((hasChoiceList && choicesReady || hasSave) && (attrTable[getCategoryCode() * 12 + 7 + itemIds[selectedSlot] / 16] & 1 << itemIds[selectedSlot] % 16) == 0) {
                            if (alignment == 0) {
                                renderLayer(4, 0, 0);
                            } else {
                                renderLayer(4, -114, 0);
                            }
                            screenRedrawFlags[4] |= 1;
                        }
                        int iconY = panelY + panelShakeY + speechPanelHeight - 16 - 2;
                        int iconX = panelX + panelShakeX + panelWidth - 18;
                        // The "more" indicator sprite is created only when nothing is left to
                        // advance and the text is complete. It is moved on later frames and
                        // released when advancing becomes possible again. moreIndicatorSprite of -1 means
                        // it does not exist.
                        if (!canAdvance() && moreIndicatorSprite == -1 && (!hasChoiceList || !tutorialActive) && textFullyShown) {
                            moreIndicatorSprite = spawnSprite(hudSprites[2], 0, iconX, iconY, 12, 0, 2, false, false, -1, -1, 0, 0);
                        } else if (!canAdvance() && moreIndicatorSprite != -1) {
                            setSpritePosition(moreIndicatorSprite, iconX, iconY);
                        } else if (canAdvance() && moreIndicatorSprite != -1 && moreIndicatorSprite != -1) {
                            markSpriteDone(moreIndicatorSprite);
                            clearSpriteHold(moreIndicatorSprite);
                            moreIndicatorSprite = -1;
                        }
                        softKeysDirty = true;
                        break;
                    }
                    if (phase == 0) {
                        // Parameter block of this state: five big-endian ints, 20 bytes, read in
                        // this order: queued action, options, speaker id, panel width, map start x.
                        dataPos = stateParamOffsets[stateTop];
                        int queuedAction = readBigEndianInt(stateParams, dataPos);
                        dataPos += 4;
                        int options = readBigEndianInt(stateParams, dataPos);
                        dataPos += 4;
                        speakerId = readBigEndianInt(stateParams, dataPos);
                        dataPos += 4;
                        panelWidth = readBigEndianInt(stateParams, dataPos);
                        dataPos += 4;
                        portraitAnim = readBigEndianInt(stateParams, dataPos);
                        dataPos += 4;
                        // The subtraction binds before the shift, so this centres the panel on the
                        // 240-pixel screen. For example, a width of 200 gives (240 - 200) >> 1 =
                        // 20.
                        panelX = 240 - panelWidth >> 1;
                        alignment = options & 0xf0;
                        // Bit 0x100 of the options word enables the choice list. tutorialActive
                        // additionally requires the item bit to still be clear.
                        hasChoiceList = (options & 0x100) == 256;
                        tutorialActive = (options & 0x100) == 256 && (attrTable[getCategoryCode() * 12 + 7 + itemIds[selectedSlot] / 16] & 1 << itemIds[selectedSlot] % 16) == 0;
                        // Each time this phase runs it appends one round to actionQueue, and
                        // currentRound starts at the new end. The queue has no bound here, so the
                        // number of rounds must stay within actionQueue.length.
                        actionQueue[roundCount++] = (short) queuedAction;
                        currentRound = roundCount;
                        if (hasChoiceList || hasSave) {
                            choicesReady = false;
                            activePage = 0;
                            setTargetSlot(4);
                            setSpriteActive(choiceUpArrow, false);
                            setSpriteActive(choiceUpArrowPressed, false);
                            setSpriteActive(choiceDownArrow, false);
                            setSpriteActive(choiceDownArrowPressed, false);
                            animationTable[4][1] = 0;
                            showCell(4, 1);
                        }
                        if (hasChoiceList) {
                            menuStartTime = System.currentTimeMillis();
                        }
                        currentPortrait = null;
                        int level;
                        // A speaker id of -1 means no portrait, no camera move and no pointer tail
                        // (tailX = -1 further down).
                        if ((level = speakerId) != -1) {
                            short portraitId;
                            if (isImageCached(portraitId = eventTable[level][2])) {
                                currentPortrait = findCachedImage(portraitId);
                            } else {
                                // The cache slot is cleared and its old sprite released before the
                                // new one is loaded, so two portraits are never held in memory at
                                // once.
                                cachedImageIds[cacheIndex] = -235;
                                if (cachedImages[cacheIndex] != null) {
                                    cachedImages[cacheIndex].release();
                                }
                                cachedImages[cacheIndex] = null;
                                System.gc();
                                cachedImageIds[cacheIndex] = portraitId;
                                cachedImages[cacheIndex] = loadSprite(portraitId, 0, true, false);
                                currentPortrait = cachedImages[cacheIndex];
                                cacheIndex = (byte) 0;
                            }
                            if (hasMinimap) {
                                // Levels 4 and above centre the camera 60 pixels further right.
                                updateCamera((level >= 4 ? 60 : 0) + (viewWidth >> 1), viewHeight >> 1);
                            }
                        }
                        spawnedSpriteId = -1;
                        firstShownLine = 0;
                        dragOffsetX = 0;
                        dragOffsetY = 0;
                        pageStepIndex = 0;
                        // pageSteps[0] = 3 is the page step used when stepping back from
                        // pageStepIndex 0.
                        pageSteps[0] = 3;
                        if (level == -1) {
                            tailX = -1;
                        } else {
                            switch (alignment) {
                                case 0:
                                    tailX = 80;
                                    break;
                                case 16:
                                    tailX = 160;
                                    break;
                                case 32:
                                    tailX = 120;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The tail's y position is set 24 pixels above the panel top of level 0.
                        tailY = getPortraitY(0) - 24;
                        setLeftAlign(fonts[1], false);
                        setLeftAlign(fonts[0], false);
                        setRightAlign(fonts[1], false);
                        setRightAlign(fonts[0], false);
                        // The arrow icon ids are reset to -1 here. Phase 1 only releases icons
                        // whose id is not -1, so an icon is never released twice.
                        speechBackArrow = -1;
                        speechBackArrowPressed = -1;
                        speechNextArrow = -1;
                        speechNextArrowPressed = -1;
                        playerCount = 0;
                        break;
                    }
                    // Releases every sprite this dialog created and resets roundCount and
                    // currentRound. The round queue therefore starts empty for the next dialog.
                    if (phase == 1) {
                        if (spawnedSpriteId != -1 && spawnedSpriteId != -1) {
                            markSpriteDone(spawnedSpriteId);
                            clearSpriteHold(spawnedSpriteId);
                            spawnedSpriteId = -1;
                        }
                        animationTable[4][1] = 5;
                        currentPortrait = null;
                        portraitAnim = -1;
                        speakerId = -1;
                        choicesReady = false;
                        roundCount = 0;
                        currentRound = 0;
                        if (speechBackArrow != -1) {
                            markSpriteDone(speechBackArrow);
                            clearSpriteHold(speechBackArrow);
                            speechBackArrow = -1;
                        }
                        if (speechBackArrowPressed != -1) {
                            markSpriteDone(speechBackArrowPressed);
                            clearSpriteHold(speechBackArrowPressed);
                            speechBackArrowPressed = -1;
                        }
                        if (speechNextArrow != -1) {
                            markSpriteDone(speechNextArrow);
                            clearSpriteHold(speechNextArrow);
                            speechNextArrow = -1;
                        }
                        if (speechNextArrowPressed != -1) {
                            markSpriteDone(speechNextArrowPressed);
                            clearSpriteHold(speechNextArrowPressed);
                            speechNextArrowPressed = -1;
                        }
                        setSpriteActive(choiceUpArrow, false);
                        setSpriteActive(choiceUpArrowPressed, false);
                        setSpriteActive(choiceDownArrow, false);
                        setSpriteActive(choiceDownArrowPressed, false);
                        if (moreIndicatorSprite != -1) {
                            markSpriteDone(moreIndicatorSprite);
                            clearSpriteHold(moreIndicatorSprite);
                            moreIndicatorSprite = -1;
                        }
                        hasSave = false;
                        break;
                    }
                    if (phase == 5) {
                        if (hasChoiceList || hasSave) {
                            setCurrentLayer(animations[currentChapter].getStat(7), 4);
                            applyMenuSelection(5387, 5, animations[currentChapter].getStat(8), animations[currentChapter].getStat(9));
                            buildEntries(15, 2568, 0);
                        }
                        lockInput();
                        // The post-increment makes only the first resume after entry pass true to
                        // showSpeechPage.
                        showSpeechPage(playerCount++ == 0);
                        // The cell is chosen by priority: 10 while pendingTarget >= 0, then 9 for
                        // stage 1, otherwise 8.
                        selectCell(pendingTarget >= 0 ? 10 : currentStage == 1 ? 9 : 8, 0);
                        hideLeftArrow();
                        hideRightArrow();
                        if (spawnedSpriteId != -1) {
                            setSpriteActive(spawnedSpriteId, true);
                        }
                        if (speechNextArrow != -1) {
                            setSpriteActive(speechNextArrow, true);
                        }
                        if (speechNextArrowPressed != -1) {
                            setSpriteActive(speechNextArrowPressed, true);
                        }
                        if (speechBackArrow != -1) {
                            setSpriteActive(speechBackArrow, true);
                        }
                        if (speechBackArrowPressed != -1) {
                            setSpriteActive(speechBackArrowPressed, true);
                        }
                        if (moreIndicatorSprite != -1) {
                            setSpriteActive(moreIndicatorSprite, true);
                        }
                        // The list arrow sprites come back only under the same condition that
                        // showed them in phase 2.
                        if (hasChoiceList && (attrTable[getCategoryCode() * 12 + 7 + itemIds[selectedSlot] / 16] & 1 << itemIds[selectedSlot] % 16) == 0 && choicesReady) {
                            if (choiceUpArrow != -1) {
                                setSpriteActive(choiceUpArrow, true);
                            }
                            if (choiceUpArrowPressed != -1) {
                                setSpriteActive(choiceUpArrowPressed, true);
                            }
                            if (choiceDownArrow != -1) {
                                setSpriteActive(choiceDownArrow, true);
                            }
                            if (choiceDownArrowPressed != -1) {
                                setSpriteActive(choiceDownArrowPressed, true);
                            }
                        }
                        setCell(10, 7, -1);
                        savedHoverLabel = -1;
                        break;
                    }
                    if (phase == 4) {
                        if (spawnedSpriteId != -1) {
                            setSpriteActive(spawnedSpriteId, false);
                        }
                        if (speechNextArrow != -1) {
                            setSpriteActive(speechNextArrow, false);
                        }
                        if (speechBackArrow != -1) {
                            setSpriteActive(speechBackArrow, false);
                        }
                        if (speechNextArrowPressed != -1) {
                            setSpriteActive(speechNextArrowPressed, false);
                        }
                        if (speechBackArrowPressed != -1) {
                            setSpriteActive(speechBackArrowPressed, false);
                        }
                        if (moreIndicatorSprite != -1) {
                            setSpriteActive(moreIndicatorSprite, false);
                        }
                        if (choiceUpArrow != -1) {
                            setSpriteActive(choiceUpArrow, false);
                        }
                        if (choiceUpArrowPressed != -1) {
                            setSpriteActive(choiceUpArrowPressed, false);
                        }
                        if (choiceDownArrow != -1) {
                            setSpriteActive(choiceDownArrow, false);
                        }
                        if (choiceDownArrowPressed != -1) {
                            setSpriteActive(choiceDownArrowPressed, false);
                        }
                        textFullyShown = false;
                    }
                    return;
                }
            case 1:
                {
                    int phase = event;
                    if (event == 2) {
                        updateState();
                        updateHitTargets();
                        updateScripts();
                        // Exit is taken through event 16 or the back key/box, unless touch input
                        // is present. Activating interactive 16 may take over the exit, and only
                        // when it declines does the state pop.
                        if (!consumeEvent(16) && (!isKeyPressed(65536) && !isTapInBox(175, 360, 65, 40) || canProcessPaths())) {
                            if (keypadActive && (consumeEvent(16) || isKeyPressed(65536) && canProcessPaths())) {
                                System.out.println("Tobin: 29");
                                skipPendingPaths();
                                if (!Sprite2.activateInteractive(16)) {
                                    popState();
                                    break;
                                }
                            } else if (isPointerDownInBox(80, 322, 80, 30)) {
                                updateSlotState(6);
                            } else {
                                updateSlotState(5);
                            }
                        } else {
                            System.out.println("Tobin: 28");
                            if (!Sprite2.activateInteractive(16)) {
                                popState();
                                break;
                            }
                        }
                        if (isKeyPressed(262176) || isTapInBox(80, 322, 80, 30) || isTapInBox(frameBoxX, frameBoxY, frameBoxWidth, frameBoxHeight)) {
                            System.out.println("Tobin: 30");
                            updateSelection2();
                        }
                        checkArrowInput();
                        break;
                    }
                    if (phase == 3) {
                        // Writes the 4 entered button values to the actor attributes, with -1
                        // shown as 10. It then compares them with two stored sequences:
                        // codeDigits[0..3] and codeDigits[4..7].
                        if (keypadActive && codeEntryChanged) {
                            codeEntryChanged = false;
                            int matchesFirst = 1;
                            int matchesSecond = 1;
                            for (int index = 0; index < 4; index++) {
                                actorTable[currentChapter][digitDisplayObjects[index]].setAttribute(5, enteredDigits[index] == -1 ? 10 : 0 + enteredDigits[index]);
                                if (enteredDigits[index] != codeDigits[index]) {
                                    matchesFirst = 0;
                                }
                                if (enteredDigits[index] != codeDigits[index + 4]) {
                                    matchesSecond = 0;
                                }
                            }
                            // The result is judged only after 4 entries, and the entries are then
                            // cleared. A match with the first sequence toggles codeMatchScript and a match
                            // with the second toggles codeMissScript. A miss counts a failure, and every
                            // codeFailInterval-th failure toggles codeFailScript instead of codeMissScript. codeFailInterval must not be
                            // 0, or the modulo throws.
                            if (enteredDigitCount >= 4) {
                                for (int index = 0; index < 4; index++) {
                                    enteredDigits[index] = -1;
                                }
                                enteredDigitCount = 0;
                                if (matchesFirst != 0) {
                                    toggleItem(codeMatchScript);
                                } else if (matchesSecond != 0) {
                                    codeEntryChanged = true;
                                    toggleItem(codeMissScript);
                                } else {
                                    codeFailCount++;
                                    codeEntryChanged = true;
                                    if (codeFailCount % codeFailInterval == 0) {
                                        toggleItem(codeFailScript);
                                    } else {
                                        toggleItem(codeMissScript);
                                    }
                                }
                            }
                        }
                        clipTo(activeGraphics, 1);
                        activeGraphics.drawImage(background, 0, 43, Graphics.TOP | Graphics.LEFT);
                        dimView(drawFilterType);
                        drawSprites(spriteDrawMask, drawFilterType, true, 0);
                        if (ratingCounters[16] != 2 && (flagMask & 8) == 8) {
                            updateEntities();
                        }
                        updateArrowSlots();
                        if (layer10Shown) {
                            renderLayer(10, 0, 0);
                            paintBars();
                        }
                        updateSceneInput();
                        softKeysDirty = true;
                        break;
                    }
                    if (phase == 0) {
                        // Parameter block of this state: one big-endian int. The previous values
                        // are kept in prevFilterType and prevDrawFilterType before being overwritten.
                        dataPos = stateParamOffsets[stateTop];
                        prevFilterType = filterType;
                        filterType = readBigEndianInt(stateParams, dataPos);
                        dataPos += 4;
                        prevDrawFilterType = drawFilterType;
                        drawFilterType = filterType;
                        subAreaGroup = filterType;
                        break;
                    }
                    if (phase == 1) {
                        stateSnapshots[2][0] = -1;
                        stateSnapshots[2][1] = -1;
                        stateSnapshots[2][2] = -1;
                        stateSnapshots[2][4] = -1;
                        stateSnapshots[2][3] = -1;
                        scrollStart = 0;
                        scrollEnd = -1;
                        prevFilterType = filterType;
                        filterType = 0;
                        prevDrawFilterType = drawFilterType;
                        drawFilterType = 0;
                        subAreaGroup = -1;
                        subAreaHotspot = -1;
                        if (keypadActive) {
                            flags = stateSnapshots[1][4] | flags & 0xf000;
                        }
                        keypadActive = false;
                        Object unused = null;
                        // Clears flags and images of all active objects in the current chapter
                        // when leaving.
                        for (int index = 0; index < activeObjects[currentChapter].length; index++) {
                            Sprite2 actor;
                            (actor = activeObjects[currentChapter][index]).flags = 0;
                            actor.image = null;
                        }
                        if (hasMinimap) {
                            cursorIndex = -1;
                            lockInput();
                        }
                        if (ratingCounters[16] != 2 && (flagMask & 8) == 8) {
                            updateEntities();
                            break;
                        }
                    } else {
                        if (phase == 5) {
                            setCamera(0, 43, 240, 256);
                            mapPixelWidth = viewWidth;
                            mapPixelHeight = viewHeight;
                            scrollStart = 0;
                            scrollEnd = mapPixelWidth;
                            startScroll(viewWidth >> 2, viewHeight - (viewHeight >> 2));
                            unlockInput();
                            cursorIndex = -1;
                            if (keypadActive) {
                                short objectIndex = (short) Sprite2.indexById(actorTable[currentChapter][keypadObjects[keypadCursor]].getAttribute(1));
                                cursorIndex = objectIndex;
                                focusOnObject(objectIndex);
                                pushFlags(101);
                            }
                            applyMenuSelection(5891, 5, animations[currentChapter].getStat(8), animations[currentChapter].getStat(9));
                            selectCell(23, 0);
                            setPage(0, 0);
                            restoreState(2);
                            break;
                        }
                        if (phase == 4) {
                            saveState(2);
                            confirmBlinkTicks++;
                            if (ratingCounters[16] != 2 && (flagMask & 8) == 8) {
                                updateEntities();
                            }
                        }
                    }
                    return;
                }
            case 2:
                {
                    int phase = event;
                    if (event == 2) {
                        updateState();
                        updateHitTargets();
                        updateScripts();
                        if (isPointerDownInBox(80, 322, 80, 32)) {
                            updateSlotState(6);
                        } else {
                            updateSlotState(5);
                        }
                        if (isKeyPressed(262176) || isTapInBox(80, 322, 80, 32) || isTapInBox(frameBoxX, frameBoxY, frameBoxWidth, frameBoxHeight)) {
                            handleCommand(24, 0);
                        }
                        checkArrowInput();
                        if (currentStage == 1) {
                            tickCombo();
                            break;
                        }
                    } else {
                        if (phase == 3) {
                            drawCursor();
                            if (ratingCounters[16] != 2 && (flagMask & 8) == 8) {
                                updateEntities();
                            }
                            if (focusLabelShown) {
                                int textWidth;
                                // The dialog box is 8 pixels of padding on each side of the text.
                                // It is pushed back inside the 240-pixel width: first from the
                                // right edge, then from the left.
                                int boxWidth = (textWidth = fonts[0].measureText(getTileData(focusLabel[2]), -1, -1, false, false)) + 8 + 8;
                                if (focusLabel[0] + boxWidth > 240) {
                                    focusLabel[0] = (short) (240 - boxWidth);
                                } else if (focusLabel[0] < 0) {
                                    focusLabel[0] = 0;
                                }
                                drawFramedRect(focusLabel[0], focusLabel[1], boxWidth, 19, -1, -1, false, 0, -2236963);
                                drawImageById(focusLabel[2], focusLabel[0], focusLabel[1], boxWidth, 19, 2560);
                            }
                            updateArrowSlots();
                            if (layer10Shown) {
                                renderLayer(10, 0, 0);
                                paintBars();
                            }
                            updateSceneInput();
                            if (!allowCameraUpdates && statusText != null && (flags & 0x1000) != 4096 && nestedPaintDepth == 0) {
                                computeBounds(statusObjectIndex);
                                // A 120-pixel label is centred over the anchor and clamped to
                                // leave 1 pixel at each side of the view. Its 15-pixel height sits
                                // directly above the anchor.
                                int boxX = clamp(anchorBounds[0] + (anchorBounds[2] >> 1) - 60, 1, viewWidth - 120 - 1);
                                int boxY = anchorBounds[1] - 15;
                                screenGraphics.setClip(0, 0, 240, 380);
                                drawFramedRect(boxX, boxY, 120, 15, -1, -1, false, 0, -2236963);
                                drawBitmap(statusText.getBytes(), boxX, boxY, 120, 15, 2560, 0);
                            }
                            softKeysDirty = true;
                            break;
                        }
                        if (phase == 0) {
                            // Parameter block of this state: one big-endian int giving the stage
                            // number. Stage 6 reuses an already loaded scene instead of rebuilding
                            // it.
                            dataPos = stateParamOffsets[stateTop];
                            currentStage = readBigEndianInt(stateParams, dataPos);
                            dataPos += 4;
                            loadPages(2);
                            saveRecord();
                            spriteDrawMask = (flagMask & 8) == 8 ? 19 : 3;
                            if (location6SceneKept && currentStage == 6) {
                                queueCaseReload(currentStage, false);
                            } else {
                                if (location6SceneKept) {
                                    resetLayers();
                                    location6SceneKept = false;
                                }
                                int stage = currentStage;
                                // caseTable holds 8 shorts per stage. Index 3 is the base layer,
                                // 4 a stage parameter, and the high byte of index 5 a chunkCache
                                // index. For example, stage 2 starts at 16.
                                int stageOffset = stage << 3;
                                short baseLayer = caseTable[stageOffset + 3];
                                short stageParam = caseTable[stageOffset + 4];
                                if (returnStage > -1) {
                                    queueEvent(39, -1);
                                }
                                queueEvent(51, -1);
                                // The load is queued as events and is not done immediately. Event
                                // 32 picks a layer, 24 to 31 fill that layer, and 20 closes it.
                                // Layers are queued from the top down to layer 0, which is queued
                                // last.
                                queueEvent(2, 20);
                                if (stage == 5) {
                                    queueEvent(9, 393316);
                                    queueEvent(9, 327777);
                                    if (groupIds == null) {
                                        groupIds = new int[8][17];
                                        sharedSpriteIds = new int[8];
                                    }
                                    setSlotRange(0, 73, 78, 8);
                                    setSlotRange(1, 74, 86, 3);
                                    setSlotRange(2, 75, 89, 3);
                                    setSlotRange(3, 76, 92, 4);
                                    setSlotRange(4, 77, 96, 1);
                                    setSlot(5, 176, 188);
                                    setSlot(6, 170, 181);
                                    queueEvent(21, 0);
                                    queueEvent(21, 1);
                                    queueEvent(21, 2);
                                    queueEvent(21, 3);
                                    queueEvent(21, 4);
                                    queueEvent(21, 5);
                                    queueEvent(32, 2);
                                    short secondLayer = caseTable[67];
                                    queueEvent(24, secondLayer);
                                    queueEvent(25, secondLayer);
                                    queueEvent(26, secondLayer);
                                    queueEvent(27, secondLayer);
                                    queueEvent(28, secondLayer);
                                    queueEvent(29, secondLayer);
                                    queueEvent(30, secondLayer);
                                    queueEvent(31, secondLayer);
                                    queueEvent(20, -1);
                                    queueEvent(32, 1);
                                    short firstLayer = caseTable[59];
                                    queueEvent(24, firstLayer);
                                    queueEvent(25, firstLayer);
                                    queueEvent(26, firstLayer);
                                    queueEvent(27, firstLayer);
                                    queueEvent(28, firstLayer);
                                    queueEvent(29, firstLayer);
                                    queueEvent(30, firstLayer);
                                    queueEvent(31, firstLayer);
                                    queueEvent(20, -1);
                                }
                                if (stage == 6) {
                                    if (groupIds == null) {
                                        groupIds = new int[8][17];
                                        sharedSpriteIds = new int[8];
                                    }
                                    setSlot(0, 176, 188);
                                    setSlot(1, 172, 184);
                                    queueEvent(21, 0);
                                    queueEvent(21, 1);
                                    for (int layer = 2; layer >= 0; layer--) {
                                        queueEvent(32, layer + 1);
                                        // (layer + 15 << 3) is ((layer + 15) << 3), so this reads
                                        // index 3 of stage rows 17, 16 and 15. For example, layer
                                        // 2 reads caseTable[139].
                                        short layerValue = caseTable[(layer + 15 << 3) + 3];
                                        queueEvent(24, layerValue);
                                        queueEvent(25, layerValue);
                                        queueEvent(26, layerValue);
                                        queueEvent(27, layerValue);
                                        queueEvent(28, layerValue);
                                        queueEvent(29, layerValue);
                                        queueEvent(30, layerValue);
                                        queueEvent(31, layerValue);
                                        queueEvent(20, -1);
                                    }
                                }
                                queueEvent(32, 0);
                                queueEvent(24, baseLayer);
                                queueEvent(25, baseLayer);
                                queueEvent(26, baseLayer);
                                queueEvent(27, baseLayer);
                                queueEvent(28, baseLayer);
                                queueEvent(29, baseLayer);
                                queueEvent(30, baseLayer);
                                queueEvent(31, baseLayer);
                                queueEvent(20, -1);
                                queueEvent(35, stageParam);
                                queueEvent(47, 20);
                                queueEvent(42, caseTable[stageOffset + 5] >> 8);
                                queueEvent(19, -1);
                                queueEvent(16, -1);
                                queueEvent(17, -1);
                                queueEvent(52, -1);
                                queueEvent(18, -1);
                                queueEvent(53, -1);
                                queueEvent(10, -1);
                                loadScreenMode = 1;
                                location6SceneKept = currentStage == 6;
                            }
                            // Player mode 0 pushes state 7 before 6, so state 6 ends up on top.
                            if (currentStage == 0) {
                                addDrawMaskBits(16);
                                pushState(7);
                            }
                            pushState(6);
                            scrollStart = 0;
                            scrollEnd = -1;
                            cursorIndex = -1;
                            confirmShown = false;
                            hasChoiceList = false;
                            break;
                        }
                        if (phase == 1) {
                            stateSnapshots[1][0] = -1;
                            stateSnapshots[1][1] = -1;
                            stateSnapshots[1][2] = -1;
                            stateSnapshots[1][4] = -1;
                            stateSnapshots[1][3] = -1;
                            initScene();
                            returnStage = currentStage;
                            blinkTimer = -1;
                            consumeEvent(13);
                            shakeStep = -1;
                            consumeEvent(12);
                            // Leaving mode 0 returns to the mode that was last remembered, when
                            // there is one.
                            if (currentStage == 0 && previousStage != -1) {
                                currentStage = previousStage;
                            }
                            if (lastStage == currentStage) {
                                saveCurrentSections();
                                saveRecord();
                            }
                            if (lastStage == 6) {
                                if (animations[currentChapter].getStat(12) != -1) {}
                            } else {
                                resetLayers();
                            }
                            if (leftArrowSlot != -1) {
                                markSpriteDone(leftArrowSlot);
                                clearSpriteHold(leftArrowSlot);
                                leftArrowSlot = -1;
                            }
                            setCellFlag(10, 1, 16384);
                            // Removes only the first matching entry (cell 10, row 1), and the
                            // break ensures no later one is removed.
                            for (int index = 0; index < 25; index++) {
                                if (markedCellLayers[index] == 10 && markedCellIndices[index] == 1) {
                                    markedCellLayers[index] = -1;
                                    markedCellIndices[index] = -1;
                                    break;
                                }
                            }
                            setCellFlag(10, 4, 32768);
                            clearArrowSlots();
                            pendingAction = -1;
                            popFlags();
                            setCell(10, 4, 3);
                            setCell(10, 3, 4);
                            int stageOffset = currentStage << 3;
                            short tileSet;
                            // The stage's tile set is dropped by the high byte of caseTable index
                            // 5. The value -1 means the stage has none.
                            if ((tileSet = caseTable[stageOffset + 5]) != -1) {
                                chunkCache[tileSet >> 8] = null;
                            }
                            confirmShown = false;
                            focusLabelShown = false;
                            scriptInputLock = false;
                            cinemaBarsShown = false;
                            setupViewport(1);
                            // Restores every remaining queued cell flag, then frees the pair. -1
                            // marks an empty entry in both markedCellLayers and markedCellIndices.
                            for (int index = 0; index < 25; index++) {
                                if (markedCellLayers[index] != -1 && markedCellIndices[index] != -1) {
                                    setCellFlag(markedCellLayers[index], markedCellIndices[index], 16384);
                                    markedCellLayers[index] = -1;
                                    markedCellIndices[index] = -1;
                                }
                            }
                            if (ratingCounters[16] != 2 && (flagMask & 8) == 8) {
                                updateEntities();
                                break;
                            }
                            return;
                        }
                        if (phase == 5) {
                            setCamera(0, 43, 240, 256);
                            if (sprites[currentChapter] != null && tileMap[currentChapter] != null) {
                                mapPixelWidth = columns[currentChapter] * tileWidths[currentChapter];
                                mapPixelHeight = layerRows[currentChapter] * tileHeights[currentChapter];
                                computeOffset();
                            } else {
                                mapPixelWidth = viewWidth;
                                mapPixelHeight = viewHeight;
                            }
                            // scrollEnd of -1 is set in phases 0 and 1 and means the scroll range
                            // has not been set yet. In that case the range becomes the full map
                            // width.
                            if (scrollEnd == -1) {
                                scrollStart = 0;
                                scrollEnd = mapPixelWidth;
                            }
                            layout: {
                                // When resuming with confirmShown set, node layout is kept while
                                // the first node's state is 12 or less.
                                if (confirmShown) {
                                    short firstNode = spriteIds[0];
                                    if (spriteAnims[firstNode] <= 12) {
                                        break layout;
                                    }
                                }
                                resetNodes();
                                relayoutNodes();
                                startScroll(animations[currentChapter].getStat(4), animations[currentChapter].getStat(5));
                                if (((flags = animations[currentChapter].getStat(6) | flags & 0xf000) & 0x800) == 2048) {
                                    placeNode(hudSprites[2], 0, 10, 2, 0);
                                    placeNode(hudSprites[2], 1, 11, 2, 0);
                                }
                            }
                            unlockInput();
                            setCurrentLayer(animations[currentChapter].getStat(7), 4);
                            hideCell(11, 13);
                            hideCell(11, 14);
                            // Record 11860 is used only when the cursor object is in range and its
                            // value 5 is 14. Otherwise the default 5891 is written and savedHoverLabel is
                            // reset.
                            int recordId = 5891;
                            if (activeObjects[currentChapter] != null && cursorIndex != -1 && cursorIndex < activeObjects[currentChapter].length
                                    && activeObjects[currentChapter][cursorIndex].getStat(5) == 14) {
                                recordId = 11860;
                            } else {
                                savedHoverLabel = -1;
                            }
                            applyMenuSelection(recordId, 5, animations[currentChapter].getStat(8), animations[currentChapter].getStat(9));
                            buildTileTable(currentStage);
                            buildEntryTable();
                            selectCell(animations[currentChapter].getStat(10), animations[currentChapter].getStat(11));
                            setPage(0, 0);
                            if (currentStage == 1) {
                                updateSelection();
                                applyMenuSelection(5890, 5, animations[currentChapter].getStat(8), animations[currentChapter].getStat(9));
                                updateMenuCursor();
                                setCurrentLayer(animations[currentChapter].getStat(7), 3);
                            } else if (currentStage == 5) {
                                setHubReset(false, true);
                                resetNodes();
                                relayoutNodes();
                                flags = animations[currentChapter].getStat(6) | flags & 0xf000;
                            } else if (currentStage == 6 && resetObjectsOnResume) {
                                for (int index = 0; index < activeObjects[currentChapter].length; index++) {
                                    setObjectState(activeObjects[currentChapter][index].index, 6, activeObjects[currentChapter][index].getAttribute(1));
                                }
                            }
                            restoreState(1);
                            cursorIndex = -1;
                            prevFilterType = filterType;
                            filterType = 4;
                            prevDrawFilterType = drawFilterType;
                            drawFilterType = 0;
                            confirmShown = true;
                            if (chapterMusicPending && animations[currentChapter].getStat(12) != -1) {
                                SoundServer.stopAll();
                                if (currentStage == 9 || currentStage == 10) {
                                    SoundServer.playSound(109);
                                }
                                chapterMusicPending = false;
                                break;
                            }
                        } else if (phase == 4) {
                            saveState(1);
                            confirmBlinkTicks++;
                            if (ratingCounters[16] != 2 && (flagMask & 8) == 8) {
                                updateEntities();
                            }
                        }
                    }
                    return;
                }
            case 3:
                {
                    int phase = event;
                    int slot = arg;
                    if (phase == 2) {
                        if (caseFileTab != 3) {
                            setSpriteActive(itemLeftArrowPressed, isPointerDownInBox(0, 280, 30, 30));
                            setSpriteActive(itemLeftArrow, !isPointerDownInBox(0, 280, 30, 30));
                            setSpriteActive(itemRightArrowPressed, isPointerDownInBox(210, 280, 30, 30));
                            setSpriteActive(itemRightArrow, !isPointerDownInBox(210, 280, 30, 30));
                            if (!isKeyPressed(8256) && !isTapInBox(210, 280, 30, 30)) {
                                if (!isKeyPressed(2064) && !isTapInBox(0, 280, 30, 30)) {
                                    if (!isKeyPressed(4352) && !isTapInBox(210, 250, 30, 30)) {
                                        if (!isKeyPressed(1028) && !isTapInBox(210, 190, 30, 30)) {
                                            // A back key with entries on page 2, or an empty match
                                            // list, closes the selector.
                                            if (isKeyPressed(81920) && entryCount[2] > 0 || matchCount <= 0) {
                                                popState();
                                            } else if (!isKeyPressed(65536) && !isTapInBox(180, 350, 60, 30) || entryCount[2] != 0) {
                                                if (hasChoiceList) {
                                                    if (isPointerDownInBox(80, 322, 80, 32)) {
                                                        updateSlotState(6);
                                                    } else {
                                                        updateSlotState(5);
                                                    }
                                                    if (isKeyPressed(262176) || isTapInBox(80, 322, 80, 32) || isTapInBox(0, 110, 205, 120)) {
                                                        // With a choice list, the chosen entry is passed to
                                                        // the dialog through pendingIndex, which state 0
                                                        // checks in phase 2.
                                                        pendingIndex = itemIndex[focusIndex];
                                                        popState();
                                                    }
                                                } else if (difficulty != -1) {
                                                    // An attack started on an earlier frame closes the
                                                    // selector on this frame and then switches state
                                                    // according to difficulty: 1 and 2 go to 7, 3 goes
                                                    // to 8.
                                                    if (attackInProgress) {
                                                        attackInProgress = false;
                                                        popState();
                                                        switch (difficulty) {
                                                            case 1:
                                                            case 2:
                                                                transitionTo(2, 7);
                                                                break;
                                                            case 3:
                                                                transitionTo(2, 8);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    if (isPointerDownInBox(80, 322, 80, 32)) {
                                                        updateSlotState(6);
                                                    } else {
                                                        updateSlotState(5);
                                                    }
                                                    if (isKeyPressed(393248) || isTapInBox(0, 0, 240, 240)
                                                            || isTapInBox(0, 350, 60, 30) && leftSoftKeyItem != 0 || isTapInBox(80, 322, 80, 32)) {
                                                        int itemIndex;
                                                        // attrTable holds 12 shorts per entry, and the high
                                                        // byte of slot 1 is the tile row.
                                                        int itemOffset = (itemIndex = GameCanvas.itemIndex[focusIndex]) * 12;
                                                        if (difficulty == 1) {
                                                            // With difficulty 1 the attack needs at least one
                                                            // item counted from column 13 of that row. Otherwise
                                                            // a notice is shown and nothing starts.
                                                            if (countGroupCards(cardTable[attrTable[itemOffset + 1] >> 8][13]) > 0) {
                                                                int tileRow = attrTable[itemOffset + 1] >> 8;
                                                                short tileId;
                                                                if ((tileId = cardTable[tileRow][3]) != -1) {
                                                                    startPath(tileId);
                                                                }
                                                                attackInProgress = true;
                                                            } else {
                                                                showSpeech(2410, 0, 3, 0);
                                                            }
                                                        } else {
                                                            int tileRow = attrTable[itemOffset + 1] >> 8;
                                                            short tileId;
                                                            if ((tileId = cardTable[tileRow][3]) != -1) {
                                                                startPath(tileId);
                                                            }
                                                            attackInProgress = true;
                                                        }
                                                    }
                                                }
                                            } else {
                                                popState();
                                            }
                                        } else {
                                            moveCursor(selectedEntry[activePage] - 1, false);
                                            dirtyFlags |= 0xf;
                                        }
                                    } else {
                                        moveCursor(selectedEntry[activePage] + 1, false);
                                        dirtyFlags |= 0xf;
                                    }
                                } else {
                                    selectItem(focusIndex - 1, slot);
                                }
                            } else {
                                selectItem(focusIndex + 1, slot);
                            }
                        } else {
                            // Page 2 layout: three 70-pixel tabs starting at x = 30. tabIndex
                            // follows the cursor and wraps within 0 to 2.
                            for (int tab = 0; tab < 3; tab++) {
                                if (isPointerDownInBox(30 + tab * 70, 270, 70, 35) && moveCursor(selectedEntry[activePage] + (tab - holdTicks3), true)) {
                                    holdTicks3 = tab;
                                    dirtyFlags |= 0xf;
                                }
                            }
                            if (isKeyPressed(8256) && !allTabsEmpty) {
                                int startCursor = selectedEntry[activePage];
                                int previousCursor;
                                // Steps the cursor until the entry under it is not 16, or until it
                                // leaves the list or stops moving. If no valid entry is found, the
                                // cursor is restored to where it started.
                                do {
                                    previousCursor = selectedEntry[activePage];
                                    moveCursor(selectedEntry[activePage] + 1, true);
                                    if (++holdTicks3 > 2) {
                                        holdTicks3 = 0;
                                    }
                                } while (selectedEntry[activePage] < entryCount[activePage] && previousCursor != selectedEntry[activePage]
                                        && entryTypes[activePage][selectedEntry[activePage]] == 16);
                                if (selectedEntry[activePage] < entryCount[activePage] && previousCursor != selectedEntry[activePage]) {
                                    dirtyFlags |= 0xf;
                                } else {
                                    selectedEntry[activePage] = startCursor;
                                }
                            } else if (isKeyPressed(2064) && !allTabsEmpty) {
                                int startCursor = selectedEntry[activePage];
                                int previousCursor;
                                do {
                                    previousCursor = selectedEntry[activePage];
                                    moveCursor(selectedEntry[activePage] - 1, true);
                                    if (--holdTicks3 < 0) {
                                        holdTicks3 = 2;
                                    }
                                } while (selectedEntry[activePage] >= 0 && previousCursor != selectedEntry[activePage]
                                        && entryTypes[activePage][selectedEntry[activePage]] == 16);
                                if (selectedEntry[activePage] >= 0 && previousCursor != selectedEntry[activePage]) {
                                    dirtyFlags |= 0xf;
                                } else {
                                    selectedEntry[activePage] = startCursor;
                                }
                            } else if (!isKeyPressed(393248) && (!isTapInBox(0, 350, 60, 30) || leftSoftKeyItem == 0) && !isTapInBox(80, 322, 80, 32)
                                    || allTabsEmpty) {
                                if (!isKeyPressed(81920) && !isTapInBox(180, 350, 60, 30)) {
                                    for (int tab = 0; tab < 3; tab++) {
                                        int tabSlot;
                                        if (isTapInBox(30 + tab * 70, 270, 70, 35) && !allTabsEmpty && (tabSlot = findMatchingSlot(14)) != -1) {
                                            holdTicks3 = 0;
                                            // Same packing as in state 0, but using commandTable
                                            // row 14, which phase 0 fills with 4 or 16 per tab.
                                            int command = 0xe0000 | tabSlot << 2 & 0xffff;
                                            handleCommand(menuLists[command >> 16][(command & 0xffff) + 2], menuLists[command >> 16][(command & 0xffff) + 3]);
                                        }
                                    }
                                } else {
                                    holdTicks3 = 0;
                                    popState();
                                }
                            } else {
                                int tabSlot;
                                if ((tabSlot = findMatchingSlot(14)) != -1) {
                                    holdTicks3 = 0;
                                    int command = 0xe0000 | tabSlot << 2 & 0xffff;
                                    handleCommand(menuLists[command >> 16][(command & 0xffff) + 2], menuLists[command >> 16][(command & 0xffff) + 3]);
                                }
                            }
                        }
                        checkArrowInput();
                        updateScripts();
                        break;
                    }
                    if (phase == 3) {
                        if ((dirtyFlags & 0xf) == 15 || (dirtyFlags & 0x4000) == 16384) {
                            markAllDirty(slot);
                            if (caseFileTab == 3 || difficulty != -1 || caseFileOwnerMask == 32) {
                                updateTileFlags(slot, 15);
                            }
                            if (caseFileTab == 3) {
                                activePage = 2;
                            } else {
                                activePage = 0;
                            }
                            renderLayer(stackScreens[slot], 0, 0);
                            if (caseFileTab != 3) {
                                int targetSlot = slot;
                                if (focusSprite != null && focusIndex != -1) {
                                    loadCellRect(stackScreens[targetSlot], 11);
                                    int clipX = anchorBounds[0];
                                    int clipY = anchorBounds[1];
                                    int clipWidth = anchorBounds[2];
                                    int clipHeight = anchorBounds[3];
                                    activeGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    if (caseFileTab != 1) {
                                        drawSprite(focusSprite, -1, focusFrame);
                                        // The frame is centred inside the anchor rectangle as it
                                        // was before setDebugEntry updated anchorBounds.
                                        clipX += (clipWidth - anchorBounds[2]) / 2;
                                        clipY += (clipHeight - anchorBounds[3]) / 2;
                                    }
                                    focusSprite.paintFrame(activeGraphics, focusFrame, clipX, clipY, 0, 0, 0);
                                }
                            }
                        }
                        if (isPointerDownInBox(80, 322, 80, 32)) {
                            updateSlotState(6);
                        } else {
                            updateSlotState(5);
                        }
                        updateArrowSlots();
                        if (layer10Shown) {
                            renderLayer(10, 0, 0);
                            paintBars();
                        }
                        updateSceneInput();
                        softKeysDirty = true;
                        break;
                    }
                    if (phase == 0) {
                        clearArrowSlots();
                        dataPos = stateParamOffsets[stateTop];
                        // Parameter block of this state: three big-endian ints (caseFileTab, caseFileOwnerMask,
                        // difficulty) and then one byte, a show flag. This is the same layout that
                        // state 0 writes before pushing state 3.
                        caseFileTab = readBigEndianInt(stateParams, dataPos);
                        dataPos += 4;
                        caseFileOwnerMask = readBigEndianInt(stateParams, dataPos);
                        dataPos += 4;
                        difficulty = readBigEndianInt(stateParams, dataPos);
                        dataPos += 4;
                        byte showFlag = stateParams[dataPos];
                        dataPos++;
                        allTabsEmpty = false;
                        if (caseFileTab != 3) {
                            if (caseFileTab == 0) {
                                setTargetSlot(0);
                            } else {
                                setTargetSlot(1);
                            }
                            int target = stackScreens[slot];
                            switch (caseFileTab) {
                                case 1:
                                    hideCell(target, 3);
                                    hideCell(target, 4);
                                    hideCell(target, 5);
                                    setCell(target, 11, 2712);
                                    setCellRect(target, 11, 6, 200, 68, 80);
                                    setCellRect(target, 9, 79, 206, 147, 64);
                                    break;
                                case 2:
                                    showCell(target, 3);
                                    showCell(target, 4);
                                    showCell(target, 5);
                                    setCellRect(target, 11, 6, 205, 43, 43);
                                    setCellRect(target, 9, 54, 206, 172, 64);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            confirmed2 = true;
                            if (canProcessPaths()) {
                                setPendingAction(8, 0);
                            }
                            setTargetSlot(2);
                            if (countTab(0, 0, -1) > 0) {
                                collectTab(0, 0, -1);
                                int entryOffset = itemIndex[0] * 12;
                                int row = attrTable[entryOffset + 1] >> 8;
                                int flaggedCount = 0;
                                // Counts flagged columns from the last column of the half-width
                                // row down to column 7.
                                for (int column = cardTable[row].length / 2 - 1; column >= 7; column--) {
                                    if (isFlagged(row, column)) {
                                        flaggedCount++;
                                    }
                                }
                                if (flaggedCount > 0) {
                                    // Each tab's entry in commandTable row 14 is 4 when the tab
                                    // has content and 16 when it is empty. allTabsEmpty means all
                                    // three tabs are empty, and it then turns off tab navigation.
                                    menuLists[14][0] = 4;
                                } else {
                                    menuLists[14][0] = 16;
                                }
                            } else {
                                menuLists[14][0] = 16;
                            }
                            if (countTab(1, 0, -1) > 0) {
                                menuLists[14][4] = 4;
                            } else {
                                menuLists[14][4] = 16;
                            }
                            if (countTab(2, 0, -1) > 0) {
                                menuLists[14][8] = 4;
                            } else {
                                menuLists[14][8] = 16;
                            }
                            allTabsEmpty = menuLists[14][0] == 16 && menuLists[14][4] == 16 && menuLists[14][8] == 16;
                        }
                        focusIndex = 0;
                        attackInProgress = false;
                        // With no show flag, or with difficulty -1, the target cell starts with
                        // animation state 0 in place of the selector.
                        if ((showFlag == 0 || difficulty == -1) && caseFileTab != 3) {
                            animationTable[stackScreens[slot]][1] = 0;
                            break;
                        }
                    } else {
                        if (phase == 1) {
                            if (caseFileTab == 3) {
                                confirmed2 = false;
                                if (scriptsHalted) {
                                    addEvent(17);
                                }
                                resetSlot(2);
                                selectedEntry[2] = 0;
                                firstVisibleEntry[2] = 0;
                                lastVisibleEntry[2] = 0;
                            }
                            matchCount = 0;
                            itemIndex = null;
                            focusSprite = null;
                            layer10Shown = true;
                            // Resets caseFileTab to 3 after a non-list mode so that the next exit takes
                            // the page 2 path.
                            if (caseFileTab != 3) {
                                dirtyFlags |= 0xf;
                                caseFileTab = 3;
                            }
                            animationTable[stackScreens[slot]][1] = 5;
                            break;
                        }
                        if (phase == 5) {
                            layer10Shown = false;
                            if (caseFileTab != 3) {
                                layer10Shown = true;
                                hideLeftArrow();
                                hideRightArrow();
                                dirtyFlags |= 0xf;
                                collectTab(caseFileTab, caseFileOwnerMask, difficulty);
                                loadCellRect(stackScreens[slot], 2);
                                // Arrows are drawn only when there is more than one choice. They
                                // sit 9 pixels inside the anchor and are centred vertically for a
                                // 15-pixel arrow.
                                if (matchCount > 1) {
                                    blinkNavigationArrows(anchorBounds[0] + 9, anchorBounds[1] + (anchorBounds[3] - 15) / 2, anchorBounds[0] + anchorBounds[2] - 9,
                                            anchorBounds[1] + (anchorBounds[3] - 15) / 2, 2);
                                }
                                if (!appPaused) {
                                    selectItem(focusIndex, slot);
                                }
                            } else {
                                layer10Shown = true;
                                hideLeftArrow();
                                hideRightArrow();
                                setCell(10, 7, 5898);
                                savedHoverLabel = -1;
                                activePage = 2;
                                buildEntries(14, 2565, 2);
                            }
                            lockInput();
                            if (hasMinimap && !confirmed2) {
                                layer10Shown = true;
                                setCell(10, 7, 5894);
                                savedHoverLabel = -1;
                            }
                        }
                    }
                    return;
                }
            case 4:
                {
                    int phase = event;
                    if (event == 2) {
                        if (splashTime < 0) {
                            splashTime = 0;
                        }
                        // splashTime adds up the elapsed milliseconds taken from frameTimeMs, so each
                        // loader phase stays on screen for at least 3000 ms.
                        splashTime += frameTimeMs;
                        if (splashPhase == 0) {
                            // Any step other than 0 or 1 is forced to -100. After the increment
                            // that is -99, and a negative loaderStep means this phase has finished
                            // its work.
                            if (loaderStep != 1 && loaderStep != 0) {
                                loaderStep = -100;
                            }
                            loaderStep++;
                            if (!splashCanAdvance) {
                                splashCanAdvance = consumeEvent(4);
                            }
                            if (splashTime >= 3000 && splashCanAdvance && loaderStep < 0) {
                                finishSpritesOf(splashSprite, 0);
                                splashSprite = null;
                                System.gc();
                                drawSprite(splashSprite = loadSprite(48, 0, true, false), 0, 0);
                                spawnSprite(splashSprite, 0, 120 - (anchorBounds[2] >> 1), 190 - (anchorBounds[3] >> 1), 0, 0, 3, false, false, -1, -1,
                                        260, 0);
                                splashTime = 0;
                                loaderStep = 0;
                                splashPhase = 1;
                                splashCanAdvance = false;
                                break;
                            }
                        } else if (splashPhase == 1) {
                            // Runs one init step per frame: 0 sets up layers, 1 the block table, 2
                            // loads the scene. The next frame goes to the default branch and marks
                            // the phase finished.
                            switch (loaderStep) {
                                case 0:
                                    initLayers();
                                    break;
                                case 1:
                                    allocateChunkCache();
                                    break;
                                case 2:
                                    loadPageChunks(2, 21);
                                    break;
                                default:
                                    loaderStep = -100;
                                    break;
                            }
                            loaderStep++;
                            if (!splashCanAdvance) {
                                splashCanAdvance = consumeEvent(4);
                            }
                            if (splashTime >= 3000 && splashCanAdvance && loaderStep < 0) {
                                finishSpritesOf(splashSprite, 0);
                                splashSprite = null;
                                System.gc();
                                splashTime = 0;
                                loaderStep = 0;
                                splashPhase = 2;
                                splashCanAdvance = false;
                                break;
                            }
                        } else if (splashPhase == 2 && splashTime >= 3000) {
                            // The splash sprites are released before the main load is queued, so
                            // their memory is free for it.
                            spriteImages[0] = null;
                            spriteImages[1] = null;
                            System.gc();
                            queueEvent(7, -1);
                            queueEvent(40, 1);
                            queueEvent(40, 2);
                            queueEvent(40, 3);
                            queueEvent(40, 4);
                            queueEvent(2, 10);
                            queueEvent(3, -1);
                            queueEvent(0, -1);
                            queueEvent(8, -1);
                            queueDefaultEvents();
                            queueEvent(48, -1);
                            queueEvent(13, -1);
                            queueEvent(14, -1);
                            queueEvent(12, -1);
                            byte[] chunk = readChunk(51);
                            DataInputStream stream;
                            short[] values = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(chunk)), 1);
                            for (int index = 0; index < values.length; index++) {
                                // Packs the array index into the high 16 bits and the value into
                                // the low 16 bits. For example, index 2 with value -1 becomes
                                // 0x2ffff.
                                queueEvent(5, index << 16 | values[index] & 0xffff);
                            }
                            queueEvent(47, 10);
                            queueEvent(4, -1);
                            queueEvent(1, -1);
                            queueEvent(49, -1);
                            queueEvent(6, -1);
                            queueEvent(44, -1);
                            loadScreenMode = 0;
                            switchState(6, false);
                            break;
                        }
                    } else if (phase == 3) {
                        // The background colour depends on the loader phase.
                        int color = 16317688;
                        if (splashPhase == 1) {
                            color = -2;
                        } else if (splashPhase == 2) {
                            color = 0;
                        }
                        screenGraphics.setColor(color);
                        screenGraphics.setClip(0, 0, 240, 380);
                        screenGraphics.fillRect(0, 0, 240, 380);
                        if (splashPhase == 2) {
                            drawImageById(5399, 0, 0, 240, 380, 2624);
                            break;
                        }
                    } else if (phase == 0) {
                        spriteCount = 0;
                        // Resets all 64 sprite slots and their order before anything is spawned.
                        for (short index = 0; index < 64; index++) {
                            spriteIds[index] = index;
                            spriteImages[index] = null;
                        }
                        loadPages(8);
                        drawSprite(splashSprite = loadSprite(47, 0, true, false), 0, 0);
                        spawnSprite(splashSprite, 0, 120 - (anchorBounds[2] >> 1), 190 - (anchorBounds[3] >> 1), 0, 0, 3, false, false, -1, -1, 260, 0);
                        loaderStep = 0;
                        splashTime = 0;
                        splashPhase = 0;
                        splashCanAdvance = false;
                        if (!softKeySpriteLoaded) {
                            // A failure to load this sprite is logged and the flag is still set,
                            // so the load is not attempted again.
                            try {
                                softKeySprite = loadSprite(49, 0, true, false);
                            } catch (Exception ex) {
                                System.out.println("-----------Error while loading virtualkeys...");
                            }
                            softKeySpriteLoaded = true;
                        }
                        if (!instructionSpriteLoaded) {
                            instructionSprite = loadSprite(50, 0, true, false);
                            instructionSpriteLoaded = true;
                            break;
                        }
                    } else {
                        if (phase == 1) {
                            pageData[8] = null;
                            fonts[1] = null;
                            System.gc();
                            break;
                        }
                        if (phase == 5 && splashSprite != null) {
                            setSpriteActive(findSprite(splashSprite, 0), true);
                        }
                    }
                    return;
                }
            case 5:
                handleMode(arg, event);
                return;
            case 6:
                handleLoading(arg, event);
                return;
            case 7:
                runScrollState(arg, event);
                return;
            case 8:
                runMenuState(arg, event);
                return;
            case 9:
                {
                    int phase = event;
                    if (event == 2) {
                        int key = 0;
                        if (isKeyPressed(393216)) {
                            key = 25;
                        } else if (isKeyPressed(65536)) {
                            key = 26;
                        } else if (isKeyPressed(1024)) {
                            key = 21;
                        } else if (isKeyPressed(4096)) {
                            key = 32;
                        } else if (isKeyPressed(2048)) {
                            key = 23;
                        } else if (isKeyPressed(8192)) {
                            key = 24;
                        } else if (isKeyPressed(4)) {
                            key = 21;
                        } else if (isKeyPressed(16)) {
                            key = 23;
                        } else if (isKeyPressed(32)) {
                            key = 25;
                            // This key also clears gameThread.
                            gameThread = null;
                        } else if (isKeyPressed(64)) {
                            key = 24;
                        } else if (isKeyPressed(256)) {
                            key = 32;
                        }
                        // Any exception from the input handler is swallowed, so a failing key
                        // press never ends the state step.
                        try {
                            if (InputHandler.processKey(key)) {
                                handleCommand(40, 1);
                            }
                            break;
                        } catch (Exception ex) {
                            break;
                        }
                    }
                    if (phase == 3) {
                        try {
                            InputHandler.paint(activeGraphics);
                            break;
                        } catch (Exception ex) {
                            break;
                        }
                    }
                    if (phase == 0) {
                        if (!rewardGiven) {
                            flagMask &= ~0x40;
                            loadPages(1);
                            saveRecord();
                        }
                        try {
                            // A text of length 2 is treated as missing, and the built-in fallback
                            // message is shown in its place.
                            if ((loadingMessage = new String(getTileData(5379))).length() == 2) {
                                InputHandler.showMessage("L\u00c4DT...", 0);
                                break;
                            }
                            InputHandler.showMessage(new String(getTileData(5379)), 0);
                        } catch (Exception ex) {
                            break;
                        }
                    } else if (phase != 1 && phase == 5) {
                        selectCell(0, 0);
                    }
                    return;
                }
            case 10:
                handleEvent(arg, event);
                break;
            case 11:
                updateState(arg, event);
                return;
            case 13:
                handleSelectorEvent(arg, event);
                return;
            case 14:
                onStateChange(event);
                return;
            case 15:
                processState(arg, event);
                return;
            case 16:
                handleState(event);
                return;
            case 17:
                {
                    int phase = event;
                    if (event == 2) {
                        actorTable[currentChapter][9].setAttribute(5, 5);
                        actorTable[currentChapter][10].setAttribute(5, 8);
                        // Event 20 closes the state. Holding left or the left box moves the count
                        // by -2, and right by +2. Each direction restarts both arrow actors with
                        // its own attributes.
                        if (consumeEvent(20)) {
                            popState();
                        } else if (!isKeyHeld(2064) && !isPointerDownInBox(200, 105, 13, 20)) {
                            if (isKeyHeld(8256) || isPointerDownInBox(220, 105, 13, 20)) {
                                actorTable[currentChapter][9].setAttribute(5, 6);
                                actorTable[currentChapter][9].resetFrame();
                                actorTable[currentChapter][10].setAttribute(5, 10);
                                actorTable[currentChapter][10].resetFrame();
                                shiftActorsX(2);
                            }
                        } else {
                            actorTable[currentChapter][9].setAttribute(5, 7);
                            actorTable[currentChapter][9].resetFrame();
                            actorTable[currentChapter][10].setAttribute(5, 9);
                            actorTable[currentChapter][10].resetFrame();
                            shiftActorsX(-2);
                        }
                        updateState();
                        checkArrowInput();
                        tickBlink();
                        updateHitTargets();
                        updateScripts();
                        break;
                    }
                    if (phase == 3) {
                        drawObjects(0);
                        updateArrowSlots();
                        if (layer10Shown) {
                            renderLayer(10, 0, 0);
                            paintBars();
                        }
                        updateSceneInput();
                        break;
                    }
                    if (phase == 0) {
                        // As in states 15 and 16, the location is kept for phase 1 to restore.
                        returnStage = currentStage;
                        dataPos = stateParamOffsets[stateTop];
                        currentStage = readBigEndianInt(stateParams, dataPos);
                        dataPos += 4;
                        actorTable[currentChapter][9].setAttribute(6, 0);
                        actorTable[currentChapter][10].setAttribute(6, 0);
                        cursorIndex = -1;
                        break;
                    }
                    if (phase == 1) {
                        currentStage = returnStage;
                        confirmShown = false;
                        break;
                    }
                    if (phase == 5) {
                        setCamera(0, 43, 240, 256);
                        resetNodes();
                        relayoutNodes();
                        startScroll(animations[currentChapter].getStat(4), animations[currentChapter].getStat(5));
                        flags = 0x460 | flags & 0xf000;
                        scrollStart = 0;
                        scrollEnd = mapPixelWidth;
                        beginScroll(210, 130);
                        lockInput();
                        layer11Shown = true;
                        layer10Shown = true;
                        applyMenuSelection(5897, 5, animations[currentChapter].getStat(8), animations[currentChapter].getStat(9));
                        actorTable[currentChapter][9].setAttribute(6, 6);
                        actorTable[currentChapter][10].setAttribute(6, 6);
                        selectCell(animations[currentChapter].getStat(10), animations[currentChapter].getStat(11));
                        break;
                    }
                    if (phase == 4) {
                        confirmShown = false;
                        actorTable[currentChapter][9].setAttribute(6, 0);
                        actorTable[currentChapter][10].setAttribute(6, 0);
                    }
                    return;
                }
            case 18:
                {
                    int phase = event;
                    System.out.println("isYesSelected: ");
                    if (phase == 2) {
                        if (isPointerDownInBox(0, 180, 240, 25)) {
                            instance.keyPressed(-1);
                        }
                        if (isPointerDownInBox(0, 209, 240, 25)) {
                            instance.keyPressed(-2);
                        }
                        // A tap released on the row that is already selected confirms it by
                        // sending key -5.
                        if (isPointerInBox(0, 180, 240, 25, false) && yesHighlighted) {
                            instance.keyPressed(-5);
                        } else if (isPointerInBox(0, 209, 240, 25, false) && !yesHighlighted) {
                            instance.keyPressed(-5);
                        }
                        // defaultIndex packs the menu state. The low 2 bits are the highlighted
                        // row (1 for yes), and bit 2 (value 4) means the menu is shown. For
                        // example, 5 is the menu shown with yes highlighted.
                        if (!isKeyPressed(1028) && !isPointerDownInBox(0, 158, 240, 14) && !isDraggedInBox(0, 158, 240, 14) || (defaultIndex & 3) != 0) {
                            if (!isKeyPressed(4352) && !isPointerDownInBox(0, 178, 240, 14) && !isDraggedInBox(0, 178, 240, 14) || (defaultIndex & 3) != 1) {
                                if (isKeyPressed(393248) || isTapInBox(0, 350, 60, 30) && leftSoftKeyItem != 0) {
                                    confirmArmed = true;
                                }
                            } else {
                                defaultIndex = 4;
                                yesHighlighted = false;
                            }
                        } else {
                            defaultIndex = 5;
                            yesHighlighted = true;
                        }
                        // After a confirm the choice blinks, toggling on every second frame for 10
                        // frames. It is then applied: sound is enabled only when yes was
                        // highlighted, 1 is written to the next state's block, and the game
                        // switches to state 8.
                        if (confirmArmed && confirmBlinkTicks <= 10) {
                            if (confirmBlinkTicks++ % 2 != 0) {
                                confirmBlinkOn = !confirmBlinkOn;
                                break;
                            }
                        } else if (confirmBlinkTicks > 10) {
                            confirmBlinkOn = false;
                            confirmArmed = false;
                            confirmBlinkTicks = 0;
                            lastTapConsumedTime = System.currentTimeMillis();
                            clearPointerDown();
                            SoundServer.soundEnabled = (defaultIndex & 3) == 1;
                            defaultIndex = 0;
                            dataPos = stateParamOffsets[stateTop + 1];
                            writeBigEndianInt(stateParams, dataPos, 1);
                            dataPos += 4;
                            switchState(8, false);
                            break;
                        }
                    } else if (phase == 3) {
                        // Paints only while bit 2 of defaultIndex is set. The highlighted row gets
                        // the gradient, and the other row blinks during confirmation.
                        if (defaultIndex >> 2 == 1) {
                            screenGraphics.setColor(expandColor(0));
                            screenGraphics.setClip(0, 0, 240, 380);
                            screenGraphics.fillRect(0, 0, 240, 380);
                            if ((defaultIndex & 3) == 1) {
                                drawGradient(0, 213, 240, 14, 3811, 3954, false, true);
                                activeGraphics.setColor(0);
                                activeGraphics.drawLine(0, 213, 240, 213);
                                activeGraphics.drawLine(0, 213, 0, 227);
                                activeGraphics.setColor(16777215);
                                activeGraphics.drawLine(0, 227, 240, 227);
                                activeGraphics.drawLine(239, 213, 239, 227);
                                if (!confirmBlinkOn) {
                                    drawGradient(0, 189, 240, 14, 3954, 3954, false, true);
                                    activeGraphics.setColor(0);
                                    activeGraphics.drawLine(0, 189, 240, 189);
                                    activeGraphics.drawLine(0, 189, 0, 203);
                                    activeGraphics.setColor(16777215);
                                    activeGraphics.drawLine(0, 203, 240, 203);
                                    activeGraphics.drawLine(239, 189, 239, 203);
                                }
                                blinkNavigationArrows(135, 191, 97, 191, 0);
                            } else {
                                drawGradient(0, 189, 240, 14, 3811, 3954, false, true);
                                activeGraphics.setColor(0);
                                activeGraphics.drawLine(0, 189, 240, 189);
                                activeGraphics.drawLine(0, 189, 0, 203);
                                activeGraphics.setColor(16777215);
                                activeGraphics.drawLine(0, 203, 240, 203);
                                activeGraphics.drawLine(239, 189, 239, 203);
                                if (!confirmBlinkOn) {
                                    drawGradient(0, 213, 240, 14, 3954, 3954, false, true);
                                    activeGraphics.setColor(0);
                                    activeGraphics.drawLine(0, 213, 240, 213);
                                    activeGraphics.drawLine(0, 213, 0, 227);
                                    activeGraphics.setColor(16777215);
                                    activeGraphics.drawLine(0, 227, 240, 227);
                                    activeGraphics.drawLine(239, 213, 239, 227);
                                }
                                blinkNavigationArrows(135, 215, 97, 215, 0);
                            }
                            fonts[1].drawText(screenGraphics, getTileData(5376), 120, 157, Graphics.HCENTER | Graphics.VCENTER);
                            fonts[1].drawText(screenGraphics, getTileData(4361), 120, 195, Graphics.HCENTER | Graphics.VCENTER);
                            fonts[1].drawText(screenGraphics, getTileData(4356), 120, 219, Graphics.HCENTER | Graphics.VCENTER);
                            softKeysDirty = true;
                            break;
                        }
                    } else if (phase == 5) {
                        selectCell(0, 0);
                        setSpriteFrame(fonts[0], 0);
                        fontPalette = (byte) fonts[0].getPalette();
                        // The menu opens shown (bit 4) with the current sound setting
                        // pre-selected.
                        defaultIndex = (byte) ((SoundServer.soundEnabled ? 1 : 0) | 4);
                    }
                    return;
                }
            case 21:
                {
                    int phase = event;
                    if (event == 2) {
                        // Any confirm key or tap anywhere turns sound on and moves to state 8.
                        if (isKeyPressed(-5) || isTapInBox(0, 0, 240, 380)) {
                            System.out.println("State.AskSound 1111111111");
                            defaultIndex = 5;
                            yesHighlighted = true;
                            SoundServer.soundEnabled = (defaultIndex & 3) == 1;
                            System.out.println("State.AskSound000000000000");
                            switchState(8, false);
                            break;
                        }
                    } else if (phase == 3) {
                        System.out.println("drawwwwwwwwwwwwwwwww");
                        if (instructionSpriteLoaded) {
                            screenGraphics.setClip(0, 0, 240, 380);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 380);
                            try {
                                if (instructionSpriteId == -1) {
                                    instructionSpriteId = spawnSprite(instructionSprite, 0, 0, 0, 0, 0, 2, false, false, -1, -1, 0, 0);
                                }
                                int[] instructionSpriteInfo = new int[4];
                                instructionSprite.getFrameBounds(instructionSpriteInfo, 0, 0, 0, 0, 0, 0);
                                // The frame bounds come back scaled by 256, so width and height
                                // are shifted down 8 bits. The image is then centred with (240 -
                                // width) >> 1.
                                instructionSpriteInfo[2] >>= 8;
                                instructionSpriteInfo[3] >>= 8;
                                setSpritePosition(instructionSpriteId, 240 - instructionSpriteInfo[2] >> 1, 5);
                                setSpriteActive(instructionSpriteId, true);
                                drawImageById(5403, 0, instructionSpriteInfo[3] + 10, 240, 40, 2624);
                                drawImageById(5404, 0, instructionSpriteInfo[3] + 60, 240, 40, 2624);
                                drawObject(13, 12, false);
                            } catch (Exception ex) {
                                System.out.println(new StringBuffer()
                                        .append("-----------Error while drawing instruction...").append(ex.getMessage())
                                        .toString());
                            }
                            softKeysDirty = true;
                            break;
                        }
                    } else {
                        if (phase == 0) {
                            showCell(13, 12);
                            showCell(13, 11);
                            active = true;
                            break;
                        }
                        if (phase == 1) {
                            // Releases the instruction sprite and drops instructionSprite. After this,
                            // instructionSpriteLoaded is still true while instructionSprite is null, so phase
                            // 3 must not run again without reloading.
                            if (instructionSpriteId != -1) {
                                markSpriteDone(instructionSpriteId);
                                clearSpriteHold(instructionSpriteId);
                                instructionSpriteId = -1;
                            }
                            finishSpritesOf(instructionSprite, 0);
                            instructionSprite.release();
                            instructionSprite = null;
                            System.gc();
                        }
                    }
                    return;
                }
            default:
                break;
        }
    }


    public static void sendMessage(int index, int message) {
        activeGraphics = screenGraphics;

        // the high bit of a screen state marks a screen that has already been set up
        if(message != 3 || (screenStates[stateTop] & 0x8000_0000) != 0) {
            if(message == 2 && (screenStates[stateTop] & 0x8000_0000) == 0) {
                screenStates[stateTop] |= 0x8000_0000;
                sendMessage(index, 5);
            }

            // Messages 0 and 4 on screen states 1 or 2, or key 393248, reset the dialog state and
            // hide the hints.
            if(((message == 0 || message == 4) && ((screenStates[stateTop] & 0x7fff_ffff) == 1 || (screenStates[stateTop] & 0x7fff_ffff) == 2)) || isKeyPressed(393248)) {
                System.out.println("Alex: 200");
                hintIdleTime = 0;
                hintsShown = false;
            }

            // The screen state is handled before the generic message handling below; the high bit
            // is masked off here.
            handleState(screenStates[stateTop] & 0x7fff_ffff, index, message);
            switch(message) {
                case 1:
                    stackScreens[index] = -1;
                    break;
                case 2: {
                    int item = -1;
                    pickItem: {
                        // Key 65536 or a tap in the right soft key box picks the right soft-key item, but
                        // only when one is set; otherwise key 131072 or a tap in the left box
                        // picks the left soft-key item.
                        if(!isKeyPressed(65536) && !isTapInBox(180, 350, 60, 30) || rightSoftKeyItem == -1) {
                            if(!isKeyPressed(131072)) {
                                if(!isTapInBox(0, 350, 60, 30)) {
                                    break pickItem;
                                }
                            }
                            if(leftSoftKeyItem != 0) {
                                System.out.println("Alex: 15");
                                item = leftSoftKeyItem;
                                cardListRow = 0;
                                mainMenuRow = 0;
                                holdTicks3 = 0;
                            }
                        } else {
                            System.out.println("Alex: 14");
                            item = rightSoftKeyItem;
                            cardListRow = 0;
                            mainMenuRow = 0;
                        }
                    }

                    // itemLinks holds three shorts per item: an unread value, the action to run,
                    // and a sound selector where 0 plays 118 and 1 plays 117.
                    if(item != -1) {
                        handleCommand(itemLinks[item * 3 + 1], 0);
                        if(itemLinks[item * 3 + 2] == 0) {
                            SoundServer.playSound(118);
                        }
                        if(itemLinks[item * 3 + 2] == 1) {
                            SoundServer.playSound(117);
                        }
                    }

                    // Once the shake runs past its length the offsets go back to zero and event
                    // 268 is posted; a step of -1 means no shake is running.
                    if(shakeStep > shakeLength) {
                        shakeStep = -1;
                        shakeOffsetX = 0;
                        shakeOffsetY = 0;
                        addEvent(268);
                    }

                    // shake: the offsets shrink while the step runs towards the length
                    if(shakeStep >= 0) {
                        // The shake amplitude falls linearly to zero: with a length of 30, step 0
                        // gives 3 and step 20 gives 1 (10 * 3 / 30).
                        shakeOffsetX = (shakeLength - shakeStep) * 3 / shakeLength;
                        // The sign flips every few steps: step * 12 / 30 goes up by one about
                        // every 2.5 steps, so the direction alternates at that rate.
                        shakeOffsetX *= ((shakeStep * 12 / 30 % 2 == 0) ? 1 : -1);
                        // The x amplitude is twice the remaining fraction, because << 1 doubles
                        // the remaining steps, e.g. 30 steps left of 30 gives 2.
                        shakeOffsetY = (shakeLength - shakeStep << 1) / shakeLength;
                        shakeOffsetY *= ((shakeStep * 12 / 30 % 2 == 0) ? 1 : -1);
                        shakeStep++;
                    }

                    if(panelShakeStep > panelShakeLength) {
                        resetMenu();
                    }

                    // panelShakeLength must not be zero while this runs, and panelShakeRange must stay
                    // non-zero because the modulo below would throw on zero.
                    if(panelShakeStep >= 0) {
                        // Both panel shake offsets are derived from the same slowed step counter (step
                        // * 12 / 30) and cycle through small values.
                        panelShakeX = panelShakeStep * 12 / 30 % (panelShakeRange + 1);
                        panelShakeY = (panelShakeStep * 12 / 30 + 1) % panelShakeRange;
                        panelShakeStep++;
                    }

                    // each bar uses six entries: x steps, y steps, current step, x distance, y distance, unused
                    int offset = 0;

                    // Two bars of six entries each fill the first twelve entries of barStates; the
                    // loop ends on the offset, not on the bar index.
                    for(int bar = 0; offset < 12; ++bar) {
                        // A bar whose x distance slot holds 666 is finished and is neither moved
                        // nor stepped.
                        if(barStates[offset + 3] != 666) {
                            if(barStates[offset + 2] < barStates[offset]) {
                                // Each bar moves its x distance in barStates[offset] equal steps
                                // of distance / steps, e.g. 100 over 3 steps adds 33 per step.
                                barRects[offset + 3] += barStates[offset + 3] / barStates[offset];
                                if(barStates[offset + 2] + 1 == barStates[offset]) {
                                    // On the last x step the remainder is added as well, so 100
                                    // over 3 steps lands on exactly 100 (33 + 33 + 34) and no
                                    // rounding is lost.
                                    barRects[offset + 3] += barStates[offset + 3] % barStates[offset];
                                }
                            }

                            if(barStates[offset + 2] < barStates[offset + 1]) {
                                // The y distance is split the same way over barStates[offset + 1]
                                // steps; a step count of zero would throw here, so both counts
                                // must be positive while a bar is live.
                                barRects[offset + 4] += barStates[offset + 4] / barStates[offset + 1];
                                if(barStates[offset + 2] + 1 == barStates[offset + 1]) {
                                    // The y remainder is added on the final y step, so the bar
                                    // ends on the exact distance.
                                    barRects[offset + 4] += barStates[offset + 4] % barStates[offset + 1];
                                }

                                if(barStates[offset + 4] < 0) {
                                    screenRedrawFlags[11] |= 1;
                                    screenRedrawFlags[10] |= 1;
                                }
                            }

                            // A bar finishes only when the current step has reached both its x and
                            // y step counts, so x and y may use different step counts.
                            if(barStates[offset + 2] >= barStates[offset] && barStates[offset + 2] >= barStates[offset + 1]) {
                                // The event id is 256 | (7 + bar), since + binds tighter than |:
                                // bar 0 posts 263 and bar 1 posts 264.
                                addEvent(256 | 7 + bar);
                                // 666 in the x distance slot marks the bar as finished; the check
                                // at the top of the loop then skips it on later ticks.
                                barStates[offset + 3] = 666;
                            }

                            ++barStates[offset + 2];
                        }

                        offset += 6;
                    }

                    if(!inGameMenuOpen) {
                        tickerTicks += 6;
                        if(tickerTicks > 1000000) {
                            tickerTicks = 0;
                        }
                    }

                    if(!inGameMenuOpen) {
                        int i = 0;

                        // i advances only when the sprite at i is kept; after a swap the sprite
                        // moved into slot i is checked next.
                        while(i < spriteCount) {
                            short id = spriteIds[i];
                            if((spriteFlags[id] & 16) != 0) {
                                // swap the removed sprite behind the active ones
                                if(spriteCount > 0) {
                                    --spriteCount;
                                    short removed = spriteIds[i];
                                    spriteIds[i] = spriteIds[spriteCount];
                                    spriteIds[spriteCount] = removed;
                                    // The removed id loses its sprite, so it neither draws nor
                                    // animates until it is spawned again.
                                    spriteImages[removed] = null;
                                }
                            } else {
                                ++i;
                            }
                        }

                        for(int slot = 0; slot < spriteCount; ++slot) {
                            short id = spriteIds[slot];
                            if(id >= 0) {
                                // Flag 4 holds a sprite on its last frame, so a held sprite is
                                // skipped entirely.
                                if((spriteFlags[id] & 4) == 0) {
                                    boolean finished = (spriteFlags[id] & 8) != 0;
                                    // A sprite flagged 8 (finished) is also given flag 16 and is
                                    // removed on the next tick.
                                    if(finished) {
                                        spriteFlags[id] |= 16;
                                    }

                                    Sprite sprite;
                                    if((sprite = spriteImages[id]) != null && !finished) {
                                        // The loop runs exactly once per tick; it advances one
                                        // animation step.
                                        for(int step = 1; step > 0; --step) {
                                            byte timer = --spriteTimer[id];
                                            // The frame moves on only when its timer, counted down
                                            // each tick, reaches zero or below.
                                            if(timer <= 0) {
                                                int frame = spriteAnimFrame[id] + 1;
                                                byte anim = spriteAnims[id];
                                                int frameCount = sprite.getFrameCount(anim);
                                                // Flag 32 is set whenever frame or animation state
                                                // changes.
                                                spriteFlags[id] |= 32;
                                                if(frame >= frameCount) {
                                                    // Loop type 1 plays once and then chains to the
                                                    // queued next animation, or finishes if none is
                                                    // queued; type 2 loops; type 3 holds the last frame.
                                                    switch(spriteLoopType[id]) {
                                                        case 1:
                                                            if(nextAnim[id] != -1) {
                                                                byte next = spriteAnims[id] = nextAnim[id];
                                                                spriteLoopType[id] = nextLoopType[id];
                                                                // The queued animation is used once; -1 means no
                                                                // animation is queued.
                                                                nextAnim[id] = -1;
                                                                frame = 0;
                                                                spriteTimer[id] = (byte)sprite.getFrameDuration(next, 0);
                                                                break;
                                                            }
                                                            spriteFlags[id] |= 8;
                                                            // The animEndEvent value is posted as an event when
                                                            // the animation ends, wraps or holds.
                                                            addEvent(animEndEvent[id]);
                                                            break;
                                                        case 2:
                                                            frame = 0;
                                                            spriteTimer[id] = (byte)sprite.getFrameDuration(anim, 0);
                                                            addEvent(animEndEvent[id]);
                                                            break;
                                                        case 3:
                                                            frame = frameCount - 1;
                                                            spriteTimer[id] = (byte)sprite.getFrameDuration(anim, frame);
                                                            spriteFlags[id] |= 4;
                                                            addEvent(animEndEvent[id]);
                                                            break;
                                                        default:
                                                            break;
                                                    }

                                                    spriteAnimFrame[id] = (byte)frame;
                                                } else {
                                                    // Each frame takes five bytes in frameData, and the
                                                    // fifth byte holds per-frame flags: 16 posts the hit
                                                    // effect and 32 posts the end effect.
                                                    byte frameFlags = sprite.frameData[(sprite.animStart[anim] + frame) * 5 + 4];
                                                    if((frameFlags & 16) != 0) {
                                                        addEvent(effectOnHit[id]);
                                                    }

                                                    if((frameFlags & 32) != 0) {
                                                        addEvent(effectOnEnd[id]);
                                                    }

                                                    spriteAnimFrame[id] = (byte)frame;
                                                    spriteTimer[id] = (byte)sprite.getFrameDuration(anim, frame);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if(fullRedrawTicks > 0) {
                        --fullRedrawTicks;
                        markAllDirty(index);
                    }

                    if(titleSoundWait > 0) {
                        // The remaining count goes down by the frameTimeMs, at most 75 per tick; while
                        // it stays positive this tick ends here.
                        titleSoundWait -= Math.min(frameTimeMs, 75);
                        return;
                    }
                    break;
                }
                case 3: {
                    paintBars();
                    int group = 2;

                    // Group 1 is drawn before group 0, so group 0 sprites paint on top.
                    while(group > 0) {
                        group--;

                        for(int slot = 0; slot < spriteCount; ++slot) {
                            short id = spriteIds[slot];
                            if(spriteGroup[id] == group) {
                                Sprite sprite;
                                // Only sprites that have a sprite, are not finished (flag 8) and
                                // are active (flag 64) are drawn; the rest get empty bounds.
                                if((sprite = spriteImages[id]) != null && (spriteFlags[id] & 8) == 0 && (spriteFlags[id] & 64) != 0) {
                                    byte palette = spritePalettes[id];
                                    int oldPalette = sprite.getPalette();
                                    sprite.setPalette(palette);
                                    clipTo(screenGraphics, spriteLayer[id]);
                                    sprite.paintAnimationFrame(screenGraphics, spriteAnims[id], spriteAnimFrame[id], spritePosX[id], spritePosY[id], spriteAlpha[id], 0, 0);
                                    // The sprite's previous palette is put back, since the Sprite
                                    // object can be shared by several ids with different palettes.
                                    if(palette != oldPalette) {
                                        sprite.setPalette(oldPalette);
                                    }

                                    prevX[id] = spritePosX[id];
                                    prevY[id] = spritePosY[id];
                                    sprite.getFrameBounds(tmpBounds, spriteAnims[id], spriteAnimFrame[id], 0, 0, 0, 0, 0);
                                    // Frame bounds come in 8-bit fixed point, so >> 8 turns them
                                    // into pixels before the sprite position is added.
                                    spriteBoundsX[id] = (short)(spritePosX[id] + (tmpBounds[0] >> 8));
                                    spriteBoundsY[id] = (short)(spritePosY[id] + (tmpBounds[1] >> 8));
                                    // spriteBoundsWidth and spriteBoundsHeight hold width and height, not right and
                                    // bottom edges; since - binds tighter than >>, the difference
                                    // is taken first and then shifted.
                                    spriteBoundsWidth[id] = (short)(tmpBounds[2] - tmpBounds[0] >> 8);
                                    spriteBoundsHeight[id] = (short)(tmpBounds[3] - tmpBounds[1] >> 8);
                                } else {
                                    spriteBoundsX[id] = 0;
                                    spriteBoundsY[id] = 0;
                                    spriteBoundsWidth[id] = 0;
                                    spriteBoundsHeight[id] = 0;
                                }
                            }
                        }
                    }

                    if(softKeysDirty) {
                        // Hover items 8, 9 and 10 draw the image cursor instead of the two soft
                        // key labels.
                        if(rightSoftKeyItem != 8 && rightSoftKeyItem != 10 && rightSoftKeyItem != 9) {
                            try {
                                screenGraphics.setClip(0, 356, 240, 24);
                                if(leftLabel != null) {
                                    if(!isPointerDownInBox(0, 356, 60, 24) && !isDraggedInBox(0, 356, 60, 24)) {
                                        softKeySprite.paintFrame(screenGraphics, 18, 30, 356, 20, 0, 0);
                                    } else {
                                        softKeySprite.paintFrame(screenGraphics, 16, 30, 356, 20, 0, 0);
                                    }

                                    fonts[0].setPalette(2);
                                    fonts[0].drawText(screenGraphics, leftLabel, 28, 370, Graphics.HCENTER | Graphics.BOTTOM);
                                    // The font palette is set back to the fontPalette value after each
                                    // label, since the shared font is used by other drawing.
                                    fonts[0].setPalette(fontPalette);
                                }

                                if(rightLabel != null) {
                                    if(!isPointerDownInBox(185, 356, 55, 24) && !isDraggedInBox(185, 356, 55, 24)) {
                                        softKeySprite.paintFrame(screenGraphics, 19, 213, 356, 20, 0, 0);
                                    } else {
                                        softKeySprite.paintFrame(screenGraphics, 17, 213, 356, 20, 0, 0);
                                    }

                                    fonts[0].setPalette(2);
                                    fonts[0].drawText(screenGraphics, rightLabel, 213, 370, Graphics.HCENTER | Graphics.BOTTOM);
                                    fonts[0].setPalette(fontPalette);
                                }
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }

                            softKeysDirty = false;
                            return;
                        }

                        // The image is loaded on first use; if loading fails it stays null and
                        // drawing is skipped, so loading is tried again on the next redraw.
                        if (menuButtonImage == null) {
                            try {
                                menuButtonImage = Image.createImage("/igm_1.png");
                            } catch(Exception ignored) {}
                        }
                        if (menuButtonImage != null) {
                            try {
                                if(!isPointerDownInBox(179, 350, 61, 32) && !isDraggedInBox(179, 350, 61, 32)) {
                                    screenGraphics.drawRegion(menuButtonImage, 2, 0, 40, 42, 0, 200, 342, 0);
                                } else {
                                    screenGraphics.drawRegion(menuButtonImage, 54, 0, 40, 42, 0, 202, 341, 0);
                                }
                            } catch(Exception ignored) {}
                        }

                        softKeysDirty = false;
                        return;
                    }
                    break;
                }
                case 4:
                    // The page's cursor index is saved here so message 7 can put it back.
                    savedSelectedEntry[activePage] = selectedEntry[activePage];
                    resetKeys();
                    setSpriteActive(buttonMenuX, false);
                    setSpriteActive(bottomArrow, false);
                    setSpriteActive(pageLeftArrow, false);
                    setSpriteActive(pageRightArrow, false);
                    setSpriteActive(pageLeftArrowPressed, false);
                    setSpriteActive(pageRightArrowPressed, false);
                    setSpriteActive(itemLeftArrow, false);
                    setSpriteActive(itemRightArrow, false);
                    setSpriteActive(listUpArrow, false);
                    setSpriteActive(listDownArrow, false);
                    setSpriteActive(scrollUpArrow, false);
                    setSpriteActive(scrollDownArrow, false);
                    if(lastSoundId != -1) {
                        markSpriteDone(lastSoundId);
                        clearSpriteHold(lastSoundId);
                        lastSoundId = -1;
                        return;
                    }
                    break;
                case 5:
                    markAllDirty(index);
                    resetKeys();
                    return;
                case 6:
                    // Message 6 runs the message 4 teardown first and then stops all sounds.
                    sendMessage(index, 4);
                    SoundServer.stopAll();
                    return;
                case 7:
                    // Message 7 runs setup (message 5) first and then puts back the cursor index
                    // saved by message 4.
                    sendMessage(index, 5);
                    selectedEntry[activePage] = savedSelectedEntry[activePage];
                    cardListRow = 0;
                    if((screenStates[stateTop] & 0x7fff_ffff) != 3 && (screenStates[stateTop] & 0x7fff_ffff) != 6 && (screenStates[stateTop] & 0x7fff_ffff) != 11 && (screenStates[stateTop] & 0x7fff_ffff) != 10 && (screenStates[stateTop] & 0x7fff_ffff) != 7 && (screenStates[stateTop] & 0x7fff_ffff) != 1 && (screenStates[stateTop] & 0x7fff_ffff) != 14 && (screenStates[stateTop] & 0x7fff_ffff) != 8 && (screenStates[stateTop] & 0x7fff_ffff) != 18 && (screenStates[stateTop] & 0x7fff_ffff) != 21 && (screenStates[stateTop] & 0x7fff_ffff) != 9 && (screenStates[stateTop] & 0x7fff_ffff) != 13 && barStates[5] != 2) {
                        if(pendingTarget != -1) {
                            handleCommand(12, 0);
                        } else if(currentStage == 1) {
                            handleCommand(23, 0);
                        } else if(currentStage != -1) {
                            handleCommand(22, 0);
                        }
                    }

                    if(bonusA) {
                        System.out.println("Playing m_title_sound");
                        titleSoundWait = 1000;
                    } else if((screenStates[stateTop] & 0x7fff_ffff) != 6 && !inGameMenuOpen && !exitRequested2 && animations != null && currentChapter < animations.length && animations[currentChapter] != null && animations[currentChapter].getStat(12) != -1) {
                        System.out.println("PLAY_SOUND_LOOPED 000000000");
                        SoundServer.stopAll();
                        SoundServer.playSoundLooped(animations[currentChapter].getStat(12), -1);
                        chapterMusicPending = false;
                    }

                    // The next four ticks of message 2 each mark everything dirty.
                    fullRedrawTicks = 4;
                    // Screen state 10 also gets one update and one paint right away.
                    if((screenStates[stateTop] & 0x7fff_ffff) == 10) {
                        sendMessage(index, 2);
                        sendMessage(index, 3);
                        return;
                    }
                    break;
                default:
                    break;
            }

        }
    }

    private static short spawnSprite(Sprite sprite, int palette, int x, int y, int anim, int group, int loopType, boolean flagA, boolean flagB, int nextAnimId, int nextLoop, int sound, int alpha) {
        // At most 64 sprites can be live; -1 is returned when all slots are taken, and every
        // helper taking an id ignores a negative one.
        if(spriteCount >= 64) {
            return -1;
        } else {
            // The next free id is the one stored just past the live count, left there by removal.
            short id = spriteIds[spriteCount];
            ++spriteCount;
            prevX[id] = 0;
            prevY[id] = 0;
            spriteBoundsX[id] = 0;
            spriteBoundsY[id] = 0;
            spriteBoundsWidth[id] = 0;
            spriteBoundsHeight[id] = 0;
            effectOnHit[id] = 0;
            effectOnEnd[id] = 0;
            spriteFlags[id] = 0;
            spriteAlpha[id] = 0;
            // flagB, nextAnimId and nextLoop are not passed on here: the sprite always starts with
            // flag 2 clear and no queued animation.
            initSprite(id, sprite, palette, x, y, anim, group, loopType, flagA, false, -1, -1, sound, alpha);
            return id;
        }
    }

    private static void initSprite(short id, Sprite sprite, int palette, int x, int y, int anim, int group, int loopType, boolean flagA, boolean flagB, int nextAnimId, int nextLoop, int sound, int alpha) {
        if(id < 0) {
            return;
        }
        spriteImages[id] = sprite;
        spritePalettes[id] = (byte)palette;
        spritePosX[id] = (short)x;
        spritePosY[id] = (short)y;
        spriteAlpha[id] = (byte)alpha;
        setSpriteFrame(id, anim, 0);
        spriteGroup[id] = (byte)group;
        spriteLoopType[id] = (byte)loopType;
        // Flags are ORed in, so bits already set on the id are kept; spawnSprite clears them
        // first.
        spriteFlags[id] |= flagA ? 1 : 0;
        spriteFlags[id] |= flagB ? 2 : 0;
        spriteFlags[id] |= 64;
        nextAnim[id] = (byte)nextAnimId;
        nextLoopType[id] = (byte)nextLoop;
        animEndEvent[id] = (short)sound;
        setSpriteLayer(id, 0);
    }

    private static void setSpriteActive(short id, boolean active) {
        if(id < 0) {
            return;
        }
        if(active) {
            spriteFlags[id] |= 64;
        } else {
            spriteFlags[id] &= ~64;
        }

        spriteFlags[id] |= 32;
    }

    private static void setSpriteFrame(short id, int anim, int frame) {
        if(id < 0) {
            return;
        }
        spriteAnims[id] = (byte)anim;
        spriteAnimFrame[id] = (byte)frame;
        // The timer is zero when no sprite is attached, so the next tick moves the frame on right
        // away.
        spriteTimer[id] = 0;
        if(spriteImages[id] != null) {
            spriteTimer[id] = (byte)spriteImages[id].getFrameDuration(anim, frame);
        }

        spriteFlags[id] |= 32;
    }

    private static void markSpriteDone(short id) {
        if(id < 0) {
            return;
        }
        spriteFlags[id] |= 8;
    }

    private static void clearSpriteHold(short id) {
        if(id < 0) {
            return;
        }
        spriteFlags[id] &= ~4;
    }

    private static void setSpritePosition(short id, int x, int y) {
        if(id < 0) {
            return;
        }
        spritePosX[id] = (short)x;
        spritePosY[id] = (short)y;
    }

    private static short findSprite(Sprite sprite, int unused) {
        for(int slot = 0; slot < spriteCount; ++slot) {
            short id = spriteIds[slot];
            // Only sprites still in animation state 0 match.
            if(spriteImages[id] == sprite && spriteAnims[id] == 0) {
                return id;
            }
        }

        return -1;
    }

    private static void finishSpritesOf(Sprite sprite, int unused) {
        for(int slot = 0; slot < spriteCount; ++slot) {
            short id = spriteIds[slot];
            if(spriteImages[id] == sprite && spriteAnims[id] == 0) {
                spriteFlags[id] |= 8;
            }
        }

    }

    private static void setSpriteLayer(short id, int layer) {
        if(id < 0) {
            return;
        }
        spriteLayer[id] = (byte)layer;
    }

    private static void rewindPath(int map) {
        byte[][] scripts = mapScripts[map];
        for(int i = 0; i < scripts.length; ++i) {
            byte[] script = scripts[i];
            // the last two bytes of each script hold a little-endian 16-bit value
            scriptOffsets[map][i] = (script[script.length - 2] & 0xff) + (script[script.length - 1] << 8 & 0xff00);
        }

    }

    private static void skipPendingPaths() {
        skippingPaths = true;

        // updateScripts is called until no path is pending; it has to move pending paths out of
        // state >= 0 or this loop never ends.
        while(hasPendingPaths()) {
            skippingPaths = true;
            updateScripts();
        }

        // Paths still pending are then finished directly.
        if(mapScripts != null) {
            for(int path = 0; path < pathIds.length; ++path) {
                if(pathState[path] >= 0) {
                    finishPath(path);
                }
            }
        }

    }

    private static void startPath(int path) {
        if(path < 0) {
            return;
        }
        requestedStage = currentStage;
        // A state of 0 or more marks a path as pending; finishPath sets it to -2.
        pathState[path] = 0;
        skippingPaths = false;
    }

    private static void finishPath(int path) {
        // The path is recorded for the stage captured when it was requested, not for the current
        // stage.
        playedPaths[requestedStage][path] = 1;
        pathState[path] = -2;
        if(queuedPath == -1) {
            skippingPaths = false;
        }

        finishPendingAction();
        if(actorTable != null && actorTable[currentChapter] != null) {
            // The current stage is switched to the requested stage only for the rebuild and save,
            // then restored.
            int savedPlayer = currentStage;
            currentStage = requestedStage;
            saveCurrentSections();
            if(cursorAnimA != 1) {
                saveRecord();
            }

            currentStage = savedPlayer;
        }

    }

    static int findPathIndex(int pathId) {
        for(int i = 0; i < pathIds.length; ++i) {
            if(pathIds[i] == pathId) {
                return i;
            }
        }

        return -1;
    }

    static boolean hasPendingPaths() {
        if(pathState != null) {
            for(int i = 0; i < pathState.length; ++i) {
                if(pathState[i] >= 0) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isPathReady(int path) {
        if(path <= -1) {
            return false;
        } else {
            return pathState != null && path < pathState.length && pathState[path] >= 0;
        }
    }

    static boolean canProcessPaths() {
        // Nothing is processed while scriptsHalted is set.
        return scriptsHalted?false:hasPendingPaths();
    }

    private static void finishPendingAction() {
        scriptWaitAction = -1;
        scriptWaitArg = -1;
        // scriptWaitAction was just set to -1, so scriptsHalted is always reset here.
        if(scriptWaitAction == -1) {
            scriptsHalted = false;
        }

    }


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
        if (scriptWaitAction != -1) {
            int actionArg = GameCanvas.scriptWaitArg;
            int eventId = -1;
            // Cases that only set eventId are finished once startEvent accepts that event; while
            // skipping, the event is also queued so it is not lost.
            switch (scriptWaitAction) {
                case 0:
                    if (isDialogClosed()) {
                        finishPendingAction();
                    }
                    break;
                case 1:
                    eventId = 17;
                    if (indexOfEvent(17) >= 0) {
                        setPage(lastLevelA, 0);
                        break;
                    }
                    setPage(lastLevelA, 14);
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
                    if (waitTimer == -1) {
                        waitTimer = 0;
                        break;
                    }
                    // frameTime is added each frame until the accumulated time reaches the
                    // argument, after which the timer is disarmed again.
                    if ((waitTimer += frameTimeMs) >= actionArg) {
                        waitTimer = -1;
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
                if (skippingPaths) {
                    addEvent(eventId);
                }
                if (consumeEvent(eventId)) {
                    finishPendingAction();
                }
            } else if (skippingPaths) {
                finishPendingAction();
            }
        }
        // A halted interpreter still runs the pending action above, which is what can later clear
        // the halt.
        if (scriptsHalted) {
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
                            // given by operandSize; lower opcodes are per-track movement and
                            // animation keys.
                            if (opcode >= 100) {
                                // opcodes 152/153 open and close a block that is skipped
                                if (!skippingPaths && opcode == 152
                                        && (playedPaths[currentStage][path] == 1 || (flagMask & 2) != 2)) {
                                    inSkippedBlock = true;
                                }
                                if (!skippingPaths && opcode == 153 && inSkippedBlock) {
                                    inSkippedBlock = false;
                                }
                                if (inSkippedBlock) {
                                    // Skipped commands must still advance by their exact length,
                                    // or every following opcode would be misread.
                                    pos += operandSize(opcode);
                                } else {
                                    int argStart = pos;
                                    int argPos = pos;
                                    int length = operandSize(opcode);
                                    // One-shot commands fire only on the exact key frame; on other
                                    // frames their bytes are just stepped over.
                                    if (frame == keyFrame) {
                                        switch (opcode) {
                                            case 100:
                                                {
                                                    short variable = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    transitionTo(variable, (short) readLittleEndianShort(script, argPos));
                                                    break;
                                                }
                                            case 101:
                                                {
                                                    short character = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short state = (short) readLittleEndianShort(script, argPos);
                                                    // Character records are 8 shorts wide.
                                                    int base = character << 3;
                                                    // A message is shown only when the character goes
                                                    // from a state below 1 to 1 or above, and not for
                                                    // the listed character ids.
                                                    if (caseTable[base] < 1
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
                                                            && !skippingPaths) {
                                                        openCard(10244, caseTable[base + 2], 134, 30);
                                                    }
                                                    if (setHitPoint(character, state)) {
                                                        writeSection(5);
                                                        writeSection(6);
                                                    }
                                                    break;
                                                }
                                            case 102:
                                                {
                                                    short group = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short index = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    // Only the low byte of the level argument is used,
                                                    // since the item table stores the level in the low
                                                    // byte of the cell.
                                                    short level = (short) (readLittleEndianShort(script, argPos) & 0xff);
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
                                                        checkConditions(exitConditions, entry, -1);
                                                        int rowBase = row << 8;
                                                        // Notifications only apply to columns above 5 in
                                                        // rows other than row 0.
                                                        if (column > 5 && rowBase != 0) {
                                                            if (level == 1) {
                                                                if (rowBase == 256) {
                                                                    SoundServer.playSound(119);
                                                                    if (!skippingPaths) {
                                                                        openCard(10245, cardTable[row][(column << 1) + 1], 134, 16);
                                                                    }
                                                                    if (layer11Shown && !cinemaBarsShown && !allowCameraUpdates) {
                                                                        // The hint sprite appears only when bit 0x1000 of
                                                                        // that HUD cell is set.
                                                                        if ((cellRecords[11][106] & 0x1000) == 4096) {
                                                                            spawnSprite(hudSprites[6], 0, 170, 20, 16, 0, 1, false, false,
                                                                                    -1, -1, 0, 0);
                                                                        }
                                                                    }
                                                                } else if (!skippingPaths) {
                                                                    SoundServer.playSound(119);
                                                                    openCard(10243, cardTable[row][(column << 1) + 1], 134, 19);
                                                                }
                                                                buildEntryTable();
                                                                break;
                                                            }
                                                            if (level == 2 && rowBase == 256) {
                                                                buildEntryTable();
                                                                if (!skippingPaths) {
                                                                    openCard(10248, cardTable[row][(column << 1) + 1], 134, 16);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 103:
                                                {
                                                    short objectId = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short state = (short) readLittleEndianShort(script, argPos);
                                                    Sprite2 object = Sprite2.findById(objectId);
                                                    // findById is dereferenced without a check, so the
                                                    // script must name an existing object.
                                                    setObjectState(object.index, state, object.getAttribute(1));
                                                    break;
                                                }
                                            case 104:
                                                {
                                                    short objectId = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short state = (short) readLittleEndianShort(script, argPos);
                                                    Sprite2 object = Sprite2.findById(objectId);
                                                    updateObjectState(object.index, state, object.getAttribute(1));
                                                    break;
                                                }
                                            case 105:
                                                {
                                                    short item = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short state = (short) readLittleEndianShort(script, argPos);
                                                    // Item slot records are 6 shorts wide.
                                                    int base = item * 6;
                                                    if (setItemSlot(base, state)) {
                                                        collectSelectableSlots();
                                                        if (state == 1 && !skippingPaths) {
                                                            openCard(10247, toolTable[base + 1], 134, 10);
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 106:
                                                {
                                                    short objectId = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short status = (short) readLittleEndianShort(script, argPos);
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
                                                        if (changed && (0xff & status & 4) == 4 && !skippingPaths) {
                                                            openCard(10246, nameId, 134, 31);
                                                        }
                                                    } else if (objectId > 3 && objectId < 66 && changed) {
                                                        if ((0xff & status & 4) == 4) {
                                                            int row = attrTable[objectId * 12 + 1] >> 8;
                                                            short keyItem = cardTable[row][11];
                                                            if (!skippingPaths) {
                                                                openCard(10242, nameId, 141, keyItem);
                                                            }
                                                            if (layer11Shown && !cinemaBarsShown && !allowCameraUpdates && currentStage != 5) {
                                                                spawnSprite(hudSprites[6], 0, 5, 20, 15, 0, 1, false, false, -1, -1, 0,
                                                                        0);
                                                                buildTileTable(currentStage);
                                                            }
                                                        } else if ((0xff & status & 8) == 8 && !skippingPaths) {
                                                            openCard(10249, nameId, 134, 10);
                                                        } else if ((0xff & status & 0x20) == 32 && !skippingPaths) {
                                                            openCard(10240, nameId, 134, 10);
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
                                                    short limit = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short period = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        blinkTimer = 0;
                                                        // Blink limit and period use the same 12-to-30
                                                        // conversion as key times.
                                                        blinkLimit = limit * 30 / 12;
                                                        blinkPeriod = period * 30 / 12;
                                                        consumeEvent(13);
                                                    }
                                                    break;
                                                }
                                            case 110:
                                                {
                                                    short duration = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short style = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        // Style 2 uses a top bar height of 380 instead of
                                                        // 43; the bottom bar always starts at y 380 with
                                                        // height -81.
                                                        int topHeight = style == 2 ? 380 : 43;
                                                        int frames = duration;
                                                        cinemaBarsShown = true;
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
                                                        setSpriteFrame(fonts[0], 0);
                                                        fontPalette = (byte) fonts[0].getPalette();
                                                    }
                                                    break;
                                                }
                                            case 111:
                                                {
                                                    short viewport = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        setupViewport(viewport);
                                                    }
                                                    break;
                                                }
                                            case 112:
                                                {
                                                    short x = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short y = (short) readLittleEndianShort(script, argPos);
                                                    // The multiply and divide by 24 and 100 cancel, so
                                                    // the values are only truncated to short.
                                                    short scaledX = (short) (x * 24 * 100 / 24 / 100);
                                                    short scaledY = (short) (y * 24 * 100 / 24 / 100);
                                                    if (!skippingPaths) {
                                                        scrollStart = scaledX;
                                                        scrollEnd = scaledY;
                                                    }
                                                    break;
                                                }
                                            case 113:
                                                {
                                                    short sound = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        SoundServer.playSound(sound);
                                                    }
                                                    break;
                                                }
                                            case 114:
                                                {
                                                    short first = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short second = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short third = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        // Arguments are written into the page that follows
                                                        // the current one, and dataPos is left just past
                                                        // them for later commands.
                                                        dataPos = stateParamOffsets[stateTop + 1];
                                                        writeBigEndianInt(stateParams, dataPos, first);
                                                        dataPos += 4;
                                                        writeBigEndianInt(stateParams, dataPos, second);
                                                        dataPos += 4;
                                                        writeBigEndianInt(stateParams, dataPos, third);
                                                        dataPos += 4;
                                                        // A trailing byte 1 is written after the three
                                                        // values.
                                                        stateParams[dataPos++] = 1;
                                                        pushState(3);
                                                        break;
                                                    }
                                                    // While skipping, the values are only stored in
                                                    // fields and no state is pushed.
                                                    caseFileTab = first;
                                                    caseFileOwnerMask = second;
                                                    difficulty = third;
                                                    break;
                                                }
                                            case 115:
                                                {
                                                    short template = (short) readLittleEndianShort(script, argPos);
                                                    // Each record is 14 shorts; the template is copied
                                                    // into the next free record slot given by
                                                    // recordCount.
                                                    System.arraycopy(cardTemplates, template * 14, cardStack, cardCount * 14, 14);
                                                    pushState(11);
                                                    break;
                                                }
                                            case 116:
                                                {
                                                    short lockMode = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        // -1 locks input and 0 unlocks it; other values only
                                                        // trigger updateState.
                                                        if (lockMode == -1) {
                                                            lockInput();
                                                            if (currentStage == 1) {
                                                                scriptInputLock = true;
                                                            }
                                                        } else if (lockMode == 0) {
                                                            scriptInputLock = false;
                                                            unlockInput();
                                                        }
                                                        updateState();
                                                    }
                                                    break;
                                                }
                                            case 117:
                                                {
                                                    short flags = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        pushFlags(flags);
                                                        updateState();
                                                    }
                                                    break;
                                                }
                                            case 118:
                                                {
                                                    short layer = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        setCell(11, 4, layer);
                                                        setCellFlag(11, 4, 0);
                                                        if (currentLayer != layer) {
                                                            currentLayer = layer;
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 120:
                                                if (!skippingPaths) {
                                                    System.out.println("StartHUDFolderBlink BLINK STAR");
                                                    setCellBits(10, 3, 32768, 0);
                                                    if (rightArrowSlot != -1) {
                                                        markSpriteDone(rightArrowSlot);
                                                        clearSpriteHold(rightArrowSlot);
                                                        rightArrowSlot = -1;
                                                    }
                                                    rightArrowSlot = spawnSprite(hudSprites[0], 0, 196, 308, 1, 1, 2, false, false, -1, -1, 0, 0);
                                                }
                                                break;
                                            case 121:
                                                if (!skippingPaths) {
                                                    System.out.println("StartHUDMiniMapBlink STAR BLINK");
                                                    setCellBits(10, 4, 32768, 0);
                                                    if (leftArrowSlot != -1) {
                                                        markSpriteDone(leftArrowSlot);
                                                        clearSpriteHold(leftArrowSlot);
                                                        leftArrowSlot = -1;
                                                    }
                                                    leftArrowSlot = spawnSprite(hudSprites[0], 0, 6, 308, 0, 1, 2, false, false, -1, -1, 0, 0);
                                                }
                                                break;
                                            case 122:
                                                {
                                                    short layer = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short index = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        // Bit 0x4000 toggles: if set it is cleared and its
                                                        // slot freed, otherwise it is set and the first free
                                                        // of the 25 slots is taken.
                                                        if ((cellRecords[layer][(index << 3) + 2] & 0x4000) != 0) {
                                                            clearCellBits(layer, index, 16384);
                                                            for (int slot = 0; slot < 25; slot++) {
                                                                if (markedCellLayers[slot] == layer && markedCellIndices[slot] == index) {
                                                                    markedCellLayers[slot] = -1;
                                                                    markedCellIndices[slot] = -1;
                                                                    break;
                                                                }
                                                            }
                                                            // This break leaves the switch, so a cleared mark
                                                            // never reaches the set branch below.
                                                            break;
                                                        }
                                                        setCellBits(layer, index, 16384, 0);
                                                        for (int slot = 0; slot < 25; slot++) {
                                                            if (markedCellLayers[slot] == -1 && markedCellIndices[slot] == -1) {
                                                                markedCellLayers[slot] = layer;
                                                                markedCellIndices[slot] = index;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 123:
                                                {
                                                    short value = (short) readLittleEndianShort(script, argPos);
                                                    // Unlike command 124, this writes even while
                                                    // skipping.
                                                    dataPos = stateParamOffsets[stateTop + 1];
                                                    writeBigEndianInt(stateParams, dataPos, value);
                                                    dataPos += 4;
                                                    pushState(5);
                                                    break;
                                                }
                                            case 124:
                                                {
                                                    short value = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        // Command 124 writes big endian at the current
                                                        // dataPos, continuing from the position left by
                                                        // command 114 or 123.
                                                        stateParams[dataPos] = (byte) (value >> 8);
                                                        stateParams[dataPos + 1] = (byte) value;
                                                        dataPos += 2;
                                                        pushState(14);
                                                    }
                                                    break;
                                                }
                                            case 125:
                                                if (!skippingPaths) {
                                                    flagMask &= ~4;
                                                    if (hoverSprite != -1) {
                                                        markSpriteDone(hoverSprite);
                                                        clearSpriteHold(hoverSprite);
                                                        hoverSprite = -1;
                                                    }
                                                }
                                                break;
                                            case 126:
                                                {
                                                    short pending = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    setPendingAction(pending, (short) readLittleEndianShort(script, argPos));
                                                    break;
                                                }
                                            case 127:
                                                // Arguments are read only when not skipping, which
                                                // is safe because pos is reset from argStart
                                                // afterwards.
                                                if (!skippingPaths) {
                                                    short icon = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short slot = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short first = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short second = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short third = (short) readLittleEndianShort(script, argPos);
                                                    if (slot == 0) {
                                                        barIcons[0] = icon;
                                                        break;
                                                    }
                                                    if (slot == 1) {
                                                        barIcons[1] = icon;
                                                        break;
                                                    }
                                                    if (slot == 2) {
                                                        showSpeech(icon, first, second, third);
                                                        setPendingAction(8, 0);
                                                    }
                                                }
                                                break;
                                            case 128:
                                                allowCameraUpdates = true;
                                                pushFlags(289);
                                                cursorEaseSpeedX = 6;
                                                cursorEaseSpeedY = 6;
                                                hudControlsEnabled = false;
                                                cursorIndex = -1;
                                                break;
                                            case 129:
                                                initScene();
                                                break;
                                            case 130:
                                                {
                                                    short index = (short) Sprite2.indexById((short) readLittleEndianShort(script, argPos));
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
                                                    short duration = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        shakeStep = 0;
                                                        shakeLength = duration * 30 / 12;
                                                        consumeEvent(12);
                                                    }
                                                    break;
                                                }
                                            case 132:
                                                {
                                                    short objectId = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short state = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        int actorIndex = Sprite2.findById(objectId).index;
                                                        actorTable[currentChapter][actorIndex].setStat(5, state);
                                                    }
                                                    break;
                                                }
                                            case 133:
                                                {
                                                    short x = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short y = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        beginScroll(x, y);
                                                        setCameraMode(subAreaGroup != -1 ? 2 : 1);
                                                    }
                                                    break;
                                                }
                                            case 134:
                                                {
                                                    // The interpreter halts while the minigame still has
                                                    // work, and resumes at the next command later.
                                                    if (allowCameraUpdates && canProcessPaths()) {
                                                        scriptsHalted = true;
                                                    }
                                                    short x = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short y = (short) readLittleEndianShort(script, argPos);
                                                    // Script coordinates on a 176 by 204 grid are scaled
                                                    // to the 240 by 380 screen; for example x 88 becomes
                                                    // 120.
                                                    int screenX = x * 240 / 176;
                                                    int screenY = y * 380 / 204;
                                                    if (!skippingPaths) {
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
                                                        if (firstTurnedCard == -1) {
                                                            firstTurnedCard = cardIndex;
                                                            break;
                                                        }
                                                        short firstSymbol = doorObjects[currentChapter][firstTurnedCard].getStat(3);
                                                        if (firstSymbol == symbol) {
                                                            // stats 0 counts matching pairs and stats 1 counts
                                                            // all compared pairs.
                                                            ratingCounters[0]++;
                                                        }
                                                        ratingCounters[1]++;
                                                        if (firstSymbol == symbol) {
                                                            // The pair slot is half the number of cards already
                                                            // removed; for example a 4 by 4 grid with 12 left
                                                            // gives slot 2.
                                                            int slot = boardColumns * boardRows - cardsLeft >> 1;
                                                            matchedSymbols[slot] = symbol;
                                                            matchStreak++;
                                                            missStreak = 0;
                                                            setPairAnchors(cardIndex, firstTurnedCard, true);
                                                            cardsLeft -= 2;
                                                            SoundServer.playSound(122);
                                                            if (cardsLeft <= 0) {
                                                                SoundServer.playSound(110);
                                                                prevFilterType = filterType;
                                                                filterType = 6;
                                                                openCard(6916, -1, 134, -1);
                                                                setItemAndPlay(false, 520);
                                                                ratingCounters[2] = (short) fadeValue;
                                                                ratingCounters[3] = (short) fadeBase;
                                                                commandState = 5;
                                                            }
                                                        } else {
                                                            missStreak++;
                                                            matchStreak = 0;
                                                            setPairAnchors(cardIndex, firstTurnedCard, false);
                                                            pendingFlipBacks++;
                                                        }
                                                        firstTurnedCard = -1;
                                                    }
                                                    break;
                                                }
                                            case 136:
                                                {
                                                    short objectId = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    // This argument is a little endian 32-bit value,
                                                    // unlike the 16-bit ones before it.
                                                    int value = ((script[argPos + 3] & 0xff) << 24)
                                                            + ((script[argPos + 2] & 0xff) << 16)
                                                            + ((script[argPos + 1] & 0xff) << 8) + (script[argPos] & 0xff);
                                                    if (!skippingPaths) {
                                                        openSubArea(objectId, value);
                                                    }
                                                    break;
                                                }
                                            case 137:
                                                if (!skippingPaths) {
                                                    addEvent(272);
                                                }
                                                break;
                                            case 138:
                                                {
                                                    short objectId = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short bit = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short value = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    // When the fourth argument is 1 the flag is set
                                                    // through setObjectFlag and no condition check
                                                    // follows.
                                                    if ((short) readLittleEndianShort(script, argPos) == 1) {
                                                        setFlag(objectId, bit, value);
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
                                                    checkConditions(exitConditions, entry, -1);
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
                                                    short duration = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short flashType = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        panelShakeStep = 0;
                                                        panelShakeLength = duration * 30 / 12;
                                                        panelShakeRange = flashType;
                                                        consumeEvent(18);
                                                        SoundServer.playSound(121);
                                                    }
                                                    break;
                                                }
                                            case 140:
                                                if (!skippingPaths) {
                                                    openMenu();
                                                }
                                                break;
                                            case 147:
                                                mode = 0;
                                                screenRedrawFlags[3] |= 1;
                                                break;
                                            case 148:
                                                mode = 4;
                                                hideCell(3, 0);
                                                setSpriteActive(choiceUpArrow, false);
                                                setSpriteActive(choiceUpArrowPressed, false);
                                                setSpriteActive(choiceDownArrow, false);
                                                setSpriteActive(choiceDownArrowPressed, false);
                                                screenRedrawFlags[3] |= 1;
                                                break;
                                            case 149:
                                                {
                                                    short objectId = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short titleId = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short firstTextId = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short secondTextId = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short thirdTextId = (short) readLittleEndianShort(script, argPos);
                                                    // Text id 0 is stored as -1.
                                                    cardTable[attrTable[objectId * 12 + 1] >> 8][3] = firstTextId == 0 ? (short) -1 : firstTextId;
                                                    cardTable[attrTable[objectId * 12 + 1] >> 8][5] = secondTextId == 0 ? (short) -1 : secondTextId;
                                                    cardTable[attrTable[objectId * 12 + 1] >> 8][7] = thirdTextId == 0 ? (short) -1 : thirdTextId;
                                                    cardTable[attrTable[objectId * 12 + 1] >> 8][9] = titleId;
                                                    break;
                                                }
                                            case 150:
                                                {
                                                    short slot = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short state = (short) readLittleEndianShort(script, argPos);
                                                    // anyEntryBlinking is recomputed from every slot rather
                                                    // than updated incrementally.
                                                    entryBlinkFlags[slot] = state == 1;
                                                    anyEntryBlinking = false;
                                                    for (int i = 0; i < entryBlinkFlags.length; i++) {
                                                        anyEntryBlinking = anyEntryBlinking || entryBlinkFlags[i];
                                                    }
                                                    if (!anyEntryBlinking) {
                                                        setSpriteActive(choiceUpArrow, false);
                                                        setSpriteActive(choiceUpArrowPressed, false);
                                                        setSpriteActive(choiceDownArrow, false);
                                                        setSpriteActive(choiceDownArrowPressed, false);
                                                        hideCell(stackScreens[stateTop], 1);
                                                    }
                                                    locked = true;
                                                    break;
                                                }
                                            case 151:
                                                {
                                                    // Flag bit 4 is cleared only when stats 16 is 1 and
                                                    // the highest bit found is at least 2.
                                                    if (ratingCounters[16] == 1 && findHighestBit() >= 2) {
                                                        flagMask &= ~4;
                                                    }
                                                    byte[] title = getTileData(5377);
                                                    // The last character of the title is replaced with
                                                    // an ASCII digit, so the value must be 0 to 9.
                                                    title[title.length - 1] = (byte) (48 + findHighestBit());
                                                    fonts[0].measure(title, false);
                                                    System.out.println(" ShowRankingShowRankingShowRankingShowRankingShowRankingShowRankingShowRankingShowRankingShowRankingShowRankingShowRanking ");
                                                    int accuracySum = 0;
                                                    int accuracyParts = 0;
                                                    // Accuracy averages only the parts that have data,
                                                    // so a missing part does not pull the rating to
                                                    // zero.
                                                    if (ratingCounters[12] + ratingCounters[15] > 0) {
                                                        accuracySum = 0 + clamp(100 * ratingCounters[11] * 100
                                                                / (100 * ratingCounters[12] + 100 * ratingCounters[15] * 50 / 100), 0, 100);
                                                        accuracyParts++;
                                                    }
                                                    if (ratingCounters[14] > 0) {
                                                        accuracySum += clamp(ratingCounters[13] * 100 / ratingCounters[14], 0, 100);
                                                        accuracyParts++;
                                                    }
                                                    int ratioRating = clamp(ratingCounters[5] > 0 ? 100 * ratingCounters[4] / ratingCounters[5] : 0, 0, 100);
                                                    int performanceRating = clamp(ratingCounters[7] + ratingCounters[9] > 0
                                                            ? (ratingCounters[6] + ratingCounters[9] * 100) / (ratingCounters[7] + ratingCounters[9])
                                                            - Math.min(ratingCounters[8] * 5, ratingCounters[7] * 100)
                                                            - Math.min(ratingCounters[10] * 30, ratingCounters[9] * 100) : 0, 0, 100);
                                                    int accuracyRating = accuracyParts > 0 ? accuracySum / accuracyParts : 0;
                                                    int weight = 0;
                                                    // Any stats 16 value other than 0 to 2 gives weight
                                                    // 0 and so a score of 0.
                                                    switch (ratingCounters[16]) {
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
                                                    lastScores[rank] = (short) score;
                                                    if (bestScores[ratingCounters[16]][rank] < score) {
                                                        bestScores[ratingCounters[16]][rank] = (short) score;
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
                                                    setSpriteFrame(fonts[0], 20);
                                                    int titleWidth = fonts[0].measureText(getTileData(5377), -1, -1, false, false);
                                                    setSpriteFrame(fonts[0], 4);
                                                    // The title and the second text, plus a 7-pixel gap,
                                                    // are centred on x 120.
                                                    int left = 120
                                                            - (titleWidth + fonts[0].measureText(getTileData(5893), -1, -1, false, false) + 7 >> 1);
                                                    loadCellRect(19, 4);
                                                    setCellRect(19, 4, left, anchorBounds[1], anchorBounds[2], anchorBounds[3]);
                                                    int right = left + titleWidth + 7;
                                                    loadCellRect(19, 5);
                                                    setCellRect(19, 5, right, anchorBounds[1], anchorBounds[2], anchorBounds[3]);
                                                    openInfoPage(19, 136, false);
                                                    setPendingAction(8, 0);
                                                    break;
                                                }
                                            case 154:
                                                {
                                                    short objectId = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short speed = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        Sprite2 object = Sprite2.findById(objectId);
                                                        object.setSpriteVariant(speed);
                                                        // Type 4 objects also update the animation and tile
                                                        // of the current chapter.
                                                        if (object.type == 4) {
                                                            if (sprites[currentChapter] != null) {
                                                                animations[currentChapter].setStat(3, speed);
                                                                sprites[currentChapter].setVariant(speed);
                                                            }
                                                            computeOffset();
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 155:
                                                {
                                                    short x = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short y = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short radius = (short) readLittleEndianShort(script, argPos);
                                                    if (!skippingPaths) {
                                                        // The focus point is converted from world to screen
                                                        // coordinates around the view centre.
                                                        focusLabel[0] = (short) (x - viewCenterX + (viewWidth >> 1) + viewScreenX);
                                                        focusLabel[1] = (short) (y - viewCenterY + (viewHeight >> 1) + viewScreenY);
                                                        focusLabel[2] = radius;
                                                        focusLabelShown = true;
                                                    }
                                                    break;
                                                }
                                            case 156:
                                                if (!skippingPaths) {
                                                    focusLabelShown = false;
                                                }
                                                break;
                                            case 157:
                                                {
                                                    short objectId = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short value = (short) readLittleEndianShort(script, argPos);
                                                    Sprite2.findById(objectId).setAttribute(6, value);
                                                    break;
                                                }
                                            case 158:
                                                if (!skippingPaths) {
                                                    addEvent(271);
                                                }
                                                break;
                                            case 159:
                                                {
                                                    short[] codes = new short[2];
                                                    short startObject = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    codes[0] = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    codes[1] = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short digitObject = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short actionObject = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short x = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short y = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short width = (short) readLittleEndianShort(script, argPos);
                                                    argPos += 2;
                                                    short height = (short) readLittleEndianShort(script, argPos);
                                                    codeEntryChanged = true;
                                                    keypadCursor = 0;
                                                    enteredDigitCount = 0;
                                                    codeFailCount = 0;
                                                    codeMatchScript = x;
                                                    codeMissScript = y;
                                                    codeFailScript = width;
                                                    codeFailInterval = height;
                                                    // split each code into its four decimal digits
                                                    for (int i = 0; i < 2; i++) {
                                                        codeDigits[i << 2] = (short) (codes[i] / 1000);
                                                        codeDigits[(i << 2) + 1] = (short) (codes[i] % 1000 / 100);
                                                        codeDigits[(i << 2) + 2] = (short) (codes[i] % 100 / 10);
                                                        codeDigits[(i << 2) + 3] = (short) (codes[i] % 10);
                                                    }
                                                    short digitIndex = (short) Sprite2.findById(digitObject).index;
                                                    for (int i = 0; i < 4; i++) {
                                                        enteredDigits[i] = -1;
                                                        // Digit and action buttons are assumed to have
                                                        // consecutive indices after the first found object.
                                                        digitDisplayObjects[i] = digitIndex++;
                                                    }
                                                    short actionIndex = (short) Sprite2.findById(actionObject).index;
                                                    for (int i = 0; i < keypadObjects.length; i++) {
                                                        keypadObjects[i] = actionIndex++;
                                                    }
                                                    openSubArea(startObject, 0);
                                                    keypadActive = true;
                                                    break;
                                                }
                                            case 160:
                                                clearSaveData();
                                                if (ratingCounters[16] == 1) {
                                                    flagMask |= 0x100;
                                                }
                                                // stats 16 indexes difficultyCleared, so it must be
                                                // a valid difficulty.
                                                difficultyCleared[ratingCounters[16]] = 1;
                                                flagMask |= 1;
                                                writeSection(1);
                                                writeSection(4);
                                                saveRecord();
                                                canScroll = true;
                                                transitionTo(1, 0);
                                                break;
                                            case 161:
                                                setHubReset(true, false);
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
                                    if (scriptsHalted && command + 1 != commandCount && !skippingPaths) {
                                        // The position is cast to short before shifting, so it
                                        // must stay below 32768 or it turns negative.
                                        scriptResume[path][track] = command + 1 & 0xffff | (short) pos << 16;
                                        // The frame is undone so the resumed command runs on the
                                        // same key frame.
                                        pathState[path]--;
                                        return;
                                    }
                                }
                            } else if (inSkippedBlock) {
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
                                                x = target != null ? target.getAttribute(2) : viewCenterX;
                                            }
                                            if (y == -1) {
                                                y = target != null ? target.getAttribute(3) : viewCenterY;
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
                                                    drawSprite(anchor.animation, anchor.getAttribute(5), 0);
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
                        if (scriptOffsets[path][track] < script.length - 2 || scriptsHalted) {
                            pathDone = false;
                        }
                        // move the camera or the target a step towards the key frame position
                        if (destFrame >= 0 && scriptLoop[path][track] == 1) {
                            if (targetType == 1) {
                                // The remaining distance is split over the frames left, including
                                // this one, so the last step lands exactly on the key position.
                                int stepX = (destX - viewCenterX) / (destFrame - frame + 1);
                                int stepY = (destY - viewCenterY) / (destFrame - frame + 1);
                                viewCenterX += stepX;
                                viewCenterY += stepY;
                                updateCamera(viewCenterX, viewCenterY);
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
                    rewindPath(path);
                    if (!hasPendingPaths() && queuedPath >= 0) {
                        rewindPath(queuedPath);
                        // The skipping flag is read before startPath, which may change it.
                        boolean wasSkipping = skippingPaths;
                        startPath(queuedPath);
                        queuedPath = -1;
                        if (wasSkipping) {
                            skipPendingPaths();
                        }
                    } else {
                        checkConditions(exitConditions, -1, -1);
                    }
                }
            }
        }
    }


		/**
		 * Mode 0 is the full 240x380 screen, 1 the current clip rectangle, 2 the 256-pixel play
		 * band below a 43-pixel header, and 3 the inside of the side panel; other modes leave the
		 * clip unchanged.
		 */
		public static final void clipTo(Graphics g, int mode)
		{
		    if (mode == 0)
		    {
			g.setClip(0, 0, 240, 380);
			return;
		    }
		    if (mode == 1)
		    {
			g.setClip(viewClipX, viewClipY, viewClipWidth, viewClipHeight);
			return;
		    }
		    if (mode == 2)
		    {
			g.setClip(0, 43, 240, 256);
			return;
		    }
		    if (mode == 3) g.setClip(toolSelectorX + 1, toolSelectorY + 1, 34, 208);
		}

		private static boolean isSpriteActive(short spriteId) {
		   // A negative id has no flag entry and reads as unset.
		   if (spriteId < 0) return false;
		   if ((spriteFlags[spriteId] & 0x40) != 0) return true;
		   else return false;
		}
		
		private static void setPendingAction( int action, int arg )
		{
		    if (canProcessPaths()) scriptsHalted = true;
		    scriptWaitAction = action;
		    scriptWaitArg = arg;
		}
		
		// bit 0x100 marks an event that is queued only once
		public static final void addEvent(int newEvent){	
			if(eventCount < 20){		
				// An event whose low byte is zero carries no key and is never queued.
				if((newEvent & 255) == 0){
					return;	
				}
				
				// Bit 0x100 events are skipped if an event with the same low byte is already
				// queued; the queue holds at most 20 and further events are dropped silently.
				if ((newEvent & 256) != 0) {
					if (indexOfEvent(newEvent) >= 0) return;    
				}
								
				eventQueue[eventCount] = newEvent;	
				eventCount++;
			}
		}

		static int indexOfEvent(int event)
		{
    			int key = event & 255;
    			for (int i = 0; i < eventCount; i++) if ((eventQueue[i] & 255) == key) return i;    
    			return -1;
		}
		
		// events with bit 0x200 stay in the queue
		private static boolean consumeEvent(int event)
		{
    			int index;
    			if ((index = indexOfEvent(event)) == -1) return false;    
                       // An event with bit 0x200 is reported as found but left in place, so
                       // clearEvents would loop forever on such an event; callers must not clear
                       // sticky events that way.
                       if ((eventQueue[index] & 512) == 0) {
        			eventCount--;
        			// Shifts later entries down one place to keep the queue packed and in order.
        			for (int i = index; i < eventCount; i++) eventQueue[i] = eventQueue[i + 1];    
                       }
    			return true;
		}
		
		private static void clearEvents(int event)
		{
    			while (consumeEvent(event));
		}
		
	
	static int operandSize(int opcode)
	{
                    return opSizes[opcode - 100];
	}
	
	private static void updateCamera( int x, int y )
	{
	    viewCenterX = clamp( x, scrollStart + (viewWidth >> 1), scrollEnd - (viewWidth >> 1) );
	    // The vertical offset is capped at 128 unless the current screen state, ignoring the sign
	    // bit, is 16.
	    if ((viewCenterY = clamp(y, viewHeight >> 1, mapPixelHeight - (viewHeight>>1))) > 128 && (screenStates[stateTop] & 0x7FFFFFFF) != 16)
	    	viewCenterY = 128;
	    // viewCenterXFine and viewCenterYFine hold the position in 8.8 fixed point; they are reset only when the integer
	    // part differs, so any sub-pixel remainder survives small moves.
	    if (viewCenterX != viewCenterXFine >> 8) viewCenterXFine = viewCenterX << 8;
            if (viewCenterY != viewCenterYFine >> 8) viewCenterYFine = viewCenterY << 8;
	}
	
	private static void computeOffset()
	{
	    drawnOriginCol = -backgroundWidth / tileWidths[currentChapter];
	    drawnOriginRow = -backgroundHeight / tileHeights[currentChapter];
	}
	
	private static void drawRow(int startCol, int endCol, int row) 
	{
	    for (int col = startCol; col < endCol; col++) drawTile(
	            	tileMap[currentChapter][row][col], 
	            	(col * tileWidths[currentChapter]) % backgroundWidth, 
	            	(row * tileHeights[currentChapter]) % backgroundHeight);
	}
	
	private static void drawTile(int tileId, int x, int y) 
	{
	    Graphics g = bufferGraphics;
	    g.setClip(x, y, 24, 24);
	    // The top two bits of a tile id select the draw transform and the low 14 bits select the
	    // frame; -1 means an empty cell filled with a solid colour.
	    if (tileId != -1) sprites[currentChapter].paintFrame(g, tileId & 0x3FFF, x, y, (tileId & 0xC000) >> 14, 0, 0);
	    else 
	    {
            	g.setColor(animations[currentChapter].getStat(0));
            	g.fillRect(x, y, tileWidths[currentChapter], tileHeights[currentChapter]);
	    }
	}

	public static void drawBackground(int xPos, int yPos, int width, int height) 
	{
	    // The background is tiled by its size, so the remainder gives the phase and the four draws
	    // below cover any wrap in both axes.
	    int y = - (viewCenterY + shakeOffsetY - (viewHeight>>1)) % backgroundHeight + viewScreenY;
	    int x = -(viewCenterX + shakeOffsetX - 120) % backgroundWidth;
	    yPos = clamp(yPos, viewClipY, viewClipY + viewHeight - height);
	    activeGraphics.setClip(xPos, yPos, width, height);
	    activeGraphics.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
	    activeGraphics.drawImage(background, x + backgroundWidth, y, Graphics.TOP | Graphics.LEFT);
	    activeGraphics.drawImage(background, x, y + backgroundHeight, Graphics.TOP | Graphics.LEFT);
	    activeGraphics.drawImage(background, x + backgroundWidth, y + backgroundHeight, Graphics.TOP | Graphics.LEFT);
	}
	
	private static void buildLayer(int[] ids, int buffer, boolean show) 
	{
	    layerColumns[currentChapter] = 0;
	    int i = 0;
	    int matchedCount = 0;
	    for (; i < ids.length; i++) {
		if (ids[i] != -1) {
		    // Entry 16 of a groupIds row holds the number of valid ids before it; ids with no
		    // match keep their value.
		    for (int j = 0; j < groupIds[currentMap][16]; j++) {
			if (groupIds[currentMap][j] == ids[i]) {
			    ids[i] = j;
			    layerColumns[currentChapter] += sharedChunkColumns[currentMap];
			    matchedCount++;
			    break;
			}
		    }
		}
	    }
	    if (tileMap[currentChapter] != null) tileMap[currentChapter] = null;
	    // Width is the sum of matched group widths, so the groups are laid side by side in one
	    // row-major tile grid.
	    tileMap[currentChapter] = new short[sharedChunkRows[currentMap]][layerColumns[currentChapter]];
	    i = 0 * sharedChunkColumns[currentMap];
	    for (int k = 0; k < matchedCount; k++) {
		if (ids[k] != -1) {
		    int group = ids[k];
		    for (int row = 0; row < sharedChunkRows[currentMap]; row++) {
			for (int col = 0; col < sharedChunkColumns[currentMap]; col++) tileMap[currentChapter][row][i + col] = sharedChunkTiles[currentMap][group][row][col];
		    }
		    tileWidths[currentChapter] = sharedTileWidths[currentMap];
		    tileHeights[currentChapter] = sharedTileHeights[currentMap];
		    columns[currentChapter] = sharedChunkColumns[currentMap];
		    layerRows[currentChapter] = sharedChunkRows[currentMap];
		    i += columns[currentChapter];
		}
	    }
	 }
	
	private static void loadTiles(int[] ids, int length) 
	{
	    int chunkCount = 0;
	    for (int i = 0; i < ids.length; i++) if (ids[i] != -1) chunkCount++;
	    byte rawData[][] = new byte[chunkCount][];
	    try 
	    {
        	for (int i = 0; i < chunkCount; i++) 
        	{
        	    DataInputStream dis = openChunkStream(ids[i]);
        	    sharedChunkColumns[currentMap] = dis.readByte();
        	    sharedChunkRows[currentMap] = dis.readByte();
        	    dis.readInt();
        	    rawData[i] = null;
        	    // Each cell is a two-byte big-endian short, hence the doubled size: for example 10
        	    // columns by 8 rows gives 160 bytes.
        	    rawData[i] = new byte[(sharedChunkColumns[currentMap] * sharedChunkRows[currentMap]) << 1];
        	    dis.readFully(rawData[i]);
        	    dis.close();
        	}
	     } 
	    catch (Exception ex) 
	    {
        		// A failed read is only logged; rawData entries left null will fail when decoded
        		// below.
        		System.out.println(new StringBuffer().append("SIZE: ").append((sharedChunkColumns[currentMap] * sharedChunkRows[currentMap]) << 1).toString());
       	    }
	    if (sharedChunkTiles[currentMap] != null) sharedChunkTiles[currentMap] = null;
	    // All groups share the width and height of the last chunk read, so chunks of differing
	    // size are not supported.
	    sharedChunkTiles[currentMap] = new short[chunkCount][sharedChunkRows[currentMap]][sharedChunkColumns[currentMap]];
	    for (int j = 0; j < chunkCount; j++) 
	    {
       		int byteOffset = 0 + 0;
       		for (int i = 0; i < sharedChunkRows[currentMap]; i++) 
       		{
       		    for (int col = 0; col < 0 + sharedChunkColumns[currentMap]; col++) 
       		    {
       			short value = (short) readBigEndianShort(rawData[j], byteOffset);
       			byteOffset += 2;
       			sharedChunkTiles[currentMap][j][i][col] = value;
       		    }
       		}
	    }
	}
	
	private static void resetLayers()
	{
	    for (int i = 0; i < tileMap.length; i++) 
	    {
		columns[i] = 0;
		layerRows[i] = 0;
		if (sprites[i] != null) 
		{
		    sprites[i].release();
		    sprites[i] = null;
		}
		tileMap[i] = null;
		tileWidths[i] = 0;
		tileHeights[i] = 0;
		currentChapter = 0;
	    }
	    if (auxSprites != null) 
	    {
       		for (int i = 0; i < auxSprites.length; i++) 
       		{
       		    auxSprites[i] = null;
       		    sharedChunkTiles[i] = null;
       		    sharedTileWidths[i] = 0;
       		    sharedTileHeights[i] = 0;
       		    sharedChunkColumns[i] = 0;
       		    sharedChunkRows[i] = 0;
       		    currentMap = 0;
       		}
	    }
        }
	
	
	private static int readAttr(int id)
	{
	    return attrTable[id * 12];
	}
        
	private static int readFlag(int id)
	{
	    int page = id >> 8;
	    int idx = (id & 0xFF) << 1;
	    // Each page holds two bytes per id; only the first byte, read unsigned, is the flag.
	    return cardTable[page][idx] & 0xFF;
	}
	
	// packs type (4 bits), value (12 bits) and id (16 bits) into one int
	private static int packEntry(int type, int value, int id) 
	{
	    // Type occupies bits 28-31, value bits 16-27 and id bits 0-15; inputs wider than their
	    // field are masked, not rejected. Example: packEntry(2, 5, 300) gives 0x2005012C.
	    return type << 28 & 0xf0000000 | value << 16 & 0xfff0000 | id & 0xffff;
	}
	
	
	// each row holds packed conditions followed by an object index and the action to run
	private static void checkConditions(int[][] conditions, int id, int unused) 
	{
	    if (conditions == null) return;
	    int lastRow = conditions.length - 1;
	    for(int row = 0; row <= lastRow; row++)
	    {
		boolean allHeld = true;
		boolean triggered = id == -1;
		int exitPos;
		// The last two entries of a row are the exit object index and the action id, so only the
		// first length-2 entries are conditions.
		int conditionCount = exitPos = conditions[row].length - 2;
		if(exitObjects[currentChapter][conditions[row][exitPos]].isFlagged())
		{
		    for (int cond = 0; cond < conditionCount; cond++)
		    {
			int packed;
			int actual = -1;
			// The mask is 0xF0000000, so typeBits keeps the type in the top nibble; the shift below
			// is arithmetic, so types 8-15 come out negative and fall to the default case.
			int typeBits = (packed = conditions[row][cond]) & -268435456;
			int value = (packed & 0xFFF0000) >> 16;
			int index = packed & 0xFFFF;
			boolean isSuccess;
			
			switch (typeBits >> 28)
			{
			case 1:
			    int ordinal = readAttr(index);
			    // Attribute comparisons saturate: for value 8 any attribute of 8 or more matches,
			    // and the same holds for 4; for 32 only an exact 32 matches.
			    if (value == 32) 
			    {
				if (ordinal == 32) actual = 32;
				else actual = ordinal;
			    }
			    else if (value == 8) 
			    {
				if (ordinal >= 8) actual = 8;
				else actual = ordinal;
			    }
			    else if (value == 4 && ordinal >= 4) actual = 4;
			    else actual = ordinal;
			   isSuccess = actual == value;
			   break;
			    
			case 2: 
			    actual = readFlag(index);
			    isSuccess = actual == value;
			    break;
			    
			case 3: 
			    if ((flagMask & value) == value) isSuccess = true;
			    else isSuccess = false;
			    break;
			
			case 4: 
   			    Sprite2 object;
   			    if ((object = Sprite2.findById(index)) != null) actual = object.getAttribute(6);
   			    else actual = -1;
   			    isSuccess = actual == value;
   			  break;
   			  
   			case 5: 
   			case 6:
   			    // The index packs a record number in bits 8-15 and a bit number in bits 0-7; the
   			    // bit is looked up in 16-bit words starting at offset 2 (type 5) or offset 7 (type
   			    // 6) of that 12-short record.
   			    int record = (index & 0x0FF00) >> 8;
   			    int bit = index & 0x0000FF;
   			    if (typeBits >> 28 == 5)
   			    {
       				actual = (attrTable[record*12 + 2 + bit / 16] & (0x00000001 << bit % 16)) != 0x00 ? 1 : 0;
       				isSuccess = actual == value;
   			    }
   			    else 
   			    {
       				actual = (attrTable[record*12 + 7 + bit/16] & (0x00000001 << bit%16)) != 0x00 ? 1 : 0;
       				isSuccess = actual == value;
   			    }
   			    break;
   			    
   			case 7: 
    			    // A positive index also requires the item in the selected slot to match;
    			    // otherwise only the mode is compared.
    			    if (index > 0) {if ((value != mode || index != itemIds[selectedSlot])) isSuccess = false; else isSuccess = true;}
    			    else if (value != mode) isSuccess = false; else isSuccess = true;
    			 break;
    		 
    	    	 default: isSuccess = actual == value; break;
    		 
	            }
		    if (!isSuccess) { allHeld = false; break; }
		    // The row counts as triggered only if one of its conditions matches the given id on
		    // type and index (value ignored); with id -1 every fully satisfied row fires.
		    if ((id & 0xF000FFFF) == (conditions[row][cond] & 0xF000FFFF)) triggered = true;
		}
		} 
		else allHeld = false;
		// A row runs its action only when every condition held, it was triggered, and no paths are
		// pending.
		if (allHeld && triggered && !hasPendingPaths()) 
		{
		    toggleItem(conditions[row][conditionCount + 1]);
		}
	    }
	}
	
	private static void pushFlags(int flagsToPush)
	{
	    savedFlags = flags;
	    // The 0xF000 bits (including the 0x1000 input lock) always survive a push or pop; only the
	    // lower bits are saved and restored.
	    flags = flagsToPush | flags & 61440;
	}
	
	private static void popFlags()
	{
	    // savedFlags of -1 means nothing is pushed, so a second pop does nothing.
	    if (savedFlags != -1) 
	    {
		flags = savedFlags & -61441 | flags & 61440;
		savedFlags = -1;
	    }
	}
	
	private static void lockInput()	{
		if (!allowCameraUpdates)
		{
			for (int i = 0; i < cursorNodeIds.length; i++) setSpriteActive(cursorNodeIds[i], false);
			flags |= 4096;
		}
	}
	
	private static void unlockInput() 
	{
		if (!allowCameraUpdates && !scriptInputLock)
		{
			for (int i = 0; i <= 1; i++) 
			{
				alignNodes();
				setSpriteActive(cursorNodeIds[i], true);
			}
			// Clears the 0x1000 lock bit set by lockInput.
			flags &= -4097;
		}
	}
	
	
	private static void beginScroll(int targetX, int targetY)
	{
	    computeTarget(targetX, targetY);
	    prevCursorWorldX = cursorWorldX;
	    prevCursorWorldY = cursorWorldY;
	    cursorWorldX = cursorTargetX;
	    cursorWorldY = cursorTargetY;
	    // The current pixel position is stored in 8.8 fixed point to match the target set just
	    // above.
	    cursorFixedX = cursorWorldX << 8;
	    cursorFixedY = cursorWorldY << 8;
	}

	private static void computeTarget(int targetX, int targetY) {
	    cursorTargetX = clamp(targetX, scrollStart + (boxWidth >> 1), scrollEnd - (boxWidth >> 1));
	    // The vertical range is widened by 57 below and offset by 43 from the top, matching the
	    // 43-pixel band used by clipTo mode 2.
	    cursorTargetY = clamp(targetY, viewScreenY - 43, (viewScreenY - 43 + viewHeight) - boxHeight + 57);
	}

	private static void startScroll(int targetX, int targetY) 
	{
	    beginScroll(targetX, targetY);
	    updateCamera(cursorWorldX, cursorWorldY);
	    velX = 0;
	    velY = 0;
	    contentWidth = 0;
	    contentHeight = 0;
	    boxWidth = 0;
	    boxHeight = 0;
	}
	
	private static void focusOnObject(int index) 
	{
	    cursorTargetX = activeObjects[currentChapter][index].getAttribute(2) + (activeObjects[currentChapter][index].getStat(3) >> 1);
	    cursorTargetY = activeObjects[currentChapter][index].getAttribute(3) + (activeObjects[currentChapter][index].getStat(4) >> 1);
	    if (currentStage == 1) 
	    {
    		 updateMenuCursor();
    		 setCell(11, 4,  activeObjects[currentChapter][index].getStat(9));
    		 setCellFlag(11, 4, 1);
    		    if (currentLayer != activeObjects[currentChapter][index].getStat(9)) 
    		    {
    			resetCombo(8);
    			currentLayer = activeObjects[currentChapter][index].getStat(9);
    		    }
	    }
	    else 
	    {
    		setCell(11, 4, activeObjects[currentChapter][index].getStat(9));
    		setCellFlag(11, 4, 0);
    		if (currentLayer != activeObjects[currentChapter][index].getStat(9)) 
    		{
    		    currentLayer = activeObjects[currentChapter][index].getStat(9);
    		}
	    }
	}
	
	
	static boolean isAtTarget() 
	{
	    if (cursorWorldX == cursorTargetX && cursorWorldY == cursorTargetY && velX == 0 && velY == 0) return true;
	    else return false;
	}









    private static void updateState() {
        int current;
        int value;
        int ref;

        switch (flags & 0xf)
        {
        default:
            break;

        case 2:
            velX = stepCameraVelocity(velX, 8776, 2194, 512, 1792);
            if(cameraRightUsed)
            {
                // Snap target centres pointerX in the view. Moving right, the camera may not pass
                // it; the left branch below only stops it from falling short.
                snapTargetX = (pointerX + viewCenterX) - (viewWidth >> 1) - viewScreenX;
                if(cursorTargetX > snapTargetX)
                    cursorTargetX = snapTargetX;
            } else
            if(cameraLeftUsed)
            {
                snapTargetX = (pointerX + viewCenterX) - (viewWidth >> 1) - viewScreenX;
                if(cursorTargetX < snapTargetX)
                    cursorTargetX = snapTargetX;
            }
            velY = stepCameraVelocity(velY, 4992, 1038, 512, 1792);
            // While the pointer is outside the box, the camera jumps straight to the snap target
            // and ignores velocity for that tick.
            if(isPointerDownInBox(0, 43, 240, 256))
            {
                snapTargetX = (cursorTargetX = (pointerX + viewCenterX) - (viewWidth >> 1) - viewScreenX);
                snapTargetY = (cursorTargetY = (pointerY + viewCenterY) - (viewHeight >> 1) - viewScreenY);
            } else
            {
                cursorTargetY += velY >> 8;
                cursorTargetX += velX >> 8;
            }
            if(cameraDownUsed)
            {
                snapTargetY = (pointerY + viewCenterY) - (viewHeight >> 1) - viewScreenY;
                if(cursorTargetY > snapTargetY)
                    cursorTargetY = snapTargetY;
            } else
            if(cameraUpUsed)
            {
                snapTargetY = (pointerY + viewCenterY) - (viewHeight >> 1) - viewScreenY;
                if(cursorTargetY < snapTargetY)
                    cursorTargetY = snapTargetY;
            }
            // The gesture ends only at an edge, and only once both axes sit exactly on their snap
            // targets.
            if(atEdge && cursorTargetX == snapTargetX && cursorTargetY == snapTargetY)
                resetGesture();
            break;

        case 3:
            value = cursorIndex;
            boolean nextPressed = isKeyPressed(currentStage != 1 ? 9284 : 0x2040) ||
                currentStage == 1 && isTapInBox(nextArrowX, arrowTapY,35, 35);
            if(nextPressed)
            {
                value = findNextSelectable(cursorIndex);
                updateMenuCursor();
            } else
            {
                boolean prevPressed = isKeyPressed(currentStage == 1 ? 2064 : 6416) ||
                    currentStage == 1 && isTapInBox(prevArrowX, arrowTapY,35, 35);
                if(prevPressed)
                {
                    value = -1;
                    current = cursorIndex;
                    // Scans backward for the nearest selectable object below the cursor. If none
                    // is lower, value keeps the highest selectable index, so the selection wraps
                    // to the end. It stays -1 only when nothing is selectable.
                    for(int i = activeObjects[currentChapter].length - 1; i >= 0; i--)
                    {
                        // Kinds 4, 6, 7 and 8 are skipped, and so is any object without attribute
                        // bit 2. This is the same test the bounds layout uses further down.
                        if(activeObjects[currentChapter][i].getStat(5) == 4 || activeObjects[currentChapter][i].getStat(5) == 6 || activeObjects[currentChapter][i].getStat(5) == 7 || activeObjects[currentChapter][i].getStat(5) == 8 || (activeObjects[currentChapter][i].getAttribute(6) & 2) != 2)
                            continue;
                        if(i < current)
                        {
                            value = i;
                            break;
                        }
                        if(value == -1)
                            value = i;
                    }
                    updateMenuCursor();
                }
            }
            if(value != -1)
                focusOnObject(value);
            break;

        case 4:
            value = cursorIndex;
            if(isKeyPressed(0x404))
                value = wrapIndex(cursorIndex, boardColumns, boardRows, 0, -1);
            else
            if(isKeyPressed(0x1100))
                value = wrapIndex(cursorIndex, boardColumns, boardRows, 0, 1);
            else
            if(isKeyPressed(0x810))
            {
                value = wrapIndex(cursorIndex, boardColumns, boardRows, -1, 0);
            } else {
                if(isKeyPressed(0x2040)){
                    value = wrapIndex(cursorIndex, boardColumns, boardRows, 1, 0);
                }
            }
            if(value != -1)
            {
                cursorIndex = value;
                focusOnObject(value);
            }
            break;

        case 5:
            value = cursorIndex;
            ref = keypadCursor;
            // keypadCursor indexes a 3 by 4 grid, row-major: cell 7 is column 1, row 2. The moves
            // below wrap on both axes.
            int col = keypadCursor % 3;
            int row = keypadCursor / 3;
            if(isKeyPressed(262176) && (keypadCursor < 9 || keypadCursor == 10))
            {
                // Only cells 0 to 8 and 10 add to the path. Cell 10 stores 0 and the others store
                // cell + 1, so cell 4 stores 5. enteredDigits has no bounds check against enteredDigitCount.
                enteredDigits[enteredDigitCount] = (short)(keypadCursor != 10 ? keypadCursor + 1 : 0);
                enteredDigitCount++;
                codeEntryChanged = true;
            } else
            if(isKeyPressed(2064))
                col = ((col - 1) + 3) % 3;
            else
            if(isKeyPressed(8256))
                col = ((col + 1) + 3) % 3;
            else
            if(isKeyPressed(1028))
                row = ((row - 1) + 4) % 4;
            else
            if(isKeyPressed(4352))
                row = ((row + 1) + 4) % 4;
            int gridRow = 0;
            // Pointer hover or tap over a grid cell overrides the key result. The inner break ends
            // only the column loop, so a later row can override the hovered cell.
            do
            {
                if(gridRow >= 4)
                    break;
                for(int gridCol = 0; gridCol < 3; gridCol++)
                {
                    if(isPointerDownInBox(keypadLeft + gridCol * (keypadKeyWidth + keypadGapX), keypadTop + gridRow * (keypadKeyHeight + keypadGapY), keypadKeyWidth, keypadKeyHeight))
                    {
                        col = gridCol;
                        row = gridRow;
                        break;
                    }
                    // The tap tests keypadCursor before the hovered column and row are applied, so
                    // it acts on the cell from the previous tick.
                    if(isTapInBox(keypadLeft + gridCol * (keypadKeyWidth + keypadGapX), keypadTop + gridRow * (keypadKeyHeight + keypadGapY), keypadKeyWidth, keypadKeyHeight) && (keypadCursor < 9 || keypadCursor == 10))
                    {
                        enteredDigits[enteredDigitCount] = (short)(keypadCursor != 10 ? keypadCursor + 1 : 0);
                        enteredDigitCount++;
                        codeEntryChanged = true;
                        clearPointerDown();
                        break;
                    }
                }

                gridRow++;
            } while(true);
            keypadCursor = col + 3 * row;
            // The selected object changes only when the cell actually moved; otherwise value keeps
            // cursorIndex.
            if(ref != keypadCursor)
                value = (short)Sprite2.indexById(actorTable[currentChapter][keypadObjects[keypadCursor]].getAttribute(1));
            if(value != -1)
            {
                cursorIndex = value;
                focusOnObject(value);
            }
            break;

        case 6:
            velX = stepCameraVelocity(velX, 8256, 2064, 127, 1280);
            // Velocity is kept in 1/256 pixel units, so the shift by 8 turns it into whole pixels
            // before it moves the camera; a velocity of 640 moves the camera 2 pixels.
            cursorTargetX += velX >> 8;
            if(cursorAnimA == 2)
            {
                // Both horizontal keys are released first, so each tick only the key for the
                // pointer's current side stays pressed.
                instance.keyReleased(-3);
                instance.keyReleased(-4);
                velX = stepCameraVelocity(velX, 8256, 2064, 512, 1792);
                cursorTargetX += velX >> 8;
                if(isPointerDownInBox(cursorTargetX, 78, 200 - cursorTargetX, 130))
                    instance.keyPressed(-4);
                else
                if(isPointerDownInBox(42, 78, cursorTargetX, 130))
                    instance.keyPressed(-3);
            }
            break;

        case 7:
            int slot = 0;
            if(isPointerDownInBox(52, (cursorWorldY - viewCenterY + (viewHeight >> 1) + viewScreenY) - 32 - 5,30, 30))
            {
                instance.keyPressed(-1);
                slot = 2;
                if(cursorAnimA == 4)
                    drawSlot(0, slot, 2, 0);
            } else
            if(isPointerDownInBox(52, cursorWorldY - viewCenterY + (viewHeight >> 1) + viewScreenY + 17 - 5,30, 30))
            {
                instance.keyPressed(-2);
                slot = 3;
                if(cursorAnimA == 4)
                    drawSlot(0, slot, 2, 0);
            } else
            {
                drawSlot(0, 1, 2, 0);
            }
            velY = stepCameraVelocity(velY, 4352, 0x404, 127, 1280);
            cursorTargetY += velY >> 8;
            break;
        }
        switch(flags & 0x300)
        {
        default:
            break;

        case 0:
            beginScroll(cursorTargetX, cursorTargetY);
            break;

        case 256:
            if(cursorWorldX != cursorTargetX)
            {
                // Easing in 1/256 pixel units: with cursorEaseSpeedX 4 and frameTimeMs 50 the step is
                // (4<<8)*50/1000 = 51 sub-pixels per tick. The long cast keeps the product from
                // overflowing before the divide.
                value = (int)(((long)(cursorEaseSpeedX << 8) * (long)frameTimeMs) / 1000L);
                ref = cursorTargetX << 8;
                // The step always points from cursorFixedX toward the target, whichever side the
                // current position is on.
                value = cursorFixedX >= ref ? -value : value;
                int dist = Math.abs(ref - cursorFixedX);
                // Clamping to the remaining distance lets the last step land exactly on the target
                // instead of overshooting and oscillating.
                value = clamp(value, -dist, dist);
                cursorFixedX += value;
                // cursorWorldX is refreshed from the sub-pixel value only while it differs from
                // cursorTargetX, so it reaches the target exactly once the clamped step closes the gap.
                cursorWorldX = cursorFixedX >> 8;
            }
            if(cursorWorldY != cursorTargetY)
            {
                value = (int)(((long)(cursorEaseSpeedY << 8) * (long)frameTimeMs) / 1000L);
                ref = cursorTargetY << 8;
                value = cursorFixedY >= ref ? -value : value;
                int dist = Math.abs(ref - cursorFixedY);
                value = clamp(value, -dist, dist);
                cursorFixedY += value;
                cursorWorldY = cursorFixedY >> 8;
            }
            break;

        case 512:
            if(cursorAnimA == 4)
            {
                cursorTargetY = clamp(cursorTargetY, (viewScreenY - 43) + 13 + 28, ((viewScreenY - 43) + viewHeight) - 7 - 28);
                beginScroll(cursorTargetX, cursorTargetY);
            } else
            if(cursorAnimA == 3)
            {
                cursorTargetX = clamp(cursorTargetX, viewScreenX, (viewScreenX + viewWidth) - contentWidth + 56 - 3);
                cursorTargetY = clamp(cursorTargetY, ((viewScreenY - 43) + (contentHeight >> 1)) - 15, (((viewScreenY - 43) + viewHeight) - (contentHeight >> 1)) - 20 + 53);
                beginScroll(cursorTargetX, cursorTargetY);
            } else
            {
                cursorTargetX = clamp(cursorTargetX, scrollStart + (boxWidth >> 1), scrollEnd - (boxWidth >> 1));
                cursorTargetY = clamp(cursorTargetY, viewScreenY - 43, (viewScreenY - 43) + viewHeight - boxHeight);
                beginScroll(cursorTargetX, cursorTargetY);
            }
            break;

        case 768:
            cursorTargetX = clamp(cursorTargetX, (viewCenterX - (viewWidth >> 1)) + (boxWidth >> 1), (viewCenterX + (viewWidth >> 1)) - (boxWidth >> 1));
            beginScroll(cursorTargetX, cursorTargetY);
            break;
        }
        // scriptsHalted is reset only once the eased position has reached the camera target, no node is
        // active and no path is pending.
        if(allowCameraUpdates && !canProcessPaths() && cursorWorldY == cursorTargetY && cursorWorldX == cursorTargetX && scriptWaitAction == -1)
            scriptsHalted = false;
        switch(flags & 0xf0)
        {
        default:
            break;
        case 32:
            updateCamera(cursorWorldX, cursorWorldY);
            break;
        case 48:
            value = cursorWorldX - viewCenterX;
            ref = cursorWorldY - viewCenterY;
            int stepX = velX >> 8;
            int stepY = velY >> 8;
            if(value < 0)
            {
                // The 60 pixel margin and the check on stepX make the view scroll only when the
                // target is near the left edge and still moving outward.
                if((value -= 60) < -(viewWidth >> 1) && stepX < 0)
                    updateCamera(viewCenterX + stepX, viewCenterY);
            } else
            {
                if((value += 60) > (viewWidth >> 1) && stepX > 0)
                    updateCamera(viewCenterX + stepX, viewCenterY);
            }
            if(ref < 0)
            {
                // The vertical margin is 59 pixels. The break skips the lower-half check, because
                // only one direction can apply.
                if((ref -= 59) < -(viewHeight >> 1) && stepY < 0)
                    updateCamera(viewCenterX, viewCenterY + stepY);
                break;
            }
            if((ref += 59) > (viewHeight >> 1) && stepY > 0)
                updateCamera(viewCenterX, viewCenterY + stepY);
            break;
        case 64:
            if(viewCenterX != cursorWorldX)
            {
                // 36864 is 144 << 8, so the follow speed here is fixed at 144 pixels per second
                // scaled by frameTimeMs; with frameTimeMs 50 that is 1843 sub-pixels per tick.
                value = (int)((36864L * (long)frameTimeMs) / 1000L);
                ref = cursorWorldX << 8;
                value = viewCenterXFine >= ref ? -value : value;
                int dist = Math.abs(ref - viewCenterXFine);
                value = clamp(value, -dist, dist);
                viewCenterXFine += value;
                viewCenterX = viewCenterXFine >> 8;
            }
            if(viewCenterY != cursorWorldY)
            {
                value = (int)((36864L * (long)frameTimeMs) / 1000L);
                ref = cursorWorldY << 8;
                value = viewCenterYFine >= ref ? -value : value;
                int dist = Math.abs(ref - viewCenterYFine);
                value = clamp(value, -dist, dist);
                viewCenterYFine += value;
                viewCenterY = viewCenterYFine >> 8;
            }
            // updateCamera runs every tick in this mode, even after viewCenterX and viewCenterY have
            // caught up with the target.
            updateCamera(viewCenterX, viewCenterY);
            break;
        }
        if((flags & 0x1000) != 4096)
        {
            short attrs = -1;
            short kind = -1;
            layout:
            {
                if(cursorIndex != -1)
                {
                    attrs = activeObjects[currentChapter][cursorIndex].getAttribute(6);
                    kind = activeObjects[currentChapter][cursorIndex].getStat(5);
                    // The selection frame is drawn only for objects with attribute bit 2, and not
                    // while the current screen state is 14. Bit 31 of the state is masked off
                    // before the compare.
                    if((attrs & 2) == 2 && (screenStates[stateTop] & 0x7fffffff) != 14)
                    {
                        computeBounds(cursorIndex);
                        int width = anchorBounds[2];
                        int height = anchorBounds[3];
                        int left = anchorBounds[0];
                        int top = anchorBounds[1];
                        // An object at least as big as the view in both dimensions gets no frame
                        // corners.
                        if(width >= viewWidth && height >= viewHeight)
                        {
                            setRangeState(2, cursorNodeIds.length, false);
                        } else
                        {
                            if(!allNodesReady(2, cursorNodeIds.length))
                                setRangeState(2, cursorNodeIds.length, true);
                            frameBoxX = left;
                            frameBoxY = top;
                            frameBoxWidth = width;
                            frameBoxHeight = height;
                            // The top of the frame is pinned into the view, and the height shrinks
                            // by the clipped part so the bottom corners stay where they were. The
                            // 7 is the corner sprite size.
                            int topY = clamp(top, viewScreenY, viewScreenY + viewHeight);
                            setSpritePosition(cursorNodeIds[2], left, topY);
                            setSpritePosition(cursorNodeIds[4], (left + width) - 7, topY);
                            if(topY == viewScreenY)
                                height -= viewScreenY - anchorBounds[1];
                            int bottomY = clamp((topY + height) - 7, viewScreenY, viewScreenY + viewHeight);
                            setSpritePosition(cursorNodeIds[3], left, bottomY);
                            setSpritePosition(cursorNodeIds[5], (left + width) - 7, bottomY);
                            if((flags & 0x800) == 2048)
                            {
                                int rowTop = anchorBounds[1];
                                placeNode(hudSprites[2], 0, 10, 2, 0);
                                placeNode(hudSprites[2], 1, 11, 2, 0);
                                setRangeState(0, 2, true);
                                // The side arrows sit 11 pixels outside the frame and are centred
                                // vertically on its height, which assumes the arrows are 15 pixels
                                // tall.
                                setSpritePosition(cursorNodeIds[0], left - 11, rowTop + ((height - 15) >> 1));
                                setSpritePosition(cursorNodeIds[1], left + width + 11, rowTop + ((height - 15) >> 1));
                                // prevArrowX, arrowTapY and nextArrowX are the tap boxes for the
                                // previous and next arrows tested in case 3.
                                prevArrowX = (left - 11) - 11 - 14;
                                arrowTapY = rowTop + ((height - 15) >> 1);
                                nextArrowX = (left + width) + 11;
                                // The break skips the cursor node refresh and the dirty marking
                                // below for this tick.
                                break layout;
                            }
                        }
                    }
                } else
                if(allNodesReady(2, cursorNodeIds.length))
                    setRangeState(2, cursorNodeIds.length, false);
                if((flags & 0x400) == 1024)
                {
                    if(!allNodesReady(0, 2))
                        setRangeState(0, 2, true);
                    // The cursor node shows frame 13 over kind 14 and frame 2 over other
                    // selectable targets or while an action is pending. It falls back to frame 0
                    // otherwise, and changes only while it still shows hudSprites[2].
                    if((attrs != -1 && (attrs & 2) == 2) || pendingAction != -1)
                    {
                        if(spriteImages[cursorNodeIds[0]] == hudSprites[2] && spriteAnims[cursorNodeIds[0]] == 0)
                            if(kind == 14)
                                placeNode(hudSprites[2], 0, 13, 2, 0);
                            else
                                placeNode(hudSprites[2], 0, 2, 2, 0);
                    } else
                    if(spriteImages[cursorNodeIds[0]] == hudSprites[2] && spriteAnims[cursorNodeIds[0]] == 2)
                        placeNode(hudSprites[2], 0, 0, 2, 0);
                    else
                    if(spriteImages[cursorNodeIds[0]] == hudSprites[2] && spriteAnims[cursorNodeIds[0]] == 13)
                        placeNode(hudSprites[2], 0, 0, 2, 0);
                    // The box is zeroed before measuring, so a failed measure cannot leave an old
                    // size in place.
                    boxWidth = boxHeight = 0;
                    drawSprite(spriteImages[cursorNodeIds[0]], spriteAnims[cursorNodeIds[0]], 0);
                    boxWidth = anchorBounds[2];
                    boxHeight = anchorBounds[3];
                    alignNodes();
                } else
                if(allNodesReady(0, 2))
                    setRangeState(0, 2, false);
                dirtyCells[10] |= 1;
                dirtyCells[10] |= 0x20;
                dirtyCells[10] |= 0x80;
                dirtyCells[10] |= 0x10;
                dirtyCells[10] |= 8;
                dirtyCells[11] |= 4;
                dirtyCells[11] |= 2;
                dirtyCells[11] |= 1;
                dirtyCells[11] |= 0x20;
                dirtyCells[11] |= 0x40;
                dirtyCells[11] |= 0x80;
                dirtyCells[11] |= 0x100;
                dirtyCells[11] |= 0x200;
                dirtyCells[11] |= 0x400;
                dirtyCells[11] |= 0x1000;
                dirtyCells[11] |= 0x800;
                dirtyCells[11] |= 8;
                dirtyCells[11] |= 0x10;
            }
            if(!loading)
            {
                int screenX = cursorWorldX - viewCenterX + (viewWidth >> 1) + viewScreenX;
                int screenY = cursorWorldY - viewCenterY + (viewHeight >> 1) + viewScreenY;
                // 299 is the screen Y where the lower tray begins. Crossing it switches flags to
                // 1890, pushing the previous value so popFlags can restore it later.
                if((prevCursorWorldY - viewCenterY + (viewHeight >> 1) + viewScreenY + boxHeight) >= 299)
                    screenRedrawFlags[10] |= 1;
                if(screenY >= 299 || (flags == 1890 && (screenY + boxHeight) >= 299))
                {
                    // The switch runs only once. It is skipped while already in 1890, and in mode
                    // 68.
                    if(flags != 1890 && flags != 68)
                    {
                        beginScroll(cursorWorldX, cursorWorldY - 32);
                        screenX = cursorWorldX - viewCenterX + (viewWidth >> 1) + viewScreenX;
                        screenY = cursorWorldY - viewCenterY + (viewHeight >> 1) + viewScreenY;
                        pushFlags(1890);
                        setCell(10, 7, -1);
                        savedHoverLabel = -1;
                        setCellBits(10, 5, 8192, 0);
                    }
                    // Dropping inside the left tray slot, x 6 to 47 and bottom 308 to 347, arms
                    // action 6; the right slot at x 196 to 237 arms action 21. pendingAction stops
                    // the slot from re-arming on every tick.
                    if(leftArrowShown && screenX >= 6 && screenX <= 47 && (screenY + boxHeight) >= 308 && (screenY + boxHeight) <= 347)
                    {
                        if(pendingAction != 6)
                        {
                            placeNode(hudSprites[2], 0, 3, 2, 0);
                            pendingAction = 6;
                            setCell(10, 7, 7698);
                            savedHoverLabel = -1;
                            showCell(10, 6);
                            setCell(10, 4, 9);
                        }
                    } else
                    if(rightArrowShown && screenX >= 196 && screenX <= 237 && (screenY + boxHeight) >= 308 && (screenY + boxHeight) <= 347)
                    {
                        if(pendingAction != 21)
                        {
                            placeNode(hudSprites[2], 0, 3, 2, 0);
                            pendingAction = 21;
                            setCell(10, 7, 5888);
                            savedHoverLabel = -1;
                            showCell(10, 6);
                            setCell(10, 3, 10);
                        }
                    } else
                    {
                        pendingAction = -1;
                        if(spriteImages[cursorNodeIds[0]] == hudSprites[2] && spriteAnims[cursorNodeIds[0]] != 5)
                        {
                            setCell(10, 7, -1);
                            savedHoverLabel = -1;
                            placeNode(hudSprites[2], 0, 1, 2, 0);
                        } else
                        if(spriteImages[cursorNodeIds[0]] == hudSprites[2])
                        {
                            setCell(10, 7, 11794);
                            savedHoverLabel = -1;
                        } else
                        {
                            setCell(10, 7, -1);
                        }
                        setCellBits(10, 5, 8192, 0);
                        hideCell(10, 6);
                        setCell(10, 4, 3);
                        setCell(10, 3, 4);
                    }
                    screenRedrawFlags[10] |= 2;
                } else
                if(flags == 1890 && screenY < 0x10b)
                {
                    placeNode(hudSprites[2], 0, 0, 2, 0);
                    pendingAction = -1;
                    popFlags();
                    setCell(10, 7, 5891);
                    savedHoverLabel = -1;
                    hideCell(10, 6);
                    setCell(10, 4, 3);
                    setCell(10, 3, 4);
                    beginScroll(cursorWorldX, cursorWorldY + 32);
                    screenRedrawFlags[10] |= 1;
                } else
                if(flags != 2115)
                {
                    if(spriteImages[cursorNodeIds[0]] == hudSprites[2] && spriteAnims[cursorNodeIds[0]] == 4)
                    {
                        // Colour 11794 marks the node's state 4. The previous colour is saved once
                        // and restored when the state ends.
                        if(getColorIndex(10, 7) != 11794)
                        {
                            savedNodeLabel = getColorIndex(10, 7);
                            setCell(10, 7, 11794);
                            savedHoverLabel = -1;
                        }
                    } else
                    if(getColorIndex(10, 7) == 11794)
                    {
                        setCell(10, 7, savedNodeLabel);
                        savedHoverLabel = -1;
                    }
                }
            }
        }
    }

    private static void resetNodes()
    {
        if(cursorNodeIds[0] != -1)
        {
            markSpriteDone(cursorNodeIds[0]);
            clearSpriteHold(cursorNodeIds[0]);
            cursorNodeIds[0] = -1;
        }
        if(cursorNodeIds[1] != -1)
        {
            markSpriteDone(cursorNodeIds[1]);
            clearSpriteHold(cursorNodeIds[1]);
            cursorNodeIds[1] = -1;
        }
        placeNode(hudSprites[2], 0, 0, 2, 0);
        // Slot 0 is refilled by placeNode just above, but slot 1 gets an empty sprite. Both start
        // inactive.
        cursorNodeIds[1] = spawnSprite(null, 0, 0, 0, 0, 0, 0, true, false, -1, -1, 0, 0);
        setSpriteActive(cursorNodeIds[0], false);
        setSpriteActive(cursorNodeIds[1], false);
        boxHeight = boxWidth = 0;
    }

    private static void relayoutNodes()
    {
        int frame = 6;
        // The frame corners in slots 2 and up take consecutive frames starting at 6.
        for(int slot = 2; slot < cursorNodeIds.length; slot++)
        {
            placeNode(hudSprites[2], slot, frame++, 2, 0);
            setSpriteActive(cursorNodeIds[slot], false);
        }

    }

    /**
     * Returns true for an empty range.
     */
    private static boolean allNodesReady(int from, int to)
    {
        for(int slot = from; slot < to; slot++)
            if(!isSpriteActive(cursorNodeIds[slot]))
                return false;

        return true;
    }

    private static void setRangeState(int from, int to, boolean active)
    {
        for(int slot = from; slot < to; slot++)
            setSpriteActive(cursorNodeIds[slot], active);

    }

    private static void setNodeState(int unused, Sprite sprite, int anim)
    {
        // Compares with the state of slot 0 only, and rebuilds that sprite at the cursor's screen
        // position when the state changes. The first argument is not used.
        byte current = spriteAnims[cursorNodeIds[0]];
        if(current != anim)
        {
            int screenX = cursorWorldX - viewCenterX + (viewWidth >> 1) + viewScreenX;
            int screenY = cursorWorldY - viewCenterY + (viewHeight >> 1) + viewScreenY;
            initSprite(cursorNodeIds[0], sprite, 0, screenX, screenY, anim, 0, 1, false, false, current, 2, 260, 0);
        }
    }

    private static void placeNode(Sprite sprite, int slot, int anim, int loopType, int sound)
    {
        // Skips the respawn when the slot already shows the same sprite and frame, which keeps its
        // running animation.
        if(cursorNodeIds[slot] != -1 && spriteImages[cursorNodeIds[slot]] == sprite && spriteAnims[cursorNodeIds[slot]] == anim)
            return;
        if(cursorNodeIds[slot] != -1)
        {
            markSpriteDone(cursorNodeIds[slot]);
            clearSpriteHold(cursorNodeIds[slot]);
            cursorNodeIds[slot] = -1;
        }
        // A new node is spawned at the cursor position, converted from world to screen
        // coordinates.
        cursorNodeIds[slot] = spawnSprite(sprite, 0, (cursorWorldX - viewCenterX + (viewWidth >> 1)) + viewScreenX, (cursorWorldY - viewCenterY + (viewHeight >> 1)) + viewScreenY, anim, 0, loopType, false, false, -1, -1, sound, 0);
    }

    private static void alignNodes()
    {
        int screenX = cursorWorldX - viewCenterX + (viewWidth >> 1) + viewScreenX;
        int screenY = cursorWorldY - viewCenterY + (viewHeight >> 1) + viewScreenY;
        setSpritePosition(cursorNodeIds[0], screenX, screenY);
        setSpritePosition(cursorNodeIds[1], screenX, screenY);
    }

    private static void computeBounds(int objIndex)
    {
        // Minimum hit size is 10 by 10. A smaller object is grown around its centre: width 4
        // becomes 10 and shifts left by 3.
        int offset = activeObjects[currentChapter][objIndex].computeOffset();
        anchorBounds[0] = activeObjects[currentChapter][objIndex].getAttribute(2) - offset;
        anchorBounds[1] = (activeObjects[currentChapter][objIndex].getAttribute(3) - viewCenterY + (viewHeight >> 1) + viewScreenY);
        anchorBounds[2] = activeObjects[currentChapter][objIndex].getStat(3);
        if(anchorBounds[2] < 10)
        {
            anchorBounds[0] -= (10 - anchorBounds[2]) >> 1;
            anchorBounds[2] = 10;
        }
        anchorBounds[3] = activeObjects[currentChapter][objIndex].getStat(4);
        if(anchorBounds[3] < 10)
        {
            anchorBounds[1] -= (10 - anchorBounds[3]) >> 1;
            anchorBounds[3] = 10;
        }
    }

    private static byte[] copyBytes(byte[] data)
    {
        // Returns the same array unchanged. The loop copies each element onto itself.
        for(int i = 0; i < data.length; i++)
            data[i] = data[i];

        return data;
    }



	private static Sprite loadSprite(int chunkId, int line, boolean resetRuns, boolean keepLink) {
		Sprite sprite = new Sprite();
		sprite.setData(readChunk(chunkId), 0);
		if(resetRuns) {
			if(line == -1) {
				for(int run = 0; run < sprite.paletteCount; run++) {
					sprite.buildImages(run, 0, -1, -1);
				}

			} else {
				sprite.buildImages(line, 0, -1, -1);
			}
			if(!keepLink) {
				sprite.definition = null;
			}
		}
		return sprite;
	}

	public static void setSpriteFrame(Sprite sprite, int frameValue) {
		if(sprite != null) {
			// Frame values are in steps of four, so value 8 selects line 2; values beyond the last
			// line are clamped to it.
			int line = frameValue >> 2;
			if(line < sprite.paletteCount) {
				sprite.setPalette(line);
			} else {
				sprite.setPalette(sprite.paletteCount - 1);
			}
			setLayerShade(sprite, frameValue);
		}
	}

	private static void setLayerShade(Sprite sprite, int frameValue) {
		if(sprite != null) {
			int line = frameValue >> 2;
			if(line >= sprite.paletteCount) {
				line = sprite.paletteCount - 1;
			}
			// Only the two font sprites carry per-line shades, and each reads its own table.
			if(sprite == fonts[0]) {
				sprite.setVariant(frameShades[line]);
			} else if(sprite == fonts[1]) {
				sprite.setVariant(altFrameShades[line]);
			}
		}
	}

	private static void updateTileFlags(int slot, int flags) {
		dirtyFlags |= flags;
		nestedPaintDepth++;
		// The index is one-based here; zero means no slot, so only the flag bits are applied.
		slot--;
		if(slot >= 0) {
			if(stackScreens[slot] != -1) {
				screenRedrawFlags[stackScreens[slot]] |= 1;
			}
			// The top bit of a screen state is a marker and is masked off before dispatch.
			int state = 0x7fffffff & screenStates[slot];
			handleState(state, slot, 3);
		}
		nestedPaintDepth--;
		// The flags passed in apply only during this call.
		dirtyFlags = 0;
	}

	private static void drawCursor() {
		if(viewClipHeight > 0) {
			clipTo(activeGraphics, 1);
			drawObjects(0);
		}
	}
	private static void updateEntities() {
		if(!entityUpdatesEnabled) {
			return;
		}
		int count = 0;
		if(activeObjects != null && currentChapter >= 0 && activeObjects[currentChapter] != null) {
			count = activeObjects[currentChapter].length;
		}
		int startFrame = 0;
		Random random = null;
		int index = 0;
		while(index < count) {
			int obj = index;
			// Objects without bit 2 in attribute 6 lose any sprite they own; attribute 5 holds the
			// sprite slot plus one, with -1 meaning none.
			if((activeObjects[currentChapter][obj].getAttribute(6) & 2) == 0) {
				markSpriteDone((short)(activeObjects[currentChapter][obj].getAttribute(5) - 1));
				clearSpriteHold((short)(activeObjects[currentChapter][obj].getAttribute(5) - 1));
				activeObjects[currentChapter][obj].setAttribute(5, -1);
				index++;
				continue;
			}
			if(filterType != 0 ? activeObjects[currentChapter][obj].getStat(5) != filterType : activeObjects[currentChapter][obj].getStat(5) != filterType && activeObjects[currentChapter][obj].getStat(5) != 14) {
				index++;
				continue;
			}
			if(hintsShown) {
				if(activeObjects[currentChapter][obj].getAttribute(5) == -1) {
					if(random == null) {
						random = new Random(System.currentTimeMillis());
					}
					Sprite sprite = hudSprites[11];
					activeObjects[currentChapter][obj].setAttribute(5, spawnSprite(sprite, 0, (activeObjects[currentChapter][obj].getAttribute(2) + activeObjects[currentChapter][obj].getStat(3) / 2) - activeObjects[currentChapter][obj].computeOffset(), (activeObjects[currentChapter][obj].getAttribute(3) + activeObjects[currentChapter][obj].getStat(4) / 2 - viewCenterY) + (viewHeight >> 1) + viewScreenY, 2, 0, 2, false, false, -1, -1, 0, 0) + 1);
					playSpriteAnim((short)(activeObjects[currentChapter][obj].getAttribute(5) - 1), 2, startFrame);
					// Stagger the start frame of each spawned sprite randomly
					int roll = random.nextInt();
					if(roll < 0) {
						roll = -roll;
					}
					int divisor = roll % 3 + 1;
					int runLength = sprite.getAnimationDuration(2);
					// Each following sprite starts at a random share of the run length into the
					// animation, which keeps the sprites out of step.
					startFrame = (startFrame + (runLength / divisor + runLength)) % runLength;
					index++;
					continue;
				}
				if(activeObjects[currentChapter][obj].getAttribute(5) > 0) {
					// Objects 24/25 and 6/7 share one doorOpen flag; when the second of a pair is
					// reached its partner's sprite is finished.
					if((obj == 24 || obj == 6) && doorOpen) {
						doorOpen = false;
					}
					if(obj == 25 && !doorOpen) {
						markSpriteDone((short)(activeObjects[currentChapter][24].getAttribute(5) - 1));
						doorOpen = true;
					}
					if(obj == 7 && !doorOpen) {
						markSpriteDone((short)(activeObjects[currentChapter][6].getAttribute(5) - 1));
						doorOpen = true;
					}
					setSpritePosition((short)(activeObjects[currentChapter][obj].getAttribute(5) - 1), (activeObjects[currentChapter][obj].getAttribute(2) + activeObjects[currentChapter][obj].getStat(3) / 2) - activeObjects[currentChapter][obj].computeOffset(), (activeObjects[currentChapter][obj].getAttribute(3) + activeObjects[currentChapter][obj].getStat(4) / 2 - viewCenterY) + (viewHeight >> 1) + viewScreenY);
				}
			} else if(activeObjects[currentChapter][obj].getAttribute(5) > 0) {
				releasedObjectSprites++;
				markSpriteDone((short)(activeObjects[currentChapter][obj].getAttribute(5) - 1));
				clearSpriteHold((short)(activeObjects[currentChapter][obj].getAttribute(5) - 1));
				activeObjects[currentChapter][obj].setAttribute(5, -1);
			}
			index++;
		}
	}

	public static void renderMap(boolean scrolledOnly) {
		// This gives the top-left visible cell; it matches getViewX and getViewY divided by the
		// cell size.
		int viewCol = (viewCenterX + shakeOffsetX - (viewWidth >> 1)) / tileWidths[currentChapter];
		int viewRow = (viewCenterY + shakeOffsetY - (viewHeight >> 1)) / tileHeights[currentChapter];
		int leftCol = viewCol;
		int topRow = viewRow;
		int colsPerScreen = backgroundWidth / tileWidths[currentChapter];
		int rowsPerScreen = backgroundHeight / tileHeights[currentChapter];
		int colFrom = leftCol;
		int colTo = leftCol;
		int rowFrom = topRow;
		int rowTo = topRow;
		// Only the columns and rows that scrolled into view are worked out, clamped to one
		// screen's worth and to the map bounds, so a small scroll redraws just the newly exposed
		// strip.
		if(drawnOriginCol < leftCol) {
			colFrom = drawnOriginCol + colsPerScreen;
			colTo = leftCol + colsPerScreen;
			if(colFrom < colTo - colsPerScreen) {
				colFrom = colTo - colsPerScreen;
			}
			if(colTo > layerColumns[currentChapter]) {
				colTo = layerColumns[currentChapter];
			}
		} else if(leftCol < drawnOriginCol) {
			colTo = drawnOriginCol;
			colFrom = leftCol;
			if(colTo > colFrom + colsPerScreen) {
				colTo = colFrom + colsPerScreen;
			}
			if(colFrom < 0) {
				colFrom = 0;
			}
		}
		if(drawnOriginRow < topRow) {
			rowFrom = drawnOriginRow + rowsPerScreen;
			rowTo = topRow + rowsPerScreen;
			if(rowFrom < rowTo - rowsPerScreen) {
				rowFrom = rowTo - rowsPerScreen;
			}
			if(rowTo > layerRows[currentChapter]) {
				rowTo = layerRows[currentChapter];
			}
		} else if(topRow < drawnOriginRow) {
			rowTo = drawnOriginRow;
			rowFrom = topRow;
			if(rowTo > rowFrom + rowsPerScreen) {
				rowTo = rowFrom + rowsPerScreen;
			}
			if(rowFrom < 0) {
				rowFrom = 0;
			}
		}
		// The new origin is stored before drawing so the next call measures its scroll from here.
		drawnOriginCol = leftCol;
		drawnOriginRow = topRow;

		if(scrolledOnly) {
			if(colFrom < colTo) {
				int rowEnd = rowFrom;
				if(rowFrom > layerRows[currentChapter]) {
					rowEnd = layerRows[currentChapter];
				}
				int rowStart = viewRow;
				if(viewRow < 0) {
					rowStart = 0;
				}
				for(int row = rowStart; row < rowEnd; row++) {
					drawRow(colFrom, colTo, row);
				}

			}
			if(rowFrom < rowTo) {
				int colEnd = leftCol + colsPerScreen;
				if(colEnd > layerColumns[currentChapter]) {
					colEnd = layerColumns[currentChapter];
				}
				for(int newRow = rowFrom; newRow < rowTo; newRow++) {
					drawRow(leftCol, colEnd, newRow);
				}

			}
			if(colFrom < colTo) {
				int sideRowEnd = viewRow + rowsPerScreen;
				if(sideRowEnd > layerRows[currentChapter]) {
					sideRowEnd = layerRows[currentChapter];
				}
				int sideRowStart = rowTo;
				if(rowTo < 0) {
					sideRowStart = 0;
				}
				for(int sideRow = sideRowStart; sideRow < sideRowEnd; sideRow++) {
					drawRow(colFrom, colTo, sideRow);
				}

			}
		} else {
			// Tiles start at minus the sub-cell remainder so partly visible edge cells line up
			// with the scroll.
			int tileX = -((viewCenterX - (viewWidth >> 1)) % tileWidths[currentChapter]);
			int startY = -((viewCenterY - (viewHeight >> 1)) % tileHeights[currentChapter]);
			for(int col = colFrom; col < colTo; col++) {
				int tileY = startY;
				for(int tileRow = rowFrom; tileRow < rowTo; tileRow++) {
					drawTile(tileMap[currentChapter][tileRow][col], tileX, tileY);
					tileY += tileHeights[currentChapter];
				}

				tileX += tileWidths[currentChapter];
			}

		}
	}

	private static void initBar(int bar, int xSteps, int frames, int x, int y, int width,
			int height, int spare, int style) {
		// Each bar uses six slots in barRects and barStates, so a bar starts at slot bar * 6.
		int base = bar * 6;
		barStates[base] = 1;
		barStates[base + 1] = frames;
		barStates[base + 2] = 0;
		barStates[base + 3] = 240 - barRects[base + 3];
		barStates[base + 4] = height - barRects[base + 4];
		barStates[base + 5] = style;
		barRects[base] = 0;
		barRects[base + 1] = 0;
		barRects[base + 2] = y;
	}

	private static void paintBars() {
		if(!barsVisible) {
			return;
		}
		for(int i = 0; i < 12; i += 6) {
			if(barRects[i + 3] == 0 || barRects[i + 4] == 0) {
				continue;
			}
			if(i == 6 && stackScreens[stateTop] == 24) {
				continue;
			}
			screenGraphics.setColor(barRects[i]);
			int x = barRects[i + 1];
			int y = barRects[i + 2];
			int w = barRects[i + 3];
			int h = barRects[i + 4];
			// Negative widths or heights grow the bar left or up from its anchor.
			if(w < 0) {
				w = -w;
				x -= w;
			}
			if(h < 0) {
				h = -h;
				y -= h;
			}
			screenGraphics.setClip(x, y, w, h);
			screenGraphics.fillRect(x, y, w, h);
			// 666 in slot 3 of a bar's state marks a bar that also draws its icon.
			if(barStates[i + 3] == 666) {
				drawImageById(barIcons[i / 6], x + 9, y, (w - 8) - 9, h, 2112);
			}
			softKeysDirty = true;
		}

	}

	public static void blinkCursor() {
		// Once the timer passes its limit it is set to -1, which stops blinking and posts event
		// 269 a single time.
		if(blinkTimer > blinkLimit) {
			blinkTimer = -1;
			addEvent(269);
		}

		if(blinkTimer >= 0) {
			// The overlay shows during the first half of each period of twice blinkPeriod ticks.
			if(blinkTimer % (blinkPeriod << 1) < blinkPeriod) {
				clipTo(activeGraphics, 1);
				screenGraphics.setColor(-2);
				screenGraphics.fillRect(viewScreenX, viewScreenY, viewWidth, viewHeight);
			}
			// While confirmed2 is set the timer holds still, so the blink phase freezes.
			if(!confirmed2) {
				blinkTimer++;
			}
		}

	}


	private static void resetMenu() {
		panelShakeStep = -1;
		panelShakeX = 0;
		panelShakeY = 0;
		panelShakeRange = 1;
		addEvent(274);
	}

	private static void resetCombo(int rate) {
		revealTicks = 0;
		revealedChars = 0;
		revealAccumulator = 0;
		savedScroll = 0;
		// Stored as 8.8 fixed point, and any rate of zero or below is raised to 1 so the
		// accumulator always advances.
		revealRate = (rate > 0 ? rate : 1) << 8;
	}

	private static int applyComboLimit(int limit) {
		// A tick count of -1 means the limit was already reached; from then on the caller's value
		// passes straight through.
		if(revealTicks == -1) {
			return limit;
		}
		if(revealedChars >= limit) {
			// Once the running value reaches the limit, tickCombo stops counting and later calls
			// return the limit unchanged.
			revealTicks = -1;
			return limit;
		} else {
			return revealedChars;
		}
	}

	// Advances the 8.8 fixed-point accumulator by revealRate * frameTimeMs / 1000 each tick.
	private static void tickCombo() {
		if(revealTicks >= 0) {
			revealTicks++;
		}
		if(revealTicks >= 1) {
			// revealRate carries 8 fractional bits, so with frameTimeMs in milliseconds per tick this
			// adds the per-second rate scaled by the elapsed fraction; e.g. a rate of 2 (512) at
			// frameTimeMs 50 adds 25, and revealedChars moves one whole unit about every ten ticks.
			revealAccumulator += (revealRate * frameTimeMs) / 1000;
			revealedChars = revealAccumulator >> 8;
			revealTicks = 0;
		}
	}

	private static void renderAll() {
		activeGraphics = bufferGraphics;
		computeOffset();
		renderMap(false);
	}

	private static void renderScroll(int unused) {
		activeGraphics = bufferGraphics;
		// Sprites are drawn with the camera at y 0 and shifted by the saved clip, then the clip is
		// put back.
		int savedClipY = viewClipY;
		setCamera(viewScreenX, 0, viewWidth, viewHeight);
		drawSprites(spriteDrawMask, drawFilterType, false, -savedClipY);
		setCamera(viewScreenX, savedClipY, viewWidth, viewHeight);
	}

	private static void fillRows(int color, int x, int y, int w, int h, int spacing) {
		fillHorizontalLines(color, x, y, w, h, 2, activeGraphics);
	}

	public static void fillHorizontalLines(int color, int x, int y, int w, int h, int spacing, Graphics g) {
		g.setColor(color);
		g.setClip(x, y, w, h);
		int x2 = x + w;
		// The loop uses the spacing of 2 passed in from fillRows.
		for(int i = y + h; y < i; y += spacing) {
			g.drawLine(x, y, x2, y);
		}

	}
	private static void setTextRange(int start, int end) {
		textRangeStart = start;
		textRangeEnd = end;
	}

	// Applies the '^' escape sequences found before position j
	private static void parseMarkup(Sprite sprite, byte[] text, int from, int end) {
		if(end > text.length) {
			end = text.length;
		}
		for(int pos = 0; pos < end; pos++) {
			int ch = text[pos] & 0xff;
			if(ch == 94) {
				// The byte after '^' is the escape argument, so it is consumed here; a '^' as the
				// last byte would read past the array end.
				pos++;
				sprite.applyEscape(text[pos]);
			}
		}
	}

	private static int drawWrappedText(Sprite sprite, Graphics g, byte[] text, int x, int y, int anchor, int startLine, int maxLines, int alignLineCount) {

		int numLines = 0;
		int textLen = text.length;
		int[] lineBreaks = lineBreakBuffer;
		int alignLines = alignLineCount;

		for(int idx = 0; idx < textLen; idx++) {
			byte ch = text[idx];
			if(ch == 10 || ch == 13) {
				lineBreaks[numLines++] = idx;
			}
		}
		// The text end is recorded as a final break, so numLines is one more than the number of
		// CR/LF bytes; CR LF counts as two breaks. The shared buffer holds at most 200 breaks.
		lineBreaks[numLines++] = textLen;

		if(maxLines == -1) {
			maxLines = numLines;
		}
		if(alignLines == -1) {
			alignLines = numLines;
		}
		int lineH = sprite.getLineSpacing() + (sprite.metrics[0] & 0xff);
		if((anchor & Graphics.BOTTOM) != 0) {
			// A BOTTOM anchor lifts the block so its last line sits at y; VCENTER centres the block
			// vertically on y.
			y -= lineH * (alignLines - 1);
		} else if((anchor & Graphics.VCENTER) != 0) {
			y -= (lineH * (alignLines - 1)) >> 1;
		}
		int lineEnd = startLine + maxLines;
		if(lineEnd > numLines) {
			lineEnd = numLines;
		}
		if(startLine > 0) {
			// textRangeStart and textRangeEnd are passed in relative to the first drawn line, so they are
			// shifted here to absolute text offsets and shifted back after drawing.
			textRangeStart += lineBreaks[startLine - 1] + 1;
			textRangeEnd += lineBreaks[startLine - 1] + 1;
			if(textRangeEnd >= text.length) {
				textRangeEnd = text.length;
			}
		}
		// An end position just after a '^' would cut an escape pair in half, so it is moved past
		// the escape's argument byte.
		if(textRangeEnd > 0 && textRangeEnd < text.length && (text[textRangeEnd - 1] & 0xff) == 94) {
			textRangeEnd++;
		}
		drawnCharCount = 0;

		if(lineEnd > 0) {
			pageCharCount = (lineBreaks[lineEnd - 1] - 1) - (startLine > 0 ? lineBreaks[startLine - 1] + 2 : 1);
		} else {
			pageCharCount = textRangeEnd - 1;
		}
		for(int line = startLine; line < lineEnd; line++) {
			int textX = x;

			int lineStart = line > 0 ? lineBreaks[line - 1] + 1 : 0;
			int lineEndPos = lineBreaks[line];
			if(textRangeEnd != -1 && textRangeEnd < lineEndPos) {
				lineEndPos = textRangeEnd;
			}
			// Lines that begin past the visible end are not drawn at all.
			if(textRangeEnd != -1 && lineStart > textRangeEnd) {
				break;
			}
			// Lines that end before the range start are skipped, but y still advances so later
			// lines keep their place.
			if(textRangeStart > lineEndPos) {
				y += lineH;
			} else {
				if(textRangeStart > lineStart) {
					// Escapes from every earlier line are replayed first so the sprite enters this
					// line with the style those escapes left in force.
					parseMarkup(sprite, text, 0, lineStart);
					Sprite.startChar = lineStart;
					Sprite.endChar = textRangeStart;
					sprite.measure(text, true);
					textX += Sprite.textWidth;
					if(Sprite.textWidth > 0) {
						textX += sprite.getSpacing();
					}
					Sprite.startChar = textRangeStart;
				} else {
					parseMarkup(sprite, text, 0, lineStart + 1);
					Sprite.startChar = lineStart;
				}
				Sprite.endChar = lineEndPos;
				sprite.drawText(g, text, textX, y, anchor);
				drawnCharCount += Sprite.endChar - Sprite.startChar;
				y += lineH;
			}
		}

		// Sprite.startChar and Sprite.endChar are static and shared by all sprites, so they are
		// reset to -1 here; textRangeStart and textRangeEnd are also set back to -1 for the next call.
		Sprite.startChar = -1;
		Sprite.endChar = -1;
		if(startLine > 0) {
			textRangeEnd -= lineBreaks[startLine - 1] + 1;
		}
		savedScroll = 0;
		textRangeStart = -1;
		textRangeEnd = -1;
		setLeftAlign(sprite, false);
		setRightAlign(sprite, false);
		return numLines;

	}

	public static void setLeftAlign(Sprite sprite, boolean on) {
		if(sprite != null) {
			// The alignment is scaled by four to match the frame values setSpriteFrame expects;
			// turning left alignment on maps 8 to 12 and anything else to 4, and turning it off
			// maps 12 to 8 and anything else to 0.
			int current = sprite.getPalette() << 2;
			int frame = 0;
			if(on) {
				switch(current) {
					case 8:
						frame = 12;
						break;

					default:
						frame = 4;
						break;

					case 0:
						frame = 4;
						break;
				}
			} else {
				switch(current) {
					case 12:
						frame = 8;
						break;

					default:
						frame = 0;
						break;

					case 4:
						frame = 0;
						break;
				}
			}
			setSpriteFrame(sprite, frame);
		}
	}

	public static void setRightAlign(Sprite sprite, boolean on) {
		if(sprite != null) {
			int current = sprite.getPalette() << 2;
			int frame = 0;
			if(on) {
				// The frame in use before switching to 20 is kept so that turning right alignment
				// off restores it; a repeated switch to 20 does not overwrite it.
				if(current != 20) {
					alignDefault = current;
				}
				frame = 20;
			} else {
				frame = alignDefault;
			}
			setSpriteFrame(sprite, frame);
		}
	}

	static int getViewX() {
		return viewCenterX + shakeOffsetX - (viewWidth >> 1);
	}

	private static int getViewY() {
		return viewCenterY + shakeOffsetY - (viewHeight >> 1);
	}

	private static void resetBounds() {
		spriteClipRect[0] = 0;
		spriteClipRect[1] = 43;
		spriteClipRect[2] = 240;
		spriteClipRect[3] = 256;
	}

	private static void setBounds(int x,
			int y, int w, int h) {
		spriteClipRect[0] = (short)x;
		spriteClipRect[1] = (short)y;
		spriteClipRect[2] = (short)w;
		spriteClipRect[3] = (short)h;
	}

	private static void drawObjects(int unused) {
		drawSprites(spriteDrawMask, drawFilterType, true, 0);
	}

	private static void drawSprites(int flagMask, int matchVal, boolean includeType4, int yOffset) {
		for(int i = 0; i < actorTable[currentChapter].length; i++) {
			if(actorTable[currentChapter][i] == null) {
				continue;
			}
			if(flagMask != -1 && (actorTable[currentChapter][i].getAttribute(4) & flagMask) == 0) {
				continue;
			}
			boolean draw = false;
			if(actorTable[currentChapter][i].type == 1 || actorTable[currentChapter][i].type == 2) {
				if(matchVal != 0) {
					draw = actorTable[currentChapter][i].getStat(5) == matchVal;
				} else {
					draw = actorTable[currentChapter][i].getStat(5) == matchVal || actorTable[currentChapter][i].getStat(5) == 14;
				}
			} else if(actorTable[currentChapter][i].type == 3) {
				draw = actorTable[currentChapter][i].getStat(4) == matchVal;
			} else {
				draw = actorTable[currentChapter][i].type != 4 || matchVal == 0 && includeType4;
			}
			if(draw) {
				actorTable[currentChapter][i].draw(activeGraphics, yOffset);
			}
		}

	}

	private static void initLayers() {
		if(shadeTable == null) {
			shadeTable = new byte[256];
			int i = 0;
			// The first 32 shades map to 0 and the rest are moved down by 32, so shade i becomes i
			// - 32 once i is 32 or more.
			for(; i < 32; i++) {
				shadeTable[i] = 0;
			}

			for(; i < 256; i++) {
				shadeTable[i] = (byte)(i - 32);
			}

		}
		if(fonts[0] == null) {
			fonts[0] = loadSprite(53, 0, true, true);
			fonts[0].glyphMap = shadeTable;
		}
		setSpriteFrame(fonts[0], 0);
		setLayerShade(fonts[0], 0);
		if(fonts[1] == null) {
			fonts[1] = loadSprite(54, 0, false, true);
			fonts[1].glyphMap = shadeTable;
		}
		fonts[1].setLineSpacing(5);
		setSpriteFrame(fonts[1], 4);
		setLayerShade(fonts[1], 4);
		fonts[0].setLineSpacing(5);
	}

	private static void buildTileTable(int chapter) {
		int count = 0;
		int partCount = partLinks[chapter].length;
		for(int part = 0; part < partCount; part++) {
			// Parts whose attribute has bit 0 clear are counted.
			if((0xff & readAttr(partLinks[chapter][part]) & 1) != 1) {
				count++;
			}
		}
		setCell(11, 6, count);
		setCell(11, 8, partCount);
		if(count > 0) {
			setCell(11, 5, 16);
		}
		if(currentStage == 5 || currentStage == 6) {
			for(int part = 5; part <= 8; part++) {
				hideCell(11, part);
			}
		} else {
			for(int part = 5; part <= 8; part++) {
				showCell(11, part);
			}
		}
	}

	private static int findHighestBit() {
		int bit = 11;
		while(bit > 5) {
			if(isFlagged(0, bit)) {
				// Bits 6 to 11 map to results 0 to 5 from the highest set bit, so bit 11 gives 4;
				// with no bit set the result is 0.
				bit -= 6;
				return bit - 1;
			}
			bit--;
		}
		return 0;
	}

	private static void buildEntryTable() {
		int level = findHighestBit();
		level++;
		// entryTable is indexed 0 to 4, so the value is clamped to 4.
		if(level > 4) {
			level = 4;
		}
		int stateTwoCount = 0;
		int stateOneCount = 0;
		int count = entryTable[level].length;
		for(int entry = 0; entry < count; entry++) {
			if(readFlag(entryTable[level][entry]) == 1) {
				stateOneCount++;
			} else if(readFlag(entryTable[level][entry]) == 2) {
				stateTwoCount++;
			}
		}
		setCell(11, 10, stateTwoCount);
		setCell(11, 12, stateOneCount + stateTwoCount);
		if(stateTwoCount > 0) {
			setCell(11, 9, 20);
		}
		for(int row = 9; row <= 12; row++) {
			showCell(11, row);
		}
	}

	// Handles the current selection: the cursor's object, a pending command, or the first button.
	private static void updateSelection2() {
		if(!hudControlsEnabled) {
			return;
		}
		if(cursorIndex != -1) {
			updateSlotState(7);
			int objIndex = cursorIndex;
			short entry;
			// Objects whose entry has bit 0 set open state 13 in place of toggling their item, and
			// the action counters start over.
			if((entry = activeObjects[currentChapter][objIndex].getStat(6)) != -1 && (toolTable[entry * 6] & 1) == 1) {
				setCell(11, 4, activeObjects[currentChapter][objIndex].getStat(10));
				setCellFlag(11, 4, 0);
				if(currentLayer != activeObjects[currentChapter][objIndex].getStat(10)) {
					currentLayer = activeObjects[currentChapter][objIndex].getStat(10);
				}
				toolSelectorIndex = 0;
				toolSelectorTarget = 0;
				pushState(13);
				return;
			}
			toggleItem(activeObjects[currentChapter][objIndex].getStat(8));
		} else if(flags == 1890 && pendingAction != -1) {
			handleCommand(pendingAction, 0);
			pendingAction = -1;
		} else if(spriteImages[cursorNodeIds[0]] == hudSprites[2] && spriteAnims[cursorNodeIds[0]] == 0) {
			setNodeState(0, hudSprites[2], 4);
		} else if(spriteAnims[cursorNodeIds[0]] == 13 || spriteAnims[cursorNodeIds[0]] == 2 || spriteAnims[cursorNodeIds[0]] == 4) {
			setNodeState(0, hudSprites[2], 4);
		} else {
			setNodeState(0, hudSprites[2], 5);
		}
	}



   private static void hideLeftArrow() {
      hideCell(10, 1);
      hideCell(10, 4);
      leftArrowShown = false;
      setSpriteActive(leftArrowSlot, false);
   }

   private static void hideRightArrow() {
      hideCell(10, 2);
      hideCell(10, 3);
      rightArrowShown = false;
      setSpriteActive(rightArrowSlot, false);
   }

   private static void clearArrowSlots() {
      if (rightArrowSlot != -1) {
         markSpriteDone(rightArrowSlot);
         clearSpriteHold(rightArrowSlot);
         rightArrowSlot = -1;
      }

      clearCellBits(10, 2, 16384);

      // Only the first queued entry for cell (10,2) is cleared.
      for (int slot = 0; slot < 25; slot++) {
         if (markedCellLayers[slot] == 10 && markedCellIndices[slot] == 2) {
            markedCellLayers[slot] = -1;
            markedCellIndices[slot] = -1;
            break;
         }
      }

      clearCellBits(10, 3, 32768);
   }

   static short createArrowSprite(int frame) {
      // Arrow sprites are created inactive and shown only by a menu selection.
      short sprite = spawnSprite(hudSprites[6], 0, 0, 0, frame, 0, 2, false, false, -1, -1, 0, 0);
      setSpriteActive(sprite, false);
      return sprite;
   }

   private static void blinkNavigationArrows(int firstX, int firstY, int secondX, int secondY, int mode) {
      System.out.println(" StartNavigationArrowsBlink " + firstX + "  " + firstY + "   " + mode);
      switch(mode) {
         case 0:
            setSpritePosition(buttonMenuX, firstX + 4, firstY);
            setSpritePosition(bottomArrow, secondX + 4, secondY);
            setSpriteActive(buttonMenuX, true);
            setSpriteActive(bottomArrow, true);
            break;
         case 1:
            setSpritePosition(pageLeftArrow, firstX + 4, firstY);
            setSpritePosition(pageRightArrow, secondX + 4, secondY);
            // In mode 1 the arrows and their pressed sprites share positions, and only the arrows are shown.
            setSpritePosition(pageLeftArrowPressed, firstX + 4, firstY);
            setSpritePosition(pageRightArrowPressed, secondX + 4, secondY);
            setSpriteActive(pageLeftArrowPressed, false);
            setSpriteActive(pageRightArrowPressed, false);
            setSpriteActive(pageLeftArrow, true);
            setSpriteActive(pageRightArrow, true);
            break;
         case 2:
            setSpritePosition(itemLeftArrowPressed, firstX + 4, firstY);
            setSpritePosition(itemLeftArrow, firstX + 4, firstY);
            setSpritePosition(itemRightArrowPressed, secondX + 4, secondY);
            setSpritePosition(itemRightArrow, secondX + 4, secondY);
            setSpriteActive(itemLeftArrow, true);
            setSpriteActive(itemRightArrow, true);
            break;
         default:
            break;
      }

   }

   private static void updateSlotState(int state) {
      setCell(10, 5, state);
      // Slot states 6 and 7 clear the bits of cell (10,7), and every other state sets 24.
      if (state != 7 && state != 6) {
         setCellBits(10, 7, 24, 60);
      } else {
         setCellBits(10, 7, 0, 60);
      }

   }

   private static void refreshMenuSlots() {
      if (currentStage != 5 && currentStage != 6) {
         showCell(11, 7);
         showCell(11, 8);
      } else {
         hideCell(11, 7);
         hideCell(11, 8);
      }

   }

   private static void setCurrentLayer(int layer, int value) {
      setCell(11, 3, value);
      setCell(11, 4, layer);
      setCellFlag(11, 4, 0);
      // currentLayer is updated only on change, but the dirty bit is set every time.
      if (currentLayer != layer) {
         currentLayer = layer;
      }

      screenRedrawFlags[11] |= 1;
   }

   private static void applyMenuSelection(int selection, int unused, int showLeft, int showRight) {
      updateSlotState(5);
      setCell(10, 7, selection);
      if (selection != -1) {
         showCell(10, 5);
         showCell(10, 7);
         showCell(10, 6);
      } else {
         hideCell(10, 5);
         hideCell(10, 7);
         hideCell(10, 6);
      }

      if (showLeft == 1) {
         showCell(10, 1);
         showCell(10, 4);
         leftArrowShown = true;
         setSpriteActive(leftArrowSlot, true);
      } else {
         hideLeftArrow();
      }

      if (showRight == 1) {
         showCell(10, 2);
         showCell(10, 3);
         rightArrowShown = true;
         setSpriteActive(rightArrowSlot, true);
      } else {
         hideRightArrow();
      }

      // Cell (10,6) is marked again after the selection branch, so it ends up dirty even when the
      // selection cleared it.
      hideCell(10, 6);
   }

   private static void updateArrowSlots() {
      if (hudControlsEnabled) {
         // Arrow cells switch between two frames depending on whether the pointer is over the
         // 40x38 button boxes at y=315.
         if (isPointerDownInBox(16, 315, 40, 38)) {
            setCell(10, 4, 9);
         } else {
            setCell(10, 4, 3);
         }

         if (isPointerDownInBox(187, 315, 40, 38)) {
            setCell(10, 3, 10);
         } else {
            setCell(10, 3, 4);
         }
      }

   }

   private static void checkArrowInput() {
      if (hudControlsEnabled) {
         // The right arrow is checked first, so when both are triggered in one frame only command
         // 21 runs. pendingAction is reset either way.
         if (rightArrowShown && (isKeyPressed(16384) || isTapInBox(187, 315, 40, 38))) {
            System.out.println("Catalin: 12");
            handleCommand(21, 0);
         } else if (leftArrowShown && (isKeyPressed(32768) || isTapInBox(16, 315, 40, 38))) {
            System.out.println("Catalin: 13");
            handleCommand(6, 0);
         }

         pendingAction = -1;
      }
   }

   private static void updateSceneInput() {
      if (layer11Shown) {
         renderLayer(11, 0, 0);
         paintBars();
      }

   }

   private static int countSceneObjects(int chunkId) {
      byte[] data = readChunk(chunkId);
      int count = 0;

      // each record is a length byte followed by that many 16-bit values
      byte length;
      // Records are skipped as length byte plus length 16-bit words, so a record with length 2
      // advances pos by 1+4 bytes.
      for(int pos = 0; pos < data.length; pos += length << 1) {
         length = data[pos++];
         ++count;
      }

      return count;
   }

    private static void loadScene(int chunkId, int layer) {
      System.out.println("LoadScene");
      SoundServer.stopAll();
      byte[] data = readChunk(chunkId);
      int[] counts = new int[10];

      // first pass: count the objects of each kind
      byte recordLength;
      // The first pass only counts kinds, so each array can be sized exactly before any object is
      // created.
      for(int pos = 0; pos < data.length; pos += recordLength << 1) {
         recordLength = data[pos++];
         short type = (short)readLittleEndianShort(data, pos);
         // The kind of a record is the value two entries past the type's index in spriteDefs and
         // must lie in 0..9 to index counts.
         ++counts[spriteDefs[spriteDefStarts[type] + 2]];
      }

      objectIndex = 0;

      for(int kind = 0; kind < 10; ++kind) {
         objectIndex += counts[kind];
      }

      if (actorTable == null) {
         actorTable = new Sprite2[4][];
         doorObjects = new Sprite2[4][];
         activeObjects = new Sprite2[4][];
         buttonRegions = new Sprite2[4][];
         itemRecords = new Sprite2[4][];
         exitObjects = new Sprite2[4][];
         enemyObjects = new Sprite2[4][];
         itemObjects = new Sprite2[4][];
         sceneItems = new short[4][];
      }

      // The chapter's actor table is created once per location load (step 51 released it) and
      // sized for every object in the chunk. Later layers of the same chapter fill their own slots
      // in it, so all calls for a chapter must read the same chunk.
      if (actorTable[currentChapter] == null) {
         activeObjectCount = 0;
         actorTable[currentChapter] = new Sprite2[objectIndex];
      }

      if (layer == 24) {
         doorObjects[currentChapter] = new Sprite2[counts[3]];
      }

      if (layer == 25) {
         activeObjects[currentChapter] = new Sprite2[counts[1] + counts[2]];
      }

      if (layer == 26) {
         buttonRegions[currentChapter] = new Sprite2[counts[6]];
      }

      if (layer == 27) {
         itemRecords[currentChapter] = new Sprite2[counts[7]];
      }

      if (layer == 28) {
         exitObjects[currentChapter] = new Sprite2[counts[8]];
      }

      if (layer == 29) {
         enemyObjects[currentChapter] = new Sprite2[counts[5]];
      }

      if (layer == 30) {
         itemObjects[currentChapter] = new Sprite2[counts[9]];
      }

      objectIndex = 0;

      for(int kind = 0; kind < 10; ++kind) {
         counts[kind] = 0;
      }

      // second pass: create the objects of the requested layer
      byte length;
      // The step adds 1 to undo the --pos below, which rewinds pos to the length byte so load
      // receives the record start.
      for(int pos = 0; pos < data.length; pos += (length << 1) + 1) {
         length = data[pos++];
         short type = (short)readLittleEndianShort(data, pos);
         int kind = spriteDefs[spriteDefStarts[type] + 2];
         // pos is moved back onto the length byte because Sprite2.load reads the whole record from
         // its length byte.
         --pos;
         switch (layer) {
            case 24:
               if (kind == 4) {
                  if (animations[currentChapter] != null) {
                     // Kind 4 objects share one Sprite2 per chapter, reloaded for each record, so
                     // only the last record's data remains in it.
                     actorTable[currentChapter][objectIndex] = animations[currentChapter];
                  } else {
                     actorTable[currentChapter][objectIndex] = new Sprite2();
                     animations[currentChapter] = actorTable[currentChapter][objectIndex];
                  }

                  Sprite2 animation = animations[currentChapter];
                  animation.load(data, pos);
                  ++objectIndex;
                  if (animation.isType3()) {
                     ++activeObjectCount;
                  }
               } else {
                  parseSceneObject(pos, doorObjects[currentChapter], 3, kind, counts, data);
               }
               break;
            case 25:
               boolean created = parseSceneObject(pos, activeObjects[currentChapter], 1, kind, counts, data);
               if (created) {
                  // Kind 2 objects stored in the active layer are flagged for relinking, so they
                  // can be told apart from kind 1 objects.
                  actorTable[currentChapter][objectIndex - 1].needsRelink = kind == 2;
               }
               break;
            case 26:
               parseSceneObject(pos, buttonRegions[currentChapter], 6, kind, counts, data);
               break;
            case 27:
               parseSceneObject(pos, itemRecords[currentChapter], 7, kind, counts, data);
               break;
            case 28:
               parseSceneObject(pos, exitObjects[currentChapter], 8, kind, counts, data);
               break;
            case 29:
               parseSceneObject(pos, enemyObjects[currentChapter], 5, kind, counts, data);
               break;
            case 30:
               parseSceneObject(pos, itemObjects[currentChapter], 9, kind, counts, data);
               break;
            default:
               break;
         }
      }

   }

   private static boolean parseSceneObject(int offset, Sprite2[] target, int wantedKind, int kind, int[] counts, byte[] data) {
      if (wantedKind == kind) {
         actorTable[currentChapter][objectIndex] = new Sprite2();
         target[counts[wantedKind]] = actorTable[currentChapter][objectIndex];
         Sprite2 object = target[counts[wantedKind]];
         object.load(data, offset);
         ++counts[wantedKind];
         ++objectIndex;
         if (object.isType3()) {
            ++activeObjectCount;
         }

         return true;
      } else if (wantedKind == 1 && kind == 2) {
         actorTable[currentChapter][objectIndex] = new Sprite2();
         target[counts[wantedKind]] = actorTable[currentChapter][objectIndex];
         Sprite2 object = target[counts[wantedKind]];
         object.load(data, offset);
         ++counts[wantedKind];
         ++objectIndex;
         if (object.isType3()) {
            ++activeObjectCount;
         }

         return true;
      } else {
         // Skipped records still advance objectIndex, so actorTable keeps one slot per record in
         // chunk order and holds null for records of other layers.
         ++objectIndex;
         return false;
      }
   }

   private static void buildObjectIndex() {
      // activeObjectCount is an upper bound from loading. Here it is reset and recounted as the
      // number of distinct animIds.
      short[] ids = new short[activeObjectCount];
      activeObjectCount = 0;

      Sprite2 object;
      for(int index = 0; index < actorTable[currentChapter].length; ++index) {
         if (actorTable[currentChapter][index] != null) {
            object = actorTable[currentChapter][index];
            if (object.isType3()) {
               int found;
               for(found = 0; found < activeObjectCount && ids[found] != object.animId; ++found) {
                  ;
               }

               if (found < activeObjectCount) {
                  // animId is rewritten from a raw id into an index into the distinct-id list. For
                  // example, raw ids 40, 12, 40 become 0, 1, 0. It must run only once per load.
                  object.animId = (short)found;
               } else {
                  ids[activeObjectCount] = object.animId;
                  object.animId = (short)activeObjectCount;
                  ++activeObjectCount;
               }
            }
         }
      }

      sceneItems[currentChapter] = new short[activeObjectCount];
      System.arraycopy(ids, 0, sceneItems[currentChapter], 0, activeObjectCount);
   }

   private static void buildPanelList() {
      int total = 0;

      for(int chapter = 0; chapter < 4; ++chapter) {
         if (sceneItems[chapter] != null) {
            total += sceneItems[chapter].length;
         }
      }

      if (total >= 1) {
         sceneItemSprites = new Sprite[total];
         int offset = 0;

         for(int chapter = 0; chapter < 4; ++chapter) {
            if (sceneItems[chapter] != null) {
               int count = sceneItems[chapter].length;
               if (count >= 1) {
                  short firstItem = sceneItems[chapter][0];
                  byte block = blockIds[firstItem];
                  // Pages are loaded when the running total reaches 3 or more, but released only
                  // when this chapter alone has 3 or more.
                  if (count + offset >= 3) {
                     loadPages(block);
                  }

                  for(int item = 0; item < count; ++item) {
                     short spriteId = sceneItems[chapter][item];
                     sceneItemSprites[item + offset] = loadSprite(spriteId, -1, true, false);
                     sceneItemSprites[item + offset].setVariant(0);
                  }

                  if (count >= 3) {
                     pageData[block] = null;
                  }

                  // doorObjects[chapter] must exist for every chapter that has scene items, or
                  // this throws.
                  int doorCount = doorObjects[chapter].length;

                  for(int door = 0; door < doorCount; ++door) {
                     Sprite2 object;
                     // Door animIds are shifted by the panel offset so they index sceneItemSprites
                     // across all chapters. sceneItems is cleared afterwards, so this adds the
                     // offset only once per load.
                     short animId = (short)((object = doorObjects[chapter][door]).animId + offset);
                     object.animId = animId;
                  }

                  offset += count;
                  sceneItems[chapter] = null;
               }
            }
         }
      }

   }

   private static void loadSceneScripts(int chunkId) {
      byte[] data = readChunk(chunkId);
      if (data.length > 0) {
         queuedPath = -1;

         int pos = 0;
         short pathCount = (short)data[pos++];
         mapScripts = new byte[pathCount][][];
         pathIds = new short[pathCount];
         scriptOffsets = new int[pathCount][];
         scriptArgs = new int[pathCount][];
         scriptResume = new int[pathCount][];
         scriptLoop = new byte[pathCount][];

         for(int path = 0; path < pathCount; ++path) {
            // Path ids, script args and block counts are 16-bit little-endian.
            pathIds[path] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            byte scriptCount = data[pos++];
            // Two bytes after the script count are skipped without being read.
            pos += 2;
            mapScripts[path] = new byte[scriptCount][];
            scriptOffsets[path] = new int[scriptCount];
            scriptArgs[path] = new int[scriptCount];
            scriptResume[path] = new int[scriptCount];
            scriptLoop[path] = new byte[scriptCount];

            for(int script = 0; script < scriptCount; ++script) {
               int start = pos;
               byte scriptType = data[pos++];
               scriptLoop[path][script] = data[pos++];
               if (scriptType == 2) {
                  int arg = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
                  scriptArgs[path][script] = arg;
                  pos += 2;
               }

               short blockCount = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
               pos += 2;
               int bodyStart = pos;

               // skip each command with its arguments to find where the script ends
               for(int block = 0; block < blockCount; ++block) {
                  // Each block starts with two bytes that are skipped, followed by its command
                  // count.
                  pos += 2;
                  byte commandCount = data[pos++];

                  for(int command = 0; command < commandCount; ++command) {
                     short opcode = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                     pos += 2;
                     if (opcode >= 100) {
                        // Opcodes of 100 and above carry an argument length given by operandSize; any
                        // opcode not listed below 100 takes no arguments, so a wrong entry here
                        // desynchronises every later script in the chunk.
                        pos += operandSize(opcode);
                     } else {
                        switch(opcode) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41:
                           pos += 2;
                           pos += 2;
                           break;
                        case 13:
                           ++pos;
                           pos += 2;
                           pos += 2;
                           break;
                        case 22:
                        case 32:
                        case 42:
                           ++pos;
                           break;
                        case 23:
                        case 24:
                        case 43:
                        case 44:
                           pos += 4;
                           break;
                        case 34:
                        case 35:
                        case 36:
                           // Opcodes 34..36 skip 2, 4 or 6 bytes of words plus 2 more:
                           // (opcode-34)%3 gives 0,1,2, and shift binds looser than +, so 34 skips
                           // (1<<1)+2 = 4, 35 skips (2<<1)+2 = 6, 36 skips (3<<1)+2 = 8 bytes.
                           pos += (1 + (opcode - 34) % 3 << 1) + 2;
                           break;
                        case 37:
                        case 38:
                        case 39:
                           // Opcodes 37..39 reuse the same formula as 34..36 and skip 2, 4 or 6
                           // bytes, without the extra 2.
                           pos += 1 + (opcode - 34) % 3 << 1;
                           break;
                        default:
                           break;
                        }
                     }
                  }
               }

               // The stored script runs from its type byte to the end of its last command, so size
               // covers the header and body together.
               int size = pos - start;
               mapScripts[path][script] = new byte[size + 2];
               scriptOffsets[path][script] = bodyStart - start;
               System.arraycopy(data, start, mapScripts[path][script], 0, size);
               // the body offset is appended to the script as two trailing bytes
               mapScripts[path][script][size + 0] = (byte)scriptOffsets[path][script];
               mapScripts[path][script][size + 1] = (byte)(scriptOffsets[path][script] >> 8);
            }
         }

         pathState = new short[pathCount];
         boolean initial = false;
         scriptsHalted = initial;
         skippingPaths = initial;

         for(int path = 0; path < pathState.length; ++path) {
            pathState[path] = -1;
         }

         for(int path = 0; path < pathIds.length; ++path) {
            byte[][] scripts = mapScripts[path];

            for(int script = 0; script < scripts.length; ++script) {
               byte[] code = scripts[script];
               // The body offset is read back from the two bytes appended at load time. The high
               // byte is masked with 255 after the shift, so it always contributes zero and only
               // offsets below 256 survive.
               scriptOffsets[path][script] = (code[code.length - 2] & 255) + (code[code.length - 1] << 8 & 255);
            }
         }

         scriptWaitAction = -1;
         quitAfterBlink = false;
         inSkippedBlock = false;
      }

      if (exitObjects[currentChapter] != null) {
         exitConditions = new int[exitObjects[currentChapter].length][];

         for(int exit = 0; exit < exitObjects[currentChapter].length; ++exit) {
            int[][] table = exitConditions;
            int row = exit;
            int pathIndex = findPathIndex(exitObjects[currentChapter][exit].getStat(7));
            int[] conditions;
            if (pathIds == null) {
               conditions = null;
            } else {
               int[] entries = null;
               byte[][] scripts = mapScripts[pathIndex];

               for(int script = 0; script < scripts.length; ++script) {
                  byte[] code = scripts[script];
                  // An offset at or past the appended trailer means the script has no body to
                  // scan.
                  if (scriptOffsets[pathIndex][script] < code.length - 2) {
                     int pos = scriptOffsets[pathIndex][script];
                     pos += 2;
                     byte commandCount = code[pos++];
                     int first = 0;
                     // A nonzero low half of scriptResume holds the command index to resume at,
                     // and the high half holds the byte position. It is consumed here and reset to
                     // 0.
                     if ((scriptResume[pathIndex][script] & 0xffff) != 0) {
                        first = scriptResume[pathIndex][script] & 0xffff;
                        pos = scriptResume[pathIndex][script] >> 16;
                        scriptResume[pathIndex][script] = 0;
                     }

                     int count = 0;
                     // Two extra slots are reserved at the end of each row for the exit index and
                     // its stat 8, filled after the scan.
                     entries = new int[commandCount + 2];

                     for(int command = first; command < commandCount; ++command) {
                        short opcode = (short)((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
                        pos += 2;
                        // Only opcodes 141..146 become condition entries; other commands are
                        // stepped over by their 2-byte opcode alone, so a command with arguments
                        // among them would misalign the scan.
                        if (opcode == 141 || opcode == 142 || opcode == 143 || opcode == 144 || opcode == 145 || opcode == 146) {
                           int kind = 1;
                           short target = (short)readLittleEndianShort(code, pos);
                           pos += 2;
                           short value = (short)readLittleEndianShort(code, pos);
                           pos += 2;
                           if (opcode == 142) {
                              kind = 2;
                              short extra = (short)readLittleEndianShort(code, pos);
                              pos += 2;
                              // For 142 the extra word is ORed into value and target keeps only
                              // its low byte.
                              value |= extra;
                              target &= 0xff;
                           } else if (opcode == 143) {
                              kind = 4;
                           } else if (opcode == 146) {
                              kind = 7;
                           } else if (opcode == 144 || opcode == 145) {
                              kind = opcode == 144 ? 5 : 6;
                              short extra = (short)readLittleEndianShort(code, pos);
                              pos += 2;
                              // For 144 and 145 value becomes (value<<8)|extra. For example, 3 and
                              // 7 give 0x0307, truncated to 16 bits.
                              value = (short)(value << 8 | extra);
                           }

                           entries[count++] = packEntry(kind, target, value);
                        }
                     }
                  }
               }

               conditions = entries;
            }

            table[row] = conditions;
            // entries is null when the path has no scripts with bodies or pathIds is null, and
            // this line then throws; every exit is assumed to have at least one scanned script.
            int tail = exitConditions[exit].length - 2;
            exitConditions[exit][tail + 0] = exit;
            exitConditions[exit][tail + 1] = exitObjects[currentChapter][exit].getStat(8);
         }
      }

   }

   private static void initScene() {
      if (allowCameraUpdates) {
         allowCameraUpdates = false;
         popFlags();
         setupViewport(1);
         cursorEaseSpeedX = 7;
         cursorEaseSpeedY = 7;
         hudControlsEnabled = true;
         screenRedrawFlags[11] |= 1;
         screenRedrawFlags[10] |= 1;
      }
   }

   private static void setupViewport(int rate) {
      int bar = 0;
      cinemaBarsShown = false;
      if (rate != 1) {
         // A rate other than 1 is scaled by 30/12 with integer division, so 5 becomes 12.
         rate = rate * 30 / 12;
      }

      initBar(bar++, 1, rate, 0, 0, 240, 0, 0, 0);
      // The two bars sit at y=0 and y=380, each 240 wide.
      initBar(bar++, 1, rate, 0, 380, 240, 0, 0, 0);
      setSpriteFrame(fonts[0], 0);
      fontPalette = (byte)fonts[0].getPalette();
   }

   private static boolean setHitPoint(int index, int value) {
      // Each hit point occupies eight shorts, and only the first one of each group is written.
      int slot = index << 3;
      if (caseTable[slot] != value) {
         caseTable[slot] = (short)value;
         return true;
      } else {
         return false;
      }
   }

   private static boolean setItemSlot(int index, int value) {
      short previous = toolTable[index];
      // Only the low byte is replaced. The change test compares the whole previous short with
      // value, so stored high bits report a change even when the low byte is the same.
      toolTable[index] &= -256;
      toolTable[index] |= value;
      if (previous != value) {
         return true;
      } else {
         return false;
      }
   }

   public static void setObjectState(int object, int state, int param) {
      if (actorTable[currentChapter][object].getAttribute(6) != state) {
         actorTable[currentChapter][object].setAttribute(6, state);
         // Conditions are checked only when state 6 actually changes, so setting the same state
         // twice fires nothing.
         int entry = packEntry(4, state, param);
         checkConditions(exitConditions, entry, -1);
      }

   }

   private static void updateObjectState(int object, int state, int param) {
      if (actorTable[currentChapter][object].getAttribute(6) != state) {
         actorTable[currentChapter][object].setAttribute(6, state);
         int entry = packEntry(4, state, param);
         checkConditions(exitConditions, entry, -1);
      }

   }


    /**
     * Finds which active object in the current chapter lies under the cursor point and stores its
     * index in cursorIndex, or -1 when none matches. Runs only when camera updates are not allowed
     * and the low four bits of flags are not 1, or the stage is 15, 16 or 17.
     */
    private static void updateHitTargets() {
        if (activeObjects[currentChapter] == null) {
            return;
        }
        if (!allowCameraUpdates
                && (((flags & 15) != 1)
                || currentStage == 15
                || currentStage == 16
                || currentStage == 17)) {
            // With filter 13 nothing is scanned until help has been shown, so cursorIndex keeps
            // its old value.
            if (filterType == 13 && !helpShown) {
                return;
            } else {
                // The previous cursor is kept so that cell and label updates fire only when the
                // hovered object changes, and so it can be put back when a kind-4 target finishes.
                int previousCursor = cursorIndex;
                cursorIndex = -1;
                int count = activeObjects[currentChapter].length;
                int hitCount = 0;
                int rowBase = currentStage << 3;
                int finished = 0;
                // hintIdleTime builds up by frameTimeMs until hintsShown is set; after that it stops
                // growing. The limit doubles from 10000 to 20000 when ratingCounters[16] is nonzero.
                if (!hintsShown) {
                    hintIdleTime += frameTimeMs;
                }
                if (hintIdleTime >= ((ratingCounters[16] == 0) ? 10000 : 20000)) {
                    hintsShown = true;
                }
                for (int idx = 0; idx < count; idx++) {
                    int objIdx = idx;
                    int matched = 0;
                    short kind = activeObjects[currentChapter][objIdx].getStat(5);
                    // Only objects whose attribute 6 has bit 2 set are candidates. With filter 0,
                    // kind 14 also passes; any other filter needs an exact kind match.
                    if ((activeObjects[currentChapter][objIdx].getAttribute(6) & 2) != 0
                            && ((filterType != 0)
                            ? (activeObjects[currentChapter][objIdx].getStat(5) == filterType)
                            : (activeObjects[currentChapter][objIdx].getStat(5) == filterType
                            || activeObjects[currentChapter][objIdx].getStat(5) == 14))) {
                        int y = cursorWorldY;
                        int x;
                        // Kinds 9, 10 and 11 use cursorWorldX as the probe x unchanged. The other kinds
                        // convert it from view space by adding a camera offset and subtracting
                        // getViewX().
                        if (activeObjects[currentChapter][objIdx].getStat(5) != 9
                                && activeObjects[currentChapter][objIdx].getStat(5) != 10
                                && activeObjects[currentChapter][objIdx].getStat(5) != 11) {
                            if (activeObjects[currentChapter][objIdx].getStat(5) == 13) {
                                // Kind 13 probes the centre of the content box, raised by a fixed
                                // 19 pixels.
                                x = viewScreenX - getViewX() + cursorWorldX + (contentWidth >> 1);
                                y = viewScreenY - 19 - getViewY() + cursorWorldY - (contentHeight >> 1);
                            } else {
                                if (activeObjects[currentChapter][objIdx].getStat(5) != 3 && activeObjects[currentChapter][objIdx].getStat(5) != 1) {
                                    x = cursorWorldX + (activeObjects[currentChapter][idx].computeOffset() - getViewX());
                                } else {
                                    x = cursorWorldX - getViewX() + viewScreenX;
                                    if (activeObjects[currentChapter][objIdx].getStat(5) == 3) {
                                        x += (contentWidth >> 1);
                                        y -= (contentHeight >> 1);
                                    }
                                }
                            }
                        } else {
                            x = cursorWorldX;
                        }
                        // Kind-4 objects are not hit-tested by position. The (caseTable[rowBase] -
                        // 1)th matching object is picked instead, and hitCount jumps to 1000 so no
                        // later one can match. quitAfterBlink then keeps this from happening
                        // again.
                        if (kind == 4) {
                            if (4 == filterType && caseTable[rowBase] > 1) {
                                if (!quitAfterBlink && caseTable[rowBase] - 1 > 0) {
                                    hitCount++;
                                    if (hitCount == caseTable[rowBase] - 1) {
                                        hitCount = 1000;
                                        matched = 1;
                                        finished = 1;
                                        quitAfterBlink = true;
                                    }
                                }
                            }
                        } else {
                            int hit;
                            // Kinds 6, 7 and 8 match on kind alone, with no position test.
                            if (kind == 6 || kind == 7 || kind == 8) {
                                if (kind == filterType || (kind == 14 && filterType == 0)) {
                                    hit = 1;
                                    matched = hit;
                                }
                            } else {
                                // With no content box, this is a point-in-rectangle test on the
                                // object's attributes 2 and 3 and stats 3 and 4, with the edges
                                // included. When flags is 1890 the point moves down by boxHeight.
                                if (contentWidth == 0 && contentHeight == 0) {
                                    int top = flags == 1890 ? (y + boxHeight) : y;
                                    short posX = activeObjects[currentChapter][objIdx].getAttribute(2);
                                    short posY = activeObjects[currentChapter][objIdx].getAttribute(3);
                                    short width = activeObjects[currentChapter][objIdx].getStat(3);
                                    short height = activeObjects[currentChapter][objIdx].getStat(4);
                                    matched = (x >= posX && top >= posY && x <= posX + width && top <= posY + height) ? 1 : 0;
                                } else {
                                    // With a content box centred horizontally on x, this is a
                                    // strict rectangle overlap test, so boxes that only touch
                                    // edges do not count.
                                    int left = x - (contentWidth >> 1);
                                    short posX = activeObjects[currentChapter][objIdx].getAttribute(2);
                                    short posY = activeObjects[currentChapter][objIdx].getAttribute(3);
                                    short width = activeObjects[currentChapter][objIdx].getStat(3);
                                    short height = activeObjects[currentChapter][objIdx].getStat(4);
                                    hit = (posX < left + contentWidth && posX + width > left && posY < y + contentHeight && posY + height > y) ? 1 : 0;
                                    matched = hit;
                                }
                            }
                        }
                        // The first qualifying object wins. When cursorAnimA is 1, the object must
                        // also have a linked Sprite2 in stat 11 whose attribute 6 is 0.
                        if (matched != 0) {
                            if (kind == filterType || (kind == 14 && filterType == 0)) {
                                if (cursorAnimA != 1) {
                                    cursorIndex = objIdx;
                                    break;
                                } else if (activeObjects[currentChapter][objIdx].getStat(11) > -1
                                        && Sprite2.findById(activeObjects[currentChapter][objIdx].getStat(11)).getAttribute(6) == 0) {
                                    cursorIndex = objIdx;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Filters 4, 6, 7 and 8 act only once. They are saved in prevFilterType and then
                // cleared back to 0 for the next pass.
                if (4 == filterType || 6 == filterType || 7 == filterType || 8 == filterType) {
                    prevFilterType = filterType;
                    filterType = 0;
                }
                if (cursorIndex != -1) {
                    short kind = activeObjects[currentChapter][cursorIndex].getStat(9);
                    if (previousCursor != cursorIndex) {
                        // Cell 11/4 shows the hovered object's stat 9, and its flag is cleared so
                        // the row redraws.
                        setCell(11, 4, kind);
                        setCellFlag(11, 4, 0);
                        if (currentLayer != kind) {
                            currentLayer = kind;
                        }
                        // In mode 5, comparing attribute 1 with actor slots 6 to 9 picks a label
                        // index: 0, 3, 2, 1. If none matches, -1 is passed to countTab. Actor slot
                        // 10 gets no status text.
                        if (currentStage == 5 && activeObjects[currentChapter][cursorIndex].getAttribute(1) != actorTable[currentChapter][10].getAttribute(1)) {
                            int labelIndex = -1;
                            if (activeObjects[currentChapter][cursorIndex].getAttribute(1) == actorTable[currentChapter][6].getAttribute(1)) {
                                labelIndex = 0;
                            } else if (activeObjects[currentChapter][cursorIndex].getAttribute(1) == actorTable[currentChapter][7].getAttribute(1)) {
                                labelIndex = 3;
                            } else if (activeObjects[currentChapter][cursorIndex].getAttribute(1) == actorTable[currentChapter][8].getAttribute(1)) {
                                labelIndex = 2;
                            } else if (activeObjects[currentChapter][cursorIndex].getAttribute(1) == actorTable[currentChapter][9].getAttribute(1)) {
                                labelIndex = 1;
                            }
                            statusText = (new StringBuffer()).append(new String(getTileData(5393))).append(": ").append(countTab(2, 516, labelIndex)).toString();
                            statusObjectIndex = cursorIndex;
                        } else {
                            statusText = null;
                        }
                        if (filterType == 0 || filterType == 14 || filterType == 9 || filterType == 10 || filterType == 11) {
                            if (filterType == 9 || filterType == 10 || filterType == 11) {
                                short sub;
                                // Filters 9 to 11 put the object's stat 10 into cell 10/7 only
                                // when stat 9 is -1; otherwise the value 5891 is used.
                                if ((sub = activeObjects[currentChapter][cursorIndex].getStat(10)) != -1 && kind == -1) {
                                    setCell(10, 7, sub);
                                } else {
                                    setCell(10, 7, 5891);
                                }
                            } else {
                                if (activeObjects[currentChapter][cursorIndex].getStat(5) == 14) {
                                    short sub;
                                    // For kind 14, the current cell 10/7 value is saved in savedHoverLabel
                                    // once, while savedHoverLabel is -1. When the cursor leaves to another
                                    // kind, that value is restored and savedHoverLabel goes back to -1.
                                    if ((sub = activeObjects[currentChapter][cursorIndex].getStat(10)) != -1 && savedHoverLabel == -1) {
                                        savedHoverLabel = getColorIndex(10, 7);
                                        setCell(10, 7, sub);
                                    }
                                } else if (savedHoverLabel != -1) {
                                    setCell(10, 7, savedHoverLabel);
                                    savedHoverLabel = -1;
                                }
                            }
                            showCell(10, 6);
                            if (currentStage == 1) {
                                updateMenuCursor();
                                setCell(11, 4, kind);
                                setCellFlag(11, 4, 1);
                                if (currentLayer != kind) {
                                    resetCombo(8);
                                    currentLayer = kind;
                                }
                            }
                        }
                        // Filter 3 queues event 3 and remembers stat 7 while loading, if no
                        // confirmation is pending or done. toggleItem is skipped while a
                        // confirmation is pending or loading is underway.
                        if (filterType == 3 && !confirmPending && !confirmed && loading) {
                            addEvent(3);
                            pendingToggleItem = activeObjects[currentChapter][cursorIndex].getStat(7);
                        }
                        if (filterType != 3 || (!confirmPending && !loading)) {
                            toggleItem(activeObjects[currentChapter][cursorIndex].getStat(7));
                        }
                        // A finished kind-4 pick does not keep the cursor; the earlier index is
                        // restored.
                        if (finished != 0) {
                            cursorIndex = previousCursor;
                            return;
                        }
                    }
                } else {
                    statusText = null;
                    // With nothing hovered, the slot state is updated only when the cursor has
                    // just left an object under the general filters.
                    if (previousCursor != -1 && (filterType == 0 || filterType == 14 || filterType == 9 || filterType == 10 || filterType == 11)) {
                        updateSlotState(5);
                    }
                    if (!isAtTarget()) {
                        setCell(11, 4, -1);
                        setCellFlag(11, 4, 0);
                        if (currentLayer != -1) {
                            currentLayer = -1;
                        }
                        hideCell(10, 6);
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns column 4 of the toolTable row of the hovered object. Rows are 6 shorts wide and
     * chosen by stat 6. The result is -1 when nothing is hovered or the object's stat 8 is -1.
     */
    private static int getHoveredMatchKey() {
        short result = -1;
        if (cursorIndex != -1) {
            int objIndex = cursorIndex;
            if (activeObjects[currentChapter][objIndex].getStat(8) != -1) {
                int offset = activeObjects[currentChapter][objIndex].getStat(6) * 6;
                result = toolTable[offset + 4];
            }
        }
        return result;
    }

 /**
  * Each attrTable record is 12 shorts wide. This writes the state word, plays sound 119 when bit 4
  * is set, runs the condition checks on the packed entry, and returns the previous word.
  */
 private static int setSpriteState(int index, int value) {
        int base = index * 12;
        short old = attrTable[base];
        attrTable[base] = (short)value;
        if((255 & value & 4) == 4)
            SoundServer.playSound(119);
        int entry = packEntry(1, value, index);
        checkConditions(exitConditions, entry, -1);
        return old;
    }


    /**
     * While pending paths exist and none is saved yet, a path that is not ready is saved in
     * queuedPath rather than requested. Otherwise, a matching saved path is requested and then
     * cleared. An id of -1 is ignored.
     */
    public static void toggleItem(int itemId) {
        if (itemId != -1) {
            if (hasPendingPaths() && queuedPath == -1) {
                if (!isPathReady(findPathIndex(itemId))) {
                    queuedPath = findPathIndex(itemId);
                    return;
                }
            } else {
                if (queuedPath != -1 && queuedPath == findPathIndex(itemId)) {
                    startPath(queuedPath);
                    queuedPath = -1;
                    return;
                }
                startPath(findPathIndex(itemId));
            }
        }
    }

    /**
     * The fade length is cut by 10% for each unit of ratingCounters[16]. For example, length 1000 with
     * a value of 2 gives 800. The fade starts fully applied at level 0.
     */
    private static void initFade(int length, int base) {
        fadeBase = base;
        fadeLength = length - ratingCounters[16] * length * 10 / 100;
        fadeElapsed = 0L;
        applyFade(0);
    }

    private static void resetFade() {
        fadeElapsed = 0L;
        dirtyCells[6] |= 1;
   }

    private static boolean stepFade() {
        int step;
        // Elapsed time is turned into a 0..256 fraction of fadeLength; for example, 500 of 1000
        // gives 128. This returns false once the fade is complete. The 8-bit shifts on the long
        // keep precision, but fadeLength << 8 has to fit in an int.
        if ((step = (int) ((((fadeElapsed += frameTimeMs) << 8) << 16) / (fadeLength << 8) >> 8)) >= 256) {
            return false;
        } else {
            applyFade(256 - step);
            return true;
        }
    }

    private static void applyFade(int level) {
        loadCellRect(6, 1);
        // fadeValue is fadeBase scaled by level/256; level 128 halves it. It becomes the right
        // edge of cell rect 6/1.
        fadeValue = (int) ((long) (fadeBase << 8) * level >> 8) >> 8;
        dirtyCells[6] |= 1;
        setCellRect(6, 1, anchorBounds[0], anchorBounds[1], fadeValue, anchorBounds[3]);
    }

    private static void setItemAndPlay(boolean hasSound, int item) {
        if (selectedCard > -1 && item != -1) {
            setSpriteState(selectedCard + 4, item);
        }
        if (hasSound) {
            addEvent(276);
        }
    }

    private static void setTargetSlot(int slot) {
        if (animationTable != null && slot != -1) {
            stackScreens[stateTop] = slot;
            activateSlot(stateTop);
        }
    }

    private static void activateSlot(int slot) {
        if (stackScreens[slot] != -1) {
            screenRedrawFlags[stackScreens[slot]] |= 1;
            if (nestedPaintDepth == 0) {
                selectCell(animationTable[stackScreens[slot]][0], animationTable[stackScreens[slot]][1]);
            }
            if (lastLevelA > -1 || rightSoftKeyItem != 0 || leftSoftKeyItem != 0) {
                setPage(0, animationTable[stackScreens[slot]][2]);
            }
        }
    }


    /**
     * cellRecords[group] holds 8-short records. This sets the dirty bit for the first record whose
     * field 0 equals id; if none does, nothing changes.
     */
    private static void markRecordDirty(int group, int id) {
        int length = cellRecords[group].length;
        int bit = 0;
        for (int k = 0; k < length; k += 8) {
            if (cellRecords[group][k] == id) {
                dirtyCells[group] |= 1 << bit;
                break;
            }
            bit++;
        }
    }

    /**
     * Field 1 of record row holds the value. It is flagged with bit 8192 only when the value
     * actually changes, which avoids redundant redraws.
     */
    private static void setCell(int group, int row, int value) {
         int index = (row << 3) + 1;
        if (cellRecords[group][index] != value) {
            cellRecords[group][index] = (short)value;
            setCellBits(group, row, 8192, 0);
         }
    }

    /**
     * Always reads the fixed entry cellRecords[10][57], which is record 7, field 1, whatever the
     * arguments are.
     */
    private static int getColorIndex(int group, int row) {
        return cellRecords[10][57];
    }

    /**
     * Always targets record 11/4, which is index 32, field 0; the arguments are ignored.
     */
    private static void setCellFlag(int group, int row, int value) {
        if (cellRecords[11][32] != value) {
            cellRecords[11][32] = (short)value;
            setCellBits(11, 4, 8192, 0);
        }
    }


    /**
     * Field 2 is the flag word. clearMask is applied before setMask, so a bit in both masks ends
     * up set.
     */
    private static void setCellBits(int group, int row, int setMask, int clearMask) {
        int index = (row<<3) + 2;
        dirtyCells[group] |= 1 << row;
        cellRecords[group][index] &= ~clearMask;
        cellRecords[group][index] |= setMask;
    }

    /**
     * Fields 3 to 6 hold the rect. For fades, field 5 is used as the width.
     */
    private static void setCellRect(int group, int row, int x, int y, int width, int height) {
        int index = row << 3;
        dirtyCells[group] |= (1 << row);
        cellRecords[group][index + 3] = (short)x;
        cellRecords[group][index + 4] = (short)y;
        cellRecords[group][index + 5] = (short)width;
        cellRecords[group][index + 6] = (short)height;
    }

    private static void loadCellRect(int group, int row) {
        int index = row << 3;
        anchorBounds[0] = cellRecords[group][index + 3];
        anchorBounds[1] = cellRecords[group][index + 4];
        anchorBounds[2] = cellRecords[group][index + 5];
        anchorBounds[3] = cellRecords[group][index + 6];
    }

    private static void clearCellBits(int group, int row, int mask) {
        cellRecords[group][(row << 3) + 2] &= ~mask;
    }

    /**
     * Bit 4096 in field 2 is a hidden flag. showCell shows the row and hideCell hides it, and
     * each marks the row for redraw only when the bit really changes.
     */
    private static void showCell(int group, int row) {
        int index = (row << 3) + 2;
        if ((cellRecords[group][index] & 4096) == 4096) {
            dirtyCells[group] |= 1 << row;
            cellRecords[group][index] = (short)(cellRecords[group][index] & ~4096);
        }
    }

    private static void hideCell(int group, int row) {
        int index = (row << 3) + 2;
        if ((cellRecords[group][index] & 4096) != 4096) {
            dirtyCells[group] |= 1 << row;
            cellRecords[group][index] = (short)(cellRecords[group][index] | 4096);
        }
    }

    /**
     * Bit 1 of screenRedrawFlags redraws the whole layer clipped to 240x380. Bit 2 clips to the box
     * swept between the previous and current base points. Bit 4 clips to anchorBounds. Each of
     * these forces every record dirty. The flags are cleared at the end.
     */
    private static void renderLayer(int layer, int clipXValue, int clipYValue) {
        boolean hasClip = false;
        layerOffsetX = clipXValue;
        layerOffsetY = clipYValue;
        if ((screenRedrawFlags[layer] & 1) == 1) {
            activeGraphics.setClip(0, 0, 240, 380);
            dirtyCells[layer] = -1;
            softKeysDirty = true;
        } else {
            if ((screenRedrawFlags[layer] & 2) == 2) {
                System.out.println("2222222222222222222222222222222222222222222222222");
                int cx = Math.min(prevCursorWorldX, cursorWorldX) - viewCenterX + (viewWidth >> 1) + viewScreenX - (boxWidth >> 1);
                int cy = Math.min(prevCursorWorldY, cursorWorldY) - viewCenterY + (viewHeight >> 1) + viewScreenY;
                int w = Math.abs(prevCursorWorldX - cursorWorldX) + boxWidth;
                int h = Math.abs(prevCursorWorldY - cursorWorldY) + boxHeight;
                activeGraphics.setClip(cx, cy, w, h);
                hasClip = true;
                dirtyCells[layer] = -1;
            } else if ((screenRedrawFlags[layer] & 4) == 4) {
                System.out.println("333333333333333333333333333333333333333333333333333333333");
                activeGraphics.setClip(anchorBounds[0], anchorBounds[1], anchorBounds[2], anchorBounds[3]);
                hasClip = true;
                dirtyCells[layer] = -1;
            }
        }
        int length = cellRecords[layer].length;
        int clipLeft = 0;
        int clipTop = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        if (hasClip) {
            clipLeft = activeGraphics.getClipX();
            clipTop = activeGraphics.getClipY();
            clipWidth = activeGraphics.getClipWidth();
            clipHeight = activeGraphics.getClipHeight();
        }
        int bit = 0;
        // A record is drawn when its own dirty bit is set, or when the record named in its field 7
        // is dirty, unless field 7 is -1. The clip is set again before each draw because
        // drawObject may change it.
        for (int k = 0; k < length; k += 8) {
            if ((dirtyCells[layer] & 1 << bit) == 1 << bit
                    || (cellRecords[layer][k + 7] != -1
                    && (dirtyCells[layer] & 1 << cellRecords[layer][k + 7]) == 1 << cellRecords[layer][k + 7])) {
                if (hasClip) {
                    activeGraphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                }

                drawObject(layer, bit, hasClip);
            }
            bit++;
        }
        screenRedrawFlags[layer] = 0;
    }


    /**
     * Maps a HUD element id to its sprite; unknown ids return null. Id 28 loads a portrait on
     * demand.
     */
    private static Sprite getImageForId(int id, int index) {
        if (id == 16) {
            return hudSprites[6];
        } else if (id == 17) {
            return layerSprites[1];
        } else if (id == 20) {
            return hudSprites[3];
        } else if (id == 21) {
            return hudSprites[4];
        } else if (id == 22) {
            return hudSprites[6];
        } else if (id == 23) {
            return layerSprites[4];
            } else if (id == 27) {
                return hudSprites[12];
        } else {
            if (id == 28) {
                if (index != -1) {
                    short spriteId;
                    // A sprite not already cached replaces slot cacheIndex. The old one is
                    // released and collected first so two large images are never held at once. The
                    // slot id is set to -235 while loading. cacheIndex always returns to 0, so
                    // only slot 0 is reused.
                    if (isImageCached(spriteId = eventTable[index][2])) {
                        currentPortrait = findCachedImage(spriteId);
                    } else {
                        cachedImageIds[cacheIndex] = -235;
                        if (cachedImages[cacheIndex] != null) {
                            cachedImages[cacheIndex].release();
                        }
                        cachedImages[cacheIndex] = null;
                        System.gc();
                        cachedImageIds[cacheIndex] = spriteId;
                        cachedImages[cacheIndex] = GameCanvas.loadSprite(spriteId, 0, true, false);
                        currentPortrait = cachedImages[cacheIndex];
                        cacheIndex = 0;
                    }
                }
                return currentPortrait;
            } else if (id == 29) {
                return hudSprites[2];
            } else if (id == 24) {
                return layerSprites[5];
            } else if (id == 25) {
                return layerSprites[6];
            } else if (id == 19) {
                return hudSprites[0];
            } else if (id == 18) {
                return hudSprites[1];
            } else if (id == 26) {
                return layerSprites[7];
                } else {
                    return null;
                }
            }
    }


    /**
     * Paints one layout object and its linked sub-objects, then updates the object's bit in
     * dirtyCells.
     */
    private static void drawObject(int group, int index, boolean forceDraw) {
        int base = index << 3;

        short kind = cellRecords[group][base];
        short off = cellRecords[group][base + 1];
        short flags = cellRecords[group][base + 2];

        short x = cellRecords[group][base + 3];
        short y = cellRecords[group][base + 4];
        short w = cellRecords[group][base + 5];
        short h = cellRecords[group][base + 6];

        short linkedIndex = cellRecords[group][base + 7];

        x += layerOffsetX;
        y += layerOffsetY;

        // Objects that are not forced, or that have any of bits 13 to 15 set, clip to their own
        // rectangle. A forced redraw instead stays inside the clip already set, widened by a 2 px
        // margin, so it only repaints inside the area being refreshed.
        if (!forceDraw || (flags & 8192) == 8192 || (flags & 16384) == 16384 || (flags & 32768) == 32768) {
            // Clip to the object's rectangle
            activeGraphics.setClip(x, y, w, h);
        } else {
            // intersect the object's rectangle (plus a 2px margin) with the current clip
            int fromX = activeGraphics.getClipX();
            int fromY = activeGraphics.getClipY();
            int oldWidth = activeGraphics.getClipWidth();
            int oldHeight = activeGraphics.getClipHeight();

            int newClipX = clamp(x - 2, fromX, fromX + oldWidth);
            int newClipY = clamp(y - 2, fromY, fromY + oldHeight);
            int newWidth = clamp(x + w + 2, fromX, fromX + oldWidth) - newClipX;
            int newHeight = clamp(y + h + 2, fromY, fromY + oldHeight) - newClipY;
            
            // The object lies wholly outside the current clip, so nothing is drawn. The dirty bit
            // is left as it is for a later pass.
            if (newWidth <= 0 || newHeight <= 0){
                return;
            }
            activeGraphics.setClip(newClipX, newClipY, newWidth, newHeight);
        }

        boolean draw = true;
        short drawFlags = flags;

        // draw the linked sub-object first
        if (linkedIndex >= 0) {
            // The linked sub-object is painted underneath this one, with forceDraw set so it keeps
            // the current clip, which is set back afterwards. These links must not form a cycle,
            // or this recursion never ends.
            int parentClipX = activeGraphics.getClipX();
            int parentClipY = activeGraphics.getClipY();
            int parentClipW = activeGraphics.getClipWidth();
            int parentClipH = activeGraphics.getClipHeight();
            drawObject(group, linkedIndex, true);
            activeGraphics.setClip(parentClipX, parentClipY, parentClipW, parentClipH);
        }
        // various values that decide, whether this object must be drawn
        if ((drawFlags & 0x1000) != 0) {
            // invisible
            dirtyCells[group] &= ~(1 << index);
            draw = false;
        } else if ((drawFlags & 0x4000) != 0 && (group != 11 || !inGameMenuOpen)) {
            // object blinking
            draw = frameCounter % 12 <= 6;
        }
        if (!draw) {
            return;// prevent further drawing of this object
        }
        switch (kind) {

            case 0:
                drawImageById(off, x, y, w, h, flags);
                break;
            case 1:
                if (off >= 0) {
                    byte[] data = getTileData(off);
                    boolean drawn = false;
                    if (data != null) {
                        int fromX = activeGraphics.getClipX();
                        int fromY = activeGraphics.getClipY();
                        int oldWidth = activeGraphics.getClipWidth();
                        int oldHeight = activeGraphics.getClipHeight();

                        activeGraphics.setClip(x, y - 3, w, h + 6);

                        int align;
                        int fontId = drawFlags & 3;
                        int width = w;
                        int height = h;
                        int left = x;
                        int top = y;
                        int addedLine = 0;
                        // draw text resource
                        switch (drawFlags & 0x300) {
                            case 0:
                                align = Graphics.LEFT;
                                break;

                            case 0x100:
                                align = Graphics.RIGHT;
                                left = left + width;
                                break;

                            default:
                                align = Graphics.HCENTER;
                                left = left + (width >> 1);
                                break;
                        }

                        switch (drawFlags & 0xC00) {
                            case 0:
                                align |= Graphics.TOP;
                                break;

                            case 0x400:
                                align |= Graphics.BOTTOM;
                                top = top + height;
                                break;

                            default:
                                align |= Graphics.VCENTER;
                                top = top + (height >> 1);
                                break;
                        }

                        int lines = 1;
                        setSpriteFrame(fonts[fontId], drawFlags & 0x3C);
                        int limit = applyComboLimit(data.length);
                        if (revealTicks != -1) {
                            setTextRange(0, limit);
                            addedLine = 1;
                        } else {
                            setTextRange(0, data.length);
                        }
                        if ((drawFlags & 0x40) == 0x40) {
                            lines = (byte) fonts[fontId].wrapLines(data, width);
                        }
                        // This drops lines until the block fits the box height; the last line
                        // needs no trailing spacing. Example: a font 10 px high with 2 px spacing
                        // in a 30 px box gives 3 lines = 34 px, which is too tall, so 2 lines = 22
                        // px are drawn.
                        while ((lines * ((fonts[fontId].metrics[0] & 255) + fonts[fontId].getLineSpacing()) - fonts[fontId].getLineSpacing()) > height) {
                            lines--;
                        }

                        // savedScroll is kept across the draw so that painting this text does not
                        // change the scroll state seen elsewhere.
                        int savedSaveScroll = savedScroll;
                        drawWrappedText(fonts[fontId], activeGraphics, data, left, top, align, 0, lines, lines);
                        savedScroll = savedSaveScroll;
                        activeGraphics.setClip(fromX, fromY, oldWidth, oldHeight);
                        // The object only counts as drawn while revealTicks is not -1, meaning the
                        // text is cut to the combo limit.
                        drawn = addedLine != 0;

                    }

                    if (drawn) {
                        // text is still being revealed: keep redrawing
                        drawFlags |= 0x8000;
                    } else {
                        drawFlags &= ~0x8000;
                    }

                }
                break;
            case 2:
                fillTextBuffer(off, buffer, 2, '\0');
                drawBitmap(buffer, x, y, w, h, flags, 0);
                break;

            case 3:
                fillTextBuffer(off, buffer, 1, ',');
                drawBitmap(buffer, x, y, w, h, flags, 0);
                break;

            case 4:
                drawList(x, y, w, h, flags);
                break;

            case 5:
                drawFramedRect(x, y, w, h, -1, -1, false, 0, 0xFFDDDDDD);
                break;

            case 6: {
                // Arrows are shown only when the list does not fit on one page. Left needs a
                // cursor past 0, and right needs entries beyond lastVisibleEntry.
                boolean scrollable = firstVisibleEntry[activePage] != 0 || lastVisibleEntry[activePage] + 1 != entryCount[activePage];
                boolean leftScroll = scrollable && selectedEntry[activePage] > 0;
                boolean rightScroll = scrollable && lastVisibleEntry[activePage] + 1 < entryCount[activePage];
                boolean rightHit = isPointerDownInBox(225, 230, 9, 7) && rightScroll;
                boolean leftHit = isPointerDownInBox(225, 160, 9, 7) && leftScroll;
                drawPair(x, y, h, leftHit, rightHit, listUpArrowPressed, listDownArrowPressed);
                // A hit arrow is drawn only in the pressed pair above, not again in the normal
                // pair.
                drawPair(x, y, h, leftHit ? false : leftScroll, rightHit ? false : rightScroll, listUpArrow, listDownArrow);
                dirtyFlags |= 0x4000;

                break;
            }

            case 7: {
                if (locked) {// blocked, don't render
                    break;
                }

                if (mode == 3 || anyEntryBlinking) {
                    if (entryCount[activePage] < 3) {
                        // Each entry fewer than 3 shortens the area by 20 px. Example: 1 entry
                        // gives h - 40.
                        drawPair(x, y, h - (3 - entryCount[activePage]) * 20, true, true, choiceUpArrow, choiceDownArrow);
                        drawPair(x, y, h - (3 - entryCount[activePage]) * 20, upArrowHeld, downArrowHeld, choiceUpArrowPressed, choiceDownArrowPressed);
                    } else {
                        drawPair(x, y, h, true, true, choiceUpArrow, choiceDownArrow);
                        drawPair(x, y, h, upArrowHeld, downArrowHeld, choiceUpArrowPressed, choiceDownArrowPressed);
                    }
                } else {
                    // Without mode 3 or an unlocked entry, the reference count is 4 instead of 3.
                    if (entryCount[activePage] < 4) {
                        drawPair(x, y, h - (4 - entryCount[activePage]) * 20, true, true, choiceUpArrow, choiceDownArrow);
                        drawPair(x, y, h - (4 - entryCount[activePage]) * 20, upArrowHeld, downArrowHeld, choiceUpArrowPressed, choiceDownArrowPressed);
                    } else {
                        drawPair(x, y, h, true, true, choiceUpArrow, choiceDownArrow);
                        drawPair(x, y, h, upArrowHeld, downArrowHeld, choiceUpArrowPressed, choiceDownArrowPressed);
                    }
                }


                break;
            }

            case 8: {
                if (off == -1) {
                    break;
                }

                byte[] data = getTileData(off);

                // 11 px on the right are kept free for the scroll arrows. Both the line count and
                // the drawn text use this narrower width, so remainingLines matches what is
                // visible.
                byte textLimit = (byte) fonts[drawFlags & 3].wrapLines(data, w - 11);
                byte drawnLines = (byte) drawBitmap(data, x, y + 4, w - 11, h, drawFlags, textFirstLine);
                textMaxFirstLine = (byte) (textLimit - drawnLines);

                boolean canScrollUp = textFirstLine > 0;
                boolean canScrollDown = textFirstLine + drawnLines < textLimit;

                // set scrollbox values
                hasPrev = canScrollUp;
                hasNext = canScrollDown;
                // These bounds describe the scroll box hit area and depend on anchorBounds[3] as
                // left by an earlier item draw.
                scrollDownArrowY = y + h - anchorBounds[3] - 10;
                scrollUpArrowY = y - 10;
                scrollArrowX = x + w - 11 - 10;

                scrollArrowWidth = 31;
                scrollArrowHeight = anchorBounds[3] + 20;

                drawPair(x + w - 11, y - 10, h, canScrollUp, canScrollDown, scrollUpArrowPressed, scrollDownArrowPressed);
                // deactivate cursor sprites
                setSpriteActive(scrollUpArrowPressed, false);
                setSpriteActive(scrollDownArrowPressed, false);

                drawPair(x + w - 11, y - 10, h, canScrollUp, canScrollDown, scrollUpArrow, scrollDownArrow);
                break;
            }
            case 9: {
                drawStyledRect(x, y, w, h, off, drawFlags);
                break;
            }
            case 10:
                drawGradient(x, y, w, h, off, drawFlags, false, false);
                break;
            case 11:
                drawGradient(x, y, w, h, off, drawFlags, true, false);
                break;
            case 12:
                drawGradient(x, y, w, h, off, drawFlags, false, true);
                break;
            case 13:
                drawGradient(x, y, w, h, off, drawFlags, true, true);
                break;

            case 14: {
                Sprite heartSprite = getImageForId(17, -1);

                int heartX = x;
                int step = w / 10;
                for (int heart = 0; heart < off; heart++) {
                    heartSprite.paintFrame(activeGraphics, heart < playerCount ? 0 : 1, heartX, y, 0, 0, 0);
                    heartX += step;
                }

                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                Sprite sprite = getImageForId(kind, -1);
                drawSprite(sprite, off, x, y, w, h, flags);
                break;

            case 27: {

                Sprite moonSprite = getImageForId(kind, -1);

                if (moonSprite != null) {
                    int numFrames = moonSprite.getFrameCount(off);
                    // The frame is picked in proportion to loadStepIndex against loadStepCount, so
                    // loadStepCount must not be zero. Example: 8 frames, loadStepCount 10, loadStepIndex 4
                    // gives 5*8/10 = frame 4. The clamp keeps loadStepIndex == loadStepCount on the last
                    // frame.
                    int frame = ((loadStepIndex + 1) * numFrames) / loadStepCount;
                    if (frame >= numFrames) {
                        frame = numFrames - 1;
                    }
                    drawSprite(moonSprite, off, frame);
                    activeGraphics.setClip(x, y, w, h);
                    moonSprite.paintAnimationFrame(activeGraphics, off, frame, x, y, 0, 0, 0);
                }
                break;
            }

            case 28: {
                Sprite image = getImageForId(kind, off);
                // The sprite is spawned only once; the handle kept in spawnedSpriteId stops a second
                // spawn on later redraws. A negative portraitAnim is treated as 0.
                if (image != null && spawnedSpriteId == -1) {
                    int prog = portraitAnim > -1 ? portraitAnim : 0;
                    drawSprite(image, prog, 0);
                    // the bar is drawn in the box ending at (x, y); anchorBounds holds its size
                    int barX = x - anchorBounds[2];
                    int barY = y - anchorBounds[3];
                    activeGraphics.setClip(barX, barY, anchorBounds[2], anchorBounds[3]);
                    spawnedSpriteId = spawnSprite(image, 0, barX, barY, prog, 0, 2, false, false,
                            -1, -1, 0, 0);
                }
                break;
            }

            case 29:

                Sprite image = getImageForId(kind, flags);
                // The sprite is spawned once, with lastCardIndexB guarding it the same way as
                // spawnedSpriteId.
                if (image != null && lastCardIndexB == -1) {
                    drawSprite(image, flags, 0);
                    activeGraphics.setClip(x, y, anchorBounds[2], anchorBounds[3]);
                    lastCardIndexB = spawnSprite(image, 0, x, y, flags, 0, 2, false, false, -1,
                            -1, 0, 0);
                }

                break;
            case 30:
                if (drawFlags != 32 && drawFlags != 64) {

                    if (entryCount[activePage] > 0) {
                        int count = entryCount[activePage];
                        // Columns are laid out from the right. Example: w 120 and 3 entries give
                        // colW 40 and buttonW 53, and each button moves left by (53/3)*2 = 34 px.
                        int colW = w / count;

                        // buttons overlap their neighbours by a third of a column
                        int buttonW = colW + (colW / 3);
                        int buttonX = x + w - buttonW;

                        // Buttons are drawn right to left so that each left neighbour overlaps the
                        // one drawn before it. lastVisibleEntry ends on the last index tried, lowered
                        // by one when that button's text did not fit.
                        for (int i = count - 1; i >= 0; i--) {
                            int buttonY = y;
                            int buttonH = h - (buttonY - y);
                            short buttonId = entryDrawFlags[activePage][i];

                            // This value is used to tell drawItem about the current button bounds.
                            anchorBounds[0] = buttonX;
                            anchorBounds[1] = buttonY;
                            anchorBounds[2] = buttonW;
                            anchorBounds[3] = buttonH;

                            int firstText = drawItem(drawFlags, anchorBounds, buttonId, i);
                            // draw inner textbox
                            int dx1 = anchorBounds[0] + (anchorBounds[3] + (anchorBounds[3] >> 1));
                            int dx2 = anchorBounds[2] - (anchorBounds[3] + (anchorBounds[3] >> 1));
                            byte[] data = getTileData(entryTextIds[activePage][i]);
                            int firstTextLines = drawBitmap(data, dx1, buttonY + 1, dx2, buttonH, firstText, 0);
                            lastVisibleEntry[activePage] = i;
                            int totalTextLines = (byte) fonts[firstText & 3].wrapLines(data, dx2);
                            if (firstTextLines == 0 || totalTextLines != firstTextLines) {
                                // text did not fit completely: stop here
                                lastVisibleEntry[activePage]--;
                                break;
                            }
                            buttonX -= ((buttonW / 3) << 1);
                        }

                        buttonX = x + w - buttonW;
                        // This pass only steps buttonX until it reaches the cursor index, so the
                        // selected button ends up painted over both neighbours.
                        for (int i = count - 1; i >= selectedEntry[activePage]; i--) {
                            if (i == selectedEntry[activePage]) {
                                // redraw the selected button on top of its neighbours
                                int buttonY = y;
                                int buttonH = h - (buttonY - y);
                                short buttonId = entryDrawFlags[activePage][i];

                                anchorBounds[0] = buttonX;
                                anchorBounds[1] = buttonY;
                                anchorBounds[2] = buttonW;
                                anchorBounds[3] = buttonH;

                                int firstText = drawItem(drawFlags, anchorBounds, buttonId, i);
                                // draw inner textbox
                                int dx1 = anchorBounds[0] + (anchorBounds[3] + (anchorBounds[3] >> 1));
                                int dx2 = anchorBounds[2] - (anchorBounds[3] + (anchorBounds[3] >> 1));
                                byte[] data = getTileData(entryTextIds[activePage][i]);
                                int firstTextLines = drawBitmap(data, dx1, buttonY + 1, dx2, buttonH, firstText, 0);
                                int totalTextLines = (byte) fonts[firstText & 3].wrapLines(data, dx2);
                                if (firstTextLines == 0 || totalTextLines != firstTextLines) {
                                    break;
                                }
                            }
                            buttonX -= ((buttonW / 3) << 1);
                        }
                    }
                }
                break;
            default:
                break;
        }

        // The dirty bit is cleared once the object is painted. It is set again below while the
        // object blinks or its text is still being revealed, so it is repainted next frame.
        dirtyCells[group] &= ~(1 << index);

        // This runs after painting, so the cell bits are cleared only once the object has been
        // drawn.
        clearCellBits(group, index, 8192);

        if ((drawFlags & 0x4000) == 0x4000 || ((drawFlags & 0x8000) == 0x8000)) {
            dirtyCells[group] |= (1 << index);
        }
    }

    /**
     * A negative id means no text, and 0 lines are reported.
     */
    private static int drawImageById(int id, int x, int y, int w, int h, int flags) {
        if (id < 0) {
            return 0;
        }
        return drawBitmap(getTileData((short) id), x, y, w, h, flags, 0);
    }

    // Draws a text resource inside the given box; returns the number of lines drawn
    private static int drawBitmap(byte[] data, int x, int y, int width, int height, int flags, int firstLine) {
        if (data == null) {
            return 0;
        }

        int fromX = activeGraphics.getClipX();
        int fromY = activeGraphics.getClipY();
        int oldWidth = activeGraphics.getClipWidth();
        int oldHeight = activeGraphics.getClipHeight();

        // The clip extends 3 px above and below the box so that ascenders and descenders are not
        // cut.
        activeGraphics.setClip(x, y - 3, width, height + 6);
        int textWidth = 0;
        int align;
        int fontId = flags & 3;
        boolean wrap = false;

        switch (flags & 0x300) {
            case 0:
                align = Graphics.LEFT;
                break;

            case 0x100:
                align = Graphics.RIGHT;
                x = x + width;
                break;

            case 0x300:
                // scrolling ticker: shift left over time, a second copy follows after a gap
                align = Graphics.LEFT;

                textWidth = fonts[fontId].measureText(data, -1, -1, false, false);

                // The ticker moves 1 px every 10 tickerTicks and repeats every textWidth + 20 px.
                // Example: textWidth 100 and tickerTicks 250 give a shift of 25 % 120 = 25. The
                // second copy is needed once width > 120 - 25 = 95.
                x -= ((tickerTicks / 10) % (textWidth + 20));
                wrap = width > ((textWidth + 20) - ((tickerTicks / 10) % (textWidth + 20)));
                break;

            default:
                align = Graphics.HCENTER;
                x = x + (width >> 1);
                break;
        }

        switch (flags & 0xC00) {
            case 0:
                align |= Graphics.TOP;
                break;

            case 0x400:
                align |= Graphics.BOTTOM;
                y = y + height;
                break;

            default:
                align |= Graphics.VCENTER;
                y = y + (height >> 1);
                break;
        }

        int scroll = 1;
        setSpriteFrame(fonts[fontId], flags & 0x3C);

        setTextRange(0, data.length);
        if ((flags & 0x40) == 0x40) {
            // Without the 0x40 flag, only one line is drawn.
            scroll = (byte) fonts[fontId].wrapLines(data, width);
        }
        // shrink the line count until the text fits the box height
        while ((scroll * ((fonts[fontId].metrics[0] & 255) + fonts[fontId].getLineSpacing()) - fonts[fontId].getLineSpacing()) > height) {
            scroll--;
        }

        int oldScroll = savedScroll;

        drawWrappedText(fonts[fontId], activeGraphics, data, x, y, align, firstLine, scroll, scroll);
        if (wrap) {
            setTextRange(0, data.length);
            // The text range is reset because the first draw consumes it. The copy follows the
            // first one after a 20 px gap.
            drawWrappedText(fonts[fontId], activeGraphics, data, x + textWidth + 20, y, align, firstLine, scroll, scroll);
        }
        savedScroll = oldScroll;

        activeGraphics.setClip(fromX, fromY, oldWidth, oldHeight);
        // This returns the line count that fitted, not the number of wrapped lines in the text.
        // Callers compare it with wrapLines to tell whether the text fit.
        return scroll;
    }


	/**
	* draws the background of one entry and returns the flags its text is drawn with.
	* bounds[0] and bounds[2] are updated to the area left for the text.
	*/
	private static int drawItem(int align, int[] bounds, int value, int index) {
		boolean isCurrentElement = index == selectedEntry[activePage];
		int x = bounds[0];
		int y = bounds[1];
		int elementWidth = bounds[2];
		int elementHeight = bounds[3];

		if (elementHeight <= 0) {
			return 0;
		}
		int xOffset = 0;

		// Unselected entries of type 8 draw their icon first, so the background of modes 8 and 16
		// is painted over it.
		if (!isCurrentElement && (align == 8 || align == 16) && entryTypes[activePage][index] == 8) {
			drawIconRow(x, y, elementWidth, elementHeight, fonts[0], entryTextIds[activePage][index], false);
		}

		switch (align) {
			case 0:
				return value;

			case 1:
				// The marker is drawn, and the text moved right, only when one line of the entry's
				// font fits in its height.
				if ((fonts[value & 3].metrics[0] & 0xFF) <= elementHeight) {
					hudSprites[6].paintFrame(activeGraphics, 24, x, y, 0, 0, 0);
					x += 21;
					elementWidth -= 21;
				}
				break;

			case 2:
				if ((fonts[value & 3].metrics[0] & 0xFF) <= elementHeight) {
					hudSprites[6].paintFrame(activeGraphics, 8, x, y, 0, 0, 0);
					x +=  14;
					elementWidth -= 14;
				}
				break;

			case 4:
				if ((fonts[value & 3].metrics[0] & 0xFF) <= elementHeight) {
					hudSprites[6].paintFrame(activeGraphics, 8, x, y, 0, 0, 0);
					x +=  14;
					elementWidth -= 14;
				}
				break;

			case 8:
				if (!isCurrentElement) {
					drawGradient(x, y + (elementHeight >> 1) - 12 + 1, elementWidth, 25, 0xEE3, 0xF72, true, true);
				}
				if (isCurrentElement) {
					if (!confirmBlinkOn) {
						drawGradient(x, y + (elementHeight >> 1) - 12 + 1, elementWidth, 25, 0xF72, 0xF72, true, true);
						activeGraphics.setColor(0x000000);
						activeGraphics.drawLine(x, y + (elementHeight >> 1) - 12 + 1,
								x + elementWidth, y + (elementHeight >> 1) - 12 + 1);
						activeGraphics.drawLine(x, y + (elementHeight >> 1) - 12 + 1,
								x, y + (elementHeight >> 1) - 12 + 1 + 25);
						activeGraphics.setColor(0xFFFFFF);
						activeGraphics.drawLine(x, y + (elementHeight >> 1) - 12 + 1 + 25,
								x + elementWidth, y + (elementHeight >> 1) - 12 + 1 + 25);
						activeGraphics.drawLine(x + elementWidth, y + (elementHeight >> 1) - 12 + 1,
								x + elementWidth, y + (elementHeight >> 1) - 12 + 1 + 25);
					}
					if (entryTypes[activePage][index] == 8) {
						drawIconRow(x, y, elementWidth, elementHeight, fonts[1], entryTextIds[activePage][index], true);
					}
					// The selected entry's text switches to these draw flags, whatever flags it
					// had.
					value = 0xA15;
				}
				break;

			case 16:
				if (!isCurrentElement) {
					drawGradient(0, y + (elementHeight >> 1) - 12 + 1, 240, 25, 0xEE3, 0xF72, false, true);
				}
				if (isCurrentElement) {
					// The selected-entry highlight and text in mode 16 are drawn only while the
					// current screen state is 8; the sign bit of the state is ignored.
					if ((screenStates[stateTop] & 0x7FFFFFFF) == 8) {
						byte[] text;
						// Text id 3843 is replaced by keyboardTextId here and in drawList, so the
						// drawn text and its icon match.
						if (entryTextIds[activePage][index] == 3843 && InputHandler.hasKeyboard()) {
							text = getTileData(keyboardTextId);
						} else {
							text = getTileData(entryTextIds[activePage][index]);
						}

						//draw the highlighted selection border
						if (!confirmBlinkOn) {
							drawGradient(0,
									y + (elementHeight >> 1) - 12 + 1,
									240,
									25,
									0xF72,
									0xF72,
									false, true);
							activeGraphics.setColor(0x000000);
							activeGraphics.drawLine(0,
									y + (elementHeight >> 1) - 12 + 1,
									240,
									y + (elementHeight >> 1) - 12 + 1);

							activeGraphics.drawLine(0,
									y + (elementHeight >> 1) - 12 + 1,
									0,
									y + (elementHeight >> 1) - 12 + 1 + 25);
							activeGraphics.setColor(0xFFFFFF);
							activeGraphics.drawLine(0,
									y + (elementHeight >> 1) - 12 + 1 + 25,
									240,
									y + (elementHeight >> 1) - 12 + 1 + 25);

							activeGraphics.drawLine(239,
									y + (elementHeight >> 1) - 12 + 1,
									239,
									y + (elementHeight >> 1) - 12 + 1 + 25);
						}
						drawBitmap(text,
								x, y,
								elementWidth, elementHeight,
								0xA15, 0);

						if (entryTypes[activePage][index] == 8) {
							if (entryTextIds[activePage][index] == 3843 && InputHandler.hasKeyboard()) {
								drawIconRow(x, y,
										elementWidth, elementHeight,
										fonts[1], keyboardTextId, true);
							} else {
								drawIconRow(x, y,
										elementWidth, elementHeight,
										fonts[1], entryTextIds[activePage][index], true);
							}
						}
					}
					value = 0xA15;
				}
				break;

			case 256: {
				fonts[1].setPalette(0);
				byte[] drawBuffer = getTileData(entryTextIds[activePage][index]);
				fonts[1].measure(drawBuffer, false);
				if (isCurrentElement && !anyEntryBlinking) {
					// Blinking entries alternate colors on a 12 tick cycle, 7 ticks one color and
					// 5 the other; the selected entry shows the inverse phase.
					if (stackScreens[stateTop] == 4 && entryBlinkFlags[index] && frameCounter % 12 > 6) {
						activeGraphics.setColor(expandColor(0xEED));
					} else {
						activeGraphics.setColor(expandColor(0xFD5));
					}
					activeGraphics.fillRoundRect(x + 2, y + (elementHeight >> 1) - 9 + 1, elementWidth - 4, 16, 4, 4);
				} else {
					if (stackScreens[stateTop] == 4 && entryBlinkFlags[index]) {
						if (frameCounter % 12 > 6) {
							activeGraphics.setColor(expandColor(0xFD5));
						} else {
							activeGraphics.setColor(expandColor(0xEED));
						}
					} else {
						activeGraphics.setColor(expandColor(0xEED));
					}
					activeGraphics.fillRoundRect(x + 2, y + (elementHeight >> 1) - 9 + 1, elementWidth - 4, 16, 4, 4);
				}
				activeGraphics.setColor(0);
				activeGraphics.drawRoundRect(x + 2, y + (elementHeight >> 1) - 9 + 1, elementWidth - 4, 16, 4, 4);
				break;
			}

			case 512: {
				fonts[1].setPalette(0);
				byte[] drawBuffer = getTileData(entryTextIds[activePage][index]);
				fonts[1].measure(drawBuffer, false);
				int arrowMargin = (Sprite.textWidth >> 1) + 6;
				if (isCurrentElement) {
					drawStyledRect(x, y + (elementHeight >> 1) - 12, elementWidth, 25, 0xEE3, 1);
					hudSprites[6].paintFrame(activeGraphics, 0, x + (elementWidth >> 1) + arrowMargin, y + (elementHeight >> 1) - 5, 0, 0, 0);
					hudSprites[6].paintFrame(activeGraphics, 0, x + (elementWidth >> 1) - arrowMargin, y + (elementHeight >> 1) - 5, 1, 0, 0);
					value = 0xA11;
					break;
				}
				drawStyledRect(x, y + (elementHeight >> 1) - 12, elementWidth, 25, 0xF72, 1);
				break;
			}

			case 1024: {
				// a tab: a pointed left end followed by a rectangular body
				int arrowWidth = elementHeight + elementHeight / 2;
				int bodyX = x + arrowWidth;
				int bodyWidth = elementWidth - arrowWidth;
				int tipX = x + arrowWidth;
				value = 0xA08;
				int fillColor = expandColor(0xAA9);
				int borderColor = expandColor(0);
				if (isCurrentElement) {
					fillColor = expandColor(0xEED);
					borderColor = expandColor(0);
				}
				// Entries of type 16 always use the unselected colors and their own text flags,
				// even when selected.
				if (entryTypes[activePage][index] == 16) {
					value = 0xA10;
					fillColor = expandColor(0xAA9);
					borderColor = expandColor(0);
				}
				Graphics graphics = activeGraphics;
				int halfHeight = elementHeight;
				int midY = y + elementHeight;
				graphics.setClip(0, 0, 240, 380);
				int x1 = tipX;
				int y1 = midY + halfHeight;
				int x2 = tipX - halfHeight;
				int y2 = midY;
				int x3 = tipX;
				int y3 = midY - halfHeight;
				// The clip limits both triangles to the rows between midY - halfHeight + 1 and
				// midY, so only the upper half is drawn.
				graphics.setClip(0, midY - halfHeight + 1, 240, halfHeight);
				graphics.setColor(borderColor);
				fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
				// The fill triangle is one pixel inside the border on each side, leaving a border
				// line around it.
				x1--;
				y1 -= 2;
				x2++;
				x3--;
				y3 += 2;
				graphics.setColor(fillColor);
				fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
				graphics.setColor(borderColor);
				graphics.drawLine(x2, y2, x1, y2);
				activeGraphics.setClip(bodyX, y, bodyWidth, elementHeight);
				activeGraphics.setColor(fillColor);
				activeGraphics.fillRect(bodyX, y, bodyWidth, elementHeight);
				activeGraphics.setColor(borderColor);
				activeGraphics.drawRect(bodyX - 1, y, bodyWidth, elementHeight);
				break;
			}

			default:
				break;
		}

		bounds[0] = x;
		bounds[2] = elementWidth;
		return value;
	}

	/** draws the icon placed right of the centered text of the given id. */
	private static void drawIconRow(int x, int y, int w, int h,
		Sprite targetFont, int imageId, boolean centered) {

		targetFont.setPalette(0);
		targetFont.measure(getTileData(imageId), false);

		int arrowMargin = (Sprite.textWidth >> 1) + 6;
		drawSprite(getImageForId(22, -1), 27, x + (w >> 1) + arrowMargin, y + (h >> 1) - 7, 12, 15, 0);
	}

	/**
	* draws a frame of a sprite inside the given box. bits 0x100 and 0x200 of anchor align it right or
	* centered horizontally, bits 0x400 and 0x800 align it to the bottom or centered vertically.
	*/
	private static void drawSprite(Sprite sprite, int frame, int x, int y, int width, int height, int anchor) {
		if (sprite == null) {
			return;
		}
		// A negative frame draws nothing.
		if (frame >= 0) {
			drawSprite(sprite, -1, frame);
			if ((anchor & 0x100) == 0x100) {
				// The alignment uses anchorBounds[2] and [3], which setSpriteAnimation is expected
				// to fill with the frame's size.
				x += width - anchorBounds[2];
			} else if ((anchor & 0x200) == 0x200) {
				x += (width - anchorBounds[2]) >> 1;
			}
			if ((anchor & 0x400) == 0x400) {
				y += height - anchorBounds[3];
			} else if ((anchor & 0x800) == 0x800) {
				y += (height - anchorBounds[3]) >> 1;
			}
			System.out.println("frameID   " + frame);
			sprite.paintFrame(activeGraphics, frame, x, y, 0, 0, 0);
		}
	}

	/**
	* draws a rounded rectangle with a one pixel border, and frame 9 or 10 of hudSprites[6]
	* at (iconX, iconY) unless one of them is -1.
	*/
	private static void drawFramedRect(int x, int y, int w, int h,
			int iconX, int iconY, boolean animateIcon,
			int fillColor, int borderColor) {
		activeGraphics.setColor(borderColor);
		activeGraphics.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 8, 8);
		activeGraphics.setColor(fillColor);
		activeGraphics.fillRoundRect(x, y, w, h, 8, 8);

		// The icon is drawn only when both coordinates differ from -1.
		if (iconX != -1 && iconY != -1) {
			int arrowIconId = 10;
			if (animateIcon) {
				arrowIconId = 9;
			}
			hudSprites[6].paintFrame(activeGraphics, arrowIconId, iconX, iconY, 0, 0, 0);
		}
	}

	/**
	* draws the entries of the active page from its first visible one, as long as their text fits.
	* mapAlign 32 and 64 draw nothing.
	*/
	private static void drawList(int menuX, int menuY, int listWidth, int windowHeight, int mapAlign) {
		if (entryCount[activePage] <= 0) {
			return;
		}
		if (mapAlign != 32 && mapAlign != 64) {
			int initY = menuY + 4;
			int innerHeight = windowHeight - 4;
			int yOffset = initY;

			if (mapAlign == 16) {
				yOffset += 2;
				setCellBits(8, 8, 4096, -1);
			}

			for (int loopIndex = firstVisibleEntry[activePage]; loopIndex < entryCount[activePage]; loopIndex++) {
				int textX = menuX;
				int textWidth = listWidth;
				int textHeight = innerHeight - (yOffset - initY);

				short itemFlags = entryDrawFlags[activePage][loopIndex];

				//Sempre visualiza uma linha e alinha pelo topo
				if ((itemFlags & 2048) == 2048 && 9 < textHeight) {
					textHeight = 9;
				}

				anchorBounds[0] = textX;
				anchorBounds[1] = yOffset;
				anchorBounds[2] = textWidth;
				anchorBounds[3] = textHeight;
				// drawItem may move the left edge and shrink the width to make room for an icon,
				// so the updated bounds are read back before the text is drawn.
				int usedItemFlag = drawItem(mapAlign, anchorBounds, itemFlags, loopIndex);
				textX = anchorBounds[0];
				textWidth = anchorBounds[2];

				if ((usedItemFlag & 2048) == 2048 && 9 < textHeight) {
					textHeight = 9;
				}

				byte[] text;
				if (entryTextIds[activePage][loopIndex] == 3843 && InputHandler.hasKeyboard()) {
					text = getTileData(keyboardTextId);
				} else {
					text = getTileData(entryTextIds[activePage][loopIndex]);
				}

				int drawnLines = drawBitmap(text,
							textX, yOffset,
							textWidth, textHeight,
							usedItemFlag, 0);
				// The last visible entry is set before the fit test and stepped back when the
				// entry did not fit.
				lastVisibleEntry[activePage] = loopIndex;

				// number of lines the whole text needs
				byte totalLines;
				if (text == null) {
					totalLines = 0;
				} else {
					int ogclipX = activeGraphics.getClipX();
					int ogclipY = activeGraphics.getClipY();
					int ogclipW = activeGraphics.getClipWidth();
					int ogclipH = activeGraphics.getClipHeight();
					// The clip is widened 3 pixels above and below the text box while measuring,
					// and the previous clip is restored afterward.
					activeGraphics.setClip(textX, yOffset - 3, textWidth, textHeight + 6);

					int fontIndex = usedItemFlag & 3;
					switch (usedItemFlag & 768) {
						case 768:
							fonts[fontIndex].measureText(text, -1, -1, false, false);
							break;

						default:
							break;
					}
					totalLines = 1;
					setSpriteFrame(fonts[fontIndex], usedItemFlag & 0x3C);
					setTextRange(0, text.length);
					// Only text with flag 0x40 is measured across lines; other text counts as one
					// line.
					if ((usedItemFlag & 0x40) == 0x40) {
						totalLines = (byte) fonts[fontIndex].wrapLines(text, textWidth);
					}
					activeGraphics.setClip(ogclipX, ogclipY, ogclipW, ogclipH);
				}

				// stop at the first entry whose text did not fit completely
				if (drawnLines == 0 || totalLines != drawnLines) {
					lastVisibleEntry[activePage]--;
					return;
				}

				if (entryTextIds[activePage][loopIndex] == 3843 && (flagMask & 64) == 64) {
					int textPixelWidth = fonts[usedItemFlag & 3].measureText(text, 0, text.length - 1, false, false);
					setCellBits(8, 8, 16384, -1);
					setCellRect(8, 8, 120 + (textPixelWidth >> 1) + 2, yOffset, 31, 11);
				}

				// Line height always comes from the font of entry 0, whatever font this entry
				// uses.
				int elemHeight = (fonts[entryDrawFlags[activePage][0] & 3].metrics[0] & 0xFF);

				// Example: with 12 pixel lines and 2 lines drawn the next entry starts 12*2 + 5 +
				// 18 = 47 pixels lower for ordinary lists.
				yOffset += elemHeight * drawnLines;
				yOffset += 5 * (drawnLines - 1);

				if (mapAlign == 256) {
					yOffset += 11;
				} else if (mapAlign == 512) {
					yOffset += 11;
				} else {
					yOffset += 18;
				}
			}
			return;
		}
	}

	/**
	* draws a rectangle in the given 0xRGB color; the low four bits of style choose
	* fill, outline, rounded outline, rounded fill or horizontal lines.
	*/
	private static void drawStyledRect(int x, int y, int len, int height, int color, int style) {
		// A negative color means nothing is drawn.
		if (color < 0) {
			return;
		}

		Graphics g = activeGraphics;
		int outsideColor = expandColor(color);

		g.setColor(outsideColor);
		switch (style & 0xF) {
			case 1:
				g.fillRect(x, y, len, height);
				return;
			case 2:
				g.drawRect(x, y, len - 1, height - 1);
				return;
			case 4:
				g.drawRoundRect(x, y, len - 2, height - 2, 2, 2);
				return;
			case 8:
				g.fillRoundRect(x, y, len, height, 2, 2);
				return;
			case 12:
				fillHorizontalLines(outsideColor, x, y, len, height, 2, g);
				break;
			default:
				break;
		}
	}

	/**
	* fills a gradient between two 0xRGB colors, along x when useX is set, else along y.
	* when mirrored is set the gradient turns back at the middle.
	*/
	private static void drawGradient(int x, int y, int len, int height, int color1, int color2, boolean mirrored, boolean useX) {
		int start;
		int end;
		int turn;
		int span;

		if (useX) {
			start = x;
			end = x + len;
			turn = mirrored ? start + (len >> 1) : end;
			span = len;
		} else {
			start = y;
			end = y + height;
			turn = mirrored ? start + (height >> 1) : end;
			span = height;
		}

		int rgb1 = expandColor(color1);
		int rgb2 = expandColor(color2);

		int red = rgb1 >> 16 & 255;
		int green = rgb1 >> 8 & 255;
		int blue = rgb1 & 255;

		// per-pixel steps in 7 bit fixed point
		int[] step = new int[3];
		// Each channel difference is scaled by 128 before dividing, so a 255 step over 25 pixels
		// becomes 1305 per pixel rather than truncating to 10; a zero len or height would divide
		// by zero here.
		step[0] = (((rgb2 >> 16 & 255) - red) << 7) / span;
		step[1] = (((rgb2 >> 8 & 255) - green) << 7) / span;
		step[2] = (((rgb2 & 255) - blue) << 7) / span;

		// The start channels are held in the same 7 bit fixed point as the steps and shifted back
		// down to 8 bits only when the color is set.
		red = red << 7;
		green = green << 7;
		blue = blue << 7;
		for (int pos = start; pos < end; pos++) {
			// Once the loop passes the middle, the steps are negated so the colors run back toward
			// color1; turn is moved to the end so this happens once.
			if (pos > turn) {
				turn = end;
				step[0] = -step[0];
				step[1] = -step[1];
				step[2] = -step[2];
			}

			// The alpha bits are set only in the value given to setColor; each pixel line is drawn
			// with the full current color.
			activeGraphics.setColor(0xFF000000
				| (red >> 7) << 16
				| (green >> 7) << 8
				| (blue >> 7));

			if (useX) {
				activeGraphics.fillRect(pos, y, 1, height);
			} else {
				activeGraphics.fillRect(x, pos, len, 1);
			}

			red += step[0];
			green += step[1];
			blue += step[2];
		}
	}

	/** expands a 0xRGB color to 0xRRGGBB. */
	private static int expandColor(int color) {
		// Example: 0xF72 ORed with its bits above the low nibble moved up 8 gives 0xF7F72; keeping
		// every nibble but the middle byte, shifted up 4, then ORing in every nibble but the
		// middle three gives 0xFF7722.
		color = color | ((color & 0xFFFFFFF0) << 8);
		color = ((color & ~0x0000FF00) << 4) | (color & ~0x00000FF0);
		return color;
	}

	private static void selectCell(int itemIndex, int bonusIndex) {
		rightSoftKeyItem = itemIndex;
		// Values 5 and 12 are stored as 0 for the second sprite link.
		if (bonusIndex != 5 && bonusIndex != 12) {
			leftSoftKeyItem = bonusIndex;
		} else {
			leftSoftKeyItem = 0;
		}
		// Both -1 clears the linked sprites; any other -1 would index itemLinks with -3.
		if (itemIndex == -1 && bonusIndex == -1) {
			setSoftKeyLabels(-1, -1);
		} else {
			setSoftKeyLabels(itemLinks[rightSoftKeyItem * 3], itemLinks[leftSoftKeyItem * 3]);
		}
		softKeysDirty = true;
	}

	private static void setPage(int level, int variant) {
		lastLevelA = level;
		if (level >= 0) {
			hudSprites[5].setVariant(variant);
		}
	}

	private static void markAllDirty(int page) {
		activateSlot(page);
		if (layer11Shown) {
			screenRedrawFlags[11] |= 1;
		}
		if (layer10Shown) {
			screenRedrawFlags[10] |= 1;
		}
		dirtyFlags |= 15;
		softKeysDirty = true;
	}

	/** removes all entries of the given page. */
	private static void resetSlot(int slot) {
		// Pages always hold 64 entry slots; type 4 is the empty default.
		for (int j = 0; j < 64; j++) {
			entryTextIds[slot][j] = -1;
			entryDrawFlags[slot][j] = 0;
			entryTypes[slot][j] = 4;
		}
		entryCount[slot] = 0;

		// Only when the current screen has a target are its flags 4, 30 and 6 marked.
		if (stackScreens[stateTop] != -1) {
			markRecordDirty(stackScreens[stateTop], 4);
			markRecordDirty(stackScreens[stateTop], 30);
			markRecordDirty(stackScreens[stateTop], 6);
		}
	}

	/**
	* moves the cursor of the active page to the given entry, wrapping around when wrap is set.
	* entries of type 2 are skipped.
	* @return true if the cursor was moved.
	*/
	private static boolean moveCursor(int target, boolean wrap) {
		if (entryCount[activePage] == 0) {
			return false;
		}

		boolean changed = false;
		int clamped;
		// In state 3 the cursor may only go past the last visible entry when more entries follow
		// it; otherwise it is held at its current position.
		if ((screenStates[stateTop] & 0x7fffffff) == 3) {
			clamped = clamp(target, 0, (lastVisibleEntry[activePage] + 1 < entryCount[activePage] ? entryCount[activePage] - 1 : selectedEntry[activePage]));
		} else {
			clamped = clamp(target, 0, entryCount[activePage] - 1);
		}

		// Wrapping overrides the clamped value, so the state 3 limit does not apply when wrap
		// is set.
		if (wrap) {
			clamped = wrapIndex(target, 0, entryCount[activePage] - 1);
		}

		int previous = selectedEntry[activePage];

		// Type 2 entries cannot hold the cursor; the cursor keeps stepping by the same distance
		// target - previous until it reaches another type, so with wrapping a page made only of type 2
		// entries, or a zero step, never leaves this loop. Without wrapping, a cursor held at an end
		// goes back to where it was.
		if (entryTypes[activePage][clamped] == 2) {
			if (wrap) {
				selectedEntry[activePage] = wrapIndex(target + (target - previous), 0, entryCount[activePage] - 1);
			} else {
				selectedEntry[activePage] = clamp(target + (target - previous), 0, entryCount[activePage] - 1);
			}
			while (entryTypes[activePage][selectedEntry[activePage]] == 2) {
				if (wrap) {
					selectedEntry[activePage] = wrapIndex(selectedEntry[activePage] + (target - previous), 0, entryCount[activePage] - 1);
					continue;
				}
				int held = selectedEntry[activePage];
				selectedEntry[activePage] = clamp(selectedEntry[activePage] + (target - previous), 0, entryCount[activePage] - 1);
				if (selectedEntry[activePage] == held) {
					selectedEntry[activePage] = previous;
					break;
				}
			}
		} else {
			selectedEntry[activePage] = clamped;
		}

		// Only a real move marks the page dirty and stops the sound of the previous selection.
		if (previous != selectedEntry[activePage]) {
			if (activePage == 1) {
				dirtyFlags |= 8;
			} else if (stackScreens[stateTop] != -1) {
				markRecordDirty(stackScreens[stateTop], 4);
				markRecordDirty(stackScreens[stateTop], 30);
				markRecordDirty(stackScreens[stateTop], 6);
			}
			if (lastSoundId != -1) {
				markSpriteDone(lastSoundId);
				clearSpriteHold(lastSoundId);
				lastSoundId = -1;
			}
			changed = true;
		}

		// keep the cursor inside the visible range
		if ((screenStates[stateTop] & 0x7fffffff) == 3) {
			firstVisibleEntry[activePage] = selectedEntry[activePage];
		} else if (selectedEntry[activePage] < firstVisibleEntry[activePage]) {
			firstVisibleEntry[activePage] = selectedEntry[activePage];
		} else if (selectedEntry[activePage] > lastVisibleEntry[activePage]) {
			firstVisibleEntry[activePage] = selectedEntry[activePage] - (lastVisibleEntry[activePage] - firstVisibleEntry[activePage]);
		}

		return changed;
	}

	/** appends an entry to the given page. */
	private static void addEntry(int imageId, int tileB, int tileC, int page) {
		// No bound check: the page arrays are cleared for 64 entries, so more than 64 additions
		// overrun them.
		entryTextIds[page][entryCount[page]] = (short) imageId;

		entryDrawFlags[page][entryCount[page]] = (short) tileB;
		entryTypes[page][entryCount[page]] = (short) tileC;

		entryCount[page]++;
	}

	/**
	* places or hides two sprites; the second one is placed below the first, gap pixels lower
	* minus its own height. does nothing while nestedPaintDepth is positive.
	*/
	private static void drawPair(int x, int y, int gap, boolean firstVisible, boolean secondVisible, short firstId, short secondId) {
		if (nestedPaintDepth > 0) {
			return;
		}
		if (firstVisible) {
			setSpritePosition(firstId, x, y);
			setSpriteActive(firstId, firstVisible);
		} else {
			setSpriteActive(firstId, false);
		}
		if (secondVisible) {
			Sprite sprite = spriteImages[secondId];
			drawSprite(sprite, spriteAnims[secondId], 0);
			setSpritePosition(secondId, x, y + gap - anchorBounds[3]);
			setSpriteActive(secondId, secondVisible);
			return;
		}
		setSpriteActive(secondId, false);
	}

	/**
	* fills the given page from list in menuLists, which holds four shorts per entry:
	* the entry type, then its text id. entries with bit 1 set are left out.
	*/
	private static void buildEntries(int list, int flags, int page) {
		// Resetting first empties the page, so entries below are appended from index 0.
		resetSlot(page);
		selectedEntry[page] = 0;
		firstVisibleEntry[page] = 0;
		lastVisibleEntry[page] = 0;

		// List 2 starts its cursor at the remembered entry instead of 0, taken from defaultIndex
		// or ratingCounters[16] depending on nestedPaintDepth.
		if (list == 2) {
			selectedEntry[page] = nestedPaintDepth == 0 ? defaultIndex : ratingCounters[16];
		}


		for (int k = 0; k < menuLists[list].length / 4; k++) {
			// Packs the list in the high half and the entry offset in the low half; entries are
			// four shorts apart, so entry k starts at k*4, for example k=3 gives offset 12.
			int packed = list << 16 | ((k << 2) & 0xFFFF);
			short key = menuLists[packed >> 16][packed & 0xFFFF];

			// Entries with bit 1 set in their type are left out; entries with bit 2 set get draw
			// flags whose bits 0x3C are replaced by 0x10.
			if ((key & 1) != 1) {
				if ((key & 2) != 2) {
					addEntry(menuLists[packed >> 16][(packed & 0xFFFF) + 1],
							flags, key, page);
				} else {
					addEntry(menuLists[packed >> 16][(packed & 0xFFFF) + 1],
							flags & 0xFFC3 | 0x10,
							key, page);
				}
			}
		}
	}


	private static int findMatchingSlot(int group) {
		int slot = 0;

		while(true) {
			// Groups are read in blocks of 4 shorts; an empty group returns -1.
			if (slot >= menuLists[group].length / 4) {
				return -1;
			}

			// group in the high half, slot offset in the low half
			int key;
			// The key packs the group into the high 16 bits and slot*4 into the low 16 bits; each
			// slot holds 4 shorts: flags, an image id, a command and its flags. Example: group 2,
			// slot 3 gives 0x2000C.
			if (menuLists[(key = group << 16 | slot << 2 & '\uffff') >> 16][(key & '\uffff') + 1] == entryTextIds[activePage][selectedEntry[activePage]]) {
				// A matching slot with flag 4 or 8 is selectable; flag 16 or 2 rejects it, and any
				// other flag ends the search at the first match.
				if ((menuLists[key >> 16][key & '\uffff'] & 4) == 4 || (menuLists[key >> 16][key & '\uffff'] & 8) == 8) {
					return slot;
				}

				if ((menuLists[key >> 16][key & '\uffff'] & 16) == 16) {
					return -1;
				}

				if ((menuLists[key >> 16][key & '\uffff'] & 2) == 2) {
					return -1;
				}
				break;
			}

			++slot;
		}

		return -1;
	}

	private static boolean handleCommand(int command, int flags) {
		// Flag bit 4096 sends the command to toggleItem instead of the switch.
		if ((flags & 4096) == 4096) {
			toggleItem(command);
		} else {
			int slotIndex;
			switch(command) {
				case 1:
					SoundServer.stopAll();
					previousStage = currentStage;
					returnStage = 0;
					transitionTo(1, 0);
					break;
				case 2:
					for(slotIndex = 0; slotIndex < 3; ++slotIndex) {
						if (slotIndex == 2 && (flagMask & 256) != 256) {
							// 131072 is group 2 in the high half, so these writes set the flags
							// word of slots 0 to 2 in menuLists[2]; slot 2 is set to 2 (rejected)
							// unless flagMask bit 256 is set.
							menuLists[(131072 | 0 + (slotIndex << 2) & '\uffff') >> 16][(131072 | 0 + (slotIndex << 2) & '\uffff') & '\uffff'] = 2;
						} else {
							menuLists[(131072 | 0 + (slotIndex << 2) & '\uffff') >> 16][(131072 | 0 + (slotIndex << 2) & '\uffff') & '\uffff'] = (short)(difficultyCleared[slotIndex] == 1 ? 8 : 4);
						}
					}

					System.out.println("1111111111111111");
					buildEntries(2, 2560, 0);
					openInfoPage(26, 0, false);
					break;
				case 3:
					int matchSlot;
					if ((matchSlot = findMatchingSlot(2)) != -1) {
						slotIndex = 131072 | matchSlot << 2 & '\uffff';
						// Re-dispatches the matching slot's stored command and flags.
						handleCommand(menuLists[slotIndex >> 16][(slotIndex & '\uffff') + 2], menuLists[slotIndex >> 16][(slotIndex & '\uffff') + 3]);
					}
					break;
				case 4:
					SoundServer.stopAll();
					// Each card is a 14-short record; it is appended at slot cardCount before
					// pushState(11) shows it.
					System.arraycopy(cardTemplates, 84, cardStack, cardCount * 14, 14);
					pushState(11);
					break;
				case 5:
					System.arraycopy(cardTemplates, 56, cardStack, cardCount * 14, 14);
					pushState(11);
					break;
				case 6:
					resetKeys();
					clearPointerDown();
					System.out.println(" mAPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPp ");
					System.arraycopy(cardTemplates, 42, cardStack, cardCount * 14, 14);
					pushState(11);
					break;
				case 7:
					// The low 12 bits of flags carry the argument; bits 4096 and 8192 are control
					// bits.
					pendingDifficulty = (short) (flags & 4095);
					if (hasSaveRecord()) {
						System.arraycopy(cardTemplates, 112, cardStack, cardCount * 14, 14);
						pushState(11);
					} else {
						// With no saved game this falls through to case 43, which starts a new
						// game using pendingDifficulty.
						handleCommand(43, flags);
					}
					break;
				case 8:
					System.arraycopy(cardTemplates, 70, cardStack, cardCount * 14, 14);
					pushState(11);
					break;
				case 9:
					refreshMenuSlots();
					showCell(11, 7);
					showCell(11, 8);
					showCell(11, 11);
					showCell(11, 12);
					returnStage = -1;
					queueEvent(39, -1);
					queueEvent(51, -1);
					// Step 51 releases the scene tables, so a location 6 scene kept for its rooms
					// is not reused: the saved location loads in full.
					if (location6SceneKept) {
						resetLayers();
						location6SceneKept = false;
					}
					if (currentStage == 7 || currentStage == 8) {
						// Substates 7/8 and 15 to 17 resume at their parent menu entries 5 and 6.
						currentStage = 5;
					}

					if (currentStage == 15 || currentStage == 16 || currentStage == 17) {
						currentStage = 6;
					}

					if (currentStage == 0) {
						currentStage = 1;
					}

					transitionTo(1, currentStage);
					break;
				case 10:
					SoundServer.stopAll();
					saveRecord();
					gameThread = null;
					break;
				case 12:
					SoundServer.stopAll();
					menuLists[1][8] = 1;
					menuLists[1][12] = 1;
					menuLists[1][4] = 4;
					System.arraycopy(cardTemplates, 98, cardStack, cardCount * 14, 14);
					if (canProcessPaths()) {
						scriptsHalted = true;
					}

					inGameMenuOpen = true;
					pushState(11);
					break;
				case 13:
					showHighscore();

					System.out.println("Highscore333333333333333333333333333333");
					break;
				case 14:
					System.arraycopy(cardTemplates, 126, cardStack, cardCount * 14, 14);
					pushState(11);
					break;
				case 15:
					popState();
					initLevel(3846, 0);
					break;
				case 16:
					popState();
					initLevel(4360, 1);
					break;
				case 17:
					popState();
					System.arraycopy(cardTemplates, 126, cardStack, cardCount * 14, 14);
					pushState(11);
					break;
				case 18:
					resetMenuSections();

					transitionTo(1, flags & 4095);
					break;
				case 19:
					switchState(9, true);
					break;
				case 20:
					rewardGiven = true;
					InputHandler.clearInput();
					switchState(9, true);
					break;
				case 21:
					dataPos = stateParamOffsets[stateTop + 1];
					// Each frame argument block is three big-endian ints plus a terminating zero
					// byte, 13 bytes written at the offset of the next stack page.
					writeBigEndianInt(stateParams, dataPos, 3);
					dataPos += 4;
					writeBigEndianInt(stateParams, dataPos, 0);
					dataPos += 4;
					writeBigEndianInt(stateParams, dataPos, -1);
					dataPos += 4;
					stateParams[dataPos++] = 0;
					pushState(3);
					break;
				case 22:
					SoundServer.stopAll();
					if (leftArrowShown && hudControlsEnabled) {
						menuLists[1][8] = 4;
					} else {
						menuLists[1][8] = 1;
					}

					if (rightArrowShown && hudControlsEnabled) {
						menuLists[1][12] = 4;
					} else {
						menuLists[1][12] = 1;
					}

					menuLists[1][4] = 1;
					System.arraycopy(cardTemplates, 98, cardStack, cardCount * 14, 14);
					if (canProcessPaths()) {
						scriptsHalted = true;
					}

					inGameMenuOpen = true;
					pushState(11);
					chapterMusicPending = true;
					break;
				case 23:
					SoundServer.stopAll();
					menuLists[1][8] = 1;
					menuLists[1][12] = 1;
					menuLists[1][4] = 1;
					System.arraycopy(cardTemplates, 98, cardStack, cardCount * 14, 14);
					if (canProcessPaths()) {
						scriptsHalted = true;
					}

					inGameMenuOpen = true;
					pushState(11);
					chapterMusicPending = true;
					break;
				case 24:
					updateSelection2();
					break;
				case 25:
				{

					System.out.println("options................");

					System.out.println("push menu interface");
					setCell(23, 12, SoundServer.soundEnabled ? 4361 : 4356);
					setCell(23, 13, (flagMask & 4) == 4 ? 4361 : 4356);
					setCell(23, 14, (flagMask & 8) == 8 ? 4361 : 4356);
					setCell(23, 15, (flagMask & 2) == 2 ? 4361 : 4356);
					refreshScreen(23, 0, 0);
					openInfoPage(23, 0, false);
					titleMusicPending = false;

					break;
				}
				case 30:
					SoundServer.soundEnabled = cellRecords[23][97] == 4361;
					if (cellRecords[23][105] == 4361) {
						flagMask |= 4;
					} else {
						flagMask &= -5;
					}

					if (cellRecords[23][113] == 4361) {
						flagMask |= 8;
					} else {
						flagMask &= -9;
					}

					if (cellRecords[23][121] == 4361) {
						flagMask |= 2;
					} else {
						flagMask &= -3;
					}

					writeSection(1);
					saveRecord();
					titleMusicPending = false;
					popState();
					return true;
				case 31:
				{
					System.out.println("options toggle");
					boolean toggledOn;
					Player oldPlayer = optionsPlayer;
					System.out.println(new StringBuffer().append("m_MenuInterfaceIndexUpDown OptionsToggle").append(defaultIndex).toString());
					slotIndex = 12 + defaultIndex;
					// Options rows start at cell 12; cell n's value lives at cellRecords[23][n*8 + 1],
					// and 4361 means on.
					toggledOn = !(cellRecords[23][(slotIndex << 3) + 1] == 4361);
					screenRedrawFlags[23] |= 1;
					setCell(23, slotIndex, toggledOn ? 4361 : 4356);
					titleMusicPending = false;
					Player player = null;

					if (slotIndex == 12) {
						if (toggledOn) {
							titleMusicPending = false;
							SoundServer.soundEnabled = true;
							ByteArrayInputStream stream = null;

							stream = new ByteArrayInputStream(readChunk(117));
							try {
								player = Manager.createPlayer(stream, "audio/wav");
								optionsPlayer = player;
								if(SoundServer.soundEnabled)
									player.start();
							} catch (Exception e) {
							}


						} else {
							try {
								oldPlayer.stop();
								oldPlayer.close();
							} catch (Exception e) {
							}
							SoundServer.stopAll();
							SoundServer.soundEnabled = false;
						}
					}

					if(SoundServer.soundEnabled){
					}

					break;
				}

				case 33:
					addEvent(273);
					break;
				case 34:
					loading2 = false;
					commandState = 0;
					countRound(false);
					break;
				case 35:
					addEvent(276);
					break;
				case 36:
					popState();
					dataPos = stateParamOffsets[stateTop + 1];
					writeBigEndianInt(stateParams, dataPos, 7);
					dataPos += 4;
					pushState(15);
					break;
				case 37:
					answeredMatch = (flags & 4095) == 1;
					computeOffset();
					commandState = 2;
					break;
				case 38:
					fadeElapsed = fadeLength;
					break;
				case 39:
					popState();
					dataPos = stateParamOffsets[stateTop + 1];
					writeBigEndianInt(stateParams, dataPos, 8);
					dataPos += 4;
					pushState(16);
					break;
				case 40:
					if (flags == 0) {
						resetMenuSections();
					}

					dataPos = stateParamOffsets[stateTop + 1];
					writeBigEndianInt(stateParams, dataPos, 0);
					dataPos += 4;
					switchState(8, true);
					break;
				case 41:
					saveAllSections();
					saveCurrentSections();
					saveRecord();
					openCard(6659, -1, 134, -1);
					break;
				case 42:
					if (allowCameraUpdates) {
						skipPendingPaths();
					}
					break;
				case 43:
					ratingCounters[16] = pendingDifficulty;
					resetRatingCounters();
					if (ratingCounters[16] == 2) {
						// Difficulty 2 clears flag bits 4, 8 and 2; any other value sets all
						// three.
						flagMask = (short) ((flagMask &= -5) & -9);
						flagMask = (short) (flagMask & -3);
					} else {
						flagMask = (short) (flagMask | 4);
						flagMask = (short) ((flagMask |= 8) | 2);

					}
					refreshMenuSlots();
					returnStage = -1;
					showCell(11, 7);
					showCell(11, 8);
					showCell(11, 11);
					showCell(11, 12);
					queueEvent(39, -1);
					queueEvent(15, -1);
					queueDefaultEvents();
					transitionTo(1, 9);
					break;
				case 44:
					if (cardCount > 0 && cardStack[(cardCount - 1) * 14 + 11] == 5 && scriptsHalted) {
						addEvent(17);
					}

					// Bit 8192 makes the shared tail pop the current state and return true.
					flags |= 8192;
					break;
				case 48:
					hideCell(3, 0);
					setSpriteActive(choiceUpArrow, false);
					setSpriteActive(choiceUpArrowPressed, false);
					setSpriteActive(choiceDownArrow, false);
					setSpriteActive(choiceDownArrowPressed, false);
					if (scriptsHalted) {
						addEvent(17);
					}

					popState();
					short linkedItem;
					// A nonnegative stat 3 on the chosen item is a linked item id that is toggled
					// as well.
					if ((linkedItem = itemRecords[currentChapter][itemIds[selectedSlot]].getStat(3)) >= 0) {
						toggleItem(linkedItem);
					}

					mode = 2;
					++ratingCounters[15];
					break;
				case 49:
					if (scriptsHalted) {
						addEvent(17);
					}

					popState();
					mode = 0;
					break;
				case 50:
					hideCell(4, 0);
					setSpriteActive(choiceUpArrow, false);
					setSpriteActive(choiceUpArrowPressed, false);
					setSpriteActive(choiceDownArrow, false);
					setSpriteActive(choiceDownArrowPressed, false);
					finishedFlag = true;
					break;
				case 51:
					dataPos = stateParamOffsets[stateTop + 1];
					writeBigEndianInt(stateParams, dataPos, 0);
					dataPos += 4;
					writeBigEndianInt(stateParams, dataPos, 0);
					dataPos += 4;
					writeBigEndianInt(stateParams, dataPos, -1);
					dataPos += 4;
					stateParams[dataPos++] = 0;
					pushState(3);
					break;
				case 52:
					dataPos = stateParamOffsets[stateTop + 1];
					writeBigEndianInt(stateParams, dataPos, 1);
					dataPos += 4;
					writeBigEndianInt(stateParams, dataPos, 0);
					dataPos += 4;
					writeBigEndianInt(stateParams, dataPos, -1);
					dataPos += 4;
					stateParams[dataPos++] = 0;
					pushState(3);
					break;
				case 53:
					dataPos = stateParamOffsets[stateTop + 1];
					writeBigEndianInt(stateParams, dataPos, 2);
					dataPos += 4;
					writeBigEndianInt(stateParams, dataPos, 0);
					dataPos += 4;
					writeBigEndianInt(stateParams, dataPos, -1);
					dataPos += 4;
					stateParams[dataPos++] = 0;
					pushState(3);
					break;
				case 54:
					flags |= 8192;
					break;
				case 55:
					slotIndex = 18;
					switchState(18, false);
			}
		}

		if ((flags & 8192) == 8192) {
			popState();
			return true;
		} else {
			return false;
		}
	}

	private static void transitionTo(int kind, int choice) {
		if(kind == 1 && choice == 2){
			chapterMusicPending = false;
		}
		switch(kind) {
			case -1:
				transitionTo(1, returnStage);
				return;
			case 0:
				pushState(choice);
				return;
			case 1:
				if(currentStage == 1){
					SoundServer.playSound(117);
				}
				int nextState;
				byte menuState = 2;
				// unwind the state stack back to the menu state
				for(nextState = 2; stateTop > 0 && (screenStates[stateTop] & Integer.MAX_VALUE) != menuState; popState()) {
				}

				dataPos = stateParamOffsets[stateTop + 1];
				writeBigEndianInt(stateParams, dataPos, choice);
				dataPos += 4;
				// Arguments 15 to 17 open menu state 5 instead of 2.
				if (choice == 15 || choice == 16|| choice == 17) {
					menuState = 5;
				}
				nextState = menuState;
				switchState(nextState, false);
				return;
			case 2:
				dataPos = stateParamOffsets[stateTop + 1];
				writeBigEndianInt(stateParams, dataPos, choice);
				dataPos += 4;
				switch(choice) {
					case 3:
						chapterMusicPending = false;
						pushState(17);
						return;
					case 7:
						pushState(15);
						return;
					case 8:
						pushState(16);
						return;
					default:
						return;
				}
			case 3:
				transitionTo(1, 1);
				return;
			case 4:
				addEvent(276);
				return;
			default:
		}
	}

	private static int findNextSelectable(int current) {
		int firstFound = -1;

		// Types 4, 6, 7 and 8 and objects without attribute-6 bit 2 are never selectable; the
		// search returns the first later candidate, wrapping to the first selectable one, or -1.
		int count = activeObjects[currentChapter].length;
		for (int candidate = 0; candidate < count; candidate++) {
			Sprite2 candidateSprite = activeObjects[currentChapter][candidate];

			if (candidateSprite.getStat(5) == 4 || candidateSprite.getStat(5) == 6 || candidateSprite.getStat(5) == 7  || candidateSprite.getStat(5) == 8) continue;

			if ((candidateSprite.getAttribute(6) & 2) != 2) continue;

			if (candidate > current) {
				return candidate;
			}

			if (firstFound == -1) {
				firstFound = candidate;
			}
		}

		return firstFound;
	}

	private static void updateSelection() {
		int cursorSelection = -1;
		if (returnStage != -1) {

			// caseTable holds 8 shorts per entry: field 0 is a count, which must be at least 1,
			// and field 7 is a sprite id, with -1 meaning none.
			int selectionIndex = returnStage << 3;

			short idx;
			if ((idx = caseTable[selectionIndex + 7]) != -1 && caseTable[selectionIndex] >= 1) {
				Sprite2 target = Sprite2.findById(idx);
				cursorSelection = (short) Sprite2.indexById(target.getAttribute(1));
			}
		}

		if (cursorSelection == -1) {
			cursorSelection = findNextSelectable(cursorSelection);
		}

		if (cursorSelection > -1) {
			focusOnObject(cursorSelection);
			startScroll(cursorTargetX, cursorTargetY);
		}
	}

	private static void updateMenuCursor() {

		 if (  currentStage == 1) {
			for (int  a = 0; a < caseTable.length / 8; a++) {

				// Entries 5 and 6 never drive the cursor highlight.
				if (a == 6 || a == 5) {
					continue;
				}
				int selectionID = a << 3;
				short idx;
				if ((idx = caseTable[selectionID + 7]) != -1 && caseTable[selectionID] > 0) {
					Sprite2 object = Sprite2.findById(idx);

					short arrowIdx = -1;

					if (object != null) {
						arrowIdx = (short) Sprite2.indexById(object.getAttribute(1));
					}

					if (arrowIdx != -1) {
						if (arrowIdx == cursorIndex && isAtTarget()) {
							buildTileTable(a);
							buildEntryTable();
							hideCell(11, 13);
							hideCell(11, 14);
							screenRedrawFlags[11] |= 1;


							return;
						}
					}

				}
			}
			// When no entry is under the cursor, the highlight cells are cleared and page 11 is
			// redrawn.
			showCell(11, 13);
			showCell(11, 14);
			setCell(11, 14, -1);
			screenRedrawFlags[11] |= 1;
		}
	}

	private static void saveRecord(){
		RecordStore store = null;
		try {
			(store = RecordStore.openRecordStore("CSI", true)).setRecord(1, saveBuffer, 0, sumRecordLengths(32));
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static boolean hasSaveRecord(){

		// Flag bit 1 set in flagMask means no saved game is reported, whatever the flag bytes
		// hold.
		if((flagMask & 1) != 1){
			short rms = recordLengths[0];
			for(int i = 0; i < rms; ++i) {
				if (saveBuffer[i] != 0) {
					return true;
				}
			}
		}

		return false;

	}

	private static void clearSaveData() {
		short sumRecordLengths = recordLengths[0];
		for(int i = 0; i < sumRecordLengths; ++i) {
			saveBuffer[i] = 0;
		}
		int len = saveBuffer.length;
		// Bytes past the flag area are filled with 'B', the marker both readers treat as
		// unwritten.
		for (int i = sumRecordLengths; i < len; i++) {
			saveBuffer[i] = 'B';
		}

	}

	private static void saveAllSections() {
		for(int i = 1; i < 10; ++i) {
			writeSection(i);
		}
	}

	private static void restoreAllSections() {
		for(int i = 1; i < 10; ++i) {
			readSection(i);
		}
	}

	private static void saveCurrentSections() {
		// currentStage selects section 11 + currentStage, so values 0 to 17 map to sections 11
		// to 28; any other value skips the whole save.
		if (currentStage >= 0 && currentStage < 18) {
			writeSection(2);
			writeSection(11 + currentStage);
			writeSection(5);
			writeSection(6);
			writeSection(7);
			writeSection(8);
			writeSection(9);
			writeSection(3);
			writeSection(4);

		}
	}

	private static void resetMenuSections() {
		// This must load the same sections that saveCurrentSections writes, and in the same order.
		if (currentStage >= 0 && currentStage < 18) {
			readSection(2);
			readSection(11 + currentStage);
			readSection(5);
			readSection(6);
			readSection(7);
			readSection(8);
			readSection(9);
			readSection(3);
			readSection(4);
		}
	}

	private static int sumRecordLengths(int count) {
		int total = 0;

		for(int i = 0; i < count; ++i) {
			total += recordLengths[i];
		}

		return total;
	}

	private static void writeShorts(short[] source, int sourceIndex, int stride, int offset, int length) {
		int end = offset + length;

		for(int index = sourceIndex; offset < end; index += stride) {
			// Only the low byte of each short is written; values outside 0..255 are truncated and
			// readBytesInto restores just that byte.
			saveBuffer[offset] = (byte)source[index];
			++offset;
		}

	}

	private static int writeShortPairs(short[] source, int sourceIndex, int stride, int offset, int length) {
		int end = offset + length;
		int index = sourceIndex;

		int pos;
		// The loop advances pos by 2 per entry, so length is a byte count: 134 bytes write 67
		// shorts.
		for(pos = offset; pos < end; index += stride) {
			writeLittleEndianShort(saveBuffer, pos, source[index]);
			pos += 2;
		}

		// Returns the offset just past the written bytes, so section 8 can chain its three blocks.
		return pos;
	}

	private static int readShorts(short[] target, int targetIndex, int stride, int offset, int length) {
		int end = offset + length;
		int index = targetIndex;

		int pos;
		for(pos = offset; pos < end; index += stride) {
			short value;
			// 66 marks an unwritten entry
			if ((value = (short)readLittleEndianShort(saveBuffer, pos)) != 66) {
				target[index] = (short)value;
			}

			pos += 2;
		}

		return pos;
	}

	private static void readBytesInto(short[] target, int targetIndex, int stride, int offset, int length) {
		int end = offset + length;
		int index = targetIndex;

		for(int pos = offset; pos < end; index += stride) {
			int value;
			// Only the low byte of the target is replaced, and a raw byte of 'B' leaves the target
			// unchanged because that is the fill value clearSaveData writes.
			if ((value = saveBuffer[pos] & 255) != '\u0042') {
				// Clear the low 8 bits before merging, so the high byte of the short survives a
				// one-byte restore.
				target[index] &= -256;
				target[index] |= value;
			}

			++pos;
		}

	}

	private static void writeSection(int index) {
		// The section offset is the sum of all earlier section lengths, so section 3 starts at
		// recordLengths[0] + recordLengths[1] + recordLengths[2].
		int offset = sumRecordLengths(index);
		short recordLength = recordLengths[index];
		int dataIndex = offset;


		if (index == 1) {
			writeLittleEndianShort(saveBuffer, offset, flagMask);
		} else if (index == 2) {
			writeLittleEndianShort(saveBuffer, offset, currentStage);
		} else if (index == 3) {
			int i;
			for(i = 0; i < ratingCounters.length; ++i) {
				writeLittleEndianShort(saveBuffer, dataIndex, ratingCounters[i]);
				dataIndex += 2;
			}

			// Section 3 stores ratingCounters first, then the 4 lastScores shorts, then a 3 by 4 bestScores
			// grid; reading it back must follow the same order.
			for(i = 0; i < 4; ++i) {
				writeLittleEndianShort(saveBuffer, dataIndex, lastScores[i]);
				dataIndex += 2;
			}

			for(i = 0; i < 3; ++i) {
				for(int j = 0; j < 4; ++j) {
					writeLittleEndianShort(saveBuffer, dataIndex, bestScores[i][j]);
					dataIndex += 2;
				}
			}
		} else if (index == 4) {
			writeShorts(difficultyCleared, 0, 1, offset, recordLength);
		} else if (index == 5) {
			writeShorts(caseTable, 0, 8, offset, recordLength);
		} else if (index == 6) {
			writeShorts(caseTable, 1, 8, offset, recordLength);
		} else if (index == 7) {
			writeShorts(toolTable, 0, 6, offset, recordLength);
		} else if (index == 8) {
			// Section 8 layout: 67 single bytes from attrTable[2 + 12k], then 67 shorts from
			// attrTable[12k] (134 bytes), then 36 shorts from attrTable[804..839] (72 bytes), for
			// 273 bytes in total.
			writeShorts(attrTable, 2, 12, offset, 67);
			offset += 67;
			offset = writeShortPairs(attrTable, 0, 12, offset, 134);
			writeShortPairs(attrTable, 804, 1, offset, 72);
		} else if (index == 9) {
			for (int i = 0; i < cardTable.length; ++i) {
				if (cardTable[i] != null) {
					for(int j = 0; j < cardTable[i].length; ++j) {
						writeLittleEndianShort(saveBuffer, dataIndex, cardTable[i][j]);
						dataIndex += 2;
					}
				}
			}
		} else if (index >= 11 && index < 29) {


			for (int i = 0; i < playedPaths[currentStage].length; i++) {
				saveBuffer[dataIndex++] = playedPaths[currentStage][i];
			}
			for(int i = 0; i < recordLength - playedPaths[currentStage].length; ++i) {
				dataIndex = actorTable[currentChapter][i].writeAttribute(dataIndex);
			}
		}

		// mark the section as written
		saveBuffer[index - 1] = 1;
	}


	// Counts the attribute entries in [startIndex, endIndex) that match the owner mask and class filter.
	private static int countCells(int ownerMask, int classFilter, int startIndex, int endIndex) {
		int count = 0;
		matchCount = 0;
		// Each attribute record is 12 shorts wide, so length / 12 is the record count;
		// out-of-range bounds skip the scan entirely and return 0 with matchCount cleared.
		if(attrTable.length / 12 >= endIndex && attrTable.length / 12 >= startIndex) {
			for(int i = startIndex; i < endIndex; i++) {
				int base = i * 12;
				// An owner mask of 0 means "any record with bit 0x4 or 0x8 set"; with extended
				// data the record's third short must also equal 1.
				if(ownerMask == 0) {
					if(hasChoiceList) {
						if((((attrTable[base] & 0xFF) & 0x4) == 4 || ((attrTable[base] & 0xFF) & 0x8) == 8) && attrTable[base + 2] == 1) {
							count++;
						}
					} else if(((attrTable[base] & 0xFF) & 0x4) == 4 || ((attrTable[base] & 0xFF) & 0x8) == 8) {
						count++;
					}
				}
				else if((attrTable[base] & ownerMask) == ownerMask) {
					if(classFilter == -1) {
						count++;
					} else if(classFilter == cardTable[(attrTable[base + 1] >> 8)][9]) {
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Tab 0 covers record 2 only, tab 1 records 67 to 69, and tab 2 records 4 to 65; the ranges
	 * are half-open and must match countTab.
	 */
	private static void collectTab(int tab, int ownerMask, int classFilter) {
		switch(tab) {
		case 0:
			collectMatching(ownerMask, classFilter, 2, 3);
			break;

		case 1:
			collectMatching(ownerMask, classFilter, 67, 70);
			break;

		case 2:
			collectMatching(ownerMask, classFilter, 4, 66);
			break;
		}
	}

	/**
	 * Uses the same tab-to-range mapping as collectTab; any other tab counts as 0.
	 */
	private static int countTab(int tab, int ownerMask, int classFilter) {
		switch(tab) {
		case 0:
			return countCells(ownerMask, classFilter, 2, 3);

		case 1:
			return countCells(ownerMask, classFilter, 67, 70);

		case 2:
			return countCells(ownerMask, classFilter, 4, 66);

		default:
			return 0;
		}
	}

	/**
	 * Clears the focus and resets pages 0 and 2 before refilling, so stale cursor positions never
	 * index a shorter new list.
	 */
	private static void selectItem(int focus, int slot) {
		int valid = 0;

		focusSprite = null;
		focusFrame = 0;

		focusIndex = -1;

		resetSlot(0);

		selectedEntry[0] = 0;
		firstVisibleEntry[0] = 0;
		lastVisibleEntry[0] = 0;
		activePage = 0;

		resetSlot(2);

		selectedEntry[2] = 0;
		firstVisibleEntry[2] = 0;
		lastVisibleEntry[2] = 0;

		setCellBits(stackScreens[slot], getTabRow(caseFileTab), 2, 65535);

		// With no matches the cell bits are still set but no focus item, arrows or dirty flags are
		// applied.
		if(matchCount > 0) {
			// The focus index is clamped or wrapped into 0..matchCount-1, so it is a valid index
			// into itemIndex below.
			focusIndex = wrapIndex(focus, 0, matchCount - 1);

			loadCellRect(stackScreens[slot], 2);

			// Navigation arrows only make sense when there is more than one entry to cycle
			// through.
			if(matchCount > 1) {
				blinkNavigationArrows((anchorBounds[0] + 9), (anchorBounds[1] + ((anchorBounds[3] - 15) / 2)), ((anchorBounds[0] + anchorBounds[2]) - 9), (anchorBounds[1] + ((anchorBounds[3] - 15) / 2)), 2);
			}

			int currentIndex = itemIndex[focusIndex];
			int base = currentIndex * 12;
			int cardIndex = (attrTable[base + 1] >> 8);
			int targetSlot = stackScreens[slot];
			int i = 0;

			switch(caseFileTab) {
			case 0:
				setCell(targetSlot, 5, cardTable[cardIndex][1]);
				break;

			case 1:
				addEntry(cardTable[cardIndex][3], 72, 4, 0);
				addEntry(cardTable[cardIndex][5], 72, 4, 0);
				addEntry(cardTable[cardIndex][7], 72, 4, 0);

				// Sprite ids for this tab start at 129 for record 67, so record 68 maps to sprite
				// 130.
				focusSprite = loadSprite((129 + (currentIndex - 67)), 0, false, false);
				focusFrame = 4;

				setCell(targetSlot, 8, cardTable[cardIndex][1]);
				break;

			case 2:
				selectedRecord = itemIndex[focusIndex];

				short frameId;
				if((frameId = cardTable[cardIndex][11]) != -1) {
					focusSprite = loadSprite(132, 0, false, false);
					focusFrame = frameId;
				}

				setCell(targetSlot, 8, cardTable[cardIndex][1]);
				// The display position is one-based: focus index 0 shows as entry 1 of matchCount.
				setCell(targetSlot, 3, (focusIndex + 1));
				setCell(targetSlot, 5, matchCount);

				break;
			}

			setCellBits(stackScreens[slot], getTabRow(caseFileTab), 2, 65535);

			// Card rows hold pairs, so length / 2 gives the pair count; only pairs from index 7
			// upward are checked, highest first, and each flagged pair adds the entry at 1 + 2i.
			for(i = (cardTable[cardIndex].length / 2) - 1; i >= 7; i--) {
				if(isFlagged(cardIndex, i)) {
					addEntry(cardTable[cardIndex][1 + (i << 1)], 72, 4, 0);
				}
			}

			// A negative cursor left on the page is clamped to 0 before moving.
			moveCursor(selectedEntry[activePage] < 0 ? 0 : selectedEntry[activePage], false);

			if(difficulty != -1) {
				switch(difficulty) {
				case 0:
					setCell(10, 7, 5395);
					savedHoverLabel = -1;
					break;

				case 1:
					updateSlotState(5);
					setCell(10, 7, 5394);
					savedHoverLabel = -1;
					break;

				case 2:
					setCell(10, 7, 5397);
					savedHoverLabel = -1;
					break;

				case 3:
					setCell(10, 7, 5396);
					savedHoverLabel = -1;
					break;
				}
			}

			screenRedrawFlags[stackScreens[slot]] |= 1;
			// The low four global dirty bits are set together with the target's own redraw bit so
			// the whole panel repaints.
			dirtyFlags |= 0x0F;
		}
	}

	/**
	 * Tab 0 uses 6 frames; every other tab uses 9.
	 */
	private static int getTabRow(int tab) {
		if(tab == 0) {
			return 6;
		}

		return 9;
	}

	/**
	 * Flag bits start at short 7 of the record, 16 per short; for example, bit 18 is bit 2 of short
	 * 8.
	 */
	private static void setFlag(int record, int bit, int value) {
		int valid = 0;

		if(value == 1) {
			if((attrTable[7 + record * 12 + ((bit) / 16)] & (1 << ((bit) % 16))) != 0) {
				valid = 1;
			}

			attrTable[7 + record * 12 + ((bit) / 16)] |= (1 << ((bit) % 16));
		} else {
			attrTable[7 + record * 12 + ((bit) / 16)] &= ~(1 << ((bit) % 16));
		}

		// Conditions are rechecked after every flag change, and the item list is rebuilt only in
		// list modes 0 and 4.
		checkConditions(exitConditions, -1, -1);

		if(mode == 0 || mode == 4) {
			refreshItemList();
		}

		if(!hasPendingPaths()) {
			writeSection(8);
		}
	}

	/**
	 * Maps targets from 15 upward onto records from 67; target 16 gives record 68.
	 */
	private static int getCategoryCode() {
		return pendingTarget - 15 + 67;
	}

	/**
	 * Maps the same targets onto slots from 4; target 16 gives slot 5.
	 */
	private static int getCategorySlot() {
		return pendingTarget - 15 + 4;
	}

	/**
	 * Page 3 is cleared first because entries are appended from scratch on each call.
	 */
	private static void refreshItemList() {
		resetSlot(3);

		selectedEntry[3] = 0;
		firstVisibleEntry[3] = 0;
		lastVisibleEntry[3] = 0;

		int count = 0;

		// Mode 1 follows a linked chain through stat 5 until it reaches -1, recording each node id
		// in chainNodeIds; the chain must end, or the loop never stops.
		if(mode == 1) {
			short id;
			Sprite2 list = Sprite2.findById((id = itemRecords[currentChapter][itemIds[selectedSlot]].getStat(2)));

			short cnt = list.getStat(2);
			addEntry(cnt, 2568, 4, 3);

			chainNodeIds[count++] = id;

			while(true) {
				if(list.getStat(5) == -1) {
					break;
				}

				short next;
				list = Sprite2.findById((next = list.getStat(5)));

				cnt = list.getStat(2);
				addEntry(cnt, 2568, 4, 3);

				chainNodeIds[count++] = next;
			}
		} else {
			// Other modes go through the chapter's items in reverse. An item is listed only when
			// its availability bit (short 2 onward) is set and stat 2 is non-zero; done items,
			// marked by bits from short 7, get the other entry flags.
			for(int i = itemRecords[currentChapter].length - 1; i >= 0; i--) {
				if(((attrTable[2 + getCategoryCode() * 12 + (i / 16)] & (1 << (i % 16))) != 0)
					&& (itemRecords[currentChapter][i].getStat(2) != 0)) {
					int flags;

					if((attrTable[7 + getCategoryCode() * 12 + (i / 16)] & (1 << (i % 16))) != 0) {
						flags = 2576;
					} else {
						flags = 2568;
					}

					addEntry(itemRecords[currentChapter][i].getStat(0), flags, 4, 3);

					itemIds[count++] = (short)i;
				}
			}
		}
	}

	/**
	 * Ignores menu input for 500 ms after entering mode 0 or 1, so a held key from the previous
	 * screen is not taken as a choice.
	 */
	private static boolean isInputDelayOver() {
		if((System.currentTimeMillis() - menuStartTime) >= 500) {
			return true;
		}

		return false;
	}

	private static void handleMode(int arg, int event) {
		int count = 0;
		int valid = 0;

		// Phase 2 runs the per-frame logic. Menu input is handled only when no blink or animation
		// is running and camera updates are off.
		if(event == 2) {
			updateHitTargets();

			if((blinkTimer < 0) && (shakeStep < 0)) {
				if((allowCameraUpdates == false)) {
					if(mode != previousMode) {
						if(mode == 0 || mode == 1) {
							menuStartTime = System.currentTimeMillis();
						}
					}

					previousMode = mode;

					// At most 4 rows are visible, so the hit boxes are sized to 4 rows or fewer at
					// 20 pixels each.
					if((count = entryCount[activePage]) > 4) {
						count = 4;
					}

					switch(mode) {
					case 0:
						showCell(3, 0);
						showCell(stackScreens[stateTop], 1);

						if(isInputDelayOver()) {
							downArrowHeld = isPointerDownInBox(71, 47 + (count * 20) + 10, 40, 24);

							upArrowHeld = isPointerDownInBox(71, 38, 40, 24);

							setSpriteActive(choiceDownArrow, (!downArrowHeld));
							setSpriteActive(choiceDownArrowPressed, (downArrowHeld));

							setSpriteActive(choiceUpArrow, (!upArrowHeld));
							setSpriteActive(choiceUpArrowPressed, (upArrowHeld));

							if((isKeyPressed(4352)) || isTapInBox(71, 47 + (count * 20) + 10, 40, 24)) {
								moveCursor(selectedEntry[activePage] + 1, true);
							} else if((isKeyPressed(1028)) || isTapInBox(71, 38, 40, 24)) {
								moveCursor(selectedEntry[activePage] - 1, true);
							}

							if(isPointerDownInBox(menuLeft, menuListTop, menuBoxWidth, (count * 20))) {
								// Turns the pointer position into a row: for example, pointerY 100
								// with menuListTop 59 gives row 2, offset by the first visible
								// item.
								int row = (pointerY - menuListTop) / 20;
								arg = row + firstVisibleEntry[activePage];

								if(arg != selectedEntry[activePage]) {
									moveCursor(selectedEntry[activePage] + (arg - selectedEntry[activePage]), true);
								}
							}

							if(isPointerDownInBox(80, 322, 80, 32)) {
								updateSlotState(6);
							} else {
								updateSlotState(5);
							}

							if(isKeyPressed(393248) || (isTapInBox(0, 350, 60, 30) && leftSoftKeyItem != 0) || isTapInBox(80, 322, 80, 32) ||
								isTapInBox(menuLeft, menuListTop, menuBoxWidth, (count * 20))) {
								hideCell(3, 0);
								hideCell(3, 1);

								setSpriteActive(choiceUpArrow, false);
	                            setSpriteActive(choiceUpArrowPressed, false);
	                            setSpriteActive(choiceDownArrow, false);
	                            setSpriteActive(choiceDownArrowPressed, false);

	                            selectedSlot = selectedEntry[activePage];
	                            mode = 1;

	                            refreshItemList();
	                            checkConditions(exitConditions, -1, -1);
							}
						}
						break;

					case 1:
						short recordId;
						Sprite2 rec;

						// A chain with a single node has nothing to choose from, so its reward is
						// applied and the code goes straight to mode 2.
						if((rec = Sprite2.findById((recordId = itemRecords[currentChapter][itemIds[selectedSlot]].getStat(2)))).getStat(5) == -1) {
							hideCell(3, 0);
							setSpriteActive(choiceUpArrow, false);
							setSpriteActive(choiceUpArrowPressed, false);
							setSpriteActive(choiceDownArrow, false);
							setSpriteActive(choiceDownArrowPressed, false);

							chosenItem = 0;
							short reward;

							if((reward = rec.getStat(0)) > 0) {
								toggleItem(reward);
							}

							mode = 2;
							checkConditions(exitConditions, -1, -1);
							break;
						}

						showCell(3, 0);
						showCell(stackScreens[stateTop], 1);

						setCell(11, 4, itemRecords[currentChapter][itemIds[selectedSlot]].getStat(0));
						setCellFlag(11, 4, 0);

						if(currentLayer != itemRecords[currentChapter][itemIds[selectedSlot]].getStat(0)) {
							currentLayer = itemRecords[currentChapter][itemIds[selectedSlot]].getStat(0);
						}

						if(isInputDelayOver()) {
							downArrowHeld = isPointerDownInBox(71, 47 + (count * 20) + 10, 40, 24);

							upArrowHeld = isPointerDownInBox(71, 38, 40, 24);

							setSpriteActive(choiceDownArrow, (!downArrowHeld));
							setSpriteActive(choiceDownArrowPressed, (downArrowHeld));

							setSpriteActive(choiceUpArrow, (!upArrowHeld));
							setSpriteActive(choiceUpArrowPressed, (upArrowHeld));

							if((isKeyPressed(4352)) || isTapInBox(71, 47 + (count * 20) + 10, 30, 14)) {
								moveCursor(selectedEntry[activePage] + 1, true);
							} else if((isKeyPressed(1028)) || isTapInBox(71, 47, 30, 14)) {
								moveCursor(selectedEntry[activePage] - 1, true);
							}

							if(isPointerDownInBox(menuLeft, menuListTop, menuBoxWidth, (count * 20))) {
								int row = (pointerY - menuListTop) / 20;
								arg = row + firstVisibleEntry[activePage];

								if(arg != selectedEntry[activePage]) {
									moveCursor(selectedEntry[activePage] + (arg - selectedEntry[activePage]), true);
								}
							}

							if(isKeyPressed(393248) || (isTapInBox(0, 350, 60, 30) && leftSoftKeyItem != 0) || isTapInBox(73, 322, 96, 22) ||
								isTapInBox(menuLeft, menuListTop, menuBoxWidth, (count * 20))) {
								hideCell(3, 0);

								setSpriteActive(choiceUpArrow, false);
								setSpriteActive(choiceUpArrowPressed, false);
								setSpriteActive(choiceDownArrow, false);
								setSpriteActive(choiceDownArrowPressed, false);

								setCell(11, 4, -1);
								setCellFlag(11, 4, 0);

								if(currentLayer != -1) {
									currentLayer = -1;
								}

								chosenItem = selectedEntry[activePage];

								short reward;
								if((reward = Sprite2.findById(chainNodeIds[chosenItem]).getStat(0)) > 0) {
									toggleItem(reward);
								}

								mode = 2;
								checkConditions(exitConditions, -1, -1);
							}
						}
						break;

					case 2:
						Sprite2 chosen = Sprite2.findById(chainNodeIds[chosenItem]);

						// Counters are updated only for multi-node chains whose item is not yet
						// marked done, so repeat tries are not counted twice.
						if(Sprite2.findById((itemRecords[currentChapter][itemIds[selectedSlot]].getStat(2))).getStat(5) != -1) {
							if((attrTable[7 + getCategoryCode() * 12 + (itemIds[selectedSlot] / 16)] & (1 << (itemIds[selectedSlot] % 16))) == 0) {
								int isType;

								if((isType = (chosen.getStat(3) == 1) ? 1 : 0) != 0) {
									ratingCounters[13] = (short) (ratingCounters[13] + 1);
								}
								ratingCounters[14] = (short) (ratingCounters[14] + 1);
							}
						}

						if(chosen.getStat(3) == 1) {
							short reward;
							if((reward = chosen.getStat(1)) > 0) {
								toggleItem(reward);
							}

							mode = 3;
						} else {
							int soundId = 0;

							// Sound ids come from a base for each category plus an offset of 5 for
							// this branch; frameCounter % 5 picks one of five variants.
							switch(getCategoryCode()) {
							case 67:
								soundId = (10752 + 5) + (frameCounter % 5);
								break;

							case 68:
								soundId = (11008 + 5) + (frameCounter % 5);
								break;

							case 69:
								soundId = (10496 + 5) + (frameCounter % 5);
								break;
							}

							showSpeech(soundId, 16, getCategorySlot(), chosen.getStat(4));
							mode = 0;
						}

						checkConditions(exitConditions, -1, -1);
						break;

					case 3:
						// Mode 3 walks the linked list through stat 1 to check whether
						// pendingIndex matches any node's stat 0. When stat 1 is already -1, any
						// choice is valid.
						arg = pendingIndex;

						int record = itemIds[selectedSlot];

						valid = 1;
						short node;
						if((node = itemRecords[currentChapter][record].getStat(1)) != -1) {
							valid = 0;

							while(node != -1) {
								if(arg == Sprite2.findById(node).getStat(0)) {
									valid = 1;
									break;
								}

								node = Sprite2.findById(node).getStat(1);
							}
						}

						// Stats 11 and 12 count valid and total attempts, but only when a choice
						// is pending and the item is not yet done.
						if(pendingIndex != -1) {
							if((attrTable[7 + getCategoryCode() * 12 + (itemIds[selectedSlot] / 16)] & (1 << (itemIds[selectedSlot] % 16))) == 0) {
								if(valid != 0) {
									ratingCounters[11] = (short) (ratingCounters[11] + 1);
								}

								ratingCounters[12] = (short) (ratingCounters[12] + 1);
							}
						}

						if(valid != 0) {
							// A valid choice marks the item done. setFlag also rebuilds the list,
							// and the explicit refresh after it keeps list mode 0 in sync.
							setFlag(getCategoryCode(), itemIds[selectedSlot], 1);

							short reward;
							if((reward = itemRecords[currentChapter][itemIds[selectedSlot]].getStat(4)) >= 0) {
								toggleItem(reward);
							}

							mode = 0;

							refreshItemList();

							pendingIndex = -1;
						} else {
							int soundId = 0;

							switch(getCategoryCode()) {
							case 67:
								soundId = (10752 + 0) + (frameCounter % 5);
								break;

							case 68:
								soundId = (11008 + 0) + (frameCounter % 5);
								break;

							case 69:
								soundId = (10496 + 0) + (frameCounter % 5);
								break;
							}

							showSpeech(soundId, 16, getCategorySlot(), 0);

							mode = 2;
							pendingIndex = -1;
						}

						checkConditions(exitConditions, -1, -1);
						break;

					case 4:
						hideCell(3, 0);

						setSpriteActive(choiceUpArrow, false);
                        setSpriteActive(choiceUpArrowPressed, false);
                        setSpriteActive(choiceDownArrow, false);
                        setSpriteActive(choiceDownArrowPressed, false);

						break;
					}
				}
			}

			updateScripts();
			checkArrowInput();
		} else if(event == 3) {
			// List modes draw page 3; all other modes draw page 0.
			if((mode == 0 || mode == 1)) {
				activePage = 3;
			} else {
				activePage = 0;
			}

			drawCursor();

			short icon = 0;
			if(mode == 1) {
				icon = Sprite2.findById(chainNodeIds[selectedEntry[activePage]]).getStat(4);
			}

			if((mode == 0 || mode == 1)
					&& (stackScreens[stateTop] == 3)) {
				backgroundSprite.paintFrame(activeGraphics, (mode == 1) ? icon : 0, (240 - getPortraitWidth(getCategorySlot())), getPortraitY(getCategorySlot()), 0, 0, 0);
			}

			screenRedrawFlags[3] |= 1;

			renderLayer(stackScreens[arg], 0, 0);

		    updateArrowSlots();

			if(layer10Shown) {
				renderLayer(10, 0, 0);
				paintBars();
			}

			updateSceneInput();
		} else if(event == 0) {
			setTargetSlot(3);

			resetSlot(3);

			selectedEntry[3] = 0;
			firstVisibleEntry[3] = 0;
			lastVisibleEntry[3] = 0;

			setSpriteActive(choiceUpArrow, false);
            setSpriteActive(choiceUpArrowPressed, false);
            setSpriteActive(choiceDownArrow, false);
            setSpriteActive(choiceDownArrowPressed, false);

            hideCell(stackScreens[stateTop], 1);

			dataPos = stateParamOffsets[stateTop];

			pendingTarget = readBigEndianInt(stateParams, dataPos);

			dataPos += 4;

			queueCaseLoad(currentStage = pendingTarget, true);

			// Hit-point records are 8 shorts wide per stage; the high byte of short 5 is passed
			// as the event parameter.
			int base = currentStage << 3;

			queueEvent(41, caseTable[base + 5] >> 8);
			queueEvent(41, 44);

			pushState(6);

			speechTextId = 5387;

			mode = 0;

			pendingIndex = -1;
			selectedSlot = -1;

			// The background sprite is loaded once and kept until the panel closes and clears it.
			if(backgroundSprite == null) {
				short sprite;
				backgroundSprite = loadSprite((sprite = eventTable[getCategorySlot()][2]), 0, true, false);
			}

			pendingArg &= ~0x1;

			introPending = true;

			hasMinimap = true;
		} else if(event == 1) {
			chunkCache[44] = null;
			pendingTarget = -1;
			pendingIndex = -1;
			selectedSlot = -1;

			backgroundSprite = null;

			// Saving happens only when the stage on close is the last stage.
			if(lastStage == currentStage) {
				saveCurrentSections();
				saveRecord();
			}

			layer11Shown = true;
			layer10Shown = true;

			blinkTimer = -1;

			consumeEvent(13);

			shakeStep = -1;

			consumeEvent(12);

			if(anyEntryBlinking) {
				anyEntryBlinking = false;
				for(int ii = 0; ii < entryBlinkFlags.length; ii++) {
					entryBlinkFlags[ii] = false;
				}
			}

			introPending = true;

			hasMinimap = false;

			setSpriteActive(choiceUpArrow, false);
            setSpriteActive(choiceUpArrowPressed, false);
            setSpriteActive(choiceDownArrow, false);
            setSpriteActive(choiceDownArrowPressed, false);

			setupViewport(1);
		} else if(event == 5) {
			scrollStart = 0;
			scrollEnd = -1;
			setCamera(0, 43, 240, 256);

			if(sprites[currentChapter] == null || tileMap[currentChapter] == null) {
				mapPixelWidth = viewWidth;
				mapPixelHeight = viewHeight;
			} else {
				mapPixelWidth = columns[currentChapter] * tileWidths[currentChapter];
				mapPixelHeight = layerRows[currentChapter] * tileHeights[currentChapter];

				computeOffset();
			}
			// computeOffset may set scrollEnd; if it is still -1, it defaults to the map width.
			if(scrollEnd == -1) {
				scrollStart = 0;
				scrollEnd = mapPixelWidth;
			}

			layer11Shown = true;
			layer10Shown = true;

			setSpriteActive(choiceUpArrow, false);
			setSpriteActive(choiceUpArrowPressed, false);
			setSpriteActive(choiceDownArrow, false);
			setSpriteActive(choiceDownArrowPressed, false);

			hideCell(stackScreens[stateTop], 1);

			// The intro scroll runs once per opening; introPending is set again by phases 0 and 1.
			if(introPending == true) {
				introPending = false;
				startScroll(animations[currentChapter].getStat(4), animations[currentChapter].getStat(5));
				lockInput();
			}

			setCurrentLayer(animations[currentChapter].getStat(7), 4);

			hideCell(11, 13);
			hideCell(11, 14);

			buildTileTable(currentStage);
			buildEntryTable();

			selectCell(animations[currentChapter].getStat(10), animations[currentChapter].getStat(11));
			applyMenuSelection(5387, 5, animations[currentChapter].getStat(8), animations[currentChapter].getStat(9));
			setPage(0, 0);

			if(mode == 0 || mode == 4) {
				refreshItemList();
			}

			cursorIndex = -1;

			// The filter state is saved before being forced to type 4, row 0, so it can be
			// restored later.
			prevFilterType = filterType;
			filterType = 4;
			prevDrawFilterType = drawFilterType;
			drawFilterType = 0;

			if(chapterMusicPending && animations[currentChapter].getStat(12) != -1) {
				SoundServer.stopAll();
				SoundServer.playSoundLooped(animations[currentChapter].getStat(12), -1);

				chapterMusicPending = false;
			}
		} else if(event == 4) {
			setSpriteActive(choiceUpArrow, false);
            setSpriteActive(choiceUpArrowPressed, false);
            setSpriteActive(choiceDownArrow, false);
            setSpriteActive(choiceDownArrowPressed, false);

            hideCell(stackScreens[stateTop], 1);
		}
	}

	/**
	 * The queue has no bounds check; loadStepCount is a byte and must stay below the array lengths.
	 */
	private static void queueEvent(int type, int param) {
		loadStepTypes[loadStepCount] = (byte)type;
		loadStepParams[loadStepCount] = param;
		loadStepCount++;
	}

	/**
	 * Removes only the first event of the given type, shifting later entries down to keep the
	 * queue in order.
	 */
	private static void removeEvent(int type) {
		int j = 0;

		for(j = 0; j < loadStepCount; j++) {
			if(loadStepTypes[j] == type) {
				for(int k = (j + 1); k < loadStepCount; k++) {
					loadStepTypes[k - 1] = loadStepTypes[k];
					loadStepParams[k - 1] = loadStepParams[k];
				}

				loadStepCount--;

				break;
			}
		}
	}

	private static void queueDefaultEvents() {
		queueEvent(22, -1);
		queueEvent(51, -1);
		queueEvent(37, -1);
		queueEvent(38, -1);
		queueEvent(34, -1);
		queueEvent(50, -1);
	}

	/**
	 * Group rows have 17 entries: 16 ids padded with -1, then a count at index 16, which is 1
	 * here.
	 */
	private static void setSlot(int slot, int frame, int group) {
		sharedSpriteIds[slot] = frame;
		groupIds[slot][0] = group;

		for(int i = 1; i < 16; i++) {
			groupIds[slot][i] = -1;
		}

		groupIds[slot][16] = 1;
	}

	/**
	 * Fills count consecutive ids starting at first. A count above 16 still stores that count,
	 * even though only 16 ids fit.
	 */
	private static void setSlotRange(int slot, int frame, int first, int count) {
		sharedSpriteIds[slot] = frame;

		for(int i = 0; i < 16; i++) {
			if(i < count) {
				groupIds[slot][i] = first + i;
			} else {
				groupIds[slot][i] = -1;
			}
		}

		groupIds[slot][16] = count;
	}


    /**
     * Queues the command sequence that loads a case and returns to play. The command order is the
     * step order, so entries that read tables or objects must stay behind the ones that load them.
     */
    private static void queueCaseLoad(int caseIndex, boolean withIntro) {
        // caseTable holds 8 shorts per case, so a case starts at caseIndex * 8; for case 3 that is
        // index 24, and the resource id is the short at index 28.
        int base = caseIndex << 3;
        short resource = caseTable[base + 4];
        queueEvent(39, -1);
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
        queueEvent(command, argument);
        queueEvent(35, resource);
        queueEvent(47, 20);
        // The high byte of the sixth case short is the argument; a value of 0x0305 passes 3.
        queueEvent(42, caseTable[base + 5] >> 8);
        queueEvent(20, -1);
        // The intro command is queued only when withIntro is set, and it always sits between
        // command 20 and command 17.
        if (withIntro) {
            queueEvent(16, -1);
        }
        queueEvent(17, -1);
        queueEvent(52, -1);
        queueEvent(18, -1);
        queueEvent(53, -1);
        queueEvent(10, -1);
        // loadScreenMode 1 tells the loading screen to draw its overlay and not the plain progress bar.
        loadScreenMode = 1;
    }

    /**
     * Same sequence as queueCaseLoad, but command 32 always gets 0 and the commands 20 and 16 are
     * left out.
     */
    private static void queueCaseReload(int caseIndex, boolean withIntro) {
        int base = caseIndex << 3;
        short resource = caseTable[base + 4];
        queueEvent(39, -1);
        queueEvent(32, 0);
        queueEvent(35, resource);
        queueEvent(47, 20);
        queueEvent(42, caseTable[base + 5] >> 8);
        queueEvent(17, -1);
        queueEvent(52, -1);
        queueEvent(18, -1);
        queueEvent(53, -1);
        queueEvent(10, -1);
        loadScreenMode = 1;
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
        SoundServer.update();
        if (event == 2) {
            byte stepType = loadStepTypes[loadStepIndex];
            int param = loadStepParams[loadStepIndex];
            loadStepType = stepType;
            // The step arrays are read as holding 60 entries, so the last step has no successor
            // and gets -1.
            nextLoadStepType = loadStepIndex + 1 < 60 ? (int) loadStepTypes[loadStepIndex + 1] : -1;
            switch (stepType) {
                case 0:
                    {
                        int left = 0;
                        int top = 0;
                        backgroundWidth = 264;
                        backgroundHeight = 288;
                        // Case 0 creates the 264x288 back buffer and keeps its Graphics for later
                        // drawing; the left and top locals are never read.
                        bufferGraphics = (background = Image.createImage(backgroundWidth, backgroundHeight)).getGraphics();
                        break;
                    }
                case 1:
                    // Both loader objects are placed at the target's screen position: world
                    // position minus camera, plus half the view, plus the screen offset. The
                    // overlay is created first, then the loader object, and both start hidden.
                    pendingSoundB = spawnSprite(hudSprites[10], 0,
                            cursorWorldX - viewCenterX + (viewWidth >> 1) + viewScreenX,
                            cursorWorldY - viewCenterY + (viewHeight >> 1) + viewScreenY, 7, 0, 2, false, false,
                            -1, -1, 0, 0);
                    setSpriteActive(cursorSpriteId = spawnSprite(hudSprites[10], 0,
                            cursorWorldX - viewCenterX + (viewWidth >> 1) + viewScreenX,
                            cursorWorldY - viewCenterY + (viewHeight >> 1) + viewScreenY, 6, 0, 2, false,
                            false, -1, -1, 0, 0), false);
                    setSpriteActive(pendingSoundB, false);
                    // All UI frame ids are cached here once, so every later use depends on step 1
                    // running before them.
                    buttonMenuX = createArrowSprite(5);
                    bottomArrow = createArrowSprite(2);
                    itemLeftArrow = createArrowSprite(22);
                    itemLeftArrowPressed = createArrowSprite(23);
                    itemRightArrow = createArrowSprite(24);
                    itemRightArrowPressed = createArrowSprite(25);
                    choiceUpArrow = createArrowSprite(26);
                    choiceUpArrowPressed = createArrowSprite(27);
                    choiceDownArrow = createArrowSprite(28);
                    choiceDownArrowPressed = createArrowSprite(29);
                    pageLeftArrow = createArrowSprite(3);
                    pageLeftArrowPressed = createArrowSprite(4);
                    pageRightArrow = createArrowSprite(0);
                    pageRightArrowPressed = createArrowSprite(1);
                    listDownArrow = createArrowSprite(13);
                    listDownArrowPressed = createArrowSprite(14);
                    listUpArrow = createArrowSprite(11);
                    listUpArrowPressed = createArrowSprite(12);
                    scrollDownArrow = createArrowSprite(34);
                    scrollDownArrowPressed = createArrowSprite(35);
                    scrollUpArrow = createArrowSprite(32);
                    scrollUpArrowPressed = createArrowSprite(33);
                    break;
                case 2:
                    loadPages(param);
                    break;
                case 3:
                    initLevel();
                    break;
                case 4:
                    prevFilterType = filterType;
                    filterType = 0;
                    restoreAllSections();
                    // Game flag bit 8 chooses state 19 as the next state; otherwise state 3 is
                    // used.
                    spriteDrawMask = (flagMask & 8) == 8 ? 19 : 3;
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
                        loadPages(16);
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
                    initLayers();
                    break;
                case 8:
                    {
                        byte[] data = readChunk(55);
                        DataInputStream stream;
                        // Every reader pulls from the same stream in turn, so the order of these
                        // reads has to match the layout of resource 55.
                        animationTable = readShortArrays(stream = new DataInputStream(new ByteArrayInputStream(data)), 3);
                        cellRecords = readShortArrays(stream, 8);
                        cardTemplates = readShortArray(stream, 14);
                        menuLists = readShortArrays(stream, 4);
                        itemLinks = readShortArray(stream, 3);
                        // There is one blink flag for each of the three stages.
                        entryBlinkFlags = new boolean[3];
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
                    if (stackScreens[screen] == 13) {
                        hideCell(13, 12);
                        hideCell(13, 11);
                        showCell(13, 13);
                        waitingForInput = true;
                        active = true;
                        // waitingForInput was set just above, so this test always passes.
                        if (waitingForInput) {
                            if (isTapInBox(0, 0, 240, 370) || isKeyPressed(262176)) {
                                waitingForInput = false;
                                popState();
                            }
                            return;
                        }
                    } else {
                        popState();
                    }
                    // Returning here skips the overlay-flag update and the loadStep increment, so
                    // this step is the end of the load.
                    return;
                case 12:
                    setupHud();
                    break;
                case 13:
                    {
                        byte[] data = readChunk(61);
                        DataInputStream stream;
                        recordLengths = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 1);
                        for (int n = 0; n < caseEntryCounts.length; n++) {
                            // Progress entries start at index 11, one per case: the case's entry
                            // count plus its slot count. recordLengths must have at least 11 +
                            // caseEntryCounts.length entries, and steps 22 and 48 must run first.
                            recordLengths[n + 11] = (short) (caseEntryCounts[n] + playedPaths[n].length);
                        }
                        break;
                    }
                case 14:
                    {
                        saveBuffer = null;
                        Object record = null;
                        try {
                            RecordStore store;
                            // An empty record store gets a newly packed save as record 1.
                            // Otherwise record 1 is read back. Any failure leaves saveData null.
                            if ((store = RecordStore.openRecordStore("CSI", true)).getNumRecords() == 0) {
                                int size;
                                saveBuffer = new byte[size = sumRecordLengths(32)];
                                clearSaveData();
                                store.addRecord(saveBuffer, 0, size);
                            } else {
                                saveBuffer = store.getRecord(1);
                            }
                            store.closeRecordStore();
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    }
                case 15:
                    clearSaveData();
                    saveRecord();
                    break;
                case 16:
                    // Bit 1 of gameFlags is cleared before the save is reset and written.
                    flagMask &= ~1;
                    saveAllSections();
                    saveRecord();
                    break;
                case 17:
                    Sprite2.resetAll();
                    resetScene(2);
                    resetStage();
                    resetItems();
                    resetBackground();
                    clearShorts(commandQueue, -1);
                    break;
                case 18:
                    if (animations[currentChapter].getStat(12) != -1) {
                        SoundServer.loadPlayer(animations[currentChapter].getStat(12));
                        chapterMusicPending = true;
                    }
                    break;
                case 19:
                    restoreSceneStates();
                    break;
                case 20:
                    {
                        // Only in case 7 does the selected item's type decide the player's sprite,
                        // resource and animation variant. For other cases the player keeps
                        // whatever it already has.
                        if (currentStage == 7) {
                            // itemTable has 12 shorts per item, and the high byte of the second
                            // short indexes itemTypes; type short 13 picks the branch.
                            int itemBase = selectedRecord * 12;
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
                            tileWidths = new int[4];
                            tileHeights = new int[4];
                            layerRows = new int[4];
                            columns = new int[4];
                            layerColumns = new int[4];
                        }
                        int[] ids;
                        (ids = new int[2])[0] = dataId;
                        ids[1] = -1;
                        tileWidths[currentChapter] = offsetX;
                        tileHeights[currentChapter] = offsetY;
                        // If the sprite or the data id is -1, the player layer is cleared and not
                        // built.
                        if (spriteId != -1 && dataId != -1) {
                            short anim = animation;
                            short sharedId = spriteId;
                            int shared = 0;
                            Sprite found = null;
                            // A shared layer that already has the same sprite id is reused, and
                            // its slot becomes the current shared index.
                            if (sharedSpriteIds != null) {
                                for (int n = 0; n < sharedSpriteIds.length; n++) {
                                    if (auxSprites[n] != null && sharedSpriteIds[n] == sharedId) {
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
                                    sprites[currentChapter].setVariant(anim);
                                    useShared = 0;
                                } else {
                                    found = loadSprite(sharedId, -1, true, false);
                                    sprites[currentChapter] = found;
                                    sprites[currentChapter].setVariant(anim);
                                    useShared = shared;
                                }
                            } else {
                                sprites[currentChapter] = found;
                                sprites[currentChapter].setVariant(anim);
                                useShared = shared;
                            }
                            if (useShared != 0) {
                                buildLayer(ids, 0, true);
                            } else {
                                int mapFlag = 1;
                                int mapStart = 0;
                                int[] mapIds = ids;
                                // The map is built once per player slot. Each chunk has a width
                                // byte and a row byte, then an int that is skipped, then
                                // width*rows shorts; the chunks are laid out side by side. Two
                                // chunks 10 wide and 8 rows make an 8x20 map.
                                if (tileMap[currentChapter] == null) {
                                    layerColumns[currentChapter] = 0;
                                    int count = 0;
                                    for (int n = 0; n < mapIds.length; n++) {
                                        if (mapIds[n] != -1) {
                                            count++;
                                        }
                                    }
                                    byte[][] chunks = new byte[count][];
                                    try {
                                        for (int n = 0; n < count; n++) {
                                            DataInputStream stream = openChunkStream(mapIds[n]);
                                            columns[currentChapter] = stream.readByte();
                                            layerRows[currentChapter] = stream.readByte();
                                            stream.readInt();
                                            chunks[n] = null;
                                            // Two bytes per tile: a 10x8 chunk is 160 bytes.
                                            chunks[n] = new byte[columns[currentChapter] * layerRows[currentChapter] << 1];
                                            stream.readFully(chunks[n]);
                                            stream.close();
                                            layerColumns[currentChapter] += columns[currentChapter];
                                        }
                                    } catch (Exception e) {
                                        System.out.println(new StringBuffer().append("SIZE: ")
                                                .append(columns[currentChapter] * layerRows[currentChapter] << 1).toString());
                                    }
                                    tileMap[currentChapter] = new short[layerRows[currentChapter]][layerColumns[currentChapter]];
                                    // Chunks are written starting at column 0, and each following
                                    // chunk shifts right by the chunk width.
                                    int column = 0 * columns[currentChapter];
                                    for (int chunk = 0; chunk < count; chunk++) {
                                        int offset = 0;
                                        for (int row = 0; row < layerRows[currentChapter]; row++) {
                                            for (int col = column; col < column + columns[currentChapter]; col++) {
                                                short tile = (short) readBigEndianShort(chunks[chunk], offset);
                                                offset += 2;
                                                tileMap[currentChapter][row][col] = tile;
                                            }
                                        }
                                        column += columns[currentChapter];
                                    }
                                }
                            }
                            computeOffset();
                            break;
                        }
                        clearPlayerLayer();
                        break;
                    }
                case 21:
                    {
                        if (auxSprites == null) {
                            auxSprites = new Sprite[8];
                            sharedChunkTiles = new short[8][][][];
                            sharedTileWidths = new int[8];
                            sharedTileHeights = new int[8];
                            sharedChunkRows = new int[8];
                            sharedChunkColumns = new int[8];
                            currentMap = 0;
                        }
                        // param picks the shared slot. After loading, the index moves one past it,
                        // so it names the next slot and not the one just loaded.
                        currentMap = param;
                        auxSprites[currentMap] = loadSprite(sharedSpriteIds[currentMap], -1, true, false);
                        auxSprites[currentMap].setVariant(0);
                        // New shared layers always start with tiles of 24 by 24.
                        sharedTileWidths[currentMap] = 24;
                        sharedTileHeights[currentMap] = 24;
                        // Short 16 of a shared layer's data row holds the number of map ids, and
                        // those ids come first in the row.
                        int[] ids = new int[groupIds[currentMap][16]];
                        for (int n = 0; n < ids.length; n++) {
                            ids[n] = groupIds[currentMap][n];
                        }
                        loadTiles(ids, 0);
                        currentMap++;
                        break;
                    }
                case 22:
                    {
                        byte[] data = readChunk(56);
                        DataInputStream stream;
                        caseTable = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 8);
                        partLinks = readShortArrays(stream, 1);
                        entryTable = readShortArrays(stream, 1);
                        // There is one slot array per case, sized by the first byte of that case's
                        // resource. Every case resource is loaded here.
                        playedPaths = new byte[caseTable.length / 8][];
                        int total = 0;
                        int offset = 0;
                        int index = 0;
                        for (int n = 0; n < caseTable.length / 8; n++) {
                            short resourceId;
                            byte[] header;
                            byte slotCount = (header = readChunk(resourceId = caseTable[(n << 3) + 4]))[0];
                            playedPaths[n] = new byte[slotCount];
                        }
                        break;
                    }
                case 24:
                    loadScene(param, 24);
                    break;
                case 25:
                    loadScene(param, 25);
                    break;
                case 26:
                    loadScene(param, 26);
                    break;
                case 27:
                    loadScene(param, 27);
                    break;
                case 28:
                    loadScene(param, 28);
                    break;
                case 29:
                    loadScene(param, 29);
                    break;
                case 30:
                    loadScene(param, 30);
                    break;
                case 31:
                    buildObjectIndex();
                    break;
                case 32:
                    // The param is narrowed to a byte and used as the player index for later
                    // steps.
                    currentChapter = (byte) param;
                    break;
                case 33:
                    // Both values pack a high word and a low word for command 9: 393316 is 6<<16 |
                    // 100, and 327777 is 5<<16 | 97.
                    queueEvent(9, 393316);
                    queueEvent(9, 327777);
                    break;
                case 34:
                    {
                        byte[] data = readChunk(59);
                        DataInputStream stream;
                        cinemaSteps = readShortArrays(stream = new DataInputStream(new ByteArrayInputStream(data)), 4);
                        toolSelectorIndex = 0;
                        toolSelectorTarget = 0;
                        break;
                    }
                case 35:
                    loadSceneScripts(param);
                    // loadedCase records which case openCase left current.
                    lastStage = currentStage;
                    break;
                case 36:
                    {
                        int resourceId = param;
                        byte[] data = readChunk(param);
                        DataInputStream stream;
                        readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 4);
                        readShortArrays(stream, 1);
                        break;
                    }
                case 37:
                    {
                        byte[] data = readChunk(57);
                        DataInputStream stream;
                        cardTable = readShortArrays(stream = new DataInputStream(new ByteArrayInputStream(data)), 2);
                        attrTable = readShortArray(stream, 12);
                        readShortArrays(stream, 1);
                        cardLayout = readShortArrays(stream, 1);
                        break;
                    }
                case 38:
                    {
                        byte[] data = readChunk(58);
                        DataInputStream stream;
                        toolTable = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 6);
                        toolSelectorIndex = 0;
                        toolSelectorTarget = 0;
                        break;
                    }
                case 39:
                    // In load mode 4 the tip and the case title are not refreshed. Otherwise the
                    // title is the case's third short, or -1 when no case is open.
                    if (loadScreenMode != 4) {
                        setTargetSlot(13);
                        setPage(-1, 0);
                        pickLoadingTip();
                        if (currentStage != -1) {
                            setCell(13, 10, caseTable[(currentStage << 3) + 2]);
                            break;
                        }
                        setCell(13, 10, -1);
                    }
                    break;
                case 40:
                    loadPageChunks(param, -1);
                    break;
                case 41:
                    if (param != -1) {
                        loadPageChunks(5, param);
                    }
                    break;
                case 42:
                    if (param != -1) {
                        loadPageChunks(0, param);
                    }
                    break;
                case 44:
                    {
                        // The boot load ends here: the loader hands over to state 18 and returns
                        // without advancing loadStep.
                        int objectId = 18;
                        switchState(18, false);
                        return;
                    }
                case 46:
                    {
                        defaultIndex = 0;
                        fadeOut = 0;
                        popState();
                        // Starting a script closes the loading screen first. It then jumps to the
                        // entry after scriptId, reads a value at that position and skips 4 bytes
                        // before switching to state 10.
                        dataPos = stateParamOffsets[stateTop + 1];
                        writeBigEndianInt(stateParams, dataPos, 7);
                        dataPos += 4;
                        pushState(10);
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
                        int count = caseTable.length / 8;
                        int offset = 0;
                        int index = 0;
                        caseEntryCounts = new int[count];
                        for (int n = 0; n < count; n++) {
                            short entryId = caseTable[(n << 3) + 3];
                            // The fourth short of each case names its entry resource. This table
                            // must exist before step 13 adds it into recordLengths.
                            caseEntryCounts[n] = countSceneObjects(entryId);
                        }
                        break;
                    }
                case 49:
                    loadPageChunks(7, -1);
                    break;
                case 50:
                    {
                        byte[] data = readChunk(60);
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
                case 51:
                    // The scene tables of every chapter are released, so the next location's
                    // loadScene creates them again at its own size.
                    actorTable = null;
                    break;
                case 52:
                    buildPanelList();
                    break;
                case 53:
                    checkConditions(exitConditions, -1, -1);
                    Sprite2.updateAll();
                    break;
                default:
                    break;
            }
            // After each step on a screen with overlay 13, flags 0x10 and 0x20 are set on that
            // overlay so it is redrawn.
            if (stackScreens[screen] != -1 && stackScreens[screen] == 13) {
                dirtyCells[stackScreens[screen]] |= 0x20;
                dirtyCells[stackScreens[screen]] |= 0x10;
            }
            loadStepIndex++;
            return;
        }
        if (event == 3) {
            if (stackScreens[screen] != -1) {
                renderLayer(stackScreens[screen], 0, 0);
                return;
            }
            if (loadScreenMode == 0) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 240, 380);
                screenGraphics.fillRect(0, 0, 240, 380);
                // Once font 1 is available, the loading sprite is released for good, and text and
                // progress take its place.
                if (fonts[1] != null) {
                    if (splashSprite != null) {
                        finishSpritesOf(splashSprite, 0);
                        splashSprite.release();
                        splashSprite = null;
                    }
                    fonts[1].drawText(screenGraphics, getTileData(5379), 120, 190, Graphics.HCENTER | Graphics.VCENTER);
                    // progress bar: filled part for the steps done, outline for all steps
                    screenGraphics.setColor(-38400);
                    // The bar is centred on x=120 and grows 2 pixels per step. At step 5 it covers
                    // 115 to 125. The outline spans the full total; the total is reset to 0 on
                    // event 1 and is not set in this code.
                    screenGraphics.fillRect(120 - loadStepIndex, 351, loadStepIndex << 1, 3);
                    screenGraphics.setColor(-2236963);
                    screenGraphics.drawRect(120 - loadStepCount, 351, loadStepCount << 1, 3);
                    return;
                }
            } else if (loadScreenMode == 2) {
                drawImageById(5379, 0, 290, 235, 7, 2304);
                return;
            }
        } else if (event == 0) {
            // Entering the screen always restarts the step sequence at 0.
            loadStepIndex = 0;
            if (loadScreenMode != 0 && loadScreenMode != 2) {
                showCell(13, 11);
                showCell(13, 12);
                hideCell(13, 5);
                hideCell(13, 4);
                hideCell(13, 13);
                hideCell(13, 3);
                return;
            }
        } else if (event == 1) {
            segmentTotal = -1;
            loadStepCount = 0;
            if (loadScreenMode == 4) {
                return;
            }
        } else {
            if (event == 5) {
                lockInput();
                selectCell(-1, -1);
                setPage(-1, 0);
                waitingForInput = false;
                active = false;
                return;
            }
            if (event == 4) {
                // Resuming removes any pending object once, then marks the screen for repaint.
                if (spawnedSpriteId != -1) {
                    if (spawnedSpriteId != -1) {
                        markSpriteDone(spawnedSpriteId);
                        clearSpriteHold(spawnedSpriteId);
                        spawnedSpriteId = -1;
                    }
                    spawnedSpriteId = -1;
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
        setCell(13, 7, eventTable[tip][0]);
        setCell(13, 8, eventTable[tip][1]);
        setCell(13, 3, tip);
        // After three header shorts come pairs of text id and value. With 7 shorts there are 2
        // pairs, so entry is 3 or 5.
        int entry = 3 + (frameCounter % ((eventTable[tip].length - 3) / 2) << 1);
        setCell(13, 9, eventTable[tip][entry + 1]);
        segmentTotal = eventTable[tip][entry];
    }


	/**
	 * Sums the chunk counts in the first int of each of the 8 page streams and sizes the cache to
	 * that total. An exception stops the sum early, so the cache only holds the pages counted
	 * before it.
	 */
	private static void allocateChunkCache() {
		chunkCache = null;
		int total = 0;
		try {
			for (int i = 0; i < 8; i++) {
				DataInputStream stream = openPageStream(i);
				total += stream.readInt();
				stream.close();
			}
		} catch (Exception ex) {
		}
		chunkCache = new byte[total][][];
	}

	private static void loadPageChunks(int pageId, int chunkIndex) {
		loadPages(pageId);
		int first;
		// Finds the first blockIds slot for this page, which is where the page's chunks start in
		// chunkCache. If no slot matches, first ends equal to blockIds.length.
		for (first = 0; first < blockIds.length && blockIds[first] != pageId; first++) {
		}
		// A non-negative chunkIndex loads just that absolute chunk. Otherwise every chunk of the
		// page is loaded, starting at first.
		if (chunkIndex >= 0) {
			loadChunk(chunkIndex);
		} else {
			for (int i = 0; i < pageData[pageId].length; i++) {
				loadChunk(first + i);
			}
		}
		// The page table is dropped once its chunks are cached, so the page must be loaded again
		// before it is next used here.
		pageData[pageId] = null;
	}

	private static byte[][] loadChunk(int index) {
		// Chunks already cached are returned without reading. A failed read leaves the slot null,
		// so the method returns null and a later call tries the stream again.
		if (chunkCache[index] == null) {
			try {
				DataInputStream stream = openChunkStream(index);
				// The chunk count is a single unsigned byte, so a chunk holds at most 255 entries.
				byte[][] chunk = new byte[stream.readUnsignedByte()][];
				for (int i = 0; i < chunk.length; i++) {
					// sizes of 255 and more are stored as an extra short
					int size = stream.readUnsignedByte();
					if (size == 255) {
						size = stream.readUnsignedShort();
					}
					chunk[i] = new byte[size];
					stream.readFully(chunk[i]);
				}
				chunkCache[index] = chunk;
				stream.close();
			} catch (Exception ex) {
			}
		}
		return chunkCache[index];
	}

	private static void resetToolSelector(int step) {
		toolSelectorIndex = step;
		toolSelectorTarget = step;
		selectorScrolling = false;
		moveProgress = 0;
		setSpriteActive(cursorSprite, true);
		if (hoverSprite != -1) {
			markSpriteDone(hoverSprite);
			clearSpriteHold(hoverSprite);
			hoverSprite = -1;
		}
		// The label cell shows field 3 of the entry under the cursor. Entries are found through
		// selectableToolOffsets at toolSelectorTarget plus scrollRows, wrapped around the selectable range.
		setCell(10, 7, toolTable[selectableToolOffsets[wrapIndex(toolSelectorTarget + scrollRows, 0, selectableCount - 1)] + 3]);
		// Setting savedHoverLabel to -1 is done the same way wherever the label cell is rewritten.
		savedHoverLabel = -1;
	}

	private static void moveSelector(int step) {
		if (pickMade) {
			return;
		}
		if (slideY + step * 36 > toolSelectorY + 13 && slideY + step * 36 < toolSelectorY + 13 + visibleRows * 36) {
			// the cursor still fits inside the panel: move only the cursor
			slideY += step * 36 / 2;
			pendingMove = step;
			selectorScrolling = false;
			setSpritePosition(cursorSprite, slideX, slideY);
		} else {
			// the cursor is at the edge: scroll the list instead
			pendingMove = 0;
			// Scrolling targets the neighbouring entry, wrapping past either end of the list.
			toolSelectorTarget = wrapIndex(toolSelectorIndex + step, 0, selectableCount - 1);
			selectorScrolling = true;
		}
		tickerTicks = -3;
		moveProgress = 0;
		moveStep = 0;
		if (toolSelectorTarget != toolSelectorIndex && selectorScrolling) {
			int arrowY;
			int orientation;
			// When the target is the next entry, the arrow is drawn at the bottom edge with
			// orientation 1. Any other target draws it at the top with orientation 0.
			if (toolSelectorTarget != wrapIndex(toolSelectorIndex + 1, 0, selectableCount - 1)) {
				arrowY = 4;
				orientation = 0;
			} else {
				arrowY = 195 + topPadRows * 36 + bottomPadRows * 36 + 4;
				orientation = 1;
			}
			spawnSprite(hudSprites[4], 0, toolSelectorX + 13, toolSelectorY + arrowY, orientation, 0, 1, false, false, -1, -1, 0, 0);
			setSpriteLayer(cursorSprite, 2);
		}
	}

	private static void collectSelectableSlots()
	{

		selectableCount = 0;
		// toolTable holds records of 6 shorts. A record is selectable when bit 0 of its first
		// short is set. selectableToolOffsets stores the record's start offset, not its index.
		for (int i = 0; i < toolTable.length / 6; i++) {
			int pos = i * 6;
			if ((toolTable[pos] & 1) == 1) {
				selectableToolOffsets[selectableCount] = pos;
				selectableCount++;
			}
		}
	}

	private static void handleSelectorEvent(int index, int event)
	{

		// Panel height is a 15 px cap, 36 px per row, then another 15 px cap. With 5 rows this is
		// 210.
		int totalHeight = 15 + 36 * visibleRows + 15;

		if (event == 2) {
			int entryIdx = selectableToolOffsets[wrapIndex(toolSelectorTarget + scrollRows, 0, selectableCount - 1)];

			setCell(11, 4, toolTable[entryIdx + 2]);

			setCellFlag(11, 4, 0);

			if (currentLayer != toolTable[entryIdx + 2])
				currentLayer = toolTable[entryIdx + 2];

			if (pendingMove != 0) {
				// scrollRows stays within -2-topPadRows .. 2+bottomPadRows, so the cursor row
				// never leaves the panel.
				scrollRows = clamp(scrollRows + pendingMove, -2 - topPadRows, 2 + bottomPadRows);

				slideY += ((pendingMove * 36) >> 1);

				setSpritePosition(cursorSprite, slideX, slideY);

				setCell(10, 7, toolTable[(selectableToolOffsets[wrapIndex(toolSelectorTarget + scrollRows, 0, selectableCount - 1)]) + 3]);

				savedHoverLabel = -1;

				pendingMove = 0;
			}
			if (consumeEvent(4)) {
				updateSlotState(8);
			}

			if (pickMade == true)
				pickDelayTicks++;

			if ((toolSelectorTarget != toolSelectorIndex) && selectorScrolling == true) {
				moveStep++;
				if (moveStep > 10) {
					resetToolSelector(toolSelectorTarget);
				} else {
					// phase rises 1..5 and falls back to 0 over moveStep 1..10. Per-step offsets
					// are phase*72/50 px with a minimum of 1: 1,2,4,5,7,5,4,2,1,1, which totals 32
					// px. After step 10 the selector resets onto the target entry.
					int phase = 5 - Math.abs(5 - moveStep);
					int delta = ((phase * 72) << 8) / 50;
					int offset = delta >> 8;
					if (offset == 0) {
						offset = 1;
					}
					moveProgress += offset;
				}
			}

			if (isPointerDownInBox(toolSelectorX, toolSelectorY + 18, 35, totalHeight - 36)
					|| isDraggedInBox(toolSelectorX, toolSelectorY + 18, 35, totalHeight - 36)) {
				// Converts the pointer's y into a row index inside the panel. The row is then
				// shifted by the scroll and padding offsets, giving a step relative to the cursor.
				int relativeY = (pointerY - (toolSelectorY + 18)) / 36;

				moveSelector(relativeY - scrollRows - 2 - topPadRows);
			} else if (isKeyPressed(4352) || isTapInBox(toolSelectorX, toolSelectorY + totalHeight - 18, 35, 30)) {
				System.out.println("Aldo: 67");
				moveSelector(1);
			} else if (isKeyPressed(1028) || isTapInBox(toolSelectorX - 10, toolSelectorY - 10, 55, 25)) {
				System.out.println("Aldo: 68" + toolSelectorY + "m_ToolSelectorPosX =" + toolSelectorY);
				moveSelector(-1);

			} else {
				if (isKeyPressed(65536) || isTapInBox(180, 345, 60, 35) || consumeEvent(9)) {
					popState();
					return;
				}
				if (isPointerDownInBox(80, 322, 80, 32)) {
					updateSlotState(6);
				} else {
					updateSlotState(5);
				}
				if (isKeyPressed(393248)
						|| (isTapInBox(0, 350, 60, 30) && leftSoftKeyItem != 0) || isTapInBox(80, 322, 80, 32)
						|| isTapInBox(toolSelectorX, toolSelectorY + 18, 35, totalHeight - 36)) {
					System.out.println("Aldo: 72");
					pickMade = true;
				}

				// The pick is resolved only after the capture has lasted more than 15 ticks.
				if (pickDelayTicks > 15) {
					updateSlotState(7);

					int chosenIdx = selectableToolOffsets[wrapIndex(toolSelectorIndex + scrollRows, 0, selectableCount - 1)];

					int targetHoverValue = getHoveredMatchKey();
					short pickScore = toolTable[chosenIdx + 4];
					// A pick is correct when field 4 of the chosen entry equals the current tile
					// flag. ratingCounters[4] counts correct picks and ratingCounters[5] counts all picks.
					boolean isSelected = (pickScore == targetHoverValue);

					if (isSelected) {
						ratingCounters[4]++;
					}
					ratingCounters[5]++;

					if (pickScore == targetHoverValue) {
						if (cursorIndex != -1) {

							toggleItem(activeObjects[currentChapter][cursorIndex].getStat(8)); // id of the chosen item
						}

						addEvent(265);
						wrongPickCount = 0;
						return;
					} else {
						pickMade = false;
						pickDelayTicks = 0;

						// The first wrong pick always uses record 10250. Later wrong picks use one
						// of 10251..10254, chosen by frameCounter % 4.
						int saveSlot = 10250;
						if (wrongPickCount != 0) {
							saveSlot = 10250 + (frameCounter % 4 + 1);
						}
						showSpeech(saveSlot, 0, -1, -1);

						wrongPickCount++;
					}
				}
			}
			checkArrowInput();
			return;
		} else if (event == 3)
		{
			dirtyCells[11] |= 0x10;
			updateTileFlags(index, 0);

			int visibleRowsAnim = visibleRows;
			// The drawing starts two rows, plus the top padding, above the selected entry. Row
			// indices wrap, so a short list repeats.
			int startRow = wrapIndex(toolSelectorIndex - 2 - topPadRows, 0, selectableCount - 1);

			// while the list scrolls one more row is drawn, sliding in from above or below
			boolean isAnimating = ((toolSelectorTarget != toolSelectorIndex) && selectorScrolling == true);

			int animY = 0;
			int iconY;
			if (isAnimating) {
				// While scrolling, one extra row is drawn. It is offset by moveProgress so the
				// rows slide under the clip.
				visibleRowsAnim++;

				if (toolSelectorTarget == wrapIndex(toolSelectorIndex + 1, 0, selectableCount - 1)) {
					animY = -moveProgress;
				} else {
					startRow = wrapIndex(toolSelectorIndex - 2 - topPadRows - 1, 0, selectableCount - 1);
					animY = moveProgress - 36;
				}
			}

			int iconX = toolSelectorX + 3;
			iconY = toolSelectorY + 15;

			screenGraphics.setClip(toolSelectorX, toolSelectorY + 15, 36, 36 * visibleRows);
			int cardScore = getHoveredMatchKey();

			for (int i = 0; i < visibleRowsAnim; i++) {
				int row = wrapIndex(startRow + i, 0, selectableCount - 1);
				int original = selectableToolOffsets[row];

				short rowScore = toolTable[original + 4];

				// Palette 2 is used for a flashing match or for the captured cursor row. Palette 0
				// is the cursor row and palette 1 is every other row.
				hudSprites[3].setPalette((rowScore == getHoveredMatchKey()) && (frameCounter % 12 < 2) && ((flagMask & 4) == 4) ||
						(pickMade && i == -(-scrollRows + (-2 - topPadRows))) ? 2
								: i == -(-scrollRows + (-2 - topPadRows)) ? 0 : 1);
				hudSprites[3].paintFrame(screenGraphics, 8, iconX, iconY + animY, 0, 0,
						0);
				hudSprites[3].paintFrame(screenGraphics, rowScore, iconX, iconY + animY, 0,
						0, 0);

				if (hoverSprite != -1 && rowScore == cardScore) {
					// The hover marker is removed when the matching entry is in the row sliding
					// out. Otherwise the marker follows that row's icon.
					if ((i == 0 && isAnimating) || (i == visibleRowsAnim && !isAnimating)) {
						if (hoverSprite != -1) {
							markSpriteDone(hoverSprite);
							clearSpriteHold(hoverSprite);
							hoverSprite = -1;
						}
					} else {
						setSpritePosition(hoverSprite, toolSelectorX + 9, iconY + animY + 9);
					}
				}
				iconY += 36;
			}

			screenGraphics.setClip(toolSelectorX, toolSelectorY, 36, 15 + (36 * visibleRows) + 15);
			// panel frame
			for (int i = 0; i < visibleRows; i++) {

				if (i == 0) {
					hudSprites[4].paintFrame(screenGraphics, 0, toolSelectorX, toolSelectorY, 0, 0, 0);
				}
				if (i == visibleRows - 1) {
					hudSprites[4].paintFrame(screenGraphics, 9, toolSelectorX, toolSelectorY + 15 + (visibleRows * 36), 0, 0, 0);
				}
				hudSprites[4].paintFrame(screenGraphics, 2, toolSelectorX, toolSelectorY + 15 + (i * 36), 0, 0, 0);

			}

			if (isPointerDownInBox(toolSelectorX, toolSelectorY + totalHeight - 18, 35, 33)) {
				hudSprites[4].paintFrame(screenGraphics, 13, toolSelectorX + 13, toolSelectorY + 15 + (visibleRows * 36) + 5, 0, 0, 0);
			}
			if (isPointerDownInBox(toolSelectorX, toolSelectorY - 10, 35, 33)) {
				hudSprites[4].paintFrame(screenGraphics, 12, toolSelectorX + 13, toolSelectorY + 3, 0, 0, 0);
			}

			// label of the selected entry
			if (nestedPaintDepth == 0) {
				screenGraphics.setClip(0, 0, 240, 380);
				if (labelOnLeft == true)
				{
					drawFramedRect(toolSelectorX - 100 - 10,
							toolSelectorY + 15 + -(-scrollRows + (-2 - topPadRows)) * 36 + 10, 100, 15, -1, -1, false, 0,
							0xffdddddd);

					drawImageById(toolTable[selectableToolOffsets[wrapIndex(toolSelectorIndex + scrollRows, 0, selectableCount - 1)]
							+ 1], toolSelectorX - 100 - 10, toolSelectorY + 15 + -(-scrollRows + (-2 - topPadRows)) * 36 + 10, 100,
							15, 2560);
					return;
				} else {
					drawFramedRect(toolSelectorX + 36 + 10, toolSelectorY + 15 + -(-scrollRows + (-2 - topPadRows)) * 36 + 10, 100,
							15, -1, -1, false, 0, 0xffdddddd);

					drawImageById(
							toolTable[selectableToolOffsets[wrapIndex(toolSelectorIndex + scrollRows, 0, selectableCount - 1)] + 1],
							toolSelectorX + 36 + 10, toolSelectorY + 15 + -(-scrollRows + (-2 - topPadRows)) * 36 + 10, 100, 15,
							2560);
					return;
				}
			}
		} else if (event == 0) {
			SoundServer.playSound(123);
			setTargetSlot(12);
			setCellBits(11, 4, 0x300, 768);
			pushFlags(1057);
			int tgtX = cursorWorldX - viewCenterX + (viewWidth >> 1) + viewScreenX;
			int tgtY = cursorWorldY - viewCenterY + (viewHeight >> 1) + viewScreenY;

			// Between 1 and 5 rows are shown. Integer division truncates toward zero, so 5 rows
			// give pads 0/0, 2 rows give -1/-2, and 1 row gives -2/-2.
			visibleRows = clamp(selectableCount, 1, 5);

			topPadRows = (-(5 - visibleRows)) / 2;
			bottomPadRows = (-(6 - visibleRows)) / 2;

			totalHeight = 15 + 36 * visibleRows + 15;

			// The panel goes 11 px right of the target if the panel plus the label fits in the 240
			// px width. Otherwise it goes 47 px to the left.
			boolean fitsRight = tgtX + 11 + 36 + 42 < 240;
			if (fitsRight)
				tgtX += 11;
			else
				tgtX -= 47;

			// On the right half of the screen the label is drawn on the left side. Otherwise the
			// panel is pulled left until the 100 px label fits.
			if (tgtX > 120) {
				labelOnLeft = true;
			} else {
				labelOnLeft = false;
				if (tgtX + 36 + 10 + 100 > 240) {
					tgtX -= (tgtX + 36 + 11 + 100) - 240;
				}
			}

			// Keeps the panel vertically between y 43 and 299 minus its height, centred on the
			// target where possible.
			int posY = clamp(tgtY - (totalHeight >> 1), 43, (342 - 43) - totalHeight);

			toolSelectorX = tgtX;
			toolSelectorY = posY;

			pickMade = false;
			pickDelayTicks = 0;

			toolSelectorTarget = toolSelectorIndex;
			if (cursorSprite != -1) {
				markSpriteDone(cursorSprite);
				clearSpriteHold(cursorSprite);
				cursorSprite = -1;
			}

			slideX = toolSelectorX + 36 - 3;
			// The cursor starts on the row at 87+11 px below the panel top, shifted by the top
			// padding.
			slideY = toolSelectorY + topPadRows * 36 + 87 + 11;

			int otherLayer = 2;
			if (labelOnLeft == false) {
				slideX = toolSelectorX + 3;
				otherLayer = 3;
			}
			cursorSprite = spawnSprite(hudSprites[4], 0, slideX, slideY, otherLayer, 0, 2, false, false, -1, -1, 0, 0);

			setSpriteLayer(cursorSprite, 2);

			hideRightArrow();
			screenRedrawFlags[10] |= 1;

			System.out.println("m_ToolSelectorPosY: " + toolSelectorY + " m_ToolSelectorPosX: " + toolSelectorX + " totalHeight: "
					+ totalHeight);
		} else if (event == 1) {
			if (cursorSprite != -1) {
				markSpriteDone(cursorSprite);
				clearSpriteHold(cursorSprite);
				cursorSprite = -1;
			}
			setCellBits(11, 4, 0x200, 768);

			popFlags();

			clearCellBits(10, 6, 16384);

			// Clears only the first queued slot pairing 10 with 6 among the 25 slots.
			for (int i = 0; i < 25; i++) {
				if (markedCellLayers[i] == 10 && markedCellIndices[i] == 6) {
					markedCellLayers[i] = -1;
					markedCellIndices[i] = -1;
					break;
				}
			}

			scrollRows = 0;
		} else if (event == 5) {
			unlockInput();
			setCurrentLayer(activeObjects[currentChapter][cursorIndex].getStat(10), 4);

			applyMenuSelection(5891, 5, animations[currentChapter].getStat(8),
					animations[currentChapter].getStat(9));

			updateSlotState(8);

			showCell(10, 6);
			// The reset is skipped while a scroll is still in progress, so the animation can
			// finish and reset itself.
			if (toolSelectorTarget == toolSelectorIndex || !selectorScrolling) {
				resetToolSelector(toolSelectorIndex);
			}
			setSpriteActive(cursorSprite, true);

			lockInput();

			hideRightArrow();
			screenRedrawFlags[10] |= 1;

		} else if (event == 4) {
			setSpriteActive(cursorSprite, false);
			if (hoverSprite != -1) {
				markSpriteDone(hoverSprite);
				clearSpriteHold(hoverSprite);
				hoverSprite = -1;
			}
		}
	}

	private static void drawSlot(int slot, int anim, int loopType, int sound) {
		placeNode(activeIcon, slot, anim, loopType, sound);
		setSpriteLayer(cursorNodeIds[slot], 1);
	}


    private static void onStateChange(int phase) {
        if (phase == 2) {
            if (loading) {
                updateState();
                if (cursorAnimA == 4) {
                    int extent;
                    // maxScroll only grows while loading. It records the furthest extent of the
                    // base past the view: vertical when cursorAnimA is 4, horizontal otherwise.
                    if ((extent = cursorWorldY - getViewY()) > maxScroll) {
                        maxScroll = extent;
                    }
                } else {
                    int extent;
                    if ((extent = cursorWorldX - getViewX()) > maxScroll) {
                        maxScroll = extent;
                    }
                }
            }
            updateHitTargets();
            updateScripts();
            if (consumeEvent(4)) {
                int slot = 0;
                int animation = 1;
                if (cursorAnimA == 4) {
                    animation = 1;
                }
                if (cursorAnimA == 3) {
                    animation = 0;
                    helpShown = false;
                }
                if (cursorAnimA == 1) {
                    animation = 1;
                }
                loading = true;
                drawSlot(0, animation, 2, 0);
            }
            if (confirmed && cursorAnimA == 4) {
                drawSlot(0, 4, 2, 0);
                drawSlot(1, 5, 2, 0);
                setSpritePosition(cursorNodeIds[0], cursorWorldX, cursorWorldY - viewCenterY + (viewHeight >> 1) + viewScreenY + scrollTopOffset);
                setSpritePosition(cursorNodeIds[1], cursorWorldX, cursorWorldY - viewCenterY + (viewHeight >> 1) + viewScreenY + scrollBottomOffset);
            }
            if (!confirmed && (consumeEvent(3) || confirmPending)) {
                if (!confirmPending) {
                    scrollTopOffset = 0;
                    scrollBottomOffset = 0;
                    drawSlot(0, 4, 2, 0);
                    drawSlot(1, 5, 2, 0);
                    confirmPending = true;
                    // The low four bits of flags are replaced with 1 and all other bits are kept.
                    flags = flags & 0xFFFFFFF0 | 1;
                } else {
                    int stillMoving = 2;
                    // The two button offsets move 6 pixels a frame toward their limits, one up and
                    // one down. Each offset that reaches its limit takes one off stillMoving. The
                    // toggle runs only when both have stopped and an item is pending.
                    int topLimit = viewScreenY - 10 - cursorWorldY;
                    int bottomLimit = viewScreenY + viewHeight - 70 - cursorWorldY;
                    if (scrollTopOffset - 6 > topLimit) {
                        scrollTopOffset -= 6;
                    } else {
                        --stillMoving;
                        scrollTopOffset = topLimit;
                    }
                    if (scrollBottomOffset + 6 < bottomLimit) {
                        scrollBottomOffset += 6;
                    } else {
                        --stillMoving;
                        scrollBottomOffset = bottomLimit;
                    }
                    setSpritePosition(cursorNodeIds[0], cursorWorldX, cursorWorldY - viewCenterY + (viewHeight >> 1) + viewScreenY + scrollTopOffset);
                    setSpritePosition(cursorNodeIds[1], cursorWorldX, cursorWorldY - viewCenterY + (viewHeight >> 1) + viewScreenY + scrollBottomOffset);
                    if (stillMoving <= 0 && pendingToggleItem > -1) {
                        toggleItem(pendingToggleItem);
                        pendingToggleItem = -1;
                        confirmPending = false;
                        confirmed = true;
                    }
                }
            }
            // && binds tighter than ||. Any of three conditions leads to exit: the interactive 15
            // fires, a key or tap is made while pollCommands returns false, or exitPending is set
            // and the other key is pressed.
            if (consumeEvent(15) || (isKeyPressed(65536) || isTapInBox(178, 352, 60, 40)) && !canProcessPaths() || exitPending && isKeyPressed(262176)) {
                System.out.println("Orin: 73");
                if (!Sprite2.activateInteractive(16)) {
                    // From mode 1 two states are popped instead of one.
                    if (cursorAnimA == 1) {
                        popState();
                    }
                    popState();
                    scrollTopOffset = 0;
                    scrollBottomOffset = 0;
                    return;
                }
            }
            if (cursorAnimA == 3) {
                if (isKeyPressed(262176) || isTapInBox(0, 40, 240, 220)) {
                    System.out.println("Orin: 74");
                    helpShown = true;
                    holdFrames = 0;
                    drawSlot(0, 2, 3, 260);
                }
                if (!helpShown) {
                    if (isAtTarget()) {
                        // When the target has been held for exactly 25 frames the hold animation
                        // starts. Leaving the target after that returns to the idle animation.
                        if (holdFrames == 25) {
                            drawSlot(0, 1, 2, 0);
                        }
                        ++holdFrames;
                    } else {
                        if (holdFrames > 25) {
                            drawSlot(0, 0, 2, 0);
                        }
                        holdFrames = 0;
                    }
                }
            }
            checkArrowInput();
            return;
        }
        if (phase == 3) {
            updateArrowSlots();
            if (layer10Shown) {
                renderLayer(10, 0, 0);
                paintBars();
            }
            updateSceneInput();
            renderAll();
            clipTo(activeGraphics, 2);
            activeGraphics.drawImage(background, 0, 43, Graphics.TOP | Graphics.LEFT);
            if (cursorAnimA == 4) {
                setBounds(viewScreenX, viewScreenY, viewWidth, maxScroll);
            } else {
                setBounds(viewScreenX, viewScreenY, maxScroll, viewHeight);
            }
            if (subAreaGroup != -1) {
                setBounds(viewScreenX, viewScreenY, viewWidth, viewHeight);
                clipTo(activeGraphics, 2);
                dimView(prevDrawFilterType);
                if (subAreaGroup != -1) {
                    drawSprites(spriteDrawMask, prevDrawFilterType, true, 0);
                }
            }
            if (cursorAnimA == 4) {
                // When bit 0x1000 of flags is set before confirmation, the bounds collapse to zero
                // size and nothing in the content band is drawn.
                if ((flags & 0x1000) == 4096 && !confirmed) {
                    setBounds(0, 0, 0, 0);
                } else {
                    // The vertical start is clamped into the view, and the height grows as the
                    // offsets spread apart. Example: offsets -30 and +30 add 60 pixels to
                    // contentHeight.
                    setBounds(viewScreenX, clamp(cursorWorldY - (contentHeight >> 1) - getViewY() + viewScreenY + scrollTopOffset, viewScreenY, viewScreenY + viewHeight), viewWidth, contentHeight - scrollTopOffset + scrollBottomOffset);
                    fillRows(-16744320, viewScreenX, viewScreenY + 10, viewWidth, cursorWorldY - getViewY() - (contentHeight >> 1), 2);
                    fillRows(-16744320, viewScreenX, viewScreenY + (cursorWorldY - getViewY()) + (contentHeight >> 1), viewWidth, viewHeight - 10 - (cursorWorldY - getViewY()) - (contentHeight >> 1), 2);
                    activeGraphics.setClip(viewScreenX, cursorWorldY - (contentHeight >> 1) - getViewY() + viewScreenY + scrollTopOffset, viewWidth, contentHeight - scrollTopOffset + scrollBottomOffset);
                    drawStyledRect(viewScreenX, cursorWorldY - (contentHeight >> 1) - getViewY() + viewScreenY + scrollTopOffset, viewWidth, contentHeight - scrollTopOffset + scrollBottomOffset, 0, 1);
                }
            }
            drawObjects(0);
            softKeysDirty = true;
            return;
        }
        if (phase == 0) {
            activeIcon = null;
            maxScroll = 0;
            loading = false;
            confirmed = false;
            exitPending = false;
            // The first big-endian short at this screen's page offset selects the mode. 6 gives
            // mode 2, 10 gives mode 3, 1 gives mode 1, and any other value gives mode 4.
            dataPos = stateParamOffsets[stateTop];
            short type = (short) readBigEndianShort(stateParams, dataPos);
            dataPos += 2;
            if (subAreaGroup != -1) {
                Sprite2 object = Sprite2.findPreviousByGroup(null, subAreaGroup);
                int[] bounds = new int[4];
                int found = 0;
                // With no subAreaHotspot, the bounds are the union of all flagged type-3 objects in the
                // group. With a subAreaHotspot, they are that slot's target object's bounds.
                if (subAreaHotspot == -1) {
                    while (object != null) {
                        if (object.isType3() && object.isFlagged()) {
                            drawSprite(object.animation, object.getAttribute(5), 0);
                            if (found == 0) {
                                bounds[0] = object.getAttribute(2);
                                bounds[1] = object.getAttribute(3);
                                bounds[2] = anchorBounds[2];
                                bounds[3] = anchorBounds[3];
                            } else {
                                if (bounds[0] > object.getAttribute(2)) {
                                    bounds[0] = object.getAttribute(2);
                                }
                                if (bounds[1] > object.getAttribute(3)) {
                                    bounds[1] = object.getAttribute(3);
                                }
                                if (bounds[2] < anchorBounds[2]) {
                                    bounds[2] = anchorBounds[2];
                                }
                                if (bounds[3] < anchorBounds[3]) {
                                    bounds[3] = anchorBounds[3];
                                }
                            }
                            found = 1;
                        }
                        object = Sprite2.findPreviousByGroup(object, subAreaGroup);
                    }
                } else {
                    int target;
                    if (subAreaHotspot != -1 && (target = GameCanvas.activeObjects[currentChapter][subAreaHotspot].targetIndex) != -1) {
                        Sprite2 targetObject = GameCanvas.activeObjects[currentChapter][target];
                        bounds[0] = targetObject.getAttribute(2);
                        bounds[1] = targetObject.getAttribute(3);
                        bounds[2] = targetObject.getStat(3);
                        bounds[3] = targetObject.getStat(4);
                        found = 1;
                        if (type == 10) {
                            GameCanvas.activeObjects[currentChapter][subAreaHotspot].flags |= 2;
                        }
                    }
                }
                bounds[0] = bounds[0];
                // Vertical bounds move down by 43, the height of the top bar used throughout for
                // screen offsets.
                bounds[1] += 43;
                if (found != 0) {
                    if (type == 7) {
                        setCamera(bounds[0], bounds[1], bounds[2], bounds[3]);
                    } else {
                        setCamera(bounds[0], bounds[1], bounds[2], bounds[3]);
                    }
                }
            } else {
                computeOffset();
                renderScroll(-1);
            }
            clearEvents(4);
            clearEvents(15);
            hideCell(10, 6);
            int found = 0;
            if (type == 6) {
                activeIcon = hudSprites[8];
                cursorAnimA = 2;
                fillHorizontalLines(-12320666, viewScreenX, viewScreenY - 43, viewWidth, viewHeight, 2, bufferGraphics);
                // Bit 8 of flagMask chooses a label width of 19 instead of 3.
                spriteDrawMask = (flagMask & 8) == 8 ? 19 : 3;
                // The previous filter values are saved so phase 1 can restore them when a level
                // mode is active.
                prevFilterType = filterType;
                filterType = 2;
                prevDrawFilterType = drawFilterType;
                drawFilterType = 2;
                drawSprite(activeIcon, -1, 5);
                SoundServer.playSound(124);
            } else if (type == 10) {
                activeIcon = hudSprites[9];
                cursorAnimA = 3;
                spriteDrawMask = (flagMask & 8) == 8 ? 19 : 3;
                prevFilterType = filterType;
                filterType = 13;
                prevDrawFilterType = drawFilterType;
                drawFilterType = 13;
                loading = true;
                helpShown = false;
                holdFrames = 0;
                drawSprite(activeIcon, -1, 13);
            } else if (type == 1) {
                activeIcon = hudSprites[7];
                cursorAnimA = 1;
                spriteDrawMask = (flagMask & 8) == 8 ? 19 : 3;
                prevFilterType = filterType;
                filterType = 1;
                prevDrawFilterType = drawFilterType;
                drawFilterType = 1;
                drawSprite(activeIcon, -1, 0);
                SoundServer.playSound(124);
            } else {
                activeIcon = hudSprites[10];
                cursorAnimA = 4;
                spriteDrawMask = (flagMask & 8) == 8 ? 19 : 3;
                prevFilterType = filterType;
                filterType = 3;
                prevDrawFilterType = drawFilterType;
                drawFilterType = 3;
                pendingToggleItem = -1;
                drawSprite(activeIcon, -1, 0);
                SoundServer.playSound(124);
            }
            resetMenu();
            relayoutNodes();
            setRangeState(2, cursorNodeIds.length, false);
            if (cursorAnimA == 4) {
                beginScroll(getViewX(), viewScreenY - 43 + 13 + (anchorBounds[3] >> 1));
            } else if (cursorAnimA == 3) {
                beginScroll(getViewX() + (viewWidth - anchorBounds[2] >> 1), viewScreenY - 43 + (viewHeight - anchorBounds[3] >> 1));
            } else {
                beginScroll(getViewX() + (anchorBounds[2] >> 1), viewScreenY - 43);
            }
            int width = anchorBounds[2];
            int height = anchorBounds[3];
            int widthCopy = width;
            contentWidth = width;
            contentHeight = height;
            if (cursorAnimA == 3) {
                drawSlot(0, 0, 2, 0);
                return;
            }
            drawSlot(0, 0, 1, 260);
            return;
        }
        if (phase == 1) {
            int target;
            // This clears bit 2 on the subAreaHotspot. Phase 0 set that bit when the mode was 10 and
            // the slot had a target.
            if (subAreaHotspot != -1 && (target = GameCanvas.activeObjects[currentChapter][subAreaHotspot].targetIndex) != -1) {
                GameCanvas.activeObjects[currentChapter][subAreaHotspot].flags &= ~2;
            }
            if (subAreaGroup != -1 && cursorAnimA == 2) {
                Sprite2 object = null;
                for (int i = 0; i < doorObjects[currentChapter].length; ++i) {
                    if ((object = doorObjects[currentChapter][i]).getStat(4) != subAreaGroup) continue;
                    object.setSpriteVariant(0);
                }
            }
            activeIcon = null;
            loading = false;
            cursorAnimA = 0;
            scrollStart = 0;
            scrollEnd = -1;
            resetMenu();
            relayoutNodes();
            // Flags are reloaded from the chapter animation stat, which drops changes made during
            // this state.
            flags = animations[currentChapter].getStat(6);
            contentWidth = 0;
            contentHeight = 0;
            if (subAreaGroup != -1) {
                filterType = prevFilterType;
                drawFilterType = prevDrawFilterType;
            } else {
                spriteDrawMask = (flagMask & 8) == 8 ? 19 : 3;
                prevFilterType = filterType;
                filterType = 0;
            }
            resetBounds();
            // Both sprite ids are stopped and reset to -1 so the next state starts without
            // leftover repeating sprites.
            if (cursorSpriteId != -1) {
                markSpriteDone(cursorSpriteId);
                clearSpriteHold(cursorSpriteId);
                cursorSpriteId = -1;
            }
            if (pendingSoundB != -1) {
                markSpriteDone(pendingSoundB);
                clearSpriteHold(pendingSoundB);
                pendingSoundB = -1;
            }
            cursorSpriteId = -1;
            pendingSoundB = -1;
            scrollTopOffset = 0;
            scrollBottomOffset = 0;
            confirmPending = false;
            loading = false;
            cursorAnimA = 0;
            return;
        }
        if (phase == 5) {
            if (cursorAnimA == 4) {
                scrollStart = -10;
                scrollEnd = mapPixelWidth;
            } else if (cursorAnimA == 3) {
                scrollStart = -10;
                scrollEnd = mapPixelWidth;
            } else {
                // In modes 1 and 2 the drag range spans the view horizontally. Otherwise it starts
                // 10 pixels left of the menu top.
                scrollStart = getViewX();
                scrollEnd = getViewX() + viewWidth;
            }
            if (cursorAnimA == 1) {
                pushFlags(1634);
            } else if (cursorAnimA == 4) {
                pushFlags(1639);
            } else if (cursorAnimA == 3) {
                pushFlags(1634);
            } else {
                pushFlags(1638);
            }
            unlockInput();
            if (confirmed && cursorAnimA == 4) {
                flags = flags & 0xFFFFFFF0 | 1;
            }
            hideLeftArrow();
            hideRightArrow();
            hideCell(10, 6);
            selectCell(23, 0);
            clearSpriteHold(cursorNodeIds[0]);
            return;
        }
        if (phase == 4) {
            popFlags();
            if (cursorNodeIds[0] >= 0) {
                spriteFlags[cursorNodeIds[0]] |= 4;
            }
        }
    }

    private static void runMenuState(int index, int phase) {
        if (phase == 2) {
            // Five rows are always present. Each cell that phase 0 set to 4, and each held action
            // or cancel input, adds one row. mainMenuRow is the row the cursor is on and wraps
            // within this count.
            int rowCount = 5;
            if (menuLists[0][0] == 4) {
                ++rowCount;
            }
            if (menuLists[0][20] == 4) {
                ++rowCount;
            }
            int handled = 0;
            if (InputHandler.isActionHeld()) {
                ++rowCount;
            }
            if (InputHandler.isCancelHeld()) {
                ++rowCount;
            }
            for (int row = 0; row < rowCount; ++row) {
                if (isTapInBox(0, 118 + row * 25, 240, 25)) {
                    // the first tap only arms the menu
                    if (!pressArmed) {
                        pressArmed = true;
                        continue;
                    }
                    System.out.println("PRESSED");
                    handled = 1;
                    // The cursor moves by the row difference, and mainMenuRow follows it only if
                    // moveCursor accepts the move. The select key is then sent whether or not the
                    // move happened.
                    if (row > mainMenuRow && moveCursor(selectedEntry[activePage] + (row - mainMenuRow), true)) {
                        loadCellRect(8, 7);
                        screenRedrawFlags[8] |= 4;
                        mainMenuRow = row;
                    } else if (row < mainMenuRow && moveCursor(selectedEntry[activePage] - (mainMenuRow - row), true)) {
                        loadCellRect(8, 7);
                        screenRedrawFlags[8] |= 4;
                        mainMenuRow = row;
                    }
                    System.out.println("SELECTED");
                    instance.keyPressed(-5);
                }
                if (isPointerDownInBox(0, 118 + row * 25, 240, 25) || isDraggedInBox(0, 118 + row * 25, 240, 25)) {
                    if (!pressArmed) {
                        pressArmed = true;
                    } else {
                        System.out.println("PRESSED11111111111111");
                        handled = 1;
                        if (row > mainMenuRow && moveCursor(selectedEntry[activePage] + (row - mainMenuRow), true)) {
                            loadCellRect(8, 7);
                            screenRedrawFlags[8] |= 4;
                            mainMenuRow = row;
                        } else if (row < mainMenuRow && moveCursor(selectedEntry[activePage] - (mainMenuRow - row), true)) {
                            loadCellRect(8, 7);
                            screenRedrawFlags[8] |= 4;
                            mainMenuRow = row;
                        }
                    }
                }
            }
            if (handled == 0) {
                if (isKeyPressed(4352)) {
                    System.out.println("Orin: 17");
                    if (moveCursor(selectedEntry[activePage] + 1, true)) {
                        loadCellRect(8, 7);
                        screenRedrawFlags[8] |= 4;
                        // Moving down from the last row wraps mainMenuRow to row 0, and moving up
                        // from row 0 wraps it to the last row. This matches the list wrap,
                        // assuming moveCursor wraps too.
                        if (++mainMenuRow > rowCount - 1) {
                            mainMenuRow = 0;
                        }
                    }
                } else if (isKeyPressed(1028)) {
                    System.out.println("Orin: 18");
                    if (moveCursor(selectedEntry[activePage] - 1, true)) {
                        loadCellRect(8, 7);
                        screenRedrawFlags[8] |= 4;
                        if (--mainMenuRow < 0) {
                            mainMenuRow = rowCount - 1;
                        }
                    }
                }
            }
            // && binds tighter than ||, so the key alone arms the confirmation, and the tap box only
            // counts when leftSoftKeyItem is non-zero.
            if (isKeyPressed(393248) || isTapInBox(0, 350, 60, 30) && leftSoftKeyItem != 0) {
                confirmArmed = true;
                return;
            }
            // After the confirmation is armed, confirmBlinkOn toggles on every second frame for 11 frames. Once
            // confirmBlinkTicks passes 10, the sound plays and the matched command runs on the next
            // frame.
            if (confirmArmed && confirmBlinkTicks <= 10) {
                if (confirmBlinkTicks++ % 2 != 0) {
                    confirmBlinkOn = !confirmBlinkOn;
                    return;
                }
            } else if (confirmBlinkTicks > 10) {
                System.out.println("Orin: 19");
                SoundServer.playSound(117);
                mainMenuRow = 0;
                confirmBlinkOn = false;
                confirmArmed = false;
                confirmBlinkTicks = 0;
                int slot;
                if ((slot = findMatchingSlot(0)) != -1) {
                    // The cell code packs a row in the high 16 bits and a column offset in the low
                    // 16 bits. Here the row is always 0 and the column is slot*4, so the command
                    // pair is read from entries slot*4+2 and slot*4+3 of row 0.
                    int cell = 0 | slot << 2 & 0xFFFF;
                    handleCommand(menuLists[cell >> 16][(cell & 0xFFFF) + 2], menuLists[cell >> 16][(cell & 0xFFFF) + 3]);
                    return;
                }
            }
            return;
        }
        if (phase == 3) {
            mainMenuPainted = true;
            // The top bit of the screen state is masked off before comparing, so that bit does not
            // affect which screen this is.
            if ((screenStates[stateTop] & 0x7FFFFFFF) != 8) {
                buildEntries(0, 2565, 0);
            }
            screenRedrawFlags[stackScreens[index]] |= 1;
            activePage = 0;
            renderLayer(stackScreens[index], 0, 0);
            return;
        }
        if (phase == 0) {
            setTargetSlot(8);
            if (!InputHandler.isActionHeld()) {
                setCellBits(8, 8, 4096, -1);
                setCellRect(8, 8, -1, -1, 0, 0);
                menuLists[0][8] = 1;
            } else {
                menuLists[0][8] = 4;
            }
            if (!InputHandler.isCancelHeld()) {
                menuLists[0][12] = 1;
            } else {
                menuLists[0][12] = 4;
            }
            // The entry in row 0 at column 20 is enabled (4) only when at least one of the first
            // three hit boxes has a non-zero first value.
            if (bestScores[0][0] == 0 && bestScores[1][0] == 0 && bestScores[2][0] == 0) {
                menuLists[0][20] = 1;
            } else {
                menuLists[0][20] = 4;
            }
            if (hasSaveRecord()) {
                menuLists[0][0] = 4;
            } else {
                menuLists[0][0] = 1;
            }
            buildEntries(0, 2565, 0);
            layer11Shown = false;
            layer10Shown = false;
            queueEvent(9, 262196);
            queueEvent(9, 458980);
            System.out.println("Restart ttile in MM");
            // exitRequested2 is set by the scroll state's phase 0 and cleared in phase 5 here.
            // Returning from that state therefore skips re-arming the title music.
            if (!exitRequested2) {
                bonusA = true;
                titleMusicPending = true;
            }
            dataPos = stateParamOffsets[stateTop];
            int mode = readBigEndianInt(stateParams, dataPos);
            dataPos += 4;
            loadScreenMode = 3;
            if (mode == 1) {
                queueEvent(46, -1);
            } else {
                queueEvent(10, -1);
            }
            pushState(6);
            setSpriteFrame(fonts[0], 0);
            fontPalette = (byte) fonts[0].getPalette();
            return;
        }
        if (phase == 1) {
            releaseLayerSprite(4);
            releaseLayerSprite(7);
            bonusA = false;
            SoundServer.stopAll();
            setSpriteFrame(fonts[0], 0);
            setSpriteFrame(fonts[1], 4);
            layer11Shown = true;
            layer10Shown = true;
            return;
        }
        if (phase == 5) {
            setCamera(0, 0, 240, 380);
            buildEntries(0, 2565, 0);
            lockInput();
            exitRequested2 = false;
            // The title music restarts only while both bonus flags are still set. titleMusicPending is
            // cleared at once, so it plays once per entry.
            if (bonusA && titleMusicPending) {
                System.out.println("RESTART MAIN TITLE ");
                titleMusicPending = false;
                SoundServer.loadPlayer(104);
                SoundServer.playSound(104);
            }
        }
    }

    private static void runScrollState(int index, int phase) {
        if (phase == 2) {
            if (!isKeyPressed(65536) && !consumeEvent(9) && !isTapInBox(180, 350, 60, 30)) {
                if (isKeyReleased(1028)) {
                    // The velocity change is scaled by frameTimeMs and divided by 1000, so the change
                    // per frame follows the frame time. Example: with frameTimeMs 50, 3328*50/1000 =
                    // 166. The long arithmetic keeps the product from overflowing int.
                    scrollVelocity = clamp(scrollVelocity - (int)(3328L * frameTimeMs / 1000L), -8448, 8448);
                } else if (isKeyReleased(4352)) {
                    scrollVelocity = clamp(scrollVelocity + (int)(3328L * frameTimeMs / 1000L), -8448, 8448);
                } else if (scrollVelocity < 512) {
                    scrollVelocity = clamp(scrollVelocity + (int)(3840L * frameTimeMs / 1000L), -8448, 512);
                } else if (scrollVelocity > 512) {
                    scrollVelocity = clamp(scrollVelocity - (int)(3840L * frameTimeMs / 1000L), 512, 8448);
                }
            } else {
                System.out.println("Orin: 55");
                if (InputHandler.isActionHeld() && canScroll) {
                    openInfoPage(25, 0, false);
                } else {
                    cardListRow = 0;
                    mainMenuRow = 0;
                    handleCommand(40, 1);
                }
            }
            // scrollPosFine is fixed point with 8 fractional bits, so scrollPos is the whole-pixel
            // part. Example: scrollPosFine 1280 gives scrollPos 5, and a velocity of 512 adds 2
            // pixels per frame.
            scrollPos = (scrollPosFine += scrollVelocity) >> 8;
            // The scroll wraps instead of clamping. Running past either end jumps to the other
            // end, and the fine value is rebuilt from the whole value so the two stay in step.
            if (scrollPos < scrollMin) {
                scrollPos = scrollMax;
                scrollPosFine = scrollPos << 8;
            } else if (scrollPos > scrollMax) {
                scrollPos = scrollMin;
                scrollPosFine = scrollPos << 8;
            }
            updateScripts();
            setPage(-1, 0);
            if (canScroll) {
                selectCell(23, 0);
            }
            return;
        }
        if (phase == 3) {
            byte[] text = getTileData(11520);
            int lineHeight = 7 + fonts[0].getLineSpacing();
            // A negative scrollPos pushes the first line down from the top edge, 43. A
            // non-negative scrollPos starts at the line it falls in, shifted up by the remainder
            // within that line.
            int top = scrollPos < 0 ? -scrollPos + 43 : 43 - scrollPos % lineHeight;
            int firstLine = scrollPos < 0 ? 0 : scrollPos / lineHeight;
            // The extra line covers a partly visible line at the bottom of the 256-pixel clip.
            int visibleLines = 256 / lineHeight + 1;
            updateTileFlags(index, 15);
            renderLayer(stackScreens[index], 0, 0);
            activeGraphics.setClip(0, 43, 240, 256);
            setTextRange(0, text.length);
            drawWrappedText(fonts[0], activeGraphics, text, 120, top, Graphics.TOP | Graphics.HCENTER, firstLine, visibleLines, visibleLines);
            softKeysDirty = true;
            return;
        }
        if (phase == 0) {
            exitRequested2 = true;
            setTargetSlot(9);
            loadPageChunks(6, -1);
            int copied = 0;
            // getAppProperty can return null if the descriptor lacks the MIDlet-Version attribute,
            // and getBytes would then throw.
            byte[] version = midlet.getAppProperty("MIDlet-Version").getBytes();
            byte[] text = getTileData(11520);
            // put the version string in place of the "X." marker
            for (int i = 0; i < text.length; ++i) {
                // The match is on the byte values 88 and 46, the "X." marker. text[i + 1] is read
                // without a bounds check, so a final byte of 88 would throw.
                if (text[i] != 88 || text[i + 1] != 46) continue;
                // A line break is written right after where the version will end. This must happen
                // before the copy loop advances i, or the break would land at the wrong place. It
                // overwrites whatever byte was there, and the copied version overwrites the marker
                // and the bytes after it.
                text[i + version.length] = 13;
                while (copied < version.length) {
                    text[i++] = version[copied];
                    ++copied;
                }
                break;
            }
            int lineHeight = 7 + fonts[0].getLineSpacing();
            int lineCount = 0;
            // Both LF (10) and CR (13) count as line ends. This includes the CR written after the
            // version above, so a CRLF pair counts as two lines.
            for (byte b : text) {
                if (b == 10 || b == 13) {
                    ++lineCount;
                }
            }
            // The text starts 256 pixels below the top of the visible area, which is the clip
            // height used in phase 3. scrollMax is one line past the last counted line, so the
            // text scrolls fully out before wrapping.
            scrollPos = -256;
            scrollPosFine = -256 << 8;
            scrollVelocity = 512;
            scrollMin = -256;
            scrollMax = (lineCount + 1) * lineHeight;
            consumeEvent(9);
            return;
        }
        if (phase == 1) {
            chunkCache[45] = null;
            canScroll = false;
            return;
        }
        if (phase == 5) {
            setCamera(0, 43, 240, 256);
            startScroll(animations[currentChapter].getStat(4), animations[currentChapter].getStat(5));
            layer11Shown = false;
            layer10Shown = false;
        }
    }

    private static void openCard(int x, int y, int w, int h) {
        // The 14-short template is copied into record cardCount. Any argument of -1 keeps the
        // template's value for that field.
        System.arraycopy(cardTemplates, 0, cardStack, cardCount * 14, 14);
        if (x != -1) {
            cardStack[cardCount * 14] = (short)x;
        }
        if (y != -1) {
            cardStack[cardCount * 14 + 1] = (short)y;
        }
        if (w != -1) {
            cardStack[cardCount * 14 + 2] = (short)w;
        }
        if (h != -1) {
            cardStack[cardCount * 14 + 3] = (short)h;
        }
        // This condition is true unless viewScreenY is -47. Field 8 gets the camera top plus
        // 46.
        if (viewScreenY + 46 != -1) {
            cardStack[cardCount * 14 + 8] = (short)(viewScreenY + 46);
        }
        pushState(11);
    }


    /**
     * Runs one step of the card (dialog) state; eventId selects the phase: 0 push, 5 measure and
     * lay out, 2 update, 3 paint, 4 leave, 1 exit. Every phase reads the top card's 14-short
     * record in cardStack at (cardCount - 1) * 14, so cardCount must be at least 1 whenever
     * eventId is 2, 3, 4 or 5.
     */
    private static void updateState(int arg, int eventId) {
        if (eventId == 2) {
            // Card update
            checkArrowInput();

            // Set mouse hover animation
            if (isPointerDownInBox(80, 322, 80, 30)) {
                updateSlotState(6);
            } else {
                updateSlotState(5);
            }

            // The card first slides to its position, then grows in width, then in height
            int targetScrollX = cardStack[(cardCount - 1) * 14 + 7];
            // Width is kept in 8.8 fixed point, so the record's pixel width is shifted left by 8;
            // a width of 200 becomes 51200.
            int targetWidth = cardStack[(cardCount - 1) * 14 + 9] << 8;
            boolean scrolled;

            // Only one stage advances per update, so the height never starts growing before the
            // width has reached its target.
            if (cardX < targetScrollX) {
                cardX = clamp(cardX + 1, 0, targetScrollX);
                scrolled = true;
            } else if (cardWidthFixed < targetWidth) {
                // The step is (targetWidth * 862 >> 8) >> 8 << 8, about 3.37 times the pixel
                // width, with the fraction dropped. It is scaled by frameTimeMs / 1000, so the growth
                // per update follows the frame time in frameTimeMs. For example, a width of 200 px
                // (51200) gives 673 << 8 = 172288, and at frameTimeMs 33 that adds 5685, about 22 px.
                int widthStep = (int) (((long) targetWidth * 862) >> 8) >> 8 << 8;
                // clamp keeps cardWidthFixed from overshooting, so the equality checks that follow can
                // tell when growth is finished.
                cardWidthFixed = clamp(cardWidthFixed + (int) ((long) (widthStep) * frameTimeMs / 1000L), 0, targetWidth);
                scrolled = true;
            } else if (cardHeightFixed < cardFullHeightFixed) {
                // The height uses the same 862/256 rate as the width. cardFullHeightFixed is already in 8.8,
                // so the second shift drops the fraction before the result is scaled back up.
                int heightStep = (int) (((long) cardFullHeightFixed * 862) >> 8) >> 8 << 8;
                cardHeightFixed = clamp(cardHeightFixed + (int) ((long) (heightStep) * frameTimeMs / 1000L), 0, cardFullHeightFixed);
                scrolled = true;
            } else {
                scrolled = false;
            }
            // Input is only taken once the card has stopped animating, so a tap during the slide
            // or growth is ignored.
            if (!scrolled) {
                // UPDATE CARD INPUT
                if (isKeyPressed(393248) && (cardStack[(cardCount - 1) * 14 + 4] & 1) == 1 && cardHeightFixed >= cardFullHeightFixed
                        && isTapInBox(0, 0, 240, 370)) {
                    popState();
                    if (scriptsHalted) {
                        addEvent(17);
                    }
                    return;
                }
                // Any confirming action only arms the exit. The card then blinks for about ten
                // updates before the command in field 11 runs.
                if (isKeyPressed(393248)
                        || (isTapInBox(0, 350, 60, 30) && leftSoftKeyItem != 0)
                        || isTapInBox(300, 322, 80, 32)
                        || ((cardStack[(cardCount - 1) * 14 + 4] & 1) == 1 && cardHeightFixed >= cardFullHeightFixed && tapReleasedInBox(0, 40, 240, 215))) {
                    confirmArmed = true;
                }
                // confirmBlinkTicks goes 0..10 while blinking. Every second tick toggles confirmBlinkOn, and
                // the whole area is repainted each tick.
                if (confirmArmed && confirmBlinkTicks <= 10) {
                    dirtyFlags |= 0xf;
                    if ((confirmBlinkTicks++) % 2 != 0) {
                        confirmBlinkOn = !confirmBlinkOn;
                    }
                } else if (confirmBlinkTicks > 10) {
                    // End the card after the blinking
                    confirmBlinkOn = false;
                    confirmArmed = false;
                    confirmBlinkTicks = 0;
                    lastTapConsumedTime = System.currentTimeMillis();

                    // The pointer is cleared before the command runs, so the same press is not
                    // seen again by the next state.
                    clearPointerDown();
                    short exitCommandID = cardStack[(cardCount - 1) * 14 + 11];
                    // if the command is -1 then just close the card
                    if (exitCommandID == -1) {
                        popState();
                        if (scriptsHalted) {
                            addEvent(17);
                        }
                        return;
                    }
                    cardListRow = 0;
                    // Otherwise find the mapped command ID and run it
                    int exitCommandIndex = findMatchingSlot(exitCommandID);
                    if (exitCommandIndex != -1) {
                        // Packs the command id into the high 16 bits and the slot index times 4
                        // into the low 16. The unpacking on the next line reads fields 2 and 3 of
                        // that slot in menuLists. If the index times 4 exceeds 0xFFFF, the mask
                        // truncates it.
                        int mappedCmd = (exitCommandID << 16) | ((exitCommandIndex << 2) & 0xFFFF);
                        boolean consumed = handleCommand(menuLists[mappedCmd >> 16][(mappedCmd & 0xFFFF) + 2], menuLists[mappedCmd >> 16][(mappedCmd & 0xFFFF) + 3]);
                        // A handled command has already changed state, so returning here avoids
                        // touching the card fields afterwards.
                        if (consumed) {
                            return;
                        }
                    }
                    dirtyFlags |= 8;
                }
                int itemsCount = entryCount[activePage];
                boolean itemTouched = false;
                cardListRow = selectedEntry[activePage];

                // A six-item list starts higher, at y 112, to fit. With other counts listTop
                // keeps the value set by the last paint.
                if (itemsCount == 6) {
                    listTop = 112;
                }

                // Each list row is a 240x25 hit box stacked from listTop. A tap moves the cursor
                // by the row difference and then sends the fire key (-5) through keyPressed, so a
                // tap selects like a key press.
                for (int i = 0; i < itemsCount; ++i) {
                    System.out.println("IGMMMMMMMMMMMMMMMM");
                    if (isTapInBox(0, listTop + (i * 25), 240, 25)) {
                        itemTouched = true;
                        int cursorOffset = i - cardListRow;
                        if (i > cardListRow) {
                            moveCursor(selectedEntry[activePage] + cursorOffset, true);
                            dirtyFlags |= 0xf;
                            cardListRow = i;
                        } else if (i < cardListRow) {
                            cursorOffset = cardListRow - i;
                            moveCursor(selectedEntry[activePage] - cursorOffset, true);
                            dirtyFlags |= 0xf;
                            cardListRow = i;
                        }

                        instance.keyPressed(-5);
                    }

                    // Hover over a row moves the cursor the same way as a tap but does not fire.
                    if (isPointerDownInBox(0, listTop + (i * 25), 240, 25)) {
                        itemTouched = true;
                        int cursorOffset = i - cardListRow;

                        // Move the cursor to the hovered item
                        if (i > cardListRow) {
                            moveCursor(selectedEntry[activePage] + cursorOffset, true);
                            dirtyFlags |= 0xf;
                            cardListRow = i;
                        } else if (i < cardListRow) {
                            cursorOffset = cardListRow - i;
                            moveCursor(selectedEntry[activePage] - cursorOffset, true);
                            dirtyFlags |= 0xf;
                            cardListRow = i;
                        }
                    }
                }

                // Touch input takes priority, so key navigation is skipped in any update where a
                // row was touched or hovered.
                if (itemTouched) {
                    return;
                }

                if (isKeyPressed(4352)) {
                    int rowStep = 1;
                    moveCursor(selectedEntry[activePage] + rowStep, true);
                    dirtyFlags |= 0xf;
                    cardListRow += rowStep;
                    // The cursor index wraps past the last item back to 0 (and below 0 to the last
                    // item). The return skips nothing else but marks the wrap.
                    if (cardListRow > itemsCount - 1) {
                        cardListRow = 0;
                        return;
                    }
                } else if (isKeyPressed(1028)) {
                    int rowStep = 1;
                    moveCursor(selectedEntry[activePage] - rowStep, true);
                    dirtyFlags |= 0xf;
                    cardListRow -= rowStep;
                    if (cardListRow < 0) {
                        cardListRow = itemsCount - 1;
                        return;
                    }
                }
            }
        } else if (eventId == 3) {
            updateSceneInput();
            // clear the previous frame behind the card
            if (layer10Shown) {
                renderLayer(10, 0, 0);
                paintBars();
            }
            updateArrowSlots();

            // While bonusA is set, full repaints happen only during growth. Without bonusA the
            // card repaints every frame.
            if (bonusA && cardHeightFixed < cardFullHeightFixed) {
                // keep the card repainting while it grows
                dirtyFlags |= 0xf;
            } else if (!bonusA) {
                dirtyFlags |= 0xf;
            }

            if ((dirtyFlags & 0xf) == 15) {
                updateTileFlags(arg, 15);
                dirtyFlags |= 8;
                // This clears the card background
                if ((cardStack[(cardCount - 1) * 14 + 4] & 2) == 2) {
                    fillRows(0, viewScreenX, viewScreenY, viewWidth, viewHeight, 2);
                }
            }

            // PAINT THE CARD FRAME
            clipTo(activeGraphics, 0);
            activePage = 1;

            int x = cardX;
            int y = cardY;
            // The 8.8 width and height are converted back to pixels for drawing.
            int width = cardWidthFixed >> 8;
            int height = cardHeightFixed >> 8;
            short selectedFont = cardStack[(cardCount - 1) * 14 + 6];
            short imageId = cardStack[(cardCount - 1) * 14 + 2];
            short mainText = cardStack[(cardCount - 1) * 14];
            short secondaryText = cardStack[(cardCount - 1) * 14 + 1];
            short imageAnimation = cardStack[(cardCount - 1) * 14 + 3];
            short listId = cardStack[(cardCount - 1) * 14 + 11];

            int textPosOffset = 0;
            int textHeight = 0;

            // Contents are drawn only once the card is full size. Before that only the growing
            // frame is drawn.
            if ((dirtyFlags & 8) == 8 || cardHeightFixed < cardFullHeightFixed) {
                drawFramedRect(x, y, width, height, -1, -1, false, expandColor(785), expandColor(3985));

                if (cardHeightFixed >= cardFullHeightFixed) {
                    // The 7 px side and 11 px top and bottom margins match the 7 + 7 subtracted
                    // during measurement.
                    x += 7;
                    width -= 7 + 7;
                    y += 11;
                    height -= 11 + 11;

                    if (imageAnimation > -1) {
                        // Drawing hudSprites[6] frame 19 leaves its size in anchorBounds. That
                        // size is the minimum icon box, which the real icon is then centred in.
                        drawSprite(hudSprites[6], 19, 0);
                        int cacheWidth = anchorBounds[2];
                        int cacheHeight = anchorBounds[3];

                        // BUILD ICON SPRITE
                        setSpriteActive(cardIconSprite, true);
                        int xOff = x;
                        int yOff = y + (height >> 1);
                        yOff -= cacheHeight >> 1;

                        drawSprite(hudSprites[imageId & 0x7F], imageAnimation, 0);
                        if (anchorBounds[2] < cacheWidth) {
                            // A smaller icon is centred horizontally in the reserved box. A larger
                            // one widens the box, so the text shifts right by the icon's own
                            // width.
                            xOff += (cacheWidth - anchorBounds[2]) >> 1;
                        } else {
                            cacheWidth = anchorBounds[2];
                        }

                        if (anchorBounds[3] < cacheHeight) {
                            yOff = y + ((height - anchorBounds[3]) >> 1);
                        }

                        setSpritePosition(cardIconSprite, xOff, yOff);

                        x += cacheWidth + 2;
                        width -= cacheWidth + 2;

                        // Remembers where the list can start below the icon, in case the texts end
                        // higher than the icon.
                        textPosOffset = y + (cacheHeight + 7);
                        textHeight = height - (cacheHeight + 7);
                    }
                    // PARAGRAPH A
                    if (mainText > -1) {
                        int textStyle = 596;
                        // When the main text is the card's only content, it is drawn with style
                        // 2644 instead of 596. The low two bits pick the font in both cases.
                        if (secondaryText < 0 && listId < 0) {
                            textStyle = 2644;
                        }

                        int drawnLines = drawImageById(mainText, x, y, width, height, textStyle);
                        // Text height is lines times the first cell width masked to a byte, plus 7
                        // px padding and the font height for each extra line. The same formula is
                        // used when measuring, so the drawn and measured heights agree.
                        y += (drawnLines * fonts[textStyle & 0x3].metrics[0] & 0xFF) + 7;
                        y += (drawnLines - 1) * fonts[textStyle & 0x3].getLineSpacing();
                        // listTop records where the list begins, so the tap boxes in the update
                        // phase line up with the drawn rows.
                        listTop = y;
                        height -= (drawnLines * fonts[textStyle & 0x3].metrics[0] & 0xFF) + 7;
                        height -= (drawnLines - 1) * fonts[textStyle & 0x3].getLineSpacing();
                    }
                    // PARAGRAPH B
                    if (secondaryText > -1) {
                        int drawnLines = drawImageById(secondaryText, x, y, width, height, 576);
                        y += (drawnLines * fonts[0].metrics[0] & 0xFF) + 7;
                        y += (drawnLines - 1) * fonts[0].getLineSpacing();
                        listTop = y;
                        height -= (drawnLines * fonts[0].metrics[0] & 0xFF) + 7;
                        height -= (drawnLines - 1) * fonts[0].getLineSpacing();
                    }

                    if (listId > -1) {
                        // the list starts below the icon if the texts are shorter than it
                        if (imageAnimation > -1 && textPosOffset > y) {
                            y = textPosOffset;
                            height = textHeight;
                        }

                        drawList(x, y, width, height, selectedFont);
                    }
                    // Clearing bit 8 means the contents are not redrawn until something sets it
                    // again.
                    dirtyFlags &= ~8;

                }
            }

            // Dismissable cards draw the layer 15 marker 2 px below the card's bottom edge once it
            // is fully grown.
            if ((cardStack[(cardCount - 1) * 14 + 4] & 1) == 1 && cardHeightFixed >= cardFullHeightFixed) {
                clearPointerDown();
                clearReleasePoint();
                screenRedrawFlags[15] |= 1;
                renderLayer(15, 205, cardY + (cardHeightFixed >> 8) + 2);
            }

            softKeysDirty = true;
        } else if (eventId == 4) {
            if (cardIconSprite != -1) {
                markSpriteDone(cardIconSprite);
                clearSpriteHold(cardIconSprite);
                cardIconSprite = -1;
            }
            if (lastCardIndexB != -1) {
                markSpriteDone(lastCardIndexB);
                clearSpriteHold(lastCardIndexB);
                lastCardIndexB = -1;
            }
            // A list whose first entry is 4356 resets its cursor, so it opens on the first item
            // next time.
            if (entryTextIds[activePage][0] == 4356) {
                selectedEntry[activePage] = 0;
            }
        } else if (eventId == 1) {
            // Exit
            if (inGameMenuOpen) {
                short listId = cardStack[(cardCount - 1) * 14 + 11];
                // A card whose field 11 is 1 also ends the bonus: it stops all sounds and
                // unpauses.
                if (listId == 1) {
                    if (scriptWaitAction == -1) {
                        scriptsHalted = false;
                    }
                    inGameMenuOpen = false;
                    SoundServer.stopAll();

                    chapterMusicPending = false;
                }
            }
            if (cardIconSprite != -1) {
                markSpriteDone(cardIconSprite);
                clearSpriteHold(cardIconSprite);
                cardIconSprite = -1;
            }
            if (lastCardIndexB != -1) {
                markSpriteDone(lastCardIndexB);
                clearSpriteHold(lastCardIndexB);
                lastCardIndexB = -1;
            }
            // Popping a card lowers cardCount, but never below 0. Resetting cardWidthFixed and cardHeightFixed to
            // -1 makes the next measure restart the grow animation.
            cardCount = clamp(cardCount - 1, 0, 16);
            cardHeightFixed = -1;
            cardWidthFixed = -1;
        } else if (eventId == 0) {
            // The stack holds at most 16 cards. Past that, the top record is overwritten instead
            // of a new one being pushed.
            cardCount = clamp(cardCount + 1, 0, 16);
            cardHeightFixed = -1;
            cardWidthFixed = -1;
            if (canProcessPaths()) {
                setPendingAction(8, 0);
            }
        } else if (eventId == 5) {
            activePage = 1;

            short listId = cardStack[(cardCount - 1) * 14 + 11];
            if (listId != -1) {
                buildEntries(listId, cardStack[(cardCount - 1) * 14 + 5], 1);
            }

            // measure the card
            short cardWidth = cardStack[(cardCount - 1) * 14 + 9];
            short mainText = cardStack[(cardCount - 1) * 14];
            short secondaryText = cardStack[(cardCount - 1) * 14 + 1];
            short imageId = cardStack[(cardCount - 1) * 14 + 2];
            short imageAnimation = cardStack[(cardCount - 1) * 14 + 3];
            short itemsTileId = cardStack[(cardCount - 1) * 14 + 11];

            int height = 0, heightItemsText = 0, heightMainText = 0, heightSecondaryText = 0, heightItemsTile = 0;

            // Text width is the card width minus the 7 px side margins, minus the icon box and its
            // 2 px gap.
            int maxSize = cardWidth - 7 - 7;

            // Register the icon
            if (imageAnimation >= 0) {
                // The larger of the icon and the sprite 6/19 box is subtracted, as in painting.
                drawSprite(hudSprites[6], 19, 0);
                int iconWidth = anchorBounds[2];
                drawSprite(hudSprites[imageId & 0x7F], imageAnimation, 0);
                if (anchorBounds[2] >= iconWidth)
                    iconWidth = anchorBounds[2];
                maxSize -= iconWidth + 2;
                height = anchorBounds[3];
            }


            if (mainText >= 0) {
                setSpriteFrame(fonts[0], 20);
                int lines = fonts[0].wrapLines(getTileData(mainText), maxSize);
                heightMainText = (lines * fonts[0].metrics[0] & 0xFF) + 7;
                heightMainText += (lines - 1) * fonts[0].getLineSpacing();
            }


            if (secondaryText >= 0) {
                setSpriteFrame(fonts[0], 0);
                int lines = fonts[0].wrapLines(getTileData(secondaryText), maxSize);
                heightSecondaryText = (lines * fonts[0].metrics[0] & 0xFF) + 7;
                heightSecondaryText += (lines - 1) * fonts[0].getLineSpacing();
            }


            // Compare now the tallest height
            if (height > heightMainText + heightSecondaryText) {
                heightItemsText = height + 0;
            } else {
                heightItemsText = heightMainText + heightSecondaryText;
            }

            if (itemsTileId > -1) {
                heightItemsText += 8;
                int fontToUse = cardStack[(cardCount - 1) * 14 + 6] & 3;
                // Items are added only while the total stays within the card's maximum height in
                // field 10. Rows that would overflow are cut off.
                for (int i = firstVisibleEntry[activePage]; i < entryCount[activePage]; i++) {
                    // Get the lines, and multiply it by the height
                    int lines = fonts[fontToUse].wrapLines(getTileData(entryTextIds[activePage][i]), cardWidth);
                    heightItemsTile = lines * fonts[fontToUse].metrics[0] & 0xFF;
                    heightItemsTile += (lines - 1) * fonts[fontToUse].getLineSpacing();

                    if (i < entryCount[activePage] - 1) {
                        // gap between the items
                        heightItemsTile += 18;
                    }
                    if (heightItemsText + heightItemsTile > cardStack[(cardCount - 1) * 14 + 10]) {
                        break;
                    }
                    heightItemsText += heightItemsTile;
                }
            }

            // 22 px for the top and bottom margins (11 + 11) plus 10 px extra.
            int rawHeight = heightItemsText + 22;

            rawHeight += 10;
            int cardHeight = clamp(rawHeight, 0, rawHeight);

            // centre the card on the screen
            if ((cardStack[(cardCount - 1) * 14 + 4] & 4) == 4) {
                clearPointerDown();
                cardStack[(cardCount - 1) * 14 + 7] = (short) (viewScreenX + (viewWidth >> 1) - (cardStack[(cardCount - 1) * 14 + 9] >> 1));
                cardStack[(cardCount - 1) * 14 + 8] = (short) (viewScreenY + (viewHeight >> 1) - (cardHeight >> 1));
            }
            // The height is stored in 8.8 fixed point, like the width.
            cardFullHeightFixed = cardHeight << 8;

            cardX = cardStack[(cardCount - 1) * 14 + 7];
            cardY = cardStack[(cardCount - 1) * 14 + 8];

            // A freshly pushed card starts from 24x24 px (6144 in 8.8) and grows. A card that is
            // being measured again appears at full size at once.
            if (cardWidthFixed == -1 || cardHeightFixed == -1) {
                cardWidthFixed = 6144;
                cardHeightFixed = 6144;
            } else {
                cardWidthFixed = cardStack[(cardCount - 1) * 14 + 9] << 8;
                cardHeightFixed = cardFullHeightFixed;
            }

            lockInput();
            hideLeftArrow();
            hideRightArrow();

            selectCell(cardStack[(cardCount - 1) * 14 + 12], cardStack[(cardCount - 1) * 14 + 13]);

            if ((cardStack[(cardCount - 1) * 14 + 4] & 1) != 1) {
                setCell(10, 7, 5894);
                savedHoverLabel = -1;
            }

            // create the icon sprite of the card
            if (cardStack[(cardCount - 1) * 14 + 3] > -1) {
                cardIconSprite = spawnSprite(hudSprites[cardStack[(cardCount - 1) * 14 + 2] & 0x7F], 0, 0, 0, cardStack[(cardCount - 1) * 14 + 3], 0, 2, false, false, -1, -1, 0, 0);
                setSpriteActive(cardIconSprite, false);
            }
        }
    }


    private static void initLevel(int cellValue, int levelSetId) {
        getImageForId(20, -1).setVariant(3);
        setCell(24, 6, cellValue);
        levelSet = (byte) levelSetId;
        textFirstLine = 0;
        refreshScreen(24, 0, 0);
        openInfoPage(24, 0, false);
    }

    private static void openInfoPage(int pageId, int objectId, boolean unused) {
        defaultIndex = 0;
        fadeOut = 0;

        if (pageId == 26) {
            defaultIndex = (byte) (difficultyCleared[1] == 0 ? 1 : 2);
        }
        // The page id and the object id are written as two big-endian ints, as handleEvent reads
        // them, at the start of the next state's slot. stateTop + 1 must be within stateParamOffsets.
        dataPos = stateParamOffsets[stateTop + 1];
        writeBigEndianInt(stateParams, dataPos, pageId);
        dataPos += 4;
        writeBigEndianInt(stateParams, dataPos, objectId);
        dataPos += 4;
        pushState(10);
    }

    private static boolean refreshScreen(int screen, int arg, int index) {
        System.out.println("22222222222");
        switch (screen) {
            case 22: {
                fadeOut = (byte) wrapIndex(arg, 0, 2);
                setCell(22, 7, 6150 + fadeOut);
                setCell(22, 9, bestScores[fadeOut][0]);
                setCell(22, 12, bestScores[fadeOut][1]);
                setCell(22, 15, bestScores[fadeOut][2]);
                setCell(22, 18, bestScores[fadeOut][3]);
                setCell(22, 21, bestScores[fadeOut][0] + bestScores[fadeOut][1] + bestScores[fadeOut][2] + bestScores[fadeOut][3]);
                blinkNavigationArrows(59, 66, 174, 66, 1);
                return true;
            }
            case 23: {
                if (arg != 0) {
                    handleCommand(31, 0);
                } else {
                    // The choice is limited to 0..3. On some levels, moving onto a blocked entry
                    // skips past it in the direction of travel.
                    int choice = clamp(index, 0, 3);
                    if (ratingCounters[16] == 1 && findHighestBit() >= 2 && choice == 1) {
                        choice += choice - defaultIndex;
                    }
                    if (ratingCounters[16] == 2 && (choice == 1 || choice == 2)) {
                        choice += (choice - defaultIndex) << 1;
                    }
                    defaultIndex = (byte) clamp(choice, 0, 3);
                }
                if (inGameMenuOpen) {
                    setCellBits(23, 1, 1, -1);
                } else {
                    setCellBits(23, 1, 3265, -1);
                }

                // BACKG LIGHT
                setCellRect(23, 7, 0, 178 + (defaultIndex * 39) - 2, 240, 25);


                for (int i = 0; i < 4; i++) {
                    // Each entry has two colour slots in cellRecords[23], at 8-short strides from 12
                    // and 8, offset by 2.
                    int lowerRowSlot = (i + 12 << 3) + 2;
                    int upperRowSlot = (i + 8 << 3) + 2;
                    if (defaultIndex == i) {
                        // The selected entry only sets its lowerRowSlot colour, so its upperRowSlot colour keeps
                        // whatever was there before.
                        cellRecords[23][lowerRowSlot] = 533;
                    } else {
                        cellRecords[23][lowerRowSlot] = 517;
                        cellRecords[23][upperRowSlot] = 517;
                        if (ratingCounters[16] == 1 && findHighestBit() >= 2 && i == 1) {
                            cellRecords[23][lowerRowSlot] = 537;
                            cellRecords[23][upperRowSlot] = 537;
                        }
                        if (ratingCounters[16] == 2 && (i == 1 || i == 2)) {
                            cellRecords[23][lowerRowSlot] = 537;
                            cellRecords[23][upperRowSlot] = 537;
                        }
                    }
                }
                screenRedrawFlags[23] |= 1;
                break;
            }
            case 24: {
                // Each cinema step has four shorts, and fadeOut wraps across the steps of the
                // chosen level set.
                fadeOut = (byte) wrapIndex(arg, 0, cinemaSteps[levelSet].length / 4 - 1);
                textFirstLine = defaultIndex = (byte) clamp(index, 0, textMaxFirstLine);
                if (index == 0) {
                    if (inGameMenuOpen) {
                        setCellBits(24, 1, 1, -1);
                    } else {
                        setCellBits(24, 1, 3265, -1);
                    }
                    // fadeOut << 2 is the offset of that step's four shorts. Short 0 is an image
                    // id, or negative for no image.
                    int stepOffset = fadeOut << 2;
                    setCell(24, 9, cinemaSteps[levelSet][stepOffset + 2]);
                    setCell(24, 10, cinemaSteps[levelSet][stepOffset + 3]);
                    if (cinemaSteps[levelSet][stepOffset] > -1) {
                        cellRecords[24][64] = cinemaSteps[levelSet][stepOffset];
                        setCell(24, 8, cinemaSteps[levelSet][stepOffset + 1]);
                        paintGraphics.setClip(0, 130, 100, 100);
                        paintGraphics.fillRect(30, 130, 40, 50);
                        showCell(24, 8);
                        setCellRect(24, 9, 0, 132, 240, 15);
                    } else {
                        hideCell(24, 8);
                        setCellRect(24, 9, 0, 132, 240, 15);
                    }
                    blinkNavigationArrows(7, 134, 224, 134, 1);
                    screenRedrawFlags[24] |= 1;
                    break;
                }
                screenRedrawFlags[24] |= 1;
                break;
            }
            case 26: {
                difficultyRow = 1;
                moveCursor(index, true);
                defaultIndex = (byte) selectedEntry[activePage];
                setCell(26, 10, 6157 + defaultIndex);
                screenRedrawFlags[26] |= 1;
                break;
            }
            default:
                break;
        }
        return false;
    }


    private static void finishScreen(int command) {
        switch (command) {
            case 7:
            case 18: {
                popState();
                return;
            }
            case 19:
                // Command 19 goes through to the score screen unless the level-1 condition sends
                // it to record 20 first.
                if (ratingCounters[16] == 1 && difficultyCleared[1] == 0 && findHighestBit() >= 4) {
                    popState();
                    openInfoPage(20, 136, false);
                    return;
                }
                // falls through
            case 20: {
                popState();
                System.out.println(" ShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScore ");
                canScroll = false;
                playerCount = 0;

                // The label and value are measured together so the pair can be centred as one line
                // on the 240 px screen.
                int labelTextWidth = fonts[0].measureText(getTileData(6149), -1, -1, false, false);
                int valueWidth = fonts[0].measureText(getTileData(6150 + ratingCounters[16]), -1, -1, false, false);
                int width = labelTextWidth + valueWidth + 3;

                // centre the label and its value together
                loadCellRect(21, 4);
                // Here anchorBounds[2] holds the label's right edge, (240 - width) / 2 +
                // labelTextWidth. The value cell starts at (width + 240) / 2 - valueWidth and extends
                // to the right edge of the screen.
                anchorBounds[2] = (240 - width >> 1) + labelTextWidth;
                setCellRect(21, 4, anchorBounds[0], anchorBounds[1], anchorBounds[2], anchorBounds[3]);

                loadCellRect(21, 5);
                anchorBounds[0] = (width + 240 >> 1) - valueWidth;
                anchorBounds[2] = 240 - anchorBounds[0];
                setCellRect(21, 5, anchorBounds[0], anchorBounds[1], anchorBounds[2], anchorBounds[3]);
                setCell(21, 5, 6150 + ratingCounters[16]);

                openInfoPage(21, 136, false);
                return;
            }
            case 21: {
                canScroll = true;
                popState();
                if (findHighestBit() >= 4) {
                    showHighscore();
                    return;
                }
                addEvent(17);
                return;
            }
            case 22: {
                popState();
                if (!bonusA) {
                    addEvent(17);
                    return;
                }
                break;
            }
            case 23: {
                handleCommand(31, 0);
                return;
            }
            case 25: {
                handleCommand(19, 0);
                break;
            }
            case 26: {
                handleCommand(3, 0);
                SoundServer.playSound(117);
                return;
            }
            default:
                break;
        }
    }


  /**
   * Page event handler. Event 0 loads page data, 1 releases the page's objects, 2 handles input
   * for the frame, 3 runs when the page closes, 5 activates the target's current entry, and 4 only
   * hides the four arrow buttons. stackScreens[index] selects the behaviour of the page being
   * handled, while stackScreens[stateTop] selects the touch layout, and the two can differ.
   */
  private static void handleEvent(int index, int event) {
    if (event == 2) { // input handling
      boolean changed = true;
      int softKeyMenu = 0;
      switch (stackScreens[index]) {
        case 20:
        case 19: {
          softKeyMenu = 1;
          changed = true;
        }
        break;
        case 21: {
          boolean stepped;
          if (playerCount < 10) {
            // The score slot comes from the highest set bit, clamped to 0..3 so the lastScores lookup
            // stays in range. Dividing by (10 - playerCount) spreads that score over the remaining
            // steps, and the guard playerCount < 10 keeps the divisor at 1 or more.
            int costIndex = clamp(findHighestBit() - 1, 0, 3);
            setCell(21, 16, lastScores[costIndex] / (10 - playerCount));
            playerCount++;
            stepped = true;
          } else {
            stepped = false;
          }
          if (stepped) {
            changed = true;
          }
          softKeyMenu = 1;
        }
        break;
        case 22: {
          changed = true;
          blinkNavigationArrows(59, 66, 174, 66, 1);
          setSpriteActive(pageLeftArrowPressed, isPointerDownInBox(56, 58, 16, 27));
          setSpriteActive(pageRightArrowPressed, isPointerDownInBox(162, 58, 23, 27));
          softKeyMenu = 1;
        }
        break;
      }
      boolean handled = false;
      // A successful touch sets handled, which stops the key fallback below from moving the
      // selection a second time in the same frame.
      switch (stackScreens[stateTop]) {
        case 24: {
          setSpriteActive(pageLeftArrowPressed, isPointerDownInBox(0, 135, 40, 24));
          setSpriteActive(pageLeftArrow, !isPointerDownInBox(0, 135, 40, 24));
          setSpriteActive(pageRightArrow, !isPointerDownInBox(200, 135, 40, 24));
          setSpriteActive(pageRightArrowPressed, isPointerDownInBox(200, 135, 40, 24));
          setSpriteActive(scrollDownArrowPressed, isPointerDownInBox(scrollArrowX, scrollDownArrowY, scrollArrowWidth, scrollArrowHeight - 15) && hasNext);
          setSpriteActive(scrollUpArrowPressed, isPointerDownInBox(scrollArrowX, scrollUpArrowY, scrollArrowWidth, scrollArrowHeight) && hasPrev);
          if (isTapInBox(scrollArrowX, scrollDownArrowY, scrollArrowWidth, scrollArrowHeight - 15)) {
            handled = true;
            changed |= refreshScreen(stackScreens[index], fadeOut, defaultIndex + 1);
          } else if (isTapInBox(scrollArrowX, scrollUpArrowY, scrollArrowWidth, scrollArrowHeight)) {
            handled = true;
            changed |= refreshScreen(stackScreens[index], fadeOut, defaultIndex - 1);
          } else if (isTapInBox(200, 125, 40, 35)) {
            handled = true;
            changed |= refreshScreen(stackScreens[index], fadeOut + 1, 0);
          } else if (isTapInBox(0, 125, 40, 35)) {
            handled = true;
            changed |= refreshScreen(stackScreens[index], fadeOut - 1, 0);
          }
          break;
        }
        case 25: {
          if (isKeyPressed(65536) || isReleasedInBox(182, 375, 57, 24)) {
            cardListRow = 0;
            mainMenuRow = 0;
            handleCommand(40, 1);
          }
          // This page only waits for the confirm key or the button tap, so it returns early and
          // skips the soft key, blink and redraw logic below.
          return;
        }
        case 26: {
          setSpriteActive(pageLeftArrowPressed, false);
          setSpriteActive(pageLeftArrow, false);
          setSpriteActive(pageRightArrow, false);
          setSpriteActive(pageRightArrowPressed, false);
          setSpriteActive(scrollDownArrowPressed, false);
          setSpriteActive(scrollUpArrowPressed, false);
          int rowCount = 2;
          // A third row is offered only when menuLists[2][8] is 4.
          if (menuLists[2][8] == 4) rowCount++;
          for (int row = 0; row < rowCount; row++) {
            if (isTapInBox(0, 140 + row * 25, 240, 25)) {
              handled = true;
              // Moving by the row difference lets one tap jump several entries.
              // difficultyRow records the row now selected, so tapping that same row
              // activates it instead of moving.
              if (row > difficultyRow) {
                changed |= refreshScreen(stackScreens[index], fadeOut, defaultIndex + (row - difficultyRow));
                difficultyRow = row;
              } else if (row < difficultyRow) {
                changed |= refreshScreen(stackScreens[index], fadeOut, defaultIndex - (difficultyRow - row));
                difficultyRow = row;
              } else if (row == difficultyRow) {
                finishScreen(stackScreens[index]);
              }
            }
            if (isPointerDownInBox(0, 140 + row * 25, 240, 25) || isDraggedInBox(0, 140 + row * 25, 240, 25)) {
              handled = true;
              if (row > difficultyRow) {
                changed |= refreshScreen(stackScreens[index], fadeOut, defaultIndex + (row - difficultyRow));
                difficultyRow = row;
              } else if (row < difficultyRow) {
                changed |= refreshScreen(stackScreens[index], fadeOut, defaultIndex - (difficultyRow - row));
                difficultyRow = row;
              }
            }
            // This runs on every pass of the loop, so defaultIndex follows difficultyRow
            // even when no row was touched.
            defaultIndex = (byte) difficultyRow;
          }
          break;
        }
        case 23: {
          setSpriteActive(pageLeftArrowPressed, false);
          setSpriteActive(pageLeftArrow, false);
          setSpriteActive(pageRightArrow, false);
          setSpriteActive(pageRightArrowPressed, false);
          setSpriteActive(scrollDownArrowPressed, false);
          setSpriteActive(scrollUpArrowPressed, false);
          for (int row = 0; row < 4; row++) {
            // Rows are 39 px apart and start at y 70 when inGameMenuOpen is set, otherwise at y 172.
            // This should match the -102 vertical offset applied to page 23 on close.
            if (isTapInBox(0, (inGameMenuOpen ? 70 : 172) + row * 39, 240, 28)) {
              System.out.println("igm menu1111111111111111111");
              if (row > holdTicks3) {
                changed |= refreshScreen(stackScreens[index], fadeOut, defaultIndex + (row - holdTicks3));
                holdTicks3 = row;
              }
              if (row < holdTicks3) {
                changed |= refreshScreen(stackScreens[index], fadeOut, defaultIndex - (holdTicks3 - row));
                holdTicks3 = row;
              }
              handled = true;
              // Any tapped row, besides moving the selection to it, also advances fadeOut by
              // one.
              changed |= refreshScreen(stackScreens[index], fadeOut + 1, 0);
            } else {
              if (isDraggedInBox(0, (inGameMenuOpen ? 70 : 172) + row * 39, 240, 28) || isPointerDownInBox(0, (inGameMenuOpen ? 70 : 172) + row * 39, 240, 28)) {
                  if (row > holdTicks3) {
                    changed |= refreshScreen(stackScreens[index], fadeOut, defaultIndex + (row - holdTicks3));
                    holdTicks3 = row;
                  }
                  if (row < holdTicks3) {
                    changed |= refreshScreen(stackScreens[index], fadeOut, defaultIndex - (holdTicks3 - row));
                    holdTicks3 = row;
                  }
              }
            }
            // defaultIndex is synced to holdTicks3 only when menu flag 256 is set and
            // difficultyRow is not 2.
            if ((flagMask & 256) == 256 && difficultyRow != 2) {
              defaultIndex = (byte) holdTicks3;
            }
          }
          if (isTapInBox(0, (inGameMenuOpen ? 60 : 165) + 45 * holdTicks3, 240, 25)) {

          }
          break;
        }
      }

      if (!handled) {
        if (isKeyPressed(4352)) {
          changed |= refreshScreen(stackScreens[index], fadeOut, defaultIndex + 1);

          // On page 23 the key-driven move keeps holdTicks3 aligned with defaultIndex, so the
          // next touch computes its row delta from the right place.
          if (stackScreens[stateTop] == 23)
            holdTicks3 = defaultIndex;

        } else if (isKeyPressed(1028)) {
          changed |= refreshScreen(stackScreens[index], fadeOut, defaultIndex - 1);
          if (stackScreens[stateTop] == 23)
            holdTicks3 = defaultIndex;


        } else if (isKeyPressed(8256) || isTapInBox(161, 56, 25, 30)) {
          changed |= refreshScreen(stackScreens[index], fadeOut + 1, 0);

        } else if (isKeyPressed(2064) || isTapInBox(55, 56, 25, 30)) changed |= refreshScreen(stackScreens[index], fadeOut - 1, 0);
      }

      if (stackScreens[stateTop] != 24 && stackScreens[stateTop] != 23 && stackScreens[stateTop] != 26) {
        if (softKeyMenu != 0) {
          if (isKeyPressed(393248) || isTapInBox(180, 350, 60, 30) && rightSoftKeyItem != 0 || isTapInBox(0, 350, 60, 30) && leftSoftKeyItem != 0) {
           System.out.println("Dana: 60a");
            confirmArmed = true;
          }
        } else if (isKeyPressed(262176) || (stackScreens[stateTop] != 24) && isTapInBox(0, 0, 240, 370)) {
          finishScreen(stackScreens[index]);
        }
        // Confirming starts a blink. confirmBlinkOn toggles on every other frame until
        // confirmBlinkTicks passes 10. After that the counters reset, input is cleared and the
        // target is activated. The delay lets the feedback show before the page changes.
        if (confirmArmed && confirmBlinkTicks <= 10) {
          dirtyFlags |= 15;
          screenRedrawFlags[stackScreens[index]] |= 1;

          // The post-increment tests the value from before this frame.
          if (confirmBlinkTicks++ % 2 != 0) {
            confirmBlinkOn = !confirmBlinkOn;
          }
        } else if (confirmBlinkTicks > 10) {
          confirmBlinkOn = false;
          confirmArmed = false;
          confirmBlinkTicks = 0;
          lastTapConsumedTime = System.currentTimeMillis();
          clearPointerDown();
          finishScreen(stackScreens[index]);
        }
      } else if ((stackScreens[stateTop] == 23 || stackScreens[stateTop] == 26) && isKeyPressed(262176)) {
        finishScreen(stackScreens[index]);
      }
      if (changed) {
        markAllDirty(index);
      }
    } else if (event == 3) {
      // Close-time work runs only when all four low bits of dirtyFlags are set, which
      // happens on confirm or on event 5.
      if ((dirtyFlags & 15) == 15) {
        updateTileFlags(index, 15);
        if (stackScreens[index] == 22 && bonusA) {
          drawObject(8, 0, false);
        }

        if (stackScreens[index] == 26) {
          buildEntries(2, 2560, 0);
        }
      }
      activePage = 0;
      // Page 23 is shifted up by 102 px when inGameMenuOpen is set, matching the higher row origin it
      // uses for touch.
      if (inGameMenuOpen && stackScreens[index] == 23) {
        renderLayer(stackScreens[index], 0, -102);
      } else {
        renderLayer(stackScreens[index], 0, 0);
      }

      if (stackScreens[index] == 21 || stackScreens[index] == 19 || stackScreens[index] == 20) {
        setPage(-1, 0);
      }
      softKeysDirty = true;
    } else if (event == 0) { // load page data
      // Page records hold two big-endian ints: the page id, then an object id. An object id of 0
      // or less means the page has no object.
      dataPos = stateParamOffsets[stateTop];
      int pageId = readBigEndianInt(stateParams, dataPos);
      dataPos += 4;
      int objectId = readBigEndianInt(stateParams, dataPos);
      dataPos += 4;
      setTargetSlot(pageId);
      if (objectId > 0) {
        layerSprites[1] = loadSprite(objectId, 0, true, false);
      }

      if (stackScreens[index] == 19) {
        // Any sprite already present is removed before a new one is added, so only one menu sprite
        // exists at a time. spawnedSpriteId set to -1 means none.
        if (spawnedSpriteId != -1 && spawnedSpriteId != -1) {
          markSpriteDone(spawnedSpriteId);
          clearSpriteHold(spawnedSpriteId);
          spawnedSpriteId = -1;
        }
        spawnedSpriteId = spawnSprite(getImageForId(28, 0), 0, 147, 173, 1, 0, 3, false, false, -1, -1, 0, 0);
      }
      if (stackScreens[index] == 20) {
        if (spawnedSpriteId != -1 && spawnedSpriteId != -1) {
          markSpriteDone(spawnedSpriteId);
          clearSpriteHold(spawnedSpriteId);
          spawnedSpriteId = -1;
        }
        spawnedSpriteId = spawnSprite(getImageForId(28, 3), 0, 112, 172, 0, 0, 3, false, false, -1, -1, 0, 0);
      }

    } else if (event == 1) { // release page objects
      dataPos = stateParamOffsets[stateTop];
      // Skips the page id and reads only the object id, to tell whether an object was created on
      // load.
      dataPos += 4;
      int objectId = readBigEndianInt(stateParams, dataPos);
      dataPos += 4;
      if (objectId > 0 && layerSprites[1] != null) {
        layerSprites[1].release();
        layerSprites[1] = null;
      }
      if (stackScreens[index] == 19 || stackScreens[index] == 20) {
        if (spawnedSpriteId != -1) {
          markSpriteDone(spawnedSpriteId);
          clearSpriteHold(spawnedSpriteId);
          spawnedSpriteId = -1;
        }
      }
      setSpriteActive(pageLeftArrowPressed, false);
      setSpriteActive(pageLeftArrow, false);
      setSpriteActive(pageRightArrow, false);
      setSpriteActive(pageRightArrowPressed, false);
    } else if (event == 5) {
      refreshScreen(stackScreens[index], fadeOut, defaultIndex);

      if (stackScreens[index] == 24) {
        setSpriteActive(pageLeftArrow, true);
        setSpriteActive(pageRightArrow, true);
      }
      lockInput();
      setSpriteActive(pageLeftArrowPressed, false);
      setSpriteActive(pageLeftArrow, false);
      setSpriteActive(pageRightArrow, false);
      setSpriteActive(pageRightArrowPressed, false);
      dirtyFlags |= 15;
      screenRedrawFlags[stackScreens[index]] |= 1;
    } else if (event == 4) {
      setSpriteActive(pageLeftArrowPressed, false);
      setSpriteActive(pageLeftArrow, false);
      setSpriteActive(pageRightArrow, false);
      setSpriteActive(pageRightArrowPressed, false);
    }
  }

  /**
   * Moves a flat grid index one step by columnDelta and rowDelta, wrapping at the edges. rowWidth
   * is the number of columns in a row and rowCount the number of rows. Example: rowWidth 4,
   * rowCount 3, index 11 (row 2, column 3) with rowDelta 1 wraps to row 0, giving 3. An index of
   * -1 means no selection and is passed through unchanged.
   */
  private static int wrapIndex(int index, int rowWidth, int rowCount, int columnDelta, int rowDelta) {
    if (index == -1) {
      return -1;
    }
    int row = index / rowWidth;
    int column = index % rowWidth;
    row += rowDelta;
    column += columnDelta;

    // Wrapping is decided by the sign of the delta alone, so only a delta of -1, 0 or +1 lands
    // inside the grid. A larger step past the far edge resets to 0 instead of wrapping by the
    // remainder.
    if (rowDelta >= 0) {
      row = row < rowCount ? row : 0;
    } else {
      row = row < 0 ? rowCount - 1 : row;
    }

    if (columnDelta >= 0) {
      column = column < rowWidth ? column : 0;
    } else {
      column = column < 0 ? rowWidth - 1 : column;
    }
    return column + row * rowWidth;
  }

  private static void setPairAnchors(int prevIndex, int nextIndex, boolean adjust) {
    int flagPrev;
    int flagNext;
    if (adjust) {
      flagPrev = 2;
      flagNext = 4;
    } else {
      flagPrev = 0;
      flagNext = 8;
    }
    // Both objects of the pair get identical anchor flags in group 5. One flag is set and the
    // other cleared, then applied, so the pair never holds both values together.
    doorObjects[currentChapter][prevIndex].setAttribute(5, flagPrev);
    doorObjects[currentChapter][prevIndex].setStat(5, flagNext);
    doorObjects[currentChapter][prevIndex].resetFrame();
    doorObjects[currentChapter][nextIndex].setAttribute(5, flagPrev);
    doorObjects[currentChapter][nextIndex].setStat(5, flagNext);
    doorObjects[currentChapter][nextIndex].resetFrame();
  }



	/**
	 * Phase 0 opens the panel and reads the stage id from the page data, 1 restores the previous
	 * stage, 2 runs per-frame logic and builds the board on its first pass, 3 draws, 4 hides the
	 * confirm prompt and 5 loads the scene.
	 */
	private static void handleState(int phase) {
		int row = 0, column = 0;
		int cellTotal;
		switch (phase) {
		case 0:
			setCellRect(6, 0, 0, 0, 240, 16);
			setCellRect(6, 1, 30, 4, 180, 9);

			// The current stage is saved here so that phase 1 and the exit path can restore it.
			returnStage = currentStage;

			// The stage id is stored as a 4-byte big-endian int at the start of the current page,
			// and dataPos then moves past it.
			dataPos = stateParamOffsets[stateTop];
			currentStage = readBigEndianInt(stateParams, dataPos);
			dataPos += 4;

			queueCaseLoad(currentStage, false);
			pushState(6);
			scrollStart = 0;
			scrollEnd = -1;
			loading2 = false;
			selectedCard = selectedRecord - 4;
			cursorIndex = -1;

			commandState = 0;
			layer11Shown = true;
			return;
		case 1:
			scrollStart = 0;
			scrollEnd = -1;

			currentStage = returnStage;

			confirmShown = false;

			return;
		case 2:
			if (isSpriteActive(cursorNodeIds[0]))
				setSpriteActive(cursorNodeIds[0], false);
			if (!(isKeyPressed(0x10000) || consumeEvent(20) || isPointerInBox(180, 350, 60, 30, false))) {
				if (isKeyPressed(0x40020))
					handleCommand(24, 0);
				if (grid != null && (isPointerDownInBox(0, 43, 240, 256) || isPointerInBox(0, 43, 240, 256, false))) {
					cellTotal = boardColumns * boardRows;
					row = 0;
					column = 0;
					// Walks every cell in the same row-major order the board was built, so i
					// matches the cell index used by focusOnObject.
					for (int i = 0; i < cellTotal; i++) {
						if (isPointerInBox(grid[row][column][0],
								grid[row][column][1], cellTapWidth, cellTapHeight, false)) {
							handleCommand(24, 0);
							clearPointerDown();
							break;
						}
						if (isPointerDownInBox(grid[row][column][0],
								grid[row][column][1], cellTapWidth, cellTapHeight)) {
							cursorIndex = i;
							focusOnObject(i);
							break;
						}
						// The column wraps at boardColumns, matching the layout loop.
						if (++column >= boardColumns) {
							column = 0;
							row++;
						}
					}
				}
				if (consumeEvent(4)) {
					screenRedrawFlags[6] |= 1;
					setCell(11, 4, 7689);
					setCellFlag(11, 4, 0);
					if (currentLayer != 7689) {
						currentLayer = 7689;
					}
				}
				if (commandState == 0) {
					loading2 = true;
					ratingCounters[0] = 0;
					ratingCounters[1] = 0;
					ratingCounters[2] = 0;
					ratingCounters[3] = 0;
					int last = cardTable[1].length / 2 - 8;
					int activeCount = 0;
					// Counts set entries only in the middle of cardTable[1], skipping 7 at each
					// end; entries are stored two shorts per card.
					for (int i = last; i >= 7; i--) {
						if ((cardTable[1][i << 1] & 0xff) != 0)
							activeCount++;
					}
					// Scales the count of set entries, capped at 28, to 0..100; a fill above 50
					// enlarges the board in modes 1 and 2.
					int fillPercent = clamp(activeCount, 0, 28) * 100 / 28;
					switch (ratingCounters[16]) {
					case 0:
						boardColumns = 4;
						boardRows = 3;
						break;
					case 1:
						boardColumns = 4;
						boardRows = (byte) (3 + ((fillPercent > 50) ? 1 : 0));
						break;
					case 2:
						boardColumns = (byte) (4 + ((fillPercent > 50) ? 1 : 0));
						boardRows = 4;
						break;
					default:
						break;
					}
					boardColumns = (byte) clamp(boardColumns, 3, 6);
					boardRows = (byte) clamp(boardRows, 3, 4);
					// The board must hold an even number of cells so every card can be paired; an
					// odd product such as 3x3 grows one column to 4x3.
					if ((byte) (boardColumns * boardRows) % 2 == 1) {
						boardColumns = (byte) clamp(++boardColumns, 3, 6);
					}
					// The fade length scales with the pair count, 20000 per pair; 6 pairs give
					// 120000.
					initFade((boardColumns * boardRows >> 1) * 20000, 180);
					loading2 = false;
					// At most 6 groups, and never more than the number of pairs, so no group can
					// be left with zero cells.
					byte groupCount = (byte) clamp(6, 0, boardColumns * boardRows >> 1);
					Random random = new Random(System.currentTimeMillis());
					// Centres the board horizontally using 35-pixel columns; for 4 columns on a
					// 240-wide view this gives (240 - 134) >> 1 = 53.
					short startX = (short) (viewWidth - ((boardColumns * 35) - 6) >> 1);
					short startY = (short) (viewHeight - ((boardRows * 36) - 25) >> 1);
					// every group gets cells in pairs, so each card has a match
					byte[][] groupSlots = new byte[groupCount][2];
					// Each pass hands two cells to one group, spreading the boardColumns*boardRows/2 pairs
					// round-robin from frameCounter; with a 4x3 board that is 6 pairs over up to 6
					// groups.
					for (int k = 0; k < boardColumns * boardRows >> 1; k++) {
						byte group = (byte) ((frameCounter + k) % groupCount);
						groupSlots[group][0] = group;
						groupSlots[group][1] += 2;
					}
					int doorCount = doorObjects[currentChapter].length;
					short rowIdx = 0;
					short colIdx = 0;
					grid = new int[boardRows][boardColumns][2];
					cellTapWidth = 29;
					cellTapHeight = 29;
					// Door objects are walked in order and the walk stops at the first with index
					// 73 or more; objects past the board size are parked instead of placed.
					for (int k = 0; k < doorCount; k++) {
						if (doorObjects[currentChapter][k].index >= 73) {
							break;
						}
						if (k >= boardColumns * boardRows) {
							updateObjectState(activeObjects[currentChapter][k].index, 4, activeObjects[currentChapter][k].getAttribute(1));
							setObjectState(doorObjects[currentChapter][k].index, 0, doorObjects[currentChapter][k].getAttribute(1));
						} else {
							short x = (short) (startX + colIdx * 35);
							short y = (short) (startY + rowIdx * 36);
							grid[rowIdx][colIdx][0] = x;
							// The grid keeps screen y with the 43-pixel top offset added, matching
							// the pointer box that starts at y=43.
							grid[rowIdx][colIdx][1] = y + 43;
							int raw;
							// Java's % keeps the sign of the dividend, so a negative nextInt()
							// would give a negative remainder; flipping it keeps pick in
							// 0..groupCount-1.
							int pick = (raw = random.nextInt() % groupCount) < 0 ? -raw : raw;
							doorObjects[currentChapter][k].setStat(3, groupSlots[pick][0]);
							groupSlots[pick][1]--;
							if (groupSlots[pick][1] == 0) {
								// An exhausted group is overwritten by the last live group and
								// groupCount shrinks, so later picks only land on groups that
								// still have cells left.
								groupSlots[pick][0] = groupSlots[--groupCount][0];
								groupSlots[pick][1] = groupSlots[groupCount][1];
							}
							activeObjects[currentChapter][k].setAttribute(2, x);
							// Rows after the first draw their companion object 10 pixels lower.
							activeObjects[currentChapter][k].setAttribute(3, (rowIdx > 0 ? (y + 10) : y));
							doorObjects[currentChapter][k].setAttribute(2, x);
							doorObjects[currentChapter][k].setAttribute(3, y);
							doorObjects[currentChapter][k].setAttribute(5, 3);
							doorObjects[currentChapter][k].setStat(5, 2);
							doorObjects[currentChapter][k].resetFrame();
							updateObjectState(activeObjects[currentChapter][k].index, 6, activeObjects[currentChapter][k].getAttribute(1));
							setObjectState(doorObjects[currentChapter][k].index, 6, doorObjects[currentChapter][k].getAttribute(1));
							// Cells fill row by row: colIdx runs to boardColumns and then wraps into the
							// next row.
							if (++colIdx >= boardColumns) {
								colIdx = 0;
								rowIdx++;
							}
						}
					}
					firstTurnedCard = -1;
					cardsLeft = (byte) (boardColumns * boardRows);
					matchStreak = 0;
					missStreak = 0;
					matchedSymbols = new int[cardsLeft >> 1];
					for (int m = 0; m < matchedSymbols.length; m++) {
						matchedSymbols[m] = -1;
					}
					focusOnObject(0);
					loading2 = true;
					if (setHitPoint(8, 2)) {
						writeSection(5);
						writeSection(6);
					}
					prevFilterType = filterType;
					filterType = 4;
					exitRequested = false;
					commandState = 1;
					updateHitTargets();
				} else if (commandState == 1) {
					cursorIndex = 0;
					// Only the low 12 bits of flags come from the animation stat; the top bits
					// 0xf000 are kept.
					flags = animations[currentChapter].getStat(6) | (flags & 0xf000);
					commandState = -1;
				} else if (commandState == 4) {
					System.arraycopy(cardTemplates, 28, cardStack, cardCount * 14, 14);
					pushState(11);
					return;
				}
				// The fade runs out unless exit was asked for; once it expires, a sound plays and
				// state 4 copies the result row on the next frame.
				if (commandState != 5) {
					if (stepFade() || exitRequested) {
						screenRedrawFlags[11] |= 1;
						screenRedrawFlags[6] |= 1;
					} else {
						SoundServer.playSound(111);
						openCard(6915, -1, 134, -1);
						commandState = 4;
					}
				}
				updateState();
				checkArrowInput();
				tickCombo();
				updateScripts();
				return;
			}
			int noCells;
			// Scoring only happens when every cell has been cleared; otherwise only the failure
			// counter in slot 8 grows. The averaged percentages divide by ratingCounters[1] and
			// ratingCounters[3], so both must be non-zero here.
			if ((noCells = cardsLeft <= 0 ? 1 : 0) != 0) {
				ratingCounters[6] += (100 * ratingCounters[0] / ratingCounters[1] + 100 * ratingCounters[2] / ratingCounters[3]) / 2;
				ratingCounters[7]++;
			} else {
				ratingCounters[8]++;
			}
			// The four tally entries are cleared whether the round was won or lost, so the next
			// round starts from zero.
			ratingCounters[0] = 0;
			ratingCounters[1] = 0;
			ratingCounters[2] = 0;
			ratingCounters[3] = 0;
			saveCurrentSections();
			saveRecord();
			queueCaseReload(returnStage, false);
			removeEvent(52);
			int slot = 6;
			switchState(6, false);
			return;
		case 3:
			updateArrowSlots();
			if (layer10Shown) {
				renderLayer(10, 0, 0);
				paintBars();
			}
			updateSceneInput();
			renderLayer(6, 0, 18);
			// Only stage 8 uses this: one reset per frame for each finished face-up card while
			// pendingFlipBacks stays positive.
			if (currentStage == 8 && pendingFlipBacks > 0) {
				boolean changed = false;
				Sprite2 sprite = null;
				for (int i = 0; i < doorObjects[currentChapter].length; i++) {
					if (doorObjects[currentChapter][i].index >= 73) {
						break;
					}
					if ((sprite = doorObjects[currentChapter][i]).getAttribute(6) == 0 || sprite.getAttribute(5) != 0 || sprite.getFrameIndex() < sprite.getFrameTotal() - 1) {
						continue;
					}
					sprite.setAttribute(5, 3);
					sprite.setStat(5, 2);
					sprite.resetFrame();
					changed = true;
				}
				if (changed) {
					pendingFlipBacks--;
				}
			}

			drawObjects(0);
			if (matchedSymbols != null) {

				screenGraphics.setClip(0, 34, 240, 25);
				sceneItemSprites[actorTable[currentChapter][75].animId].paintFrame(screenGraphics, 0, 0, 34, 0, 0, 0);
				// Centres the hint row: each slot is 16 pixels wide, so 6 slots start at (240 -
				// 96) >> 1 = 72.
				int nextX = 240 - (matchedSymbols.length << 4) >> 1;
				for (int i = 0; i < matchedSymbols.length; i++) {
					// Slots still at -1 show the empty frame 11; filled slots show frame 12 with
					// their own image.
					if (matchedSymbols[i] == -1) {
						sceneItemSprites[actorTable[currentChapter][76].animId].paintFrame(screenGraphics, 11, nextX, 40, 0, 0, 0);
						nextX += 16;
						continue;
					}
					sceneItemSprites[actorTable[currentChapter][76].animId].setVariant(matchedSymbols[i]);
					sceneItemSprites[actorTable[currentChapter][76].animId].paintFrame(screenGraphics, 12, nextX, 40, 0, 0, 0);
					nextX += 16;
				}
			}
			break;
		case 4:
			confirmShown = false;
			break;
		case 5:
			computeOffset();
			setCamera(0, 43, 240, 256);
			if (scrollEnd == -1) {
				scrollStart = 0;
				scrollEnd = mapPixelWidth;
			}
			resetNodes();
			relayoutNodes();
			startScroll(animations[currentChapter].getStat(4), animations[currentChapter].getStat(5));
			flags = animations[currentChapter].getStat(6) | (flags & 0xf000);
			unlockInput();
			showCell(11, 13);
			showCell(11, 14);
			setCell(11, 14, -1);
			setCell(11, 4, animations[currentChapter].getStat(7));
			setCellFlag(11, 4, 0);
			if (currentLayer != animations[currentChapter].getStat(7)) {
				currentLayer = animations[currentChapter].getStat(7);
			}
			screenRedrawFlags[11] |= 1;
			applyMenuSelection(6919, 5, animations[currentChapter].getStat(8), animations[currentChapter].getStat(9));
			selectCell(animations[currentChapter].getStat(10), animations[currentChapter].getStat(11));
			setPage(0, 0);
			viewWidth = 240;
			mapPixelWidth = 240;
			scrollStart = 0;
			scrollEnd = 240;
			screenRedrawFlags[6] |= 1;
			if (chapterMusicPending && animations[currentChapter].getStat(12) != -1) {
				SoundServer.stopAll();
				SoundServer.playSoundLooped(animations[currentChapter].getStat(12), -1);
				chapterMusicPending = false;
				return;
			}
			break;
		}
	}

	private static int countGroupCards(int group) {
		int count = 0;
		int card;
		if (difficulty == 1) {
			for (card = 0; card < 62; card++) {
				// Each card takes a 12-short record in attrTable, offset by 4 records; card 0
				// starts at 48.
				int cardRecord = (card + 3 + 1) * 12;
				if (cardTable[attrTable[cardRecord + 1] >> 8][13] == group &&
						(0xff & attrTable[cardRecord] & 2) != 2 &&
						(0xff & attrTable[cardRecord] & 1) != 1 &&
						(0xff00 & attrTable[cardRecord] & 1024) == 1024) {
					count++;
				}
			}
		} else if (difficulty == 2) {
			for (card = 0; card < 62; card++) {
				int cardRecord = (card + 3 + 1) * 12;
				if (cardTable[attrTable[cardRecord + 1] >> 8][13] == group &&
						(attrTable[cardRecord] & 1026) == 1026) {
					count++;
				}
			}
		}
		return count;
	}

	private static boolean isInLayoutRow(int target, int row) {
		int col;
		if (row > -1) {
			for (col = 0; col < cardLayout[row].length; col++) {
				// Layout entries are stored offset by 4 from the target id.
				if (cardLayout[row][col] - 4 == target) {
					return true;
				}
			}
		}
		return false;
	}

	private static void refreshRoute(int index) {
		comparedSlots[0] = cardSlots[0];
		comparedSlots[1] = cardSlots[currentCardPos];
		buildLayer(comparedSlots, 0, true);
		computeOffset();
		setCell(stackScreens[index], 2, cardTable[attrTable[(cardOrder[currentCardPos] + 3 + 1) * 12 + 1] >> 8][1]);
		setCell(stackScreens[index], 1, cardTable[attrTable[(selectedCard + 3 + 1) * 12 + 1] >> 8][1]);
	}

	private static void startBlink(boolean enable) {
		blinkOn = false;
		blinkEnabled = enable;
		blinkStep = -1;
	}

	private static void tickBlink() {
		if (blinkEnabled) {
			// blinkOn flips on every tick and the phase only moves on the ticks where it turns on;
			// the third such step ends the blink.
			if ((blinkOn = !blinkOn) && ++blinkStep == 3) {
				startBlink(false);
				// The first blink to finish starts a short fade; if loading2 is already set, the
				// result row is copied at offset 14 and state 11 is pushed.
				if (!loading2) {
					loading2 = true;
					blinkLoop = false;
					prevFilterType = filterType;
					filterType = 4;
					initFade(5000, 120);
					setCellRect(6, 0, 0, 0, 0, 0);
					setCellRect(6, 1, 60, 2, 120, 7);
					exitRequested = false;
					if (quitAfterBlink) {
						computeOffset();
					}
				} else {
					System.arraycopy(cardTemplates, 14, cardStack, cardCount * 14, 14);
					pushState(11);
				}
				return;
			} else if (blinkStep == 0) {
				blinkColor = 0;
				return;
			} else if (blinkStep == 1) {
				blinkColor = -3346706;
				return;
			}

			blinkColor = -13421773;
			return;
		}
	}


    private static void processState(int state, int event) {
        switch (event) {
            case 0:
                returnStage = currentStage;
                dataPos = stateParamOffsets[stateTop];
                currentStage = readBigEndianInt(stateParams, dataPos);
                dataPos += 4;
                blinkLoop = true;
                queueEvent(2, 12);
                queueCaseLoad(currentStage, false);
                setTargetSlot(5);
                removeEvent(52);
                pushState(6);
                scrollStart = 0;
                scrollEnd = -1;
                loading2 = false;
                selectedCard = selectedRecord - 4;
                cursorIndex = -1;
                commandState = 0;
                animationTable[5][0] = 0;
                animationTable[5][1] = 0;
                break;
            case 1:
                pageData[12] = null;
                scrollStart = 0;
                scrollEnd = -1;
                currentStage = returnStage;
                confirmShown = false;
                break;
            case 2:
                if (isKeyPressed(65536) || isTapInBox(180, 350, 60, 30) || consumeEvent(20)) {
                    System.out.println("Catalin: 50");
                    // Counts a hit only while cards remain, meaning currentCardPos has not reached
                    // the last index.
                    if (currentCardPos < cardOrder.length - 1) {
                        countRound(puzzleSolved);
                    }
                    saveCurrentSections();
                    saveRecord();
                    queueCaseReload(returnStage, false);
                    removeEvent(52);
                    switchState(6, false);
                    break;
                }
                if (isKeyPressed(393248) || isTapInBox(0, 310, 40, 10)) {
                    System.out.println("Catalin: 51");
                    handleCommand(38, 0);
                }
                switch (commandState) {
                    case 0:
                        puzzleSolved = false;
                        answeredMatch = false;
                        cardOrder = null;
                        compareTileIndex = 0;
                        compareScore = 0;
                        // attrTable holds 12 shorts per card, and card n starts at (n + 4) * 12.
                        // The first four records are not cards, which is why the scans below begin
                        // at offset 48. The high byte of the record's second short indexes
                        // cardTable.
                        int cardRecord = (selectedCard + 3 + 1) * 12;
                        // row of cardLayout that holds the current card, or -1
                        int cardRow = -1;
                        findRow:
                        for (int layoutRow = 0; layoutRow < cardLayout.length; layoutRow++) {
                            for (int layoutColumn = 0; layoutColumn < cardLayout[layoutRow].length; layoutColumn++) {
                                if (selectedCard == cardLayout[layoutRow][layoutColumn] - 4) {
                                    cardRow = layoutRow;
                                    break findRow;
                                }
                            }
                        }
                        // Sizes the arrays from the number of cards in the current card's group
                        // plus one. The scans below must not collect more cards than this, or the
                        // writes into cardOrder and cardSlots overflow.
                        int deckSize = countGroupCards(cardTable[attrTable[cardRecord + 1] >> 8][13]) + 1;
                        int cardGroup = cardTable[attrTable[cardRecord + 1] >> 8][13];
                        int currentAnim = animations[currentChapter].animId;
                        // group that holds the current animation id, or -1
                        int slotGroup = -1;
                        findGroup:
                        for (int i = 0; i < 8; i++) {
                            for (int groupSlot = 0; groupSlot < 16; groupSlot++) {
                                if (groupIds[i][groupSlot] == currentAnim) {
                                    slotGroup = i;
                                    break findGroup;
                                }
                            }
                        }
                        // frameCounter picks the starting slot inside the group. slotGroup stays -1 if
                        // animId is in no group, and this line would then throw.
                        int sharedSlot = frameCounter % groupIds[slotGroup][16];
                        int nextSlot = sharedSlot + 1;
                        cardOrder = new int[deckSize];
                        cardSlots = new int[deckSize];
                        int dealt = 0;
                        if (difficulty == 1) {
                            int record = 48;

                            for (int card = 0; card < 62; card++) {
                                // Difficulty 1 takes cards of the same group that have bit 1024
                                // set and bits 1 and 2 both clear. The current card (selectedCard)
                                // is always taken, whatever its flags.
                                if (cardTable[attrTable[record + 1] >> 8][13] == cardGroup && (((attrTable[record] & 1) != 1 && (attrTable[record] & 2) != 2) && (attrTable[record] & 1024) == 1024 || card == selectedCard)) {
                                    cardOrder[dealt] = card;
                                    if (cardRow == -1) {
                                        // take the next slot not used yet
                                        while (true) {
                                            // Walks nextSlot around the group's slot count
                                            // (groupIds[slotGroup][16]) and wraps it to 0. It then
                                            // repeats until animId + nextSlot differs from every slot
                                            // already given to earlier cards. If the group has
                                            // fewer distinct slots than there are cards, this loop
                                            // never ends.
                                            nextSlot = nextSlot + 1 >= groupIds[slotGroup][16] ? 0 : nextSlot + 1;
                                            int candidate = animations[currentChapter].animId + nextSlot;
                                            boolean slotTaken = false;
                                            int earlier = 0;
                                            while (true) {
                                                if (earlier < dealt) {
                                                    if (candidate == cardSlots[earlier]) {
                                                        slotTaken = true;
                                                        break;
                                                    }
                                                    earlier++;
                                                } else {
                                                    break;
                                                }
                                            }
                                            if (!slotTaken) {
                                                cardSlots[dealt] = animations[currentChapter].animId + nextSlot;
                                                break;
                                            }
                                        }
                                    } else if (isInLayoutRow(card, cardRow)) {
                                        cardSlots[dealt] = animations[currentChapter].animId + sharedSlot;
                                    } else {
                                        // Skips the slot index sharedSlot, which belongs to cards inside
                                        // row cardRow, so cards outside that row never share that
                                        // slot. After the bump, the value is wrapped back to 0 if
                                        // it has reached the group's slot count.
                                        if (nextSlot == sharedSlot) {
                                            nextSlot++;
                                        }
                                        nextSlot = nextSlot >= groupIds[slotGroup][16] ? 0 : nextSlot;
                                        cardSlots[dealt] = animations[currentChapter].animId + nextSlot;
                                        nextSlot++;
                                    }
                                    dealt++;
                                }
                                record += 12;
                            }
                        } else if (difficulty == 2) {
                            // On difficulty 2, row 4 forces the shared slot index to 3.
                            if (cardRow == 4) {
                                sharedSlot = 3;
                            }
                            int record = 48;
                            for (int card = 0; card < 62; card++) {
                                // Difficulty 2 needs both bits 1024 and 2 (1026) set, or the card
                                // must be the current one.
                                if (cardTable[attrTable[record + 1] >> 8][13] == cardGroup && ((attrTable[record] & 1026) == 1026 || selectedCard == card)) {
                                    cardOrder[dealt] = card;
                                    if (isInLayoutRow(card, cardRow)) {
                                        cardSlots[dealt] = animations[currentChapter].animId + sharedSlot;
                                    } else {
                                        if (nextSlot == sharedSlot) {
                                            nextSlot++;
                                        }
                                        nextSlot = nextSlot >= groupIds[slotGroup][16] ? 0 : nextSlot;
                                        cardSlots[dealt] = animations[currentChapter].animId + nextSlot;
                                        nextSlot++;
                                    }
                                    dealt++;
                                }
                                record += 12;
                            }
                        }
                        // shuffle the cards
                        int remaining = cardOrder.length - 1;
                        // Picks a partner index in the range pos to pos + remaining - 1, and remaining drops
                        // by one each pass, so the partner never runs past the last element. The
                        // last element is never chosen as a partner in the first pass because remaining
                        // starts at length - 1. A one-card array skips the loop; a two-card array
                        // has remaining == 1, so the modulo is always 0 and nothing moves.
                        for (int pos = 0; pos < cardOrder.length - 1; pos++) {
                            // With remaining == 0 this modulo would throw, but the loop bound keeps remaining
                            // at 1 or more here. The source is wall-clock time, so several passes
                            // inside the same millisecond all take the same offset.
                            int shuffleOffset = (int) (System.currentTimeMillis() % remaining);
                            int heldCard = cardOrder[pos];
                            int heldSlot = cardSlots[pos];
                            cardOrder[pos] = cardOrder[pos + shuffleOffset];
                            cardSlots[pos] = cardSlots[pos + shuffleOffset];
                            cardOrder[pos + shuffleOffset] = heldCard;
                            cardSlots[pos + shuffleOffset] = heldSlot;
                            remaining--;
                        }
                        // the current card goes first
                        int currentCard = selectedCard;
                        int search = 0;
                        while (true) {
                            if (search < cardOrder.length) {
                                if (cardOrder[search] == currentCard) {
                                    int firstCard = cardOrder[0];
                                    int firstSlot = cardSlots[0];
                                    cardOrder[0] = cardOrder[search];
                                    cardOrder[search] = firstCard;
                                    cardSlots[0] = cardSlots[search];
                                    cardSlots[search] = firstSlot;
                                    break;
                                } else {
                                    search++;
                                }
                            } else {
                                break;
                            }
                        }
                        // When the first two cards share a slot, card 1 is swapped with a card
                        // taken from index 2 up to index length - 2. With four cards, choices is 2,
                        // the offset is 1 or 2, and the swap partner is index 2 or 3. The swap
                        // needs at least four cards (lastIndex > 1 means length 3 or more, and length 3
                        // gives choices == 1, so the offset is always 1 and index 2 is used).
                        int lastIndex = cardOrder.length - 1;
                        if (lastIndex > 1 && cardSlots[0] == cardSlots[1]) {
                            int choices = lastIndex - 1;
                            int partnerOffset = ((int) (System.currentTimeMillis() % choices)) + 1;
                            int secondCard = cardOrder[1];
                            int secondSlot = cardSlots[1];
                            cardOrder[1] = cardOrder[partnerOffset + 1];
                            cardSlots[1] = cardSlots[partnerOffset + 1];
                            cardOrder[partnerOffset + 1] = secondCard;
                            cardSlots[partnerOffset + 1] = secondSlot;
                        }
                        currentCardPos = 1;
                        refreshRoute(state);
                        setCell(stackScreens[state], 2, cardTable[attrTable[((cardOrder[currentCardPos] + 3 + 1) * 12) + 1] >> 8][1]);
                        setCell(stackScreens[state], 1, cardTable[attrTable[((selectedCard + 3 + 1) * 12) + 1] >> 8][1]);
                        initFade(5000, 120);
                        setCellRect(6, 0, 0, 0, 0, 0);
                        setCellRect(6, 1, 60, 2, 120, 7);
                        exitRequested = false;
                        handleCommand(38, 0);
                        commandState = -1;
                        startBlink(false);
                        break;
                    case 2:
                        selectCell(animations[currentChapter].getStat(10), 0);
                        // Waits while the view origin still holds the value computeOffset leaves
                        // for a full redraw, so no comparison step is taken before the map is drawn.
                        if (drawnOriginCol == (-backgroundWidth) / tileWidths[currentChapter]) {
                            if (drawnOriginRow == (-backgroundHeight) / tileHeights[currentChapter]) {
                                return;
                            }
                        }
                        // Each tick compares one tile, in row-major order over columns * layerRows
                        // tiles. Once the index passes the last tile, share becomes -1 and the round
                        // is scored.
                        int tile = compareTileIndex;
                        compareTileIndex = tile + 1;
                        int tileCount = columns[currentChapter] * layerRows[currentChapter];
                        int share;
                        if (tile >= tileCount) {
                            share = -1;
                        } else {
                            // compare one tile with its partner one block of columns to the right
                            int matches = 0;
                            int color = -38400;
                            int col = tile % columns[currentChapter];
                            int row = (tile - col) / columns[currentChapter];
                            // The right-hand block sits columns[currentChapter] columns further
                            // on, so each tileMap row must be at least twice that wide. A matching
                            // tile is drawn in green and a mismatch in orange.
                            if (tileMap[currentChapter][row][col] == tileMap[currentChapter][row][col + columns[currentChapter]]) {
                                matches++;
                                color = -16711936;
                            }
                            fillHorizontalLines(color, (columns[currentChapter] + col) * tileWidths[currentChapter], row * tileHeights[currentChapter], tileWidths[currentChapter], tileHeights[currentChapter], 2, bufferGraphics);
                            // Each match adds a share of 100 with integer division. On a 4 x 4
                            // block, for example, each match adds 100 / 16 = 6, so a full match
                            // gives 96, which is exactly the threshold tested below.
                            share = matches * 100 / tileCount;
                        }
                        if (share == -1) {
                            // puzzleSolved is set when the summed score reaches 96. A mismatch
                            // between that result and answeredMatch leads to the fail path (state 4).
                            // Otherwise the outcome is a win, the end of the deck, or the next
                            // card.
                            boolean passed = compareScore >= 96;
                            if (passed) {
                                puzzleSolved = true;
                            }
                            if (passed != answeredMatch) {
                                openCard(6913, -1, 134, -1);
                                openCard(6925, -1, 134, -1);
                                commandState = 4;
                                SoundServer.playSound(111);
                                return;
                            } else if (puzzleSolved) {
                                openCard(6917, -1, 134, -1);
                                openCard(6921, -1, 134, -1);
                                SoundServer.playSound(110);
                                setItemAndPlay(true, 520);
                                return;
                            } else if (currentCardPos >= cardOrder.length - 1) {
                                openCard(6924, -1, 134, -1);
                                openCard(6921, -1, 134, -1);
                                SoundServer.playSound(110);
                                setItemAndPlay(true, 528);
                                return;
                            } else {
                                openCard(6921, -1, 134, -1);
                                commandState = 3;
                                return;
                            }
                        }
                        compareScore += share;
                        return;
                    case 3:
                        currentCardPos++;
                        refreshRoute(state);
                        int layer = stackScreens[state];
                        dirtyCells[layer] = dirtyCells[layer] | 8;
                        int sameLayer = stackScreens[state];
                        dirtyCells[sameLayer] = dirtyCells[sameLayer] | 4;
                        initFade(5000, 120);
                        setCellRect(6, 0, 0, 0, 0, 0);
                        setCellRect(6, 1, 60, 2, 120, 7);
                        resetFade();
                        exitRequested = false;
                        compareScore = 0;
                        compareTileIndex = 0;
                        commandState = -1;
                        break;
                    case 4:
                        System.out.println("failllllllllllMatchingggggggggggggg");
                        // Copies 14 shorts from offset 28 of cardTemplates into the record for
                        // cardCount in cardStack. cardCount * 14 + 14 must fit in cardStack.
                        System.arraycopy(cardTemplates, 28, cardStack, cardCount * 14, 14);
                        pushState(11);
                        return;
                }
                if (!stepFade() && !exitRequested) {
                    startBlink(true);
                    exitRequested = true;
                } else {
                    screenRedrawFlags[5] = screenRedrawFlags[5] | 1;
                }
                updateState();
                checkArrowInput();
                tickBlink();
                updateHitTargets();
                updateScripts();
                if (animationTable[5][0] == 0) {
                    animationTable[5][0] = 2;
                    animationTable[5][1] = 15;
                }
                break;
            case 3:
                updateArrowSlots();
                if (layer10Shown) {
                    renderLayer(10, 0, 0);
                    paintBars();
                }
                updateSceneInput();
                renderMap(true);
                if (blinkEnabled) {
                    fillHorizontalLines(blinkColor, blinkOn ? 0 : tileWidths[currentChapter] << 2, blinkStep, tileWidths[currentChapter] << 2, tileHeights[currentChapter] << 2, 3, bufferGraphics);
                }
                renderLayer(stackScreens[state], 0, 0);
                int markerY = 70;
                activeGraphics.setClip(0, 0, 240, 380);
                // Draws one marker per card still to come, stacked 8 pixels apart starting at y =
                // 70.
                for (int marker = 0; marker < cardOrder.length - currentCardPos; marker++) {
                    hudSprites[6].paintFrame(activeGraphics, 14, markerY, 236, 0, 0, 0);
                    markerY += 8;
                }
                loadCellRect(6, 0);
                setCellRect(6, 0, anchorBounds[0], anchorBounds[1], anchorBounds[2], anchorBounds[3]);
                renderLayer(6, 16, 278);
                int imageX = 12;
                int blockCount = layerColumns[currentChapter] / columns[currentChapter];
                int blockWidth = columns[currentChapter] * tileWidths[currentChapter];
                int blockHeight = layerRows[currentChapter] * tileHeights[currentChapter];
                int clipX = 12;
                // Draws the background once per block of columns, each clipped to one block's
                // width. Each copy sits 24 pixels to the right of the last, and the clip starts at
                // the end of the previous block.
                for (int block = 0; block < blockCount; block++) {
                    activeGraphics.setClip(clipX, 123, blockWidth, blockHeight);
                    activeGraphics.drawImage(background, imageX, 123, Graphics.TOP | Graphics.LEFT);
                    imageX += 24;
                    clipX = imageX + blockWidth;
                }
                drawObjects(0);
                break;
            case 4:
                confirmShown = false;
                break;
            case 5:
                if (!blinkLoop) {
                    blinkLoop = true;
                }
                setCamera(0, 43, 240, 256);
                if (scrollEnd == -1) {
                    scrollStart = 0;
                    scrollEnd = mapPixelWidth;
                }
                resetNodes();
                relayoutNodes();
                startScroll(animations[currentChapter].getStat(4), animations[currentChapter].getStat(5));
                flags = (flags & 61440) | animations[currentChapter].getStat(6);
                unlockInput();
                showCell(11, 13);
                showCell(11, 14);
                setCell(11, 14, -1);
                setCell(11, 4, animations[currentChapter].getStat(7));
                setCellFlag(11, 4, 0);
                if (currentLayer != animations[currentChapter].getStat(7)) {
                    currentLayer = animations[currentChapter].getStat(7);
                }
                screenRedrawFlags[11] = screenRedrawFlags[11] | 1;
                applyMenuSelection(6919, 5, animations[currentChapter].getStat(8), animations[currentChapter].getStat(9));
                selectCell(animations[currentChapter].getStat(10), animations[currentChapter].getStat(11));
                setPage(0, 0);
                lockInput();
                screenRedrawFlags[6] = screenRedrawFlags[6] | 1;
                computeOffset();
                if (chapterMusicPending && animations[currentChapter].getStat(12) != -1) {
                    System.out.println("PLAY_SOUND_LOOPED 4444444");
                    SoundServer.stopAll();
                    SoundServer.playSoundLooped(animations[currentChapter].getStat(12), -1);
                    chapterMusicPending = false;
                }
                checkConditions(exitConditions, -1, -1);
                break;
        }
    }


    /**
     * Values above 1 are halved; 0 and 1 pass through unchanged. For example, an input of 9 gives
     * 4.
     */
    private static void shiftActorsX(int change) {
        int step;
        if (change <= 1) {
            step = change;
        } else {
            step = change >> 1;
        }
        if (currentStage == 3) {
            Sprite2 actor = actorTable[currentChapter][7];
            int attr = actor.getAttribute(2);
            // Limits the change so that actor 7's attribute 2 stays within 30..160. The same delta
            // is then added to actors 17 to 21 without clamping them, so they keep their offset
            // from actor 7. For example, with attr 150 and step = 20, the delta is 10.
            int delta = clamp(step + attr, 30, 160) - attr;

            actor.setAttribute(2, attr + delta);
            Sprite2 actor2 = actorTable[currentChapter][17];
            actor2.setAttribute(2, actor2.getAttribute(2) + delta);
            Sprite2 actor3 = actorTable[currentChapter][18];
            actor3.setAttribute(2, actor3.getAttribute(2) + delta);
            Sprite2 actor4 = actorTable[currentChapter][19];
            actor4.setAttribute(2, actor4.getAttribute(2) + delta);
            Sprite2 actor5 = actorTable[currentChapter][21];
            actor5.setAttribute(2, actor5.getAttribute(2) + delta);
            Sprite2 actor6 = actorTable[currentChapter][20];
            actor6.setAttribute(2, actor6.getAttribute(2) + delta);
        }
    }

    protected final void pointerPressed(int x, int y) {

        resetKeys();
        if ((screenStates[stateTop] & ~Integer.MIN_VALUE) == 6 && !mainMenuPainted) {
            resetKeys();
            return;
        }
        if (confirmArmed) {
            return;
        }

        // Screen coordinates are halved to match the layout of buttonBoxes, so the boxes cover the
        // screen at twice their listed size.
        int logicalY = y >> 1;
        int logicalX = x >> 1;

        boolean hit = false;

        if (!scriptRunning) {
            for (int i = 0; i < buttonBoxes.length; i++) {
                if (pointInRect(logicalX, logicalY, buttonBoxes[i], 0)) {
                    if (i < 7) {
                        pressedKey = i;
                        System.out.println("pressVirtualKeys " + pressedKey);
                        // Virtual key 0 only sets its bit while leftSoftKeyItem is non-zero. The key's bit
                        // goes into both the pressed and held masks.
                        if (i != 0 || leftSoftKeyItem != 0) {
                            int key = keyToBit(buttonKeyCodes[i]);
                            pendingPressedKeys |= key;
                            heldKeys |= key;
                        }
                    }
                    hit = true;
                    break;
                }
            }
        } else {
            System.out.println("pressVirtualKeys m_IsReadyToPop");
        }
        // A touch on a virtual key is not passed on as a pointer gesture.
        if (hit) return;

        // 记录按下位置
        pointerState = 1;
        pointerX = x;
        pointerY = y;
        releaseX = -1;
        releaseY = -1;
        InputHandler.onPointerPressed(pointerX, pointerY);

        // 简单手势：双击
        if (gestureState == 2 && System.currentTimeMillis() - lastTapTime <= 500) {
            gestureState = 3; // 双击待确认
            doubleTapX = pointerX;
            doubleTapY = pointerY;
        } else {
            if (gestureState == 4) {
                resetGesture();
            }
            gestureState = 1; // 单击开始
        }
        lastTapTime = System.currentTimeMillis();
    }

    protected final void pointerReleased(int x, int y) {

        resetKeys();
        if ((screenStates[stateTop] & ~Integer.MIN_VALUE) == 6 && !mainMenuPainted) {
            resetKeys();
            return;
        }
        if (confirmArmed) {
            return;
        }

        int logicalY = y >> 1;
        int logicalX = x >> 1;

        boolean hit = false;

        if (!scriptRunning) {
            if (pressedKey >= 0) {
                // On release, the held key's bit is moved from the held mask to the released mask.
                // This uses the key recorded at press time, not the release position.
                if (pressedKey != 0 || leftSoftKeyItem != 0) {
                    int bit = keyToBit(buttonKeyCodes[pressedKey]);
                    pendingReleasedKeys |= bit;
                    heldKeys &= ~bit;
                }
                pressedKey = -1;
            }
            // A release over the last virtual box is swallowed and does not count as a pointer
            // release.
            if (pointInRect(logicalX, logicalY, buttonBoxes[6], 0)) {
                hit = true;
            }
        } else {
            System.out.println("pressVirtualKeys m_IsReadyToPop");
        }
        if (hit) {
            return;
        }

        pointerState = 2;
        // Reports the previous press or drag position, before pointerX and pointerY are replaced by
        // the release point.
        InputHandler.onPointerReleased(pointerX, pointerY);

        cameraLeftUsed = false;
        cameraRightUsed = false;
        cameraUpUsed = false;
        cameraDownUsed = false;

        pointerX = x;
        pointerY = y;
        releaseX = x;
        releaseY = y;

        if (gestureState == 3) {
            gestureState = 4; // 双击
        } else {
            gestureState = 2; // 单击确认
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (confirmArmed) {
            return;
        }
        // Passes the previous position, not the new x and y, because the fields are updated only
        // after this call.
        InputHandler.onPointerDragged(pointerX, pointerY);
        pointerState = 3;
        pointerX = x;
        pointerY = y;
        releaseX = -1;
        releaseY = -1;
    }

    private static boolean isTapInBox(int x, int y, int w, int h) {
        return isPointerInBox(x, y, w, h, true);
    }

    /**
     * Unlike the tap check, this tests the stored release point, applies no time limit, and clears
     * that point on a hit.
     */
    private static boolean tapReleasedInBox(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return false;
        }
        if (releaseX > x && releaseY > y && releaseX < (x + w) && releaseY < (y + h)) {
            clearReleasePoint();
            return true;
        }
        return false;
    }

    /**
     * Matches only after a release, and only strictly inside the box, so edges do not count. Taps
     * less than 100 ms after the last one that was consumed are ignored. When consume is true the tap
     * is consumed, and later checks in the same frame fail.
     */
    private static boolean isPointerInBox(int x, int y, int w, int h, boolean consume) {
        if (w <= 0 || h <= 0) {
            return false;
        }
        if (pointerState == 2 && pointerX > x && pointerY > y && pointerX < (x + w) && pointerY < (y + h)) {
            if (System.currentTimeMillis() - lastTapConsumedTime < 100) {
                return false;
            }
            if (consume) {
                lastTapConsumedTime = System.currentTimeMillis();
                clearPointerDown();
            }
            return true;
        }
        return false;
    }

    private static boolean isDraggedInBox(int x, int y, int w, int h) {
        return (pointerState == 3 && pointerX > x && pointerY > y && pointerX < x + w && pointerY < y + h);
    }

    private static boolean isPointerDownInBox(int x, int y, int w, int h) {
        return (pointerState == 1 || pointerState == 3) && pointerX > x && pointerY > y && pointerX < (x + w) && pointerY < (y + h);
    }

    /**
     * Does not clear the release point, so it can match again until something else resets the
     * pointer state.
     */
    private static boolean isReleasedInBox(int x, int y, int w, int h) {
        System.out.println("pointerIsReleasedInBox starting w " + w + " h " + h + "released_x " + releaseX + "released_y " + releaseY);
        if (pointerState == 2 && releaseX > x && releaseY > y && releaseX < (x + w) && releaseY < (y + h)) {
            System.out.println("pointerIsReleasedInBox aaaaaaaaaaaaa");
            return true;
        }
        return false;
    }

    private static void resetGesture() {
        gestureState = 0;
        cameraLeftUsed = false;
        cameraRightUsed = false;
        cameraUpUsed = false;
        cameraDownUsed = false;
    }

    /**
     * Leaves releaseX and releaseY alone, so tapReleasedInBox can still match after a tap has been
     * consumed.
     */
    private static void clearPointerDown() {
        pointerState = 0;
        pointerX = -1;
        pointerY = -1;
    }

    private static void clearReleasePoint() {
        pointerState = 0;
        releaseX = -1;
        releaseY = -1;
    }


    protected final void keyPressed(int keyCode) {
        if(keyCode == '*') {
            entityUpdatesEnabled = !entityUpdatesEnabled;
        }

        if((keyCode == -5 || keyCode == -1 || keyCode == -2 || keyCode == -3 || keyCode == -4)) {
            System.out.println(" CURRENT_STATE() ");
            // In state 2, a key event is dropped while the pointer is down in the full 240 by 400
            // area.
            if ((screenStates[stateTop] & 0x7fffffff) == 2 && isPointerDownInBox(0, 0, 240, 400)) {
                return;
            }
            pressCount++;
            System.out.println(" keyPressed " + keyCode);
            // In state 6, key input is discarded, and all key state cleared, until the menu has
            // loaded.
            if((screenStates[stateTop] & 0x7fffffff) == 6 && mainMenuPainted == false) {
                resetKeys();
                return;
            }
            if( (screenStates[stateTop] & 0x7fffffff) == 10) {
                // In state 10, the centre and 5 keys are ignored, so they cannot also act as a
                // select there.
                if(keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    return;
                }
            }

            if(confirmArmed) {
                return;
            }

            int keyBit = keyToBit(keyCode);
            // The pressed bit is kept in two places: pendingPressedKeys accumulates presses, while
            // heldKeys holds only the keys that are down right now.
            pendingPressedKeys |= keyBit;
            heldKeys |= keyBit;

            System.out.println(" 111m_current_keys_state " + heldKeys);
            return;
        }
    }

    protected final void keyReleased(int keyCode) {
        if((keyCode == -5 || keyCode == -1 || keyCode == -2 || keyCode == -3 || keyCode == -4)) {
            if((screenStates[stateTop] & 0x7fffffff) == 2 && isPointerDownInBox(0, 0, 240, 400)) {
                return;
            }
            releaseCount++;
            System.out.println("KeyReleased " + keyCode);
            if( (screenStates[stateTop] & 0x7fffffff) == 10) {
                if(keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    return;
                }
            }
            if((screenStates[stateTop] & 0x7fffffff) == 6 && mainMenuPainted == false) {
                resetKeys();
                return;
            }

            if(confirmArmed) {
                return;
            }

            int keyBit = keyToBit(keyCode);
            pendingReleasedKeys |= keyBit;
            // The bit is added to the release accumulator and cleared from the held-key mask, so a
            // key held across frames still records its release.
            heldKeys &= ~keyBit;
        }
    }

    private static boolean isKeyReleased(int mask) {
        if ((frameHeldKeys & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isKeyPressed(int mask) {
        if ((framePressedKeys & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void resetKeys() {
        framePressedKeys = 0;
        frameHeldKeys = 0;
        heldKeys = 0;
        pendingPressedKeys = 0;
        pendingReleasedKeys = 0;
    }

    // Maps a key code (or its game action) to a key-state bit.
    private int keyToBit(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Digit keys '0' to '9' map to bits 0 to 9, e.g. '3' gives 8.
            return 1 << keyCode - Canvas.KEY_NUM0;
        } else if (keyCode == -1) {
            return 1024;
        } else if (keyCode == -3) {
            return 2048;
        } else if (keyCode == -2) {
            return 4096;
        } else if (keyCode == -4) {
            return 8192;
        } else if (keyCode == -5) {
            return 262144;
        } else if (keyCode == '*') {
            return 32768;
        } else if (keyCode == '#') {
            return 16384;
        } else if (keyCode == -6) {
            return 131072;
        } else if (keyCode == -7) {
            return 65536;
        } else if (keyCode == 6) {
            return 131072;
        } else if (keyCode == 7) {
            return 65536;
        } else {
            int gameAction;
            // Unknown codes are tried as a game action; when there is none, the raw code is
            // checked as '#' or '*', and anything else gives 0.
            if ((gameAction = this.getGameAction(keyCode)) != 0) {
                keyCode = gameAction;
            }

            if (keyCode == Canvas.UP) {
                return 1024;
            } else if (keyCode == Canvas.LEFT) {
                return 2048;
            } else if (keyCode == Canvas.DOWN) {
                return 4096;
            } else if (keyCode == Canvas.RIGHT) {
                return 8192;
            } else if (keyCode == Canvas.FIRE) {
                return 262144;
            } else if (keyCode == '#') {
                return 16384;
            } else {
                return keyCode == '*' ? 32768 : 0;
            }
        }
    }

    private static boolean pointInRect(int x, int y, int[] rect, int extra) {
        if (x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3]) {
            return true;
        }
        return false;
    }

    private static DataInputStream openResource(String name) {
        return new DataInputStream("".getClass().getResourceAsStream("/" + name));
    }

    private static void loadIndex() {
        try {
            DataInputStream stream;
            // The first byte of info.bar is the number of data files, next comes an int count of
            // entries, and then one packed int for each entry.
            pageData = new byte[(stream = openResource("info.bar")).readUnsignedByte()][][];
            resourceOffsets = new int[(blockIds = new byte[stream.readInt()]).length];

            for(int entry = 0; entry < blockIds.length; ++entry) {
                int packed = stream.readInt();
                // Each index int packs the data file number in bits 24 to 30 and the entry
                // position within that file in its low 24 bits; e.g. 0x03000005 is entry 5 of file
                // 3.
                blockIds[entry] = (byte)(packed >> 24 & 127);
                resourceOffsets[entry] = packed & 16777215;
            }

            stream.close();
        } catch (Exception ex) {
            ;
        }

    }

    private static DataInputStream openPageStream(int page) {
        String padded;
        // Zero-pads the page number to three digits, e.g. 7 gives "007" and 42 gives "042", so the
        // file name is "data007.bar"; numbers above 999 keep only their last three digits.
        String digits = (padded = "00" + page).substring(padded.length() - 3, padded.length());
        return openResource("data" + digits + ".bar");
    }

    private static DataInputStream openChunkStream(int entry) {
        return new DataInputStream(new ByteArrayInputStream(readChunk(entry)));
    }

    // Reads one entry, from the cached page if loaded, else from its data file.
    public static byte[] readChunk(int entry) {
        byte blockId = blockIds[entry];
        int resOffset = resourceOffsets[entry];
        byte[] data = null;

        // When the page is not cached, only the one entry is read from its file and nothing is
        // stored.
        if (pageData[blockId] == null) {
            DataInputStream stream = openPageStream(blockId);
            try {

                // Each data file starts with an int entry count, which is not needed when reading
                // a single entry.
                stream.readInt();

                // Entries in a data file are stored one after another, each as an int length
                // followed by that many bytes; this skips resOffset of them to reach the wanted
                // one.
                while(--resOffset >= 0) {
                    stream.skipBytes(stream.readInt());
                }

                data = new byte[stream.readInt()];
                stream.readFully(data);
                stream.close();
            } catch (Exception ex) {
                ;
            }
        } else {
            data = pageData[blockId][resOffset];
        }

        return data;
    }

    private static void loadPages(int page) {
        if (pageData[page] == null) {
            DataInputStream stream = openPageStream(page);

            try {
                pageData[page] = new byte[stream.readInt()][];

                for(int entry = 0; entry < pageData[page].length; ++entry) {
                    pageData[page][entry] = new byte[stream.readInt()];
                    stream.readFully(pageData[page][entry]);
                }

                stream.close();
            } catch (Exception ex) {
                ;
            }
        }
    }

    private static byte[] getTileData(int id) {
        // The high bits pick the tile set and the low 8 bits pick the tile inside it, e.g. 0x0203
        // is tile 3 of set 2.
        return chunkCache[id >> 8][id & 255];
    }


    /**
     * Sets every entry of values to value, narrowed to a short.
     */
    private static void clearShorts(short[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) value;
        }
    }

    /**
     * Limits value to min..max. When min is above max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Sets the view rectangle on screen: x and y are the top-left corner, w and h its size. The
     * clip rectangle used by clipTo mode 1 is set to the same rectangle.
     */
    private static void setCamera(int x, int y, int w, int h) {
        viewScreenX = x;
        viewScreenY = y;
        viewWidth = w;
        viewHeight = h;
        viewClipX = x;
        viewClipY = y;
        viewClipWidth = w;
        viewClipHeight = h;
    }

    /**
     * Keeps the camera centre, the cursor position and the low 12 bits of flags of the state in
     * stack slot 'slot' in stateSnapshots[slot], so restoreState can put them back when the state is
     * resumed. Phase 1 of states 1 and 2 sets the row to -1 again.
     */
    private static void saveState(int slot) {
        stateSnapshots[slot][0] = viewCenterX;
        stateSnapshots[slot][1] = viewCenterY;
        stateSnapshots[slot][2] = cursorWorldX;
        stateSnapshots[slot][3] = cursorWorldY;
        // The 0xf000 bits are kept by the state itself, as in "flags = stateSnapshots[1][4] | flags
        // & 0xf000".
        stateSnapshots[slot][4] = flags & 0xfff;
    }

    /**
     * Puts back what saveState stored for slot. The camera centre is never 0 or less once saved, so
     * -1 (cleared on leaving the state) and 0 (nothing saved since start) both mean there is
     * nothing to restore.
     */
    private static void restoreState(int slot) {
        if (stateSnapshots[slot][0] <= 0) {
            return;
        }
        beginScroll(stateSnapshots[slot][2], stateSnapshots[slot][3]);
        updateCamera(stateSnapshots[slot][0], stateSnapshots[slot][1]);
        flags = stateSnapshots[slot][4] | flags & 0xf000;
    }

    /**
     * Held-key test: heldKeys holds the keys that are down right now.
     */
    private static boolean isKeyHeld(int mask) {
        if ((heldKeys & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when entry 'pair' of cardTable row 'row' has a non-zero state (1 or 2, found). The
     * state is the low byte of the first short of the pair, as readFlag reads it.
     */
    private static boolean isFlagged(int row, int pair) {
        return readFlag(row << 8 | pair) != 0;
    }

    /**
     * Adds bit to the attribute-4 draw mask (spriteDrawMask) used by drawSprites. The credits scene
     * (location 0) uses it to draw its bit-16 objects whatever the hotspot marker option says.
     */
    private static void addDrawMaskBits(int bit) {
        spriteDrawMask |= bit;
    }

    /**
     * Sets the flag that makes stage 6, when it is resumed, put all its objects back to state 6
     * (state 2 phase 5). Script op 161 sets it and the lab (stage 5) clears it on resume. The
     * second argument is not used.
     */
    private static void setHubReset(boolean resetHub, boolean unused) {
        resetObjectsOnResume = resetHub;
    }

    /**
     * Dims the view behind the objects of group 'row' of a zoomed sub-area; the callers then draw
     * the group's objects on top with drawSprites. The row itself is not needed for the dimming.
     */
    private static void dimView(int row) {
        fillHorizontalLines(0, viewScreenX, viewScreenY, viewWidth, viewHeight, 2, activeGraphics);
    }

    /**
     * Opens the speech panel (state 0) with text textId. Writes state 0's parameter block (five
     * big-endian ints: text id, options, person, panel width, portrait animation) at the start of
     * the next state's block and pushes state 0. The panel is always 232 pixels wide, so it is
     * centred with 4 pixels free at each side.
     */
    private static void showSpeech(int textId, int options, int person, int anim) {
        dataPos = stateParamOffsets[stateTop + 1];
        writeBigEndianInt(stateParams, dataPos, textId);
        dataPos += 4;
        writeBigEndianInt(stateParams, dataPos, options);
        dataPos += 4;
        writeBigEndianInt(stateParams, dataPos, person);
        dataPos += 4;
        writeBigEndianInt(stateParams, dataPos, 232);
        dataPos += 4;
        writeBigEndianInt(stateParams, dataPos, anim);
        dataPos += 4;
        pushState(0);
    }

    /**
     * Width of a speaker portrait. Portraits are 80 pixels wide for every person: a left portrait
     * (drawn mirrored at x 80) covers 0..80, a right one 160..240 and a centred one 80..160, which
     * is where the panel's pointer tail is put (tailX 80, 160 and 120).
     */
    private static int getPortraitWidth(int person) {
        return 80;
    }

    /**
     * Top of a speaker portrait, the same for every person: 24 pixels below the bottom of the
     * speech panel (y 91, 48 high), so the pointer tail at getPortraitY(0) - 24 hangs from the
     * panel's bottom edge.
     */
    private static int getPortraitY(int person) {
        return 91 + 48 + 24;
    }

    /**
     * Number of lines of the current speech text, counted the way drawWrappedText does: every CR
     * or LF byte ends a line and the end of the text ends the last one. No text gives 0.
     */
    private static int countTextLines() {
        if (speechTextId < 0) {
            return 0;
        }
        byte[] text = getTileData(speechTextId);
        int lines = 1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == 10 || text[i] == 13) {
                lines++;
            }
        }
        return lines;
    }

    /**
     * True while the speech panel has more to show: lines after the current page, or an older
     * round below the one shown (rounds are shown from actionQueue[currentRound - 1] downwards).
     */
    private static boolean canAdvance() {
        return firstShownLine + pageSteps[pageStepIndex] < countTextLines() || currentRound > 1;
    }

    /**
     * Moves the speech panel one page on. Within the text, firstShownLine (the first line shown) moves
     * by the page's line count and that step is remembered in pageSteps for going back; after
     * the last page it goes to the next older round, from its first page. Returns false when
     * there is nothing left.
     */
    private static boolean tryAdvance() {
        if (firstShownLine + pageSteps[pageStepIndex] < countTextLines()) {
            byte step = pageSteps[pageStepIndex];
            firstShownLine += step;
            if (pageStepIndex < pageSteps.length - 1) {
                pageStepIndex++;
            }
            pageSteps[pageStepIndex] = step;
            return true;
        }
        if (currentRound > 1) {
            currentRound--;
            firstShownLine = 0;
            pageStepIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Sets up the speech panel for the current page: the text of the current round, the panel
     * rectangle (y 91, 48 high, the band of the two arrow boxes), and the page arrows. The left
     * pair (frames 22/23 of the HUD arrows) exists only while there is a page to go back to, the
     * right pair (24/25) only while canAdvance is true; phase 2 swaps each pair between its normal
     * and hover sprite. With reveal the text is typed out again from the page start at 40
     * characters a second, otherwise it is shown whole at once.
     */
    private static void showSpeechPage(boolean reveal) {
        speechTextId = currentRound > 0 ? actionQueue[currentRound - 1] : -1;
        panelY = 91;
        speechPanelHeight = 48;
        if (firstShownLine != 0 || currentRound < roundCount) {
            if (speechBackArrow == -1) {
                speechBackArrow = createArrowSprite(22);
                speechBackArrowPressed = createArrowSprite(23);
            }
        } else if (speechBackArrow != -1) {
            markSpriteDone(speechBackArrow);
            clearSpriteHold(speechBackArrow);
            speechBackArrow = -1;
            markSpriteDone(speechBackArrowPressed);
            clearSpriteHold(speechBackArrowPressed);
            speechBackArrowPressed = -1;
        }
        if (canAdvance()) {
            if (speechNextArrow == -1) {
                speechNextArrow = createArrowSprite(24);
                speechNextArrowPressed = createArrowSprite(25);
            }
        } else if (speechNextArrow != -1) {
            markSpriteDone(speechNextArrow);
            clearSpriteHold(speechNextArrow);
            speechNextArrow = -1;
            markSpriteDone(speechNextArrowPressed);
            clearSpriteHold(speechNextArrowPressed);
            speechNextArrowPressed = -1;
        }
        if (reveal) {
            resetCombo(40);
        } else {
            revealTicks = -1;
        }
        dirtyFlags |= 0xf;
    }


    /**
     * Pending script action 0 waits on this: the speech bubble (state 0) has been closed, i.e. it
     * is no longer the state on top of the stack. Scripts also run inside state 0, so this stays
     * false until the bubble is popped.
     */
    private static boolean isDialogClosed() {
        return (screenStates[stateTop] & 0x7fffffff) != 0;
    }

    /**
     * Sets the cursor/camera control mode, the low four bits of flags that updateState switches
     * on (1 = no input-driven movement, 2 = keys and pointer move the cursor, ...). All other
     * bits are kept, as in onStateChange.
     */
    private static void setCameraMode(int mode) {
        flags = flags & 0xFFFFFFF0 | mode;
    }

    /**
     * Opens the sub-area (state 1) for an object group. The hotspot object objectId becomes the
     * subAreaHotspot that the close-up state uses for its bounds; state 1 reads the group as one
     * big-endian int from its parameter block and clears subAreaHotspot again when it is left.
     */
    private static void openSubArea(int objectId, int group) {
        subAreaHotspot = Sprite2.indexById(objectId);
        dataPos = stateParamOffsets[stateTop + 1];
        writeBigEndianInt(stateParams, dataPos, group);
        dataPos += 4;
        pushState(1);
    }

    /**
     * Opens the in-game menu card, with the same row variant that resuming the application picks:
     * 12 during an interrogation, 23 in location 1, 22 otherwise.
     */
    private static void openMenu() {
        if (pendingTarget != -1) {
            handleCommand(12, 0);
        } else if (currentStage == 1) {
            handleCommand(23, 0);
        } else {
            handleCommand(22, 0);
        }
    }

    /**
     * Stores the scores (section 3: ratingCounters, the last scores and the best scores) and writes
     * the record store.
     */
    private static void saveScores() {
        writeSection(3);
        saveRecord();
    }


    /**
     * Reads a table of rows: an int row count, then each row in readShortArray's layout (an int
     * count and count * bias shorts). A header error returns null, like readShortArray.
     */
    private static short[][] readShortArrays(DataInputStream in, int bias) {
        try {
            final int rows = in.readInt();
            final short a[][] = new short[rows][];

            for (int i = 0; i < rows; i++) {
                a[i] = readShortArray(in, bias);
            }

            return a;

        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Drops the current chapter's player layer when its scene root names no sprite or no map, so
     * the setup phase falls back to a view-sized map.
     */
    private static void clearPlayerLayer() {
        if (sprites[currentChapter] != null) {
            sprites[currentChapter].release();
            sprites[currentChapter] = null;
        }
        tileMap[currentChapter] = null;
        columns[currentChapter] = 0;
        layerRows[currentChapter] = 0;
        layerColumns[currentChapter] = 0;
    }

    /**
     * Boot load step 3. The load queue shows no work for this step.
     */
    private static void initLevel() {
    }

    /**
     * Boot load step 12, run before the HUD sprites are loaded by the steps 5. The load queue
     * shows no work for it.
     */
    private static void setupHud() {
    }

    /**
     * Part of load step 17. The load queue shows no work for it.
     */
    private static void resetScene(int layer) {
    }

    /**
     * Part of load step 17. The load queue shows no work for it.
     */
    private static void resetStage() {
    }

    /**
     * Part of load step 17: the tool selector's list is built from the tools owned, so a new game
     * offers its own tools and none of the last game's.
     */
    private static void resetItems() {
        collectSelectableSlots();
    }

    /**
     * Part of load step 17. The load queue shows no work for it.
     */
    private static void resetBackground() {
    }

    /**
     * Load step 19, queued only by a location load, after the location's scene is built: each
     * scene record gets back the state (attribute 6) kept in the location's save section.
     */
    private static void restoreSceneStates() {
        int index = 11 + currentStage;
        if (saveBuffer[index - 1] == 1) {
            int dataIndex = sumRecordLengths(index) + playedPaths[currentStage].length;
            for (int i = 0; i < recordLengths[index] - playedPaths[currentStage].length; ++i) {
                dataIndex = actorTable[currentChapter][i].readAttribute(dataIndex);
            }
        }
    }


	/**
	 * One camera axis step of the free-scroll modes. Velocity is in 1/256 pixel units: while a key
	 * of plusKeys is held it grows by accel up to maxVel, while a key of minusKeys is held it falls
	 * by accel down to -maxVel, and with neither held it slows by accel until it is 0, so
	 * isAtTarget can see the camera come to rest. The masks are held-key bits (heldKeys),
	 * diagonal digits included, e.g. 8776 = RIGHT, 3, 6 and 9.
	 */
	private static int stepCameraVelocity(int vel, int plusKeys, int minusKeys, int accel, int maxVel) {
		if ((heldKeys & plusKeys) != 0) {
			vel = Math.min(vel + accel, maxVel);
		} else if ((heldKeys & minusKeys) != 0) {
			vel = Math.max(vel - accel, -maxVel);
		} else if (vel > 0) {
			vel = Math.max(vel - accel, 0);
		} else if (vel < 0) {
			vel = Math.min(vel + accel, 0);
		}
		return vel;
	}

	/**
	 * Starts animation anim on sprite slot id as if it had already run for ticks game ticks:
	 * whole frames are skipped and the frame timer keeps what is left of the reached frame. Used to
	 * put spawned sprites out of step (ticks is below the animation's run length).
	 */
	private static void playSpriteAnim(short id, int anim, int ticks) {
		if (id < 0) {
			return;
		}
		setSpriteFrame(id, anim, 0);
		Sprite sprite = spriteImages[id];
		if (sprite == null) {
			return;
		}
		int count = sprite.getFrameCount(anim);
		int frame = 0;
		// The last frame takes whatever is left, so the loop cannot run past the animation.
		while (frame < count - 1 && ticks >= sprite.getFrameDuration(anim, frame)) {
			ticks -= sprite.getFrameDuration(anim, frame);
			frame++;
		}
		spriteAnimFrame[id] = (byte)frame;
		spriteTimer[id] = (byte)(sprite.getFrameDuration(anim, frame) - ticks);
	}

	/**
	 * Writes value as decimal text into dest for the number elements (kind 2 and 3): at least
	 * minDigits digits (zero-padded), and when separator is not '\0' a separator between groups of
	 * three digits, e.g. 12345 with ',' gives "12,345". The text starts at dest[0]; the bytes after
	 * it are set to 0.
	 */
	private static void fillTextBuffer(int value, byte[] dest, int minDigits, char separator) {
		StringBuffer digits = new StringBuffer(Integer.toString(Math.abs(value)));
		while (digits.length() < minDigits) {
			digits.insert(0, '0');
		}
		if (separator != '\0') {
			for (int i = digits.length() - 3; i > 0; i -= 3) {
				digits.insert(i, separator);
			}
		}
		if (value < 0) {
			digits.insert(0, '-');
		}
		for (int i = 0; i < dest.length; i++) {
			dest[i] = i < digits.length() ? (byte)digits.charAt(i) : 0;
		}
	}

	/**
	 * Puts the size of a frame into anchorBounds without drawing: {left, top, width, height} in
	 * pixels, relative to the paint point. anim -1 measures plain frame aframe, otherwise frame
	 * aframe of animation anim (its offset included).
	 */
	static void drawSprite(Sprite sprite, int anim, int aframe) {
		if (anim < 0) {
			sprite.getFrameBounds(anchorBounds, aframe, 0, 0, 0, 0, 0);
		} else {
			sprite.getFrameBounds(anchorBounds, anim, aframe, 0, 0, 0, 0, 0);
		}
		// getFrameBounds gives left, top, right and bottom in 8.8 fixed point.
		anchorBounds[2] = (anchorBounds[2] - anchorBounds[0]) >> 8;
		anchorBounds[3] = (anchorBounds[3] - anchorBounds[1]) >> 8;
		anchorBounds[0] >>= 8;
		anchorBounds[1] >>= 8;
	}

	/**
	 * Wraps index into min..max (both included), by any distance: with min 0 and max 4, 5 gives 0
	 * and -2 gives 3.
	 */
	private static int wrapIndex(int index, int min, int max) {
		int range = max - min + 1;
		int offset = (index - min) % range;
		if (offset < 0) {
			offset += range;
		}
		return min + offset;
	}

	/**
	 * Opens information page 22, the best scores per difficulty, with no page object.
	 */
	private static void showHighscore() {
		openInfoPage(22, 0, false);
	}

	/**
	 * Counts one finished round of the card minigame for the performance rating: a solved round in
	 * ratingCounters[9] (it counts as 100 %), a failed one in ratingCounters[10] (30 points off each).
	 */
	private static void countRound(boolean solved) {
		if (solved) {
			ratingCounters[9]++;
		} else {
			ratingCounters[10]++;
		}
	}

	/**
	 * Clears the rating counters ratingCounters[0..15] for a new game; ratingCounters[16], the difficulty
	 * just chosen, is kept.
	 */
	private static void resetRatingCounters() {
		for (int i = 0; i < 16; i++) {
			ratingCounters[i] = 0;
		}
	}

	/**
	 * Fills itemIndex with the attribute records in [startIndex, endIndex) that countCells accepts
	 * for ownerMask and classFilter, in order, and sets matchCount to their number.
	 */
	private static void collectMatching(int ownerMask, int classFilter, int startIndex, int endIndex) {
		int count = countCells(ownerMask, classFilter, startIndex, endIndex);
		int[] found = new int[count];
		int n = 0;
		// A one-record range tells whether that record matches.
		for (int i = startIndex; n < count; i++) {
			if (countCells(ownerMask, classFilter, i, i + 1) == 1) {
				found[n++] = i;
			}
		}
		itemIndex = found;
		matchCount = n;
	}

	// Reads one save section back from saveBuffer, the counterpart of writeSection: the same
	// offsets, order and encodings. A section whose written mark is not set keeps its values.
	private static void readSection(int index) {
		int offset = sumRecordLengths(index);
		short recordLength = recordLengths[index];
		int dataIndex = offset;

		if (saveBuffer[index - 1] != 1) {
			return;
		}
		if (index == 1) {
			flagMask = (short)readLittleEndianShort(saveBuffer, offset);
		} else if (index == 2) {
			currentStage = (short)readLittleEndianShort(saveBuffer, offset);
		} else if (index == 3) {
			int i;
			for(i = 0; i < ratingCounters.length; ++i) {
				ratingCounters[i] = (short)readLittleEndianShort(saveBuffer, dataIndex);
				dataIndex += 2;
			}
			for(i = 0; i < 4; ++i) {
				lastScores[i] = (short)readLittleEndianShort(saveBuffer, dataIndex);
				dataIndex += 2;
			}
			for(i = 0; i < 3; ++i) {
				for(int j = 0; j < 4; ++j) {
					bestScores[i][j] = (short)readLittleEndianShort(saveBuffer, dataIndex);
					dataIndex += 2;
				}
			}
		} else if (index == 4) {
			readBytesInto(difficultyCleared, 0, 1, offset, recordLength);
		} else if (index == 5) {
			readBytesInto(caseTable, 0, 8, offset, recordLength);
		} else if (index == 6) {
			readBytesInto(caseTable, 1, 8, offset, recordLength);
		} else if (index == 7) {
			readBytesInto(toolTable, 0, 6, offset, recordLength);
			// the tools owned change, so the tool selector's list is built again
			collectSelectableSlots();
		} else if (index == 8) {
			readBytesInto(attrTable, 2, 12, offset, 67);
			offset += 67;
			offset = readShorts(attrTable, 0, 12, offset, 134);
			readShorts(attrTable, 804, 1, offset, 72);
		} else if (index == 9) {
			for (int i = 0; i < cardTable.length; ++i) {
				if (cardTable[i] != null) {
					for(int j = 0; j < cardTable[i].length; ++j) {
						cardTable[i][j] = (short)readLittleEndianShort(saveBuffer, dataIndex);
						dataIndex += 2;
					}
				}
			}
		} else if (index >= 11 && index < 29) {
			// The scene records' states that follow go back into the objects in load step 19
			// (restoreSceneStates), once the location's scene is built.
			for (int i = 0; i < playedPaths[currentStage].length; i++) {
				playedPaths[currentStage][i] = saveBuffer[dataIndex++];
			}
		}
	}
}
