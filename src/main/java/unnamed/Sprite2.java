/*
 * Holds one level object's packed values and, per type, links, positions, animates and draws it
 * against the per-chapter tables in GameCanvas. load fills an object from bytes. updateAll then
 * assigns table indices and animations to actorTable entries, resolves type 1 targets, and
 * reshapes the stats of activeObjects entries that need relinking, copying position and size from
 * the actor they name. draw uses those links each frame: computeOffset turns the view position
 * into a parallax offset clamped to a range, and type 3 objects advance their frames and fire end
 * actions when an animation finishes. Several steps read GameCanvas.anchorBounds right after
 * GameCanvas.drawSprite, so that call must come first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level object read from packed data: a 7-entry attribute block followed by a variable-length
 * stat block. The type byte, taken from GameCanvas.spriteDefs, selects how it is linked, positioned
 * and drawn.
 */
public final class Sprite2
{
    /**
     * Position in actorTable, written by updateAll's first loop; findPreviousByGroup starts its
     * scan from it.
     */
    public int index;
    /**
     * Set once updateAll has processed an activeObjects entry, so its stats are not reshaped
     * twice; updateAll's first loop also skips entries with it set.
     */
    private boolean done;
    /**
     * Read from spriteDefs in load: 1 and 2 draw an image, 3 an animation, 4 the map and
     * background; other types draw nothing.
     */
    public byte type;
    /**
     * Bit 0x80 selects hudSprites indexed by the low seven bits, otherwise sceneItemSprites
     * indexed by the whole value.
     */
    public short animId;
    /**
     * 1 draws a type 3 object at fixed screen coordinates instead of following the view.
     */
    private byte facing;
    /**
     * Current frame of the attributes[5] animation; draw advances it, resetFrame zeroes it and
     * frameTick.
     */
    private short frameIndex;
    /**
     * Ticks spent on the current frame; 255 marks a finished animation.
     */
    private short frameTick = 255;
    /**
     * [0] indexes spriteDefStarts, [1] is the id that findById and indexById match, [2] and [3]
     * are x and y, [5] the animation or the link markers -2 and -3, [6] bit flags: 1 flip, 2
     * tested by isFlagged, 4 required by draw, 16 required by activateInteractive.
     */
    private short[] attributes;
    /**
     * For types 1 to 3, [0] is a parallax percentage and [1], [2] a clamp range for computeOffset;
     * types 1 and 2 keep width and height in [3], [4] and a scroll id in [5], while type 3 keeps
     * its variant in [3], scroll id in [4] and end action in [5].
     */
    private short[] stats;
    public Sprite animation;
    public Image image;
    /**
     * Bit 2 overlays horizontal lines and bit 1 a two-pixel border on type 1 and 2 images; load
     * clears it.
     */
    public byte flags;
    /**
     * Index into activeObjects whose position and size a type 1 or 2 object draws with, or -1 to
     * use its own.
     */
    public int targetIndex;
    public boolean needsRelink;

    private static int readShort(byte[] data, int i)
    {
        // Little-endian unsigned 16-bit value: bytes 0xFE then 0xFF give 65534, which the short
        // cast in load turns into -2.
        return (data[i + 0] & 0xff) + ((data[i + 1] & 0xff) << 8);
    }

    final short getAttribute(int i)
    {
        return attributes[i];
    }

    final short getStat(int i)
    {
        return stats[i];
    }

    final void setAttribute(int i, int value)
    {
        attributes[i] = (short)value;
    }

    final void setStat(int i, int value)
    {
        stats[i] = (short)value;
    }

    final boolean isType3()
    {
        if (type == 3) return true;
        else return false;
    }

    final boolean isType1()
    {
        if (type == 1) return true;
        else return false;
    }

    final boolean isFlagged()
    {
        if ((attributes[6] & 2) != 0) return true;
        else return false;
    }

