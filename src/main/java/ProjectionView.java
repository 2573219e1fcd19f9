// ProjectionView - the matrix that represents a view.
// This also determines the interaction in that view.

public final class ProjectionView extends NamedObject {

   public PdVector tmpPoint = new PdVector(3);
   public PdVector pivotPoint = new PdVector(3);
   public PdVector viewDir = new PdVector(3);
   public PdVector tmpDir = new PdVector(3); // when scaling is on, may need temp to make adjustments
   public PdVector upVector = new PdVector(3);
   public PdVector rightVector = new PdVector(3);
   public PdVector tmpNormal = new PdVector(3); // for measuring roll angle
   public PdVector worldUp = new PdVector(3);
   public double rollAngle = 0.;
   public DoubleSlider rollSlider;
   public double zoomValue = 0.5;
   public DoubleSlider zoomSlider;

   public static int baseSteps = 100;
   public static int farDepth = 10000 * baseSteps;
   public static double unitScale = 1.0;

   public DoubleSlider upperSlider;
   public double upperBound = unitScale;
   public DoubleSlider lowerSlider;
   public double lowerBound = -unitScale;
   public boolean savedFixed;
   public boolean fixed;

   // Transformation matrices.
   public Matrix savedForward = new Matrix(4);
   public Matrix savedInverse = new Matrix(4);
   public Matrix flatForward = new Matrix(4);
   public Matrix flatInverse = new Matrix(4);
   public Matrix planeForward = new Matrix(4);
   public Matrix planeInverse = new Matrix(4);
   public Matrix projForward = new Matrix(4);
   public Matrix projInverse = new Matrix(4);
   public Matrix forwardMatrix = new Matrix(4); // view matrix
   public Matrix inverseMatrix = new Matrix(4);
   public Matrix combinedForward = new Matrix(4); // combined view and projection
   public Matrix combinedInverse = new Matrix(4);
   public Matrix rotForward = new Matrix(4); // matrix to rotate the view
   public Matrix rotInverse = new Matrix(4);


   // Interaction mode: 0 rotate, 1 scale, 3 translate, 4 move in depth, 17 rotate in a plane.
   public int mode;
   public static final String projectionNames[] = {"Perspective", "X-Y",  "X-Z", "Y-Z"};

   public int projType; // index into projectionNames
   public double viewHeight, viewWidth;
   public int blockHeight, blockWidth;
   public double ratioLimit;
   public boolean ratioLimited, aspectFixed;

   public PdVector scaleVector;
   public boolean useScale; // apply the scale to objects in view or not?

   public InteractiveChart projector;
   public double depthScale = 1.;

   public void applyRotation(boolean rotateAfter) {
      if (rotateAfter) {
          forwardMatrix.multiplyRight(rotForward);
          inverseMatrix.multiplyLeft(rotInverse);
      }
      else {
          forwardMatrix.multiplyLeft(rotForward);
          inverseMatrix.multiplyRight(rotInverse);
      }
      recomputeCombined();
   }

   // Rotates the view in response to mouse movement.
   public double expScale, prevX, prevY, prevSum;
   public PdVector prevPoint, curPoint;
   public PdVector u =new PdVector(3); // in case a rotation is around one of the coordinate axes.

   public double lastAngles[] = new double[2], curAngles[] = new double[2];

   public PdVector homogeneousPoint = new PdVector(4);

