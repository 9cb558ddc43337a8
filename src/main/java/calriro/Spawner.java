/*
 * Rate-limits bullet firing per kind. Each spawn activates the first inactive bullet, uses up one
 * burst and starts a cooldown. When no bursts are left, tick waits waitTicks and then refills
 * them. setKind loads each kind's timings and refills at once.
 */
package calriro;

public final class Spawner {
	private int maxBursts, waitTicks, waitTimer, cooldownTicks, cooldownTimer;
	int burstsLeft;
	boolean waiting, cooling;
	private byte kind;
	int price;
	
	public final void setKind(byte newKind) {
		switch (newKind) {
		case 2:
			waitTicks = 19;
			cooldownTicks = 11;
			maxBursts = 20;
			price = 100;
			kind = 2;
			break;
		case 3:
			waitTicks = 22;
			cooldownTicks = 8;
			maxBursts = 40;
			price = 80;
			kind = 3;
			break;
		case 4:
			waitTicks = 22;
			cooldownTicks = 13;
			maxBursts = 15;
			price = 150;
			kind = 4;
			break;
		default:
			waitTicks = 25;
			cooldownTicks = 19;
			maxBursts = 6;
			price = 300;
			kind = 1;
			break;
		}
		reset();
	}
	
	/**
	 * For the default kind, after six shots, 25 ticks count down before six more bursts become
	 * available.
	 */
	public final void tick() {
		if (waiting) {
			--waitTimer;
			if (waitTimer <= 0) {
				reset();
			}
		} else if (burstsLeft <= 0) {
			waitTimer = waitTicks;
			waiting = true;
		}

		if (cooling) {
			--cooldownTimer;
			if (cooldownTimer <= 0) {
				cooling = false;
			}
		}
	}
	
	private void reset() {
		burstsLeft = maxBursts;
		waiting = false;
	}

	/**
	 * The burst and cooldown are used up even when every bullet is already active.
	 */
	public final void spawn(Bullet[] bullets, Warrior owner, byte direction, int absX, int absY) {
		if (cooling || burstsLeft <= 0)
			return;
	
		for (int i = 0; i < bullets.length; ++i) {
			if (bullets[i].active)
				continue;
			bullets[i].setType(kind);
			bullets[i].setDirection(direction);
			bullets[i].setPosition(absX, absY);
			bullets[i].setOwner(owner);
			bullets[i].setActive(true);
			break;
		}

		--burstsLeft;
		cooldownTimer = cooldownTicks;
		cooling = true;
	}
}
