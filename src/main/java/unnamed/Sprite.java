package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet or a bitmap font, read from one data entry by setData. It holds frames
 * (rectangles placed relative to the paint point), animations made of 5-byte frame records, and a
 * palette count. The art is missing, so a frame paints as the outline of its rectangle in a colour
 * picked by its palette and variant, and a font, whose frame i is glyph i, draws each character with
 * the device font in its glyph's place while measuring with the glyph widths from the data. The byte
 * layout is in setData.
 */
public final class Sprite
{
    /** Colour of the placeholder outline in palette 0 and variant 0. */
    private static final int OUTLINE_COLOUR = 0xFF00FF;

    /** Text is drawn light on a dark edge, so it can be read on any background. */
    private static final int TEXT_COLOUR = 0xFFFFFF;
    /**
     * Offsets of one pixel left, right, up and down; drawChar paints the character in
     * TEXT_EDGE_COLOUR at each of them before painting it on top, which gives it a one-pixel edge.
     */
    private static final int TEXT_EDGE_COLOUR = 0x000000;
    private static final int[] EDGE_X = new int[] { -1, 1, 0, 0 };
    private static final int[] EDGE_Y = new int[] { 0, 0, -1, 1 };

    /** Pixels between two glyphs of a line; no caller sets it, so it is the same for every font. */
    private static final int SPACING = 1;

    /**
     * The character range [startChar, endChar) that measure and drawText work on, shared by all
     * sprites; -1 stands for the start or the end of the text. Whoever sets it puts it back to -1.
     */
    public static int startChar = -1;
    /**
     * An endChar past the end of the text is read as the end (see rangeEnd); startChar gets no
     * such clamp.
     */
    public static int endChar = -1;

    /** Width in pixels of the range measured by the last call to measure. */
    public static int textWidth;

    /** Number of palettes, at least 1. */
    public int paletteCount;

    /**
     * The definition bytes given to setData. Nothing reads them back, since the placeholder images
     * need no pixels; a caller that does not keep them sets this to null.
     */
    public byte[] definition;

    /**
     * Frame records, 5 bytes each, of all animations one after another: frame, duration in ticks,
     * dx, dy (signed) and flags (1 and 2 flip, 16 and 32 are read by the caller as events).
     */
    public byte[] frameData;

    /**
     * Index of the first frame record of each animation, plus one entry past the last animation
     * that holds the total, so animation a has animStart[a + 1] - animStart[a] records.
     */
    public short[] animStart;

    /** One entry: the height of frame 0, which for a font is the height of a line of text. */
    public byte[] metrics;

    /**
     * Maps a character byte to its glyph index. While it is null, bytes below 32 map to glyph 0
     * and the others to b - 32.
     */
    public byte[] glyphMap;

    /**
     * Four shorts per frame: x and y of the top-left corner relative to the paint point, then
     * width and height.
     */
    private short[] frames;
    /**
     * After setData this always equals frames.length / 4.
     */
    private int frameCount;

    /**
     * Kept within [0, paletteCount - 1] by setPalette, and put back to 0 by setData; variant and
     * lineSpacing survive setData.
     */
    private int palette;
    private int variant;
    private int lineSpacing;

    public Sprite()
    {
        // Going through setData(null, 0) makes every array field non-null from the start, so no
        // getter needs a null check.
        setData(null, 0);
    }

