/*
 * Plays the game's menu, pause, in-game, upgrade, save and revive screens with simulated key
 * presses and frames through the Game helper. Each test then asserts on the numeric screen states
 * and on scene fields read by name. Most tests start from StageTest's helpers, which write the
 * paid billing record "00"; the @After method deletes it so no test inherits it. Saves are checked
 * by reading the stage byte straight out of a record in the save store.
 */
package calriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import djoy.SmsCanvas;

public class ScreensTest {

    /**
     * Runs after every test, even a failing one, so the plan written by StageTest.startStageOne
     * cannot make a later test start as paid.
     */
    @After
    public void unpaid() {
        SmsCanvas.deleteRecord("00");
    }

    /**
     * Moves the menu cursor with -2 presses until menuIndex equals index, then presses -6 and runs
     * one frame so the chosen screen is entered. If -2 never lands on index, the loop never ends.
     */
    private static void selectMenuItem(int index) throws Exception {
        Game.toMenu();
        while (Game.canvas.menuIndex != index) {
            Game.press(-2);
        }
        Game.press(-6);
        Game.frame();
    }

    /**
     * Reads a scene field by name; a field that is not a Boolean fails with ClassCastException.
     */
    private static boolean flag(String name) throws Exception {
        return ((Boolean) Game.get(Game.scene(), name)).booleanValue();
    }

