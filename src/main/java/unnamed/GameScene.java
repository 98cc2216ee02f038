/*
 * Runs one level of a side-scrolling game on a 176x208 screen. startLevel loads sprite sheets and
 * resets state. tick is then called over and over to advance a four-phase state machine (intro,
 * play, result, high score), and paint draws the current frame. During play, each tick scrolls the
 * parallax layers, updates every Actor in the shared sprites Vector, drops those flagged removed,
 * steps through the level table and spawns Fighter, Trap and Enemy sprites at random. Key events
 * reach handleInput and onRelease, which store public per-key state bytes. tick and paint both
 * lock this object, and tick sleeps while holding the lock, so painting waits for each tick to
 * finish.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor publishes itself through the static instance field, which the background and
 * floor drawing code read back.
 */
public class GameScene
{
	public GameScene()
	{
		instance = this;
	}

	public static GameScene instance;
	private byte phase; // 0: intro, 1: play, 2: result, 3: high score
	public boolean done;
	public byte difficulty;
	/**
	 * Countdown shared by phases 0, 2 and 3: the intro length, then the pause after the result
	 * text is centered. onRelease sets it to 0 to skip.
	 */
	private int timer;
	/**
	 * Horizontal centre of the result text; it starts at 226, off the right edge, and eases toward
	 * 88. highScoreX starts at -50, off the left edge.
	 */
	private int resultX;
	private int highScoreX;
	public int score;
	/**
	 * Pickup cooldown: it grows by 6 per play tick until it passes 30, after which a Trap may drop
	 * and it returns to 0.
	 */
	public int spawnTimer;
	/**
	 * Boss health percent shown in the HUD bar. bossHealthTrail lags behind it by 3 per painted
	 * frame to draw the red damage trail.
	 */
	private int bossHealth;
	private int bossHealthTrail;
	private int bonusCount;
	private int bonusTotal;

	public Vector sprites;

	// key flags for process, by key code or game action
	// state: 0-none, 1-released, 2-pressed, 3-held
	public byte keyNum1;
	public byte keyNum2;
	public byte keyNum3;
	public byte keyNum4;
	public byte keyNum6;
	public byte keyNum7;
	public byte keyNum8;
	public byte keyNum5;
	public byte keyNum0;
	public byte keyNum9;
	public byte keyUp;
	public byte keyDown;
	public byte keyLeft;
	public byte keyRight;
	/**
	 * Last key seen by handleInput during play, or -1000 after a release. It lets a press of a new
	 * key be noticed while the old key never reported its release.
	 */
	private int lastKey;

	// configurable level parameters
	public int spawnLimit;
	/**
	 * Set by applyStep from stepType. A Fighter spawns on a play tick only when
	 * randomInt(spawnRange) returns 1 and fewer than spawnLimit Fighters exist.
	 */
	public int spawnRange;
	public int spawnWeightA;
	public int spawnWeightB;
	public int spawnWeightC;
	/**
	 * tick compares its roll against cumulative bands. With step 3 (threshold 33, B 20, C 0): rand
	 * 1..32 gives type 3 (or 2 while Fighter.alert is set), 33..52 gives type 4, and the rest
	 * gives type 2.
	 */
	public int spawnThreshold;
	/**
	 * Odds denominator for a Trap drop once spawnTimer passes 30; 0 turns drops off. pickupChance
	 * is the percent of drops that get type 10 rather than 9.
	 */
	public int pickupInterval;
	public int pickupChance;

	public boolean paused;

	// each step: {stepType, stepTimer}; a zero timer spawns a boss
	public static final int levels[][][][] = {
		{ // (levels[difficulty])
			{ // (levels[difficulty][levelIndex])
				{1, 400}, // (levels[difficulty][levelIndex][stepIndex])
				{2, 200},
				{8, 1},
				{7, 0}
			},
			{
				{1, 200},
				{1, 200},
				{2, 200},
				{2, 200},
				{6, 0}
			},
			{
				{1, 200},
				{2, 200},
				{2, 200},
				{3, 200},
				{5, 0}
			}
		},
		{
			{
				{1, 400},
				{2, 800},
				{8, 1},
				{7, 0}
			},
			{
				{1, 400},
				{2, 400},
				{3, 400},
				{6, 0}
			},
			{
				{2, 400},
				{3, 200},
				{4, 200},
				{3, 200},
				{5, 0}
			}
		},
		{
			{
				{2, 400},
				{3, 800},
				{8, 1},
				{7, 0}
			},
			{
				{2, 400},
				{3, 400},
				{3, 400},
				{4, 200},
				{6, 0}
			},
			{
				{3, 400},
				{4, 200},
				{4, 200},
				{4, 200},
				{5, 0}
			}
		}

	};