   public void rotateByDrag(int mouseX, int mouseY, boolean addOption, int dimOption) {
      InteractiveChart.screenToParams( curAngles, mouseX, mouseY, blockWidth,  blockHeight);

      if (curAngles[0] == lastAngles[0] && curAngles[1] == lastAngles[1]) return;

      double x, y;
      // Horizontal selected plane state variable for plane and/or horizontal rotation interactions in perspective view.
      boolean hvSelected = mode == 17 && projType == 0 && dimOption == 2;

      // Generate a rotation matrix to add on to the current one.
      rotForward.setIdentity();
      rotInverse.setIdentity();

      // Scale mode uses the sum of both drag angles as a log scale: expScale holds exp of the last
      // sum, so t is the ratio since the last event. Example: sums 0.2 then 0.3 give t = e^0.1,
      // about 1.105.
      if (mode == 1) { // scale
            double s = Math.exp(curAngles[0] + curAngles[1]);
            double t = s / expScale;
            // Only the 3x3 block is scaled, so the translation column is left as is and the
            // inverse gets 1/t on the same diagonal.
            rotForward.data[0][0] = t;
            rotForward.data[1][1] = t;
            rotForward.data[2][2] = t;
            rotInverse.data[0][0] = 1.0 / t;
            rotInverse.data[1][1] = 1.0 / t;
            rotInverse.data[2][2] = 1.0 / t;
            // depthScale tracks the product of every incremental scale applied by dragging.
            depthScale *= t;
            expScale = s;
         } // end of scale
         else if (mode == 3 || projType != 0) {  // apply translation in the view plane (not rotate)
              x = unitScale * curAngles[0] / 2.;
              y = unitScale * curAngles[1] / 2.;

              // Only the change since the last event is applied, because the rotation matrix is
              // multiplied onto the current view rather than replacing it.
              double deltaX = x - prevX;
              double deltaY = y - prevY;
              rotForward.data[0][3] = deltaX;
              rotForward.data[1][3] = deltaY;
              rotInverse.data[0][3] = -deltaX;
              rotInverse.data[1][3] = -deltaY;
              prevX = x;
              prevY = y;
         } // end of translation in the view plane
         else if (mode == 0) {
            // Mouse angles are mapped onto the unit sphere, and the rotation takes prevPoint to
            // curPoint.
            curPoint.setFromStereographic(curAngles[0], curAngles[1]);
            if (addOption) { // free up a plane to select a vertical rotation
               int rotateAxis = 0; // 0 >X, 1 >Y, 2 >Z
               if (dimOption == 2) {
                  rotateAxis = 1;
               }

               // Zeroing the chosen coordinate projects both points into one coordinate plane, so
               // the drag turns only about that coordinate axis.
               if (prevPoint.getElement(rotateAxis) != 0.) { // not already in plane
                  prevPoint.setElement(rotateAxis, 0.);
                  prevPoint.normalize(); // these are on the unit sphere
               }
               curPoint.setElement(rotateAxis, 0.);
               curPoint.normalize();
            }
            // Compute angle between the two points;
            double alpha = PdVector.dotProduct(curPoint, prevPoint);
            // Rounding can push the dot product of two unit vectors just outside [-1, 1], where
            // acos would give NaN, so that event is dropped.
            if (alpha < -1 || alpha > 1) return;

            // Example: points 10 degrees apart give a turn of 15 degrees.
            alpha = 1.5 * Math.acos(alpha); // magnify it, so it does not hit pole
            if (alpha < 1e-10) return;

            u.setCrossProduct(prevPoint, curPoint);
            // prevPoint moves forward before the norm test, so a degenerate step still resets the
            // reference for the next event.
            prevPoint.copyFrom(curPoint);
            // Parallel or opposite points give no usable axis.
            if (u.getNorm() < 1e-10) return;

            if (!GeometryUtil.fillRotationMatrix(rotForward, u, alpha)) return;
            // A pure rotation is orthogonal, so its transpose is its inverse.
            rotInverse.transposeFrom(rotForward);
         } // end of free rotation
         else if (mode == 17) {
            curPoint.setFromStereographic(curAngles[0], curAngles[1]);
            int rotateAxis = -1, planeAxis = -1;
            int i,j;
            if (dimOption == 1) { // 0 >X, 1 >Y, 2 >Z
               planeAxis = rotateAxis = 0;
            }
            else if (dimOption == 2) {
               planeAxis = 2;
               rotateAxis = 1;
            }
            else return;

            // Can do this if either rotating the plane, or sticking to it.
            curPoint.setElement(rotateAxis, 0.); // pick up component of axis of rotation perpendicular to rotation plane.
            if (!curPoint.normalize()) return;

            if (prevPoint.getElement(rotateAxis) != 0.) { // not already in plane
               prevPoint.setElement(rotateAxis, 0.); // component of axis of rotation in rotation 'plane'
               // When the point lay on the axis, its projection is zero. The reference is reset so
               // that the next event measures from a valid point.
               if (!prevPoint.normalize()) { //rotating plane carries current point exactly onto itself
                  prevPoint.copyFrom(curPoint);
                  return;
               }
            }

            double alpha = PdVector.dotProduct(curPoint, prevPoint);
            if (alpha < -1 || alpha > 1) return;
            alpha = 1.5 * Math.acos(alpha); // magnify it

            if (alpha < 1.0e-10) {
               prevPoint.copyFrom(curPoint);
               return;
            }

            // In the horizontal-plane case an upside-down view (up with negative z) reverses the
            // drag direction, so the angle is negated to keep the screen motion consistent.
            if (hvSelected && upVector.getElement(2) < 0) { // rotate vertical axis really means rotate current 'up'
               alpha = -alpha;
            }

            u.setCrossProduct(prevPoint, curPoint);
            // The axis is forced to plus or minus the plane axis, and the sign carries the turn
            // direction, so every step turns about the same fixed axis.
            if (u.getElement(rotateAxis) < 0) { // use single rotation plane to stay coherent
                u.setElement(planeAxis, -1.);
            }
            else {
                u.setElement(planeAxis, 1.);
            }

            // i and j are the two other coordinates. Example: planeAxis 2 gives i = 0 and j = 1.
            i = (planeAxis + 1) % 3;
            j = (planeAxis + 2) % 3;
            u.setElement(i, 0.);
            u.setElement(j, 0.);

            prevPoint.copyFrom(curPoint);

            if (!GeometryUtil.fillRotationMatrix(rotForward, u, alpha)) return;

            rotInverse.transposeFrom(rotForward);

            if (hvSelected) {
                // Retrieve current location.
                PdVector t = getTranslation();
                PdVector tmpV = new PdVector(3);
                // modify translation to *rotate* before translating.
                tmpV.setMatrixProduct(rotForward, t, false);
                tmpV.setDifference(t, tmpV);
                for (i = 0; i < 3; i++) {
                    rotForward.setElement(i, 3, tmpV.getElement(i));
                }
                tmpV.setMatrixProduct(rotInverse, t, false);
                tmpV.setDifference(t, tmpV);
                for (i = 0; i < 3; i++) {
                    rotInverse.setElement(i, 3, tmpV.getElement(i));
                }
            }
        } // end rotation in a plane
        else if (mode == 4) { // translation along the view direction
              x = unitScale * curAngles[0] / 2.;
              y = unitScale * curAngles[1] / 2.;
              // Depth motion uses the sum of both angles, so a diagonal drag moves fastest. Only
              // the change since the last event goes into the z translation.
              double sum = x + y;
              double z = sum - prevSum;
              rotForward.data[2][3] = z;
              rotInverse.data[2][3] = -z;
              prevX = x;
              prevY = y;
              prevSum = sum;
        }
        else {
           return;
         }

     // The horizontal-plane case always multiplies on the right, which matches the pivot
     // correction built above.
     applyRotation(projector.isRotateAfter() || hvSelected);

     // Measure roll angle again so it does not get lost in transformations.
     if (mode != 1 && mode != 3 && projType == 0) {
        if (mode == 0) measureRollAngle();
        else if (mode == 17 && !hvSelected) measureRollAngle();
     }
    }

