/*
 * Looks up display text by numeric string key. On its first call, getString builds a shared
 * Hashtable from the built-in key/value table, then returns the stored text; for unknown keys it
 * returns whatever is stored under the "???" key. loadBundle can add entries from a module by
 * instantiating that module's resource class and copying its pairs into the same cache.
 */
import java.util.Hashtable;

public class ResourceStrings {

    // default entries as key/value pairs
    public static final String[] defaultEntries = {
            "12001", "Parametrized Surfaces (initial version)",
            "12002", "Coordinate Axes",
            "12003", "Ruler (initial version)",
            "12004", "Rivara Refinement (initial version)",
            "12005", "WRL/VRML Filter (initial version)",
            "12006", "PSGr PostScript Graphics (initial version)",
            "12007", "Formula Parsing",
            "12008", "Image Export",
            "12009", "Message Boxes",
            "12017", "Authors",
            "12018", "Contributors",
            "21103", "Close",
            "21153", "Exit",
            "21167", "Console",
            "21183", "About",
            "21184", "Major Modes",
            "21185", "Rotate, Orbit",
            "21186", "Scale",
            "21187", "Translate",
            "21188", "Pick Vertex",
            "21189", "New Display",
            "21190", "Save EPS ...",
            "21191", "Control Panel",
            "21192", "Help",
            "21226", "Rotate, XY-Plane",
            "24133", "Notify",
            "24134", "Warning",
            "24135", "Error",
            "24136", "Clear",
            "24137", "OK",
            "24138", "Cancel",
            "24139", "Hide",
            "24140", "Close",
            "24162", "Perspective",
            "24163", "X-Y",
            "24164", "X-Z",
            "24165", "Y-Z",
            "24166", "X-Y Projection",
            "24167", "X-Z Projection",
            "24168", "Y-Z Projection",
            "24317", "About Applet",
            "24318", "About",
            "28006", "Missing applet info",
            "28009", "Initializing ...",
            "???", "",
    };

    /**
     * Indexed by module group; loaded marks groups already handled, whether or not their load
     * succeeded.
     */
    public static boolean loaded[];
    public static boolean attempted[];
    public static Hashtable cache = null;
    public static boolean inFallback = false;


    /**
     * getString must have run first, because this method reads loaded and writes into cache.
     */
    public static void loadBundle(int grp) {

        if (loaded[grp]) /* bundle is loaded or not available?       */
            return;
        // The flag is set before the availability check, so a missing module or resource class is
        // not tried again.
        loaded[grp] = true;

        if (!AppConfig.isModuleAvailable(grp))
            return;

        ResourceStrings psres;
        psres = (ResourceStrings) GeometryUtil.instantiateClass(AppConfig.moduleNames[grp] + ".rsrc.PsResource");
        if (psres == null)
            return;
        // Entries must alternate key and text; an odd length throws ArrayIndexOutOfBoundsException
        // on the last key.
        String[] text = psres.readEntries();
        for (int i = 0; i < text.length; i += 2)
            cache.put(text[i], text[i + 1]);
    }


    /**
     * Synchronized because it builds and reads static tables that all callers share.
     */
    public static synchronized String getString(String msgKey) {
        if (loaded == null)
            initTables();
        Object value = null;
        if (cache == null) {
            cache = new Hashtable((int) (defaultEntries.length * 0.6));
            String[] text = defaultEntries;
            for (int i = 0; i < text.length; i += 2)
                cache.put(text[i], text[i + 1]);
        }
        value = cache.get(msgKey);
        for (int grp = 0; grp < 0 && value == null; grp++) {
            if (!loaded[grp] && AppConfig.isModuleAvailable(grp)) {
                loadBundle(grp);
                value = cache.get(msgKey);
            }
        }
        // While inFallback is set, a nested fallback lookup returns the literal "???".
        if (value == null) {
            if (inFallback)
                return "???";
            inFallback = true;
            String msg = (String) cache.get("???");
            inFallback = false;
            return msg;
        } else {
            return (String) value;
        }
    }

    public String[] readEntries() {
        return null;
    }


    /**
     * Creates the per-group status arrays; getString calls this on first use, while loaded is
     * still null.
     */
    public static void initTables() {
        loaded = new boolean[0];
        attempted = new boolean[0];
        for (int n = 0; n < 0; n++) {
            loaded[n] = false;  /* assume failure                           */
            attempted[n] = false;  /* did not try this bundle yet              */
        }
    }
}
