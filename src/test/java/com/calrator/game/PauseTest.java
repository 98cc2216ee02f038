/*
 * Checks that the soft key and a screen covering the canvas both pause the level, then works
 * through the pause menu: Resume, the sound submenu, the quit confirmation cancelled once and then
 * accepted. paused() holds the common check: the state is the pause menu, and stepTimer does not
 * move over four ticks.
 */
package com.calrator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.GameScene;
import unnamed.Menu;

public class PauseTest
{
    /**
     * stepTimer falls while the level runs, as the resume check shows, so an equal value four
     * ticks later means the game loop has stopped.
     */
    private static void paused(GameScene scene)
    {
        Phone.waitState("STATE_PAUSE_MENU");
        int timer = scene.stepTimer;
        Phone.ticks(4);
        assertEquals("the level stands still", timer, scene.stepTimer);
    }

    @Test
    public void thePauseKeyOrAHiddenScreenPauseAndThePauseMenuWorks() throws Exception
    {
        GameMidlet midlet = Phone.start();
        Phone.keys("2427543");
        GameScene scene = Phone.play(0, 0);
        Menu menu = (Menu) Phone.get(midlet, "pauseMenu");

        Phone.key(Phone.SOFT);
        paused(scene);
        // the menu box over the level, Resume marked
        assertEquals(0xAA0000, Phone.screen()[125 * 176 + 20]);
        Phone.key(Phone.FIRE);
        Phone.waitState("STATE_GAME");
        int timer = scene.stepTimer;
        // Resuming is proved by stepTimer dropping below its paused value, not by the state alone.
        Phone.waitFor("the level to go on", () -> scene.stepTimer < timer);

        // an incoming call covers the screen
        Phone.display().setCurrent(new Form("Call"));
        paused(scene);
        // Reopening the pause menu marks index 0, Resume, again.
        assertEquals(0, menu.getSelected());

        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState("STATE_PAUSE_SOUND_MENU");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        paused(scene);
        assertFalse(GameMidlet.soundEnabled);

        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState("STATE_QUIT_CONFIRM");
        // FIRE on the confirmation's default choice returns to the pause menu, which keeps item 2,
        // the one that opened the confirmation, marked.
        Phone.key(Phone.FIRE);
        paused(scene);
        assertEquals(2, menu.getSelected());
        Phone.key(Phone.FIRE);
        Phone.waitState("STATE_QUIT_CONFIRM");
        Phone.key(Phone.UP);
        // UP then FIRE accepts quitting; back() waits for the main menu and the canvas, and the
        // scene's sprites have been cleared.
        Phone.back(() -> Phone.key(Phone.FIRE));
        assertNull(scene.sprites);
    }
}