    /**
     * Reads a definition starting at offset; all numbers are little-endian.
     * <pre>
     * u8  palette count
     * u16 frame count F, then F times: s16 x, s16 y, u16 width, u16 height
     * u16 animation count A, then A times: u16 number of frame records
     * then all frame records, 5 bytes each (see frameData)
     * </pre>
     * Null data, or data that ends too early, gives an empty sprite: one palette, no frames and no
     * animations.
     */
    public final void setData(byte[] data, int offset)
    {
        // Every field is reset to the empty sprite before any byte is read, so a throw part-way
        // through leaves exactly that state.
        definition = data;
        paletteCount = 1;
        frames = new short[0];
        frameCount = 0;
        animStart = new short[] { 0 };
        frameData = new byte[0];
        metrics = new byte[1];
        palette = 0;
        if (data == null)
        {
            return;
        }

        // The parse goes into locals and is stored only after the last read succeeds; data that is
        // too short throws an index exception, which is a RuntimeException, from a read or from
        // arraycopy.
        try
        {
            int p = offset;
            // A palette count of 0 is turned into 1 below.
            int palettes = data[p++] & 0xff;
            int count = readShort(data, p);
            p += 2;
            short[] rects = new short[count * 4];
            for (int i = 0; i < rects.length; i++)
            {
                rects[i] = (short)readShort(data, p);
                p += 2;
            }

            int anims = readShort(data, p);
            p += 2;
            // starts[0] is 0 from the array's initial value, so the running sums start at 0; for
            // example, animations of 3 and 2 records give {0, 3, 5}.
            short[] starts = new short[anims + 1];
            for (int a = 0; a < anims; a++)
            {
                starts[a + 1] = (short)(starts[a] + readShort(data, p));
                p += 2;
            }

            // The last entry is the total number of records, 5 bytes each: 5 records copy 25 bytes
            // starting at p.
            byte[] records = new byte[starts[anims] * 5];
            System.arraycopy(data, p, records, 0, records.length);

            paletteCount = palettes > 0 ? palettes : 1;
            frames = rects;
            frameCount = count;
            animStart = starts;
            frameData = records;
            if (count > 0)
            {
                // Height of frame 0; the cast keeps the low 8 bits, which are read back with &
                // 0xff, so heights from 0 to 255 survive.
                metrics[0] = (byte)rects[3];
            }
        }
        catch (RuntimeException ex)
        {
            // The fields still describe the empty sprite set above.
        }
    }

    /**
     * Would build the images of palette pal for frames first..last (-1 for the last) from palette
     * source (-1 for none). With no art there is nothing to build, so it does nothing.
     */
    public final void buildImages(int pal, int first, int last, int source)
    {
    }

    /** Drops the data; the sprite is empty afterwards, so a stale reference paints nothing. */
    public final void release()
    {
        setData(null, 0);
    }

    /**
     * Little-endian unsigned 16-bit value; for example, bytes 0x34 0x12 give 0x1234.
     */
    private static int readShort(byte[] data, int i)
    {
        return (data[i] & 0xff) + ((data[i + 1] & 0xff) << 8);
    }

    public final int getFrameCount(int anim)
    {
        // animStart.length - 1 is the number of animations, because the last entry holds the
        // total.
        if (anim < 0 || anim >= animStart.length - 1)
        {
            return 0;
        }
        return animStart[anim + 1] - animStart[anim];
    }

    /** Offset in frameData of record aframe of animation anim, or -1 if there is none. */
    private int record(int anim, int aframe)
    {
        if (aframe < 0 || aframe >= getFrameCount(anim))
        {
            return -1;
        }
        // With animStart {0, 3, 5}, record 1 of animation 1 starts at (3 + 1) * 5 = 20.
        return (animStart[anim] + aframe) * 5;
    }

    /** Ticks that frame aframe of animation anim is shown; 0 when there is no such frame. */
    public final int getFrameDuration(int anim, int aframe)
    {
        int i = record(anim, aframe);
        if (i < 0)
        {
            return 0;
        }
        // Read unsigned, so a duration is 0 to 255 ticks.
        return frameData[i + 1] & 0xff;
    }

    /** Sum of the durations of animation anim, at least 1 because callers divide by it. */
    public final int getAnimationDuration(int anim)
    {
        int total = 0;
        for (int f = getFrameCount(anim) - 1; f >= 0; f--)
        {
            total += getFrameDuration(anim, f);
        }
        return total > 0 ? total : 1;
    }

