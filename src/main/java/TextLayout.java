import javax.microedition.lcdui.Graphics;

public final class TextLayout {
    /**
     * Read only by initCache; changing it afterwards does not resize the arrays.
     */
    public static int MAX_CACHE = 6;
    
    /**
     * Parallel per-slot arrays: lines[slot][row][segment], with matching color and flag entries,
     * one slot per cached string.
     */
    private static String[][][] lines = null;
    private static int[][][] normalColors = null;
    private static int[][][] alternateColors = null;
    private static int[][][] flags = null;
    private static int[] cacheDepths = null;
    private static String[] cacheStrings = null;
    private static int[][] cacheColors = null;
    private static boolean[] cacheLoaded = null;
    private static long[] cacheTimes = null;
    
    /**
     * Must run before drawCachedString, which reads cacheStrings directly; calling it again
     * forgets every cached layout.
     */
    public static void initCache() {
        lines = new String[MAX_CACHE][][];
        normalColors = new int[MAX_CACHE][][];
        alternateColors = new int[MAX_CACHE][][];
        flags = new int[MAX_CACHE][][];
        
        cacheDepths = new int[MAX_CACHE];
        cacheStrings = new String[MAX_CACHE];
        // Both colors of each slot are part of its cache key.
        cacheColors = new int[MAX_CACHE][2];
        cacheLoaded = new boolean[MAX_CACHE];
        cacheTimes = new long[MAX_CACHE];
    }
    
    /**
     * Starts a fresh layout at the first character with no earlier rows.
     */
    private static int storeLines(Graphics g, FontPainter handler, String s, int lineWidth, int cacheDepth, int normalColor, int alternateColor) {
        return recursiveStoreLines(g, handler, s, lineWidth, 0, cacheDepth, normalColor, alternateColor, null, null, null, null);
    }
    
