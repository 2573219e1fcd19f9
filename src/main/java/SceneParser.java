/*
 * Reads plotting command text through one shared StreamTokenizer, turns each PLOT (2D) or PLOT3D
 * (3D) call into SurfaceModel geometries, and then derives display settings from the options it
 * met. load resets state and calls parse, which walks the top level and hands each call to
 * readPrimitives. readPrimitives dispatches on keywords such as POLYGONS, CURVES, POINTS, TEXT,
 * GRID and MESH, uses the static token readers, and registers each finished geometry through
 * addPrimitive. Options inside a primitive go into the per-primitive vectors at slot
 * primitiveCount, which readPrimitiveOption and addPrimitive keep aligned with primitives; global
 * options go into fields that readPrimitives and load read back. Once all primitives are read,
 * readPrimitives names, colors and styles them, load builds the ChartStyle for bounds, scaling,
 * axes and lights, and getModelGroups splits the list into the animation frames recorded during
 * parsing.
 */
import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A reasonably complete parser of a subset of M. If a portion of the file is
 * not understood, the parsing will still continue.
 */

public final class SceneParser extends ModelLoader {
    /**
     * Geometries in the order addPrimitive appended them; index i here is also index i in every
     * per-primitive vector below. load replaces it with an empty vector before each parse.
     */
    public Vector primitives;
    /**
     * Slot i holds one of three things: a Color[] from a COLOR option, a String when that option
     * named a shading keyword such as ZHUE, or null when primitive i had no color. readPrimitives
     * treats each case differently when it colors primitive i.
     */
    public Vector colorsPerPrimitive;
    /**
     * Slot i holds the STYLE word of primitive i, or null, in which case the global style field is
     * used.
     */
    public Vector stylesPerPrimitive;
    /**
     * Slot i holds a Double from a THICKNESS option inside primitive i, or null, in which case the
     * global thickness field is used.
     */
    public Vector thicknessesPerPrimitive;
    /**
     * Filled together with lightPositions by readLight, so entry i of both vectors describes the
     * same LIGHT option.
     */
    public Vector lightColors;
    /**
     * Directions built by sphericalToCartesian, which have length 1 because
     * sin²θ(sin²φ+cos²φ)+cos²θ = 1; each is matched by index with lightColors.
     */
    public Vector lightPositions;

    /**
     * Number of geometries added so far. While a primitive is still being read, this is also the
     * slot index its options are stored under, because addPrimitive increments it only once the
     * geometry is complete.
     */
    public int primitiveCount;
    /**
     * Slot i holds a TITLE option's text, a Grid[k] or Mesh[k] default name set while reading, or
     * null.
     */
    public Vector titlesPerPrimitive;
    /**
     * Global options read by readPrimitives. parse sets shading to XYZ before reading, and a
     * global COLOR option that holds a shading keyword also overwrites it.
     */
    public String title, style, shading, scaling, lightModel;
    /**
     * Two or three labels from readAxesLabels; load shows label i on axis i only when that entry
     * exists and is non-null.
     */
    public String[] axesLabels;
    public String axesStyle;
    /**
     * Two angles in degrees, theta then phi, from ORIENTATION or from the three-value form of
     * PROJECTION; load turns them into the default light direction.
     */
    public double[] orientation;
    /**
     * 1 for ORTHOGONAL, 0.5 for NORMAL, 0 for FISHEYE, or a number given directly. load passes
     * 4*(p-1)^2 on, so 1 gives 0, 0.5 gives 1 and 0 gives 4.
     */
    public double projection;
    /**
     * Global THICKNESS. A primitive's own value overrides it, and only values above zero are ever
     * applied.
     */
    public double thickness = 0.0;
    /**
     * -1 means no TRANSPARENCY option was read; load compares against -1 before using the value on
     * type 33 geometries.
     */
    public double transparency = -1.0;
    /**
     * Set only when a global COLOR option yields exactly one color; it is used for every primitive
     * whose color slot is null.
     */
    public Color defaultColor;

    // Animation support
    public int frameCount;
    /**
     * Geometries added since the last frame boundary. A closing ']' read while getModified() is
     * true stores this count in frameSizes and resets it to zero.
     */
    public int primitivesInFrame;
    /**
     * Created when ANIMATE is read. Entry k is the number of geometries in frame k, and
     * getModelGroups uses these counts to split primitives in order.
     */
    public Vector frameSizes;

    // view bounds
    public PdVector[] viewBounds;

    // /////////////////////////////////////////////////////////////
    // FOR MESH OR GRID
    // /////////////////////////////////////////////////////////////

    public static int[] readMeshPoints(StreamTokenizer st, Vector vPoints,
            int dim) throws IOException {
        // Reads a bracketed list of rows, each row itself a bracketed list of vertices, appends
        // every vertex to vPoints row by row, and returns {rows, verticesPerRow}. The tokenizer
        // must stand just before the outer '['. temp keeps the previous row's count, so a row of a
        // different length throws IOException. For example, [[[0,0],[1,0]],[[0,1],[1,1]]] with dim
        // 2 adds four vertices and returns {2, 2}. An element that is not a '[' row is passed to
        // skipExpression and is not counted.
        int n1 = 0, n2 = 0, temp;
        // Consumes the outer '['.
        st.nextToken();
        while (st.ttype != ']') {
            // Peek: the next element's first token is read and pushed back, so ttype shows it
            // while the next nextToken returns the same token again.
            st.nextToken();
            st.pushBack();
            if (st.ttype == '[') {
                // read ptlist
                n1++;
                temp = n2;
                n2 = 0;
                // Re-reads the row's '[', so that readVertex, which consumes its own '[', starts
                // at the first vertex.
                st.nextToken();
                while (st.ttype != ']') {
                    // readVertex returns with the vertex's ']' already consumed, so the next token
                    // is ',' or the row's closing ']'.
                    vPoints.addElement(SceneParser.readVertex(st, dim));
                    n2++;
                    // Either the ',' before the next vertex or the ']' that ends this row.
                    st.nextToken();
                }
                // The first row only sets the expected length; each later row is compared with the
                // row just before it.
                if (n1 > 1) {
                    // every line must have the same number of points
                    if (temp != n2)
                        throw new IOException("numVLines differ");
                }
            } else {
                SceneParser.skipExpression(st);
            }
            // Reads the ',' between rows, or the outer ']' that ends the loop.
            st.nextToken();
        }
        int[] countVLinesAndPointsPerVLine = { n1, n2 }; // n1 is
                                                         // numVLines, n2 is
                                                         // ptPerVline
        return countVLinesAndPointsPerVLine;
    }

    /**
     * Walks rows the same way as readMeshPoints, but for plain numbers. Each value is read with
     * DoubleSlider.readNumber, boxed as a Double and appended to vValues, and {rows, valuesPerRow}
     * is returned. Rows of unequal length throw IOException. GRID uses the values as heights, so
     * [[0,1,2],[3,4,5]] gives {2, 3} and six Doubles in row order.
     */
    public static int[] readArrayValues(StreamTokenizer st, Vector vValues)
            throws IOException {
        int n1 = 0, n2 = 0, temp;
        // Consumes the outer '['.
        st.nextToken();
        while (st.ttype != ']') {
            // Consumes the row's '['; the inner loop then runs until that row's ']'.
            st.nextToken();
            n1++;
            temp = n2;
            n2 = 0;
            while (st.ttype != ']') {
                n2++;
                vValues.addElement(new Double(DoubleSlider.readNumber(st)));
                // Reads the ',' between values or the row's closing ']'.
                st.nextToken();
            }
            if (n1 > 1) {
                // every line must have the same number of values
                if (temp != n2)
                    throw new IOException("numVLines differ");
            }
            // Reads the ',' before the next row, or the outer ']' that ends the outer loop.
            st.nextToken();
        }
        int[] countVLinesAndValuesPerVLine = { n1, n2 }; // n1 is
                                                         // numVLines, n2 is
                                                         // valPerVline
        return countVLinesAndValuesPerVLine;
    }

    // /////////////////////////////////////////////////////////////
    // FOR EXPRESSIONS
    // /////////////////////////////////////////////////////////////

    public static String skipExpression(StreamTokenizer st) throws IOException {
        // Consumes one option without interpreting it. expression is never extended, so the result
        // is the empty string that callers append to trashString. The tokenizer must stand before
        // the option's first token. The first two tokens are taken as the option word and the
        // token after it, which selects one of three forms: a bare word followed by ',' or ')', a
        // parenthesised argument list, or a free expression running to the next top-level comma.
        int level = 0;
        int insideDirection = 0;
        String expression = "";
        // The option's first token, normally its keyword.
        st.nextToken();
        // The token after the keyword decides which of the three forms applies.
        st.nextToken();
        if (st.ttype == ',' || st.ttype == ')') {
            // A bare keyword: its delimiter goes back to the stream so the caller's loop sees it.
            st.pushBack();
        } else {
            if (st.ttype == '(') {
                // Counts the opening parenthesis itself. The loop ends when the matching ')'
                // brings level back to zero, leaving that ')' consumed, so FONT(HELVETICA, (BOLD),
                // 10) is skipped through its last parenthesis. End of input inside the list
                // throws.
                level++;
                while (level != 0) {
                    st.nextToken();
                    if (st.ttype == StreamTokenizer.TT_EOF)
                        throw new IOException(
                                "')' missing, premature end of file.");
                    // Only parentheses change the depth. The empty branches consume brackets,
                    // commas, operators, words and numbers with no effect.
                    if (st.ttype == '(')
                        level++;
                    else if (st.ttype == ')')
                        level--;
                    else if ((st.ttype == StreamTokenizer.TT_WORD)
                            | (st.ttype == '\'')
                            | (st.ttype == StreamTokenizer.TT_NUMBER)) {
                    } else if (st.ttype == '[') {
                    } else if (st.ttype == ']') {
                    } else if (st.ttype == ',') {
                    } else if (st.ttype == '*') {
                    } else if (st.ttype == '^') {
                    }
                }
            } else {
                // Continues until one of two things happens: a ',' appears outside nested
                // parentheses and brackets, or a ')' or ']' closes a level this scan did not open,
                // which drives level or insideDirection below zero. In X=g(a,b),Y the comma inside
                // g(...) is passed because level is 1 there, and the scan stops at the comma
                // before Y.
                while (!(((st.ttype == ',') & (level <= 0))
                        && (insideDirection <= 0)) & (level >= 0)
                        & (insideDirection >= 0)) { // scan for the end of the expression
                    st.nextToken();
                    if (st.ttype == '(')
                        level++;
                    else if (st.ttype == ')')
                        level--;
                    else if (st.ttype == '[')
                        insideDirection++;
                    else if (st.ttype == ']')
                        insideDirection--;
                    else if (st.ttype == StreamTokenizer.TT_EOF) {
                        throw new IOException("premature end of file.");
                    }
                }
                // The delimiter that stopped the scan is pushed back, so the enclosing list loop
                // reads it next.
                if ((st.ttype == ',') || (st.ttype == ')') || (st.ttype == ']'))
                    st.pushBack();
            }
        }
        return expression;
    }

    /**
     * Collects the tokens of one argument into a string until a ')' or a ',' at parenthesis depth
     * zero, and pushes that delimiter back for the caller. Words and quoted strings contribute
     * their text, the listed operator characters contribute themselves, parentheses change the
     * depth, and any other character adds one space. For TITLE(x^y+z) the tokens x ^ y + z give
     * "x^y+z", and the ')' is left for the caller to read.
     */
    public static String readExpressionText(StreamTokenizer st)
            throws IOException {
        String expression = "";
        int level = 0;
        int insideDirection = 0;
        // While collecting, digits, '.' and '-' are ordinary characters, so parseNumbers does not
        // join them into numeric tokens. Both exits call parseNumbers, which makes them numeric
        // again as parse configured them.
        st.ordinaryChar('0');
        st.ordinaryChars('1', '9');
        st.ordinaryChar('.');
        st.ordinaryChar('-');

        st.nextToken();
        while (!(st.ttype == ')' & level <= 0)
                & !(st.ttype == ',' & level <= 0 & insideDirection <= 0)) {
            // Hitting end of input first restores number parsing, so the shared tokenizer is back
            // in its usual state when the IOException reaches parse.
            if (st.ttype == st.TT_EOF || st.ttype == '\n') {
                st.parseNumbers();
                throw new IOException(
                        "')' missing end of string, premature end of file.");
            } else if (st.ttype == '(') {
                expression = expression + "(";
                level++;
            } else if (st.ttype == ')') {
                expression = expression + ")";
                // A ')' inside the argument closes a '(' counted above; only a ')' at depth zero
                // ends the text.
                level--;
            } else if (st.ttype == st.TT_WORD || st.ttype == '\"'
                    || st.ttype == '\'' || st.ttype == '`') {
                // For a quote token sval holds the text between the quotes, so a quoted label is
                // added without its quote marks.
                expression = expression + st.sval;
            } else if (st.ttype == st.TT_NUMBER) {
                expression = expression
                        + Double.toString(DoubleSlider.readNumber(st));
            } else if (st.ttype == '^') {
                expression = expression + "^";
            } else if (st.ttype == '*') {
                expression = expression + "*";
            } else if (st.ttype == '+') {
                expression = expression + "+";
            } else if (st.ttype == '-') {
                expression = expression + "-";
            } else if (st.ttype == '.') {
                expression = expression + ".";
            } else if (st.ttype == '/') {
                expression = expression + "/";
            } else if (st.ttype == ':') {
                expression = expression + ":";
            } else if (st.ttype == ';') {
                expression = expression + ";";
            } else if (st.ttype == '<') {
                expression = expression + "<";
            } else if (st.ttype == '=') {
                expression = expression + "=";
            } else if (st.ttype == '>') {
                expression = expression + ">";
            } else if (st.ttype == '?') {
                expression = expression + "?";
            } else if (st.ttype == '@') {
                expression = expression + "@";
            } else if (st.ttype == '!') {
                expression = expression + "!";
            } else if (st.ttype == '#') {
                expression = expression + "#";
            } else if (st.ttype == '$') {
                expression = expression + "$";
            } else if (st.ttype == '%') {
                expression = expression + "%";
            } else if (st.ttype == '&') {
                expression = expression + "&";
            } else if (st.ttype == '{') {
                expression = expression + "{";
            } else if (st.ttype == '}') {
                expression = expression + "}";
            } else if (st.ttype == '~') {
                expression = expression + "~";
            } else if (st.ttype == '\u00a9') {
                expression = expression + "\u00a9";
            } else {
                // Any character not listed above becomes a single space, for example a ',' inside
                // nested parentheses.
                expression = expression + " "; // char that we didn't
                // recognize...
            }
            st.nextToken();
        }
        st.pushBack(); // either push back the comma, or the right paren.
        st.parseNumbers(); // reset
        return expression;
    }