    /**
     * Passing false means the store is not created, so it must already exist or opening throws.
     * The method skips 7 + 4 + 4 = 15 bytes of the record and reads the next byte as the saved
     * stage, so it depends on the layout the game writes. MIDP record ids start at 1.
     */
    private static int saveStage(int record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("TANK_GAME_SAVE24", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(record)));
        store.closeRecordStore();
        in.skip(7 + 4 + 4);
        return in.readByte();
    }

    @Test
    public void helpAndAboutOpenFromTheMenuAndCloseWithTheRightSoftKey() throws Exception {
        // Item 3 leads to state 24 and item 5 to 25, labelled help and about, and both screens
        // close back to 23.
        selectMenuItem(3);
        assertEquals("help", 24, Game.subState());
        Game.press(-7);
        assertEquals(23, Game.subState());
        selectMenuItem(5);
        assertEquals("about", 25, Game.subState());
        // The about screen stays open on -6, so only -7 closes it.
        Game.press(-6);
        assertEquals(25, Game.subState());
        Game.press(-7);
        assertEquals(23, Game.subState());
    }

    @Test
    public void aHiddenScreenPausesUntilAKeyThatIsNotPassedOn() throws Exception {
        // hideNotify sets GameMIDlet.paused, and while it is set, frames leave
        // GameCanvas.frameCount unchanged. The -2 that resumes is consumed and does not move
        // menuIndex off 0. Once the game has resumed, a single frame adds exactly one to the
        // count.
        Game.toMenu();
        Game.canvas.hideNotify();
        assertTrue(GameMIDlet.paused);
        int frame = GameCanvas.frameCount;
        Game.frames(3);
        assertEquals("nothing moves while paused", frame, GameCanvas.frameCount);
        Game.press(-2);
        assertFalse(GameMIDlet.paused);
        assertEquals("the resuming key is used up", 0, Game.canvas.menuIndex);
        Game.frame();
        assertEquals(frame + 1, GameCanvas.frameCount);
    }

    @Test
    public void theSoftKeysOpenTheInGameMenuAndTheMiniMap() throws Exception {
        StageTest.startStageOne();
        // -7 toggles state 27 (mini map) on and back to 22. The frames in between let the map
        // screen run before the second press.
        Game.press(-7);
        assertEquals("mini map", 27, Game.sceneState());
        Game.frames(3);
        Game.press(-7);
        assertEquals(22, Game.sceneState());
        Game.press(-6);
        assertEquals("in-game menu", 23, Game.sceneState());
        Game.frames(2);
        // In the menu at 23, two -2 presses and -5 reach the entry that returns to 22. -6, -1, -6
        // then reopen the menu, move up and leave for the main menu at -12.
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
        assertEquals("continue", 22, Game.sceneState());
        Game.press(-6);
        Game.press(-1);
        Game.press(-6);
        assertEquals("back to the main menu", -12, Game.canvas.state);
    }

    @Test
    public void theUpgradeScreenSellsSkillLevelsForLifePoints() throws Exception {
        StageTest.startStageOne();
        StageTest.winStage();
        PlayerTank player = Game.player();
        // 500 points buy level 1 of skill 0 at a cost of 300, leaving 200, and set score to 180.
        // The next level costs 650, so the second -5 buys nothing.
        player.lifeCounter = 500;
        Game.press(-5);
        assertEquals(1, player.upgradeLevels[0]);
        assertEquals(200, player.lifeCounter);
        assertEquals("the attack table's level 1", 180, player.score);
        Game.press(-5);
        assertEquals("650 points are not there", 1, player.upgradeLevels[0]);
        // After these two -1 presses, skillCursor reads 5.
        Game.press(-1);
        Game.press(-1);
        assertEquals("up from the first skill wraps to the last", 5, ((Byte) Game.get(Game.scene(), "skillCursor")).intValue());
        // Even with 5000 points, a skill already at level 4 is not raised.
        player.upgradeLevels[5] = 4;
        player.lifeCounter = 5000;
        Game.press(-5);
        assertEquals(4, player.upgradeLevels[5]);
        // After two -2 presses, -5 raises skill 0 from level 1 to 2.
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
        assertEquals(2, player.upgradeLevels[0]);
        Game.frame();

        // The first -7 opens a save prompt (menuOpen); a second -7 leaves without saving and
        // returns to -12.
        Game.press(-7);
        assertTrue("a win asks to save first", flag("menuOpen"));
        Game.press(-7);
        Game.frame();
        assertEquals(-12, Game.canvas.state);
    }

    @Test
    public void aSaveIsWrittenLoadedFromTheMenuAndDeleted() throws Exception {
        StageTest.startStageOne();
        StageTest.winStage();
        // Two -6 presses write a save whose record 2 holds stage 2, the next stage, and 777 is the
        // value the later load must restore.
        Game.player().lifeCounter = 777;
        Game.press(-6);
        Game.press(-6);
        assertEquals(2, saveStage(2));
        Game.frame();
        assertEquals("the next stage loads", 21, Game.sceneState());
        Game.toMenu();

        // Load screen 28: only slot 0 is used. Choosing slot 1 with -2, -6 changes nothing. Moving
        // back with -1, -6 loads stage 2 with the points saved.
        selectMenuItem(1);
        assertEquals(28, Game.subState());
        assertTrue(GameScreen.saveUsed[0]);
        assertFalse(GameScreen.saveUsed[1]);
        Game.press(-2);
        Game.press(-6);
        assertEquals("an empty slot loads nothing", -12, Game.canvas.state);
        Game.press(-1);
        Game.press(-6);
        Game.until(22, 300);
        assertEquals(2, ((Byte) Game.get(Game.scene(), "stage")).intValue());
        assertEquals(777, Game.player().lifeCounter);

        selectMenuItem(1);
        // The '0' key opens delete confirmation 29. -6 confirms it, returns to 28 and clears slot
        // 0.
        Game.press('0');
        assertEquals("确认删除存档？", 29, Game.subState());
        Game.press(-6);
        assertEquals(28, Game.subState());
        assertFalse(GameScreen.saveUsed[0]);
    }

    @Test
    public void withAllThreeSlotsUsedASaveOverwritesTheChosenSlot() throws Exception {
        // Each round wins stage 1 and saves through -7 then -6, so all three slots end up used.
        for (int i = 0; i < 3; i++) {
            StageTest.startStageOne();
            StageTest.winStage();
            Game.press(-7);
            Game.press(-6);
            Game.frame();
        }
        assertTrue(GameScreen.saveUsed[0] && GameScreen.saveUsed[1] && GameScreen.saveUsed[2]);
        StageTest.startStageOne();
        // With the stage set to 4, the win saves stage 5.
        Game.set(Game.scene(), "stage", Byte.valueOf((byte) 4));
        StageTest.winStage();
        Game.press(-6);
        Game.press(-6);
        assertEquals("the overwrite screen", 29, Game.sceneState());
        Game.frame();
        // On overwrite screen 29, -2 then -6 writes stage 5 into record 3 and leaves record 2 at
        // stage 2; play then moves on to 21.
        Game.press(-2);
        Game.press(-6);
        assertEquals(2, saveStage(2));
        assertEquals(5, saveStage(3));
        assertEquals(21, Game.sceneState());
    }

    @Test
    public void deathOpensTheUnpaidRevivePromptThenGameOver() throws Exception {
        StageTest.startStageOne();
        Game.freezeEnemies();
        // The player is killed at once, and 11 frames reach revive prompt 31. No "01" plan was
        // written here, unlike the paid-revive test.
        Game.player().killOutright();
        Game.frames(11);
        assertEquals("the revive prompt", 31, Game.sceneState());
        // The helper thread polls every 20 ms until an SmsCanvas is current, waits 300 ms, then
        // sends it -7 through a reflected keyPressed. join makes the asserts wait until that press
        // is done. An exception inside the thread ends only that thread.
        Thread leave = new Thread() {
            public void run() {
                try {
                    Displayable sms;
                    while (!((sms = Display.getDisplay(GameMIDlet.instance).getCurrent()) instanceof SmsCanvas)) {
                        Thread.sleep(20);
                    }
                    Thread.sleep(300);
                    sms.getClass().getMethod("keyPressed", int.class).invoke(sms, Integer.valueOf(-7));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        leave.start();
        Game.frame();
        leave.join();
        assertEquals("nothing is revived", 26, Game.sceneState());
        assertTrue(Game.player().isDead());
        // From state 26, -5 and 41 frames lead back to the main menu.
        Game.press(-5);
        Game.frames(41);
        assertEquals(-12, Game.canvas.state);
    }

    @Test
    public void aPaidRevivePutsTheTankBackAtTheStageStartAndSpendsThePlan() throws Exception {
        StageTest.startStageOne();
        Game.freezeEnemies();
        // This "01" plan lets the revive go through. After 12 frames the tank is alive and visible
        // at 148, 381 and back in play at 22. checkSentCount then reports false for "01" and "2".
        Game.writePlan("01", "", 1, "");
        PlayerTank player = Game.player();
        player.killOutright();
        Game.frames(12);
        assertEquals(22, Game.sceneState());
        assertFalse(player.isDead());
        assertTrue(player.visible);
        assertEquals(148, player.x);
        assertEquals(381, player.y);
        assertFalse("the revive used the plan up", SmsCanvas.checkSentCount("01", "2"));
    }
}
