/*
 * All three fields stay null until Renderer.loadMap sets them, and Renderer.drawMapArea reads
 * every one of them.
 */
package game;

import javax.microedition.lcdui.Image;

/**
 * A map loaded by Renderer.loadMap. The tiles are square, as high as the tile set image, and
 * stand side by side in it.
 */
public final class TileMap {
    Image tileImage;
    /**
     * The map's width and height in tiles.
     */
    int[] tileData;
    /**
     * The tile index of each cell, row by row.
     */
    byte[] cellData;
}