	// level state
	public int levelIndex;
	/**
	 * Position in levels[difficulty][levelIndex]. stepType and stepTimer copy that entry's two
	 * values, and stepTimer falls by one per play tick.
	 */
	public int stepIndex;
	public int stepType;
	public int stepTimer;
	/**
	 * Set when a zero-timer step spawns its Boss. It stops steps from advancing until startEvent
	 * clears it.
	 */
	public boolean waitingForBoss;

	// sprite resources
	public Animation assetSheet;
	public Animation faceSheet;
	public Animation bossSheet;
	public Animation heliSheet;
	public Animation truckSheet;

	// level event
	public boolean inTransition;
	public byte eventType; // 0-none, 1..3 set by the boss step
	/**
	 * The smaller of eventSprite.nextPhase and Actor.player.stage, recomputed each play tick for
	 * event types 2 and 3. Its change from 0 to 1 triggers the event spawns.
	 */
	public int eventPhase;
	public Boss eventSprite;
	

	/**
	 * Static, so shared by all instances. startLevel clears it, and scrollBackground sets it when
	 * it spawns the type 10 Enemy, which limits that spawn to one per level.
	 */
	public static boolean bonusSpawned;

	// bg parallax
	private int pickupTimer;
	/**
	 * Holds the fixed 176x77 backdrop, painted once by buildBackground and drawn first in each
	 * frame.
	 */
	private Image backBuffer;
	/**
	 * Start x of the tiled floor. It moves 8 pixels per scroll and wraps by one tile width, so it
	 * stays within one tile left of 0.
	 */
	private int groundX;
	/**
	 * Screen x of the first visible tile of layer 0, whose frame is tileFrames[0][layer0Index].
	 * Layer 0 moves 2 pixels and layer 1 moves 3 pixels per scroll.
	 */
	private int layer0Offset;
	private int layer0Index;
	private int layer1Offset;
	private int layer1Index;

	/**
	 * Frame ids in assetSheet of the background tiles.
	 * Each layer cycles through its row.
	 */
	private final short tileFrames[][] = {
		{
			25, 34, 24, 20
		}, // layer 0
		{
			32, 41, 16
		} // layer 1
	};

	public void addSprite(Enemy sub)
	{
		sprites.addElement(sub);
	}

	/**
	 * assetSheet and faceSheet load only while null, so they carry over between levels; the boss
	 * sheet for levelIndex loads on every call. buildBackground draws from assetSheet, so it must
	 * run last.
	 */
	public void loadAssets(Gauge progressBar)
	{
		if(assetSheet == null)
			assetSheet = new Animation("assets176x208");
		if(faceSheet == null)
			faceSheet = new Animation("faces176x208");

		// boss sheet for this level
		switch(levelIndex)
		{
		case 0:
			bossSheet = new Animation("uziboss176x208");
			break;
		case 1:
			heliSheet = new Animation("heli176x208");
			break;
		case 2:
			truckSheet = new Animation("truck176x208");
			break;
		default:
			break;
		}

		buildBackground();
	}

	/**
	 * Must run before tick or paint do real work, since it creates sprites and the player. The
	 * Player is the first sprite and is placed at x 88, the screen centre.
	 */
	public synchronized void startLevel(byte levelIndex)
	{
		this.levelIndex = levelIndex;
		loadAssets(null);

		sprites = new Vector();
		this.phase = 0;
		// 30 here gives 31 intro ticks, because tick tests the timer before decrementing it.
		this.timer = 30;
		// phase 0 = transition
		inTransition = true;

		// init the player
		Actor.player = new Player();
		sprites.addElement(Actor.player);
		Actor.player.type = 1;
		Actor.player.x = 88;
		Actor.player.y = 132;
		Actor.player.init();

		// begin spawning
		stepIndex = 0;
		// difficulty picks the table and levelIndex picks the row within it. Both must be in
		// range 0..2.
		stepType = levels[difficulty][levelIndex][stepIndex][0];
		stepTimer = levels[difficulty][levelIndex][stepIndex][1];
		applyStep();

		// input
		clearFlags();
		score = 0;

		waitingForBoss = false;
		paused = false;
		bonusSpawned = false;
		// -1000 matches no key code, so the first press is not taken as a missed release.
		lastKey = -1000;

		bonusCount = 0;
		bonusTotal = 0;
		GameMidlet.playSound((byte)2);
	}

