/*
 * Keeps per-point, per-face and per-polygon tags in step with a DataSource: each selection method
 * changes the tags on the local arrays unless `locked`, and always forwards the same index and
 * flag to `model` through one of its event callbacks. Rectangle selection tests the projected
 * screen coordinates held in `vertices`, so those must be current for every point index a face or
 * polygon refers to. `pickFaceAt` casts a ray through fan-triangulated faces and packs the nearest
 * hit into an InteractionState. `setFlag` maps integer option codes onto fields and allocates the
 * buffers some options need. `setPointCount2` sizes every per-vertex buffer and re-runs the
 * allocators that depend on that capacity, so `atomCount` must be set before it is called.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

public final class MeshPainter extends SurfaceModel {
	/**
	 * Static, so it is shared by every instance; `resetDefaults` copies it into `alphaMask`.
	 */
	public static int defaultColor = 0xff000000;

	public boolean autoFit;
	public boolean dragged;
	public boolean smoothShading;

	// Data
	public DataSource model;
	// Projected screen coordinates of the points
	public IntVector[] vertices;
	/**
	 * Allocated by `resetDefaults` with `atomCount` components.
	 */
	public IntVector tempVector;
	/**
	 * Point index found by `pickVertexIn`, or -1; `setVertexHit` always resets it to -1.
	 */
	public int vertexHit;

	public IntVector[] bondEnds;
	/**
	 * Holds an index into `faces`; `setEdgeHit` stores its argument whether or not it was in
	 * range, and `setEdgeState` always stores -1.
	 */
	public int edgeHit;

	public IntVector[] cornerVectors;
	/**
	 * Holds an index into `polygons`, kept by `setSideHit` and `setSideState` the same way
	 * `edgeHit` is.
	 */
	public int faceHit;
	public boolean hasSecondarySelection;
	public boolean hasSelectedBonds;
	public boolean hasRingFlags;

	public BoardView host;

	public PdVector perPointData[];

	public int screenX[];

	public int screenY[];

	public int[] faceCounts;

	public int[][] adjacency;

	public IntVector cachedVectors[];

	public IntVector clipVertices[];
	public int[] frameBuffer;

	public boolean visible2 = false;

	public boolean clipEnabled2;

	public boolean clipToBox;

	public boolean clipDepth;
	/**
	 * Starts at negative infinity and `farClip` at Double.MAX_VALUE, so no depth range excludes
	 * anything until they are changed.
	 */
	public double minDepth;
	public double farClip;

	public ChartView camera;

	public Dimension minSize;
	public Dimension maxSize;

	public float alpha2;
	public PdVector accumulator;
	public PdVector tempPoint;
	public PdVector scratchVectorA;
	public PdVector scratchVectorB;
	public PdVector normalVec;
	public PdVector scratchVectorD;
	public PdVector homogeneous;

	public IntVector curveNormals[];
	public IntVector edgeVerts[][];

	public boolean depthScaled;

	public boolean hasPerPointData;
	public boolean forceNoTexture = false;
	public PdVector centroid;
	public PdVector normal;

	public int currentIndex = 0;
	/**
	 * Two vectors, lower then upper, of `dimension` components; `resetDefaults` fills them with -1
	 * and 1 and `computeBounds` overwrites them with the untransformed bounds.
	 */
	public PdVector[] extents;
	public boolean ready;
	public boolean useStandard;
	public boolean useExtended;
	/**
	 * Resized to two vectors of `atomCount` components whenever option 86 or 87 is switched on.
	 */
	public IntVector[] controlPoints;

	public int fadeDistance = 200;
	/**
	 * Fixed at 3 by the constructor before any scratch vector is allocated, since those vectors
	 * are sized from it.
	 */
	public int atomCount;

	public boolean depthCueing;
	public boolean gridSnapActive;
	public boolean flatShading2;
	public boolean hasTint = false;
	public boolean gradientPerFace;
	public boolean flatShade;
	public boolean autoRescale;
	public boolean autoSnap;
	public boolean hasSampleData;

	public boolean alphaSet;
	public boolean faceColorsComputedForClip;

	public int[][] edgeDepths;

	public IntVector faceRefs[];
	public int[][] triangleIndices;
	public int[] faceAreas;
	public double[] faceWeights;
	public boolean dirtyIndexes = false;
	public int[] edgeFlags;
	public IntVector neighbourVectors[];
	public int sampleIndices[][];
	public int alphaMask;
	public int alphaLevel;
	public int cornerLists[][];

	public int defaultHandleSize;
	public int defaultLabelSize;
	public int faceFlags[];
	public boolean forceNormals = false;
	public Gizmo lights[];
	public int cornerIndices[][];

	public int stripSpans[];
	public int neighborIndex[];
	public int[] colorLine1;
	public int[] colorLine2;
	public double[] weights;
	public int[] colorAccum;
	public int[] colorStep;
	public int[] pointAccum;
	public int[] pointStep;
	public int[] capIndices;
	public int[] capCounts;

	public int canvasWidth;
	public int canvasHeight;

	public PdVector[] sampleVectors;

	public PdVector[] faceBounds;
	public PdVector[] clipBounds;

	public int[][] ambientTables;
	/**
	 * Capacity of every per-vertex buffer; only `setPointCount2` changes it, and it reallocates
	 * those buffers when it does.
	 */
	public int pointCount2;
	public int[][] edgeColors;

	public PdVector extendedOffset;
	public PdVector offset;

	public boolean dashed2;

	/**
	 * The tag is changed only when not locked, but the model hears about it through onMouseClicked
	 * either way.
	 */
	public void setPointIndex(int pointIndex, int flags) {
		if (!locked)
			points[pointIndex].setTag(flags);

		model.onMouseClicked(pointIndex, flags);
	}

	public boolean hasVertexState(int vertexIndex, int stateFlag) {
		return points[vertexIndex].hasTag(stateFlag);
	}

	public void setPointLayer(int pointIndex, int layerFlag) {
		if (!locked)
			points[pointIndex].clearTag(layerFlag);

		model.onKeyPressed(pointIndex, layerFlag);
	}

	/**
	 * For each face tagged 1, one vertex whose screen position falls in `r` is enough: tags 1, 12
	 * and 11 are cleared and the model gets one onMouseReleased call per tag, in that same order.
	 */
	public void selectRegionsIn(Rectangle r) {
		int surfaceCount = getFaceCount();

		if (surfaceCount == 0)
			return;

		for (int i = 0; i < surfaceCount; i++) {
			if (!faces[i].hasTag(1))
				continue;

			int nv = faces[i].size();
			for (int j = 0; j < nv; j++) {
				// `vertices` is indexed by point index, so it must hold a projected position for
				// every point a face uses.
				int vertexIndex = faces[i].data[j];

				if (r.contains(vertices[vertexIndex].data[0], vertices[vertexIndex].data[1])) {
					if (!locked) {
						faces[i].clearTag(1);
						faces[i].clearTag(12);
						faces[i].clearTag(11);
					}
					
					model.onMouseReleased(i, 1);
					model.onMouseReleased(i, 12);
					model.onMouseReleased(i, 11);
					// Leaves the vertex loop so a face with several vertices inside the rectangle
					// is cleared and reported only once.
					break;
				}
			}
		}
	}

	/**
	 * An out-of-range index changes nothing and notifies nobody, yet `edgeHit` is still reset to
	 * -1.
	 */
	public int setEdgeState(int edgeIndex, int flags) {
		if (0 <= edgeIndex && edgeIndex < faceCount) {
			if (!locked)
				faces[edgeIndex].clearTag(flags);

			model.onMouseReleased(edgeIndex, flags);
		}
		edgeHit = -1;
		return edgeHit;
	}

	public int setEdgeHit(int edgeIndex, int flags) {
		if (0 <= edgeIndex && edgeIndex < faceCount) {
			if (!locked)
				faces[edgeIndex].setTag(flags);

			model.onMousePressed(edgeIndex, flags);
		}
		edgeHit = edgeIndex;
		return edgeHit;
	}

	/**
	 * Returns null unless the geometry is 2D or 3D and both ray vectors have three components;
	 * otherwise keeps the smallest ray parameter among triangles that contain the hit point.
	 */
	public InteractionState pickFaceAt(int screenX, int screenY, PdVector rayOrigin, PdVector rayDir, boolean useViewTest) {
		if (dimension != 2 && dimension != 3)
			return null;

		if (rayOrigin == null || rayOrigin.size() != 3 || rayDir == null || rayDir.size() != 3)
			return null;

		PdVector transformedOrigin = new PdVector(3);
		PdVector transformedDir = new PdVector(3);
		// Hit tests run on the transformed copies; the caller's `rayOrigin` and `rayDir` are left
		// as they are and are stored unchanged in the result.
		DataSource.applyTransforms(this, rayOrigin, rayDir, transformedOrigin, transformedDir);
		transformedDir.normalize();

		PdVector planeNormal = new PdVector(3);
		PdVector n = new PdVector(3);

		int bestFaceIndex = -1;
		int bestTriangleIndex = -1;
		int bestVertexIndex = -1;
		double bestLambda = Double.MAX_VALUE;
		double bestSortValue = Double.MAX_VALUE;

		PdVector lambda = new PdVector(3);
		PdVector lambda_2d = null;
		if (dimension == 2)
			lambda_2d = new PdVector(2);
		else
			lambda_2d = lambda;

		PdVector intersectionPoint = new PdVector(3);
		BaryCoords baryCoords = new BaryCoords(3);
		BaryCoords bestBaryCoords = new BaryCoords(3);

		PdVector planeOriginDim = null;
		if (dimension == 2)
			planeOriginDim = new PdVector(3);

		PdVector[] faceVertices = new PdVector[maxPolygonSize];
		boolean hasFaceNormals = (faceNormals != null);
		// Faces are fanned from their first vertex: a five-vertex face is tested as triangles
		// (0,1,2), (0,2,3) and (0,3,4), with j running from 1 to 3.
		for (int i = 0; i < faceCount; i++) {
			int nv = faces[i].size();
			if (nv < 3)
				continue;

			if (useViewTest) {
				// Skip faces lying entirely on one side of the screen position
				int lc = 0;
				int rc = 0;
				int bc = 0;
				int hc = 0;
				for (int j = 0; j < nv; j++) {
					int vertexIndex = faces[i].data[j];
					if (vertices[vertexIndex].data[0] < screenX)
						lc++;
					if (vertices[vertexIndex].data[0] > screenX)
						rc++;
					if (vertices[vertexIndex].data[1] < screenY)
						bc++;
					if (vertices[vertexIndex].data[1] > screenY)
						hc++;
				}
				if (lc == nv || rc == nv || bc == nv || hc == nv)
					continue;
			}

			faceVertices[0] = points[faces[i].data[0]];
			// In 2D every triangle lies in one plane through the first vertex with normal (0,0,1);
			// `planeOriginDim` is a separate copy here, whereas in 3D it refers to the point
			// itself.
			if (dimension == 2) {
				planeOriginDim.copyIfChanged(faceVertices[0]);
				planeNormal.set(0.0, 0.0, 1.0);
			} else {
				planeOriginDim = faceVertices[0];
			}

			for (int j = 1; j < nv - 1; j++) {
				faceVertices[1] = points[faces[i].data[j]];
				faceVertices[2] = points[faces[i].data[j + 1]];

				if (dimension != 2) {
					// A stored face normal serves every triangle of the face; without one, each
					// triangle gets its own normal, and a triangle whose normal cannot be formed
					// is skipped.
					if (hasFaceNormals)
						planeNormal = faceNormals[i];
					else {
						if (!planeNormal.setNormalFromThreePoints(faceVertices[0], faceVertices[1], faceVertices[2])) {
							continue;
						}
					}
				}

				// `lambda` receives the point used for the barycentric test and `lam` is the sort
				// key; both are needed further down.
				double lam = GeometryUtil.reflectPoint(lambda, transformedOrigin, transformedDir, planeOriginDim, planeNormal);
				// Rejects farther candidates before the barycentric test; with `>=`, a tie keeps
				// the face found first.
				if (lam >= bestSortValue)
					continue;

				// The 2D barycentric computation works on a two-component vector, so only x and y
				// of the 3D result are copied.
				if (dimension == 2) {
					lambda_2d.data[0] = lambda.data[0];
					lambda_2d.data[1] = lambda.data[1];
				}

				BaryCoords.computeBarycentric(baryCoords, lambda_2d, faceVertices);

				if (baryCoords.isInside()) {
					bestSortValue = lam;
					bestFaceIndex = i;
					bestTriangleIndex = j;

					bestBaryCoords.copyFrom(baryCoords);
					bestBaryCoords.setElementIndex(bestFaceIndex);

					n.copyFrom(planeNormal);
					intersectionPoint.copyFrom(lambda);

					// A coordinate within 0.1 of 1 snaps the hit to that corner, e.g. coordinates
					// (0.95, 0.03, 0.02) pick `faces[i].get(0)`; otherwise no corner is chosen in
					// this step.
					double bcTolerance = 0.1;

					// Snap to a corner when the hit lies close to it
					if (Math.abs(1.0 - baryCoords.getValue(0)) < bcTolerance) {
						bestVertexIndex = faces[i].get(0);
					} else if (Math.abs(1.0 - baryCoords.getValue(1)) < bcTolerance) {
						bestVertexIndex = faces[i].get(j);
					} else if (Math.abs(1.0 - baryCoords.getValue(2)) < bcTolerance) {
						bestVertexIndex = faces[i].get(j + 1);
					}
				}
			}
		}

		if (bestFaceIndex == -1)
			return null;

		// Start X carries the winning ray parameter, the triangle's fan index goes to
		// onIndexChanged, and the snapped vertex, or -1 if none was set, goes to onShapeChanged.
		InteractionState hitResult = new InteractionState(dimension);
		hitResult.setItem(getModel());
		hitResult.setValue(intersectionPoint);
		hitResult.setStartX(bestSortValue);
		hitResult.setStartY(0.0);
		hitResult.setIndex(bestFaceIndex);
		hitResult.onIndexChanged(bestTriangleIndex);
		hitResult.setShape(bestBaryCoords);
		hitResult.onShapeChanged(bestVertexIndex);
		hitResult.setVectorD(rayOrigin);
		hitResult.setVectorC(rayDir);
		hitResult.setVectorB(n);

		return hitResult;
	}

	/**
	 * Sets tag 1 on every face that has at least one vertex inside `r`, notifying the model
	 * through onMousePressed even when locked.
	 */
	public void clearRegionsIn(Rectangle r) {
		int surfaceCount = getFaceCount();

		if (surfaceCount == 0)
			return;

		for (int i = 0; i < surfaceCount; i++) {
			int nv = faces[i].size();

			for (int j = 0; j < nv; j++) {
				int vertexIndex = faces[i].data[j];

				if (r.contains(vertices[vertexIndex].data[0], vertices[vertexIndex].data[1])) {
					if (!locked)
						faces[i].setTag(1);

					model.onMousePressed(i, 1);
					break;
				}
			}
		}
	}

	/**
	 * Same walk as `selectRegionsIn` but over `polygons`, reporting each cleared tag through
	 * onMouseMoved.
	 */
	public void selectSidesIn(Rectangle r) {
		int surfaceCount = getPolygonCount();

		if (surfaceCount == 0)
			return;

		for (int i = 0; i < surfaceCount; i++) {
			if (!polygons[i].hasTag(1))
				continue;

			int nv = polygons[i].size();

			for (int j = 0; j < nv; j++) {
				int vertexIndex = polygons[i].data[j];

				if (r.contains(vertices[vertexIndex].data[0], vertices[vertexIndex].data[1])) {
					if (!locked) {
						polygons[i].clearTag(1);
						polygons[i].clearTag(12);
						polygons[i].clearTag(11);
					}
					
					model.onMouseMoved(i, 1);
					model.onMouseMoved(i, 12);
					model.onMouseMoved(i, 11);
					break;
				}
			}
		}
	}

	/**
	 * Range-checked against `polygonCount`; `faceHit` ends as -1 whatever the index was.
	 */
	public int setSideState(int sideIndex, int flags) {
		if (0 <= sideIndex && sideIndex < polygonCount) {
			if (!locked)
				polygons[sideIndex].clearTag(flags);

			model.onMouseMoved(sideIndex, flags);
		}
		faceHit = -1;
		return faceHit;
	}

	public int setSideHit(int sideIndex, int flags) {
		if (0 <= sideIndex && sideIndex < polygonCount) {
			if (!locked)
				polygons[sideIndex].setTag(flags);

			model.onMouseDragged(sideIndex, flags);
		}
		faceHit = sideIndex;
		return faceHit;
	}

	/**
	 * Polygon counterpart of `clearRegionsIn`; the model is told through onMouseDragged.
	 */
	public void clearSidesIn(Rectangle r) {
		int surfaceCount = getPolygonCount();

		if (surfaceCount == 0)
			return;

		for (int i = 0; i < surfaceCount; i++) {
			int nv = polygons[i].size();

			for (int j = 0; j < nv; j++) {
				int vertexIndex = polygons[i].data[j];

				if (r.contains(vertices[vertexIndex].data[0], vertices[vertexIndex].data[1])) {
					if (!locked)
						polygons[i].setTag(1);

					model.onMouseDragged(i, 1);
					break;
				}
			}
		}
	}

	/**
	 * Clears tags 1, 12 and 11 on every point and reports each one; the result is always true.
	 */
	public boolean selectAll() {
		for (int i = 0; i < pointCount; i++) {
			if (!locked) {
				points[i].clearTag(1);
				points[i].clearTag(12);
				points[i].clearTag(11);
			}
			
			model.onKeyPressed(i, 1);
			model.onKeyPressed(i, 12);
			model.onKeyPressed(i, 11);
		}
		return true;
	}

	/**
	 * Tests each point's own projected position, so `vertices` must have at least `pointCount`
	 * entries.
	 */
	public boolean selectVerticesIn(Rectangle r) {
		for (int i = 0; i < pointCount; i++) {
			if (r.contains(vertices[i].data[0], vertices[i].data[1])) {
				if (!locked) {
					points[i].clearTag(1);
					points[i].clearTag(12);
					points[i].clearTag(11);
				}
				
				model.onKeyPressed(i, 1);
				model.onKeyPressed(i, 12);
				model.onKeyPressed(i, 11);
			}
		}
		return true;
	}

	public boolean setVerticesIn(Rectangle r, int flags) {
		for (int i = 0; i < pointCount; i++) {
			if (r.contains(vertices[i].data[0], vertices[i].data[1])) {
				if (!locked)
					points[i].setTag(flags);

				model.onMouseClicked(i, flags);
			}
		}
		return true;
	}

	public int setVertexHit(int vertexIndex, int flags) {
		if (0 <= vertexIndex && vertexIndex < pointCount) {
			if (!locked)
				points[vertexIndex].clearTag(flags);

			model.onKeyPressed(vertexIndex, flags);
		}
		vertexHit = -1;
		return vertexHit;
	}

	/**
	 * The first point in index order whose screen position lies in `r` wins; it is tagged,
	 * `dragged` is set, and the scan stops there.
	 */
	public int pickVertexIn(Rectangle r, int flags) {
		vertexHit = -1;
		for (int i = 0; i < pointCount; i++) {
			if (r.contains(vertices[i].data[0], vertices[i].data[1])) {
				if (!locked)
					points[i].setTag(flags);

				model.onMouseClicked(i, flags);
				dragged = true;
				vertexHit = i;
				return vertexHit;
			}
		}
		return -1;
	}

	/**
	 * Counts first so the result is sized exactly, then fills it in point order; when no point
	 * carries tag 1 it returns null, not an empty vector.
	 */
	public IntVector getSelectedVertices() {
		int count = countSelectedVertices();
		if (count == 0)
			return null;

		IntVector sel = new IntVector(count);
		int index = 0;
		for (int i = 0; i < pointCount; i++) {
			if (points[i].hasTag(1))
				sel.setAt(index++, i);
		}
		return sel;
	}

	public int countSelectedVertices() {
		int count = 0;
		for (int i = 0; i < pointCount; i++) {
			if (points[i].hasTag(1))
				count++;
		}
		return count;
	}

	/**
	 * Returns null when there are no points; otherwise the base bounds are copied into `extents`
	 * before any transform is considered.
	 */
	public PdVector[] computeBounds(boolean includeLabels) {
		if (pointCount == 0) {
			return null;
		}

		PdVector[] returnValue = super.computeBoundsWithW();
		extents[0].copyIfChanged(returnValue[0]);
		extents[1].copyIfChanged(returnValue[1]);

		boolean modelTransformed = hasModelTransform();
		boolean viewTransformed = hasViewTransform();
		// The base bounds are returned as they are only when there is no model or view transform
		// and `boundsMode` is 1 or 3.
		boolean fixedBounds = (boundsMode == 3 || boundsMode == 1);
		boolean needsTransform = (modelTransformed || viewTransformed || !fixedBounds);
		
		boolean XForm = needsTransform;

		if (!XForm)
			return returnValue;

		PdVector newMinBounds = (PdVector) returnValue[0].clone();
		PdVector newMaxBounds = (PdVector) returnValue[1].clone();
		// Starting at the extreme values lets the first transformed point set both bounds.
		newMinBounds.fill(Double.MAX_VALUE);
		newMaxBounds.fill(Double.NEGATIVE_INFINITY);

		accumulator.fill(0.0);
		for (int ii = 0; ii < pointCount; ii++) {
			// Always true at this point, since the untransformed case returned earlier; each point
			// is copied before transforming so `points` is left untouched.
			if (XForm) {
				tempPoint.copyIfChanged(points[ii]);
				transformVertex(scratchVectorA, tempPoint, modelTransform, viewTransform);
			} else
				scratchVectorA.copyIfChanged(points[ii]);

			for (int j = 0; j < atomCount; j++) {
				if (newMinBounds.data[j] > scratchVectorA.data[j]) {
					newMinBounds.data[j] = scratchVectorA.data[j];
				}

				if (newMaxBounds.data[j] < scratchVectorA.data[j]) {
					newMaxBounds.data[j] = scratchVectorA.data[j];
				}
			}
		}

		for (int i = atomCount - 1; i >= dimension; i--) {
			extents[0].setElement(i, 0.0);
			extents[1].setElement(i, 0.0);
		}

		// The new arrays replace the base result, so the caller gets bounds of the transformed
		// points while `extents` still holds the untransformed ones.
		returnValue = new PdVector[] { newMinBounds, newMaxBounds };

		return returnValue;
	}

	// --------------------------------------------------
	// Flags
	// --------------------------------------------------

	public void propagateFlag(int flag, boolean enabled) {
		// Does nothing without a model, so the local field and the model's copy are never set out
		// of step.
		if (model == null)
			return;

		setFlag(flag, enabled);
		model.setFlag(flag, enabled);
	}

	/**
	 * Each code sets one field, except 75 which sets two; codes not listed fall through to the
	 * superclass.
	 */
	public void setFlag(int flag, boolean enabled) {
		if (flag == 50)
			closedCurve = enabled;
		else if (flag == 51)
			normalsFlipped = enabled;
		else if (flag == 52)
			useCustomPaint = enabled;
		else if (flag == 53)
			clipEnabled = enabled;
		else if (flag == 54)
			antialias = enabled;
		else if (flag == 55)
			hasLabels = enabled;
		else if (flag == 56)
			showAxes = enabled;
		else if (flag == 57)
			showBounds = enabled;
		else if (flag == 58)
			useShadow = enabled;
		else if (flag == 59)
			castShadow = enabled;
		else if (flag == 60)
			receiveShadow = enabled;
		else if (flag == 61)
			closedSurface = enabled;
		else if (flag == 62)
			transparent = enabled;
		else if (flag == 63)
			dashed = enabled;
		else if (flag == 64)
			renderFaces = enabled;
		else if (flag == 65)
			bumpMapping = enabled;
		else if (flag == 68)
			visible = enabled;
		else if (flag == 69)
			showEdges = enabled;
		else if (flag == 70)
			mappedTexture = enabled;
		else if (flag == 71)
			fogEnabled = enabled;
		else if (flag == 72)
			wireframe = enabled;
		else if (flag == 75)
			depthCueing = gridSnapActive = enabled;
		else if (flag == 76)
			showVertices = enabled;
		else if (flag == 80)
			doubleSided = enabled;
		else if (flag == 81)
			renderNormals = enabled;
		else if (flag == 82)
			renderLines = enabled;
		else if (flag == 83)
			renderPoints = enabled;
		else if (flag == 84)
			renderBack = enabled;
		else if (flag == 85)
			selectable = enabled;
		else if (flag == 86) {
			sMapEnabled = enabled;
			if (sMapEnabled)
				controlPoints = IntVector.resizeVectors(controlPoints, 2, atomCount);
		} else if (flag == 87) {
			tMapEnabled = enabled;
			if (tMapEnabled)
				controlPoints = IntVector.resizeVectors(controlPoints, 2, atomCount);
		} else if (flag == 88)
			editable = enabled;
		else if (flag == 89)
			depthTest = enabled;
		else if (flag == 90)
			createPolygon = enabled;
		else if (flag == 91)
			outlineOn = enabled;
		else if (flag == 93)
			animated = enabled;
		else if (flag == 94)
			reverseOrder = enabled;
		else if (flag == 95)
			smoothCurve = enabled;
		else if (flag == 96)
			alphaSet = enabled;
		else if (flag == 97)
			hasHighlightAlt = enabled;
		else if (flag == 98)
			showFaceNormals = enabled;
		else if (flag == 99)
			inhibitMotion = enabled;
		else if (flag == 100)
			flatShading2 = enabled;
		else if (flag == 101)
			flatShading = enabled;
		else if (flag == 102)
			showGrid = enabled;
		else if (flag == 103) {
			gradientPerFace = enabled;
			if (gradientPerFace) {
				capIndices = new int[6];
				capCounts = new int[6];
			}
		} else if (flag == 104)
			selected = enabled;
		else if (flag == 105)
			flatShade = enabled;
		else if (flag == 106)
			smoothShading = enabled;
		else if (flag == 107)
			autoFit = enabled;
		else if (flag == 108)
			showTitle = enabled;
		else
			super.setFlag(flag, enabled);
		// Runs after every call, whatever the flag, so while any of these three is on the four
		// colour arrays are replaced with new zeroed arrays each time.
		if (flatShading2 || selected || flatShade) {
			colorAccum = new int[3];
			colorStep = new int[3];
			colorLine1 = new int[3];
			colorLine2 = new int[3];
		}
	}

	/**
	 * Only five codes are answered here; code 75 reports `depthCueing` alone, not
	 * `gridSnapActive`.
	 */
	public boolean getOption(int which) {
		if (which == 50)
			return closedCurve;
		else if (which == 69)
			return showEdges;
		else if (which == 75)
			return depthCueing;
		else if (which == 100)
			return flatShading2;
		else if (which == 103)
			return gradientPerFace;
		else
			return super.getOption(which);
	}

	// --------------------------------------------------
	// Set / get
	// --------------------------------------------------

	public DataSource getModel() {
		return model;
	}

	/**
	 * A null model is ignored, so the previous model stays attached; the name is the model's name,
	 * an underscore and message 15024.
	 */
	public void setModel(DataSource model) {
		if (model == null)
			return;

		this.model = model;
		setIndex(this.model.getIndex());
		setName(model.getName() + "_" + AppConfig.getMessage(15024));

		onChanged(this.model);
	}

	public void setVisible2(boolean visible) {
		this.visible2 = visible;
	}

	public boolean isVisible2() {
		return visible2;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setEnabled3(boolean enabled) {
		super.setEnabled3(enabled);

		// Forwards the state only when it differs from the model's, which avoids a redundant call
		// on the model.
		if (model != null && model.isEnabled() != enabled)
			model.setEnabled(enabled);
	}

	public void setParent(BoardView parent) {
		this.host = parent;
	}

	/**
	 * Fewer than seven names are ignored entirely; only the first seven of a longer array are
	 * used.
	 */
	public void setNames(String names[]) {
		if (names == null || names.length < 7)
			return;

		for (int i = 0; i < 7; i++) {
			axisLabels[i] = names[i];
		}
	}

	public void setFirstVectors(IntVector mins) {
		if (mins == null || mins.size() < 7)
			return;

		axisFlags.copyFromVector(mins);
	}

	public void setFirstPoint(PdVector maxs) {
		if (maxs == null || maxs.size() < 7)
			return;

		axisValues.copyIfChanged(maxs);
	}

	public void setColors(Color colors[]) {
		if (colors == null || colors.length < 7)
			return;

		for (int i = 0; i < 7; i++) {
			axisColors[i] = colors[i];
		}
	}

	/**
	 * No length check is made here: every entry of `vectors` is copied into `axisVectors`, and a
	 * null array throws.
	 */
	public boolean copyVectors(IntVector vectors[]) {
		IntVector.copyVectors(axisVectors, 0, vectors, 0, vectors.length);

		return true;
	}

	/**
	 * An unchanged dimension returns early; otherwise the dimension-sized buffers are resized
	 * after the superclass, `extendedOffset` keeping one extra component.
	 */
	public void applyMask(int newDimension) {
		if (dimension == newDimension)
			return;

		super.applyMask(newDimension);

		extents = PdVector.resizeArray(extents, 2, dimension);
		if (hasPerPointData)
			perPointData = PdVector.resizeArray(perPointData, faceCount, dimension);
		if (extendedOffset != null)
			extendedOffset.resize(dimension + 1);
		if (offset != null)
			offset.resize(dimension);
		if (tempPoint != null)
			tempPoint.resize(dimension);
	}

	/**
	 * `forceNormals` becomes true only if some light is both `selected2` and `isEnabled2`; a null
	 * or empty array leaves it false.
	 */
	public void setConstraints(Gizmo light[]) {
		lights = light;
		forceNormals = false;
		if (lights == null || lights.length == 0)
			return;

		for (int i = 0; i < lights.length; i++) {
			if ((lights[i].selected2 == true)) {
				if (light[i].isEnabled2() == true) {
					forceNormals = true;
					break;
				}
			}
		}
	}

	/**
	 * The buffers are allocated before `hasTint` is narrowed by the normals checks below, so they
	 * can stay allocated while `hasTint` ends up false.
	 */
	public void setFanEnabled(boolean enabled) {
		if (dimension > 3)
			enabled = false;

		hasTint = enabled;
		if (hasTint) {
			cornerIndices = new int[pointCount2][6];
			cornerLists = new int[pointCount2][];
			edgeDepths = new int[6][];
		} else {
			cornerIndices = null;
			cornerLists = null;
			edgeDepths = null;
		}

		if (useExtended) {
			hasTint = hasTint && (polygonNormals != null || normals != null || forceNoTexture);
			gradientPerFace = gradientPerFace && (polygonNormals != null || normals != null);
		} else if (!useStandard) {
			hasTint = hasTint && (normals != null);
			gradientPerFace = false;
		}
	}

	/**
	 * Sample buffers stay allocated while either this option or `clipToBox` is on.
	 */
	public void setFlatData(boolean enabled) {
		if (clipDepth == enabled)
			return;

		clipDepth = enabled;
		updateSampleData(clipToBox || clipDepth);
	}

	public void setFaceData(boolean enabled) {
		if (clipToBox == enabled)
			return;

		// The sample buffers are updated first; `clipBounds` and `weights` then follow this option
		// alone.
		clipToBox = enabled;
		updateSampleData(clipToBox || clipDepth);
		if (!enabled) {
			clipBounds = null;
			weights = null;
		} else {
			clipBounds = PdVector.resizeArray(null, 2, atomCount);
			weights = new double[2];
		}
	}

	/**
	 * Every buffer here is sized by `pointCount2`; `neighbourVectors` get `uvDimension + 1`
	 * components each.
	 */
	private void updateSampleData(boolean enabled) {
		hasSampleData = enabled;
		if (!enabled) {
			sampleVectors = null;
			sampleIndices = null;
			edgeFlags = null;
			neighbourVectors = null;
			ambientTables = null;
		} else {
			sampleVectors = PdVector.resizeArray(null, pointCount2, atomCount);
			sampleIndices = new int[pointCount2][3];
			edgeFlags = new int[pointCount2];
			neighbourVectors = IntVector.resizeVectors(null, pointCount2, uvDimension + 1);
			ambientTables = new int[pointCount2][6];
		}
	}

	/**
	 * When `minSize` is null, `cachedVectors` keeps whatever it held before.
	 */
	public void setCornerData(boolean enabled) {
		if (!enabled) {
			cornerVectors = null;
			faceRefs = null;
			cachedVectors = null;
			pointAccum = null;
			pointStep = null;
			stripSpans = null;
			neighborIndex = null;
		} else {
			cornerVectors = IntVector.resizeVectors(cornerVectors, pointCount2, uvDimension + 1);
			faceRefs = new IntVector[3];
			if (minSize != null) {
				// one entry per pixel along the border of the area
				int size = (minSize.height + minSize.width) * 2;
				// For a `minSize` of 100 by 50 this gives (50 + 100) * 2 = 300 vectors.
				cachedVectors = IntVector.resizeVectors(cachedVectors, size, uvDimension + 1);
			}
			pointAccum = new int[3];
			pointStep = new int[3];
			stripSpans = new int[3];
			neighborIndex = new int[8];
		}
	}

	/**
	 * Every per-vertex array is replaced, so earlier contents are lost; `faceBounds` and the
	 * sample vectors are sized from `atomCount`, which must already be set.
	 */
	public void setPointCount2(int maxVertices) {
		this.pointCount2 = maxVertices;
		screenX = new int[pointCount2];
		screenY = new int[pointCount2];
		faceCounts = new int[pointCount2];
		adjacency = new int[pointCount2][];
		triangleIndices = new int[pointCount2][3];
		faceAreas = new int[pointCount2];
		faceWeights = new double[pointCount2];
		
		// Rebuilds the sample buffers only if they were enabled, now at the new capacity.
		updateSampleData(hasSampleData);
		
		// reallocate the per-vertex tint buffers for the new size
		boolean oldTint = hasTint;
		setFanEnabled(false);
		setFanEnabled(oldTint);

		// A non-null `cornerVectors` is the only sign that corner data was enabled, so it is
		// rebuilt at the new size.
		if (cornerVectors != null)
			setCornerData(true);

		faceBounds = PdVector.resizeArray(null, pointCount2, atomCount);
		edgeColors = new int[pointCount2][3];

		faceFlags = new int[pointCount2];
	}

	// --------------------------------------------------
	// Init
	// --------------------------------------------------

	@Override
	public void resetDefaults() {
		// The superclass runs first, so the values below take precedence over any it sets.
		super.resetDefaults();

		ready = true;
		useStandard = true;
		autoFit = false;
		depthCueing = false;
		alphaMask = defaultColor;
		alphaLevel = 0;
		dragged = false;
		hasSecondarySelection = false;
		hasSelectedBonds = false;
		hasRingFlags = false;
		dirtyIndexes = false;
		vertices = null;
		bondEnds = null;
		curveNormals = null;
		edgeVerts = null;
		Color col = Color.magenta;

		// Every component's range is reset to [-1, 1] until real bounds are computed.
		extents = PdVector.resizeArray(extents, 2, dimension);
		extents[0].fill(-1.0);
		extents[1].fill(1.0);

		tempVector = new IntVector(atomCount);
	}

	public MeshPainter(int dimension) {
		super(dimension);
		// OS index 0 gets a 30 by 25 canvas and every other index 90 by 31; those values also
		// become the default handle and label sizes.
		int os = AppConfig.getOsIndex();
		if (os == 0) {
			canvasWidth = 30;
			canvasHeight = 25;
		} else {
			canvasWidth = 90;
			canvasHeight = 31;
		}
		defaultHandleSize = canvasWidth;
		defaultLabelSize = canvasHeight;

		// Must come before the vectors and `setPointCount2` below, since they are sized from it.
		this.atomCount = 3;
		extendedOffset = new PdVector(this.dimension + 1);
		offset = new PdVector(this.dimension);
		homogeneous = new PdVector(atomCount + 1);
		centroid = new PdVector(atomCount);
		normal = new PdVector(atomCount);
		// Starts with room for six vertices; corner data is not built because `cornerVectors` is
		// still null.
		setPointCount2(6);

		// Unlike the scratch vectors, `tempPoint` follows `dimension`, which is why `applyMask`
		// resizes it.
		tempPoint = new PdVector(this.dimension);
		scratchVectorA = new PdVector(atomCount);
		scratchVectorB = new PdVector(atomCount);
		normalVec = new PdVector(atomCount);
		scratchVectorD = new PdVector(atomCount);
		accumulator = new PdVector(atomCount + 1);

		visible = true;
		autoRescale = true;
		autoSnap = true;
		clipEnabled2 = true;
		hasSampleData = false;

		clipToBox = false;
		clipDepth = false;
		minDepth = Double.NEGATIVE_INFINITY;
		farClip = Double.MAX_VALUE;

		dashed2 = false;
		depthScaled = false;
		hasPerPointData = false;

		// Runs last so its defaults overwrite the values set above.
		resetDefaults();
	}
}
