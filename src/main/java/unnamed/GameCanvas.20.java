package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	public static GloftCSIM midlet;

	public static GameCanvas instance;
	private static Graphics screenGraphics;
	private static boolean paused = false;
	public static boolean running = true;

	private static int frameCounter = 0;
	private static int cameraY2 = 0;
	private static int speed = 0;
	private static boolean active = true;

	static int currentIndex2;
	private static int[] pageOffsets;
	private static byte[] levelData2;
	private static int dataPos;
	private static int cursorX2;
	private static int cursorY;
	private static boolean needsRedraw2;
	private static byte[] leftLabel;
	private static int cursorX3;
	private static boolean[] animToggles = new boolean[16];
	private static int baseX = 0x0;
	private static int scrollX = 0x0;
	private static int scrollY = 0x0;
	private static int cellTop = 0x0;
	private static int cellBottom = 0x0;
	private static int colCount = 0x0;
	private static int[][][] grid;
	private static int cursorCol = 0x0;
	private static int cursorRow = 0x0;
	private static boolean leftHeld = false;

	private static int lineHeight = 59;
	private static int boxRight = 143;


	private static long timerStart = 0L;
	private static long currentPollTimeMs = 0L;

	private static boolean isPaused = false;
	private static Graphics bufferGraphics;
	private static int[] animFrames;
	private static int[] ammoCounts;
	private static int currentMap;
	private static int animationFrame;
	private static boolean dialogOpen;
	private static boolean hasFlagB;
	private static long menuStartTime;
	private static short[] itemIds;
	private static byte byteState;
	private static short[] barIcons;
	private static short[] enemyBuffer;
	public static int cameraOffsetX2;
	public static int viewWidth;
	private static int viewHeight;
	private static int menuTop;
	private static int dragStartX;
	private static int dragStartY;
	private static boolean confirmShown;
	private static int currentPlayer;
	private static int menuSelection;
	public static Sprite[] activePanels;
	private static short[] levelData3;
	private static int[] activeTargets;
	private static int[] dirtyFlags2;

	static int cursorIndex;
	private static int filterType;
	private static int lastStateCode;
	private static int difficulty;
	private static int currentStageIndex;
	private static int flags;
	private static short[] buttonIds;
	private static short[] attrTable;
	private static short[][] cardTable;
	private static short[][] cardLayout;
	public static Sprite2[][] actorTable;
	private static Sprite2[][] doorObjects;
	public static Sprite2[][] activeObjects;
	private static Sprite2[] animations;

	public static byte currentChapter = 0;
	private static boolean loading2;
	private static boolean exitRequested;

	private static int cursorLimit;
	private static int commandState;
	private static int matchCount2;
	private static int[] cardOrder;
	private static int[] cardSlots;

	private static int[] pathCounts;
	private static boolean blinkOn;
	private static boolean blinkEnabled;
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

	private static short[] cardSlots2;
	private static short[] slotTable;

	private static int cardCount;
	private static int currentLayer = -1;
	private static boolean quitAfterBlink = false;


	/**
	 * Phase 0 opens the panel and reads the player id from the page data, 1 restores the previous
	 * player, 2 runs per-frame logic and builds the board on its first pass, 3 draws, 4 hides the
	 * confirm prompt and 5 loads the scene.
	 */
	private static void handleState(int phase) {
		int row = 0, pair = 0;
		int col;
		switch (phase) {
		case 0:
			setCellRect(6, 0, 0, 0, 240, 16);
			setCellRect(6, 1, 30, 4, 180, 9);

			// The current player is saved here so that phase 1 and the exit path can restore it.
			menuSelection = currentPlayer;

			// The player id is stored as a 4-byte big-endian int at the start of the current page,
			// and dataPos then moves past it.
			dataPos = pageOffsets[currentIndex2];
			currentPlayer = readBigEndianInt(levelData2, dataPos);
			dataPos += 4;

			openItemPanel(currentPlayer, false);
			pushState(6);
			dragStartX = 0;
			dragStartY = -1;
			loading2 = false;
			cursorLimit = currentStageIndex - 4;
			cursorIndex = -1;

			commandState = 0;
			dialogOpen = true;
			return;
		case 1:
			dragStartX = 0;
			dragStartY = -1;

			currentPlayer = menuSelection;

			confirmShown = false;

			return;
		case 2:
			if (hasFlag(buttonIds[0]))
				setSpriteActive(buttonIds[0], false);
			if (!(isKeyPressed(0x10000) || removeEvent2(20) || isPointerInBox(180, 350, 60, 30, false))) {
				if (isKeyPressed(0x40020))
					handleCommand(24, 0);
				if (grid != null && (isPointerOutsideBox(0, 43, 240, 256) || isPointerInBox(0, 43, 240, 256, false))) {
					col = dirY * dirX;
					row = 0;
					pair = 0;
					// Walks every cell in the same row-major order the board was built, so i
					// matches the cell index used by updateSprite.
					for (int i = 0; i < col; i++) {
						if (isPointerInBox(grid[row][pair][0],
								grid[row][pair][1], cursorCol, cursorRow, false)) {
							handleCommand(24, 0);
							clearPointerDown();
							break;
						}
						if (isPointerOutsideBox(grid[row][pair][0],
								grid[row][pair][1], cursorCol, cursorRow)) {
							cursorIndex = i;
							updateSprite(i);
							break;
						}
						// The column wraps at dirY, matching the layout loop.
						if (++pair >= dirY) {
							pair = 0;
							row++;
						}
					}
				}
				if (removeEvent2(4)) {
					dirtyFlags2[6] |= 1;
					setCell(11, 4, 7689);
					setCellFlag(11, 4, 0);
					if (currentLayer != 7689) {
						currentLayer = 7689;
					}
				}
				if (commandState == 0) {
					loading2 = true;
					levelData3[0] = 0;
					levelData3[1] = 0;
					levelData3[2] = 0;
					levelData3[3] = 0;
					int last = cardTable[1].length / 2 - 7;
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
					switch (levelData3[16]) {
					case 0:
						dirY = 4;
						dirX = 3;
						break;
					case 1:
						dirY = 4;
						dirX = (byte) (3 + ((fillPercent > 50) ? 1 : 0));
						break;
					case 2:
						dirY = (byte) (4 + ((fillPercent > 50) ? 1 : 0));
						dirX = 4;
						break;
					default:
						break;
					}
					dirY = (byte) clamp(dirY, 3, 6);
					dirX = (byte) clamp(dirX, 3, 4);
					// The board must hold an even number of cells so every card can be paired; an
					// odd product such as 3x3 grows one column to 4x3.
					if ((byte) (dirY * dirX) % 2 == 1) {
						dirY = (byte) clamp(++dirY, 3, 6);
					}
					// The fade length scales with the pair count, 20000 per pair; 6 pairs give
					// 120000.
					initFade((dirY * dirX >> 1) * 20000, 180);
					loading2 = false;
					// At most 6 groups, and never more than the number of pairs, so no group can
					// be left with zero cells.
					byte groupCount = (byte) clamp(6, 0, dirY * dirX >> 1);
					Random random = new Random((long) System.currentTimeMillis());
					// Centres the board horizontally using 35-pixel columns; for 4 columns on a
					// 240-wide view this gives (240 - 134) >> 1 = 53.
					short startX = (short) (viewWidth - ((dirY * 35) - 6) >> 1);
					short startY = (short) (viewHeight - ((dirX * 36) - 25) >> 1);
					// every group gets cells in pairs, so each card has a match
					byte[][] groupSlots = new byte[groupCount][2];
					// Each pass hands two cells to one group, spreading the dirY*dirX/2 pairs
					// round-robin from frameCounter; with a 4x3 board that is 6 pairs over up to 6
					// groups.
					for (int k = 0; k < dirY * dirX >> 1; k++) {
						byte group = (byte) ((frameCounter + k) % groupCount);
						groupSlots[group][0] = group;
						groupSlots[group][1] += 2;
					}
					int doorCount = doorObjects[currentChapter].length;
					short rowIdx = 0;
					short colIdx = 0;
					grid = new int[dirX][dirY][2];
					cursorCol = 29;
					cursorRow = 29;
					// Door objects are walked in order and the walk stops at the first with index
					// 73 or more; objects past the board size are parked instead of placed.
					for (int k = 0; k < doorCount; k++) {
						if (doorObjects[currentChapter][k].index >= 73) {
							break;
						}
						if (k >= dirY * dirX) {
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
							// Cells fill row by row: colIdx runs to dirY and then wraps into the
							// next row.
							if (++colIdx >= dirY) {
								colIdx = 0;
								rowIdx++;
							}
						}
					}
					activeSlotNo = -1;
					cellCount = (byte) (dirY * dirX);
					cursorCellX = 0;
					cursorCellY = 0;
					hintSlots = new int[cellCount >> 1];
					for (int m = 0; m < hintSlots.length; m++) {
						hintSlots[m] = -1;
					}
					updateSprite(0);
					loading2 = true;
					if (setSpriteFrame(8, 2)) {
						writeSection(5);
						writeSection(6);
					}
					lastStateCode = filterType;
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
					System.arraycopy(cardSlots2, 28, slotTable, cardCount * 14, 14);
					pushState(11);
					return;
				}
				// The fade runs out unless exit was asked for; once it expires, a sound plays and
				// state 4 copies the result row on the next frame.
				if (commandState != 5) {
					if (stepFade() || exitRequested) {
						dirtyFlags2[11] |= 1;
						dirtyFlags2[6] |= 1;
					} else {
						SoundServer.playSound(111);
						updateSlotEntry(6915, -1, 134, -1);
						commandState = 4;
					}
				}
				updateState();
				checkArrowInput();
				updateAnimations();
				updateScript();
				return;
			}
			int noCells;
			// Scoring only happens when every cell has been cleared; otherwise only the failure
			// counter in slot 8 grows. The averaged percentages divide by levelData3[1] and
			// levelData3[3], so both must be non-zero here.
			if ((noCells = cellCount <= 0 ? 1 : 0) != 0) {
				levelData3[6] += (100 * levelData3[0] / levelData3[1] + 100 * levelData3[2] / levelData3[3]) / 2;
				levelData3[7]++;
			} else {
				levelData3[8]++;
			}
			// The four tally entries are cleared whether the round was won or lost, so the next
			// round starts from zero.
			levelData3[0] = 0;
			levelData3[1] = 0;
			levelData3[2] = 0;
			levelData3[3] = 0;
			resetLayout();
			saveRecord();
			openActorPanel(menuSelection, false);
			removeEvent(52);
			int slot = 6;
			setSpriteActive(6, false);
			return;
		case 3:
			updateArrowSlots();
			if (hasFlagB) {
				renderLayer(10, 0, 0);
				clearLayer();
			}
			updateSceneInput();
			renderLayer(6, 0, 18);
			// Only player 8 uses this: one reset per frame for each finished face-up card while
			// cursorGroupA stays positive.
			if (currentPlayer == 8 && cursorGroupA > 0) {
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
					cursorGroupA--;
				}
			}

			drawObjects(0);
			if (hintSlots != null) {

				screenGraphics.setClip(0, 34, 240, 25);
				activePanels[actorTable[currentChapter][75].animId].render(screenGraphics, 0, 0, 34, 0, 0, 0);
				// Centres the hint row: each slot is 16 pixels wide, so 6 slots start at (240 -
				// 96) >> 1 = 72.
				int nextX = 240 - (hintSlots.length << 4) >> 1;
				for (int i = 0; i < hintSlots.length; i++) {
					// Slots still at -1 show the empty frame 11; filled slots show frame 12 with
					// their own image.
					if (hintSlots[i] == -1) {
						activePanels[actorTable[currentChapter][76].animId].render(screenGraphics, 11, nextX, 40, 0, 0, 0);
						nextX += 16;
						continue;
					}
					activePanels[actorTable[currentChapter][76].animId].setFrame(hintSlots[i]);
					activePanels[actorTable[currentChapter][76].animId].render(screenGraphics, 12, nextX, 40, 0, 0, 0);
					nextX += 16;
				}
			}
			break;
		case 4:
			confirmShown = false;
			break;
		case 5:
			computeOffset();
			setViewRect(0, 43, 240, 256);
			if (dragStartY == -1) {
				dragStartX = 0;
				dragStartY = menuTop;
			}
			loadScene();
			loadActors();
			setStartPosition(animations[currentChapter].getStat(4), animations[currentChapter].getStat(5));
			flags = animations[currentChapter].getStat(6) | (flags & 0xf000);
			loadLayers();
			resetCell(11, 13);
			resetCell(11, 14);
			setCell(11, 14, -1);
			setCell(11, 4, animations[currentChapter].getStat(7));
			setCellFlag(11, 4, 0);
			if (currentLayer != animations[currentChapter].getStat(7)) {
				currentLayer = animations[currentChapter].getStat(7);
			}
			dirtyFlags2[11] |= 1;
			initSlotEntry(6919, 5, animations[currentChapter].getStat(8), animations[currentChapter].getStat(9));
			setScrollTarget(animations[currentChapter].getStat(10), animations[currentChapter].getStat(11));
			setScrollOffset(0, 0);
			viewWidth = 240;
			menuTop = 240;
			dragStartX = 0;
			dragStartY = 240;
			dirtyFlags2[6] |= 1;
			if (isPaused && animations[currentChapter].getStat(12) != -1) {
				SoundServer.stopAll();
				SoundServer.playMusic(animations[currentChapter].getStat(12), -1);
				isPaused = false;
				return;
			}
			break;
		}
	}

	private static int countItems(int itemId) {
		int count = 0;
		int slot;
		if (difficulty == 1) {
			for (slot = 0; slot < 62; slot++) {
				// Each slot takes a 12-short record in attrTable, offset by 4 records; slot 0
				// starts at 48.
				int stageBase = (slot + 3 + 1) * 12;
				if (cardTable[attrTable[stageBase + 1] >> 8][13] == itemId &&
						(0xff & attrTable[stageBase] & 2) != 2 &&
						(0xff & attrTable[stageBase] & 1) != 1 &&
						(0xff00 & attrTable[stageBase] & 1024) == 1024) {
					count++;
				}
			}
		} else if (difficulty == 2) {
			for (slot = 0; slot < 62; slot++) {
				int stageBase = (slot + 3 + 1) * 12;
				if (cardTable[attrTable[stageBase + 1] >> 8][13] == itemId &&
						(attrTable[stageBase] & 1026) == 1026) {
					count++;
				}
			}
		}
		return count;
	}

	private static boolean hasLink(int target, int row) {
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
		pathCounts[0] = cardSlots[0];
		pathCounts[1] = cardSlots[matchCount2];
		buildLayer(pathCounts, 0, true);
		computeOffset();
		setCell(activeTargets[index], 2, cardTable[attrTable[(cardOrder[matchCount2] + 3 + 1) * 12 + 1] >> 8][1]);
		setCell(activeTargets[index], 1, cardTable[attrTable[(cursorLimit + 3 + 1) * 12 + 1] >> 8][1]);
	}

	private static void startBlink(boolean enable) {
		blinkOn = false;
		blinkEnabled = enable;
		blinkPhase2 = -1;
	}

	private static void tickBlink() {
		if (blinkEnabled) {
			// blinkOn flips on every tick and the phase only moves on the ticks where it turns on;
			// the third such step ends the blink.
			if ((blinkOn = !blinkOn) && ++blinkPhase2 == 3) {
				startBlink(false);
				// The first blink to finish starts a short fade; if loading2 is already set, the
				// result row is copied at offset 14 and state 11 is pushed.
				if (!loading2) {
					loading2 = true;
					blinkLoop = false;
					lastStateCode = filterType;
					filterType = 4;
					initFade(5000, 120);
					setCellRect(6, 0, 0, 0, 0, 0);
					setCellRect(6, 1, 60, 2, 120, 7);
					exitRequested = false;
					if (quitAfterBlink) {
						computeOffset();
					}
				} else {
					System.arraycopy(cardSlots2, 14, slotTable, cardCount * 14, 14);
					pushState(11);
				}
				return;
			} else if (blinkPhase2 == 0) {
				blinkColor = 0;
				return;
			} else if (blinkPhase2 == 1) {
				blinkColor = -3346706;
				return;
			}

			blinkColor = -13421773;
			return;
		}
	}

}
