/*
 * Keeps three PlotPanel axis panels in step with a 3D bounding box, a view direction and a set of
 * sliders and color controls. View events enter through handleEvent and processEvent, which store
 * the view direction, rescale the ticks in the box modes and call notifyChanged(this).
 * notifyChanged(this) rereads the box ratio from the canvas, runs updateAxes and then notifies
 * each axis. updateAxes first settles axis visibility and face flags, then picks the center, edge
 * or corner layout by plotMode, and each layout ends by sizing ticks in layoutTicks. Slider and
 * color changes come back through notifyChanged(obj) and are routed by object identity. The
 * constructor must build every panel and control before initDefaults runs, because initDefaults
 * uses them all.
 */
import java.awt.Color;

/**
 * A 3-dimensional axes controller.
 */
public final class Axes3D extends DataSource {
	/**
	 * Number of ticks that computeNiceStep spreads over the largest extent when it picks a major
	 * step.
	 */
	public static int tickCount = 8;
	/**
	 * Major step divided by this gives the minor step in updateScale and its early-return check.
	 */
	public static double subdivisionRatio = 4.0;
	/**
	 * Title layouts of four ints each, passed as whole arrays to applyFaceLayouts for the planar
	 * plot modes 3 to 8.
	 */
	public final int[] defaultLayout = { 1, 0, 7, 4 };
	public final int[] xyLayout = { 1, 0, 7, 4 };
	public final int[] flippedLayout = { 1, 2, -14, -16 };
	public final int[] zLayout = { 1, 2, -21, 0 };
	public int tag;
	/**
	 * View mode 0 to 3. setViewMode maps it to a plot mode, and updateAxisVisibility hides z for
	 * 1, y for 2 and x for 3.
	 */
	public int viewMode;
	public BoardView canvas;
	/**
	 * Chooses the layout in updateAxes: 0 center, 1 edge, 2 corner, 3 to 5 center plus a planar
	 * title layout, 6 to 8 edge plus one. Any other value falls back to the center layout.
	 */
	public int plotMode;
	/**
	 * Set by setPlotMode and read by layoutTicks when it chooses tick lengths.
	 */
	public int lineDensity;
	/**
	 * Always 3 after construction, since setDimCount overwrites whatever it is given.
	 */
	public int dimCount;
	public PlotPanel[] axes;
	public final String[] axisNames = { "x", "y", "z" };
	/**
	 * Six flags used in pairs: (0,3) for x, (2,5) for y and (4,1) for z. In updateAxes, flags 2i
	 * and 2i+1 also drive the midline and x-extent display of axis i.
	 */
	public boolean[] faceFlags;
	public boolean ticksVisible;
	public boolean gridVisible;
	public boolean autoRange;
	public boolean boxVisible;
	public boolean active;
	/**
	 * Last major step chosen by the untransformed branch of updateScale, compared against the new
	 * step to skip redundant updates.
	 */
	public double scale;
	public IntSlider azimuthControl;
	public IntSlider elevationControl;
	public DoubleSlider gridStepControl;
	public DoubleSlider minorStepControl;
	/**
	 * Index 0 holds the minimum corner and index 1 the maximum corner, three elements each.
	 * applyBounds and the min/max sliders write it, and every layout reads it.
	 */
	public PdVector[] currentBounds;
	/**
	 * Last bounds passed to applyBounds. They are reapplied when auto range is switched on or the
	 * plot mode changes.
	 */
	public PdVector[] savedBounds;
	/**
	 * These are the axes' own xMinAxis and xMaxAxis sliders, with this object added as a child so
	 * that their changes reach notifyChanged.
	 */
	public DoubleSlider[] minLimits;
	public DoubleSlider[] maxLimits;
	/**
	 * The signs of its x and y components pick the quadrant branch in every layout method. A
	 * component near ±1 hides that axis in updateAxisVisibility.
	 */
	public PdVector viewDirection;
	/**
	 * Per-axis box ratio taken from the canvas. It is used only while transformed is set.
	 */
	public PdVector axisScale;
	/**
	 * Mirrors canvas.isBoxRatioShown(). When set, updateScale picks a step for each axis, and
	 * setRangeSteps and rotateView leave the axes' tick settings alone.
	 */
	public boolean transformed;
	public ColorArrays boundingBoxControl;
	public ColorArrays colorControl;
	public DoubleSlider thicknessControl;
	/**
	 * Visibility last applied by updateAxisVisibility, resynced from the panels before each
	 * comparison.
	 */
	public boolean xAxisShown;
	public boolean yAxisShown;
	public boolean zAxisShown;
	/**
	 * Pair states remembered by setFaceFlags. updateAxisVisibility restores a pair only while both
	 * of its axes stay visible.
	 */
	public boolean xPairOn;
	public boolean yPairOn;
	public boolean zPairOn;

	/**
	 * @param ev
	 *            the event carrying the new view direction
	 */
	public void handleEvent(InputEvent ev) {
		// Delegates so that subclasses and callers share one handling path.
		processEvent(ev);
	}

	/**
	 * Takes over the view direction of the event and rescales the axes in
	 * the box modes.
	 * 
	 * @param ev
	 *            the event carrying the new view direction
	 */
	public void processEvent(InputEvent ev) {
		// An inactive controller ignores events completely and does not even record the view
		// direction.
		if (!active) {
			return;
		}
		viewDirection.copyFrom(ev.getBounds());
		// Only plot modes 2, 1 and -1 rescale and notify. -1 is what setViewMode passes for an
		// unknown view mode. Other modes keep the new direction silently until the next update.
		if ((plotMode != 2) && (plotMode != 1) && (plotMode != (-1))) {
			return;
		}
		updateScale(currentBounds, viewDirection);
		notifyChanged(this);
	}

	/**
	 * Changes the displayed coordinate ranges to match the given bounding box
	 * vector.
	 */
	public void applyBounds(PdVector[] ranges) {
		if (ranges == null) {
			return;
		}
		// The same two vectors are copied into both arrays, so the saved bounds can later restore
		// exactly this box.
		PdVector.copyArrayRange(savedBounds, 0, ranges, 0, 2);
		PdVector.copyArrayRange(currentBounds, 0, ranges, 0, 2);
		double span = 0;
		double offset = 0;
		// For each axis, the limit sliders get a range and steps derived from its span. For
		// example, bounds 0..2 give span 2, a major step of 0.2, a minor step of 0.02 and a slider
		// range of -10..12.
		for (int i = 0; i < dimCount; i++) {
			offset = currentBounds[0].getElement(i);
			double upper = currentBounds[1].getElement(i);
			span = upper - offset;
			// A flat or inverted axis is treated as span 1 so that the slider steps never become
			// zero or negative.
			if (span < 1e-10) {
				span = 1.0;
			}
			double majorStep = span / 10.0;
			double minorStep = span / 100.0;
			// The slider range extends five spans beyond each end, so a user can widen the box up
			// to elevenfold from the current limits.
			minLimits[i].setRangeAndSteps(offset - (5.0 * span), upper + (5.0 * span),
					minorStep, majorStep);
			minLimits[i].assignValue(currentBounds[0].getElement(i));
			maxLimits[i].setRangeAndSteps(offset - (5.0 * span), upper + (5.0 * span),
					minorStep, majorStep);
			maxLimits[i].assignValue(currentBounds[1].getElement(i));
		}
	}

	/**
	 * @return the bounding box for this scene element
	 */
	@Override
	public PdVector[] computeBounds() {
		// The superclass result is kept only as a container; its two vectors are overwritten with
		// the current bounds.
		PdVector[] ranges = super.computeBounds();
		PdVector.copyArrayRange(ranges, 0, currentBounds, 0, 2);
		return ranges;
	}

	/**
	 * Returns the largest of the three extents, each scaled by the axis scale
	 * when the container is transformed.
	 */
	private double maxExtent(double x, double y, double z) {
		// When transformed, each extent is multiplied by its box ratio, so the comparison happens
		// in displayed size rather than data units.
		if (transformed) {
			x *= axisScale.getElement(0);
			y *= axisScale.getElement(1);
			z *= axisScale.getElement(2);
		}
		return Math.max(Math.max(x, y), z);
	}

