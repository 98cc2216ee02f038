/*
 * Abstract base for every sprite, holding a position, a hit box, status flags and a script number.
 * setState and settle together drive a sprite's script: the state decides the settled flag, and
 * settle runs one think() tick and then marks the sprite ready once the script has removed or
 * hidden it. sortedCopy orders sprites for drawing by getSortKey, which is y unless a subclass
 * overrides it. overlaps compares two hit boxes after moving both by their sprite's x and y.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every sprite in GameScene.sprites. The hit box is relative to x, y. A non-zero state
 * (set by setState) runs the sprite's script through settle() instead of update().
 */
public abstract class Actor
{
	public static Player player;

	public int x;
	public int y;
	public byte type;
	public int boxLeft;
	public int boxTop;
	public int boxRight;
	public int boxBottom;

	// takes part in collisions, targeting, blasts and findSprite
	public boolean active;
	// dropped from the sprite list
	public boolean removed;
	// ignores events; its script is finished
	public boolean hidden;
	// running its end-of-level script
	public boolean settled;
	// script done
	public boolean ready;
	public boolean interactive;
	// the script number
	public byte phase;

	public abstract void update();

	public abstract void render(Graphics g);

	public void handleEvent(byte event)
	{
	}

	public void setState(byte s)
	{
		phase = s;
		// settled follows the state: zero ends the script, and any other value starts or continues
		// one.
		settled = s != 0;
	}

	// one tick of the script; without one, the sprite leaves it at once
	public void think()
	{
		setState((byte)0);
	}

	public void settle()
	{
		think();
		// ready is recomputed on every tick, so it turns true only once the script has removed or
		// hidden the sprite.
		ready = removed || hidden;
	}

	public int getSortKey()
	{
		return y;
	}

	// a copy in ascending sort key order, the order sprites are drawn in
	public static Vector sortedCopy(Vector sprites)
	{
		Vector copy = new Vector(sprites.size());
		// Insertion sort: each sprite goes after every copied one whose key is not greater, so
		// equal keys keep their list order. Keys 5, 3, 5 give 3, then the first 5, then the second
		// 5.
		for(int ii = 0; ii < sprites.size(); ii++) {
			Actor sub = (Actor)sprites.elementAt(ii);
			int key = sub.getSortKey();
			int at = copy.size();
			while(at > 0 && ((Actor)copy.elementAt(at-1)).getSortKey() > key)
				at--;
			copy.insertElementAt(sub, at);
		}
		return copy;
	}

	// never with itself
	public boolean overlaps(Actor other)
	{
		return other != this && overlaps(x + boxLeft, y + boxTop, x + boxRight, y + boxBottom,
				other.x + other.boxLeft, other.y + other.boxTop, other.x + other.boxRight, other.y + other.boxBottom);
	}

	public static boolean overlaps(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2)
	{
		// The comparisons are strict, so boxes that only share an edge do not overlap: a box
		// ending at 10 and one starting at 10 give 10 < 10, which is false.
		return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
	}
}
