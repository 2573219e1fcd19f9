/*
 * Turns a surface model's points, face centers, normal tips and curve points into integer screen
 * vectors, and draws thick segments and stroked closed paths with AWT Graphics. Edit calls also
 * push points, polygons and faces into the DataSource held in model. Every projection goes through
 * transformVertex, which chains the scene transform, an optional point-style mapping and the
 * projection. Because these steps share scratch vectors, calls must not overlap. updateBounds
 * fills vertices and the depth range, and updateVertexNormals fills face centers; both must run
 * before updateVertexLighting, updateSmoothing and the smooth-curve branch of updateFaceNormals,
 * which read them.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * Extends {@link SurfaceModel} with projection of its points, faces and
 * normals to screen coordinates and with drawing of thick lines and outlines
 * through Java's graphics interface.
 */

public final class MeshPainter extends SurfaceModel {

  public BoardView host;
  public DataSource model;
  public int pointCount2;

  /** Line width at or below which plain one-pixel drawing is used. */
  public static int lineSmoothLimit = 1;

  public int scale2 = 1;
  public int depthScale = 1;
  public boolean visible2 = false;
  public Color outlineColor2;
  public boolean needsRebuild;
  public int currentIndex = 0;
  public PdVector[] extents;
  public IntVector[] controlPoints;

  /** Projected position of the model's center. */
  public IntVector tempVector;

  /** Dimension of the projected vectors. */
  public int atomCount;
  public int vertexHit;
  public int faceHit;
  public int edgeHit;
  public int[] colorIndices;
  public int columns;
  public int rows;
  public int textureWidthScaled;
  public int textureHeightScaled;

  /** If true, stroked outlines are filled with shaded polygons. */
  public boolean drawingShaded;
  public IntVector[] cachedVectors;
  public IntVector[] bondTargets;
  public int[][] alphaMap;
  public int[][] colorMap;
  public IntVector outline;
  public int width;
  public int screenHeight;
  public int alphaMask;
  public static int defaultColor = 0xff000000;
  public static int baseColor = 0;
  public int alphaLevel;
  public int lastAlpha;
  public boolean drawFaces;
  public boolean drawEdges;
  public boolean drawOutline;
  public boolean drawVertices;

  /** Number of line segments in all polygons. */
  public int ghostCount;
  public boolean hasSecondarySelection;
  public boolean hasSelectedBonds;
  public boolean hasRingFlags;
  public boolean hasHighlightAlt;

  /** Projected vertices, with the pixel depth in the third position. */
  public IntVector[] vertices;

  /** Projected ends of the vertex normals. */
  public IntVector[] bondEnds;

  /** Projected ends of the face normals. */
  public IntVector[] curveNormals;

  /** Projected points of each curve. */
  public IntVector[][] edgeVerts;
  public boolean fadeAtEdges;
  public boolean hasTint;
  public boolean drawingFilled;
  public boolean showBackFaces;
  public Color[] paletteColors;
  public int[] pointStep;
  public int[] edgeFlags;
  public int[] stripSpans;
  /**
   * Set to null for the length of each projection loop in the update methods and restored
   * afterwards.
   */
  public PdVector[] clipBounds;
  public PdVector[] faceBounds;
  public PdVector[] sampleVectors;
  public int[][] depthBuffer2;
  public int[][] sampleIndices;
  public int[][] edgeColors;
  public int[][] faceIndexMap;
  public int[][] edgeIndexMap;
  public IntVector[] neighbourVectors;
  public int[] capIndices;
  public int[] capCounts;
  public double[] weights;
  public int[] pointAccum;
  public int[] colorAccum;
  public int[] capsX1;
  public int[] capsX2;
  public int[] capsY1;
  public int[] capsY2;
  public boolean flatShading2;
  public boolean antialiased = false;
  public boolean clipped;
  public boolean flatShade;
  public boolean edgeOnly;
  public boolean depthScaled;
  public int fadeDistance = 200;
  public boolean hasPerPointData;
  public int[] pointIndices;
  public boolean autoRescale;
  public boolean autoSnap;
  public boolean clipEnabled2;
  /**
   * Cleared for the length of each projection loop in the update methods and then restored to its
   * earlier value.
   */
  public boolean hasSampleData;
  public boolean performStretch;
  public boolean clipToBox;
  public double alpha2;
  public double depthThreshold;
  public ChartView camera;
  public Dimension maxSize;
  public Dimension minSize;
  public float lineScale;
  public float pointScale;
  public PdVector pt1;
  /**
   * Scratch offset position, such as a normal tip or a curve point, before transformation; every
   * update method overwrites it.
   */
  public PdVector tempPoint;
  /**
   * Scratch for the transformed or copied input that is passed to projectVertex; in the facing
   * tests it also holds the transformed face center or point.
   */
  public PdVector scratchVectorA;
  /**
   * Scratch for the transformed normal tip; in the facing tests it becomes the tip minus the
   * transformed base point.
   */
  public PdVector scratchVectorB;
  public PdVector pt2;
  public PdVector scratchVectorD;
  /**
   * Last stage of transformVertex: the vector handed to the projection and then copied into the
   * destination.
   */
  public PdVector homogeneous;
  /**
   * First stage of transformVertex: the input with its entry at index dimension set to 1, or to 0
   * while a pixel offset is set, before the scene transform.
   */
  public PdVector extendedOffset;
  /**
   * Middle stage of transformVertex, used only when pointStyle is non-zero and no pixel offset is
   * set.
   */
  public PdVector offset;
  public boolean clipDepth;
  public boolean hasFaceColors;
  public boolean hasEdgeColors;

