/*
 * Draws polygon edges, edge labels and filled discs, either through a Graphics or into an int
 * frame buffer with a parallel depth buffer. drawSegment finds a segment's polygon and start point
 * through scratchPoint2 and ghostSet. It rejects the segment by screen bounds or depth, clips it
 * to clipBounds or by depth, and then uses computeLineWidth and pickFaceColor before calling
 * drawThickLine, drawArrowHead, drawLabel and drawAtom. When dashed2 is set, drawLabel draws text
 * into an offscreen image, grabs its pixels and merges them into frameBuffer with depth tests.
 * drawSphere fills discs span by span through drawRow, which reads the originX and originY values
 * that drawSphere sets just before it, plus a shadowMap that is built on first use.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;

/**
    Draws polygon segments, segment labels and shaded spheres,
    optionally into a depth buffered frame buffer.
 */
public final class MeshPainter extends SurfaceModel {

  //----------------------------------------------------------------------------
  public BoardView host;                      // access to drawing surface member data
  /**
   * Multiplies the setting in setScale to give scale2; drawLabel divides it back out for font
   * sizes and multiplies it into text widths.
   */
  public static int lineSmoothLimit = 1;
  public int scale2 = 1;                      // display pixel ratio
  public Color outlineColor2;
  public boolean needsRebuild;
  public IntVector tempVector;
  public boolean dashed2;
  public IntVector auxVector;
  public int width;
  public int alphaMask;
  public boolean depthCueing;
  public boolean drawOutline;
  public boolean dragged;
  public boolean hasSecondarySelection;
  public IntVector[] vertices;                // projected screen x, y and depth
  public boolean ready;
  /**
   * Per-end scratch for the segment being drawn: index 0 is the start and 1 the end, and
   * faceCounts holds the depth of each end.
   */
  public int[] screenX;
  public int[] screenY;
  public int[] faceCounts;
  /**
   * Box corners for segment clipping: [0] holds the lower bound and [1] the upper bound of each
   * dimension, and a dimension whose lower bound exceeds its upper is not clipped.
   */
  public DoubleVector[] clipBounds;
  /**
   * Transformed copies of the current segment's two ends, filled only when box clipping runs.
   */
  public DoubleVector[] faceBounds;
  /**
   * Needs at least four rows, because each corner colour is written to row i and also to row 3-i.
   */
  public int[][] cornerChannels;
  /**
   * Original point index of each end; drawSegment draws an end atom only where the entry is not
   * -1.
   */
  public int[] faceFlags;
  /**
   * Parametric interval [weights[0], weights[1]] of the visible part of a box-clipped segment; an
   * entry equal to its own index (0 or 1) marks an end that was not moved.
   */
  public double[] weights;
  public boolean lineShading;
  public boolean hasTint = false;
  public boolean needsLighting;
  public boolean clipped;
  /**
   * Row-major pixels with a row stride of minSize.width, indexed in step with depthBuffer2[y][x].
   */
  public int[] frameBuffer;
  public boolean clipEnabled2;
  public boolean clipToBox;
  public boolean clipDepth;
  public Dimension minSize;
  public Dimension maxSize;
  public DoubleVector scratchVectorA;
  public boolean extraPass;
  public boolean finalPass;
  public DoubleVector[] vectorPool;
  public int[][] depthBuffer2;
  public boolean forceNoTexture = false;
  public boolean forceDrawAll = false;
  public boolean[] cullFlags;
  public boolean drawingFilled = false;
  public IntVector extraAtoms = new IntVector();
  public int extraCount = 0;
  public IntVector scratchPoint2 = new IntVector();   // polygon of each segment
  public IntVector ghostSet = new IntVector();        // first segment id of each polygon
  public boolean hasSelection = false;
  public Matrix lightModel;
  public int backgroundRgb = Color.black.getRGB();
  public static final int whiteRgb = Color.white.getRGB();
  public transient Image buffer;
  public transient Graphics gfx;
  public int canvasWidth;
  public int canvasHeight;
  public int defaultHandleSize;               // width of the label buffer
  public int defaultLabelSize;                // height of the label buffer
  public transient PixelGrabber pixelGrabber;
  public transient int pixelBuffer[];
  public int ambientColors[];
  public int colorScratch[];
  public int triangleIndices[][];
  public boolean drawingLights = false;
  public boolean photoQuality = false;
  public boolean drawingShaded = false;
  public boolean clipping = true;
  public int blendMode = 0;
  public boolean enabled = true;
  public Light[] lights;
  public int ambientChannels[] = new int[3];
  public int diffuseChannels[] = new int[3];
  /**
   * Depth biases per label kind: drawLabel subtracts the chosen one from the label depth before
   * comparing it with the depth buffer and storing it.
   */
  public int depthTolerance = 5 * ProjectionView.baseSteps;
  public int farLimit = -10*ProjectionView.baseSteps;
  public int dashOffset = -30*ProjectionView.baseSteps;
  public int clipOffset = -60*ProjectionView.baseSteps;
  public boolean useDepthMask = false;
  public boolean checkBounds = false;
  public int originX = 0;
  public int originY = 0;
  public int zoom = 1;
  /**
   * Depth table indexed [x][y] in mapSize units; drawSphere builds it on the first disc with
   * radius above 2.
   */
  public short[][] shadowMap = (short[][]) null;
  public int mapSize = 256;
  public DoubleVector edgeA;
  public DoubleVector edgeB;

