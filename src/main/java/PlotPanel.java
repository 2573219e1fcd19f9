/*
 * Builds an axis with tick marks as line segments in a surface model, laid out along upVector from
 * the origin. layoutPlot fills xTicks and yTicks from the range, using either fixed spacings or
 * tick counts. It then sizes the point and polygon arrays and writes one two-point polygon for the
 * axis line, each tick, each midline label and the title. The sliders and the color option are
 * created with this panel as their owner, and notifyChanged reacts to their changes by rerunning
 * layoutPlot before passing the notice on. The constructor builds every vector, array and slider
 * before calling resetDefaults, which ends by laying out the plot.
 */
import java.awt.Color;
import java.awt.Font;
import java.text.NumberFormat;

final public class PlotPanel extends SurfaceModel {
    /**
     * These defaults are copied into rangeVector, the sliders and the limits by resetDefaults, so
     * changing them affects only later resets.
     */
    public double defaultMax = 10;
    public double defaultMin = -10;
    public double defaultXSpacing = 5;
    public double defaultYSpacing = 1;
    public int defaultXTicks = 5;
    public int defaultYTicks = 2;
    /**
     * limits2 gets defaultLimit2 as the X tick length and limits1 gets defaultLimit1 as the Y tick
     * length, so with these values X ticks are twice as long as Y ticks.
     */
    public double defaultLimit2 = 0.4;
    public double defaultLimit1 = 0.2;
    public boolean defaultShowXBound = true;
    public boolean defaultShowXExtent = false;

    public Color color1;	// for X axis ticks
    public Color color2;	// for Y axis ticks

    public Color defaultColor1 = Color.blue;	// for X axis ticks
    public Color defaultColor2 = new Color(127,127,255);	// for Y axis ticks

    public DoubleSlider thicknessAxis;

    /**
     * When centeredTicks is true and inverseTicks is false, tick segments and the midline are
     * placed symmetrically about their base point instead of running from the lower limit to the
     * upper limit.
     */
    public boolean inverseTicks = false;
    public boolean centeredTicks = false;	// center near the origin
    public boolean showXExtent;

    public IntSlider xTickCount;
    public IntSlider yTickCount;

    public boolean showXBound;	// true if axis boundary should show X ticks
    public PdVector vectorB;
    public PdVector vectorA;
    public PdVector tempVectorA;
    public PdVector tempVectorB;
    public PdVector tempVectorC;

    public boolean titleShown;

    public String title;
    public PdVector upVector;
    public PdVector rightVector;
    public PdVector depthVector;
    public PdVector rangeVector;	// The allowed min/max range of X

    public DoubleSlider xAxis;
    public DoubleSlider yAxis;
    public DoubleSlider xMaxAxis;
    public DoubleSlider xMinAxis;

    public ColorArrays colorOption;
    /**
     * Each array holds four values: indices 0 and 1 give the tick extent across rightVector on the
     * boundary, and indices 2 and 3 give it across depthVector on the extent line. limits2 sizes X
     * ticks and limits1 sizes Y ticks.
     */
    public double [] limits1;
    public double [] limits2;

    //  origin of the plot
    public PdVector originVector;

    /**
     * 0 places ticks at multiples of the slider spacings; any other value divides the range by the
     * tick counts.
     */
    public int displayMode;
    public int titleAlignment;

    public boolean showXTicks;
    public boolean showYTicks;
    public boolean showMidline;
    public boolean showBorder;

    public double [] xTicks;
    public double [] yTicks;

    /**
     * The third component is written only when dimension exceeds 2; layoutPlot adds vectorA to the
     * origin to place the extent ticks.
     */
    public void setVectorA(double a, double b, double c)
    { 
	vectorA.data[0] = a;
	vectorA.data[1] = b;
	if (dimension > 2)
	    vectorA.data[2] = c;
    }

    /**
     * vectorB is added to the origin to place the boundary ticks; the third component follows the
     * same dimension rule.
     */
    public void setVectorB(double a, double b, double c)
    { 
	vectorB.data[0] = a;
	vectorB.data[1] = b;
	if (dimension > 2)
	    vectorB.data[2] = c;
    }

