/*
 * Builds destructible map obstacles from a kind code and tracks their damage and drawing.
 * createByKind loads each kind's frame strip once into a static cache shared by every instance of
 * that kind, then sets hit points, solid band and hit box. placeOn attaches the object to a map,
 * and update must run before draw each frame because it computes screenX and screenY from
 * map.engine offsets. update also turns hit points into a display state. takeDamage lowers hit
 * points and restarts a five-tick health-bar flash that draw shows over the sprite.
 */
package calriro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A destructible map object whose sprite strip, hit points, solid band and hit box are all set by
 * createByKind, so instances only come from that factory.
 */
public final class Construction extends Sprite {
	/**
	 * When false, only frames[0] is ever drawn, so damage never changes the picture even though
	 * state still changes.
	 */
	boolean multiFrame;	// 是否几个状态的贴图
	byte kind;
	private int maxHp, hp;
	/**
	 * Takes only the values 1 (set in the constructor), 2 (hp at or below half of maxHp) and 4 (hp
	 * at zero). Once it is 4, update changes nothing more.
	 */
	byte state;
	/**
	 * Filled by setOffset for each kind, for example 14 and 46 for the kinds loaded with a 64 by
	 * 64 strip.
	 */
	int solidTop, solidBottom;
	/**
	 * Holds x, y, width and height in that order, as setHitBox writes them.
	 */
	int[] hitBox;
	byte dropKind;
	int dropChance;
	byte mode;
	int timer;
	/**
	 * Holds the same array object as the static cache it was built from, so clearing the cache
	 * does not take frames away from an existing instance.
	 */
	private Image[] frames;
	/**
	 * Counts down from 5, which takeDamage sets, once per update while flashing is true.
	 */
	private byte flashTicks;
	private boolean flashing;

	/**
	 * Size comes from the first frame, so the image array must have at least one element. hitBox
	 * is allocated here because createByKind calls setHitBox right after construction.
	 */
	private Construction(Image[] image) {
		frames = image;
		width = frames[0].getWidth();
		height = frames[0].getHeight();
		state = 1;
		flashing = false;
		flashTicks = 0;
		hitBox = new int[4];
	}
	
	/**
	 * One cache per image file. Kinds 21 to 24 all share cs21Images, and the default case reuses
	 * cs11Images.
	 */
	static Image[] cs11Images, cs12Images, cs13Images, cs14Images, 
	cs21Images, cs31Images, cs32Images, cs33Images, cs34Images, 
	cs41Images, cs42Images, cs43Images, cs44Images, 
	cs51Images, cs52Images, cs53Images, cs54Images, cs55Images, cs56Images, 
	cs57Images, cs58Images, cs59Images, cs61Images, cs62Images, 
	cs63Images, cs64Images;
	
	/**
	 * Drops every cached strip so the next createByKind for a kind loads it again from its
	 * resource. Objects already built keep drawing from their own frames reference.
	 */
	public static void clearImages() {
		cs11Images = null;
		cs12Images = null;
		cs13Images = null;
		cs14Images = null;
		cs21Images = null;
		cs31Images = null;
		cs32Images = null;
		cs33Images = null;
		cs34Images = null;
		cs41Images = null;
		cs42Images = null;
		cs43Images = null;		
		cs44Images = null;
		cs51Images = null;
		cs52Images = null;
		cs53Images = null;
		cs54Images = null;
		cs55Images = null;
		cs56Images = null;
		cs57Images = null;
		cs58Images = null;
		cs59Images = null;
		cs61Images = null;
		cs62Images = null;
		cs63Images = null;
		cs64Images = null;
	}
	