    /**
     * Reads an option of the form KEYWORD(value) and returns the value token's sval, so the value
     * should be a word or a quoted string. Callers push the keyword back first. This method
     * consumes the keyword, the opening token and the value, plus one more token. For STYLE(PATCH)
     * it returns "PATCH" with the ')' consumed.
     */
    public static String readKeywordValue(StreamTokenizer st, String keyword)
            throws IOException {
        // The keyword itself, re-read after the caller's pushBack.
        st.nextToken();
        // The opening '('.
        st.nextToken();
        // The value token, whose sval is returned.
        st.nextToken();
        String s = st.sval;
        st
                .nextToken(); // will be ')' if not ambiguous with labels,colors,
        // orientation, etc.
        return s;
    }

    /**
     * Parses AXESLABELS(first, second, ...) and returns two or three label strings built by
     * readExpressionText. After the first two labels, FONT expressions and the words DEFAULT,
     * HORIZONTAL and VERTICAL are skipped, and any further argument is read as a label; only the
     * last such label is kept as the third entry. AXESLABELS(x, y, z) returns {x, y, z}, and
     * AXESLABELS(x, y, FONT(TIMES)) returns {x, y}. IOException is thrown when the list does not
     * end with ')'.
     */
    public static String[] readAxesLabels(StreamTokenizer st)
            throws IOException {
        // The AXESLABELS keyword, re-read after the caller's pushBack.
        st.nextToken();
        // The opening '('.
        st.nextToken();
        // readExpressionText pushes back its ',' or ')', and the following nextToken takes it.
        String string1 = readExpressionText(st);
        st.nextToken(); // ',' or ')'
        String string2 = readExpressionText(st);
        st.nextToken(); // ',' or ')' or maybe string
        // The list closes right after the second label, so there are exactly two labels.
        if (st.ttype == ')')
            return new String[] { string1, string2 };
        // i counts the labels read. It reaches 3 once any extra label is read, and each later
        // label overwrites string3.
        String string3 = "";
        int i = 2;
        while (st.ttype == ',') {
            // Peek at the next argument and push it back, so each branch below can re-read it.
            st.nextToken();
            st.pushBack();
            if ((st.ttype == st.TT_WORD) && st.sval.equalsIgnoreCase("FONT")) {
                skipExpression(st); // font expression
                st.nextToken();
            } else if ((st.ttype == st.TT_WORD)
                    && (st.sval.equalsIgnoreCase("DEFAULT")
                            || st.sval.equalsIgnoreCase("HORIZONTAL") || st.sval
                            .equalsIgnoreCase("VERTICAL"))) {
                // This nextToken returns the pushed-back style word itself; the following one
                // reads the ',' or ')' that the loop tests.
                st.nextToken(); // skip word
                st.nextToken(); // skip ','
            } else {
                // readExpressionText re-reads the pushed-back token as the start of the label.
                string3 = readExpressionText(st);
                i++;
                st.nextToken(); // ',' or ')'
            }
        }
        if (st.ttype != ')')
            throw new IOException("unable to parse axesLabels.");
        if (i == 2)
            return new String[] { string1, string2 };
        return new String[] { string1, string2, string3 };
    }

    // /////////////////////////////////////////////////////////////
    // FOR COLORS
    // /////////////////////////////////////////////////////////////

    private Color[] readColors(StreamTokenizer st, int primCount)
            throws IOException {
        // Parses a COLOR or COLOUR option into a Color array, starting with the tokenizer before
        // the keyword, or records a shading keyword and returns null. RGB is followed either by an
        // Array expression or by triples of channel fractions, each triple giving one color
        // through ColorArrays. HUE is followed by hue fractions. A shading word such as ZHUE goes
        // to the shading field when primCount is -1, or otherwise into colorsPerPrimitive at slot
        // primCount. Any other word, or an empty list, yields null.
        st.nextToken();
        // The opening '(' of the option.
        st.nextToken();
        // The first value; sval is null unless this token is a word or a quoted string.
        st.nextToken();
        // A first value that is not a word, such as a number, is not a recognised color form, so
        // the option is skipped as a whole.
        if (st.sval == null) {
            st.pushBack();
            st.pushBack();
            st.pushBack();
            SceneParser.skipExpression(st);
            return null;
        }
        Color[] colors = null;
        Vector vColor = new Vector();
        if (st.sval.equalsIgnoreCase("RGB")) {
            // Consumes the ',' after RGB.
            st.nextToken();
            ColorArrays vd = new ColorArrays();
            // Three channels, one for each number of every triple read below.
            vd.ensureChannels(3);
            // Peek at the first value to choose between an Array expression and plain numbers.
            st.nextToken();
            st.pushBack();
            if (st.sval != null && st.sval.equalsIgnoreCase("Array")) {
                // readColorArray reads the whole Array expression and may return several colors,
                // all kept in order.
                Color[] array_colors = readColorArray(st, 1); // READ COLOR
                // ARRAY...
                for (int i = 0; i < array_colors.length; i++)
                    vColor.addElement(array_colors[i]);
                // Reads the token that follows the Array expression.
                st.nextToken();
            } else if (st.ttype == st.TT_NUMBER) {
                // Each group of three numbers makes one color, so RGB, 1, 0, 0, 0, 1, 0 yields two
                // colors.
                int dim = 3;
                for (int i = 0; i < dim; i++) {
                    vd.setChannelFraction(i, DoubleSlider.readNumber(st));
                    st.nextToken();
                }
                Color color = vd.getColor();
                vColor.addElement(color);
                // A ',' after the first triple means more triples follow, up to the closing ')'.
                if (st.ttype == ',')
                    while (st.ttype != ')') {
                        for (int i = 0; i < dim; i++) {
                            vd.setChannelFraction(i, DoubleSlider.readNumber(st));
                            st.nextToken();
                        }
                        color = vd.getColor();
                        vColor.addElement(color);
                    } // end while
            } // end ifelse
        } // end if sval.equals("RGB")
        else if (st.sval.equalsIgnoreCase("HUE")) {
            st.nextToken();
            double hue = DoubleSlider.readNumber(st);
            // The hue fraction is scaled to 0..255 for fromHsv and truncated, so 0.5 gives 127.
            int i = (int) (hue * 255);
            Color color = ColorArrays.fromHsv(i, 255, 255);
            // Reads the separator after the hue.
            st.nextToken();
            vColor.addElement(color);
            if (st.ttype == ',') {
                while (st.ttype != ')') {
                    hue = DoubleSlider.readNumber(st);
                    i = (int) (hue * 255);
                    color = ColorArrays.fromHsv(i, 255, 255);
                    vColor.addElement(color);
                    st.nextToken();
                } // end while
            } // end if
        }
        // a shading keyword instead of a color
        else if (st.sval.equalsIgnoreCase("NONE")
                || st.sval.equalsIgnoreCase("XYZ")
                || st.sval.equalsIgnoreCase("XY")
                || st.sval.equalsIgnoreCase("Z")
                || st.sval.equalsIgnoreCase("ZGREYSCALE")
                || st.sval.equalsIgnoreCase("ZGRAYSCALE")
                || st.sval.equalsIgnoreCase("ZHUE")
                || st.sval.equalsIgnoreCase("XYZSHADING")
                || st.sval.equalsIgnoreCase("XYSHADING")
                || st.sval.equalsIgnoreCase("ZSHADING")) {
            // -1 marks a global option from readPrimitives. In that case the keyword replaces the
            // global shading mode instead of one primitive's color slot.
            if (primCount == -1) {
                shading = st.sval;
            } else {
                // A String in this slot tells readPrimitives to shade primitive primCount with
                // this keyword. readPrimitiveOption does not overwrite it, because null is
                // returned here.
                colorsPerPrimitive.setElementAt(st.sval, primCount);
            }
            // Consumes the token after the keyword.
            st.nextToken();
            return null;
        }
        int n = vColor.size();
        // No color values were read.
        if (n == 0)
            return null;
        colors = new Color[n];
        for (int i = 0; i < n; i++)
            colors[i] = (Color) vColor.elementAt(i);
        return colors;
    }

    // /////////////////////////////////////////////////////////////
    // FOR NUMERICS
    // /////////////////////////////////////////////////////////////

    public static double readNumeric(StreamTokenizer st) throws IOException {
        // Reads one coordinate. A number is returned as read. The word Float followed by a
        // parenthesised argument yields 1000, or -1000 when the first token inside the parentheses
        // is '-', with the tokens through ')' consumed. Any other word is skipped with
        // skipExpression and also yields 1000.
        st.nextToken();
        double value;
        if (st.ttype == st.TT_WORD) {
            value = 1000.;
            if (st.sval.equalsIgnoreCase("Float")) {
                st.nextToken();
                st.nextToken(); // either a number or '-'
                if (st.ttype == '-') {
                    st.nextToken();
                    value = -1000.;
                }
                st.nextToken(); // ')' only
            } else {
                // The word is pushed back so that skipExpression sees it as the option keyword.
                st.pushBack();
                SceneParser.skipExpression(st);
            }
        } else {
            // no word, must be number
            st.pushBack();
            value = DoubleSlider.readNumber(st);
        }
        return value;
    }

    /**
     * Reads a bracketed vertex such as [1, 2, 3] into a new PdVector of length dim. The first
     * nextToken consumes the '[', and each coordinate is followed by one nextToken for its ',' or
     * the closing ']', so the input must hold exactly dim coordinates for the brackets to line up.
     * The method returns with the ']' consumed.
     */
    public static PdVector readVertex(StreamTokenizer st, int dim) throws IOException {
        PdVector vd = new PdVector(dim);
        st.nextToken();
        for (int i = 0; i < dim; ++i) {
            // readNumeric advances to the coordinate's token by itself, so words such as
            // Float(...) are accepted as coordinates too.
            vd.data[i] = SceneParser.readNumeric(st);
            st.nextToken();
        }
        return vd;
    }

    // /////////////////////////////////////////////////////////////
    // OTHER OPTIONS
    // /////////////////////////////////////////////////////////////

    public static double[] readRangePair(StreamTokenizer st)
            throws IOException {
        // Reads two numbers and returns {first, combined}, where combined folds in any numbers
        // that directly follow. With two more numbers c and d it is 10*c + d. With one more number
        // c it is 10*c when the second number was 0, and 10*second + c otherwise. With none it is
        // 10*second. For example, the numbers 1 and 2 followed by ',' give {1, 20}. readColorArray
        // uses element 1 as a count; the other callers discard the result.
        double max = DoubleSlider.readNumber(st);
        double min = DoubleSlider.readNumber(st);
        st.nextToken();
        if (st.ttype == st.TT_NUMBER) {
            st.pushBack();
            double max10 = DoubleSlider.readNumber(st);
            st.nextToken();
            if (st.ttype == st.TT_NUMBER) {
                st.pushBack();
                double min10 = DoubleSlider.readNumber(st);
                st.nextToken();
                min = 10 * max10 + min10;
            } else if (min == 0)
                min = 10 * max10;
            else
                min = 10 * min + max10;
        } else {
            min = 10 * min;
        }
        // In every branch, the token after the last number read is returned to the stream.
        st.pushBack();
        double[] range = { max, min };
        return range;
    }

    /**
     * Reads a number, discards the next two tokens, reads a second number and returns {first,
     * second}; readViewRanges uses it for one axis range.
     */
    public static double[] readPair(StreamTokenizer st) throws IOException {
        double min1 = DoubleSlider.readNumber(st);
        st.nextToken();
        st.nextToken();
        double min2 = DoubleSlider.readNumber(st);
        double[] pair = { min1, min2 };
        return pair;
    }

    /**
     * Parses VIEW(...) into up to three {low, high} ranges for readPrimitives. Each slot is either
     * numbers read by readPair or the word DEFAULT, which leaves the slot null. The array length
     * is the number of slots reached, so VIEW with one range gives length 1 and VIEW with three
     * gives length 3. A slot that is neither form ends parsing at once, returning the slots so far
     * plus a null entry for that slot.
     */
    public static double[][] readViewRanges(StreamTokenizer st)
            throws IOException {
        double[] vor0 = null, vor1 = null, vor2 = null;
        // The VIEW keyword, re-read after the caller's pushBack; the next two reads take the '('
        // and the first slot's first token.
        st.nextToken();
        st.nextToken();
        st.nextToken();
        if (st.ttype == st.TT_NUMBER) {
            st.pushBack();
            vor0 = SceneParser.readPair(st);
        } else if ((st.sval != null)
                && (st.sval.equalsIgnoreCase("DEFAULT"))) {
        } else {
            double[][] vor = { vor0 };
            return vor;
        }
        // A ')' after a slot ends the list; any other token means another slot follows.
        st.nextToken();
        if (st.ttype == ')') {
            double[][] vor = { vor0 };
            return vor;
        }
        st.nextToken();
        if (st.ttype == st.TT_NUMBER) {
            st.pushBack();
            vor1 = SceneParser.readPair(st);
        } else if ((st.sval != null)
                && (st.sval.equalsIgnoreCase("DEFAULT"))) {
        } else {
            double[][] vor = { vor0, vor1 };
            return vor;
        }
        st.nextToken();
        if (st.ttype == ')') {
            double[][] vor = { vor0, vor1 };
            return vor;
        }
        st.nextToken();
        if (st.ttype == st.TT_NUMBER) {
            st.pushBack();
            vor2 = SceneParser.readPair(st);
        } else if ((st.sval != null)
                && (st.sval.equalsIgnoreCase("DEFAULT"))) {

        } else {
            double[][] vor = { vor0, vor1, vor2 };
            return vor;
        }
        st.nextToken();
        if (st.ttype == ')') {
            double[][] vor = { vor0, vor1, vor2 };
            return vor;
        }
        // After a third slot the array always has three entries, whatever token follows.
        double[][] vor = { vor0, vor1, vor2 };
        return vor;
    }

    /**
     * Reads an Array expression of colors for readColors. The second value of the first range pair
     * sets mixDimension. A following '[' means a single color with mixDimension components.
     * Otherwise a second range pair gives mixPairs, and mixDimension colors of mixPairs components
     * each are read. A color is built from floats only when it has exactly three components, and
     * the float Color constructor requires them in 0..1; any other component count gives white.
     * Remaining arguments are skipped up to the closing ')'.
     */
    public static Color[] readColorArray(StreamTokenizer st, int curveDim)
            throws IOException {
        st.nextToken();
        st.nextToken(); // past {,[
        // The count is element 1 of readRangePair, truncated to int.
        int mixDimension = (int) SceneParser.readRangePair(st)[1];
        st.nextToken();
        st.nextToken(); // past ,{
        // A '[' here opens the component list of one single color.
        if (st.ttype == '[') {
            double[] rgb = new double[mixDimension];
            for (int j = 0; j < mixDimension; j++) {
                rgb[j] = DoubleSlider.readNumber(st);
                st.nextToken();
            }
            st.nextToken();
            // skip the rest
            String trashString = "";
            // Arguments after the component list are consumed up to the Array expression's closing
            // ')'.
            while (st.ttype != ')') {
                trashString += skipExpression(st);
                st.nextToken();
            }
            Color[] color;
            if (mixDimension == 3)
                color = new Color[] { new Color((float) rgb[0],
                        (float) rgb[1], (float) rgb[2]) };
            else
                color = new Color[] { Color.white };
            return color;
        }
        // Not a '[': it is pushed back so readRangePair starts at this token.
        st.pushBack();
        int mixPairs = (int) SceneParser.readRangePair(st)[1];
        st.nextToken();
        // One Color per row; the rgb buffer is reused for every row.
        Color[] col = new Color[mixDimension];
        float[] rgb = new float[mixPairs];
        st.nextToken(); // past {,
        // Each row is bracketed. The nextToken at the top of the loop enters the row, and the one
        // after the component loop reads the separator that follows it.
        for (int i = 0; i < mixDimension; i++) {
            st.nextToken();
            for (int j = 0; j < mixPairs; j++) {
                rgb[j] = (float) DoubleSlider.readNumber(st);
                st.nextToken();
            }
            if (mixPairs == 3)
                col[i] = new Color(rgb[0], rgb[1], rgb[2]);
            else
                col[i] = Color.white;
            st.nextToken();
        }
        // Reads the token after the last row before skipping the remaining arguments.
        st.nextToken();
        String trashString = "";
        while (st.ttype != ')') {
            trashString += skipExpression(st);
            st.nextToken();
        }
        return col;
    }

