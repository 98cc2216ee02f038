/*
 * Plays losing games on one started phone. Enemy hits are sent until the player's bike has no
 * ammo. Each test then follows what comes next: the bike riding off, the game over menu and its
 * three choices, or high score entry and its saved record. Every test starts a new game with
 * Phone.play and ends back at the main menu by moving down twice and selecting.
 */
package com.calrator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Actor;
import unnamed.GameScene;
import unnamed.Player;

public class LosingTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    /** Enemy hits take the ammo, one per hit, until none is left. */
    private static Player loseAllAmmo()
    {
        Player player = Actor.player;
        GameScene scene = GameScene.instance;
        Phone.waitFor("the last hit", () -> {
            synchronized (scene)
            {
                // A hit is sent only while the bike is on the ground, not flashing and still
                // armed, and a tick runs between polls so the flashing can end.
                if (!player.flashing && !player.airborne && player.ammo > 0)
                {
                    player.handleEvent((byte) 5);
                }
            }
            Phone.ticks(1);
            return player.ammo <= 0;
        });
        return player;
    }

    private static void gameOverMenu()
    {
        Phone.waitState("STATE_GAME_OVER");
        Phone.waitFor("the menu", () -> Phone.current() == GameMidlet.instance.gameCanvas);
    }

    @Test
    public void withoutAmmoTheBikeRidesOffAndTheGameIsOver() throws Exception
    {
        GameScene scene = Phone.play(0, 0);
        Player player = loseAllAmmo();
        // Phase 4 is the script that starts once the ammo runs out.
        assertEquals(4, player.phase);
        int x = player.x;
        Phone.waitFor("the ride off", () -> player.removed);
        // The bike rides off to the left, ending below the x it had when the script began.
        assertTrue(player.x < x);
        Phone.waitFor("the result", () -> (Byte) Phone.get(scene, "phase") == 2);
        gameOverMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // after a loss the box shows two rows: it has scrolled to the marked Main Menu
        assertEquals(0xAA0000, Phone.screen()[100 * 176 + 20]);
        Phone.back(() -> Phone.key(Phone.FIRE));
    }

    @Test
    public void theGameOverMenuGoesToTheNextLevelReplaysOrLeaves()
    {
        GameMidlet midlet = GameMidlet.instance;
        Phone.play(0, 0);
        loseAllAmmo();
        gameOverMenu();
        // FIRE on the first item moves on to the next mission's briefing even after a loss.
        Phone.key(Phone.FIRE);
        Phone.waitState("STATE_INTRO_SCREEN");
        assertEquals(1, midlet.selectedLevel);
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.playing().levelIndex);

        loseAllAmmo();
        gameOverMenu();
        Phone.key(Phone.DOWN);
        // The second item replays the same mission, with the bike armed again.
        Phone.key(Phone.FIRE);
        GameScene scene = Phone.playing();
        assertEquals(1, scene.levelIndex);
        assertTrue(Actor.player.ammo > 0);

        loseAllAmmo();
        gameOverMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.back(() -> Phone.key(Phone.FIRE));
    }

    @Test
    public void aNewHighScoreTakesItsRankAndIsKeptForTheNextStart() throws Exception
    {
        GameMidlet midlet = GameMidlet.instance;
        GameScene scene = Phone.play(1, 0);
        synchronized (scene)
        {
            // The 1550 added here beats the 1500 default entry.
            scene.addScore(1550, 88, 100);
        }
        loseAllAmmo();
        Phone.waitState("STATE_ENTER_HIGH_SCORE");
        // enemies shooting each other may have added to the score: it goes in at the first of
        // the default scores (2000 down to 1100) that it beats
        int score = scene.score;
        // For example, a score of 1550 gives floorDiv(450, 100) + 1 = 5: just after 1600, with the
        // old 1500 moved to index 6. A score above 2000 gives a negative quotient and rank 0.
        int rank = Math.floorDiv(2000 - score, 100) + 1;
        assertEquals(rank, midlet.rank);
        int[] scores = (int[]) Phone.get(midlet, "highScoreValues");
        assertEquals(score, scores[rank]);
        assertEquals(2000 - rank * 100, scores[rank + 1]);
        assertEquals(1, ((byte[]) Phone.get(midlet, "highScoreAngels"))[rank]);

        // Each saved entry is five bytes, a byte and then an int, so entry number rank starts at
        // byte 5 * rank.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Phone.record("ca_sc")));
        saved.skipBytes(5 * rank);
        assertEquals(1, saved.readByte());
        assertEquals(score, saved.readInt());

        Phone.key(Phone.SOFT);
        gameOverMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.back(() -> Phone.key(Phone.FIRE));
        // A fresh start reads the table back from the record store.
        Phone.start();
        assertEquals(score, ((int[]) Phone.get(GameMidlet.instance, "highScoreValues"))[rank]);
    }
}
