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
    int tileWidth;
    int tileHeight;
    int rowCount;
    int colCount;
    int mapWidth;
    int mapHeight;
    SnowScreen engine;

    public final void setEngine(SnowScreen paramEngine) {
        this.engine = paramEngine;
    }
}
