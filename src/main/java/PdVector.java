/**
 *  PdVector is an easy interface to a (variable length) array of doubles
 */
public class PdVector extends AttributedVector implements Cloneable {
	/**
	 * Actual data. It should only be accessed
	 * publicly for efficiency. <i>All</i> access should
	 * be bounds checked, since the dimension of <code>m_data</code>
	 * is not guaranteed to be anything meaningful.
	 *
	 * @see size
	 */
	public double[] data;


	/*==================================================
	 *	PdVector Class Inherited Virtual Functions
	 *===================================================*/
	public String toString() {
		StringBuffer sb = new StringBuffer("");
		sb.append(super.toString());
		sb.append("\t ******* PdVector ***********\n");
		int nSize = size();
		sb.append("\t size\t = " + nSize + "\n");
		if (nSize > 0) {
			sb.append("\t m_data = (" + String.valueOf(data[0]));
			for (int i = 1; i < nSize; i++)
				sb.append(", " + String.valueOf(data[i]));
			sb.append(")\n");
		} else if (data != null)
			sb.append("\t m_data = {}\n");
		else
			sb.append("\t m_data = null\n");
		return sb.toString();
	}



	/*==================================================
	 *     PdVector Class Specific Functions
	 *===================================================*/

	public boolean equalsVector(PdVector compVector) {
		if (compVector == null)
			return false;
		return equalsArray(compVector.data);
	}

	public boolean equals(Object o /* PdVector, double[] */ ) {
		if (o instanceof PdVector)
			return equalsVector((PdVector)o);
		else if (o instanceof double[])
			return equalsArray((double[])o);
		else
			return super.equals(o);
	}

	public boolean equalsArray(double [] darray) {
		int nSize = size();

		if (darray == null && nSize == 0)
			return true;

		//if one array is null and the other isn't, return false
		if (darray == null)
			return false;

		//check length
		if (nSize != darray.length)
			return false;

		for (int i = nSize - 1; i >= 0; i--) {
			if (data[i] != darray[i])
				return false;
		}

		return true;
	}

	public boolean setNormalFromThreePoints(PdVector p1, PdVector p2, PdVector p3) {
		if (p1 == null || p2 == null || p3 == null)
			return false;

		// The normal is (p1-p2) x (p1-p3); swapping the point order flips its sign.
		PdVector kP1P2 = PdVector.difference(p1, p2);
		PdVector kP2P3 = PdVector.difference(p1, p3);

		if (!setCrossProduct(kP1P2, kP2P3))
			return false;

		return normalize();
	}

	public PdVector perpendicularComponent(PdVector result, PdVector pdFrom) {
		if (pdFrom == null)
			return null;
		if (result == null)
			result = new PdVector(size());
		// Computed before writing to result, so passing this as result still uses the original
		// values.
		double dd = dot(pdFrom);
		// Subtracting the component along pdFrom leaves the part of this vector perpendicular to
		// it; this only holds when pdFrom has unit length, since dd is not divided by its squared
		// norm.
		result.setAddScaled(this, -dd, pdFrom);
		return result;
	}

	//sets this 3d vector from stereographic coordinates (x, y)
	public void setFromStereographic(double x, double y)
	{
		// Only 3-element storage is written; any other size leaves the data unchanged without
		// error.
		if ( data.length != 3 )
			return;
		// Inverse stereographic projection onto the unit sphere: (0,0) gives (0,0,1) and x=1,y=0
		// gives denom 3 and (2/3,0,1/3).
		double denom = (1 + x*x + y*y);
		data[0] = (2*x)/(denom);
		data[1] = (2*y)/(denom);
		data[2] = (2 - denom)/(denom);
	}

	public static PdVector crossProduct(PdVector p1, PdVector p2) {
		if (p1 == null || p2 == null)
			return null;
		// Allocated with 3 elements so setCrossProduct accepts it; if the sizes do not match, the
		// zero vector is returned.
		PdVector kRV = new PdVector(3);
		kRV.setCrossProduct(p1, p2);
		return kRV;
	}

