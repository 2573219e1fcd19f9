/*
 * Captures a BoardView's display settings into plain fields and parallel arrays, and writes them
 * back onto a board. The settings cover the board itself, its tiles, its lights and, for an
 * InteractiveChart, its axes. loadFrom reads the board through its getters into this object.
 * saveTo pushes the stored values back through setters in a fixed order: board settings, tiles,
 * rebuilt lights, frame and size, tile state, and finally the axes. Boolean settings live in the
 * numbered flag set inherited from AttributedVector and are reached through setFlag and getFlag.
 * Three families of parallel arrays, for items, series and points, each have a count field and
 * grow together whenever a setter is given an index at or beyond that count.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

/**
 * The array fields are public and can be reassigned directly; each count field only stays in step
 * with its array lengths when changes go through the count setters and the indexed setters.
 */
public final class ChartStyle extends AttributedVector {
    public String description;
    /**
     * Passed to PdVector.resizeArray whenever the item or series vector arrays grow; the
     * constructor sets it to 3.
     */
    public int defaultPoints;
    /**
     * Axes object taken from the chart in loadFrom; when it is non-null, its names, face flags and
     * per-axis panel settings are copied into labels, flags and the point arrays.
     */
    public Axes3D overlay;
    /**
     * Starts as {"x", "y", "z"}; loadFrom stores the overlay's returned array as is, while
     * setLabels stores a clone.
     */
    public String[] labels;
    /**
     * Tag value read from the overlay and written back with setTag.
     */
    public int groupMode;
    /**
     * Overlay plot mode, 2 by default; saveTo treats -1 as a request to leave the axes disabled.
     */
    public int gridType;
    /**
     * Face flags, six entries by default; saveTo writes them back only when this is non-null.
     */
    public boolean[] flags;
    /**
     * Length of every point array, one entry per axis panel; loadFrom takes it from the overlay's
     * getDimCount.
     */
    public int pointCount;
    public boolean[] pointVisible;
    public int[] pointColorIndex;
    public String[] pointTexts;
    public boolean[] pointLabelVisible;
    public boolean[] pointFlagA;
    public boolean[] pointFlagB;
    public boolean[] pointFlagC;
    public boolean[] pointFlagD;
    public boolean[] pointFlagE;
    public boolean[] pointFlagF;
    /**
     * pointX receives each panel's minimum X and pointY its maximum X in loadFrom; saveTo passes
     * them as a range pair when flag 42 is clear.
     */
    public double[] pointX;
    public double[] pointY;
    /**
     * pointWidth receives a panel's Y spacing and pointHeight its X spacing; saveTo passes height
     * first and width second to setTickSpacing and setRangeSteps.
     */
    public double[] pointWidth;
    public double[] pointHeight;
    /**
     * pointAxisB holds the Y tick count and pointAxisA the X tick count; saveTo passes A then B to
     * setTickCounts and rotateView.
     */
    public int[] pointAxisB;
    public int[] pointAxisA;
    /**
     * Board transform mode, copied through unchanged.
     */
    public int modeFlags;
    /**
     * Board major mode, copied through unchanged.
     */
    public int orientation;
    /**
     * Number of tiles, and the length of every item array.
     */
    public int itemCount;
    /**
     * Projection type of the board's current tile; it keeps its previous value when the board has
     * no current tile, and saveTo selects it before and after restoring the tiles.
     */
    public int totalCount;
    public String[] itemNames;
    /**
     * Projection type of each tile; saveTo uses it as the key for hasTile, selectTile and
     * getTileAt.
     */
    public int[] itemValues;
    /**
     * itemLow holds each tile's pivot and itemHigh its translation; the setters copy into these
     * vector objects instead of replacing them.
     */
    public PdVector[] itemLow;
    public PdVector[] itemHigh;
    /**
     * itemMinor holds the measured roll angle and itemMajor the zoom of each tile.
     */
    public double[] itemMinor;
    public double[] itemMajor;
    public boolean[] itemFlagA;
    /**
     * itemWidthA holds each tile's upper value, 10.0 for new entries, and itemWidthB its lower
     * value, -10.0 for new entries.
     */
    public double[] itemWidthA;
    public double[] itemWidthB;
    public boolean[] itemVisible;
    /**
     * Lighting model of the board.
     */
    public int activeIndex;
    public int seriesCount;
    /**
     * Index of the board's current light among the series; loadFrom leaves it unchanged when no
     * light matches.
     */
    public int selectedSeries;
    public String[] seriesNames;
    public int[] seriesTypes;
    public PdVector[] seriesLow;
    public PdVector[] seriesHigh;
    public Color[] seriesColors;
    public boolean[] seriesFlagA;
    public boolean[] seriesFlagB;
    public int[] seriesStyle;
    public int[] seriesIndex;
    /**
     * Opacity of each light, 0.8 for new entries.
     */
    public double[] seriesAlpha;
    public boolean[] seriesFlagC;
    /**
     * seriesMinA holds angle, seriesMinB tilt, seriesMaxA thickness (10.0 for new entries) and
     * seriesMaxB size; the other three start at -1.0.
     */
    public double[] seriesMinA;
    public double[] seriesMinB;
    public double[] seriesMaxA;
    public double[] seriesMaxB;
    /**
     * Written only to an InteractiveChart by saveTo; loadFrom does not read them.
     */
    public String[] tags;
    public Color background;
    /**
     * Background image fit, 2 by default; title holds the background image name and icon the
     * background image.
     */
    public int borderWidth;
    public String title;
    public Image icon;
    public Color foreground;
    /**
     * Foreground image fit, 2 by default; caption holds the foreground image name and image the
     * foreground image.
     */
    public int lineStyle;
    public String caption;
    public Image image;
    /**
     * Location of the board's frame, or null when the board had no frame; saveTo moves the frame
     * only when this is non-null.
     */
    public Point location;
    public Dimension size;
    /**
     * pointColors holds each panel's stroke color and pointScale its grid spacing; setPointCount
     * resets every scale to 1.0.
     */
    public Color[] pointColors;
    public double[] pointScale;
    /**
     * tint holds the bounding box color and scale its thickness, 1.0 by default.
     */
    public Color tint;
    public double scale;
    /**
     * Box ratio of the board; saveTo also passes it to every tile's setScale.
     */
    public PdVector origin;
    /**
     * Two vectors, lower bounds in element 0 and upper bounds in element 1, each indexed by clip
     * axis 0 to 2; null when no clip range is stored.
     */
    public PdVector[] range;
    /**
     * Clip range axis; -1 means none chosen, and the first setRange call given a usable array
     * replaces -1 with 0.
     */
    public int rangeIndex;

