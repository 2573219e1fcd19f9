/**
 * Callback contract notified when an item is selected, hovered or released.
 */
public interface ItemStateListener {

  public void itemSelected(DataSource a);    
  public void itemHovered(DataSource a);  
  public void itemReleased(DataSource a);    

};
