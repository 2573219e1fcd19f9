import java.awt.event.MouseEvent;

/**
 * Keeps a pose and its inverse, or a pair of Jacobians, up to date as the
 * user drags the mouse in a view.
 * <p>
 * Tracking mode 1 applies each step to the pose matrices, tracking mode 2
 * accumulates each step in the Jacobian matrices and tracking mode 0
 * ignores drags.
 * <p>
 * The motion type selects what a drag does: 0 rotates, 1 scales, 3 translates
 * in x and y, 4 translates along z and 17 rotates about a single axis chosen
 * by the mouse button. A non-zero sub mode turns every motion type except
 * scaling and z translation into an x/y translation.
 */
public final class PoseTracker extends NamedObject
{
    
    /** Sets mat to the identity with a hyperbolic block in rows and
     * columns e0 and e1.
    @param mat matrix that receives the result
    @param e0 first row and column of the block
    @param e1 second row and column of the block
    @param t hyperbolic parameter*/
    public static void setHyperbolicBlock(Matrix mat,int e0, int e1, double t)
    {
        mat.setIdentity();
        mat.data[e0][e0] = GeometryUtil.cosh(t);
        mat.data[e0][e1] = GeometryUtil.sinh(t);
        mat.data[e1][e0] = GeometryUtil.sinh(t);
        mat.data[e1][e1] = GeometryUtil.cosh(t);
    }

    /** Sets mat to the identity with a rotation block in rows and
     * columns e0 and e1.
    @param mat matrix that receives the result
    @param e0 first row and column of the block
    @param e1 second row and column of the block
    @param angle rotation angle*/
    public static void setRotationBlock(Matrix mat,int e0, int e1, double angle)
    {
        mat.setIdentity();
        mat.data[e0][e0] = Math.cos(angle);
        mat.data[e0][e1] = -Math.sin(angle); //CCW rotations
        mat.data[e1][e0] = Math.sin(angle);
        mat.data[e1][e1] = Math.cos(angle);
    }

    public InteractiveChart model;
    /** tracking mode: 1 updates the pose, 2 updates the Jacobians*/
    public int trackingMode;
    /** what a drag does: rotation, scaling or translation*/
    public int motionType;
    /** non-zero turns most motion types into translations*/
    public int subMode;
    /** do we keep the center of motion constant?*/
    public boolean centered = true;
    /** offset between canvas center and center of projection, in pixels*/
    public int offsetX, offsetY;
    /** center of rotation in view coordinates, and a scratch vector*/
    public PdVector offset = new PdVector(3), tmpVec = new PdVector(3);
    /** center used for scaling and single-axis rotations*/
    public PdVector centroid = new PdVector(3);
    /** normalized position where the drag started*/
    public double[] initialParams = new double[2];
    /** normalized current drag position*/
    public double[] currentParams = new double[2];
    public double lastX, lastY, lastExp, lastSum;
    //the following are used by the rotation routines
    public PdVector curAxis = new PdVector(3);
    public PdVector prevAxis = new PdVector(3);
    public PdVector crossAxis = new PdVector(3);
    public int width;
    public int height;
    public double scaleFactor;
    public double scale = 1.0;
    public Matrix baseForward = new Matrix(4);
    public Matrix baseInverse = new Matrix(4);
    /** pose matrix and its inverse*/

    public Matrix forwardPose = new Matrix(4);
    public Matrix inversePose = new Matrix(4);
    /** step applied to the pose by one update*/
    public Matrix forwardStep = new Matrix(4);
    public Matrix inverseStep = new Matrix(4);

    /** Jacobian matrices*/
    public Matrix forwardJacobian = new Matrix(),inverseJacobian = new Matrix();
    /** change applied to the Jacobians by one update*/
    public Matrix forwardDelta = new Matrix(), inverseDelta = new Matrix();
    /** rotation computed for a pose step*/
    public Matrix rotation = new Matrix(4);


