/*
 * Drives the SMS charge screen inside the running game. One test opens it from the tutorial prompt
 * and checks the wrapped text and a failed send. One checks the stored plan record across
 * launches, scrolling and deletion. One checks how checkSentCount judges the sent count with and
 * without a premium code. Each test starts at the main menu and afterwards deletes the plan
 * records for products 00 and 05, so no test sees another's sent count.
 */
package calriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import djoy.SmsCanvas;

public class BillingTest {

    @Before
    public void atTheMenu() throws Exception {
        Game.toMenu();
    }

    @After
    public void unpaid() {
        SmsCanvas.deleteRecord("00");
        SmsCanvas.deleteRecord("05");
    }

    private static Displayable current() {
        return Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    /**
     * Polls every 20 ms, up to 100 times (about two seconds), until the current displayable is an
     * SmsCanvas; if something else is still current, the cast fails the test.
     */
    private static SmsCanvas screen() throws Exception {
        for (int i = 0; i < 100 && !(current() instanceof SmsCanvas); i++) {
            Thread.sleep(20);
        }
        return (SmsCanvas) current();
    }

    private static int state(SmsCanvas sms) throws Exception {
        return ((Byte) Game.get(sms, "state")).intValue();
    }

    /**
     * Polls every 20 ms, so a millis of 2000 allows 100 checks; the final assert reports the state
     * actually reached.
     */
    private static void waitFor(SmsCanvas sms, int state, int millis) throws Exception {
        for (int i = 0; i < millis / 20 && state(sms) != state; i++) {
            Thread.sleep(20);
        }
        assertEquals(state, state(sms));
    }

    /**
     * The -7 key leaves the charge screen; the loop then waits until another displayable is
     * current.
     */
    private static void leave(SmsCanvas sms) throws Exception {
        sms.keyPressed(-7);
        for (int i = 0; i < 100 && current() == sms; i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Product code 00 and total 4; the plan is kept in the record store named DOWN_JOY_PAY_16 plus
     * the product code, here DOWN_JOY_PAY_1600.
     */
    private static void launch() {
        SmsCanvas.launch(GameMIDlet.instance, Game.canvas, "109", "002", "00", "000", "4");
    }

    @Test
    public void theTutorialPromptsNoOpensTheChargeScreenWhoseSendFailsAndCountsNothing() throws Exception {
        // From the first menu item, -5 brings the tutorial prompt and -7 answers no, which opens
        // the charge screen.
        Game.press(-5);
        Game.press(-7);
        SmsCanvas sms = screen();
        assertEquals("the game waits at the prompt", 27, Game.subState());
        // The wrapped lines may be filled only after the screen is current, so the field is polled
        // before it is read.
        for (int i = 0; i < 100 && Game.get(sms, "lines") == null; i++) {
            Thread.sleep(20);
        }
        StringBuffer text = new StringBuffer();
        String[] lines = (String[]) Game.get(sms, "lines");
        for (int i = 0; i < lines.length; i++) {
            // Each wrapped line must fit within the screen width less 10 pixels in the small
            // system font.
            assertTrue(sms.getWidth() - 10 >= javax.microedition.lcdui.Font.getFont(0, 0, 8).stringWidth(lines[i]));
            text.append(lines[i]);
        }
        String shown = text.toString();
        assertTrue(shown, shown.indexOf("激活全部关卡") >= 0);
        assertTrue(shown, shown.indexOf("2元/条，共2条，合计4元") >= 0);
        assertTrue(shown, shown.indexOf("您已经发送0条短信，还需发送2条短信。") >= 0);

        // The send fails here, so the screen reaches failure state 12 and sentCount stays 0.
        sms.keyPressed(-6);
        waitFor(sms, 12, 2000);
        assertEquals(0, sms.sentCount);
        // A key pressed while the failure shows is ignored; the screen returns to state 10 by
        // itself within four seconds.
        sms.keyPressed(-6);
        assertEquals("keys wait while the failure shows", 12, state(sms));
        waitFor(sms, 10, 4000);

        leave(sms);
        assertSame(Game.canvas, current());
        assertFalse(SmsCanvas.checkSentCount("00", "4"));
        // Back in the game, the prompt is still waiting at sub state 27.
        Game.press(-5);
        assertEquals(27, Game.subState());
    }

    @Test
    public void thePlanIsStoredOnceInItsFieldOrderAndKeepsItsSentCount() throws Exception {
        launch();
        leave(screen());
        // The store is opened without creating it, so the launch must already have written it.
        RecordStore store = RecordStore.openRecordStore("DOWN_JOY_PAY_1600", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // Five strings, then three ints, with a price of 2 per message and 0 sent; "10900" joins
        // the first and third launch arguments.
        assertEquals("", in.readUTF());
        assertEquals("", in.readUTF());
        assertEquals("000", in.readUTF());
        assertEquals("10900", in.readUTF());
        assertEquals("002", in.readUTF());
        assertEquals(0, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(0, in.readInt());

        // More lines than any screen shows, whatever the fonts' glyph widths: wrap breaks at '\n'.
        StringBuffer note = new StringBuffer();
        for (int i = 0; i < 200; i++) {
            note.append("说明\n");
        }
        // Replaces record 1 with one message sent and a 200-line note, so the text has to scroll.
        Game.writePlan("00", "", 1, note.toString());
        launch();
        SmsCanvas sms = screen();
        assertEquals("a later launch keeps the sent count", 1, sms.sentCount);
        for (int i = 0; i < 100 && !((Boolean) Game.get(sms, "canScroll")).booleanValue(); i++) {
            Thread.sleep(20);
        }
        // last is the highest offset that still fills the page: the line count minus the visible
        // lines.
        int last = ((String[]) Game.get(sms, "lines")).length - ((Integer) Game.get(sms, "visibleLines")).intValue();
        sms.keyPressed(-2);
        assertEquals(1, Game.get(sms, "scrollOffset"));
        // The extra presses past the end show that the offset is clamped at last; pressing up the
        // same number of times clamps it at 0.
        for (int i = 0; i < last + 3; i++) {
            sms.keyPressed(-2);
        }
        assertEquals("the last page stays full", last, ((Integer) Game.get(sms, "scrollOffset")).intValue());
        for (int i = 0; i < last + 3; i++) {
            sms.keyPressed(-1);
        }
        assertEquals(0, Game.get(sms, "scrollOffset"));
        leave(sms);

        // Two messages at 2 each cover the total of 4, so launch shows no screen and the game
        // stays current.
        Game.writePlan("00", "", 2, "");
        launch();
        Thread.sleep(200);
        assertSame("enough was sent: no screen", Game.canvas, current());
        assertTrue(SmsCanvas.checkSentCount("00", "4"));

        // Deleting the plan removes its whole record store, not just the record, so the next
        // launch counts from 0 again.
        SmsCanvas.deleteRecord("00");
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            assertFalse(stores[i].equals("DOWN_JOY_PAY_1600"));
        }
        launch();
        sms = screen();
        assertEquals("a deleted plan starts again from nothing", 0, sms.sentCount);
        leave(sms);
    }

    @Test
    public void aPremiumCodeAddsAFreeFirstMessageWhileWithoutOneTheCountIsHalved() throws Exception {
        // With a premium code, one message more than without is needed: 4 sent is not enough for
        // total 4, but 5 is. Without a code the total is halved and rounded down: 1 sent covers 3
        // (3 / 2 = 1) but not 4, while 2 sent covers 4.
        Game.writePlan("05", "1066", 4, "");
        assertFalse(SmsCanvas.checkSentCount("05", "4"));
        Game.writePlan("05", "1066", 5, "");
        assertTrue(SmsCanvas.checkSentCount("05", "4"));
        Game.writePlan("05", "", 1, "");
        assertFalse(SmsCanvas.checkSentCount("05", "4"));
        assertTrue(SmsCanvas.checkSentCount("05", "3"));
        Game.writePlan("05", "", 2, "");
        assertTrue(SmsCanvas.checkSentCount("05", "4"));
    }
}