    /**
     * Stores the alignment code that layoutPlot reads to position the title, and passes the other
     * three values to setStyle for slot 2.
     */
    public void setTitleAlignment(int c, int att, int par, int ch)
    {
	titleAlignment = c;
	setStyle(2, 
		  par,
		  ch,
		  att, 2, 3);

    }

    public void setMargins(int l, int r, int t, int b)
    { setStyle(0, l,r,t,b, 0); }

    /**
     * The model name is replaced only by a non-empty title, but title itself is always stored,
     * null included.
     */
    public void setTitle(String a)
    { 
	if (a != null && !a.equals(""))
	    this.setName(a);
	title = a;
    }

    public String getTitle()
    { return title; }

    /**
     * Returns at once when the range is unchanged. Otherwise both spacing sliders are rescaled so
     * their upper limit is the range width and their steps are no finer than a thousandth (minor)
     * and a hundredth (major) of it; for -10..10 that floors the steps at 0.02 and 0.2.
     */
    public void setRange(double min, double max)
 { 
     if (rangeVector.data[0] == min && rangeVector.data[1] == max)
	 return;

     rangeVector.data[0] = min;
     rangeVector.data[1] = max;

     double oldXStep = xAxis.getMinorStep();
     double oldXSpacing = xAxis.getMajorStep();
     
     if (oldXStep < (max-min)/1000)
	 oldXStep = (max-min)/1000;
     if (oldXSpacing < (max-min)/100)
	 oldXSpacing = (max-min)/100;

     // The lower limit is a tenth of the current value capped at 0.1, and the upper limit is the
     // whole range width, so a spacing can never exceed the range.
     xAxis.setRangeAndSteps( Math.min((xAxis.getValue()/10),.1), 
			    max-min,
			    oldXStep, 
			    oldXSpacing);
     
     // A spacing below the major-step floor is raised to ten times that floor, for example 2 for a
     // range width of 20.
     if (xAxis.getValue() < oldXSpacing)
	 xAxis.assignValue(oldXSpacing*10);
     
     // not x axis

     double oldYStep = yAxis.getMinorStep();
     double oldYSpacing = yAxis.getMajorStep();
     
     if (oldYStep < (max-min)/1000)
	 oldYStep = (max-min)/1000;
     if (oldYSpacing < (max-min)/100)
	 oldYSpacing =(max-min)/100;

     // Same rescale as for X, but the lower limit is capped at 0.01, so Y spacings can go ten
     // times finer.
     yAxis.setRangeAndSteps( Math.min((yAxis.getValue()/10),.01), 
			    max-min,
			    oldYStep, 
			    oldYSpacing);
     
     if (yAxis.getValue() < oldYSpacing)
	 yAxis.assignValue(oldYSpacing*10);
 }

    /**
     * The tick counts are used only when displayMode is not 0.
     */
    public void setTickCounts(int xTickCount, int yTickCount)
    { 
	this.xTickCount.assignValue(xTickCount);
	this.yTickCount.assignValue(yTickCount);
    }

    /**
     * When a spacing comes within 0.5 of its slider maximum, the slider range is widened to twice
     * the spacing, so the value is not pinned at the top. For example, a spacing of 50 on a
     * 0.1..50 slider gives 0.1..100.
     */
    public void setTickSpacing(double xSpacing, double ySpacing)
   { 


       // in case we've shrunk
       // excessively before (as the range changed)

       if (xSpacing >= xAxis.getMax()-.5)
	   xAxis.setRange( Math.min((xSpacing/10),.1), 
				  xSpacing*2);
       if (ySpacing >= yAxis.getMax()-.5)
	   yAxis.setRange( Math.min((ySpacing/10),.01), 
				  ySpacing*2);

       // The major step is set to a fiftieth of the spacing and the minor step to a tenth of it.
       xAxis.assignValue(xSpacing);
       xAxis.setMajorStep(xSpacing/50);
       xAxis.setMinorStep(xSpacing/10);
       xAxis.refreshViews(xAxis);

       yAxis.assignValue(ySpacing);
       yAxis.setMajorStep(ySpacing/50);
       yAxis.setMinorStep(ySpacing/10);
       yAxis.refreshViews(yAxis);
   }