	public boolean setCrossProduct(PdVector p1, PdVector p2) {
		if (p1 == null || p2 == null)
			return false;

		// The result is always 3-d, so storage of any other length is rejected rather than
		// resized.
		if ( data.length != 3 )
			return false;

		int nSize1 = p1.size(), nSize2 = p2.size();
		double dx = 0.0, dy = 0.0, dz = 0.0;

		//3-d
		if (nSize1 == 3 && nSize2 == 3) {
			dx = (p1.data[1] * p2.data[2]) - (p1.data[2] * p2.data[1]);
			dy = (-p1.data[0] * p2.data[2]) + (p1.data[2] * p2.data[0]);
			dz = (p1.data[0] * p2.data[1]) - (p1.data[1] * p2.data[0]);
		}

		//2-d, 3-d
		else if (nSize1 == 2 && nSize2 == 3) {
			dx = (p1.data[1] * p2.data[2]);
			dy = (-p1.data[0] * p2.data[2]);
			dz = (p1.data[0] * p2.data[1]) - (p1.data[1] * p2.data[0]);
		}

		//3-d, 2-d
		else if (nSize1 == 3 && nSize2 == 2) {
			dx = (-p1.data[2] * p2.data[1]);
			dy = (p1.data[2] * p2.data[0]);
			dz = (p1.data[0] * p2.data[1]) - (p1.data[1] * p2.data[0]);
		}

		//2-d, 2-d
		else if (nSize1 == 2 && nSize2 == 2) {
			dz = (p1.data[0] * p2.data[1]) - (p1.data[1] * p2.data[0]);
		}

		//unmatched dimensions
		else
			return false;

		// Results are written only after all products are formed, so this may also be p1 or p2.
		data[0] = dx;
		data[1] = dy;
		data[2] = dz;

		return  true;
	}

	public double getMin() {
		// Unlike size(), this reads data.length directly, so null storage throws here.
		int nVecSize = data.length;
		if (nVecSize == 0)
			return Double.POSITIVE_INFINITY;
		double dCurMin = Double.POSITIVE_INFINITY;
		for (int i=0; i<nVecSize; i++)
			if (data[i] < dCurMin)
				dCurMin = data[i];
		return dCurMin;
	}

	public double getMax() {
		int nVecSize = data.length;
		if (nVecSize == 0)
			return Double.NEGATIVE_INFINITY;
		double dCurMax = Double.NEGATIVE_INFINITY;
		for (int i=0; i<nVecSize; i++)
			if (data[i] > dCurMax)
				dCurMax = data[i];
		return dCurMax;
	}

	//vThis = v1 + s*v2
	public void setAddScaled(PdVector v1, double s, PdVector v2) {
		if ( v1 == null || v2 == null)
			return;

		if ( data == null || data.length == 0 )
			resize( v1.data.length );

		//sizes must match
		if ( data.length != v1.data.length || data.length != v2.data.length)
			return;

		for ( int i = 0; i < data.length; i++ )
			data[i] = v1.data[i] + s*v2.data[i];
	}

	/**
	Calculate the linear blend of two vectors, which is basically <code>u*s1 + v*s2</code>.
	This is most commonly used to compute the midpoint of <code>u</code> and <code>v</code> by passing
	0.5 for <code>s1</code> and <code>s2</code>.
		@param s1 Value to weight the vector <code>u</code> by.
		@param u The first vector to be blended.
		@param s2 Value to weight vector <code>v</code> by.
		@param v The second vector to be blended.
	*/
	public void setLinearCombination( double s1, PdVector u, double s2, PdVector v )
	{
		if ( u == null || v == null )
			return;

		if ( data == null || data.length == 0 )
			resize( u.data.length );

		int size = data.length;

		//sizes must match
		if ( size != u.data.length || size != v.data.length )
			return;

		for ( int i = 0; i < size; i++ )
			data[i] = s1*u.data[i] + s2*v.data[i];
	}



	/**
	Calculate the linear blend of two vectors, which is basically <code>u*s1 + v*s2</code>
	This is most commonly used to compute the midpoint of <code>u</code> and <code>v</code> by passing
	0.5 for <code>s1</code> and <code>s2</code>.
		@param s1 Value to weight vector <code>u</code> by.
		@param u The first vector to be blended.
		@param s2 Value to weight vector <code>v</code> by.
		@param v The second vector to be blended.
		@return resulting linear blend.
	*/
	public static PdVector linearCombination(double s1, PdVector u, double s2, PdVector v) {
		if ( u == null || v == null )
			return null;

		PdVector vThis = new PdVector( u.size() );
		vThis.setLinearCombination(s1,u,s2,v);
		return vThis;
	}


	/**
	 * Sets the length of this vector.
		@param targetLength The vector is scaled such that it's length equals <code>targetLength</code>.
		@return true if successful and false if the operation fails (e.g. vector has zero length).
	 */
	public boolean normalizeTo(double targetLength) {
		int nVecSize = size();
		if (nVecSize == 0)
			return false;

		double dLen = getNorm();
		// Below this threshold the direction is meaningless, so the vector becomes
		// (0,...,0,targetLength) and false is returned; a caller still gets a vector of the
		// requested length.
		if (dLen < 1e-10) {
			fill(0.0);
			setElement(nVecSize-1, targetLength);
			return false;
		}

		double dScl = targetLength / dLen;
		for (int i = 0; i < nVecSize; ++i)
			data[i] *= dScl;
		return true;
	}

