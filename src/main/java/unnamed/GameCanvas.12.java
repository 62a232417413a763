package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static boolean paused = false;

	/** tick counter, also used to blink highlighted entries. */
	private static int frameCounter = 0;

	static int currentIndex2;

	private static int[] screenStates;

	private static byte[][][] tileData;

	/** index 0 is the regular font, index 1 the font of the selected entry. */
	private static Sprite[] fonts = new Sprite[2];

	private static int CanvasWidth;

	private static int CanvasHeight;

	private static int cursorX2;

	private static int cursorY;

	private static boolean needsRedraw2;

	private static int viewX;

	/** text id shown instead of entry 3843 when GameData.useAlternateText() is set. */
	private static int hoveredIndex = -1;

	private static boolean leftHeld = false;

	private static boolean rightHeld = false;

	static Image background;

	private static int[] cellHeight2;

	public static short[][][] tileMap;

	/** the graphical context used for drawing. */
	private static Graphics activeGraphics;

	private static boolean dialogOpen;

	private static boolean hasFlagB;

	public static int mode;

	/** x, y, width and height of the entry being drawn. */
	public static int[] anchorBounds;

	private static int dirtyFlags;

	public static Sprite[] activePanels;

	public static Sprite[] hudSprites;

	private static short[] levelData3;

	private static byte defaultIndex;

	private static int[] activeTargets;

	private static short animateFlag;

	private static int[] dirtyFlags2;

	private static int lastLevelA;

	private static short[] itemLinks;

	/** per page: text id of each entry. */
	private static short[][] imageIds;

	/** per page: draw flags of each entry. */
	private static short[][] layerTilesB;

	/** per page: type of each entry. */
	private static short[][] layerTilesC;

	/** per page: number of entries. */
	private static int[] entryCount;

	/** per page: selected entry. */
	private static int[] cursorIndex2;

	/** per page: first visible entry. */
	private static int[] firstItem;

	/** per page: last visible entry. */
	private static int[] currentIndex;

	/** index of the page with focus. */
	private static byte activePage;

	private static short lastSoundId;

	private static int hoverItem;

	private static int bonus;

	private static short flagMask;

	private static short[][] cellFlags;

	private static boolean[] visitedFlags;

	private static boolean anyUnlocked;

	private static Sprite[] nodeCells = new Sprite[64];

	private static byte[] nodeStates = new byte[64];

	private static boolean blinkOn2 = false;

	/**
	* draws the background of one entry and returns the flags its text is drawn with.
	* bounds[0] and bounds[2] are updated to the area left for the text.
	*/
	private static int drawItem(int align, int[] bounds, int value, int index) {
		boolean isCurrentElement = index == cursorIndex2[activePage];
		int x = bounds[0];
		int y = bounds[1];
		int elementWidth = bounds[2];
		int elementHeight = bounds[3];

		if (elementHeight <= 0) {
			return 0;
		}
		int xOffset = 0;

		// Unselected entries of type 8 draw their icon first, so the background of modes 8 and 16
		// is painted over it.
		if (!isCurrentElement && (align == 8 || align == 16) && layerTilesC[activePage][index] == 8) {
			drawIconRow(x, y, elementWidth, elementHeight, fonts[0], imageIds[activePage][index], false);
		}

		switch (align) {
			case 0:
				return value;

			case 1:
				// The marker is drawn, and the text moved right, only when one line of the entry's
				// font fits in its height.
				if ((fonts[value & 3].fontMetrics[0] & 0xFF) <= elementHeight) {
					hudSprites[6].paintFrame(activeGraphics, 24, x, y, 0, 0, 0);
					x += 21;
					elementWidth -= 21;
				}
				break;

			case 2:
				if ((fonts[value & 3].fontMetrics[0] & 0xFF) <= elementHeight) {
					hudSprites[6].paintFrame(activeGraphics, 8, x, y, 0, 0, 0);
					x +=  14;
					elementWidth -= 14;
				}
				break;

			case 4:
				if ((fonts[value & 3].fontMetrics[0] & 0xFF) <= elementHeight) {
					hudSprites[6].paintFrame(activeGraphics, 8, x, y, 0, 0, 0);
					x +=  14;
					elementWidth -= 14;
				}
				break;

			case 8:
				if (!isCurrentElement) {
					drawGradient(x, y + (elementHeight >> 1) - 12 + 1, elementWidth, 25, 0xEE3, 0xF72, true, true);
				}
				if (isCurrentElement) {
					if (!blinkOn2) {
						drawGradient(x, y + (elementHeight >> 1) - 12 + 1, elementWidth, 25, 0xF72, 0xF72, true, true);
						activeGraphics.setColor(0x000000);
						activeGraphics.drawLine(x, y + (elementHeight >> 1) - 12 + 1,
								x + elementWidth, y + (elementHeight >> 1) - 12 + 1);
						activeGraphics.drawLine(x, y + (elementHeight >> 1) - 12 + 1,
								x, y + (elementHeight >> 1) - 12 + 1 + 25);
						activeGraphics.setColor(0xFFFFFF);
						activeGraphics.drawLine(x, y + (elementHeight >> 1) - 12 + 1 + 25,
								x + elementWidth, y + (elementHeight >> 1) - 12 + 1 + 25);
						activeGraphics.drawLine(x + elementWidth, y + (elementHeight >> 1) - 12 + 1,
								x + elementWidth, y + (elementHeight >> 1) - 12 + 1 + 25);
					}
					if (layerTilesC[activePage][index] == 8) {
						drawIconRow(x, y, elementWidth, elementHeight, fonts[1], imageIds[activePage][index], true);
					}
					// The selected entry's text switches to these draw flags, whatever flags it
					// had.
					value = 0xA15;
				}
				break;

			case 16:
				if (!isCurrentElement) {
					drawGradient(0, y + (elementHeight >> 1) - 12 + 1, 240, 25, expandColor(0xEE3), expandColor(0xF72), false, true);
				}
				if (isCurrentElement) {
					// The selected-entry highlight and text in mode 16 are drawn only while the
					// current screen state is 8; the sign bit of the state is ignored.
					if ((screenStates[currentIndex2] & 0x7FFFFFFF) == 8) {
						byte[] gg;
						// Text id 3843 is replaced by hoveredIndex here and in drawList, so the
						// drawn text and its icon match.
						if (imageIds[activePage][index] == 3843 && GameData.useAlternateText()) {
							gg = getTileData(hoveredIndex);
						} else {
							gg = getTileData(imageIds[activePage][index]);
						}

						//draw the highlighted selection border
						if (!blinkOn2) {
							drawGradient(0,
									y + (elementHeight >> 1) - 12 + 1,
									240,
									25,
									expandColor(0xF72),
									expandColor(0xF72),
									false, true);
							activeGraphics.setColor(0x000000);
							activeGraphics.drawLine(0,
									y + (elementHeight >> 1) - 12 + 1,
									240,
									y + (elementHeight >> 1) - 12 + 1);

							activeGraphics.drawLine(0,
									y + (elementHeight >> 1) - 12 + 1,
									0,
									y + (elementHeight >> 1) - 12 + 1 + 25);
							activeGraphics.setColor(0xFFFFFF);
							activeGraphics.drawLine(0,
									y + (elementHeight >> 1) - 12 + 1 + 25,
									240,
									y + (elementHeight >> 1) - 12 + 1 + 25);

							activeGraphics.drawLine(239,
									y + (elementHeight >> 1) - 12 + 1,
									239,
									y + (elementHeight >> 1) - 12 + 1 + 25);
						}
						drawBitmap(gg,
								x, y,
								elementWidth, elementHeight,
								0xA15, 0);

						if (layerTilesC[activePage][index] == 8) {
							if (imageIds[activePage][index] == 3843 && GameData.useAlternateText()) {
								drawIconRow(x, y,
										elementWidth, elementHeight,
										fonts[1], hoveredIndex, true);
							} else {
								drawIconRow(x, y,
										elementWidth, elementHeight,
										fonts[1], imageIds[activePage][index], true);
							}
						}
					}
					value = 0xA15;
				}
				break;

			case 256: {
				fonts[1].setPalette(0);
				byte[] drawBuffer = getTileData(imageIds[activePage][index]);
				fonts[1].prepareText(drawBuffer, false);
				if (isCurrentElement && !anyUnlocked) {
					// Blinking entries alternate colors on a 12 tick cycle, 7 ticks one color and
					// 5 the other; the selected entry shows the inverse phase.
					if (activeTargets[currentIndex2] == 4 && visitedFlags[index] && frameCounter % 12 <= 6) {
						activeGraphics.setColor(expandColor(0xEED));
					} else {
						activeGraphics.setColor(expandColor(0xFD5));
					}
					activeGraphics.fillRoundRect(x + 2, y + (elementHeight >> 1) - 9 + 1, elementWidth - 4, 16, 4, 4);
				} else {
					if (activeTargets[currentIndex2] == 4 && visitedFlags[index]) {
						if (frameCounter % 12 > 6) {
							activeGraphics.setColor(expandColor(0xFD5));
						} else {
							activeGraphics.setColor(expandColor(0xEED));
						}
					} else {
						activeGraphics.setColor(expandColor(0xEED));
					}
					activeGraphics.fillRoundRect(x + 2, y + (elementHeight >> 1) - 9 + 1, elementWidth - 4, 16, 4, 4);
				}
				activeGraphics.setColor(0);
				activeGraphics.drawRoundRect(x + 2, y + (elementHeight >> 1) - 9 + 1, elementWidth - 4, 16, 4, 4);
				break;
			}

			case 512: {
				fonts[1].setPalette(0);
				byte[] drawBuffer = getTileData(imageIds[activePage][index]);
				fonts[1].prepareText(drawBuffer, false);
				int arrowMargin = (Sprite.textWidth >> 1) + 6;
				if (isCurrentElement) {
					drawStyledRect(x, y + (elementHeight >> 1) - 12, elementWidth, 25, 0xEE3, 1);
					hudSprites[6].paintFrame(activeGraphics, 0, x + (elementWidth >> 1) + arrowMargin, y + (elementHeight >> 1) - 5, 0, 0, 0);
					hudSprites[6].paintFrame(activeGraphics, 0, x + (elementWidth >> 1) - arrowMargin, y + (elementHeight >> 1) - 5, 1, 0, 0);
					value = 0xA11;
					break;
				}
				drawStyledRect(x, y + (elementHeight >> 1) - 12, elementWidth, 25, 0xF72, 1);
				break;
			}

			case 1024: {
				// a tab: a pointed left end followed by a rectangular body
				int arrowWidth = elementHeight + elementHeight / 2;
				int bodyX = x + arrowWidth;
				int bodyWidth = elementWidth - arrowWidth;
				int tipX = x + arrowWidth;
				value = 0xA08;
				int fillColor = expandColor(0xAA9);
				int borderColor = expandColor(0);
				if (isCurrentElement) {
					fillColor = expandColor(0xEED);
					borderColor = expandColor(0);
				}
				// Entries of type 16 always use the unselected colors and their own text flags,
				// even when selected.
				if (layerTilesC[activePage][index] == 16) {
					value = 0xA10;
					fillColor = expandColor(0xAA9);
					borderColor = expandColor(0);
				}
				Graphics graphics = activeGraphics;
				int halfHeight = elementHeight;
				int midY = y + elementHeight;
				graphics.setClip(0, 0, 240, 380);
				int x1 = tipX;
				int y1 = midY + halfHeight;
				int x2 = tipX - halfHeight;
				int y2 = midY;
				int x3 = tipX;
				int y3 = midY - halfHeight;
				// The clip limits both triangles to the rows between midY - halfHeight + 1 and
				// midY, so only the upper half is drawn.
				graphics.setClip(0, midY - halfHeight + 1, 240, halfHeight);
				graphics.setColor(borderColor);
				drawTriangle(graphics, x1, y1, x2, y2, x3, y3);
				// The fill triangle is one pixel inside the border on each side, leaving a border
				// line around it.
				x1--;
				y1 -= 2;
				x2++;
				x3--;
				y3 += 2;
				graphics.setColor(fillColor);
				drawTriangle(graphics, x1, y1, x2, y2, x3, y3);
				graphics.setColor(borderColor);
				graphics.drawLine(x2, y2, x1, y2);
				activeGraphics.setClip(bodyX, y, bodyWidth, elementHeight);
				activeGraphics.setColor(fillColor);
				activeGraphics.fillRect(bodyX, y, bodyWidth, elementHeight);
				activeGraphics.setColor(borderColor);
				activeGraphics.drawRect(bodyX - 1, y, bodyWidth, elementHeight);
				break;
			}

			default:
				break;
		}

		bounds[0] = x;
		bounds[2] = elementWidth;
		return value;
	}

	/** draws the icon placed right of the centered text of the given id. */
	private static void drawIconRow(int x, int y, int w, int h,
		Sprite targetFont, int imageId, boolean centered) {

		targetFont.setPalette(0);
		targetFont.prepareText(getTileData(imageId), false);

		int arrowMargin = (Sprite.textWidth >> 1) + 6;
		drawSprite(getImageForId(22, -1), 27, x + (w >> 1) + arrowMargin, y + (h >> 1) - 7, 12, 15, 0);
	}

	/**
	* draws a frame of a sprite inside the given box. bits 0x100 and 0x200 of anchor align it right or
	* centered horizontally, bits 0x400 and 0x800 align it to the bottom or centered vertically.
	*/
	private static void drawSprite(Sprite sprite, int frame, int x, int y, int width, int height, int anchor) {
		if (sprite == null) {
			return;
		}
		// A negative frame draws nothing.
		if (frame >= 0) {
			setSpriteAnimation(sprite, -1, frame);
			if ((anchor & 0x100) == 0x100) {
				// The alignment uses anchorBounds[2] and [3], which setSpriteAnimation is expected
				// to fill with the frame's size.
				x += width - anchorBounds[2];
			} else if ((anchor & 0x200) == 0x200) {
				x += (width - anchorBounds[2]) >> 1;
			}
			if ((anchor & 0x400) == 0x400) {
				y += height - anchorBounds[3];
			} else if ((anchor & 0x800) == 0x800) {
				y += (height - anchorBounds[3]) >> 1;
			}
			System.out.println("frameID   " + frame);
			sprite.paintFrame(activeGraphics, frame, x, y, 0, 0, 0);
		}
	}

	/**
	* draws a rounded rectangle with a one pixel border, and frame 9 or 10 of hudSprites[6]
	* at (loadIconX, saveIconX) unless one of them is -1.
	*/
	private static void drawFramedRect(int x, int y, int w, int h,
			int loadIconX, int saveIconX, boolean animateIcon,
			int fillColor, int borderColor) {
		activeGraphics.setColor(borderColor);
		activeGraphics.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 8, 8);
		activeGraphics.setColor(fillColor);
		activeGraphics.fillRoundRect(x, y, w, h, 8, 8);

		// The icon is drawn only when both coordinates differ from -1.
		if (loadIconX != -1 && saveIconX != -1) {
			int arrowIconId = 10;
			if (animateIcon) {
				arrowIconId = 9;
			}
			hudSprites[6].paintFrame(activeGraphics, arrowIconId, loadIconX, saveIconX, 0, 0, 0);
		}
	}

	/**
	* draws the entries of the active page from its first visible one, as long as their text fits.
	* mapAlign 32 and 64 draw nothing.
	*/
	private static void drawList(int menuX, int menuY, int element, int windowHeight, int mapAlign) {
		if (entryCount[activePage] <= 0) {
			return;
		}
		if (mapAlign != 32 && mapAlign != 64) {
			int initY = menuY + 4;
			int newheight = windowHeight - 4;
			int yOffset = initY;
			int flagA = 0;
			int flagc = 0;

			if (mapAlign == 16) {
				yOffset += 2;
				setCellBits(8, 8, 4096, -1);
			}

			for (int loopIndex = firstItem[activePage]; loopIndex < entryCount[activePage]; loopIndex++) {
				int g = menuX;
				int h = element;
				int i = newheight - (yOffset - initY);

				short s = layerTilesB[activePage][loopIndex];

				//Sempre visualiza uma linha e alinha pelo topo
				if ((s & 2048) == 2048 && 9 < i) {
					i = 9;
				}

				anchorBounds[0] = g;
				anchorBounds[1] = yOffset;
				anchorBounds[2] = h;
				anchorBounds[3] = i;
				// drawItem may move the left edge and shrink the width to make room for an icon,
				// so the updated bounds are read back before the text is drawn.
				int usedItemFlag = drawItem(mapAlign, anchorBounds, s, loopIndex);
				g = anchorBounds[0];
				h = anchorBounds[2];

				if ((usedItemFlag & 2048) == 2048 && 9 < i) {
					i = 9;
				}

				byte[] bytes2;
				if (imageIds[activePage][loopIndex] == 3843 && GameData.useAlternateText()) {
					bytes2 = getTileData(hoveredIndex);
				} else {
					bytes2 = getTileData(imageIds[activePage][loopIndex]);
				}

				int e1 = drawBitmap(bytes2,
							g, yOffset,
							h, i,
							usedItemFlag, 0);
				// The last visible entry is set before the fit test and stepped back when the
				// entry did not fit.
				currentIndex[activePage] = loopIndex;

				// number of lines the whole text needs
				byte a;
				if (bytes2 == null) {
					a = 0;
				} else {
					int ogclipX = activeGraphics.getClipX();
					int ogclipY = activeGraphics.getClipY();
					int ogclipW = activeGraphics.getClipWidth();
					int ogclipH = activeGraphics.getClipHeight();
					// The clip is widened 3 pixels above and below the text box while measuring,
					// and the previous clip is restored afterward.
					activeGraphics.setClip(g, yOffset - 3, h, i + 6);

					int fontIndex = usedItemFlag & 3;
					switch (usedItemFlag & 768) {
						case 768:
							fonts[fontIndex].layoutText(bytes2, -1, -1, false, false);
							break;

						default:
							break;
					}
					a = 1;
					setSpriteFrame(fonts[fontIndex], usedItemFlag & 0x3C);
					setTextRange(0, bytes2.length);
					// Only text with flag 0x40 is measured across lines; other text counts as one
					// line.
					if ((usedItemFlag & 0x40) == 0x40) {
						a = (byte) fonts[fontIndex].countLines(bytes2, h);
					}
					activeGraphics.setClip(ogclipX, ogclipY, ogclipW, ogclipH);
				}

				// stop at the first entry whose text did not fit completely
				if (e1 == 0 || a != e1) {
					currentIndex[activePage]--;
					return;
				}

				if (imageIds[activePage][loopIndex] == 3843 && (flagMask & 64) == 64) {
					int yh = fonts[usedItemFlag & 3].measureText(bytes2, 0, bytes2.length - 1);
					setCellBits(8, 8, 16384, -1);
					setCellRect(8, 8, 120 + (yh >> 1) + 2, yOffset, 31, 11);
				}

				// Line height always comes from the font of entry 0, whatever font this entry
				// uses.
				int elemHeight = (fonts[layerTilesB[activePage][0] & 3].fontMetrics[0] & 0xFF);

				// Example: with 12 pixel lines and 2 lines drawn the next entry starts 12*2 + 5 +
				// 18 = 47 pixels lower for ordinary lists.
				yOffset += elemHeight * e1;
				yOffset += 5 * (e1 - 1);

				if (mapAlign == 256) {
					yOffset += 11;
				} else if (mapAlign == 512) {
					yOffset += 11;
				} else {
					yOffset += 18;
				}
			}
			return;
		}
	}

	/**
	* draws a rectangle in the given 0xRGB color; the low four bits of style choose
	* fill, outline, rounded outline, rounded fill or horizontal lines.
	*/
	private static void drawStyledRect(int x, int y, int len, int height, int color, int style) {
		// A negative color means nothing is drawn.
		if (color < 0) {
			return;
		}

		Graphics g = activeGraphics;
		int outsideColor = expandColor(color);

		g.setColor(outsideColor);
		switch (style & 0xF) {
			case 1:
				g.fillRect(x, y, len, height);
				return;
			case 2:
				g.drawRect(x, y, len - 1, height - 1);
				return;
			case 4:
				g.drawRoundRect(x, y, len - 2, height - 2, 2, 2);
				return;
			case 8:
				g.fillRoundRect(x, y, len, height, 2, 2);
				return;
			case 12:
				fillHorizontalLines(outsideColor, x, y, len, height, 2, g);
				break;
			default:
				break;
		}
	}

	/**
	* fills a gradient between two 0xRGB colors, along x when useX is set, else along y.
	* when horizontal is set the gradient turns back at the middle.
	*/
	private static void drawGradient(int x, int y, int len, int height, int color1, int color2, boolean horizontal, boolean useX) {
		int w;
		int e;
		int f;
		int encodedArea;

		if (useX) {
			w = x;
			e = x + len;
			f = horizontal ? w + (len >> 1) : e;
			encodedArea = len;
		} else {
			w = y;
			e = y + height;
			f = horizontal ? w + (height >> 1) : e;
			encodedArea = height;
		}

		int color_1 = expandColor(color1);
		int c_2 = expandColor(color2);

		int h = color_1 >> 16 & 255;
		int i = color_1 >> 8 & 255;
		int g = color_1 & 255;

		// per-pixel steps in 7 bit fixed point
		int[] rgbdst = new int[3];
		// Each channel difference is scaled by 128 before dividing, so a 255 step over 25 pixels
		// becomes 1305 per pixel rather than truncating to 10; a zero len or height would divide
		// by zero here.
		rgbdst[0] = (((c_2 >> 16 & 255) - h) << 7) / encodedArea;
		rgbdst[1] = (((c_2 >> 8 & 255) - i) << 7) / encodedArea;
		rgbdst[2] = (((c_2 & 255) - g) << 7) / encodedArea;

		// The start channels are held in the same 7 bit fixed point as the steps and shifted back
		// down to 8 bits only when the color is set.
		h = h << 7;
		i = i << 7;
		g = g << 7;
		for (int jj = w; jj < e; jj++) {
			// Once the loop passes the middle, the steps are negated so the colors run back toward
			// color1; f is moved to the end so this happens once.
			if (jj > f) {
				f = e;
				rgbdst[0] = -rgbdst[0];
				rgbdst[1] = -rgbdst[1];
				rgbdst[2] = -rgbdst[2];
			}

			// The alpha bits are set only in the value given to setColor; each pixel line is drawn
			// with the full current color.
			activeGraphics.setColor(0xFF000000
				| (h >> 7) << 16
				| (i >> 7) << 8
				| (g >> 7));

			if (useX) {
				activeGraphics.fillRect(jj, y, 1, height);
			} else {
				activeGraphics.fillRect(x, jj, len, 1);
			}

			h += rgbdst[0];
			i += rgbdst[1];
			g += rgbdst[2];
		}
	}

	/** expands a 0xRGB color to 0xRRGGBB. */
	private static int expandColor(int color) {
		// Example: 0xF72 ORed with its bits above the low nibble moved up 8 gives 0xF7F72; keeping
		// every nibble but the middle byte, shifted up 4, then ORing in every nibble but the
		// middle three gives 0xFF7722.
		color = color | ((color & 0xFFFFFFF0) << 8);
		color = ((color & ~0x0000FF00) << 4) | (color & ~0x00000FF0);
		return color;
	}

	private static void selectCell(int idx, int c_idx) {
		hoverItem = idx;
		// Values 5 and 12 are stored as 0 for the second sprite link.
		if (c_idx != 5 && c_idx != 12) {
			bonus = c_idx;
		} else {
			bonus = 0;
		}
		// Both -1 clears the linked sprites; any other -1 would index itemLinks with -3.
		if (idx == -1 && c_idx == -1) {
			updateLinkedSprites(-1, -1);
		} else {
			updateLinkedSprites(itemLinks[hoverItem * 3], itemLinks[bonus * 3]);
		}
		needsRedraw2 = true;
	}

	private static void setPage(int levelB, int levelC) {
		lastLevelA = levelB;
		if (levelB >= 0) {
			hudSprites[5].setFrameIndex(levelC);
		}
	}

	private static void markAllDirty(int slot) {
		activateSlot(slot);
		if (dialogOpen) {
			dirtyFlags2[11] |= 1;
		}
		if (hasFlagB) {
			dirtyFlags2[10] |= 1;
		}
		dirtyFlags |= 15;
		needsRedraw2 = true;
	}

	/** removes all entries of the given page. */
	private static void resetSlot(int slot) {
		// Pages always hold 64 entry slots; type 4 is the empty default.
		for (int j = 0; j < 64; j++) {
			imageIds[slot][j] = -1;
			layerTilesB[slot][j] = 0;
			layerTilesC[slot][j] = 4;
		}
		entryCount[slot] = 0;

		// Only when the current screen has a target are its flags 4, 30 and 6 marked.
		if (activeTargets[currentIndex2] != -1) {
			markFlag(activeTargets[currentIndex2], 4);
			markFlag(activeTargets[currentIndex2], 30);
			markFlag(activeTargets[currentIndex2], 6);
		}
	}

	/**
	* moves the cursor of the active page to the given entry, wrapping around when direction is set.
	* entries of type 2 are skipped.
	* @return true if the cursor was moved.
	*/
	private static boolean moveCursor(int i_new, boolean direction) {
		if (entryCount[activePage] == 0) {
			return false;
		}

		boolean b_changed = false;
		int i_new_temp_2 = 0;
		int clamped;
		// In state 3 the cursor may only go past the last visible entry when more entries follow
		// it; otherwise it is held at its current position.
		if ((screenStates[currentIndex2] & 0x7fffffff) == 3) {
			clamped = clamp(i_new, 0, (currentIndex[activePage] + 1 < entryCount[activePage] ? entryCount[activePage] - 1 : cursorIndex2[activePage]));
		} else {
			clamped = clamp(i_new, 0, entryCount[activePage] - 1);
		}

		// Wrapping overrides the clamped value, so the state 3 limit does not apply when direction
		// is set.
		if (direction) {
			clamped = wrapIndex(i_new, 0, entryCount[activePage] - 1);
		}

		int i_old = cursorIndex2[activePage];

		// Type 2 entries cannot hold the cursor; the cursor keeps stepping by the same distance
		// i_new - i_old until it reaches another type, so a page made only of type 2 entries, or a
		// zero step, never leaves this loop.
		if (layerTilesC[activePage][clamped] == 2) {
			if (direction) {
				cursorIndex2[activePage] = wrapIndex(i_new + (i_new - i_old), 0, entryCount[activePage] - 1);
			} else {
				cursorIndex2[activePage] = clamp(i_new + (i_new - i_old), 0, entryCount[activePage] - 1);
			}
			while (layerTilesC[activePage][cursorIndex2[activePage]] == 2) {
				if (direction) {
					cursorIndex2[activePage] = wrapIndex(cursorIndex2[activePage] + (i_new - i_old), 0, entryCount[activePage] - 1);
					continue;
				}
				cursorIndex2[activePage] = clamp(cursorIndex2[activePage] + (i_new - i_old), 0, entryCount[activePage] - 1);
			}
		} else {
			cursorIndex2[activePage] = clamped;
		}

		// Only a real move marks the page dirty and stops the sound of the previous selection.
		if (i_old != cursorIndex2[activePage]) {
			if (activePage == 1) {
				dirtyFlags |= 8;
			} else if (activeTargets[currentIndex2] != -1) {
				markFlag(activeTargets[currentIndex2], 4);
				markFlag(activeTargets[currentIndex2], 30);
				markFlag(activeTargets[currentIndex2], 6);
			}
			if (lastSoundId != -1) {
				markSpriteDone(lastSoundId);
				clearSpriteRepeat(lastSoundId);
				lastSoundId = -1;
			}
			b_changed = true;
		}

		// keep the cursor inside the visible range
		if ((screenStates[currentIndex2] & 0x7fffffff) == 3) {
			firstItem[activePage] = cursorIndex2[activePage];
		} else if (cursorIndex2[activePage] < firstItem[activePage]) {
			firstItem[activePage] = cursorIndex2[activePage];
		} else if (cursorIndex2[activePage] > currentIndex[activePage]) {
			firstItem[activePage] = cursorIndex2[activePage] - (currentIndex[activePage] - firstItem[activePage]);
		}

		return b_changed;
	}

	/** appends an entry to the given page. */
	private static void addEntry(int imageId, int tileB, int tileC, int page) {
		// No bound check: the page arrays are cleared for 64 entries, so more than 64 additions
		// overrun them.
		imageIds[page][entryCount[page]] = (short) imageId;

		layerTilesB[page][entryCount[page]] = (short) tileB;
		layerTilesC[page][entryCount[page]] = (short) tileC;

		entryCount[page]++;
	}

	/**
	* places or hides two sprites; the second one is placed below the first, scrollDir pixels lower
	* minus its own height. does nothing while animateFlag is positive.
	*/
	private static void drawPair(int x, int y, int scrollDir, boolean firstVisible, boolean secondVisible, short atX, short mirrorX) {
		if (animateFlag > 0) {
			return;
		}
		if (firstVisible) {
			setSpritePosition(atX, x, y);
			setSpriteActive(atX, firstVisible);
		} else {
			setSpriteActive(atX, false);
		}
		if (secondVisible) {
			Sprite sprites = nodeCells[mirrorX];
			setSpriteAnimation(sprites, nodeStates[mirrorX], 0);
			setSpritePosition(mirrorX, x, y + scrollDir - anchorBounds[3]);
			setSpriteActive(mirrorX, secondVisible);
			return;
		}
		setSpriteActive(mirrorX, false);
	}

	/**
	* fills the given page from list in cellFlags, which holds four shorts per entry:
	* the entry type, then its text id. entries with bit 1 set are left out.
	*/
	private static void buildEntries(int list, int flags, int slot) {
		// Resetting first empties the page, so entries below are appended from index 0.
		resetSlot(slot);
		cursorIndex2[slot] = 0;
		firstItem[slot] = 0;
		currentIndex[slot] = 0;

		// List 2 starts its cursor at the remembered entry instead of 0, taken from defaultIndex
		// or levelData3[16] depending on animateFlag.
		if (list == 2) {
			cursorIndex2[slot] = animateFlag == 0 ? (int) defaultIndex : (int) levelData3[16];
		}

		int lastFlags = 0;
		int langdata = 0;

		for (int k = 0; k < cellFlags[list].length / 4; k++) {
			// Packs the list in the high half and the entry offset in the low half; entries are
			// four shorts apart, so entry k starts at k*4, for example k=3 gives offset 12.
			int flag = list << 16 | ((k << 2) & 0xFFFF);
			short key = cellFlags[flag >> 16][flag & 0xFFFF];

			// Entries with bit 1 set in their type are left out; entries with bit 2 set get draw
			// flags whose bits 0x3C are replaced by 0x10.
			if ((key & 1) != 1) {
				if ((key & 2) != 2) {
					addEntry(cellFlags[flag >> 16][(flag & 0xFFFF) + 1],
							flags, key, slot);
				} else {
					addEntry(cellFlags[flag >> 16][(flag & 0xFFFF) + 1],
							flags & 0xFFC3 | 0x10,
							key, slot);
				}
			}
		}
	}
}