    /**
     * Left edge of the frame painted at x; flag 1 mirrors the frame about x, so a frame spanning
     * [l, r) covers [x - r, x - l). The caller has checked the frame index.
     */
    private int left(int frame, int x, int flags)
    {
        // Four shorts per frame, so frame f starts at f * 4.
        int i = frame << 2;
        if ((flags & 1) != 0)
        {
            // For example, a frame with x -4 and width 10 painted at 100 covers [96, 106);
            // mirrored, it covers 100 + 4 - 10 = 94 up to 104.
            return x - frames[i] - (frames[i + 2] & 0xffff);
        }
        return x + frames[i];
    }

    /** Top edge of the frame painted at y; flag 2 mirrors it about y. */
    private int top(int frame, int y, int flags)
    {
        int i = frame << 2;
        if ((flags & 2) != 0)
        {
            return y - frames[i + 1] - (frames[i + 3] & 0xffff);
        }
        return y + frames[i + 1];
    }

    /**
     * Writes left, top, right and bottom of frame painted at (x, y) into r, in 8.8 fixed point.
     * A missing frame gives an empty rectangle at (x, y). hx and hy are unused; callers pass 0.
     */
    public final void getFrameBounds(int[] r, int frame, int x, int y, int flags, int hx, int hy)
    {
        int l = x;
        int t = y;
        int w = 0;
        int h = 0;
        if (frame >= 0 && frame < frameCount)
        {
            l = left(frame, x, flags);
            t = top(frame, y, flags);
            w = frames[(frame << 2) + 2] & 0xffff;
            h = frames[(frame << 2) + 3] & 0xffff;
        }
        // 8.8 fixed point: pixel 3 becomes 768.
        r[0] = l << 8;
        r[1] = t << 8;
        r[2] = (l + w) << 8;
        r[3] = (t + h) << 8;
    }

    /** The same for frame aframe of animation anim, its offset and flip included. */
    public final void getFrameBounds(int[] r, int anim, int aframe, int x, int y, int flags, int hx,
            int hy)
    {
        int i = record(anim, aframe);
        if (i < 0)
        {
            getFrameBounds(r, -1, x, y, flags, hx, hy);
            return;
        }
        // The record's flip bits are XORed with the caller's, so a flip in both cancels out.
        getFrameBounds(r, frameData[i] & 0xff, recordX(i, x, flags), recordY(i, y, flags),
                flags ^ (frameData[i + 4] & 3), hx, hy);
    }

    /** x of the frame of record i: the record's dx, mirrored with the caller's flip flag. */
    private int recordX(int i, int x, int flags)
    {
        // dx is read as a signed byte, -128 to 127, and a horizontally flipped caller mirrors it.
        return (flags & 1) != 0 ? x - frameData[i + 2] : x + frameData[i + 2];
    }

    private int recordY(int i, int y, int flags)
    {
        return (flags & 2) != 0 ? y - frameData[i + 3] : y + frameData[i + 3];
    }

