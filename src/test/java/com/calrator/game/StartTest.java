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

        Phone.waitState("STATE_PUBLISHER_LOGO");
        long shown = System.currentTimeMillis();
        Phone.waitFor("the canvas", () -> Phone.current() == midlet.gameCanvas);
        Phone.waitState("STATE_DEVELOPER_LOGO");
        long firstSplash = System.currentTimeMillis() - shown;
        Phone.waitState("STATE_MAIN_MENU");
        long secondSplash = System.currentTimeMillis() - shown - firstSplash;
        assertTrue("first splash " + firstSplash, firstSplash >= 1900 && firstSplash < 3000);
        assertTrue("second splash " + secondSplash, secondSplash >= 1900 && secondSplash < 3000);

        assertSame(midlet.gameCanvas, Phone.current());
        assertEquals("Play", ((String[]) Phone.get(GameMidlet.class, null, "mainMenuItems"))[(Byte) Phone.get(midlet, "menuIndex")]);
    }
}