    /** apply the computed step to the pose, or the delta to the Jacobians*/
    public void applyStep ()
    {
        switch (getTrackingMode ())
        {
           case 1:
            if (model.usesDirectPose ())
            {
                forwardPose.multiplyRight (forwardStep);
                inversePose.multiplyLeft (inverseStep);
            }
            else
            {
                forwardPose.multiplyLeft (baseForward);
                inversePose.multiplyRight (baseInverse);
                if (centered && motionType == 0)
                {
                    forwardPose.multiplyLeftSub (forwardStep, 3);
                    inversePose.multiplyRightSub (inverseStep, 3);
                }
                else
                {
                    forwardPose.multiplyLeft (forwardStep);
                    inversePose.multiplyRight (inverseStep);
                }
                forwardPose.multiplyLeft (baseInverse);
                inversePose.multiplyRight (baseForward);
            }
            break;
        case 2:
            forwardJacobian.multiplyRight (forwardDelta);
            inverseJacobian.multiplyLeft (inverseDelta);
        }
    }//applyStep

   /** updates the pose or the Jacobians for the current mouse position */
    public void updateFromScreen (int xParam, int yParam, boolean flag, int mouseButton)
    {
        //variables for keeping track of canvas shift
        int tmp1, tmp2;
        
        if (!centered)
            InteractiveChart.screenToParams (currentParams, xParam, yParam, width, height);
        else
        {
            // In centered mode the mouse position is shifted by the projection offset and by half
            // the canvas, so the center of projection maps to the middle of the parameter range;
            // the same shift is used in initFromScreen, and both must match.
            tmp1 = (int)(width / 2 + 0.5);
            tmp2 = (int)(height / 2 + 0.5);
            InteractiveChart.screenToParams (currentParams,
                                 xParam - offsetX + tmp1,
                                 yParam - offsetY + tmp2,
                                 width,
                                 height);
        }
        // An unchanged position yields no step; returning here also keeps lastX, lastY and lastSum
        // from being rewritten.
        if (currentParams[0] == initialParams[0] && currentParams[1] == initialParams[1])
            return;
        double xPre, yPre;
        double sumPre;
        double dx, dy, dsum;
        xPre = currentParams[0] * 
               ProjectionView.unitScale/ 2;
        yPre = currentParams[1] * 
               ProjectionView.unitScale / 2;
        sumPre = xPre + yPre;
        // Translations use the change since the last update rather than since the drag start, so
        // each call adds only its own increment.
        dx = xPre - lastX;
        dy = yPre - lastY;
        dsum = sumPre - lastSum;
        lastX = xPre;
        lastY = yPre;
        lastSum = sumPre;        

        int pos;
        switch (getTrackingMode ())
        {
           case 0:
            return;
           case 1:
            forwardStep.setIdentity ();
            inverseStep.setIdentity ();
            if (motionType == 1)
            {
                double paramSum = currentParams[0] + currentParams[1];
                double newExp = Math.exp (paramSum);
                // The scale step is the ratio of exponentials, so successive steps multiply to exp
                // of the total parameter change; moving from a sum of 0 to 0.1 gives s of about
                // 1.105.
                double s = newExp / lastExp;
                double si = 1. / s;
                scale *= s;
                lastExp = newExp;
                for (int i = 0; i < 3; i++)
                {
                    forwardStep.data[i][i] = s;
                    inverseStep.data[i][i] = si;
                }
                for (int i = 0; i < 3; i++)
                {
                    // Adding (1 - s) times the centroid to the translation keeps the centroid
                    // fixed under scaling: s times c plus (1 - s) times c equals c.
                    forwardStep.data[i][3] += (1 - s) * centroid.data[i];
                    inverseStep.data[i][3] += (1 - si) * centroid.data[i];
                }
                // Scaling is applied straight to the pose and returns early, so it never goes
                // through the base matrices or the shared update at the end.
                forwardPose.multiplyRight (forwardStep);
                inversePose.multiplyLeft (inverseStep);
                return;
            }
            else if (motionType == 4)
            {
                forwardStep.data[2][3] += dsum;
                inverseStep.data[2][3] += -dsum;
            }
            else if (motionType == 3 || subMode != 0)
            {
                forwardStep.data[0][3] += dx;
                forwardStep.data[1][3] += dy;
                inverseStep.data[0][3] += -dx;
                inverseStep.data[1][3] += -dy;
            }
            else if (motionType == 0 && subMode == 0)
            {
                //now apply the rotation
                curAxis.setFromStereographic (currentParams[0], currentParams[1]);
                // With flag set, one component of both axes is zeroed, confining the rotation to a
                // plane; button 2 drops the y component, any other button the x component.
                if (flag)
                {
                    //index of the component that is dropped
                    int ix = 0;
                    if (mouseButton == MouseEvent.BUTTON2)
                    {
                        ix = 1;
                    }
                    if (prevAxis.getElement (ix) != 0)
                    {
                        prevAxis.setElement (ix, 0);
                        prevAxis.normalize ();
                    }
                    curAxis.setElement (ix, 0);
                    curAxis.normalize ();
                }

                double zdp = PdVector.dotProduct (curAxis, prevAxis);
                // Rounding can push the dot product of two unit vectors just past plus or minus
                // one, where Math.acos returns NaN; such a step is skipped rather than fed into
                // the rotation.
                if (zdp < -1 || zdp > 1) //dot product is out of range; forget it
                    return;
                // The 1.5 factor makes the view turn half again as far as the angle between the
                // two sphere points, so a drag of 0.2 radians on the sphere turns the model by 0.3
                // radians.
                double zangle = 1.5 * Math.acos (zdp);
                if (zangle < 1.e-10)
                {
                    return;
                }
            
                crossAxis.setCrossProduct (prevAxis, curAxis);
                prevAxis.copyFrom (curAxis);
                // Parallel or opposite axes give a zero cross product and no usable rotation axis,
                // so the step is dropped; prevAxis has already moved to the current axis.
                if (crossAxis.getNorm () < 1.e-10)
                    return;
                rotation.setIdentity ();
                if (!GeometryUtil.fillRotationMatrix (rotation, crossAxis, zangle))
                    return;
                //translate to origin
                for (int i = 0; i < 3; i++)
                {
                    forwardStep.data[i][3] += -offset.getElement (i);
                }
                //apply rotation
                forwardStep.multiplyLeft (rotation);
                //translate back
                for (int i = 0; i < 3; i++)
                    forwardStep.data[i][3] += offset.getElement (i);
                //the inverse step turns back about the same offset
                inverseStep.negMultiplyColumn (forwardStep);
            }
            else //single-axis rotations
            {
                if (motionType == 17 && subMode == 0)
                {
                    //now apply the rotation
                    curAxis.setFromStereographic (currentParams[0], currentParams[1]);
                    int ix, iy;
                    if (mouseButton == MouseEvent.BUTTON1)
                    {
                        ix = 0;
                        iy = 0;
                    }
                    else if (mouseButton == MouseEvent.BUTTON2)
                    {
                        ix = 2;
                        iy = 1;

                    }
                    else
                        return;

                    // Zeroing component iy and normalizing projects the axis onto a coordinate
                    // plane; a zero-length result cannot be normalized, and the step is skipped.
                    curAxis.setElement (iy, 0.);
                    if (!curAxis.normalize ())
                        return;
                    if (prevAxis.getElement (iy) != 0)
                    {
                        prevAxis.setElement (iy, 0);

                        // If the previous axis collapses to zero after projection, it is reset to
                        // the current axis so the next update starts from a valid direction.
                        if (!prevAxis.normalize ())
                        {
                            prevAxis.copyFrom (curAxis);
                            return;
                        }
                    }
                    double zdp = PdVector.dotProduct (curAxis, prevAxis);
                    if (zdp < -1 || zdp > 1) //dot product is out of range; forget it
                        return;
                    double zangle = 1.5 * Math.acos (zdp);
                    if (zangle < 1.e-10)
                    {
                        // A negligible angle still advances prevAxis here, so small motions do not
                        // pile up into one sudden jump.
                        prevAxis.copyFrom (curAxis);
                        return;
                    }

                    crossAxis.setCrossProduct (prevAxis, curAxis);
                    // The rotation axis is forced onto coordinate axis ix, and its sign comes from
                    // component iy of the cross product, so the drag direction picks the turning
                    // direction.
                    if (crossAxis.getElement (iy) < 0)
                        crossAxis.setElement (ix, -1);
                    else
                        crossAxis.setElement (ix, 1);
                    crossAxis.setElement ((ix + 1) % 3, 0);
                    crossAxis.setElement ((ix + 2) % 3, 0);
                    prevAxis.copyFrom (curAxis);
                    rotation.setIdentity ();
                    if (!GeometryUtil.fillRotationMatrix (rotation, crossAxis, zangle))
                        return;
                    //translate to origin
                    for (int i = 0; i < 3; i++)
                    {
                        forwardStep.data[i][3] += -centroid.getElement (i);
                    }
                    //apply rotation
                    forwardStep.multiplyLeft (rotation);
                    //translate back
                    for (int i = 0; i < 3; i++)
                        forwardStep.data[i][3] += centroid.getElement (i);
                    //the inverse step turns back about the same centroid
                    inverseStep.negMultiplyColumn (forwardStep);
                }
                else
                    return;
            }

            // Single-axis rotations and direct poses act in model coordinates, multiplying the
            // step on the right; all other steps are wrapped between the base matrices to act in
            // view coordinates.
            if (model.usesDirectPose () ||
                (motionType == 17 && subMode == 0))
            {
                forwardPose.multiplyRight (forwardStep);
                inversePose.multiplyLeft (inverseStep);
                
            }
            else
            {
                // The pose is first brought into view space by the base matrix, the step applied,
                // and then returned with the base inverse; the order matters, as these products do
                // not commute.
                forwardPose.multiplyLeft (baseForward);
                inversePose.multiplyRight (baseInverse);

                if (centered && motionType == 0 && subMode == 0)
                {
                    // A centered rotation uses multiplyLeftSub with 4, while applyStep uses 3 for
                    // the same case; the two paths must be changed together.
                    forwardPose.multiplyLeftSub (forwardStep, 4);
                    inversePose.multiplyRightSub (inverseStep, 4);
                }
                else
                {
                    forwardPose.multiplyLeft (forwardStep);
                    inversePose.multiplyRight (inverseStep);
                }
                forwardPose.multiplyLeft (baseInverse);
                
                inversePose.multiplyRight (baseForward);
            }
            return;
           case 2:
            double translateX = dx / ProjectionView.unitScale;
            double translateY = dy / ProjectionView.unitScale;
            double translateSum = dsum / ProjectionView.unitScale;
            // pos is the index of the last row and column, which hold the homogeneous coordinate;
            // translations go in that column and scaling skips it.
            pos = forwardDelta.squareSize () - 1;
            forwardDelta.setIdentity ();
            inverseDelta.setIdentity ();
            int s = model.getGeometryType ();
            if (motionType == 1)
            {
                double paramSum = currentParams[0] + currentParams[1];
                double newExp = Math.exp (paramSum);
                double s1 = newExp / lastExp;
                // The loop stops at pos, so the homogeneous entry stays 1 and only the spatial
                // axes are scaled.
                for (int i = 0; i < pos; i++) //exclude last row/column
                {
                    forwardDelta.data[i][i] = s1;
                    inverseDelta.data[i][i] = 1. / s1;
                }
                scale *= s1;
                lastExp = newExp;
            }
            else if (motionType == 4)
            {
                // The geometry type decides whether a z drag becomes a translation, a rotation in
                // a coordinate plane or a hyperbolic boost; any type not listed leaves the delta
                // as the identity.
                if (s == 1 || s == 2 || s == 4 || s == 5)
                {
                    setRotationBlock (forwardDelta, 0, 1, translateSum * -Math.PI);
                    inverseDelta.transposeFrom (forwardDelta);
                }
                else if (s == 3)
                {
                    forwardDelta.data[2][pos] = translateSum;
                    inverseDelta.data[2][pos] = -translateSum;
                }
                else if (s == 6 || s == 9)
                {
                    forwardDelta.data[2][pos] = translateX;
                    inverseDelta.data[2][pos] = -translateX;
                    forwardDelta.data[3][pos] = translateY;
                    inverseDelta.data[3][pos] = -translateY;
                }
                else if (s == 7)
                {
                    double angle = translateSum * -Math.PI;
                    setRotationBlock (forwardDelta, 2, pos - 1, angle);
                    inverseDelta.transposeFrom (forwardDelta);
                }
                else if (s == 10)
                {
                    double anglex = translateX * -Math.PI;
                    double angley = translateY * -Math.PI;
                    // Two plane rotations are combined as forwardDelta times comb, so the x-driven
                    // rotation acts first; comb is sized pos + 1 to match the delta.
                    Matrix comb = new Matrix (pos + 1);
                    setRotationBlock (comb, 2, pos - 1, anglex);
                    setRotationBlock (forwardDelta, 3, pos - 1, angley);
                    forwardDelta.multiplyRight (comb);
                    inverseDelta.transposeFrom (forwardDelta);
                }
                else if (s == 8)
                {
                    setHyperbolicBlock (forwardDelta, 2, pos - 1,
                                        translateSum);
                    // A boost is symmetric, so its inverse is the boost by the opposite amount.
                    setHyperbolicBlock (inverseDelta, 2, pos - 1,
                                        -translateSum);
                }
                else if (s == 11)
                {
                    Matrix comb = new Matrix (pos + 1);
                    setHyperbolicBlock (comb, 2, pos - 1,
                                        translateSum);
                    setHyperbolicBlock (forwardDelta, 3, pos - 1,
                                        translateSum);
                    forwardDelta.multiplyRight (comb);
                    // the inverse applies the opposite boosts in reverse order
                    setHyperbolicBlock (comb, 2, pos - 1, -translateSum);
                    setHyperbolicBlock (inverseDelta, 3, pos - 1, -translateSum);
                    inverseDelta.multiplyLeft (comb);
                }
            }
            else if (motionType == 3 || subMode != 0)
            {
                if (s == 0)
                {
                    forwardDelta.data[0][pos] = translateX;
                    inverseDelta.data[0][pos] = -translateX;

                }
                else if (s == 1 || s == 3 || s == 6 || s == 9)
                {
                    forwardDelta.data[0][pos] = translateX;
                    forwardDelta.data[1][pos] = translateY;
                    inverseDelta.data[0][pos] = -translateX;
                    inverseDelta.data[1][pos] = -translateY;
                }
                else if (s == 2)
                {
                    double angle = translateX * -Math.PI;
                    setRotationBlock (forwardDelta, 0, pos - 1, angle);
                    inverseDelta.transposeFrom (forwardDelta);
                }
                else if (s == 4 || s == 7 || s == 10)
                {
                    double anglex = translateX * -Math.PI;
                    double angley = translateY * -Math.PI;
                    Matrix comb = new Matrix (pos + 1);
                    setRotationBlock (comb, 0, pos - 1, anglex);
                    setRotationBlock (forwardDelta, 1, pos - 1, angley);
                    forwardDelta.multiplyRight (comb);
                    inverseDelta.transposeFrom (forwardDelta);
                }
                else if (s == 5 || s == 8 || s == 11)
                {
                    Matrix comb = new Matrix (pos + 1);
                    setHyperbolicBlock (comb, 0, pos - 1, translateX);
                    setHyperbolicBlock (forwardDelta, 1, pos - 1,
                                        translateY);
                    forwardDelta.multiplyRight (comb);
                    inverseDelta.transposeFrom (forwardDelta);
                }
            }
            else if (motionType == 0 && subMode == 0)
            {
                if (s == 0)
                    return;
                //now apply the rotation
                curAxis.setFromStereographic (currentParams[0], currentParams[1]);
                if (flag)
                {
                    int ix = 0;
                    if (mouseButton == MouseEvent.BUTTON2)
                    {
                        ix = 1;

                    }
                    if (prevAxis.getElement (ix) != 0)
                    {
                        prevAxis.setElement (ix, 0);
                        prevAxis.normalize ();
                    }
                    curAxis.setElement (ix, 0);
                    curAxis.normalize ();
                }

                double zdp = PdVector.dotProduct (curAxis, prevAxis);
                if (zdp < -1 || zdp > 1) //dot product is out of range; forget it
                    return;
                double zangle = 1.5 * Math.acos (zdp);
                if (zangle < 1.e-10)
                {
                    return;
                }

                if (s == 1 || s == 5 || s == 2)
                {
                    // In these geometries the rotation is limited to the 0-1 plane, and its sign
                    // follows whether the x component of the axis grew or shrank.
                    if (curAxis.getElement (0) < prevAxis.getElement (0))
                        zangle = -zangle;
                    setRotationBlock (forwardDelta, 0, 1, zangle);

                }
                else
                {
                    crossAxis.setCrossProduct (prevAxis, curAxis);
                    if (crossAxis.getNorm () < 1.e-10)
                        return;
                    if (!GeometryUtil.fillRotationMatrix (forwardDelta, crossAxis, zangle))
                        return;
                }
                prevAxis.copyFrom (curAxis);
                inverseDelta.transposeFrom (forwardDelta);
            }
            else 
            {
                // Any motion type not handled above only breaks out here, so the Jacobians are
                // still multiplied by the identity deltas at the end.
                if (motionType != 17 || subMode != 0)
                    break;
                if (s == 0)
                    return;
                //now apply the rotation
                curAxis.setFromStereographic (currentParams[0], currentParams[1]);
                int ix=-1, iy=-1;
                if (mouseButton == MouseEvent.BUTTON1)
                {
                    ix = 0;
                    iy = 0;
                }
                else if (mouseButton == MouseEvent.BUTTON2)
                {
                    ix = 2;
                    iy = 1;


                }
                else
                    return;

                curAxis.setElement (iy, 0.);
                if (!curAxis.normalize ())
                    return;
                if (prevAxis.getElement (iy) != 0)
                {
                    prevAxis.setElement (iy, 0);

                    if (!prevAxis.normalize ())
                    {
                        prevAxis.copyFrom (curAxis);
                        return;
                    }
                }
                double zdp = PdVector.dotProduct (curAxis, prevAxis);
                if (zdp < -1 || zdp > 1) //dot product is out of range; forget it
                    return;
                double zangle = 1.5 * Math.acos (zdp);
                if (zangle < 1.e-10)
                {
                    prevAxis.copyFrom (curAxis);
                    return;
                }

                crossAxis.setCrossProduct (prevAxis, curAxis);
                if (crossAxis.getElement (iy) < 0)
                    crossAxis.setElement (ix, -1);
                else
                    crossAxis.setElement (ix, 1);
                crossAxis.setElement ((ix + 1) % 3, 0);
                crossAxis.setElement ((ix + 2) % 3, 0);
                prevAxis.copyFrom (curAxis);
                if (!GeometryUtil.fillRotationMatrix (forwardDelta, crossAxis, zangle))
                    return;
                inverseDelta.transposeFrom (forwardDelta);
            }
        }
        // Every tracking mode 2 path that does not return reaches this point, so deltas accumulate
        // into the Jacobians in the same order as the pose update: forward on the right, inverse
        // on the left.
        forwardJacobian.multiplyRight (forwardDelta);
        inverseJacobian.multiplyLeft (inverseDelta);
    }//update from screen

