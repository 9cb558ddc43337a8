/*
 * Runs the player's tank: each tick advances its animations, moves it through the inherited
 * update, keeps it inside the view, scrolls the camera and counts down three timed power-ups
 * (wudi, speed boost, double exp). Upgrade levels in upgradeLevels are turned into stats by
 * applyUpgrades, and reset applies them and restores full hp. Power-ups, exp gains and heals spawn
 * short floating labels kept in six parallel effect arrays, which renderEffects draws and ages.
 * setCamera must be called before tick or renderEffects, since both read camera.
 */
package calriro;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerTank extends Warrior {

    /**
     * 47x47 frames for the wudi animation, drawn while wudi is active and while flashTicks is
     * positive.
     */
    private Image[] wudiFrames;
    private Image[] signFrames;

    private Image[] numberFrames;
    private Image addExpTip;
    private Image addLifeTip;
    private Image wudiTip;
    private Image doubleExpTip;
    /**
     * While positive, tick advances and paint draws the wudi animation; reaching zero hides it;
     * reset sets it to 0.
     */
    private int flashTicks;

    /**
     * Six parallel effect slots (x, y, kind, timer, value); a slot is free when its kind is 0, and
     * kinds 1 to 4 select the labels in drawEffect.
     */
    int[] effectX;

    int[] effectY;

    byte[] effectKinds;

    int[] effectTimers;

    int[] effectValues;

    /**
     * Tank position on screen, refreshed in tick before the move, so clamping and scrolling use
     * where the tank stood at the start of the tick.
     */
    int drawX;
    int drawY;

    // one row per upgrade slot, one column per level
    public static final int[][] UPGRADE_COSTS = {{0, 300, 650, 1000, 1500, 0}, {0, 150, 450, 750, 1350, 0},
            {0, 200, 400, 700, 1100, 0}, {0, 250, 350, 650, 1350, 0}, {0, 300, 650, 1100, 1650, 0},
            {0, 250, 500, 800, 1350, 0}, {0, 200, 400, 650, 900, 0}};

    /**
     * Must be called once per frame to age effects: each call draws a live slot, lifts it 6 px and
     * decrements its timer, so a slot spawned with 13 is drawn 13 times, rises 78 px, then is
     * freed.
     */
    public final void renderEffects( Graphics g ) {
        for ( int j = 0; j < effectKinds.length; j++ ) {
            if ( effectKinds[j] != 0 ) {
                // effectX holds the world x and effectValues the number shown, so the screen x
                // comes from effectX minus the camera offset.
                drawEffect( g, effectKinds[j], effectValues[j], effectX[j] - camera.offsetX, effectY[j] - camera.offsetY );
                effectY[j] -= 6;
                effectTimers[j]--;
                if ( effectTimers[j] == 0 ) {
                    effectKinds[j] = 0;
                }
            }
        }

    }

    /**
     * Takes the first free slot; when all six are busy the effect is silently dropped. Positions
     * are world coordinates near the tank's top-left, with a 13-frame life.
     */
    private void spawnEffect( byte type, int value ) {
        int i = 0;
        do {
            if ( i >= effectKinds.length ) {
                return;
            }
            if ( effectKinds[i] == 0 ) {
                effectKinds[i] = type;
                effectValues[i] = value;
                effectX[i] = x - width / 2;
                effectY[i] = ( y - height ) + 8;
                effectTimers[i] = 13;
                return;
            }
            i++;
        } while ( true );
    }

    /**
     * Kinds 1 (life) and 2 (exp) draw a label then the value 32 px to its right; 3 (wudi) and 4
     * (double exp) draw only the label; anything else draws nothing.
     */
    private void drawEffect( Graphics g, byte type, int value, int x, int y ) {
        switch ( type ) {
            case 2:
                g.drawImage( addExpTip, x, y, 0 );
                GameUtils.drawNumber( g, numberFrames, value, x + 32, y );
                break;

            case 1:
                g.drawImage( addLifeTip, x, y, 0 );
                GameUtils.drawNumber( g, numberFrames, value, x + 32, y );
                break;

            case 3:
                g.drawImage( wudiTip, x, y, 0 );
                break;

            case 4:
                g.drawImage( doubleExpTip, x, y, 0 );
                break;
            default:
                break;
        }
    }

    /**
     * Built only through create; every asset and array is filled only when still null,
     * so nothing here reloads what a superclass constructor may already have set.
     */
    private PlayerTank( String spriteFile, String imageFile ) {
        super( spriteFile, imageFile );
        if ( wudiFrames == null ) {
            wudiFrames = GameUtils.loadImages( "/cartoon/wudi.png", 47, 47 );
        }
        if ( wudiAnim == null ) {
            int anim[] = {
                0, 1, 2, 3
            };
            wudiAnim = new SpriteAnimation( anim, 100 );
            wudiAnim.setLoopLength( -1 );
        }
        if ( signAnim == null ) {
            signFrames = GameUtils.loadImages( "/cartoon/sign.png", 48, 42 );
        }
        if ( signAnim == null ) {
            int anim[] = {
                0, 1
            };
            signAnim = new SpriteAnimation( anim, 100 );
            signAnim.setVisible( true );
            signAnim.setLoopLength( -1 );
        }
        if ( upgradeLevels == null ) {
            // Seven slots, matching cases 0 to 6 of applyUpgrades and the rows of UPGRADE_COSTS;
            // each level must stay 0 to 4 because the stat tables have five entries.
            upgradeLevels = new byte[7];
        }
        if ( numberFrames == null ) {
            numberFrames = GameUtils.loadImages( "/ui/number2.png", 11, 13 );
        }
        // If one image fails, the message is printed and the tips after it stay null.
        try {
            if ( addExpTip == null ) {
                addExpTip = Image.createImage( "/ui/addExpStateTip.png" );
            }
            if ( addLifeTip == null ) {
                addLifeTip = Image.createImage( "/ui/addLifeStateTip.png" );
            }
            if ( wudiTip == null ) {
                wudiTip = Image.createImage( "/ui/wudiStateTip.png" );
            }
            if ( doubleExpTip == null ) {
                doubleExpTip = Image.createImage( "/ui/doubleExpStateTip.png" );
            }
        } catch ( IOException ex ) {
            System.out.println( "Player Tank Effect Image load failed!" );
        }
        // Six slots each, so at most six labels can float at once.
        if ( effectX == null ) {
            effectX = new int[6];
        }
        if ( effectY == null ) {
            effectY = new int[6];
        }
        if ( effectKinds == null ) {
            effectKinds = new byte[6];
        }
        if ( effectTimers == null ) {
            effectTimers = new int[6];
        }
        if ( effectValues == null ) {
            effectValues = new int[6];
        }
    }

    public static PlayerTank create() {
        return new PlayerTank( "/tank/orangeTANK.sprite", "/tank/orangeTANK.png" );
    }

    /**
     * applyUpgrades runs first so score, baseSpeed and maxHp reflect the current levels before
     * being copied into attack, speed and hp; all power-ups and the flash are then cleared.
     */
    public final void reset() {
        applyUpgrades();
        frameDelay = 0;
        attack = score;
        speed = baseSpeed;
        hp = maxHp;
        wudiTimer = 0;
        speedTimer = 0;
        doubleExpTimer = 0;
        wudiActive = false;
        speedBoosted = false;
        doubleExpActive = false;
        setCannonKind( (byte) 2 );
        setState( STATE_UP );
        setMode( (byte) 10 );
        clearKeys();
        setAction( ACT_STAND );
        flashTicks = 0;
        // Visibility alone does not draw it; paint also needs wudiActive or flashTicks.
        wudiAnim.setVisible( true );
        active = true;
    }

    /**
     * Clears every upgrade slot; stats change only after the next applyUpgrades.
     */
    public final void resetUpgrades() {
        for ( int i = 0; i < upgradeLevels.length; i++ ) {
            upgradeLevels[i] = 0;

        }

        // Experience is cleared and lifeCounter goes to 15, separate from the upgrade levels.
        expCounter = 0;
        lifeCounter = 15;
    }

    private void updateDrawPosition() {
        drawX = x - map.engine.offsetX;
        drawY = y - map.engine.offsetY;
    }

    /**
     * Order matters: the screen position is captured, the tank moves, is clamped, the camera
     * scrolls, then the power-up timers count down. A dead tank does none of this.
     */
    public final void tick() {
        if ( isDead() ) {
            return;
        }
        if ( flashTicks > 0 ) {
            wudiAnim.update( wudiFrames );
            if ( --flashTicks <= 0 ) {
                wudiAnim.setVisible( false );
            }
        }
        updateDrawPosition();
        // Running forces the tank active again.
        if ( action == ACT_RUN ) {
            active = true;
        }
        update();
        clampToMapEdge();
        scrollCamera();
        signAnim.update( signFrames );
        if ( wudiActive ) {
            wudiAnim.update( wudiFrames );
            // Counts down from wudiDuration, e.g. 120 ticks at level 0 of slot 4.
            wudiTimer--;
            if ( wudiTimer <= 0 ) {
                setWudi( false );
            }
        }
        // When the boost runs out, endSpeedBoost restores speed to baseSpeed and clears the flag.
        if ( speedBoosted ) {
            speedTimer--;
            if ( speedTimer <= 0 ) {
                endSpeedBoost();
            }
        }
        if ( doubleExpActive ) {
            doubleExpTimer--;
            if ( doubleExpTimer <= 0 ) {
                setDoubleExp( false );
            }
        }
    }

    public final void paint( Graphics g ) {
        if ( visible ) {
            // Sign is drawn 3 px lower than the wudi halo, and the tank itself last so it sits on
            // top.
            signAnim.drawAt( g, signFrames, drawX, ( drawY - height / 2 ) + 3, false );
            if ( wudiActive ) {
                wudiAnim.drawAt( g, wudiFrames, drawX, drawY - height / 2, false );
            }
            if ( flashTicks > 0 ) {
                wudiAnim.drawAt( g, wudiFrames, drawX, drawY - height / 2, false );
            }
            super.drawAt( g, drawX, drawY );
        }
    }
    /**
     * Set through setCamera and read by renderEffects, clampToMapEdge and scrollCamera; left null,
     * those throw NullPointerException.
     */
    private SnowScreen camera;
    private SpriteAnimation wudiAnim;
    private SpriteAnimation signAnim;
    /**
     * Durations in ticks, filled by applyUpgrades from upgrade slots 4, 5 and 6.
     */
    private int wudiDuration;
    private int speedDuration;
    private int doubleExpDuration;
    private int wudiTimer;
    private int speedTimer;
    private int doubleExpTimer;
    private boolean speedBoosted;
    private boolean wudiActive;
    boolean doubleExpActive;
    /**
     * expCounter is capped at 19600 by addExp; lifeCounter grows by the same accepted amount.
     */
    int expCounter;
    int lifeCounter;
    byte[] upgradeLevels;

    /**
     * Only the current facing is checked. Tests use screen coordinates (drawX, drawY); the
     * correction writes world coordinates: down sets y to mapHeight, up sets y to height, left
     * sets x to width/2, right sets x to mapWidth - width/2.
     */
    private void clampToMapEdge() {
        switch ( state ) {
            case STATE_DOWN:
                if ( drawY - camera.clipHeight > 0 ) {
                    y = map.mapHeight;
                }
                break;

            case STATE_UP:
                if ( drawY - height < 0 ) {
                    y = height;
                }
                break;

            case STATE_LEFT:
                if ( drawX - width / 2 < 0 ) {
                    x = width / 2;
                }
                break;

            case STATE_RIGHT:
                if ( ( drawX + width / 2 ) - camera.clipWidth > 0 ) {
                    x = map.mapWidth - width / 2;
                }
                break;
        }
    }

    /**
     * Scrolls by the tank's speed when it is within 160 px of the top or bottom, or 120 px of the
     * left or right, in the direction it faces. Example: clipWidth 240, drawX 150, width 30 gives
     * 240-150-15 = 75 < 120, so the camera moves right by speed.
     */
    private void scrollCamera() {
        switch ( state ) {
            case STATE_DOWN:
                if ( camera.clipHeight - drawY < 160 ) {
                    camera.scroll( 0, speed );
                }
                break;

            case STATE_UP:
                if ( drawY - height < 160 ) {
                    camera.scroll( 0, -speed );
                }
                break;

            case STATE_LEFT:
                if ( drawX - width / 2 < 120 ) {
                    camera.scroll( -speed, 0 );
                }
                break;

            case STATE_RIGHT:
                if ( camera.clipWidth - drawX - width / 2 < 120 ) {
                    camera.scroll( speed, 0 );
                }
                break;
        }
    }

    public final void setCamera( SnowScreen cam ) {
        camera = cam;
    }

    public final void setDrawPosition( int i, int j ) {
        drawX = i;
        drawY = j;
    }

    public final boolean isWudi() {
        return wudiActive;
    }

    /**
     * Turning on restarts the timer from wudiDuration and spawns a label; turning off only hides
     * the animation.
     */
    public final void setWudi( boolean b ) {
        wudiActive = b;
        if ( b ) {
            wudiAnim.setVisible( true );
            wudiTimer = wudiDuration;
            spawnEffect( (byte) 3, 0 );
        } else {
            wudiAnim.setVisible( false );
        }
    }

    public final void setDoubleExp( boolean b ) {
        doubleExpActive = b;
        if ( b ) {
            doubleExpTimer = doubleExpDuration;
            spawnEffect( (byte) 4, 0 );
        }
    }

    /**
     * The bonus is added only while speed equals baseSpeed, so a second pickup just refreshes the
     * timer. Example: base 4, boost 3 gives 7; another pickup keeps 7 and resets speedTimer.
     */
    public final void activateSpeedBoost( int speedBoost ) {
        if ( speed == baseSpeed ) {
            speed += speedBoost;
        }
        speedBoosted = true;
        speedTimer = speedDuration;
    }

    private void endSpeedBoost() {
        speed = baseSpeed;
        speedBoosted = false;
    }

    /**
     * Adds only while attack is still at its base (score), so bonuses don't stack; attack returns
     * to score only in reset.
     */
    public final void addAttack( int attackBoost ) {
        if ( attack == score ) {
            attack += attackBoost;
        }
    }

    /**
     * Caps expCounter at 19600. Example: expCounter 19500, exp 300 gives 19800; the accepted part
     * is 300 - 200 = 100, which is added to lifeCounter and shown, and expCounter becomes 19600.
     * At the cap every later gain adds and shows 0.
     */
    public final void addExp( int exp ) {
        if ( ( expCounter += exp ) > 19600 ) {
            lifeCounter += exp - ( expCounter - 19600 );
            spawnEffect( (byte) 2, exp - ( expCounter - 19600 ) );
            expCounter = 19600;
        } else {
            lifeCounter += exp;
            spawnEffect( (byte) 2, exp );
        }
    }

    public final void heal( int amount ) {
        super.heal( amount );
        // The label shows the amount passed in.
        spawnEffect( (byte) 1, amount );
    }

    /**
     * Slot j's level indexes stat table j; for example slot 2 at level 3 sets maxHp to 600. The
     * new values reach hp, speed and attack only through reset.
     */
    public final void applyUpgrades() {
        int maxHpByLevel[] = {
            300, 400, 500, 600, 700
        };
        int speedByLevel[] = {
            4, 4, 5, 6, 7
        };
        int attackByLevel[] = {
            150, 180, 220, 260, 300
        };
        int regenByLevel[] = {
            4, 6, 8, 10, 12
        };
        int wudiDurationByLevel[] = {
            120, 132, 144, 156, 168
        };
        int speedDurationByLevel[] = {
            120, 132, 144, 156, 168
        };
        int doubleExpDurationByLevel[] = {
            120, 144, 168, 192, 216
        };
        for ( int j = 0; j < upgradeLevels.length; j++ ) {
            switch ( j ) {
                case 0:
                    score = attackByLevel[upgradeLevels[j]];
                    break;
                case 1:
                    baseSpeed = speedByLevel[upgradeLevels[j]];
                    break;
                case 2:
                    maxHp = maxHpByLevel[upgradeLevels[j]];
                    break;
                case 3:
                    regenRate = regenByLevel[upgradeLevels[j]];
                    break;
                case 4:
                    wudiDuration = wudiDurationByLevel[upgradeLevels[j]];
                    break;
                case 5:
                    speedDuration = speedDurationByLevel[upgradeLevels[j]];
                    break;
                case 6:
                    doubleExpDuration = doubleExpDurationByLevel[upgradeLevels[j]];
                    break;
            }

        }

        System.gc();

    }
}