  /** Center of each face in model coordinates. */
  public PdVector[] perPointData;

  /** Projected center of each face. */
  public IntVector[] projectedCenters;
  public int[][] faceColorIndices;
  public int[][] edgeColorIndices;
  public int[][] vertexColorIndices;
  public boolean forceNoTexture = false;
  public boolean forceDrawAll = false;
  public boolean[] cullFlags;
  public boolean drawBoundary = false;
  public IntVector extraAtoms = new IntVector();
  public int neighborIndex = 0;

  /** Polygon index of each line segment. */
  public IntVector scratchPoint2 = new IntVector();

  /** Index of the first segment of the polygon of each line segment. */
  public IntVector ghostSet = new IntVector();

  /** If true, facing is decided by the direction to {@link #centroid}. */
  public boolean hasSelection = false;
  public PdVector centroid;
  public PdVector viewPoint;
  public Matrix lightModel;
  public Matrix fillLight;

  /** If true, vertices are first transformed by the scene transform. */
  public boolean flagLabelled;

  /** If set, transforms drop translation and are normalized. */
  public int[] offsetPixels = null;
  /**
   * Sentinels: if no point projects successfully, updateBounds leaves min at Integer.MAX_VALUE and
   * max at Integer.MIN_VALUE, so min greater than max marks an empty range.
   */
  public int minDepth = Integer.MAX_VALUE;
  public int maxDepth = Integer.MIN_VALUE;
  public int[] scratchColorA = new int[3];
  public int[] scratchColorB = new int[3];
  public int backgroundRgb = Color.black.getRGB();
  public static final int whiteRgb = Color.white.getRGB();
  public transient Image buffer;
  public transient Graphics gfx;
  public int canvasWidth;
  public int canvasHeight;
  public int defaultHandleSize;
  public int defaultLabelSize;
  public transient PixelGrabber pixelGrabber;
  public transient int[] pixelBuffer;
  public int[] depthBuffer;
  public int[] ambientColors;
  public int[] colorScratch;
  public int[][] faceColorMap;
  public int[][] edgeDepths;
  public IntVector[] faceRefs;
  public int[][] triangleIndices;
  public int[] faceAreas;
  public PdVector[] lineWidths;
  public double[] faceWeights;
  public boolean drawingPass = false;
  public boolean drawBorder2 = false;
  public boolean depthSorted = false;
  public boolean useTexture = false;
  public boolean useLighting = false;
  public boolean useShadows = false;
  public IntVector[] clipVertices;
  public boolean antiAliased = false;
  /**
   * Cleared around each shaded quad in drawStrokedPolygon and then set to antiAliased, whatever
   * value it held before.
   */
  public boolean cacheFlag;
  public boolean clipping = true;
  public int blendMode = 0;
  public boolean fillShape = false;
  public boolean depthTest = true;
  public boolean forceNormals = false;
  public RenderLayer[] layers;
  public ProjectionView physics = null;
  public int[] ambientRgb = new int[3];
  public int[] shadedRgb = new int[3];
  public int[] baseRgb = new int[3];
  public int[] ambientChannels = new int[3];
  public int[] diffuseChannels = new int[3];
  /**
   * Used in the facing tests as the transformed base point minus centroid.
   */
  public PdVector halfVector = new PdVector(3);
  public PdVector reflectVector = new PdVector(3);
  public int colorMask = 0xff000000;
  public int fillColor2 = 0xff000000;
  public int[][] shadeTable;
  public int[] colorRamp;
  public int[] alphaRamp;
  public int depthOffsetNear = 5 * ProjectionView.depthUnit;
  public int depthOffsetMid = -10 * ProjectionView.depthUnit;
  public int depthOffsetFar = -30 * ProjectionView.depthUnit;
  public int depthOffsetBack = -60 * ProjectionView.depthUnit;
  public int[] clipX;
  public int[] clipY;

  /** Corner buffers for drawing quadrilaterals. */
  public int[] polyX = new int[4];
  /**
   * With polyX and polyShade, these are overwritten on every call of the instance drawThickSegment
   * and of drawStrokedPolygon, so callers must not keep data in them.
   */
  public int[] polyY = new int[4];
  public int[] polyShade = new int[4];
  public boolean labelsVisible = false;
  public boolean markersVisible = false;
  public boolean gridVisible = false;
  public PdVector viewAxisZ = null;
  public PdVector lightVec = new PdVector(3);
  public PdVector viewAxisY = null;
  public PdVector viewAxisX = null;
  public PdVector scratchVectorE = new PdVector(3);
  public int originX = 0;
  public int originY = 0;
  public int zoom = 1;
  public int frameIndex = 0;
  public short[][] shadowMap = null;
  public int mapSize = 256;
  public PdVector tempVertexB = new PdVector(3);
  public PdVector anchor;
  public PdVector cullVector;
  public boolean cullBackfaces = true;

