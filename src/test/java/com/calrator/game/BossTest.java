/*
 * Plays all three missions in one run of the emulated phone. For each mission it forces the steps
 * forward until the boss sprite appears, then brings about the boss's ending, either by sending
 * events or by waiting it out. It then checks the level result, the unlocked count and the saved
 * options. The helpers share the static scene and lock it whenever they read or change sprites,
 * because the game loop runs on another thread. Each mission starts from the intro screen that the
 * previous levelPassed leaves.
 */
package com.calrator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Actor;
import unnamed.Bomb;
import unnamed.Boss;
import unnamed.Enemy;
import unnamed.GameScene;

public class BossTest
{
    private static GameScene scene;

    /** Runs the mission's steps without their waits, until its boss comes. */
    private static Boss bossAfterSteps(int type)
    {
        // Zeroing stepTimer on every poll skips the wait before the next step, but only while
        // waitingForBoss is false. The poll ends once a sprite of the boss type is found.
        Phone.waitFor("the boss", () -> {
            synchronized (scene)
            {
                if (!scene.waitingForBoss)
                {
                    scene.stepTimer = 0;
                }
                return scene.findSprite((byte) type) != null;
            }
        });
        // The boss arrives on the level's last step, so stepIndex must be the last index of this
        // difficulty's step list.
        assertEquals(GameScene.levels[scene.difficulty][scene.levelIndex].length - 1, scene.stepIndex);
        return (Boss) scene.findSprite((byte) type);
    }

    private static boolean spriteSeen(Class<?> kind, int enemyType)
    {
        synchronized (scene)
        {
            for (int i = 0; i < scene.sprites.size(); i++)
            {
                Object sprite = scene.sprites.elementAt(i);
                // A negative enemyType matches any sprite of the class; otherwise the sprite must
                // also be an Enemy whose kind matches.
                if (kind.isInstance(sprite) && (enemyType < 0 || ((Enemy) sprite).kind == enemyType))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /** Waits for "Level Passed", then for the menu after it, and opens the next mission. */
    private static void levelPassed(GameMidlet midlet, int unlocked) throws Exception
    {
        Phone.waitFor("the result", () -> (Byte) Phone.get(scene, "phase") == 2);
        // Scene phase 2 is the result screen, and ammo still above zero tells a pass from a loss.
        assertTrue("Level Passed", Actor.player.ammo > 0);
        Phone.waitFor("the menu", () -> Phone.inState("STATE_GAME_OVER") || Phone.inState("STATE_ENTER_HIGH_SCORE"));
        // A score that qualifies first goes through high score entry, which the soft key leaves.
        if (Phone.inState("STATE_ENTER_HIGH_SCORE"))
        {
            Phone.key(Phone.SOFT);
        }
        Phone.waitState("STATE_GAME_OVER");
        // Both unlockedLevels and byte 2 of the opt record must hold the count passed in.
        assertEquals(unlocked, ((Number) Phone.get(midlet, "unlockedLevels")).intValue());
        assertEquals(unlocked, Phone.record("opt")[2]);
        Phone.key(Phone.FIRE);
        Phone.waitState("STATE_INTRO_SCREEN");
        Phone.key(Phone.FIRE);
        Phone.playing();
    }

    @Test
    public void eachMissionsBossComesAfterItsStepsAndItsEndingPassesTheLevel() throws Exception
    {
        GameMidlet midlet = Phone.start();
        // The invulnerability code, so hits cannot end a mission while the test waits for its
        // boss.
        Phone.keys("2427543");
        scene = Phone.play(0, 0);

        // mission 1: the Uzi boss is shot down, jumps and leaves
        Boss uzi = bossAfterSteps(5);
        synchronized (scene)
        {
            // Both events are sent under the same lock, so the game thread cannot run between
            // them.
            uzi.handleEvent((byte) 2);
            uzi.handleEvent((byte) 2);
        }
        assertEquals(3, scene.eventType);
        Phone.waitFor("the boss's jump", () -> uzi.nextPhase == 3);
        Phone.waitFor("the boss to leave", () -> uzi.hidden);
        levelPassed(midlet, 1);

        // mission 2: the helicopter is outlasted, explodes, comes down and leaves
        assertEquals(1, scene.levelIndex);
        Boss helicopter = bossAfterSteps(6);
        Phone.waitFor("the explosions", () -> spriteSeen(Enemy.class, 5));
        assertEquals(2, scene.eventType);
        Phone.waitFor("the helicopter to leave", () -> helicopter.hidden);
        levelPassed(midlet, 2);

        // mission 3: enemy bikes wreck the truck, which drops bikes and bombs before both go
        assertEquals(2, scene.levelIndex);
        Boss truck = bossAfterSteps(7);
        // Event 5 is sent once per tick until the truck's health reads 0 percent.
        Phone.waitFor("the wreck", () -> {
            synchronized (scene)
            {
                truck.handleEvent((byte) 5);
            }
            Phone.ticks(1);
            return truck.getHealthPercent() == 0;
        });
        assertEquals(1, scene.eventType);
        Phone.waitFor("the bombs", () -> spriteSeen(Bomb.class, -1));
        // Both the truck and the player's bike must be hidden before the result comes.
        Phone.waitFor("the truck to go", () -> truck.hidden && Actor.player.hidden);
        levelPassed(midlet, 3);
    }
}
