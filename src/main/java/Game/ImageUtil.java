package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws image regions whose source rectangle is clamped to the image bounds.
 */
public final class ImageUtil {
	/**
	 * Draws a region of the image after clamping the source rectangle.
	 * @param g
	 * @param image
	 * @param x_source
	 * @param y_source
	 * @param width
	 * @param height
	 * @param transform
	 * @param x_dest
	 * @param y_dest
	 * @param anchor
	 */
	public static void drawRegionClipped( Graphics g, Image image, int x_source, int y_source, int width, int height,
			int transform, int x_dest, int y_dest, int anchor ) {
		//a negative source origin is moved to 0, its amount taken off the size and the destination
		//moved on by as much
		if ( x_source < 0 ) {
			width += x_source;
			x_dest -= x_source;
			x_source = 0;
		}
		if ( y_source < 0 ) {
			height += y_source;
			y_dest -= y_source;
			y_source = 0;
		}
		// Clamped to the right and bottom edges so the source region stays inside the image;
		// drawRegion rejects regions that leave it.
		if ( x_source + width > image.getWidth() ) {
			width = image.getWidth() - x_source;
		}
		if ( y_source + height > image.getHeight() ) {
			height = image.getHeight() - y_source;
		}
		g.drawRegion( image, x_source, y_source, width, height, transform, x_dest, y_dest, anchor );
	}
}