  /**
   * Computes the points of a path offset by the given distance.
   *
   * @return false if a segment is too short or two segments turn too sharply
   */
  public static boolean offsetPolygon(int[] offsetX,
                                      int[] offsetY, int[] points_x,
                                      int[] points_y, int n_points,
                                      double space, boolean offset,
                                      boolean right) {
    double width, height;
    int bonds = n_points - 1;

    // A closed path (offset true) has one more segment, from the last point back to the first;
    // indices wrap with % n_points.
    if (offset) bonds++;

    double[] segmentAngle = new double[bonds];
    double[] offsetAngle = new double[n_points];

    for (int i = 0; i < bonds; i++) {
      width = points_x[(i + 1) % n_points] - points_x[i];
      // Angles are measured with y pointing up: height is the current y minus the next y, the
      // negated screen delta.
      height = points_y[i] - points_y[(i + 1) % n_points];
      // Rejects a segment whose Manhattan length is below |space|; with space 2, a segment from
      // (0,0) to (1,0) fails.
      if (Math.abs(width) + Math.abs(height) < Math.abs(space))
        return false;
      double theta;
      // Vertical segments are handled on their own to avoid dividing by zero: up on screen (y
      // decreasing) is PI/2, down is -PI/2.
      if (points_x[(i + 1) % n_points] == points_x[i]) {
        if (height > 0) theta = Math.PI / 2.0;
        else theta = -Math.PI / 2.0;
      } else {
        theta = Math.atan(height / width);
        // atan only covers (-PI/2, PI/2), so leftward segments are moved by PI into the correct
        // half-plane.
        if (points_x[(i + 1) % n_points] < points_x[i]) {
          if (height > 0) theta += Math.PI;
          else theta -= Math.PI;
        }
      }
      // Normalizes to [0, 2PI). The closed square (0,0),(10,0),(10,10),(0,10) gives 0, 3PI/2, PI,
      // PI/2.
      if (theta >= 0.0) segmentAngle[i] = theta;
      else segmentAngle[i] = 2 * Math.PI + theta;
    }

    /* Calculate angles for offset points. */
    double error = 0.2;
    // Each offset direction bisects the incoming and outgoing segment angles, turned by -PI/2, and
    // error (0.2 rad) bounds the turns rejected below. A closed path with more than two points
    // wraps to the previous segment; otherwise only interior points are handled in this branch.
    if (offset && n_points > 2) {
      for (int i = 0; i < n_points; i++) {
        // For corner 0 of the square: (PI/2 + 0 - PI)/2 = -PI/4, which points down and right on
        // screen, into the square.
        offsetAngle[i] = (segmentAngle[(i - 1 + n_points) % n_points]
                          + segmentAngle[i] - Math.PI) / 2.0;
        /* Check for 180 degree turn and other weird angles. */
        double sdelta =
          Math.abs(segmentAngle[(i - 1 + n_points) % n_points]
                   - segmentAngle[i]);
        // Fails on a turn near 0, PI, 2PI or 3PI, so reversals and nearly straight continuations
        // are both rejected; three collinear points return false.
        if (sdelta < error || Math.abs(sdelta - Math.PI) < error
            || Math.abs(sdelta - 2 * Math.PI) < error
            || Math.abs(sdelta - 3 * Math.PI) < error) {
          return false;
        }
        // When the raw difference is PI or more, the two angles wrapped across 0, so the bisector
        // is flipped to the other side.
        if (Math.abs(sdelta) >= Math.PI)
          offsetAngle[i] += Math.PI;
      }
    } else {
      // Open path: only the interior points get a bisector here.
      for (int i = 1; i < n_points - 1; i++) {
        offsetAngle[i] = (segmentAngle[i - 1] + segmentAngle[i] - Math.PI)
            / 2.0;
        /* Check for 180 degree turn and other weird angles. */
        double sdelta = Math.abs(segmentAngle[i - 1] - segmentAngle[i]);
        if (sdelta < error || Math.abs(sdelta - Math.PI) < error
            || Math.abs(sdelta - 2 * Math.PI) < error
            || Math.abs(sdelta - 3 * Math.PI) < error) {
          return false;
        }
        if (sdelta >= Math.PI)
          offsetAngle[i] += Math.PI;
      }
      /* Force offset perpendicular at both ends. */
      offsetAngle[0] = segmentAngle[0] - Math.PI / 2;
      offsetAngle[n_points - 1] = segmentAngle[n_points - 1] - Math.PI / 2;
    }
    /* Create offset points. */
    for (int i = 0; i < n_points; i++) {
      // Unit offset direction, again with y pointing up.
      height = Math.sin(offsetAngle[i]);
      width = Math.cos(offsetAngle[i]);
      double hyp = space;
      // alpha is the sine of the angle between the offset direction and each segment, and dividing
      // space by it keeps both offset edges at distance space; below error there is no division.
      // At the square's corner, sdelta is PI/4 and alpha 0.707, so space 2 gives hyp 2.83.
      double sdelta = (segmentAngle[(i - 1 + n_points) % n_points]
                 - segmentAngle[i]) / 2.0;
      double alpha = Math.sin(Math.min(Math.PI / 2.0 - sdelta, Math.PI / 2.0 + sdelta));
      if (Math.abs(alpha) > error)
        hyp /= Math.abs(alpha);
      // right mirrors the offset to the other side; with right false, the square's corner (0,0)
      // moves to about (2,2), inside on screen, truncated by the int cast.
      if (right) {
        offsetX[i] = (int) (points_x[i] - hyp * width);
        offsetY[i] = (int) (points_y[i] + hyp * height);
      } else {
        offsetX[i] = (int) (points_x[i] + hyp * width);
        offsetY[i] = (int) (points_y[i] - hyp * height);
      }
    }
    return true;
  }