	/**
	 * @param x
	 *            true if x axis plot should be shown
	 * @param y
	 *            true if y axis plot should be shown
	 * @param z
	 *            true if z axis plot should be shown
	 */
	public void updateAxisVisibility(boolean x, boolean y, boolean z) {
		// The switch can only turn flags off. The view modes force off the axis normal to their
		// plane, regardless of what the caller asked.
		switch (viewMode) {
		case 1:
			z = false;
			break;
		case 2:
			y = false;
			break;
		case 3:
			x = false;
			break;
		default:
			// Only the first nearly aligned axis is hidden, in x, y, z order. 0.002 corresponds to
			// an absolute direction component above 0.998.
			if (autoRange) {
				// hide an axis that points almost straight at the viewer
				if (x
						&& ((1 - Math.abs(viewDirection.getElement(0))) < 0.002)) {
					x = false;
				} else if (y
						&& ((1 - Math.abs(viewDirection.getElement(1))) < 0.002)) {
					y = false;
				} else if (z
						&& ((1 - Math.abs(viewDirection.getElement(2))) < 0.002)) {
					z = false;
				}
			}
			break;
		}
		// Resyncs the recorded visibility with the panels, because they may have been shown or
		// hidden elsewhere.
		if (dimCount > 0) {
			xAxisShown = axes[0].isVisible();
		}
		if (dimCount > 1) {
			yAxisShown = axes[1].isVisible();
		}
		if (dimCount > 2) {
			zAxisShown = axes[2].isVisible();
		}
		// When this element itself is hidden, all three axes are hidden no matter what was
		// requested.
		boolean showingAxes = isVisible();
		if (!showingAxes) {
			x = false;
			y = false;
			z = false;
		}
		// No change means no work, and the face flags are then left exactly as they were.
		if ((xAxisShown == x) && (yAxisShown == y) && (zAxisShown == z)) {
			return;
		}
		// A face pair survives only while both of its axes are visible and the pair was previously
		// on. Otherwise it is cleared.
		setXPairOn(x && y && xPairOn);
		setYPairOn(y && z && yPairOn);
		setZPairOn(z && x && zPairOn);
		// The panel's own state is also checked, so a panel that drifted from the record is
		// corrected.
		if ((xAxisShown != x) || (axes[0].isVisible() != x)) {
			axes[0].setVisible(x);
			xAxisShown = x;
		}
		if ((yAxisShown != y) || (axes[1].isVisible() != y)) {
			axes[1].setVisible(y);
			yAxisShown = y;
		}
		if ((dimCount > 2) && ((zAxisShown != z) || (axes[2].isVisible() != z))) {
			axes[2].setVisible(z);
			zAxisShown = z;
		}
	}

