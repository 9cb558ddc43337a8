/*
 * Builds enemy tanks from a tier code and runs their per-frame behaviour. createTank picks the
 * sprite files and stats for the tier, then copies them into the live combat fields. takeDamage,
 * tick and render share the hit-flash state: a hit starts a short countdown, tick runs it down
 * after AI and movement, and render draws a health bar while it lasts. avoidWalls snaps the tank
 * out of blocking tiles on the side it is moving toward, treating x as the horizontal centre and y
 * as the bottom of the sprite.
 */
package calriro;

import javax.microedition.lcdui.Graphics;

public final class Tank extends Warrior {

    byte tier;

    int spawnX;
    int spawnY;

    byte dropKind;

    int dropChance;

    int factoryIndex;

    /**
     * Ticks left in the health-bar flash. takeDamage sets it to 3, each live tick lowers it by
     * one, and it is clamped to 0 when the flash ends.
     */
    private byte hitTimer;

    /**
     * True while the health bar is drawn. takeDamage sets it, tick clears it and render reads it.
     */
    private boolean hitFlash;

    /**
     * Private, so tanks are made through createTank, which fills in the tier's stats.
     */
    private Tank(String spritePath, String sheetPath) {
        super(spritePath, sheetPath);
    }

    /**
     * The tens digit of the tier picks the sprite file shared by a pair, and the units digit picks
     * the image and variant. Each x2 variant has more maxHp and score and a larger scan range than
     * its x1; for example, 12 reuses tank11.sprite with tank12.png and has maxHp 125 against 100.
     * A tier with no case returns null, so callers must check the result.
     */
    public static Tank createTank(byte tier) {
        // Stays null when the tier matches no case, which is also what skips the setup block
        // below.
        Tank t = null;
        switch (tier) {
            case 11:
                t = new Tank("/tank/tank11.sprite", "/tank/tank11.png");
                t.maxHp = 100;
                t.baseSpeed = 3;
                t.cannon.setKind((byte) 1);
                t.score = 10;
                t.frameDelay = 10;
                t.regenRate = 0;
                t.setScanRange(160, 96, 96);
                break;
            case 12:
                t = new Tank("/tank/tank11.sprite", "/tank/tank12.png");
                t.maxHp = 125;
                t.baseSpeed = 3;
                t.cannon.setKind((byte) 1);
                t.score = 12;
                t.frameDelay = 10;
                t.regenRate = 0;
                t.setScanRange(192, 128, 128);
                break;
            case 21:
                t = new Tank("/tank/tank21.sprite", "/tank/tank21.png");
                t.maxHp = 150;
                t.baseSpeed = 3;
                t.cannon.setKind((byte) 2);
                t.score = 40;
                t.frameDelay = 10;
                t.regenRate = 0;
                t.setScanRange(160, 96, 96);
                break;
            case 22:
                t = new Tank("/tank/tank21.sprite", "/tank/tank22.png");
                t.maxHp = 225;
                t.baseSpeed = 3;
                t.cannon.setKind((byte) 2);
                t.score = 45;
                t.frameDelay = 10;
                t.regenRate = 0;
                t.setScanRange(192, 128, 128);
                break;
            case 31:
                t = new Tank("/tank/tank31.sprite", "/tank/tank31.png");
                t.maxHp = 250;
                t.baseSpeed = 5;
                t.cannon.setKind((byte) 3);
                t.score = 30;
                t.frameDelay = 15;
                t.regenRate = 0;
                t.setScanRange(160, 96, 96);
                break;
            case 32:
                t = new Tank("/tank/tank31.sprite", "/tank/tank32.png");
                t.maxHp = 275;
                t.baseSpeed = 5;
                t.cannon.setKind((byte) 3);
                t.score = 35;
                t.frameDelay = 15;
                t.regenRate = 0;
                t.setScanRange(192, 128, 128);
                break;
            case 41:
                t = new Tank("/tank/tank41.sprite", "/tank/tank41.png");
                t.maxHp = 350;
                t.baseSpeed = 3;
                t.cannon.setKind((byte) 1);
                t.score = 15;
                t.frameDelay = 15;
                t.regenRate = 0;
                t.setScanRange(160, 96, 96);
                break;
            case 42:
                t = new Tank("/tank/tank41.sprite", "/tank/tank42.png");
                t.maxHp = 375;
                t.baseSpeed = 3;
                t.cannon.setKind((byte) 1);
                t.score = 18;
                t.frameDelay = 15;
                t.regenRate = 0;
                t.setScanRange(192, 128, 128);
                break;
            case 51:
                t = new Tank("/tank/tank51.sprite", "/tank/tank51.png");
                t.maxHp = 400;
                t.baseSpeed = 4;
                t.cannon.setKind((byte) 2);
                t.score = 50;
                t.frameDelay = 15;
                t.regenRate = 0;
                t.setScanRange(160, 96, 96);
                break;
            case 52:
                t = new Tank("/tank/tank51.sprite", "/tank/tank52.png");
                t.maxHp = 450;
                t.baseSpeed = 4;
                t.cannon.setKind((byte) 2);
                t.score = 55;
                t.frameDelay = 15;
                t.regenRate = 0;
                t.setScanRange(192, 128, 128);
                break;
            case 61:
                t = new Tank("/tank/tank61.sprite", "/tank/tank61.png");
                t.maxHp = 525;
                t.baseSpeed = 5;
                t.cannon.setKind((byte) 3);
                t.score = 40;
                t.frameDelay = 20;
                t.regenRate = 0;
                t.setScanRange(160, 96, 96);
                break;
            case 62:
                t = new Tank("/tank/tank61.sprite", "/tank/tank62.png");
                t.maxHp = 560;
                t.baseSpeed = 5;
                t.cannon.setKind((byte) 3);
                t.score = 45;
                t.frameDelay = 20;
                t.regenRate = 0;
                t.setScanRange(192, 128, 128);
                break;
            case 71:
                t = new Tank("/tank/tank71.sprite", "/tank/tank71.png");
                t.maxHp = 600;
                t.baseSpeed = 3;
                t.cannon.setKind((byte) 1);
                t.score = 20;
                t.frameDelay = 20;
                t.regenRate = 0;
                t.setScanRange(160, 96, 96);
                break;
            case 72:
                t = new Tank("/tank/tank71.sprite", "/tank/tank72.png");
                t.maxHp = 700;
                t.baseSpeed = 3;
                t.cannon.setKind((byte) 1);
                t.score = 22;
                t.frameDelay = 20;
                t.regenRate = 0;
                t.setScanRange(192, 128, 128);
                break;
            // Tier 81 starts at the 192/128/128 scan range that other pairs give only their x2
            // variant, and 82 goes a step further at 224/160/160.
            case 81:
                t = new Tank("/tank/tank81.sprite", "/tank/tank81.png");
                t.maxHp = 600;
                t.baseSpeed = 4;
                t.cannon.setKind((byte) 4);
                t.score = 40;
                t.frameDelay = 25;
                t.regenRate = 0;
                t.setScanRange(192, 128, 128);
                break;
            case 82:
                t = new Tank("/tank/tank81.sprite", "/tank/tank82.png");
                t.maxHp = 650;
                t.baseSpeed = 4;
                t.cannon.setKind((byte) 4);
                t.score = 45;
                t.frameDelay = 25;
                t.regenRate = 0;
                t.setScanRange(224, 160, 160);
                break;
        }

        // The initial action, state and visibility are applied only after the tier stats are in
        // place, because applyTierStats reads maxHp, baseSpeed and score.
        if (t != null) {
            t.setAction((byte) -1);
            t.setState((byte) -10);
            t.setVisible(true);
            t.applyTierStats();
        }

        return t;
    }

