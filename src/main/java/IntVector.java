/**
 * Vector of integer
 *
 */
public class IntVector extends AttributedVector implements Cloneable
{
    //--------------------
    // DATA
    //--------------------
    public int[] data;

    //--------------------
    // UTILITIES
    //--------------------
    @Override
    /** For debug purposes : display all information held by the vector's (name, size and all values). */
    public String toString()
    {
        StringBuffer sb = new StringBuffer("");
        sb.append(super.toString() +"\n");
        sb.append("\t ******* PiVector ***********\n");
        int i, iSize=size();
        sb.append("\t size\t = "+iSize+"\n");
        // A null array and a zero-length array print differently, as "null" and "{}".
        if (iSize > 0) {
            sb.append("\t data = ("+data[0]);
            for (i=1;i<iSize;i++) {
                sb.append(", "+ data[i]);
            }
            sb.append(")\n");
        }
        else if (data != null) {
            sb.append("\t data = {}\n");
        }
        else {
            sb.append("\t data = null\n");
        }
        return sb.toString();
    }
    /** Checks if this vector is equal to another vector (null-proof) */
    public boolean equalsVector(IntVector vector)
    {
        if (null == vector) return false;
        return this.equalsArray(vector.data);
    }
    /** checks that the current vector is equal to a given array */
    public boolean equalsArray(int[] data)
    {
        int size = this.size();
        // A null array equals an empty vector, and also a vector whose data is null.
        if (null == data && size == 0) { return true; }
        else if (null == data) { return false; }
        if (size != data.length ) { return false; }
        // The loop compares from the last index down and stops at the first mismatch.
        for (int i=size-1; i>=0 ;--i) {
            if( this.data[i] != data[i] ) {
                return false;
            }
        }
        return true;
    }
    /** checks that the current vector is equal to a given vector */
    @Override
    public boolean equals(Object obj)
    {
        if ( obj instanceof IntVector)
            return equalsVector((IntVector) obj);
        else if ( obj instanceof int[])
            return equalsArray((int[]) obj);
        // Any other type falls back to the inherited equals.
        return super.equals(obj);
    }
    /** Equal vectors give equal hash codes. */
    @Override
    public int hashCode()
    {
        int hash = 1;
        for (int i=0; i<size(); ++i)
            hash = 31*hash + data[i];
        return hash;
    }

    /** Modifies the current vector with : this = aA * a_ivA + aB * a_ivB */
    public void linearCombine(double aA, IntVector a_ivA, double aB, IntVector a_ivB)
    {
        if ( a_ivA == null || a_ivB == null )
            return;

        // ensure the vector is not empty and has same dimension as other vector
        if ( data == null || data.length == 0)
            this.ensureSize( a_ivA.data.length ); // resize vector.
        // The length of a_ivB is not checked. If it is shorter than this vector, the loop throws.
        if ( this.data.length != a_ivA.data.length )
            return;

        for (int i=0; i<data.length; ++i ) {
            // The sum is computed in double, then truncated toward zero by the cast. For example,
            // 0.5*3 + 0.5*4 = 3.5 gives 3. Values outside the int range clamp to Integer.MIN_VALUE
            // or MAX_VALUE.
            data[i] = (int)( aA * a_ivA.data[i] + aB * a_ivB.data[i] );
        }

    }

    /** copies the first a_uiMinIndex values of a_iValueToWriteFrom into this vector; remaining entries are set to zero */
    public void copyFromArray(int[] a_iValueToWriteFrom, int a_uiMinIndex)
    {
        if (a_iValueToWriteFrom == null)
            return;

        // a_uiMinIndex is not checked against a_iValueToWriteFrom.length. A count larger than the
        // source array throws during the copy.
        int uiNumCopies = a_uiMinIndex;
        // if the current vector is empty, allocate it with the requested size
        if ( data == null || data.length == 0) {
            this.ensureSize( uiNumCopies );
        }

        // if the output array is too big, whatever left is filled with zeros
        if ( data.length > uiNumCopies ) {
            int ui = uiNumCopies;
            for (; ui<data.length;ui++) {
                data[ui] = 0;
            }
        }
        else {
            uiNumCopies = data.length; // completely fill output array
        }

        // Cases 4..1 fall through on purpose, so each case also copies every lower index. Removing
        // a "case" or adding a "break" above case 1 would leave the lower entries uncopied. Counts
        // of 0 and above 4 go to System.arraycopy.
        switch (uiNumCopies) {
                case 4:
                        data[3] = a_iValueToWriteFrom[3];
                case 3:
                        data[2] = a_iValueToWriteFrom[2];
                case 2:
                        data[1] = a_iValueToWriteFrom[1];
                case 1:
                        data[0] = a_iValueToWriteFrom[0];
                        break;
                default:
                        System.arraycopy(a_iValueToWriteFrom, 0, data, 0, uiNumCopies);
                        break;
        }
    }

