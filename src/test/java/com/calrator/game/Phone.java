/*
 * Helpers that drive the game as a player would: launch and start boot the MIDlet headless; key,
 * keys and command send input through the emulator, and handled() blocks until the display's event
 * thread has run it; waitFor and waitState poll fields read by reflection, with a 30-second limit.
 * choose and play chain these from the main menu into a level, and playing waits until that level
 * is ready. Almost every helper reads GameMidlet.instance, so launch or start must come first.
 * screen and record show what the game drew and what it saved.
 */
package com.calrator.game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

import unnamed.Actor;
import unnamed.GameScene;

/**
 * Runs GameMidlet in MicroEmulator without a window, as a player would on the phone: keys go in
 * through the emulator, and the tests read what the player sees.
 */
final class Phone
{
    // the emulator's key codes
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

    static
    {
        try
        {
            // record stores are kept in files under a fresh home, so that a restart reads them back
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (Exception e)
        {
            // A failure here fails the loading of Phone, so every test that uses it errors.
            throw new RuntimeException(e);
        }
    }

    private Phone()
    {
    }

    /** Starts the MIDlet and returns it once it exists; the game thread goes on loading. */
    static GameMidlet launch() throws Exception
    {
        // The previous instance is kept so that, when an earlier test in the same JVM has already
        // launched, the wait ends only once the new MIDlet exists.
        GameMidlet before = GameMidlet.instance;
        // "--rms file" keeps record stores on disk under user.home, and --propertiesjad takes the
        // MIDlet attributes from the built manifest.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
            "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", GameMidlet.class.getName()});
        waitFor("the MIDlet", () -> GameMidlet.instance != before);
        return GameMidlet.instance;
    }

    /**
     * The first screen the MIDlet shows, when it is a Form. Called right after launch(): it keeps
     * a task on the display's event queue that, once the first screen is queued, puts a look at
     * the display right behind it, so that the next screen cannot replace it unseen.
     */
    static Form firstForm()
    {
        Display display = Display.getDisplay(GameMidlet.instance);
        EventDispatcher events = events();
        Displayable[] seen = new Displayable[1];
        Runnable[] watch = new Runnable[1];
        watch[0] = () -> {
            // The dispatcher's monitor is held while its head is read, so the queue cannot change
            // between the checks.
            synchronized (events)
            {
                // A screen is already current, so it is taken as the first one.
                if (display.getCurrent() != null)
                {
                    seen[0] = display.getCurrent();
                } else if (get(EventDispatcher.class, events, "head") instanceof EventDispatcher.ShowNotifyEvent)
                {
                    // A show event is next in the queue, so a read is queued right behind it; that
                    // read sees the screen the event made current before any later event can
                    // replace it.
                    events.put(() -> seen[0] = display.getCurrent());
                } else
                {
                    // Nothing shown or queued yet, so the task puts itself back and keeps polling
                    // on the event thread.
                    events.put(watch[0]);
                }
            }
        };
        events.put(watch[0]);
        waitFor("the first screen", () -> seen[0] != null);
        // Null when the first screen is not a Form, for example the canvas.
        return seen[0] instanceof Form ? (Form) seen[0] : null;
    }

    /** Starts the MIDlet and waits for the main menu. */
    static GameMidlet start() throws Exception
    {
        GameMidlet midlet = launch();
        waitState("STATE_MAIN_MENU");
        return midlet;
    }

    static int menuIndex()
    {
        // menuIndex is a byte field, and unboxing it gives the int that choose() compares.
        return (Byte) get(GameMidlet.instance, "menuIndex");
    }

    /** Does what leads back to the main menu, and waits until it shows. */
    static void back(Runnable action)
    {
        action.run();
        waitState("STATE_MAIN_MENU");
        // The state can change before the display switches, so back() also waits until the canvas
        // is the current screen.
        waitFor("the canvas", () -> current() == GameMidlet.instance.gameCanvas);
    }

    /** From the main menu: steps Right to the item and selects it. */
    static void choose(int item)
    {
        // Each key() waits until the key has been handled, so menuIndex is up to date at the next
        // check.
        while (menuIndex() != item)
        {
            key(RIGHT);
        }
        key(FIRE);
    }

    /**
     * From the main menu: picks the angel and the mission with the Right key, skips the briefing
     * and waits until the level is under way.
     */
    static GameScene play(int angel, int mission)
    {
        // FIRE selects whatever main-menu item is marked, which must be Play, as it is right after
        // start().
        key(FIRE);
        waitState("STATE_ENTER_ANGEL_MENU");
        // Steps Right until the angel matches; the mission choice below works the same way.
        while (GameMidlet.instance.selectedAngel != angel)
        {
            key(RIGHT);
        }
        key(FIRE);
        waitState("STATE_LEVEL_MENU");
        while (GameMidlet.instance.selectedLevel != mission)
        {
            key(RIGHT);
        }
        key(FIRE);
        waitState("STATE_INTRO_SCREEN");
        key(FIRE);
        return playing();
    }

    /** Waits until a level has started and its opening transition is over. */
    static GameScene playing()
    {
        waitState("STATE_GAME");
        // Entering STATE_GAME does not yet mean the scene is ready: this also waits for the sprite
        // list to hold the player and for inTransition to clear.
        waitFor("the level", () -> GameScene.instance.sprites != null && Actor.player != null
            && GameScene.instance.sprites.contains(Actor.player) && !GameScene.instance.inTransition);
        return GameScene.instance;
    }

    /** Waits for a number of the level's ticks. */
    static void ticks(int count)
    {
        // One tick is taken as 45 ms, so four ticks sleep 180 ms; no ticks are counted, and a
        // slower loop runs fewer in that time.
        sleep(45L * count);
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            // Fails the test with the awaited thing's name once 30 s have passed; otherwise the
            // condition is polled every 5 ms.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    static DisplayAccess display()
    {
        // The emulator's DisplayAccess for the MIDlet, through which keys and commands enter as
        // the device would send them.
        return MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
    }

    static Displayable current()
    {
        return display().getCurrent();
    }

    private static EventDispatcher events()
    {
        // Display keeps its dispatcher in a private field, so it is read by reflection.
        return (EventDispatcher) get(Display.class, Display.getDisplay(GameMidlet.instance), "eventDispatcher");
    }

    /** Waits until the display has handled the keys and commands sent so far. */
    static void handled() throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued behind every event sent so far, so it runs only after they have
        // all been handled.
        events().put(done::countDown);
        assertTrue("the display is stuck", done.await(30, TimeUnit.SECONDS));
    }

    /** Presses and releases a key, and waits until the game has taken it. */
    static void key(int code)
    {
        display().keyPressed(code);
        display().keyReleased(code);
        try
        {
            // Without this wait a test could read state before the game has seen the key.
            handled();
        } catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    static void keys(String digits)
    {
        for (char c : digits.toCharArray())
        {
            // Each char is sent as its code: for digits this is MIDP's key code, so '2' is 50,
            // Canvas.KEY_NUM2.
            key(c);
        }
    }

    /** Chooses a Form's command, as its soft key does. */
    static void command(String name)
    {
        // The Command is a static field of GameMidlet, hence the null target, and it is fired on
        // the current screen.
        display().commandAction((Command) get(GameMidlet.class, null, name), current());
    }

    static byte state()
    {
        return (Byte) get(GameMidlet.class, GameMidlet.instance, "state");
    }

    static boolean inState(String name)
    {
        // Compares with the static byte constant of that name; a name that does not exist throws
        // through get().
        return state() == (Byte) get(GameMidlet.class, null, name);
    }

    static void waitState(String name)
    {
        waitFor(name, () -> inState(name));
    }

    static Object get(Object target, String name)
    {
        // Uses the target's runtime class, and getDeclaredField finds only fields declared there,
        // so a field declared elsewhere needs the three-argument form with its class.
        return get(target.getClass(), target, name);
    }

    static Object get(Class<?> type, Object target, String name)
    {
        try
        {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value)
    {
        try
        {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Draws the game's screen as the phone would, and returns its pixels, 176 to a row. */
    static int[] screen() throws Exception
    {
        Image image = Image.createImage(176, 208);
        // paint is called directly on the test thread, so it draws the canvas as it is at that
        // moment.
        Method paint = GameMidlet.instance.gameCanvas.getClass().getMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(GameMidlet.instance.gameCanvas, image.getGraphics());
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        for (int i = 0; i < rgb.length; i++)
        {
            // Drops the alpha byte so tests can compare plain RGB: 0xFFAA0000 becomes 0xAA0000.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** The first record of a record store, or null when the store is missing or empty. */
    static byte[] record(String store) throws Exception
    {
        // listRecordStores gives null when no store exists, which the loop condition allows for.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++)
        {
            if (names[i].equals(store))
            {
                RecordStore rs = RecordStore.openRecordStore(store, false);
                try
                {
                    // Record IDs start at 1, so ID 1 is the first record added.
                    return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
                } finally
                {
                    // The store is closed even when the record is returned.
                    rs.closeRecordStore();
                }
            }
        }
        return null;
    }
}