    /**
     * Parses PROJECTION(...) and returns its value: ORTHOGONAL gives 1, NORMAL 0.5, FISHEYE 0, a
     * number is returned as given, and other words or a token that is neither word nor number give
     * 1. In the three-number form PROJECTION(a, b, c), the method also writes {a, b} into the
     * instance field orientation and returns c. So PROJECTION(30, 45, 0.5) sets orientation to
     * {30, 45} and returns 0.5.
     */
    private double readProjection(StreamTokenizer st) throws IOException {
        st.nextToken();
        st.nextToken();
        st.nextToken();
        double theta = 1.0; // default
        if (st.ttype == st.TT_NUMBER) {
            st.pushBack();
            theta = DoubleSlider.readNumber(st);
        } else if (st.sval == null) {
            // Returns before reading the separator, so the rest of the option stays in the stream.
            return 1.;
        } else if (st.sval.equalsIgnoreCase("ORTHOGONAL"))
            theta = 1.;
        else if (st.sval.equalsIgnoreCase("NORMAL"))
            theta = 0.5;
        else if (st.sval.equalsIgnoreCase("FISHEYE"))
            theta = 0.;

        st.nextToken(); // either ',' or ')'
        if (st.ttype == ',') {
            orientation = new double[2];
            orientation[0] = theta;
            orientation[1] = DoubleSlider.readNumber(st);
            st.nextToken(); // ','
            theta = DoubleSlider.readNumber(st);
            st.nextToken(); // ')'
        }
        return theta;
    }

    /**
     * Parses ORIENTATION(theta, phi) into {theta, phi} in degrees, consuming the keyword, '(' and
     * both numbers with their separators; load passes them to polarToCartesian for the default
     * light.
     */
    public static double[] readOrientation(StreamTokenizer st)
            throws IOException {
        st.nextToken();
        st.nextToken();
        double[] array = new double[2];
        array[0] = DoubleSlider.readNumber(st); // theta
        st.nextToken();
        array[1] = DoubleSlider.readNumber(st); // phi
        st.nextToken();
        return array;
    }

    /**
     * Parses LIGHT(theta, phi, r, g, b). The two angles in degrees become a direction through
     * sphericalToCartesian, and the three color values become the light color; the float Color
     * constructor requires these in 0..1. Position and color are appended together, so both
     * vectors keep the same length. LIGHT(90, 0, 1, 1, 1) gives a white light along about (0, 0,
     * 1).
     */
    public static void readLight(StreamTokenizer st, Vector lightColors,
            Vector lightPositions) throws IOException {
        // The LIGHT keyword, re-read after the caller's pushBack; the next read takes the '('.
        st.nextToken();
        st.nextToken();
        double[] array = new double[2];
        for (int i = 0; i < 2; i++) {
            array[i] = DoubleSlider.readNumber(st);
            st.nextToken(); // either a ',' or ']'
        }
        PdVector position = SceneParser
                .sphericalToCartesian(array[0], array[1]);
        float[] rgb = new float[3];
        for (int j = 0; j < 3; j++) {
            rgb[j] = (float) DoubleSlider.readNumber(st);
            st.nextToken(); // either a ',' or ']'
        }
        Color color = new Color(rgb[0], rgb[1], rgb[2]);
        lightPositions.addElement(position);
        lightColors.addElement(color);
    }

    // /////////////////////////////////////////////////////////////
    // MAIN READ FUNCTIONS
    // /////////////////////////////////////////////////////////////

