/*
 * Builds a flat rectangular grid of points in one of three coordinate planes. computeSurface steps
 * u from xMin to xMax and v from yMin to yMax by the two spacing entries, places each point at
 * u*uAxis + v*vAxis, joins them into grid faces and gives every point the plane normal. setPlane
 * only rewrites the axes, so computeSurface must run afterwards for the points to follow.
 */
import java.awt.Color;

public final class SurfacePlot extends SurfaceModel {
   
   /**
    * Rebuilds the grid of points spanned by the u and v axes.
    */
   public void computeSurface() {
      double stepX = spacing.getElement(0);
      double stepY = spacing.getElement(1);
      double minx = xMin;
      double miny = yMin;
      double maxx = xMax;
      double maxy = yMax;
      // With the default range of 40 and a step of 2, ceil(20) + 1 gives 21 samples per axis; a
      // step of 3 gives ceil(13.34) + 1 = 15.
      int stepCountX = 1 + (int) Math.ceil((maxx - minx) / stepX);
      int stepCountY = 1 + (int) Math.ceil((maxy - miny) / stepY);
      setPointCount(stepCountX * stepCountY);
      int row = 0;
      int count = 0;
      // u drives the outer loop, so the points are stored row by row and point index count equals
      // row * stepCountY + col.
      for (double u = minx; row < stepCountX; u += stepX, row++) {
         int col = 0;
         for (double v = miny; col < stepCountY; v += stepY, col++) {
            // points[count] = uAxis*u + vAxis*v
            for (int i = 0; i < dimension; i++) {
               points[count].data[i] = u * uAxis.data[i] + v * vAxis.data[i];
            }
            count++;
            // adjust for boundary
            if (col == stepCountY - 1) {
               v = Math.min(v, maxy);
            }
         }
         // adjust for boundary
         if (row == stepCountX - 1) {
            u = Math.min(u, maxx);
         }
      }
      buildGridFaces(stepCountX, stepCountY, false, false);
      ensureNormalsArray();
      PdVector.fillAll(normals, normal);
   }

   // axes spanning the plane and its normal
   public PdVector uAxis, vAxis, normal;
   
   public double xMin = -20d;
   public double yMin = -20d;
   public double xMax = 20d;
   public double yMax = 20d;
   
   public PdVector spacing;

   public void setPlane(int plane) {
      // In each case normal equals uAxis cross vAxis, for example x cross z gives -y in case 2;
      // any other value returns and leaves the axes unchanged.
      switch (plane) {
         case 0:
            uAxis.set(1, 0, 0);
            vAxis.set(0, 1, 0);
            normal.set(0, 0, 1);
            break;
         case 1:
            uAxis.set(0, 1, 0);
            vAxis.set(0, 0, 1);
            normal.set(1, 0, 0);
            break;
         case 2:
            uAxis.set(1, 0, 0);
            vAxis.set(0, 0, 1);
            normal.set(0, -1, 0);
            break;
         default:
            return;
      }
   }

   public void resetDefaults() {
      super.resetDefaults();
      setPlane(0);
      setGlobalVertexColor(Color.blue);
      setGlobalEdgeColor(new Color(16*10+1, 16*10+1, 16*10+1));
      setGlobalElementColor(Color.white);
      setEnabled(false);
   }

   public SurfacePlot(int dim) {
      super(dim);
      setType(33);
      setFlag(151, true);
      uAxis = new PdVector(3);
      vAxis = new PdVector(3);
      normal = new PdVector(3);
      spacing = new PdVector(2.0, 2.0);

      // defaults for new instances
      resetDefaults();
   }

}