	/**
	 * Copies the spawn settings for stepType into the spawn fields. A type with no case, such as
	 * the boss types 5 to 7, keeps whatever the previous step set.
	 */
	public void applyStep()
	{
		// apply lvl config
		switch(stepType)
		{
		case 1: // relaxed
			spawnLimit = 2;
			spawnRange = 20;
			spawnWeightA = 90;
			spawnWeightB = 10;
			spawnWeightC = 0;
			spawnThreshold = 0;
			pickupInterval = 30;
			pickupChance = 20;
			break;
		case 2: // basic
			spawnLimit = 3;
			spawnRange = 20;
			spawnWeightA = 75;
			spawnWeightB = 25;
			spawnWeightC = 0;
			spawnThreshold = 0;
			pickupInterval = 30;
			pickupChance = 20;
			break;
		case 3: // advanced
			spawnLimit = 4;
			spawnRange = 20;
			spawnWeightA = 47;
			spawnWeightB = 20;
			spawnWeightC = 0;
			spawnThreshold = 33;
			pickupInterval = 30;
			pickupChance = 20;
			break;
		case 4: // hard
			spawnLimit = 5;
			spawnRange = 20;
			spawnWeightA = 25;
			spawnWeightB = 25;
			spawnWeightC = 25;
			spawnThreshold = 25;
			pickupInterval = 20;
			pickupChance = 20;
			break;
		// In the table this step has a one-tick timer and sits just before a boss. It allows one
		// Fighter and makes 90 percent of drops type 10.
		case 8:
			spawnLimit = 1;
			spawnRange = 30;
			spawnWeightA = 90;
			spawnWeightB = 10;
			spawnWeightC = 0;
			spawnThreshold = 0;
			pickupInterval = 20;
			pickupChance = 90;
			break;
		}
	}

	/**
	 * Drops the level's references and resets Fighter's static counters. paint then shows a black
	 * screen until startLevel runs again. The boss sheets are not cleared.
	 */
	public synchronized void release()
	{
		sprites = null;
		assetSheet = null;
		faceSheet = null;
		backBuffer = null;
		Fighter.alert = false;
		Fighter.instanceCount = 0;
	}

	public void markDone()
	{
		this.done = true;
	}

	// helper for smooth alignment
	private int easeToCenter(int x)
	{
		// Halves the distance to 88 on each call and snaps once within 2. From 226 the values are
		// 157, 122, 105, 96, 92, then 90 snaps to 88; from -50 they end 83, 85, then 86 snaps.
		int ex = (176/2);
		ex += x;
		ex = ex / 2;
		if(Math.abs(ex-88) < 3) ex = 88;
		return ex;
	}

