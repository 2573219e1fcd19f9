/*
 * Static helpers for a geometry viewer: homogeneous-coordinate matrices (point, plane and line
 * reflections, axis rotations), stereographic and dehomogenizing maps, an index heapsort, image
 * loading, path-string handling, stream and reader opening, and a hand-written XML tokenizer.
 * Image loading tries the applet's class resources first, then fetchImage plus waitForImage, and
 * otherwise decodes a byte array and waits with a MediaTracker. openStream2 and openReader choose
 * URL or file access by scheme prefix, unwrap .gz and .zip, and retry against the code base or
 * home directory from AppConfig. parseXml turns a BufferedReader into a TreeNode2 tree handed to a
 * NodeReader. The read* helpers then turn tree nodes into colors, vectors, integer vectors and
 * matrices.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/**
 * Apart from the empty listener callbacks, every method is static and the class declares no
 * fields, so the helpers share no state with a panel instance.
 */
public class GeometryUtil extends Panel implements PlotMouseListener, AdjustmentListener
{
/**
 * The listener callbacks are empty, so registering an instance as a listener has no effect.
 */
public void adjustmentValueChanged(AdjustmentEvent event) {}
public void mouseClicked(MouseEvent event) {}
public void mouseEntered(MouseEvent event) {}
public void mouseExited(MouseEvent event) {}
public void mouseReleased(MouseEvent event) {}
public void mousePressed(MouseEvent event) {}
public void mouseDragged(MouseEvent event) {}
public void mouseMoved(MouseEvent event) {}

  public static double reflectPoint( PdVector result, PdVector p, PdVector v,
                                     PdVector w, PdVector f)
  // returns t where p+t*v lies on the plane through w with normal f, if possible
  // result:=p+t*v
  {
    // Computes the parameter t where the line p+t*v meets the plane through w with normal f, from
    // t = ((w-p)·f)/(f·v); when |f·v| < 1E-10 the line counts as parallel, result is left
    // untouched and Double.MAX_VALUE is returned.
    double denom = PdVector.dotProduct( f, v);
    if( Math.abs( denom) < 1E-10)
      return Double.MAX_VALUE;
    double t = 0.0;
    // The loop runs over result.size(), so p, w and f need at least that many entries; e.g.
    // p=(0,0,0), v=(0,0,1), w=(0,0,2), f=(0,0,1) gives t=2 and result=(0,0,2).
    for( int i = result.size()-1; i>=0; --i)
      t += (w.data[i]-p.data[i])*f.data[i];
    t /= denom;
    result.setAddScaled( p, t, v);
    return t;
  }

  /**
   * Builds the (n+1)x(n+1) homogeneous matrix of x -> 2p - x, the point reflection through p; e.g.
   * p=(1,2) maps (3,3) to (-1,1). A null p gives null.
   */
  public static Matrix inversionMatrix( PdVector p)
  {
    if( p == null)
      return null;
    int n = p.size();
    Matrix result = new Matrix( n+1, n+1);
    result.data[n][n] = 1.0;
    for( int i=0; i<n; ++i)
    {
      // Diagonal -1 negates x and the last column adds 2p, so p itself is a fixed point.
      result.data[i][i] = -1.0;
      result.data[i][n] = 2*p.data[i];
    }
    result.data[n][n] = 1.0;
    return result;
  }

  public static Matrix planeReflectionMatrix( PdVector a, PdVector b, PdVector c)
  {
    if( (a == null) || (b == null) || (c == null))
      return null;
    int n = a.size();
    if( (n != 3) || (b.size() != n) || (c.size() != n))
      return null;
    // The normal comes from setNormalFromThreePoints; if it fails (for example with collinear
    // points, as far as that method decides) the method returns null.
    PdVector v = new PdVector( 3);
    if( !v.setNormalFromThreePoints( a, b, c))
      return null;
    double x = v.data[0];
    double y = v.data[1];
    double z = v.data[2];
    // t is the plane offset, so the plane is {x : x·v = t}; the rows below form I - 2vv^T with
    // translation 2tv, the reflection across that plane when v has unit length.
    double t = PdVector.dotProduct( a, v);
    Matrix result = new Matrix( 4, 4);
    // Example: v=(0,0,1) and a=(0,0,1) give t=1, row 2 becomes (0,0,-1,2), so z maps to 2-z, the
    // mirror across z=1.
    result.data[0][0] = 1.0 - 2.0*x*x;
    result.data[0][1] = -2.0*x*y;
    result.data[0][2] = -2.0*x*z;
    result.data[0][3] = 2.0*x*t;
    result.data[1][0] = -2.0*x*y;
    result.data[1][1] = 1.0 - 2.0*y*y;
    result.data[1][2] = -2.0*y*z;
    result.data[1][3] = 2.0*y*t;
    result.data[2][0] = -2.0*x*z;
    result.data[2][1] = -2.0*y*z;
    result.data[2][2] = 1.0 - 2.0*z*z;
    result.data[2][3] = 2.0*z*t;
    result.data[3][0] = 0.0;
    result.data[3][1] = 0.0;
    result.data[3][2] = 0.0;
    result.data[3][3] = 1.0;
    return result;
  }

  public static Matrix sphereInversionMatrix( PdVector p, PdVector r)
  {
    // Allocates a fresh 4x4 matrix and delegates; it returns null exactly when
    // fillSphereInversionMatrix rejects m or r.
    return( fillSphereInversionMatrix( new Matrix( 4, 4), p, r));
  }


  /**
   * Fills result with the half-turn about the line through m with direction r: x -> (2rr^T/|r|² -
   * I)(x - m) + m. r must be non-zero, because l divides every entry; m and r need at least three
   * entries.
   */
  public static Matrix fillSphereInversionMatrix( Matrix result,
                                                  PdVector m, PdVector r)
  {
    if( (result == null) || (result.squareSize() != 4))
      return null;
    if( (m == null) || (m.size() < 3))
      return null;
    if( (r == null) || (r.size() < 3))
      return null;
    double a = m.data[0];
    double b = m.data[1];
    double c = m.data[2];
    double x = r.data[0];
    double y = r.data[1];
    double z = r.data[2];
    double l = r.squaredNorm();
    // The first three rows first hold 2rr^T/l only, and the translation column is computed from
    // those values as 2m - (2rr^T/l)m.
    result.data[0][0] = 2*x*x/l;
    result.data[0][1] = 2*x*y/l;
    result.data[0][2] = 2*x*z/l;
    result.data[0][3] = 2*a-result.data[0][0]*a
                          -result.data[0][1]*b
                          -result.data[0][2]*c;
    result.data[1][0] = result.data[0][1];
    result.data[1][1] = 2*y*y/l;
    result.data[1][2] = 2*y*z/l;
    result.data[1][3] = 2*b-result.data[1][0]*a
                          -result.data[1][1]*b
                          -result.data[1][2]*c;
    result.data[2][0] = result.data[0][2];
    result.data[2][1] = result.data[1][2];
    result.data[2][2] = 2*z*z/l;
    result.data[2][3] = 2*c-result.data[2][0]*a
                          -result.data[2][1]*b
                          -result.data[2][2]*c;
    // The identity is subtracted only after the translation column is done, so that column uses
    // 2rr^T/l and not the final linear part. Reordering these steps would change the translation.
    // Example: m=0, r=(0,0,1) gives diag(-1,-1,1) and (x,y,z) -> (-x,-y,z).
    --result.data[0][0];
    --result.data[1][1];
    --result.data[2][2];
    result.data[3][0] = 0.0;
    result.data[3][1] = 0.0;
    result.data[3][2] = 0.0;
    result.data[3][3] = 1.0;
    return result;
  }


