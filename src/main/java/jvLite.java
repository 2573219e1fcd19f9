import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

/**
 * jvLite is a light geometry viewer which runs as applet
 * or as standalone application.
 *
 * The object geometries may be in the BYU/Maple/Mathematica/STL/OBJ/JVX
 * file format, display settings may be given in a JVD file.
 */

public final class jvLite extends Applet implements Runnable, KeyListener, WindowListener
{
	public ScaledFrame frame = null;	// only assigned in standalone mode
	public Color background = null;
	public String[] messageLines = {AppConfig.getMessage(28009)};
	
	/**
	 * Handling of window events in standalone mode.
	 */
	public void windowClosing (WindowEvent event)
	{
		if ( (event.getSource() instanceof java.awt.Frame) == false)
			return;
			
		// Only the frame created in main() ends the program; close events from any other frame are
		// ignored.
		if ( (Frame) event.getSource() == frame)
		{
			System.exit (0);
		}
	}
	
	public void windowActivated (WindowEvent event) 	{ }
	public void windowDeactivated (WindowEvent event) 	{ }
	public void windowIconified (WindowEvent event) 	{ }
	public void windowDeiconified (WindowEvent event) 	{ }
	public void windowClosed (WindowEvent event) 		{ }
	public void windowOpened (WindowEvent event)		{ }
	
	
	/**
	 * Handling of keyboard events in standalone mode.
	 */
	public void keyPressed (KeyEvent event)
	{
		int keyCode = event.getKeyCode();
		
		// A lone Ctrl or Shift press is ignored, so that only the full Ctrl+Shift+X combination
		// below exits.
		if (keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_SHIFT)
			return;
		
		if (keyCode == KeyEvent.VK_X && event.isShiftDown() && event.isControlDown())
			System.exit (0);
	}
	
	public void keyReleased (KeyEvent event) { }
	
	public void keyTyped (KeyEvent event) { }
	
	
	public void paint (Graphics g)
	{
		int x = 10, y = 30, d = 15;
		g.setColor (Color.blue);	
		g.drawString (AppConfig.getProductName() + " Lite v." + AppConfig.getVersion(), x, y);
		g.drawString (AppConfig.getWebsite(), x, y + d);
		
		if (messageLines != null)
		{
			for (int i = 0; i < messageLines.length; i++)
			{
				// Message lines start at 3 * y = 90 pixels and are spaced d = 15 apart, so the
				// second line is drawn at 105. This keeps them below the two version lines at 30
				// and 45.
				g.drawString (messageLines[i], x, 3 * y + i * d);
			}
		}
	}
	
	
	/**
	 * Show a (formatted) text message
 	 * on the screen below the version info.
	 *
	 * @param message the text
	 */
	private void showMessage (String message)
	{
		if (message == null)
			return;

		// Each call replaces the lines shown before, so only the most recent message stays on
		// screen.
		messageLines = StringUtil.splitString(message, '\n');
		if (messageLines != null)
		{
			System.out.println ("\n");
			System.out.println (AppConfig.getProductName() + " Lite v." + AppConfig.getVersion() + ", " + AppConfig.getWebsite());
			for (int i = 0; i < messageLines.length; i++)
			{
				System.out.println (messageLines[i]);
			}
			System.out.println ("\n");
		}
		repaint();	// calls paint(g)
	}
	
	
	
