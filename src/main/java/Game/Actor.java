package Game;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the race actors. distance and lateralPos are 16.16 fixed point; RaceView moves and paints
 * the actors whose flags bit 0 is set, and sorts them by these two values.
 */
public abstract class Actor {
	/**
	 * The race view the actors belong to; set by RaceView's constructor, cleared by detachListener.
	 */
	public static RaceView activeView;

	public int flags;
	public byte frame;
	public int distance;
	public int lateralPos;
	/**
	 * Slope of the segment under the actor: -1, 0 or 1.
	 */
	public int slope;

	public abstract void update();

	public abstract void draw( Graphics g );
}
