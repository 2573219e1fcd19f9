import java.io.Serializable;

/**
 * Basic matrix class of doubles with rows x cols dimensions.
 */

public class Matrix implements Serializable {
	public int size = 0;
	public int rows = 0;
	public int cols = 0;
	public double[][] data;

	/**
	 * Write matrix data to a string
	 */
	public String formatData() {
		StringBuffer s = new StringBuffer("");
		if (rows > 0) {
			for (int i = 0; i < rows; ++i) {
				// Each row is prefixed with its index padded to width 4; an empty row prints "{}"
				// and a row whose array is null prints "null".
				s.append(new StringBuffer().append("\t [").append(StringUtil.padNumber(i, 4)).append("] = ").toString());
				if (cols > 0) {
					s.append(new StringBuffer().append("{ ").append(String.valueOf(data[i][0])).toString());
					for (int j = 1; j < cols; ++j)
					s.append(new StringBuffer().append(", ").append(String.valueOf(data[i][j])).toString());
					s.append("}\n");
				}
				else if (data[i] != null)
					s.append("{}\n");
				else
					s.append("null\n");
			}
		}
		else if (data != null)
			s.append("\t m_data = {}\n");
		else
			s.append("\t m_data = null\n");
		return s.toString();
	}
	/**
	 * Write matrix to a string
	 */
	public String toString() {
		StringBuffer s = new StringBuffer("");
		s.append("PdMatrix\n");
		s.append(new StringBuffer().append("\t m_iSize = ").append(rows).append(", m_jSize = ").append(cols).append(", m_size  = ").append(size).append("\n").toString());
		s.append(formatData());
		return s.toString();
	}

  /**
   * Set the upper-left 3x3 block to the inverse of that of v and
   * column 3 to minus this inverse times column 3 of v.
   */
	public boolean negMultiplyColumn( Matrix v ) {
		int dim = 3;
		// Fails when either matrix is smaller than 3 or the block is singular; in the singular
		// case this matrix has already been set to identity.
		if ( !invertSubmatrix( v, 3 ) )
			return false;
		// Uses the inverse just written into rows 0..2, so the inversion must come first; this
		// needs at least 4 columns in both matrices.
		for ( int i = 0; i < dim; ++i ) {
			data[ i ][ dim ] = 0.0;
			for ( int j = 0; j < dim; ++j )
				data[ i ][ dim ] -= data[ i ][ j ] * v.data[ j ][ dim ];
			}
		return true;
		}

  /**
   * Invert the upper-left n x n submatrix of r into this
   */
	public boolean invertSubmatrix( Matrix r, int n ) {
    int j, k;
    // Both matrices must hold at least n rows and columns; otherwise nothing is changed.
    if ( size < n || r.size < n )
      return false;
    // The block is inverted in a separate n x n matrix, so r may be this same matrix.
    Matrix tmp = new Matrix( n );
    for ( j = 0; j < n; ++j ) {
      for ( k = 0; k < n; ++k )
        tmp.data[ j ][ k ] = r.data[ j ][ k ];
      }
    if ( !tmp.invert() ) {
      // On a singular block the whole matrix becomes identity, not only the block.
      setIdentity();
      return false;
    }
    else {
      // Taking the rest of r first and then overwriting the block keeps the elements outside the
      // block equal to those of r.
      if ( n < size ) copyFrom( r );
      for ( j = 0; j < n; ++j ) {
        for ( k = 0; k < n; ++k )
          data[ j ][ k ] = tmp.data[ j ][ k ];
      }
    }
    return true;
  }

