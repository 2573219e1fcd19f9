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
public final class MeshPainter extends SurfaceModel {

    public boolean antiAliased = false;
    /**
     * When set, rasterizeLine interpolates the three pointAccum values from clip1 to clip2 and
     * stores them in cc at each recorded entry.
     */
    public boolean cacheFlag;
    public boolean clipping = true;
    public int blendMode = 0;
    public boolean fillShape = false;

    public int colorIndices[]; // source pixels for smoothPixel
    public int columns; // row length of colorIndices
    public int rows; // number of rows of colorIndices
    public IntVector outline; // data[0] holds the count of marked pixel indices that follow

    public int width; // Width, used to obtain 1D index from 2D

    /**
     * Running three-channel colour for rasterizeLine, advanced by colorStep each pixel when
     * flatShading2 is set and stored into onc1.
     */
    public int colorAccum[];
    public int colorStep[];
    /**
     * Six running values and their per-pixel steps in capCounts, interpolated from coa1 to coa2
     * and stored into onc2 when gradientPerFace is set.
     */
    public int capIndices[];
    public int capCounts[];
    /**
     * Three running values and their per-pixel steps, interpolated from clip1 to clip2 when
     * cacheFlag is set.
     */
    public int pointAccum[];
    public int pointStep[];

    public boolean flatShading2;
    public boolean gradientPerFace;

    // Frame buffer
    public int frameBuffer[];
    /**
     * Indexed [row][column]; blendPixel writes the weight and destination colour here on the zero
     * plane and reads them back otherwise.
     */
    public int[][] alphaMap, colorMap;

    public int stripSpans[]; // channel sums used by smoothPixel
    /**
     * Scratch flat indices of the neighbours smoothPixel reads; the 3x3 case needs eight slots.
     */
    public int neighborIndex[];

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

}