    /**
     * Copies the tier table into the live combat fields: hp starts full, speed takes baseSpeed and
     * attack takes score. Because of that, tuning score in the factory also changes damage.
     */
    private void applyTierStats() {
        hp = maxHp;
        speed = baseSpeed;
        // Tier 21 therefore attacks with 40, while the tougher tier 31 attacks with only 30.
        attack = score;
    }

    public final void tick() {
        // A dead tank also skips the flash countdown, so hitFlash keeps whatever value it had at
        // death.
        if (isDead()) return;
        updateAi();
        update();
        // With hitTimer at 3, three live ticks lower it to 2, 1 and 0, and the flash clears on the
        // third.
        if (hitFlash) {
            hitTimer--;
            if (hitTimer <= 0) {
                hitFlash = false;
                hitTimer = 0;
            }
        }
    }

    /**
     * Checks two tile cells on the leading edge for the current direction. If either one blocks,
     * the tank is moved so it just touches that tile's edge; cells outside the map are skipped.
     * States other than the four directions leave the position as it is.
     */
    public final void avoidWalls() {
        int ty1;
        int tx1;
        int ty2;
        int tx2;

        switch (state) {
            case STATE_RIGHT:
                // moving right: push back left of a blocking tile
                ty1 = (y - height) / map.tileHeight;
                tx1 = (x + width / 2) / map.tileWidth;
                ty2 = (y - 2) / map.tileHeight;
                tx2 = tx1;
                if (ty1 >= 0 && ty1 <= map.rowCount - 1 && tx1 >= 0 && tx1 <= map.colCount - 1) {
                    if (((TileMap) map).isBlocking(ty1, tx1)) {
                        // Aligns the right edge of the sprite with the left edge of the blocking
                        // column, because x is the horizontal centre.
                        x = tx1 * map.tileWidth - width / 2;
                    }
                }
                if (ty2 >= 0 && ty2 <= map.rowCount - 1 && tx2 >= 0 && tx2 <= map.colCount - 1) {
                    if (((TileMap) map).isBlocking(ty2, tx2)) {
                        // Uses tx1 because tx2 was set equal to it.
                        x = tx1 * map.tileWidth - width / 2;
                    }
                }
                break;
            case STATE_LEFT:
                // moving left: push back right of a blocking tile
                ty1 = (y - height) / map.tileHeight;
                tx1 = (x - width / 2) / map.tileWidth;
                ty2 = (y - 2) / map.tileHeight;
                tx2 = tx1;
                if (ty1 >= 0 && ty1 <= map.rowCount - 1 && tx1 >= 0 && tx1 <= map.colCount - 1) {
                    if (((TileMap) map).isBlocking(ty1, tx1)) {
                        // Example with tileWidth 16 and width 24 at x = 28: tx1 = 16 / 16 = 1; if
                        // that cell blocks, x = 32 + 12 = 44, so the left edge sits at 32, the
                        // right edge of column 1.
                        x = (tx1 + 1) * map.tileWidth + width / 2;
                    }
                }
                if (ty2 >= 0 && ty2 <= map.rowCount - 1 && tx2 >= 0 && tx2 <= map.colCount - 1) {
                    if (((TileMap) map).isBlocking(ty2, tx2)) {
                        x = (tx1 + 1) * map.tileWidth + width / 2;
                    }
                }
                break;
            case STATE_DOWN:
                // moving down: push back above a blocking tile
                ty1 = y / map.tileHeight;
                tx1 = (x - width / 2) / map.tileWidth;
                ty2 = ty1;
                tx2 = (x + width / 2) / map.tileWidth;
                if (ty1 >= 0 && ty1 <= map.rowCount - 1 && tx1 >= 0 && tx1 <= map.colCount - 1) {
                    if (((TileMap) map).isBlocking(ty1, tx1)) {
                        y = ty1 * map.tileHeight;
                    }
                }
                if (ty2 >= 0 && ty2 <= map.rowCount - 1 && tx2 >= 0 && tx2 <= map.colCount - 1) {
                    if (((TileMap) map).isBlocking(ty2, tx2)) {
                        y = ty1 * map.tileHeight;
                    }
                }
                break;
            case STATE_UP:
                // moving up: push back below a blocking tile
                ty1 = (y - height) / map.tileHeight;
                tx1 = (x - width / 2) / map.tileWidth;
                ty2 = ty1;
                tx2 = (x + width / 2) / map.tileWidth;
                if (ty1 >= 0 && ty1 <= map.rowCount - 1 && tx1 >= 0 && tx1 <= map.colCount - 1) {
                    if (((TileMap) map).isBlocking(ty1, tx1)) {
                        // Puts the top edge just below the blocking row. height is added back
                        // because y measures the bottom of the sprite.
                        y = (ty1 + 1) * map.tileHeight + height;
                    }
                }
                if (ty2 >= 0 && ty2 <= map.rowCount - 1 && tx2 >= 0 && tx2 <= map.colCount - 1) {
                    if (((TileMap) map).isBlocking(ty2, tx2)) {
                        y = (ty1 + 1) * map.tileHeight + height;
                    }
                }
                break;
        }
    }

