/*
 * Rasterizes a projected mesh into an integer pixel array that has a per-pixel depth buffer.
 * Points become integer screen coordinates through projectPoint or projectVertex. The Bresenham
 * line routines then send every pixel through plotPixel, which does the depth test, optional fog
 * and optional blending. Thick lines are drawn either as several parallel one-pixel strokes shaded
 * by a half-circle profile, or as a quadrilateral passed to fillPolygon. Each line routine swaps
 * depthTolerance for dashOffset and restores it before it returns, and screenWidth, screenHeight,
 * pixels and zBuffer must all describe the same target before any drawing call.
 */
import java.awt.Dimension;

public final class MeshPainter extends SurfaceModel {
	public BoardView host;
	public DataSource model;
	/**
	 * Static, so it is shared by every instance. When it is not 1 it scales the projected x and y,
	 * and the thick-line routines draw nothing thinner than this value.
	 */
	public static int lineSmoothLimit = 1;
	public PdVector[] extents;
	public IntVector[] controlPoints;
	public int[] frameBuffer;
	public int imageWidth;
	public int imageHeight;
	public int scaledWidth;
	public int scaledHeight;
	public int screenWidth;
	public int screenHeight;
	public int alphaMask;
	public static int defaultColor = -16777216;
	public int alphaLevel;
	public int lastAlpha;
	public boolean blendPixels;
	public boolean showMarkers;
	public int auxCount;
	public boolean includeVertices;
	public boolean includeExtra;
	public boolean includePolygons;
	public boolean includeAux;
	public int[][] vertexColors;
	public int[][] backColors;
	public int[][] textureData;
	public int[] colorDelta;
	public boolean useTexture;
	public boolean fillSolid;
	/**
	 * Grey level mixed into fogged pixels in plotPixel, weighted by 255 minus the depth weight.
	 */
	public int fogLevel = 200;
	public int[] pixels;
	public boolean fogEnabled;
	public ChartView camera;
	public Dimension minSize;
	public float fogFactor;
	public PdVector tempPoint;
	public PdVector extendedOffset;
	public PdVector offset;
	public boolean showAxes;
	public boolean showLabels;
	public boolean showGrid;
	/**
	 * Indexed [y][x]. Each cell holds the largest depth-minus-tolerance written so far, and a
	 * pixel passes only when its own value is strictly greater.
	 */
	public int[][] zBuffer;
	public IntVector extra = new IntVector();
	public int extraCount = 0;
	public boolean perspective = false;
	public Matrix lightModel;
	public Matrix fillLight;
	public boolean flagLabelled;
	public int[] offsetPixels = null;
	public int[] scratchColorA = new int[3];
	public int[] scratchColorB = new int[3];
	public int[] spanColors;
	public int[][] spanLeft;
	public int[][] spanRight;
	public IntVector[] spanPoints;
	public int[][] spanDepths;
	public boolean depthFog = false;
	public boolean fixedFog = false;
	public IntVector[] textureCoords;
	public boolean imageEnabled = false;
	public boolean imageVisible;
	public boolean drawEnabled = true;
	public int drawCount = 0;
	public boolean clipEnabled = true;
	public boolean wireframe = false;
	public Gizmo[] lights;
	public ProjectionView physics = null;
	public int[] ambientRgb = new int[3];
	public int[] ambientChannels = new int[3];
	public int[] diffuseChannels = new int[3];
	public PdVector halfVector = new PdVector(3);
	public PdVector reflectVector = new PdVector(3);
	public int colorMask = -16777216;
	public int fillColor2 = -16777216;
	public int[][] adjacency;
	/**
	 * Subtracted from a pixel's depth before the z-buffer test and before the store. The line
	 * routines put dashOffset here while they draw.
	 */
	public int depthTolerance = 5 * ProjectionView.baseSteps;
	public int farLimit = -10 * ProjectionView.baseSteps;
	public int dashOffset = -30 * ProjectionView.baseSteps;
	public int clipOffset = -60 * ProjectionView.baseSteps;
	public int[] stripSpans;
	/**
	 * Corner buffers reused by drawThickLine so that no arrays are allocated per line. Two thick
	 * lines therefore cannot be built at the same time.
	 */
	public int[] polyX = new int[4];
	public int[] polyY = new int[4];
	public int[] polyShade = new int[4];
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