    /**
     * A null target returns before anything is changed. Otherwise the method reads the board
     * settings, then the tiles, the lights, the frame and size, and last the axes. Later steps
     * depend on earlier ones: the flags 6 and 9 copied from the overlay decide how setPointCount
     * seeds the point arrays.
     */
    public void loadFrom(BoardView target) {
        if (target == null) return;
        this.setDescription(target.getDescription());
        this.setName(target.getName());
        this.setFlag(1, target.isAntiAlias());
        this.setFlag(4, target.isAutoRotate());
        this.setFlag(5, target.isAxesEnabled());
        this.setBackground(target.getBackgroundColor());
        this.setFlag(10, target.isBackgroundImageShown());
        this.setBorderWidth(target.getBackgroundImageFit());
        this.setTitle(target.getBackgroundImageName());
        this.setIcon(target.getBackgroundImage());
        this.setFlag(12, target.isBoundingBoxShown());
        // Several flags come from hasOption with a bit mask rather than from a named getter.
        // saveTo writes each of them back with setOption using the same mask, so each
        // flag-number and mask pair must stay identical in both methods.
        this.setFlag(11, target.hasOption(4L));
        this.setFlag(35, target.isBoxRatioShown());
        this.setFlag(13, target.hasOption(16384L));
        this.setFlag(44, target.hasOption(8192L));
        this.setFlag(45, target.isAutoBounds());
        this.setFlag(36, target.isClipRangeShown());
        this.setFlag(34, target.isCopyrightShown());
        this.setFlag(14, target.hasOption(16L));
        this.setFlag(15, target.isDepthCue());
        this.setFlag(32, target.isDirectSelect());
        this.setFlag(16, target.isDoubleBuffer());
        this.setFlag(17, target.hasOption(1L));
        this.setFlag(18, target.isEdgeAura());
        this.setFlag(40, target.isEdgesOnce());
        this.setFlag(46, target.isFillDisplay());
        this.setForeground(target.getForegroundColor());
        this.setFlag(19, target.isForegroundImageShown());
        this.setLineStyle(target.getForegroundImageFit());
        this.setCaption(target.getForegroundImageName());
        this.setImage(target.getForegroundImage());
        this.setFlag(20, target.isFrameShown());
        this.setFlag(21, target.hasOption(256L));
        this.setFlag(39, target.isIntegerPick());
        this.setFlag(31, target.isLocalTransform());
        this.setFlag(23, target.isMagnet());
        this.setFlag(47, target.isSceneGraph());
        this.setFlag(24, target.hasOption(2048L));
        this.setFlag(25, target.isSorting());
        this.setFlag(33, target.isTitleShown());
        this.setFlag(27, target.isXYGrid());
        this.setFlag(30, target.isZBuffer());
        this.setFlag(37, target.isThickLook());
        this.setFlag(38, target.isAdaptiveSize());
        this.setOrientation(target.getMajorMode());
        this.setModeFlags(target.getTransformMode());
        this.setTint(target.getBoundingBoxColor());
        this.setScale(target.getBoundingBoxThickness());
        this.setOrigin(target.getBoxRatio());
        this.setRangeIndex(target.getClipRangeAxis());
        // setRangeIndex has already run, so a stored -1 becomes 0 as soon as one axis returns at
        // least two values. A null from any axis discards every range stored so far. Example: axis
        // 0 gives {0, 1}, axis 1 null and axis 2 {2, 3}. The range is cleared at axis 1 and
        // rebuilt at axis 2 with only element 2 set, the other elements holding the fill values.
        int i = 0;
        while (i < 3) {
            this.setRange(i, target.getClipRange(i));
            ++i;
        }
        ProjectionView[] projectionViewArray = target.getTiles();
        int n = projectionViewArray.length;
        // Sizing the item arrays first means the indexed setters below never grow them. Pivot and
        // translation are then copied into the vectors this resize created.
        this.setItemCount(n);
        int i2 = 0;
        while (i2 < n) {
            this.setItemName(i2, projectionViewArray[i2].getName());
            this.setItemValue(i2, projectionViewArray[i2].getProjType());
            this.setItemLow(i2, projectionViewArray[i2].getPivot());
            this.setItemHigh(i2, projectionViewArray[i2].getTranslation());
            this.setItemMajor(i2, projectionViewArray[i2].getZoom());
            this.setItemMinor(i2, projectionViewArray[i2].measureRollAngle());
            this.setItemFlagA(i2, projectionViewArray[i2].isFixed());
            this.setItemWidthA(i2, projectionViewArray[i2].getUpperValue());
            this.setItemWidthB(i2, projectionViewArray[i2].getLowerValue());
            this.setItemVisible(i2, projectionViewArray[i2].isRatioLimited());
            ++i2;
        }
        // totalCount is left unchanged when the board has no current tile.
        ProjectionView projectionView = target.getTile();
        if (projectionView != null) {
            this.setTotalCount(projectionView.getProjType());
        }
        this.setActiveIndex(target.getLightingModel());
        Gizmo[] gizmoArray = target.getLights();
        Gizmo gizmo = target.getCurrentLight();
        // Series are counted with getLightCount, while the array comes from getLights. The array
        // must hold at least that many gizmos.
        int n2 = target.getLightCount();
        // The series arrays are sized to the light count before any index is set; a larger count
        // keeps old entries and fills new ones with defaults.
        this.setSeriesCount(n2);
        int i3 = 0;
        while (i3 < n2) {
            // setSeriesType runs before setSeriesStyle and setSeriesFlagC. The type-driven
            // defaults it sets (style 1 for type 5, flag C true for type 2) are therefore
            // overwritten by the gizmo's own values.
            this.setSeriesType(i3, gizmoArray[i3].getMode());
            this.setSeriesName(i3, gizmoArray[i3].getName());
            this.setSeriesStyle(i3, gizmoArray[i3].getPhase());
            this.setSeriesIndex(i3, gizmoArray[i3].getVariant());
            this.setSeriesLow(i3, gizmoArray[i3].getUpVector());
            this.setSeriesHigh(i3, gizmoArray[i3].getSideVector());
            this.setSeriesColor(i3, gizmoArray[i3].getColor());
            this.setSeriesFlagA(i3, gizmoArray[i3].isSelected());
            this.setSeriesFlagB(i3, gizmoArray[i3].isVisible());
            this.setSeriesAlpha(i3, gizmoArray[i3].getOpacity());
            this.setSeriesFlagC(i3, gizmoArray[i3].isEnabled());
            this.setSeriesMaxA(i3, gizmoArray[i3].getThickness());
            this.setSeriesMinA(i3, gizmoArray[i3].getAngle());
            this.setSeriesMinB(i3, gizmoArray[i3].getTilt());
            this.setSeriesMaxB(i3, gizmoArray[i3].getSize2());
            // Matching is by object identity. If the current light is null or not among the first
            // n2 gizmos, selectedSeries keeps whatever value it had.
            if (gizmoArray[i3] == gizmo) {
                this.selectedSeries = i3;
            }
            ++i3;
        }
        // A board without a frame stores a null location, which saveTo treats as nothing to move.
        Component component = target.getFrame();
        if (component != null) {
            this.setLocation(component.getLocation());
        } else {
            this.setLocation(null);
        }
        Dimension dimension = target.getSize();
        this.setSize(dimension);
        // The cast throws ClassCastException when target is not an InteractiveChart, after every
        // earlier field has already been written.
        InteractiveChart interactiveChart = (InteractiveChart)target;
        this.setOverlay(interactiveChart.getAxes());
        if (this.overlay != null) {
            // The returned arrays are stored as is, while setLabels and setFlags store clones.
            this.labels = this.overlay.getAxisNames();
            this.flags = this.overlay.getFaceFlags();
            this.setGroupMode(this.overlay.getTag());
            this.setGridType(this.overlay.getPlotMode());
            this.setFlag(42, this.overlay.isAutoRange());
            this.setFlag(41, this.overlay.isBoxVisible());
            this.setFlag(43, this.overlay.isActive());
            this.setFlag(6, this.overlay.isTicksVisible());
            this.setFlag(9, this.overlay.isGridVisible());
            // Flags 6 and 9 already hold the overlay's values, so when the count changes,
            // setPointCount seeds every point's midline flag and title visibility from them. The
            // loop below then overrides each entry with its panel's own settings.
            this.setPointCount(this.overlay.getDimCount());
            PlotPanel[] plotPanelArray = this.overlay.getAxes();
            // The loop indexes pointCount panels, so the array must hold at least that many. When
            // it is null, the point arrays keep the values setPointCount gave them.
            if (plotPanelArray != null) {
                int i4 = 0;
                while (i4 < this.pointCount) {
                    this.setPointText(i4, plotPanelArray[i4].getTitle());
                    this.setPointLabelVisible(i4, plotPanelArray[i4].isTitleShown());
                    this.setPointFlagA(i4, plotPanelArray[i4].isShowTitle());
                    this.setPointFlagB(i4, plotPanelArray[i4].isShowMidline());
                    this.setPointColorIndex(i4, plotPanelArray[i4].getDisplayMode());
                    this.setPointColor(i4, plotPanelArray[i4].getStrokeColor());
                    this.setPointScale(i4, plotPanelArray[i4].getGridSpacing());
                    this.setPointFlagC(i4, plotPanelArray[i4].isShowXBound());
                    this.setPointFlagD(i4, plotPanelArray[i4].isShowXExtent());
                    this.setPointFlagE(i4, plotPanelArray[i4].isShowXTicks());
                    this.setPointFlagF(i4, plotPanelArray[i4].isShowYBound());
                    this.setPointVisible(i4, plotPanelArray[i4].isVisible());
                    this.setPointX(i4, plotPanelArray[i4].getMinX());
                    this.setPointY(i4, plotPanelArray[i4].getMaxX());
                    this.setPointWidth(i4, plotPanelArray[i4].getYSpacing());
                    this.setPointHeight(i4, plotPanelArray[i4].getXSpacing());
                    this.setPointAxisB(i4, plotPanelArray[i4].getYTickCount());
                    this.setPointAxisA(i4, plotPanelArray[i4].getXTickCount());
                    ++i4;
                }
            }
        }
    }

