/*
 * Holds the mutable state of one pointer interaction: the item involved, several dim-sized
 * vectors, barycentric coordinates, start coordinates, an index and a screen location. The vector
 * and shape setters call copyFrom on the instances the constructor allocates instead of replacing
 * the fields, and setLocation updates the existing Point, so those fields must stay non-null.
 */
import java.awt.Point;

public  final class InteractionState

{

    public void setVectorC(PdVector a) { vectorC.copyFrom(a); }
    public void setVectorD(PdVector a) { vectorD.copyFrom(a); }
    

  public DataSource item;
  public PdVector valueA;
  public double startY;
  public double startX;
  public PdVector vectorB;
  public BaryCoords shape;
  public int index;
  public PdVector vectorC;
  public PdVector vectorD;
  public Point location;

  /**
   * Empty hook; setIndex does not call it.
   */
  public void onIndexChanged(int value) { }
 
  public void setIndex(int value) { 
    index = value;
  }
  public int getIndex() { return index;}

  public void setShape(BaryCoords a) { shape.copyFrom(a); }

  public void setVectorB(PdVector a) { vectorB.copyFrom(a); }
  public void setStartY(double a ) { startY= a;}
  public double getStartY() {return startY; }
  public void setStartX(double a ) { startX= a;}
  public double getStartX() {return startX; }
  public void onShapeChanged(int value) {  }
  public void setValue(PdVector a) { 
    valueA.copyFrom(a); 
  }
  public PdVector getValue() { 
    return valueA; 
  }

  public void setLocation(Point a) { location.setLocation(a); }
  public void setItem(DataSource a) { item= a; }
  public DataSource getItem() { return item; }
  public void onEvent(BoardView view) { }
  public InteractionState(int dim) { vectorC = new PdVector(dim);
  vectorD = new PdVector(dim);
  
  item = null;
  location = new Point();
  valueA = new PdVector(dim);
 startX = 0;
 shape = new BaryCoords(dim);
 vectorB = new PdVector(dim);
 // index stays -1 and item stays null until their setters are called.
 index = -1;

  }
}
