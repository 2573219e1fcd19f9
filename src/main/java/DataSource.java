/*
 * Base for displayable geometry that holds appearance state, flags, a transform vector, an
 * optional rotation, an optional pair of sweep matrices and a list of dependent board views. The
 * appearance state is seven slots, each with a style vector that setStyle writes at positions 0 to
 * 4, plus a color, a font size, a font style and a font name. The constructor fills the slots, and
 * setDimension resizes the parts tied to the dimension and resets the line and point styles.
 * Rotation, sweep and transform are created lazily by their getters, writeTo pushes the state into
 * a MeshPainter, clone gives the copy its own mutable members, and notifyChanged passes changes on
 * to the child views.
 */
import java.awt.Color;
import java.awt.Font;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Vector;

public abstract class DataSource extends NamedObject {
    public int lineStyle;
    public int pointStyle;
    public boolean filled;
    public boolean locked;
    public boolean hidden;
    public int type;
    /**
     * Created on the first setFlag call; while it is null every flag reads as off.
     */
    public BitSet flags;
    public String label;
    public Color[] colors;
    public int dimension;
    /**
     * sweepStart and sweepEnd are either both null or both set, because getSweepStart, getSweepEnd
     * and setSweep create or clear them together; setDimension relies on this.
     */
    public Matrix sweepStart;
    public Matrix sweepEnd;
    /**
     * Null until getRotation or setRotation runs; hasRotation only tests for null.
     */
    public Matrix rotation;
    /**
     * Its length follows the dimension; it stays null until it is set or read.
     */
    public PdVector transform;
    public PdVector fontSizes;
    public IntVector fontStyles;
    public String[] fontNames;
    public boolean modified;
    /**
     * One vector per appearance slot 0 to 6; setStyle writes entries 0 to 4 of the chosen slot.
     */
    public IntVector[] styles;
    public boolean enabled;
    public boolean selected;
    public transient Vector children2;      // list of all children

    // description tables, built once when the class is loaded
    static {
        String[][] styleDescriptions = {{AppConfig.getMessage(24142)},
                {AppConfig.getMessage(24143), AppConfig.getMessage(24144)},
                {AppConfig.getMessage(24143), AppConfig.getMessage(24144)},
                {AppConfig.getMessage(24145), AppConfig.getMessage(24146), AppConfig.getMessage(24147)},
                {AppConfig.getMessage(24145), AppConfig.getMessage(24146), AppConfig.getMessage(24147)},
                {AppConfig.getMessage(24145), AppConfig.getMessage(24146), AppConfig.getMessage(24147)},
                {AppConfig.getMessage(24148), AppConfig.getMessage(24149), AppConfig.getMessage(24150)},
                {AppConfig.getMessage(24148), AppConfig.getMessage(24149), AppConfig.getMessage(24150)},
                {AppConfig.getMessage(24148), AppConfig.getMessage(24149), AppConfig.getMessage(24150)},
                {AppConfig.getMessage(24151), AppConfig.getMessage(24152), AppConfig.getMessage(24153)},
                {AppConfig.getMessage(24151), AppConfig.getMessage(24152), AppConfig.getMessage(24153)},
                {AppConfig.getMessage(24151), AppConfig.getMessage(24152), AppConfig.getMessage(24153)}};

        String[][] fontDescriptions = {{AppConfig.getMessage(24154)},
                {AppConfig.getMessage(24154), AppConfig.getMessage(24155)},
                {AppConfig.getMessage(24154), AppConfig.getMessage(24155)},
                {AppConfig.getMessage(24154), AppConfig.getMessage(24155)},
                {AppConfig.getMessage(24154), AppConfig.getMessage(24155)},
                {AppConfig.getMessage(24154), AppConfig.getMessage(24156), AppConfig.getMessage(24157),
                        AppConfig.getMessage(24158)},
                {AppConfig.getMessage(24154), AppConfig.getMessage(24155)},
                {AppConfig.getMessage(24154), AppConfig.getMessage(24155)},
                {AppConfig.getMessage(24154), AppConfig.getMessage(24156), AppConfig.getMessage(24157),
                        AppConfig.getMessage(24158)},
                {AppConfig.getMessage(24154), AppConfig.getMessage(24155)},
                {AppConfig.getMessage(24154), AppConfig.getMessage(24155)},
                {AppConfig.getMessage(24154), AppConfig.getMessage(24156), AppConfig.getMessage(24157),
                        AppConfig.getMessage(24158)}};
    }

