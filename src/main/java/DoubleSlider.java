/*
 * Keeps a double value inside a [min, max] range with minor and major step sizes and a stepCount,
 * plus a set of defaults that ensureName uses to reset everything. Changing the range recomputes
 * stepCount and reassigns the value; assignValue first widens the range to include the new value,
 * and setValue clamps, stores and notifies views through refreshViews only on a real change.
 * Static helpers read numbers from strings and from a StreamTokenizer.
 */
import java.io.IOException;
import java.io.StreamTokenizer;

public final class DoubleSlider extends NamedObject
{
    public double value, min, max, minorStep, majorStep;
    public int stepCount;

    public double initValue=0.0, initMin=-10.0, initMax=10.0;
    /**
     * Field initializers run in order, so these see initMax as 10.0 and become 0.1 and 1.0.
     */
    public double defaultMinorStep=initMax/100.0;
    public double defaultMajorStep=initMax/10.0;

    public static double parseDoubleSafe (String s)
    {
	// Null and unparsable strings both give 0.0.
	if (s == null) {
	    return 0.0;
	}
        try {
	    return Double.valueOf(s).doubleValue();
        }
        catch (NumberFormatException e) {
            if ( s.equals("-Infinity")) {
                return -Double.MAX_VALUE;
            }
            else if (s.equals("Infinity")) {
                return Double.MAX_VALUE;
            }
	    else {
		return 0.0;
	    }
        }
    }

    public static double readNumber (StreamTokenizer st) throws IOException
    {
	// End-of-line tokens are skipped; a non-number token yields 0.0.
	do st.nextToken(); while(st.ttype == StreamTokenizer.TT_EOL);
	
	if (st.ttype != StreamTokenizer.TT_NUMBER) {
	    return 0.0;
	}
	
	double d = st.nval;
	st.nextToken();
	
	if (st.ttype == '/') {
	    // A slash divides by the next number read recursively, so "3/4" gives 0.75 and "1/2/4"
	    // groups as 1/(2/4) = 2.
	    return (d / readNumber(st));
	} 
	else if (st.ttype == StreamTokenizer.TT_WORD &&
		 (st.sval.startsWith("e") || st.sval.startsWith("E"))) {
	    if (st.sval.equals("e") || st.sval.equals("E")) {
		st.nextToken();
		double n;
		if(st.ttype == '+') {
		    st.nextToken();
		    n = st.nval;
		}
		else if(st.ttype == '-') {
		    st.nextToken();
		    n = -st.nval;
		}
		else {
		    n = st.nval;
		}
		
		// The exponent token has to be a number, otherwise the whole value is taken as 0.0.
		if (st.ttype != StreamTokenizer.TT_NUMBER) { return 0.0; }
		return d * Math.pow(10.0, n);
	    }
	    else {
		// The exponent was read as part of the word, e.g. "e5". Another word is handed back.
		try {
		    // Prefixing "1." turns a word like "e5" into 1.e5, so "2e5" gives 2 * 100000.
		    return (d * Double.valueOf("1." + st.sval).doubleValue());
		} catch (NumberFormatException e) {
		    st.pushBack();
		    return d;
		}
	    }
	}
	else {
	    // The token after the number is not part of it, so it is pushed back for the next read.
	    st.pushBack();
	    return d;
	}
    }

    public boolean enabled = true;

    public void setEnabled (boolean b)
    {
        if (enabled == b) { return; }
        enabled = b;
        
        refreshViews(this);
    }

    public boolean isEnabled ()
    {
	return enabled;
    }

    public void setRange (double a, double b)
    {
        // Minor and major steps default to one hundredth and one tenth of the range width.
        setRangeAndSteps(a,b,(Math.abs(b-a))/100.0,(Math.abs(b-a))/10.0);
    }

    public void setRangeAndSteps (double a, double b, double minorStep, double majorStep)
    {
        if (b < a) {
            double t = a;
            a = b;
            b = t;
        }

        // A step as large as the range is replaced by a fraction of the range.
        if (minorStep >= (b-a)) { minorStep = ((b-a))/100.0; }
        if (majorStep >= (b-a)) { majorStep = ((b-a))/10.0; }
            
        this.min = a;
        this.max = b;
	this.minorStep = minorStep;
	this.majorStep = majorStep;
	
	// stepCount is rounded up: a range of 20 with minor step 0.3 gives 66.67, truncated to 66, and
	// since 66*0.3 is not 20 it becomes 67.
	stepCount = (int)((this.max - this.min) / this.minorStep);
	if (stepCount*this.minorStep != (this.max-this.min)) {
	    stepCount++;
	}
	
	int majorSteps = (int)(this.majorStep / this.minorStep);
	
        // The current value is pulled into the new range and reassigned so views see it.
        assignValue(clampValue(value));
    }

