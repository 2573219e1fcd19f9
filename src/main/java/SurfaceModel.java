/*
 * Holds a mesh of points, faces, polygons, curves and samples together with display settings, and
 * hands all of it to a MeshPainter in writeTo. Each geometry group keeps a count and a capacity:
 * count setters raise the capacity when needed, and capacity setters resize the main array plus
 * whichever per-element arrays (normals, colors, texture coordinates and so on) already exist.
 * When shared is set, array setters adopt the caller's arrays and capacity setters only record the
 * number; otherwise they copy the first count entries into arrays the model owns.
 * computeFaceNormals and computeVertexNormals derive normals from the points and face index lists.
 * clone returns an unshared model in which each non-null geometry and curve array is replaced by a
 * copy.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;

/**
 * Geometry lives in parallel arrays indexed by point, face, polygon, sample or curve number;
 * dimension, enabled, locked and selected are inherited from DataSource rather than declared here.
 */
public class SurfaceModel extends DataSource {
   public boolean smoothShading;
   public boolean flatShading;
   public boolean wireframe;
   public boolean showVertices;
   public boolean showEdges;
   public boolean doubleSided;
   public boolean useCustomPaint;
   public boolean visible;

   /**
    * Number of <code>Vector</code>s in the <code>points</code> array.
    */
   public int pointCount;
   /**
    * Number of slots the owned per-point arrays are sized to; setPointCount raises it when needed,
    * and setPointCapacity lowers pointCount whenever the count would end up above it.
    */
   public int pointCapacity;

   /**
    * Points defining the shape of the surface
    */
   public PdVector points[];

   public String labels[][];
   public Color pointColors[];
   public PdVector normals[]; // vertex normals
   public PdVector texCoords[];
   public PdVector centroidVector;
   public boolean closedCurve;
   public boolean normalsFlipped;
   public boolean reverseOrder;
   public boolean showVertexColors;
   public boolean clipEnabled;
   public boolean depthTest;
   public boolean smoothCurve;
   public double radius;
   public Color lineColor;
   public Color fillColor;
   public double lineWidth;
   public double alpha;
   public Color accentColor;

   /**
    * Once setCurveCount has run, this is the length of every per-curve array below; the curve
    * setters index those arrays directly, so indices must stay below it.
    */
   public int curveCount;
   public int[] curveDegrees;
   public PdVector[][] curveControlPoints;
   public boolean[] curveFilled;
   public Color[][] curveColors;
   public String[] curveNames;
   public boolean useCurveGrid;
   public boolean[] curveVisible;
   public boolean[] curveClosed;
   public boolean[] curveSmooth;
   public double[] curveWidths;
   public double[] curveAlphas;
   public boolean[] curveSelected;
   public Color[] curveStroke;

   public double scale;
   public Color background;
   public double tolerance;
   public boolean drawBorder;
   public int uvDimension;
   public boolean transparent;
   public boolean antialias;
   public int subdivisions;
   public String textureName;
   public boolean shared;
   public Image texture;
   public int offsetX;
   public int offsetY;
   public PdVector[] cropBounds;  // proportional X0--X1, Y0--Y1 values in image ranging from 0-1.0
   public Dimension size;
   public int depth;
   public double xScale;
   public double yScale;
   public double zScale;

   public int polygonCount;
   public int polygonCapacity;
   /**
    * -1 means polygons may differ in size; otherwise it is the entry count that setPolygonCapacity
    * and setPolygonSides give every polygon slot.
    */
   public int polygonSides;
   public IntVector[] polygons;
   public Color[] polygonColors;
   public PdVector[] polygonNormals;
   public PdVector faceCentroid;

   public boolean hasFaceNormals;
   public boolean closedSurface;
   public boolean renderFaces;
   public boolean renderBack;
   public boolean renderLines;
   public boolean renderPoints;
   public boolean renderNormals;
   public boolean showBounds;
   public Color strokeColor;
   public Color gridColor;
   public double gridSpacing;
   public double lineLength;
   public double arrowScale;
   public Color edgeColor;

   /**
    * Length that setSampleCount gives sampleSegments and, when they exist, sampleColors and
    * sampleWeights.
    */
   public int sampleCount;
   public IntVector sampleSegments[];
   public Color sampleColors[];
   public PdVector sampleWeights;
   public IntVector[] shadowFaces;

   public boolean useShadow;
   public boolean castShadow;
   public boolean receiveShadow;
   public boolean bumpMapping;
   public boolean specular;
   public Color ambientColor;
   public Color diffuseColor;
   public double shininess;
   public boolean fogEnabled;

   public int layerCount;
   public String[] layerNames;
   public boolean outlineOn;
   public boolean[] layerVisible;
   public boolean dashed;
   public Color outlineColor;
   public Color outlineFill;
   public Color layerColors[];
   public double outlineWidth;
   public double[] layerOpacity;
   public boolean[] layerLocked;
   public IntVector[] layerFaces;
   public IntVector[] layerSegments;

   /**
    * Set to -1 in order to allow faces to have a variable number of sides.
    */
   public int faceSides;
   public int maxSides = 300; // upper bound on the number of sides of a single face
   /**
    * Slots from faceCount up to faceCapacity are spare storage; switching to variable sides
    * empties them, while used faces keep their entries.
    */
   public int faceCount;
   public int faceCapacity;
   public IntVector faces[];
   public Color elementColors[];
   public PdVector faceNormals[];
   public PdVector[][] faceVertexNormals;

   public boolean animated;
   public boolean editable;
   public boolean selectable;
   public Color globalElementColor;
   public Color normalColor;
   public Color shadowColor;
   public Color faceColors[];
   public boolean showAxes;
   public boolean showGrid;
   public boolean dragging;
   public boolean snapToPoints;
   public boolean gridSnap;
   public double highlightWidth;
   public double highlightAlpha;
   public Color highlightColor;
   /**
    * Per-face index vectors parallel to faces; when ensureNormalFaces rebuilds them, or a face's
    * size changes, the affected entries are reset to -1.
    */
   public IntVector normalFaces[];

   public DataSource createChild(Matrix t, boolean linkChanges, boolean linkScale) {
      return null;
   }

   // Connects a cols x rows grid of points into triangle or quadrilateral faces.
   public void buildGridFaces(int cols, int rows, boolean closeX, boolean closeY) {
      // A grid needs at least two points each way to form a cell; smaller input returns at once
      // and leaves faces unchanged.
      if (cols < 2 || rows < 2) {
         return;
      }
      int idx = 0;
      int vertIdx;
      int nextVert;
      // Cells per direction: n points give n - 1 cells, and closing a direction adds one
      // wrap-around cell whose far edge returns to index 0 through the % below. For cols = 4 with
      // closeX, the last cell joins point column 3 to column 0.
      int colSpan = cols - 1;
      int rowSpan = rows - 1;
      if (closeX) {
         colSpan++;
      }
      if (closeY) {
         rowSpan++;
      }
      int row = 0;
      int col = 0;
      // Triangles are built only when faceSides already equals 3; any other value, including -1,
      // takes the quad branch. Point (i, j) sits at index i * rows + j, where the outer loop runs
      // i over colSpan and the inner loop runs j over rowSpan.
      if (faceSides == 3) { // two triangles per grid cell
         setFaceCount(2 * colSpan * rowSpan);
         for (row = 0; row < colSpan; row++) {
            nextVert = (row + 1) % cols;
            for (col = 0; col < rowSpan; col++) {
               vertIdx = (col + 1) % rows;
               // Each cell is split along the diagonal from (i, j+1) to (i+1, j). For cols = 3,
               // rows = 2 and no closing, the first cell gives faces (0, 2, 1) and (1, 2, 3), and
               // the second gives (2, 4, 3) and (3, 4, 5).
               faces[idx].data[0] = row * rows + col;
               faces[idx].data[1] = nextVert * rows + col;
               faces[idx].data[2] = row * rows + vertIdx;
               idx++;

               faces[idx].data[0] = row * rows + vertIdx;
               faces[idx].data[1] = nextVert * rows + col;
               faces[idx].data[2] = nextVert * rows + vertIdx;

               idx++;
            }
         }
      } else {
         // Side count 4 is fixed before setFaceCount, so the existing slots are resized to 4
         // entries and any slots the capacity change adds are created with faceSides = 4; that
         // makes data[3] writable. Each quad lists (i, j), (i+1, j), (i+1, j+1), (i, j+1), so the
         // 3 x 2 example gives (0, 2, 3, 1) first.
         setFixedSides(4);
         setFaceCount(colSpan * rowSpan);
         for (row = 0; row < colSpan; row++) {
            nextVert = (row + 1) % cols;
            for (col = 0; col < rowSpan; col++) {
               vertIdx = (col + 1) % rows;
               faces[idx].data[0] = row * rows + col;
               faces[idx].data[1] = nextVert * rows + col;
               faces[idx].data[2] = nextVert * rows + vertIdx;
               faces[idx].data[3] = row * rows + vertIdx;
               idx++;
            }
         }
      }
   }