    /** starts a drag at the given mouse position */
    public void initFromScreen (int xParam, int yParam)
    {
        int tmp1, tmp2;
        
        if (!centered)
            InteractiveChart.screenToParams (initialParams, xParam, yParam, width, height);
        else
        {
            tmp1 = (int)(width / 2 + 0.5);
            tmp2 = (int)(height / 2 + 0.5);
            InteractiveChart.screenToParams (initialParams,
                                     xParam - offsetX + tmp1,
                                     yParam - offsetY + tmp2,
                                     width,
                                     height);
        }
        //for SCALE
        lastExp = Math.exp (initialParams[0] + initialParams[1]);
        //for translations
        lastX = initialParams[0] *
                ProjectionView.unitScale / 2;
        lastY = initialParams[1] *
                ProjectionView.unitScale / 2;
        lastSum = lastX + lastY;        
        // prevAxis is reset to the start point so the first rotation step is measured from where
        // the drag began.
        prevAxis.setFromStereographic (initialParams[0], initialParams[1]);
        switch (getTrackingMode ())
        {
           case 0:
            return;
           case 1:
            // The pivot is computed only for plain rotations; the other motion types leave offset
            // unchanged.
            if (motionType != 1 && motionType != 4 &&
                motionType != 3 &&
                subMode == 0)
            {
                if (motionType == 0 && subMode == 0)
                {
                    //center of rotation in view coordinates
                    tmpVec.setMatrixProduct (forwardPose,  centroid,
                                          true);
                    offset.setMatrixProduct (baseForward, tmpVec, true);
                }
                else if (motionType != 17 || subMode != 0)
                    return;
            }
            if (!model.usesDirectPose () && motionType == 17 && subMode != 0)
            {
            }
            break;
           default:

            break;
        }
    }//initFromScreen
    
