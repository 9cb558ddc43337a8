package calriro;

/**
 * Player stats, the map size that TileMap fills in, and a link to the shared engine.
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

    public final void setEngine(SnowScreen engine) {
        this.engine = engine;
    }
}
