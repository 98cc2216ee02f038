/*
 * Drives a scripted boss enemy whose behaviour is picked by its type byte: 5 is a hopping gunner,
 * 6 a hovering aircraft that drops bombs and makes strafing runs, and 7 a truck that drops bombs
 * from a hatch. configure must run first, because it sets the type, hitbox, start position, health
 * and sprite sheet. Each tick, update moves the boss and runs its attack, handleEvent applies hits
 * and triggers, and render draws it. think plays the scripted sequences for phases 1 to 3 and
 * reports progress through nextPhase. The types share the flash, attack and aim timers, the frame
 * counter, lift, and the fixed-point jump pair moveY and vel.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Boss extends Actor
{
  /**
   * The event byte from configure. For type 7, value 2 makes event 5 cost health instead of
   * opening the doors. For type 6, value 2 adds a time limit, and values 1 and 2 make the follow
   * phase end after 120 ticks.
   */
  private byte variant;
  /**
   * Hit flash, cleared 5 ticks after it starts. Type 5 ignores event 12 while it is set, and type
   * 7 ignores every event while it is set.
   */
  private boolean flashing;
  private int flashTimer;
  private Animation anim;
  private int shotCounter;
  private int maxHealth;
  private int health;
  private short frame;
  private boolean vanished;
  private int attackTimer;
  private boolean attacking;
  private boolean aiming;
  private int aimTimer;
  private int attackStep;
  private byte aiState;
  public boolean airborne;
  private int targetX;
  private int targetY;
  /**
   * Jump height in fixed point. It is divided by 1024 before drawing, goes negative while in the
   * air and is set back to 0 on landing.
   */
  private long moveY;
  /**
   * Added to moveY on each tick of a jump and raised by 256 a tick, so a start of -4096 rises for
   * 16 ticks.
   */
  private long vel;
  /**
   * Picks the idle leg and body frames in paintUzi: -1 while moving up the screen, 1 while moving
   * down, 0 otherwise.
   */
  private int facing;
  /**
   * updateUzi counts this up to 20 before its state machine acts. configure sets 30 or 20, so the
   * first tick already acts; landing resets it to 0.
   */
  private byte cooldown;
  private byte subPhase;
  /**
   * Vertical draw offset of types 5 and 6, subtracted from y when drawing the aircraft body.
   * moveTo eases it toward 40 in phase 2.
   */
  private int lift;
  private int runTimer;
  private int elapsed;
  private boolean animFlip;
  private int timeLimit;
  private int shake;
  private byte mode;
  private int modeTimer;
  private boolean bombing;
  /**
   * Hatch counter for paintTruck. While below 7 the open frame is drawn and the counter advances
   * once per paint.
   */
  private int popFrame;
  private int reloadTime;
  public int nextPhase;
  public int waitTimer;
  public int swayX;

  /**
   * aiState values for type 5. The second set below reuses the same numbers for the type 7 mode
   * field, so the two sets must not be mixed.
   */
  static final byte STATE_RETURN = 1, STATE_UNDER = 2, STATE_MOVEUP = 3;
  static final byte STATE_MOVECLOSE = 4, STATE_PATROLTOP = 5, STATE_CHASE = 6, STATE_RETURNTOP = 7;
  static final byte STATE_IDLE = 0, STATE_STALK = 1, STATE_LEAVE = 2, STATE_PUSH = 3;

  public Boss()
  {
    this.boxLeft = 0;
    this.boxRight = 0;
    this.boxTop = 0;
    this.boxBottom = 0;
    this.flashing = false;
    this.shotCounter = 0;
    this.health = 10;
    this.maxHealth = 10;
    this.mode = 1;
    this.modeTimer = 0;
    this.active = true;
  }
  
  /**
   * Sets up one of types 5, 6 or 7; difficulty 0 gives lower health, slower reloads or a shorter
   * time limit. Type 6 leaves health at the constructor's 10 and never loses it, and any other
   * type keeps the constructor defaults.
   */
  public void configure(byte bossType, byte event, byte difficulty)
  {
    this.type = bossType;
    this.variant = event;
    switch (this.type)
    {
      case 7:
      {
        this.mode = 0;
        this.boxLeft = 0;
        this.boxRight = 60;
        this.boxTop = -40;
        this.boxBottom = 0;
        this.x = -40;
        this.y = 100;
        if (difficulty==0)
        {
          this.health  = 6;
          this.maxHealth  = 6;
          this.reloadTime = 20;
        }
        else
        {
          this.health  = 10;
          this.maxHealth  = 10;
          this.reloadTime = 12;
        }
        this.anim = GameScene.instance.truckSheet;
        bombing = true;
        popFrame = 7; // start with door hatch closed
        break;
      }
      // The aircraft starts off screen at x -90 with lift 40 and subPhase 1, so updateHeli first
      // flies it in.
      case 6:
      {
        this.boxLeft = 0;
        this.boxRight = 0;
        this.boxTop = 0;
        this.boxBottom = 0;
        this.lift = 40;
        this.x = -90;
        this.y = 82;
        this.animFlip = true;
        this.subPhase = 1;
        if (difficulty==0)
        {
          this.timeLimit = 500;
        }
        else
        {
          this.timeLimit = 700;
        }
        this.anim = GameScene.instance.heliSheet;
        this.elapsed = 0;
        break;
      }
      case 5:
      {
        this.aiState = STATE_UNDER;
        this.boxLeft = -13;
        this.boxTop = -8;
        this.boxRight = 13;
        this.boxBottom = 0;
        this.x = -10;
        this.y = 97;
        this.facing = 0;
        if (difficulty==0)
        {
          this.health  = 2;
          this.maxHealth  = 2;
          this.cooldown = 30;
        }
        else
        {
          this.health  = 3;
          this.maxHealth  = 3;
          this.cooldown = 20;
        }
        this.anim = GameScene.instance.bossSheet;
        break;
      }
    }
  }
  
  /**
   * Event codes for type 5: 10 starts a jump with a shot, 4 only flashes, 2 always costs one
   * health, and 12 costs one health unless a flash is running; all are ignored while airborne. The
   * reward runs when health reaches exactly 0. For type 7, any event while not flashing starts a
   * flash, but only event 5 does more.
   */
  public void handleEvent(byte event)
  {
    // A hidden boss ignores every event.
    if (this.hidden)
    {
      return;
    }
    switch (this.type)
    {
      case 5:
      {
        if (this.airborne)
        {
          return;
        }
        else if (event==10)
        {
          this.flashing = false;
          this.flashTimer = 0;
          this.airborne = true;
          // The jump and the attack timer start together, which makes updateUziShot fire at the top
          // of the jump.
          this.vel = -4096;
          this.attackTimer = 0;
          this.attacking = true;
        }
        else if (event==4)
        {
          this.flashing = true;
          this.flashTimer = 0;
        }
        else if (event==2)
        {
          this.flashing = true;
          this.flashTimer = 0;
          this.health--;
          if (this.health==0)
          {
            // destroy the boss
            GameScene.instance.score += 1000;
            GameScene.instance.startEvent();
          }
        }
        else if (event==12 && this.flashing==false)
        {
          this.flashing = true;
          this.flashTimer = 0;
          this.health--;
          if (this.health==0)
          {
            // destroy the boss
            GameScene.instance.score += 1000;
            GameScene.instance.startEvent();
          }
        }
        break;
      }
      case 7:
      {
        if (this.flashing==false)
        {
          this.flashing = true;
          this.flashTimer = 0;
          if (this.variant==2 && event==5)
          {
            // do not open
            this.health--;
            if (this.health <= 0)
            {
              // destroy the boss
              GameScene.instance.score += 1000;
              GameScene.instance.startEvent();
            }
            // Explosion at the truck's hatch side, x+60 on the truck's base line.
            Enemy explosion = new Enemy((byte) 2, this.x+60, this.y, 0, 0);
            GameScene.instance.addSprite(explosion);
          }
          else if (event==5)
          {
            // open the doors
            this.mode = STATE_LEAVE;
            // Rider spawns at the hatch: with the truck at x -15, y 150 it appears at 30, 166,
            // which is x+45 and y+16.
            Enemy rider = new Enemy((byte) 3, 25 + (this.x+20), 26 + (this.y-60)+50, 0, 0);
            rider.row = 4;
            GameScene.instance.addSprite(rider);
            // With bombing false, updateTruckAttack stops firing and paintTruck stops drawing the
            // hatch.
            this.bombing = false;
            Enemy explosion = new Enemy((byte) 2, this.x+60, this.y, 0, 0);
            GameScene.instance.addSprite(explosion);
          }
        }
        break;
      }
    }
  }
  
  /**
   * Type 6 gets y+500, keeping its key 500 above that of any sprite at the same y.
   */
  public int getSortKey()
  {
    if (this.type == 6)
    {
      return this.y + 500;
    }
    return this.y;
  }
  
  /**
   * Integer percentage: 2 of 3 health gives 66, and 3 of 10 gives 30.
   */
  public int getHealthPercent()
  {
    return this.health * 100 / this.maxHealth;
  }
  
  /**
   * Movement runs before the attack step, so the attack sees this tick's position. Other types do
   * nothing here.
   */
  public void update()
  {
    switch (this.type)
    {
      case 5:
      {
        updateUzi();
        updateUziShot();
        break;
      }
      case 6:
      {
        updateHeli();
        updateHeliAttack();
        break;
      }
      case 7:
      {
        updateTruck();
        updateTruckAttack();
        break;
      }
    }
  }
  
  // steps towards the given position, returns true once it is reached
  public boolean moveTo(int destX, int destY, int speed)
  {
    if (this.x < destX)
    {
      this.x += speed;
    }
    if (this.x > destX)
    {
      this.x -= speed;
    }
    if (this.y < destY)
    {
      this.y += speed;
    }
    if (this.y > destY)
    {
      this.y -= speed;
    }
    if (Math.abs(this.x - destX) < speed)
    {
      this.x = destX;
    }
    if (Math.abs(this.y - destY) < speed)
    {
      this.y = destY;
    }
    if (this.phase == 2)
    {
      if (this.lift < 40)
      {
        this.lift++;
      }
      if (this.lift > 40)
      {
        this.lift--;
      }
      if (this.x == destX && this.y == destY && this.lift == 40)
      {
        return true;
      }
      return false;
    }
    if (this.x == destX && this.y == destY)
    {
      return true;
    }
    return false;
  }
  
  /**
   * On the ground it checks the sprite list and runs the patrol state machine; in the air it only
   * runs the jump physics. In both cases it then updates the flash, the smoke and the facing.
   */
  private void updateUzi()
  {
    int ay = this.y;
    if (this.airborne)
    {
      if (this.airborne)
      {
        // jumping off the ground
        this.vel += 256;
        this.moveY += this.vel;
        // moveY above 0 means the boss has fallen back below its ground line, so the jump ends
        // there and the boss returns toward the top row.
        if (this.moveY > 0)
        {
          this.moveY = 0;
          this.airborne = false;
          this.flashing = true;
          this.aiState = STATE_RETURNTOP;
          this.flashTimer = 0;
          // A cooldown of 0 makes the boss wait 20 ticks after each landing before its state
          // machine moves again.
          this.cooldown = 0;
        }
      }
    }
    else
    {
      // The count is read once before the loop. Sprites of types 1 to 4 that overlap the boss get
      // event 9.
      Vector others = GameScene.instance.sprites;
      final int count = others.size();
      for (int i=0; i < count; i++)
      {
        Actor sprite = (Actor)others.elementAt(i);
        if (!sprite.active)
        {
          continue;
        }
        // Chasing starts only when that sprite is more than 20 right of the boss and left of x
        // 176. Its position is copied once, so its later movement is not followed.
        if (sprite.type == 10 && this.aiState != STATE_CHASE)
        {
          if (sprite.x > this.x+20 && sprite.x < 176)
          {
            // start chasing player until we're ahead of them
            this.aiState = STATE_CHASE;
            this.targetX = sprite.x;
            this.targetY = sprite.y;
          }
        }
        else if (sprite.type == 1)
        {
          if (overlaps(sprite))
          {
            sprite.handleEvent((byte) 9);
          }
        }
        else if (sprite.type == 2 || sprite.type == 4 || sprite.type == 3)
        {
          if (overlaps(sprite))
          {
            sprite.handleEvent((byte) 9);
          }
        }
      }
      
      // While the cooldown is counting, the boss stands still, which after a landing gives a pause
      // of 20 ticks.
      if (this.cooldown < 20)
      {
        this.cooldown++;
      }
      else
      {
        switch (this.aiState)
        {
          case STATE_RETURN:
          {
            if (this.x < 20)
            {
              this.x += 6;
              this.facing = 0;
            }
            else
            {
              this.aiState = STATE_UNDER;
            }
            break;
          }
          // The patrol cycles between rows y 97 and 167 and columns x 20 and 100: right along the
          // top, diagonal down-left, right along the bottom, diagonal up-left, and repeat.
          case STATE_UNDER:
          {
            if (this.x < 100)
            {
              this.x += 6;
              this.facing = 0;
              if (this.x > 100)
              {
                this.x = 100;
              }
            }
            else
            {
              this.aiState = STATE_MOVEUP;
            }
            break;
          }
          case STATE_MOVEUP:
          {
            // Both axes move together at 3 per tick and each clamps at its target, so the state
            // ends only when x is 20 and y is 167.
            if (this.x > 20 || this.y < 167)
            {
              if (this.x > 20)
              {
                this.x -= 3;
              }
              if (this.y < 167)
              {
                this.y += 3;
                this.facing = 1;
              }
              else
              {
                this.facing = 0;
              }
              if (this.x < 20)
              {
                this.x = 20;
              }
              if (this.y > 167)
              {
                this.y = 167;
              }
            }
            else
            {
                // Leaves x at 21, and MOVECLOSE then steps it 27, 33 and so on to 99, then clamps
                // it to 100.
                this.x = 21;
                this.aiState = STATE_MOVECLOSE;
            }
            break;
          }
          case STATE_MOVECLOSE:
          {
            if (this.x < 100)
            {
              this.x += 6;
              this.facing = 0;
              if (this.x > 100)
              {
                this.x = 100;
              }
            }
            else
            {
              this.aiState = STATE_PATROLTOP;
            }
            break;
          }
          case STATE_PATROLTOP:
          {
            if (this.x > 20 || this.y > 97)
            {
              if (this.x > 20)
              {
                this.x -= 3;
              }
              if (this.y > 97)
              {
                this.y -= 3;
                this.facing = -1;
              }
              else
              {
                this.facing = 0;
              }
              if (this.x < 20)
              {
                this.x = 20;
              }
              if (this.y < 97)
              {
                this.y = 97;
              }
            }
            else
            {
              this.aiState = STATE_UNDER;
            }
            break;
          }
          // The target slides left 6 per tick while the boss closes at 3, holding 10 behind it.
          // From x 20 with target 60, the target goes 54, 48, 42, 36, 30, 24 while x goes 23, 26,
          // 29 and stops; on the sixth tick x 29 is past 24 and the boss returns to the top.
          case STATE_CHASE:
          {
            this.targetX -= 6;
            if (this.x < this.targetX-10)
            {
              // flying right
              this.x += 3;
              this.facing = 0;
              if (this.x > this.targetX-10)
              {
                this.x = this.targetX-10;
              }
            }
            // Vertically the boss aims 6 below the copied y and stops exactly on it.
            if (this.y < this.targetY+6)
            {
              // flying down
              this.y += 3;
              this.facing = 1;
              if (this.y > this.targetY+6)
              {
                this.y = this.targetY+6;
              }
            }
            else if (this.y > this.targetY+6)
            {
              // flying up
              this.y -= 3;
              this.facing = -1;
              if (this.y < this.targetY+6)
              {
                this.y = this.targetY+6;
              }
            }
            if (this.x > this.targetX)
            {
              this.aiState = STATE_RETURNTOP;
            }
            break;
          }
          // Steps 3 per axis toward (20, 97). The switch to UNDER happens a tick after both
          // coordinates match.
          case STATE_RETURNTOP:
          {
            if (this.x == 20 && this.y == 97)
            {
              this.aiState = STATE_UNDER;
              break;
            }
            if (this.x < 20)
            {
              this.x += 3;
              if (this.x > 20)
              {
                this.x = 20;
              }
            }
            else if (this.x > 20)
            {
              this.x -= 3;
              if (this.x < 20)
              {
                this.x = 20;
              }
            }
            if (this.y < 97)
            {
              this.y += 3;
              this.facing = 1;
              if (this.y > 97)
              {
                this.y = 97;
              }
            }
            else if (this.y > 97)
            {
              this.y -= 3;
              this.facing = -1;
              if (this.y < 97)
              {
                this.y = 97;
              }
            }
            break;
          }
        }
      }
    }
    
    // facing is flipped on each flash tick, but the check at the end of this method sets it to 0
    // when y did not change, so the wobble shows only on ticks where the boss moved vertically.
    if (this.flashing)
    {
      flashTimer++;
      if (flashTimer >= 5)
      {
        this.flashing = false;
        flashTimer = 0;
      }
      else
      {
        // wobble while flashing
        if (this.facing == 1)
        {
          this.facing = -1;
        }
        else
        {
          this.facing = 1;
        }
      }
    }
    
    // Smoke starts below full health on frame%3 == 1, and a second stream below half health on
    // frame%3 == 0. With maxHealth 3, half is 1, so the second stream needs health 0. The moveY
    // term keeps the smoke on the boss during a jump.
    frame++;
    if (this.health < this.maxHealth/2 && (frame%3==0))
    {
      Enemy smoke = new Enemy((byte) 8, this.x+3, this.y+2+(-9)+(int)(this.moveY/1024), 0, 0);
      GameScene.instance.sprites.addElement(smoke);
    }
    if (this.health < this.maxHealth && (frame%3==1))
    {
      Enemy smoke = new Enemy((byte) 8, this.x+4, this.y+1+(-9)+(int)(this.moveY/1024), 0, 0);
      GameScene.instance.sprites.addElement(smoke);
    }
    
    // if y has not changed, we are at rest
    if (this.y==ay)
    {
      this.facing = 0;
    }
  }
  
  /**
   * Aiming runs from attack tick 5 to 15, and the shot fires on tick 16. It hits when the
   * Manhattan distance to the player is under 80: dx 50 and dy 20 make 70, a hit.
   */
  private void updateUziShot()
  {
    if (this.airborne && this.attacking)
    {
      this.attackTimer++;
      if (this.attackTimer>15)
      {
        // fire at player
        if (Math.abs(this.x-Actor.player.x) + Math.abs(this.y-Actor.player.y) < 80)
        {
          // hit
          Actor.player.handleEvent((byte) 2);
        }
        this.attacking = false;
        this.aimTimer = 0;
        this.aiming = false;
      }
      else if (this.attackTimer>4)
      {
        // aiming
        this.aiming = true;
      }
    }
  }
  
  /**
   * b is a leg frame from the shared asset sheet and a is a body frame from the boss sheet.
   * Airborne picks rising or falling legs by the sign of vel, and aiming replaces the body frame
   * and sets the crosshair frame and offset.
   */
  private void paintUzi(Graphics canvas)
  {
    short a,b;
    boolean flip = false;
    int mark = 36;
    int bnx = 0;
    int dly = 0;
    if (this.hidden)
    {
      // Painting a hidden boss also changes its state, resetting facing to 0.
      this.facing = 0;
    }
    if (this.airborne)
    {
      a = 5;
      if (this.vel < 0)
      {
        b = 4; // flap flap
      }
      else
      {
        b = 5; // gliding
      }
    }
    else
    {
      switch (facing)
      {
        case -1:
          a = 3;
          b = 2;
          break;
        case 0:
          a = 5;
          b = 3;
          break;
        case 1:
          a = 2;
          b = 1;
          break;
        default:
          a = 5;
          b = 3;
          break;
      }
    }
    // These branches compare exact pixels. If the boss is exactly on the player, none of them
    // match and the normal a and b remain.
    if (this.aiming)
    {
      int px = Actor.player.x;
      int py = Actor.player.y;
      if (this.x == px && this.y > py)
      {
        // aiming up
        a = 12;
        mark = 22;
        dly = -28;
        bnx = -4;
        flip = true;
      }
      else if (this.x == px && this.y < py)
      {
        // aiming down
        a = 13;
        mark = 23;
        dly = -8;
        bnx = -4;
        flip = true;
      }
      else if (this.x < px && this.y < py)
      {
        // aiming diagonal down right
        a = 7;
        mark = 15;
        dly = -8;
        bnx = 1;
      }
      else if (this.x < px && this.y == py)
      {
        // aiming right
        a = 11;
        mark = 35;
        dly = -20;
        bnx = 3;
        flip = true;
      }
      else if (this.x < px && this.y > py)
      {
        // aiming diagonal up right
        a = 9;
        mark = 14;
        dly = -24;
        bnx = 3;
      }
      else if (this.x > px && this.y < py)
      {
        // aiming diagonal down left
        a = 16;
        mark = 20;
        dly = -14;
        bnx = -24;
      }
      else if (this.x > px && this.y == py)
      {
        // aiming left
        a = 10;
        mark = 36;
        dly = -20;
        bnx = -24;
        flip = true;
      }
      else if (this.x > px && this.y > py)
      {
        // aiming diagonal up left
        a = 1;
        mark = 18;
        dly = -28;
        bnx = -20;
      }
    }
    else if (attacking)
    {
      a = 8;
    }
    // Draw y with the jump offset: moveY -16384 lifts the sprite 16 pixels, and the division
    // truncates toward zero.
    final int tx = (int)(this.y+this.boxTop+this.moveY/1024);
    int ax = this.x-6;
    int ay = tx-11;
    if (this.airborne)
    {
      ax -= 3;
      ay -= 3;
      // Frame 18 is drawn at the ground line y+boxTop, not at the jump height, shifted by swayX.
      GameScene.instance.assetSheet.drawFrame(canvas, (short)18, this.x+swayX, this.y+this.boxTop, true);
    }
    
    // In phase 3, a nextPhase below 3 draws the normal pose and nextPhase 3 draws a fixed body
    // frame that follows swayX. Above 3 nothing is drawn here, though an airborne boss still gets
    // frame 18.
    switch (phase)
    {
      case 3:
      {
        if (nextPhase < 3)
        {
          // draw both
          GameScene.instance.assetSheet.drawFrame(canvas, (short)b, this.x, tx, true);
          anim.drawFrame(canvas, (short)a, ax, ay, true);
        }
        else if (nextPhase==3)
        {
          short body = this.anim.frameTable[0][4];
          GameScene.instance.assetSheet.drawFrame(canvas, (short)b, this.x+swayX, tx, true);
          anim.drawFrame(canvas, body, this.x-6, tx-11, true);
        }
        break;
      }
      default:
      {
        GameScene.instance.assetSheet.drawFrame(canvas, (short)b, this.x, tx, true);
        anim.drawFrame(canvas, (short)a, ax, ay, true);
        int an = 117;
        int fs = 110;
        // The two damage overlays swap frames every 2 paint frames.
        if ((frame/2)%2==0)
        {
          an = 110;
          fs = 117;
        }
        if (this.health < this.maxHealth/2)
        {
          GameScene.instance.assetSheet.drawFrame(canvas, (short)fs, ax-1, ay+5, true);
        }
        if (this.health < this.maxHealth)
        {
          GameScene.instance.assetSheet.drawFrame(canvas, (short)an, ax+7, ay+3, true);
        }
        break;
      }
    }
    int px = this.x;
    int py = tx;
    if (this.aiming)
    {
      // draw crosshair on top
      if (Math.abs(this.attackTimer-15)<3)
      {
        if (flip)
        {
          GameScene.instance.assetSheet.drawFrame(canvas, (short)mark, px+bnx, py+dly, false);
        }
        else
        {
          anim.drawFrame(canvas, (short)mark, px+bnx, py+dly, false);
        }
      }
    }
  }
  
  /**
   * Runs the flight cycle in subPhase: fly in, follow the player, fly off right, strafe from the
   * left, and repeat. With variant 2 it also counts toward timeLimit.
   */
  private void updateHeli()
  {
    if (this.variant == 2)
    {
      this.elapsed++;
      // elapsed counts calls of updateHeli; timeLimit is 500 or 700 depending on difficulty.
      if (this.elapsed >= this.timeLimit)
      {
        GameScene.instance.score += 1000;
        GameScene.instance.startEvent();
      }
    }
    switch (this.subPhase)
    {
      case 1:
      {
        // Enters to x 15 at 2 per tick while lift eases to 30, and follows only once both are
        // reached.
        if (this.x < 15)
        {
          this.x += 2;
        }
        if (this.lift < 30)
        {
          this.lift++;
        }
        else if (this.lift > 30)
        {
          this.lift--;
        }
        if (this.lift == 30 && this.x >= 15)
        {
          this.subPhase = 2;
        }
        break;
      }
      case 2:
      {
        // follow the player
        if (this.y + 25 > Actor.player.y)
        {
          this.y--;
        }
        else if (this.y + 25 < Actor.player.y)
        {
          this.y++;
        }
        if (this.x + 45 > Actor.player.x)
        {
          this.x--;
        }
        else if (this.x + 45 < Actor.player.x)
        {
          this.x++;
        }
        // Both variants leave after 120 ticks, and any other variant stays in the follow phase.
        if (this.variant == 1)
        {
          this.runTimer++;
          if (this.runTimer >= 120)
          {
            this.subPhase = 3;
            this.runTimer = 0;
          }
        }
        else if (this.variant == 2)
        {
          this.runTimer++;
          if (this.runTimer >= 120)
          {
            this.subPhase = 3;
            this.runTimer = 0;
          }
        }
        break;
      }
      case 3:
      {
        // Climbs away while moving right. Variant 1 never switches to the strafing run, so it
        // keeps moving right.
        this.x += 2;
        this.lift++;
        if (this.x >= 196 && this.variant != 1)
        {
          this.subPhase = 4;
          this.x = -90;
          // The run starts at the player's current height with lift 55 and crosses from -90 to 196
          // at 6 per tick, which takes 48 ticks.
          this.y = Actor.player.y;
          this.lift = 55;
        }
        break;
      }
      case 4:
      {
        this.x += 6;
        if (this.x >= 196)
        {
          this.subPhase = 1;
          this.x = -90;
          this.y = 82;
          this.lift = 40;
        }
        break;
      }
    }
  }
  
  /**
   * The shadow, frame 5, sits at the ground position and drifts diagonally as shake grows. The
   * body is drawn lift pixels higher, and frame 6 shows during the run on alternate ticks.
   */
  private void paintHeli(Graphics canvas)
  {
    int ax = this.x;
    int ay = this.y;
    int cx = ax - shake;
    int cy = ay + shake;
    anim.drawFrame(canvas, (short)5, cx, cy, true);
    anim.drawFrame(canvas, (short)1, this.x, this.y-lift, true);
    if (this.animFlip)
    {
      anim.drawFrame(canvas, (short)4, this.x, this.y - lift, true);
    }
    if (this.subPhase==4 && !this.animFlip)
    {
      anim.drawFrame(canvas, (short)6, this.x + 5, this.y-lift + 33, true);
    }
  }
  
  /**
   * The body is drawn 60 above y. After a shot resets popFrame, the open hatch frame shows for 7
   * paint calls, then the closed one returns.
   */
  private void paintTruck(Graphics canvas)
  {
    anim.drawFrame(canvas, (short)1, this.x, this.y-60, false);
    if (this.bombing)
    {
      // draw the step of dropping through the door - one frame
      if (this.popFrame < 7)
      {
        this.popFrame++;
        GameScene.instance.assetSheet.drawFrame(canvas, (short)65, 25 + this.x, 26 + (this.y-60), false);
      }
      else
      {
        GameScene.instance.assetSheet.drawFrame(canvas, (short)64, 25 + this.x, 26 + (this.y-60), false);
      }
    }
  }
  
  /**
   * The truck enters from x -40 at 1 per tick, then stalks from x -15. When the player is in the
   * 40-pixel band above its base and at x 73 or less, it lunges right and then backs off. x is
   * capped at 0 for every mode.
   */
  private void updateTruck()
  {
    if (this.mode == STATE_IDLE)
    {
      if (this.x < -15)
      {
        this.x += 1;
      }
      if (this.x == -15)
      {
        this.mode = STATE_STALK;
      }
    }
    else if (this.mode == STATE_STALK)
    {
      // hovering alongside - find an altitude
      if (Actor.player.y <= this.y && Actor.player.y >= this.y-40 && Actor.player.x <= 73)
      {
        // chase at this altitude!
        if (this.x < -2)
        {
          this.x += 3;
        }
        else
        {
          this.mode = STATE_PUSH;
        }
      }
      else
      {
        // correct height
        if (this.y-40 > Actor.player.y)
        {
          this.y--;
          // stick to top altitude
          if (this.y <= 117)
          {
            // Moving up stops at 118 and moving down stops at 186, so height correction keeps y
            // within 118 to 186.
            this.y = 118;
          }
          retreat();
        }
        else if (this.y < Actor.player.y)
        {
          this.y++;
          // stick to bottom altitude
          if (this.y >= 187)
          {
            this.y = 186;
          }
          retreat();
        }
      }
      // hit test player
      if (!Actor.player.airborne)
      {
        // The hit needs a grounded player with ammo above 0. The player is moved below the truck,
        // capped at 187, or else placed so its left edge is 8 past the truck's right edge,
        // x+boxRight.
        if (overlaps(Actor.player) && Actor.player.ammo > 0)
        {
          Actor.player.handleEvent((byte) 8);
          if (Actor.player.y > this.y && Actor.player.y < 179)
          {
            Actor.player.y = Math.min(this.y+8, 187);
          }
          else
          {
            Actor.player.x = this.x-Actor.player.boxLeft+this.boxRight+8;
          }
        }
      }
    }
    else if (this.mode == STATE_PUSH)
    {
      // The truck backs off 1 per tick for 10 ticks, then stalks again.
      retreat();
      this.modeTimer++;
      if (this.modeTimer>=10)
      {
        this.mode = STATE_STALK;
        this.modeTimer = 0;
      }
    }
    else if (this.mode == STATE_LEAVE)
    {
      this.x -= 1;
    }
    if (this.x > 0)
    {
      this.x = 0;
    }
  }
  
  /**
   * Backs off 1 pixel, but never left of x -15.
   */
  private void retreat()
  {
    if (this.x > -15)
    {
      this.x -= 1;
    }
  }
  
  /**
   * Flashing pauses the whole attack cycle. When not flashing, the truck waits reloadTime+1 ticks,
   * then aims for 9 ticks, toggling aiming every 4 ticks, and drops a bomb from the hatch toward
   * the player's position at that moment. With reloadTime 12, that is one bomb every 22
   * non-flashing ticks.
   */
  private void updateTruckAttack()
  {
    if (this.flashing)
    {
      flashTimer++;
      if (flashTimer>=5)
      {
        flashing = false;
        flashTimer = 0;
      }
    }
    else if (this.bombing)
    {
      if (this.attacking)
      {
        this.aimTimer++;
        this.attackStep++;
        if (this.attackStep>3)
        {
          this.attackStep = 0;
          this.aiming = !this.aiming;
        }
        if (this.aimTimer>8)
        {
          // fire at player
          Bomb bomb = new Bomb(this.x + 25, this.y + 26 - 60, 0, Actor.player.x, Actor.player.y, false);
          GameScene.instance.sprites.addElement(bomb);
          this.attacking = false;
          this.aimTimer = 0;
          this.aiming = false;
          // popFrame 0 restarts the hatch animation drawn by paintTruck.
          this.popFrame = 0;
        }
      }
      else
      {
        this.attackTimer++;
        if (this.attackTimer>this.reloadTime)
        {
          this.attackTimer = 0;
          this.attacking = true;
        }
      }
    }
  }
  
  private void updateHeliAttack()
  {
    // Toggles on every update; paintHeli draws frame 4 only on alternate ticks.
    this.animFlip = !this.animFlip;
    // Bombs come only while following: 21 ticks of waiting and 9 of aiming, so one bomb every 30
    // ticks. The bomb takes the current lift and aims 30 right of the player.
    if (subPhase == 0x02)
    {
      if (attacking)
      {
        this.aimTimer++;
        this.attackStep++;
        if (this.attackStep>3)
        {
          this.attackStep = 0;
          this.aiming = !this.aiming;
        }
        if (this.aimTimer>8)
        {
          // fire at player
          Bomb bomb = new Bomb(this.x-10, this.y+25, this.lift, Actor.player.x + 30, Actor.player.y, true);
          bomb.anim = this.anim;
          GameScene.instance.sprites.addElement(bomb);
          this.attacking = false;
          this.aimTimer = 0;
          this.aiming = false;
        }
      }
      else
      {
        this.attackTimer++;
        if (this.attackTimer>20)
        {
          this.attackTimer = 0;
          this.attacking = true;
        }
      }
    }
    else if (subPhase==0x04)
    {
      // During the strafing run, a type 7 enemy spawns at the front every second tick.
      frame++;
      if ((frame%2)==0)
      {
        Enemy bullet = new Enemy((byte) 7, this.x+45, this.y+10, 0, 0);
        GameScene.instance.addSprite(bullet);
      }
      Vector others = GameScene.instance.sprites;
      final int count = others.size();
      // The damage box is 30 wide and 10 high, from x+15 to x+45 and from y to y+10. Every active
      // sprite inside it gets event 2 on each tick.
      final int dLeft  =    this.x + 45 - 30;
      final int dTop   =    this.y + 10 - 10;
      for (int i=0; i < count; i++)
      {
        Actor sprite = (Actor)others.elementAt(i);
        if (sprite.active && overlaps(dLeft, dTop, dLeft + 30, dTop + 10, 
              sprite.x+sprite.boxLeft, sprite.y+sprite.boxTop,
              sprite.x+sprite.boxRight, sprite.y+sprite.boxBottom))
        {
          sprite.handleEvent((byte) 2);
        }
      }
    }
  }
  
  /**
   * Plays the scripted sequences chosen by phase. Phases 2 and 3 read GameScene's eventPhase and
   * set nextPhase to show how far they got.
   */
  public void think()
  {
    switch (this.phase)
    {
      case 1:
      {
        // Phase 1 sets off an explosion every 4th call and sometimes a trailing bomb toward a
        // random point, drifting left 1 per call. On the 66th call the boss and the player are
        // hidden.
        if (this.shotCounter % 4 ==0)
        {
          Enemy explosion = new Enemy((byte) 2, this.x + 60, this.y, 0, 0);
          explosion.persistent = true;
          GameScene.instance.addSprite(explosion);
        }
        this.shotCounter++;
        if (GameMidlet.randomInt(3)==0)
        {
          int bx = GameMidlet.randomInt(176);
          int by = GameMidlet.randomInt(110)+77;
          Bomb bomb = new Bomb(this.x, this.y, this.lift, bx, by, false);
          bomb.trailing = true;
          GameScene.instance.sprites.addElement(bomb);
        }
        this.x -= 1;
        if (this.shotCounter>65)
        {
          hidden = true;
          Actor.player.hidden = true;
        }
        break;
      }
      case 2:
      {
        switch (GameScene.instance.eventPhase)
        {
          case 0:
          {
            this.subPhase = 0x02;
            // Type 6 flies to (67, 77) at 3 per tick. Its lift settles at 40 through moveTo, and
            // subPhase 2 keeps paintHeli from drawing the strafing frame.
            if (moveTo(67, 77, 3))
            {
                // go to next time line
                nextPhase = 3;
            }
            // Kept at 0 while moving in, so the explosion count of eventPhase 3 starts fresh.
            this.shotCounter = 0;
            break;
          }
          case 1:
          case 2:
          {
            this.nextPhase = 3;
            break;
          }
          case 3:
          {
            // An explosion goes off within 15 pixels of the aircraft on every 4th call. Each one
            // lowers it by 2 and adds 1 to shake.
            if (shotCounter % 4 ==0)
            {
              final int xx = this.x + GameMidlet.randomInt(30) - 15;
              final int yy = this.y + GameMidlet.randomInt(30) - 15;
              Enemy explosion = new Enemy((byte) 5, xx, yy - this.lift + 20, 0, 0);
              GameScene.instance.addSprite(explosion);
              explosion.origin += 1000;
              // Lift drops 2 per explosion. From the 40 reached on arrival, it takes 20 explosions
              // over 80 calls to reach 0 and move on.
              this.lift -= 2;
              this.shake++;
            }
            if (this.lift <= 0)
            {
              this.nextPhase = 4;
            }
            this.shotCounter++;
            break;
          }
          case 4:
          {
            this.nextPhase = 5;
            break;
          }
          case 5:
          {
            hidden = true;
            break;
          }
        }
        animFlip = !animFlip;
        break;
      }
      case 3:
      {
        switch (GameScene.instance.eventPhase)
        {
          case 0:
          {
            // Type 5 walks to (44, 112) at 4 per tick, then waits until waitTimer passes 22, which
            // is 23 calls.
            if (moveTo(44, 112, 4))
            {
                // go to next time line
                nextPhase = 1;
            }
            this.shotCounter = 0;
            this.waitTimer = 0;
            break;
          }
          case 1:
          {
            this.waitTimer++;
            if (this.waitTimer>22)
            {
              this.nextPhase = 2;
              this.moveY = 0;
              // This is the jump that event 10 starts, vel -4096 gaining 256 a tick; vel turns
              // positive on the 17th tick.
              this.vel = -256*16;
            }
            break;
          }
          case 2:
          {
            // Rises until vel turns positive. At that point moveY is -30464, drawn as 29 pixels
            // up.
            this.vel += 16*16;
            this.moveY += vel;
            this.airborne = true;
            if (vel > 0)
            {
              this.nextPhase = 3;
            }
            break;
          }
          case 3:
          {
            // Falls with the same gravity while drifting right 3 per tick. On landing it resets
            // the jump and leaves a slow type 5 enemy at the drifted position.
            this.vel += 16*16;
            this.moveY += vel;
            this.swayX += 3;
            if (moveY>0)
            {
              this.waitTimer = 0;
              this.nextPhase = 4;
              this.airborne = false;
              this.moveY = 0;
              Enemy attacker = new Enemy((byte) 5, this.x + swayX, this.y, 0, 0);
              attacker.slow = true;
              GameScene.instance.addSprite(attacker);
            }
            break;
          }
          case 4:
          {
            this.nextPhase = 5;
            break;
          }
          case 5:
          {
            // go away
            this.hidden = true;
            // vanished makes render draw nothing from now on.
            this.vanished = true;
            break;
          }
        }
        break;
      }
    }
  }
  
  /**
   * Draws through the painter for the type. Types other than 5, 6 and 7 draw nothing.
   */
  public void render(Graphics canvas)
  {
    // Once vanished, nothing is drawn.
    if (this.vanished)
    {
      return;
    }
    switch (this.type)
    {
      case 5:
      {
        paintUzi(canvas);
        break;
      }
      case 6:
      {
        paintHeli(canvas);
        break;
      }
      case 7:
      {
        paintTruck(canvas);
        break;
      }
    }
  }
}