    public Vector readPrimitives(
            StreamTokenizer st, int dim, Vector primitives) throws IOException {
        // Reads the argument list of one PLOT or PLOT3D call, which parse hands over with the
        // tokenizer just after the keyword, and returns the primitives vector it was given after
        // appending to it. The do-while runs until the parentheses opened by the call close again.
        // Primitive keywords build at most one SurfaceModel each and register it through
        // addPrimitive. Per-primitive options are stored in slot primitiveCount by
        // readPrimitiveOption, and global options go to fields. A second pass then applies titles,
        // colors, shading, styles, thickness and view ranges to every primitive.
        double[][] viewRanges = null;
        String trashString = "";
        int count;
        // Parenthesis depth. The first '(' after PLOT raises it to 1, and the loop stops when it
        // falls back to 0.
        int level = 0;
        int insideDirection = 0;

        Vector vPoints = new Vector();
        Vector vPolyFaces = new Vector();
        Vector vCurveFaces = new Vector();
        // These vectors start empty on every call; readPrimitiveOption and addPrimitive grow them
        // with null slots up to the current primitiveCount.
        colorsPerPrimitive = new Vector();
        stylesPerPrimitive = new Vector();
        thicknessesPerPrimitive = new Vector();
        titlesPerPrimitive = new Vector();
        lightColors = new Vector();
        lightPositions = new Vector();
        // A SYMBOL option sets surfaceStyle and symbol together; the vertex size changes only when
        // both were read.
        String surfaceStyle = null;
        double symbol = -1.;

        do {
            st.nextToken();
            if (st.ttype == ')')
                level--;
            else if (st.ttype == '(')
                level++;
            else if (st.ttype == '[') {
                insideDirection++;
            } else if (st.ttype == ']') {
                // When getModified() is true (ANIMATE sets modified), each ']' closes one frame:
                // the primitives added since the previous boundary are recorded as frame
                // frameCount.
                --insideDirection;
                if (getModified()) {
                    frameCount++;
                    frameSizes.addElement(new Integer(primitivesInFrame));
                    primitivesInFrame = 0;
                }
            } else if (st.ttype == ',') {
            } else if (st.ttype != StreamTokenizer.TT_WORD) {
                // Any token other than brackets, parentheses, commas and words ends the whole
                // parse with an IOException.
                throw new IOException(
                        "Graphics primitive identifyer expected");
            } else if ("POLYGONS".equalsIgnoreCase(st.sval)) {
                st.nextToken(); // '('
                // Running index of the next vertex in vPoints, so each polygon's indices point at
                // its own vertices: two triangles give faces {0,1,2} and {3,4,5}.
                int polyPointIndex = 0;
                while (st.ttype != ')') {
                    // Peek at the next argument and push it back; readPrimitiveOption checks
                    // st.sval of this token.
                    st.nextToken();
                    st.pushBack();
                    // read COLOR, STYLE, THICKNESS, TITLE, SCALING
                    if (readPrimitiveOption(st, primitiveCount)) {
                        // readPrimitiveOption has already read the token after the option, so the
                        // nextToken at the bottom of the loop must be skipped.
                        continue;
                    }
                    // read vertex list
                    else if (st.ttype == '[') {
                        // The pushed-back '[' is read again next, then every bracketed vertex up
                        // to the polygon's ']' is appended to vPoints.
                        int ptNum = 0;
                        // read vertexList
                        st.nextToken();
                        while (st.ttype != ']') {
                            vPoints.addElement(readVertex(st, dim));
                            ptNum++;
                            st.nextToken();
                        }
                        // number of vertexIndices
                        IntVector vDataPolygon = new IntVector(ptNum);
                        for (int i = 0; i < ptNum; i++) {
                            // set each of the vertexIndices
                            vDataPolygon.setAt(i, polyPointIndex + i);
                        }
                        polyPointIndex += ptNum;
                        vPolyFaces.addElement(vDataPolygon);
                    } else if ("Array".equalsIgnoreCase(st.sval)
                            || "hfarray".equalsIgnoreCase(st.sval)) {
                        // Repeats while the current token is still the word Array. Its two range
                        // pairs are read and discarded, and only its vertex list becomes a
                        // polygon.
                        while ("Array".equalsIgnoreCase(st.sval)) {
                            // there may be two or more Array expressions
                            st.nextToken(); // skip '('
                            st.nextToken(); // skip '['
                            SceneParser.readRangePair(st); // minH maxH
                            st.nextToken(); // skip ','
                            SceneParser.readRangePair(st); // minV maxV
                            st.nextToken(); // skip ','
                            // read vertex list
                            st.nextToken();
                            count = 0;
                            while (st.ttype != ']') {
                                vPoints.addElement(readVertex(st, dim));
                                ++count;
                                st.nextToken();
                            }
                            // The token after the vertex list; remaining arguments of the Array
                            // expression are skipped up to its ')'.
                            st.nextToken(); // ',' or ')'
                            while (st.ttype != ')') {
                                trashString += skipExpression(st);
                                st.nextToken();
                            }
                            // number of vertexIndices
                            IntVector vDataPolygon = new IntVector(count);
                            for (int i = 0; i < count; i++) {
                                // set each of the vertexIndices
                                vDataPolygon.setAt(i, polyPointIndex + i);
                            }
                            polyPointIndex += count;
                            vPolyFaces.addElement(vDataPolygon);
                        } // while - Array
                    } // else if - Array
                    else if (st.ttype == ',') {
                    } else {
                        trashString += skipExpression(st);
                    }
                    // Reads the ',' before the next argument, or the ')' that ends POLYGONS.
                    st.nextToken();
                } // end while
                // complete reading of polygons, now pass on the result
                if (vPolyFaces.size() != 0) {
                    SurfaceModel geom = new SurfaceModel();
                    geom.setType(33);
                    geom.setDimension(dim);
                    // All vertices of this call go into one geometry. vPoints is cleared
                    // afterwards so the next primitive's indices start at 0 again.
                    geom.setPointCount(vPoints.size());
                    // consolidate all vertices
                    int j = 0;
                    Enumeration enum2 = vPoints.elements();
                    while (enum2.hasMoreElements()) {
                        geom
                                .setPoint(j++, (PdVector) enum2.nextElement());
                    }
                    vPoints.removeAllElements();
                    geom.setFixedSides(-1); // variable number of points per polygon
                    geom.setFaceCount(vPolyFaces.size());
                    // consolidate all vertexIndices
                    j = 0;
                    Enumeration enum3 = vPolyFaces.elements();
                    while (enum3.hasMoreElements()) {
                        geom.setFace(j++, (IntVector) enum3
                                .nextElement());
                    }
                    vPolyFaces.removeAllElements();
                    // addPrimitive gives this geometry index primitiveCount, the same slot its
                    // options were stored in.
                    addPrimitive(geom);
                }
            } // cond
            else if ("CURVES".equalsIgnoreCase(st.sval)) {
                st.nextToken(); // '('
                // Numbers curve vertices consecutively in the same way polyPointIndex does for
                // polygons.
                int linePointIndex = 0;
                while (st.ttype != ')') {
                    st.nextToken();
                    st.pushBack();
                    if (readPrimitiveOption(st, primitiveCount)) {
                        continue;
                    } else if (st.ttype == '[') { // vertexIndices
                        // Each '[' vertex list becomes one curve, whose indices continue from
                        // linePointIndex.
                        count = 0;
                        st.nextToken();
                        while (st.ttype != ']') {
                            vPoints.addElement(readVertex(st, dim));
                            ++count;
                            st.nextToken();
                        }
                        // number of vertexIndices
                        IntVector vDataCurve = new IntVector(count);
                        for (int i = 0; i < count; i++) {
                            // set each of the vertexIndices
                            vDataCurve.setAt(i, linePointIndex + i);
                        }
                        linePointIndex += count;
                        vCurveFaces.addElement(vDataCurve);
                    } else if ("Array".equalsIgnoreCase(st.sval)) {
                        // Array form: two range pairs are read and discarded, and the vertex list
                        // becomes one curve.
                        st.nextToken(); // skip '('
                        st.nextToken(); // skip '['
                        SceneParser.readRangePair(st); // minH maxH
                        st.nextToken(); // skip ','
                        SceneParser.readRangePair(st); // minV maxV
                        st.nextToken(); // skip ','
                        // read vertex list
                        st.nextToken();
                        count = 0;
                        while (st.ttype != ']') {
                            vPoints.addElement(readVertex(st, dim));
                            ++count;
                            st.nextToken();
                        }
                        st.nextToken(); // ',' or ')'
                        while (st.ttype != ')') {
                            trashString += skipExpression(st);
                            st.nextToken();
                        }
                        // number of vertexIndices
                        IntVector vDataCurve = new IntVector(count);
                        for (int i = 0; i < count; i++) {
                            // set each of the vertexIndices
                            vDataCurve.setAt(i, linePointIndex + i);
                        }
                        linePointIndex += count;
                        vCurveFaces.addElement(vDataCurve);
                    } // else if - Array
                    else if ("Matrix".equalsIgnoreCase(st.sval)) {
                        st.nextToken(); // skip '('
                        // read vertex list
                        st.nextToken();
                        // Matrix(count, dim, {vertices}): count vertices are read. dim is replaced
                        // by the second value for the rest of this readPrimitives call, including
                        // any later primitives.
                        count = (int) SceneParser.readNumeric(st);
                        st.nextToken(); // dim
                        dim = (int) SceneParser.readNumeric(st);
                        st.nextToken(); // ','
                        st.nextToken(); // '{'
                        int ptNum = 0;
                        for (int i = 0; i < count; i++) {
                            vPoints.addElement(readVertex(st, dim));
                            ptNum++;
                            st.nextToken();
                        }
                        st.nextToken(); // ',' or ')'
                        while (st.ttype != ')') {
                            trashString += skipExpression(st);
                            st.nextToken();
                        }
                        // number of vertexIndices
                        IntVector vDataCurve = new IntVector(ptNum);
                        for (int i = 0; i < ptNum; i++) {
                            // set each of the vertexIndices
                            vDataCurve.setAt(i, linePointIndex + i);
                        }
                        linePointIndex += ptNum;
                        vCurveFaces.addElement(vDataCurve);
                    } else {
                        trashString += skipExpression(st);
                    }
                    st.nextToken();
                } // end while
                // Unlike POLYGONS, a CURVES call always adds a geometry, even when no curve was
                // read.
                SurfaceModel geom = new SurfaceModel();
                geom.setType(32);
                geom.setDimension(dim);
                geom.setPointCount(vPoints.size());

                // consolidate all vertices
                int j = 0;
                Enumeration enum2 = vPoints.elements();
                while (enum2.hasMoreElements()) {
                    geom.setPoint(j++, (PdVector) enum2.nextElement());
                }
                vPoints.removeAllElements();
                geom.setPolygonSides(-1); // variable number of points per curve
                geom.setPolygonCount(vCurveFaces.size());
                // consolidate all vertexIndices
                j = 0;
                Enumeration enum3 = vCurveFaces.elements();
                while (enum3.hasMoreElements()) {
                    geom.setPolygon(j++, (IntVector) enum3
                            .nextElement());
                }
                vCurveFaces.removeAllElements();
                addPrimitive(geom);
            } // cond - CURVES
            else if ("POINTS".equalsIgnoreCase(st.sval)) {
                // Each bracketed vertex argument is one point. A POINTS call always adds a
                // geometry, even with no points.
                st.nextToken(); // '('
                while (st.ttype != ')') {
                    st.nextToken();
                    st.pushBack();
                    if (readPrimitiveOption(st, primitiveCount)) {
                        continue;
                    } else if (st.ttype == '[') {
                        // readVertex consumes the whole bracketed vertex; the nextToken at the
                        // bottom of the loop then reads the separator.
                        vPoints.addElement(readVertex(st, dim));
                    } else {
                        trashString += skipExpression(st);
                    }
                    st.nextToken(); // ,
                } // end while
                SurfaceModel geom = new SurfaceModel();
                geom.setType(30);
                geom.setDimension(dim);
                geom.setPointCount(vPoints.size());
                // consolidate all vertices
                int j = 0;
                Enumeration enum2 = vPoints.elements();
                while (enum2.hasMoreElements()) {
                    geom.setPoint(j++, (PdVector) enum2.nextElement());
                }
                vPoints.removeAllElements();
                addPrimitive(geom);
            } // cond - POINTS
            else if ("TEXT".equalsIgnoreCase(st.sval)) {
                st.nextToken(); // '('
                // point is the text anchor and text the label; only a label that follows the
                // vertex sets text.
                PdVector point = null;
                String text = null;
                int vertAlign = 1; // 0-top,1-center,2-below
                int horizAlign = 1; // 0-right,1-center,2-left
                while (st.ttype != ')') {
                    st.nextToken();
                    st.pushBack();
                    if (readPrimitiveOption(st, primitiveCount)) {
                        continue;
                    } else if (st.ttype == '[') {
                        point = readVertex(st, dim);
                        vPoints.addElement(point);
                        // The vertex is followed by ',' and then the label. The label is taken
                        // only when it is a word or a quoted string, and it names the point here
                        // and the geometry below.
                        st.nextToken();
                        if (st.nextToken() == StreamTokenizer.TT_WORD || st.ttype == '"' || st.ttype == '\''
                                || st.ttype == '`') {
                            text = st.sval;
                            point.setName(text);
                        }
                    } else if ((st.ttype == '\'') || (st.ttype == '"')
                            || (st.ttype == '`')) {
                        // A quoted label that comes after other options renames the point but
                        // leaves text null, so neither the geometry name nor the alignment below
                        // is set from it.
                        st.nextToken();
                        if (point != null)
                            point.setName(st.sval);
                    } else if ((st.ttype == StreamTokenizer.TT_WORD)
                            && (st.sval.startsWith("ALIGN"))) {
                        // Re-reads the pushed-back ALIGN word. ALIGNABOVE and ALIGNBELOW set the
                        // vertical code, and ALIGNLEFT and ALIGNRIGHT the horizontal one, using
                        // the codes listed above.
                        st.nextToken();
                        if (st.sval.equalsIgnoreCase("ALIGNABOVE"))
                            vertAlign = 0;
                        else if (st.sval.equalsIgnoreCase("ALIGNBELOW"))
                            vertAlign = 2;
                        else if (st.sval.equalsIgnoreCase("ALIGNLEFT"))
                            horizAlign = 2;
                        else if (st.sval.equalsIgnoreCase("ALIGNRIGHT"))
                            horizAlign = 0;
                    } else {
                        trashString += skipExpression(st);
                    }
                    st.nextToken();
                }
                SurfaceModel geom = new SurfaceModel();
                geom.setType(30);
                geom.setDimension(dim);
                geom.setPointCount(vPoints.size());
                // consolidate all vertices
                int l = 0;
                Enumeration enum2 = vPoints.elements();
                while (enum2.hasMoreElements()) {
                    geom.setPoint(l++, (PdVector) enum2.nextElement());
                }
                vPoints.removeAllElements();
                if (text != null) {
                    geom.setName(text);
                    // The alignment codes are passed to setStyle together with fixed values.
                    geom.setStyle(0, 4, 4, horizAlign, vertAlign, 3);

                    // check for global color
                    if (colorsPerPrimitive.size() > primitiveCount) {
                        Object unknown = colorsPerPrimitive.elementAt(primitiveCount);
                        Color colorv = null;
                        if (unknown != null && unknown instanceof Color[]) {
                            Color[] colorarr = (Color[]) unknown;
                            // only one color, not a list
                            if (colorarr.length == 1)
                                colorv = colorarr[0];
                        }
                        // apply global color
                        if (colorv != null) {
                            geom.setColor(5, colorv);
                            geom.setColor(0, colorv);
                        }
                    }
                }
                // The label geometry is drawn as a wireframe with vertex size 0.
                geom.setWireframe(true);
                geom.setGlobalVertexSize(0);
                addPrimitive(geom);
            } // cond - TEXT
            else if ("GRID".equalsIgnoreCase(st.sval)) {
                // GRID is always 3D
                st.nextToken(); // '('
                // GRID(xrange, yrange, heights): x and y are spread evenly over the ranges, one
                // value per column and row, and z comes from the heights.
                int numx = 0;
                int numy = 0;
                double minx = 0.0;
                double maxx = 0.0;
                double miny = 0.0;
                double maxy = 0.0;
                while (st.ttype != ')') {
                    st.nextToken();
                    st.pushBack();
                    if (readPrimitiveOption(st, primitiveCount)) {
                        continue;
                    } else if (st.ttype == StreamTokenizer.TT_NUMBER) {
                        double[] minmax;
                        // A leading number starts the x range. Element 0 is taken as the minimum
                        // and element 1 as the maximum, as readRangePair returns them.
                        minmax = readRangePair(st); // Xmin, Xmax
                        minx = minmax[0];
                        maxx = minmax[1];
                        st.nextToken();
                        minmax = readRangePair(st); // Ymin, Ymax
                        miny = minmax[0];
                        maxy = minmax[1];
                        // VERTEX VALUE
                    } else if ("Array".equalsIgnoreCase(st.sval)
                            || "hfarray".equalsIgnoreCase(st.sval)) {
                        st.nextToken(); // skip '('
                        st.nextToken(); // skip '['
                        SceneParser.readRangePair(st); // minH maxH
                        st.nextToken(); // skip ','
                        SceneParser.readRangePair(st); // minV maxV
                        st.nextToken(); // skip ','
                        // read vertex list
                        int[] arrayInfo;
                        // Heights arrive in vPoints as Doubles rather than PdVector, which the
                        // point loop below relies on.
                        arrayInfo = readArrayValues(st, vPoints); // numX
                        // =
                        // numVLines,
                        // numY
                        // =
                        // valPerVline
                        if (arrayInfo != null) {
                            numx = arrayInfo[0];
                            numy = arrayInfo[1];
                        }
                        st.nextToken(); // ','
                        while (st.ttype != ')') {
                            trashString += skipExpression(st);
                            st.nextToken();
                        }
                    } else if (st.ttype == '[') {
                        // read vertex list
                        int[] arrayInfo;
                        arrayInfo = readArrayValues(st, vPoints); // numX =
                        // numVLines,
                        // numY =
                        // valPerVline
                        if (arrayInfo != null) {
                            numx = arrayInfo[0];
                            numy = arrayInfo[1];
                        }
                    } else {
                        trashString += skipExpression(st);
                    }
                    st.nextToken();
                }
                // Without a height array, nothing is added.
                if (numx != 0 && numy != 0) {
                    SurfaceModel geom = new SurfaceModel();
                    geom.setType(33);
                    geom.setDimension(3);
                    geom.setPointCount(numx * numy);
                    int ii = 0;
                    // Spacing between grid columns: minx 0, maxx 2 and numx 3 give 1, so x takes
                    // the values 0, 1 and 2.
                    double xiter = (maxx - minx) / (numx - 1);
                    double yiter = (maxy - miny) / (numy - 1);
                    // Heights are stored row by row, so ii = xi*numy + yi matches the vertex index
                    // the faces use below.
                    for (int xi = 0; xi < numx; xi++)
                        for (int yi = 0; yi < numy; yi++) {
                            Double tr = (Double) vPoints.elementAt(ii);
                            ii++;
                            geom.getPoint(ii - 1).set(
                                    minx + xiter * xi,
                                    miny + yiter * yi, tr.doubleValue());
                        }
                    vPoints.removeAllElements();
                    geom.setFixedSides(4); // quadrilaterals
                    // One quadrilateral per pair of adjacent rows and columns, so numx 3 and numy
                    // 4 give 6 faces.
                    geom.setFaceCount((numx - 1) * (numy - 1));
                    geom.ensureNormalFaces();
                    int j = 0;
                    IntVector[] face = geom.getNormalFaces();
                    int i = 0;
                    // Face j = xi*(numy-1) + yi. Its neighbour slots are: 0 the next row, 1 the
                    // next column, 2 the previous row, 3 the previous column. Slots on the border
                    // are left unset. Each row has numy-1 faces, hence the offsets j ± (numy-1).
                    for (int xi = 0; xi < numx - 1; xi++) {
                        for (int yi = 0; yi < numy - 1; yi++) {
                            if (xi < numx - 2)
                                face[j].data[0] = j + numy - 1;
                            if (yi < numy - 2)
                                face[j].data[1] = j + 1;
                            if (xi > 0)
                                face[j].data[2] = j - numy + 1;
                            if (yi > 0)
                                face[j].data[3] = j - 1;
                            // Corner order is (i,yi), (i+1,yi), (i+1,yi+1), (i,yi+1), as vertex
                            // indices i*numy + yi; with numy 3 the first face is {0, 3, 4, 1}.
                            geom.getFace(j++).set(i
                                    * numy + yi, (i + 1)
                                    * numy + yi, (i + 1)
                                    * numy + (yi + 1),
                                    i * numy + (yi + 1));
                        }
                        i++;
                    }
                    // readPrimitiveOption runs at the top of every argument, so slot
                    // primitiveCount exists even when GRID had no options. The default title keeps
                    // its Grid prefix through the title pass below.
                    if (titlesPerPrimitive.elementAt(primitiveCount) == null) {
                        titlesPerPrimitive.setElementAt("Grid[" + primitiveCount + "]", primitiveCount);
                    }
                    addPrimitive(geom);
                }
            } // cond - GRID
            else if ("MESH".equalsIgnoreCase(st.sval)) {
                // MESH gives explicit vertices in rows; faces are built with the same
                // quadrilateral layout as GRID.
                int numx, numy;
                numx = 0;
                numy = 0;
                st.nextToken(); // '('
                while (st.ttype != ')') {
                    st.nextToken();
                    st.pushBack();
                    if (readPrimitiveOption(st, primitiveCount)) {
                        continue;
                    }
                    // MESH VERTEX VALUES
                    else if ("Array".equalsIgnoreCase(st.sval)
                            || "hfarray".equalsIgnoreCase(st.sval)) {
                        st.nextToken(); // skip '('
                        st.nextToken(); // skip '['
                        SceneParser.readRangePair(st); // minH maxH
                        st.nextToken(); // skip ','
                        SceneParser.readRangePair(st); // minV maxV
                        st.nextToken(); // skip ','
                        // The Array form of MESH carries a third range pair before the vertex
                        // rows; all three are discarded.
                        SceneParser.readRangePair(st);
                        st.nextToken(); // skip ','
                        // read vertex list
                        int[] arrayInfo;
                        // readMeshPoints returns {rows, pointsPerRow} and appends the PdVector
                        // points row by row.
                        arrayInfo = readMeshPoints(st, vPoints, dim); // numX =
                        // numVLines,
                        // numY =
                        // ptPerVline
                        if (arrayInfo != null) {
                            numx = arrayInfo[0];
                            numy = arrayInfo[1];
                        }
                        st.nextToken(); // ','
                        while (st.ttype != ')') {
                            trashString += skipExpression(st);
                            st.nextToken();
                        }
                    } else if (st.ttype == '[') {
                        // read vertex list
                        int[] arrayInfo;
                        arrayInfo = readMeshPoints(st, vPoints, dim); // numX =
                        // numVLines,
                        // numY =
                        // ptPerVline
                        if (arrayInfo != null) {
                            numx = arrayInfo[0];
                            numy = arrayInfo[1];
                        }
                    } else {
                        trashString += skipExpression(st);
                    }
                    st.nextToken();
                }
                // The face layout needs every row to hold numy points, which readMeshPoints
                // enforces by throwing otherwise.
                if (numx != 0 && numy != 0) {
                    SurfaceModel geom = new SurfaceModel();
                    geom.setType(33);
                    geom.setDimension(dim);
                    geom.setPointCount(vPoints.size());
                    // consolidate all vertices
                    int k = 0;
                    Enumeration enum3 = vPoints.elements();
                    while (enum3.hasMoreElements()) {
                        geom.setPoint(k++, (PdVector) enum3.nextElement());
                    }
                    vPoints.removeAllElements();
                    geom.setFixedSides(4); // quadrilaterals
                    geom.setFaceCount((numx - 1) * (numy - 1));
                    geom.ensureNormalFaces();
                    int j = 0;
                    IntVector[] face = geom.getNormalFaces();
                    int i = 0;
                    for (int a = 0; a < numx - 1; a++) {
                        for (int b = 0; b < numy - 1; b++) {
                            if (a < numx - 2)
                                face[j].data[0] = j + numy - 1;
                            if (b < numy - 2)
                                face[j].data[1] = j + 1;
                            if (a > 0)
                                face[j].data[2] = j - numy + 1;
                            if (b > 0)
                                face[j].data[3] = j - 1;
                            geom.getFace(j++).set(i
                                    * numy + b, (i + 1)
                                    * numy + b, (i + 1)
                                    * numy + (b + 1),
                                    i * numy + (b + 1));
                        }
                        i++;
                    }
                    if (titlesPerPrimitive.elementAt(primitiveCount) == null) {
                        titlesPerPrimitive.setElementAt("Mesh[" + primitiveCount + "]", primitiveCount);
                    }
                    addPrimitive(geom);
                }
            } // cond - MESH
            else if ("ISOSURFACE".equalsIgnoreCase(st.sval)) {
                // ISOSURFACE is pushed back and skipped entirely.
                st.pushBack();
                trashString += skipExpression(st);
            } else if ("ANIMATE".equalsIgnoreCase(st.sval)) {
                // Sets the inherited modified flag and starts a fresh frameSizes; from here on,
                // each ']' closes a frame.
                modified = true;
                frameSizes = new Vector();
            }
            // TITLE
            else if ("TITLE".equalsIgnoreCase(st.sval)) {
                // Reads the '(' before the global title text.
                st.nextToken();
                title = readExpressionText(st);
                st.nextToken(); // ')' or ']'
            }
            // SYMBOL
            else if ("SYMBOL".equalsIgnoreCase(st.sval)) {
                st.pushBack();
                // readKeywordValue consumes SYMBOL, '(' , the word and one more token, and then
                // the number is the symbol size. Later every primitive gets vertex size symbol/3 +
                // 1, so 6 gives 3.
                surfaceStyle = readKeywordValue(st, "SYMBOL");
                symbol = DoubleSlider.readNumber(st);
                st.nextToken();
            }
            // TITLEFONT - read and ignored
            else if ("TITLEFONT".equalsIgnoreCase(st.sval)) {
                st.pushBack();
                readKeywordValue(st, "TITLEFONT");
            }
            // STYLE
            else if ("STYLE".equalsIgnoreCase(st.sval)) {
                st.pushBack();
                style = readKeywordValue(st, "STYLE");
            }
            // GENERAL COLORS
            else if ("COLOR".equalsIgnoreCase(st.sval)) {
                st.pushBack();
                // Global color: a single color becomes defaultColor, and a list is ignored. A
                // shading keyword has already replaced shading inside readColors.
                Color[] readcolors = readColors(st, -1);
                if (readcolors != null) {
                    if (readcolors.length == 1)
                        defaultColor = readcolors[0];
                }
            } else if ("COLOUR".equalsIgnoreCase(st.sval)) {
                st.pushBack();
                Color[] readcolors = readColors(st, -1);
                if (readcolors != null) {
                    if (readcolors.length == 1)
                        defaultColor = readcolors[0];
                }
            }
            // TRANSPARENCY
            else if ("TRANSPARENCY".equalsIgnoreCase(st.sval)) {
                st.nextToken();
                // The TRANSPARENCY value is used by load for type 33 geometries only.
                transparency = DoubleSlider.readNumber(st);
                st.nextToken(); // ')' or ']'
            }
            // THICKNESS
            else if ("THICKNESS".equalsIgnoreCase(st.sval)) {
                st.nextToken();
                thickness = DoubleSlider.readNumber(st);
                st.nextToken(); // ')' or ']'
            }
            // AXESLABELS
            else if ("AXESLABELS".equalsIgnoreCase(st.sval)) {
                st.pushBack();
                axesLabels = readAxesLabels(st);
            }
            // AXESSTYLE
            else if ("AXESSTYLE".equalsIgnoreCase(st.sval)) {
                st.pushBack();
                axesStyle = readKeywordValue(st, "AXESSTYLE");
            }
            // LIGHTMODEL
            else if ("LIGHTMODEL".equalsIgnoreCase(st.sval)) {
                st.pushBack();
                lightModel = readKeywordValue(st, "LIGHTMODEL");
            }
            // LIGHT
            else if ("LIGHT".equalsIgnoreCase(st.sval)) {
                st.pushBack();
                readLight(st, lightColors, lightPositions);
            }
            // SHADING
            else if ("SHADING".equalsIgnoreCase(st.sval)) {
                st.pushBack();
                shading = readKeywordValue(st, "SHADING");
            }
            // SCALING
            else if ("SCALING".equalsIgnoreCase(st.sval)) {
                st.pushBack();
                scaling = readKeywordValue(st, "SCALING");
            }
            // ORIENTATION
            else if ("ORIENTATION".equalsIgnoreCase(st.sval)) {
                st.pushBack();
                orientation = readOrientation(st);
            }
            // PROJECTION
            else if ("PROJECTION".equalsIgnoreCase(st.sval)) {
                st.pushBack();
                projection = readProjection(st);
            }
            // VIEW
            else if ("VIEW".equalsIgnoreCase(st.sval)) {
                st.pushBack();
                viewRanges = readViewRanges(st);

            }
            // anything else is skipped
            else {
                st.pushBack();
                // Unknown words are pushed back so that skipExpression treats them as the option
                // keyword.
                trashString += skipExpression(st);
            }
        } while (level > 0);
        // check surfaces
        int n = primitives.size();
        // shading starts as XYZ in parse, so special coloring stays on unless a SHADING option
        // cleared it.
        boolean specialColoring = (shading != null);
        PdVector[] extremes = null;
        if (specialColoring) {
            extremes = PdVector.resizeArray(null, 2, 3);
            // The min corner starts at MAX_VALUE and the max corner at NEGATIVE_INFINITY, so the
            // first primitive's bounds replace both.
            extremes[0].fill(Double.MAX_VALUE);
            extremes[1].fill(Double.NEGATIVE_INFINITY);
            // calculate extremes
            int primCount = 0;
            for (int i = 0; i < n; ++i) { // FOR SHADING: GET EXTREME VALUES FOR EACH
                // COORDINATE (Xmax,Xmin) etc
                SurfaceModel geom = (SurfaceModel) primitives.elementAt(i);
                if (geom != null) {
                    PdVector[] extr;
                    extr = geom.computeBounds();
                    if (extr != null) {
                        extremes[0].minWith(extr[0]);
                        extremes[1].maxWith(extr[1]);
                        ++primCount;
                    }
                }
            }
            // No primitive reported bounds, so shading by position is turned off.
            if (primCount == 0)
                specialColoring = false;
        }

        for (int i = 0; i < n; ++i) {
            SurfaceModel geom = (SurfaceModel) primitives.elementAt(i);
            if (geom != null) {
                // TITLE PROCESSING
                String title = (String) titlesPerPrimitive.elementAt(i);
                // Any title starting with Mesh or Grid, including the defaults set while reading,
                // is kept unchanged.
                if (title != null && (title.startsWith("Mesh") || title.startsWith("Grid"))) {
                    // Mesh and Grid default titles are kept as they are
                } else {
                    if (title != null) {
                    } else if (this.title != null && n == 1) {
                        // The global TITLE names the geometry only when there is exactly one
                        // primitive. Otherwise the name comes from the type and index, for example
                        // PointSet[2] for a type 30 geometry at index 2.
                        title = this.title;
                    } else if (geom.getType() == 33) // polyhedron
                    {
                        title = "ElementSet[" + i + "]";
                    } else if (geom.getType() == 32) {
                        title = "PolygonSet[" + i + "]";
                    } else if (geom.getType() == 31) {
                        title = "Polygon[" + i + "]";
                    } else if (geom.getType() == 30) {
                        title = "PointSet[" + i + "]";
                    } else {
                        title = "SurfaceModel[" + i + "]";
                    }
                }
                // set title
                geom.setName(title);

                // COLORS PROCESSING
                Object pcolor = colorsPerPrimitive.elementAt(i);
                Color[] colors = null;
                Color colorv = null;
                String grayScale = null;
                // Slot rules: a String is a shading keyword, a Color[] is one color or a list, and
                // null falls back to defaultColor.
                if (pcolor != null) {
                    if (pcolor instanceof String) { // shading keyword
                        grayScale = (String) pcolor;
                    } else {
                        colors = (Color[]) pcolor;
                        // only one color, not a list
                        if (colors.length == 1)
                            colorv = colors[0];
                    }
                } else
                    colorv = defaultColor;
                // SHADE PRIMITIVES IF NEEDED
                if (grayScale == null && specialColoring == true && geom.getDimension() == 3)
                    grayScale = shading;
                // Global shading reaches only 3D primitives without a keyword of their own. A
                // single color or defaultColor always wins over shading, because colorv is checked
                // first.
                if (colors == null || colors.length <= 1) {
                    if (colorv != null) {
                        if (geom.getType() == 33) { // polyhedron
                            geom.setGlobalElementColor(colorv);
                        } else if (geom.getType() == 32) { // polygon set
                            geom.setGlobalPolygonColor(colorv);
                        } else if (geom.getType() == 31) { // polygon
                            geom.setGlobalEdgeColor(colorv);
                        } else if (geom.getType() == 30) { // point
                            geom.setGlobalVertexColor(colorv);
                        }
                    } else if (grayScale != null) {
                        // Type 33 is colored per face by the *CurveColors helpers and then locked
                        // with setLocked(true).
                        if (geom.getType() == 33) { // polyhedron
                            if (grayScale.equalsIgnoreCase("NONE")) {
                                geom.setGlobalElementColor(Color.white);
                            } else if (grayScale.equalsIgnoreCase("XYZ")
                                    || grayScale.equalsIgnoreCase("XYZSHADING")) {
                                applyAxisCurveColors(geom, 3, extremes);
                                geom.setLocked(true);
                            } else if (grayScale.equalsIgnoreCase("XY")
                                    || grayScale.equalsIgnoreCase("XYSHADING")) {
                                applyAxisCurveColors(geom, 2, extremes);
                                geom.setLocked(true);
                            } else if (grayScale.equalsIgnoreCase("Z")
                                    || grayScale.equalsIgnoreCase("ZSHADING")) {
                                applyTwoColorCurveColors(geom, Color.blue,
                                        Color.red, extremes);
                                geom.setLocked(true);
                            } else if (grayScale.equalsIgnoreCase("ZHUE")) {
                                applyHueCurveColors(geom, extremes);
                                geom.setLocked(true);
                            } else if (grayScale.equalsIgnoreCase("ZGREYSCALE")
                                    || grayScale.equalsIgnoreCase("ZGRAYSCALE")) {
                                applyTwoColorCurveColors(geom, Color.black,
                                        Color.white, extremes);
                                geom.setLocked(true);
                            }
                        } else if (geom.getType() == 30) { // point
                            // For type 30, NONE leaves the colors as they are, and the other
                            // keywords color each vertex.
                            if (grayScale.equalsIgnoreCase("NONE")) {
                            } else if (grayScale.equalsIgnoreCase("XYZ")
                                    || grayScale.equalsIgnoreCase("XYZSHADING")) {
                                applyAxisColors(geom, 3, extremes);
                                geom.setGridSnap(true); geom.setSnapToPoints(true);
                            } else if (grayScale.equalsIgnoreCase("XY")
                                    || grayScale.equalsIgnoreCase("XYSHADING")) {
                                applyAxisColors(geom, 2, extremes);
                                geom.setGridSnap(true); geom.setSnapToPoints(true);
                            } else if (grayScale.equalsIgnoreCase("Z")
                                    || grayScale.equalsIgnoreCase("ZSHADING")) {
                                applyTwoColorGradient(geom, Color.blue,
                                        Color.red, extremes);
                                geom.setGridSnap(true); geom.setSnapToPoints(true);
                            } else if (grayScale.equalsIgnoreCase("ZHUE")) {
                                applyHueGradient(geom, extremes);
                                geom.setGridSnap(true); geom.setSnapToPoints(true);
                            } else if (grayScale.equalsIgnoreCase("ZGREYSCALE")
                                    || grayScale.equalsIgnoreCase("ZGRAYSCALE")) {
                                applyTwoColorGradient(geom, Color.black,
                                        Color.white, extremes);
                                geom.setGridSnap(true); geom.setSnapToPoints(true);
                            }
                        } else if (geom.getType() == 31) {// polygon
                            // In this branch type 31 ignores which keyword was given and always
                            // uses three-axis colors.
                            applyAxisFaceColors(geom, 3, extremes);
                            geom.setReceiveShadow(true);
                        } else if (geom.getType() == 32) { // polygon set
                            if (grayScale.equalsIgnoreCase("NONE")) {
                                geom.setGlobalPolygonColor(Color.black);
                            } else if (grayScale.equalsIgnoreCase("XYZ")
                                    || grayScale.equalsIgnoreCase("XYZSHADING")) {
                                // Type 32 gets both polygon colors and vertex colors from the same
                                // keyword.
                                applyAxisPolygonColors(geom, 3, extremes);
                                geom.setRenderPoints(true);
                                applyAxisColors(geom, 3, extremes);
                                geom.setGridSnap(true); geom.setSnapToPoints(true);
                            } else if (grayScale.equalsIgnoreCase("XY")
                                    || grayScale.equalsIgnoreCase("XYSHADING")) {
                                applyAxisPolygonColors(geom, 2, extremes);
                                geom.setRenderPoints(true);
                                applyAxisColors(geom, 2, extremes);
                                geom.setGridSnap(true); geom.setSnapToPoints(true);
                            } else if (grayScale.equalsIgnoreCase("Z")
                                    || grayScale.equalsIgnoreCase("ZSHADING")) {
                                applyTwoColorPolygonColors(geom, Color.blue,
                                        Color.red, extremes);
                                geom.setRenderPoints(true);
                                applyTwoColorGradient(geom, Color.blue,
                                        Color.red, extremes);
                                geom.setGridSnap(true); geom.setSnapToPoints(true);
                            } else if (grayScale.equalsIgnoreCase("ZHUE")) {
                                applyHuePolygonColors(geom, extremes);
                                geom.setRenderPoints(true);
                                applyHueGradient(geom, extremes);
                                geom.setGridSnap(true); geom.setSnapToPoints(true);
                            } else if (grayScale.equalsIgnoreCase("ZGREYSCALE")
                                    || grayScale.equalsIgnoreCase("ZGRAYSCALE")) {
                                applyTwoColorPolygonColors(geom, Color.black,
                                        Color.white, extremes);
                                geom.setRenderPoints(true);
                                applyTwoColorGradient(geom, Color.black,
                                        Color.white, extremes);
                                geom.setGridSnap(true); geom.setSnapToPoints(true);
                            }
                        }
                    }
                } else {
                    // For type 33 a color list's length decides its use: one per vertex gives
                    // vertex colors, one per face gives element colors, and any other length is
                    // ignored. A 3 by 3 mesh has 9 points and 4 faces, so a list of 4 colors
                    // colors the faces.
                    if (geom.getType() == 33) { // polyhedron
                        if (colors.length == geom.getPointCount()) {
                            geom.setPointColors(colors);
                            geom.setShowVertexColors(true);
                            geom.setGridSnap(true); geom.setSnapToPoints(true);
                            geom.setLocked(true);
                        } else if (colors.length == geom.getFaceCount()) {
                            geom.setElementColors(colors);
                            geom.setLocked(true);
                        }
                    } else if (geom.getType() == 32) { // polygon set
                        geom.setPolygonColors(colors);
                        geom.setRenderPoints(true);
                    } else if (geom.getType() == 31) { // polygon
                        geom.setPolygonColors(colors);
                        geom.setReceiveShadow(true);
                    } else if (geom.getType() == 30) { // point
                        geom.setPointColors(colors);
                        geom.setShowVertexColors(true);
                    }
                }

                // set styles
                String style = (String) stylesPerPrimitive.elementAt(i);
                // A primitive without its own STYLE uses the global style, and may still end up
                // with null.
                if (style == null)
                    style = this.style;
                if (geom.getType() == 33) { // polyhedron
                    geom.setEnabled(true);
                    geom.setUseShadow(true);
                    geom.setClosedCurve(false);
                    if (style == null || style.equalsIgnoreCase("PATCH")
                            || style.equalsIgnoreCase("PATCHCONTOUR")) {
                        geom.setClosedCurve(false);
                    } else if (style.equalsIgnoreCase("HIDDEN")) {
                        geom.setGlobalElementColor(Color.white);
                        geom.setClosedCurve(false);
                        if (colorv != null) {
                            geom.setGlobalEdgeColor(colorv);
                        }
                    } else if (style.equalsIgnoreCase("PATCHNOGRID")) {
                        geom.setUseShadow(false);
                    } else if (style.equalsIgnoreCase("LINE")
                            || style.equalsIgnoreCase("WIREFRAME")
                            || style.equalsIgnoreCase("CONTOUR")) {
                        geom.setEnabled(false);
                        if (colorv != null) {
                            geom.setGlobalEdgeColor(colorv);
                        }
                    } else if (style.equalsIgnoreCase("POINT")) {
                        geom.setEnabled(false);
                        geom.setUseShadow(false);
                        geom.setClosedCurve(true);
                        if (colorv != null) {
                            geom.setGlobalVertexColor(colorv);
                        }
                    }
                } else if (geom.getType() == 32) { // polygon set
                    geom.setClosedSurface(true);
                    geom.setClosedCurve(false);
                    if (style == null || style.equalsIgnoreCase("LINE")) {
                    } else if (style.equalsIgnoreCase("POINT")) {
                        geom.setClosedSurface(false);
                        geom.setClosedCurve(true);
                        if (colorv != null) {
                            geom.setGlobalVertexColor(colorv);
                        }
                    }
                } else if (geom.getType() == 31) { // polygon
                    geom.setClosedSurface(true);
                    geom.setClosedCurve(false);
                    if (style == null || style.equalsIgnoreCase("LINE")) {
                    } else if (style.equalsIgnoreCase("POINT")) {
                        geom.setClosedSurface(false);
                        geom.setClosedCurve(true);
                        if (colorv != null) {
                            geom.setGlobalVertexColor(colorv);
                        }
                    }
                } else if (geom.getType() == 30) { // point
                    geom.setClosedCurve(true);
                    if (style == null || style.equalsIgnoreCase("POINT")) {
                    } else { // "LINE"
                        geom.setClosedCurve(false);
                    }
                }
                // The same SYMBOL size is applied to every primitive of this call.
                if ((surfaceStyle != null) && (symbol != -1.0)) // symbol size
                {
                    geom.setGlobalVertexSize(symbol / 3.0 + 1);
                }
                // set thickness
                Double thickValue = (Double) thicknessesPerPrimitive.elementAt(i);
                // A primitive's own THICKNESS wins over the global one. Only positive values are
                // applied, through the setter that matches the type.
                double thick = this.thickness;
                if (thickValue != null) {
                    thick = thickValue.doubleValue();
                }
                if (thick > 0) {
                    if (geom.getType() == 33) {
                        geom.setGlobalEdgeSize(thick);
                    } else if (geom.getType() == 32) {
                        geom.setGlobalPolygonSize(thick);
                    } else if (geom.getType() == 31) {
                        geom.setGlobalEdgeSize(thick);
                    } else if (geom.getType() == 30) {
                        geom.setGlobalVertexSize(thick);
                    }
                }
            }
        }
        // set view
        if (viewRanges != null) {
            // Three {low, high} pairs, each starting unbounded as (-infinity, MAX_VALUE); load
            // treats a finite low end as a set range.
            this.viewBounds = PdVector.resizeArray(null,
                    3, 2);
            for (int i = 0; i < 3; i++)
                viewBounds[i].set(
                        Double.NEGATIVE_INFINITY, Double.MAX_VALUE);
            int size = viewRanges.length;
            // A single range applies to the third axis, index 2. Longer arrays fill the axes in
            // order, and null slots stay unbounded.
            if (size == 1) {
                if (viewRanges[0] != null)
                    viewBounds[2].set(viewRanges[0][0], viewRanges[0][1]);
            } else {
                for (int i = 0; i < size; i++)
                    if (viewRanges[i] != null)
                        viewBounds[i].set(viewRanges[i][0], viewRanges[i][1]);
            }
        }

        return primitives;
    }

