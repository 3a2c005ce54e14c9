package Game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: hands painting, keys, size changes and visibility to its screen.
 */
public final class TDF2007_Canvas extends Canvas {
	private final GameScreen2 screen;

	public TDF2007_Canvas( GameScreen2 screen ) {
		this.screen = screen;
	}

	protected final void paint( Graphics g ) {
		screen.paint( g );
	}

	protected final void keyPressed( int keyCode ) {
		screen.onKeyPressed( keyCode );
	}

	protected final void keyReleased( int keyCode ) {
		screen.onKeyReleased( keyCode );
	}

	protected final void sizeChanged( int w, int h ) {
		screen.onPointerPressed( w, h );
	}

	/**
	 * Hidden by the host: the screen pauses.
	 */
	protected final void hideNotify() {
		screen.pause();
	}

	/**
	 * Shown again: the screen resumes into its race menu.
	 */
	protected final void showNotify() {
		screen.resume();
	}

	/**
	 * Repaints now and waits until the paint is done.
	 */
	public final void refresh() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Hands a key press (pressed 1) or release (pressed 0) to the screen.
	 * @param keyCode
	 * @param pressed
	 */
	public final void postEvent( int keyCode, int pressed ) {
		if ( pressed == 1 )
			screen.onKeyPressed( keyCode );
		else
			screen.onKeyReleased( keyCode );
	}
}