	/**
	* Normalise this vector to unit length.
	* If the vector has very small length, all elements
	* are set to be '0' except the last one, which is set to be '1'.
	* This requires that the PdVector has length>1 (otherwise last
	* element corresponds to element 0 ...).
	* @return false if length() < 1e-10 before normalization.
	*/
	public boolean normalize() {
		return normalizeTo(1.0);
	}

	public static double euclideanNorm(int nDim, double [] data) {
		double dDist = 0.0;
		for (int i=0; i<nDim; i++)
	  		dDist += data[i]*data[i];
		return Math.sqrt(dDist);
	}

	/**
	 * Return length of vector
	 * @return length of vector
	 */
	public double getNorm() {
		return euclideanNorm(data.length, data);
	}

	/**return squared length of vector */
	public double squaredNorm() {
		double dDist = 0.0;
		int nSize = data.length;
		for (int i=0; i<nSize; i++)
			dDist += data[i] * data[i];
		return dDist;
	}

	public double dot(PdVector pdOther) {
		if (pdOther == null)
			return 0.0;
			// Vectors of different length are dotted over their common prefix, unlike the static
			// dotProduct, which returns 0 for that case.
			int nDim = data.length;
		if (nDim != pdOther.data.length)
			nDim = Math.min(nDim, pdOther.data.length);
			double dSum = 0;
		for (int i = 0; i < nDim; ++i)
			dSum += data[i]*pdOther.data[i];
		return dSum;
    }

	//this -->  result
	//m    -->  matrix
	//v    -->  pdOther
	public void setMatrixProduct(Matrix m, PdVector v, boolean bLinear) {
		//Validate input
		if ( v == null || m == null )
			return;

		//Check for static assignment to itself
		if ( this == v )
			return;

		int cnt_i= data.length;
		int cnt_j= v.size();

		// The matrix is affine: its last column holds the translation, so it needs one more column
		// than v has elements, and at least as many rows as this vector.
		if ( m.rows < cnt_i || m.cols - 1 != cnt_j )
			return;

		// With bLinear the translation column seeds the result; otherwise the product starts from
		// zero.
		if ( bLinear ) {
			for(int i = 0; i < cnt_i; i++) {
				data[i]= m.data[i][cnt_j];
			}
		} else {
			fill(0.0);
		}

		for(int i=0;i<cnt_i;i++)
			for(int j=0;j<cnt_j;j++)
				data[i]+= m.data[i][j]*v.data[j];
	}

	public PdVector transformBy(Matrix m) {
		double tmp[];

		if (m == null) {
			return (this);
		}

		//check: are we square matrix, and is vector and matrix dimension same
		if ( m.rows != m.cols || m.rows != data.length)
			return(this);

		int size= data.length;
		// The old values are copied first because every output element reads all of them.
		tmp= (double[]) data.clone();

		for(int i=0;i<size;i++){
			data[i]= 0.0;
			for(int j=0;j<size;j++)
				data[i] += m.data[i][j]*tmp[j];
		}

		return(this);
	}

	public void scale(double dScale) {
		for (int i = 0; i < data.length; ++i)
			data[i] *= dScale;
	}

	public void copyFrom(double[] pFrom, int nSize) {
		if (pFrom == null)
			return;

		int nCopyLen = nSize;

		if (data == null || data.length == 0 ) {
			resize(nCopyLen);
		}

		//zero additional part of the vector
		if (data.length > nCopyLen) {
			for (int i = nCopyLen; i < data.length; ++i)
				data[i] = 0.0;
		} else {
			nCopyLen = data.length;
		}

		// Lengths 1 to 3 are copied element by element through fall-through; longer runs use
		// System.arraycopy. Length 0 copies nothing.
		switch (nCopyLen) {
		default: System.arraycopy(pFrom, 0, data, 0, nCopyLen); break;
		case 3: data[2] = pFrom[2];
		/*fall through*/
 		case 2: data[1] = pFrom[1];
		/*fall through*/
		case 1: data[0] = pFrom[0];
		/*fall through*/
		}
	}

	//use this version when dest and source vectors are expected to be same size
	public void copyFromSmall( PdVector pSrc ) {
		// The source length decides the copy, so this vector must be at least as long as pSrc.
		int nCopyLen = pSrc.data.length;
		switch (nCopyLen) {
		default: System.arraycopy(pSrc.data, 0, data, 0, nCopyLen); break;
		case 4: data[3] = pSrc.data[3];
		/*fall through*/
		case 3: data[2] = pSrc.data[2];
		/*fall through*/
		case 2: data[1] = pSrc.data[1];
		/*fall through*/
		case 1: data[0] = pSrc.data[0];
		/*fall through*/
		case 0: // Nothing to do!
		}
	}