    /**
     * Type 0 writes the boundary extent at indices 0 and 1, type 1 writes the depth extent at
     * indices 2 and 3, and any other type changes nothing.
     */
    public void setLimits1(double min, double max, int type)
    {
	if (type == 0)
	{
	    limits1[0] = min;
	    limits1[1] = max;
	}
	
	if (type == 1)
	{
	    limits1[2] = min;
	    limits1[3] = max;
	}
    }
    /**
     * Same index layout as setLimits1, applied to the X ticks.
     */
    public void setLimits2(double min, double max, int type)
    {
	if (type == 0)
	{
	    limits2[0] = min;
	    limits2[1] = max;
	} else if (type == 1)
	{
	    limits2[2] = min;
	    limits2[3] = max;
	}	
    }


  /**
   * The vector is normalized so tick values scale it in range units; in 3D, depthVector is
   * recomputed as up cross right so it stays perpendicular to both.
   */
  public void setUpVector(PdVector a) {
      upVector.copyIfChanged(a);
      upVector.normalize();
      if (dimension > 2)
	  depthVector.setCrossProduct(upVector, rightVector);
	}

  /**
   * Same as setUpVector, keeping depthVector in step with the new right direction.
   */
  public void setRightVector(PdVector a){
      rightVector.copyIfChanged(a);
      rightVector.normalize();
      if (dimension > 2)
	  depthVector.setCrossProduct(upVector, rightVector);
	}

  public void setOrigin(PdVector a) 
  { originVector.copyIfChanged(a); }


    public void setOriginCoords(double x0, double y0, double z0) { originVector.set(x0, y0, z0); }

    public void setTitleShown(boolean a) { titleShown = a; }
    public boolean isTitleShown() { return titleShown; }

    public void setShowXExtent(boolean a) {showXExtent = a; }
    public void setShowMidline(boolean a) { showMidline = a;}
    public void setShowXTicks(boolean a) { showXTicks = a;}
    public void setShowXBound(boolean a) { showXBound = a; }

    public void setDisplayMode(int mode) { displayMode = mode; }
    public int getDisplayMode() { return displayMode; }

    public void setShowTitle(boolean a) { showBorder = a; }
    public boolean isShowTitle() { return showBorder; }

    public void setShowYTicks(boolean a) { showYTicks = a;  }
    public double getYSpacing() { return yAxis.getValue(); }
    public double getXSpacing() { return xAxis.getValue(); }
    public int getYTickCount() { return ((int ) yTickCount.getValue()); }
    public int getXTickCount() { return ((int) xTickCount.getValue()); }
    public double getMinX() { return rangeVector.getElement(0); }
    public double getMaxX() { return rangeVector.getElement(1); }

    public boolean isShowMidline() { return showMidline; }
    public boolean isShowXExtent() { return showXExtent; }
    public boolean isShowXBound() { return showXBound; }
    public boolean isShowYBound() { return showYTicks; }
    public boolean isShowXTicks() { return showXTicks; }


    /**
     * Put ticks based on a tick count.
     */

    public int fillTicks(int offset, double [] array,
		   int num, 
		   double min, boolean doStartTick, 
		   double max, boolean doEndTick)
    {

	/* waaaaut? epsilon's arbitrary and not relative. */
	double eps = .0000001;

	// Divides max-min into num+1 equal gaps. With num 4 over 0..10, delt is 2: keeping both end
	// ticks gives 0,2,4,6,8,10 (num+2 ticks); dropping them moves min and max in by delt and
	// leaves only the four inner ticks 2,4,6,8.
	double delt = (max-min)/(num + 1);


	if (!doStartTick)
	    min += delt;
	if (!doEndTick)
	    max -= delt;


	// The eps slack keeps the last tick despite rounding in the repeated additions. Each stored
	// value is shifted by eps and reduced to float precision, and the returned offset is where the
	// next call continues in the same array.
	for (double i = min; i <= (max + eps) && offset < array.length;
	     i += delt)
	    array[offset++] = (float) (i + eps);
	return offset;
    }