    final void setSpriteVariant(int i)
    {
        // Only types 3 and 4 keep a variant, in stats[3]; draw passes it to setVariant for type 3.
        if (type == 3)
        {
            setStat(3, i);
        }
        else if (type == 4)
        {
            setStat(3, i);
        }
    }

    final void ensureArrays(int j)
    {
        // Arrays already present are kept, and load reuses a stats array made here instead of
        // sizing its own.
        if (attributes == null)
        {
            attributes = new short[7];
        }

        if (stats == null)
        {
            stats = new short[13];
        }
    }

    /**
     * Reads a count byte, seven little-endian attributes and count - 7 stats, and returns the
     * bytes consumed: a count of 12 reads 5 stats, so 1 + 14 + 10 = 25.
     */
    final int load(byte[] data, int start)
    {
        int offset = start;

        if (attributes == null)
        {
            attributes = new short[7];
        }

        byte valueCount = data[offset++];

        for(int a = 0; a < 7; a++)
        {
            attributes[a] = (short)readShort(data, offset);
            offset += 2;
        }

        // A count below 7 makes statCount negative, so no stats are read.
        int statCount = valueCount - 7;
        // Each definition in spriteDefs starts at spriteDefStarts[attributes[0]]: entry 0 is the
        // animation id, 1 the type 4 animation, 2 the type and 3 the facing.
        type = (byte)GameCanvas.spriteDefs[GameCanvas.spriteDefStarts[attributes[0]] + 2];
        animId = (short)GameCanvas.spriteDefs[GameCanvas.spriteDefStarts[attributes[0]]];
        facing = (byte)GameCanvas.spriteDefs[GameCanvas.spriteDefStarts[attributes[0]] + 3];

        // A stats array made earlier is reused as it is; a new one gets one spare entry for type
        // 1.
        if(stats == null)
        	stats = new short[statCount + (type == 1 ? 1 : 0)];

        for(int i3 = 0; i3 < statCount; i3++)
        {
            stats[i3] = (short)readShort(data, offset);
            offset += 2;
        }

        if (type == 4)
        {
            setAttribute(5, GameCanvas.spriteDefs[GameCanvas.spriteDefStarts[attributes[0]] + 1]);
        }
        // A reloaded object starts its animation at frame 0 and has no target until updateAll
        // resolves one.
        resetFrame();
        targetIndex = -1;
        image = null;
        flags = 0;
        return offset - start;
    }

    /**
     * Restarts the animation of every object of the current chapter when a stage is entered. It
     * runs before the stage's sprites are loaded, so it links nothing: updateAll does that once
     * they are there, and the done flags stay as they are so that no object is relinked twice.
     */
    public static void resetAll()
    {
        for (int i = 0; i < GameCanvas.actorTable[GameCanvas.currentChapter].length; i++)
        {
            if (GameCanvas.actorTable[GameCanvas.currentChapter][i] != null)
            {
                GameCanvas.actorTable[GameCanvas.currentChapter][i].resetFrame();
            }
        }
    }

