/*
 * Moves and draws short-lived scrolling objects. Each call to update advances one instance by a
 * step that depends on its kind, and render draws that kind from the shared asset sheet or as a
 * plain line or text. The counters age and limit are advanced in update and read in render, so the
 * frame or colour shown depends on how many updates have run. Several kinds read scene state
 * through GameScene.instance, and kind 10 also clears GameScene.bonusSpawned when it leaves the
 * screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The kind selects both movement in update and drawing in render. Every branch ends by copying dead
 * into removed, so setting dead is enough to retire an enemy. Actor.type stays 0, so the type tests
 * of other sprites and findSprite never match an enemy.
 */
public class Enemy extends Actor {

    /**
     * Any value outside the handled cases does nothing in update or render, and such an enemy is
     * never removed.
     */
    public byte kind;
    private int endX;
    private int endY;
    public int age;
    /**
     * Has two meanings: for kind 3 it is the y at which falling stops, and for kind 1 it counts
     * updates and picks the line colour.
     */
    private int limit;
    public int variant;
    public boolean halted;
    private String text;
    public boolean dead;
    public int row;
    /**
     * Holds the starting y and is returned as the sort key, so the key stays fixed while a falling
     * kind 3 or a rising kind 12 changes y.
     */
    public int origin;
    public boolean persistent;
    /**
     * When set, a kind 5 enemy lives five times longer.
     */
    public boolean slow;
    /**
     * This is the vertical step for kind 3. It starts negative so the first moves go up.
     */
    private int speed;

