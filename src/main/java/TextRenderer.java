/*
 * Draws text by copying glyph frames out of a sprite sheet image, and keeps a registry of named
 * sprite sheets grouped by resource whose images are loaded and dropped by reference count.
 * setFont must run before any measuring or drawing, because it caches the per-font line heights
 * that drawString, drawTextInBox, the drawLines family and getLineHeight read. glyphIndex maps a
 * character and one of three font indices to a frame number. drawString places each glyph through
 * drawSprite, and drawSprite passes it to drawImageClipped, which trims the frame against a passed
 * rectangle and an optional static clip; drawTextInBox narrows that static clip around its call
 * and then restores it. loadFont reads the frame rectangles of every sheet in a group and
 * registers them, and acquire/release then load or drop each sheet's image.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Renders text with sprites
// ===========================================================================

public final class TextRenderer
{
    // Font ----------------------------------------------------------------
    private static SpriteSheet font = null;
    /**
     * Per-font line height in pixels, filled by setFont from the sample glyph's frame height plus
     * lineGap. It stays null until setFont runs, so every method that reads it fails before then.
     */
    private static byte[] lineHeights;
    /**
     * Extra vertical pixels per font index. setFont adds it into lineHeights, and the drawLines
     * methods add it again when they compute the line pitch.
     */
    private static byte[] lineGap       = new byte[] { 0,  0,  0 };
    /**
     * Pixels added after each glyph, per font index. Font 2 uses -1, so its glyphs overlap by one
     * pixel; stringWidth adds this only between characters.
     */
    private static byte[] letterSpacing = new byte[] { 0,  0, -1 };
    /**
     * Reference character per font index. Its frame height sets the line height, and its width is
     * used for characters that have no glyph: drawString advances by it and charWidth measures
     * with it.
     */
    private static char[] sampleChars   = new char[] {'4','\u0435','4'};

    // Sprites -------------------------------------------------------------
    private static Hashtable refCounts   = new Hashtable(20);
    /**
     * Two-level map: group name, which is also the resource that loadFont opens, to a Hashtable of
     * sprite name to SpriteSheet.
     */
    private static Hashtable spritesByName = new Hashtable(10);
    /**
     * Static clip rectangle that drawImageClipped applies on top of its argument rectangle, only
     * while clipEnabled is true. It is changed only through setClip, restoreClip and clearClip.
     */
    private static int clipX, clipY, clipWidth, clipHeight;
    private static boolean clipEnabled = false;



    // ---------------------------------------------------------------------
    // Font
    // ---------------------------------------------------------------------

    public static final void setFont( SpriteSheet sheet )
    {
        font = sheet;
        // Each height is the sample glyph's frame height plus that font's gap; for example, a
        // sample frame 12 high with gap 0 gives 12. The sheet must hold a non-null frame at each
        // sample index, or this loop throws.
        lineHeights = new byte[3];
        for (int i = 0; i < 3; i++)
        {
            lineHeights[i] = (byte)
                (font.frames[glyphIndex(sampleChars[i],i)].height + lineGap[i]);
        }
    }

    // Converts a character to sprite frame index for the current font
    private static final int glyphIndex( char ch, int fontIndex )
    {
        // Indices other than 0, 1 and 2 yield -1, which drawString treats as a missing glyph.
        switch (fontIndex)
        {
        case 0: return glyphIndex1(ch);
        case 1: return glyphIndex2(ch);
        case 2: return glyphIndex3(ch);
        default: return -1;
        }
    }
    private static final int glyphIndex1( char ch )
    {
        int index = -1;
        // Folds the two diaeresis letters onto their plain forms, so they reuse the plain letter
        // frames.
        if (ch == '\u0451')
        {
            ch = '\u0435';
        }
        else if (ch == '\u0401')
        {
            ch = '\u0415';
        }

        // The 32 capitals of this Unicode block take frames 1 to 32, and the lowercase block below
        // takes 33 to 64.
        if (ch >= '\u0410' && ch <= '\u042f')
        {
            index = 1 + (ch - '\u0410');
        }
        else if (ch >= '0' && ch <= '9')
        {
            index = 65 + (ch - '0');
        }
        else if (ch >= '\u0430' && ch <= '\u044f')
        {
            index = 33 + (ch - '\u0430');
        }
        else if (ch == '"')
        {
            index = 301;
        }
        else if (ch == '\'')
        {
            index = 301;
        }
        else if (ch == '(')
        {
            index = 302;
        }
        else if (ch == '{')
        {
            index = 302;
        }
        else if (ch == ')')
        {
            index = 303;
        }
        else if (ch == '}')
        {
            index = 303;
        }
        else if (ch == '@')
        {
            index = 304;
        }
        else if (ch == ':')
        {
            index = 305;
        }
        else if (ch == ';')
        {
            index = 306;
        }
        else if (ch == '.')
        {
            index = 307;
        }
        else if (ch == ',')
        {
            index = 308;
        }
        else if (ch == '+')
        {
            index = 309;
        }
        else if (ch == '-')
        {
            index = 310;
        }
        else if (ch == '\u0880')
        {
            index = 310;
        }
        else if (ch == '!')
        {
            index = 311;
        }
        else if (ch == '?')
        {
            index = 312;
        }
        else if (ch == '*')
        {
            index = 313;
        }
        else if (ch == '#')
        {
            index = 314;
        }
        else if (ch == '%')
        {
            index = 315;
        }
        else if (ch == '\u2116')// numero
        {
            index = 316;
        }
        else if (ch == '$')
        {
            index = 317;
        }
        else if (ch == '^')
        {
            index = 318;
        }
        else if (ch == '&')
        {
            index = 319;
        }
        else if (ch == '[')
        {
            index = 320;
        }
        else if (ch == ']')
        {
            index = 321;
        }
        else if (ch == '<')
        {
            index = 322;
        }
        else if (ch == '>')
        {
            index = 323;
        }
        else if (ch == '/')
        {
            index = 324;
        }
        return index;
    }
    /**
     * Font 1 has lowercase letter frames only. Each punctuation index is font 0's index plus 30,
     * so '/' gives 324 + 30 = 354.
     */
    private static final int glyphIndex2( char ch )
    {
        int index = -1;
        if (ch >= '\u0410' && ch <= '\u042f')
        {
            ch += 32;//...to lowercase
        }

        if (ch >= '\u0430' && ch <= '\u044f')
        {
            index = 121 + (ch - '\u0430');
        }
        else if (ch >= '0' && ch <= '9')
        {
            // Digits take frames 207 to 216, so '3' gives 210.
            index = 207 + (ch - '0');
        }
        else if (ch == '"')
        {
            index = 331;
        }
        else if (ch == '\'')
        {
            index = 331;
        }
        else if (ch == '(')
        {
            index = 332;
        }
        else if (ch == '{')
        {
            index = 332;
        }
        else if (ch == ')')
        {
            index = 333;
        }
        else if (ch == '}')
        {
            index = 333;
        }
        else if (ch == '@')
        {
            index = 334;
        }
        else if (ch == ':')
        {
            index = 335;
        }
        else if (ch == ';')
        {
            index = 336;
        }
        else if (ch == '.')
        {
            index = 337;
        }
        else if (ch == ',')
        {
            index = 338;
        }
        else if (ch == '+')
        {
            index = 339;
        }
        else if (ch == '-')
        {
            index = 340;
        }
        else if (ch == '\u0880')
        {
            index = 340;
        }
        else if (ch == '!')
        {
            index = 341;
        }
        else if (ch == '?')
        {
            index = 342;
        }
        else if (ch == '*')
        {
            index = 343;
        }
        else if (ch == '#')
        {
            index = 344;
        }
        else if (ch == '%')
        {
            index = 345;
        }
        else if (ch == '\u2116')// numero
        {
            index = 346;
        }
        else if (ch == '$')
        {
            index = 347;
        }
        else if (ch == '^')
        {
            index = 348;
        }
        else if (ch == '&')
        {
            index = 349;
        }
        else if (ch == '[')
        {
            index = 350;
        }
        else if (ch == ']')
        {
            index = 351;
        }
        else if (ch == '<')
        {
            index = 352;
        }
        else if (ch == '>')
        {
            index = 353;
        }
        else if (ch == '/')
        {
            index = 354;
        }
        return index;
    }
    /**
     * Font 2 covers only the digits (95 to 104) and ':' (105). For any other character drawString
     * draws nothing and advances by the sample width.
     */
    private static final int glyphIndex3( char ch )
    {
        int index = -1;
        if (ch >= '0' && ch <= '9')
        {
            index = 95 + (ch - '0');
        }
        else if (ch == ':')
        {
            index = 105;
        }
        return index;
    }

    // Returns line height by font index
    public static final int getLineHeight( int fontIndex )
    {
        // Returns the value cached by setFont; fontIndex must be 0 to 2.
        return lineHeights[fontIndex];
    }

    // Draws a string of text
    public static final void drawString( Graphics g,
                                         int x, int y,
                                         String str, int fontIndex )
    {
        // A null string draws nothing, and an empty string runs the loop zero times.
        if (str == null)
        {
            return;
        }
        int dx = x;
        final Rect[] rects = font.frames;

        final int lineHeight = lineHeights[fontIndex];
        final int spacing = letterSpacing[fontIndex];
        // Advance used for characters without a frame; it does not add letterSpacing.
        final int sampleWidth = rects[glyphIndex(sampleChars[fontIndex],
                                                 fontIndex)].width;

        int glyphIndex;
        for (int i = 0; i != str.length(); i++)
        {
            char ch = str.charAt(i);
            glyphIndex = glyphIndex(ch, fontIndex);
            // A character with no mapping, or whose index is a gap left null by loadFont, is
            // skipped but still moves the pen.
            if (glyphIndex >= 0 && rects[glyphIndex] != null)
            {
                final Rect glyphRect = rects[glyphIndex];
                final int charHeight = glyphRect.height;

                // Centres each glyph vertically in the line: with a line height of 12 and a glyph
                // 8 high, charY = y + 2.
                int charY = y + (lineHeight - charHeight) / 2;
                // drawSprite clips against its fixed outer rectangle and against the static clip,
                // so glyphs outside a box set by drawTextInBox are trimmed.
                TextRenderer.drawSprite(g, font, glyphIndex, false, dx, charY);

                // Advances by the glyph width plus spacing: a 6-wide glyph in font 2 moves the pen
                // 6 - 1 = 5.
                dx += spacing + glyphRect.width;
            }
            else
            {
                dx += sampleWidth;
            }
        }
    }
    public static final void drawText( Graphics g,
                                       String text,
                                       int fontIndex,
                                       int tick,
                                       int tickLag,
                                       boolean centerV,
                                       boolean centerH,
                                       int boxX, int boxY,
                                       int boxW, int boxH )
    {
        // Measures the whole string once and packs the box into a Rect, so drawTextInBox can place
        // and clip a single line. tick and tickLag only matter when the text is wider than the
        // box.
        final int textWidth  = stringWidth(text, fontIndex);
        final Rect boxRect = new Rect(boxX, boxY, boxW, boxH);
        drawTextInBox(g,
                      text,
                      fontIndex,
                      textWidth,
                      boxRect,
                      tick,
                      tickLag,
                      centerV,
                      centerH);
    }
    private static void drawTextInBox( Graphics g,
                                       String text,
                                       int fontIndex,
                                       int textWidth,
                                       Rect boxRect,
                                       int tick,
                                       int tickLag,
                                       boolean centerV,
                                       boolean centerH )
    {
        int textX, textY;

        // Text Y
        int boxHeight, textHeight, heightHem;
        // Without vertical centring, the text's top edge sits at the box top.
        textY = boxRect.y;
        if (centerV)
        {
             textHeight = lineHeights[fontIndex];
             boxHeight  = boxRect.height;
             heightHem  = boxHeight - textHeight;
             // Vertical centring uses one line height: a box 30 high with a line of 12 gives an
             // offset of 18 >> 1 = 9.
             textY = (heightHem >> 1) + boxRect.y;
        }

        // Text X
        textX = boxRect.x;
        // Width of the sample character alone, used as a margin on each side while scrolling.
        final int sampleWidth
            = stringWidth(""+sampleChars[fontIndex],fontIndex);
        int widthHem = (boxRect.width - textWidth);
        // Example: box width 100, text 140, sample 6 and tickLag 10 give widthHem -40 - 12 = -52,
        // carry -51500, period 51500 / 10 = 5150 ticks and edge1 = -51. Odd periods take the
        // reverse branch, so the text sweeps one way and then back between edge0 and edge0 +
        // edge1. A tickLag of 0, or one large enough to make period 0, makes the divisions throw
        // ArithmeticException.
        if (widthHem < 0)// text is wider than the box: scroll it back and forth
        {
            widthHem -= sampleWidth*2;
            int edge0 = textX + sampleWidth;
            widthHem *= 1000;
            int carry = widthHem + 500;
            int carryFactor = -carry;
            int period = carryFactor / Math.abs(tickLag);
            int frame = tick / period;
            boolean reverse = (frame & 1) == 1;
            int byFrame = tick % period;
            int ratio
                = MathUtil.ratio(byFrame, period);
            int edge1 = carry / 1000;
            if (reverse)
            {
                textX = edge0 + edge1 - MathUtil.percentOf(edge1, ratio);
            }
            else
            {
                textX = edge0 + MathUtil.percentOf(edge1, ratio);
            }
        }
        else if (centerH)
        {
            // Horizontal centring applies only when the text fits; otherwise the text starts at
            // the box's left edge.
            textX += widthHem / 2;
        }

        // Saves the static clip and narrows it to the box, so drawImageClipped trims glyphs at the
        // box edges. If no clip was active, saveClip gives null and the later restoreClip switches
        // clipping off again.
        final Rect saveClipRect = saveClip();
        restoreClip(boxRect);
        drawString(g,
                   textX,
                   textY,
                   text,
                   fontIndex);
        restoreClip(saveClipRect);
    }

    // Width of character in font
    private static int charWidth( int fontIndex, char ch )
    {
        // A character without a mapping is measured as the font's sample character, which matches
        // the advance drawString gives it.
        int glyphIndex = glyphIndex(ch, fontIndex);
        if (glyphIndex < 0)
        {
            glyphIndex = glyphIndex(sampleChars[fontIndex], fontIndex);
        }
        return font.frames[glyphIndex].width;
    }

    public static final int stringWidth( String str, int fontIndex )
    {
        // Sums glyph widths plus spacing after each glyph, then removes the trailing spacing. With
        // 6-wide digits in font 2, "12" gives (6 - 1) + (6 - 1) + 1 = 11, and an empty string
        // gives 0.
        int width = 0;
        for (int i = 0; i < str.length(); i++)
        {
            width += charWidth(fontIndex, str.charAt(i));
            width += letterSpacing[fontIndex];
        }
        if (width != 0)
        {
            width -= letterSpacing[fontIndex];
        }
        return width;
    }

    // Draws word-wrapped text within bounds of the rectangle.
    // Returns index of the first line that didn't fit.
    public static final int drawLines( Graphics g,
                                       String[] lines,
                                       int x, int y,
                                       int width, int height,
                                       int fontIndex,
                                       int firstLine,
                                       boolean centered,
                                       int[] lineWidths )
    {
        // Draws whole lines from firstLine while a full pitch still fits above y + height. For
        // example, a height of 40 with a pitch of 12 fits 3 lines. The returned index lets the
        // caller page through lines; it equals lines.length once everything is drawn.
        int lineHeight = lineHeights[fontIndex];
        int linePitch = lineHeight + lineGap[fontIndex];
        // Draw the line
        int ix = x;
        int iy = y;
        while (firstLine < lines.length &&
               iy + linePitch <= y + height)
        {
            if (centered)
            {
                if (lineWidths != null)
                {
                    // lineWidths, if given, must be indexed like lines; it saves re-measuring. A
                    // line wider than the box gets a negative offset and starts left of x.
                    ix = x + ((width - lineWidths[firstLine]) >> 1);
                }
                else
                {
                    ix = x + ((width - stringWidth(lines[firstLine],fontIndex)) >> 1);
                }
            }
            drawString(g, ix, iy, lines[firstLine], fontIndex);
            firstLine++; iy += linePitch;
        }
        return firstLine;
    }

    // Draws word-wrapped text within bounds of the rectangle.
    // Returns index of the first line that didn't fit.
    public static final int drawLinesSpaced( Graphics g,
                                             String[] lines,
                                             int x, int y,
                                             int width, int height,
                                             int fontIndex,
                                             int firstLine,
                                             int spacing,
                                             boolean centered,
                                             int[] lineWidths )
    {
        // Same paging as drawLines, with spacing extra pixels per line: a pitch of 12 plus spacing
        // 4 gives 16, so a height of 40 fits 2 lines.
        int lineHeight = lineHeights[fontIndex],
            linePitch = lineHeight
                + lineGap[fontIndex] + spacing;
        // Draw the line
        int ix = x;
        int iy = y;
        while (firstLine < lines.length &&
               iy + linePitch <= y + height)
        {
            if (centered)
            {
                if (lineWidths != null)
                {
                    ix = x + ((width - lineWidths[firstLine]) >> 1);
                }
                else
                {
                    ix = x + ((width - stringWidth(lines[firstLine],fontIndex)) >> 1);
                }
            }
            drawString(g, ix, iy, lines[firstLine], fontIndex);
            firstLine++; iy += linePitch;
        }
        return firstLine;
    }

    // Draws pairs of input lines with same indices, one aligned to left,
    // other aligned to right
    public static final int drawLinePairs( Graphics g,
                                           String[] lines0,
                                           String[] lines1,
                                           int x, int y,
                                           int width, int height,
                                           int fontIndex,
                                           int firstLine )
    {
        // lines0 sets the number of rows, so lines1 must be at least as long. Each right-hand
        // string is placed so that its measured width ends at x + width.
        int lineHeight = lineHeights[fontIndex],
            linePitch = lineHeight + lineGap[fontIndex];

        // Draw the lines
        int iy = y;
        while (firstLine < lines0.length &&
               iy + linePitch <= y + height)
        {
            drawString(g, x, iy, lines0[firstLine], fontIndex);
            drawString(g,
                       x + width - stringWidth(lines1[firstLine],fontIndex),
                       iy, lines1[firstLine], fontIndex);
            firstLine++; iy += linePitch;
        }
        return firstLine;
    }

    // Returns null or array of word-wrapped lines
    public static String[] wrapText( String str, int fontIndex, int width )
    {
        // A null input gives null.
        if (str == null)
        {
            return null;
        }

        // Starts as a one-element array holding the input, which is what an empty string returns,
        // since the loop below never runs for it.
        String[] lines
            = new String[1];
        lines [0] = str;
        Vector v            = new Vector();
        char[] ach          = str.toCharArray();
        int    lineCount    = 0;
        int    i            = 0,
               startIndex,
               lineWidth,
               maxLineWidth = 0;

        // While string has characters left
        while (i < ach.length)
        {
            startIndex   = i;
            lineWidth    = 0;
            int lineWidth_ = 0;

            int lastSpaceIndex  = -1;
            int lastHyphenIndex = -1;
            // Adds glyph width plus 1 for each character until the total passes width. It records
            // the last space or newline and the last '.', '-', '\\' or '/'; lineWidth_ keeps the
            // width before the overflowing character.
            while (lineWidth <= width)
            {
                lineWidth_ = lineWidth;
                lineWidth += charWidth(fontIndex, ach[i])+1;
                if (ach[i] == ' ')
                {
                    lastSpaceIndex = i;
                }
                else if (".-\\/".indexOf(ach[i]) >= 0)
                {
                    lastHyphenIndex = i;
                }
                else if (ach[i] == '\n')
                {
                    // A newline ends the line at once, and the step below skips it, so the newline
                    // itself appears in no line.
                    lastSpaceIndex = i;
                    break;
                }
                i++;
                if (i >= ach.length)
                {
                    // Reaching the end takes all remaining characters as the last line.
                    lastSpaceIndex = i;
                    lineWidth_ = lineWidth;
                    break;
                }
            }

            // Break preference: at the last space or newline, which is dropped; otherwise just
            // after the last hyphen-like character, which stays on the line; otherwise before the
            // overflowing character. Example: with 5-wide glyphs and width 20, "ab cd" gives "ab"
            // and "cd".
            final int wordIndex = (lastSpaceIndex >= 0) ?
                lastSpaceIndex :
                ((lastHyphenIndex >= 0) ?
                    (lastHyphenIndex+1) :
                    i);
            final int toCopy = wordIndex - startIndex;
            String lastLine = ((toCopy == 0) ? "" :
                String.valueOf(ach, startIndex, toCopy));

            // Start next line after word
            v.addElement(lastLine);
            maxLineWidth = Math.max(maxLineWidth, lineWidth_);
            // Restarts after the copied text and adds 1 only when the break was a space or
            // newline, so that separator is consumed.
            i = startIndex + lastLine.length();
            lineCount++;
            i += (lastSpaceIndex >= 0) ? 1 : 0;
        }

        // Convert vector contents to array
        if (lineCount > 0)
        {
            lines = new String[lineCount];
            for (int j = 0; j < lineCount; j++)
            {
                lines[j] = (String) v.elementAt(j);
            }
        }
        return lines;
    }

    // ---------------------------------------------------------------------
    // Sprite
    // ---------------------------------------------------------------------


    public static final void release( SpriteSheet s )
    {
        // Releases by the sheet's own group and name, so the sheet must be the registered
        // instance.
        release(s.group, s.name);
    }
    public static final void release( String groupName, String spriteName )
    {
        Hashtable group = (Hashtable) spritesByName.
            get(groupName);
        if (group != null)
        {
            SpriteSheet s = (SpriteSheet) group.
                get(spriteName);
            if (s != null)
            {
                Integer refCount = (Integer) refCounts.
                    get(s);
                // A count of 1, or a sheet never counted, drops the image reference and stores 0;
                // higher counts just go down by one. An unknown group or name is ignored.
                if (refCount == null ||
                    refCount.intValue() == 1)
                {
                    s.image = null;
                    refCounts.put(s, new Integer(0));
                }
                else
                {
                    int count = refCount.intValue() - 1;
                    refCounts.put(s, new Integer(count));
                }
            }
        }
    }
    public static final void acquire( SpriteSheet s )
    {
        acquire(s.group, s.name);
    }
    public static void acquire( String groupName,
                                String spriteName )
    {
        // Only registered sheets are counted, so getSprite or loadFont must run first; an unknown
        // name does nothing.
        SpriteSheet s = findSprite(groupName, spriteName);
        if (s != null)
        {
            Integer refCount = (Integer) refCounts.
                get(s);
            // The first acquire loads the image file named after the sprite; later acquires only
            // raise the count.
            if (refCount == null || refCount.intValue() == 0)
            {
                refCount = new Integer(0);
                s.image = TextRenderer.loadImage(spriteName);
            }
            refCounts.put(s, new Integer(refCount.intValue()+1));
        }
    }

    public static final SpriteSheet findSprite( String groupName, String spriteName )
    {
        // Only looks up; gives null for an unknown group or name and loads nothing.
        SpriteSheet s = null;
        Hashtable group = (Hashtable) spritesByName.
            get(groupName);
        if (group != null)
        {
            s = (SpriteSheet) group.
                get(spriteName);
        }
        return s;
    }

    public static final SpriteSheet getSprite( String groupName,
                                               String spriteName )
    {
        // On a miss, loads and registers the whole group from its resource, then looks again. The
        // result is still null if the resource lacks that name, and its image stays null until
        // acquire.
        SpriteSheet s = findSprite(groupName, spriteName);
        if (s == null)
        {
            loadFont(groupName);
            s = findSprite(groupName, spriteName);
        }
        return s;
    }

    // Registers a named sprite sheet in its group
    private static void registerSprite( String groupName,
                                        String spriteName,
                                        Rect[] rects )
    {
        // Creates the group's table on first use.
        Hashtable group = (Hashtable)
            spritesByName.
                get(groupName);
        if (group == null)
        {
            group = new Hashtable(20);
            spritesByName.
                put(groupName, group);
        }
        // A name already registered keeps its existing sheet and count, and the new rects are
        // discarded, so reloading a group leaves loaded images alone.
        SpriteSheet s = findSprite(groupName, spriteName);
        if (s == null)
        {
            s = new SpriteSheet(null, rects, groupName, spriteName);
            refCounts.
                put(s, new Integer(0));
            group.put(spriteName, s);
        }
    }

    // Loads the frame rects of all sprite sheets in a group from a resource
    public static final void loadFont( String groupName )
    {
        // Reads a leading string and an int32 sheet count. For each sheet it reads a name and an
        // int32 frame count, then five int32 per frame: index, x, y, width and height.
        DataInputStream stream = null;
        try
        {
            stream = Resources.openResource(groupName);
        String fontImageName = Resources.readString(stream);
        int size = Resources.readInt32(stream);
        Vector rects = new Vector(500);
        Vector indices = new Vector(500);
        int maxIndex = -1;
        for (int i = 0; i != size; i++)
        {
            String name         = Resources.readString(stream);
            int    indexCount   = Resources.readInt32(stream);
            for (int j = 0; j != indexCount; j++)
            {
                int index = Resources.readInt32(stream);
                int x     = Resources.readInt32(stream);
                int y     = Resources.readInt32(stream);
                int w     = Resources.readInt32(stream);
                int h     = Resources.readInt32(stream);
                if (index > maxIndex)
                {
                    maxIndex = index;
                }
                rects.addElement(new Rect(x,y,w,h));
                indices.addElement(new Integer(index));
            }
            // Frames go into an array sized by the largest index seen plus one, at their stored
            // index; indices not listed stay null, which drawString checks for.
            Rect[] rects2 = new Rect[maxIndex + 1];
            maxIndex = -1;
            for (int q = 0; q < rects.size(); q++)
            {
                Rect rq = (Rect) rects.elementAt(q);
                rects2[((Integer)indices.elementAt(q)).intValue()] = rq;
            }
            // Empties the buffers so the next sheet's frames are not mixed into this one.
            rects.removeAllElements();
            rects.ensureCapacity(500);
            indices.removeAllElements();
            indices.ensureCapacity(500);
            registerSprite(groupName,
                           name,
                           rects2);
        }
        return;
        }
        catch (IOException ex)
        {
            // Any read error becomes an IllegalArgumentException with no message.
            throw new IllegalArgumentException();
        }
        finally
        {
            // Errors on close are swallowed, including the NullPointerException when the resource
            // never opened.
            try
            {
                stream.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    // Drawing -------------------------------------------------------------
    public static final void drawSpriteFrame( Graphics g,
                                              SpriteSheet s,
                                              int frame,
                                              boolean flip,
                                              int x,
                                              int y,
                                              int clipX,
                                              int clipY,
                                              int clipWidth,
                                              int clipHeight )
    {
        // Clips against the caller's rectangle instead of a fixed one; s.image must have been
        // loaded by acquire.
        drawImageClipped(g,
                         s.image,
                         flip,
                         x,
                         y,
                         s.frames[frame],
                         clipX,
                         clipY,
                         clipWidth,
                         clipHeight);
    }

    public static final void drawSprite( Graphics g,
                                         SpriteSheet s,
                                         int frame,
                                         boolean flip,
                                         int x,
                                         int y )
    {

        // Uses the fixed outer rectangle 0, 0, 240, 320 plus the static clip; frame must index a
        // non-null Rect.
        Rect rect = s.frames[frame];
        drawImageClipped(g,
                         s.image,
                         flip,
                         x,
                         y,
                         rect,
                         0,
                         0,
                         240,
                         320);
    }
    private static final void drawImageClipped( Graphics g,
                                                Image img,
                                                boolean flip,
                                                int dx,
                                                int dy,
                                                Rect rect,
                                                int clippingX,
                                                int clippingY,
                                                int clippingWidth,
                                                int clippingHeight )
    {
        // dsx and dsy keep the unclipped destination. The trimming below changes only the clip
        // rectangle set on g, and the image is still drawn at its original position, so the device
        // clip hides the trimmed part.
        int dsx=dx, dsy=dy,
            sw=rect.width, sh=rect.height;
        int save;

        // Clip to left
        if (dx < clippingX)
        {
            // Example: a frame 10 wide at dx = -3 with clippingX = 0 gives save = 7, so sw = 7 and
            // dx = 0. A frame ending at or before the clip edge returns without drawing.
            save = sw + dx;
            if (save > clippingX)
            {
                sw = save - clippingX;
                dx = clippingX;
            }
            else
            {
                return;
            }
        }

        // Clip to up
        if (dy < clippingY)
        {
            save = sh + dy;
            if (save > clippingY)
            {
                sh = save - clippingY;
                dy = clippingY;
            }
            else
            {
                return;
            }
        }

        // Clip to bottom
        if (sh + dy >= clippingY + clippingHeight)
        {
            // Bottom and right trimming: a glyph 10 wide at dx = 235 against a right edge of 240
            // keeps sw = 5.
            sh = (clippingHeight + clippingY) - dy;
        }

        // Clip to right
        if (sw + dx >= clippingX + clippingWidth)
        {
            sw = (clippingWidth + clippingX) - dx;
        }

        // A frame starting at or beyond the right or bottom clip edge draws nothing.
        if (dx >= clippingX + clippingWidth)
        {
            return;
        }

        if (dy >= clippingY + clippingHeight)
        {
            return;
        }

        if (dx < clippingX)
        {
            sw = (sw - clippingX) - dx;
            dx = clippingX;
        }
        if (dx + sw > clippingX + clippingWidth)
        {
            int diff = sw - dx;
            sw = ((diff - diff) + clippingX) - clippingWidth;
        }
        if (sw <= 0)
        {
            return;
        }
        if (dy < clippingY)
        {
            sh = (sh - clippingY) + dy;
            dy = clippingY;
        }
        if (dy + sh > clippingY + clippingHeight)
        {
            int diff = sh - dy;
            sh = ((diff - diff) + clippingY) - clippingHeight;
        }
        if (sh <= 0)
        {
            return;
        }

        // Clip to the clipping rect if there is one
        if (clipEnabled)
        {
            // Intersects with the static clip. Example: clipX = 50 and a glyph at dx = 45 with sw
            // = 10 leave sw = 5 at dx = 50.
            if (dx < clipX)
            {
                sw = (sw - clipX) + dx;
                dx = clipX;
            }
            if (dy < clipY)
            {
                sh = (sh - clipY) + dy;
                dy = clipY;
            }
            if (dx + sw > clipX + clipWidth)
            {
                sw = (clipX + clipWidth) - dx;
            }
            if (dy + sh > clipY + clipHeight)
            {
                sh = (clipY + clipHeight) - dy;
            }
        }
        // An empty intersection draws nothing.
        if (sw <= 0 || sh <= 0)
        {
            return;
        }

        // Draw the image
        if (flip)
        {
            // drawRegion with TRANS_MIRROR draws the frame mirrored left to right at the original
            // position, and the clip just set keeps only the visible part.
            g.setClip(dx, dy, sw, sh);
            g.drawRegion(img, rect.x, rect.y, rect.width, rect.height,
                Sprite.TRANS_MIRROR, dsx, dsy,
                Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.setClip(dx, dy, sw, sh);
            // Draws the whole sheet, shifted so the frame's top-left corner lands on dsx, dsy; the
            // clip confines the output to that frame.
            g.drawImage(img, dsx - rect.x, dsy - rect.y,
                Graphics.TOP | Graphics.LEFT);
        }
        // After each drawn frame, g is left clipped to the outer rectangle, not to whatever clip
        // it had before.
        g.setClip(clippingX, clippingY, clippingWidth, clippingHeight);
    }

    // Clipping ------------------------------------------------------------
    private static Rect saveClip()
    {
        // Snapshot of the static clip, or null when clipping is off; restoreClip accepts either
        // form.
        return (clipEnabled) ? new Rect(clipX, clipY, clipWidth, clipHeight) : null;
    }
    private static Rect restoreClip( Rect prevRect )
    {
        // null means no clip was active, so clipping is switched off again after the previous
        // rectangle is taken.
        if (prevRect == null)
        {
            Rect oldRect = setClip(0,0,0,0);
            clearClip();
            return oldRect;
        }
        return setClip(prevRect.x, prevRect.y, prevRect.width, prevRect.height);
    }
    private static Rect setClip( int x, int y, int width, int height )
    {
        // Returns the rectangle being replaced, or null if clipping was off, and then turns
        // clipping on.
        final Rect prevRect = (clipEnabled) ?
            new Rect(clipX, clipY, clipWidth, clipHeight) : null;
        clipX      = x;
        clipY      = y;
        clipWidth  = width;
        clipHeight = height;
        clipEnabled = true;
        return prevRect;
    }
    private static void clearClip()
    {
        clipEnabled = false;
    }

    // Images ---------------------------------------------------------------
    public static final Image createImage( int width, int height )
    {
        Image img = null;
        // Retries until the image has non-zero size, running the garbage collector and sleeping
        // 100 ms between tries. It does not return null, but it loops for as long as creation
        // keeps failing this way, and exceptions from Image.createImage, such as those for
        // non-positive sizes, propagate.
        while (img == null)
        {
            if (img == null)
            {
                img = Image.createImage(width, height);
            }
            if (img == null || img.getWidth() == 0 || img.getHeight() == 0)
            {
                img = null;
                System.gc();
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception ex)
                {
                }
            }
        }
        return img;
    }

    public static final Image loadImage( String filename )
    {
        // Resource paths need a leading slash; an empty name throws here.
        if (filename.charAt(0) != '/')
        {
            filename = '/'+filename;
        }

        Image img = null;
        StringBuffer oext = new StringBuffer();
        // Splits off the extension by scanning backwards. For example, "ui/Font.PNG" becomes
        // "/ui/Font" with ext ".png"; a name with no dot keeps its whole path and gets ext "".
        for (int i = filename.length()-1; i >= 0; i--)
        {
            char ch = filename.charAt(i);
            oext.append(ch);
            if (ch == '.')
            {
                filename = filename.substring(0, i);
                break;
            }
        }
        String ext = (oext.reverse().toString()).toLowerCase();
        if (ext.charAt(0) != '.')
        {
            ext = "";
        }
        while (img == null)
        {
            if (img == null)
            {
                try
                {
                    // If this fails, a ".png" request tries ".jpg" and a ".jpg" request tries
                    // ".png". Other extensions, or a second failure, throw
                    // IllegalArgumentException carrying the path.
                    img = Image.createImage(filename+ext);
                }
                catch (Exception ex)
                {
                    img = null;
                    try
                    {
                        if (ext.equals(".png"))
                        {
                            img = Image.createImage(filename+".jpg");
                        }
                        if (img == null || img.getWidth() == 0 || img.
                            getHeight() == 0)
                        {
                            if (ext.equals(".jpg"))
                            {
                                img = Image.createImage(filename+".png");
                            }
                        }
                    }
                    catch (Exception ex1)
                    {
                    }
                    if (img == null)
                    {
                        throw new IllegalArgumentException(filename + ext);
                    }
                }
            }
            // A zero-size image is discarded and loading is retried after 200 ms, repeating until
            // a non-empty image loads.
            if (img == null || img.getWidth() == 0 || img.getHeight() == 0)
            {
                img = null;
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception ex)
                {
                }
            }
        }
        return img;
    }
}

// ===========================================================================
// END OF FILE
// ===========================================================================
