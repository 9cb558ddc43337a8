/*
 * A facing-based combatant that walks a tile map, fires through its Spawner into a shared Bullet
 * pool, regenerates health, and can be driven by key presses or by its own AI. Input enters
 * through pressKey and releaseKey, which set the facing (state) and the action. Each tick,
 * update() moves and clamps the sprite for ACT_RUN or fires for ACT_READY, then advances the
 * animation, ticks the cannon and regenerates. updateAi() drives the warrior through the same path
 * by pressing synthetic keys. setMap must be called before the warrior runs or turns, because
 * avoidWalls and clampToMap read the map, and avoidWalls casts it to TileMap.
 */
package calriro;

import java.util.Vector;

public class Warrior extends Entity {
    /**
     * Facing values -1 to -4 are the same numbers pressKey accepts as key codes for those
     * directions.
     */
    final static byte STATE_UP = -1;
    final static byte STATE_DOWN = -2;
    final static byte STATE_LEFT = -3;
    final static byte STATE_RIGHT = -4;
    /**
     * Action values are negative and distinct from the facing values, so the state and action byte
     * fields never share a meaning.
     */
    final static byte ACT_STAND = -10;
    final static byte ACT_RUN = -11;
    final static byte ACT_DEAD = -12;
    final static byte ACT_READY = -13;
    byte cannonKind;
    int speed;
    int baseSpeed;
    protected int hp;
    int maxHp;
    int frameDelay;
    int score;
    int attack;
    byte state;
    byte prevState;
    int regenRate;
    /**
     * Counts update ticks toward the next regeneration step and is reset at 20.
     */
    private int tickCount;
    Spawner cannon;
    private Bullet[] bullets;
    byte action;
    /**
     * One flag per control (0 up, 1 down, 2 left, 3 right, 4 fire). The flags make pressKey ignore
     * a repeated press and let releaseKey detect when every control is up.
     */
    private boolean[] keysHeld;
    boolean active;
    GameProfile map;
    /**
     * Sizes for the scanForTargets rectangle: scanWidth reaches ahead of the facing, scanHeight
     * reaches behind it, and scanOffset is half the sideways extent.
     */
    private int scanWidth;
    private int scanHeight;
    private int scanOffset;
    /**
     * Rectangle that clampToBounds keeps the sprite inside; it is all zero until setBounds is
     * called.
     */
    private int minX, minY;
    private int boundsWidth, boundsHeight;
    /**
     * Warriors that scanForTargets may pick as a target; null entries are dropped during the scan
     * and a dead target is dropped in updateAi.
     */
    private Vector enemies;
    private Warrior target;
    /**
     * updateAi reads this value. 10 disables the AI, 11 picks random moves and shots, 12 chases
     * and shoots a target, and 13 and 14 stop choosing actions once a target is held.
     */
    private byte mode;
    /**
     * Together with modeReady, makes the AI decide only once every 6 updateAi calls; the last
     * synthetic key stays held in between.
     */
    private byte modeTimer;
    private boolean modeReady;
    /**
     * Last synthetic key the AI pressed, kept so it can be released before the next press.
     */
    private int lastKey;
    /**
     * Scratch reference used inside the scan loop and cleared after it.
     */
    private Warrior candidate;

    /**
     * Starts inactive and facing up. setState moves state from 0 to STATE_UP, so prevState becomes
     * 0. action stays 0 until a key press or setAction sets it, so update neither moves nor fires.
     */
    public Warrior(String spriteFile, String imageFile) {
        super(spriteFile, imageFile);
        if (keysHeld == null) {
            keysHeld = new boolean[5];
            clearKeys();
        }
        if (cannon == null)
            cannon = new Spawner();
        if (enemies == null)
            enemies = new Vector();
        active = false;
        setState(STATE_UP);
    }

    public final void clearKeys() {
        for (int i = 0; i < keysHeld.length; i++)
            keysHeld[i] = false;
    }

    /**
     * Keeps the kind here and passes it to the Spawner that creates the bullets.
     */
    public final void setCannonKind(byte kind) {
        cannonKind = kind;
        cannon.setKind(kind);
    }

