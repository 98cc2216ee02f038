/*
 * Types the two main menu codes on the keypad and checks what they do to the midlet: one sets the
 * invulnerability flag and its message, and the other sets the unlocked mission count.
 */
package com.calrator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatsTest
{
    private static int unlocked(GameMidlet midlet)
    {
        return (Byte) Phone.get(midlet, "unlockedLevels");
    }

    @Test
    public void codesOnTheMainMenuMakeTheAngelInvulnerableAndUnlockTheMissions() throws Exception
    {
        GameMidlet midlet = Phone.start();
        // a wrong digit starts the sequence over
        Phone.keys("24278543");
        assertFalse(midlet.invulnerable);
        Phone.keys("2427543");
        assertTrue(midlet.invulnerable);
        assertEquals("Invulnerable!", midlet.message);
        assertTrue(midlet.messageTimer > 0);

        // An extra 1 before the last digit breaks the code, so unlockedLevels stays at 0.
        Phone.keys("2675319");
        assertEquals(0, unlocked(midlet));
        Phone.keys("267539");
        // The code sets the count to 2, along with its own message.
        assertEquals(2, unlocked(midlet));
        assertEquals("Levels Unlocked", midlet.message);
    }
}
