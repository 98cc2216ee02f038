/*
 * Plays mission one with a fixed random seed and checks steering, hits, taking an abandoned bike,
 * the key flags and the drawn screen. Before each check, clearRoad puts the scene in a known
 * state: the bike is steady at (88, 132), with nothing else on the road and no spawns. The game
 * loop runs on its own thread, so every read or write of scene or player state happens under the
 * scene lock. Waits count the bike's animTick rather than wall time.
 */
package com.calrator.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Actor;
import unnamed.Enemy;
import unnamed.Fighter;
import unnamed.GameScene;

public class LevelTest
{
    private static GameScene scene;

    @BeforeClass
    public static void startMissionOne() throws Exception
    {
        Phone.start();
        // A fixed seed makes fighters and pickups come in the same order on every run.
        GameMidlet.random.setSeed(7);
        scene = Phone.play(0, 0);
    }

    /** Keeps fighters and pickups away, so that the bike moves only by the keys. */
    private static void clearRoad()
    {
        // The bike must be in state 1 and on the ground before it is moved back to the start.
        Phone.waitFor("a steady bike", () -> Actor.player.state == 1 && !Actor.player.airborne);
        synchronized (scene)
        {
            // Spawns and pickups are switched off before the road is emptied, and
            // Fighter.instanceCount is reset so it matches the empty road.
            scene.spawnLimit = 0;
            scene.pickupInterval = 0;
            for (int i = scene.sprites.size() - 1; i >= 0; i--)
            {
                if (scene.sprites.elementAt(i) != Actor.player)
                {
                    scene.sprites.removeElementAt(i);
                }
            }
            Fighter.instanceCount = 0;
            scene.clearFlags();
            Actor.player.x = 88;
            Actor.player.y = 132;
        }
    }

    private static int[] position()
    {
        synchronized (scene)
        {
            return new int[] {Actor.player.x, Actor.player.y};
        }
    }

    /** Waits until the bike has been updated n times. */
    private static void playerTicks(int n)
    {
        short start = (Short) Phone.get(Actor.player, "animTick");
        // The difference is cast to short, so it stays right when animTick wraps: a start of 32767
        // followed by two ticks gives (short) -65534, which is 2.
        Phone.waitFor(n + " ticks", () -> (short) ((Short) Phone.get(Actor.player, "animTick") - start) >= n);
    }

    /** Holds a key for two ticks and returns the bike's move {dx, dy}; then it must stand still. */
    private static int[] steer(int key) throws Exception
    {
        clearRoad();
        Phone.display().keyPressed(key);
        Phone.handled();
        playerTicks(2);
        Phone.display().keyReleased(key);
        Phone.handled();
        // a press not taken yet still moves the bike once
        playerTicks(1);
        int[] at = position();
        playerTicks(3);
        assertArrayEquals("key " + key + " still moving", at, position());
        // Only the sign of each move is returned, so the check does not depend on the step size.
        return new int[] {Integer.signum(at[0] - 88), Integer.signum(at[1] - 132)};
    }

    @Test
    public void everyKeySteersAsTheInstructionsSay() throws Exception
    {
        // 1 up and left, 2 and 3 left, 4 down and left, 5 and 6 down, 7 down and right, 8 and 9
        // right, 0 up and right; the arrows as named
        int[][] expected = {{1, -1}, {-1, -1}, {-1, 0}, {-1, 0}, {-1, 1}, {0, 1}, {0, 1}, {1, 1}, {1, 0}, {1, 0}};
        for (int digit = 0; digit <= 9; digit++)
        {
            // MIDP's key codes for 0 to 9 are consecutive, so this gives the key for each digit.
            int[] moved = steer(Canvas.KEY_NUM0 + digit);
            assertEquals("key " + digit + " dx", expected[digit][0], moved[0]);
            assertEquals("key " + digit + " dy", expected[digit][1], moved[1]);
        }
        // Each arrow is checked only on the axis it names.
        assertEquals(-1, steer(Phone.UP)[1]);
        assertEquals(1, steer(Phone.DOWN)[1]);
        assertEquals(-1, steer(Phone.LEFT)[0]);
        assertEquals(1, steer(Phone.RIGHT)[0]);
    }