    /**
     * Must run after the chapter's sprites are loaded, since it copies sprite references and reads
     * anchorBounds from drawSprite.
     */
    public static void updateAll()
    {
        for (int i = 0; i < GameCanvas.actorTable[GameCanvas.currentChapter].length; i++)
        {
            if (GameCanvas.actorTable[GameCanvas.currentChapter][i] != null && !GameCanvas.actorTable[GameCanvas.currentChapter][i].done)
            {
                // This loop never sets done itself, so index is refreshed on each call for entries
                // without it.
                GameCanvas.actorTable[GameCanvas.currentChapter][i].index = i;
                if (GameCanvas.actorTable[GameCanvas.currentChapter][i].type == 3)
                {
                    short spriteId;
                    // bit 0x80 picks hudSprites[animId & 0x7f], so 0x83 gives hudSprites[3]; draw
                    // chooses its sprite the same way.
                    if (((spriteId = GameCanvas.actorTable[GameCanvas.currentChapter][i].animId) & 0x80) != 0)
                    {
                        GameCanvas.actorTable[GameCanvas.currentChapter][i].animation = GameCanvas.hudSprites[spriteId & 0x7f];
                    }
                    else
                    {
                        GameCanvas.actorTable[GameCanvas.currentChapter][i].animation = GameCanvas.sceneItemSprites[spriteId];
                    }
                }
                else if (GameCanvas.actorTable[GameCanvas.currentChapter][i].type == 1 && GameCanvas.actorTable[GameCanvas.currentChapter][i].attributes[5] == -2)
                {

                    // A type 1 object marked -2 in attributes[5] is paired with the first
                    // activeObjects entry marked -3 that shares its stats[5]; draw then uses that
                    // entry's position and size.
                    Sprite2 _triggerSprite = GameCanvas.actorTable[GameCanvas.currentChapter][i];
                    Sprite2 _foundSprite = null;
                    int targetIdx = -1;

                    for (int j = 0; j < GameCanvas.activeObjects[GameCanvas.currentChapter].length; j++)
                    {
                        if ((_foundSprite = GameCanvas.activeObjects[GameCanvas.currentChapter][j]) != null && _foundSprite.stats[5] == _triggerSprite.stats[5] && _foundSprite.attributes[5] == -3)
                        {
                            targetIdx = j;
                            break;
                        }
                    }


                    // Stays -1 when no partner matched.
                    GameCanvas.actorTable[GameCanvas.currentChapter][i].targetIndex = targetIdx;

                }
            }
        }


        for (int i = 0; i < GameCanvas.activeObjects[GameCanvas.currentChapter].length; i++)
        {
            if (GameCanvas.activeObjects[GameCanvas.currentChapter][i] == null || GameCanvas.activeObjects[GameCanvas.currentChapter][i].done)
                continue;

            Sprite2 _activateSprite;
            // The short stat block moves up by five, stats[5..11] taking old stats[0..6], so the
            // old block needs at least seven entries; stats[0..4] are refilled from the actor
            // whose id is old stats[6].
            if ((_activateSprite = GameCanvas.activeObjects[GameCanvas.currentChapter][i]).needsRelink)
            {
                short[] oldStats = new short[_activateSprite.stats.length];
                int j2;
                if (true)
                {
                    j2 = 0;
                    while (j2 < _activateSprite.stats.length)
                    {
                        oldStats[j2] = _activateSprite.stats[j2];
                        j2++;
                    }
                }
                Sprite2 _changed;
                _changed = _activateSprite;
                // The new array has 12 entries, so the copy loop stops after j = 6.
                _activateSprite.stats = new short[12];
                for (int j = 0; j + 5 < _changed.stats.length; j++)
                {
                    _changed.stats[j + 5] = oldStats[j];
                }
                Sprite2 _triggerSprite = findById(oldStats[6]);
                _changed.setAttribute(2, _triggerSprite.attributes[2]);
                _changed.setAttribute(3, _triggerSprite.attributes[3]);
                _changed.setStat(0, _triggerSprite.stats[0]);
                _changed.setStat(1, _triggerSprite.stats[1]);
                _changed.setStat(2, _triggerSprite.stats[2]);
                // Fills anchorBounds for the actor's current animation; its width [2] and height
                // [3] become this object's stats[3] and stats[4].
                GameCanvas.drawSprite(_triggerSprite.animation, _triggerSprite.attributes[5], 0);
                _changed.setStat(3, GameCanvas.anchorBounds[2]);
                _changed.setStat(4, GameCanvas.anchorBounds[3]);
                // Keeps the linked actor's id; -1 in the else branch marks an object with no link.
                _changed.setStat(11, oldStats[6]);

            }
            else
            {
                _activateSprite.setStat(11, -1);
            }
            // Set whichever branch ran, so later calls leave this object alone.
            _activateSprite.done = true;
        }

    }