    public final void setBullets(Bullet[] pool) {
        bullets = pool;
    }

    /**
     * Also marks the AI ready, so the next updateAi call decides at once instead of waiting out
     * the timer.
     */
    public final void setMode(byte m) {
        mode = m;
        modeReady = true;
    }

    /**
     * Moves speed pixels along the facing. active is set by ACT_RUN and cleared only when every
     * key is released, so a standing warrior does not drift.
     */
    public final void applyMove() {
        if (!active)
            return;
        switch (state) {
        case STATE_UP:
            move(0, -speed);
            break;
        case STATE_DOWN:
            move(0, speed);
            break;
        case STATE_LEFT:
            move(-speed, 0);
            break;
        case STATE_RIGHT:
            move(speed, 0);
            break;
        }
    }

    /**
     * Muzzle points are measured from x as the horizontal centre and y as the bottom edge. With
     * height 32 facing up, the bullet starts at y-34, just above the top at y-32; facing down, it
     * starts at y-4.
     */
    public final void fire() {
        switch (state) {
        case STATE_UP:
            cannon.spawn(bullets, this, STATE_UP,  x,  y - height / 2 - 18);
            break;
        case STATE_DOWN:
            cannon.spawn(bullets, this, STATE_DOWN, x, y - height / 2 + 12);
            break;
        case STATE_LEFT:
            cannon.spawn(bullets, this, STATE_LEFT, x -  16, y - height / 2 - 8);
            break;
        case STATE_RIGHT:
            cannon.spawn(bullets, this, STATE_RIGHT,  x + 16, y - height / 2 - 8);
            break;
        }
    }

    /**
     * Frame size is refreshed first because the wall and edge checks use width and height. For
     * ACT_RUN the order is move, wall snap, bounds clamp, then map clamp, so the map edge has the
     * final say.
     */
    public final void update() {
        if (isDead()) return;
        width = getFrameWidth();
        height = getFrameHeight();
        switch (action) {
        case ACT_READY:
            fire();
            break;
        case ACT_RUN:
            applyMove();
            avoidWalls();
            clampToBounds();
            clampToMap();
            break;
        }
        nextFrame();
        cannon.tick();
        regenerate();
    }

    // '2', '8', '4', '6' and '5' are the keypad equivalents of the direction and fire keys
    public final void pressKey(int key) {
        // A key already held is ignored, so holding a key does not restart the animation each
        // time. Fire sets ACT_READY without changing the facing, and update then fires every tick
        // until the action changes.
        if (isDead()) return;
        switch (key) {
        case -1:
        case '2':
            if (keysHeld[0]) break;
            keysHeld[0] = true;
            setState(STATE_UP);
            setAction(ACT_RUN);
            break;

        case -2:
        case '8':
            if (keysHeld[1]) break;
            keysHeld[1] = true;
            setState(STATE_DOWN);
            setAction(ACT_RUN);
            break;

        case -3:
        case '4':
            if (keysHeld[2]) break;
            keysHeld[2] = true;
            setState(STATE_LEFT);
            setAction(ACT_RUN);
            break;

        case -4:
        case '6':
            if (keysHeld[3]) break;
            keysHeld[3] = true;
            setState(STATE_RIGHT);
            setAction(ACT_RUN);
            break;

        case -5:
        case '5':
            if (keysHeld[4]) break;
            keysHeld[4] = true;
            setAction(ACT_READY);
            break;
        }
    }

    /**
     * Releasing one key leaves state and action as they were. Holding up and then right, then
     * releasing right, keeps the warrior running right, because the facing is not restored.
     */
    public final void releaseKey(int key) {
        if (isDead()) return;
        switch (key) {
        case -1:
        case '2':
            keysHeld[0] = false;
            break;

        case -2:
        case '8':
            keysHeld[1] = false;
            break;

        case -3:
        case '4':
            keysHeld[2] = false;
            break;

        case -4:
        case '6':
            keysHeld[3] = false;
            break;

        case -5:
        case '5':
            keysHeld[4] = false;
            break;
        }

        // Only when all five flags are clear does the warrior stop and show its standing pose.
        if (!keysHeld[4]
            && !keysHeld[0]
            && !keysHeld[1]
            && !keysHeld[2]
            && !keysHeld[3]) {
            active = false;
            setAction(ACT_STAND);
        }
    }

