/*
 * Tests two static helpers of Actor: sortedCopy, which orders sprites for drawing and leaves the
 * list as it is, and overlaps, which treats boxes that only share an edge as apart.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ActorTest
{
    @Test
    public void spritesAreDrawnInSortKeyOrderKeepingTheListOrderOfEqualKeys()
    {
        Enemy low = new Enemy((byte) 11, 10, 90, 0, 0);
        Enemy high = new Enemy((byte) 11, 10, 150, 0, 0);
        Enemy level = new Enemy((byte) 4, 10, 150, 0, 0);
        Player player = new Player();
        player.y = 100;
        Trap oil = new Trap();
        oil.type = 9;
        oil.y = 180;
        Vector sprites = new Vector();
        Object[] listed = {player, high, level, low, oil};
        for (Object sprite : listed)
        {
            sprites.addElement(sprite);
        }
        Object[] drawn = new Object[5];
        // The expected order puts the oil slick, type 9, first despite its y of 180, then y 90,
        // 100 and 150; high and level share a y and keep their list order, high first.
        Actor.sortedCopy(sprites).copyInto(drawn);
        // an oil slick lies under everything
        assertArrayEquals(new Object[] {oil, low, player, high, level}, drawn);

        // the player rides over everything during mission 1's ending
        player.setState((byte) 3);
        // In state 3 the player sorts last whatever its y.
        Actor.sortedCopy(sprites).copyInto(drawn);
        assertArrayEquals(new Object[] {oil, low, high, level, player}, drawn);
        Object[] unchanged = new Object[5];
        // sortedCopy gives a new Vector, and the original list keeps the order it was filled in.
        sprites.copyInto(unchanged);
        assertArrayEquals(listed, unchanged);
    }

    @Test
    public void hitBoxesThatOnlyTouchDoNotOverlap()
    {
        // Edges are exclusive: a box ending at 10 and one starting at 10 are apart, while 9 to 10
        // shares one unit and overlaps, and a box inside another counts too.
        assertFalse(Actor.overlaps(0, 0, 10, 10, 10, 0, 20, 10));
        assertFalse(Actor.overlaps(10, 0, 20, 10, 0, 0, 10, 10));
        assertFalse(Actor.overlaps(0, 0, 10, 10, 0, 10, 10, 20));
        assertFalse(Actor.overlaps(0, 10, 10, 20, 0, 0, 10, 10));
        assertTrue(Actor.overlaps(0, 0, 10, 10, 9, 9, 20, 20));
        assertTrue(Actor.overlaps(0, 0, 10, 10, 2, 2, 3, 3));

        Player player = new Player();
        player.boxLeft = -13;
        player.boxTop = -8;
        player.boxRight = 13;
        Enemy shot = new Enemy((byte) 9, 26, 0, 0, 0);
        shot.boxLeft = -13;
        shot.boxTop = -8;
        shot.boxRight = 13;
        // Both boxes reach 13 either side, so centres 26 apart only touch; at 25 they overlap by
        // one.
        assertFalse(player.overlaps(shot));
        shot.x = 25;
        assertTrue(player.overlaps(shot));
        // An actor never counts as hitting itself, though its box covers its own.
        assertFalse(player.overlaps(player));
    }
}
