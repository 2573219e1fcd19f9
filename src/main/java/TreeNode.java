/**
 * Contract for a named node that can be told an object changed.
 */
public interface TreeNode {
    public boolean notifyChanged(Object target);

    public String getName();

}
