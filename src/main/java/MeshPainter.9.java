/*
 * Renders a mesh of points, faces and segments, either through AWT Graphics or into its own int
 * frame buffer with a parallel depth buffer. onChanged pulls data from source, validates polygon
 * and face indices, chooses which draw modes apply, drops options whose colour arrays are absent,
 * precomputes averaged colours and sharp-edge flags, and scales sizes by the DPI factor. paint
 * then receives one running index per drawable item and routes it to drawAtom, drawPolygon,
 * drawQuad or drawSegment. drawAtom culls a point, then draws its bond line, curve edges, disc and
 * label. Software spheres go through plotPoint, which lights, depth-tests and blends each pixel.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Geometry, colour arrays and option flags (points, faces, polygons, curves, radius and so on)
 * come from SurfaceModel; the public fields below are per-render state shared between onChanged,
 * paint and the pixel routines.
 */
public final class MeshPainter extends SurfaceModel {
   public BoardView displayTarget;
   public DataSource source;
   /**
    * Multiplier applied to every atom radius and line width drawn by drawAtom; 1 leaves sizes as
    * computed.
    */
   public int scale2 = 1;
   public boolean needsRebuild;
   public IntVector[] controlPoints;
   public int atomCount;
   public int[] colorIndices;
   public boolean dashed2;
   public IntVector indexList;
   public int width;
   public int alphaMask;
   public int alphaLevel;
   public boolean depthCueing;
   public boolean drawOutline;
   public boolean dragged;
   /**
    * Number of segment items that paint hands to drawSegment, counted after the points and faces.
    */
   public int ghostCount;
   public boolean hasSecondarySelection;
   public boolean hasSelectedBonds;
   public boolean hasRingFlags;
   public boolean autoFit;
   /**
    * Projected position per point, read by drawAtom as data[0] = x, data[1] = y, data[2] = depth.
    */
   public IntVector[] vertices;
   /**
    * Per-point far end of the thick line drawn when clipEnabled is set, in the same x, y, depth
    * layout as vertices.
    */
   public IntVector[] bondEnds;
   /**
    * Indexed by curve, then by point: the far end of that point's edge on that curve.
    */
   public IntVector[][] edgeVerts;
   public boolean ready;
   public boolean useSecondary;
   public boolean useStandard;
   public boolean useExtended;
   /**
    * Per-vertex colours produced by averageColors, or null when no averaging applies.
    */
   public Color[] blendedColors;
   public int[] lookupTable;
   public PdVector[] clipBounds;
   public boolean hasTint = false;
   public boolean gradientPerFace;
   public boolean flatShade;
   public boolean hasHighlightAlt;
   public boolean hasSecondary;
   /**
    * Pixels stored row by row at index y * width + x, written by plotPoint.
    */
   public int[] frameBuffer;
   public boolean autoRescale;
   public boolean clipEnabled2;
   public boolean clipToBox;
   public boolean clipDepth;
   public double minDepth;
   public double farClip;
   public Dimension maxSize;
   public float alpha2;
   public float depthThreshold;
   public PdVector scratchVectorA;
   public PdVector scratchVectorB;
   public PdVector scratchVectorC;
   public PdVector scratchVectorD;
   public PdVector scratchVectorE;
   public PdVector scratchVectorF;
   public PdVector scratchVectorG;
   public boolean drawnAny;
   public boolean depthScaled;
   public boolean hasPerPointData;
   public PdVector[] perPointData;
   public IntVector[] bondTargets;
   /**
    * Per-pixel depth indexed [y][x]; plotPoint keeps the larger stored value, so a new pixel is
    * written only when its biased depth exceeds it.
    */
   public int[][] depthBuffer2;
   public boolean forceNoTexture = false;
   public boolean forceDrawAll = false;
   /**
    * Per-vertex marks set by onChanged for vertices on sharp edges; null when that detection is
    * off.
    */
   public boolean[] cullFlags;
   public boolean drawBoundary = false;
   /**
    * Point indices that paint draws instead of all points when useSecondary is set; only the first
    * extraCount entries are used.
    */
   public IntVector extraAtoms = new IntVector();
   public int extraCount = 0;
   public IntVector auxIndices = new IntVector();
   public TransformMatrix transform;
   public boolean auxEnabled;
   public int sentinel = Integer.MIN_VALUE;
   /**
    * Colour handed to drawSphere; drawAtom sets it just before each sphere, cyan for atoms with a
    * URL and opaque black otherwise.
    */
   public int backgroundRgb = Color.black.getRGB();
   public transient Graphics currentGraphics;
   public int[] rgbTable;
   public int[] rgbOffsets;
   public boolean drawingPass = false;
   public boolean drawBorder2 = false;
   public boolean drawingFilled = false;
   public boolean dirtyIndexes = false;
   public boolean antiAliased = false;
   public boolean cacheFlag;
   public boolean clipping = true;
   public int blendMode = 0;
   public boolean isBackFacing = true;
   public LightSource[] lights;
   public ProjectionView physics = null;
   /**
    * Background colour split into red, green and blue by setBackground.
    */
   public int[] ambientRgb = new int[3];
   public int[] ambientChannels = new int[3];
   public int[] diffuseChannels = new int[3];
   /**
    * Bias subtracted from depths before they are compared with or stored in depthBuffer2, so
    * stored values are depth plus 60 depth steps.
    */
   public int clipOffset = -60 * ProjectionView.depthStep;
   public boolean checkBounds = false;
   /**
    * Atom whose sphere is being plotted; drawAtom sets it when forceNoTexture is on, and plotPoint
    * lights each pixel against it.
    */
   public PdVector pickedAtom = null;
   /**
    * Scratch vector reused by plotPoint for each pixel's model-space position, so no allocation
    * happens per pixel.
    */
   public PdVector lightVec = new PdVector(3);
   /**
    * View axes used by plotPoint to turn a pixel offset back into model space; Y and Z start null,
    * and plotPoint skips per-pixel shading while viewAxisY is null.
    */
   public PdVector viewAxisZ = null;
   public PdVector viewAxisY = null;
   public PdVector viewAxisX = new PdVector(3);
   /**
    * Screen pixel that plotPoint treats as the model origin when forming pixel offsets.
    */
   public int originX = 0;
   public int originY = 0;
   /**
    * Pixels per model unit in plotPoint; per-pixel shading runs only above 2, and relZ * 255 /
    * zoom gives the brightness scale.
    */
   public int zoom = 1;
   /**
    * Amount added to a pixel's depth per unit of relZ in plotPoint.
    */
   public int lightStep = 0;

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
         if (this.forceNoTexture && this.zoom > 2 && this.viewAxisY != null) {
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
    * atom's pointColors entry when closedCurve and hasLabels allow it.
    */
   private Color atomColor(int index, boolean picked, boolean highlighted, boolean marked, boolean hasUrl) {
      Color color = this.lineColor;
      if (hasUrl && (picked || highlighted)) {
         color = Color.cyan;
      } else if (!picked && !highlighted) {
         if (marked) {
            color = this.fillColor;
         } else if (this.closedCurve) {
            if (this.hasLabels && this.pointColors != null) {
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
    * enlarged for emphasis and then multiplied by scale2. Without forceDrawAll the enlargement is
    * additive in pixels, with a floor for tiny radii; with forceDrawAll it is a factor, because
    * drawAtom later multiplies by a depth scale.
    */
   private double atomRadius(int index, boolean picked, boolean highlighted, boolean marked, boolean hasUrl) {
      double size = this.radius;
      if (this.smoothCurve) {
         size *= this.centroidVector.getElement(index);
      }

      // Example without forceDrawAll: radius 2.5 picked gives 6.5, URL plus marked gives 5.5,
      // marked only gives 4.5; radius 0.5 picked jumps to 3.
      if (!this.forceDrawAll) {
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

      return size * (double)this.scale2;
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
               if (this.forceDrawAll) {
                  float scale = this.depthScaleFactor((float)pz);
                  if (scale < 0.0F) {
                     return;
                  }

                  radius *= (double)scale;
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
                  if (r > 0 && this.dashed2 && !this.depthCueing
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
                  if (this.clipDepth && ((double)pz < this.minDepth || (double)pz > this.farClip)) {
                     return;
                  }

                  if (this.clipToBox && this.clipBounds != null) {
                     // Box clipping is done in transformed model coordinates, with a 1e-10
                     // tolerance on each face.
                     this.transformVertex(this.scratchVectorA, atom, this.camera, this.sweepStart);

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
               if (this.forceNoTexture) {
                  this.pickedAtom = atom;
               }

               boolean lit = false;
               // Whole-disc lighting applies to plain atoms with normals, except when plotPoint
               // will light per pixel: software sphere, lights, forceNoTexture, radius above 2 and
               // known view axes.
               if (this.hasTint && this.normals != null && !picked && !highlighted && !marked && (!this.dashed2 || this.lights == null || !this.forceNoTexture || !(radius > 2.0) || this.viewAxisY == null)) {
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

                  this.drawThickLine(graphics, this.alpha * (double)this.scale2, px, py, pz, this.bondEnds[index].data[0], this.bondEnds[index].data[1], this.bondEnds[index].data[2], this.depthTest, color, true);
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

                        this.drawThickLine(graphics, this.curveAlphas[curve] * (double)this.scale2, px, py, pz, this.edgeVerts[curve][index].data[0], this.edgeVerts[curve][index].data[1], this.edgeVerts[curve][index].data[2], this.curveClosed[curve], color, false);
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

                     // dashed2 selects the software sphere path into frameBuffer; otherwise AWT
                     // draws the disc.
                     if (this.dashed2) {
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
                     String label = atom.getName2();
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
                        this.drawLabel(graphics, label, px, py, pz, (int)((double)r * 0.8) + 1, 0);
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
      float viewScale = Math.min(((InteractiveChart)this.displayTarget).aspectWidth, ((InteractiveChart)this.displayTarget).activeItemIndex) / unitScale;
      float zoomFactor = (float)this.physics.getZoom();
      float distance = unitScale;
      float offset = (float)(unitScale / ProjectionView.unitScale * depth / ProjectionView.farDepth);
      float gain = 1.0F;
      if (distance - offset * zoomFactor < 1.0E-10) {
         return -1.0F;
      } else {
         return (float)Math.log((double)(gain * distance / (distance - offset * zoomFactor) * viewScale / 60.0F + 1.0F)) * 3.0F;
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
            this.drawAtom(graphics, this.extraAtoms.getElement(index));
            return;
         }

         offset = this.extraCount;
      }

      if (this.useStandard) {
         if (index - offset < this.faceCount) {
            // Draw mode 34 routes faces to drawQuad.
            if (this.drawMode != 34) {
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
      if (this.showName || this.showLabel) {
         if (this.showLabel && this.source.getLabel() != null) {
            this.drawLabel(graphics, this.source.getLabel(), this.controlPoints[0].data[0], this.controlPoints[1].data[1], 0, 0, 6);
         }

         if (this.showName && this.source.getName() != null) {
            this.drawLabel(graphics, this.source.getName(), this.controlPoints[1].data[0], this.controlPoints[1].data[1], 0, 0, 5);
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
      if (changed != this.source) {
         return false;
      } else if (this.source == null) {
         return false;
      } else {
         try {
            // An out-of-memory failure is reported, and processing continues with whatever the
            // copy left.
            this.source.copyTo(this);
         } catch (OutOfMemoryError e) {
            SystemMonitor.reportOutOfMemory(e);
         }

         String name = this.source.getName();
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
         // source name mesh gives mesh_Container.
         if (!this.getName().startsWith(name)) {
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
            this.computeVisibleIndices();
         }

         // All draw modes are cleared and then re-chosen from the current data.
         this.ready = false;
         this.useSecondary = false;
         this.useStandard = false;
         this.useExtended = false;
         this.drawOutline = false;
         if (this.curvesEnabled) {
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
            // autoFit is turned off when faceNeighbors is missing, too short, or sized differently
            // from the faces, because the sharp-edge pass below reads it per face corner.
            if (this.faceNeighbors == null || this.faceNeighbors.length < this.faceCount || this.faceNeighbors[0] == null || this.faceNeighbors[0].size() != this.faces[0].size()) {
               this.autoFit = false;
            }
         }

         // Options that need a colour array are switched off when that array is absent.
         if (this.hasLabels && this.pointColors == null) {
            this.hasLabels = false;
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

         if (this.locked && this.vertexColors == null && !this.hasHighlightAlt) {
            this.locked = false;
         }

         if (this.showGrid && this.faceColors == null) {
            this.showGrid = false;
         }

         if (this.receiveShadow && this.sampleColors == null && this.vertexColors == null && this.pointColors == null) {
            this.receiveShadow = false;
         }

         this.dirtyIndexes = this.sampleColors != null && this.shadowFaces != null;
         if (this.bumpMapping && this.vertexColors == null) {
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

         this.drawnAny = this.clipEnabled || this.needsRebuild || this.useCustomPaint || !this.visible || this.showAxes || this.showGrid;
         this.depthScaled = this.editable || this.needsRebuild || this.useCustomPaint || !this.visible || this.showAxes || this.showGrid || this.antiAliased && this.subdivisions != 3;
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
            this.averageColors(this.faceCount, this.faces, this.vertexColors);
         } else {
            this.blendedColors = null;
         }

         this.drawBoundary = false;
         // Sharp-edge detection needs a limit angle zScale of at most pi, faces with normals, and
         // consistent neighbour data (autoFit).
         if ((this.flatShade || this.gradientPerFace) && this.zScale <= 3.141592653589793 && this.faceCount > 0 && this.faceNormals != null && this.autoFit) {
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
                  int neighbor = this.faceNeighbors[face].data[i];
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
         this.radius *= (double)AppConfig.getDpiScale();
         this.alpha *= (double)AppConfig.getDpiScale();
         this.lineWidth *= (double)AppConfig.getDpiScale();
         this.shininess *= (double)AppConfig.getDpiScale();
         this.yScale *= (double)AppConfig.getDpiScale();
         this.xScale *= (double)AppConfig.getDpiScale();
         this.gridSpacing *= (double)AppConfig.getDpiScale();
         this.arrowScale *= (double)AppConfig.getDpiScale();
         this.lineLength *= (double)AppConfig.getDpiScale();
         this.highlightAlpha *= (double)AppConfig.getDpiScale();
         this.highlightWidth *= (double)AppConfig.getDpiScale();
         this.outlineWidth *= (double)AppConfig.getDpiScale();
         if (this.curveWidths != null) {
            for (int i = 0; i < this.curveWidths.length; ++i) {
               this.curveWidths[i] *= (double)AppConfig.getDpiScale();
            }
         }

         if (this.curveAlphas != null) {
            for (int i = 0; i < this.curveAlphas.length; ++i) {
               this.curveAlphas[i] *= (double)AppConfig.getDpiScale();
            }
         }

         if (this.layerOpacity != null) {
            for (int i = 0; i < this.layerOpacity.length; ++i) {
               this.layerOpacity[i] *= (double)AppConfig.getDpiScale();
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

      this.source.onMousePressed(faceIndex, flag);
   }

   /**
    * Clears the face flag under the same rule and forwards to onMouseReleased.
    */
   public void shiftAtomY(int faceIndex, int flag) {
      if (!super.modified) {
         this.faces[faceIndex].clearFlag(flag);
      }

      this.source.onMouseReleased(faceIndex, flag);
   }

   /**
    * Same pattern for polygons, forwarding to onMouseDragged.
    */
   public void shiftBondX(int polygonIndex, int flag) {
      if (!super.modified) {
         this.polygons[polygonIndex].setFlag(flag);
      }

      this.source.onMouseDragged(polygonIndex, flag);
   }

   /**
    * Clears the polygon flag under the same rule and forwards to onMouseMoved.
    */
   public void shiftBondY(int polygonIndex, int flag) {
      if (!super.modified) {
         this.polygons[polygonIndex].clearFlag(flag);
      }

      this.source.onMouseMoved(polygonIndex, flag);
   }
}
