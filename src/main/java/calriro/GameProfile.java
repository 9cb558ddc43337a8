package calriro;

/**
 * Player stats plus a link to the shared engine.
 */
public class GameProfile {
    int level;
    int exp;
    int gold;
    int atk;
    int def;
    int spd;
    SnowScreen engine;

    public final void setEngine(SnowScreen paramEngine) {
        this.engine = paramEngine;
    }
}