  /**
   * Draws a line of the given width as a filled quadrilateral, using the
   * given arrays for its corners, with round ends if requested.
   */
  public static void drawThickSegment(Graphics gfx, int width,
                                      int[] xPoints, int[] yPoints,
                                      int x1, int y1, int x2,
                                      int y2, boolean is_tube) {
    int dx = x2 - x1;
    // dy is negated so the math runs with y pointing up.
    int dy = y1 - y2;

    float len = (float) Math.sqrt(dx * dx + dy * dy);
    // Equal endpoints: len becomes 1 to avoid dividing by zero; px and py are then 0 and the quad
    // collapses to a point, leaving only the caps if requested.
    if (len < 1e-10)
      len = 1.0f;
    // (px, py) is the perpendicular of length width/2. From (0,0) to (10,0) with width 4, px is 0
    // and py is -2, so the corners sit at y 2 and -2.
    float px = width / 2.0f * dy / len;
    float py = width / 2.0f * -dx / len;

    // Corners go x1+, x2+, x2-, x1- so the quad is walked in order without crossing itself.
    xPoints[0] = (int) (x1 + px);
    xPoints[1] = (int) (x2 + px);
    xPoints[2] = (int) (x2 - px);
    xPoints[3] = (int) (x1 - px);

    yPoints[0] = (int) (y1 - py);
    yPoints[1] = (int) (y2 - py);
    yPoints[2] = (int) (y2 + py);
    yPoints[3] = (int) (y1 + py);
    gfx.fillPolygon(xPoints, yPoints, 4);
    // Round caps are circles of diameter width - lineSmoothLimit whose top-left corner is the
    // endpoint minus width/2.
    if (is_tube) {
      int offset = width / 2;
      gfx.fillOval(x1 - offset, y1 - offset, width - lineSmoothLimit, width - lineSmoothLimit);
      gfx.fillOval(x2 - offset, y2 - offset, width - lineSmoothLimit, width - lineSmoothLimit);
    }
  }

  /**
   * Draws a thick line using the shared corner buffers.
   */
  public void drawThickSegment(Graphics gfx, int width,
                               int x1, int y1,
                               int x2, int y2, boolean is_tube) {
    // Writes polyX and polyY, so any data a caller left there is lost.
    drawThickSegment(gfx, width, polyX, polyY, x1, y1, x2, y2, is_tube);
  }

  /**
   * Draws the outline of a closed path with the given width; the color is
   * not set here.
   */
  public void drawStrokedPolygon(Graphics gfx, int width,
                                 int[] x_path, int[] y_path,
                                 int[] points, int num, boolean atEnd,
                                 int mult) {
    // Only an exact match with lineSmoothLimit uses the one-pixel polygon; every other width goes
    // through the offset path.
    if (width == lineSmoothLimit) {
      gfx.drawPolygon(x_path, y_path, num);
    } else {
      final int[] x_offs = new int[num];
      final int[] y_offs = new int[num];
      // The path is offset as closed, atEnd picks the side, and if offsetPolygon fails nothing is
      // drawn.
      if (offsetPolygon(x_offs, y_offs, x_path, y_path,
          num, width, true, atEnd)) {
        // Each quad joins path edge i to i+1 with the matching offset edge; the loop covers all
        // but the closing edge, which is drawn afterwards.
        num--;
        for (int i = 0; i < num; i++) {
          polyX[0] = x_path[i];
          polyX[1] = x_offs[i];
          polyX[2] = x_offs[i + 1];
          polyX[3] = x_path[i + 1];
          polyY[0] = y_path[i];
          polyY[1] = y_offs[i];
          polyY[2] = y_offs[i + 1];
          polyY[3] = y_path[i + 1];
          if (!drawingShaded) {
            gfx.fillPolygon(polyX, polyY, 4);
          } else {
            // Shaded mode: each end of a quad takes the points value of its path point, so shading
            // runs from one point to the next along the edge.
            polyShade[0] = points[i];
            polyShade[1] = points[i];
            polyShade[2] = points[i + 1];
            polyShade[3] = points[i + 1];
            // cacheFlag is forced off for the blend call and then set to antiAliased, not to its
            // earlier value.
            cacheFlag = false;
            drawMappedBlend(polyX, polyY, polyShade, 4,
                (int[][]) null, mult,
                (int[][]) null, null);
            cacheFlag = antiAliased;
          }
        }

        /* Draw final segment. */
        if (num > 0) {
          // Closing edge from the last point back to the first; it is skipped when num is 0 after
          // the decrement.
          polyX[0] = x_path[num];
          polyX[1] = x_offs[num];
          polyX[2] = x_offs[0];
          polyX[3] = x_path[0];
          polyY[0] = y_path[num];
          polyY[1] = y_offs[num];
          polyY[2] = y_offs[0];
          polyY[3] = y_path[0];
          if (!drawingShaded) {
            gfx.fillPolygon(polyX, polyY, 4);
          } else {
            polyShade[0] = points[num];
            polyShade[1] = points[num];
            polyShade[2] = points[0];
            polyShade[3] = points[0];
            cacheFlag = false;
            drawMappedBlend(polyX, polyY, polyShade, 4,
                (int[][]) null, mult,
                (int[][]) null, null);
            cacheFlag = antiAliased;
          }
        }
      }
    }
  }