  // fills m with the rotation by angle a around the axis v
  // returns false, if the application is not possible
  public static boolean fillRotationMatrix( Matrix m, // at least 3x3
                                            PdVector v, double a)
  {
    // Rejects a null matrix, a null axis, a non-3D axis and an axis of squared length below 1E-10,
    // and leaves m unchanged in each of these cases.
    if( m == null)
      return false;
    if( v == null)
      return false;
    if( v.size() != 3)
      return false;
    double len2 = v.squaredNorm();
    if( len2 < 1E-10)
      return false;
    // len2 is reused to hold the axis length, so x, y, z form the unit axis and the caller's axis
    // may have any non-zero length.
    len2 = Math.sqrt( len2);
    double x = v.data[0]/len2;
    double y = v.data[1]/len2;
    double z = v.data[2]/len2;
    double siAng = Math.sin( a);
    double coAng = Math.cos( a);
    double miCoAng = 1 - coAng;
    // Rodrigues rotation written into the upper-left 3x3 block only; other entries of a larger m
    // are untouched. Example: axis (0,0,2) and a=π/2 put 0 at [0][0] and 1 at [1][0], so (1,0,0)
    // turns to (0,1,0).
    m.data[0][0] = coAng + miCoAng*x*x;
    m.data[0][1] = -siAng*z + miCoAng*x*y;
    m.data[0][2] =  siAng*y + miCoAng*x*z;
    m.data[1][0] =  siAng*z + miCoAng*x*y;
    m.data[1][1] = coAng + miCoAng*y*y;
    m.data[1][2] = -siAng*x + miCoAng*y*z;
    m.data[2][0] = -siAng*y + miCoAng*x*z;
    m.data[2][1] =  siAng*x + miCoAng*y*z;
    m.data[2][2] = coAng + miCoAng*z*z;
    return true;
  }


  public static void inverseStereographic( PdVector t, PdVector nt)
  // calculates the inverse stereographic projection of the point nt into t.
  // a denominator close to zero is clamped to +-1E-10
  // t can be nt
  {
    // Projects from the pole whose last coordinate is 1: t[i] = nt[i]/(1 - nt[n-1]) for the first
    // n-1 coordinates; t's last entry is not written.
    int n = nt.size();
    double lambda = 1 - nt.data[n-1];
    if( Math.abs( lambda) < 1E-10)
    {
      if( lambda > 0)
        lambda = 1E-10;
      else
        lambda = -1E-10;
    }
    // In-place use works because each step reads only nt[i] and nt[n-1], and nt[n-1] is never
    // overwritten. Example: nt=(0.6,0,0.8) gives lambda 0.2 and t=(3,0,…).
    for( int i=0; i<n-1; ++i)
      t.data[i] = nt.data[i]/lambda;
  }

  public static void stereographicLift( PdVector nt, PdVector t)
  // calculates the stereographic lift of the point t into nt.
  // if the last coordinate of t is below 1, nt is set to the last unit vector
  {
    int n = t.size();
    double lambda;
    // The threshold stands in for 1 with a margin for rounding; any t whose last coordinate is
    // below it yields the last unit vector.
    if( t.data[n-1] < 0.9999999999)
    {
      nt.fill( 0.0);
      nt.setElement( n-1, 1.0);
      return;
    }
    // lambda is taken before nt[n-2] is overwritten, so the method also works when nt and t are
    // the same vector.
    lambda = t.data[n-1] - t.data[n-2];
    for( int i=0; i<n-2; ++i)
      nt.data[i] = t.data[i];
    // nt[n-1] is not written on this path. Example: t=(2,3,1) gives lambda=1-3=-2, and nt becomes
    // (-1,-0.5,…).
    nt.data[n-2] = 1.0;
    for( int i=0; i<n-1; ++i)
      nt.data[i] /= lambda;
  }

  public static void stereographicFromPole( PdVector t, PdVector nt)
  // calculates the stereographic projection from the pole of the sphere
  // of the point nt into t.
  // if the last coordinate of nt is below 1, t is set to zero
  // t can be nt
  {
    int n = nt.size();
    // Points below the threshold map to zero; every other point is divided by nt[n-1]+1, which is
    // then at least about 2, so the division never hits zero.
    if( nt.data[n-1] < 0.9999999999)
    {
      t.fill( 0.0);
      return;
    }
    // Example: nt=(4,2,1) gives t=(2,1). In-place use works because nt[n-1] is never overwritten.
    for( int i=0; i<n-1; ++i)
      t.data[i] = nt.data[i]/(nt.data[n-1]+1);
  }

  public static void dehomogenize( PdVector t, PdVector nt)
  // divides the point nt by its last coordinate and stores the result in t.
  // if the last coordinate of nt is below 1, t is set to zero
  // t can be nt
  {
    int n = nt.size();
    // As in stereographicFromPole, a last coordinate below the threshold zeroes t, so the divisor
    // below is never smaller than about 1.
    if( nt.data[n-1] < 0.9999999999)
    {
      t.fill( 0.0);
      return;
    }
    // Example: nt=(4,6,2) gives t=(2,3); t's last entry is left as it was.
    for( int i=0; i<n-1; ++i)
      t.data[i] = nt.data[i]/nt.data[n-1];
  }

  // heapsort: fills rb with the indices 0..n-1 ordered so that ra[rb[i]] ascends
  public static final void heapSortIndices( int n, double[] ra, int[] rb)
	{
	int l, j, ir, i;
	double rra;
  int rrb;

  // ra and rb need at least n entries; ra is only read, and the order among equal values is not
  // preserved.
  if( n <= 0)
    return;
  for( i=0; i<n; ++i)
    rb[i] = i;
	// l and i, j count heap positions from 1, so every array access subtracts 1. l starts just
	// above the last parent and counts down while the heap is built; ir is the last 0-based slot
	// of the unsorted part.
	l = (n >> 1) + 1;
	ir = n-1;
	for(;;)
  {
		// Build phase: take the next parent down and sift it. Once l reaches 1, the else branch
		// swaps the heap top (largest ra value) into slot ir and shrinks the heap.
		if (l > 1)
    {
			rra = ra[rrb=rb[--l - 1]];            // the arrays start from 0 here
    }
    else
    {
			// When ir drops to 0, the one remaining index goes to rb[0] and sorting ends; with n=1
			// this happens on the first pass.
			rra = ra[rrb=rb[ir]];
			rb[ir] = rb[0];
			if( --ir <= 0)
      {
				rb[0] = rrb;
				return;
			}
		}
		i=l;
		j = l << 1;
		// Sift-down: j walks to the child with the larger ra value while that child beats rra, and
		// setting j past ir+1 stops the walk. Example: ra={3,1,2} ends with rb={1,2,0}.
		while (j <= ir+1)
    {
			if( j < ir+1
          && ra[rb[j-1]] < ra[rb[j]])
            ++j;
			if( rra < ra[rb[j-1]])
      {
				rb[i-1] = rb[j-1];
				i=j;
				j <<= 1;
			}
      else
				j = ir+2;
		}
		// The index held in rrb lands in the hole left by the sift.
		rb[i-1]=rrb;
	}
	} 

