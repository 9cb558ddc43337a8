/*
 * Starts the game in its host and checks two things: the up and down keys move the main-menu
 * cursor, skipping index 2 and wrapping, and stopping then at once restarting the loop leaves
 * exactly one loop thread, which a final stop ends.
 */
package calriro;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void theGameStartsInItsHostAndItsMenuMovesWithUpAndDown() throws Exception {
        GameCanvas canvas = Game.start();
        Game.toMenu();
        assertEquals(-12, canvas.state);
        assertEquals(0, canvas.menuIndex);
        Game.press(-2);
        assertEquals(1, canvas.menuIndex);
        Game.press(-2);
        assertEquals("index 2 is skipped", 3, canvas.menuIndex);
        Game.press(-1);
        Game.press(-1);
        assertEquals(0, canvas.menuIndex);
        Game.press(-1);
        assertEquals("up from the first item wraps to the last", 6, canvas.menuIndex);
    }

    @Test
    public void aStopAndAQuickStartLeaveOneLoopRunning() throws Exception {
        GameCanvas canvas = Game.start();
        Game.toMenu();
        // Restarts the loop that Game.start stopped, then stops and restarts it with no pause, so
        // an old loop thread that had not yet ended would be counted.
        canvas.startLoop();
        Thread.sleep(200);
        canvas.stopLoop();
        canvas.startLoop();
        Thread.sleep(300);
        int loops = loopThreads();
        canvas.stopLoop();
        Thread.sleep(300);
        assertEquals(1, loops);
        assertEquals(0, loopThreads());
    }

    /**
     * Counts each thread whose stack holds GameCanvas.run in any frame, counting a thread once
     * however many such frames it has.
     */
    private static int loopThreads() {
        int n = 0;
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals("calriro.GameCanvas") && frame.getMethodName().equals("run")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }
}