	/**
	 * Initialize this matrix as inverse of a
	*/
	public boolean invertFrom( Matrix a ) {
    int i, j;
		double det;
    if ( size != a.size )
      return false;
    // Only sizes 1 to 4 have a closed or unrolled form; other sizes return false and leave this
    // unchanged.
    if ( size < 1 || size > 4 ) return false;
    det = a.determinant();
    // A determinant below 1e-10 in magnitude is treated as singular, for example a 2x2 with rows
    // (1,2),(2,4.00000000001).
    if ( Math.abs( det ) < 1e-10 ) {
      setIdentity();
      return false;
      }
    // Sizes 1 to 3 use the adjugate divided by the determinant, so a must not be this matrix or
    // later entries would read overwritten ones.
    switch ( size ) {
	    case 1:
				data[ 0 ][ 0 ] = 1.0/det;
				break;
			case 2:
				data[ 0 ][ 0 ] =  a.data[ 1 ][ 1 ] / det;
				data[ 0 ][ 1 ] = -a.data[ 0 ][ 1 ] / det;
				data[ 1 ][ 0 ] = -a.data[ 1 ][ 0 ] / det;
				data[ 1 ][ 1 ] =  a.data[ 0 ][ 0 ] / det;
				break;
			case 3:
				data[ 0 ][ 0 ] = ( a.data[ 1 ][ 1 ] * a.data[ 2 ][ 2 ] - a.data[ 2 ][ 1 ] * a.data[ 1 ][ 2 ] )/det;
				data[ 0 ][ 1 ] = ( a.data[ 0 ][ 2 ] * a.data[ 2 ][ 1 ] - a.data[ 0 ][ 1 ] * a.data[ 2 ][ 2 ] )/det;
				data[ 0 ][ 2 ] = ( a.data[ 0 ][ 1 ] * a.data[ 1 ][ 2 ] - a.data[ 0 ][ 2 ] * a.data[ 1 ][ 1 ] )/det;
				data[ 1 ][ 0 ] = ( a.data[ 1 ][ 2 ] * a.data[ 2 ][ 0 ] - a.data[ 1 ][ 0 ] * a.data[ 2 ][ 2 ] )/det;
				data[ 1 ][ 1 ] = ( a.data[ 0 ][ 0 ] * a.data[ 2 ][ 2 ] - a.data[ 0 ][ 2 ] * a.data[ 2 ][ 0 ] )/det;
				data[ 1 ][ 2 ] = ( a.data[ 0 ][ 2 ] * a.data[ 1 ][ 0 ] - a.data[ 0 ][ 0 ] * a.data[ 1 ][ 2 ] )/det;
				data[ 2 ][ 0 ] = ( a.data[ 1 ][ 0 ] * a.data[ 2 ][ 1 ] - a.data[ 1 ][ 1 ] * a.data[ 2 ][ 0 ] )/det;
				data[ 2 ][ 1 ] = ( a.data[ 0 ][ 1 ] * a.data[ 2 ][ 0 ] - a.data[ 0 ][ 0 ] * a.data[ 2 ][ 1 ] )/det;
				data[ 2 ][ 2 ] = ( a.data[ 0 ][ 0 ] * a.data[ 1 ][ 1 ] - a.data[ 0 ][ 1 ] * a.data[ 1 ][ 0 ] )/det;
        break;
      case 4: {
        int k, iMax;
        double [] column = new double[4];
        double [][] m = new double[4][];
        for ( j = 0; j < 4; ++j ) {
           // Rows of a are cloned so the elimination works on a copy and a remains unchanged.
           m[ j ] = (double[]) a.data[ j ].clone();
           }
        // This matrix starts as identity and receives every row operation applied to m, ending as
        // the inverse once m is reduced to a diagonal.
        setIdentity();
        double [] row_i = column;  // reuse arrays
        for ( i = 0; i < 4; ++i ) {
           // for each row from first presently to last
           // find row with largest magnitude element in the column
          iMax = i;
          // Partial pivoting: the row with the largest magnitude in column i is used, which limits
          // rounding growth.
          for ( k = i + 1; k < 4; ++k ) {
             if ( Math.abs( m[k][i] ) > Math.abs( m[iMax][i] ) )
                iMax = k;
          }
          // An exact zero pivot returns false with this matrix partly reduced, even though the
          // determinant check passed.
          if ( m[ iMax ][ i ] == 0.0 ) // singular matrix
             return false;
          if ( iMax != i ) {
             // swap all elements
             for ( k = 0; k < 4; ++k ) {
               row_i[ k ]    = m[ iMax ][ k ];
               m[ iMax ][ k ] = m[ i ][ k ];
               m[ i ][ k ]    = row_i[ k ];
             }
             for ( k = 0; k < 4; ++k ) {
               row_i[ k ]    = data[ iMax ][ k ];
               data[ iMax ][ k ] = data[ i ][ k ];
               data[ i ][ k ]    = row_i[ k ];
             }
          }
          // Factors are taken before rows are changed; column[i] is 1, but row i is skipped in
          // both elimination loops.
          for ( k = 0; k < 4; ++k )
            column[ k ] = m[ k ][ i ]/m[ i ][ i ];
          // eliminate column i from the rows above row i
          for ( j = 0; j < i; ++j ){
            for ( k = 0; k < 4; ++k )
               m[ j ][ k ] -= m[ i ][ k ]*column[ j ];
            for ( k = 0; k < 4; ++k )
              data[ j ][ k ] -= data[ i ][ k ]* column[ j ];
          }
          for ( j = i + 1; j < 4; ++j ) {
             // eliminate column i from the rows below row i
             for ( k = 0; k < 4; ++k )
                m[ j ][ k ] -= m[ i ][ k ] * column[ j ];
             for ( k = 0; k < 4; ++k )
                data[ j ][ k ] -= data[ i ][ k ] * column[ j ];
          }
        }
        // divide out diagonal elements
        for ( i = 0; i < 4; ++i )
          for ( j = 0; j < 4; ++j )
            data[ i ][ j ] /= m[ i ][ i ] ;
        }
        // After the loop above, m is diagonal, so dividing each row of this by m[i][i] completes
        // the inverse.
        break;
      default:
        break;
      }
		return true;
		}