	public void copyIfChanged(PdVector other) {
		if (other == null)
			return;

		if (other.data == null)
			return;

		int nCopyLen = other.data.length;

		if (data == null || data.length == 0 ) {
			resize(nCopyLen);
		}

		//zero additional part of the vector
		if (data.length > nCopyLen) {
			for (int i = nCopyLen; i < data.length; ++i)
				data[i] = 0.0;
		} else {
			nCopyLen = data.length;
		}

 		// Small vectors only write the elements that differ; this cannot change the result, only
 		// which stores happen.
 		switch (nCopyLen) {
		default: System.arraycopy(other.data, 0, data, 0, nCopyLen); break;
		case 3: if (data[2] != other.data[2]) data[2] = other.data[2];
		/*fall through*/
 		case 2: if (data[1] != other.data[1]) data[1] = other.data[1];
		/*fall through*/
		case 1: if (data[0] != other.data[0]) data[0] = other.data[0];
		/*fall through*/
		}
	}

	public void copyFrom(PdVector other) {
		if (other == null)
			return;

		if (other.data == null)
			return;

		// Copies values first, then the attributes held by the superclass.
		copyIfChanged(other);
		super.copyInfo(other);
	}

	public boolean copyRange(int nDestOffset, PdVector other, int nSourceOffset, int nCopyLen) {
		// A source shorter than the range copies nothing; this vector grows to hold the range.
		if (other.data.length < nSourceOffset + nCopyLen)
			return false;

		if (data == null || data.length < nDestOffset + nCopyLen) {
			resize(nDestOffset + nCopyLen);
		}

		System.arraycopy(other.data, nSourceOffset, data, nDestOffset, nCopyLen);
		return true;
	}

	public static PdVector copy(PdVector other) {
		if (other == null)
			return null;
		if (other.data == null)
			return null;
		// Sized from the source so copyFrom copies every element without cutting or zero-padding.
		PdVector vRet = new PdVector(other.data.length);
		vRet.copyFrom(other);
		return vRet;
	}

	static public PdVector difference(PdVector a, PdVector b) {
		if ( a == null || b == null )
			return null;

		int nSizeA = a.size();
		int nSizeB = b.size();
		int nMinSz = nSizeA;
		if (nSizeA != nSizeB)
			nMinSz = Math.min(nSizeA, nSizeB);
		// The result takes the shorter length, but setDifference still requires it to equal a's
		// length; when a is longer, the zero vector is returned.
		PdVector RetV = new PdVector(nMinSz);
		RetV.setDifference(a,b);
		return RetV;
	}

	/** this = a - b */
	public void setDifference(PdVector a, PdVector b) {
		if ( a == null || b == null )
			return;

		if ( data == null || data.length == 0 )
			resize( a.data.length );
		int nDim = data.length;
        //sizes must match
		if ( nDim != a.data.length )
			return;

		for (int i = 0; i < nDim; ++i)
			data[i] = a.data[i] - b.data[i];
	}

	public void subtract(PdVector other)	{
		if ( other == null)
			return;

		if ( data == null || data.length == 0 )
			resize( other.data.length );

		int nDim = data.length;
        //sizes must match
		if ( nDim != other.data.length )
			return;

		for (int i = 0; i < nDim; ++i)
			data[i] -= other.data[i];
	}

	/** this= a + b */
	public void setSum(PdVector a, PdVector b) {
		if ( a == null || b == null )
			return;

		if ( data == null || data.length == 0 )
			resize(a.data.length);
		int nDim = data.length;

        //sizes must match
		if (nDim != a.data.length)
			return;

		for (int i = 0; i < nDim; ++i)
			data[i] = a.data[i] + b.data[i];
	}

	public void add(PdVector other) {
		if (other == null)
			return;

		if (data == null || data.length == 0 )
			resize(other.data.length);
		int nDim = data.length;

        //sizes must match
		if (nDim != other.data.length)
			return;

		for (int i = 0; i < nDim; ++i)
			data[i] += other.data[i];
	}

	// Added scalar to all elements in vector
	public void addScalar(double d) {
		if (data == null)
			return;
		int nDim = data.length;
		for (int i = 0; i < nDim; ++i)
			data[i] += d;
	}

	public void set(double d1, double d2, double d3, double d4) {
		//resize array as necessary
		if (data == null || data.length < 4 ) {
			resize(4);
		}

		data[0] = d1;
		data[1] = d2;
		data[2] = d3;
		data[3] = d4;
	}

