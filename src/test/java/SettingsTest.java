/*
 * Starts the program through ProgramTest with a model and a display file, with settings
 * parameters, or with both. It then reads the chart's getters, its tile's camera and a few
 * rendered pixels to confirm that each setting arrived. Where the file and a parameter both give a
 * value, the parameter must win. One test builds an Axes3D directly, and two tests first write
 * their input to temporary files.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** Display settings from a JVD file and from the parameters, applied by jvLite's own calls. */
public class SettingsTest {

	@Test
	public void theJvdFileSettingsReachTheDisplay() {
		InteractiveChart chart = ProgramTest.chart(ProgramTest.start("model", "examples/cube.obj",
			"displayfile", "examples/view.jvd"));
		// Each of these values comes from the display file alone, since no matching parameter is
		// passed.
		assertEquals(new Color(255, 255, 200), chart.getBackgroundColor());
		assertTrue(chart.isTitleShown());
		assertEquals("Demo view", chart.getName());
		assertTrue(chart.isAxesEnabled());
		assertTrue(chart.isBoundingBoxShown());
		// the camera of the file is kept: the view looks from the position to the interest
		PdVector dir = chart.getTile().getViewDir();
		// Dividing the x part of the view direction by its z part must give 3.5 / 1.5, about
		// 2.333, so the direction keeps its proportions.
		assertEquals(3.5 / 1.5, dir.getElement(0) / dir.getElement(2), 1e-6);
		// and its up direction is straight up: the right direction has no z part
		assertEquals(0.0, chart.getTile().forwardMatrix.data[0][2], 1e-9);
		BufferedImage image = ProgramTest.render(chart);
		// The pixel at (60, 190), low in the image, must match the file's background colour
		// exactly.
		assertEquals(new Color(255, 255, 200).getRGB(), image.getRGB(60, 190));
	}

	@Test
	public void theLightsOfAMapleModelReachTheDisplay() throws Exception {
		File mpl = File.createTempFile("lit", ".mpl");
		mpl.deleteOnExit();
		Files.writeString(mpl.toPath(), "PLOT3D(POLYGONS([[0,0,0],[1,0,0],[0,1,0]]), LIGHTMODEL(LIGHT_2));");
		InteractiveChart chart = ProgramTest.chart(ProgramTest.start("model", mpl.getPath()));
		// A PLOT3D call with LIGHTMODEL(LIGHT_2) must leave the chart with exactly four lights.
		assertEquals(4, chart.getLightCount());
	}

	@Test
	public void limitsCanBeTypedWhenAutoRangeIsOff() {
		// Built directly with 3 as its argument; with auto range switched off first, the plot mode
		// change must leave the first minimum limit field enabled for typing.
		Axes3D axes = new Axes3D(3);
		axes.setAutoRange(false);
		axes.setPlotMode(2);
		assertTrue(axes.minLimits[0].isEnabled());
	}

	@Test
	public void parametersOverrideTheFile() {
		InteractiveChart chart = ProgramTest.chart(ProgramTest.start("model", "examples/cube.obj",
			"displayfile", "examples/view.jvd", "background", "0 0 255", "title", "Cube", "axes", "hide",
			"boundingbox", "hide", "border", "hide"));
		assertEquals(Color.blue, chart.getBackgroundColor());
		assertEquals("Cube", chart.getName());
		assertFalse(chart.isAxesEnabled());
		BufferedImage image = ProgramTest.render(chart);
		// With the border hidden, even the corner pixel (0, 0) must show the blue background.
		assertEquals(Color.blue.getRGB(), image.getRGB(0, 0));
	}

	@Test
	public void rollTurnsTheUpDirectionAndInterestCentresTheView() {
		InteractiveChart chart = ProgramTest.chart(ProgramTest.start("model", "examples/cube.obj",
			"viewdir", "1 0 0", "roll", "90", "interest", "1 2 3"));
		// With the view along x, a roll of 90 must give the up vector a y part of 1, and the
		// interest point becomes the tile's translation.
		assertEquals(1.0, chart.getTile().getUpVector().getElement(1), 1e-9);
		PdVector origin = chart.getTile().getTranslation();
		assertEquals(1.0, origin.getElement(0), 1e-9);
		assertEquals(2.0, origin.getElement(1), 1e-9);
		assertEquals(3.0, origin.getElement(2), 1e-9);
	}

