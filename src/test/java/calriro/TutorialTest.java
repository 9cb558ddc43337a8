/*
 * Plays the tutorial from the main menu through each tutorialStep value, from 0 to 5. It moves,
 * shoots the listed enemy tanks and targets, destroys the building that sets towerDead[0] and then
 * the kind-21 building. The final dialog leads to an SmsCanvas billing check that stays unpaid
 * here, because no plan record is written. A second test skips straight to step 5 to check the
 * closing dialog's other key.
 */
package calriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import djoy.SmsCanvas;

public class TutorialTest {

    private static int step() throws Exception {
        return ((Byte) Game.get(Game.scene(), "tutorialStep")).intValue();
    }

    /**
     * Takes only the given kind and skips buildings already at state 4, returning null when none
     * is left.
     */
    private static Construction building(int kind) throws Exception {
        Construction[] all = (Construction[]) Game.get(Game.scene(), "buildings");
        for (int i = 0; i < all.length; i++) {
            if (all[i].kind == kind && all[i].state != 4) {
                return all[i];
            }
        }
        return null;
    }

    /**
     * Unlike StageTest.destroy, this does not make the player invincible, and its fire limit is
     * 300.
     */
    private static void destroy(final Construction c, boolean fromBelow) throws Exception {
        Game.face(c.x + c.width / 2, c.y, c.y + c.height, fromBelow);
        Game.fireUntil(new Game.Check() {
            public boolean passed() {
                return c.state == 4;
            }
        }, 300);
    }

    /** New game, then yes at the tutorial prompt. */
    private static void startTutorial() throws Exception {
        // The test then waits up to 200 for state 20.
        Game.toMenu();
        Game.press(-5);
        Game.press(-6);
        Game.until(20, 200);
    }

    @Test
    public void theTutorialIsPlayedThroughToItsBillingCheck() throws Exception {
        startTutorial();
        assertEquals(0, step());
        Game.press(-6);
        assertEquals(1, step());

        // driving up ends the movement step
        PlayerTank player = Game.player();
        int startY = player.y;
        // Calling keyPressed and keyReleased directly holds the up key for three frames. The 45
        // frames after that let step 1 end.
        Game.canvas.keyPressed(-1);
        Game.frames(3);
        Game.canvas.keyReleased(-1);
        assertTrue(player.y < startY);
        Game.frames(45);
        assertEquals(2, step());
        Game.press(-6);

        // the two flashing tanks and the three targets
        final Tank[] tanks = (Tank[]) Game.get(Game.scene(), "enemyTanks");
        for (int i = 0; i < tanks.length; i++) {
            final Tank t = tanks[i];
            final int slot = i;
            // The check reads the array slot rather than t, so it passes once the scene clears
            // that slot.
            Game.face(t.x, t.y - t.height, t.y, true);
            Game.fireUntil(new Game.Check() {
                public boolean passed() {
                    return tanks[slot] == null;
                }
            }, 300);
        }
        Construction target;
        // Each pass looks the buildings up again, because destroyed ones are skipped, so the loop
        // ends when no kind-42 building is left.
        while ((target = building(42)) != null) {
            destroy(target, target.y + 100 < player.map.mapHeight);
        }
        Game.frame();
        assertEquals(3, step());
        Game.press(-6);

        // the power plant switches its door off
        destroy(building(31), true);
        assertTrue(((boolean[]) Game.get(Game.scene(), "towerDead"))[0]);
        assertEquals(4, step());
        Game.press(-6);

        destroy(building(21), true);
        assertEquals(5, step());
        Game.frame();

        // 开始游戏 goes through the billing check, unpaid here, and so back to the menu
        Game.press(-6);
        // The billing screen is current while the canvas is already at -12. -7 is sent to it by
        // reflection.
        Displayable sms = Display.getDisplay(GameMIDlet.instance).getCurrent();
        assertTrue(sms instanceof SmsCanvas);
        assertEquals(-12, Game.canvas.state);
        sms.getClass().getMethod("keyPressed", int.class).invoke(sms, Integer.valueOf(-7));
    }

    @Test
    public void theClosingDialogsRightSoftKeyReturnsToTheMenu() throws Exception {
        startTutorial();
        // Setting tutorialStep to 5 and running one frame goes straight to the closing dialog.
        Game.set(Game.scene(), "tutorialStep", Byte.valueOf((byte) 5));
        Game.frame();
        Game.press(-7);
        assertEquals(-12, Game.canvas.state);
    }
}
