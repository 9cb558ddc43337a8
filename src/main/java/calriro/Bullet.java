/*
 * Models a projectile that moves a fixed number of pixels each update in one of four directions.
 * It switches itself off when it leaves the camera view or travels past its range, and sets
 * hitsTile when the tile just ahead is one the TileMap says stops shells. Images are shared by all
 * bullets and loaded once by the static initializer. A bullet comes from spawn, which sets type 1
 * and leaves it inactive, so the caller then sets position, direction and owner, and activates it.
 * update then runs once per frame before draw.
 */
package calriro;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bullet extends Sprite {

    /**
     * Four images, picked by imageIndex; if a load fails the message is printed and the entries
     * after the failing one stay null.
     */
    static Image bulletImages[];
    /**
     * Starts at 0, so the first setType(1) from spawn is not skipped by the same-type check.
     */
    byte bulletType;
    /**
     * Footprint actually used on screen: for left and right travel width and height are swapped
     * because the image is drawn turned sideways.
     */
    int bulletWidth;
    int bulletHeight;
    /**
     * Pixels a bullet may travel along its own axis; travelledX and travelledY grow by speed each
     * update and are zeroed when the bullet is deactivated.
     */
    private int range;
    private int travelledX;
    private int travelledY;
    /**
     * -1 moves up (y falls), -2 down, -3 left, -4 right; any other value makes update skip
     * movement and the tile probe, and makes draw draw nothing.
     */
    byte direction;
    private int speed;
    private byte imageIndex;
    Warrior owner;
    /**
     * Recomputed on every active update, so it only reports the probe from the latest step.
     */
    boolean hitsTile;

    static {
        if ( bulletImages == null ) {
            bulletImages = new Image[4];
            try {
                bulletImages[0] = Image.createImage( "/bullet/bullet0.png" );
                bulletImages[1] = Image.createImage( "/bullet/bullet1.png" );
                bulletImages[2] = Image.createImage( "/bullet/bullet2.png" );
                bulletImages[3] = Image.createImage( "/bullet/bullet3.png" );
            } catch ( IOException ex ) {
                System.out.println( "Bullet images loading failed!" );
            }
        }
    }

    /**
     * Private, so bullets are only made through spawn.
     */
    private Bullet() {
    }

    public static Bullet spawn( GameProfile map ) {
        Bullet bullet;
        bullet = new Bullet();
        bullet.setType( (byte) 1 );
        bullet.setMap( map );

        return bullet;
    }

    public final void setPosition( int absX, int absY ) {
        x = absX;
        y = absY;
    }

    public final void setDirection( byte i ) {
        direction = i;
    }

    /**
     * Passing the current type returns at once and leaves active and the travel counters
     * untouched. Example: type 3 has speed 16 and range 160; after 10 updates travel is 160, which
     * is not above range, so the 11th update (176) deactivates it.
     */
    public final void setType( byte b ) {
        if ( bulletType == b ) {
            return;
        }
        bulletType = b;
        switch ( b ) {
            case 1:
                imageIndex = 0;
                speed = 12;
                width = bulletImages[imageIndex].getWidth();
                height = bulletImages[imageIndex].getHeight();
                range = 120;
                break;

            case 2:
                imageIndex = 1;
                speed = 14;
                width = bulletImages[imageIndex].getWidth();
                height = bulletImages[imageIndex].getHeight();
                range = 140;
                break;

            case 3:
                imageIndex = 2;
                speed = 16;
                width = bulletImages[imageIndex].getWidth();
                height = bulletImages[imageIndex].getHeight();
                range = 160;
                break;

            case 4:
                imageIndex = 3;
                speed = 16;
                width = bulletImages[imageIndex].getWidth();
                height = bulletImages[imageIndex].getHeight();
                range = 150;
                break;

            // Unknown types get type-1 stats, though bulletType keeps the value passed in.
            default:
                imageIndex = 0;
                speed = 12;
                width = bulletImages[imageIndex].getWidth();
                height = bulletImages[imageIndex].getHeight();
                range = 120;
                break;
        }
        // A type change always leaves the bullet inactive with zeroed travel, so it must be
        // reactivated before it moves.
        setActive( false );
    }

    /**
     * Horizontal travel counts in travelledX and vertical in travelledY; each is compared
     * against range only for its own axis.
     */
    private void checkRange() {
        switch ( direction ) {
            case -4:
            case -3:
                if ( travelledX > range ) {
                    setActive( false );
                }
                break;
            case -2:
            case -1:
                if ( travelledY > range ) {
                    setActive( false );
                }
                break;
        }
    }

    /**
     * Only deactivation zeroes the counters, so every new flight starts from 0 travel.
     */
    public final void setActive( boolean flag ) {
        super.setActive( flag );
        if ( !flag ) {
            travelledX = 0;
            travelledY = 0;
        }
    }

    public final void update() {
        if ( active ) {
            // -10 fails the bounds test below, so a bullet that left the view or has an unknown
            // direction never sets hitsTile.
            int newTileCol = -10;
            int newTileRow = -10;
            switch ( direction ) {
                case -1:
                    bulletWidth = width;
                    bulletHeight = height;
                    // Screen position is taken before the step, so draw shows the bullet where it
                    // was at the start of this update.
                    screenX = x - bulletWidth / 2 - map.engine.offsetX;
                    screenY = y - bulletHeight / 2 - map.engine.offsetY;
                    y = y - speed;
                    travelledY += speed;
                    if ( screenY - height / 2 < 0 ) {
                        setActive( false );
                    }
                    if ( active ) {
                        // Probe point is near the front (top) edge; for example y=100,
                        // bulletHeight=16, tileHeight=16 gives row (100-16+8)/16 = 5.
                        newTileRow = ( ( y - bulletHeight ) + 8 ) / map.tileHeight;
                        newTileCol = ( x + bulletWidth / 2 ) / map.tileWidth;
                    }
                    break;

                case -2:
                    bulletWidth = width;
                    bulletHeight = height;
                    screenX = x - bulletWidth / 2 - map.engine.offsetX;
                    screenY = y - bulletHeight / 2 - map.engine.offsetY;
                    y = y + speed;
                    travelledY += speed;
                    // Off-screen test for downward travel: the pre-move screenY has passed
                    // clipHeight plus half the height.
                    if ( screenY - map.engine.clipHeight - height / 2 > 0 ) {
                        setActive( false );
                    }
                    if ( active ) {
                        newTileRow = ( ( y + bulletHeight ) + 8 ) / map.tileHeight;
                        newTileCol = ( x + bulletWidth / 2 ) / map.tileWidth;
                    }
                    break;

                case -3:
                    // Sideways image, so the footprint swaps width and height.
                    bulletWidth = height;
                    bulletHeight = width;
                    screenX = x - bulletWidth / 2 - map.engine.offsetX;
                    screenY = y - bulletHeight / 2 - map.engine.offsetY;
                    x = x - speed;
                    travelledX += speed;
                    if ( screenX - width / 2 < 0 ) {
                        setActive( false );
                    }
                    if ( active ) {
                        newTileRow = ( y + bulletHeight / 2 ) / map.tileHeight;
                        newTileCol = ( x + 8 ) / map.tileWidth;
                    }
                    break;

                case -4:
                    bulletWidth = height;
                    bulletHeight = width;
                    screenX = x - bulletWidth / 2 - map.engine.offsetX;
                    screenY = y - bulletHeight / 2 - map.engine.offsetY;
                    x = x + speed;
                    travelledX += speed;
                    if ( screenX - map.engine.clipWidth - width / 2 > 0 ) {
                        setActive( false );
                    }
                    if ( active ) {
                        newTileRow = ( y + bulletHeight / 2 ) / map.tileHeight;
                        // Probes 8 pixels inside the leading right edge.
                        newTileCol = ( x + ( bulletWidth - 8 ) ) / map.tileWidth;
                    }
                    break;
            }
            // checkRange may deactivate the bullet here, but the probe was already computed, so
            // hitsTile can still be set on the same update the range runs out.
            checkRange();
            // The && chain stops before the cast and lookup when the cell is out of bounds; map
            // must be a TileMap or the cast throws ClassCastException.
            hitsTile = false;
            // Tile bounds are checked before stopsShells, which indexes tiles directly.
            if ( newTileRow >= 0 && newTileRow <= map.rowCount - 1 && newTileCol >= 0 && newTileCol <= map.colCount - 1 && ( ( TileMap) map ).stopsShells( newTileRow, newTileCol ) ) {
                hitsTile = true;
            }
        }
    }

    public final void draw( Graphics g ) {
        if ( active ) {
            switch ( direction ) {
                case -1:
                    GameUtils.drawImageRegion( g, bulletImages[imageIndex], screenX, screenY, 0 );
                    break;

                case -2:
                    GameUtils.drawImageRegion( g, bulletImages[imageIndex], screenX, screenY, 1 );
                    break;

                case -3:
                    GameUtils.drawImageRegion( g, bulletImages[imageIndex], screenX, screenY, 4 );
                    break;

                case -4:
                    GameUtils.drawImageRegion( g, bulletImages[imageIndex], screenX, screenY, 7 );
                    break;
            }
        }
    }

    public final void setOwner( Warrior warrior ) {
        owner = warrior;
    }
}
