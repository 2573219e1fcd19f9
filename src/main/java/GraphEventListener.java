/**
 * Callback contract for graph interaction, notified when an item is moved, resized or clicked, and
 * when a drag or a press starts or ends.
 */
public interface GraphEventListener
{

  public void itemMoved(DataSource item, int dimension, PdVector point);
  public void itemResized(DataSource item, int dimension, PdVector point);

  public void dragStarted(InteractionState state);
  public void dragEnded(InteractionState state);

  public void pressed(InteractionState state);
  public void released(InteractionState state);

  public void itemClicked(DataSource item);
};
