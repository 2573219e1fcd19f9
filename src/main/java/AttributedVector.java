import java.io.Serializable;

/**
 * Base class for vectors carrying optional name, detail, URL and flag attributes
 */
public abstract class AttributedVector implements Serializable  {

  public VectorInfo info; // information holding vector for attributes

  /**
   * Copy information fields from another vector
   */
  public void copyInfo( AttributedVector vec ) {
    // A null source leaves the info unchanged, while a source without info clears it.
    if ( vec == null )
      return;
    if ( vec.info == null )
      info = null;
    else
      info = (VectorInfo) vec.info.clone();
    }

	public static AttributedVector[] cloneArray( AttributedVector[] vecs )
	throws CloneNotSupportedException {
    if ( vecs == null )
      return null;
    // The shallow array copy is refined by cloning every non-null element.
    AttributedVector[] newArray = (AttributedVector[]) vecs.clone();
    for ( int i = 0; i < vecs.length; ++i )
      if ( vecs[ i ] != null )
        newArray[ i ] = (AttributedVector) vecs[ i ].clone();
    return newArray;
    }

	public static AttributedVector[][] cloneMatrix( AttributedVector[][] mat )
    throws CloneNotSupportedException {
    if ( mat == null )
      return null;
    AttributedVector[][] newMat = (AttributedVector[][]) mat.clone();
    for ( int i = 0; i < mat.length; ++i )
      if ( mat[ i ] != null )
        newMat[ i ] = cloneArray( mat[ i ] );
    return newMat;
    }


  /**
   * Query status bit
   *
   * @param i bit number
   */
  public boolean hasFlag( int i ) {
    if ( info == null )
      return false;
    else
      return ( info.flags&( 1L<<i ) ) != 0;
    }

  /**
   * Clear status bit
   *
   * @param i bit number
   */
  public void clearFlag( int i ) {
    // Bits at 64 or above are ignored, since flags is a long.
    if ( i >= 8*8 || info == null )
      return;
    info.flags &= ~( 1L<<i );
    }

  /**
   * Set status bit
   *
   * @param i bit number
   */
  public void setFlag( int i ) {
    if ( i >= 8*8 )
      return;
    // Info is created lazily, only when an attribute is first set.
    if ( info == null )
      info = new VectorInfo( this );
    info.flags |= ( 1l<<i );
    }

  /**
   * Get flags for this
   *
   * @return flags
   */
  public long getFlags(){
    return ( info == null )? 0 : info.flags;
    }

  /**
   * Set URL of this vector
   *
	 * @param url
   */
  public void setUrl( String url ) {
    if ( info == null )
      info = new VectorInfo( this );
    info.url = url;
    }

  /**
   * Get URL of this vector
   *
   * @return url, or null if not set
   */
  public String getUrl() {
    return ( info == null )? null : info.url;
    }

  /**
   * Set Name of this vectot
   *
	 * @param name text
   */
  public void setName( String name ){
    if ( info == null )
      info = new VectorInfo( this );
    info.name = name;
  }

  /**
   * Get name of this vector
   *
   * @return name
   */
  public String getName(){
    return ( info == null )? null : info.name;
  }

  /**
   * Set detail of this vector
   *
	 * @param detail text
   */
  public void setDetail( String detail ) {
    if ( info == null )
      info = new VectorInfo( this );
    info.detail = detail;
    	}

  /**
   * Get detail of this vector
   *
   * @return detail
   */
  public String getDetail() {
    return ( info == null )? null : info.detail;
    }

  /**
   * Write vector data to a string
   */
  public String toString() {
    StringBuffer s = new StringBuffer( "" );
    s.append( "\t" + super.toString() );
    s.append( "\n" );
    s.append( "\t ******* P_Vector ***********\n" );
    s.append( "\t Name Info: " );
    if ( getName() != null )
      s.append( "Name = " + getName() + "; " );
    if ( getDetail() != null )
      s.append( "Detail = " + getDetail() + "; " );
    if ( getUrl() != null )
      s.append( "URL = " + getUrl() );
    s.append( "\n\t Attr = (" + String.valueOf( getFlags() ) + ")\n" );
    return s.toString();
    }

  /**
   * Create copy of this vector
   */
  public Object clone() throws CloneNotSupportedException{
		// A failing super.clone leaves sup null, so this returns null rather than throwing.
		AttributedVector sup = null;
    try {
      sup = (AttributedVector) super.clone();
    }
    catch ( CloneNotSupportedException e ) { }
    if ( sup == null )
      return null;
    if ( info != null )
      sup.info = (VectorInfo) info.clone();
    return sup;
    }

  }