  public static double cosh( double x)
  {
    // Direct exponential formulas; for |x| above about 710 Math.exp overflows and the results
    // become infinite.
    return (Math.exp(x)+Math.exp(-x))/2;
  }

  public static double sinh( double x)
  {
    return (Math.exp(x)-Math.exp(-x))/2;
  }

  /**
   * Returns null when no image could be loaded. The resource path via the applet class is tried
   * first, and the file or URL path only when that gives no stream.
   */
  public static Image loadImage( String fileName)
  {
     InputStream inputStream = null;
     Applet applet = AppConfig.getApplet();
     Image myImage = null;
     if( applet != null)
     {
       try
       {
         inputStream = applet.getClass().getResourceAsStream( fileName);
       }
       catch( Exception ex)
       {
         // The stack trace goes into a local StringWriter that nothing reads, so the failure is
         // silent and inputStream stays null, which selects the fetch path below.
         StringWriter stringWriter = new StringWriter();
         ex.printStackTrace( new PrintWriter( stringWriter));
       }
     }
     if( inputStream == null)
     {
       // check if the filename is absolute.
       // otherwise prepend the home directory
       if( !isAbsolutePath( fileName) && AppConfig.isStandalone())
       {
         String home = AppConfig.getHomeDir();
         if( StringUtil.isEmpty( home))  // fall back to the code base
           home = AppConfig.getCodeBase();
         fileName = home+fileName;
       }
       try
       {
         // fetchImage only starts loading, and waitForImage blocks without a time limit until the
         // image is complete or has failed.
         Image fetched = fetchImage( fileName);
         if( waitForImage( AppConfig.getFrame(), fetched))
           myImage = fetched;
       }
       catch( Exception ex)
       {
         StringWriter stringWriter = new StringWriter();
         ex.printStackTrace( new PrintWriter( stringWriter));
       }
     }
     else
     {
       // get a byte array
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       // Reads the resource fully in 1 KB chunks; any read or close error discards the bytes and
       // leaves myImage null.
       byte[] buf = new byte[1024];
       boolean failed = false;
       try
       {
         int bytes;
         do
         {
           bytes = inputStream.read( buf);
           if( bytes != -1)
             baos.write( buf, 0, bytes);
         } while( bytes != -1);
       }
       catch( IOException e)
       {
         failed = true;
       }
       try
       {
         inputStream.close();
       }
       catch(IOException e) {  failed = true; }

       if( !failed)
       {
         // create an image from that byte array
         myImage = Toolkit.getDefaultToolkit().createImage( baos.toByteArray());
         if( myImage != null)
         {
              MediaTracker tracker =
                new MediaTracker( AppConfig.getFrame());
              tracker.addImage( myImage,0);
              boolean success;
              try 
              {
                // Unlike waitForImage, decoding from bytes waits at most 1000 ms; a timeout, an
                // interrupt or a tracker error all yield null.
                success = tracker.waitForAll( 1000);
              }
              catch( InterruptedException e)
              {
                success = false;
              }
              if( tracker.isErrorAny())
                 success = false; 
              if( !success)
                myImage = null;
         }
       }
     }
     return myImage;
  }

  public static boolean waitForImage( Component c, Image image)
  {
    if( image == null)
      return false;
    MediaTracker mediaTracker = new MediaTracker( c);
    int ID = 0;
    mediaTracker.addImage( image, ID);
    try
    {
      // Blocks until the image has finished loading or failed; an interrupt or other exception
      // prints its trace and returns false.
      mediaTracker.waitForID( ID);
    }
    catch( Exception ex) { ex.printStackTrace(); return false;}
    if( mediaTracker.isErrorID( ID))
    {
      Throwable t = new Throwable( "Error loading image " + image.toString());
      t.printStackTrace();
      return false;
    }
    return true;
  }

  public static Image fetchImage( String fileName)
  {
     Image myImage = null;
     if( !AppConfig.isStandalone())
     {
       Applet applet = AppConfig.getApplet();
       if( applet == null)
         return null;
       // In applet mode the name is resolved against the applet's code base; getImage returns at
       // once and the pixels load in the background.
       myImage = applet.getImage( applet.getCodeBase(), fileName);
     }
     else
     { // load from a local file name
       myImage = Toolkit.getDefaultToolkit().getImage( fileName);
       // The home-directory retry runs only if the toolkit returns null; the prefix rule is the
       // same as in loadImage.
       if( myImage == null)
       {
         String home = AppConfig.getHomeDir();
         if( StringUtil.isEmpty( home))  // fall back to the code base
           home = AppConfig.getCodeBase();
         myImage = Toolkit.getDefaultToolkit().getImage( home+fileName);
       }
     }
     return myImage;
  }

  public static int[] grabImagePixels( Image im)
  {
    if( im == null)
      return null;
    int width = im.getWidth(null);
    int height = im.getHeight(null);
    // getWidth/getHeight return -1 while the size is not yet known, so an image that has not been
    // loaded (for example via waitForImage) gives null.
    if( (width != -1) && (height != -1))
    {
       int [] pixels = new int[width*height];

       // Grabs the whole image row by row into ARGB ints, with a scan size equal to the width;
       // grabPixels blocks until done.
       PixelGrabber pg = new PixelGrabber( im, 0, 0, width, height, pixels, 0, width);
       try
       {
           pg.grabPixels();
       }
       catch( Exception e)
       {
         System.err.println( "Exception: "+e);
           return null;
       }
       return pixels;
     }
     else
       return null;
  }

