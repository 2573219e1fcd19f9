import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Arrays;

/**
* Loads a SurfaceModel from an input source.
*/
public class ModelLoader {
    /** Stored models */
    public SurfaceModel[] models;
    /** Grouped stored models */
    public SurfaceModel[][] modelGroups;
    /** Settings object */
    public ChartStyle settings;
    /** Have models been modified? */
    public boolean modified = false;

    public ModelLoader(int i) {
        this();
    }

    public ModelLoader() {}

    /**
    * Read model data. This routine reads fixed format character data.
    * The first line holds four fields (nEdge, nVertex, nFace, nFaceIndex).
    * All items must use the same field width.
    * In each case the models data is either packed together on a line
    * or trailing spaces are skipped.
    * @param br : BufferedReader containing file data. Assumes file pointer
    * is at correct position.
    * @param model : SurfaceModel to which data is added.
    * @return true if ok.
    * @exception IOException depends on BufferedReader instance.
    */
    public static boolean readModel(BufferedReader br, SurfaceModel model)
                throws IOException {
        boolean fixedFormatString = false;
        int nVertex = 0; int nEdge = 0; int nFace = 0; int nFaceIndex = 0;
        int fieldWidth = 0;
        int fp, n8, edgesRead;
        StreamTokenizer st = new StreamTokenizer(br);
        st.wordChars('A','Z');
        st.wordChars('a','z');
        st.ordinaryChars('0','0');
        st.ordinaryChars('1','9');
        st.ordinaryChars('.','.');
        st.ordinaryChars(' ',' ');
        st.ordinaryChars('-','-');
        st.ordinaryChars('+','+');
        st.wordChars('0','0');
        st.wordChars('1','9');
        st.wordChars('.','.');
        st.wordChars(' ',' ');
        st.wordChars('-','-');
        st.wordChars('+','+');
        st.eolIsSignificant(true);
        st.nextToken();
        /* Remove any trailing blanks. */
        String str = st.sval; // Assume no entirely blank strings.
        while( str.endsWith(" ") ) {
            str = str.substring(0,str.length()-1);
        }
        int stringLen = str.length();
        char ch = str.charAt(stringLen-1);
        if ((ch=='0' && str.charAt(stringLen-2)==' ')) {
            fieldWidth = stringLen/5;
            fixedFormatString = true;
        } else if ( (ch=='8' && str.charAt(stringLen-2)==' ') ) {
            fieldWidth = stringLen/6;
            fixedFormatString = true;
        } else if ( (ch=='5' && str.charAt(stringLen-2)==' ')  ) {
            fieldWidth = stringLen/5;
            fixedFormatString = true;
        } else if ( stringLen/4*4==stringLen) {
            fieldWidth = stringLen/4; // Do we have 4 equal fields?
            fixedFormatString = true;
        }
        try {
        	nEdge  =Integer.parseInt(str.substring(0*fieldWidth,1*fieldWidth).trim());// @@ Test for try.
        	nVertex=Integer.parseInt(str.substring(1*fieldWidth,2*fieldWidth).trim());
        	nFace  =Integer.parseInt(str.substring(2*fieldWidth,3*fieldWidth).trim());
        	nFaceIndex=Integer.parseInt(str.substring(3*fieldWidth,4*fieldWidth).trim());
        	// @@ Trap case when number crosses lines.
        } catch (NumberFormatException e) { return false; }
        catch (StringIndexOutOfBoundsException e) { return false; }
        if (nEdge < 0 || nVertex < 0 || nFace < 0 || nFaceIndex < 0
                || nEdge > Integer.MAX_VALUE / 2) {
            return false;
        }

        //--- Build Edge Array ---------
        int[] edge = new int[2*nEdge];
        fp = 0; edgesRead= 0;
        try {
	        while ( fp<2*nEdge ) {
	        	st.nextToken();
	        	st.nextToken();
	        	str = st.sval;
	        	n8 = str.length();
	        	int fp8 = 0;
	        	while ( fp8 < n8 && fp<2*nEdge ){
	        		for (int i=0; i<2; i++) {
	        			edge[fp+i] = Integer.parseInt(str.substring(fp8,fp8+fieldWidth).trim());
	        			fp8+= fieldWidth;
	        		} 
	        		fp+=2;
	        	}
	        }
        } catch (NumberFormatException e) { return false; }
        catch (StringIndexOutOfBoundsException e) { return false; }
        
        //--- Read Points -------------
        int nDim=3;
        model.setDimension(nDim);
        model.setPointCount(nVertex);
        PdVector[] point = model.getPoints();
        fp=0;
        int pointWidth = 12; // Points use 12 character fields
        try {
	        if (fixedFormatString) { // Data written in fixed format.
	        	for (int i=0; i<nVertex; i++) {
	            	if (i%2==0) {
	            		fp = 0;
	            		st.nextToken();
			        	st.nextToken(); //@@ TODO: test if we need 2 steps (cf fieldwidth)
					    str = st.sval;
	            	}
	            	/* TODO: if repackage via n8 etc. */
	        		for (int j=0; j<nDim; j++) {
	        			point[i].data[j] = Double.valueOf(str.substring(fp,fp+pointWidth).trim()).doubleValue();
	        			fp+= pointWidth;
	        		}
	        	}
	        } else {
	        	StreamTokenizer st2 = null;
	        	for (int i=0; i<nVertex; i++) {
	        	    if (i%2==0) {
	        	    	int pn=0;
	    	            st.nextToken();
	        	    	st.nextToken();
	        			String datastr = st.sval; // should be double.
	            		st2 = new StreamTokenizer(new StringReader(datastr));
	            		st2.eolIsSignificant(true);
	            		st2.wordChars('A','Z');
	            		st2.wordChars('a','z');
	            		st2.ordinaryChars('0','0');
	            		st2.ordinaryChars('1','9');
	            		st2.ordinaryChars('.','.');
	            		st2.ordinaryChars('-','-');
	            		st2.ordinaryChars('+','+');
	            		st2.wordChars('0','0');
	            		st2.wordChars('1','9');
	            		st2.wordChars('.','.');
	            		st2.wordChars('-','-');
	            		st2.wordChars('+','+');
	            		st2.ordinaryChars('/','/');
	            		st2.commentChar('#');
	        	    }
	            	/* TODO: if repackage via n8 etc. */
	        		for (int j=0; j<nDim; j++) {
	                	st2.nextToken();
	                	point[i].data[j] =  Double.valueOf(st2.sval.trim()).doubleValue();
	                }
	        	}
	        }
	    // Rather than removing blanks, should read in as floats for speed?
        } catch (NumberFormatException e) { return false; }
        catch (StringIndexOutOfBoundsException e) { return false; }
        
        //--- Build Facet Array ---------
        model.setFixedSides(-1);
        model.setFaceCount(nFace);
        IntVector[] facet = model.getFaces();
        fp = 0;
        int nIndexPerFacet=0; int[] vtab = new int[100]; // @@ Temporary array, initial capacity 100
        try {
	        int k=0;
	        st.nextToken();
	    	st.nextToken();
	        str = st.sval;
	        n8 = st.sval.length();
	        for (int i=0; i<nFaceIndex; i++) {
	        //--- Read next field
	        	if (k==n8) {
	        		k = 0;
	                st.nextToken();
	            	st.nextToken();
	                str = st.sval;
	                n8 = st.sval.length();
	        	}
	        	int v = Integer.parseInt(str.substring(k,k+fieldWidth).trim());
	        	k+=fieldWidth;
        	/* Build facet array */
	        	if (nIndexPerFacet == vtab.length) {
	        		vtab = Arrays.copyOf(vtab, vtab.length * 2);
	        	}
	        	if ( v > 0){
	    			vtab[nIndexPerFacet++] = v-1;
	    		} else {
	    			vtab[nIndexPerFacet++] = -v-1;
	    			if (facet == null || fp >= facet.length) {
	    				return false;
	    			}
	    			IntVector fvtx = facet[fp];
	    			fvtx.ensureSize(nIndexPerFacet);
	    			fvtx.copyFromArray(vtab,nIndexPerFacet);
		            fp++; //Next facet
		            nIndexPerFacet =0;
	    		}
	        }
        } catch (NumberFormatException e) { return false; }
        catch (StringIndexOutOfBoundsException e) { return false; }

        return true;
    }
    
