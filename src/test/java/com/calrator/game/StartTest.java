/*
 * Times the start-up sequence. firstForm catches the loading Form before the splash canvas can
 * replace it. transitionTime is read as each splash appears, as the time it is due to end. The
 * test checks that the next state never comes before that time and that the first splash lasts two
 * to three seconds.
 */
package com.calrator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class StartTest
{
    @Test
    public void showsLoadingThenBothSplashScreensThenTheMainMenu() throws Exception
    {
        GameMidlet midlet = Phone.launch();
        Form loading = Phone.firstForm();
        assertTrue(((StringItem) loading.get(0)).getText().startsWith("Loading"));

        // each splash screen stays until the time set when it came, two seconds on
        Phone.waitState("STATE_PUBLISHER_LOGO");
        // Read right after the publisher logo appears, so this is the first splash's due time.
        long firstDue = (Long) Phone.get(midlet, "transitionTime");
        Phone.waitFor("the canvas", () -> Phone.current() == midlet.gameCanvas);
        Phone.waitState("STATE_DEVELOPER_LOGO");
        assertTrue(System.currentTimeMillis() >= firstDue);
        long secondDue = (Long) Phone.get(midlet, "transitionTime");
        // The second due time is set when the second splash comes, at or after firstDue, plus two
        // seconds, so the gap is at least 2000 ms; staying under 3000 shows the switch came less
        // than a second late.
        assertTrue("first splash " + (secondDue - firstDue), secondDue - firstDue >= 2000 && secondDue - firstDue < 3000);
        Phone.waitState("STATE_MAIN_MENU");
        assertTrue(System.currentTimeMillis() >= secondDue);

        assertSame(midlet.gameCanvas, Phone.current());
        // The main menu opens with its marked item labelled Play.
        assertEquals("Play", ((String[]) Phone.get(GameMidlet.class, null, "mainMenuItems"))[(Byte) Phone.get(midlet, "menuIndex")]);
    }
}
