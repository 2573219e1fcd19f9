/*
 * Keeps a chart's series in two groups and paints them in layered passes. Regular series sit in a
 * growable array, and ranges gives each one a contiguous, inclusive slice of the shared values and
 * order arrays. Floating series sit in a Vector and get no slice. rebuildList merges both groups
 * into allSeries, regular ones first. Adding or removing a series, or a change in a series'
 * element count, must go through addSeries, removeSeries or notifyChanged so that counts, layout
 * and arrays stay in step. paintChart configures every visible series from the camera, fills one
 * depth value per element, orders those values and paints elements with depth-cue intensity
 * between passes over the floating series.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds the series of a chart and paints them for a <code>BoardView</code>.
 */
public final class ChartView extends NamedObject {

/**
 * Referencing set of pointers to all drawable series including floating ones
 */
public MeshPainter allSeries[];
/**
 * Authoritative set of drawable series, excluding those classified as floating
 */
public MeshPainter series[];
/**
 * Start index, end index and point count of each series in the unified value array
 */
public int ranges[][];
/**
 * Length of the series and ranges arrays. It starts at 20, doubles in addSeries when full, and
 * goes back to 20 when updateLayout runs with no regular series left.
 */
public int capacity;
/*
 * Per-frame and per-view state and buffers:
 */
public MeshPainter selected;
/**
 * Outline buffer shared by every series during paintChart while textured, z-buffer or box options
 * are active, and set to null when none are.
 */
public IntVector scratch = null;
/**
 * Series added while isVisible2 is true or getCurrentIndex is nonzero. They own no slice of values
 * and are painted in separate passes chosen by bits 2 and 1 of getCurrentIndex.
 */
public Vector floatingSeries;	// of MeshPainter
/**
 * Per-vector size passed to IntVector.resizeVectors when indexBuffers is resized.
 */
public int initialBufferSize = 4;
/**
 * activeIndex is the slot in series whose element is being painted, and valueAt reads relative to
 * its range. minZ and maxZ hold the depth span of visible regular series from the last paint, and
 * their difference becomes each series' depthScale.
 */
public int activeIndex, minZ, maxZ;
/**
 * seriesCount counts the used slots in series. totalCount is seriesCount plus the number of
 * floating series and is reset by rebuildList.
 */
public int seriesCount, totalCount;
public IntVector indexBuffers[];
public int dimensionCount;
/**
 * bounds[0] is the minimum corner and bounds[1] the maximum corner. projected, eye and transform
 * are scratch vectors rewritten on every paint.
 */
public PdVector bounds[], origin, projected = new PdVector(3), eye = new PdVector(3), transform = new PdVector(3);
public IntVector s2 = new IntVector(3);
/**
 * One depth value per element of every regular series, in the layout given by ranges. Its length
 * equals pointCount after updateLayout.
 */
public double values[];
/**
 * Paint order as indices into values: identity, or heap-sorted by value when the camera sorts.
 */
public int order[];
public int pointCount;
public int edges[][], triangles[][];
/**
 * When true, paintChart configures the series, calls drawSeriesOnly for each visible one and
 * returns before any values are filled. The constructor sets it to false.
 */
public boolean skipDraw = true;

/**
 * Safely locates the sub-series associated with the specified data model.
 * @param model An object to search for
 * @return The series associated to the specified model object or <code>null</code> if not present
 */
public MeshPainter findSeriesFor (DataSource model) {
	// The search covers allSeries, so floating series are found as well as regular ones.
	if (model == null) return null;
	for (int i = 0; i < totalCount; i++)
		if (allSeries[i].getModel () == model) return allSeries[i];
	return null;
}

public boolean hasSeriesFor (DataSource model) {
	// Safely determines if there is a data set associated with the specified model
	if (model == null) return false;
	return (findSeriesFor (model) != null);
}

/**
 * A non-null series that is not in allSeries leaves the current selection unchanged.
 */
public void setSelected (MeshPainter series) {
	/**
	 * Selects the specified series if it is present. The value <code>null</code>
	 * clears the selection.
	 * @param series A series to select
	 */
	if (series == null) {
		selected = null;
		return;
	}
	for (int i = 0; i < totalCount; i++)
		if (allSeries[i] == series) {
			selected = series;
			return;
	}
}

public MeshPainter removeSeries (MeshPainter series) {
	/**
	 * Safely removes the sub-series from the presentation pipeline.
	 * @param series A series to remove
	 * @return A reference to the next selected series
	 */
	if (series == null) return null;
	// A floating series owns no range, so removing it only rebuilds the merged list, with no
	// layout update.
	if (floatingSeries.contains (series)) {
		floatingSeries.removeElement (series);
		rebuildList ();
		if (series == selected) {
			if (seriesCount > 0) {
				// max stays 0 when no regular series is visible, so the first series is selected
				// even if it is hidden.
				int max = 0;
				for (int i = 0; i < seriesCount; i++) {
					if (this.series[i].isVisible ()) {
						max = i;
						break;
					}
				}
				setSelected (this.series[max]);
			} else {
				// Only floating series remain here, so the element count is cleared.
				pointCount = 0;
				selected = null;
			}
		}
		return selected;
	}
	int index;
	for (index = 0; index < seriesCount; index++)
		if (this.series[index] == series) break;
	// A series held in neither list changes nothing and returns the current selection.
	if (index == seriesCount) return selected;
	seriesCount--;
	// Swap-removal: the last series moves into the gap and brings only its count, because
	// updateLayout rebuilds the starts and ends from counts. With counts 4, 2 and 5, removing slot
	// 0 gives counts 5 and 2, ranges 0..4 and 5..6, and a pointCount of 7.
	if (index < seriesCount) {
		this.series[index] = this.series[seriesCount];
		ranges[index][2] = ranges[seriesCount][2];
	}
	this.series[seriesCount] = null;
	// Zeroes the vacated row so a series added later into this slot starts with a count of 0.
	for (int i = 0; i < 3; i++) ranges[seriesCount][i] = 0;
	rebuildList ();
	// Lays out the remaining counts before a new selection is chosen, so pointCount and values
	// match the shrunken list.
	updateLayout ();
	if (seriesCount > 0) {
		if (series == selected) {
			int max = 0;
			for (int i = 0; i < seriesCount; i++) {
				if (this.series[i].isVisible ()) {
					max = i;
					break;
				}
			}
			setSelected (this.series[max]);
		}
	}
	else selected = null;
	return selected;
}

public void addSeries (MeshPainter series) {
	/**
	 * Safely adds a new sub-series to the presentation pipeline.
	 * @param series A series to add
	 */
	if (series == null) return;
	// Series with isVisible2 set or a nonzero current index go to the floating list, so they never
	// receive a slice of values.
	if (series.isVisible2 () || (series.getCurrentIndex () != 0) ) {
		floatingSeries.addElement (series);
		rebuildList ();
		notifyChanged (series);
		return;
	}
	// A repeated add stores nothing and only refreshes the series' count through notifyChanged.
	for (int i = 0; i < seriesCount; i++)
		if (this.series[i] == series) {
			notifyChanged (series);
			return;
	}
	// Doubles both arrays when full and copies every old series and range row, for example from 20
	// slots to 40.
	if (seriesCount == capacity) {
		int oldRanges[][] = ranges;
		MeshPainter newSeries[] = new MeshPainter [2 * capacity];
		ranges = new int [2 * capacity][3];
		for (int i = 0; i < capacity; i++) {
			newSeries[i] = this.series[i];
			for (int j = 0; j < 3; j++) ranges[i][j] = oldRanges[i][j];
		}
		this.series = newSeries;
		capacity = 2 * capacity;
	}
	// The new slot's range row is still zero, so the notifyChanged call below stores the real
	// count and runs updateLayout once the series has elements.
	this.series[seriesCount++] = series;
	rebuildList ();
	// The first regular series to be added becomes the selection.
	if (seriesCount == 1) setSelected (series);
	notifyChanged (series);
}

private void rebuildList () {
	// Regular series fill the front of allSeries in slot order, followed by floating series in
	// Vector order.
	totalCount = seriesCount + floatingSeries.size ();
	allSeries = new MeshPainter[totalCount];
	// An empty chart keeps a zero-length array, so callers that loop over it need no null check.
	if (totalCount == 0) return;
	int index = 0;
	for (int i = 0; i < seriesCount; i++)
		allSeries[index++] = series[i];
	// This local Enumeration hides the series field for the rest of the method.
	Enumeration series = floatingSeries.elements ();
	while (series.hasMoreElements ()) {
		allSeries[index++] = (MeshPainter)
		series.nextElement ();
	}
}

public void ensureName () {
	// Clears the title and resets the bounds and the origin
	super.ensureName ();
	// Three dimensions: the bounds become the cube from -10 to 10 on each axis, and the origin
	// becomes zero.
	dimensionCount = 3;
	bounds = PdVector.resizeArray (bounds, 2, dimensionCount);
	bounds[0].fill (-10.0);
	bounds[1].fill (10.0);
	origin = new PdVector (dimensionCount);
	origin.fill (0.0);
}

/**
 * The constructor sets up 20 empty slots, no values and an empty floating list, then runs
 * ensureName to set the bounds and origin.
 */
public ChartView () {
	/**
	 * Initializes the empty series lists
	 */
	new PdVector (3);
	seriesCount = 0;
	capacity = 20;
	series = new MeshPainter [capacity];
	ranges = new int [capacity][3];
	pointCount = 0;
	values = null;
	order = null;
	allSeries = new MeshPainter [0];
	floatingSeries = new Vector ();
	skipDraw = false;
	ensureName ();
}

/**
 * Linear scan over the inclusive start..end ranges. With ranges 0..4 and 5..6, position 5 gives 1.
 * A series with no elements has end below start, so it never matches, and a position outside every
 * range gives -1.
 */
private int findSeriesIndex (int pos) {
	/**
	 * Returns the index of series referenced by the unified, un-sorted array index
	 */
	for (int i = 0; i < seriesCount; i++)
		if ( (ranges[i][0] <= pos) && (pos <= ranges[i][1]) ) return i;
	return -1;
}

/**
 * pointIndex is local to the active series. An index at or above the count gives negative infinity.
 */
public double valueAt (int pointIndex) {
	/**
	 * Safely maps a local series index to a value in the unified value array
	 */
	if (pointIndex >= ranges[activeIndex][2]) return Double.NEGATIVE_INFINITY;
	else return values[pointIndex + ranges[activeIndex][0] ];
}

/**
 * Called by paintChart for each visible series when skipDraw is set, in place of the normal paint
 * passes.
 */
public static void drawSeriesOnly (MeshPainter series, BoardView camera) {
}

/**
 * Casts camera to InteractiveChart to read the canvas and viewport sizes, overlay model, clip
 * controls and pixel scale, so the camera passed in must be of that type.
 */
public void paintChart (Graphics g, BoardView camera) {
	/**
	 * Paints each of the controlled series as a function of the specified viewpoint
	 * @param g A graphical context for rendering
	 * @param camera A <code>BoardView</code> object to use
	 */
	if (profiling) {
		// Restarts the timer and clears the per-frame profiling counters.
		SystemMonitor.startTimer ();
		prepareNanos = 0;
		renderNanos = 0;
	}
	int numSeries = getTotalCount ();
	if (numSeries == 0) return;
	// Only regular series are present, but the layout holds no elements.
	if ( (numSeries == seriesCount) && (pointCount == 0) ) return;
	double pickMin = 0.0D, pickMax = 0.0D, topClip = 0.0D;
	boolean depthCue = camera.isDepthCue ();
	// View matrices are fetched by selector code. The series of the overlay model later uses m02
	// and overlayFov in place of lightMat and fov.
	Matrix vr2 = camera.getViewMatrix (4);
	Matrix tempG = camera.getViewMatrix (128);
	Matrix fov = camera.getViewMatrix (2);
	Matrix lightMat = camera.getViewMatrix (1);
	Matrix overlayFov = camera.getViewMatrix (2002);
	Matrix m02 = camera.getViewMatrix (2001);
	ProjectionView vr = camera.getTile ();
	// Perspective is assumed exactly when fov entry [3][2] is nonzero, and that entry is also used
	// as the depth.
	boolean useFrustum = (fov.data[3][2] != 0);
	double depth = fov.data[3][2];
	// Initialize plane coordinate components:
	if (useFrustum) {
		// eye = pivot - translation, and projected = translation + eye * (-1 / (unitScale *
		// depth)). The orthographic branch puts -0.001 in place of the zero depth, so with a
		// unitScale of 1 projected = translation + 1000 * eye.
		eye.setDifference (vr.getPivot (), vr.getTranslation ());
		double scaledDepth = -1 / (ProjectionView.unitScale * depth);
		projected.setAddScaled (vr.getTranslation (), scaledDepth, eye);
	}
	else {
		eye.setDifference (vr.getPivot (), vr.getTranslation ());
		double scaledDepth = -1 / (ProjectionView.unitScale * -1.0E-3D);
		projected.setAddScaled (vr.getTranslation (), scaledDepth, eye);
	}
	// Lighting model 1 turns the camera's lights into gizmo constraints. allOffsets stays true
	// only if every gizmo's variant is 0, and it sets cullBackfaces on each visible series.
	boolean hasControls = (camera.getLightingModel () == 1);
	boolean allOffsets = true;
	Gizmo controls[] = null;
	if (hasControls) {
		Gizmo items[] = camera.getLights ();
		controls = new Gizmo [items.length];
		for (int i = 0; i < items.length; i++) {
			controls[i] = items[i];
			if (controls[i].getVariant () != 0) allOffsets = false;
			// In phase 1 the gizmo's vectors are transformed by tempG, written into vertices 0 and
			// 1 of its painter, and the painter's rotation is reset. Otherwise the raw vectors are
			// copied and the gizmo's rotation is handed to the painter. Either way, findSeriesFor
			// must find a registered series for every light.
			if (controls[i].getPhase () == 1) {
				controls[i].tmpVector3.setMatrixProduct (tempG, controls[i].frame, false);
				controls[i].tmpVector3.normalize ();
				MeshPainter painter = findSeriesFor (controls[i]);
				controls[i].tmpVector.setMatrixProduct (tempG, controls[i].upVector, true);
				painter.replaceVertex (0, controls[i].tmpVector);
				controls[i].tmpVector2.setMatrixProduct (tempG, controls[i].sideVector, true);
				painter.replaceVertex (1, controls[i].tmpVector2);
				if (painter.hasRotation () ) painter.getRotation ().setIdentity ();
			} else {
				controls[i].tmpVector.copyIfChanged (controls[i].upVector);
				controls[i].tmpVector2.copyIfChanged (controls[i].sideVector);
				controls[i].tmpVector3.copyIfChanged (controls[i].frame);
				MeshPainter painter = findSeriesFor (controls[i]);
				painter.setRotation (controls[i].getRotation () );
			}
		}
	}

	// Projected depths of two points along the view direction:
	transform.setAddScaled (vr.getTranslation (), -camera.getLowerDepthClip (), vr.getViewOffset ());
	// Projects translation - lowerDepthClip * viewOffset, and the projected z becomes topClip,
	// stored as each series' minDepth.
	MeshPainter.projectPoint (s2, transform, lightMat, useFrustum);
	topClip = s2.get(2);

	transform.setAddScaled (vr.getTranslation (), -camera.getUpperDepthClip (), vr.getViewOffset ());
	// The upper clip point projected the same way gives pickMin, stored as each series' farClip.
	MeshPainter.projectPoint (s2, transform, lightMat, useFrustum);
	pickMin = s2.get(2);

	MeshPainter seriesAll[] = getAllSeries ();
	Dimension metrics = new Dimension ( ( (InteractiveChart)camera).canvasWidth, ( (InteractiveChart)camera).canvasHeight);
	// minZ and maxZ start at the extreme values and are widened to the depths of the visible
	// series that are not floating.
	minZ = Integer.MAX_VALUE;
	maxZ = Integer.MIN_VALUE;
	// These flags are gathered from the visible series in the loop below and decide which shared
	// buffers are allocated and how elements are traversed.
	boolean lazyRendering = false, drawTextured = false, needBuffers = false, drawBB = false, drawBS = false;

	for (int i = 0; i < numSeries; i++) {
		if (seriesAll[i].isVisible () ) {
			seriesAll[i].minSize = metrics;
			seriesAll[i].maxSize = new Dimension (metrics.width *
								MeshPainter.lineSmoothLimit, metrics.height *
								MeshPainter.lineSmoothLimit);
			seriesAll[i].perspective = useFrustum;
			seriesAll[i].cullBackfaces = allOffsets;
			seriesAll[i].centroid.copyIfChanged (projected);
			seriesAll[i].normal.copyIfChanged (eye);
			if (useFrustum) {
				// In perspective, every visible series except the overlay model's is clipped. In
				// orthographic view, none is.
				if (seriesAll[i] == findSeriesFor ( ( (InteractiveChart)camera).overlayModel) )
					seriesAll[i].clipping = false;
				else
					seriesAll[i].clipping = true;
				seriesAll[i].blendMode = 134217727;
			} else seriesAll[i].clipping = false;
			// Transparent faces or edges on any visible series make lazyRendering true, and once
			// set it is not rechecked.
			if (!lazyRendering) {
				if (seriesAll[i].isTransparent () )
					if ( ( (seriesAll[i].hasTransparentFaces () ) ||
						 (seriesAll[i].hasTransparentEdges () ) ) )
						lazyRendering = true;
			}
			if (seriesAll[i].antiAliased) drawTextured = true;
			seriesAll[i].setCornerData (seriesAll[i].antiAliased);
			// Buffers are needed when a series snaps to the grid, or when it is antialiased with a
			// shading mode other than 1.
			if (seriesAll[i].gridSnapActive || (seriesAll[i].antiAliased && (seriesAll[i].getShadingMode () != 1) ) )
				needBuffers = true;
			if (seriesAll[i].getOption (100) ) drawBB = true;
			if (seriesAll[i].getOption (103) ) drawBS = true;
			// Option 151 detaches a series from the lights, whatever the lighting model.
			if (seriesAll[i].getOption (151) ) {
				seriesAll[i].setFanEnabled (false);
				seriesAll[i].setConstraints (null);
			} else {
				seriesAll[i].setFanEnabled (hasControls);
				seriesAll[i].setConstraints (controls);
			}
			seriesAll[i].setFlatData (camera.isReady ());
			seriesAll[i].farClip = pickMin;
			seriesAll[i].minDepth = topClip;
			seriesAll[i].setFaceData (camera.isClipRangeShown ());

			// Copies per-axis clip limits from the camera's three lower and three upper controls.
			if (camera.isClipRangeShown ()) {
				for (int j = 0; j < 3; j++) {
					seriesAll[i].clipBounds[0].setElement (j, ( (InteractiveChart)camera).clipLower[j].getValue () );
					seriesAll[i].clipBounds[1].setElement (j, ( (InteractiveChart)camera).clipUpper[j].getValue () );
				}
			} //if smooth()
			seriesAll[i].setScale (( (InteractiveChart)camera).pixelScale);
		}
	}
	boolean zBuffer = camera.isZBuffer();
	// The buffers are [height][width] and are reallocated only when the canvas size changes. They
	// are dropped when no series needs them or the canvas is empty.
	if (needBuffers && (metrics.width > 0) && (metrics.height > 0) ) {
		if ( (depthBuffer == null) ||
			 (depthBuffer.length != metrics.height) ||
			 (depthBuffer[0].length != metrics.width) ) {
			depthBuffer = new int [metrics.height][metrics.width];
			idBuffer = new int [metrics.height][metrics.width];
		}
	} else {
		depthBuffer = idBuffer = null;
	}
	long timestampA = 0;
	if (profiling) timestampA = SystemMonitor.elapsedSinceLastTick ();
	// Second pass. renderFrame runs here, so getMinDepth and getMaxDepth below reflect this frame.
	for (int i = 0; i < numSeries; i++) {
		if (seriesAll[i].isVisible () ) {
			seriesAll[i].physics = vr;
			seriesAll[i].colorMap = this.idBuffer;
			seriesAll[i].alphaMap = this.depthBuffer;
			// With buffers, a series that does not snap to the grid is forced into depth cueing at
			// alpha 0. Without buffers, a series forced earlier gets its lastAlpha back and cueing
			// off.
			if (needBuffers) {
				if (seriesAll[i].gridSnapActive == false) {
					seriesAll[i].depthCueing = true;
					seriesAll[i].alphaLevel = 0;
				}
			} else {
				if ( (seriesAll[i].gridSnapActive == false) && seriesAll[i].depthCueing) {
					seriesAll[i].depthCueing = seriesAll[i].gridSnapActive;
					seriesAll[i].alphaLevel = seriesAll[i].lastAlpha;
				}
			}
			seriesAll[i].backgroundColor = camera.getBackgroundColor ();
			seriesAll[i].edgeAura = camera.isEdgeAura ();
			seriesAll[i].setFilled (camera.isBoundingBoxShown ());
			seriesAll[i].edgesOnce = camera.isEdgesOnce ();
			seriesAll[i].autoRescale = ( (!seriesAll[i].getOption (150) ) && depthCue);
			seriesAll[i].camera = this;
			seriesAll[i].zBuffer = zBuffer;
			Matrix tempB = null;
			if (seriesAll[i].hasRotation () ) tempB = seriesAll[i].getRotation ();
			// The overlay model's series is rendered with the overlay matrices in place of the
			// light and field-of-view matrices.
			if (seriesAll[i] == findSeriesFor ( ( (InteractiveChart)camera).overlayModel) )
				seriesAll[i].renderFrame (m02, overlayFov, vr2, tempB);
			else
				seriesAll[i].renderFrame (lightMat, fov, vr2, tempB);
			seriesAll[i].adaptiveSize = camera.isAdaptiveSize ();
			seriesAll[i].thickLook = camera.isThickLook ();
			// Floating series are left out of the minZ..maxZ depth span.
			if (!floatingSeries.contains (seriesAll[i]) ) {
				minZ = Math.min (minZ, seriesAll[i].getMinDepth () );
				maxZ = Math.max (maxZ, seriesAll[i].getMaxDepth () );
			}
			if (seriesAll[i].thickLook) {
				MeshPainter series = seriesAll[i];
				vr.getPivot ();
				seriesAll[i].viewAxisZ = vr.getViewOffset ();
				seriesAll[i].viewAxisY = vr.getUpVectorScaled ();
				seriesAll[i].viewAxisX.setCrossProduct (seriesAll[i].viewAxisZ, seriesAll[i].viewAxisY);
				// Far depth times unitScale, divided by the smaller viewport side and truncated.
				// With a product of 1000 and a 400 by 300 viewport this gives 3, which is then
				// divided by pixelScale to give lightStep.
				int iPhong = ( (int) ( (ProjectionView.farDepth * ProjectionView.unitScale) /
										   Math.min ( ( (InteractiveChart)camera).viewportWidth, ( (InteractiveChart)camera).viewportHeight) ) );
				seriesAll[i].lightStep = iPhong / ( (InteractiveChart)camera).pixelScale;
			}
		}
	}
	long timestampB = 0;
	if (profiling) timestampB = SystemMonitor.elapsedSinceLastTick ();
	// Floating series are never drawn with adaptive size or the thick look.
	if (camera.isAdaptiveSize () || camera.isThickLook () ) {
		Enumeration e = floatingSeries.elements ();
		while (e.hasMoreElements () ) {
			MeshPainter m = (MeshPainter) e.nextElement ();
			m.adaptiveSize = false;
			m.thickLook = false;
		}
	}
	if (skipDraw) {
		for (int i = 0; i < numSeries; i++)
			if (seriesAll[i].isVisible () ) drawSeriesOnly (seriesAll[i], camera);
		return;
	}
	// size = 2 * (height + width). A 400 by 300 canvas gives 1400 index vectors, a scratch buffer
	// of 2800, 1400 triangle rows and 1400 edge rows. The same buffers go to every series, hidden
	// ones included.
	if (drawTextured || zBuffer || drawBS || drawBB) {
		final int bound = 2;
		// A negative width stops the paint before any element is drawn.
		if (metrics.width < 0) return;
		int size = (metrics.height + metrics.width) * bound;
		indexBuffers = IntVector.resizeVectors (indexBuffers, size, initialBufferSize);
		if (scratch == null) scratch = new IntVector ();
		scratch.ensureSize (bound * size);
		if ( (triangles == null) || (triangles.length != size) )
			triangles = new int [size][3];
		if ( (edges == null) || (edges.length != size) )
			edges = new int [size][6];
		for (int i = 0; i < numSeries; i++) {
			seriesAll[i].minSize = metrics;
			seriesAll[i].setSelection (metrics.width, metrics.height,
							  ( (InteractiveChart)camera).viewport.data);
			seriesAll[i].clipVertices = this.indexBuffers;
			seriesAll[i].vertexAttributes = this.triangles;
			seriesAll[i].vertexTexCoords = this.edges;
			seriesAll[i].outline = this.scratch;
			seriesAll[i].depthScale = maxZ - minZ;
		}
	} else {
		// Without these features, the shared buffers are released and each series' selection is
		// cleared.
		indexBuffers = null;
		scratch = null;
		triangles = edges = null;
		for (int i = 0; i < numSeries; i++) {
			seriesAll[i].clearSelection ();
			seriesAll[i].clipVertices = null;
			seriesAll[i].vertexAttributes = seriesAll[i].vertexTexCoords = null;
			seriesAll[i].outline = null;
		}
	}
	// fastPath needs the override, a z-buffer, no depth cue on the camera and, on the series, no
	// cueing, no antialiasing and neither option 103 nor option 100.
	boolean override = InteractiveChart.isOverrideEnabled ();
	for (int i = 0; i < numSeries; i++) {
		if (override && zBuffer) {
			boolean cueing = seriesAll[i].depthCueing;
			boolean smooth = seriesAll[i].antiAliased;
			boolean option103 = seriesAll[i].getOption (103);
			boolean option100 = seriesAll[i].getOption (100);
			seriesAll[i].fastPath = ( (!depthCue) && (!cueing) && (!smooth) &&
									  (!option103) && (!option100) );
		} else seriesAll[i].fastPath = false;
		seriesAll[i].checkBounds = InteractiveChart.isBoundsCheckEnabled ();
	}
	if (profiling) timestampA += SystemMonitor.elapsedSinceLastTick ();
	// Filled after renderFrame, so the vertex z values read are this frame's.
	fillValues ();
	double topIntensity = 0.0D, bottomIntensity = 0.0D;
	// With the override and a z-buffer, or without sorting, order stays the identity and only the
	// extremes are scanned. Otherwise a heap sort on values makes order[0] the smallest entry.
	if (override && zBuffer) {
		topIntensity = Double.NEGATIVE_INFINITY;
		bottomIntensity = Double.MAX_VALUE;
		for (int i = 0; i < pointCount; i++) {
			if (values[i] > topIntensity) topIntensity = values[i];
			if (values[i] < bottomIntensity) bottomIntensity = values[i];
			order[i] = i;
		}
	} else if (camera.isSorting () && (pointCount > 0) ) {
		// After sorting, the first and last entries of order give the extremes without another
		// scan.
		GeometryUtil.heapSortIndices (pointCount, values, order);
		bottomIntensity = values[order[0] ];
		topIntensity = values[order[pointCount - 1] ];
	} else {
		topIntensity = Double.NEGATIVE_INFINITY;
		bottomIntensity = Double.MAX_VALUE;
		for (int i = 0; i < pointCount; i++) {
			if (values[i] > topIntensity) topIntensity = values[i];
			if (values[i] < bottomIntensity) bottomIntensity = values[i];
			order[i] = i;
		}
	}
	long timestampC = 0;
	if (profiling) {
		long dt = timestampA + timestampB;
		dt += SystemMonitor.elapsedSinceLastTick ();
		sortNanos = 0;
		frameNanos = SystemMonitor.elapsedSinceStart ();
	}
	// First floating pass: floating series with bit 2 set are painted under the regular elements,
	// one paint per element at intensity 0, with the overlay-pass flag set.
	Enumeration e = floatingSeries.elements ();
	while (e.hasMoreElements () ) {
		MeshPainter drawable = (MeshPainter) e.nextElement ();
		if ( (drawable.getCurrentIndex () & 2) != 0)
			if (drawable.isVisible () ) {
				drawable.edgesOnce = false;
				drawable.autoRescale = false;
				drawable.setOverlayPass (true);
				int levels = drawable.countElements ();
				for (int chamferLevel = 0; chamferLevel < levels; chamferLevel++) {
					drawable.paint (g, chamferLevel, 0.0D, 0.0D);
				}
				drawable.setOverlayPass (false);
			}
	}
	double intensity = 0.0D;
	boolean constantLighting = false;
	// A spread under 1e-10 fixes the intensity at 1. This covers pointCount 0, where top stays
	// negative infinity and bottom stays Double.MAX_VALUE.
	if ( (topIntensity - bottomIntensity) < 1.0E-10D) {
		constantLighting = true;
		intensity = 1.0D;
	}
	// With one regular series no range lookup is needed. If that series is hidden, none of its
	// elements are painted.
	if (seriesCount == 1) {
		activeIndex = 0;
		if (series[activeIndex].isVisible () ) {
			int seriesIndex;
			for (int i = 0; i < pointCount; i++) {
				// Otherwise the mirrored index pointCount - order[i] - 1 is used. With an identity
				// order and a pointCount of 5, this visits 4, 3, 2, 1, 0.
				if (lazyRendering || !zBuffer || needBuffers || drawTextured) {
					seriesIndex = order[i];
				} else seriesIndex = pointCount - order[i] - 1;
				// Intensity is the value's position in the bottom..top span, clamped to 0..1. A
				// bottom of 2, top of 6 and value of 5 give 0.75.
				if (depthCue && !constantLighting) {
					intensity = (values[seriesIndex] - bottomIntensity) /
						(topIntensity - bottomIntensity);
					if (intensity > 1.0D) intensity = 1.0D;
					else if (intensity < 0.0D) intensity = 0.0D;
				}
				// paint takes the element index local to the series, so the series' start is
				// subtracted.
				series[activeIndex].paint (g, seriesIndex - ranges[activeIndex][0], intensity, values[seriesIndex]);
			}
		}
	} else {
		int seriesIndex;
		for (int i = 0; i < pointCount; i++) {
			if (lazyRendering || !zBuffer || needBuffers || drawTextured) {
				seriesIndex = order[i];
			} else seriesIndex = pointCount - order[i] - 1;
			// Each unified index is mapped back to its owning series, and visibility is checked
			// per element.
			activeIndex = findSeriesIndex (seriesIndex);
			if (series[activeIndex].isVisible () ) {
				if (depthCue && !constantLighting) {
					intensity = (values[seriesIndex] - bottomIntensity) /
						(topIntensity - bottomIntensity);
					if (intensity > 1.0D) intensity = 1.0D;
					else if (intensity < 0.0D) intensity = 0.0D;
				}
				series[activeIndex].paint (g, seriesIndex - ranges[activeIndex][0], intensity, values[seriesIndex]);
			}
		}
	}
	// Titles and labels are drawn after every element, so they appear on top.
	for (int i = 0; i < numSeries; i++)
		if (seriesAll[i].isVisible () ) {
			if (seriesAll[i].hasTitle () || seriesAll[i].hasLabels () )
				seriesAll[i].drawTitles (g);
		}

	// Paint the topmost floating series last
	e = floatingSeries.elements ();
	// Last floating pass: series with bit 1 are painted over everything else, using the intensity
	// left from the element loop, which is 1 under constant lighting.
	while (e.hasMoreElements () ) {
		MeshPainter drawable = (MeshPainter) e.nextElement ();
		if ( (drawable.getCurrentIndex () & 1) != 0)
			if (drawable.isVisible () ) {
				drawable.edgesOnce = false;
				drawable.autoRescale = false;
				int levels = drawable.countElements ();
				for (int chamferLevel = 0; chamferLevel < levels; chamferLevel++) {
					drawable.paint (g, chamferLevel, intensity, 0.0D);
				}
			}
	}
	if (profiling) {
		// Turns the start mark stored in frameNanos into the elapsed frame time.
		frameNanos = SystemMonitor.elapsedSinceStart () - frameNanos;
		long timestampE = SystemMonitor.elapsedSinceStart ();
	}

	return;
}

/**
 * Each series writes from its range start, in this order: vertex z values when ready, or z values
 * of the vertices listed by getExtra when useSecondary is set; then a mean z per face when
 * useStandard is set; then a midpoint z per consecutive vertex pair of each polygon when
 * useExtended is set. The total written must equal the count stored from countElements, or it
 * spills into the next series' slice.
 */
private void fillValues () {
	for (int i = 0, pos = 0; i < seriesCount; i++) {
		pos = ranges[i][0];
		MeshPainter series = this.series[i];
		if (series.ready) {
			int numPoints = series.getPointCount ();
			for (int j = 0; j < numPoints; j++)
				values[pos++] = series.vertices[j].data[2];
		} else if (series.useSecondary) {
			int facets[] = series.getExtra ();
			if (facets != null) {
				int numRefs = series.getExtraCount ();
				for (int j = 0; j < numRefs; j++)
					values[pos++] = series.vertices[facets[j]].data[2];
			}
		}
		if (series.useStandard) {
			int numFaces = series.getFaceCount ();
			IntVector faces[] = series.getFaces ();
			for (int j = 0; j < numFaces; j++) {
				double sum = 0.0D;
				int ref[] = faces[j].data;
				int numEdges = ref.length;
				if (numEdges > 0) {
					for (int k = 0; k < numEdges; k++)
						sum += series.vertices[ref[k] ].data[2];
					// A face with no vertices gets the value 0.
					sum /= numEdges;
				}
				values[pos++] = sum;
			}
		}
		if (series.useExtended) {
			int numPolys = series.getPolygonCount ();
			IntVector polys[] = series.getPolygons ();
			for (int j = 0; j < numPolys; j++) {
				double sum = 0.0D;
				int ref[] = polys[j].data;
				if (ref.length > 1) {
					// A polygon with n vertices gives n - 1 midpoint values, so 4 vertices give 3.
					// A polygon with fewer than 2 vertices gives none.
					for (int k = 0; k < ref.length - 1; k++) {
						sum = (series.vertices[ref[k] ].data[2] + series.vertices[ref[k + 1] ].data[2]) /
									2.0D;
						values[pos++] = sum;
					}
				}
			}
		}
	}
}

private void updateLayout () {
	// With no regular series left, the arrays return to 20 empty slots and the value arrays are
	// released.
	if (seriesCount == 0) {
		capacity = 20;
		series = new MeshPainter [capacity];
		ranges = new int [capacity][3];
		pointCount = 0;
		values = null;
		order = null;
		return;
	}
	// Packs the stored counts into inclusive ranges. Counts 3, 0 and 2 give 0..2, 3..2 and 3..4,
	// with a pointCount of 5.
	ranges[0][0] = 0;
	for (int i = 0; i < seriesCount; i++) {
		ranges[i][1] = ranges[i][0] + ranges[i][2] - 1;
		if ( (i + 1) < seriesCount) ranges[i + 1][0] = ranges[i][1] + 1;
	}
	pointCount = ranges[seriesCount - 1][1] + 1;
	// Reallocates only when the length changes. Otherwise the old contents stay until fillValues
	// overwrites them.
	if ( (values == null) || (values.length != pointCount)) {
		values = new double [pointCount];
		order = new int [pointCount];
	}
}

/**
 * A floating source returns true with no layout change. A regular source whose element count has
 * changed updates its range, runs updateLayout and notifies the parent with null. Other sources
 * are passed to the parent unchanged.
 */
public boolean notifyChanged (Object source) {
	Enumeration e = floatingSeries.elements ();
	while (e.hasMoreElements () )
		if (source == e.nextElement () ) return true;
	for (int i = 0; i < seriesCount; i++)
		if (series[i] == source) {
			if (ranges[i][2] == series[i].countElements () ) return true;
			ranges[i][2] = series[i].countElements ();
			updateLayout ();
			return super.notifyChanged (null);
		}
	return super.notifyChanged (source);
}

public PdVector[] computeBounds () {
	// Sized by capacity, which is never below seriesCount, so count cannot run past the end.
	PdVector min[] = new PdVector [capacity];
	PdVector max[] = new PdVector [capacity];
	int count = 0;
	for (int i = 0; i < seriesCount; i++)
		if (series[i].isVisible () ) {
			// Hidden series and series whose model is a Gizmo are left out of the bounds, and
			// floating series are never considered.
			if (! (series[i].getModel () instanceof Gizmo) ) {
				PdVector bounds[] = series[i].computeBounds (true);
				if (bounds != null) {
					min[count] = bounds[0];
					max[count++] = bounds[1];
				}
			}
		}
	if (count != 0) {
		PdVector.minOfAll (this.bounds[0], min, count);
		PdVector.maxOfAll (this.bounds[1], max, count);
	}
	// With no contributing series, both corners become the origin.
	if (count == 0) {
		this.bounds[0].fill (0.0D);
		this.bounds[1].fill (0.0D);
		return this.bounds;
	}
	return this.bounds;
}

/**
 * Returns the internal array, which rebuildList replaces whenever either list changes.
 */
public MeshPainter[] getAllSeries () {
	return allSeries;
}

private int getTotalCount () {
	return (seriesCount + floatingSeries.size () );
}

/**
 * Per-pixel buffers sized [height][width] by paintChart. Each series receives idBuffer as colorMap
 * and depthBuffer as alphaMap.
 */
public int depthBuffer[][] = null;
public int idBuffer[][] = null;
/**
 * Static, so the profiling flag and its counters are shared by every ChartView.
 */
public static boolean profiling = false;
public static long prepareNanos = 0;
public static long renderNanos = 0;
public static long sortNanos = 0;
public static long frameNanos = 0;
}