    /**
     * Put ticks at fixed positions.
     */
    public static int fillAlignedTicks(int offset, double []array,
		   double spacing, 
		   double min, boolean doStartTick, 
		   double max, boolean doEndTick)
    {
	/* waaaaut? epsilon's arbitrary and not relative. why not just like
	 * .01 the "pixel". */

	double eps = spacing * .00000001;
	double epsRel = .000001;
 	double  i;

	// points ought float aligned
	if (doStartTick)
	    min = spacing*Math.ceil(min/spacing);
	else
	    min = spacing*Math.floor((min+spacing)/spacing);

	// The start has been snapped to the first multiple of spacing at or above min, or strictly
	// above it when the start tick is excluded; the end likewise becomes the last multiple at or
	// below max, or strictly below it. With spacing 5 over -10..10, keeping both ends gives
	// -10,-5,0,5,10 and excluding both gives -5,0,5.
	if (doEndTick)
	    max = spacing*Math.floor(max/spacing);
	else
	    max = spacing*Math.ceil((max-spacing)/spacing);



	// Returns the next free offset; ticks past the array end are dropped.
	for (i = min; i < (max + eps) && offset < array.length;
	     offset++, i += spacing) {
	    array[offset] = (float) (i + eps);
	    // Values within epsRel of zero are forced to exactly 0, so the origin tick does not carry
	    // a tiny signed offset.
	    if (array[offset] > -epsRel && array[offset] < epsRel)
		array[offset] = 0;
	}
	return offset;
    }