   public void setScale(PdVector sv) {
      if (sv == null) scaleVector = null;
      else if (scaleVector == null) scaleVector = (PdVector) sv.clone();
      else this.scaleVector.copyIfChanged(sv);
      // The view is rebuilt only when scaling is in effect, because otherwise the scale vector has
      // no effect on the matrices.
      if (useScale) updateView();
   }
	
	public void setUseScale(boolean b) {
		if (useScale == b) return;
		useScale = b;
		updateView();
    }

    public void setViewpoint(int x, int y) {
        applyViewpoint(x, y);
    }

    /**
     * This records the drag start state. Each mode's baseline (scale, pan, depth sum, sphere
     * point) is set here, so the first drag event gives a zero change.
     */
    public void applyViewpoint(int x, int y) {
        InteractiveChart.screenToParams( lastAngles, x, y, blockWidth, blockHeight);
        expScale = Math.exp(lastAngles[0] + lastAngles[1]);
        prevX = unitScale * lastAngles[0] / 2.;
        prevY = unitScale * lastAngles[1] / 2.;
        prevSum = prevX + prevY;
        prevPoint.setFromStereographic(lastAngles[0], lastAngles[1]);
    }

   public void setBlockSize(int w, int h) {
      if (w > 0 && h > 0) {
         this.blockWidth = w;
         this.blockHeight = h;
      }
      else if (blockHeight > 0) { // already set.
      }
   }

