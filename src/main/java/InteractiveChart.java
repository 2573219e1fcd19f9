import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The interactive display. It owns the renderer (a ChartView with one MeshPainter for each model,
 * light and axis), the cameras (one ProjectionView for each projection type), the axes and the
 * animation timer. Each frame is painted into an offscreen image whose pixels are also the frame
 * buffer of the software renderer, and mouse drags move the camera, move a model or pick.
 */
public final class InteractiveChart extends Canvas implements BoardView {

	// Frame geometry read by ChartView and MeshPainter.
	public int canvasWidth, canvasHeight;
	public int viewportWidth, viewportHeight;
	public int backWidth, activeSlot;
	public int pixelScale = MeshPainter.lineSmoothLimit;
	/** The ARGB pixels of the offscreen image, canvasWidth * canvasHeight of them. */
	public IntVector viewport = new IntVector(0);
	/** A series drawn with the flat matrices and never clipped; none by default. */
	public DataSource overlayModel;
	public DoubleSlider clipLower[] = new DoubleSlider[3];
	public DoubleSlider clipUpper[] = new DoubleSlider[3];

	// Animation, woken through UpdateTimer.
	public final Object lock = new Object();
	public volatile boolean pending;
	public UpdateTimer timer;
	public PdVector rotationAxis = new PdVector(0.0, 1.0, 0.0);
	public double rotationAngle;

	public Applet applet;
	public Frame frame;
	public ChartView chartView;
	public ProjectionView tiles[] = new ProjectionView[4];
	public ProjectionView tile;
	public PoseTracker tracker;
	public Axes3D axes;
	public boolean axesEnabled;
	public Vector lights = new Vector();
	public Vector listeners = new Vector();
	public Vector callbacks = new Vector();
	public BufferedImage offscreen;
	public MeshPainter dragged;

	// Display state set through BoardView; the defaults are those of an empty JVD file.
	public String foregroundImageName, backgroundImageName, description;
	public String[] tags;
	public Image foregroundImage, backgroundImage;
	public Color backgroundColor = Color.white, foregroundColor = Color.black,
			boundingBoxColor = Color.black;
	public double clipRange[][] = new double[3][];
	public int clipRangeAxis, foregroundImageFit, backgroundImageFit, majorMode, transformMode,
			lightingModel;
	public long options = 1 | 4 | 8192;
	public PdVector boxRatio;
	public double boundingBoxThickness = 1.0;
	public boolean boxRatioShown, zBuffer, titleShown, sorting = true, magnet, integerPick,
			sceneGraph, xyGrid, frameShown, fillDisplay, edgesOnce = true, edgeAura,
			doubleBuffer = true, depthCue = true, copyrightShown, clipRangeShown, autoBounds = true,
			boundingBoxShown, foregroundImageShown, backgroundImageShown, antiAlias, autoRotate,
			adaptiveSize, thickLook, directSelect, localTransform, redrawing = true, echoing = true,
			rotateAfter;

	public InteractiveChart(Applet applet, Frame frame) {
		this.applet = applet;
		this.frame = frame;
		chartView = new ChartView();
		chartView.setParent(this);
		tracker = new PoseTracker(this);
		for (int i = 0; i < 3; i++) {
			clipLower[i] = new DoubleSlider(AppConfig.getMessage(24220), this);
			clipUpper[i] = new DoubleSlider(AppConfig.getMessage(24221), this);
		}
		selectTile(0);
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
	}

	/** Wraps the model in a painter and adds it to the scene. */
	public void addModel(SurfaceModel model) {
		attachAt(0, model);
	}

	/** Applies the scene's bounds to the axes, the clip box and, with auto-fit on, the camera. */
	public void rebuild() {
		PdVector[] bounds = chartView.computeBounds();
		if (axes != null && axes.isAutoRange())
			axes.applyBounds(bounds);
		if (isAutoBounds()) {
			for (int i = 0; i < 3; i++) {
				clipLower[i].assignValue(bounds[0].getElement(i));
				clipUpper[i].assignValue(bounds[1].getElement(i));
			}
		}
		if (redrawing)
			flush();
		// the view the program opens with is the one the initial mode returns to
		tile.saveState();
		repaint();
	}

