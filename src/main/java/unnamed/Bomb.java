/*
 * Moves a bomb in one of two modes chosen at construction. The arc mode moves toward a target in
 * 1024-scaled fixed point, and the thrown mode drops from a start point using per-update offset
 * tables. In both modes velocityY acts as a height above the ground position, and render draws the
 * sprite shifted by it. Once velocityY turns positive, explode marks the bomb removed, adds a type
 * 2 Enemy and sends event 3 to every active actor within 40 Manhattan pixels. The thrown mode also
 * leaves a type 9 Trap.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Bomb extends Actor {

   /**
    * For the first ten thrown updates, entry frame is added to x and, shifted left by 12, to
    * velocityY.
    */
   private static final int[] xOffsets = { -1, -2, -1, 0, 1, 2, 3, 5, 7, 10, 10, 10, 10, 10 };
   private static final int[] yOffsets = { -1, -2, -1, 0, 0, 1, 2, 3, 4, 5, 5, 5, 5, 5 };

   public long targetX;
   public long targetY;

   /**
    * Arc-mode positions scaled by 1024; update divides them back into x and y.
    */
   public long posX;
   public long posY;

   public long velocityY;
   public long stepX;
   public long stepY;

   public long gravity;
   public long launchSpeed;

   private boolean falling;
   private int frame;

   public Animation anim;

   public boolean trailing;
   private int smokeTimer;

   public short imageId;

   public Bomb(int startX, int startY, int direction, int targetX, int targetY, boolean thrown) {

      // Inactive, so the active-only scan in explode skips the bomb itself.
      active = false;

      falling = thrown;

      if (!thrown) {

         posX = startX * 1024L;
         posY = startY * 1024L;

         this.targetX = targetX * 1024L;
         this.targetY = targetY * 1024L;

         velocityY = direction;

         stepX = GameMidlet.divFixed(this.targetX - posX, 20 << 10);
         stepY = GameMidlet.divFixed(this.targetY - posY, 20 << 10);

         long time = 5 << 10;

         // With direction 0, after n updates gravity is launchSpeed*(n-10) and velocityY is
         // launchSpeed*(n(n+1)/2-10n). For positive launchSpeed this is first above zero at n=20
         // (210 > 200), when the bomb explodes.
         launchSpeed = GameMidlet.divFixed(60 << 10, GameMidlet.mulFixed(time, time));
         gravity = -launchSpeed * 10;

         switch (GameMidlet.randomInt(3)) {
         case 0:
            imageId = 100;
            break;
         case 1:
            imageId = 109;
            break;
         default:
            imageId = 104;
         }
      } else {
         velocityY = -direction * 4096L;
         x = startX;
         y = startY;
      }
   }

   public synchronized void update() {

      if (!falling) {
         gravity+= launchSpeed;
         velocityY+= gravity;

         posX+= stepX;
         posY+= stepY;

         x = (int) (posX / 1024L);
         y = (int) (posY / 1024L);

         if (velocityY > 0)
            explode();

         if (trailing) {
            // Post-increment makes this true on every other update, starting with the first.
            if (smokeTimer++ % 2 == 0)
               GameScene.instance.sprites.addElement(new Enemy((byte) 8, x, y + (int) (velocityY / 2048L), 0, 0));
         }

      } else {

         if (frame < 10) {

            velocityY+= (yOffsets[frame] << 12);

            x+= xOffsets[frame];

            frame++;

         } else {

            // From the eleventh update on, the fall speeds up by a fixed 0x6000 and x keeps moving
            // 10 per update.
            velocityY+= 0x6000;
            x+= 10;
         }

         if (velocityY > 0) {
            explode();

            Trap t = new Trap();
            t.setup();

            t.type = 9;
            // Centers the trap horizontally on x using the width of frame 13.
            t.x = x - (GameScene.instance.assetSheet.getFrameWidth((short) 13) / 2);
            t.y = y - 2;

            GameScene.instance.sprites.addElement(t);
         }
      }
   }

   public void render(Graphics g) {

      if (!falling) {

         if (trailing) {
            GameScene.instance.assetSheet.drawFrame(g, imageId, x, y + (int) (velocityY / 2048L), true);
         } else {
            GameScene.instance.assetSheet.drawFrame(g, (short) 19, x, y + (int) (velocityY / 4096L), true);
            GameScene.instance.assetSheet.drawFrame(g, (short) 15, x, y, true);
         }
      } else {

         // anim is never set here, so the owner must assign it before a thrown bomb is rendered.
         anim.drawFrame(g, (short) 3, x, y + (int) (velocityY / 4096L), true);
         GameScene.instance.assetSheet.drawFrame(g, (short) 10, x - 3, y, true);
      }
   }

   private void explode() {

      removed = true;

      GameScene.instance.addSprite(new Enemy((byte) 2, x, y, 0, 0));

      Vector sprites = GameScene.instance.sprites;
      
      for(int i=0;i<sprites.size();i++){

         Actor e = (Actor)sprites.elementAt(i);

         if(!e.active) continue;

         long effectRadius = 40;

         if (Math.abs(x - e.x) + Math.abs(y - e.y) < effectRadius)
            e.handleEvent((byte) 3);
      }
   }
}