    /**
     * A repeated action is ignored, except ACT_RUN when state differs from prevState. prevState
     * changes only in setState, so after any turn each repeated ACT_RUN reapplies the run
     * animation. Animation indices are 0, 2, 4 and 6 for running left, right, up and down; firing
     * uses the next index up; standing uses 8 to 11.
     */
    public final void setAction(byte act) {
        if (action == act) {
            if (action != ACT_RUN
                || state == prevState)
                return;
        }
        action = act;
        switch (action) {
        case ACT_READY:
            switch (state) {
            case STATE_UP:
                setAnimation(5);
                break;

            case STATE_DOWN:
                setAnimation(7);
                break;

            case STATE_LEFT:
                setAnimation(1);
                break;

            case STATE_RIGHT:
                setAnimation(3);
                break;
            }
            break;

        case ACT_RUN:
            active = true;
            switch (state) {
            case STATE_UP:
                setAnimation(4);
                break;

            case STATE_DOWN:
                setAnimation(6);
                break;

            case STATE_LEFT:
                setAnimation(0);
                break;

            case STATE_RIGHT:
                setAnimation(2);
                break;
            }
            break;

        case ACT_STAND:
            switch (state) {
            case STATE_UP:
                setAnimation(10);
                break;

            case STATE_LEFT:
                setAnimation(8);
                break;

            case STATE_DOWN:
                setAnimation(11);
                break;

            case STATE_RIGHT:
                setAnimation(9);
                break;
            }
            break;

        // Hides the sprite and clears the held keys. isDead then blocks update and all key input.
        case ACT_DEAD:
            setVisible(false);
            for (int i = 0; i < keysHeld.length; i++)
                keysHeld[i] = false;
            break;
        }
    }

    /**
     * While hp is below maxHp, every 20th call adds regenRate, capped at maxHp. For example, with
     * maxHp 100, hp 95 and regenRate 10, hp reaches 100 after 20 ticks. If heal fills hp
     * mid-count, the partial count carries over to the next time hp drops.
     */
    public final void regenerate() {
        if (hp < maxHp) {
            tickCount++;
            if (tickCount >= 20) {
                hp += regenRate;
                if (hp > maxHp) hp = maxHp;
                tickCount = 0;
            }
        }
    }

    /**
     * Scales attack by the cannon price as a percentage, truncating. attack 30 with price 150
     * gives 45, and attack 3 with price 10 gives 0.
     */
    public final int getDamage() {
        return attack * cannon.price / 100;
    }

    /**
     * prevState is overwritten only when the facing value actually changes; setAction relies on it
     * to detect a turn.
     */
    public final void setState(byte st) {
        if (state == st) return;
        prevState = state;
        switch (st) {
        case STATE_UP:
            state = STATE_UP;
            break;

        case STATE_DOWN:
            state = STATE_DOWN;
            break;

        case STATE_LEFT:
            state = STATE_LEFT;
            break;

        case STATE_RIGHT:
            state = STATE_RIGHT;
            break;
        }
    }

    public void heal(int hpGain) {
        hp += hpGain;
        if (hp > maxHp) hp = maxHp;
    }

    /**
     * hp is floored at 0 when death is triggered. Later calls pass ACT_DEAD again, which setAction
     * ignores as a repeat.
     */
    public void takeDamage(int dmg) {
        hp -= dmg;
        if (hp <= 0) {
            hp = 0;
            setAction(ACT_DEAD);
        }
    }

    public final boolean isDead() {
        if (action == ACT_DEAD) return true;
        return false;
    }

    /**
     * Damage equal to the current hp drops it to exactly 0. When hp is already 0, takeDamage(0)
     * still marks the warrior dead.
     */
    public final void killOutright() {
        takeDamage(hp);
    }

