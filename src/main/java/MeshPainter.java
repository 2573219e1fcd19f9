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
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;


/**
 * Extends {@link SurfaceModel} with projection of its points, faces and
 * normals to screen coordinates and with drawing of thick lines and outlines
 * through Java's graphics interface.
 */
public final class MeshPainter extends SurfaceModel {


  public BoardView host;
  public DataSource model;
  public int cornerCapacity;

  /** Line width at or below which plain one-pixel drawing is used. */
  public static int lineSmoothLimit = 1;

  public int scale2 = 1;
  public int depthScale = 1;
  public boolean visible2 = false;
  public Color backgroundColor;
  public boolean edgeAura;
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
  /** Bit 0 wraps the texture in u, bit 1 in v. */
  public int textureFlags;
  public int rows;
  public int textureWidthScaled;
  public int textureHeightScaled;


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
  public boolean drawOutline;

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
  public int[][] sampleIndices;
  public int[][] edgeColors;
  public IntVector[] neighbourVectors;
  public int[] capIndices;
  public int[] capCounts;
  public double[] weights;
  public int[] pointAccum;
  public int[] colorAccum;
  public boolean flatShading2;
  public boolean clipped;
  public boolean flatShade;
  public int fadeDistance = 200;
  public boolean hasPerPointData;
  public boolean autoRescale;
  public boolean edgesOnce;
  public boolean clipEnabled2;
  /**
   * Cleared for the length of each projection loop in the update methods and then restored to its
   * earlier value.
   */
  public boolean hasSampleData;
  public boolean clipToBox;
  public ChartView camera;
  public Dimension maxSize;
  public Dimension minSize;
  public float pointScale;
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

  /** Center of each face in model coordinates. */
  public PdVector[] perPointData;

  public boolean thickLook = false;
  public boolean adaptiveSize = false;
  public boolean[] cullFlags;
  public boolean drawBoundary = false;
  public IntVector extraAtoms = new IntVector();

  /** Polygon index of each line segment. */
  public IntVector segmentPolygons = new IntVector();

  /** Index of the first segment of the polygon of each line segment. */
  public IntVector ghostSet = new IntVector();

  /** If true, facing is decided by the direction to {@link #centroid}. */
  public boolean hasSelection = false;
  public PdVector centroid;
  public Matrix lightModel;
  public Matrix fillLight;

  /** If true, vertices are first transformed by the scene transform. */
  public boolean flagLabelled;

  /** If set, transforms drop translation and are normalized. */
  public int[] offsetPixels = null;
  public int minVertexDepth = Integer.MAX_VALUE;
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
  public boolean forceNormals = false;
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