    /**
     * Linear search of actorTable by attributes[1]; the first match wins, null when none.
     */
    public static Sprite2 findById(int id)
    {
        for (int i = 0; i < GameCanvas.actorTable[GameCanvas.currentChapter].length; i++)
        {
            if (GameCanvas.actorTable[GameCanvas.currentChapter][i].attributes[1] == id)
            {
                return GameCanvas.actorTable[GameCanvas.currentChapter][i];
            }
        }
        return null;
    }

    /**
     * Searches backward from the entry before currentSprite, or from the end of the table when
     * currentSprite is null, for a type 3 actor whose stats[4] equals group. If none matches, the
     * last entry examined (index 0) is returned rather than null.
     */
    public static Sprite2 findPreviousByGroup(Sprite2 currentSprite, int group)
    {
        Sprite2 start, candidate;

        // null when the table is missing or currentSprite is already at index 0. The scan runs
        // from start.index, so index fields must match table positions as updateAll sets them:
        // currentSprite.index 5 scans entries 4 down to 0.
        if (GameCanvas.actorTable[GameCanvas.currentChapter] != null && (currentSprite == null || currentSprite.index > 0))
        {
            if (currentSprite == null)
            {
                start = GameCanvas.actorTable[GameCanvas.currentChapter][(GameCanvas.actorTable[GameCanvas.currentChapter].length - 1)];
            }
            else
            {
                start = GameCanvas.actorTable[GameCanvas.currentChapter][(currentSprite.index - 1)];
            }

            candidate = null;

            for (int j = start.index; j >= 0; j--)
            {
                if ((candidate = GameCanvas.actorTable[GameCanvas.currentChapter][j]).type == 3 && candidate.stats[4] == group)
                {
                    return candidate;
                }
            }
            return candidate;
        }
        else
        {
            return null;
        }
    }

