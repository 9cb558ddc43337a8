/*
 * Plays stage one with the real scene, frame by frame, to check its rules: factory refills,
 * pick-ups, a door switched off by its power plant, what walls, water and buildings block, enemy
 * shell damage against invincibility, and the scrolling view. Each test starts a fresh stage one
 * and mostly freezes the enemy tanks, so that only the rule under test moves anything. Afterwards
 * it deletes the plan record for product 00.
 */
package calriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import djoy.SmsCanvas;

public class PlayRulesTest {

    private PlayerTank player;
    private TileMap map;

    @Before
    public void stageOne() throws Exception {
        StageTest.startStageOne();
        player = Game.player();
        map = (TileMap) player.map;
    }

    @After
    public void unpaid() {
        SmsCanvas.deleteRecord("00");
    }

    /**
     * Reflection returns the scene's own array, so a write to it, as the factory test makes to
     * burstCount, changes the game.
     */
    private int[] ints(String field) throws Exception {
        return (int[]) Game.get(Game.scene(), field);
    }

    /**
     * Parks the player below the tank, facing up, and holds fire until the scene empties that
     * slot, failing after 200 frames.
     */
    private void kill(final Tank[] tanks, final int slot) throws Exception {
        Tank t = tanks[slot];
        Game.face(t.x, t.y - t.height, t.y, true);
        Game.fireUntil(new Game.Check() {
            public boolean passed() {
                return tanks[slot] == null;
            }
        }, 200);
    }

    @Test
    public void aFactoryRefillsItsLossesAfterItsDelayUntilItsSpawnLimit() throws Exception {
        Tank[] tanks = Game.freezeEnemies();
        int[] tankCount = ints("tankCount");
        int[] burstCount = ints("burstCount");
        // tankCount holds the factory's live tanks and burstCount how many it has sent; five
        // frames with no loss send none.
        assertEquals("the factory starts full", 2, tankCount[0]);
        Game.frames(5);
        assertEquals(0, burstCount[0]);

        kill(tanks, 0);
        Game.frames(3);
        assertNotNull("a loss is made up at once the first time", tanks[0]);
        assertEquals(2, tankCount[0]);
        assertEquals(1, burstCount[0]);

        // The refilled tank is a new object that freezeEnemies never froze, so it is frozen before
        // the next kill.
        Game.freeze(tanks[0]);
        kill(tanks, 0);
        // After 20 frames the slot is still empty; 40 more fill it, so the delay falls between
        // those counts.
        Game.frames(20);
        assertNull("the next one waits for the respawn delay", tanks[0]);
        Game.frames(40);
        assertNotNull(tanks[0]);
        assertEquals(2, burstCount[0]);

        // Setting burstCount to burstLimit makes the factory count as spent without sending tanks
        // up to the limit.
        burstCount[0] = ints("burstLimit")[0];
        Game.freeze(tanks[0]);
        kill(tanks, 0);
        Game.frames(100);
        assertNull("past its spawn limit the factory sends no more", tanks[0]);
        assertEquals(1, tankCount[0]);
    }

