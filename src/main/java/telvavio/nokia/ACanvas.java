package telvavio.nokia;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;

/**
 * Nokia full-canvas implementation.
 */
public class ACanvas extends FullCanvas {

	/**
	 * Constructor.
	 */
	public ACanvas() {
		// GCanvas gets the full-screen size at construction; sizeChanged keeps it current
		// afterwards.
		GCanvas.setSize(this.getWidth(), this.getHeight());
	}

	/**
	 * Paint the current scene.
	 */
	protected void paint(Graphics g) {
		// All drawing is done by GCanvas; this class only forwards canvas events.
		GCanvas.drawScene(g);
	}

	/**
	 * Key pressed; key code -10 is ignored.
	 */
	protected void keyPressed(int k) {
		if (k != -10) {
			GCanvas.keyPressed(k);
		}
	}

	/**
	 * Key released; key code -10 is ignored.
	 */
	protected void keyReleased(int k) {
		if (k != -10) {
			GCanvas.keyReleased(k);
		}
	}

	/**
	 * Display is hiding.
	 */
	protected void hideNotify() {
		GCanvas.hideNotify();
	}

	/**
	 * Display is showing.
	 */
	protected void showNotify() {
		GCanvas.showNotify();
	}

	/**
	 * Size changed event.
	 */
	protected void sizeChanged(int w, int h) {
		GCanvas.setSize(w, h);
	}

}