	// assuming will be called from a strict rhythm
	public synchronized void tick()
	{
		// Each phase sleeps inside the call: 40 ms, or 30 ms during play on difficulty 2. This
		// paces the game.
		switch(phase)
		{
		case 0: // transition
			scrollBackground();

			// update everything but the player
			for(int ii = 0; ii < sprites.size(); ii++) {
				Actor sub = (Actor)sprites.elementAt(ii);
				if(sub != Actor.player)
					sub.update();
			}
			// After each deletion the scan restarts at 0, since removeElementAt shifts the later
			// elements left.
			for(int ii = 0; ii < sprites.size(); ii++) {
				Actor sub = (Actor)sprites.elementAt(ii);
				if(sub.removed) {
					sprites.removeElementAt(ii);
					ii = -1;
				}
			}

			try {Thread.sleep(40);}
			catch(Exception ex) {}

			if(timer-- <= 0) {
				inTransition = false;
				phase = 1;
			}
			break;
		case 1: // play
			// In event type 3 the scenery stops once eventPhase reaches 4.
			if(!inTransition || eventPhase < 4 || eventType != 3)
				scrollBackground();

			// Sprites flagged settled get settle() instead of update() and go back to state 0 when
			// ready. If at least one was settled but none still is after the pass, the level ends.
			boolean settled = false;
			int iii;
			Actor sprite;
			for(iii = 0; iii < sprites.size(); iii++) {
				sprite = (Actor)sprites.elementAt(iii);
				if(sprite.settled) {
					settled = true;
					sprite.settle();
					if(sprite.ready)
						sprite.setState((byte)0);
				} else {
					sprite.update();
				}
			}
			if(settled) {
				boolean done = true;
				for(iii = 0; iii < sprites.size(); iii++) {
					if(((Actor)sprites.elementAt(iii)).settled) {
						done = false;
						break;
					}
				}
				// onLevelComplete
				if(done) {
					// Enters the result phase with the text off both edges; timer gives 31 more
					// ticks after the text is centered. The sound depends on ammo, the same test
					// used for pass or fail.
					phase = 2; // done
					inTransition = true;
					timer = 30;
					this.resultX = 176+50;
					this.highScoreX = -50;
					if(Actor.player.ammo > 0)
						GameMidlet.playSound((byte)0);
					else
						GameMidlet.playSound((byte)5);
					return;
				}
			}

			// level events
			if(inTransition) {
				int prevEventPhase;
				switch(eventType) {
				case 2: // boss step 6
					prevEventPhase = eventPhase;
					// Progress is capped by both the boss and the player, so the event moves on
					// only when both reach the next phase.
					eventPhase = Math.min(eventSprite.nextPhase, Actor.player.stage);
					if(prevEventPhase == 0 && eventPhase == 1) {
						Enemy enemy = new Enemy((byte)4, 426, 132, 0, 0);
						sprites.addElement(enemy);
						Trap pickup = new Trap();
						pickup.type = 10;
						pickup.setup();
						pickup.x = 176;
						pickup.y = 132;
						sprites.addElement(pickup);

						enemy = new Enemy((byte)6, 386, 97, 0, 0);
						sprites.addElement(enemy);
						Enemy other;
						// Three type 6 Enemies carry variants 0 to 2, and the one equal to
						// selectedAngel is left out. For example, angel 1 gives variants 0 and 2.
						switch(GameMidlet.instance.selectedAngel) {
						case 0:
							enemy.variant = 1;
							other = new Enemy((byte)6, 386, 167, 0, 0);
							other.variant = 2;
							sprites.addElement(other);
							break;
						case 1:
							enemy.variant = 0;
							other = new Enemy((byte)6, 386, 167, 0, 0);
							other.variant = 2;
							sprites.addElement(other);
							break;
						case 2:
							enemy.variant = 0;
							other = new Enemy((byte)6, 386, 167, 0, 0);
							other.variant = 1;
							sprites.addElement(other);
							break;
						default:
							break;
						}
					}
					break;
				case 3: // boss step 7
					prevEventPhase = eventPhase;
					eventPhase = Math.min(eventSprite.nextPhase, Actor.player.stage);
					if(prevEventPhase == 0 && eventPhase == 1) {
						// spawn
						Trap pickup1 = new Trap();
						pickup1.type = 10;
						pickup1.setup();
						pickup1.x = 176+10;
						pickup1.y = 104;
						sprites.addElement(pickup1);

						Trap pickup2 = new Trap();
						pickup2.type = 10;
						pickup2.setup();
						pickup2.x = 176+10;
						pickup2.y = 152;
						sprites.addElement(pickup2);

						Trap pickup3 = new Trap();
						pickup3.type = 9;
						pickup3.setup();
						pickup3.x = 176+181;
						pickup3.y = 89;
						sprites.addElement(pickup3);
					}
					break;
				}
			}

			// drop dead sprites
			for(int ii = 0; ii < sprites.size(); ii++) {
				Actor sub = (Actor)sprites.elementAt(ii);
				if(sub.removed) {
					sprites.removeElementAt(ii);
					ii = -1;
				}
			}

			// advance to the next step
			stepTimer--;
			// A boss wait or a transition holds the step while stepTimer keeps falling. The step
			// changes on the first tick where both are clear.
			if(!inTransition && !waitingForBoss && stepTimer <= 0) {
				stepIndex++;

				// Sound 3 plays on reaching the middle entry; for a five-entry row that is (5-1)/2
				// = 2.
				if(stepIndex == (levels[difficulty][levelIndex].length-1)/2)
					GameMidlet.playSound((byte)3);

				// Past the row's last entry, play restarts at level 0, step 0.
				if(stepIndex >= levels[difficulty][levelIndex].length) {
					levelIndex = 0; // return in base lvl
					stepIndex = 0;
					stepType = levels[difficulty][levelIndex][stepIndex][0];
					stepTimer = levels[difficulty][levelIndex][stepIndex][1];
					applyStep();
				} else {
					stepType = levels[difficulty][levelIndex][stepIndex][0];
					stepTimer = levels[difficulty][levelIndex][stepIndex][1];
					applyStep();
					// A zero timer marks a boss step, and the Boss type is 5 plus levelIndex.
					// Level 0 ends on step 7 with Boss 5, and level 1 on step 6 with Boss 6,
					// matching the types startEvent looks up.
					if(stepTimer == 0) { // timerless = boss
						GameMidlet.playSound((byte)4);
						waitingForBoss = true;
						bossHealth = 100;
						bossHealthTrail = 100;
						Boss boss = new Boss();
						boss.configure((byte)(5+levelIndex), (byte)2, difficulty);
						sprites.addElement(boss);
					}
				}
			}

			// slow spawn
			if(Fighter.instanceCount < spawnLimit && !inTransition) {
				int rand;
				if(GameMidlet.randomInt(spawnRange) == 1)
				{
					byte type = 0;
					rand = GameMidlet.randomInt(100) + 1;
					if(rand < spawnThreshold) {
						if(!Fighter.alert) type = 3;
						else type = 2;
					} else if(rand < spawnThreshold + spawnWeightB) {
						type = 4;
					} else if(rand < spawnThreshold + spawnWeightB + spawnWeightC) {
						type = 8;
					} else {
						type = 2;
					}

					if(type != 0)
					{
						Fighter sub = new Fighter();
						sub.type = type;
						sub.initialize();
						sprites.addElement(sub);
					}
				}
			}

			// Until spawnTimer passes 30, no Trap can drop. Each drop resets it to 0, so drops are
			// at least six ticks apart.
			if(spawnTimer > 30)
			{
				// drop chance
				if(!inTransition && pickupInterval != 0 && GameMidlet.randomInt(pickupInterval) == 1)
				{
					Trap sub = new Trap();
					if(GameMidlet.randomInt(100) < pickupChance)
						sub.type = 10;
					else
						sub.type = 9;
					sub.setup();
					sprites.addElement(sub);
					spawnTimer = 0;
				}
			}
			else
			{
				spawnTimer += 6;
			}

			// sleep runs while the method holds this object's monitor, so the synchronized paint
			// waits out the delay. Difficulty 2 (Hard) ticks faster.
			try
			{
				if(this.difficulty < 2){
					Thread.sleep(40);
				}
				else {
					Thread.sleep(30);
				}
			}
			catch(InterruptedException ex) {}
			break;
		case 2: // done
			try {Thread.sleep(40);}
			catch(Exception ex) {}
			// animate level complete
			resultX = easeToCenter(resultX);
			// Once the text is centered, a high score moves on to phase 3; otherwise timer counts
			// down to finishLevel.
			if(resultX == 88) {
				// check
				if(GameMidlet.instance.isHighScore(score)) {
					phase = 3;
				} else {
					if(timer-- <= 0)
						GameMidlet.instance.finishLevel(Actor.player.ammo > 0);
				}
			}
			break;
		case 3: // high score
			try {Thread.sleep(40);}
			catch(Exception ex2) {}
			this.highScoreX = easeToCenter(highScoreX);
			if(highScoreX == 88) {
				if(timer-- <= 0)
					GameMidlet.instance.finishLevel(Actor.player.ammo > 0);
			}
			break;
		}
	}