    public PoseTracker (InteractiveChart model)
    {
        this.model = model;
        subMode = 0;
        ensureName ();
    }

    public void setSize (int width, int height)
    {
        // Non-positive sizes are ignored, so the previous width and height stay in use.
        if (width > 0 && height > 0)
        {
            this.width = width;
            this.height = height;
        }
        else if (this.height > 0)
        {
        }
    }//setSize

    /** Stores the scale factor when both values are positive.
    @param z camera zPosition or 0.
    @param scaleFactor the new scale factor*/
    public void setScaleFactor (double z, double scaleFactor)
    {
        // A non-positive z or scale factor leaves the stored factor unchanged.
        if (z <= 0 || scaleFactor <= 0)
        {
            if (this.scaleFactor > 0)
                ;
        }
        else
            this.scaleFactor = scaleFactor;
    }

    /** This needs to be set by the caller so that the mouse tracks
     *properly.
    @param f the base pose
    @param i the inverse of the base pose*/
    public void setBaseMatrices (Matrix f, Matrix i)
    {
        baseForward.copyFrom (f);
        baseInverse.copyFrom (i);
    }

    /** Sets the forward pose (identity when null), derives the inverse pose
     * from it and resets the steps.
    @param i4v the initial pose, or null*/
    public void setInitialPose (Matrix i4v)
    {
        prevAxis.set (0, 0, 1);
        
        if (i4v != null)
            forwardPose.copyFrom (i4v);
        else
            forwardPose.setIdentity ();
        // The inverse pose is derived from the forward pose here, so the two stay paired only when
        // the pose is set through this method.
        inversePose.negMultiplyColumn (forwardPose);
        forwardStep.setIdentity ();
        inverseStep.setIdentity ();
    }//setInitialPose
    /** completes the conjugate pair.
    @see #setInitialPose*/
    public Matrix getInversePose ()
    {
        return inversePose;
    }
    /** allows retrieval of the current forward pose. */
    public Matrix getForwardPose ()
    {
        return forwardPose;
    }