    public final void setMap(GameProfile map) {
        this.map = map;
    }

    public final void setPosition(int x, int y) {
        moveTo(x, y);
    }

    public final void setScanRange(int w, int h, int offset) {
        scanWidth = w;
        scanHeight = h;
        scanOffset = offset;
    }

    public final void setBounds(int x, int y, int w, int h) {
        minX = x;
        minY = y;
        boundsWidth = w;
        boundsHeight = h;
    }

    /**
     * Only the edge in the facing direction is checked, since movement follows the facing. The
     * left edge is x-width/2, the top is y-height and the bottom is y. With minX 0 and width 20,
     * moving left keeps x at 10 or more.
     */
    public final void clampToBounds() {
        switch (state) {
        case STATE_LEFT:
            if (x < minX + width / 2)
                x = minX + width / 2;
            break;

        case STATE_RIGHT:
            if (x > (minX + boundsWidth) - width / 2)
                x = (minX + boundsWidth) - width / 2;
            break;

        case STATE_UP:
            if (y < minY + height)
                y = minY + height;
            break;

        case STATE_DOWN:
            if (y > minY + boundsHeight)
                y = minY + boundsHeight;
            break;
        }
    }

    /**
     * Same edge rules as clampToBounds, with the origin fixed at 0,0 and the limits taken from the
     * map size.
     */
    public final void clampToMap() {
        switch (state) {
        case STATE_LEFT:
            if (x < width / 2)
                x = width / 2;
            break;

        case STATE_RIGHT:
            if (x > map.mapWidth - width / 2)
                x = map.mapWidth - width / 2;
            break;

        case STATE_UP:
            if (y < height)
                y = height;
            break;

        case STATE_DOWN:
            if (y > map.mapHeight)
                y = map.mapHeight;
            break;
        }
    }

    /**
     * Samples two points on the leading edge, turns them into tile row and column, and skips any
     * cell outside the grid. If either cell blocks, the sprite snaps flush against that tile.
     * Moving down with tileHeight 16 and y 35 gives row 2; if that row blocks, y becomes 32,
     * putting the bottom on the tile's top.
     */
    public void avoidWalls() {
        switch (state) {
        case STATE_DOWN: {
            int row = y / map.tileHeight;
            int col = (x - width / 2) / map.tileWidth;
            int row2 = row;
            int col2 = (x + width / 2) / map.tileWidth;
            if (row >= 0 && row <= map.rowCount-1 && col >= 0 && col <= map.colCount-1
                && ((TileMap) map).isBlocking(row, col))
                y = row * map.tileHeight;
            if (row2 >= 0 && row2 <= map.rowCount-1 && col2 >= 0 && col2 <= map.colCount-1
                && ((TileMap) map).isBlocking(row2, col2))
                y = row * map.tileHeight;
            break;
        }

        case STATE_UP: {
            int row = (y - height) / map.tileHeight;
            int col = (x - width / 2) / map.tileWidth;
            int row2 = row;
            int col2 = (x + width / 2) / map.tileWidth;
            if (row >= 0 && row <= map.rowCount-1 && col >= 0 && col <= map.colCount-1
                && ((TileMap) map).isBlocking(row, col))
                y = (row + 1) * map.tileHeight + height;
            if (row2 >= 0 && row2 <= map.rowCount-1 && col2 >= 0 && col2 <= map.colCount-1
                && ((TileMap) map).isBlocking(row2, col2))
                y = (row + 1) * map.tileHeight + height;
            break;
        }

        case STATE_RIGHT: {
            int row = (y - height) / map.tileHeight;
            int col = (x + width / 2) / map.tileWidth;
            // Samples just above the bottom edge. With y 32 and tileHeight 16, y/16 would be row 2
            // under the feet, while (y-2)/16 is row 1, the row the sprite stands in.
            int row2 = (y - 2) / map.tileHeight;
            int col2 = col;
            if (row >= 0 && row <= map.rowCount-1 && col >= 0 && col <= map.colCount-1
                && ((TileMap) map).isBlocking(row, col))
                x = col * map.tileWidth - width / 2;
            if (row2 >= 0 && row2 <= map.rowCount-1 && col2 >= 0 && col2 <= map.colCount-1
                && ((TileMap) map).isBlocking(row2, col2))
                x = col * map.tileWidth - width / 2;
            break;
        }

        case STATE_LEFT: {
            int row = (y - height) / map.tileHeight;
            int col = (x - width / 2) / map.tileWidth;
            int row2 = (y - 2) / map.tileHeight;
            int col2 = col;
            if (row >= 0 && row <= map.rowCount-1 && col >= 0 && col <= map.colCount-1
                && ((TileMap) map).isBlocking(row, col))
                x = (col + 1) * map.tileWidth + width / 2;
            if (row2 >= 0 && row2 <= map.rowCount-1 && col2 >= 0 && col2 <= map.colCount-1
                && ((TileMap) map).isBlocking(row2, col2))
                x = (col + 1) * map.tileWidth + width / 2;
            break;
        }
        }
    }

