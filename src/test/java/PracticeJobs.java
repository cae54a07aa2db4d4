/*
 * Tests the practice modes against the live game. a_ plays shooting practice and b_ the passing
 * drill through real key presses. The r_ tests instead call Camera and Match logic directly inside
 * Phone.still, with keys, frames and state set by hand. Every test first backs out to the main
 * menu with Play.leave. The r_ tests restore frameCounter, the key masks, matchMode and the drill
 * state in finally, so later tests start from normal play.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Practice modes: shooting practice and the drill through keys and frames; the rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeJobs {
    static final int FIRE = Phone.FIRE, DOWN = Phone.DOWN;

    @Test
    public void a_shootingPracticeHintChargedShotsAndEndThroughPause() throws Exception {
        Play.leave();
        // Row 3 opens shooting practice; the user's player is home No. 10.
        Phone.open(3);
        Play.load(false);
        Camera u = Match.home.players[10];
        // x is kept so the hint check can show he has not moved.
        int x = u.worldX;
        Phone.frames(3);
        assertTrue("the hint; play waits", Match.showingIntro && Match.hintIndex == 1 && u.worldX == x
                && Camera.holder == u);
        // The hint can only be closed once frameCounter passes introEndFrame.
        assertTrue(Phone.until(20, () -> MatchCanvas.frameCounter > Match.introEndFrame));
        Phone.press(Phone.UP);
        assertFalse("a key closes it", Match.showingIntro);
        // First wide, at the keeper; then at full power at the bar's middle, the keeper away, until in.
        for (int shot = 0; Match.home.goals == 0; shot++) {
            // Shot 0 is a partial charge at the bar's top with the keeper in place; later shots
            // charge fully, aim at the middle and have the keeper moved to y 70000, off the goal.
            boolean wide = shot == 0;
            assertTrue("a goal in 4 shots", shot < 5);
            Phone.still(() -> {
                // 30000 short of the +x goal line, facing 2, with the ball.
                Play.give(u, Play.GOAL - 30000, 0, 2);
                if (!wide)
                    Play.put(Match.away.keeper, 0, 70000, 0);
            });
            // Holding 5 turns powerMode to 2; four more frames later a full charge must still be
            // 12 and the wide one still below it.
            Phone.hold(FIRE);
            assertTrue(Phone.until(3, () -> Camera.powerMode == 2));
            assertTrue("it charges to full", wide || Phone.until(40, () -> Camera.power == 12));
            Phone.frames(4);
            assertTrue(wide ? Camera.power < 12 : Camera.power == 12);
            Play.atBar(!wide, () -> Phone.release(FIRE));
            assertTrue("the shot is off", Phone.until(3, () -> Camera.powerMode == 3) && Camera.holder == null);
            // After each shot play resets with No. 10 holding the ball near the centre, |x| under
            // 5000, within 300 drive steps.
            assertTrue("the try starts again with the user's No. 10", Play.drive(300, () -> Match.state == 0
                    && Camera.holder == u && Camera.powerMode == 0) && Math.abs(u.worldX) < 5000);
            assertEquals("no clock", 0, MatchCanvas.minutes + MatchCanvas.seconds);
        }
        // The softkey pauses; two DOWNs and FIRE choose the end entry, UP and FIRE confirm it.
        Phone.press(Play.SOFT);
        Phone.press(DOWN, 2);
        Phone.press(FIRE);
        Phone.press(Phone.UP);
        Phone.press(FIRE);
        assertEquals("end practice returns to the main menu", 201, Phone.menu());
    }

    /** Once the drilled player has the ball, he passes to m; the two in the lanes stand clear. */
    static void pass(Camera f, Camera m) {
        // Up to 150 frames for f to hold the ball or the drill (state 15) to end.
        assertTrue(Phone.until(150, () -> Camera.holder == f || Match.state != 15));
        Phone.still(() -> {
            // The two lane players go to y 30000 or -30000, on the opposite side from m, out of
            // the pass's path.
            for (Camera e : Camera.extras)
                e.worldY = m.worldY < 0 ? 30000 : -30000;
        });
        // UP aims at a man above f (smaller y), otherwise RIGHT; FIRE then passes.
        Phone.press(m.worldY < f.worldY ? Phone.UP : Phone.RIGHT);
        Phone.press(FIRE);
    }

    @Test
    public void b_trainingDrillNoticeHitsMissesResultAndTheSoftkeyLeaves() throws Exception {
        Play.leave();
        Phone.open(4);
        // From row 4, two DOWNs and FIRE start the drill and its loading screen.
        Phone.press(DOWN, 2);
        Phone.press(FIRE);
        Play.load(false);
        // State 14 is the notice with trainingResult 1; hurry lifts its timer to 45 so state 15,
        // the drill, begins.
        assertTrue("the notice", Phone.until(5, () -> Match.state == 14) && Match.trainingResult == 1);
        Camera f = Camera.focus, nine = Match.home.players[9];
        assertSame(f, Camera.userPlayer);
        Play.hurry();
        assertTrue(Phone.until(10, () -> Match.state == 15));
        long start = System.currentTimeMillis();
        // Passes to the current target until one hits, within four tries and fewer than two
        // misses.
        for (int i = 0; Camera.drillHits == 0; i++) {
            assertTrue("a pass reaches the target", i < 4 && Camera.drillMisses < 2);
            int misses = Camera.drillMisses;
            pass(f, Camera.drillTarget);
            assertTrue(Phone.until(60, () -> Camera.drillHits > 0 || Camera.drillMisses > misses));
        }
        assertEquals("a hit scores", Camera.drillHits, Camera.drillScore);
        // trainingTicks counts down from 1200, at 50 ms each a minute; ticks used must match
        // elapsed ms / 50 within 10, e.g. 3000 ms gives 60.
        int used = 1200 - Match.trainingTicks, ms = (int) (System.currentTimeMillis() - start);
        assertEquals("the clock counts 50 ms units", ms / 50, used, 10);
        // Passing to the man who is not the target misses; the loop runs until the third miss ends
        // the drill.
        while (Match.state == 15) {
            int misses = Camera.drillMisses;
            assertTrue(misses < 3);
            // A pass to the other one misses (and so may a return pass that goes astray).
            pass(f, Camera.drillTarget == nine ? Match.home.players[10] : nine);
            assertTrue(Phone.until(80, () -> Camera.drillMisses > misses));
        }
        assertTrue("three misses end it", Match.state == 16 && Camera.drillFailed);
        // Hurrying state 16 (cut gives 85) restarts the drill at the notice with result 2 and all
        // counters zeroed.
        Phone.frames(3);
        Play.hurry();
        assertTrue("the result box, then again", Phone.until(10, () -> Match.state == 14));
        assertEquals(2, Match.trainingResult);
        assertEquals(0, Camera.drillHits + Camera.drillMisses + Camera.drillScore);
        // The softkey leaves for the main menu and drops the focus player and the extras.
        Phone.press(Play.SOFT);
        assertEquals("the main menu", 201, MatchCanvas.screenState == 2 ? Phone.menu() : 0);
        assertTrue(Camera.focus == null && Camera.extras == null);
    }

    @Test
    public void r1_powerChargesEveryOtherFrameToTwelveAndTheReleaseShootsWithIt() throws Exception {
        Play.leave();
        // Camera.control runs by hand with the loop held; the test sets frameCounter and the key
        // masks itself, with 256 standing for 5.
        long frame = MatchCanvas.frameCounter;
        Phone.still(() -> {
            MatchCanvas.matchMode = 2;
            Match.state = 0;
            Camera u = Match.home.players[10];
            try {
                // Two runs: 30 frames, then 8 (30 - 22), to check both the cap at 12 and a partial
                // charge.
                for (int frames = 30; frames > 0; frames -= 22) {
                    Play.give(u, 0, 0, 2);
                    Phone.set("keysDown", 256);
                    Phone.set("keysPressed", 256);
                    Camera.control(u);
                    assertTrue("5 starts the charge", Camera.powerMode == 2 && Camera.power == 0);
                    Phone.set("keysPressed", 0);
                    for (int i = 1; i <= frames; i++) {
                        // Power rises every second frame, min(12, i / 2), e.g. 7 frames give 3 and
                        // 30 give 12.
                        MatchCanvas.frameCounter = 1000 + i;
                        Camera.control(u);
                        assertEquals("power after " + i + " frames", Math.min(12, i / 2), Camera.power);
                    }
                    Phone.set("keysDown", 0);
                    Camera.control(u);
                    // Expected speed is (1800 + 200 * rating) * (power + 6) / 18, e.g. rating 2 at
                    // power 12 gives 2200 * 18 / 18 = 2200, compared with approxLength within 2%.
                    int speed = (1800 + u.rating(1) * 200) * (Camera.power + 6) / 18;
                    assertTrue("letting go shoots", Camera.powerMode == 3 && Camera.holder == null);
                    assertEquals(speed, MatchCanvas.approxLength(Actor.ball.speedX, Actor.ball.speedY), speed / 50);
                }
            } finally {
                MatchCanvas.frameCounter = frame;
                Phone.set("keysDown", 0);
                MatchCanvas.matchMode = 0;
            }
        });
    }

    @Test
    public void r2_drillScoresHitsAndMissesAndEndsThreeWays() throws Exception {
        Play.leave();
        Phone.still(() -> {
            // Mode 5 is the drill; each of three rounds restarts practice and ends it a different
            // way.
            MatchCanvas.matchMode = 5;
            Camera nine = Match.home.players[9], ten = Match.home.players[10];
            try {
                for (int ending = 0; ending < 3; ending++) {
                    Camera.releaseFocus();
                    Camera.clearDrill();
                    Match.startPractice();
                    Camera f = Camera.focus;
                    // Cooldowns zeroed and stateTimer at 50, so one update leaves the notice for
                    // state 15 with No. 9 as first target.
                    nine.cooldown = ten.cooldown = 0;
                    Match.stateTimer = 50;
                    Match.update();
                    assertTrue(Match.state == 15 && Camera.drillTarget == nine);
                    // The target reached is a hit, and the other one is next.
                    Play.roll(f, nine.worldX, nine.worldY, 0, 0);
                    Camera.updateDrill();
                    assertTrue("a hit", Camera.drillHits == 1 && Camera.drillScore == 1
                            && Camera.holder == nine && Camera.drillTarget == ten);
                    // The wrong man and a ball at rest miss; the drilled player gets the ball back.
                    Play.roll(f, nine.worldX, nine.worldY, 0, 0);
                    Camera.updateDrill();
                    Play.roll(f, 0, 50000, 0, 0);
                    Camera.updateDrill();
                    assertTrue("misses", Camera.drillMisses == 2 && Camera.holder == f);
                    if (ending == 0) {
                        // Ending 0: a ball 75000 behind f and rolling away gives the third miss.
                        Play.roll(f, f.worldX - 75000, 0, -900, 0);
                        Camera.updateDrill();
                        assertTrue("a ball far off: the third miss", Camera.drillFailed);
                    } else if (ending == 1) {
                        // Ending 1: a score of 21 plus one hit makes 22, full marks, which ends
                        // it.
                        Camera.drillScore = 21;
                        Play.roll(f, ten.worldX, ten.worldY, 0, 0);
                        Camera.updateDrill();
                        assertEquals("full marks", 22, Camera.drillScore);
                    } else {
                        // Ending 2: drillStart moved 60001 ms back, just past the minute, so the
                        // next update zeroes trainingTicks.
                        Phone.set(Match.class, "drillStart", System.currentTimeMillis() - 60001);
                        Match.update();
                        assertEquals("time up", 0, Match.trainingTicks);
                    }
                    assertEquals(16, Match.state);
                    // 91 updates carry state 16 back to notice 14 with trainingResult 6 after full
                    // marks, else 2, and the counters zeroed.
                    for (int i = 0; i < 91; i++)
                        Match.update();
                    assertArrayEquals("then again", new int[] {14, ending == 1 ? 6 : 2, 0},
                            new int[] {Match.state, Match.trainingResult, Camera.drillHits + Camera.drillMisses});
                }
            } finally {
                Camera.releaseFocus();
                Camera.clearDrill();
                MatchCanvas.matchMode = Match.state = 0;
            }
        });
    }
}
