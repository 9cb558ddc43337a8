package calriro;

import static org.junit.Assert.assertEquals;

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
}