   private void recomputeProjection() {
      if ((viewWidth <= 0) || (viewHeight <= 0)) return;
      // The shorter side sets pixels per unit, so the unit range fits both ways.
      double sc = Math.min(viewWidth, viewHeight) / unitScale;
      double ratio = viewWidth / viewHeight;
      // This applies only to the X-Y projection. Up to ratioLimit the scale follows one side; past
      // it the scale shrinks, so the stretch never goes past the limit.
      if (ratioLimited && projType == 1) { // constrain so projection does not stretch too much along some plane.
         if (ratioLimit >= 1.) {
            if (ratio <= ratioLimit) {
               sc = viewWidth / unitScale;
            }
            else {
               sc = viewWidth * ratioLimit / ratio / unitScale;
            }
         }
         else if (ratioLimit <= ratio) {
            sc = viewHeight / unitScale;
         }
         else {
               sc = viewHeight * ratio / ratioLimit / unitScale;
         }
      }// end limit aspect ratio.

     projForward.data[0][0] = sc;
     if (aspectFixed) {
         projForward.data[0][0] *= ratio;
     }
     // Screen y grows downward, so the sign flip makes world y point up. The offsets put the
     // origin at the centre pixel, for example (640 - 1) / 2 = 319.5.
     projForward.data[1][1] = -sc; // make y values increase upwards
     projForward.data[0][3] = (viewWidth - 1) / 2.;
     projForward.data[1][3] = (viewHeight - 1) / 2.;

     projInverse.data[0][0] = 1.0 / projForward.data[0][0];
     projInverse.data[1][1] = 1.0 / projForward.data[1][1];
     projInverse.data[0][3] = -projForward.data[0][3] / projForward.data[0][0];
     projInverse.data[1][3] = -projForward.data[1][3] / projForward.data[1][1];

     // The zoom slider feeds the w row (the [3][2] entry). A zoom of 0, the default for flat
     // projections, gives w = 1 and no perspective.
     double zOffset = zoomSlider.getValue() / unitScale;
     projForward.data[0][2] = -zOffset * projForward.data[0][3];
     projForward.data[1][2] = -zOffset * projForward.data[1][3];
     projForward.data[3][2] = -zOffset;
     // Depth is stretched by farDepth, which with baseSteps 100 is 1,000,000. The inverse uses the
     // reciprocal.
     projForward.data[2][2] = farDepth;

     projInverse.data[2][2] = 1.0 / farDepth;
     projInverse.data[3][2] = zOffset / farDepth;

     // Special matrices for flat views
     flatForward.copyFrom(projForward);
     flatForward.data[0][2] = 0;
     flatForward.data[1][2] = 0;
     flatForward.data[3][2] = 0;

     flatInverse.copyFrom(projInverse);
     flatInverse.data[3][2] = 0;

     recomputeCombined();
   }

    public void setAspectFixed(boolean b) {
       if (b == this.aspectFixed) return;
       this.aspectFixed = b;
       recomputeProjection();
    }

	/**
	 * Unlike the aspect setter, these two do not recompute the projection. They take effect at the
	 * next recomputation.
	 */
	public void setRatioLimited(boolean b) {	ratioLimited = b;	}
	
	public boolean isRatioLimited() {	return ratioLimited;	}
	
	public void setRatioLimit(double r) { ratioLimit = r;	}
	
    public void setViewSize(double w, double h) {
        // A zero or negative size is ignored, which keeps the last valid size.
        if ((w <= 0) || (h <= 0)) {
            if (viewHeight > 0) return; // already been set.
        }
        else {
            viewWidth = w;
            viewHeight = h;
            recomputeProjection();
        }
    }

    public void setZoomLevel(double zoomFactor) {
        setScaleTo(unitScale / zoomFactor);
    }

    public void setWidthScale(double d) {
        setScaleTo(unitScale / d);
    }