	public void applyTransforms(Matrix t1, Matrix t2) {
		super.applyTransforms(t1, t2);
		if (model != null) {
			model.setSweep(t1, t2);
		}
	}

	public void applyTransform(Matrix transform) {
		super.applyTransform(transform);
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
		flagLabelled = t2 != null || sampleFaces != null || frameIndex != 0;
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
		// The overlay flag is cleared whenever no overlay object exists, so it never stays on
		// alone.
		if (overlayEnabled && overlay == null) {
			overlayEnabled = false;
		}
		if (showAxes) {
			drawAxes(lightModel, t2);
		}
		if (showGrid) {
			drawGrid(lightModel, t2);
		}
		if (showLabels) {
			drawLabels(lightModel, t2);
		}
		if (showMarkers) {
			drawMarkers(lightModel, t2);
		}
	}

	public int countElements() {
		int count = 0;
		// Vertices and extra vertices exclude each other, and extraCount is counted only when
		// includeVertices is off. For example, 10 vertices, 3 polygons and 2 aux with all flags on
		// gives 10 + 3 + 2 = 15.
		if (includeVertices) {
			count += vertexCount;
		} else if (includeExtra) {
			count += extraCount;
		}
		if (includePolygons) {
			count += polygonCount;
		}
		if (includeAux) {
			count += auxCount;
		}
		return count;
	}

	public int getExtraCount() {
		return extraCount;
	}

	public int[] getExtra() {
		return extra.data;
	}

