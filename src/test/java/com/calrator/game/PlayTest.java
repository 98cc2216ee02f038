/*
 * Plays through the choices before a level. Right and Left change the angel and wrap around. FIRE
 * on a locked mission does nothing. The briefing types out and can be skipped, and the level then
 * starts with the chosen angel's player.
 */
package com.calrator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Actor;
import unnamed.GameScene;

public class PlayTest
{
    @Test
    public void anAngelAndAnUnlockedMissionAreChosenAndTheBriefingLeadsIntoTheLevel() throws Exception
    {
        GameMidlet midlet = Phone.start();
        Phone.choose(0);
        Phone.waitState("STATE_ENTER_ANGEL_MENU");
        Phone.key(Phone.RIGHT);
        assertEquals(1, midlet.selectedAngel);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        // From angel 1, two Lefts reach angel 2, so the choice wraps from below 0 to the last
        // angel.
        assertEquals(2, midlet.selectedAngel);
        Phone.key(Phone.FIRE);
        Phone.waitState("STATE_LEVEL_MENU");

        // mission 2 is locked until mission 1 is passed
        Phone.key(Phone.RIGHT);
        assertEquals(1, midlet.selectedLevel);
        Phone.key(Phone.FIRE);
        // key() has waited until FIRE was handled, so an unchanged state shows the locked mission
        // refused it.
        assertTrue(Phone.inState("STATE_LEVEL_MENU"));
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.waitState("STATE_INTRO_SCREEN");

        // the briefing types itself out until a key skips it
        int[] shown = (int[]) Phone.get(midlet, "visibleChars");
        Phone.waitFor("the briefing", () -> shown[0] > 5);
        assertTrue(((String[]) Phone.get(midlet, "wrappedLines"))[0].startsWith("Good morning"));
        Phone.key(Phone.FIRE);
        GameScene scene = Phone.playing();
        assertEquals(0, scene.levelIndex);
        // Mira, angel 2, climbs faster
        assertEquals(11, Actor.player.verticalStep);
        assertTrue(scene.sprites.contains(Actor.player));
    }
}
