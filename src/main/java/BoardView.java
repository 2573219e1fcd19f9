/*
 * Defines the contract for a board display that is also a tree node and an AWT key, mouse and
 * mouse-motion listener. Its methods cover lights, projection tiles, images and colours, clip
 * ranges, the bounding box, many paired boolean display switches, flags and an option mask,
 * integer modes, listener registration, and checks on placing, removing or moving DataSource
 * pieces. The only code that runs is the static helper behind beginFlag, which ties
 * ProjectionView's class initialization to this interface's own.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Because it extends the AWT listener interfaces, every implementation must also supply the key,
 * mouse and mouse-motion handler methods, so it can be registered directly on a component.
 */
public interface BoardView extends TreeNode,KeyListener,MouseListener,
MouseMotionListener {
	
	/**
	 * Interface fields are implicitly public static final, and a method call is not a constant
	 * expression, so this initializer runs during BoardView's initialization and calls
	 * initializing once.
	 */
	static boolean beginFlag = initializing();
	/**
	 * An array field can never be a compile-time constant, so the read below cannot be inlined as
	 * a constant value and does trigger ProjectionView's class initialization before this method
	 * returns.
	 */
	static boolean initializing(){
		// reading the field makes sure ProjectionView is initialized first
		java.lang.String[] aviews = ProjectionView.projectionNames;
		
		// The result is always true; the value exists so that the side effect can run inside a
		// field initializer.
		return true;
	}
	public void setPosition(int x, int y);
	public java.awt.Dimension getSize();
	public java.awt.Frame getFrame();
	public boolean addLight(Gizmo light);
	public Gizmo getCurrentLight();
	public void removeLights();
	public Gizmo[] getLights();
	public int getLightCount();
	public boolean removeLight(Gizmo light);
	public void setLightingModel(int model);
	public int getLightingModel();
	/**
	 * These take int flags, which are separate from the long bit mask used by setOption and
	 * hasOption.
	 */
	public boolean isFlagSet(int flag);
	public boolean hasFlag(int flag);
	public ProjectionView getTileAt(int idx);
	public ProjectionView[] getTiles();
	public void selectTile(int projType);
	public boolean hasTile(int projType);
	public ProjectionView getTile();
	/**
	 * Each image can be set either by a name string or as an AWT Image object; whether it is shown
	 * and how it is fitted are separate properties further down.
	 */
	public void setForegroundImageName(java.lang.String url);
	public java.lang.String getForegroundImageName();
	public void setForegroundImage(java.awt.Image image);
	public java.awt.Image getForegroundImage();
	public void setBackgroundImageName(java.lang.String url);
	public java.lang.String getBackgroundImageName();
	public void setBackgroundImage(java.awt.Image bgImage);
	public java.awt.Image getBackgroundImage();
	public void setForegroundColor(java.awt.Color color);
	public java.awt.Color getForegroundColor();
	public void setBackgroundColor(java.awt.Color color);
	public java.awt.Color getBackgroundColor();
	/**
	 * Clip ranges are kept per int position as double arrays, and setClipRangeAxis selects the
	 * axis by int.
	 */
	public void setClipRange(int pos, double[] range);
	public double[] getClipRange(int pos);
	public void setClipRangeAxis(int axis);
	public int getClipRangeAxis();
	/**
	 * The depth clip bounds are read-only here, since no setter is declared for them.
	 */
	public double getUpperDepthClip();
	public double getLowerDepthClip();
	public void setBoxRatioShown(boolean flag);
	public boolean isBoxRatioShown();
	public void setBoxRatio(PdVector ratio);
	public PdVector getBoxRatio();
	public void setBoundingBoxThickness(double thickness);
	public double getBoundingBoxThickness();
	public void setBoundingBoxColor(java.awt.Color color);
	public java.awt.Color getBoundingBoxColor();
	public void setZBuffer(boolean flag);
	public boolean isZBuffer();
	public void setTitleShown(boolean flag);
	public boolean isTitleShown();
	public void setSorting(boolean flag);
	public boolean isSorting();
	public void setMagnet(boolean flag);
	public boolean isMagnet();
	public void setIntegerPick(boolean flag);
	public boolean isIntegerPick();
	public void setSceneGraph(boolean flag);
	public boolean isSceneGraph();
	public void setXYGrid(boolean flag);
	public boolean isXYGrid();
	public void setFrameShown(boolean flag);
	public boolean isFrameShown();
	public void setFillDisplay(boolean flag);
	public boolean isFillDisplay();
	public void setEdgesOnce(boolean flag);
	public boolean isEdgesOnce();
	public void setEdgeAura(boolean flag);
	public boolean isEdgeAura();
	public void setDoubleBuffer(boolean flag);
	public boolean isDoubleBuffer();
	public void setDepthCue(boolean flag);
	public boolean isDepthCue();
	public void setCopyrightShown(boolean flag);
	public boolean isCopyrightShown();
	public void setClipRangeShown(boolean flag);
	public boolean isClipRangeShown();
	public void setAutoBounds(boolean flag);
	public boolean isAutoBounds();
	public boolean isReady();
	public void setBoundingBoxShown(boolean flag);
	public boolean isBoundingBoxShown();
	public void setForegroundImageShown(boolean flag);
	public boolean isForegroundImageShown();
	public void setBackgroundImageShown(boolean flag);
	public boolean isBackgroundImageShown();
	public void setAxesEnabled(boolean flag);
	public boolean isAxesEnabled();
	public void setAntiAlias(boolean flag);
	public boolean isAntiAlias();
	public void setAutoRotate(boolean flag);
	public boolean isAutoRotate();
	public void setAdaptiveSize(boolean flag);
	public boolean isAdaptiveSize();
	public void setThickLook(boolean flag);
	public boolean isThickLook();
	public void setForegroundImageFit(int fit);
	public int getForegroundImageFit();
	public void setBackgroundImageFit(int fit);
	public int getBackgroundImageFit();
	/**
	 * Sets or clears the display option bits in mask.
	 */
	public void setOption(long mask, boolean on);
	/**
	 * Takes the same long mask type as setOption, so several option bits can be tested with one
	 * mask.
	 */
	public boolean hasOption(long mask);
	public int getMajorMode();
	public void setMajorMode(int mode);
	public void addListener(GraphEventListener listener);
	public void addCallback(ItemStateListener listener);
	public void removeCallback(Axes3D listener);
	public void setTransformMode(int mode);
	public int getTransformMode();
	public void setDirectSelect(boolean flag);
	public boolean isDirectSelect();
	public void setLocalTransform(boolean flag);
	public boolean isLocalTransform();
	public void attachAt(int pos, DataSource child);
	public Matrix getViewMatrix(int code);
	public boolean isComplete();
	public void flush();
	/**
	 * These checks take the same DataSource type that the BoardListener piece events receive.
	 */
	public boolean canPlace(DataSource piece);
	public boolean canRemove(DataSource piece);
	public boolean canMove(DataSource piece);
	public java.awt.Canvas getCanvas();
	public void setRedrawing(boolean doRedraw);
	public void setEchoing(boolean flag);
	public boolean isEchoing();
	public boolean matches(java.lang.Object obj);
	public void setName(java.lang.String name);
	public java.lang.String getName();
	public void setDescription( java.lang.String description);
	public java.lang.String getDescription();	
}