  public static int[] grabImageRegionPixels( Image im, int x, int y, int w, int h,
                                             int[] pixels, int off, int scansize)
  {
    if( im == null)
        return null;
    // The caller may pass an array with its own offset and scan size. Otherwise one of w*h ints is
    // made, and a non-positive w or h then gives null.
    if( pixels == null)
    {
      if( (w > 0) && (h > 0))
        pixels = new int[w*h];
      if( pixels == null)
        return null;
    }

    PixelGrabber pg = new PixelGrabber( im, x, y, w, h, pixels, off, scansize);
    try
    {
        pg.grabPixels();
    }
    catch( Exception e)
    {
      System.err.println( "Exception: "+e);
        return null;
    }
    return pixels;
  }

public static boolean isAbsolutePath( String fileName)
{
  if( fileName == null)
    return false;
  // In applet mode only URL schemes count as absolute, compared case-insensitively.
  if( AppConfig.isStandalone() == false)
  {
    String lowerPath = fileName.toLowerCase();
    return lowerPath.startsWith( "http:")
            || lowerPath.startsWith( "https:")
            || lowerPath.startsWith( "ftp:")
            || lowerPath.startsWith( "file:");
  }
  else
  {
    // In standalone mode a leading separator or any colon (as in a drive prefix) counts as
    // absolute; an empty name would fail at charAt(0).
    if( (fileName.charAt( 0) == AppConfig.getFileSeparator())
        || (fileName.indexOf( ':') > -1))
      return true;
    else
      return false;
  }
}

public static String normalizeSeparators( String fileName, boolean appendSeparator)
{
  if( fileName == null)
    return null;
  char sep = AppConfig.getFileSeparator();
  // Only slash and backslash are swapped, toward whichever the platform uses. Example: "a\\b" with
  // '/' and appendSeparator becomes "a/b/".
  if( (sep == '/') && (fileName.indexOf( '\\') > -1))
    fileName = fileName.replace( '\\', sep);
  else if( (sep == '\\') && (fileName.indexOf( '/') > -1))
    fileName = fileName.replace( '/', sep);
  // An empty name never gets a separator appended.
  if( appendSeparator)
    if( fileName.length() > 0)
      if( sep != fileName.charAt( fileName.length()-1))
        fileName += sep;
  return fileName;
}

public static String getParentPath( String filePath)
{
  if( filePath == null)
    return null;
  String result = "";
  // Either separator style counts; the result keeps the trailing separator, and a name without any
  // separator gives "". Example: "dir/sub\\f.txt" gives "dir/sub\\".
  int pos = Math.max( filePath.lastIndexOf( '\\'), filePath.lastIndexOf( '/'));
  if( pos > -1)
    result = filePath.substring( 0, pos+1);
  return result;
}

/**
 * Returns the text after the last dot of the file name, keeping a trailing .zip or .gz. Examples:
 * "scene.obj.gz" gives "obj.gz", and "a" gives "".
 */
public static String getBaseName( String filePath)
{
  if( filePath == null)
    return null;
  String result;
  String fileName = getFileName( filePath);
  int pos2 = fileName.lastIndexOf( '.');
  if( pos2 < 0)
   return "";
  String extension = "";
  if( pos2 >= 0)
  {
    // A compression suffix is cut off first so that the dot before it can be found; "x.gz" with no
    // inner dot leaves only ".gz".
    if( fileName.endsWith( ".zip"))
    {
      fileName = fileName.substring( 0, pos2);
      pos2 = fileName.lastIndexOf( '.');
      extension = ".zip";
    }
    else if( fileName.endsWith( ".gz"))
    {
      fileName = fileName.substring( 0, pos2);
      pos2 = fileName.lastIndexOf( '.');
      extension = ".gz";
    }
  }
  result = "";
  if( pos2 >= 0)
    result = fileName.substring( pos2+1, fileName.length());
  // The integer test runs only when a digit occurs after the first character, so "frame.12" gives
  // "" while "frame.7" keeps "7".
  if( (result.indexOf("0") > 0)||
      (result.indexOf("1") > 0)||
      (result.indexOf("2") > 0)||
      (result.indexOf("3") > 0)||
      (result.indexOf("4") > 0)||
      (result.indexOf("5") > 0)||
      (result.indexOf("6") > 0)||
      (result.indexOf("7") > 0)||
      (result.indexOf("8") > 0)||
      (result.indexOf("9") > 0))

    try
    {
      Integer.parseInt( result);
      result = "";
    } catch( NumberFormatException ex) {}
  result = result + extension;
  return result;
}

public static String getFileName( String filePath)
{
  if( filePath == null)
    return null;
  // Strips through the last backslash and then through the last slash, so mixed separators work:
  // "C:\\d/x.txt" gives "x.txt".
  String result = filePath;
  if( result.indexOf( '\\') > -1)
    result = result.substring( result.lastIndexOf( '\\')+1, result.length());
  if( result.indexOf( '/') > -1)
    result = result.substring( result.lastIndexOf( '/')+1, result.length());
  return result;
}


public static DataInputStream  openUrlStream( String fileName)
{
  if( fileName == null)
    return null;
  try
  {
    URL url = new URL( fileName);
    InputStream inputStream = url.openStream();
    // The suffix checks are case-sensitive; for .zip only the first archive entry is exposed,
    // because getNextEntry positions the stream there.
    if( fileName.endsWith( ".gz"))
    {
      inputStream = new GZIPInputStream( inputStream);
    }
    else if( fileName.endsWith( ".zip"))
    { // read the first entry of the archive
      ZipInputStream zis = new ZipInputStream( inputStream);
      zis.getNextEntry();
      inputStream = zis;
    }
    return( new DataInputStream( inputStream));
  }
  catch( MalformedURLException e)
  {
    // Every failure, including a malformed URL or a refused connection, is reported only as null.
    return null;
  }
  catch( IOException e)
  {
    return null;
  }
  catch( SecurityException e)
  {
    return null;
  }
}

public static DataInputStream  openFileStream( String fileName)
{
  if( fileName == null)
    return null;
  try
  {
    File file = new File( fileName);
    InputStream inputStream = new FileInputStream( file);
    // Same unwrapping as openUrlStream, but over a local file; a missing file gives null.
    if( fileName.endsWith( ".gz"))
    {
      inputStream = new GZIPInputStream( inputStream);
    }
    else if( fileName.endsWith( ".zip"))
    { // read the first entry of the archive
      ZipInputStream zis = new ZipInputStream( inputStream);
      zis.getNextEntry();
      inputStream = zis;
    }
    return( new DataInputStream( inputStream));
  }
  catch( FileNotFoundException e)
  {
    return null;
  }
  catch( IOException e)
  {
    return null;
  }
  catch( SecurityException e)
  {
    return null;
  }
}

public static DataInputStream  openStream2( String fileName)
{
  if( fileName == null)
    return null;
  // The scheme test here is case-sensitive, unlike isAbsolutePath in applet mode.
  DataInputStream inputStream = null;
  // check out the path
  if( fileName.startsWith( "http:") || fileName.startsWith( "https:")
   || fileName.startsWith( "ftp:") || fileName.startsWith( "file:"))
    inputStream = openUrlStream( fileName);
  else
    inputStream = openFileStream( fileName);

  // maybe the Applet loading failed.
  // In this case try the fileNames in the directory where the applet was loaded from
  if( inputStream == null)
  {
    // Only in applet mode is a failed name retried relative to the code base; standalone mode does
    // not retry.
    if( !AppConfig.isStandalone())
      inputStream = openUrlStream( AppConfig.getCodeBase()+fileName);
  }
  if( inputStream == null)
    return null;
  return inputStream;
}

  public static BufferedReader openUrlReader( String fileName)
  {
    if( fileName == null)
      return null;
    try
    {
      URL url = new URL( fileName);
      InputStream inputStream = url.openStream();
      if( fileName.endsWith( ".gz"))
      {
        inputStream = new GZIPInputStream( inputStream);
      }
      else if( fileName.endsWith( ".zip"))
      { // read the first entry of the archive
        ZipInputStream zis = new ZipInputStream( inputStream);
        zis.getNextEntry();
        inputStream = zis;
      }
      // InputStreamReader without a charset decodes with the platform default charset.
      return new BufferedReader( new InputStreamReader( inputStream));
    }
    catch( MalformedURLException e)
    {
      return null;
    }
    catch( IOException e)
    {
      return null;
    }
    catch( SecurityException e)
    {
      return null;
    }
  }

  public static BufferedReader openFileReader( String fileName)
  {
    if( fileName == null)
      return null;
    try
    {
      File file = new File( fileName);
      InputStream inputStream = new FileInputStream( file);
      if( fileName.endsWith( ".gz"))
      {
        inputStream = new GZIPInputStream( inputStream);
      }
      else if( fileName.endsWith( ".zip"))
      { // read the first entry of the archive
        ZipInputStream zis = new ZipInputStream( inputStream);
        zis.getNextEntry();
        inputStream = zis;
      }
      return new BufferedReader( new InputStreamReader( inputStream));
    }
    catch( FileNotFoundException e)
    {
      return null;
    }
    catch( IOException e)
    {
      return null;
    }
    catch( SecurityException e)
    {
      return null;
    }
  }