	/**
	 * Does nothing when the player has no ammo. Steps 6 and 7 need an active Boss of type 6 or 5
	 * in sprites, since its nextPhase is reset through the lookup. Every sprite then gets
	 * setState(eventType), which is 0 for other step types.
	 */
	public void startEvent()
	{
		if(Actor.player.ammo <= 0)
			return;
		waitingForBoss = false;
		eventType = 0;
		switch(stepType)
		{
		case 5:
			inTransition = true;
			eventType = 1;
			break;
		case 6:
			inTransition = true;
			eventType = 2;
			eventSprite = (Boss)findSprite((byte)6);
			eventSprite.nextPhase = 0;
			Actor.player.stage = 0;
			break;
		case 7:
			inTransition = true;
			eventType = 3;
			eventSprite = (Boss)findSprite((byte)5);
			eventSprite.nextPhase = 0;
			Actor.player.stage = 0;
			break;
		}

		for(int ii = 0; ii < sprites.size(); ii++) {
			((Actor)sprites.elementAt(ii)).setState(eventType);
		}

		eventPhase = 0;
	}

	/**
	 * Adds to the total and spawns a type 12 Enemy at x, y that carries the points value.
	 */
	public void addScore(int score, int x, int y)
	{
		this.score += score;
		addSprite(new Enemy((byte)12, x, y, score, 0));
	}

	/**
	 * Returns the first active sprite of that type in list order, or null. Inactive sprites are
	 * skipped.
	 */
	public Actor findSprite(byte type) {
		for(int ii = 0; ii < sprites.size(); ii++) {
			Actor sub = (Actor)sprites.elementAt(ii);
			if(sub.active && sub.type == type)
				return sub;
		}
		return null;
	}