  /**
   * Adds the given index list as a polygon (type 32) or a face (type 33),
   * depending on {@link #getIndex()}.
   *
   * @return the index in the data source, or -1 if nothing was added
   */
  public int applyEditTool(IntVector key) {
    int nodes = key.size();
    int atom = -1;
    // getIndex() picks the mode: 32 adds a polygon and needs 2 or more indices, 33 adds a face and
    // needs 3 or more; any other value adds nothing.
    switch (getIndex()) {
    case 32:
      if (nodes < 2)
        break;
      // The local copy changes only while modified is false; the lookup in model runs either way.
      if (!modified)
        addSampleFace(key);
      atom = model.indexOfVertexStyle(key);
      break;
    case 33:
      if (nodes < 3)
        break;
      if (!modified) {
        // The face count grows first, so faceCount - 1 is the new last slot.
        setFaceCount(faceCount + 1);
        setFace(faceCount - 1, key);
      }
      atom = model.indexOfStyle(key);
      break;
    default:
      break;
    }

    // notifyChanged is called in every case, including when nothing was added.
    model.notifyChanged(model);
    return atom;
  }

  /**
   * Sets a point here and in the data source.
   */
  public boolean replaceVertex(int index, PdVector ll) {
    setPoint(index, ll);
    // Copies ll into the model's own point and hands it back to model.setPoint, returning that
    // call's result.
    PdVector point = model.getPoint(index);
    point.copyIfChanged(ll);
    return model.setPoint(index, point);
  }

  public int appendVertex(PdVector k) {
    // Appends locally only while modified is false; the return value is the data source's index
    // for k, not pointCount - 1.
    if (!modified) {
      setPointCount(pointCount + 1);
      setPoint(pointCount - 1, k);
    }
    return model.indexOfPoint(k);
  }

  public void setCurveDegree(int surface, int degree, int dim) {
    super.setCurveDegree(surface, degree, dim);
    // Keeps the projected point array of that curve in step with the new degree.
    edgeVerts[surface] = IntVector.resizeVectors(edgeVerts[surface], degree, atomCount);
  }

  public void setCurveCount(int count) {
    if (count == curveCount)
      return;
    // Keeps the first min(count, curveCount) projected curve arrays and leaves new slots null; the
    // copy uses curveCount as it was before the superclass call.
    IntVector[][] dwindles = new IntVector[count][];
    for (int i = 0; i < Math.min(count, curveCount); i++) {
      dwindles[i] = edgeVerts[i];
    }
    edgeVerts = dwindles;
    super.setCurveCount(count);
  }

  /**
   * Counts the line segments of all polygons and records, for each segment,
   * its polygon and the first segment of that polygon.
   *
   * @return the number of segments
   */
  public int countSegments() {
    // First pass: a polygon of k indices has k - 1 segments, and a null or empty polygon adds 0.
    ghostCount = 0;
    for (int i = 0; i < polygonCount; i++) {
      if (polygons[i] != null) {
        ghostCount += Math.max(polygons[i].size() - 1, 0);
      }
    }
    // Buffers are sized before the fill so every data[p] stays in range.
    ghostSet.ensureSize(ghostCount);
    scratchPoint2.ensureSize(ghostCount);
    // Second pass fills the per-segment data. Polygons of sizes 3 and 4 give 5 segments,
    // scratchPoint2 [0,0,1,1,1] and ghostSet [0,0,2,2,2].
    int p = 0;
    int index = 0;
    for (int i = 0; i < polygonCount; i++) {
      if (polygons[i] != null) {
        int size = Math.max(polygons[i].size() - 1, 0);
        for (int j = 0; j < size; j++) {
          scratchPoint2.data[p] = i;
          ghostSet.data[p++] = index;
        }
        index += size;
      }

    }
    return ghostCount;
  }

  public void ensureFaceNormals() {
    super.ensureFaceNormals();
    // Projected face-normal tips are reallocated whenever their length differs from the face
    // capacity.
    if (curveNormals == null || curveNormals.length != faceCapacity) {
      curveNormals = IntVector.resizeVectors(curveNormals, faceCapacity, atomCount);
    }
  }

  public void setFaceNormals(PdVector[] normals) {
    super.setFaceNormals(normals);
    // Null normals also drop the projected tips.
    if (normals == null)
      curveNormals = null;
    else
      ensureFaceNormals();
  }

  public void ensureNormalsArray() {
    super.ensureNormalsArray();
    // Projected vertex-normal tips follow the point capacity.
    if (bondEnds == null || bondEnds.length != pointCapacity) {
      bondEnds = IntVector.resizeVectors(bondEnds, pointCapacity, atomCount);
    }
  }

  public void setNormals(PdVector[] normals) {
    super.setNormals(normals);
    if (normals == null) {
      bondEnds = null;
    } else
      ensureNormalsArray();
  }

