/**
 * Callback interface told of DataSource pieces being added, removed, moved or changed, and of a
 * BoardView attaching or detaching.
 */
public interface BoardListener {
	public void onPieceAdded(DataSource source);
	public void onPieceRemoved(DataSource source);
	public void onPieceMoved(DataSource source);
	public void onPieceChanged(DataSource source, int command, boolean flag);
	public void onBoardAttached(BoardView view);
	public void onBoardDetached(BoardView view);
}
