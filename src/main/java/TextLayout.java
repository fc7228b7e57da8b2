/*
 * Lays out and draws text marked up with a small tag set (br, p, b, c, u, e, i), using a fixed
 * number of static cache slots. drawCachedString is the entry point. It looks for a slot keyed by
 * the string, the wrap width and the color pair. Failing that, it takes a free or least recently
 * used slot and fills it through storeLines, which starts recursiveStoreLines at the first
 * character. The layout splits the text into rows of segments, each with a normal color, an
 * alternate color and a flag word (alignment bit 1, 2 or 4, font bit 8, 16 or 64, underline 0x20),
 * kept in four parallel per-slot arrays that the draw loop reads row by row. initCache must run
 * before any draw, and all of this state is static and shared by every caller.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLayout {
    /**
     * Slot count for the cache. It is read only when initCache allocates the arrays, so changing
     * it later leaves the existing arrays unchanged, and their lengths drive every lookup.
     */
    public static int MAX_CACHE = 6;
    
    /**
     * Indexed [slot][row][segment], this holds the segment text of each laid-out row; the three
     * arrays below share this shape and hold the normal color, alternate color and flag word of
     * the same segment. A slot's row array is sized by a guess, so it may end in null rows.
     */
    private static String[][][] lines = null;
    private static int[][][] normalColors = null;
    private static int[][][] alternateColors = null;
    private static int[][][] flags = null;
    /**
     * Cache key per slot: the wrap width, the string as passed in (untrimmed) and, in cacheColors,
     * colorA at index 0 and colorB at index 1. A slot matches only when all four agree.
     */
    private static int[] cacheWidths = null;
    private static String[] cacheStrings = null;
    private static int[][] cacheColors = null;
    /**
     * False while a slot's layout is being built; the row arrays are drawn only when it is true.
     */
    private static boolean[] cacheLoaded = null;
    /**
     * Time in milliseconds of each slot's last use, refreshed on every hit and every drawn row;
     * the oldest slot is replaced when no slot matches and none is free.
     */
    private static long[] cacheTimes = null;
    
    /**
     * Must run before drawCachedString, which indexes these arrays directly; a second call drops
     * every cached layout and key.
     */
    public static void initCache() {
        lines = new String[MAX_CACHE][][];
        normalColors = new int[MAX_CACHE][][];
        alternateColors = new int[MAX_CACHE][][];
        flags = new int[MAX_CACHE][][];
        
        cacheWidths = new int[MAX_CACHE];
        cacheStrings = new String[MAX_CACHE];
        cacheColors = new int[MAX_CACHE][2];
        cacheLoaded = new boolean[MAX_CACHE];
        cacheTimes = new long[MAX_CACHE];
    }
    
    /**
     * Starts a layout at the first character with no earlier rows and returns the row count.
     */
    private static int storeLines(Graphics g, FontPainter handler, String s, int lineWidth, int cacheSlot, int normalColor, int alternateColor) {
        return recursiveStoreLines(g, handler, s, lineWidth, 0, cacheSlot, normalColor, alternateColor, null, null, null, null);
    }
    
    /**
     * Lays out s from index charsSeen into rows of segments and stores them in slot cacheSlot.
     * Any exception in the body, including running past the guessed row count, restarts from the
     * last recorded charsSeen with the rows already stored copied ahead. Returns the number of
     * rows.
     */
    private static int recursiveStoreLines(Graphics g, FontPainter handler, String s, int lineWidth, int charsSeen, int cacheSlot, int normalColor, int alternateColor, String[][] prevLines, int[][] prevNormalColors, int[][] prevAltColors, int[][] prevFlags) {
        // The case numbers in both switches are indexes into this array. Tags match by prefix and
        // the first match stops the search, so br must stay before b or "<br>" would be taken as
        // bold.
        String[] tags = new String[] {"br", "p", "b", "c", "u", "e", "i"};
        int lineCounter = 0;
        // One-based position of the next segment in the open row. Each style tag adds one so that
        // text after it gets its own segment, and a tag reached with no pending text first takes
        // one away. Example: for "a<b>z", "a" is stored at index 0, the tag raises the counter to
        // 2, and "z" lands at index 1.
        int wordCounter = 1;
        // Index in s where the word being scanned starts; tag handling sets it just past the tag's
        // '>'.
        int curStartIndex = 0;
        // Set to 1 by a p tag whose attributes contain "true"; the next word placed gets three
        // leading spaces, then it is cleared.
        int indentLine = 0;
        // True when the last word ended at a space, so the next scan skips that space and joins
        // its word to the pending text.
        boolean continued = false;
        // Set by the wrap branch; on the next pass the tag branch commits the row that branch
        // built and starts a new one.
        boolean makeNewLine = false;
        boolean joinWord = false;
        // Between <e> and </e>, '<' is ordinary text and only the closing tag ends the escape.
        boolean escaped = false;
        boolean underlined = false;
        // Pixel width of the text already placed on the open row, compared with lineWidth before
        // each word.
        int lineLen = 0;
        int curNormalColor = normalColor;
        int curAltColor = alternateColor;
        // font flag: 8 body, 16 bold, 64 italic; 0x20 marks underline
        int fontFlag = 8;
        // layout flag: 1 left, 2 right, 4 centered
        int layoutFlag = 1;
        // Text of the segment being built; it moves into the row arrays when a tag, a wrap or the
        // end of the text is reached.
        String pendingText = "";
        String rowSegments[] = null;
        int[] rowNormalColors = null;
        int[] rowAltColors = null;
        int[] rowFlags = null;
        // The row guess measures "Q" in the bold font: remaining characters divided by characters
        // per row, plus 10. Example: 300 characters, lineWidth 120 and an 8-pixel "Q" give 300 /
        // 15 + 10 = 30 rows.
        handler.setFont(g, GameMidlet.boldFont);
        int predictedLines = (s.length() - charsSeen) / (lineWidth / handler.stringWidth("Q")) + 10;
        String[][] newLines = null;
        int[][] newNormalColors = null;
        int[][] newAltColors = null;
        int[][] newFlags = null;
        // On a retry the earlier arrays are copied in whole, null entries included, and
        // lineCounter starts after them, so new rows follow every copied index.
        if (prevLines == null || prevNormalColors == null || prevAltColors == null || prevFlags == null) {
            newLines = new String[predictedLines][];
            newNormalColors = new int[predictedLines][];
            newAltColors = new int[predictedLines][];
            newFlags = new int[predictedLines][];
        } else {
            newLines = new String[predictedLines + prevLines.length][];
            newNormalColors = new int[predictedLines + prevLines.length][];
            newAltColors = new int[predictedLines + prevLines.length][];
            newFlags = new int[predictedLines + prevLines.length][];
            lineCounter = prevLines.length;
            System.arraycopy(prevLines, 0, newLines, 0, prevLines.length);
            System.arraycopy(prevNormalColors, 0, newNormalColors, 0, prevLines.length);
            System.arraycopy(prevAltColors, 0, newAltColors, 0, prevLines.length);
            System.arraycopy(prevFlags, 0, newFlags, 0, prevLines.length);
        }
        try {
            // i is also moved inside the body: to a tag's '>', to the end of a word, or back
            // before a word that has to wrap.
            for(int i = charsSeen; i < s.length(); i++) {
                // Checked before the '<' test so that "</e>" inside an escape is read as a tag and
                // not as text.
                if((s.indexOf("</" + tags[5] + ">", i) == i) && (escaped == true )) {
                    escaped = false;
                }
                // Taken at a '<' outside an escape, or on the pass right after a wrap.
                if((s.charAt(i) == '<' && escaped == false) || (makeNewLine == true)) {
                    if(!(pendingText.equals("")) || (makeNewLine == true)) {
                        // With text pending and no wrap, the pending text becomes the next segment
                        // of the open row, tagged with the current colors and flags.
                        if(makeNewLine == false) {
                            String[] oldSegments = rowSegments;
                            int[] oldNormalColors = rowNormalColors;
                            int[] oldAltColors = rowAltColors;
                            int[] oldFlags = rowFlags;
                            try {
                                // The first segment of a row finds the arrays null; the exception
                                // from oldSegments.length lands here and starts them at one element.
                                // Later segments grow all four arrays by one and copy the old
                                // entries.
                                rowSegments = new String[oldSegments.length + 1];
                                rowNormalColors = new int[oldSegments.length + 1];
                                rowAltColors = new int[oldSegments.length + 1];
                                rowFlags = new int[oldSegments.length + 1];
                            } catch(Exception e) {
                                rowSegments = new String[1];
                                rowNormalColors = new int[1];
                                rowAltColors = new int[1];
                                rowFlags = new int[1];
                            }
                            for(int a = 0; a < rowSegments.length-1; a++) {
                                rowSegments[a] = oldSegments[a];
                                rowNormalColors[a] = oldNormalColors[a];
                                rowAltColors[a] = oldAltColors[a];
                                rowFlags[a] = oldFlags[a];
                            }
                            rowSegments[wordCounter-1] = pendingText;
                            rowNormalColors[wordCounter-1] = curNormalColor;
                            rowAltColors[wordCounter-1] = curAltColor;
                            if(underlined == true){
                                rowFlags[wordCounter-1] = layoutFlag | fontFlag | 0x20;
                            } else {
                                rowFlags[wordCounter-1] = layoutFlag | fontFlag;
                            }
                            // The retry restart point: the current index minus the length of the
                            // text just stored.
                            charsSeen = i - pendingText.length();
                        } else {
                            // After a wrap, the row assembled by the wrap branch is committed and
                            // the counters restart for the next row.
                            newLines[lineCounter] = rowSegments;
                            newNormalColors[lineCounter] = rowNormalColors;
                            newAltColors[lineCounter] = rowAltColors;
                            newFlags[lineCounter] = rowFlags;
                            rowSegments = null;
                            lineLen = 0;
                            lineCounter++;
                            wordCounter = 1;
                        }
                        pendingText = "";
                    } else {
                        wordCounter--;
                    }
                    if (makeNewLine == false) {
                        for(int j = 0; j < tags.length; j++) {
                            // Opening tags match only in all-lowercase or all-uppercase; closing
                            // tags below match lowercase only.
                            if((s.indexOf("<" + tags[j], i) == i) || (s.indexOf("<" + tags[j].toUpperCase(), i) == i)) {
                                if (s.indexOf(">", i) < 0) {
                                    // A tag without its closing '>' ends the text there.
                                    i = s.length();
                                    break;
                                }
                                switch (j) {
                                    // Commits the open row if there is one. lineCounter advances
                                    // either way, so consecutive br tags leave null rows.
                                    case 0: // <br>
                                        if (rowSegments != null) {
                                            newLines[lineCounter] = rowSegments;
                                            newNormalColors[lineCounter] = rowNormalColors;
                                            newAltColors[lineCounter] = rowAltColors;
                                            newFlags[lineCounter] = rowFlags;
                                            rowSegments = null;
                                        }
                                        wordCounter = 1;
                                        lineLen = 0;
                                        lineCounter++;
                                        break;
                                    case 1: // <p>
                                        // Attributes are the text between "<p" and '>'. "right"
                                        // wins over "center", anything else gives left, and "true"
                                        // anywhere turns on the indent. Example: "<p
                                        // align=center>" gives layout flag 4.
                                        if (s.substring(i + 2, s.indexOf(">", i)).indexOf("right") >= 0) {
                                            layoutFlag = 2;
                                        } else if (s.substring(i + 2, s.indexOf(">", i)).indexOf("center") >= 0) {
                                            layoutFlag = 4;
                                        } else {
                                            layoutFlag = 1;
                                        }
                                        if (s.substring(i + 2, s.indexOf(">", i)).indexOf("true") >= 0) {
                                            indentLine = 1;
                                        }
                                        // A paragraph restores the body font and the base colors;
                                        // underline is left as it was.
                                        fontFlag = 8;
                                        curNormalColor = normalColor;
                                        curAltColor = alternateColor;
                                        // With no open row, an array of wordCounter empty slots is
                                        // opened; otherwise the open row is committed.
                                        if (rowSegments == null) {
                                            rowSegments = new String[wordCounter];
                                        } else {
                                            newLines[lineCounter] = rowSegments;
                                            newNormalColors[lineCounter] = rowNormalColors;
                                            newAltColors[lineCounter] = rowAltColors;
                                            newFlags[lineCounter] = rowFlags;
                                            rowSegments = null;
                                        }
                                        // A new row index is taken only when the current index
                                        // already holds a row, and never for a p tag at the very
                                        // start of s.
                                        if ((i > 0) && (newLines[lineCounter] != null)) {
                                            lineCounter++;
                                        }
                                        lineLen = 0;
                                        wordCounter = 1;
                                        break;
                                    case 2: // <b>
                                        fontFlag = 16;
                                        wordCounter++;
                                        break;
                                    case 3: // <c>
                                        // The value starts one character past "<c", so that
                                        // character is skipped whatever it is. Example:
                                        // "<c=0xFF0000,0x0000FF>" gives normal 0xFF0000 and
                                        // alternate 0x0000FF, while "<c=0x00FF00>" sets both to
                                        // 0x00FF00. Values that fail to parse fall back to the
                                        // method's normalColor or alternateColor.
                                        if ((s.indexOf(",", i) > -1) && (s.indexOf(",", i) < s.indexOf(">", i))) {
                                            curNormalColor = parseColorValue(s.substring(i + 3, (s.indexOf(",", i))), normalColor);
                                            curAltColor = parseColorValue(s.substring(s.indexOf(",", i) + 1, (s.indexOf(">", i))), alternateColor);
                                        } else {
                                            curNormalColor = parseColorValue(s.substring(i + 3, (s.indexOf(">", i))), normalColor);
                                            curAltColor = curNormalColor;
                                        }
                                        wordCounter++;
                                        break;
                                    case 4: // <u>
                                        underlined = true;
                                        wordCounter++;
                                        break;
                                    case 5: // <e>
                                        wordCounter++;
                                        escaped = true;
                                        break;
                                    case 6: // <i>
                                        fontFlag = 64;
                                        wordCounter++;
                                        break;
                                    default:
                                        break;
                                }
                                // i lands on the tag's '>' and the loop increment steps past it; j
                                // is pushed to the end so no other tag is tried.
                                i = s.indexOf(">", i);
                                curStartIndex = i + 1;
                                j = tags.length;
                            } else if (s.indexOf("</" + tags[j] + ">", i) == i) {
                                switch (j) {
                                    // Clears every style, underline included, and ends the row.
                                    // With no open row and wordCounter at 0, the decrement cancels
                                    // the increment below, so no row index is spent.
                                    case 1: // </p>
                                        layoutFlag = 1;
                                        fontFlag = 8;
                                        curNormalColor = normalColor;
                                        curAltColor = alternateColor;
                                        underlined = false;
                                        if (rowSegments == null) {
                                            if (wordCounter >= 1) {
                                                rowSegments = new String[wordCounter - 1];
                                            } else {
                                                lineCounter--;
                                            }
                                        } else {
                                            newLines[lineCounter] = rowSegments;
                                            newNormalColors[lineCounter] = rowNormalColors;
                                            newAltColors[lineCounter] = rowAltColors;
                                            newFlags[lineCounter] = rowFlags;
                                            rowSegments = null;
                                        }
                                        lineCounter++;
                                        lineLen = 0;
                                        wordCounter = 1;
                                        break;
                                    case 2: // </b>
                                        fontFlag = 8;
                                        wordCounter++;
                                        break;
                                    case 3: // </c>
                                        curNormalColor = normalColor;
                                        curAltColor = alternateColor;
                                        wordCounter++;
                                        break;
                                    case 4: // </u>
                                        underlined = false;
                                        wordCounter++;
                                        break;
                                    case 5: // </e>
                                        escaped = false;
                                        wordCounter++;
                                        break;
                                    case 6: // </i>
                                        fontFlag = 8;
                                        wordCounter++;
                                        break;
                                    default:
                                        break;
                                }
                                // Moves i to the closing tag's '>', found from curStartIndex as
                                // the tag's start plus the tag name length plus two. Example:
                                // "</b>" at index 10 gives 10 + 1 + 2 = 13.
                                i = s.indexOf("</" + tags[j] + ">", curStartIndex) + tags[j].length() + 2;
                                curStartIndex = i + 1;
                            }
                        }
                    }
                    makeNewLine = false;
                } else {
                    // Only the index where a word starts runs the scan, unless the previous word
                    // ended at a space; every other character is skipped here.
                    if((curStartIndex != i && continued == false)||!(s.indexOf("<", curStartIndex) >= 0 || i < s.length())) {continue;}
                    // The measuring font follows the bold, italic or body style; underline does
                    // not change it.
                    switch (fontFlag) {
                        case 8:
                            handler.setFont(g, GameMidlet.bodyFont);
                            break;
                        case 16:
                            handler.setFont(g, GameMidlet.boldFont);
                            break;
                        case 64:
                            handler.setFont(g, GameMidlet.italicFont);
                            break;
                    }
                    int wordEnd = 0;
                    if (continued == true) {
                        curStartIndex = ++i;
                        continued = false;
                        joinWord = true;
                    }
                    // Finds the word's end: a space (which also sets continued), "</e>" while
                    // escaped, '<' while not escaped, or the end of s. Setting pos to s.length()
                    // stops the loop after this pass.
                    for(int pos = i; pos <= s.length(); pos++) {
                        if (pos == s.length()) {
                            wordEnd = pos;
                        } else {
                            if (s.charAt(pos) == ' ') {
                                wordEnd = pos;
                                continued = true;
                                pos = s.length();
                            } else if ((s.indexOf("</" + tags[5] + ">", pos) == pos) && (escaped == true)) {
                                wordEnd = pos;
                                pos = s.length();
                            } else if (s.charAt(pos) == '<' && escaped == false) {
                                wordEnd = pos;
                                pos = s.length();
                            }
                        }
                    }
                    // Measured with a leading space, as if it followed another word, even when it
                    // would start the row.
                    int wordWidth = handler.stringWidth(" " + s.substring(curStartIndex, wordEnd));
                    if (wordWidth + lineLen >= lineWidth) {
                        // A word too wide for an empty row is cut. The cut grows until the piece
                        // plus "-" reaches lineWidth, then drops back two characters. Example: if
                        // 10 characters plus "-" first reach the width, the row gets 8 characters
                        // and "-", and scanning resumes at the ninth.
                        if ((wordCounter == 1) && (pendingText.equals(""))) {
                            int cutCounter = curStartIndex;
                            if (indentLine == 1) {
                                while (handler.stringWidth("   " + s.substring(curStartIndex, cutCounter) + "-") < lineWidth) {
                                    cutCounter++;
                                }
                                pendingText = "   " + s.substring(curStartIndex, cutCounter - 2) + "-";
                                indentLine = 0;
                            } else {
                                while (handler.stringWidth(s.substring(curStartIndex, cutCounter) + "-") < lineWidth) {
                                    cutCounter++;
                                }
                                pendingText = s.substring(curStartIndex, cutCounter - 2) + "-";
                            }
                            curStartIndex = cutCounter - 2;
                        }
                        // The pending text is added to the open row, or becomes the only segment
                        // of a new row; that row is committed on the next pass.
                        if (rowSegments != null) {
                            String[] oldSegments = rowSegments;
                            int[] oldNormalColors = rowNormalColors;
                            int[] oldAltColors = rowAltColors;
                            int[] oldFlags = rowFlags;
                            try {
                                rowSegments = new String[oldSegments.length + 1];
                                rowNormalColors = new int[oldSegments.length + 1];
                                rowAltColors = new int[oldSegments.length + 1];
                                rowFlags = new int[oldSegments.length + 1];
                            } catch(Exception e) {
                                rowSegments = new String[1];
                                rowNormalColors = new int[1];
                                rowAltColors = new int[1];
                                rowFlags = new int[1];
                            }
                            for(int a = 0; a < rowSegments.length-1; a++) {
                                rowSegments[a] = oldSegments[a];
                                rowNormalColors[a] = oldNormalColors[a];
                                rowAltColors[a] = oldAltColors[a];
                                rowFlags[a] = oldFlags[a];
                            }
                            rowSegments[wordCounter-1] = pendingText;
                            rowNormalColors[wordCounter-1] = curNormalColor;
                            rowAltColors[wordCounter-1] = curAltColor;
                            if(underlined == true){
                                rowFlags[wordCounter-1] = layoutFlag | fontFlag | 0x20;
                            } else {
                                rowFlags[wordCounter-1] = layoutFlag | fontFlag;
                            }
                            charsSeen = i - pendingText.length();
                        } else {
                            rowSegments = new String[] {pendingText};
                            rowNormalColors = new int[] {curNormalColor};
                            rowAltColors = new int[] {curAltColor};
                            if (underlined == true) {
                                rowFlags = new int[]{layoutFlag | fontFlag | 0x20};
                            } else rowFlags = new int[]{layoutFlag | fontFlag};
                            charsSeen = i - pendingText.length();
                        }
                        makeNewLine = true;
                        // Moves i back so the loop increments first run the row commit and then
                        // rescan the word at curStartIndex on the new row.
                        i = curStartIndex - 3;
                    } else {
                        // Here joinWord means a previous word is pending: join with one space
                        // unless the row is still empty.
                        if (joinWord == true) {
                            if (lineLen != 0) {
                                pendingText += (" " + s.substring(curStartIndex, wordEnd));
                                lineLen += handler.stringWidth(" " + s.substring(curStartIndex, wordEnd));
                            } else {
                                pendingText += s.substring(curStartIndex, wordEnd);
                                lineLen += handler.stringWidth(s.substring(curStartIndex, wordEnd));
                            }
                        } else if (indentLine == 1) {
                            pendingText = "   " + s.substring(curStartIndex, wordEnd);
                            lineLen += handler.stringWidth("   " + s.substring(curStartIndex, wordEnd));
                            indentLine = 0;
                        } else {
                            // Without a preceding space, the word replaces pendingText as the
                            // start of a new segment.
                            pendingText = s.substring(curStartIndex, wordEnd);
                            lineLen += handler.stringWidth(s.substring(curStartIndex, wordEnd));
                        }
                        // Both indexes stop one short of the word's end, so the loop increment
                        // lands on the space, the '<' or the end of s.
                        curStartIndex = wordEnd - 1;
                        i = wordEnd - 1;
                    }
                    joinWord = false;
                }
            }
            // Text left at the end becomes the last segment, and the open row is stored at
            // lineCounter.
            if(!(pendingText.equals(""))) {
                String[] oldSegments = rowSegments;
                int[] oldNormalColors = rowNormalColors;
                int[] oldAltColors = rowAltColors;
                int[] oldFlags = rowFlags;
                try {
                    rowSegments = new String[oldSegments.length + 1];
                    rowNormalColors = new int[oldSegments.length + 1];
                    rowAltColors = new int[oldSegments.length + 1];
                    rowFlags = new int[oldSegments.length + 1];
                } catch(Exception e) {
                    rowSegments = new String[1];
                    rowNormalColors = new int[1];
                    rowAltColors = new int[1];
                    rowFlags = new int[1];
                }
                for(int a = 0; a < rowSegments.length-1; a++) {
                    rowSegments[a] = oldSegments[a];
                    rowNormalColors[a] = oldNormalColors[a];
                    rowAltColors[a] = oldAltColors[a];
                    rowFlags[a] = oldFlags[a];
                }
                rowSegments[wordCounter-1] = pendingText;
                rowNormalColors[wordCounter-1] = curNormalColor;
                rowAltColors[wordCounter-1] = curAltColor;
                if(underlined == true){
                    rowFlags[wordCounter-1] = layoutFlag | fontFlag | 0x20;
                } else {
                    rowFlags[wordCounter-1] = layoutFlag | fontFlag;
                }
            }
            newLines[lineCounter] = rowSegments;
            newNormalColors[lineCounter] = rowNormalColors;
            newAltColors[lineCounter] = rowAltColors;
            newFlags[lineCounter] = rowFlags;
            // The slot's four arrays are replaced together, so drawing sees rows, colors and flags
            // from the same layout.
            lines[cacheSlot] = null;
            normalColors[cacheSlot] = null;
            alternateColors[cacheSlot] = null;
            flags[cacheSlot] = null;
            lines[cacheSlot] = newLines;
            normalColors[cacheSlot] = newNormalColors;
            alternateColors[cacheSlot] = newAltColors;
            flags[cacheSlot] = newFlags;
            // Until here lineCounter is an index; it becomes a count only when a row was still
            // open.
            if (rowSegments != null) {
                lineCounter++;
            }
        } catch (Exception e) {
            // the predicted line count was too small: continue with larger arrays
            lineCounter = recursiveStoreLines(g, handler, s, lineWidth, charsSeen, cacheSlot, normalColor, alternateColor, newLines, newNormalColors, newAltColors, newFlags);
        }
        return lineCounter;
    }
    
    /**
     * A "0x" prefix is read as hex; anything else as a decimal index into colorTable. Any failure
     * (not a number, index out of range, "0X" in capitals) falls through to a case-insensitive
     * match in ColorNames, where the last match wins; no match returns fallback. Example:
     * "0xFF8000" gives 0xFF8000.
     */
    private static int parseColorValue(String c, int fallback) {
        try {
            int r;
            if (c.startsWith("0x")) {
                r = Integer.parseInt(c.substring(2), 16);
            } else {
                // colorTable starts empty, so a decimal value reaches the name lookup unless
                // colorTable has been assigned.
                r = colorTable[Integer.parseInt(c)];
            }
            return r;
        } catch (Exception e) {
            int r = fallback;
            for (int i = 0; i < ColorNames.names.length; i++) {
                if (c.toUpperCase().equals(ColorNames.names[i].toUpperCase())) {
                    r = ColorNames.values[i];
                }
            }
            return r;
        }
    }
    
    /**
     * Draws s with its tags applied, using cached rows. areaWidth is treated as the full width:
     * rows wrap at areaWidth minus both paddings. focused true draws normal colors, false draws
     * alternate ones. Returns the row count.
     */
    public static int drawCachedString(Graphics g, FontPainter handler, String s, int x, int y, int areaWidth, int topPadding, int colorA, int colorB, boolean focused) {
        // A null string draws nothing and reports no rows.
        if (s == null) return 0;
        int rowCount = 0;
        // x is shifted by verticalPadding, the width loses both paddings, and y is shifted by
        // topPadding.
        int rowY = y + topPadding;
        int rowLeft = x + GameMidlet.verticalPadding;
        int wrapWidth = areaWidth - GameMidlet.horizontalPadding - GameMidlet.verticalPadding;
        // Stays -1 until a hit, a free slot or a replacement is chosen.
        int cacheSlot = -1;
        long oldestTime;
        oldestTime = System.currentTimeMillis();
        // One pass both looks for a hit and tracks the least recently used slot. Slots fill from
        // index 0 and are never cleared here, so a free slot only follows filled ones and is
        // claimed on sight.
        for(int a = 0; a < cacheStrings.length; a++) {
            if(cacheStrings[a] != null) {
                // The key compares the untrimmed string, the wrap width and both colors.
                if((cacheStrings[a].equals(s)) && (cacheWidths[a] == wrapWidth) && (cacheColors[a][0] == colorA) && (cacheColors[a][1] == colorB)) {
                    cacheSlot = a;
                    cacheTimes[cacheSlot] = System.currentTimeMillis();
                    // Setting a to the length also keeps the end-of-scan checks below from firing,
                    // so a hit runs no layout.
                    a = cacheStrings.length;
                    if(cacheLoaded[cacheSlot]) {
                        // The row array may end in null rows, so the count is the index of the
                        // last non-null row plus one.
                        for (int b = lines[cacheSlot].length - 1; b >= 0; b--) {
                            if (lines[cacheSlot][b] != null) {
                                rowCount = b + 1;
                                b = 0;
                            }
                        }
                    } else {
                        // A slot whose layout never completed reports one row, and the draw below
                        // is skipped.
                        rowCount = 1;
                    }
                } else {
                    // oldestTime starts at now, so only slots used before this call are candidates;
                    // if none is older, slot 0 is reused.
                    if(oldestTime > cacheTimes[a]) {
                        oldestTime = cacheTimes[a];
                        cacheSlot = a;
                    }
                }
                if ((a == cacheStrings.length - 1) && (cacheSlot < 0)) {
                    cacheSlot = 0;
                }
                // On the last index with no hit, the chosen slot gets the new key and a fresh
                // layout. The key keeps the untrimmed string, while the layout uses the trimmed
                // one.
                if ((cacheStrings.length == a+1) && (cacheSlot >= 0)) { 
                    cacheWidths[cacheSlot] = wrapWidth;
                    cacheStrings[cacheSlot] = s;
                    cacheColors[cacheSlot][0] = colorA;
                    cacheColors[cacheSlot][1] = colorB;
                    s = s.trim();
                    cacheTimes[cacheSlot] = System.currentTimeMillis();
                    // Cleared during the layout and set again only if storeLines returns normally.
                    cacheLoaded[cacheSlot] = false;
                    rowCount = storeLines(g, handler, s, wrapWidth, cacheSlot, colorA, colorB);
                    cacheLoaded[cacheSlot] = true;
                }
            } else {
                // A free slot is claimed at once, and the scan ends.
                cacheSlot = a;
                cacheWidths[cacheSlot] = wrapWidth;
                cacheStrings[cacheSlot] = s;
                cacheColors[cacheSlot][0] = colorA;
                cacheColors[cacheSlot][1] = colorB;
                s = s.trim();
                cacheTimes[cacheSlot] = System.currentTimeMillis();
                cacheLoaded[cacheSlot] = false;
                rowCount = storeLines(g, handler, s, wrapWidth, cacheSlot, colorA, colorB);
                cacheLoaded[cacheSlot] = true;
                a = cacheStrings.length;
            }
        }
        if(cacheLoaded[cacheSlot]) {
            for (int b = 0; b < lines[cacheSlot].length; b++) {
                // Rows from screenHeight down are not drawn, and rowY stops advancing once past
                // that edge.
                if (rowY < GameMidlet.screenHeight) {
                    cacheTimes[cacheSlot] = System.currentTimeMillis();
                    if (lines[cacheSlot][b] != null) {
                        int rowWidth = 0;
                        int rowAlign;
                        int segmentX;
                        // Rows without flag arrays are skipped without moving rowY.
                        if (flags == null) continue;
                        if (flags[cacheSlot] == null) continue;
                        if (flags[cacheSlot][b] == null) continue;
                        // layout flag: 2 right, 4 centered, otherwise left
                        if ((flags[cacheSlot][b][0] & 2) == 2) {
                            segmentX = -rowLeft;
                            rowAlign = 2;
                        } else if ((flags[cacheSlot][b][0] & 4) == 4) {
                            // The centering width uses the bold or body font only, so italic and
                            // underline segments are measured in body. Example: width 200 and
                            // segments totalling 80 start at rowLeft + 60.
                            for (int j = 0; j < lines[cacheSlot][b].length; j++) {
                                if ((flags[cacheSlot][b][j] & 0x10) == 16) {
                                    handler.setFont(g, GameMidlet.boldFont);
                                } else {
                                    handler.setFont(g, GameMidlet.bodyFont);
                                }
                                rowWidth = rowWidth + handler.stringWidth(lines[cacheSlot][b][j]);
                            }
                            segmentX = rowLeft + (wrapWidth / 2 - rowWidth / 2);
                            rowAlign = 4;
                        } else {
                            segmentX = rowLeft;
                            rowAlign = 1;
                        }
                        // Right-aligned rows are drawn last segment first, each anchored at its
                        // right edge, and segmentX grows by each width to move left. The first right
                        // edge is wrapWidth + rowLeft, since segmentX starts at -rowLeft.
                        for (int i = 0; i < lines[cacheSlot][b].length; i++) {
                            int l = 0;
                            if (rowAlign == 2) {
                                l = lines[cacheSlot][b].length - 1 - i;
                            } else {
                                l = i;
                            }
                            // focused true selects the normal colors, false the alternate ones.
                            if (focused) {
                                g.setColor(normalColors[cacheSlot][b][l]);
                            } else {
                                g.setColor(alternateColors[cacheSlot][b][l]);
                            }
                            // Bold and underline combine into one font, and italic then replaces
                            // whichever font was chosen, so an italic underlined segment draws in
                            // italicFont.
                            if ((flags[cacheSlot][b][l] & 0x10) == 16) {
                                if ((flags[cacheSlot][b][l] & 0x20) == 32) {
                                    handler.setFont(g, GameMidlet.boldUnderlineFont);
                                } else {
                                    handler.setFont(g, GameMidlet.boldFont);
                                }
                            } else if ((flags[cacheSlot][b][l] & 0x20) == 32) {
                                handler.setFont(g, GameMidlet.underlineFont);
                            } else {
                                handler.setFont(g, GameMidlet.bodyFont);
                            }
                            if ((flags[cacheSlot][b][l] & 0x40) == 64) {
                                handler.setFont(g, GameMidlet.italicFont);
                            }
                            if (rowAlign == 2) {
                                GameMidlet.drawTextLine(g, handler, lines[cacheSlot][b][lines[cacheSlot][b].length - 1 - i], wrapWidth - segmentX, rowY, Graphics.TOP | Graphics.RIGHT, g.getColor(), handler.getHeight(), handler.getStyle());
                                segmentX += handler.stringWidth(lines[cacheSlot][b][lines[cacheSlot][b].length - 1 - i]);
                            } else {
                                GameMidlet.drawTextLine(g, handler, lines[cacheSlot][b][i], segmentX, rowY, Graphics.TOP | Graphics.LEFT, g.getColor(), handler.getTextHeight(), handler.getStyle());
                                segmentX += handler.stringWidth(lines[cacheSlot][b][i]);
                            }
                        }
                    }
                    // Row spacing uses the height of the font set last, usually that of the row's
                    // last segment; null rows still take up this space.
                    rowY = rowY + handler.getHeight();
                }
            }
            // The count is the layout's row count, not the number of rows drawn above the screen
            // edge.
            return rowCount;
        } else {
            return rowCount;
        }
    }
    
    /**
     * Decimal values in c tags index this table; it starts empty and, being public, may be
     * replaced from outside.
     */
    public static int[] colorTable = new int[0];

}