	// ********************************************************************************
	// part 2: the main entry, either main() for standalone app or run()
	// ********************************************************************************
	
	
	/**
	 * Main entry point for this class in standalone mode as local application.
	 *
	 * The frame will be scaled to support different screen resolutions.
	 */
	public static void main(String[] args)
	{	
		jvLite applet = new jvLite();
		ScaledFrame frame = new ScaledFrame (applet, AppConfig.getProductName() + " Lite v." + AppConfig.getVersion(), args);

		frame.pack();
		
		String osName = System.getProperty ("os.name");
		// On Windows the frame gets both a position and a size; elsewhere only the size is set.
		if (osName != null && osName.toLowerCase().startsWith ("win"))
		{
			frame.setBoundsScaled (375, 5, 640, 512);	// scaled to support larger resolutions than 640*480
		}
		else
		{
			frame.setSizeScaled (640, 512);
		}		
		// The frame must be assigned before init(). The thread started there runs run(), and
		// getParameter() decides between system properties and applet parameters by checking
		// whether frame is null.
		applet.frame = frame;
		applet.init();
		frame.addWindowListener (applet);
		frame.setVisible (true);
    }

	
  	// ********************************************************************************
	// part 3: process parameters from applet or standalone command line
 	// (including geometry reading and chart's creation)
	// ********************************************************************************
	
	
	/**
	 * Apply the applet or command line parameters to the given BoardView.
	 * Not all of the possible settings are supported here.
	 *
	 * @return true if any of the handled parameters was given
	 */
	private boolean applyParameters (BoardView chart)
	{
		boolean modified = false;
		boolean viewSet = false;
		String buf = null;
		
		if ( (buf = getParameter ("Antialias")) != null)
		{
			// Each "Show"/"Hide" style parameter is compared without regard to case. Any value
			// other than "Show" turns the setting off.
			chart.setAntiAlias (buf.equalsIgnoreCase ("Show"));
			modified = true;
		}
		if ( (buf = getParameter ("Axes")) != null)
		{
			chart.setAxesEnabled (buf.equalsIgnoreCase ("Show"));
			modified = true;
		}
		if ( (buf = getParameter ("Background")) != null)
		{
			Color color = ColorArrays.parseColor (buf);
			chart.setBackgroundColor (color);
			modified = true;
		}
		else if ( (buf = getParameter ("BGCOLOR")) != null)	// web browser tag
		{
			Color color = ColorArrays.parseColor (buf);
			chart.setBackgroundColor (color);
			modified = true;
		}
		if ( (buf = getParameter ("BackgroundImage")) != null)
		{
			chart.setBackgroundImageName (buf);
			String fit = null;
			// An unknown fit value leaves the fit unchanged, but the image is still switched on
			// below.
			if ( (fit = getParameter ("BackgroundImageFit")) != null)
			{
				if (fit.equalsIgnoreCase ("center"))
					chart.setBackgroundImageFit (0);
				else if (fit.equalsIgnoreCase ("fit"))
					chart.setBackgroundImageFit (1);
				else if (fit.equalsIgnoreCase ("resize"))
					chart.setBackgroundImageFit (2);
				else if (fit.equalsIgnoreCase ("tesselate"))
					chart.setBackgroundImageFit (3);
			}
			chart.setBackgroundImageShown (true);
			modified = true;
		}
		if ( (buf = getParameter ("Border")) != null)
		{
			chart.setOption (4L, buf.equalsIgnoreCase ("Show"));
			modified = true;
		}
		if ( (buf = getParameter ("BoundingBox")) != null)
		{
			chart.setBoundingBoxShown (buf.equalsIgnoreCase ("Show"));
			modified = true;
		}
		if ( (buf = getParameter ("Copyright")) != null)
		{
			((InteractiveChart)chart).setCopyrightShown (buf.equalsIgnoreCase ("Show"));
			modified = true;
		}
		if ( (buf = getParameter ("Depthcue")) != null)
		{
			chart.setDepthCue (buf.equalsIgnoreCase ("Show"));
			modified = true;
		}
		if ( (buf = getParameter ("EdgeAura")) != null)
		{
			chart.setEdgeAura (buf.equalsIgnoreCase ("Show"));
			modified = true;
		}
		if ( (buf = getParameter ("ForegroundImage")) != null)
		{
			chart.setForegroundImageName (buf);
			String bgfit = null;
			if ( (bgfit = getParameter ("ForegroundImageFit")) != null)
			{
				if (bgfit.equalsIgnoreCase ("center"))
					chart.setForegroundImageFit (0);
				else if (bgfit.equalsIgnoreCase ("fit"))
					chart.setForegroundImageFit (1);
				else if (bgfit.equalsIgnoreCase ("resize"))
					chart.setForegroundImageFit (2);
				else if (bgfit.equalsIgnoreCase ("tesselate"))
					chart.setForegroundImageFit (3);
			}
			chart.setForegroundImageShown (true);
			modified = true;
		}
		if ( (buf = getParameter ("Frame")) != null)
		{
			chart.setFrameShown (buf.equalsIgnoreCase ("Show"));
			modified = true;
		}
		if ( (buf = getParameter ("Sorting")) != null)
		{
			chart.setSorting (buf.equalsIgnoreCase ("Show"));
			modified = true;
		}
		if ( (buf = getParameter ("Interest")) != null)
		{
			PdVector interest = GeometryUtil.parseVector (buf);
			// A value that cannot be parsed is ignored, but the parameter still counts as given
			// for the modified and viewSet flags.
			if (interest != null)
				chart.getTile().setTranslation (interest);

			modified = true;viewSet = true;
		}
		if ( (buf = getParameter ("ViewDir")) != null)
		{
			PdVector direction = GeometryUtil.parseVector (buf);
			if (direction != null)
				chart.getTile().setViewDirection (direction);

			modified = true;
		}
		if ( (buf = getParameter ("UpDir")) != null)
		{
			PdVector orientation = GeometryUtil.parseVector (buf);
			// The up direction is only applied if it can be normalized.
			if (orientation != null && orientation.normalize() == true)
				chart.getTile().setUpVector (orientation);

			modified = true;
		}
		if ( (buf = getParameter ("Roll")) != null)
		{
			double roll = DoubleSlider.parseDoubleSafe (buf);
			// A value of 0 is treated like an absent value and leaves the current roll unchanged.
			// The same applies to Distance, while Perspective below accepts 0.
			if (roll != 0.0)
				chart.getTile().rotateAroundAxis (roll);

			modified = true;
		}
		if ( (buf = getParameter ("Distance")) != null)
		{
			double distance = DoubleSlider.parseDoubleSafe (buf);
			if (distance != 0.0)
				chart.getTile().setWidthScale (distance);

			modified = true;viewSet = true;
		}
		if ( (buf = getParameter ("Perspective")) != null)
		{
			double perspective = DoubleSlider.parseDoubleSafe (buf);
			chart.getTile().setZoom (perspective);
			modified = true;
		}
		if ( (buf = getParameter ("Title")) != null)
		{
			chart.setName (buf);
			chart.setTitleShown (true);
			modified = true;
		}
		if ( (buf = getParameter ("ZBuffer")) != null)
		{
			chart.setZBuffer (buf.equalsIgnoreCase ("Show"));
			modified = true;
		}

		// MajorMode and the two parameters after it do not set modified, and unrecognized values
		// are ignored.
		if ( (buf = getParameter ("MajorMode")) != null)
		{
			if (buf.equalsIgnoreCase ("rotate"))
				chart.setMajorMode (0);
			else if (buf.equalsIgnoreCase ("rotate-xy"))
				chart.setMajorMode (17);
			else if (buf.equalsIgnoreCase ("scale"))
				chart.setMajorMode (1);
			else if (buf.equalsIgnoreCase ("translate"))
				chart.setMajorMode (3);
			else if (buf.equalsIgnoreCase ("translate-z"))
				chart.setMajorMode (4);
			else if (buf.equalsIgnoreCase ("initial"))
				chart.setMajorMode (6);
			else if (buf.equalsIgnoreCase ("pick"))
				chart.setMajorMode (5);
		}
		
		if ( (buf = getParameter ("DirectSelect")) != null)
		{
			if (buf.equalsIgnoreCase ("show"))
			{
				chart.setDirectSelect (true);
			}
		}
		if ( (buf = getParameter ("LocalTransform")) != null)
		{
			if (buf.equalsIgnoreCase ("show"))
			{
				chart.setLocalTransform (true);	// show local transforms
			}
		}
					
		// Only Interest and Distance set viewSet.
		if (viewSet == true)	// view parameters have changed
			chart.setRedrawing (false);
		
		return modified;
	}
	
	
	/**
	 * Loads an image from a file, returns null if it could not be loaded.
	 */
	private Image loadImage (String codebase, String url)
	{
		if (url == null)
			return null;
		
		Image image = GeometryUtil.loadImage (codebase + url);
		// An image that loads but fails the check is treated as not loadable.
		if (image != null && GeometryUtil.waitForImage (AppConfig.getFrame(), image) == false)
			return null; 
		
		return image;
	}
	
	
	/**
	 * The main entry of an applet thread, called from init()
	 * or from main(), may also be called explicitly.
	 */
	public void run()
	{
		AppConfig.init (this, frame);
		// Whole scene setup is serialized on the shared frame object, so concurrent calls to run()
		// cannot interleave.
		synchronized (AppConfig.getFrame())
		{
			String chartUrl = getParameter ("displayFile"); 			// get reference to chart's display parameters in JVD file format
			// Relative names are resolved against the code base only in applet mode. Absolute
			// http, https, ftp and file URLs are used as given.
			if (chartUrl != null && AppConfig.isStandalone() == false && chartUrl.startsWith ("http:") == false && chartUrl.startsWith ("https:") == false && chartUrl.startsWith ("ftp:") == false && chartUrl.startsWith ("file:") == false)
				chartUrl = AppConfig.getCodeBase() + chartUrl;		// if relative and local, point to current directory
				
			String modelUrl = getParameter ("Model"); 					// get reference to surface model from parameter Model
			if (modelUrl == null)
				modelUrl = getParameter ("INPUT_FILE");				// get reference to surface model from parameter INPUT_FILE
				
			SurfaceModel[] material = null;
			ChartStyle settings = null;
				
			InteractiveChart chart = new InteractiveChart (this, frame);
			
			if (frame != null)
				chart.addKeyListener (this);
			
			if (background != null)
				chart.setBackgroundColor (background);
				
			// When a JVD file will supply the display settings, redrawing is switched off until
			// those settings are applied.
			if (chartUrl != null)
				chart.setRedrawing (false);	// save recomputation

			if (modelUrl != null)		// first priority for surface geometry
			{
				String filename = modelUrl;
				String codebase = AppConfig.getCodeBase();
				if (AppConfig.isStandalone() == false && modelUrl.startsWith ("http:") == false && modelUrl.startsWith ("https:") == false && modelUrl.startsWith ("ftp:") == false && modelUrl.startsWith ("file:") == false)
					filename = codebase + modelUrl;

				String fmt = GeometryUtil.getBaseName (modelUrl);	// file extension, e.g. mgs
				// A model name without a format extension ends setup silently, without a message.
				if (StringUtil.isEmpty (fmt))
					return;
				
				String format = fmt.toLowerCase();
				BufferedReader reader = GeometryUtil.openReader (filename);
				if (reader != null)
				{
					if (format.indexOf ("byu") != -1)
					{
						ModelLoader loader = new ModelLoader(0);
						material = loader.load (reader);
					}
					else if (format.indexOf ("stl") != -1)
					{
						StlReader loader = new StlReader();

						// binary STL files are read from a data stream
						// instead of the buffered reader 
						try
						{
							// Binary STL cannot be read through the character reader. In that case
							// the reader is closed and the same file is reopened as a data stream.
							if (StlReader.isAsciiStl (reader))
								material = loader.load (reader);
							else
							{
								reader.close();
								DataInputStream input = GeometryUtil.openStream2 (filename);
								material = loader.loadBinary (input);
								input.close();
							}
						}
						catch (IOException io)
						{
							showMessage ("IOException thrown in PgStlLoader read binary.");
						}
					}
					else if (format.indexOf ("jvx") != -1)
					{
						JavaViewModelReader loader = new JavaViewModelReader();
						material = loader.load (reader);

						if (material != null)
						{
							for (int i = 0; i < material.length; i++)
							{
								String name = material[i].getTextureName();	// texture image if not null
								if (name != null)
								{
									// Texture names are resolved relative to the directory of the
									// model file, not the code base.
									Image image = loadImage (GeometryUtil.getParentPath (filename), name); 

									if (image != null)
									{
										material[i].setTexture (image);
										material[i].setTextureImage (GeometryUtil.getParentPath (filename) + name);	// save fully qualified image name
									}
								}
							}
						}
					}
					else if (format.indexOf ("mgs") != -1 || format.equalsIgnoreCase ("m"))
					{
						ModelLoader loader = new MgsReader();
						loader.read (reader);

						// When model groups were produced, only the first group is displayed.
						if (loader.getModified() == true)
						{
							SurfaceModel[][] multiple = loader.getModelGroups();
							if (multiple != null && multiple[0] != null)
								material = multiple[0];
						}
						else
							material = loader.getModels();

						// Settings embedded in the model are kept only if no JVD file is given. A
						// JVD file would replace them below in any case.
						if (chartUrl == null)
							settings = loader.getSettings();
					}
					else if (format.indexOf ("mpl") != -1)
					{
						SceneParser loader = new SceneParser();
						material = loader.load (reader);
							
						if (chartUrl == null)
							settings = loader.getSettings();
					}
					else if (format.indexOf ("obj") != -1 || format.indexOf ("edg") != -1)
					{
						ObjReader loader = new ObjReader();
						material = loader.load (reader);
					}
					else
					{
						showMessage ("Format \"" + format + "\" not supported in jvLite,\n" + "model = " + modelUrl);
						return;
					}
				}
				else
				{
					showMessage ("Failed to open file = " + filename
						+ (codebase != null ? "\n\n" + "at codeBase = " + codebase : ""));

					return;
				}
			}
			else if (modelUrl == null)
			{
				// The loop does not stop at the first match. If several of these parameters are
				// given, the last one found in this order supplies the models and settings.
				String[][] formats = {{"file", "mgs"}, {"input", "mgs"}, {"mathematica", "mgs"}, {"maple", "mpl"}, {"javaview", "jvx"}};
		
				for (int i = 0; i < formats.length; i++)
				{
					BufferedReader reader = null;

					if ( (modelUrl = getParameter (formats[i][0])) != null)
					{
						if (formats[i][0].equalsIgnoreCase ("file"))
						{
							// Reading from standard input applies only in standalone mode; applets
							// skip the "file" parameter.
							if (frame == null)
								continue;
								
							reader = new BufferedReader (new InputStreamReader (System.in));
						}		
						else
						{
							// For these parameters the value is the model text itself, not a file
							// name.
							reader = new BufferedReader (new StringReader (modelUrl));
						}
					}
						
					if (reader != null)
					{
						String modif = getParameter ("Animate");

						boolean modified = (modif != null && modif.equalsIgnoreCase ("show"));

						if (formats[i][1].equals ("mgs"))
						{
							ModelLoader loader = new MgsReader();
							loader.setModified (modified);
							loader.read (reader);

							if (loader.getModified() == true)
							{
								SurfaceModel[][] multiple = loader.getModelGroups();
								if (multiple != null && multiple[0] != null)
									material = multiple[0];
							}
							else
								material = loader.getModels();

							if (chartUrl == null)
								settings = loader.getSettings();
						}
						else if (formats[i][1].equals ("mpl"))
						{
							SceneParser loader = new SceneParser();
							material = loader.load (reader);

							if (chartUrl == null)
								settings = loader.getSettings();
						}
						else if (formats[i][1].equals ("jvx"))
						{
							JavaViewModelReader loader = new JavaViewModelReader();
							material = loader.load (reader);
						}
						else
							material = null;
					}
				}
			}
			
			if (material == null)
			{
				showMessage ("Loading failed.\n" + "Model = " + modelUrl);

				return;
			}
			
			// compute missing normals, register models in chart
			boolean shareGeometryInstances = true;			// by default share geometries
			String buf = null;
			// Sharing stays on only when the parameter is absent or equals "Hide". Any other given
			// value turns it off.
			if ( (buf = getParameter ("InstanceSharing")) != null)
				shareGeometryInstances = buf.equalsIgnoreCase ("Hide");
			
			for (int i = 0; i < material.length; i++)
			{
				if (material[i].getNormals() == null)
					material[i].computeVertexNormals();
				if (material[i].getFaceNormals() == null)
					material[i].computeFaceNormals();
				
				material[i].setShared (shareGeometryInstances);
				chart.addModel (material[i]);
				// Entries are cleared after being handed to the chart, so that the garbage
				// collection below can reclaim what only the loader held.
				material[i] = null;
			}
			material = null;
			AppConfig.forceGc();
			
			if (chartUrl != null)
			{
				ChartStyle[] buffer = ViewParser.parseFile (chartUrl);	// display settings from the JVD file replace those of the model

				if (buffer != null && buffer.length != 0)
					settings = buffer[0];
			}
			
			if (settings != null)	// InteractiveChart scene style
			{
				settings.saveTo (chart);
			}
			
			// Applet or command line parameters are applied after the JVD or model settings, so
			// they override them.
			applyParameters (chart);	// overwrite appearance from JVD file if some more parameters in applet header
			chart.rebuild();
			
			
			// start animation if parameter "AutoRotate" found
			if ( (buf = getParameter ("AutoRotate")) != null)
			{
				String rotDir = null;
				// If RotDir cannot be parsed, no rotation axis is set, yet the animation below may
				// still start.
				if ( (rotDir = getParameter ("RotDir")) != null)
				{
					PdVector direction = GeometryUtil.parseVector (rotDir);
					
					if (direction != null)
						chart.rotateAbout (direction, 0.06283185307179587);
				}
				else
					chart.rotateAbout (new PdVector (0.0, 1.0, 0.0), 0.06283185307179587);
					
				// Any AutoRotate value sets the axis, but only "Show" actually starts the
				// animation.
				if (buf.equalsIgnoreCase ("Show"))
				{
					chart.setAutoRotate (true);
					chart.startAnimation();
				}
			}
			
			// create GUI components and post content into applet
			setLayout (new BorderLayout());	// Applet default layout is FlowLayout
			add ("Center", chart);
			chart.requestFocus();

			validate();	// layout container newly at first

		}
	}
	
	
	/**
	 * Return parameter pair from command line, if program is started as standalone application,
	 * otherwise from applet wrapper.
	 */
	public String getParameter (String key)
	{
		String value = null;
		
		// In standalone mode parameters come from system properties with lower-case keys. For
		// example, the parameter Background is read from -Dbackground=...
		if (frame != null)
			value = System.getProperty (key.toLowerCase());
		else
			value = super.getParameter (key);
			
		return value;
	}
	
