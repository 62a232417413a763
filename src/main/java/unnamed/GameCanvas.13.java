package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static Thread gameThread;
	private static boolean paused = false;
	private static int cameraY2 = 0;
	private static int speed = 0;
	private static long lastTime = 0L;
	private static boolean active = true;
	static int currentIndex2;
	private static int[] screenStates;
	private static int[] pageOffsets;
	private static byte[] levelData2;
	private static int dataPos;
	private static int selectedIndex;
	private static boolean needsRedraw2;
	private static byte[] commandBytes;
	private static int cursorX3;
	private static int cursorY3;
	private static int viewHeight2;
	private static int buttonCount = 0;
	private static int scrollX = 0;
	private static int focusedIndex = -1;
	private static int hoveredIndex = -1;
	private static boolean leftHeld = false;
	private static boolean rightHeld = false;
	private static int lineHeight = 59;
	private static int menuLeft = 8;
	private static int cursorLimitX = 156;
	private static int marginX = 8;
	private static int boxRight = 143;
	private static int menuWidth = 110;
	private static int levelTime = 70;
	private static int screenRight = 143;
	private static int cellHeight = 5;
	private static long timerStart = 0L;
	private static boolean isPaused = false;
	private static int[] columns;
	private static int[] hitList;
	private static int[] layerTileCounts;
	private static int[][] groupIds;
	private static int animationFrame;
	private static int pendingArg;
	private static boolean chapterDirty;
	private static int mode;
	private static int selectedSlot;
	private static boolean finishedFlag;
	private static long menuStartTime;
	private static long endTime;
	private static short[] itemIds;
	private static short[] itemCounts2;
	private static short buttonIconA;
	private static boolean allowCameraUpdates;
	private static int currentPlayer;
	private static int menuSelection;
	private static int lastMenuMode;
	private static int[][] actionTable;
	public static short[] costs;
	private static short[] levelData3;
	private static short[] timers;
	private static short[] cooldowns;
	private static short[][] hitBoxes;
	private static boolean hasBonus;
	private static boolean hasShield;
	private static byte defaultIndex;
	private static short leftIdA;
	private static short bombCount;
	private static short keyCount;
	private static short downKeyId;
	private static short[][] colors;
	private static int[] dirtyFlags2;
	private static short[][] imageIds;
	private static int[] cursorIndex2;
	private static byte activePage;
	static int cursorIndex;
	private static short lastKey;
	private static int cameraX2;
	private static int cameraY;
	private static short[] attrTable;
	private static short[][] cardTable;
	private static short[] hitPoints;
	private static short[] actorTable2;
	public static Sprite2[][] actorTable;
	public static Sprite2[][] activeObjects;
	private static Sprite2[][] itemRecords;
	public static byte currentChapter = 0;
	private static short flagMask;
	private static int fadeLength;
	private static boolean loading2;
	private static int commandState;
	private static boolean fastMode;
	private static boolean bonusB;
	public static boolean bonusReady;
	private static short[] cardSlots2;
	private static short[] slotTable;
	private static int cardCount;
	private static short[][] cellFlags;
	private static short[] recordLengths;
	public static byte[] levelData;
	private static boolean cleared = false;


	private static byte[][] menuLabelBytes;

	private static boolean rewardGiven = false;

	private static int findMatchingSlot(int group) {
		int slot = 0;

		while(true) {
			// Groups are read in blocks of 4 shorts; an empty group returns -1.
			if (slot >= cellFlags[group].length / 4) {
				return -1;
			}

			// group in the high half, slot offset in the low half
			int key;
			// The key packs the group into the high 16 bits and slot*4 into the low 16 bits; each
			// slot holds 4 shorts: flags, an image id, a command and its flags. Example: group 2,
			// slot 3 gives 0x2000C.
			if (cellFlags[(key = group << 16 | slot << 2 & '\uffff') >> 16][(key & '\uffff') + 1] == imageIds[activePage][cursorIndex2[activePage]]) {
				// A matching slot with flag 4 or 8 is selectable; flag 16 or 2 rejects it, and any
				// other flag ends the search at the first match.
				if ((cellFlags[key >> 16][key & '\uffff'] & 4) == 4 || (cellFlags[key >> 16][key & '\uffff'] & 8) == 8) {
					return slot;
				}

				if ((cellFlags[key >> 16][key & '\uffff'] & 16) == 16) {
					return -1;
				}

				if ((cellFlags[key >> 16][key & '\uffff'] & 2) == 2) {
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
					lastMenuMode = currentPlayer;
					menuSelection = 0;
					transitionTo(1, 0);
					break;
				case 2:
					for(slotIndex = 0; slotIndex < 3; ++slotIndex) {
						if (slotIndex == 2 && (flagMask & 256) != 256) {
							// 131072 is group 2 in the high half, so these writes set the flags
							// word of slots 0 to 2 in cellFlags[2]; slot 2 is set to 2 (rejected)
							// unless flagMask bit 256 is set.
							cellFlags[(131072 | 0 + (slotIndex << 2) & '\uffff') >> 16][(131072 | 0 + (slotIndex << 2) & '\uffff') & '\uffff'] = 2;
						} else {
							cellFlags[(131072 | 0 + (slotIndex << 2) & '\uffff') >> 16][(131072 | 0 + (slotIndex << 2) & '\uffff') & '\uffff'] = (short)(timers[slotIndex] == 1 ? 8 : 4);
						}
					}

					System.out.println("1111111111111111");
					buildEntries(2, 2560, 0);
					writeRecord(26, 0, false);
					break;
				case 3:
					int matchSlot;
					if ((matchSlot = findMatchingSlot(2)) != -1) {
						slotIndex = 131072 | matchSlot << 2 & '\uffff';
						// Re-dispatches the matching slot's stored command and flags.
						handleCommand(cellFlags[slotIndex >> 16][(slotIndex & '\uffff') + 2], cellFlags[slotIndex >> 16][(slotIndex & '\uffff') + 3]);
					}
					break;
				case 4:
					SoundServer.stopAll();
					// Each card is a 14-short record; it is appended at slot cardCount before
					// pushState(11) shows it.
					System.arraycopy(cardSlots2, 84, slotTable, cardCount * 14, 14);
					pushState(11);
					break;
				case 5:
					System.arraycopy(cardSlots2, 56, slotTable, cardCount * 14, 14);
					pushState(11);
					break;
				case 6:
					resetKeys();
					clearPointerDown();
					System.out.println(" mAPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPp ");
					System.arraycopy(cardSlots2, 42, slotTable, cardCount * 14, 14);
					pushState(11);
					break;
				case 7:
					// The low 12 bits of flags carry the argument; bits 4096 and 8192 are control
					// bits.
					lastKey = (short) (flags & 4095);
					if (hasSaveRecord()) {
						System.arraycopy(cardSlots2, 112, slotTable, cardCount * 14, 14);
						pushState(11);
					} else {
						// With no saved game this falls through to case 43, which starts a new
						// game using lastKey.
						handleCommand(43, flags);
					}
					break;
				case 8:
					System.arraycopy(cardSlots2, 70, slotTable, cardCount * 14, 14);
					pushState(11);
					break;
				case 9:
					refreshMenuSlots();
					clearDirty(11, 7);
					clearDirty(11, 8);
					clearDirty(11, 11);
					clearDirty(11, 12);
					menuSelection = -1;
					queueEvent(39, -1);
					queueEvent(51, -1);
					if (currentPlayer == 7 || currentPlayer == 8) {
						// Substates 7/8 and 15 to 17 resume at their parent menu entries 5 and 6.
						currentPlayer = 5;
					}

					if (currentPlayer == 15 || currentPlayer == 16 || currentPlayer == 17) {
						currentPlayer = 6;
					}

					if (currentPlayer == 0) {
						currentPlayer = 1;
					}

					transitionTo(1, currentPlayer);
					break;
				case 10:
					SoundServer.stopAll();
					saveRecord();
					gameThread = null;
					break;
				case 12:
					SoundServer.stopAll();
					cellFlags[1][8] = 1;
					cellFlags[1][12] = 1;
					cellFlags[1][4] = 4;
					System.arraycopy(cardSlots2, 98, slotTable, cardCount * 14, 14);
					if (canProcessPaths()) {
						cleared = true;
					}

					bonusReady = true;
					pushState(11);
					break;
				case 13:
					showHighscore();

					System.out.println("Highscore333333333333333333333333333333");
					break;
				case 14:
					System.arraycopy(cardSlots2, 126, slotTable, cardCount * 14, 14);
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
					System.arraycopy(cardSlots2, 126, slotTable, cardCount * 14, 14);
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
					dataPos = pageOffsets[currentIndex2 + 1];
					// Each frame argument block is three big-endian ints plus a terminating zero
					// byte, 13 bytes written at the offset of the next stack page.
					writeBigEndianInt(levelData2, dataPos, 3);
					dataPos += 4;
					writeBigEndianInt(levelData2, dataPos, 0);
					dataPos += 4;
					writeBigEndianInt(levelData2, dataPos, -1);
					dataPos += 4;
					levelData2[dataPos++] = 0;
					pushState(3);
					break;
				case 22:
					SoundServer.stopAll();
					if (hasBonus && chapterDirty) {
						cellFlags[1][8] = 4;
					} else {
						cellFlags[1][8] = 1;
					}

					if (hasShield && chapterDirty) {
						cellFlags[1][12] = 4;
					} else {
						cellFlags[1][12] = 1;
					}

					cellFlags[1][4] = 1;
					System.arraycopy(cardSlots2, 98, slotTable, cardCount * 14, 14);
					if (canProcessPaths()) {
						cleared = true;
					}

					bonusReady = true;
					pushState(11);
					isPaused = true;
					break;
				case 23:
					SoundServer.stopAll();
					cellFlags[1][8] = 1;
					cellFlags[1][12] = 1;
					cellFlags[1][4] = 1;
					System.arraycopy(cardSlots2, 98, slotTable, cardCount * 14, 14);
					if (canProcessPaths()) {
						cleared = true;
					}

					bonusReady = true;
					pushState(11);
					isPaused = true;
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
					drawScreen(23, 0, 0);
					writeRecord(23, 0, false);
					bonusB = false;

					break;
				}
				case 30:
					SoundServer.soundEnabled = colors[23][97] == 4361;
					if (colors[23][105] == 4361) {
						flagMask |= 4;
					} else {
						flagMask &= -5;
					}

					if (colors[23][113] == 4361) {
						flagMask |= 8;
					} else {
						flagMask &= -9;
					}

					if (colors[23][121] == 4361) {
						flagMask |= 2;
					} else {
						flagMask &= -3;
					}

					writeSection(1);
					saveRecord();
					bonusB = false;
					popState();
					return true;
				case 31:
				{
					System.out.println("options toggle");
					boolean toggledOn;
					Player oldPlayer = null;
					System.out.println(new StringBuffer().append("m_MenuInterfaceIndexUpDown OptionsToggle").append(defaultIndex).toString());
					slotIndex = 12 + defaultIndex;
					// Options rows start at cell 12; cell n's value lives at colors[23][n*8 + 1],
					// and 4361 means on.
					toggledOn = !(colors[23][(slotIndex << 3) + 1] == 4361);
					dirtyFlags2[23] |= 1;
					setCell(23, slotIndex, toggledOn ? 4361 : 4356);
					bonusB = false;
					Player player = null;

					if (slotIndex == 12) {
						if (toggledOn) {
							bonusB = false;
							SoundServer.soundEnabled = true;
							ByteArrayInputStream stream = null;

							stream = new ByteArrayInputStream(readChunk(117));
							try {
								player = Manager.createPlayer(stream, "audio/wav");
								if(SoundServer.soundEnabled)
									player.start();
							} catch (Exception e) {
							}


						} else {
							try {
								oldPlayer.stop();
								player.close();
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
					countHit(false);
					break;
				case 35:
					addEvent(276);
					break;
				case 36:
					popState();
					dataPos = pageOffsets[currentIndex2 + 1];
					writeBigEndianInt(levelData2, dataPos, 7);
					dataPos += 4;
					pushState(15);
					break;
				case 37:
					fastMode = (flags & 4095) == 1;
					computeOffset();
					commandState = 2;
					break;
				case 38:
					endTime = fadeLength;
					break;
				case 39:
					popState();
					dataPos = pageOffsets[currentIndex2 + 1];
					writeBigEndianInt(levelData2, dataPos, 8);
					dataPos += 4;
					pushState(16);
					break;
				case 40:
					if (flags == 0) {
						resetMenuSections();
					}

					dataPos = pageOffsets[currentIndex2 + 1];
					writeBigEndianInt(levelData2, dataPos, 0);
					dataPos += 4;
					switchState(8, true);
					break;
				case 41:
					saveAllSections();
					saveCurrentSections();
					saveRecord();
					updateSlotEntry(6659, -1, 134, -1);
					break;
				case 42:
					if (allowCameraUpdates) {
						processLoadQueue();
					}
					break;
				case 43:
					levelData3[16] = lastKey;
					resetHitCounters();
					if (levelData3[16] == 2) {
						// Difficulty 2 clears flag bits 4, 8 and 2; any other value sets all
						// three.
						flagMask = (short) ((flagMask &= -5) & -9);
						flagMask = (short) (flagMask & -3);
					} else {
						flagMask = (short) (flagMask | 4);
						flagMask = (short) ((flagMask |= 8) | 2);

					}
					refreshMenuSlots();
					menuSelection = -1;
					clearDirty(11, 7);
					clearDirty(11, 8);
					clearDirty(11, 11);
					clearDirty(11, 12);
					queueEvent(39, -1);
					queueEvent(15, -1);
					queueDefaultEvents();
					transitionTo(1, 9);
					break;
				case 44:
					if (cardCount > 0 && slotTable[(cardCount - 1) * 14 + 11] == 5 && cleared) {
						addEvent(17);
					}

					// Bit 8192 makes the shared tail pop the current state and return true.
					flags |= 8192;
					break;
				case 48:
					markDirty(3, 0);
					setSpriteActive(leftIdA, false);
					setSpriteActive(bombCount, false);
					setSpriteActive(keyCount, false);
					setSpriteActive(downKeyId, false);
					if (cleared) {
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
					++levelData3[15];
					break;
				case 49:
					if (cleared) {
						addEvent(17);
					}

					popState();
					mode = 0;
					break;
				case 50:
					markDirty(4, 0);
					setSpriteActive(leftIdA, false);
					setSpriteActive(bombCount, false);
					setSpriteActive(keyCount, false);
					setSpriteActive(downKeyId, false);
					finishedFlag = true;
					break;
				case 51:
					dataPos = pageOffsets[currentIndex2 + 1];
					writeBigEndianInt(levelData2, dataPos, 0);
					dataPos += 4;
					writeBigEndianInt(levelData2, dataPos, 0);
					dataPos += 4;
					writeBigEndianInt(levelData2, dataPos, -1);
					dataPos += 4;
					levelData2[dataPos++] = 0;
					pushState(3);
					break;
				case 52:
					dataPos = pageOffsets[currentIndex2 + 1];
					writeBigEndianInt(levelData2, dataPos, 1);
					dataPos += 4;
					writeBigEndianInt(levelData2, dataPos, 0);
					dataPos += 4;
					writeBigEndianInt(levelData2, dataPos, -1);
					dataPos += 4;
					levelData2[dataPos++] = 0;
					pushState(3);
					break;
				case 53:
					dataPos = pageOffsets[currentIndex2 + 1];
					writeBigEndianInt(levelData2, dataPos, 2);
					dataPos += 4;
					writeBigEndianInt(levelData2, dataPos, 0);
					dataPos += 4;
					writeBigEndianInt(levelData2, dataPos, -1);
					dataPos += 4;
					levelData2[dataPos++] = 0;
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

	private static void transitionTo(int arg1, int arg2) {
		if(arg1 == 1 && arg2 == 2){
			isPaused = false;
		}
		switch(arg1) {
			case -1:
				transitionTo(1, menuSelection);
				return;
			case 0:
				pushState(arg2);
				return;
			case 1:
				if(currentPlayer == 1){
					SoundServer.playSound(117);
				}
				int nextState;
				byte menuState = 2;
				// unwind the state stack back to the menu state
				for(nextState = 2; currentIndex2 > 0 && (screenStates[currentIndex2] & Integer.MAX_VALUE) != menuState; popState()) {
				}

				dataPos = pageOffsets[currentIndex2 + 1];
				writeBigEndianInt(levelData2, dataPos, arg2);
				dataPos += 4;
				// Arguments 15 to 17 open menu state 5 instead of 2.
				if (arg2 == 15 || arg2 == 16|| arg2 == 17) {
					menuState = 5;
				}
				nextState = menuState;
				switchState(nextState, false);
				return;
			case 2:
				dataPos = pageOffsets[currentIndex2 + 1];
				writeBigEndianInt(levelData2, dataPos, arg2);
				dataPos += 4;
				switch(arg2) {
					case 3:
						isPaused = false;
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
		for (int i = 0; i < count; i++) {
			int candidate = i;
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
		if (menuSelection != -1) {

			// hitPoints holds 8 shorts per entry: field 0 is a count, which must be at least 1,
			// and field 7 is a sprite id, with -1 meaning none.
			int selectionIndex = menuSelection << 3;

			short idx;
			if ((idx = hitPoints[selectionIndex + 7]) != -1 && hitPoints[selectionIndex] >= 1) {
				Sprite2 target = Sprite2.findById(idx);
				cursorSelection = (short) Sprite2.indexById(target.getAttribute(1));
			}
		}

		if (cursorSelection == -1) {
			cursorSelection = findNextSelectable(cursorSelection);
		}

		if (cursorSelection > -1) {
			updateSprite(cursorSelection);
			startScroll(cameraX2, cameraY);
		}
	}

	private static void updateMenuCursor() {

		 if (  currentPlayer == 1) {
			for (int  a = 0; a < hitPoints.length / 8; a++) {

				// Entries 5 and 6 never drive the cursor highlight.
				if (a == 6 || a == 5) {
					continue;
				}
				int selectionID = a << 3;
				short idx;
				if ((idx = hitPoints[selectionID + 7]) != -1 && hitPoints[selectionID] > 0) {
					Sprite2 object = Sprite2.findById(idx);

					short arrowIdx = -1;

					if (object != null) {
						arrowIdx = (short) Sprite2.indexById(object.getAttribute(1));
					}

					if (arrowIdx != -1) {
						if (arrowIdx == cursorIndex && isAtTarget()) {
							selectedIndexAt(a);
							buildEntryTable();
							markDirty(11, 13);
							markDirty(11, 14);
							dirtyFlags2[11] |= 1;


							return;
						}
					}

				}
			}
			// When no entry is under the cursor, the highlight cells are cleared and page 11 is
			// redrawn.
			clearDirty(11, 13);
			clearDirty(11, 14);
			setCell(11, 14, -1);
			dirtyFlags2[11] |= 1;
		}
	}

	private static void saveRecord(){
		RecordStore store = null;
		try {
			(store = RecordStore.openRecordStore("CSI", true)).setRecord(1, levelData, 0, sumRecordLengths(32));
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
				if (levelData[i] != 0) {
					return true;
				}
			}
		}

		return false;

	}

	private static void clearSaveData() {
		short sumRecordLengths = recordLengths[0];
		for(int i = 0; i < sumRecordLengths; ++i) {
			levelData[i] = 0;
		}
		int len = levelData.length;
		// Bytes past the flag area are filled with 'B', the marker both readers treat as
		// unwritten.
		for (int i = sumRecordLengths; i < len; i++) {
			levelData[i] = 'B';
		}

	}

	private static void saveAllSections() {
		for(int i = 1; i < 10; ++i) {
			writeSection(i);
		}
	}

	private static void restoreAllSections() {
		for(int i = 1; i < 10; ++i) {
			loadChunk(i);
		}
	}

	private static void saveCurrentSections() {
		// currentPlayer selects section 11 + currentPlayer, so values 0 to 17 map to sections 11
		// to 28; any other value skips the whole save.
		if (currentPlayer >= 0 && currentPlayer < 18) {
			writeSection(2);
			writeSection(11 + currentPlayer);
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
		if (currentPlayer >= 0 && currentPlayer < 18) {
			loadChunk(2);
			loadChunk(11 + currentPlayer);
			loadChunk(5);
			loadChunk(6);
			loadChunk(7);
			loadChunk(8);
			loadChunk(9);
			loadChunk(3);
			loadChunk(4);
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
			levelData[offset] = (byte)source[index];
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
			writeLittleEndianShort(levelData, pos, source[index]);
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
			if ((value = (short)readLittleEndianShort(levelData, pos)) != 66) {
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
			if ((value = levelData[pos] & 255) != '\u0042') {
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
			writeLittleEndianShort(levelData, offset, flagMask);
		} else if (index == 2) {
			writeLittleEndianShort(levelData, offset, currentPlayer);
		} else if (index == 3) {
			int i;
			for(i = 0; i < levelData3.length; ++i) {
				writeLittleEndianShort(levelData, dataIndex, levelData3[i]);
				dataIndex += 2;
			}

			// Section 3 stores levelData3 first, then 4 cooldown shorts, then a 3 by 4 hitBox
			// grid; reading it back must follow the same order.
			for(i = 0; i < 4; ++i) {
				writeLittleEndianShort(levelData, dataIndex, cooldowns[i]);
				dataIndex += 2;
			}

			for(i = 0; i < 3; ++i) {
				for(int j = 0; j < 4; ++j) {
					writeLittleEndianShort(levelData, dataIndex, hitBoxes[i][j]);
					dataIndex += 2;
				}
			}
		} else if (index == 4) {
			writeShorts(timers, 0, 1, offset, recordLength);
		} else if (index == 5) {
			writeShorts(hitPoints, 0, 8, offset, recordLength);
		} else if (index == 6) {
			writeShorts(hitPoints, 1, 8, offset, recordLength);
		} else if (index == 7) {
			writeShorts(actorTable2, 0, 6, offset, recordLength);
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
						writeLittleEndianShort(levelData, dataIndex, cardTable[i][j]);
						dataIndex += 2;
					}
				}
			}
		} else if (index >= 11 && index < 29) {


			for (int i = 0; i < menuLabelBytes[currentPlayer].length; i++) {
				levelData[dataIndex++] = menuLabelBytes[currentPlayer][i];
			}
			for(int i = 0; i < recordLength - menuLabelBytes[currentPlayer].length; ++i) {
				dataIndex = actorTable[currentChapter][i].writeAttribute(dataIndex);
			}
		}

		// mark the section as written
		levelData[index - 1] = 1;
	}






}
