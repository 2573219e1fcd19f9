/*
 * Calls each model reader directly on example files or inline text: BYU, ASCII and binary STL, OBJ
 * and EDG, and JVX. The tests check the counts, coordinates, colours and type codes of the models
 * read, and that malformed input makes load return null. open resolves a name inside the examples
 * folder; text wraps a string in a reader.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

/** Each reader is called as jvLite calls it for a model file of its format. */
public class ReadersTest {

	static BufferedReader open(String name) {
		return GeometryUtil.openReader(new File("examples", name).getAbsolutePath());
	}

	static BufferedReader text(String s) {
		return new BufferedReader(new StringReader(s));
	}

	@Test
	public void byuReadsPointsAndFacesAndRejectsAWrongHeader() {
		SurfaceModel[] m = new ModelLoader(0).load(open("tetra.byu"));
		assertEquals(4, m[0].getPointCount());
		assertEquals(4, m[0].getFaceCount());
		assertEquals(3, m[0].getFaces()[1].size());
		// The fourth point's z coordinate is 1.
		assertEquals(1.0, m[0].getPoints()[3].getElement(2), 0.0);
		assertEquals(33, m[0].getType());
		// Models from the BYU reader come back enabled.
		assertTrue(m[0].isEnabled());
		// the header promises 3 faces while the index list closes 4
		String bad = "       1       4       3      12\n       1       4\n"
			+ "      0.0000      0.0000      0.0000      1.0000      0.0000      0.0000\n"
			+ "      0.0000      1.0000      0.0000      0.0000      0.0000      1.0000\n"
			+ "       1       3      -2       1       2      -4\n       2       3      -4       3       1      -4\n";
		// The reader rejects the whole file instead of returning part of it.
		assertNull(new ModelLoader(0).load(text(bad)));
		// a file that ends before its faces
		assertNull(new ModelLoader(0).load(text("       1       4       4      12\n       1       4\n")));
	}

	@Test
	public void asciiStlKeepsFacetsAndTheirNormals() throws Exception {
		BufferedReader r = open("pyramid.stl");
		// isAsciiStl decides by the reader's text; the binary file below gives false.
		assertTrue(StlReader.isAsciiStl(r));
		SurfaceModel[] m = new StlReader().load(r);
		// 6 facets times 3 corners gives 18 points, so corners shared between facets are not
		// merged.
		assertEquals(18, m[0].getPointCount());
		assertEquals(6, m[0].getFaceCount());
		// The first facet keeps the normal from the file, with z equal to -1.
		assertEquals(-1.0, m[0].getFaceNormals()[0].getElement(2), 1e-9);
		// An unknown keyword, vertx, in a cut-off facet makes load return null.
		assertNull(new StlReader().load(text("solid x\n facet normal 0 0 1\n outer loop\n vertx 1 0 0\n")));
	}

	@Test
	public void binaryStlIsReadFromADataStream() throws Exception {
		// A binary STL layout: an 80-byte header, a 4-byte facet count, then one 50-byte facet
		// made of 12 floats (48 bytes) and a 2-byte attribute left at zero.
		ByteBuffer b = ByteBuffer.allocate(84 + 50).order(ByteOrder.LITTLE_ENDIAN);
		// The header starts with COLOR= followed by the bytes 255, 0, 0, which is read back as
		// red.
		b.put("COLOR=".getBytes()).put((byte) 255).put((byte) 0).put((byte) 0);
		b.position(80);
		b.putInt(1);
		// A normal (0,0,1) followed by the corners (0,0,0), (2,0,0) and (0,3,0).
		float[] f = {0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0};
		for (float x : f)
			b.putFloat(x);
		File file = File.createTempFile("facet", ".stl");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(b.array());
		out.close();
		assertFalse(StlReader.isAsciiStl(GeometryUtil.openReader(file.getPath())));
		DataInputStream in = GeometryUtil.openStream2(file.getPath());
		SurfaceModel[] m = new StlReader().loadBinary(in);
		in.close();
		assertEquals(1, m[0].getFaceCount());
		assertEquals(3, m[0].getPointCount());
		// The facet's third corner has y equal to 3.
		assertEquals(3.0, m[0].getPoints()[m[0].getFaces()[0].get(2)].getElement(1), 0.0);
		assertEquals(Color.red, m[0].globalElementColor);
	}