	/** Sets the axis and the step angle of the AutoRotate animation. */
	public void rotateAbout(PdVector axis, double angle) {
		rotationAxis = (PdVector) axis.clone();
		rotationAngle = angle;
	}

	public void startAnimation() {
		if (timer != null)
			return;
		timer = new UpdateTimer(this);
		// UpdateTimer waits without a condition, so a wake-up sent while it is busy is lost; a
		// steady clock wakes it every 40 ms while the animation runs.
		new Timer(true).scheduleAtFixedRate(new TimerTask() {
			public void run() {
				if (isAutoRotate()) {
					synchronized (lock) {
						pending = true;
						lock.notify();
					}
				}
			}
		}, 0, 40);
	}

	/** One animation step: turns the view about the rotation axis. */
	public void process(boolean pending) {
		this.pending = false;
		if (!pending || !isAutoRotate())
			return;
		// about the world axis through the origin of the view, which stays where it is
		PdVector origin = (PdVector) tile.getTranslation().clone();
		GeometryUtil.fillRotationMatrix(tile.rotForward, rotationAxis, rotationAngle);
		tile.rotInverse.transposeFrom(tile.rotForward);
		tile.applyRotation(true);
		tile.setTranslation(origin);
		repaint();
	}

	/**
	 * Maps pixel (x,y) of a w by h block to coordinates centred on the block, with y up and the
	 * half of the shorter side as unit.
	 */
	public static void screenToParams(double out[], int x, int y, int w, int h) {
		double s = Math.max(1, Math.min(w, h));
		out[0] = (2.0 * x - w) / s;
		out[1] = (h - 2.0 * y) / s;
	}

	public boolean isRotateAfter() {
		return rotateAfter;
	}

	public boolean usesDirectPose() {
		return isLocalTransform();
	}

	public int getGeometryType() {
		return 0;
	}

	public static boolean isOverrideEnabled() {
		return true;
	}

	public static boolean isBoundsCheckEnabled() {
		return true;
	}