	// Collects the indices of vertices that belong to no polygon and no edge.
	public int collectExtraVertices() {
		// extra's own array first serves as a flag table and is then compacted in place. Writing
		// flags[n] with n <= v only overwrites entries the loop has already read. For example, 4
		// vertices with polygon {0,1} and edge {1,2} give flags [-1,-1,-1,0], then extra [3] with
		// a count of 1.
		if (vertexCount == 0) {
			return 0;
		}
		int mark = -1;
		extra.setSize(vertexCount);
		extra.fill(0);
		int[] flags = extra.data;
		for (int p = 0; p < polygonCount; p++) {
			for (int v = polygons[p].data.length - 1; v >= 0; v--) {
				flags[polygons[p].data[v]] = mark;
			}
		}
		for (int e = 0; e < edgeCount; e++) {
			for (int v = edges[e].data.length - 1; v >= 0; v--) {
				flags[edges[e].data[v]] = mark;
			}
		}
		int n = 0;
		for (int v = 0; v < vertexCount; v++) {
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
		this.frameBuffer = frameBuffer;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		// The scaled size is the tile size times the grid, so 3 columns of 64 pixels give 192.
		scaledWidth = columns * imageWidth;
		scaledHeight = rows * imageHeight;
		viewSize.setSize(columns, rows);
		this.renderMode = renderMode;
		// A null frame buffer switches off options 71 and 72 and both image flags.
		if (frameBuffer == null) {
			setOption(71, false);
			setOption(72, false);
			imageEnabled = false;
			imageVisible = imageEnabled;
		}
		this.viewOffsetX = viewOffsetX;
		this.viewOffsetY = viewOffsetY;
		this.viewFlags = viewFlags;
		this.renderMode = renderMode;
	}

	// Draws a thick line as parallel strokes shaded like a tube across its width.
	private void drawTubeLine(int thickness, int x1, int y1, int z1, int x2, int y2, int z2, int color1,
			int color2) {
		if (thickness < lineSmoothLimit) {
			return;
		}
		// Rejects the line only when both endpoints lie beyond the same screen edge by more than
		// the thickness.
		if (x1 < -thickness && x2 < -thickness || x1 >= screenWidth + thickness && x2 >= screenWidth + thickness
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
				if (smoothColors) {
					c1 = packColor(defaultColor, this.vertexColors[0], 16);
					c2 = packColor(defaultColor, this.vertexColors[1], 16);
				}
				if (thickness > 1) {
					c1 = ColorMath.applyAlpha(c1, (int) (255.0F * shade));
					c2 = ColorMath.applyAlpha(c2, (int) (255.0F * shade));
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
				if (smoothColors) {
					c1 = packColor(defaultColor, this.vertexColors[0], 16);
					c2 = packColor(defaultColor, this.vertexColors[1], 16);
				}
				if (thickness > 2) {
					c1 = ColorMath.applyAlpha(c1, (int) (255.0F * shade));
					c2 = ColorMath.applyAlpha(c2, (int) (255.0F * shade));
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
		if (x1 < -thickness && x2 < -thickness || x1 >= screenWidth + thickness && x2 >= screenWidth + thickness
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
				// measured from camera.minDepth.
				textureCoords[i].data[0] = imageWidth - 1 << 20;
				textureCoords[i].data[1] = imageHeight - 1 << 20;
				textureCoords[i].data[2] = polyShade[i] - camera.minDepth;
			}
		}
		int[][] colors = null;
		if (smoothColors) {
			colors = vertexColors;
		}
		int[][] texture = null;
		if (useTexture) {
			texture = textureData;
		}
		// fillPolygon runs under dashOffset, and the caller's tolerance is restored afterwards.
		int savedTolerance = this.depthTolerance;
		this.depthTolerance = dashOffset;
		fillPolygon(polyX, polyY, polyShade, corners, colors, color1, texture, textureCoords);
		this.depthTolerance = savedTolerance;
	}

	// Bresenham line that also plots the neighbouring pixel across the line direction.
	private void drawWideLine(int x1, int y1, int z1, int x2, int y2, int z2, int color1, int color2,
			int direction) {
		// Bresenham line like drawLine, but each step also plots the two neighbours across the
		// major axis: above and below when x is major, left and right when y is major.
		if (x1 < 0 && x2 < 0 || x1 >= screenWidth && x2 >= screenWidth || y1 < 0 && y2 < 0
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
		if (smoothColors) {
			int steps;
			if (dx >= dy) {
				steps = dx;
			} else {
				steps = dy;
			}
			if (steps == 0) {
				steps = 1;
			}
			unpackColor(scratchColorA, color1, 16);
			unpackColor(scratchColorB, color2, 16);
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
				if (smoothColors) {
					color = packColor(defaultColor, scratchColorA, 16);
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
				if (smoothColors) {
					color = packColor(defaultColor, scratchColorA, 16);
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
		if (x1 < 0 && x2 < 0 || x1 >= screenWidth && x2 >= screenWidth || y1 < 0 && y2 < 0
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
		if (smoothColors) {
			int steps;
			if (dx >= dy) {
				steps = dx;
			} else {
				steps = dy;
			}
			if (steps == 0) {
				steps = 1;
			}
			unpackColor(scratchColorA, color1, 16);
			unpackColor(scratchColorB, color2, 16);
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
				if (smoothColors) {
					color = packColor(defaultColor, scratchColorA, 16);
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
				if (smoothColors) {
					color = packColor(defaultColor, scratchColorA, 16);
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
		if (y >= 0 && y < screenHeight && x >= 0 && x < screenWidth) {
			// When blending is on, hidden pixels still reach blendPixel, with visible set to
			// false.
			boolean visible = (int) depth - depthTolerance > zBuffer[y][x];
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
					weight = (int) (255.0F * (depth - camera.minDepth));
					int range = camera.maxDepth - camera.minDepth;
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
				argb = blendPixel(pixels[y * screenWidth + x], argb, alphaLevel, alphaMask, visible, x, y);
			}
			pixels[y * screenWidth + x] = argb;
			// The z-buffer only ever rises, so a blended pixel that fails the depth test leaves
			// the stored depth unchanged.
			int z = (int) depth - depthTolerance;
			if (zBuffer[y][x] < z) {
				zBuffer[y][x] = z;
			}
			return;
		}
	}
}