    public static void configure(SurfaceModel model) {
        switch ( model.getType() ) {
        case 33	:	model.setUseShadow(true);
					model.setEnabled(true);
					break;
		case 32 :	model.setClosedCurve(true);
					model.setClosedSurface(true);
					model.setUseShadow(true);
					break;
		case 30 :	model.setClosedCurve(true);
					break;
		default	: break;	
        }
            
    }
    /**
    * Read in a .g3D format model.
    * @param textIn : BufferedReader containing model data.
    * @return SurfaceModel[] array holding the single model read,
    * or null on failure.
    */
    public SurfaceModel [] load(BufferedReader textIn) {
        if ( textIn == null ) { return null; }
        SurfaceModel model = new SurfaceModel(); 
        model.setType(33);
        try {
            if ( !readModel(textIn,model) ) return null;
        } catch( IOException e) { e.printStackTrace(); return null; }
        catch( NullPointerException e) { return null; } // the file ended before its data
        configure(model);
        SurfaceModel [] surfaces = new SurfaceModel[] {model};
        return surfaces;
    }
    
    /**
     * Read g3d model data into SurfaceModel.
     */
     public boolean read(BufferedReader br) {
		models = load(br);
		if (models==null) {
			return false;
		} else {
			return true;
		}
     }
     
     public SurfaceModel[] getModels() {
		return models;
	}

	public SurfaceModel[][] getModelGroups() {
		return modelGroups;
	}

	public void setModified(boolean m) {
		modified = m;
	}
	
	public boolean getModified() {
		return modified;
	}
	
	public ChartStyle getSettings() {
		return settings;
	}
}