   /**
    * For each face, adds up the unit normals found at every corner and normalizes the total, so a
    * face with more than three points gets an averaged normal. It returns false with no faces or
    * when dimension is 1 or 2, and then faceNormals is not touched; otherwise faceNormals is sized
    * to faceCapacity and only the first faceCount entries are computed.
    */
   public boolean computeFaceNormals() {
      if (faceCount < 1) {
         return false;
      }
      if ((dimension == 1) || (dimension == 2)) {
         return false;
      }
      int nIdx;
      int vIdx;
      ensureFaceNormals();
      PdVector v0 = new PdVector(dimension);
      PdVector v1 = new PdVector(dimension);
      PdVector tv = new PdVector(dimension);
      // The loop below only adds into the normals, so the old values have to be cleared first.
      PdVector.fillAllWith(faceNormals, 0.0);
      for (nIdx = 0; nIdx < faceCount; nIdx++) {
         int pointCount = faces[nIdx].size();
         for (vIdx = 0; vIdx < pointCount; vIdx++) { // each corner adds a normal
            // At corner vIdx the two edges run from p1 to p0 and from p1 to p2, and v1 × v0 gives
            // that corner's normal. For a flat convex square every corner gives the same unit
            // vector, so the sum has length 4 and normalizes back to that vector.
            PdVector p0 = points[faces[nIdx].data[vIdx]];
            PdVector p1 = points[faces[nIdx].data[(vIdx + 1) % pointCount]];
            PdVector p2 = points[faces[nIdx].data[(vIdx + 2) % pointCount]];
            v0.setDifference(p0, p1);
            v1.setDifference(p2, p1);
            tv.setCrossProduct(v1, v0);
            // A corner adds to the sum only when normalize returns true, so a degenerate corner
            // does not disturb it.
            if (tv.normalize()) {
               faceNormals[nIdx].add(tv);
            }
         }
      }
      for (nIdx = 0; nIdx < faceCount; nIdx++) { // normalize all normals
         faceNormals[nIdx].normalize();
      }
      return true;
   }

   /**
    * Builds each point's normal from the faces around it. Every corner of every face with at least
    * three points adds the unit cross product of its incoming and outgoing edges to that corner's
    * point, and the sums are normalized at the end. It requires dimension 3 and at least one point
    * and one face; otherwise it returns false and leaves normals as they were.
    */
   public boolean computeVertexNormals() {
      if (pointCount < 1 || faceCount < 1) {
         return false;
      }
      if (3 != dimension) {
         return false;
      }
      ensureNormalsArray();
      PdVector v0 = new PdVector(dimension);
      PdVector v1 = new PdVector(dimension);
      PdVector tv = new PdVector(dimension); // holds cross product result
      // The sums must start from zero because the face loop only adds.
      PdVector.fillAllWith(normals, 0.0);  // reset all normals
      for (int nIdx = 0; nIdx < faceCount; nIdx++) { // each face contributes to its corner points
         int vCount = faces[nIdx].size();
         if (vCount >= 3) {
            int[] idxs = faces[nIdx].data;
            int idx;
            // Seeding with the last two points makes v0 the edge into the last point, so the first
            // pass handles the corner at that point. For a triangle a, b, c: v0 = c - b, then
            // corner c gets (c - b) × (a - c), corner a gets (a - c) × (b - a), and corner b gets
            // (b - a) × (c - b).
            PdVector p0 = points[idxs[(vCount - 2) % vCount]];
            PdVector p1 = points[idxs[(vCount - 1) % vCount]];
            v0.setDifference(p1, p0);
            for (int vIdx = 0; vIdx < vCount; vIdx++) {
               // idx is the point one step before vIdx, wrapping to the last point when vIdx is 0;
               // it is the corner where the edge held in v0 meets the edge computed next.
               idx = idxs[(vIdx - 1 + vCount) % vCount];
               PdVector s = p1; // swap vertices
               p1 = points[idxs[vIdx]];
               p0 = s;
               v1.setDifference(p1, p0);
               boolean chk = (tv.setCrossProduct(v0, v1));
               // The outgoing edge becomes the incoming edge of the next corner, so each edge is
               // computed only once.
               v0.copyIfChanged(v1);
               // A corner is counted only when both the cross product call and normalize report
               // true, so degenerate corners leave the sum alone.
               if (chk && tv.normalize()) {
                  normals[idx].add(tv);
               }
            }
         }
      }
      // Every slot below pointCount is normalized here, including points that no face uses.
      for (int idx = 0; idx < pointCount; idx++) { // normalize all normals
         normals[idx].normalize();
      }
      return true;
   }

   public void setSubdivisions(int v) {
      subdivisions = v;
   }

   public int getSubdivisions() {
      return subdivisions;
   }

   public void setAntialias(boolean v) {
      antialias = v;
   }

   public void setTransparent(boolean v) {
      transparent = v;
   }

   public void setOutlineOn(boolean v) {
      outlineOn = v;
   }

   public void setShowGrid(boolean v) {
      showGrid = v;
   }

   public void setShowAxes(boolean v) {
      showAxes = v;
   }

   public void setLocked(boolean v) {
      locked = v;
   }

   public void setSelectable(boolean v) {
      selectable = v;
   }

   public void setEditable(boolean v) {
      editable = v;
   }

   /**
    * Returns early when the value does not change. Hiding the model computes face normals if none
    * exist yet; showing it only sets the field.
    */
   public void setVisible(boolean v) {
      if (visible == v) {
         return;
      }
      visible = v;
      if (!visible) {
         if (faceNormals == null) {
            computeFaceNormals();
         }
      }
   }

   public void setEnabled(boolean v) {
      enabled = v;
   }

   public void setAnimated(boolean v) {
      animated = v;
   }

   public boolean isAntialias() {
      return antialias;
   }

   public boolean isTransparent() {
      return transparent;
   }

   public boolean isLocked() {
      return locked;
   }

   public boolean isEditable() {
      return editable;
   }