	// Applet part
	
	/**
	 * Applet initialization.
	 * Only defaults and overwritings are treated here.
	 * AWT-, GUI-specific calls must be performed
	 * in the thread-part.
	 */
	public void init()
	{
		repaint();
		
		String buf = null;
		// The || short-circuits, so BGCOLOR is read only when Background is missing.
		if ( (buf = getParameter ("Background")) != null ||
		(buf = getParameter ("BGCOLOR")) != null
		)
		{
			background = ColorArrays.parseColor (buf);
		}
  
		// Scene loading and GUI construction happen in run() on this separate thread, so init()
		// returns immediately.
		Thread animator = new Thread (this, AppConfig.getProductName() + " Lite: initialize applet ...");
		animator.setPriority (Thread.NORM_PRIORITY);
		animator.start();
	}


	public String getAppletInfo()
	{
		return (
  				"Name: " + getClass().getName() + "\r\n" +
  				"Author: Alex Example\r\n" +
				"Version: " + AppConfig.getVersion() + "\r\n" +
  				"JavaView Lite - Tiny geometry viewer for JVX and\r\n" +
  				"BYU/Maple/Mathematica/OBJ/STL file formats plus JVD display settings.\r\n"
  			);
	}
	
	
	public void finalize() throws Throwable
	{
		super.finalize();
	}
	
	
	public void stop() { }
	
	
  	public void destroy()
	{
		// Dropping the frame reference makes any later getParameter() call read applet parameters
		// instead of system properties.
		frame = null;
		AppConfig.reset();
		AppConfig.forceGc();
  	}
	
	
} // class jvLite