	public void set(double d1, double d2, double d3) {
		//resize array as necessary
		if (data == null || data.length < 3 ) {
			resize(3);
		}

		data[0] = d1;
		data[1] = d2;
		data[2] = d3;
	}

	public void set(double d1, double d2) {
		//resize array as necessary
		if (data == null || data.length < 2 ) {
			resize(2);
		}

		data[0] = d1;
		data[1] = d2;
	}

	public void set(double[] pdToCopy) {
		if (pdToCopy == null)
			return;

		this.set(pdToCopy, 0, pdToCopy.length);
 	}

	public void set(double[] pdToCopy, int nStartIdx, int nCopyLen) {
		if (pdToCopy == null || pdToCopy.length < nStartIdx + nCopyLen)
			return;

		//resize array as necessary
		if (data == null || data.length != nCopyLen)
			resize(nCopyLen);

		for (int i = 0; i < nCopyLen; ++i)
			data[i] = pdToCopy[i + nStartIdx];
	}

	public void setElement(int nIdx, double dVal) {
		if (nIdx < 0)
			return;
		//resize array as necessary
		if (data.length <= nIdx)
			resize(nIdx + 1);
		data[nIdx] = dVal;
	}

	public double getElement(int nIdx) {
		// Out-of-range reads return 0.0 instead of throwing.
		return ( nIdx >= 0 && data.length > nIdx ) ? data[nIdx] : 0.0;
	}

	public int resize(int new_size) {
		// Null storage gets a fresh array, and an equal size is kept as it is; otherwise
		// ArrayUtils.resize supplies the new array.
		if (data == null)
			data = new double[new_size];
		else if (data.length != new_size)
	    data = ArrayUtils.resize(data, new_size);
		return new_size;
	}

	public int size() {
		return (data == null) ? 0 : data.length;
	}

	/*=============================================
	 *        PdVector class Constructors
	 *============================================*/
	public PdVector(double[] pdInVector) {
		this();
		set(pdInVector);
	}

	public PdVector(double d1, double d2,	double d3, double d4) {
		this(4);
		data[0] = d1;
		data[1] = d2;
		data[2] = d3;
		data[3] = d4;
	}

	public PdVector(double d1, double d2, double d3) {
		this(3);
		data[0] = d1;
		data[1] = d2;
		data[2] = d3;
	}

	public PdVector( double x, double y ) {
		this( 2 );
		data[0] = x;
		data[1] = y;
	}

	public PdVector( double x ) {
		this( 1 );
		data[0] = x;
	}

	public PdVector(int nVecSize) {
		data = new double[nVecSize];
	}

	public PdVector() {
		this(0);
	}

	//*---------STATIC----------*//
	/** Distance between two PdVectors */
	public static double distance(PdVector p1, PdVector p2) {
      return Math.sqrt(squaredDistance(p1, p2));
    }

	public static double squaredDistance(PdVector p1, PdVector p2) {
		if (p1 == null || p2 == null)
			return 0.0;
		int nSize = p1.data.length;
		if (nSize != p2.data.length)
			return 0.0;
		double dDist = 0.0;
		for ( int i=0; i<nSize; i++) {
			double dDiff = p1.data[i]- p2.data[i];
			dDist += dDiff*dDiff;
		}
		return dDist;
	}

	public static double dotWithDifference(PdVector v0, PdVector v1, PdVector v2) {
		if (v0 == null || v2 == null || v1 == null)
			return 0.0;
		int nDim = v0.data.length;
		if ((nDim !=  v2.data.length) || (nDim != v1.data.length))
			return 0.0;
		double dVal = 0.0;
		for ( int i = 0; i < nDim; i++ )
			dVal += ( v0.data[i] * ( v1.data[i] - v2.data[i]));
		return ( dVal );
	}

	/** Return dot product of two vectors */
	public static double dotProduct(PdVector p1, PdVector p2) {
		if (p1 == null || p2 == null)
			return 0.0;
		int nSize = p1.data.length;
		if (nSize != p2.data.length)
			return 0.0;
		double dDotProd = 0.0;
		for (int i=0; i<nSize; i++)
			dDotProd += p1.data[i] * p2.data[i];
		return dDotProd;
	}

