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
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.PixelGrabber;

public final class MeshPainter extends SurfaceModel {
	/**
	 * drawSegment draws a line of exactly this width as a one-pixel AWT line instead of calling
	 * drawWideLine.
	 */
	public static int lineSmoothLimit=1;
    public int scale2=1;
    public boolean dashed2;
    public int alphaLevel;
    /**
     * Per-element start points of the outline and edge segments are read from bondTargets; this
     * array only feeds isVertexMarked.
     */
    public IntVector bondEnds[];
    /**
     * Endpoints of the outline segment drawn by drawOutline; isFaceMarked also tests flag 15 on
     * these entries.
     */
    public IntVector curveNormals[];
    public IntVector edgeVerts[][];
    public Color blendedColors[];
    public int cornerIndices[][];
    /**
     * Each row holds six 16.16 values for modulateRgb: three channel factors, then three offsets.
     * Row 0 tints the start cap and row 1 tints the end cap.
     */
    public int ambientTables[][];
    public IntVector neighbourVectors[];
    public int faceFlags[];
    public int edgeFlags[];
    public double weights[];
    public boolean flatShading2;
    public boolean hasTint = false;
    public boolean gradientPerFace;
    public boolean hasHighlightAlt;
    public boolean hasSecondary;
    /**
     * pickFaceColor multiplies this by (1 - alpha2) when autoRescale is set: with alpha2 0.75 the
     * second scaleColor argument is 200 * 0.25 = 50.
     */
    public int fadeDistance=200;
    public boolean autoRescale;
    public float alpha2;
    public PdVector tempPoint;
    public PdVector scratchVectorA;
    public PdVector scratchVectorB;
    public PdVector normalVec;
    public PdVector scratchVectorD;
    public boolean depthScaled;
    public IntVector bondTargets[];
    public boolean forceNoTexture;
    public boolean forceDrawAll;
    public boolean cullFlags[];
    public boolean drawBoundary;
    public PdVector centroid;
    public boolean flagLabelled;
    /**
     * Three-channel scratch arrays are allocated once in the instance initializer.
     */
    public int[] scratchColorA;
    public int[] scratchColorB;
    public int backgroundRgb;
    /**
     * Packed ARGB value of white, set once in the static block.
     */
    public static final int whiteRgb;
    public transient Image buffer;
    public transient Graphics gfx;
    public int canvasWidth;
    public int canvasHeight;
    public int defaultHandleSize;
    public int defaultLabelSize;
    public transient PixelGrabber pixelGrabber;
    public transient int pixelBuffer[];
    /**
     * Working arrays for computeTriangulation: faceAreas holds successor links, triangleIndices
     * receives the triangles, lineWidths holds point copies and faceWeights holds per-vertex angle
     * weights. triangleIndices needs at least n - 2 rows.
     */
    public int depthBuffer[];
    public int ambientColors[];
    public int colorScratch[];
    public IntVector faceRefs[];
    public int[][] triangleIndices;
    public int faceAreas[];
    public PdVector lineWidths[];
    public double faceWeights[];
    public boolean useDisplayColors;
    public boolean localViewer;
    public Gizmo lights[];
    public ProjectionView physics;
    public int ambientRgb[];
    public int shadedRgb[];
    public int baseRgb[];
    /**
     * Written by accumulateLighting as 16.16 fixed-point per-channel factors (ambientChannels) and
     * offsets (diffuseChannels), and read by modulateRgbOffset.
     */
    public int ambientChannels[];
    public int diffuseChannels[];
    public PdVector halfVector;
    public PdVector reflectVector;
    /**
     * Both offsets are swapped or scaled temporarily while drawing, and every method that changes
     * them restores the saved value.
     */
    public int dashOffset;
    public int clipOffset;
    public PdVector cullVector;
    public boolean cullBackfaces;


	static {
		// Computed once per class load, so every instance shares the same packed value.
		whiteRgb = Color.white.getRGB();
	}

	{
		this.scale2 = 1;
		this.forceNoTexture = false;
		this.forceDrawAll = false;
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
            this.transformVertex(this.scratchVectorA, pdVector, this.camera, this.transform);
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
            this.transformVertex(this.scratchVectorB, this.tempPoint, this.camera, this.transform);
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
                        n6 = 0.21428572f + (float)Math.sqrt(1.0f - n6 * n6) * 0.18189137f + (11.0f - 0.044444446f * ((float)Math.acos(n6) * 180.0f / 3.1415927f)) * 0.071428575f * n6;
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
                    if (!((double)n12 < 1.0E-10)) {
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
            color = this.vertexColors[n];
        }
        else {
            color = this.fogColor;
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
        if (this.renderPoints && this.hasSecondary) {
            if (n3 != -1 && this.flatShading2) {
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
        // Fading applies only to the non-dashed path. The second scaleColor argument is alpha2
        // when forceNoTexture is set, and fadeDistance * (1 - alpha2) otherwise.
        if (this.autoRescale && !this.dashed2) {
            if (this.forceNoTexture) {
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
            n14 = (n13 + n13) / 3.141592653589793 / Math.sqrt(n11) * Math.atan(n11 / 50.0 / ((double)this.scale2 * this.scale2));
        }
        else {
            n14 = (n13 + n13) / 3.141592653589793 / Math.sqrt(n11) * Math.atan(8.0);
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
     * Width n is scaled by depthScaleFactor of the start z when forceDrawAll is set; a negative
     * factor skips drawing but still restores the flags. The width then rounds half up, so 2.5
     * becomes 3.
     */
    private void drawThickLine(final Graphics graphics, final double n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final boolean b, final Color color, final boolean b2) {
        final boolean flatShading2 = this.flatShading2;
        final boolean autoRescale = this.autoRescale;
        this.flatShading2 = false;
        this.autoRescale = false;
        double n8 = n;
        if (this.forceDrawAll) {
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
        // forceNoTexture is set.
        boolean b3 = n10 > 3 * this.scale2;
        if (this.forceNoTexture && b) {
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
     * A zero width or a null colour draws nothing. In dashed2 mode, widths below 2 become a plain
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
        if (this.dashed2) {
            final int rgb = modulateColor.getRGB();
            final int rgb2 = modulateColor2.getRGB();
            int n8 = rgb;
            int n9 = rgb2;
            if (n < 2) {
                this.drawLine(n2, n3, n4, n5, n6, n7, n8, n9);
            }
            else {
                if (!this.forceNoTexture) {
                    this.drawQuad(n, n2, n3, n4, n5, n6, n7, n8, n9);
                }
                else {
                    // alphaLevel is forced to 0 only for the untextured line and restored right
                    // after it.
                    final int alphaLevel = this.alphaLevel;
                    this.alphaLevel = 0;
                    this.drawUntexturedLine(n, n2, n3, n4, n5, n6, n7, n8, n9);
                    this.alphaLevel = alphaLevel;
                }
                // Caps are skipped while autoRescale is on. With tinting, each cap colour comes
                // either from cornerIndices rows 0 and 1 or from the lighting channels.
                if (b && !this.autoRescale) {
                    final boolean reverseOrder = this.reverseOrder;
                    this.reverseOrder = false;
                    if (this.hasTint && !this.forceNoTexture && this.cornerIndices != null) {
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
                this.drawWideLine(graphics, n, n2, n3, n5, n6, b);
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
                return (int[][])null;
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
}
