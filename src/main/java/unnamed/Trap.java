package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Trap extends Actor {

    public void setup() {
        active = true;
        switch (type) {
            case 9:
                boxLeft = -3;
                boxTop = -3;
                boxRight = 23;
                boxBottom = 3;
                break;
            case 10:
                boxLeft = -14;
                boxTop = -1;
                boxRight = 0;
                boxBottom = 1;
                break;
        }
        // Places the drawn left edge (x + boxLeft) at 176. For type 9, x is 179.
        y = GameMidlet.randomInt(110 + boxTop) - boxTop + 77;
        x = 176 - boxLeft;
    }

    public int getSortKey() {
        if (type == 9) {
            // Kind 9 reports its top 1000 above y.
            return y - 1000;
        }
        if (type == 10) {
            return y - 1;
        }
        return y;
    }

    public synchronized void update() {
        // While paused, a trap neither scrolls nor hits.
        if (GameScene.instance.paused) {
            return;
        }
        x -= 6;
        if (x + 25 < 0) {
            removed = true;
        }
        Vector v = GameScene.instance.sprites;
        // Every nearby active actor gets the event again on each tick they overlap, including
        // the tick the trap is removed.
        for (int i = 0; i < v.size(); i++) {
            Actor s = (Actor) v.elementAt(i);
            if (s.active && overlaps(s)) {
                switch (type) {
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
        int dy = y + boxTop;
        if (type == 10) {
            ft = 12;
            // Kind 10 is drawn 15 above y and ignores boxTop.
            dy = y - 15;
        }
        GameScene.instance.assetSheet.drawFrame(g, (short) ft, x + boxLeft, dy, false);
    }
}
