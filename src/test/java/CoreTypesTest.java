/*
 * Checks the small parsing helpers: vectors and colours read from parameter strings, a number
 * taken from a tokenizer, and an XML document read into a node tree whose nodes are found by name
 * and then turned into vectors and colours.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.StringReader;
import org.junit.Test;

public class CoreTypesTest {

	@Test
	public void parsesVectorsAndColorsFromParameterStrings() throws Exception {
		PdVector v = GeometryUtil.parseVector("1 -2.5 3");
		assertEquals(3, v.size());
		assertEquals(-2.5, v.getElement(1), 0.0);
		// A trailing space adds no element, so "1 0 0 " still gives a vector of size 3.
		assertEquals(3, GeometryUtil.parseVector("1 0 0 ").size());
		assertEquals(new IntVector(0, 1).hashCode(), new IntVector(0, 1).hashCode());
		java.io.StreamTokenizer st = new java.io.StreamTokenizer(new StringReader("2 each"));
		// readNumber takes the leading token 2 and leaves the word after it in the tokenizer.
		assertEquals(2.0, DoubleSlider.readNumber(st), 0.0);
		assertEquals(new Color(255, 0, 128), ColorArrays.parseColor("#ff0080"));
		assertEquals(new Color(10, 20, 30), ColorArrays.parseColor("10,20,30"));
		// Three values from 0 to 1 scale to 0..255, so 1.0 0.0 1.0 gives (255, 0, 255).
		assertEquals(new Color(255, 0, 255), ColorArrays.parseColor("1.0 0.0 1.0"));
		// The three-digit hex form and a two-part list both give null, not a colour.
		assertNull(ColorArrays.parseColor("#fff"));
		assertNull(ColorArrays.parseColor("10 20"));
	}

	@Test
	public void readsTheNodeTreeOfAnXmlDocument() {
		String xml = "<?xml version=\"1.0\"?>\n<geometry name=\"box\">\n<points num=\"2\">"
			+ "<p>0 0 0</p><p>1 2 3</p></points>\n<color type=\"rgb\">255 0 0</color>\n</geometry>\n";
		NodeReader doc = GeometryUtil.readXmlDocument(new BufferedReader(new StringReader(xml)));
		assertNotNull(doc);
		TreeNode2 root = doc.getRoot();
		TreeNode2 geometry = NodeReader.findNode(root, "geometry");
		assertEquals("box", geometry.getAttribute("name"));
		TreeNode2 pointSet = NodeReader.findNode(root, "points");
		assertEquals("2", pointSet.getAttribute("num"));
		// Collects the text of each "p" child of the points node as one vector, in document order.
		PdVector[] points = GeometryUtil.readVectors(pointSet, "p", null);
		assertEquals(2, points.length);
		assertEquals(2.0, points[1].getElement(1), 0.0);
		assertEquals(Color.red, GeometryUtil.readNamedColor(root, "color"));
		// A closing tag that does not match its opening tag makes the whole read return null.
		assertNull(GeometryUtil.readXmlDocument(new BufferedReader(new StringReader("<a><b></a>"))));
		// a single bracket inside CDATA text
		doc = GeometryUtil.readXmlDocument(new BufferedReader(new StringReader("<?xml version=\"1.0\"?><a><![CDATA[ x] y]]></a>")));
		// The CDATA text keeps its closing marker, so it ends with "y]]>" even though a lone
		// bracket comes before it.
		assertTrue(NodeReader.findNode(doc.getRoot(), "a").getText().endsWith("y]]>"));
	}
}