    /**
     * A null board returns at once. Stored strings and colors that are null are skipped, so the
     * board keeps its own values for them. Images, image names, vectors and ranges are written
     * even when null.
     */
    public void saveTo(BoardView board) {
        if (board == null) {
            return;
        }
        // getName returns displayName when one is set, so that name wins over the one loadFrom
        // stored with setName.
        if (this.getName() != null) {
            board.setName(this.getName());
        }
        if (this.getDescription() != null) {
            board.setDescription(this.getDescription());
        }
        // Option 1 is held off while the board is rebuilt. It is set from flag 17 midway, and the
        // final step of this method turns it on.
        board.setOption(1L, false);
        // Echoing stays off while the tiles are rebuilt and is turned back on right after the
        // tile loop.
        board.setEchoing(false);
        if (this.getTint() != null) {
            board.setBoundingBoxColor(this.getTint());
        }
        board.setBoundingBoxThickness(this.getScale());
        board.setBoxRatio(this.getOrigin());
        board.setAntiAlias(this.getFlag(1));
        board.setAutoRotate(this.getFlag(4));
        // Tags reach only an InteractiveChart; other boards never receive them.
        if (board instanceof InteractiveChart) {
            ((InteractiveChart)board).setTags(this.getTags());
        }
        if (this.getBackground() != null) {
            board.setBackgroundColor(this.getBackground());
        }
        board.setBackgroundImageFit(this.borderWidth);
        board.setBackgroundImage(this.getIcon());
        board.setBackgroundImageName(this.getTitle());
        board.setBackgroundImageShown(this.getFlag(10));
        board.setOption(4L, this.getFlag(11));
        board.setBoxRatioShown(this.getFlag(35));
        board.setOption(16384L, this.getFlag(13));
        board.setOption(8192L, this.getFlag(44));
        board.setClipRangeShown(this.getFlag(36));
        board.setCopyrightShown(this.getFlag(34));
        board.setOption(16L, this.getFlag(14));
        board.setDepthCue(this.getFlag(15));
        board.setDirectSelect(this.getFlag(32));
        board.setDoubleBuffer(this.getFlag(16));
        board.setOption(1L, this.getFlag(17));
        board.setEdgeAura(this.getFlag(18));
        board.setEdgesOnce(this.getFlag(40));
        board.setFillDisplay(this.getFlag(46));
        if (this.getForeground() != null) {
            board.setForegroundColor(this.getForeground());
        }
        board.setForegroundImageFit(this.lineStyle);
        board.setForegroundImage(this.getImage());
        board.setForegroundImageName(this.getCaption());
        board.setForegroundImageShown(this.getFlag(19));
        board.setOption(256L, this.getFlag(21));
        board.setIntegerPick(this.getFlag(39));
        board.setLocalTransform(this.getFlag(31));
        board.setMagnet(this.getFlag(23));
        board.setOption(2048L, this.getFlag(24));
        board.setSorting(this.getFlag(25));
        board.setTitleShown(this.getFlag(33));
        board.setZBuffer(this.getFlag(30));
        board.setBoxRatioShown(this.getFlag(35));
        board.setSceneGraph(this.getFlag(47));
        board.setClipRangeShown(this.getFlag(36));
        board.setAutoBounds(this.getFlag(45));
        board.setThickLook(this.getFlag(37));
        board.setAdaptiveSize(this.getFlag(38));
        board.setMajorMode(this.getOrientation());
        board.setTransformMode(this.getModeFlags());
        // The clip axis is written before the ranges. getRange returns null for an axis when
        // nothing is stored, and that null is passed on to setClipRange.
        board.setClipRangeAxis(this.getRangeIndex());
        int i = 0;
        while (i < 3) {
            board.setClipRange(i, this.getRange(i));
            ++i;
        }
        // Redrawing is switched off only when neither flag 2 nor flag 3 is set; the same two flags
        // choose the flush and isComplete calls near the end.
        if (!this.getFlag(2) && !this.getFlag(3)) {
            board.setRedrawing(false);
        }
        // The board's current tile is selected by totalCount before the item loop. It is selected
        // again after the loop because selectTile inside the loop changes the current tile.
        board.selectTile(this.getTotalCount());
        int i2 = 0;
        while (i2 < this.itemCount) {
            // A type that hasTile reports missing is selected before getTileAt fetches it, so
            // getTileAt is only reached after that type has gone through selectTile.
            if (!board.hasTile(this.itemValues[i2])) {
                board.selectTile(this.itemValues[i2]);
            }
            ProjectionView target = board.getTileAt(this.itemValues[i2]);
            if (this.itemNames[i2] != null) {
                target.setName(this.itemNames[i2]);
            }
            // Every tile gets the shared box ratio and flag 35, not values stored per tile.
            target.setScale(this.getOrigin());
            target.setUseScale(this.getFlag(35));
            // Translation is set before moveTo places the pivot. Zoom and the roll rotation
            // follow, and notifyChanged runs only after every tile setter.
            target.setTranslation(this.itemHigh[i2]);
            target.moveTo(this.itemLow[i2]);
            target.setZoom(this.itemMajor[i2]);
            target.rotateAroundAxis(this.itemMinor[i2]);
            target.setFixed(this.getItemFlagA(i2));
            target.setUpperValue(this.getItemWidthA(i2));
            target.setLowerValue(this.getItemWidthB(i2));
            target.setRatioLimited(this.getItemVisible(i2));
            target.notifyChanged(target);
            ++i2;
        }
        board.selectTile(this.getTotalCount());
        board.setEchoing(true);
        // These three flags are written only after echoing is back on.
        board.setBoundingBoxShown(this.getFlag(12));
        board.setFrameShown(this.getFlag(20));
        board.setXYGrid(this.getFlag(27));
        // Holds the new light built for selectedSeries, if any, for the extra addLight call after
        // the loop.
        Gizmo gizmo = null;
        // The board's lights are removed and every series is rebuilt as a new Gizmo. No existing item
        // object survives a save.
        board.removeLights();
        int n = 0;
        while (n < this.seriesCount) {
            // The type goes to the Gizmo constructor, and the name is set only when it is
            // non-null.
            Gizmo gizmo2 = new Gizmo(board, this.getSeriesType(n));
            if (this.seriesNames[n] != null) {
                gizmo2.setName(this.seriesNames[n]);
            }
            gizmo2.setPhase(this.getSeriesStyle(n));
            gizmo2.setVariant(this.getSeriesIndex(n));
            gizmo2.setUpVector(this.getSeriesLow(n));
            gizmo2.setSideVector(this.getSeriesHigh(n));
            gizmo2.setColor(this.getSeriesColor(n));
            gizmo2.setSelected(this.getSeriesFlagA(n));
            gizmo2.setVisible(this.getSeriesFlagB(n));
            gizmo2.setEnabled(this.getSeriesFlagC(n));
            gizmo2.setOpacity(this.getSeriesAlpha(n));
            // -1.0 marks a value that was never set
            if (this.getSeriesMinA(n) != -1.0) {
                gizmo2.setAngle(this.getSeriesMinA(n));
            }
            if (this.getSeriesMinB(n) != -1.0) {
                gizmo2.setTilt(this.getSeriesMinB(n));
            }
            // Thickness is written unconditionally, using its 10.0 default when never set.
            gizmo2.setThickness(this.getSeriesMaxA(n));
            if (this.getSeriesMaxB(n) != -1.0) {
                gizmo2.setSize(this.getSeriesMaxB(n));
            }
            board.addLight(gizmo2);
            if (n == this.selectedSeries) {
                gizmo = gizmo2;
            }
            ++n;
        }
        // The light built for selectedSeries is passed to addLight a second time after all series
        // are added. Nothing happens here when selectedSeries is at or beyond seriesCount.
        if (gizmo != null) {
            board.addLight(gizmo);
        }
        board.setLightingModel(this.getActiveIndex());
        // The frame is moved only when the board has one and a location was stored.
        Component component = board.getFrame();
        if (component != null) {
            Point point = this.getLocation();
            if (point != null) {
                component.setLocation(point);
            }
        }
        Dimension dimension = this.getSize();
        if (dimension != null) {
            // The stored width and height go to setPosition.
            board.setPosition(dimension.width, dimension.height);
        }
        if (this.getFlag(2)) {
            board.flush();
        }
        if (this.getFlag(3)) {
            board.isComplete();
        }
        // Each tile's state is saved after lights, frame and size are in place, using the same
        // type keys as the tile loop.
        int i3 = 0;
        while (i3 < this.itemCount) {
            board.getTileAt(this.itemValues[i3]).saveState();
            ++i3;
        }
        if (board instanceof InteractiveChart) {
            InteractiveChart interactiveChart = (InteractiveChart)board;
            // Axes are enabled only when gridType is not -1 and flag 5 is set. Otherwise the axes
            // stay disabled, and no axis settings or updateAxes call follow.
            boolean bl = this.gridType != -1 && this.getFlag(5);
            interactiveChart.setAxesEnabled(bl);
            if (bl) {
                Axes3D axes3D = interactiveChart.getAxes();
                // reset runs before any setting is applied. When there are no axes or no points,
                // nothing is configured, but updateAxes still runs.
                if (axes3D != null && this.pointCount > 0) {
                    axes3D.reset();
                    axes3D.setCanvas(interactiveChart);
                    if (this.flags != null) {
                        axes3D.setFaceFlags(this.flags);
                    }
                    axes3D.setTag(this.getGroupMode());
                    // The panel array is read after setDimCount, and the loop below indexes
                    // pointCount entries from it.
                    axes3D.setDimCount(this.pointCount);
                    if (this.labels != null) {
                        axes3D.setAxisNames(this.labels);
                    }
                    axes3D.setGridVisible(this.getFlag(9));
                    axes3D.setTicksVisible(this.getFlag(6));
                    axes3D.setPlotMode(this.gridType);
                    axes3D.setAutoRange(this.getFlag(42));
                    axes3D.setBoxVisible(this.getFlag(41));
                    axes3D.setActive(this.getFlag(43));
                    PlotPanel[] plotPanelArray = axes3D.getAxes();
                    if (plotPanelArray != null) {
                        if (this.pointCount > 0) {
                            // The first point's color and scale serve as the color and thickness
                            // of the whole axes.
                            axes3D.setColor(this.getPointColor(0));
                            axes3D.setThickness(this.getPointScale(0));
                        }
                        // When flag 42 is clear, one vector of all stored minima and one of all
                        // stored maxima are built from the full point arrays and applied as
                        // bounds.
                        if (!this.getFlag(42)) {
                            PdVector pdVector = new PdVector(this.pointX);
                            PdVector pdVector2 = new PdVector(this.pointY);
                            axes3D.applyBounds(new PdVector[]{pdVector, pdVector2});
                        }
                        // When flag 41 is clear, the axes-wide steps and view rotation come from
                        // point 0: its X spacing, Y spacing, X tick count and Y tick count.
                        if (this.pointCount > 0 && !this.getFlag(41)) {
                            axes3D.setRangeSteps(this.getPointHeight(0), this.getPointWidth(0));
                            axes3D.rotateView(this.getPointAxisA(0), this.getPointAxisB(0));
                        }
                        // Each panel gets its own stored settings. Its range and tick settings are
                        // written only under the same flag 42 and flag 41 conditions as the
                        // axes-wide values.
                        int i4 = 0;
                        while (i4 < this.pointCount) {
                            if (this.getPointText(i4) != null) {
                                plotPanelArray[i4].setTitle(this.getPointText(i4));
                            }
                            plotPanelArray[i4].setTitleShown(this.getPointLabelVisible(i4));
                            plotPanelArray[i4].setShowTitle(this.getPointFlagA(i4));
                            plotPanelArray[i4].setShowMidline(this.getPointFlagB(i4));
                            plotPanelArray[i4].setDisplayMode(this.getPointColorIndex(i4));
                            plotPanelArray[i4].setGlobalPolygonColor(this.getPointColor(i4));
                            plotPanelArray[i4].setGlobalPolygonSize(this.getPointScale(i4));
                            plotPanelArray[i4].setShowXBound(this.getPointFlagC(i4));
                            plotPanelArray[i4].setShowXExtent(this.getPointFlagD(i4));
                            plotPanelArray[i4].setShowXTicks(this.getPointFlagE(i4));
                            plotPanelArray[i4].setShowYTicks(this.getPointFlagF(i4));
                            plotPanelArray[i4].setVisible(this.getPointVisible(i4));
                            if (!this.getFlag(42)) {
                                plotPanelArray[i4].setRange(this.getPointX(i4), this.getPointY(i4));
                            }
                            if (!this.getFlag(41)) {
                                plotPanelArray[i4].setTickSpacing(this.getPointHeight(i4), this.getPointWidth(i4));
                                plotPanelArray[i4].setTickCounts(this.getPointAxisA(i4), this.getPointAxisB(i4));
                            }
                            ++i4;
                        }
                    }
                }
                interactiveChart.updateAxes();
            }
        }
        board.setOption(1L, true);
    }

