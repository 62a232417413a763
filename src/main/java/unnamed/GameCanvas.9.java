package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

   public static Thread gameThread;
   private static boolean paused = false;
   private static int speed = 0;
   private static boolean active = true;
   private static int dataPos;
   private static byte[][][] tileData;
   private static byte[][][] pageData;
   public static byte[] blockIds;
   private static Sprite[] fonts = new Sprite[2];
   private static int cursorX2;
   private static int cursorY;
   private static boolean needsRedraw2;
   static byte energy;
   private static int cursorZ;
   private static boolean dirty;
   private static int blinkPhase = 0;
   private static byte[][] spriteSheets = new byte[16][];
   private static boolean[] animToggles = new boolean[16];
   private static int baseX = 0;
   private static int buttonCount = 0;
   private static int scrollX = 0;
   private static int scrollY = 0;
   private static int cellTop = 0;
   private static int cellRight = 0;
   private static int cellBottom = 0;
   private static int colCount = 0;
   private static int cursorRow = 0;
   private static boolean leftHeld = false;
   private static boolean rightHeld = false;
   private static boolean isPaused = false;
   private static Graphics bufferGraphics;
   private static int[] cellWidth2;
   private static boolean chapterDirty;
   private static boolean dialogOpen;
   private static long menuStartTime;
   private static short[] itemIds;
   private static byte byteState;
   private static short buttonIconB;
   private static boolean allowCameraUpdates;
   private static short[] barIcons;
   private static short[] enemyBuffer;
   private static short[] queuedSlots;
   private static int currentPlayer;
   public static Sprite[] activePanels;
   public static Sprite[] hudSprites;
   private static short[][] hitBoxes;
   private static boolean hasBonus;
   private static boolean hasShield;
   private static boolean busy;
   private static short leftArrowSlot;
   private static short rightArrowSlot;
   private static short buttonLeftX;
   private static short buttonLeftY;
   private static short buttonRightX;
   private static short buttonRightY;
   private static short buttonFireX;
   private static short cursorY2;
   private static short buttonFireY;
   private static short downArrowIcon;
   private static short buttonMenuX;
   private static short bottomArrow;
   private static int[] dirtyFlags2;
   private static int pendingAction;
   private static int[][] gridTable;
   private static int healthA;
   private static int healthB;
   private static short[] hitPoints;
   private static short[] actorTable2;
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
   public static byte currentChapter = 0;
   private static int activeObjectCount;
   private static int objectIndex;
   private static int currentLayer = -1;
   private static byte[][][] mapScripts;
   private static short[] pathIds;
   private static short[] pathState;
   private static int[][] scriptOffsets;
   private static byte[][] scriptLoop;
   private static boolean cleared = false;
   private static boolean quitAfterBlink = false;
   private static int activeNode = -1;
   private static int[][] scriptResume;
   private static boolean scriptRunning2;
   private static int[][] scriptArgs;
   private static int pendingCount = -1;
   private static boolean busy2 = false;


   private static void hideLeftArrow() {
      markDirty(10, 1);
      markDirty(10, 4);
      hasBonus = false;
      setSpriteActive(leftArrowSlot, false);
   }

   private static void hideRightArrow() {
      markDirty(10, 2);
      markDirty(10, 3);
      hasShield = false;
      setSpriteActive(rightArrowSlot, false);
   }

   private static void clearArrowSlots() {
      if (rightArrowSlot != -1) {
         detachSprite(rightArrowSlot);
         writeRecord(rightArrowSlot);
         rightArrowSlot = -1;
      }

      bindCellKey(10, 2, 16384);

      // Only the first queued entry for cell (10,2) is cleared.
      for (int slot = 0; slot < 25; slot++) {
         if (enemyBuffer[slot] == 10 && queuedSlots[slot] == 2) {
            enemyBuffer[slot] = -1;
            queuedSlots[slot] = -1;
            break;
         }
      }

      bindCellKey(10, 3, 32768);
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
            setSpritePosition(buttonLeftX, firstX + 4, firstY);
            setSpritePosition(buttonRightX, secondX + 4, secondY);
            // In mode 1 the X and Y sprites share positions, and only the X ones are shown.
            setSpritePosition(buttonLeftY, firstX + 4, firstY);
            setSpritePosition(buttonRightY, secondX + 4, secondY);
            setSpriteActive(buttonLeftY, false);
            setSpriteActive(buttonRightY, false);
            setSpriteActive(buttonLeftX, true);
            setSpriteActive(buttonRightX, true);
            break;
         case 2:
            setSpritePosition(cursorY2, firstX + 4, firstY);
            setSpritePosition(buttonFireX, firstX + 4, firstY);
            setSpritePosition(downArrowIcon, secondX + 4, secondY);
            setSpritePosition(buttonFireY, secondX + 4, secondY);
            setSpriteActive(buttonFireX, true);
            setSpriteActive(buttonFireY, true);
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
      if (currentPlayer != 5 && currentPlayer != 6) {
         clearDirty(11, 7);
         clearDirty(11, 8);
      } else {
         markDirty(11, 7);
         markDirty(11, 8);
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

      dirtyFlags2[11] |= 1;
   }

   private static void applyMenuSelection(int selection, int unused, int showLeft, int showRight) {
      updateSlotState(5);
      setCell(10, 7, selection);
      if (selection != -1) {
         clearDirty(10, 5);
         clearDirty(10, 7);
         clearDirty(10, 6);
      } else {
         markDirty(10, 5);
         markDirty(10, 7);
         markDirty(10, 6);
      }

      if (showLeft == 1) {
         clearDirty(10, 1);
         clearDirty(10, 4);
         hasBonus = true;
         setSpriteActive(leftArrowSlot, true);
      } else {
         hideLeftArrow();
      }

      if (showRight == 1) {
         clearDirty(10, 2);
         clearDirty(10, 3);
         hasShield = true;
         setSpriteActive(rightArrowSlot, true);
      } else {
         hideRightArrow();
      }

      // Cell (10,6) is marked again after the selection branch, so it ends up dirty even when the
      // selection cleared it.
      markDirty(10, 6);
   }

   private static void updateArrowSlots() {
      if (chapterDirty) {
         // Arrow cells switch between two frames depending on whether the pointer is over the
         // 40x38 button boxes at y=315.
         if (isPointerOutsideBox(16, 315, 40, 38)) {
            setCell(10, 4, 9);
         } else {
            setCell(10, 4, 3);
         }

         if (isPointerOutsideBox(187, 315, 40, 38)) {
            setCell(10, 3, 10);
         } else {
            setCell(10, 3, 4);
         }
      }

   }

   private static void checkArrowInput() {
      if (chapterDirty) {
         // The right arrow is checked first, so when both are triggered in one frame only command
         // 21 runs. pendingAction is reset either way.
         if (hasShield && (isKeyPressed(16384) || isTapInBox(187, 315, 40, 38))) {
            System.out.println("Catalin: 12");
            handleCommand(21, 0);
         } else if (hasBonus && (isKeyPressed(32768) || isTapInBox(16, 315, 40, 38))) {
            System.out.println("Catalin: 13");
            handleCommand(6, 0);
         }

         pendingAction = -1;
      }
   }

   private static void updateSceneInput() {
      if (dialogOpen) {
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
         // The kind of a record is the value two entries past the type's index in typeLookup and
         // must lie in 0..9 to index counts.
         ++counts[spriteDefs[byteOffsets[type] + 2]];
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

      // The chapter's actor table is created once and sized for every object in the chunk. Later
      // layers of the same chapter fill their own slots in it, so all calls for a chapter must
      // read the same chunk.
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
         int kind = spriteDefs[byteOffsets[type] + 2];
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
         activePanels = new Sprite[total];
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
                     activePanels[item + offset] = loadSprite(spriteId, -1, true, false);
                     activePanels[item + offset].setFlag(0);
                  }

                  if (count >= 3) {
                     pageData[block] = null;
                  }

                  // doorObjects[chapter] must exist for every chapter that has scene items, or
                  // this throws.
                  int doorCount = doorObjects[chapter].length;

                  for(int door = 0; door < doorCount; ++door) {
                     Sprite2 object;
                     // Door animIds are shifted by the panel offset so they index activePanels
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
         pendingCount = -1;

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
                        // Opcodes of 100 and above carry an argument length given by keyFor; any
                        // opcode not listed below 100 takes no arguments, so a wrong entry here
                        // desynchronises every later script in the chunk.
                        pos += keyFor(opcode);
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
         cleared = initial;
         busy2 = initial;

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

         activeNode = -1;
         quitAfterBlink = false;
         scriptRunning2 = false;
      }

      if (exitObjects[currentChapter] != null) {
         gridTable = new int[exitObjects[currentChapter].length][];

         for(int exit = 0; exit < exitObjects[currentChapter].length; ++exit) {
            int[][] table = gridTable;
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
            int tail = gridTable[exit].length - 2;
            gridTable[exit][tail + 0] = exit;
            gridTable[exit][tail + 1] = exitObjects[currentChapter][exit].getStat(8);
         }
      }

   }

   private static void initScene() {
      if (allowCameraUpdates) {
         allowCameraUpdates = false;
         popFlags();
         setupViewport(1);
         healthA = 7;
         healthB = 7;
         chapterDirty = true;
         dirtyFlags2[11] |= 1;
         dirtyFlags2[10] |= 1;
      }
   }

   private static void setupViewport(int rate) {
      int bar = 0;
      busy = false;
      if (rate != 1) {
         // A rate other than 1 is scaled by 30/12 with integer division, so 5 becomes 12.
         rate = rate * 30 / 12;
      }

      initBar(bar++, 1, rate, 0, 0, 240, 0, 0, 0);
      // The two bars sit at y=0 and y=380, each 240 wide.
      initBar(bar++, 1, rate, 0, 380, 240, 0, 0, 0);
      setSpriteFrame(fonts[0], 0);
      energy = (byte)fonts[0].getId();
   }

   private static boolean setHitPoint(int index, int value) {
      // Each hit point occupies eight shorts, and only the first one of each group is written.
      int slot = index << 3;
      if (hitPoints[slot] != value) {
         hitPoints[slot] = (short)value;
         return true;
      } else {
         return false;
      }
   }

   private static boolean setItemSlot(int index, int value) {
      short previous = actorTable2[index];
      // Only the low byte is replaced. The change test compares the whole previous short with
      // value, so stored high bits report a change even when the low byte is the same.
      actorTable2[index] &= -256;
      actorTable2[index] |= value;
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
         checkConditions(gridTable, entry, -1);
      }

   }

   private static void updateObjectState(int object, int state, int param) {
      if (actorTable[currentChapter][object].getAttribute(6) != state) {
         actorTable[currentChapter][object].setAttribute(6, state);
         int entry = packEntry(4, state, param);
         checkConditions(gridTable, entry, -1);
      }

   }
}
