import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * A frame that disposes itself on close and multiplies positions and sizes by the dpi scale.
 */
public class ScaledFrame extends Frame implements WindowListener {

	public void windowClosing(WindowEvent e) {
		// Only this frame is disposed; the application keeps running.
		dispose();
	}

	public void windowActivated(WindowEvent e) {}

	public void windowDeactivated(WindowEvent e) {}

	public void windowIconified(WindowEvent e) {}

	public void windowDeiconified(WindowEvent e) {}

	public void windowClosed(WindowEvent e) {}

	public void windowOpened(WindowEvent e) {}

	public void setLocation(int x, int y) {
		// An x outside 0..635 or a y outside 0..475 is reset to 10 before scaling. For example,
		// (700, 20) at scale 2 becomes (20, 40).
		if (x < 0 || x > 635) {
			x = 10;
		}
		if (y < 0 || y > 475) {
			y = 10;
		}
		super.setLocation(x * AppConfig.getDpiScale(), y * AppConfig.getDpiScale());
	}

	public void setSizeScaled(int width, int height) {
		Insets insets = getInsets();
		// totalX is the vertical inset sum and is added to height; totalY is the horizontal sum
		// and is added to width. As in setBoundsScaled the insets are added after scaling: width
		// 400, insets 8, scale 2 gives 808.
		int totalX = insets.bottom + insets.top;
		int totalY = insets.left + insets.right;
		super.setSize(width * AppConfig.getDpiScale() + totalY, height * AppConfig.getDpiScale() + totalX);
	}

	public void setBoundsScaled(int x, int y, int newWidth, int newHeight) {
		setBoundsScaled(new Rectangle(x, y, newWidth, newHeight));
	}

	public void setBoundsScaled(Rectangle r) {
		Insets insets = getInsets();
		int bottom_top = insets.bottom + insets.top;
		int left_right = insets.left + insets.right;
		// Here the insets are added after scaling: width 400, insets 8, scale 2 gives 808.
		super.setBounds(r.x * AppConfig.getDpiScale(), r.y * AppConfig.getDpiScale(), r.width * AppConfig.getDpiScale() + left_right, r.height * AppConfig.getDpiScale() + bottom_top);
	}

	public void setTitle(String title) {
		super.setTitle(title);
	}

	/**
	 * Creates a frame with the specified content and title and adds the
	 * given arguments to the system properties.
	 *
	 * @param content   Sets the content component of this frame.
	 * @param name      Sets name (title) of frame.
	 */
	public ScaledFrame(Component content, String name, String[] args) {
		super(name);

		if (args != null) {
			// The arguments are written into the global system properties before the content is
			// added.
			AppConfig.parseArguments(args, System.getProperties());
		}

		if (content != null) {
			add(content, BorderLayout.CENTER);
		}

		addWindowListener(this);
	}
}
