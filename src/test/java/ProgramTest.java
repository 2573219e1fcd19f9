/*
 * Runs the program the way it starts itself and checks what ends up in its window. start sets each
 * parameter pair as a system property, builds jvLite on a ScaledFrame, runs it, and clears the
 * properties again even if run throws. chart finds the display among the program's components,
 * render paints it into an image on the event thread, and countOther counts pixels unlike a
 * colour.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import org.junit.Test;

/** Starts the program's own chain, jvLite.run on a frame, with parameters as system properties. */
public class ProgramTest {

	static jvLite start(String... params) {
		// Parameters come in name, value pairs, for example model, examples/cube.obj.
		for (int i = 0; i < params.length; i += 2)
			System.setProperty(params[i], params[i + 1]);
		try {
			jvLite app = new jvLite();
			app.frame = new ScaledFrame(app, "test", null);
			// addNotify makes the frame displayable without showing it, so run can lay out its
			// components.
			app.frame.addNotify();
			app.run();
			return app;
		} finally {
			// Cleared in finally, so one test's parameters never reach the next start.
			for (int i = 0; i < params.length; i += 2)
				System.clearProperty(params[i]);
		}
	}

	static InteractiveChart chart(jvLite app) {
		// Returns the first InteractiveChart child, or null when loading added none, as in the
		// failure test.
		for (Component c : app.getComponents())
			if (c instanceof InteractiveChart)
				return (InteractiveChart) c;
		return null;
	}

	/** Paints the chart at 240 by 200 on the event thread, where no paint of its window overlaps. */
	static BufferedImage render(InteractiveChart chart) {
		BufferedImage image = new BufferedImage(240, 200, BufferedImage.TYPE_INT_RGB);
		try {
			EventQueue.invokeAndWait(() -> {
				chart.setSize(240, 200);
				chart.paint(image.getGraphics());
			});
		} catch (InvocationTargetException e) {
			// Rethrows the exception from painting itself instead of its wrapper.
			throw (RuntimeException) e.getCause();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		return image;
	}

	/** Pixels inside the border that differ from the colour. */
	static int countOther(BufferedImage image, Color color) {
		int n = 0;
		// Skips a 2-pixel border on each side; at 240 by 200 that checks 236 by 196 pixels.
		for (int y = 2; y < image.getHeight() - 2; y++)
			for (int x = 2; x < image.getWidth() - 2; x++)
				if ((image.getRGB(x, y) & 0xffffff) != (color.getRGB() & 0xffffff))
					n++;
		return n;
	}

	@Test
	public void theStartCommandOpensTheTitledWindowShowingTheModel() throws Exception {
		// main takes name=value arguments and sets the model property, which is cleared after the
		// wait.
		jvLite.main(new String[] {"model=examples/cube.obj"});
		Frame window = null;
		InteractiveChart chart = null;
		// Polls up to 200 times at 50 ms, about 10 seconds, until a visible frame holds jvLite and
		// the chart has its offscreen image.
		for (int t = 0; t < 200 && (chart == null || chart.offscreen == null); t++) {
			Thread.sleep(50);
			for (Frame f : Frame.getFrames())
				if (f.isVisible() && f.getComponentCount() > 0 && f.getComponent(0) instanceof jvLite) {
					window = f;
					chart = chart((jvLite) f.getComponent(0));
				}
		}
		System.clearProperty("model");
		assertEquals(AppConfig.getProductName() + " Lite v." + AppConfig.getVersion(), window.getTitle());
		assertNotNull(chart.offscreen);
		int w = chart.offscreen.getWidth(), h = chart.offscreen.getHeight();
		// the cube is shaded at the centre of the display
		Color centre = new Color(chart.offscreen.getRGB(w / 2, h / 2));
		assertNotEquals(Color.white, centre);
		// The shaded cube at the centre is bluer than it is red.
		assertTrue(centre.getBlue() > centre.getRed());
		window.dispose();
	}

	@Test
	public void eachModelSourceReachesTheDisplay() {
		String[][] sources = {{"model", "examples/tetra.byu"}, {"model", "examples/pyramid.stl"},
			{"input_file", "examples/frame.edg"}, {"model", "examples/tetra.jvx"}, {"model", "examples/saddle.mpl"},
			{"model", "examples/shapes.mgs"}, {"mathematica", "Graphics3D[{Polygon[{{0,0,0},{1,0,0},{0,1,0}}]}]"},
			{"maple", "PLOT3D(POLYGONS([[0,0,0],[1,0,0],[0,1,0]]))"},
			{"javaview", "<?xml version=\"1.0\"?><jvx-model><geometries><geometry><pointSet dim=\"3\"><points>"
				+ "<p>0 0 0</p><p>1 0 0</p><p>0 1 0</p></points></pointSet><faceSet face=\"show\"><faces><f>0 1 2</f>"
				+ "</faces></faceSet></geometry></geometries></jvx-model>"}};
		// Each source starts a fresh program; more than 100 pixels unlike the background count as
		// the model being drawn.
		for (String[] source : sources) {
			InteractiveChart chart = chart(start(source));
			assertNotNull(source[1], chart);
			assertTrue(source[1], countOther(render(chart), chart.getBackgroundColor()) > 100);
		}
	}

	@Test
	public void aJvxTextureIsLoadedBesideTheModelAndDrawnInTheZBuffer() {
		InteractiveChart chart = chart(start("model", "examples/square.jvx", "zbuffer", "show"));
		MeshPainter square = chart.chartView.getAllSeries()[0];
		// The texture name from the file is resolved beside the model, in the examples folder.
		assertTrue(((SurfaceModel) square.getModel()).getTextureName().endsWith("examples/checker.png"));
		BufferedImage image = render(chart);
		int reddish = 0;
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 240; x++) {
				Color c = new Color(image.getRGB(x, y));
				// Counts pixels where red exceeds blue by more than 40; over 500 of them show the
				// texture was drawn.
				if (c.getRed() > c.getBlue() + 40)
					reddish++;
			}
		assertTrue(reddish > 500);
	}

	@Test
	public void failuresAreReportedInTheWindow() {
		// The first message line carries the error text.
		assertEquals("Failed to open file = examples/none.obj", start("model", "examples/none.obj").messageLines[0]);
		assertTrue(start("model", "pom.xml").messageLines[0].startsWith("Format \"xml\" not supported"));
		jvLite app = start("mathematica", "Plot[Sin[x], {x, 0, 1}]");
		assertEquals("Loading failed.", app.messageLines[0]);
		// After a failed load the program adds no chart.
		assertNull(chart(app));
	}
}
