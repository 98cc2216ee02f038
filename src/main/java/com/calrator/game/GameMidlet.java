/*
 * Runs the whole shell of a MIDlet game. One background thread loops over a byte state, ticking
 * the current screen and forcing repaints, while a full-screen canvas subclass paints and reads
 * keys according to that same state. Key presses and form commands reach commandAction, which
 * picks the next state and calls setState. setState does each state's work (loading or dropping
 * images, choosing a tune, swapping the soft key) before it stores the state and flags a repaint
 * for the loop. Play itself is handed to the GameScene in gameData. Options and a ten-entry score
 * table persist in record stores, tunes come from a packed resource, and each level's intro text
 * is word-wrapped and typed out one character per tick.
 */
package com.calrator.game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.Animation;
import unnamed.GameScene;
import unnamed.Menu;

/**
 * Serves at once as the MIDlet, the listener for form and canvas commands, the Runnable behind the
 * game thread and the listener for sound events. The constructor stores the object in the static
 * instance field.
 */
public class GameMidlet extends MIDlet implements CommandListener, Runnable, SoundListener
{
    private static int sessionSeconds = 2592000; //2592000 seconds == 30 days
    
    /**
     * Created once in initCommands. setSoftKeyCommand removes all six from the canvas and then
     * hands it at most one.
     */
    private static Command exitCommand, selectCommand, doneCommand,
            backCommand, cancelCommand, pauseCommand;
    /**
     * soundEnabled is persisted as the first byte of the options record. soundSuppressed is a
     * one-shot flag that playMusic clears the next time it runs.
     */
    public static boolean soundEnabled, soundSuppressed;
    
    /**
     * Current screen, one of the STATE_ constants. It is assigned only at the end of setState,
     * after that state's images, menus and tune are prepared.
     */
    private byte state;
    /**
     * Created once, in the first startApp call. Later startApp calls only restart the music.
     */
    private Thread gameThread;
    private Display display;
    /**
     * Stays null until the loading pass of run builds the anonymous canvas. Until then any method
     * that touches it cannot run.
     */
    public FullCanvas gameCanvas; //game and graphics are here
    /**
     * Created during loading before loadOptions, because loadOptions writes the saved difficulty
     * into it.
     */
    private GameScene gameData;
    /**
     * Set by setState and consumed at the top of the next run pass, so the repaint is done on the
     * game thread.
     */
    private boolean repaintPending;
    public static GameMidlet instance;
    
    private Image publisherLogo;
    private Image developerLogo;
    /**
     * Absolute time in milliseconds at which the current logo screen ends. It is the time setState
     * ran plus SPLASH_DISPLAY_TIME.
     */
    private long transitionTime;
    /**
     * Cycles 0, 1, 2 from the clock and pushes the menu arrows outward by that many pixels, so the
     * arrows bob.
     */
    private byte animFrame;
    /**
     * Set when the main menu is entered or its index changes, and cleared by the next menu pass of
     * run. While it is set, paint skips the item label for that frame.
     */
    private boolean animating;
    
    /**
     * Index into mainMenuItems, kept between 0 and 6 by keyPressed. commandAction maps it to a
     * screen in the same order.
     */
    private byte menuIndex;
    
    /**
     * Set true by the first digit sequence typed on the main menu. Nothing in this class clears
     * it.
     */
    public boolean invulnerable; //invulnerable cheat
    /**
     * Holds the digit values typed so far on the main menu. Its size of 7 matches the length of
     * both codes, and cheatIndex is the next free slot.
     */
    public int[] cheatBuffer; //current keypresses
    public int cheatIndex;
    
    /**
     * keyPressed compares the typed digits as a prefix of this array and of unlockCode after every
     * digit.
     */
    private static final byte[] invulnerableCode = //invulnerable cheat code
    {
        2, 4, 2, 7, 5, 4, 3, 
    };
    private static final byte[] unlockCode = //unlock cheat code
    {
        2, 6, 7, 5, 3, 9, 0, 
    };
    
    //message shown on the main menu by the cheat codes
    public String message;
    /**
     * Frames left to show message on the main menu. A cheat sets it to 30, and each menu pass of
     * run lowers it by one, stopping at 0.
     */
    public int messageTimer;
    
    /**
     * The title images are loaded lazily on entering the main menu. They are set to null before
     * the intro and before play so that the memory can be reclaimed.
     */
    private Image titleBg;
    private Image titleAngels;
    private Image titleTop;
    private Animation faceSprites;
    private Image[] angelImages;
    /**
     * Row of the score just added by finishLevel, or -1 when the table is only being viewed.
     * drawHighScores makes this row blink.
     */
    public byte rank;
    /**
     * Counts 0 to 10 and wraps while a score table is shown. A rank row is drawn only while the
     * count is below 5, which is 5 of every 11 passes.
     */
    public int animTick;
    /**
     * First table row on screen. Seven rows fit, so it is clamped to 0..3, which keeps the last
     * visible row at index 9 or lower.
     */
    private byte highScoreOffset;
    public byte selectedAngel; //used in select angel screen
    public byte selectedLevel; //used in select level screen
    /**
     * A level index can be chosen in the level menu when it is at most this value. It is persisted
     * as the third byte of the options record, and the level cheat sets it to 2.
     */
    private byte unlockedLevels; //record the highest level the player has passed
    public static final Font headingFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font bodyFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font titleFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font headerFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    
    //mission descriptions
    public static final String [][] levelDescriptions = 
        {{"Mission 1", "Road Cyclone", "", "Tip: Jump on the boss", "to finish him."},
         {"Mission 2", "Death From Above", "", "Tip: Outlast the", "helicopter's", "attacks."},
         {"Mission 3", "Truck Stop", "", "Tip: Damage the truck",
             "with enemy", "bikes."},
         {"", "To unlock this", "mission, pass the", " previous mission."}};
    /**
     * Indexed by gameData.difficulty, so the stored difficulty byte must stay within 0..2.
     */
    public static final String[] difficultyNames = {"Easy", "Normal", "Hard",};
    /**
     * Row index is selectedAngel. Element 0 of each row is the name that loadIntro and
     * angelPairNames put into the intro text, and the rest are profile lines.
     */
    public static final String[][] angelProfiles =
    {{"Hope", "Sexy, streetwise and", "always ready for fun,", "Hope is the toughest", "of the angels."},
     {"Sandra", "An astute young woman", "with a need for speed,", "Sandra is the fastest", "of the angels."},
     {"Mira", "A jack of all trades", "and master of several,", "Mira is the most agile", "of the angels."},};

    /**
     * The order must match the case numbers 0..6 in commandAction's main-menu branch and the wrap
     * bound of 7 in keyPressed.
     */
    private static final String[] mainMenuItems = {"Play", "Instructions", "Difficulty",
                                                   "Sound", "High Scores", "About", "Exit"};
    /**
     * Built once during loading and reused. setState resets the selection of each menu when its
     * screen is entered.
     */
    private Menu soundMenu, pauseMenu, difficultyMenu, quitMenu, gameOverMenu;
    
    /**
     * Parallel arrays of ten entries sorted by descending score. Entry i holds the angel index and
     * the score of rank i + 1.
     */
    private byte[] highScoreAngels;
    private int[] highScoreValues;
    /**
     * Indexed by the sound number given to playSound. Index 0 is the main-menu and intro tune, and
     * index 1 is the tune for the angel and level menus.
     */
    private static Sound[] sounds;
    private static Sound currentSound;
    /**
     * Id of the last tune started. stopMusic leaves it unchanged so that playMusic can restart the
     * same tune, and -1 means no tune has played yet.
     */
    private static byte currentSoundId = -1;
    /**
     * Seeded with the clock in the constructor. randomInt draws from it.
     */
    public static Random random = new Random();
    /**
     * Top y of each of the three wrapped intro lines. drawSubstring is given anchor 0, which MIDP
     * treats as top-left.
     */
    private static final int[] introLineY = {150, 170, 190};
    /**
     * Used both to measure widths in wrapIntroLine and to draw in paint. Both must use the same
     * font so that the wrapped lines fit.
     */
    private static final Font textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    private Image introImage;
    /**
     * Parallel to visibleChars: each wrapped piece of the current script line, and how many of its
     * characters are shown so far.
     */
    private String[] wrappedLines = new String[3];
    private int[] visibleChars = new int[3];
    private byte introLine;
    /**
     * Ticks to wait before the next character appears. wrapIntroLine resets it to 0 for each
     * script line.
     */
    private byte introDelay;
    /**
     * Ticks already waited after every piece of the current script line is fully shown. At 30 the
     * next line is requested.
     */
    private int pauseTicks;
    /**
     * Set by loadIntro and advanceIntroChar. run clears it after it moves introLine on and wraps
     * the new line.
     */
    private boolean needNextLine;
    /**
     * Set by a key, by a command, or by running past the last script line. On the next intro pass
     * run starts the level.
     */
    private boolean introFinished;
    private String[] introScript;
    /**
     * Which of the three wrapped pieces is being revealed. It passes 2 once the last piece is
     * finished.
     */
    private byte wrapLine;
    
