/*
 * Runs one play session of a tank game on a 240 by 320 screen: the host calls tick, paint,
 * keyPressed and keyReleased, and each of them switches on a byte state code. changeState is the
 * normal way between states (state 31 also writes 22 directly); it runs setup for the new state
 * and then releaseByState frees images used only by the state just left. Loading a level or the
 * tutorial is split across ticks through loadStep, which fixes the order: map, bullet pools,
 * player, enemies, buildings, then images. Progress is kept in a RecordStore whose record 1 holds
 * three slot-used flags and whose records 2 to 4 hold saves.
 */
package calriro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import djoy.SmsCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 游戏场景：关卡加载、战斗循环、存档读写与界面绘制
 */
public final class GameScreen {

    /**
     * Level number: 0 is the tutorial, which loadTutorial builds, and 1 to 9 pick the map, start
     * point and data files in loadStage. updateDialog sends a won level 9 to the all-cleared
     * screen instead of the skill screen.
     */
    private byte stage;
    /**
     * The state that changeState left last; releaseByState reads it to choose which state-only
     * images to drop. The direct assignment in state 31 leaves it untouched.
     */
    private byte prevState;
    /**
     * Byte code that tick, paint, keyPressed and keyReleased switch on: 20 tutorial play, 21 level
     * loading, 22 level play, 23 small menu, 24 skill and save screen, 26 level play with the
     * result animation, 27 mini map, 28 tutorial loading, 29 save-overwrite dialog, 30 all-cleared
     * text, 31 revive check.
     */
    private byte state;
    /**
     * Set on entering states 23 and 27 and cleared when play resumes. While it is true,
     * updateStage returns at once, and key presses and releases in state 22 are not passed to the
     * player.
     */
    private boolean paused;
    /**
     * 0 while the player can still fight, 1 after a failed revive check (game-over animation) and
     * 2 after the enemy base falls (win animation). Damage checks in updateStage, key handling in
     * states 22, 24, 26 and 29, and paintResult all branch on it.
     */
    private byte subState;
    // 场景管理
    private SnowScreen camera;
    /**
     * Tile map of the loaded level. The bullet pools, player, enemies, buildings, drops and sprite
     * drawing all receive this one instance, so it has to exist before any of them are set up.
     */
    private TileMap map;

    /**
     * Created on demand by the start methods and set to null by exitToMenu, so every entry point
     * creates it again before loading.
     */
    private PlayerTank player;
    // 玩家子弹池
    static Bullet[] playerBullets;
    // 敌人子弹池
    static Bullet[] enemyBullets;

    // 关卡中的建筑
    private int buildingCount;
    /**
     * Filled by loadBuildings. State 4 marks a destroyed building: it stays in the array and is
     * drawn as a ruin under everything else. In updateStage it no longer takes hits, stops shots
     * or blocks tanks.
     */
    private Construction[] buildings;
    // 掉落道具
    private Vector drops;
    // 特效动画
    private SpriteAnimation[] hitAnimsA;
    /**
     * Hit-effect pools A to D each hold six sprites, which spawnHitEffect plays for bullet types 1
     * to 4. A hit that finds no idle sprite in its pool shows no effect.
     */
    private SpriteAnimation[] hitAnimsB;
    private SpriteAnimation[] hitAnimsC;
    private SpriteAnimation[] hitAnimsD;
    /**
     * Twenty smoke sprites, played where a bullet ends on a tile or where an enemy bullet stops on
     * a building.
     */
    private SpriteAnimation[] smokeAnims;
    /**
     * Six explosion sprites for tanks, the player included; spawnExplosion places them at the
     * tank's middle.
     */
    private SpriteAnimation[] deathAnims;
    /**
     * Six collapse sprites that spawnSmoke plays at the centre of a destroyed building's hit box.
     */
    private SpriteAnimation[] ruinAnims;

    /**
     * Frame sheets are cut by GameUtils.loadImages at the given frame size. loadImages fills each
     * one only while it is null, so releaseResources, or leaving state 26, has to null them for
     * the next level to get its own frames.
     */
    private Image[] bulletEffect1;

    private Image[] bulletEffect2;

    private Image[] bulletEffect3;

    private Image[] bulletEffect4;

    /**
     * Smoke frames, used by smokeAnims for tile hits and for enemy bullets stopped by buildings.
     */
    private Image[] bulletEffect5;

    /**
     * Explosion frames; the death sequence 0, 1, 2, 2, 3, 4 shows frame 2 twice.
     */
    private Image[] tankDeadFrames;

    /**
     * Building collapse frames; the ruin sequence 0, 1, 2, 2, 3, 4, 5 also repeats frame 2.
     */
    private Image[] ruinFrames;

    /**
     * Gate frames for gate kind 0, 32 by 19. Kinds 1, 2 and 3 use sheets 2 to 4, at 19 by 32, 64
     * by 19 and 19 by 64. These are the same sizes updateGateHits uses for its bullet boxes.
     */
    private Image[] elecDoor1Frames;

    private Image[] elecDoor2Frames;

    private Image[] elecDoor3Frames;

    private Image[] elecDoor4Frames;

    /**
     * Only loadStage loads the result frames, so the game-over and win animations exist only in
     * levels, not in the tutorial.
     */
    private Image[] gameOverFrames;

    private Image[] playerWinFrames;

    /**
     * Shown blinking in the HUD while the player's cannon is waiting.
     */
    private Image resetBulletTip;

    /**
     * Digit sheet of 8 by 10 frames that GameUtils.drawNumber uses for the life count, upgrade
     * levels and costs.
     */
    private Image[] numberImages;

    /**
     * HUD strip drawn at y 281, just below the 240 by 281 camera clip set during loading.
     */
    private Image gameUiImage;

    /**
     * One ammo pip, repeated every 4 pixels from x 143 for each burst the cannon has left.
     */
    private Image bulletNumTip;
    /**
     * Both result animations use the five-frame sequence 0 to 4 and start hidden; tick state 31
     * shows the game-over one and winStage shows the win one.
     */
    private SpriteAnimation gameOverAnim;
    private SpriteAnimation playerWinAnim;
    /**
     * Four cannon icons; paintHud picks entry cannonKind minus 1, so kinds 1 to 4 are shown and
     * any other kind shows none.
     */
    private Image[] cannonTipImages;

    /**
     * Frame 1 is drawn whole as the bar's background, and frame 0 is drawn over it through a clip
     * as wide as the HP fraction.
     */
    private Image[] hpTipImages;

    /**
     * A 16-pixel tile repeated to shade the small menu and mini map; only loadStage loads it.
     */
    private Image translucentBg;

    /**
     * Labels for the save-overwrite dialog; entries 3, 4 and 5 are drawn over the three slot bars.
     */
    private Image[] menuTipImages;

    /**
     * Frame 0 is drawn for all three slots and frame 1 over the selected slot.
     */
    private Image[] saveBarImages;
    /**
     * Slot selected in state 29. It is clamped to 0..2 without wrapping and passed straight to
     * deleteSave as a slot index.
     */
    private byte saveCursor;
    /**
     * Ticks spent in state 26, reset on entry. updateDialog ends the result at 40 ticks, and a key
     * press can skip a win after 15.
     */
    private int animTimer;
    // 小地图

    private Image[] playerTipImages;
    /**
     * Mini-map markers, loaded on entering state 27 and freed on leaving it.
     */
    private Image enemyBaseTip;
    private Image elecPowerTip;
    /**
     * World position of the enemy base, read at the end of the building file. The mini map only
     * divides it by the tile size, so tile accuracy is all that matters.
     */
    private int enemyBaseX;
    private int enemyBaseY;
    /**
     * Longest side in pixels the mini map may take: 200 in the tutorial and 160 in levels.
     */
    private int miniMapSize;
    /**
     * Whole pixels per tile: the size divided by the tile count of the longer map side. Integer
     * division can leave the mini map smaller than the size.
     */
    private int miniMapScale;
    private int miniMapWidth;
    private int miniMapHeight;
    /**
     * Top-left corner that centres the mini map across the 240-pixel width and puts it 20 pixels
     * above the middle of the 320-pixel height.
     */
    private int miniMapX;
    private int miniMapY;

    /**
     * Selection bar drawn behind the chosen small-menu entry; loaded on entering state 23 and
     * freed on leaving it.
     */
    private Image miniMenuBar;

    /**
     * Small-menu labels, 61 by 13 each, indexed by miniMenuIndex.
     */
    private Image[] miniMenuFrames;
    /**
     * Selected small-menu entry: reset to 0 on entry and wrapped between 0 and 1 by the keys.
     */
    private byte miniMenuIndex;

    /**
     * Loading images are not touched by releaseResources, because the loading screen is showing
     * while a load calls it. releaseByState frees them after leaving state 21 or 28.
     */
    private Image loadingBg;

    private Image loadingBar;
    /**
     * Loading checkpoint from 0 to 160. Each loadStage or loadTutorial call runs the block for the
     * current range and then raises loadStep to the end of that range.
     */
    private int loadStep;
    /**
     * Value the loading bar draws. tick raises it by random steps but never past loadStep, and
     * reaching 160 ends the load.
     */
    private int loadProgress;
    // ---- 兵工厂 / 敌军刷新 ----
    private int factoryCount;

    /**
     * The factory arrays run in parallel, one entry per factory, and loadBuildings allocates them.
     * factoryX and factoryY must equal the x and y of the factory's building, or destroyFactoryAt
     * will not find it.
     */
    private int[] factoryX;

    private int[] factoryY;

    /**
     * Spawn point in the bottom-centre form that tank positions use. The file gives a top-left
     * corner, and loadBuildings adds 16 and 32: half of a 32-pixel width and a full 32-pixel
     * height.
     */
    private int[] factoryDrawX;

    private int[] factoryDrawY;

    /**
     * Area passed to setBounds of every tank this factory spawns.
     */
    private int[] factoryBoundX;

    private int[] factoryBoundY;

    private int[] factoryBoundW;

    private int[] factoryBoundH;

    /**
     * Most tanks of this factory that may be alive at once.
     */
    private int[] tankLimit;

    /**
     * Most tanks this factory may spawn over the whole level. burstCount is never lowered, so once
     * the limit is reached the factory stops for good.
     */
    private int[] burstLimit;

    /**
     * Tanks of this factory alive now. It starts at the file value for tanks placed at load, rises
     * with each spawn and falls when one is shot down in updateStage.
     */
    private int[] tankCount;

    /**
     * Spawns made so far; loadBuildings sets it to 0 for each level.
     */
    private int[] burstCount;

    /**
     * Ticks that must pass after a factory tank dies before the factory may spawn again.
     */
    private int[] respawnDelay;

    /**
     * Set to respawnDelay on each spawn and counted down only while respawning is true, so the
     * wait starts at the death. With a delay of 50 and a death on tick T: ticks T to T+49 count 50
     * down to 0, tick T+50 clears the flag, and the factory can spawn from tick T+51, because
     * spawning runs before the countdown.
     */
    private int[] respawnTimer;

    /**
     * True from a factory tank's death until respawnTimer has run out; spawnFactoryTank refuses to
     * spawn meanwhile.
     */
    private boolean[] respawning;

    /**
     * Set once the factory's building is destroyed; that factory never spawns again and its timer
     * stops.
     */
    private boolean[] factoryDestroyed;
    /**
     * Number of enemy slots from the tank file. It also caps how many enemies can be alive at
     * once, since spawned tanks only go into free slots.
     */
    private int enemyCount;
    /**
     * Enemy slots. A killed tank is set to null and a free slot is filled by the next spawn, so
     * every loop over this array has to skip nulls.
     */
    private Tank[] enemyTanks;
    /**
     * Next spawnTable row. All factories share it, so rows go in order to whichever factory spawns
     * next.
     */
    private int nextSpawnIndex;

    /**
     * Rows in spawnTable; once nextSpawnIndex reaches it, no factory spawns again.
     */
    private int spawnCount;

    private int[][] spawnTable; // 敌军刷新队列
    // 电厂与电磁门
    private int towerCount;

    /**
     * The tower arrays run in parallel, one entry per electric gate. towerX and towerY must equal
     * the x and y of the kind 31 to 34 building whose destruction opens the gate.
     */
    private int[] towerX;

    private int[] towerY;

    /**
     * Corner the gate's hit box is measured from; the box is inset 7 pixels on the gate's thin
     * side, and loadImages places the sprite from this point too.
     */
    private int[] towerDrawX;

    private int[] towerDrawY;

    /**
     * Set by cutPowerAt. A dead gate is no longer drawn, animated, collided with, or able to stop
     * bullets.
     */
    private boolean[] towerDead;

    /**
     * Gate orientation 0 to 3, which picks frames, sprite offset and hit box. Kinds 0 and 2 are
     * wide (32 or 64 by 19) and kinds 1 and 3 are tall (19 by 32 or 64).
     */
    private byte[] towerKinds;

    /**
     * Built by loadImages from towerCount, so loadBuildings must run before loadImages.
     */
    private SpriteAnimation[] towerSprites;

    // 技能学习
    private Image skillStudyBg;

    /**
     * Upgrade names, 49 by 13 each, drawn one row per upgrade 25 pixels apart.
     */
    private Image[] skillContentImages;

    private Image skillStudyBar;
    /**
     * Selected upgrade row, wrapping between 0 and 6.
     */
    private byte skillCursor;
    /**
     * Set true on entering state 24 and lowered only while a purchase is processed; a buy key does
     * nothing while it is false.
     */
    public boolean upgradeLock;
    // 教学关
    private byte tutorialStep;
    /**
     * Ticks spent in tutorial step 1. Step 2 starts after more than 40 of them, or earlier once
     * the player drives above y 360.
     */
    private int tutorialTimer;
    /**
     * While true, the tutorial shows the dialog for the current step and keeps movement keys from
     * the player; key -6 hides it.
     */
    private boolean showDialog;
    /**
     * Tutorial ticks between the player's death and the respawn; touching a gate sets it to 20.
     */
    private int dialogTimer;
    /**
     * Raised as soon as dialogTimer reaches 0; the player then respawns in the same tick, and the
     * flag is lowered again.
     */
    private boolean playerRespawned;

    /**
     * Dialog frame for the tutorial, loaded on entering state 28. Unlike the loading images it is
     * kept when 28 is left, because the tutorial dialogs need it.
     */
    private Image dialogImage;
    /**
     * Tutorial enemies still to kill, 2 at the start. Step 2 ends once this and targetsLeft are
     * both 0 or below.
     */
    private byte enemiesLeft;
    /**
     * Tutorial buildings still to destroy, 3 at the start; every building destroyed in the
     * tutorial lowers it.
     */
    private byte targetsLeft;
    /**
     * True while the save question covers the skill screen.
     */
    private boolean menuOpen;
    /**
     * Which soft key closed the skill screen: true to go on to the next load, false to leave for
     * the main menu.
     */
    private boolean confirmed;
    /**
     * Progress of the save question: 0 asking, 1 saving, 2 done or declined. tick in state 24 acts
     * only once it is 2.
     */
    private byte saveChoice;

    /**
     * Copy of the three slot-used flags in record 1. loadSaveFlags fills it, and saveGame and
     * deleteSave change it before writing it back.
     */
    public static boolean[] saveUsed = new boolean[3];
    /**
     * Set true by the constructor; when false, a won level skips the save question.
     */
    public static boolean saveEnabled;
    // 绘制顺序用的遮挡标记
    private boolean[] enemyOverlap;
    /**
     * The same flag for the player, read by both paintTutorial and paintStage.
     */
    private boolean playerOverlap;
    /**
     * Scratch result shared by several collision loops; it is read only right after it is set.
     */
    private boolean overlapFlag;
    /**
     * When true, paintLoading and paintMiniMap skip their static parts and paintSkillStudy skips
     * its background. Entering any of those states clears it; paintMiniMap sets it after its first
     * frame, and paintLoading sets it only for levels, not for the tutorial.
     */
    private boolean backgroundDrawn;

    /**
     * Ticks on the all-cleared screen; at 40 the game goes back to the menu.
     */
    private byte endCounter;
    /**
     * Heap figures loadStage records to log how much memory a level's resources take.
     */
    long startMemory;
    long freeMemoryBefore;
    long freeMemoryAfter;
    /**
     * Ticks since the player died in state 22 with subState 0; after more than 10 the revive check
     * in state 31 runs.
     */
    private int idleCounter;

    /**
     * Tries one spawn at factory i. The spawn box must be clear of the player and every enemy, and
     * the factory must be standing, not waiting on its respawn timer, below tankLimit alive and
     * below burstLimit spawned, with rows left in spawnTable. The new tank takes its settings from
     * the next row and the factory's position and bounds, and goes into the first empty enemy
     * slot. Then the counters rise and the timer is set.
     */
    private void spawnFactoryTank(int i) {
        // The 32 by 32 box uses the tank anchor: 16 left and 32 up from the spawn point is its
        // top-left corner. A blocked spawn is simply tried again on a later tick.
        if (overlaps(factoryDrawX[i] - 16, factoryDrawY[i] - 32, 32, 32, player.x - 16, player.y - 32, 32, 32)) {
            return;
        }
        // Any enemy standing on the spawn point blocks it too, so a new tank is never placed on
        // top of an existing one.
        for (int j = 0; j < enemyTanks.length; j++) {
            if (enemyTanks[j] != null && overlaps(factoryDrawX[i] - 16, factoryDrawY[i] - 32, 32, 32, enemyTanks[j].x - 16, enemyTanks[j].y - 32, 32, 32)) {
                return;
            }
        }
        // The checks run in this order and only the first one that fails is logged; none of them
        // changes any state.
        if (factoryDestroyed[i]) {
            System.out.println("兵工厂：" + i + " 已被摧毁，不能再刷兵！");
        } else if (respawning[i]) {
            System.out.println("兵工厂：" + i + " 在刷兵CD中！");
        } else if (tankCount[i] >= tankLimit[i]) {
            System.out.println("兵工厂：" + i + " 不缺少Tank！");
        } else if (burstCount[i] >= burstLimit[i]) {
            System.out.println("兵工厂：" + i + " 已到了刷兵上限！");
        } else if (nextSpawnIndex >= spawnCount) {
            System.out.println("已没有等待刷新的敌人Tank！");
        } else {
            // Each spawn row holds kind, mode, drop kind and drop chance, in that order.
            Tank t = Tank.createTank((byte) spawnTable[nextSpawnIndex][0]);
            t.setMode((byte) spawnTable[nextSpawnIndex][1]);
            t.setMap(this.map);
            t.dropKind = (byte) spawnTable[nextSpawnIndex][2];
            t.dropChance = spawnTable[nextSpawnIndex][3];
            // Spawned tanks fire from the shared enemy bullet pool and target the player, like the
            // tanks loaded from the tank file.
            t.setBullets(enemyBullets);
            t.addEnemy(this.player);
            t.setPosition(factoryDrawX[i], factoryDrawY[i]);
            t.setBounds(factoryBoundX[i], factoryBoundY[i], factoryBoundW[i], factoryBoundH[i]);
            // Stored so that updateStage can give this factory back one alive count and start its
            // respawn wait when the tank dies.
            t.factoryIndex = i;
            // The first null slot is taken; the number of slots was fixed by the tank file.
            for (int i2 = 0; i2 < enemyTanks.length; i2++) {
                if (enemyTanks[i2] == null) {
                    enemyTanks[i2] = t;
                    enemyTanks[i2].setVisible(true);
                    break;
                }
            }
            // tankCount follows the living tanks, while burstCount only ever grows.
            tankCount[i] = tankCount[i] + 1;
            burstCount[i] = burstCount[i] + 1;
            nextSpawnIndex++;
            respawnTimer[i] = respawnDelay[i];
            System.out.println("兵工厂:" + i + " 刷出一个新Tank！");
        }
    }