	/** Get signed angle between v1 and v2; the sign is derived from v3. */
	public static double signedAngle(PdVector v1, PdVector v2, PdVector v3) {
		if (v1 == null || v2 == null || v3 == null)
			return 0.0;

		//lengths of the vectors
		double dNorm1 = v1.getNorm();
		double dNorm2 = v2.getNorm();

		//error condition for zero length vectors
		if(dNorm1 < 1e-10 || dNorm2 < 1e-10)
			return 0.0;

		//calculated dot product between two (normalized) vectors
		double dDotProd = PdVector.dotProduct(v1, v2) / dNorm1 / dNorm2;

		//if the dot product lands slightly above 1.0, round down to 1.0
		if(dDotProd < -1.0)
			dDotProd = -1.0;
		else if( dDotProd > 1.0 )
			dDotProd = 1.0;

		//take arc-cos of dot product to get angle
		double dAngle = Math.acos(dDotProd);

		//calculate the sign...
		if(v1.size() == 3)
			dAngle *= (PdVector.tripleProduct(v1, v2, v3) < 0.0) ? -1.0 : 1.0;
		else {
			// !!!!!!!!!!   This code assumes v1/v2 2D, v3 3D and nrm normalized:  !!!!!!!!
			double dCrossNrm = v1.data[0]*v2.data[1] - v1.data[1]*v2.data[0];
			if (dCrossNrm < 0) {
				dAngle = -dAngle;
			}
			// if v3 points into negative z, negate the angle
			if (v3.data [2] < 0)
				dAngle = -dAngle;
		}
		return dAngle;
	}

	/** Get angle between two PdVectors (in degrees) */
	public static double angleDegrees(PdVector v, PdVector u) {
		if (v == null || u == null)
			return 0.0;

		double dLenVSq = v.squaredNorm();
		double dLenUSq = u.squaredNorm();

		// A zero-length vector gives 0 degrees instead of dividing by zero.
		if (dLenVSq == 0.0 || dLenUSq == 0. )
			return 0.0;

		//calculated dot product between two (normalized) vectors
		double dDotProd = PdVector.dotProduct(v, u) / Math.sqrt(dLenVSq*dLenUSq);

		//if the dot product lands slightly above 1.0, round down to 1.0
		if(dDotProd < -1.0)
			dDotProd = -1.0;
		else if( dDotProd > 1.0 )
			dDotProd = 1.0;

		//take arc-cos of dot product to get angle
		return Math.acos(dDotProd)*180./Math.PI;
	}

	/** Polygon angles
	    @param angles array to return Angles of each vertex (-PI, PI)
	    @param ring input array of coordinates (in sequence)
	    @param nr size of array
	    @return sum of the angles */
	public static double polygonAngles(double angles[], PdVector ring[], int nr) {

		if (angles==null || ring==null || (angles.length < nr) || (ring.length < nr))
			return 0.0;

		// need at least a first point to get the dimension
		if ((ring.length < 1) || (ring[0] == null))
			return 0.0;

		int dim = ring[0].size();
		PdVector edge[] = new PdVector[nr];
		PdVector fv0 = new PdVector(dim);
		PdVector fv1 = new PdVector(dim);
		for (int i=0; i<nr; i++) {
			// The modulo closes the ring, so the last edge runs from ring[nr-1] back to ring[0].
			edge[i] = PdVector.difference(ring[(i+1)%nr], ring[i]);
			edge[i].normalize(); // Normalize so the dot product is the cosine
		}

		boolean convex=true;
		int last = 0;
		double totalAngleSum = 0.0;
		for (int i=0; i<nr; i++) {
			last = (i-1+nr)%nr;
			angles[i] = PdVector.dotProduct(edge[last], edge[i]);
			if (angles[i] < -1.0)
				angles[i] = -1.0;
			else if (angles[i] > 1.0)
				angles[i] = 1.0;
			angles[i] = Math.acos(angles[i]);
			if (!convex)
				angles[i] = -angles[i]; // Sign of angle determines if vertex is convex or concave
			totalAngleSum += angles[i];

			last = (i+1)%nr;
			fv0 = edge[(i-1+nr)%nr].perpendicularComponent(fv0, edge[i]);
			fv1 = edge[last].perpendicularComponent(fv1, edge[i]);
			// Both neighbouring edges leave a common perpendicular on the same side of edge i only
			// when the turn direction changes, which toggles the convex flag for the next vertex.
			if (PdVector.dotProduct(fv1, fv0) > 1e-10)
				convex = !convex;
		}
		// A negative total means the ring was walked the other way round; negating every angle
		// keeps convex vertices positive in both orientations.
		if (totalAngleSum < 0.0) { // negative if ring has negative orientation
			for (int i=0; i<nr; i++)
				angles[i] = -angles[i]; // Negate angles if so
			totalAngleSum = -totalAngleSum;
		}
		return totalAngleSum;
	}

