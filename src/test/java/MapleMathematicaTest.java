/*
 * Feeds Maple PLOT3D text and Mathematica Graphics3D text to SceneParser and MgsReader, and checks
 * the models built, their colours and type codes, and the settings taken from titles, labels and
 * options. Files come from the examples folder through ReadersTest.open; inline text comes through
 * ReadersTest.text.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.StringReader;
import org.junit.Test;

/** The Maple and Mathematica readers, called as jvLite calls them. */
public class MapleMathematicaTest {

	@Test
	public void mapleGridBecomesFacesAndItsTitleASetting() {
		SceneParser loader = new SceneParser();
		SurfaceModel[] m = loader.load(ReadersTest.open("saddle.mpl"));
		assertEquals(1, m.length);
		// The grid gives 9 points and 4 faces, so 3 by 3 points become 2 by 2 cells.
		assertEquals(9, m[0].getPointCount());
		assertEquals(4, m[0].getFaceCount());
		assertEquals("saddle", loader.getSettings().getName());
		assertTrue(loader.getSettings().getFlag(33));
		// A plot with only points yields no models, and load returns null.
		assertNull(new SceneParser().load(ReadersTest.text("p := PLOT3D(POINTS([1,1,0]));")));
	}

	@Test
	public void maplePrimitiveTitlesAndTwoAxesLabels() {
		SceneParser loader = new SceneParser();
		SurfaceModel[] m = loader.load(ReadersTest.text("PLOT3D(POLYGONS([[0,0,0],[1,0,0],[0,1,0]], TITLE(\"tri\"),"
			+ " COLOR(RGB,1,0,0)), AXESLABELS(x,y), AXESSTYLE(BOX));"));
		assertEquals("tri", m[0].getName());
		assertEquals(Color.red, m[0].globalElementColor);
		// Only two axis labels are given, so the second reads "y" and the third is hidden.
		assertEquals("y", loader.getSettings().getPointText(1));
		assertFalse(loader.getSettings().getPointLabelVisible(2));
	}

	@Test
	public void mathematicaPrimitivesBecomeColouredModels() {
		ModelLoader loader = new MgsReader();
		loader.read(ReadersTest.open("shapes.mgs"));
		// Reading leaves the modified flag false; the animation test sets it true first, and it
		// stays true.
		assertFalse(loader.getModified());
		SurfaceModel[] m = loader.getModels();
		assertEquals(3, m.length);
		assertEquals(33, m[0].getType());
		assertEquals(1, m[0].getFaceCount());
		assertEquals(Color.red, m[0].globalElementColor);
		// The three primitives come back in order with type codes 33, 32 and 30.
		assertEquals(32, m[1].getType());
		assertEquals(new Color(128, 128, 128), m[1].strokeColor);
		// the grey level was set inside the sublist, so the point is red again
		assertEquals(30, m[2].getType());
		assertEquals(Color.red, m[2].lineColor);
		assertEquals("shapes", loader.getSettings().getName());
		assertFalse(loader.getSettings().getFlag(12));
	}

	@Test
	public void animatedFramesBecomeModelGroups() {
		ModelLoader loader = new MgsReader();
		loader.setModified(true);
		// Two frames: the first has one polygon, the second a polygon, EdgeForm[] and a line.
		// EdgeForm[] adds no model, and 1.5*^-1 is 0.15 in Mathematica notation.
		loader.read(new BufferedReader(new StringReader("{Graphics3D[{Polygon[{{0,0,0},{1,0,0},{0,1,0}}]},"
			+ " PlotLabel -> \"first\"], Graphics3D[{Polygon[{{0,0,1},{1,0,1},{0,1,1}}], EdgeForm[],"
			+ " Line[{{0,0,0},{1,1,1.5*^-1}}]}, PlotLabel -> \"last\", Axes -> True]}")));
		assertTrue(loader.getModified());
		SurfaceModel[][] groups = loader.getModelGroups();
		assertEquals(2, groups.length);
		assertEquals(1, groups[0].length);
		assertEquals(2, groups[1].length);
		assertEquals(0.15, groups[1][1].getPoints()[1].getElement(2), 1e-12);
		// getModels flattens the groups: 1 + 2 = 3 models.
		assertEquals(3, loader.getModels().length);
		// the animation opens on the first frame, with its options
		assertEquals("first", loader.getSettings().getName());
		assertFalse(loader.getSettings().getFlag(5));
	}

	@Test
	public void textWithoutGraphicsReadsNothing() {
		ModelLoader loader = new MgsReader();
		// Text without Graphics3D makes read return false and leaves the models null.
		assertFalse(loader.read(ReadersTest.text("Plot[Sin[x], {x, 0, 1}]")));
		assertNull(loader.getModels());
	}
}
