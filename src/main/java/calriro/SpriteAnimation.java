/*
 * Steps through a list of indices into a caller-supplied image array, advancing one frame every
 * interval / 80 updates. After loopLength full passes it hides itself and rewinds. update must run
 * before drawing because it sets frameWidth and frameHeight, which centre the image on the draw
 * point.
 */
package calriro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
	private int[] frameIndices;
	private int frameDelay, frameTick, frameIndex, frameCount, loopLength, loopCount;
	boolean visible;
	int x, y;
	int frameWidth, frameHeight;

	public SpriteAnimation(int[] frames, int interval) {
		frameIndices = frames;
		frameCount = frameIndices.length;
		// For example, interval 240 gives 3 updates per frame. Any interval below 160 makes the
		// frame advance on every update.
		frameDelay = interval / 80;
		reset();
	}
	
	public final void update(Image[] source) {
		if (visible) {
			advanceTick();
			// A loopLength of 0 or less loops forever.
			if (loopLength > 0 && loopCount >= loopLength) {
				setVisible(false);
				reset();
			}
			frameWidth = source[frameIndices[frameIndex]].getWidth();
			frameHeight = source[frameIndices[frameIndex]].getHeight();
		}
	}

	private void advanceTick() {
		++frameTick;
		if (frameTick >= frameDelay) {
			frameTick = 0;
			advanceFrame();
		}
	}

	private void advanceFrame() {
		frameIndex++;
		if (frameIndex >= frameCount) {
			loopCount++;
			frameIndex = 0;
		}
	}
	
	public final void drawAt(Graphics g, Image[] source, int drawX, int drawY, boolean mirror) {
		if (!visible)
			return;
		if (!mirror)
			GameUtils.drawImageRegion(g, source[frameIndices[frameIndex]], drawX - frameWidth/2, drawY - frameHeight/2, 0);
		else
			GameUtils.drawImageRegion(g, source[frameIndices[frameIndex]], drawX - frameWidth/2, drawY - frameHeight/2, 2);
	}
	
	/**
	 * Draws at the stored world position minus the level's camera offset, centred on that point.
	 */
	public final void drawOn(Graphics g, Image[] source, boolean mirror, GameProfile place) {
		if (!visible)
			return;
		if (!mirror)
			GameUtils.drawImageRegion(g, source[frameIndices[frameIndex]], x - frameWidth/2 - place.engine.offsetX, y - frameHeight/2 - place.engine.offsetY, 0);
		else
			GameUtils.drawImageRegion(g, source[frameIndices[frameIndex]], x - frameWidth/2 - place.engine.offsetX, y - frameHeight/2 - place.engine.offsetY, 2);
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public final void setPosition(int absX, int absY) {
		x = absX;
		y = absY;
	}
	
	public final void setLoopLength(int length) {
		loopLength = length;
	}

	private void reset() {
		frameIndex = 0;
		loopCount = 0;
	}
}