    @Test
    public void fightersComeAndAHitCostsAmmoWhileAnAbandonedBikeRestoresIt()
    {
        clearRoad();
        synchronized (scene)
        {
            // Runs a level step directly; the wait below expects it to bring a fighter.
            scene.applyStep();
        }
        Phone.waitFor("a fighter", () -> findFighter() != null);

        int full = Actor.player.maxAmmo;
        Phone.waitFor("a hit", () -> {
            synchronized (scene)
            {
                // a bike in the air or still flashing from a hit takes none
                if (Actor.player.airborne || Actor.player.flashing)
                {
                    return false;
                }
                int ammo = Actor.player.ammo;
                // Event 5 is an enemy hit, and each one must take exactly one ammo.
                Actor.player.handleEvent((byte) 5);
                assertEquals(ammo - 1, Actor.player.ammo);
                return true;
            }
        });

        // run into a fighter while it wobbles: it is knocked off for points, and its bike is taken
        Fighter fighter = findFighter();
        int score = scene.score;
        synchronized (scene)
        {
            // nothing else may score or knock it over first
            scene.sprites.removeAllElements();
            scene.sprites.addElement(Actor.player);
            scene.sprites.addElement(fighter);
            scene.spawnLimit = 0;
            scene.pickupInterval = 0;
            // hitFlash puts the fighter in its wobble, and it sits 24 pixels right of the bike on
            // the same y, so holding RIGHT runs into it.
            fighter.hitFlash = true;
            fighter.x = Actor.player.x + 24;
            fighter.y = Actor.player.y;
        }
        Phone.display().keyPressed(Phone.RIGHT);
        try
        {
            // Taking the bike refills the ammo to maxAmmo, which ends the wait.
            Phone.waitFor("the bike", () -> Actor.player.ammo == full);
        } finally
        {
            // RIGHT is released in finally, so a failed wait does not leave it held for later
            // checks.
            Phone.display().keyReleased(Phone.RIGHT);
        }
        // The knock-off is worth exactly 100, and no other sprite is left on the road that could
        // score.
        assertEquals(score + 100, scene.score);
    }

    @Test
    public void keyFlagsFollowPressHoldReleaseAndAMissedRelease()
    {
        clearRoad();
        synchronized (scene)
        {
            // Press type 2 sets a fresh press; after one tick the bike has used it and the flag
            // reads 3, held.
            scene.handleInput(Canvas.LEFT, (byte) 2);
            assertEquals(2, scene.keyLeft);
        }
        playerTicks(1);
        synchronized (scene)
        {
            assertEquals("held", 3, scene.keyLeft);
            scene.onRelease(Canvas.LEFT);
            // Releasing a held key clears its flag at once.
            assertEquals(0, scene.keyLeft);

            // pressed and released between two ticks: the bike still moves once, a whole step,
            // however many sprites it passes without touching them
            for (int i = 0; i < 3; i++)
            {
                Enemy post = new Enemy((byte) 11, 20 + 60 * i, 90, 0, 0);
                post.halted = true;
                scene.sprites.addElement(post);
            }
            scene.handleInput(Canvas.LEFT, (byte) 2);
            scene.onRelease(Canvas.LEFT);
            // Released before any tick, the flag drops to 1 rather than 0, so the press is still
            // used once.
            assertEquals(1, scene.keyLeft);
        }
        int x = position()[0];
        playerTicks(1);
        synchronized (scene)
        {
            assertEquals(0, scene.keyLeft);
            // The bike moves exactly one leftStep, and the halted sprites it passes neither stop
            // nor repeat the move.
            assertEquals(x + Actor.player.leftStep, Actor.player.x);
        }

        // a key pressed while another is down counts as that one's release
        synchronized (scene)
        {
            scene.handleInput(Canvas.LEFT, (byte) 2);
            scene.handleInput(Canvas.UP, (byte) 2);
            // Pressing UP while LEFT is down turns LEFT to 1, the same as a release not yet used,
            // and UP becomes a fresh 2.
            assertEquals(1, scene.keyLeft);
            assertEquals(2, scene.keyUp);
            // Only UP is released here; LEFT, at 1, is cleared by the next tick as shown above.
            scene.onRelease(Canvas.UP);
        }
    }

    @Test
    public void theLevelDrawsRoadGroundHudAndBike() throws Exception
    {
        clearRoad();
        // Pixels are read row by row, 176 to a row, so index y * 176 + x is the pixel at (x, y).
        int[] screen = Phone.screen();
        int sheet = 0x4060A0;
        assertEquals("road", 0x808080, screen[150 * 176 + 20]);
        assertEquals("ground", sheet, screen[200 * 176 + 20]);
        assertEquals("face", 0xE0A080, screen[10 * 176 + 10]);
        assertEquals("ammo", 0x00FF00, screen[10 * 176 + 35]);
        // the bike stands on its y, 132
        assertEquals("bike", sheet, screen[118 * 176 + 98]);
        // Below the bike's y the road shows again, so the bike is drawn above the point it stands
        // on.
        assertEquals("under the bike", 0x808080, screen[140 * 176 + 98]);
    }

    private static Fighter findFighter()
    {
        synchronized (scene)
        {
            for (int i = 0; i < scene.sprites.size(); i++)
            {
                if (scene.sprites.elementAt(i) instanceof Fighter)
                {
                    return (Fighter) scene.sprites.elementAt(i);
                }
            }
            return null;
        }
    }
}