	@Test
	public void objFacesAndEdgPolylines() {
		SurfaceModel[] cube = new ObjReader().load(open("cube.obj"));
		assertEquals(8, cube[0].getPointCount());
		assertEquals(6, cube[0].getFaceCount());
		assertEquals(4, cube[0].getFaces()[0].size());
		assertEquals(3, cube[0].getFaces()[0].get(1));
		assertEquals(33, cube[0].getType());
		SurfaceModel[] frame = new ObjReader().load(open("frame.edg"));
		// An EDG file gives polylines: no faces, two polygons, and the first polygon has 5
		// indices.
		assertEquals(0, frame[0].getFaceCount());
		assertEquals(2, frame[0].getPolygonCount());
		assertEquals(5, frame[0].getPolygons()[0].size());
		assertEquals(32, frame[0].getType());
	}

	@Test
	public void objVertexColoursAndTextureCoordinatesArePerCorner() {
		String obj = "v 0 0 0 255 0 0\nv 1 0 0 0 255 0\nv 0 1 0 0 0 255\nvt 0 0\nvt 1 0\nvt 0 1\nf 1/1 2/2 3/3\n";
		SurfaceModel m = new ObjReader().load(text(obj))[0];
		// Colour values follow each vertex's coordinates, so the second vertex is green.
		assertEquals(new Color(0, 255, 0), m.getPointColors()[1]);
		// Texture coordinates are stored per face and corner: corner 1 of face 0 takes vt 2 =
		// (1,0), and corner 2 takes vt 3 = (0,1).
		assertEquals(1.0, m.getFaceVertexNormals()[0][1].getElement(0), 0.0);
		assertEquals(1.0, m.getFaceVertexNormals()[0][2].getElement(1), 0.0);
		// a face without texture indices beside one with them
		SurfaceModel mixed = new ObjReader().load(text(obj + "f 1 3 2\n"))[0];
		assertEquals(2, mixed.getFaceCount());
		// Both faces are kept, and the first one keeps its texture coordinates.
		assertEquals(1.0, mixed.getFaceVertexNormals()[0][1].getElement(0), 0.0);
	}

	@Test
	public void jvxReadsGeometryColoursAndTheTextureName() {
		SurfaceModel[] m = new JavaViewModelReader().load(open("tetra.jvx"));
		assertEquals("tetra", m[0].getName());
		assertEquals(4, m[0].getPointCount());
		assertEquals(4, m[0].getFaceCount());
		assertEquals(Color.red, m[0].globalElementColor);
		SurfaceModel square = new JavaViewModelReader().load(open("square.jvx"))[0];
		assertEquals("checker.png", square.getTextureName());
		// The square's third corner has texture y equal to 1.
		assertEquals(1.0, square.getFaceVertexNormals()[0][2].getElement(1), 0.0);
		// A geometry with a point but no face set yields null.
		assertNull(new JavaViewModelReader().load(text("<?xml version=\"1.0\"?><jvx-model><geometries><geometry>"
			+ "<pointSet><points><p>0 0 0</p></points></pointSet></geometry></geometries></jvx-model>")));
	}

	/**
	 * Wraps the given points and face set in a minimal document with one geometry named g.
	 */
	static String jvx(String pointSet, String faceSet) {
		return "<?xml version=\"1.0\"?><jvx-model><geometries><geometry name=\"g\"><pointSet dim=\"3\"><points>"
			+ pointSet + "</points></pointSet>" + faceSet + "</geometry></geometries></jvx-model>";
	}

	@Test
	public void jvxDropsMismatchedData() {
		String points = "<p>0 0 0</p><p>1 0 0</p><p>0 1 0</p>";
		// texture coordinates for fewer corners than the faces hold
		SurfaceModel m = new JavaViewModelReader().load(text(jvx(points,
			"<faceSet face=\"show\"><faces><f>0 1 2</f></faces><textures><t>0 0</t><t>1 0</t></textures></faceSet>")))[0];
		assertEquals(1, m.getFaceCount());
		// Two texture coordinates for three corners: the face is kept and the coordinates are
		// dropped.
		assertNull(m.getFaceVertexNormals());
		// string rows whose first row is empty
		assertNotNull(new JavaViewModelReader().load(text(jvx("<pf></pf><pf>a b c</pf>", ""))));
	}
}
