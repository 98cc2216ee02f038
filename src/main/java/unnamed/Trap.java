package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Trap extends Actor {

    public void setup() {
        hittable = true;
        switch (kind) {
            case 9:
                offsetX = -3;
                offsetY = -3;
                hitOffset = 23;
                nearRange = 3;
                break;
            case 10:
                offsetX = -14;
                offsetY = -1;
                hitOffset = 0;
                nearRange = 1;
                break;
        }
        // Places the drawn left edge (posX + offsetX) at 176. For kind 9, posX is 179.
        posY = GameMidlet.randomInt(110 + offsetY) - offsetY + 77;
        posX = 176 - offsetX;
    }

    public int getTop() {
        if (kind == 9) {
            // Kind 9 reports its top 1000 above posY.
            return posY - 1000;
        }
        if (kind == 10) {
            return posY - 1;
        }
        return posY;
    }

    public synchronized void update() {
        // While paused, a trap neither scrolls nor hits.
        if (GameScene.instance.paused) {
            return;
        }
        posX -= 6;
        if (posX + 25 < 0) {
            removed = true;
        }
        Vector v = GameScene.instance.sprites;
        // Every nearby hittable actor gets the event again on each tick they overlap, including
        // the tick the trap is removed.
        for (int i = 0; i < v.size(); i++) {
            Actor s = (Actor) v.elementAt(i);
            if (s.hittable && isNear(s)) {
                switch (kind) {
                    case 9:
                        s.handleEvent((byte) 4);
                        break;
                    case 10:
                        s.handleEvent((byte) 10);
                        break;
                }
            }
        }
    }

    public void render(Graphics g) {
        int ft = 13;
        int dy = posY + offsetY;
        if (kind == 10) {
            ft = 12;
            // Kind 10 is drawn 15 above posY and ignores offsetY.
            dy = posY - 15;
        }
        GameScene.instance.assetSheet.drawFrame(g, (short) ft, posX + offsetX, dy, false);
    }
}
