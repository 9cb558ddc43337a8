package calriro;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated actor cut from one image by its .sprite file; x is the horizontal centre and y the
 * bottom edge, in world pixels.
 *
 * .sprite layout: short frame width, short frame height (the image is cut row by row as
 * GameUtils.loadImages does), byte animation count, then for each animation a byte frame count
 * followed by that many byte frame indices.
 */
public class Entity {
    int x;
    int y;
    int width;
    int height;
    boolean visible = true;
    private Image[] frames;
    private byte[][] animations;
    private int animation;
    private int frame;

    public Entity(String spriteFile, String imageFile) {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(spriteFile));
        try {
            // Java evaluates arguments left to right, so the first short read is the width and the
            // second the height, as the file layout needs.
            frames = GameUtils.loadImages(imageFile, dis.readShort(), dis.readShort());
            animations = new byte[dis.readByte()][];
            for (int i = 0; i < animations.length; i++) {
                animations[i] = new byte[dis.readByte()];
                dis.readFully(animations[i]);
            }
            dis.close();
        } catch (IOException e) {
            System.out.println("Sprite " + spriteFile + " load failed!");
        }
        // Width and height come from frame 0 of animation 0 and stay fixed when the animation
        // changes.
        width = getFrameWidth();
        height = getFrameHeight();
    }

    public final void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final void moveTo(int newX, int newY) {
        x = newX;
        y = newY;
    }

    public final void setVisible(boolean flag) {
        visible = flag;
    }

    /**
     * Selecting the running animation again keeps its current frame.
     */
    public final void setAnimation(int index) {
        if (animation != index) {
            animation = index;
            frame = 0;
        }
    }

    public final void nextFrame() {
        // Wraps within the running animation; with three frames the order is 0, 1, 2, 0.
        frame = (frame + 1) % animations[animation].length;
    }

    private Image currentFrame() {
        // An animation holds indices into frames, not the images themselves, so animations can
        // share frames.
        return frames[animations[animation][frame]];
    }

    public final int getFrameWidth() {
        return currentFrame().getWidth();
    }

    public final int getFrameHeight() {
        return currentFrame().getHeight();
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Draws the current frame with its bottom centre at the given screen point.
     */
    public final void drawAt(Graphics g, int drawX, int drawY) {
        g.drawImage(currentFrame(), drawX, drawY, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