    public void onResize(Dimension dimension) {
    }

    public void onIndexChanged(int index) {
    }

    /**
     * Wraps the two values in a new Dimension and stores it.
     */
    public void setSize(int n, int n2) {
        this.setSize(new Dimension(n, n2));
    }

    public void setSize(Dimension dimension) {
        this.size = dimension;
    }

    public Dimension getSize() {
        return this.size;
    }

    public void setLocation(Point point) {
        this.location = point;
    }

    public Point getLocation() {
        return this.location;
    }

    public void setOrigin(PdVector pdVector) {
        this.origin = pdVector;
    }

    public PdVector getOrigin() {
        return this.origin;
    }

    public void setScale(double d) {
        this.scale = d;
    }

    public double getScale() {
        return this.scale;
    }

    public void setTint(Color color) {
        this.tint = color;
    }

    public Color getTint() {
        return this.tint;
    }

    public void setCaption(String string) {
        this.caption = string;
    }

    public String getCaption() {
        return this.caption;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return this.image;
    }

    public void setLineStyle(int n) {
        this.lineStyle = n;
    }

    public void setForeground(Color color) {
        this.foreground = color;
    }

    public Color getForeground() {
        return this.foreground;
    }

    public void setTags(String[] stringArray) {
        this.tags = stringArray;
    }