    /**
     * Registers geom as primitive primitiveCount and counts it toward the current animation frame.
     * Resizing every per-primitive vector to the new count keeps slot i aligned with primitive i,
     * padding with null where no option was stored.
     */
    private void addPrimitive(SurfaceModel geom) {
        ++primitivesInFrame;
        ++primitiveCount;
        primitives.addElement(geom);
        colorsPerPrimitive.setSize(primitiveCount);
        stylesPerPrimitive.setSize(primitiveCount);
        thicknessesPerPrimitive.setSize(primitiveCount);
        titlesPerPrimitive.setSize(primitiveCount);
    }

    /**
     * Checks whether the pushed-back current token starts a per-primitive option and, if so, reads
     * the option into slot primCount. The vectors are first grown to primCount + 1 so the slot
     * exists even when nothing is stored. For non-words and unknown words it returns false and
     * consumes nothing. For an option it also reads the following ',' or ')', which the caller
     * then tests directly.
     */
    private boolean readPrimitiveOption(StreamTokenizer st, int primCount)
            throws IOException {
        colorsPerPrimitive.setSize(primCount + 1);
        stylesPerPrimitive.setSize(primCount + 1);
        thicknessesPerPrimitive.setSize(primCount + 1);
        titlesPerPrimitive.setSize(primCount + 1);
        if (st.sval == null) {
            return false;
        } else if ("COLOUR".equalsIgnoreCase(st.sval)
                || "COLOR".equalsIgnoreCase(st.sval)) {
            // readColors re-reads the pushed-back keyword itself. For a shading keyword it stores
            // the word and returns null, so nothing is overwritten here.
            Color[] readcolors = readColors(st, primCount);
            if (readcolors != null)
                colorsPerPrimitive.setElementAt(readcolors, primCount);
        }
        // GENERAL STYLE
        else if ("STYLE".equalsIgnoreCase(st.sval)) {
            String thestyle = readKeywordValue(st, "STYLE");
            stylesPerPrimitive.setElementAt(thestyle, primCount);
        }
        // THICKNESS ONLY
        else if ("THICKNESS".equalsIgnoreCase(st.sval)) {
            // Consumes the THICKNESS keyword; the next read takes the '('.
            st.nextToken();
            st.nextToken();
            double thethickness = DoubleSlider.readNumber(st);
            thicknessesPerPrimitive.setElementAt(new Double(thethickness)
                    , primCount);
            st.nextToken(); // ')'
        }
        // TITLE
        else if ("TITLE".equalsIgnoreCase(st.sval)) {
            st.nextToken();
            st.nextToken(); // '('
            String thestring = readExpressionText(st);
            titlesPerPrimitive.setElementAt(thestring, primCount);
            st.nextToken(); // ')' or ']'
        } else if ("SCALING".equalsIgnoreCase(st.sval)) {
            // SCALING inside a primitive still sets the global scaling field.
            scaling = readKeywordValue(st, "SCALING");
        } else
            return false;
        // Reads the token after the option, the ',' or ')' the caller tests.
        st.nextToken();
        return true;
    }