	/**
	 * Draw order: gray play area, scenery, sprites sorted by Actor.sortedCopy, the floor at y 183,
	 * the HUD, then transition bars and text on top.
	 */
	public synchronized void paint(Graphics da)
	{
		if(assetSheet == null || sprites == null) {
			// nothing loaded yet
			da.setColor(0x000000);
			da.fillRect(0, 0, 176, 208);
			return;
		}

		// draw level bg
		da.setClip(0, 0, 176, 208);

		da.setColor(0x808080);
		da.fillRect(0, 77, 176, 110);

		drawBackground(da);

		// sorted copy for rendering
		Vector copy = Actor.sortedCopy(sprites);
		for(int ii = 0; ii < copy.size(); ii++)
		{
			Actor sub = (Actor)copy.elementAt(ii);
			// On the result screen the player is hidden; on a pass, types 5 and 7 are hidden too.
			if(phase == 2) {
				if(Actor.player.ammo <= 0) {
					if(sub.type != 1)
						sub.render(da);
				} else if(sub.type != 1 && sub.type != 5 && sub.type != 7) {
					sub.render(da);
				}
			} else {
				sub.render(da);
			}
		}

		// ground (floor)
		for(int fx = this.groundX; fx < 176; fx += instance.assetSheet.getFrameWidth((short)8))
			instance.assetSheet.drawFrame(da, (short)8, fx, 183, false);

		// hud (face, bossBar, ammoBar, score)
		drawHud(da);

		// The black bars cover the top 29 rows and the bottom from y 179. The intro prints the
		// level's two description lines just above the bottom bar and returns.
		if(inTransition) {
			da.setColor(0x000000);
			da.fillRect(0, 0, 176, 29);
			da.fillRect(0, 179, 176, 41);
			String str;
			String subStr;
			switch(phase) {
			case 0: {
				int y = 179-GameMidlet.bodyFont.getHeight();
				da.setFont(GameMidlet.bodyFont);
				drawOutlinedText(da, GameMidlet.levelDescriptions[levelIndex][0], 2, y-GameMidlet.bodyFont.getHeight(), 0);
				drawOutlinedText(da, GameMidlet.levelDescriptions[levelIndex][1], 2, y, 0);
				return; }
			case 2: // level complete
				break;
			// After its two lines, phase 3 leaves the switch and, like phase 2, draws the pass or
			// fail title at resultX.
			case 3: { // highscore
				da.setFont(GameMidlet.titleFont);
				drawOutlinedText(da, "You got a", highScoreX, 96+2*GameMidlet.titleFont.getHeight(), Graphics.HCENTER|Graphics.TOP);
				drawOutlinedText(da, "High Score", highScoreX, 98+3*GameMidlet.titleFont.getHeight(), Graphics.HCENTER|Graphics.TOP);
				} break;
			default:
				return;
			}
			da.setFont(GameMidlet.titleFont);
			if(Actor.player.ammo > 0) {
				str = "Level Passed";
				subStr = "";
			} else {
				str = "Game Over";
				subStr = "";
			}
			drawOutlinedText(da, str, resultX, 94, Graphics.HCENTER|Graphics.TOP);
			drawOutlinedText(da, subStr, resultX, 94+GameMidlet.titleFont.getHeight(), Graphics.HCENTER|Graphics.TOP);
		}
	}

