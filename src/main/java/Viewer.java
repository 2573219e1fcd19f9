/*
 * Key-listening viewer contract covering status text, the selected board view, refresh, geometry
 * input, a pick test and board-view child bookkeeping.
 */
import java.awt.event.KeyListener;

public interface Viewer extends KeyListener {
    public String getStatusText();

    public BoardView getSelected();

    public void refresh();

    public void setGeometry(DataSource theGeometry);

    public boolean isPicked(int which);

    public boolean containsChild(BoardView child);

    public boolean removeChild(BoardView child);

    public boolean hasChild(BoardView child);

}