   // Rebuilds the view matrix from view direction and up vector; scale and translation are preserved.
   private void updateView() {
      PdVector t = getTranslation(); // remember where we were ...
      viewDir.normalize();  // make sure view direction vector has unit length ....
      tmpNormal = upVector.perpendicularComponent(tmpNormal, viewDir);
      // When up is parallel to the view direction, up is nudged by one unit in y, then in z (up to
      // twice), until it has a perpendicular part.
      if (!tmpNormal.normalize() ) { // degenerate up vector, try adjusting it
         upVector.data[1] = upVector.data[1] + 1;
         tmpNormal = upVector.perpendicularComponent(tmpNormal, viewDir);
         if (!tmpNormal.normalize()) {
            upVector.data[2] = upVector.data[2] + 1;
            tmpNormal = upVector.perpendicularComponent(tmpNormal, viewDir);
            if (!tmpNormal.normalize()) {
                upVector.data[2] = upVector.data[2] + 1;
                tmpNormal = upVector.perpendicularComponent(tmpNormal, viewDir);
            }
         }
      }
      // tmpNormal now holds the component of up, perpendicular to view dir.
      rightVector.setCrossProduct(viewDir, tmpNormal);
      // Scale is read from the current back row before the rows are overwritten.
      double s = getScale();
      for (int i = 0; i < 3; i++) {
         forwardMatrix.data[0][i] = s * rightVector.data[i]; // right
         forwardMatrix.data[1][i] = s * tmpNormal.data[i]; // up
         forwardMatrix.data[2][i] = -s * viewDir.data[i]; // back
         inverseMatrix.data[i][0] = rightVector.data[i] / s;
         inverseMatrix.data[i][1] = tmpNormal.data[i] / s;
         inverseMatrix.data[i][2] = -viewDir.data[i] / s;
         // The translation column is filled from the forward column, but setTranslation below
         // replaces it.
         inverseMatrix.data[i][3] = -forwardMatrix.data[i][3];
      }
      setTranslation(t); // reinstate translation
   }


   public void setUpVector(PdVector uv) {
      upVector.copyIfChanged(uv);
      // The up vector is multiplied by the scale vector, because the matrices work in geometric,
      // scaled coordinates.
      if (useScale && scaleVector != null) { // up vector and view dir think in geometric, not plot coords
          for (int i = 0; i < 3; i++) {
              // scaleVector data should be non-zero
              upVector.data[i] *= scaleVector.data[i];
          }
      }
      updateView();
	}
	
    public PdVector getUpVector() {
        double s = getScale();
        for (int i = 0; i < 3; i++) {
            // Dividing by the row norm gives the unit up vector. The shared field is overwritten
            // and returned.
            upVector.data[i] = forwardMatrix.data[1][i] / s;
        }
        return upVector;
    }
	
	public PdVector getUpVectorScaled() {
		double s = getScale();
		int i;
		for (i = 0; i < 3; i++) upVector.data[i] = forwardMatrix.data[1][i] /s;
        if (useScale && scaleVector != null) { // up vector and view dir think in geometric, not plot coords
          // scaleVector data should be non-zero
          for (i = 0; i < 3; i++) upVector.data[i] /= scaleVector.data[i]; // inverse of above ....
        }
		return upVector;
	}


    public void moveTo(PdVector np) {
        pivotPoint.copyIfChanged(np);
        double xLen;
        // The roll is measured before the direction changes and applied again after, so moving
        // does not lose the roll.
        double h = measureRollAngle(); // remember where we were ...
        // The view looks from the current position to np. Its length becomes the new scale through
        // setWidthScale.
        viewDir.setDifference(getTranslation(), np);
        if (useScale && scaleVector != null) { // up vector and view dir think in geometric, not plot coords
          // scaleVector data should be non-zero
          for (int i = 0; i < 3; i++) {
              viewDir.data[i] = viewDir.data[i] * scaleVector.data[i];
          }
        }
        xLen = viewDir.getNorm();
        updateView(); // will fix scale later
        setWidthScale(xLen);
        rotateAroundAxis(h); // dials can lose track otherwise
    }

    // Returns the translation moved back along the view offset by the unit scale.
    public PdVector getPivot() {
        double d = getUnitScale();
        PdVector t = getTranslation();
        PdVector p = getViewOffset();
        for (int j = 0; j < 3; j++) {
            pivotPoint.data[j] = t.data[j] - d * p.data[j];
        }
        return pivotPoint;
    }

