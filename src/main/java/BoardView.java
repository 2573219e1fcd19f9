import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A board view is a tree node that also takes key, mouse and mouse-motion events, so every
 * implementation must supply all of those handlers as well as the methods below.
 */
public interface BoardView extends TreeNode,KeyListener,MouseListener,
MouseMotionListener {
	
	/**
	 * Interface fields are implicitly static final and are set when BoardView itself is
	 * initialized, so this call runs once, before any field of the interface is first read.
	 */
	static boolean beginFlag = initializing();
	/**
	 * Always returns true; its only job is the side effect of touching ProjectionView during
	 * interface initialization.
	 */
	static boolean initializing(){
		// reading the field makes sure ProjectionView is initialized first
		java.lang.String[] aviews = ProjectionView.projectionNames;
		
		return true;
	}
	public void setPosition(int x, int y);
	public java.awt.Dimension getSize();
	public java.awt.Frame getFrame();
	public boolean acceptsItem(Gizmo gizI);
	public Gizmo getCurrentItem();
	public void reset();
	public Gizmo[] getItems();
	public int getItemCount();
	public boolean removeItem(Gizmo item);
	public void setMode(int mode0);
	public int getMode();
	public boolean isFlagSet(int flag);
	public boolean hasFlag(int flag);
	public ProjectionView getTileAt(int idx);
	public ProjectionView[] getTiles();
	public void selectTile(int projType);
	public boolean hasTile(int projType);
	public ProjectionView getTile();
	public void setTitle(java.lang.String title);
	public java.lang.String getTitle();
	public void setIcon(java.awt.Image icon);
	public java.awt.Image getIcon();
	public void setLabel(java.lang.String label);
	public java.lang.String getLabel();
	public void setBackgroundImage(java.awt.Image bgImage);
	public java.awt.Image getBackgroundImage();
	public void setHighlightColor(java.awt.Color color);
	public java.awt.Color getHighlightColor();
	public void setShadowColor(java.awt.Color color);
	public java.awt.Color getShadowColor();
	/**
	 * The array is given per position; whether it is copied or kept is up to the implementation.
	 */
	public void setCoefficients(int pos, double[] cos);
	public double[] getCoefficients(int pos);
	public void setLevel(int level0);
	public int getLevel();
	public double getSpeed();
	public double getAngle();
	public void setAutoScroll(boolean doScroll);
	public boolean isAutoScroll();
	public void setTarget(PdVector target);
	public PdVector getTarget();
	public void setZoom(double factor);
	public double getZoom();
	public void setBorderColor(java.awt.Color color);
	public java.awt.Color getBorderColor();
	public void setLooping(boolean shouldLoop);
	public boolean isLooping();
	public void setPaused(boolean isPaused0);
	public boolean isPaused();
	public void setLocked(boolean isLocked0);
	public boolean isLocked();
	public void setHidden(boolean isHidden0);
	public boolean isHidden();
	public void setSelected(boolean isSelected0);
	public boolean isSelected();
	public void setDirty(boolean isDirty0);
	public boolean isDirty();
	public void setMuted(boolean isMuted0);
	public boolean isMuted();
	public void setSolid(boolean isSolid0);
	public boolean isSolid();
	public void setActive(boolean isActive0);
	public boolean isActive();
	public void setRepeating(boolean flag);
	public boolean isRepeating();
	public void setReversed(boolean flag);
	public boolean isReversed();
	public void setDraggable(boolean flag);
	public boolean isDraggable();
	public void setSticky(boolean flag);
	public boolean isSticky();
	public void setVerbose(boolean flag);
	public boolean isVerbose();
	public void setSmooth(boolean flag);
	public boolean isSmooth();
	public void setDebug(boolean flag);
	public boolean isDebug();
	public boolean isReady();
	public void setFilled(boolean isFilled0);
	public boolean isFilled();
	public void setClipped(boolean isClipped0);
	public boolean isClipped();
	public void setWrapping(boolean doWrap);
	public boolean isWrapping();
	public void setAnimated(boolean isAlive);
	public boolean isAnimated();
	public void setTransparent(boolean isTrans);
	public boolean isTransparent();
	public void setResizable(boolean flag);
	public boolean isResizable();
	public void setAntialiased(boolean doAA);
	public boolean isAntialiased();
	public void setCentered(boolean flag);
	public boolean isCentered();
	public void setPriority(int value);
	public int getPriority();
	public void setOpacity(int opacity);
	public int getOpacity();
	/**
	 * The flag tells whether the time is an absolute value or an amount relative to now.
	 */
	public void setDeadline(long time, boolean isAbs);
	public boolean hasPassed(long amt);
	public int getCount();
	public void setCount(int count);
	public void addListener(GraphEventListener listener);
	public void addCallback(ItemStateListener listener);
	/**
	 * Removal takes an Axes3D, not the ItemStateListener type that addCallback accepts, so a
	 * callback added there cannot be passed back here unless the object is both.
	 */
	public void removeCallback(Axes3D listener);
	public void setIndex(int index);
	public int getIndex();
	public void setConnected(boolean connected);
	public boolean isConnected();
	public void setBusy(boolean busy);
	public boolean isBusy();
	public void attachAt(int pos, DataSource child);
	public Matrix getChild(int pos);
	public boolean isComplete();
	public void flush();
	/**
	 * The three checks let callers ask before changing the board; a false answer is meant to stop
	 * the change.
	 */
	public boolean canPlace(DataSource piece);
	public boolean canRemove(DataSource piece);
	public boolean canMove(DataSource piece);
	public java.awt.Canvas getCanvas();
	public void setRedrawing(boolean doRedraw);
	public void setEchoing(boolean length);
	public boolean isEchoing();
	public void setBlocking(boolean isBlocking0);
	public boolean matches(java.lang.Object obj);
	public void setName(java.lang.String name);
	public java.lang.String getName();
	public void setDescription( java.lang.String description);
	public java.lang.String getDescription();	
}
