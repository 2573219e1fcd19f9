/*
 * Paints one face of a surface mesh onto an AWT Graphics, either as four three-corner triangles
 * (drawQuad) or as a whole polygon that is triangulated when it has more than six corners
 * (drawPolygon). Both methods run the same pipeline. They reject faces by index and visibility,
 * then either clip the corners against a box in transformed space, clip them through clipPolygon,
 * or copy the already projected vertices. Next they fill per-corner lighting and color rows, fill
 * the shape, and finally draw the face, outlines, edges, a label and edit markers. All per-corner
 * data lives in shared instance scratch arrays sized through setPointCount2. Mode fields such as
 * drawingPass, drawBorder2, drawingFilled and drawingShaded are set on the instance just before
 * each drawing call, and hasTint and flatShading2 are changed only for a stretch and then
 * restored.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.PixelGrabber;

/**
 * Both draw methods keep their working data in the fields below instead of locals, so only one
 * face can be painted at a time and each call overwrites what the previous face left.
 */
public final class MeshPainter extends SurfaceModel {
  /**
   * Capacity of the per-corner scratch arrays, grown through setPointCount2 to twice a face's
   * corner count because clipping can add corners.
   */
  public int pointCount2;
  /**
   * Weight in the cached-corner depth formula (2 * depthScale + 8 * (z - camera.minZ)) / 10; with
   * 1 and a z that is 100 above minZ it gives (2 + 800) / 10 = 80 by integer division.
   */
  public int depthScale = 1;
  public IntVector tempVector;
  public boolean dashed2;
  public IntVector scratchVector;
  public int alphaMask;
  public boolean depthCueing;
  public boolean drawOutline;
  public boolean dragged;
  public boolean hasSelectedBonds;
  public boolean hasRingFlags;
  public IntVector[] vertices;
  public boolean ready;
  /**
   * Screen x of each corner of the face being drawn, indexed by corner position after clipping
   * rather than by vertex number.
   */
  public int[] screenX;
  public int[] screenY;
  /**
   * Screen depth of each corner, taken from the third projected coordinate; it becomes the z
   * passed to drawMapped, the label depth and the source of cornerVectors' depth.
   */
  public int[] faceCounts;
  /**
   * Box used for clipping: entry 0 holds the minimum and entry 1 the maximum on each of the three
   * axes.
   */
  public DoubleVector[] clipBounds;
  /**
   * Corner positions after transformVertex with viewMatrix and projMatrix; these are what the box
   * test and clipAgainstPlane work on.
   */
  public DoubleVector[] faceBounds;
  public int[][] edgeColors;
  public int[][] sampleIndices;
  public int[][] cornerIndices;
  public int[][] ambientTables;
  public IntVector[] neighbourVectors;
  /**
   * Vertex number of each corner, kept in corner order and passed to drawEdges and
   * drawFaceOutline.
   */
  public int[] faceFlags;
  public boolean flatShading2;
  public boolean hasTint = false;
  public boolean gradientPerFace;
  public boolean flatShade;
  public boolean hasHighlightAlt;
  public boolean clipped;
  public boolean useAlpha;
  public boolean clipEnabled2;
  public boolean hasSampleData;
  public boolean clipToBox;
  public boolean clipDepth;
  public Camera camera;
  public Dimension maxSize;
  public float alpha2;
  /**
   * Indexed [y][x] by screen position; a corner's z minus clipOffset is compared against it in
   * drawQuad's bounds check.
   */
  public int[][] depthBuffer2;
  public boolean forceNoTexture = false;
  public boolean forceDrawAll = false;
  public boolean[] cullFlags;
  public boolean drawBoundary = false;
  public Matrix lightModel;
  public Matrix auxModel;
  public boolean dirty;
  public int[] scratchChannels = new int[3];
  public int[] spareChannels = new int[3];
  public static final int whiteRgb = Color.white.getRGB();
  public int cachedColor;
  public transient PixelGrabber pixelGrabber;
  /**
   * Holds the x of the three corners of the triangle being drawn; ambientColors holds their y,
   * colorScratch their z and faceColorMap their color rows, all allocated lazily with length 3.
   */
  public int[] depthBuffer;
  public int[] ambientColors;
  public int[] colorScratch;
  public int[][] faceColorMap;
  public int[][] edgeDepths;
  public IntVector[] faceRefs;
  /**
   * Rows of three corner positions, one row per triangle, that index into screenX, screenY,
   * faceCounts and the per-corner color rows.
   */
  public int[][] triangleIndices;
  public int[] indexScratch;
  public double[] doubleScratch;
  public boolean drawingPass = false;
  public boolean drawBorder2 = false;
  public boolean drawingFilled = false;
  public boolean drawingShaded = false;
  public IntVector[] cornerVectors;
  public boolean antiAliased = false;
  public boolean cacheFlag;
  /**
   * When true, the direct (unclipped) path skips the whole face once any corner's z lies outside
   * [-depthLimit, depthLimit]; with depthLimit 0 only corners at z exactly 0 pass.
   */
  public boolean limitDepth = true;
  public int depthLimit = 0;
  public boolean fillShape = false;
  public boolean isBackFacing = true;
  public Light[] lights;
  public int[] ambientChannels = new int[3];
  public int[] diffuseChannels = new int[3];
  /**
   * Set to alphaMask OR'd with the face color whenever drawBorder2 holds during the fill pass.
   */
  public int fillColor2 = -16777216;
  /**
   * Subtracted from a corner's z before it is compared with depthBuffer2[y][x].
   */
  public int clipOffset = -60 * Units.depthStep;
  public boolean useDepthMask = false;
  public boolean checkBounds = false;
  /**
   * Receives the normal from computeNormal when neither vertex nor face normals can be used.
   */
  public DoubleVector tempVertexB = new DoubleVector(3);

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
      if (2 * count > this.pointCount2) {
        this.setPointCount2(2 * count);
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
          } else if (this.useDepthMask && this.dashed2 && !this.depthCueing && z - this.clipOffset < this.depthBuffer2[y][x]) {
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
      boolean hasAttribute = this.faces[faceIndex].getAttribute() != null;

      // Reset per face so the later branches know whether box clipping already produced screen
      // coordinates.
      this.clipped = false;
      if (this.clipEnabled2 && this.clipToBox && this.clipBounds != null) {
        // Keeps room for the extra corners that clipping against up to three axis pairs can add.
        if (count > 2 * this.pointCount2 / 3) {
          this.setPointCount2(2 * this.pointCount2);
        }
        for (int i = 0; i < count; ++i) {
          this.transformVertex(this.faceBounds[i], this.points[this.faces[faceIndex].data[i]],
                                this.viewMatrix, this.projMatrix);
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
                this.computeNormal(this.tempVertexB, faceIndex, count);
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
            count = this.clipAgainstPlane(count, this.faceBounds, this.faceFlags, this.cornerVectors, this.edgeColors, this.cornerIndices, axis, (float)this.clipBounds[0].data[axis], (float)this.clipBounds[1].data[axis]);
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
                this.computeNormal(this.tempVertexB, faceIndex, count);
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
                this.computeNormal(this.tempVertexB, faceIndex, count);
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
      // non-dashed path it is folded into the fill color right away; the dashed path leaves the
      // color unlit.
      if (this.hasTint && !this.gradientPerFace) {
        int vertex = this.faces[faceIndex].data[0];
        if (this.faceNormals != null) {
          this.accumulateLighting(this.points[vertex], this.faceNormals[faceIndex], this.lights);
        } else {
          this.computeNormal(this.tempVertexB, faceIndex, count);
          this.accumulateLighting(this.points[vertex], this.tempVertexB, this.lights);
        }
        if (!this.dashed2) {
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
        // The border stays on only for a dashed, enabled face with shininess below 2 and no custom
        // paint; the second pass later covers exactly the cases this clears.
        if (!this.dashed2 || !(this.shininess < 2.0D) || !this.enabled || this.useCustomPaint) {
          this.drawBorder2 = false;
        }
        // the four triangles spanned by four corners
        if (this.getOutlineMode() == 34) {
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
            if (this.dashed2) {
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
          if (this.dashed2) {
            if (this.drawBorder2) {
              // The border color is fixed before drawMapped runs, while drawBorder2 is still set.
              this.fillColor2 = this.alphaMask | this.faceColor(faceIndex, -1, -1, -1, -1).getRGB();
            }
            int rgb = color.getRGB();
            drawMapped(this.depthBuffer, this.ambientColors, this.colorScratch, cornerCount, this.faceColorMap, rgb, this.edgeDepths, this.faceRefs);
          } else {
            // alpha2 is scaled to 0 to 255 by truncation, so 0.5 gives 127.
            if (this.useAlpha) {
              color = ColorArrays.scaleColorBy256(color, (int)(255.0F * this.alpha2));
            }
            graphics.setColor(color);
            graphics.fillPolygon(this.depthBuffer, this.ambientColors, cornerCount);
          }
        }
      }
      // Mode fields for the overlay stage, set before drawFace reads the instance.
      this.drawingPass = true;
      this.drawBorder2 = false;
      this.drawingFilled = true;
      // hasTint is cleared for drawFace and drawOutlines when forceNoTexture is set, and restored
      // before drawEdges.
      boolean savedTint = this.hasTint;
      if (this.forceNoTexture) {
        this.hasTint = false;
      }
      this.drawingShaded = !this.enabled && this.useAlpha;
      if (this.useShadow || this.castShadow && this.hasSelectedBonds) {
        // The complement of the test that kept drawBorder2 set during the fill, plus two
        // overrides: forceDrawAll, or forceNoTexture with shininess above 1. So the face outline
        // is drawn here whenever the fill did not already draw it.
        if (this.forceDrawAll || this.forceNoTexture && this.shininess > 1.0D || !this.dashed2 || !(this.shininess < 2.0D) || count >= polygonLimit || !this.enabled || this.useCustomPaint) {
          boolean savedFlatShading = this.flatShading2;
          // flatShading2 is changed only for these drawFace calls and then put back.
          this.flatShading2 = this.selected && this.receiveShadow;
          for (int t = 0; t < triangleCount; ++t) {
            for (int c = 0; c < cornerCount; ++c) {
              this.depthBuffer[c] = this.screenX[this.triangleIndices[t][c]];
              this.ambientColors[c] = this.screenY[this.triangleIndices[t][c]];
              if (this.dashed2) {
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
        int maxDepth = -2147483648;
        for (int i = count - 1; i >= 0; --i) {
          sumX += this.screenX[i];
          sumY += this.screenY[i];
          if (maxDepth < this.faceCounts[i]) {
            maxDepth = this.faceCounts[i];
          }
        }
        String label;
        label = this.faces[faceIndex].getLabel();
        // With smoothShading, faces without a label are labelled by their index.
        if (label == null && this.smoothShading) {
          label = String.valueOf(faceIndex);
        }
        if (label != null) {
          this.drawLabel(graphics, label, sumX / count, sumY / count, maxDepth, 0, 3);
        }
      }
      if (this.editable) {
        drawEditMarkers(graphics, faceIndex, count, this.screenX, this.screenY, this.faceCounts);
      }
      if (this.drawOutline) {
        drawFaceOutline(graphics, faceIndex, count, this.screenX, this.screenY, this.faceCounts, this.faceFlags);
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
    if (2 * count > this.pointCount2) {
      this.setPointCount2(2 * count);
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
    boolean hasAttribute = this.faces[faceIndex].getAttribute() != null;

    this.clipped = false;
    // Box clipping as in drawQuad: the whole face is dropped if all corners lie beyond one side of
    // any axis, and clipped only if some corner lies outside.
    if (this.clipEnabled2 && this.clipToBox && this.clipBounds != null) {
      if (count > 2 * this.pointCount2 / 3) {
        this.setPointCount2(2 * this.pointCount2);
      }
      for (int i = 0; i < count; ++i) {
        this.transformVertex(this.faceBounds[i], this.points[this.faces[faceIndex].data[i]],
                              this.viewMatrix, this.projMatrix);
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
              this.computeNormal(this.tempVertexB, faceIndex, count);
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
          count = this.clipAgainstPlane(count, this.faceBounds, this.faceFlags, this.cornerVectors, this.edgeColors, this.cornerIndices, axis, (float)this.clipBounds[0].data[axis], (float)this.clipBounds[1].data[axis]);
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
              this.computeNormal(this.tempVertexB, faceIndex, count);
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
              this.computeNormal(this.tempVertexB, faceIndex, count);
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
        this.computeNormal(this.tempVertexB, faceIndex, count);
        this.accumulateLighting(this.points[vertex], this.tempVertexB, this.lights);
      }
      if (!this.dashed2) {
        color = this.modulateColor(color, this.ambientChannels, this.diffuseChannels);
      }
    }

    // Fill pass; the border flag is cleared under the same conditions as in drawQuad.
    if (this.enabled || filled) {
      if (!this.dashed2 || !(this.shininess < 2.0D) || !this.enabled || this.useCustomPaint) {
        this.drawBorder2 = false;
      }
      if (this.dashed2) {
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
        // Non-dashed fill uses AWT fillPolygon with one color, optionally alpha-scaled as in
        // drawQuad.
        if (this.useAlpha) {
          Color bgColor = ColorArrays.scaleColorBy256(color, (int)(255.0F * this.alpha2));
          color = bgColor;
        }
        graphics.setColor(color);
        graphics.fillPolygon(this.screenX, this.screenY, count);
      }
    }
    this.drawingPass = true;
    this.drawBorder2 = false;
    this.drawingFilled = true;
    boolean savedTint = this.hasTint;
    if (this.forceNoTexture) {
      this.hasTint = false;
    }
    this.drawingShaded = !this.enabled && this.useAlpha;
    if (this.useShadow || this.castShadow && this.hasSelectedBonds) {
      // Same complement-plus-overrides test as drawQuad, but the face is passed whole in a single
      // drawFace call.
      if (this.forceDrawAll || this.forceNoTexture && this.shininess > 1.0D || !this.dashed2 || !(this.shininess < 2.0D) || count >= polygonLimit || !this.enabled || this.useCustomPaint) {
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
      int maxDepth = -2147483648;
      for (int i = count - 1; i >= 0; --i) {
        sumX += this.screenX[i];
        sumY += this.screenY[i];
        if (maxDepth < this.faceCounts[i]) {
          maxDepth = this.faceCounts[i];
        }
      }
      String label = this.faces[faceIndex].getLabel();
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
      this.drawEditMarkers(graphics, faceIndex, count, this.screenX, this.screenY, this.faceCounts);
    }
    if (this.drawOutline) {
      this.drawFaceOutline(graphics, faceIndex, count, this.screenX, this.screenY, this.faceCounts, this.faceFlags);
    }
  }
}
