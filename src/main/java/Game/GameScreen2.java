package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen2 {
	/**
	 * The constructor method for the MIDlet and the GameScreen.
	 */
	public GameScreen2( MIDlet midlet ) {
		// midlet and canvas are static, so each new screen replaces them for every screen.
		GameScreen2.midlet = midlet;
		canvas = new TDF2007_Canvas( this );
		// Built here so SoundManager's listener instance exists before any sound is loaded.
		new SoundManager();
		//sets up the midlet and the canvas as well as the sound manager.
		Display.getDisplay( GameScreen2.midlet ).setCurrent( canvas );
	}

	public abstract void pause();

	/**
	 * <p>
	 * This method will identify if the key was pressed at the moment of execution.
	 * A keyCode or a scanCode
	 * </p>
	 * @param keyCode
	 */
	public abstract void onKeyPressed( int keyCode );

	/**
	 * <p>
	 * This method will identify if the key was released at the moment of execution.
	 *</p>
	 * @param keyCode
	 */
	public abstract void onKeyReleased( int keyCode );

	/**
	 * Method means to paint the game on the canvas.
	 * @param g
	 */
	public abstract void paint( Graphics g );

	/**
	 * The canvas changed its size.
	 * @param width
	 * @param height
	 */
	public abstract void onPointerPressed( int width, int height );

	public abstract void resume();

	public abstract void update();

	/**
	 * A reference for the game's MIDlet.
	 */
	public static MIDlet midlet;

	/**
	 * A reference for the game's canvas.
	 */
	public static TDF2007_Canvas canvas;

}
