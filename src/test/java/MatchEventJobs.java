/*
 * Checks match stoppages and what they record through the running game, then checks the restart,
 * shoot-out and replay-ring rules directly. The a–f jobs press keys and step frames through Phone
 * and Play, with out, foul and restart setting up a stoppage and confirming the referee's notice
 * and the return to open play. The r jobs hold the loop inside Phone.still and call Match and
 * MatchCanvas on crafted positions. NAME_ASCENDING makes the letter prefixes the run order, and
 * every job works on the same static Match, MatchCanvas, Camera and Actor state.
 */
import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Match rules and events: the jobs through keys and frames, then the rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchEventJobs {
    static final int GOAL = Play.GOAL, TOUCH = Play.TOUCH, FIRE = Phone.FIRE;

    /** With the loop held, the ball goes over a line (y 0: the goal line home attacks) off side's man. */
    static void out(int side, int y) {
        Play.playOn();
        // The ball rolls from side's No. 9, so that side touched it last, which decides the
        // restart. For y 0 it starts just past the goal line home attacks, at y 20000, which is
        // wide of the goal as r1's corner cases show. Otherwise it starts at x 20000 on the given
        // y, so TOUCH + 100 puts it over a touch line.
        Phone.still(() -> Play.roll(Match.teams[side].players[9], y == 0 ? Play.dir() * (GOAL + 100)
                : 20000, y == 0 ? 20000 : y, 0, 0));
    }

    /** The user tackles the away holder beside him, the roll rigged to a foul. */
    static void foul() {
        Play.playOn();
        // Home No. 9 stands in when Camera.userPlayer.number is 0.
        Camera u = Camera.userPlayer.number > 0 ? Camera.userPlayer : Match.home.players[9];
        Phone.still(() -> {
            // Both face 6, the -x way, so the tackler put at x 2000 faces the away holder at x 0
            // on the same y.
            Play.give(Match.away.players[9], 0, 30000, 6);
            Play.put(u, 2000, 30000, 6);
        });
        // FIRE is the tackle here; inside Play.rigged its roll comes out as a foul, which
        // restart(6, 1) and d_'s counted home tackle and foul rely on.
        Play.rigged(() -> Phone.press(FIRE));
    }

    /**
     * Flattens teamStats into home 0–9 then away 10–19, the side * 10 + index layout that
     * counted() takes.
     */
    static int[] stats() {
        int[] s = new int[20];
        for (int i = 0; i < 20; i++)
            s[i] = MatchCanvas.teamStats[i / 10][i % 10];
        return s;
    }

    /** Waits for the restart, checks its notice and that play goes on; returns the stats at its start. */
    static int[] restart(int state, int side) {
        assertTrue(Phone.until(3, () -> Match.state == state));
        // The snapshot is taken as soon as the stoppage state appears, before the restart is
        // played, so a caller's diff covers the event that caused it and nothing after.
        int[] counted = stats();
        assertEquals("side of restart " + state, side, Match.restartTeam);
        // stateTimer is sampled so the notice can be shown running: after four frames it must have
        // risen yet stay under 50, with the match paused and the taker holding the ball.
        int t = Match.stateTimer;
        Phone.frames(4);
        assertTrue("the referee's notice", Match.subState == 0 && Match.stateTimer > t
                && Match.stateTimer < 50 && Match.isPaused() && Match.taker == Camera.holder);
        // State 0 is open play, as the onside pass in f_ shows; Play.drive must reach it within
        // its budget of 120.
        assertTrue("then play goes on", Play.drive(120, () -> Match.state == 0));
        return counted;
    }

    @Test
    public void a_throwInCornerGoalKickAndFreeKick() throws Exception {
        Play.quickMatch();
        // Away off the touch line gives a home throw-in (3, side 0). Away over the goal line home
        // attacks gives a home corner (4), and home over it an away goal kick (5). The user's
        // rigged foul gives an away free kick (6). Each restart waits for play to resume before
        // the next ball goes out.
        out(1, TOUCH + 100);
        restart(3, 0);
        out(1, 0);
        restart(4, 0);
        out(0, 0);
        restart(5, 1);
        foul();
        restart(6, 1);
    }

    @Test
    public void b_knockoutLevelAfterExtraTimeGoesToPenaltiesAndTheWinnerGoesThrough() throws Exception {
        Play.leave();
        Play.continueCup(3);
        Phone.press(FIRE, 6);
        // slotB is the user's opponent in this tie, kept to check who reaches the semi-final if
        // home loses.
        int rival = MatchCanvas.slotB;
        Play.load(false);
        Play.millis(2000);
        // Phase 4 is the second period of extra time, as r3 in MatchPlayJobs steps it; driving on
        // until 99 reaches the shoot-out.
        MatchCanvas.matchPhase = 4;
        assertTrue(Play.drive(300, () -> MatchCanvas.matchPhase == 99));
        // Log rows hold side, scorer, team side and minute, as logged() in MatchPlayJobs reads
        // them.
        byte[][] log = (byte[][]) Phone.get("eventLog");
        // Kicks alternate, home on even n and away on odd, while state 8, the shoot-out, holds; n
        // < 40 bounds a sudden death that never settles.
        for (int n = 0; Match.state == 8; n++) {
            int side = n % 2, goals = Match.teams[side].goals, kick = n;
            assertTrue(n < 40 && n == Match.penaltyCount && Match.penaltyTaker.team == Match.teams[side]);
            Play.hurry();
            // Play.hurry pushes the setup on, and subState 4 is awaited before each kick is
            // played.
            assertTrue(Phone.until(30, () -> Match.subState == 4));
            // Home's first kick goes through shootAtBar(true) and its later ones through
            // shootAtBar(false); away kicks are only hurried, so either side may score or miss.
            if (side == 0)
                Play.shootAtBar(n == 0);
            else
                Play.hurry();
            assertTrue(Phone.until(120, () -> Match.penaltyCount == kick + 1));
            boolean scored = Match.teams[side].goals > goals;
            // penaltyScored keeps ten marks, so kick n is read at n % 10; r2 checks the same ring.
            assertEquals("the grid mark of kick " + n, scored, Match.penaltyScored[n % 10]);
            // A scored penalty is logged like a goal, in row home goals + away goals - 1, and its
            // minute byte (index 3) must be -1.
            assertTrue(!scored || log[Match.home.goals + Match.away.goals - 1][3] == -1);
        }
        Play.toResults();
        // Match goals include the shoot-out, so the sides cannot be level.
        boolean won = Match.home.goals > Match.away.goals;
        assertNotEquals(Match.home.goals, Match.away.goals);
        Phone.press(FIRE, 2);
        // The semi-final's first slot holds team 0 after a home win and the kept rival otherwise;
        // the menu then shows the knockout tree, 212, after a win and 207 after a loss.
        assertEquals("the semi-final holds the winner", won ? 0 : rival, MatchCanvas.fixtures[1][0][0]);
        assertEquals(won ? 212 : 207, Phone.menu());
    }

    @Test
    public void c_replayAfterAGoalThenTheKickoff() throws Exception {
        Play.inPlay();
        int dir = Play.dir();
        // Away is sent 60000 back and home to x 0. The ball rolls from 4000 short of the goal
        // line, moving 2500 on the first step and 2500 - 156 = 2344 on the second (the sixteenth
        // that r2 in MatchPlayJobs checks), so it crosses on the second step with nothing in its
        // way.
        Phone.still(() -> {
            Play.send(Match.away, -dir * 60000);
            Play.send(Match.home, 0);
            Play.roll(Match.home.players[9], dir * (GOAL - 4000), 0, dir * 2500, 0);
        });
        assertTrue(Phone.until(5, () -> Match.state == 1));
        // queueEnd at state 1 is kept so that its move by subState 2 shows the goal's frames went
        // into the ring.
        int send = MatchCanvas.queueEnd;
        assertTrue(Phone.until(20, () -> Match.subState == 2));
        assertNotEquals("the goal is recorded", send, MatchCanvas.queueEnd);
        short[] ring = (short[]) Phone.get("eventQueue");
        int frames = 0;
        // Each recorded frame starts with its length in shorts, so p + ring[p], wrapped at the
        // ring size 2580, jumps to the next frame; the walk counts the frames the replay has to
        // show.
        for (int p = MatchCanvas.queueStart; p != MatchCanvas.queueEnd; p = (p + ring[p]) % 2580)
            frames++;
        assertTrue(Play.drive(60, () -> MatchCanvas.screenState == 2));
        assertTrue(Phone.reach(2, 50, 2));
        long start = MatchCanvas.frameCounter;
        // The replay must hand back to screenState 4 within the recorded frames plus 20 and take
        // that many frames within 3, one recorded frame per tick.
        assertTrue("the replay ends by itself", Phone.reach(4, 0, frames + 20));
        assertEquals("a recorded frame a frame", frames, MatchCanvas.frameCounter - start, 3);
        assertTrue(Phone.until(3, () -> Match.state == 2));
        assertSame("the conceding side kicks off", Match.away.players[10], Camera.holder);
    }

    /** Checks that from before to now only the given statistics (side * 10 + index) rose, by one. */
    static void counted(String what, int[] before, int[] now, int... raised) {
        // Cloning leaves before as given. An index listed twice rises twice, and any other stat
        // that moved fails the array comparison. For raised 9, 3, 14, only home stats 9 and 3 and
        // away stat 4 may go up.
        int[] want = before.clone();
        for (int i : raised)
            want[i]++;
        assertArrayEquals(what, want, now);
    }

    @Test
    public void d_resultsCountWhatHappened() throws Exception {
        Play.quickMatch();
        Play.playOn();
        int[] s = stats();
        out(1, 0);
        counted("a home corner", s, restart(4, 0), 2);
        s = stats();
        out(0, -TOUCH - 100);
        // The ball goes over the other touch line off home, giving the away throw-in counted at 15
        // (away stat 5).
        counted("an away throw-in", s, restart(3, 1), 15);
        s = stats();
        foul();
        counted("a home tackle and foul, an away free kick", s, restart(6, 1), 9, 3, 14);
        // A one-element array lets the lambda store the snapshot, since a captured local must be
        // effectively final.
        int[][] shot = new int[1][];
        // The snapshot is taken in the callback, so against stats() afterwards only the home
        // shot's two entries, 0 and 1, may differ.
        Play.scores(Match.home, () -> shot[0] = stats());
        counted("a home shot on target", shot[0], stats(), 0, 1);
        Play.millis(2000);
        MatchCanvas.matchPhase = 2;
        Play.toResults();
        assertEquals(1, Match.home.goals - Match.away.goals);
        short[][] t = MatchCanvas.teamStats;
        // Every stat raised above must show: home 0–3, and away 4 (the free kick) and 5 (the
        // throw-in).
        assertTrue(t[0][0] > 0 && t[0][1] > 0 && t[0][2] > 0 && t[0][3] > 0 && t[1][4] > 0 && t[1][5] > 0);
    }

    static void streaker() {
        Actor s = Actor.streaker;
        // stateTimer is kept to prove the restart waits: it must not move while he crosses.
        int timer = Match.stateTimer;
        Phone.frames(2);
        int y = s.worldY;
        // Over three frames he must gain more than 1800 in y, above 600 a frame on average.
        Phone.frames(3);
        assertTrue("he runs across, play waits", Match.streakerActive && s.worldY > y + 1800
                && timer == Match.stateTimer);
        // Putting him on the touch line at y TOUCH lets him leave; after that the stoppage must
        // carry on.
        Phone.still(() -> s.worldY = TOUCH);
        assertTrue("he is gone", Phone.until(10, () -> !Match.streakerActive));
        assertTrue("play goes on", Phone.until(5, () -> Match.stateTimer != timer));
    }

    @Test
    public void e_streakerWithTheSpecialEventAndFromTheCheatMenu() throws Exception {
        Play.inPlay();
        // The flag is set with the loop held, so it is in place before the next stoppage.
        Phone.still(() -> Match.streakerDue = true);
        out(1, TOUCH + 100);
        assertTrue(Phone.until(3, () -> Match.state == 3));
        assertFalse("not in the first half", Match.streakerActive);
        // matchPhase 2 is the second half; the next throw-in must bring him on and clear
        // streakerDue.
        Phone.still(() -> MatchCanvas.matchPhase = 2);
        out(1, TOUCH + 100);
        assertTrue(Phone.until(3, () -> Match.state == 3));
        assertFalse(Match.streakerDue);
        streaker();
        Phone.set("cheatEnabled", true);
        try {
            Play.playOn();
            // With the cheat on, * opens the cheat menu and key code 52, the 4 key, calls the
            // streaker.
            Phone.press(Play.STAR);
            Phone.press(52);
            streaker();
        } finally {
            // The cheat is switched off even on failure, so * does not open the cheat menu in
            // later jobs.
            Phone.set("cheatEnabled", false);
        }
    }

    @Test
    public void f_aPassToAManPastTheSecondLastOpponentIsOffside() throws Exception {
        Play.quickMatch();
        int dir = Play.dir();
        Camera u = Match.home.players[9], m = Match.home.players[10];
        // The keeper in goal, and then No. 2 too, ahead of the mate; the rest far behind.
        for (int ahead = 2; ahead >= 1; ahead--) {
            int n = ahead;
            Play.playOn();
            Phone.still(() -> {
                Play.send(Match.home, -dir * 60000);
                Play.send(Match.away, -dir * 60000);
                // The away keeper stands 2500 in front of the goal home attacks. On the first pass
                // away No. 2 also stands at 60000, beyond the mate at 50000, so two opponents are
                // past him and he is onside. On the second pass only the keeper is: offside.
                Play.put(Match.away.keeper, dir * (GOAL - 2500), 0, 0);
                if (n == 2)
                    Play.put(Match.away.players[2], dir * 60000, 20000, 0);
                // u faces 2 when home attacks +x and 6 (-x) otherwise, so FIRE passes toward m.
                Play.give(u, dir * 10000, 0, dir > 0 ? 2 : 6);
                Play.put(m, dir * 50000, 0, 0);
            });
            Phone.press(FIRE);
            if (n == 2)
                assertTrue("onside: the pass is played", Match.state == 0 && Camera.receiver == m);
        }
        // The free kick is placed within 5000 of where m stood, and restart(7, 1) gives it to away
        // as state 7.
        assertEquals("offside: a free kick where he stood", dir * 50000, Actor.ball.worldX, 5000);
        restart(7, 1);
    }

    @Test
    public void r1_whichRestartForWhichSide() throws Exception {
        Play.leave();
        Phone.still(() -> {
            MatchCanvas.matchMode = 0;
            Match.streakerDue = false;
            // ball x, y, last touch, home attacking +x (1) or -x (0), then state, side
            int[][] cases = {{0, TOUCH + 10, 0, 1, 3, 1}, {-50000, -TOUCH - 10, 1, 0, 3, 0},
                {GOAL + 10, 20000, 1, 1, 4, 0}, {GOAL + 10, -20000, 0, 1, 5, 1},
                {-GOAL - 10, 20000, 0, 1, 4, 1}, {-GOAL - 10, 20000, 1, 1, 5, 0},
                {GOAL + 10, 20000, 0, 0, 4, 1}, {GOAL + 10, 20000, 1, 0, 5, 0}};
            // Worked case {-GOAL - 10, 20000, 0, 1, 4, 1}: home attacks +x and touched last over
            // its own goal line at -x, so away gets a corner. With away touching last it is
            // instead a home goal kick, as the sixth case shows (5, 0).
            for (int[] c : cases) {
                Match.state = 0;
                Match.home.leftToRight = c[3] == 1;
                Match.away.leftToRight = c[3] == 0;
                Play.roll(Match.teams[c[2]].players[5], c[0], c[1], 0, 0);
                Match.update();
                String at = Arrays.toString(c);
                // State, restartTeam and the new holder's side must all agree, and the ball must
                // be back in play with |x| < GOAL and |y| <= TOUCH.
                assertArrayEquals(at, new int[] {c[4], c[5], c[5]},
                        new int[] {Match.state, Match.restartTeam, Camera.holder.team.side});
                assertTrue(at, Math.abs(Actor.ball.worldX) < GOAL && Math.abs(Actor.ball.worldY) <= TOUCH);
            }
            // A foul: a penalty in the box the fouled side attacks, else a free kick where it was.
            Match.home.leftToRight = true;
            // Home No. 9 is fouled at GOAL - 30000 and then at GOAL - 50000 while attacking +x.
            // Within 44000 of the goal line it is a penalty (state 8) with the ball at 107008, the
            // x r2 hands changeState for a shoot-out. Farther out it is a free kick (6) where he
            // stood. Home restarts both.
            for (int x = 30000; x <= 50000; x += 20000) {
                Play.put(Match.home.players[9], GOAL - x, 20000, 2);
                Match.foul(Match.home.players[9]);
                assertArrayEquals(new int[] {x < 44000 ? 8 : 6, 0, x < 44000 ? 107008 : GOAL - x},
                        new int[] {Match.state, Match.restartTeam, Actor.ball.worldX});
            }
        });
    }

    @Test
    public void r2_shootOutEndsWhenOneSideCannotCatchUpOrAfterAnUnevenSuddenDeathPair() throws Exception {
        Play.leave();
        Phone.still(() -> {
            // Kicks in turn, home first: 1 in, 0 out; over after the last.
            for (String c : new String[] {"101010", "010101", "1111111110", "1111111111111110"}) {
                // Best of five pairs: "101010" is 3–0 after six kicks with two each left, so away
                // cannot catch up, and "010101" is the same the other way. "1111111110" is 5–4
                // after ten. "1111111111111110" is level at 5–5, 6–6 and 7–7, then 8–7 once away
                // misses the sixteenth kick. Every kick must find state 8, and state 9 follows the
                // last.
                MatchCanvas.matchPhase = 99;
                Match.penaltyCount = Match.home.goals = Match.away.goals = 0;
                // changeState(8, 0, ...) starts the shoot-out with home, so kick k belongs to side
                // k % 2.
                Match.changeState(8, 0, 107008, 0);
                for (int k = 0; k < c.length(); k++) {
                    assertTrue(c + " kick " + k, Match.state == 8 && Match.penaltyTaker.team == Match.teams[k % 2]);
                    Match.penaltyResult(c.charAt(k) == '1');
                    assertEquals(c.charAt(k) == '1', Match.penaltyScored[k % 10]);
                }
                assertEquals(c + " is over", 9, Match.state);
            }
        });
    }

    @Test
    public void r3_replayRingDropsWholeOldestFrames() throws Exception {
        Play.leave();
        Phone.still(() -> {
            // screenState 4 is set for the recording and put back to 2 in finally, even after a
            // failed assertion.
            MatchCanvas.screenState = 4;
            Match.state = MatchCanvas.queueStart = MatchCanvas.queueEnd = 0;
            MatchCanvas.queueWrapped = false;
            short[] ring = (short[]) Phone.get("eventQueue");
            // kept models the ring: the start and length of each frame still held, with used
            // counting the shorts they fill.
            ArrayDeque<int[]> kept = new ArrayDeque<>();
            int used = 0;
            try {
                for (int f = 0; f < 400; f++) {
                    // Frame f records f * 7 % 33 events, from 0 to 32, taking 3 shorts plus 4 per
                    // event: f = 5 records 2 events in 11 shorts, and 32 events need 131.
                    int sprites = f * 7 % 33, len = 3 + 4 * sprites, start = MatchCanvas.queueEnd;
                    MatchCanvas.startRecordFrame();
                    for (int i = 0; i < sprites; i++)
                        MatchCanvas.queueEvent(f % 6, i, -i, false, true, f, 1);
                    MatchCanvas.queueFlush();
                    // A frame that would overflow 2580 evicts the oldest frames whole, never part
                    // of one, so queueStart must land on the oldest frame kept.
                    while (used + len > 2580)
                        used -= kept.removeFirst()[1];
                    kept.addLast(new int[] {start, len});
                    used += len;
                    assertEquals("oldest kept frame", kept.peekFirst()[0], MatchCanvas.queueStart);
                    assertEquals((start + len) % 2580, MatchCanvas.queueEnd);
                    for (int[] k : kept)
                        assertEquals("frame length at " + k[0], k[1], ring[k[0]]);
                    // The last short of a frame with events holds f, the sixth value given to
                    // queueEvent.
                    assertTrue(sprites == 0 || ring[(start + len - 1) % 2580] == f);
                }
            } finally {
                MatchCanvas.screenState = 2;
            }
        });
    }
}
