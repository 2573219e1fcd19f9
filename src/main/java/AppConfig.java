/*
 * Holds process-wide settings as mutable static state, filled in by init(applet, frame). The init
 * method calls detectOs to set the OS row, screen scale, file separator and module flags, then
 * works out the code base and the language and loads message bundles. After that, getFont,
 * getTitle and getMessage read that state, so they give default answers if called before init.
 * Fonts and module probes are cached in static arrays and built on first use.
 */
import java.applet.Applet;
import java.awt.Font;
import java.awt.Frame;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Collection of configuration routines.
 */
public final class AppConfig {

	public static String titleSuffix = "";
	public static final String[] authors =
	{ "Alice Example", "Bob Sample", "Carol Tester", "Dave Demo" };
	public static String website = "www.viewer.example";
	public static String helpPath = "jars/help.html";
	public static String systemFontsPath = "jars/systemFonts.html";
	public static String logoPath = "images/JavaViewLogo.gif";
	public static String iconPath = "images/jvIcon.gif";
	public static String launchImagePath = "images/jvLaunch.jpg";
	public static String toolbarIconPath = "rsrc/jvToolbar16.gif";
	public static String scenegraphIconPath = "rsrc/jvScenegraph14.gif";
	/**
	 * Screen scale factor, either 1 or HDPI (2). getTitle uses dpiScale-1 as an index into
	 * dpiSuffixes, so any other value breaks it.
	 */
	public static int dpiScale = 1;
	public static final String[] dpiSuffixes = { "", "HDPI" };

