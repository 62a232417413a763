package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	private static Graphics screenGraphics;

	private static boolean paused;
	private static int frameCounter;
	private static int cameraY2;
	private static int speed;
	private static long lastTime;
	private static boolean active = true;
	static int currentIndex2;
	private static int[] screenStates;

	private static int[] pageOffsets;

	private static int dataPos;
	private static byte[][][] tileData;

	public static byte[] blockIds;
	private static int[] resourceOffsets;

	private static Sprite[] fonts = new Sprite[2];
	private static int cursorX2;
	private static int cursorY;

	private static int selectedIndex;
	private static int timer;
	private static int cursorMax;
	private static boolean needsRedraw2;

	private static int viewX;
	private static int cursorX3;
	private static int cursorY3;

	private static int viewHeight2;
	private static boolean dirty;
	private static String[] labelTexts = new String[16];
	private static boolean leftHeld;

	private static boolean isPaused;
	private static Graphics bufferGraphics;
	private static int loadProgress;
	private static int cameraX;

	private static int[] cellWidth2;
	private static int[] cellHeight2;
	public static Sprite[] sprites;
	public static short[][][] tileMap;
	private static int[] hitList;
	private static int[] layerTileCounts;
	private static Sprite[] auxSprites;
	private static int[] animFrames;
	private static int lastCursorX;
	private static int animationFrame;
	private static Graphics activeGraphics;
	private static boolean chapterDirty;
	private static long menuStartTime;
	private static Sprite currentPortrait;
	private static byte cacheIndex;
	private static short buttonIconA;
	public static int offsetX2;
	private static int offsetY;
	public static int cameraOffsetX2;
	public static int cameraOffsetY2;
	public static int viewWidth;
	private static int viewHeight;
	public static int clipY2;
	public static int clipHeight;
	public static int scrollOffsetY;
	private static int offsetX;
	private static int cameraOffsetX;
	private static int cameraOffsetY;
	private static int animStep2;
	private static int blinkSpeed = 1;
	public static int blinkTimer;
	private static int blinkLimit;
	private static int blinkPeriod;
	private static boolean barsVisible;
	private static int dragEndX;
	private static int dragEndY;
	private static int comboValue;
	private static int comboAccumulator;
	private static int comboTicks;
	private static int savedScroll;
	private static int comboRate;
	private static int comboCount;
	private static int comboThreshold;
	private static int currentPlayer;
	private static int dirtyFlags;
	public static short[] costs;
	private static int labelWidth;
	private static int actionStep;
	private static int actionCount;
	public static Sprite[] hudSprites;
	private static int[] activeTargets;
	private static int pendingAction;
	static int cursorIndex;
	private static boolean dragging;

	private static int filterType;

	private static int filterRow;
	public static boolean confirmed2;

	private static int flags;
	private static short[] buttonIds;
	private static byte[] shadeTable;
	private static short[] frameShades;
	private static short[] altFrameShades;

	private static short[][] partLinks;
	private static short[][] entryTable;
	private static short[] actorTable2;
	public static Sprite2[][] actorTable;

	public static Sprite2[][] activeObjects;

	public static byte currentChapter = 0;

	private static int currentLayer = -1;
	private static Sprite[] nodeCells = new Sprite[64];
	private static byte[] nodeStates = new byte[64];
	private static int missedTurns = 0;
	private static boolean doorOpen = false;
	private static boolean mapEnabled = true;

	private static int[] lineBreakBuffer = new int[200];


	private static Sprite loadSprite(int i, int j, boolean flag, boolean flag1) {
		Sprite sprite = new Sprite();
		sprite.setData(readChunk(i), 0);
		if(flag) {
			if(j == -1) {
				for(int k = 0; k < sprite.lineCount; k++) {
					sprite.setRun(k, 0, -1, -1);
				}

			} else {
				sprite.setRun(j, 0, -1, -1);
			}
			if(!flag1) {
				sprite.link = null;
			}
		}
		return sprite;
	}

	public static void setSpriteFrame(Sprite sprite, int i) {
		if(sprite != null) {
			// Frame values are in steps of four, so value 8 selects line 2; values beyond the last
			// line are clamped to it.
			int j = i >> 2;
			if(j < sprite.lineCount) {
				sprite.setLine(j);
			} else {
				sprite.setLine(sprite.lineCount - 1);
			}
			setLayerShade(sprite, i);
		}
	}

	private static void setLayerShade(Sprite sprite, int i) {
		if(sprite != null) {
			int j = i >> 2;
			if(j >= sprite.lineCount) {
				j = sprite.lineCount - 1;
			}
			// Only the two font sprites carry per-line shades, and each reads its own table.
			if(sprite == fonts[0]) {
				sprite.setAlpha(frameShades[j]);
			} else if(sprite == fonts[1]) {
				sprite.setAlpha(altFrameShades[j]);
			}
		}
	}

	private static short animateFlag;
	private static int[] dirtyFlags2;

	private static void updateTileFlags(int i, int j) {
		dirtyFlags |= j;
		animateFlag++;
		// The index is one-based here; zero means no slot, so only the flag bits are applied.
		i--;
		if(i >= 0) {
			if(activeTargets[i] != -1) {
				dirtyFlags2[activeTargets[i]] |= 1;
			}
			// The top bit of a screen state is a marker and is masked off before dispatch.
			int k = 0x7fffffff & screenStates[i];
			handleState(k, i, 3);
		}
		animateFlag--;
		// The flags passed in apply only during this call.
		dirtyFlags = 0;
	}

	private static void drawCursor() {
		if(clipHeight > 0) {
			clipTo(activeGraphics, 1);
			drawObjects(0);
		}
	}
	private static void updateEntities() {
		if(!mapEnabled) {
			return;
		}
		int i = 0;
		if(activeObjects != null && currentChapter >= 0 && activeObjects[currentChapter] != null) {
			i = activeObjects[currentChapter].length;
		}
		int j = 0;
		int k = 0;
		Random random = null;
		int l = 0;
		while(l < i) {
			int i1 = l;
			// Objects without bit 2 in attribute 6 lose any sprite they own; attribute 5 holds the
			// sprite slot plus one, with -1 meaning none.
			if((activeObjects[currentChapter][i1].getAttribute(6) & 2) == 0) {
				markSpriteDone((short)(activeObjects[currentChapter][i1].getAttribute(5) - 1));
				clearSpriteRepeat((short)(activeObjects[currentChapter][i1].getAttribute(5) - 1));
				activeObjects[currentChapter][i1].setAttribute(5, -1);
				l++;
				continue;
			}
			if(filterType != 0 ? activeObjects[currentChapter][i1].getStat(5) != filterType : activeObjects[currentChapter][i1].getStat(5) != filterType && activeObjects[currentChapter][i1].getStat(5) != 14) {
				l++;
				continue;
			}
			if(dragging) {
				if(activeObjects[currentChapter][i1].getAttribute(5) == -1) {
					if(random == null) {
						random = new Random(System.currentTimeMillis());
					}
					Sprite sprite = hudSprites[11];
					activeObjects[currentChapter][i1].setAttribute(5, spawnSprite(sprite, 0, (activeObjects[currentChapter][i1].getAttribute(2) + activeObjects[currentChapter][i1].getStat(3) / 2) - activeObjects[currentChapter][i1].computeOffset(), (activeObjects[currentChapter][i1].getAttribute(3) + activeObjects[currentChapter][i1].getStat(4) / 2 - offsetY) + (viewHeight >> 1) + cameraOffsetY2, 2, 0, 2, false, false, -1, -1, 0, 0) + 1);
					playSpriteAnim((short)(activeObjects[currentChapter][i1].getAttribute(5) - 1), 2, k);
					// Stagger the start frame of each spawned sprite randomly
					int j1 = random.nextInt();
					if(j1 < 0) {
						j1 = -j1;
					}
					int l1 = j1 % 3 + 1;
					int j2 = sprite.getRunLength(2);
					// Each following sprite starts at a random share of the run length into the
					// animation, which keeps the sprites out of step.
					k = (k + (j2 / l1 + j2)) % j2;
					l++;
					continue;
				}
				if(activeObjects[currentChapter][i1].getAttribute(5) > 0) {
					// Objects 24/25 and 6/7 share one doorOpen flag; when the second of a pair is
					// reached its partner's sprite is finished.
					if(i1 == 24 && doorOpen) {
						doorOpen = false;
					}
					if(i1 == 25 && !doorOpen) {
						markSpriteDone((short)(activeObjects[currentChapter][24].getAttribute(5) - 1));
						doorOpen = true;
					}
					if(i1 == 7 && !doorOpen) {
						markSpriteDone((short)(activeObjects[currentChapter][6].getAttribute(5) - 1));
						doorOpen = true;
					}
					setSpritePosition((short)(activeObjects[currentChapter][i1].getAttribute(5) - 1), (activeObjects[currentChapter][i1].getAttribute(2) + activeObjects[currentChapter][i1].getStat(3) / 2) - activeObjects[currentChapter][i1].computeOffset(), (activeObjects[currentChapter][i1].getAttribute(3) + activeObjects[currentChapter][i1].getStat(4) / 2 - offsetY) + (viewHeight >> 1) + cameraOffsetY2);
				}
			} else if(activeObjects[currentChapter][i1].getAttribute(5) > 0) {
				missedTurns++;
				markSpriteDone((short)(activeObjects[currentChapter][i1].getAttribute(5) - 1));
				clearSpriteRepeat((short)(activeObjects[currentChapter][i1].getAttribute(5) - 1));
				activeObjects[currentChapter][i1].setAttribute(5, -1);
			}
			l++;
		}
	}

	public static void renderMap(boolean flag) {
		// This gives the top-left visible cell; it matches getViewX and getViewY divided by the
		// cell size.
		int i = (offsetX2 + scrollOffsetY - (viewWidth >> 1)) / cellWidth2[currentChapter];
		int j = (offsetY + offsetX - (viewHeight >> 1)) / cellHeight2[currentChapter];
		int k = i;
		int l = j;
		boolean flag1 = flag;
		int i1 = loadProgress / cellWidth2[currentChapter];
		int j1 = cameraX / cellHeight2[currentChapter];
		int k1 = k;
		int l1 = k;
		int i2 = l;
		int j2 = l;
		// Only the columns and rows that scrolled into view are worked out, clamped to one
		// screen's worth and to the map bounds, so a small scroll redraws just the newly exposed
		// strip.
		if(lastCursorX < k) {
			k1 = lastCursorX + i1;
			l1 = k + i1;
			if(k1 < l1 - i1) {
				k1 = l1 - i1;
			}
			if(l1 > layerTileCounts[currentChapter]) {
				l1 = layerTileCounts[currentChapter];
			}
		} else if(k < lastCursorX) {
			l1 = lastCursorX;
			k1 = k;
			if(l1 > k1 + i1) {
				l1 = k1 + i1;
			}
			if(k1 < 0) {
				k1 = 0;
			}
		}
		if(animationFrame < l) {
			i2 = animationFrame + j1;
			j2 = l + j1;
			if(i2 < j2 - j1) {
				i2 = j2 - j1;
			}
			if(j2 > hitList[currentChapter]) {
				j2 = hitList[currentChapter];
			}
		} else if(l < animationFrame) {
			j2 = animationFrame;
			i2 = l;
			if(j2 > i2 + j1) {
				j2 = i2 + j1;
			}
			if(i2 < 0) {
				i2 = 0;
			}
		}
		// The new origin is stored before drawing so the next call measures its scroll from here.
		lastCursorX = k;
		animationFrame = l;

		if(flag1) {
			if(k1 < l1) {
				int k2 = i2;
				if(i2 > hitList[currentChapter]) {
					k2 = hitList[currentChapter];
				}
				int j3 = j;
				if(j < 0) {
					j3 = 0;
				}
				for(int k3 = j3; k3 < k2; k3++) {
					drawRow(k1, l1, k3);
				}

			}
			if(i2 < j2) {
				int l2 = k + i1;
				if(l2 > layerTileCounts[currentChapter]) {
					l2 = layerTileCounts[currentChapter];
				}
				for(int l3 = i2; l3 < j2; l3++) {
					drawRow(k, l2, l3);
				}

			}
			if(k1 < l1) {
				int i3 = j + j1;
				if(i3 > hitList[currentChapter]) {
					i3 = hitList[currentChapter];
				}
				int i4 = j2;
				if(j2 < 0) {
					i4 = 0;
				}
				for(int i5 = i4; i5 < i3; i5++) {
					drawRow(k1, l1, i5);
				}

			}
		} else {
			// Tiles start at minus the sub-cell remainder so partly visible edge cells line up
			// with the scroll.
			int j2_mapX = -((offsetX2 - (viewWidth >> 1)) % cellWidth2[currentChapter]);
			int j4 = -((offsetY - (viewHeight >> 1)) % cellHeight2[currentChapter]);
			int k4 = 0;
			for(int j5 = k1; j5 < l1; j5++) {
				int l4 = j4;
				for(int i6 = i2; i6 < j2; i6++) {
					short s;
					drawTile(s = tileMap[currentChapter][i6][j5], j2_mapX, l4);
					l4 += cellHeight2[currentChapter];
				}

				j2_mapX += cellWidth2[currentChapter];
			}

		}
	}

	private static short[] barIcons;
	private static int[] barRects;
	private static int[] barStates;

	private static void initBar(int i, int l, int i1, int j1, int k1, int l1,
			int i2, int j2, int k2) {
		// Each bar uses six slots in barRects and barStates, so bar i starts at i * 6.
		int l2 = i * 6;
		barStates[l2] = 1;
		barStates[l2 + 1] = i1;
		barStates[l2 + 2] = 0;
		barStates[l2 + 3] = 240 - barRects[l2 + 3];
		barStates[l2 + 4] = i2 - barRects[l2 + 4];
		barStates[l2 + 5] = k2;
		barRects[l2] = 0;
		barRects[l2 + 1] = 0;
		barRects[l2 + 2] = k1;
	}

	private static void paintBars() {
		if(!barsVisible) {
			return;
		}
		for(int i = 0; i < 12; i += 6) {
			if(barRects[i + 3] == 0 || barRects[i + 4] == 0) {
				continue;
			}
			if(i == 6 && activeTargets[currentIndex2] == 24) {
				continue;
			}
			screenGraphics.setColor(barRects[i]);
			int j = barRects[i + 1];
			int k = barRects[i + 2];
			int l = barRects[i + 3];
			int i1 = barRects[i + 4];
			// Negative widths or heights grow the bar left or up from its anchor.
			if(l < 0) {
				l = -l;
				j -= l;
			}
			if(i1 < 0) {
				i1 = -i1;
				k -= i1;
			}
			screenGraphics.setClip(j, k, l, i1);
			screenGraphics.fillRect(j, k, l, i1);
			// 666 in slot 3 of a bar's state marks a bar that also draws its icon.
			if(barStates[i + 3] == 666) {
				drawImageById(barIcons[i / 6], j + 9, k, (l - 8) - 9, i1, 2112);
			}
			needsRedraw2 = true;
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
				screenGraphics.fillRect(cameraOffsetX2, cameraOffsetY2, viewWidth, viewHeight);
			}
			// While confirmed2 is set the timer holds still, so the blink phase freezes.
			if(!confirmed2) {
				blinkTimer++;
			}
		}

	}


	private static void resetMenu() {
		animStep2 = -1;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		blinkSpeed = 1;
		addEvent(274);
	}

	private static void resetCombo(int i) {
		comboTicks = 0;
		comboValue = 0;
		comboAccumulator = 0;
		savedScroll = 0;
		// Stored as 8.8 fixed point, and any rate of zero or below is raised to 1 so the
		// accumulator always advances.
		comboRate = (i > 0 ? i : 1) << 8;
	}

	private static int applyComboLimit(int i) {
		// A tick count of -1 means the limit was already reached; from then on the caller's value
		// passes straight through.
		if(comboTicks == -1) {
			return i;
		}
		if(comboValue >= i) {
			// Once the running value reaches the limit, tickCombo stops counting and later calls
			// return the limit unchanged.
			comboTicks = -1;
			return i;
		} else {
			return comboValue;
		}
	}

	// Advances the 8.8 fixed-point accumulator by comboRate * speed / 1000 each tick.
	private static void tickCombo() {
		if(comboTicks >= 0) {
			comboTicks++;
		}
		if(comboTicks >= 1) {
			// comboRate carries 8 fractional bits, so with speed in milliseconds per tick this
			// adds the per-second rate scaled by the elapsed fraction; e.g. a rate of 2 (512) at
			// speed 50 adds 25, and comboValue moves one whole unit about every ten ticks.
			comboAccumulator += (comboRate * speed) / 1000;
			comboValue = comboAccumulator >> 8;
			comboTicks = 0;
		}
	}

	private static void renderAll() {
		activeGraphics = bufferGraphics;
		resetCamera();
		renderMap(false);
	}

	private static void renderScroll(int i) {
		activeGraphics = bufferGraphics;
		// Sprites are drawn with the camera at y 0 and shifted by the saved clip, then the clip is
		// put back.
		int savedClipY = clipY2;
		setCamera(cameraOffsetX2, 0, viewWidth, viewHeight);
		drawSprites(labelWidth, filterRow, false, -savedClipY);
		setCamera(cameraOffsetX2, savedClipY, viewWidth, viewHeight);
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
	private static void setTextRange(int i, int j) {
		dragEndX = i;
		dragEndY = j;
	}

	// Applies the '^' escape sequences found before position j
	private static void parseMarkup(Sprite sprite, byte[] text, int i, int j) {
		if(j > text.length) {
			j = text.length;
		}
		for(int k = 0; k < j; k++) {
			int l = text[k] & 0xff;
			if(l == 94) {
				// The byte after '^' is the escape argument, so it is consumed here; a '^' as the
				// last byte would read past the array end.
				k++;
				sprite.appendEscape((byte)text[k]);
			}
		}
	}

	private static int drawWrappedText(Sprite sprite, Graphics g, byte[] text, int x, int y, int anchor, int startLine, int maxLines, int renderLimit) {

		int numLines = 0;
		int textLen = text.length;
		int[] lineBreaks = lineBreakBuffer;
		int argCount = renderLimit;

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
		if(argCount == -1) {
			argCount = numLines;
		}
		int lineH = sprite.getLineHeight() + (sprite.metrics[0] & 0xff);
		if((anchor & 0x20) != 0) {
			// Bit 0x20 lifts the block so its last line sits at y; bit 2 centres the block
			// vertically on y.
			y -= lineH * (argCount - 1);
		} else if((anchor & 2) != 0) {
			y -= (lineH * (argCount - 1)) >> 1;
		}
		int lineEnd = startLine + maxLines;
		if(lineEnd > numLines) {
			lineEnd = numLines;
		}
		if(startLine > 0) {
			// dragEndX and dragEndY are passed in relative to the first drawn line, so they are
			// shifted here to absolute text offsets and shifted back after drawing.
			dragEndX += lineBreaks[startLine - 1] + 1;
			dragEndY += lineBreaks[startLine - 1] + 1;
			if(dragEndY >= text.length) {
				dragEndY = text.length;
			}
		}
		// An end position just after a '^' would cut an escape pair in half, so it is moved past
		// the escape's argument byte.
		if(dragEndY > 0 && dragEndY < text.length && (text[dragEndY - 1] & 0xff) == 94) {
			dragEndY++;
		}
		comboCount = 0;

		if(lineEnd > 0) {
			comboThreshold = (lineBreaks[lineEnd - 1] - 1) - (startLine > 0 ? lineBreaks[startLine - 1] + 2 : 1);
		} else {
			comboThreshold = dragEndY - 1;
		}
		for(int l1 = startLine; l1 < lineEnd; l1++) {
			int textX = x;

			int lineStart = l1 > 0 ? lineBreaks[l1 - 1] + 1 : 0;
			int lineEndPos = lineBreaks[l1];
			if(dragEndY != -1 && dragEndY < lineEndPos) {
				lineEndPos = dragEndY;
			}
			// Lines that begin past the visible end are not drawn at all.
			if(lineStart > dragEndY) {
				break;
			}
			// Lines that end before the range start are skipped, but y still advances so later
			// lines keep their place.
			if(dragEndX > lineEndPos) {
				y += lineH;
			} else {
				if(dragEndX > lineStart) {
					// Escapes from every earlier line are replayed first so the sprite enters this
					// line with the style those escapes left in force.
					parseMarkup(sprite, text, 0, lineStart);
					Sprite.startChar = lineStart;
					Sprite.endChar = dragEndX;
					sprite.measure(text, true);
					textX += Sprite.indent;
					if(Sprite.indent > 0) {
						textX += sprite.getSpacing();
					}
					Sprite.startChar = dragEndX;
				} else {
					parseMarkup(sprite, text, 0, lineStart + 1);
					Sprite.startChar = lineStart;
				}
				Sprite.endChar = lineEndPos;
				sprite.drawText(g, text, textX, y, anchor);
				comboCount += Sprite.endChar - Sprite.startChar;
				y += lineH;
			}
		}

		// Sprite.startChar and Sprite.endChar are static and shared by all sprites, so they are
		// reset to -1 here; dragEndX and dragEndY are also set back to -1 for the next call.
		Sprite.startChar = -1;
		Sprite.endChar = -1;
		if(startLine > 0) {
			dragEndY -= lineBreaks[startLine - 1] + 1;
		}
		savedScroll = 0;
		dragEndX = -1;
		dragEndY = -1;
		setLeftAlign(sprite, false);
		setRightAlign(sprite, false);
		return numLines;

	}

	public static void setLeftAlign(Sprite sprite, boolean flag) {
		if(sprite != null) {
			// The alignment is scaled by four to match the frame values setSpriteFrame expects;
			// turning left alignment on maps 8 to 12 and anything else to 4, and turning it off
			// maps 12 to 8 and anything else to 0.
			int i = sprite.getAlign() << 2;
			int j = 0;
			if(flag) {
				switch(i) {
					case 8:
						j = 12;
						break;

					default:
						j = 4;
						break;

					case 0:
						j = 4;
						break;
				}
			} else {
				switch(i) {
					case 12:
						j = 8;
						break;

					default:
						j = 0;
						break;

					case 4:
						j = 0;
						break;
				}
			}
			setSpriteFrame(sprite, j);
		}
	}

	private static int alignDefault;

	public static void setRightAlign(Sprite sprite, boolean flag) {
		if(sprite != null) {
			int i = sprite.getAlign() << 2;
			int j = 0;
			if(flag) {
				// The frame in use before switching to 20 is kept so that turning right alignment
				// off restores it; a repeated switch to 20 does not overwrite it.
				if(i != 20) {
					alignDefault = i;
				}
				j = 20;
			} else {
				j = alignDefault;
			}
			setSpriteFrame(sprite, j);
		}
	}

	static int getViewX() {
		return offsetX2 + scrollOffsetY - (viewWidth >> 1);
	}

	private static int getViewY() {
		return offsetY + offsetX - (viewHeight >> 1);
	}

	private static void resetBounds() {
		costs[0] = 0;
		costs[1] = 43;
		costs[2] = 240;
		costs[3] = 256;
	}

	private static void setBounds(int x,
			int y, int w, int h) {
		costs[0] = (short)x;
		costs[1] = (short)y;
		costs[2] = (short)w;
		costs[3] = (short)h;
	}

	private static void drawObjects(int i) {
		drawSprites(labelWidth, filterRow, true, 0);
	}

	private static void drawSprites(int flagMask, int matchVal, boolean flag, int yOffset) {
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
				draw = actorTable[currentChapter][i].type != 4 || matchVal == 0 && flag;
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
				shadeTable[i] = (byte)0;
			}

			for(; i < 256; i++) {
				shadeTable[i] = (byte)(i - 32);
			}

		}
		if(fonts[0] == null) {
			fonts[0] = loadSprite(53, 0, true, true);
			fonts[0].shade = shadeTable;
		}
		setSpriteFrame(fonts[0], 0);
		setLayerShade(fonts[0], 0);
		if(fonts[1] == null) {
			fonts[1] = loadSprite(54, 0, false, true);
			fonts[1].shade = shadeTable;
		}
		fonts[1].setMode(5);
		setSpriteFrame(fonts[1], 4);
		setLayerShade(fonts[1], 4);
		fonts[0].setMode(5);
	}

	private static void buildTileTable(int chapter) {
		int count = 0;
		int i = partLinks[chapter].length;
		for(int j = 0; j < i; j++) {
			// Parts whose attribute has bit 0 clear are counted.
			if((0xff & readAttr(partLinks[chapter][j]) & 1) != 1) {
				count++;
			}
		}
		setCell(11, 6, count);
		setCell(11, 8, i);
		if(count > 0) {
			setCell(11, 5, 16);
		}
		if(currentPlayer == 5 || currentPlayer == 6) {
			for(int j = 5; j <= 8; j++) {
				markDirty(11, j);
			}
		} else {
			for(int j = 5; j <= 8; j++) {
				clearDirty(11, j);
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
		int i = findHighestBit();
		i++;
		// entryTable is indexed 0 to 4, so the value is clamped to 4.
		if(i > 4) {
			i = 4;
		}
		int j = 0;
		int k = 0;
		int l = entryTable[i].length;
		for(int i1 = 0; i1 < l; i1++) {
			if(readFlag(entryTable[i][i1]) == 1) {
				k++;
			} else if(readFlag(entryTable[i][i1]) == 2) {
				j++;
			}
		}
		setCell(11, 10, j);
		setCell(11, 12, k + j);
		if(j > 0) {
			setCell(11, 9, 20);
		}
		for(int j1 = 9; j1 <= 12; j1++) {
			clearDirty(11, j1);
		}
	}

	// Handles the current selection: the cursor's object, a pending command, or the first button.
	private static void updateSelection2() {
		if(!chapterDirty) {
			return;
		}
		if(cursorIndex != -1) {
			updateSlotState(7);
			int i = cursorIndex;
			short j;
			// Objects whose entry has bit 0 set open state 13 in place of toggling their item, and
			// the action counters start over.
			if((j = activeObjects[currentChapter][i].getStat(6)) != -1 && (actorTable2[j * 6] & 1) == 1) {
				setCell(11, 4, activeObjects[currentChapter][i].getStat(10));
				setCellFlag(11, 4, 0);
				if(currentLayer != activeObjects[currentChapter][i].getStat(10)) {
					currentLayer = activeObjects[currentChapter][i].getStat(10);
				}
				actionStep = 0;
				actionCount = 0;
				pushState(13);
				return;
			}
			toggleItem(activeObjects[currentChapter][i].getStat(8));
		} else if(flags == 1890 && pendingAction != -1) {
			handleCommand(pendingAction, 0);
			pendingAction = -1;
		} else if(nodeCells[buttonIds[0]] == hudSprites[2] && nodeStates[buttonIds[0]] == 0) {
			setNodeState(0, hudSprites[2], 4);
		} else if(nodeStates[buttonIds[0]] == 13 || nodeStates[buttonIds[0]] == 2 || nodeStates[buttonIds[0]] == 4) {
			setNodeState(0, hudSprites[2], 4);
		} else {
			setNodeState(0, hudSprites[2], 5);
		}
	}

}
