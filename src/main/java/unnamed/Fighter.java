/*
 * Runs enemy fighters of types 2, 3, 4 and 8 through a small state machine. initialize places a
 * fighter at a screen edge and sets state 1. In that state moveTowardTarget steers it each update
 * to a point around the player, builds cooldown, charges and then calls fire. Depending on type,
 * fire shoots a type 1 Enemy, drops a Bomb or strikes the player. handleEvent scores a hit and
 * switches to state 2 or 3, where updateAttack slides the fighter left off screen while it strikes
 * any actors it overlaps. The static alert flag, instanceCount and step sizes are shared by every
 * fighter.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Fighter extends Actor {

   /**
    * Set by initialize of a type 3 fighter and cleared by destroy of any type 3 fighter.
    */
   public static boolean alert;

   /**
    * Steps of moveTowardTarget: x steps +1 toward a target on the right and -2 toward one on the
    * left, and y steps 2 either way.
    */
   public static byte leftStep = -2;
   public static byte rightStep = 1;
   public static byte verticalStep = 2;
   /**
    * Counts update calls; render uses its parity to alternate the eye frame.
    */
   private byte tick;

   /**
    * 1 runs moveTowardTarget. 2 and 3 are set by handleEvent (2 also leads to 3), run updateAttack
    * and make handleEvent ignore all further events.
    */
   public int state;

   public int blinkTimer;
   public boolean blinkOn;

   public boolean shooting;
   /**
    * Set by fire and cleared at the start of the next moveTowardTarget, so it stays true until the
    * next update.
    */
   public boolean fired;
   /**
    * Distance from the player at which the target point is placed; the waypoints of types 4 and 8
    * replace that point.
    */
   public int range;
   public int chargeTimer;

   public int cooldown;
   public int cooldownLimit;

   public int stateTimer;

   public boolean hitFlash;
   public int flashTimer;

   public int waypointX;
   public int waypointY;
   public int waypointTimer;

   /**
    * 0 to 3 put the target left of, above, right of or below the player. 4 to 7 are the diagonals
    * up-left, up-right, down-left and down-right.
    */
   public int facing;

   /**
    * -1, 0 or 1 for upward, no or downward motion; render picks wing and body frames from it.
    */
   private int moveDirY;

   /**
    * Incremented by the constructor and decremented by destroy.
    */
   public static int instanceCount;

   public Fighter() {
      instanceCount++;
      active = true;
   }

   public void destroy() {
      if (type == 3) alert = false;

      removed = true;
      instanceCount--;
   }

   public void initialize() {
      // A 26-pixel-wide box that ends at y.
      boxLeft = -13;
      boxTop = -8;
      boxRight = 13;
      boxBottom = 0;

      blinkOn = false;

      switch (type) {
      case 2:
         cooldownLimit = 15;
         range = 30 + GameMidlet.randomInt(20);
         break;
      case 3:
         cooldownLimit = 20;
         range = 20;
         alert = true;
         break;
      case 4:
         cooldownLimit = 40;
         range = 176;
         break;
      case 8:
         cooldownLimit = 4;
         range = 176;
         break;
      }

      // The random extra applies to every type, on top of the per-type limit.
      cooldownLimit+= (1 + GameMidlet.randomInt(2));

      int left = 1;
      int right = 1;
      int up = 1;
      int down = 1;

      Vector sprites = GameScene.instance.sprites;
      
      for(int i=0;i<sprites.size();i++){

         Actor e = (Actor)sprites.elementAt(i);

         if(!e.active) continue;

         if(e.type == type){

            // Casts each active same-type actor to Fighter and marks the side it already uses,
            // reducing facing modulo 4, so 4 and 0 both take the left side.
            switch(((Fighter)e).facing){

            case 0: case 4:
               left = 0;
               break;
            case 1: case 5:
               up = 0;
               break;
            case 2: case 6:
               right = 0;
               break;
            case 3: case 7:
               down = 0;
               break;
            }
         }
      }

      // If all sides are taken or all are free, the facing is random. Otherwise the first free
      // side wins in the order left, up, down, right. For example, if one fighter faces 0, the new
      // one faces 1.
      if(left == 0 && right == 0 && up == 0 && down == 0){
         facing = GameMidlet.randomInt(4);
      }
      else if(left != 0 && right != 0 && up != 0 && down != 0){
         facing = GameMidlet.randomInt(4);
      }
      else{
         if (left != 0)
            facing = 0;
         else if (up != 0)
            facing = 1;
         else if (down != 0)
            facing = 3;
         else
            facing = 2;
      }

      // Shifts these types onto the diagonal facings 4 to 7, so facing 0 becomes 4.
      if(type == 4 || type == 3 || type == 8) facing+= 4;

      x = 176;

      // Facings 0, 1, 4 and 6 start at the left edge and all others at the right edge.
      switch (facing) {
      case 0:
      case 1:
      case 4:
      case 6:
         x = 0;
         break;
      }

      y = GameMidlet.randomInt(110) + 77;
      shooting = false;
      stateTimer = 0;
      // Fresh stateTimer and state 1 start the approach with no pending shot.
      state = 1;
   }

   /**
    * Event 7 takes the default path in handleEvent: 450 points, a type 3 Enemy and state 3.
    * handleEvent does nothing in state 2 or 3, but setState still runs.
    */
   public void think(){
      handleEvent((byte) 7);
      setState((byte) 0);
   }

   public synchronized void update() {

      tick++;

      switch (state) {
      case 1:
         moveTowardTarget();
         break;
      case 2:
      case 3:
         updateAttack();
         break;
      }
   }

   public boolean isReadyToFire(){
      // True from the fifth update of state 2 on.
      return state == 2 && stateTimer > 4;
   }

   public void updateAttack() {

      switch (state) {
      case 2:

         // State 2 drifts one pixel left each update and passes to state 3 once stateTimer reaches
         // 31.
         x--;

         stateTimer++;
         if (stateTimer > 30) state = 3;

         break;
      case 3:

         stateTimer++;
         // State 3 flies left 6 pixels per update; destroy runs once x goes below -13, the point
         // where the right box edge leaves the screen.
         x-= 6;

         if (x + boxRight < 0) this.destroy();

         Vector sprites = GameScene.instance.sprites;
         
         for(int i=0;i<sprites.size();i++){

            Actor e = (Actor)sprites.elementAt(i);

            if(!e.active) continue;
            
            if(overlaps(e)){

               // Every overlapped active actor gets event 5. A type 7 actor also destroys this
               // fighter, and the removed check keeps instanceCount from being decremented twice.
               e.handleEvent((byte) 5);

               if(e.type == 7 && !removed) this.destroy();
            }
         }

         break;
      }
   }

   public void moveTowardTarget() {

      int targetX = 0;
      int targetY = 0;

      fired = false;

      // Keeps y from before the move, so the flash check at the end can tell whether the fighter
      // moved vertically.
      int worldY = y;

      switch (facing) {
      case 0:
         targetX = player.x - range;
         targetY = player.y;
         break;
      case 1:
         targetX = player.x;
         targetY = player.y - range;
         break;
      case 2:
         targetX = player.x + range;
         targetY = player.y;
         break;
      case 3:
         targetX = player.x;
         targetY = player.y + range;
         break;
      case 4:
         targetX = player.x - range;
         targetY = player.y - range;
         break;
      case 5:
         targetX = player.x + range;
         targetY = player.y - range;
         break;
      case 6:
         targetX = player.x - range;
         targetY = player.y + range;
         break;
      case 7:
         targetX = player.x + range;
         targetY = player.y + range;
         break;
      }

      // Types 4 and 8 head for a jittered point in the quadrant named by facing. That point is
      // recomputed only every 20 calls, so between refreshes they circle one spot.
      if (type == 4 || type == 8){
         
         if (waypointTimer <= 0) {
            waypointTimer = 20;

            switch (facing) {
            case 4:
               waypointX = 44;
               waypointY = 109;
               break;
            case 5:
               waypointX = 132;
               waypointY = 109;
               break;
            case 6:
               waypointX = 44;
               waypointY = 155;
               break;
            case 7:
               waypointX = 132;
               waypointY = 155;
               break;
            }

            // Moves the waypoint by randomInt(40) minus 20 on each axis.
            waypointX+= GameMidlet.randomInt(40) - 20;
            waypointY+= GameMidlet.randomInt(40) - 20;
         }

         targetX = waypointX;
         targetY = waypointY;

         waypointTimer--;

      }

      // Type 3 ignores facing and targets the diagonal corner of the player on its own side, at
      // range in both axes.
      if (type == 3){
         if (x < player.x) {
            if (y < player.y) { // top left
               targetX = player.x - range;
               targetY = player.y - range;
            } else { // bottom left
               targetX = player.x - range;
               targetY = player.y + range;
            }
         } else { // to the right
            if (y < player.y) { // top right
               targetX = player.x + range;
               targetY = player.y - range;
            } else { // bottom right
               targetX = player.x + range;
               targetY = player.y + range;
            }
         }
      }

      // Keeps the target inside 24..152 by 89..175. With player.x 10, facing 0 and range 40,
      // targetX becomes -30 and is raised to 24.
      if (targetX < 24)
         targetX = 24;
      else if (targetX > 152)
         targetX = 152;

      if (targetY < 89)
         targetY = 89;
      else if (targetY > 175)
         targetY = 175;

      moveDirY = 0;

      // Toward the target x moves +1 right or -2 left, and y moves 2 either way, as the static
      // steps say.
      if (!overlaps(player)){

         if (x < targetX) x+= rightStep;
         if (x > targetX) x+= leftStep;
         if (y < targetY){
            y+= verticalStep;
            moveDirY = 1;
         }
         if (y > targetY){
            y-= verticalStep;
            moveDirY = -1;
         }
      }
      else{
         // While overlapping the player, the fighter steps 2 pixels on each axis toward the side
         // the player is not on. If that takes y outside 79..186, it fires event 12 on itself
         // before the clamp below.
         if (player.x < x) x+= 2;
         else if (player.x > x) x-= 2;

         if (player.y < y) y+= 2;
         else if (player.y > y) y-= 2;

         if(y < 79 || y >= 187)
            handleEvent((byte) 12);
      }

      // The fighter position always ends inside 2..174 by 79..187, whatever the movement above
      // did.
      if (x < 2)
         x = 2;
      else if (x > 174)
         x = 174;

      if (y < 79)
         y = 79;
      else if (y > 187)
         y = 187;

      // While charging, blinkOn toggles every 6 updates. The shot fires on the 16th update, when
      // chargeTimer reaches 16, and all charge state is then reset.
      if (shooting) {
         chargeTimer++;

         blinkTimer++;
         if (blinkTimer > 5) {
            blinkTimer = 0;
            blinkOn = !blinkOn;
         }

         if (chargeTimer > 15) {
            fire();
            shooting = false;
            chargeTimer = 0;
            blinkOn = false;
         }
      } else {
         boolean ready = false;

         // Cooldown builds only while within 40 Manhattan pixels of the target.
         if (Math.abs(x - targetX) + Math.abs(y - targetY) < 40){
            cooldown++;
         }

         // Type 2 may start charging only when lined up with the player, within 5 pixels on the
         // cross axis and on the side its facing shoots toward. For example, facing 0 needs x <
         // player.x.
         if (type == 2) {
            switch (facing) {
            case 0:
               if (x < player.x) {
                  if (Math.abs(y - player.y) < 5) {
                     ready = true;
                  }
               }
               break;
            case 1:
               if (y < player.y) {
                  if (Math.abs(x - player.x) < 5) {
                     ready = true;
                  }
               }
               break;
            case 2:
               if (x > player.x) {
                  if (Math.abs(y - player.y) < 5) {
                     ready = true;
                  }
               }
               break;
            case 3:
               if (y > player.y) {
                  if (Math.abs(x - player.x) < 5) {
                     ready = true;
                  }
               }
               break;
            }

            // Type 2 adds one more every update, so its cooldown grows by 1 or 2.
            cooldown++;
            if (ready){
               if (cooldown > cooldownLimit){
                  cooldown = 0;
                  shooting = true;
               }
            }
         } else {
            if (cooldown > cooldownLimit) {
               cooldown = 0;
               shooting = true;
            }
         }
      }

      // The flash lasts until flashTimer passes 15, that is 16 updates, and then the wings settle.
      if (hitFlash) {
         flashTimer++;

         if (flashTimer > 15){
            hitFlash = false;
            moveDirY = 0;
         }
      } else if (y == worldY){
         moveDirY = 0;
      }
   }

   public void render(Graphics g) {

      int frame = 0;
      int effectFrame = 0;
      int wings = 0;

      int drawX = x;
      int drawY = y;

      int effectOffsetX = 0;
      int effectOffsetY = 0;

      // While flashing, render itself rewrites moveDirY through the cycle 0, 1, 0, -1 from
      // flashTimer, which makes the wings bob. moveTowardTarget resets it each update.
      if (hitFlash) {
         int f = flashTimer % 4;
         if(f == 2) moveDirY = 0;
         else if(f == 3) moveDirY = -1;
         else moveDirY = f;
      }

      // Maps motion to a wing frame before the swap below: -1 gives 2, 0 gives 3 and 1 gives 1.
      switch(moveDirY){
      case -1:
         wings = 2;
         break;
      case 0:
         wings = 3;
         break;
      case 1:
         wings = 1;
         break;
      }

      switch (type) {
      case 2:

         // Type 2 shows an aiming frame per facing. Its muzzle effect offsets match the shot
         // origin that fire uses.
         if (shooting) {
            switch (facing) {
            case 0:
               frame = 80;
               effectFrame = 35;
               effectOffsetX = 3;
               effectOffsetY = -20;
               break;
            case 1:
               frame = 63;
               effectFrame = 23;
               effectOffsetX = -4;
               effectOffsetY = -8;
               break;
            case 2:
               frame = 72;
               effectFrame = 36;
               effectOffsetX = -24;
               effectOffsetY = -20;
               break;
            case 3:
               frame = 62;
               effectFrame = 22;
               effectOffsetX = -4;
               effectOffsetY = -28;
               break;
            }
         } else {

            switch(moveDirY){
            case -1:
               frame = 67;
               break;
            case 0:
               frame = 68;
               break;
            case 1:
               frame = 69;
               break;
            }
         }
         break;

      case 3:
         if(shooting){

            int flash = 0;
            // The flash frames show on the last two charge updates, when chargeTimer is 14 and 15.
            if(chargeTimer > 13) flash = 1;
            
            switch(facing){

            case 4: case 6:
               wings = 3;
               if(flash == 0)
                  frame = 66;
               else
                  frame = 74;
               break;
            case 5: case 7:
               wings = 3;
               if(flash == 0)
                  frame = 54;
               else
                  frame = 53;
               break;
            }
         }
         else{
            
            switch(moveDirY){
            case -1:
               frame = 78;
               break;
            case 0:
               frame = 76;
               break;
            case 1:
               frame = 77;
               break;
            }
         }
      break;
      
      case 4:
      case 8:

         if(shooting){
            
            int flash = 0;
            if(chargeTimer > 13) flash = 1;
            
            switch(facing){
            
            case 4:
            case 6:
               if(flash == 0)
                  frame = 64;
               else
                  frame = 65;
               
               break;
            case 5:
            case 7:
               if(flash == 0)
                  frame = 60;
               else
                  frame = 61;
            
               break;
            }
         }
         else{

            switch(moveDirY){
            case -1:
               frame = 48;
               break;
            case 0:
               frame = 46;
               break;
            case 1:
               frame = 47;
               break;
            }
         }
         break;
      }

      // In state 2 the wings bob through stateTimer modulo 4, in the same way as the hit flash.
      switch (state) {
      case 2:
         int f = stateTimer%4;
         if(f == 2) moveDirY = 0;
         else if(f == 3) moveDirY = -1;
         else moveDirY = f;

         switch(moveDirY){
         case -1:
            wings = 2;
            break;
         case 0:
            wings = 3;
            break;
         case 1:
            wings = 1;
            break;
         }

         break;
      case 3:
         wings = 6;
         // Wings frame 7 shows while stateTimer is below 32. Entering state 3 from handleEvent at
         // 28 gives it for three rendered updates, but entering from state 2 at 31 gives frame 6
         // at once.
         if(stateTimer < 32) wings = 7;
         break;
      }

      // The body is drawn 3 pixels left of and 11 above the wings.
      drawX-= 3;
      drawY-= 11;
      
      // wing frames 2 and 3 are drawn swapped
      if(wings == 2) wings = 3;
      else if(wings == 3) wings = 2;
      
      GameScene.instance.assetSheet.drawFrame(g, (short) wings, x, y, true);

      // Only state 1 draws the body, so falling fighters show wings only.
      if (state == 1) {
         GameScene.instance.assetSheet.drawFrame(g, (short) frame, drawX, drawY, true);
         
         if(type == 2 && shooting && chargeTimer > 13){
            GameScene.instance.assetSheet.drawFrame(g, (short) effectFrame, x + effectOffsetX, y + effectOffsetY, true);
         }

         // Frames 66 and 54 are type 3's unflashed charge poses; they get an eye overlay that
         // changes with tick parity.
         if (frame == 66 || frame == 54){
            int eye = 39;
            if(tick%2 == 0) eye = 38;

            GameScene.instance.assetSheet.drawFrame(g, (short) eye, x - 7, y - 29, false);
         }
      }
   }

   public void handleEvent(byte event) {

      // Once a fighter is hit out of state 1, every event is ignored.
      if (state == 2 || state == 3)
         return;

      // Event 1 counts only during a hit flash, and type 3 ignores it even then.
      if (event == 1 && !hitFlash)
         return;

      // Event 4 starts a flash with no score and no state change.
      if (event == 4) {

         hitFlash = true;
         flashTimer = 0;

         return;
      }

      if (type == 3 && event == 1)
         return;

      // Events 1 and 12 score 100, event 10 scores nothing and every other event scores 450.
      switch (event) {
      case 1:
      case 12:
         GameScene.instance.addScore(100, x, y - 20);
         break;
      case 10:
         break;
      default:
         GameScene.instance.addScore(450, x, y - 20);
      }

      // Event 11 scores before this check, so it adds 450 even when it only starts a flash or
      // finds one already running.
      if (event == 11) {

         if (hitFlash)
            return;

         hitFlash = true;
         flashTimer = 0;

         return;
      }

      if (event == 2) {
         GameScene.instance.addSprite(new Enemy((byte) 9, x, y, 0, 0));
      }

      // A type 3 Enemy is spawned for every knockdown, with row 5, 3 or 4 chosen by fighter type.
      Enemy e = new Enemy((byte) 3, x, y, 0, 0);

      switch (type) {
      case 2:
         e.row = 5;
         break;
      case 3:
         e.row = 3;
         break;
      case 4:
      case 8:
         e.row = 4;
         break;
      }

      GameScene.instance.addSprite(e);

      // Event 1 leaves stateTimer as it was, while every other knockdown enters state 3 at 28.
      if (event == 1) {
         state = 2;
      } else {
         state = 3;
         stateTimer = 28;
      }
   }

   public void fire() {

      int drawX = 0;
      int drawY = 0;

      switch (type) {

      case 2:
         
         // The nearest actor in the line of fire is hit at once with event 2, and the shot still
         // travels to its position.
         Actor target = findTarget();

         int targetX = 0;
         int targetY = 0;

         if (target != null) {
            targetX = target.x;
            targetY = target.y;

            target.handleEvent((byte) 2);
         }
         else{
            // With no target, the shot aims at the screen edge along the facing, with one pixel of
            // offset on the cross axis.
            switch (facing) {
            case 0:
               targetX = 176;
               targetY = y + 1;
               break;
            case 1:
               targetX = x + 1;
               targetY = 208;
               break;
            case 2:
               targetX = 0;
               targetY = y + 1;
               break;
            case 3:
               targetX = x + 1;
               targetY = 0;
               break;
            }
         }

         // Muzzle offsets are added to both ends of the shot, so its path stays parallel to the
         // line from the fighter to the target.
         switch (facing) {
         case 0:
            drawX = 3;
            drawY = -20;
            break;
         case 1:
            drawX = -4;
            drawY = -8;
            break;
         case 2:
            drawX = -24;
            drawY = -20;
            break;
         case 3:
            drawX = -4;
            drawY = -28;
            break;
         }

         Enemy e = new Enemy((byte) 1, x + drawX, y + drawY, targetX + drawX, targetY + drawY);
         e.origin-= drawY;
         GameScene.instance.addSprite(e);

         hitFlash = true;
         flashTimer = 0;

         break;
      case 4:
      case 8:
         // Types 4 and 8 launch an arc Bomb from 16 pixels above toward the player's current
         // position.
         Bomb b = new Bomb(x, y - 16, 0, player.x, player.y, false);
         GameScene.instance.sprites.addElement(b);
         break;
      case 3:

            // Type 3 strikes only if the player is within 30 Manhattan pixels.
            if (Math.abs(x - player.x) + Math.abs(y - player.y) < 30)
               player.handleEvent((byte) 6);
            break;
      }

      fired = true;
   }

   public Actor findTarget() {

      // Candidates are any active actors of types 1 to 8 other than this fighter, including other
      // fighters.
      Actor closest = null;

      int dist = 1000;

      Vector sprites = GameScene.instance.sprites;
      
      for(int i=0;i<sprites.size();i++){

         Actor e = (Actor)sprites.elementAt(i);

         if(!e.active || e == this) continue;

         switch (e.type) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:

            boolean valid = true;

            // Type 1 is skipped while player.airborne, and type 5 while its Boss airborne flag is
            // set.
            if (e.type == 1 && player.airborne)
               valid = false;

            if (e.type == 5 && ((Boss)e).airborne)
               valid = false;

            if (valid) {

               switch (facing) {
               case 0: //facing right

                  // For horizontal facings, y must lie strictly between e.y plus twice boxTop and
                  // e.y plus boxBottom plus 2. Vertical facings instead need x strictly inside the
                  // box.
                  if (e.y + (e.boxTop * 2) < y) {
                     if (e.y + e.boxBottom + 2 > y) {
                        if (e.x > x) {

                           // The distance runs to the near box edge. For example, e.x 100 with
                           // boxLeft -13 and x 50 gives 37.
                           int d = e.x + e.boxLeft - x;

                           // The first candidate is always taken, so the 1000 start value never
                           // filters anything. Later ones must be strictly nearer, so ties keep
                           // the earlier actor.
                           if (closest == null){
                              closest = e;
                              dist = d;
                           }
                           else if (d < dist){
                              dist = d;
                              closest = e;
                           }
                        }
                     }
                  }

                  break;
               case 1: //facing down
                  
                  if (e.x + e.boxLeft < x) {
                     if (e.x + e.boxRight > x) {
                        if (e.y > y) {

                           int d = e.y + e.boxTop - y;

                           if (closest == null){
                              closest = e;
                              dist = d;
                           }
                           else if (d < dist){
                              dist = d;
                              closest = e;
                           }
                        }
                     }
                  }

                  break;
               case 2: //facing left
                  
                  if (e.y + (e.boxTop * 2) < y) {
                     if (e.y + e.boxBottom + 2 > y) {
                        if (e.x < x) {

                           int d = x - e.x - e.boxRight;

                           if (closest == null){
                              closest = e;
                              dist = d;
                           }
                           else if (d < dist){
                              dist = d;
                              closest = e;
                           }
                        }
                     }
                  }

                  break;
               case 3: // facing up
                  if (e.x + e.boxLeft < x) {
                     if (e.x + e.boxRight > x) {
                        if (e.y < y) {

                           int d = y - e.y - e.boxBottom;

                           if (closest == null){
                              closest = e;
                              dist = d;
                           }
                           else if (d < dist){
                              dist = d;
                              closest = e;
                           }
                        }
                     }
                  }
                  break;
               }
            }
         }
      }

      return closest;
   }
}
