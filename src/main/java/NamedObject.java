import java.io.Serializable;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A tree node with a name, optional tag bits and named views. Children and views are transient, so
 * they are not serialized and are null after deserialization.
 */
public class NamedObject implements TreeNode, Cloneable, Serializable {

	/**
	 * Incremented by every constructor call, including subclass constructors. ensureName uses its
	 * value at the time of the call, not the value at creation.
	 */
	public static int instanceCount = 0;
	public String name;
	public TreeNode parent;
	public transient Vector children;
	public transient Hashtable views;
	public java.util.BitSet tag;

	public static boolean verticesOnly = false;
	public static boolean skipTextureIndices = false;
	public static boolean skipNormalIndices = false;
	public static boolean sampleVertices = false;
	public static boolean skipVertexColors = false;
	public static boolean skipVertexNormals = false;
	public static boolean skipTextureCoords = false;
	public static boolean lowDetail = false;
	public static boolean scaleBounds = true;
	public static boolean scaleFonts = true;

	// Screen sizes and window bounds per screen size; not used further.
	static {
		int screenSizes[][] = new int[][] {
				new int[] { 1600, 1200 },
				new int[] { 1280, 1024 },
				new int[] { 1024, 768 }, new int[] { 800, 600 }, new int[] {
					640, 480 }, new int[] { 320, 240 }, new int[] { 320, 240 } };

		int rightPanelBounds[][] = new int[][] {
				new int[] { 410, 5, 960, 768 },
				new int[] { 375, 5, 640, 512 },
				new int[] { 375, 5, 640, 512 },
				new int[] { 320, 0, 480, 512 },
				new int[] { 250, 0, 390, 480 },
				new int[] { 160, 0, 160, 240 },
				new int[] { 160, 0, 160, 240 } };

		int leftPanelBounds[][] = new int[][] {
				new int[] { 5, 5, 400, 900 },
				new int[] { 5, 5, 370, 730 },
				new int[] { 5, 5, 370, 730 },
				new int[] { 0, 0, 320, 600 },
				new int[] { 0, 0, 250, 480 },
				new int[] { 0, 0, 160, 240 },
				new int[] { 0, 0, 160, 240 } };

		int dialogBounds[][] = new int[][] {
				new int[] { 10, 10, 400, 450 },
				new int[] { 10, 10, 400, 450 },
				new int[] { 10, 10, 400, 450 },
				new int[] { 0, 0, 400, 450 }, new int[] { 0, 0, 400, 450 },
				new int[] { 0, 0, 320, 240 },
				new int[] { 0, 0, 320, 240 } };

		int largeDialogBounds[][] = new int[][] {
				new int[] { 10, 10, 500, 600 },
				new int[] { 10, 10, 500, 550 },
				new int[] { 10, 10, 500, 550 },
				new int[] { 0, 0, 400, 550 }, new int[] { 0, 0, 400, 480 },
				new int[] { 0, 0, 320, 240 },
				new int[] { 0, 0, 320, 240 } };

		int wideDialogBounds[][] = new int[][] {
				new int[] { 10, 10, 500, 450 },
				new int[] { 10, 10, 500, 450 },
				new int[] { 10, 10, 500, 450 },
				new int[] { 0, 0, 500, 450 }, new int[] { 0, 0, 500, 350 },
				new int[] { 0, 0, 320, 240 },
				new int[] { 0, 0, 320, 240 } };

		int shortDialogBounds[][] = new int[][] {
				new int[] { 10, 10, 400, 300 },
				new int[] { 10, 10, 400, 300 },
				new int[] { 10, 10, 400, 300 },
				new int[] { 0, 0, 400, 300 }, new int[] { 0, 0, 400, 300 },
				new int[] { 0, 0, 320, 240 },
				new int[] { 0, 0, 320, 240 } };

		int squareDialogBounds[][] = new int[][] {
				new int[] { 10, 10, 400, 400 },
				new int[] { 10, 10, 400, 400 },
				new int[] { 10, 10, 400, 400 },
				new int[] { 0, 0, 400, 400 }, new int[] { 0, 0, 400, 400 },
				new int[] { 0, 0, 320, 240 },
				new int[] { 0, 0, 320, 240 } };

		int mediumDialogBounds[][] = new int[][] {
				new int[] { 10, 10, 400, 500 },
				new int[] { 10, 10, 400, 500 },
				new int[] { 10, 10, 400, 500 },
				new int[] { 0, 0, 400, 450 }, new int[] { 0, 0, 400, 450 },
				new int[] { 0, 0, 320, 240 },
				new int[] { 0, 0, 320, 240 } };

		int tallDialogBounds[][] = new int[][] {
				new int[] { 10, 10, 400, 600 },
				new int[] { 10, 10, 400, 600 },
				new int[] { 10, 10, 400, 600 },
				new int[] { 0, 0, 400, 550 }, new int[] { 0, 0, 400, 480 },
				new int[] { 0, 0, 320, 240 },
				new int[] { 0, 0, 320, 240 } };
	}

	/** Checks whether this object contains the sepcified view. */
	public boolean hasView(String viewName) {
		if (views == null)
			return false;
		return views.containsKey(viewName);
	}

