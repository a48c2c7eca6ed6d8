/*
 * Plays maze rounds through GameScreen frames, or through direct Level.update and finishFrame
 * calls, and checks steering, walls, the tunnel wrap, eating, the doubling bonus, clearing a half
 * and scoring its target, losing a life and time running out. Tile (r, c) sits at x 16c, y 16r.
 * cells is a grid 57 wide with each tile centre on even indices, and the tests write codes into
 * it: 0x41 for a dot, 0x42 for a pellet, 0x43 for the target.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import org.junit.Test;

// The hero starts on tile (11, 14) (x 224, y 176) of maze L0 + R0 facing left: walls above and
// below, the way open left to (11, 11) and right to (11, 19); tile (7, 0) is the tunnel.
public class LevelTest {

    // cell — the index in level.cells of tile (r, c)'s centre
    static int cell(int r, int c) {
        // Tile (11, 14) gives 2·11·57 + 28 = 1282.
        return 2 * r * 57 + 2 * c;
    }

    // meet — enemy i put on the hero, then one step with the clock stopped, so nobody moves
    static void meet(Level l, int i) {
        l.enemies[i].x = l.hero.x;
        l.enemies[i].y = l.hero.y;
        l.world.previousTime = l.world.time;
        l.update(null);
    }

    @Test
    public void arrowKeysSteerTheHero() throws Exception {
        Level l = Session.start().level;
        Session.play();
        // Direction 0 is right and 1 is up. Up is taken at x 240, tile column 15, the first
        // opening above on the way right.
        Session.key(Canvas.RIGHT);
        Session.frames(2);
        assertEquals(0, l.player.direction);
        assertTrue(l.hero.x > 224);
        assertEquals(176, l.hero.y);
        Session.key(Canvas.UP);
        Session.frames(6);
        assertEquals(1, l.player.direction);
        assertEquals(240, l.hero.x);
        assertTrue(l.hero.y < 176);
    }

    @Test
    public void dotsAndAPelletAreEatenAndThePelletFrightens() throws Exception {
        Level l = Session.start().level;
        Session.play();
        // The pellet scores 50 and the dot left of it 10. Every enemy then turns to mode 2, kind
        // 1.
        l.cells[cell(11, 14)] = 0x42;             // a pellet on the start tile, a dot left of it
        int dots = l.leftCount;
        Session.key(Canvas.LEFT);
        Session.frames(5);
        assertEquals(0, l.cells[cell(11, 14)]);
        assertEquals(0, l.cells[cell(11, 13)]);
        assertEquals(50 + 10, l.score);
        assertEquals(dots - 1, l.leftCount);
        for (int i = 0; i < 4; i++) {
            assertEquals(2, l.enemyAi[i].mode);
            assertEquals(1, l.enemies[i].kind);
        }
    }

    @Test
    public void aClearedHalfBringsTheTargetAndItsNewMaze() throws Exception {
        GameScreen s = Session.start();
        s.revealMap = s.level.track.getMap(258);  // a right-half target's maze, from the last try
        s.restartLevel();
        Level l = s.level;
        Session.play();
        // Cell columns 0 to 28 (tiles 0 to 14) are emptied, so the single dot placed afterwards is
        // the half's last.
        for (int i = 0; i < l.cells.length; i++)
            if (i % 57 < 29) l.cells[i] = 0;
        l.cells[cell(11, 13)] = 0x41;             // the left half's last dot
        l.leftCount = 1;
        for (int i = 0; i < 4; i++) {             // the enemies out of the way, top left
            l.enemies[i].x = 16;
            l.enemies[i].y = 16;
        }
        Session.key(Canvas.LEFT);
        Session.frames(5);
        // Eating it places the target 0x43 on tile (7, 17) and sets leftState to 0.
        assertEquals(0x43, l.cells[cell(7, 17)]);
        assertEquals(0, l.leftState);
        assertTrue("the panel sweeps", s.banner.animating);
        Session.key(Canvas.RIGHT);
        Session.frames(2);
        Session.key(Canvas.UP);                   // up at (11, 15) to the tunnel row, then right
        for (int i = 0; i < 30 && l.hero.y > 112; i++) Session.frames(1);
        Session.key(Canvas.RIGHT);
        for (int i = 0; i < 20 && l.scoredSide == 0; i++) Session.frames(1);
        assertEquals(1, l.scoredSide);
        assertEquals(0, l.cells[cell(7, 17)]);
        // Scoring the target clears it, records 0 in leftHistory, adds a mark to leftCount, starts
        // the flash, and switches the left half to variant 1 with map 246.
        assertEquals(0, s.leftHistory[0]);
        assertEquals(1, s.leftCount);
        assertTrue(s.leftFlashTimer > 0);
        assertEquals(1, l.leftVariant);
        assertArrayEquals(l.track.getMap(246), s.leftMap);
        // The next frame clears scoredSide without adding a second mark.
        Session.frames(1);
        assertEquals(0, l.scoredSide);
        assertEquals("one mark a target", 1, s.leftCount);
    }

    @Test
    public void frightenedEnemiesAreEatenForADoublingBonus() throws Exception {
        GameScreen s = Session.start();
        Level l = s.level;
        Session.play();
        l.cells[cell(11, 14)] = 0x42;
        int dots = l.leftCount;
        for (int i = 0; i < 2; i++) {             // two enemies coming along the hero's row
            l.enemies[i].x = 192;
            l.enemies[i].y = 176;
            // Direction 0 is rightward, toward the hero, who comes left from column 14.
            l.enemyAi[i].direction = 0;
        }
        Session.key(Canvas.LEFT);
        for (int i = 0; i < 10 && l.state == 0; i++) Session.frames(1);
        // State 2 is the pause after eating an enemy: bonus 200, the eaten enemy in mode 3 and the
        // effect on. Back in state 0, the next enemy eaten doubles the bonus to 400.
        assertEquals(2, l.state);
        assertEquals(200, l.bonus);
        assertEquals(3, l.enemyAi[0].mode);
        assertTrue(s.fxActive);
        for (int i = 0; i < 20 && l.state == 2; i++) Session.frames(1);
        assertEquals(0, l.state);
        assertFalse(s.fxActive);
        for (int i = 0; i < 10 && l.state == 0; i++) Session.frames(1);
        assertEquals(2, l.state);
        assertEquals(400, l.bonus);
        assertEquals(3, l.enemyAi[1].mode);
        // The pellet scores 50, each dot eaten 10, then 200 + 400.
        assertEquals(50 + 10 * (dots - l.leftCount) + 200 + 400, l.score);
    }

    @Test
    public void caughtCostsALifeThenPlayGoesOn() throws Exception {
        GameScreen s = Session.start();
        Level l = s.level;
        Session.play();
        l.enemies[1].x = 208;                     // enemy 1 waits at home 1.5 s: here, in the way
        l.enemies[1].y = 176;
        Session.key(Canvas.LEFT);
        for (int i = 0; i < 10 && l.state == 0; i++) Session.frames(1);
        // Being caught sets state 1 and takes a life at once. The ending plays, then state 0 puts
        // the hero and enemy 1 back on tiles (11, 14) and (7, 14), stopped until a key.
        assertEquals(1, l.state);
        assertEquals(4, l.player.lives);
        for (int i = 0; i < 90 && !s.endingPlaying; i++) Session.frames(1);
        assertTrue(s.endingPlaying);
        for (int i = 0; i < 60 && l.state == 1; i++) Session.frames(1);
        assertEquals(0, l.state);
        assertFalse(s.endingPlaying);
        assertFalse(l.running);
        assertEquals(224, l.hero.x);
        assertEquals(176, l.hero.y);
        assertEquals(224, l.enemies[1].x);
        assertEquals(112, l.enemies[1].y);
    }

    @Test
    public void timeUpEndsInTheResults() throws Exception {
        GameScreen s = Session.start();
        App.trialMode = false;
        Session.play();
        // Half a second before timeLimit, one frame moves to phase 2 and idFinish. 15 frames later
        // comes idPrepare, after maxCountA more idGo, then countB runs to maxCountB before the
        // results Form.
        s.elapsedMillis = s.level.timeLimit - 500;
        Session.frames(1);
        assertEquals(2, s.phase);
        assertEquals(s.idFinish, s.level.state);
        Session.frames(15);
        assertEquals(s.idPrepare, s.level.state);
        Session.frames(s.maxCountA);
        assertEquals(s.idGo, s.level.state);
        for (int i = 0; i < 1000 && s.countB < s.maxCountB; i++) Session.frames(1);
        Session.frames(1);
        assertTrue(Session.current() instanceof Form);
        App.midlet.commandAction(App.again, Session.current());
        Session.stopLoop();
        App.trialMode = true;
    }

    @Test
    public void wallsStopTheHeroAndATurnWaitsForTheWayToOpen() throws Exception {
        Level l = Session.start().level;
        Session.play();
        Session.key(Canvas.LEFT);
        Session.frames(14);
        // Tile (11, 11) at x 176 is the last open tile to the left, and one more frame leaves the
        // hero there.
        assertEquals(176, l.hero.x);
        assertFalse(l.player.moving);
        Session.frames(1);
        assertEquals(176, l.hero.x);
        assertEquals(176, l.hero.y);
        Session.key(Canvas.RIGHT);
        Session.frames(1);
        // Up is held from tile (11, 12), where the way above is shut, and is taken at (11, 13), x
        // 208.
        Session.key(Canvas.UP);
        Session.frames(4);
        assertEquals("(10, 12) is wall", 0, l.player.direction);
        Session.frames(4);
        assertEquals("(10, 13) is open", 1, l.player.direction);
        assertEquals(208, l.hero.x);
        assertTrue(l.hero.y < 176);
    }

    @Test
    public void theTunnelRowWrapsBothWays() throws Exception {
        Level l = Session.start().level;
        Session.play();
        l.hero.x = 16;                            // tile (7, 1), next to the tunnel
        l.hero.y = 112;
        Session.key(Canvas.LEFT);
        for (int i = 0; i < 10; i++) {
            Session.frames(1);
            // The maze is 464 pixels (29 tiles) wide, and the hero's x stays inside it on every
            // frame while passing the tunnel.
            assertTrue(l.hero.x >= 0 && l.hero.x < 464);
        }
        assertTrue(l.hero.x > 400);
        Session.key(Canvas.RIGHT);
        for (int i = 0; i < 12; i++) {
            Session.frames(1);
            assertTrue(l.hero.x >= 0 && l.hero.x < 464);
        }
        assertTrue(l.hero.x < 48);
        assertEquals(112, l.hero.y);
    }

    @Test
    public void bonusDoublesWithinOnePowerUpTo3200() throws Exception {
        Level l = Session.start().level;
        Session.play();
        l.running = true;
        l.cells[cell(11, 14)] = 0x42;
        // Each enemy eaten in one power doubles the bonus, which stops at 3200. The second pellet
        // while the power is on does not reset it, so 1600 is followed by 3200.
        long[] bonus = {200, 400, 800, 1600, 3200, 3200};
        for (int n = 0; n < 6; n++) {
            if (n == 4) {
                // two enemies home again, and a second pellet while the power is on
                l.enemyAi[0].mode = 0;
                l.enemyAi[1].mode = 0;
                l.cells[cell(11, 14)] = 0x42;
            }
            meet(l, n % 4);
            assertEquals(2, l.state);
            assertEquals(bonus[n], l.bonus);
            // Fifteen finishFrame calls let the eating pause run out before the next meeting.
            for (int f = 0; f < 15; f++) l.finishFrame(60);
        }
    }

    @Test
    public void respawnAfter96FramesOnlyWithALifeLeft() throws Exception {
        Level l = Session.start().level;
        Session.play();
        l.running = true;
        // He is off the start tile, so the respawn shows as x returning to 224.
        l.hero.x = 208;                           // off his start tile
        meet(l, 1);
        assertEquals(1, l.state);
        // State 1 lasts through 95 frames and ends on the 96th.
        for (int f = 1; f < 96; f++) l.finishFrame(60);
        assertEquals(1, l.state);
        l.finishFrame(60);
        assertEquals(0, l.state);
        assertEquals(224, l.hero.x);
        assertFalse(l.running);
        // Caught with no lives, lives go to -1 and state 1 does not end within 200 frames.
        l.player.lives = 0;
        l.running = true;
        meet(l, 1);
        assertEquals(-1, l.player.lives);
        for (int f = 0; f < 200; f++) l.finishFrame(60);
        assertEquals(1, l.state);
    }
}
