import java.awt.Color;

public final class Gizmo extends SurfaceModel {

   @Override
   public void setEnabled(boolean z) {
      enabled2 = z;
   }

   @Override
   public boolean isEnabled() {
      return enabled2;
   }

   /**
    * Returns the radius.
    *
    * @return radius
    */
   public double getRadius2() {
      return radiusParam.getValue();
   }

   /**
    * Sets the thickness.
    *
    * @param d new thickness
    */
   public void setThickness(double d) {
      thicknessParam.assignValue(d);
   }

   /**
    * Gets the thickness.
    *
    * @return thickness
    */
   public double getThickness() {
      return thicknessParam.getValue();
   }

   /**
    * Sets the size.
    *
    * @param d new size
    */
   public void setSize(double d) {
      sizeParam.assignValue(d);
   }

   /**
    * Returns the size.
    *
    * @return size
    */
   public double getSize2() {
      return sizeParam.getValue();
   }

   /**
    * Sets the tilt.
    *
    * @param d new tilt angle
    */
   public void setTilt(double d) {
      tiltParam.assignValue(d);
   }

   /**
    * Returns the tilt.
    *
    * @return tilt angle
    */
   public double getTilt() {
      return tiltParam.getValue();
   }

   /**
    * Sets the angle.
    *
    * @param a angle
    */
   public void setAngle(double a) {
      angleParam.assignValue(a);
   }

   /**
    * Gets the angle.
    *
    * @return angle
    */
   public double getAngle() {
      return angleParam.getValue();
   }

   // applies the color scaled by opacity to the line color, and to the stroke color when selected
   private void applyColor(Color c, double opacity) {
      // The stroke follows the scaled color only while selected; otherwise it stays black, the
      // same rule setSelected applies when deselecting.
      Color cc = ColorArrays.scaleColorFraction(c, opacity);
      setGlobalVertexColor(cc);
      if (selected2) {
         setGlobalPolygonColor(cc);
      } else {
         setGlobalPolygonColor(Color.black);
      }
   }

   /**
    * Sets the opacity of the gizmo.
    *
    * @param opacity a double in the range [0, 1]
    */
   public void setOpacity(double opacity) {
      this.opacityParam.assignValue(opacity);
      // Opacity is stored first so the parameter and the applied color agree; the base color is
      // reused unchanged and only its scaling changes.
      applyColor(colorProperty.getColor(), opacity);
   }

   /**
    * Gets the opacity of the gizmo.
    *
    * @return the opacity
    */
   public double getOpacity() {
      return opacityParam.getValue();
   }

   /**
    * Sets the base color for the gizmo.
    *
    * @param c the Color object
    */
   public void setColor(Color c) {
      colorProperty.setColor(c);
      // rgb mirrors the base color's red, green and blue components, each 0 to 255, for callers
      // that read channels directly.
      rgb[0] = c.getRed();
      rgb[1] = c.getGreen();
      rgb[2] = c.getBlue();
      // Reapplies with the current opacity so a color change keeps the existing transparency.
      applyColor(c, opacityParam.getValue());
   }

   /**
    * Gets the base color for the gizmo.
    *
    * @return the color
    */
   public Color getColor() {
      return colorProperty.getColor();
   }

   /**
    * Sets the side vector for the gizmo.
    *
    * @param x x-coordinate
    * @param y y-coordinate
    * @param z z-coordinate
    */
   public void setSideVector(double x, double y, double z) {
      // When a camera is in use, the vectors are first re-read from the points through the camera,
      // so the new value replaces a current state rather than a stale one.
      if (hasRotation()) {
         syncVectors();
      }
      sideVector.set(x, y, z);
      // The side vector drives points[1]; copyIfChanged avoids touching the point when the value
      // is unchanged.
      points[1].copyIfChanged(sideVector);
      // frame is the unit direction between side and up; it must be recomputed after either vector
      // changes, and stays in step with both setters and syncVectors.
      frame.setDifference(sideVector, upVector);
      frame.normalizeTo(1);
   }

   /**
    * Sets the side vector for the gizmo.
    *
    * @param vec the side vector
    */
   public void setSideVector(PdVector vec) {
      setSideVector(vec.data[0], vec.data[1], vec.data[2]);
   }

   /**
    * Gets the side vector for the gizmo.
    * 
    * @return the side vector
    */
   public PdVector getSideVector() {
      return sideVector;
   }

   /**
    * Sets the up vector for the gizmo.
    * @param x x-coordinate
    * @param y y-coordinate
    * @param z z-coordinate
    */
   public void setUpVector(double x, double y, double z) {
      if (hasRotation()) {
         syncVectors();
      }
      upVector.set(x, y, z);
      points[0].copyIfChanged(upVector);
      frame.setDifference(sideVector, upVector);
      frame.normalizeTo(1);
   }