    /**
     * Configures the tokenizer and walks the top level of the source, handing each PLOT (2D) and
     * PLOT3D (3D) call to readPrimitives. Returns true at end of input when all braces and
     * brackets balanced. Returns false on any IOException, including unbalanced brackets or an
     * unexpected token.
     */
    private boolean parse(BufferedReader in) {
        StreamTokenizer st = new StreamTokenizer(in);
        // Brackets, parentheses, '*', '^', '/' and ',' become single-character tokens. Making '/'
        // ordinary also stops it from starting comments, as it does by default.
        st.ordinaryChar('[');
        st.ordinaryChar(']');
        st.ordinaryChar('(');
        st.ordinaryChar(')');
        st.ordinaryChar('*');
        st.ordinaryChar('^');
        st.ordinaryChar('/');
        st.ordinaryChar(',');
        // '_' is made ordinary and then a word character, so names such as my_plot stay one word.
        st.ordinaryChar('_');
        st.wordChars('_', '_');
        // '#' starts a comment that runs to the end of the line.
        st.commentChar('#');
        st.parseNumbers();
        st.eolIsSignificant(false);
        // Backslashes count as whitespace, so a line ending in '\' continues without producing a
        // token.
        st.whitespaceChars('\\', '\\');
        // assume '`' and ''' or '"' have the same meaning.
        st.quoteChar('`');
        st.quoteChar('\"');
        st.quoteChar('\'');

        int level = 0;
        int insideDir = 0;
        // Defaults before reading: XYZ shading and orthogonal projection (1).
        shading = "XYZ";
        projection = 1;
        try {
            while (true) {
                switch (st.nextToken()) {
                case StreamTokenizer.TT_WORD:
                    // Any other word at the top level is ignored.
                    if ("PLOT".equalsIgnoreCase(st.sval)) {
                        primitives = readPrimitives(st, 2, primitives);
                        if (primitives == null)
                            throw new IOException("failed reading PLOT");
                    } else if ("PLOT3D".equalsIgnoreCase(st.sval)) {
                        primitives = readPrimitives(st, 3, primitives);
                        if (primitives == null)
                            throw new IOException("failed reading PLOT3D");
                    }

                    break; // TT_WORD
                case '{':
                    ++level;
                    break;
                case '[':
                    ++insideDir;
                    break;
                case ']':
                    --insideDir;
                    if (insideDir < 0)
                        throw new IOException("More ']' than '['");
                    break;
                case '}':
                    --level;
                    if (level < 0)
                        throw new IOException("More '}' than '{'");
                    break;
                case StreamTokenizer.TT_EOF:
                    if (level != 0)
                        throw new IOException("'}' missing");
                    else if (insideDir != 0)
                        throw new IOException("']' missing");
                    return true;
                case ',':
                case ';':
                    break; // ignored
                // Any other token, such as a number or a '(' outside a PLOT, aborts the parse.
                default:
                    throw new IOException("parsing broke abnormally");
                }
            }
        } catch (IOException e) {
            // Any parse error, including errors thrown by the readers, makes load return null.
            return false;
        }
    }

    // ///////////////////////////////////////////////////////////////
    // EXTRA ROUTINES USED FOR COLORS
    // ///////////////////////////////////////////////////////////////
    public static boolean applyHueGradient(SurfaceModel geom, PdVector[] box) {
        // Colors every vertex by its position along axis k (z in 3D, y in 2D) within box, whose
        // two vectors are the min and max corners. The fraction t = (value - min)/(max - min) is
        // clamped to 0..1 and mapped to HSB hue 0.83333*(1-t), so the lowest points get hue 300
        // degrees and the highest hue 0. With min 0, max 4 and value 1, t is 0.25 and the hue
        // 0.625. Returns true when there are no points and false for dimension 0.
        int n = geom.getPointCount();
        if (n == 0)
            return true;
        int dimension = geom.getDimension();
        if (dimension == 0)
            return false;

        geom.ensurePointColors();
        PdVector[] xV = geom.getPoints(); // get vertices
        Color[] cV = geom.getPointColors(); // get vertex colors
        int k = Math.min(2, dimension - 1); // dimension to use
        // now color the vertices
        float hue, diff = (float) (box[1].data[k] - box[0].data[k]);
        // A flat box would divide by zero; with diff 1, t becomes the raw offset from min, still
        // clamped.
        if (diff < 1e-10)
            diff = 1;
        for (int i = 0; i < n; ++i) {
            hue = (float) (xV[i].data[k] - box[0].data[k]) / diff;
            if (hue < 0)
                hue = 0;
            else if (hue > 1)
                hue = 1;
            cV[i] = new Color(Color.HSBtoRGB(
                    0.83333f * (1 - hue), 1, 1));
        }
        return true;
    }

    /**
     * Uses the same axis and clamped fraction t as applyHueGradient, but each vertex color is
     * ColorArrays.blendColors with weight 1 - t for bottom and t for top, so t = 0.25 gives
     * weights 0.75 and 0.25. readPrimitives uses it for blue to red and for black to white.
     */
    public static boolean applyTwoColorGradient(SurfaceModel geom,
            Color bottom, Color top, PdVector[] box) {
        int n = geom.getPointCount();
        if (n == 0)
            return true;
        int dimension = geom.getDimension();
        if (dimension == 0)
            return false;

        geom.ensurePointColors();
        PdVector[] xV = geom.getPoints(); // get vertices
        Color[] cV = geom.getPointColors(); // get vertex colors
        int k = Math.min(2, dimension - 1); // dimension to use
        // now color the vertices
        float diff = (float) (box[1].data[k] - box[0].data[k]);
        if (diff < 1e-10)
            diff = 1;
        for (int i = 0; i < n; ++i) {
            float fraction = (float) (xV[i].data[k] - box[0].data[k]) / diff;
            if (fraction < 0)
                fraction = 0;
            else if (fraction > 1)
                fraction = 1;
            cV[i] = ColorArrays.blendColors(1f - fraction, bottom, fraction, top);
        }
        return true;
    }

    /**
     * Colors each vertex by its position on up to axes axes, each coordinate's clamped fraction of
     * the box becoming one channel. Three axes give x, y, z as red, green, blue. Two give red and
     * green with blue 0. One gives red rising while blue falls. A 3D point at the centre of the
     * box gets (0.5, 0.5, 0.5).
     */
    public static boolean applyAxisColors(SurfaceModel geom, int axes, PdVector[] box) {
        int n = geom.getPointCount();
        if (n == 0)
            return true;
        int dimension = geom.getDimension();
        if (dimension == 0)
            return false;

        geom.ensurePointColors();
        PdVector[] xV = geom.getPoints(); // get vertices
        Color[] cV = geom.getPointColors(); // get vertex colors
        double diag[] = PdVector.difference(//
                box[1], box[0] //
                ).data;
        // Axes with no extent get divisor 1, which keeps the division finite.
        for (int i = 0; i < dimension; ++i)
            if (diag[i] < 1e-10)
                diag[i] = 1;

        // now color the vertices
        axes = Math.min(axes, dimension);
        float[] rgb = new float[axes];
        for (int i = 0; i < n; ++i) {
            for (int j = 0; j < axes; j++) { //x=Red,y=Green,(z=Blue)
                rgb[j] = (float) ((xV[i].data[j] - box[0].data[j]) / diag[j]);
                if (rgb[j] < 0)
                    rgb[j] = 0;
                else if (rgb[j] > 1)
                    rgb[j] = 1;
            }
            if (axes == 1) { // red to blue
                cV[i] = new Color(rgb[0], 0, 1 - rgb[0]);
            } else if (axes == 2) { // red and green
                cV[i] = new Color(rgb[0], rgb[1], 0);
            } else if (axes == 3) { // mixture of red, green, blue
                cV[i] = new Color(rgb[0], rgb[1], rgb[2]);
            }
        }
        return true;
    }