   public void setTranslation(PdVector v) {
      int i, j;
      int n = v.size();
      if (useScale && scaleVector != null) { // use geometric coords, not plot coords
         for (i = 0; i < 3; i++) {
            forwardMatrix.data[i][3] = 0.;
            for (j = 0; j < n; j++) {
               // The forward translation is -R*v with v in scaled coordinates, so the stored
               // position inverts back to v.
               forwardMatrix.data[i][3] -= forwardMatrix.data[i][j] * v.data[j] * scaleVector.data[j] ;
            }
            inverseMatrix.data[i][3] = v.data[i] * scaleVector.data[i] ;
         }
      }
      else {
         for (i = 0; i < 3; i++) {
            forwardMatrix.data[i][3] = 0.;
            for (j = 0; j < n;  j++) forwardMatrix.data[i][3] -= forwardMatrix.data[i][j] * v.data[j];
            inverseMatrix.data[i][3] = v.data[i] ;
         }
      }
        recomputeCombined();
    }


   public PdVector getTranslation() {
      int i;
      if (useScale && scaleVector != null) {
         // This returns the shared tmpPoint, so callers that keep it must copy it before the next
         // call.
         for (i = 0; i < 3; i++) tmpPoint.data[i] = inverseMatrix.data[i][3] / scaleVector.data[i];
      }
      else {
          for (i = 0; i < 3; i++) tmpPoint.data[i] = inverseMatrix.data[i][3];
      }
      return tmpPoint;
   }

    public void rotateAroundAxis(double rDegrees) {
        if (rollSlider.getValue() != rDegrees) rollSlider.assignValue(rDegrees);

        PdVector d = getViewDir();
        // Create up vector perpendicular to direction ...
        tmpNormal = worldUp.perpendicularComponent(tmpNormal, d);

        // If worldUp lies along the view, y and z of worldUp are swapped to get another reference
        // direction.
        if (!tmpNormal.normalize()) { // failed ...
            PdVector v = PdVector.copy(worldUp);
            double t = v.getElement(2);
            v.setElement(2, v.getElement(1));
            v.setElement(1, t);
            tmpNormal = v.perpendicularComponent(tmpNormal, d);
            if (!tmpNormal.normalize()) return;
        }

        rightVector.setCrossProduct(tmpNormal, d);

        double r = rDegrees * (Math.PI / 180.);
        // Up is turned by the roll angle within the plane perpendicular to the view. Example: 90
        // degrees gives up = right.
        upVector.setLinearCombination(Math.cos(r), tmpNormal,Math.sin(r), rightVector);

        updateView();
    }


    public double measureRollAngle() {
        PdVector d = getViewDir();
        tmpNormal = worldUp.perpendicularComponent(tmpNormal, d); // update roll angle
        // Roll is the signed angle from the world-up projection to the current up about the view
        // direction, in degrees. When world up is along the view, swapped y and z give the
        // reference.
        if (tmpNormal.getNorm() > 1.0e-10) { // current 'up' vector perpendicular to view direction
            PdVector uv = getUpVector();
            rollSlider.assignValue(PdVector.signedAngle(uv, tmpNormal, d)*180/Math.PI);
        }
        else {// up direction is along viewing direction
            PdVector v = PdVector.copy(worldUp);
            double t = v.getElement(2);
            v.setElement(2, v.getElement(1));
            v.setElement(1, t); // we need perpendicular to the view direction.
            tmpNormal = v.perpendicularComponent(tmpNormal, d); // update roll angle

            PdVector uv = getUpVector();

            rollSlider.assignValue(PdVector.signedAngle(uv, tmpNormal, d)*180/Math.PI);
        }

        return  rollSlider.getValue(); // measured in degrees
    }


    public void setZoom(double d) {
		if (zoomSlider.getValue() == d) return;
		zoomSlider.assignValue(d);
		recomputeProjection();
	}
	
	public double getZoom() {	return zoomSlider.getValue();}



