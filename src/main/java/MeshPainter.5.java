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
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Renderer state is held almost entirely in public fields, so callers and the inherited model code
 * read and write the same flags and buffers that the methods below toggle and restore.
 */
public final class MeshPainter extends SurfaceModel {
    public int scale2 = 1;
    public Color outlineColor2;
    public boolean needsRebuild;
    public boolean dashed2;
    public IntVector outline;
    public int width;
    public int screenHeight;
    public int alphaMask;
    public boolean hasSelectedBonds;
    public boolean hasRingFlags;
    public boolean autoFit;
    public IntVector[] vertices;
    public int[] screenX;
    public int[] screenY;
    /**
     * Output scratch for clipPolygon; together with edgeFlags, neighbourVectors, sampleIndices and
     * ambientTables it must already hold enough allocated entries for the largest clipped polygon.
     */
    public RealVector[] sampleVectors;
    /**
     * Four per-corner colour arrays read while a segment is drawn; the drawing code fills entries
     * 0 and 3 with the start colour and 1 and 2 with the end colour.
     */
    public int[][] edgeColors;
    public int[][] sampleIndices;
    /**
     * Per-corner entries in the same start, end, end, start order as edgeColors; cornerIndices
     * keeps the face's full list while entries 0 to 3 are overwritten for each edge.
     */
    public int[][] cornerLists;
    public int[][] cornerIndices;
    public int[][] ambientTables;
    public IntVector[] neighbourVectors;
    public int[] vertexFlags;
    public int[] edgeFlags;
    public boolean flatShading2;
    public boolean hasTint = false;
    public boolean gradientPerFace;
    public boolean flatShade;
    public boolean hasSecondary;
    public int fadeDistance = 200;
    /**
     * Set by the clip methods whenever any geometry falls outside a range; once true,
     * neighbour-based edge handling and outlines are skipped.
     */
    public boolean clipped;
    public int[] frameBuffer;
    public boolean autoRescale;
    public boolean autoSnap;
    public boolean hasSampleData;
    /**
     * Inclusive depth range used by clipSegment: a vertex survives only when minDepth <= z <=
     * farClip.
     */
    public double minDepth;
    public double farClip;
    public Camera camera;
    public float alpha2;
    public float depthThreshold;
    public boolean depthCueing;
    public boolean showAtoms;
    public boolean forceNoTexture = false;
    public boolean depthScaled = false;
    public boolean showLabels = false;
    public int extraCount = 0;
    public static final int WHITE_RGB = Color.white.getRGB();
    public transient Image offscreenImage;
    public transient int[] pixels;
    public int[] scanBuffer;
    public int[] spanBuffer;
    public int[][] rowTables;
    public int[][] columnTables;
    public IntVector[] normalBuffer;
    public int[][] colorTables;
    public int[] indexBuffer;
    public RealVector[] pointBuffer;
    public double[] clipInterval;
    public boolean wireframe = false;
    public boolean showBoundary = false;
    public boolean showNormals = false;
    public boolean dirtyIndexes = false;
    public boolean drawingShaded = false;
    public boolean showGrid = false;
    public boolean antialias = true;
    public int[] ambientChannels = new int[3];
    public int[] diffuseChannels = new int[3];
    /**
     * Packed ARGB colour for fills, rebuilt by drawMapped and drawMappedBlend from alphaMask and
     * the low 24 bits of a colour.
     */
    public int colorMask = -16777216;
    /**
     * Saved copy of edgeColors so a draw method can overwrite the shared array per edge and put it
     * back at the end.
     */
    public int[][] savedEdgeLines;
    public int[] colorLine1;
    public int[] colorLine2;
    /**
     * drawOutlines swaps wideClipOffset into clipOffset for one dashed segment and then restores
     * the old value.
     */
    public int clipOffset = -30 * Metrics.pixelScale;
    public int wideClipOffset = -60 * Metrics.pixelScale;
    public RealVector pivot;