    /**
     * Colors each of the getSampleCount polygons by the midpoint of its first two vertices. axes
     * is capped at dimension - 1, so a 3D geometry uses only x and y, as red and green. For
     * endpoints (0,0,0) and (2,0,0) in the box from (0,0,0) to (2,2,2), the midpoint (1,0,0) gives
     * (0.5, 0, 0).
     */
    public static boolean applyAxisFaceColors(SurfaceModel geom, int axes, PdVector[] box) {
        int n = geom.getSampleCount();
        if (n == 0)
            return true;
        int dimension = geom.getDimension();
        if (dimension == 0)
            return false;

        geom.ensureSampleVertexColors();
        PdVector[] xV = geom.getPoints(); // get vertices
        IntVector[] poly = geom.getPolygons();
        Color[] cF = geom.getPolygonColors();
        PdVector v = new PdVector(dimension);
        double diag[];
        float[] rgb;
        axes = Math.min(axes, dimension - 1);
        diag = PdVector.difference(//
                box[1], box[0] //
                ).data;
        for (int i = 0; i < axes; ++i)
            if (diag[i] < 1e-10)
                diag[i] = 1;

        // color each edge by its midpoint
        rgb = new float[axes];
        for (int i = 0; i < n; ++i) {
            v.setLinearCombination(.5, xV[poly[i].data[0]],
                    .5, xV[poly[i].data[1]]);
            for (int j = 0; j < axes; j++) { //x=Red,y=Green,(z=Blue)
                rgb[j] = (float) ((v.data[j] - box[0].data[j]) / diag[j]);
                if (rgb[j] < 0)
                    rgb[j] = 0;
                else if (rgb[j] > 1)
                    rgb[j] = 1;
            }
            if (axes == 1) // red to blue
                cF[i] = new Color(rgb[0], 0, 1 - rgb[0]);
            else if (axes == 2) // red and green
                cF[i] = new Color(rgb[0], rgb[1], 0);
            else if (axes == 3) // mixture of red, green, blue
                cF[i] = new Color(rgb[0], rgb[1], rgb[2]);
        }
        return true;
    }

    // for polygons

    public static boolean applyHuePolygonColors(SurfaceModel geom, PdVector[] box) {
        // Hue coloring like applyHueGradient, but one color per polygon. Each color comes from the
        // point that DataSource.averagePoints builds from the polygon's vertex indices, with v
        // passed back in each time.
        int n = geom.getPolygonCount();
        if (n == 0)
            return true;
        int dimension = geom.getDimension();
        if (dimension == 0)
            return false;
        int k = Math.min(2, dimension - 1); // dimension to use

        geom.ensureSampleVertexColors();
        PdVector[] xV = geom.getPoints(); // get vertices
        IntVector[] poly = geom.getPolygons();
        Color[] cP = geom.getPolygonColors();
        PdVector v = new PdVector(dimension);

        // now color the polygons
        float diff = (float) (box[1].data[k] - box[0].data[k]);
        if (diff < 1e-10)
            diff = 1;
        double hue;
        for (int i = 0; i < n; ++i) {
            v = DataSource.averagePoints(v, xV, poly[i].data);
            hue = (v.data[k] - box[0].data[k]) / diff;
            if (hue < 0)
                hue = 0;
            else if (hue > 1)
                hue = 1;
            cP[i] = new Color(Color.HSBtoRGB(
                    0.83333f * (1 - (float) hue), 1, 1));
        }
        return true;
    }

    /**
     * Two-color blend like applyTwoColorGradient, but one color per polygon, taken at the point
     * DataSource.averagePoints builds from that polygon's vertex indices.
     */
    public static boolean applyTwoColorPolygonColors(SurfaceModel geom,
            Color bottom, Color top, PdVector[] box) {
        int n = geom.getPolygonCount();
        if (n == 0)
            return true;
        int dimension = geom.getDimension();
        if (dimension == 0)
            return false;

        geom.ensureSampleVertexColors();
        PdVector[] xV = geom.getPoints(); // get vertices
        IntVector[] poly = geom.getPolygons();
        Color[] cP = geom.getPolygonColors();
        PdVector v = new PdVector(dimension);
        int k = Math.min(2, dimension - 1); // dimension to use

        // now color the polygons
        float diff = (float) (box[1].data[k] - box[0].data[k]);
        if (diff < 1e-10)
            diff = 1;
        double fr; // fraction.
        for (int i = 0; i < n; ++i) {
            v = DataSource.averagePoints(v, xV, poly[i].data);
            fr = (v.data[k] - box[0].data[k]) / diff;
            if (fr < 0)
                fr = 0;
            else if (fr > 1)
                fr = 1;
            cP[i] = ColorArrays.blendColors(1f - (float) fr, bottom, (float) fr, top);
        }
        return true;
    }

    /**
     * Axis coloring like applyAxisColors, but one color per polygon at its averagePoints point.
     * Here axes is capped at dimension, so a 3D geometry uses all three channels, unlike
     * applyAxisFaceColors.
     */
    public static boolean applyAxisPolygonColors(SurfaceModel geom, int axes, PdVector[] box) {
        int n = geom.getPolygonCount();
        if (n == 0)
            return true;
        int dimension = geom.getDimension();
        if (dimension == 0)
            return false;

        geom.ensureSampleVertexColors();
        PdVector[] xV = geom.getPoints(); // get vertices
        IntVector[] poly = geom.getPolygons();
        Color[] cP = geom.getPolygonColors();
        PdVector v = new PdVector(dimension);
        double diag[] = PdVector.difference(//
                box[1], box[0] //
                ).data;

        // now color the polygons
        axes = Math.min(axes, dimension);
        for (int i = 0; i < axes; ++i)
            if (diag[i] < 1e-10)
                diag[i] = 1;
        float[] rgb = new float[axes];
        for (int i = 0; i < n; ++i) {
            v = DataSource.averagePoints(v, xV, poly[i].data);
            for (int j = 0; j < axes; j++) { //x=Red,y=Green,(z=Blue)
                rgb[j] = (float) ((v.data[j] - box[0].data[j]) / diag[j]);
                if (rgb[j] < 0)
                    rgb[j] = 0;
                else if (rgb[j] > 1)
                    rgb[j] = 1;
            }
            if (axes == 1) // red to blue
                cP[i] = new Color(rgb[0], 0, 1 - rgb[0]);
            else if (axes == 2) // red and green
                cP[i] = new Color(rgb[0], rgb[1], 0);
            else if (axes == 3) // mixture of red, green, blue
                cP[i] = new Color(rgb[0], rgb[1], rgb[2]);
        }
        return true;
    }

    // for elements

    public static boolean applyHueCurveColors(SurfaceModel geom, PdVector[] box) {
        // Hue coloring per face from getFaces into the element colors; readPrimitives uses it for
        // type 33 geometries with ZHUE.
        int n = geom.getFaceCount();
        if (n == 0)
            return true;
        int dimension = geom.getDimension();
        if (dimension == 0)
            return false;

        geom.ensureElementColors();
        PdVector[] xV = geom.getPoints(); // get vertices
        IntVector[] poly = geom.getFaces();
        Color[] cL = geom.getElementColors();
        PdVector v = new PdVector(dimension);
        int k = Math.min(2, dimension - 1); // dimension to use

        // now color the elements
        float diff = (float) (box[1].data[k] - box[0].data[k]);
        if (diff < 1e-10)
            diff = 1;
        double hue;
        for (int i = 0; i < n; ++i) {
            v = DataSource.averagePoints(v, xV, poly[i].data);
            hue = (v.data[k] - box[0].data[k]) / diff;
            if (hue < 0)
                hue = 0;
            else if (hue > 1)
                hue = 1;
            cL[i] = new Color(Color.HSBtoRGB(
                    0.83333f * (1 - (float) hue), 1, 1));
        }
        return true;
    }

    public static boolean applyTwoColorCurveColors(SurfaceModel geom,
            Color bottom, Color top, PdVector[] box) {
        // Two-color blend per face into the element colors; readPrimitives uses it for type 33
        // with Z and grey-scale shading.
        int n = geom.getFaceCount();
        if (n == 0)
            return true;
        int dimension = geom.getDimension();
        if (dimension == 0)
            return false;

        geom.ensureElementColors();
        PdVector[] xV = geom.getPoints(); // get vertices
        IntVector[] poly = geom.getFaces();
        Color[] cL = geom.getElementColors();

        PdVector v = new PdVector(dimension);
        int k = Math.min(2, dimension - 1); // dimension to use

        // now color the elements
        float diff = (float) (box[1].data[k] - box[0].data[k]);
        if (diff < 1e-10)
            diff = 1;
        double fr; // fraction.
        for (int i = 0; i < n; ++i) {
            v = DataSource.averagePoints(v, xV, poly[i].data);
            fr = (v.data[k] - box[0].data[k]) / diff;
            if (fr < 0)
                fr = 0;
            else if (fr > 1)
                fr = 1;
            cL[i] = ColorArrays.blendColors(1f - (float) fr, bottom, (float) fr, top);
        }
        return true;
    }

    /**
     * Axis coloring per face into the element colors. With two axes, red is fixed at 220 while
     * green 78 + 172*x and blue 29 + 200*y grow with the fractions, so (0, 0) gives (220, 78, 29)
     * and (1, 1) gives (220, 250, 229).
     */
    public static boolean applyAxisCurveColors(SurfaceModel geom, int axes, PdVector[] box) {
        int n = geom.getFaceCount();
        if (n == 0)
            return true;
        int dimension = geom.getDimension();
        if (dimension == 0)
            return false;

        geom.ensureElementColors();
        PdVector[] xV = geom.getPoints(); // get vertices
        IntVector[] poly = geom.getFaces();
        Color[] cL = geom.getElementColors();
        PdVector v = new PdVector(dimension);

        // now color the elements
        axes = Math.min(axes, dimension);
        double diag[] = PdVector.difference(//
                box[1], box[0] //
                ).data;
        for (int i = 0; i < axes; ++i)
            if (diag[i] < 1e-10)
                diag[i] = 1;
        float[] rgb = new float[axes];
        for (int i = 0; i < n; ++i) {
            v = DataSource.averagePoints(v, xV, poly[i].data);
            for (int j = 0; j < axes; j++) { //x=Red,y=Green,(z=Blue)
                rgb[j] = (float) ((v.data[j] - box[0].data[j]) / diag[j]);
                if (rgb[j] < 0)
                    rgb[j] = 0;
                else if (rgb[j] > 1)
                    rgb[j] = 1;
            }
            if (axes == 1) // red to blue
                cL[i] = new Color(rgb[0], 0, 1 - rgb[0]);
            else if (axes == 2) // fixed red, varying green and blue
                cL[i] = new Color(220, 78 + (int) (rgb[0] * 172),
                        29 + (int) (rgb[1] * 200));
            else if (axes == 3) // mixture of red, green, blue
                cL[i] = new Color(rgb[0], rgb[1], rgb[2]);
        }
        return true;
    }

    // ////////////////////////////////////////////////////////////////
    // TRANSFORM
    // ////////////////////////////////////////////////////////////////

    public static PdVector sphericalToCartesian(
            double theta, double phi) {
        // Converts degrees to a unit vector, with theta measured from the y axis and phi turning
        // around it: (sin phi sin theta, cos theta, cos phi sin theta). (90, 0) gives about (0, 0,
        // 1). readLight and the preset lights in load use it.
        theta *= (Math.PI / 180);
        phi *= (Math.PI / 180);
        return new PdVector(Math.sin(phi) * Math.sin(theta),
                Math.cos(theta), Math.cos(phi) * Math.sin(theta));
    }

    public static PdVector polarToCartesian(
            double theta, double phi) {
        // Converts degrees to a unit vector, with phi measured from the z axis and theta turning
        // around it: (cos theta sin phi, sin theta sin phi, cos phi). (0, 90) gives about (1, 0,
        // 0). load uses it with the ORIENTATION angles.
        theta *= (Math.PI / 180);
        phi *= (Math.PI / 180);
        return new PdVector(Math.cos(theta) * Math.sin(phi),
                Math.sin(theta) * Math.sin(phi), Math.cos(phi));
    }

    // ////////////////////////////////////////////////////////////////
    // API
    // ////////////////////////////////////////////////////////////////