    /** Sets up both forward and backward Jacobians. */
    public void setJacobians (Matrix f4v, Matrix i4v)
    {
        prevAxis.set (0, 0, 1);
        if (f4v != null)
        {
            // The Jacobians and deltas take the size of the given matrices, and pos in
            // updateFromScreen follows that size; when null is passed, the old size is kept and
            // the matrix is reset to the identity.
            forwardJacobian.resize (f4v.getRows (), f4v.getCols ());
            forwardJacobian.copyFrom (f4v);
            forwardDelta.resize (f4v.getRows (), f4v.getCols ());
        }
        else
            forwardJacobian.setIdentity ();
        if (i4v != null)
        {
            inverseJacobian.resize (i4v.getRows (), i4v.getCols ());
            inverseJacobian.copyFrom (i4v);
            inverseDelta.resize (i4v.getRows (), i4v.getCols ());
        }
        else
            inverseJacobian.setIdentity ();
        // Deltas are reset after the resize so a stale step from an earlier size is never applied.
        forwardDelta.setIdentity ();
        inverseDelta.setIdentity ();
    }//setJacobians
    /** allows retrieval of the current inverse Jacobian. */
    public Matrix getInverseJacobian ()
    {
        return inverseJacobian;
    }
    /** allows retrieval of the current forward Jacobian. */
    public Matrix getForwardJacobian ()
    {
        return forwardJacobian;
    }

    public void setSubMode(int subMode){
        this.subMode = subMode;
    }

    public void setTrackingMode (int ptm)
    {
        trackingMode = ptm;
    }

    /** Getter to current tracking mode */
    public int getTrackingMode ()
    {
        return trackingMode;
    }//tracking mode

    /** sets the mouse motion type
     */
    public void setMotionType(int motionType){
        this.motionType = motionType;
    }
    
    @Override
    public void ensureName ()
    {
        super.ensureName ();
        // Naming also resets the tracker: every matrix becomes the identity and prevAxis points
        // along z, matching the starting axis that setInitialPose and setJacobians use.
        prevAxis.set (0, 0, 1);
        forwardJacobian.setIdentity ();
        inverseJacobian.setIdentity ();
        forwardDelta.setIdentity ();
        inverseDelta.setIdentity ();
        forwardPose.setIdentity ();
        inversePose.setIdentity ();
        forwardStep.setIdentity ();
        inverseStep.setIdentity ();
    }

}
