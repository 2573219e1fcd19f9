/*
 * Provides static helpers that convert, parse, blend and scale java.awt.Color values and packed
 * ARGB ints, plus an instance whose int array 'channels' holds one value per channel, with red,
 * green and blue in the first three slots. Instance setters write into 'channels', getColor reads
 * the first three slots back as a Color, and setColor also calls refreshViews. Every constructor
 * sizes 'channels' with ensureChannels before ensureName zeroes it, because fillChannels walks the
 * array. parseColor relies on StringUtil.splitString for its delimited forms.
 */
import java.awt.Color;

public final class ColorArrays extends NamedObject
{
    public int[] channels;
    
    // Formats the red, green and blue components joined by 'sep'.
    public static String joinComponents (Color c, String sep)
    {
	// Alpha is not included, so pure red joined with ", " gives "255, 0, 0".
	if (c == null) { return null; }
	int rgb = c.getRGB();
	int r = ((rgb >> 16) & 0xff);
	int g = ((rgb >> 8) & 0xff);
	int b = (rgb & 0xff);
	return "" + r + sep + g + sep + b;
    }

    // Returns gimmickyColor if it differs enough from the widget
    // color, measured against a 'threshold' number of differing
    // RGB units; otherwise returns mixedColor.
    public static Color pickIfSimilar (Color widgetColor, Color gimmickyColor, Color mixedColor, int threshold)
    {
	// With no widget color there is nothing to compare against, so the distinct color is chosen.
	if (widgetColor == null) { return gimmickyColor; }

	int rgb = widgetColor.getRGB();
	int r1 = ((rgb >> 16) & 255);
	int g1 = ((rgb >> 8) & 255);
	int b1 = (rgb & 255);
	
	rgb = gimmickyColor.getRGB();
	int r2 = ((rgb >> 16) & 255);
	int g2 = ((rgb >> 8) & 255);
	int b2 = (rgb & 255);
	
	int r = Math.abs(r1 - r2) & 255;
	int g = Math.abs(g1 - g2) & 255;
	int b = Math.abs(b1 - b2) & 255;
	
	int max = Math.max(Math.max(r, g), b);
	// Both the summed difference and twice the largest single difference must reach the threshold;
	// for (100,100,100) against (130,100,100) with threshold 50 the sum is 30, so mixedColor is
	// returned.
	if ((r + g + b >= threshold) && (2*max >= threshold)) {
	    return gimmickyColor;
	}
	else return mixedColor;
    }

    public static Color parseColor (String s)
    {
	if (s == null) return null;
	
	try {
	    // Hex form must be exactly '#' plus six digits, so "#ff8000" gives (255,128,0).
	    if (s.startsWith("#")) {
		if (s.length() != 7) {
		    return null;
		}
		int i = Integer.parseInt(s.substring(1),16);
		int red = (i >>> 16) & 0xff;
		int green = (i >>> 8) & 0xff;
		int blue = i & 0xff;
		return new Color(red, green, blue);
	    }
	    
	    boolean integerColor = true;
	    char delim = ' ';
	    // A comma wins over a semicolon, and a space is used when neither is present.
	    if (s.indexOf(",") != -1) {
		delim = ',';
	    }
	    else if (s.indexOf(";") != -1) {
		delim = ';';
	    }
	    // Any '.' switches all three parts to floats, which the Color constructor expects in 0.0
	    // to 1.0.
	    if (s.indexOf(".") != -1) {
		integerColor = false;
	    }
	    
	    String[] parts = StringUtil.splitString(s, delim);
	    
	    // Parts beyond the third are ignored.
	    if (parts == null || parts.length < 3) {
		return null;
	    }
	    
	    if (integerColor) {
		int red = (Integer.parseInt(parts[0]));
		int green = (Integer.parseInt(parts[1]));
		int blue = (Integer.parseInt(parts[2]));
		return new Color(red, green, blue);
	    }
	    else {
		float red = (Float.valueOf(parts[0]).floatValue());
		float green = (Float.valueOf(parts[1]).floatValue());
		float blue = (Float.valueOf(parts[2]).floatValue());
		return new Color(red, green, blue);
	    }
	} catch (NumberFormatException nfe) {
	} catch (IllegalArgumentException iae) {
	} catch (ArrayIndexOutOfBoundsException aioobe) {
	}
	return null;
    }

    // h = 0-255, s = 0-255, v = 0-255
    public static Color fromHsv (int h, int s, int v)
    {
	return new Color(hsvToRgb(h, s, v));
    }
    