    @Test
    public void aDestroyedBuildingCanDropAPickUpThatTheTankCollects() throws Exception {
        Game.freezeEnemies();
        Construction target = StageTest.building(41, 44);
        // Kind 2 matches the Effect kind that calls setWudi(true), so the pick-up can be seen by
        // its invincibility.
        target.dropKind = 2;
        target.dropChance = 100;
        StageTest.destroy(target);
        Vector drops = (Vector) Game.get(Game.scene(), "drops");
        assertEquals(1, drops.size());
        Effect drop = (Effect) drops.elementAt(0);
        // Invincibility is cleared first, so only the pick-up can turn it on.
        player.setWudi(false);
        assertFalse(player.isWudi());
        // Starts 40 pixels below the drop and drives up for six frames across it; collecting it
        // empties the drops vector.
        player.setPosition(drop.x, drop.y + 40);
        Game.drive(-1, 6);
        assertTrue("invincible after the pick-up", player.isWudi());
        assertFalse(drop.active);
        assertEquals(0, drops.size());

        // what the other kinds give
        int hp = player.hp;
        // Damage of 150 followed by a heal of 100 leaves hp 50 below where it started.
        player.takeDamage(150);
        new Effect((byte) 1).applyTo(player);
        assertEquals(hp - 50, player.hp);
        new Effect((byte) 3).applyTo(player);
        assertEquals(player.baseSpeed + 3, player.speed);
        new Effect((byte) 4).applyTo(player);
        assertTrue(player.doubleExpActive);
        new Effect((byte) 5).applyTo(player);
        assertEquals(player.score + 50, player.attack);
        // Kind 8 falls to the default branch and gives cannon kind 8 - 5 = 3.
        new Effect((byte) 8).applyTo(player);
        assertEquals(3, player.cannonKind);
        int life = player.lifeCounter;
        new Effect((byte) 10).applyTo(player);
        assertEquals(life + 100, player.lifeCounter);
        // Only 1 to 10 are valid kinds.
        assertFalse(Effect.isValidKind((byte) 0));
        assertFalse(Effect.isValidKind((byte) 11));
    }

    @Test
    public void aLiveDoorKillsTheTankAndItsPowerPlantSwitchesItOff() throws Exception {
        Game.freezeEnemies();
        int[] doorX = ints("towerDrawX");
        int[] doorY = ints("towerDrawY");
        // Index 0 of the tower arrays is the door under test; wallBottom is one tile height below
        // its draw y.
        int wallBottom = doorY[0] + map.tileHeight;

        // Destroying this building marks tower 0 dead, so the same drive that later kills the tank
        // now passes through the gap.
        StageTest.destroy(StageTest.building(31, 34));
        assertTrue(((boolean[]) Game.get(Game.scene(), "towerDead"))[0]);
        player.setPosition(doorX[0] + 32, wallBottom + 60);
        Game.drive(-1, 40);
        assertFalse(player.isDead());
        assertTrue("through the gap past the wall", player.y < doorY[0]);

        // A fresh stage restores the live door, and 20 frames of the same drive kill the tank.
        StageTest.startStageOne();
        player = Game.player();
        Game.freezeEnemies();
        player.setPosition(doorX[0] + 32, wallBottom + 60);
        Game.drive(-1, 20);
        assertTrue(player.isDead());
    }

    @Test
    public void wallsStopTanksAndShellsWhileWaterStopsOnlyTanks() throws Exception {
        Game.freezeEnemies();
        int wallRow = ints("towerDrawY")[0] / map.tileHeight;
        int x = 3 * map.tileWidth + 16;
        // face sets y to bottom + 44, so the tank's y becomes (wallRow + 4) * tileHeight -
        // player.height, with x 16 pixels into column 3.
        Game.face(x, 0, (wallRow + 4) * map.tileHeight - 44 - player.height, true);
        int shots = player.cannon.burstsLeft;
        Game.canvas.keyPressed(-5);
        boolean flying = false;
        // For 30 frames of fire, every live shell must stay at or below the top edge of the wall
        // row.
        for (int i = 0; i < 30; i++) {
            Game.frame();
            for (int b = 0; b < GameScreen.playerBullets.length; b++) {
                Bullet shell = GameScreen.playerBullets[b];
                if (shell.active) {
                    flying = true;
                    assertTrue("no shell passes the wall", shell.y >= wallRow * map.tileHeight);
                }
            }
        }
        Game.canvas.keyReleased(-5);
        // At least one shell must have flown and burstsLeft must have fallen, so the check above
        // ran on real shells.
        assertTrue(flying && player.cannon.burstsLeft < shots);

        Game.drive(-1, 30);
        // Driving up stops with y at the wall row's bottom edge plus the tank's height.
        assertEquals("stopped under the wall", (wallRow + 1) * map.tileHeight + player.height, player.y);
        assertTrue(map.isBlocking(wallRow, 3));
        assertTrue(map.stopsShells(wallRow, 3));

        // Water is a tile that blocks tanks but not shells; the test passes at the first such tile
        // and fails if the map has none.
        for (int r = 0; r < map.rowCount; r++) {
            for (int c = 0; c < map.colCount; c++) {
                if (map.isBlocking(r, c) && !map.stopsShells(r, c)) {
                    return;
                }
            }
        }
        throw new AssertionError("no water on the map");
    }

