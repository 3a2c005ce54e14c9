package Game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The game's resources, read from the jar by index: image i is /img/i.png, data i (tracks and
 * sounds) is /data/i.bin, and the texts of language l are /text/l.txt, where line i is text i and
 * the two characters \n inside a line stand for a line break.
 */
public final class GameSettings {
	/**
	 * Texts of the current language, by index.
	 */
	private static String[] texts = new String[0];

	/**
	 * Images already read, by index.
	 */
	private static Image[] images = new Image[160];

	/**
	 * Loads the texts of the starting language.
	 * @param language
	 */
	public static void init( int language ) {
		applyLanguage( language );
	}

	/**
	 * Loads the texts of the given language (0 English, 1 French, 2 German, 3 Spanish, 4 Italian,
	 * 5 Dutch).
	 * @param language
	 */
	public static void applyLanguage( int language ) {
		try {
			String table = new String( getResource( "/text/" + language + ".txt" ), "UTF-8" );
			int count = 1;
			for ( int i = 0; i < table.length(); i++ ) {
				if ( table.charAt( i ) == '\n' )
					count++;
			}
			texts = new String[count];
			int start = 0;
			for ( int i = 0; i < count; i++ ) {
				int end = table.indexOf( '\n', start );
				if ( end == -1 )
					end = table.length();
				texts[i] = unescape( table.substring( start, end ) );
				start = end + 1;
			}
		} catch ( Exception e ) {
			throw new RuntimeException( "Unable to load: " + e );
		}
	}

	/**
	 * Turns each \n of a table line into a line break.
	 */
	private static String unescape( String line ) {
		StringBuffer text = new StringBuffer();
		for ( int i = 0; i < line.length(); i++ ) {
			char c = line.charAt( i );
			if ( c == '\\' && i + 1 < line.length() && line.charAt( i + 1 ) == 'n' ) {
				text.append( '\n' );
				i++;
			} else if ( c != '\r' ) {
				text.append( c );
			}
		}
		return text.toString();
	}

	/**
	 * @param index
	 * @return text index of the current language, or an empty string past the end of the table
	 */
	public static String getText( int index ) {
		if ( index < 0 || index >= texts.length )
			return "";
		return texts[index];
	}

	public static Image getImage( int index ) {
		if ( images[index] == null ) {
			try {
				images[index] = Image.createImage( "/img/" + index + ".png" );
			} catch ( Exception e ) {
				throw new RuntimeException( "Unable to load: " + e );
			}
		}
		return images[index];
	}

	public static byte[] getData( int index ) {
		try {
			return getResource( "/data/" + index + ".bin" );
		} catch ( Exception e ) {
			throw new RuntimeException( "Unable to load: " + e );
		}
	}

	private static byte[] getResource( String name ) throws Exception {
		InputStream in = GameSettings.class.getResourceAsStream( name );
		if ( in == null )
			throw new Exception( name + " not found" );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ( ( n = in.read( buffer ) ) > 0 )
			out.write( buffer, 0, n );
		in.close();
		return out.toByteArray();
	}
}
