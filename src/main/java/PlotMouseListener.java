/*
 * Marker interface that joins the AWT mouse button and mouse motion listener callbacks into one
 * type.
 */
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public interface PlotMouseListener extends MouseListener, MouseMotionListener {
}
