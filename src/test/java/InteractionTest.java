/*
 * Drives the display through its own mouse and key handlers on a cube loaded from an example file,
 * then compares the view matrix, scale, translation, model pose and pick state before and after.
 * The helpers build a chart with extra parameters, send synthetic press, drag and release events,
 * and measure how far two 4 by 4 matrices are apart as the sum of absolute element differences.
 * The exit test swaps in a security manager that turns System.exit into an exception and restores
 * the previous one afterwards.
 */
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.security.Permission;
import org.junit.Test;

/** Mouse modes, picking, the animation and keys, through the display's own handlers. */
public class InteractionTest {

	static InteractiveChart cube(String... params) {
		// Puts the model parameter in front of the given pairs, so cube("majormode", "scale")
		// passes four strings: model, the cube path, majormode, scale.
		String[] all = new String[params.length + 2];
		all[0] = "model";
		all[1] = "examples/cube.obj";
		System.arraycopy(params, 0, all, 2, params.length);
		InteractiveChart chart = ProgramTest.chart(ProgramTest.start(all));
		// The first render gives the chart its 240 by 200 size and screen positions before any
		// event arrives.
		ProgramTest.render(chart);
		return chart;
	}

	static void drag(InteractiveChart chart, int x0, int y0, int x1, int y1) {
		// Press with button 1 held, one drag to the end point, then a release with no modifiers: a
		// full gesture for the handlers.
		chart.mousePressed(new MouseEvent(chart, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x0, y0, 1, false, MouseEvent.BUTTON1));
		chart.mouseDragged(new MouseEvent(chart, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x1, y1, 0, false));
		chart.mouseReleased(new MouseEvent(chart, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
	}

	static void press(InteractiveChart chart, int x, int y) {
		// A bare press with no modifier mask, used for picking and for stopping the animation.
		chart.mousePressed(new MouseEvent(chart, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * Takes a snapshot, so that later changes to the live matrix do not alter the "before" value.
	 */
	static Matrix copy(Matrix m) {
		Matrix c = new Matrix(4);
		c.copyFrom(m);
		return c;
	}

	/**
	 * Returns 0 only when all 16 elements are equal; the tests use 1e-9 for "unchanged" and 0.01
	 * for "moved".
	 */
	static double difference(Matrix a, Matrix b) {
		double d = 0;
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				d += Math.abs(a.data[i][j] - b.data[i][j]);
		return d;
	}

	@Test
	public void eachMajorModeMovesTheCameraItsOwnWay() {
		InteractiveChart rotate = cube();
		Matrix before = copy(rotate.getTile().forwardMatrix);
		double scale = rotate.getTile().getScale();
		// A 40-pixel horizontal drag in the default mode rotates: the matrix changes but the scale
		// does not.
		drag(rotate, 120, 100, 160, 100);
		assertTrue(difference(before, rotate.getTile().forwardMatrix) > 0.01);
		assertEquals(scale, rotate.getTile().getScale(), 1e-9);

		InteractiveChart zoom = cube("majormode", "scale");
		scale = zoom.getTile().getScale();
		drag(zoom, 120, 100, 160, 60);
		// The assertion fixes the zoom factor for this drag at exp(0.8), about 2.23 times the old
		// scale.
		assertEquals(scale * Math.exp(0.8), zoom.getTile().getScale(), 1e-6);

		InteractiveChart move = cube("majormode", "translate");
		PdVector t = (PdVector) move.getTile().getTranslation().clone();
		PdVector dir = (PdVector) move.getTile().getViewDir().clone();
		drag(move, 120, 100, 160, 100);
		assertTrue(PdVector.distance(t, move.getTile().getTranslation()) > 0.01);
		// Translating moves the camera but keeps its view direction.
		assertEquals(0.0, PdVector.distance(dir, move.getTile().getViewDir()), 1e-9);

		InteractiveChart initial = cube("majormode", "initial");
		before = copy(initial.getTile().forwardMatrix);
		// The view is turned first, so a drag in initial mode must bring back the matrix saved
		// before the turn.
		initial.getTile().rotateAroundAxis(30);
		drag(initial, 120, 100, 160, 100);
		assertEquals(0.0, difference(before, initial.getTile().forwardMatrix), 1e-9);
	}

	@Test
	public void localTransformMovesTheModelAndNotTheCamera() {
		InteractiveChart chart = cube("localtransform", "show");
		Matrix view = copy(chart.getTile().forwardMatrix);
		drag(chart, 120, 100, 160, 100);
		// With local transform on, the camera matrix stays the same and the turn goes into the
		// model's rotation.
		assertEquals(0.0, difference(view, chart.getTile().forwardMatrix), 1e-9);
		DataSource model = chart.chartView.getAllSeries()[0].getModel();
		assertTrue(model.hasRotation());
		Matrix identity = new Matrix(4);
		identity.setIdentity();
		assertTrue(difference(identity, model.getRotation()) > 0.01);
		// the inverse pose undoes the turn about the model's centre
		Matrix product = copy(chart.tracker.forwardPose);
		// Forward pose times inverse pose must give the identity within 1e-9.
		product.multiplyRight(chart.tracker.inversePose);
		assertEquals(0.0, difference(identity, product), 1e-9);
	}

	@Test
	public void pickFindsAndMarksTheFaceAndVertexUnderTheMouse() {
		InteractiveChart chart = cube("majormode", "pick", "directselect", "show");
		MeshPainter cube = chart.chartView.getAllSeries()[0];
		int before = ProgramTest.render(chart).getRGB(120, 100);
		// A press in pick mode at the centre records the picked face index and model in
		// chart.state.
		press(chart, 120, 100);
		int face = chart.state.getIndex();
		assertSame(cube.getModel(), chart.state.getItem());
		// The picked face carries flag 1, which is what the second render shows.
		assertTrue(cube.getFaces()[face].hasFlag(1));
		// the mark shows
		assertNotEquals(before, ProgramTest.render(chart).getRGB(120, 100));
		// a press near a corner of that face marks the corner too
		int corner = cube.getFaces()[face].get(0);
		// The corner's pixel position after rendering; the press lands 2 pixels from it, toward
		// (120, 100).
		int x = cube.vertices[corner].data[0], y = cube.vertices[corner].data[1];
		press(chart, x + Integer.signum(120 - x) * 2, y + Integer.signum(100 - y) * 2);
		assertEquals(face, chart.state.getIndex());
		assertTrue(cube.getPoints()[corner].hasFlag(1));
		assertSame(cube, chart.chartView.selected);
		// A press near the display's corner misses the cube and clears state to null.
		press(chart, 2, 2);
		assertNull(chart.state);
	}

	@Test
	public void autoRotateTurnsTheViewAboutItsAxisUntilAPress() throws Exception {
		InteractiveChart chart = cube("autorotate", "show", "rotdir", "0 0 1");
		assertTrue(chart.isAutoRotate());
		// With autorotate shown a timer exists; with it hidden there is none, as the second chart
		// checks.
		assertNotNull(chart.timer);
		Matrix before = copy(chart.getTile().forwardMatrix);
		// Half a second gives the timer time to turn the view.
		Thread.sleep(500);
		Matrix after = copy(chart.getTile().forwardMatrix);
		assertTrue(difference(before, after) > 0.01);
		// a turn about z keeps the z column of the view matrix
		for (int i = 0; i < 3; i++)
			assertEquals(before.data[i][2], after.data[i][2], 1e-9);
		// Even a drag that does not move stops the rotation.
		drag(chart, 120, 100, 120, 100);
		assertFalse(chart.isAutoRotate());

		InteractiveChart still = cube("autorotate", "hide");
		assertFalse(still.isAutoRotate());
		assertNull(still.timer);
	}

	@Test
	public void ctrlShiftXEndsTheProgramAndALoneCtrlDoesNot() {
		jvLite app = ProgramTest.start("model", "examples/cube.obj");
		SecurityManager old = System.getSecurityManager();
		// Every permission is allowed, but an exit throws, so System.exit shows up as an exception
		// that carries its status.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			int ctrlShift = InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK;
			// The Control key on its own, with Ctrl and Shift held, must not exit, or the
			// exception would end the test here.
			app.keyPressed(new KeyEvent(app, KeyEvent.KEY_PRESSED, 0, ctrlShift, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
			// Ctrl+X without Shift must not exit either.
			app.keyPressed(new KeyEvent(app, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_X, 'x'));
			try {
				app.keyPressed(new KeyEvent(app, KeyEvent.KEY_PRESSED, 0, ctrlShift, KeyEvent.VK_X, 'X'));
				fail("Ctrl+Shift+X did not exit");
			} catch (SecurityException e) {
				assertEquals("exit 0", e.getMessage());
			}
		} finally {
			// The previous manager comes back even when an assertion fails.
			System.setSecurityManager(old);
		}
	}
}