    /**
     * Starts at dimension 0 with type -1 and line style 3. Slots 0 to 4 take their size and style
     * from font 1, slots 5 and 6 take them from font 3, and every fontNames entry stays null.
     */
    public DataSource() {
        type = -1;
        lineStyle = 3;
        pointStyle = 0;
        rotation = null;
        enabled = true;
        children2 = null;
        transform = null;
        modified = false;

        // create the default styles for each appearance index
        styles = IntVector.resizeVectors(null, 7, 5); // 5 attributes

        colors = new Color[7]; // 7 colors
        fontSizes = new PdVector(7); // 7 sizes
        fontStyles = new IntVector(7); // 7 styles
        fontNames = new String[7]; // 7 font names

        Font face = AppConfig.getFont(1);
        Font faceEdge = AppConfig.getFont(3);


        setStyle(0, 0, 0, 0, 0, 1);
        setColor(0, Color.black);
        setFontSize(0, face.getSize());
        setFontStyle(0, face.getStyle());


        setStyle(1, 4, 4, 0, 0, 1);
        setColor(1, Color.black);
        setFontSize(1, face.getSize());
        setFontStyle(1, face.getStyle());

        setStyle(2, 4, 4, 0, 0, 1);
        setColor(2, Color.black);
        setFontSize(2, face.getSize());
        setFontStyle(2, face.getStyle());


        setStyle(3, 0, 0, 1, 1, 1);
        setColor(3, Color.orange);
        setFontSize(3, face.getSize());
        setFontStyle(3, face.getStyle());


        setStyle(4, 0, 0, 0, 0, 1);
        setColor(4, Color.orange);
        setFontSize(4, face.getSize());
        setFontStyle(4, face.getStyle());


        setStyle(5, 4, 4, 0, 0, 3);
        setColor(5, Color.black);
        setFontSize(5, faceEdge.getSize());
        setFontStyle(5, faceEdge.getStyle());

        setStyle(6, 4, 4, 0, 0, 3);
        setColor(6, Color.black);
        setFontSize(6, faceEdge.getSize());
        setFontStyle(6, faceEdge.getStyle());
    }

    /**
     * With dim 0, setDimension returns at once, so the constructor's line style 3 and point style
     * 0 remain. With dim 2, the line style becomes 1.
     */
    public DataSource(final int dim) {
        this();
        setDimension(dim);
    }

    /**
     * After the inherited naming step, the view flags are reset to enabled, shown, unlocked and
     * unselected.
     */
    public void ensureName() {
        super.ensureName();
        enabled = true;
        hidden = false;
        locked = false;
        selected = false;
    }

    public void setLabel(String theLabel) {
        label = theLabel;
    }

    public String getLabel() {
        return label;
    }

    public void setNote(String label1) {
        // do nothing
    }

    public void setTooltip(String label1) {
        // do nothing
    }

    public void setType(int i) {
        type = i;
    }

    public int getType() {
        return type;
    }