	/**
	 * Kinds 11 to 44 are multi-frame with maxHp between 80 and 1500. Kinds 51 to 64 are
	 * single-frame with maxHp 10000. Any other value falls to the default case, but kind still
	 * records the value that was passed in.
	 */
	public static Construction createByKind(byte kind) {
		Construction construction = null;
		switch(kind) {
		case 11:
			// The strip is loaded only on first use, and every later object of this kind reuses
			// the cached array.
			if (cs11Images == null)
				cs11Images = GameUtils.loadImages("/construction/cs11.png", 64, 64);	// construction 1, 1
			construction = new Construction(cs11Images);
			construction.multiFrame = true;
			construction.maxHp = 700;
			construction.setOffset(14, 46);
			construction.setHitBox(4, 8, 57, 45);
			break;
		case 12:
			if (cs12Images == null)
				cs12Images = GameUtils.loadImages("/construction/cs12.png", 64, 64);
			construction = new Construction(cs12Images);
			construction.multiFrame = true;
			construction.maxHp = 800;
			construction.setOffset(14, 46);
			construction.setHitBox(4, 8, 55, 47);
			break;
		case 13:
			if (cs13Images == null)
				cs13Images = GameUtils.loadImages("/construction/cs13.png", 64, 64);
			construction = new Construction(cs13Images);
			construction.multiFrame = true;
			construction.maxHp = 900;
			construction.setOffset(14, 46);
			construction.setHitBox(4, 8, 55, 47);
			break;
		case 14:
			if (cs14Images == null)
				cs14Images = GameUtils.loadImages("/construction/cs14.png", 64, 64);
			construction = new Construction(cs14Images);
			construction.multiFrame = true;
			construction.maxHp = 1200;
			construction.setOffset(14, 46);
			construction.setHitBox(4, 8, 55, 47);
			break;
		case 21:
			if (cs21Images == null)
				cs21Images = GameUtils.loadImages("/construction/cs21.png", 64, 64);	// construction 2, 1
			construction = new Construction(cs21Images);
			construction.multiFrame = true;
			construction.maxHp = 900;
			construction.setOffset(14, 46);
			construction.setHitBox(4, 5, 50, 53);
			break;
		// Kinds 22, 23 and 24 repeat kind 21's strip, band and hit box and differ only in maxHp:
		// 1100, 1300 and 1500.
		case 22:
			if (cs21Images == null)
				cs21Images = GameUtils.loadImages("/construction/cs21.png", 64, 64);
			construction = new Construction(cs21Images);
			construction.multiFrame = true;
			construction.maxHp = 1100;
			construction.setOffset(14, 46);
			construction.setHitBox(4, 5, 50, 53);
			break;
		case 23:
			if (cs21Images == null)
				cs21Images = GameUtils.loadImages("/construction/cs21.png", 64, 64);
			construction = new Construction(cs21Images);
			construction.multiFrame = true;
			construction.maxHp = 1300;
			construction.setOffset(14, 46);
			construction.setHitBox(4, 5, 50, 53);
			break;
		case 24:
			if (cs21Images == null)
				cs21Images = GameUtils.loadImages("/construction/cs21.png", 64, 64);
			construction = new Construction(cs21Images);
			construction.multiFrame = true;
			construction.maxHp = 1500;
			construction.setOffset(14, 46);
			construction.setHitBox(4, 5, 50, 53);
			break;
		case 31:
			if (cs31Images == null)
				cs31Images = GameUtils.loadImages("/construction/cs31.png", 32, 36);	// construction 3, 1
			construction = new Construction(cs31Images);
			construction.multiFrame = true;
			construction.maxHp = 500;
			construction.setOffset(6, 26);
			construction.setHitBox(3, 3, 25, 30);
			break;
		case 32:
			if (cs32Images == null)
				cs32Images = GameUtils.loadImages("/construction/cs32.png", 32, 36);	// construction 3, 2
			construction = new Construction(cs32Images);
			construction.multiFrame = true;
			construction.maxHp = 500;
			construction.setOffset(6, 26);
			construction.setHitBox(3, 3, 25, 30);
			break;
		case 33:
			if (cs33Images == null)
				cs33Images = GameUtils.loadImages("/construction/cs33.png", 32, 32);	// construction 3, 3
			construction = new Construction(cs33Images);
			construction.multiFrame = true;
			construction.maxHp = 500;
			construction.setOffset(6, 26);
			construction.setHitBox(2, 3, 26, 27);
			break;
		case 34:
			if (cs34Images == null)
				cs34Images = GameUtils.loadImages("/construction/cs34.png", 32, 34);	// construction 3, 4
			construction = new Construction(cs34Images);
			construction.multiFrame = true;
			construction.maxHp = 500;
			construction.setOffset(6, 26);
			construction.setHitBox(3, 3, 25, 28);
			break;
		case 41:
			if (cs41Images == null)
				cs41Images = GameUtils.loadImages("/construction/cs41.png", 32, 32);	// construction 4, 1
			construction = new Construction(cs41Images);
			construction.multiFrame = true;
			construction.maxHp = 400;
			construction.setOffset(10, 23);
			construction.setHitBox(4, 6, 25, 26);
			break;
		case 42:
			if (cs42Images == null)
				cs42Images = GameUtils.loadImages("/construction/cs42.png", 32, 32);	// construction 4, 2
			construction = new Construction(cs42Images);
			construction.multiFrame = true;
			construction.maxHp = 200;
			construction.setOffset(10, 24);
			construction.setHitBox(5, 5, 20, 23);
			break;
		case 43:
			if (cs43Images == null)
				cs43Images = GameUtils.loadImages("/construction/cs43.png", 32, 32);	// construction 4, 3
			construction = new Construction(cs43Images);
			construction.multiFrame = true;
			construction.maxHp = 300;
			construction.setOffset(12, 24);
			construction.setHitBox(4, 6, 20, 23);
			break;
		case 44:
			if (cs44Images == null)
				cs44Images = GameUtils.loadImages("/construction/cs44.png", 32, 32);	// construction 4, 4
			construction = new Construction(cs44Images);
			construction.multiFrame = true;
			construction.maxHp = 80;
			construction.setOffset(11, 23);
			construction.setHitBox(2, 8, 26, 15);
			break;
		// From this kind on, multiFrame is false, so a strip needs only one frame. A hit still
		// sets state 4, which hides the health bar.
		case 51:
			if (cs51Images == null)
				cs51Images = GameUtils.loadImages("/construction/cs51.png", 32, 32);	// construction 5, 1
			construction = new Construction(cs51Images);
			construction.multiFrame = false;
			construction.maxHp = 10000;
			construction.setOffset(8, 21);
			construction.setHitBox(3, 3, 25, 25);
			break;
		case 52:
			if (cs52Images == null)
				cs52Images = GameUtils.loadImages("/construction/cs52.png", 32, 35);	// construction 5, 2
			construction = new Construction(cs52Images);
			construction.multiFrame = false;
			construction.maxHp = 10000;
			construction.setOffset(8, 21);
			construction.setHitBox(3, 1, 25, 31);
			break;
		case 53:
			if (cs53Images == null)
				cs53Images = GameUtils.loadImages("/construction/cs53.png", 32, 30);	// construction 5, 3
			construction = new Construction(cs53Images);
			construction.multiFrame = false;
			construction.maxHp = 10000;
			construction.setOffset(10, 23);
			construction.setHitBox(6, 2, 20, 25);
			break;
		case 54:
			if (cs54Images == null)
				cs54Images = GameUtils.loadImages("/construction/cs54.png", 32, 33);	// construction 5, 4
			construction = new Construction(cs54Images);
			construction.multiFrame = false;
			construction.maxHp = 10000;
			construction.setOffset(10, 24);
			construction.setHitBox(4, 2, 23, 26);
			break;
		case 55:
			if (cs55Images == null)
				cs55Images = GameUtils.loadImages("/construction/cs55.png", 32, 34);	// construction 5, 5
			construction = new Construction(cs55Images);
			construction.multiFrame = false;
			construction.maxHp = 10000;
			construction.setOffset(8, 20);
			construction.setHitBox(5, 3, 23, 24);
			break;
		case 56:
			if (cs56Images == null)
				cs56Images = GameUtils.loadImages("/construction/cs56.png", 32, 27);	// construction 5, 6
			construction = new Construction(cs56Images);
			construction.multiFrame = false;
			construction.maxHp = 10000;
			construction.setOffset(6, 22);
			construction.setHitBox(3, 3, 25, 21);
			break;
		case 57:
			if (cs57Images == null)
				cs57Images = GameUtils.loadImages("/construction/cs57.png", 32, 27);	// construction 5, 7
			construction = new Construction(cs57Images);
			construction.multiFrame = false;
			construction.maxHp = 10000;
			construction.setOffset(6, 20);
			construction.setHitBox(3, 3, 25, 21);
			break;
		case 58:
			if (cs58Images == null)
				cs58Images = GameUtils.loadImages("/construction/cs58.png", 32, 32);	// construction 5, 8
			construction = new Construction(cs58Images);
			construction.multiFrame = false;
			construction.maxHp = 10000;
			construction.setOffset(8, 23);
			construction.setHitBox(5, 2, 22, 27);
			break;
		case 59:
			if (cs59Images == null)
				cs59Images = GameUtils.loadImages("/construction/cs59.png", 32, 32);	// construction 5, 9
			construction = new Construction(cs59Images);
			construction.multiFrame = false;
			construction.maxHp = 10000;
			construction.setOffset(8, 22);
			construction.setHitBox(2, 2, 28, 25);
			break;
		case 61:
			if (cs61Images == null)
				cs61Images = GameUtils.loadImages("/construction/cs61.png", 32, 33);	// construction 6, 1
			construction = new Construction(cs61Images);
			construction.multiFrame = false;
			construction.maxHp = 10000;
			construction.setOffset(8, 20);
			construction.setHitBox(2, 2, 27, 27);
			break;
		case 62:
			if (cs62Images == null)
				cs62Images = GameUtils.loadImages("/construction/cs62.png", 32, 35);	// construction 6, 2
			construction = new Construction(cs62Images);
			construction.multiFrame = false;
			construction.maxHp = 10000;
			construction.setOffset(6, 20);
			construction.setHitBox(2, 2, 25, 28);
			break;
		case 63:
			if (cs63Images == null)
				cs63Images = GameUtils.loadImages("/construction/cs63.png", 32, 35);	// construction 6, 3
			construction = new Construction(cs63Images);
			construction.multiFrame = false;
			construction.maxHp = 10000;
			construction.setOffset(6, 20);
			construction.setHitBox(2, 2, 25, 28);
			break;
		case 64:
			if (cs64Images == null)
				cs64Images = GameUtils.loadImages("/construction/cs64.png", 32, 35);	// construction 6, 4
			construction = new Construction(cs64Images);
			construction.multiFrame = false;
			construction.maxHp = 10000;
			construction.setOffset(6, 20);
			construction.setHitBox(2, 2, 25, 28);
			break;
		// An unknown kind gets the cs11 strip with maxHp 400 and a solid top of 18 instead of 14.
		default:
			if (cs11Images == null)
				cs11Images = GameUtils.loadImages("/construction/cs11.png", 64, 64);	// construction 1, 1
			construction = new Construction(cs11Images);
			construction.multiFrame = true;
			construction.maxHp = 400;
			construction.setOffset(18, 46);
			construction.setHitBox(4, 8, 57, 45);
			break;
		}
		// hp must be copied here, after the switch, because each case sets maxHp first. For kind
		// 44, hp starts at 80.
		construction.setActive(true);
		construction.kind = kind;
		construction.hp = construction.maxHp;
		return construction;
	}
	