  /**
   * Appends a polygon and recounts the segments.
   *
   * @return the index of the new polygon
   */
  public int addSampleFace(IntVector key) {
    // Grows the count first so polygonCount - 1 is the new slot, then recounts so the segment
    // tables cover it.
    this.setPolygonCount(polygonCount + 1);
    this.setSampleFace(polygonCount - 1, key);
    countSegments();
    return polygonCount - 1;
  }

  public void setPolygons(IntVector[] polygons) {
    super.setPolygons(polygons);
    // The segment tables are rebuilt after every replacement.
    countSegments();
  }

  public void setPointCapacity(int size) {
    // Equal capacity returns early, so the projected vertices are not reallocated.
    if (pointCapacity == size)
      return;
    super.setPointCapacity(size);
    vertices = IntVector.resizeVectors(vertices, size, atomCount);
  }

  // values above 1 are mapped once by 2x - 1
  public void setOutlineWidth(double width) {
    outlineWidth = width;
    if (outlineWidth > 1.0)
      outlineWidth = 2.0 * width - 1.0;
  }

  public void setShininess(double x) {
    // Same mapping as the outline width: 1.5 becomes 2.0 and 3 becomes 5, while 1 and below stay
    // as given, so the mapping is continuous at 1.
    shininess = x;
    if (shininess > 1.0)
      shininess = 2.0 * x - 1.0;
  }

  public void setGridSpacing(double degree) {
    // Stored as given, with no 2x - 1 mapping.
    gridSpacing = degree;
  }

  public void setHighlightAlpha(double atomIndices) {
    highlightAlpha = atomIndices;
    if (highlightAlpha > 1.0)
      highlightAlpha = 2.0 * atomIndices - 1.0;
  }

  public void setArrowScale(double n) {
    arrowScale = n;
    if (arrowScale > 1.0)
      arrowScale = 2.0 * n - 1.0;
  }

  public void setAlpha(double vector) {
    alpha = vector;
    if (alpha > 1.0)
      alpha = 2.0 * vector - 1.0;
  }

  /**
   * Computes the center of each face and projects it to the screen.
   */
  public void updateVertexNormals(Matrix projection, Matrix modelView) {
    // Needs perPointData and projectedCenters to hold faceCount entries. Fills the face centers
    // that updateVertexLighting and the smooth curves of updateFaceNormals read.
    for (int pt = 0; pt < faceCount; pt++) {
      averageVectors(perPointData[pt], this.faces[pt].data, points, dimension);
      // flagLabelled sends the point through the scene transform; otherwise it is projected as it
      // is. The same choice recurs in every update method.
      if (flagLabelled)
        transformVertex(scratchVectorA, perPointData[pt], modelView, sceneTransform);
      else
        scratchVectorA.copyIfChanged(perPointData[pt]);
      projectVertex(projectedCenters[pt], this.scratchVectorA, projection);
    }
  }

  /**
   * Projects the ends of the face normals and flags those pointing away
   * from the viewer.
   */
  public void updateVertexLighting(Matrix p, Matrix mvm) {
    // Without a normal for every face, editable is cleared and nothing is projected.
    if (this.faceCount == 0 || faceNormals == null || faceNormals.length < faceCount) {
      editable = false;
      return;
    }
    // hasSampleData and clipBounds are cleared while the tips are projected and restored at the
    // end; an exception in between would leave them cleared.
    boolean sd = hasSampleData;
    hasSampleData = false;
    PdVector[] cb = clipBounds;
    clipBounds = null;
    int highlightMask;
    boolean sideVisible;
    // Facing flags are recomputed only when this mask is 0, that is when any of its conditions
    // fails; otherwise flag 15 keeps its old state.
    highlightMask = (!useCustomPaint && visible && !showAxes && !showGrid
        && !needsRebuild && dimension >= 3 && (!antiAliased
        || subdivisions == 3)) ? 1 : 0;
    for (int i = 0; i < faceCount; i++) {
      // Tip = face center + highlightWidth * face normal, using the centers from
      // updateVertexNormals.
      tempPoint.setAddScaled(perPointData[i], highlightWidth, faceNormals[i]);
      if (flagLabelled)
        transformVertex(scratchVectorB, tempPoint, mvm, sceneTransform);
      else
        scratchVectorB.copyIfChanged(tempPoint);
      projectVertex(curveNormals[i], scratchVectorB, p);
      if (highlightMask == 0) {
        sideVisible = false;
        if (!hasSelection) {
          // Compares the tip depth with the mean projected depth of the face's vertices from
          // updateBounds, truncated to int. Depths 10, 12, 14 give 12, so a tip at 11 sets flag 15
          // and a tip at 13 clears it.
          int n = faces[i].data.length;
          double sum = vertices[faces[i].data[0]].data[2];
          for (int j = 1; j < n; j++) {
            sum += vertices[faces[i].data[j]].data[2];
          }
          sideVisible = (curveNormals[i].data[2] - (int) (sum / n) < 0);
        } else {
          // With a selection, the tip-minus-center vector is dotted with center minus centroid,
          // and a positive product sets flag 15.
          transformVertex(scratchVectorA, perPointData[i], mvm, sceneTransform);
          scratchVectorB.subtract(scratchVectorA);
          halfVector.setDifference(scratchVectorA, centroid);
          sideVisible = PdVector.dotProduct(scratchVectorB, halfVector) > 0;
        }
        if (sideVisible)
          curveNormals[i].setFlag(15);
        else
          curveNormals[i].clearFlag(15);
      }
    }
    hasSampleData = sd;

    clipBounds = cb;
  }

