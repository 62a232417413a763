package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas and frame loop; almost all state is static, so only one live instance at a time is
 * assumed.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static GloftCSIM midlet;

    public static GameCanvas instance;

    public static Thread gameThread;
    private static Graphics screenGraphics;
    private static boolean paused = false;
    private static int frameCounter = 0;
    private static int cameraY2 = 0;
    private static int speed = 0;
    private static long lastTime = 0L;
    private static boolean active = true;

    static int currentIndex2;
    private static int dataPos;
    private static Sprite[] fonts = new Sprite[2];

    private static int cursorX2;
    private static int cursorY;
    private static int selectedIndex;
    private static int timer;

    private static boolean needsRedraw2;

    private static byte[] leftLabel;
    private static boolean dirty;
    private static String[] labelTexts = new String[16];
    private static String[] debugLines = new String[16];

    private static int[][][] grid;
    private static int cursorCol = 0;
    private static int cursorRow = 0;
    private static int hoveredIndex = -1;
    private static boolean leftHeld = false;
    private static boolean isPaused = false;

    static Image background;
    private static int[] animFrames;
    private static Graphics activeGraphics;
    private static Sprite currentPortrait;
    private static Sprite backgroundSprite;
    private static long endTime;
    private static short[] itemCounts2;

    private static Sprite[] cachedImages;
    private static int[] cachedImageIds;
    private static byte cacheIndex;
    private static short[] actionQueue;
    private static short buttonIconA;

    /**
     * When true, updateHitTargets() does nothing.
     */
    private static boolean allowCameraUpdates;
    public static int offsetX2;
    private static int offsetY;
    public static int cameraOffsetX2, cameraOffsetY2, viewWidth;
    private static int viewHeight;
    private static int currentPlayer;
    public static int[] anchorBounds;
    public static Sprite[] hudSprites;
    private static Sprite[] activeObjects2;

    private static short[] levelData3;
    private static short[][] animationTable;
    private static short[][] colors;
    private static int[] activeTargets;
    private static short animateFlag;
    private static int clipX, clipY;

    private static int[] dirtyFlags2;
    private static int[] dirtyMask;
    private static int lastLevelA;
    private static int hoverItem, bonus;
    static int cursorIndex;
    private static boolean dragging;
    private static int dialogState;
    private static int[][] gridTable;
    private static int filterType;
    private static int lastStateCode;
    private static String dataPath;
    private static int statusIndex;
    private static int baseX2, baseY;
    private static int prevX2, boundY, flags, contentWidth, contentHeight, boxWidth, boxHeight, counter;
    private static short[] attrTable;
    private static short[] hitPoints;
    private static short[][] eventTable;
    private static short[] actorTable2;
    public static Sprite2[][] actorTable;
    public static Sprite2[][] activeObjects;
    public static byte currentChapter = 0;
    private static int cursorAnimA;
    private static boolean loading;
    private static boolean confirmPending;
    private static boolean confirmed;
    private static boolean helpShown;
    private static int pendingIndex2;
    private static int fadeValue;
    private static int fadeBase;
    private static int fadeLength;
    private static int cursorLimit;
    private static boolean[] visitedFlags;
    private static int currentLayer = -1;
    private static boolean quitAfterBlink = false;
    private static int pendingCount = -1;

    /**
     * Finds which active object in the current chapter lies under the cursor point and stores its
     * index in cursorIndex, or -1 when none matches. Runs only when camera updates are not allowed
     * and the low four bits of flags are not 1, or the player mode is 15, 16 or 17.
     */
    private static void updateHitTargets() {
        if (activeObjects[currentChapter] == null) {
            return;
        }
        if (!allowCameraUpdates
                && (((flags & 15) != 1)
                || currentPlayer == 15
                || currentPlayer == 16
                || currentPlayer == 17)) {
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
                int rowBase = currentPlayer << 3;
                int finished = 0;
                // dialogState builds up by frame speed until dragging is set; after that it stops
                // growing. The limit doubles from 10000 to 20000 when levelData3[16] is nonzero.
                if (!dragging) {
                    dialogState += speed;
                }
                if (dialogState >= ((levelData3[16] == 0) ? 10000 : 20000)) {
                    dragging = true;
                }
                for (int idx = 0; idx < count; idx++) {
                    int objIdx = idx;
                    int matched = 0;
                    short kind = activeObjects[currentChapter][objIdx].getStat(5);
                    short attrs;
                    // Only objects whose attribute 6 has bit 2 set are candidates. With filter 0,
                    // kind 14 also passes; any other filter needs an exact kind match.
                    if (((attrs = activeObjects[currentChapter][objIdx].getAttribute(6)) & 2) != 0
                            && ((filterType != 0)
                            ? (activeObjects[currentChapter][objIdx].getStat(5) == filterType)
                            : (activeObjects[currentChapter][objIdx].getStat(5) == filterType
                            || activeObjects[currentChapter][objIdx].getStat(5) == 14))) {
                        int y = baseY;
                        int x;
                        // Kinds 9, 10 and 11 use baseX2 as the probe x unchanged. The other kinds
                        // convert it from view space by adding a camera offset and subtracting
                        // getViewX().
                        if (activeObjects[currentChapter][objIdx].getStat(5) != 9
                                && activeObjects[currentChapter][objIdx].getStat(5) != 10
                                && activeObjects[currentChapter][objIdx].getStat(5) != 11) {
                            if (activeObjects[currentChapter][objIdx].getStat(5) == 13) {
                                // Kind 13 probes the centre of the content box, raised by a fixed
                                // 19 pixels.
                                x = cameraOffsetX2 - getViewX() + baseX2 + (contentWidth >> 1);
                                y = cameraOffsetY2 - 19 - getViewY() + baseY - (contentHeight >> 1);
                            } else {
                                if (activeObjects[currentChapter][objIdx].getStat(5) != 3 && activeObjects[currentChapter][objIdx].getStat(5) != 1) {
                                    x = baseX2 + (activeObjects[currentChapter][idx].computeOffset() - getViewX());
                                } else {
                                    int cx = cameraOffsetX2;
                                    x = baseX2 - getViewX() + cx;
                                    if (activeObjects[currentChapter][objIdx].getStat(5) == 3) {
                                        x += (contentWidth >> 1);
                                        y -= (contentHeight >> 1);
                                    }
                                }
                            }
                        } else {
                            x = baseX2;
                        }
                        // Kind-4 objects are not hit-tested by position. The (hitPoints[rowBase] -
                        // 1)th matching object is picked instead, and hitCount jumps to 1000 so no
                        // later one can match. quitAfterBlink then keeps this from happening
                        // again.
                        if (kind == 4) {
                            if (4 == filterType && hitPoints[rowBase] > 1) {
                                if (!quitAfterBlink && hitPoints[rowBase] - 1 > 0) {
                                    hitCount++;
                                    if (hitCount == hitPoints[rowBase] - 1) {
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
                                    short w = width;
                                    short y0 = posY;
                                    short x0 = posX;
                                    int pointY = top;
                                    matched = (x >= x0 && pointY >= y0 && x <= x0 + w && pointY <= y0 + height) ? 1 : 0;
                                } else {
                                    // With a content box centred horizontally on x, this is a
                                    // strict rectangle overlap test, so boxes that only touch
                                    // edges do not count.
                                    int left = x - (contentWidth >> 1);
                                    int w2 = contentWidth;
                                    int h2 = contentHeight;
                                    short posX = activeObjects[currentChapter][objIdx].getAttribute(2);
                                    short posY = activeObjects[currentChapter][objIdx].getAttribute(3);
                                    short width = activeObjects[currentChapter][objIdx].getStat(3);
                                    short height = activeObjects[currentChapter][objIdx].getStat(4);
                                    short w = width;
                                    short y0 = posY;
                                    short x0 = posX;
                                    int cw = h2;
                                    int cwidth = w2;
                                    int cy = y;
                                    int cx2 = left;
                                    hit = (x0 < cx2 + cwidth && x0 + w > cx2 && y0 < cy + cw && y0 + height > cy) ? 1 : 0;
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
                // Filters 4, 6, 7 and 8 act only once. They are saved in lastStateCode and then
                // cleared back to 0 for the next pass.
                if (4 == filterType || 6 == filterType || 7 == filterType || 8 == filterType) {
                    lastStateCode = filterType;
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
                        if (currentPlayer == 5 && activeObjects[currentChapter][cursorIndex].getAttribute(1) != actorTable[currentChapter][10].getAttribute(1)) {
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
                            dataPath = (new StringBuffer()).append(new String(getTileData(5393))).append(": ").append(countTab(2, 516, labelIndex)).toString();
                            statusIndex = cursorIndex;
                        } else {
                            dataPath = null;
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
                                    // For kind 14, the current cell 10/7 value is saved in counter
                                    // once, while counter is -1. When the cursor leaves to another
                                    // kind, that value is restored and counter goes back to -1.
                                    if ((sub = activeObjects[currentChapter][cursorIndex].getStat(10)) != -1 && counter == -1) {
                                        counter = getColorIndex(10, 7);
                                        setCell(10, 7, sub);
                                    }
                                } else if (counter != -1) {
                                    setCell(10, 7, counter);
                                    counter = -1;
                                }
                            }
                            clearDirty(10, 6);
                            if (currentPlayer == 1) {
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
                            pendingIndex2 = activeObjects[currentChapter][cursorIndex].getStat(7);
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
                    dataPath = null;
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
                        markDirty(10, 6);
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns column 4 of the actorTable2 row of the hovered object. Rows are 6 shorts wide and
     * chosen by stat 6. The result is -1 when nothing is hovered or the object's stat 8 is -1.
     */
    private static int getTileFlag() {
        short result = -1;
        if (cursorIndex != -1) {
            int cursor2 = cursorIndex;
            short state;
            if ((state = activeObjects[currentChapter][cursor2].getStat(8)) != -1) {
                short attr;
                int offset = (attr = activeObjects[currentChapter][cursor2].getStat(6)) * 6;
                result = actorTable2[offset + 4];
            }
        }
        return result;
    }

 /**
  * Each attrTable record is 12 shorts wide. This writes the state word, plays sound 119 when bit 4
  * is set, runs the condition checks on the packed entry, and returns the previous word.
  */
 private static int setSpriteState(int index, int value) {
        int i3 = index * 12;
        short old = attrTable[i3];
        attrTable[i3] = (short)value;
        if((255 & value & 4) == 4)
            SoundServer.playSound(119);
        int entry = packEntry(1, value, index);
        checkConditions(gridTable, entry, -1);
        return old;
    }


    /**
     * While pending paths exist and none is saved yet, a path that is not ready is saved in
     * pendingCount rather than requested. Otherwise, a matching saved path is requested and then
     * cleared. An id of -1 is ignored.
     */
    public static void toggleItem(int itemId) {
        if (itemId != -1) {
            if (hasPendingPaths() && pendingCount == -1) {
                if (!isPathReady(findPathIndex(itemId))) {
                    pendingCount = findPathIndex(itemId);
                    return;
                }
            } else {
                if (pendingCount != -1 && pendingCount == findPathIndex(itemId)) {
                    requestTile(pendingCount);
                    pendingCount = -1;
                    return;
                }
                requestTile(findPathIndex(itemId));
            }
        }
    }

    /**
     * The fade length is cut by 10% for each unit of levelData3[16]. For example, length 1000 with
     * a value of 2 gives 800. The fade starts fully applied at level 0.
     */
    private static void initFade(int length, int base) {
        fadeBase = base;
        fadeLength = length - levelData3[16] * length * 10 / 100;
        endTime = 0L;
        applyFade(0);
    }

    private static void resetFade() {
        endTime = 0L;
        dirtyMask[6] |= 1;
   }

    private static boolean stepFade() {
        int step;
        // Elapsed time is turned into a 0..256 fraction of fadeLength; for example, 500 of 1000
        // gives 128. This returns false once the fade is complete. The 8-bit shifts on the long
        // keep precision, but fadeLength << 8 has to fit in an int.
        if ((step = (int) ((((endTime += speed) << 8) << 16) / (fadeLength << 8) >> 8)) >= 256) {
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
        fadeValue = (int) ((long) (fadeBase << 8) * (long) level >> 8) >> 8;
        dirtyMask[6] |= 1;
        setCellRect(6, 1, anchorBounds[0], anchorBounds[1], fadeValue, anchorBounds[3]);
    }

    private static void setItemAndPlay(boolean hasSound, int item) {
        if (cursorLimit > -1 && item != -1) {
            setSpriteState(cursorLimit + 4, item);
        }
        if (hasSound) {
            addEvent(276);
        }
    }

    private static void setTargetSlot(int slot) {
        if (animationTable != null && slot != -1) {
            activeTargets[currentIndex2] = slot;
            activateSlot(currentIndex2);
        }
    }

    private static void activateSlot(int slot) {
        if (activeTargets[slot] != -1) {
            dirtyFlags2[activeTargets[slot]] |= 1;
            if (animateFlag == 0) {
                selectCell(animationTable[activeTargets[slot]][0], animationTable[activeTargets[slot]][1]);
            }
            if (lastLevelA > -1 || hoverItem != 0 || bonus != 0) {
                setPage(0, animationTable[activeTargets[slot]][2]);
            }
        }
    }


    /**
     * colors[group] holds 8-short records. This sets the dirty bit for the first record whose
     * field 0 equals flag; if none does, nothing changes.
     */
    private static void markFlag(int group, int flag) {
        int length = colors[group].length;
        int bit = 0;
        for (int k = 0; k < length; k += 8) {
            short value;
            if ((value = colors[group][k]) == flag) {
                dirtyMask[group] |= 1 << bit;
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
        if (colors[group][index] != value) {
            colors[group][index] = (short)value;
            setCellBits(group, row, 8192, 0);
         }
    }

    /**
     * Always reads the fixed entry colors[10][57], which is record 7, field 1, whatever the
     * arguments are.
     */
    private static int getColorIndex(int group, int row) {
        return colors[10][57];
    }

    /**
     * Always targets record 11/4, which is index 32, field 0; the arguments are ignored.
     */
    private static void setCellFlag(int group, int row, int value) {
        if (colors[11][32] != value) {
            colors[11][32] = (short)value;
            setCellBits(11, 4, 8192, 0);
        }
    }


    /**
     * Field 2 is the flag word. clearMask is applied before setMask, so a bit in both masks ends
     * up set.
     */
    private static void setCellBits(int group, int row, int setMask, int clearMask) {
        int index = (row<<3) + 2;
        dirtyMask[group] |= 1 << row;
        colors[group][index] &= (short)~clearMask;
        colors[group][index] |= (short)setMask;
    }

    /**
     * Fields 3 to 6 hold the rect. For fades, field 5 is used as the width.
     */
    private static void setCellRect(int group, int row, int x0, int y0, int x1, int y1) {
        int index = row << 3;
        dirtyMask[group] |= (1 << row);
        colors[group][index + 3] = (short)x0;
        colors[group][index + 4] = (short)y0;
        colors[group][index + 5] = (short)x1;
        colors[group][index + 6] = (short)y1;
    }

    private static void loadCellRect(int group, int row) {
        int index = row << 3;
        anchorBounds[0] = colors[group][index + 3];
        anchorBounds[1] = colors[group][index + 4];
        anchorBounds[2] = colors[group][index + 5];
        anchorBounds[3] = colors[group][index + 6];
    }

    private static void clearCellBits(int group, int row, int mask) {
        colors[group][(row << 3) + 2] &= (short)~mask;
    }

    /**
     * Bit 4096 in field 2 is a hidden flag. clearDirty shows the row and markDirty hides it, and
     * each marks the row for redraw only when the bit really changes.
     */
    private static void clearDirty(int group, int row) {
        int idx3 = (row << 3) + 2;
        if ((colors[group][idx3] & 4096) == 4096) {
            dirtyMask[group] |= 1 << row;
            colors[group][idx3] = (short)(colors[group][idx3] & ~4096);
        }
    }

    private static void markDirty(int group, int row) {
        int idx4 = (row << 3) + 2;
        if ((colors[group][idx4] & 4096) != 4096) {
            dirtyMask[group] |= 1 << row;
            colors[group][idx4] = (short)(colors[group][idx4] | 4096);
        }
    }

    /**
     * Bit 1 of dirtyFlags2 redraws the whole layer clipped to 240x380. Bit 2 clips to the box
     * swept between the previous and current base points. Bit 4 clips to anchorBounds. Each of
     * these forces every record dirty. The flags are cleared at the end.
     */
    private static void renderLayer(int layer, int clipXValue, int clipYValue) {
        boolean hasClip = false;
        clipX = clipXValue;
        clipY = clipYValue;
        if ((dirtyFlags2[layer] & 1) == 1) {
            activeGraphics.setClip(0, 0, 240, 380);
            int previous = dirtyMask[layer];
            dirtyMask[layer] = -1;
            needsRedraw2 = true;
        } else {
            if ((dirtyFlags2[layer] & 2) == 2) {
                System.out.println("2222222222222222222222222222222222222222222222222");
                int cx = Math.min(prevX2, baseX2) - offsetX2 + (viewWidth >> 1) + cameraOffsetX2 - (boxWidth >> 1);
                int cy = Math.min(boundY, baseY) - offsetY + (viewHeight >> 1) + cameraOffsetY2;
                int w = Math.abs(prevX2 - baseX2) + boxWidth;
                int h = Math.abs(boundY - baseY) + boxHeight;
                activeGraphics.setClip(cx, cy, w, h);
                hasClip = true;
                int previous = dirtyMask[layer];
                dirtyMask[layer] = -1;
            } else if ((dirtyFlags2[layer] & 4) == 4) {
                System.out.println("333333333333333333333333333333333333333333333333333333333");
                activeGraphics.setClip(anchorBounds[0], anchorBounds[1], anchorBounds[2], anchorBounds[3]);
                hasClip = true;
                int previous = dirtyMask[layer];
                dirtyMask[layer] = -1;
            }
        }
        boolean clipped = hasClip;
        int group = layer;
        int length = colors[group].length;
        int clipLeft = 0;
        int clipTop = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        if (clipped) {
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
            if ((dirtyMask[group] & 1 << bit) == 1 << bit
                    || (colors[group][k + 7] != -1
                    && (dirtyMask[group] & 1 << colors[group][k + 7]) == 1 << colors[group][k + 7])) {
                if (clipped) {
                    activeGraphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                }

                drawObject(group, bit, clipped);
            }
            bit++;
        }
        dirtyFlags2[layer] = 0;
    }


    /**
     * Maps a HUD element id to its sprite; unknown ids return null. Id 28 loads a portrait on
     * demand.
     */
    private static Sprite getImageForId(int id, int index) {
        if (id == 16) {
            return hudSprites[6];
        } else if (id == 17) {
            return activeObjects2[1];
        } else if (id == 20) {
            return hudSprites[3];
        } else if (id == 21) {
            return hudSprites[4];
        } else if (id == 22) {
            return hudSprites[6];
        } else if (id == 23) {
            return activeObjects2[4];
            } else if (id == 27) {
                return hudSprites[12];
        } else {
            if (id == 28) {
                int entry = index;
                if (index != -1) {
                    short spriteId;
                    // A sprite not already cached replaces slot cacheIndex. The old one is
                    // released and collected first so two large images are never held at once. The
                    // slot id is set to -235 while loading. cacheIndex always returns to 0, so
                    // only slot 0 is reused.
                    if (containsId(spriteId = eventTable[entry][2])) {
                        currentPortrait = findEntry(spriteId);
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
                        int next = cacheIndex + 2;
                        cacheIndex = 0;
                    }
                }
                return currentPortrait;
            } else if (id == 29) {
                return hudSprites[2];
            } else if (id == 24) {
                return activeObjects2[5];
            } else if (id == 25) {
                return activeObjects2[6];
            } else if (id == 19) {
                return hudSprites[0];
            } else if (id == 18) {
                return hudSprites[1];
            } else if (id == 26) {
                return activeObjects2[7];
                } else {
                    return null;
                }
            }
    }

}