    /**
     * Remainders 0 to 3 press a direction. 4 presses nothing, so the key from the last decision
     * stays held.
     */
    private void chooseRandomAction() {
        switch (GameUtils.nextRandomAbs() % 5) {
        case 0:
            pressUp();
            break;

        case 1:
            pressDown();
            break;

        case 2:
            pressLeft();
            break;

        case 3:
            pressRight();
            break;
        }
    }

    /**
     * Remainders 0 to 3 press a direction, 4 and 5 fire, and 6 presses nothing.
     */
    private void chooseCombatAction() {
        switch (GameUtils.nextRandomAbs() % 7) {
        case 0:
            pressUp();
            break;

        case 1:
            pressDown();
            break;

        case 2:
            pressLeft();
            break;

        case 3:
            pressRight();
            break;

        case 4:
        case 5:
            pressFire();
            break;
        }
    }

    /**
     * '2' maps to STATE_UP in pressKey; the same mapping links '8', '4', '6' and '5' to down,
     * left, right and fire.
     */
    private void pressUp() {
        releaseLastKey();
        lastKey = '2';
        pressKey(lastKey);
    }

    private void pressDown() {
        releaseLastKey();
        lastKey = '8';
        pressKey(lastKey);
    }

    private void pressLeft() {
        releaseLastKey();
        lastKey = '4';
        pressKey(lastKey);
    }

    private void pressRight() {
        releaseLastKey();
        lastKey = '6';
        pressKey(lastKey);
    }

    private void pressFire() {
        releaseLastKey();
        lastKey = '5';
        pressKey(lastKey);
    }

    /**
     * Clearing every flag after the release makes sure pressKey does not ignore the next synthetic
     * key as already held. When the last key goes up, the warrior briefly stands before the new
     * press.
     */
    private void releaseLastKey() {
        releaseKey(lastKey);
        clearKeys();
    }

