/*
 * Checks open play through the running game, then the ball and period rules with the loop held.
 * The a–f jobs drive a quick match, the friendly clock, music across hide and show, the pause
 * menu, a cup round into extra time and the cheat menu through Phone key presses and frames. The r
 * jobs place the ball with ball() and step Actor, or call Match.update and advancePeriod inside
 * Phone.still. NAME_ASCENDING fixes the letter order, all jobs share the game's static state, and
 * goal() skips a replay so the kickoff can be checked at once.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Match play: the jobs through keys and frames, then the rules with the loop held. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchPlayJobs {
    static final int FIRE = Phone.FIRE, UP = Phone.UP, DOWN = Phone.DOWN, GOAL = Play.GOAL,
            POST = Play.POST, BAR = Actor.BAR;

    /** Goal n as the results screen lists it: side, scorer's name, minute. */
    static void logged(int n, int side, Camera scorer, int minute) {
        // Row n of eventLog holds side, scorer slot, scorer's team side and minute. Home scorers
        // are stored by position index into positionNames and away ones by squad index into
        // playerLastNames[1]. Either way the String must be the very object in the scorer's
        // last-name slot, hence assertSame.
        byte[] e = ((byte[][]) Phone.get("eventLog"))[n];
        assertArrayEquals("goal " + n, new int[] {side, scorer.team.side, minute},
                new int[] {e[0], e[2], e[3]});
        assertSame(MatchCanvas.playerLastNames[side][scorer.number],
                side == 0 ? MatchCanvas.positionNames[e[1]] : MatchCanvas.playerLastNames[1][e[1]]);
    }

    @Test
    public void a_quickMatchPassRunScoreConcedeHalfTimeResults() throws Exception {
        Play.leave();
        Phone.open(0);
        long frame = MatchCanvas.frameCounter;
        Phone.press(FIRE);
        // Play.load(true) must run more than 110 frames of loading before the kickoff.
        Play.load(true);
        assertTrue("the loading ran its ticks", MatchCanvas.frameCounter - frame > 110);
        // State 2 is the kickoff, waiting in subState 4 for the taker.
        assertTrue(Phone.until(5, () -> Match.state == 2 && Match.subState == 4));
        Camera taker = Camera.holder, k = Match.home.keeper, u = Match.home.players[6];
        assertTrue("the user's No. 10 kicks off", taker == Match.home.players[10] && taker == Camera.userPlayer);
        // KEY7 turns the taker to facing 6, the -x way, without kicking; FIRE, the 5 key, then
        // plays the kickoff.
        Phone.press(Play.KEY7);
        assertTrue("7 turns him to -x; he waits", taker.facing == 6 && Match.state == 2);
        Phone.press(FIRE);
        assertTrue("5 kicks off", Match.state == 0 && Camera.holder != taker);
        // A pass back to the keeper, who stands in goal; the others are far off.
        Phone.still(() -> {
            // Both sides go 60000 away. u gets the ball 25000 in front of the -x goal line, facing
            // 2, and the keeper stands 2500 in front of that line, so once u turns the keeper is
            // the only mate he faces.
            Play.send(Match.away, 60000);
            Play.send(Match.home, 60000);
            Play.give(u, 25000 - GOAL, 0, 2);
            Play.put(k, 2500 - GOAL, 0, 0);
        });
        // Holding 7 for six frames must carry u more than 2000 toward -x and mark the keeper as
        // the pass target.
        Phone.hold(Play.KEY7);
        Phone.frames(6);
        Phone.release(Play.KEY7);
        assertTrue("7 runs him to -x; the keeper is marked", u.facing == 6 && u.worldX < 23000 - GOAL
                && Camera.holder == u && Phone.until(3, () -> Match.passTarget == k));
        Phone.press(FIRE);
        // Control follows the ball: the keeper becomes Camera.userPlayer once he holds it.
        assertTrue("the pass reaches the faced mate", Phone.until(60, () -> Camera.holder == k)
                && k == Camera.userPlayer);

        Play.scores(Match.home, () -> { });
        // lastTouch and minutes are read right after each goal, to compare with the log rows at
        // the end.
        Camera first = Camera.lastTouch;
        int minute1 = MatchCanvas.minutes;
        assertTrue("the replay", Play.drive(80, () -> MatchCanvas.screenState == 2));
        // FIRE skips the replay, and then the conceding away side kicks off.
        Phone.press(FIRE);
        assertTrue(Phone.until(3, () -> Match.state == 2));
        assertSame("the conceding side kicks off", Match.away.players[10], Camera.holder);
        Play.scores(Match.away, () -> { });
        Camera second = Camera.lastTouch;
        int minute2 = MatchCanvas.minutes;
        Play.playOn();
        Play.millis(6000);
        // The clock must stop at 45 in state 9, after which matchPhase turns 2 and the ends swap.
        assertTrue("half time", Play.drive(200, () -> Match.state == 9) && MatchCanvas.minutes == 45
                && Phone.until(50, () -> MatchCanvas.matchPhase == 2));
        assertTrue("ends swapped", !Match.home.leftToRight && Match.away.leftToRight);
        Play.playOn();
        Play.millis(60000);
        Play.scores(Match.home, () -> { });
        // After the swap the home goal is scored at -x, so Actor.scoredAt is -1.
        assertEquals("home now scores at -x", -1, Actor.scoredAt);
        Camera third = Camera.lastTouch;
        int minute3 = MatchCanvas.minutes;
        Play.millis(2000);
        Play.toResults();
        // minute3 >= 45 shows that the second-half goal is logged with the running match minute.
        assertTrue(Match.home.goals == 2 && Match.away.goals == 1 && minute3 >= 45);
        logged(0, 0, first, minute1);
        logged(1, 1, second, minute2);
        logged(2, 0, third, minute3);
    }

    @Test
    public void b_friendlyClockRunsAtTheChosenDuration() throws Exception {
        Play.leave();
        Phone.open(1);
        // RIGHT is pressed until matchMinutes reads 10, at most six times.
        for (int i = 0; i < 6 && MatchCanvas.matchMinutes != 10; i++)
            Phone.press(Phone.RIGHT);
        Phone.press(FIRE, 4);
        assertEquals("the line-up", 52, Phone.menu());
        Phone.press(FIRE);
        Play.load(false);
        // 90 minutes in 10: 9 game seconds a second, over 25 frames of open play.
        double rate = 0;
        // Ninety minutes in ten gives 90 * 60 / 600 = 9 game seconds per real second. A 25-frame
        // sample counts only if play stayed in state 0 throughout; a stoppage discards it and
        // another is taken, six tries at most.
        for (int i = 0; rate == 0; i++) {
            assertTrue(i < 6);
            Play.playOn();
            Phone.frames(1);
            long t = System.currentTimeMillis();
            int c = MatchCanvas.minutes * 60 + MatchCanvas.seconds;
            for (int f = 0; f < 25 && Match.state == 0; f++)
                Phone.frames(1);
            if (Match.state == 0)
                rate = (MatchCanvas.minutes * 60 + MatchCanvas.seconds - c) * 1000.0
                        / (System.currentTimeMillis() - t);
        }
        assertEquals(9, rate, 1.5);
    }

    @Test
    public void c_hideNotifyPausesAndShowNotifyRestartsTheMusic() throws Exception {
        Play.leave();
        MatchCanvas.musicOff = 0;
        // A song is started if none plays, so hide and show have one to stop and restart.
        if (MatchCanvas.player == null)
            MatchCanvas.playSong(7);
        Player song = MatchCanvas.player;
        Phone.canvas().hideNotify();
        Phone.canvas().showNotify();
        // showNotify must start a new Player for song 7, not resume the old object.
        assertTrue("the song starts again", song != MatchCanvas.player && MatchCanvas.currentSong == 7
                && MatchCanvas.player.getState() == Player.STARTED);

        Play.inPlay();
        Phone.canvas().hideNotify();
        try {
            // The first 200 ms let the loop settle; then 300 ms must pass with no frame and with
            // the pause menu up.
            Thread.sleep(200);
            long frame = MatchCanvas.frameCounter;
            Thread.sleep(300);
            assertEquals("no frames while hidden", frame, MatchCanvas.frameCounter);
            assertEquals("the pause menu", 217, Phone.menu());
        } finally {
            // showNotify runs even on failure, so later jobs do not start hidden.
            Phone.canvas().showNotify();
        }
        Phone.frames(3);
        // No song was playing in the match before hiding, so showing must not start one.
        assertNull("no song was playing", MatchCanvas.player);
        Phone.press(FIRE);
        assertEquals("continue", 4, MatchCanvas.screenState);
    }

    @Test
    public void d_pauseContinueOptionsQuitAskAndEndMatch() throws Exception {
        Play.inPlay();
        Phone.press(Play.SOFT);
        assertEquals(217, Phone.menu());
        // Ball x and stateTimer must stay put for three frames while the pause menu is open.
        int x = Actor.ball.worldX, timer = Match.stateTimer;
        Phone.frames(3);
        assertTrue("the match stands still", timer == Match.stateTimer && x == Actor.ball.worldX);
        Phone.press(FIRE);
        assertTrue("continue", Phone.until(5, () -> Match.stateTimer != timer));
        Phone.press(Play.SOFT);
        Phone.press(DOWN);
        Phone.press(FIRE);
        assertEquals("options", 204, Phone.menu());
        Phone.press(Phone.BACK);
        Phone.press(DOWN, 3);
        Phone.press(FIRE);
        // Quit and end match both open on no (menuIndex 1); exitChoice is 1 for quit and 0 for end
        // match, and UP selects yes.
        assertTrue("quit asks, no first", Phone.menu() == 216 && MatchCanvas.menuIndex == 1
                && (Integer) Phone.get("exitChoice") == 1);
        Phone.press(FIRE);
        Phone.press(DOWN, 2);
        Phone.press(FIRE);
        assertEquals("end match asks", 0, Phone.get("exitChoice"));
        Phone.press(UP);
        Phone.press(FIRE);
        assertEquals("end match returns to the main menu", 201, Phone.menu());
    }

    @Test
    public void e_cupResultGoesIntoTheRoundAndADrawnKnockoutGoesToExtraTime() throws Exception {
        Play.leave();
        Play.continueCup(2);
        Phone.press(FIRE);
        assertEquals("round 3 of group A: team 0 v team 3", 3, MatchCanvas.slotB);
        Phone.press(FIRE, 3);
        Play.load(false);
        Play.millis(2000);
        Play.toResults();
        int home = Match.home.goals, away = Match.away.goals;
        Phone.press(FIRE);
        assertEquals("the round's results", 214, Phone.menu());
        // fixtures[0][4] now holds team 0 against team 3 with the score just played.
        assertArrayEquals(new byte[] {0, 3, (byte) home, (byte) away}, MatchCanvas.fixtures[0][4]);
        Phone.press(FIRE);
        assertEquals("the group table", 211, Phone.menu());
        short[][] table = new short[4][7];
        int[] order = new int[4];
        MatchCanvas.computeRanking(0, table, order);
        // Team 0 must be top, and table[0][0] must be 6 plus 3 for a win, 1 for a draw or 0 for a
        // loss: 9 after a 2–1 win.
        assertTrue(order[0] == 0 && table[0][0] == 6 + (home > away ? 3 : home == away ? 1 : 0));
        Phone.press(FIRE, 2);
        assertEquals("the knockout tree", 212, Phone.menu());
        assertEquals("group A's winner", 0, MatchCanvas.fixtures[0][0][0]);
        Phone.press(FIRE, 4);
        Play.load(false);
        Play.millis(2000);
        // The drive stops at extra time or at a replay (screenState 2); only a level full time
        // passes both checks after it.
        assertTrue(Play.drive(600, () -> MatchCanvas.matchPhase == 3 || MatchCanvas.screenState == 2));
        assertEquals("level at full time", Match.home.goals, Match.away.goals);
        assertEquals("extra time", 3, MatchCanvas.matchPhase);
    }

    static void cheat(int key) {
        Play.playOn();
        Phone.press(Play.STAR);
        // stateTimer is kept to prove play waits while the cheat menu is open.
        int timer = Match.stateTimer;
        Phone.frames(2);
        assertTrue("* opens the menu, play waits", (Boolean) Phone.get("cheatMenu")
                && timer == Match.stateTimer);
        Phone.press(key);
    }

    @Test
    public void f_cheatMenuGoalsForEachSideAndPowerCut() throws Exception {
        Play.leave();
        // Key codes 48, 52, 49 and 55 are the digits 0, 4, 1 and 7, typed from the main menu.
        for (int key : new int[] {48, 52, 49, 55})
            Phone.press(key);
        assertTrue("0 4 1 7", (Boolean) Phone.get("cheatEnabled"));
        try {
            Play.inPlay();
            // UP is the 2 entry: a home goal, leaving state 1. Key 51 is 3, an away goal. Key 49
            // is 1, the power cut that ends the match at 2–1 on results menu 210.
            cheat(UP);
            assertEquals("2: a home goal", 1, Match.home.goals);
            assertEquals(1, Match.state);
            cheat(51);
            assertEquals("3: an away goal", 1, Match.away.goals);
            cheat(UP);
            cheat(49);
            assertTrue("1: the power cut ends it", Phone.menu() == 210 && Match.home.goals == 2
                    && Match.away.goals == 1);
        } finally {
            Phone.set("cheatEnabled", false);
        }
    }

    static Actor ball(int x, int y, int z, int sx, int sz) {
        // The ball rolls from home No. 9, then its height and vertical speed are set directly on
        // Actor.ball.
        Play.roll(Match.home.players[9], x, y, sx, 0);
        Actor.ball.worldZ = z;
        Actor.ball.speedZ = sz;
        return Actor.ball;
    }

    /** Match.update with Actor.scoredAt set, then the replay's end: the kickoff. */
    static void goal() {
        Match.update();
        assertEquals(1, Match.state);
        // subState 3 with resumeFromReplay set skips the replay, so the next update goes straight
        // to the kickoff in state 2.
        Match.subState = 3;
        Match.resumeFromReplay = true;
        Match.update();
        assertEquals(2, Match.state);
    }

    @Test
    public void r1_goalOnlyBetweenThePostsAndUnderTheBarForTheSideAttackingThatEnd() throws Exception {
        Play.leave();
        Phone.still(() -> {
            // y, z, then 1 a goal, 0 past the post or over the bar, 2 back off the post or the bar
            int[][] shots = {{0, 0, 1}, {POST - 100, 0, 1}, {100 - POST, BAR - 300, 1},
                {POST + 300, 0, 2}, {POST + 2000, 0, 0}, {0, BAR + 200, 2}, {0, BAR + 1000, 0}};
            // y 0, just inside POST, or just under BAR is a goal. POST + 2000 or BAR + 1000 is a
            // miss. POST + 300 or BAR + 200 hits the frame and comes back. Each shot is tried at
            // both ends.
            for (int end = -1; end <= 1; end += 2)
                for (int[] s : shots) {
                    // From GOAL - 500 at 1000 a step, the ball reaches GOAL + 500 in one step. Off
                    // the frame it is put on the line at end * GOAL, moving back.
                    Actor b = ball(end * (GOAL - 500), s[0], s[1], end * 1000, 0);
                    b.step();
                    String at = s[0] + " " + s[1] + " " + end;
                    assertEquals(at, s[2] == 1 ? end : 0, Actor.scoredAt);
                    assertEquals(at, s[2] == 2 ? end * GOAL : end * (GOAL + 500), b.worldX);
                    assertEquals(at, s[2] == 2 ? -end : end, Integer.signum(b.speedX));
                    // A goal's ball must stay inside the net for 20 more steps: |x| within GOAL +
                    // NET, |y| < POST, z < BAR.
                    for (int i = 0; i < 20 && s[2] == 1; i++) {
                        b.step();
                        assertTrue("the net holds it", Math.abs(b.worldX) <= GOAL + Actor.NET
                                && Math.abs(b.worldY) < POST && b.worldZ < BAR);
                    }
                }
            MatchCanvas.matchMode = 0;
            MatchCanvas.matchPhase = 1;
            Match.home.goals = Match.away.goals = 0;
            // A goal at +x, at -x after the ends swap, then at +x for away: each for the attackers,
            // and after the replay the other side kicks off.
            for (int g = 0; g < 3; g++) {
                // Expected {home goals, away goals, kicking-off side}: {1, 0, 1}, then {2, 0, 1}
                // with home attacking -x, then {2, 1, 0} for away at +x; each time the side that
                // conceded kicks off.
                Match.state = 0;
                Match.home.leftToRight = g == 0;
                Match.away.leftToRight = g == 2;
                Actor.scoredAt = g == 1 ? -1 : 1;
                goal();
                assertArrayEquals("goal " + g, new int[] {g < 2 ? g + 1 : 2, g / 2, g < 2 ? 1 : 0},
                        new int[] {Match.home.goals, Match.away.goals, Camera.holder.team.side});
            }
        });
    }

    @Test
    public void r2_ballRollsWithFrictionAndBouncesWithTwoFifths() throws Exception {
        Play.leave();
        Phone.still(() -> {
            Actor b = ball(0, 0, 0, 1600, 0);
            b.step();
            // A ground ball moves its full speed first, then loses a sixteenth: 1600 - 100 = 1500.
            assertEquals(1600, b.worldX);
            assertEquals("a sixteenth off on the ground", 1500, b.speedX);
            for (int i = 0; i < 200 && b.speedX != 0; i++)
                b.step();
            int x = b.worldX;
            b.step();
            assertEquals("it comes to rest", x, b.worldX);
            // Dropped from z 1000 with speedZ -700; in the air speedX keeps 1000.
            b = ball(0, 0, 1000, 1000, -700);
            b.step();
            assertEquals("none in the air", 1000, b.speedX);
            int n = 0;
            for (int i = 0; i < 100 && (b.worldZ > 0 || b.speedZ != 0); i++) {
                // fall is speedZ after this step's 200 of gravity. A bounce sends the ball up at
                // 2/5 of that and keeps 3/4 of speedX less a sixteenth: a fall of -1000 bounces at
                // 400, and a run of 1000 becomes 750 - 46 = 704.
                int fall = b.speedZ - 200, run = b.speedX * 3 / 4;
                b.step();
                if (b.worldZ == 0 && b.speedZ > 0 && ++n > 0) {
                    assertEquals("2/5 of the fall", -fall * 2 / 5, b.speedZ);
                    assertEquals("3/4 of the run, less a sixteenth", run - (run >> 4), b.speedX);
                    assertTrue(fall < -600);
                }
            }
            // Every counted bounce fell faster than 600, and a slower landing stays down, ending
            // with z and speedZ both 0 after at least two bounces.
            assertTrue("slower than 600 it stays down", n > 1 && (b.worldZ | b.speedZ) == 0);
        });
    }

    @Test
    public void r3_periodsRunToExtraTimePenaltiesAndTheResults() throws Exception {
        Play.leave();
        Phone.still(() -> {
            MatchCanvas.matchMode = 0;
            MatchCanvas.matchPhase = 1;
            // With both allowed, a level match goes on to extra time and then to penalties.
            Phone.set("extraTimeAllowed", true);
            Phone.set("penaltiesAllowed", true);
            Match.home.goals = Match.away.goals = Match.kickoffTeam = 0;
            Match.home.leftToRight = true;
            Match.away.leftToRight = false;
            // From phase 1, each advancePeriod moves one phase: 2 starts the clock at 45, 3 at 0
            // and 4 at 15. The ends swap each time, so home attacks +x only in phase 3, and every
            // phase starts with a kickoff (state 2).
            for (int phase = 2; phase <= 4; phase++) {
                MatchCanvas.advancePeriod();
                assertEquals(phase, MatchCanvas.matchPhase);
                assertEquals(phase == 2 ? 45 : phase == 4 ? 15 : 0, MatchCanvas.minutes);
                assertTrue(Match.home.leftToRight == (phase == 3) && Match.state == 2);
            }
            // Still level after phase 4, the next advance goes to the shoot-out, phase 99, with
            // home first and attacking +x; the advance after that shows results menu 210.
            MatchCanvas.advancePeriod();
            assertEquals("level after extra time: penalties", 99, MatchCanvas.matchPhase);
            assertTrue(Match.state == 8 && Match.home.leftToRight && Match.penaltyTaker.team == Match.home);
            MatchCanvas.advancePeriod();
            assertEquals("then the results", 210, Phone.menu());
            // Home kicked off the match; after a home goal away kicks off, and the second half too.
            MatchCanvas.matchPhase = 1;
            // Home kicked off, so after the home goal away kicks off; advancing to the second half
            // must also give the kickoff to away, the side that did not start.
            Match.kickoffTeam = Match.state = 0;
            Actor.scoredAt = 1;
            goal();
            MatchCanvas.advancePeriod();
            assertEquals("the side that did not start kicks off the second half", 1, Camera.holder.team.side);
        });
    }
}
