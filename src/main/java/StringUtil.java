import java.util.Vector;

public abstract class StringUtil
{
    /** Pads a number with leading spaces to the given number of
	characters, clamping it so that it fits. */
    public static String padNumber (int n, int digits)
    {
	// A negative number is clamped and padded by its magnitude, and the sign is put back in front
	// afterwards.
	boolean negative = false;
	if (n < 0) { negative = true; n *= -1; }
	
	// Clamps to the largest value that has the given number of digits, e.g. digits=3 turns 1234
	// into 999.
	if (n >= Math.pow(10, digits)) { n = (int)Math.pow(10,digits)-1; }
	String numString = Long.toString(n);
	if (negative) { numString = "-" + numString; }
	// Pads on the left, e.g. padNumber(42, 5) gives "   42". A string already at least 'digits'
	// long is left as it is.
	while (numString.length() < digits) { numString = " " + numString; }
	return numString;
    }

    /** Will replace all occurrences of 'target' in 'str' with
	'replacement'.  If 'str' or 'target' is null, or 'target'
	is empty, this function will return null. */
    public static String replaceAll (String str, String target, String replacement)
    {
	// An empty target has to be refused because indexOf("") matches at every position, and the
	// loop below would never end.
	if (str == null || target == null || target.equals("")) { return null; }
	
	int i = str.indexOf(target);
	if (i == -1) { return str; }

	StringBuffer sb = new StringBuffer();
	final int l = target.length();
	int lastEnd = 0;
	while (i != -1) {
	    sb.append(str.substring(lastEnd,i) + replacement);
	    // The search resumes after the whole match, so inserted text is never searched again and
	    // matches cannot overlap: "aaa" with target "aa" has one match.
	    lastEnd = i + l;
	    i = str.indexOf(target,lastEnd);
	}
	sb.append(str.substring(lastEnd));
	return sb.toString();
    }

    /** Will replace all tabs in the given string, str, with the
     *  given number of spaces.
     * @param str string whose tabs are converted to spaces
     */
    public static String tabsToSpaces( String str, int tabsSize )
    {
	if ( str == null )
	    return null;

	if ( tabsSize < 0 )
	    return null;

	// Each tab becomes exactly tabsSize spaces, with no alignment to tab stops. A tabsSize of 0
	// simply deletes the tabs.
	int i = str.indexOf( '\t' );
	if ( i == -1 )
	    return str;

	String spaces = "";
	for ( int k = 0; k < tabsSize; k++ )
	    spaces += " ";

	while ( i != -1 ) {
	    str = new StringBuffer( str.substring( 0, i ) ).
		append
		( spaces ).
		append( str.substring( i + 1, str.length() ) ).toString();
	    // Searching again from the start still ends, because the inserted spaces contain no tab.
	    i = str.indexOf( '\t' );
	}

	return str;
    }

    /** Wraps the given text so that no lines are longer than
	maxCharsPerString.  Every '\n' in str starts a new line. */
    public static String[] wrapText( String str, int maxCharsPerString )
    {
	String remainder;

	if (str == null) {
	    return null;
	}
	if (maxCharsPerString <= 0) {
	    throw new IllegalArgumentException("maxCharsPerString=" + maxCharsPerString + "<=0");
	}

	/* Remove trailing spaces. */
	while (str.endsWith(" ")) {
	    str = str.substring(0,str.length()-1);
	}

	/* Remove trailing '\n'. */
	if (str.length() > 0 && str.charAt(str.length()-1) == '\n') {
	    str = str.substring(0,str.length()-1);
	}

	/* Removed trailing spaces, again, since these could appear between the '\n' and the end. */
	while (str.endsWith(" ")) {
	    str = str.substring(0,str.length()-1);
	}

	/* Convert tabs to 4 spaces. */
	str = tabsToSpaces( str, 4 );

	// An empty or all-space str reaches this point as "" and comes back as a single empty line.
	remainder = str;

	boolean lastString = false;
	Vector vec = new Vector();
	do {
	    // This is the only exit. Reaching the scan below means the remainder is longer than the
	    // limit or holds a '\n' before its end, so charAt(i) stays in bounds.
	    if (remainder.length() <= maxCharsPerString && remainder.indexOf('\n') == -1) {
		lastString = true;
		vec.addElement(remainder);
		break;
	    }
	    
	    int nearestSpaceBelowLimit = -1;
	    int nearestReturnBelowLimit = -1;
	    // Only the first maxCharsPerString characters are scanned. The first '\n' wins, and
	    // otherwise the last space seen is kept, so the break falls at the rightmost space within
	    // the limit.
	    for (int i = 0; i < maxCharsPerString; i++) {
		char c = remainder.charAt(i);
		if (c == '\n') {
		    nearestReturnBelowLimit = i;
		    break;
		}
		else if (c == ' ') {
		    nearestSpaceBelowLimit = i;
		}
	    }
	    
	    String toAdd;
	    if (nearestReturnBelowLimit != -1) {
		// The '\n' itself is dropped and the text after it starts the next line.
		toAdd = remainder.substring(0,nearestReturnBelowLimit);
		if (remainder.length() > nearestReturnBelowLimit+1) {
		    remainder = remainder.substring(nearestReturnBelowLimit+1,remainder.length());
		} else {
		    remainder = "";
		}
	    } else {
		int splitPoint = nearestSpaceBelowLimit;
		// With no space within the limit the word is cut hard, giving exactly maxCharsPerString
		// characters.
		if (splitPoint == -1) { splitPoint = maxCharsPerString-1; }
		
		// The split includes the space, which the trimming below removes. With "hello world" and a
		// limit of 8, the space is at 5, so the result is "hello" and the remainder is "world".
		toAdd = remainder.substring(0,splitPoint+1);
		remainder = remainder.substring(splitPoint+1,remainder.length());
		
		/* Strip off any '\n' at the start of the remainder. */
		if (remainder.length() > 0 && remainder.charAt(0) == '\n') {
		    remainder = remainder.substring(1,remainder.length());
		}
		
		/* Don't start a string with spaces. */
		while (remainder.length() > 0 && remainder.charAt(0) == ' ') {
		    remainder = remainder.substring(1,remainder.length());
		}
	    }

	    /* Now remove any trailing spaces from toAdd. */
	    while (true) {
		if (toAdd.endsWith(" ")) {
		    toAdd = toAdd.substring(0,toAdd.length()-1);
		}
		else {
		    break;
		}
	    }
	    vec.addElement(toAdd);
	} while (!lastString);
	
	int m = vec.size();
	String [] parts = new String [m];
	for (int i = 0; i < m; i++) {
	    parts[i] = (String)vec.elementAt(i).toString();
	}
	return parts;
    }