   /**
    * Sets the up vector for the gizmo.
    * @param vec the up vector
    */
   public void setUpVector(PdVector vec) {
      setUpVector(vec.data[0], vec.data[1], vec.data[2]);
   }

   /**
    * Gets the up vector for the gizmo.
    * @return the up vector
    */
   public PdVector getUpVector() {
      return upVector;
   }

   /**
    * Pulls up and side vectors back from points[0] and points[1], transformed by the camera when
    * one is used, then rebuilds the unit frame from them.
    */
   public void syncVectors() {
      if (hasRotation()) {
         upVector.setMatrixProduct(getRotation(), points[0], true);
         sideVector.setMatrixProduct(getRotation(), points[1], true);
      } else {
         upVector.copyIfChanged(points[0]);
         sideVector.copyIfChanged(points[1]);
      }
      frame.setDifference(sideVector, upVector);
      frame.normalizeTo(1);
   }

   @Override
   public void setSelected(boolean b) {
      selected2 = b;
      // colorProperty is still null when the superclass calls this before the constructor assigns
      // fields, so only the flag is stored then.
      if (colorProperty == null) {
         return;
      }
      if (b) {
         applyColor(colorProperty.getColor(), opacityParam.getValue());
         // make the size large when selected, use small size by default.
         setGlobalVertexSize(6);
         setGlobalPolygonSize(4);
      } else {
         setGlobalPolygonColor(Color.black);
         setGlobalVertexSize(3);
         setGlobalPolygonSize(1);
      }
   }

   public boolean isSelected() {
      return selected2;
   }

   public void setMode(int mode) {
      // Modes 5 and 6 reset the vectors to up (0, 0, 10) with a zero side vector and disable the
      // gizmo; they differ only in phase and variant. Other modes keep all state and only record
      // the mode.
      if (mode == 5) {
         phase = 1;
         setUpVector(0, 0, 10);
         setSideVector(0, 0, 0);
         variant = 1;
         enabled2 = false;
      } else if (mode == 6) {
         phase = 0;
         setUpVector(0, 0, 10);
         setSideVector(0, 0, 0);
         variant = 2;
         enabled2 = false;
      }
      this.mode = mode;
   }

   public int getMode() {
      return mode;
   }

   /**
    * @param i the variant
    */
   public void setVariant(int i) {
      variant = i;
   }

   /**
    * @return the variant
    */
   public int getVariant() {
      return variant;
   }

   /**
    * @param i the phase
    */
   public void setPhase(int i) {
      phase = i;
   }

   /**
    * @return the phase
    */
   public int getPhase() {
      return phase;
   }

   /**
    * Returns a copy with its own color, vectors and parameters.
    *
    * @return the clone object
    */
   public Object clone() {
      // Each mutable member is cloned and reparented below so the copy never shares vectors,
      // parameters or color with the original.
      Gizmo c = (Gizmo) super.clone();
      if (c == null) {
         return null;
      }
      try {
         c.colorProperty = (ColorArrays) colorProperty.clone();
         // Parameters and the color property report changes to their parent, so each clone must point
         // them at the new instance.
         c.colorProperty.setParent(c);
         if (rgb != null) {
            c.rgb = (int[]) rgb.clone();
         }
         c.upVector = (PdVector) upVector.clone();
         c.sideVector = (PdVector) sideVector.clone();
         c.frame = (PdVector) frame.clone();
         c.tmpVector = (PdVector) tmpVector.clone();
         c.tmpVector2 = (PdVector) tmpVector2.clone();
         c.tmpVector3 = (PdVector) tmpVector3.clone();
         c.opacityParam = (DoubleSlider) opacityParam.clone();
         c.opacityParam.setParent(c);
         c.angleParam = (DoubleSlider) angleParam.clone();
         c.angleParam.setParent(c);
         c.tiltParam = (DoubleSlider) tiltParam.clone();
         c.tiltParam.setParent(c);
         c.sizeParam = (DoubleSlider) sizeParam.clone();
         c.sizeParam.setParent(c);
         c.thicknessParam = (DoubleSlider) thicknessParam.clone();
         c.thicknessParam.setParent(c);
         c.radiusParam = (DoubleSlider) radiusParam.clone();
         c.radiusParam.setParent(c);
         return c;
      } catch (CloneNotSupportedException e) {
         return null;
      }
   }

   public boolean notifyChanged(Object o) {
      // A change to the base color updates the line color directly and is forwarded as a generic
      // change with a null source.
      if (o == colorProperty) {
         this.setGlobalVertexColor(colorProperty.getColor());
         return super.notifyChanged(null);
      }
      return super.notifyChanged(o);
   }

