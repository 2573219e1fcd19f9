import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import org.junit.Test;

/** Display settings from a JVD file and from the parameters, applied by jvLite's own calls. */
public class SettingsTest {

	@Test
	public void theJvdFileSettingsReachTheDisplay() {
		InteractiveChart chart = ProgramTest.chart(ProgramTest.start("model", "examples/cube.obj",
			"displayfile", "examples/view.jvd"));
		assertEquals(new Color(255, 255, 200), chart.getShadowColor());
		assertTrue(chart.isPaused());
		assertEquals("Demo view", chart.getName());
		assertTrue(chart.isAnimated());
		assertTrue(chart.isFilled());
		// the camera of the file is kept: the view looks from the position to the interest
		PdVector dir = chart.getTile().getViewDir();
		assertEquals(3.5 / 1.5, dir.getElement(0) / dir.getElement(2), 1e-6);
		BufferedImage image = ProgramTest.render(chart);
		assertEquals(new Color(255, 255, 200).getRGB(), image.getRGB(120, 195));
	}

	@Test
	public void parametersOverrideTheFile() {
		InteractiveChart chart = ProgramTest.chart(ProgramTest.start("model", "examples/cube.obj",
			"displayfile", "examples/view.jvd", "background", "0 0 255", "title", "Cube", "axes", "hide",
			"boundingbox", "hide", "border", "hide"));
		assertEquals(Color.blue, chart.getShadowColor());
		assertEquals("Cube", chart.getName());
		assertFalse(chart.isAnimated());
		BufferedImage image = ProgramTest.render(chart);
		assertEquals(Color.blue.getRGB(), image.getRGB(0, 0));
	}

	@Test
	public void eachParameterSetsItsFeature() {
		InteractiveChart chart = ProgramTest.chart(ProgramTest.start("model", "examples/cube.obj",
			"antialias", "show", "copyright", "show", "depthcue", "hide", "edgeaura", "show", "sorting", "hide",
			"zbuffer", "show", "frame", "show", "boundingbox", "show", "viewdir", "1 0 0", "roll", "0",
			"perspective", "0", "majormode", "scale", "directselect", "show", "localtransform", "show",
			"backgroundimage", "examples/checker.png", "backgroundimagefit", "tesselate",
			"foregroundimage", "examples/checker.png", "foregroundimagefit", "bad"));
		assertTrue(chart.isTransparent());
		assertTrue(chart.isVerbose());
		assertFalse(chart.isSticky());
		assertTrue(chart.isReversed());
		assertFalse(chart.isLocked());
		assertTrue(chart.isLooping());
		assertTrue(chart.isSolid());
		assertEquals(1.0, chart.getTile().getViewDir().getElement(0), 1e-9);
		assertEquals(0.0, chart.getTile().getZoom(), 0.0);
		assertEquals(1, chart.getCount());
		assertEquals(1, chart.getTile().getMode());
		assertTrue(chart.isConnected());
		assertTrue(chart.isBusy());
		assertTrue(chart.isWrapping());
		assertEquals(3, chart.getOpacity());
		assertNotNull(chart.getBackgroundImage());
		// an unknown fit leaves the fit as it was, and the image is shown all the same
		assertTrue(chart.isClipped());
		assertEquals(0, chart.getPriority());
		assertNotNull(chart.getIcon());
		// the bounding box is drawn in the border colour, seen once the images are off
		chart.setClipped(false);
		chart.setWrapping(false);
		BufferedImage image = ProgramTest.render(chart);
		int dark = 0;
		for (int y = 2; y < 180; y++)
			for (int x = 2; x < 238; x++)
				if (new Color(image.getRGB(x, y)).getGreen() < 40)
					dark++;
		assertTrue(dark > 100);
	}
}