    public void setMajorStep (double majorStep)
    {
	// Only the major step changes; the value is not re-clamped here.
	if (majorStep > (max-min)) { majorStep = ((max-min))/10.0; }
	if (majorStep == 0.0) { majorStep = 1.0; }

	this.majorStep = majorStep;

	stepCount = (int)((max-min)/minorStep);
	if (stepCount*minorStep != (max-min)) {
	    stepCount++;
	}
	
	int majorSteps = (int)(this.majorStep / this.minorStep);
    }

    public double getMajorStep ()
    {
	return majorStep;
    }

    public void setMinorStep (double minorStep)
    {
	if (minorStep > (max-min)) { minorStep = ((max-min))/100.0; }
	// A zero minor step falls back to 0.1.
	if (minorStep == 0.0) { minorStep = 0.1; }

	this.minorStep = minorStep;

	stepCount = (int)((max-min)/this.minorStep);
	if (stepCount*this.minorStep != (max-min)) {
	    stepCount++;
	}
	
	int majorSteps = (int)(this.majorStep / this.minorStep);
    }

    public double getMinorStep ()
    {
	return minorStep;
    }

    public double getMax ()
    {
	return max;
    }
    
    public double getValue ()
    {
	return value;
    }

    public void setValue (double val, Object src)
    {
	int n;

	// A value at or beyond either end snaps to that end and the slider itself is reported as the
	// source.
	if (val <= min) {
	    val = min;
	    src = this;
	}
	else if (max <= val) {
	    val = max;
	    n = stepCount;
	    src = this;
	}
	else {
	    n = (int)((val - min) / minorStep);
	}
	
        // Views are refreshed only when the stored value actually changes.
        if (value == val) { return; }
        value = val;
	
        refreshViews(src);
    }

    public void assignValue (double newVal)
    {
        extendRangeTo(newVal);
        setValue(newVal,this);
    }

    public double clampValue (double n)
    {
        if (n < min) { n = min; }
        else if (max < n) { n = max; }
        return n;
    }

    public void extendRangeTo (double n)
    {
        // Only one bound moves; for a value already inside the range the method returns without
        // recomputing steps.
        if (min > n) { min = n; }
        else if (max < n) { max = n; }
        else { return; }

        // This ends in assignValue on the old value, which is now inside the range, so the call
        // does not loop.
        setRangeAndSteps(min,max,minorStep,majorStep);
    }

    public void setDefaultRange (double a, double b, double minorStep, double majorStep)
    {
        if (b < a) {
            double t = a;
            a = b;
            b = t;
        }

        // Only the defaults are stored here; they take effect at the next ensureName.
        if (minorStep > (b-a)) { minorStep = ((b-a))/100.0; }
        if (majorStep > (b-a)) { majorStep = ((b-a))/10.0; }

        initMin = a;
        initMax = b;
        defaultMinorStep = minorStep;
        defaultMajorStep = majorStep;
        
        if (initValue < initMin) { initValue = initMin; }
        if (initValue > initMax) { initValue = initMax; }
    }

    public void setDefaultMinValue (double n)
    {
        // Makes n the default value and widens the default range to include it.
        if (initMin > n) { initMin = n; }
        if (initMax < n) { initMax = n; }
        initValue = n;
    }

    public void ensureName ()
    {
        super.ensureName();

        setRangeAndSteps(initMin,initMax,defaultMinorStep,defaultMajorStep);
	// Zeroing the value first means setValue compares against 0.0; the final refreshViews covers
	// the case where initValue is also 0.0 and setValue returns early.
	value = 0.0;
	
	int n = (int)((value - min) / minorStep);

        assignValue(initValue);
        
        refreshViews(this);
    }

    public DoubleSlider (String name, TreeNode parent)
    {
        setTagBit(4);
        setTagBit(10);

	// Parent and name are set before ensureName applies the defaults.
	setParent(parent);
        setName(name);
	
        ensureName();
    }
}
