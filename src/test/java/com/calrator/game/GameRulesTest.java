/*
 * Checks the midlet's rules directly on one started instance that every test shares. It covers
 * where a new score goes in the high score table and which scores are cut off, which passes unlock
 * a mission and how the count is saved, and how briefing lines are wrapped into rows. Private
 * members are reached by reflection through Phone, so the tests read the same arrays that the game
 * writes.
 */
package com.calrator.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameRulesTest
{
    private static GameMidlet midlet;

    @BeforeClass
    public static void start() throws Exception
    {
        midlet = Phone.start();
    }

    @Test
    public void aHighScoreGoesBelowEqualScoresAndPushesTheTenthOut()
    {
        int[] scores = (int[]) Phone.get(midlet, "highScoreValues");
        // The default table ends at 1100, and a score has to beat that entry, not tie it.
        assertFalse(midlet.isHighScore(1100));
        assertTrue(midlet.isHighScore(1101));
        // 1500 ties the entry at index 5 and goes after it, at 6; the lower scores move down and
        // 1100 drops out.
        assertEquals(6, midlet.addHighScore(1500, (byte) 2));
        assertArrayEquals(new int[] {2000, 1900, 1800, 1700, 1600, 1500, 1500, 1400, 1300, 1200}, scores);
        assertEquals(2, ((byte[]) Phone.get(midlet, "highScoreAngels"))[6]);
        // A score above the top goes in at index 0 and pushes 1200 out. 1300 is then last, so a
        // tie with it no longer qualifies.
        assertEquals(0, midlet.addHighScore(2001, (byte) 0));
        assertEquals(1300, scores[9]);
        assertFalse(midlet.isHighScore(1300));
    }

    @Test
    public void onlyPassingTheHighestUnlockedMissionUnlocksTheNext() throws Exception
    {
        // Each pair is {selected level, passed}. The count rises only when the level passed equals
        // the count: from 0, {1,1} leaves it at 0, {0,1} raises it to 1, and {2,0} is a loss that
        // changes nothing.
        int[][] passes = {{1, 1}, {0, 1}, {0, 0}, {1, 1}, {0, 1}, {2, 0}, {2, 1}};
        int[] unlocked = new int[passes.length];
        for (int i = 0; i < passes.length; i++)
        {
            midlet.selectedLevel = (byte) passes[i][0];
            midlet.finishLevel(passes[i][1] == 1);
            unlocked[i] = (Byte) Phone.get(midlet, "unlockedLevels");
        }
        assertArrayEquals(new int[] {0, 1, 1, 2, 2, 2, 3}, unlocked);
        assertEquals(3, Phone.record("opt")[2]);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.back(() -> Phone.key(Phone.FIRE));
    }

    @Test
    public void briefingLinesWrapIntoAtMostThreeRowsThatFitTheScreen() throws Exception
    {
        Method load = GameMidlet.class.getDeclaredMethod("loadIntro", byte.class);
        Method wrap = GameMidlet.class.getDeclaredMethod("wrapIntroLine", byte.class);
        load.setAccessible(true);
        wrap.setAccessible(true);
        // The font the briefing is measured in; rows is the midlet's own array, which
        // wrapIntroLine fills.
        Font font = (Font) Phone.get(GameMidlet.class, null, "textFont");
        String[] rows = (String[]) Phone.get(midlet, "wrappedLines");
        StringBuilder words = new StringBuilder();
        // Sixty alternating words, far more than three rows hold.
        for (int i = 0; i < 60; i++)
        {
            words.append(i % 2 == 0 ? "word " : "another ");
        }
        for (byte mission = 0; mission <= 3; mission++)
        {
            // Missions 0 to 2 load their own scripts; pass 3 reloads script 2 and then replaces it
            // with the long line.
            load.invoke(midlet, (byte) Math.min(mission, 2));
            if (mission == 3)
            {
                // a line too long for three rows
                Phone.set(midlet, "introScript", new String[] {words.toString().trim()});
            }
            String[] script = (String[]) Phone.get(midlet, "introScript");
            for (byte line = 0; line < script.length; line++)
            {
                wrap.invoke(midlet, line);
                StringBuilder joined = new StringBuilder();
                for (String row : rows)
                {
                    if (row != null)
                    {
                        // Every row must fit in 171 pixels once trimmed.
                        assertTrue(row, font.stringWidth(row.trim()) <= 171);
                        joined.append(row.trim()).append(' ');
                    }
                }
                if (mission < 3)
                {
                    // Joining the rows with single spaces must give back the line unchanged, so no
                    // word is lost.
                    assertEquals(script[line], joined.toString().trim());
                } else
                {
                    // The long line fills all three rows and is cut short: the rows form a strict
                    // prefix of it.
                    assertTrue(rows[2] != null && script[line].startsWith(joined.toString().trim()));
                    assertTrue(joined.length() < script[line].length());
                }
            }
        }
    }
}