    public String[] getTags() {
        return this.tags;
    }

    public void setTitle(String string) {
        this.title = string;
    }

    public String getTitle() {
        return this.title;
    }

    public void setIcon(Image image) {
        this.icon = image;
    }

    public Image getIcon() {
        return this.icon;
    }

    public void setBorderWidth(int n) {
        this.borderWidth = n;
    }

    public void setBackground(Color color) {
        this.background = color;
    }

    public Color getBackground() {
        return this.background;
    }

    // grows the series arrays so that the index fits
    private boolean ensureSeries(int i) {
        // A negative index is refused, and the setter returns silently. An index at or beyond
        // seriesCount grows every series array to index plus one. Example: with seriesCount 2,
        // setSeriesAlpha(4, x) grows the arrays to 5 entries and gives entries 2 to 4 their
        // defaults.
        if (i < 0) return false;
        if (i < this.seriesCount) return true;
        setSeriesCount(i + 1);
        return true;
    }

    /**
     * A negative count or the current count returns without touching the arrays. Otherwise every
     * series array is resized to n, with the default values shown passed for new entries. Vector
     * arrays get defaultPoints and the color array goes through ColorArrays.
     */
    public void setSeriesCount(int n) {
        if (n < 0) return;
        if (n == this.seriesCount) {
            return;
        }
        this.seriesCount = n;
        this.seriesNames = ArrayUtils.resize(this.seriesNames, this.seriesCount);
        this.seriesTypes = ArrayUtils.resize(this.seriesTypes, this.seriesCount);
        this.seriesIndex = ArrayUtils.resize(this.seriesIndex, this.seriesCount, 0);
        this.seriesStyle = ArrayUtils.resize(this.seriesStyle, this.seriesCount, 0);
        this.seriesLow = PdVector.resizeArray(this.seriesLow, this.seriesCount, this.defaultPoints);
        this.seriesHigh = PdVector.resizeArray(this.seriesHigh, this.seriesCount, this.defaultPoints);
        this.seriesColors = ColorArrays.resizeColors(this.seriesColors, this.seriesCount);
        this.seriesFlagA = ArrayUtils.resize(this.seriesFlagA, this.seriesCount, true);
        this.seriesFlagB = ArrayUtils.resize(this.seriesFlagB, this.seriesCount, false);
        this.seriesFlagC = ArrayUtils.resize(this.seriesFlagC, this.seriesCount, false);
        this.seriesAlpha = ArrayUtils.resize(this.seriesAlpha, this.seriesCount, 0.8);
        this.seriesMinA = ArrayUtils.resize(this.seriesMinA, this.seriesCount, -1.0);
        this.seriesMinB = ArrayUtils.resize(this.seriesMinB, this.seriesCount, -1.0);
        this.seriesMaxA = ArrayUtils.resize(this.seriesMaxA, this.seriesCount, 10.0);
        this.seriesMaxB = ArrayUtils.resize(this.seriesMaxB, this.seriesCount, -1.0);
    }

    public int getSeriesCount() {
        return this.seriesCount;
    }

    public void setSeriesMaxB(int n, double d) {
        if (!this.ensureSeries(n)) {
            return;
        }
        this.seriesMaxB[n] = d;
    }

    public double getSeriesMaxB(int n) {
        // Getters do not check the index; one at or beyond the array length throws
        // ArrayIndexOutOfBoundsException.
        return this.seriesMaxB[n];
    }