  /**
   * Invert this
   */
	public boolean invert() {
		// Inverting through a copy, since invertFrom must not read from the matrix it writes.
		Matrix copy = new Matrix( size );
    copy.copyFrom( this );
    return invertFrom( copy );
		}
	//  <---------- TRANSPOSE
	//  <---------- Set this to the transpose of mat2
  public void transposeFrom( Matrix mat2 ) {
    int i, j;
    // Dimensions must match exactly, otherwise nothing happens; passing this is only meaningful
    // for a square matrix and then mixes overwritten values.
    if ( rows != mat2.cols || cols != mat2.rows )
      return;
    for ( i = 0; i < rows; ++i )
      for ( j = 0; j < cols; ++j )
        data[ i ][ j ] = mat2.data[ j ][ i ];
  }
  //  <---------- MULTIPLY
  //  <---------- Multiply matrices mat1 and mat2 and assign result to this
  public void setProduct(Matrix mat1, Matrix mat2)	{
    double cval;
    int  k, i, j;
    // Writing into an operand would corrupt the sums, so the call is ignored in that case.
    if (mat1==this || mat2==this) return;
    int iRows = mat1.rows, jCols = mat2.cols, kAdIn = mat1.cols;
    // Inner dimensions must agree; a mismatch leaves this unchanged.
    if (kAdIn != mat2.rows)	return;
    if( rows != iRows || cols != jCols )
      resize( iRows, jCols );
    fill( 0.0 );
    for (i = 0; i<iRows; ++i)
      for (k = 0; k<kAdIn; ++k) {
        cval = mat1.data[i][k];
        // Zero factors are skipped, which saves work on sparse rows.
        if (cval != 0.0)
          for (j = 0; j<jCols; ++j)
            data[i][j] += cval * mat2.data[k][j];
          }
  }
	//  <---------- Multiply this by amat on right side
	//        This = this amat
	public void multiplyRight( Matrix amat )	{
	 	int i, j, k;
    // One row of the result is collected in c before being written back, so the row can be
    // overwritten in place.
    double c[] = new double[ cols ];
    // amat must be square with side equal to cols; otherwise nothing changes.
    if ( ( amat == null )|| ( amat.rows != amat.cols )|| ( amat.rows != cols ) )
		  return;
    for ( i = 0; i < rows; ++i ) {
    	for ( j = 0; j < cols; ++j ) {
        c[ j ] = 0.0;
        for ( k = 0; k < cols; ++k )
    	  	c[ j ] += data[ i ][ k ] * amat.data[ k ][ j ];
    	}
    for ( j = 0; j < cols; ++j )
			data[ i ][ j ] = c[ j ];
    }
	}
	//  <---------- Multiply first nSub rows/cols of *this by amat on right side
	//        This = this amat
	public void multiplyRightSub( Matrix amat, int nSub )	{
		int i, j, k;
		// Only the leading nSub x nSub block takes part; this must have at least nSub rows and
		// columns.
		double c[] = new double[ nSub ];
    if ( ( amat == null ) || ( amat.rows < nSub ) || ( amat.cols < nSub ) )
	  	return;
    for ( i = 0; i < nSub; ++i ) {
    	for ( j = 0; j < nSub; ++j ) {
        c[ j ] = 0.0;
        for ( k = 0; k < nSub; ++k )
    	  	c[ j ] += data[ i ][ k ] * amat.data[ k ][ j ];
    		}
    	for ( j = 0; j < nSub; ++j )
				data[ i ][ j ] = c[ j ];
    	}
		}
	//  <---------- Multiply this by amat on left side
	//        This = amat this
	public void multiplyLeft( Matrix amat ) {
		int i, j, k;
		// Products are collected per column in c, then written back, so the column can be
		// overwritten in place.
		double c[] = new double[ rows ];
    // amat must be square with side equal to rows.
    if ( ( amat == null )||( amat.rows != amat.cols )||( amat.cols != rows ) )
		  return;
    for ( j = 0; j < cols; ++j ) {
      for ( i = 0; i < rows; ++i ) {
        c[ i ] = 0.0;
        for ( k = 0; k < rows; ++k )
        c[ i ] = c[ i ] + amat.data[ i ][ k ] * data[ k ][ j ];
        }
      for ( i = 0; i < rows; ++i )
        data[ i ][ j ] = c[ i ];
      }
		}
	//  <---------- Multiply first nSub rows/cols of *this by amat on left side
	//        This = amat this
	public void multiplyLeftSub( Matrix amat, int nSub ) {
    int i, j, k;
    double c[] = new double[ nSub ];
    if ( amat == null || amat.rows < nSub || amat.cols < nSub )
       return;
    for ( j = 0; j < nSub; ++j ) {
      for ( i = 0; i < nSub; ++i ) {
         c[ i ] = 0.0;
         for ( k = 0; k < nSub; ++k )
            c[ i ] += amat.data[ i ][ k ] * data[ k ][ j ];
      }
      for ( i = 0; i < nSub; ++i )
         data[ i ][ j ] = c[ i ];
    }
	}