    /**
     * Rebuilds all geometry from the current settings: tick positions first, then counts, then
     * points and polygons in a fixed order (axis line, midline ticks, extent ticks, boundary
     * ticks, title), with offs and pointOffs advancing together.
     */
    public void layoutPlot()
    {
	// Nothing is recomputed while hidden, so the old geometry stays until a later call.
	if (!isVisible())
	    return;

	double min = rangeVector.getElement(0);
	double max = rangeVector.getElement(1);

	// An empty or inverted range clears all points and polygons instead of drawing.
	if ( min >= max)
	{
	    setPointCount(0);
	    setPolygonCount(0);
	    return;
	}

	int totalTickCount1 = 0;
	int totalTickCount2 = 0;

	// In mode 0, X ticks sit at multiples of the X spacing and Y ticks at multiples of the Y
	// spacing, placed only in the gaps and never on an X tick.
	if (displayMode == 0)
	{
	    double xSpacing = xAxis.getValue();
	    double ySpacing = yAxis.getValue();
	    if (showXTicks)
	    {
		totalTickCount1 = 
		    fillAlignedTicks(totalTickCount1, xTicks, xSpacing,
				     min, true,
				     max, true);
		if (showYTicks)
		{
		    // Y ticks are filled before the first X tick, after the last, and between each
		    // neighbouring pair, always with the ends excluded. For range -10..10, X spacing 5 and
		    // Y spacing 1, the X ticks are -10,-5,0,5,10 and each of the four gaps gets four Y
		    // ticks, 16 in all.
		    int about = totalTickCount1;
		    // With no X tick in range there are no gaps to fill, so the Y ticks cover the whole
		    // range.
		    if (totalTickCount1 == 0)
			totalTickCount2 = 
			    fillAlignedTicks(totalTickCount2, yTicks, ySpacing, 
					     min, true, max, true);
		    else {
			int t = fillAlignedTicks(totalTickCount2, yTicks,
						 ySpacing, min,false ,xTicks[0], 
						 false);
			totalTickCount2 = fillAlignedTicks(t,
							   yTicks, ySpacing,
							   xTicks[about-1],
							   false,
							   max, false);
			for (int i =1; i < about;i++)
			    totalTickCount2 = 
				fillAlignedTicks(totalTickCount2, yTicks, ySpacing, 
						 xTicks[i-1], false,
						 xTicks[i], false);

		    }


		}

	    } else
	    { if (showYTicks)
		{totalTickCount2 = 
		     fillAlignedTicks(totalTickCount2, yTicks, ySpacing, 
				      min, true, max, true);

		}
	    }

	} else
	{
	    // In count mode, the X ticks split the range into xTickCount+1 equal gaps with both ends
	    // included, and each gap receives yTickCount inner Y ticks. Without X ticks, the Y ticks
	    // use (xTickCount+1)*(yTickCount+1)-1 inner points plus both ends, which lands on the same
	    // positions as X and Y ticks together: counts 5 and 2 give 17, hence 19 ticks, equal to 7
	    // X plus 12 Y.
	    if (showXTicks)
	    {
		totalTickCount1 = 
		    fillTicks(totalTickCount1, xTicks, xTickCount.getValue(),
			      min, true,
			      max, true);
		if (showYTicks)
		{
		    int about = totalTickCount1;
		    int tickCount = yTickCount.getValue();

		    // there is a tick
		    // on both sides of every X major tick
		    for (int i =1; i < about;i++)
			totalTickCount2 = 
			    fillTicks(totalTickCount2, yTicks, tickCount, 
				      xTicks[i-1], false,
				      xTicks[i], false);

		}

	    } else
	    { if (showYTicks)
		{totalTickCount2 = 
		     fillTicks(totalTickCount2, yTicks,
			      (xTickCount.getValue()+1)*(yTickCount.getValue()+1)-1,
			       min, true, max, true);
		}
	    }

	}



	// One polygon for the axis line, plus one per tick for each of boundary and extent, one per X
	// tick for the midline, and one for the title. For example, 5 X ticks and 16 Y ticks with
	// boundary and midline on give 1+21+5 = 27 polygons and 54 points.
	int totalTickCount = 1;
	if (showXBound)
	    totalTickCount += (totalTickCount1+ totalTickCount2);
	if (showXExtent)
	    totalTickCount += (totalTickCount1+ totalTickCount2);
	if (showMidline)
		totalTickCount += totalTickCount1;
	if (isTitleShown())
	    totalTickCount++;

	// two points per tick
	int pointCount = totalTickCount*2;

	// Labels are cleared first because only midline points and the title polygon get names below;
	// reused entries would otherwise keep old text.
	clearLabels();
	setPointCount(pointCount);
	setPolygonCount(totalTickCount);

	// The drawing branches below must write exactly as many polygons as were counted above, since
	// every write indexes these arrays.
	PdVector []pds = getPoints();
	IntVector [] polys = getPolygons();
	Color []colors = getPolygonColors();

	int offs=0;
	int pointOffs =0;

	NumberFormat fmt1 = NumberFormat.getInstance(AppConfig.getLocale());
	fmt1.setMaximumFractionDigits(1);
	// Label precision follows the natural log of the range width: one fraction digit normally, or
	// 2 plus the truncated absolute log (at most 12) when the log is below 1. A width of 20 keeps
	// 1 digit, while a width of 0.1 has log -2.3 and gets 4 digits.
	double scaleF = Math.log(Math.abs(max-min));
	if (scaleF < 1)
	    fmt1.setMaximumFractionDigits(2+
					  (int) Math.min(Math.abs(scaleF), 10));


	// always draw axis line
	PdVector v1 = upVector;
	// The axis line runs from origin+min·up to origin+max·up; every tick below is also positioned
	// by its value along this same up vector.
	polys[offs].set(pointOffs, pointOffs+1);
	colors[offs++] = color1;
	pds[pointOffs++].setAddScaled(originVector, min, v1);
	pds[pointOffs++].setAddScaled(originVector, max, v1);

	// Draw "midlines", either in front
	// or centered on the front

	double s = 1.0;

	// Midline ticks are zero-length segments with both points equal, and their first point carries
	// the formatted tick value.
	if (showMidline )
	{
	    tempVectorC.copyFrom(originVector);

	    // When centered, the midline base is shifted back from the origin by half the X tick width
	    // along depthVector if the extent line is shown, or otherwise along rightVector if the
	    // boundary is shown.
	    if (centeredTicks && !inverseTicks)
	    {
		if (showXExtent)
		{
		    double depthDelta = (limits2[3]-limits2[2])/s/2;
		    tempVectorC.setAddScaled(originVector, -depthDelta, depthVector);
		}
		else if (showXBound)
		{
		    double rightDelta = (limits2[1]-limits2[0])/s/2;
		    tempVectorC.setAddScaled(originVector, -rightDelta, rightVector);
		}
	    }

	    int i;
	    for (i = 0; i < totalTickCount1; i++)
	    {
		polys[offs].set(pointOffs, pointOffs+1);
		colors[offs++] = color1;

		pds[pointOffs].setName(fmt1.format(xTicks[i]));
		pds[pointOffs++].setAddScaled(tempVectorC, xTicks[i], v1);
		pds[pointOffs++].setAddScaled(tempVectorC, xTicks[i], v1);
	    }
	}

	PdVector t1 = tempVectorA;
	PdVector t2 = tempVectorB;

	if (showXExtent)
	{
	    // Extent ticks start from origin+vectorA and cross depthVector, running from limits2[2] to
	    // limits2[3] for X ticks in color1 and from limits1[2] to limits1[3] for Y ticks in
	    // color2; when centered, they span half those widths on each side.
	    tempVectorC.setSum(originVector, vectorA);


	    if (centeredTicks && !inverseTicks)
	    {
		double depthDelta = (limits2[3]-limits2[2])/s/2;
		t1.setAddScaled(tempVectorC, -depthDelta, depthVector);
		t2.setAddScaled(tempVectorC, depthDelta, depthVector);
	    }
	    else 
	    {
		t1.setAddScaled(tempVectorC,  limits2[2]/s, depthVector);
		t2.setAddScaled(tempVectorC,  limits2[3]/s, depthVector);
	    }

	    int i;
	    for (i = 0; i < totalTickCount1; i++)
	    {
		polys[offs].set(pointOffs, pointOffs+1);
		colors[offs++] = color1;

		pds[pointOffs++].setAddScaled(t1, xTicks[i], v1);
		pds[pointOffs++].setAddScaled(t2, xTicks[i], v1);
	    }

	    /* y ticks */
	    if (centeredTicks && !inverseTicks)
	    {
		double depthDelta= (limits1[3]-limits1[2])/s/2;
		t1.setAddScaled(tempVectorC, -depthDelta, depthVector);
		t2.setAddScaled(tempVectorC, depthDelta, depthVector);
	    }
	    else 
	    {t1.setAddScaled(tempVectorC,  limits1[2]/s, depthVector);
	    t2.setAddScaled(tempVectorC,  limits1[3]/s, depthVector);
	    }

	    for (i = 0; i < totalTickCount2; i++)
	    {
		polys[offs].set(pointOffs, pointOffs+1);
		colors[offs++] = color2;

		pds[pointOffs++].setAddScaled(t1, yTicks[i], v1);
		pds[pointOffs++].setAddScaled(t2, yTicks[i], v1);
	    }	    
	}

	if (showXBound )
	{

	    // Boundary ticks do the same from origin+vectorB across rightVector, using indices 0 and 1
	    // of the limit arrays.
	    tempVectorC.setSum(originVector, vectorB);

	    if (centeredTicks && !inverseTicks)
	    {
		double rightDelta = (limits2[1]-limits2[0])/s/2;
		t1.setAddScaled(tempVectorC, -rightDelta, rightVector);
		t2.setAddScaled(tempVectorC, rightDelta, rightVector);
	    }
	    else 
	    {
		t1.setAddScaled(tempVectorC,  limits2[0]/s, rightVector);
		t2.setAddScaled(tempVectorC,  limits2[1]/s, rightVector);
	    }

	    int i;
	    for (i = 0; i < totalTickCount1; i++)
	    {
		polys[offs].set(pointOffs, pointOffs+1);
		colors[offs++] = color1;

		pds[pointOffs++].setAddScaled(t1, xTicks[i], v1);
		pds[pointOffs++].setAddScaled(t2, xTicks[i], v1);
	    }


	    /* y ticks */
	    if (centeredTicks && !inverseTicks)
	    {
		double rightDelta = (limits1[1]-limits1[0])/s/2;
		t1.setAddScaled(tempVectorC, -rightDelta, rightVector);
		t2.setAddScaled(tempVectorC, rightDelta, rightVector);
	    }
	    else 
	    {t1.setAddScaled(tempVectorC,  limits1[0]/s, rightVector);
	    t2.setAddScaled(tempVectorC,  limits1[1]/s, rightVector);
	    }

	    for (i = 0; i < totalTickCount2; i++)
	    {
		polys[offs].set(pointOffs, pointOffs+1);
		colors[offs++] = color2;

		pds[pointOffs++].setAddScaled(t1, yTicks[i], v1);
		pds[pointOffs++].setAddScaled(t2, yTicks[i], v1);
	    }	    
	}


	if (isTitleShown())
	{
	    // move string
	    // and bounding poly
	    double s1;
	    // Alignment 1 puts the title at max, 2 at the midpoint of the range, and any other value
	    // at min.
	    switch (titleAlignment)
	    {
	    case 1: 
		s1 = max;break;
	    case 2: 
		s1 = (min+max)/2;break;
	    default:
		s1 = min;
	    }


	    // The title is a degenerate two-point polygon whose name holds the title text.
	    polys[offs].set(pointOffs, pointOffs+1);
	    polys[offs].setName(getTitle());
	    colors[offs++] = color1;
	    pds[pointOffs].setAddScaled(originVector, s1, v1);
	    pds[pointOffs+1].copyFrom(pds[pointOffs]);
	    pointOffs++;
	}                	
	
    }

