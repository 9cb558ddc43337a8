/*
 * Single shared view state for a level: the camera offset and clip rectangle, a short random
 * screen shake, and a twelve-flake snow overlay. scroll clamps the offset to a 3-pixel margin
 * inside level.mapWidth and mapHeight minus the clip size, so setLevel and setClip must be called
 * before scrolling. update runs the shake and then moves the flakes, and drawSnow paints them at
 * fixed screen coordinates.
 */
package calriro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SnowScreen {
	private static SnowScreen instance;
	int offsetX, offsetY, clipX, clipY, clipWidth, clipHeight;
	private GameProfile level;
	private boolean shaking;
	private int shakeTicks, shakeRangeX, shakeRangeY, shakeBaseX, shakeBaseY;
	private boolean snowing;
	private Image flakeImage;
	private int[] flakeX, flakeY;
	private int[] flakeSpeedX, flakeSpeedY;
	
	private SnowScreen() {}
	
	/**
	 * On first call, reset loads the flake image and places all twelve flakes.
	 */
	public static SnowScreen getInstance() {
		if (instance == null) {
			instance = new SnowScreen();
			instance.reset();
		}
		return instance;
	}
	
	public final void setLevel(GameProfile place) {
		level = place;
	}
	
	public final void setOffset(int absX, int absY) {
		offsetX = absX;
		offsetY = absY;
	}
	
	public final void setClip(int absX, int absY, int width, int height) {
		clipX = absX;
		clipY = absY;
		clipWidth = width;
		clipHeight = height;
	}
	
	public final void applyClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Ignored while shaking, so the offset saved by startShake is what comes back. For example,
	 * mapWidth 800 and clipWidth 240 cap offsetX at 557.
	 */
	public final void scroll(int moveX, int moveY) {
		if(shaking)
			return;
		if (moveX != 0) {
			offsetX += moveX;
			if (moveX < 0) {
				if (offsetX < 3)
					offsetX = 3;
			} else {
				int bottom = level.mapWidth - clipWidth - 3;
				if (offsetX > bottom) {
					offsetX = bottom;
				}
			}
		}
		if (moveY != 0) {
			offsetY += moveY;
			if (moveY < 0) {
				if (offsetY >= 3)
					return;
				offsetY = 3;
			} else {
				int bottom = level.mapHeight - clipHeight - 3;
				if (offsetY <= bottom) {
					return;
				}
				offsetY = bottom;
			}
		}
	}
	
	public final void update() {
		if (shaking)
			shake();
		if (snowing)
			moveFlakes();
	}
	
	public final void drawSnow(Graphics g) {
		if (snowing)
			paintFlakes(g);
	}

	private void reset() {
		shaking = false;
		shakeTicks = 0;
		snowing = false;
		initFlakes();
	}

	/**
	 * The offset jitters by a remainder of the range. The shake ends once shakeTicks falls below
	 * zero, that is after ticks + 1 calls, and then the saved offset is restored. A range of 0
	 * would throw ArithmeticException.
	 */
	private void shake() {
		offsetX += GameUtils.nextRandom() % (shakeRangeX);
		offsetY += GameUtils.nextRandom() % (shakeRangeY);
		shakeTicks--;
		if (shakeTicks < 0) {
			shaking = false;
			shakeTicks = 0;
			offsetX = shakeBaseX;
			offsetY = shakeBaseY;
		}
	}
	
	public final void startShake(int ticks, int rangeX, int rangeY) {
		shakeBaseX = offsetX;
		shakeBaseY = offsetY;
		shaking = true;
		shakeTicks = ticks;
		// Both ranges are capped at 3.
		shakeRangeX = rangeX > 3 ? 3 : rangeX;
		shakeRangeY = rangeY > 3 ? 3 : rangeY;
	}
	
	public final void setSnowing(boolean snow) {
		snowing = snow;
	}

	private void initFlakes() {
		if (flakeImage == null)
			flakeImage = GameUtils.loadImage("/cartoon/snow.png");
		if (flakeX == null)
			flakeX = new int[12];
		if (flakeY == null)
			flakeY = new int[12];
		if (flakeSpeedX == null)
			flakeSpeedX = new int[12];
		if (flakeSpeedY == null)
			flakeSpeedY = new int[12];
		for (int i = 0; i < 12; ++i)
			resetFlake(i);
	}

	/**
	 * Slot values 0 and 1 start a flake on the bottom edge at y = 320. Others start it on the
	 * right edge at x = 240. Speeds fall in 3 to 6 horizontally and 4 to 9 vertically when
	 * nextRandomAbs is non-negative.
	 */
	private void resetFlake(int index) {
		int slot = GameUtils.nextRandomAbs() % 5;
		if (slot < 2) {
			flakeX[index] = GameUtils.nextRandomAbs() % 200 + 40;
			flakeY[index] = 320;
		} else {
			flakeX[index] = 240;
			flakeY[index] = GameUtils.nextRandomAbs() % 280 + 40;
		}
		flakeSpeedX[index] = GameUtils.nextRandomAbs() % 4 + 3;
		flakeSpeedY[index] = GameUtils.nextRandomAbs() % 6 + 4;
	}

	private void paintFlakes(Graphics g) {
		for (int i = 0; i < 12; ++i) {
			g.drawImage(flakeImage, flakeX[i], flakeY[i], 0);
		}
	}

	/**
	 * Flakes move up and to the left, and each one respawns once either coordinate reaches 0.
	 */
	private void moveFlakes() {
		for (int i = 0; i < 12; ++i) {
			flakeX[i] -= flakeSpeedX[i] + GameUtils.nextRandom() % 2;
			flakeY[i] -= flakeSpeedY[i] + GameUtils.nextRandom() % 2;
			if (flakeX[i] <= 0 || flakeY[i] <= 0) {
				resetFlake(i);
			}
		}
	}
}