   /**
    * Indexed by mode, so mode must be between 0 and 10 when used in resetDefaults or the mode
    * constructor.
    */
   public static final String[] labels2 = new String[] {AppConfig.getMessage(24170)
         , AppConfig.getMessage(24171)
         , AppConfig.getMessage(24172)
         , AppConfig.getMessage(24173)
         , AppConfig.getMessage(24174)
         , AppConfig.getMessage(24415)
         , AppConfig.getMessage(24416)
         , AppConfig.getMessage(24422)
         , AppConfig.getMessage(24423)
         , AppConfig.getMessage(24424)
         , AppConfig.getMessage(24425)
   };

   public void resetDefaults() {
      super.resetDefaults();
      this.setVisible(false);
      // Applies the selected look, radius 6 and grid spacing 4, before the geometry is set up.
      this.setSelected(true);

      // Two points: points[0] holds the up vector and points[1] the side vector.
      setPointCount(2);
      points[0].setName(labels2[mode]);
      points[1].setName(AppConfig.getMessage(24227));
      setUpVector(0, -5, 5);
      setSideVector(0, 0, 0);
      
      setClosedCurve(true);
      setGlobalVertexSize(6);
      setPolygonCount(1);
      setPolygonSides(2);
      // The single face joins points 0 and 1.
      setPolygon(0, new IntVector(0, 1));
      setClosedSurface(true);
      setShowBounds(true);
      setGlobalPolygonSize(4);

      // Each range is min, max, small step, large step; the default then becomes the current value
      // through ensureName.
      opacityParam.setDefaultRange(0d, 1d, 0.01d, 0.1d);
      opacityParam.setDefaultMinValue(opacity);
      opacityParam.ensureName();

      angleParam.setDefaultRange(0d, 90d, 0.1d, 1d);
      angleParam.setDefaultMinValue(angle);
      angleParam.ensureName();

      tiltParam.setDefaultRange(0d, 90d, 0.1d, 1d);
      tiltParam.setDefaultMinValue(tilt);
      tiltParam.ensureName();

      sizeParam.setDefaultRange(0d, 100d, 0.1d, 1d);
      sizeParam.setDefaultMinValue(size2);
      sizeParam.ensureName();

      thicknessParam.setDefaultRange(0d, 50d, 0.1d, 1d);
      // Thickness takes its default from size2, 10.
      thicknessParam.setDefaultMinValue(size2);
      thicknessParam.ensureName();

      radiusParam.setDefaultRange(0d, 20d, 0.1d, 1d);
      radiusParam.setDefaultMinValue(radius2);
      radiusParam.ensureName();

      setColor(Color.white);
   }

   public Gizmo(BoardView view, int mode) {
      this(view);
      // The name is the mode's label followed by the running instance count.
      this.setName(labels2[mode] + NamedObject.getInstanceCount());
      setMode(mode);
   }

   /**
    * Creates a gizmo with default settings.
    *
    * @param view the board view
    */
   public Gizmo(BoardView view) {
      // Fields are assigned after super(3), so overrides called by the superclass see nulls;
      // setSelected guards against this.
      super(3);
      setType(32);
      setFlag(151, true);
      phase = 0;
      mode = 1;
      opacity = 0.8d;
      angle = 20d;
      tilt = 15d;
      size2 = 10d;
      radius2 = 5d;
      variant = 0;
      enabled2 = false;
      colorProperty = new ColorArrays(AppConfig.getMessage(24290), this);
      rgb = new int[3];
      upVector = new PdVector(3);
      sideVector = new PdVector(3);
      frame = new PdVector(3);
      tmpVector = new PdVector(3);
      tmpVector2 = new PdVector(3);
      tmpVector3 = new PdVector(3);
      opacityParam = new DoubleSlider(AppConfig.getMessage(24291), this);
      angleParam = new DoubleSlider(AppConfig.getMessage(24292), this);
      tiltParam = new DoubleSlider(AppConfig.getMessage(24293), this);
      sizeParam = new DoubleSlider(AppConfig.getMessage(24294), this);
      thicknessParam = new DoubleSlider(AppConfig.getMessage(24295), this);
      radiusParam = new DoubleSlider(AppConfig.getMessage(24425), this);

      // defaults for new instances
      resetDefaults();

   }

   public double opacity, angle, tilt, size2, radius2;
   public PdVector upVector, sideVector, frame;
   public DoubleSlider opacityParam, angleParam, tiltParam, sizeParam, thicknessParam, radiusParam;
   public ColorArrays colorProperty;
   public int[] rgb;
   public int mode;
   public boolean enabled2;
   public boolean selected2;
   public int variant;
   public int phase;
   public PdVector tmpVector, tmpVector2, tmpVector3;
}
