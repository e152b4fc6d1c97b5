/*
 * Renderer.drawSprite shifts the whole sheet image back by a frame's x and y to draw it.
 */
package game;

/**
 * One frame of a sprite sheet: its rectangle in the sheet image.
 */
public final class Frame {
    int x;
    int y;
    int width;
    int height;

    public Frame(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