    /**
     * The two logo states and the main menu must stay the consecutive values 1, 2 and 3, because
     * run moves on from a logo with setState(state + 1).
     */
    private static final byte
        STATE_UNKNOWN = 0, STATE_PUBLISHER_LOGO = 1, STATE_DEVELOPER_LOGO = 2, STATE_MAIN_MENU = 3,
        STATE_INSTRUCTIONS = 4, STATE_ABOUT = 5, STATE_SOUND_MENU = 6,
        STATE_PAUSE_SOUND_MENU = 7, STATE_HIGH_SCORES = 8, STATE_GAME = 9, STATE_DIFFICULTY_MENU = 10,
        STATE_LEVEL_MENU = 11, STATE_PAUSE_MENU = 12, STATE_QUIT_CONFIRM = 15,
        STATE_GAME_OVER = 16, STATE_INTRO_SCREEN = 17, STATE_ENTER_HIGH_SCORE = 18,
        STATE_ENTER_ANGEL_MENU = 19;
    
    /**
     * How long each logo screen stays up, in milliseconds.
     */
    private static final int SPLASH_DISPLAY_TIME = 2000;
    
    /**
     * Only prepares fields. The canvas, the scene, the menus and the stored data are created later
     * on the game thread, in the loading state of run.
     */
    public GameMidlet() 
    {
        instance = this;
        random.setSeed(System.currentTimeMillis());
        // Must be at least as long as the longest code, because keyPressed writes at cheatIndex
        // before it checks for a match.
        cheatBuffer = new int[7];
        display = Display.getDisplay(this);
        initCommands();
    }
    
    /**
     * Runs on the first start and again each time the MIDlet resumes after pauseApp. The null
     * check keeps a second loop thread from being started.
     */
    public void startApp() 
    {
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
        playMusic();
    }
    
    /**
     * Also called from the canvas's hideNotify during play. An active game is marked done and the
     * pause menu opens with Resume selected.
     */
    public void pauseApp() 
    {
        if (state == STATE_GAME)
        {
            if (!gameData.done)
            {
                gameData.markDone();
            }
            pauseMenu.setSelected(0);
            setState(STATE_PAUSE_MENU);
        }
        stopMusic();
    }
    
    /**
     * Only stops the current tune. Nothing is saved here, because options and scores are written
     * as soon as they change.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException 
    {
        stopMusic();
    }
    
    /**
     * All six commands share the same type and priority. Which one acts is decided by state in
     * commandAction, not by the command object.
     */
    private void initCommands()
    {
        exitCommand = new Command("Exit", Command.SCREEN, 1);
        selectCommand = new Command("Select", Command.SCREEN, 1);
        doneCommand = new Command("Done", Command.SCREEN, 1);
        backCommand = new Command("Back", Command.SCREEN, 1);
        cancelCommand = new Command("Cancel", Command.SCREEN, 1);
        pauseCommand = new Command("Pause", Command.SCREEN, 1);
    }
    
    /**
     * The canvas's addCommand override keeps only the last command in a field. The removals and
     * the single add therefore leave at most one soft-key command in play.
     */
    private void setSoftKeyCommand(Command softKey)
    {
        gameCanvas.removeCommand(exitCommand);
        gameCanvas.removeCommand(selectCommand);
        gameCanvas.removeCommand(doneCommand);
        gameCanvas.removeCommand(backCommand);
        gameCanvas.removeCommand(cancelCommand);
        gameCanvas.removeCommand(pauseCommand);
        if (softKey != null)
        {
            gameCanvas.addCommand(softKey);
        }
        // Returning from the instructions or about Form works through this line: making the canvas
        // current again triggers showNotify and so playMusic.
        if (display.getCurrent() != gameCanvas)
        {
            display.setCurrent(gameCanvas);
        }
    }
    
    /**
     * With forceStart false, the level is stored, the menu images are dropped and the intro
     * begins. With forceStart true, the intro is skipped and the stored selectedLevel starts at
     * once, which the game-over Replay choice uses.
     */
    private void selectLevel(byte level, boolean forceStart)
    {
        if (!forceStart)
        {
            selectedLevel = level;
            angelImages = null;
            // paint is synchronized on the canvas, so holding that lock keeps a frame from drawing
            // while the images are being cleared and the intro loaded.
            synchronized (gameCanvas)
            {
                titleAngels = null;
                titleTop = null;
                titleBg = null;
                faceSprites = null;
                // The script must be loaded before the state changes. Otherwise the first intro
                // pass of run would wrap lines from the previous script or from none.
                loadIntro(level);
                setState(STATE_INTRO_SCREEN);
            }
        }
        else
        {
            angelImages = null;
            faceSprites = null;
            titleBg = null;
            // The scene is started before the state becomes STATE_GAME, so the first tick and the
            // first paint see a level that has begun.
            gameData.startLevel(selectedLevel);
            setState(STATE_GAME);
        }
    }
    