	/**
	 * Draws a black copy one pixel down and right, then white text over it, as a drop shadow.
	 */
	private void drawOutlinedText(Graphics g, String text, int x, int y, int alignment) {
		g.setColor(0x000000);
		g.drawString(text, x+1, y+1, alignment);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, alignment);
	}

	/**
	 * The face frame is 3 for angel 0 and equals the angel number for 1 and 2.
	 */
	private void drawHud(Graphics da)
	{
		// face
		if(!inTransition)
		{
			switch(GameMidlet.instance.selectedAngel)
			{
			case 0:
				faceSheet.drawFrame(da, (short)3, 5, 5, false);
				break;
			
			case 1:
			case 2:
				faceSheet.drawFrame(da, (short)GameMidlet.instance.selectedAngel, 5, 5, false);
				break;
			}
		}
		// bar
		Boss boss = (Boss)findSprite((byte)5);
		if(boss == null)
			boss = (Boss)findSprite((byte)7);

		if(boss != null) {
			da.setColor(0xAA0000);
			da.fillRect(5-1, 195, 60+2, 8+2);
			da.setColor(0x000000);
			da.fillRect(5, 196, 60, 8);

			// health bar with a shrinking trail
			bossHealth = boss.getHealthPercent();
			int w;
			da.setColor(0xFFFF00);
			// Health 40 gives a 24-pixel yellow bar. With the trail at 70, an 18-pixel red strip
			// follows it, and the trail drops 3 per frame until it is no longer above 40.
			w = bossHealth*60/100;
			da.fillRect(5, 196, w, 8);

			if(bossHealthTrail > bossHealth) {
				int wt = (bossHealthTrail-bossHealth)*60/100;
				da.setColor(0xFF0000);
				da.fillRect(5+w, 196, wt, 8);
				bossHealthTrail -= 3;
			}
			assetSheet.drawFrame(da, (short)119, 5, 195-7, false);
		}

		// AMMO symbol
		if(Actor.player.ammo <= Actor.player.maxAmmo/2)
			da.setColor(0xFF0000);
		else
			da.setColor(0x00FF00);
		for(int ii = 0; ii < Actor.player.maxAmmo; ++ii) {
			int x = 30+ii*12;
			if(ii < Actor.player.ammo)
				da.fillRect(x, 5, 10, 15);
			else
				da.drawRect(x, 5, 10, 15);
		}

		// Score
		if(!inTransition) {
			da.setColor(0x000000);
			da.setFont(GameMidlet.headerFont);
			da.drawString(Integer.toString(score), 123, 7, 0);
		}
	}

	/**
	 * In the intro or result phase, a release once timer is below 28 skips the wait; in play it
	 * records a release. lastKey is reset afterward so the next press is not taken as a missed
	 * release.
	 */
	public void onRelease(int key)
	{
		switch(this.phase)
		{
		case 0: // transition
		case 2: // done
			if(timer < 28) timer = 0; // skip
			break;
		case 1: // simulation
			handleInput(key, (byte)1);
			break;
		}

		lastKey = -1000;
	}

	/**
	 * action is 2 for a press and 1 for a release, matching the flag states. A press of a key
	 * other than lastKey first marks the old key released, covering a release event that never
	 * came.
	 */
	public void handleInput(int key, byte action)
	{
		// ignore keys when out of focus

		if(phase == 1)
		{
			if(action == 2)
			{
				// missed a lift event
				if(lastKey != key)
				{
					switch(lastKey)
					{
					case Canvas.UP:
						keyUp = 1;
						break;
					case Canvas.LEFT:
						keyLeft = 1;
						break;
					case Canvas.RIGHT:
						keyRight = 1;
						break;
					case Canvas.DOWN:
						keyDown = 1;
						break;
					case Canvas.KEY_NUM0:
						keyNum0 = 1;
						break;
					case Canvas.KEY_NUM1:
						keyNum1 = 1;
						break;
					case Canvas.KEY_NUM2:
						keyNum2 = 1;
						break;
					case Canvas.KEY_NUM3:
						keyNum3 = 1;
						break;
					case Canvas.KEY_NUM4:
						keyNum4 = 1;
						break;
					case Canvas.KEY_NUM5:
						keyNum5 = 1;
						break;
					case Canvas.KEY_NUM6:
						keyNum6 = 1;
						break;
					case Canvas.KEY_NUM7:
						keyNum7 = 1;
						break;
					case Canvas.KEY_NUM8:
						keyNum8 = 1;
						break;
					case Canvas.KEY_NUM9:
						keyNum9 = 1;
						break;
					}
				}
			}

			lastKey = key;
			switch(key)
			{
			case Canvas.UP:
				keyUp = mergeFlag(keyUp, action);
				break;
			case Canvas.LEFT:
				keyLeft = mergeFlag(keyLeft, action);
				break;
			case Canvas.RIGHT:
				keyRight = mergeFlag(keyRight, action);
				break;
			case Canvas.DOWN:
				keyDown = mergeFlag(keyDown, action);
				break;
			case Canvas.KEY_NUM0:
				keyNum0 = mergeFlag(keyNum0, action);
				break;
			case Canvas.KEY_NUM1:
				keyNum1 = mergeFlag(keyNum1, action);
				break;
			case Canvas.KEY_NUM2:
				keyNum2 = mergeFlag(keyNum2, action);
				break;
			case Canvas.KEY_NUM3:
				keyNum3 = mergeFlag(keyNum3, action);
				break;
			case Canvas.KEY_NUM4:
				keyNum4 = mergeFlag(keyNum4, action);
				break;
			case Canvas.KEY_NUM5:
				keyNum5 = mergeFlag(keyNum5, action);
				break;
			case Canvas.KEY_NUM6:
				keyNum6 = mergeFlag(keyNum6, action);
				break;
			case Canvas.KEY_NUM7:
				keyNum7 = mergeFlag(keyNum7, action);
				break;
			case Canvas.KEY_NUM8:
				keyNum8 = mergeFlag(keyNum8, action);
				break;
			case Canvas.KEY_NUM9:
				keyNum9 = mergeFlag(keyNum9, action);
				break;
			}
		}
	}

	// 0 for a release, 3 otherwise
	public static byte mapState(byte action) {
		return action == 1 ? (byte)0 : (byte)3;
	}

	// context-based flag
	private static byte mergeFlag(int a, byte b) {
		// A release of a held key (3) clears it to 0 instead of 1; any other action is stored as
		// given. So held 3 then release gives 0, and pressed 2 then release gives 1.
		if(a == 3 && b == 1)
			return 0;
		return b;
	}

	public void clearFlags()
	{
		keyUp = 0;
		keyDown = 0;
		keyLeft = 0;
		keyRight = 0;
		keyNum1 = 0;
		keyNum2 = 0;
		keyNum3 = 0;
		keyNum4 = 0;
		keyNum6 = 0;
		keyNum7 = 0;
		keyNum8 = 0;
		keyNum9 = 0;
		keyNum0 = 0;
		keyNum5 = 0;
	}

	/**
	 * Resets the layer scroll positions and paints the fixed backdrop into backBuffer; assetSheet
	 * must already be loaded. The loops run while ii <= 176, so a partial last tile reaches the
	 * edge.
	 */
	private void buildBackground()
	{
		layer0Offset = 0;
		layer0Index = 0;
		layer1Offset = 0;
		layer1Index = 0;
		if(backBuffer == null)
			backBuffer = Image.createImage(176, 77);
		Graphics da = backBuffer.getGraphics();

		// lower row
		for(int ii = 0; ii <= 176; ii += instance.assetSheet.getFrameWidth((short)14))
			instance.assetSheet.drawFrame(da, (short)14, ii, 53, false);

		// back - top segment
		for(int ii = 0; ii <= 176; ii += instance.assetSheet.getFrameWidth((short)9))
			instance.assetSheet.drawFrame(da, (short)9, ii, 0, false);

		assetSheet.drawFrame(da, (short)114, 110, 12, false);
		assetSheet.drawFrame(da, (short)40, 0, 25, false);
	}

	private void scrollBackground()
	{
		// back layer 0
		layer0Offset -= 2;
		// A tile that has scrolled wholly past the left edge is dropped: its width is added back
		// and the next frame in the row becomes first. For example, offset -33 with a 32-wide tile
		// becomes -1.
		if(layer0Offset < -instance.assetSheet.getFrameWidth(tileFrames[0][layer0Index])) {
			layer0Offset += instance.assetSheet.getFrameWidth(tileFrames[0][layer0Index]);
			layer0Index = (layer0Index+1)%tileFrames[0].length;
		}
		// back layer 1
		layer1Offset -= 3;
		if(layer1Offset < -instance.assetSheet.getFrameWidth(tileFrames[1][layer1Index])) {
			layer1Offset += instance.assetSheet.getFrameWidth(tileFrames[1][layer1Index]);
			layer1Index = (layer1Index+1)%tileFrames[1].length;
		}

		// floor
		groundX -= 8;
		if(groundX < -instance.assetSheet.getFrameWidth((short)8))
			groundX += instance.assetSheet.getFrameWidth((short)8);

		// step counter
		if(pickupTimer > 50)
		{
			// pickupTimer rises 6 per scroll until it passes 50. After that each scroll has a
			// one-in-ten check to spawn a type 10 or 11 Enemy at x 176, y 63 and reset the timer.
			if(GameMidlet.randomInt(10) == 1)
			{
				pickupTimer = 0; // reset
				int x = 176;
				int y = 63;
				boolean spawned = false;
				// Once bonusSpawned is set, only type 11 appears until startLevel clears it.
				if(!bonusSpawned && GameMidlet.randomInt(3) == 1)
				{
					// at most one bonus per level
					bonusSpawned = true;
					spawned = true;
					Enemy sub = new Enemy((byte)10, x, y, 0, 0);
					sub.origin = -1000;
					addSprite(sub);
				}
				if(!spawned)
				{
					Enemy sub = new Enemy((byte)11, x, y, 0, 0);
					addSprite(sub);
					sub.origin = -10000;
				}
			}
		}
		else
		{
			pickupTimer += 2*3;
		}
	}

	
	/**
	 * Works on copies of offset and index, so the scroll state stays unchanged. Tiles are
	 * bottom-aligned to origin and repeat until past x 176.
	 */
	private void drawLayer(Graphics da, int layer, short origin, int offset, int index) {
		while(offset < 176) {
			short frame = tileFrames[layer][index];
			instance.assetSheet.drawFrame(da, frame, offset, origin-instance.assetSheet.getFrameHeight(frame), false);
			offset += instance.assetSheet.getFrameWidth(frame);
			index = (index+1)%tileFrames[layer].length;
		}
	}

	private void drawBackground(Graphics da)
	{
		// The backdrop goes first so both tile layers draw over it.
		da.drawImage(backBuffer, 0, 0, 0);

		// back layer 0
		drawLayer(da, 0, (short)52, layer0Offset, layer0Index);
		// back layer 1
		drawLayer(da, 1, (short)53, layer1Offset, layer1Index);
	}
}