    /**
     * Changes from this panel, a spacing slider or a tick-count slider trigger a relayout, and the
     * notice is forwarded upward as coming from this panel. Min/max, color and thickness changes
     * route through the self branch so they relayout too, while any other source goes to the
     * superclass unchanged.
     */
    public boolean notifyChanged( Object object)
    {

	if (object == this) {
	    layoutPlot();
	    return super.notifyChanged(this);
	}

	if (object == yAxis || object == xAxis) {
	    layoutPlot();
	    return super.notifyChanged(this);
	}

	if (object == xTickCount || object == yTickCount)
	{

	    // Both count sliders are capped at twice the maximum X truncated to int, so a maximum of
	    // 10 allows 0 to 20 ticks.
	    int count= (new Double(2*rangeVector.getElement(1))).intValue();
	    xTickCount.setRange(0, count);
	    yTickCount.setRange(0, count);
	    layoutPlot();
	    return super.notifyChanged(this);
	}

	if (object == xMinAxis || object == xMaxAxis)
	{
	    return notifyChanged(this);
	}


	if (object == colorOption)
	{
	    // Applying the option's color also recolors the X and Y ticks before the relayout.
	    setGlobalPolygonColor(colorOption.getColor());
	    return notifyChanged(this);
	}


	if (object == thicknessAxis)
	{
	    setGlobalPolygonSize(thicknessAxis.getValue());
	    return notifyChanged(this);
	}

	return super.notifyChanged(object);
    }