    @Test
    public void buildingsStopTanksAndShellsAndTakeTheirHits() throws Exception {
        Game.freezeEnemies();
        Construction factory = StageTest.building(11, 14);
        // Starts 120 pixels below the factory and sets the view offset and draw position by hand,
        // as Game.face does.
        player.setPosition(factory.x + 32, factory.y + 120);
        SnowScreen.getInstance().setOffset(factory.x - 80, factory.y - 60);
        player.setDrawPosition(player.x - SnowScreen.getInstance().offsetX, player.y - SnowScreen.getInstance().offsetY);
        Game.drive(-1, 30);
        // The tank stops with its y at the factory's solid bottom plus its own height.
        assertEquals(factory.y + factory.solidBottom + player.height, player.y);

        int hp = ((Integer) Game.get(factory, "hp")).intValue();
        // Twenty frames of fire land two hits, each costing getDamage hp, and no live shell gets
        // above the factory's top.
        Game.canvas.keyPressed(-5);
        Game.frames(20);
        Game.canvas.keyReleased(-5);
        for (int b = 0; b < GameScreen.playerBullets.length; b++) {
            assertFalse(GameScreen.playerBullets[b].active && GameScreen.playerBullets[b].y < factory.y);
        }
        assertEquals(hp - 2 * player.getDamage(), ((Integer) Game.get(factory, "hp")).intValue());
    }

    @Test
    public void enemyShellsHurtTheTankUnlessItIsInvincible() throws Exception {
        Tank[] tanks = Game.freezeEnemies();
        Tank enemy = tanks[0];
        player.setPosition(enemy.x, enemy.y + 80);
        SnowScreen.getInstance().setOffset(enemy.x - 120, enemy.y - 100);
        // The frozen enemy still fires after setState(-2) with '5' held, as the loop below shows.
        enemy.setState((byte) -2);
        enemy.pressKey('5');
        // Stops at the first loss of hp, within 10 frames, so exactly one shell's damage is taken.
        for (int i = 0; i < 10 && player.hp == player.maxHp; i++) {
            Game.frame();
        }
        enemy.releaseKey('5');
        int hurt = player.hp;
        assertEquals(player.maxHp - enemy.getDamage(), hurt);
        // While invincible, 25 more frames of fire leave hp at least where it was.
        player.setWudi(true);
        enemy.pressKey('5');
        Game.frames(25);
        enemy.releaseKey('5');
        assertTrue(player.hp >= hurt);
    }

    @Test
    public void theViewFollowsTheTankUpToTheMapEdge() throws Exception {
        Game.freezeEnemies();
        SnowScreen camera = SnowScreen.getInstance();
        int start = camera.offsetX;
        // The -4 key drives right: the offset grows while the tank stays inside the clip width.
        Game.drive(-4, 15);
        assertTrue(camera.offsetX > start);
        assertTrue(player.drawX > 0 && player.drawX < camera.clipWidth);
        // After 150 more frames the view reaches the right edge, where the offset stops at
        // mapWidth - clipWidth - 3, the same 3-pixel border that Game.face keeps.
        Game.drive(-4, 150);
        assertEquals(map.mapWidth - camera.clipWidth - 3, camera.offsetX);
        // The tank stops no nearer the map's right edge than half its width.
        assertTrue(player.x <= map.mapWidth - player.width / 2);
    }
}
