/*
 * Runs a phone game's screen: a loop thread ticks and repaints about every 80 ms, and all drawing
 * goes to a 240x320 off-screen image that is then copied to the display. A byte state picks the
 * handler: -10 shows two logo frames, -12 runs the menu sub-states (loading bar, main menu, info
 * pages, tutorial prompt, save slots), and -13 hands paint, tick and keys to the GameScreen scene
 * manager. Each state is entered through setState and each sub-state through setSubState, which
 * load or drop the images that screen needs. The SnowScreen singleton draws and updates its snow
 * on top of every state, and GameMIDlet.paused freezes ticking until a key is pressed.
 */
package calriro;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    
    /**
     * Shared SnowScreen singleton; its snow is drawn over every state in paint and advanced once
     * per tick in update, even when the state has no handler.
     */
    private SnowScreen gameEngine;
    /**
     * Off-screen frame: paint clears it, draws the current state and snow into it, then copies it
     * to the display in one call.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Volatile so the loop thread sees stopLoop's changes; run keeps looping only while this still
     * points at the running thread.
     */
    private volatile Thread gameThread;
    private volatile boolean running;
    public Runtime runtime; 
    /**
     * Static tick counter shared by all code; update raises it once per unpaused tick and sets it
     * back to 0 after it passes 10000.
     */
    public static int frameCount  = 0;
    /**
     * Static, so the font and its measurements are made once and reused by any later canvas.
     */
    public static Font font;
    public static  int charWidth;
    public static  int fontHeight;
    /**
     * -10 for the logo, -12 for the menu sub-states, -13 for play under sceneManager; other values
     * have no paint, tick or key handling.
     */
    public byte state;
    GameScreen sceneManager;
   
    private Image loadingBackground;
    private Image loadingBar;
    /**
     * Highest loading step done so far (0, 40, 80, 120, 160); loadProgress is capped at it, so the
     * bar cannot run ahead of the work.
     */
    private int resLoadStep;
    /**
     * Bar width in pixels out of 160; reaching 160 ends the loading screen.
     */
    private int loadProgress;
    boolean loadBarRedraw;

    private Image[] logoImages;
    private int logoTimer;
    private Image yesTip;     
    private Image noTip;       

    /**
     * 22 loading, 23 main menu, 24 controls page, 25 contact page, 26 a page with a
     * press-to-change hint, 27 tutorial prompt, 28 save-slot list, 29 delete confirmation.
     */
    private byte subState;
    /**
     * Main-menu item shown and picked; keys only land on 0, 1, 3, 5 and 6 because 2 and 4 are
     * stepped over.
     */
    byte menuIndex;            
    private Image titleImage;
    private Image otherBackground;
    private Image[] menuContent;
    private Image menuBar;           
    private Image[] sureBackImages;   
    private Image[] menuTips;        
    private Image[] saveBar;
    private Image scrollBackground;
    /**
     * Selected save slot, kept between 0 and 2 by the key handler.
     */
    private byte saveSlot;
    /**
     * Scroll offsets of the tiled background; each tick moves them 4 pixels up and left and wraps
     * them back to 0.
     */
    private int scrollX;
    private int scrollY;
    /**
     * With showQuit set, the menu screen and its keys are replaced by a quit dialog; showMoreInfo
     * switches that dialog to its second page.
     */
    private boolean showQuit;
    private boolean showMoreInfo;

    public GameCanvas() {
        // Logs total, free and used memory (in KB) before and after setup, to show what the canvas
        // cost.
        long totalMemory = Runtime.getRuntime().totalMemory();
        System.out.println("总内存：" + totalMemory);

        long freeMemory = Runtime.getRuntime().freeMemory();
        System.out.println("游戏最开始时可用内存：" + freeMemory);

        long totalUsedMemory = (totalMemory - freeMemory) / 1024;
        System.out.println("游戏最开始前以耗费内存：" + totalUsedMemory + " K");

        setFullScreenMode(true);
        // Fixed 240x320 buffer; every layout coordinate below assumes this size, not the real
        // display size.
        buffer = Image.createImage(240, 320);
        bufferGraphics = buffer.getGraphics();
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            // Width of one wide CJK glyph, kept for measuring text in fixed-width cells.
            charWidth = font.charWidth('好');
            fontHeight = font.getHeight();
        }
        bufferGraphics.setFont(font);

        gameEngine = SnowScreen.getInstance();

        runtime = Runtime.getRuntime();
        sceneManager = new GameScreen(gameEngine);



        long freeMemory2 = Runtime.getRuntime().freeMemory();
        System.out.println("游戏开始时可用内存：" + freeMemory2);

        long totalUsedMemory2 = (totalMemory - freeMemory2) / 1024;
        System.out.println("游戏开始前以耗费内存：" + totalUsedMemory2 + " K");
        // state starts at 0, so this call always takes effect, loads the logo images and turns
        // snow off.
        setState((byte) -10);


    }

    /**
     * Game loop body; each pass paints, ticks, pads the frame to at least 80 ms and asks for
     * collection when memory runs low.
     */
    public final void run() {
        long frameStart = 0L;
        long frameEnd = 0L;
        long lastGcTime = 0L;
        // A thread left behind by stopLoop ends even when startLoop has set running again.
        for (; running && this.gameThread == Thread.currentThread();) {
            frameStart = System.currentTimeMillis();
            // Paint is finished (serviceRepaints blocks) before update runs, so each frame shows
            // the state from the previous tick.
            repaint();
            serviceRepaints();
            update();
            frameEnd = System.currentTimeMillis();
            long elapsed = frameEnd - frameStart;
            // Pads each frame to 80 ms: if paint and update took 30 ms, it sleeps 50 ms; a frame
            // slower than 80 ms gets no sleep, so the rate tops out near 12.5 ticks per second.
            if (elapsed < 80L) {
                try {
                    Thread.sleep(80L - elapsed);
                } catch (InterruptedException ignored) {
                }
            }
            long memory = this.runtime.freeMemory();
            // Below 1,600,000 free bytes a collection is started on a separate thread so this
            // frame is not held up.
            if (memory < 1600000L) {
                collectGarbage();
            }
        }
    }

    /**
     * Clears the buffer to black, draws the current state, adds snow, then copies the buffer; the
     * pause bar is drawn straight onto the screen so it never stays in the buffer.
     */
    protected final void paint(Graphics g) {
        GameUtils.fillScreen(this.bufferGraphics, 0);
        switch (this.state) {
            case -10:
                drawLogo(this.bufferGraphics);
                break;
            case -13:
                this.sceneManager.paint(this.bufferGraphics);
                break;
            case -12:
                drawSubState(this.bufferGraphics);
                break;
        }
        this.gameEngine.drawSnow(this.bufferGraphics);
        // 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the image's top-left corner; the same
        // anchor is used for every drawImage here.
        g.drawImage(this.buffer, 0, 0, 20);
        if (GameMIDlet.paused) {
            g.setColor(0);
            g.fillRect(0, 160, 240, 30);
            GameUtils.drawStringCentered(g, "按任意键继续！", 165, 16750848);
        }
    }

    /**
     * One logic tick; it does nothing while paused, so state, timers and snow freeze, but run
     * keeps repainting.
     */
    private void update() {
        if (GameMIDlet.paused){
            return;
        }
        frameCount++;
        if (frameCount > 10000) {
            frameCount = 0;
        }
        switch (this.state) {
            case -10:
                tickLogo();
                break;
            case -13:
                this.sceneManager.tick();
                break;
            case -12:
                updateSubState();
                break;
        }
        this.gameEngine.update();
    }

    /**
     * Switches top-level state and sets up the new one; a repeat call with the current state is
     * ignored, so its setup is not run twice.
     */
    public final void setState(byte newState) {
        if (this.state == newState) {
            return;
        }
        this.state = newState;
        switch (this.state) {
            // With no break, entering -10 also runs the -13 step and turns snow off after loading
            // the logo.
            case -10:
                loadLogo();
            case -13:
                this.gameEngine.setSnowing(false);
                break;
            case -12:
                // Leaving the logo drops its images and the yes/no tips, then the loading
                // sub-state reloads the tips among the menu images.
                releaseLogo();
                setSubState((byte) 22);
                this.gameEngine.setSnowing(true);
        }
    }

    /**
     * While paused, the first key press only resumes and is not passed on; otherwise keys go to
     * the handler of the current state.
     */
    public final void keyPressed(int key) {
        if (GameMIDlet.paused) {
            GameMIDlet.paused = false;
            return;
        }
        switch (this.state) {
            case -13:
                this.sceneManager.keyPressed(key);
                break;
            case -12:
                handleSubKey(key);
                break;
        }
    }

    /**
     * Only the play state uses key releases; the logo and menu states ignore them.
     */
    public final void keyReleased(int key) {
        switch (this.state) {
            case -13:
                this.sceneManager.keyReleased(key);
                break;
        }
    }

    /**
     * Reuses the thread if it is still alive, else starts it; run leaves its loop when running is
     * false or gameThread no longer names it.
     */
    public final void startLoop() {
        this.running = true;
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
        }
        if (!this.gameThread.isAlive()) {
            this.gameThread.start();
        }
    }

    public final void stopLoop() {
        // The old thread ends after its current frame, also when a new one is started right away.
        this.running = false;
        this.gameThread = null;
        System.gc();
    }

    /**
     * Runs System.gc on a short-lived thread so the loop does not wait for the collection.
     */
    private static void collectGarbage() {
        new Thread() {
            public final void run() {
                System.gc();
            }
        }.start();
    }

    public final void showNotify() {
    }

    /**
     * Pausing here stops update and brings up the pause bar until the next key press.
     */
    public final void hideNotify() {
        GameMIDlet.paused = true;
    }

    /**
     * Loads both logo frames once and restarts the timer; a failed load is only logged, which
     * leaves null images for drawLogo.
     */
    private void loadLogo() {
        try {
            if (this.logoImages == null) {
                this.logoImages = new Image[2];
                this.logoImages[0] = Image.createImage("/logo01.png");
                this.logoImages[1] = Image.createImage("/logo02.png");
            }
        } catch (IOException e) {
            System.out.println("Logo image is loading failed!");
        }
        this.logoTimer = 0;
    }

    /**
     * After 30 ticks (at least 2.4 s at 80 ms a tick) it moves on to the menu state.
     */
    private void tickLogo() {
        this.logoTimer++;
        if (this.logoTimer >= 30) {
            setState((byte) -12);
        }
    }

    /**
     * On a white screen it centres frame 0 for ticks 0 to 14 and frame 1 for ticks 15 to 30; for
     * example a 100x40 frame is drawn at (70, 140).
     */
    private void drawLogo(Graphics g) {
        GameUtils.fillScreen(g, 16777215);
        if (this.logoTimer < 15) {
            g.drawImage(this.logoImages[0], (240 - this.logoImages[0].getWidth()) / 2, (320 - this.logoImages[0].getHeight()) / 2, 20);
        } else if (this.logoTimer < 31) {
            g.drawImage(this.logoImages[1], (240 - this.logoImages[1].getWidth()) / 2, (320 - this.logoImages[1].getHeight()) / 2, 20);
        }
    }

    /**
     * Drops the references so the images can be collected before the menu images load.
     */
    private void releaseLogo() {
        this.logoImages = null;
        this.yesTip = null;
        this.noTip = null;
        System.gc();
    }

    /**
     * Hands the URL to the platform; if it can't be opened, the MIDlet ends itself right away.
     */
    private static void openUrl(String url) {
        try {
            GameMIDlet.instance.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            GameMIDlet.instance.notifyDestroyed();
        }
    }


    /**
     * Loads one group of menu images per call, keyed by resLoadStep, so the loading work is spread
     * over ticks while the bar is shown; each image is loaded only if still null.
     */
    private void loadMenuRes() {
        showQuit = false;
        showMoreInfo = false;
        try {
            // Calls go 0 to 40, 40 to 80, 80 to 120, 120 to 160, one step per tick. An IOException
            // stops the group partway and leaves resLoadStep as it was, so the next tick tries
            // that group again.
            if (this.resLoadStep < 40) {
                if (this.titleImage == null) {
                    this.titleImage = Image.createImage("/ui/title.png");
                }
                if (this.otherBackground == null) {
                    this.otherBackground = Image.createImage("/ui/otherBg.png");
                }
                if (this.scrollBackground == null) {
                    this.scrollBackground = Image.createImage("/ui/scrollBg.png");
                }
                this.resLoadStep = 40;
            } else if (this.resLoadStep < 80) {
                if (this.menuBar == null) {
                    this.menuBar = Image.createImage("/ui/menuBar.png");
                }
                if (this.menuContent == null) {
                    this.menuContent = GameUtils.loadImages("/ui/menuContent.png", 53, 13);
                }
                this.resLoadStep = 80;
            } else if (this.resLoadStep < 120) {
                if (this.sureBackImages == null) {
                    this.sureBackImages = GameUtils.loadImages("/ui/sureback.png", 25, 13);
                }
                if (this.menuTips == null) {
                    this.menuTips = GameUtils.loadImages("/ui/menuTips.png", 75, 13);
                }
                if (this.saveBar == null) {
                    this.saveBar = GameUtils.loadImages("/ui/showSaveBar.png", 136, 30);
                }
                if (this.yesTip == null) {
                    this.yesTip = Image.createImage("/yesTip.png");
                }
                if (this.noTip == null) {
                    this.noTip = Image.createImage("/noTip.png");
                }
                this.resLoadStep = 120;
            } else if (this.resLoadStep < 160) {
                this.resLoadStep = 160;
            }
        } catch (IOException e) {
            System.out.println("Menu res load failed!");
        }
    }

    /**
     * Enters a menu sub-state and runs its setup; every change also resets the scrolling
     * background to offset (0, 0).
     */
    private void setSubState(byte subState) {
        this.subState = subState;
        switch (subState) {
            case 22:
                this.resLoadStep = 0;
                this.loadProgress = 0;
                try {
                    if (this.loadingBackground == null) {
                        // Loading-screen images are loaded here because drawLoading needs them
                        // from the first loading frame.
                        this.loadingBackground = Image.createImage("/ui/loadingBg.png");
                    }
                    if (this.loadingBar == null) {
                        this.loadingBar = Image.createImage("/ui/loadingBar.png");
                    }
                } catch (IOException ex) {
                    System.out.println("LOADIN Image load failed!");
                }

                this.loadBarRedraw = false;
                this.gameEngine.setSnowing(true);
                break;
            case 23:
                // On reaching the main menu the loading images are dropped and the cursor goes
                // back to the first item.
                this.loadingBackground = null;
                this.loadingBar = null;
                this.menuIndex = 0;
                break;
            case 28:
                // Opening the slot list puts the cursor on slot 0 and reloads the used-slot flags,
                // so a slot deleted in sub-state 29 shows as empty.
                this.saveSlot = 0;
                GameScreen.loadSaveFlags();
        }
        this.scrollX = 0;
        this.scrollY = 0;
    }

    /**
     * Tiles the 134x95 background in a 3x5 grid from the scroll offset; 402x475 pixels cover the
     * 240x320 screen for any offset from 0 to -134 and -95.
     */
    private void drawScrollBackground(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                g.drawImage(this.scrollBackground, this.scrollX + i * 134, this.scrollY + j * 95, 20);
            }
        }
    }

    /**
     * Draws the current menu sub-state; the quit dialog takes the place of the main menu while
     * showQuit is set.
     */
    private void drawSubState(Graphics g) {
        switch (subState) {
            case 22:
                drawLoading(g);
                return;
            case 23:
                if (showQuit) {
                    if (!showMoreInfo) {
                        GameUtils.fillScreen(g, 0);
                        GameUtils.drawStringCentered(g, "确认退出？", 150, 16777215);
                        g.drawImage(this.noTip, 0, 320 - this.noTip.getHeight(), 20);
                        g.drawImage(this.yesTip, 240 - this.yesTip.getWidth(), 320 - this.yesTip.getHeight(), 20);
                        return;
                    }
                    GameUtils.fillScreen(g, 0);
                    GameUtils.drawStringCentered(g, "更多精彩游戏", 110, 16777215);
                    GameUtils.drawStringCentered(g, "尽在游戏频道", 140, 16777215);
                    GameUtils.drawStringCentered(g, "wap.games.example", 170, 16777215);
                    GameUtils.drawStringLeft(g, "确认", 16711680);
                    GameUtils.drawStringRight(g, "退出", 65280);
                    return;
                }
                g.setClip(0, 0, 240, 320);
                g.drawImage(this.titleImage, 0, 0, 20);
                g.drawImage(this.menuBar, 50, 260, 20);
                // menuContent holds 53x13 frames cut by GameUtils.loadImages; the frame at
                // menuIndex labels the highlighted item.
                g.drawImage(this.menuContent[this.menuIndex], 93, 268, 20);
                break;
            case 24:
                g.setClip(0, 0, 240, 320);
                drawScrollBackground(g);
                g.drawImage(this.otherBackground, (240 - this.otherBackground.getWidth()) / 2, (320 - this.otherBackground.getHeight()) / 2, 20);
                g.drawImage(this.menuContent[2], 93, 73, 20);
                g.setColor(16750848);
                g.drawString("上：2键或上键", 42, 100, 20);
                g.drawString("下：8键或下键", 42, 120, 20);
                g.drawString("左：4键或左键", 42, 140, 20);
                g.drawString("右：6键或右键", 42, 160, 20);
                g.drawString("开炮：5键或中键", 42, 180, 20);
                g.drawString("游戏菜单：左软键", 42, 200, 20);
                g.drawString("小地图：右软键", 42, 220, 20);
                g.drawImage(this.sureBackImages[1], 176, 254, 20);
                break;
            case 25:
                g.setClip(0, 0, 240, 320);
                drawScrollBackground(g);
                g.drawImage(this.otherBackground, (240 - this.otherBackground.getWidth()) / 2, (320 - this.otherBackground.getHeight()) / 2, 20);
                g.drawImage(this.menuContent[4], 93, 73, 20);
                GameUtils.drawStringCentered(g, "示例游戏软件", 100, 16750848);
                GameUtils.drawStringCentered(g, "有限公司", 120, 16750848);
                GameUtils.drawStringCentered(g, "客服电话:", 140, 16750848);
                GameUtils.drawStringCentered(g, "00000000000", 160, 16750848);
                GameUtils.drawStringCentered(g, "E-MAIL:", 180, 16750848);
                GameUtils.drawStringCentered(g, "support@mail.example", 200, 16750848);
                g.drawImage(this.sureBackImages[1], 176, 254, 20);
                break;
            case 26:
                g.setClip(0, 0, 240, 320);
                drawScrollBackground(g);
                g.drawImage(this.otherBackground, (240 - this.otherBackground.getWidth()) / 2, (320 - this.otherBackground.getHeight()) / 2, 20);
                g.drawImage(this.menuContent[3], 93, 73, 20);
                GameUtils.drawStringCentered(g, "<按中键更改>", 150, 16750848);
                g.drawImage(this.sureBackImages[1], 176, 254, 20);
                break;
            case 27:
                g.setClip(0, 0, 240, 320);
                GameUtils.drawStringCentered(g, "是否进入教学?", 130, 16750848);
                // These draw into bufferGraphics, which is the same Graphics that paint passes in
                // as g.
                this.bufferGraphics.drawImage(this.yesTip, 2, 295, 20);
                this.bufferGraphics.drawImage(this.noTip, 212, 295, 20);
                break;
            case 28:
            case 29:
                g.setClip(0, 0, 240, 320);
                drawScrollBackground(g);
                g.drawImage(this.otherBackground, (240 - this.otherBackground.getWidth()) / 2, (320 - this.otherBackground.getHeight()) / 2, 20);
                g.drawImage(this.menuContent[1], 93, 73, 20);
                // Centres the 136-pixel slot bar: (240 - 136) / 2 = 52.
                int startX = (240 - this.saveBar[0].getWidth()) / 2;
                g.drawImage(this.saveBar[0], startX, 112, 20);
                g.drawImage(this.saveBar[0], startX, 142, 20);
                g.drawImage(this.saveBar[0], startX, 172, 20);
                // Highlight bar over the selected slot; slots sit 30 pixels apart, so slot 2 is
                // drawn at y = 172.
                g.drawImage(this.saveBar[1], startX, 112 + 30 * this.saveSlot, 20);
                int textX = (240 - this.menuTips[5].getWidth()) / 2;
                // A used slot shows its own label tip, an empty one shows tips[6]; in the list
                // view any used slot also adds the tips at y 220 and the left corner.
                if (GameScreen.saveUsed[0]) {
                    g.drawImage(this.menuTips[3], textX, 120, 20);
                    if (subState == 28) {
                        g.drawImage(this.menuTips[7], textX, 220, 20);
                        g.drawImage(this.menuTips[2], 25, 254, 20);
                    }
                } else {
                    g.drawImage(this.menuTips[6], textX, 120, 20);
                }
                if (GameScreen.saveUsed[1]) {
                    g.drawImage(this.menuTips[4], textX, 150, 20);
                    if (subState == 28) {
                        g.drawImage(this.menuTips[7], textX, 220, 20);
                        g.drawImage(this.menuTips[2], 25, 254, 20);
                    }
                } else {
                    g.drawImage(this.menuTips[6], textX, 150, 20);
                }
                if (GameScreen.saveUsed[2]) {
                    g.drawImage(this.menuTips[5], textX, 180, 20);
                    if (subState == 28) {
                        g.drawImage(this.menuTips[7], textX, 220, 20);
                        g.drawImage(this.menuTips[2], 25, 254, 20);
                    }
                } else {
                    g.drawImage(this.menuTips[6], textX, 180, 20);
                }
                if (subState == 28) {
                    g.drawImage(this.sureBackImages[1], 176, 254, 20);
                } else if (subState == 29) {
                    g.setColor(0);
                    g.fillRoundRect(61, 112, 116, 87, 5, 5);
                    g.setColor(16776960);
                    g.drawRoundRect(61, 112, 116, 87, 5, 5);
                    GameUtils.drawStringCentered(g, "确认删除存档？", 146, 10024447);
                    g.drawImage(this.sureBackImages[0], 63, 185, 20);
                    g.drawImage(this.sureBackImages[1], 151, 185, 20);
                }
        }
    }

    /**
     * Ticks the menu: the loading screen advances its bar, and the info and save screens scroll
     * their background.
     */
    private void updateSubState() {
        switch (subState) {
            case 22:
                if (this.loadProgress <= 160) {
                    loadMenuRes();
                    if (this.loadProgress <= this.resLoadStep) {
                        // Adds the random value modulo 40 and caps the sum at resLoadStep; for
                        // example progress 25 with a step of 40 and a roll of 30 gives 55, cut
                        // back to 40.
                        this.loadProgress = (this.loadProgress + (GameUtils.nextRandomAbs() % 40));
                        if (this.loadProgress > this.resLoadStep) {
                            this.loadProgress = this.resLoadStep;
                        }
                    }
                }
                // Once the bar hits 160 the loading screen is left; by then loadMenuRes has been
                // called at least four times, so every group has had a load attempt.
                if (this.loadProgress >= 160) {
                    setSubState((byte) 23);
                }
                break;
            case 24:
            case 25:
            case 26:
            case 28:
            case 29:
                // Moves 4 pixels a tick: 0, -4, ... -132, -136, then resets to 0 after passing
                // -134 (or -95 for y).
                this.scrollX -= 4;
                this.scrollY -= 4;
                if (this.scrollX < -134) {
                    this.scrollX = 0;
                }
                if (this.scrollY < -95) {
                    this.scrollY = 0;
                }
        }
    }

    /**
     * Handles keys in the menu state. The quit dialog takes keys first, then each sub-state reads
     * only its own key codes and ignores the rest.
     */
    private void handleSubKey(int key) {

        // In the quit dialog -6 closes it and -7 moves to the second page; there -6 opens the URL
        // and exits, -7 exits straight away.
        if (this.showQuit) {
            if (!this.showMoreInfo) {
                if (key == -6) {
                    this.showQuit = false;
                } else if (key == -7) {
                    this.showMoreInfo = true;
                }
                return;
            }
            if (key == -6) {
                openUrl("http://games.example/go/more");
                GameMIDlet.instance.exitGame();
            } else if (key == -7) {
                GameMIDlet.instance.exitGame();
            }
            return;
        }
        switch (subState) {
            case 22:
                return;
            case 23:
                // -6 or -5 picks the item; -1/-3 and -2/-4 move the cursor with wraparound, for
                // example up from 0 goes to 6 and down from 6 goes to 0.
                if ((key == -6) || (key == -5)) {
                    selectMenuItem();
                } else if ((key == -1) || (key == -3)) {
                    this.menuIndex = (byte)(this.menuIndex - 1);
                    // Steps over 2 and 4: down from 1 lands on 3, up from 5 lands on 3, up from 3
                    // lands on 1.
                    if ((this.menuIndex == 4) || (this.menuIndex == 2)) {
                        this.menuIndex = (byte)(this.menuIndex - 1);
                    }
                    if (this.menuIndex < 0) {
                        this.menuIndex = 6;
                    }
                } else if ((key == -2) || (key == -4)) {
                    this.menuIndex =(byte) (this.menuIndex + 1);
                    if ((this.menuIndex == 4) || (this.menuIndex == 2)) {
                        this.menuIndex =(byte) (this.menuIndex + 1);
                    }
                    if (this.menuIndex > 6) {
                        this.menuIndex = 0;
                    }
                }
                break;
            case 24:
            case 25:
            case 26:
                // Only -7 leaves these pages, back to the main menu; -5 on page 26 matches but
                // runs no code.
                if (key == -7) {
                    goToMenu();
                } else if ((key == -5) && (subState == 26)) {
                }
                break;
            case 27:
                // -6 starts a new game and -7 continues; either way the play state is entered
                // before the menu images are dropped.
                if (key == -6) {
                    this.sceneManager.startNewGame();
                    GameMIDlet.canvas.setState((byte) -13);
                    releaseImages();
                } else if (key == -7) {
                    // Runs the external launch call first; continuing happens only if the
                    // sent-count check that follows returns true.
                    djoy.SmsCanvas.launch(GameMIDlet.instance, this, "109", "002", "00", "000", "4");
                    if (djoy.SmsCanvas.checkSentCount("00", "4")) {
                        this.sceneManager.startContinue();
                        GameMIDlet.canvas.setState((byte) -13);
                        releaseImages();
                    }
                }
                return;
            case 28:
                // Start needs a used slot, Up and Down move with clamping to 0..2, and the 0 key
                // on a used slot opens the delete confirmation.
                if ((key == -6) || (key == -5)) {
                    if (GameScreen.saveUsed[this.saveSlot]) {
                        // Passes the slot plus 2, so slot 0 is started as 2 and slot 2 as 4.
                        this.sceneManager.startFromSave(this.saveSlot + 2);
                        GameMIDlet.canvas.setState((byte) -13);
                        releaseImages();
                    }
                } else if (key == -7) {
                    goToMenu();
                } else if (key == -1) {
                    this.saveSlot = (byte)(this.saveSlot - 1);
                    if (this.saveSlot < 0) {
                        this.saveSlot = 0;
                    }
                } else if (key == -2) {
                    this.saveSlot = (byte)(this.saveSlot + 1);
                    if (this.saveSlot > 2) {
                        this.saveSlot = 2;
                    }
                } else if ((key == KEY_NUM0) &&
                        (GameScreen.saveUsed[this.saveSlot])) {
                    // Delete confirmation: -6 deletes the slot if it is used, -7 cancels, other
                    // keys do nothing; both paths return to the list through setSubState(28).
                    setSubState((byte) 29);
                }
                return;
            case 29:
                if (key == -6) {
                    if (!GameScreen.saveUsed[this.saveSlot]) {
                        return;
                    }
                    GameScreen.deleteSave(this.saveSlot);
                }else if (key!=-7){
                    return;
                }
                setSubState((byte) 28);
                return;
        }
    }

    /**
     * Maps the cursor to its screen: 0 tutorial prompt, 1 save slots, 3 controls, 4 page 26, 5
     * contacts, 6 exit; item 2 opens the quit dialog on its second page.
     */
    private void selectMenuItem() {
        switch (this.menuIndex) {
            case 0:
                setSubState((byte) 27);
                break;
            case 1:
                setSubState((byte) 28);
                break;
            case 2:
                this.showQuit = true;
                this.showMoreInfo = true;
                break;
            case 3:
                setSubState((byte) 24);
                break;
            case 4:
                setSubState((byte) 26);
                break;
            case 5:
                setSubState((byte) 25);
                break;
            case 6:
                GameMIDlet.instance.exitGame();
        }
    }

    private void goToMenu() {
        setSubState((byte) 23);
    }

    /**
     * Draws the loading screen: the background, then the bar clipped to loadProgress pixels wide,
     * then the percentage.
     */
    private void drawLoading(Graphics g) {
        if (!loadBarRedraw) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(this.loadingBackground, 0, 0, 20);
            g.setClip(100, 120, 60, 20);
        }
        if (loadBarRedraw) {
            g.setClip(40, 157, 160, 21);
            g.drawImage(this.loadingBackground, 0, 0, 20);
        }
        // Clipping to loadProgress pixels shows that much of the 160-pixel bar image, for example
        // 80 pixels shows half.
        g.setClip(40, 157, this.loadProgress, 21);
        g.drawImage(this.loadingBar, 40, 157, 20);
        g.setClip(40, 157, 160, 21);
        g.setColor(255);
        if (this.loadProgress < 160) {
            // Percentage is loadProgress * 100 / 160 in integer math: 80 gives 50 and 159 gives
            // 99; 100 is drawn once the bar is full.
            g.drawString(String.valueOf(this.loadProgress * 100 / 160), 110, 162, 20);
        } else {
            g.drawString(String.valueOf(100), 110, 162, 20);
        }
        g.drawString("%", 130, 162, 20);
    }

    /**
     * Drops every menu and loading image once play starts, so their memory can be reclaimed; going
     * back into the menu state reloads them through the loading sub-state.
     */
    private void releaseImages() {
        this.titleImage = null;
        this.menuContent = null;
        this.otherBackground = null;
        this.menuBar = null;
        this.sureBackImages = null;
        this.menuTips = null;
        this.loadingBackground = null;
        this.loadingBar = null;
        this.scrollBackground = null;
        this.yesTip = null;
        this.noTip = null;
        this.saveBar = null;
    }
}