	/**
	 * The defaults arrays are returned by getDefaultsFor as shared references, so a caller that
	 * writes into one changes it for every later caller.
	 */
	public static final int[] defaults11 = { 3, 1, 0 };
	public static final int[] defaults12 = { 1, 10, 2 };
	public static final int[] defaults13 = { 0, 99, 12 };
	public static final int[] defaults14 = { 0, 0, 1 };
	public static final int[] defaults15 = { 0, 0, 2};
	public static final int[] defaults16 = { 0, 90, 1};
	public static final int[] defaults17 = { 1, 0, 0};
	public static Locale locale;
	public static ResourceBundle[] resourceBundles;
	public static String codeBase = null;
	public static String homeDir = null;
	public static char fileSeparator = '/';
	public static boolean standalone = true;
	public static java.applet.Applet applet;
	public static java.awt.Frame mainFrame;
	public static boolean initialized = false;
	/**
	 * Row index into fontNames, fontStyles and fontSizes. It stays 0, the Windows row, when
	 * detectOs finds no matching OS name.
	 */
	public static int osIndex = 0;
	public static String osName = null;

	
	/*
	 * Returns the font of the given type for the current OS, creating and
	 * caching it on first use.
	 */
	public static Font getFont(int fontType) {
		// A type outside 0..NUM_FONTS-1 falls back to type 0 instead of throwing.
		if (fontType < 0 || fontType >= NUM_FONTS)
			fontType = 0;
		
		// detectOs sets fontCache to null after a new OS is detected, so the cache is rebuilt here
		// for the new row.
		if (fontCache==null) {
			fontCache = new Font[NUM_FONTS];
		}
		if (fontCache[fontType] == null) {
			// The point size is multiplied by the scale at creation time only. For example,
			// osIndex 3, type 2 and dpiScale 2 give 2*12 = 24. A later change of scale does not
			// resize fonts that are already cached.
			fontCache[fontType] = 
				new Font(
					fontNames[AppConfig.osIndex][fontType], 
					fontStyles[AppConfig.osIndex][fontType],
					getDpiScale() * fontSizes[AppConfig.osIndex][fontType]);
		}
		return fontCache[fontType];
	}
	
	
	public static char getFileSeparator() {
		return fileSeparator;
	}
	public static String getHomeDir()	{
		return homeDir;
	}
	public static void setCodeBase(String s)
	{
		codeBase = s;
		if (codeBase == null)
			return;
		// Only file: URLs have %20 turned back into spaces, so a path with spaces can be used as a
		// local directory.
		if (codeBase.startsWith("file:"))
			codeBase = StringUtil.replaceAll(codeBase, "%20", " ");
		codeBase = GeometryUtil.normalizeSeparators(codeBase, true);
	}
	public static String getCodeBase() {
		return codeBase;
	}
	public static void setUserDir(String s) {
	}
	/**
	 * Parse command line arguments and add them as
	 * (type = value) entries into specified properties
	 * object. "&lt; f" and "&gt; f" set stdin and stdout,
	 * an argument ending in ".jvd" is the display file,
	 * all other arguments are joined by ";" as model.
	 */
	public static void parseArguments(String[] args, java.util.Properties p) {

		if (args == null || args.length == 0) {
			return;
		}

		String models = null;

		// Arguments are read left to right. A "<" or ">" that is the last argument has no operand,
		// so it falls through to the model list.
		for (int i = 0; i < args.length; i++) {
			String param = args[i];
			if (param.equals("<") && i+1 < args.length) {
				i++;
				p.put("stdin", args[i]);
				continue;
			}
			if (param.equals(">") && i+1 < args.length) {
				i++;
				p.put("stdout", args[i]);
				continue;
			}
			int splitter = param.indexOf('=');
			if (splitter > -1) {
				// Keys are lower-cased, but values keep their case. Only one leading and one
				// trailing double quote is removed. For example, Title="My Model" stores key title
				// with value My Model.
				String name = param.substring(0, splitter).toLowerCase();
				String value = param.substring(splitter+1);
				// remove leading "
				if (value.startsWith("\"")) {
					value = value.substring(1);
				}
				// remove trailing "
				if (value.endsWith("\"")) {
					value = value.substring(0, value.length()-1);
				}
				p.put(name, value);
			} else { // save other parameters as models or viewer display file
				// The display file is chosen by suffix alone, so a later .jvd argument replaces an
				// earlier one.
				if (param.endsWith(".jvd")) {
					p.put("displayfile", param);
				} else {
					if (models == null)
						models = param;
					else
						models += ";"+param;
				}
			}
		}
		// Plain arguments are joined in order. For example, a.obj b.obj gives "a.obj;b.obj". This
		// overwrites any model=... entry given earlier as key=value.
		if (models != null)
			p.put("model", models);
	}
	// Detect os, read monitor dpi, file separator and module flags
	public static void detectOs() {
		try { // try to get OS
			osName = System.getProperty("os.name");
			if (osName != null) {
				osName = osName.toLowerCase();
				// Matching is by prefix of the lower-cased name. Any other OS keeps the current
				// osIndex.
				if (osName.startsWith("win"))
					osIndex = OS_WINDOWS;
				else if (osName.startsWith("irix"))
					osIndex = OS_IRIX;
				else if (osName.startsWith("sun"))
					osIndex = OS_SUN;
				else if (osName.startsWith("linux"))
					osIndex = OS_LINUX;
				fontCache = null;
			}
			if (isStandalone()) {
				String s = System.getProperty("monitor.dpi");
				// HDPI is chosen only when the value is exactly "2". Any other value leaves
				// dpiScale unchanged.
				if (!StringUtil.isEmpty(s) // property is set
					&& s.equals(/* monitor dpi */"2")) {
					dpiScale = HDPI;
					// The title carries the HDPI suffix, so an existing main frame is renamed to
					// match.
					if (mainFrame != null)
						mainFrame.setTitle(getTitle());
				}
				s = System.getProperty("file.separator");
				if (s != null && s.length() != 0)
					fileSeparator = s.charAt(0);
				s = System.getProperty("archive.dev");
				if (s != null) {
					// An archive.dev setting marks dev as loaded and clears the dev6 check, so
					// that the next isModuleAvailable(4) call probes for that class.
					moduleLoaded[MODULE_DEV] = true;
					moduleLoadChecked[MODULE_DEV6] = false;
				}
			} else if (applet != null) {
				String s = applet.getParameter("monitor.dpi");
				if (!StringUtil.isEmpty(s) // property is set
					&& s.equals(/* monitor dpi */"2"))
					dpiScale = HDPI;
				s = applet.getParameter("archive.dev");
				if (s != null) {
					moduleLoaded[MODULE_DEV] = true;
					moduleLoadChecked[MODULE_DEV6] = false;
				}				
			}
		} catch (SecurityException e) {
			// A SecurityException stops detection part way through, so any fields set before it
			// keep their new values.
			System.out.println("... not succeeded to access OS.NAME !!!\nException = "+e.toString());
		}
	}
	public static int getDpiScale() {
		return dpiScale;
	}
	public static int getOsIndex() {
		return osIndex;
	}
	public static String getTitle() {
		String res = getProductName() + " v" + getVersion();
		// With scale 1 the suffix is empty and is left out. With scale 2 the title ends in "
		// HDPI".
		if (!StringUtil.isEmpty(dpiSuffixes[dpiScale - 1]))
			res += " " + dpiSuffixes[dpiScale - 1];
		return res;
	}
	public static String getProductName() {
		String res = "JavaView";
		if (!StringUtil.isEmpty(titleSuffix))
			res += "'" + titleSuffix;
		return res;
	}
	public static String getLogoPath() {
		return logoPath;
	}
	public static String getVersion() {
		final String FINAL_RELEASE = "5.03.003";

		String vName = FINAL_RELEASE;
		// A release ending in ".000" is shown without it, so "5.03.000" becomes "5.03". The cut is
		// made at the last ".000" found anywhere in the string.
		int cutAt = vName.lastIndexOf(".000");
		if (cutAt == -1) {
			return vName;
		}
		vName = vName.substring(0, cutAt);
		return vName;
	}
	public static String getCopyright() {
		return "\u00a9 1997-2020";
	}
	public static String getWebsite() {
		return website;
	}
	public static String getAuthors() {
		String as = authors[0];
		for (int i = 1; i < authors.length; i++)
			as += ", "+authors[i];
		return as;
	}