    /**
     * Paints frame at (x, y): flag 1 flips it horizontally and flag 2 vertically, other flags are
     * ignored, and hx and hy are unused. The placeholder is the frame's outline.
     */
    public final void paintFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy)
    {
        if (frame < 0 || frame >= frameCount)
        {
            return;
        }
        int w = frames[(frame << 2) + 2] & 0xffff;
        int h = frames[(frame << 2) + 3] & 0xffff;
        // A frame of zero width or height paints nothing; drawRect with w - 1 covers exactly w
        // pixels.
        if (w > 0 && h > 0)
        {
            int colour = g.getColor();
            // * binds tighter than ^, so palette 0 with variant 0 gives OUTLINE_COLOUR. setColor
            // ignores the high byte when a product grows past 24 bits.
            g.setColor(OUTLINE_COLOUR ^ palette * 0x7F7F00 ^ variant * 0x3F3F);
            g.drawRect(left(frame, x, flags), top(frame, y, flags), w - 1, h - 1);
            // The caller's colour is put back, so painting a frame leaves the Graphics state as it
            // was.
            g.setColor(colour);
        }
    }

    /** Paints frame aframe of animation anim; the record's flip bits combine with flags by XOR. */
    public final void paintAnimationFrame(Graphics g, int anim, int aframe, int x, int y, int flags,
            int hx, int hy)
    {
        int i = record(anim, aframe);
        if (i >= 0)
        {
            paintFrame(g, frameData[i] & 0xff, recordX(i, x, flags), recordY(i, y, flags),
                    flags ^ (frameData[i + 4] & 3), hx, hy);
        }
    }

    /** Selects the palette used from now on, clamped to the palettes there are. */
    public final void setPalette(int p)
    {
        // paletteCount is at least 1, and negative values become 0 below, so the result is always
        // a valid palette.
        if (p >= paletteCount)
        {
            p = paletteCount - 1;
        }
        palette = p > 0 ? p : 0;
    }

    public final int getPalette()
    {
        return palette;
    }

    /**
     * Callers set this per-sprite value just before painting a shared sprite, to pick a variant
     * of its images; the placeholder outline takes a colour from it.
     */
    public final void setVariant(int v)
    {
        variant = v;
    }

    /** Glyph index of character byte c. */
    private int glyph(int c)
    {
        if (glyphMap != null)
        {
            // Indexed by the unsigned byte 0 to 255.
            return glyphMap[c] & 0xff;
        }
        // For example, 'A' (65) gives glyph 33, and every control byte shares glyph 0.
        return c < 32 ? 0 : c - 32;
    }

    /** Width of the glyph of character byte c; 0 when the font has no such glyph. */
    private int glyphWidth(int c)
    {
        int i = glyph(c);
        // A glyph index past the last frame measures 0 instead of reading outside frames.
        if (i >= frameCount)
        {
            return 0;
        }
        return frames[(i << 2) + 2] & 0xffff;
    }

    /**
     * Width of s[start..end): the glyph widths plus the spacing between glyphs, not after the
     * last one. A '^' and the byte after it take no room.
     */
    private int width(byte[] s, int start, int end)
    {
        int w = 0;
        int glyphs = 0;
        for (int i = start; i < end; i++)
        {
            int c = s[i] & 0xff;
            if (c == '^')
            {
                // Skips the escape's argument; a '^' as the last byte ends the loop.
                i++;
                continue;
            }
            w += glyphWidth(c);
            glyphs++;
        }
        // Widths 4, 5 and 6 with SPACING 1 give 15 + 2 = 17.
        return glyphs > 0 ? w + (glyphs - 1) * SPACING : 0;
    }

    /** End of the range [startChar, endChar) in s. */
    private static int rangeEnd(byte[] s)
    {
        return endChar < 0 || endChar > s.length ? s.length : endChar;
    }

    /** Measures the range [startChar, endChar) of s into textWidth; the flag is unused. */
    public final void measure(byte[] s, boolean range)
    {
        // The result goes into the static textWidth, which every sprite shares, so it must be read
        // before the next measure.
        textWidth = width(s, startChar < 0 ? 0 : startChar, rangeEnd(s));
    }

    /**
     * Width of s[first..last], last included; -1 for first or last stands for the start or the
     * end of s. The two flags are unused; callers pass false.
     */
    public final int measureText(byte[] s, int first, int last, boolean a, boolean b)
    {
        // last is inclusive, hence last + 1: first 0 and last 2 measure 3 bytes.
        return width(s, first < 0 ? 0 : first, last < 0 || last >= s.length ? s.length : last + 1);
    }

    /**
     * Draws the range [startChar, endChar) of s as one line at (x, y), placed by the Graphics
     * anchor bits HCENTER, RIGHT, VCENTER and BOTTOM (LEFT and TOP otherwise). Each character is
     * drawn with the device font, centred in its glyph's cell with its baseline on the cell's
     * bottom, and each '^' escape is applied as it is met.
     */
    public final void drawText(Graphics g, byte[] s, int x, int y, int anchor)
    {
        int start = startChar < 0 ? 0 : startChar;
        int end = rangeEnd(s);
        int h = metrics[0] & 0xff;
        if ((anchor & Graphics.HCENTER) != 0)
        {
            // Halves the width, rounding down: a width of 17 moves x 8 pixels left.
            x -= width(s, start, end) >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= width(s, start, end);
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= h >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= h;
        }

        // The caller's colour and font are saved here and restored after the loop.
        int colour = g.getColor();
        Font font = g.getFont();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        boolean first = true;
        for (int i = start; i < end; i++)
        {
            int c = s[i] & 0xff;
            if (c == '^')
            {
                i++;
                // Only the end of s is checked, so an escape's argument just past endChar is still
                // applied. The palette it selects stays in effect after drawText returns.
                if (i < s.length)
                {
                    applyEscape(s[i]);
                }
                continue;
            }
            // Spacing goes before every glyph but the first, the same as width() counts it.
            if (!first)
            {
                x += SPACING;
            }
            first = false;
            int w = glyphWidth(c);
            // Spaces and control bytes advance by their glyph's width without drawing anything.
            if (c > ' ')
            {
                // x plus half the width is the centre of the cell, and y + h is its bottom, which
                // is used as the baseline.
                drawChar(g, (char)c, x + (w >> 1), y + h);
            }
            x += w;
        }
        g.setFont(font);
        g.setColor(colour);
    }

    private static void drawChar(Graphics g, char c, int x, int y)
    {
        g.setColor(TEXT_EDGE_COLOUR);
        for (int k = 0; k < 4; k++)
        {
            g.drawChar(c, x + EDGE_X[k], y + EDGE_Y[k], Graphics.BASELINE | Graphics.HCENTER);
        }
        g.setColor(TEXT_COLOUR);
        g.drawChar(c, x, y, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Applies the escape '^' arg met in a text: a digit selects that palette, other bytes do
     * nothing.
     */
    public final void applyEscape(byte arg)
    {
        if (arg >= '0' && arg <= '9')
        {
            // For example, "^3" selects palette 3, or the last palette if there are fewer.
            setPalette(arg - '0');
        }
    }

    /**
     * Word-wraps s in place to lines of at most widthPx pixels and returns the number of lines,
     * one more than the number of bytes 10 and 13. Byte 13 is a hard break and is kept; every
     * byte 10 is a break made by an earlier call, so it turns back into a space first, and new
     * breaks are written as 10 over the last space that fits. A word longer than a line stays
     * whole.
     */
    public final int wrapLines(byte[] s, int widthPx)
    {
        // Turning old soft breaks back into spaces makes wrapping repeatable: a second call, for
        // example with a new width, starts from the unwrapped text.
        for (int i = 0; i < s.length; i++)
        {
            if (s[i] == 10)
            {
                s[i] = ' ';
            }
        }

        int lines = 1;
        int lineStart = 0;
        int space = -1;
        for (int i = 0; i < s.length; i++)
        {
            int c = s[i] & 0xff;
            if (c == 13)
            {
                lines++;
                lineStart = i + 1;
                space = -1;
            }
            else if (c == '^')
            {
                // Skips the escape's argument so that it is never taken for a space.
                i++;
            }
            else
            {
                if (c == ' ')
                {
                    space = i;
                }
                // A space at the very start of a line is not a break point, and a line with no
                // later space is never broken. The measured width includes byte i.
                if (space > lineStart && width(s, lineStart, i + 1) > widthPx)
                {
                    // Break at the last space, then go on from the start of the new line.
                    s[space] = 10;
                    lines++;
                    lineStart = space + 1;
                    // The loop's i++ resumes at space + 1, so the new line is measured again from
                    // its start.
                    i = space;
                    space = -1;
                }
            }
        }
        return lines;
    }

    public final int getSpacing()
    {
        return SPACING;
    }

    /** Extra pixels between two lines of text; a line's pitch is metrics[0] plus this. */
    public final int getLineSpacing()
    {
        return lineSpacing;
    }

    public final void setLineSpacing(int px)
    {
        lineSpacing = px;
    }
}