	private void setHitBox(int x, int y, int w, int h) {
		hitBox[0] = x;
		hitBox[1] = y;
		hitBox[2] = w;
		hitBox[3] = h;
	}
	
	/**
	 * setMap must happen before the first update, which reads map.engine for the scroll offset.
	 */
	public final void placeOn(GameProfile place, int absX, int absY) {
		setMap(place);
		setPosition(absX, absY);
	}
	
	private void setOffset(int top, int bottom) {
		solidTop = top;
		solidBottom = bottom;
	}
	
	/**
	 * Converts world coordinates to screen coordinates. For example, x = 500 with offsetX = 420
	 * gives screenX = 80.
	 */
	public final void update() {
		screenX = x - map.engine.offsetX;
		screenY = y - map.engine.offsetY;
		// In state 4 even the flash countdown stops, but draw checks state as well, so the bar is
		// not shown.
		if (state != 4) {
			if (multiFrame) {
				switch(state) {
				case 1:
					// Uses integer halving. With maxHp 700, hp 350 moves the object to state 2;
					// with maxHp 80, the threshold is 40.
					if (hp <= maxHp / 2 && hp > 0)		// maxHP/2 >= health > 0
						state = 2;
					else if (hp <= 0)		// health <= 0
						state = 4;
					break;
				case 2:
					if (hp <= 0)
						state = 4;
					break;
				}
			}
			// The bar stays for five updates after the last hit. A new hit resets the count to 5
			// rather than adding to it.
			if (flashing) {
				--flashTicks;
				if (flashTicks <= 0) {
					flashing = false;
					flashTicks = 0;
				}
			}
		}
	}

