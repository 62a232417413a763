package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Tool selector handling: its menu state, cursor movement, sprite placement and the drawing of its panel,
// plus the loading of the cached data chunks.
public final class GameCanvas extends Canvas
		implements Runnable
{

	private static Graphics screenGraphics;
	private static boolean paused = false;
	private static int frameCounter = 0;
	private static int speed = 0;
	private static long lastTime = 0;
	private static boolean active = true;

	private static byte[][][] tileData;
	private static byte[][][] pageData;
	public static byte[] blockIds;

	private static Sprite[] fonts = new Sprite[2];
	private static int selectedIndex;
	private static boolean needsRedraw2;
	private static int viewHeight2;
	private static int cursorZ;
	private static boolean dirty;
	private static int blinkPhase = 0;
	private static int scrollX = 0;
	private static int scrollY = 0;
	private static int cursorRow = 0;
	private static boolean leftHeld = false;
	private static boolean rightHeld = false;
	private static long currentPollTimeMs = 0;
	private static boolean isPaused = false;
	private static int loadProgress;

	private static int cameraX;
	public static Sprite[] sprites;

	private static byte byteState;
	private static short buttonIconA;
	private static short[] barIcons;
	private static short[] enemyBuffer;
	private static short[] queuedSlots;

	public static int offsetX2;

	private static int offsetY;
	public static int cameraOffsetX2;
	public static int cameraOffsetY2;
	public static int viewWidth;
	private static int viewHeight;
	public static int[] anchorBounds;

	public static Sprite[] activePanels;

	private static int actionStep; // selected entry of the tool selector
	private static int actionCount; // entry the tool selector is moving to
	public static Sprite[] hudSprites;

	private static short[] levelData3;
	private static short[][] hitBoxes;
	private static short animateFlag;
	private static int[] dirtyFlags2;
	private static int[] dirtyMask;

	private static int idleTicks;
	private static int bonus;
	private static int[] pickupCounts; // offsets into actorTable2 of the selectable entries

	private static int selectableCount;
	private static int visibleRows;
	private static int topPadRows;
	private static int bottomPadRows;
	static int cursorIndex;
	private static String dataPath;

	private static int baseX2;
	private static int baseY;
	private static int counter;
	private static short[] buttonIds;

	private static int clipLeft; // tool selector x
	private static int clipTop; // tool selector y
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
	private static short[] actorTable2; // entries of 6 shorts each
	public static Sprite2[][] activeObjects;
	private static Sprite2[] animations;
	public static byte currentChapter = 0;
	private static short flagMask;
	private static Sprite activeIcon;
	private static int currentLayer = -1;
	private static int pointerY = -1;

	/**
	 * Sums the chunk counts in the first int of each of the 8 page streams and sizes the cache to
	 * that total. An exception stops the sum early, so the cache only holds the pages counted
	 * before it.
	 */
	private static void allocateChunkCache() {
		tileData = null;
		int total = 0;
		try {
			for (int i = 0; i < 8; i++) {
				DataInputStream stream = openPageStream(i);
				total += stream.readInt();
				stream.close();
			}
		} catch (Exception ex) {
		}
		tileData = new byte[total][][];
	}

	private static void loadPageChunks(int pageId, int chunkIndex) {
		loadPages(pageId);
		int first;
		// Finds the first blockIds slot for this page, which is where the page's chunks start in
		// tileData. If no slot matches, first ends equal to blockIds.length.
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
		if (tileData[index] == null) {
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
				tileData[index] = chunk;
				stream.close();
			} catch (Exception ex) {
			}
		}
		return tileData[index];
	}

	private static void resetToolSelector(int step) {
		actionStep = step;
		actionCount = step;
		moving = false;
		moveProgress = 0;
		setSpriteActive(cursorSprite, true);
		if (hoverSprite != -1) {
			markSpriteDone(hoverSprite);
			clearSpriteRepeat(hoverSprite);
			hoverSprite = -1;
		}
		// The label cell shows field 3 of the entry under the cursor. Entries are found through
		// pickupCounts at actionCount plus scrollRows, wrapped around the selectable range.
		setCell(10, 7, actorTable2[pickupCounts[wrapIndex(actionCount + scrollRows, 0, selectableCount - 1)] + 3]);
		// Setting counter to -1 is done the same way wherever the label cell is rewritten.
		counter = -1;
	}

	private static void moveSelector(int step) {
		if (captured) {
			return;
		}
		if (slideY + step * 36 > clipTop + 13 && slideY + step * 36 < clipTop + 13 + visibleRows * 36) {
			// the cursor still fits inside the panel: move only the cursor
			slideY += step * 36 / 2;
			pendingMove = step;
			moving = false;
			setSpritePosition(cursorSprite, slideX, slideY);
		} else {
			// the cursor is at the edge: scroll the list instead
			pendingMove = 0;
			// Scrolling targets the neighbouring entry, wrapping past either end of the list.
			actionCount = wrapIndex(actionStep + step, 0, selectableCount - 1);
			moving = true;
		}
		idleTicks = -3;
		moveProgress = 0;
		moveStep = 0;
		if (actionCount != actionStep && moving) {
			int arrowY;
			int orientation;
			// When the target is the next entry, the arrow is drawn at the bottom edge with
			// orientation 1. Any other target draws it at the top with orientation 0.
			if (actionCount != wrapIndex(actionStep + 1, 0, selectableCount - 1)) {
				arrowY = 4;
				orientation = 0;
			} else {
				arrowY = 195 + topPadRows * 36 + bottomPadRows * 36 + 4;
				orientation = 1;
			}
			spawnSprite(hudSprites[4], 0, clipLeft + 13, clipTop + arrowY, orientation, 0, 1, false, false, -1, -1, 0, 0);
			setSpriteLayer(cursorSprite, 2);
		}
	}

	private static void collectSelectableSlots()
	{

		selectableCount = 0;
		// actorTable2 holds records of 6 shorts. A record is selectable when bit 0 of its first
		// short is set. pickupCounts stores the record's start offset, not its index.
		for (int i = 0; i < actorTable2.length / 6; i++) {
			int pos = i * 6;
			int x = pos;
			if ((actorTable2[x] & 1) == 1) {
				pickupCounts[selectableCount] = pos;
				selectableCount++;
			}
		}
	}

	private static void handleSelectorEvent(int selected_card, int event)
	{

		// Panel height is a 15 px cap, 36 px per row, then another 15 px cap. With 5 rows this is
		// 210.
		int totalHeight = 15 + 36 * visibleRows + 15;

		if (event == 2) {
			int entryIdx = pickupCounts[wrapIndex(actionCount + scrollRows, 0, selectableCount - 1)];

			setCell(11, 4, actorTable2[entryIdx + 2]);

			setCellFlag(11, 4, 0);

			if (currentLayer != actorTable2[entryIdx + 2])
				currentLayer = actorTable2[entryIdx + 2];

			if (pendingMove != 0) {
				// scrollRows stays within -2-topPadRows .. 2+bottomPadRows, so the cursor row
				// never leaves the panel.
				scrollRows = clamp(scrollRows + pendingMove, -2 - topPadRows, 2 + bottomPadRows);

				slideY += ((pendingMove * 36) >> 1);

				setSpritePosition(cursorSprite, slideX, slideY);

				setCell(10, 7, actorTable2[(pickupCounts[wrapIndex(actionCount + scrollRows, 0, selectableCount - 1)]) + 3]);

				counter = -1;

				pendingMove = 0;
			}
			if (removeEvent2(4)) {
				updateSlotState(8);
			}

			if (captured == true)
				idleTicks2++;

			if ((actionCount != actionStep) && moving == true) {
				moveStep++;
				if (moveStep > 10) {
					resetToolSelector(actionCount);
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

			if (isPointerOutsideBox(clipLeft, clipTop + 18, 35, totalHeight - 36)
					|| isDraggedInBox(clipLeft, clipTop + 18, 35, totalHeight - 36)) {
				// Converts the pointer's y into a row index inside the panel. The row is then
				// shifted by the scroll and padding offsets, giving a step relative to the cursor.
				int relativeY = (pointerY - (clipTop + 18)) / 36;

				moveSelector(relativeY - scrollRows - 2 - topPadRows);
			} else if (isKeyPressed(4352) || isTapInBox(clipLeft, clipTop + totalHeight - 18, 35, 30)) {
				System.out.println("Aldo: 67");
				moveSelector(1);
			} else if (isKeyPressed(1028) || isTapInBox(clipLeft - 10, clipTop - 10, 55, 25)) {
				System.out.println("Aldo: 68" + clipTop + "m_ToolSelectorPosX =" + clipTop);
				moveSelector(-1);

			} else {
				if (isKeyPressed(65536) || isTapInBox(180, 345, 60, 35) || removeEvent2(9)) {
					popState();
					return;
				}
				if (isPointerOutsideBox(80, 322, 80, 32)) {
					updateSlotState(6);
				} else {
					updateSlotState(5);
				}
				if (isKeyPressed(393248)
						|| (isTapInBox(0, 350, 60, 30) && bonus != 0) || isTapInBox(80, 322, 80, 32)
						|| isTapInBox(clipLeft, clipTop + 18, 35, totalHeight - 36)) {
					System.out.println("Aldo: 72");
					captured = true;
				}

				// The pick is resolved only after the capture has lasted more than 15 ticks.
				if (idleTicks2 > 15) {
					updateSlotState(7);

					int chosenIdx = pickupCounts[wrapIndex(actionStep + scrollRows, 0, selectableCount - 1)];

					int targetHoverValue = getTileFlag();
					short s = actorTable2[chosenIdx + 4];
					// A pick is correct when field 4 of the chosen entry equals the current tile
					// flag. levelData3[4] counts correct picks and levelData3[5] counts all picks.
					boolean isSelected = (s == targetHoverValue);

					if (isSelected) {
						levelData3[4]++;
					}
					levelData3[5]++;

					if (s == targetHoverValue) {
						if (cursorIndex != -1) {

							toggleItem(activeObjects[currentChapter][cursorIndex].getStat(8)); // id of the chosen item
						}

						addEvent(265);
						currentCardCount = 0;
						return;
					} else {
						captured = false;
						idleTicks2 = 0;

						// The first wrong pick always uses record 10250. Later wrong picks use one
						// of 10251..10254, chosen by frameCounter % 4.
						int saveSlot = 10250;
						if (currentCardCount != 0) {
							saveSlot = 10250 + (frameCounter % 4 + 1);
						}
						writeRecord(saveSlot, 0, -1, -1);

						currentCardCount++;
					}
				}
			}
			checkArrowInput();
			return;
		} else if (event == 3)
		{
			dirtyMask[11] |= 0x10;
			updateTileFlags(selected_card, 0);

			int visibleRowsAnim = visibleRows;
			// The drawing starts two rows, plus the top padding, above the selected entry. Row
			// indices wrap, so a short list repeats.
			int startRow = wrapIndex(actionStep - 2 - topPadRows, 0, selectableCount - 1);

			// while the list scrolls one more row is drawn, sliding in from above or below
			boolean isAnimating = ((actionCount != actionStep) && moving == true);

			int animY = 0;
			int iconY;
			if (isAnimating) {
				// While scrolling, one extra row is drawn. It is offset by moveProgress so the
				// rows slide under the clip.
				visibleRowsAnim++;

				if (actionCount == wrapIndex(actionStep + 1, 0, selectableCount - 1)) {
					animY = -moveProgress;
				} else {
					startRow = wrapIndex(actionStep - 2 - topPadRows - 1, 0, selectableCount - 1);
					animY = moveProgress - 36;
				}
			}

			int iconX = clipLeft + 3;
			iconY = clipTop + 15;

			screenGraphics.setClip(clipLeft, clipTop + 15, 36, 36 * visibleRows);
			int cardScore = getTileFlag();

			for (int i = 0; i < visibleRowsAnim; i++) {
				int row = wrapIndex(startRow + i, 0, selectableCount - 1);
				int original = pickupCounts[row];

				short rowScore = actorTable2[original + 4];

				// Palette 2 is used for a flashing match or for the captured cursor row. Palette 0
				// is the cursor row and palette 1 is every other row.
				hudSprites[3].setPalette((rowScore == getTileFlag()) && (frameCounter % 12 < 2) && ((flagMask & 4) == 4) ||
						(captured && i == -(-scrollRows + (-2 - topPadRows))) ? 2
								: i == -(-scrollRows + (-2 - topPadRows)) ? 0 : 1);
				hudSprites[3].drawFrame(screenGraphics, 8, iconX, iconY + animY, 0, 0,
						0);
				hudSprites[3].drawFrame(screenGraphics, rowScore, iconX, iconY + animY, 0,
						0, 0);

				screenGraphics.setClip(clipLeft, clipTop, 36, 15 + (36 * visibleRows) + 15);

				if (hoverSprite != -1 && rowScore == cardScore) {
					// The hover marker is removed when the matching entry is in the row sliding
					// out. Otherwise the marker follows that row's icon.
					if ((i == 0 && isAnimating) || (i == visibleRowsAnim && !isAnimating)) {
						if (hoverSprite != -1) {
							markSpriteDone(hoverSprite);
							clearSpriteRepeat(hoverSprite);
							hoverSprite = -1;
						}
					} else {
						setSpritePosition(hoverSprite, clipLeft + 9, iconY + animY + 9);
					}
				}
				iconY += 36;
			}

			// panel frame
			for (int i = 0; i < visibleRows; i++) {

				if (i == 0) {
					hudSprites[4].drawFrame(screenGraphics, 0, clipLeft, clipTop, 0, 0, 0);
				}
				if (i == visibleRows - 1) {
					hudSprites[4].drawFrame(screenGraphics, 9, clipLeft, clipTop + 15 + (visibleRows * 36), 0, 0, 0);
				}
				hudSprites[4].drawFrame(screenGraphics, 2, clipLeft, clipTop + 15 + (i * 36), 0, 0, 0);

			}

			if (isPointerOutsideBox(clipLeft, clipTop + totalHeight - 18, 35, 33)) {
				hudSprites[4].drawFrame(screenGraphics, 13, clipLeft + 13, clipTop + 15 + (visibleRows * 36) + 5, 0, 0, 0);
			}
			if (isPointerOutsideBox(clipLeft, clipTop - 10, 35, 33)) {
				hudSprites[4].drawFrame(screenGraphics, 12, clipLeft + 13, clipTop + 3, 0, 0, 0);
			}

			// label of the selected entry
			if (animateFlag == 0) {
				screenGraphics.setClip(0, 0, 240, 380);
				if (leftSide == true)
				{
					drawFramedRect(clipLeft - 100 - 10,
							clipTop + 15 + -(-scrollRows + (-2 - topPadRows)) * 36 + 10, 100, 15, -1, -1, false, 0,
							0xffdddddd);

					drawImageById(actorTable2[pickupCounts[wrapIndex(actionStep + scrollRows, 0, selectableCount - 1)]
							+ 1], clipLeft - 100 - 10, clipTop + 15 + -(-scrollRows + (-2 - topPadRows)) * 36 + 10, 100,
							15, 2560);
					return;
				} else {
					drawFramedRect(clipLeft + 36 + 10, clipTop + 15 + -(-scrollRows + (-2 - topPadRows)) * 36 + 10, 100,
							15, -1, -1, false, 0, 0xffdddddd);

					drawImageById(
							actorTable2[pickupCounts[wrapIndex(actionStep + scrollRows, 0, selectableCount - 1)] + 1],
							clipLeft + 36 + 10, clipTop + 15 + -(-scrollRows + (-2 - topPadRows)) * 36 + 10, 100, 15,
							2560);
					return;
				}
			}
		} else if (event == 0) {
			SoundServer.playSound(123);
			setTargetSlot(12);
			setCellBits(11, 4, 0x300, 768);
			pushFlags(1057);
			int tgtX = baseX2 - offsetX2 + (viewWidth >> 1) + cameraOffsetX2;
			int tgtY = baseY - offsetY + (viewHeight >> 1) + cameraOffsetY2;

			// Between 1 and 5 rows are shown. Integer division truncates toward zero, so 5 rows
			// give pads 0/0, 2 rows give -1/-2, and 1 row gives -2/-2.
			visibleRows = clamp(selectableCount, 1, 5);

			topPadRows = (-(5 - visibleRows)) / 2;
			bottomPadRows = (-(6 - visibleRows)) / 2;

			totalHeight = 15 + 36 * visibleRows + 15;

			// The panel goes 11 px right of the target if the panel plus the label fits in the 240
			// px width. Otherwise it goes 47 px to the left.
			boolean selected_card1 = tgtX + 11 + 36 + 42 < 240;
			if (selected_card1)
				tgtX += 11;
			else
				tgtX -= 47;

			// On the right half of the screen the label is drawn on the left side. Otherwise the
			// panel is pulled left until the 100 px label fits.
			if (tgtX > 120) {
				leftSide = true;
			} else {
				leftSide = false;
				if (tgtX + 36 + 10 + 100 > 240) {
					tgtX -= (tgtX + 36 + 11 + 100) - 240;
				}
			}

			// Keeps the panel vertically between y 43 and 299 minus its height, centred on the
			// target where possible.
			int posY = clamp(tgtY - (totalHeight >> 1), 43, (342 - 43) - totalHeight);

			clipLeft = tgtX;
			clipTop = posY;

			captured = false;
			idleTicks2 = 0;

			actionCount = actionStep;
			if (cursorSprite != -1) {
				markSpriteDone(cursorSprite);
				clearSpriteRepeat(cursorSprite);
				cursorSprite = -1;
			}

			slideX = clipLeft + 36 - 3;
			// The cursor starts on the row at 87+11 px below the panel top, shifted by the top
			// padding.
			slideY = clipTop + topPadRows * 36 + 87 + 11;

			int otherLayer = 2;
			if (leftSide == false) {
				slideX = clipLeft + 3;
				otherLayer = 3;
			}
			cursorSprite = spawnSprite(hudSprites[4], 0, slideX, slideY, otherLayer, 0, 2, false, false, -1, -1, 0, 0);

			setSpriteLayer(cursorSprite, 2);

			hideRightArrow();
			dirtyFlags2[10] |= 1;

			System.out.println("m_ToolSelectorPosY: " + clipTop + " m_ToolSelectorPosX: " + clipLeft + " totalHeight: "
					+ totalHeight);
		} else if (event == 1) {
			if (cursorSprite != -1) {
				markSpriteDone(cursorSprite);
				clearSpriteRepeat(cursorSprite);
				cursorSprite = -1;
			}
			setCellBits(11, 4, 0x200, 768);

			popFlags();

			clearCellBits(10, 6, 16384);

			// Clears only the first queued slot pairing 10 with 6 among the 25 slots.
			for (int i = 0; i < 25; i++) {
				if (enemyBuffer[i] == 10 && queuedSlots[i] == 6) {
					enemyBuffer[i] = -1;
					queuedSlots[i] = -1;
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

			clearDirty(10, 6);
			// The reset is skipped while a scroll is still in progress, so the animation can
			// finish and reset itself.
			if (actionCount == actionStep || !moving) {
				resetToolSelector(actionStep);
			}
			setSpriteActive(cursorSprite, true);

			lockInput();

			hideRightArrow();
			dirtyFlags2[10] |= 1;

		} else if (event == 4) {
			setSpriteActive(cursorSprite, false);
			if (hoverSprite != -1) {
				markSpriteDone(hoverSprite);
				clearSpriteRepeat(hoverSprite);
				hoverSprite = -1;
			}
		}
	}

	private static void drawSlot(int selected_card, int centerX, int centerY, int radius) {
		placeNode(activeIcon, selected_card, centerX, centerY, radius);
		setSpriteLayer(buttonIds[selected_card], 1);
	}

}
