package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static void sendMessage(int index, int message) {
        activeGraphics = screenGraphics;

        // the high bit of a screen state marks a screen that has already been set up
        if(message != 3 || (screenStates[currentIndex2] & 0x8000_0000) != 0) {
            if(message == 2 && (screenStates[currentIndex2] & 0x8000_0000) == 0) {
                screenStates[currentIndex2] |= 0x8000_0000;
                sendMessage(index, 5);
            }

            // Messages 0 and 4 on screen states 1 or 2, or key 393248, reset the dialog state and
            // stop dragging.
            if(((message == 0 || message == 4) && ((screenStates[currentIndex2] & 0x7fff_ffff) == 1 || (screenStates[currentIndex2] & 0x7fff_ffff) == 2)) || isKeyPressed(393248)) {
                System.out.println("Alex: 200");
                dialogState = 0;
                dragging = false;
            }

            // The screen state is handled before the generic message handling below; the high bit
            // is masked off here.
            handleState(screenStates[currentIndex2] & 0x7fff_ffff, index, message);
            switch(message) {
                case 1:
                    activeTargets[index] = -1;
                    break;
                case 2: {
                    int item = -1;
                    pickItem: {
                        // Key 65536 or a tap in the right soft key box picks the hover item, but
                        // only when one is set; otherwise key 131072 or a tap in the left box
                        // picks the bonus item.
                        if(!isKeyPressed(65536) && !isTapInBox(180, 350, 60, 30) || hoverItem == -1) {
                            if(!isKeyPressed(131072)) {
                                int target = activeTargets[currentIndex2];
                                if(!isTapInBox(0, 350, 60, 30)) {
                                    break pickItem;
                                }
                            }
                            if(bonus != 0) {
                                System.out.println("Alex: 15");
                                item = bonus;
                                holdTicks2 = 0;
                                holdTicks1 = 0;
                                holdTicks3 = 0;
                            }
                        } else {
                            System.out.println("Alex: 14");
                            item = hoverItem;
                            holdTicks2 = 0;
                            holdTicks1 = 0;
                        }
                    }

                    // itemLinks holds three shorts per item: an unread value, the action to run,
                    // and a sound selector where 0 plays 118 and 1 plays 117.
                    if(item != -1) {
                        runAction(itemLinks[item * 3 + 1], 0);
                        if(itemLinks[item * 3 + 2] == 0) {
                            SoundServer.playSound(118);
                        }
                        if(itemLinks[item * 3 + 2] == 1) {
                            SoundServer.playSound(117);
                        }
                    }

                    // Once the shake runs past its length the offsets go back to zero and event
                    // 268 is posted; a step of -1 means no shake is running.
                    if(animStep > animLength) {
                        animStep = -1;
                        scrollOffsetY = 0;
                        offsetX = 0;
                        addEvent(268);
                    }

                    // shake: the offsets shrink while the step runs towards the length
                    if(animStep >= 0) {
                        // The shake amplitude falls linearly to zero: with a length of 30, step 0
                        // gives 3 and step 20 gives 1 (10 * 3 / 30).
                        scrollOffsetY = (animLength - animStep) * 3 / animLength;
                        // The sign flips every few steps: step * 12 / 30 goes up by one about
                        // every 2.5 steps, so the direction alternates at that rate.
                        scrollOffsetY *= ((animStep * 12 / 30 % 2 == 0) ? 1 : -1);
                        // The x amplitude is twice the remaining fraction, because << 1 doubles
                        // the remaining steps, e.g. 30 steps left of 30 gives 2.
                        offsetX = (animLength - animStep << 1) / animLength;
                        offsetX *= ((animStep * 12 / 30 % 2 == 0) ? 1 : -1);
                        animStep++;
                    }

                    if(animStep2 > animLength2) {
                        resetMenu();
                    }

                    // animLength2 must not be zero while this runs, and blinkSpeed must stay
                    // non-zero because the modulo below would throw on zero.
                    if(animStep2 >= 0) {
                        // Both camera offsets are derived from the same slowed step counter (step
                        // * 12 / 30) and cycle through small values.
                        cameraOffsetX = animStep2 * 12 / 30 % (blinkSpeed + 1);
                        cameraOffsetY = (animStep2 * 12 / 30 + 1) % blinkSpeed;
                        animStep2++;
                    }

                    // each bar uses six entries: x steps, y steps, current step, x distance, y distance, unused
                    int offset = 0;

                    // Two bars of six entries each fill the first twelve entries of barStates; the
                    // loop ends on the offset, not on the bar index.
                    for(int bar = 0; offset < 12; ++bar) {
                        // A bar whose x distance slot holds 666 is finished and is neither moved
                        // nor stepped.
                        if(barStates[offset + 3] != 666) {
                            if(barStates[offset + 2] < barStates[offset]) {
                                // Each bar moves its x distance in barStates[offset] equal steps
                                // of distance / steps, e.g. 100 over 3 steps adds 33 per step.
                                barRects[offset + 3] += barStates[offset + 3] / barStates[offset];
                                if(barStates[offset + 2] + 1 == barStates[offset]) {
                                    // On the last x step the remainder is added as well, so 100
                                    // over 3 steps lands on exactly 100 (33 + 33 + 34) and no
                                    // rounding is lost.
                                    barRects[offset + 3] += barStates[offset + 3] % barStates[offset];
                                }
                            }

                            if(barStates[offset + 2] < barStates[offset + 1]) {
                                // The y distance is split the same way over barStates[offset + 1]
                                // steps; a step count of zero would throw here, so both counts
                                // must be positive while a bar is live.
                                barRects[offset + 4] += barStates[offset + 4] / barStates[offset + 1];
                                if(barStates[offset + 2] + 1 == barStates[offset + 1]) {
                                    // The y remainder is added on the final y step, so the bar
                                    // ends on the exact distance.
                                    barRects[offset + 4] += barStates[offset + 4] % barStates[offset + 1];
                                }

                                if(barStates[offset + 4] < 0) {
                                    dirtyFlags2[11] |= 1;
                                    dirtyFlags2[10] |= 1;
                                }
                            }

                            // A bar finishes only when the current step has reached both its x and
                            // y step counts, so x and y may use different step counts.
                            if(barStates[offset + 2] >= barStates[offset] && barStates[offset + 2] >= barStates[offset + 1]) {
                                // The event id is 256 | (7 + bar), since + binds tighter than |:
                                // bar 0 posts 263 and bar 1 posts 264.
                                addEvent(256 | 7 + bar);
                                // 666 in the x distance slot marks the bar as finished; the check
                                // at the top of the loop then skips it on later ticks.
                                barStates[offset + 3] = 666;
                            }

                            ++barStates[offset + 2];
                        }

                        offset += 6;
                    }

                    if(!bonusReady) {
                        idleTicks += 6;
                        if(idleTicks > 1000000) {
                            idleTicks = 0;
                        }
                    }

                    if(!bonusReady) {
                        int i = 0;

                        // i advances only when the sprite at i is kept; after a swap the sprite
                        // moved into slot i is checked next.
                        while(i < spriteCount) {
                            short id = spriteX[i];
                            if((spriteFlags[id] & 16) != 0) {
                                // swap the removed sprite behind the active ones
                                if(spriteCount > 0) {
                                    --spriteCount;
                                    short removed = spriteX[i];
                                    spriteX[i] = spriteX[spriteCount];
                                    spriteX[spriteCount] = removed;
                                    // The removed id loses its sprite, so it neither draws nor
                                    // animates until it is spawned again.
                                    nodeCells[removed] = null;
                                }
                            } else {
                                ++i;
                            }
                        }

                        for(int slot = 0; slot < spriteCount; ++slot) {
                            short id = spriteX[slot];
                            if(id >= 0) {
                                // Flag 4 holds a sprite on its last frame, so a held sprite is
                                // skipped entirely.
                                if((spriteFlags[id] & 4) == 0) {
                                    boolean finished = (spriteFlags[id] & 8) != 0;
                                    // A sprite flagged 8 (finished) is also given flag 16 and is
                                    // removed on the next tick.
                                    if(finished) {
                                        spriteFlags[id] |= 16;
                                    }

                                    Sprite sprite;
                                    if((sprite = nodeCells[id]) != null && !finished) {
                                        // The loop runs exactly once per tick; it advances one
                                        // animation step.
                                        for(int step = 1; step > 0; --step) {
                                            byte timer = --spriteTimer[id];
                                            // The frame moves on only when its timer, counted down
                                            // each tick, reaches zero or below.
                                            if(timer <= 0) {
                                                int frame = spriteAnimFrame[id] + 1;
                                                byte anim = nodeStates[id];
                                                int frameCount = sprite.getFrameCount(anim);
                                                // Flag 32 is set whenever frame or animation state
                                                // changes.
                                                spriteFlags[id] |= 32;
                                                if(frame >= frameCount) {
                                                    // Loop type 1 plays once and then chains to the
                                                    // queued next animation, or finishes if none is
                                                    // queued; type 2 loops; type 3 holds the last frame.
                                                    switch(spriteLoopType[id]) {
                                                        case 1:
                                                            if(nextAnim[id] != -1) {
                                                                byte next = nodeStates[id] = nextAnim[id];
                                                                spriteLoopType[id] = nextLoopType[id];
                                                                // The queued animation is used once; -1 means no
                                                                // animation is queued.
                                                                nextAnim[id] = -1;
                                                                frame = 0;
                                                                spriteTimer[id] = (byte)sprite.getFrameDuration(next, 0);
                                                                break;
                                                            }
                                                            spriteFlags[id] |= 8;
                                                            // The soundOnFrame value is posted as an event when
                                                            // the animation ends, wraps or holds.
                                                            addEvent(soundOnFrame[id]);
                                                            break;
                                                        case 2:
                                                            frame = 0;
                                                            spriteTimer[id] = (byte)sprite.getFrameDuration(anim, 0);
                                                            addEvent(soundOnFrame[id]);
                                                            break;
                                                        case 3:
                                                            frame = frameCount - 1;
                                                            spriteTimer[id] = (byte)sprite.getFrameDuration(anim, frame);
                                                            spriteFlags[id] |= 4;
                                                            addEvent(soundOnFrame[id]);
                                                            break;
                                                        default:
                                                            break;
                                                    }

                                                    spriteAnimFrame[id] = (byte)frame;
                                                } else {
                                                    // Each frame takes five bytes in frameData, and the
                                                    // fifth byte holds per-frame flags: 16 posts the hit
                                                    // effect and 32 posts the end effect.
                                                    byte frameFlags = sprite.frameData[(sprite.animStart[anim] + frame) * 5 + 4];
                                                    if((frameFlags & 16) != 0) {
                                                        addEvent(effectOnHit[id]);
                                                    }

                                                    if((frameFlags & 32) != 0) {
                                                        addEvent(effectOnEnd[id]);
                                                    }

                                                    spriteAnimFrame[id] = (byte)frame;
                                                    spriteTimer[id] = (byte)sprite.getFrameDuration(anim, frame);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if(lastLevelB > 0) {
                        --lastLevelB;
                        markAllDirty(index);
                    }

                    if(unlockedCount > 0) {
                        // The remaining count goes down by the speed, at most 75 per tick; while
                        // it stays positive this tick ends here.
                        unlockedCount -= Math.min(speed, 75);
                        return;
                    }
                    break;
                }
                case 3: {
                    paintBars();
                    int group = 2;

                    // Group 1 is drawn before group 0, so group 0 sprites paint on top.
                    while(group > 0) {
                        group--;

                        for(int slot = 0; slot < spriteCount; ++slot) {
                            short id = spriteX[slot];
                            if(spriteGroup[id] == group) {
                                Sprite sprite;
                                // Only sprites that have a sprite, are not finished (flag 8) and
                                // are active (flag 64) are drawn; the rest get empty bounds.
                                if((sprite = nodeCells[id]) != null && (spriteFlags[id] & 8) == 0 && (spriteFlags[id] & 64) != 0) {
                                    byte palette = spriteFrames[id];
                                    int oldPalette = sprite.getPalette();
                                    sprite.setPalette(palette);
                                    clipTo(screenGraphics, spriteLayer[id]);
                                    sprite.drawFrame(screenGraphics, nodeStates[id], spriteAnimFrame[id], spriteXArr[id], spriteYArr[id], spriteAlpha[id], 0, 0);
                                    // The sprite's previous palette is put back, since the Sprite
                                    // object can be shared by several ids with different palettes.
                                    if(palette != oldPalette) {
                                        sprite.setPalette(oldPalette);
                                    }

                                    prevX[id] = spriteXArr[id];
                                    prevY[id] = spriteYArr[id];
                                    sprite.getFrameBounds(tmpBounds, nodeStates[id], spriteAnimFrame[id], 0, 0, 0, 0, 0);
                                    // Frame bounds come in 8-bit fixed point, so >> 8 turns them
                                    // into pixels before the sprite position is added.
                                    boundX1[id] = (short)(spriteXArr[id] + (tmpBounds[0] >> 8));
                                    boundY1[id] = (short)(spriteYArr[id] + (tmpBounds[1] >> 8));
                                    // boundX2 and boundY2 hold width and height, not right and
                                    // bottom edges; since - binds tighter than >>, the difference
                                    // is taken first and then shifted.
                                    boundX2[id] = (short)(tmpBounds[2] - tmpBounds[0] >> 8);
                                    boundY2[id] = (short)(tmpBounds[3] - tmpBounds[1] >> 8);
                                } else {
                                    boundX1[id] = 0;
                                    boundY1[id] = 0;
                                    boundX2[id] = 0;
                                    boundY2[id] = 0;
                                }
                            }
                        }
                    }

                    if(needsRedraw2) {
                        // Hover items 8, 9 and 10 draw the image cursor instead of the two soft
                        // key labels.
                        if(hoverItem != 8 && hoverItem != 10 && hoverItem != 9) {
                            try {
                                screenGraphics.setClip(0, 356, 240, 24);
                                if(leftLabel != null) {
                                    if(!isPointerOutsideBox(0, 356, 60, 24) && !isDraggedInBox(0, 356, 60, 24)) {
                                        pressedSprite.drawModule(screenGraphics, 18, 30, 356, 20, 0, 0);
                                    } else {
                                        pressedSprite.drawModule(screenGraphics, 16, 30, 356, 20, 0, 0);
                                    }

                                    fonts[0].setPalette(2);
                                    fonts[0].drawText(screenGraphics, leftLabel, 28, 370, 33);
                                    // The font palette is set back to the energy value after each
                                    // label, since the shared font is used by other drawing.
                                    fonts[0].setPalette(energy);
                                }

                                if(commandBytes != null) {
                                    if(!isPointerOutsideBox(185, 356, 55, 24) && !isDraggedInBox(185, 356, 55, 24)) {
                                        pressedSprite.drawModule(screenGraphics, 19, 213, 356, 20, 0, 0);
                                    } else {
                                        pressedSprite.drawModule(screenGraphics, 17, 213, 356, 20, 0, 0);
                                    }

                                    fonts[0].setPalette(2);
                                    fonts[0].drawText(screenGraphics, commandBytes, 213, 370, 33);
                                    fonts[0].setPalette(energy);
                                }
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }

                            needsRedraw2 = false;
                            return;
                        }

                        // The image is loaded on first use; if loading fails it stays null and
                        // drawing is skipped, so loading is tried again on the next redraw.
                        if (cursorImage == null) {
                            try {
                                cursorImage = Image.createImage("/igm_1.png");
                            } catch(Exception ignored) {}
                        }
                        if (cursorImage != null) {
                            try {
                                if(!isPointerOutsideBox(179, 350, 61, 32) && !isDraggedInBox(179, 350, 61, 32)) {
                                    screenGraphics.drawRegion(cursorImage, 2, 0, 40, 42, 0, 200, 342, 0);
                                } else {
                                    screenGraphics.drawRegion(cursorImage, 54, 0, 40, 42, 0, 202, 341, 0);
                                }
                            } catch(Exception ignored) {}
                        }

                        needsRedraw2 = false;
                        return;
                    }
                    break;
                }
                case 4:
                    // The page's cursor index is saved here so message 7 can put it back.
                    layerCountA[activePage] = cursorIndex2[activePage];
                    resetKeys();
                    setSpriteActive(buttonMenuX, false);
                    setSpriteActive(bottomArrow, false);
                    setSpriteActive(buttonLeftX, false);
                    setSpriteActive(buttonRightX, false);
                    setSpriteActive(buttonLeftY, false);
                    setSpriteActive(buttonRightY, false);
                    setSpriteActive(buttonFireX, false);
                    setSpriteActive(buttonFireY, false);
                    setSpriteActive(buttonUpX, false);
                    setSpriteActive(buttonUpY, false);
                    setSpriteActive(buttonDownX, false);
                    setSpriteActive(buttonDownY, false);
                    if(lastSoundId != -1) {
                        markSpriteDone(lastSoundId);
                        clearSpriteRepeat(lastSoundId);
                        lastSoundId = -1;
                        return;
                    }
                    break;
                case 5:
                    markAllDirty(index);
                    resetKeys();
                    return;
                case 6:
                    // Message 6 runs the message 4 teardown first and then stops all sounds.
                    sendMessage(index, 4);
                    SoundServer.stopAll();
                    return;
                case 7:
                    // Message 7 runs setup (message 5) first and then puts back the cursor index
                    // saved by message 4.
                    sendMessage(index, 5);
                    cursorIndex2[activePage] = layerCountA[activePage];
                    holdTicks2 = 0;
                    if((screenStates[currentIndex2] & 0x7fff_ffff) != 3 && (screenStates[currentIndex2] & 0x7fff_ffff) != 6 && (screenStates[currentIndex2] & 0x7fff_ffff) != 11 && (screenStates[currentIndex2] & 0x7fff_ffff) != 10 && (screenStates[currentIndex2] & 0x7fff_ffff) != 7 && (screenStates[currentIndex2] & 0x7fff_ffff) != 1 && (screenStates[currentIndex2] & 0x7fff_ffff) != 14 && (screenStates[currentIndex2] & 0x7fff_ffff) != 8 && (screenStates[currentIndex2] & 0x7fff_ffff) != 18 && (screenStates[currentIndex2] & 0x7fff_ffff) != 21 && (screenStates[currentIndex2] & 0x7fff_ffff) != 9 && (screenStates[currentIndex2] & 0x7fff_ffff) != 13 && barStates[5] != 2) {
                        if(pendingTarget != -1) {
                            runAction(12, 0);
                        } else if(currentPlayer == 1) {
                            runAction(23, 0);
                        } else if(currentPlayer != -1) {
                            runAction(22, 0);
                        }
                    }

                    if(bonusA) {
                        System.out.println("Playing m_title_sound");
                        unlockedCount = 1000;
                    } else if((screenStates[currentIndex2] & 0x7fff_ffff) != 6 && !bonusReady && !exitRequested2 && animations != null && currentChapter < animations.length && animations[currentChapter] != null && animations[currentChapter].getStat(12) != -1) {
                        System.out.println("PLAY_SOUND_LOOPED 000000000");
                        SoundServer.stopAll();
                        SoundServer.playSoundOnce(animations[currentChapter].getStat(12), -1);
                        isPaused = false;
                    }

                    // The next four ticks of message 2 each mark everything dirty.
                    lastLevelB = 4;
                    // Screen state 10 also gets one update and one paint right away.
                    if((screenStates[currentIndex2] & 0x7fff_ffff) == 10) {
                        sendMessage(index, 2);
                        sendMessage(index, 3);
                        return;
                    }
                    break;
                default:
                    break;
            }

        }
    }

    private static short spawnSprite(Sprite sprite, int palette, int x, int y, int anim, int group, int loopType, boolean flagA, boolean flagB, int nextAnimId, int nextLoop, int sound, int alpha) {
        // At most 64 sprites can be live; -1 is returned when all slots are taken, and every
        // helper taking an id ignores a negative one.
        if(spriteCount >= 64) {
            return -1;
        } else {
            // The next free id is the one stored just past the live count, left there by removal.
            short id = spriteX[spriteCount];
            ++spriteCount;
            prevX[id] = 0;
            prevY[id] = 0;
            boundX1[id] = 0;
            boundY1[id] = 0;
            boundX2[id] = 0;
            boundY2[id] = 0;
            effectOnHit[id] = 0;
            effectOnEnd[id] = 0;
            spriteFlags[id] = 0;
            spriteAlpha[id] = 0;
            // flagB, nextAnimId and nextLoop are not passed on here: the sprite always starts with
            // flag 2 clear and no queued animation.
            initSprite(id, sprite, palette, x, y, anim, group, loopType, flagA, false, -1, -1, sound, alpha);
            return id;
        }
    }

    private static void initSprite(short id, Sprite sprite, int palette, int x, int y, int anim, int group, int loopType, boolean flagA, boolean flagB, int nextAnimId, int nextLoop, int sound, int alpha) {
        if(id < 0) {
            return;
        }
        nodeCells[id] = sprite;
        spriteFrames[id] = (byte)palette;
        spriteXArr[id] = (short)x;
        spriteYArr[id] = (short)y;
        spriteAlpha[id] = (byte)alpha;
        setSpriteFrame(id, anim, 0);
        spriteGroup[id] = (byte)group;
        spriteLoopType[id] = (byte)loopType;
        // Flags are ORed in, so bits already set on the id are kept; spawnSprite clears them
        // first.
        spriteFlags[id] |= flagA ? 1 : 0;
        spriteFlags[id] |= flagB ? 2 : 0;
        spriteFlags[id] |= 64;
        nextAnim[id] = (byte)nextAnimId;
        nextLoopType[id] = (byte)nextLoop;
        soundOnFrame[id] = (short)sound;
        setSpriteLayer(id, 0);
    }

    private static void setSpriteActive(short id, boolean active) {
        if(id < 0) {
            return;
        }
        if(active) {
            spriteFlags[id] |= 64;
        } else {
            spriteFlags[id] &= ~64;
        }

        spriteFlags[id] |= 32;
    }

    private static void setSpriteFrame(short id, int anim, int frame) {
        if(id < 0) {
            return;
        }
        nodeStates[id] = (byte)anim;
        spriteAnimFrame[id] = (byte)frame;
        // The timer is zero when no sprite is attached, so the next tick moves the frame on right
        // away.
        spriteTimer[id] = 0;
        if(nodeCells[id] != null) {
            spriteTimer[id] = (byte)nodeCells[id].getFrameDuration(anim, frame);
        }

        spriteFlags[id] |= 32;
    }

    private static void markSpriteDone(short id) {
        if(id < 0) {
            return;
        }
        spriteFlags[id] |= 8;
    }

    private static void clearSpriteRepeat(short id) {
        if(id < 0) {
            return;
        }
        spriteFlags[id] &= ~4;
    }

    private static void setSpritePosition(short id, int x, int y) {
        if(id < 0) {
            return;
        }
        spriteXArr[id] = (short)x;
        spriteYArr[id] = (short)y;
    }

    private static short findSprite(Sprite sprite, int unused) {
        for(int slot = 0; slot < spriteCount; ++slot) {
            short id = spriteX[slot];
            // Only sprites still in animation state 0 match.
            if(nodeCells[id] == sprite && nodeStates[id] == 0) {
                return id;
            }
        }

        return -1;
    }

    private static void finishSpritesOf(Sprite sprite, int unused) {
        for(int slot = 0; slot < spriteCount; ++slot) {
            short id = spriteX[slot];
            if(nodeCells[id] == sprite && nodeStates[id] == 0) {
                spriteFlags[id] |= 8;
            }
        }

    }

    private static void setSpriteLayer(short id, int layer) {
        if(id < 0) {
            return;
        }
        spriteLayer[id] = (byte)layer;
    }

    private static void computeTileChecksums(int map) {
        byte[][] scripts = mapScripts[map];
        for(int i = 0; i < scripts.length; ++i) {
            byte[] script = scripts[i];
            // the last two bytes of each script hold a little-endian 16-bit value
            scriptOffsets[map][i] = (script[script.length - 2] & 0xff) + (script[script.length - 1] << 8 & 0xff00);
        }

    }

    private static void processLoadQueue() {
        busy2 = true;

        // updateScript is called until no path is pending; it has to move pending paths out of
        // state >= 0 or this loop never ends.
        while(hasPendingPaths()) {
            busy2 = true;
            updateScript();
        }

        // Paths still pending are then finished directly.
        if(mapScripts != null) {
            for(int path = 0; path < pathIds.length; ++path) {
                if(pathState[path] >= 0) {
                    finishTile(path);
                }
            }
        }

    }

    private static void requestTile(int path) {
        if(path < 0) {
            return;
        }
        targetPlayer = currentPlayer;
        // A state of 0 or more marks a path as pending; finishTile sets it to -2.
        pathState[path] = 0;
        busy2 = false;
    }

    private static void finishTile(int path) {
        // The path is recorded for the player captured when it was requested, not for the current
        // player.
        menuLabelBytes[targetPlayer][path] = 1;
        pathState[path] = -2;
        if(pendingCount == -1) {
            busy2 = false;
        }

        resetQueues();
        if(actorTable != null && actorTable[currentChapter] != null) {
            // The current player is switched to the target player only for the rebuild and save,
            // then restored.
            int savedPlayer = currentPlayer;
            currentPlayer = targetPlayer;
            rebuildCache();
            if(cursorAnimA != 1) {
                saveRecord();
            }

            currentPlayer = savedPlayer;
        }

    }

    static int findPathIndex(int pathId) {
        for(int i = 0; i < pathIds.length; ++i) {
            if(pathIds[i] == pathId) {
                return i;
            }
        }

        return -1;
    }

    static boolean hasPendingPaths() {
        if(pathState != null) {
            for(int i = 0; i < pathState.length; ++i) {
                if(pathState[i] >= 0) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isPathReady(int path) {
        if(path <= -1) {
            return false;
        } else {
            return pathState != null && path < pathState.length && pathState[path] >= 0;
        }
    }

    static boolean canProcessPaths() {
        // Nothing is processed while cleared is set.
        return cleared?false:hasPendingPaths();
    }

    private static void resetQueues() {
        activeNode = -1;
        actionArg = -1;
        // activeNode was just set to -1, so cleared is always reset here.
        if(activeNode == -1) {
            cleared = false;
        }

    }

    public static Thread gameThread;
    private static Graphics screenGraphics;
    private static boolean paused = false;
    private static int speed = 0;
    private static long lastTime = 0L;
    private static boolean active = true;
    static int currentIndex2;
    private static int[] screenStates;
    private static Sprite[] fonts = new Sprite[2];
    private static int cursorY;
    private static int selectedIndex;
    private static int cursorMax;
    private static boolean needsRedraw2;
    static byte energy;
    private static byte[] leftLabel;
    private static byte[] commandBytes;
    private static String[] labelTexts = new String[16];
    private static int lineHeight = 59;
    private static int boxRight = 143;
    private static long currentPollTimeMs = 0L;
    private static boolean isPaused = false;
    private static Graphics activeGraphics;
    private static int pendingTarget;
    private static int pendingArg;
    private static long menuStartTime;
    private static byte cacheIndex;
    private static short[] barIcons;
    public static int scrollOffsetY;
    private static int offsetX;
    private static int animStep;
    private static int animLength;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int animStep2;
    private static int animLength2;
    private static int blinkSpeed = 1;
    private static int[] barRects;
    private static int[] barStates;
    private static int currentPlayer;
    private static int targetPlayer;
    public static Sprite[] hudSprites;
    private static short[][] hitBoxes;
    private static short buttonUpX;
    private static short buttonUpY;
    private static short buttonDownX;
    private static short buttonDownY;
    private static short buttonLeftX;
    private static short buttonLeftY;
    private static short buttonRightX;
    private static short buttonRightY;
    private static short buttonFireX;
    private static short buttonFireY;
    private static short buttonMenuX;
    private static short bottomArrow;
    private static int[] activeTargets;
    private static int[] dirtyFlags2;
    private static short[] itemLinks;
    private static int lastLevelB;
    private static int unlockedCount;
    private static int[] cursorIndex2;
    private static int[] layerCountA;
    private static byte activePage;
    private static short lastSoundId;
    private static int idleTicks;
    private static int hoverItem;
    private static int bonus;
    private static boolean dragging;
    private static int dialogState;
    public static Sprite2[][] actorTable;
    private static Sprite2[] animations;
    public static byte currentChapter = 0;
    private static int cursorAnimA;
    private static boolean bonusA;
    public static boolean bonusReady;
    private static boolean exitRequested2;
    private static Image cursorImage = null;
    private static int spriteCount;
    private static short[] spriteX = new short[64];
    private static Sprite[] nodeCells = new Sprite[64];
    private static byte[] spriteFrames = new byte[64];
    private static short[] spriteXArr = new short[64];
    private static short[] spriteYArr = new short[64];
    private static byte[] nodeStates = new byte[64];
    private static byte[] spriteAnimFrame = new byte[64];
    private static byte[] spriteTimer = new byte[64];
    private static byte[] spriteGroup = new byte[64];
    private static byte[] spriteLoopType = new byte[64];
    private static short[] prevX = new short[64];
    private static short[] prevY = new short[64];
    private static short[] boundX1 = new short[64];
    private static short[] boundY1 = new short[64];
    private static short[] boundX2 = new short[64];
    private static short[] boundY2 = new short[64];
    private static byte[] nextAnim = new byte[64];
    private static byte[] nextLoopType = new byte[64];
    private static short[] soundOnFrame = new short[64];
    private static short[] effectOnHit = new short[64];
    private static short[] effectOnEnd = new short[64];
    private static byte[] spriteFlags = new byte[64];
    private static byte[] spriteAlpha = new byte[64];
    private static byte[] spriteLayer = new byte[64];
    private static int[] tmpBounds = new int[4];
    private static byte[][][] mapScripts;
    private static short[] pathIds;
    private static short[] pathState;
    private static int[][] scriptOffsets;
    private static boolean cleared = false;
    private static int activeNode = -1;
    private static int actionArg = -1;
    private static byte[][] menuLabelBytes;
    private static int pendingCount = -1;
    private static boolean busy2 = false;
    private static int holdTicks1 = 0;
    private static int holdTicks2 = 0;
    private static int holdTicks3 = 0;
    private static Sprite pressedSprite;

}