    public void setSeriesMaxA(int n, double d) {
        if (!this.ensureSeries(n)) {
            return;
        }
        this.seriesMaxA[n] = d;
    }

    public double getSeriesMaxA(int n) {
        return this.seriesMaxA[n];
    }

    public void setSeriesMinB(int n, double d) {
        if (!this.ensureSeries(n)) {
            return;
        }
        this.seriesMinB[n] = d;
    }

    public double getSeriesMinB(int n) {
        return this.seriesMinB[n];
    }

    public void setSeriesMinA(int n, double d) {
        if (!this.ensureSeries(n)) {
            return;
        }
        this.seriesMinA[n] = d;
    }

    public double getSeriesMinA(int n) {
        return this.seriesMinA[n];
    }

    public void setSeriesFlagC(int n, boolean bl) {
        if (!this.ensureSeries(n)) {
            return;
        }
        this.seriesFlagC[n] = bl;
    }

    public boolean getSeriesFlagC(int n) {
        return this.seriesFlagC[n];
    }

    public void setSeriesAlpha(int n, double d) {
        if (!this.ensureSeries(n)) {
            return;
        }
        this.seriesAlpha[n] = d;
    }

    public double getSeriesAlpha(int n) {
        return this.seriesAlpha[n];
    }

    public void setSeriesFlagB(int n, boolean bl) {
        if (!this.ensureSeries(n)) {
            return;
        }
        this.seriesFlagB[n] = bl;
    }

    public boolean getSeriesFlagB(int n) {
        return this.seriesFlagB[n];
    }

    public void setSeriesIndex(int n, int n2) {
        if (!this.ensureSeries(n)) {
            return;
        }
        this.seriesIndex[n] = n2;
    }

    public int getSeriesIndex(int n) {
        return this.seriesIndex[n];
    }

    public void setSeriesFlagA(int n, boolean bl) {
        if (!this.ensureSeries(n)) {
            return;
        }
        this.seriesFlagA[n] = bl;
    }

    public boolean getSeriesFlagA(int n) {
        return this.seriesFlagA[n];
    }

    public void setSeriesColor(int n, Color color) {
        if (!this.ensureSeries(n)) {
            return;
        }
        this.seriesColors[n] = color;
    }

    public Color getSeriesColor(int n) {
        return this.seriesColors[n];
    }

    public void setSeriesHigh(int n, PdVector pdVector) {
        if (!this.ensureSeries(n)) {
            return;
        }
        this.seriesHigh[n] = pdVector;
    }

    public PdVector getSeriesHigh(int n) {
        return this.seriesHigh[n];
    }

    public void setSeriesLow(int n, PdVector pdVector) {
        if (!this.ensureSeries(n)) {
            return;
        }
        this.seriesLow[n] = pdVector;
    }

    public PdVector getSeriesLow(int n) {
        return this.seriesLow[n];
    }

    /**
     * Besides storing the type, type 5 forces style 1 and type 2 forces flag C on. A later
     * setSeriesStyle or setSeriesFlagC call overrides these.
     */
    public void setSeriesType(int n, int n2) {
        if (!this.ensureSeries(n)) {
            return;
        }
        this.seriesTypes[n] = n2;
        if (n2 == 5) {
            this.seriesStyle[n] = 1;
        } else if (n2 == 2) {
            this.seriesFlagC[n] = true;
        }
    }

    public int getSeriesType(int n) {
        return this.seriesTypes[n];
    }

    public void setSeriesStyle(int n, int n2) {
        if (!this.ensureSeries(n)) {
            return;
        }
        this.seriesStyle[n] = n2;
    }

    public int getSeriesStyle(int n) {
        return this.seriesStyle[n];
    }

    public void setSeriesName(int n, String string) {
        if (!this.ensureSeries(n)) {
            return;
        }
        this.seriesNames[n] = string;
    }

    /**
     * Only the first series of type 0 gets the color; the method returns after that one, and does
     * nothing when no series has type 0.
     */
    public void applyDefaultColor(Color color) {
        int i = 0;
        while (i < this.seriesCount) {
            if (this.getSeriesType(i) == 0) {
                this.setSeriesColor(i, color);
                return;
            }
            ++i;
        }
    }

    public void setSelectedSeries(int n) {
        this.selectedSeries = n;
    }

    public void setActiveIndex(int n) {
        this.activeIndex = n;
    }

    public int getActiveIndex() {
        return this.activeIndex;
    }

    // grows the item arrays so that the index fits
    private boolean ensureItem(int i) {
        // Same rule as ensureSeries, applied to the item arrays and itemCount.
        if (i < 0) return false;
        if (i < this.itemCount) return true;
        setItemCount(i + 1);
        return true;
    }

    /**
     * New entries get value 0, zoom and roll 0.0, upper value 10.0 and lower value -10.0, with
     * flag A and visibility off. The vector arrays are resized with defaultPoints.
     */
    public void setItemCount(int n) {
        if (n < 0) return;
        if (n == this.itemCount) {
            return;
        }
        this.itemCount = n;
        this.itemNames = ArrayUtils.resize(this.itemNames, this.itemCount);
        this.itemValues = ArrayUtils.resize(this.itemValues, this.itemCount, 0);
        this.itemLow = PdVector.resizeArray(this.itemLow, this.itemCount, this.defaultPoints);
        this.itemHigh = PdVector.resizeArray(this.itemHigh, this.itemCount, this.defaultPoints);
        this.itemMajor = ArrayUtils.resize(this.itemMajor, this.itemCount, 0.0);
        this.itemMinor = ArrayUtils.resize(this.itemMinor, this.itemCount, 0.0);
        this.itemFlagA = ArrayUtils.resize(this.itemFlagA, this.itemCount, false);
        this.itemWidthA = ArrayUtils.resize(this.itemWidthA, this.itemCount, 10.0);
        this.itemWidthB = ArrayUtils.resize(this.itemWidthB, this.itemCount, -10.0);
        this.itemVisible = ArrayUtils.resize(this.itemVisible, this.itemCount, false);
    }

    public void setItemVisible(int n, boolean bl) {
        if (!this.ensureItem(n)) {
            return;
        }
        this.itemVisible[n] = bl;
    }

    public boolean getItemVisible(int n) {
        return this.itemVisible[n];
    }

    public void setItemWidthB(int n, double d) {
        if (!this.ensureItem(n)) {
            return;
        }
        this.itemWidthB[n] = d;
    }

    public double getItemWidthB(int n) {
        return this.itemWidthB[n];
    }

    public void setItemWidthA(int n, double d) {
        if (!this.ensureItem(n)) {
            return;
        }
        this.itemWidthA[n] = d;
    }

    public double getItemWidthA(int n) {
        return this.itemWidthA[n];
    }

    public void setItemFlagA(int n, boolean bl) {
        if (!this.ensureItem(n)) {
            return;
        }
        this.itemFlagA[n] = bl;
    }