    /**
     * Same search as findById over activeObjects, returning the position, or -1 when no id
     * matches.
     */
    public static int indexById(int id)
    {
        for (int i = 0; i < GameCanvas.activeObjects[GameCanvas.currentChapter].length; i++)
        {
            if (GameCanvas.activeObjects[GameCanvas.currentChapter][i].attributes[1] == id)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the first activeObjects entry with bits 16 and 2 of attributes[6] set and stats[8]
     * other than -1, moves the cursor to it and toggles that item; false when none qualifies or
     * the table is missing.
     */
    public static boolean activateInteractive(int id)
    {
        if (GameCanvas.activeObjects[GameCanvas.currentChapter] == null)
        {
            return false;
        }

        for (int i = 0; i < GameCanvas.activeObjects[GameCanvas.currentChapter].length; i++)
        {
            if ((GameCanvas.activeObjects[GameCanvas.currentChapter][i].attributes[6] & 16) != 0 && GameCanvas.activeObjects[GameCanvas.currentChapter][i].isFlagged())
            {
                if (GameCanvas.activeObjects[GameCanvas.currentChapter][i].stats[8] != -1)
                {
                    GameCanvas.cursorIndex = i;
                    GameCanvas.toggleItem(GameCanvas.activeObjects[GameCanvas.currentChapter][GameCanvas.cursorIndex].stats[8]);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Saves the low byte of attributes[6] at saveBuffer[i] and returns the next index;
     * readAttribute reads it back, sign-extending the byte.
     */
    final int writeAttribute(int i)
    {
        GameCanvas.saveBuffer[i] = (byte)attributes[6];
        i++;
        return i;
    }

    /**
     * Bits 1, 2, 4 and 16, all this class tests, fit in the low byte and survive the round trip.
     */
    final int readAttribute(int i)
    {
        setAttribute(6, GameCanvas.saveBuffer[i]);
        i++;
        return i;
    }

    /**
     * Returns the view's left edge in world x, scaled by the object's parallax percentage and
     * clamped to its range; types other than 1, 2 and 3 get 0.
     */
    final int computeOffset()
    {
        int offset = GameCanvas.viewCenterX + GameCanvas.shakeOffsetX - (GameCanvas.viewWidth >> 1);
        int calculated = 0;

        if (type == 3)
        {
            // A zero percentage leaves the object scrolling with the view.
            if (stats[0] == 0)
                return offset;

            int anim = attributes[5];
            int spriteX = attributes[2];

            // Fills anchorBounds, whose width [2] the clamp below uses.
            GameCanvas.drawSprite(animation, anim, 0);


            // stats[0] is added to 100 percent: stats[0] = -50 with offset 200 gives 50 * 200 /
            // 100 = 100; integer division truncates toward zero.
            calculated = (stats[0] + 100) * offset / 100;


            int rangeStart = stats[1];
            int rangeEnd = stats[2];


            // Equal bounds disable clamping. Each bound applies only when the object lies inside
            // the range on that side: with rangeStart 100 and x 150, an offset of -80 is raised to
            // 100 - 150 = -50.
            if (rangeStart != rangeEnd)
            {

                if (calculated < rangeStart - spriteX && spriteX >= rangeStart)
                {
                    calculated = rangeStart - spriteX;
                }
                if (calculated > rangeEnd - GameCanvas.anchorBounds[2] - spriteX && spriteX + GameCanvas.anchorBounds[2] <= rangeEnd)
                {
                    calculated = rangeEnd - GameCanvas.anchorBounds[2] - spriteX;
                }
            }

        }
        else if (type == 1 || type == 2)
        {
            if (stats[0] == 0)
                return offset;

            int spriteX = attributes[2];

            // Types 1 and 2 take their width from stats[3] instead of anchorBounds.
            int width = stats[3];

            calculated = (stats[0] + 100) * offset / 100;

            int rangeStart, rangeEnd;
            if ((rangeStart = stats[1]) != ((rangeEnd = stats[2])))
            {
                if (calculated < rangeStart - spriteX && spriteX >= rangeStart)
                {
                    calculated = rangeStart - spriteX;
                }
                if (calculated > rangeEnd - width - spriteX && spriteX + width <= rangeEnd)
                {
                    calculated = rangeEnd - width - spriteX;
                }
            }
        }

        return calculated;
    }

    /**
     * Draws the object for this frame, shifting type 3 objects down by yOffset; objects with bit 4
     * of attributes[6] clear draw nothing.
     */
    final void draw(Graphics g, int yOffset)
    {
        if ((attributes[6] & 4) == 0)
            return;

        if (type == 1 || type == 2)
        {
            // Types 1 and 2 draw nothing until an image is set.
            if (image == null)
                return;


            Sprite2 _targetSprite = this;

            // A linked object takes position and size from its activeObjects partner but keeps its
            // own image, flags and scroll id.
            if (image != null && targetIndex != -1)
                _targetSprite = GameCanvas.activeObjects[GameCanvas.currentChapter][targetIndex];


            int drawX = 0;
            int drawY = 0;

            int colorToFill = (isFlagged() ? -16711936 : -38400);

            short targetX = _targetSprite.attributes[2];
            short targetY = _targetSprite.attributes[3];

            short w = _targetSprite.stats[3];
            short h = _targetSprite.stats[4];


            int scrollId = stats[5];
            int offsetX = GameCanvas.viewScreenX;
            // With offsetY = viewScreenY - 43 the drawn y is the target's y plus 43: y 10 draws at
            // 53.
            int offsetY = GameCanvas.viewScreenY - 43;

            // Scroll ids 1, 3, 9, 10 and 11 keep the object fixed on screen, since an offset of
            // viewScreenX cancels out; other ids scroll by this object's computeOffset, not the
            // partner's.
            if (9 != scrollId && 10 != scrollId && 11 != scrollId && 3 != scrollId && 1 != scrollId)
            {
                offsetX = computeOffset();
            }

            drawX = (GameCanvas.viewScreenX + targetX) - offsetX;
            drawY = (GameCanvas.viewScreenY + targetY) - offsetY;

            if (image == null)
            {
                g.setColor(colorToFill);
                g.drawRect(drawX, drawY, w, h);
                return;
            }
            else
            {
                g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            // Optional rects selected by the flags
            if ((flags & 2) != 0)
            {
                GameCanvas.fillHorizontalLines(-12320666, drawX, drawY, _targetSprite.stats[3], _targetSprite.stats[4], 2, g);
            }
            if ((flags & 1) != 0) // draw the boundary
            {
                g.setColor(0);
                // Outer rect in colour 0 and one a pixel inside in colour -2, together a two-pixel
                // border of the target's size.
                g.drawRect(drawX, drawY, _targetSprite.stats[3] - 1, _targetSprite.stats[4] - 1);

                g.setColor(-2);
                g.drawRect(drawX + 1, drawY + 1, _targetSprite.stats[3] - 3, _targetSprite.stats[4] - 3);
            }
        }
        else
        {
            short spriteId;
            short scrollId;
            short endAction;
            short spriteX = attributes[2];
            short spriteY = attributes[3];

            if (type == 4)
            {
                // Redraws the map and background over the view clip once the chapter's data is
                // loaded; while blinkTimer runs, the cursor blink is drawn and the method returns.
                if (GameCanvas.sprites[GameCanvas.currentChapter] != null && GameCanvas.tileMap[GameCanvas.currentChapter] != null)
                {
                    GameCanvas.renderMap(true);
                    GameCanvas.drawBackground(GameCanvas.viewClipX, GameCanvas.viewClipY, GameCanvas.viewClipWidth, GameCanvas.viewClipHeight);
                }

                if (GameCanvas.blinkTimer != -1)
                {
                    GameCanvas.blinkCursor();
                    return;
                }
            }
            else if (type == 3)
            {
                spriteId = animId;

                short anim = attributes[5];
                // Fills anchorBounds before computeOffset reads it.
                GameCanvas.drawSprite(animation, anim, 0);

                boolean flip = false;
                if ((attributes[6] & 1) != 0)
                {
                    flip = true;
                }

                // stats[5] holds the end action and stats[4] the scroll id.
                endAction = stats[5];
                scrollId = stats[4];

                int drawX = 0;
                int drawY = 0;

                int viewY = GameCanvas.viewScreenY - 43;

                // facing 1 pins the object to screen coordinates, the same result the fixed scroll
                // ids give.
                if (facing != 1)
                {

                    int viewX = GameCanvas.viewScreenX;


                    // scrollId is stats[4], so this test uses a different stat than the one
                    // used for types 1 and 2.
                    if (9 != scrollId && 10 != scrollId && 11 != scrollId && 3 != scrollId && 1 != scrollId)
                    {
                        viewX = computeOffset();
                    }

                    drawX = GameCanvas.viewScreenX + spriteX - viewX;
                    drawY = GameCanvas.viewScreenY + spriteY - viewY;
                }
                else
                {
                    drawX = spriteX + 0;
                    drawY = spriteY + 43;
                }

                drawY += yOffset;

                // Scroll ids 0 and 14 clip through GameCanvas.clipTo; all others clip to
                // spriteClipRect.
                if (scrollId == 0 || scrollId == 14)
                {
                    GameCanvas.clipTo(g, 1);
                }
                else
                {
                    g.setClip(GameCanvas.spriteClipRect[0], GameCanvas.spriteClipRect[1], GameCanvas.spriteClipRect[2], GameCanvas.spriteClipRect[3]);
                }
                Sprite activePanel;
                if ((spriteId & 128) != 0)
                {
                    activePanel = GameCanvas.hudSprites[spriteId & 127];
                }
                else
                {
                    activePanel = GameCanvas.sceneItemSprites[spriteId];
                }
                // Refreshes anchorBounds for the sprite actually drawn, whose width the cull and
                // the flip use.
                GameCanvas.drawSprite(activePanel, anim, 0);

                // Objects wholly left of 0 or right of 240 are not drawn and their animation does
                // not advance, so their end actions wait until they come into range.
                if (drawX > 240 || drawX + GameCanvas.anchorBounds[2] < 0)
                {
                    return;
                }

                activePanel.setVariant(stats[3]);

                // Frames advance only with the in-game menu closed, confirmed2 unset and an end
                // action other than 1, the value a finished animation is given below.
                if (!GameCanvas.inGameMenuOpen && endAction != 1 && !GameCanvas.confirmed2)
                {
                    Sprite2 visibleSprite = this;

                    boolean animationLoopCompleted = true;

                    if (visibleSprite.animation == null)
                    {
                        animationLoopCompleted = false;
                    }
                    else
                    {
                        short visibleAnimationId = visibleSprite.attributes[5];
                        int displayDuration = visibleSprite.animation.getFrameDuration(visibleAnimationId,  visibleSprite.frameIndex);

                        // With a frame duration of 3, each frame is painted on three calls before
                        // the next takes over, as the tick climbs to 3 from 1, or from 0 after
                        // resetFrame.
                        if (visibleSprite.frameTick >= displayDuration)
                        {
                            visibleSprite.frameIndex++;
                            visibleSprite.frameTick = 0;

                            int totalFrames = visibleSprite.animation.getFrameCount(visibleAnimationId);

                            if (visibleSprite.frameIndex >= totalFrames)
                            {
                                // Past the last frame the index stays on it and tick 255 marks the
                                // end; completion is handled on this same call.
                                visibleSprite.frameIndex = (short)(totalFrames - 1);
                                visibleSprite.frameTick = 255;
                                animationLoopCompleted = true;
                            }
                            else
                            {
                                visibleSprite.frameTick++;
                                animationLoopCompleted = false;
                            }
                        }
                        else
                        {
                            visibleSprite.frameTick++;
                            animationLoopCompleted = false;
                        }
                    }

                    // End actions: 4 and 16 call setObjectState for this object; 2, 16 and 32
                    // restart at frame 0; 2 then keeps looping, and every other value sets
                    // stats[5] to 1 and adds event 261, so 16 and 32 stop on frame 0.
                    if (animationLoopCompleted)
                    {
                        short localObjectId = attributes[1];
                        boolean allowLoopExit = false;

                        if (endAction == 4 || endAction == 16)
                        {
                            GameCanvas.setObjectState(this.index, 0, localObjectId);
                        }

                        if (endAction == 2 || endAction == 16 || endAction == 32)
                        {
                            resetFrame();
                        }

                        if (endAction != 2)
                        {
                            setStat(5, 1);
                        }
                        else
                        {
                            allowLoopExit = true;
                        }

                        if (!allowLoopExit)
                        {
                            GameCanvas.addEvent(261);
                        }
                    }

                }

                int offsetX;
                if ((attributes[6] & 1) != 0)
                {
                    // A flipped object is anchored at its right edge, drawX plus the width in
                    // anchorBounds[2].
                    offsetX = drawX + GameCanvas.anchorBounds[2] - 0;
                }
                else
                {
                    offsetX = drawX - 0;
                }

                drawX = offsetX;

                activePanel.paintAnimationFrame(g, anim, frameIndex, drawX, drawY, flip ? 1 : 0, 0, 0);
                return;
            }
            else
            {
                return;
            }
        }
        return;

    }

    public final short getFrameIndex()
    {
        return frameIndex;
    }

    public final short getFrameTotal()
    {
        // 0 until updateAll assigns an animation.
        if (animation == null)
            return 0;

        return (short)animation.getFrameCount(attributes[5]);
    }

    /**
     * Called by load, resetAll and end actions 2, 16 and 32 in draw.
     */
    public final void resetFrame()
    {
        frameIndex = 0;
        frameTick = 0;
    }

}