	/** returns area of triangle made by the three points */
	public static double triangleArea(PdVector v0, PdVector v1, PdVector v2) {
		if (v0 == null || v1 == null || v2 == null)
			return 0.0;
		//cross v0v1 with v0v2 and get the length of cross product
		double dA,dB,dC;
		dA = dB = dC = 0.;
		int nCount = v0.size();
		for (int i=0; i<nCount; i++) {
			// dA and dC are the squared edge lengths and dB their dot product; dA*dC-dB*dB equals
			// the squared length of the cross product, in any dimension.
			dA += (v1.data[i]-v0.data[i])*(v1.data[i]-v0.data[i]);
			dB += (v1.data[i]-v0.data[i])*(v2.data[i]-v0.data[i]);
			dC += (v2.data[i]-v0.data[i])*(v2.data[i]-v0.data[i]);
		}
		double dTmp = dA*dC-dB*dB;
		//return half of magnitude
		//(if it is positive:)
		if (dTmp <= 0.0)
			return 0.0;
		return 0.5 * Math.sqrt(dTmp);
	}

	//Triple product (p1 x p2) . p3 of three 3d vectors
	public static double tripleProduct(PdVector p1, PdVector p2, PdVector p3) {
		//validate input
		if (p1 == null || p2 == null || p3 == null)
			return 0.0;
		if (p1.data.length != 3 || p2.data.length != 3 || p3.data.length != 3)
			return 0.0;

		return (p1.data[1]*p2.data[2] - p1.data[2]*p2.data[1])*p3.data[0] +
			   (-p1.data[0]*p2.data[2] + p1.data[2]*p2.data[0])*p3.data[1] +
			   (p1.data[0]*p2.data[1] - p1.data[1]*p2.data[0])*p3.data[2];
	}

	public void fill(double dVal) {
		if (this.data == null)
			return;
		for (int i = 0, nSize = this.data.length; i < nSize; ++i )
			this.data[i] = dVal;
	}

	public static void fillAll(PdVector[] pVecV, PdVector vSource) {
		if ( vSource == null || vSource.data == null )
			return;
		fillAllFromData(pVecV, vSource.data);
	}

	public static void fillAllFromData(PdVector[] pdVecV, double[] pData) {
		if (pdVecV == null || pdVecV.length == 0 || pdVecV[0] == null)
			return;
		int nSize = pdVecV[0].data.length;
		// Every vector is assumed to be as long as the first; a shorter one makes the loop go out
		// of bounds.
		if ( nSize != pData.length )
			return;
		for (int i = 0; i < pdVecV.length; i++)
			for (int j = 0; j < nSize; j++ )
				pdVecV[i].data[j] = pData[j];
	}

	public static void fillAllWith(PdVector[] pdVecV, double dVal) {
		if (pdVecV == null || pdVecV.length == 0 || pdVecV[0] == null )
			return;
		for (int i=0; i<pdVecV.length; i++)
			pdVecV[i].fill(dVal);
	}

	/**
	 Every element in the instance vector is replaced with the maximum of its current value and
	 the value in the outside vector.
		@param v Max of each of the corresponding elements is taken with this instance vector.
		@return true on success and false if <code>v</code> is null.
	 */
	public boolean maxWith(PdVector v) {
		if (v == null)
			return false;

		int minSize = Math.min(size(), v.size());
		double[] ov = v.data;
		for (int i=0; i<minSize; i++)
			if (this.data[i] < ov[i]) // if needs max-ing
				this.data[i] = ov[i]; // max it
		return true;
	}

	/**
	 Every element in the instance vector is replaced with the minimum of its current value and
	 the value in the outside vector.
		@param v Min of each of the corresponding elements is taken with this instance vector.
		@return true on success and false if <code>v</code> is null.
	 */
	public boolean minWith(PdVector v) {
		if (v == null)
			return false;

		int minSize = Math.min( size(), v.size() );
		double[] ov = v.data;
		for (int i=0; i<minSize; i++)
			if (this.data[i] > ov[i]) // if needs min-ing
				this.data[i] = ov[i]; // min it
		return true;
	}

	/**
	Replaces every element in <code>v</code> with the maximum of all its corresponding arguments.
		@param v The resultant array
		@param vArray The array of vectors on which to operate the max.
		@param cnt The number of values in <code>vArray</code> to evaluate.
		@return true on success and false on invalid input or if <code>cnt</code> is 0.
	 */
	public static final boolean maxOfAll(PdVector v, PdVector[] vArray, int cnt) {
		if (vArray == null || vArray.length == 0 || vArray.length < cnt || vArray[0] == null)
			return false;
		if (v == null || v.data == null)
			return false;
		// With no inputs the result is zeroed rather than left at negative infinity.
		if (cnt == 0) {
			v.fill(0.0);
			return false;
		}

		int nSize = v.size();
		double[] odata, data = v.data;
		// The result is seeded with negative infinity so any real value replaces it; elements no
		// input reaches stay at negative infinity.
		v.fill(Double.NEGATIVE_INFINITY);
		for (int i=0; i < cnt; i++) {
			if (vArray[i] != null && vArray[i].data != null) {
				odata = vArray[i].data;
				int sz = odata.length;
				if (sz > nSize)
					sz = nSize;
				for (int j=0; j<sz; j++)
					if (data[j] < odata[j]) // if needs max-ing
						data[j] = odata[j]; // max it
			}
		}
		return true;
	}