    public void clearLabels()
    {
	int i;
	// Walks the full capacity, not just the current counts, and skips entries that are not
	// allocated.
	for (i = 0; i < pointCapacity; i++)
	    if (points[i] != null)
		points[i].setName("");

	for (i = 0; i < polygonCapacity; i++)
	    if (polygons[i] != null)
		polygons[i].setName("");
    }

    public void setGlobalPolygonSize(double a)
    { super.setGlobalPolygonSize(a); 
    // Keeps the thickness slider showing the size that was applied.
    thicknessAxis.assignValue(a); }

    public void setGlobalPolygonColor(Color c)
    { 
	super.setGlobalPolygonColor(c);

	color1 = c;
	// Y ticks use a faded version of the X tick color, and the defaults are overwritten too, so
	// resetDefaults keeps this choice.
	color2 = ColorArrays.fadeTowardGray(c);

	defaultColor1 = c;
	defaultColor2 = ColorArrays.fadeTowardGray(c);

	colorOption.setColor(c);
    }

    /**
     * Restores display flags, limits, slider defaults and range, then rebuilds the plot; all
     * sliders and arrays must already exist, which is why the constructor calls this last.
     */
    public void resetDefaults()
    {
	super.resetDefaults();

	setPolygonSides(2);

	showXBound = defaultShowXBound;
	showXExtent = defaultShowXExtent;

	this.displayMode = 0;

	showXTicks = true;
	showYTicks = true;
	showMidline = true;
	setTitleShown(false);

	thicknessAxis.ensureName();
	thicknessAxis.assignValue(1);
	thicknessAxis.setRangeAndSteps(0,10,1,2);

	limits2[0] = 0;
	limits2[1] = defaultLimit2;
	limits2[2] = 0;
	limits2[3] = defaultLimit2;
	limits1[0] = 0;
	limits1[1] = defaultLimit1;
	limits1[2] = 0;
	limits1[3] = defaultLimit1;
	color1 = defaultColor1;
	color2 = defaultColor2;
 

	xTickCount.setDefaultMinValue(defaultXTicks);;
	xTickCount.ensureName();

	yTickCount.setDefaultMinValue(defaultYTicks);
	yTickCount.ensureName();

	xAxis.setDefaultRange(.1, 50,  .1, 1);
	xAxis.setDefaultMinValue(defaultXSpacing);
	xAxis.ensureName();

	yAxis.setDefaultRange(.01, 10,  .1, 1);
	yAxis.setDefaultMinValue(defaultYSpacing);
	yAxis.ensureName();
		
	// The range is written directly instead of through setRange, so the spacing sliders keep the
	// default ranges set just above.
	rangeVector.data[0] = defaultMin;
	rangeVector.data[1] = defaultMax;
		
	setFlatShading(true);
	setClosedCurve(true);
	setGlobalVertexSize(0);
	setGlobalPolygonSize(1);
	setSmoothShading(false);
	setClosedSurface(true);
	// This also resets color1 and color2 from defaultColor1, so color2 ends as the faded color
	// rather than the value assigned above.
	setGlobalPolygonColor(defaultColor1);

	setRenderPoints(true);
	ensureSampleVertexColors();

	layoutPlot();

    }