    /** Returns the number of tokens that can be obtained by
	splitting the given string at delim.
	For example, consider the delimiter '/'.  There would
	be just 1 token in this string: hello
        While there would be 4 tokens in this string: /hello/there/world
        (the first one empty).  When delim is a space, runs of
        spaces count as a single delimiter. */
    public static int countTokens (String str, char delim)
    {
	if (str == null) { return 0; }

	boolean useSpace = false;
	if (delim == ' ') {
	    useSpace = true;
	}
	
	int i,L;
	L = str.length();
	
	while (L > 0 && str.lastIndexOf(delim) == L - 1) {
	    L--;
	    str = str.substring(0,L);
	}
	
	// A string with no delimiter, including "", counts as one token. Trailing delimiters are
	// dropped above, so "a/" gives 1.
	int tokens = 1;
	int last = -1;
	while (true) {
	    i = str.indexOf(delim,last+1);
	    if (i == -1) {
		break;
	    }
	    else if (useSpace && i == last + 1) {
		/* Don't increment token count, since that occurrence doesn't
		   actually count as a token. */
	    }
	    else {
		tokens++;
	    }
	    last = i;
	}
	return tokens;
    }

    /** Converts a normal string into an array of 
	strings (tokens) that are separated by 
	delim.  Note that if the string starts with delim or
	has two adjacent delims, an empty token will be defined
	at that position.  The one exception to this is if
	delim is ' ' (a space).  Then no empty tokens are 
	defined.  Note that if str is null, this function returns
	null.  If the delimiter is not found within the
	string, then an array with a single element is
	returned: the entire string.<p> */
    public static String[] splitString( String str,
                                        char delim )
    {
        if ( str == null ) {
            return null;
        }

        // Get the number of tokens in the string.
        int tokens = StringUtil.countTokens( str, delim );

        // No tokens: return the whole string.
        if ( tokens == 0 ) {
            /** Make array of size 1, with a single member:
                the full string. */
            String values[] = new String[1];
            values[0] = str;
            return values;
        }

        /** When the delimiter is a space, 'isSpace' makes runs
            of spaces count as a single delimiter. */
        boolean isSpace=false;
        if ( delim == ' ' ) {
            isSpace = true;
        }

        // Make the array of tokens: will be filled later.
        String[] values = new String[tokens];
        int i;

        int last = -1;
        tokens = 0;
        // This loop mirrors countTokens, so the array size matches the tokens found. With '/',
        // "/hello/there/world" gives "", "hello", "there" and "world".
        while ( tokens < values.length ) {
            /** Get the first instance of the delimiter
                after the last one. */
            i = str.indexOf( delim, last + 1 );

            // Check if no more delimiters.
            if ( i == -1 ) {
                // Whatever follows the last delimiter always goes into the final slot. With a
                // space delimiter, "a  b" gives "a" and "b".
                values[values.length - 1] = str.substring( last + 1 );
                break;
            }
	    else if (isSpace && i == last + 1) {
		/* Skip repeated spaces without adding a token. */
		last = i;
	    }
            else {
                values[tokens++] = str.substring( last + 1, i );
                last = i;
            }
        }

        return values;
    }

    public static boolean isEmpty (String s)
    {
	if (s == null) { return true; }
	if (s.length() == 0) { return true; }
	return false;
    }

    // Copies a two-dimensional string array, cloning each row.
    public static String [][] cloneMatrix (String [][] a)
	throws CloneNotSupportedException
    {
        if (a == null) { return null; }

	// The outer clone shares the rows, so each row is cloned below. Null rows stay null, and the
	// strings themselves are shared.
	String [][] e = (String [][])a.clone();
        for (int i = 0; i < a.length; i++) {
	    if (a[i] != null) {
		e[i] = (String [])a[i].clone();
	    }
	}
	return e;
    }
}
