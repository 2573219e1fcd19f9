/**
 * Integer version of the slider: keeps 'value' inside [min, max] and holds defaults that
 * ensureName applies. setRangeAndSteps orders and stores the bounds and re-clamps the value;
 * assignValue widens the range to include a value before setValue clamps it, stores it and
 * refreshes views only when it changed; the step arguments are adjusted but only min and max are
 * stored.
 */
public final class IntSlider extends NamedObject
{
    public int value, min, max;

    public int initValue=0, initMin=-10, initMax=10;
    public int defaultMinorStep=1;
    public int defaultMajorStep=10;

    public boolean enabled = true;

    public void setEnabled (boolean b)
    {
        if (enabled == b) { return; }
        enabled = b;
	
        refreshViews(this);
    }

    public void setRange (int a, int b)
    {
        setRangeAndSteps(a,b,defaultMinorStep,defaultMajorStep);
    }

    public void setRangeAndSteps (int a, int b, int minorStep, int majorStep)
    {
        if (b < a) {
            int t = a;
            a = b;
            b = t;
        }

        // A step wider than the range falls back to a fraction of it, but never below 1: a range
        // of 50 gives minor step 1 and major step 5.
        if (minorStep > (b-a)) { minorStep = Math.max((int)((b-a)/100.0), 1); }
        if (majorStep > (b-a)) { majorStep = Math.max((int)((b-a)/10.0), 1); }
            
        min = a;
        max = b;
        
        assignValue(clampValue(value));
    }

    public int getValue()
    {
	return value;
    }

    /** Sets the slider's value, clamped to the current range.
	If the value changed, the views are refreshed with 'src'
	passed along as the source of the change. */
    public void setValue (int newVal, Object src)
    {
        if (newVal < min) { newVal = min; } 
        else if (max < newVal) { newVal = max; }
	
        if (value == newVal) { return; }
        value = newVal;
	
        refreshViews(src);
    }

    public void assignValue (int newVal)
    {
        extendRangeTo(newVal);
        setValue(newVal,this);
    }

    public int clampValue (int n)
    {
        if (n < min) { n = min; }
        if (max < n) { n = max; }
        return n;
    }

    public void extendRangeTo (int n)
    {
        // Unlike the double slider, widening does not recompute anything, so assignValue never
        // recurses.
        if (min > n) { min = n; }
        if (max < n) { max = n; }
    }

    public void setDefaultRange (int a, int b, int minorStep, int majorStep)
    {
        if (b < a) {
            int t = a;
            a = b;
            b = t;
        }

        // Same fallback as setRangeAndSteps; the results only take effect at the next ensureName.
        if (minorStep > (b-a)) { minorStep = Math.max((int)((b-a)/100.0), 1); }
        if (majorStep > (b-a)) { majorStep = Math.max((int)((b-a)/10.0), 1); }

        initMin = a;
        initMax = b;
        defaultMinorStep = minorStep;
        defaultMajorStep = majorStep;
        
        if (initValue < initMin) { initValue = initMin; }
        if (initValue > initMax) { initValue = initMax; }
    }

    public void setDefaultMinValue (int n)
    {
        if (initMin > n) { initMin = n; }
        if (initMax < n) { initMax = n; }
        initValue = n;
    }

    public void ensureName ()
    {
        super.ensureName();
	
        // The current value is clamped into the default range first, then assignValue widens the
        // range if initValue lies outside it.
        setRangeAndSteps(initMin,initMax,defaultMinorStep,defaultMajorStep);
        assignValue(initValue);
        
        // Views are refreshed even when the value did not change.
        refreshViews(this);
    }

    public IntSlider (String name, TreeNode parent)
    {
	// Sets the starting value before the range exists, so ensureName has a value to clamp.
	value = initValue;
	
        setTagBit(4);
        setTagBit(10);
	
	setParent(parent);
        setName(name);
	
        ensureName();
    }
}