    /**
     * Gives each factory one spawn attempt per call. updateStage calls it every tick while the
     * player is alive, so lower-numbered factories take spawnTable rows first.
     */
    private void spawnAllFactories() {
        for (int f = 0; f < factoryCount; f++) {
            spawnFactoryTank(f);
        }
    }

    /**
     * Marks the first factory whose position matches the destroyed building. A factory-kind
     * building with no matching entry changes nothing.
     */
    private void destroyFactoryAt(Construction c) {
        for (int i = 0; i < factoryCount; i++) {
            System.out.println("检测建筑是否是兵工厂， 建筑坐标为：" + c.x + ", " + c.y);
            System.out.println("兵工厂 " + i + "的坐标：" + factoryX[i] + ", " + factoryY[i]);
            if (factoryX[i] == c.x && factoryY[i] == c.y) {
                factoryDestroyed[i] = true;
                System.out.println("兵工厂：" + i + " 已被摧毁！");
                return;
            }
        }
    }

    /**
     * Kinds 11 to 14 and 21 to 24 count as factories. The enemy base kinds 21 to 24 are included,
     * so destroying the base also marks a matching factory destroyed before the level is won.
     */
    private static boolean isFactoryBuilding(Construction c) {
        return c.kind == 11 || c.kind == 12 || c.kind == 13 || c.kind == 14
                || c.kind == 21 || c.kind == 22 || c.kind == 23 || c.kind == 24;
    }

    /**
     * Kinds 21 to 24 are the enemy base: destroying one wins a level or ends the tutorial.
     */
    private static boolean isEnemyBaseBuilding(Construction c) {
        return c.kind == 21 || c.kind == 22 || c.kind == 23 || c.kind == 24;
    }

    /**
     * Kinds 31 to 34 are the buildings that keep a gate alive; destroying one calls cutPowerAt.
     */
    private static boolean isGateBuilding(Construction c) {
        return c.kind == 31 || c.kind == 32 || c.kind == 33 || c.kind == 34;
    }

    /**
     * Kills the first live gate whose towerX and towerY equal the building's x and y, and hides
     * its sprite. A building that matches no gate changes nothing.
     */
    private void cutPowerAt(Construction c) {
        for (int i = 0; i < this.towerCount; i++) {
            if (!this.towerDead[i] && this.towerX[i] == c.x && this.towerY[i] == c.y) {
                this.towerDead[i] = true;
                this.towerSprites[i].setVisible(false);
                System.out.println("消灭电厂，对应电门开启！");
                return;
            }
        }
    }

    /**
     * Reads a building file of big-endian ints in four sections. First buildingCount and five ints
     * per building (kind, x, y, drop kind, drop chance); then factoryCount and twelve ints per
     * factory; then towerCount with all tower positions, all draw positions and all kinds as three
     * separate passes; last the enemy base x and y. The map must already be set, because placeOn
     * receives it.
     */
    private void loadBuildings(String csnFile) {
        long start = System.currentTimeMillis();
        InputStream is = getClass().getResourceAsStream(csnFile);
        DataInputStream dis = new DataInputStream(is);
        try {
            try {
                this.buildingCount = dis.readInt();
                this.buildings = new Construction[this.buildingCount];
                for (int i = 0; i < this.buildingCount; i++) {
                    // Each building is created from its kind, placed on the map and updated once
                    // before any tick runs.
                    this.buildings[i] = Construction.createByKind((byte) dis.readInt());
                    this.buildings[i].placeOn(this.map, dis.readInt(), dis.readInt());
                    this.buildings[i].dropKind = (byte) dis.readInt();
                    this.buildings[i].dropChance = dis.readInt();
                    this.buildings[i].update();
                }
                // All factory arrays are sized here from the file, so a level with a different
                // factory count gets fresh arrays.
                this.factoryCount = dis.readInt();
                this.factoryX = new int[this.factoryCount];
                this.factoryY = new int[this.factoryCount];
                this.factoryDrawX = new int[this.factoryCount];
                this.factoryDrawY = new int[this.factoryCount];
                this.factoryBoundX = new int[this.factoryCount];
                this.factoryBoundY = new int[this.factoryCount];
                this.factoryBoundW = new int[this.factoryCount];
                this.factoryBoundH = new int[this.factoryCount];
                this.tankLimit = new int[this.factoryCount];
                this.burstLimit = new int[this.factoryCount];
                this.respawnDelay = new int[this.factoryCount];

                this.respawning = new boolean[this.factoryCount];
                this.factoryDestroyed = new boolean[this.factoryCount];
                this.burstCount = new int[this.factoryCount];
                this.tankCount = new int[this.factoryCount];
                this.burstCount = new int[this.factoryCount];
                this.respawnTimer = new int[this.factoryCount];
                for (int i2 = 0; i2 < this.factoryCount; i2++) {
                    this.factoryX[i2] = dis.readInt();
                    this.factoryY[i2] = dis.readInt();
                    // The +16 and +32 turn the stored top-left corner into the bottom-centre
                    // anchor that tank positions use.
                    this.factoryDrawX[i2] = dis.readInt() + 16;
                    this.factoryDrawY[i2] = dis.readInt() + 32;
                    this.factoryBoundX[i2] = dis.readInt();
                    this.factoryBoundY[i2] = dis.readInt();
                    this.factoryBoundW[i2] = dis.readInt();
                    this.factoryBoundH[i2] = dis.readInt();
                    // The file stores burstLimit before tankLimit; swapping these two reads would
                    // swap the two caps.
                    this.burstLimit[i2] = dis.readInt();
                    this.tankLimit[i2] = dis.readInt();
                    this.respawnDelay[i2] = dis.readInt();

                    // The starting alive count covers tanks the tank file already places for this
                    // factory, so the factory does not top them up past tankLimit.
                    this.tankCount[i2] = dis.readInt();
                    this.respawning[i2] = false;
                    this.factoryDestroyed[i2] = false;
                    this.burstCount[i2] = 0;
                }
                // Towers are stored field by field: all positions, then all draw positions, then
                // all kinds, each read in its own loop.
                this.towerCount = dis.readInt();
                this.towerX = new int[this.towerCount];
                this.towerY = new int[this.towerCount];
                this.towerDrawX = new int[this.towerCount];
                this.towerDrawY = new int[this.towerCount];
                this.towerDead = new boolean[this.towerCount];
                this.towerKinds = new byte[this.towerCount];
                for (int j = 0; j < this.towerCount; j++) {
                    this.towerX[j] = dis.readInt();
                    this.towerY[j] = dis.readInt();
                    this.towerDead[j] = false;
                }
                for (int j2 = 0; j2 < this.towerCount; j2++) {
                    this.towerDrawX[j2] = dis.readInt();
                    this.towerDrawY[j2] = dis.readInt();
                }
                for (int j3 = 0; j3 < this.towerCount; j3++) {
                    this.towerKinds[j3] = (byte) dis.readInt();
                }
                // In this class the enemy base position is used only for the mini-map marker.
                this.enemyBaseX = dis.readInt();
                this.enemyBaseY = dis.readInt();
            } catch (NullPointerException e) {
                System.out.println("建筑文件存在空数据，加载建筑失败！");
            } catch (IOException e3) {
                System.out.println("读取数据异常，加载建筑失败！");
            }
        } finally {
            try {
                dis.close();
                if (is != null) {
                    is.close();
                }
            } catch (IOException e5) {
                System.out.println("数据输入流流异常关闭！");
            }
        }
        System.out.println("加载建筑用时：" + (System.currentTimeMillis() - start));
    }