	public static String getMessage(String key)
	{
		String msg = null;
		if (resourceBundles != null) {
			// Only bundles 0 to MODULE_DEV-1 are searched, in module order, and the first non-null
			// match wins. A lookup that throws, such as a missing key, counts as no match.
			for (int i = 0; i < MODULE_DEV; i++)
				if (resourceBundles[i] != null) {
					try {
						msg = resourceBundles[i].getString(key);
					} catch (Exception e) { msg = null; }
					if (msg != null)
						break;
				}
		}
		// If no bundle is loaded or none has the key, the text comes from ResourceStrings.
		if (msg == null) {
			msg = ResourceStrings.getString(key);
		}
		return msg;
	}
	/* Returns the key itself if untranslated is true.
	 * Parameter p is ignored.
	 */
	public static String getMessage(boolean untranslated, int p, String key)
	{
		if (!untranslated)
			return getMessage(key);
		return key;
	}
	public static String getMessage(int key)
	{
		// The number is used as a decimal string key, so 42 looks up "42".
		return getMessage(Integer.toString(key));
	}
	public static boolean isModuleAvailable(int module) {
		if (module >= 0 && module < moduleNames.length) {
			// The class is looked up at most once per module. After that the cached result in
			// moduleLoaded is returned.
			if (!moduleLoadChecked[module]) {
				moduleLoadChecked[module] = true;
				// The probe is a class named from the module name, for example
				// "jvx.rsrc.PsResource" for module 1. Any failure to load it counts as not
				// available.
				String className = moduleNames[module]+".rsrc.PsResource";
				Class cl = null;
				try {
					cl = Class.forName(className);
				} catch (ClassNotFoundException e) {
					cl = null;
				} catch (SecurityException e) {
					cl = null;
				} catch (Exception e) {
					cl = null;
				}
				moduleLoaded[module] = cl != null;
				return moduleLoaded[module];
			} else
				return moduleLoaded[module];
		}
		return false;
	}
	public static void setLanguage(String language) {
		// The counter goes up on every call, even when English is kept.
		incrementLocaleChanges();
		// English uses no bundles, so getMessage goes straight to ResourceStrings.
		if (language == null || language.equalsIgnoreCase("en")) {
			resourceBundles = null;
			return;
		}
		locale = Locale.ENGLISH;
		if (language.equalsIgnoreCase("de"))
			locale = Locale.GERMAN;
		else if (language.equalsIgnoreCase("fr"))
			locale = Locale.FRENCH;
		else if (language.equalsIgnoreCase("zh"))
			locale = Locale.CHINESE;
		else if (language.equalsIgnoreCase("it"))
			locale = Locale.ITALIAN;
		else if (language.equalsIgnoreCase("jp"))
			locale = Locale.JAPANESE;
		else
			locale = new Locale(language, "");
		// One bundle is loaded for each of the first MODULE_DEV modules, named
		// rsrc/Messages_<module>.
		resourceBundles = new ResourceBundle[MODULE_DEV];
		for (int i = 0; i < resourceBundles.length; i++)
		{
			String baseName = "rsrc/Messages_"+moduleNamesCopy[i];
			String resource = baseName+"_"+language+".properties";

			try {
				resourceBundles[i] = ResourceBundle.getBundle(baseName, locale);
				if (resourceBundles[i] != null) { // let us see whether the correct bundle was loaded
					// ResourceBundle.getBundle may fall back to another locale's bundle. A bundle
					// whose _language entry does not match the requested language is dropped. For
					// "jp" the locale language is "ja", so the bundle must say "ja". A bundle with
					// no _language key throws MissingResourceException and is set to null.
					if (!locale.getLanguage().equals(resourceBundles[i].getString("_language"))) {
						resourceBundles[i] = null;
					}
				}
				if (resourceBundles[i] == null){
					continue;
				}
			} catch (MissingResourceException e) {
				resourceBundles[i] = null;
			} // end of try-catch
		}
		// Without the first module's bundle, all bundles are dropped and every message comes from
		// ResourceStrings.
		if (resourceBundles[MODULE_JV] == null)
			resourceBundles = null;
	}
	/** Increment number of locale changes during session. */
	public static void incrementLocaleChanges() {
		localeChanges++;
	}

