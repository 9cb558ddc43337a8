package calriro;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet once in MicroEmulator's headless host, then lets a test run its
 * frames itself: paint, then the canvas's own update, as GameCanvas.run does.
 */
final class Game {
    static GameCanvas canvas;
    private static Method update;
    private static Image screen;

    private Game() {
    }

    /** Starts the MIDlet with its own loop, waits for the main menu, then takes the loop over. */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            // The system class loader lets the tests read the same GameMIDlet statics that the
            // running game sets.
            Headless.main(new String[] {"--appclassloader", "system", "calriro.GameMIDlet"});
            // Waits up to 400 × 50 ms = 20 s for the menu.
            for (int i = 0; i < 400 && !atMenu(); i++) {
                Thread.sleep(50);
            }
            if (!atMenu()) {
                throw new AssertionError("the main menu was not reached");
            }
            canvas = GameMIDlet.canvas;
            // Stops the game's own thread and gives it time to end, so that from here only frame()
            // advances the game.
            canvas.stopLoop();
            Thread.sleep(300);
            update = GameCanvas.class.getDeclaredMethod("update");
            update.setAccessible(true);
            // An off-screen 240 × 320 target for paint.
            screen = Image.createImage(240, 320);
        }
        return canvas;
    }

    private static boolean atMenu() throws Exception {
        // State -12 is the menu canvas, and sub-state 23 a loaded main menu.
        return GameMIDlet.canvas != null && GameMIDlet.canvas.state == -12 && subState() == 23;
    }

    static int subState() throws Exception {
        return ((Byte) get(GameMIDlet.canvas, "subState")).intValue();
    }

    /** Back to a loaded main menu, whatever the last test left. */
    static void toMenu() throws Exception {
        start();
        GameMIDlet.paused = false;
        // In state -13 a stage is running, and exitToMenu leaves it first.
        if (canvas.state == -13) {
            Method exit = GameScreen.class.getDeclaredMethod("exitToMenu");
            exit.setAccessible(true);
            exit.invoke(scene());
        }
        canvas.setState((byte) -12);
        if (subState() != 22) {
            Method back = GameCanvas.class.getDeclaredMethod("goToMenu");
            back.setAccessible(true);
            back.invoke(canvas);
        }
        // Runs up to 100 frames for the menu to finish loading.
        for (int i = 0; i < 100 && subState() != 23; i++) {
            frame();
        }
    }

    static void frame() throws Exception {
        // Paint comes before update, the order GameCanvas.run keeps.
        canvas.paint(screen.getGraphics());
        update.invoke(canvas);
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    static void press(int key) {
        canvas.keyPressed(key);
        // No frame runs between press and release, so only the key handlers see the key.
        canvas.keyReleased(key);
    }

    static GameScreen scene() {
        return canvas.sceneManager;
    }

    static int sceneState() throws Exception {
        return ((Byte) get(scene(), "state")).intValue();
    }

    /** Runs frames until the scene is in the given state, failing after limit frames. */
    static void until(int state, int limit) throws Exception {
        for (int i = 0; i < limit && sceneState() != state; i++) {
            frame();
        }
        if (sceneState() != state) {
            throw new AssertionError("scene state " + sceneState() + ", expected " + state);
        }
    }

    static PlayerTank player() throws Exception {
        return (PlayerTank) get(scene(), "player");
    }

    /**
     * Puts the player in front of a building or tank and facing it: below it facing up, or above
     * it facing down, with the view scrolled so both are on screen.
     */
    static void face(int centreX, int top, int bottom, boolean fromBelow) throws Exception {
        PlayerTank p = player();
        // A tank whose bottom is 200 puts the player at y 244 from below, or 12 above a top of
        // 200, at 188.
        int y = fromBelow ? bottom + 44 : top - 12;
        p.setPosition(centreX, y);
        SnowScreen camera = SnowScreen.getInstance();
        // Clamps the view to between 3 and the map size less the view and its margin of 3. For
        // example, centre 500 on a 600-wide map gives 380, clamped to 357.
        camera.setOffset(Math.max(3, Math.min(centreX - 120, p.map.mapWidth - 243)), Math.max(3, Math.min(y - 140, p.map.mapHeight - 284)));
        // Keeps the drawn position in step with the new offset.
        p.setDrawPosition(p.x - camera.offsetX, p.y - camera.offsetY);
        // Holding the key for one frame turns the tank to face the target.
        int key = fromBelow ? -1 : -2;
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
    }

    static void drive(int key, int n) throws Exception {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    /** Stops every enemy tank's own moves, so that a rule can be watched alone. */
    static Tank[] freezeEnemies() throws Exception {
        Tank[] tanks = (Tank[]) get(scene(), "enemyTanks");
        for (int i = 0; i < tanks.length; i++) {
            if (tanks[i] != null) {
                freeze(tanks[i]);
            }
        }
        return tanks;
    }

    static void freeze(Tank tank) {
        tank.setMode((byte) 10);
        tank.clearKeys();
        // '5' is the enemy fire key, so releasing it stops any held fire.
        tank.releaseKey('5');
    }

    /** Holds fire until the check passes, failing after limit frames. */
    static void fireUntil(Check done, int limit) throws Exception {
        canvas.keyPressed(-5);
        for (int i = 0; i < limit && !done.passed(); i++) {
            frame();
        }
        // Releases fire before failing, so the next test does not start with the key held.
        canvas.keyReleased(-5);
        if (!done.passed()) {
            throw new AssertionError("firing did not get there in " + limit + " frames");
        }
    }

    interface Check {
        boolean passed() throws Exception;
    }

    /** A test's own call: stores a charge plan for the product with this many messages sent. */
    static void writePlan(String productCode, String premiumCode, int sent, String note) throws Exception {
        start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(premiumCode);
        out.writeUTF("");
        out.writeUTF("000");
        out.writeUTF("test");
        out.writeUTF(note);
        out.writeInt(0);
        out.writeInt(2);
        out.writeInt(sent);
        byte[] data = bytes.toByteArray();
        // Same layout as the plan record read in BillingTest: four strings, then free count 0,
        // price 2 and the sent count. Record 1 is replaced when it exists.
        RecordStore store = RecordStore.openRecordStore("DOWN_JOY_PAY_16" + productCode, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    static Object get(Object owner, String name) throws Exception {
        // Finds only fields declared on the owner's own class, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
