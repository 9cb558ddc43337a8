/*
 * Checks that the last main-menu item, reached by wrapping up from the first, ends the MIDlet, so
 * that MicroEmulator no longer holds a context for it.
 */
package calriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitFromTheMainMenuEndsTheMIDlet() throws Exception {
        Game.toMenu();
        assertNotNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
        Game.press(-1);
        assertEquals(6, Game.canvas.menuIndex);
        Game.press(-5);
        assertNull("the host no longer runs the game", MIDletBridge.getMIDletContext(GameMIDlet.instance));
    }
}
