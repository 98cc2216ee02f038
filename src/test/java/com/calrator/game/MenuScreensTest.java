/*
 * Checks the screens reached from the main menu on one started phone: the Instructions and About
 * forms, the difficulty and sound menus along with what they save in the opt record, and the
 * scrolling high score table. Each check opens its screen with choose and returns to the main menu
 * through back. The difficulty check also restarts the phone to see that its choice is read back.
 */
package com.calrator.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameScene;
import unnamed.Menu;

public class MenuScreensTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    private static String formText(String title)
    {
        Phone.waitFor(title, () -> Phone.current() instanceof Form && title.equals(Phone.current().getTitle()));
        // A form's text is its first item, a StringItem.
        return ((StringItem) ((Form) Phone.current()).get(0)).getText();
    }

    private static Menu menu(String name)
    {
        return (Menu) Phone.get(GameMidlet.instance, name);
    }

    @Test
    public void instructionsAndAboutAreFormsThatDoneCloses()
    {
        Phone.choose(1);
        assertTrue(formText("Instructions").contains("1 - Up and left"));
        Phone.back(() -> Phone.command("doneCommand"));
        Phone.choose(5);
        assertTrue(formText("About").contains("Version 1.0.0 "));
        Phone.back(() -> Phone.command("doneCommand"));
    }

    @Test
    public void difficultyIsSavedAndReadBackOnTheNextStart() throws Exception
    {
        Phone.choose(2);
        Phone.waitState("STATE_DIFFICULTY_MENU");
        // The menu opens on the value currently in force, so a second visit shows the choice just
        // saved.
        assertEquals(0, menu("difficultyMenu").getSelected());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // Two DOWN presses and FIRE pick difficulty 2, which is stored in byte 1 of opt.
        Phone.back(() -> Phone.key(Phone.FIRE));
        assertEquals(2, GameScene.instance.difficulty);
        assertEquals(2, Phone.record("opt")[1]);

        Phone.choose(2);
        Phone.waitState("STATE_DIFFICULTY_MENU");
        assertEquals(2, menu("difficultyMenu").getSelected());
        Phone.back(() -> Phone.key(Phone.FIRE));

        // After the restart the difficulty must still be 2, read back from the opt record.
        Phone.start();
        assertEquals(2, GameScene.instance.difficulty);
    }

    @Test
    public void soundOffStopsTheTuneAndOnStartsItBothSaved() throws Exception
    {
        Phone.choose(3);
        Phone.waitState("STATE_SOUND_MENU");
        assertEquals(0, menu("soundMenu").getSelected());
        // Item 0 is on and item 1 off. Turning sound off stops the tune, leaving no current sound,
        // and stores 0 in byte 0 of opt.
        Phone.key(Phone.DOWN);
        Phone.back(() -> Phone.key(Phone.FIRE));
        assertFalse(GameMidlet.soundEnabled);
        assertNull(Phone.get(GameMidlet.class, null, "currentSound"));
        assertEquals(0, Phone.record("opt")[0]);

        Phone.choose(3);
        Phone.waitState("STATE_SOUND_MENU");
        assertEquals(1, menu("soundMenu").getSelected());
        Phone.key(Phone.UP);
        Phone.back(() -> Phone.key(Phone.FIRE));
        assertTrue(GameMidlet.soundEnabled);
        // Turning sound on again starts a tune at once.
        assertNotNull(Phone.get(GameMidlet.class, null, "currentSound"));
        assertEquals(1, Phone.record("opt")[0]);
    }

    @Test
    public void highScoresShowTheDefaultTableAndScrollWithinIt()
    {
        Phone.choose(4);
        Phone.waitState("STATE_HIGH_SCORES");
        assertArrayEquals(new int[] {2000, 1900, 1800, 1700, 1600, 1500, 1400, 1300, 1200, 1100},
            (int[]) Phone.get(GameMidlet.instance, "highScoreValues"));
        int[] offsets = new int[6];
        // Each key scrolls the table by one row: UP stops at offset 0, and DOWN stops at 3 with
        // ten entries.
        int[] keys = {Phone.UP, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP};
        for (int i = 0; i < keys.length; i++)
        {
            Phone.key(keys[i]);
            offsets[i] = (Byte) Phone.get(GameMidlet.instance, "highScoreOffset");
        }
        assertArrayEquals(new int[] {0, 1, 2, 3, 3, 2}, offsets);
        Phone.back(() -> Phone.key(Phone.SOFT));
    }
}
