/**
 * A view registered on a NamedObject with addView and refreshed by refreshViews.
 */
public interface ViewComponent extends TreeNode {
	public void setParent(TreeNode parent);

	public boolean isShowing();

	public void setUpdatePending(boolean pending);
}
