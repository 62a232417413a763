package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  private static boolean paused = false;
  private static boolean active = true;
  static int currentIndex2;
  private static int[] pageOffsets;
  private static byte[] levelData2;
  private static int dataPos;
  private static int cursorY;
  private static int selectedIndex;
  private static int cursorMax;
  private static boolean needsRedraw2;
  private static boolean dirty;
  private static int scrollOffset = 0;
  private static int scrollLimit = 0;
  private static boolean inputLocked = false;
  private static boolean inputReleased = false;
  static Image backgroundImage;
  private static int animationFrame;
  private static long lastFrameTime;
  static short myMenuValue = -1;
  private static byte menuState;
  private static byte menuSubState;
  private static short menuTextId;
  private static short[] menuTextIds;
  public static int selectedValue;
  private static int global_variables;
  public static short[] menuItems;
  public static Animation[] animations;
  private static Animation[] activeObjects2;
  private static short[] costs;
  private static short[][] menuTables;
  private static byte currentTextId;
  private static byte lastTarget;
  private static short btLeft;
  private static short btRight;
  private static short buttonLeftX;
  private static short buttonLeftY;
  private static short buttonRightX;
  private static short buttonRightY;
  private static short[][] layoutTable;
  private static int[] targets_E;
  private static int[] global_variable_2;
  private static byte global_variable_1;
  private static int rightSoftKey;
  private static int leftSoftKey;
  private static int stepCount;
  private static SceneObject[][] objects2D;
  public static byte currentChapter = 0;
  private static short menuFlags;
  private static boolean buyConfirmed;
  public static boolean need_buy;
  private static short[][] cellFlags;
  private static int boxX = 0;
  private static int boxY = 0;
  private static int boxBottom = 0;
  private static int boxHeight2 = 0;
  private static int boxWidth2 = 0;
  private static boolean hasPrev = false;
  private static boolean hasNext = false;
  private static int listOffset = 0;
  private static int animationDirection = 0;
  private static boolean need_buy2 = false;
  private static boolean alternative = false;
  private static int listTimer = 0;
  private static int lastLevelIndex = 0;
  private static int global_variable_shift = 1;
  private static long elapsedTime = 0L;

  /**
   * Page event handler. Event 0 loads page data, 1 releases the page's objects, 2 handles input
   * for the frame, 3 runs when the page closes, 5 activates the target's current entry, and 4 only
   * hides the four arrow buttons. targets_E[index] selects the behaviour of the page being
   * handled, while targets_E[currentIndex2] selects the touch layout, and the two can differ.
   */
  private static void handleEvent(int index, int event) {
    if (event == 2) { // input handling
      boolean changed = true;
      int softKeyMenu = 0;
      switch (targets_E[index]) {
        case 20:
        case 19: {
          softKeyMenu = 1;
          changed = true;
        }
        break;
        case 21: {
          boolean stepped;
          if (stepCount < 10) {
            // The cost tier comes from the highest set bit, clamped to 0..3 so the costs lookup
            // stays in range. Dividing by (10 - stepCount) spreads that cost over the remaining
            // steps, and the guard stepCount < 10 keeps the divisor at 1 or more.
            int costIndex = clamp(findHighestBit() - 1, 0, 3);
            changeAnimation(21, 16, costs[costIndex] / (10 - stepCount));
            stepCount++;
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
          changeActiveBox(59, 66, 174, 66, 1);
          setButtonVisible(buttonLeftY, isPointerOutsideBox(56, 58, 16, 27));
          setButtonVisible(buttonRightY, isPointerOutsideBox(162, 58, 23, 27));
          softKeyMenu = 1;
        }
        break;
      }
      boolean handled = false;
      // A successful touch sets handled, which stops the key fallback below from moving the
      // selection a second time in the same frame.
      switch (targets_E[currentIndex2]) {
        case 24: {
          setButtonVisible(buttonLeftY, isPointerOutsideBox(0, 135, 40, 24));
          setButtonVisible(buttonLeftX, !isPointerOutsideBox(0, 135, 40, 24));
          setButtonVisible(buttonRightX, !isPointerOutsideBox(200, 135, 40, 24));
          setButtonVisible(buttonRightY, isPointerOutsideBox(200, 135, 40, 24));
          setButtonVisible(btRight, isPointerOutsideBox(boxX, boxBottom, boxHeight2, boxWidth2 - 15) && hasNext);
          setButtonVisible(btLeft, isPointerOutsideBox(boxX, boxY, boxHeight2, boxWidth2) && hasPrev);
          if (isTapInBox(boxX, boxBottom, boxHeight2, boxWidth2 - 15)) {
            handled = true;
            changed |= activateTarget(targets_E[index], lastTarget, currentTextId + 1);
          } else if (isTapInBox(boxX, boxY, boxHeight2, boxWidth2)) {
            handled = true;
            changed |= activateTarget(targets_E[index], lastTarget, currentTextId - 1);
          } else if (isTapInBox(200, 125, 40, 35)) {
            handled = true;
            changed |= activateTarget(targets_E[index], lastTarget + 1, 0);
          } else if (isTapInBox(0, 125, 40, 35)) {
            handled = true;
            changed |= activateTarget(targets_E[index], lastTarget - 1, 0);
          }
          break;
        }
        case 25: {
          if (isKeyPressed(65536) || isReleasedInBox(182, 375, 57, 24)) {
            listTimer = 0;
            listOffset = 0;
            changeState(40, 1);
          }
          // This page only waits for the confirm key or the button tap, so it returns early and
          // skips the soft key, blink and redraw logic below.
          return;
        }
        case 26: {
          setButtonVisible(buttonLeftY, false);
          setButtonVisible(buttonLeftX, false);
          setButtonVisible(buttonRightX, false);
          setButtonVisible(buttonRightY, false);
          setButtonVisible(btRight, false);
          setButtonVisible(btLeft, false);
          int rowCount = 2;
          // A third row is offered only when cellFlags[2][8] is 4.
          if (cellFlags[2][8] == 4) rowCount++;
          for (int row = 0; row < rowCount; row++) {
            if (isTapInBox(0, 140 + row * 25, 240, 25)) {
              handled = true;
              // Moving by the row difference lets one tap jump several entries.
              // global_variable_shift records the row now selected, so tapping that same row
              // activates it instead of moving.
              if (row > global_variable_shift) {
                changed |= activateTarget(targets_E[index], lastTarget, currentTextId + (row - global_variable_shift));
                global_variable_shift = row;
              } else if (row < global_variable_shift) {
                changed |= activateTarget(targets_E[index], lastTarget, currentTextId - (global_variable_shift - row));
                global_variable_shift = row;
              } else if (row == global_variable_shift) {
                activate(targets_E[index]);
              }
            }
            if (isPointerOutsideBox(0, 140 + row * 25, 240, 25) || isDraggedInBox(0, 140 + row * 25, 240, 25)) {
              handled = true;
              if (row > global_variable_shift) {
                changed |= activateTarget(targets_E[index], lastTarget, currentTextId + (row - global_variable_shift));
                global_variable_shift = row;
              } else if (row < global_variable_shift) {
                changed |= activateTarget(targets_E[index], lastTarget, currentTextId - (global_variable_shift - row));
                global_variable_shift = row;
              }
            }
            // This runs on every pass of the loop, so currentTextId follows global_variable_shift
            // even when no row was touched.
            currentTextId = (byte) global_variable_shift;
          }
          break;
        }
        case 23: {
          setButtonVisible(buttonLeftY, false);
          setButtonVisible(buttonLeftX, false);
          setButtonVisible(buttonRightX, false);
          setButtonVisible(buttonRightY, false);
          setButtonVisible(btRight, false);
          setButtonVisible(btLeft, false);
          for (int row = 0; row < 4; row++) {
            // Rows are 39 px apart and start at y 70 when need_buy is set, otherwise at y 172.
            // This should match the -102 vertical offset applied to page 23 on close.
            if (isTapInBox(0, (need_buy ? 70 : 172) + row * 39, 240, 28)) {
              System.out.println("igm menu1111111111111111111");
              if (row > lastLevelIndex) {
                changed |= activateTarget(targets_E[index], lastTarget, currentTextId + (row - lastLevelIndex));
                lastLevelIndex = row;
              }
              if (row < lastLevelIndex) {
                changed |= activateTarget(targets_E[index], lastTarget, currentTextId - (lastLevelIndex - row));
                lastLevelIndex = row;
              }
              handled = true;
              // Any tapped row, besides moving the selection to it, also advances lastTarget by
              // one.
              changed |= activateTarget(targets_E[index], lastTarget + 1, 0);
            } else {
              if (isDraggedInBox(0, (need_buy ? 70 : 172) + row * 39, 240, 28) || isPointerOutsideBox(0, (need_buy ? 70 : 172) + row * 39, 240, 28)) {
                  if (row > lastLevelIndex) {
                    changed |= activateTarget(targets_E[index], lastTarget, currentTextId + (row - lastLevelIndex));
                    lastLevelIndex = row;
                  }
                  if (row < lastLevelIndex) {
                    changed |= activateTarget(targets_E[index], lastTarget, currentTextId - (lastLevelIndex - row));
                    lastLevelIndex = row;
                  }
              }
            }
            // currentTextId is synced to lastLevelIndex only when menu flag 256 is set and
            // global_variable_shift is not 2.
            if ((menuFlags & 256) == 256 && global_variable_shift != 2) {
              currentTextId = (byte) lastLevelIndex;
            }
          }
          if (isTapInBox(0, (need_buy ? 60 : 165) + 45 * lastLevelIndex, 240, 25)) {

          }
          break;
        }
      }

      if (!handled) {
        if (isKeyPressed(4352)) {
          changed |= activateTarget(targets_E[index], lastTarget, currentTextId + 1);

          // On page 23 the key-driven move keeps lastLevelIndex aligned with currentTextId, so the
          // next touch computes its row delta from the right place.
          if (targets_E[currentIndex2] == 23)
            lastLevelIndex = currentTextId;

        } else if (isKeyPressed(1028)) {
          changed |= activateTarget(targets_E[index], lastTarget, currentTextId - 1);
          if (targets_E[currentIndex2] == 23)
            lastLevelIndex = currentTextId;


        } else if (isKeyPressed(8256) || isTapInBox(161, 56, 25, 30)) {
          changed |= activateTarget(targets_E[index], lastTarget + 1, 0);

        } else if (isKeyPressed(2064) || isTapInBox(55, 56, 25, 30)) changed |= activateTarget(targets_E[index], lastTarget - 1, 0);
      }

      if (targets_E[currentIndex2] != 24 && targets_E[currentIndex2] != 23 && targets_E[currentIndex2] != 26) {
        if (softKeyMenu != 0) {
          if (isKeyPressed(393248) || isTapInBox(180, 350, 60, 30) && rightSoftKey != 0 || isTapInBox(0, 350, 60, 30) && leftSoftKey != 0) {
           System.out.println("Dana: 60a");
            alternative = true;
          }
        } else if (isKeyPressed(262176) || (targets_E[currentIndex2] != 24) && isTapInBox(0, 0, 240, 370)) {
          activate(targets_E[index]);
        }
        // Confirming starts a blink. need_buy2 toggles on every other frame until
        // animationDirection passes 10. After that the counters reset, input is cleared and the
        // target is activated. The delay lets the feedback show before the page changes.
        if (alternative && animationDirection <= 10) {
          global_variables |= 15;
          global_variable_2[targets_E[index]] |= 1;

          // The post-increment tests the value from before this frame.
          if (animationDirection++ % 2 != 0) {
            need_buy2 = !need_buy2;
          }
        } else if (animationDirection > 10) {
          need_buy2 = false;
          alternative = false;
          animationDirection = 0;
          elapsedTime = System.currentTimeMillis();
          resetInput();
          activate(targets_E[index]);
        }
      } else if ((targets_E[currentIndex2] == 23 || targets_E[currentIndex2] == 26) && isKeyPressed(262176)) {
        activate(targets_E[index]);
      }
      if (changed) {
        redrawPage(index);
      }
    } else if (event == 3) {
      // Close-time work runs only when all four low bits of global_variables are set, which
      // happens on confirm or on event 5.
      if ((global_variables & 15) == 15) {
        activateAnimations(index, 15);
        if (targets_E[index] == 22 && buyConfirmed) {
          set(8, 0, false);
        }

        if (targets_E[index] == 26) {
          mapEnemyPresenceByType(2, 2560, 0);
        }
      }
      global_variable_1 = 0;
      // Page 23 is shifted up by 102 px when need_buy is set, matching the higher row origin it
      // uses for touch.
      if (need_buy && targets_E[index] == 23) {
        positionTarget(targets_E[index], 0, -102);
      } else {
        positionTarget(targets_E[index], 0, 0);
      }

      if (targets_E[index] == 21 || targets_E[index] == 19 || targets_E[index] == 20) {
        mapEnemyAttributes1(-1, 0);
      }
      needsRedraw2 = true;
    } else if (event == 0) { // load page data
      // Page records hold two big-endian ints: the page id, then an object id. An object id of 0
      // or less means the page has no object.
      dataPos = pageOffsets[currentIndex2];
      int pageId = readBigEndianInt(levelData2, dataPos);
      dataPos += 4;
      int objectId = readBigEndianInt(levelData2, dataPos);
      dataPos += 4;
      loadPage(pageId);
      if (objectId > 0) {
        activeObjects2[1] = createObject(objectId, 0, true, false);
      }

      if (targets_E[index] == 19) {
        // Any sprite already present is removed before a new one is added, so only one menu sprite
        // exists at a time. myMenuValue set to -1 means none.
        if (myMenuValue != -1 && myMenuValue != -1) {
          addFunNoTime(myMenuValue);
          removeSprite(myMenuValue);
          myMenuValue = -1;
        }
        myMenuValue = addSprite(getAnimation(28, 0), 0, 147, 173, 1, 0, 3, false, false, -1, -1, 0, 0);
      }
      if (targets_E[index] == 20) {
        if (myMenuValue != -1 && myMenuValue != -1) {
          addFunNoTime(myMenuValue);
          removeSprite(myMenuValue);
          myMenuValue = -1;
        }
        myMenuValue = addSprite(getAnimation(28, 3), 0, 112, 172, 0, 0, 3, false, false, -1, -1, 0, 0);
      }

    } else if (event == 1) { // release page objects
      dataPos = pageOffsets[currentIndex2];
      // Skips the page id and reads only the object id, to tell whether an object was created on
      // load.
      dataPos += 4;
      int objectId = readBigEndianInt(levelData2, dataPos);
      dataPos += 4;
      if (objectId > 0 && activeObjects2[1] != null) {
        activeObjects2[1].release();
        activeObjects2[1] = null;
      }
      if (targets_E[index] == 19 || targets_E[index] == 20) {
        if (myMenuValue != -1) {
          addFunNoTime(myMenuValue);
          removeSprite(myMenuValue);
          myMenuValue = -1;
        }
      }
      setButtonVisible(buttonLeftY, false);
      setButtonVisible(buttonLeftX, false);
      setButtonVisible(buttonRightX, false);
      setButtonVisible(buttonRightY, false);
    } else if (event == 5) {
      activateTarget(targets_E[index], lastTarget, currentTextId);

      if (targets_E[index] == 24) {
        setButtonVisible(buttonLeftX, true);
        setButtonVisible(buttonRightX, true);
      }
      need_a();
      setButtonVisible(buttonLeftY, false);
      setButtonVisible(buttonLeftX, false);
      setButtonVisible(buttonRightX, false);
      setButtonVisible(buttonRightY, false);
      global_variables |= 15;
      global_variable_2[targets_E[index]] |= 1;
    } else if (event == 4) {
      setButtonVisible(buttonLeftY, false);
      setButtonVisible(buttonLeftX, false);
      setButtonVisible(buttonRightX, false);
      setButtonVisible(buttonRightY, false);
    }
  }

  /**
   * Moves a flat grid index one step by a column delta (minX) and a row delta (maxX), wrapping at
   * the edges. step is the row width and max the row count. Example: step 4, max 3, index 11 (row
   * 2, column 3) with maxX 1 wraps to row 0, giving 3. An index of -1 means no selection and is
   * passed through unchanged.
   */
  private static int wrapIndex(int index, int step, int max, int minX, int maxX) {
    if (index == -1) {
      return -1;
    }
    int row = index / step;
    int column = index % step;
    row += maxX;
    column += minX;

    // Wrapping is decided by the sign of the delta alone, so only a delta of -1, 0 or +1 lands
    // inside the grid. A larger step past the far edge resets to 0 instead of wrapping by the
    // remainder.
    if (maxX >= 0) {
      row = row < max ? row : 0;
    } else {
      row = row < 0 ? max - 1 : row;
    }

    if (minX >= 0) {
      column = column < step ? column : 0;
    } else {
      column = column < 0 ? step - 1 : column;
    }
    return column + row * step;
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
    objects2D[currentChapter][prevIndex].setFlag(5, flagPrev);
    objects2D[currentChapter][prevIndex].clearFlag(5, flagNext);
    objects2D[currentChapter][prevIndex].applyFlags();
    objects2D[currentChapter][nextIndex].setFlag(5, flagPrev);
    objects2D[currentChapter][nextIndex].clearFlag(5, flagNext);
    objects2D[currentChapter][nextIndex].applyFlags();
  }
}
