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
  private static int blinkPhase = 0;
  private static int baseX = 0;
  private static boolean leftHeld = false;
  private static boolean rightHeld = false;
  static Image background;
  private static int animationFrame;
  private static long menuStartTime;
  static short selectedItem = -1;
  private static byte cacheIndex;
  private static byte byteState;
  private static short buttonIconA;
  private static short[] barIcons;
  public static int offsetX2;
  private static int dirtyFlags;
  public static short[] costs;
  public static Sprite[] hudSprites;
  private static Sprite[] activeObjects2;
  private static short[] cooldowns;
  private static short[][] hitBoxes;
  private static byte defaultIndex;
  private static byte fadeOut;
  private static short backButtonId;
  private static short confirmButtonId;
  private static short buttonLeftX;
  private static short buttonLeftY;
  private static short buttonRightX;
  private static short buttonRightY;
  private static short[][] animationTable;
  private static int[] activeTargets;
  private static int[] dirtyFlags2;
  private static byte activePage;
  private static int hoverItem;
  private static int bonus;
  private static int playerCount;
  private static Sprite2[][] doorObjects;
  public static byte currentChapter = 0;
  private static short flagMask;
  private static boolean bonusA;
  public static boolean bonusReady;
  private static short[][] cellFlags;
  private static int boxX = 0;
  private static int boxY = 0;
  private static int boxBottom = 0;
  private static int boxHeight2 = 0;
  private static int boxWidth2 = 0;
  private static boolean hasPrev = false;
  private static boolean hasNext = false;
  private static int holdTicks1 = 0;
  private static int exitCounter = 0;
  private static boolean blinkOn2 = false;
  private static boolean codeArmed = false;
  private static int holdTicks2 = 0;
  private static int holdTicks3 = 0;
  private static int hoverStep = 1;
  private static long lastRepaintTime = 0L;

  /**
   * Page event handler. Event 0 loads page data, 1 releases the page's objects, 2 handles input
   * for the frame, 3 runs when the page closes, 5 activates the target's current entry, and 4 only
   * hides the four arrow buttons. activeTargets[index] selects the behaviour of the page being
   * handled, while activeTargets[currentIndex2] selects the touch layout, and the two can differ.
   */
  private static void handleEvent(int index, int event) {
    if (event == 2) { // input handling
      boolean changed = true;
      int softKeyMenu = 0;
      switch (activeTargets[index]) {
        case 20:
        case 19: {
          softKeyMenu = 1;
          changed = true;
        }
        break;
        case 21: {
          boolean stepped;
          if (playerCount < 10) {
            // The cost tier comes from the highest set bit, clamped to 0..3 so the cooldowns lookup
            // stays in range. Dividing by (10 - playerCount) spreads that cost over the remaining
            // steps, and the guard playerCount < 10 keeps the divisor at 1 or more.
            int costIndex = clamp(findHighestBit() - 1, 0, 3);
            changeAnimation(21, 16, cooldowns[costIndex] / (10 - playerCount));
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
      switch (activeTargets[currentIndex2]) {
        case 24: {
          setButtonVisible(buttonLeftY, isPointerOutsideBox(0, 135, 40, 24));
          setButtonVisible(buttonLeftX, !isPointerOutsideBox(0, 135, 40, 24));
          setButtonVisible(buttonRightX, !isPointerOutsideBox(200, 135, 40, 24));
          setButtonVisible(buttonRightY, isPointerOutsideBox(200, 135, 40, 24));
          setButtonVisible(confirmButtonId, isPointerOutsideBox(boxX, boxBottom, boxHeight2, boxWidth2 - 15) && hasNext);
          setButtonVisible(backButtonId, isPointerOutsideBox(boxX, boxY, boxHeight2, boxWidth2) && hasPrev);
          if (isTapInBox(boxX, boxBottom, boxHeight2, boxWidth2 - 15)) {
            handled = true;
            changed |= activateTarget(activeTargets[index], fadeOut, defaultIndex + 1);
          } else if (isTapInBox(boxX, boxY, boxHeight2, boxWidth2)) {
            handled = true;
            changed |= activateTarget(activeTargets[index], fadeOut, defaultIndex - 1);
          } else if (isTapInBox(200, 125, 40, 35)) {
            handled = true;
            changed |= activateTarget(activeTargets[index], fadeOut + 1, 0);
          } else if (isTapInBox(0, 125, 40, 35)) {
            handled = true;
            changed |= activateTarget(activeTargets[index], fadeOut - 1, 0);
          }
          break;
        }
        case 25: {
          if (isKeyPressed(65536) || isReleasedInBox(182, 375, 57, 24)) {
            holdTicks2 = 0;
            holdTicks1 = 0;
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
          setButtonVisible(confirmButtonId, false);
          setButtonVisible(backButtonId, false);
          int rowCount = 2;
          // A third row is offered only when cellFlags[2][8] is 4.
          if (cellFlags[2][8] == 4) rowCount++;
          for (int row = 0; row < rowCount; row++) {
            if (isTapInBox(0, 140 + row * 25, 240, 25)) {
              handled = true;
              // Moving by the row difference lets one tap jump several entries.
              // hoverStep records the row now selected, so tapping that same row
              // activates it instead of moving.
              if (row > hoverStep) {
                changed |= activateTarget(activeTargets[index], fadeOut, defaultIndex + (row - hoverStep));
                hoverStep = row;
              } else if (row < hoverStep) {
                changed |= activateTarget(activeTargets[index], fadeOut, defaultIndex - (hoverStep - row));
                hoverStep = row;
              } else if (row == hoverStep) {
                activate(activeTargets[index]);
              }
            }
            if (isPointerOutsideBox(0, 140 + row * 25, 240, 25) || isDraggedInBox(0, 140 + row * 25, 240, 25)) {
              handled = true;
              if (row > hoverStep) {
                changed |= activateTarget(activeTargets[index], fadeOut, defaultIndex + (row - hoverStep));
                hoverStep = row;
              } else if (row < hoverStep) {
                changed |= activateTarget(activeTargets[index], fadeOut, defaultIndex - (hoverStep - row));
                hoverStep = row;
              }
            }
            // This runs on every pass of the loop, so defaultIndex follows hoverStep
            // even when no row was touched.
            defaultIndex = (byte) hoverStep;
          }
          break;
        }
        case 23: {
          setButtonVisible(buttonLeftY, false);
          setButtonVisible(buttonLeftX, false);
          setButtonVisible(buttonRightX, false);
          setButtonVisible(buttonRightY, false);
          setButtonVisible(confirmButtonId, false);
          setButtonVisible(backButtonId, false);
          for (int row = 0; row < 4; row++) {
            // Rows are 39 px apart and start at y 70 when bonusReady is set, otherwise at y 172.
            // This should match the -102 vertical offset applied to page 23 on close.
            if (isTapInBox(0, (bonusReady ? 70 : 172) + row * 39, 240, 28)) {
              System.out.println("igm menu1111111111111111111");
              if (row > holdTicks3) {
                changed |= activateTarget(activeTargets[index], fadeOut, defaultIndex + (row - holdTicks3));
                holdTicks3 = row;
              }
              if (row < holdTicks3) {
                changed |= activateTarget(activeTargets[index], fadeOut, defaultIndex - (holdTicks3 - row));
                holdTicks3 = row;
              }
              handled = true;
              // Any tapped row, besides moving the selection to it, also advances fadeOut by
              // one.
              changed |= activateTarget(activeTargets[index], fadeOut + 1, 0);
            } else {
              if (isDraggedInBox(0, (bonusReady ? 70 : 172) + row * 39, 240, 28) || isPointerOutsideBox(0, (bonusReady ? 70 : 172) + row * 39, 240, 28)) {
                  if (row > holdTicks3) {
                    changed |= activateTarget(activeTargets[index], fadeOut, defaultIndex + (row - holdTicks3));
                    holdTicks3 = row;
                  }
                  if (row < holdTicks3) {
                    changed |= activateTarget(activeTargets[index], fadeOut, defaultIndex - (holdTicks3 - row));
                    holdTicks3 = row;
                  }
              }
            }
            // defaultIndex is synced to holdTicks3 only when menu flag 256 is set and
            // hoverStep is not 2.
            if ((flagMask & 256) == 256 && hoverStep != 2) {
              defaultIndex = (byte) holdTicks3;
            }
          }
          if (isTapInBox(0, (bonusReady ? 60 : 165) + 45 * holdTicks3, 240, 25)) {

          }
          break;
        }
      }

      if (!handled) {
        if (isKeyPressed(4352)) {
          changed |= activateTarget(activeTargets[index], fadeOut, defaultIndex + 1);

          // On page 23 the key-driven move keeps holdTicks3 aligned with defaultIndex, so the
          // next touch computes its row delta from the right place.
          if (activeTargets[currentIndex2] == 23)
            holdTicks3 = defaultIndex;

        } else if (isKeyPressed(1028)) {
          changed |= activateTarget(activeTargets[index], fadeOut, defaultIndex - 1);
          if (activeTargets[currentIndex2] == 23)
            holdTicks3 = defaultIndex;


        } else if (isKeyPressed(8256) || isTapInBox(161, 56, 25, 30)) {
          changed |= activateTarget(activeTargets[index], fadeOut + 1, 0);

        } else if (isKeyPressed(2064) || isTapInBox(55, 56, 25, 30)) changed |= activateTarget(activeTargets[index], fadeOut - 1, 0);
      }

      if (activeTargets[currentIndex2] != 24 && activeTargets[currentIndex2] != 23 && activeTargets[currentIndex2] != 26) {
        if (softKeyMenu != 0) {
          if (isKeyPressed(393248) || isTapInBox(180, 350, 60, 30) && hoverItem != 0 || isTapInBox(0, 350, 60, 30) && bonus != 0) {
           System.out.println("Dana: 60a");
            codeArmed = true;
          }
        } else if (isKeyPressed(262176) || (activeTargets[currentIndex2] != 24) && isTapInBox(0, 0, 240, 370)) {
          activate(activeTargets[index]);
        }
        // Confirming starts a blink. blinkOn2 toggles on every other frame until
        // exitCounter passes 10. After that the counters reset, input is cleared and the
        // target is activated. The delay lets the feedback show before the page changes.
        if (codeArmed && exitCounter <= 10) {
          dirtyFlags |= 15;
          dirtyFlags2[activeTargets[index]] |= 1;

          // The post-increment tests the value from before this frame.
          if (exitCounter++ % 2 != 0) {
            blinkOn2 = !blinkOn2;
          }
        } else if (exitCounter > 10) {
          blinkOn2 = false;
          codeArmed = false;
          exitCounter = 0;
          lastRepaintTime = System.currentTimeMillis();
          resetInput();
          activate(activeTargets[index]);
        }
      } else if ((activeTargets[currentIndex2] == 23 || activeTargets[currentIndex2] == 26) && isKeyPressed(262176)) {
        activate(activeTargets[index]);
      }
      if (changed) {
        redrawPage(index);
      }
    } else if (event == 3) {
      // Close-time work runs only when all four low bits of dirtyFlags are set, which
      // happens on confirm or on event 5.
      if ((dirtyFlags & 15) == 15) {
        activateAnimations(index, 15);
        if (activeTargets[index] == 22 && bonusA) {
          set(8, 0, false);
        }

        if (activeTargets[index] == 26) {
          mapEnemyPresenceByType(2, 2560, 0);
        }
      }
      activePage = 0;
      // Page 23 is shifted up by 102 px when bonusReady is set, matching the higher row origin it
      // uses for touch.
      if (bonusReady && activeTargets[index] == 23) {
        positionTarget(activeTargets[index], 0, -102);
      } else {
        positionTarget(activeTargets[index], 0, 0);
      }

      if (activeTargets[index] == 21 || activeTargets[index] == 19 || activeTargets[index] == 20) {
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

      if (activeTargets[index] == 19) {
        // Any sprite already present is removed before a new one is added, so only one menu sprite
        // exists at a time. selectedItem set to -1 means none.
        if (selectedItem != -1 && selectedItem != -1) {
          addFunNoTime(selectedItem);
          removeSprite(selectedItem);
          selectedItem = -1;
        }
        selectedItem = addSprite(getAnimation(28, 0), 0, 147, 173, 1, 0, 3, false, false, -1, -1, 0, 0);
      }
      if (activeTargets[index] == 20) {
        if (selectedItem != -1 && selectedItem != -1) {
          addFunNoTime(selectedItem);
          removeSprite(selectedItem);
          selectedItem = -1;
        }
        selectedItem = addSprite(getAnimation(28, 3), 0, 112, 172, 0, 0, 3, false, false, -1, -1, 0, 0);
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
      if (activeTargets[index] == 19 || activeTargets[index] == 20) {
        if (selectedItem != -1) {
          addFunNoTime(selectedItem);
          removeSprite(selectedItem);
          selectedItem = -1;
        }
      }
      setButtonVisible(buttonLeftY, false);
      setButtonVisible(buttonLeftX, false);
      setButtonVisible(buttonRightX, false);
      setButtonVisible(buttonRightY, false);
    } else if (event == 5) {
      activateTarget(activeTargets[index], fadeOut, defaultIndex);

      if (activeTargets[index] == 24) {
        setButtonVisible(buttonLeftX, true);
        setButtonVisible(buttonRightX, true);
      }
      need_a();
      setButtonVisible(buttonLeftY, false);
      setButtonVisible(buttonLeftX, false);
      setButtonVisible(buttonRightX, false);
      setButtonVisible(buttonRightY, false);
      dirtyFlags |= 15;
      dirtyFlags2[activeTargets[index]] |= 1;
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
    doorObjects[currentChapter][prevIndex].setAttribute(5, flagPrev);
    doorObjects[currentChapter][prevIndex].setStat(5, flagNext);
    doorObjects[currentChapter][prevIndex].resetFrame();
    doorObjects[currentChapter][nextIndex].setAttribute(5, flagPrev);
    doorObjects[currentChapter][nextIndex].setStat(5, flagNext);
    doorObjects[currentChapter][nextIndex].resetFrame();
  }
}