  /**
   * Projects the points of each visible curve, offset from the points or
   * the face centers.
   */
  public void updateFaceNormals(Matrix projection, Matrix matrix) {
    int i, l = pointCount;
    // With no points or no curves, drawOutline is cleared and nothing is projected.
    if (l == 0 || curveCount == 0) {
      drawOutline = false;
      return;
    }
    int degree;
    boolean sd = hasSampleData;
    hasSampleData = false;
    PdVector[] cb = clipBounds;
    clipBounds = null;
    for (int t = 0; t < curveCount; t++) {
      // Hidden curves keep their previously projected points.
      if (!curveVisible[t])
        continue;
      degree = getCurveDegree(t);
      tempPoint.fill(0);

      // Non-smooth curves get one point per model point and smooth curves one per face center, so
      // edgeVerts[t] must hold pointCount or faceCount entries.
      if (!curveSmooth[t]) {
        for (i = 0; i < l; i++) {
          // Degree 1 with normals: offset along the normal by the width times the first control
          // value. Degree equal to dimension: offset by the control vector. Other degrees: the
          // control vector is copied into tempPoint and used as the direction.
          if (degree == 1 && normals != null) {
            tempPoint.setAddScaled(points[i], curveWidths[t] * curveControlPoints[t][i].data[0], normals[i]);
          } else if (degree == dimension) {
            tempPoint.setAddScaled(points[i], curveWidths[t], curveControlPoints[t][i]);
          } else {
            tempPoint.copyIfChanged(curveControlPoints[t][i]);
            tempPoint.setAddScaled(points[i], curveWidths[t], tempPoint);
          }
          if (flagLabelled)
            transformVertex(scratchVectorA, tempPoint, matrix, sceneTransform);
          else
            scratchVectorA.copyIfChanged(tempPoint);
          projectVertex(edgeVerts[t][i], scratchVectorA, projection);
        }
      } else {
        for (i = 0; i < faceCount; i++) {
          // The same three cases on face centers and face normals, which updateVertexNormals must
          // have set.
          if (degree == 1 && faceNormals != null) {
            tempPoint.setAddScaled(perPointData[i], curveWidths[t] * curveControlPoints[t][i].data[0], faceNormals[i]);
          } else if (degree == dimension) {
            tempPoint.setAddScaled(perPointData[i], curveWidths[t], curveControlPoints[t][i]);
          } else {
            tempPoint.copyIfChanged(curveControlPoints[t][i]);
            tempPoint.setAddScaled(perPointData[i], curveWidths[t], tempPoint);
          }
          if (flagLabelled)
            transformVertex(scratchVectorA, this.tempPoint, matrix, sceneTransform);
          else
            scratchVectorA.copyIfChanged(this.tempPoint);
          projectVertex(edgeVerts[t][i], scratchVectorA, projection);
        }
      }
    }

    hasSampleData = sd;

    clipBounds = cb;
  }

  /**
   * Projects the ends of the vertex normals and flags those pointing away
   * from the viewer.
   *
   * @see #updateVertexNormals(Matrix,Matrix)
   * @see #updateFaceNormals(Matrix,Matrix)
   * @see #updateVertexLighting(Matrix,Matrix)
   */
  public void updateSmoothing(Matrix p, Matrix mvm) {
    // Needs a normal for every point; otherwise clipEnabled is cleared.
    if (pointCount == 0 || normals == null || normals.length < pointCount) {
      clipEnabled = false;
      return;
    }
    boolean sd = hasSampleData;
    hasSampleData = false;
    PdVector[] cb = clipBounds;
    clipBounds = null;
    for (int i = 0; i < pointCount; i++) {
      // Tip = point + lineWidth * normal.
      tempPoint.setAddScaled(points[i], lineWidth, normals[i]);
      if (flagLabelled)
        transformVertex(scratchVectorB, tempPoint, mvm, sceneTransform);
      else
        scratchVectorB.copyIfChanged(tempPoint);
      projectVertex(bondEnds[i], scratchVectorB, p);
      // Facing flags are recomputed only while enabled, closedSurface and visible are all false.
      if (!enabled && !closedSurface && !visible) {
        boolean sideVisible = false;
        if (!hasSelection) {
          // Compares the tip depth with the vertex depth from updateBounds, so that call must come
          // first; a negative difference sets flag 15.
          sideVisible = (bondEnds[i].data[2] - vertices[i].data[2] < 0);
        } else {
          transformVertex(scratchVectorA, this.points[i], mvm, sceneTransform);
          scratchVectorB.subtract(scratchVectorA);
          halfVector.setDifference(scratchVectorA, centroid);
          sideVisible = PdVector.dotProduct(scratchVectorB, halfVector) > 0;
        }
        if (sideVisible) {
          bondEnds[i].setFlag(15);
        } else {
          bondEnds[i].clearFlag(15);
        }
      }
    }
    hasSampleData = sd;

    clipBounds = cb;
  }