	/** Adds a view.
	 * @param viewName    Type name of the view that is added. Can be defined
	 *                    by an arbitrary String but it is appreciated to use
	 *                    the class name.
	 * @return            True if adding was successful.
	 */
	public boolean addView(String viewName, ViewComponent view) {
		// The table is created lazily. On the first add it is empty, so no duplicate check is
		// needed.
		if (views == null)
			views = new Hashtable();
		else if (hasView(viewName))
			return false;
		// The view is registered before setParent and notifyChanged, so it is already in the table
		// when it reacts.
		views.put(viewName, view);
		view.setParent(this);
		view.notifyChanged(this);
		if ("Info".equals(viewName)) {

		}
		return true;
	}

	/** Sets Tag bit of this object. */
	public void setTagBit(int tagNr) {
		// 32 is only the initial size; the BitSet grows as needed. A negative tagNr throws
		// IndexOutOfBoundsException.
		if (tag == null)
			tag = new java.util.BitSet(32);
		tag.set(tagNr);
	}

	/** Sets name of this object. */
	public void setName(String objectName) {
		// Null and empty names are ignored, and the current name is kept.
		if (objectName == null)
			return;
		if ("".equals(objectName) )
			return;
		name = objectName;
	}

	/** Returns name of this object. */
	public String getName() {
		return name;
	}

	/** Sets parent of this object. */
	public void setParent(TreeNode parentObj) {
		parent = parentObj;
	}

	/** Checks whether specified node is a child of this object. */
	public boolean hasChild(TreeNode n) {
		if (children == null)
			return false;
		return children.contains(n);
	}

	/** Adds a child to this object. */
	public boolean addChild(TreeNode n) {
		// Rejects null, this object itself and its current parent, which rules out the direct
		// two-node cycles. Deeper cycles are not checked.
		if (n == null)
			return false;
		if (this == n)
			return false;
		if (parent == n)
			return false;
		if (children == null)
			children = new Vector();
		else if (hasChild(n))
			return false;
		// The child's parent is not set here; callers set it with setParent.
		children.addElement(n);
		return true;
	}

	/** Refreshs renderer viewers, that belong to this objects.*/
	public boolean refreshViews(Object skipView) {
		if (views == null) {
			return true;
		}
		// A null skipView is replaced by this, which never equals a view, so every view is
		// refreshed.
		if (skipView == null)
			skipView = this;
		// A skipView that is neither this nor a registered view turns the call into a no-op that
		// returns false.
		if (skipView != this && !views.contains(skipView)) {
			// skipView is not yet registered
			return false;
		}
		Enumeration ve = views.elements();
		while (ve.hasMoreElements()) {
			ViewComponent p = (ViewComponent)ve.nextElement();
			if (p == skipView)
				continue;
			// Hidden views are only flagged as pending instead of being redrawn now.
			if (p.isShowing()) {
				p.notifyChanged(this);
			} else {
				p.setUpdatePending(true);
			}
		}
		return true;
	}

	/** Notifies this object that it needs refresh. Refreshes its views.
	 *  The object notification is propagated as well to its parents and
	 *  children.
	 */
	public boolean notifyChanged(Object skipView) {
		// Views are refreshed only when skipView is this or one of its own views. With null, the
		// refresh is skipped but propagation still runs. Any other object returns false without
		// propagating.
		if (skipView != this && (skipView == null || views == null || !views.contains(skipView))) {
			if (skipView != null)
				return false;
		} else {
			refreshViews(skipView);
		}
		if (children != null) {
			Enumeration e = children.elements();
			while (e.hasMoreElements()) {
				TreeNode n = (TreeNode)e.nextElement();
				// Each child gets this object as skipView. A NamedObject child does not hold its
				// parent as a view, so it returns false without refreshing or passing the call on.
				n.notifyChanged(this);
			}
		}
		// The parent gets this object as skipView, so a NamedObject parent stops at once. That
		// prevents the call from bouncing between parent and child. The result is the parent's
		// return value.
		if (parent != null)
			return parent.notifyChanged(this);
		else
			return true;
	}

	/** Returns number of created instances of this class ant its subclasses. */
	public static int getInstanceCount() {
		return instanceCount;
	}

	/**
	 * Overridden from Object: Gets copy of this object without parent, children and views.
	 */
	public Object clone() throws CloneNotSupportedException {
		NamedObject m_newObject = null;
		try {
			// This is a shallow copy, so the name String is shared. On failure null is returned
			// instead of an exception.
			m_newObject = (NamedObject)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
		if (tag != null)
			m_newObject.tag = (java.util.BitSet)tag.clone();
		// The copy is detached from any tree and has no views.
		m_newObject.parent = null;
		m_newObject.children = null;
		m_newObject.views = null;
		return m_newObject;
	}

	/** Debug Routine.*/
	public String toString() {
		StringBuffer buf = new StringBuffer("");
		buf.append("PsObject.toString(): "+super.toString()+"\n");
		buf.append("\t ******* jv.object.PsObject *************\n");
		buf.append("\t Name = "+name+",  Version = "+AppConfig.getVersion()+" by "+AppConfig.getAuthors()+"\n" );
		buf.append("\t m_tag = "+tag+"\n");
		return buf.toString();
	}

	/** Ensure the this object has a unique name. */
	public void ensureName() {
		// The name is built from the global counter, for example "Object_5" after five
		// constructions. Two objects named with no construction in between get the same name.
		if (name == null || name.length() == 0)
			name = "Object_" + instanceCount;
	}

	/** Creates a NamedObject instance.*/
	public NamedObject() {
		instanceCount++;
		name = "";
		tag = null;
		parent = null;
		children = null;
		views = null;
	}
}