	public static Locale getLocale() {
		if (locale == null)
			return Locale.ENGLISH;
		return locale;
	}
	public static int[] getDefaultsFor(int kind) {
		switch (kind) {
		case 11:
			return defaults11;
		case 12:
			return defaults12;
		case 13:
			return defaults13;
		case 14:
			return defaults14;
		case 15:
			return defaults15;
		case 16:
			return defaults16;
		case 17:
			return defaults17;
		default:
			return null;
		}
	}

	public static void init(Applet a, Frame mf) {
		applet = a;
		mainFrame = mf;
		locale = Locale.ENGLISH;
		moduleLoadChecked[MODULE_DEV] = true;
		// The program counts as standalone when a frame is given or when there is no applet. An
		// applet together with a frame also counts as standalone.
		setStandalone(mainFrame != null || applet == null);
		// This must run before the class path is searched, because that search builds its pattern
		// from fileSeparator.
		detectOs();
		String version = null;
		String language = null;
		if (!isStandalone()) { // applet
			version = applet.getAppletInfo();
			if (version != null)
				version.replace('\n', '\t').replace('\r', '\n');
			// In an applet, the code base always comes from the applet and replaces any earlier
			// value.
			setCodeBase(applet.getCodeBase().toString());
			language = applet.getParameter("language");
		}
		else // program / main
		{
			String uDir = null;
			try {
				uDir = System.getProperty("user.dir");
				if (uDir != null)
				{
					uDir = GeometryUtil.normalizeSeparators(uDir, true);
					setUserDir(uDir);
				}
			} catch (SecurityException e) { }
			/*
			 *	Try to detect the installation directory from the class path.
			 */
			String jarpath = getHomeDir();
			if (StringUtil.isEmpty(jarpath)) {
				try {
					String pathSep = System.getProperty("path.separator");
					String cpath = System.getProperty("java.class.path");
					if (pathSep != null && cpath != null) {
						String[] pathParts = StringUtil.splitString(cpath, pathSep.charAt(0));
						for (int i = 0; i < pathParts.length; i++)
						{
							// The install directory is the class path entry up to the jar or
							// executable it names. For example, /opt/app/jars/javaview.jar gives
							// /opt/app/.
							int iLoc = pathParts[i].indexOf(
								"jars"+fileSeparator+"javaview.jar");
							if (iLoc > -1) { // javaview jar found.
								jarpath = pathParts[i].substring(0, iLoc);
								break;
							}
							iLoc = pathParts[i].indexOf("javaview.exe");
							if (iLoc > -1) { // javaview executable found.
								jarpath = pathParts[i].substring(0, iLoc);
								break;
							}
						}
						if (jarpath != null)
							jarpath = GeometryUtil.normalizeSeparators(jarpath, true);
					}
				}catch (SecurityException e) {}
			}

			String jPath = getCodeBase();
			// An existing code base is kept. Otherwise the order tried is the codebase system
			// property, then the install directory, then user.dir.
			if (StringUtil.isEmpty(jPath)) {
				try {
					jPath = System.getProperty("codebase");
				} catch(SecurityException e) {
				}
				if (StringUtil.isEmpty(jPath) && jarpath != null) {
					jPath = jarpath;
				}
				if (StringUtil.isEmpty(jPath) && uDir != null) {
					jPath = uDir;
				}
				if (!StringUtil.isEmpty(jPath))
					setCodeBase(jPath);
			}
			try {
				language = System.getProperty("language");
			} catch(SecurityException e) {}
		}
		// we need a default
		if (language == null)
			language = "en";

		setLanguage(language);

		// transform file names
		if (!initialized && isStandalone() && fileSeparator != '/')
		{
			helpPath = GeometryUtil.normalizeSeparators(helpPath, false);
			systemFontsPath = GeometryUtil.normalizeSeparators(systemFontsPath, false);
			logoPath = GeometryUtil.normalizeSeparators(logoPath, false);
			iconPath = GeometryUtil.normalizeSeparators(iconPath, false);
			launchImagePath = GeometryUtil.normalizeSeparators(launchImagePath, false);
			toolbarIconPath = GeometryUtil.normalizeSeparators(toolbarIconPath, false);
			scenegraphIconPath = GeometryUtil.normalizeSeparators(scenegraphIconPath, false);
		}
		initialized = true;
	}
	public static void reset() {
		applet = null;
		mainFrame = null;
		// Clearing initialized makes the next init act like the first one again, and getFrame will
		// build a new frame.
		rootFrame = null;
		initialized = false;
	}