   public boolean isVisible() {
      return visible;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public boolean isGridSnapEnabled() {
      return isGridSnap();
   }

   public void setGridSnap(boolean s) {
      gridSnap = s;
   }

   public boolean isGridSnap() {
      return gridSnap;
   }

   public void setSnapToPoints(boolean snapToPoints) {
      this.snapToPoints = snapToPoints;
   }

   public boolean isSnapToPoints() {
      return this.snapToPoints;
   }

   public void setDragging(boolean b) {
      dragging = b;
   }

   public boolean isDragging() {
      return dragging;
   }

   public void setSpecular(boolean b) {
      specular = b;
   }

   public void setSelected(boolean b) {
      selected = b;
   }

   public boolean isSelected() {
      return selected;
   }

   public void setBumpMapping(boolean v) {
      bumpMapping = v;
   }

   public void setUseShadow(boolean v) {
      useShadow = v;
   }

   public boolean isUseShadow() {
      return useShadow;
   }

   public void setHasFaceNormals(boolean v) {
      hasFaceNormals = v;
   }

   public void setShowBounds(boolean v) {
      showBounds = v;
   }

   public void setRenderNormals(boolean v) {
      renderNormals = v;
   }

   public void setRenderPoints(boolean v) {
      renderPoints = v;
   }

   public void setRenderLines(boolean v) {
      renderLines = v;
   }

   public void setRenderBack(boolean v) {
      renderBack = v;
   }

   public void setClosedSurface(boolean v) {
      closedSurface = v;
   }

   public void setRenderFaces(boolean v) {
      renderFaces = v;
   }

   public void setSmoothCurve(boolean v) {
      smoothCurve = v;
   }

   public void setDepthTest(boolean v) {
      depthTest = v;
   }

   public void setClipEnabled(boolean v) {
      clipEnabled = v;
   }

   public void setShowVertexColors(boolean v) {
      showVertexColors = v;
   }

   public void setClosedCurve(boolean b) {
      closedCurve = b;
   }

   public void setDoubleSided(boolean b) {
      doubleSided = b;
   }

   public void setShowEdges(boolean b) {
      showEdges = b;
   }

   public void setShowVertices(boolean b) {
      showVertices = b;
   }

   public void setWireframe(boolean b) {
      wireframe = b;
   }

   public void setFlatShading(boolean v) {
      flatShading = v;
   }

   public void setSmoothShading(boolean v) {
      smoothShading = v;
   }

   public void setNormalsFlipped(boolean v) {
      normalsFlipped = v;
   }

   public void setReverseOrder(boolean b) {
      reverseOrder = b;
   }

   public boolean isReverseOrder() {
      return reverseOrder;
   }

   public void setUseCustomPaint(boolean v) {
      useCustomPaint = v;
   }

   public boolean isClosedCurve() {
      return closedCurve;
   }

   public boolean isDoubleSided() {
      return doubleSided;
   }

   public boolean isShowEdges() {
      return showEdges;
   }

   public boolean isShowVertices() {
      return showVertices;
   }

   public boolean isWireframe() {
      return wireframe;
   }

   public boolean isFlatShading() {
      return flatShading;
   }

   public boolean isSmoothShading() {
      return smoothShading;
   }

   /**
    * Writes one face's point indices. The index must be below faceCount, and a null vector or a
    * bad index returns false with nothing changed. Sizes above maxSides are clamped, and
    * setFaceVertexCount may switch the model between fixed and variable sides before the copy.
    */
   public boolean setFace(int faceIdx, IntVector vect) {
      if (faceIdx < 0 || faceIdx > faceCount - 1) {
         return false;
      }
      if (vect == null) {
         return false;
      }
      int vCount = vect.size();
      // With the default maxSides of 300, a 350-entry vector makes the face sized for 300 entries.
      if (vCount > maxSides) {
         vCount = maxSides;
      }
      // setFaceVertexCount ignores counts below 3 and counts equal to faceSides, so in those cases
      // the face keeps its current size when copyFrom runs.
      setFaceVertexCount(faceIdx, vCount);
      faces[faceIdx].copyFrom(vect);
      return true;
   }

   /**
    * Returns the stored vector itself, so edits made through it change the model; out-of-range
    * indices give null.
    */
   public IntVector getFace(int idx) {
      if (idx >= 0 && idx < faceCount) {
         return faces[idx];
      }
      return null;
   }

   /**
    * The count grows first so that the new last index is valid for setFace; a model with 5 faces
    * stores the new one at index 5.
    */
   public int addFace(IntVector f) {
      setFaceCount(faceCount + 1);
      setFace(faceCount - 1, f);
      return faceCount - 1;
   }

   /**
    * The array setters below follow the same rules. Null clears the field, and an array shorter
    * than the relevant count is ignored without notice. A shared model keeps the caller's array;
    * an unshared one sizes its own array and copies the first count entries.
    */
   public void setNormalFaces(IntVector[] v) {
      if (v == null) {
         normalFaces = null;
         return;
      }
      if (v.length < faceCount) {
         return;
      }
      if (isShared()) {
         normalFaces = v;
         return;
      }
      ensureNormalFaces();
      // ensureNormalFaces may rebuild the array filled with -1; the copy then overwrites the first
      // faceCount entries.
      IntVector.copyVectors(normalFaces, 0, v, 0, faceCount);
   }

   /**
    * Unshared models accept the input only if every used face has a non-null row whose length
    * equals that face's point count. One mismatch rejects the whole array before anything is
    * written.
    */
   public void setFaceVertexNormals(PdVector[][] vertexNormals2) {
      if (vertexNormals2 == null) {
         this.faceVertexNormals = null;
         return;
      }
      if (vertexNormals2.length < faceCount) {
         return;
      }
      if (isShared()) {
         faceVertexNormals = vertexNormals2;
      } else {
         for (int i = 0; i < faceCount; i++) {
            if (vertexNormals2[i] == null || vertexNormals2[i].length != faces[i].size()) {
               return;
            }
         }
         // Rows are sized from each face's current point count, the same count the check above
         // compares against.
         ensureFaceVertexNormals();
         for (int i = 0; i < faceCount; i++) {
            PdVector.copyArrayRange(faceVertexNormals[i], 0, vertexNormals2[i], 0, faces[i].size());
         }

      }
   }

   /**
    * Applies the null, length and sharing rules of setNormalFaces to the per-face normal vectors.
    */
   public void setFaceNormals(PdVector[] v) {
      if (v == null) {
         faceNormals = null;
         return;
      }
      if (v.length < faceCount) {
         return;
      }
      if (isShared()) {
         faceNormals = v;
      } else {
         ensureFaceNormals();
         PdVector.copyArrayRange(faceNormals, 0, v, 0, faceCount);
      }
   }

   /**
    * Applies the same rules to per-face colors; the unshared path sizes faceColors to faceCapacity
    * first.
    */
   public void setFaceColors(Color[] v) {
      if (v == null) {
         faceColors = null;
         return;
      }
      if (v.length < faceCount) {
         return;
      }
      if (isShared()) {
         this.faceColors = v;
      } else {
         ensureFaceColors();
         ColorArrays.copyColors(faceColors, 0, v, 0, faceCount);
      }
   }

   public void setElementColors(Color[] v) {
      if (v == null) {
         elementColors = null;
         return;
      }
      if (v.length < faceCount) {
         return;
      }
      if (isShared()) {
         this.elementColors = v;
      } else {
         ensureElementColors();
         ColorArrays.copyColors(elementColors, 0, v, 0, faceCount);
      }
   }

   /**
    * Replaces every face index list. Null or empty input is ignored when there are no faces, and
    * input shorter than faceCount is ignored in all cases. A shared model adopts the array and
    * takes its length as capacity, without resizing anything else.
    */
   public void setFaces(IntVector[] newFaces) {
      if ((newFaces == null || newFaces.length == 0) && (faceCount == 0)) {
         return;
      }
      if (newFaces == null || newFaces.length < faceCount) {
         return;
      }
      if (isShared()) {
         faces = newFaces;
         if (faceCapacity != newFaces.length) {
            setFaceCapacity(newFaces.length);
         }
      } else {
         // commonSize records whether every used face has the same count. It starts from the first
         // face's size, or -1 if that face has fewer than 3 points, and becomes -1 at the first
         // difference. For sizes 4, 4, 3 it ends as -1, so the model switches to variable sides.
         int pCount = 0, maxCount = 0;
         int commonSize = newFaces[0].size();
         if (commonSize < 3) {
            commonSize = -1;
         }
         for (int fI = 0; fI < faceCount; fI++) {
            pCount = newFaces[fI].size();

            // Sizes are clamped to maxSides before the slot is resized, matching what setFace
            // does.
            if (pCount > maxSides) {
               maxCount = pCount;
               pCount = maxSides;
            }
            // Each slot, and its normalFaces entry, is resized before copying so that copyVectors
            // writes into vectors of the right size.
            if (pCount != faces[fI].size()) {
               faces[fI].ensureSize(pCount);
               if (normalFaces != null) {
                  normalFaces[fI].ensureSize(pCount);
               }
            }
            if (commonSize != -1) {
               if (pCount != commonSize) {
                  commonSize = -1;
               }
            }
         }
         // Adopting the common size, or -1, keeps faceSides consistent with the new lists;
         // commonSize here is always -1 or at least 3, so setFixedSides accepts it.
         if (faceSides != commonSize) {
            setFixedSides(commonSize);
         }
         IntVector.copyVectors(faces, 0, newFaces, 0, faceCount);
      }
   }

   /**
    * Unlike setFace, an index past the end grows polygonCount to index + 1 instead of failing;
    * only negative indices and null return false.
    */
   public boolean setPolygon(int polygonIdx, IntVector p) {
      if (polygonIdx < 0) {
         return false;
      }
      if (p == null) {
         return false;
      }
      if (polygonIdx >= this.polygonCount) {
         setPolygonCount(polygonIdx + 1);
      }
      int s = p.size();
      polygons[polygonIdx].ensureSize(s);
      polygons[polygonIdx].copyFrom(p);
      // A polygon whose size differs from polygonSides marks the set as variable: with
      // polygonSides 4, storing a triangle sets it to -1. Once it is -1 it stays -1 here, because
      // no size equals -1.
      if (polygonSides != s) {
         polygonSides = -1;
      }
      return true;
   }

   public IntVector getPolygon(int idx) {
      if (idx >= 0 && idx < polygonCount) {
         return polygons[idx];
      }
      return null;
   }

   /**
    * Returns the new polygon's index, which is the previous polygonCount.
    */
   public int addPolygon(IntVector p) {
      this.setPolygonCount(polygonCount + 1);
      this.setPolygon(polygonCount - 1, p);
      return polygonCount - 1;
   }

   /**
    * Keeps one value per polygon slot. A new vector is filled with gridSpacing, the value
    * setGlobalPolygonSize stores; an existing vector is resized to polygonCapacity.
    */
   public void ensureCentroid() {
      if (faceCentroid == null) {
         faceCentroid = new PdVector(polygonCapacity);
         faceCentroid.fill(gridSpacing);
      } else if (faceCentroid.size() != polygonCapacity) {
         faceCentroid.resize(polygonCapacity);
      }
   }

   /**
    * The size is checked against polygonCount, because ensureCentroid sizes this vector by polygon
    * capacity.
    */
   public void setFaceCentroid(PdVector v) {
      if (v == null) {
         faceCentroid = null;
         return;
      }
      if (v.size() < polygonCount) {
         return;
      }
      if (isShared()) {
         this.faceCentroid = v;
      } else {
         ensureCentroid();
         faceCentroid.copyRange(0, v, 0, polygonCount);
      }
   }

   /**
    * The unshared path sizes polygonNormals through ensureSampleNormals, which allocates
    * polygonCapacity vectors with dimension components each.
    */
   public void setPolygonNormals(PdVector[] v) {
      if (v == null) {
         polygonNormals = null;
         return;
      }
      if (v.length < polygonCount) {
         return;
      }
      if (isShared()) {
         polygonNormals = v;
      } else {
         ensureSampleNormals();
         PdVector.copyArrayRange(polygonNormals, 0, v, 0, polygonCount);
      }
   }

   /**
    * The unshared path sizes polygonColors through ensureSampleVertexColors, to polygonCapacity
    * entries.
    */
   public void setPolygonColors(Color[] v) {
      if (v == null) {
         polygonColors = null;
         return;
      }
      if (v.length < polygonCount) {
         return;
      }
      if (isShared()) {
         polygonColors = v;
      } else {
         ensureSampleVertexColors();
         ColorArrays.copyColors(polygonColors, 0, v, 0, polygonCount);
      }
   }

   /**
    * Unlike setFaces, this never changes polygonSides; each used slot is resized to the incoming
    * size before the copy.
    */
   public void setPolygons(IntVector[] newPolygons) {
      if ((newPolygons == null || newPolygons.length == 0) && (polygonCount == 0)) {
         return;
      }
      if (newPolygons == null || newPolygons.length == 0 || newPolygons.length < polygonCount) {
         return;
      }
      if (isShared()) {
         polygons = newPolygons;
         if (polygonCapacity != newPolygons.length) {
            setPolygonCapacity(newPolygons.length);
         }
      } else {
         for (int i = 0; i < polygonCount; i++) {
            polygons[i].ensureSize(newPolygons[i].size());
         }
         IntVector.copyVectors(polygons, 0, newPolygons, 0, polygonCount);
      }
   }

   public void setTolerance(double v) {
      tolerance = v;
   }

   public void setDrawBorder(boolean drawBorder) {
      this.drawBorder = drawBorder;
   }

   public void setBackground(Color c) {
      background = c;
   }

   public void setScale(double scale) {
      this.scale = scale;
   }

   /**
    * Copies the width and height into the existing Dimension, so size must be non-null; the
    * constructors create it as 1 x 1.
    */
   public void setSize(Dimension d) {
      this.size.setSize(d);
   }

   /**
    * Returns the live Dimension, not a copy.
    */
   public Dimension getSize() {
      return size;
   }

   public void setDepth(int depth) {
      this.depth = depth;
   }

   public int getDepth() {
      return depth;
   }

   public void setOffsetY(int offsetY) {
      this.offsetY = offsetY;
   }

   public int getOffsetY() {
      return offsetY;
   }

   public void setOffsetX(int offsetX) {
      this.offsetX = offsetX;
   }

   public int getOffsetX() {
      return offsetX;
   }

   /**
    * Requires exactly two corner vectors, the low and high fractions that writeTo reads; any other
    * length is ignored. Unshared models store clones of both vectors in a new array instead of
    * keeping the caller's.
    */
   public void setCropBounds(PdVector[] cropBounds) {
      if (cropBounds == null) {
         this.cropBounds = null;
         return;
      }
      if (cropBounds.length != 2) {
         return;
      }
      if (isShared()) {
         this.cropBounds = cropBounds;
      } else {
         this.cropBounds = new PdVector[2];
         this.cropBounds[0] = (PdVector) cropBounds[0].clone();
         this.cropBounds[1] = (PdVector) cropBounds[1].clone();
      }
   }

   /**
    * A shared model keeps the arrays that its setters are given instead of copying them.
    */
   public void setShared(boolean b) {
      shared = b;
   }

   public boolean isShared() {
      return shared;
   }

   public void setTexture(Image texture) {
      this.texture = texture;
   }

   public void setTextureImage(String s) {
      textureName = s;
   }

   public String getTextureName() {
      return textureName;
   }

   /**
    * The length is checked against pointCount, and ensureTexCoords gives each owned row
    * uvDimension components rather than dimension.
    */
   public void setTexCoords(PdVector[] v) {
      if (v == null) {
         texCoords = null;
         return;
      }
      if (v.length < pointCount) {
         return;
      }
      if (isShared()) {
         texCoords = v;
      } else {
         ensureTexCoords();
         PdVector.copyArrayRange(texCoords, 0, v, 0, pointCount);
      }
   }

   /**
    * Holds one number per point; a newly owned vector starts filled with radius.
    */
   public void setCentroidVector(PdVector v) {
      if (v == null) {
         centroidVector = null;
         return;
      }
      if (v.size() < pointCount) {
         return;
      }
      if (isShared()) {
         this.centroidVector = v;
      } else {
         ensureCentroidVector();
         this.centroidVector.copyRange(0, v, 0, pointCount);
      }
   }

   public void setNormals(PdVector[] v) {
      if (v == null) {
         normals = null;
         return;
      }
      if (v.length < pointCount) {
         return;
      }
      if (isShared()) {
         this.normals = v;
      } else {
         ensureNormalsArray();
         PdVector.copyArrayRange(normals, 0, v, 0, pointCount);
      }

   }

   public void setPointColors(Color[] v) {
      if (v == null) {
         pointColors = null;
         return;
      }
      if (v.length < pointCount) {
         return;
      }
      if (isShared()) {
         this.pointColors = v;
      } else {
         ensurePointColors();
         ColorArrays.copyColors(pointColors, 0, v, 0, pointCount);
      }
   }

   /**
    * The unshared path builds a new pointCount by dimension matrix and copies it cell by cell, so
    * each v[i] needs at least dimension entries.
    */
   public void setLabels(String[][] v) {
      if (v == null) {
         labels = null;
         return;
      }
      if (v.length < pointCount) {
         return;
      }
      if (isShared()) {
         this.labels = v;
      } else {
         labels = new String[pointCount][dimension];
         for (int i = 0; i < pointCount; i++) {
            for (int j = 0; j < dimension; j++) {
               labels[i][j] = v[i][j];
            }
         }
      }
   }

   /**
    * Replaces the existing points; the vector size must agree with the model's dimension.
    */
   public void setPoints(PdVector[] newPoints) {
      if ((newPoints == null || newPoints.length == 0) && (pointCount == 0)) {
         return;
      }
      if (newPoints == null || newPoints.length == 0 || newPoints.length < pointCount) {
         return;
      }
      // Only the first vector's size is checked against getDimension; for a 3-D model, a first
      // point of size 2 rejects the call.
      if (newPoints[0] == null || newPoints[0].size() != getDimension()) {
         return;
      }
      // A shared model adopts the array and takes its length as capacity; setPointCapacity resizes
      // nothing in shared mode but still lowers pointCount if needed.
      if (isShared()) {
         points = newPoints;
         if (pointCapacity != newPoints.length) {
            setPointCapacity(newPoints.length);
         }
      } else {
         // Unshared models copy into the existing point slots, so pointCount, and with it the
         // slots, must already be set, for example through setPointCount.
         PdVector.copyArrayRange(points, 0, newPoints, 0, pointCount);
      }
   }

   public void setOutlineWidth(double value) {
      outlineWidth = value;
   }

   public void setOutlineFill(Color v) {
      outlineFill = v;
   }

   public void setOutlineColor(Color v) {
      outlineColor = v;
   }

   public void setZScale(double d) {
      zScale = d;
   }

   public void setHighlightAlpha(double d) {
      highlightAlpha = d;
   }

   public void setHighlightWidth(double d) {
      highlightWidth = d;
   }

   public void setHighlightColor(Color c) {
      highlightColor = c;
   }

   public void setNormalColor(Color c) {
      normalColor = c;
   }

   public void setShadowColor(Color c) {
      shadowColor = c;
   }

   public void setGlobalElementColor(Color c) {
      globalElementColor = c;
   }

   /**
    * Stored in shininess. writeTo sends it out as the painter's global edge size when shadows or
    * custom paint are on, and ensureSampleWeights fills new weights with it.
    */
   public void setGlobalEdgeSize(double d) {
      shininess = d;
   }

   public void setDiffuseColor(Color c) {
      diffuseColor = c;
   }

   /**
    * Stored in ambientColor, which writeTo forwards through setGlobalEdgeColor under the same
    * condition.
    */
   public void setGlobalEdgeColor(Color c) {
      ambientColor = c;
   }

   public void setArrowScale(double d) {
      arrowScale = d;
   }

   public void setLineLength(double d) {
      lineLength = d;
   }

   public void setEdgeColor(Color c) {
      edgeColor = c;
   }

   /**
    * Stored in gridSpacing, which getGridSpacing returns, writeTo forwards, and ensureCentroid
    * uses to fill a new centroid vector.
    */
   public void setGlobalPolygonSize(double d) {
      gridSpacing = d;
   }

   public void setGridColor(Color c) {
      gridColor = c;
   }

   /**
    * Stored in strokeColor, which writeTo sends as the painter's global polygon color.
    */
   public void setGlobalPolygonColor(Color c) {
      strokeColor = c;

   }

   public double getGridSpacing() {
      return gridSpacing;
   }

   public Color getStrokeColor() {
      return strokeColor;
   }

   public void setAlpha(double d) {
      alpha = d;
   }

   public void setLineWidth(double d) {
      lineWidth = d;
   }

   public void setAccentColor(Color color) {
      accentColor = color;
   }

   /**
    * Stored in radius, which also fills a newly created centroidVector.
    */
   public void setGlobalVertexSize(double d) {
      radius = d;
   }

   public void setFillColor(Color color) {
      fillColor = color;
   }

   /**
    * Stored in lineColor, which writeTo sends back out as the global vertex color.
    */
   public void setGlobalVertexColor(Color color) {
      lineColor = color;

   }

   public double getRadius() {
      return radius;
   }

   /**
    * Sizes one row per face slot to that face's point count, using vectors of uvDimension
    * components. Every row goes through resizeArray on each call, even when the outer array
    * already fits, and faces[i] is read for every slot up to faceCapacity, so faces must be
    * allocated.
    */
   public void ensureFaceVertexNormals() {
      int i;
      if (faceVertexNormals == null
         || faceVertexNormals.length != faceCapacity) {
         faceVertexNormals = new PdVector[faceCapacity][];
      }
      for (i = 0; i < faceCapacity; i++) {
         faceVertexNormals[i] = PdVector.resizeArray(faceVertexNormals[i], faces[i].size(), uvDimension);
      }

   }

   public void ensureFaceNormals() { // synchronize with number of faces
      // Rebuilds when the array is missing, when its length differs from faceCapacity, or when its
      // first vector's size differs from dimension; only the first vector is checked.
      if (faceNormals == null
         || faceNormals.length != faceCapacity
         || (faceNormals.length > 0 && faceNormals[0] != null && faceNormals[0].size() != dimension)) {
         faceNormals = PdVector.resizeArray(faceNormals, faceCapacity, dimension);
      }
   }

   public void ensureFaceColors() {
      if (faceColors == null || faceColors.length != faceCapacity) {
         faceColors = ColorArrays.resizeColors(faceColors, faceCapacity);
      }
   }

   public void ensureElementColors() {  // synchronize with number of faces
      if (elementColors == null || elementColors.length != faceCapacity) {
         elementColors = ColorArrays.resizeColors(elementColors, faceCapacity);
      }
   }

   /**
    * Keeps the array only if it has one entry per face slot and each entry's backing data array
    * has the same length as its face's. Any mismatch rebuilds it and resets every index to -1,
    * which discards the previous normal indices.
    */
   public void ensureNormalFaces() {
      boolean indicesMatch = true;
      if (normalFaces == null || normalFaces.length != faceCapacity) {
         indicesMatch = false;
      } else {
         for (int i = 0; i < faceCapacity; i++) {
            if (normalFaces[i].data == null || faces[i].data == null || (normalFaces[i].data.length != faces[i].data.length)) {
               indicesMatch = false;
               break;
            }
         }
      }
      if (indicesMatch) {
         return;
      } else {
         if (faceSides != -1) {	// all faces have the same size
            normalFaces = IntVector.resizeVectors(normalFaces, faceCapacity, faceSides);
         } else {	// different sizes, resize each vector
            normalFaces = IntVector.resizeVectors(normalFaces, faceCapacity);
            for (int i = 0; i < faceCapacity; i++) {
               normalFaces[i].ensureSize(faces[i].size());
            }
         }
         for (int i = 0; i < faceCapacity; i++) {
            normalFaces[i].fill(-1);
         }
      }

   }

   /**
    * Capacity grows to exactly n. It shrinks only when n is under half the capacity and also more than 100 below it:
    * capacity 1000 shrinks at n = 400, but capacity 150 stays at n = 60.
    */
   public void setFaceCount(int n) {
      if (faceCount == n) {
         return;
      }
      // With small capacities the second test blocks shrinking: starting from a nonzero count,
      // capacity 80 stays at n = 0 because 0 is not below -20, while capacity 150 shrinks at n =
      // 0.
      if (n > faceCapacity || (n < faceCapacity / 2 && n < (faceCapacity - 100))) {
         setFaceCapacity(n);
      }
      faceCount = n;
   }

   /**
    * A shared model only records the number and returns, so its arrays and faceCount stay as the
    * caller supplied them. An unshared model resizes faces, using faceSides when the side count is
    * fixed, then each per-face array that is non-null; arrays that are null stay null.
    */
   public void setFaceCapacity(int newCapacity) {
      if (faceCapacity == newCapacity) {
         return;
      }
      faceCapacity = newCapacity;
      if (isShared()) {
         return;
      }
      if (faceSides > -1) {
         faces = IntVector.resizeVectors(faces, newCapacity, faceSides);
      } else {
         faces = IntVector.resizeVectors(faces, newCapacity);
      }
      if (normalFaces != null) {
         ensureNormalFaces();
      }
      if (elementColors != null) {
         ensureElementColors();
      }
      if (faceColors != null) {
         ensureFaceColors();
      }
      if (shadowFaces != null) {
         ensureShadowFaces();
      }
      if (faceNormals != null) {
         ensureFaceNormals();
      }
      if (faceVertexNormals != null) {
         ensureFaceVertexNormals();
      }
      // Lowering the capacity below the count drops the faces past the new end.
      if (faceCapacity < faceCount) {
         faceCount = faceCapacity;
      }
   }

   /**
    * Changes one face's length. A lone face sets the model's fixed side count; with more faces,
    * the model switches to variable sides. Requests equal to faceSides, faces out of range and
    * counts below 3 do nothing. The face's normalFaces entry, if there is one, is reset to -1.
    */
   public void setFaceVertexCount(int faceNumber, int vCount) {
      if (faceSides == vCount) {
         return;
      }
      if (faceNumber < 0 || faceCount <= faceNumber) {
         return;
      }
      if (vCount < 3) {
         return;
      }
      if (faceCount == 1) {
         setFixedSides(vCount);
      } else {
         if (faceSides != -1) {
            setFixedSides(-1);
         }
      }
      faces[faceNumber].ensureSize(vCount);
      if (normalFaces != null) {
         normalFaces[faceNumber].ensureSize(vCount);
         normalFaces[faceNumber].fill(-1);
      }

   }

   /**
    * Accepts -1 or a value of at least 3. A fixed count resizes every slot up to capacity and
    * resets normal indices to -1; switching to -1 leaves the used faces as they are and empties
    * only the spare slots from faceCount on.
    */
   public void setFixedSides(int newSides) {
      if (newSides == faceSides) {
         return;
      }
      if (newSides != -1 && newSides < 3) {
         return;
      }
      faceSides = newSides;
      if (newSides == -1) {
         for (int i = faceCount; i < faceCapacity; i++) {
            faces[i].ensureSize(0);
            if (normalFaces != null) {
               normalFaces[i].ensureSize(0);
            }
         }
      } else {
         for (int i = 0; i < faceCapacity; i++) {
            faces[i].ensureSize(newSides);
            if (normalFaces != null) {
               normalFaces[i].ensureSize(newSides);
               normalFaces[i].fill(-1);
            }
         }
      }
   }

   public boolean isFogEnabled() {
      return fogEnabled;
   }

   public void setSampleWeights(PdVector s) {
      if (s == null) {
         sampleWeights = null;
         return;
      }
      if (s.size() < this.sampleCount) {
         return;
      }
      if (isShared()) {
         this.sampleWeights = s;
      } else {
         ensureSampleWeights();
         sampleWeights.copyRange(0, s, 0, sampleCount);
      }
   }

   /**
    * A new vector is filled with shininess, the value setGlobalEdgeSize stores; an existing one is
    * resized to sampleCount.
    */
   public void ensureSampleWeights() {
      if (sampleWeights == null) {
         sampleWeights = new PdVector(sampleCount);
         sampleWeights.fill(shininess);
      } else if (sampleWeights.size() != sampleCount) {
         sampleWeights.resize(sampleCount);
      }
   }

   public void setReceiveShadow(boolean b) {
      receiveShadow = b;
   }

   public boolean isReceiveShadow() {
      return receiveShadow;
   }

   public void setSampleColors(Color[] sampleColors) {
      if (sampleColors == null) {
         this.sampleColors = null;
         return;
      }
      if (sampleColors.length < sampleCount) {
         return;
      }
      if (isShared()) {
         this.sampleColors = sampleColors;
      } else {
         ensureSampleColors();
         ColorArrays.copyColors(this.sampleColors, 0, sampleColors, 0, sampleCount);
      }
   }

   public void ensureSampleColors() {
      if (sampleColors == null
         || sampleColors.length != sampleCount) {
         sampleColors = ColorArrays.resizeColors(sampleColors, sampleCount);
      }
   }

   /**
    * Unlike the other per-face arrays, shadow faces are sized to faceCount rather than
    * faceCapacity; with variable sides, each entry takes its face's point count.
    */
   public void ensureShadowFaces() {
      if (faceSides != -1) {
         shadowFaces = IntVector.resizeVectors(shadowFaces, faceCount, faceSides);
      } else {
         shadowFaces = IntVector.resizeVectors(shadowFaces, faceCount);
         for (int i = 0; i < faceCount; i++) {
            shadowFaces[i].ensureSize(faces[i].size());
         }
      }
   }

   public void setShadowFaces(IntVector[] sf) {
      if (sf == null) {
         shadowFaces = null;
         return;
      }
      if (sf.length < faceCount) {
         return;
      }
      if (isShared()) {
         shadowFaces = sf;
      } else {
         ensureShadowFaces();
         IntVector.copyVectors(shadowFaces, 0, sf, 0, faceCount);
      }
   }

   /**
    * The unshared path copies into the existing sampleSegments array, which setSampleCount
    * allocates, so the count has to be set first.
    */
   public void setSampleSegments(IntVector[] s) {
      if (s == null) {
         sampleSegments = null;
         return;
      }
      if (s.length < sampleCount) {
         return;
      }
      if (isShared()) {
         sampleSegments = s;
      } else {
         IntVector.copyVectors(sampleSegments, 0, s, 0, sampleCount);
      }
   }

   /**
    * A shared model only records n. Otherwise, the segments are resized to n, and colors and
    * weights, if they exist, follow the new count.
    */
   public void setSampleCount(int n) {
      if (sampleCount == n) {
         return;
      }
      if (isShared()) {
         sampleCount = n;
      } else {
         sampleSegments = IntVector.resizeVectors(sampleSegments, n);
         sampleCount = n;
         if (sampleColors != null) {
            ensureSampleColors();
         }
         if (sampleWeights != null) {
            ensureSampleWeights();
         }
      }
   }

   public int getSampleCount() {
      return sampleCount;
   }

   /**
    * Sizes polygonNormals to polygonCapacity vectors with dimension components each.
    */
   public void ensureSampleNormals() {
      if (polygonNormals == null || polygonNormals.length != polygonCapacity) {
         polygonNormals = PdVector.resizeArray(polygonNormals, polygonCapacity, dimension);
      }
   }

   public void ensureSampleVertexColors() {
      if (polygonColors == null || polygonColors.length != polygonCapacity) {
         polygonColors = ColorArrays.resizeColors(polygonColors, polygonCapacity);
      }
   }

   /**
    * The count may grow the capacity but never shrinks it.
    */
   public void setPolygonCount(int n) {
      if (n > polygonCapacity) {
         setPolygonCapacity(n);
      }
      this.polygonCount = n;

   }

   /**
    * Follows the pattern of setFaceCapacity. Shared models only record the number; unshared ones
    * resize polygons, then any existing polygon colors, polygon normals and centroid vector, and
    * finally clamp polygonCount.
    */
   public void setPolygonCapacity(int newCapacity) {
      if (this.polygonCapacity == newCapacity) {
         return;
      }
      this.polygonCapacity = newCapacity;
      if (isShared()) {
         return;
      }
      if (polygonSides > -1) {
         polygons = IntVector.resizeVectors(polygons, polygonCapacity, polygonSides);
      } else {
         polygons = IntVector.resizeVectors(polygons, polygonCapacity);
      }
      if (polygonColors != null) {
         ensureSampleVertexColors();
      }
      if (polygonNormals != null) {
         ensureSampleNormals();
      }
      if (faceCentroid != null) {
         ensureCentroid();
      }
      if (polygonCount > polygonCapacity) {
         polygonCount = polygonCapacity;
      }
   }

   /**
    * A non-negative value resizes every slot up to capacity; -1 only records that sizes may vary.
    */
   public void setPolygonSides(int sides) {
      if (sides > -1) {  // make all polygons equal sized
         for (int i = 0; i < polygonCapacity; i++) {
            polygons[i].ensureSize(sides);
         }
      }
      polygonSides = sides;
   }

   /**
    * Indices outside 0 to curveCount - 1 are ignored. Null clears the curve's colors and also
    * deselects the curve. Otherwise colors must cover every control point, and exactly that many
    * are copied.
    */
   public void setCurveColors(int curveIdx, Color[] colors) {
      if (curveIdx >= 0 && curveCount > curveIdx) {
         if (colors == null) {
            curveColors[curveIdx] = null;
            curveSelected[curveIdx] = false;
            return;
         }
         if (colors.length < curveControlPoints[curveIdx].length) {
            return;
         }
         ensureCurveColors(curveIdx);
         ColorArrays.copyColors(curveColors[curveIdx], 0, colors, 0, curveControlPoints[curveIdx].length);
      }
   }

   public void ensureCurveColors(int curveIdx) {
      if (curveIdx >= 0 && curveCount > curveIdx) {
         if (curveColors[curveIdx] == null || curveColors[curveIdx].length != curveControlPoints[curveIdx].length) {
            curveColors[curveIdx] = ColorArrays.resizeColors(curveColors[curveIdx], curveControlPoints[curveIdx].length);
         }
      }
   }

   /**
    * These per-curve setters do no bounds check and always return true. The arrays exist only
    * after setCurveCount, so an index of curveCount or more throws.
    */
   public boolean setCurveAlpha(int curveIdx, double d) {
      curveAlphas[curveIdx] = d;
      return true;
   }

   public boolean setCurveWidth(int curveIdx, double d) {
      curveWidths[curveIdx] = d;
      return true;
   }

   public boolean setCurveStroke(int curveIdx, Color color) {
      curveStroke[curveIdx] = color;
      return true;
   }

   public void setCurveSelected(int curveIdx, boolean b) {
      curveSelected[curveIdx] = b;
   }

   public void setCurveVisible(int curveIdx, boolean b) {
      curveVisible[curveIdx] = b;
   }

   public boolean isCurveVisible(int curveIdx) {
      return curveVisible[curveIdx];
   }

   public void setUseCurveGrid(boolean b) {
      useCurveGrid = b;
   }

   public void setCurveFilled(int curveIdx, boolean b) {
      curveFilled[curveIdx] = b;
   }

   public void setCurveSmooth(int curveIdx, boolean b) {
      curveSmooth[curveIdx] = b;
   }

   public void setCurveClosed(int curveIdx, boolean b) {
      curveClosed[curveIdx] = b;
   }

   public void setCurveName(int curveIdx, String s) {
      curveNames[curveIdx] = s;
   }

   /**
    * Copies only as many points as the curve already holds, so its length must first be set with
    * setCurveDegree. A new curve from setCurveCount holds none, so any non-null v is then accepted
    * with nothing copied.
    */
   public void setCurveControlPoints(int curveIdx, PdVector[] v) {
      if (curveIdx >= 0 && curveCount > curveIdx) {
         if (v == null) {
            return;
         }
         if (v.length < curveControlPoints[curveIdx].length) {
            return;
         }
         PdVector.copyArrayRange(curveControlPoints[curveIdx], 0, v, 0, curveControlPoints[curveIdx].length);
      }
   }

   public PdVector[] getCurveControlPoints(int curveIdx) {
      return curveControlPoints[curveIdx];
   }

   /**
    * Resizes every per-curve array to n. Curves below min(n, curveCount) keep their control points
    * and colors; new curves get an empty control point array, null colors, visible true, and
    * filled, closed and selected false. Afterwards every curve, old ones included, has alpha and
    * width reset to 1.0 and stroke set to yellow.
    */
   public void setCurveCount(int n) {
      if (n == curveCount) {
         return;
      }
      PdVector[][] newControlPoints = new PdVector[n][];
      for (int i = 0; i < Math.min(n, curveCount); i++) {
         newControlPoints[i] = curveControlPoints[i];
      }
      for (int i = Math.min(n, curveCount); i < n; i++) {
         newControlPoints[i] = new PdVector[0];
      }
      curveControlPoints = newControlPoints;
      Color[][] newColors = new Color[n][];
      for (int i = 0; i < Math.min(n, curveCount); i++) {
         newColors[i] = curveColors[i];
      }
      curveColors = newColors;
      curveDegrees = ArrayUtils.resize(curveDegrees, n);
      curveNames = ArrayUtils.resize(curveNames, n);
      // Any name still null after the resize, at any index, receives a default such as vf[2].
      for (int i = 0; i < n; i++) {
         if (curveNames[i] == null) {
            curveNames[i] = "vf[" + String.valueOf(i) + "]";
         }
      }
      curveFilled = ArrayUtils.resize(curveFilled, n);
      curveVisible = ArrayUtils.resize(curveVisible, n);
      curveClosed = ArrayUtils.resize(curveClosed, n);
      curveSelected = ArrayUtils.resize(curveSelected, n);
      if (n > curveCount) {
         for (int i = curveCount; i < n; i++) {
            curveFilled[i] = false;
            curveVisible[i] = true;
            curveClosed[i] = false;
            curveSelected[i] = false;
         }
      }
      curveSmooth = ArrayUtils.resize(curveSmooth, n);
      curveWidths = ArrayUtils.resize(curveWidths, n);
      curveAlphas = ArrayUtils.resize(curveAlphas, n);
      curveStroke = ColorArrays.resizeColors(curveStroke, n);
      curveCount = n;
      for (int i = 0; i < curveCount; i++) {
         curveAlphas[i] = 1.0;
         curveWidths[i] = 1.0;
         curveStroke[i] = Color.yellow;
      }
   }

   /**
    * Records the degree and resizes the curve's control point array to count vectors, passing
    * degree where the vector length goes.
    */
   public void setCurveDegree(int curveIdx, int count, int degree) {
      curveDegrees[curveIdx] = degree;
      curveControlPoints[curveIdx] = PdVector.resizeArray(curveControlPoints[curveIdx], count, degree);
   }

   public int getCurveDegree(int curveIdx) {
      return curveDegrees[curveIdx];
   }

   public void setUvDimension(int v) {
      uvDimension = v;
   }

   public int getUvDimension() {
      return uvDimension;
   }

   public void ensureTexCoords() {
      // Rebuilds when the array is missing, when its length differs from pointCapacity, or when
      // its first row's size differs from uvDimension.
      if (texCoords == null
         || texCoords.length != pointCapacity
         || (texCoords.length > 0 && texCoords[0] != null && texCoords[0].size() != uvDimension)) {
         texCoords = PdVector.resizeArray(texCoords, pointCapacity, uvDimension);
      }
   }

   /**
    * A new vector is filled with radius; an existing one is resized to pointCapacity.
    */
   public void ensureCentroidVector() {
      if (centroidVector == null) {
         centroidVector = new PdVector(pointCapacity);
         centroidVector.fill(radius);
      } else if (centroidVector.size() != pointCapacity) {
         centroidVector.resize(pointCapacity);
      }
   }

   public void ensureNormalsArray() {
      if (normals == null
         || normals.length != pointCapacity
         || (normals.length > 0 && normals[0] != null && normals[0].size() != dimension)) {
         normals = PdVector.resizeArray(normals, pointCapacity, dimension);
      }
   }

   public void ensurePointColors() {
      if (pointColors == null || pointColors.length != pointCapacity) {
         pointColors = ColorArrays.resizeColors(pointColors, pointCapacity);
      }
   }

   /**
    * Grows the capacity to exactly n when needed and never shrinks it; new slots come from
    * setPointCapacity.
    */
   public void setPointCount(int n) {
      if (n > pointCapacity) {		//expand
         setPointCapacity(n);
      }
      pointCount = n;
   }

   /**
    * Unshared models resize points to dimension-sized vectors, then only those per-point arrays
    * that exist. In both modes pointCount is clamped, so lowering the capacity drops trailing
    * points.
    */
   public void setPointCapacity(int newSize) {
      if (pointCapacity == newSize) {
         return;
      }
      pointCapacity = newSize;
      if (!isShared()) {
         points = PdVector.resizeArray(points, pointCapacity, dimension);
         if (pointColors != null) {
            ensurePointColors();
         }
         if (normals != null) {
            ensureNormalsArray();
         }
         if (centroidVector != null) {
            ensureCentroidVector();
         }
         if (texCoords != null) {
            ensureTexCoords();
         }

      }
      if (pointCount > pointCapacity) {
         pointCount = pointCapacity;
      }
   }

   /**
    * Writes into the stored vector through copyFrom, so the same vector object stays in the slot;
    * the index must be below pointCount.
    */
   public boolean setPoint(int vIdx, PdVector p) {
      if (vIdx < 0 || vIdx > (pointCount - 1)) {
         return false;
      }
      if (p == null) {
         return false;
      }
      points[vIdx].copyFrom(p);
      return true;
   }

   public PdVector getPoint(int idx) {
      if (idx >= 0 && idx <= pointCount - 1) {
         return points[idx];
      }
      return null;
   }

   /**
    * Returns the new point's index, which equals the previous pointCount.
    */
   public int addPoint(PdVector p) {
      this.setPointCount(pointCount + 1);
      this.setPoint(pointCount - 1, p);
      return pointCount - 1;
   }

   /**
    * Out-of-range indices are ignored; otherwise flag is set on that point's vector.
    */
   public void setPointIndex(int i, int flag) {
      if (i < 0 || i > pointCount - 1) {
         return;
      }
      points[i].setFlag(flag);
   }

   /**
    * Out-of-range indices are ignored; otherwise flag is cleared on that point's vector.
    */
   public void setPointLayer(int i, int flag) {
      if (i < 0 || i > pointCount - 1) {
         return;
      }
      points[i].clearFlag(flag);
   }

   /**
    * These getters return the live arrays, which may be longer than the count and, for a shared
    * model, are the caller's own arrays.
    */
   public IntVector[] getNormalFaces() {
      return normalFaces;
   }

   public PdVector[][] getFaceVertexNormals() {
      return faceVertexNormals;
   }

   public PdVector[] getFaceNormals() {
      return faceNormals;
   }

   public Color[] getElementColors() {
      return elementColors;
   }

   public IntVector[] getFaces() {
      return faces;
   }

   public int getFaceCount() {
      return faceCount;
   }

   public Color[] getPolygonColors() {
      return this.polygonColors;
   }

   public IntVector[] getPolygons() {
      return polygons;
   }

   public int getPolygonCount() {
      return polygonCount;
   }

   public PdVector[] getNormals() {
      return normals;
   }

   public Color[] getPointColors() {
      return pointColors;
   }

   public PdVector[] getPoints() {
      return points;
   }

   public int getPointCount() {
      return pointCount;
   }

   // copies all display attributes and geometry into the given painter
   public void writeTo(MeshPainter painter) {
      // The base class writes its own state first. Each setFlag call below pairs a numeric code
      // with one field, and the painter gives the codes their meaning.
      super.writeTo(painter);
      painter.setFlag(101, isFlatShading());
      painter.setFlag(72, isWireframe());
      painter.setFlag(106, isSmoothShading());
      painter.setFlag(50, closedCurve);
      painter.setFlag(51, normalsFlipped);
      painter.setFlag(94, reverseOrder);

      // Here, and for curves, polygons, samples and faces, each count is sent ahead of its array.
      painter.setPointCount(pointCount);
      painter.setPoints(points);
      painter.setGlobalVertexColor(lineColor);
      painter.setFillColor(fillColor);
      painter.setPointColors(pointColors);
      painter.setFlag(55, showVertexColors);
      painter.setNormals(normals);
      painter.setAlpha(alpha);
      painter.setLineWidth(lineWidth);
      painter.setAccentColor(accentColor);
      painter.setFlag(53, clipEnabled);
      painter.setFlag(89, depthTest);
      painter.setFlag(95, smoothCurve);
      painter.setGlobalVertexSize(radius);
      painter.setCentroidVector(centroidVector);
      painter.setFlag(62, transparent);

      // pixels of the texture, cut to the crop bounds if any
      if (texture != null) {
         // With a null observer, Image.getWidth and getHeight return -1 while the size is not yet
         // known.
         int imageX = texture.getWidth(null);
         int imageY = texture.getHeight(null);
         int destX = 0, destY = 0;
         int destWidth = imageX, destHeight = imageY;
         // Crop bounds are fractions of the image size: for a 200 x 100 image with corners (0.25,
         // 0.1) and (0.75, 0.6), the region starts at (50, 10) and is 100 x 50 pixels. The int
         // casts truncate toward zero.
         if (cropBounds != null) {
            destX = (int) (imageX * cropBounds[0].getElement(0));
            destY = (int) (imageY * cropBounds[0].getElement(1));
            destWidth = (int) (imageX * cropBounds[1].getElement(0));
            destHeight = (int) (imageY * cropBounds[1].getElement(1));
            destWidth = destWidth - destX;
            destHeight = destHeight - destY;
         }
         int[] pixels = GeometryUtil.grabImageRegionPixels(texture, destX, destY, destWidth, destHeight, null, 0, destWidth);
         painter.setImage(pixels, destWidth, destHeight, size.width, size.height, getDepth(), getOffsetY(), getOffsetX(), getSubdivisions());
      } else {
         // Without a texture the painter still receives depth, offsets and subdivisions, with -1
         // image sizes and a 1 x 1 target.
         painter.setImage(null, -1, -1, 1, 1, getDepth(), getOffsetY(), getOffsetX(), getSubdivisions());
      }

      painter.setTexCoords(texCoords);
      painter.setScale(scale);
      painter.setBackground(background);
      painter.setDrawBorder(drawBorder);
      painter.setTolerance(tolerance);

      painter.setCurveCount(curveCount);
      painter.setUseCurveGrid(useCurveGrid);
      // Smooth curves are given faceCount as their length and the others pointCount, before their
      // control points are sent.
      for (int vfIdx = 0; vfIdx < curveCount; vfIdx++) {
         if (curveSmooth[vfIdx]) {
            painter.setCurveDegree(vfIdx, faceCount, curveDegrees[vfIdx]);
         } else {
            painter.setCurveDegree(vfIdx, pointCount, curveDegrees[vfIdx]);
         }
         painter.setCurveControlPoints(vfIdx, curveControlPoints[vfIdx]);
         painter.setCurveSmooth(vfIdx, this.curveSmooth[vfIdx]);
         painter.setCurveVisible(vfIdx, isCurveVisible(vfIdx));
         painter.setCurveClosed(vfIdx, curveClosed[vfIdx]);
         painter.setCurveSelected(vfIdx, curveSelected[vfIdx]);
         painter.setCurveStroke(vfIdx, curveStroke[vfIdx]);
         painter.setCurveWidth(vfIdx, curveWidths[vfIdx]);
         painter.setCurveAlpha(vfIdx, curveAlphas[vfIdx]);
      }

      painter.setFlag(76, isShowVertices());
      painter.setFlag(69, isShowEdges());
      painter.setFlag(61, closedSurface);
      painter.setFlag(64, renderFaces);
      painter.setFlag(81, renderNormals);
      painter.setFlag(57, showBounds);
      painter.setPolygonSides(polygonSides);
      painter.setPolygonCount(polygonCount);
      painter.setPolygons(polygons);
      painter.setPolygonColors(polygonColors);
      painter.setGlobalPolygonColor(strokeColor);
      painter.setFlag(83, this.renderPoints);
      painter.setPolygonNormals(polygonNormals);
      painter.setArrowScale(arrowScale);
      painter.setLineLength(lineLength);
      painter.setEdgeColor(edgeColor);
      painter.setFlag(84, this.renderBack);
      painter.setFlag(82, this.renderLines);
      painter.setFaceCentroid(faceCentroid);
      painter.setGlobalPolygonSize(gridSpacing);

      painter.setHasFaceNormals(hasFaceNormals);
      painter.setFlag(58, useShadow);
      painter.setFlag(59, castShadow);
      painter.setFlag(104, isSelected());
      painter.setFlag(60, this.receiveShadow);
      painter.setFlag(65, this.bumpMapping);
      painter.setSpecular(this.specular);
      painter.setFlag(71, this.fogEnabled);

      // Edge size, edge color and diffuse color are sent only when shadows or custom paint are on;
      // otherwise they are not passed at all.
      if (useShadow || useCustomPaint) {
         painter.setGlobalEdgeSize(shininess);
         painter.setGlobalEdgeColor(ambientColor);
         painter.setDiffuseColor(diffuseColor);
      }

      painter.setSampleCount(sampleCount);
      painter.setSampleSegments(sampleSegments);
      painter.setSampleColors(sampleColors);
      painter.setSampleWeights(this.sampleWeights);
      painter.setFlag(68, this.visible);
      painter.setFlag(52, this.useCustomPaint);
      painter.setFlag(91, outlineOn);
      painter.setFlag(63, this.dashed);
      // Outline width and colors follow the same rule, keyed on outlineOn or custom paint.
      if (this.outlineOn || this.useCustomPaint) {
         painter.setOutlineWidth(outlineWidth);
         painter.setOutlineColor(outlineColor);
         painter.setOutlineFill(outlineFill);
      }

      // The back-face switch stays with the model: the painter reads code 80 as its face labels.
      painter.setEnabled(enabled);

      painter.setFixedSides(faceSides);
      painter.setFaceCount(faceCount);
      painter.setFaces(faces);
      painter.setFlag(107, true);
      painter.setNormalFaces(normalFaces);
      painter.setShadowFaces(shadowFaces);
      painter.setFlag(60, isReceiveShadow());
      painter.setSampleColors(sampleColors);
      painter.setFlag(71, isFogEnabled());
      painter.setSampleWeights(sampleWeights);

      painter.setShadowFaces(shadowFaces);
      painter.setDragging(isDragging());
      painter.setFlag(105, isSnapToPoints());
      painter.setFlag(97, isGridSnapEnabled());
      painter.setLocked(isLocked());
      painter.setElementColors(elementColors);
      painter.setFlag(56, showAxes);
      painter.setFlag(102, showGrid);
      painter.setFaceColors(faceColors);
      painter.setFlag(88, editable);
      painter.setFlag(85, selectable);
      painter.setFaceNormals(faceNormals);

      painter.setHighlightAlpha(highlightAlpha);
      painter.setHighlightWidth(highlightWidth);
      painter.setHighlightColor(highlightColor);
      painter.setZScale(zScale);

      // Code 54 is true only when per-corner face normals exist and antialias is on.
      painter.setFlag(54, faceVertexNormals != null && antialias);
      painter.setFaceVertexNormals(faceVertexNormals);
      painter.setGlobalElementColor(globalElementColor);
      painter.setShadowColor(shadowColor);
      painter.setNormalColor(normalColor);
   }

   /**
    * Returns an unshared copy: each non-null geometry, color, curve and crop array is replaced by
    * a copy, curve colors are copied row by row, and size gets a new Dimension. Any throwable
    * raised during the copy is rethrown without being wrapped.
    */
   public Object clone() {
      try {
         SurfaceModel v = (SurfaceModel) super.clone();
         if (v == null) {
            return null;
         }
         // With shared cleared, later array setters on the copy write into the copy's own arrays
         // instead of adopting the caller's.
         v.setShared(false);
         if (points != null) {
            v.points = (PdVector[]) AttributedVector.cloneArray(points);
         }

         if (pointColors != null) {
            v.pointColors = (Color[]) pointColors.clone();
         }

         if (labels != null) {
            v.labels = StringUtil.cloneMatrix(labels);
         }

         if (normals != null) {
            v.normals = (PdVector[]) AttributedVector.cloneArray(normals);
         }

         if (centroidVector != null) {
            v.centroidVector = (PdVector) centroidVector.clone();
         }

         if (texCoords != null) {
            v.texCoords = (PdVector[]) AttributedVector.cloneArray(texCoords);
         }
         if (cropBounds != null) {
            v.cropBounds = (PdVector[]) AttributedVector.cloneArray(cropBounds);
         }

         if (polygons != null) {
            v.polygons = (IntVector[]) AttributedVector.cloneArray(polygons);
         }

         if (polygonColors != null) {
            v.polygonColors = (Color[]) polygonColors.clone();
         }

         if (polygonNormals != null) {
            v.polygonNormals = (PdVector[]) AttributedVector.cloneArray(polygonNormals);
         }

         if (faceCentroid != null) {
            v.faceCentroid = (PdVector) faceCentroid.clone();
         }

         if (sampleSegments != null) {
            v.sampleSegments = (IntVector[]) AttributedVector.cloneArray(sampleSegments);
         }

         if (sampleColors != null) {
            v.sampleColors = (Color[]) sampleColors.clone();
         }

         if (sampleWeights != null) {
            v.sampleWeights = (PdVector) sampleWeights.clone();
         }

         if (shadowFaces != null) {
            v.shadowFaces = (IntVector[]) AttributedVector.cloneArray(shadowFaces);
         }

         if (faces != null) {
            v.faces = (IntVector[]) AttributedVector.cloneArray(faces);
         }

         if (elementColors != null) {
            v.elementColors = (Color[]) elementColors.clone();
         }

         if (faceColors != null) {
            v.faceColors = (Color[]) faceColors.clone();
         }

         if (faceNormals != null) {
            v.faceNormals = (PdVector[]) AttributedVector.cloneArray(faceNormals);
         }

         if (faceVertexNormals != null) {
            v.faceVertexNormals = (PdVector[][]) AttributedVector.cloneMatrix(faceVertexNormals);
         }
         if (normalFaces != null) {
            v.normalFaces = (IntVector[]) AttributedVector.cloneArray(normalFaces);
         }

         // Layer arrays are copied only when layerCount is above zero; otherwise they stay as
         // super.clone left them.
         for (int lIdx = 0; lIdx < layerCount; lIdx++) {
            if (layerVisible != null) {
               v.layerVisible = (boolean[]) layerVisible.clone();
            }
            if (layerLocked != null) {
               v.layerLocked = (boolean[]) layerLocked.clone();
            }
            if (layerNames != null) {
               v.layerNames = (String[]) layerNames.clone();
            }
            if (layerFaces != null) {
               v.layerFaces = (IntVector[]) AttributedVector.cloneArray(layerFaces);
            }
            if (layerSegments != null) {
               v.layerSegments = (IntVector[]) AttributedVector.cloneArray(layerSegments);
            }

            if (layerColors != null) {
               v.layerColors = (Color[]) layerColors.clone();
            }
            if (layerOpacity != null) {
               v.layerOpacity = (double[]) layerOpacity.clone();
            }
         }

         if (curveDegrees != null) {
            v.curveDegrees = (int[]) curveDegrees.clone();
         }

         if (curveControlPoints != null) {
            v.curveControlPoints = (PdVector[][]) AttributedVector.cloneMatrix(curveControlPoints);
         }

         if (curveFilled != null) {
            v.curveFilled = (boolean[]) curveFilled.clone();
         }

         if (curveColors != null) {
            // Copying only the outer array would leave the rows shared with the original, so each
            // non-null row is copied as well.
            v.curveColors = (Color[][]) curveColors.clone();
            for (int i = 0; i < curveColors.length; i++) {
               if (curveColors[i] != null) {
                  v.curveColors[i] = (Color[]) curveColors[i].clone();
               }
            }
         }

         if (curveVisible != null) {
            v.curveVisible = (boolean[]) curveVisible.clone();
         }

         if (curveClosed != null) {
            v.curveClosed = (boolean[]) curveClosed.clone();
         }

         if (curveSmooth != null) {
            v.curveSmooth = (boolean[]) curveSmooth.clone();
         }

         if (curveWidths != null) {
            v.curveWidths = (double[]) curveWidths.clone();
         }

         if (curveAlphas != null) {
            v.curveAlphas = (double[]) curveAlphas.clone();
         }

         if (curveSelected != null) {
            v.curveSelected = (boolean[]) curveSelected.clone();
         }

         if (curveStroke != null) {
            v.curveStroke = (Color[]) curveStroke.clone();
         }

         if (size != null) {
            v.size = new Dimension(this.getSize());
         }

         return v;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Code 50 is handled here, the same code writeTo sends for closedCurve; all other codes go to
    * DataSource.
    */
   public void setFlag(int flag, boolean value) {
      switch (flag) {
         case 50:
            setClosedCurve(value);
            break;
         default:
            super.setFlag(flag, value);
            break;
      }
   }

   /**
    * Returns null when there are no points. Otherwise it takes the base result and writes the
    * component-wise minimum of the first pointCount points into metrics[0] and the maximum into
    * metrics[1].
    */
   public PdVector[] computeBounds() {
      if (pointCount == 0) {
         return null;
      }
      PdVector[] metrics = super.computeBounds();
      PdVector.minOfAll(metrics[0], points, pointCount);
      PdVector.maxOfAll(metrics[1], points, pointCount);
      return metrics;
   }

   public PdVector[] computeBoundsWithW() {
      if (pointCount == 0) {
         return null;
      }
      PdVector[] metrics = super.computeBoundsWithW();
      PdVector.minOfAll(metrics[0], points, pointCount);
      PdVector.maxOfAll(metrics[1], points, pointCount);
      // Components from dimension up to index 2 are zeroed, so a 2-D model reports 0 in slot 2 of
      // both corners; for dimension 3 or more the loop does not run.
      for (int i = dimension; i < 3; i++) {
         metrics[0].data[i] = 0.0;
         metrics[1].data[i] = 0.0;
      }
      return metrics;
   }

   /**
    * A shared model only updates the base dimension. Otherwise every slot up to capacity in
    * points, and in normals, face normals and polygon normals when present, is resized before the
    * base class records the new dimension; texture coordinates keep uvDimension.
    */
   public void setDimension(int flag) {
      if (isShared()) {
         super.setDimension(flag);
         return;
      }
      int i;
      for (i = 0; i < pointCapacity; i++) {
         points[i].resize(flag);
      }
      if (normals != null) {
         for (i = 0; i < pointCapacity; i++) {
            normals[i].resize(flag);
         }
      }

      if (faceNormals != null) {
         for (i = 0; i < faceCapacity; i++) {
            faceNormals[i].resize(flag);
         }
      }

      if (polygonNormals != null) {
         for (i = 0; i < polygonCapacity; i++) {
            polygonNormals[i].resize(flag);
         }
      }
      super.setDimension(flag);
   }

   /**
    * Restores the default settings and empties the geometry. Optional arrays are set to null
    * before the capacity calls so those calls do not resize them, and the side counts are set to
    * -1 before capacity 0 so faces and polygons are resized in variable mode.
    */
   public void resetDefaults() {
      super.ensureName();
      pointColors = null;
      normals = null;
      labels = null;
      texCoords = null;

      closedCurve = false;
      reverseOrder = true;
      normalsFlipped = true;

      clipEnabled = false;
      depthTest = false;

      showVertexColors = false;
      this.setPointCapacity(0);
      smoothShading = true;
      flatShading = false;
      wireframe = false;
      showVertices = false;
      showEdges = false;
      doubleSided = false;

      polygonColors = null;
      polygonNormals = null;
      faceCentroid = null;
      hasFaceNormals = false;

      closedSurface = false;
      renderFaces = true;
      renderNormals = false;
      showBounds = false;
      renderBack = false;
      renderLines = false;
      renderPoints = false;

      polygonSides = -1;
      this.setPolygonCapacity(0);

      faceNormals = null;
      elementColors = null;
      faceVertexNormals = null;
      enabled = true;
      animated = true;
      visible = true;
      editable = false;
      selectable = false;
      locked = false;
      showAxes = false;
      showGrid = false;
      dragging = false;
      snapToPoints = false;
      gridSnap = false;

      faceSides = -1;
      this.setFaceCapacity(0);
      useCustomPaint = false;
      useShadow = true;
      castShadow = true;
      receiveShadow = false;
      selected = false;
      bumpMapping = false;
      specular = false;

      outlineOn = false;
      dashed = true;

      scale = 10.0;
      background = Color.white;
      drawBorder = false;
      tolerance = 0.4;
      smoothCurve = false;

      radius = 2.0;
      centroidVector = null;
      lineColor = Color.red;
      fillColor = Color.magenta;
      alpha = 1.0;
      lineWidth = .5;
      accentColor = Color.yellow;

      curveCount = 0;
      curveControlPoints = null;
      useCurveGrid = true;

      curveVisible = null;
      curveClosed = null;
      curveFilled = null;
      curveStroke = null;
      curveWidths = null;
      curveAlphas = null;

      uvDimension = 2;
      offsetY = 0;
      offsetX = 0;
      transparent = false;
      antialias = false;

      subdivisions = 3;
      depth = 3;

      ambientColor = Color.black;
      diffuseColor = Color.magenta;

      shininess = 1.0;

      yScale = 1.0;
      xScale = .5;
      Color yellow = Color.yellow;

      strokeColor = Color.black;

      gridColor = Color.magenta;
      gridSpacing = 1.0;

      arrowScale = 1.0;
      lineLength = .5;
      edgeColor = Color.yellow;

      globalElementColor = new Color(150, 220, 255);
      shadowColor = new Color(255, 200, 0);
      normalColor = Color.magenta;

      highlightAlpha = 1.0;
      highlightWidth = 0.5;
      highlightColor = Color.yellow;
      zScale = 3.2;
      outlineColor = Color.blue;
      outlineFill = Color.magenta;
      outlineWidth = 3.0;
   }

   /**
    * Sets only the dimension and a 1 x 1 size. Unlike the no-argument constructor it does not call
    * resetDefaults, so apart from maxSides the fields keep Java's default values.
    */
   public SurfaceModel(int modelDimension) {
      super(modelDimension);
      size = new Dimension(1, 1);
   }

   /**
    * Builds a three-dimensional model with the settings from resetDefaults.
    */
   public SurfaceModel() {
      this(3);
      resetDefaults();
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased at run time, so any throwable, checked or not, propagates
      // unchanged; the declared RuntimeException return type lets callers write throw rethrow(t).
      throw (T) thrown;
   }

}