    // setScaleTo and getScale assume rotation matrix is orthogonal
    // for scaling to unit length.   If there is a shear, could get fooled.
    public void setScaleTo(double scale) { // absolute scale
        double p, s = getScale(); // how it is now
        // Only the ratio is applied: the 3x3 block and the forward translation are multiplied by
        // p, and the inverse block is divided by p.
        if (scale == s) return;
        p = scale / s;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                forwardMatrix.data[i][j] *= p; //  scale current setting ...
                inverseMatrix.data[i][j] /= p;
            }
            forwardMatrix.data[i][3] *= p;
        }
        recomputeCombined();
   }


	public double getScale() {
		 // Scale is the length of the back row. This holds only while the rows are orthogonal and
		 // equally scaled.
		 return Math.sqrt(forwardMatrix.data[2][0] * forwardMatrix.data[2][0] + forwardMatrix.data[2][1] * forwardMatrix.data[2][1]  + forwardMatrix.data[2][2] * forwardMatrix.data[2][2]);
	}

    public double getUnitScale()  {
        double s = getScale();
        return unitScale / s;
    }


   public void setViewDirection(PdVector newDir) {
        double h = measureRollAngle();
        if (!useScale || scaleVector == null) {
            viewDir.copyIfChanged(newDir);
        }
        else { // 'newDir' given in unscaled coords
            for (int i = 0; i < 3; i++) viewDir.data[i] = newDir.data[i] * scaleVector.data[i];
        }
       updateView();
       rotateAroundAxis(h);
   }

   public PdVector getViewDir() {
      double s = getScale();
      for (int i = 0; i < 3; i++) viewDir.data[i] = -forwardMatrix.data[2][i] / s;
      return viewDir;
   }

    // View direction in the coordinates used on the plot axes, rather than the unified plot coordinates.
    public PdVector getViewOffset() {
        double s = getScale();
        for (int i = 0; i < 3; i++) viewDir.data[i] = -forwardMatrix.data[2][i] / s;
        for (int i = 0; i < 3; i++) tmpDir.data[i] = viewDir.data[i]; // make sure we are not overwriting the original values
        if (useScale && scaleVector != null) { // use geometric coords, not plot coords
            for (int i = 0; i < 3; i++) {
                tmpDir.data[i] = viewDir.data[i] / scaleVector.data[i];
            }
        }
        return tmpDir;
    }


    public void setLowerValue(double d) { lowerSlider.assignValue(d); }

    public double getLowerValue() { return lowerSlider.getValue(); }

    public void setUpperValue(double d) { upperSlider.assignValue(d); }

    public double getUpperValue() { return upperSlider.getValue(); }

    public void setFixed(boolean f) { this.fixed = f; }

    public boolean isFixed() { return fixed; }

    /**
     * Mode 10 is never stored.
     */
    public void setMode(int m) { if (m == 10) {return;}  this.mode = m; }

    public int getMode() { return  mode; }

    public int getProjType() { return  projType; }


    public boolean notifyChanged(Object o) {
       if (o == zoomSlider) {
          setZoom(zoomSlider.getValue());
          // setZoom already recomputes when the value changed. This second call also covers an
          // unchanged value.
          recomputeProjection();
          return super.notifyChanged(null);
       }
       if (o == rollSlider) {
          rotateAroundAxis(rollSlider.getValue());
          return super.notifyChanged(null);
       }
       if (o == upperSlider) {
          // The two bound sliders push each other, so lower never stays above upper.
          if (upperSlider.getValue() < lowerSlider.getValue())
						lowerSlider.assignValue(upperSlider.getValue());
          return super.notifyChanged(null);
       }
       if (o == lowerSlider) {
          if (lowerSlider.getValue() > upperSlider.getValue())
						upperSlider.assignValue(lowerSlider.getValue());
          return super.notifyChanged(null);
       }

       return super.notifyChanged(o);
    }

    public void restoreState() {
        fixed = savedFixed;
        forwardMatrix.copyFrom(savedForward);
        inverseMatrix.copyFrom(savedInverse);  // no need to recompute
		// This range (0 to 5) is wider than the 0 to 3 set in ensureName.
		zoomSlider.setDefaultRange(0., 5.0, .01, .1);
		zoomSlider.setDefaultMinValue(zoomValue);
		zoomSlider.ensureName();
		recomputeProjection();
    }

    public void saveState() {
		savedFixed = fixed;
		savedForward.copyFrom(forwardMatrix);
		savedInverse.copyFrom(inverseMatrix);
		zoomValue = zoomSlider.getValue();
    }


    // Establish initial values for some variables
    // and ensure slider default values.
    public void ensureName() {
		super.ensureName();
		zoomSlider.setDefaultRange(0., 3.0, .01, .1);
		zoomSlider.setDefaultMinValue(zoomValue);
		zoomSlider.ensureName();
		rollSlider.setDefaultRange(-180., 180., 1., 10.);
		rollSlider.setDefaultMinValue(rollAngle);
		rollSlider.ensureName();
		// Each bound slider spans the current interval width, times two, on each side. Example:
		// bounds -1 and 1 give -5 to 5 for upper.
		upperSlider.setDefaultRange(upperBound - 2.* (upperBound - lowerBound), upperBound + 2.* (upperBound - lowerBound), .1, 1.0);
		upperSlider.setDefaultMinValue(upperBound);
		upperSlider.ensureName();
        lowerSlider.setDefaultRange(lowerBound - 2.* (upperBound - lowerBound), upperBound + 2.* (upperBound - lowerBound), .1, 1.0);
        lowerSlider.setDefaultMinValue(lowerBound);
        lowerSlider.ensureName();

        useScale = false;
		fixed = false;
		aspectFixed = false;
		ratioLimited = false;
		ratioLimit = 1.0;
		
        prevPoint.set(0,0,1.);
        homogeneousPoint.set(0,0,0,1);
        flatForward.setIdentity();
        flatInverse.setIdentity();
        projForward.setIdentity();
        projInverse.setIdentity();
        forwardMatrix.setIdentity();
        inverseMatrix.setIdentity();
        rotForward.setIdentity();
        rotInverse.setIdentity();
        combinedForward.setIdentity();
        combinedInverse.setIdentity();

        // The projection is built before the view so that recomputeCombined sees valid projection
        // matrices.
        recomputeProjection();
 
		switch (projType) {
            case 0: // Perspective
                viewDir.set( 0.1,0.6, -0.4);
                worldUp.set( 0., 0., 1.);
            break;
            case 1: // X-Y
                viewDir.set(0.,0.,-1.);
                worldUp.set(0., 1., 0.);
                break;
			case 2: // X-Z
				viewDir.set(0.,1.,0.);
				worldUp.set( 0.,0.,1.);
				break;
			case 3: // Y-Z
				viewDir.set(-1.,0.,0.);
				worldUp.set( 0., 0., 1.);
				break;
		}
        upVector.copyFrom(worldUp);
        setTranslation( new PdVector(0.,0.,0.));
        updateView();
		
		// The defaults become the saved state that restoreState returns to.
		saveState();
    }

    private void recomputeCombined() {
        combinedForward.setProduct(projForward,forwardMatrix);
        combinedInverse.setProduct(inverseMatrix, projInverse);

        planeForward.setProduct(flatForward,forwardMatrix);
        planeInverse.setProduct(inverseMatrix, flatInverse);

        // If scale is used, account for it in the combined matrices.
        if (useScale && scaleVector != null) {
            // combined forward matrix: scale the columns.
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 3; j++) {
                    combinedForward.data[i][j] *= scaleVector.getElement(j);
                }
            }

            // combined inverse matrix: scale the rows.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 4; j++) {
                    combinedInverse.data[i][j] /= scaleVector.getElement(i);
                }
            }
        } // end if scale vector defined
    }

    public ProjectionView(InteractiveChart chart, int pType) {
    curPoint = new PdVector(3);
    prevPoint = new PdVector(3);
    PdVector.resizeArray(null, 8, 3);
    projector = chart;
    projType = pType;
    zoomSlider = new DoubleSlider(AppConfig.getMessage( 24338), this);
	if (projType != 0) zoomValue = 0.;
    rollSlider = new DoubleSlider(AppConfig.getMessage(24219), this);
    upperSlider = new DoubleSlider(AppConfig.getMessage(24220), this);
    lowerSlider = new DoubleSlider(AppConfig.getMessage(24221), this);
	ensureName();
    }

}
/* end class ProjectionView */