	/**
	 * Sets the tick lengths and tick sides of the axes whose face pairs are
	 * not both set.
	 */
	public void layoutTicks(int xDir, int yDir, int zDir) {
		// Tick length comes from the box size: avgSize is half the sum of the three extents. For
		// example, extents 2, 2, 2 give 3, an outer tick of 0.09 and an inner tick of 0.03 × 3 …
		// rather 0.02 × 3 = 0.06.
		double xSize = 0;
		double ySize = 0;
		double zSize = 0;
		xSize = currentBounds[1].getElement(0) - currentBounds[0].getElement(0);
		ySize = currentBounds[1].getElement(1) - currentBounds[0].getElement(1);
		if (dimCount > 2) {
			zSize = currentBounds[1].getElement(2)
					- currentBounds[0].getElement(2);
		}
		// Extents are scaled by the box ratio when transformed, and ratios within 1e-10 of zero
		// are skipped to keep sizes non-zero.
		if (transformed) {
			if (Math.abs(axisScale.getElement(0)) > 1e-10) {
				xSize *= axisScale.getElement(0);
			}
			if (Math.abs(axisScale.getElement(1)) > 1e-10) {
				ySize *= axisScale.getElement(1);
			}
			if (Math.abs(axisScale.getElement(2)) > 1e-10) {
				zSize *= axisScale.getElement(2);
			}
		}
		double avgSize = (xSize + ySize + zSize) / 2.0;
		double outTickScale = 0.0;
		double inTickScale = 0.0;
		if (lineDensity < 3) {
			outTickScale = 0.03 * avgSize;
			inTickScale = 0.02 * avgSize;
		} else {
			outTickScale = 0.03 * avgSize;
			inTickScale = 0.02 * avgSize;
		}
		PlotPanel xAxis = axes[0];
		PlotPanel yAxis = axes[1];
		PlotPanel zAxis = null;
		if (dimCount > 2) {
			zAxis = axes[2];
		}
		// The x ticks are set only when faceFlags 0 and 1 are both false. The y and z blocks below
		// test flags (2,3) and (4,5) the same way.
		if (!(faceFlags[1] || faceFlags[0])) {
			double scaleX = 1;
			// The tick length is divided by the ratio of the axis it extends along (y for
			// direction codes 0 and -1, z for 1 and -2), so ticks keep the same displayed length
			// after box scaling.
			if (transformed) {
				if (((xDir == 0) || (xDir == (-1)))
						&& (Math.abs(axisScale.getElement(1)) > 1e-10)) {
					scaleX = axisScale.getElement(1);
				}
				if (((xDir == 1) || (xDir == (-2)))
						&& (Math.abs(axisScale.getElement(2)) > 1e-10)) {
					scaleX = axisScale.getElement(2);
				}
			}
			// The direction code picks a sign and a side. 0 and 1 give positive lengths, -1 and -2
			// negative ones. 0 and -1 use side 0 with a midline, 1 and -2 use side 1 with an x
			// extent. Other codes leave the axis untouched.
			switch (xDir) {
			case (-2):
				xAxis.setLimits2(0.0, -outTickScale / scaleX, 1);
				xAxis.setLimits1(0.0, -inTickScale / scaleX, 1);
				xAxis.setShowXExtent(true);
				break;
			case (-1):
				xAxis.setLimits2(0.0, -outTickScale / scaleX, 0);
				xAxis.setLimits1(0.0, -inTickScale / scaleX, 0);
				xAxis.setShowMidline(true);
				break;
			case 0:
				xAxis.setLimits2(0.0, outTickScale / scaleX, 0);
				xAxis.setLimits1(0.0, inTickScale / scaleX, 0);
				xAxis.setShowMidline(true);
				break;
			case 1:
				xAxis.setLimits2(0.0, outTickScale / scaleX, 1);
				xAxis.setLimits1(0.0, inTickScale / scaleX, 1);
				xAxis.setShowXExtent(true);
				break;
			default:
				break;
			}
		}
		if (!(faceFlags[3] || faceFlags[2])) {
			double scaleY = 1;
			if (transformed) {
				if (((yDir == 0) || (yDir == (-1)))
						&& (Math.abs(axisScale.getElement(2)) > 1e-10)) {
					scaleY = axisScale.getElement(2);
				}
				if (((yDir == 1) || (yDir == (-2)))
						&& (Math.abs(axisScale.getElement(0)) > 1e-10)) {
					scaleY = axisScale.getElement(0);
				}
			}
			switch (yDir) {
			case (-2):
				yAxis.setLimits2(0.0, -outTickScale / scaleY, 1);
				yAxis.setLimits1(0.0, -inTickScale / scaleY, 1);
				yAxis.setShowXExtent(true);
				break;
			case (-1):
				yAxis.setLimits2(0.0, -outTickScale / scaleY, 0);
				yAxis.setLimits1(0.0, -inTickScale / scaleY, 0);
				yAxis.setShowMidline(true);
				break;
			case 0:
				yAxis.setLimits2(0.0, outTickScale / scaleY, 0);
				yAxis.setLimits1(0.0, inTickScale / scaleY, 0);
				yAxis.setShowMidline(true);
				break;
			case 1:
				yAxis.setLimits2(0.0, outTickScale / scaleY, 1);
				yAxis.setLimits1(0.0, inTickScale / scaleY, 1);
				yAxis.setShowXExtent(true);
				break;
			default:
				break;
			}
		}
		if (dimCount > 2) {
			if (!(faceFlags[5] || faceFlags[4])) {
				double scaleZ = 1;
				if (transformed) {
					if (((zDir == 0) || (zDir == (-1)))
							&& (Math.abs(axisScale.getElement(0)) > 1e-10)) {
						scaleZ = axisScale.getElement(0);
					}
					if (((zDir == 1) || (zDir == (-2)))
							&& (Math.abs(axisScale.getElement(1)) > 1e-10)) {
						scaleZ = axisScale.getElement(1);
					}
				}
				switch (zDir) {
				case (-2):
					zAxis.setLimits2(0.0, -outTickScale / scaleZ, 1);
					zAxis.setLimits1(0.0, -inTickScale / scaleZ, 1);
					zAxis.setShowXExtent(true);
					break;
				case (-1):
					zAxis.setLimits2(0.0, -outTickScale / scaleZ, 0);
					zAxis.setLimits1(0.0, -inTickScale / scaleZ, 0);
					zAxis.setShowMidline(true);
					break;
				case 0:
					zAxis.setLimits2(0.0, outTickScale / scaleZ, 0);
					zAxis.setLimits1(0.0, inTickScale / scaleZ, 0);
					zAxis.setShowMidline(true);
					break;
				case 1:
					zAxis.setLimits2(0.0, outTickScale / scaleZ, 1);
					zAxis.setLimits1(0.0, inTickScale / scaleZ, 1);
					zAxis.setShowXExtent(true);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Places and orients the axes in the corner view mode.
	 */
	public void layoutAxesCorner() {
		// Ranges are set first, because the extents below are read back from the panels through
		// getMaxX and getMinX.
		for (int i = 0; i < dimCount; i++) {
			axes[i].setRange(currentBounds[0].getElement(i),
					currentBounds[1].getElement(i));
		}
		PlotPanel xAxis = axes[0];
		PlotPanel yAxis = axes[1];
		PlotPanel zAxis = null;
		if (dimCount > 2) {
			zAxis = axes[2];
		}
		double xRange = xAxis.getMaxX() - xAxis.getMinX();
		double yRange = yAxis.getMaxX() - yAxis.getMinX();
		double zRange = 0;
		if (dimCount > 2) {
			zRange = zAxis.getMaxX() - zAxis.getMinX();
		}
		// While a face pair is on, each axis's limits span the other axis's range, so the grid
		// lines cover that whole face.
		if ((faceFlags[0] && faceFlags[3])) {
			xAxis.setLimits1(0, yRange, 0);
			yAxis.setLimits1(0, xRange, 1);
			xAxis.setLimits2(0, yRange, 0);
			yAxis.setLimits2(0, xRange, 1);
		}
		if (faceFlags[2] && faceFlags[5]) {
			yAxis.setLimits1(0, zRange, 0);
			zAxis.setLimits1(0, yRange, 1);
			yAxis.setLimits2(0, zRange, 0);
			zAxis.setLimits2(0, yRange, 1);
		}
		if (faceFlags[4] && faceFlags[1]) {
			zAxis.setLimits1(0, xRange, 0);
			xAxis.setLimits1(0, zRange, 1);
			zAxis.setLimits2(0, xRange, 0);
			xAxis.setLimits2(0, zRange, 1);
		}
		// Evaluates to 10 and is used as the magnitude of the title offsets in this layout.
		int tickDir = 2 * ((int) Math.ceil(5.0));
		double xDir = viewDirection.getElement(0);
		double yDir = viewDirection.getElement(1);
		// Each quadrant of the view direction's x and y signs places the axis origins on a
		// different box edge. The z origin always sits at the minimum z.
		if ((xDir <= 0) && (yDir <= 0)) {
			xAxis.setOriginCoords(0, currentBounds[1].getElement(1),
					currentBounds[0].getElement(2));
			yAxis.setOriginCoords(currentBounds[1].getElement(0), 0,
					currentBounds[0].getElement(2));
			zAxis.setOriginCoords(currentBounds[1].getElement(0),
					currentBounds[0].getElement(1), 0);
			// The z layout is the same in all four quadrants; only the x and y layouts swap.
			applyFaceLayouts(new int[] { 2, 0, tickDir, tickDir }, new int[] {
					2, 2, -tickDir, tickDir }, new int[] { 2, 2, -tickDir,
					tickDir });
			// Face vectors move the grid of a visible pair toward the far side of the box in this
			// quadrant. The other quadrants set different vectors.
			if (faceFlags[0] && faceFlags[3]) {
				xAxis.setVectorB(0, -yRange, 0);
				yAxis.setVectorA(-xRange, 0, 0);
			}
			if (faceFlags[4] && faceFlags[1]) {
				zAxis.setVectorB(-xRange, yRange, 0);
			}
			// Each quadrant passes its own direction codes so that the ticks point away from the
			// box.
			layoutTicks(-1, -2, 1);
		} else if ((xDir <= 0) && (yDir > 0)) {
			xAxis.setOriginCoords(0, currentBounds[0].getElement(1),
					currentBounds[0].getElement(2));
			yAxis.setOriginCoords(currentBounds[1].getElement(0), 0,
					currentBounds[0].getElement(2));
			zAxis.setOriginCoords(currentBounds[0].getElement(0),
					currentBounds[0].getElement(1), 0);
			applyFaceLayouts(new int[] { 2, 2, -tickDir, tickDir }, new int[] {
					2, 0, tickDir, tickDir }, new int[] { 2, 2, -tickDir,
					tickDir });
			if (faceFlags[0] && faceFlags[3]) {
				yAxis.setVectorA(-xRange, 0, 0);
			}
			if (faceFlags[2] && faceFlags[5]) {
				zAxis.setVectorA(xRange, 0, 0);
			}
			layoutTicks(0, -2, 0);
		} else if ((xDir > 0) && (yDir <= 0)) {
			xAxis.setOriginCoords(0, currentBounds[1].getElement(1),
					currentBounds[0].getElement(2));
			yAxis.setOriginCoords(currentBounds[0].getElement(0), 0,
					currentBounds[0].getElement(2));
			zAxis.setOriginCoords(currentBounds[1].getElement(0),
					currentBounds[1].getElement(1), 0);
			applyFaceLayouts(new int[] { 2, 2, -tickDir, tickDir }, new int[] {
					2, 0, tickDir, tickDir }, new int[] { 2, 2, -tickDir,
					tickDir });
			if (faceFlags[0] && faceFlags[3]) {
				xAxis.setVectorB(0, -yRange, 0);
			}
			if (faceFlags[4] && faceFlags[1]) {
				zAxis.setVectorB(-xRange, 0, 0);
			}
			if (faceFlags[2] && faceFlags[5]) {
				zAxis.setVectorA(-xRange, -yRange, 0);
			}
			layoutTicks(-1, 1, -1);
		} else {
			xAxis.setOriginCoords(0, currentBounds[0].getElement(1),
					currentBounds[0].getElement(2));
			yAxis.setOriginCoords(currentBounds[0].getElement(0), 0,
					currentBounds[0].getElement(2));
			zAxis.setOriginCoords(currentBounds[0].getElement(0),
					currentBounds[1].getElement(1), 0);
			applyFaceLayouts(new int[] { 2, 0, tickDir, tickDir }, new int[] {
					2, 2, -tickDir, tickDir }, new int[] { 2, 2, -tickDir,
					tickDir });
			if (faceFlags[4] && faceFlags[1]) {
				zAxis.setVectorB(0, -yRange, 0);
			}
			if (faceFlags[2] && faceFlags[5]) {
				zAxis.setVectorA(0, -yRange, 0);
			}
			layoutTicks(0, 1, -2);
		}
	}

	/**
	 * Places and orients the axes in the edge view mode.
	 */
	public void layoutAxesEdge() {
		// Same structure as the corner layout, but the origins are placed on the opposite edges
		// for each quadrant, and the fixed title layouts are used.
		for (int i = 0; i < dimCount; i++) {
			axes[i].setRange(currentBounds[0].getElement(i),
					currentBounds[1].getElement(i));
		}
		PlotPanel xAxis = axes[0];
		PlotPanel yAxis = axes[1];
		PlotPanel zAxis = null;
		if (dimCount > 2) {
			zAxis = axes[2];
		}
		double xRange = xAxis.getMaxX() - xAxis.getMinX();
		double yRange = yAxis.getMaxX() - yAxis.getMinX();
		double zRange = 0;
		if (dimCount > 2) {
			zRange = zAxis.getMaxX() - zAxis.getMinX();
		}
		if ((faceFlags[0] && faceFlags[3])) {
			xAxis.setLimits1(0, yRange, 0);
			yAxis.setLimits1(0, xRange, 1);
			xAxis.setLimits2(0, yRange, 0);
			yAxis.setLimits2(0, xRange, 1);
		}
		if (faceFlags[2] && faceFlags[5]) {
			yAxis.setLimits1(0, zRange, 0);
			zAxis.setLimits1(0, yRange, 1);
			yAxis.setLimits2(0, zRange, 0);
			zAxis.setLimits2(0, yRange, 1);
		}
		if (faceFlags[4] && faceFlags[1]) {
			zAxis.setLimits1(0, xRange, 0);
			xAxis.setLimits1(0, zRange, 1);
			zAxis.setLimits2(0, xRange, 0);
			xAxis.setLimits2(0, zRange, 1);
		}
		double xDir = viewDirection.getElement(0);
		double yDir = viewDirection.getElement(1);
		if ((xDir <= 0) && (yDir <= 0)) {
			xAxis.setOriginCoords(0, currentBounds[0].getElement(1),
					currentBounds[0].getElement(2));
			yAxis.setOriginCoords(currentBounds[0].getElement(0), 0,
					currentBounds[0].getElement(2));
			zAxis.setOriginCoords(currentBounds[0].getElement(0),
					currentBounds[0].getElement(1), 0);
			applyFaceLayouts(new int[] { 1, 1, -7, 4 }, new int[] {
					1, 0, 7, 4 }, new int[] { 1, 0, -4, -7 });
			// In this quadrant no face vectors are needed, because the origins already sit at the
			// minimum corner.
			layoutTicks(0, 1, 1);
		} else if ((xDir <= 0) && (yDir > 0)) {
			xAxis.setOriginCoords(0, currentBounds[1].getElement(1),
					currentBounds[0].getElement(2));
			yAxis.setOriginCoords(currentBounds[0].getElement(0), 0,
					currentBounds[0].getElement(2));
			zAxis.setOriginCoords(currentBounds[0].getElement(0),
					currentBounds[1].getElement(1), 0);
			applyFaceLayouts(new int[] { 1, 0, 7, 4 }, new int[] {
					0, 1, -7, 4 }, new int[] { 1, 0, -4, -7 });
			if (faceFlags[0] && faceFlags[3]) {
				xAxis.setVectorB(0, -yRange, 0);
			}
			if (faceFlags[2] && faceFlags[5]) {
				zAxis.setVectorA(0, -yRange, 0);
			}
			layoutTicks(-1, 1, 0);
		} else if ((xDir > 0) && (yDir <= 0)) {
			xAxis.setOriginCoords(0, currentBounds[0].getElement(1),
					currentBounds[0].getElement(2));
			yAxis.setOriginCoords(currentBounds[1].getElement(0), 0,
					currentBounds[0].getElement(2));
			zAxis.setOriginCoords(currentBounds[1].getElement(0),
					currentBounds[0].getElement(1), 0);
			applyFaceLayouts(new int[] { 0, 0, 7, 4 }, new int[] {
					1, 1, -7, 4 }, new int[] { 1, 0, -4, -7 });
			if (faceFlags[0] && faceFlags[3]) {
				yAxis.setVectorA(-xRange, 0, 0);
			}
			if (faceFlags[4] && faceFlags[1]) {
				zAxis.setVectorB(-xRange, 0, 0);
			}
			layoutTicks(0, -2, -1);
		} else {
			xAxis.setOriginCoords(0, currentBounds[1].getElement(1),
					currentBounds[0].getElement(2));
			yAxis.setOriginCoords(currentBounds[1].getElement(0), 0,
					currentBounds[0].getElement(2));
			zAxis.setOriginCoords(currentBounds[1].getElement(0),
					currentBounds[1].getElement(1), 0);
			applyFaceLayouts(new int[] { 0, 1, -7, 4 }, new int[] {
					0, 0, 7, 4 }, new int[] { 1, 0, -4, -7 });
			if (faceFlags[0] && faceFlags[3]) {
				xAxis.setVectorB(0, -yRange, 0);
				yAxis.setVectorA(-xRange, 0, 0);
			}
			if (faceFlags[4] && faceFlags[1]) {
				zAxis.setVectorB(-xRange, 0, 0);
			}
			if (faceFlags[2] && faceFlags[5]) {
				zAxis.setVectorA(0, -yRange, 0);
			}
			layoutTicks(-1, -2, -2);
		}
	}

	/**
	 * Places and orients the axes in the center view mode.
	 */
	public void layoutAxesCenter() {
		// The origin lies at 0 on each axis whose range contains 0, and otherwise at the range end
		// nearest 0. For example, 2..5 gives 2 and -5..-2 gives -2. A range starting exactly at 0
		// also keeps 0.
		PdVector origin = new PdVector(0.0, 0.0, 0.0);
		for (int i = 0; i < 3; i++) {
			double minVal = currentBounds[0].getElement(i);
			double maxVal = currentBounds[1].getElement(i);
			if ((minVal < 0) && (0 < maxVal)) {
				continue;
			}
			if (maxVal < 0) {
				origin.setElement(i, maxVal);
			} else if (minVal > 0) {
				origin.setElement(i, minVal);
			}
		}
		// Planar modes pin the flattened coordinate to the minimum bound, so all axes lie in that
		// plane.
		if (plotMode == 3) {
			origin.setElement(2, currentBounds[0].getElement(2));
		} else if (plotMode == 4) {
			origin.setElement(0, currentBounds[0].getElement(0));
		} else if (plotMode == 5) {
			origin.setElement(1, currentBounds[0].getElement(1));
		} else if (plotMode == 6) {
			origin.setElement(2, currentBounds[0].getElement(2));
		} else if (plotMode == 7) {
			origin.setElement(0, currentBounds[0].getElement(0));
		} else if (plotMode == 8) {
			origin.setElement(1, currentBounds[0].getElement(1));
		}
		for (int i = 0; i < dimCount; i++) {
			axes[i].setOrigin(origin);
			// Each axis's own coordinate is zeroed in its origin, since its range supplies the
			// position along it.
			axes[i].originVector.setElement(i, 0);
			axes[i].setRange(currentBounds[0].getElement(i),
					currentBounds[1].getElement(i));
		}
		PlotPanel xAxis = axes[0];
		PlotPanel yAxis = axes[1];
		PlotPanel zAxis = null;
		if (dimCount > 2) {
			zAxis = axes[2];
		}
		// Limits run from the other axis's maximum to its minimum, measured from the origin. For
		// example, x range -2..4 with origin x 0 gives y limits 4 and -2, so the grid crosses the
		// origin.
		if ((faceFlags[0] && faceFlags[3])) {
			xAxis.centeredTicks = true;
			yAxis.centeredTicks = true;
			xAxis.setLimits1(yAxis.getMaxX() - origin.getElement(1), yAxis
					.getMinX()
					- origin.getElement(1), 0);
			xAxis.setLimits2(yAxis.getMaxX() - origin.getElement(1), yAxis
					.getMinX()
					- origin.getElement(1), 0);
			yAxis.setLimits1(xAxis.getMaxX() - origin.getElement(0), xAxis
					.getMinX()
					- origin.getElement(0), 1);
			yAxis.setLimits2(xAxis.getMaxX() - origin.getElement(0), xAxis
					.getMinX()
					- origin.getElement(0), 1);
		}
		if (faceFlags[2] && faceFlags[5]) {
			yAxis.centeredTicks = true;
			zAxis.centeredTicks = true;
			yAxis.setLimits1(zAxis.getMaxX() - origin.getElement(2), zAxis
					.getMinX()
					- origin.getElement(2), 0);
			yAxis.setLimits2(zAxis.getMaxX() - origin.getElement(2), zAxis
					.getMinX()
					- origin.getElement(2), 0);
			zAxis.setLimits1(yAxis.getMaxX() - origin.getElement(1), yAxis
					.getMinX()
					- origin.getElement(1), 1);
			zAxis.setLimits2(yAxis.getMaxX() - origin.getElement(1), yAxis
					.getMinX()
					- origin.getElement(1), 1);
		}
		if (faceFlags[4] && faceFlags[1]) {
			zAxis.centeredTicks = true;
			xAxis.centeredTicks = true;
			zAxis.setLimits1(xAxis.getMaxX() - origin.getElement(0), xAxis
					.getMinX()
					- origin.getElement(0), 0);
			zAxis.setLimits2(xAxis.getMaxX() - origin.getElement(0), xAxis
					.getMinX()
					- origin.getElement(0), 0);
			xAxis.setLimits1(zAxis.getMaxX() - origin.getElement(2), zAxis
					.getMinX()
					- origin.getElement(2), 1);
			xAxis.setLimits2(zAxis.getMaxX() - origin.getElement(2), zAxis
					.getMinX()
					- origin.getElement(2), 1);
		}
		double xDir = viewDirection.getElement(0);
		double yDir = viewDirection.getElement(1);
		double zDir = viewDirection.getElement(2);
		if ((xDir <= 0) && (yDir <= 0)) {
			int[] xStart = new int[] { 1, 2, -7, 4 };
			int[] yStart = new int[] { 1, 0, 7, 4 };
			int[] zStart = new int[] { 1, 0, -4, -7 };
			// When the view looks from positive z, the z title layout is changed in two entries in
			// every quadrant.
			if (zDir > 0) {
				zStart[0] = 0;
				zStart[3] = 14;
			}
			applyFaceLayouts(xStart, yStart, zStart);
		} else if ((xDir <= 0) && (yDir > 0)) {
			int[] xStart = new int[] { 1, 0, 7, 4 };
			int[] yStart = new int[] { 0, 2, -7, 4 };
			int[] zStart = new int[] { 1, 0, -4, -7 };
			if (zDir > 0) {
				zStart[0] = 0;
				zStart[3] = 14;
			}
			applyFaceLayouts(xStart, yStart, zStart);
		} else if ((xDir > 0) && (yDir <= 0)) {
			int[] xStart = new int[] { 0, 0, 7, 4 };
			int[] yStart = new int[] { 1, 2, -7, 4 };
			int[] zStart = new int[] { 1, 0, -4, -7 };
			if (zDir > 0) {
				zStart[0] = 0;
				zStart[3] = 14;
			}
			applyFaceLayouts(xStart, yStart, zStart);
		} else {
			int[] xStart = new int[] { 0, 2, -7, 4 };
			int[] yStart = new int[] { 0, 0, 7, 4 };
			int[] zStart = new int[] { 1, 0, -4, -7 };
			if (zDir > 0) {
				zStart[0] = 0;
				zStart[3] = 14;
			}
			applyFaceLayouts(xStart, yStart, zStart);
		}
		// A single tick direction set is used for all quadrants in the center layout.
		layoutTicks(0, 1, 0);
	}

	/**
	 * Updates axis visibility and face settings, then lays out the axes for
	 * the current plot mode.
	 */
	public void updateAxes() {
		if (transformed) {
			for (int i = 0; i < dimCount; i++) {
				PlotPanel axis = axes[i];
				axisScale.getElement(i);
			}
		} else {
			for (int i = 0; i < dimCount; i++) {
				PlotPanel axis = axes[i];
			}
		}
		// Cleared on every update so that only the center layout's active face pairs turn centered
		// ticks back on.
		for (int i = 0; i < dimCount; i++) {
			axes[i].centeredTicks = false;
		}
		// updateAxisVisibility may change faceFlags, so it must run before the show flags and
		// layouts below read them.
		if (active) {
			switch (plotMode) {
			case 0:
				updateAxisVisibility(true, true, true);
				break;
			case 1:
				updateAxisVisibility(true, true, true);
				break;
			case 2:
				updateAxisVisibility(true, true, true);
				break;
			case 3:
				updateAxisVisibility(true, true, false);
				break;
			case 4:
				updateAxisVisibility(false, true, true);
				break;
			case 5:
				updateAxisVisibility(true, false, true);
				break;
			case 6:
				updateAxisVisibility(true, true, false);
				break;
			case 7:
				updateAxisVisibility(false, true, true);
				break;
			case 8:
				updateAxisVisibility(true, false, true);
				break;
			default:
				updateAxisVisibility(true, true, true);
				break;
			}
		} else {
			// When inactive, panels can only be hidden, never shown, and only when this element is
			// hidden.
			for (int i = 0; i < dimCount; i++) {
				axes[i].setVisible(axes[i].isVisible()
						&& isVisible());
			}
		}
		// Face vectors are zeroed so that each layout only needs to set those its quadrant uses.
		for (int i = 0; i < dimCount; i++) {
			axes[i].setVectorB(0, 0, 0);
			axes[i].setVectorA(0, 0, 0);
		}
		// Axis i shows its x extent from flag 2i+1 and its midline from flag 2i. layoutTicks may
		// still turn either on.
		axes[0].setShowXExtent(faceFlags[1]);
		axes[0].setShowMidline(faceFlags[0]);
		axes[1].setShowXExtent(faceFlags[3]);
		axes[1].setShowMidline(faceFlags[2]);
		if (dimCount > 2) {
			axes[2].setShowXExtent(faceFlags[5]);
			axes[2].setShowMidline(faceFlags[4]);
		}
		switch (plotMode) {
		case 0:
			layoutAxesCenter();
			break;
		case 1:
			layoutAxesEdge();
			break;
		case 2:
			layoutAxesCorner();
			break;
		case 3:
			layoutAxesCenter();
			if (active) {
				// Planar modes override the quadrant title layouts only while active; modes 4, 5,
				// 7 and 8 also redo the tick sides.
				applyFaceLayouts(xyLayout, flippedLayout, defaultLayout);
			}
			break;
		case 4:
			layoutAxesCenter();
			if (active) {
				applyFaceLayouts(defaultLayout, defaultLayout, zLayout);
				layoutTicks(0, 0, 1);
			}
			break;
		case 5:
			layoutAxesCenter();
			if (active) {
				applyFaceLayouts(defaultLayout, defaultLayout, zLayout);
				layoutTicks(1, 0, 0);
			}
			break;
		case 6:
			layoutAxesEdge();
			if (active) {
				applyFaceLayouts(xyLayout, flippedLayout, defaultLayout);
			}
			break;
		case 7:
			layoutAxesEdge();
			if (active) {
				applyFaceLayouts(defaultLayout, defaultLayout, zLayout);
				layoutTicks(0, 0, 1);
			}
			break;
		case 8:
			layoutAxesEdge();
			if (active) {
				applyFaceLayouts(defaultLayout, defaultLayout, zLayout);
				layoutTicks(1, 0, 0);
			}
			break;
		default:
			layoutAxesCenter();
			break;
		}
	}

	/**
	 * Sets the view mode for this controller and picks the matching plot
	 * mode.
	 * 
	 * @param v
	 *            the new view mode
	 */
	public void setViewMode(int v) {
		// An unchanged view mode returns early, so setPlotMode is not re-run.
		if (viewMode == v) {
			return;
		}
		viewMode = v;
		// View modes 0, 1, 2 and 3 map to plot modes 2, 3, 5 and 4. Any other value yields -1,
		// which updateAxes lays out as center.
		int pm = -1;
		switch (viewMode) {
		case 0:
			pm = 2;
			break;
		case 1:
			pm = 3;
			break;
		case 2:
			pm = 5;
			break;
		case 3:
			pm = 4;
			break;
		default:
			break;
		}
		setPlotMode(pm);
	}

	/**
	 * @param d
	 *            the total range or width to be divided into tickCount tick
	 *            intervals
	 * @return the desired ticking distance
	 */
	public static double computeNiceStep(int tickCount, double tickSpacing,
			double d) {
		// Rounds d/(tickCount-1) to 1, 2, 4 or 5 times a power of ten. Values under 0.75 are
		// inverted first and inverted back afterward, to handle small steps. For example, d 14
		// with 8 ticks gives 2, which falls in (1.5, 3] and stays 2.
		double delta = d / (tickCount - 1);
		double niceStep = 1.0;
		boolean inv = false;
		boolean padded = false;
		if (delta < 0.75) {
			// For example, d 0.7 with 8 ticks gives 0.1. Inverted that is 10, which matches 1 × 10
			// in (7.5, 15], and 1/10 returns 0.1.
			delta = 1.0 / delta;
			inv = true;
		}
		while (!padded) {
			if (((0.75 * niceStep) < delta) && (delta <= (1.5 * niceStep))) {
				delta = niceStep;
				padded = true;
			} else if (((1.50 * niceStep) < delta)
					&& (delta <= (3.0 * niceStep))) {
				delta = 2.0 * niceStep;
				padded = true;
			} else if (((3.00 * niceStep) < delta)
					&& (delta <= (4.5 * niceStep))) {
				delta = 4.0 * niceStep;
				padded = true;
			} else if (((4.50 * niceStep) < delta)
					&& (delta <= (7.5 * niceStep))) {
				delta = 5.0 * niceStep;
				padded = true;
			} else {
				niceStep = 10.0 * niceStep;
				// Stops once the power of ten passes one million and returns 1. This also catches
				// an infinite delta, as when tickCount is 1 and d is positive.
				if (niceStep > 1000000) {
					delta = 1;
					padded = true;
					break;
				}
			}
		}
		if (inv) {
			delta = 1.0 / delta;
		}
		return delta;
	}

	/**
	 * Takes over new bounds and view direction when auto ranging, and
	 * recomputes the tick spacing while the box is visible.
	 */
	public void updateScale(PdVector[] newBounds, PdVector newOrient) {
		// Without auto range, new bounds and orientation are ignored. applyBounds itself ignores
		// null, which notifyChanged relies on when it calls updateScale(null, null).
		if (autoRange) {
			applyBounds(newBounds);
			if (newOrient != null) {
				viewDirection.copyFrom(newOrient);
			}
		}
		// Ticks are computed automatically only while the box is visible; setBoxVisible disables
		// the manual step controls during that time.
		if (!boxVisible) {
			return;
		}
		if (!transformed) {
			double xSize = currentBounds[1].getElement(0)
					- currentBounds[0].getElement(0);
			double ySize = currentBounds[1].getElement(1)
					- currentBounds[0].getElement(1);
			double zSize = currentBounds[1].getElement(2)
					- currentBounds[0].getElement(2);
			double range = maxExtent(xSize, ySize, zSize);
			// A degenerate box of near-zero size leaves the steps unchanged.
			if (range < 1e-07) {
				return;
			}
			double newScale = computeNiceStep(tickCount, scale, range);
			// Returns only when the step and every slider and axis value already match, so a stale
			// slider is still corrected when the step itself is unchanged.
			if ((newScale == scale)
					&& (gridStepControl.getValue() == scale)
					&& (axes[0].xAxis.getValue() == scale)
					&& (axes[1].xAxis.getValue() == scale)
					&& (axes[2].xAxis.getValue() == scale)
					&& (axes[0].yAxis.getValue() == (scale / subdivisionRatio))
					&& (axes[1].yAxis.getValue() == (scale / subdivisionRatio))
					&& (axes[2].yAxis.getValue() == (scale / subdivisionRatio))) {
				return;
			}
			scale = newScale;
			gridStepControl.setRange(0.0, 10.0 * scale);
			minorStepControl.setRange(0.0, 2.0 * scale);
			setRangeSteps(scale, scale / subdivisionRatio);
		} else {
			// When transformed, each axis gets its own step from its own extent. Axis 0's step
			// drives the shared grid and minor-step sliders.
			for (int i = 0; i < dimCount; i++) {
				double range = Math.abs(currentBounds[1].getElement(i)
						- currentBounds[0].getElement(i));
				if (range < 1e-07) {
					continue;
				}
				double oldStep = axes[i].xAxis.getValue();
				double newStep = computeNiceStep(tickCount, oldStep, range);
				if (newStep == oldStep) {
					continue;
				}
				axes[i].setTickSpacing(newStep, newStep / subdivisionRatio);
				if (i == 0) {
					gridStepControl.setRange(0.0, 10.0 * newStep);
					minorStepControl.setRange(0.0, 2.0 * newStep);
					setRangeSteps(newStep, newStep / subdivisionRatio);
				}
			}
		}
	}

	/**
	 * @return a reference to the axes associated with this view
	 */
	public PlotPanel[] getAxes() {
		return axes;
	}

	/**
	 * @param m
	 *            the new plot mode
	 */
	public void setPlotMode(int m) {
		// An unchanged mode returns early. initDefaults sets plotMode to 1 first so that
		// setPlotMode(0) always runs fully.
		if (plotMode == m) {
			return;
		}
		plotMode = m;
		if ((autoRange) && (savedBounds != null)) {
			applyBounds(savedBounds);
		}
		axes[0].setMargins(0, 3, 1, 2);
		axes[1].setMargins(0, 3, 1, 2);
		if (dimCount > 2) {
			axes[2].setMargins(-5, 0, 2, 1);
		}
		boolean forcePlot = false;
		// Fall-throughs: mode 0 sets forcePlot and then takes lineDensity 3 with modes 1 and 2.
		// Mode 3 falls into mode 6's margins. Modes 3 and 6 leave lineDensity as it was, and all
		// other modes get 2.
		switch (plotMode) {
		case 0:
			forcePlot = true;
		case 1:
		case 2:
			lineDensity = 3;
			break;
		case 3:
			forcePlot = true;
		case 6:
			axes[0].setMargins(0, 3, 1, 2);
			axes[1].setMargins(-3, 0, 2, 1);
			break;
		default:
			lineDensity = 2;
			break;
		}
		for (int i = 0; i < dimCount; i++) {
			minLimits[i].setEnabled(!autoRange);
			maxLimits[i].setEnabled(!autoRange);
		}
		// In planar modes the max slider of the flattened axis is disabled, because notifyChanged
		// ties it to the min slider. Modes 3, 4 and 5 also set forcePlot.
		switch (plotMode) {
		case 3:
			forcePlot = true;
		case 6:
			maxLimits[2].setEnabled(false);
			break;
		case 4:
			forcePlot = true;
		case 7:
			maxLimits[0].setEnabled(false);
			break;
		case 5:
			forcePlot = true;
		case 8:
			maxLimits[1].setEnabled(false);
			break;
		default:
			break;
		}
		// forcePlot ends up true for modes 0, 3, 4 and 5 and false otherwise.
		for (int i = 0; i < dimCount; i++) {
			axes[i].inverseTicks = forcePlot;
		}
		// Every branch except plot mode 1 leaves pos at 1, so only the edge mode attaches the axes
		// at position 2.
		int pos = 1;
		if (plotMode == 1) {
			pos = 2;
		} else if (((plotMode == 3) || (plotMode == 6))
				&& (viewMode == 1)) {
			pos = 1;
		} else if (((plotMode == 4) || (plotMode == 7))
				&& (viewMode == 3)) {
			pos = 1;
		} else if (((plotMode == 5) || (plotMode == 8))
				&& (viewMode == 2)) {
			pos = 1;
		}
		if (canvas != null) {
			for (int i = 0; i < dimCount; i++) {
				// Only axes the canvas reports as removable are reattached at the chosen position.
				if (canvas.canRemove(axes[i])) {
					canvas.attachAt(pos, axes[i]);
				}
			}
		}
	}

	/**
	 * @return the current plot mode
	 */
	public int getPlotMode() {
		return plotMode;
	}

	public void setTag(int newTag) {
		tag = newTag;
	}

	public int getTag() {
		return tag;
	}

	/**
	 * @param b
	 *            true if the plot should follow the bounds it is given
	 */
	public void setAutoRange(boolean b) {
		if (autoRange == b) {
			return;
		}
		autoRange = b;
		// Manual limit sliders are enabled exactly when auto range is off.
		for (int i = 0; i < dimCount; i++) {
			minLimits[i].setEnabled(!autoRange);
			maxLimits[i].setEnabled(!autoRange);
		}
		if (autoRange) {
			// Switching auto range on snaps the box back to the last bounds received.
			applyBounds(savedBounds);
		}
		updateAxes();
	}

	/**
	 * @return true if the plot follows the bounds it is given
	 */
	public boolean isAutoRange() {
		return autoRange;
	}

	/**
	 * @param flag
	 *            true if the axes are to respond to view events
	 */
	public void setActive(boolean flag) {
		active = flag;
	}

	/**
	 * @return true if the axes respond to view events
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param b
	 *            the new box visibility; the step controls are disabled while
	 *            it is set
	 */
	public void setBoxVisible(boolean b) {
		if (boxVisible == b) {
			return;
		}
		boxVisible = b;
		// While the box is visible, the step and tick-count controls are disabled, because
		// updateScale sets their values.
		gridStepControl.setEnabled(!boxVisible);
		minorStepControl.setEnabled(!boxVisible);
		azimuthControl.setEnabled(!boxVisible);
		elevationControl.setEnabled(!boxVisible);
		// Loops over all three axes directly rather than dimCount.
		for (int i = 0; i < 3; i++) {
			axes[i].xAxis.setEnabled(!boxVisible);
			axes[i].yAxis.setEnabled(!boxVisible);
			axes[i].xTickCount.setEnabled(!boxVisible);
			axes[i].yTickCount.setEnabled(!boxVisible);
		}
	}

	/**
	 * @return the box visibility
	 */
	public boolean isBoxVisible() {
		return boxVisible;
	}

	/**
	 * Passes the given tick counts to the axes and updates the matching
	 * controls.
	 * 
	 * @param azimuth
	 * @param elevation
	 */
	public void rotateView(int azimuth, int elevation) {
		// When transformed, the axes keep their own tick counts and only the two sliders are
		// updated. assignValue is used rather than a notifying setter.
		if (!transformed) {
			for (int i = 0; i < dimCount; i++) {
				axes[i].setTickCounts(azimuth, elevation);
			}
		}
		azimuthControl.assignValue(azimuth);
		elevationControl.assignValue(elevation);
	}

	/**
	 * Sets new major and minor step sizes for the data range.
	 * 
	 * @param major
	 *            the major step size in data coordinates
	 * @param minor
	 *            the minor step size in data coordinates
	 */
	public void setRangeSteps(double major, double minor) {
		if (!transformed) {
			for (int i = 0; i < dimCount; i++) {
				axes[i].setTickSpacing(major, minor);
			}
		}
		// A slider whose value would reach within 0.5 of its maximum gets a wider range. For
		// example, major 12 with a maximum of 10 gives range min(1.2, 0.1) = 0.1 to 24.
		if (major >= (gridStepControl.getMax() - 0.5)) {
			gridStepControl.setRange(Math.min(major / 10.0,
					0.1), 2.0 * major);
		}
		if (minor >= (minorStepControl.getMax() - 0.5)) {
			// The minor slider's upper bound is also taken from twice the major step.
			minorStepControl.setRange(Math.min(minor / 10.0,
					0.01), 2.0 * major);
		}
		gridStepControl.assignValue(major);
		// Slider step sizes follow the value: one fiftieth as the minor step and one tenth as the
		// major step.
		gridStepControl.setMinorStep(major / 50.0);
		gridStepControl.setMajorStep(major / 10.0);
		gridStepControl.refreshViews(gridStepControl);
		minorStepControl.assignValue(minor);
		minorStepControl.setMinorStep(minor / 50.0);
		minorStepControl.setMajorStep(minor / 10.0);
		minorStepControl.refreshViews(minorStepControl);
	}

	/**
	 * Lays out the axes labels according to specified characteristics.
	 */
	public void applyFaceLayouts(int[] xLayout, int[] yLayout, int[] zLayout) {
		// Each array holds four ints that are passed unchanged to setTitleAlignment.
		axes[0].setTitleAlignment(xLayout[0], xLayout[1], xLayout[2],
				xLayout[3]);
		axes[1].setTitleAlignment(yLayout[0], yLayout[1], yLayout[2],
				yLayout[3]);
		if (dimCount > 2) {
			axes[2].setTitleAlignment(zLayout[0], zLayout[1], zLayout[2],
					zLayout[3]);
		}
	}

	/**
	 * Changes the displayed name for each axis.
	 * 
	 * @param names
	 *            an array of names for the axes
	 */
	public void setAxisNames(String[] names) {
		if (names == null) {
			return;
		}
		if (names.length < dimCount) {
		}
		// Extra names are ignored, null entries keep the current title, and a short array renames
		// only the leading axes.
		int count = Math.min(dimCount, names.length);
		for (int i = 0; i < count; i++) {
			if (names[i] != null) {
				axes[i].setTitle(names[i]);
			}
		}
	}

	/**
	 * @return the names being displayed for each axis of the grid
	 */
	public String[] getAxisNames() {
		// Builds a fresh array from the panel titles each time.
		String[] names = new String[dimCount];
		for (int i = 0; i < dimCount; i++) {
			names[i] = axes[i].getTitle();
		}
		return names;
	}

	/**
	 * Set the grid display mode.
	 * 
	 * @param b
	 *            the new grid display mode
	 */
	public void setGridVisible(boolean b) {
		for (int i = 0; i < dimCount; i++) {
			// The grid flag is applied through each panel's title display.
			axes[i].setTitleShown(b);
		}
		gridVisible = b;
	}

	/**
	 * @return the grid display mode
	 */
	public boolean isGridVisible() {
		return gridVisible;
	}

	/**
	 * Set the tick mark display mode.
	 * 
	 * @param b
	 *            true to make tick marks visible, false for hidden
	 */
	public void setTicksVisible(boolean b) {
		ticksVisible = b;
		for (int i = 0; i < dimCount; i++) {
			// Tick visibility is applied through each panel's y-tick display.
			axes[i].setShowYTicks(b);
		}
	}

	/**
	 * @return true if tick marks are currently visible
	 */
	public boolean isTicksVisible() {
		return ticksVisible;
	}

	/**
	 * Sets face flags 4 and 1 together.
	 */
	private void setZPairOn(boolean z) {
		// Flags 4 and 1 form the z pair, and the x and y setters below pair (0,3) and (2,5).
		// Keeping both flags of a pair equal is what the is...PairOn checks rely on.
		faceFlags[4] = z;
		faceFlags[1] = z;
	}

	/**
	 * @return true if face flags 4 and 1 are both set
	 */
	public boolean isZPairOn() {
		return faceFlags[4] && faceFlags[1];
	}

	/**
	 * Sets face flags 2 and 5 together.
	 */
	private void setYPairOn(boolean y) {
		faceFlags[2] = y;
		faceFlags[5] = y;
	}

	/**
	 * @return true if face flags 2 and 5 are both set
	 */
	public boolean isYPairOn() {
		return faceFlags[2] && faceFlags[5];
	}

	/**
	 * Sets face flags 0 and 3 together.
	 */
	private void setXPairOn(boolean x) {
		faceFlags[0] = x;
		faceFlags[3] = x;
	}

	/**
	 * @return true if face flags 0 and 3 are both set
	 */
	public boolean isXPairOn() {
		return faceFlags[0] && faceFlags[3];
	}

	/**
	 * Copies the first six entries into the face flags; shorter or missing
	 * arrays are ignored.
	 */
	public void setFaceFlags(boolean[] v) {
		// Arrays shorter than six or null are ignored, and entries past six are not read.
		if ((v == null) || (v.length < 6)) {
			return;
		}
		for (int i = 0; i < 6; i++) {
			faceFlags[i] = v[i];
		}
		// Records the new pair states so that updateAxisVisibility can restore them after an axis
		// has been hidden and shown again.
		xPairOn = isXPairOn();
		yPairOn = isYPairOn();
		zPairOn = isZPairOn();
	}

	/**
	 * @return the face flags currently set for this controller
	 */
	public boolean[] getFaceFlags() {
		// Returns the live array, so changing it changes this controller's face state directly.
		return faceFlags;
	}

	/**
	 * The dimension count always ends up as three.
	 */
	public void setDimCount(int dimension) {
		// The argument is overwritten at once, so the count always ends up as three.
		dimCount = dimension;
		dimCount = 3;
	}

	/**
	 * @return the number of dimensions to display
	 */
	public int getDimCount() {
		return dimCount;
	}

	/**
	 * Changes the line width of all lines drawn as part of the grid.
	 * 
	 * @param t
	 *            the new width of any line making up the grid
	 */
	public void setThickness(double t) {
		// Without a thickness control nothing is changed, not even the axes.
		if (thicknessControl == null) {
			return;
		}
		thicknessControl.assignValue(t);
		for (int i = 0; i < dimCount; i++) {
			axes[i].setGlobalPolygonSize(t);
		}
	}

	/**
	 * Changes the color of all lines drawn as part of the grid.
	 * 
	 * @param clr
	 *            the new color to be applied
	 */
	public void setColor(Color clr) {
		if (colorControl == null) {
			return;
		}
		// The control is updated first and the axes follow, both with the same color.
		colorControl.setColor(clr);
		for (int i = 0; i < dimCount; i++) {
			axes[i].setGlobalPolygonColor(clr);
		}
	}

	/**
	 * Point to a BoardView container.
	 */
	public void setCanvas(BoardView canv2D) {
		canvas = canv2D;
		if (canvas != null) {
			// Box ratio settings and the bounding box color are pulled from the canvas when it is
			// set, and on every self-notification.
			transformed = canvas.isBoxRatioShown();
			axisScale = canvas.getBoxRatio();
			boundingBoxControl.setColor(canvas.getBoundingBoxColor());
		}
	}

	/**
	 * Reacts to a change of this element or of one of its controls.
	 */
	@Override
	public boolean notifyChanged(Object newObj) {
		// Changes to this object refresh the box ratio, run updateAxes, and notify each axis only
		// when the canvas reports this element as removable.
		Object obj = newObj;
		if (obj == this) {
			if (canvas != null) {
				transformed = canvas.isBoxRatioShown();
				axisScale = canvas.getBoxRatio();
			}
			updateAxes();
			if ((canvas != null) && canvas.canRemove(this)) {
				boolean echoFlag = canvas.isEchoing();
				if (!echoFlag) {
					for (int i = 0; i < dimCount; i++) {
						axes[i].notifyChanged(axes[i]);
					}
				} else {
					// Echoing is switched off while the axes are notified and then restored to its
					// previous value.
					canvas.setEchoing(false);
					for (int i = 0; i < dimCount; i++) {
						axes[i].notifyChanged(axes[i]);
					}
					canvas.setEchoing(echoFlag);
				}
				return super.notifyChanged(this);
			}
			return true;
		}
		if ((obj == gridStepControl) || (obj == minorStepControl)) {
			// Step slider changes are applied to all axes and then handled as a self-change, which
			// redoes layout and notification.
			setRangeSteps(gridStepControl.getValue(), minorStepControl
					.getValue());
			return notifyChanged(this);
		} else if ((obj == azimuthControl) || (obj == elevationControl)) {
			rotateView(azimuthControl.getValue(), elevationControl
					.getValue());
			return notifyChanged(this);
		} else if (obj == colorControl) {
			for (int i = 0; i < dimCount; i++) {
				axes[i].setGlobalPolygonColor(colorControl.getColor());
				axes[i].notifyChanged(axes[i]);
			}
			return true;
		} else if (obj == thicknessControl) {
			for (int i = 0; i < dimCount; i++) {
				axes[i].setGlobalPolygonSize(thicknessControl.getValue());
				axes[i].notifyChanged(axes[i]);
			}
			return true;
		} else if (obj == boundingBoxControl) {
			// The bounding box color goes straight to the canvas, which is then notified.
			canvas.setBoundingBoxColor(boundingBoxControl.getColor());
			canvas.notifyChanged(canvas);
			return true;
		}
		for (int i = 0; i < dimCount; i++) {
			// A change coming from an axis panel is accepted and not passed on, so it does not
			// loop back into the axes.
			if (obj == axes[i]) {
				return true;
			} else if (obj == minLimits[i]) {
				double val = minLimits[i].getValue();
				currentBounds[0].setElement(i, val);
				// Dragging the min above the max pulls the max along, and the max branch below
				// does the reverse, so min ≤ max always holds for the edited axis.
				if (val > maxLimits[i].getValue()) {
					currentBounds[1].setElement(i, val);
					maxLimits[i].assignValue(val);
				}
			} else if (obj == maxLimits[i]) {
				double val = maxLimits[i].getValue();
				currentBounds[1].setElement(i, val);
				if (val < minLimits[i].getValue()) {
					currentBounds[0].setElement(i, val);
					minLimits[i].assignValue(val);
				}
			} else {
				continue;
			}
			// In planar modes the flattened axis's max is forced to its min, so the box has zero
			// thickness along that axis.
			switch (plotMode) {
			case 3:
			case 6:
				maxLimits[2].assignValue(minLimits[2].getValue());
				currentBounds[1]
						.setElement(2, minLimits[2].getValue());
				break;
			case 4:
			case 7:
				maxLimits[0].assignValue(minLimits[0].getValue());
				currentBounds[1]
						.setElement(0, minLimits[0].getValue());
				break;
			case 5:
			case 8:
				maxLimits[1].assignValue(minLimits[1].getValue());
				currentBounds[1]
						.setElement(1, minLimits[1].getValue());
				break;
			default:
				break;
			}
			// Manual limits re-derive the tick spacing only while the box is visible.
			if (boxVisible && !autoRange) {
				updateScale(null, null);
			}
			return notifyChanged(this);
		}
		// Objects not recognized here are passed to the superclass.
		return super.notifyChanged(obj);
	}

	/**
	 * Sets a new scaling factor for the axes.
	 * 
	 * @param v
	 *            the desired scaling factors for each dimension
	 */
	public void setAxisScale(PdVector v) {
		axisScale = v;
	}

	/**
	 * Mark this container as being "transformed" or not.
	 */
	public void setTransformed(boolean xform) {
		// Only stores the flag; the next self-notification overwrites it from the canvas when a
		// canvas is set.
		if (transformed == xform) {
			return;
		}
		transformed = xform;
	}

	/**
	 * Restores the defaults, updates the axes and lays out each axis plot.
	 */
	public void reset() {
		initDefaults();
		// Layout must follow the defaults, and each axis plot is laid out again afterward.
		updateAxes();
		for (int i = 0; i < dimCount; i++) {
			axes[i].layoutPlot();
		}
	}

	/**
	 * Restores the default settings and controls.
	 */
	public void initDefaults() {
		super.ensureName();
		// Face flags are cleared first so that no face grids carry over into the defaults.
		for (int i = 0; i < faceFlags.length; i++) {
			faceFlags[i] = false;
		}
		// Each field is set to the opposite value before its setter is called, so the setters'
		// early returns cannot skip their side effects.
		plotMode = 1;
		setPlotMode(0);
		setTag(0);
		scale = 1.0;
		active = true;
		boxVisible = false;
		setBoxVisible(true);
		autoRange = false;
		setAutoRange(true);
		// Cleared after setAutoRange, which has already run updateAxes with the previous ratio
		// state.
		axisScale = null;
		transformed = false;
		for (int i = 0; i < dimCount; i++) {
			axes[i].resetDefaults();
		}
		colorControl.setColor(axes[0].getStrokeColor());
		axes[0].setMargins(0, 3, 1, 2);
		axes[1].setMargins(0, 3, 1, 2);
		if (dimCount > 2) {
			axes[2].setMargins(-5, 0, 2, 1);
		}
		// The defaults use a minor step of half the major step, not the subdivisionRatio used by
		// updateScale.
		setRangeSteps(scale, scale / 2.0);
		setAxisNames(axisNames);
		setGridVisible(true);
		thicknessControl.setDefaultRange(0.0, 10.0, 1.0, 2.0);
		thicknessControl.setDefaultMinValue(1.0);
		thicknessControl.ensureName();
		gridStepControl.setDefaultRange(0.1, 60.0, 0.1, 1.0);
		gridStepControl.setDefaultMinValue(axes[0].getXSpacing());
		gridStepControl.ensureName();
		minorStepControl.setDefaultMinValue(axes[0].getYSpacing());
		minorStepControl.setDefaultRange(0.1, 30.0, 0.1, 1.0);
		minorStepControl.ensureName();
		azimuthControl.setDefaultMinValue(axes[0].getXTickCount());
		azimuthControl.setDefaultRange(0, 60, 1, 2);
		azimuthControl.ensureName();
		elevationControl.setDefaultMinValue(axes[0].getYTickCount());
		elevationControl.setDefaultRange(0, 30, 1, 2);
		elevationControl.ensureName();
		axes[0].getDisplayMode();
		axes[0].isShowXTicks();
		axes[0].isShowYBound();
		// The ticks flag is initialized from axis 0's midline display.
		ticksVisible = axes[0].isShowMidline();
	}

	/**
	 * Creates the three axes with their range, step and color controls.
	 */
	public Axes3D(int index) {
		super(index);
		setTagBit(10);
		setName(AppConfig.getMessage(15019));
		dimCount = 3;
		lineDensity = 2;
		viewMode = 0;
		faceFlags = new boolean[6];
		axes = new PlotPanel[dimCount];
		PdVector horiz = new PdVector(dimCount);
		PdVector vert = new PdVector(dimCount);
		// Axis i points along unit vector i, and its up vector is the next axis in the cycle: x up
		// y, y up z, z up x. All axes start hidden until updateAxisVisibility shows them.
		for (int i = 0; i < dimCount; i++) {
			axes[i] = new PlotPanel(dimCount);
			axes[i].setParent(this);
			horiz.fill(0.0);
			horiz.setElement(i, 1.0);
			axes[i].setRightVector(horiz);
			vert.fill(0.0);
			vert.setElement((i + 1) % dimCount, 1.0);
			axes[i].setUpVector(vert);
			axes[i].setVisible(false);
		}
		xAxisShown = false;
		yAxisShown = false;
		zAxisShown = false;
		xPairOn = false;
		yPairOn = false;
		zPairOn = false;
		// Default view looks along negative z, so the x and y components are both 0 and the first
		// quadrant branch is used.
		viewDirection = new PdVector(0.0, 0.0, -1.0);
		currentBounds = PdVector.resizeArray(null, 2, 3);
		savedBounds = PdVector.resizeArray(null, 2, 3);
		minLimits = new DoubleSlider[dimCount];
		maxLimits = new DoubleSlider[dimCount];
		for (int i = 0; i < dimCount; i++) {
			axes[i].xMinAxis
					.setName(axisNames[i]
							+ "-"
							+ AppConfig
									.getMessage(true, 24000, "Min"));
			// The min/max sliders belong to the panels. Adding this object as a child routes their
			// changes into notifyChanged.
			minLimits[i] = axes[i].xMinAxis;
			minLimits[i].addChild(this);
			axes[i].xMaxAxis
					.setName(axisNames[i]
							+ "-"
							+ AppConfig
									.getMessage(true, 24000, "Max"));
			maxLimits[i] = axes[i].xMaxAxis;
			maxLimits[i].addChild(this);
		}
		boundingBoxControl = new ColorArrays(AppConfig.getMessage(true, 24000,
				"Bounding Box"), this);
		colorControl = new ColorArrays(AppConfig.getMessage(true, 24000,
				"Color"), this);
		thicknessControl = new DoubleSlider(AppConfig.getMessage(true, 24000,
				"Thickness"), this);
		gridStepControl = new DoubleSlider(AppConfig.getMessage(24191),
				this);
		minorStepControl = new DoubleSlider(AppConfig
				.getMessage(24192), this);
		azimuthControl = new IntSlider(AppConfig.getMessage(24193),
				this);
		elevationControl = new IntSlider(AppConfig.getMessage(24194),
				this);
		// Must run last, since initDefaults uses every panel and control created above.
		initDefaults();
	}
}
