package calriro;

/**
 * A map object placed by its top-left corner in world pixels; screenX and screenY hold where it is
 * drawn after the scroll offset of its map.
 */
public class Sprite {
    int x;
    int y;
    int width;
    int height;
    int screenX;
    int screenY;
    boolean active;
    boolean visible = true;
    /**
     * Supplies the scroll offset for screenX and screenY; it is null until setMap.
     */
    GameProfile map;

    public void setPosition(int absX, int absY) {
        x = absX;
        y = absY;
    }

    public void setActive(boolean flag) {
        active = flag;
    }

    public final void setMap(GameProfile place) {
        map = place;
    }
}