	/**
	 * Draws at the screen position computed by the latest update, so it shows the previous
	 * position if update was skipped.
	 */
	public final void draw(Graphics g) {
		if (active) {
			if (multiFrame) {
				// State 2 uses frames[1], state 4 uses frames[2], and every other state uses
				// frames[0], so multi-frame strips need at least three frames.
				switch(state) {
				case 2:
					g.drawImage(frames[1], screenX, screenY, 0);
					break;
				case 4:
					g.drawImage(frames[2], screenX, screenY, 0);
					break;
				default:
					g.drawImage(frames[0], screenX, screenY, 0);
					break;
				}
			} else {
				g.drawImage(frames[0], screenX, screenY, 0);
			}
			if (state != 4 && flashing) {
				g.setColor(0xff0000);
				// The red fill scales with remaining health. For example, hp 350 of maxHp 700 with
				// width 64 gives 350 * 64 / 700 = 32 pixels, inside the blue outline drawn one
				// pixel larger next.
				g.fillRect(screenX + 1, screenY + 9, hp * width / maxHp, 4);
				g.setColor(0xff);
				g.drawRect(screenX, screenY + 8, width, 5);
			}
		}
	}
	
	/**
	 * hp is clamped at 0 so the bar width never goes negative. State 4 is set at once, so a
	 * destroyed object shows its last frame without waiting for update.
	 */
	public final void takeDamage(int damage) {
		hp -= damage;
		if (hp <= 0) {
			hp = 0;
			state = 4;
		}
		flashing = true;
		flashTicks = 5;
	}
}
