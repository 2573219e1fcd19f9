import static org.junit.Assert.*;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/** jvLite as an applet in the stand-in host page. */
public class AppletTest {

	AppletHost host;
	String codeBase = AppConfig.getCodeBase();

	static InteractiveChart waitForChart(jvLite applet) throws InterruptedException {
		// the applet lays the chart out last
		for (int t = 0; t < 200 && (ProgramTest.chart(applet) == null || !applet.isValid()); t++)
			Thread.sleep(50);
		return ProgramTest.chart(applet);
	}

	@After
	public void close() {
		host.window.dispose();
		// the configuration is shared by the whole test run
		AppConfig.reset();
		AppConfig.setCodeBase(codeBase);
	}

	@Test
	public void theModelAndDisplayFileOfThePageAreFoundUnderTheCodeBase() throws Exception {
		jvLite applet = new jvLite();
		host = new AppletHost(applet, new File("examples/page.txt"));
		InteractiveChart chart = waitForChart(applet);
		assertNotNull(chart);
		assertTrue(AppConfig.getCodeBase().endsWith("examples/"));
		assertEquals(8, chart.chartView.getAllSeries()[0].getPointCount());
		// the page's parameters win over the display file, as in standalone mode
		assertEquals(new java.awt.Color(230, 240, 255), chart.getBackgroundColor());
		assertEquals("Applet", chart.getName());
		assertTrue(chart.isAxesEnabled());
		assertTrue(ProgramTest.countOther(ProgramTest.render(chart), chart.getBackgroundColor()) > 500);
	}
}