    public void copyFromVector(IntVector a_pivIn)
    {
        if ( a_pivIn == null )
            return;
        if (a_pivIn.data == null)
            return;
        int uiNumCopies = a_pivIn.data.length;
        // if the current vector is empty, allocate it with the requested size
        if ( data == null || data.length == 0) {
            this.ensureSize( uiNumCopies );
        }

        // if the output array is too big, whatever left is filled with zeros
        if ( data.length > uiNumCopies ) {
            int ui = uiNumCopies;
            for (; ui<data.length;ui++) {
                data[ui] = 0;
            }
        }
        else {
            uiNumCopies = data.length; // completely fill output array
        }

        // Cases 4..1 fall through on purpose, so each case also copies every lower index. Counts
        // of 0 and above 4 are handled by System.arraycopy.
        switch (uiNumCopies) {
                case 4:
                        data[3] = a_pivIn.data[3];
                case 3:
                        data[2] = a_pivIn.data[2];
                case 2:
                        data[1] = a_pivIn.data[1];
                case 1:
                        data[0] = a_pivIn.data[0];
                        break;
                default:
                        System.arraycopy(a_pivIn.data, 0, data, 0, uiNumCopies);
                        break;
        }
    }

    /** copy from the IntVector given in input */
    public void copyFrom(IntVector a_pivIn)
    {
        if ( a_pivIn == null )
            return;
        // A null source leaves both the data and the inherited information untouched.
        if ( a_pivIn.data == null)
            return;

        copyFromVector(a_pivIn);
        // The data is copied first, then the inherited information.
        super.copyInfo(a_pivIn); // copy the inherited information of the input
    }

    /**
     * Adds a constant to every element of the vector
     *
     * @param a - constant
     */
    public void addScalar(int a)
    {
        if (data == null)
        {
            return;
        }
        for (int ui = 0;ui<data.length;ui++)
        {
            data[ui]+=a;
        }
    }

    /**
     * Tests the presence of a value within the vector
     *
     * @param toFind - value to find
     * @return true if value is in the vector
     */
    public boolean contains(int toFind)
    {
        return (indexOf(toFind) != -1);
    }

    /**
     * Finds the index of a value within the vector
     *
     * @param toFind - value to find
     * @return index of toFind in the array (-1 if not found)
     */
    public int indexOf(int toFind)
    {
        // A null data throws here. Only the first matching index is returned.
        for (int ui = 0;ui<data.length;ui++)
        {
            if(data[ui]==toFind)
                return ui;
        }
        return -1;
    }

    /** set the vector from 4 components given */
    public void set(int toFind1, int toFind2, int toFind3, int toFind4)
    {
        // The array only grows here. A longer vector keeps its entries beyond index 3.
        if ( data == null || data.length < 4 )
            ensureSize( 4 );
        data[0]=toFind1;
        data[1]=toFind2;
        data[2]=toFind3;
        data[3]=toFind4;
    }

    /** set the vector from 3 components given */
    public void set(int toFind1, int toFind2, int toFind3)
    {
        // The array only grows here. A longer vector keeps its entries beyond index 2.
        if ( data == null || data.length < 3 )
            ensureSize( 3 );
        data[0]=toFind1;
        data[1]=toFind2;
        data[2]=toFind3;
    }