  //----------------------------------------------------------------------------
  private void computeFaceNormal(DoubleVector normal, int element, int vertexCount) {
    // Falls back to +z when the dimension is not 2 or 3, or when fewer than three vertices exist
    // to span a plane.
    if((dimension != 2 && dimension != 3) || vertexCount <= 2) {
      normal.set(0.0, 0.0, 1.0);
      return;
    }
    // The edge vectors are reused between calls and reallocated only when the dimension changes.
    if(edgeA == null || edgeA.size() != dimension) {
      edgeA = new DoubleVector(dimension);
      edgeB = new DoubleVector(dimension);
    }
    DoubleVector origin = points[elements[element].data[0]];
    DoubleVector second = points[elements[element].data[1]];
    edgeA.sub(second, origin);
    DoubleVector third = points[elements[element].data[2]];
    edgeB.sub(third, origin);
    // The normal is (p1 - p0) x (p2 - p0) over the element's first three vertices, so their
    // winding sets its sign.
    normal.cross(edgeA, edgeB);
    normal.normalize();
  }

  //----------------------------------------------------------------------------
  private double computeLineWidth(int poly, boolean selected, boolean outline, boolean frontSelected, boolean textured) {

    // Starts from gridSpacing, scaled per polygon by faceCentroid when hasFaceNormals is set.
    double scaled2 = gridSpacing;
    if(hasFaceNormals)
      scaled2 *= faceCentroid.get(poly);

    // Each highlight adds a fixed number of pixels, and a base below 1 jumps to a fixed minimum;
    // e.g. base 0.5 selected gives 3, base 2 selected gives 6, and base 2 with only frontSelected
    // gives 4.
    if(!forceDrawAll) {
      if(selected || outline) { 
        scaled2 = (scaled2 < 1) ? 3: (scaled2+4);
      } else if(textured && frontSelected) {
        scaled2 = (scaled2 < 1) ? 2: (scaled2+3);
      } else if(frontSelected || textured) {
        scaled2 = (scaled2 < 1) ? 1: (scaled2+2);
      }
    } else {
      // With forceDrawAll the highlights scale the base instead, e.g. base 2 selected gives 2.8.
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
    int poly = scratchPoint2.get(segmentId);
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
          if(dashed2 && !depthCueing)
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
          transformVertex(faceBounds[i], points[polygons[poly].data[segStart+i]], camera, transformMatrix);

        int leftCount = 0;
        int rightCount = 0;
        for(int dim =0; dim < 3; dim++) {
          for(int i =0; i < pointCount; i++) {
            if(faceBounds[i].data[dim] < (clipBounds[0].data[dim] - 1e-10)) leftCount++;
            if(faceBounds[i].data[dim] > (clipBounds[1].data[dim] + 1e-10)) rightCount++;
          }
          if((leftCount == pointCount)||(rightCount == pointCount))
            return;

          positionN = leftCount + rightCount;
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

    boolean textured = (polygons[poly].getTexture() != null); 

    // When no special case holds, the segment draws no line or label, and at most its end atoms.
    boolean specialDraw =  (closedSurface || selected || outline || frontSelected || textured);

    // Breaking out of this block on a negative depth factor skips the line and label but still
    // reaches the end atoms.
    segmentBody:
    if(specialDraw) {
      double width = computeLineWidth(poly, selected, outline, frontSelected, textured); 
      if(forceDrawAll)  {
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
            splitChannels(cornerChannels[i], rgb, 16);
            cornerChannels[3-i][0] = cornerChannels[i][0];
            cornerChannels[3-i][1] = cornerChannels[i][1];
            cornerChannels[3-i][2] = cornerChannels[i][2];
          }
        }
        // The halo is drawn first, at least 4*scale2 wide and with both depths offset by 30 from
        // the main line. hasTint, forceNoTexture and this.selected are saved and restored around
        // it, and drawingShaded is set back to true afterwards.
        if(needsRebuild) {
          // wider halo behind the segment
          drawingShaded = false;
          boolean savedSelected = this.selected;
          boolean savedForceNoTexture = forceNoTexture;
          boolean savedHasTint = hasTint;
          lineShading = false;
          forceNoTexture = false;
          hasTint = false;
          drawThickLine(graphics, 
              Math.max(4*scale2, offsetX),
              screenX[0], 
              screenY[0],
              faceCounts[0]-30,
              screenX[1],
              screenY[1],
              faceCounts[1]-30, 
              outlineColor2,
              outlineColor2,
              false);
          hasTint = savedHasTint;
          forceNoTexture = savedForceNoTexture;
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
                if(forceDrawAll)  {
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

        drawThickLine(graphics, sizeX, screenX[0], screenY[0], faceCounts[0], 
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
        String ordinalLabel = polygons[poly].getLabel();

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
     int vars[] = labelStyles[dataIndex].data;
     Font currentFont = AppConfig.getFont(vars[4]);
     int scale = scale2/lineSmoothLimit;
     String familyName = labelNames[dataIndex]; 
     int fontSize = (int)(labelSizes.get(dataIndex)*scale);
     int style = labelStyleCodes.get(dataIndex);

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

     if(this.dashed2) { 
       // render the text offscreen and merge it into the depth buffered frame
       int equivX = (int) (1.1F * currentMetrics.stringWidth(label));
       int equivY = (int) (1.5F*currentMetrics.getHeight());
       boolean pixelsChanged = false;
       if(equivX > defaultHandleSize) {
         pixelsChanged = true;
         defaultHandleSize = equivX;
       } else if(equivY > defaultLabelSize) {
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
       Color labelColor = labelColors[dataIndex];
       if(dataIndex == 5 || dataIndex == 6) {
         labelColor = 
           ColorArrays.pickIfSimilar(outlineColor2, labelColors[dataIndex], Color.white, 60);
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
         graphics.setColor(ColorArrays.pickIfSimilar(outlineColor2, 
                              labelColors[dataIndex], Color.white, 60));  
       else graphics.setColor(labelColors[dataIndex]);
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
}