    public boolean getItemFlagA(int n) {
        return this.itemFlagA[n];
    }

    public void setItemMinor(int n, double d) {
        if (!this.ensureItem(n)) {
            return;
        }
        this.itemMinor[n] = d;
    }

    public void setItemMajor(int n, double d) {
        if (!this.ensureItem(n)) {
            return;
        }
        this.itemMajor[n] = d;
    }

    public void setItemHigh(int n, PdVector pdVector) {
        if (!this.ensureItem(n)) {
            return;
        }
        // copyFrom is called on the vector already held at this index, so the array keeps its own
        // object rather than the caller's.
        this.itemHigh[n].copyFrom(pdVector);
    }

    public PdVector getItemHigh(int n) {
        return this.itemHigh[n];
    }

    public void setItemLow(int n, PdVector pdVector) {
        if (!this.ensureItem(n)) {
            return;
        }
        this.itemLow[n].copyFrom(pdVector);
    }

    public PdVector getItemLow(int n) {
        return this.itemLow[n];
    }

    public void setItemValue(int n, int n2) {
        if (!this.ensureItem(n)) {
            return;
        }
        this.itemValues[n] = n2;
    }

    public void setItemName(int n, String string) {
        if (!this.ensureItem(n)) {
            return;
        }
        this.itemNames[n] = string;
    }

    public void setTotalCount(int n) {
        this.totalCount = n;
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    /**
     * Indices outside 0 to 2, and arrays shorter than two, are ignored, while null clears every
     * axis. The first usable call builds both vectors and fills them with negative infinity and
     * Double.MAX_VALUE. Example: on an empty object, setRange(1, {2.0, 5.0}) stores 2.0 as element
     * 1 of the lower vector and 5.0 as element 1 of the upper vector, and changes rangeIndex from
     * -1 to 0.
     */
    public void setRange(int n, double[] dArray) {
        if (n < 0 || 2 < n) {
            return;
        }
        if (dArray == null) {
            this.range = null;
            return;
        }
        if (dArray.length < 2) {
            return;
        }
        if (this.range == null) {
            this.range = PdVector.resizeArray(this.range, 2, 3);
            this.range[0].fill(Double.NEGATIVE_INFINITY);
            this.range[1].fill(Double.MAX_VALUE);
        }
        this.range[0].setElement(n, dArray[0]);
        this.range[1].setElement(n, dArray[1]);
        if (this.rangeIndex == -1) {
            this.rangeIndex = 0;
        }
    }

    /**
     * Returns a new two-element array of lower and upper bound for axis n. It returns null when no
     * range is stored or n is not below the vector size.
     */
    public double[] getRange(int n) {
        double[] dArray = null;
        if (this.range != null && this.range[0].size() > n) {
            dArray = new double[2];
            dArray[0] = this.range[0].getElement(n);
            dArray[1] = this.range[1].getElement(n);
        }
        return dArray;
    }

    public void setRangeIndex(int n) {
        this.rangeIndex = n;
    }

    public int getRangeIndex() {
        return this.rangeIndex;
    }

    public void setPointAxisA(int n, int n2) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointAxisA[n] = n2;
    }

    public int getPointAxisA(int n) {
        return this.pointAxisA[n];
    }

