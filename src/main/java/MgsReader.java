import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Vector;

/**
 * Reads Mathematica graphics text: each Graphics3D[...] (or Graphics[...]) is one frame whose
 * Polygon, Line and Point primitives become up to three SurfaceModels, coloured by the RGBColor,
 * GrayLevel and Hue directives before them. Other calls are skipped. All frames' models are
 * returned by load; modelGroups holds them frame by frame.
 */
public final class MgsReader extends ModelLoader {

    /** The primitives of the frame being read, with the colour each was given (or null). */
    private Vector faces, lines, points, faceColors, lineColors, pointColors;
    private Color color;
    private int dim;

    public MgsReader() {
    }

    public SurfaceModel[] load(BufferedReader in) {
        if (in == null)
            return null;
        StreamTokenizer st = new StreamTokenizer(in);
        st.resetSyntax();
        st.wordChars('a', 'z');
        st.wordChars('A', 'Z');
        st.wordChars('$', '$');
        st.whitespaceChars(0, ' ');
        st.parseNumbers();
        st.quoteChar('"');
        Vector all = new Vector(), groups = new Vector();
        try {
            while (st.nextToken() != StreamTokenizer.TT_EOF) {
                if (st.ttype == StreamTokenizer.TT_WORD
                        && (st.sval.equals("Graphics3D") || st.sval.equals("Graphics"))) {
                    dim = st.sval.equals("Graphics") ? 2 : 3;
                    if (st.nextToken() != '[') {
                        st.pushBack();
                        continue;
                    }
                    SurfaceModel[] frame = readFrame(st, groups.isEmpty());
                    if (frame.length > 0) {
                        groups.addElement(frame);
                        for (int i = 0; i < frame.length; i++)
                            all.addElement(frame[i]);
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        if (all.isEmpty())
            return null;
        modelGroups = new SurfaceModel[groups.size()][];
        groups.copyInto(modelGroups);
        SurfaceModel[] result = new SurfaceModel[all.size()];
        all.copyInto(result);
        return result;
    }

    /**
     * Reads the primitives and options of one frame, up to its closing ']'. The options of the
     * first frame alone become the settings, as an animation opens on that frame.
     */
    private SurfaceModel[] readFrame(StreamTokenizer st, boolean first) throws IOException {
        faces = new Vector(); lines = new Vector(); points = new Vector();
        faceColors = new Vector(); lineColors = new Vector(); pointColors = new Vector();
        color = null;
        readItem(st);
        while (st.nextToken() == ',') {
            // an option Name -> value
            if (st.nextToken() != StreamTokenizer.TT_WORD) {
                st.pushBack();
                readItem(st);
                continue;
            }
            String name = st.sval;
            if (st.nextToken() != '-' || st.nextToken() != '>') {
                st.pushBack();
                continue;
            }
            Object value = readItem(st);
            if (!first)
                continue;
            if (settings == null) {
                // as for Maple plots, the display is fitted to the models
                settings = new ChartStyle();
                settings.setFlag(3, true);
            }
            if (name.equals("PlotLabel") && value instanceof String) {
                settings.setName((String) value);
                settings.setFlag(33, true);
            } else if (name.equals("Boxed"))
                settings.setFlag(12, Boolean.TRUE.equals(value));
            else if (name.equals("Axes"))
                settings.setFlag(5, Boolean.TRUE.equals(value));
            else if (name.equals("Background") && value instanceof Color)
                settings.setBackground((Color) value);
        }
        if (st.ttype != ']')
            throw new IOException("Graphics without ]");
        Vector models = new Vector();
        if (!faces.isEmpty()) {
            SurfaceModel m = newModel(33, faces);
            m.setFixedSides(-1);
            m.setFaceCount(faces.size());
            m.setFaces(indices(faces));
            Color[] c = colors(faceColors);
            if (c.length == 1)
                m.setGlobalElementColor(c[0]);
            else if (c.length > 1) {
                m.setElementColors(c);
                m.setLocked(true);
            }
            models.addElement(m);
        }
        if (!lines.isEmpty()) {
            SurfaceModel m = newModel(32, lines);
            m.setPolygonSides(-1);
            m.setPolygonCount(lines.size());
            m.setPolygons(indices(lines));
            Color[] c = colors(lineColors);
            if (c.length == 1)
                m.setGlobalPolygonColor(c[0]);
            else if (c.length > 1) {
                m.setPolygonColors(c);
                m.setRenderPoints(true);
            }
            models.addElement(m);
        }
        if (!points.isEmpty()) {
            SurfaceModel m = newModel(30, points);
            Color[] c = colors(pointColors);
            if (c.length == 1)
                m.setGlobalVertexColor(c[0]);
            else if (c.length > 1) {
                m.setPointColors(c);
                m.setShowVertexColors(true);
            }
            models.addElement(m);
        }
        SurfaceModel[] result = new SurfaceModel[models.size()];
        models.copyInto(result);
        for (int i = 0; i < result.length; i++)
            ModelLoader.configure(result[i]);
        return result;
    }

    /**
     * A model of the given type whose points are those of the elements, each element being a
     * PdVector[] (a point set holds single points).
     */
    private SurfaceModel newModel(int type, Vector elements) {
        SurfaceModel m = new SurfaceModel();
        m.setType(type);
        m.setDimension(dim);
        Vector v = new Vector();
        for (int i = 0; i < elements.size(); i++) {
            Object e = elements.elementAt(i);
            if (e instanceof PdVector[]) {
                PdVector[] p = (PdVector[]) e;
                for (int j = 0; j < p.length; j++)
                    v.addElement(p[j]);
            } else
                v.addElement(e);
        }
        PdVector[] p = new PdVector[v.size()];
        v.copyInto(p);
        m.setPointCount(p.length);
        m.setPoints(p);
        return m;
    }

    /** Consecutive point indices for each element, in the order newModel added the points. */
    private static IntVector[] indices(Vector elements) {
        IntVector[] result = new IntVector[elements.size()];
        int n = 0;
        for (int i = 0; i < result.length; i++) {
            int size = ((PdVector[]) elements.elementAt(i)).length;
            result[i] = new IntVector(size);
            for (int j = 0; j < size; j++)
                result[i].data[j] = n++;
        }
        return result;
    }

    /** No colour, one colour for all, or one per element (white where none was given). */
    private static Color[] colors(Vector c) {
        boolean same = true;
        for (int i = 1; i < c.size(); i++)
            if (c.elementAt(i) != c.elementAt(0))
                same = false;
        if (same)
            return c.elementAt(0) == null ? new Color[0] : new Color[] {(Color) c.elementAt(0)};
        Color[] result = new Color[c.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = c.elementAt(i) == null ? Color.white : (Color) c.elementAt(i);
        return result;
    }

    /**
     * Reads one expression. Returns a Double, a String, a Boolean (True, False), a Color for a
     * colour directive, a Vector for a list, or null for anything else. Lists keep the current
     * colour for their own elements only; primitives are stored as they are read.
     */
    private Object readItem(StreamTokenizer st) throws IOException {
        st.nextToken();
        if (st.ttype == StreamTokenizer.TT_NUMBER) {
            st.pushBack();
            double d = DoubleSlider.readNumber(st);
            // the exponent form 1.5*^-3
            if (st.nextToken() == '*') {
                if (st.nextToken() == '^')
                    return new Double(d * Math.pow(10.0, DoubleSlider.readNumber(st)));
                st.pushBack();
            }
            st.pushBack();
            return new Double(d);
        }
        if (st.ttype == '"')
            return st.sval;
        if (st.ttype == '-') {
            Object o = readItem(st);
            return o instanceof Double ? new Double(-((Double) o).doubleValue()) : o;
        }
        if (st.ttype == '(') {
            if (st.nextToken() == '*') {
                // a comment (* ... *)
                int prev = 0;
                while (st.nextToken() != StreamTokenizer.TT_EOF && !(prev == '*' && st.ttype == ')'))
                    prev = st.ttype;
                return readItem(st);
            }
            st.pushBack();
            Object o = readItem(st);
            st.nextToken();
            return o;
        }
        if (st.ttype == '{') {
            Color saved = color;
            Vector list = new Vector();
            if (st.nextToken() != '}') {
                st.pushBack();
                do
                    list.addElement(readItem(st));
                while (st.nextToken() == ',');
            }
            color = saved;
            return list;
        }
        if (st.ttype != StreamTokenizer.TT_WORD)
            return null;
        String name = st.sval;
        if (st.nextToken() != '[') {
            st.pushBack();
            return name.equals("True") ? Boolean.TRUE : name.equals("False") ? Boolean.FALSE : null;
        }
        Vector args = new Vector();
        if (st.nextToken() != ']') {
            st.pushBack();
            do
                args.addElement(readItem(st));
            while (st.nextToken() == ',');
        }
        if (name.equals("RGBColor") && args.size() >= 3)
            color = new Color((float) number(args, 0), (float) number(args, 1), (float) number(args, 2));
        else if (name.equals("GrayLevel") && args.size() >= 1)
            color = new Color((float) number(args, 0), (float) number(args, 0), (float) number(args, 0));
        else if (name.equals("Hue") && args.size() >= 1)
            color = Color.getHSBColor((float) number(args, 0), args.size() >= 3 ? (float) number(args, 1) : 1f,
                    args.size() >= 3 ? (float) number(args, 2) : 1f);
        else {
            if (args.size() > 0 && args.elementAt(0) instanceof Vector) {
                Vector arg = (Vector) args.elementAt(0);
                if (name.equals("Polygon"))
                    addElements(arg, faces, faceColors, false);
                else if (name.equals("Line"))
                    addElements(arg, lines, lineColors, false);
                else if (name.equals("Point"))
                    addElements(arg, points, pointColors, true);
            }
            return null;
        }
        return color;
    }

    /**
     * Adds one element for a list of points, or one for each list of points in a list of lists.
     * Points are added one by one. An element with a point of the wrong length is dropped.
     */
    private void addElements(Vector arg, Vector elements, Vector colors, boolean single) {
        if (arg.isEmpty())
            return;
        if (arg.elementAt(0) instanceof Double) {
            // a single point, which only a point set can hold
            PdVector p = point(arg);
            if (p != null && single) {
                elements.addElement(p);
                colors.addElement(color);
            }
            return;
        }
        if (arg.elementAt(0) instanceof Vector && ((Vector) arg.elementAt(0)).size() > 0
                && ((Vector) arg.elementAt(0)).elementAt(0) instanceof Vector) {
            for (int i = 0; i < arg.size(); i++)
                if (arg.elementAt(i) instanceof Vector)
                    addElements((Vector) arg.elementAt(i), elements, colors, single);
            return;
        }
        PdVector[] p = new PdVector[arg.size()];
        for (int i = 0; i < p.length; i++) {
            p[i] = arg.elementAt(i) instanceof Vector ? point((Vector) arg.elementAt(i)) : null;
            if (p[i] == null)
                return;
        }
        if (!single) {
            elements.addElement(p);
            colors.addElement(color);
        } else
            for (int i = 0; i < p.length; i++) {
                elements.addElement(p[i]);
                colors.addElement(color);
            }
    }

    /** The point of a list of dim numbers, or null. */
    private PdVector point(Vector v) {
        if (v.size() != dim)
            return null;
        PdVector p = new PdVector(dim);
        for (int i = 0; i < dim; i++) {
            if (!(v.elementAt(i) instanceof Double))
                return null;
            p.setElement(i, number(v, i));
        }
        return p;
    }

    private static double number(Vector v, int i) {
        Object o = v.elementAt(i);
        return o instanceof Double ? ((Double) o).doubleValue() : 0.0;
    }
}