	// Painting

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		if (d.width <= 0 || d.height <= 0)
			return;
		if (offscreen == null || d.width != viewportWidth || d.height != viewportHeight)
			resizeFrame(d.width, d.height);
		Graphics og = offscreen.getGraphics();
		if (isAntiAlias())
			((Graphics2D) og).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
		if (hasOption(8192) || isZBuffer()) {
			og.setColor(backgroundColor);
			og.fillRect(0, 0, d.width, d.height);
		}
		if (isBackgroundImageShown())
			drawImage(og, backgroundImage, backgroundImageFit, d);
		if (hasOption(1))
			chartView.paintChart(og, this);
		if (isBoundingBoxShown())
			drawBoundingBox(og);
		if (isForegroundImageShown())
			drawImage(og, foregroundImage, foregroundImageFit, d);
		og.setColor(foregroundColor);
		if (hasOption(4))
			og.drawRect(0, 0, d.width - 1, d.height - 1);
		if (isTitleShown() && displayTitle != null)
			og.drawString(displayTitle, 10, og.getFontMetrics().getAscent() + 5);
		if (isCopyrightShown())
			og.drawString(AppConfig.getProductName() + " " + AppConfig.getVersion(), 10, d.height - 8);
		og.dispose();
		g.drawImage(offscreen, 0, 0, this);
	}

	/** The offscreen image and the frame buffer of the renderer share one pixel array. */
	private void resizeFrame(int w, int h) {
		viewportWidth = w;
		viewportHeight = h;
		canvasWidth = w * pixelScale;
		canvasHeight = h * pixelScale;
		backWidth = canvasWidth / 10;
		activeSlot = canvasHeight - backWidth;
		offscreen = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_RGB);
		viewport.data = ((DataBufferInt) offscreen.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < tiles.length; i++)
			if (tiles[i] != null) {
				tiles[i].setViewSize(w, h);
				tiles[i].setBlockSize(w, h);
			}
		tracker.setSize(w, h);
	}

	/** Draws the twelve edges of the box that bounds the scene, in the border colour. */
	private void drawBoundingBox(Graphics g) {
		PdVector[] b = chartView.computeBounds();
		IntVector[] corner = new IntVector[8];
		PdVector p = new PdVector(3);
		for (int i = 0; i < 8; i++) {
			for (int k = 0; k < 3; k++)
				p.setElement(k, b[(i >> k) & 1].getElement(k));
			corner[i] = new IntVector(3);
			MeshPainter.projectPoint(corner[i], p, tile.combinedForward, tile.projForward.data[3][2] != 0);
		}
		g.setColor(boundingBoxColor);
		for (int i = 0; i < 8; i++)
			for (int k = 0; k < 3; k++)
				if ((i & (1 << k)) == 0) {
					int j = i | (1 << k);
					g.drawLine(corner[i].data[0], corner[i].data[1], corner[j].data[0], corner[j].data[1]);
				}
	}

	/** Draws an image centred (fit 0), fitted keeping its ratio (1), resized (2) or tiled (3). */
	private void drawImage(Graphics g, Image image, int fit, Dimension d) {
		if (image == null)
			return;
		int w = image.getWidth(this), h = image.getHeight(this);
		if (w <= 0 || h <= 0)
			return;
		if (fit == 1) {
			double s = Math.min((double) d.width / w, (double) d.height / h);
			int sw = (int) (w * s), sh = (int) (h * s);
			g.drawImage(image, (d.width - sw) / 2, (d.height - sh) / 2, sw, sh, this);
		} else if (fit == 2) {
			g.drawImage(image, 0, 0, d.width, d.height, this);
		} else if (fit == 3) {
			for (int y = 0; y < d.height; y += h)
				for (int x = 0; x < d.width; x += w)
					g.drawImage(image, x, y, this);
		} else
			g.drawImage(image, (d.width - w) / 2, (d.height - h) / 2, this);
	}

	/** Loads an image named relative to the code base or by an absolute name, or null. */
	private Image loadImage(String url) {
		if (url == null)
			return null;
		Image image = GeometryUtil.loadImage(
				GeometryUtil.isAbsolutePath(url) ? url : AppConfig.getCodeBase() + url);
		if (image != null && !GeometryUtil.waitForImage(this, image))
			return null;
		return image;
	}

	// Mouse: drags move the camera, or the selected model; mode 5 picks and mode 6 resets the view.

	public void mousePressed(MouseEvent e) {
		requestFocus();
		setAutoRotate(false);
		int x = e.getX(), y = e.getY();
		if (majorMode == 5) {
			pick(e);
			return;
		}
		if (majorMode == 6) {
			tile.restoreState();
			repaint();
			return;
		}
		tile.setBlockSize(viewportWidth, viewportHeight);
		// model drags move the selected model, or else the first
		MeshPainter[] all = chartView.getAllSeries();
		dragged = null;
		if (getTransformMode() == 1 || isLocalTransform())
			dragged = chartView.selected != null ? chartView.selected : all.length > 0 ? all[0] : null;
		if (dragged != null) {
			tracker.setBaseMatrices(tile.forwardMatrix, tile.inverseMatrix);
			tracker.setInitialPose(dragged.getModel().hasRotation() ? dragged.getModel().getRotation() : null);
			tracker.setMotionType(majorMode);
			tracker.setTrackingMode(1);
			tracker.initFromScreen(x, y);
		} else
			tile.setViewpoint(x, y);
	}

	public void mouseDragged(MouseEvent e) {
		if (majorMode == 5 || majorMode == 6)
			return;
		int button = (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0 ? 1 : 2;
		if (dragged != null) {
			tracker.updateFromScreen(e.getX(), e.getY(), e.isShiftDown(), button);
			// the painter passes the pose on to its model
			dragged.setRotation(tracker.getForwardPose());
		} else
			tile.rotateByDrag(e.getX(), e.getY(), e.isShiftDown(), button);
		repaint();
	}

	public void mouseReleased(MouseEvent e) {
		dragged = null;
		if (majorMode == 5 && state != null) {
			for (int i = 0; i < listeners.size(); i++) {
				((GraphEventListener) listeners.elementAt(i)).released(state);
				((GraphEventListener) listeners.elementAt(i)).itemClicked(state.getItem());
			}
			for (int i = 0; i < callbacks.size(); i++)
				((ItemStateListener) callbacks.elementAt(i)).itemReleased(state.getItem());
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	/** The last pick, or null when the last press hit nothing. */
	public InteractionState state;

	/** Casts a ray through the pixel and keeps the nearest face hit among the visible models. */
	public InteractionState pick(MouseEvent e) {
		// Screen depth grows toward the viewer: the ray runs from depth 1 to depth 0.
		PdVector near = new PdVector(e.getX(), e.getY(), 1.0, 1.0).transformBy(tile.combinedInverse);
		PdVector far = new PdVector(e.getX(), e.getY(), 0.0, 1.0).transformBy(tile.combinedInverse);
		PdVector origin = new PdVector(3), dir = new PdVector(3);
		for (int i = 0; i < 3; i++) {
			origin.setElement(i, near.getElement(i) / near.getElement(3));
			dir.setElement(i, far.getElement(i) / far.getElement(3) - origin.getElement(i));
		}
		state = null;
		MeshPainter[] all = chartView.getAllSeries();
		MeshPainter hit = null;
		for (int i = 0; i < all.length; i++) {
			if (!all[i].isVisible() || all[i].getModel() instanceof Gizmo)
				continue;
			InteractionState s = all[i].pickFaceAt(e.getX(), e.getY(), origin, dir, true);
			if (s != null && (state == null || s.getStartX() < state.getStartX())) {
				state = s;
				hit = all[i];
			}
		}
		// The face hit is marked, with a vertex at the mouse; without a face hit, a vertex alone.
		Rectangle mouse = new Rectangle(e.getX() - 3, e.getY() - 3, 7, 7);
		if (hit != null) {
			hit.setEdgeHit(state.getIndex(), 1);
			hit.pickVertexIn(mouse, 1);
		} else
			for (int i = 0; i < all.length && hit == null; i++)
				if (all[i].isVisible() && all[i].pickVertexIn(mouse, 1) >= 0) {
					hit = all[i];
					state = new InteractionState(3);
					state.setItem(hit.getModel());
				}
		if (state == null)
			return null;
		state.setLocation(e.getPoint());
		for (int i = 0; i < listeners.size(); i++) {
			((GraphEventListener) listeners.elementAt(i)).pressed(state);
			((GraphEventListener) listeners.elementAt(i)).itemClicked(state.getItem());
		}
		for (int i = 0; i < callbacks.size(); i++)
			((ItemStateListener) callbacks.elementAt(i)).itemSelected(state.getItem());
		if (isDirectSelect())
			chartView.setSelected(hit);
		repaint();
		return state;
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	// Cameras

	public ProjectionView getTile() {
		return tile;
	}

	public ProjectionView getTileAt(int projType) {
		return tiles[projType];
	}

	public ProjectionView[] getTiles() {
		Vector v = new Vector();
		for (int i = 0; i < tiles.length; i++)
			if (tiles[i] != null)
				v.addElement(tiles[i]);
		ProjectionView[] result = new ProjectionView[v.size()];
		v.copyInto(result);
		return result;
	}

	public void selectTile(int projType) {
		if (tiles[projType] == null) {
			tiles[projType] = new ProjectionView(this, projType);
			tiles[projType].setParent(this);
			tiles[projType].setViewSize(viewportWidth, viewportHeight);
			tiles[projType].setBlockSize(viewportWidth, viewportHeight);
			tiles[projType].setMode(majorMode);
		}
		tile = tiles[projType];
	}

	public boolean hasTile(int projType) {
		return tiles[projType] != null;
	}

	/** Matrices of the current camera, by the codes ChartView asks for. */
	public Matrix getViewMatrix(int code) {
		switch (code) {
		case 1:
			return tile.combinedForward;
		case 2:
			return tile.projForward;
		case 4:
			return tile.forwardMatrix;
		case 128:
			return tile.inverseMatrix;
		case 2001:
			return tile.planeForward;
		case 2002:
			return tile.flatForward;
		default:
			return null;
		}
	}

	/** Keeps the view direction and moves the camera back until the scene fills the view. */
	public void flush() {
		PdVector[] b = chartView.computeBounds();
		PdVector c = new PdVector(3);
		c.setLinearCombination(0.5, b[0], 0.5, b[1]);
		double r = 0.5 * PdVector.distance(b[0], b[1]);
		if (r <= 0.0)
			r = 1.0;
		// The translation is the origin of the view, about which drags turn and scale it; at a
		// width of three radii the scene, magnified by the perspective, fits the shorter side.
		tile.setTranslation(c);
		tile.setWidthScale(3.0 * r);
		repaint();
	}

	public boolean isComplete() {
		flush();
		return true;
	}

	public void setRedrawing(boolean doRedraw) {
		redrawing = doRedraw;
	}

	// Axes

	public Axes3D getAxes() {
		return axes;
	}

	public void setAxesEnabled(boolean b) {
		axesEnabled = b;
		if (b && axes == null) {
			axes = new Axes3D(3);
			axes.setCanvas(this);
		}
		if (axes == null)
			return;
		PlotPanel[] panels = axes.getAxes();
		for (int i = 0; i < panels.length; i++) {
			MeshPainter painter = chartView.findSeriesFor(panels[i]);
			// drawn on top, and left out of the scene's bounds
			if (b && painter == null)
				attachAt(1, panels[i]);
			else if (!b && painter != null)
				chartView.removeSeries(painter);
		}
		if (b)
			axes.applyBounds(chartView.computeBounds());
		repaint();
	}

	public void updateAxes() {
		if (axes != null)
			axes.updateAxes();
		repaint();
	}

	public void setTags(String[] tags) {
		this.tags = tags;
	}

	// Lights

	public boolean addLight(Gizmo item) {
		if (!lights.contains(item))
			attachAt(0, item);
		// the current light is the first
		lights.removeElement(item);
		lights.insertElementAt(item, 0);
		return true;
	}

	public Gizmo getCurrentLight() {
		return lights.isEmpty() ? null : (Gizmo) lights.firstElement();
	}

	public void removeLights() {
		while (!lights.isEmpty())
			removeLight((Gizmo) lights.firstElement());
	}

	public Gizmo[] getLights() {
		Gizmo[] items = new Gizmo[lights.size()];
		lights.copyInto(items);
		return items;
	}

	public int getLightCount() {
		return lights.size();
	}

	public boolean removeLight(Gizmo item) {
		MeshPainter painter = chartView.findSeriesFor(item);
		if (painter != null)
			chartView.removeSeries(painter);
		return lights.removeElement(item);
	}

	// The scene

	public boolean canRemove(DataSource piece) {
		return chartView.hasSeriesFor(piece) || piece == axes;
	}

	public boolean canPlace(DataSource piece) {
		return true;
	}

	public boolean canMove(DataSource piece) {
		return true;
	}

	/** Puts the piece's painter at layer pos: 0 with the scene, bit 2 beneath it, bit 1 on top. */
	public void attachAt(int pos, DataSource piece) {
		MeshPainter painter = chartView.findSeriesFor(piece);
		if (painter != null)
			chartView.removeSeries(painter);
		else {
			painter = new MeshPainter(3);
			painter.setParent(this);
			painter.setModel(piece);
			piece.addChild(this);
		}
		painter.setCurrentIndex(pos);
		chartView.addSeries(painter);
	}

	public boolean notifyChanged(Object target) {
		MeshPainter painter = target instanceof DataSource ? chartView.findSeriesFor((DataSource) target) : null;
		if (painter != null) {
			painter.onChanged(target);
			chartView.notifyChanged(painter);
		}
		if (hasOption(1) && echoing)
			repaint();
		return true;
	}

	public Canvas getCanvas() {
		return this;
	}

	public Frame getFrame() {
		return frame;
	}

	public void setPosition(int w, int h) {
		setSize(w, h);
	}

	public void addListener(GraphEventListener listener) {
		listeners.addElement(listener);
	}

	public void addCallback(ItemStateListener listener) {
		callbacks.addElement(listener);
	}

	public void removeCallback(Axes3D listener) {
		callbacks.removeElement(listener);
	}

	public boolean matches(Object obj) {
		return obj == this;
	}

	public boolean hasFlag(int flag) {
		return hasOption(flag);
	}

	public boolean isFlagSet(int flag) {
		return hasOption(flag);
	}

	// Stored display settings

	/** The title text drawn at the top while isTitleShown() holds. */
	public String displayTitle;

	public void setName(String name) {
		displayTitle = name;
		super.setName(name);
	}

	/** The foreground image, loaded as loadImage names it. */
	public void setForegroundImageName(String url) {
		foregroundImageName = url;
		foregroundImage = loadImage(url);
	}

	public String getForegroundImageName() {
		return foregroundImageName;
	}

	public void setForegroundImage(Image foregroundImage) {
		this.foregroundImage = foregroundImage;
	}

	public Image getForegroundImage() {
		return foregroundImage;
	}

	/** The background image, loaded as loadImage names it. */
	public void setBackgroundImageName(String url) {
		backgroundImageName = url;
		backgroundImage = loadImage(url);
	}

	public String getBackgroundImageName() {
		return backgroundImageName;
	}

	public void setBackgroundImage(Image image) {
		backgroundImage = image;
	}

	public Image getBackgroundImage() {
		return backgroundImage;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setForegroundColor(Color color) {
		foregroundColor = color;
	}

	public Color getForegroundColor() {
		return foregroundColor;
	}

	public void setBackgroundColor(Color color) {
		if (color != null)
			backgroundColor = color;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBoundingBoxColor(Color color) {
		boundingBoxColor = color;
	}

	public Color getBoundingBoxColor() {
		return boundingBoxColor;
	}

	/** The clip range {min, max} of axis pos; null leaves it unchanged. */
	public void setClipRange(int pos, double[] range) {
		if (range == null)
			return;
		clipRange[pos] = range;
		clipLower[pos].assignValue(range[0]);
		clipUpper[pos].assignValue(range[1]);
	}

	public double[] getClipRange(int pos) {
		return clipRange[pos];
	}

	public void setClipRangeAxis(int clipRangeAxis) {
		this.clipRangeAxis = clipRangeAxis;
	}

	public int getClipRangeAxis() {
		return clipRangeAxis;
	}

	/** The depth-clip planes along the view direction. */
	public double getLowerDepthClip() {
		return tile.getLowerValue();
	}

	public double getUpperDepthClip() {
		return tile.getUpperValue();
	}

	public boolean isReady() {
		return false;
	}

	public void setBoxRatioShown(boolean b) {
		boxRatioShown = b;
	}

	public boolean isBoxRatioShown() {
		return boxRatioShown;
	}

	public void setBoxRatio(PdVector boxRatio) {
		this.boxRatio = boxRatio;
	}

	public PdVector getBoxRatio() {
		return boxRatio;
	}

	public void setBoundingBoxThickness(double boundingBoxThickness) {
		this.boundingBoxThickness = boundingBoxThickness;
	}

	public double getBoundingBoxThickness() {
		return boundingBoxThickness;
	}

	/** Bits: 1 drawing, 4 border, 16 cross, 256 info, 2048 single, 8192 clear screen, 16384 center. */
	public void setOption(long mask, boolean on) {
		options = on ? options | mask : options & ~mask;
		if (on && mask == 1)
			repaint();
	}

	public boolean hasOption(long mask) {
		return (options & mask) != 0;
	}

	/** The major mode: 0 rotate, 17 rotate-xy, 1 scale, 3 translate, 4 translate-z, 6 initial, 5 pick. */
	public void setMajorMode(int majorMode) {
		this.majorMode = majorMode;
		for (int i = 0; i < tiles.length; i++)
			if (tiles[i] != null)
				tiles[i].setMode(majorMode);
	}

	public int getMajorMode() {
		return majorMode;
	}

	/** The lighting model: 0 material, 1 lights. */
	public void setLightingModel(int lightingModel) {
		this.lightingModel = lightingModel;
	}

	public int getLightingModel() {
		return lightingModel;
	}

	/** What a drag moves: 0 the camera, 1 the model. */
	public void setTransformMode(int transformMode) {
		this.transformMode = transformMode;
	}

	public int getTransformMode() {
		return transformMode;
	}

	public void setForegroundImageFit(int value) {
		foregroundImageFit = value;
	}

	public int getForegroundImageFit() {
		return foregroundImageFit;
	}

	public void setBackgroundImageFit(int value) {
		backgroundImageFit = value;
	}

	public int getBackgroundImageFit() {
		return backgroundImageFit;
	}

	public boolean isAxesEnabled() {
		return axesEnabled;
	}

	public void setFillDisplay(boolean b) {
		fillDisplay = b;
		for (int i = 0; i < tiles.length; i++)
			if (tiles[i] != null)
				tiles[i].setAspectFixed(b);
	}

	public boolean isFillDisplay() {
		return fillDisplay;
	}

	public void setEchoing(boolean b) {
		echoing = b;
	}

	public boolean isEchoing() {
		return echoing;
	}

	public void setZBuffer(boolean b) { zBuffer = b; }
	public boolean isZBuffer() { return zBuffer; }
	public void setTitleShown(boolean b) { titleShown = b; }
	public boolean isTitleShown() { return titleShown; }
	public void setSorting(boolean b) { sorting = b; }
	public boolean isSorting() { return sorting; }
	public void setMagnet(boolean b) { magnet = b; }
	public boolean isMagnet() { return magnet; }
	public void setIntegerPick(boolean b) { integerPick = b; }
	public boolean isIntegerPick() { return integerPick; }
	public void setSceneGraph(boolean b) { sceneGraph = b; }
	public boolean isSceneGraph() { return sceneGraph; }
	public void setXYGrid(boolean b) { xyGrid = b; }
	public boolean isXYGrid() { return xyGrid; }
	public void setFrameShown(boolean b) { frameShown = b; }
	public boolean isFrameShown() { return frameShown; }
	public void setEdgesOnce(boolean b) { edgesOnce = b; }
	public boolean isEdgesOnce() { return edgesOnce; }
	public void setEdgeAura(boolean b) { edgeAura = b; }
	public boolean isEdgeAura() { return edgeAura; }
	public void setDoubleBuffer(boolean b) { doubleBuffer = b; }
	public boolean isDoubleBuffer() { return doubleBuffer; }
	public void setDepthCue(boolean b) { depthCue = b; }
	public boolean isDepthCue() { return depthCue; }
	public void setCopyrightShown(boolean b) { copyrightShown = b; }
	public boolean isCopyrightShown() { return copyrightShown; }
	public void setClipRangeShown(boolean b) { clipRangeShown = b; }
	public boolean isClipRangeShown() { return clipRangeShown; }
	public void setAutoBounds(boolean b) { autoBounds = b; }
	public boolean isAutoBounds() { return autoBounds; }
	public void setBoundingBoxShown(boolean b) { boundingBoxShown = b; }
	public boolean isBoundingBoxShown() { return boundingBoxShown; }
	public void setForegroundImageShown(boolean b) { foregroundImageShown = b; }
	public boolean isForegroundImageShown() { return foregroundImageShown; }
	public void setBackgroundImageShown(boolean b) { backgroundImageShown = b; }
	public boolean isBackgroundImageShown() { return backgroundImageShown; }
	public void setAntiAlias(boolean b) { antiAlias = b; }
	public boolean isAntiAlias() { return antiAlias; }
	public void setAutoRotate(boolean b) { autoRotate = b; }
	public boolean isAutoRotate() { return autoRotate; }
	public void setAdaptiveSize(boolean b) { adaptiveSize = b; }
	public boolean isAdaptiveSize() { return adaptiveSize; }
	public void setThickLook(boolean b) { thickLook = b; }
	public boolean isThickLook() { return thickLook; }
	public void setDirectSelect(boolean b) { directSelect = b; }
	public boolean isDirectSelect() { return directSelect; }
	public void setLocalTransform(boolean b) { localTransform = b; }
	public boolean isLocalTransform() { return localTransform; }
}