	/**
	 * Determinant of the upper-left 3x3 block, 1.0 if the matrix is smaller
	 */
	public double det3() {
		int size_1 = 3;
		double[][] a = data;

		// Smaller matrices return 1.0 instead of failing.
		if ( size < size_1 )
			return 1.0;

		return
			a[0][0] * ( a[1][1] * a[2][2] - a[2][1] * a[1][2] )
	  - a[0][1] * ( a[1][0] * a[2][2] - a[2][0] * a[1][2] )
	  + a[0][2] * ( a[1][0] * a[2][1] - a[2][0] * a[1][1] );
		}

	/**
	 * Compute determinant of matrix
	 */
	public double determinant() {
		double[][] a = data;
		// Uses size, which resize sets to the row count; sizes beyond 4 return 1.0.
		switch ( size ) {
			case 1:
				return a[0][0];
			case 2:
				return a[0][0] * a[1][1] - a[0][1] * a[1][0];
			case 3:
				return (
			    a[0][0] * ( a[1][1] * a[2][2] - a[2][1] * a[1][2] )
		  		- a[0][1] * ( a[1][0] * a[2][2] - a[2][0] * a[1][2] )
		  		+ a[0][2] * ( a[1][0] * a[2][1] - a[2][0] * a[1][1] ) );
			case 4:
				return (
		  		  a[0][0] * ( a[1][1]
		  		 					* (a[2][2] * a[3][3] - a[3][2] * a[2][3] )
		  		 					- a[1][2] * (a[2][1] * a[3][3] - a[3][1] * a[2][3] )
		  		 					+ a[1][3] * (a[2][1] * a[3][2] - a[3][1] * a[2][2] ) )
		  		-	a[0][1] * ( a[1][0] * (a[2][2] * a[3][3] - a[3][2] * a[2][3] )
		  		 					- a[1][2] * (a[2][0] * a[3][3] - a[3][0] * a[2][3] )
		  		 					+ a[1][3] * (a[2][0] * a[3][2] - a[3][0] * a[2][2] ) )
		  		+	a[0][2] * ( a[1][0] * (a[2][1] * a[3][3] - a[3][1] * a[2][3] )
		  		 					- a[1][1] * (a[2][0] * a[3][3] - a[3][0] * a[2][3] )
		  		 					+ a[1][3] * (a[2][0] * a[3][1] - a[3][0] * a[2][1] ) )
		  		-	a[0][3] * ( a[1][0] * (a[2][1] * a[3][2] - a[3][1] * a[2][2] )
		  		 					- a[1][1] * (a[2][0] * a[3][2] - a[3][0] * a[2][2] )
		  		 					+ a[1][2] * (a[2][0] * a[3][1] - a[3][0] * a[2][1] ) ) );
			default:
				break;
		}
		return (1.0);
	}