  /** Corner buffers for drawing quadrilaterals. */
  public int[] polyX = new int[4];
  /**
   * With polyX and polyShade, these are overwritten on every call of the instance drawThickSegment
   * and of drawStrokedPolygon, so callers must not keep data in them.
   */
  public int[] polyY = new int[4];
  public int[] polyShade = new int[4];
  public PdVector viewAxisZ = null;
  public PdVector lightVec = new PdVector(3);
  public PdVector viewAxisY = null;
  public int originX = 0;
  public int originY = 0;
  public int zoom = 1;
  public int frameIndex = 0;
  public short[][] shadowMap = null;
  public int mapSize = 256;
  public PdVector tempVertexB = new PdVector(3);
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
      offsetAngle[n_points - 1] = segmentAngle[bonds - 1] - Math.PI / 2;
    }
    /* Create offset points. */
    for (int i = 0; i < n_points; i++) {
      // Unit offset direction, again with y pointing up.
      height = Math.sin(offsetAngle[i]);
      width = Math.cos(offsetAngle[i]);
      double hyp = space;
      // alpha is the sine of the angle between the offset direction and each segment, and dividing
      // space by it keeps both offset edges at distance space; below error there is no division.
      // At the square's corner, sdelta is PI/4 and alpha 0.707, so space 2 gives hyp 2.83. The
      // ends of an open path are offset perpendicular, with sdelta 0.
      double sdelta = offset || (i > 0 && i < bonds) ? (segmentAngle[(i - 1 + n_points) % n_points]
                 - segmentAngle[i]) / 2.0 : 0.0;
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
                null, mult,
                null, null);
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
                null, mult,
                null, null);
            cacheFlag = antiAliased;
          }
        }
      }
    }
  }

  /**
   * Adds the given index list as a polygon (type 32) or a face (type 33),
   * depending on {@link #getType()}.
   *
   * @return the index in the data source, or -1 if nothing was added
   */
  public int applyEditTool(IntVector key) {
    int nodes = key.size();
    int atom = -1;
    // getType() picks the mode: 32 adds a polygon and needs 2 or more indices, 33 adds a face and
    // needs 3 or more; any other value adds nothing.
    switch (getType()) {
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
    segmentPolygons.ensureSize(ghostCount);
    // Second pass fills the per-segment data. Polygons of sizes 3 and 4 give 5 segments,
    // segmentPolygons [0,0,1,1,1] and ghostSet [0,0,2,2,2].
    int p = 0;
    int index = 0;
    for (int i = 0; i < polygonCount; i++) {
      if (polygons[i] != null) {
        int size = Math.max(polygons[i].size() - 1, 0);
        for (int j = 0; j < size; j++) {
          segmentPolygons.data[p] = i;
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
    this.setPolygon(polygonCount - 1, key);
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

  public void setGlobalEdgeSize(double width) {
    // Same mapping as the outline width: 1.5 becomes 2.0 and 3 becomes 5, while 1 and below stay
    // as given, so the mapping is continuous at 1.
    shininess = width;
    if (shininess > 1.0)
      shininess = 2.0 * width - 1.0;
  }

  public void setGlobalPolygonSize(double size) {
    // Stored as given, with no 2x - 1 mapping.
    gridSpacing = size;
  }

  public void setHighlightAlpha(double width) {
    highlightAlpha = width;
    if (highlightAlpha > 1.0)
      highlightAlpha = 2.0 * width - 1.0;
  }

  public void setArrowScale(double n) {
    arrowScale = n;
    if (arrowScale > 1.0)
      arrowScale = 2.0 * n - 1.0;
  }

  public void setAlpha(double width) {
    alpha = width;
    if (alpha > 1.0)
      alpha = 2.0 * width - 1.0;
  }

  /**
   * Computes the center of each face and projects it to the screen.
   */
  public void updateVertexNormals(Matrix projection, Matrix modelView) {
    // Needs perPointData and bondTargets to hold faceCount entries. Fills the face centers
    // that updateVertexLighting and the smooth curves of updateFaceNormals read.
    for (int pt = 0; pt < faceCount; pt++) {
      averageVectors(perPointData[pt], this.faces[pt].data, points, dimension);
      // flagLabelled sends the point through the scene transform; otherwise it is projected as it
      // is. The same choice recurs in every update method.
      if (flagLabelled)
        transformVertex(scratchVectorA, perPointData[pt], modelView, sweepStart);
      else
        scratchVectorA.copyIfChanged(perPointData[pt]);
      projectVertex(bondTargets[pt], this.scratchVectorA, projection);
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
        && !edgeAura && dimension >= 3 && (!antiAliased
        || subdivisions == 3)) ? 1 : 0;
    for (int i = 0; i < faceCount; i++) {
      // Tip = face center + highlightWidth * face normal, using the centers from
      // updateVertexNormals.
      tempPoint.setAddScaled(perPointData[i], highlightWidth, faceNormals[i]);
      if (flagLabelled)
        transformVertex(scratchVectorB, tempPoint, mvm, sweepStart);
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
          transformVertex(scratchVectorA, perPointData[i], mvm, sweepStart);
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
            transformVertex(scratchVectorA, tempPoint, matrix, sweepStart);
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
            transformVertex(scratchVectorA, this.tempPoint, matrix, sweepStart);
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
        transformVertex(scratchVectorB, tempPoint, mvm, sweepStart);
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
          transformVertex(scratchVectorA, this.points[i], mvm, sweepStart);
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
    // With no points it returns without resetting minVertexDepth and maxDepth, which keep their last
    // values.
    if (pointCount == 0)
      return;
    minVertexDepth = Integer.MAX_VALUE;

    maxDepth = Integer.MIN_VALUE;

    for (int i = 0; i < pointCount; i++) {
      if (flagLabelled)
        transformVertex(scratchVectorA, points[i], mvm, sweepStart);
      else
        scratchVectorA.copyIfChanged(points[i]);
      // Only points for which projectVertex returns true count toward the depth range.
      if (projectVertex(vertices[i], scratchVectorA, projection)) {
        if (vertices[i].data[2] < minVertexDepth)
          minVertexDepth = vertices[i].data[2];
        if (vertices[i].data[2] > maxDepth)
          maxDepth = vertices[i].data[2];
      }
    }
    // tempVector receives the projected center, or the projected origin when no center is set.
    if (transform != null) {
      if (flagLabelled)
        transformVertex(scratchVectorA, transform, mvm, sweepStart);
      else
        scratchVectorA.copyIfChanged(transform);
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
    return minVertexDepth;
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

	/*
	 * Rasterizes a projected mesh into an integer pixel array that has a per-pixel depth buffer.
	 * Points become integer screen coordinates through projectPoint or projectVertex. The Bresenham
	 * line routines then send every pixel through plotPixel, which does the depth test, optional fog
	 * and optional blending. Thick lines are drawn either as several parallel one-pixel strokes shaded
	 * by a half-circle profile, or as a quadrilateral passed to fillPolygon. Each line routine swaps
	 * depthTolerance for dashOffset and restores it before it returns, and width, screenHeight,
	 * frameBuffer and depthBuffer2 must all describe the same target before any drawing call.
	 */

	public int[] frameBuffer;
	public boolean blendPixels;
	public int[] colorDelta;
	/**
	 * Grey level mixed into fogged pixels in plotPixel, weighted by 255 minus the depth weight.
	 */
	public int fogLevel = 200;
	public float fogFactor;
	/**
	 * Indexed [y][x]. Each cell holds the largest depth-minus-tolerance written so far, and a
	 * pixel passes only when its own value is strictly greater.
	 */
	public int[][] depthBuffer2;
	public int extraCount = 0;
	public boolean perspective = false;
	public boolean depthFog = false;
	public boolean fixedFog = false;
	public IntVector[] textureCoords;
	public boolean imageEnabled = false;
	public boolean imageVisible;
	public Gizmo[] lights;
	/**
	 * Subtracted from a pixel's depth before the z-buffer test and before the store. The line
	 * routines put dashOffset here while they draw.
	 */
	public int depthTolerance = 5 * ProjectionView.baseSteps;
	public int farLimit = -10 * ProjectionView.baseSteps;
	public int dashOffset = -30 * ProjectionView.baseSteps;
	public int clipOffset = -60 * ProjectionView.baseSteps;
	/**
	 * Scales how far the middle strokes of a tube line are raised in depth, through bulge =
	 * lightStep * thickness / 2.
	 */
	public int lightStep = 0;

	/**
	 * Applies the 3x4 affine part of the matrix to the point. In homogeneous mode it also divides
	 * by w, taken from row 3. A negative w is negated and marks the point as behind the viewer,
	 * and a w of 0.001 or less skips the division. A bias of 0.3 is added before truncation, so a
	 * sum of 10.8 with w = 2 gives 5.4 + 0.3, which becomes 5. It returns false only in
	 * homogeneous mode.
	 */
	public static boolean projectPoint(IntVector out, PdVector point, Matrix transform,
			boolean homogeneous) {
		boolean inFront = true;
		if (homogeneous) {
			double w = transform.data[3][3];
			for (int r = 0; r < 3; r++) {
				w += transform.data[3][r] * point.data[r];
			}
			if (w < 0.0) {
				inFront = false;
				w = -w;
			}
			boolean wOk = w > 0.001;
			inFront = inFront && wOk;
			for (int row = 0; row < 3; row++) {
				double sum = transform.data[row][3];
				for (int col = 0; col < 3; col++) {
					sum += transform.data[row][col] * point.data[col];
				}
				if (wOk) {
					// Only the x and y rows are scaled, and the scaling happens before the
					// division by w.
					if (lineSmoothLimit != 1 && row < 2) {
						sum *= lineSmoothLimit;
					}
					out.data[row] = (int) (sum / w + 0.3);
				} else {
					out.data[row] = (int) (sum + 0.3);
				}
			}
			if (!inFront) {
				// Integer.MIN_VALUE is the lowest possible depth, so every later depth test for
				// this point fails.
				out.data[2] = Integer.MIN_VALUE;
			}
		} else {
			for (int row = 0; row < 3; row++) {
				double sum = transform.data[row][3];
				for (int col = 0; col < 3; col++) {
					sum += transform.data[row][col] * point.data[col];
				}
				if (lineSmoothLimit != 1 && row < 2) {
					sum *= lineSmoothLimit;
				}
				out.data[row] = (int) (sum + 0.3);
			}
		}
		return inFront;
	}

	/**
	 * With offsetPixels null this repeats projectPoint, using the perspective field as the
	 * homogeneous flag. Otherwise it takes a separate path in which the matrix translation cancels
	 * out and a fixed screen shift is added instead.
	 */
	private boolean projectVertex(IntVector out, PdVector point, Matrix transform) {
		boolean inFront = true;
		if (offsetPixels == null) {
			if (perspective) {
				double w = transform.data[3][3];
				for (int r = 0; r < 3; r++) {
					w += transform.data[3][r] * point.data[r];
				}
				if (w < 0.0) {
					inFront = false;
					w = -w;
				}
				boolean wOk = w > 0.001;
				inFront = inFront && wOk;
				for (int row = 0; row < 3; row++) {
					double sum = transform.data[row][3];
					for (int col = 0; col < 3; col++) {
						sum += transform.data[row][col] * point.data[col];
					}
					if (wOk) {
						if (lineSmoothLimit != 1 && row < 2) {
							sum *= lineSmoothLimit;
						}
						out.data[row] = (int) (sum / w + 0.3);
					} else {
						out.data[row] = (int) (sum + 0.3);
					}
				}
				if (!inFront) {
					out.data[2] = Integer.MIN_VALUE;
				}
				return inFront;
			}
			for (int row = 0; row < 3; row++) {
				double sum = transform.data[row][3];
				for (int col = 0; col < 3; col++) {
					sum += transform.data[row][col] * point.data[col];
				}
				if (lineSmoothLimit != 1 && row < 2) {
					sum *= lineSmoothLimit;
				}
				out.data[row] = (int) (sum + 0.3);
			}
		} else {
			// The linear part of the transform is divided by the length of fillLight's third row,
			// so that row's scale is taken out of the result.
			double norm = PdVector.euclideanNorm(3, fillLight.data[2]);
			int shiftX;
			int shiftY;
			// When minSize is null the shift comes from host, which must then be an
			// InteractiveChart or the cast throws.
			if (minSize != null) {
				shiftX = minSize.width / 10;
				shiftY = minSize.height - shiftX;
			} else {
				shiftX = ((InteractiveChart) host).backWidth;
				shiftY = ((InteractiveChart) host).activeSlot;
			}
			// originX and originY equal the translation that sx and sy start from. Subtracting
			// them cancels the translation, leaving only the rotated and scaled point plus the
			// shift.
			double originX = transform.data[0][3];
			double originY = transform.data[1][3];
			double sx = transform.data[0][3];
			for (int i = 0; i < 3; i++) {
				sx += transform.data[0][i] * point.data[i] / norm;
			}
			// Here lineSmoothLimit multiplies the shift and the bias as well, whereas z at 206 is
			// not scaled.
			out.data[0] = (int) (lineSmoothLimit * (sx + shiftX - originX + 0.3));
			double sy = transform.data[1][3];
			for (int i = 0; i < 3; i++) {
				sy += transform.data[1][i] * point.data[i] / norm;
			}
			out.data[1] = (int) (lineSmoothLimit * (sy + shiftY - originY + 0.3));
			double sz = transform.data[2][3];
			for (int i = 0; i < 3; i++) {
				sz += transform.data[2][i] * point.data[i] / norm;
			}
			out.data[2] = (int) (sz + 0.3);
		}
		return inFront;
	}

	public void setSweep(Matrix t1, Matrix t2) {
		super.setSweep(t1, t2);
		if (model != null) {
			model.setSweep(t1, t2);
		}
	}

	public void setRotation(Matrix transform) {
		super.setRotation(transform);
		if (model != null) {
			model.setRotation(transform);
		}
	}

	public void renderFrame(Matrix lightModel, Matrix t1, Matrix fillLight, Matrix t2) {
		// offset follows the mesh dimension, and extendedOffset is always one entry longer.
		if (dimension != offset.size()) {
			offset.resize(dimension);
			extendedOffset.resize(dimension + 1);
		}
		this.lightModel = lightModel;
		this.fillLight = fillLight;
		flagLabelled = t2 != null || sweepStart != null || pointStyle != 0;
		updateBounds(lightModel, t2);
		// The two extent corners are projected with frameIndex forced to 0. The caller's frame is
		// then restored, so the drawing steps that follow see the original value.
		if (filled || drawBorder) {
			int savedFrame = frameIndex;
			frameIndex = 0;
			for (int i = 0; i < 2; i++) {
				tempPoint.copyIfChanged(extents[i]);
				projectVertex(controlPoints[i], tempPoint, lightModel);
			}
			frameIndex = savedFrame;
		}
		if (hasPerPointData) {
			updateVertexNormals(lightModel, t2);
		}
		if (depthScaled) {
			updateVertexLighting(lightModel, t2);
		}
		if (drawOutline) {
			updateFaceNormals(lightModel, t2);
		}
		if (drawnAny) {
			updateSmoothing(lightModel, t2);
		}
	}

	public int countElements() {
		int count = 0;
		// Vertices and extra vertices exclude each other, and extraCount is counted only when
		// ready is off. For example, 10 vertices, 3 polygons and 2 aux with all flags on
		// gives 10 + 3 + 2 = 15.
		if (ready) {
			count += pointCount;
		} else if (useSecondary) {
			count += extraCount;
		}
		if (useStandard) {
			count += faceCount;
		}
		if (useExtended) {
			count += ghostCount;
		}
		return count;
	}

	/** Faces or segments are blended into the frame when alphaLevel is above 0. */
	public boolean hasTransparentFaces() {
		return useStandard && alphaLevel > 0;
	}

	public boolean hasTransparentEdges() {
		return useExtended && alphaLevel > 0;
	}

	/** Mode 1 would draw textures without the coverage buffers; no such mode is set. */
	public int getShadingMode() {
		return 0;
	}

	/** Set by ChartView while the floating series are drawn beneath the scene. */
	public boolean overlayPass, fastPath;

	public void setOverlayPass(boolean b) {
		overlayPass = b;
	}

	public boolean hasTitle() {
		return tMapEnabled;
	}

	public boolean hasLabels() {
		return sMapEnabled;
	}

	public int getExtraCount() {
		return extraCount;
	}

	public int[] getExtra() {
		return extraAtoms.data;
	}

	// Collects the indices of vertices that belong to no polygon and no edge.
	public int collectExtraVertices() {
		// extra's own array first serves as a flag table and is then compacted in place. Writing
		// flags[n] with n <= v only overwrites entries the loop has already read. For example, 4
		// vertices with polygon {0,1} and edge {1,2} give flags [-1,-1,-1,0], then extra [3] with
		// a count of 1.
		if (pointCount == 0) {
			return 0;
		}
		int mark = -1;
		extraAtoms.ensureSize(pointCount);
		extraAtoms.fill(0);
		int[] flags = extraAtoms.data;
		for (int p = 0; p < faceCount; p++) {
			for (int v = faces[p].data.length - 1; v >= 0; v--) {
				flags[faces[p].data[v]] = mark;
			}
		}
		for (int e = 0; e < polygonCount; e++) {
			for (int v = polygons[e].data.length - 1; v >= 0; v--) {
				flags[polygons[e].data[v]] = mark;
			}
		}
		int n = 0;
		for (int v = 0; v < pointCount; v++) {
			// Unused vertices keep the 0 from fill, which can never equal the mark -1.
			if (flags[v] != mark) {
				flags[n++] = v;
			}
		}
		extraCount = n;
		return extraCount;
	}

	public void setOpacity(double opacity) {
		if (Math.abs(1.0 - opacity) < 0.02) {
			alphaMask = 0;
		} else if (Math.abs(opacity) < 0.02) {
			alphaMask = defaultColor;
		} else {
			alphaMask = (255 - (int) (255.0 * opacity) & 0xff) << 24;
		}
		// The product is truncated, so an opacity of 0.5 gives alphaLevel 127.
		alphaLevel = (int) (255.0 * opacity);
		lastAlpha = alphaLevel;
		alphaMask = defaultColor;
	}

	public void setImage(int[] frameBuffer, int imageWidth, int imageHeight, int columns, int rows,
			int renderMode, int viewOffsetX, int viewOffsetY, int viewFlags) {
		this.colorIndices = frameBuffer;
		this.columns = imageWidth;
		this.rows = imageHeight;
		// The scaled size is the tile size times the grid, so 3 columns of 64 pixels give 192.
		textureWidthScaled = columns * imageWidth;
		textureHeightScaled = rows * imageHeight;
		// A null frame buffer switches off options 71 and 72 and both image flags.
		if (frameBuffer == null) {
			setFlag(71, false);
			setFlag(72, false);
			imageEnabled = false;
			imageVisible = imageEnabled;
		}
		this.offsetX = viewOffsetX;
		this.offsetY = viewOffsetY;
		this.textureFlags = viewFlags;
	}

	// Draws a thick line as parallel strokes shaded like a tube across its width.
	private void drawTubeLine(int thickness, int x1, int y1, int z1, int x2, int y2, int z2, int color1,
			int color2) {
		if (thickness < lineSmoothLimit) {
			return;
		}
		// Rejects the line only when both endpoints lie beyond the same screen edge by more than
		// the thickness.
		if (x1 < -thickness && x2 < -thickness || x1 >= width + thickness && x2 >= width + thickness
				|| y1 < -thickness && y2 < -thickness
				|| y1 >= screenHeight + thickness && y2 >= screenHeight + thickness) {
			return;
		}
		float dx = x2 - x1;
		float dy = y2 - y1;
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		if (len < 1e-10) {
			len = 1.0F;
		}
		// Perpendicular of length thickness. The next step flips it so its larger component is
		// positive, so the strokes always advance by +1 along that axis.
		float nx = thickness * dy / len;
		float ny = thickness * -dx / len;
		float bulge = lightStep * thickness / 2.0F;
		if (Math.abs(nx) >= Math.abs(ny)) {
			if (nx < 0.0F) {
				nx = -nx;
				ny = -ny;
			}
		} else if (ny < 0.0F) {
			nx = -nx;
			ny = -ny;
		}
		// Starts half a normal back, so the bundle of strokes is centred on the original line.
		int sx1 = (int) (x1 - nx / 2.0F + 0.5F);
		int sy1 = (int) (y1 - ny / 2.0F + 0.5F);
		int sz1 = z1;
		int sx2 = (int) (x2 - nx / 2.0F + 0.5F);
		int sy2 = (int) (y2 - ny / 2.0F + 0.5F);
		int sz2 = z2;
		if (Math.abs(nx) >= Math.abs(ny)) {
			// One stroke per pixel across the width. For a horizontal line of thickness 4, the
			// normal is (0,4) and the else branch is taken with count 5.
			int count = (int) (nx + 1.0F + 0.5F);
			float fy1 = sy1;
			float fy2 = sy2;
			float step = ny / (count - 1);
			for (int s = 0; s < count; s++) {
				// t runs from -(count-1)/count to +(count-1)/count and never reaches ±1. With
				// count 5, t is -0.8, -0.4, 0, 0.4, 0.8 and the shade is 0.6, 0.92, 1, 0.92, 0.6.
				float t = (float) ((s << 1) - (count - 1)) / count;
				float shade = (float) Math.sqrt(1.0F - t * t);
				int c1 = color1;
				int c2 = color2;
				if (flatShading2) {
					c1 = joinChannels(defaultColor, this.edgeColors[0], 16);
					c2 = joinChannels(defaultColor, this.edgeColors[1], 16);
				}
				if (thickness > 1) {
					c1 = ColorArrays.scaleRgbBy256(c1, (int) (255.0F * shade));
					c2 = ColorArrays.scaleRgbBy256(c2, (int) (255.0F * shade));
				}
				if (s == 0) {
					drawLine(sx1, sy1, sz1, sx2, sy2, sz2, c1, c2);
					// With only two strokes and a sideways step of a pixel or more, a second
					// shifted stroke fills the gap between them.
					if (count == 2 && (step >= 1.0F || step <= -1.0F)) {
						drawLine(sx1 + 1, sy1, sz1, sx2 + 1, sy2, sz2, c1, c2);
					}
				} else if (s == count - 1) {
					drawLine(sx1, sy1, sz1, sx2, sy2, sz2, c1, c2);
				} else {
					drawWideLine(sx1, sy1, sz1, sx2, sy2, sz2, c1, c2, 0);
				}
				sx1++;
				sx2++;
				fy1 += step;
				sy1 = Math.round(fy1);
				fy2 += step;
				sy2 = Math.round(fy2);
				// The lift is computed after drawing, so it applies to the next stroke, and the
				// first stroke uses the raw z. Centre strokes get the largest lift and win depth
				// tests against the edge strokes.
				float lift = shade * bulge;
				sz1 = Math.round(z1 + lift);
				sz2 = Math.round(z2 + lift);
			}
		} else {
			int count = (int) (ny + 1.0F + 0.5F);
			float fx1 = sx1;
			float fx2 = sx2;
			float step = nx / (count - 1);
			for (int s = 0; s < count; s++) {
				float t = (float) ((s << 1) - (count - 1)) / count;
				float shade = (float) Math.sqrt(1.0F - t * t);
				int c1 = color1;
				int c2 = color2;
				if (flatShading2) {
					c1 = joinChannels(defaultColor, this.edgeColors[0], 16);
					c2 = joinChannels(defaultColor, this.edgeColors[1], 16);
				}
				if (thickness > 1) {
					c1 = ColorArrays.scaleRgbBy256(c1, (int) (255.0F * shade));
					c2 = ColorArrays.scaleRgbBy256(c2, (int) (255.0F * shade));
				}
				if (s == 0) {
					drawLine(sx1, sy1, sz1, sx2, sy2, sz2, c1, c2);
					if (count == 2 && (step >= 1.0F || step <= -1.0F)) {
						drawLine(sx1, sy1 + 1, sz1, sx2, sy2 + 1, sz2, c1, c2);
					}
				} else if (s == count - 1) {
					drawLine(sx1, sy1, sz1, sx2, sy2, sz2, c1, c2);
				} else {
					drawWideLine(sx1, sy1, sz1, sx2, sy2, sz2, c1, c2, 1);
				}
				fx1 += step;
				sx1 = Math.round(fx1);
				fx2 += step;
				sx2 = Math.round(fx2);
				sy1++;
				sy2++;
				float lift = shade * bulge;
				sz1 = Math.round(z1 + lift);
				sz2 = Math.round(z2 + lift);
			}
		}
	}

	// Draws a thick line as a filled quadrilateral.
	private void drawThickLine(int thickness, int x1, int y1, int z1, int x2, int y2, int z2, int color1,
			int color2) {
		if (thickness < lineSmoothLimit) {
			return;
		}
		if (x1 < -thickness && x2 < -thickness || x1 >= width + thickness && x2 >= width + thickness
				|| y1 < -thickness && y2 < -thickness
				|| y1 >= screenHeight + thickness && y2 >= screenHeight + thickness) {
			return;
		}
		float dx = x2 - x1;
		// y is inverted here, so the offset (nx, ny) is a half-thickness perpendicular. The four
		// corners are the two endpoints pushed either way along it.
		float dy = y1 - y2;
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		if (len < 1e-10) {
			len = 1.0F;
		}
		float nx = 0.5F * thickness * dy / len;
		float ny = 0.5F * thickness * -dx / len;
		polyX[0] = (int) (x1 + nx);
		polyX[1] = (int) (x2 + nx);
		polyX[2] = (int) (x2 - nx);
		polyX[3] = (int) (x1 - nx);
		polyY[0] = (int) (y1 - ny);
		polyY[1] = (int) (y2 - ny);
		polyY[2] = (int) (y2 + ny);
		polyY[3] = (int) (y1 + ny);
		polyShade[0] = z1;
		polyShade[1] = z2;
		polyShade[2] = z2;
		polyShade[3] = z1;
		int corners = 4;
		if (textureCoords != null) {
			for (int i = 0; i < corners; i++) {
				// Every corner gets the same texture coordinates. Only the depth entry varies,
				// measured from camera.minZ.
				textureCoords[i].data[0] = columns - 1 << 20;
				textureCoords[i].data[1] = rows - 1 << 20;
				textureCoords[i].data[2] = polyShade[i] - camera.minZ;
			}
		}
		int[][] colors = null;
		if (flatShading2) {
			colors = edgeColors;
		}
		int[][] texture = null;
		if (gradientPerFace) {
			texture = cornerIndices;
		}
		// fillPolygon runs under dashOffset, and the caller's tolerance is restored afterwards.
		int savedTolerance = this.depthTolerance;
		this.depthTolerance = dashOffset;
		drawMapped(polyX, polyY, polyShade, corners, colors, color1, texture, textureCoords);
		this.depthTolerance = savedTolerance;
	}

	// Bresenham line that also plots the neighbouring pixel across the line direction.
	private void drawWideLine(int x1, int y1, int z1, int x2, int y2, int z2, int color1, int color2,
			int direction) {
		// Bresenham line like drawLine, but each step also plots the two neighbours across the
		// major axis: above and below when x is major, left and right when y is major.
		if (x1 < 0 && x2 < 0 || x1 >= width && x2 >= width || y1 < 0 && y2 < 0
				|| y1 >= screenHeight && y2 >= screenHeight) {
			return;
		}
		int color = color1;
		int savedTolerance = this.depthTolerance;
		this.depthTolerance = dashOffset;
		int dx = x2 - x1;
		int dy = y2 - y1;
		int dz = z2 - z1;
		int x = x1;
		int y = y1;
		int z = z1;
		int stepX = 1;
		int stepY = 1;
		if (dx < 0) {
			dx = -dx;
			stepX = -1;
		}
		if (dy < 0) {
			dy = -dy;
			stepY = -1;
		}
		if (flatShading2) {
			int steps;
			if (dx >= dy) {
				steps = dx;
			} else {
				steps = dy;
			}
			if (steps == 0) {
				steps = 1;
			}
			splitChannels(scratchColorA, color1, 16);
			splitChannels(scratchColorB, color2, 16);
			for (int c = 0; c < 3; c++) {
				// Integer division per step loses the remainder. A channel going from 0 to 100
				// over 30 steps moves by 3 per pixel and ends at 87, the value of the last pixel
				// drawn.
				colorDelta[c] = (scratchColorB[c] - scratchColorA[c]) / steps;
			}
		}
		if (dx >= dy) {
			int straight = dy << 1;
			int diagonal = dy - dx << 1;
			if (dx == 0) {
				plotPixel(x, y, color, z);
				this.depthTolerance = savedTolerance;
				return;
			}
			// Depth advances by a truncated integer step, so dz = 7 over dx = 10 leaves every
			// pixel at z1.
			int stepZ = dz / dx;
			int error = straight - dx;
			// The loop stops once x reaches x2, so the end pixel itself is not plotted.
			while (x != x2) {
				if (flatShading2) {
					color = joinChannels(defaultColor, scratchColorA, 16);
					for (int c = 0; c < 3; c++) {
						scratchColorA[c] += colorDelta[c];
					}
				}
				plotPixel(x, y, color, z);
				plotPixel(x, y + 1, color, z);
				plotPixel(x, y - 1, color, z);
				x += stepX;
				z += stepZ;
				// Standard error term: it grows by 2dy on a straight step and by 2(dy-dx) on a
				// diagonal one, starting at 2dy-dx.
				if (error <= 0) {
					error += straight;
					continue;
				}
				error += diagonal;
				y += stepY;
			}
		} else {
			int straight = dx << 1;
			int diagonal = dx - dy << 1;
			// This branch runs only when dy > dx >= 0, so dy is never zero here.
			int stepZ = dz / dy;
			int error = straight - dy;
			while (y != y2) {
				if (flatShading2) {
					color = joinChannels(defaultColor, scratchColorA, 16);
					for (int c = 0; c < 3; c++) {
						scratchColorA[c] += colorDelta[c];
					}
				}
				plotPixel(x, y, color, z);
				plotPixel(x - 1, y, color, z);
				plotPixel(x + 1, y, color, z);
				y += stepY;
				z += stepZ;
				if (error <= 0) {
					error += straight;
					continue;
				}
				error += diagonal;
				x += stepX;
			}
		}
		this.depthTolerance = savedTolerance;
	}

	/**
	 * One-pixel Bresenham line with per-step depth and optional colour interpolation. It uses the
	 * same error terms and truncated steps as drawWideLine, and it also omits the end pixel.
	 */
	private void drawLine(int x1, int y1, int z1, int x2, int y2, int z2, int color1, int color2) {
		if (x1 < 0 && x2 < 0 || x1 >= width && x2 >= width || y1 < 0 && y2 < 0
				|| y1 >= screenHeight && y2 >= screenHeight) {
			return;
		}
		int color = color1;
		int savedTolerance = this.depthTolerance;
		this.depthTolerance = dashOffset;
		int dx = x2 - x1;
		int dy = y2 - y1;
		int dz = z2 - z1;
		int x = x1;
		int y = y1;
		int z = z1;
		int stepX = 1;
		int stepY = 1;
		if (dx < 0) {
			dx = -dx;
			stepX = -1;
		}
		if (dy < 0) {
			dy = -dy;
			stepY = -1;
		}
		if (flatShading2) {
			int steps;
			if (dx >= dy) {
				steps = dx;
			} else {
				steps = dy;
			}
			if (steps == 0) {
				steps = 1;
			}
			splitChannels(scratchColorA, color1, 16);
			splitChannels(scratchColorB, color2, 16);
			for (int c = 0; c < 3; c++) {
				colorDelta[c] = (scratchColorB[c] - scratchColorA[c]) / steps;
			}
		}
		if (dx >= dy) {
			int straight = dy << 1;
			int diagonal = dy - dx << 1;
			// A zero-length line plots its single start pixel. This must happen before stepZ
			// divides by dx.
			if (dx == 0) {
				plotPixel(x, y, color, z);
				this.depthTolerance = savedTolerance;
				return;
			}
			int stepZ = dz / dx;
			int error = straight - dx;
			while (x != x2) {
				if (flatShading2) {
					color = joinChannels(defaultColor, scratchColorA, 16);
					for (int c = 0; c < 3; c++) {
						scratchColorA[c] += colorDelta[c];
					}
				}
				plotPixel(x, y, color, z);
				x += stepX;
				z += stepZ;
				if (error <= 0) {
					error += straight;
					continue;
				}
				error += diagonal;
				y += stepY;
			}
		} else {
			int straight = dx << 1;
			int diagonal = dx - dy << 1;
			int stepZ = dz / dy;
			int error = straight - dy;
			while (y != y2) {
				if (flatShading2) {
					color = joinChannels(defaultColor, scratchColorA, 16);
					for (int c = 0; c < 3; c++) {
						scratchColorA[c] += colorDelta[c];
					}
				}
				plotPixel(x, y, color, z);
				y += stepY;
				z += stepZ;
				if (error <= 0) {
					error += straight;
					continue;
				}
				error += diagonal;
				x += stepX;
			}
		}
		this.depthTolerance = savedTolerance;
	}

	// Writes one pixel with depth test, optional depth fog and optional blending.
	private void plotPixel(int x, int y, int color, float depth) {
		// Pixels outside the screen are ignored silently.
		if (y >= 0 && y < screenHeight && x >= 0 && x < width) {
			// When blending is on, hidden pixels still reach blendPixel, with visible set to
			// false.
			boolean visible = (int) depth - depthTolerance > depthBuffer2[y][x];
			if (!visible && !blendPixels) {
				return;
			}
			int rgb = color;
			if (fogEnabled && depthFog) {
				int weight;
				if (fixedFog) {
					weight = (int) (255.0F * fogFactor);
				} else {
					// The weight is linear in depth across the camera range, then clamped to
					// 0..255. For example, depth 500 in the range 0..1000 gives 127500 / 1000 =
					// 127. A zero range skips the division and leaves the result to the clamp.
					weight = (int) (255.0F * (depth - camera.minZ));
					int range = camera.maxZ - camera.minZ;
					if (range != 0) {
						weight /= range;
					}
					if (weight < 0) {
						weight = 0;
					} else if (weight > 255) {
						weight = 255;
					}
				}
				int red = (rgb >> 16 & 0xff) * weight;
				int green = (rgb >> 8 & 0xff) * weight;
				int blue = (rgb & 0xff) * weight;
				// Each channel becomes roughly (c * weight + fogLevel * (255 - weight)) / 256. For
				// example, fogLevel 200 at weight 0 gives 51000, which is masked to 50944, so
				// every channel becomes 199.
				int fog = fogLevel * (255 - weight) & 0xff00;
				rgb = red + fog << 8 & 0xff0000 | green + fog & 0xff00 | blue + fog >> 8 & 0xff;
			}
			int argb = alphaMask | rgb;
			if (blendPixels) {
				argb = blendPixel(frameBuffer[y * width + x], argb, alphaLevel, alphaMask, visible, x, y);
			}
			frameBuffer[y * width + x] = argb;
			// The z-buffer only ever rises, so a blended pixel that fails the depth test leaves
			// the stored depth unchanged.
			int z = (int) depth - depthTolerance;
			if (depthBuffer2[y][x] < z) {
				depthBuffer2[y][x] = z;
			}
			return;
		}
	}

	/**
	 * Rasterizes edges into per-step line tables and marks the pixels they cross in a packed 32-bit
	 * frame buffer. It also supplies per-pixel colour helpers for blending and smoothing.
	 * rasterizeLine walks a Bresenham line and writes x, y, z and optional interpolated attributes
	 * into caller arrays, indexed by a running count. It tags each covered pixel's top byte and
	 * appends that pixel's index to outline. blendPixel mixes a source colour over a destination; on
	 * the zero plane it records the weight and destination in alphaMap and colorMap for a later pass
	 * to reuse. splitChannels and joinChannels convert packed colours to and from fixed-point channel
	 * arrays, and smoothPixel filters colorIndices using shared scratch arrays, so calls must not
	 * overlap.
	 */





    public int colorStep[];


    public boolean gradientPerFace;





    /**
     * Walks from (x1,y1) to (x2,y2), writing table entries into clipClr, cc, onc1 and onc2 from
     * cCount on, and returns the count after the last entry, or -1 when the tables would overflow.
     * Each crossed pixel inside width and frameBuffer gets its top byte set to 0xfe with RGB kept,
     * and its index is appended to outline after the count in outline.data[0]. On any -1 return,
     * outline.data[0] is left as it was.
     */
    private int rasterizeLine(int x1, int y1, int z1, int x2, int y2,
                             int z2, int[] ca1, int[] ca2,
                             int[][] onc1, int[] coa1, int[] coa2,
                             int[][] onc2, IntVector clip1, IntVector clip2,
                             IntVector[] cc, IntVector[] clipClr,
                             int cCount, boolean close, boolean front1,
                             boolean front2, boolean rightFront, int type) {
        // start remembers the first entry of this call so the offset pass at the end touches only
        // the entries added here.
        int start = cCount;
        if (cCount >= clipClr.length) return -1;
                    /* Calculate color and coordinate steps */
        if (cacheFlag)
            for (int i = 0; i < 3; i++) {
                // Accumulators start at the first endpoint and the steps hold the whole difference
                // for now; they become per-pixel steps once loop is known.
                pointAccum[i] = clip1.data[i];
                pointStep[i] = clip2.data[i] - clip1.data[i];
            }
        if (flatShading2)
            for (int i = 0; i < 3; i++) {
                colorAccum[i] = ca1[i];
                colorStep[i] = ca2[i] - ca1[i];
            }
        if (gradientPerFace)
            for(int i = 0; i < 6; i++) {
                capIndices[i] = coa1[i];
                capCounts[i] = coa2[i] - coa1[i];
            }

                    /* Initialize drawing coords. */
        int x = x1;
        int y = y1;
        int z = z1;
                    /* Calculate slope. */
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dz = z2 - z1;
        // llx and lly hold the unit directions, and dx and dy become magnitudes so the error terms
        // below work in one octant.
        int llx = 1;
        int lly = 1;
        if (dx < 0) {
            dx = -dx;
            llx = -llx;
        }
        if (dy < 0) {
            dy = -dy;
            lly = -lly;
        }
        // Doubled deltas keep the Bresenham error term in integers.
        int dt = dx << 1;
        int dtt = dy << 1;
        int frameLen = frameBuffer.length;
        // colorID is the last used slot of outline.data; marks go to ++colorID and the total is
        // written back to data[0] at the end.
        int colorID = outline.data[0];

        // loop is the number of steps along the major axis; from (0,0) to (2,5) it is 5.
        int loop = (dx <= dy) ? dy : dx;
        // Reserves room in cc for every step before anything is written.
        if (cacheFlag && cCount + loop >= cc.length) return -1;
        if (loop == 0) return cCount; // to prevent div by 0

        // Integer division truncates each step: a difference of 100 over loop 30 gives 3 per step,
        // so the last value reached is 90, not 100.
        if (cacheFlag)
            for (int i = 0; i < 3; i++) pointStep[i] /= loop;
        if (flatShading2)
            for (int i = 0; i < 3; i++) colorStep[i] /= loop;
        if (gradientPerFace)
            for(int i = 0; i < 6; i++) capCounts[i] /= loop;

        // Keeps the RGB bits while the top byte is replaced by the 0xfe marker.
        int mask = 0xFFFFFF;

        /* Draw line */
        if (dx <= dy) {
            // Steep branch: y advances every step and x only when the error term is positive; dy
            // is never zero here because loop is positive, and z uses a truncated per-row step.
            int lstep = dz / dy;
            // Tracing (0,0) to (2,5): dt=4, dtt=10, e starts at -1, and the entries are
            // (0,0),(0,1),(1,2),(1,3),(2,4). The loop ends on reaching y2, so (2,5) is neither
            // recorded nor marked.
            int e = dt - dy;
            int noe = dt;
            int eifi = dt - dtt;
            do {
                // The table entry is always written; breaking out of the label only skips marking
                // a pixel outside the row or the buffer.
                closeLine:
                {
                    // set up line tables
                    clipClr[cCount].data[0] = x;
                    clipClr[cCount].data[1] = y;
                    clipClr[cCount].data[2] = z;
                    if (cacheFlag)
                        cc[cCount].set(pointAccum, 3);
                    if (flatShading2) {
                        onc1[cCount][0] = colorAccum[0];
                        onc1[cCount][1] = colorAccum[1];
                        onc1[cCount][2] = colorAccum[2];
                    }
                    if (gradientPerFace)
                        for(int i = 0; i < 6; i++)
                            onc2[cCount][i] = capIndices[i];
                    // set up frame line
                    if (x < 0 || x >= width) break closeLine;
                    int place = y * width + x;
                    if (place < 0 || place >= frameLen) break closeLine;
                    frameBuffer[place] = (0xfe000000 |
                            (frameBuffer[place] & (mask)));
                    // Record the marked pixel's index
                    outline.data[++colorID] = place;
                }

                /* Increment cursor to next position */
                cCount++;
                if (cCount >= clipClr.length) return -1;
                y += lly;
                z += lstep;
                if (e <= 0) e += noe;
                else {
                    e += eifi;
                    x += llx;
                }

                if (cacheFlag)
                    for (int i = 0; i < 3; i++) pointAccum[i] += pointStep[i];
                if (flatShading2)
                    for (int i = 0; i < 3; i++) colorAccum[i] += colorStep[i];
                if (gradientPerFace)
                    for (int i = 0; i < 6; i++) capIndices[i] += capCounts[i];

            } while (y != y2);
        } else {
            /* Initialize error term */
            int lstep = dz / dx;
            // Shallow branch: x advances every step and y only on diagonal steps, so entries are
            // written only at the start and on diagonal steps, while every pixel is still marked.
            int e = dtt - dx;
            int noe = dtt;
            int eifi = dtt - dt;

            // The start point is always recorded, and marked when inside the buffer, before the
            // loop.
            clipClr[cCount].data[0] = x;
            clipClr[cCount].data[1] = y;
            clipClr[cCount].data[2] = z;
            if (cacheFlag)
                cc[cCount].set(pointAccum, 3);
            if (flatShading2) {
                onc1[cCount][0] = colorAccum[0];
                onc1[cCount][1] = colorAccum[1];
                onc1[cCount][2] = colorAccum[2];
            }
            if (gradientPerFace)
                for(int i = 0; i < 6; i++)
                    onc2[cCount][i] = capIndices[i];
                    // set up frame line
            if (x >= 0 && x < width) {
                int place = y * width + x;
                if (place >= 0 && place < frameLen) {
                    frameBuffer[place] = (0xfe000000 |
                            (frameBuffer[place] & (mask)));
                    // Record the marked pixel's index
                    outline.data[++colorID] = place;
                }
            }
            cCount++;
            // When folding, a diagonal step records only the point it lands on
            boolean doFold = ((front1 && lly < 0) || (front2 && lly > 0));
            while (x != x2) {
                // One slot is kept spare because each step writes at most one entry.
                if (cCount >= clipClr.length - 1) return -1;
                // Horizontal step: the attributes advance but no table entry is written.
                if (e <= 0) {
                    e += noe;

                    x += llx;
                    z += lstep;
                    if (cacheFlag)
                        for (int i = 0; i < 3; i++) pointAccum[i] += pointStep[i];
                    if (flatShading2)
                        for (int i = 0; i < 3; i++) colorAccum[i] += colorStep[i];
                    if (gradientPerFace)
                        for (int i = 0; i < 6; i++) capIndices[i] += capCounts[i];
                } else if (doFold) {
                    e += eifi;

                    x += llx;
                    y += lly;
                    z += lstep;
                    if (cacheFlag)
                        for (int i = 0; i < 3; i++) pointAccum[i] += pointStep[i];
                    if (flatShading2)
                        for (int i = 0; i < 3; i++) colorAccum[i] += colorStep[i];
                    if (gradientPerFace)
                        for (int i = 0; i < 6; i++) capIndices[i] += capCounts[i];

                    if (x != x2) {
                        clipClr[cCount].data[0] = x;
                        clipClr[cCount].data[1] = y;
                        clipClr[cCount].data[2] = z;
                        if (cacheFlag)
                            cc[cCount].set(pointAccum, 3);
                        if (flatShading2) {
                            onc1[cCount][0] = colorAccum[0];
                            onc1[cCount][1] = colorAccum[1];
                            onc1[cCount][2] = colorAccum[2];
                        }
                        if (gradientPerFace)
                            for (int i = 0; i < 6; i++)
                                onc2[cCount][i] = capIndices[i];
                        cCount++;
                    }
                } else {
                    clipClr[cCount].data[0] = x;
                    clipClr[cCount].data[1] = y;
                    clipClr[cCount].data[2] = z;
                    if (cacheFlag)
                        cc[cCount].set(pointAccum, 3);
                    if (flatShading2) {
                        onc1[cCount][0] = colorAccum[0];
                        onc1[cCount][1] = colorAccum[1];
                        onc1[cCount][2] = colorAccum[2];
                    }
                    if (gradientPerFace)
                        for (int i = 0; i < 6; i++)
                            onc2[cCount][i] = capIndices[i];
                    cCount++;

                    e += eifi;

                    x += llx;
                    y += lly;
                    z += lstep;
                    if (cacheFlag)
                        for (int i = 0; i < 3; i++) pointAccum[i] += pointStep[i];
                    if (flatShading2)
                        for (int i = 0; i < 3; i++) colorAccum[i] += colorStep[i];
                    if (gradientPerFace)
                        for (int i = 0; i < 6; i++) capIndices[i] += capCounts[i];
                }
                // Marking follows every step, so this branch marks the end point too, unlike the
                // steep branch.
                if (x < 0 || x >= width) continue;
                int place = y * width + x;
                if (place < 0 || place >= frameLen) continue;
                frameBuffer[place] = (0xfe000000 |
                        (frameBuffer[place] & (mask)));
                // Record the marked pixel's index
                outline.data[++colorID] = place;
             }
        }
        outline.data[0] = colorID;

        // For open edges, data[3] of each new entry gets an offset chosen by type; closed edges
        // keep whatever data[3] already held.
        if (!close) {
            if (type == 1 || type == 2 || type == 3 || type == 8 ||
                    type == 6 || type == 7) { // Reset offsets
                for (int i = start; i < cCount; i++)
                    clipClr[i].data[3] = 0;
            } else if (type == 5) { // Special offsets
                // Type 5 stores the x distance to the neighbouring entry plus one: from the
                // previous entry for upward lines and from the next for downward ones. Downward x
                // values 10 then 14 give 5 for the first entry.
                if (lly < 0) {
                    clipClr[start].data[3] = 0;
                    for(int i = start + 1; i < cCount; i++)
                        clipClr[i].data[3] = clipClr[i - 1].data[0] -
                                clipClr[i].data[0] + 1;
                } else {
                    for(int i = start; i < cCount - 1; i++) {
                        clipClr[i].data[3] = clipClr[i + 1].data[0] -
                                clipClr[i].data[0] + 1;
                    }
                    // The last downward entry has no next entry, so it copies its predecessor's
                    // offset, or gets 0 when it is the only entry.
                    if (cCount - 2 >= start)
                        clipClr[cCount - 1].data[3] = clipClr[cCount - 2].data[3];
                    else clipClr[cCount - 1].data[3] = 0;
                }
            } else if (type == 4) {
                // Same as type 5 but minus one, so downward x values 10 then 14 give 3.
                if (lly < 0) {
                    clipClr[start].data[3] = 0;
                    for(int i = start + 1; i < cCount; i++)
                        clipClr[i].data[3] = clipClr[i - 1].data[0] -
                                clipClr[i].data[0] - 1;
                } else {
                    for(int i = start; i < cCount - 1; i++) {
                        clipClr[i].data[3] = clipClr[i + 1].data[0] -
                                clipClr[i].data[0] - 1;
                    }
                    if (cCount - 2 >= start)
                        clipClr[cCount - 1].data[3] = clipClr[cCount - 2].data[3];
                    else clipClr[cCount - 1].data[3] = 0;
                }
            }
        }
        return cCount;
    }

    // Blends src over dst with weight m. When onZeroPlane is set, the weight and
    // dst are recorded in alphaMap/colorMap; otherwise the recorded colour is
    // blended in as well.
    private int blendPixel(int src, int dst, int m, int alphaBits,
                          boolean onZeroPlane, int cPtr, int rPtr) {
        // Each channel is scaled by m, so sums reach about 255*255 and are divided by 256 when
        // packed.
        int sRed = (src >> 16 & 0xff) * m;
        int sGrn = (src >> 8 & 0xff) * m;
        int sBlu = (src & 0xff) * m;
        int red;
        int green;
        int blue;
        // With src red 200, dst red 100 and m 128: 25600 + 12700 = 38300, which packs as 149.
        if (onZeroPlane) {
            red = sRed + ((dst >> 16 & 0xff) * (255 - m));
            green = sGrn + ((dst >> 8 & 0xff) * (255 - m));
            blue = sBlu + ((dst & 0xff) * (255 - m));
            if (alphaMap != null) {
                alphaMap[rPtr][cPtr] = m;
                colorMap[rPtr][cPtr] = dst;
            }
        } else {
            // The remaining weight 255 - m is split between dst and the recorded colour by the
            // stored weight; m 128 with stored weight 64 gives c1 31 and c2 94. This branch needs
            // alphaMap and colorMap filled at [rPtr][cPtr].
            int c1 = ((255 - m) * alphaMap[rPtr][cPtr]) >> 8;
            int c2 = ((255 - m) * (255 - alphaMap[rPtr][cPtr])) >> 8;
            red = sRed + ((dst >> 16 & 0xff) * c1) +
                    ((colorMap[rPtr][cPtr] >> 16 & 0xff) * c2);
            green = sGrn + ((dst >> 8 & 0xff) * c1) +
                    ((colorMap[rPtr][cPtr] >> 8 & 0xff) * c2);
            blue = sBlu + ((dst & 0xff) * c1) +
                    ((colorMap[rPtr][cPtr] & 0xff) * c2);
        }
        // Masking red shifted left by 8 keeps bits 8 to 15 of the sum, which divides by 256, so
        // full weight on 255 gives 254. alphaBits is OR-ed in unchanged.
        return (alphaBits |
                ((red << 8) & 0xff0000) |
                ((green) & 0xff00) |
                ((blue >> 8) & 0xff));
    }

    /* ------------------------------------------------- splitChannels
    Splits a 32-bit packed integer's color elements into three items
    in an array. */
    public static void splitChannels(int c[], int color, int intensity) {
        // Each channel becomes a fixed-point value with intensity fractional bits; intensity 16
        // puts red 255 at 0xff0000.
        c[0] = ((color >> 16) & 0x0000ff) << intensity;
        c[1] = ((color >> 8) & 0x0000ff) << intensity;
        c[2] = (color & 0x0000ff) << intensity;
    }

    /* -------------------------------------------------- joinChannels
    Joins an array of channels into an integer. */
    public static int joinChannels(int semiComplete, int c[], int intensity) {
        // Each channel is taken modulo 256 after the shift, so a value above 255 wraps rather than
        // clamping.
        if (intensity == 0)
            return (semiComplete | ((c[0] & 0x00ff) << 16) |
                    ((c[1] & 0x00ff) << 8) |
                    (c[2] & 0x00ff));
        // For 16 fractional bits, masking in place equals shifting down 16 and back up into each
        // channel's byte.
        if (intensity == 16)
            return (semiComplete | (c[0] & 0x00ff0000) |
                    ((c[1] >> 8) & 0x0000ff00) |
                    ((c[2] >> 16) & 0x000000ff));
        return (semiComplete | (((c[0] >> intensity) & 0x00ff) << 16) |
                (((c[1] >> intensity) & 0x00ff) << 8) |
                ((c[2] >> intensity) & 0x00ff));
    }

    /* -------------------------------------------------- smoothPixel
    Smooths a single pixel of colorIndices by averaging it with three
    neighbouring pixels when offsetX is 1, otherwise by a weighted
    average with its eight adjacent pixels. */
    private int smoothPixel(int cops[], int location, int x, int y,
                           int co, int cp) {
        // Neighbour indices use (rows - y - 1) * columns + x, counting row y from the bottom, so
        // location is expected to be that same index for (x, y).
        int tw = colorIndices[location];

        int ta = (tw >> 24) & 0x0000ff;
        // stripSpans and neighborIndex are shared scratch, so overlapping calls would overwrite
        // each other's sums.
        stripSpans[0] = (tw >> 16 & 0x0000ff);
        stripSpans[1] = (tw >> 8 & 0x0000ff);
        stripSpans[2] = (tw & 0x0000ff);

        int sx = 1, sy = 1;
        // 2x2 box: the pixel, its x+1 and y+1 neighbours and the diagonal, each weight 1, summed
        // and then shifted down by 2.
        if (offsetX == 1) {
            neighborIndex[0] = location;
            neighborIndex[1] = ((rows - y - 1) * columns) + (x + sx);
            neighborIndex[2] = ((rows - (y + sy) - 1) * columns) + x;
            neighborIndex[3] = ((rows - (y + sy) - 1) * columns) + (x + sx);

            for (int i = 1; i < 4; i++) {
                int sd = 0;
                // A neighbour index outside the array falls back to the centre pixel, so at the
                // edges the centre weighs more.
                if (!(neighborIndex[i] < 0 ||
                        neighborIndex[i] >= colorIndices.length))
                    sd = colorIndices[neighborIndex[i]];
                else sd = colorIndices[location];
                ta += (sd >> 24) & 0x0000ff;
                stripSpans[0] += sd >> 16 & 0x0000ff;
                stripSpans[1] += sd >> 8 & 0x0000ff;
                stripSpans[2] += sd & 0x0000ff;
            }

            ta = ta >> 2;
            for (int i = 0; i < 3; i++) stripSpans[i] = stripSpans[i] >> 2;

        } else {
            // 3x3 kernel with weights 1-2-1: the centre is doubled here and again below for weight
            // 4; edge neighbours 4 to 7 are added and then doubled for weight 2; corners 0 to 3
            // are added once. The weights total 16.
            ta = ta << 1;
            for (int i = 0; i < 3; i++) stripSpans[i] = stripSpans[i] << 1;

            neighborIndex[0] = ((rows - (y - sy) - 1) * columns) + (x - sx);
            neighborIndex[1] = ((rows - (y - sy) - 1) * columns) + (x + sx);
            neighborIndex[2] = ((rows - (y + sy) - 1) * columns) + (x - sx);
            neighborIndex[3] = ((rows - (y + sy) - 1) * columns) + (x + sx);
            neighborIndex[4] = ((rows - (y - sy) - 1) * columns) + x;
            neighborIndex[5] = ((rows - y - 1) * columns) + (x + sx);
            neighborIndex[6] = ((rows - y - 1) * columns) + (x - sx);
            neighborIndex[7] = ((rows - (y + sy) - 1) * columns) + x;

            for (int i = 4; i < 8; i++) {
                int sd = 0;
                if (!(neighborIndex[i] < 0 ||
                        neighborIndex[i] >= colorIndices.length))
                    sd = colorIndices[neighborIndex[i]];
                else sd = colorIndices[location];
                ta += (sd >> 24) & 0x0000ff;
                stripSpans[0] += sd >> 16 & 0x0000ff;
                stripSpans[1] += sd >> 8 & 0x0000ff;
                stripSpans[2] += sd & 0x0000ff;
            }

            ta = ta << 1;
            for (int i = 0; i < 3; i++) stripSpans[i] = stripSpans[i] << 1;

            for (int i = 0; i < 4; i++) {
                int sd = 0;
                if (!(neighborIndex[i] < 0 ||
                        neighborIndex[i] >= colorIndices.length))
                    sd = colorIndices[neighborIndex[i]];
                else sd = colorIndices[location];
                ta += (sd >> 24) & 0x0000ff;
                stripSpans[0] += sd >> 16 & 0x0000ff;
                stripSpans[1] += sd >> 8 & 0x0000ff;
                stripSpans[2] += sd & 0x0000ff;
            }

            // Dividing by 16 keeps each channel within 0 to 255; all-255 input gives 4080 >> 4 =
            // 255.
            ta = ta >> 4;
            for (int i = 0; i < 3; i++) stripSpans[i] = stripSpans[i] >> 4;
        }

        // Alpha is averaged like the colour channels and packed back into the top byte.
        return (ta << 24) | (stripSpans[0] << 16) |
                (stripSpans[1] << 8) |
                stripSpans[2];
    }

	/*
	 * Rasterizes polygon faces into an integer ARGB frame buffer, with a per-row depth buffer,
	 * optional texture lookup and several per-pixel shading modes. clipPolygon cuts a face's vertex
	 * loop against the minDepth..farClip range. At each cut it interpolates cached vectors, three
	 * colour attributes and six shading terms, and its outputs have the shape that fillPolygon takes.
	 * fillPolygon traces every edge through rasterizeLine into clipVertices, then pairs entries from
	 * the front and back of that list into scanlines that drawSpan fills. All spans share the mode
	 * flags and the scratch arrays colorAccum, colorStep, capIndices and capCounts. Pixels whose top
	 * byte is 0xFE act as markers that a pass either blends or resets to alphaMask.
	 */

	public int[][] vertexAttributes;
	public int[][] vertexTexCoords;




	public boolean depthCueing;


	public int[][] cornerLists;
	public int[][] ambientTables;
	public int[] faceFlags;
	public boolean hasTint = false;




	public double minDepth, farClip;




	public boolean drawingFilled = false;
	public boolean drawingShaded = false;
	public IntVector[] cornerVectors;


	public boolean edgeOnly = false;

	/**
	 * Fills one scanline between two edge points. Depth, texture coordinates, gradient and shading
	 * terms step linearly from the left end, each by an integer delta divided by the signed
	 * length. For example, z going from 40 to 100 over 7 pixels steps by 8 and reaches only 96.
	 */
	private void drawSpan(int x1, int y, int z1, int x2, int y2, int z2,
			int[] attrs1, int[] attrs2, int[] tex1, int[] tex2,
			int[] face1, int[] face2, int clipOff1, int clipOff2) {
		// Rows outside the buffer, and spans lying wholly left or right of it, draw nothing; spans
		// that are partly visible are clipped pixel by pixel below.
		if (y < 0 || y >= screenHeight)
			return;
		if ((x1 < 0 && x2 < 0) || (x1 >= width && x2 >= width))
			return;

		int subPixel = 0;
		// Gradient shading needs autoRescale and a depth range, and it is skipped in plain filled
		// mode unless drawingShaded is also set.
		boolean calcGrad = autoRescale && depthScale != 0 && (!drawingFilled || drawingShaded);
		int zStep = 0;
		int clipTexU1 = 0, clipTexDU = 0, halfTexDU = 0;
		int clipTexV1 = 0, clipTexDV = 0, halfTexDV = 0;
		int clipGrad1 = 0, clipGradDelta = 0;
		int gradLeft = 0, gradRight = 0;

		if (calcGrad) {
			if (cacheFlag) {
				gradLeft = face1[2];
				gradRight = face2[2];
			} else {
				// Weights 20% of depthScale and 80% of the depth above camera.minZ; e.g.
				// depthScale 100 and z - minZ = 50 give (200 + 400) / 10 = 60.
				gradLeft = (2 * depthScale + 8 * (z1 - camera.minZ)) / 10;
				gradRight = (2 * depthScale + 8 * (z2 - camera.minZ)) / 10;
			}
		}

		int length = x2 - x1;
		int skipped = 0;
		int row = y;
		int rowStart = y * width;
		int bufIdx;
		int curZ;
		int curX;

		// Start from the leftmost end of the span
		if (length >= 0) {
			bufIdx = rowStart + x1;
			if (cacheFlag) {
				clipTexU1 = face1[0];
				clipTexV1 = face1[1];
			}
			if (calcGrad) {
				clipGrad1 = gradLeft;
			}
			curZ = z1;
			curX = x1;
			if (flatShading2) {
				for (int idx = 0; idx < 3; idx++) {
					colorAccum[idx] = attrs1[idx];
				}
			}
			if (gradientPerFace) {
				for (int idx = 0; idx < 6; idx++) {
					capIndices[idx] = tex1[idx];
				}
			}
		} else {
			// When x2 lies left of x1, the walk starts at x2, so the clip offsets are swapped to
			// stay tied to the left and right ends.
			bufIdx = rowStart + x2;
			if (cacheFlag) {
				clipTexU1 = face2[0];
				clipTexV1 = face2[1];
			}
			if (calcGrad) {
				clipGrad1 = gradRight;
			}
			curZ = z2;
			curX = x2;
			int tmp = clipOff1;
			clipOff1 = clipOff2;
			clipOff2 = tmp;
			if (flatShading2) {
				for (int idx = 0; idx < 3; idx++) {
					colorAccum[idx] = attrs2[idx];
				}
			}
			if (gradientPerFace) {
				for (int idx = 0; idx < 6; idx++) {
					capIndices[idx] = tex2[idx];
				}
			}
		}

		if (length != 0) {
			if (cacheFlag) {
				clipTexDU = (face2[0] - face1[0]) / length;
				clipTexDV = (face2[1] - face1[1]) / length;
			}
			if (calcGrad) {
				clipGradDelta = (gradRight - gradLeft) / length;
			}
			// A negative length also flips the sign of each delta, so stepping from the x2 end
			// still runs rightward; e.g. x 10→4 and z 100→40 give length -6 and zStep (40 - 100) /
			// -6 = 10, starting at 40.
			zStep = (z2 - z1) / length;

			if (flatShading2) {
				for (int k = 0; k < 3; k++)
					colorStep[k] = (attrs2[k] - attrs1[k]) / length;
			}
			if (gradientPerFace) {
				for (int k = 0; k < 6; k++)
					capCounts[k] = (tex2[k] - tex1[k]) / length;
			}
			if (length < 0)
				length = -length;
		} else {
			if (flatShading2) {
				for (int k = 0; k < 3; k++)
					colorStep[k] = 0;
			}
			if (gradientPerFace) {
				for (int k = 0; k < 6; k++)
					capCounts[k] = 0;
			}
		}

		// Half of each per-pixel texture step, handed to smoothPixel in whole texels (>> 20).
		if (cacheFlag && offsetX != 0) {
			halfTexDU = clipTexDU >> 1;
			halfTexDV = clipTexDV >> 1;
		}

		// Counts the pixels still to visit: both ends inclusive, plus the right clip offset.
		int remaining = length + clipOff2;

		// Skip the clipped pixels at the start of the span
		if (clipOff1 > 0) {
			// Leading clipped pixels advance every interpolant without drawing, so the first drawn
			// pixel carries the values it would have had.
			for (int step = 0; step < clipOff1; step++) {
				bufIdx++;
				curX++;
				if (cacheFlag) {
					clipTexU1 += clipTexDU;
					clipTexV1 += clipTexDV;
				}
				if (calcGrad) {
					clipGrad1 += clipGradDelta;
				}
				curZ += zStep;
				if (flatShading2) {
					for (int k = 0; k < 3; k++)
						colorAccum[k] += colorStep[k];
				}
				if (gradientPerFace) {
					for (int k = 0; k < 6; k++)
						capIndices[k] += capCounts[k];
				}
				remaining--;
			}
		}

		int renderStart = 0;
		int[] depthRow = depthBuffer2[row];

		for (; remaining >= 0; remaining--) {
			int depth = curZ;
			boolean zOk = true;

			// With depth cueing, zOk records whether this pixel lies more than the tolerance
			// beyond the stored depth; it is passed on to blendPixel.
			if (depthCueing && curX >= 0 && curX < width) {
				zOk = depthRow[curX] < depth - depthTolerance;
			}

			if (curX >= 0 && curX < width) {
				// The stored depth is at least as near, within the tolerance, so the new pixel is
				// hidden and only a marker here is resolved.
				if (!depthCueing && depthRow[curX] >= depth - depthTolerance) {
					if ((frameBuffer[bufIdx] & 0xFF000000) == 0xFE000000) {
						if (drawBorder2 && depthCueing && depthRow[curX] < depth + depthTolerance) {
							frameBuffer[bufIdx] = blendPixel(frameBuffer[bufIdx], fillColor2, this.alphaLevel,
									alphaMask, false, curX, row);
						} else {
							frameBuffer[bufIdx] = alphaMask | (frameBuffer[bufIdx] & 0x00FFFFFF);
						}
					}
				} else if (depthCueing && !drawBorder2
						&& depthRow[curX] > depth - depthTolerance && depthRow[curX] < depth + depthTolerance
						&& (frameBuffer[bufIdx] & 0xFF000000) == 0xFE000000) {
					// Under depth cueing, a marked pixel within the tolerance on either side is
					// unmarked rather than redrawn.
					frameBuffer[bufIdx] = alphaMask | (frameBuffer[bufIdx] & 0x00FFFFFF);
				} else {
					// The depth is only written when it clearly exceeds the stored one; near ties
					// still draw colour but leave the depth as it was.
					if (depthRow[curX] < depth - depthTolerance) {
						depthRow[curX] = depth;
					}
					int oldAlpha = this.alphaLevel;

					if (drawBorder2 && (frameBuffer[bufIdx] & 0xFF000000) == 0xFE000000) {
						if (depthCueing) {
							frameBuffer[bufIdx] = blendPixel(frameBuffer[bufIdx], fillColor2, this.alphaLevel,
									alphaMask, zOk, curX, row);
						} else {
							frameBuffer[bufIdx] = fillColor2;
						}
					} else if (drawingPass && edgeOnly && renderStart > 0 && remaining > 0) {
						renderStart--;
						frameBuffer[bufIdx] = frameBuffer[bufIdx - 1];
					} else if (drawingPass) {
						if (edgeOnly) {
							renderStart = remaining - 2;
						}
						int newColor;

						if (fillShape) {
							newColor = this.colorMask;
						} else if (cacheFlag && !drawingFilled) {
							// Texture coordinates are fixed point with 20 fraction bits scaled to
							// the texture size; e.g. clipTexU1 = 1 << 19 with textureWidthScaled
							// 256 gives texU 128.
							int texU = (int) ((long) clipTexU1 * textureWidthScaled >> 20);
							int texV = (int) ((long) clipTexV1 * textureHeightScaled >> 20);

							// Flag bit 0 wraps U. With columns 64, -3 becomes 61; -64 becomes 64
							// here and is folded to 0 by the following check, which is why that
							// check is not an else.
							if ((textureFlags & 0x1) == 0x1) {
								if (texU < 0) {
									texU = columns + (texU % columns);
								}
								if (texU >= columns) {
									texU = texU % columns;
								}
							} else if (texU >= columns && texU < textureWidthScaled) {
								texU = texU % columns;
							}

							if ((textureFlags & 0x2) == 0x2) {
								if (texV < 0) {
									texV = rows + (texV % rows);
								}
								if (texV >= rows) {
									texV = texV % rows;
								}
							} else if (texV >= rows && texV < textureHeightScaled) {
								texV = texV % rows;
							}

							boolean validTex = texU >= 0 && texU < columns
									&& texV >= 0 && texV < rows;
							// Texture rows are flipped; e.g. rows 4, columns 8, texV 0, texU 3
							// gives index 3 * 8 + 3 = 27.
							int imageIdx = (rows - texV - 1) * columns + texU;

							if (validTex && imageIdx >= 0 && imageIdx < colorIndices.length) {
								if (offsetX == 0) {
									newColor = colorIndices[imageIdx];
								} else {
									newColor = smoothPixel(colorIndices, imageIdx, texU, texV,
											halfTexDU >> 20, halfTexDV >> 20);
								}

								// Mode 0 keeps the texel and lowers coverage by its alpha; e.g.
								// texel alpha 128 without depth cueing gives oldAlpha 127.
								if (offsetY == 0) {
									int gammaAlpha = (newColor >> 24) & 0xFF;
									if (gammaAlpha != 255) {
										if (depthCueing) {
											oldAlpha = 255 - gammaAlpha + oldAlpha * gammaAlpha / 255;
										} else {
											oldAlpha = 255 - gammaAlpha;
										}
									}
								} else if (offsetY == 1) {
									// Mode 1 blends the texel over the fill colour, weighted by
									// 255 minus its alpha.
									int gammaAlpha = (newColor >> 24) & 0xFF;
									if (gammaAlpha != 255) {
										int fillColor;
										if (flatShading2) {
											fillColor = joinChannels(baseColor, colorAccum, 16);
										} else {
											fillColor = this.colorMask;
										}
										newColor = blendPixel(fillColor, newColor, 255 - gammaAlpha,
												alphaMask, zOk, curX, row);
									}
								} else if (offsetY == 2) {
									// Mode 2 takes the texel's low byte as alpha and paints the
									// fill colour with it.
									int fillColor;
									if (flatShading2) {
										fillColor = joinChannels(baseColor, colorAccum, 16);
									} else {
										fillColor = this.colorMask;
									}
									int gammaAlpha = newColor & 0xFF;
									if (gammaAlpha != 255) {
										if (depthCueing) {
											// Rescales the alpha above alphaLevel to the full
											// range; e.g. 200 over oldAlpha 100 gives 255 * 100 /
											// 155 = 164. This branch is only reached when
											// gammaAlpha > oldAlpha, so oldAlpha is below 255 and
											// the divisor is never zero.
											if (gammaAlpha <= oldAlpha) {
												gammaAlpha = 0;
											} else {
												gammaAlpha = 255 * (gammaAlpha - oldAlpha)
														/ (255 - oldAlpha);
											}
										}
										oldAlpha = 255 - gammaAlpha;
									}
									newColor = (gammaAlpha << 24)
											| (fillColor & 0x00FFFFFF);
								}
							} else {
								newColor = this.colorMask;
							}
						} else if (flatShading2) {
							// Untextured interpolated colour, built from the three running channel
							// accumulators.
							newColor = joinChannels(defaultColor, colorAccum, 16);
						} else {
							newColor = this.colorMask;
						}

						// The alpha byte is kept apart so that the channel rescaling below cannot
						// disturb it.
						int alpha = newColor & 0xFF000000;

						// Each channel becomes (c * scale + offset) >> 16 and is capped at 255;
						// e.g. r 200, scale 0x8000, offset 16 << 16 gives 100 + 16 = 116.
						if (gradientPerFace) {
							int r = (newColor >> 16) & 0xFF;
							int g = (newColor >> 8) & 0xFF;
							int b = newColor & 0xFF;
							int newR = (r * capIndices[0] + capIndices[3]) >> 16;
							int newG = (g * capIndices[1] + capIndices[4]) >> 16;
							int newB = (b * capIndices[2] + capIndices[5]) >> 16;
							if (newR > 255)
								newR = 255;
							if (newG > 255)
								newG = 255;
							if (newB > 255)
								newB = 255;
							newColor = alpha | newR << 16 | newG << 8 | newB;
						} else if (hasTint) {
							// Same per-channel formula as above, using the constant ambient and
							// diffuse channels.
							int r = (newColor >> 16) & 0xFF;
							int g = (newColor >> 8) & 0xFF;
							int b = newColor & 0xFF;
							int newR = (r * ambientChannels[0] + diffuseChannels[0]) >> 16;
							int newG = (g * ambientChannels[1] + diffuseChannels[1]) >> 16;
							int newB = (b * ambientChannels[2] + diffuseChannels[2]) >> 16;
							if (newR > 255)
								newR = 255;
							if (newG > 255)
								newG = 255;
							if (newB > 255)
								newB = 255;
							newColor = alpha | newR << 16 | newG << 8 | newB;
						}

						if (calcGrad) {
							// Maps the interpolated gradient to 0..255; e.g. 60 with depthScale
							// 100 gives 153.
							int factor = (255 * clipGrad1) / (depthScale);
							if (factor < 0) {
								factor = 0;
							} else if (factor > 255) {
								factor = 255;
							}
							int r = ((newColor >> 16) & 0xFF) * factor;
							int g = ((newColor >> 8) & 0xFF) * factor;
							int b = (newColor & 0xFF) * factor;
							if (drawingFilled && drawingShaded) {
								// In shaded fill mode, the part the factor removes is added back
								// as a constant fade term.
								int fade = fadeDistance * (255 - factor);
								r += fade;
								g += fade;
								b += fade;
							}
							// The masks take bits 8..15 of each product, which divides it by 256;
							// e.g. 200 * 128 = 25600 gives 100.
							newColor = alpha | ((r << 8) & 0xFF0000) | (g & 0xFF00)
									| ((b >> 8) & 0xFF);
						}

						// Depth cueing always blends with the existing pixel; otherwise only
						// colours that are not fully opaque are blended.
						if (depthCueing) {
							newColor = blendPixel(frameBuffer[bufIdx], newColor, oldAlpha,
									alphaMask, zOk, curX, row);
						} else if (alpha != 0xFF000000) {
							newColor = blendPixel(frameBuffer[bufIdx], newColor, oldAlpha,
									alphaMask, zOk, curX, row);
						}
						frameBuffer[bufIdx] = newColor;
					} else if ((frameBuffer[bufIdx] & 0xFF000000) == 0xFE000000) {
						// Outside a drawing pass, a pixel that passes the depth test only has its
						// marker resolved.
						frameBuffer[bufIdx] = alphaMask | (frameBuffer[bufIdx] & 0x00FFFFFF);
					}
				}
			}

			// Every interpolant advances once per visited pixel, whether the pixel was drawn or
			// hidden, so they stay in step with curX.
			bufIdx++;
			curX++;

			if (cacheFlag) {
				clipTexU1 += clipTexDU;
				clipTexV1 += clipTexDV;
			}
			if (calcGrad) {
				clipGrad1 += clipGradDelta;
			}
			curZ += zStep;

			if (flatShading2) {
				for (int k = 0; k < 3; k++)
					colorAccum[k] += colorStep[k];
			}
			if (gradientPerFace) {
				for (int k = 0; k < 6; k++)
					capIndices[k] += capCounts[k];
			}
		}
	}

	/**
	 * Scan-converts a polygon. rasterizeLine traces each edge into clipVertices, whose data holds
	 * x, y, z and a clip offset. The list is then read from both ends to pair the left and right
	 * span endpoints for each row.
	 */
	private void fillPolygon(int[] xArray, int[] yArray, int[] zArray,
			int totalVertices, int[][] attrCoords, int[][] texCoords,
			IntVector[] camVectors) {
		if (cacheFlag) {
			for (int k = 0; k < totalVertices; k++) {
			}
		}
		if (ChartView.profiling) {
			ChartView.sortNanos += SystemMonitor.elapsedSinceLastTick();
		}
		int sy1, sy2, x1, x2;
		int minY, i, j;
		int index = 0;
		int prevIndex;
		int startVertex, endVertex;
		int[] startAttrCoords = null, endAttrCoords = null;
		int[] startTexCoords = null, endTexCoords = null;

		// Find Top of Polygon
		minY = yArray[0];
		// Picks the lowest y; on a tie, a vertex whose successor lies further down wins, so
		// tracing starts at the top of a descending edge.
		for (i = 1; i < totalVertices; i++) {
			if (yArray[i] < minY) {
				minY = yArray[i];
				index = i;
			} else if (yArray[i] == minY) {
				if (yArray[(i + 1) % totalVertices] > yArray[i]) {
					minY = yArray[i];
					index = i;
				}
			}
		}

		// The top vertex and its successor give the first edge used for the winding test.
		sy1 = yArray[index];
		x1 = xArray[index];
		sy2 = yArray[(index + 1) % totalVertices];
		x2 = xArray[(index + 1) % totalVertices];
		prevIndex = (index - 1 + totalVertices) % totalVertices;

		// Winding direction of the polygon around its top vertex
		int po = x2 * (yArray[prevIndex] - sy1) + xArray[prevIndex] * (sy1 - sy2)
				- (yArray[prevIndex] - sy2) * x1;
		// The sign of the cross product at the top vertex gives the winding, and it decides which
		// horizontal direction counts as li or lo.
		boolean po2 = po < 0;

		int totalPixels = 0;

		// Initialize outline
		outline.set(0, 0);
		// Edges are walked in order, starting from the top vertex.
		endVertex = index;
		int edgeType;

		for (int k = 0; k < totalVertices; k++) {
			startVertex = endVertex;
			endVertex = (startVertex + 1) % totalVertices;

			int dx = xArray[endVertex] - xArray[startVertex];
			int dy = yArray[endVertex] - yArray[startVertex];

			// Evaluate case
			boolean li = po2 ? dx < 0 : dx > 0;
			boolean lo = po2 ? dx > 0 : dx < 0;
			boolean flat = Math.abs(dx) < Math.abs(dy);
			// Eight edge types come from steepness, direction and dy sign; e.g. with po2 false, dx
			// 2 and dy 5 the edge is flat and li with dy > 0, giving 7.
			if (flat) {
				if (li) {
					edgeType = po2 && dy < 0 ? 7 : !po2 && dy > 0 ? 7 : 2;
				} else {
					edgeType = po2 && dy > 0 ? 3 : !po2 && dy < 0 ? 3 : 6;
				}
			} else {
				if (li) {
					edgeType = po2 && dy < 0 ? 8 : !po2 && dy > 0 ? 8 : 1;
				} else {
					edgeType = po2 && dy > 0 ? 4 : !po2 && dy < 0 ? 4 : 5;
				}
			}
			if (flatShading2) {
				startAttrCoords = attrCoords[startVertex];
				endAttrCoords = attrCoords[endVertex];
			}
			if (gradientPerFace) {
				startTexCoords = texCoords[startVertex];
				endTexCoords = texCoords[endVertex];
			}

			IntVector startCamVec = null, endCamVec = null;
			if (cacheFlag) {
				startCamVec = camVectors[startVertex];
				endCamVec = camVectors[endVertex];
			}

			// The running entry count goes in and comes back updated; -1 abandons the polygon.
			totalPixels = rasterizeLine(
					xArray[startVertex], yArray[startVertex], zArray[startVertex],
					xArray[endVertex], yArray[endVertex], zArray[endVertex],
					startAttrCoords, endAttrCoords, vertexAttributes,
					startTexCoords, endTexCoords, vertexTexCoords,
					startCamVec, endCamVec, cachedVectors,
					clipVertices, totalPixels,
					drawBorder2, li, lo, po2, edgeType);
			if (totalPixels == -1)
				return;
		}

		if (totalPixels == 0) {
			return;
		}
		// Each row consumes one entry from each end of the list.
		int scanLines = totalPixels / 2 + 1;

		// Prepare list of scan-lines
		int ly2 = -1;

		/*
		 * Remap indexes on top edge of poly
		 */

		// Bottom flat
		if (clipVertices[totalPixels - 1].data[1] == clipVertices[0].data[1]) {
			// When the last entry shares the first entry's row with its predecessor, it is dropped
			// if it lies no farther from the first in x.
			if (clipVertices[totalPixels - 1].data[1] == clipVertices[totalPixels - 2].data[1]) {
				if (Math.abs(clipVertices[totalPixels - 1].data[0] - clipVertices[0].data[0]) <= Math
						.abs(clipVertices[totalPixels - 2].data[0] - clipVertices[0].data[0])) {
					totalPixels--;
				}
			}
		}

		startVertex = 0;
		j = totalPixels - 1;

		// Top Flat
		while (clipVertices[startVertex].data[1] < clipVertices[j].data[1]) {
			// Advances the front pointer until it is level with or below the last entry's row.
			startVertex++;
		}

		// When the first two front entries share a row, the front pointer moves to the second
		// unless the back end shares that row and the second lies closer to it; this keeps the
		// wider span.
		if (clipVertices[startVertex].data[1] == clipVertices[startVertex + 1].data[1]) {
			if (clipVertices[j].data[1] == clipVertices[startVertex].data[1]) {
				if (Math.abs(clipVertices[j].data[0] - clipVertices[startVertex].data[0]) <= Math
						.abs(clipVertices[j].data[0] - clipVertices[startVertex + 1].data[0])) {
					startVertex++;
				}
			} else {
				startVertex++;
			}
		}
		if (ChartView.profiling) {
			ChartView.prepareNanos += SystemMonitor.elapsedSinceLastTick();
		}
		for (i = 0; i < scanLines; i++) {
			int rightClip = 0;
			int leftClip = 0;

			/*
			 * Find the y start
			 */
			x1 = clipVertices[startVertex].data[0];
			if (!drawBorder2) {
				leftClip = clipVertices[startVertex].data[3];
			}
			// Entries that repeat or go back above the previous row, or that lie above the screen,
			// are skipped without drawing.
			if (!(clipVertices[startVertex].data[1] > ly2 && clipVertices[startVertex].data[1] >= 0)) {
				++startVertex;
				continue;
			}

			ly2 = clipVertices[startVertex].data[1];
			// Rows are drawn top to bottom, so the first row below the screen ends the fill.
			if (ly2 < 0 || ly2 >= screenHeight) {
				break;
			}
			int z1 = clipVertices[startVertex].data[2];
			// Moves the back pointer up to the current row, never past the front pointer.
			while (clipVertices[j].data[1] < ly2 && j > startVertex)
				--j;

			if (j < startVertex)
				break;

			/*
			 * Horizontal Edge Rule
			 */
			x2 = clipVertices[j].data[0];
			if (!drawBorder2) {
				// Clip offsets are only honoured when not drawing the border.
				rightClip = clipVertices[j].data[3];
			}

			/*
			 * Draw horizontal scan
			 */
			sy1 = ly2;
			sy2 = clipVertices[j].data[1];
			int z2 = clipVertices[j].data[2];
			// An off-screen right endpoint row falls back to the current row.
			if (sy2 < 0 || sy2 >= screenHeight) {
				sy2 = ly2;
			}
			if (sy2 < 0 || sy2 >= minSize.height) {
				sy2 = ly2;
			}
			if (cacheFlag) {
				// Cached face data (texture U, V and gradient at data[0..2]) is passed only in
				// cached mode.
				drawSpan(x1, ly2, z1, x2, sy2, z2,
						vertexAttributes[startVertex], vertexAttributes[j],
						vertexTexCoords[startVertex], vertexTexCoords[j],
						cachedVectors[startVertex].data, cachedVectors[j].data,
						leftClip, rightClip);
			} else {
				drawSpan(x1, ly2, z1, x2, sy2, z2,
						vertexAttributes[startVertex], vertexAttributes[j],
						vertexTexCoords[startVertex], vertexTexCoords[j],
						null, null,
						leftClip, rightClip);
			}

			++startVertex;
			--j;

			if (j < startVertex)
				break;
		}
		if (ChartView.profiling) {
			ChartView.renderNanos += SystemMonitor.elapsedSinceLastTick();
		}
		// Reset the alpha of pixels still marked on the outline of the filled shape
		j = outline.get(0);
		for (i = 1; i < j; i++) {
			int pixelIndex = outline.data[i];
			if ((this.frameBuffer[pixelIndex] & 0xFF000000) == 0xFE000000) {
				this.frameBuffer[pixelIndex] = alphaMask
						| (this.frameBuffer[pixelIndex] & 0x00FFFFFF);
			}
		}
	}

	/**
	 * Clips face vertexIndex against minDepth (near) and farClip (far) edge by edge and returns
	 * the new vertex count. Each edge emits at most two vertices, so outputs need room for 2 *
	 * totalVertices, with newVectors entries already allocated.
	 */
	private int clipPolygon(int vertexIndex, int totalVertices,
			/* vertex coord output */
			int[] newXCoords, int[] newYCoords, int[] newZCoords,
			/* vertex index output */
			int[] newVertexFace,
			/* vector output */
			IntVector[] newVectors, IntVector[] vectors,
			/* attribute output */
			int[][] newAttrCoords, int[][] attrCoords,
			/* texture output */
			int[][] newTexCoords, int[][] texCoords) {
		int vertexToClip1, vertexToClip2;
		int startVertex, endVertex;
		int i, j, k;
		int numMods;
		int clipStatus;
		int clipStatus2;
		int[] startVec;
		int[] endVec;
		int outOfBounds = -2;
		int exceeding = -1;
		int inBounds = 1;
		float[] percClip = null;
		int numVectors = 0;

		float percX1, percY1, percZ1;
		float percX2, percY2, percZ2;

		// For each edge, the start vertex is emitted if it is in range, followed by any crossing
		// points; the end vertex is emitted when its own edge is processed.
		for (i = 0; i < totalVertices; i++) {
			startVertex = i;
			endVertex = (i + 1) % totalVertices;

			// Positions come from this.vertices by vertex id, while vectors, attribute and texture
			// arrays are indexed by position within the face.
			vertexToClip1 = faces[vertexIndex].data[startVertex];
			vertexToClip2 = faces[vertexIndex].data[endVertex];
			startVec = this.vertices[vertexToClip1].data;
			endVec = this.vertices[vertexToClip2].data;

			clipStatus = inBounds;
			clipStatus2 = inBounds;

			// A depth beyond farClip overrides one below minDepth.
			if (startVec[2] < minDepth) {
				clipStatus = outOfBounds;
			}

			if (startVec[2] > farClip) {
				clipStatus = exceeding;
			}

			if (endVec[2] < minDepth) {
				clipStatus2 = outOfBounds;
			}

			if (endVec[2] > farClip) {
				clipStatus2 = exceeding;
			}

			// clipped is only ever set here, never cleared.
			if (clipStatus != inBounds || clipStatus2 != inBounds) {
				clipped = true;
			}

			// Both ends beyond the same plane: the edge contributes nothing.
			if ((clipStatus == outOfBounds && clipStatus2 == outOfBounds)
					|| (clipStatus == exceeding && clipStatus2 == exceeding)) {
				// No Points Since they lie outside rendering bounds
			} else // At least one point lies in bounds
			{
				if (clipStatus == inBounds) {
					if (i < totalVertices) {
						newXCoords[numVectors] = startVec[0];
						newYCoords[numVectors] = startVec[1];
						newZCoords[numVectors] = startVec[2];

						if (cacheFlag) {
							newVectors[numVectors].copyFromVector(vectors[i]);
						}
						if (attrCoords != null && newAttrCoords != null) {
							for (j = 0; j < 3; j++)
								newAttrCoords[numVectors][j] = attrCoords[i][j];
						}
						if (texCoords != null && newTexCoords != null) {
							for (j = 0; j < 6; j++)
								newTexCoords[numVectors][j] = texCoords[i][j];
						}

						// Copied vertices keep their original vertex id.
						newVertexFace[numVectors] = vertexToClip1;
						numVectors++;
					}

					if (clipStatus2 == inBounds) {
						continue;
					}
				}

				if (percClip == null) {
					percClip = new float[2];
				}
				percX1 = startVec[0];
				percY1 = startVec[1];
				percZ1 = startVec[2];
				percX2 = endVec[0];
				percY2 = endVec[1];
				percZ2 = endVec[2];

				IntVector startFaceVec = null;
				IntVector endFaceVec = null;
				if (cacheFlag) {
					startFaceVec = vectors[startVertex];
					endFaceVec = vectors[endVertex];
				}

				int[] startAttrCoords = null;
				int[] endAttrCoords = null;
				if (attrCoords != null) {
					startAttrCoords = attrCoords[startVertex];
					endAttrCoords = attrCoords[endVertex];
				}

				int[] startTexCoords = null;
				int[] endTexCoords = null;
				if (texCoords != null) {
					startTexCoords = texCoords[startVertex];
					endTexCoords = texCoords[endVertex];
				}

				numMods = 1;

				// t = (z1 - plane) / (z1 - z2); e.g. z1 10, z2 -10 and minDepth 0 give t 0.5, the
				// midpoint.
				if (clipStatus == inBounds && clipStatus2 == outOfBounds
						|| clipStatus == outOfBounds && clipStatus2 == inBounds) {
					percClip[0] = (float) ((percZ1 - minDepth) / (percZ1 - percZ2));
				} else if (clipStatus == inBounds && clipStatus2 == exceeding
						|| clipStatus == exceeding && clipStatus2 == inBounds) {
					percClip[0] = (float) ((percZ1 - farClip) / (percZ1 - percZ2));
				} else if (clipStatus == outOfBounds && clipStatus2 == exceeding) {
					percClip[0] = (float) ((percZ1 - minDepth) / (percZ1 - percZ2));
					percClip[1] = (float) ((percZ1 - farClip) / (percZ1 - percZ2));
					numMods = 2;
				} else if (clipStatus == exceeding && clipStatus2 == outOfBounds) {
					percClip[0] = (float) ((percZ1 - farClip) / (percZ1 - percZ2));
					percClip[1] = (float) ((percZ1 - minDepth) / (percZ1 - percZ2));
					numMods = 2;
				}

				// For each modification point
				for (k = 0; k < numMods; k++) {
					// Lerps position as (1 - t) * start + t * end, truncated to int.
					newXCoords[numVectors] = (int) (((1 - percClip[k]) * percX1) + ((percClip[k]) * percX2));
					newYCoords[numVectors] = (int) (((1 - percClip[k]) * percY1) + ((percClip[k]) * percY2));
					newZCoords[numVectors] = (int) (((1 - percClip[k]) * percZ1) + ((percClip[k]) * percZ2));
					if (cacheFlag) {
						newVectors[numVectors].linearCombine(
								(1 - percClip[k]), startFaceVec, (percClip[k]),
								endFaceVec);
					}

					if (attrCoords != null && newAttrCoords != null) {
						for (j = 0; j < 3; j++) {
							// Adding 0.5 before the cast rounds non-negative values to nearest.
							newAttrCoords[numVectors][j] = (int) ((1 - percClip[k]) * startAttrCoords[j]
									+ (percClip[k]) * endAttrCoords[j] + 0.5f);
						}
					}
					if (texCoords != null && newTexCoords != null) {
						for (j = 0; j < 6; j++) {
							newTexCoords[numVectors][j] = (int) ((1 - percClip[k]) * startTexCoords[j]
									+ (percClip[k]) * endTexCoords[j] + 0.5f);
						}
					}
					// -1 marks a vertex created by clipping.
					newVertexFace[numVectors] = -1;
					numVectors++;
				}
			}
		}
		return numVectors;
	}

	/*
	 * Projects a face's edges and outlines onto the screen and clips polygons and segments against
	 * coordinate and depth ranges before they reach the shared drawing routines. drawFace is the main
	 * per-face path: it can first stroke the whole polygon, then walks the edges and colours each
	 * through faceColor, lineWidth and the depth scale before handing it to drawSegment. The clip
	 * methods reuse preallocated scratch arrays held in fields and raise the shared clipped flag,
	 * which later changes how faces and outlines are drawn. Several draw methods temporarily overwrite
	 * shared fields (edgeColors, cornerLists, flatShading2, clipOffset) and put back the saved values
	 * before returning.
	 */
/**
 * Renderer state is held almost entirely in public fields, so callers and the inherited model code
 * read and write the same flags and buffers that the methods below toggle and restore.
 */

    public boolean zBuffer;
    public boolean autoFit;
    public int[] screenX;
    public int[] screenY;
    public int[][] cornerIndices;
    public boolean hasSecondary;
    public float alpha2;
    public float depthThreshold;
    public boolean depthScaled = false;
    public boolean dirtyIndexes = false;
    /**
     * Saved copy of edgeColors so a draw method can overwrite the shared array per edge and put it
     * back at the end.
     */
    public int[][] savedEdgeLines;
    public int[] colorLine1;
    public int[] colorLine2;
    public int wideClipOffset = -60 * ProjectionView.baseSteps;

    // Clips a polygon against [min, max] on one coordinate and returns the new vertex count.
    private int clipPolygon(int vertexCount, PdVector[] points, int[] flags, IntVector[] normals,
                            int[][] indices26A, int[][] indices26B, int coordIndex, float min, float max) {
        // Clipped vertices are built in the scratch fields first and copied back at the end,
        // because the input arrays are still being read while the output grows; each input edge
        // can add up to two crossings on top of its own vertex.
        PdVector[] newPoints = this.sampleVectors;
        int[] newFlags = this.edgeFlags;
        IntVector[] newNormals = this.neighbourVectors;
        int[][] newIndices26A = this.sampleIndices;
        int[][] newIndices26B = this.ambientTables;
        int count = 0;

        // Each endpoint is classed as inside, below min or above max on the chosen coordinate
        // only.
        final int CLIP_INSIDE = 1;
        final int CLIP_LOW = -2;
        final int CLIP_HIGH = -1;

        float[] alpha = null;

        for (int i = 0; i < vertexCount; i++) {
            int currentIndex = i;
            // Wrapping to 0 closes the polygon, so the last vertex is paired with the first.
            int nextIndex = (i + 1) % vertexCount;
            int flag = flags[currentIndex];

            float currentVal = (float) points[currentIndex].data[coordIndex];
            float nextVal = (float) points[nextIndex].data[coordIndex];

            int currentClip = CLIP_INSIDE;
            int nextClip = CLIP_INSIDE;

            if (currentVal < min) {
                currentClip = CLIP_LOW;
            }
            if (currentVal > max) {
                currentClip = CLIP_HIGH;
            }
            if (nextVal < min) {
                nextClip = CLIP_LOW;
            }
            if (nextVal > max) {
                nextClip = CLIP_HIGH;
            }

            // The flag is raised even when the edge is then dropped entirely.
            if (currentClip != CLIP_INSIDE || nextClip != CLIP_INSIDE) {
                clipped = true;
            }

            // An edge wholly on one outside side contributes nothing; one that jumps from below
            // min to above max still crosses the range and is kept.
            if (currentClip == CLIP_LOW && nextClip == CLIP_LOW ||
                    currentClip == CLIP_HIGH && nextClip == CLIP_HIGH) {
                continue;
            }

            // An inside start vertex is kept with its normal, both index tuples and its flag; if
            // the edge ends inside too, no crossing needs to be added.
            if (currentClip == CLIP_INSIDE) {
                if (i < vertexCount) {
                    newPoints[count].copyIfChanged(points[currentIndex]);
                    if (normals != null) {
                        for (int j = 0; j < uvDimension; j++) {
                            newNormals[count].copyFromVector(normals[i]);
                        }
                    }
                    if (indices26A != null && newIndices26A != null) {
                        for (int j = 0; j < 3; j++) {
                            newIndices26A[count][j] = indices26A[i][j];
                        }
                    }
                    if (indices26B != null && newIndices26B != null) {
                        for (int j = 0; j < 6; j++) {
                            newIndices26B[count][j] = indices26B[i][j];
                        }
                    }
                    newFlags[count] = flag;
                    count++;
                }
                if (nextClip == CLIP_INSIDE) {
                    continue;
                }
            }

            if (alpha == null) {
                alpha = new float[2];
            }

            IntVector n1 = null;
            IntVector n2 = null;
            if (normals != null) {
                n1 = normals[currentIndex];
                n2 = normals[nextIndex];
            }

            int[] t1a = null;
            int[] t1b = null;
            int[] t2a = null;
            int[] t2b = null;
            if (indices26A != null) {
                t1a = indices26A[currentIndex];
                t1b = indices26A[nextIndex];
            }
            if (indices26B != null) {
                t2a = indices26B[currentIndex];
                t2b = indices26B[nextIndex];
            }

            int crossingCount;

            // Alpha is the fraction along the edge from current to next where the bound is met.
            // Example: current = 2, next = -2, min = 0 gives (2 - 0) / (2 + 2) = 0.5, the
            // midpoint.
            if (currentClip == CLIP_INSIDE && nextClip == CLIP_LOW ||
                    currentClip == CLIP_LOW && nextClip == CLIP_INSIDE) {
                crossingCount = 1;
                alpha[0] = (currentVal - min) / (currentVal - nextVal);
            } else if (currentClip == CLIP_INSIDE && nextClip == CLIP_HIGH ||
                    currentClip == CLIP_HIGH && nextClip == CLIP_INSIDE) {
                crossingCount = 1;
                alpha[0] = (currentVal - max) / (currentVal - nextVal);
            } else if (currentClip == CLIP_LOW && nextClip == CLIP_HIGH) {
                crossingCount = 2;
                alpha[0] = (currentVal - min) / (currentVal - nextVal);
                alpha[1] = (currentVal - max) / (currentVal - nextVal);
            } else if (currentClip == CLIP_HIGH && nextClip == CLIP_LOW) {
                crossingCount = 2;
                alpha[0] = (currentVal - max) / (currentVal - nextVal);
                alpha[1] = (currentVal - min) / (currentVal - nextVal);
            } else {
                crossingCount = 1;
            }

            // New vertices blend position, normal and both index tuples with the same weights;
            // adding 0.5 before the int cast rounds non-negative values to nearest.
            for (int i2 = 0; i2 < crossingCount; i2++) {
                newPoints[count].setLinearCombination(1.0F - alpha[i2], points[currentIndex],
                        alpha[i2], points[nextIndex]);
                if (normals != null) {
                    newNormals[count].linearCombine(1.0F - alpha[i2], n1, alpha[i2], n2);
                }
                if (indices26A != null && newIndices26A != null) {
                    for (int j = 0; j < 3; j++) {
                        newIndices26A[count][j] = (int) ((1.0F - alpha[i2]) * t1a[j] +
                                alpha[i2] * t1b[j] + 0.5F);
                    }
                }
                if (indices26B != null && newIndices26B != null) {
                    for (int j = 0; j < 6; j++) {
                        newIndices26B[count][j] = (int) ((1.0F - alpha[i2]) * t2a[j] +
                                alpha[i2] * t2b[j] + 0.5F);
                    }
                }
                // A flag of -1 marks a vertex created by clipping rather than taken from the
                // input.
                newFlags[count] = -1;
                count++;
            }
        }

        // Only the first count entries of the caller's arrays are overwritten; entries past count
        // keep stale data and must be ignored by the caller.
        for (int i = 0; i < count; i++) {
            points[i].copyIfChanged(newPoints[i]);
            flags[i] = newFlags[i];
            if (normals != null) {
                normals[i].copyFromVector(newNormals[i]);
            }
            if (indices26A != null && newIndices26A != null) {
                for (int j = 0; j < 3; j++) {
                    indices26A[i][j] = newIndices26A[i][j];
                }
            }
            if (indices26B != null && newIndices26B != null) {
                for (int j = 0; j < 6; j++) {
                    indices26B[i][j] = newIndices26B[i][j];
                }
            }
        }

        return count;
    }

    // Clips one edge of a polygon against the depth range [minDepth, farClip].
    private int clipSegment(int face, int startIdx, int[] xs, int[] ys, int[] zs, int[] indices) {
        double x0 = 0.0;
        double y0 = 0.0;
        double z0 = 0.0;
        double x1 = 0.0;
        double y1 = 0.0;
        double z1 = 0.0;
        int count = 0;

        final int INSIDE = 1;
        final int OUTSIDE = -1;

        // 0 until the first end point has been classified
        int state = 0;

        for (int i = 0; i < 2; i++) {
            int index = this.polygons[face].data[startIdx + i];

            // x0, y0, z0 always hold the last inside end point and x1, y1, z1 the last outside
            // one, so each crossing interpolates from inside towards outside.
            if (!(this.vertices[index].data[2] < this.minDepth) && !(this.vertices[index].data[2] > this.farClip)) {
                x0 = this.vertices[index].data[0];
                y0 = this.vertices[index].data[1];
                z0 = this.vertices[index].data[2];

                // The first end was outside, so the crossing is emitted before this inside end,
                // keeping output order along the edge.
                if (state == OUTSIDE) {
                    double t;
                    // The plane is chosen by which side the outside point lies on. Example: z0 =
                    // 50, z1 = -10, minDepth = 0 gives t = 50 / 60, and z becomes 0 at the
                    // crossing.
                    if (z1 < this.minDepth) {
                        t = (z0 - this.minDepth) / (z0 - z1);
                    } else {
                        t = (z0 - this.farClip) / (z0 - z1);
                    }
                    xs[count] = (int) ((1.0 - t) * x0 + t * x1);
                    ys[count] = (int) ((1.0 - t) * y0 + t * y1);
                    zs[count] = (int) ((1.0 - t) * z0 + t * z1);
                    // Index -1 marks a point made by clipping, not a mesh vertex; coordinates are
                    // truncated to int.
                    indices[count] = -1;
                    count++;
                }

                xs[count] = this.vertices[index].data[0];
                ys[count] = this.vertices[index].data[1];
                zs[count] = this.vertices[index].data[2];
                indices[count] = index;
                count++;
                state = INSIDE;
            } else {
                this.clipped = true;
                x1 = this.vertices[index].data[0];
                y1 = this.vertices[index].data[1];
                z1 = this.vertices[index].data[2];

                // The first end was inside, so the crossing follows it and ends the kept part of
                // the edge.
                if (state == INSIDE) {
                    double t;
                    if (z1 < this.minDepth) {
                        t = (z0 - this.minDepth) / (z0 - z1);
                    } else {
                        t = (z0 - this.farClip) / (z0 - z1);
                    }
                    xs[count] = (int) ((1.0 - t) * x0 + t * x1);
                    ys[count] = (int) ((1.0 - t) * y0 + t * y1);
                    zs[count] = (int) ((1.0 - t) * z0 + t * z1);
                    indices[count] = -1;
                    count++;
                }

                state = OUTSIDE;
            }
        }

        return count;
    }

    /**
     * Narrows a parametric interval [interval[0], interval[1]] along the segment from vertices[0]
     * to vertices[1] so that the chosen coordinate stays within [min, max]. The point at t has
     * value v0 - t * delta, so each bound is met at t = (v0 - bound) / delta; example v0 = 5, v1 =
     * -5, min = 0, max = 4 gives t values 0.5 and 0.1, swapped to [0.1, 0.5]. A segment nearly
     * parallel to the bounds returns false without touching the interval; otherwise the shared
     * clipped flag is returned, which can already be true from earlier calls.
     */
    private boolean computeClipInterval(PdVector[] vertices, double[] interval, int component, double min, double max) {
        double delta = vertices[0].data[component] - vertices[1].data[component];

        if (Math.abs(delta) < 1.0E-10) {
            return false;
        }

        double t1 = (vertices[0].data[component] - min) / delta;
        double t2 = (vertices[0].data[component] - max) / delta;

        if (t1 > t2) {
            double temp = t1;
            t1 = t2;
            t2 = temp;
        }

        if (t1 > interval[0]) {
            this.clipped = true;
            interval[0] = t1;
        }

        if (t2 < interval[1]) {
            this.clipped = true;
            interval[1] = t2;
        }

        return this.clipped;
    }

    /**
     * Draws one atom per entry of zs, skipping entries equal to -1.
     */
    private void drawEdges(Graphics g, int face, int edgeCount, int[] zs) {
        for (int i = 0; i < edgeCount; i++) {
            if (zs[i] == -1) {
                continue;
            }

            // In this mode the two neighbour slots two and one positions behind the entry are
            // checked, wrapping; for edgeCount = 4 and i = 0 these are slots 2 and 3.
            if (this.visible && this.edgesOnce && this.autoFit && !this.clipped && this.extraCount == 0) {
                int idx1 = this.normalFaces[face].data[(i - 2 + edgeCount) % edgeCount];
                int idx2 = this.normalFaces[face].data[(i - 1 + edgeCount) % edgeCount];

                // A neighbour index past faceCount stops the whole loop, so later entries are not
                // drawn either.
                if (idx1 >= this.faceCount || idx2 >= this.faceCount) {
                    return;
                }

                // An entry is skipped when either valid neighbour's camera value is above
                // depthThreshold.
                if ((idx1 != -1 && this.depthThreshold < this.camera.valueAt(idx1)) ||
                        (idx2 != -1 && this.depthThreshold < this.camera.valueAt(idx2))) {
                    continue;
                }
            }

            drawAtom(g, zs[i]);
        }
    }

    /**
     * Draws only the edges that have no neighbouring face (neighbour entry of -1 or below), using
     * the outline colour and width unless a locked layer overrides them. It needs a neighbour list
     * at least edgeCount long and is skipped for clipped faces that carry sample data.
     */
    private void drawOutlines(Graphics g, int faceIndex, int edgeCount, int[] xs, int[] ys, int[] zs) {
        if (!this.autoFit || this.normalFaces[faceIndex].data.length < edgeCount) {
            return;
        }

        if (this.hasSampleData && this.clipped) {
            return;
        }

        // Shared per-corner arrays are saved before the loop overwrites them per edge and restored
        // after it.
        if (this.selected) {
            for (int i = 0; i < edgeCount; i++) {
                this.savedEdgeLines[i] = this.edgeColors[i];
            }
        }

        if (this.hasTint && this.gradientPerFace) {
            for (int i = 0; i < edgeCount; i++) {
                this.cornerIndices[i] = this.cornerLists[i];
            }
        }

        for (int i = 0; i < edgeCount; i++) {
            if (this.normalFaces[faceIndex].data[i] > -1) {
                continue;
            }

            int layerIdx = -1;

            // A layer claims this edge when it lists the face and its matching segment entry
            // equals i; if that layer is hidden, drawing stops for all remaining edges of the
            // face.
            for (int j = 0; j < this.layerCount; j++) {
                int idx = this.layerFaces[j].indexOf(faceIndex);
                if (idx != -1 && i == this.layerSegments[j].get(idx)) {
                    layerIdx = j;
                    if (!this.layerVisible[layerIdx]) {
                        return;
                    }
                }
            }

            Color shaded = this.outlineColor;

            if (layerIdx != -1 && this.layerLocked[layerIdx]) {
                shaded = this.layerColors[layerIdx];
            }

            // Shading blends the colour by alpha2, with the second argument either alpha2 itself
            // or the remaining fraction times fadeDistance, the same rule faceColor and drawFace
            // use.
            if (this.drawingShaded && !this.zBuffer) {
                if (this.thickLook || this.enabled) {
                    shaded = ColorArrays.scaleColor(shaded, this.alpha2, this.alpha2);
                } else {
                    shaded = ColorArrays.scaleColor(shaded, this.alpha2, (1.0 - this.alpha2) * this.fadeDistance);
                }
            }

            if (this.selected) {
                int rgb = shaded.getRGB();
                splitChannels(this.colorLine1, rgb, 16);
                this.edgeColors[0] = this.colorLine1;
                this.edgeColors[1] = this.colorLine1;
                this.edgeColors[2] = this.colorLine1;
                this.edgeColors[3] = this.colorLine1;
            }

            // Edge i is drawn between vertices i + 1 and i + 2, so neighbour entry i belongs to
            // that segment rather than to the one starting at vertex i.
            int next = (i + 1) % edgeCount;
            int nextNext = (i + 2) % edgeCount;

            if (this.hasTint && this.gradientPerFace) {
                this.cornerLists[0] = this.cornerIndices[next];
                this.cornerLists[1] = this.cornerIndices[nextNext];
                this.cornerLists[2] = this.cornerIndices[nextNext];
                this.cornerLists[3] = this.cornerIndices[next];
            }

            double baseWidth = this.outlineWidth;
            if (layerIdx != -1 && this.layerLocked[layerIdx]) {
                // A locked layer takes its width from layerOpacity instead of outlineWidth.
                baseWidth = this.layerOpacity[layerIdx];
            }

            double baseWidth2 = baseWidth * this.scale2;

            if (this.depthScaled) {
                // The width is scaled by the depth factor at the segment midpoint; a negative
                // factor leaves the edge undrawn.
                float midZ = (zs[next] + zs[nextNext]) / 2.0F;
                float scaleFactor = this.depthScaleFactor(midZ);
                if (scaleFactor < 0.0) continue;
                baseWidth2 *= scaleFactor;
            }

            int width = (int) (baseWidth2 + 0.5);

            int oldClip = this.clipOffset;

            // Dashed outlines with a visible width are drawn with the wider clip offset, restored
            // right after the segment.
            if (width > 0 && this.zBuffer) {
                this.clipOffset = this.wideClipOffset;
            }

            this.drawSegment(g, width, xs[next], ys[next], zs[next], xs[nextNext], ys[nextNext], zs[nextNext],
                    shaded, shaded, width > 3 * this.scale2);

            this.clipOffset = oldClip;
        }

        if (this.hasTint && this.gradientPerFace) {
            for (int i = 0; i < edgeCount; i++) {
                this.cornerLists[i] = this.cornerIndices[i];
            }
        }

        if (this.selected) {
            for (int i = 0; i < edgeCount; i++) {
                this.edgeColors[i] = this.savedEdgeLines[i];
            }
        }
    }

    /**
     * Draws one face's edges: first an optional stroked outline of the whole polygon, then, for
     * each edge, either a boundary line where the face's mark differs from its neighbour's or, when
     * edges are shown, an edge in the edge colour or coloured from the face, vertex or sample data,
     * plus an optional label. Fewer than two edges draws nothing. colA and colB are parked in
     * savedEdgeLines and cornerIndices so the shared per-corner arrays can be rebuilt per edge and
     * restored at the end.
     */
    private void drawFace(Graphics g, int faceIndex, int edgeCount, int[] xs, int[] ys, int[] zs, int[][] colA, int[][] colB) {
        if (edgeCount < 2) {
            return;
        }
        double sizeDouble = this.shininess * this.scale2;
        int size = (int) (sizeDouble + 0.5);
        float depth;

        // The stroke pass turns off flatShading2, thickLook and hasTint and restores them
        // afterwards, so the outline is not textured or tinted.
        if (this.edgeAura && !this.enabled) {
            g.setColor(this.backgroundColor);
            int baseRgb = this.backgroundColor.getRGB();
            boolean flagSave1 = this.flatShading2;
            boolean flagSave2 = this.thickLook;
            boolean flagSave3 = this.hasTint;
            this.flatShading2 = false;
            this.thickLook = false;
            this.hasTint = false;

            if (this.zBuffer) {
                boolean scaleSave = this.autoRescale;
                this.autoRescale = false;

                // The stroke size is scaled by the depth factor at the mean depth of the first
                // three vertices; a negative factor keeps the unscaled size, and the stroke is
                // never narrower than 2 * scale2.
                if (this.depthScaled && edgeCount >= 3) {
                    depth = this.depthScaleFactor((zs[0] + zs[1] + zs[2]) / 3.0F);
                    if (depth >= 0.0F) {
                        size = (int) (sizeDouble * depth + 0.5);
                    }
                } else {
                    size = (int) (sizeDouble + 0.5);
                }

                this.drawStrokedPolygon(g, Math.max(2 * this.scale2, size), xs, ys, zs, edgeCount, !this.isFaceMarked(faceIndex), baseRgb);
                this.autoRescale = scaleSave;
            } else {
                if (this.depthScaled && edgeCount >= 3) {
                    depth = this.depthScaleFactor((zs[0] + zs[1] + zs[2]) / 3.0F);
                    if (depth >= 0.0F) {
                        size = (int) (sizeDouble * depth + 0.5);
                    }
                } else {
                    size = (int) (sizeDouble + 0.5);
                }

                this.drawStrokedPolygon(g, Math.max(2 * this.scale2, size), xs, ys, zs, edgeCount, !this.isFaceMarked(faceIndex), baseRgb);
            }

            this.hasTint = flagSave3;
            this.thickLook = flagSave2;
            this.flatShading2 = flagSave1;
        }

        Color fillColor = this.faceColor(faceIndex, -1, -1, -1, -1);

        if (this.hasTint && !this.gradientPerFace) {
            this.modulateColor(fillColor, this.ambientChannels, this.diffuseChannels);
        }

        // Boundary lines need neighbour data, custom painting and autoFit, and are dropped for
        // clipped faces that carry sample data.
        boolean drawBoundary = this.useCustomPaint && this.autoFit && this.faceNormals != null && (!this.hasSampleData || !this.clipped);

        if (this.selected) {
            for (int i = 0; i < edgeCount; i++) {
                this.savedEdgeLines[i] = colA[i];
            }
        }

        if (this.hasTint && this.gradientPerFace) {
            for (int i = 0; i < edgeCount; i++) {
                this.cornerIndices[i] = colB[i];
            }
        }

        // The largest depth among the face's vertices is used as the label depth for every label
        // on this face.
        int maxZ = Integer.MIN_VALUE;
        if (this.showEdges) {
            for (int i = 0; i < edgeCount; i++) {
                if (zs[i] > maxZ) {
                    maxZ = zs[i];
                }
            }
        }

        for (int i = 0; i < edgeCount; i++) {
            int neighbor = -1;
            if (!this.clipped && this.autoFit) {
                neighbor = this.normalFaces[faceIndex].data[i];
                // With edgesOnce set under fog, or in z-buffer mode with thickLook, an edge shared
                // with a higher-indexed face is skipped here, so with symmetric adjacency that edge
                // is drawn only once.
                if (this.edgesOnce && neighbor > faceIndex &&
                        (this.fogEnabled || (this.zBuffer && this.thickLook))) {
                    continue;
                }
            }

            int shadowFrame = -1;
            if (this.shadowFaces != null) {
                shadowFrame = this.shadowFaces[faceIndex].data[i];
            }

            int next = (i + 1) % edgeCount;
            int nextNext = (i + 2) % edgeCount;

            if (this.hasTint && this.gradientPerFace) {
                this.cornerLists[0] = this.cornerIndices[next];
                this.cornerLists[1] = this.cornerIndices[nextNext];
                this.cornerLists[2] = this.cornerIndices[nextNext];
                this.cornerLists[3] = this.cornerIndices[next];
            }

            // A boundary line is drawn where exactly one of the two faces is marked; a neighbour
            // index past faceCount skips the edge.
            if (drawBoundary && neighbor != -1 && this.isFaceMarked(faceIndex) != this.isFaceMarked(neighbor)) {
                if (neighbor >= this.faceCount) {
                    continue;
                }

                Color edgeColor = this.outlineColor;
                if (this.drawingShaded) {
                    if (this.thickLook || this.enabled) {
                        edgeColor = ColorArrays.scaleColor(edgeColor, this.alpha2, this.alpha2);
                    } else {
                        edgeColor = ColorArrays.scaleColor(edgeColor, this.alpha2, (1.0 - this.alpha2) * this.fadeDistance);
                    }
                }

                if (this.selected) {
                    int rgb = edgeColor.getRGB();
                    splitChannels(this.colorLine1, rgb, 16);
                    this.edgeColors[0] = this.colorLine1;
                    this.edgeColors[1] = this.colorLine1;
                    this.edgeColors[2] = this.colorLine1;
                    this.edgeColors[3] = this.colorLine1;
                }

                double widthD = this.outlineWidth * this.scale2;

                if (this.depthScaled) {
                    float averageDepth = this.depthScaleFactor((zs[next] + zs[nextNext]) / 2.0F);
                    if (averageDepth < 0.0) {
                        continue;
                    }
                    widthD *= averageDepth;
                }

                int width = (int) (widthD + 0.5);
                // A positive width that rounds to 0 is raised to 1 so thin boundaries stay
                // visible.
                if (width == 0 && widthD > 0.0) {
                    width = 1;
                }

                boolean isWireframe = width > 3 * this.scale2;

                this.drawSegment(g, width, xs[next], ys[next], zs[next], xs[nextNext], ys[nextNext], zs[nextNext],
                        edgeColor, edgeColor, isWireframe);
            } else {
                if (!this.useShadow) {
                    continue;
                }

                int neighbourFace = -1;
                if (!this.clipped && this.normalFaces != null) {
                    neighbourFace = this.normalFaces[faceIndex].data[i];
                }

                // Once clipped, the vertex order no longer matches the face, so both ends fall
                // back to the face's first vertex.
                int startVertex = this.faces[faceIndex].data[0];
                int endVertex = startVertex;
                if (!this.clipped) {
                    startVertex = this.faces[faceIndex].data[next];
                    endVertex = this.faces[faceIndex].data[nextNext];
                }

                Color edgeColor1 = null;
                Color edgeColor2 = null;

                // When selected, colours go into the four corner slots: with hasSecondary the
                // start vertex colour fills slots 0 and 3 and the end vertex colour fills 1 and 2,
                // with bumpMapping one colour fills all four, and otherwise the edge is skipped.
                if (this.selected) {
                    if (this.hasSecondary) {
                        Color c = this.faceColor(-1, -1, startVertex, -1, -1);
                        edgeColor1 = c;
                        splitChannels(this.colorLine1, c.getRGB(), 16);
                        this.edgeColors[0] = this.colorLine1;
                        this.edgeColors[3] = this.colorLine1;

                        c = this.faceColor(-1, -1, endVertex, -1, shadowFrame);
                        edgeColor2 = c;
                        splitChannels(this.colorLine2, c.getRGB(), 16);
                        this.edgeColors[1] = this.colorLine2;
                        this.edgeColors[2] = this.colorLine2;
                    } else if (this.bumpMapping) {
                        edgeColor2 = edgeColor1 = this.faceColor(faceIndex, neighbourFace, startVertex, -1, shadowFrame);
                        splitChannels(this.colorLine1, edgeColor1.getRGB(), 16);
                        this.edgeColors[0] = this.colorLine1;
                        this.edgeColors[1] = this.colorLine1;
                        this.edgeColors[2] = this.colorLine1;
                        this.edgeColors[3] = this.colorLine1;
                    } else {
                        continue;
                    }
                } else {
                    edgeColor2 = edgeColor1 = this.faceColor(faceIndex, neighbourFace, startVertex, endVertex, shadowFrame);
                }

                if (this.drawingShaded && !this.zBuffer) {
                    if (this.thickLook || this.enabled) {
                        edgeColor1 = ColorArrays.scaleColor(edgeColor1, this.alpha2, this.alpha2);
                        edgeColor2 = ColorArrays.scaleColor(edgeColor2, this.alpha2, this.alpha2);
                    } else {
                        edgeColor1 = ColorArrays.scaleColor(edgeColor1, this.alpha2, (1.0 - this.alpha2) * this.fadeDistance);
                        edgeColor2 = ColorArrays.scaleColor(edgeColor2, this.alpha2, (1.0 - this.alpha2) * this.fadeDistance);
                    }
                }

                // All flags are false here, so the width is shininess, times the sample weight
                // under fog, times scale2.
                double widthD = this.lineWidth(shadowFrame, false, false, false, false);

                if (this.depthScaled) {
                    float averageDepth = this.depthScaleFactor((zs[next] + zs[nextNext]) / 2.0F);
                    if (averageDepth < 0.0) {
                        continue;
                    }
                    size = (int) (widthD * averageDepth + 0.5);
                } else {
                    size = (int) (widthD + 0.5);
                }

                if (size == 0 && widthD > 0.0) {
                    size = 1;
                }

                this.drawSegment(g, size, xs[next], ys[next], zs[next], xs[nextNext], ys[nextNext], zs[nextNext],
                        edgeColor1, edgeColor2, size > 3 * this.scale2);
            }

            if (this.showEdges) {
                String label = null;

                // sampleSegments is indexed by shadowFrame, which is -1, and names no segment,
                // when shadowFaces is null.
                if (this.sampleSegments != null && shadowFrame >= 0) {
                    label = this.sampleSegments[shadowFrame].getName();
                }

                // With smooth shading and no stored label, the shadow frame number itself is
                // printed at the edge midpoint using the screen coordinates.
                if (label == null && this.smoothShading) {
                    label = String.valueOf(shadowFrame);
                }

                if (label != null) {
                    this.drawLabel(g, label, (this.screenX[next] + this.screenX[nextNext]) / 2,
                            (this.screenY[next] + this.screenY[nextNext]) / 2, maxZ, size >> 1, 1);
                }
            }
        }

        if (this.hasTint && this.gradientPerFace) {
            for (int i = 0; i < edgeCount; i++) {
                this.cornerLists[i] = this.cornerIndices[i];
            }
        }

        if (this.selected) {
            for (int i = 0; i < edgeCount; i++) {
                this.edgeColors[i] = this.savedEdgeLines[i];
            }
        }
    }

    /**
     * Base width is shininess, weighted by the sample weight under fog, then widened by the flags:
     * without depth scaling a fixed amount is added (thin widths below 1 jump to a minimum
     * instead), with depth scaling it is multiplied. Example: shininess 1.5 with only flag3, no
     * depth scaling, gives 1.5 + 2 = 3.5, times scale2.
     */
    private double lineWidth(int index, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        double width = this.shininess;

        if (this.fogEnabled) {
            width = this.shininess * this.sampleWeights.getElement(index);
        }

        if (!this.depthScaled) {
            if (flag1 || flag2) {
                if (width < 1.0) {
                    width = 3.0;
                } else {
                    width += 4.0;
                }
            } else if (flag4 && flag3) {
                if (width < 1.0) {
                    width = 2.0;
                } else {
                    width += 3.0;
                }
            } else if (flag3 || flag4) {
                if (width < 1.0) {
                    width = 1.0;
                } else {
                    width += 2.0;
                }
            }
        } else if (flag1 || flag2) {
            width *= 1.4F;
        } else if (flag4 && flag3) {
            width *= 1.3F;
        } else if (flag3 || flag4) {
            width *= 1.2F;
        }

        return width * this.scale2;
    }

    /**
     * Chooses a colour in priority order: yellow for a coloured face with flag 12 while animated
     * with ring flags, then diffuseColor for a face with flag 1, then a property colour, otherwise
     * ambientColor. Passing -1 disables an index; property colours average two entries half and
     * half when both indices are given.
     */
    private Color faceColor(int faceIndex, int parentIndex, int vertexIndex, int neighborVertexIndex, int selectedIndex) {
        Color base = null;
        boolean highlighted = faceIndex != -1 && this.animated && this.hasRingFlags && this.faces[faceIndex].hasFlag(12);

        if (faceIndex != -1 && this.faces[faceIndex].getUrl() != null && highlighted) {
            base = Color.yellow;
        }

        if (base != null) {
            return base;
        }

        if (this.castShadow && this.hasSelectedBonds && faceIndex != -1 && this.faces[faceIndex].hasFlag(1)) {
            return this.diffuseColor;
        }

        Color result;
        if (this.receiveShadow && this.bumpMapping) {
            if (parentIndex != -1) {
                result = ColorArrays.blendColors(0.5, this.elementColors[faceIndex],
                        0.5, this.elementColors[parentIndex]);
            } else {
                result = this.elementColors[faceIndex];
            }
        } else if (this.receiveShadow && this.hasSecondary && vertexIndex != -1) {
            if (neighborVertexIndex != -1) {
                result = ColorArrays.blendColors(0.5, this.pointColors[vertexIndex],
                        0.5, this.pointColors[neighborVertexIndex]);
            } else {
                result = this.pointColors[vertexIndex];
            }
        } else if (this.receiveShadow && this.dirtyIndexes && selectedIndex != -1) {
            result = this.sampleColors[selectedIndex];
        } else {
            result = this.ambientColor;
        }

        // Property colours get the same alpha2 shading as edges, but only with autoRescale on and
        // zBuffer off.
        if (this.autoRescale && this.receiveShadow && !this.zBuffer) {
            if (this.thickLook || this.enabled) {
                result = ColorArrays.scaleColor(result, this.alpha2, this.alpha2);
            } else {
                result = ColorArrays.scaleColor(result, this.alpha2,
                        (1.0 - this.alpha2) * this.fadeDistance);
            }
        }

        return result;
    }

    /**
     * Drops the buffer reference and sets both dimensions to 0.
     */
    public void clearSelection() {
        this.width = 0;
        this.screenHeight = 0;
        this.frameBuffer = null;
    }

    /**
     * Stores the dimensions and buffer as given, without checking that the buffer holds width *
     * screenHeight entries.
     */
    public void setSelection(int width, int screenHeight, int[] frameBuffer) {
        this.width = width;
        this.screenHeight = screenHeight;
        this.frameBuffer = frameBuffer;
        // The depth buffer matches the frame and starts every frame empty.
        if (depthBuffer2 == null || depthBuffer2.length != screenHeight
                || (screenHeight > 0 && depthBuffer2[0].length != width))
            depthBuffer2 = new int[screenHeight][width];
        for (int y = 0; y < screenHeight; y++)
            java.util.Arrays.fill(depthBuffer2[y], Integer.MIN_VALUE);
    }

    /**
     * Fills a polygon with colorMask = alphaMask | low 24 bits of rgb; with alphaMask 0xFF000000
     * and rgb 0x123456 that is 0xFF123456. Flat shading and per-face gradients are forced off when
     * their colour arrays are null and restored after the fill, and the result is always true.
     */
    private boolean drawMapped(int[] xs, int[] ys, int[] zs, int count, int[][] colA, int rgb,
                               int[][] colB, IntVector[] normals) {
        this.colorMask = this.alphaMask | (rgb & 0xFFFFFF);

        boolean saveFlat = this.flatShading2;

        if (colA == null) {
            this.flatShading2 = false;
        } else {
            this.flatShading2 = this.flatShade;
        }

        boolean saveGradient = this.gradientPerFace;

        if (colB == null) {
            this.gradientPerFace = false;
        }

        this.fillPolygon(xs, ys, zs, count, colA, colB, normals);

        this.gradientPerFace = saveGradient;
        this.flatShading2 = saveFlat;

        return true;
    }

    /**
     * Same as drawMapped, except that with colA present flat shading follows the selected flag
     * instead of flatShade.
     */
    private boolean drawMappedBlend(int[] xs, int[] ys, int[] zs, int count, int[][] colA, int rgb,
                                    int[][] colB, IntVector[] normals) {
        this.colorMask = this.alphaMask | (rgb & 0xFFFFFF);

        boolean saveFlat = this.flatShading2;

        if (colA == null) {
            this.flatShading2 = false;
        } else {
            this.flatShading2 = this.selected;
        }

        boolean saveGradient = this.gradientPerFace;

        if (colB == null) {
            this.gradientPerFace = false;
        }

        this.fillPolygon(xs, ys, zs, count, colA, colB, normals);

        this.gradientPerFace = saveGradient;
        this.flatShading2 = saveFlat;

        return true;
    }

	/*
	 * Shades and draws the line-like parts of a mesh, and splits polygons into triangles.
	 * accumulateLighting sums the lights into ambientChannels and diffuseChannels as 16.16 fixed-point
	 * factors and offsets, and drawSegment passes them to modulateRgbOffset to tint end caps.
	 * pickEdgeColor and pickFaceColor choose colours through a fixed priority chain. drawEdges and
	 * drawOutline go through drawThickLine, which calls drawSegment and drawArrowHead. drawThickLine
	 * and drawArrowHead clear flatShading2 and autoRescale, and drawThickLine also rescales
	 * dashOffset, with every value restored before returning. Scratch vectors and arrays are instance
	 * fields reused by every call, so one call must finish before another uses them.
	 */

    public Color blendedColors[];
    public PdVector normalVec;
    public boolean useDisplayColors;
    public boolean localViewer;


	{
		this.scale2 = 1;
		this.thickLook = false;
		this.adaptiveSize = false;
		this.drawBoundary = false;
		this.scratchColorA = new int[3];
		this.scratchColorB = new int[3];
		this.backgroundRgb = Color.black.getRGB();
		this.useDisplayColors = true;
		this.localViewer = false;
		this.physics = null;
		this.ambientRgb = new int[3];
		this.shadedRgb = new int[3];
		this.baseRgb = new int[3];
		this.ambientChannels = new int[3];
		this.diffuseChannels = new int[3];
		this.halfVector = new PdVector(3);
		this.reflectVector = new PdVector(3);
		// Scaled by ProjectionView.baseSteps; drawThickLine multiplies dashOffset by 3 or -3 for a
		// single segment, and drawSegment copies it into clipOffset while drawing caps.
		this.dashOffset = -30 * ProjectionView.baseSteps;
		this.clipOffset = -60 * ProjectionView.baseSteps;
		this.cullBackfaces = true;
	}

    // Scales the channels by the 16.16 fixed-point factors in array[0..2], adds array[3..5]; the result is opaque.
    public static int modulateRgb(final int n, final int[] array) {
        final int n2 = n >> 24 & 0xFF;
        final int n3 = 255;
        // Both the factor and the offset are 16.16 fixed point: channel 200 with factor 0x8000 and
        // offset 0 gives (200 * 32768) >> 16 = 100, and an offset of 0x10000 adds 1.
        int n4 = ((n >> 16 & 0xFF) * array[0] + array[3] >> 16);
        int n5 = ((n >> 8 & 0xFF) * array[1] + array[4] >> 16);
        int n6 = ((n & 0xFF) * array[2] + array[5] >> 16);
        if (n4 > 255) {
            n4 = 255;
        }
        if (n5 > 255) {
            n5 = 255;
        }
        if (n6 > 255) {
            n6 = 255;
        }
        return n3 << 24 | n4 << 16 | n5 << 8 | n6;
    }

    /**
     * Same arithmetic as modulateRgb, but factors and offsets come from two separate arrays and
     * the source alpha is kept. accumulateLighting's channel arrays are passed in this form.
     */
    public static int modulateRgbOffset(final int n, final int[] array, final int[] array2) {
        final int n2 = n >> 24 & 0xFF;
        int n3 = ((n >> 16 & 0xFF) * array[0] + array2[0] >> 16);
        int n4 = ((n >> 8 & 0xFF) * array[1] + array2[1] >> 16);
        int n5 = ((n & 0xFF) * array[2] + array2[2] >> 16);
        if (n3 > 255) {
            n3 = 255;
        }
        if (n4 > 255) {
            n4 = 255;
        }
        if (n5 > 255) {
            n5 = 255;
        }
        return n2 << 24 | n3 << 16 | n4 << 8 | n5;
    }

    /**
     * Returns a new opaque Color with each channel clamped to 0..255. For example, 200 with factor
     * 32768 and offset 0 gives 100. Works through the shared baseRgb and shadedRgb fields,
     * overwriting them on every call.
     */
    private Color modulateColor(final Color color, final int[] array, final int[] array2) {
        int rgb = color.getRGB();
        this.baseRgb[0] = (rgb >> 16 & 0xFF);
        this.baseRgb[1] = (rgb >> 8 & 0xFF);
        this.baseRgb[2] = (rgb & 0xFF);
        for (int i = 0; i < 3; ++i) {
            this.shadedRgb[i] = (array[i] * this.baseRgb[i] + array2[i] >> 16);
            if (this.shadedRgb[i] > 255) {
                this.shadedRgb[i] = 255;
            }
            else if (this.shadedRgb[i] < 0) {
                this.shadedRgb[i] = 0;
            }
        }
        return new Color(this.shadedRgb[0], this.shadedRgb[1], this.shadedRgb[2]);
    }

    /**
     * Takes a point, a normal and the lights. Adds each selected light's 16.16 contribution into
     * ambientChannels, and a highlight term into diffuseChannels. Both arrays are zeroed first, so
     * they describe only this point after the call.
     */
    private void accumulateLighting(final PdVector pdVector, final PdVector pdVector2, final Gizmo[] array) {
        for (int i = 0; i < 3; ++i) {
            this.ambientChannels[i] = 0;
            this.diffuseChannels[i] = 0;
        }
        // With flagLabelled the point is transformed by camera and transform. The normal is then
        // rebuilt as the normalized difference between the transformed point and the point moved
        // lineWidth along the normal.
        if (this.flagLabelled) {
            this.transformVertex(this.scratchVectorA, pdVector, this.rotation, this.sweepStart);
        }
        else {
            this.scratchVectorA.copyFromSmall(pdVector);
        }
        // halfVector is recomputed only for a local viewer or when back-face culling is off;
        // otherwise it keeps the value it last held.
        if (this.localViewer || !this.cullBackfaces) {
            this.halfVector.setDifference(this.centroid, this.scratchVectorA);
            if (this.localViewer) {
                this.halfVector.normalize();
            }
        }
        if (this.flagLabelled) {
            this.tempPoint.setAddScaled(pdVector, this.lineWidth, pdVector2);
            this.transformVertex(this.scratchVectorB, this.tempPoint, this.rotation, this.sweepStart);
            this.scratchVectorB.subtract(this.scratchVectorA);
            this.scratchVectorB.normalize();
            this.normalVec.copyIfChanged(this.scratchVectorB);
        }
        else {
            this.normalVec.copyFromSmall(pdVector2);
        }
        // For meshes below three dimensions the normal's z is forced to 1 after it is copied or
        // rebuilt.
        if (this.dimension < 3) {
            this.normalVec.data[2] = 1.0;
        }
        for (int j = 0; j < array.length; ++j) {
            final Gizmo gizmo = array[j];
            if (!gizmo.selected2) {
                continue;
            }
            float n = 1.0f;
            // For mode 3 lights, points farther than getSize2 or outside angle plus tilt are
            // skipped. Inside the tilt band the weight falls off linearly: angle 30, tilt 10 and a
            // measured 35 degrees give n = 1 - 5/10 = 0.5.
            if (gizmo.mode == 3) {
                this.scratchVectorD.setDifference(this.scratchVectorA, gizmo.tmpVector);
                if ((float)this.scratchVectorD.getNorm() > gizmo.getSize2()) {
                    continue;
                }
                final float n2 = (float)PdVector.angleDegrees(gizmo.tmpVector3, this.scratchVectorD);
                final float n3 = (float)gizmo.getAngle();
                final float n4 = (float)gizmo.getTilt();
                if (n2 > n3 + n4) {
                    continue;
                }
                if (n2 > n3 && n4 > 1.0E-10f) {
                    n = 1.0f - (n2 - n3) / n4;
                }
            }
            final int[] rgb =gizmo.rgb;
            // Light strength in 16.16: opacity 0.5 gives 32768. A mode 0 light adds strength * rgb
            // / 255 to every channel regardless of the normal: 32768 * 200 / 255 = 25700, and a
            // red of 255 scaled by that is (255 * 25700) >> 16 = 99.
            int n5 = (int)(gizmo.opacityParam.getValue() * 65536.0);
            if (gizmo.mode == 0) {
                for (int k = 0; k < 3; ++k) {
                    ambientChannels[k] += n5 * rgb[k] / 255;
                }
            }
            else {
                // Cosine between the normal and the reversed light direction, clamped to -1..1 so
                // that Math.acos and Math.sqrt below stay defined.
                float n6 = -(float)PdVector.dotProduct(this.normalVec, (PdVector)gizmo.tmpVector3);
                if (n6 < -1.0f) {
                    n6 = -1.0f;
                }
                else if (n6 > 1.0f) {
                    n6 = 1.0f;
                }
                // For every variant except 0, a normal facing away from halfVector has its cosine
                // negated, so it is lit from the viewer's side.
                if (gizmo.variant != 0 && (float)PdVector.dotProduct(this.normalVec, this.halfVector) < 0.0f) {
                    n6 = -n6;
                }
                // Variant 0 takes the absolute value and 1/11 clamp negatives to 0. Variant 2/12
                // maps -1..1 onto 0..1, so -1 gives 0 and 0 gives 0.5. Variant 14 blends the
                // variant 2 and variant 13 results by getRadius2. Any other variant leaves the
                // method at once, skipping the lights that remain.
                switch (gizmo.variant) {
                    case 0: {
                        if (n6 < 0.0f) {
                            n6 = -n6;
                            break;
                        }
                        break;
                    }
                    case 1:
                    case 11: {
                        if (n6 < 0.0f) {
                            n6 = 0.0f;
                            break;
                        }
                        break;
                    }
                    case 2:
                    case 12: {
                        n6 = 0.5f * (n6 + 1.0f);
                        break;
                    }
                    case 13: {
                        n6 = 0.21428572f + (float)Math.sqrt(1.0f - n6 * n6) * 0.18189137f + (11.0f - 0.044444446f * ((float)Math.acos(n6) * 180.0f / (float) Math.PI)) * 0.071428575f * n6;
                        break;
                    }
                    case 14: {
                        final float n7 = 0.5f * (n6 + 1.0f);
                        final float n8 = 0.21428572f + (float)Math.sqrt(1.0f - n6 * n6) * 0.18189137f + (11.0f - 0.044444446f * ((float)Math.acos(n6) * 57.29578f)) * 0.071428575f * n6;
                        final float n9 = (float)gizmo.getRadius2();
                        n6 = n9 * n7 + (1.0f - n9) * n8;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                if (gizmo.mode == 3) {
                    // Compound assignment truncates back to int: 65536 with a spot weight of 0.5
                    // becomes 32768.
                    n5 *=n;
                }
                final float n10 = n5 * n6 / 255.0f;
                for (int l = 0; l < 3; ++l) {
                    final int[] ambientChannels = this.ambientChannels;
                    final int n11 = l;
                    ambientChannels[n11] = (int)(ambientChannels[n11] + n10 * rgb[l]);
                }
                // The highlight term uses halfVector minus the light direction. The absolute
                // normalized cosine with that vector is raised to getThickness, scaled by strength
                // and ambientRgb, and skipped when the vector's length is below 1e-10.
                if (gizmo.enabled2) {
                    this.reflectVector.setDifference((PdVector)this.halfVector, (PdVector)gizmo.tmpVector3);
                    final float n12 = (float)this.reflectVector.getNorm();
                    if (!(n12 < 1.0E-10)) {
                        final float n13 = n5 * (float)Math.pow((float)Math.abs(PdVector.dotProduct(this.normalVec, this.reflectVector) / n12), gizmo.getThickness());
                        for (int n14 = 0; n14 < 3; ++n14) {
                            final int[] diffuseChannels = this.diffuseChannels;
                            final int n15 = n14;
                            diffuseChannels[n15] = (int)(diffuseChannels[n15] + n13 * this.ambientRgb[n14]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes a face index and a corner position, where -1 means none, plus four state flags. When
     * neither b4 nor b is set, b2 or b3 returns normalColor. Otherwise the colour falls through
     * display, vertex, blended, per-face and fog colours in that order.
     */
    private Color pickEdgeColor(final int n, final int n2, final boolean b, final boolean b2, final boolean b3, final boolean b4) {
        Color color = null;
        if (!b4 && !b) {
            if (b2) {
                color = this.normalColor;
            }
            else if (b3) {
                color = this.normalColor;
            }
        }
        if (color != null) {
            return color;
        }
        int n3;
        if (n2 != -1) {
            n3 = this.faces[n].data[n2];
        }
        else {
            n3 = -1;
        }
        if (this.useDisplayColors && (this.showAxes || this.showGrid)) {
            color = (this.showGrid ? this.faceColors[n] : this.shadowColor);
        }
        else if (this.locked && this.hasHighlightAlt) {
            if (n3 != -1) {
                color = this.pointColors[n3];
            }
            else {
                color = this.averageColor(this.faces[n].data);
            }
        }
        else if (this.blendedColors != null && n3 != -1 && (!this.drawBoundary || !this.cullFlags[n3])) {
            color = this.blendedColors[n3];
        }
        else if (this.locked) {
            color = this.elementColors[n];
        }
        else {
            color = this.globalElementColor;
        }
        return color;
    }

    /**
     * b4 wins with cyan, and any of the other three flags gives gridColor. Otherwise the colour
     * comes from the polygon's vertex at n2, or from that vertex and the next one blended half and
     * half.
     */
    private Color pickFaceColor(final int n, final int n2, final boolean b, final boolean b2, final boolean b3, final boolean b4) {
        Color color = null;
        if (b4) {
            color = Color.cyan;
        }
        else if (b || b2) {
            color = this.gridColor;
        }
        else if (b3) {
            color = this.gridColor;
        }
        if (color != null) {
            return color;
        }
        final int n3 = this.polygons[n].data[n2];
        // A corner without a vertex (-1) takes the polygon colour below.
        if (this.renderPoints && this.hasSecondary && n3 != -1) {
            if (this.flatShading2) {
                color = this.pointColors[n3];
            }
            else {
                final int n4 = this.polygons[n].data[n2 + 1];
                color = ColorArrays.blendColors(0.5, this.pointColors[n3], 0.5, this.pointColors[n4]);
            }
        }
        else if (this.blendedColors != null && n3 != -1) {
            color = this.blendedColors[n3];
        }
        else if (this.renderPoints) {
            color = this.polygonColors[n];
        }
        else {
            color = this.strokeColor;
        }
        // Fading applies only to the path without the z-buffer. The second scaleColor argument is
        // alpha2 when thickLook is set, and fadeDistance * (1 - alpha2) otherwise.
        if (this.autoRescale && !this.zBuffer) {
            if (this.thickLook) {
                color = ColorArrays.scaleColor(color, this.alpha2, this.alpha2);
            }
            else {
                color = ColorArrays.scaleColor(color, this.alpha2, this.fadeDistance * (1.0 - this.alpha2));
            }
        }
        return color;
    }

    /**
     * Draws one thick segment from bondTargets[n] to curveNormals[n] with width highlightAlpha *
     * scale2. With autoRescale the highlight colour is first scaled by 255 * alpha2, so alpha2 0.5
     * passes 127.
     */
    private void drawOutline(final Graphics graphics, final int n, final int n2, final int[] array, final int[] array2, final int[] array3) {
        Color color = null;
        if (this.autoRescale) {
            final int n3 = (int)(255.0f * this.alpha2);
            color = ColorArrays.scaleColorBy256(this.highlightColor, n3);
        }
        else {
            color = this.highlightColor;
        }
        this.drawThickLine(graphics, this.highlightAlpha * this.scale2, this.bondTargets[n].data[0], this.bondTargets[n].data[1], this.bondTargets[n].data[2], this.curveNormals[n].data[0], this.curveNormals[n].data[1], this.curveNormals[n].data[2], this.selectable, color, true);
    }

    /**
     * Averages the pointColors of the given indices channel by channel with truncating integer
     * division, so reds 10 and 21 give 15. An empty index list returns black.
     */
    private Color averageColor(final int[] array) {
        final int length = array.length;
        if (length == 0) {
            return Color.black;
        }
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        for (int i = 0; i < length; ++i) {
            final int rgb = this.pointColors[array[i]].getRGB();
            n += (rgb >> 16 & 0xFF);
            n2 += (rgb >> 8 & 0xFF);
            n3 += (rgb & 0xFF);
        }
        final int n4 = n / length;
        final int n5 = n2 / length;
        final int n6 = n3 / length;
        return new Color(n4, n5, n6);
    }

    /**
     * Writes the mean of the indexed vectors into the first n components of pdVector. An empty
     * index array gives 0.0 / 0, which is NaN in Java.
     */
    public static void averageVectors(final PdVector pdVector, final int[] array, final PdVector[] array2, final int n) {
        final int length = array.length;
        for (int i = 0; i < n; ++i) {
            double n2 = 0.0;
            for (int j = 0; j < length; ++j) {
                n2 += array2[array[j]].data[i];
            }
            pdVector.setElement(i, n2 / length);
        }
    }

    /**
     * For every visible, smooth curve, draws a thick segment from bondTargets[n] to that curve's
     * edgeVerts entry. Flag 1 on the control point selects normalColor; otherwise a selected curve
     * uses its per-vertex colour instead of its stroke.
     */
    private void drawEdges(final Graphics graphics, final int n, final int n2, final int[] array, final int[] array2, final int[] array3, final int[] array4) {
        for (int i = 0; i < this.curveCount; ++i) {
            if (this.curveVisible[i] && this.curveSmooth[i]) {
                Color color;
                if (this.curveControlPoints[i][n].hasFlag(1)) {
                    color = this.normalColor;
                }
                else {
                    color = this.curveStroke[i];
                    if (this.curveSelected[i]) {
                        color = this.curveColors[i][n];
                    }
                }
                this.drawThickLine(graphics, this.curveAlphas[i] * this.scale2, this.bondTargets[n].data[0], this.bondTargets[n].data[1], this.bondTargets[n].data[2], this.edgeVerts[i][n].data[0], this.edgeVerts[i][n].data[1], this.edgeVerts[i][n].data[2], this.curveClosed[i], color, false);
            }
        }
    }

    // Draws the two barbs of an arrow head at the segment's end point.
    private void drawArrowHead(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final boolean b, final Color color) {
        // Only the x-y squared length is tested, so segments shorter than one pixel on screen get
        // no head.
        final double n8 = n5 - n2;
        final double n9 = n6 - n3;
        final double n10 = n7 - n4;
        final double n11 = n8 * n8 + n9 * n9;
        if (n11 < 1.0) {
            return;
        }
        // Barb length grows with line width and scale2, and is reduced by 0.8 of the added part
        // for lines wider than 3 when scale2 > 1.
        double n13 = n + 4.0 * this.scale2;
        if (n > 3 && this.scale2 > 1) {
            n13 = n + 4 * this.scale2 * 0.8;
        }
        double n14;
        if (b) {
            // Turns the direction vector into a barb offset. Since atan stays below pi/2, a barb
            // never exceeds n13. For example, n=1, scale2=1, b true and a segment (0,0) to (10,0)
            // give n13=5 and n11=100, so n14 = 10/pi/10 * atan(2), about 0.352.
            n14 = (n13 + n13) / Math.PI / Math.sqrt(n11) * Math.atan(n11 / 50.0 / ((double)this.scale2 * this.scale2));
        }
        else {
            n14 = (n13 + n13) / Math.PI / Math.sqrt(n11) * Math.atan(8.0);
        }
        final boolean flatShading = this.flatShading2;
        final boolean autoRescale = this.autoRescale;
        this.flatShading2 = false;
        this.autoRescale = false;
        // Each barb goes back along the segment and out to one side by the same offset. In the
        // example above, int(10 * 0.352) = 3 puts the barb ends at (7,-3) and (7,3).
        final int n15 = n5 + (int)(-(int)(n8 * n14) + (int)(n9 * n14));
        final int n16 = n6 + (int)(-(int)(n8 * n14) - (int)(n9 * n14));
        final int n17 = n7 - (int)(n10 * n14);
        this.drawSegment(graphics, n, n5, n6, n7, n15, n16, n17, color, color, n > 3 * this.scale2);
        this.drawSegment(graphics, n, n5, n6, n7, n5 + (int)(-(int)(n8 * n14) - (int)(n9 * n14)), n6 + (int)((int)(n8 * n14) - (int)(n9 * n14)), n17, color, color, n > 3 * this.scale2);
        this.autoRescale = autoRescale;
        this.flatShading2 = flatShading;
    }

    /**
     * Width n is scaled by depthScaleFactor of the start z when adaptiveSize is set; a negative
     * factor skips drawing but still restores the flags. The width then rounds half up, so 2.5
     * becomes 3.
     */
    private void drawThickLine(final Graphics graphics, final double n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final boolean b, final Color color, final boolean b2) {
        final boolean flatShading2 = this.flatShading2;
        final boolean autoRescale = this.autoRescale;
        this.flatShading2 = false;
        this.autoRescale = false;
        double n8 = n;
        if (this.adaptiveSize) {
            final float n9 = this.depthScaleFactor(n4);
            if (n9 < 0.0) {
                this.autoRescale = autoRescale;
                this.flatShading2 = flatShading2;
                return;
            }
            n8 *= n9;
        }
        final int n10 = (int)(n8 + 0.5);
        // Caps are requested only for widths above 3 * scale2, and never for arrowed lines when
        // thickLook is set.
        boolean b3 = n10 > 3 * this.scale2;
        if (this.thickLook && b) {
            b3 = false;
        }
        final int dashOffset = this.dashOffset;
        // dashOffset is scaled only for this segment and its arrow head, turning -30 steps into 90
        // with b2 or -90 without, and restored afterwards.
        if (b2) {
            this.dashOffset *= -3;
        }
        else {
            this.dashOffset *= 3;
        }
        this.drawSegment(graphics, n10, n2, n3, n4, n5, n6, n7, color, color, b3);
        if (b) {
            this.drawArrowHead(graphics, n10, n2, n3, n4, n5, n6, n7, true, color);
        }
        this.dashOffset = dashOffset;
        this.autoRescale = autoRescale;
        this.flatShading2 = flatShading2;
    }

    /**
     * A zero width or a null colour draws nothing. In zBuffer mode, widths below 2 become a plain
     * line and wider ones a quad or an untextured line, with optional sphere caps at both ends.
     * Otherwise the segment is drawn with AWT.
     */
    private void drawSegment(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, Color modulateColor, Color modulateColor2, final boolean b) {
        if (n == 0) {
            return;
        }
        if (modulateColor == null || modulateColor2 == null) {
            return;
        }
        if (this.zBuffer) {
            final int rgb = modulateColor.getRGB();
            final int rgb2 = modulateColor2.getRGB();
            int n8 = rgb;
            int n9 = rgb2;
            if (n < 2) {
                this.drawLine(n2, n3, n4, n5, n6, n7, n8, n9);
            }
            else {
                if (!this.thickLook) {
                    this.drawThickLine(n, n2, n3, n4, n5, n6, n7, n8, n9);
                }
                else {
                    // alphaLevel is forced to 0 only for the untextured line and restored right
                    // after it.
                    final int alphaLevel = this.alphaLevel;
                    this.alphaLevel = 0;
                    this.drawTubeLine(n, n2, n3, n4, n5, n6, n7, n8, n9);
                    this.alphaLevel = alphaLevel;
                }
                // Caps are skipped while autoRescale is on. With tinting, each cap colour comes
                // either from cornerIndices rows 0 and 1 or from the lighting channels.
                if (b && !this.autoRescale) {
                    final boolean reverseOrder = this.reverseOrder;
                    this.reverseOrder = false;
                    if (this.hasTint && !this.thickLook && this.cornerIndices != null) {
                        if (this.gradientPerFace) {
                            n8 = modulateRgb(rgb, this.cornerIndices[0]);
                            n9 = modulateRgb(rgb2, this.cornerIndices[1]);
                        }
                        else {
                            n8 = modulateRgbOffset(rgb, this.ambientChannels, this.diffuseChannels);
                            n9 = modulateRgbOffset(rgb2, this.ambientChannels, this.diffuseChannels);
                        }
                    }
                    final int clipOffset = this.clipOffset;
                    this.clipOffset = this.dashOffset;
                    // The cap radius is (1 + n) >> 1 because + binds tighter than >>, so width 6
                    // gives 3 and width 7 gives 4. clipOffset takes the current dashOffset only
                    // while the caps are drawn.
                    this.drawSphere(n2, n3, 1 + n >> 1, n8, n4);
                    this.drawSphere(n5, n6, 1 + n >> 1, n9, n7);
                    this.clipOffset = clipOffset;
                    this.reverseOrder = reverseOrder;
                }
            }
        }
        else {
            graphics.setColor(modulateColor);
            if (n < 2 || n == MeshPainter.lineSmoothLimit) {
                graphics.drawLine(n2, n3, n5, n6);
            }
            else {
                this.drawThickSegment(graphics, n, n2, n3, n5, n6, b);
            }
        }
    }

    /**
     * Tests flag 15 on the element's curveNormals entry and returns false when the array is
     * absent.
     */
    private boolean isFaceMarked(final int n) {
        if (this.curveNormals == null) {
            return false;
        }
        return this.curveNormals[n].hasFlag(15);
    }

    /**
     * Same test on bondEnds, also false when the array is absent.
     */
    private boolean isVertexMarked(final int n) {
        if (this.bondEnds == null) {
            return false;
        }
        return this.bondEnds[n].hasFlag(15);
    }

    // Ear-clipping triangulation of the polygon with the given x and y coordinates;
    // faceAreas links each remaining vertex to its successor.
    private int[][] computeTriangulation(final int[] array, final int[] array2, final int[] array3, final int n) {
        final int n2 = n;
        for (int i = 0; i < n2; ++i) {
            // Builds a circular successor list, so 5 vertices link 0→1→2→3→4→0. Removing an ear
            // only relinks its predecessor. faceAreas and faceWeights must hold at least n
            // entries.
            this.faceAreas[i] = (i + 1) % n2;
        }
        int n3 = -1;
        // n4 always holds the predecessor of the start vertex n5. Here it is n - 1 for start 0,
        // and after each cut it is the predecessor of the removed ear.
        int n4 = n2 - 1;
        int n5 = 0;
        int n6 = 0;
        if (this.lineWidths == null || this.lineWidths.length < n2) {
            this.lineWidths = PdVector.resizeArray(this.lineWidths, 2 * n2, 3);
        }
        // Each pass cuts one ear. n - 3 passes plus the final triangle give n - 2 triangles in
        // total.
        while (n6 < n2 - 3) {
            final int n7 = n2 - n6;
            for (int j = n5, k = 0; k < n7; ++k) {
                this.lineWidths[k].set(array[j], array2[j], 0.0);
                j = this.faceAreas[j];
            }
            // Angle weights for the remaining n7 points, copied in link order from n5 with z set
            // to 0, so faceWeights[l] belongs to the l-th vertex along the links.
            PdVector.polygonAngles(this.faceWeights, this.lineWidths, n7);
            double n8 = 0.0;
            int n9 = -1;
            int n10 = n5;
            for (int l = 0; l < n7; ++l) {
                // First choice is the largest-weight vertex that has a neighbour with weight below
                // 0.01. n3 records that vertex's predecessor for the cut.
                if ((this.faceWeights[(l - 1 + n7) % n7] < 0.01 || this.faceWeights[(l + 1) % n7] < 0.01) && this.faceWeights[l] > n8) {
                    n8 = this.faceWeights[l];
                    n9 = n10;
                    n3 = n4;
                }
                n4 = n10;
                n10 = this.faceAreas[n10];
            }
            double n11 = -1000.0;
            // Fallback picks the overall largest weight. After n7 steps the walk is back at n5
            // with n4 as its predecessor, so indices stay aligned. It fails only when no weight
            // exceeds -1000, and then the method returns null.
            if (n9 == -1) {
                for (int n12 = 0; n12 < n7; ++n12) {
                    if (this.faceWeights[n12] > n11) {
                        n11 = this.faceWeights[n12];
                        n9 = n10;
                        n3 = n4;
                    }
                    n4 = n10;
                    n10 = this.faceAreas[n10];
                }
            }
            if (n9 == -1) {
                return null;
            }
            // The triangle is predecessor, ear and successor. The predecessor is then linked past
            // the ear, and the next walk starts at the successor.
            this.triangleIndices[n6][0] = n3;
            this.triangleIndices[n6][1] = n9;
            this.triangleIndices[n6][2] = this.faceAreas[n9];
            this.faceAreas[n3] = this.faceAreas[n9];
            n4 = n3;
            n5 = this.faceAreas[n9];
            ++n6;
        }
        // The three vertices still linked form the last triangle, read by following the successor
        // links from n5.
        this.triangleIndices[n6][0] = n5;
        this.triangleIndices[n6][1] = this.faceAreas[n5];
        this.triangleIndices[n6][2] = this.faceAreas[this.faceAreas[n5]];
        return this.triangleIndices;
    }

    /**
     * Fills the first n2 corners of face n with fixed-point coordinates scaled by 2^20, so 0.5
     * becomes 524288. Vertex texCoords are used when transparent is set and per-corner
     * faceVertexNormals when antialias is set; with neither the method returns without writing.
     */
    private void fillProjectedCoords(final IntVector[] array, final int n, final int n2) {
        final int uvDimension = this.getUvDimension();
        PdVector pdVector = null;
        for (int i = 0; i < n2; ++i) {
            if (this.transparent) {
                pdVector = this.texCoords[this.faces[n].data[i]];
            }
            else if (this.antialias) {
                pdVector = this.faceVertexNormals[n][i];
            }
            else {
                return;
            }
            for (int j = 0; j < uvDimension; ++j) {
                array[i].data[j] = (int)(pdVector.data[j] * 1048576.0);
            }
        }
    }

	/*
	 * Paints one face of a surface mesh onto an AWT Graphics, either as four three-corner triangles
	 * (drawQuad) or as a whole polygon that is triangulated when it has more than six corners
	 * (drawPolygon). Both methods run the same pipeline. They reject faces by index and visibility,
	 * then either clip the corners against a box in transformed space, clip them through clipPolygon,
	 * or copy the already projected vertices. Next they fill per-corner lighting and color rows, fill
	 * the shape, and finally draw the face, outlines, edges, a label and edit markers. All per-corner
	 * data lives in shared instance scratch arrays sized through setCornerCapacity. Mode fields such as
	 * drawingPass, drawBorder2, drawingFilled and drawingShaded are set on the instance just before
	 * each drawing call, and hasTint and flatShading2 are changed only for a stretch and then
	 * restored.
	 */
/**
 * Both draw methods keep their working data in the fields below instead of locals, so only one
 * face can be painted at a time and each call overwrites what the previous face left.
 */

  public boolean dragged;
  public boolean ready;
  /**
   * Screen depth of each corner, taken from the third projected coordinate; it becomes the z
   * passed to drawMapped, the label depth and the source of cornerVectors' depth.
   */
  public int[] faceCounts;
  /**
   * When true, the direct (unclipped) path skips the whole face once any corner's z lies outside
   * [-depthLimit, depthLimit]. Nothing sets a limit, so it is off.
   */
  public boolean limitDepth = false;
  public int depthLimit = 0;
  public boolean isBackFacing = true;
  public boolean useDepthMask = false;
  public boolean checkBounds = false;

  /**
   * Draws one face as the four triangles held in triangleIndices: it gathers corner data, fills
   * the triangles, and then overlays the face, outlines, edges, label and markers.
   */
  private void drawQuad(Graphics graphics, int faceIndex) {
    // An out-of-range index draws nothing, and so does a face with no corners.
    if (faceIndex >= 0 && this.faceCount > faceIndex) {
      int count = this.faces[faceIndex].data.length;
      if (count == 0) {
        return;
      }
      // Scratch arrays must hold at least twice the corner count; for example, 4 corners with a
      // capacity of 6 grows the capacity to 8.
      if (2 * count > this.cornerCapacity) {
        this.setCornerCapacity(2 * count);
      }
      // Cheap screen-space rejection. Each corner is counted only in the first category it matches
      // (left, above, right, below), and the face is skipped only when every corner lands in the
      // same category.
      if (this.checkBounds) {
        int leftCount = 0;
        int rightCount = 0;
        int bottomCount = 0;
        int topCount = 0;
        int hiddenCount = 0;
        for (int i = 0; i < count; ++i) {
          int vertex = this.faces[faceIndex].data[i];
          int x = this.vertices[vertex].data[0];
          int y = this.vertices[vertex].data[1];
          int z = this.vertices[vertex].data[2];
          if (x < 0) {
            ++leftCount;
          } else if (y < 0) {
            ++topCount;
          } else if (x >= this.maxSize.width) {
            ++rightCount;
          } else if (y >= this.maxSize.height) {
            ++bottomCount;
          } else if (this.useDepthMask && this.zBuffer && !this.depthCueing && z - this.clipOffset < this.depthBuffer2[y][x]) {
            // vertices behind the depth buffer are not counted
          }
        }

        if (leftCount == count || topCount == count || rightCount == count || bottomCount == count || hiddenCount == count) {
          return;
        }
      }

      // A marked face is drawn only when visible is set.
      this.isBackFacing = this.isFaceMarked(faceIndex);
      if (!this.visible && this.isBackFacing) {
        return;
      }

      // Without face normals, antiAliased alone decides. Otherwise bit 1 of subdivisions enables
      // caching for unmarked faces and bit 2 for marked ones; for example, subdivisions 2 caches
      // only marked faces.
      if (this.faceNormals == null) {
        this.cacheFlag = this.antiAliased;
      } else {
        this.cacheFlag = this.antiAliased && (!this.isBackFacing && (this.subdivisions & 1) != 0 || this.isBackFacing && (this.subdivisions & 2) != 0);
      }

      // The face's flags 12, 11 and 1 matter only when animated and hasRingFlags are both set;
      // they go to every pickEdgeColor call, and flag 1 also makes the face fill even when enabled
      // is off.
      boolean hasFlag12 = this.animated && this.hasRingFlags && this.faces[faceIndex].hasFlag(12);
      boolean hasFlag11 = this.animated && this.hasRingFlags && this.faces[faceIndex].hasFlag(11);
      boolean filled = this.animated && this.hasRingFlags && this.faces[faceIndex].hasFlag(1);
      this.fillShape = filled;
      boolean hasAttribute = this.faces[faceIndex].getUrl() != null;

      // Reset per face so the later branches know whether box clipping already produced screen
      // coordinates.
      this.clipped = false;
      if (this.clipEnabled2 && this.clipToBox && this.clipBounds != null) {
        // Keeps room for the extra corners that clipping against up to three axis pairs can add.
        if (count > 2 * this.cornerCapacity / 3) {
          this.setCornerCapacity(2 * this.cornerCapacity);
        }
        for (int i = 0; i < count; ++i) {
          this.transformVertex(this.faceBounds[i], this.points[this.faces[faceIndex].data[i]],
                                this.rotation, this.sweepStart);
        }
        int outsideCount = 0;
        // An axis where every corner is below the minimum, or every corner above the maximum,
        // means the face lies wholly outside the box. For example, x values 5, 6 and 7 against a
        // maximum of 4 give aboveMax 3, which equals count, so the face is dropped. The 1e-10
        // margin keeps corners lying on a plane from counting as outside.
        for (int axis = 0; axis < 3; ++axis) {
          int belowMin = 0;
          int aboveMax = 0;
          for (int i = 0; i < count; ++i) {
            if (this.faceBounds[i].data[axis] < this.clipBounds[0].data[axis] - 1.0E-10D) {
              ++belowMin;
            }
            if (this.faceBounds[i].data[axis] > this.clipBounds[1].data[axis] + 1.0E-10D) {
              ++aboveMax;
            }
          }
          if (belowMin == count || aboveMax == count) {
            return;
          }
          outsideCount += belowMin + aboveMax;
        }
        // If no corner is outside, clipped stays false and the face takes the unclipped path below
        // as if no box were set.
        if (outsideCount != 0) {
          this.clipped = true;
          // Per-corner lighting. The vertex normal is used unless it is missing or drawBoundary
          // marks the vertex as culled; then the face normal is used, and last a freshly computed
          // one. Each six-entry row keeps ambientChannels in entries 0 to 2 and diffuseChannels in
          // entries 3 to 5, as they stand after the call.
          if (this.hasTint && this.gradientPerFace) {
            for (int i = 0; i < count; ++i) {
              int vertex = this.faces[faceIndex].data[i];
              if (this.normals != null && (!this.drawBoundary || !this.cullFlags[vertex])) {
                this.accumulateLighting(this.points[vertex], this.normals[vertex], this.lights);
              } else if (this.faceNormals != null) {
                this.accumulateLighting(this.points[vertex], this.faceNormals[faceIndex], this.lights);
              } else {
                this.computeFaceNormal(this.tempVertexB, faceIndex, count);
                this.accumulateLighting(this.points[vertex], this.tempVertexB, this.lights);
              }
              for (int channel = 0; channel < 3; channel++) {
                this.cornerIndices[i][channel] = this.ambientChannels[channel];
                this.cornerIndices[i][channel + 3] = this.diffuseChannels[channel];
              }
            }
          }
          // Per-corner colors are filled before clipping so that clipAgainstPlane can carry them
          // along with the positions it creates.
          if (this.flatShade) {
            for (int i = 0; i < count; ++i) {
              Color edgeColor = this.pickEdgeColor(faceIndex, i,
                                       hasFlag12, hasFlag11, filled, hasAttribute);
              splitChannels(this.edgeColors[i], edgeColor.getRGB(), 16);
            }
          }
          if (this.cacheFlag) {
            this.fillProjectedCoords(this.cornerVectors, faceIndex, count);
          }
          // Seeds the corner-to-vertex list that clipAgainstPlane rewrites together with the
          // positions.
          for (int i = 0; i < count; ++i) {
            this.faceFlags[i] = this.faces[faceIndex].data[i];
          }
          // An axis whose minimum exceeds its maximum is not clipped. If every axis is skipped,
          // clipped ends false and the face is handled again by the unclipped path.
          this.clipped = false;
          for (int axis = 0; axis < 3; axis++) {
            if (this.clipBounds[0].data[axis] > this.clipBounds[1].data[axis]) {
              continue;
            }
            this.clipped = true;
            count = this.clipPolygon(count, this.faceBounds, this.faceFlags, this.cornerVectors, this.edgeColors, this.cornerIndices, axis, (float)this.clipBounds[0].data[axis], (float)this.clipBounds[1].data[axis]);
          }
          // Clipped corners are projected with lightModel into the screen arrays; these replace
          // the vertex screen positions used on the other paths.
          for (int i = 0; i < count; i++) {
            this.projectVertex(this.tempVector, this.faceBounds[i], this.lightModel);
            this.screenX[i] = this.tempVector.data[0];
            this.screenY[i] = this.tempVector.data[1];
            this.faceCounts[i] = this.tempVector.data[2];
          }
          // Clipping can remove every corner, and then nothing is drawn.
          if (count == 0) {
            return;
          }
        }
      }
      if (!this.clipped) {
        // Depth clipping happens in screen space, so lighting and colors go into the separate rows
        // ambientTables and sampleIndices, and the cached vectors go into neighbourVectors.
        // clipPolygon receives both sets and returns the new corner count.
        if (this.clipEnabled2 && this.clipDepth) {
          if (this.hasTint && this.gradientPerFace) {
            for (int i = 0; i < count; i++) {
              int vertex = this.faces[faceIndex].data[i];
              if (this.normals != null && (!this.drawBoundary || !this.cullFlags[vertex])) {
                this.accumulateLighting(this.points[vertex], this.normals[vertex], this.lights);
              } else if (this.faceNormals != null) {
                this.accumulateLighting(this.points[vertex], this.faceNormals[faceIndex], this.lights);
              } else {
                this.computeFaceNormal(this.tempVertexB, faceIndex, count);
                this.accumulateLighting(this.points[vertex], this.tempVertexB, this.lights);
              }
              for (int channel = 0; channel < 3; channel++) {
                this.ambientTables[i][channel] = this.ambientChannels[channel];
                this.ambientTables[i][channel + 3] = this.diffuseChannels[channel];
              }
            }
          }
          // hasHighlightAlt also requests per-corner colors, but only on this path.
          if (this.flatShade || this.hasHighlightAlt) {
            for (int i = 0; i < count; i++) {
              Color edgeColor = this.pickEdgeColor(faceIndex, i,
                                         hasFlag12, hasFlag11, filled, hasAttribute);
              splitChannels(this.sampleIndices[i], edgeColor.getRGB(), 16);
            }
          }
          if (this.cacheFlag) {
            this.fillProjectedCoords(this.neighbourVectors, faceIndex, count);
          }
          this.clipped = false;
          count = this.clipPolygon(faceIndex, count, this.screenX, this.screenY, this.faceCounts, this.faceFlags, this.cornerVectors, this.neighbourVectors, this.edgeColors, this.sampleIndices, this.cornerIndices, this.ambientTables);
          if (count == 0) {
            return;
          }
        } else {
          // Direct path: screen positions come straight from the projected vertices with no
          // clipping.
          for (int i = 0; i < count; ++i) {
            int vertex = this.faces[faceIndex].data[i];
            this.screenX[i] = this.vertices[vertex].data[0];
            this.screenY[i] = this.vertices[vertex].data[1];
            this.faceCounts[i] = this.vertices[vertex].data[2];
            // Returning here leaves the face undrawn even if only one corner is outside the depth
            // limit.
            if (this.limitDepth && (this.faceCounts[i] > this.depthLimit || this.faceCounts[i] < -this.depthLimit)) {
              return;
            }
            this.faceFlags[i] = vertex;
          }
          if (this.hasTint && this.gradientPerFace) {
            for (int i = 0; i < count; ++i) {
              int vertex = this.faces[faceIndex].data[i];
              if (this.normals != null && (!this.drawBoundary || !this.cullFlags[vertex])) {
                this.accumulateLighting(this.points[vertex], this.normals[vertex], this.lights);
              } else if (this.faceNormals != null) {
                this.accumulateLighting(this.points[vertex], this.faceNormals[faceIndex], this.lights);
              } else {
                this.computeFaceNormal(this.tempVertexB, faceIndex, count);
                this.accumulateLighting(this.points[vertex], this.tempVertexB, this.lights);
              }
              for (int channel = 0; channel < 3; channel++) {
                this.cornerIndices[i][channel] = this.ambientChannels[channel];
                this.cornerIndices[i][channel + 3] = this.diffuseChannels[channel];
              }
            }
          }
          if (this.flatShade) {
            for (int i = 0; i < count; ++i) {
              int rgb = this.pickEdgeColor(faceIndex, i, hasFlag12, hasFlag11, filled, hasAttribute).getRGB();
              splitChannels(this.edgeColors[i], rgb, 16);
            }
          }
          if (this.cacheFlag) {
            this.fillProjectedCoords(this.cornerVectors, faceIndex, count);
          }
        }
      }
      if (this.cacheFlag) {
        for (int i = 0; i < count; ++i) {
          // Depth for the cached corner vectors is recomputed from the final screen z so that it
          // matches any clipping done above.
          this.cornerVectors[i].data[2] = (2 * this.depthScale + 8 * (this.faceCounts[i] - this.camera.minZ)) / 10;
        }
      }
      // Faces with six or more corners never take the border-in-fill route.
      int polygonLimit = 6;
      this.drawingPass = this.enabled || filled;
      this.drawBorder2 = (this.useShadow || this.castShadow && this.hasSelectedBonds) && count < polygonLimit;
      this.drawingFilled = false;
      this.drawingShaded = false;
      // Index -1 asks for one color for the whole face rather than for one corner.
      Color color = this.pickEdgeColor(faceIndex, -1, hasFlag12, hasFlag11, filled, hasAttribute);
      // With lighting not varying across the face, it is computed once at the first corner. In the
      // path without the z-buffer it is folded into the fill color right away; the z-buffer path
      // leaves the color unlit.
      if (this.hasTint && !this.gradientPerFace) {
        int vertex = this.faces[faceIndex].data[0];
        if (this.faceNormals != null) {
          this.accumulateLighting(this.points[vertex], this.faceNormals[faceIndex], this.lights);
        } else {
          this.computeFaceNormal(this.tempVertexB, faceIndex, count);
          this.accumulateLighting(this.points[vertex], this.tempVertexB, this.lights);
        }
        if (!this.zBuffer) {
          color = this.modulateColor(color, this.ambientChannels, this.diffuseChannels);
        }
      }
      int triangleCount = 4;
      int cornerCount = 3;
      // The three-corner arrays are allocated once and reused for every triangle of every face.
      if (this.depthBuffer == null) {
        this.depthBuffer = new int[cornerCount];
        this.ambientColors = new int[cornerCount];
        this.colorScratch = new int[cornerCount];
        this.faceColorMap = new int[cornerCount][];
      }

      if (this.enabled || filled) {
        // The border stays on only for an enabled face in z-buffer mode with shininess below 2 and
        // no custom paint; the second pass later covers exactly the cases this clears.
        if (!this.zBuffer || !(this.shininess < 2.0D) || !this.enabled || this.useCustomPaint) {
          this.drawBorder2 = false;
        }
        // the four triangles spanned by four corners
        if (this.getType() == 34) {
          // The table lists each of the four three-corner subsets of corners 0 to 3 once, so each
          // corner appears in three triangles. It is only rewritten in outline mode 34; otherwise
          // the rows already in triangleIndices are used.
          this.triangleIndices[0][0] = 0;
          this.triangleIndices[0][1] = 2;
          this.triangleIndices[0][2] = 1;
          this.triangleIndices[1][0] = 1;
          this.triangleIndices[1][1] = 2;
          this.triangleIndices[1][2] = 3;
          this.triangleIndices[2][0] = 2;
          this.triangleIndices[2][1] = 0;
          this.triangleIndices[2][2] = 3;
          this.triangleIndices[3][0] = 0;
          this.triangleIndices[3][1] = 1;
          this.triangleIndices[3][2] = 3;
        }
        // Each triangle's x, y and z, its color rows and, when needed, its lighting rows and
        // cached vectors are gathered into the three-corner arrays before drawing.
        for (int t = 0; t < triangleCount; ++t) {
          for (int c = 0; c < cornerCount; ++c) {
            this.depthBuffer[c] = this.screenX[this.triangleIndices[t][c]];
            this.ambientColors[c] = this.screenY[this.triangleIndices[t][c]];
            if (this.zBuffer) {
              this.colorScratch[c] = this.faceCounts[this.triangleIndices[t][c]];
              this.faceColorMap[c] = this.edgeColors[this.triangleIndices[t][c]];
              if (this.hasTint) {
                this.edgeDepths[c] = this.cornerIndices[this.triangleIndices[t][c]];
              }
              if (this.cacheFlag) {
                this.faceRefs[c] = this.cornerVectors[this.triangleIndices[t][c]];
              }
            }
          }
          if (this.zBuffer) {
            if (this.drawBorder2) {
              // The border color is fixed before drawMapped runs, while drawBorder2 is still set.
              this.fillColor2 = this.alphaMask | this.faceColor(faceIndex, -1, -1, -1, -1).getRGB();
            }
            int rgb = color.getRGB();
            drawMapped(this.depthBuffer, this.ambientColors, this.colorScratch, cornerCount, this.faceColorMap, rgb, this.edgeDepths, this.faceRefs);
          } else {
            // alpha2 is scaled to 0 to 255 by truncation, so 0.5 gives 127; each triangle scales
            // the face colour once.
            Color shown = color;
            if (this.autoRescale) {
              shown = ColorArrays.scaleColorBy256(color, (int)(255.0F * this.alpha2));
            }
            graphics.setColor(shown);
            graphics.fillPolygon(this.depthBuffer, this.ambientColors, cornerCount);
          }
        }
      }
      // Mode fields for the overlay stage, set before drawFace reads the instance.
      this.drawingPass = true;
      this.drawBorder2 = false;
      this.drawingFilled = true;
      // hasTint is cleared for drawFace and drawOutlines when thickLook is set, and restored
      // before drawEdges.
      boolean savedTint = this.hasTint;
      if (this.thickLook) {
        this.hasTint = false;
      }
      this.drawingShaded = !this.enabled && this.autoRescale;
      if (this.useShadow || this.castShadow && this.hasSelectedBonds) {
        // The complement of the test that kept drawBorder2 set during the fill, plus two
        // overrides: adaptiveSize, or thickLook with shininess above 1. So the face outline
        // is drawn here whenever the fill did not already draw it.
        if (this.adaptiveSize || this.thickLook && this.shininess > 1.0D || !this.zBuffer || !(this.shininess < 2.0D) || count >= polygonLimit || !this.enabled || this.useCustomPaint) {
          boolean savedFlatShading = this.flatShading2;
          // flatShading2 is changed only for these drawFace calls and then put back.
          this.flatShading2 = this.selected && this.receiveShadow;
          for (int t = 0; t < triangleCount; ++t) {
            for (int c = 0; c < cornerCount; ++c) {
              this.depthBuffer[c] = this.screenX[this.triangleIndices[t][c]];
              this.ambientColors[c] = this.screenY[this.triangleIndices[t][c]];
              if (this.zBuffer) {
                this.colorScratch[c] = this.faceCounts[this.triangleIndices[t][c]];
                this.faceColorMap[c] = this.edgeColors[this.triangleIndices[t][c]];
                if (this.hasTint) {
                  this.edgeDepths[c] = this.cornerIndices[this.triangleIndices[t][c]];
                }
                if (this.cacheFlag) {
                  this.faceRefs[c] = this.cornerVectors[this.triangleIndices[t][c]];
                }
              }
            }
            // Each triangle is passed with its lighting rows from edgeDepths, not the face-wide
            // cornerIndices.
            this.drawFace(graphics, faceIndex, cornerCount, this.depthBuffer, this.ambientColors, this.colorScratch, this.faceColorMap, this.edgeDepths);
          }
          this.flatShading2 = savedFlatShading;
        }
      } else if (this.useCustomPaint) {
        // Custom paint without shadow flags draws the whole polygon once instead of triangle by
        // triangle.
        this.drawFace(graphics, faceIndex, count, this.screenX, this.screenY, this.faceCounts, this.edgeColors, this.cornerIndices);
      }

      // Skipped for clipped faces when hasSampleData is set.
      if (this.outlineOn && (!this.hasSampleData || !this.clipped)) {
        this.drawOutlines(graphics, faceIndex, count, this.screenX, this.screenY, this.faceCounts);
      }
      this.hasTint = savedTint;
      // Edges use the corner-to-vertex list faceFlags, which clipping may have rewritten.
      if (!this.ready && (this.closedCurve || this.normalsFlipped && this.dragged || this.wireframe || this.clipEnabled || this.drawOutline)) {
        this.drawEdges(graphics, faceIndex, count, this.faceFlags);
      }
      // The label is placed at the integer mean of the corners with their deepest z. For example,
      // corners (0,0), (10,0), (10,10) and (0,10) give (20/4, 20/4) = (5,5).
      if ((this.flatShading || this.doubleSided) && (this.enabled || this.animated && this.hasRingFlags)) {
        int sumX = 0;
        int sumY = 0;
        int maxDepth = Integer.MIN_VALUE;
        for (int i = count - 1; i >= 0; --i) {
          sumX += this.screenX[i];
          sumY += this.screenY[i];
          if (maxDepth < this.faceCounts[i]) {
            maxDepth = this.faceCounts[i];
          }
        }
        String label;
        label = this.faces[faceIndex].getName();
        // With smoothShading, faces without a label are labelled by their index.
        if (label == null && this.smoothShading) {
          label = String.valueOf(faceIndex);
        }
        if (label != null) {
          this.drawLabel(graphics, label, sumX / count, sumY / count, maxDepth, 0, 3);
        }
      }
      if (this.editable) {
        drawOutline(graphics, faceIndex, count, this.screenX, this.screenY, this.faceCounts);
      }
      if (this.drawOutline) {
        drawEdges(graphics, faceIndex, count, this.screenX, this.screenY, this.faceCounts, this.faceFlags);
      }
    }
  }

  /**
   * Draws one face as a single polygon with the same gathering, clipping and lighting steps as
   * drawQuad; it fills through drawMapped or fillPolygon and triangulates only when the polygon
   * has more than six corners.
   */
  private void drawPolygon(Graphics graphics, int faceIndex) {
    if (faceIndex < 0 || this.faceCount <= faceIndex) {
      return;
    }
    int count = this.faces[faceIndex].data.length;

    if (count == 0) {
      return;
    }
    // Same capacity rule as in drawQuad, but this method has no screen-space rejection before the
    // visibility test.
    if (2 * count > this.cornerCapacity) {
      this.setCornerCapacity(2 * count);
    }

    this.isBackFacing = this.isFaceMarked(faceIndex);
    if (!this.visible && this.isBackFacing) {
      return;
    }

    if (this.faceNormals == null) {
      this.cacheFlag = this.antiAliased;
    } else {
      this.cacheFlag = this.antiAliased && (!this.isBackFacing && (this.subdivisions & 1) != 0 || this.isBackFacing && (this.subdivisions & 2) != 0);
    }

    boolean hasFlag12 = this.animated && this.hasRingFlags && this.faces[faceIndex].hasFlag(12);
    boolean hasFlag11 = this.animated && this.hasRingFlags && this.faces[faceIndex].hasFlag(11);
    boolean filled = this.animated && this.hasRingFlags && this.faces[faceIndex].hasFlag(1);
    this.fillShape = filled;
    boolean hasAttribute = this.faces[faceIndex].getUrl() != null;

    this.clipped = false;
    // Box clipping as in drawQuad: the whole face is dropped if all corners lie beyond one side of
    // any axis, and clipped only if some corner lies outside.
    if (this.clipEnabled2 && this.clipToBox && this.clipBounds != null) {
      if (count > 2 * this.cornerCapacity / 3) {
        this.setCornerCapacity(2 * this.cornerCapacity);
      }
      for (int i = 0; i < count; ++i) {
        this.transformVertex(this.faceBounds[i], this.points[this.faces[faceIndex].data[i]],
                              this.rotation, this.sweepStart);
      }
      int outsideCount = 0;
      for (int axis = 0; axis < 3; ++axis) {
        int belowMin = 0;
        int aboveMax = 0;
        for (int i = 0; i < count; ++i) {
          if (this.faceBounds[i].data[axis] < this.clipBounds[0].data[axis] - 1.0E-10D) {
            ++belowMin;
          }
          if (this.faceBounds[i].data[axis] > this.clipBounds[1].data[axis] + 1.0E-10D) {
            ++aboveMax;
          }
        }
        if (belowMin == count || aboveMax == count) {
          return;
        }
        outsideCount += belowMin + aboveMax;
      }
      if (outsideCount != 0) {
        this.clipped = true;
        if (this.hasTint && this.gradientPerFace) {
          for (int i = 0; i < count; ++i) {
            int vertex = this.faces[faceIndex].data[i];
            if (this.normals != null && (!this.drawBoundary || !this.cullFlags[vertex])) {
              this.accumulateLighting(this.points[vertex], this.normals[vertex], this.lights);
            } else if (this.faceNormals != null) {
              this.accumulateLighting(this.points[vertex], this.faceNormals[faceIndex], this.lights);
            } else {
              this.computeFaceNormal(this.tempVertexB, faceIndex, count);
              this.accumulateLighting(this.points[vertex], this.tempVertexB, this.lights);
            }
            for (int channel = 0; channel < 3; channel++) {
              this.cornerIndices[i][channel] = this.ambientChannels[channel];
              this.cornerIndices[i][channel + 3] = this.diffuseChannels[channel];
            }
          }
        }
        if (this.flatShade) {
          for (int i = 0; i < count; ++i) {
            Color edgeColor = this.pickEdgeColor(faceIndex, i,
                                     hasFlag12, hasFlag11, filled, hasAttribute);
            splitChannels(this.edgeColors[i], edgeColor.getRGB(), 16);
          }
        }
        if (this.cacheFlag) {
          this.fillProjectedCoords(this.cornerVectors, faceIndex, count);
        }
        for (int i = 0; i < count; ++i) {
          this.faceFlags[i] = this.faces[faceIndex].data[i];
        }
        this.clipped = false;
        for (int axis = 0; axis < 3; axis++) {
          if (this.clipBounds[0].data[axis] > this.clipBounds[1].data[axis]) {
            continue;
          }
          this.clipped = true;
          count = this.clipPolygon(count, this.faceBounds, this.faceFlags, this.cornerVectors, this.edgeColors, this.cornerIndices, axis, (float)this.clipBounds[0].data[axis], (float)this.clipBounds[1].data[axis]);
        }
        for (int i = 0; i < count; i++) {
          this.projectVertex(this.tempVector, this.faceBounds[i], this.lightModel);
          this.screenX[i] = this.tempVector.data[0];
          this.screenY[i] = this.tempVector.data[1];
          this.faceCounts[i] = this.tempVector.data[2];
        }
        if (count == 0) {
          return;
        }
      }
    }
    // Not clipped by the box: clip in screen space through clipPolygon, or copy the projected
    // vertices directly and apply the depth limit.
    if (!this.clipped) {
      if (this.clipEnabled2 && this.clipDepth) {
        if (this.hasTint && this.gradientPerFace) {
          for (int i = 0; i < count; i++) {
            int vertex = this.faces[faceIndex].data[i];
            if (this.normals != null && (!this.drawBoundary || !this.cullFlags[vertex])) {
              this.accumulateLighting(this.points[vertex], this.normals[vertex], this.lights);
            } else if (this.faceNormals != null) {
              this.accumulateLighting(this.points[vertex], this.faceNormals[faceIndex], this.lights);
            } else {
              this.computeFaceNormal(this.tempVertexB, faceIndex, count);
              this.accumulateLighting(this.points[vertex], this.tempVertexB, this.lights);
            }
            for (int channel = 0; channel < 3; channel++) {
              this.ambientTables[i][channel] = this.ambientChannels[channel];
              this.ambientTables[i][channel + 3] = this.diffuseChannels[channel];
            }
          }
        }
        if (this.flatShade || this.hasHighlightAlt) {
          for (int i = 0; i < count; i++) {
            Color edgeColor = this.pickEdgeColor(faceIndex, i,
                                       hasFlag12, hasFlag11, filled, hasAttribute);
            splitChannels(this.sampleIndices[i], edgeColor.getRGB(), 16);
          }
        }
        if (this.cacheFlag) {
          this.fillProjectedCoords(this.neighbourVectors, faceIndex, count);
        }

        this.clipped = false;
        count = this.clipPolygon(faceIndex, count, this.screenX, this.screenY, this.faceCounts, this.faceFlags, this.cornerVectors, this.neighbourVectors, this.edgeColors, this.sampleIndices, this.cornerIndices, this.ambientTables);
        if (count == 0) {
          return;
        }
      } else {
        for (int i = 0; i < count; ++i) {
          int vertex = this.faces[faceIndex].data[i];
          this.screenX[i] = this.vertices[vertex].data[0];
          this.screenY[i] = this.vertices[vertex].data[1];
          this.faceCounts[i] = this.vertices[vertex].data[2];
          if (this.limitDepth && (this.faceCounts[i] > this.depthLimit || this.faceCounts[i] < -this.depthLimit)) {
            return;
          }
          this.faceFlags[i] = vertex;
        }
        if (this.hasTint && this.gradientPerFace) {
          for (int i = 0; i < count; ++i) {
            int vertex = this.faces[faceIndex].data[i];
            if (this.normals != null && (!this.drawBoundary || !this.cullFlags[vertex])) {
              this.accumulateLighting(this.points[vertex], this.normals[vertex], this.lights);
            } else if (this.faceNormals != null) {
              this.accumulateLighting(this.points[vertex], this.faceNormals[faceIndex], this.lights);
            } else {
              this.computeFaceNormal(this.tempVertexB, faceIndex, count);
              this.accumulateLighting(this.points[vertex], this.tempVertexB, this.lights);
            }
            for (int channel = 0; channel < 3; channel++) {
              this.cornerIndices[i][channel] = this.ambientChannels[channel];
              this.cornerIndices[i][channel + 3] = this.diffuseChannels[channel];
            }
          }
        }
        if (this.flatShade) {
          for (int i = 0; i < count; ++i) {
            int rgb = this.pickEdgeColor(faceIndex, i, hasFlag12, hasFlag11, filled, hasAttribute).getRGB();
            splitChannels(this.edgeColors[i], rgb, 16);
          }
        }
        if (this.cacheFlag) {
          this.fillProjectedCoords(this.cornerVectors, faceIndex, count);
        }
      }
    }
    // Depth of the cached corner vectors follows the final screen z, as in drawQuad.
    if (this.cacheFlag) {
      for (int i = 0; i < count; ++i) {
        this.cornerVectors[i].data[2] = (2 * this.depthScale + 8 * (this.faceCounts[i] - this.camera.minZ)) / 10;
      }
    }
    int polygonLimit = 6;
    this.drawingPass = this.enabled || filled;
    this.drawBorder2 = (this.useShadow || this.castShadow && this.hasSelectedBonds) && count < polygonLimit;
    this.drawingFilled = false;
    this.drawingShaded = false;
    Color color = this.pickEdgeColor(faceIndex, -1, hasFlag12, hasFlag11, filled, hasAttribute);
    if (this.hasTint && !this.gradientPerFace) {
      int vertex = this.faces[faceIndex].data[0];
      if (this.faceNormals != null) {
        this.accumulateLighting(this.points[vertex], this.faceNormals[faceIndex], this.lights);
      } else {
        this.computeFaceNormal(this.tempVertexB, faceIndex, count);
        this.accumulateLighting(this.points[vertex], this.tempVertexB, this.lights);
      }
      if (!this.zBuffer) {
        color = this.modulateColor(color, this.ambientChannels, this.diffuseChannels);
      }
    }

    // Fill pass; the border flag is cleared under the same conditions as in drawQuad.
    if (this.enabled || filled) {
      if (!this.zBuffer || !(this.shininess < 2.0D) || !this.enabled || this.useCustomPaint) {
        this.drawBorder2 = false;
      }
      if (this.zBuffer) {
        if (this.drawBorder2) {
          this.fillColor2 = this.alphaMask | this.faceColor(faceIndex, -1, -1, -1, -1).getRGB();
        }
        int rgb = color.getRGB();
        // larger polygons are split into triangles
        if (count > polygonLimit) {
          // The three-corner arrays are needed only for triangulated faces, so they are allocated
          // here on first use.
          if (this.depthBuffer == null) {
            this.depthBuffer = new int[3];
            this.ambientColors = new int[3];
            this.colorScratch = new int[3];
            this.faceColorMap = new int[3][];
          }
          // Triangulation uses the screen positions and depth of the current corners. A null
          // result ends the whole call, so outlines, labels and markers are also skipped for that
          // face.
          this.triangleIndices = computeTriangulation(this.screenX, this.screenY, this.faceCounts, count);
          if (this.triangleIndices == null) {
            return;
          }
          // A polygon with count corners yields count - 2 triangles; for example, 8 corners give 6
          // triangles.
          for (int t = 0; t < count - 2; ++t) {
            for (int c = 0; c < 3; ++c) {
              this.depthBuffer[c] = this.screenX[this.triangleIndices[t][c]];
              this.ambientColors[c] = this.screenY[this.triangleIndices[t][c]];
              this.colorScratch[c] = this.faceCounts[this.triangleIndices[t][c]];
              this.faceColorMap[c] = this.edgeColors[this.triangleIndices[t][c]];
              if (this.hasTint) {
                this.edgeDepths[c] = this.cornerIndices[this.triangleIndices[t][c]];
              }
              if (this.cacheFlag) {
                this.faceRefs[c] = this.cornerVectors[this.triangleIndices[t][c]];
              }
            }
            drawMapped(this.depthBuffer, this.ambientColors, this.colorScratch, 3, this.faceColorMap, rgb, this.edgeDepths, this.faceRefs);
          }
        } else {
          // Up to six corners go to drawMapped in one call, with the face-wide per-corner rows.
          drawMapped(this.screenX, this.screenY, this.faceCounts, count, this.edgeColors, rgb, this.cornerIndices, this.cornerVectors);
        }
      } else {
        // Fill without the z-buffer uses AWT fillPolygon with one color, optionally alpha-scaled as in
        // drawQuad.
        if (this.autoRescale) {
          color = ColorArrays.scaleColorBy256(color, (int)(255.0F * this.alpha2));
        }
        graphics.setColor(color);
        graphics.fillPolygon(this.screenX, this.screenY, count);
      }
    }
    this.drawingPass = true;
    this.drawBorder2 = false;
    this.drawingFilled = true;
    boolean savedTint = this.hasTint;
    if (this.thickLook) {
      this.hasTint = false;
    }
    this.drawingShaded = !this.enabled && this.autoRescale;
    if (this.useShadow || this.castShadow && this.hasSelectedBonds) {
      // Same complement-plus-overrides test as drawQuad, but the face is passed whole in a single
      // drawFace call.
      if (this.adaptiveSize || this.thickLook && this.shininess > 1.0D || !this.zBuffer || !(this.shininess < 2.0D) || count >= polygonLimit || !this.enabled || this.useCustomPaint) {
        boolean savedFlatShading = this.flatShading2;
        this.flatShading2 = this.selected && this.receiveShadow;
        drawFace(graphics, faceIndex, count, this.screenX, this.screenY, this.faceCounts, this.edgeColors, this.cornerIndices);
        this.flatShading2 = savedFlatShading;
      }
    } else if (this.useCustomPaint) {
      this.drawFace(graphics, faceIndex, count, this.screenX, this.screenY, this.faceCounts, this.edgeColors, this.cornerIndices);
    }
    // Outline, edge, label and marker steps match drawQuad and use the final corner count after
    // clipping.
    if (this.outlineOn && (!this.hasSampleData || !this.clipped)) {
      drawOutlines(graphics, faceIndex, count, this.screenX, this.screenY, this.faceCounts);
    }
    this.hasTint = savedTint;
    if (!this.ready && (this.closedCurve || this.normalsFlipped && this.dragged || this.wireframe || this.clipEnabled || this.drawOutline)) {
      this.drawEdges(graphics, faceIndex, count, this.faceFlags);
    }
    if ((this.flatShading || this.doubleSided) && (this.enabled || this.animated && this.hasRingFlags)) {
      int sumX = 0;
      int sumY = 0;
      int maxDepth = Integer.MIN_VALUE;
      for (int i = count - 1; i >= 0; --i) {
        sumX += this.screenX[i];
        sumY += this.screenY[i];
        if (maxDepth < this.faceCounts[i]) {
          maxDepth = this.faceCounts[i];
        }
      }
      String label = this.faces[faceIndex].getName();
      if (label == null && this.smoothShading) {
        label = String.valueOf(faceIndex);
      }
      if (label != null) {
        // Label position is the integer mean of the screen corners, and the label depth is the
        // largest corner z.
        drawLabel(graphics, label, sumX / count, sumY / count, maxDepth, 0, 3);
      }
    }
    if (this.editable) {
      this.drawOutline(graphics, faceIndex, count, this.screenX, this.screenY, this.faceCounts);
    }
    if (this.drawOutline) {
      this.drawEdges(graphics, faceIndex, count, this.screenX, this.screenY, this.faceCounts, this.faceFlags);
    }
  }

	/*
	 * Draws polygon edges, edge labels and filled discs, either through a Graphics or into an int
	 * frame buffer with a parallel depth buffer. drawSegment finds a segment's polygon and start point
	 * through segmentPolygons and ghostSet. It rejects the segment by screen bounds or depth, clips it
	 * to clipBounds or by depth, and then uses computeLineWidth and pickFaceColor before calling
	 * drawThickLine, drawArrowHead, drawLabel and drawAtom. When zBuffer is set, drawLabel draws text
	 * into an offscreen image, grabs its pixels and merges them into frameBuffer with depth tests.
	 * drawSphere fills discs span by span through drawRow, which reads the originX and originY values
	 * that drawSphere sets just before it, plus a shadowMap that is built on first use.
	 */
/**
    Draws polygon segments, segment labels and shaded spheres,
    optionally into a depth buffered frame buffer.
 */



  public boolean lineShading;
  public boolean needsLighting;
  public boolean extraPass;
  public boolean finalPass;
  public PdVector edgeA;
  public PdVector edgeB;

  //----------------------------------------------------------------------------
  private void computeFaceNormal(PdVector normal, int element, int vertexCount) {
    // Falls back to +z when the dimension is not 2 or 3, or when fewer than three vertices exist
    // to span a plane.
    if((dimension != 2 && dimension != 3) || vertexCount <= 2) {
      normal.set(0.0, 0.0, 1.0);
      return;
    }
    // The edge vectors are reused between calls and reallocated only when the dimension changes.
    if(edgeA == null || edgeA.size() != dimension) {
      edgeA = new PdVector(dimension);
      edgeB = new PdVector(dimension);
    }
    PdVector origin = points[faces[element].data[0]];
    PdVector second = points[faces[element].data[1]];
    edgeA.setDifference(second, origin);
    PdVector third = points[faces[element].data[2]];
    edgeB.setDifference(third, origin);
    // The normal is (p1 - p0) x (p2 - p0) over the element's first three vertices, so their
    // winding sets its sign.
    normal.setCrossProduct(edgeA, edgeB);
    normal.normalize();
  }

  //----------------------------------------------------------------------------
  private double computeLineWidth(int poly, boolean selected, boolean outline, boolean frontSelected, boolean textured) {

    // Starts from gridSpacing, scaled per polygon by faceCentroid when hasFaceNormals is set.
    double scaled2 = gridSpacing;
    if(hasFaceNormals)
      scaled2 *= faceCentroid.getElement(poly);

    // Each highlight adds a fixed number of pixels, and a base below 1 jumps to a fixed minimum;
    // e.g. base 0.5 selected gives 3, base 2 selected gives 6, and base 2 with only frontSelected
    // gives 4.
    if(!adaptiveSize) {
      if(selected || outline) { 
        scaled2 = (scaled2 < 1) ? 3: (scaled2+4);
      } else if(textured && frontSelected) {
        scaled2 = (scaled2 < 1) ? 2: (scaled2+3);
      } else if(frontSelected || textured) {
        scaled2 = (scaled2 < 1) ? 1: (scaled2+2);
      }
    } else {
      // With adaptiveSize the highlights scale the base instead, e.g. base 2 selected gives 2.8.
      if(selected || outline) scaled2 *= 1.4;
      else if(textured && frontSelected) scaled2 *= 1.3;
      else if(frontSelected || textured) scaled2 *= 1.2;
    }
    // Converts to display pixels, e.g. 6 at scale2 2 gives 12.
    return scaled2*scale2;
  }

  //----------------------------------------------------------------------------
  private void drawSegment(Graphics graphics, int segmentId) {

    // segStart is the segment's offset inside its polygon; e.g. segment id 7 in a polygon whose
    // first segment id is 5 gives segStart 2, which joins polygon points 2 and 3.
    int poly = segmentPolygons.get(segmentId);
    int segStart = segmentId - ghostSet.get(segmentId);
    int pointCount;

    // A polygon index equal to polygonCount marks a segment with nothing to draw.
    if(poly == polygonCount)return;

    boolean firstPoint = (segStart == 0);
    // The last segment of an n-point polygon starts at n-2, so its second end is the polygon's
    // final point.
    boolean lastPoint = (segStart == (polygons[poly].size() - 2));

    pointCount = 2;

    // Quick rejection, used when every end is off the same screen side or, with the depth mask
    // active, every end lies behind the depth buffer by more than clipOffset. The else-if chain
    // counts each end under only the first test it fails.
    if(checkBounds) {
      int offLeft=0, offTop=0;
      int offRight=0, offBottom=0;
      int covered=0;

      for(int i=0; i < pointCount; i++) {
        int index = polygons[poly].data[segStart + i];
        int x = vertices[index].data[0];
        int y = vertices[index].data[1];
        int depth = vertices[index].data[2];
        if(x < 0) offLeft++;
        else if(y < 0) offTop++;
        else if(x >= maxSize.width) offRight++;
        else if(y >= maxSize.height) offBottom++;
        else if(useDepthMask)
          if(zBuffer && !depthCueing)
            if((depth-clipOffset) < depthBuffer2[y][x])
              covered++;
      }
      if((offLeft==pointCount)||(offTop==pointCount)||
        (offRight==pointCount)||(offBottom==pointCount)|| (covered==pointCount))
        return;
    }

    int positionN = 0, pointN;
    clipped = false;
    // Box clipping runs in transformed space; it returns early once the outside counts equal the
    // end count, and a non-zero positionN means at least one end crosses some box face.
    if(clipEnabled2 && clipToBox) {
      if(clipBounds != null) {  // clipping box
        for(int i=0; i < pointCount; i++)
          transformVertex(faceBounds[i], points[polygons[poly].data[segStart+i]], rotation, sweepStart);

        for(int dim =0; dim < 3; dim++) {
          int leftCount = 0;
          int rightCount = 0;
          for(int i =0; i < pointCount; i++) {
            if(faceBounds[i].data[dim] < (clipBounds[0].data[dim] - 1e-10)) leftCount++;
            if(faceBounds[i].data[dim] > (clipBounds[1].data[dim] + 1e-10)) rightCount++;
          }
          if((leftCount == pointCount)||(rightCount == pointCount))
            return;

          positionN += leftCount + rightCount;
        }
        clipped = false;
        if((positionN) != 0) {
          // The interval starts as the whole segment; computeClipInterval narrows it one dimension
          // at a time, and an empty result (start above 1 or end below 0) drops the segment.
          weights[0] = 0.0;
          weights[1] = 1.0;
          for(int dim=0; dim < 3; dim++) {
            if(clipBounds[0].data[dim] > clipBounds[1].data[dim]) continue;
            computeClipInterval(faceBounds, weights, dim, clipBounds[0].data[dim], clipBounds[1].data[dim]);
            if((weights[0] > 1)||(weights[1] < 0))
              return; // segment lies outside the clipping box
          }
          clipped = true;
          for(pointN =0; pointN < pointCount; pointN++) {
            // A moved end is re-interpolated as (1-w)*p0 + w*p1 and projected again through
            // lightModel; e.g. weights [0, 0.5] keep end 0 from vertices and recompute end 1 at
            // the midpoint.
            if(weights[pointN] != pointN) {
              scratchVectorA.setLinearCombination(1.0-weights[pointN],
                  faceBounds[0], weights[pointN], faceBounds[1]);

              projectVertex(tempVector, scratchVectorA, lightModel);
              screenX[pointN] = tempVector.data[0];
              screenY[pointN] = tempVector.data[1];
              faceCounts[pointN] = tempVector.data[2];
            } else {
              int index = polygons[poly].data[segStart+pointN];
              screenX[pointN] = vertices[index].data[0];
              screenY[pointN] = vertices[index].data[1];
              faceCounts[pointN] = vertices[index].data[2];
            }
            // Keeps the original point index even when the end was moved, so the end atom is still
            // drawn.
            faceFlags[pointN] = polygons[poly].data[segStart+pointN];
          }
        }
      }
    }

    // DEPTH CLIPPING
    if(!clipped) {
      // clipSegment fills the scratch arrays and returns how many ends remain, and 0 means nothing
      // is visible.
      if(clipEnabled2 && clipDepth) {
        clipped = false;
        pointCount = clipSegment(poly, segStart, screenX, screenY, faceCounts, faceFlags);
        if(pointCount == 0) return;
      } else {
        for(int i =0; i < pointCount; i++) {
          int index = polygons[poly].data[segStart + i];
          screenX[i] = vertices[index].data[0];
          screenY[i] = vertices[index].data[1];
          faceCounts[i] = vertices[index].data[2];
          // With clipping on, one end deeper than blendMode is enough to discard the whole
          // segment.
          if(clipping && faceCounts[i] > blendMode)
            return;
          faceFlags[i] = index;
        }
      }
    }

    // End atoms are drawn only before ready is set, and only when one of these modes asks for
    // them.
    boolean drawEndPoints = (!ready && 
        (closedCurve ||
            (normalsFlipped && dragged)
            || clipEnabled || drawOutline));

    double length; 
    // Highlight flags 12, 11 and 1 count only when renderFaces and hasSecondarySelection are both
    // on.
    boolean selected = renderFaces 
    && hasSecondarySelection 
    && polygons[poly].hasFlag(12);

    boolean outline = renderFaces
    && hasSecondarySelection 
    && polygons[poly].hasFlag(11);

    boolean frontSelected = renderFaces 
      && hasSecondarySelection 
      && polygons[poly].hasFlag(1);

    boolean textured = (polygons[poly].getUrl() != null); 

    // When no special case holds, the segment draws no line or label, and at most its end atoms.
    boolean specialDraw =  (closedSurface || selected || outline || frontSelected || textured);

    // Breaking out of this block on a negative depth factor skips the line and label but still
    // reaches the end atoms.
    segmentBody:
    if(specialDraw) {
      double width = computeLineWidth(poly, selected, outline, frontSelected, textured); 
      if(adaptiveSize)  {
        int index = polygons[poly].data[segStart];
        // The width is scaled by the depth factor of the first end only.
        float factor = depthScaleFactor(vertices[index].data[2]);
        if(factor < 0)
          break segmentBody; 
        width *= factor;
      }

      double width2 = 2*width;
      // Rounded line width and doubled halo width; a positive width that rounds to 0 is raised to
      // 1, e.g. width 0.3 gives sizeX 1 and offsetX 1.
      int sizeX = (int)( width +.5) ;
      int offsetX = (int)( width2 +.5) ;
      if((sizeX == 0) &&(width > 0.0f)) sizeX = 1 ;
      if((offsetX == 0) &&(width > 0.0f)) offsetX = 1 ;

      Color faceColor = pickFaceColor(poly, segStart, selected, outline, frontSelected, textured);
      Color outlineColor = faceColor;

      // Tinting lights the colour at the first end's point and normal.
      if(hasTint && !needsLighting && normals != null) {
        int idx = polygons[poly].data[segStart];
        accumulateLighting(points[idx], normals[idx], lights);
        faceColor = modulateColor(faceColor, ambientChannels, 
            diffuseChannels );
      }

      if(sizeX <= 0) ; // no line to draw
      else {
        // This tests the inherited field this.selected, not the local highlight flag. Corner 0
        // fills rows 0 and 3 and corner 1 fills rows 1 and 2, and the second corner's colour
        // becomes the outline colour.
        if(this.selected) {
          // per corner colors for shaded lines
          for(int i = 0; i < pointCount; i++) {
            Color cornerColor = pickFaceColor(poly, segStart+i,
                selected, outline, frontSelected, textured);
            int rgb = cornerColor.getRGB();
            if(i == 1) outlineColor = cornerColor;
            splitChannels(edgeColors[i], rgb, 16);
            edgeColors[3-i][0] = edgeColors[i][0];
            edgeColors[3-i][1] = edgeColors[i][1];
            edgeColors[3-i][2] = edgeColors[i][2];
          }
        }
        // The halo is drawn first, at least 4*scale2 wide and with both depths offset by 30 from
        // the main line. hasTint, thickLook and this.selected are saved and restored around
        // it, and drawingShaded is set back to true afterwards.
        if(edgeAura) {
          // wider halo behind the segment
          drawingShaded = false;
          boolean savedSelected = this.selected;
          boolean savedForceNoTexture = thickLook;
          boolean savedHasTint = hasTint;
          lineShading = false;
          thickLook = false;
          hasTint = false;
          drawSegment(graphics, 
              Math.max(4*scale2, offsetX),
              screenX[0], 
              screenY[0],
              faceCounts[0]-30,
              screenX[1],
              screenY[1],
              faceCounts[1]-30, 
              backgroundColor,
              backgroundColor,
              false);
          hasTint = savedHasTint;
          thickLook = savedForceNoTexture;
          this.selected = savedSelected;
        }
        drawingShaded = true;
        if(renderNormals || showBounds) {
          // positionN and pointN are reused here as the segment's dx and dy in pixels.
          positionN = screenX[1] - screenX[0];
          pointN = screenY[1] - screenY[0];
          length = Math.sqrt(positionN*positionN+pointN*pointN);

          if(length > 1e-10)
            for(int i =0; i < 2; i++) {
              if((firstPoint && i == 0 && renderNormals) ||
                  (lastPoint && i == 1 && showBounds)) {
                int index = polygons[poly].data[segStart+i];
                double atomRadius = atomRadius(index,
                    normalsFlipped && dragged && points[index].hasFlag(12),
                    normalsFlipped && dragged && points[index].hasFlag(11),
                    normalsFlipped && dragged && points[index].hasFlag(1),
                    false);
                if(adaptiveSize)  {
                  float factor = depthScaleFactor(vertices[index].data[2]);
                  if(factor < 0)
                    break segmentBody; 
                  atomRadius *= factor;
                }
                // move the end point to the rim of the end atom
                double scaled = atomRadius +sizeX/2.0 -1;
                if(i == 1) scaled = -scaled;
                if(scaled != 0) {
                  screenX[i] += positionN*scaled/length;
                  screenY[i] += pointN*scaled/length;
                }
              }
            }
        }

        // True only when no end atoms are drawn and the line is wider than 3*scale2.
        boolean thinLine = (!drawEndPoints && sizeX > (3*scale2));

        drawSegment(graphics, sizeX, screenX[0], screenY[0], faceCounts[0], 
            screenX[1], screenY[1], faceCounts[1], faceColor, outlineColor, thinLine);

        // Arrowheads go at the last point of the last segment and at the first point of the first
        // segment, the latter drawn with the ends swapped.
        if(showBounds && lastPoint) {
          drawArrowHead(graphics, sizeX, screenX[0], screenY[0],
              faceCounts[0], screenX[1], screenY[1], faceCounts[1], false, outlineColor);
        }

        if(renderNormals && firstPoint) {
          drawArrowHead(graphics, sizeX, screenX[1], screenY[1],
              faceCounts[1],screenX[0], screenY[0], faceCounts[0], false, faceColor);
        }  
      }

      // SEGMENT LABELS
      boolean drawLabel = (flatShading || showVertices || showEdges);
      if(drawLabel) {
        String ordinalLabel = polygons[poly].getName();

        // Without a stored label, smooth shading builds one from the polygon index and segStart,
        // e.g. "4,2". With neither flag set the label stays empty, and drawLabel then returns at
        // once.
        if(ordinalLabel == null && smoothShading) {
          ordinalLabel = "";
          if(showVertices) ordinalLabel = poly+"";
          if(showEdges) {
            if(showVertices) ordinalLabel += ",";
            ordinalLabel += segStart+"";
          }
        }

        if(ordinalLabel != null) {
          // The label sits at the segment midpoint with the averaged depth, pushed half a line
          // width aside, using label style 2.
          drawLabel(graphics, ordinalLabel,(screenX[0] +screenX[1])/2,
              (screenY[0]+screenY[1])/2,(faceCounts[0]+faceCounts[1])/2,
              sizeX>>1, 2);
        }
      }
    }

    // End atoms are drawn after the line so that they cover its ends.
    if(drawEndPoints)
      for(int i = 0; i < 2; i++) {
        if(faceFlags[i] != -1)
          drawAtom(graphics, faceFlags[i]);
      }
  }

  //----------------------------------------------------------------------------
  public void fillBackground(Color color) {
    // Does nothing until the label buffer exists. It clears the whole buffer to white, and the
    // colour set afterwards is the text colour.
    if(gfx == null) return;
    gfx.setColor(Color.white);
    gfx.fillRect(0,0,defaultHandleSize, defaultLabelSize);
    gfx.setColor(color);
  }  

  //----------------------------------------------------------------------------
  private void ensureBuffer() {
    // The image, its Graphics and pixelBuffer are replaced together whenever the size changes, so
    // pixelBuffer always holds width*height entries for the grab.
    if(buffer == null || (buffer.getWidth(null)!= defaultHandleSize) ||
        (buffer.getHeight(null) != defaultLabelSize)) {   // changes size
          buffer = host.getCanvas().createImage(defaultHandleSize, defaultLabelSize);
          pixelBuffer = new int[defaultHandleSize*defaultLabelSize];
          gfx  = buffer.getGraphics();
    }
  }  

  //----------------------------------------------------------------------------
  public void setScale(int newSetting) { 
    // Returns when scale2 already equals newSetting*lineSmoothLimit.
    if(scale2 == (newSetting * lineSmoothLimit)) return;
    scale2 = newSetting * lineSmoothLimit;
    if(buffer != null) {// buffer not created until first label needs draw
      // The label buffer is resized to newSetting times the canvas size, but only after a first
      // label has created it.
      defaultHandleSize = newSetting * canvasWidth;
      defaultLabelSize = newSetting * canvasHeight;
      ensureBuffer();
    }
  } 

  //----------------------------------------------------------------------------
   private void drawLabel(Graphics graphics, final String label, int x, int y, 
       int depth, int xDisplace, int dataIndex) {

     if(label == null || label.equals("")) return;

     // Style slots: [0] and [1] are offsets scaled by scale2, [2] and [3] are the justification
     // codes, and [4] selects the configured font.
     int vars[] = styles[dataIndex].data;
     Font currentFont = AppConfig.getFont(vars[4]);
     int scale = scale2/lineSmoothLimit;
     String familyName = fontNames[dataIndex]; 
     int fontSize = (int)(fontSizes.getElement(dataIndex)*scale);
     int style = fontStyles.get(dataIndex);

     // A new Font is built when the family, size or style differs from the configured font.
     boolean fontAdjusted = (familyName != null) && (familyName != currentFont.getName());
     fontAdjusted |= (fontSize != currentFont.getSize());  
     fontAdjusted |= (style != currentFont.getStyle());  
     if(fontAdjusted) 
       currentFont = new Font(familyName, style, fontSize);

     int xBaseline = 0, yBaseline = 0;
     FontMetrics currentMetrics = null;
     // If font metrics cannot be obtained, the label is skipped.
     try {
       currentMetrics = Toolkit.getDefaultToolkit().getFontMetrics(currentFont);
     } catch(NullPointerException ne) {
      return;
    } catch(Exception e) {
      return;
    }
     // horizontal justification: 0 left, 1 center, 2 right
     if(vars[2] == 0)
       xBaseline = xDisplace;
     else if(vars[2] == 1)
       xBaseline = -currentMetrics.stringWidth(label)*lineSmoothLimit/2;
     else if(vars[2] == 2)
       xBaseline = -currentMetrics.stringWidth(label)*lineSmoothLimit -xDisplace;
     // vertical justification: 2 bottom, 1 middle, 0 top
     if(vars[3] == 2)
       yBaseline = 2*currentMetrics.getHeight()*lineSmoothLimit/3 +xDisplace;
     else if(vars[3] == 1)
       yBaseline = currentMetrics.getHeight()*lineSmoothLimit/3;
     else if(vars[3] == 0)
       yBaseline = -xDisplace;

     if(this.zBuffer) { 
       // render the text offscreen and merge it into the depth buffered frame
       int equivX = (int) (1.1F * currentMetrics.stringWidth(label));
       int equivY = (int) (1.5F*currentMetrics.getHeight());
       boolean pixelsChanged = false;
       if(equivX > defaultHandleSize) {
         pixelsChanged = true;
         defaultHandleSize = equivX;
       }
       if(equivY > defaultLabelSize) {
         pixelsChanged = true;
         defaultLabelSize = equivY;
       }
       if(AppConfig.getOsIndex() != 0 &&
         (defaultHandleSize*defaultLabelSize) <= 2730) {
         // Widens the buffer until its area exceeds 2730 pixels; e.g. height 20 gives width
         // ceil(136.55)+1 = 138, an area of 2760.
         defaultHandleSize = (int)(Math.ceil(2731.0F/defaultLabelSize)+1.0);
         pixelsChanged =true;
       }

       if(pixelsChanged || (buffer == null))
         ensureBuffer();

       // Text is drawn in black on white, so in the grabbed pixels the red channel reads 0 for
       // full ink, and pure white pixels are skipped in the merge.
       fillBackground(Color.black);
       Color labelColor = colors[dataIndex];
       if(dataIndex == 5 || dataIndex == 6) {
         labelColor = 
           ColorArrays.pickIfSimilar(backgroundColor, colors[dataIndex], Color.white, 60);
       }
       int defaultRgb = labelColor.getRGB();
       if(gfx.getFont() != currentFont)
         gfx.setFont(currentFont);
       // The baseline sits in the buffer's middle row, and the +(defaultLabelSize>>1) in baseY
       // maps that row back to y + vars[1]*scale2 + yBaseline; e.g. a height of 40 puts row 20 at
       // baseY - 20.
       gfx.drawString(label, 0, defaultLabelSize>>1);
       try {
         // Copies the buffer row by row into pixelBuffer with a stride of defaultHandleSize, and
         // an interrupted grab abandons the label.
         pixelGrabber = new PixelGrabber(buffer, 0, 0, defaultHandleSize,
                                defaultLabelSize,
                             pixelBuffer, 0, defaultHandleSize);
         try {
            pixelGrabber.grabPixels(0L);
          } catch(NullPointerException npe) {}

       } catch(java.lang.InterruptedException inte) {
         return;
       }
       int pixelIndex =0, frameIndex3;
       // A row is merged only if its starting frame index lies between 0 and two buffer widths
       // before the end of the frame, and each pixel is then checked against the screen width.
       int frameLimit = frameBuffer.length - 2* defaultHandleSize;
       int startX = x+vars[0]*scale2+xBaseline;
       int baseY = y+vars[1]*scale2+yBaseline+(defaultLabelSize>>1);

       int depth2 = depthTolerance;
       // Label kind 0 uses twice clipOffset, kinds 1 and 2 use dashOffset, kind 3 uses farLimit,
       // kind 6 a very large bias, and all others depthTolerance.
       if(dataIndex == 0)       
         depth2 = 2*clipOffset;
       else if(dataIndex == 1 || dataIndex == 2)       
         depth2 = dashOffset;
       else if(dataIndex == 3)       
         depth2 = farLimit;
       else if(dataIndex == 6)
          depth2 = 0X3fffffff;

       int segmentColor, offset, xX, alpha;
       boolean behind, clear;
       for(int j= 0; j < defaultLabelSize; j++) {
         offset = baseY -(defaultLabelSize-j);
         xX = startX;
         frameIndex3 = offset*minSize.width + xX;
         if(frameIndex3 >= 0 && frameIndex3 <= frameLimit) {
           for(int i =0; i < defaultHandleSize; i++) {
             if((xX>=0) && (xX < minSize.width)){
               if(pixelBuffer[pixelIndex] != whiteRgb) {
                 alpha = (pixelBuffer[pixelIndex] >> 0X10) & 0XFF;
                 behind = depth-depth2 > 
                         depthBuffer2[offset][xX];
                 clear = (depth-depth2 > depthBuffer2[offset][xX]);
                 segmentColor = defaultRgb;
                 // Depth cueing hands the blend to blendPixel and always stores the depth;
                 // otherwise both are written only when the depth test passes.
                 if(depthCueing) {
                   frameBuffer[frameIndex3] = blendPixel(frameBuffer[frameIndex3],
                                      defaultRgb, alpha, alphaMask, behind, xX, offset); 
                   depthBuffer2[offset][xX] = depth-depth2;
                 } else if(clear) {
                   // text pixel brightness weights the old frame color against the label color
                   int oldRgb = frameBuffer[frameIndex3];
                   // The grabbed brightness weights the old colour and its complement weights the
                   // label colour; e.g. alpha 64, old red 200 and label red 0 give (200*64)/256 =
                   // 50.
                   int red = ((oldRgb >> 0X10) & 0XFF) * alpha;
                   int green = ((oldRgb >> 0X8) & 0XFF) * alpha;
                   int blue = (oldRgb & 0XFF) * alpha;
                   if(behind) {
                     red += ((segmentColor >> 0X10) & 0XFF) * (255-alpha);
                     green += ((segmentColor >> 0X8) & 0XFF) * (255-alpha);
                     blue += (segmentColor & 0XFF) * (255-alpha);
                   }
                   // The channels were scaled by up to 255, so shifting each down by 8 bits
                   // divides by 256 before alphaMask is added back.
                   frameBuffer[frameIndex3] = alphaMask | ((red << 8) & 0xff0000) |
                           (green & 0xff00) | ((blue >> 8) & 0xff);
                   depthBuffer2[offset][xX] = depth-depth2;
                 }
               }
             }
             xX++;
             frameIndex3++;
             pixelIndex++;
           }
         } else {
           pixelIndex += defaultHandleSize;   // keep buffer rows aligned
         }
       }
       if(pixelsChanged)
         setScale(scale2);
     } else { 
       // The direct path draws on the Graphics with no depth test.
       graphics.setFont(currentFont);
       if(dataIndex == 5 || dataIndex == 6)    
         graphics.setColor(ColorArrays.pickIfSimilar(backgroundColor, 
                              colors[dataIndex], Color.white, 60));  
       else graphics.setColor(colors[dataIndex]);
       graphics.drawString(label, x+vars[0]*scale2+xBaseline, 
                      y+vars[1]*scale2+yBaseline);
     }
   }

  //----------------------------------------------------------------------------
  private void drawRow(int width, int height, int edgeRgb, int fillRgb, int originalScale) {
    // Skips the row when both mirrored rows, originY + height and originY - height, fall outside
    // the depth buffer.
    if(originY +height < 0 ||originY -height >= depthBuffer2.length-1)return;
    // Table coordinates: the step is mapSize/radius and both start at a cell centre; e.g. mapSize
    // 256, radius 8 and row 1 give a step of 32, x2 16 and y2 48.
    int x2 = mapSize/originalScale>>1;
    int step = mapSize/originalScale;
    int y2 = (mapSize*(1+height*2))/originalScale>>1;

    int depth = 0, fillColor, edgeColor;
    // Each column is plotted in up to four mirrored quadrants, and the checks for column 0 and row
    // 0 stop pixels on the axes from being plotted twice.
    for(int column=0; column <= width; column++) {
      edgeColor = edgeRgb;
      fillColor = fillRgb;
      depth = 0;
      // Table entries are scaled from mapSize units to the radius, e.g. 200 at radius 8 gives
      // depth 6, and non-positive entries give depth 0.
      if(shadowMap[x2][y2] > 0)
        depth = shadowMap[x2][y2]* originalScale/mapSize;

      plotPoint(originX+column, originY+height, depth, edgeColor, fillColor);
      if(column != 0)
        plotPoint(originX-column, originY+height, depth, edgeColor, fillColor);

      if(height != 0)  {
        plotPoint(originX+column, originY-height, depth, edgeColor, fillColor);

        if(column != 0)  
          plotPoint(originX-column, originY-height, depth, edgeColor, fillColor);
      }
      x2 += step;
    }
  }

  //----------------------------------------------------------------------------
  private void drawSphere(int xPos, int yPos, int radius, int fillColor, int edgeColor) {
    // A width of 0 draws nothing.
    if(width == 0)return;

    switch(radius) {
      case 0:
        break;
      // A radius of 1 draws one pixel at depth 1, with a four-neighbour edge ring when
      // reverseOrder is set.
      case 1:
        if(reverseOrder) {
          plotPoint(xPos-1, yPos, 0, edgeColor, backgroundRgb);
          plotPoint(xPos+1, yPos, 0, edgeColor, backgroundRgb);
          plotPoint(xPos, yPos-1, 0, edgeColor, backgroundRgb);
          plotPoint(xPos, yPos+1, 0, edgeColor, backgroundRgb);
        }

        plotPoint(xPos,yPos, 1, edgeColor, fillColor);
        break;
      // A radius of 2 fills a 3x3 square, with the surrounding edge pixels when reverseOrder is
      // set.
      case 2:
        int segmentY,segmentX;
        int length = radius-1;
        for(segmentY = -length; segmentY <= length; segmentY++) {
          int y = yPos + segmentY;            
          if(reverseOrder) {
            plotPoint(xPos-radius, y, 0, edgeColor, backgroundRgb);
            plotPoint(xPos+radius, y, 0, edgeColor, backgroundRgb);
            plotPoint(xPos+segmentY, yPos-length-1, 0, edgeColor, backgroundRgb);
            plotPoint(xPos+segmentY, yPos+length+1, 0, edgeColor, backgroundRgb);
          }

          for(segmentX = -length; segmentX <= length; segmentX++)
            plotPoint(xPos+segmentX,y, 1, edgeColor, fillColor);
        }
        break;       
    default: 
      // Skips discs lying wholly outside the frame; larger ones set originX, originY and zoom
      // before the drawRow calls that read them.
      if(xPos < -radius || xPos >= (width+radius) ||
        yPos < -radius || yPos >= ((depthBuffer2.length-1)+radius)) return;
      if(shadowMap == null) {
        shadowMap = buildDepthTable(mapSize);
      }
      originX = xPos;
      originY = yPos;
      zoom = radius;

      int xMax = radius;
      int yMin = 0;

      // BRESENHAM CIRCLE ALGO-----------------
      int decision = 1-xMax;

      if(reverseOrder)
        plotSymmetric(xPos, yPos, 0, yMin, xMax, edgeColor, backgroundRgb);

      drawRow(radius-1, 0, edgeColor, fillColor, radius);

      while(xMax > yMin+1) {
        if(decision < 0) {
          decision += (yMin<<1) +3;
          yMin++;
          drawRow(xMax-1, yMin, edgeColor, fillColor, radius);
        } else {
          decision += ((yMin-xMax)<<1) +5;
          yMin++;
          xMax--;
          drawRow(xMax-1, yMin, edgeColor, fillColor, radius);

          if(yMin < xMax) 
            drawRow(yMin-1, xMax, edgeColor, fillColor, radius);
        }
        if(reverseOrder)
          plotSymmetric(xPos, yPos, 0, yMin, xMax, edgeColor, backgroundRgb);
      }
      break;
    }
  }

	/*
	 * Renders a mesh of points, faces and segments, either through AWT Graphics or into its own int
	 * frame buffer with a parallel depth buffer. onChanged pulls data from source, validates polygon
	 * and face indices, chooses which draw modes apply, drops options whose colour arrays are absent,
	 * precomputes averaged colours and sharp-edge flags, and scales sizes by the DPI factor. paint
	 * then receives one running index per drawable item and routes it to drawAtom, drawPolygon,
	 * drawQuad or drawSegment. drawAtom culls a point, then draws its bond line, curve edges, disc and
	 * label. Software spheres go through plotPoint, which lights, depth-tests and blends each pixel.
	 */
/**
 * Geometry, colour arrays and option flags (points, faces, polygons, curves, radius and so on)
 * come from SurfaceModel; the public fields below are per-render state shared between onChanged,
 * paint and the pixel routines.
 */

   public boolean useSecondary;
   public boolean useStandard;
   public boolean useExtended;
   public boolean drawnAny;
   /**
    * Atom whose sphere is being plotted; drawAtom sets it when thickLook is on, and plotPoint
    * lights each pixel against it.
    */
   public PdVector pickedAtom = null;
   public PdVector viewAxisX = new PdVector(3);

   /**
    * Builds a size by size table of rounded sphere heights over one quadrant, buffer[x][y] =
    * round(sqrt(n² - x² - y²)) with radius n = size - 1, and -1 outside the outline. Rows are
    * walked with a midpoint circle step in which x runs below m. For size 3: column y = 0 gets 2,
    * 2, 0, then y = 1 gets 2, 1, and the loop stops because m = 2 is not above y + 1 = 2.
    */
   private short[][] buildDepthTable(int size) {
       short[][] buffer = new short[size][size];

       // Initialize with -1
       for (int row = 0; row < size; ++row) {
           for (int col = 0; col < size; ++col) {
               buffer[row][col] = -1;
           }
       }

       // n is the radius in cells; nSquared is reused by every height formula.
       int n = size - 1;
       int nSquared = n * n;

       int y = 0;
       // Midpoint circle decision term for radius n; while negative, the next row keeps the same
       // extent m.
       int d = 1 - n;

       // With reverseOrder, rim cells hold 0 instead of their height; these are the two ends of
       // the quarter circle.
       if (reverseOrder) {
           buffer[0][n] = 0;
           buffer[n][0] = 0;
       }

       // Draw initial segment along y == 0
       for (int x = 0; x < size; ++x) {
           // The full row y = 0 is filled, from height n at x = 0 down to 0 at x = n.
           buffer[x][0] = (short) (Math.sqrt(nSquared - x * x) + 0.5);
       }

       int m = n;

       // Stops once the outline reaches the diagonal, because each pass fills both row y and, by
       // symmetry, row m.
       while (m > y + 1) {
           if (d < 0) {
               // Outline stays at m: d advances by 2y + 3 and only row y is filled.
               d += 2 * y + 3;
               ++y;

               for (int x = 0; x < m; ++x) {
                   buffer[x][y] = (short) (Math.sqrt(nSquared - y * y - x * x) + 0.5);
               }
           } else {
               // Outline steps inward: d gains 2(y - m) + 5, m shrinks, and besides row y the
               // mirrored column m is filled for x below y.
               d += 2 * (y - m) + 5;
               ++y;
               --m;

               for (int x = 0; x < m; ++x) {
                   buffer[x][y] = (short) (Math.sqrt(nSquared - y * y - x * x) + 0.5);
               }

               // Only while y is still below m; at the diagonal this row would overlap the one
               // just written.
               if (y < m) {
                   for (int x = 0; x < y; ++x) {
                       buffer[x][m] = (short) (Math.sqrt(nSquared - m * m - x * x) + 0.5);
                   }
               }
           }

           // Marks the current rim cell (y, m) and its mirror as 0.
           if (reverseOrder) {
               buffer[y][m] = 0;
               buffer[m][y] = 0;
           }
       }

       return buffer;
   }

   /**
    * Plots one octant offset (dx, dy) into all eight octants around the centre; on the diagonal
    * the second four would repeat the first four and are skipped. For dx = 2, dy = 1 around (10,
    * 10) it writes (12,11), (12,9), (8,9), (8,11), (11,12), (11,8), (9,8), (9,12).
    */
   private void plotSymmetric(int centerX, int centerY, int depthOffset, int dx, int dy, int depth, int rgb) {
      this.plotPoint(centerX + dx, centerY + dy, depthOffset, depth, rgb);
      this.plotPoint(centerX + dx, centerY - dy, depthOffset, depth, rgb);
      this.plotPoint(centerX - dx, centerY - dy, depthOffset, depth, rgb);
      this.plotPoint(centerX - dx, centerY + dy, depthOffset, depth, rgb);
      if (dx != dy) {
         this.plotPoint(centerX + dy, centerY + dx, depthOffset, depth, rgb);
         this.plotPoint(centerX + dy, centerY - dx, depthOffset, depth, rgb);
         this.plotPoint(centerX - dy, centerY - dx, depthOffset, depth, rgb);
         this.plotPoint(centerX - dy, centerY + dx, depthOffset, depth, rgb);
      }
   }

   /**
    * Writes one sphere pixel with a depth test and optional blending. Pixels outside the width, or
    * outside rows 0 to depthBuffer2.length - 2, are dropped.
    */
   private void plotPoint(int x, int y, int depthOffset, int depth, int rgb) {
      if (x >= 0 && x < this.width && y >= 0 && y < this.depthBuffer2.length - 1) {
         // Per-pixel shading only when zoom is above 2 and the view axes are known; otherwise rgb
         // and depth are used as given.
         if (this.thickLook && this.zoom > 2 && this.viewAxisY != null) {
            int relX = x - this.originX;
            int relY = -(y - this.originY);
            // relZ is depthOffset plus one; with depthOffset 4 and zoom 5 the unlit branch scales
            // rgb by 5 * 255 / 5 = 255, full brightness.
            int relZ = 1 + depthOffset;
            // Full lighting needs tint, lights, the atom set by drawAtom and three dimensions.
            if (this.hasTint && this.lights != null && this.pickedAtom != null && this.dimension == 3) {
               for (int axis = 0; axis < this.dimension; ++axis) {
                  // Maps the pixel's screen offset into model space along the view axes, with Z
                  // subtracted, and divides by zoom to get model units.
                  this.lightVec.data[axis] = (relX * this.viewAxisX.data[axis] + relY * this.viewAxisY.data[axis] - relZ * this.viewAxisZ.data[axis]) / this.zoom;
               }
               this.accumulateLighting(this.pickedAtom, this.lightVec, this.lights);
               rgb = modulateRgbOffset(rgb, this.ambientChannels, this.diffuseChannels);
            } else {
               rgb = ColorArrays.scaleRgbBy256(rgb, relZ * 255 / this.zoom);
            }

            // Adds lightStep per unit of relZ to the depth used in the test below.
            depth += relZ * this.lightStep;
         }

         int index = y * this.width + x;
         int blended;
         // Stored depth at least as large as the biased new depth: the existing pixel stays, and
         // with depthCueing the new colour is only blended into it with the last flag false.
         if (this.depthBuffer2[y][x] >= depth - this.clipOffset) {
            if (this.depthCueing) {
               blended = this.blendPixel(this.frameBuffer[index], rgb, this.alphaLevel, this.alphaMask, false, x, y);
               this.frameBuffer[index] = blended;
            }
         } else {
            // New pixel wins: its colour, blended when depthCueing is on, replaces the frame
            // buffer entry, and its biased depth is stored.
            blended = rgb;
            if (this.depthCueing) {
               blended = this.blendPixel(this.frameBuffer[index], rgb, this.alphaLevel, this.alphaMask, true, x, y);
            }

            this.frameBuffer[index] = blended;
            this.depthBuffer2[y][x] = depth - this.clipOffset;
         }

      }
   }

   /**
    * Chooses an atom's fill colour: cyan for a picked or highlighted atom with a URL, fillColor
    * for other picked, highlighted or marked atoms, and otherwise lineColor, replaced by the
    * atom's pointColors entry when closedCurve and showVertexColors allow it.
    */
   private Color atomColor(int index, boolean picked, boolean highlighted, boolean marked, boolean hasUrl) {
      Color color = this.lineColor;
      if (hasUrl && (picked || highlighted)) {
         color = Color.cyan;
      } else if (!picked && !highlighted) {
         if (marked) {
            color = this.fillColor;
         } else if (this.closedCurve) {
            if (this.showVertexColors && this.pointColors != null) {
               color = this.pointColors[index];
            }

            // Dims by alpha2; with opacity 0, paint sets alpha2 to 0.2, giving a scale of 51.
            if (this.autoRescale) {
               color = ColorArrays.scaleColorBy256(color, (int)(255.0F * this.alpha2));
            }
         } else {
            color = this.lineColor;
         }
      } else {
         color = this.fillColor;
      }

      return color;
   }

   /**
    * The base radius, multiplied by the point's centroidVector entry when smoothCurve is set, is
    * enlarged for emphasis and then multiplied by scale2. Without adaptiveSize the enlargement is
    * additive in pixels, with a floor for tiny radii; with adaptiveSize it is a factor, because
    * drawAtom later multiplies by a depth scale.
    */
   private double atomRadius(int index, boolean picked, boolean highlighted, boolean marked, boolean hasUrl) {
      double size = this.radius;
      if (this.smoothCurve) {
         size *= this.centroidVector.getElement(index);
      }

      // Example without adaptiveSize: radius 2.5 picked gives 6.5, URL plus marked gives 5.5,
      // marked only gives 4.5; radius 0.5 picked jumps to 3.
      if (!this.adaptiveSize) {
         if (!picked && !highlighted) {
            if (hasUrl && marked) {
               if (size < 1.0) {
                  size = 2.0;
               } else {
                  size += 3.0;
               }
            } else if (marked || hasUrl) {
               if (size < 1.0) {
                  size = 1.0;
               } else {
                  size += 2.0;
               }
            }
         } else if (size < 1.0) {
            size = 3.0;
         } else {
            size += 4.0;
         }
      } else if (!picked && !highlighted) {
         if (hasUrl && marked) {
            size *= 1.3;
         } else if (marked || hasUrl) {
            size *= 1.2;
         }
      } else {
         size *= 1.4;
      }

      return size * this.scale2;
   }

   /**
    * Draws one point's bond line, curve edges, disc and label, after a series of early returns
    * that cull it.
    */
   private void drawAtom(Graphics graphics, int index) {
      PdVector atom = this.points[index];
      // Points carrying flag 2 are never drawn.
      if (atom.hasFlag(2)) {
         return;
      } else {
         if (index >= 0 && this.pointCount > index) {
            // The result is also kept in a field; while visible is off, marked points are skipped.
            this.isBackFacing = this.isVertexMarked(index);
            if (!this.visible && this.isBackFacing) {
               return;
            }

            // Pick, highlight and mark states only count when normalsFlipped is set and onChanged
            // found at least one flagged point (dragged).
            boolean picked = this.normalsFlipped && this.dragged && atom.hasFlag(12);
            boolean highlighted = this.normalsFlipped && this.dragged && atom.hasFlag(11);
            boolean marked = this.normalsFlipped && this.dragged && atom.hasFlag(1);
            boolean hasUrl = atom.getUrl() != null;
            // Nothing is drawn unless there is a disc, bond, curve edge or emphasis to show.
            if (this.closedCurve || this.clipEnabled || this.drawOutline || picked || highlighted || marked || hasUrl) {
               int px = this.vertices[index].data[0];
               int py = this.vertices[index].data[1];
               int pz = this.vertices[index].data[2];
               double radius = this.atomRadius(index, picked, highlighted, marked, hasUrl);
               // Scales radius by a perspective factor; a negative factor means the point is at or
               // behind the eye, so it is skipped.
               if (this.adaptiveSize) {
                  float scale = this.depthScaleFactor((float)pz);
                  if (scale < 0.0F) {
                     return;
                  }

                  radius *= scale;
               }

               // Radius rounded to whole pixels; radius 3.4 gives r = 3 and diameter = 7.
               int r = (int)(radius + 0.5);
               int diameter = (int)(2.0 * radius + 0.5);
               // Rejects discs lying wholly outside maxSize, allowing r pixels of overhang.
               if (this.checkBounds) {
                  if (py <= -r || py >= this.maxSize.height + r || px <= -r || px >= this.maxSize.width + r) {
                     return;
                  }

                  // Skip the atom when its centre and all four corners lie behind the depth buffer.
                  if (r > 0 && this.zBuffer && !this.depthCueing
                        && 0 <= px - r && px < this.maxSize.width - r && 0 <= py - r && py < this.maxSize.height - r
                        && pz - this.clipOffset + r < this.depthBuffer2[py - r][px - r]
                        && pz - this.clipOffset + r < this.depthBuffer2[py + r][px - r]
                        && pz - this.clipOffset + r < this.depthBuffer2[py + r][px + r]
                        && pz - this.clipOffset + r < this.depthBuffer2[py - r][px + r]
                        && pz - this.clipOffset + r < this.depthBuffer2[py][px]) {
                     return;
                  }
               }

               // While clipping is on, points whose depth exceeds blendMode are not drawn.
               if (this.clipping && pz > this.blendMode) {
                  return;
               }

               if (this.clipEnabled2) {
                  // Depth slab clipping between minDepth and farClip.
                  if (this.clipDepth && (pz < this.minDepth || pz > this.farClip)) {
                     return;
                  }

                  if (this.clipToBox && this.clipBounds != null) {
                     // Box clipping is done in transformed model coordinates, with a 1e-10
                     // tolerance on each face.
                     this.transformVertex(this.scratchVectorA, atom, this.rotation, this.sweepStart);

                     for (int axis = 0; axis < 3; ++axis) {
                        if (this.scratchVectorA.data[axis] < this.clipBounds[0].data[axis] - 1.0E-10) {
                           return;
                        }

                        if (this.scratchVectorA.data[axis] > this.clipBounds[1].data[axis] + 1.0E-10) {
                           return;
                        }
                     }
                  }
               }

               // Hands the atom to plotPoint for per-pixel lighting of its sphere.
               if (this.thickLook) {
                  this.pickedAtom = atom;
               }

               boolean lit = false;
               // Whole-disc lighting applies to plain atoms with normals, except when plotPoint
               // will light per pixel: software sphere, lights, thickLook, radius above 2 and
               // known view axes.
               if (this.hasTint && this.normals != null && !picked && !highlighted && !marked && (!this.zBuffer || this.lights == null || !this.thickLook || !(radius > 2.0) || this.viewAxisY == null)) {
                  lit = true;
               }

               if (lit) {
                  this.accumulateLighting(atom, this.normals[index], this.lights);
               }

               Color color;
               // Bond line from the point to its bondEnds entry, in accent colour dimmed by alpha2
               // when autoRescale is on.
               if (this.clipEnabled) {
                  if (this.autoRescale) {
                     color = ColorArrays.scaleColorBy256(this.accentColor, (int)(255.0F * this.alpha2));
                  } else {
                     color = this.accentColor;
                  }

                  this.drawThickLine(graphics, this.alpha * this.scale2, px, py, pz, this.bondEnds[index].data[0], this.bondEnds[index].data[1], this.bondEnds[index].data[2], this.depthTest, color, true);
               }

               if (this.drawOutline) {
                  // One edge per visible non-smooth curve; marked control points use fillColor,
                  // and selected curves use per-point colours.
                  for (int curve = 0; curve < this.curveCount; ++curve) {
                     if (this.curveVisible[curve] && !this.curveSmooth[curve]) {
                        if (this.curveControlPoints[curve][index].hasFlag(1)) {
                           color = this.fillColor;
                        } else {
                           color = this.curveStroke[curve];
                           if (this.curveSelected[curve]) {
                              color = this.curveColors[curve][index];
                           }
                        }

                        this.drawThickLine(graphics, this.curveAlphas[curve] * this.scale2, px, py, pz, this.edgeVerts[curve][index].data[0], this.edgeVerts[curve][index].data[1], this.edgeVerts[curve][index].data[2], this.curveClosed[curve], color, false);
                     }
                  }
               }

               if (this.closedCurve || picked || highlighted || marked || hasUrl) {
                  // Discs with r of 0 are skipped, but the label may still draw.
                  if (r > 0) {
                     color = this.atomColor(index, picked, highlighted, marked, hasUrl);
                     if (lit) {
                        color = modulateColor(color, this.ambientChannels, this.diffuseChannels);
                     }

                     // zBuffer selects the software sphere path into frameBuffer; otherwise AWT
                     // draws the disc.
                     if (this.zBuffer) {
                        if (hasUrl) {
                           this.backgroundRgb = Color.cyan.getRGB();
                        } else {
                           // Opaque black, the same value as Color.black.getRGB().
                           this.backgroundRgb = -16777216;
                        }

                        this.drawSphere(px, py, r, color.getRGB(), pz);
                     } else {
                        graphics.setColor(color);
                        // Discs of diameter 2 or less are filled as squares.
                        if (diameter > 2) {
                           graphics.fillOval(px - r, py - r, diameter, diameter);
                        } else {
                           graphics.fillRect(px - r, py - r, diameter, diameter);
                        }

                        // reverseOrder adds an outline, cyan for URL atoms and black otherwise.
                        if (this.reverseOrder) {
                           if (hasUrl) {
                              graphics.setColor(Color.cyan);
                           } else {
                              graphics.setColor(Color.black);
                           }

                           graphics.drawOval(px - r, py - r, diameter, diameter);
                        }
                     }
                  }

                  if (picked || hasUrl || this.labelPoints || this.wireframe) {
                     String label = atom.getName();
                     // Falls back to the point index as text when there is no name, for picked
                     // atoms or when smoothShading is set.
                     if (label == null && (picked || this.smoothShading)) {
                        label = String.valueOf(index);
                     }

                     if (label != null) {
                        if (picked || highlighted) {
                           // Picked or highlighted labels are passed the fixed depth 1073741823
                           // instead of the atom's own depth.
                           pz = 1073741823;
                        }

                        // Label size follows the disc: r = 5 gives 5.
                        this.drawLabel(graphics, label, px, py, pz, (int)(r * 0.8) + 1, 0);
                     }

                  }
               }
            }
         }
      }
   }

   /**
    * Perspective size factor for a point at screen depth depth. The depth is converted to model
    * units using ProjectionView's scale and far depth, and the ratio distance / (distance - offset
    * * zoom) grows as the point nears the eye. The result is log(ratio * viewScale / 60 + 1) * 3;
    * at offset 0 with viewScale 60 it is 3 ln 2, about 2.08. Returns -1 when the point is at or
    * past the eye.
    */
   private float depthScaleFactor(float depth) {
      float unitScale = (float)this.physics.getUnitScale();
      // viewScale takes the smaller of the two target values, expressed in units of unitScale.
      float viewScale = Math.min(((InteractiveChart)this.host).viewportWidth, ((InteractiveChart)this.host).viewportHeight) / unitScale;
      float zoomFactor = (float)this.physics.getZoom();
      float distance = unitScale;
      float offset = (float)(unitScale / ProjectionView.unitScale * depth / ProjectionView.farDepth);
      float gain = 1.0F;
      if (distance - offset * zoomFactor < 1.0E-10) {
         return -1.0F;
      } else {
         return (float)Math.log(gain * distance / (distance - offset * zoomFactor) * viewScale / 60.0F + 1.0F) * 3.0F;
      }
   }

   /**
    * Draws item index from one running sequence: the points (all of them when ready, or the
    * extraAtoms subset when useSecondary), then faces when useStandard, then segments when
    * useExtended. offset counts the earlier groups' items, so each group sees indices from 0. With
    * 10 points, 4 faces, and both ready and useStandard set, index 12 draws face 2.
    */
   public void paint(Graphics graphics, int index, double opacity, double threshold) {
      // Maps opacity 0..1 to alpha2 0.2..1; opacity 0.5 gives 0.6.
      this.alpha2 = 0.2F + 0.8F * (float)opacity;
      this.depthThreshold = (float)threshold;
      int offset = 0;
      if (this.ready) {
         if (index < this.pointCount) {
            this.drawingPass = true;
            // Thin out very large point sets.
            if (NamedObject.lowDetail) {
               if (this.pointCount > 2000000 && index % 16 != 0) {
                  return;
               }

               if (this.pointCount > 1000000 && index % 8 != 0) {
                  return;
               }

               if (this.pointCount > 500000 && index % 4 != 0) {
                  return;
               }

               if (this.pointCount > 200000 && index % 2 != 0) {
                  return;
               }

               if (this.pointCount > 150000 && index % 3 == 0) {
                  return;
               }
            }

            this.drawAtom(graphics, index);
            return;
         }

         // useSecondary only counts when ready is false.
         offset = this.pointCount;
      } else if (this.useSecondary) {
         if (index < this.extraCount) {
            this.drawingPass = true;
            this.drawAtom(graphics, this.extraAtoms.get(index));
            return;
         }

         offset = this.extraCount;
      }

      if (this.useStandard) {
         if (index - offset < this.faceCount) {
            // Draw mode 34 routes faces to drawQuad.
            if (this.getType() != 34) {
               this.drawPolygon(graphics, index - offset);
            } else {
               this.drawQuad(graphics, index - offset);
            }

            return;
         }

         offset += this.faceCount;
      }

      if (this.useExtended && index - offset < this.ghostCount) {
         // Resets the border flag and marks a filled drawing pass before each segment.
         this.drawBorder2 = false;
         this.drawingPass = true;
         this.drawingFilled = true;
         this.drawSegment(graphics, index - offset);
      }

   }

   /**
    * Draws the source's label and name as text anchored at the first two controlPoints; both use
    * the y of controlPoints[1], so the array needs two entries whenever either option is on.
    */
   public void drawTitles(Graphics graphics) {
      if (this.tMapEnabled || this.sMapEnabled) {
         if (this.sMapEnabled && this.model.getLabel() != null) {
            this.drawLabel(graphics, this.model.getLabel(), this.controlPoints[0].data[0], this.controlPoints[1].data[1], 0, 0, 6);
         }

         if (this.tMapEnabled && this.model.getName() != null) {
            this.drawLabel(graphics, this.model.getName(), this.controlPoints[1].data[0], this.controlPoints[1].data[1], 0, 0, 5);
         }

      }
   }

   /**
    * Gives each vertex the mean of the colours of every group that lists it, truncated per
    * channel: a vertex in one red and one blue group gets (127, 0, 127). Vertices in no group
    * become black. Every group index must lie in 0..pointCount-1, which onChanged checks for faces
    * and polygons before calling this.
    */
   private boolean averageColors(int count, IntVector[] groups, Color[] colors) {
      // Missing groups or colours clear blendedColors and flatShade and report false; an empty
      // mesh or no groups clears blendedColors but still reports true.
      if (groups != null && colors != null) {
         if (this.pointCount != 0 && count != 0) {
            int[][] sums = new int[this.pointCount][3];
            int[] counts = new int[this.pointCount];

            for (int group = 0; group < count; ++group) {
               int size = groups[group].size();
               int rgb = colors[group].getRGB();

               for (int i = 0; i < size; ++i) {
                  int vertex = groups[group].data[i];
                  sums[vertex][0] += rgb >> 16 & 255;
                  sums[vertex][1] += rgb >> 8 & 255;
                  sums[vertex][2] += rgb & 255;
                  counts[vertex]++;
               }
            }

            // Resized to pointCount before being filled.
            this.blendedColors = ColorArrays.resizeColors(this.blendedColors, this.pointCount);

            for (int vertex = 0; vertex < this.pointCount; ++vertex) {
               if (counts[vertex] > 0) {
                  this.blendedColors[vertex] = new Color((int)((float)sums[vertex][0] / (float)counts[vertex]), (int)((float)sums[vertex][1] / (float)counts[vertex]), (int)((float)sums[vertex][2] / (float)counts[vertex]));
               } else {
                  this.blendedColors[vertex] = Color.black;
               }
            }

            return true;
         } else {
            this.blendedColors = null;
            return true;
         }
      } else {
         this.blendedColors = null;
         this.flatShade = false;
         return false;
      }
   }

   /**
    * Caches the background's channels in ambientRgb after the superclass stores the colour.
    */
   public void setBackground(Color color) {
      super.setBackground(color);
      int rgb = this.background.getRGB();
      this.ambientRgb[0] = rgb >> 16 & 255;
      this.ambientRgb[1] = rgb >> 8 & 255;
      this.ambientRgb[2] = rgb & 255;
   }

   /**
    * Rebuilds render state when source reports a change. It copies the data in, validates indices,
    * then derives the draw modes, option flags, colour tables and sharp-edge marks used by paint
    * and drawAtom. Returns false for other sources or bad indices, true otherwise.
    */
   public boolean onChanged(Object changed) {
      if (changed != this.model) {
         return false;
      } else if (this.model == null) {
         return false;
      } else {
         try {
            // An out-of-memory failure is reported, and processing continues with whatever the
            // copy left.
            this.model.writeTo(this);
         } catch (OutOfMemoryError e) {
            SystemMonitor.reportOutOfMemory(e);
         }

         String name = this.model.getName();
         int[] indices;
         // Any polygon index outside 0..pointCount-1 disables polygons and segment drawing and
         // returns at once, leaving the rest of the state as it was.
         if (this.polygonCount > 0) {
            for (int i = 0; i < this.polygonCount; ++i) {
               indices = this.polygons[i].data;

               for (int j = 0; j < indices.length; ++j) {
                  if (indices[j] < 0 || indices[j] >= this.pointCount) {
                     this.polygonCount = 0;
                     this.useExtended = false;
                     return false;
                  }
               }
            }
         }

         // Same check for faces, disabling face drawing.
         if (this.faceCount > 0) {
            for (int i = 0; i < this.faceCount; ++i) {
               indices = this.faces[i].data;

               for (int j = 0; j < indices.length; ++j) {
                  if (indices[j] < 0 || indices[j] >= this.pointCount) {
                     this.faceCount = 0;
                     this.useStandard = false;
                     return false;
                  }
               }
            }
         }

         // Names the container after the source unless the current name already begins with it;
         // source name mesh gives mesh_Container. A source without a name leaves it.
         if (name != null && !this.getName().startsWith(name)) {
            this.setName(name + "_Container");
         }

         this.computeBounds(true);
         // dragged records whether any point is marked, highlighted, picked or linked, and gates
         // those states in drawAtom.
         if (this.normalsFlipped) {
            this.dragged = false;

            for (int i = 0; i < this.pointCount; ++i) {
               AttributedVector point = this.points[i];
               if (point.hasFlag(1) || point.hasFlag(11) || point.hasFlag(12) || point.getUrl() != null) {
                  this.dragged = true;
                  break;
               }
            }
         }

         if (this.renderFaces) {
            this.hasSecondarySelection = false;

            for (int i = 0; i < this.polygonCount; ++i) {
               AttributedVector polygon = this.polygons[i];
               if (polygon.hasFlag(1) || polygon.hasFlag(11) || polygon.hasFlag(12) || polygon.getUrl() != null) {
                  this.hasSecondarySelection = true;
                  break;
               }
            }
         }

         if (this.animated) {
            this.hasRingFlags = false;

            for (int i = 0; i < this.faceCount; ++i) {
               AttributedVector face = this.faces[i];
               if (face.hasFlag(1) || face.hasFlag(11) || face.hasFlag(12) || face.getUrl() != null) {
                  this.hasRingFlags = true;
                  break;
               }
            }
         }

         // extraAtoms is refilled by computeVisibleIndices only for closed curves with faces or
         // segments; otherwise extraCount stays 0 and useSecondary cannot be chosen.
         this.extraCount = 0;
         if (this.pointCount > 0 && this.closedCurve && (this.faceCount > 0 || this.ghostCount > 0)) {
            this.collectExtraVertices();
         }

         // All draw modes are cleared and then re-chosen from the current data.
         this.ready = false;
         this.useSecondary = false;
         this.useStandard = false;
         this.useExtended = false;
         this.drawOutline = false;
         if (this.useCurveGrid) {
            for (int i = 0; i < this.curveCount; ++i) {
               if (this.curveVisible[i]) {
                  this.drawOutline = true;
                  break;
               }
            }
         }

         // ready draws every point when there is something point-based to show and either there
         // are no faces or segments, or faces exist with none of the face options on, or segments
         // exist without closedSurface or renderBack.
         if (this.faceCount == 0 && this.ghostCount == 0 && (this.closedCurve || this.normalsFlipped && this.dragged || this.clipEnabled || this.drawOutline)
               || (this.faceCount > 0 && !this.enabled && !this.useShadow && !this.outlineOn && !this.editable && !this.drawOutline && !this.closedSurface
                     || this.ghostCount > 0 && !this.closedSurface && !this.renderBack)
                  && (this.closedCurve || this.normalsFlipped && this.dragged || this.clipEnabled || this.drawOutline)) {
            this.ready = true;
         } else if (this.closedCurve && this.extraCount > 0 && (this.faceCount > 0 || this.ghostCount > 0)) {
            this.useSecondary = true;
         }

         if (this.ghostCount > 0 && (this.closedSurface || this.renderFaces && this.hasSecondarySelection || this.renderBack)) {
            this.useExtended = true;
         }

         if (this.faceCount > 0 && (this.enabled || this.useShadow || this.useCustomPaint || this.outlineOn || this.editable || this.drawOutline || this.animated && this.hasRingFlags || this.castShadow && this.hasSelectedBonds)) {
            this.useStandard = true;
            // autoFit is turned off when normalFaces is missing, too short, or sized differently
            // from the faces, because the sharp-edge pass below reads it per face corner.
            if (this.normalFaces == null || this.normalFaces.length < this.faceCount || this.normalFaces[0] == null || this.normalFaces[0].size() != this.faces[0].size()) {
               this.autoFit = false;
            }
         }

         // Options that need a colour array are switched off when that array is absent.
         if (this.showVertexColors && this.pointColors == null) {
            this.showVertexColors = false;
         }

         if (this.hasSecondary && this.pointColors == null) {
            this.hasSecondary = false;
         }

         if (this.hasHighlightAlt && this.pointColors == null) {
            this.hasHighlightAlt = false;
         }

         if (this.renderPoints && this.polygonColors == null && !this.hasSecondary) {
            this.renderPoints = false;
         }

         if (this.locked && this.elementColors == null && !this.hasHighlightAlt) {
            this.locked = false;
         }

         if (this.showGrid && this.faceColors == null) {
            this.showGrid = false;
         }

         if (this.receiveShadow && this.sampleColors == null && this.elementColors == null && this.pointColors == null) {
            this.receiveShadow = false;
         }

         this.dirtyIndexes = this.sampleColors != null && this.shadowFaces != null;
         if (this.bumpMapping && this.elementColors == null) {
            this.bumpMapping = false;
         }

         if (this.transparent && this.texCoords == null) {
            this.transparent = false;
         }

         if (this.antialias && this.faceVertexNormals == null) {
            this.antialias = false;
         }

         // antiAliased needs transparency or antialias, plus colorIndices; it also drives
         // cacheFlag and setCornerData.
         this.antiAliased = (this.transparent || this.antialias) && this.colorIndices != null;
         this.cacheFlag = this.antiAliased;
         this.setCornerData(this.antiAliased);
         // visible is forced on when face normals cannot cover every face.
         if (!this.visible && (this.faceNormals == null || this.faceNormals.length < this.faceCount)) {
            this.visible = true;
         }

         if (this.pointCount > 0 && this.normals != null && !this.visible) {
            for (int i = 0; i < this.pointCount; ++i) {
               this.bondEnds[i].clearFlag(15);
            }
         }

         this.drawnAny = this.clipEnabled || this.edgeAura || this.useCustomPaint || !this.visible || this.showAxes || this.showGrid;
         this.depthScaled = this.editable || this.edgeAura || this.useCustomPaint || !this.visible || this.showAxes || this.showGrid || this.antiAliased && this.subdivisions != 3;
         // perPointData and bondTargets are sized to faceCount only when per-face data is needed,
         // and released otherwise.
         this.hasPerPointData = this.faceNormals != null && this.depthScaled || this.curveControlPoints != null && this.drawOutline;
         if (this.hasPerPointData) {
            this.perPointData = PdVector.resizeArray(this.perPointData, this.faceCount, this.dimension);
            this.bondTargets = IntVector.resizeVectors(this.bondTargets, this.faceCount, this.atomCount);
         } else {
            this.perPointData = null;
            this.bondTargets = null;
         }

         // Flag 100 records whether a per-vertex colour blend applies to the chosen mode.
         boolean blendFlag = false;
         if (this.useExtended) {
            blendFlag = this.selected && (this.renderPoints || this.hasSecondary);
         } else if (this.useStandard) {
            blendFlag = this.selected && (this.receiveShadow || this.hasSecondary) || this.flatShade && (this.locked || this.hasHighlightAlt);
         }

         this.setFlag(100, blendFlag);
         // flatShade survives only while locked is set.
         if (!this.locked) {
            this.flatShade = false;
         }

         // Averages polygon colours for selected segment drawing, or face colours per vertex for
         // flat shading; otherwise no averaged colours are kept.
         if (this.useExtended && this.selected && !this.hasSecondary) {
            this.averageColors(this.polygonCount, this.polygons, this.polygonColors);
         } else if (this.useStandard && this.flatShade && !this.hasHighlightAlt) {
            this.averageColors(this.faceCount, this.faces, this.elementColors);
         } else {
            this.blendedColors = null;
         }

         this.drawBoundary = false;
         // Sharp-edge detection needs a limit angle zScale of at most pi, faces with normals, and
         // consistent neighbour data (autoFit).
         if ((this.flatShade || this.gradientPerFace) && this.zScale <= Math.PI && this.faceCount > 0 && this.faceNormals != null && this.autoFit) {
            if (this.cullFlags == null || this.cullFlags.length != this.pointCount) {
               this.cullFlags = new boolean[this.pointCount];
            }

            for (int i = 0; i < this.pointCount; ++i) {
               this.cullFlags[i] = false;
            }

            // For unit normals, a dot product at or below cos(zScale) means the faces meet at
            // zScale or more; zScale of pi/2 gives cosLimit 0, so right angles and sharper count.
            double cosLimit = Math.cos(this.zScale);

            // Mark the vertices of edges where neighbouring faces meet at a sharp angle.
            for (int face = 0; face < this.faceCount; ++face) {
               int regionSize = this.faces[face].size();

               for (int i = 0; i < regionSize; ++i) {
                  int neighbor = this.normalFaces[face].data[i];
                  // neighbor >= face visits each shared edge once and skips negative entries; for
                  // face [a, b, c] and i = 0, vertices b and c are marked.
                  if (neighbor >= face && PdVector.dotProduct(this.faceNormals[face], this.faceNormals[neighbor]) <= cosLimit) {
                     this.cullFlags[this.faces[face].data[(i + 1) % regionSize]] = true;
                     this.cullFlags[this.faces[face].data[(i + 2) % regionSize]] = true;
                  }
               }
            }

            // drawBoundary is set when at least one vertex was marked.
            for (int i = 0; i < this.pointCount; ++i) {
               if (this.cullFlags[i]) {
                  this.drawBoundary = true;
                  break;
               }
            }
         } else {
            this.cullFlags = null;
         }

         // Sizes and widths are multiplied by the DPI scale; with scale 2 a radius of 3 becomes 6.
         this.radius *= AppConfig.getDpiScale();
         this.alpha *= AppConfig.getDpiScale();
         this.lineWidth *= AppConfig.getDpiScale();
         this.shininess *= AppConfig.getDpiScale();
         this.yScale *= AppConfig.getDpiScale();
         this.xScale *= AppConfig.getDpiScale();
         this.gridSpacing *= AppConfig.getDpiScale();
         this.arrowScale *= AppConfig.getDpiScale();
         this.lineLength *= AppConfig.getDpiScale();
         this.highlightAlpha *= AppConfig.getDpiScale();
         this.highlightWidth *= AppConfig.getDpiScale();
         this.outlineWidth *= AppConfig.getDpiScale();
         if (this.curveWidths != null) {
            for (int i = 0; i < this.curveWidths.length; ++i) {
               this.curveWidths[i] *= AppConfig.getDpiScale();
            }
         }

         if (this.curveAlphas != null) {
            for (int i = 0; i < this.curveAlphas.length; ++i) {
               this.curveAlphas[i] *= AppConfig.getDpiScale();
            }
         }

         if (this.layerOpacity != null) {
            for (int i = 0; i < this.layerOpacity.length; ++i) {
               this.layerOpacity[i] *= AppConfig.getDpiScale();
            }
         }

         return true;
      }
   }

   /**
    * Sets a flag on face faceIndex unless the model is modified, then always forwards the same
    * index and flag to source.onMousePressed.
    */
   public void shiftAtomX(int faceIndex, int flag) {
      if (!super.modified) {
         this.faces[faceIndex].setFlag(flag);
      }

      this.model.onMousePressed(faceIndex, flag);
   }

   /**
    * Clears the face flag under the same rule and forwards to onMouseReleased.
    */
   public void shiftAtomY(int faceIndex, int flag) {
      if (!super.modified) {
         this.faces[faceIndex].clearFlag(flag);
      }

      this.model.onMouseReleased(faceIndex, flag);
   }

   /**
    * Same pattern for polygons, forwarding to onMouseDragged.
    */
   public void shiftBondX(int polygonIndex, int flag) {
      if (!super.modified) {
         this.polygons[polygonIndex].setFlag(flag);
      }

      this.model.onMouseDragged(polygonIndex, flag);
   }

   /**
    * Clears the polygon flag under the same rule and forwards to onMouseMoved.
    */
   public void shiftBondY(int polygonIndex, int flag) {
      if (!super.modified) {
         this.polygons[polygonIndex].clearFlag(flag);
      }

      this.model.onMouseMoved(polygonIndex, flag);
   }

	/*
	 * Keeps per-point, per-face and per-polygon tags in step with a DataSource: each selection method
	 * changes the tags on the local arrays unless `locked`, and always forwards the same index and
	 * flag to `model` through one of its event callbacks. Rectangle selection tests the projected
	 * screen coordinates held in `vertices`, so those must be current for every point index a face or
	 * polygon refers to. `pickFaceAt` casts a ray through fan-triangulated faces and packs the nearest
	 * hit into an InteractionState. `setFlag` maps integer option codes onto fields and allocates the
	 * buffers some options need. `setCornerCapacity` sizes every per-vertex buffer and re-runs the
	 * allocators that depend on that capacity, so `atomCount` must be set before it is called.
	 */







































	public PdVector accumulator;






	public PdVector normal;






	public boolean gridSnapActive;

	public boolean alphaSet;








	public int neighborIndex[];













	/**
	 * The tag is changed only when not locked, but the model hears about it through onMouseClicked
	 * either way.
	 */
	public void setPointIndex(int pointIndex, int flags) {
		if (!locked)
			points[pointIndex].setFlag(flags);

		model.onMouseClicked(pointIndex, flags);
	}

	public boolean hasVertexState(int vertexIndex, int stateFlag) {
		return points[vertexIndex].hasFlag(stateFlag);
	}

	public void setPointLayer(int pointIndex, int layerFlag) {
		if (!locked)
			points[pointIndex].clearFlag(layerFlag);

		model.onKeyPressed(pointIndex, layerFlag);
	}

	/**
	 * For each face tagged 1, one vertex whose screen position falls in `r` is enough: tags 1, 12
	 * and 11 are cleared and the model gets one onMouseReleased call per tag, in that same order.
	 */
	public void selectRegionsIn(Rectangle r) {
		int surfaceCount = getFaceCount();

		if (surfaceCount == 0)
			return;

		for (int i = 0; i < surfaceCount; i++) {
			if (!faces[i].hasFlag(1))
				continue;

			int nv = faces[i].size();
			for (int j = 0; j < nv; j++) {
				// `vertices` is indexed by point index, so it must hold a projected position for
				// every point a face uses.
				int vertexIndex = faces[i].data[j];

				if (r.contains(vertices[vertexIndex].data[0], vertices[vertexIndex].data[1])) {
					if (!locked) {
						faces[i].clearFlag(1);
						faces[i].clearFlag(12);
						faces[i].clearFlag(11);
					}
					
					model.onMouseReleased(i, 1);
					model.onMouseReleased(i, 12);
					model.onMouseReleased(i, 11);
					// Leaves the vertex loop so a face with several vertices inside the rectangle
					// is cleared and reported only once.
					break;
				}
			}
		}
	}

	/**
	 * An out-of-range index changes nothing and notifies nobody, yet `edgeHit` is still reset to
	 * -1.
	 */
	public int setEdgeState(int edgeIndex, int flags) {
		if (0 <= edgeIndex && edgeIndex < faceCount) {
			if (!locked)
				faces[edgeIndex].clearFlag(flags);

			model.onMouseReleased(edgeIndex, flags);
		}
		edgeHit = -1;
		return edgeHit;
	}

	public int setEdgeHit(int edgeIndex, int flags) {
		if (0 <= edgeIndex && edgeIndex < faceCount) {
			if (!locked)
				faces[edgeIndex].setFlag(flags);
			hasRingFlags = true;

			model.onMousePressed(edgeIndex, flags);
		}
		edgeHit = edgeIndex;
		return edgeHit;
	}

	/**
	 * Returns null unless the geometry is 2D or 3D and both ray vectors have three components;
	 * otherwise keeps the smallest ray parameter among triangles that contain the hit point.
	 */
	public InteractionState pickFaceAt(int screenX, int screenY, PdVector rayOrigin, PdVector rayDir, boolean useViewTest) {
		if (dimension != 2 && dimension != 3)
			return null;

		if (rayOrigin == null || rayOrigin.size() != 3 || rayDir == null || rayDir.size() != 3)
			return null;

		PdVector transformedOrigin = new PdVector(3);
		PdVector transformedDir = new PdVector(3);
		// Hit tests run on the transformed copies; the caller's `rayOrigin` and `rayDir` are left
		// as they are and are stored unchanged in the result.
		DataSource.transformPoints(this, rayOrigin, rayDir, transformedOrigin, transformedDir);
		transformedDir.normalize();

		PdVector planeNormal = new PdVector(3);
		PdVector n = new PdVector(3);

		int bestFaceIndex = -1;
		int bestTriangleIndex = -1;
		int bestVertexIndex = -1;
		double bestLambda = Double.MAX_VALUE;
		double bestSortValue = Double.MAX_VALUE;

		PdVector lambda = new PdVector(3);
		PdVector lambda_2d = null;
		if (dimension == 2)
			lambda_2d = new PdVector(2);
		else
			lambda_2d = lambda;

		PdVector intersectionPoint = new PdVector(3);
		BaryCoords baryCoords = new BaryCoords(3);
		BaryCoords bestBaryCoords = new BaryCoords(3);

		PdVector planeOriginDim = null;
		if (dimension == 2)
			planeOriginDim = new PdVector(3);

		PdVector[] faceVertices = new PdVector[maxSides];
		boolean hasFaceNormals = (faceNormals != null);
		// Faces are fanned from their first vertex: a five-vertex face is tested as triangles
		// (0,1,2), (0,2,3) and (0,3,4), with j running from 1 to 3.
		for (int i = 0; i < faceCount; i++) {
			int nv = faces[i].size();
			if (nv < 3)
				continue;

			if (useViewTest) {
				// Skip faces lying entirely on one side of the screen position
				int lc = 0;
				int rc = 0;
				int bc = 0;
				int hc = 0;
				for (int j = 0; j < nv; j++) {
					int vertexIndex = faces[i].data[j];
					if (vertices[vertexIndex].data[0] < screenX)
						lc++;
					if (vertices[vertexIndex].data[0] > screenX)
						rc++;
					if (vertices[vertexIndex].data[1] < screenY)
						bc++;
					if (vertices[vertexIndex].data[1] > screenY)
						hc++;
				}
				if (lc == nv || rc == nv || bc == nv || hc == nv)
					continue;
			}

			faceVertices[0] = points[faces[i].data[0]];
			// In 2D every triangle lies in one plane through the first vertex with normal (0,0,1);
			// `planeOriginDim` is a separate copy here, whereas in 3D it refers to the point
			// itself.
			if (dimension == 2) {
				planeOriginDim.copyIfChanged(faceVertices[0]);
				planeNormal.set(0.0, 0.0, 1.0);
			} else {
				planeOriginDim = faceVertices[0];
			}

			for (int j = 1; j < nv - 1; j++) {
				faceVertices[1] = points[faces[i].data[j]];
				faceVertices[2] = points[faces[i].data[j + 1]];

				if (dimension != 2) {
					// A stored face normal serves every triangle of the face; without one, each
					// triangle gets its own normal, and a triangle whose normal cannot be formed
					// is skipped.
					if (hasFaceNormals)
						planeNormal = faceNormals[i];
					else {
						if (!planeNormal.setNormalFromThreePoints(faceVertices[0], faceVertices[1], faceVertices[2])) {
							continue;
						}
					}
				}

				// `lambda` receives the point used for the barycentric test and `lam` is the sort
				// key; both are needed further down.
				double lam = GeometryUtil.reflectPoint(lambda, transformedOrigin, transformedDir, planeOriginDim, planeNormal);
				// Rejects farther candidates before the barycentric test; with `>=`, a tie keeps
				// the face found first.
				if (lam >= bestSortValue)
					continue;

				// The 2D barycentric computation works on a two-component vector, so only x and y
				// of the 3D result are copied.
				if (dimension == 2) {
					lambda_2d.data[0] = lambda.data[0];
					lambda_2d.data[1] = lambda.data[1];
				}

				BaryCoords.computeBarycentric(baryCoords, lambda_2d, faceVertices);

				if (baryCoords.isInside()) {
					bestSortValue = lam;
					bestFaceIndex = i;
					bestTriangleIndex = j;

					bestBaryCoords.copyFrom(baryCoords);
					bestBaryCoords.setElementIndex(bestFaceIndex);

					n.copyFrom(planeNormal);
					intersectionPoint.copyFrom(lambda);

					// A coordinate within 0.1 of 1 snaps the hit to that corner, e.g. coordinates
					// (0.95, 0.03, 0.02) pick `faces[i].get(0)`; otherwise no corner is chosen, also
					// when a farther face had one.
					double bcTolerance = 0.1;

					// Snap to a corner when the hit lies close to it
					if (Math.abs(1.0 - baryCoords.getValue(0)) < bcTolerance) {
						bestVertexIndex = faces[i].get(0);
					} else if (Math.abs(1.0 - baryCoords.getValue(1)) < bcTolerance) {
						bestVertexIndex = faces[i].get(j);
					} else if (Math.abs(1.0 - baryCoords.getValue(2)) < bcTolerance) {
						bestVertexIndex = faces[i].get(j + 1);
					} else {
						bestVertexIndex = -1;
					}
				}
			}
		}

		if (bestFaceIndex == -1)
			return null;

		// Start X carries the winning ray parameter, the triangle's fan index goes to
		// onIndexChanged, and the snapped vertex, or -1 if none was set, goes to onShapeChanged.
		InteractionState hitResult = new InteractionState(dimension);
		hitResult.setItem(getModel());
		hitResult.setValue(intersectionPoint);
		hitResult.setStartX(bestSortValue);
		hitResult.setStartY(0.0);
		hitResult.setIndex(bestFaceIndex);
		hitResult.onIndexChanged(bestTriangleIndex);
		hitResult.setShape(bestBaryCoords);
		hitResult.onShapeChanged(bestVertexIndex);
		hitResult.setVectorD(rayOrigin);
		hitResult.setVectorC(rayDir);
		hitResult.setVectorB(n);

		return hitResult;
	}

	/**
	 * Sets tag 1 on every face that has at least one vertex inside `r`, notifying the model
	 * through onMousePressed even when locked.
	 */
	public void clearRegionsIn(Rectangle r) {
		int surfaceCount = getFaceCount();

		if (surfaceCount == 0)
			return;

		for (int i = 0; i < surfaceCount; i++) {
			int nv = faces[i].size();

			for (int j = 0; j < nv; j++) {
				int vertexIndex = faces[i].data[j];

				if (r.contains(vertices[vertexIndex].data[0], vertices[vertexIndex].data[1])) {
					if (!locked)
						faces[i].setFlag(1);

					model.onMousePressed(i, 1);
					break;
				}
			}
		}
	}

	/**
	 * Same walk as `selectRegionsIn` but over `polygons`, reporting each cleared tag through
	 * onMouseMoved.
	 */
	public void selectSidesIn(Rectangle r) {
		int surfaceCount = getPolygonCount();

		if (surfaceCount == 0)
			return;

		for (int i = 0; i < surfaceCount; i++) {
			if (!polygons[i].hasFlag(1))
				continue;

			int nv = polygons[i].size();

			for (int j = 0; j < nv; j++) {
				int vertexIndex = polygons[i].data[j];

				if (r.contains(vertices[vertexIndex].data[0], vertices[vertexIndex].data[1])) {
					if (!locked) {
						polygons[i].clearFlag(1);
						polygons[i].clearFlag(12);
						polygons[i].clearFlag(11);
					}
					
					model.onMouseMoved(i, 1);
					model.onMouseMoved(i, 12);
					model.onMouseMoved(i, 11);
					break;
				}
			}
		}
	}

	/**
	 * Range-checked against `polygonCount`; `faceHit` ends as -1 whatever the index was.
	 */
	public int setSideState(int sideIndex, int flags) {
		if (0 <= sideIndex && sideIndex < polygonCount) {
			if (!locked)
				polygons[sideIndex].clearFlag(flags);

			model.onMouseMoved(sideIndex, flags);
		}
		faceHit = -1;
		return faceHit;
	}

	public int setSideHit(int sideIndex, int flags) {
		if (0 <= sideIndex && sideIndex < polygonCount) {
			if (!locked)
				polygons[sideIndex].setFlag(flags);

			model.onMouseDragged(sideIndex, flags);
		}
		faceHit = sideIndex;
		return faceHit;
	}

	/**
	 * Polygon counterpart of `clearRegionsIn`; the model is told through onMouseDragged.
	 */
	public void clearSidesIn(Rectangle r) {
		int surfaceCount = getPolygonCount();

		if (surfaceCount == 0)
			return;

		for (int i = 0; i < surfaceCount; i++) {
			int nv = polygons[i].size();

			for (int j = 0; j < nv; j++) {
				int vertexIndex = polygons[i].data[j];

				if (r.contains(vertices[vertexIndex].data[0], vertices[vertexIndex].data[1])) {
					if (!locked)
						polygons[i].setFlag(1);

					model.onMouseDragged(i, 1);
					break;
				}
			}
		}
	}

	/**
	 * Clears tags 1, 12 and 11 on every point and reports each one; the result is always true.
	 */
	public boolean selectAll() {
		for (int i = 0; i < pointCount; i++) {
			if (!locked) {
				points[i].clearFlag(1);
				points[i].clearFlag(12);
				points[i].clearFlag(11);
			}
			
			model.onKeyPressed(i, 1);
			model.onKeyPressed(i, 12);
			model.onKeyPressed(i, 11);
		}
		return true;
	}

	/**
	 * Tests each point's own projected position, so `vertices` must have at least `pointCount`
	 * entries.
	 */
	public boolean selectVerticesIn(Rectangle r) {
		for (int i = 0; i < pointCount; i++) {
			if (r.contains(vertices[i].data[0], vertices[i].data[1])) {
				if (!locked) {
					points[i].clearFlag(1);
					points[i].clearFlag(12);
					points[i].clearFlag(11);
				}
				
				model.onKeyPressed(i, 1);
				model.onKeyPressed(i, 12);
				model.onKeyPressed(i, 11);
			}
		}
		return true;
	}

	public boolean setVerticesIn(Rectangle r, int flags) {
		for (int i = 0; i < pointCount; i++) {
			if (r.contains(vertices[i].data[0], vertices[i].data[1])) {
				if (!locked)
					points[i].setFlag(flags);

				model.onMouseClicked(i, flags);
			}
		}
		return true;
	}

	public int setVertexHit(int vertexIndex, int flags) {
		if (0 <= vertexIndex && vertexIndex < pointCount) {
			if (!locked)
				points[vertexIndex].clearFlag(flags);

			model.onKeyPressed(vertexIndex, flags);
		}
		vertexHit = -1;
		return vertexHit;
	}

	/**
	 * The first point in index order whose screen position lies in `r` wins; it is tagged,
	 * `dragged` is set, and the scan stops there.
	 */
	public int pickVertexIn(Rectangle r, int flags) {
		vertexHit = -1;
		for (int i = 0; i < pointCount; i++) {
			if (r.contains(vertices[i].data[0], vertices[i].data[1])) {
				if (!locked)
					points[i].setFlag(flags);

				model.onMouseClicked(i, flags);
				dragged = true;
				vertexHit = i;
				return vertexHit;
			}
		}
		return -1;
	}

	/**
	 * Counts first so the result is sized exactly, then fills it in point order; when no point
	 * carries tag 1 it returns null, not an empty vector.
	 */
	public IntVector getSelectedVertices() {
		int count = countSelectedVertices();
		if (count == 0)
			return null;

		IntVector sel = new IntVector(count);
		int index = 0;
		for (int i = 0; i < pointCount; i++) {
			if (points[i].hasFlag(1))
				sel.setAt(index++, i);
		}
		return sel;
	}

	public int countSelectedVertices() {
		int count = 0;
		for (int i = 0; i < pointCount; i++) {
			if (points[i].hasFlag(1))
				count++;
		}
		return count;
	}

	/**
	 * Returns null when there are no points; otherwise the base bounds are copied into `extents`
	 * before any transform is considered.
	 */
	public PdVector[] computeBounds(boolean includeLabels) {
		if (pointCount == 0) {
			return null;
		}

		PdVector[] returnValue = super.computeBoundsWithW();
		extents[0].copyIfChanged(returnValue[0]);
		extents[1].copyIfChanged(returnValue[1]);

		boolean modelTransformed = hasRotation();
		boolean viewTransformed = hasSweep();
		// The base bounds are returned as they are only when there is no model or view transform
		// and `boundsMode` is 1 or 3.
		boolean fixedBounds = (boundsMode == 3 || boundsMode == 1);
		boolean needsTransform = (modelTransformed || viewTransformed || !fixedBounds);
		
		boolean XForm = needsTransform;

		if (!XForm)
			return returnValue;

		PdVector newMinBounds = (PdVector) returnValue[0].clone();
		PdVector newMaxBounds = (PdVector) returnValue[1].clone();
		// Starting at the extreme values lets the first transformed point set both bounds.
		newMinBounds.fill(Double.MAX_VALUE);
		newMaxBounds.fill(Double.NEGATIVE_INFINITY);

		accumulator.fill(0.0);
		for (int ii = 0; ii < pointCount; ii++) {
			// Always true at this point, since the untransformed case returned earlier; each point
			// is copied before transforming so `points` is left untouched.
			if (XForm) {
				tempPoint.copyIfChanged(points[ii]);
				transformVertex(scratchVectorA, tempPoint, rotation, sweepStart);
			} else
				scratchVectorA.copyIfChanged(points[ii]);

			for (int j = 0; j < atomCount; j++) {
				if (newMinBounds.data[j] > scratchVectorA.data[j]) {
					newMinBounds.data[j] = scratchVectorA.data[j];
				}

				if (newMaxBounds.data[j] < scratchVectorA.data[j]) {
					newMaxBounds.data[j] = scratchVectorA.data[j];
				}
			}
		}

		for (int i = atomCount - 1; i >= dimension; i--) {
			extents[0].setElement(i, 0.0);
			extents[1].setElement(i, 0.0);
		}

		// The new arrays replace the base result, so the caller gets bounds of the transformed
		// points while `extents` still holds the untransformed ones.
		returnValue = new PdVector[] { newMinBounds, newMaxBounds };

		return returnValue;
	}

	// --------------------------------------------------
	// Flags
	// --------------------------------------------------

	public void propagateFlag(int flag, boolean enabled) {
		// Does nothing without a model, so the local field and the model's copy are never set out
		// of step.
		if (model == null)
			return;

		setFlag(flag, enabled);
		model.setFlag(flag, enabled);
	}

	/** Switches that only setFlag writes; sMapEnabled and tMapEnabled show the label and the name. */
	public boolean sMapEnabled, tMapEnabled, mappedTexture, createPolygon, showFaceNormals,
			inhibitMotion, showTitle, labelPoints;
	/** 1 or 3 keeps the untransformed bounds in computeBounds. */
	public int boundsMode;


	/**
	 * Each code sets one field, except 75 which sets two; codes not listed fall through to the
	 * superclass.
	 */
	public void setFlag(int flag, boolean enabled) {
		if (flag == 50)
			closedCurve = enabled;
		else if (flag == 51)
			normalsFlipped = enabled;
		else if (flag == 52)
			useCustomPaint = enabled;
		else if (flag == 53)
			clipEnabled = enabled;
		else if (flag == 54)
			antialias = enabled;
		else if (flag == 55)
			showVertexColors = enabled;
		else if (flag == 56)
			showAxes = enabled;
		else if (flag == 57)
			showBounds = enabled;
		else if (flag == 58)
			useShadow = enabled;
		else if (flag == 59)
			castShadow = enabled;
		else if (flag == 60)
			receiveShadow = enabled;
		else if (flag == 61)
			closedSurface = enabled;
		else if (flag == 62)
			transparent = enabled;
		else if (flag == 63)
			dashed = enabled;
		else if (flag == 64)
			renderFaces = enabled;
		else if (flag == 65)
			bumpMapping = enabled;
		else if (flag == 68)
			visible = enabled;
		else if (flag == 69)
			showEdges = enabled;
		else if (flag == 70)
			mappedTexture = enabled;
		else if (flag == 71)
			fogEnabled = enabled;
		else if (flag == 72)
			wireframe = enabled;
		else if (flag == 75)
			depthCueing = gridSnapActive = enabled;
		else if (flag == 76)
			showVertices = enabled;
		else if (flag == 80)
			doubleSided = enabled;
		else if (flag == 81)
			renderNormals = enabled;
		else if (flag == 82)
			renderLines = enabled;
		else if (flag == 83)
			renderPoints = enabled;
		else if (flag == 84)
			renderBack = enabled;
		else if (flag == 85)
			selectable = enabled;
		else if (flag == 86) {
			sMapEnabled = enabled;
			if (sMapEnabled)
				controlPoints = IntVector.resizeVectors(controlPoints, 2, atomCount);
		} else if (flag == 87) {
			tMapEnabled = enabled;
			if (tMapEnabled)
				controlPoints = IntVector.resizeVectors(controlPoints, 2, atomCount);
		} else if (flag == 88)
			editable = enabled;
		else if (flag == 89)
			depthTest = enabled;
		else if (flag == 90)
			createPolygon = enabled;
		else if (flag == 91)
			outlineOn = enabled;
		else if (flag == 93)
			animated = enabled;
		else if (flag == 94)
			reverseOrder = enabled;
		else if (flag == 95)
			smoothCurve = enabled;
		else if (flag == 96)
			alphaSet = enabled;
		else if (flag == 97)
			hasHighlightAlt = enabled;
		else if (flag == 98)
			showFaceNormals = enabled;
		else if (flag == 99)
			inhibitMotion = enabled;
		else if (flag == 100)
			flatShading2 = enabled;
		else if (flag == 101)
			flatShading = enabled;
		else if (flag == 102)
			showGrid = enabled;
		else if (flag == 103) {
			gradientPerFace = enabled;
			if (gradientPerFace) {
				capIndices = new int[6];
				capCounts = new int[6];
			}
		} else if (flag == 104)
			selected = enabled;
		else if (flag == 105)
			flatShade = enabled;
		else if (flag == 106)
			smoothShading = enabled;
		else if (flag == 107)
			autoFit = enabled;
		else if (flag == 108)
			showTitle = enabled;
		else
			super.setFlag(flag, enabled);
		// Runs after every call, whatever the flag, so while any of these three is on the four
		// colour arrays are replaced with new zeroed arrays each time.
		if (flatShading2 || selected || flatShade) {
			colorAccum = new int[3];
			colorStep = new int[3];
			colorLine1 = new int[3];
			colorLine2 = new int[3];
		}
	}

	/**
	 * Only five codes are answered here; code 75 reports `depthCueing` alone, not
	 * `gridSnapActive`.
	 */
	public boolean getOption(int which) {
		if (which == 50)
			return closedCurve;
		else if (which == 69)
			return showEdges;
		else if (which == 75)
			return depthCueing;
		else if (which == 100)
			return flatShading2;
		else if (which == 103)
			return gradientPerFace;
		else
			return super.getFlag(which);
	}

	// --------------------------------------------------
	// Set / get
	// --------------------------------------------------

	public DataSource getModel() {
		return model;
	}

	/**
	 * A null model is ignored, so the previous model stays attached; the name is the model's name,
	 * an underscore and message 15024.
	 */
	public void setModel(DataSource model) {
		if (model == null)
			return;

		this.model = model;
		setType(this.model.getType());
		setName(model.getName() + "_" + AppConfig.getMessage(15024));

		onChanged(this.model);
	}

	public void setVisible2(boolean visible) {
		this.visible2 = visible;
	}

	public boolean isVisible2() {
		return visible2;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Forwards the state only when it differs from the model's, which avoids a redundant call
		// on the model.
		if (model != null && model.isEnabled() != enabled)
			model.setEnabled(enabled);
	}

	public void setParent(BoardView parent) {
		this.host = parent;
	}

	/**
	 * Fewer than seven names are ignored entirely; only the first seven of a longer array are
	 * used.
	 */
	public void setNames(String names[]) {
		if (names == null || names.length < 7)
			return;

		for (int i = 0; i < 7; i++) {
			fontNames[i] = names[i];
		}
	}

	public void setFirstVectors(IntVector mins) {
		if (mins == null || mins.size() < 7)
			return;

		fontStyles.copyFromVector(mins);
	}

	public void setFirstPoint(PdVector maxs) {
		if (maxs == null || maxs.size() < 7)
			return;

		fontSizes.copyIfChanged(maxs);
	}

	public void setColors(Color colors[]) {
		if (colors == null || colors.length < 7)
			return;

		for (int i = 0; i < 7; i++) {
			colors[i] = colors[i];
		}
	}

	/**
	 * No length check is made here: every entry of `vectors` is copied into `styles`, and a
	 * null array throws.
	 */
	public boolean copyVectors(IntVector vectors[]) {
		IntVector.copyVectors(styles, 0, vectors, 0, vectors.length);

		return true;
	}

	/**
	 * An unchanged dimension returns early; otherwise the dimension-sized buffers are resized
	 * after the superclass, `extendedOffset` keeping one extra component.
	 */
	public void setDimension(int newDimension) {
		if (dimension == newDimension)
			return;

		super.setDimension(newDimension);

		extents = PdVector.resizeArray(extents, 2, dimension);
		if (hasPerPointData)
			perPointData = PdVector.resizeArray(perPointData, faceCount, dimension);
		if (extendedOffset != null)
			extendedOffset.resize(dimension + 1);
		if (offset != null)
			offset.resize(dimension);
		if (tempPoint != null)
			tempPoint.resize(dimension);
	}

	/**
	 * `forceNormals` becomes true only if some light is both `selected2` and `isEnabled2`; a null
	 * or empty array leaves it false.
	 */
	public void setConstraints(Gizmo light[]) {
		lights = light;
		forceNormals = false;
		if (lights == null || lights.length == 0)
			return;

		for (int i = 0; i < lights.length; i++) {
			if ((lights[i].selected2 == true)) {
				if (light[i].isEnabled() == true) {
					forceNormals = true;
					break;
				}
			}
		}
	}

	/**
	 * The buffers are allocated before `hasTint` is narrowed by the normals checks below, so they
	 * can stay allocated while `hasTint` ends up false.
	 */
	public void setFanEnabled(boolean enabled) {
		if (dimension > 3)
			enabled = false;

		hasTint = enabled;
		if (hasTint) {
			cornerIndices = new int[cornerCapacity][6];
			cornerLists = new int[cornerCapacity][];
			edgeDepths = new int[6][];
		} else {
			cornerIndices = null;
			cornerLists = null;
			edgeDepths = null;
		}

		if (useExtended) {
			hasTint = hasTint && (polygonNormals != null || normals != null || thickLook);
			gradientPerFace = gradientPerFace && (polygonNormals != null || normals != null);
		} else if (!useStandard) {
			hasTint = hasTint && (normals != null);
			gradientPerFace = false;
		}
	}

	/**
	 * Sample buffers stay allocated while either this option or `clipToBox` is on.
	 */
	public void setFlatData(boolean enabled) {
		if (clipDepth == enabled)
			return;

		clipDepth = enabled;
		updateSampleData(clipToBox || clipDepth);
	}

	public void setFaceData(boolean enabled) {
		if (clipToBox == enabled)
			return;

		// The sample buffers are updated first; `clipBounds` and `weights` then follow this option
		// alone.
		clipToBox = enabled;
		updateSampleData(clipToBox || clipDepth);
		if (!enabled) {
			clipBounds = null;
			weights = null;
		} else {
			clipBounds = PdVector.resizeArray(null, 2, atomCount);
			weights = new double[2];
		}
	}

	/**
	 * Every buffer here is sized by `cornerCapacity`; `neighbourVectors` get `uvDimension + 1`
	 * components each.
	 */
	private void updateSampleData(boolean enabled) {
		hasSampleData = enabled;
		if (!enabled) {
			sampleVectors = null;
			sampleIndices = null;
			edgeFlags = null;
			neighbourVectors = null;
			ambientTables = null;
		} else {
			sampleVectors = PdVector.resizeArray(null, cornerCapacity, atomCount);
			sampleIndices = new int[cornerCapacity][3];
			edgeFlags = new int[cornerCapacity];
			neighbourVectors = IntVector.resizeVectors(null, cornerCapacity, uvDimension + 1);
			ambientTables = new int[cornerCapacity][6];
		}
	}

	/**
	 * When `minSize` is null, `cachedVectors` keeps whatever it held before.
	 */
	public void setCornerData(boolean enabled) {
		if (!enabled) {
			cornerVectors = null;
			faceRefs = null;
			cachedVectors = null;
			pointAccum = null;
			pointStep = null;
			stripSpans = null;
			neighborIndex = null;
		} else {
			cornerVectors = IntVector.resizeVectors(cornerVectors, cornerCapacity, uvDimension + 1);
			faceRefs = new IntVector[3];
			if (minSize != null) {
				// one entry per pixel along the border of the area
				int size = (minSize.height + minSize.width) * 2;
				// For a `minSize` of 100 by 50 this gives (50 + 100) * 2 = 300 vectors.
				cachedVectors = IntVector.resizeVectors(cachedVectors, size, uvDimension + 1);
			}
			pointAccum = new int[3];
			pointStep = new int[3];
			stripSpans = new int[3];
			neighborIndex = new int[8];
		}
	}

	/**
	 * Every per-vertex array is replaced, so earlier contents are lost; `faceBounds` and the
	 * sample vectors are sized from `atomCount`, which must already be set.
	 */
	public void setCornerCapacity(int maxVertices) {
		this.cornerCapacity = maxVertices;
		screenX = new int[cornerCapacity];
		screenY = new int[cornerCapacity];
		faceCounts = new int[cornerCapacity];
		savedEdgeLines = new int[cornerCapacity][];
		triangleIndices = new int[cornerCapacity][3];
		faceAreas = new int[cornerCapacity];
		faceWeights = new double[cornerCapacity];
		
		// Rebuilds the sample buffers only if they were enabled, now at the new capacity.
		updateSampleData(hasSampleData);
		
		// reallocate the per-vertex tint buffers for the new size
		boolean oldTint = hasTint;
		setFanEnabled(false);
		setFanEnabled(oldTint);

		// A non-null `cornerVectors` is the only sign that corner data was enabled, so it is
		// rebuilt at the new size.
		if (cornerVectors != null)
			setCornerData(true);

		faceBounds = PdVector.resizeArray(null, cornerCapacity, atomCount);
		edgeColors = new int[cornerCapacity][3];

		faceFlags = new int[cornerCapacity];
	}

	// --------------------------------------------------
	// Init
	// --------------------------------------------------

	@Override
	public void resetDefaults() {
		// The superclass runs first, so the values below take precedence over any it sets.
		super.resetDefaults();

		ready = true;
		useStandard = true;
		autoFit = false;
		depthCueing = false;
		alphaMask = defaultColor;
		alphaLevel = 0;
		dragged = false;
		hasSecondarySelection = false;
		hasSelectedBonds = false;
		hasRingFlags = false;
		dirtyIndexes = false;
		vertices = null;
		bondEnds = null;
		curveNormals = null;
		edgeVerts = null;
		Color col = Color.magenta;

		// Every component's range is reset to [-1, 1] until real bounds are computed.
		extents = PdVector.resizeArray(extents, 2, dimension);
		extents[0].fill(-1.0);
		extents[1].fill(1.0);

		tempVector = new IntVector(atomCount);
	}

	public MeshPainter(int dimension) {
		super(dimension);
		// OS index 0 gets a 30 by 25 canvas and every other index 90 by 31; those values also
		// become the default handle and label sizes.
		int os = AppConfig.getOsIndex();
		if (os == 0) {
			canvasWidth = 30;
			canvasHeight = 25;
		} else {
			canvasWidth = 90;
			canvasHeight = 31;
		}
		defaultHandleSize = canvasWidth;
		defaultLabelSize = canvasHeight;

		// Must come before the vectors and `setCornerCapacity` below, since they are sized from it.
		this.atomCount = 3;
		extendedOffset = new PdVector(this.dimension + 1);
		offset = new PdVector(this.dimension);
		homogeneous = new PdVector(atomCount + 1);
		centroid = new PdVector(atomCount);
		normal = new PdVector(atomCount);
		// Starts with room for six vertices; corner data is not built because `cornerVectors` is
		// still null.
		setCornerCapacity(6);
		// The two projected corners of the extent box, also the anchors of the titles.
		controlPoints = IntVector.resizeVectors(controlPoints, 2, atomCount);

		// Unlike the scratch vectors, `tempPoint` follows `dimension`, which is why `applyMask`
		// resizes it.
		tempPoint = new PdVector(this.dimension);
		scratchVectorA = new PdVector(atomCount);
		scratchVectorB = new PdVector(atomCount);
		normalVec = new PdVector(atomCount);
		scratchVectorD = new PdVector(atomCount);
		accumulator = new PdVector(atomCount + 1);

		visible = true;
		autoRescale = true;
		edgesOnce = true;
		clipEnabled2 = true;
		hasSampleData = false;

		clipToBox = false;
		clipDepth = false;
		minDepth = Double.NEGATIVE_INFINITY;
		farClip = Double.MAX_VALUE;

		zBuffer = false;
		depthScaled = false;
		hasPerPointData = false;

		// Runs last so its defaults overwrite the values set above.
		resetDefaults();
	}
}