    public void setPointAxisB(int n, int n2) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointAxisB[n] = n2;
    }

    public int getPointAxisB(int n) {
        return this.pointAxisB[n];
    }

    public void setPointHeight(int n, double d) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointHeight[n] = d;
    }

    public double getPointHeight(int n) {
        return this.pointHeight[n];
    }

    public void setPointWidth(int n, double d) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointWidth[n] = d;
    }

    public double getPointWidth(int n) {
        return this.pointWidth[n];
    }

    public void setPointY(int n, double d) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointY[n] = d;
    }

    public double getPointY(int n) {
        return this.pointY[n];
    }

    public void setPointX(int n, double d) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointX[n] = d;
    }

    public double getPointX(int n) {
        return this.pointX[n];
    }

    public void setPointScale(int n, double d) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointScale[n] = d;
    }

    public double getPointScale(int n) {
        return this.pointScale[n];
    }

    public void setPointColor(int n, Color color) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointColors[n] = color;
    }

    public Color getPointColor(int n) {
        return this.pointColors[n];
    }

    public void setPointVisible(int n, boolean bl) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointVisible[n] = bl;
    }

    public boolean getPointVisible(int n) {
        return this.pointVisible[n];
    }

    public void setPointFlagF(int n, boolean bl) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointFlagF[n] = bl;
    }

    public boolean getPointFlagF(int n) {
        return this.pointFlagF[n];
    }

    public void setPointFlagE(int n, boolean bl) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointFlagE[n] = bl;
    }

    public boolean getPointFlagE(int n) {
        return this.pointFlagE[n];
    }

    public void setPointFlagD(int n, boolean bl) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointFlagD[n] = bl;
    }

    public boolean getPointFlagD(int n) {
        return this.pointFlagD[n];
    }

    public void setPointFlagC(int n, boolean bl) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointFlagC[n] = bl;
    }

    public boolean getPointFlagC(int n) {
        return this.pointFlagC[n];
    }

    public void setPointFlagB(int n, boolean bl) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointFlagB[n] = bl;
    }

    public boolean getPointFlagB(int n) {
        return this.pointFlagB[n];
    }

    public void setPointFlagA(int n, boolean bl) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointFlagA[n] = bl;
    }

    public boolean getPointFlagA(int n) {
        return this.pointFlagA[n];
    }

    public void setPointLabelVisible(int n, boolean bl) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointLabelVisible[n] = bl;
    }

    public boolean getPointLabelVisible(int n) {
        return this.pointLabelVisible[n];
    }

    public void setPointText(int n, String string) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointTexts[n] = string;
    }

    public String getPointText(int n) {
        return this.pointTexts[n];
    }

    public void setPointColorIndex(int n, int n2) {
        if (!this.ensurePoint(n)) {
            return;
        }
        this.pointColorIndex[n] = n2;
    }

    public int getPointColorIndex(int n) {
        return this.pointColorIndex[n];
    }

    // grows the point arrays so that the index fits
    private boolean ensurePoint(int i) {
        // Same rule as ensureSeries, applied to the point arrays and pointCount.
        if (i < 0) return false;
        if (i < this.pointCount) return true;
        setPointCount(i + 1);
        return true;
    }

    /**
     * After resizing, every entry, old ones included, gets its title visibility from flag 9, its
     * midline flag from flag 6 and scale 1.0. Example: with pointCount 2, setPointX(2, v) grows
     * the arrays to 3 and also resets the scale of points 0 and 1 to 1.0.
     */
    public void setPointCount(int n) {
        if (n < 0) return;
        if (n == this.pointCount) {
            return;
        }
        this.pointCount = n;
        this.pointColorIndex = ArrayUtils.resize(this.pointColorIndex, this.pointCount);
        this.pointColors = ColorArrays.resizeColors(this.pointColors, this.pointCount);
        this.pointScale = ArrayUtils.resize(this.pointScale, this.pointCount);
        this.pointTexts = ArrayUtils.resize(this.pointTexts, this.pointCount);
        this.pointLabelVisible = ArrayUtils.resize(this.pointLabelVisible, this.pointCount);
        this.pointFlagA = ArrayUtils.resize(this.pointFlagA, this.pointCount);
        this.pointFlagB = ArrayUtils.resize(this.pointFlagB, this.pointCount);
        this.pointFlagC = ArrayUtils.resize(this.pointFlagC, this.pointCount);
        this.pointFlagD = ArrayUtils.resize(this.pointFlagD, this.pointCount);
        this.pointFlagE = ArrayUtils.resize(this.pointFlagE, this.pointCount);
        this.pointFlagF = ArrayUtils.resize(this.pointFlagF, this.pointCount);
        this.pointVisible = ArrayUtils.resize(this.pointVisible, this.pointCount);
        this.pointX = ArrayUtils.resize(this.pointX, this.pointCount);
        this.pointY = ArrayUtils.resize(this.pointY, this.pointCount);
        this.pointWidth = ArrayUtils.resize(this.pointWidth, this.pointCount);
        this.pointHeight = ArrayUtils.resize(this.pointHeight, this.pointCount);
        this.pointAxisB = ArrayUtils.resize(this.pointAxisB, this.pointCount);
        this.pointAxisA = ArrayUtils.resize(this.pointAxisA, this.pointCount);
        int i = 0;
        while (i < this.pointCount) {
            this.setPointLabelVisible(i, this.getFlag(9));
            this.setPointFlagB(i, this.getFlag(6));
            this.pointScale[i] = 1.0;
            ++i;
        }
    }

    public void setGroupMode(int n) {
        this.groupMode = n;
    }

    public int getGroupMode() {
        return this.groupMode;
    }

    public void setPlotter(ProjectionView projectionPlotter) {
    }

    public void setGridType(int n) {
        this.gridType = n;
    }

    public int getGridType() {
        return this.gridType;
    }

    /**
     * Null clears the labels; any other array is cloned, so later changes to the caller's array do
     * not reach this object.
     */
    public void setLabels(String[] stringArray) {
        if (stringArray == null) {
            this.labels = null;
        } else {
            this.labels = (String[])stringArray.clone();
        }
    }

    public String[] getLabels() {
        return this.labels;
    }

    /**
     * Unlike setLabels, null leaves the current flags in place.
     */
    public void setFlags(boolean[] blArray) {
        if (blArray == null) {
            return;
        }
        this.flags = (boolean[])blArray.clone();
    }

    public void setOverlay(Axes3D axes3D) {
        this.overlay = axes3D;
    }

    public void setModeFlags(int n) {
        this.modeFlags = n;
    }

    public int getModeFlags() {
        return this.modeFlags;
    }

    public void setOrientation(int n) {
        this.orientation = n;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public void onTagChanged(String tag) {
    }

    public void setDescription(String string) {
        this.description = string;
    }

    public void onDescriptionChanged(String description) {
    }

    public void onSubtitleChanged(String subtitle) {
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Flag 6 is mirrored into every point's midline flag and flag 9 into every point's title
     * visibility. Setting either flag therefore overwrites the per-point values for all current
     * points.
     */
    public void setFlag(int n, boolean bl) {
        if (bl) {
            this.setFlag(n);
        } else {
            this.clearFlag(n);
        }
        if (n == 6) {
            int i = 0;
            while (i < this.pointCount) {
                this.setPointFlagB(i, bl);
                ++i;
            }
        } else if (n == 9) {
            int i = 0;
            while (i < this.pointCount) {
                this.setPointLabelVisible(i, bl);
                ++i;
            }
        }
    }

    public boolean getFlag(int n) {
        return this.hasFlag(n);
    }

    /**
     * Sets every numbered flag this class uses to a base value. Mode 0 then also turns on flags
     * 34, 47 and 30; every other mode keeps the base values.
     */
    private void applyDefaults(int n) {
        this.setFlag(1, false);
        this.setFlag(38, false);
        this.setFlag(2, false);
        this.setFlag(3, false);
        this.setFlag(4, false);
        this.setFlag(5, false);
        this.setFlag(42, true);
        this.setFlag(41, true);
        this.setFlag(43, true);
        this.setFlag(6, true);
        this.setFlag(9, true);
        this.setFlag(10, false);
        this.setFlag(12, false);
        this.setFlag(35, false);
        this.setFlag(11, true);
        this.setFlag(13, false);
        this.setFlag(44, true);
        this.setFlag(45, true);
        this.setFlag(36, false);
        this.setFlag(34, false);
        this.setFlag(14, false);
        this.setFlag(15, true);
        this.setFlag(32, false);
        this.setFlag(16, true);
        this.setFlag(17, true);
        this.setFlag(18, false);
        this.setFlag(40, true);
        this.setFlag(46, false);
        this.setFlag(19, false);
        this.setFlag(20, false);
        this.setFlag(21, false);
        this.setFlag(39, false);
        this.setFlag(22, false);
        this.setFlag(31, false);
        this.setFlag(23, false);
        this.setFlag(47, false);
        this.setFlag(24, false);
        this.setFlag(25, true);
        this.setFlag(33, false);
        this.setFlag(26, true);
        this.setFlag(27, false);
        this.setFlag(28, false);
        this.setFlag(29, false);
        this.setFlag(30, false);
        this.setFlag(37, false);
        switch (n) {
            case 0: {
                this.setFlag(34, true);
                this.setFlag(47, true);
                this.setFlag(30, true);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * applyDefaults runs while pointCount is still 0, so the point mirroring in setFlag has
     * nothing to touch. defaultPoints is set afterward, before any vector array is created.
     */
    public ChartStyle(int n) {
        this.applyDefaults(n);
        this.defaultPoints = 3;
        this.orientation = 0;
        this.modeFlags = 0;
        this.groupMode = 0;
        this.gridType = 2;
        this.labels = new String[]{"x", "y", "z"};
        this.flags = new boolean[6];
        this.scale = 1.0;
        this.rangeIndex = -1;
        this.activeIndex = 0;
        this.borderWidth = 2;
        this.lineStyle = 2;
        new Dimension(1, 1);
    }

    /** The title shown by the display; ViewParser sets it from the document title. */
    public String displayName;

    public void setDisplayName(String name) {
        displayName = name;
    }

    /** The display name, or the name set with setName when there is none. */
    public String getName() {
        // Because loadFrom stores the board's name with setName, a displayName set earlier still
        // takes precedence when saveTo writes the name back.
        return displayName != null ? displayName : super.getName();
    }

    /**
     * Uses mode 0, so flags 34, 47 and 30 start on.
     */
    public ChartStyle() {
        this(0);
    }
}
