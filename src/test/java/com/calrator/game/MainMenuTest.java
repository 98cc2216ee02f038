/*
 * Walks the main menu after a fresh start. LEFT and RIGHT move through seven items and wrap both
 * ways, and selecting each item opens its screen or form, which is then closed back to the menu.
 * The last choice, item 0, leaves on the game canvas in the Angel menu state.
 */
package com.calrator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class MainMenuTest
{
    @Test
    public void leftAndRightCycleTheSevenItemsAndSelectOpensEach() throws Exception
    {
        Phone.start();
        assertEquals(0, Phone.menuIndex());
        Phone.key(Phone.LEFT);
        // LEFT from 0 wraps round to the last index.
        assertEquals(6, Phone.menuIndex());
        Phone.key(Phone.RIGHT);
        assertEquals(0, Phone.menuIndex());
        for (int i = 1; i <= 7; i++)
        {
            Phone.key(Phone.RIGHT);
            // i % 7 brings the seventh RIGHT press back to 0.
            assertEquals(i % 7, Phone.menuIndex());
        }

        Phone.choose(1);
        Phone.waitFor("the instructions", () -> Phone.current() instanceof Form);
        Phone.back(() -> Phone.command("doneCommand"));
        Phone.choose(2);
        Phone.waitState("STATE_DIFFICULTY_MENU");
        Phone.back(() -> Phone.key(Phone.FIRE));
        Phone.choose(3);
        Phone.waitState("STATE_SOUND_MENU");
        Phone.back(() -> Phone.key(Phone.FIRE));
        Phone.choose(4);
        Phone.waitState("STATE_HIGH_SCORES");
        Phone.back(() -> Phone.key(Phone.SOFT));
        Phone.choose(5);
        Phone.waitFor("the about form", () -> Phone.current() instanceof Form);
        assertEquals("About", Phone.current().getTitle());
        Phone.back(() -> Phone.command("doneCommand"));
        Phone.choose(0);
        Phone.waitState("STATE_ENTER_ANGEL_MENU");
        // Unlike the forms, the Angel menu is drawn on the game canvas.
        assertTrue(Phone.current() == GameMidlet.instance.gameCanvas);
    }
}
