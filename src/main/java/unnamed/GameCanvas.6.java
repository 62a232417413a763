package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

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
			g.setClip(clipX2, clipY2, clipWidth, clipHeight);
			return;
		    }
		    if (mode == 2)
		    {
			g.setClip(0, 43, 240, 256);
			return;
		    }
		    if (mode == 3) g.setClip(clipLeft + 1, clipTop + 1, 34, 208);
		}

		private static boolean hasFlag(short touchId) {
		   // A negative id has no flag entry and reads as unset.
		   if (touchId < 0) return false;
		   if ((spriteFlags[touchId] & 0x40) != 0) return true;
		   else return false;
		}
		
		private static void setPending( int conditions, int index )
		{
		    if (canProcessPaths()) cleared = true;
		    activeNode = conditions;
		    actionArg = index;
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
								
				scriptStack[eventCount] = newEvent;	
				eventCount++;
			}
		}

		static int indexOfEvent(int event)
		{
    			int key = event & 255;
    			for (int i = 0; i < eventCount; i++) if ((scriptStack[i] & 255) == key) return i;    
    			return -1;
		}
		
		// events with bit 0x200 stay in the queue
		private static boolean removeEvent2(int event)
		{
    			int index;
    			if ((index = indexOfEvent(event)) == -1) return false;    
                       // An event with bit 0x200 is reported as found but left in place, so
                       // clearEvents would loop forever on such an event; callers must not clear
                       // sticky events that way.
                       if ((scriptStack[index] & 512) == 0) {
        			eventCount--;
        			// Shifts later entries down one place to keep the queue packed and in order.
        			for (int i = index; i < eventCount; i++) scriptStack[i] = scriptStack[i + 1];    
                       }
    			return true;
		}
		
		private static void clearEvents(int event)
		{
    			while (removeEvent2(event));
		}
		
	
	static int keyFor(int motion)
	{
                    return opSizes[motion - 100];
	}
	
	private static void updateCamera( int x, int y )
	{
	    offsetX2 = clamp( x, dragStartX + (viewWidth >> 1), dragStartY - (viewWidth >> 1) );
	    // The vertical offset is capped at 128 unless the current screen state, ignoring the sign
	    // bit, is 16.
	    if ((offsetY = clamp(y, viewHeight >> 1, mapPixelHeight - (viewHeight>>1))) > 128 && (screenStates[currentIndex2] & 0x7FFFFFFF) != 16)
	    	offsetY = 128;
	    // curX and curY hold the position in 8.8 fixed point; they are reset only when the integer
	    // part differs, so any sub-pixel remainder survives small moves.
	    if (offsetX2 != curX >> 8) curX = offsetX2 << 8;
            if (offsetY != curY >> 8) curY = offsetY << 8;
	}
	
	private static void computeOffset()
	{
	    lastCursorX = -loadProgress / cellWidth2[currentChapter];
	    animationFrame = -cameraX / cellHeight2[currentChapter];
	}
	
	private static void drawRow(int startCol, int endCol, int row) 
	{
	    short tile;
	    for (int col = startCol; col < endCol; col++) drawTile(
	            	tile = tileMap[currentChapter][row][col], 
	            	(col * cellWidth2[currentChapter]) % loadProgress, 
	            	(row * cellHeight2[currentChapter]) % cameraX);
	}
	
	private static void drawTile(int touchId, int x, int y) 
	{
	    Graphics g = bufferGraphics;
	    g.setClip(x, y, 24, 24);
	    // The top two bits of a tile id select the draw transform and the low 14 bits select the
	    // frame; -1 means an empty cell filled with a solid colour.
	    if (touchId != -1) sprites[currentChapter].drawAt(g, touchId & 0x3FFF, x, y, (touchId & 0xC000) >> 14);
	    else 
	    {
            	g.setColor(animations[currentChapter].getStat(0));
            	g.fillRect(x, y, cellWidth2[currentChapter], cellHeight2[currentChapter]);
	    }
	}

	public static void drawBackground(int xPos, int yPos, int h, int w) 
	{
	    // The background is tiled by its size, so the remainder gives the phase and the four draws
	    // below cover any wrap in both axes.
	    int y = - (offsetY + offsetX - (viewHeight>>1)) % cameraX + cameraOffsetY2;
	    int x = -(offsetX2 + scrollOffsetY - 120) % loadProgress;
	    yPos = clamp(yPos, clipY2, clipY2 + viewHeight - w);
	    activeGraphics.setClip(xPos, yPos, h, w);
	    activeGraphics.drawImage(background, x, y, 20);
	    activeGraphics.drawImage(background, x + loadProgress, y, 20);
	    activeGraphics.drawImage(background, x, y + cameraX, 20);
	    activeGraphics.drawImage(background, x + loadProgress, y + cameraX, 20);
	}
	
	private static void buildLayer(int[] ids, int buffer, boolean show) 
	{
	    layerTileCounts[currentChapter] = 0;
	    int i = 0;
	    int v = 0;
	    for (; i < ids.length; i++) {
		if (ids[i] != -1) {
		    // Entry 16 of a groupIds row holds the number of valid ids before it; ids with no
		    // match keep their value.
		    for (int j = 0; j < groupIds[currentMap][16]; j++) {
			if (groupIds[currentMap][j] == ids[i]) {
			    ids[i] = j;
			    layerTileCounts[currentChapter] += ammoCounts[currentMap];
			    v++;
			    break;
			}
		    }
		}
	    }
	    if (tileMap[currentChapter] != null) tileMap[currentChapter] = null;
	    // Width is the sum of matched group widths, so the groups are laid side by side in one
	    // row-major tile grid.
	    tileMap[currentChapter] = new short[keyMask[currentMap]][layerTileCounts[currentChapter]];
	    i = 0 * ammoCounts[currentMap];
	    for (int k = 0; k < v; k++) {
		if (ids[k] != -1) {
		    int l = ids[k];
		    for (int i11 = 0; i11 < keyMask[currentMap]; i11++) {
			for (int j11 = 0; j11 < ammoCounts[currentMap]; j11++) tileMap[currentChapter][i11][i + j11] = animationFrames[currentMap][l][i11][j11];
		    }
		    cellWidth2[currentChapter] = cellCounts[currentMap];
		    cellHeight2[currentChapter] = mapHeights[currentMap];
		    columns[currentChapter] = ammoCounts[currentMap];
		    hitList[currentChapter] = keyMask[currentMap];
		    i += columns[currentChapter];
		}
	    }
	 }
	
	private static void loadTiles(int[] ids, int length) 
	{
	    int a = 0;
	    for (int i = 0; i < ids.length; i++) if (ids[i] != -1) a++;
	    byte rawData[][] = new byte[a][];
	    try 
	    {
        	for (int i = 0; i < a; i++) 
        	{
        	    DataInputStream dis = openChunkStream(ids[i]);
        	    ammoCounts[currentMap] = dis.readByte();
        	    keyMask[currentMap] = dis.readByte();
        	    dis.readInt();
        	    rawData[i] = null;
        	    // Each cell is a two-byte big-endian short, hence the doubled size: for example 10
        	    // columns by 8 rows gives 160 bytes.
        	    rawData[i] = new byte[(ammoCounts[currentMap] * keyMask[currentMap]) << 1];
        	    dis.readFully(rawData[i]);
        	    dis.close();
        	}
	     } 
	    catch (Exception ex) 
	    {
        		// A failed read is only logged; rawData entries left null will fail when decoded
        		// below.
        		System.out.println(new StringBuffer().append("SIZE: ").append((ammoCounts[currentMap] * keyMask[currentMap]) << 1).toString());
       	    }
	    if (animationFrames[currentMap] != null) animationFrames[currentMap] = null;
	    // All groups share the width and height of the last chunk read, so chunks of differing
	    // size are not supported.
	    animationFrames[currentMap] = new short[a][keyMask[currentMap]][ammoCounts[currentMap]];
	    for (int j = 0; j < a; j++) 
	    {
       		int i1 = 0 + 0;
       		for (int i = 0; i < keyMask[currentMap]; i++) 
       		{
       		    for (int j1 = 0; j1 < 0 + ammoCounts[currentMap]; j1++) 
       		    {
       			short value = (short) readBigEndianShort(rawData[j], i1);
       			i1 += 2;
       			animationFrames[currentMap][j][i][j1] = value;
       		    }
       		}
	    }
	}
	
	private static void resetLayers()
	{
	    for (int i = 0; i < tileMap.length; i++) 
	    {
		columns[i] = 0;
		hitList[i] = 0;
		if (sprites[i] != null) 
		{
		    sprites[i].release();
		    sprites[i] = null;
		}
		tileMap[i] = null;
		cellWidth2[i] = 0;
		cellHeight2[i] = 0;
		currentChapter = 0;
	    }
	    if (auxSprites != null) 
	    {
       		for (int i = 0; i < auxSprites.length; i++) 
       		{
       		    auxSprites[i] = null;
       		    animationFrames[i] = null;
       		    cellCounts[i] = 0;
       		    mapHeights[i] = 0;
       		    ammoCounts[i] = 0;
       		    keyMask[i] = 0;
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
	private static int packEntry(int type, int arg1, int arg2) 
	{
	    // Type occupies bits 28-31, value bits 16-27 and id bits 0-15; inputs wider than their
	    // field are masked, not rejected. Example: packEntry(2, 5, 300) gives 0x2005012C.
	    return type << 28 & 0xf0000000 | arg1 << 16 & 0xfff0000 | arg2 & 0xffff;
	}
	
	
	// each row holds packed conditions followed by an object index and the action to run
	private static void checkConditions(int[][] conditions, int id, int num) 
	{
	    if (conditions == null) return;
	    int i = conditions.length;
	    boolean succ = id == -1;
	    int b = i - 1;
	    for(int l = 0; l <= b; l++)
	    {
		boolean flag = true;
		int i1;
		// The last two entries of a row are the exit object index and the action id, so only the
		// first length-2 entries are conditions.
		int j = i1 = conditions[l].length - 2;
		if(exitObjects[currentChapter][conditions[l][i1]].isFlagged())
		{
		    for (int j1 = 0; j1 < j; j1++)
		    {
			int cfg;
			int def = -1;
			// The mask is 0xF0000000, so event keeps the type in the top nibble; the shift below
			// is arithmetic, so types 8-15 come out negative and fall to the default case.
			int event = (cfg = conditions[l][j1]) & -268435456;
			int value = (cfg & 0xFFF0000) >> 16;
			int index = cfg & 0xFFFF;
			boolean isSuccess;
			
			switch (event >> 28)
			{
			case 1:
			    int ordinal = readAttr(index);
			    // Attribute comparisons saturate: for value 8 any attribute of 8 or more matches,
			    // and the same holds for 4; for 32 only an exact 32 matches.
			    if (value == 32) 
			    {
				if (ordinal == 32) def = 32;
				else def = ordinal;
			    }
			    else if (value == 8) 
			    {
				if (ordinal >= 8) def = 8;
				else def = ordinal;
			    }
			    else if (value == 4 && ordinal >= 4) def = 4;
			    else def = ordinal;
			   isSuccess = def == value;
			   break;
			    
			case 2: 
			    def = readFlag(index);
			    isSuccess = def == value;
			    break;
			    
			case 3: 
			    if ((flagMask & value) == value) isSuccess = true;
			    else isSuccess = false;
			    break;
			
			case 4: 
   			    Sprite2 spr;
   			    if ((spr = Sprite2.findById(index)) != null) def = spr.getAttribute(6);
   			    else def = -1;
   			    isSuccess = def == value;
   			  break;
   			  
   			case 5: 
   			case 6:
   			    // The index packs a record number in bits 8-15 and a bit number in bits 0-7; the
   			    // bit is looked up in 16-bit words starting at offset 2 (type 5) or offset 7 (type
   			    // 6) of that 12-short record.
   			    int b2 = (index & 0x0FF00) >> 8;
   			    int item = index & 0x0000FF;
   			    if (event >> 28 == 5)
   			    {
       				def = (attrTable[b2*12 + 2 + item / 16] & (0x00000001 << item % 16)) != 0x00 ? 1 : 0;
       				isSuccess = def == value;
   			    }
   			    else 
   			    {
       				def = (attrTable[b2*12 + 7 + item/16] & (0x00000001 << item%16)) != 0x00 ? 1 : 0;
       				isSuccess = def == value;
   			    }
   			    break;
   			    
   			case 7: 
    			    // A positive index also requires the item in the selected slot to match;
    			    // otherwise only the mode is compared.
    			    if (index > 0) {if ((value != mode || index != itemIds[selectedSlot])) isSuccess = false; else isSuccess = true;}
    			    else if (value != mode) isSuccess = false; else isSuccess = true;
    			 break;
    		 
    	    	 default: isSuccess = def == value; break;
    		 
	            }
		    if (!isSuccess) { flag = false; break; }
		    // The row counts as triggered only if one of its conditions matches the given id on
		    // type and index (value ignored); with id -1 every fully satisfied row fires.
		    if ((id & 0xF000FFFF) == (conditions[l][j1] & 0xF000FFFF)) succ = true;
		}
		} 
		else flag = false;
		// A row runs its action only when every condition held, it was triggered, and no paths are
		// pending.
		if (flag && succ && !hasPendingPaths()) 
		{
		    toggleItem(conditions[l][j + 1]);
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
		flags = savedFlags | flags & 61440;
		savedFlags = -1;
	    }
	}
	
	private static void lockInput()	{
		if (!allowCameraUpdates)
		{
			for (int i = 0; i < buttonIds.length; i++) switchState(buttonIds[i], false);
			flags |= 4096;
		}
	}
	
	private static void unlockInput() 
	{
		if (!allowCameraUpdates && !autoFire)
		{
			for (int i = 0; i <= 1; i++) 
			{
				alignNodes();
				switchState(buttonIds[i], true);
			}
			// Clears the 0x1000 lock bit set by lockInput.
			flags &= -4097;
		}
	}
	
	
	private static void beginScroll(int left, int right)
	{
	    computeTarget(left, right);
	    prevX2 = baseX2;
	    boundY = baseY;
	    baseX2 = cameraX2;
	    baseY = cameraY;
	    // The current pixel position is stored in 8.8 fixed point to match the target set just
	    // above.
	    curPixelX = baseX2 << 8;
	    curPixelY = baseY << 8;
	}

	private static void computeTarget(int left, int right) {
	    cameraX2 = clamp(left, dragStartX + (boxWidth >> 1), dragStartY - (boxWidth >> 1));
	    // The vertical range is widened by 57 below and offset by 43 from the top, matching the
	    // 43-pixel band used by clipTo mode 2.
	    cameraY = clamp(right, cameraOffsetY2 - 43, (cameraOffsetY2 - 43 + viewHeight) - boxHeight + 57);
	}

	private static void startScroll(int left, int right) 
	{
	    beginScroll(left, right);
	    updateCamera(baseX2, baseY);
	    velX = 0;
	    velY = 0;
	    contentWidth = 0;
	    contentHeight = 0;
	    boxWidth = 0;
	    boxHeight = 0;
	}
	
	private static void updateSprite(int index) 
	{
	    cameraX2 = activeObjects[currentChapter][index].getAttribute(2) + (activeObjects[currentChapter][index].getStat(3) >> 1);
	    cameraY = activeObjects[currentChapter][index].getAttribute(3) + (activeObjects[currentChapter][index].getStat(4) >> 1);
	    if (currentPlayer == 1) 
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
	    if (baseX2 == cameraX2 && baseY == cameraY && velX == 0 && velY == 0) return true;
	    else return false;
	}
	
	private static Graphics screenGraphics;
	private static boolean paused = false;
	public static boolean running = true;
	private static int frameCounter = 0;
	private static long lastTime = 0L;
	private static boolean active = true;
	static int currentIndex2;
	private static int[] screenStates;
	private static int[] pageOffsets;
	private static boolean needsRedraw2;
	private static boolean dirty;
	private static int focusedIndex = -1;
	private static boolean leftHeld = false;
	private static boolean rightHeld = false;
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
	private static int mode;
	private static int selectedSlot;
	private static short[] itemIds;
	private static short[] itemCounts2;
	private static short buttonIconA;
	private static boolean allowCameraUpdates;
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
	private static int mapPixelHeight;
	private static int dragStartX;
	private static int dragStartY;
	public static int scrollOffsetY;
	private static int offsetX;
	private static int currentPlayer;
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
	private static int flags;
	private static int savedFlags;
	private static int contentWidth;
	private static int contentHeight;
	private static int boxWidth;
	private static int boxHeight;
	private static short[] buttonIds;
	private static int clipLeft;
	private static int clipTop;
	private static short[] attrTable;
	private static short[][] cardTable;
	public static Sprite2[][] activeObjects;
	private static Sprite2[][] exitObjects;
	private static Sprite2[] animations;
	public static byte currentChapter = 0;
	private static short flagMask;
	private static int currentLayer = -1;
	private static byte[] spriteFlags = new byte[64];
	private static boolean cleared = false;
	private static int activeNode = -1;
	private static int actionArg = -1;
	private static int[] scriptStack = new int[20];
	private static int eventCount;
}