    public static int hsvToRgb (int h, int s, int v)
    {
	int r, g, b;
	
	if (s == 0) {
	    // achromatic (grey)
	    return 0xff000000 | (v << 16) | (v << 8) | v;
	}
	// Hue 0-255 is spread over six sectors, so h=255 gives 5.98 and still lands in sector 5.
	// Example h=128, s=255, v=255: sector 3.0, f=0, p=0, q=255, t=0, giving r=0, g=255, b=255.
	float sector = (float) (h * 6.0 / 256.0);
	int i = (int) sector;                       // sector 0 to 5
        float f = sector - i;                       // fractional part of h
	float sv = (float) (v * s / 255.0);
	int p = (int) (v - sv);
	int q = (int) (v - f * sv);
	int t = (int) (v - (1.0 - f) * sv);
	switch( i ) {
	case 0: r = v; g = t; b = p; break;
	case 1: r = q; g = v; b = p; break;
	case 2: r = p; g = v; b = t; break;
	case 3: r = p; g = q; b = v; break;
	case 4: r = t; g = p; b = v; break;
	case 5: r = v; g = p; b = q; break;
	default: r = g = b = 0; break;
	}
	return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    public static boolean copyColors (Color[] dest, int destOffset, Color[] source, int sourceOffset, int len)
    {
	// Returns false without copying anything when either array is too short for 'len' elements at
	// its offset.
	if (dest == null || dest.length < destOffset+len) { return false; }
	if (source == null || source.length < sourceOffset+len) { return false; }
	
	for (int i = 0; i < len; i++) {
	    dest[destOffset+i] = source[sourceOffset+i];
	}
	return true;
    }

    public static Color[] resizeColors (Color[] a, int newSize)
    {
	// An array already of the requested size is returned as is, not copied.
	if (a != null && a.length == newSize) { return a; }

	Color[] na = new Color[newSize];
	
	int len=0;
	if (a != null) {
	    len = Math.min(a.length, na.length);
	    if (len != 0) {
		System.arraycopy(a, 0, na, 0, len);
	    }
	}
	Color black = Color.black;
	// Slots beyond the old length are filled with black, so a null input gives an all-black array.
	for (int i = len; i < na.length; i++) {
	    na[i] = black;
	}
	return na;
    }

    public static Color blendColors (double m1, Color color1, double m2, Color color2)
    {
	if (color1 == null || color2 == null) { return null; }

	// Weights are made non-negative but not normalized: 0.5 of (200,0,0) plus 0.5 of (0,0,100)
	// gives (100,0,50), and large weights are capped at 255 below.
	if (m1 < 0.0f) { m1 = -m1; }
	if (m2 < 0.0f) { m2 = -m2; }
	
	int rgb = color1.getRGB();
	final int r1 = ((rgb >> 16) & 255);
	final int g1 = ((rgb >> 8) & 255);
	final int b1 = (rgb & 255);

	rgb = color2.getRGB();
	final int r2 = ((rgb >> 16) & 255);
	final int g2 = ((rgb >> 8) & 255);
	final int b2 = (rgb & 255);

	int r = (int)(m1*r1 + m2*r2);
	int g = (int)(m1*g1 + m2*g2);
	int b = (int)(m1*b1 + m2*b2);
	
	if (r > 255) { r = 255; }
	if (g > 255) { g = 255; }
	if (b > 255) { b = 255; }

	return new Color(r,g,b);
    }

    public Object clone ()
        throws CloneNotSupportedException
    {
        ColorArrays ca = (ColorArrays)super.clone();
	
        if (ca == null) { return null; }
	
        // The copy gets its own channels array so later writes to one object do not show in the
        // other.
        ca.channels = (int[])channels.clone();
	
        return ca;
    }

    public void setRgb (int r, int g, int b)
    {
	// Fewer than three channels means there is no RGB to write, so the call does nothing; extra
	// channels are left untouched.
	if (channels.length < 3) {
	    return;
	}
	channels[0] = r;
	channels[1] = g;
	channels[2] = b;
    }

    public void fillChannels (int val)
    {
	for (int i = 0; i < channels.length; i++) {
	    channels[i] = val;
	}
    }

    public void setChannelFraction (int idx, double amount)
    {
	// Maps 0.0-1.0 onto 0-255 with rounding: 0.5 gives 127.5+0.5, truncated to 128.
	setChannel(idx, (int)(255.0*amount+0.5));
    }

    public void setChannel (int idx, int val)
    {
	// Out-of-range indices are silently ignored.
	if (idx < 0 || channels.length <= idx) { return; }
	channels[idx] = val;
    }

    public void setAlphaEnabled (boolean b)
    {
    }

    public void setColor (Color c)
    {
	if (c == null) { return; }
	int rgb = c.getRGB();
	
	setRgb((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
	
	refreshViews(this);
    }
	
    public Color getColor ()
    {
        if (channels.length < 3) { return null; }
	// The Color constructor throws IllegalArgumentException if a channel holds a value outside
	// 0-255.
	return new Color(channels[0], channels[1], channels[2]);
    }
    
    public static int scaleRgb (int rgb, double mul, double add)
    {
	// Each component becomes add + mul*component, truncated and clamped to 0-255 while alpha is
	// kept; 0xff804020 with mul 2 and add 10 gives r=266 clamped to 255, g=138, b=74.
	int r = (int)(add + mul*((rgb >> 16) & 255));
	int g = (int)(add + mul*((rgb >> 8) & 255));
	int b = (int)(add + mul*(rgb & 255));
	
	if (r < 0) { r = 0; }
	if (g < 0) { g = 0; }
	if (b < 0) { b = 0; }
	if (r > 255) { r = 255; }
	if (g > 255) { g = 255; }
	if (b > 255) { b = 255; }

	return (rgb & 0xff000000) | (r << 16) | (g << 8) | b;
    }
    
    public static Color scaleColor (Color c, double mul, double add)
    {
	return new Color(scaleRgb(c.getRGB(), mul, add));
    }
    
    public static Color scaleColorFraction (Color c, double fraction)
    {
	// Converts the fraction to a 0-255 factor with rounding, so 1.0 returns c itself and 0.5 gives
	// 128, halving each component.
	return scaleColorBy256(c, (int)(255.0*fraction+0.5));
    }
    
    public static Color scaleColorBy256 (Color c, int f256)
    {
	// 255 is treated as the identity factor and returns the same object.
	if (f256 == 255) {
	    return c;
	}
	if (f256 <= 0) {
	    return Color.black;
	}
	
	int rgb = c.getRGB();
	
	int alpha = rgb & 0xff000000;
	
	// Multiplying by f256 and shifting right by 8 scales by f256/256, rounding down.
	int r = (f256 * ((rgb >> 16) & 255)) >> 8;
	int g = (f256 * ((rgb >> 8) & 255)) >> 8;
	int b = (f256 * (rgb & 255)) >> 8;
	
	if (f256 > 1.0) {
	    if (r > 255) { r = 255; }
	    if (g > 255) { g = 255; }
	    if (b > 255) { b = 255; }
	}
	
	return new Color(alpha | (r << 16) | (g << 8) | b);
    }
    
    // Same as scaleColorBy256, but for an ARGB integer.
    public static int scaleRgbBy256 (int rgb, int f256)
    {
	if (f256 == 255) {
	    return rgb;
	}
	
	int alpha = rgb & 0xff000000;
	if (f256 <= 0) {
	    // A zero or negative factor keeps only the alpha byte, giving black with the original
	    // alpha.
	    return alpha;
	}
	
	int r = (f256 * ((rgb >> 16) & 255)) >> 8;
	int g = (f256 * ((rgb >> 8) & 255)) >> 8;
	int b = (f256 * (rgb & 255)) >> 8;
	
	// Factors above 255 brighten, so a component is capped; factor 512 on 200 gives 400, capped at
	// 255.
	if (f256 > 255) {
	    if (r > 255) { r = 255; }
	    if (g > 255) { g = 255; }
	    if (b > 255) { b = 255; }
	}
	
	return alpha | (r << 16) | (g << 8) | b;
    }

    /** Moves each color component halfway toward white. */
    public static Color fadeTowardGray (Color c)
    {
	int rgb = c.getRGB();
	
	// Each component is halved and added to 127, so 0 maps to 127 and 255 maps to 254.
	int r = 127 + (((rgb >> 16) & 255) >> 1);
	int g = 127 + (((rgb >> 8) & 255) >> 1);
	int b = 127 + ((rgb & 255) >> 1);
	
	return new Color(r,g,b);
    }
    
    public void ensureChannels (int n)
    {
	// The array is replaced only when its length differs from n.
	if (channels == null || channels.length != n) {
	    channels = ArrayUtils.resize(channels, n);
	}
    }

    public void ensureName ()
    {
        super.ensureName();
        // Channels are zeroed after the parent's setup, so this needs 'channels' to be non-null.
        fillChannels(0);
    }
    
    public ColorArrays (String name, TreeNode parent)
    {
        setName(name);
	if (parent != null) {
	    setParent(parent);
	}
	setAlphaEnabled(false);
	// Channels must exist before ensureName, which fills them with zero.
	ensureChannels(3);
        ensureName();
    }
    
    public ColorArrays (int numChannels, boolean useAlpha)
    {
	setAlphaEnabled(useAlpha);
	ensureChannels(numChannels);
        ensureName();
    }

    public ColorArrays ()
    {
	// Three channels without alpha.
	this(3, false);
    }
}