    /**
     * Synchronized on the MIDlet, which is the same lock paint takes inside its body, so no frame
     * is painted halfway through a transition. The platform calls it for Form commands, and
     * keyPressed calls it directly with selectCommand. Either way the argument is ignored and the
     * action depends only on state and the menus' selections.
     */
    public synchronized void commandAction(Command command, Displayable displayable) 
    {
        switch (state)
        {
            case STATE_INTRO_SCREEN:
            {
                // Any command skips the rest of the intro. The next intro pass of run then starts
                // the level.
                introFinished = true;
                break;
            }
            
            case STATE_LEVEL_MENU:
            {
                // A locked level ignores the command, so the player stays on the level menu.
                if (selectedLevel <= unlockedLevels)
                {
                    selectLevel(selectedLevel, false);
                }
                break;
            }
            case STATE_DIFFICULTY_MENU:
            {
                // The record store is written only when the selection differs from the current
                // difficulty.
                if (gameData.difficulty != difficultyMenu.getSelected())
                {
                    gameData.difficulty = (byte)difficultyMenu.getSelected();
                    saveOptions();
                }
                setState(STATE_MAIN_MENU);
                break;
            }
            case STATE_SOUND_MENU:
            case STATE_PAUSE_SOUND_MENU:
            {
                // Menu index 0 is "On". The toggle and the save happen only when the choice
                // differs from the current setting.
                if ((soundMenu.getSelected() == 0) != soundEnabled)
                {
                    soundEnabled = !soundEnabled;
                    if (soundEnabled)
                    {
                        // Restarts the last tune id. If nothing has played yet the id is -1, and
                        // playSound returns at once.
                        playSound(currentSoundId);
                    }
                    else
                    {
                        stopMusic();
                    }
                    saveOptions();
                }
                // The same sound menu serves both the main menu and the pause menu. This check
                // returns to whichever one opened it.
                if (state == STATE_PAUSE_SOUND_MENU)
                {
                    setState(STATE_PAUSE_MENU);
                }
                else
                {
                    setState(STATE_MAIN_MENU);
                }
                break;
            }
            
            case STATE_PAUSE_MENU:
            {
                switch (pauseMenu.getSelected())
                {
                    case 0: //resume game
                    {
                        setState(STATE_GAME);
                        break;
                    }
                    
                    case 1: //sound menu
                    {
                        setState(STATE_PAUSE_SOUND_MENU);
                        break;
                    }
                    
                    case 2: //quit game
                    {
                        setState(STATE_QUIT_CONFIRM);
                        break;
                    }
                    
                }
                break;
            }
            
            case STATE_QUIT_CONFIRM:
            {
                switch (quitMenu.getSelected())
                {
                    case 0:
                    {
                        // Confirming the quit releases the scene before the main menu reloads its
                        // images.
                        gameData.release();
                        setState(STATE_MAIN_MENU);
                        break;
                    }
                    
                    case 1:
                    {
                        setState(STATE_PAUSE_MENU);
                        break;
                    }
                }
                break;
            }
            
            case STATE_MAIN_MENU:
            {
                // The case numbers follow the order of mainMenuItems.
                switch (menuIndex)
                {
                    case 0: //play
                    {
                        setState(STATE_ENTER_ANGEL_MENU);
                        break;
                    }
                    
                    case 1: //instructions
                    {
                        setState(STATE_INSTRUCTIONS);
                        break;
                    }
                    
                    case 2: //difficulty
                    {
                        setState(STATE_DIFFICULTY_MENU);
                        break;
                    }
                    
                    case 3: //sound
                    {
                        setState(STATE_SOUND_MENU);
                        break;
                    }

                    case 4: //high scores
                    {
                        setState(STATE_HIGH_SCORES);
                        break;
                    }

                    case 5: //about
                    {
                        setState(STATE_ABOUT);
                        break;
                    }

                    case 6: //exit
                    {
                        quitGame();
                        break;
                    }
                }
                break;
            }
            
            case STATE_INSTRUCTIONS:
            case STATE_ABOUT: //take the user back to the main menu
            {
                soundSuppressed = true; //skip the next music restart when the canvas is shown again
                setState(STATE_MAIN_MENU);
                break;
            }
                        
            case STATE_HIGH_SCORES:
            {
                setState(STATE_MAIN_MENU);
                break;
            }
            case STATE_GAME:
            {
                setState(STATE_PAUSE_MENU);
                break;
            }
            case STATE_ENTER_HIGH_SCORE:
            {
                setState(STATE_GAME_OVER);
                break;
            }
            case STATE_ENTER_ANGEL_MENU:
            {
                setState(STATE_LEVEL_MENU);
                break;
            }
            case STATE_GAME_OVER:
            {
                // The scene is released before every choice. Replay rebuilds it through
                // startLevel, and Next Level does so after the intro.
                gameData.release();
                switch (gameOverMenu.getSelected())
                {
                    case 0: //next level
                    {
                        // Wraps past the last level. From level 2 the result is (2 + 1) % 3 = 0,
                        // and that level's intro is shown next.
                        selectLevel((byte)((selectedLevel + 1) % 3), false);
                        break;
                    }
                    
                    case 1: //replay level
                    {
                        // Passing true replays the stored selectedLevel directly. The level
                        // argument is not read on that path.
                        selectLevel(selectedLevel, true);
                        break;
                    }
                    
                    case 2: //main menu
                    {
                        setState(STATE_MAIN_MENU);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Ends a level and moves to the score entry or to the game-over menu. A pass unlocks the next
     * level only when the level just passed is the highest unlocked one. With unlockedLevels at 1,
     * passing level 1 makes it 2 and saves it, while passing level 0 changes nothing.
     */
    public void finishLevel(boolean levelPassed)
    {
        if (levelPassed)
        {
            if (selectedLevel == unlockedLevels)
            {
                unlockedLevels++;
                saveOptions();
            }
            // The game-over menu is made 80 high after a pass. After a loss it is made 70 high and
            // its offset is set to 0.
            gameOverMenu.setHeight(80);
        }
        else
        {
            gameOverMenu.setHeight(70);
            gameOverMenu.setOffset(0);
        }

        //go to high scores screen, or game over screen; if a high score was recorded,
        //pass along the rank that was recorded
        if (isHighScore(gameData.score))
        {
            // The offset puts the new row on screen. Rank 1 gives offset 1, which puts it in the
            // top row. Rank 8 gives offset 3, which shows rows 3 to 9 with the new row among them.
            rank = addHighScore(gameData.score, selectedAngel);
            highScoreOffset = (byte)Math.min(3, rank);
            setState(STATE_ENTER_HIGH_SCORE);
        }
        else
        {
            setState(STATE_GAME_OVER);
        }
    }
        
    /**
     * Body of the single game thread. Each pass first does any repaint that setState requested,
     * then runs the current state's step: loading, logo timing, menu animation, a game tick, the
     * blinking score table or intro typing. Screens other than play then sleep 30 ms.
     */
    public void run()
    {
        // Starting in STATE_UNKNOWN makes the first pass build every resource. setState has no
        // branch for this value, so it only stores the state.
        setState(STATE_UNKNOWN);
        try
        {
            while (true)
            {
                if (repaintPending)
                {
                    repaintPending = false;
                    repaintNow();
                }
                switch (state)
                {
                    case STATE_UNKNOWN: //loading resources
                    {
                        // Shown while loading. The gauge is created non-interactive with a maximum
                        // of 10 and stays at 0.
                        Gauge gauge = new Gauge("", false, 10, 0);
                        Form form = new Form("");
                        form.addCommand(exitCommand);
                        form.setCommandListener(this);
                        form.append("Loading\nCharlie's Angels: Road Cyclone\n");
                        form.append(gauge);
                        display.setCurrent(form);

                        // All drawing and key input for every state except the two Form screens
                        // passes through this canvas. It reads and changes the MIDlet's fields
                        // directly.
                        gameCanvas = new FullCanvas()
                        {
                            public CommandListener commandListener;
                            public Command command;
                            
                            // Fires whenever the canvas becomes visible again, including on return
                            // from a Form. playMusic skips one restart if soundSuppressed is set.
                            public void showNotify()
                            {
                                playMusic();
                            }


                            // Stops the tune and pauses a running game whenever another
                            // displayable covers the canvas.
                            public void hideNotify()
                            {
                                stopMusic();
                                if (state == STATE_GAME)
                                {
                                    //pause the running game when the canvas is hidden
                                    GameMidlet.this.pauseApp();
                                }
                            }
                            
                            // Keeps the command in a field instead of passing it to the
                            // superclass. Soft-key presses reach commandAction through keyPressed,
                            // which handles codes -6 and -7.
                            public void addCommand(Command command)
                            {
                                this.command = command;
                            }
                            
                            // Only stores the listener. keyPressed calls commandAction directly
                            // and does not go through this field.
                            public void setCommandListener(CommandListener listener)
                            {
                                commandListener = listener;
                            }
                            
                            // Draws the shared title backdrop used behind the main, sound and
                            // difficulty menus. x = 88 centres on the 176-pixel width, and the
                            // angels image is placed so its bottom lands at y = 208.
                            private void drawLogos(Graphics g)
                            {
                                g.drawImage(titleBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(titleTop, 88, 3, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(titleAngels, 88,
                                        208 - titleAngels.getHeight(), Graphics.TOP | Graphics.HCENTER);
                            }
                            
                            // Draws seven rows starting at highScoreOffset. The reads go through
                            // local copies of the two score arrays.
                            private void drawHighScores(Graphics g)
                            {
                                int[] highScores = highScoreValues;
                                byte[] angels = highScoreAngels;
                                g.setFont(headingFont);
                                g.drawImage(titleBg, 0, 0, 0);
                                g.setColor(0xffffff);
                                g.drawString("High Scores", 88, 2,
                                        Graphics.TOP | Graphics.HCENTER);
                                for (int i = highScoreOffset; i < highScoreOffset + 7; i++)
                                {
                                    if (i < 10)
                                    {
                                        // Every row except rank is drawn on each frame. The rank
                                        // row is drawn only while animTick is 0..4, so it blinks.
                                        if (i != rank || animTick < 5)
                                        {
                                            // Rows are 25 pixels apart below the heading. With
                                            // offset 0, row 0 is at y = (0 + 1) * 25 + 8 = 33, and
                                            // the seventh row is at y = 183.
                                            int y = (i - highScoreOffset + 1) * 25 + 8;
                                            g.drawString((i + 1) + ":", 40, y, Graphics.TOP | Graphics.HCENTER);
                                            // Maps angel index to a face frame: angel 0 to frame
                                            // 3, angel 1 to frame 1 and angel 2 to frame 2.
                                            short[] faceFrames = {3, 1, 2,};
                                            faceSprites.drawFrame(g, faceFrames[angels[i]],
                                                            50, y - 4, false);
                                            g.drawString("" + highScores[i], 154,
                                                         y, Graphics.TOP | Graphics.RIGHT);
                                        }
                                    }
                                }
                            }
                            
                            // Holds the canvas lock and then the MIDlet lock. A command or a state
                            // change made under the MIDlet lock cannot run halfway through a
                            // frame.
                            public synchronized void paint(Graphics g)
                            {
                                synchronized (GameMidlet.this)
                                {
                                // Fixes the drawing area to the 176 by 208 screen that every
                                // hard-coded position assumes.
                                g.setClip(0, 0, 176, 208);
                                // Any exception while drawing, such as an image that has already
                                // been released, is swallowed. The frame is simply left where
                                // drawing stopped.
                                try
                                {
                                    switch (state)
                                    {
                                        case STATE_PUBLISHER_LOGO: case STATE_DEVELOPER_LOGO:
                                        {
                                            g.setColor(0xffffff);
                                            g.fillRect(0, 0, 176, 208);
                                            // The main-menu state sets both logos to null, so this
                                            // check keeps a late logo frame from drawing null
                                            // images.
                                            if (publisherLogo != null && developerLogo != null)
                                            {
                                                g.drawImage(state == STATE_PUBLISHER_LOGO ? publisherLogo : developerLogo,
                                                            88, 104,
                                                            Graphics.VCENTER | Graphics.HCENTER);
                                            }
                                            break;
                                        }

                                        case STATE_MAIN_MENU:
                                        {
                                            drawLogos(g);
                                            g.setColor(0xffffff);
                                            
                                            // On the frame right after a change of item the label
                                            // is left out, and only this rectangle, which lies
                                            // above the top edge of the screen, is drawn.
                                            if (animating)
                                            {
                                                g.fillRect(48, -62, 80, 3);
                                            }
                                            
                                            else
                                            {
                                                // The black copy drawn one pixel lower and to the
                                                // right, under the white copy, gives the label a
                                                // drop shadow.
                                                g.setColor(0);
                                                g.setFont(headerFont);
                                                g.drawString(mainMenuItems[menuIndex],
                                                             89, 189,
                                                             Graphics.TOP | Graphics.HCENTER);
                                                g.setColor(0xffffff);
                                                g.drawString(mainMenuItems[menuIndex],
                                                             88, 188,
                                                             Graphics.TOP | Graphics.HCENTER);
                                            }
                                            // Arrows sit at the screen edges at y = 192. They move
                                            // outward by animFrame pixels, so they bob between
                                            // offsets 0 and 2.
                                            drawArrow(g, 2 - animFrame, 192, false);
                                            drawArrow(g, 163 + animFrame, 192, true);
                                            if (messageTimer > 0)
                                            {
                                                // Drawn in white, because drawArrow has just set
                                                // that colour.
                                                g.drawString(message, 88,
                                                        104, Graphics.TOP | Graphics.HCENTER);
                                            }
                                            break;
                                        }

                                        case STATE_GAME:
                                        {
                                            gameData.paint(g);
                                            break;
                                        }
                                        
                                        case STATE_HIGH_SCORES: case STATE_ENTER_HIGH_SCORE:
                                        {
                                            drawHighScores(g);
                                            break;
                                        }
                                        
                                        case STATE_LEVEL_MENU:
                                        {
                                            g.drawImage(titleBg, 0, 0, 0);
                                            g.setFont(titleFont);
                                            // A level above unlockedLevels is locked. Its own
                                            // title is drawn grey and its text is replaced by row
                                            // 3 of levelDescriptions.
                                            boolean levelLocked = selectedLevel > unlockedLevels;
                                            g.setColor(0xffffff);
                                            g.drawString("Select Level", 88, 2,
                                                            Graphics.TOP | Graphics.HCENTER);

                                            g.setFont(bodyFont);
                                            byte levelDescription = selectedLevel;
                                            if (levelLocked)
                                            {
                                                // Row 3 starts with an empty string, so the locked
                                                // level's title, drawn separately at y = 50, fills
                                                // that first slot. The lines below follow at
                                                // 20-pixel steps.
                                                levelDescription = 3;
                                                g.setColor(0xcccccc);
                                                g.drawString(levelDescriptions[selectedLevel][0],
                                                             88, 50,
                                                             Graphics.TOP | Graphics.HCENTER);
                                            }
                                            for (int i = 0; i < levelDescriptions[levelDescription].length; i++)
                                            {
                                                g.drawString(
                                                        levelDescriptions[levelDescription][i],
                                                        88, 50 + i * 20,
                                                        Graphics.TOP | Graphics.HCENTER);
                                            }
                                            // 78 - animFrame - 60 works out to 18 - animFrame,
                                            // which moves the left arrow further left as the right
                                            // arrow at 148 + animFrame moves right.
                                            drawArrow(g, 78 - animFrame - 60, 50, false);
                                            drawArrow(g, 148 + animFrame, 50, true);
                                            break;
                                        }

                                        case STATE_ENTER_ANGEL_MENU:
                                        {
                                            g.drawImage(titleBg, 0, 0, 0);
                                            g.setColor(0xffffff);
                                            g.setFont(titleFont);
                                            g.drawString("Select an Angel", 88, 2,
                                                         Graphics.TOP | Graphics.HCENTER);

                                            // The portrait is bottom-aligned on the screen edge
                                            // under the profile text. The array order matches the
                                            // rows of angelProfiles.
                                            g.drawImage(angelImages[selectedAngel],
                                                88, 208,
                                                Graphics.BOTTOM | Graphics.HCENTER);

                                            g.setFont(bodyFont);
                                            int height = 32;
                                            // The name and profile lines are spaced 17 pixels
                                            // apart from y = 32, so five lines reach y = 100.
                                            for (int i = 0; i < angelProfiles[selectedAngel].length; i++)
                                            {
                                                g.drawString(angelProfiles[selectedAngel][i],
                                                             88, height + i * 17,
                                                             Graphics.TOP | Graphics.HCENTER);
                                            }
                                            drawArrow(g, 78 - animFrame - 60, 192, false);
                                            drawArrow(g, 148 + animFrame, 192, true);
                                            break;
                                        }
                                        
                                        case STATE_GAME_OVER:
                                        {
                                            // The game-over menu is drawn over the last frame of
                                            // the scene. The pause, quit and pause-sound menus are
                                            // drawn the same way.
                                            gameData.paint(g);
                                            gameOverMenu.draw(g);
                                            break;
                                        }
                                        
                                        case STATE_SOUND_MENU:
                                        {
                                            drawLogos(g);
                                            soundMenu.draw(g);
                                            break;
                                        }
                                        
                                        case STATE_PAUSE_SOUND_MENU:
                                        {
                                            gameData.paint(g);
                                            soundMenu.draw(g);
                                            break;
                                        }
                                        
                                        case STATE_PAUSE_MENU:
                                        {
                                            gameData.paint(g);
                                            pauseMenu.draw(g);
                                            break;
                                        }
                                        
                                        case STATE_QUIT_CONFIRM:
                                        {
                                            gameData.paint(g);
                                            quitMenu.draw(g);
                                            break;
                                        }
                                        
                                        case STATE_DIFFICULTY_MENU:
                                        {
                                            drawLogos(g);
                                            difficultyMenu.draw(g);
                                            break;
                                        }
                                        
                                        case STATE_INTRO_SCREEN:
                                        {
                                            g.setColor(0);
                                            g.fillRect(0, 0, 176, 208);
                                            if (introImage != null)
                                            {
                                                g.drawImage(introImage, 88, 30,
                                                            Graphics.TOP | Graphics.HCENTER);
                                            }
                                            g.setColor(0xffffff);
                                            g.setFont(textFont);
                                            for (int i = 0; i < 3; i++)
                                            {
                                                // Draws only the first visibleChars characters of
                                                // each wrapped piece at x = 5, which makes the text
                                                // appear to be typed.
                                                if (wrappedLines[i] != null && visibleChars[i] > 0)
                                                {
                                                    g.drawSubstring(wrappedLines[i], 0, visibleChars[i],
                                                                    5, introLineY[i], 0);
                                                }
                                            }
                                            break;
                                        }
                                            
                                    }
                                } catch (Exception e) {}
                                }
                            }
                            
                            // Lets keyPressed see digits, star, pound and codes -6 and -7 as their
                            // raw codes. The raw digit codes 48..57, star 42 and pound 35 cannot
                            // collide with the small game-action constants, which are 1 to 12.
                            public int getGameAction(int keyCode)
                            {
                                //digits, star, pound and keys -6/-7 are returned as key codes
                                switch (keyCode)
                                {
                                    case KEY_NUM0: case KEY_NUM1: case KEY_NUM2: case KEY_NUM3:
                                    case KEY_NUM4: case KEY_NUM5: case KEY_NUM6: case KEY_NUM7:
                                    case KEY_NUM8: case KEY_NUM9: case KEY_POUND: case KEY_STAR:
                                    case -6: case -7:
                                    {
                                        return keyCode;
                                    }
                                }
                                return super.getGameAction(keyCode);
                            }
                            
                            // Draws a 7-row triangle 10 pixels wide. Row widths for i = 0..6 are
                            // 1, 4, 7, 10, 7, 4 and 1, for example i = 5 gives 10 + (3 - 5) * 3 =
                            // 4. With right true, the rows grow rightward from left. With right
                            // false, they grow leftward from left + 10, so the point faces left.
                            private void drawArrow(Graphics g, int left, int top, boolean right)
                            {
                                g.setColor(0xffffff);
                                for (int i = 0; i < 7; i++)
                                {
                                    int offset = i * 3 + 1;
                                    if (i > 3)
                                    {
                                        offset = 10 + (3 - i) * 3;
                                    }
                                    if (right)
                                    {
                                        g.drawLine(left, top + i, left + offset, top + i);
                                    }
                                    else
                                    {
                                        g.drawLine(left + 10, top + i, left + 10 - offset, top + i);
                                    }
                                }
                            }

                            // Works in two steps. The first switch does the state-specific work
                            // and may pick a Menu. The second switch then handles the select keys
                            // in every state and moves the picked menu up or down.
                            public void keyPressed(int scanCode)
                            {
                                // A mapped game action, or the raw code for keys that
                                // getGameAction passes through. The cheat check below uses
                                // scanCode so that it sees the digits.
                                int keyCode = getGameAction(scanCode);

                                //any menu that needs up/ down/select controls
                                //should be here
                                Menu menu = null;

                                switch (state)
                                {
                                    case STATE_INTRO_SCREEN:
                                    {
                                        introFinished = true;
                                        break;
                                    }
                                    
                                    case STATE_LEVEL_MENU:
                                    {
                                        switch (keyCode)
                                        {
                                            case Canvas.UP: case Canvas.RIGHT:
                                            {
                                                // Steps forward through the three levels, wrapping
                                                // from 2 back to 0. Locked levels can still be
                                                // browsed.
                                                selectedLevel = (byte)((selectedLevel + 1) % 3);
                                                repaint();
                                                break;
                                            }
                                            
                                            case Canvas.LEFT: case Canvas.DOWN:
                                            {
                                                // Adding 2 modulo 3 steps back one level without a
                                                // negative remainder. From 0 the result is (0 + 2) %
                                                // 3 = 2.
                                                selectedLevel = (byte)((selectedLevel + 2) % 3);
                                                repaint();
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    
                                    case STATE_ENTER_ANGEL_MENU:
                                    {
                                        switch (keyCode)
                                        {
                                            case Canvas.UP: case Canvas.RIGHT:
                                            {
                                                selectedAngel = (byte)((selectedAngel + 1) % 3);
                                                repaint();
                                                break;
                                            }
                                            
                                            case Canvas.LEFT: case Canvas.DOWN:
                                            {
                                                selectedAngel = (byte)((selectedAngel + 2) % 3);
                                                repaint();
                                                break;
                                            }
                                        }
                                        break;
                                    }

                                    case STATE_GAME_OVER:
                                    {
                                        menu = gameOverMenu;
                                        break;
                                    }
                                    
                                    case STATE_SOUND_MENU: case STATE_PAUSE_SOUND_MENU:
                                    {
                                        menu = soundMenu;
                                        break;
                                    }
                                    
                                    case STATE_DIFFICULTY_MENU:
                                    {
                                        menu = difficultyMenu;
                                        break;
                                    }
                                    
                                    case STATE_PAUSE_MENU:
                                    {
                                        menu = pauseMenu;
                                        break;
                                    }
                                    
                                    case STATE_QUIT_CONFIRM:
                                    {
                                        menu = quitMenu;
                                        break;
                                    }
                                    
                                    case STATE_HIGH_SCORES: case STATE_ENTER_HIGH_SCORE:
                                    {
                                        switch (keyCode)
                                        {
                                            case UP:
                                            {
                                                // Clamped to 0..3 so that the seven rows drawn stay
                                                // within the ten entries.
                                                highScoreOffset--;
                                                if (highScoreOffset < 0)
                                                {
                                                    highScoreOffset = 0;
                                                }
                                                repaint();
                                                break;
                                            }
                                            
                                            case DOWN:
                                            {
                                                highScoreOffset++;
                                                if (highScoreOffset > 3)
                                                {
                                                    highScoreOffset = 3;
                                                }
                                                repaint();
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    
                                    case STATE_MAIN_MENU:
                                    {
                                        switch (keyCode)
                                        {
                                            case LEFT:
                                            {
                                                // menuIndex is a signed byte, so it can become -1
                                                // and then wraps to the last item, 6.
                                                menuIndex--;
                                                if (menuIndex < 0)
                                                {
                                                    menuIndex = 6;
                                                }
                                                animating = true;
                                                repaintNow();
                                                break;
                                            }
                                            
                                            case RIGHT:
                                            {
                                                menuIndex++;
                                                if (menuIndex >= 7)
                                                {
                                                    menuIndex = 0;
                                                }
                                                animating = true;
                                                repaintNow();
                                                break;
                                            }
                                        }
                                        // Digits are read from the raw scanCode. Any other key on
                                        // the main menu, including the arrows, resets the cheat
                                        // progress.
                                        if (scanCode <= KEY_NUM9 && scanCode >= KEY_NUM0)
                                        {
                                            cheatBuffer[cheatIndex] = scanCode - KEY_NUM0;
                                            cheatIndex++;
                                            
                                            boolean matchInvulnerable = true;
                                            boolean matchUnlock = true;
                                            
                                            // Checks that every digit typed so far still matches
                                            // the start of each code. The digit that breaks both
                                            // matches is dropped along with the rest.
                                            for (int i = 0; i < cheatIndex; i++)
                                            {
                                                if (cheatBuffer[i] != invulnerableCode[i])
                                                {
                                                    matchInvulnerable = false;
                                                }
                                                if (cheatBuffer[i] != unlockCode[i])
                                                {
                                                    matchUnlock = false;
                                                }
                                            }
                                            // When neither code still matches, typing starts over
                                            // from the first slot.
                                            if (!matchInvulnerable && !matchUnlock)
                                            {
                                                cheatIndex = 0;
                                            }
                                            else if (matchInvulnerable && cheatIndex == invulnerableCode.length)
                                            {
                                                invulnerable = true;
                                                message = "Invulnerable!";
                                                messageTimer = 30;
                                                cheatIndex = 0;
                                            }
                                            //the unlock code is complete after its first six digits
                                            if (matchUnlock && cheatIndex == 6)
                                            {
                                                unlockedLevels = 2;
                                                message = "Levels Unlocked";
                                                messageTimer = 30;
                                                cheatIndex = 0;
                                            }
                                            
                                        }
                                        else
                                        {
                                            cheatIndex = 0;
                                        }
                                        break;
                                    }
                                    
                                    case STATE_GAME:
                                    {
                                        // Passes the mapped key to the scene with a second
                                        // argument of 2. keyReleased reports the matching release.
                                        gameData.handleInput(getGameAction(scanCode),
                                                              (byte)2);
                                        break;
                                    }
                                }
                                // Runs for every state after the state-specific handling above.
                                switch (keyCode)
                                {
                                    case -6: case -7:
                                    {
                                        // Codes -6 and -7 select in any state. During play they
                                        // reach commandAction's STATE_GAME case and open the pause
                                        // menu.
                                        commandAction(selectCommand, this);
                                        break;
                                    }
                                    case FIRE:
                                    {
                                        // During play FIRE goes only to the scene. On every other
                                        // screen it confirms the current choice.
                                        if (state != STATE_GAME)
                                        {
                                            commandAction(selectCommand, this);
                                        }
                                        break;
                                    }
                                    
                                    default:
                                    {
                                        if (menu != null)
                                        {
                                            switch (keyCode)
                                            {
                                                case UP:
                                                {
                                                    menu.moveUp();
                                                    repaint();
                                                    break;
                                                }
                                                case DOWN:
                                                {
                                                    menu.moveDown();
                                                    repaint();
                                                    break;
                                                }
                                                case FIRE:
                                                {
                                                    commandAction(selectCommand, this);
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            
                            // Only play tracks releases. Menu screens ignore them.
                            public void keyReleased(int scanCode)
                            {
                                if (state == STATE_GAME)
                                {
                                    gameData.onRelease(getGameAction(scanCode));
                                }
                            }
                        };
                        // The scene must exist before loadOptions, which writes the saved
                        // difficulty into gameData.difficulty.
                        gameData = new GameScene();
                        loadOptions();
                        loadHighScores();
                        loadSounds();
                        // The override only stores the listener. Commands still reach
                        // commandAction because keyPressed calls it directly.
                        gameCanvas.setCommandListener(this);
                        
                        //load resources now
                        soundMenu = new Menu("Sound", new String[] {"On", "Off"},
                                             13,
                                             100, 150, 70, false);
                        // The Menu arguments are fixed here. Each menu's selection is reset by
                        // setState when its screen opens, not here.
                        difficultyMenu = new Menu("Difficulty", difficultyNames,
                                                   13,
                                                   100, 150, 80, false);
                        pauseMenu = new Menu("Pause", new String[] {"Resume", "Sound", "Quit"},
                                             13,
                                             100, 150, 80, false);
                        quitMenu = new Menu("Quit?", new String[] {"Yes", "No"},
                                             33,
                                             55, 110, 70, false);
                        gameOverMenu = new Menu("Game Over", new String[] {"Next Level", "Replay Level", "Main Menu"},
                                                13, 55, 150, 80, false);
                        
                        // The logos are held only for the splash screens. Entering the main menu
                        // sets both to null.
                        publisherLogo = Image.createImage("/spd_logo176x208.png");
                        developerLogo = Image.createImage("/cs_logo176x208.png");
                        
                        setState(STATE_PUBLISHER_LOGO);
                        break;
                    }
                    
                    case STATE_PUBLISHER_LOGO: case STATE_DEVELOPER_LOGO:
                    {
                        // Checked about every 30 ms. Each logo stays up until its deadline passes,
                        // so at least 2000 ms.
                        if (transitionTime < System.currentTimeMillis())
                        {
                            // The logo states are numbered consecutively. From the publisher logo
                            // (1) this goes to the developer logo (2), and from there to the main
                            // menu (3).
                            setState((byte)(state + 1));
                        }
                        break;
                    }
                    
                    case STATE_MAIN_MENU: case STATE_LEVEL_MENU: case STATE_ENTER_ANGEL_MENU:
                    {
                        // Changes every 100 ms and repeats every 300 ms, whatever the frame rate.
                        animFrame = (byte)((System.currentTimeMillis() / 100) % 3);
                        animating = false;
                        // With the 30 ms sleep at the end of each pass, a timer of 30 keeps the
                        // message up for at least about 0.9 s.
                        messageTimer--;
                        if (messageTimer < 0)
                        {
                            messageTimer = 0;
                        }
                        repaintNow();
                        break;
                    }
                    
                    case STATE_GAME:
                    {
                        // Play runs without the 30 ms sleep. Its pace is set by tick plus the
                        // blocking repaint.
                        gameData.tick();
                        repaintNow();
                        break;
                    }
                    
                    case STATE_GAME_OVER:
                    {
                        repaintNow();
                        break;
                    }
                    
                    case STATE_HIGH_SCORES: case STATE_ENTER_HIGH_SCORE:
                    {
                        // Wraps after 10, so the cycle is 11 passes long. drawHighScores uses the
                        // count for blinking.
                        animTick++;
                        if (animTick > 10)
                        {
                            animTick = 0;
                        }
                        repaintNow();
                        break;
                    }
                    
                    case STATE_INTRO_SCREEN:
                    {
                        // Moves to the next script line and wraps it. If that index is past the
                        // script, wrapIntroLine sets introFinished instead.
                        if (needNextLine)
                        {
                            introLine++;
                            wrapIntroLine(introLine);
                            needNextLine = false;
                        }
                        if (introDelay > 0)
                        {
                            introDelay--;
                        }
                        else
                        {
                            // Reveals one more character, moves to the next wrapped piece, or
                            // counts the pause after the last piece. When the script runs out, it
                            // ends the intro.
                            advanceIntroChar(introLine);
                        }
                        try
                        {
                            // This extra 10 ms sleep makes each intro pass about 40 ms along with
                            // the 30 ms sleep below, so one character appears about every 40 ms.
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e) {}
                        repaintNow();
                        
                        // The intro image is dropped before play starts. Here the state changes
                        // before startLevel, which is the reverse of the order in selectLevel's
                        // direct path.
                        if (introFinished)
                        {
                            introImage = null;
                            setState(STATE_GAME);
                            gameData.startLevel(selectedLevel);
                        }
                        break;
                    }
                }
                // Play is not slowed by this sleep. Every other screen waits 30 ms per pass.
                if (state != STATE_GAME)
                {
                    try
                    {
                        Thread.sleep(30);
                    }
                    catch (InterruptedException ex) {}
                }
            }
        } catch (Exception ex) {}
    }
    
    /**
     * serviceRepaints blocks until the pending paint has finished, so the caller's loop never runs
     * ahead of the screen.
     */
    private void repaintNow()
    {
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
    }
    
    /**
     * Does the entry work for newState, then stores it and sets the repaint flag. Nothing here
     * runs any exit work for the state being left. Each entry branch loads or drops what it needs
     * by itself.
     */
    public void setState(byte newState)
    {
        boolean requestRepaint = false;
        
        // Any exception from loading an image or from a menu is swallowed. The state still
        // changes, and paint's own catch copes with whatever image is left null.
        try
        {
            switch (newState)
            {
                case STATE_PUBLISHER_LOGO: case STATE_DEVELOPER_LOGO:
                {
                    requestRepaint = true;
                    // Sets the deadline that run checks before moving on from this logo.
                    transitionTime = System.currentTimeMillis() + SPLASH_DISPLAY_TIME;
                    if (display.getCurrent() != gameCanvas)
                    {
                        display.setCurrent(gameCanvas);
                    }
                    break;
                }
                
                case STATE_MAIN_MENU:
                {
                    // Tune 0 keeps playing without a restart if it is already current, for example
                    // when coming back from the intro.
                    playSound((byte)0);
                    publisherLogo = null;
                    developerLogo = null;
                    // Each title image is loaded only if it is null, so repeat visits from the
                    // sub-menus reuse the images already in memory.
                    if (titleBg == null)
                    {
                        titleBg = Image.createImage("/title_bg176x208.png");
                    }
                    if (titleTop == null)
                    {
                        titleTop = Image.createImage("/title_top176x208.png");
                    }
                    if (titleAngels == null)
                    {
                        titleAngels = Image.createImage("/title_angels176x208.png");
                    }
                    if (angelImages == null)
                    {
                        angelImages = new Image[] {Image.createImage("/dylan176x208.png"),
                                Image.createImage("/natalie176x208.png"), Image.createImage("/alex176x208.png")};
                    }
                    // Makes the first menu frame leave out the label until the next pass of run.
                    animating = true;
                    setSoftKeyCommand(selectCommand);
                    break;
                }
                
                case STATE_INSTRUCTIONS:
                {
                    // Instructions and About are plain Forms. Their Done command comes back to
                    // commandAction with this state, which returns to the main menu and makes the
                    // canvas current again.
                    Form form = new Form("Instructions");
                    form.append("Use the keypad to maneuver your angel's bike around the screen.\nRun into abandoned bikes to switch bikes and regain full health.\n1 - Up and left\n2 - Left\n3 - Left\n4 - Down and left\n5 - Down\n6 - Down\n7 - Down and right\n8 - Right\n9 - Right\n0 - Up and right\n\nTips:\n - Wobbling bikers are sometimes vulnerable to attacks.\n - Try to get enemies to shoot each other\n - For sound to work properly, you must turn keypad tones off in your profile.");
                    form.addCommand(doneCommand);
                    form.setCommandListener(this);
                    display.setCurrent(form);
                    break;
                }
                
                case STATE_ABOUT:
                {
                    Form form = new Form("About");
                    // Read from the application descriptor. A missing property shows as version
                    // "0".
                    String version = getAppProperty("MIDlet-Version");
                    if (version == null)
                    {
                        version = "0";
                    }
                    form.append("Charlie's Angels (c)2003 Redwood Film Group. All rights reserved.\n\nPublished by Northwind Media.\n\nDeveloped by Bluefield Games LLC.\n\nVersion "
                            + version + " Released Apr 15, 2003");
                    form.addCommand(doneCommand);
                    form.setCommandListener(this);
                    display.setCurrent(form);
                    break;
                }
                
                case STATE_HIGH_SCORES:
                {
                    // A rank of -1 equals no row index, so nothing blinks when the table is only
                    // being viewed, and the view starts at the top.
                    rank = -1;
                    highScoreOffset = 0;
                }
                //fall through
                case STATE_ENTER_HIGH_SCORE:
                {
                    // The scene is released and the heap collected before the table images load.
                    // For score entry, finishLevel has already copied the score into the table.
                    gameData.release();
                    System.gc();
                    // Unlike the other title images, this one is reloaded every time these screens
                    // are entered.
                    titleBg = Image.createImage("/title_bg176x208.png");
                    if (faceSprites == null)
                    {
                        faceSprites = new Animation("faces176x208");
                    }
                    setSoftKeyCommand(doneCommand);
                    break;
                }
                
                case STATE_PAUSE_MENU:
                {
                    requestRepaint = true;
                    setSoftKeyCommand(selectCommand);
                    break;
                }
                
                case STATE_GAME:
                {
                    // The menu images are dropped and memory collected before play, so the scene
                    // has the most room.
                    angelImages = null;
                    faceSprites = null;
                    titleBg = null;
                    System.gc();
                    setSoftKeyCommand(pauseCommand);
                    break;
                }
                
                case STATE_DIFFICULTY_MENU:
                {
                    // Opens with the current difficulty highlighted.
                    difficultyMenu.setSelected(gameData.difficulty);
                    requestRepaint = true;
                    break;
                }
                
                case STATE_QUIT_CONFIRM:
                {
                    // Opens with "No" (index 1) highlighted, so pressing select by accident does
                    // not end the game.
                    quitMenu.setSelected(1);
                    requestRepaint = true;
                    break;
                }
                
                case STATE_GAME_OVER:
                {
                    // Opens with Next Level highlighted.
                    gameOverMenu.setSelected(0);
                    requestRepaint = true;
                    setSoftKeyCommand(selectCommand);
                    break;
                }

                case STATE_INTRO_SCREEN:
                {
                    // Drops every title image before the intro. The intro only needs introImage
                    // and the script.
                    angelImages = null;
                    titleAngels = null;
                    titleTop = null;
                    titleBg = null;
                    faceSprites = null;
                    playSound((byte)0);
                    setSoftKeyCommand(doneCommand);
                    break;
                }
                
                case STATE_LEVEL_MENU: case STATE_ENTER_ANGEL_MENU:
                {
                    // Tune 1 is shared by the angel and level menus. Moving between those two
                    // menus does not restart it.
                    playSound((byte)1);
                    requestRepaint = true;
                    
                    break;
                }
                
                case STATE_SOUND_MENU: case STATE_PAUSE_SOUND_MENU:
                {
                    // Index 0 means On. This matches the check in commandAction.
                    soundMenu.setSelected(soundEnabled ? 0 : 1);
                    requestRepaint = true;
                    break;
                }
            }
        } catch (Exception e) {}
        // Assigned last, after all the entry work above has run.
        state = newState;
        // Replaces any earlier pending flag with this state's choice.
        repaintPending = requestRepaint;
    }
    
    /**
     * Defaults are set first. The store is opened without creating it, so a missing store throws,
     * the exception is caught and the defaults stay. The record holds three bytes: the sound flag,
     * the difficulty and unlockedLevels, in the same order that saveOptions writes them.
     */
    private void loadOptions()
    {
        soundEnabled = true;
        gameData.difficulty = 0;
        unlockedLevels = 0;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("opt", false);
            if (rs.getNumRecords() > 0)
            {
                // Reads record id 1, which is the first record added to the store.
                byte[] data = rs.getRecord(1);
                if (data != null)
                {
                    DataInputStream in =
                        new DataInputStream(new ByteArrayInputStream(data));
                    soundEnabled = in.readBoolean();
                    gameData.difficulty = in.readByte();
                    unlockedLevels = in.readByte();
                }
            }
            rs.closeRecordStore();
        } catch (Exception ex) {}
    }
    
    /**
     * Writes the same three-byte layout that loadOptions reads. Record 1 is replaced when it
     * exists and added otherwise. A failure is shown in an alert with no timeout.
     */
    private void saveOptions()
    {
        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeBoolean(soundEnabled);
            out.writeByte(gameData.difficulty);
            out.writeByte(unlockedLevels);
            
            byte[] data = bout.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("opt", true);
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, data, 0, data.length);
            }
            else
            {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception ex) {
            Alert alert = new Alert("Save Error", ex.toString(), null, null);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
        }
    }
    
    
    /**
     * Stops the tune through destroyApp and then tells the platform the MIDlet is finished.
     */
    public void quitGame()
    {
        try
        {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException ex) {}
    }
    
    /**
     * Fills the ten-entry table from record 1 of the score store, creating the store if needed. A
     * new, empty store gets made-up scores. Any read error leaves the rest of the entries at zero.
     */
    public void loadHighScores()
    {
        highScoreValues = new int[10];
        highScoreAngels = new byte[10];
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("ca_sc", true);
            DataInputStream scoreData = null;
            if (rs.getNumRecords() > 0)
            {
                scoreData =
                    new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            }
            for (int i = 0; i < 10; i++)
            {
                if (scoreData != null)
                {
                    highScoreAngels[i] = scoreData.readByte();
                    highScoreValues[i] = scoreData.readInt();
                }
                else //create some fake scores
                {
                    highScoreAngels[i] = (byte)(i % 3);
                    // Made-up scores fall by 100 per rank: rank 1 gets 1000 + 10 * 100 = 2000 and
                    // rank 10 gets 1100. Angels cycle 0, 1, 2.
                    highScoreValues[i] = 1000 + (10 - i) * 100;
                }
            }
        }
        catch (Exception ex) {}
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                } catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Writes all ten entries as an angel byte followed by a 4-byte int, 50 bytes in total. This is
     * the layout loadHighScores reads.
     */
    public void saveHighScores()
    {
        RecordStore rs = null;
        //create table if it doesn't exist
        try
        {
            rs = RecordStore.openRecordStore("ca_sc", true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream scoreData = new DataOutputStream(bout);
            for (int i = 0; i < 10; i++)
            {
                scoreData.writeByte(highScoreAngels[i]);
                scoreData.writeInt(highScoreValues[i]);
            }
            byte[] data = bout.toByteArray();
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, data, 0, data.length);
            }
            else
            {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception ex) {}
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                } catch (Exception ex) {}
            }
        }
    }
    
    /**
     * The score has to beat the tenth entry strictly. A score equal to the lowest score does not
     * enter the table.
     */
    public boolean isHighScore(int score)
    {
        return score > highScoreValues[9];
    }
    
    /**
     * Inserts the score before the first entry it beats and shifts the lower entries down by one,
     * so the old tenth entry is dropped. With scores 2000, 1900 and so on, a score of 1950 goes in
     * at index 1, 1900 moves to index 2 and 1100 is lost. A tie goes below the existing entry.
     */
    public byte addHighScore(int score, byte angel)
    {
        for (int i = 0; i < 10; i++)
        {
            if (score > highScoreValues[i])
            {
                for (int j = 9; j > i; j--)
                {
                    highScoreValues[j] = highScoreValues[j - 1];
                    highScoreAngels[j] = highScoreAngels[j - 1];
                }
                highScoreAngels[i] = angel;
                highScoreValues[i] = score;
                saveHighScores();
                return (byte)i;
            }
        }
        // Returned when the score beats no entry. finishLevel calls this only after isHighScore
        // has passed.
        return -1;
    }
    
    /**
     * Reads a resource laid out as a short count followed by that many entries. Each entry is a
     * short length and then that many bytes, and each is turned into a tone-format Sound with this
     * MIDlet as its listener. A read error stops loading, and any remaining slots stay null.
     */
    private void loadSounds()
    {
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(getClass().getResourceAsStream("/nok.bin"));
            int count = in.readShort();
            sounds = new Sound[count];
            for (int i = 0; i < count; i++)
            {
                byte[] buffer = new byte[in.readShort()];
                in.readFully(buffer);
                sounds[i] = new Sound(buffer, Sound.FORMAT_TONE);
                sounds[i].setSoundListener(this);
            }
        } catch (Exception ex) {}
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (Exception ex) { }
            }
        }
    }
    
    /**
     * The tune is stopped and forgotten, but currentSoundId is left unchanged for playMusic.
     */
    private static final void stopMusic()
    {
        if (currentSound != null)
        {
            currentSound.stop();
        }
        currentSound = null;
    }
    
    /**
     * Restarts the last tune after the canvas is shown or the app resumes. It does nothing once
     * when soundSuppressed is set.
     */
    private static final void playMusic()
    {
        if (soundSuppressed)
        {
            soundSuppressed = false; //do nothing this time
        }
        else
        {
            //short pause before restarting the last tune
            if (currentSoundId != -1)
            {
                try
                {
                    // Blocks whichever thread called it, for example the one running showNotify or
                    // startApp, for a second.
                    Thread.sleep(1000);
                } catch (Exception ex) { }
            }
            if (currentSound != null)
            {
                currentSound.stop();
                currentSound = null;
            }
            playSound(currentSoundId);
        }
    }
    
    /**
     * Switches the looping tune. It does nothing when sound is off or the id is -1, and it keeps a
     * tune that is already current running.
     */
    public static final void playSound(byte soundNumber)
    {
        if (!soundEnabled || soundNumber == -1)
        {
            return;
        }
        // An object comparison. soundStateChanged clears currentSound when a tune stops, so a tune
        // that has stopped by itself is started again.
        if (currentSound != null && currentSound == sounds[soundNumber])
        {
            //sound is already looping; allow it to continue
            return;
        }
        if (currentSound != null)
        {
            currentSound.stop();
            currentSound = null;
        }
        currentSound = sounds[soundNumber];
        // Plays with a loop count of 0. The id is recorded after the call.
        currentSound.play(0);
        currentSoundId = soundNumber;
    }
    
    /**
     * Forgets the current tune when that tune reports it has stopped, so that a later playSound
     * call with the same id starts it again.
     */
    public void soundStateChanged(Sound sound, int event)
    {
        if (event == Sound.SOUND_STOPPED && sound == currentSound)
        {
            currentSound = null;
        }
    }
    
    /**
     * Returns a value from 0 to maximum - 1. The remainder has an absolute value below maximum.
     * For example nextInt() = -7 with maximum 5 gives -2, and then 2.
     */
    public static int randomInt(int maximum)
    {
        return Math.abs(random.nextInt() % maximum);
    }
    
    /**
     * Fixed-point division with 10 fraction bits, where 1024 stands for 1.0. divFixed(3, 2) = (3
     * << 10) / 2 = 1536, which is 1.5. A zero divisor returns 0 instead of throwing.
     */
    public static long divFixed(long dividend, long divisor)
    {
        if (divisor == 0)
        {
            return 0;
        }
        return (dividend << 10) / divisor;
    }
    
    /**
     * Fixed-point product with 10 fraction bits. mulFixed(1536, 2048), which is 1.5 times 2.0,
     * equals 3145728 >> 10 = 3072, which is 3.0.
     */
    public static long mulFixed(long factor1, long factor2)
    {
        return (factor1 * factor2) >> 10;
    }
    
    /**
     * Loads the intro screen for the given level.
     * @param level the current level
     */
    private void loadIntro(byte level)
    {
        introLine = -1;
        introFinished = false;
        needNextLine = true;
        try
        {
            // If the image cannot be loaded, introImage keeps its previous value. paint draws it
            // only when it is not null.
            introImage = Image.createImage("/intro176x208.png");
        }
        catch (Exception ex) {}
        // The script text uses selectedAngel through angelProfiles and angelPairNames. The angel
        // menu comes before the level menu, so that choice is already made. Any level other than
        // 0..2 leaves the previous script in place.
        switch (level)
        {
            case 0:
            {
                introScript = new String[]
                {
                    "Good morning, Angels...",
                    "We've been hired to find a dangerous woman",
                    "named Diva Indigo.",
                    "Diva Indigo is recruiting an army of highly",
                    "mobile soldiers.",
                    "We need you, " + angelProfiles[selectedAngel][0] + ", to go undercover and find out her plans.",
                    angelPairNames() + " will be in position waiting to act.",
                    "Your leathers and your bike are waiting, good luck.",
                };
                break;
            }
            case 1:
            {
                introScript = new String[]
                {
                    "Good morning, Angels...",
                    "Good work capturing Davrem. Diva Indigo is still a threat.",
                    "Diva has been hired by a foreign power to",
                    "destroy a national landmark.",
                    "We need you, " + angelProfiles[selectedAngel][0] + " to learn Diva's plans.",
                    angelPairNames() + " have extracted",
                    "the location from Davrem.",
                    "Getting the plans back from Diva's camp",
                    "will be the tough part.",
                    "Your leathers and your bike are waiting, good luck.",
                };
                break;
            }
            case 2:
            {
                introScript = new String[]
                {
                    "We don't have much time. We know Ms. Indigo's plans.",
                    "Three trucks carrying explosives are on",
                    "their way to targets.",
                    angelPairNames() + " have already been sent to handle trucks.",
                    "We need you, " + angelProfiles[selectedAngel][0] + ", to stop the third truck.",
                    "Your leathers and your bike are waiting, good luck.",
                };
                break;
            }
        }
        // Only the character counts are reset here. wrapIntroLine clears the wrapped text when the
        // first line is wrapped.
        for (int i = 0; i < wrappedLines.length; i++)
        {
            visibleChars[i] = 0;
        }
    }
    
    /**
     * Word wraps the given line of the script into at most three lines,
     * each no wider than 171 pixels.
     * @param index the script line to wrap
     */
    private void wrapIntroLine(byte index)
    {
        // Running past the last script line ends the intro. This is the normal way an intro
        // finishes when no key is pressed.
        if (index >= introScript.length)
        {
            introFinished = true;
            return;
        }
        introDelay = 0;
        wrapLine = 0;
        pauseTicks = 0;
        
        // The added space ends the last word, so every word is followed by a space. That last
        // space also ends up in the final wrapped piece.
        String line = introScript[index] + ' ';
        int line1Start = 0;
        int wordStart = 0;
        int lineNo = 0;
        for (int i = 0; i < wrappedLines.length; i++)
        {
            wrappedLines[i] = null;
            visibleChars[i] = 0;
        }
        while (true)
        {
            // Extends the current piece one word at a time. wordStart is where the next word
            // begins, and line1Start is where the current piece begins.
            int space = line.indexOf(' ', wordStart);
            if (space == -1) //output remains after the last space
            {
                wrappedLines[lineNo++] = line.substring(line1Start, line.length());
                return;
            }
            // Checks whether the text up to this space fits in 171 pixels, which is the 176-pixel
            // screen less the 5-pixel left margin used in paint.
            if (textFont.substringWidth(line, line1Start, space - line1Start) <= 171)
            {
                wordStart = space + 1;
                continue;
            }
            //the text up to the previous space is the next line;
            //the following line starts at the word that did not fit
            wrappedLines[lineNo++] = line.substring(line1Start, wordStart - 1);
            line1Start = wordStart;
            // At most three pieces are produced. Text that would need a fourth line is never
            // shown.
            if (lineNo == wrappedLines.length)
            {
                break;
            }
        }
    }
    
    /**
     * Called once per intro pass. It shows one more character of the current piece, moves to the
     * next piece once one is complete, or counts the pause after the last piece. A 20-character
     * piece takes 20 passes to show and a 21st to move on. After the last piece, 30 passes of
     * pause plus one more request the next line.
     */
    private void advanceIntroChar(byte line)
    {
        if (line >= introScript.length)
        {
            introFinished = true;
            return;
        }
        if (wrapLine < 3 && wrappedLines[wrapLine] != null)
        {
            if (visibleChars[wrapLine] == wrappedLines[wrapLine].length())
            {
                wrapLine++;
            }
            else
            {
                visibleChars[wrapLine]++;
            }
        }
        else
        {
            if (pauseTicks < 30)
            {
                pauseTicks++;
            }
            else
            {
                needNextLine = true;
            }
        }
    }
    
    /**
     * Returns the names of the two angels other than selectedAngel, in index order. Choosing 0
     * gives 1 and 2, choosing 1 gives 0 and 2, and choosing 2 keeps the defaults, 0 and 1.
     */
    private String angelPairNames()
    {
        int name1 = 0; //hope & sandra
        int name2 = 1;
        switch (selectedAngel)
        {
            case 0: //sandra & mira
            {
                name1 = 1;
                name2 = 2;
                break;
            }
            
            case 1: //hope & mira
            {
                name1 = 0;
                name2 = 2;
                break;
            }
        }
        return angelProfiles[name1][0] + " and " + angelProfiles[name2][0];
    }

}
