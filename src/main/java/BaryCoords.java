/**
 * Barycentric coordinates with an optional element index
 */

public class BaryCoords extends AttributedVector implements Cloneable
  {
  // constants
  public static final BaryCoords CENTROID =
      new BaryCoords(1.0/3.0, 1.0/3.0, 1.0/3.0 );

  /**
   * Per-vertex weights; computeBarycentric writes exactly three entries, so the array must hold at
   * least three.
   */
  public double[] m_data;
  /**
   * -1 means no element is associated; copyFrom carries the index over and clone keeps it.
   */
  public int m_elementInd = -1; // index of the associated element

  /**
   * Scratch edge and dual vectors shared by every call of computeBarycentric; they are rebuilt
   * only when missing or when their dimension differs from the input points.
   */
  public static PdVector[] gradients = null;
	public static PdVector[] dualGradients = null;
	static {
		BaryCoords vertLns[] = {
			new BaryCoords( 1.0, 0.0, 0.0 ),
			new BaryCoords( 0.0, 1.0, 0.0 ),
			new BaryCoords( 0.0, 0.0, 1.0 )
			};
  	BaryCoords m = CENTROID;
  	}

  /**
   * Compute barycentric coordinates of v relative to the triangle verts
   */
	public static void computeBarycentric( BaryCoords bary, PdVector v,
		PdVector [] verts ) {
    int j, k, sz;
		double totW, dp;
    // Mismatched dimensions return early and leave bary unchanged.
    if ( ( sz = v.size() ) != verts[ 0 ].size() )
      return;
    if ( gradients == null || gradients.length != 3 || gradients[ 0 ].size() != sz )
      gradients = PdVector.resizeArray( null, 3, sz );
    if ( dualGradients == null || dualGradients.length != 3 || dualGradients[ 0 ].size() != sz )
      dualGradients = PdVector.resizeArray( null, 3, sz );
    // gradients[j] is the edge opposite vertex j, running from verts[j+1] to verts[j+2].
    for ( j = 0; j < 3; ++j )
      gradients[ j ].setDifference( verts[ ( j + 2 )%3 ], verts[ ( j + 1 )%3 ] );
    // k trails j by one (2, 0, 1), so dualGradients[j] is edge k with its part along edge j
    // removed, giving a direction across edge j; a zero-length edge makes dp zero and the division
    // yields NaN.
    for ( j = 0, k = 2; j < 3; ++j ) {
      dp = gradients[ j ].squaredNorm();
      double t = PdVector.dotProduct( gradients[ j ], gradients[ k ] );
      dualGradients[ j ].setLinearCombination( 1.0, gradients[ k ], -t/dp,
			  gradients[ j ] );
      if ( ++k == 3 ) k = 0;
      }
    // Each weight is the area of the sub-triangle facing vertex k, signed by which side of edge k
    // the point lies on; for the centroid of (0,0,0), (1,0,0), (0,1,0) the three dot products are
    // -1/6, -1/3 and -1/3, so inside points get weights of one common sign.
    for ( k = 0, totW = 0.0; k < 3; ++k ){
      bary.m_data[ k ] = PdVector.triangleArea( v, verts[ ( k + 1 )%3 ],
				  verts[ ( k + 2 )%3 ] );
      gradients[ 0 ].setDifference( v, verts[ ( k + 1 )%3 ] );
      if ( PdVector.dotProduct( dualGradients[ k ], gradients[ 0 ] ) < 0.0 )
        bary.m_data[ k ] = -bary.m_data[ k ];
      totW += bary.m_data[ k ];
      }
    // Dividing by the signed total restores positive weights for inside points and makes them sum
    // to one; a total of zero gives infinite or NaN entries.
    for ( k = 0; k < 3; ++k )
      bary.m_data[ k ] /= totW;
    }

  /**
   * Normalize this and return true if no element is below -tolerance.
   */
	public boolean isInsideWithin( double tolerance ) {
		if ( m_data == null )
      return false;
    // Normalizes in place, so the coordinates change even when the test fails.
    normalize();
    for ( int i = 0 ; i < m_data.length; ++i ) {
      // With tolerance 0.01, (1.005, -0.005, 0) passes while (1.02, -0.02, 0) fails.
      if ( m_data[ i ] < -tolerance )
        return false;
      }
    return true;
    }

  /**
   * return TRUE if all elements of this are nonnegative.
   */
	public boolean isInside() {
		return isInsideWithin( 0.0 );
		}

  /**
   * Zero tiny elements and scale the rest so that they sum to one
   */
	public void normalize() {
    if ( m_data == null )
      return;
    double sum = 0.0;
    for ( int i = 0; i < m_data.length; ++i ) {
      // Entries within 1e-10 of zero are snapped to exactly zero and left out of the sum.
      if ( Math.abs( m_data[ i ] ) < 1e-10 )
        m_data[ i ] = 0.0;
      else
        sum += m_data[ i ];
      }
    // A sum already within 1e-10 of one is left as is, so repeated calls do not drift.
    if ( Math.abs( sum - 1.0 ) < 1e-10 )
      return;
    // Only nonzero entries are divided, e.g. (2, 2, 0) becomes (0.5, 0.5, 0); an all-zero vector
    // stays zero.
    for ( int i = 0; i < m_data.length; ++i ) {
      if ( m_data[ i ] != 0.0 )
      m_data[ i ] /= sum;
      }
    }

  /**
  * Re-dimension vector
  * @param sz new dimemsion
  */
  public int resize( int sz ) {
    if ( m_data == null || m_data.length != sz )
      m_data = ArrayUtils.resize( m_data, sz );
    return sz;
    }

  /**
  * Get vector dimension
  */
	public int size() {
    return ( m_data == null )? 0 : m_data.length;
    }
  /**
   * Copy data from another vector
   */
	public void copyFrom( BaryCoords vec ) {
    if ( this == vec || vec == null )
      return;
    // copyInfo clones the source's VectorInfo, so the two vectors do not share attributes.
    super.copyInfo( vec );
    m_elementInd = vec.m_elementInd;
    if ( vec.m_data == null ) {
      m_data = null;
      return;
      }
    // The array is reallocated only on a length mismatch; otherwise it is overwritten in place.
    if ( m_data == null || m_data.length != vec.size() )
      resize( vec.size() );
      System.arraycopy( vec.m_data, 0, m_data, 0, m_data.length );
    }

  /**
   * Create copy of this vector
   */
	public Object clone() throws CloneNotSupportedException {
    BaryCoords sup = null;
    Object obj = null;
    // The superclass clone already duplicates info; the data array is then duplicated so the copy
    // does not share it.
    sup = (BaryCoords) super.clone();
    if ( sup == null )
      return null;
    if ( m_data != null )
      sup.m_data = (double[]) m_data.clone();
    return sup;
    }

	public void setElementIndex( int ind ) {
		m_elementInd = ind;
		}

  /**
   * Get one value of vector
   *
   * @param i index to retrieve
   * @return 0.0 if invalid index
   */
	public double getValue( int i ) {
    // Negative indices, indices past the end and a null array all give 0.0.
    if ( i >= 0 && m_data != null && m_data.length > i )
      return m_data[ i ];
    return 0.0;
    }

  /**
   * Write vector data to a string
   */
  public String toString() {
    int i, sz;
    StringBuffer s = new StringBuffer( super.toString() );

    s.append( "\t ******* PdBary *********\n" );
    s.append("\t size\t = " + String.valueOf( sz = size() ) + "\n" );
    if ( sz > 0 ) {
      s.append("\t m_data = (" + String.valueOf( m_data[ 0 ] ) );
      for ( i = 1; i < sz; ++i ) {
			  s.append( ", " + String.valueOf( m_data[ i ] ) );
		    }
      s.append( ")\n" );
      }
    else if ( m_data != null )
      s.append( "\t m_data = {}\n" );
    else
      s.append( "\t m_data = null\n" );
    s.append( "\t m_elementInd = " + String.valueOf( m_elementInd ) + "\n" );
    return s.toString();
  	}

  public BaryCoords( double x, double y, double z )	{
    // Allocates three entries, initially (1, 0, 0), which are then overwritten.
    this( 3 );
    this.m_data[ 0 ] = x;
    this.m_data[ 1 ] = y;
    this.m_data[ 2 ] = z;
  	}

  public BaryCoords( int sz ) {
  	// Starts at the first vertex, e.g. size 3 gives (1, 0, 0); size 0 gives an empty array.
  	m_data = new double[ sz ];
  	if ( sz > 0 )
  	  m_data[ 0 ] = 1.0;
  	}

  }