	/**
	 * Try to force a gc.
	 */
	public static void collectGarbage(Runtime rt, int tryCount) throws Exception {
		long usedMemory = rt.totalMemory() - rt.freeMemory();
		long previousUsedMemory = Long.MAX_VALUE;
		int count = 0;
		// previousUsedMemory starts at Long.MAX_VALUE, so at least one collection runs when
		// tryCount > 0. The loop stops as soon as used memory no longer drops, or after tryCount
		// rounds.
		while ((usedMemory < previousUsedMemory) && count < tryCount) {
			rt.runFinalization();
			rt.gc();
			Thread.yield();
			previousUsedMemory = usedMemory;
			usedMemory = rt.totalMemory() - rt.freeMemory();
			count++;
		}
	}
	public static void forceGc(int tries, int collectGarbageTries) {
		final Runtime rt = Runtime.getRuntime();
		try {
			// Runs collectGarbage tries times. Any exception is swallowed, so a failed collection
			// never reaches the caller.
			for (int i = 0; i < tries; i++)
				collectGarbage(rt, collectGarbageTries);
		} catch (Exception e) {
		}
	}
	public static void forceGc() {
		forceGc(1, 1);
	}
	/** Returns root frame component. */
	public static Frame getFrame() {
		// The frame is created on first call with the title at that time. Later changes to the
		// title do not reach it.
		if (rootFrame == null)
			rootFrame = new Frame(getTitle());
		return rootFrame;
	}
	/** Returns applet. */
	public static java.applet.Applet getApplet() {
		return applet;
	}