    /**
     * Reads a tank file: enemyCount, then thirteen ints per tank (kind, mode, x, y, two ints read
     * and discarded, bounds x, y, w and h, drop kind, drop chance, factory index), then spawnCount
     * and four ints per spawn row. The map and the player must be set first, since every tank
     * receives both. enemyOverlap is sized to match the slots.
     */
    private void loadEnemies(String etkFile) {
        long start = System.currentTimeMillis();
        InputStream is = getClass().getResourceAsStream(etkFile);
        DataInputStream dis = new DataInputStream(is);
        try {
            try {
                this.enemyCount = dis.readInt();
                this.enemyTanks = new Tank[this.enemyCount];
                this.enemyOverlap = new boolean[this.enemyCount];
                for (int i = 0; i < this.enemyCount; i++) {
                    this.enemyTanks[i] = Tank.createTank((byte) dis.readInt());
                    this.enemyTanks[i].setMode((byte) dis.readInt());
                    this.enemyTanks[i].setMap(this.map);
                    // The file gives the top-left corner; adding half the width and the full
                    // height turns it into the bottom-centre anchor. For example, a 32 by 32 tank
                    // at (100, 200) is placed at (116, 232).
                    this.enemyTanks[i].setPosition(dis.readInt() + (this.enemyTanks[i].getWidth() / 2), dis.readInt() + this.enemyTanks[i].getHeight());
                    // These two values are not used but must still be read to keep the stream in
                    // step with the file layout.
                    dis.readInt();
                    dis.readInt();
                    this.enemyTanks[i].setBounds(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
                    this.enemyTanks[i].dropKind = (byte) dis.readInt();
                    this.enemyTanks[i].dropChance = dis.readInt();
                    // This factoryIndex is used as an array index when the tank dies in
                    // updateStage, so it must be a valid factory number.
                    this.enemyTanks[i].factoryIndex = dis.readInt();
                    // All enemies share the static enemy bullet pool, which initBulletPools has to
                    // create before this runs.
                    this.enemyTanks[i].setBullets(enemyBullets);
                    this.enemyTanks[i].addEnemy(this.player);
                }
                this.spawnCount = dis.readInt();
                // Each row is kind, mode, drop kind and drop chance, used in order by
                // spawnFactoryTank.
                this.spawnTable = new int[this.spawnCount][4];
                for (int i2 = 0; i2 < this.spawnTable.length; i2++) {
                    for (int j = 0; j < this.spawnTable[i2].length; j++) {
                        this.spawnTable[i2][j] = dis.readInt();
                    }
                }
                // The spawn queue starts over for the new level.
                this.nextSpawnIndex = 0;
            } catch (NullPointerException e) {
                System.out.println("敌人Tank文件不存在，加载敌人Tank失败！");
            } catch (IOException e3) {
                System.out.println("读取数据异常，加载敌人Tank失败！");
            }
        } finally {
            try {
                dis.close();
                if (is != null) {
                    is.close();
                }
            } catch (IOException e5) {
                System.out.println("数据输入流流异常关闭！");
            }
        }
        System.out.println("加载敌人用时：" + (System.currentTimeMillis() - start));
    }

    /**
     * Creates 15 player and 30 enemy bullets, but only for a pool that is null. releaseResources
     * and leaving state 26 set both pools to null, so each load builds them again with its own
     * map.
     */
    private static void initBulletPools(GameProfile map) {
        if (playerBullets == null) {
            playerBullets = new Bullet[15];
            for (int i = 0; i < playerBullets.length; i++) {
                playerBullets[i] = Bullet.spawn(map);
            }
        }
        if (enemyBullets == null) {
            enemyBullets = new Bullet[30];
            for (int i2 = 0; i2 < enemyBullets.length; i2++) {
                enemyBullets[i2] = Bullet.spawn(map);
            }
        }
    }

    /**
     * Loads every frame sheet that is still null and builds the effect sprite pools, all hidden
     * until played. It must run after loadBuildings, because the gate sprites are sized by
     * towerCount and placed from towerDrawX, towerDrawY and towerKinds.
     */
    private void loadImages() {
        if (this.bulletEffect1 == null) {
            this.bulletEffect1 = GameUtils.loadImages("/cartoon/bulletEffet1.png", 32, 32);
        }
        if (this.bulletEffect2 == null) {
            this.bulletEffect2 = GameUtils.loadImages("/cartoon/bulletEffet2.png", 64, 65);
        }
        if (this.bulletEffect3 == null) {
            this.bulletEffect3 = GameUtils.loadImages("/cartoon/bulletEffet3.png", 32, 32);
        }
        if (this.bulletEffect4 == null) {
            this.bulletEffect4 = GameUtils.loadImages("/cartoon/bulletEffet4.png", 30, 30);
        }
        if (this.bulletEffect5 == null) {
            this.bulletEffect5 = GameUtils.loadImages("/cartoon/bulletEffet5.png", 32, 32);
        }
        if (this.tankDeadFrames == null) {
            this.tankDeadFrames = GameUtils.loadImages("/cartoon/tankDead.png", 64, 64);
        }
        if (this.ruinFrames == null) {
            this.ruinFrames = GameUtils.loadImages("/cartoon/constructionRuin.png", 50, 50);
        }
        if (this.elecDoor1Frames == null) {
            this.elecDoor1Frames = GameUtils.loadImages("/cartoon/elecDoor1.png", 32, 19);
        }
        if (this.elecDoor2Frames == null) {
            this.elecDoor2Frames = GameUtils.loadImages("/cartoon/elecDoor2.png", 19, 32);
        }
        if (this.elecDoor3Frames == null) {
            this.elecDoor3Frames = GameUtils.loadImages("/cartoon/elecDoor3.png", 64, 19);
        }
        if (this.elecDoor4Frames == null) {
            this.elecDoor4Frames = GameUtils.loadImages("/cartoon/elecDoor4.png", 19, 64);
        }
        // Six hit sprites per bullet type means at most six hits of one type show at a time;
        // spawnHitEffect skips any further hits.
        if (this.hitAnimsA == null) {
            this.hitAnimsA = new SpriteAnimation[6];
            int[] hitA = {0, 1, 2};
            for (int i = 0; i < this.hitAnimsA.length; i++) {
                this.hitAnimsA[i] = new SpriteAnimation(hitA, 100);
                this.hitAnimsA[i].setVisible(false);
            }
        }
        if (this.hitAnimsB == null) {
            this.hitAnimsB = new SpriteAnimation[6];
            int[] hitB = {0, 1, 2, 3};
            for (int i2 = 0; i2 < this.hitAnimsB.length; i2++) {
                this.hitAnimsB[i2] = new SpriteAnimation(hitB, 60);
                this.hitAnimsB[i2].setVisible(false);
            }
        }
        if (this.hitAnimsC == null) {
            this.hitAnimsC = new SpriteAnimation[6];
            int[] hitC = {0, 1, 2};
            for (int i3 = 0; i3 < this.hitAnimsC.length; i3++) {
                this.hitAnimsC[i3] = new SpriteAnimation(hitC, 60);
                this.hitAnimsC[i3].setVisible(false);
            }
        }
        if (this.hitAnimsD == null) {
            this.hitAnimsD = new SpriteAnimation[6];
            int[] hitD = {0, 1, 2, 3};
            for (int i4 = 0; i4 < this.hitAnimsD.length; i4++) {
                this.hitAnimsD[i4] = new SpriteAnimation(hitD, 60);
                this.hitAnimsD[i4].setVisible(false);
            }
        }
        if (this.smokeAnims == null) {
            this.smokeAnims = new SpriteAnimation[20];
            int[] smoke = {0, 1, 2};
            for (int i5 = 0; i5 < this.smokeAnims.length; i5++) {
                this.smokeAnims[i5] = new SpriteAnimation(smoke, 80);
                this.smokeAnims[i5].setVisible(false);
            }
        }
        if (this.deathAnims == null) {
            this.deathAnims = new SpriteAnimation[6];
            int[] death = {0, 1, 2, 2, 3, 4};
            for (int i6 = 0; i6 < this.deathAnims.length; i6++) {
                this.deathAnims[i6] = new SpriteAnimation(death, 80);
                this.deathAnims[i6].setVisible(false);
            }
        }
        if (this.ruinAnims == null) {
            this.ruinAnims = new SpriteAnimation[6];
            int[] ruin = {0, 1, 2, 2, 3, 4, 5};
            for (int i7 = 0; i7 < this.ruinAnims.length; i7++) {
                this.ruinAnims[i7] = new SpriteAnimation(ruin, 80);
                this.ruinAnims[i7].setVisible(false);
            }
        }
        // Gate sprites use the two-frame sequence 0, 1. The offset from the draw point depends on
        // orientation: +16, +16 for kinds 0 and 1, +32, +16 for the wide kind 2 and +16, +32 for
        // the tall kind 3.
        if (this.towerSprites == null) {
            this.towerSprites = new SpriteAnimation[this.towerCount];
            int[] piece = {0, 1};
            for (int i8 = 0; i8 < this.towerCount; i8++) {
                switch (this.towerKinds[i8]) {
                    case 0:
                        this.towerSprites[i8] = new SpriteAnimation(piece, 80);
                        this.towerSprites[i8].setPosition(this.towerDrawX[i8] + 16, this.towerDrawY[i8] + 16);
                        break;
                    case 1:
                        this.towerSprites[i8] = new SpriteAnimation(piece, 80);
                        this.towerSprites[i8].setPosition(this.towerDrawX[i8] + 16, this.towerDrawY[i8] + 16);
                        break;
                    case 2:
                        this.towerSprites[i8] = new SpriteAnimation(piece, 80);
                        this.towerSprites[i8].setPosition(this.towerDrawX[i8] + 32, this.towerDrawY[i8] + 16);
                        break;
                    case 3:
                        this.towerSprites[i8] = new SpriteAnimation(piece, 80);
                        this.towerSprites[i8].setPosition(this.towerDrawX[i8] + 16, this.towerDrawY[i8] + 32);
                        break;
                    default:
                        break;
                }
                this.towerSprites[i8].setVisible(true);
            }
        }
    }

    // 教学关分步加载，每次调用推进一段进度
    private void loadTutorial() {
        // Step 0 frees the previous session's assets. releaseResources also nulls camera and map,
        // which the later steps rebuild.
        if (this.loadStep < 20) {
            releaseResources();
            this.loadStep = 20;
        } else if (this.loadStep < 40) {
            // The player is reset on its own tick, after the release.
            this.player.reset();
            this.loadStep = 40;
        } else if (this.loadStep < 80) {
            // The tutorial map uses the mp4 tile sheet with the mp0 layout. The 240 by 281 camera
            // clip leaves the bottom of the screen to the HUD drawn at y 281.
            this.cannonTipImages = GameUtils.loadImages("/ui/cannonTip.png", 32, 32);
            this.paused = false;
            this.subState = 0;
            this.camera = SnowScreen.getInstance();
            this.camera.setClip(0, 0, 240, 281);
            this.map = new TileMap("/stage/mp4.png", 32, 32, "/stage/mp0.mp");
            this.map.setEngine(this.camera);
            // The bullet pools receive the map when they are created, so initBulletPools has to come
            // after the map is built.
            initBulletPools(this.map);

            this.loadStep = 80;
        } else if (this.loadStep < 120) {
            // Puts the player at world (143, 429) and screen (135, 230); the camera offset is
            // their difference, (8, 199), so the player appears at that screen spot. Player and
            // map must be set before loadEnemies, which hands both to every tank.
            this.player.setMap(this.map);
            this.player.setPosition(143, 429);
            this.player.setBounds(0, 0, this.map.mapWidth, this.map.mapHeight);
            this.player.setCamera(this.camera);
            this.player.setBullets(playerBullets);
            this.player.setDrawPosition(135, 230);
            this.player.setMode((byte) 10);
            this.camera.setLevel(this.map);
            this.camera.setOffset(this.player.x - this.player.drawX, this.player.y - this.player.drawY);
            // Enemies, then buildings, then loadImages: the gate sprites that loadImages builds
            // need the tower data from the building file.
            loadEnemies("/stage/etk0.etk");
            loadBuildings("/stage/csn0.csn");
            this.player.update();
            this.map.updateView();
            this.camera.update();
            loadImages();
            this.loadStep = 120;
        } else if (this.loadStep < 160) {
            // Each load gets a new drop list, so drops from the previous map do not carry over.
            this.drops = new Vector();
            try {
                if (this.gameUiImage == null) {
                    this.gameUiImage = Image.createImage("/ui/gameUI.png");
                }
                if (this.bulletNumTip == null) {
                    this.bulletNumTip = Image.createImage("/ui/bulletNumTip.png");
                }
                if (this.resetBulletTip == null) {
                    this.resetBulletTip = Image.createImage("/ui/resetBulletStateTip.png");
                }
            } catch (IOException e) {
                System.out.println("GameUI image load failed!");
            }
            if (this.hpTipImages == null) {
                this.hpTipImages = GameUtils.loadImages("/ui/hpTip.png", 67, 14);
            }
            if (this.numberImages == null) {
                this.numberImages = GameUtils.loadImages("/ui/number.png", 8, 10);
            }
            System.gc();
            // Fits the map into 200 pixels. A 30 by 20 tile map gives 200 / 30 = 6 pixels per
            // tile, a 180 by 120 mini map, and a corner at ((240 - 180) / 2, (320 - 120) / 2 - 20)
            // = (30, 80).
            this.miniMapSize = 200;
            this.miniMapScale = this.map.mapWidth >= this.map.mapHeight ? this.miniMapSize / this.map.colCount : this.miniMapSize / this.map.rowCount;
            this.miniMapWidth = this.miniMapScale * this.map.colCount;
            this.miniMapHeight = this.miniMapScale * this.map.rowCount;
            this.miniMapX = (240 - this.miniMapWidth) / 2;
            this.miniMapY = ((320 - this.miniMapHeight) / 2) - 20;
            this.loadStep = 160;
        }
    }

    // 正式关卡分步加载，每次调用推进一段进度
    private void loadStage() {
        // Step 0 logs heap use before loading, then frees the last level's assets and resets the
        // player. The figures are compared again in the last step to log this level's cost.
        if (this.loadStep < 20) {
            this.startMemory = Runtime.getRuntime().totalMemory();
            System.out.println("总内存：" + this.startMemory);
            this.freeMemoryBefore = Runtime.getRuntime().freeMemory();
            System.out.println("开始加载前可用内存：" + this.freeMemoryBefore);
            System.out.println("开始加载前以耗费内存：" + (this.startMemory - this.freeMemoryBefore) / 1024 + " K");
            releaseResources();
            this.player.reset();
            this.loadStep = 20;
        } else if (this.loadStep < 40) {
            // Only levels build the result animations; the tutorial never shows them.
            this.gameOverFrames = GameUtils.loadImages("/ui/gameOver.png", 148, 32);
            this.playerWinFrames = GameUtils.loadImages("/ui/playerWin.png", 152, 32);
            int[] over = {0, 1, 2, 3, 4};
            this.gameOverAnim = new SpriteAnimation(over, 100);
            this.gameOverAnim.setVisible(false);
            this.playerWinAnim = new SpriteAnimation(over, 100);
            this.playerWinAnim.setVisible(false);
            this.cannonTipImages = GameUtils.loadImages("/ui/cannonTip.png", 32, 32);
            this.paused = false;
            this.subState = 0;
            // The camera comes back from SnowScreen.getInstance after releaseResources cleared it;
            // the 281-pixel clip height leaves room for the HUD.
            this.camera = SnowScreen.getInstance();
            this.camera.setClip(0, 0, 240, 281);
            this.loadStep = 40;
        } else if (this.loadStep < 120) {
            // Each case does the same work in the same order and differs only in the file number,
            // the world start point and the screen draw point. The revive code in tick repeats
            // these start points, so the two must change together.
            switch (this.stage) {
                case 1:
                    this.map = new TileMap("/stage/mp1.png", 32, 32, "/stage/mp1.mp");
                    this.map.setEngine(this.camera);
                    // Bullet pools are created only once the map exists, because each bullet is
                    // spawned with it.
                    initBulletPools(this.map);
                    this.player.setMap(this.map);
                    this.player.setPosition(148, 381);
                    this.player.setBounds(0, 0, this.map.mapWidth, this.map.mapHeight);
                    this.player.setCamera(this.camera);
                    this.player.setBullets(playerBullets);
                    this.player.setDrawPosition(108, 217);
                    this.camera.setLevel(this.map);
                    // Offset = world start minus draw point, here (148 - 108, 381 - 217) = (40,
                    // 164), so the player first appears at its draw point.
                    this.camera.setOffset(this.player.x - this.player.drawX, this.player.y - this.player.drawY);
                    loadEnemies("/stage/etk1.etk");
                    loadBuildings("/stage/csn1.csn");
                    break;
                case 2:
                    this.map = new TileMap("/stage/mp2.png", 32, 32, "/stage/mp2.mp");
                    this.map.setEngine(this.camera);
                    initBulletPools(this.map);
                    this.player.setMap(this.map);
                    this.player.setPosition(256, 448);
                    this.player.setBounds(0, 0, this.map.mapWidth, this.map.mapHeight);
                    this.player.setCamera(this.camera);
                    this.player.setBullets(playerBullets);
                    this.player.setDrawPosition(96, 224);
                    this.camera.setLevel(this.map);
                    this.camera.setOffset(this.player.x - this.player.drawX, this.player.y - this.player.drawY);
                    loadEnemies("/stage/etk2.etk");
                    loadBuildings("/stage/csn2.csn");
                    break;
                case 3:
                    this.map = new TileMap("/stage/mp3.png", 32, 32, "/stage/mp3.mp");
                    this.map.setEngine(this.camera);
                    initBulletPools(this.map);
                    this.player.setMap(this.map);
                    this.player.setPosition(308, 506);
                    this.player.setBounds(0, 0, this.map.mapWidth, this.map.mapHeight);
                    this.player.setCamera(this.camera);
                    this.player.setBullets(playerBullets);
                    this.player.setDrawPosition(123, 194);
                    this.camera.setLevel(this.map);
                    this.camera.setOffset(this.player.x - this.player.drawX, this.player.y - this.player.drawY);
                    loadEnemies("/stage/etk3.etk");
                    loadBuildings("/stage/csn3.csn");
                    break;
                case 4:
                    this.map = new TileMap("/stage/mp4.png", 32, 32, "/stage/mp4.mp");
                    this.map.setEngine(this.camera);
                    initBulletPools(this.map);
                    this.player.setMap(this.map);
                    this.player.setPosition(148, 576);
                    this.player.setBounds(0, 0, this.map.mapWidth, this.map.mapHeight);
                    this.player.setCamera(this.camera);
                    this.player.setBullets(playerBullets);
                    this.player.setDrawPosition(124, 224);
                    this.camera.setLevel(this.map);
                    this.camera.setOffset(this.player.x - this.player.drawX, this.player.y - this.player.drawY);
                    loadEnemies("/stage/etk4.etk");
                    loadBuildings("/stage/csn4.csn");
                    break;
                case 5:
                    this.map = new TileMap("/stage/mp5.png", 32, 32, "/stage/mp5.mp");
                    this.map.setEngine(this.camera);
                    initBulletPools(this.map);
                    this.player.setMap(this.map);
                    this.player.setPosition(396, 758);
                    this.player.setBounds(0, 0, this.map.mapWidth, this.map.mapHeight);
                    this.player.setCamera(this.camera);
                    this.player.setBullets(playerBullets);
                    this.player.setDrawPosition(113, 242);
                    this.camera.setLevel(this.map);
                    this.camera.setOffset(this.player.x - this.player.drawX, this.player.y - this.player.drawY);
                    loadEnemies("/stage/etk5.etk");
                    loadBuildings("/stage/csn5.csn");
                    break;
                case 6:
                    this.map = new TileMap("/stage/mp6.png", 32, 32, "/stage/mp6.mp");
                    this.map.setEngine(this.camera);
                    initBulletPools(this.map);
                    this.player.setMap(this.map);
                    this.player.setPosition(560, 748);
                    this.player.setBounds(0, 0, this.map.mapWidth, this.map.mapHeight);
                    this.player.setCamera(this.camera);
                    this.player.setBullets(playerBullets);
                    this.player.setDrawPosition(120, 262);
                    this.camera.setLevel(this.map);
                    this.camera.setOffset(this.player.x - this.player.drawX, this.player.y - this.player.drawY);
                    loadEnemies("/stage/etk6.etk");
                    loadBuildings("/stage/csn6.csn");
                    break;
                case 7:
                    this.map = new TileMap("/stage/mp7.png", 32, 32, "/stage/mp7.mp");
                    this.map.setEngine(this.camera);
                    initBulletPools(this.map);
                    this.player.setMap(this.map);
                    this.player.setPosition(96, 96);
                    this.player.setBounds(0, 0, this.map.mapWidth, this.map.mapHeight);
                    this.player.setCamera(this.camera);
                    this.player.setBullets(playerBullets);
                    this.player.setDrawPosition(96, 96);
                    this.camera.setLevel(this.map);
                    this.camera.setOffset(this.player.x - this.player.drawX, this.player.y - this.player.drawY);
                    loadEnemies("/stage/etk7.etk");
                    loadBuildings("/stage/csn7.csn");
                    break;
                case 8:
                    this.map = new TileMap("/stage/mp8.png", 32, 32, "/stage/mp8.mp");
                    this.map.setEngine(this.camera);
                    initBulletPools(this.map);
                    this.player.setMap(this.map);
                    this.player.setPosition(800, 800);
                    this.player.setBounds(0, 0, this.map.mapWidth, this.map.mapHeight);
                    this.player.setCamera(this.camera);
                    this.player.setBullets(playerBullets);
                    this.player.setDrawPosition(96, 160);
                    this.camera.setLevel(this.map);
                    this.camera.setOffset(this.player.x - this.player.drawX, this.player.y - this.player.drawY);
                    loadEnemies("/stage/etk8.etk");
                    loadBuildings("/stage/csn8.csn");
                    break;
                case 9:
                    this.map = new TileMap("/stage/mp9.png", 32, 32, "/stage/mp9.mp");
                    this.map.setEngine(this.camera);
                    initBulletPools(this.map);
                    this.player.setMap(this.map);
                    this.player.setPosition(480, 784);
                    this.player.setBounds(0, 0, this.map.mapWidth, this.map.mapHeight);
                    this.player.setCamera(this.camera);
                    this.player.setBullets(playerBullets);
                    this.player.setDrawPosition(96, 162);
                    this.camera.setLevel(this.map);
                    this.camera.setOffset(this.player.x - this.player.drawX, this.player.y - this.player.drawY);
                    loadEnemies("/stage/etk9.etk");
                    loadBuildings("/stage/csn9.csn");
                    break;
                default:
                    break;
            }
            this.loadStep = 120;
        } else if (this.loadStep < 140) {
            // One update of the player, map view and camera before the first frame, then the
            // images. loadImages depends on loadBuildings from the previous step.
            this.player.update();
            this.map.updateView();
            this.camera.update();
            loadImages();
            this.drops = new Vector();
            try {
                if (this.gameUiImage == null) {
                    this.gameUiImage = Image.createImage("/ui/gameUI.png");
                }
                if (this.bulletNumTip == null) {
                    this.bulletNumTip = Image.createImage("/ui/bulletNumTip.png");
                }
                if (this.resetBulletTip == null) {
                    this.resetBulletTip = Image.createImage("/ui/resetBulletStateTip.png");
                }
                if (this.translucentBg == null) {
                    this.translucentBg = Image.createImage("/ui/translucentBg.png");
                }
            } catch (IOException e) {
                System.out.println("GameUI image load failed!");
            }
            if (this.hpTipImages == null) {
                this.hpTipImages = GameUtils.loadImages("/ui/hpTip.png", 67, 14);
            }
            if (this.numberImages == null) {
                this.numberImages = GameUtils.loadImages("/ui/number.png", 8, 10);
            }
            this.loadStep = 140;
        } else if (this.loadStep < 160) {
            // Levels use a 160-pixel mini map. A 40 by 25 tile map gives 160 / 40 = 4 pixels per
            // tile and a 160 by 100 map at ((240 - 160) / 2, (320 - 100) / 2 - 20) = (40, 90).
            this.miniMapSize = 160;
            this.miniMapScale = this.map.mapWidth >= this.map.mapHeight ? this.miniMapSize / this.map.colCount : this.miniMapSize / this.map.rowCount;
            this.miniMapWidth = this.miniMapScale * this.map.colCount;
            this.miniMapHeight = this.miniMapScale * this.map.rowCount;
            this.miniMapX = (240 - this.miniMapWidth) / 2;
            this.miniMapY = ((320 - this.miniMapHeight) / 2) - 20;
            // Free heap before loading minus free heap after loading and a collection is logged in
            // kilobytes as the level's cost.
            this.freeMemoryAfter = Runtime.getRuntime().freeMemory();
            System.out.println("加载完成时可用内存：" + this.freeMemoryAfter);
            System.gc();
            long freeMemoryAfterGC = Runtime.getRuntime().freeMemory();
            System.out.println("加载完成后，清理垃圾后可用内存：" + freeMemoryAfterGC);
            System.out.println("本关卡资源耗费内存：" + (this.freeMemoryBefore - freeMemoryAfterGC) / 1024 + " K");
            this.loadStep = 160;
        }
    }

    /**
     * Keeps the given camera and turns saving on; no player or level exists until a start method
     * runs.
     */
    public GameScreen(SnowScreen camera) {
        this.camera = camera;
        saveEnabled = true;
    }

    /**
     * New game: clears upgrades and starts at the tutorial (stage 0) through loading state 28.
     */
    public final void startNewGame() {
        if (this.player == null) {
            this.player = PlayerTank.create();
        }
        this.player.resetUpgrades();
        this.stage = 0;
        this.prevState = 0;
        changeState((byte) 28);
    }

    /**
     * Clears upgrades and starts at level 1, skipping the tutorial, through loading state 21.
     */
    public final void startContinue() {
        if (this.player == null) {
            this.player = PlayerTank.create();
        }
        this.player.resetUpgrades();
        this.stage = 1;
        this.prevState = 0;
        changeState((byte) 21);
    }

    /**
     * Loads stage, upgrades, experience and lives from a save record, then loads that level. The
     * slot is a record id from 2 to 4, not the 0 to 2 index that deleteSave takes. Any other
     * value, or too few records, leaves stage as it was.
     */
    public final void startFromSave(int slot) {
        if (this.player == null) {
            this.player = PlayerTank.create();
        }
        this.prevState = 0;
        loadSaveSlot(slot);
        changeState((byte) 21);
    }

    /**
     * Fills saveUsed from the three booleans in record 1, opening the store without creating it.
     * The flags are cleared first, so a store that does not exist or a failed read leaves all
     * three slots free. Every path closes the store and streams, and the outer catch does the same
     * before rethrowing anything not caught inside.
     */
    public static void loadSaveFlags() {
        saveUsed[0] = false;
        saveUsed[1] = false;
        saveUsed[2] = false;
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            try {
                // The false argument makes openRecordStore throw RecordStoreNotFoundException for
                // a store that does not exist yet, instead of creating an empty one.
                store = RecordStore.openRecordStore("TANK_GAME_SAVE24", false);
                // Record 1 exists once saveGame has run at least once.
                if (store != null && store.getNumRecords() > 0) {
                    System.out.println("读取存档使用情况！");
                    bais = new ByteArrayInputStream(store.getRecord(1));
                    dis = new DataInputStream(bais);
                    saveUsed[0] = dis.readBoolean();
                    saveUsed[1] = dis.readBoolean();
                    saveUsed[2] = dis.readBoolean();
                    System.out.println("存档使用情况：" + saveUsed[0] + " " + saveUsed[1] + " " + saveUsed[2]);
                }
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreNotOpenException e) {
                        System.out.println("记录不存在！");
                    } catch (RecordStoreException e2) {
                        System.out.println("记录关闭失败！");
                    }
                }
                try {
                    if (dis != null) {
                        dis.close();
                    }
                    if (bais != null) {
                        bais.close();
                    }
                } catch (IOException e3) {
                    System.out.println("数据流关闭出错！");
                }
            } catch (RecordStoreNotFoundException e4) {
                System.out.println("记录不存在！");
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreNotOpenException e5) {
                        System.out.println("记录不存在！");
                    } catch (RecordStoreException e6) {
                        System.out.println("记录关闭失败！");
                    }
                }
                try {
                    if (dis != null) {
                        dis.close();
                    }
                    if (bais != null) {
                        bais.close();
                    }
                } catch (IOException e7) {
                    System.out.println("数据流关闭出错！");
                }
            } catch (RecordStoreException e8) {
                System.out.println("记录读取过程出错！");
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreNotOpenException e9) {
                        System.out.println("记录不存在！");
                    } catch (RecordStoreException e10) {
                        System.out.println("记录关闭失败！");
                    }
                }
                try {
                    if (dis != null) {
                        dis.close();
                    }
                    if (bais != null) {
                        bais.close();
                    }
                } catch (IOException e11) {
                    System.out.println("数据流关闭出错！");
                }
            } catch (IOException e12) {
                System.out.println("数据流读取出错！");
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreNotOpenException e13) {
                        System.out.println("记录不存在！");
                    } catch (RecordStoreException e14) {
                        System.out.println("记录关闭失败！");
                    }
                }
                try {
                    if (dis != null) {
                        dis.close();
                    }
                    if (bais != null) {
                        bais.close();
                    }
                } catch (IOException e15) {
                    System.out.println("数据流关闭出错！");
                }
            }
        } catch (Throwable th) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e16) {
                    System.out.println("记录不存在！");
                } catch (RecordStoreException e17) {
                    System.out.println("记录关闭失败！");
                }
            }
            try {
                if (dis != null) {
                    dis.close();
                }
                if (bais != null) {
                    bais.close();
                }
            } catch (IOException e18) {
                System.out.println("数据流关闭出错！");
            }
            throw th;
        }
    }

    /**
     * Frees slot index 0 to 2 by clearing its flag and rewriting record 1; the save record itself
     * stays until saveGame writes over it. Other slot values, a store that does not exist, or an
     * empty store change nothing. The success line is logged even when one of the inner catches
     * ran.
     */
    public static void deleteSave(int slot) {
        if (slot == 0 || slot == 1 || slot == 2) {
            RecordStore store = null;
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            try {
                try {
                    store = RecordStore.openRecordStore("TANK_GAME_SAVE24", false);
                    // An empty store has no flags record to rewrite, so nothing is written.
                    if (store.getNumRecords() > 0) {
                        baos = new ByteArrayOutputStream();
                        dos = new DataOutputStream(baos);
                        // All three flags are written back with only the chosen one cleared, so
                        // record 1 keeps its three-boolean layout.
                        for (int i = 0; i < 3; i++) {
                            if (i == slot) {
                                saveUsed[i] = false;
                            }
                            dos.writeBoolean(saveUsed[i]);
                        }
                        dos.flush();
                        byte[] data = baos.toByteArray();
                        store.setRecord(1, data, 0, data.length);
                        System.out.println("“删除”记录！");
                    }
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreNotOpenException e) {
                            System.out.println("记录不存在！");
                        } catch (RecordStoreException e2) {
                            System.out.println("记录关闭失败！");
                        }
                    }
                    try {
                        if (dos != null) {
                            dos.close();
                        }
                        if (baos != null) {
                            baos.close();
                        }
                    } catch (IOException e3) {
                        System.out.println("数据流关闭出错！");
                    }
                } catch (RecordStoreFullException e4) {
                    System.out.println("存储空间已满！");
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreNotOpenException e5) {
                            System.out.println("记录不存在！");
                        } catch (RecordStoreException e6) {
                            System.out.println("记录关闭失败！");
                        }
                    }
                    try {
                        if (dos != null) {
                            dos.close();
                        }
                        if (baos != null) {
                            baos.close();
                        }
                    } catch (IOException e7) {
                        System.out.println("数据流关闭出错！");
                    }
                } catch (RecordStoreNotFoundException e8) {
                    System.out.println("记录不存在！");
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreNotOpenException e9) {
                            System.out.println("记录不存在！");
                        } catch (RecordStoreException e10) {
                            System.out.println("记录关闭失败！");
                        }
                    }
                    try {
                        if (dos != null) {
                            dos.close();
                        }
                        if (baos != null) {
                            baos.close();
                        }
                    } catch (IOException e11) {
                        System.out.println("数据流关闭出错！");
                    }
                } catch (RecordStoreException e12) {
                    System.out.println("记录读取过程出错！");
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreNotOpenException e13) {
                            System.out.println("记录不存在！");
                        } catch (RecordStoreException e14) {
                            System.out.println("记录关闭失败！");
                        }
                    }
                    try {
                        if (dos != null) {
                            dos.close();
                        }
                        if (baos != null) {
                            baos.close();
                        }
                    } catch (IOException e15) {
                        System.out.println("数据流关闭出错！");
                    }
                } catch (IOException e16) {
                    System.out.println("数据流读取出错！");
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreNotOpenException e17) {
                            System.out.println("记录不存在！");
                        } catch (RecordStoreException e18) {
                            System.out.println("记录关闭失败！");
                        }
                    }
                    try {
                        if (dos != null) {
                            dos.close();
                        }
                        if (baos != null) {
                            baos.close();
                        }
                    } catch (IOException e19) {
                        System.out.println("数据流关闭出错！");
                    }
                }
                System.out.println("成功删除存档：" + slot);
            } catch (Throwable th) {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreNotOpenException e20) {
                        System.out.println("记录不存在！");
                    } catch (RecordStoreException e21) {
                        System.out.println("记录关闭失败！");
                    }
                }
                try {
                    if (dos != null) {
                        dos.close();
                    }
                    if (baos != null) {
                        baos.close();
                    }
                } catch (IOException e22) {
                    System.out.println("数据流关闭出错！");
                }
                throw th;
            }
        }
    }

    /**
     * Reads one save record by id (2, 3 or 4) in the layout saveGame writes: upgrade level bytes,
     * experience int, life int and stage byte. getNumRecords must reach the id; for example, id 3
     * needs at least three records. Errors are logged, and any field already read keeps its new
     * value.
     */
    private void loadSaveSlot(int slot) {
        if (slot == 2 || slot == 3 || slot == 4) {
            RecordStore store = null;
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            try {
                store = RecordStore.openRecordStore("TANK_GAME_SAVE24", false);
                if (store != null && store.getNumRecords() >= slot) {
                    bais = new ByteArrayInputStream(store.getRecord(slot));
                    dis = new DataInputStream(bais);
                    // Fills the upgrade level array from the record's first bytes. The array
                    // length decides how many bytes belong to it, so it must match the length
                    // saveGame wrote.
                    dis.read(this.player.upgradeLevels);
                    this.player.expCounter = dis.readInt();
                    this.player.lifeCounter = dis.readInt();
                    // saveGame stores stage + 1, so this loads the level after the one the save
                    // was made from.
                    this.stage = dis.readByte();
                    System.out.println("读取记录：");
                    for (int i = 0; i < this.player.upgradeLevels.length; i++) {
                        System.out.print(this.player.upgradeLevels[i] + " ");
                    }
                    System.out.println();
                    System.out.println(this.player.expCounter);
                    System.out.println(this.player.lifeCounter);
                }
            } catch (RecordStoreFullException e) {
                System.out.println("存储空间已满！");
            } catch (RecordStoreNotFoundException e5) {
                System.out.println("记录不存在！");
            } catch (RecordStoreException e9) {
                System.out.println("记录读取过程出错！");
            } catch (IOException e13) {
                System.out.println("数据流读取出错！");
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreNotOpenException e20) {
                        System.out.println("记录不存在！");
                    } catch (RecordStoreException e21) {
                        System.out.println("记录关闭失败！");
                    }
                }
                try {
                    if (dis != null) {
                        dis.close();
                    }
                    if (bais != null) {
                        bais.close();
                    }
                } catch (IOException e22) {
                    System.out.println("数据流关闭出错！");
                }
            }
        }
    }

    // 第1条记录保存三个存档位的使用情况，第2~4条记录为存档数据
    private void saveGame() {
        // Writes the player's upgrades, experience, lives and stage + 1 into a free slot, then
        // rewrites the flags in record 1. With fewer than four records it reuses a free save
        // record or appends a new one. With four it reuses a free one; if all three are used it
        // switches to state 29 and returns before saveChoice is set.
        RecordStore store = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            store = RecordStore.openRecordStore("TANK_GAME_SAVE24", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            int n = store.getNumRecords();
            // An empty store first gets record 1 with three false flags, so save data always
            // starts at record id 2.
            if (n == 0) {
                dos.writeBoolean(false);
                dos.writeBoolean(false);
                dos.writeBoolean(false);
                dos.flush();
                byte[] data2 = baos.toByteArray();
                store.addRecord(data2, 0, data2.length);
                System.out.println("新创建第一条记录！");
            }
            int numSaves = store.getNumRecords();
            System.out.println("当前记录条数：" + numSaves);
            // Each record gets a new stream; reusing the first one would put the flag bytes in
            // front of the save data.
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            if (numSaves < 4) {
                boolean writed = false;
                // Scans save records 2..numSaves for one whose flag is clear. With 3 records and
                // flags true, false, false, record 2 is skipped, record 3 is rewritten and flag 1
                // is set.
                for (int i = 2; i <= numSaves; i++) {
                    if (saveUsed[i - 2]) {
                        continue;
                    }
                    dos.write(this.player.upgradeLevels);
                    dos.writeInt(this.player.expCounter);
                    dos.writeInt(this.player.lifeCounter);
                    dos.writeByte((byte) (this.stage + 1));
                    dos.flush();
                    byte[] data4 = baos.toByteArray();
                    store.setRecord(i, data4, 0, data4.length);
                    writed = true;
                    saveUsed[i - 2] = true;
                    System.out.println("记录条数小于4，重新使用存档：" + (i - 2));
                    break;
                }
                // When no existing record is free, appending gives id numSaves + 1, whose flag
                // index is numSaves - 1. With only record 1 present, the save becomes record 2 and
                // flag 0.
                if (!writed) {
                    dos.write(this.player.upgradeLevels);
                    dos.writeInt(this.player.expCounter);
                    dos.writeInt(this.player.lifeCounter);
                    dos.writeByte((byte) (this.stage + 1));
                    dos.flush();
                    byte[] data5 = baos.toByteArray();
                    store.addRecord(data5, 0, data5.length);
                    saveUsed[(numSaves + 1) - 2] = true;
                    System.out.println("记录条数小于4，创建存档：" + ((numSaves + 1) - 2));
                }
            } else if (numSaves == 4) {
                // All three slots used: state 29 asks which one to overwrite. Its handler clears
                // that flag and calls saveGame again, which then writes into that slot because it
                // is the only free one.
                if (saveUsed[0] && saveUsed[1] && saveUsed[2]) {
                    System.out.println("存档空间已全部使用，请先删除存档！");
                    changeState((byte) 29);
                    return;
                }
                dos.write(this.player.upgradeLevels);
                dos.writeInt(this.player.expCounter);
                dos.writeInt(this.player.lifeCounter);
                dos.writeByte((byte) (this.stage + 1));
                dos.flush();
                byte[] data7 = baos.toByteArray();
                // Writes into the first free slot; the record id is the index + 2.
                for (int i2 = 0; i2 < 3; i2++) {
                    if (!saveUsed[i2]) {
                        store.setRecord(i2 + 2, data7, 0, data7.length);
                        saveUsed[i2] = true;
                        System.out.println("记录条数等于4，重新使用存档：" + i2);
                        break;
                    }
                }
            }
            // Record 1 is rewritten after every save so the flags match the save records.
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeBoolean(saveUsed[0]);
            dos.writeBoolean(saveUsed[1]);
            dos.writeBoolean(saveUsed[2]);
            System.out.println("存档使用情况：" + saveUsed[0] + " " + saveUsed[1] + " " + saveUsed[2]);
            dos.flush();
            byte[] data8 = baos.toByteArray();
            store.setRecord(1, data8, 0, data8.length);
            System.out.println("写入记录的数据：");
            for (int i3 = 0; i3 < this.player.upgradeLevels.length; i3++) {
                System.out.print(this.player.upgradeLevels[i3] + " ");
            }
            System.out.println();
            System.out.println(this.player.expCounter);
            System.out.println(this.player.lifeCounter);
            System.out.println(this.stage + 1);
        } catch (RecordStoreFullException e58) {
            System.out.println("存储空间已满！");
        } catch (RecordStoreNotFoundException e62) {
            System.out.println("记录不存在！");
        } catch (RecordStoreException e66) {
            System.out.println("记录读取过程出错！");
        } catch (IOException e70) {
            System.out.println("数据流写入出错！");
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e74) {
                    System.out.println("记录不存在！");
                } catch (RecordStoreException e75) {
                    System.out.println("记录关闭失败！");
                }
            }
            try {
                if (dos != null) {
                    dos.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e76) {
                System.out.println("数据流关闭出错！");
            }
        }
        // Marks the save question done, which lets tick in state 24 move on; the early return for
        // full slots skips this.
        this.saveChoice = 2;
        System.out.println("成功保存游戏！");
    }

    // 教学关的逻辑更新
    private void updateTutorial() {
        // Step 1 waits for the player to move off: after more than 40 ticks, or once y drops below
        // 360, it goes to step 2, stops the player and shows the task dialog. Step 2 goes to step
        // 3 once both the enemy and target counters are used up, and ends this tick at once.
        switch (this.tutorialStep) {
            case 1:
                this.tutorialTimer++;
                if (this.tutorialTimer > 40 || this.player.y < 360) {
                    this.tutorialStep = 2;
                    this.tutorialTimer = 0;
                    this.showDialog = true;
                    this.player.setAction(Warrior.ACT_STAND);
                }
                break;
            case 2:
                if (this.enemiesLeft <= 0 && this.targetsLeft <= 0) {
                    this.tutorialStep = 3;
                    this.showDialog = true;
                    return;
                }
                break;
            default:
                break;
        }
        // Respawn after a death: dialogTimer counts down to 0, then the player is reset at the
        // tutorial start point with the same camera offset as at load.
        if (this.player.isDead()) {
            if (!this.playerRespawned) {
                this.dialogTimer--;
                if (this.dialogTimer <= 0) {
                    this.dialogTimer = 0;
                    this.playerRespawned = true;
                }
            }
            if (this.playerRespawned) {
                this.player.reset();
                this.player.setPosition(143, 429);
                this.player.setDrawPosition(135, 230);
                this.camera.setOffset(this.player.x - this.player.drawX, this.player.y - this.player.drawY);
                this.player.setVisible(true);
                this.playerRespawned = false;
            }
        }
        // Drops, enemies, the player, buildings and player bullets are updated here; enemy bullets
        // are not updated in the tutorial.
        for (int i = 0; i < this.drops.size(); i++) {
            Effect ef = (Effect) this.drops.elementAt(i);
            if (ef != null) {
                ef.tick();
            }
        }
        for (int i2 = 0; i2 < this.enemyTanks.length; i2++) {
            if (this.enemyTanks[i2] != null) {
                this.enemyTanks[i2].tick();
            }
        }
        this.player.tick();
        for (int i3 = 0; i3 < this.buildings.length; i3++) {
            this.buildings[i3].update();
        }
        for (int i4 = 0; i4 < playerBullets.length; i4++) {
            playerBullets[i4].update();
        }
        // Enemies and buildings outside the camera clip are hidden or set inactive, which keeps
        // them out of the hit checks below.
        for (int i5 = 0; i5 < this.enemyTanks.length; i5++) {
            if (this.enemyTanks[i5] != null && !this.enemyTanks[i5].isDead()) {
                this.enemyTanks[i5].setVisible(!isOffscreen(this.enemyTanks[i5].x - this.camera.offsetX - (this.enemyTanks[i5].width / 2), this.enemyTanks[i5].y - this.camera.offsetY - this.enemyTanks[i5].height, this.enemyTanks[i5].width, this.enemyTanks[i5].height));
            }
        }
        for (int i6 = 0; i6 < this.buildings.length; i6++) {
            this.buildings[i6].setActive(!isOffscreen(this.buildings[i6].screenX, this.buildings[i6].screenY, this.buildings[i6].width, this.buildings[i6].height));
        }
        // Player shots can hurt enemies only in step 2. A kill gives the tank's score as
        // experience, doubled while doubleExpActive is set, may spawn a drop, and lowers
        // enemiesLeft.
        if (this.tutorialStep == 2) {
            for (int i7 = 0; i7 < playerBullets.length; i7++) {
                if (playerBullets[i7].active) {
                    for (int j = 0; j < this.enemyTanks.length; j++) {
                        if (this.enemyTanks[j] != null && playerBullets[i7].active && this.enemyTanks[j].visible && !this.enemyTanks[j].isDead()) {
                            boolean hit = GameUtils.intersects(playerBullets[i7].x, playerBullets[i7].y, playerBullets[i7].width, playerBullets[i7].height, this.enemyTanks[j].x - (this.enemyTanks[j].width / 2), this.enemyTanks[j].y - this.enemyTanks[j].height, this.enemyTanks[j].width, this.enemyTanks[j].height);
                            if (hit) {
                                spawnHitEffect(playerBullets[i7]);
                                this.enemyTanks[j].takeDamage(this.player.getDamage());
                                if (this.enemyTanks[j].isDead()) {
                                    if (this.player.doubleExpActive) {
                                        this.player.addExp(this.enemyTanks[j].score * 2);
                                    } else {
                                        this.player.addExp(this.enemyTanks[j].score);
                                    }
                                    if (this.enemyTanks[j].dropChance != 0) {
                                        spawnDrop(this.enemyTanks[j].dropKind, this.enemyTanks[j].dropChance, this.enemyTanks[j].x, this.enemyTanks[j].y - (this.enemyTanks[j].height / 2));
                                    }
                                    spawnExplosion(this.enemyTanks[j]);
                                    this.enemyTanks[j] = null;
                                    this.enemiesLeft = (byte) (this.enemiesLeft - 1);
                                }
                                playerBullets[i7].setActive(false);
                            }
                        }
                    }
                }
            }
        }
        // Which buildings take hits depends on the step: step 2 only ordinary buildings, step 3
        // also power buildings but not the base, step 4 all of them. Each building destroyed
        // lowers targetsLeft; the base moves the tutorial to step 5, and a power building opens
        // its gate and moves it to step 4.
        if (this.tutorialStep == 2 || this.tutorialStep == 3 || this.tutorialStep == 4) {
            for (int i8 = 0; i8 < this.buildings.length; i8++) {
                if (this.buildings[i8].active && this.buildings[i8].state != 4
                        && (this.tutorialStep == 3 || (!isGateBuilding(this.buildings[i8]) && !isEnemyBaseBuilding(this.buildings[i8])) || this.tutorialStep == 4)
                        && (this.tutorialStep == 4 || !isEnemyBaseBuilding(this.buildings[i8]))) {
                    for (int j2 = 0; j2 < playerBullets.length; j2++) {
                        if (playerBullets[j2].active && GameUtils.intersects(playerBullets[j2].x, playerBullets[j2].y, playerBullets[j2].width, playerBullets[j2].height, this.buildings[i8].x, this.buildings[i8].y, this.buildings[i8].width, this.buildings[i8].height)) {
                            spawnHitEffect(playerBullets[j2]);
                            // An invisible building still stops the bullet and shows the hit
                            // effect but takes no damage.
                            if (this.buildings[i8].visible) {
                                this.buildings[i8].takeDamage(this.player.getDamage());
                                if (this.buildings[i8].state == 4) {
                                    spawnSmoke(this.buildings[i8]);
                                    if (this.buildings[i8].dropChance != 0) {
                                        spawnDrop(this.buildings[i8].dropKind, this.buildings[i8].dropChance, this.buildings[i8].x + this.buildings[i8].hitBox[0] + (this.buildings[i8].hitBox[2] / 2), this.buildings[i8].y + this.buildings[i8].hitBox[1] + (this.buildings[i8].hitBox[3] / 2));
                                    }
                                    this.targetsLeft = (byte) (this.targetsLeft - 1);
                                    if (isEnemyBaseBuilding(this.buildings[i8])) {
                                        this.tutorialStep = 5;
                                        this.showDialog = true;
                                        return;
                                    }
                                    if (isGateBuilding(this.buildings[i8])) {
                                        cutPowerAt(this.buildings[i8]);
                                        this.tutorialStep = 4;
                                        this.showDialog = true;
                                    }
                                }
                            }
                            playerBullets[j2].setActive(false);
                        }
                    }
                }
            }
        }
        // Drops are picked up, then buildings block the player: visible active buildings block
        // until destroyed, while invisible active ones block whatever their state.
        pickUpDrops();
        if (this.player.visible) {
            for (int i9 = 0; i9 < this.buildings.length; i9++) {
                if (this.buildings[i9].active) {
                    if (this.buildings[i9].visible) {
                        if (this.buildings[i9].state != 4) {
                            resolveTankBuilding(this.player, this.buildings[i9]);
                        }
                    } else {
                        resolveTankBuilding(this.player, this.buildings[i9]);
                    }
                }
            }
        }
        // Both orders are resolved, so either the player or the enemy can be pushed out of the
        // other.
        if (this.player.visible) {
            for (int i10 = 0; i10 < this.enemyTanks.length; i10++) {
                if (this.enemyTanks[i10] != null && this.enemyTanks[i10].visible) {
                    resolveTankTank(this.player, this.enemyTanks[i10]);
                }
            }
            for (int i11 = 0; i11 < this.enemyTanks.length; i11++) {
                if (this.enemyTanks[i11] != null && this.enemyTanks[i11].visible) {
                    resolveTankTank(this.enemyTanks[i11], this.player);
                }
            }
        }
        // Only the player's draw-order flag is computed; paintTutorial draws every enemy before
        // all buildings.
        this.playerOverlap = false;
        for (int i12 = 0; i12 < this.buildings.length; i12++) {
            if (this.buildings[i12].active && this.buildings[i12].state != 4 && !this.playerOverlap && this.player.visible) {
                this.overlapFlag = overlaps(this.player.x - (this.player.width / 2), this.player.y - this.player.height, this.player.width, this.player.height, this.buildings[i12].x, this.buildings[i12].y, this.buildings[i12].width, this.buildings[i12].height);
                if (this.overlapFlag && this.player.y <= this.buildings[i12].y + this.buildings[i12].solidTop) {
                    this.playerOverlap = true;
                }
            }
        }
        updateAnimations();
        // Touching a live gate kills the player outright and starts the 20-tick respawn wait. The
        // box is the gate's frame size at the draw point moved 7 pixels down.
        if (this.player.visible) {
            for (int ti = 0; ti < this.towerCount; ti++) {
                if (!this.towerDead[ti]) {
                    this.overlapFlag = GameUtils.intersects(this.towerDrawX[ti], this.towerDrawY[ti] + 7, this.towerSprites[ti].frameWidth, this.towerSprites[ti].frameHeight, this.player.x - (this.player.width / 2), this.player.y - this.player.height, this.player.width, this.player.height);
                    if (this.overlapFlag) {
                        this.player.killOutright();
                        spawnExplosion(this.player);
                        this.dialogTimer = 20;
                        this.playerRespawned = false;
                    }
                }
            }
        }
        this.map.updateView();
    }

    /**
     * Advances one frame for the current state. The loading states call their loader once per
     * tick, so a load is spread over several frames and the bar is redrawn in between.
     */
    public final void tick() {
        switch (this.state) {
            case 20:
                updateTutorial();
                return;
            case 21:
                // loadProgress advances by a random 0 to 19 each tick but never past the loaded
                // loadStep, so the bar cannot run ahead of the actual loading.
                if (this.loadProgress <= 160) {
                    loadStage();
                    if (this.loadProgress <= this.loadStep) {
                        this.loadProgress += GameUtils.nextRandomAbs() % 20;
                        if (this.loadProgress > this.loadStep) {
                            this.loadProgress = this.loadStep;
                        }
                    }
                }
                if (this.loadProgress >= 160) {
                    changeState((byte) 22);
                }
                return;
            case 22:
                updateStage();
                return;
            case 24:
                // Waits for the save question to finish. Then continue reloads, moving on a level
                // only after a win, and menu leaves the session.
                if (this.saveChoice == 2) {
                    if (this.confirmed) {
                        if (this.subState == 2) {
                            this.stage = (byte) (this.stage + 1);
                        }
                        changeState((byte) 21);
                        return;
                    }
                    exitToMenu();
                }
                return;
            case 26:
                updateStage();
                updateDialog();
                return;
            case 27:
                return;
            case 28:
                // The same loading loop as state 21, for the tutorial, ending in tutorial play.
                if (this.loadProgress <= 160) {
                    loadTutorial();
                    if (this.loadProgress <= this.loadStep) {
                        this.loadProgress += GameUtils.nextRandomAbs() % 20;
                        if (this.loadProgress > this.loadStep) {
                            this.loadProgress = this.loadStep;
                        }
                    }
                }
                if (this.loadProgress >= 160) {
                    changeState((byte) 20);
                }
                return;
            // 40 ticks on the all-cleared message, then back to the menu.
            case 30:
                this.endCounter = (byte) (this.endCounter + 1);
                if (this.endCounter >= 40) {
                    exitToMenu();
                }
                return;
            // Revive check after a death, decided by SmsCanvas.checkSentCount. On success the
            // player is reset at the level's start point, the same points loadStage uses, while
            // enemies, buildings and timers stay as they were. On failure the game-over animation
            // plays in state 26.
            case 31:
                System.out.println("可突然可突然可突然");
                SmsCanvas.launch(GameMIDlet.instance, GameMIDlet.canvas, "YOUR_GAME_ID", "YOUR_CHANNEL_ID", "01", "000", "2");
                System.out.println("大的大的大的大的大的");
                boolean isPay = SmsCanvas.checkSentCount("01", "2");
                System.out.println("小小婆婆不小不");
                System.out.println("isPay:   " + isPay);
                if (isPay) {
                    System.out.println("大爷啊");
                    SmsCanvas.deleteRecord("01");
                }
                if (isPay) {
                    this.player.reset();
                    switch (this.stage) {
                        case 1:
                            this.player.setPosition(148, 381);
                            this.player.setDrawPosition(108, 217);
                            break;
                        case 2:
                            this.player.setPosition(256, 448);
                            this.player.setDrawPosition(96, 224);
                            break;
                        case 3:
                            this.player.setPosition(308, 506);
                            this.player.setDrawPosition(123, 194);
                            break;
                        case 4:
                            this.player.setPosition(148, 576);
                            this.player.setDrawPosition(124, 224);
                            break;
                        case 5:
                            this.player.setPosition(396, 758);
                            this.player.setDrawPosition(113, 242);
                            break;
                        case 6:
                            this.player.setPosition(560, 748);
                            this.player.setDrawPosition(120, 262);
                            break;
                        case 7:
                            this.player.setPosition(96, 96);
                            this.player.setDrawPosition(96, 96);
                            break;
                        case 8:
                            this.player.setPosition(800, 800);
                            this.player.setDrawPosition(96, 160);
                            break;
                        case 9:
                            this.player.setPosition(480, 784);
                            this.player.setDrawPosition(96, 162);
                            break;
                        default:
                            break;
                    }
                    this.camera.setOffset(this.player.x - this.player.drawX, this.player.y - this.player.drawY);
                    this.player.setVisible(true);
                    // subState 0 turns damage checks and player keys back on.
                    this.subState = 0;
                    // 直接切回游戏状态，不经过 changeState
                    this.state = 22;
                    return;
                }
                this.subState = 1;
                this.gameOverAnim.setVisible(true);
                changeState((byte) 26);
                return;
            default:
                return;
        }
    }

    // 正式关卡的逻辑更新
    private void updateStage() {
        // Nothing moves while paused.
        if (this.paused) {
            return;
        }
        // The death is noticed here; after 11 ticks of it the revive check takes over.
        if (this.subState == 0 && this.player.isDead()) {
            this.idleCounter++;
            if (this.idleCounter > 10) {
                this.idleCounter = 0;
                changeState((byte) 31);
            }
        }
        // Movement and state updates run before the collision checks, so hits are tested at this
        // tick's positions.
        for (int i = 0; i < this.drops.size(); i++) {
            Effect ef = (Effect) this.drops.elementAt(i);
            if (ef != null) {
                ef.tick();
            }
        }
        for (int i2 = 0; i2 < this.enemyTanks.length; i2++) {
            if (this.enemyTanks[i2] != null) {
                this.enemyTanks[i2].tick();
            }
        }
        this.player.tick();
        for (int i3 = 0; i3 < this.buildings.length; i3++) {
            this.buildings[i3].update();
        }
        for (int i4 = 0; i4 < playerBullets.length; i4++) {
            playerBullets[i4].update();
        }
        for (int i5 = 0; i5 < enemyBullets.length; i5++) {
            enemyBullets[i5].update();
        }
        // The same culling as in the tutorial: only enemies on screen are visible, and so can be
        // shot, or can push or be pushed by the player.
        for (int i6 = 0; i6 < this.enemyTanks.length; i6++) {
            if (this.enemyTanks[i6] != null && !this.enemyTanks[i6].isDead()) {
                this.enemyTanks[i6].setVisible(!isOffscreen(this.enemyTanks[i6].x - this.camera.offsetX - (this.enemyTanks[i6].width / 2), this.enemyTanks[i6].y - this.camera.offsetY - this.enemyTanks[i6].height, this.enemyTanks[i6].width, this.enemyTanks[i6].height));
            }
        }
        for (int i7 = 0; i7 < this.buildings.length; i7++) {
            this.buildings[i7].setActive(!isOffscreen(this.buildings[i7].screenX, this.buildings[i7].screenY, this.buildings[i7].width, this.buildings[i7].height));
        }
        // Player shots can only do damage, and enemy shots only hurt the player, while subState is
        // 0; during the result animation the world keeps moving but takes no damage.
        if (this.subState == 0) {
            for (int i8 = 0; i8 < this.buildings.length; i8++) {
                if (this.buildings[i8].active && this.buildings[i8].state != 4) {
                    for (int j = 0; j < playerBullets.length; j++) {
                        if (playerBullets[j].active) {
                            boolean hit = GameUtils.intersects(playerBullets[j].x, playerBullets[j].y, playerBullets[j].width, playerBullets[j].height, this.buildings[i8].x, this.buildings[i8].y, this.buildings[i8].width, this.buildings[i8].height);
                            if (hit) {
                                spawnHitEffect(playerBullets[j]);
                                // A destroyed building gives a collapse effect, a camera shake and
                                // maybe a drop. A factory is marked destroyed; the enemy base wins
                                // the level and ends this tick; a power building opens its gate.
                                if (this.buildings[i8].visible) {
                                    this.buildings[i8].takeDamage(this.player.getDamage());
                                    if (this.buildings[i8].state == 4) {
                                        spawnSmoke(this.buildings[i8]);
                                        this.camera.startShake(6, 2, 2);
                                        if (this.buildings[i8].dropChance != 0) {
                                            spawnDrop(this.buildings[i8].dropKind, this.buildings[i8].dropChance, this.buildings[i8].x + this.buildings[i8].hitBox[0] + (this.buildings[i8].hitBox[2] / 2), this.buildings[i8].y + this.buildings[i8].hitBox[1] + (this.buildings[i8].hitBox[3] / 2));
                                        }
                                        if (isFactoryBuilding(this.buildings[i8])) {
                                            destroyFactoryAt(this.buildings[i8]);
                                            if (isEnemyBaseBuilding(this.buildings[i8])) {
                                                winStage();
                                                this.player.setAction(Warrior.ACT_STAND);
                                                return;
                                            }
                                        } else if (isGateBuilding(this.buildings[i8])) {
                                            cutPowerAt(this.buildings[i8]);
                                        }
                                    }
                                }
                                playerBullets[j].setActive(false);
                            }
                        }
                    }
                }
            }
            // A kill here also frees the tank's slot and gives its factory back one alive count
            // and a respawn wait, indexed by the tank's factoryIndex.
            for (int i9 = 0; i9 < playerBullets.length; i9++) {
                if (playerBullets[i9].active) {
                    for (int j2 = 0; j2 < this.enemyTanks.length; j2++) {
                        if (this.enemyTanks[j2] != null && playerBullets[i9].active && this.enemyTanks[j2].visible && !this.enemyTanks[j2].isDead()) {
                            boolean hit2 = GameUtils.intersects(playerBullets[i9].x, playerBullets[i9].y, playerBullets[i9].width, playerBullets[i9].height, this.enemyTanks[j2].x - (this.enemyTanks[j2].width / 2), this.enemyTanks[j2].y - this.enemyTanks[j2].height, this.enemyTanks[j2].width, this.enemyTanks[j2].height);
                            if (hit2) {
                                spawnHitEffect(playerBullets[i9]);
                                this.enemyTanks[j2].takeDamage(this.player.getDamage());
                                if (this.enemyTanks[j2].isDead()) {
                                    if (this.player.doubleExpActive) {
                                        this.player.addExp(this.enemyTanks[j2].score * 2);
                                    } else {
                                        this.player.addExp(this.enemyTanks[j2].score);
                                    }
                                    if (this.enemyTanks[j2].dropChance != 0) {
                                        spawnDrop(this.enemyTanks[j2].dropKind, this.enemyTanks[j2].dropChance, this.enemyTanks[j2].x, this.enemyTanks[j2].y - (this.enemyTanks[j2].height / 2));
                                    }
                                    spawnExplosion(this.enemyTanks[j2]);
                                    this.tankCount[this.enemyTanks[j2].factoryIndex]--;
                                    this.respawning[this.enemyTanks[j2].factoryIndex] = true;
                                    this.enemyTanks[j2] = null;
                                }
                                playerBullets[i9].setActive(false);
                            }
                        }
                    }
                }
            }
            // Live gates absorb player shots without taking damage.
            updateGateHits();
            // A player shot and an enemy shot that meet cancel each other.
            for (int i10 = 0; i10 < playerBullets.length; i10++) {
                if (playerBullets[i10].active) {
                    for (int j3 = 0; j3 < enemyBullets.length; j3++) {
                        if (enemyBullets[j3].active) {
                            boolean hit3 = GameUtils.intersects(playerBullets[i10].x, playerBullets[i10].y, playerBullets[i10].width, playerBullets[i10].height, enemyBullets[j3].x, enemyBullets[j3].y, enemyBullets[j3].width, enemyBullets[j3].height);
                            if (hit3) {
                                playerBullets[i10].setActive(false);
                                enemyBullets[j3].setActive(false);
                            }
                        }
                    }
                }
            }
            if (this.player.visible) {
                for (int i11 = 0; i11 < enemyBullets.length; i11++) {
                    if (enemyBullets[i11].active) {
                        boolean hit4 = GameUtils.intersects(enemyBullets[i11].x, enemyBullets[i11].y, enemyBullets[i11].width, enemyBullets[i11].height, this.player.x - (this.player.width / 2), this.player.y - this.player.height, this.player.width, this.player.height);
                        if (hit4) {
                            // A hit on a dead player, or one for whom isWudi is true, still
                            // removes the bullet but does no damage.
                            if (!this.player.isDead() && !this.player.isWudi()) {
                                this.player.takeDamage(enemyBullets[i11].owner.getDamage());
                                if (this.player.isDead()) {
                                    spawnExplosion(this.player);
                                }
                            }
                            enemyBullets[i11].setActive(false);
                            spawnHitEffect(enemyBullets[i11]);
                        }
                    }
                }
            }
        }
        // Enemy shots stop on intact active buildings without damaging them; this runs in every
        // subState.
        for (int i12 = 0; i12 < enemyBullets.length; i12++) {
            if (enemyBullets[i12].active) {
                for (int j4 = 0; j4 < this.buildings.length; j4++) {
                    if (this.buildings[j4].active && this.buildings[j4].state != 4) {
                        boolean hit5 = GameUtils.intersects(enemyBullets[i12].x, enemyBullets[i12].y, enemyBullets[i12].width, enemyBullets[i12].height, this.buildings[j4].x, this.buildings[j4].y, this.buildings[j4].width, this.buildings[j4].height);
                        if (hit5) {
                            enemyBullets[i12].setActive(false);
                            spawnBulletSmoke(enemyBullets[i12]);
                        }
                    }
                }
            }
        }
        // Shots flagged hitsTile end here with a smoke puff.
        for (int i13 = 0; i13 < playerBullets.length; i13++) {
            if (playerBullets[i13].active && playerBullets[i13].hitsTile) {
                spawnBulletSmoke(playerBullets[i13]);
                playerBullets[i13].setActive(false);
            }
        }
        for (int i14 = 0; i14 < enemyBullets.length; i14++) {
            if (enemyBullets[i14].active && enemyBullets[i14].hitsTile) {
                spawnBulletSmoke(enemyBullets[i14]);
                enemyBullets[i14].setActive(false);
            }
        }
        pickUpDrops();
        if (this.player.visible) {
            for (int i15 = 0; i15 < this.buildings.length; i15++) {
                if (this.buildings[i15].state != 4 && this.buildings[i15].active) {
                    resolveTankBuilding(this.player, this.buildings[i15]);
                }
            }
        }
        // Enemies are blocked by every intact building, active or not, so tanks off screen are
        // still kept out of buildings.
        for (int i16 = 0; i16 < this.enemyTanks.length; i16++) {
            if (this.enemyTanks[i16] != null) {
                for (int j5 = 0; j5 < this.buildings.length; j5++) {
                    if (this.buildings[j5].state != 4) {
                        resolveTankBuilding(this.enemyTanks[i16], this.buildings[j5]);
                    }
                }
            }
        }
        // Draw order: a tank touching a building whose bottom y is at or above the building's
        // solidTop line counts as behind it. With building y 100 and solidTop 20, a touching tank
        // at y 115 is behind and one at y 125 is in front.
        this.playerOverlap = false;
        for (int i17 = 0; i17 < this.enemyTanks.length; i17++) {
            this.enemyOverlap[i17] = false;
        }
        for (int i18 = 0; i18 < this.buildings.length; i18++) {
            if (this.buildings[i18].state != 4) {
                if (!this.playerOverlap && this.player.visible) {
                    this.overlapFlag = overlaps(this.player.x - (this.player.width / 2), this.player.y - this.player.height, this.player.width, this.player.height, this.buildings[i18].x, this.buildings[i18].y, this.buildings[i18].width, this.buildings[i18].height);
                    if (this.overlapFlag && this.player.y <= this.buildings[i18].y + this.buildings[i18].solidTop) {
                        this.playerOverlap = true;
                    }
                }
                for (int j6 = 0; j6 < this.enemyTanks.length; j6++) {
                    if (this.enemyTanks[j6] != null && !this.enemyOverlap[j6]) {
                        this.overlapFlag = overlaps(this.enemyTanks[j6].x - (this.enemyTanks[j6].width / 2), this.enemyTanks[j6].y - this.enemyTanks[j6].height, this.enemyTanks[j6].width, this.enemyTanks[j6].height, this.buildings[i18].x, this.buildings[i18].y, this.buildings[i18].width, this.buildings[i18].height);
                        if (this.overlapFlag && this.enemyTanks[j6].y <= this.buildings[i18].y + this.buildings[i18].solidTop) {
                            this.enemyOverlap[j6] = true;
                        }
                    }
                }
            }
        }
        // Gate contact is checked after buildings have pushed the player back.
        updateGates();
        // Every ordered pair of enemies is resolved, so each tank of a touching pair can be pushed
        // back.
        for (int i19 = 0; i19 < this.enemyTanks.length; i19++) {
            if (this.enemyTanks[i19] != null) {
                for (int j7 = 0; j7 < this.enemyTanks.length; j7++) {
                    if (i19 != j7 && this.enemyTanks[j7] != null) {
                        resolveTankTank(this.enemyTanks[i19], this.enemyTanks[j7]);
                    }
                }
            }
        }
        // The player pushes and is pushed only by visible enemies, and only while alive.
        if (!this.player.isDead()) {
            for (int i20 = 0; i20 < this.enemyTanks.length; i20++) {
                if (this.enemyTanks[i20] != null && this.enemyTanks[i20].visible) {
                    resolveTankTank(this.player, this.enemyTanks[i20]);
                }
            }
            for (int i21 = 0; i21 < this.enemyTanks.length; i21++) {
                if (this.enemyTanks[i21] != null && this.enemyTanks[i21].visible) {
                    resolveTankTank(this.enemyTanks[i21], this.player);
                }
            }
        }
        updateAnimations();
        // Factories spawn only while the player is alive, so none appear while the revive wait
        // runs.
        if (!this.player.isDead()) {
            spawnAllFactories();
        }
        // Runs after spawning, so a factory whose wait ends this tick can spawn on the next one at
        // the earliest.
        for (int i22 = 0; i22 < this.factoryCount; i22++) {
            if (!this.factoryDestroyed[i22] && this.respawning[i22]) {
                if (this.respawnTimer[i22] > 0) {
                    this.respawnTimer[i22] = this.respawnTimer[i22] - 1;
                } else {
                    this.respawning[i22] = false;
                }
            }
        }
        this.map.updateView();
    }

    // 玩家碰到未关闭的电磁门时受伤
    private void updateGates() {
        // Wide gates (kinds 0 and 2) use a box moved 7 pixels down from the draw point and tall
        // gates (kinds 1 and 3) one moved 7 pixels right, both sized to the sprite's frame. Any
        // overlap kills the player at once.
        if (this.player.visible) {
            for (int gi = 0; gi < this.towerCount; gi++) {
                if (!this.towerDead[gi]) {
                    switch (this.towerKinds[gi]) {
                        case 0:
                        case 2:
                            this.overlapFlag = GameUtils.intersects(this.towerDrawX[gi], this.towerDrawY[gi] + 7, this.towerSprites[gi].frameWidth, this.towerSprites[gi].frameHeight, this.player.x - (this.player.width / 2), this.player.y - this.player.height, this.player.width, this.player.height);
                            break;
                        case 1:
                        case 3:
                            this.overlapFlag = GameUtils.intersects(this.towerDrawX[gi] + 7, this.towerDrawY[gi], this.towerSprites[gi].frameWidth, this.towerSprites[gi].frameHeight, this.player.x - (this.player.width / 2), this.player.y - this.player.height, this.player.width, this.player.height);
                            break;
                        default:
                            break;
                    }
                    if (this.overlapFlag) {
                        this.player.killOutright();
                        spawnExplosion(this.player);
                    }
                }
            }
        }
    }

    /**
     * Rolls for a drop of the given kind at world point (x, y); an invalid kind never drops. A new
     * drop is placed on the map, started and added to drops, where it is updated, drawn and can be
     * picked up until removed.
     */
    private void spawnDrop(byte kind, int chance, int x, int y) {
        // The roll is 0 to 99 and a drop happens when it is at most chance, so a chance of 0 still
        // drops 1 time in 100 and 99 or more always drops; callers skip zero chances.
        if (Effect.isValidKind(kind) && GameUtils.nextRandomAbs() % 100 <= chance) {
            Effect ef = new Effect(kind);
            ef.place(this.map, x, y);
            ef.start();
            this.drops.addElement(ef);
        }
    }

    /**
     * Runs the result animation in state 26 for 40 ticks. A loss then goes to the menu; a win goes
     * to the skill screen, or to the all-cleared screen after level 9.
     */
    private void updateDialog() {
        if (this.subState == 1) {
            this.gameOverAnim.update(this.gameOverFrames);
            this.animTimer++;
            if (this.animTimer >= 40) {
                exitToMenu();
            }
        } else if (this.subState == 2) {
            this.playerWinAnim.update(this.playerWinFrames);
            this.animTimer++;
            if (this.animTimer >= 40) {
                if (this.stage < 9) {
                    changeState((byte) 24);
                } else {
                    changeState((byte) 30);
                }
            }
        }
    }

    /**
     * Advances each visible effect sprite with its own frame sheet, and every live gate with the
     * sheet for its orientation; hidden sprites are skipped.
     */
    private void updateAnimations() {
        for (int i = 0; i < this.hitAnimsA.length; i++) {
            if (this.hitAnimsA[i].visible) {
                this.hitAnimsA[i].update(this.bulletEffect1);
            }
        }
        for (int i2 = 0; i2 < this.hitAnimsB.length; i2++) {
            if (this.hitAnimsB[i2].visible) {
                this.hitAnimsB[i2].update(this.bulletEffect2);
            }
        }
        for (int i3 = 0; i3 < this.hitAnimsB.length; i3++) {
            if (this.hitAnimsC[i3].visible) {
                this.hitAnimsC[i3].update(this.bulletEffect3);
            }
        }
        for (int i4 = 0; i4 < this.hitAnimsC.length; i4++) {
            if (this.hitAnimsD[i4].visible) {
                this.hitAnimsD[i4].update(this.bulletEffect4);
            }
        }
        for (int i5 = 0; i5 < this.smokeAnims.length; i5++) {
            if (this.smokeAnims[i5].visible) {
                this.smokeAnims[i5].update(this.bulletEffect5);
            }
        }
        for (int i6 = 0; i6 < this.deathAnims.length; i6++) {
            if (this.deathAnims[i6].visible) {
                this.deathAnims[i6].update(this.tankDeadFrames);
            }
        }
        for (int i7 = 0; i7 < this.ruinAnims.length; i7++) {
            if (this.ruinAnims[i7].visible) {
                this.ruinAnims[i7].update(this.ruinFrames);
            }
        }
        for (int ti = 0; ti < this.towerCount; ti++) {
            if (!this.towerDead[ti]) {
                switch (this.towerKinds[ti]) {
                    case 0:
                        this.towerSprites[ti].update(this.elecDoor1Frames);
                        break;
                    case 1:
                        this.towerSprites[ti].update(this.elecDoor2Frames);
                        break;
                    case 2:
                        this.towerSprites[ti].update(this.elecDoor3Frames);
                        break;
                    case 3:
                        this.towerSprites[ti].update(this.elecDoor4Frames);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the current state. State 26 draws the level with the result animation on top; states
     * without a case, 31 included, draw nothing.
     */
    protected final void paint(Graphics g) {
        switch (this.state) {
            case 20:
                paintTutorial(g);
                return;
            case 21:
            case 28:
                paintLoading(g);
                return;
            case 22:
                paintStage(g);
                return;
            case 23:
                paintMiniMenu(g);
                return;
            case 24:
                paintSkillStudy(g);
                return;
            case 26:
                paintStage(g);
                paintResult(g);
                return;
            case 27:
                paintMiniMap(g);
                return;
            case 29:
                paintSaveDialog(g);
                return;
            case 30:
                GameUtils.drawStringCentered(g, "你已通过了全部关卡！", 110, 16711680);
                return;
            default:
                return;
        }
    }

    /**
     * Layers like paintStage, except that every enemy is drawn first. In step 2, with no dialog
     * showing, enemies get a blinking frame every fourth frame, and buildings of kind 42, 31 or 21
     * blink in steps 2, 3 and 4. The dialog for the current step is drawn last.
     */
    private void paintTutorial(Graphics g) {
        this.camera.applyClip(g);
        this.map.drawMap(g);
        for (int i = 0; i < this.enemyTanks.length; i++) {
            if (this.enemyTanks[i] != null && this.enemyTanks[i].visible) {
                this.enemyTanks[i].render(g);
                if (this.tutorialStep == 2 && !this.showDialog && GameCanvas.frameCount % 4 == 0) {
                    g.setColor(16711680);
                    g.drawRect((this.enemyTanks[i].x - (this.enemyTanks[i].width / 2)) - this.camera.offsetX, (this.enemyTanks[i].y - this.enemyTanks[i].height) - this.camera.offsetY, this.enemyTanks[i].width, this.enemyTanks[i].height);
                }
            }
        }
        for (int i2 = 0; i2 < this.buildings.length; i2++) {
            if (this.buildings[i2].state == 4) {
                this.buildings[i2].draw(g);
            }
        }
        paintGates(g);
        if (this.playerOverlap) {
            this.player.paint(g);
        }
        for (int i3 = 0; i3 < this.buildings.length; i3++) {
            if (this.buildings[i3].state != 4) {
                this.buildings[i3].draw(g);
                // 教学中闪烁提示当前需要攻击的目标
                if (this.buildings[i3].state != 4 && ((this.tutorialStep == 2 && this.buildings[i3].kind == 42 && !this.showDialog && GameCanvas.frameCount % 4 == 0) || ((this.tutorialStep == 3 && this.buildings[i3].kind == 31 && !this.showDialog && GameCanvas.frameCount % 4 == 0) || (this.tutorialStep == 4 && this.buildings[i3].kind == 21 && !this.showDialog && GameCanvas.frameCount % 4 == 0)))) {
                    g.setColor(16711680);
                    g.drawRect(this.buildings[i3].x - this.camera.offsetX, this.buildings[i3].y - this.camera.offsetY, this.buildings[i3].width, this.buildings[i3].height);
                }
            }
        }
        paintDrops(g);
        if (!this.playerOverlap) {
            this.player.paint(g);
        }
        for (int i4 = 0; i4 < enemyBullets.length; i4++) {
            enemyBullets[i4].draw(g);
        }
        for (int i5 = 0; i5 < playerBullets.length; i5++) {
            playerBullets[i5].draw(g);
        }
        paintEffects(g);
        if (!this.player.isDead()) {
            this.player.renderEffects(g);
        }
        paintHud(g);
        // The dialog is centred from the image width; in step 5 the two choices sit at the left
        // edge and at the right end of a 216-pixel text area.
        if (this.showDialog) {
            int dx = (240 - this.dialogImage.getWidth()) / 2;
            switch (this.tutorialStep) {
                case 0:
                    g.drawImage(this.dialogImage, dx, 100, 0);
                    g.setColor(16750848);
                    g.drawString("操作指令提示：", dx + 12, 105, 0);
                    g.drawString("移动按键：", dx + 12, 125, 0);
                    g.drawString("2：上，8：下，4：左，6：右.", dx + 12, 145, 0);
                    g.drawString("攻击按键：5和中键", dx + 12, 165, 0);
                    g.setColor(65280);
                    g.drawString("继续", dx + 5, 185, 0);
                    return;
                case 2:
                    g.drawImage(this.dialogImage, dx, 100, 0);
                    g.setColor(16750848);
                    g.drawString("教学任务：", dx + 12, 105, 0);
                    g.drawString("消灭敌人目标，可能掉落道具.", dx + 12, 125, 0);
                    g.drawString("消灭所有闪烁目标！", dx + 12, 145, 0);
                    g.drawString("注意开炮时有弹药限制！", dx + 12, 165, 0);
                    g.setColor(65280);
                    g.drawString("继续", dx + 5, 185, 0);
                    return;
                case 3:
                    g.drawImage(this.dialogImage, dx, 100, 0);
                    g.setColor(16750848);
                    g.drawString("通过电磁门：", dx + 12, 105, 0);
                    g.drawString("要通过电磁门，", dx + 12, 125, 0);
                    g.drawString("先摧毁对其供电的电厂！", dx + 12, 145, 0);
                    g.drawString("电磁门危险！", dx + 12, 165, 0);
                    g.setColor(65280);
                    g.drawString("继续", dx + 5, 185, 0);
                    return;
                case 4:
                    g.drawImage(this.dialogImage, dx, 100, 0);
                    g.setColor(16750848);
                    g.drawString("胜利体验：", dx + 12, 105, 0);
                    g.drawString("电门已打开！", dx + 12, 125, 0);
                    g.drawString("消灭敌人基地即可通过关卡！", dx + 12, 145, 0);
                    g.setColor(65280);
                    g.drawString("继续", dx + 5, 185, 0);
                    return;
                case 5:
                    g.drawImage(this.dialogImage, dx, 100, 0);
                    g.setColor(16750848);
                    g.drawString("教学结束！", dx + 12, 105, 0);
                    g.drawString("更多的道具，精彩的特效！", dx + 12, 125, 0);
                    g.drawString("游戏中需要智慧和技巧！", dx + 12, 145, 0);
                    g.drawString("赶快开始游戏吧！", dx + 12, 165, 0);
                    g.setColor(65280);
                    g.drawString("开始游戏", dx + 5, 185, 0);
                    g.drawString("返回菜单", (dx + 216) - (GameCanvas.charWidth * 4), 185, 0);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Draws back to front: map, ruins, gates, tanks and player flagged as behind a building,
     * intact buildings, drops, the other tanks and player, bullets, effects and the HUD. The
     * layering depends on the overlap flags computed in updateStage.
     */
    private void paintStage(Graphics g) {
        // The camera clip keeps map and sprite drawing inside the play area above the HUD.
        this.camera.applyClip(g);
        this.map.drawMap(g);
        for (int i = 0; i < this.buildings.length; i++) {
            if (this.buildings[i].state == 4) {
                this.buildings[i].draw(g);
            }
        }
        paintGates(g);
        for (int i2 = 0; i2 < this.enemyTanks.length; i2++) {
            if (this.enemyTanks[i2] != null && this.enemyOverlap[i2]) {
                this.enemyTanks[i2].render(g);
            }
        }
        if (this.playerOverlap) {
            this.player.paint(g);
        }
        for (int i3 = 0; i3 < this.buildings.length; i3++) {
            if (this.buildings[i3].state != 4) {
                this.buildings[i3].draw(g);
            }
        }
        paintDrops(g);
        for (int i4 = 0; i4 < this.enemyTanks.length; i4++) {
            if (this.enemyTanks[i4] != null && !this.enemyOverlap[i4]) {
                this.enemyTanks[i4].render(g);
            }
        }
        if (!this.playerOverlap) {
            this.player.paint(g);
        }
        for (int i5 = 0; i5 < enemyBullets.length; i5++) {
            enemyBullets[i5].draw(g);
        }
        for (int i6 = 0; i6 < playerBullets.length; i6++) {
            playerBullets[i6].draw(g);
        }
        paintEffects(g);
        if (!this.player.isDead()) {
            this.player.renderEffects(g);
        }
        paintHud(g);
    }

    /**
     * Draws the full background and title until backgroundDrawn is set, which happens only for
     * levels, so the tutorial redraws it every frame. Then the bar is drawn through a clip
     * loadProgress pixels wide. The percentage is loadProgress * 100 / 160; 120 gives 75.
     */
    private void paintLoading(Graphics g) {
        int percent;
        if (!this.backgroundDrawn) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(this.loadingBg, 0, 0, 0);
            g.setClip(100, 120, 60, 20);
            if (this.stage == 0) {
                g.setColor(16750848);
                g.drawString("教学关", 100, 120, 0);
            } else {
                g.setColor(16750848);
                g.drawString("第" + this.stage + "关", 100, 120, 0);
                this.backgroundDrawn = true;
            }
        }
        // Repaints only the bar strip from the background, which erases the previous bar end and
        // percentage.
        if (this.backgroundDrawn) {
            g.setClip(40, 157, 160, 21);
            g.drawImage(this.loadingBg, 0, 0, 0);
        }
        // The clip width equals loadProgress, so the 160-px bar shows the loading progress; for
        // example loadProgress 80 shows half the bar and 50%.
        g.setClip(40, 157, this.loadProgress, 21);
        g.drawImage(this.loadingBar, 40, 157, 0);
        g.setClip(40, 157, 160, 21);
        g.setColor(255);
        if (this.loadProgress < 160) {
            percent = (this.loadProgress * 100) / 160;
        } else {
            percent = 100;
        }
        g.drawString(String.valueOf(percent), 110, 162, 0);
        g.drawString("%", 130, 162, 0);
    }

    /**
     * Fills the screen, draws a framed panel with three slot bars 30 pixels apart from y 122,
     * highlights the bar at saveCursor and labels the two soft keys.
     */
    private void paintSaveDialog(Graphics g) {
        GameUtils.fillScreen(g, 11592447);
        g.setClip(40, 66, 161, 171);
        g.setColor(0);
        g.fillRoundRect(40, 66, 160, 170, 5, 5);
        g.setColor(16776960);
        g.drawRoundRect(40, 66, 160, 170, 5, 5);
        GameUtils.drawStringCentered(g, "存档空间已全部使用!", 80, 16750848);
        GameUtils.drawStringCentered(g, "请选择要覆盖的存档!", 100, 16750848);
        // Bars and labels are centred by taking their width from 240 and halving the rest.
        int sx = (240 - this.saveBarImages[0].getWidth()) / 2;
        g.drawImage(this.saveBarImages[0], sx, 122, 0);
        g.drawImage(this.saveBarImages[0], sx, 152, 0);
        g.drawImage(this.saveBarImages[0], sx, 182, 0);
        g.drawImage(this.saveBarImages[1], sx, 122 + (this.saveCursor * 30), 0);
        int sx2 = (240 - this.menuTipImages[5].getWidth()) / 2;
        g.drawImage(this.menuTipImages[3], sx2, 130, 0);
        g.drawImage(this.menuTipImages[4], sx2, 160, 0);
        g.drawImage(this.menuTipImages[5], sx2, 190, 0);
        int menuY = 236 - GameCanvas.fontHeight;
        g.setColor(16750848);
        g.drawString("覆盖存档", 45, menuY, 0);
        g.setColor(16750848);
        g.drawString("跳过", 200 - (GameCanvas.charWidth * 2), menuY, 0);
    }

    /**
     * Draws every drop still in the list, in the order they were added.
     */
    private void paintDrops(Graphics g) {
        for (int i = 0; i < this.drops.size(); i++) {
            Effect ef = (Effect) this.drops.elementAt(i);
            if (ef != null) {
                ef.draw(g);
            }
        }
    }

    /**
     * Draws each live gate with the frames for its orientation; a dead gate is not drawn.
     */
    private void paintGates(Graphics g) {
        for (int i = 0; i < this.towerCount; i++) {
            if (!this.towerDead[i]) {
                switch (this.towerKinds[i]) {
                    case 0:
                        this.towerSprites[i].drawOn(g, this.elecDoor1Frames, false, this.map);
                        break;
                    case 1:
                        this.towerSprites[i].drawOn(g, this.elecDoor2Frames, false, this.map);
                        break;
                    case 2:
                        this.towerSprites[i].drawOn(g, this.elecDoor3Frames, false, this.map);
                        break;
                    case 3:
                        this.towerSprites[i].drawOn(g, this.elecDoor4Frames, false, this.map);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws every visible effect with its own sheet in a fixed order, so collapse effects end up
     * above explosions and hit effects.
     */
    private void paintEffects(Graphics g) {
        for (int i = 0; i < this.hitAnimsA.length; i++) {
            if (this.hitAnimsA[i].visible) {
                this.hitAnimsA[i].drawOn(g, this.bulletEffect1, false, this.map);
            }
        }
        for (int i2 = 0; i2 < this.hitAnimsB.length; i2++) {
            if (this.hitAnimsB[i2].visible) {
                this.hitAnimsB[i2].drawOn(g, this.bulletEffect2, false, this.map);
            }
        }
        for (int i3 = 0; i3 < this.hitAnimsC.length; i3++) {
            if (this.hitAnimsC[i3].visible) {
                this.hitAnimsC[i3].drawOn(g, this.bulletEffect3, false, this.map);
            }
        }
        for (int i4 = 0; i4 < this.hitAnimsD.length; i4++) {
            if (this.hitAnimsD[i4].visible) {
                this.hitAnimsD[i4].drawOn(g, this.bulletEffect4, false, this.map);
            }
        }
        for (int i5 = 0; i5 < this.smokeAnims.length; i5++) {
            if (this.smokeAnims[i5].visible) {
                this.smokeAnims[i5].drawOn(g, this.bulletEffect5, false, this.map);
            }
        }
        for (int i6 = 0; i6 < this.deathAnims.length; i6++) {
            if (this.deathAnims[i6].visible) {
                this.deathAnims[i6].drawOn(g, this.tankDeadFrames, false, this.map);
            }
        }
        for (int i7 = 0; i7 < this.ruinAnims.length; i7++) {
            if (this.ruinAnims[i7].visible) {
                this.ruinAnims[i7].drawOn(g, this.ruinFrames, false, this.map);
            }
        }
    }

    /**
     * Draws the HUD below y 281: ammo pips, cannon icon or reload tip, HP bar and life count.
     */
    private void paintHud(Graphics g) {
        // The clip goes back to the whole 240 by 320 screen before drawing below the play area.
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.gameUiImage, 0, 281, 0);
        if (this.player != null && this.player.visible) {
            // One pip per burst left, 4 pixels apart from x 143; the loop stops after index 21, so
            // at most 22 pips show.
            for (int j = 0; j < this.player.cannon.burstsLeft; j++) {
                g.drawImage(this.bulletNumTip, 143 + (j * 4), 288, 0);
                if (j > 20) {
                    break;
                }
            }
            // While the cannon is waiting the reload tip blinks, while it is cooling the cannon
            // icon blinks, and otherwise the icon stays on. Blinking parts show only on frames
            // where frameCount is a multiple of 4.
            if (this.player.cannon.waiting) {
                if (GameCanvas.frameCount % 4 == 0) {
                    g.drawImage(this.resetBulletTip, 102, 295, 0);
                }
            } else if (this.player.cannon.cooling) {
                if (GameCanvas.frameCount % 4 == 0) {
                    switch (this.player.cannonKind) {
                        case 1:
                            g.drawImage(this.cannonTipImages[0], 104, 285, 0);
                            break;
                        case 2:
                            g.drawImage(this.cannonTipImages[1], 104, 285, 0);
                            break;
                        case 3:
                            g.drawImage(this.cannonTipImages[2], 104, 285, 0);
                            break;
                        case 4:
                            g.drawImage(this.cannonTipImages[3], 104, 285, 0);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                switch (this.player.cannonKind) {
                    case 1:
                        g.drawImage(this.cannonTipImages[0], 104, 285, 0);
                        break;
                    case 2:
                        g.drawImage(this.cannonTipImages[1], 104, 285, 0);
                        break;
                    case 3:
                        g.drawImage(this.cannonTipImages[2], 104, 285, 0);
                        break;
                    case 4:
                        g.drawImage(this.cannonTipImages[3], 104, 285, 0);
                        break;
                    default:
                        break;
                }
            }
        }
        // The HP bar background is drawn whole, then the full bar through a clip hp * 73 / maxHp
        // wide; 30 of 80 HP gives 27 pixels.
        g.setClip(31, 285, 73, 16);
        g.drawImage(this.hpTipImages[1], 31, 285, 0);
        g.setClip(31, 285, (this.player.hp * 73) / this.player.maxHp, 16);
        g.drawImage(this.hpTipImages[0], 31, 285, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(65280);
        GameUtils.drawNumber(g, this.numberImages, this.player.lifeCounter, 40, 305);
    }

    /**
     * Draws the result animation for subState 1 or 2 centred on (120, 140).
     */
    private void paintResult(Graphics g) {
        if (this.subState == 1) {
            this.gameOverAnim.drawAt(g, this.gameOverFrames, 120, 140, false);
        } else if (this.subState == 2) {
            this.playerWinAnim.drawAt(g, this.playerWinFrames, 120, 140, false);
        }
    }

    /**
     * Draws the level, shades a panel with 16-pixel tiles, draws the unselected entries, and last
     * the bar and label of the selected one, with rows 20 pixels apart from y 100.
     */
    private void paintMiniMenu(Graphics g) {
        paintStage(g);
        g.setClip(72, 86, 97, 106);
        // Six columns and four rows of 16-pixel tiles cover the 96 by 64 panel.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 4; j++) {
                g.drawImage(this.translucentBg, 72 + (i * 16), 86 + (j * 16), 0);
            }
        }
        g.setColor(16776960);
        g.drawRoundRect(72, 86, 96, 64, 5, 5);
        for (int i2 = 0; i2 < 2; i2++) {
            if (i2 != this.miniMenuIndex) {
                if (i2 == 2) {
                    g.setClip(84, 136, 72, 23);
                } else {
                    int selY = 100 + (i2 * 20);
                    g.setClip(84, selY - 4, 72, 23);
                    g.drawImage(this.miniMenuFrames[i2], 89, selY, 0);
                }
            }
        }
        if (this.miniMenuIndex == 2) {
            g.setClip(84, 136, 72, 23);
            g.drawImage(this.miniMenuBar, 84, 136, 0);
            return;
        }
        int selY2 = 100 + (this.miniMenuIndex * 20);
        g.setClip(84, selY2 - 4, 72, 23);
        g.drawImage(this.miniMenuBar, 84, selY2 - 4, 0);
        g.drawImage(this.miniMenuFrames[this.miniMenuIndex], 89, selY2, 0);
    }

    /**
     * Lists the upgrades in rows 25 pixels apart from y 90, each with its next level and that
     * level's cost. The selected row is redrawn on its bar, the life count is shown at (160, 276),
     * and once menuOpen is set the save question or a saving notice covers the list.
     */
    private void paintSkillStudy(Graphics g) {
        if (!this.backgroundDrawn) {
            g.drawImage(this.skillStudyBg, 0, 0, 0);
        }
        for (int i = 0; i < this.skillContentImages.length; i++) {
            if (i != this.skillCursor) {
                g.drawImage(this.skillContentImages[i], 30, 90 + (i * 25), 0);
                int numY = 92 + (i * 25);
                // The next-level cost is read at level + 1, so UPGRADE_COSTS must have one more
                // column than the highest level reached; the purchase check caps levels at 4.
                GameUtils.drawNumber(g, this.numberImages, this.player.upgradeLevels[i] + 1, 100, numY);
                GameUtils.drawNumber(g, this.numberImages, PlayerTank.UPGRADE_COSTS[i][this.player.upgradeLevels[i] + 1], 160, numY);
            }
        }
        // The bar is drawn before the selected row so its label and numbers sit on top.
        int cY = 85 + (this.skillCursor * 25);
        g.drawImage(this.skillStudyBar, 21, cY, 0);
        int cY2 = 90 + (this.skillCursor * 25);
        g.drawImage(this.skillContentImages[this.skillCursor], 30, cY2, 0);
        g.setColor(16711680);
        int numY2 = 92 + (this.skillCursor * 25);
        GameUtils.drawNumber(g, this.numberImages, this.player.upgradeLevels[this.skillCursor] + 1, 100, numY2);
        GameUtils.drawNumber(g, this.numberImages, PlayerTank.UPGRADE_COSTS[this.skillCursor][this.player.upgradeLevels[this.skillCursor] + 1], 160, numY2);
        GameUtils.drawNumber(g, this.numberImages, this.player.lifeCounter, 160, 276);
        if (!this.menuOpen) {
            GameUtils.drawStringLeft(g, "继续", 16750848);
            GameUtils.drawStringRight(g, "菜单", 16750848);
        }
        if (this.menuOpen) {
            g.setClip(60, 86, 120, 80);
            g.setColor(0);
            g.fillRoundRect(60, 86, 119, 79, 5, 5);
            g.setColor(16776960);
            g.drawRoundRect(60, 86, 119, 79, 5, 5);
            if (this.saveChoice == 0) {
                g.setColor(16750848);
                g.drawString("是否保存游戏?", (240 - (GameCanvas.charWidth * 6)) / 2, 110, 0);
                int menuY = 164 - GameCanvas.fontHeight;
                g.drawString("是", 63, menuY, 0);
                g.drawString("否", (180 - GameCanvas.charWidth) - 2, menuY, 0);
                return;
            }
            GameUtils.drawStringCentered(g, "正在保存游戏!", 120, 16750848);
        }
    }

    /**
     * Draws the level with the shaded map, base marker and gate markers once per visit, then each
     * frame only the player marker, switching between two images on odd and even frames. World
     * points map to tile index times miniMapScale; x 320 with 32-pixel tiles and scale 5 gives 50
     * pixels from miniMapX.
     */
    private void paintMiniMap(Graphics g) {
        if (!this.backgroundDrawn) {
            paintStage(g);
            g.setClip(this.miniMapX, this.miniMapY, this.miniMapWidth, this.miniMapHeight);
            // One extra tile column and row covers sizes that are not multiples of 16; the clip
            // cuts off the excess.
            int bgCols = (this.miniMapWidth / 16) + 1;
            int bgRows = (this.miniMapHeight / 16) + 1;
            for (int i = 0; i < bgCols; i++) {
                for (int j = 0; j < bgRows; j++) {
                    g.drawImage(this.translucentBg, this.miniMapX + (i * 16), this.miniMapY + (j * 16), 0);
                }
            }
            g.setColor(16776960);
            g.drawRoundRect(this.miniMapX, this.miniMapY, this.miniMapWidth - 1, this.miniMapHeight - 1, 5, 5);
            int ex = (this.enemyBaseX / this.map.tileWidth) * this.miniMapScale;
            int ey = (this.enemyBaseY / this.map.tileHeight) * this.miniMapScale;
            g.setClip(this.miniMapX + ex, this.miniMapY + ey, 16, 16);
            g.drawImage(this.enemyBaseTip, this.miniMapX + ex, this.miniMapY + ey, 0);
            for (int i2 = 0; i2 < this.towerCount; i2++) {
                int ex2 = (this.towerX[i2] / this.map.tileWidth) * this.miniMapScale;
                int ey2 = (this.towerY[i2] / this.map.tileHeight) * this.miniMapScale;
                g.setClip(this.miniMapX + ex2, this.miniMapY + ey2, 11, 11);
                g.drawImage(this.elecPowerTip, this.miniMapX + ex2, this.miniMapY + ey2, 0);
            }
            this.backgroundDrawn = true;
        }
        // The marker is placed from the player's top-left corner, so it sits on the tile holding
        // that corner.
        int px = ((this.player.x - (this.player.width / 2)) / this.map.tileWidth) * this.miniMapScale;
        int py = ((this.player.y - this.player.height) / this.map.tileHeight) * this.miniMapScale;
        g.setClip(this.miniMapX + px, this.miniMapY + py, 9, 8);
        if (GameCanvas.frameCount % 2 == 0) {
            g.drawImage(this.playerTipImages[1], this.miniMapX + px, this.miniMapY + py, 0);
        } else {
            g.drawImage(this.playerTipImages[0], this.miniMapX + px, this.miniMapY + py, 0);
        }
    }

    /**
     * Routes a key press by state. During play, movement keys reach the player unless a dialog,
     * pause or result is showing. Keys -6 and -7 open the small menu and the mini map, close
     * dialogs, and choose between continuing and leaving on the skill and save screens.
     */
    public final void keyPressed(int keyCode) {
        switch (this.state) {
            case 20:
                if (!this.showDialog) {
                    this.player.pressKey(keyCode);
                }
                // Key -6 closes the current tutorial dialog; at step 0 it also starts step 1. At
                // step 5 it runs the SmsCanvas check: on success level 1 starts with upgrades
                // cleared, otherwise the game returns to the menu.
                if (keyCode == -6) {
                    switch (this.tutorialStep) {
                        case 0:
                            this.tutorialStep = 1;
                            this.showDialog = false;
                            return;
                        case 2:
                            this.showDialog = false;
                            return;
                        case 3:
                            this.showDialog = false;
                            return;
                        case 4:
                            this.showDialog = false;
                            return;
                        case 5:
                            this.showDialog = false;
                            SmsCanvas.launch(GameMIDlet.instance, GameMIDlet.canvas, "YOUR_GAME_ID", "YOUR_CHANNEL_ID", "00", "000", "4");
                            if (SmsCanvas.checkSentCount("00", "4")) {
                                this.player.resetUpgrades();
                                this.stage = 1;
                                changeState((byte) 21);
                                return;
                            }
                            exitToMenu();
                            return;
                        default:
                            return;
                    }
                }
                // Key -7 at the last dialog returns to the menu after GameUtils.sleep(300).
                if (keyCode == -7 && this.tutorialStep == 5) {
                    this.showDialog = false;
                    GameUtils.sleep(300L);
                    exitToMenu();
                }
                return;
            case 22:
                // Keys reach the player only in normal play, not while paused or during the
                // result.
                if (this.subState == 0 && !this.paused) {
                    this.player.pressKey(keyCode);
                }
                if (this.subState == 0) {
                    if (keyCode == -7) {
                        changeState((byte) 27);
                        return;
                    }
                    if (keyCode == -6) {
                        changeState((byte) 23);
                        return;
                    }
                }
                return;
            case 23:
                // Entry 0 resumes play and entry 1 quits to the menu.
                if (keyCode == -6 || keyCode == -5) {
                    switch (this.miniMenuIndex) {
                        case 0:
                            this.paused = false;
                            changeState((byte) 22);
                            return;
                        case 1:
                            exitToMenu();
                            return;
                        case 3:
                            GameMIDlet.instance.exitGame();
                            return;
                        default:
                            return;
                    }
                } else if (keyCode == -1) {
                    // Keys -1 and -2 step the selection back and forward, wrapping between 0 and
                    // 1.
                    this.miniMenuIndex = (byte) (this.miniMenuIndex - 1);
                    if (this.miniMenuIndex < 0) {
                        this.miniMenuIndex = 1;
                    }
                    return;
                } else if (keyCode == -2) {
                    this.miniMenuIndex = (byte) (this.miniMenuIndex + 1);
                    if (this.miniMenuIndex > 1) {
                        this.miniMenuIndex = 0;
                    }
                    return;
                } else {
                    return;
                }
            case 24:
                // Before the save question: -6 and -7 choose continue or menu, asking about saving
                // only after a won level with saving enabled. -5 or 5 buys the selected upgrade,
                // and -1 or 2 and -2 or 8 move the cursor back and forward through the seven rows.
                if (!this.menuOpen) {
                    if (keyCode == -6) {
                        this.confirmed = true;
                        if (this.subState == 2 && saveEnabled) {
                            this.menuOpen = true;
                            return;
                        }
                        this.menuOpen = false;
                        this.saveChoice = 2;
                        return;
                    } else if (keyCode == -7) {
                        this.confirmed = false;
                        if (this.subState == 2 && saveEnabled) {
                            this.menuOpen = true;
                            return;
                        }
                        this.menuOpen = false;
                        this.saveChoice = 2;
                        return;
                    } else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                        // upgradeLock is lowered while the purchase runs and raised again after
                        // it. A purchase needs lifeCounter to cover the next level's cost and the
                        // level to be below 4. If UPGRADE_COSTS[cursor][2] were 300, a level-1
                        // upgrade bought with 500 lives would leave 200 lives and level 2.
                        if (this.upgradeLock) {
                            this.upgradeLock = false;
                            if (this.player.lifeCounter >= PlayerTank.UPGRADE_COSTS[this.skillCursor][this.player.upgradeLevels[this.skillCursor] + 1] && this.player.upgradeLevels[this.skillCursor] < 4) {
                                this.player.lifeCounter -= PlayerTank.UPGRADE_COSTS[this.skillCursor][this.player.upgradeLevels[this.skillCursor] + 1];
                                this.player.upgradeLevels[this.skillCursor] = (byte) (this.player.upgradeLevels[this.skillCursor] + 1);
                                this.player.applyUpgrades();
                                System.out.println("升级了");
                            }
                            this.upgradeLock = true;
                            return;
                        }
                        return;
                    } else if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
                        this.skillCursor = (byte) (this.skillCursor - 1);
                        if (this.skillCursor < 0) {
                            this.skillCursor = 6;
                        }
                        return;
                    } else if (keyCode != -2 && keyCode != Canvas.KEY_NUM8) {
                        return;
                    } else {
                        this.skillCursor = (byte) (this.skillCursor + 1);
                        if (this.skillCursor > 6) {
                            this.skillCursor = 0;
                        }
                        return;
                    }
                } else if (this.saveChoice == 0 && keyCode == -6) {
                    this.saveChoice = 1;
                    saveGame();
                    return;
                } else if (this.saveChoice == 0 && keyCode == -7) {
                    this.saveChoice = 2;
                    return;
                } else {
                    return;
                }
            case 26:
                // Once the win animation has run 15 ticks, any key skips the rest.
                if (this.subState == 2 && this.animTimer >= 15) {
                    if (this.stage < 9) {
                        changeState((byte) 24);
                        return;
                    }
                    changeState((byte) 30);
                }
                return;
            case 27:
                if (keyCode == -7) {
                    changeState((byte) 22);
                    this.paused = false;
                }
                return;
            case 29:
                // The slot cursor clamps at 0 and 2 instead of wrapping.
                if (keyCode == -1) {
                    this.saveCursor = (byte) (this.saveCursor - 1);
                    if (this.saveCursor < 0) {
                        this.saveCursor = 0;
                    }
                    return;
                }
                if (keyCode == -2) {
                    this.saveCursor = (byte) (this.saveCursor + 1);
                    if (this.saveCursor > 2) {
                        this.saveCursor = 2;
                    }
                    return;
                }
                // -6 frees the chosen slot and saves into it; after that, and after -7, which
                // saves nothing, the game continues or leaves as confirmed decided.
                if (keyCode == -6) {
                    deleteSave(this.saveCursor);
                    saveGame();
                    if (this.confirmed) {
                        if (this.subState == 2) {
                            this.stage = (byte) (this.stage + 1);
                        }
                        changeState((byte) 21);
                        return;
                    }
                    exitToMenu();
                    return;
                }
                if (keyCode == -7) {
                    if (this.confirmed) {
                        if (this.subState == 2) {
                            this.stage = (byte) (this.stage + 1);
                        }
                        changeState((byte) 21);
                        return;
                    }
                    exitToMenu();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Passes key releases to the player in tutorial play, dialog or not, and in unpaused level
     * play with subState 0.
     */
    public final void keyReleased(int keyCode) {
        if (this.state == 20) {
            this.player.releaseKey(keyCode);
        } else if (this.state == 22 && this.subState == 0 && !this.paused) {
            this.player.releaseKey(keyCode);
        }
    }

    /**
     * Shows the win animation through state 26; callers return right after, so no more collisions
     * run that tick.
     */
    private void winStage() {
        this.subState = 2;
        this.playerWinAnim.setVisible(true);
        changeState((byte) 26);
    }

    /**
     * Tests a screen-space box against the camera clip; a box touching the edge still counts as on
     * screen. With a clip width of 240, x = -40 and w = 32 give x + w = -8, so the box is off
     * screen, while x = 240 is still on.
     */
    private boolean isOffscreen(int x, int y, int w, int h) {
        return x + w < 0 || x > this.camera.clipWidth || y + h < 0 || y > this.camera.clipHeight;
    }

    /**
     * Compares the distance between centres with half the summed sizes on each axis, inclusive, so
     * boxes that only touch count as overlapping. Two 32-wide boxes at x 0 and 30 have centres 16
     * and 46, 30 apart, which is within 32. Odd sizes lose half a pixel to integer division.
     */
    private static boolean overlaps(int ax, int ay, int aw, int ah, int ex, int ey, int ew, int eh) {
        return Math.abs((ax + (aw / 2)) - ex - (ew / 2)) <= (aw + ew) / 2 && Math.abs((ay + (ah / 2)) - ey - (eh / 2)) <= (ah + eh) / 2;
    }

    /**
     * Pushes a tank out of a building on the side it is driving into. The horizontal limits come
     * from hitBox x and width, the vertical ones from solidTop and solidBottom, all relative to
     * the building's x and y. Driving right, with building x 100, hitBox x 4 and width 40, a
     * 32-wide tank whose right edge lies between 104 and 144 is set back to x 88. Other tank
     * states are not moved.
     */
    private static boolean resolveTankBuilding(Warrior tank, Construction building) {
        switch (tank.state) {
            case Warrior.STATE_RIGHT:
                if (tank.x + (tank.width / 2) <= building.x + building.hitBox[0] || tank.x + (tank.width / 2) >= building.x + building.hitBox[0] + building.hitBox[2] || tank.y <= building.y + building.solidTop || tank.y - tank.height >= building.y + building.solidBottom) {
                    return false;
                }
                tank.x = (building.x + building.hitBox[0]) - (tank.width / 2);
                return true;
            case Warrior.STATE_LEFT:
                if (tank.x - (tank.width / 2) >= building.x + building.hitBox[0] + building.hitBox[2] || tank.x - (tank.width / 2) <= building.x + building.hitBox[0] || tank.y <= building.y + building.solidTop || tank.y - tank.height >= building.y + building.solidBottom) {
                    return false;
                }
                tank.x = building.x + building.hitBox[0] + building.hitBox[2] + (tank.width / 2);
                return true;
            case Warrior.STATE_DOWN:
                if (tank.y <= building.y + building.solidTop || tank.y >= building.y + building.solidBottom || tank.x + (tank.width / 2) <= building.x + building.hitBox[0] || tank.x - (tank.width / 2) >= building.x + building.hitBox[0] + building.hitBox[2]) {
                    return false;
                }
                tank.y = building.y + building.solidTop;
                return true;
            case Warrior.STATE_UP:
                if (tank.y - tank.height >= building.y + building.solidBottom || tank.y - tank.height <= building.y + building.solidTop || tank.x + (tank.width / 2) <= building.x + building.hitBox[0] || tank.x - (tank.width / 2) >= building.x + building.hitBox[0] + building.hitBox[2]) {
                    return false;
                }
                tank.y = building.y + building.solidBottom + tank.height;
                return true;
            default:
                return false;
        }
    }

    /**
     * Lets a visible player collect drops; collected drops leave the list.
     */
    private void pickUpDrops() {
        if (this.player.visible) {
            for (int i = 0; i < this.drops.size(); i++) {
                Effect ef = (Effect) this.drops.elementAt(i);
                if (ef != null) {
                    pickUpDrop(this.player, ef);
                }
            }
        }
    }

    // 玩家靠近掉落道具时拾取
    private void pickUpDrop(Warrior tank, Effect drop) {
        // A drop is collected when it lies within 14 pixels of the player's x and of the player's
        // vertical middle. It is applied to the player, removed and taken out of the list. Both
        // direction branches test the same thing.
        if (drop.active) {
            switch (tank.state) {
                case Warrior.STATE_RIGHT:
                case Warrior.STATE_LEFT:
                    if (Math.abs(this.player.x - drop.x) < 15 && Math.abs((this.player.y - (this.player.height / 2)) - drop.y) < 15) {
                        drop.applyTo(this.player);
                        drop.remove();
                        this.drops.removeElement(drop);
                        return;
                    }
                    return;
                case Warrior.STATE_DOWN:
                case Warrior.STATE_UP:
                    if (Math.abs(this.player.x - drop.x) < 15 && Math.abs((this.player.y - (this.player.height / 2)) - drop.y) < 15) {
                        drop.applyTo(this.player);
                        drop.remove();
                        this.drops.removeElement(drop);
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Pushes tank a back when its leading edge, in the direction it faces, enters tank c; c itself
     * is not moved. After a push, a's active flag is cleared, and c's too when the two face each
     * other. A facing right at x 100 against c at x 120, both 32 wide: a's right edge 116 passes
     * c's left edge 104, so a goes to x 88.
     */
    private boolean resolveTankTank(Warrior a, Warrior c) {
        boolean overlap = false;
        switch (a.state) {
            case Warrior.STATE_RIGHT:
                if (a.x + (a.width / 2) >= c.x - (c.width / 2) && a.x < c.x && a.y > c.y - c.height && a.y - a.height < c.y) {
                    a.x = (c.x - (c.width / 2)) - (a.width / 2);
                    overlap = true;
                }
                break;
            case Warrior.STATE_LEFT:
                if (a.x - (a.width / 2) <= c.x + (c.width / 2) && a.x > c.x && a.y > c.y - c.height && a.y - a.height < c.y) {
                    a.x = c.x + (c.width / 2) + (a.width / 2);
                    overlap = true;
                }
                break;
            case Warrior.STATE_DOWN:
                if (a.y >= c.y - c.height && a.y < c.y && a.x + (a.width / 2) > c.x - (c.width / 2) && a.x - (a.width / 2) < c.x + (c.width / 2)) {
                    a.y = c.y - c.height;
                    overlap = true;
                }
                break;
            case Warrior.STATE_UP:
                if (a.y - a.height <= c.y && a.y > c.y && a.x + (a.width / 2) > c.x - (c.width / 2) && a.x - (a.width / 2) < c.x + (c.width / 2)) {
                    a.y = c.y + a.height;
                    overlap = true;
                }
                break;
            default:
                break;
        }
        if (!overlap) {
            return false;
        }
        a.active = false;
        if (isHeadOn(a, c)) {
            c.active = false;
        }
        return true;
    }

    // 两者是否迎面相向而行
    private static boolean isHeadOn(Warrior a, Warrior b) {
        // Head-on means b faces the opposite way and lies ahead of a in a's direction.
        switch (a.state) {
            case Warrior.STATE_RIGHT:
                return b.state == Warrior.STATE_LEFT && b.x > a.x;
            case Warrior.STATE_LEFT:
                return b.state == Warrior.STATE_RIGHT && b.x < a.x;
            case Warrior.STATE_DOWN:
                return b.state == Warrior.STATE_UP && b.y > a.y;
            case Warrior.STATE_UP:
                return b.state == Warrior.STATE_DOWN && b.y < a.y;
            default:
                return false;
        }
    }

    // 玩家子弹打在电磁门上
    private void updateGateHits() {
        // While the player is visible, live gates stop player shots with boxes matching their
        // frame sizes, 32 or 64 long and 19 thick, inset 7 pixels on the thin side. The gate takes
        // no damage, so only destroying its power building removes it.
        if (this.player.visible) {
            for (int i = 0; i < playerBullets.length; i++) {
                if (playerBullets[i].active) {
                    for (int j = 0; j < this.towerCount; j++) {
                        if (!this.towerDead[j]) {
                            boolean hit = false;
                            switch (this.towerKinds[j]) {
                                case 0:
                                    hit = GameUtils.intersects(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, this.towerDrawX[j], this.towerDrawY[j] + 7, 32, 19);
                                    break;
                                case 1:
                                    hit = GameUtils.intersects(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, this.towerDrawX[j] + 7, this.towerDrawY[j], 19, 32);
                                    break;
                                case 2:
                                    hit = GameUtils.intersects(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, this.towerDrawX[j], this.towerDrawY[j] + 7, 64, 19);
                                    break;
                                case 3:
                                    hit = GameUtils.intersects(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, this.towerDrawX[j] + 7, this.towerDrawY[j], 19, 64);
                                    break;
                                default:
                                    break;
                            }
                            if (hit) {
                                playerBullets[i].setActive(false);
                                spawnHitEffect(playerBullets[i]);
                            }
                        }
                    }
                }
            }
        }
    }

    // 按子弹类型播放命中特效
    private void spawnHitEffect(Bullet bullet) {
        SpriteAnimation[] anims;
        // Bullet types 1 to 4 use pools A to D; any other type shows no hit effect.
        if (bullet.bulletType == 1) {
            anims = this.hitAnimsA;
        } else if (bullet.bulletType == 2) {
            anims = this.hitAnimsB;
        } else if (bullet.bulletType == 3) {
            anims = this.hitAnimsC;
        } else if (bullet.bulletType != 4) {
            return;
        } else {
            anims = this.hitAnimsD;
        }
        playAtBullet(bullet, anims);
    }

    /**
     * Starts the first idle sprite of the pool 2 pixels ahead of the bullet in its direction of
     * travel. If every sprite is busy, no effect is shown.
     */
    private static void playAtBullet(Bullet bullet, SpriteAnimation[] sprites) {
        for (int i = 0; i < sprites.length; i++) {
            if (!sprites[i].visible) {
                sprites[i].setLoopLength(1);
                switch (bullet.direction) {
                    case Warrior.STATE_RIGHT:
                        sprites[i].setPosition(bullet.x + 2, bullet.y);
                        break;
                    case Warrior.STATE_LEFT:
                        sprites[i].setPosition(bullet.x - 2, bullet.y);
                        break;
                    case Warrior.STATE_DOWN:
                        sprites[i].setPosition(bullet.x, bullet.y + 2);
                        break;
                    case Warrior.STATE_UP:
                        sprites[i].setPosition(bullet.x, bullet.y - 2);
                        break;
                    default:
                        break;
                }
                sprites[i].setVisible(true);
                return;
            }
        }
    }

    /**
     * Smoke is placed the same way as hit effects, with its own pool of twenty.
     */
    private void spawnBulletSmoke(Bullet bullet) {
        playAtBullet(bullet, this.smokeAnims);
    }

    /**
     * Places the first idle explosion at the entity's x and half its height up from its y; with
     * all six busy, no explosion shows.
     */
    private void spawnExplosion(Entity tank) {
        for (int i = 0; i < this.deathAnims.length; i++) {
            if (!this.deathAnims[i].visible) {
                this.deathAnims[i].setLoopLength(1);
                this.deathAnims[i].setPosition(tank.x, tank.y - (tank.height / 2));
                this.deathAnims[i].setVisible(true);
                return;
            }
        }
    }

    /**
     * Plays a collapse at the centre of the building's hit box; a building at (200, 300) with
     * hitBox 4, 10, 40, 30 gives (224, 325).
     */
    private void spawnSmoke(Construction building) {
        for (int i = 0; i < this.ruinAnims.length; i++) {
            if (!this.ruinAnims[i].visible) {
                this.ruinAnims[i].setLoopLength(1);
                this.ruinAnims[i].setPosition(building.x + building.hitBox[0] + (building.hitBox[2] / 2), building.y + building.hitBox[1] + (building.hitBox[3] / 2));
                this.ruinAnims[i].setVisible(true);
                return;
            }
        }
    }

    /**
     * Switches state and runs setup for the new one: loading states reset loadStep and
     * loadProgress and load their screen images, overlays pause play and load theirs, and the
     * skill screen resets its cursor and the save question. A call with the current state does
     * nothing, setup included. releaseByState runs last to free what only the state just left
     * used.
     */
    private void changeState(byte nextState) {
        if (this.state == nextState) {
            return;
        }
        this.prevState = this.state;
        this.state = nextState;
        switch (this.state) {
            case 20:
                this.dialogTimer = 0;
                this.playerRespawned = false;
                this.showDialog = true;
                this.backgroundDrawn = false;
                this.tutorialStep = 0;
                this.tutorialTimer = 0;
                // Tutorial goals: two enemies and three buildings must fall before step 3.
                this.enemiesLeft = 2;
                this.targetsLeft = 3;
                break;
            case 21:
                this.loadStep = 0;
                this.loadProgress = 0;
                try {
                    if (this.loadingBg == null) {
                        this.loadingBg = Image.createImage("/ui/loadingBg.png");
                    }
                    if (this.loadingBar == null) {
                        this.loadingBar = Image.createImage("/ui/loadingBar.png");
                    }
                } catch (IOException e) {
                    System.out.println("LOADIN Image load failed!");
                }
                this.backgroundDrawn = false;
                break;
            case 22:
                this.paused = false;
                this.camera.setSnowing(false);
                break;
            case 23:
                try {
                    if (this.miniMenuBar == null) {
                        this.miniMenuBar = Image.createImage("/ui/miniMenuChooseBar.png");
                    }
                } catch (Exception e2) {
                    System.out.println("MiniMenu image load failed!");
                }
                if (this.miniMenuFrames == null) {
                    this.miniMenuFrames = GameUtils.loadImages("/ui/miniMenuContent.png", 61, 13);
                }
                this.paused = true;
                this.backgroundDrawn = false;
                this.miniMenuIndex = 0;
                break;
            case 24:
                this.skillCursor = 0;
                this.upgradeLock = true;
                this.backgroundDrawn = false;
                this.menuOpen = false;
                // confirmed starts true and saveChoice at 0, so tick waits for a key before
                // leaving the skill screen.
                this.confirmed = true;
                this.saveChoice = 0;
                try {
                    if (this.skillStudyBg == null) {
                        this.skillStudyBg = Image.createImage("/ui/skillStudyBg.png");
                    }
                    if (this.skillStudyBar == null) {
                        this.skillStudyBar = Image.createImage("/ui/skillStudyBar.png");
                    }
                } catch (IOException e3) {
                    System.out.println("Study Skill images load failed!");
                }
                if (this.skillContentImages == null) {
                    this.skillContentImages = GameUtils.loadImages("/ui/skillContent.png", 49, 13);
                }
                break;
            case 26:
                this.animTimer = 0;
                break;
            case 27:
                try {
                    if (this.enemyBaseTip == null) {
                        this.enemyBaseTip = Image.createImage("/ui/enemyBaseTip.png");
                    }
                    if (this.elecPowerTip == null) {
                        this.elecPowerTip = Image.createImage("/ui/elecPowerTip.png");
                    }
                } catch (Exception e4) {
                    System.out.println("MiniMap image load failed!");
                }
                if (this.playerTipImages == null) {
                    this.playerTipImages = GameUtils.loadImages("/ui/playerTankTip.png", 9, 8);
                }
                this.paused = true;
                this.backgroundDrawn = false;
                break;
            case 28:
                this.loadStep = 0;
                this.loadProgress = 0;
                try {
                    if (this.loadingBg == null) {
                        this.loadingBg = Image.createImage("/ui/loadingBg.png");
                    }
                    if (this.loadingBar == null) {
                        this.loadingBar = Image.createImage("/ui/loadingBar.png");
                    }
                    if (this.dialogImage == null) {
                        this.dialogImage = Image.createImage("/ui/dialog.png");
                    }
                } catch (IOException e5) {
                    System.out.println("LOADIN Image load failed!");
                }
                this.backgroundDrawn = false;
                break;
            case 29:
                if (this.menuTipImages == null) {
                    this.menuTipImages = GameUtils.loadImages("/ui/menuTips.png", 75, 13);
                }
                if (this.saveBarImages == null) {
                    this.saveBarImages = GameUtils.loadImages("/ui/showSaveBar.png", 136, 30);
                }
                this.saveCursor = 0;
                break;
            case 30:
                this.endCounter = 0;
                break;
            default:
                break;
        }
        releaseByState();
    }

    /**
     * Drops every level asset, the static bullet pools and Construction's shared images, then asks
     * for a collection. Camera and map go too, so a load has to rebuild them. The loading images
     * and dialogImage are left alone, because the loading screen is showing while a load calls
     * this.
     */
    private void releaseResources() {
        this.camera = null;
        if (this.map != null) {
            this.map.release();
            this.map = null;
        }
        this.bulletEffect1 = null;
        this.bulletEffect2 = null;
        this.bulletEffect3 = null;
        this.bulletEffect4 = null;
        this.bulletEffect5 = null;
        this.tankDeadFrames = null;
        this.ruinFrames = null;
        this.elecDoor1Frames = null;
        this.elecDoor2Frames = null;
        this.elecDoor3Frames = null;
        this.elecDoor4Frames = null;
        this.gameOverFrames = null;
        this.playerWinFrames = null;
        Construction.clearImages();
        playerBullets = null;
        enemyBullets = null;
        this.buildings = null;
        this.drops = null;
        this.hitAnimsA = null;
        this.hitAnimsB = null;
        this.hitAnimsC = null;
        this.hitAnimsD = null;
        this.smokeAnims = null;
        this.deathAnims = null;
        this.ruinAnims = null;
        this.gameUiImage = null;
        this.bulletNumTip = null;
        this.hpTipImages = null;
        this.gameOverAnim = null;
        this.playerWinAnim = null;
        this.cannonTipImages = null;
        this.playerTipImages = null;
        this.enemyBaseTip = null;
        this.elecPowerTip = null;
        this.factoryX = null;
        this.factoryY = null;
        this.factoryDrawX = null;
        this.factoryDrawY = null;
        this.factoryBoundX = null;
        this.factoryBoundY = null;
        this.factoryBoundW = null;
        this.factoryBoundH = null;
        this.tankLimit = null;
        this.burstLimit = null;
        this.tankCount = null;
        this.burstCount = null;
        this.respawnDelay = null;
        this.respawnTimer = null;
        this.respawning = null;
        this.factoryDestroyed = null;
        this.enemyTanks = null;
        this.towerX = null;
        this.towerY = null;
        this.towerDrawX = null;
        this.towerDrawY = null;
        this.towerDead = null;
        this.towerKinds = null;
        this.towerSprites = null;
        this.playerTipImages = null;
        this.enemyBaseTip = null;
        this.elecPowerTip = null;
        this.skillStudyBg = null;
        this.skillContentImages = null;
        this.skillStudyBar = null;
        this.miniMenuBar = null;
        this.miniMenuFrames = null;
        this.resetBulletTip = null;
        this.numberImages = null;
        this.menuTipImages = null;
        this.saveBarImages = null;
        System.gc();
    }

    // 离开上一个状态时释放其专用资源
    private void releaseByState() {
        // Frees images used only by the state just left. Leaving 21 also drops dialogImage and
        // falls through to free the loading images; leaving 28 keeps dialogImage for the tutorial
        // dialogs. Leaving 26 frees the whole level, because the result state only leads to the
        // skill screen, the all-cleared screen or the menu.
        switch (this.prevState) {
            case 21:
                this.dialogImage = null;
                // fall through
            case 28:
                this.loadingBg = null;
                this.loadingBar = null;
                break;
            case 23:
                this.miniMenuBar = null;
                this.miniMenuFrames = null;
                System.gc();
                System.out.println("小菜单资源释放完成！");
                break;
            case 24:
                this.skillStudyBg = null;
                this.skillStudyBar = null;
                this.skillContentImages = null;
                System.gc();
                break;
            case 26:
                this.camera = null;
                if (this.map != null) {
                    this.map.release();
                    this.map = null;
                }
                this.bulletEffect1 = null;
                this.bulletEffect2 = null;
                this.bulletEffect3 = null;
                this.bulletEffect4 = null;
                this.bulletEffect5 = null;
                this.tankDeadFrames = null;
                this.ruinFrames = null;
                this.elecDoor1Frames = null;
                this.elecDoor2Frames = null;
                this.elecDoor3Frames = null;
                this.elecDoor4Frames = null;
                this.gameOverFrames = null;
                this.playerWinFrames = null;
                playerBullets = null;
                enemyBullets = null;
                this.buildings = null;
                this.drops = null;
                this.hitAnimsA = null;
                this.hitAnimsB = null;
                this.hitAnimsC = null;
                this.hitAnimsD = null;
                this.smokeAnims = null;
                this.deathAnims = null;
                this.ruinAnims = null;
                this.gameUiImage = null;
                this.bulletNumTip = null;
                this.hpTipImages = null;
                this.gameOverAnim = null;
                this.playerWinAnim = null;
                this.cannonTipImages = null;
                this.playerTipImages = null;
                this.enemyBaseTip = null;
                this.elecPowerTip = null;
                this.factoryX = null;
                this.factoryY = null;
                this.factoryDrawX = null;
                this.factoryDrawY = null;
                this.factoryBoundX = null;
                this.factoryBoundY = null;
                this.factoryBoundW = null;
                this.factoryBoundH = null;
                this.tankLimit = null;
                this.burstLimit = null;
                this.tankCount = null;
                this.burstCount = null;
                this.respawnDelay = null;
                this.respawnTimer = null;
                this.respawning = null;
                this.factoryDestroyed = null;
                this.enemyTanks = null;
                this.towerX = null;
                this.towerY = null;
                this.towerDrawX = null;
                this.towerDrawY = null;
                this.towerDead = null;
                this.towerKinds = null;
                this.towerSprites = null;
                this.playerTipImages = null;
                this.enemyBaseTip = null;
                this.elecPowerTip = null;
                this.miniMenuBar = null;
                this.miniMenuFrames = null;
                this.resetBulletTip = null;
                this.menuTipImages = null;
                Construction.clearImages();
                System.gc();
                break;
            case 27:
                this.playerTipImages = null;
                this.enemyBaseTip = null;
                this.elecPowerTip = null;
                System.gc();
                System.out.println("小地图资源释放完成！");
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Sets the canvas to state -12, drops the player and frees all level assets; a start method
     * later creates a new player.
     */
    private void exitToMenu() {
        GameMIDlet.canvas.setState((byte) -12);
        if (this.player != null) {
            this.player = null;
        }
        releaseResources();
    }
}
