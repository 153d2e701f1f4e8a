/*
 * Holds the canvas size in pixels, starting at 0 by 0; setSize returns whether the size actually
 * changed.
 */
package se.prirevo.engine.prirevo;

public class ScreenSize {

    // Real size of the canvas, in pixels
    private int[] size = {0, 0};

    public boolean setSize(int width, int height) {

        if (size[0] == width && size[1] == height) {
            return false;
        }

        this.size[0] = width;
        this.size[1] = height;

        return true;
    }

    public int getWidth() {
        return size[0];
    }

    public int getHeight() {
        return size[1];
    }
}
