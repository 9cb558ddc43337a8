/*
 * Holds shared stage helpers and a test that plays all nine stages. startStageOne writes the paid
 * plan "00" so the billing check before stage 1 passes, and @After removes it. Buildings are
 * looked up by kind range in the scene's "buildings" array. They are destroyed by aiming the
 * player at them and firing until their state is 4.
 */
package calriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import djoy.SmsCanvas;

public class StageTest {

    /**
     * Returns the first building in array order whose kind lies in the inclusive range, or throws
     * AssertionError if none does.
     */
    static Construction building(int firstKind, int lastKind) throws Exception {
        Construction[] all = (Construction[]) Game.get(Game.scene(), "buildings");
        for (int i = 0; i < all.length; i++) {
            if (all[i].kind >= firstKind && all[i].kind <= lastKind) {
                return all[i];
            }
        }
        throw new AssertionError("no building of kinds " + firstKind + ".." + lastKind);
    }

    /** Destroys a building from whichever side has room, invincible meanwhile. */
    static void destroy(final Construction c) throws Exception {
        Game.player().setWudi(true);
        // The last argument is true when more than 100 pixels of map lie below the building. For
        // example, y 300 and height 40 on a 500-high map give 440 < 500.
        Game.face(c.x + c.width / 2, c.y, c.y + c.height, c.y + c.height + 100 < Game.player().map.mapHeight);
        Game.fireUntil(new Game.Check() {
            public boolean passed() {
                return c.state == 4;
            }
        }, 400);
        // the screen shakes for a few frames after a building falls
        Game.frames(8);
    }

    /** From the main menu, past a paid billing check, into stage 1. */
    static void startStageOne() throws Exception {
        // -5 opens a new game and -7 answers the prompt that TutorialTest answers with -6. The
        // paid check leads to -13, then the test waits up to 300 for play at 22.
        Game.writePlan("00", "", 2, "");
        Game.toMenu();
        Game.press(-5);
        Game.press(-7);
        assertEquals(-13, Game.canvas.state);
        Game.until(22, 300);
    }

    /** Destroys the base of the stage in play and waits for the upgrade screen. */
    static void winStage() throws Exception {
        // Freezing the enemies keeps them from interfering while the base is shot.
        Game.freezeEnemies();
        destroy(building(21, 24));
        Game.until(24, 60);
    }

    @After
    public void unpaid() {
        SmsCanvas.deleteRecord("00");
    }

    @Test
    public void everyStageLoadsAndIsWonByItsBaseUntilAllAreCleared() throws Exception {
        startStageOne();
        for (int stage = 1; stage <= 9; stage++) {
            Game.until(22, 300);
            assertEquals(stage, ((Byte) Game.get(Game.scene(), "stage")).intValue());
            // Kinds 31..34 are destroyed first and set towerDead[0]; destroying kinds 21..24 then
            // gives 26. On stages 1 to 8, upgrade screen 24 is left with -6, -7 and a frame,
            // reaching 21. Stage 9 has no upgrade screen and goes to 30, then returns to the main
            // menu.
            destroy(building(31, 34));
            assertTrue("the power plant switches its door off", ((boolean[]) Game.get(Game.scene(), "towerDead"))[0]);
            destroy(building(21, 24));
            assertEquals("the base wins the stage", 26, Game.sceneState());
            if (stage < 9) {
                Game.until(24, 60);
                Game.press(-6);
                Game.press(-7);
                Game.frame();
                assertEquals(21, Game.sceneState());
            }
        }
        Game.until(30, 60);
        Game.frames(41);
        assertEquals(-12, Game.canvas.state);
    }
}
