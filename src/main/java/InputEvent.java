/*
 * Holds one input event's state: a projection view taken from the board view's tile, a transform
 * vector sized by the given dimension, and an origin point. getBounds reads the view's offset.
 */
import java.awt.Point;
import java.io.Serializable;

public final class InputEvent implements Serializable {
    public ProjectionView geometry;
    public PdVector transform;
    public Point origin = new Point();

    public PdVector getBounds() {
        return geometry.getViewOffset();
    }

    public void setGeometry(ProjectionView geometry) {
        this.geometry = geometry;
    }

    public void concatenate(PdVector modified) {
        transform.copyFrom(modified);
    }

    /**
     * setLocation copies the coordinates, so the event keeps its own Point.
     */
    public void setOrigin(Point origin) {
        this.origin.setLocation(origin);
    }

    public InputEvent(BoardView initial, int dimension) {
        geometry = initial.getTile();
        transform = new PdVector(dimension);
    }

}
