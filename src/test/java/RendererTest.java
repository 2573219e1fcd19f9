/*
 * Builds scenes through ProgramTest from a Graphics3D expression, from OBJ text written to
 * temporary files and from inline XML models. It renders each scene and checks the result against
 * the chart's depth range and against pixel colours, either sampled at chosen points or counted
 * over the image. The square and obj helpers turn OBJ text plus parameter pairs into a "model"
 * start, and brightness reduces a pixel to one comparable number.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** What the renderer draws of a scene: its depth range, face edges and face labels. */
public class RendererTest {

	/**
	 * A unit square in the z = 0 plane whose four corners form one face; params follow the model
	 * file as name/value pairs.
	 */
	static InteractiveChart square(String... params) throws Exception {
		return obj("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 1 2 3 4\n", params);
	}

	static InteractiveChart obj(String text, String... params) throws Exception {
		File obj = File.createTempFile("model", ".obj");
		obj.deleteOnExit();
		Files.writeString(obj.toPath(), text);
		// The two slots ahead of params hold "model" and the file path, so the params viewdir, 0 0
		// -1 give the array model, path, viewdir, 0 0 -1.
		String[] all = new String[params.length + 2];
		all[0] = "model";
		all[1] = obj.getPath();
		System.arraycopy(params, 0, all, 2, params.length);
		return ProgramTest.chart(ProgramTest.start(all));
	}

	/**
	 * Sums the red, green and blue parts, so the result runs from 0 for black to 765 for white.
	 */
	static int brightness(BufferedImage image, int x, int y) {
		Color c = new Color(image.getRGB(x, y));
		return c.getRed() + c.getGreen() + c.getBlue();
	}

	@Test
	public void theDepthRangeSpansTheSceneAndTheDepthCueDarkensItsFarSide() throws Exception {
		InteractiveChart scene = ProgramTest.chart(ProgramTest.start("mathematica", "Graphics3D[{Hue[0.6], "
			+ "Polygon[{{0,0,0},{1,0,0},{1,1,0},{0,1,0}}], RGBColor[1,0,0], Polygon[{{0,0,0},{1,0,0},{1,0,1},{0,0,1}}], "
			+ "{GrayLevel[0.3], Line[{{0,1,0},{0,1,1},{1,1,1.5}}]}, RGBColor[0,0.7,0], Point[{{1,1,1.5},{0,0,1}}]}]"));
		ProgramTest.render(scene);
		ChartView view = scene.chartView;
		// Every painter's depth extent must lie inside the view's range, and that range must have
		// a positive width.
		for (MeshPainter p : view.getAllSeries()) {
			assertTrue(view.minZ <= p.getMinDepth());
			assertTrue(p.getMaxDepth() <= view.maxZ);
		}
		assertTrue(view.minZ < view.maxZ);
		// a flat square seen face-on has no depth range, and draws in its colour
		InteractiveChart faceOn = square("viewdir", "0 0 -1", "zbuffer", "show");
		// A sum above 500 of a possible 765 means the centre pixel is bright rather than darkened.
		assertTrue(brightness(ProgramTest.render(faceOn), 120, 100) > 500);
		// seen from the near edge, y = 0 below, its far edge y = 1 at the top is darker
		BufferedImage tilted = ProgramTest.render(square("viewdir", "0 1 -1", "zbuffer", "show"));
		// The upper sample must be more than 60 units darker than the lower one.
		assertTrue(brightness(tilted, 120, 85) + 60 < brightness(tilted, 120, 115));
	}

	@Test
	public void objVertexColoursShowOverTheFaces() throws Exception {
		String red = " 255 0 0\n";
		Color centre = new Color(ProgramTest.render(obj("v 0 0 0" + red + "v 1 0 0" + red + "v 1 1 0" + red
			+ "v 0 1 0" + red + "f 1 2 3 4\n", "viewdir", "0 0 -1")).getRGB(120, 100));
		assertTrue(centre.getRed() > 200 && centre.getBlue() < 50);
	}

	@Test
	public void faceEdgesShowWhereTheFileAsksForThemAndNoFaceLabelsUnasked() {
		String points = "<?xml version=\"1.0\"?><jvx-model><geometries><geometry><pointSet dim=\"3\" point=\"hide\">"
			+ "<points><p>0 0 0</p><p>1 0 0</p><p>0 1 0</p><p>0 0 1</p></points></pointSet>";
		InteractiveChart wires = ProgramTest.chart(ProgramTest.start("javaview", points
			+ "<faceSet face=\"hide\" edge=\"show\"><faces><f>0 1 2</f><f>0 1 3</f><f>0 2 3</f><f>1 2 3</f></faces>"
			+ "<edges><color>0 0 255</color></edges></faceSet></geometry></geometries></jvx-model>"));
		BufferedImage image = ProgramTest.render(wires);
		int blue = 0;
		// Counts strongly blue pixels inside a two-pixel margin; more than 100 are needed to show
		// that the edges appear in the file's edge colour.
		for (int y = 2; y < 198; y++)
			for (int x = 2; x < 238; x++) {
				Color c = new Color(image.getRGB(x, y));
				if (c.getBlue() > 200 && c.getRed() < 100)
					blue++;
			}
		assertTrue(blue > 100);
		// a listed edge with its labels shown, beside the face edges
		assertNotNull(ProgramTest.render(ProgramTest.chart(ProgramTest.start("javaview", points
			+ "<faceSet face=\"show\" edge=\"show\"><faces><f>0 1 2</f></faces><edges><e>0 1</e>"
			+ "<labelAtt visible=\"show\"/></edges></faceSet></geometry></geometries></jvx-model>"))));
		// the tetrahedron asks for edges and no labels: no yellow face numbers
		image = ProgramTest.render(ProgramTest.chart(ProgramTest.start("model", "examples/tetra.jvx")));
		// A pixel with high red, fairly high green and low blue counts as yellow, and none may
		// appear inside the margin.
		for (int y = 2; y < 198; y++)
			for (int x = 2; x < 238; x++) {
				Color c = new Color(image.getRGB(x, y));
				assertFalse(c.getRed() > 200 && c.getGreen() > 150 && c.getBlue() < 100);
			}
	}
}