    /** set the vector from 2 components given */
    public void set(int toFind1, int toFind2)
    {
        // The array only grows here. A longer vector keeps its entries beyond index 1.
        if ( data == null || data.length < 2 )
            ensureSize( 2 );
        data[0]=toFind1;
        data[1]=toFind2;
    }

    /**
     * Sets the current vector from the first values of an array
     * @param values the array of values to copy, starting with its first position
     * @param len the length of the array to copy
     */
    public void set(int[] values, int len)
    {
        set(values, 0, len);
    }

    /**
     * Sets the current vector from a part of an array
     * @param values the array of values to copy
     * @param uiMinIndex the first index (in values array) at which we start reading values to be copied.
     * @param uiNumValuesToCopy the number of values to be copied
     */
    public void set(int[] values, int uiMinIndex, int uiNumValuesToCopy)
    {
        // The range must fit in values. For example, values of length 5 allows uiMinIndex 2 with a
        // count of 3, but not a count of 4. A rejected call leaves the vector unchanged.
        if (values==null || values.length<uiMinIndex+uiNumValuesToCopy) return;

        // The array is resized to exactly the copied count, so any old tail beyond it is dropped
        // rather than zeroed.
        if ( data==null || data.length != uiNumValuesToCopy ) {
            ensureSize( uiNumValuesToCopy );
        }

        // copy values
        for(int i=0;i<uiNumValuesToCopy;i++){
            data[i]=values[i+uiMinIndex];
        }
    }

    /**
     * Appends a new value to the vector
     *
     * @param toFind - value to add
     * @return the new size of the vector
     */
    public int append2(int toFind)
    {
        // The array grows by one on every call, so appending n values costs n reallocations.
        int size = size()+1;
        ensureSize(size);
        data[size-1]=toFind;
        return size;
    }

    /**
     * Modifies a value of the vector
     *
     * @param index - index of the value to change
     * @param value - new value of the element
     */
    public void setAt(final int index,final int value)
    {
        // The vector grows so that index fits. A negative index still reaches ensureSize, and the
        // write after it then fails.
        if (data == null || data.length <= index || index<0)
            ensureSize(index+1);

        data[index]=value;
    }

    /**
     * Gets the value of the vector at an index. If outside the array, returns 0.
     */
    public int get(int index)
    {
        // data is not null-checked here, unlike in size().
        if (index < 0 || data.length <= index )
            return 0;
        return data[index];
    }

    /** Return a copy of the internal array used in the vector */
    public int[] toArray()
    {
        return data.clone();
    }

    /** Called by other classes to be sure that the vector as the proper size given (reallocation occurs if needed) */
    public int ensureSize(final int newSize)
    {
        if (data == null) {
            // A fresh array is zero-filled. An existing array is handed to ArrayUtils.resize,
            // which keeps the leading values.
            data = new int[newSize];
        }
        else if (data.length != newSize)
        {
            // keep the vector's values when resizing
            data = ArrayUtils.resize(data,newSize);
        }
        // This returns the requested size, not a measured one.
        return newSize;
    }

    /** Return the size of the current vector (non static). */
    public int size()
    { return ( (data == null) ? 0 : data.length ); }


    /* ===========================================================================================
     * CONSTRUCTORS
     * ===========================================================================================
     */

    /** Construct a vector with 4 values */
    public IntVector(int a, int b, int c, int d)
    {
        this(4);
        this.data[0]=a; this.data[1]=b; this.data[2]=c; this.data[3]=d;
    }
    /** Construct a vector with 2 values */
    public IntVector(int a, int b)
    {
        this(2);
        this.data[0]=a; this.data[1]=b;
    }
    /**
     * Constructor with a define size : not fill it with any default value
     *
     * @param uiSize - size of the vector
     */
    public IntVector(int uiSize)
    {
        data = new int[uiSize];
    }

    /**
     * Default constructor (no particular assumption about initial size)
     */
    public IntVector()
    {
        this(0);
    }

    /** Assign all values of the array to the given scalar */
    public void fill(int a)
    {
        if ( data == null || data.length == 0) { return; }
        for (int i=data.length-1; i>=0; i--) {
            data[i] = a;
        }
    }

