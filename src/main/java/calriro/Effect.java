package calriro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pick-up dropped by a destroyed tank or building, lying at its world centre x, y until the
 * player drives over it or its time runs out. Kinds: 1 life, 2 invincibility, 3 speed, 4 double
 * exp, 5 attack, 6 to 9 cannon kinds 1 to 4, 10 exp; frame kind - 1 of the image shows it.
 */
public final class Effect {
    /**
     * A pick-up lasts 150 calls to tick after start, then removes itself.
     */
    private static final int LIFETIME = 150;
    private static Image[] images;
    private final byte kind;
    private GameProfile map;
    private int timer;
    boolean active;
    int x;
    int y;

    public Effect(byte kind) {
        this.kind = kind;
        // All effects share one image strip, loaded by the first Effect ever built and kept for
        // the rest of the run.
        if (images == null) {
            images = GameUtils.loadImages("/cartoon/effect.png", 16, 16);
        }
    }

    public static boolean isValidKind(byte kind) {
        return kind >= 1 && kind <= 10;
    }

    public final void place(GameProfile place, int absX, int absY) {
        map = place;
        x = absX;
        y = absY;
    }

    public final void start() {
        timer = LIFETIME;
        active = true;
    }

    public final void tick() {
        // Counts only while active, so an effect that was never started never expires. An effect
        // started again gets its full 150 ticks back.
        if (active && --timer <= 0) {
            remove();
        }
    }

    public final void draw(Graphics g) {
        if (active) {
            // Kinds 1 to 10 map to frames 0 to 9. A kind outside isValidKind indexes past the
            // strip.
            g.drawImage(images[kind - 1], x - map.engine.offsetX, y - map.engine.offsetY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void applyTo(PlayerTank player) {
        switch (kind) {
            case 1:
                player.heal(100);
                break;
            case 2:
                player.setWudi(true);
                break;
            case 3:
                player.activateSpeedBoost(3);
                break;
            case 4:
                player.setDoubleExp(true);
                break;
            case 5:
                player.addAttack(50);
                break;
            case 10:
                player.addExp(100);
                break;
            // Covers kinds 6 to 9 and maps them to cannon kinds 1 to 4; for example, kind 8 gives
            // cannon kind 3.
            default:
                player.setCannonKind((byte) (kind - 5));
                break;
        }
    }

    public final void remove() {
        active = false;
    }
}