    /**
     * Lays out s from index charsSeen into rows of segments and stores them in slot cacheDepth.
     * Any exception in the body, including running past the guessed row count, restarts from the
     * last recorded charsSeen with the rows already stored copied ahead. Returns the number of
     * rows.
     */
    private static int recursiveStoreLines(Graphics g, FontPainter handler, String s, int lineWidth, int charsSeen, int cacheDepth, int normalColor, int alternateColor, String[][] prevLines, int[][] prevNormalColors, int[][] prevAltColors, int[][] prevFlags) {
        // Order matters: tags match by the prefix "<" plus name, so "br" must be tested before "b"
        // or "<br>" would be read as bold. Index j also selects the switch case below, and tags[5]
        // is the escape tag referred to by index elsewhere.
        String[] tags = new String[] {"br", "p", "b", "c", "u", "e", "i"};
        int lineCounter = 0;
        int wordCounter = 1;
        int curStartIndex = 0;
        int indentLine = 0;
        boolean continued = false;
        boolean makeNewLine = false;
        boolean stringHasTags = false;
        boolean dontParseMe = false;
        boolean derVormeinerBin = false;
        int lineLen = 0;
        int curNormalColor = normalColor;
        int curAltColor = alternateColor;
        // font flag: 8 body, 16 bold, 64 italic; 0x20 marks underline
        int dasFontIchBin = 8;
        // layout flag: 1 left, 2 right, 4 centered
        int dasLayoutIchBin = 1;
        String lineIsAbout = "";
        String whatYouMustContain[] = null;
        int[] IWillBeYourColor = null;
        int[] SynonymWithColor = null;
        int[] YouShouldPickThisFlag = null;
        handler.setFont(g, GameMidlet.boldFont);
        // Capacity guess: remaining characters divided by how many bold "Q" fit in lineWidth, plus
        // 10. Example: 200 characters left, lineWidth 120 and "Q" 8 wide give 200 / 15 + 10 = 23
        // rows. lineWidth must be at least the width of "Q", since a narrower one makes the
        // divisor zero and this runs before the try.
        int sumOfAllPredictedLines = (s.length() - charsSeen) / (lineWidth / handler.stringWidth("Q")) + 10;
        String[][] judgementDay = null;
        int[][] waitingForReturn = null;
        int[][] whiteRifleSCARL = null;
        int[][] yorknewJork = null;
        // A retry appends after every row of the previous arrays, so lineCounter resumes at
        // prevLines.length, empty rows included.
        if (prevLines == null || prevNormalColors == null || prevAltColors == null || prevFlags == null) {
            judgementDay = new String[sumOfAllPredictedLines][];
            waitingForReturn = new int[sumOfAllPredictedLines][];
            whiteRifleSCARL = new int[sumOfAllPredictedLines][];
            yorknewJork = new int[sumOfAllPredictedLines][];
        } else {
            judgementDay = new String[sumOfAllPredictedLines + prevLines.length][];
            waitingForReturn = new int[sumOfAllPredictedLines + prevLines.length][];
            whiteRifleSCARL = new int[sumOfAllPredictedLines + prevLines.length][];
            yorknewJork = new int[sumOfAllPredictedLines + prevLines.length][];
            lineCounter = prevLines.length;
            System.arraycopy(prevLines, 0, judgementDay, 0, prevLines.length);
            System.arraycopy(prevNormalColors, 0, waitingForReturn, 0, prevLines.length);
            System.arraycopy(prevAltColors, 0, whiteRifleSCARL, 0, prevLines.length);
            System.arraycopy(prevFlags, 0, yorknewJork, 0, prevLines.length);
        }
        try {
            for(int i = charsSeen; i < s.length(); i++) {
                if((s.indexOf("</" + tags[5] + ">", i) == i) && (dontParseMe == true )) {
                    dontParseMe = false;
                }
                if((s.charAt(i) == '<' && dontParseMe == false) || (makeNewLine == true)) {
                    if(!(lineIsAbout.equals("")) || (makeNewLine == true)) {
                        if(makeNewLine == false) {
                            String[] fWith = whatYouMustContain;
                            int[] fColor = IWillBeYourColor;
                            int[] sIndex = SynonymWithColor;
                            int[] fIndex = YouShouldPickThisFlag;
                            try {
                                // The first segment of a row finds the arrays null; the exception
                                // from fWith.length lands here and starts them at one element.
                                // Later segments grow all four arrays by one and copy the old
                                // entries.
                                whatYouMustContain = new String[fWith.length + 1];
                                IWillBeYourColor = new int[fWith.length + 1];
                                SynonymWithColor = new int[fWith.length + 1];
                                YouShouldPickThisFlag = new int[fWith.length + 1];
                            } catch(Exception e) {
                                whatYouMustContain = new String[1];
                                IWillBeYourColor = new int[1];
                                SynonymWithColor = new int[1];
                                YouShouldPickThisFlag = new int[1];
                            }
                            for(int a = 0; a < whatYouMustContain.length-1; a++) {
                                whatYouMustContain[a] = fWith[a];
                                IWillBeYourColor[a] = fColor[a];
                                SynonymWithColor[a] = sIndex[a];
                                YouShouldPickThisFlag[a] = fIndex[a];
                            }
                            whatYouMustContain[wordCounter-1] = lineIsAbout;
                            IWillBeYourColor[wordCounter-1] = curNormalColor;
                            SynonymWithColor[wordCounter-1] = curAltColor;
                            if(derVormeinerBin == true){
                                // Layout (1, 2, 4), font (8, 16, 64) and underline (0x20) bits
                                // never overlap, so drawCachedString can test each with a mask.
                                YouShouldPickThisFlag[wordCounter-1] = dasLayoutIchBin | dasFontIchBin | 0x20;
                            } else {
                                YouShouldPickThisFlag[wordCounter-1] = dasLayoutIchBin | dasFontIchBin;
                            }
                            // Records where this segment's text began, so a retry after an
                            // exception resumes there rather than from the start of s.
                            charsSeen = i - lineIsAbout.length();
                        } else {
                            // makeNewLine was set by an overflowing word: commit the current row
                            // and begin an empty one.
                            judgementDay[lineCounter] = whatYouMustContain;
                            waitingForReturn[lineCounter] = IWillBeYourColor;
                            whiteRifleSCARL[lineCounter] = SynonymWithColor;
                            yorknewJork[lineCounter] = YouShouldPickThisFlag;
                            whatYouMustContain = null;
                            lineLen = 0;
                            lineCounter++;
                            wordCounter = 1;
                        }
                        lineIsAbout = "";
                    } else {
                        // A tag with no pending text before it undoes the increment the previous
                        // tag made, so back-to-back tags share one segment slot. Example: "<b><c
                        // red>word" leaves wordCounter at 1 and stores "word" at index 0.
                        wordCounter--;
                    }
                    if (makeNewLine == false) {
                        for(int j = 0; j < tags.length; j++) {
                            // Only all-lowercase or all-uppercase tag names match.
                            if((s.indexOf("<" + tags[j], i) == i) || (s.indexOf("<" + tags[j].toUpperCase(), i) == i)) {
                                if (s.indexOf(">", i) < 0) {
                                    // A tag without its closing '>' ends the text there.
                                    i = s.length();
                                    break;
                                }
                                switch (j) {
                                    case 0: // <br>
                                        if (whatYouMustContain != null) {
                                            judgementDay[lineCounter] = whatYouMustContain;
                                            waitingForReturn[lineCounter] = IWillBeYourColor;
                                            whiteRifleSCARL[lineCounter] = SynonymWithColor;
                                            yorknewJork[lineCounter] = YouShouldPickThisFlag;
                                            whatYouMustContain = null;
                                        }
                                        wordCounter = 1;
                                        lineLen = 0;
                                        lineCounter++;
                                        break;
                                    case 1: // <p>
                                        // The attribute text between "<p" and the first ">" is
                                        // searched for plain substrings: "right" wins over
                                        // "center", and "true" turns on a three-space indent for
                                        // the next word placed.
                                        if (s.substring(i + 2, s.indexOf(">", i)).indexOf("right") >= 0) {
                                            dasLayoutIchBin = 2;
                                        } else if (s.substring(i + 2, s.indexOf(">", i)).indexOf("center") >= 0) {
                                            dasLayoutIchBin = 4;
                                        } else {
                                            dasLayoutIchBin = 1;
                                        }
                                        if (s.substring(i + 2, s.indexOf(">", i)).indexOf("true") >= 0) {
                                            indentLine = 1;
                                        }
                                        // A new paragraph returns font and colors to the defaults
                                        // passed in.
                                        dasFontIchBin = 8;
                                        curNormalColor = normalColor;
                                        curAltColor = alternateColor;
                                        if (whatYouMustContain == null) {
                                            whatYouMustContain = new String[wordCounter];
                                        } else {
                                            judgementDay[lineCounter] = whatYouMustContain;
                                            waitingForReturn[lineCounter] = IWillBeYourColor;
                                            whiteRifleSCARL[lineCounter] = SynonymWithColor;
                                            yorknewJork[lineCounter] = YouShouldPickThisFlag;
                                            whatYouMustContain = null;
                                        }
                                        // At position 0, or when nothing was stored at this index,
                                        // the row index stays put so no blank row is added.
                                        if ((i > 0) && (judgementDay[lineCounter] != null)) {
                                            lineCounter++;
                                        }
                                        lineLen = 0;
                                        wordCounter = 1;
                                        break;
                                    case 2: // <b>
                                        dasFontIchBin = 16;
                                        wordCounter++;
                                        break;
                                    case 3: // <c>
                                        // A comma inside the tag gives separate normal and
                                        // alternate colors; without one, both get the same value.
                                        // The value starts three characters in, after "<c" and one
                                        // separator. Example: "<c red,0x00FF00>" gives "red" and
                                        // "0x00FF00".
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
                                        derVormeinerBin = true;
                                        wordCounter++;
                                        break;
                                    case 5: // <e>
                                        wordCounter++;
                                        dontParseMe = true;
                                        break;
                                    case 6: // <i>
                                        dasFontIchBin = 64;
                                        wordCounter++;
                                        break;
                                    default:
                                        break;
                                }
                                // Skip to the closing '>' (the loop's i++ moves past it); setting
                                // j to tags.length stops testing further tags at this position.
                                i = s.indexOf(">", i);
                                curStartIndex = i + 1;
                                j = tags.length;
                            } else if (s.indexOf("</" + tags[j] + ">", i) == i) {
                                switch (j) {
                                    case 1: // </p>
                                        dasLayoutIchBin = 1;
                                        dasFontIchBin = 8;
                                        curNormalColor = normalColor;
                                        curAltColor = alternateColor;
                                        derVormeinerBin = false;
                                        // </p> with no row in progress allocates an empty row when
                                        // wordCounter allows it, otherwise steps back so the
                                        // increment below leaves no gap.
                                        if (whatYouMustContain == null) {
                                            if (wordCounter >= 1) {
                                                whatYouMustContain = new String[wordCounter - 1];
                                            } else {
                                                lineCounter--;
                                            }
                                        } else {
                                            judgementDay[lineCounter] = whatYouMustContain;
                                            waitingForReturn[lineCounter] = IWillBeYourColor;
                                            whiteRifleSCARL[lineCounter] = SynonymWithColor;
                                            yorknewJork[lineCounter] = YouShouldPickThisFlag;
                                            whatYouMustContain = null;
                                        }
                                        lineCounter++;
                                        lineLen = 0;
                                        wordCounter = 1;
                                        break;
                                    case 2: // </b>
                                        dasFontIchBin = 8;
                                        wordCounter++;
                                        break;
                                    case 3: // </c>
                                        curNormalColor = normalColor;
                                        curAltColor = alternateColor;
                                        wordCounter++;
                                        break;
                                    case 4: // </u>
                                        derVormeinerBin = false;
                                        wordCounter++;
                                        break;
                                    case 5: // </e>
                                        dontParseMe = false;
                                        wordCounter++;
                                        break;
                                    case 6: // </i>
                                        dasFontIchBin = 8;
                                        wordCounter++;
                                        break;
                                    default:
                                        break;
                                }
                                // Leaves i on the '>' of the closing tag. Example: "</b>" found at
                                // 10 gives 10 + 1 + 2 = 13. The search starts at curStartIndex,
                                // not at i.
                                i = s.indexOf("</" + tags[j] + ">", curStartIndex) + tags[j].length() + 2;
                                curStartIndex = i + 1;
                            }
                        }
                    }
                    makeNewLine = false;
                } else {
                    // Outside tags, work happens only at the start of a word (curStartIndex) or
                    // just after a space that ended the previous word; every other character is
                    // skipped.
                    if((curStartIndex != i && continued == false)||!(s.indexOf("<", curStartIndex) >= 0 || i < s.length())) {continue;}
                    // Words are measured in the current font; underline does not change the
                    // measuring font.
                    switch (dasFontIchBin) {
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
                    int newW = 0;
                    // The previous word ended on a space: step over it, and let this word be
                    // appended to the pending text instead of replacing it.
                    if (continued == true) {
                        curStartIndex = ++i;
                        continued = false;
                        stringHasTags = true;
                    }
                    // Find the exclusive end of the word: the next space, the next '<' outside an
                    // escape, the next "</e>" inside one, or the end of s. Only a space sets
                    // continued.
                    for(int whereAreTheFrenchTiananmins = i; whereAreTheFrenchTiananmins <= s.length(); whereAreTheFrenchTiananmins++) {
                        if (whereAreTheFrenchTiananmins == s.length()) {
                            newW = whereAreTheFrenchTiananmins;
                        } else {
                            if (s.charAt(whereAreTheFrenchTiananmins) == ' ') {
                                newW = whereAreTheFrenchTiananmins;
                                continued = true;
                                whereAreTheFrenchTiananmins = s.length();
                            } else if ((s.indexOf("</" + tags[5] + ">", whereAreTheFrenchTiananmins) == whereAreTheFrenchTiananmins) && (dontParseMe == true)) {
                                newW = whereAreTheFrenchTiananmins;
                                whereAreTheFrenchTiananmins = s.length();
                            } else if (s.charAt(whereAreTheFrenchTiananmins) == '<' && dontParseMe == false) {
                                newW = whereAreTheFrenchTiananmins;
                                whereAreTheFrenchTiananmins = s.length();
                            }
                        }
                    }
                    int buildingI = handler.stringWidth(" " + s.substring(curStartIndex, newW));
                    // Width is measured with a leading space, and reaching exactly lineWidth
                    // counts as not fitting.
                    if (buildingI + lineLen >= lineWidth) {
                        // A word that does not fit on an empty row is hyphenated: cutCounter grows
                        // until the piece plus "-" reaches lineWidth, then backs off two
                        // characters. Example: if the width is reached at start + 8, six
                        // characters plus "-" go on this row and the rest starts at start + 6.
                        if ((wordCounter == 1) && (lineIsAbout.equals(""))) {
                            int cutCounter = curStartIndex;
                            if (indentLine == 1) {
                                while (handler.stringWidth("   " + s.substring(curStartIndex, cutCounter) + "-") < lineWidth) {
                                    cutCounter++;
                                }
                                lineIsAbout = "   " + s.substring(curStartIndex, cutCounter - 2) + "-";
                                indentLine = 0;
                            } else {
                                while (handler.stringWidth(s.substring(curStartIndex, cutCounter) + "-") < lineWidth) {
                                    cutCounter++;
                                }
                                lineIsAbout = s.substring(curStartIndex, cutCounter - 2) + "-";
                            }
                            curStartIndex = cutCounter - 2;
                        }
                        // Store the pending text as the row's last segment before breaking.
                        if (whatYouMustContain != null) {
                            String[] fWith = whatYouMustContain;
                            int[] fColor = IWillBeYourColor;
                            int[] sIndex = SynonymWithColor;
                            int[] fIndex = YouShouldPickThisFlag;
                            try {
                                whatYouMustContain = new String[fWith.length + 1];
                                IWillBeYourColor = new int[fWith.length + 1];
                                SynonymWithColor = new int[fWith.length + 1];
                                YouShouldPickThisFlag = new int[fWith.length + 1];
                            } catch(Exception e) {
                                whatYouMustContain = new String[1];
                                IWillBeYourColor = new int[1];
                                SynonymWithColor = new int[1];
                                YouShouldPickThisFlag = new int[1];
                            }
                            for(int a = 0; a < whatYouMustContain.length-1; a++) {
                                whatYouMustContain[a] = fWith[a];
                                IWillBeYourColor[a] = fColor[a];
                                SynonymWithColor[a] = sIndex[a];
                                YouShouldPickThisFlag[a] = fIndex[a];
                            }
                            whatYouMustContain[wordCounter-1] = lineIsAbout;
                            IWillBeYourColor[wordCounter-1] = curNormalColor;
                            SynonymWithColor[wordCounter-1] = curAltColor;
                            if(derVormeinerBin == true){
                                YouShouldPickThisFlag[wordCounter-1] = dasLayoutIchBin | dasFontIchBin | 0x20;
                            } else {
                                YouShouldPickThisFlag[wordCounter-1] = dasLayoutIchBin | dasFontIchBin;
                            }
                            charsSeen = i - lineIsAbout.length();
                        } else {
                            whatYouMustContain = new String[] {lineIsAbout};
                            IWillBeYourColor = new int[] {curNormalColor};
                            SynonymWithColor = new int[] {curAltColor};
                            if (derVormeinerBin == true) {
                                YouShouldPickThisFlag = new int[]{dasLayoutIchBin | dasFontIchBin | 0x20};
                            } else YouShouldPickThisFlag = new int[]{dasLayoutIchBin | dasFontIchBin};
                            charsSeen = i - lineIsAbout.length();
                        }
                        // Rewind so the next pass, taken because makeNewLine is set, commits the
                        // row, and scanning then reaches curStartIndex again to measure the
                        // carried-over word on the fresh row.
                        makeNewLine = true;
                        i = curStartIndex - 3;
                    } else {
                        // Here stringHasTags means a previous word is pending: join with one space
                        // unless the row is still empty.
                        if (stringHasTags == true) {
                            if (lineLen != 0) {
                                lineIsAbout += (" " + s.substring(curStartIndex, newW));
                                lineLen += handler.stringWidth(" " + s.substring(curStartIndex, newW));
                            } else {
                                lineIsAbout += s.substring(curStartIndex, newW);
                                lineLen += handler.stringWidth(s.substring(curStartIndex, newW));
                            }
                        } else if (indentLine == 1) {
                            // The three-space indent is added once per indenting <p> and counts
                            // toward the width.
                            lineIsAbout = "   " + s.substring(curStartIndex, newW);
                            lineLen += handler.stringWidth("   " + s.substring(curStartIndex, newW));
                            indentLine = 0;
                        } else {
                            lineIsAbout = s.substring(curStartIndex, newW);
                            lineLen += handler.stringWidth(s.substring(curStartIndex, newW));
                        }
                        // Puts i one before the delimiter; the loop's i++ lands on the space, the
                        // '<' or the end of s.
                        curStartIndex = newW - 1;
                        i = newW - 1;
                    }
                    stringHasTags = false;
                }
            }
            // Text left after the last character still has to become a segment.
            if(!(lineIsAbout.equals(""))) {
                String[] fWith = whatYouMustContain;
                int[] fColor = IWillBeYourColor;
                int[] sIndex = SynonymWithColor;
                int[] fIndex = YouShouldPickThisFlag;
                try {
                    whatYouMustContain = new String[fWith.length + 1];
                    IWillBeYourColor = new int[fWith.length + 1];
                    SynonymWithColor = new int[fWith.length + 1];
                    YouShouldPickThisFlag = new int[fWith.length + 1];
                } catch(Exception e) {
                    whatYouMustContain = new String[1];
                    IWillBeYourColor = new int[1];
                    SynonymWithColor = new int[1];
                    YouShouldPickThisFlag = new int[1];
                }
                for(int a = 0; a < whatYouMustContain.length-1; a++) {
                    whatYouMustContain[a] = fWith[a];
                    IWillBeYourColor[a] = fColor[a];
                    SynonymWithColor[a] = sIndex[a];
                    YouShouldPickThisFlag[a] = fIndex[a];
                }
                whatYouMustContain[wordCounter-1] = lineIsAbout;
                IWillBeYourColor[wordCounter-1] = curNormalColor;
                SynonymWithColor[wordCounter-1] = curAltColor;
                if(derVormeinerBin == true){
                    YouShouldPickThisFlag[wordCounter-1] = dasLayoutIchBin | dasFontIchBin | 0x20;
                } else {
                    YouShouldPickThisFlag[wordCounter-1] = dasLayoutIchBin | dasFontIchBin;
                }
            }
            // The row in progress is stored even when null; it is counted below only if it holds
            // something.
            judgementDay[lineCounter] = whatYouMustContain;
            waitingForReturn[lineCounter] = IWillBeYourColor;
            whiteRifleSCARL[lineCounter] = SynonymWithColor;
            yorknewJork[lineCounter] = YouShouldPickThisFlag;
            // The slot's old rows are dropped and replaced as a whole.
            lines[cacheDepth] = null;
            normalColors[cacheDepth] = null;
            alternateColors[cacheDepth] = null;
            flags[cacheDepth] = null;
            lines[cacheDepth] = judgementDay;
            normalColors[cacheDepth] = waitingForReturn;
            alternateColors[cacheDepth] = whiteRifleSCARL;
            flags[cacheDepth] = yorknewJork;
            if (whatYouMustContain != null) {
                lineCounter++;
            }
        } catch (Exception e) {
            // the predicted line count was too small: continue with larger arrays
            lineCounter = recursiveStoreLines(g, handler, s, lineWidth, charsSeen, cacheDepth, normalColor, alternateColor, judgementDay, waitingForReturn, whiteRifleSCARL, yorknewJork);
        }
        return lineCounter;
    }
    
    /**
     * A "0x" prefix is read as hex; anything else as a decimal index into colorTable. Any failure
     * (not a number, index out of range, "0X" in capitals) falls through to a case-insensitive
     * match in ColorNames, where the last match wins; no match returns esToddelt. Example:
     * "0xFF8000" gives 0xFF8000.
     */
    private static int parseColorValue(String c, int esToddelt) {
        try {
            int r;
            if (c.startsWith("0x")) {
                r = Integer.parseInt(c.substring(2), 16);
            } else {
                r = colorTable[Integer.parseInt(c)];
            }
            return r;
        } catch (Exception e) {
            int r = esToddelt;
            for (int i = 0; i < ColorNames.names.length; i++) {
                if (c.toUpperCase().equals(ColorNames.names[i].toUpperCase())) {
                    r = ColorNames.values[i];
                }
            }
            return r;
        }
    }
    
    /**
     * Draws s with its tags applied, using cached rows. cacheDepth is treated as the full width:
     * rows wrap at cacheDepth minus both paddings. clip true draws normal colors, false draws
     * alternate ones. Returns the row count.
     */
    public static int drawCachedString(Graphics g, FontPainter handler, String s, int x, int y, int cacheDepth, int horizontalAnchor, int colorA, int colorB, boolean clip) {
        // null draws nothing and returns 0.
        if (s == null) return 0;
        int idontknow = 0;
        // x is shifted by verticalPadding, the width loses both paddings, and y is shifted by
        // horizontalAnchor.
        int ymin = y + horizontalAnchor;
        int ldud = x + GameMidlet.verticalPadding;
        int dasteuf = cacheDepth - GameMidlet.horizontalPadding - GameMidlet.verticalPadding;
        int whereAreYou = -1;
        long logTime;
        logTime = System.currentTimeMillis();
        // The cache key is s, the wrapping width and both colors. A hit refreshes its time. Empty
        // slots fill in order and nothing here sets a slot back to null, so the first null ends
        // the search; with none empty, the slot with the oldest time is laid out again.
        for(int a = 0; a < cacheStrings.length; a++) {
            if(cacheStrings[a] != null) {
                if((cacheStrings[a].equals(s)) && (cacheDepths[a] == dasteuf) && (cacheColors[a][0] == colorA) && (cacheColors[a][1] == colorB)) {
                    whereAreYou = a;
                    cacheTimes[whereAreYou] = System.currentTimeMillis();
                    // Setting a past the end stops the loop and also keeps the miss handling below
                    // from running for a hit.
                    a = cacheStrings.length;
                    if(cacheLoaded[whereAreYou]) {
                        for (int b = lines[whereAreYou].length - 1; b >= 0; b--) {
                            if (lines[whereAreYou][b] != null) {
                                idontknow = b + 1;
                                b = 0;
                            }
                        }
                    } else {
                        idontknow = 1;
                    }
                } else {
                    // logTime starts at now, so only slots used before this call are candidates;
                    // if none is older, slot 0 is reused.
                    if(logTime > cacheTimes[a]) {
                        logTime = cacheTimes[a];
                        whereAreYou = a;
                    }
                }
                if ((a == cacheStrings.length - 1) && (whereAreYou < 0)) {
                    whereAreYou = 0;
                }
                if ((cacheStrings.length == a+1) && (whereAreYou >= 0)) { 
                    cacheDepths[whereAreYou] = dasteuf;
                    cacheStrings[whereAreYou] = s;
                    cacheColors[whereAreYou][0] = colorA;
                    cacheColors[whereAreYou][1] = colorB;
                    // The key keeps the untrimmed string; only the layout works on the trimmed
                    // copy.
                    s = s.trim();
                    cacheTimes[whereAreYou] = System.currentTimeMillis();
                    // Stays false if layout throws; a later hit on such a slot returns 1 and draws
                    // nothing.
                    cacheLoaded[whereAreYou] = false;
                    idontknow = storeLines(g, handler, s, dasteuf, whereAreYou, colorA, colorB);
                    cacheLoaded[whereAreYou] = true;
                }
            } else {
                whereAreYou = a;
                cacheDepths[whereAreYou] = dasteuf;
                cacheStrings[whereAreYou] = s;
                cacheColors[whereAreYou][0] = colorA;
                cacheColors[whereAreYou][1] = colorB;
                s = s.trim();
                cacheTimes[whereAreYou] = System.currentTimeMillis();
                cacheLoaded[whereAreYou] = false;
                idontknow = storeLines(g, handler, s, dasteuf, whereAreYou, colorA, colorB);
                cacheLoaded[whereAreYou] = true;
                a = cacheStrings.length;
            }
        }
        if(cacheLoaded[whereAreYou]) {
            for (int b = 0; b < lines[whereAreYou].length; b++) {
                // Rows from screenHeight down are not drawn, and ymin stops advancing once past
                // that edge.
                if (ymin < GameMidlet.screenHeight) {
                    cacheTimes[whereAreYou] = System.currentTimeMillis();
                    if (lines[whereAreYou][b] != null) {
                        int m = 0;
                        int k;
                        int kx;
                        if (flags == null) continue;
                        if (flags[whereAreYou] == null) continue;
                        if (flags[whereAreYou][b] == null) continue;
                        // layout flag: 2 right, 4 centered, otherwise left
                        if ((flags[whereAreYou][b][0] & 2) == 2) {
                            kx = -ldud;
                            k = 2;
                        } else if ((flags[whereAreYou][b][0] & 4) == 4) {
                            // The centering width uses the bold or body font only, so italic and
                            // underline segments are measured in body. Example: width 200 and
                            // segments totalling 80 start at ldud + 60.
                            for (int j = 0; j < lines[whereAreYou][b].length; j++) {
                                if ((flags[whereAreYou][b][j] & 0x10) == 16) {
                                    handler.setFont(g, GameMidlet.boldFont);
                                } else {
                                    handler.setFont(g, GameMidlet.bodyFont);
                                }
                                m = m + handler.stringWidth(lines[whereAreYou][b][j]);
                            }
                            kx = ldud + (dasteuf / 2 - m / 2);
                            k = 4;
                        } else {
                            kx = ldud;
                            k = 1;
                        }
                        // Right-aligned rows are drawn last segment first, each anchored at its
                        // right edge, and kx grows by each width to move left. The first right
                        // edge is dasteuf + ldud, since kx starts at -ldud.
                        for (int i = 0; i < lines[whereAreYou][b].length; i++) {
                            int l = 0;
                            if (k == 2) {
                                l = lines[whereAreYou][b].length - 1 - i;
                            } else {
                                l = i;
                            }
                            // clip true selects the normal colors, false the alternate ones.
                            if (clip) {
                                g.setColor(normalColors[whereAreYou][b][l]);
                            } else {
                                g.setColor(alternateColors[whereAreYou][b][l]);
                            }
                            if ((flags[whereAreYou][b][l] & 0x10) == 16) {
                                if ((flags[whereAreYou][b][l] & 0x20) == 32) {
                                    handler.setFont(g, GameMidlet.boldUnderlineFont);
                                } else {
                                    handler.setFont(g, GameMidlet.boldFont);
                                }
                            } else if ((flags[whereAreYou][b][l] & 0x20) == 32) {
                                handler.setFont(g, GameMidlet.underlineFont);
                            } else {
                                handler.setFont(g, GameMidlet.bodyFont);
                            }
                            // Italic replaces whatever bold or underline font was just chosen.
                            if ((flags[whereAreYou][b][l] & 0x40) == 64) {
                                handler.setFont(g, GameMidlet.italicFont);
                            }
                            if (k == 2) {
                                GameMidlet.drawTextLine(g, handler, lines[whereAreYou][b][lines[whereAreYou][b].length - 1 - i], dasteuf - kx, ymin, Graphics.TOP | Graphics.RIGHT, g.getColor(), handler.getHeight(), handler.getStyle());
                                kx += handler.stringWidth(lines[whereAreYou][b][lines[whereAreYou][b].length - 1 - i]);
                            } else {
                                GameMidlet.drawTextLine(g, handler, lines[whereAreYou][b][i], kx, ymin, Graphics.TOP | Graphics.LEFT, g.getColor(), handler.getTextHeight(), handler.getStyle());
                                kx += handler.stringWidth(lines[whereAreYou][b][i]);
                            }
                        }
                    }
                    // Row height comes from the font last set, so rows in different fonts can
                    // differ in height.
                    ymin = ymin + handler.getHeight();
                }
            }
            return idontknow;
        } else {
            return idontknow;
        }
    }
    
    /**
     * Empty unless replaced, so numeric colors fail the index lookup and fall back to names.
     */
    public static int[] colorTable = new int[0];

}
