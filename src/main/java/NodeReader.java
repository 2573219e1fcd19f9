/*
 * Static lookups that read text values from a TreeNode2 tree by element name and convert them to
 * numbers. getValue and findNode first test the node itself and then fall back to
 * TreeNode2.findDescendant. getInt and getDouble build on getValue and turn a missing, empty or
 * unparsable value into 0. The root field and the empty handleStart and handleEnd methods hold no
 * logic.
 */
import java.io.Serializable;

public class NodeReader implements Serializable {

    public TreeNode2 root;

    public static int getInt(TreeNode2 nd, String child)
    {
	// A missing node, a missing child and a bad number all yield 0, so a stored 0 cannot be told
	// apart from a failure.
	String valString = getValue(nd, child);
	if (StringUtil.isEmpty(valString))
	    return 0;

	try {
	    return Integer.parseInt(valString);
	} catch (NumberFormatException e) {return 0;}
    }

    public static double getDouble(TreeNode2 nd, String child)
    {
	String valString = getValue(nd, child);
	if (StringUtil.isEmpty(valString))
	    return 0;

	try {
	    return (new Double(valString)).doubleValue();
	} catch (NumberFormatException e) {return 0;}
    }


    public static String getValue(TreeNode2 nd, String child)
    {

	// A null node, or no match anywhere below it, gives null; a match on the node itself returns
	// its own text before any descendant is searched.
	if ( nd == null)
	    return null;

	String name = nd.getName();

	if (name != null && name.equals(child))
	    return nd.getText();

	TreeNode2 c = nd.findDescendant(child);
	if (c == null)
	    return null;

	return c.getText();
    }

    public static TreeNode2[]  getChildren(TreeNode2 nd, String child)
    {

	if ( nd == null)
	    return null;

	// Only direct children are considered, and null is returned rather than an empty array.
	TreeNode2 c[] = nd.getChildrenNamed(child);
	if (c == null)
	    return null;

	return c;
    }


    public static TreeNode2 findNode(TreeNode2 nd, String name)
    {

	if ( nd == null)
	    return null;


	String nodeName = nd.getName();

	if (nodeName != null && nodeName.equals(name))
	    return nd;

	TreeNode2 c = nd.findDescendant(name);
	if (c == null)
	    return null;

	return c;
    }

    public void setRoot(TreeNode2 a) { root = a; }

    public TreeNode2 getRoot() { return root; }

    public NodeReader() { root = null; }

    public void handleStart(String name) {}
    public void handleEnd(String name) {}

}
