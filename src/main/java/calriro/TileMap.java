/*
 * Holds a tile map read from a binary resource: a grid of tile ids, the tile images, and the id
 * lists for tiles that block movement and tiles that stop shells. Each frame updateView computes
 * the visible window of rows and columns from the engine's offsets and clip size, and drawMap then
 * draws only that window, so updateView must run first. isBlocking and stopsShells answer per-cell
 * queries for movers and bullets. release drops all arrays.
 */
package calriro;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends GameProfile {

    /**
     * tiles[row][col]; id 0 is empty and id n is drawn with tileImages[n-1].
     */
    private short tiles[][];
    private Image tileImages[];
    private short blockIds[];
    private short shellStopIds[];
    private int firstRow;
    private int firstCol;
    private int lastRow;
    private int lastCol;
    private int rowOffset;
    private int colOffset;
    private int pixelX;
    private int pixelY;

    /**
     * Tile sizes are set before loadMap because it multiplies by them to get mapWidth and
     * mapHeight.
     */
    public TileMap( String imgFileName, int tileW, int tileH, String mapFileName ) {
        if ( tileImages == null ) {
            tileImages = GameUtils.loadImages( imgFileName, tileW, tileH );
        }
        tileWidth = tileW;
        tileHeight = tileH;
        if ( tiles == null ) {
            loadMap( mapFileName );
        }
    }

    /**
     * Layout: int rows, int cols, rows*cols shorts by row, then an int count with block ids and an
     * int count with shell-stopping ids. A read error leaves tiles null; a missing file throws
     * NullPointerException.
     */
    private void loadMap( String fileName ) {
        InputStream is = getClass().getResourceAsStream( fileName );
        DataInputStream dis = new DataInputStream( is );
        if ( is != null ) {
            try {
                rowCount = dis.readInt();
                colCount = dis.readInt();
                // For example 40 columns of 16-pixel tiles gives mapWidth 640.
                mapWidth = colCount * tileWidth;
                mapHeight = rowCount * tileHeight;
                tiles = new short[rowCount][colCount];
                for ( int i = 0; i < rowCount; i++ ) {
                    for ( int j = 0; j < colCount; j++ ) {
                        tiles[i][j] = dis.readShort();
                    }
                }
                int sz = dis.readInt();
                blockIds = new short[sz];
                for ( int k = 0; k < sz; k++ ) {
                    blockIds[k] = dis.readShort();
                }
                sz = dis.readInt();
                shellStopIds = new short[sz];
                for ( int j = 0; j < sz; j++ ) {
                    shellStopIds[j] = dis.readShort();
                }
            } catch ( IOException e ) {
                // On a read error a message is printed and tiles is cleared; the id lists may
                // still be null.
                System.out.println( "\u8BFB\u53D6\u6570\u636E\u5F02\u5E38\uFF0C\u52A0\u8F7D\u5730\u56FE\u5931\u8D25\uFF01" );
                tiles = null;
                return;
            } finally {
                try {
                    dis.close();
                    if ( is != null ) {
                        is.close();
                    }
                } catch ( IOException e ) {
                    System.out.println( "\u6570\u636E\u8F93\u5165\u6D41\u6D41\u5F02\u5E38\u5173\u95ED\uFF01" );
                }
            }
            return;
        } else {
            System.out.println( (new StringBuffer( "\u8DEF\u5F84\u540D\u5B57\u4E3A\uFF1A" )).append( fileName ).append( "\u7684\u6587\u4EF6\u4E0D\u5B58\u5728\uFF01\u5730\u56FE\u6587\u4EF6\u52A0\u8F7D\u5931\u8D25\uFF01" ).toString() );
            throw new NullPointerException();
        }
    }

    /**
     * Example: offsetX 50, tileWidth 16, clipWidth 176 gives pixelX 2, firstCol 3, colOffset 11
     * and lastCol 15. The extra column and row cover the partly shown tile at the far edge;
     * lastRow and lastCol are clamped to the grid, firstRow and firstCol are not.
     */
    public final void updateView() {
        int offX = Math.abs( engine.offsetX );
        int offY = Math.abs( engine.offsetY );
        pixelX = offX % tileWidth;
        pixelY = offY % tileHeight;
        rowOffset = engine.clipHeight / tileHeight;
        colOffset = engine.clipWidth / tileWidth;
        firstRow = offY / tileHeight;
        firstCol = offX / tileWidth;
        lastRow = firstRow + rowOffset + 1;
        lastCol = firstCol + colOffset + 1;
        if ( lastRow > rowCount - 1 ) {
            lastRow = rowCount - 1;
        }
        if ( lastCol > colCount - 1 ) {
            lastCol = colCount - 1;
        }
    }

    /**
     * i2 and j2 count from the window's corner, so each tile lands at its window position minus
     * the sub-tile scroll plus the clip origin; pixelX 2 puts the first column at clipX - 2.
     */
    public final void drawMap( Graphics g ) {
        for ( int i = firstRow, i2 = 0; i <= lastRow; i++, i2++ ) {
            for ( int j = firstCol, j2 = 0; j <= lastCol; j++, j2++ ) {
                if ( tiles[i][j] > 0 ) {
                    g.drawImage( tileImages[tiles[i][j] - 1], j2 * tileWidth - pixelX + engine.clipX, i2 * tileHeight - pixelY + engine.clipY, 0 );
                }
            }

        }

    }

    /**
     * Linear search of blockIds; there is no bounds check, so row and col must lie inside the
     * grid.
     */
    public final boolean isBlocking( int row, int col ) {
        for ( int i = 0; i < blockIds.length; i++ ) {
            if ( tiles[row][col] == blockIds[i] ) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the tile id is in the shell-stopping list; Bullet uses this to set hitsTile.
     */
    public final boolean stopsShells( int row, int col ) {
        for ( int i = 0; i < shellStopIds.length; i++ ) {
            if ( tiles[row][col] == shellStopIds[i] ) {
                return true;
            }
        }

        return false;
    }

    public final void release() {
        tiles = null;
        tileImages = null;
        blockIds = null;
        shellStopIds = null;
    }
}