	/**
	Replaces every element in <code>v</code> with the minimum of all its corresponding arguments.
		@param v The resultant array
		@param vArray The array of vectors on which to operate the min.
		@param cnt The number of values in <code>vArray</code> to evaluate.
		@return true on success and false on invalid input.
	 */
	public static final boolean minOfAll(PdVector v, PdVector[] vArray, int cnt) {
		if (vArray == null || vArray.length == 0 || vArray.length < cnt || vArray[0] == null)
			return false;
		if (v == null || v.data == null)
			return false;

		int nSize = v.size();
		double[] odata, data = v.data;
		// Elements beyond every input's length stay at positive infinity; unlike maxOfAll, cnt 0
		// leaves every element at positive infinity and returns true.
		v.fill(Double.POSITIVE_INFINITY);
		for (int i = 0; i < cnt; i++) {
			if (vArray[i] == null || vArray[i].data == null)
				continue;
			odata = vArray[i].data;
			int sz = odata.length;
			if (sz > nSize)
				sz = nSize;
			for (int j=0; j<sz; j++)
				if (data[j] > odata[j]) // if needs min-ing
					data[j] = odata[j]; // min it
		}
		return true;
	}

	public static boolean copyArrayRange(PdVector[] out, int nOffsetOut, PdVector[] in, int nOffsetIn, int nCopyLen) {
		if (nCopyLen == 0)
			return true;
		if (out == null || out.length < nOffsetOut + nCopyLen)
			return false;
		if (in == null || in.length < nOffsetIn + nCopyLen)
			return false;

		for (int i = 0; i < nCopyLen; ++i) {
			// Target slots must already hold vectors; they are filled in place, not replaced.
			out[nOffsetOut + i].copyFrom(in[nOffsetIn + i]);
		}

		return true;
	}

 	// static PdVector::resizeArray(PdVector[], nsize, dim)
	public static PdVector[] resizeArray(PdVector[] pdVecV, int nsize, int dim) {
		//just resize existing array if possible
		if (pdVecV != null && pdVecV.length == nsize) {
			for (int iArrIndex = 0; iArrIndex < pdVecV.length; ++iArrIndex) {
				if (pdVecV[iArrIndex] == null)
					pdVecV[iArrIndex] = new PdVector(dim);
				else if (pdVecV[iArrIndex].data == null || pdVecV[iArrIndex].data.length != dim)
					pdVecV[iArrIndex].resize(dim);
   		 	} // end for
			return pdVecV;
		}   // end if

		//create a new array and copy elements from existing array
		PdVector[] pdNewVecV = new PdVector[nsize];
			int iCopySize = 0; //nothing to copy if no old array
		if (pdVecV != null) {
      		//copy old elements that still apply
			iCopySize = Math.min(pdVecV.length, nsize);
			// Copies references, so surviving vectors are shared with the old array; only the new
			// slots get fresh vectors.
			System.arraycopy(pdVecV, 0, pdNewVecV, 0, iCopySize);
		}
		//now resize those copied elements as necessary
		for (int iArrIndex=0; iArrIndex < iCopySize; iArrIndex++) {
			if (pdNewVecV[iArrIndex] == null)
				pdNewVecV[iArrIndex] = new PdVector(dim);
			else if (pdNewVecV[iArrIndex].data == null || pdNewVecV[iArrIndex].data.length != dim)
				pdNewVecV[iArrIndex].resize(dim);
		};

		//just allocate additional elements
		for (int iArrIndex = iCopySize; iArrIndex < nsize; ++iArrIndex)
			pdNewVecV[iArrIndex] = new PdVector(dim);
		return pdNewVecV;
	}  // end resizeArray

	public Object clone() {
		PdVector newvector = null;
		try {
			newvector = (PdVector)super.clone();
			if (newvector == null)
				return null;
			//member data to re-initialize
			if ( data != null )
				newvector.data = (double[])data.clone();
		} catch( CloneNotSupportedException e ) { //this should never happen
			throw new InternalError();
		}
		return newvector;
	}

};
