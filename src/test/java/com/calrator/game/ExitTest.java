/*
 * Picks the last main menu item and checks that the emulator drops the MIDlet's context and that
 * no current sound is left.
 */
package com.calrator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        GameMidlet midlet = Phone.start();
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        Phone.key(Phone.LEFT);
        // LEFT from the first item wraps round to index 6.
        assertEquals(6, Phone.menuIndex());
        // the display stops with the MIDlet, so the key is not waited for
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor("the end", () -> MIDletBridge.getMIDletContext(midlet) == null);
        assertNull(Phone.get(GameMidlet.class, null, "currentSound"));
    }
}