    private void scanForTargets() {
        // Does nothing while a target is held. Null entries are removed with i-- so the element
        // shifted into that slot is checked next.
        if (target != null) return;
        if (enemies.size() > 0) {
            boolean inRange = false;
            for (int i = 0; i < enemies.size(); i++) {
                if (enemies.elementAt(i) == null) {
                    enemies.removeElementAt(i--);
                    System.out.println("消除一个NULL敌人！");
                    continue;
                }
                candidate = (Warrior)enemies.elementAt(i);
                // the scan area lies in front of the warrior in its facing direction
                switch (state) {
                case STATE_UP:
                    // The scan rectangle is centred sideways on x and lengthwise on y-height/2,
                    // the sprite's middle. The enemy's box is its own width and height above its
                    // bottom-centre point.
                    inRange = GameUtils.intersects(x - scanOffset, y
                            - height / 2 - scanWidth, scanOffset * 2, scanWidth
                            + scanHeight, candidate.x - candidate.width / 2,
                            candidate.y - candidate.height, candidate.width,
                            candidate.height);
                    break;

                case STATE_DOWN:
                    inRange = GameUtils.intersects(x - scanOffset, y
                            - height / 2 - scanHeight, scanOffset * 2, scanWidth
                            + scanHeight, candidate.x - candidate.width / 2,
                            candidate.y - candidate.height, candidate.width,
                            candidate.height);
                    break;

                case STATE_LEFT:
                    inRange = GameUtils.intersects(x - scanWidth, y
                            - height / 2 - scanOffset, scanWidth + scanHeight,
                            scanOffset * 2, candidate.x - candidate.width / 2,
                            candidate.y - candidate.height, candidate.width,
                            candidate.height);
                    break;

                case STATE_RIGHT:
                    inRange = GameUtils.intersects(x - scanHeight, y
                            - height / 2 - scanOffset, scanWidth + scanHeight,
                            scanOffset * 2, candidate.x - candidate.width / 2,
                            candidate.y - candidate.height, candidate.width,
                            candidate.height);
                    break;
                }
                if (inRange) {
                    // Mode 14 also widens the target's clamp rectangle to the whole map. In any
                    // mode other than 12, 13 or 14, a hit ends the scan without choosing a target.
                    if (mode == 12 || mode == 13) {
                        target = candidate;
                    } else if (mode == 14) {
                        candidate.setBounds(0, 0, map.mapWidth, map.mapHeight);
                        target = candidate;
                    }
                    // Ends the loop at the first overlapping enemy.
                    i = enemies.size();
                }
            }

            candidate = null;
            return;
        } else {
            return;
        }
    }

    public final void addEnemy(Warrior enemy) {
        if (enemies != null)
            enemies.addElement(enemy);
    }

    /**
     * Moves first, so the scan looks in the newly chosen direction.
     */
    private void think() {
        chooseRandomAction();
        scanForTargets();
    }

    /**
     * A dead target is dropped from enemies before anything else. After that the throttle lets
     * only every 6th call make a decision, and it releases the held key when the wait ends.
     */
    public final void updateAi() {
        if (mode == 10) return;
        width = getFrameWidth();
        height = getFrameHeight();
        if (target != null) {
            if (target.isDead()) {
                enemies.removeElement(target);
                target = null;
                System.out.println("当前敌人死亡，从扫描列表中除去一个敌人");
            }
        }
        if (!modeReady) {
            modeTimer++;
            if (modeTimer >= 6) {
                modeTimer = 0;
                modeReady = true;
                releaseLastKey();
            }
        }
        if (!modeReady) return;
        modeReady = false;
        switch (mode) {
        case 12:
            if (target == null) break;
            int dx = x - target.x;
            int dy = y - target.y;
            // Within 10 pixels on one axis, there is a 7-in-10 chance to turn toward the target
            // and fire. y grows downward, so dy > 0 means the target is above. For example, dx 5
            // and dy 40 leads to pressUp and then pressFire, which shoots upward.
            if (Math.abs(dx) < 10) {
                if (GameUtils.nextRandomAbs() % 10 <= 6) {
                    if (dy > 0)
                        pressUp();
                    else
                        pressDown();
                    pressFire();
                }
            } else
            if (Math.abs(dy) < 10) {
                if (GameUtils.nextRandomAbs() % 10 <= 6) {
                    if (dx > 0)
                        pressLeft();
                    else
                        pressRight();
                    pressFire();
                }
            } else {
                chooseRandomAction();
            }
            // Compares the signed offset on the facing axis with 110. At 110 or more the target is
            // dropped, so a later scan can pick another.
            switch (state) {
            case STATE_LEFT:
            case STATE_RIGHT:
                if (dx < 110) return;
                target = null;
                return;

            case STATE_UP:
            case STATE_DOWN:
                if (dy < 110) return;
                target = null;
                return;

            default:
                return;
            }

        // With a target held, modes 13 and 14 do nothing more. The throttle later releases the
        // key, so the warrior stops.
        case 13:
            if (target == null) break;
            return;

        case 14:
            if (target == null) break;
            return;

        case 11:
            chooseCombatAction();
            return;

        default:
            return;
        }

        // Reached only when mode 12, 13 or 14 has no target, so the warrior wanders and scans.
        think();
    }
}