    // Clips a polygon against [min, max] on one coordinate and returns the new vertex count.
    private int clipPolygon(int vertexCount, RealVector[] points, int[] flags, IntVector[] normals,
                            int[][] indices26A, int[][] indices26B, int coordIndex, float min, float max) {
        // Clipped vertices are built in the scratch fields first and copied back at the end,
        // because the input arrays are still being read while the output grows; each input edge
        // can add up to two crossings on top of its own vertex.
        RealVector[] newPoints = this.sampleVectors;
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
    private boolean computeClipInterval(RealVector[] vertices, double[] interval, int component, double min, double max) {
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
            if (this.visible && this.autoSnap && this.autoFit && !this.clipped && this.extraCount == 0) {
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
            if (this.drawingShaded && !this.dashed2) {
                if (this.forceNoTexture) {
                    shaded = ColorArrays.scaleColor(shaded, this.alpha2, this.alpha2);
                } else {
                    shaded = ColorArrays.scaleColor(shaded, this.alpha2, (1.0 - this.alpha2) * (double) this.fadeDistance);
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
                float midZ = (zs[next] + zs[nextNext]) / (float) 2.0;
                float scaleFactor = this.depthScaleFactor(midZ);
                if (scaleFactor < 0.0) continue;
                baseWidth2 *= scaleFactor;
            }

            int width = (int) (baseWidth2 + 0.5);

            int oldClip = this.clipOffset;

            // Dashed outlines with a visible width are drawn with the wider clip offset, restored
            // right after the segment.
            if (width > 0 && this.dashed2) {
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
     * each edge, either a boundary line where the face's mark differs from its neighbour's or an
     * edge coloured from the face, vertex or sample data, plus an optional label. Fewer than two
     * edges draws nothing. colA and colB are parked in savedEdgeLines and cornerIndices so the
     * shared per-corner arrays can be rebuilt per edge and restored at the end.
     */
    private void drawFace(Graphics g, int faceIndex, int edgeCount, int[] xs, int[] ys, int[] zs, int[][] colA, int[][] colB) {
        if (edgeCount < 2) {
            return;
        }
        double sizeDouble = this.shininess * this.scale2;
        int size = (int) (sizeDouble + 0.5);
        float depth;

        // The stroke pass turns off flatShading2, forceNoTexture and hasTint and restores them
        // afterwards, so the outline is not textured or tinted.
        if (this.needsRebuild && !this.enabled) {
            g.setColor(this.outlineColor2);
            int baseRgb = this.outlineColor2.getRGB();
            boolean flagSave1 = this.flatShading2;
            boolean flagSave2 = this.forceNoTexture;
            boolean flagSave3 = this.hasTint;
            this.flatShading2 = false;
            this.forceNoTexture = false;
            this.hasTint = false;

            if (this.dashed2) {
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
            this.forceNoTexture = flagSave2;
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
                // With autoSnap set under fog, or when dashed without texture, an edge shared with
                // a higher-indexed face is skipped here, so with symmetric adjacency that edge is
                // drawn only once.
                if (this.autoSnap && neighbor > faceIndex &&
                        (this.fogEnabled || (this.dashed2 && this.forceNoTexture))) {
                    continue;
                }
            }

            int shadowFrame = -1;
            if (this.shadowFacesArr != null) {
                shadowFrame = this.shadowFacesArr[faceIndex].data[i];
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
                    if (this.forceNoTexture || this.enabled) {
                        edgeColor = ColorArrays.scaleColor(edgeColor, this.alpha2, this.alpha2);
                    } else {
                        edgeColor = ColorArrays.scaleColor(edgeColor, this.alpha2, (1.0 - this.alpha2) * (double) this.fadeDistance);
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
                if (!this.receiveShadow) {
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

                if (this.drawingShaded && !this.dashed2) {
                    if (this.forceNoTexture || this.enabled) {
                        edgeColor1 = ColorArrays.scaleColor(edgeColor1, this.alpha2, this.alpha2);
                        edgeColor2 = ColorArrays.scaleColor(edgeColor2, this.alpha2, this.alpha2);
                    } else {
                        edgeColor1 = ColorArrays.scaleColor(edgeColor1, this.alpha2, (1.0 - this.alpha2) * (double) this.fadeDistance);
                        edgeColor2 = ColorArrays.scaleColor(edgeColor2, this.alpha2, (1.0 - this.alpha2) * (double) this.fadeDistance);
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

                // sampleSegments is indexed by shadowFrame, which is -1 when shadowFacesArr is
                // null.
                if (this.sampleSegments != null) {
                    label = this.sampleSegments[shadowFrame].getLabel();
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
            width = this.shininess * this.sampleWeights.get(index);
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

        if (faceIndex != -1 && this.faces[faceIndex].getColor() != null && highlighted) {
            base = Color.yellow;
        }

        if (base != null) {
            return base;
        }

        if (this.castShadow && this.hasSelectedBonds && faceIndex != -1 && this.faces[faceIndex].hasFlag(1)) {
            return this.diffuseColor;
        }

        Color result;
        if (this.colorByProperty && this.bumpMapping) {
            if (parentIndex != -1) {
                result = ColorArrays.blendColors(0.5, this.vertexColors[faceIndex],
                        0.5, this.vertexColors[parentIndex]);
            } else {
                result = this.vertexColors[faceIndex];
            }
        } else if (this.colorByProperty && this.hasSecondary && vertexIndex != -1) {
            if (neighborVertexIndex != -1) {
                result = ColorArrays.blendColors(0.5, this.pointColors[vertexIndex],
                        0.5, this.pointColors[neighborVertexIndex]);
            } else {
                result = this.pointColors[vertexIndex];
            }
        } else if (this.colorByProperty && this.dirtyIndexes && selectedIndex != -1) {
            result = this.sampleColors[selectedIndex];
        } else {
            result = this.ambientColor;
        }

        // Property colours get the same alpha2 shading as edges, but only with autoRescale on and
        // dashed2 off.
        if (this.autoRescale && this.colorByProperty && !this.dashed2) {
            if (this.forceNoTexture || this.enabled) {
                result = ColorArrays.scaleColor(result, this.alpha2, this.alpha2);
            } else {
                result = ColorArrays.scaleColor(result, this.alpha2,
                        (1.0 - this.alpha2) * (double) this.fadeDistance);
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

}