  /**
  * Copy elements from another matrix
  */
  public void copyFrom( Matrix m ) {
    int i, j;
    // Copies only this matrix's own dimensions, so m must be at least as large.
    for ( i = 0; i < rows; ++i ) {
      for ( j = 0; j < cols; ++j )
        data[ i ][ j ] = m.data[ i ][ j ];
      }
    }

  public void setDiagonal( double val ) {
    int i;
    // Uses size, that is the row count, so a matrix with fewer columns than rows would fail here.
    for ( i = 0; i < size; ++i )
      data[ i ][ i ] = val;
    }

  /**
   * Fill matrix with a particular value
   */
  public void fill( double val ) {
    int i, j;
    for ( i = 0; i < rows; ++i )
      for ( j = 0; j < cols; ++j )
        data[ i ][ j ] = val;
    }

  /**
   * Set matrix to identity
   */

  public void setIdentity() {
    fill( 0.0 );
    setDiagonal( 1.0 );
    }

	public void setElement( int i ,int j, double val ) {
		// Growing rows and columns as needed, with new cells zero, so any non-negative index can
		// be written.
		if ( rows <= i )
			resize( i+1, cols );
		if ( cols <= j )
			resize( rows, j+1 );
		data[i][j] = val;
		}
	/**
	 * Resize this matrix to dimension iSize x jSize
	 * Newly allocated space will be initialized to zero
	 */
	public void resize( int iSize, int jSize ) {
		int i;
		if ( rows == iSize && cols == jSize )
			return;
		// Rows kept from the old data are resized to the new width; new rows start as zeros.
		double[][] newData = new double[iSize][];
		int newSize = Math.min( rows, iSize );
		for ( i = newSize - 1; i >= 0; --i )
			newData[ i ] = ArrayUtils.resize( data[ i ], jSize );
		for ( i = newSize; i < iSize; ++i )
			newData[ i ] = new double[jSize];
		// size always follows the row count, also for a non-square matrix.
		size = iSize;
		rows = iSize;
		cols = jSize;
		data = newData;
		}

	public int squareSize() {
		if ( rows == cols )
			return rows;
		else
			return -1;
		}

	public int getCols() {
		return cols;
		}

	public int getRows() {
		return rows;
		}

	/**
	 * Construct a matrix with size iSize x jSize
	 */
	public Matrix( int iSize, int jSize ) {
		resize( iSize, jSize );
		}
	/**
	 * Construct a null matrix with size size x size
	 */
	public Matrix( int size ) {
		this.resize( size, size );
		}

	/**
	 * Construct a basic matrix
	 */
	public Matrix() {
		this( 0 );
		}

  /**
   * Static creator for initializing matrix from another
   */
  static public Matrix copyOf( Matrix mat ) {
    if ( mat == null )
      return null;
    // A new matrix of the same dimensions, so copyFrom fits exactly.
    Matrix newMat = new Matrix( mat.rows, mat.cols );
    newMat.copyFrom( mat );
    return newMat;
    }

  /**
   * Duplicate this
   * @see java.lang.Object#clone()
   */
  public Object clone() {
    return copyOf( this );
    }

}