    public PlotPanel(int dimension)
    {
	super(dimension);
	setPointCapacity(32);

	this.setFlag(151,true);

	this.setSampleCount(10);

	setStyle(2, 0,0,0,0, 3);
	Font f = AppConfig.getFont(3);

	setFontSize(2, f.getSize());
	setFontStyle(2, f.getStyle());
	
        originVector = new PdVector(dimension);
        vectorB = new PdVector(dimension);
        vectorA = new PdVector(dimension);
        rangeVector = new PdVector(2);
        
        showBorder = false;

	tempVectorA = new PdVector(dimension);
	tempVectorB = new PdVector(dimension);
	tempVectorC = new PdVector(dimension);

        // The default directions are unit vectors along the first, second and third coordinates.
        // depthVector exists only when dimension exceeds 2, the same test setUpVector and
        // setRightVector use before touching it.
        upVector = new PdVector(3);
        upVector.setElement(0, 1);
        rightVector = new PdVector(3);
        rightVector.setElement(1, 1);
        if ( dimension > 2) {
            depthVector = new PdVector(3);
            depthVector.setElement(2, 1);
        }

	xMinAxis = new DoubleSlider(AppConfig.getMessage(true, 24000, "Min")
, this);

	xMaxAxis = new DoubleSlider(AppConfig.getMessage(true, 24000, "Max"), this);

	colorOption = new ColorArrays("Color", this);
	thicknessAxis = new DoubleSlider("Thickness", this);

	limits1 = new double[4];
	limits2 = new double[4];

	// Fixed capacity of 1000 ticks of each kind; the fill methods stop at that length.
	xTicks = new double[1000];
	yTicks = new double[1000];

	xAxis = new DoubleSlider(AppConfig.getMessage(24191), this);
	yAxis = new DoubleSlider(AppConfig.getMessage(24192), this);
	xTickCount = new IntSlider(AppConfig.getMessage(24193), this);
	yTickCount = new IntSlider(AppConfig.getMessage(24194), this);

	// resetDefaults must come last because it reads every field created above and ends with
	// layoutPlot.
	titleAlignment = 1;
	resetDefaults();
    }
}