	public static void setStandalone(boolean s) {
		standalone = s;
	}
	public static boolean isStandalone() {
		return standalone;
	}

	private static final int OS_WINDOWS = 0;
	private static final int OS_IRIX = 1;
	private static final int OS_SUN = 2;
	private static final int OS_LINUX = 3;
	private static final int HDPI = 2;
	/**
	 * This is the number of font types and so the column count of each font table.
	 */
	private static final int NUM_FONTS = 5;

	public static Font[] fontCache = new Font[NUM_FONTS];
	
	/**
	 * The rows are indexed by osIndex (0 to 3) and the columns by font type. The row count must be
	 * greater than the largest OS index.
	 */
	public static String[][] fontNames = new String[][] {
			new String[] {
				"SansSerif",
				"Monospaced",
				"SansSerif",
				"SansSerif",
				"SansSerif"
			},
			new String[] {
				"SansSerif",
				"Monospaced",
				"SansSerif",
				"SansSerif",
				"SansSerif"
			},
			new String[] {
				"SansSerif",
				"Monospaced",
				"SansSerif",
				"SansSerif",
				"SansSerif"
			},
			new String[] {
				"SansSerif",
				"Monospaced",
				"SansSerif",
				"SansSerif",
				"SansSerif"
			},
			new String[] {
				"SansSerif",
				"Monospaced",
				"SansSerif",
				"SansSerif",
				"SansSerif"
			},
	};
	/**
	 * Each entry is a Font style constant, taken from the same row and column as fontNames.
	 */
	public static int fontStyles[][] = new int[][] {
			new int[] {
				Font.PLAIN,
				Font.PLAIN,
				Font.BOLD,
				Font.BOLD,
				Font.BOLD
			},
			new int[] {
				Font.PLAIN,
				Font.PLAIN,
				Font.BOLD,
				Font.BOLD,
				Font.BOLD
			},
			new int[] {
				Font.PLAIN,
				Font.PLAIN,
				Font.BOLD,
				Font.BOLD,
				Font.BOLD
			},
			new int[] {
				Font.PLAIN,
				Font.PLAIN,
				Font.BOLD,
				Font.BOLD,
				Font.BOLD
			},
			new int[] {
				Font.PLAIN,
				Font.PLAIN,
				Font.BOLD,
				Font.BOLD,
				Font.BOLD
			},

	};
	/**
	 * These are base point sizes before scaling. getFont multiplies them by dpiScale.
	 */
	public static int fontSizes[][] = new int[][] {
			new int[] {
				12,
				12,
				12,
				14,
				12
			},
			new int[] {
				8,
				8,
				10,
				10,
				8
			},
			new int[] {
				12,
				12,
				14,
				14,
				12
			},
			new int[] {
				10,
				10,
				12,
				12,
				10
			},
			new int[] {
				8,
				8,
				10,
				10,
				8
			},
	};

	public static int localeChanges = 0;
	public static Frame rootFrame;

	private static final int MODULE_JV = 0;
	private static final int MODULE_DEV = 3;
	private static final int MODULE_DEV6 = 4;

	/**
	 * The array position of each name matches the MODULE_* constants: jv is 0, dev is 3 and dev6
	 * is 4.
	 */
	public static final String[] moduleNames = {"jv", "jvx", "vgp", "dev", "dev6"};

	/**
	 * dev and dev6 start as already checked, so isModuleAvailable returns their moduleLoaded value
	 * without probing.
	 */
	public static boolean[] moduleLoadChecked =
			{false, false, false, true, true};

	public static boolean[] moduleLoaded =
			{false, false, false, false, false};

	/**
	 * This refers to the same array as moduleNames, so a change to one is seen through the other.
	 */
	public static final String[] moduleNamesCopy = moduleNames;
}