	@Test
	public void theImagesOfAJvdFileShowAndAbsoluteNamesAreFound() throws Exception {
		// The image is named by its absolute path, so it must be found without resolving it
		// against the temporary display file's folder.
		String url = "<image><url>" + new File("examples/checker.png").getAbsolutePath() + "</url></image>";
		File jvd = File.createTempFile("images", ".jvd");
		jvd.deleteOnExit();
		Files.writeString(jvd.toPath(), "<?xml version=\"1.0\"?><jv-disp><displays><display name=\"D\">"
			+ "<background image=\"show\">" + url + "</background><foreground image=\"show\">" + url
			+ "</foreground></display></displays></jv-disp>");
		InteractiveChart chart = ProgramTest.chart(ProgramTest.start("model", "examples/cube.obj",
			"displayfile", jvd.getPath()));
		assertTrue(chart.isBackgroundImageShown());
		assertNotNull(chart.getBackgroundImage());
		assertTrue(chart.isForegroundImageShown());
		assertNotNull(chart.getForegroundImage());
	}

	@Test
	public void eachParameterSetsItsFeature() {
		InteractiveChart chart = ProgramTest.chart(ProgramTest.start("model", "examples/cube.obj",
			"antialias", "show", "copyright", "show", "depthcue", "hide", "edgeaura", "show", "sorting", "hide",
			"zbuffer", "show", "frame", "show", "boundingbox", "show", "viewdir", "1 0 0", "roll", "0",
			"perspective", "0", "majormode", "scale", "directselect", "show", "localtransform", "show",
			"backgroundimage", "examples/checker.png", "backgroundimagefit", "tesselate",
			"foregroundimage", "examples/checker.png", "foregroundimagefit", "bad", "archive.dev", ""));
		// The archive.dev entry in the parameter list above must make this module available.
		assertTrue(AppConfig.isModuleAvailable(3)); // the dev module
		assertTrue(chart.isAntiAlias());
		assertTrue(chart.isCopyrightShown());
		assertFalse(chart.isDepthCue());
		assertTrue(chart.isEdgeAura());
		assertFalse(chart.isSorting());
		assertTrue(chart.isZBuffer());
		assertTrue(chart.isFrameShown());
		assertEquals(1.0, chart.getTile().getViewDir().getElement(0), 1e-9);
		// A perspective of 0 must set the zoom to exactly 0, hence the zero tolerance.
		assertEquals(0.0, chart.getTile().getZoom(), 0.0);
		// The majormode value scale must give mode 1 on both the chart and its tile.
		assertEquals(1, chart.getMajorMode());
		assertEquals(1, chart.getTile().getMode());
		assertTrue(chart.isDirectSelect());
		assertTrue(chart.isLocalTransform());
		assertTrue(chart.isBackgroundImageShown());
		// The fit name tesselate maps to 3.
		assertEquals(3, chart.getBackgroundImageFit());
		assertNotNull(chart.getBackgroundImage());
		// an unknown fit leaves the fit as it was, and the image is shown all the same
		assertTrue(chart.isForegroundImageShown());
		assertEquals(0, chart.getForegroundImageFit());
		assertNotNull(chart.getForegroundImage());
		// the bounding box is drawn in the border colour, seen once the images are off
		chart.setForegroundImageShown(false);
		chart.setBackgroundImageShown(false);
		BufferedImage image = ProgramTest.render(chart);
		int dark = 0;
		// Counts pixels with a green part under 40 over rows 2 to 179 inside a two-pixel side
		// margin; more than 100 show that the box lines are drawn.
		for (int y = 2; y < 180; y++)
			for (int x = 2; x < 238; x++)
				if (new Color(image.getRGB(x, y)).getGreen() < 40)
					dark++;
		assertTrue(dark > 100);
	}
}
