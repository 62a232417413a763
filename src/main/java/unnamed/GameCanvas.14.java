package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Thread gameThread;
    private static Graphics screenGraphics;
    private static boolean paused = false;
    private static int frameCounter = 0;
    private static int cameraY2 = 0;
    private static int speed = 0;
	private static boolean active = true;
	static int currentIndex2;
	private static int[] pageOffsets;
	private static byte[] levelData2;
	private static int dataPos;
	private static byte[][][] tileData;
	private static int cursorX2;
	private static int cursorY;
	private static int selectedIndex;
	private static int cursorMax;
	private static boolean needsRedraw2;
	private static int viewX;
	private static int cursorX3;
	private static int cursorY3;
	private static boolean dirty;
	private static int baseX = 0;
	private static int scrollX = 0;
	private static int scrollY = 0;
	private static int cellTop = 0;
	private static int cursorCol = 0;
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
	private static int lineHeight = 59;
	private static int menuLeft = 8;
	private static int cursorLimitX = 156;
	private static int boxRight = 143;
	private static int cellWidth = 8;
	private static int cellHeight = 5;
	private static long currentPollTimeMs = 0L;
	private static boolean isPaused = false;
	private static int[] cellWidth2;
	private static int[] cellHeight2;
	public static Sprite[] sprites;
	public static short[][][] tileMap;
	private static int[] columns;
	private static int[] hitList;
	private static Sprite[] auxSprites;
	private static int[] animFrames;
	private static int[][] groupIds;
	private static int[] cellCounts;
	private static int[] mapHeights;
	private static Graphics activeGraphics;
	private static int pendingTarget;
	private static boolean introShown;
	private static int pendingArg;
	private static boolean dialogOpen;
	private static boolean hasFlagB;
	private static int mode;
	private static int previousMode;
	private static int pendingIndex;
	private static int selectedSlot;
	private static int chosenItem;
	private static long menuStartTime;
	private static Sprite backgroundSprite;
	static short selectedItem = -1;
	private static long endTime;
	private static short[] itemIds;
	private static short[] itemCounts2;
	private static Sprite[] cachedImages;
	private static short[] actionQueue;
	private static byte byteState;
	private static byte[] partyFlags;
	private static boolean hasExtendedData;
	private static boolean hasMinimap;
	private static short buttonIconA;
	private static boolean allowCameraUpdates;
	private static short[] barIcons;
	public static int viewWidth;
	private static int viewHeight;
	private static int menuTop;
	private static int mapPixelHeight;
	private static int dragStartX;
	private static int dragStartY;
	private static int animStep;
	public static int blinkTimer;
	private static int currentPlayer;
	private static int lastStage;
	public static int[] anchorBounds;
	private static int dirtyFlags;
	public static Sprite[] activePanels;
	private static short[] levelData3;
	private static short[][] hitBoxes;
	private static short leftIdA;
	private static short bombCount;
	private static short keyCount;
	private static short downKeyId;
	private static short currentTileId;
	private static int[] activeTargets;
	private static int[] dirtyFlags2;
	private static int[] entryCount;
	private static int[] cursorIndex2;
    private static int[] firstItem;
    private static int[] currentIndex;
    private static byte activePage;
    private static int bonus;
    static int cursorIndex;
    private static int[][] gridTable;
    private static int filterType;
    private static int filterRow;
    private static int lastStateCode;
    private static int prevMenuRow;
    private static int matchCount;
    private static int[] itemIndex;
    private static int focusIndex;
    private static int bonusX;
    private static int difficulty;
    private static Sprite focusSprite;
    private static short focusFrame;
    private static int currentStageIndex;
    private static int counter;
    private static short[] attrTable;
    private static short[][] cardTable;
    private static short[] hitPoints;
    private static short[][] eventTable;
    private static Sprite2[][] itemRecords;
    private static Sprite2[] animations;
    public static byte currentChapter = 0;
    private static byte[] eventTypes;
    private static int[] eventParams;
    private static byte eventCount2;
    private static boolean[] visitedFlags;
    private static boolean anyUnlocked;
    private static int currentLayer = -1;
    private static int pointerY = -1;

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
					if(hasExtendedData) {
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
	private static void paintTab(int i, int j, int stage) {
		switch(i) {
		case 0:
			collectMatching(j, stage, 2, 3);
			break;

		case 1:
			collectMatching(j, stage, 67, 70);
			break;

		case 2:
			collectMatching(j, stage, 4, 66);
			break;
		}
	}

	/**
	 * Uses the same tab-to-range mapping as paintTab; any other tab counts as 0.
	 */
	private static int countTab(int i, int stage, int j) {
		switch(i) {
		case 0:
			return countCells(stage, j, 2, 3);

		case 1:
			return countCells(stage, j, 67, 70);

		case 2:
			return countCells(stage, j, 4, 66);

		default:
			return 0;
		}
	}

	/**
	 * Clears the focus and resets pages 0 and 2 before refilling, so stale cursor positions never
	 * index a shorter new list.
	 */
	private static void selectItem(int stage, int j) {
		int valid = 0;

		focusSprite = null;
		focusFrame = 0;

		focusIndex = -1;

		resetSlot(0);

		cursorIndex2[0] = 0;
		firstItem[0] = 0;
		currentIndex[0] = 0;
		activePage = 0;

		resetSlot(2);

		cursorIndex2[2] = 0;
		firstItem[2] = 0;
		currentIndex[2] = 0;

		setCellBits(activeTargets[j], getAnimFrames(bonusX), 2, 65535);

		// With no matches the cell bits are still set but no focus item, arrows or dirty flags are
		// applied.
		if(matchCount > 0) {
			// The focus index is clamped or wrapped into 0..matchCount-1, so it is a valid index
			// into itemIndex below.
			focusIndex = wrapIndex(stage, 0, matchCount - 1);

			loadCellRect(activeTargets[j], 2);

			// Navigation arrows only make sense when there is more than one entry to cycle
			// through.
			if(matchCount > 1) {
				blinkNavigationArrows((anchorBounds[0] + 9), (anchorBounds[1] + ((anchorBounds[3] - 15) / 2)), ((anchorBounds[0] + anchorBounds[2]) - 9), (anchorBounds[1] + ((anchorBounds[3] - 15) / 2)), 2);
			}

			int currentIndex = itemIndex[focusIndex];
			int base = currentIndex * 12;
			int cardIndex = (attrTable[base + 1] >> 8);
			int targetSlot = activeTargets[j];
			int i = 0;

			switch(bonusX) {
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
				currentStageIndex = itemIndex[focusIndex];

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

			setCellBits(activeTargets[j], getAnimFrames(bonusX), 2, 65535);

			// Card rows hold pairs, so length / 2 gives the pair count; only pairs from index 7
			// upward are checked, highest first, and each flagged pair adds the entry at 1 + 2i.
			for(i = (cardTable[cardIndex].length / 2) - 1; i >= 7; i--) {
				if(isFlagged(cardIndex, i)) {
					addEntry(cardTable[cardIndex][1 + (i << 1)], 72, 4, 0);
				}
			}

			// A negative cursor left on the page is clamped to 0 before moving.
			moveCursor(cursorIndex2[activePage] < 0 ? 0 : cursorIndex2[activePage], false);

			if(difficulty != -1) {
				switch(difficulty) {
				case 0:
					setCell(10, 7, 5395);
					counter = -1;
					break;

				case 1:
					updateSlotState(5);
					setCell(10, 7, 5394);
					counter = -1;
					break;

				case 2:
					setCell(10, 7, 5397);
					counter = -1;
					break;

				case 3:
					setCell(10, 7, 5396);
					counter = -1;
					break;
				}
			}

			dirtyFlags2[activeTargets[j]] |= 1;
			// The low four global dirty bits are set together with the target's own redraw bit so
			// the whole panel repaints.
			dirtyFlags |= 0x0F;
		}
	}

	/**
	 * Tab 0 uses 6 frames; every other tab uses 9.
	 */
	private static int getAnimFrames(int stage) {
		if(stage == 0) {
			return 6;
		}

		return 9;
	}

	/**
	 * Flag bits start at short 7 of record i, 16 per short; for example, j = 18 is bit 2 of short
	 * 8.
	 */
	private static void setFlag(int i, int j, int k) {
		int valid = 0;

		if(k == 1) {
			if((attrTable[7 + i * 12 + ((j) / 16)] & (1 << ((j) % 16))) != 0) {
				valid = 1;
			}

			attrTable[7 + i * 12 + ((j) / 16)] |= (1 << ((j) % 16));
		} else {
			attrTable[7 + i * 12 + ((j) / 16)] &= ~(1 << ((j) % 16));
		}

		// Conditions are rechecked after every flag change, and the item list is rebuilt only in
		// list modes 0 and 4.
		checkConditions(gridTable, -1, -1);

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

		cursorIndex2[3] = 0;
		firstItem[3] = 0;
		currentIndex[3] = 0;

		int count = 0;

		// Mode 1 follows a linked chain through stat 5 until it reaches -1, recording each node id
		// in itemCounts2; the chain must end, or the loop never stops.
		if(mode == 1) {
			short id;
			Sprite2 list = Sprite2.findById((id = itemRecords[currentChapter][itemIds[selectedSlot]].getStat(2)));

			short cnt = list.getStat(2);
			addEntry(cnt, 2568, 4, 3);

			itemCounts2[count++] = (short)id;

			while(true) {
				if(list.getStat(5) == -1) {
					break;
				}

				short next;
				list = Sprite2.findById((next = list.getStat(5)));

				cnt = list.getStat(2);
				addEntry(cnt, 2568, 4, 3);

				itemCounts2[count++] = (short)next;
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

	private static void handleMode(int i, int j) {
		int count = 0;
		int valid = 0;

		// Phase 2 runs the per-frame logic. Menu input is handled only when no blink or animation
		// is running and camera updates are off.
		if(j == 2) {
			updateHitTargets();

			if((blinkTimer < 0) && (animStep < 0)) {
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
						clearDirty(3, 0);
						clearDirty(activeTargets[currentIndex2], 1);

						if(isInputDelayOver()) {
							leftHeld = isPointerOutsideBox(71, 47 + (count * 20) + 10, 40, 24);

							rightHeld = isPointerOutsideBox(71, 38, 40, 24);

							setSpriteActive(keyCount, (!leftHeld));
							setSpriteActive(downKeyId, (leftHeld));

							setSpriteActive(leftIdA, (!rightHeld));
							setSpriteActive(bombCount, (rightHeld));

							if((isKeyPressed(4352)) || isTapInBox(71, 47 + (count * 20) + 10, 40, 24)) {
								moveCursor(cursorIndex2[activePage] + 1, true);
							} else if((isKeyPressed(1028)) || isTapInBox(71, 38, 40, 24)) {
								moveCursor(cursorIndex2[activePage] - 1, true);
							}

							if(isPointerOutsideBox(menuLeft, lineHeight, cursorLimitX, (count * 20))) {
								// Turns the pointer position into a row: for example, pointerY 100
								// with lineHeight 59 gives row 2, offset by the first visible
								// item.
								int n = (pointerY - lineHeight) / 20;
								i = n + firstItem[activePage];

								if(i != cursorIndex2[activePage]) {
									moveCursor(cursorIndex2[activePage] + (i - cursorIndex2[activePage]), true);
								}
							}

							if(isPointerOutsideBox(80, 322, 80, 32)) {
								updateSlotState(6);
							} else {
								updateSlotState(5);
							}

							if(isKeyPressed(393248) || (isTapInBox(0, 350, 60, 30) && bonus != 0) || isTapInBox(80, 322, 80, 32) ||
								isTapInBox(menuLeft, lineHeight, cursorLimitX, (count * 20))) {
								markDirty(3, 0);
								markDirty(3, 1);

								setSpriteActive(leftIdA, false);
	                            setSpriteActive(bombCount, false);
	                            setSpriteActive(keyCount, false);
	                            setSpriteActive(downKeyId, false);

	                            selectedSlot = cursorIndex2[activePage];
	                            mode = 1;

	                            refreshItemList();
	                            checkConditions(gridTable, -1, -1);
							}
						}
						break;

					case 1:
						short recordId;
						Sprite2 rec;

						// A chain with a single node has nothing to choose from, so its reward is
						// applied and the code goes straight to mode 2.
						if((rec = Sprite2.findById((recordId = itemRecords[currentChapter][itemIds[selectedSlot]].getStat(2)))).getStat(5) == -1) {
							markDirty(3, 0);
							setSpriteActive(leftIdA, false);
							setSpriteActive(bombCount, false);
							setSpriteActive(keyCount, false);
							setSpriteActive(downKeyId, false);

							chosenItem = 0;
							short reward;

							if((reward = rec.getStat(0)) > 0) {
								toggleItem(reward);
							}

							mode = 2;
							checkConditions(gridTable, -1, -1);
							break;
						}

						clearDirty(3, 0);
						clearDirty(activeTargets[currentIndex2], 1);

						setCell(11, 4, itemRecords[currentChapter][itemIds[selectedSlot]].getStat(0));
						refreshCell(11, 4, 0);

						if(currentLayer != itemRecords[currentChapter][itemIds[selectedSlot]].getStat(0)) {
							currentLayer = itemRecords[currentChapter][itemIds[selectedSlot]].getStat(0);
						}

						if(isInputDelayOver()) {
							leftHeld = isPointerOutsideBox(71, 47 + (count * 20) + 10, 40, 24);

							rightHeld = isPointerOutsideBox(71, 38, 40, 24);

							setSpriteActive(keyCount, (!leftHeld));
							setSpriteActive(downKeyId, (leftHeld));

							setSpriteActive(leftIdA, (!rightHeld));
							setSpriteActive(bombCount, (rightHeld));

							if((isKeyPressed(4352)) || isTapInBox(71, 47 + (count * 20) + 10, 30, 14)) {
								moveCursor(cursorIndex2[activePage] + 1, true);
							} else if((isKeyPressed(1028)) || isTapInBox(71, 47, 30, 14)) {
								moveCursor(cursorIndex2[activePage] - 1, true);
							}

							if(isPointerOutsideBox(menuLeft, lineHeight, cursorLimitX, (count * 20))) {
								int n = (pointerY - lineHeight) / 20;
								i = n + firstItem[activePage];

								if(i != cursorIndex2[activePage]) {
									moveCursor(cursorIndex2[activePage] + (i - cursorIndex2[activePage]), true);
								}
							}

							if(isKeyPressed(393248) || (isTapInBox(0, 350, 60, 30) && bonus != 0) || isTapInBox(73, 322, 96, 22) ||
								isTapInBox(menuLeft, lineHeight, cursorLimitX, (count * 20))) {
								markDirty(3, 0);

								setSpriteActive(leftIdA, false);
								setSpriteActive(bombCount, false);
								setSpriteActive(keyCount, false);
								setSpriteActive(downKeyId, false);

								setCell(11, 4, -1);
								refreshCell(11, 4, 0);

								if(currentLayer != -1) {
									currentLayer = -1;
								}

								chosenItem = cursorIndex2[activePage];

								short reward;
								if((reward = Sprite2.findById(itemCounts2[chosenItem]).getStat(0)) > 0) {
									toggleItem(reward);
								}

								mode = 2;
								checkConditions(gridTable, -1, -1);
							}
						}
						break;

					case 2:
						Sprite2 chosen = Sprite2.findById(itemCounts2[chosenItem]);

						// Counters are updated only for multi-node chains whose item is not yet
						// marked done, so repeat tries are not counted twice.
						if(Sprite2.findById((itemRecords[currentChapter][itemIds[selectedSlot]].getStat(2))).getStat(5) != -1) {
							if((attrTable[7 + getCategoryCode() * 12 + (itemIds[selectedSlot] / 16)] & (1 << (itemIds[selectedSlot] % 16))) == 0) {
								int isType;

								if((isType = (chosen.getStat(3) == 1) ? 1 : 0) != 0) {
									levelData3[13] = (short) (levelData3[13] + 1);
								}
								levelData3[14] = (short) (levelData3[14] + 1);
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

							writeRecord(soundId, 16, getCategorySlot(), chosen.getStat(4));
							mode = 0;
						}

						checkConditions(gridTable, -1, -1);
						break;

					case 3:
						// Mode 3 walks the linked list through stat 1 to check whether
						// pendingIndex matches any node's stat 0. When stat 1 is already -1, any
						// choice is valid.
						i = pendingIndex;

						int record = itemIds[selectedSlot];

						valid = 1;
						short node;
						if((node = itemRecords[currentChapter][record].getStat(1)) != -1) {
							valid = 0;

							while(node != -1) {
								if(i == Sprite2.findById(node).getStat(0)) {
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
									levelData3[11] = (short) (levelData3[11] + 1);
								}

								levelData3[12] = (short) (levelData3[12] + 1);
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

							writeRecord(soundId, 16, getCategorySlot(), 0);

							mode = 2;
							pendingIndex = -1;
						}

						checkConditions(gridTable, -1, -1);
						break;

					case 4:
						markDirty(3, 0);

						setSpriteActive(leftIdA, false);
                        setSpriteActive(bombCount, false);
                        setSpriteActive(keyCount, false);
                        setSpriteActive(downKeyId, false);

						break;
					}
				}
			}

			updateScript();
			checkArrowInput();
		} else if(j == 3) {
			// List modes draw page 3; all other modes draw page 0.
			if((mode == 0 || mode == 1)) {
				activePage = 3;
			} else {
				activePage = 0;
			}

			drawCursor();

			short icon = 0;
			if(mode == 1) {
				icon = Sprite2.findById(itemCounts2[cursorIndex2[activePage]]).getStat(4);
			}

			if((mode == 0 || mode == 1)
					&& (activeTargets[currentIndex2] == 3)) {
				backgroundSprite.paint(activeGraphics, (mode == 1) ? icon : 0, (240 - getColumnX(getCategorySlot())), getPanelY(getCategorySlot()), 0, 0, 0);
			}

			dirtyFlags2[3] |= 1;

			renderLayer(activeTargets[i], 0, 0);

		    updateArrowSlots();

			if(hasFlagB) {
				renderLayer(10, 0, 0);
				paintBars();
			}

			updateSceneInput();
		} else if(j == 0) {
			setTargetSlot(3);

			resetSlot(3);

			cursorIndex2[3] = 0;
			firstItem[3] = 0;
			currentIndex[3] = 0;

			setSpriteActive(leftIdA, false);
            setSpriteActive(bombCount, false);
            setSpriteActive(keyCount, false);
            setSpriteActive(downKeyId, false);

            markDirty(activeTargets[currentIndex2], 1);

			dataPos = pageOffsets[currentIndex2];

			pendingTarget = readBigEndianInt(levelData2, dataPos);

			dataPos += 4;

			openItemPanel(currentPlayer = pendingTarget, true);

			// Hit-point records are 8 shorts wide per player; the high byte of short 5 is passed
			// as the event parameter.
			int base = currentPlayer << 3;

			queueEvent(41, hitPoints[base + 5] >> 8);
			queueEvent(41, 44);

			pushState(6);

			currentTileId = 5387;

			mode = 0;

			pendingIndex = -1;
			selectedSlot = -1;

			// The background sprite is loaded once and kept until the panel closes and clears it.
			if(backgroundSprite == null) {
				short sprite;
				backgroundSprite = loadSprite((sprite = eventTable[getCategorySlot()][2]), 0, true, false);
			}

			pendingArg &= ~0x1;

			introShown = true;

			hasMinimap = true;
		} else if(j == 1) {
			tileData[44] = null;
			pendingTarget = -1;
			pendingIndex = -1;
			selectedSlot = -1;

			backgroundSprite = null;

			// Saving happens only when the player on close is the last stage's player.
			if(lastStage == currentPlayer) {
				writeSaveFile();
				saveRecord();
			}

			dialogOpen = true;
			hasFlagB = true;

			blinkTimer = -1;

			removeEvent2(13);

			animStep = -1;

			removeEvent2(12);

			if(anyUnlocked) {
				anyUnlocked = false;
				for(int ii = 0; ii < visitedFlags.length; ii++) {
					visitedFlags[ii] = false;
				}
			}

			introShown = true;

			hasMinimap = false;

			setSpriteActive(leftIdA, false);
            setSpriteActive(bombCount, false);
            setSpriteActive(keyCount, false);
            setSpriteActive(downKeyId, false);

			setupViewport(1);
		} else if(j == 5) {
			dragStartX = 0;
			dragStartY = -1;
			setCamera(0, 43, 240, 256);

			if(sprites[currentChapter] == null || tileMap[currentChapter] == null) {
				menuTop = viewWidth;
				mapPixelHeight = viewHeight;
			} else {
				menuTop = columns[currentChapter] * cellWidth2[currentChapter];
				mapPixelHeight = hitList[currentChapter] * cellHeight2[currentChapter];

				computeOffset();
			}
			// computeOffset may set dragStartY; if it is still -1, it defaults to the map width.
			if(dragStartY == -1) {
				dragStartX = 0;
				dragStartY = menuTop;
			}

			dialogOpen = true;
			hasFlagB = true;

			setSpriteActive(leftIdA, false);
			setSpriteActive(bombCount, false);
			setSpriteActive(keyCount, false);
			setSpriteActive(downKeyId, false);

			markDirty(activeTargets[currentIndex2], 1);

			// The intro scroll runs once per opening; introShown is set again by phases 0 and 1.
			if(introShown == true) {
				introShown = false;
				startScroll(animations[currentChapter].getStat(4), animations[currentChapter].getStat(5));
				lockInput();
			}

			setCurrentLayer(animations[currentChapter].getStat(7), 4);

			markDirty(11, 13);
			markDirty(11, 14);

			buildTileTable(currentPlayer);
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
			lastStateCode = filterType;
			filterType = 4;
			prevMenuRow = filterRow;
			filterRow = 0;

			if(isPaused && animations[currentChapter].getStat(12) != -1) {
				SoundServer.stopAll();
				SoundServer.playSoundOnce(animations[currentChapter].getStat(12), -1);

				isPaused = false;
			}
		} else if(j == 4) {
			setSpriteActive(leftIdA, false);
            setSpriteActive(bombCount, false);
            setSpriteActive(keyCount, false);
            setSpriteActive(downKeyId, false);

            markDirty(activeTargets[currentIndex2], 1);
		}
	}

	/**
	 * The queue has no bounds check; eventCount2 is a byte and must stay below the array lengths.
	 */
	private static void queueEvent(int type, int param) {
		eventTypes[eventCount2] = (byte)type;
		eventParams[eventCount2] = param;
		eventCount2++;
	}

	/**
	 * Removes only the first event of the given type, shifting later entries down to keep the
	 * queue in order.
	 */
	private static void removeEvent(int i) {
		int j = 0;

		for(j = 0; j < eventCount2; j++) {
			if(eventTypes[j] == i) {
				for(int k = (j + 1); k < eventCount2; k++) {
					eventTypes[k - 1] = eventTypes[k];
					eventParams[k - 1] = eventParams[k];
				}

				eventCount2--;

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
		animFrames[slot] = frame;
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
		animFrames[slot] = frame;

		for(int i = 0; i < 16; i++) {
			if(i < count) {
				groupIds[slot][i] = first + i;
			} else {
				groupIds[slot][i] = -1;
			}
		}

		groupIds[slot][16] = count;
	}

}
