/*
 * Node of a named tree holding string attributes, text and attached objects, linked through
 * first-child, last-child and next-sibling references with a parent back link. Children are
 * appended at the tail through lastChild, and lookups walk the sibling chain from firstChild. Text
 * starts as a plain string and moves to a StringBuffer once it reaches 100 characters; getText
 * folds the buffer back into the string.
 */
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maintains the state of a freeform tree node during creation.
 */
public class TreeNode2
    implements Serializable
{

    public String name;
    public Hashtable attributes;
    public String text;
    public String lastText;
    public StringBuffer textBuffer;
    public Vector userObjects;

    public TreeNode2 parent;
    public TreeNode2 nextSibling;
    public TreeNode2 firstChild, lastChild;

    public boolean active;
    public boolean locked;

    /**
     * Gets an attribute value.
     */
    public String getAttribute(String name) {
	if (name == null || attributes == null)
	    return null;
	return (String)attributes.get(name);
    }


    public void setAttribute(String atr, String value) {
	// Null names or values are ignored, and the table is created only on the first accepted
	// attribute, so a node without attributes keeps it null.
	if ( atr == null || value == null)
	    return;

	if ( attributes == null) 
	    attributes = new Hashtable();
	attributes.put(atr, value);
    }


    public void appendText(String text) {
	if (text == null)
	    return;

	// Short text is concatenated as a string; once the existing text is 100 characters or more,
	// the next piece moves everything into the buffer. For example, 99 characters plus 5 give a
	// 104-character string, and the following append switches to the buffer with text set to null.
	if (textBuffer == null) {
	    if (this.text == null)
		this.text = text;
	    else if (this.text.length() < 100)
		this.text = this.text.concat(text);
	    else {
		textBuffer = new StringBuffer(this.text + text);
		this.text = null;
	    }
	} else
	    textBuffer.append(text);

	// The last piece is kept so endsWithChar can test it without building the whole text.
	lastText = text;
    }


    public void setText(String text) {
	// Any buffered text is dropped so the new value replaces it completely.
	if (textBuffer != null)
	    textBuffer = null;
	this.text = text;
	lastText = text;
    }


    public String getText() {
	// The buffer is turned into the string once and discarded; since that text is long, the next
	// append creates a new buffer.
	if (textBuffer != null) {
	    text = textBuffer.toString();
	    textBuffer = null;
	}
	return text;
    }


    public boolean hasText() {
	return (text != null || textBuffer != null);
    }


    public boolean endsWithChar(char c) {
	// Only the last appended piece is checked.
	if ( lastText == null || lastText.length() == 0)
	    return false;

	return (lastText.charAt(lastText.length() - 1) == c);
    }


    public void setNextSibling(TreeNode2 nextSibling) {
	if (nextSibling == null) {
	    this.nextSibling = null;
	    return;
	}
	this.nextSibling = nextSibling;
	// The new sibling takes this node's parent.
	nextSibling.setParent(this.parent);
    }


    public void setParent(TreeNode2 parent) {
	this.parent = parent;
    }

    public TreeNode2 getParent() { return parent; }


    public void setActive(boolean flag) {
	active = flag;
    }


    public boolean isActive() {
	return active;
    }


    public String getName() {
	return name;
    }


    public TreeNode2 getFirstChild() {
	return firstChild;
    }


    /**
     * Add and return a new child node.
     */
    public TreeNode2 addChild(TreeNode2 child)
    {
	if (child == null)
	    return null;

	child.setParent(this);
	// lastChild makes appending constant time, and the first child sets both ends.
	if (firstChild == null) {
	    firstChild = child;
	    lastChild = child;
	} else {
	    lastChild.nextSibling = child;
	    lastChild = child;
	}
	return child;
    }

    /**
     * Find specified descendant
     */
    public TreeNode2 findDescendant(String name) {
	TreeNode2 test;
	// Direct children are checked before any recursion, then each child's subtree is searched in
	// order. A grandchild under the first child therefore wins over a grandchild under a later
	// one, and a null name never matches.
	for ( test = firstChild; test != null; test = test.nextSibling)
	    if (test.name != null && test.name.equals(name))
		return test;
	for ( test = firstChild; test != null; test = test.nextSibling) {
	    TreeNode2 desc = test.findDescendant(name); 
	    if (desc != null)
		return desc;
	}
	return null;
    }
    
    /**
     * Find specified child
     */
    public boolean  hasChild(String name) {
	TreeNode2 test;
	for ( test = firstChild; test != null; test = test.nextSibling)
	    if (test.name != null && test.name.equals(name))
		return true;
	return false;
    }
    
    public TreeNode2[] getChildrenNamed(String name) {
	TreeNode2 who = null;
	Vector v = null;
	for (who = firstChild; who != null; who = who.nextSibling) {
	    // A child with a null name is skipped, as in findDescendant and hasChild.
	    if (who.name != null && who.name.equals(name)) {
		if ( v == null)
		    v = new Vector();
		v.addElement(who);
	    }
	}
	// Returns null, not an empty array, when no child matches.
	if (v != null) {
	    TreeNode2 [] nds = new TreeNode2[v.size()];
	    v.copyInto(nds);
	    return nds;
	}
	return null;
    }
    

    public void addUserObject(Object o) {
	if (userObjects == null)
	    userObjects = new Vector();
	userObjects.addElement(o);
    }

    public void setLocked(boolean flag) {
	locked = flag;
    }

    public boolean isLocked() {
	return locked;
    }


    public TreeNode2(String name)
    {
	this.name = name;
	// New nodes start active and unlocked.
	active = true;
	locked = false;
    }

}