    /*
     * ===========================================================================================
     * STATIC METHODS
     * ===========================================================================================
     */

    /** Set into vecMax, the vecMax[i] = max_j( vecInput[j][i] ) */
    public static final boolean setMax(
            IntVector aA_result,
            IntVector[] aA_vecToCombine, int uiNbToCombine)
    {
        // check arguments
        if ( aA_vecToCombine == null || aA_vecToCombine.length == 0
          || aA_vecToCombine.length < uiNbToCombine
          || aA_vecToCombine[0] == null ) {
            return false;
        }
        else if ( aA_result == null || aA_result.data == null) {
            return false;
        }

        int i,j;
        int nMinSize = Integer.MIN_VALUE;
        int uiMinSize;

        // The result is seeded with the smallest int so that any compared value replaces it.
        // Entries past every input's length stay at Integer.MIN_VALUE.
        aA_result.fill( nMinSize );

        /////////////////////////////////////////////////
        // fill the output vector with max
        for ( i=0;i<uiNbToCombine;i++) {
            // different size are ignored (should at least be same first entry in the array)
            uiMinSize = Math.min( aA_result.data.length, aA_vecToCombine[i].data.length)-1;
            for (j=uiMinSize; j>=0; j--) {
                if ( aA_result.data[j] < aA_vecToCombine[i].data[j] ) {
                    aA_result.data[j] = aA_vecToCombine[i].data[j];
                }
            }
        }
        return true;
    }

    /** Set into vecMin, the vecMin[i] = min_j( vecInput[j][i] ) */
    public static final boolean setMin(
            IntVector aA_result,
            IntVector[] aA_vecToCombine, int uiNbToCombine)
    {
        // check arguments
        if ( aA_vecToCombine == null || aA_vecToCombine.length == 0
          || aA_vecToCombine.length < uiNbToCombine
          || aA_vecToCombine[0] == null ) {
            return false;
        }
        else if ( aA_result == null || aA_result.data == null) {
            return false;
        }

        int i,j;
        int nMaxSize = Integer.MAX_VALUE;
        int uiMinSize;

        // The result is seeded with the largest int so that any compared value replaces it.
        // Entries past every input's length stay at Integer.MAX_VALUE.
        aA_result.fill( nMaxSize );

        /////////////////////////////////////////////////
        // fill the output vector with min
        for ( i=0;i<uiNbToCombine;i++) {
            // different size are ignored (should at least be same first entry in the array)
            uiMinSize = Math.min( aA_result.data.length, aA_vecToCombine[i].data.length)-1;
            for (j=uiMinSize; j>=0; j--) {
                if ( aA_result.data[j] > aA_vecToCombine[i].data[j] ) {
                    aA_result.data[j] = aA_vecToCombine[i].data[j];
                }
            }
        }
        return true;
    }

    /** Copy sequences of IntVectors */
    public static boolean copyVectors(
            IntVector[] aA_destination, int aDestStartIndex,
            IntVector[] aA_source, int aSrcStartIndex,
            int aNbToCopy)
    {
        int i;

        // nothing to copy
        if (aNbToCopy == 0)
            return true;

        // destination array is too short to perform the copy
        if ( null==aA_destination || aA_destination.length < aDestStartIndex+aNbToCopy ) {
            return false;
        }
        // source array is too short to perform the copy
        if ( null==aA_source || aA_source.length < aSrcStartIndex+aNbToCopy ) {
            return false;
        }

        // the IntVector [] already exist; only values of its member are copied (or allocation of its member depending on the size)
        // to allocate IntVector and ensures vector's members are allocated, use resizeVectors
        for (i=0; i<aNbToCopy; i++ ) {
            // A null destination slot throws. Call resizeVectors first so that every slot holds an
            // instance.
            aA_destination[i+aDestStartIndex].copyFrom( aA_source[i+aSrcStartIndex] );
        }
        return true;
    }