  public static BufferedReader openReader( String fileName)
  {
    if( fileName == null)
      return null;
    BufferedReader reader = null;
    // check out the path
    if( fileName.startsWith( "http:") || fileName.startsWith( "https:")
     || fileName.startsWith( "ftp:") || fileName.startsWith( "file:"))
      reader = openUrlReader( fileName);
    else
      reader = openFileReader( fileName);

    // maybe the Applet loading failed.
    // In this case try the fileNames in the directory where the applet was loaded from
    if( reader == null)
    {
      // A failed open is retried against the code base in applet mode, or against the home
      // directory (falling back to the code base) in standalone mode.
      if( !AppConfig.isStandalone())
        reader = openUrlReader( AppConfig.getCodeBase()+fileName);
      else
      {
        String home = AppConfig.getHomeDir();
        if( StringUtil.isEmpty( home))  // fall back to the code base
          home = AppConfig.getCodeBase();
        reader = openFileReader( home+fileName);
      }
    }
    if( reader == null)
      return null;
    // wait up to 100 times 100 ms for the reader to become ready
    try
    {
        int i = 0;
        // i is tested only when the reader is not ready, so the loop sleeps at most 100 times,
        // about ten seconds; a source that never reports ready makes the method return null.
        while (!reader.ready() && i++ < 100 )
        {
          Thread.sleep(100L);
        }
        if( !reader.ready())
          return null;
      return reader;
    } catch (Exception e) { return null; }
  }

public static Object instantiateClass( String className)
{
  if( className == null)
    return null;
  Class newClass = null;
  try
  {
    // Loads by fully qualified name; any exception during lookup gives null, but Errors thrown by
    // static initialization are not caught.
    newClass = Class.forName( className);
  }
  catch( ClassNotFoundException e)
  {
    return null;
  }
  catch( SecurityException e)
  {
    return null;
  }
  catch( Exception e)
  {
    return null;
  }
  Object result = null;
  try
  {
    // Needs an accessible no-argument constructor; exceptions from that constructor are also
    // mapped to null.
    result = newClass.newInstance();
  }
  catch( NoSuchMethodError e)
  {
    return null;
  }
  catch( InstantiationException e)
  {
    return null;
  }
  catch( IllegalAccessException e)
  {
    return null;
  }
  catch( SecurityException e)
  {
    return null;
  }
  catch( Exception e)
  {
    return null;
  }
  return( result);
}


public static Color readColor( TreeNode2 node)
{
  if( node == null)
    return null;
  String colorStr = node.getText();
  // Parsing of the text is left to ColorArrays.parseColor; its null result passes through.
  Color color = ColorArrays.parseColor( colorStr);
  return color;
}

public static Color readNamedColor( TreeNode2 node, String tag)
{
  TreeNode2 colorNode = NodeReader.findNode( node, tag);
  if( colorNode == null)
    return null;
  return readColor( colorNode);
}

public static Color[] readColors( TreeNode2 node, String tag)
{
  // All or nothing: if one child's text fails to parse, the whole array is null.
  TreeNode2[] colorNodes = NodeReader.getChildren( node, tag);
  if( (colorNodes == null) || (colorNodes.length == 0))
    return null;
  Color[] result = new Color[colorNodes.length];
  for( int i=0; i<colorNodes.length; ++i)
  {
    result[i] = readColor( colorNodes[i]);
    if( result[i] == null)
      return null;
  }
  return result;
}

public static IntVector readIntVector( TreeNode2 node, String attributes[])
{
  if( node == null)
    return null;
  String s = node.getText();
  // A malformed text makes parseIntVector return null; applyAttributes ignores a null vector, so
  // the null is returned unchanged.
  IntVector result = parseIntVector( s);
  if( attributes != null)
    applyAttributes( result, node, attributes);
  return result;
}

public static IntVector[] readIntVectors( TreeNode2 node, String tag, String attributes[])
{
  TreeNode2[] nodes = NodeReader.getChildren( node, tag);
  if( (nodes == null) || (nodes.length == 0))
    return null;
  IntVector ivs[] = new IntVector[nodes.length];
  for( int i=0; i<nodes.length; ++i)
  {
    // Like readColors, a single bad child makes the whole result null.
    ivs[i] = readIntVector( nodes[i], attributes);
    if( ivs[i] == null)
      return null;
  }
  return ivs;
}

public static IntVector parseIntVector( String nts)
{
  // Null or blank input gives an empty vector, while a token that is not an integer gives null, so
  // callers can tell empty from malformed. Example: "3 4" gives [3,4], and "1 x" gives null.
  if( nts == null)
    return new IntVector();
  String nodeTexts[] = StringUtil.splitString( nts, ' ');
  if( (nodeTexts == null) || (nodeTexts.length == 0))
    return new IntVector();
  IntVector result = new IntVector( nodeTexts.length);
  try
  {
    for( int i=0; i<nodeTexts.length; ++i)
      result.setAt( i, Integer.parseInt( nodeTexts[i]));
  }
  catch( NumberFormatException e)
  {
    return null;
  }
  return result;
}

public static Matrix readMatrix( TreeNode2 node, String tag)
{
  if( node == null)
    return null;
  TreeNode2 n = NodeReader.findNode( node, tag);
  if( n == null)
    return null;
  // Only "row" children count; the first row fixes the column count and every later row must match
  // it, or the result is null.
  TreeNode2[] children = NodeReader.getChildren( n, "row");   // get the rows
  if( (children == null) || (children.length == 0))
    return null;
  String[] nodeTexts = StringUtil.splitString( children[0].getText(), ' ');
  if( (nodeTexts == null) || (nodeTexts.length == 0))
    return null;
  int rows = children.length;
  int columns = nodeTexts.length;
  Matrix result = new Matrix( rows, columns);
  for( int i=0; i<rows; ++i)
  { // for each row:
    nodeTexts = StringUtil.splitString( children[i].getText(), ' ');
    if( (nodeTexts == null) || (nodeTexts.length != columns))
      return null;
    // Values go through DoubleSlider.parseDoubleSafe, so a bad number does not make the result
    // null.
    for( int j=0; j<columns; ++j)
      result.setElement( i, j, DoubleSlider.parseDoubleSafe( nodeTexts[j]));
  }
  return result;
}

public static PdVector parseVector( String vs)
{
  if( vs == null)
    return new PdVector();
  String[] nodeTexts = StringUtil.splitString( vs, ' ');
  if( (nodeTexts == null) || (nodeTexts.length == 0))
    return new PdVector();
  PdVector result = new PdVector( nodeTexts.length);
  for( int i=0; i<nodeTexts.length; ++i)
  {
    // Every token goes through parseDoubleSafe, so this never returns null; null or blank text
    // gives an empty vector.
    result.setElement( i, DoubleSlider.parseDoubleSafe( nodeTexts[i]));
  }
  return result;
}


public static void applyAttributes( AttributedVector vector,
                                    TreeNode2 node, String attributes[])
{
  if( (vector == null) || (node == null) || (attributes == null))
    return;
  for( int i=0; i<attributes.length; ++i)
  {
    // Attributes that are absent on the node are skipped; only names listed in attributes are
    // looked at.
    String attributeValue = node.getAttribute( attributes[i]);
    if( attributeValue != null)
    {
      // A value of "mark" sets flag 1 whatever the attribute is called, and this test runs before
      // the name checks.
      if( attributeValue.equalsIgnoreCase( "mark"))
        vector.setFlag( 1);
      else if( attributes[i].equalsIgnoreCase( "name"))
        vector.setName( attributeValue);
      else if( attributes[i].equalsIgnoreCase( "detail"))
        vector.setDetail( StringUtil.replaceAll( attributeValue, "\\n", "\n"));
      else if( attributes[i].equalsIgnoreCase( "url"))
        vector.setUrl( attributeValue);
      else
      { // unknown attribute: stop
        // A present attribute with an unhandled name ends processing, so attributes after it in
        // the list are not applied.
        return;
      }
    }
  }
}

public static PdVector readVector( TreeNode2 node, String attributes[])
{
  if( node == null)
    return null;
  String vs = node.getText();
  // parseVector never returns null, so the attributes are always applied to a vector.
  PdVector result = parseVector( vs);
  if( attributes != null)
    applyAttributes( result, node, attributes);
  return result;
}

public static PdVector readNamedVector( TreeNode2 node, String tag, String attributes[])
{
  TreeNode2 vectorNode = NodeReader.findNode( node, tag);
  if( vectorNode == null)
    return null;
  return readVector( vectorNode, attributes);
}

public static PdVector[] readVectors( TreeNode2 node, String tag, String[] attributes)
{
  TreeNode2[] nodes = NodeReader.getChildren( node, tag);
  if( (nodes == null) || (nodes.length == 0))
    return null;
  PdVector vectors[] = new PdVector[nodes.length];
  for( int i=0; i<nodes.length; ++i)
  {
    // readVector returns null only for a null node, so this check does not fire for nodes from
    // getChildren.
    vectors[i] = readVector( nodes[i], attributes);
    if( vectors[i] == null)
      return null;
  }
  return vectors;
}

/**
 * Single-pass tokenizer that builds the TreeNode2 tree and hands its root to nodeReader only on
 * success. It returns false on a header that is neither an XML declaration nor the models start
 * tag, on an unexpected token, on unbalanced elements or on any exception inside the main loop;
 * only the header check can throw IOException.
 */
public static boolean parseXml( BufferedReader stream,
                                NodeReader nodeReader) throws IOException
{
  // the TreeNode2 tree is built element by element while the stream is read
   
  if( stream == null)
    return false;
  if( nodeReader == null)
    return false;
    
  // first check, if it is a XML file
  int first;
  String head;
  do
  {
    // Each pass re-marks before reading, so after the loop the mark sits just before the first
    // non-blank character and reset returns there.
    stream.mark( 200);
    first = stream.read();
  } while( (first == ' ') || (first == '\t') || (first == '\n') || (first == '\r'));
  if( first == -1)
    return false;
  char[] name = new char[5];
  name[0] = (char)first;
  // The first five characters are only peeked at and the reset puts them back for the tokenizer;
  // the stream must support mark.
  for( int i=1; i<5; ++i)
  {
    char ch = (char)stream.read();
    if( ch == -1)
      return false;
    name[i] = (char)ch;
  }
  head = String.valueOf( name);
  stream.reset();
  if( !head.startsWith( "<?xml"))
  {
    int pos = head.indexOf( "<?xml");
    if( pos == -1)
    { // a file may also start with the models tag
      // Without a declaration, the input is accepted only if its first five characters are a
      // prefix of the literal models start tag.
      if( !"<javaview-models>".startsWith( head))
        return false;
    }
    else if( pos > 0)
    { // skip the characters before the xml declaration
      head.substring( pos);
      stream.read( new char[pos], 0, pos);
    } 
  }

  final char stringEscape = '"';
  final char lf = '\n';

  StreamTokenizer st = new StreamTokenizer( stream);
  st.eolIsSignificant( true);
  // Digits, dot and minus are made ordinary and then word characters, which also drops number
  // parsing, so values arrive as word tokens that keep their exact text.
  st.ordinaryChars( '0', '0');
  st.ordinaryChars( '1', '9');
  st.ordinaryChar( '|');
  st.ordinaryChar( '<');
  st.ordinaryChar( '>');
  st.ordinaryChar( '/');
  st.ordinaryChar( '!');
  st.ordinaryChar( '?');
  st.ordinaryChar( '[');
  st.ordinaryChar( ']');
  st.ordinaryChar( '{');
  st.ordinaryChar( '}');
  st.ordinaryChar( '-');
  st.ordinaryChar( '+');
  st.ordinaryChar( '.');
  st.ordinaryChar( '\'');
  st.ordinaryChar( '\\');
  st.ordinaryChar( '`');
  st.ordinaryChar( 180);  // 0xB4
  st.ordinaryChar( 176);  // 0xB0
  // Most punctuation joins words. '<', '>', '/', '!', '?', '[' and ']' stay single tokens, and the
  // double quote stays a quote character, so tag structure is visible while text stays whole.
  st.wordChars( '|', '|');
  st.wordChars( '\'', '\'');
  st.wordChars( '\\', '\\');
  st.wordChars( '`', '`');
  st.wordChars( 180, 180);  // 0xB4
  st.wordChars( 176, 176);  // 0xB0
  st.wordChars( '#', '#');
  st.wordChars( '^', '^');
  st.wordChars( '&', '&');
  st.wordChars( '$', '$');
  st.wordChars( '(', '(');
  st.wordChars( ')', ')');
  st.wordChars( '{', '{');
  st.wordChars( '}', '}');
  st.wordChars( '~', '~');
  st.wordChars( '@', '@');
  st.wordChars( '-', '-');
  st.wordChars( '+', '+');
  st.wordChars( '*', '*');
  st.wordChars( '0', '0');
  st.wordChars( '1', '9');
  st.wordChars( '.', '.');
  st.wordChars( ',', ',');
  st.wordChars( ';', ';');
  st.wordChars( '_', '_');
  st.wordChars( ':', ':');
  // '=' counts as whitespace inside tags, so name="value" arrives as a word followed by a quoted
  // token.
  st.whitespaceChars( '=', '=');

  int depth = 0;              // number of open elements
  TreeNode2 outer = null;     // the current element
  TreeNode2 top = null;       // the root element
  boolean notDone2 = false;   // the root element has been closed
  boolean notDone = false;    // reading is finished
  boolean inTag = false;      // reading the attributes of a start tag
  // Set once text has been seen in the current element; line ends then become "\n" in its text and
  // a trailing one is removed before the next tag.
  boolean removeLf = false;
  // Set when a DOCTYPE opens an internal subset, so that the ']' closing it is dropped.
  boolean doctypeRun = false;
  // True between a tag's '>' and the next '<'; only then are '!', '"', '=', '?', '[', ']' and
  // other single characters kept as text.
  boolean isContent = false;
  // The first start tag switches the tokenizer so that comments and CDATA openers arrive as single
  // words.
  boolean firstTag = true;
try
{
  while( !notDone)
  {
    switch( st.nextToken())
    {
      case StreamTokenizer.TT_WORD:
        // Inside a start tag a word is an attribute name; the quote character is made ordinary so
        // the value can be collected by hand with spaces and '=' kept.
        if( inTag)
        { // new attribute
          String attributeName = st.sval;
          st.ordinaryChar( stringEscape);
          if( st.nextToken() == stringEscape)
          { // get the attribute as a string
            String quote = null;
            st.ordinaryChar( ' ');
            st.wordChars( ' ', ' ');
            st.ordinaryChar( '=');
            st.wordChars( '=', '=');
            boolean inQuote = true;
            while( inQuote)
            {
              switch( st.nextToken())
              {
                case StreamTokenizer.TT_WORD:
                  if( quote == null)
                    quote = st.sval;
                  else
                    quote += st.sval;
                  break;
                case StreamTokenizer.TT_EOF:
                  return false;
                case StreamTokenizer.TT_EOL:
                  if( quote == null)
                    quote = "\n";
                  else
                    quote += "\n";
                  break;
                case '"':
                  if( quote == null)
                    quote = "";
                  // The closing quote stores the collected value, or "" for an empty one; EOF
                  // inside a value fails the parse.
                  outer.setAttribute( attributeName, quote);
                  inQuote = false;
                  break;
                default:
                {
                  String conc = String.valueOf( (char)st.ttype);
                  if( quote == null)
                    quote = conc;
                  else
                    quote += conc;
                }
              }
            }
            // Restores the in-tag setup where spaces and '=' separate tokens; quoteChar below
            // re-arms the double quote on both paths.
            st.whitespaceChars( ' ', ' ');
            st.whitespaceChars( '=', '=');
          }
          else
            outer.setAttribute( attributeName, st.sval);
          st.quoteChar( stringEscape);
          break;
        }
        // Text after a child's end tag belongs to the parent, so a closed current node hands over
        // to its parent.
        if( !outer.isActive())
          outer = outer.getParent();
        // Mixed content: when text follows children, the node is locked and its first child is
        // queued as a user object so that text and children keep their order.
        if( (outer.isLocked() == false) && (outer.getFirstChild() != null))
        {
          outer.setLocked( true);
          outer.addUserObject( outer.getFirstChild());
        }
        // Words are joined by spaces unless the text ends in a line break or '/', which keeps line
        // structure.
        if( outer.hasText() == false)
          outer.setText( st.sval);
        else if( !outer.endsWithChar( lf) && !outer.endsWithChar( '/'))
          outer.appendText( " "+st.sval); // replace line breaks by spaces
        else
          outer.appendText( st.sval);     // keep the line breaks
        removeLf = true;
        break;
      case StreamTokenizer.TT_NUMBER:
        if( (outer.isLocked() == false) && (outer.getFirstChild() != null))
          outer.setLocked( true);
        if( outer.hasText() == false)
          outer.setText( String.valueOf( st.nval));
        else
          outer.appendText( " "+String.valueOf( st.nval));
        removeLf = true;
        break;
      case StreamTokenizer.TT_EOF:
        notDone = true;
        break;
      case StreamTokenizer.TT_EOL:
        // Line ends are kept only inside text of the current element, never between tags.
        if( removeLf && outer != null && outer.hasText())
          outer.appendText( "\n");
        break;
      case '!':
        if( isContent)
        {
          if( (outer.isLocked() == false) && (outer.getFirstChild() != null))
          {
            outer.setLocked( true);
            outer.addUserObject( outer.getFirstChild());
          }
          outer.appendText( "!");
        }
        break;
      case '"':
        if( isContent)
        {
          if( (outer.isLocked() == false) && (outer.getFirstChild() != null))
          {
            outer.setLocked( true);
            outer.addUserObject( outer.getFirstChild());
          }
          outer.appendText( "\"");
        }
        break;
      case '/':
        if( inTag)
        { // end of an empty element
          // In a start tag, "/>" closes an empty element at once; any other token after '/' fails
          // the parse.
          if( st.nextToken() == '>')
          {
            inTag = false;
            --depth;
            outer.setActive( false);
            break;
          }
          return false; // wrong tag
        }
        if( (outer.isLocked() == false) && (outer.getFirstChild() != null))
        {
          outer.setLocked( true);
          outer.addUserObject( outer.getFirstChild());
        }
        outer.appendText( "/");
        removeLf = true;
        break;
      // Switches to in-tag tokenizing: spaces separate, '/' is its own token, and the double quote
      // delimits values again.
      case '<':
      {
        st.whitespaceChars( ' ', ' ');
        st.ordinaryChar( '/');
        st.ordinaryChar( '"');
        st.quoteChar( '"');
        // remove the last '\n' of the text of the outer node if there is one.
        if( removeLf && outer != null && outer.hasText() && outer.endsWithChar( lf))
        {
          // The line break just before a tag is layout, not content, so it is removed from the
          // element's text.
          String allText = outer.getText();
          outer.setText( allText.substring( 0, allText.length()-1));
        }
        removeLf = false;

        int nextTT = st.nextToken();
        // Before the first start tag, '!' and '?' are single tokens, so declarations, DOCTYPE and
        // comments in the prolog are read here.
        if( (nextTT == '!') || (nextTT == '?'))
        {
          st.nextToken();
          // An XML declaration is skipped up to its closing '>'.
          if( st.sval.equals( "xml"))
          {
            while( true)
            {
              int tt = st.nextToken();
              if( tt == '>' || tt == StreamTokenizer.TT_EOF)
                break;  // end of tag
            }
          }
          else if( st.sval.equals( "DOCTYPE"))
          {
            // The DOCTYPE root name goes to nodeReader.handleEnd and the system identifier to
            // handleStart; for PUBLIC the public identifier is skipped first.
            st.nextToken();
            if( st.sval != null)
              nodeReader.handleEnd( st.sval);

            // A '[' right after the root name marks an internal subset, whose own declarations are
            // skipped one by one by the branches below.
            int tt = st.nextToken();
            if( (st.sval != null) && st.sval.equals( "SYSTEM"))
            {
              st.nextToken();
              if( st.sval != null)
                nodeReader.handleStart( st.sval);
            }
            else if( (st.sval != null) && st.sval.equals( "PUBLIC"))
            {
              st.nextToken();
              st.nextToken();
              if( st.sval != null)
                nodeReader.handleStart( st.sval);
              else
                st.pushBack();
            }
            else if( tt == '[')
              doctypeRun = true;
            while( true)
            {
              tt = st.nextToken();
              if( tt == '>' || tt == StreamTokenizer.TT_EOF)
                break;  // end of doctype
            }
          }
          else if( st.sval.equals( "ENTITY"))
          { // entity values are ignored
            // ENTITY, ELEMENT, ATTLIST and comment declarations are read up to the next '>' and
            // discarded.
            while( true)
            {
              int tt = st.nextToken();
              if( tt == '>' || tt == StreamTokenizer.TT_EOF)
                break;  // end of entity
            }
          }
          else if( st.sval.equals( "ELEMENT"))
          { // element declarations are ignored
            while( true)
            {
              int tt = st.nextToken();
              if( tt == '>' || tt == StreamTokenizer.TT_EOF)
                break;  // end of element
            }
          }
          else if( st.sval.equals( "ATTLIST"))
          { // attlist declarations are ignored
            while( true)
            {
              int tt = st.nextToken();
              if( tt == '>' || tt == StreamTokenizer.TT_EOF)
                break;  // end of attlist
            }
          }
          else if( st.sval.equals( "--"))
          { // comment
            while( true)
            {
              int tt = st.nextToken();
              if( tt == '>' || tt == StreamTokenizer.TT_EOF)
                break;  // end of comment
            }
          }
          else
          {
            while( true)
            {
              int tt = st.nextToken();
              if( tt == '>' || tt == StreamTokenizer.TT_EOF)
                break;  // end of tag
            }
          }
        }
        else if( (st.sval != null) && st.sval.equals( "!--"))
        {
          // After the first tag, "!--" is one word, so comments inside the document are skipped up
          // to the next '>'.
          while( true)
          {
            int tt = st.nextToken();
            if( tt == '>' || tt == StreamTokenizer.TT_EOF)
              break;  // end of comment
          }
        }
        else if( (st.sval != null) && st.sval.equals( "![CDATA["))
        { // keep the CDATA block as text
      			// Inside CDATA, spaces, '=', quotes and '/' become word characters and ']' is made
      			// a single token, so the terminator "]]>" can be matched.
      			st.ordinaryChar( ']');
     			  st.wordChars( ' ', ' ');
            st.wordChars( '=', '=');
    		    st.ordinaryChar( '"');
  		      st.wordChars( '"', '"');
       		  st.wordChars( '/', '/');
            StringBuffer text = new StringBuffer();
            if( outer.hasText())
              outer.appendText( "\n");
            // The CDATA markup is kept: the opener is appended to the element's text, and the body
            // plus "]]>" follow once the end is found.
            outer.appendText( "<"+st.sval);
            boolean done = false;
            while( !done)
            { // read until the end of the CDATA block is found
              switch( st.nextToken())
              {
                case StreamTokenizer.TT_EOF  :  return false;
                case StreamTokenizer.TT_EOL  :  text.append( "\n");      break;
                case ']'  :
                {
                  text.append( "]");
                  // A lone ']' or "]]" not followed by '>' is kept as text and the next token is
                  // pushed back.
                  if( st.nextToken() == ']')
                  { 
                    text.append( "]");
                    if( st.nextToken() == '>')
                    {
                      text.append( ">");
                      if( outer.hasText() == false)
                        outer.setText( text.toString());
                      else
                        outer.appendText( text.toString());
                      done = true;
                    }
                    else
                      st.pushBack();
                  }
                  else
                    st.pushBack();
                }
                break; 
                default:
                  if( st.sval != null)
                    text.append( st.sval);
                  else
                    text.append( String.valueOf( (char)st.ttype));
              }
            }
    			  // Restores the in-tag setup after the CDATA block.
    			  st.wordChars( ']', ']');
       			st.whitespaceChars( ' ', ' ');
            st.whitespaceChars( '=', '=');
    		    st.ordinaryChar( '"');
  		      st.quoteChar( '"');
       			st.ordinaryChar( '/');
        }
        else if( nextTT == '/')
        {  // end tag
          // The end tag's name is compared only with the current node or, on a mismatch, its
          // parent; a mismatch is tolerated and the parent is closed instead.
          --depth;
          st.nextToken();    // should be the tag
          if( !st.sval.equals( outer.getName())    // allow non-matched tags to catch invalid data sets
              || outer.isActive() == false
              )
          {
            outer = outer.getParent();
            if( !outer.getName().equals( st.sval))
            {
              // a mismatched end tag is tolerated
            }
          }
          // Pending text of a mixed-content node is moved into its user objects so it keeps its
          // place after the last child.
          if( outer.isLocked() && outer.hasText())
          {
            outer.addUserObject( outer.getText());
            outer.setText( null);
          }
          outer.setActive( false);
          // Closing the root sets notDone2, and the '>' of this end tag then stops reading.
          if( outer == top)
          { // the root element is closed
            notDone2 = true;
          }
        }
        else
        { // start tag
          if( firstTag)
          { // first tag
            firstTag = false;
      			// From now on '!', '?', '[' and ']' join words, which the comment and CDATA
      			// branches above rely on.
      			st.wordChars( '!', '!');
            st.wordChars( '?', '?');
      			st.wordChars( '[', '[');
     			  st.wordChars( ']', ']');
          }

          isContent = false;
          ++depth;
          TreeNode2 newNode = new TreeNode2( st.sval);

          // handle newNode
          if( outer == null)
          {
            // The first start tag becomes the root.
            top = newNode;
          }
          else if( outer.isActive())
          {
            outer.addChild( newNode);
            boolean outerLocked = outer.isLocked();
            // Text already present before this child locks the parent, turning it into mixed
            // content.
            if( !outerLocked && outer.hasText())
            {
              outer.setLocked( true);
              outerLocked = true;
            }
            if( outerLocked)
            {
              if( outer.hasText())
              {
                outer.addUserObject( outer.getText());
                outer.setText( null);
              }
              outer.addUserObject( newNode); // keeps the order of text chunks and children
            }
          }
          else
            outer.setNextSibling( newNode);

          outer = newNode;
          outer.setActive( true);

          // the attributes of the element follow
          inTag = true;
          // The attribute names and values that follow are read by the TT_WORD branch while inTag
          // is true.
          st.whitespaceChars( '=', '=');
        }
        break;
      }
      case '=':
        if( isContent)
        {
          if( (outer.isLocked() == false) && (outer.getFirstChild() != null))
          {
            outer.setLocked( true);
            outer.addUserObject( outer.getFirstChild());
          }
          outer.appendText( "=");
        }
        break;
      case '>':
        // After '>' the element's content follows: '=', '"' and '/' become word characters so they
        // stay in the text.
        inTag = false;
        st.ordinaryChar( '=');
        st.wordChars( '=', '=');
        isContent = true;
        st.ordinaryChar( '"');
        st.wordChars( '"', '"');
        st.wordChars( '/', '/');
        if( notDone2)
        {
          notDone = true;
          break;
        }
        // After an end tag inside a mixed-content parent, the parent becomes current again so
        // later text and children are queued in order.
        if( (outer != null) && (outer.isActive() == false)
            && (outer.getParent() != null) && outer.getParent().isLocked())
          outer = outer.getParent();
        break;
      case '?':
        if( isContent)
        {
          if( (outer.isLocked() == false) && (outer.getFirstChild() != null))
          {
            outer.setLocked( true);
            outer.addUserObject( outer.getFirstChild());
          }
          outer.appendText( "?");
        }
        break;
      case '[':
        if( isContent)
        {
          if( (outer.isLocked() == false) && (outer.getFirstChild() != null))
          {
            outer.setLocked( true);
            outer.addUserObject( outer.getFirstChild());
          }
          outer.appendText( " [");
        }
        break;
      case ']':
        // The ']' that closes a DOCTYPE internal subset is dropped once.
        if( doctypeRun)
        {
          doctypeRun = false;
          break;
        }
        if( isContent)
        {
          if( (outer.isLocked() == false) && (outer.getFirstChild() != null))
          {
            outer.setLocked( true);
            outer.addUserObject( outer.getFirstChild());
          }
          outer.appendText( "]");
        }
        break;
      default:
        // Any other single character is kept as text in content; outside content it fails the
        // parse.
        if( isContent)
        {
          if( (outer.isLocked() == false) && (outer.getFirstChild() != null))
          {
            outer.setLocked( true);
            outer.addUserObject( outer.getFirstChild());
          }
          outer.appendText( String.valueOf( (char)st.ttype));
          break;
        }
        return false; // unexpected token
    }
  }

  // Start and end tags must balance exactly; only then is the root handed to nodeReader.
  if( depth > 0)
    return false;
  if( depth < 0)
    return false;
  nodeReader.setRoot( top);
  return true;
}
    catch( Exception ex) { return false; }
}

/**
 * Returns a NodeReader holding the parsed tree, or null when the reader is null or parsing fails.
 */
public static NodeReader readXmlDocument( BufferedReader reader)
{
  if( reader == null)
    return null;
  NodeReader nodeReader = new NodeReader();
  try
  {
    boolean noError = parseXml( reader, nodeReader);
    // read the tree
    if( noError)
      return nodeReader;
    else
      return null;
  }
  catch( IOException e)
  {
    e.printStackTrace();
    return null;
  }
}

}
