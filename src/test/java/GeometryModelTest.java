/*
 * Checks SurfaceModel on small hand-built models: face and vertex normals, bounds, names and the
 * type code, when point arrays are copied or shared, and how MeshPainter takes over a model's
 * switches. The triangle helper is the fixture most tests start from. Each test sets a count
 * before the array that count sizes.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import org.junit.Test;

public class GeometryModelTest {

	/** A unit right triangle in the x-y plane, counter-clockwise seen from +z. */
	static SurfaceModel triangle() {
		SurfaceModel m = new SurfaceModel();
		// Type code 33 is the value read back later from both the model and the painter.
		m.setType(33);
		m.setPointCount(3);
		m.setPoints(new PdVector[] {new PdVector(0.0, 0.0, 0.0), new PdVector(1.0, 0.0, 0.0), new PdVector(0.0, 1.0, 0.0)});
		m.setFixedSides(3);
		m.setFaceCount(1);
		IntVector face = new IntVector(3);
		// The order 0, 1, 2 runs counter-clockwise seen from +z, so the normal lies along z; the
		// test checks only its absolute value.
		face.set(0, 1, 2);
		m.setFaces(new IntVector[] {face});
		return m;
	}

	@Test
	public void normalsOfAKnownFace() {
		SurfaceModel m = triangle();
		// Face normals are computed first; with a single face, every vertex then gets that face's
		// normal, as the loop below checks.
		assertTrue(m.computeFaceNormals());
		assertTrue(m.computeVertexNormals());
		assertEquals(1.0, Math.abs(m.getFaceNormals()[0].getElement(2)), 1e-9);
		assertEquals(0.0, m.getFaceNormals()[0].getElement(0), 1e-9);
		for (int i = 0; i < 3; i++)
			assertEquals(m.getFaceNormals()[0].getElement(2), m.getNormals()[i].getElement(2), 1e-9);
	}

	@Test
	public void boundsOfKnownPoints() {
		SurfaceModel m = new SurfaceModel();
		m.setPointCount(3);
		m.setPoints(new PdVector[] {new PdVector(-1.0, 2.0, 0.5), new PdVector(3.0, -4.0, 0.0), new PdVector(0.0, 0.0, 7.0)});
		// b[0] holds the per-axis minima and b[1] the maxima: x from -1 and 3, y from -4 and 2, z
		// from 0 and 7.
		PdVector[] b = m.computeBounds();
		assertArrayEquals(new double[] {-1, -4, 0}, b[0].data, 0.0);
		assertArrayEquals(new double[] {3, 2, 7}, b[1].data, 0.0);
		// A model with no points has no bounds and returns null.
		assertNull(new SurfaceModel().computeBounds());
	}

	@Test
	public void nameTextureNameAndElementTypeKeepTheirValues() {
		SurfaceModel m = triangle();
		m.setName("tetra");
		m.setTextureImage("checker.png");
		assertEquals("tetra", m.getName());
		assertEquals("checker.png", m.getTextureName());
		// the counts set after the element type leave it alone
		m.setFaceCount(2);
		m.setPolygonCount(1);
		// The type stays 33, so setFaceCount and setPolygonCount do not reset it.
		assertEquals(33, m.getType());
	}

	@Test
	public void aSharedModelKeepsTheArraysItIsGiven() {
		PdVector[] points = {new PdVector(0.0, 0.0, 0.0), new PdVector(1.0, 1.0, 1.0)};
		SurfaceModel copying = new SurfaceModel();
		copying.setPointCount(2);
		copying.setPoints(points);
		// An unshared model copies each vector it is given.
		assertNotSame(points[0], copying.getPoints()[0]);
		SurfaceModel shared = new SurfaceModel();
		shared.setShared(true);
		shared.setPointCount(2);
		shared.setPoints(points);
		// A shared model keeps the very array passed in.
		assertSame(points, shared.getPoints());
		// a copy of a shared model has its own arrays and copies what it is given
		shared.setSampleCount(1);
		shared.setSampleColors(new Color[] {Color.red});
		SurfaceModel copy = (SurfaceModel) shared.clone();
		assertTrue(shared.isShared());
		assertFalse(copy.isShared());
		// Changing the copy's colour leaves the original red, so the two sample arrays are
		// separate.
		copy.sampleColors[0] = Color.blue;
		assertEquals(Color.red, shared.sampleColors[0]);
		// the sample colours follow a new sample count
		copy.setSampleCount(3);
		assertEquals(3, copy.sampleColors.length);
	}

	@Test
	public void thePainterReceivesEachSwitchUnderItsOwnCode() {
		SurfaceModel m = triangle();
		m.setFlatShading(true);
		m.setHidden(true);
		m.setShowEdges(true);
		// setModel copies the model's switches into the painter's fields; switches never set on
		// the model stay false.
		MeshPainter p = new MeshPainter(3);
		p.setModel(m);
		assertTrue(p.flatShading);
		assertFalse(p.doubleSided);
		assertTrue(p.hidden);
		assertTrue(p.showEdges);
		assertFalse(p.renderPoints);
		// The face count and type code also come through from the model.
		assertEquals(1, p.getFaceCount());
		assertEquals(33, p.getType());
	}
}