    public void setModified(boolean value) {
        modified = value;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Returns two new vectors of length 3 whatever the dimension; getDistance measures the
     * distance between this pair.
     */
    public PdVector[] computeBoundsWithW() {
        PdVector[] result = new PdVector[2];
        result[0] = new PdVector(3);
        result[1] = new PdVector(3);
        return result;
    }

    /**
     * Sized by the current dimension, unlike computeBoundsWithW.
     */
    public PdVector[] computeBounds() {
        PdVector[] result = new PdVector[2];
        result[0] = new PdVector(dimension);
        result[1] = new PdVector(dimension);
        return result;
    }

    /**
     * Null clears the transform. Otherwise the field keeps a vector of its own, allocated at the
     * current dimension on first use, and takes the argument's values through copyFrom, so it
     * never holds the argument itself.
     */
    public void setTransform(PdVector theMatrix) {
        if (theMatrix == null)
            transform = null;
        else {
            if (transform == null)
                transform = new PdVector(dimension);
            transform.copyFrom(theMatrix);
        }
    }

    /**
     * Allocates on the first read, so it never returns null; callers get the live field, not a
     * copy.
     */
    public PdVector getTransform() {
        if (transform == null)
            transform = new PdVector(dimension);
        return transform;
    }

    /**
     * An unchanged dimension returns before anything is touched. Otherwise the transform and the
     * sweep pair are resized, and the line and point styles are reset, which discards any custom
     * values.
     */
    public void setDimension(final int newDimension) {
        int i;
        if (dimension == newDimension)
            return;

        // resize the transform associated with the geometry
        if (transform != null)
            transform.resize(newDimension);

        // Only sweepStart is tested because the pair is always set together. The sweep matrices
        // are one larger than the dimension, and rows added on growth get 1.0 on their diagonal.
        // For example, going from 2 to 3 resizes them from (3,3) to (4,4) and sets element (3,3).
        // When shrinking, the loop never runs.
        if (sweepStart != null) {
            sweepStart.resize(newDimension + 1, newDimension + 1);
            sweepEnd.resize(newDimension + 1, newDimension + 1);

            for (i = dimension + 1; i < newDimension + 1; i++) {
                sweepStart.setElement(i, i, 1.0);
                sweepEnd.setElement(i, i, 1.0);
            }
        }
        // dimension must be updated before initDefaultStyle runs, because that method switches on
        // it.
        dimension = newDimension;
        initDefaultStyle();
    }

    /**
     * Dimensions 1, 2, 4 and 5 map to line styles 0, 1, 6 and 9; 3 and every other value get 3.
     * The point style always returns to 0.
     */
    private void initDefaultStyle() {
        switch (dimension) {
            case 1:
                setLineStyle(0);
                break;
            case 2:
                setLineStyle(1);
                break;
            case 4:
                setLineStyle(6);
                break;
            case 5:
                setLineStyle(9);
                break;
            default:
                setLineStyle(3);
                break;
        }
        setPointStyle(0);
    }

    public int getDimension() {
        return dimension;
    }

    /**
     * Passes the fields rather than getTransform, getRotation or getSweepStart, so writing never
     * allocates defaults and the painter can receive a null transform, rotation or sweep.
     */
    public void writeTo(final MeshPainter c) {
        c.setDimension(dimension);
        c.setEnabled(isEnabled());
        // Flags 86 and 87 carry filled and selected; flags 150 and 151 are copied as they stand.
        c.setHidden(hidden);
        c.setLocked(locked);
        c.setTransform(transform);
        c.setFlag(150, getFlag(150));
        c.setFlag(151, getFlag(151));
        c.setFlag(86, filled);
        c.setFlag(87, selected);
        c.copyVectors(styles);
        c.setColors(colors);
        c.setFirstPoint(fontSizes);
        c.setFirstVectors(fontStyles);
        c.setNames(fontNames);
        c.setLineStyle(getLineStyle());
        c.setPointStyle(getPointStyle());
        c.setRotation(rotation);
        c.setSweep(sweepStart, sweepEnd);
    }

    /**
     * Clones this object and gives the copy a derived, numbered name
     */
    public DataSource cloneTransformed(final Matrix T, final boolean recompute, final boolean verbose) {
        String tmp;
        String prefix;

        // The clone gives the copy its own flags, matrices and style arrays before it is renamed.
        DataSource result = (DataSource) clone();
        String name = getName();

        // determine the prefix string ...
        if (name != null && name.startsWith(AppConfig.getMessage(13001))) {
            int count = name.indexOf("(");
            if (count != -1)
                count = Integer.parseInt(name.substring(count + 1, name.indexOf(")"))) + 1;

            int ind = name.indexOf(" " + AppConfig.getMessage(13000) + " ");

            // The offset 4 covers the space, the message and the trailing space only when message
            // 13000 is two characters long.
            tmp = name.substring(ind + 4, name.length());

            prefix = AppConfig.getMessage(13001) + "(" + count + ") " +
                    AppConfig.getMessage(13000) + " " + tmp;

        } else {
            prefix = AppConfig.getMessage(13001) + "(" + "0" + ") " +
                    AppConfig.getMessage(13000) + " " + name;

        }
        result.setName(prefix);

        return result;
    }

    /**
     * super.clone copies the fields shallowly, and each mutable member is then replaced with its
     * own copy. The arrays are new, but their Color and String elements are shared. The sweep pair
     * is copied together.
     */
    public Object clone() {
        try {
            DataSource result = (DataSource) super.clone();
            if (result == null)
                return null;
            if (flags != null)
                result.flags = (BitSet) flags.clone();
            if (transform != null)
                result.transform = (PdVector) transform.clone();
            if (rotation != null)
                result.rotation = (Matrix) rotation.clone();
            if (sweepStart != null) {
                result.sweepStart = (Matrix) sweepStart.clone();
                result.sweepEnd = (Matrix) sweepEnd.clone();
            }
            // children are not shared with the copy
            result.children2 = null;
            result.styles = (IntVector[]) AttributedVector.cloneArray(styles);
            result.colors = (Color[]) colors.clone();
            result.fontSizes = (PdVector) fontSizes.clone();
            result.fontStyles = (IntVector) fontStyles.clone();
            result.fontNames = (String[]) fontNames.clone();
            return result;
        } catch (Throwable thrown) {
            // Any failure, CloneNotSupportedException included, is rethrown unchanged without a
            // checked-exception declaration.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Appends to the inherited text the label, then each child's index and name. If the list was
     * never created, a no-children line is written instead; a list emptied by removals writes no
     * lines. Elements are cast to BoardView.
     */
    public String toString() {
        int i, size;
        String result = "";

        result += super.toString();

        result += "\t ******* PgGeometry ***********\n";
        result += "\t " + AppConfig.getMessage(33036) + " = " + getLabel() + "\n";
        result += "\t " + AppConfig.getMessage(33037) + ":\n";

        if (children2 != null) {
            size = children2.size();
            for (i = 0; i < size; i++) {
                BoardView child = (BoardView) children2.elementAt(i);
                result += "\t\t " + AppConfig.getMessage(33038) + "[" +
                        String.valueOf(i) + "] = " + child.getName() + "\n";
            }
        } else
            result += "\t\t " + AppConfig.getMessage(33039) + "\n";

        result += "\t " + AppConfig.getMessage(33040) + ": m_dim = " + dimension + "\n";

        return result;
    }

    public void setFlag(int which, boolean onOrOff) {

        // 32 is only the initial size; setting indices such as 86 or 151 grows the set.
        if (flags == null)
            flags = new BitSet(32);

        if (onOrOff)
            flags.set(which);
        else
            flags.clear(which);
    }

    public boolean getFlag(int which) {
        if (flags == null)
            return false;
        else
            return flags.get(which);
    }

    public void setLineStyle(int theLineStyle) {
        lineStyle = theLineStyle;
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public void setPointStyle(int pointStyle) {
        this.pointStyle = pointStyle;
    }

    public int getPointStyle() {
        return pointStyle;
    }

    public boolean hasRotation() {
        if (rotation == null)
            return false;
        else
            return true;
    }

    /**
     * Creating the identity matrix on first read makes hasRotation true from then on, so call
     * hasRotation when only testing. Matrix(4) is fixed here, unlike the sweep pair, whose size
     * follows the dimension.
     */
    public Matrix getRotation() {
        if (rotation == null) {
            rotation = new Matrix(4);
            rotation.setIdentity();
        }

        return rotation;
    }

    /**
     * Null clears the rotation. Otherwise the field keeps its own Matrix(4) and copies the values
     * in, never holding the argument.
     */
    public void setRotation(final Matrix value) {
        if (value == null)
            rotation = null;
        else {
            if (rotation == null)
                rotation = new Matrix(4);
            rotation.copyFrom(value);
        }
    }

    public boolean isRotationValid() {
        if (!hasRotation()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean value) {
        enabled = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    public void setHidden(boolean value) {
        hidden = value;
    }

    public boolean isVisible() {
        return !hidden;
    }

    public void setFilled(boolean value) {
        filled = value;
    }

    public boolean isFilled() {
        return filled;
    }

    public boolean hasSweep() {
        if (sweepStart == null)
            return false;
        else
            return true;
    }

    /**
     * Creates both matrices at dimension + 1 as identity, so reading either one makes hasSweep
     * true; for example, dimension 3 gives Matrix(4).
     */
    public Matrix getSweepStart() {
        if (sweepStart == null) {
            sweepStart = new Matrix(dimension + 1);
            sweepEnd = new Matrix(dimension + 1);
            sweepStart.setIdentity();
            sweepEnd.setIdentity();
        }

        return sweepStart;
    }

    public boolean isSweepSet() {
        if (!hasSweep()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same lazy creation as getSweepStart, keyed on sweepStart so that the pair stays together.
     */
    public Matrix getSweepEnd() {
        if (sweepStart == null) {
            sweepStart = new Matrix(dimension + 1);
            sweepEnd = new Matrix(dimension + 1);
            sweepStart.setIdentity();
            sweepEnd.setIdentity();
        }

        return sweepEnd;
    }

    /**
     * Either argument being null clears both matrices. On the first set, the clones give the
     * fields their own matrices; the copyFrom calls that follow update them in place on every
     * call.
     */
    public void setSweep(final Matrix T1, final Matrix T2) {
        if (T1 == null || T2 == null) {
            sweepStart = null;
            sweepEnd = null;
            return;
        }

        if (sweepStart == null) {
            sweepStart = (Matrix) T1.clone();
            sweepEnd = (Matrix) T2.clone();
        }

        sweepStart.copyFrom(T1);
        sweepEnd.copyFrom(T2);
    }

    public IntVector getStyle(final int which) {
        return null;
    }

    /**
     * The list needs at least five entries; only the first five are used, in the argument order of
     * the five-value setStyle.
     */
    public boolean setStyle(final int which, final IntVector list) {
        if (list == null || list.size() < 5)
            return false;
        else {
            int[] values = list.toArray();
            setStyle(which, values[0], values[1], values[2], values[3], values[4]);
        }

        return true;
    }

    /**
     * An index outside 0 to styles.length - 1 (seven slots from the constructor) returns false and
     * writes nothing.
     */
    public boolean setStyle(final int which,
                            final int w,
                            final int s,
                            final int c,
                            final int v,
                            final int p) {
        if (which < 0 || styles.length <= which)
            return false;

        styles[which].setAt(0, w);
        styles[which].setAt(1, s);
        styles[which].setAt(2, c);
        styles[which].setAt(3, v);
        styles[which].setAt(4, p);

        return true;
    }

    public int indexOfStyle(IntVector element) {
        return -1;
    }

    /**
     * Returns the distance between the two corners from computeBoundsWithW; a null pair gives 0.0.
     */
    public double getDistance() {
        PdVector[] pair = computeBoundsWithW();
        if (pair == null)
            return 0.0;

        return PdVector.distance(pair[0], pair[1]);
    }

    public IntVector getVertexStyle(int index) {
        return null;  // by default, we have no vertex styles
    }

    public int indexOfVertexStyle(IntVector style) {
        return -1;
    }

    public PdVector getPoint(int index) {
        return null;
    }

    public int indexOfPoint(PdVector point) {
        return -1;
    }

    public boolean setPoint(int which, PdVector theValue) {
        return false;
    }

    /**
     * Creates the list on the first add, when no duplicate check is needed. Later adds return
     * false for a child that is already present by equals.
     */
    public boolean addChild(BoardView child) {
        if (children2 == null)
            children2 = new Vector();
        else if (hasChild(child))
            return false;
        children2.addElement(child);
        return true;
    }

    public boolean hasChild(BoardView child) {
        if (children2 == null)
            return false;
        return children2.contains(child);
    }

    /**
     * removeElement drops the first equal entry and reports whether one was found; the list stays
     * allocated even when it is emptied.
     */
    public boolean removeChild(BoardView child) {
        if (children2 == null)
            return false;
        return children2.removeElement(child);
    }

    /**
     * Indices outside 0 to 6 are ignored silently; the font setters below use the same guard.
     */
    public void setColor(final int index, final Color c) {
        if (index < 0 || index >= 7)
            return;

        colors[index] = c;
    }

    public void setFontSize(final int index, final double size) {
        if (index < 0 || index >= 7)
            return;

        fontSizes.setElement(index, size);
    }

    public void setFontName(final int index, String value) {
        if (index < 0 || index >= 7)
            return;

        fontNames[index] = value;
    }

    public void setFontStyle(final int index, final int style) {
        if (index < 0 || index >= 7)
            return;

        fontStyles.setAt(index, style);
    }

    /**
     * Averages the points picked by datum into destination, starting from the first selected point
     * and reusing destination when one is given. A null or empty datum returns destination as it
     * is, possibly null. For example, datum {0, 2} with points[0] = (0, 0) and points[2] = (2, 4)
     * sums to (2, 4), and scaling by 1/2 gives (1, 2). Out-of-range indices throw
     * ArrayIndexOutOfBoundsException.
     */
    public static PdVector averagePoints(PdVector destination, PdVector[] points, int[] datum) {
        int i;

        if (datum == null || datum.length == 0)
            return destination;

        if (destination == null)
            destination = PdVector.copy(points[datum[0]]);
        else
            destination.copyIfChanged(points[datum[0]]);

        for (i = 1; i < datum.length; ++i)
            destination.add(points[datum[i]]);

        destination.scale(1.0 / datum.length);
        return destination;
    }

    /**
     * Maps the given points through the geometry's rotation if it has one,
     * otherwise copies them unchanged into the results.
     */
    public static void transformPoints(DataSource geometry, PdVector first, PdVector second,
                                       PdVector firstResult, PdVector secondResult) {
        // A null geometry leaves both results untouched. A null input point skips its result, and
        // each result must be non-null whenever its point is. getRotation is reached only after
        // hasRotation returns true, so no rotation is created here.
        if (geometry == null)
            return;

        if (geometry.hasRotation()) {
            Matrix rot = new Matrix(4);
            rot.negMultiplyColumn(geometry.getRotation());
            if (first != null)
                firstResult.setMatrixProduct(rot, first, true);
            if (second != null)
                secondResult.setMatrixProduct(rot, second, false);
        } else {
            if (first != null)
                firstResult.copyIfChanged(first);
            if (second != null)
                secondResult.copyIfChanged(second);
        }
    }

    public DataSource getFigure(PdVector first, PdVector second) {
        return null;
    }

    /**
     * The input hooks below are empty defaults.
     */
    public void onMousePressed(int x, int y) {
    }

    public void onMouseReleased(int x, int y) {
    }

    public void onMouseDragged(int x, int y) {
    }

    public void onMouseMoved(int x, int y) {
    }

    public void onMouseClicked(int x, int y) {

    }

    public void onKeyPressed(int key, int mod) {

    }

    public void onDepthChange(int delta) {

    }

    // passes the change on to all children
    public boolean notifyChanged(Object child) {
        // Each child receives this geometry as the changed object, and the result is true whatever
        // the inherited call returned.
        super.notifyChanged(child);
        if (children2 != null) {
            for (Enumeration e = children2.elements(); e.hasMoreElements(); ) {
                BoardView bv = (BoardView) e.nextElement();
                bv.notifyChanged(this);
            }
        }
        return true;
    }

    /**
     * Merges into the argument, not into this object: this geometry's sweep end and rotation are
     * combined into the matrices of to. Null or a different dimension returns false with nothing
     * changed. Otherwise the result is true, even when the two geometries share no sweep or
     * rotation.
     */
    public boolean mergeStateFrom(DataSource system) {
        DataSource to = (DataSource) system;
        if (to == null) {
            return false;
        }

        if (getDimension() != to.getDimension()) {
            return false;
        }

        /*
         * combine the sweep and rotation transforms
         */
        if (to.hasSweep()) {
            // Runs only when both sides have a sweep. The start of to is combined through
            // multiplyLeft with this sweep end, and the end of to takes this sweep end's values
            // through setSweep.
            if (hasSweep()) {
                final Matrix sweepStart1 = to.getSweepStart();
                final Matrix sweepEnd1 = getSweepEnd();
                sweepStart1.multiplyLeft(sweepEnd1);
                to.setSweep(sweepStart1, sweepEnd1);
            }
            to.isSweepSet();
        }

        if (to.hasRotation()) {
            // Runs only when both sides carry a rotation. The rotation of to is combined through
            // multiplyLeft with a matrix built from this rotation by negMultiplyColumn, then
            // stored back.
            if (hasRotation()) {
                final Matrix toR = to.getRotation();
                final Matrix fromR = new Matrix(4);
                fromR.negMultiplyColumn(rotation);
                toR.multiplyLeft(fromR);
                to.setRotation(toR);
            }
            to.isRotationValid();
        }

        return true;
    }

    /**
     * The generic cast is erased, so any Throwable leaves unchecked. The RuntimeException return
     * type lets callers write throw for flow analysis, although the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