  /**
   * Projects all points and the center, and records the smallest and
   * largest depth of the visible points.
   */
  public void updateBounds(Matrix projection, Matrix mvm) {
    // With no points it returns without resetting minDepth and maxDepth, which keep their last
    // values.
    if (pointCount == 0)
      return;
    minDepth = Integer.MAX_VALUE;

    maxDepth = Integer.MIN_VALUE;

    for (int i = 0; i < pointCount; i++) {
      if (flagLabelled)
        transformVertex(scratchVectorA, points[i], mvm, sceneTransform);
      else
        scratchVectorA.copyIfChanged(points[i]);
      // Only points for which projectVertex returns true count toward the depth range.
      if (projectVertex(vertices[i], scratchVectorA, projection)) {
        if (vertices[i].data[2] < minDepth)
          minDepth = vertices[i].data[2];
        if (vertices[i].data[2] > maxDepth)
          maxDepth = vertices[i].data[2];
      }
    }
    // tempVector receives the projected center, or the projected origin when no center is set.
    if (center != null) {
      if (flagLabelled)
        transformVertex(scratchVectorA, center, mvm, sceneTransform);
      else
        scratchVectorA.copyIfChanged(center);
    } else
      scratchVectorA.fill(0);
    projectVertex(tempVector, this.scratchVectorA, projection);
  }

  /**
   * @return the maximum depth found by the last {@link #updateBounds} call
   */
  public int getMaxDepth() {
    // Integer.MIN_VALUE here means no point projected in the last pass.
    return maxDepth;
  }

  /**
   * @return the minimum depth found by the last {@link #updateBounds} call
   */
  public int getMinDepth() {
    // Integer.MAX_VALUE here means no point projected in the last pass.
    return minDepth;
  }

  public void setPixelOffset(int x, int y) {
    // Allocated on the first call; from then on transformVertex takes its normalized,
    // translation-free path.
    if (offsetPixels == null)
      offsetPixels = new int[2];
    offsetPixels[0] = x;
    offsetPixels[1] = y;
  }

  /**
   * Transforms a vector first by {@code transform}, maps it by the point
   * style if set, then transforms it by {@code projection}. While a pixel
   * offset is set, both transforms drop translation and are normalized.
   *
   * @param dst
   *          the destination of the result
   * @param src
   *          the vector to transform
   * @param projection
   *          the second transformation, or null for none
   * @param transform
   *          the first transformation, or null for none
   */
  private void transformVertex(PdVector dst, PdVector src, Matrix projection,
                               Matrix transform) {
    // Stage one, the scene transform in homogeneous form. The entry at index dimension is 1 so
    // translation applies, or 0 with a pixel offset so only the linear part applies, rescaled by
    // the norm of the first row's first dimension entries. A uniform scale of 2 gives norm 2, so
    // the input length is kept.
    if (transform != null) {
      extendedOffset.copyIfChanged(src);
      if (offsetPixels == null) {
        extendedOffset.data[dimension] = 1.0;
        extendedOffset.transformBy(transform);
      } else {
        // The scratch vector is resized to the matrix size before transformBy when they differ.
        if (extendedOffset.size() != transform.squareSize())
          extendedOffset.resize(transform.squareSize());
        double norm = PdVector.euclideanNorm(dimension, transform.data[0]);
        extendedOffset.data[dimension] = 0.0;
        extendedOffset.transformBy(transform);
        extendedOffset.scale(1.0 / norm);
      }
      // The homogeneous entry is zeroed so later stages see only coordinates.
      extendedOffset.data[dimension] = 0.0;
    }
    // Stage two, run only without a pixel offset: pointStyle together with lineStyle picks a
    // GeometryUtil mapping, and combinations not listed pass the vector unchanged.
    if (offsetPixels == null && pointStyle != 0) {
      if (transform != null) {
        offset.copyIfChanged(extendedOffset);
      } else {
        offset.copyIfChanged(src);
      }
      if (lineStyle == 9 || lineStyle == 6 || lineStyle == 3
          || lineStyle == 1 || lineStyle == 2 || lineStyle == 4
          || lineStyle == 7 || lineStyle == 10) {
        if (pointStyle == 1)
          GeometryUtil.inverseStereographic(offset, offset);
      } else if (lineStyle == 5 || lineStyle == 8 || lineStyle == 11) {
        if (pointStyle == 2)
          GeometryUtil.dehomogenize(offset, offset);
        else if (pointStyle == 1)
          GeometryUtil.stereographicFromPole(offset, offset);
        else if (pointStyle == 3)
          GeometryUtil.stereographicLift(offset, offset);
      }
      homogeneous.copyIfChanged(offset);
      for (int i = dimension - 1; i < atomCount; i++)
        homogeneous.data[i] = 0;
    } else if (transform != null)
      homogeneous.copyIfChanged(extendedOffset);
    else
      homogeneous.copyIfChanged(src);
    // Stage three, the projection: the entry at atomCount is set to 1, or to 0 with a pixel
    // offset, in which case the result is scaled by the norm of row atomCount - 1 over atomCount
    // entries.
    if (projection != null) {
      homogeneous.data[atomCount] = 1.0;
      if (offsetPixels == null) {
        homogeneous.transformBy(projection);
      } else {
        double norm = PdVector.euclideanNorm(atomCount, projection.data[atomCount - 1]);
        homogeneous.data[atomCount] = 0.0;
        homogeneous.transformBy(projection);
        homogeneous.scale(1.0 / norm);
      }
    }
    // dst receives the whole homogeneous vector, including its last entry.
    dst.copyIfChanged(this.homogeneous);
  }

}