    public SurfaceModel[] load(BufferedReader src) {
        // Parses src and returns the geometries, or null for a null source, a failed parse or no
        // primitives. Each model gets setup that depends on its type. When all models share
        // dimension 2 or 3, a ChartStyle is built in settings from the fields read during parsing:
        // title, bounds and scaling, view cut, axes grid, light direction and projection, light
        // sources and axis labels. modified is reset first, and only ANIMATE sets it again.
        modified = false;
        if (src == null)
            return null;
        primitives = new Vector();
        primitiveCount = 0;
        if (!parse(src))
            return null;
        if (primitiveCount == 0)
            return null;

        models = new SurfaceModel[primitiveCount];
        int dimension = 0;
        int index = 0;
        Enumeration enum2 = primitives.elements();
        while (enum2.hasMoreElements()) {
            // dimension takes the first model's value and becomes -1 as soon as one model differs,
            // which skips the settings block below.
            models[index] = (SurfaceModel) enum2.nextElement();
            // Make sure all the geometries are of the same dimension
            if (dimension == 0)
                dimension = models[index].getDimension();
            else
                // -1 if some are 2D and some are 3D
                dimension = (dimension == models[index].getDimension() ? dimension
                        : -1);
            double nullTransparency = -1;
            switch (models[index].getType()) {
            case 33: // polyhedron
                // Only type 33 uses TRANSPARENCY: the value goes to setTolerance and a border is
                // drawn. Every type 33 model also gets ensureNormalFaces.
                if (transparency != nullTransparency) {
                    models[index].setTolerance(transparency);
                    models[index].setDrawBorder(true);
                }
                models[index].ensureNormalFaces();
                break;
            case 30:
                models[index].setClosedCurve(true);
                break;
            default:
                break;
            }
            ++index;
        }

        if ((dimension == 2) || (dimension == 3)) {
            settings = new ChartStyle();
            // title
            if (this.title != null) {
                settings.setName(this.title);
                settings.setFlag(33, true);
            }
            int validBox = 0;
            PdVector lo, hi;
            lo = new PdVector(dimension);
            hi = new PdVector(dimension);
            // Scaling is on when no SCALING option was read or when it is UNCONSTRAINED; this
            // local shadows the field.
            boolean scaling = this.scaling == null || this.scaling.equalsIgnoreCase("UNCONSTRAINED");

            boolean isViewBounds = (this.viewBounds != null);

            // Data bounds are only needed for scaling or for view cuts.
            if (isViewBounds || scaling) {
                PdVector[] mn = new PdVector[primitiveCount];
                PdVector[] mx = new PdVector[primitiveCount];
                // With animation, bounds come from the frame groups in modelGroups, which
                // getModelGroups builds; otherwise they come from every model.
                if (modified && modelGroups != null) {
                    for (int i = 0; i < frameCount; i++) {
                        int geoArrayLength = modelGroups[i].length;
                        for (int j = 0; j < geoArrayLength; j++) {
                            PdVector[] bbox2;
                            bbox2 = modelGroups[i][j].computeBoundsWithW();
                            if (bbox2 != null) {
                                mn[validBox] = bbox2[0];
                                mx[validBox] = bbox2[1];
                                validBox++;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < primitiveCount; i++) {
                        PdVector[] bbox;
                        bbox = models[i].computeBoundsWithW();
                        if (bbox != null) {
                            mn[validBox] = bbox[0];
                            mx[validBox] = bbox[1];
                            validBox++;
                        }
                    }
                }
                if (validBox > 0) {
                    PdVector.minOfAll(lo, mn, validBox);
                    PdVector.maxOfAll(hi, mx, validBox);
                } else {
                    // No bounds anywhere, so a default box from -10 to 10 is used on each axis.
                    lo.fill(-10);
                    hi.fill(10);
                }
            }
            settings.setFlag(35, scaling);
            settings.setFlag(46, scaling);

            PdVector thescale = new PdVector(3);
            if (scaling) {
                thescale.fill(1);
                double max = 0;
                for (int i = 0; i < dimension; ++i) {
                    // An axis with a VIEW range, shown by a finite low end, is measured by that
                    // range; the other axes by the data. Each axis is then scaled by max/delta, so
                    // ranges of 10, 2 and 5 give 1, 5 and 2. An axis with delta below 1e-10 keeps
                    // 1 and so ends up scaled by max.
                    double delta = (isViewBounds
                            && (viewBounds[i].getElement(0) != Double.NEGATIVE_INFINITY)) ? viewBounds[i].getElement(1)
                            - viewBounds[i].getElement(0)
                            : hi.data[i]
                                    - lo.data[i];
                    if (Math.abs(delta) > 1e-10)
                        thescale.setElement(i, delta);
                    if (delta > max)
                        max = delta;
                }
                for (int i = 0; i < dimension; ++i)
                    thescale.setElement(i, max
                            / thescale.getElement(i));

                settings.setOrigin(thescale);
            } else
                settings.setOrigin(null);
            if (isViewBounds) {
                boolean reallyCut = false;
                // An axis whose view range lies inside the data cuts the picture. An axis whose
                // range covers the data, including the unbounded default, is narrowed to the data
                // bounds. Data x in [0, 5] with view [-10, 10] becomes [0, 5], while view [1, 3]
                // sets reallyCut.
                for (int i = 0; i < dimension; ++i) {
                    if (viewBounds[i].getElement(0) > lo.data[i]
                            || viewBounds[i].getElement(1) < hi.data[i])
                        reallyCut = true;
                    else { // if the view is completely inside, just set it.
                        viewBounds[i].setElement(0, lo.data[i]);
                        viewBounds[i].setElement(1, hi.data[i]);
                    }
                }
                for (int i = 0; i < dimension; ++i) {
                    settings.setRange(i,
                            viewBounds[i].data);
                }
                settings.setFlag(36, reallyCut);
            }

            // background
            settings.setBackground(Color.white);
            settings.setItemCount(1);

            // In 2D the axes are shown unless AXESSTYLE is none, and the grid type defaults to 3.
            if (dimension == 2) {
                settings.setItemValue(0, 1);
                settings.setItemHigh(0, new PdVector(0.0, 0.0, 0.0));
                settings.setItemLow(0, new PdVector(0.0, 0.0, 1.0));
                settings.setTotalCount(1);
                // -----
                // GRID
                if (this.axesStyle != null) {
                    settings.setFlag(5, !this.axesStyle.equalsIgnoreCase("none"));
                    if (this.axesStyle.equalsIgnoreCase("frame")) {
                        settings.setGridType(6);
                    } else if (this.axesStyle.equalsIgnoreCase("box")
                            || this.axesStyle.equalsIgnoreCase("boxed")) {
                        settings.setGridType(6);
                        settings.setFlag(12, true);
                    } else if (this.axesStyle.equalsIgnoreCase("normal")) {
                        settings.setGridType(3);
                    } else
                        settings.setGridType(-1);
                } else {
                    settings.setFlag(5, true);
                    settings.setGridType(3);
                }
                // -----
            } else if (dimension == 3) {
                double lightTheta = 0;
                PdVector light;
                // With no ORIENTATION, a fixed default light direction is used. Otherwise the
                // ORIENTATION angles go through polarToCartesian, and lightTheta is 90 + theta for
                // phi 0, 90 - theta for phi 180, 180 for negative phi and 0 otherwise.
                if (this.orientation == null)
                    light = new PdVector(0.5, 0.5, 0.7071);
                else {
                    light = polarToCartesian(
                            this.orientation[0], this.orientation[1]);
                    if (this.orientation[1] == 0.)
                        lightTheta = 90. + this.orientation[0];
                    else if (this.orientation[1] == 180.)
                        lightTheta = 90. - this.orientation[0];
                    else if (this.orientation[1] < 0.)
                        lightTheta = 180.;
                }
                // The light direction is divided component-wise by the axis scale factors whenever
                // scaling is on.
                if (scaling) {
                    for (int i = 0; i < 3; i++)
                        light.setElement(i, light.getElement(i)
                                / thescale.getElement(i));
                }
                settings.setItemLow(0, light);
                settings.setItemValue(0, 0);
                settings.setItemHigh(0, new PdVector(0.0, 0.0, 0.0));
                settings.setItemFlagA(0, false);
                // Projection p is passed on as 4*(p-1)^2.
                settings.setItemMajor(0, 4 * (this.projection - 1) * (this.projection - 1));
                settings.setItemMinor(0, lightTheta);
                settings.setTotalCount(0);
                settings.setItemWidthA(0, 0.);
                settings.setItemWidthB(0, 0.);
                // -----
                // GRID
                if (this.axesStyle != null) {
                    settings.setFlag(5, !this.axesStyle.equalsIgnoreCase("none"));
                    if (this.axesStyle.equalsIgnoreCase("frame")) {
                        settings.setGridType(2);
                    } else if (this.axesStyle.equalsIgnoreCase("box")
                            || this.axesStyle.equalsIgnoreCase("boxed")) {
                        settings.setGridType(2);
                        settings.setFlag(12, true);
                    } else if (this.axesStyle.equalsIgnoreCase("normal")) {
                        settings.setGridType(0);
                    } else
                        settings.setGridType(-1);
                } else {
                    // In 3D the axes are hidden when no AXESSTYLE was given, unlike in 2D.
                    settings.setFlag(5, false);
                    settings.setGridType(-1);
                }
            }

            settings.setFlag(15, false);

            // LIGHT
            int lights = lightColors.size();
            // With no LIGHT options and no light model, or a model of none, active index 0 is set
            // and no series are created.
            if (lights <= 0 && (this.lightModel == null
                    || this.lightModel.equalsIgnoreCase("none"))) {
                settings.setActiveIndex(0);
            } else {
                settings.setActiveIndex(1); // set that we have some
                // lights

                // number of preset lights and ambient intensity
                int preset = 0;
                // Preset counts: LIGHT_1 to LIGHT_3 add three colored lights with ambient 0.5, and
                // LIGHT_4 adds one light with ambient 0.6. Any other model name adds none and
                // keeps ambient 0.2.
                double ambient = 0.2;
                if (this.lightModel != null
                        && !this.lightModel.equalsIgnoreCase("none")) {
                    // predefined lighting models
                    if (this.lightModel.equalsIgnoreCase("LIGHT_1")) {
                        preset = 3;
                        ambient = 0.5;
                    } else if (this.lightModel.equalsIgnoreCase("LIGHT_2")) {
                        preset = 3;
                        ambient = 0.5;
                    } else if (this.lightModel.equalsIgnoreCase("LIGHT_3")) {
                        preset = 3;
                        ambient = 0.5;
                    } else if (this.lightModel.equalsIgnoreCase("LIGHT_4")) {
                        preset = 1;
                        ambient = 0.6;
                    }
                }
                // One ambient series comes first, then the presets, then the LIGHT options, and
                // nowAt walks through them in that order. With LIGHT_2 and one LIGHT option there
                // are 5 series, the last named Light[4] (...).
                settings.setSeriesCount(1 + lights + preset);
                int nowAt = 0;
                settings.setSeriesName(nowAt, "Ambient");
                settings.setSeriesColor(nowAt, Color.white);
                settings.setSeriesAlpha(nowAt, ambient);
                settings.setSeriesType(nowAt, 0); // type ambient
                settings.setSeriesLow(nowAt, sphericalToCartesian(90, 0));
                settings.setSeriesStyle(nowAt, 1);
                settings.setSeriesIndex(nowAt++, 1);
                if (this.lightModel != null
                        && !this.lightModel.equalsIgnoreCase("none")) {
                    if (this.lightModel.equalsIgnoreCase("LIGHT_1")) {
                        settings.setSeriesName(nowAt, "Green");
                        settings.setSeriesColor(nowAt, Color.green);
                        settings.setSeriesLow(nowAt, sphericalToCartesian(90, -45));
                        settings.setSeriesAlpha(nowAt, 0.9);
                        settings.setSeriesStyle(nowAt, 1);
                        settings.setSeriesIndex(nowAt, 1);
                        settings.setSeriesType(nowAt++, 1);
                        settings.setSeriesName(nowAt, "Blue");
                        settings.setSeriesColor(nowAt, Color.blue);
                        settings.setSeriesLow(nowAt, sphericalToCartesian(-45, 45));
                        settings.setSeriesAlpha(nowAt, 0.9);
                        settings.setSeriesStyle(nowAt, 1);
                        settings.setSeriesIndex(nowAt, 1);
                        settings.setSeriesType(nowAt++, 1);
                        settings.setSeriesName(nowAt, "Red");
                        settings.setSeriesColor(nowAt, Color.red);
                        settings.setSeriesLow(nowAt, sphericalToCartesian(45, 90));
                        settings.setSeriesAlpha(nowAt, 0.9);
                        settings.setSeriesStyle(nowAt, 1);
                        settings.setSeriesIndex(nowAt, 1);
                        settings.setSeriesType(nowAt++, 1);
                    } else if (this.lightModel.equalsIgnoreCase("LIGHT_2")) {
                        settings.setSeriesName(nowAt, "Red");
                        settings.setSeriesColor(nowAt, Color.red);
                        settings.setSeriesLow(nowAt, sphericalToCartesian(90, 45));
                        settings.setSeriesAlpha(nowAt, 0.9);
                        settings.setSeriesStyle(nowAt, 1);
                        settings.setSeriesIndex(nowAt, 1);
                        settings.setSeriesType(nowAt++, 1);
                        settings.setSeriesName(nowAt, "Green");
                        settings.setSeriesColor(nowAt, Color.green);
                        settings.setSeriesLow(nowAt, sphericalToCartesian(45, 45));
                        settings.setSeriesAlpha(nowAt, 0.9);
                        settings.setSeriesStyle(nowAt, 1);
                        settings.setSeriesIndex(nowAt, 1);
                        settings.setSeriesType(nowAt++, 1);
                        settings.setSeriesName(nowAt, "Blue");
                        settings.setSeriesColor(nowAt, Color.blue);
                        settings.setSeriesLow(nowAt, sphericalToCartesian(-45, 90));
                        settings.setSeriesAlpha(nowAt, 0.9);
                        settings.setSeriesStyle(nowAt, 1);
                        settings.setSeriesIndex(nowAt, 1);
                        settings.setSeriesType(nowAt++, 1);
                    } else if (this.lightModel.equalsIgnoreCase("LIGHT_3")) {
                        settings.setSeriesName(nowAt, "Blue");
                        settings.setSeriesColor(nowAt, Color.blue);
                        settings.setSeriesLow(nowAt, sphericalToCartesian(45, 45));
                        settings.setSeriesAlpha(nowAt, 0.9);
                        settings.setSeriesStyle(nowAt, 1);
                        settings.setSeriesIndex(nowAt, 1);
                        settings.setSeriesType(nowAt++, 1);
                        settings.setSeriesName(nowAt, "Green");
                        settings.setSeriesColor(nowAt, Color.green);
                        settings.setSeriesLow(nowAt, sphericalToCartesian(45, 45));
                        settings.setSeriesAlpha(nowAt, 0.9);
                        settings.setSeriesStyle(nowAt, 1);
                        settings.setSeriesIndex(nowAt, 1);
                        settings.setSeriesType(nowAt++, 1);
                        settings.setSeriesName(nowAt, "Red");
                        settings.setSeriesColor(nowAt, Color.red);
                        settings.setSeriesLow(nowAt, sphericalToCartesian(135, 0));
                        settings.setSeriesAlpha(nowAt, 0.9);
                        settings.setSeriesStyle(nowAt, 1);
                        settings.setSeriesIndex(nowAt, 1);
                        settings.setSeriesType(nowAt++, 1);
                    } else if (this.lightModel.equalsIgnoreCase("LIGHT_4")) {
                        // PLAIN
                        settings.setSeriesName(nowAt, "Light-Grey");
                        settings.setSeriesColor(nowAt, Color.white);
                        settings.setSeriesLow(nowAt, sphericalToCartesian(60, 85));
                        settings.setSeriesAlpha(nowAt, 0.8);
                        settings.setSeriesStyle(nowAt, 1);
                        settings.setSeriesIndex(nowAt, 1);
                        settings.setSeriesType(nowAt++, 1);
                    }
                }
                if (lights > 0)
                    for (int i = 0; i < lights; ++i) {
                        Color theColor = (Color) lightColors.elementAt(i);
                        // The name includes the series index and the color components joined by
                        // ColorArrays.joinComponents.
                        settings.setSeriesName(nowAt, "Light[" + nowAt + "] ("
                                + ColorArrays.joinComponents(theColor, ", ") + ")");
                        settings.setSeriesColor(nowAt, theColor);
                        settings.setSeriesLow(nowAt, (PdVector) lightPositions
                                .elementAt(i));
                        settings.setSeriesAlpha(nowAt, 0.8);
                        settings.setSeriesStyle(nowAt, 1);
                        settings.setSeriesIndex(nowAt, 1);
                        settings.setSeriesType(nowAt++, 1);
                    }
            }
            settings.setFlag(3, true);

            settings.setLabels(axesLabels);

            // Axis point labels are set up only when a grid is shown; label i is visible only when
            // axesLabels has a non-null entry i.
            if (settings.getGridType() != -1) {
                settings.setPointCount(dimension);
                for (int i = 0; i < dimension; ++i) {
                    boolean ok = axesLabels != null && i < axesLabels.length && axesLabels[i] != null;
                    if (ok)
                        settings.setPointText(i, axesLabels[i]);
                    settings.setPointLabelVisible(i, ok);
                    settings.setPointColorIndex(i, 0);
                    settings.setPointVisible(i, true);
                    settings.setPointFlagB(i, true);
                    settings.setPointFlagC(i, false);
                    settings.setPointFlagD(i, false);
                    settings.setPointFlagE(i, true);
                    settings.setPointFlagF(i, true);
                }
            }
        }

        return models;
    }

    /**
     * Splits primitives into animation frames using frameSizes in order and stores the result in
     * modelGroups, so frameSizes {2, 3} give [p0, p1] and [p2, p3, p4]. Returns null unless
     * getModified() is true and ANIMATE created frameSizes. The local frameCount counts the
     * recorded sizes and shadows the field.
     */
    public SurfaceModel[][] getModelGroups() {
        if (getModified() && frameSizes != null) {
            int frameCount = frameSizes.size();
            modelGroups = new SurfaceModel[frameCount][];
            int index = 0;
            for (int i = 0; i < frameCount; i++) { // Frame by frame
                int geoCount = ((Integer) (frameSizes.elementAt(i)))
                        .intValue();
                modelGroups[i] = new SurfaceModel[geoCount];
                for (int j = 0; j < geoCount; j++) { // Fill arrays
                    modelGroups[i][j] = (SurfaceModel) primitives
                            .elementAt(index++);
                }
            }
            return modelGroups;
        }
        return null;
    }
}