    public final void render(Graphics g) {
        if (visible) {
            // Subtracts the engine's scroll offset to turn world coordinates into screen
            // coordinates.
            super.drawAt(g, x - map.engine.offsetX, y - map.engine.offsetY);
            if (hitFlash) {
                g.setColor(0xFF0000);
                // The red fill is scaled to hp by multiplying before dividing, so integer
                // precision is kept. For example, width 24 with hp 50 of maxHp 100 fills 12
                // pixels. The bar starts 9 pixels below the sprite top.
                g.fillRect(x - map.engine.offsetX - width / 2 + 1, y - map.engine.offsetY - height + 9, hp * width / maxHp, 4);
                g.setColor(0xFF);
                // The outline is one pixel left of and above the 4-pixel fill and 5 pixels tall,
                // so it frames the fill.
                g.drawRect(x - map.engine.offsetX - width / 2, y - map.engine.offsetY - height + 8, width, 5);
            }
        }
    }

    /**
     * Every hit shows the health bar for three ticks. A new hit during the flash restarts the
     * count.
     */
    public final void takeDamage(int amount) {
        // The superclass lowers hp first, so the bar drawn during the flash already shows the
        // reduced health.
        super.takeDamage(amount);
        hitFlash = true;
        hitTimer = 3;
    }
}
