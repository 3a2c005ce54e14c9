package Game;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless host, stops its frame loop and
 * steps frames by hand (the core's update, then its paint into an off-screen image).
 */
final class Play {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

	static TDF2007 midlet;
	private static Graphics screen;

	/**
	 * Starts the MIDlet (once per test class: each runs in a VM of its own) and takes over its frame loop.
	 */
	static TDF2007 start() throws Exception {
		if ( midlet == null ) {
			Headless.main( new String[] { "--appclassloader", "system", "--propertiesjad",
					new File( Play.class.getResource( "/TDF2007.jad" ).toURI() ).getPath(), "Game.TDF2007" } );
			for ( int i = 0; i < 500 && ( TDF2007.gameCore == null || TDF2007.gameCore.menuScreen == null ); i++ )
				Thread.sleep( 10 );
			midlet = GameMain.midlet2;
			screen = Image.createImage( 176, 220 ).getGraphics();
		}
		stopLoop();
		return midlet;
	}

	/**
	 * destroyApp, then startApp with the screen state of a fresh VM.
	 */
	static void restart() throws Exception {
		midlet.destroyApp( true );
		set( GameMain.class, "activeScreen", new Integer( -1 ) );
		GameMain.requestedScreen = 0;
		GameMain.pendingScreen = 0;
		GameMain.transitioning = true;
		GameMain.menuMusicStarted = 0;
		midlet.startApp();
		for ( int i = 0; i < 500 && TDF2007.gameCore.menuScreen == null; i++ )
			Thread.sleep( 10 );
		stopLoop();
	}

	static void stopLoop() {
		GameMain.pauseGame();
		GameMain.paused = false;
	}

	static void frame() {
		TDF2007.gameCore.update();
		TDF2007.gameCore.paint( screen );
	}

	static void frames( int n ) {
		for ( int i = 0; i < n; i++ )
			frame();
	}

	/**
	 * Presses and releases each key in turn through the canvas, a frame each.
	 */
	static void press( int... keys ) {
		for ( int i = 0; i < keys.length; i++ ) {
			GameScreen2.canvas.postEvent( keys[i], 1 );
			frame();
			GameScreen2.canvas.postEvent( keys[i], 0 );
			frame();
		}
	}

	/**
	 * Opens a screen of the menu (GameScreen.goToScreen), leaving a race first if one runs.
	 */
	static void goTo( int screenNumber ) throws Exception {
		if ( GameMain.raceScreen != null ) {
			GameMain.pendingScreen = (byte) screenNumber;
			GameMain.requestedScreen = 0;
			frames( 2 );
		}
		Method m = GameScreen.class.getDeclaredMethod( "goToScreen", new Class[] { int.class } );
		m.setAccessible( true );
		m.invoke( TDF2007.gameCore.menuScreen, new Object[] { new Integer( screenNumber ) } );
		frame();
	}

	/**
	 * Steps frames through the zoom, the race and back into the menu; returns the frames it took.
	 */
	static int race( int maxFrames ) {
		int n = 0;
		while ( n < maxFrames && GameMain.raceScreen == null ) {
			frame();
			n++;
		}
		while ( n < maxFrames && GameMain.raceScreen != null ) {
			frame();
			n++;
		}
		frame();
		return n;
	}

	static int screen() throws Exception {
		return ( (Integer) get( GameScreen.class, "currentScreen" ) ).intValue();
	}

	/**
	 * The menu screen's wrapped message, its lines joined by spaces.
	 */
	static String message() {
		String[] lines = TDF2007.gameCore.menuScreen.wrappedLines;
		String text = lines[0];
		for ( int i = 1; i < lines.length; i++ )
			text += " " + lines[i];
		return text;
	}

	static String label( int item ) throws Exception {
		return ( (String[]) get( TDF2007.gameCore.menuScreen, "itemLabels" ) )[item];
	}

	static Object get( Object owner, String name ) throws Exception {
		return field( owner, name ).get( owner instanceof Class ? null : owner );
	}

	static void set( Object owner, String name, Object value ) throws Exception {
		field( owner, name ).set( owner instanceof Class ? null : owner, value );
	}

	private static Field field( Object owner, String name ) throws Exception {
		Field f = ( owner instanceof Class ? (Class) owner : owner.getClass() ).getDeclaredField( name );
		f.setAccessible( true );
		return f;
	}
}
