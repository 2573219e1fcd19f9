/*
 * Stand-in for the web page that hosts the applet, since no applet host runs on these machines.
 * It reads the applet's parameters from a page file of name=value lines (names, as in a page, in
 * any case), takes the folder of that file as the code base, shows the applet in a plain window
 * and calls init(). Start: java -cp target/classes AppletHost examples/page.txt
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.Properties;

public class AppletHost implements AppletStub {
	private final Properties parameters = new Properties();
	private final URL codeBase;
	public final Frame window;

	public AppletHost(final Applet applet, File page) throws IOException {
		Properties read = new Properties();
		Reader in = new FileReader(page);
		read.load(in);
		in.close();
		for (String name : read.stringPropertyNames())
			parameters.setProperty(name.toLowerCase(), read.getProperty(name));
		codeBase = page.getAbsoluteFile().getParentFile().toURI().toURL();
		applet.setStub(this);
		window = new Frame(page.getName());
		window.add(applet);
		window.setSize(640, 512);
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.destroy();
				window.dispose();
			}
		});
		window.setVisible(true);
		applet.init();
		applet.start();
	}

	public String getParameter(String name) {
		return parameters.getProperty(name.toLowerCase());
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public boolean isActive() {
		return true;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
		window.setSize(width, height);
	}

	public static void main(String[] args) throws IOException {
		new AppletHost(new jvLite(), new File(args[0]));
	}
}