    /**
     * x2 and y2 are the line end for kind 1; for kind 12, x2 is the number shown as text.
     */
    public Enemy(byte kind, int x, int y, int x2, int y2) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        endX = x2;
        endY = y2;
        dead = false;
        age = 0;
        limit = 0;
        active = true;
        interactive = true;
        origin = y;
        speed = -10;
        if (kind == 3) {
            // Type 3 falls only while y is below y + 1. Starting at y, y runs y-8, y-14,
            // y-18, y-20, y-20, y-18, y-14, y-8, y-2, then y+4, where it stops.
            limit = y + 1;
        } else if (kind == 12) {
            // The number is turned into text once here, and render reuses that string on every
            // frame.
            text = Integer.toString(x2);
        }
    }

    public int getSortKey() {
        return origin;
    }

    public void update() {
        switch (kind) {
            case 3:
                x -= 6;
                if (x < -10) {
                    dead = true;
                }
                age++;
                // The step grows by 2 on each update, giving -8, -6, -4, -2, 0, 2, 4, 6, and it
                // stays capped at 6.
                speed = Math.min(6, speed + 2);
                if (y < limit) {
                    y += speed;
                    x -= 2;
                }
                break;
            case 8:
                x -= 6;
                age++;
                // Kind 8 ends on its tenth update, when age becomes 10. Until then render shows
                // frame 26 for ages 0–2, frame 27 for ages 3–5 and frame 17 after that.
                if (age > 9) {
                    dead = true;
                }
                break;
            case 7:
                x -= 6;
                age++;
                // Kind 7 ends when age becomes 5, so render's cases for ages 0 to 4 cover its
                // whole life.
                if (age > 4) {
                    dead = true;
                }
                break;
            case 6:
                if (!halted) {
                    x -= 6;
                } else {
                    // While halted, kind 6 drifts right by 2 and cannot pass x < -10, so it is
                    // only removed after halted is cleared.
                    x += 2;
                }
                if (x < -10) {
                    dead = true;
                }
                break;
            case 5:
                age++;
                // Kind 5 never changes x here, so this test only fires if x was already negative.
                if (x < 0) {
                    dead = true;
                }
                // With slow false, kind 5 ends when age reaches 7. With slow true it ends when age
                // reaches 31.
                int maxAge = 6;
                if (slow) {
                    maxAge *= 5;
                }
                if (age > maxAge) {
                    dead = true;
                }
                break;
            case 2:
                x -= 6;
                age++;
                if (x < 0) {
                    dead = true;
                }
                // The age limit applies only while persistent is false.
                if (age > 6 && !persistent) {
                    dead = true;
                }
                break;
            case 1:
                limit++;
                // Kind 1 ends on its fourth update. Render switches to the second colour once
                // limit has reached 2.
                if (limit > 3) {
                    dead = true;
                }
                break;
            case 9:
                age++;
                if (age > 4) {
                    dead = true;
                }
                break;
            case 12:
                // rises one pixel, then scrolls like the cases below
                y--;
            case 4:
            case 10:
            case 11:
                // Kinds 4, 10, 11 and 12 stop scrolling while halted. They also stop while the
                // scene is in a transition with eventPhase at least 4 and eventType 3. Kind 12
                // still rises one pixel during both.
                if (!halted) {
                    if (GameScene.instance.inTransition && GameScene.instance.eventPhase >= 4 && GameScene.instance.eventType == 3) {
                        break;
                    }
                    x -= 6;
                    if (kind == 10) {
                        // Kind 10 skips the -10 test. It is removed only once its whole frame 101
                        // width has passed the left edge, and then bonusSpawned is cleared.
                        if (x < -GameScene.instance.assetSheet.getFrameWidth((short) 101)) {
                            GameScene.bonusSpawned = false;
                            dead = true;
                            break;
                        }
                        break;
                    }
                    if (x < -10) {
                        dead = true;
                    }
                }
                break;
        }
        removed = dead;
    }

    public void render(Graphics g) {
        switch (kind) {
            case 1:
                // limit is 0 or 1 for the first draws and then 2 or 3, so the colour changes
                // partway through the line's four updates.
                if (limit >= 2) {
                    g.setColor(7829248);
                } else {
                    g.setColor(16776960);
                }
                g.drawLine(x, y, endX, endY);
                break;
            case 2:
            case 5:
                int index;
                // Three frames cycle with age: age 0 draws 11, age 1 draws 33, age 2 draws 37, and
                // age 3 returns to 11.
                switch (age % 3) {
                    case 1:
                        index = 33;
                        break;
                    case 2:
                        index = 37;
                        break;
                    default:
                        index = 11;
                        break;
                }
                GameScene.instance.assetSheet.drawFrame(g, (short) index, x, y, true);
                break;
            case 3:
                // The frame advances once every two updates and stops at index 5 from age 10 on.
                // The row field picks which frameTable row is used.
                int val = Math.min(5, age / 2);
                GameScene.instance.assetSheet.drawFrame(g, GameScene.instance.assetSheet.frameTable[row][val], x, y, true);
                break;
            case 4:
                GameScene.instance.assetSheet.drawFrame(g, (short) 3, x, y, true);
                break;
            case 6:
                GameScene.instance.assetSheet.drawFrame(g, (short) 3, x, y, true);
                // The overlay is drawn 3 pixels left of and 11 pixels above the base frame. A
                // variant outside 0–2 draws the base frame only.
                int px = x - 3;
                int py = y - 11;
                switch (variant) {
                    case 0:
                        GameScene.instance.assetSheet.drawFrame(g, (short) 91, px, py, true);
                        break;
                    case 1:
                        GameScene.instance.assetSheet.drawFrame(g, (short) 31, px, py, true);
                        break;
                    case 2:
                        GameScene.instance.assetSheet.drawFrame(g, (short) 88, px, py, true);
                        break;
                }
                break;
            case 7:
                // At age 0 only the lower-left piece is drawn. At ages 1–3 both pieces step
                // through their frames, and at age 4 only the upper-right piece is left.
                switch (age) {
                    case 0:
                        GameScene.instance.assetSheet.drawFrame(g, (short) 117, x - 2, y + 2, true);
                        break;
                    case 1:
                        GameScene.instance.assetSheet.drawFrame(g, (short) 110, x - 2, y + 2, true);
                        GameScene.instance.assetSheet.drawFrame(g, (short) 118, x + 2, y - 2, true);
                        break;
                    case 2:
                        GameScene.instance.assetSheet.drawFrame(g, (short) 111, x - 2, y + 2, true);
                        GameScene.instance.assetSheet.drawFrame(g, (short) 115, x + 2, y - 2, true);
                        break;
                    case 3:
                        GameScene.instance.assetSheet.drawFrame(g, (short) 112, x - 2, y + 2, true);
                        GameScene.instance.assetSheet.drawFrame(g, (short) 113, x + 2, y - 2, true);
                        break;
                    case 4:
                        GameScene.instance.assetSheet.drawFrame(g, (short) 116, x + 2, y - 2, true);
                        break;
                }
                break;
            case 8:
                if (age < 3) {
                    GameScene.instance.assetSheet.drawFrame(g, (short) 26, x, y, true);
                } else if (age < 6) {
                    GameScene.instance.assetSheet.drawFrame(g, (short) 27, x, y, true);
                } else {
                    GameScene.instance.assetSheet.drawFrame(g, (short) 17, x, y, true);
                }
                break;
            case 9:
                for (int i = 0; i < 4; i++) {
                    // Four copies of frame 117 spread diagonally by 2 pixels per age step. Index 0
                    // goes right and up, 1 goes left and up, 2 goes right and down, and 3 goes
                    // left and down. At age 3, each copy is 6 pixels off on both axes.
                    GameScene.instance.assetSheet.drawFrame(g, (short) 117, x + (i % 2 == 0 ? 2 : -2) * age, y + (i / 2 > 0 ? 2 : -2) * age, true);
                }
                break;
            case 10:
                // Frame 101 is shifted down by the height difference so its bottom lines up with
                // frame 107's. For example, heights of 30 for frame 107 and 20 for frame 101 draw
                // it 10 pixels below y.
                GameScene.instance.assetSheet.drawFrame(g, (short) 101, x, y + GameScene.instance.assetSheet.getFrameHeight((short) 107) - GameScene.instance.assetSheet.getFrameHeight((short) 101), false);
                break;
            case 11:
                GameScene.instance.assetSheet.drawFrame(g, (short) 107, x, y, true);
                break;
            case 12:
                // A black copy goes first, and the coloured copy is drawn over it one pixel
                // down-right. The colour flips as y changes parity while rising.
                g.setColor(0);
                g.drawString(text, x, y, 0);
                g.setColor(y % 2 == 0 ? 65280 : 16777215);
                g.drawString(text, x + 1, y + 1, 0);
                break;
        }
    }
}
