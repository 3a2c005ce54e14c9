package Game;

import javax.microedition.midlet.MIDlet;

public final class TDF2007 extends MIDlet {
	/**
	 * Instance to the game core.
	 */
	public static GameMain gameCore;

	/**
	 * Creates the core on the first start and starts the game.
	 */
	public final void startApp() {
		// The core is built only once, so a startApp after a pause reuses it and its state.
		if ( gameCore == null )
			gameCore = new GameMain( this );
		GameMain.startGame();
	}

	/**
	 * Pauses the game if the core exists.
	 */
	public final void pauseApp() {
		if ( gameCore != null )
			GameMain.pauseGame();
	}

	/**
	 * Shuts the game down if unconditional is true.
	 * @param unconditional
	 */
	public final void destroyApp( boolean unconditional ) {
		if ( unconditional ) {
			GameMain.quitGame();
			// Cleared so that a later startApp builds a fresh core.
			gameCore = null;
		}
	}

	/**
	 * Destroys the MIDlet and notifies the Application Management System (AMS).
	 */
	public final void exit() {
		destroyApp( true );
		notifyDestroyed();
	}
}