    /*
     * ===========================================================================================
     * STATIC UTILITIES FOR ARRAY OF VECTOR
     * ===========================================================================================
     */
    /** resize an array of IntVector */
    public static final IntVector[] resizeVectors(
            IntVector[] a_pivVec, int a_uiNewSize)
    {
        // CASE destination is already allocated with right size
        // check each component in case one wasn't allocated
        if ( a_pivVec != null && a_pivVec.length == a_uiNewSize ) {
            for (int i=0; i<a_pivVec.length; i++) {
                if (null == a_pivVec[i]) {
                    // New slots hold empty vectors, so their size is 0.
                    a_pivVec[i] = new IntVector(0);
                }
            }
            return a_pivVec;
        }

        // CASE destination need to be extended
        IntVector[] vec = new IntVector[a_uiNewSize];

        // fill the array. all vectors must be allocated at appropriate size
        // extend not done; we have to recheck that each component of the array is defined (the array may be a reused portion of a bigger array, not filled in totaly before
        int ui, uiEnd;
        if ( a_pivVec == null) {
            ui = 0;
        }
        else {
            uiEnd = Math.min( a_pivVec.length, vec.length );
            // The existing vectors are shared by reference, not duplicated. A shrink drops the
            // tail beyond a_uiNewSize.
            System.arraycopy(a_pivVec, 0, vec, 0, uiEnd);
            ui = uiEnd;
            // check each component in case one wasn't allocated
            for (int i=0; i<uiEnd; i++) {
                if (null == vec[i]) {
                    vec[i] = new IntVector(0);
                }
            }
        }
        // allocate remaining vectors if needed
        for (; ui<a_uiNewSize; ui++) {
            vec[ui] = new IntVector(0);
        }
        return vec;
    }

    /** Allocate (or resize) an array of IntVector.
     * @param a_pivVec destination array
     * @param a_uiNewSize the size of the array (number of vector)
     * @param a_uiVecSize the size of each vector
     */
    public static final IntVector[] resizeVectors(
            IntVector[] a_pivVec, int a_uiNewSize, int a_uiVecSize)
    {
        // CASE destination is already allocated with right size
        // check each component in case one wasn't allocated
        if ( a_pivVec != null && a_pivVec.length == a_uiNewSize ) {
            for (int i=0; i<a_pivVec.length; i++) {
                if ( a_pivVec[i] == null ) {
                    a_pivVec[i] = new IntVector(a_uiVecSize);
                }
                else if ( a_pivVec[i].data == null || a_pivVec[i].data.length != a_uiVecSize ) {
                    a_pivVec[i].ensureSize( a_uiVecSize);
                }
            }
            return a_pivVec;
        }

        // CASE destination needs to be extended
        IntVector[] vec = new IntVector[a_uiNewSize];

        // fill the array. all vectors must be allocated at appropriate size
        // extend not done; we have to recheck that each component of the array is defined
        // (the array may be a reused portion of a bigger array, not filled in totally before)
        int ui, uiEnd;
        if ( a_pivVec == null) {
            uiEnd = 0;
        }
        else {
            // fill the array vec and check each vector are allocated at proper Size
            uiEnd = Math.min( a_pivVec.length, vec.length );
            // The existing vectors are shared by reference, and each one is resized in place to
            // a_uiVecSize.
            System.arraycopy(a_pivVec, 0, vec, 0, uiEnd);

            // check each component in case one wasn't allocated or resized
            for (int i=0; i<uiEnd; i++) {
                // case not yet allocated
                if ( vec[i] == null ) {
                    vec[i] = new IntVector(a_uiVecSize);
                }
                // case wrong size
                else if (vec[i].data == null || vec[i].data.length != a_uiVecSize) {
                    vec[i].ensureSize( a_uiVecSize);
                }
            }
        }

        // allocate remaining vectors if needed
        for (ui=uiEnd; ui<a_uiNewSize; ui++) {
            vec[ui] = new IntVector(a_uiVecSize);
        }

        return vec;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        IntVector vNew = (IntVector)super.clone();
        // The null branch only guards the cast result.
        if ( vNew == null ) {
            return null;
        }

        // deeply copy the array
        if ( data != null ) {
            // The array is cloned so that the copy and the original do not share storage. Without
            // this, super.clone would leave both referring to one array.
            vNew.data = data.clone();
        }

        return vNew;
    }
}
