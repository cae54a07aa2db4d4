/*
 * Helpers that start a match and then stage scenes in it. leave and quickMatch walk the menus,
 * load hurries the loading screen, and drive plays on, pressing FIRE for the user's set pieces and
 * cutting long waits. Scenes are placed by writing Camera, Actor and Match statics and fields
 * inside Phone.still, so the paint loop never sees a half-built setup. rigged swaps the canvas's
 * Random for one fixed answer, and continueCup stores a made-up cup and opens it by continue.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.function.BooleanSupplier;

/** Match helpers: start and leave matches, set scenes up with the loop held, play on, shoot. */
final class Play {
    static final int GOAL = Actor.GOAL_LINE, POST = Actor.POST, TOUCH = Actor.TOUCH_LINE;
    /** Right-arrow (the 8192 softkey), 7 (facing -x), *. */
    static final int SOFT = -4, KEY7 = 55, STAR = 42, FIRE = Phone.FIRE;

    /** Waits out the loading screen; unless full, skips its idle ticks. */
    static void load(boolean full) {
        assertTrue("the loading screen", Phone.reach(6, 0, 8));
        // Each hop waits until stateTicks reaches its first number and then raises it to the
        // second, e.g. from 2 to 40; Math.max keeps a counter already past the target from going
        // back.
        for (int[] hop : full ? new int[0][] : new int[][] {{2, 40}, {42, 80}, {83, 120}}) {
            Phone.until(60, () -> MatchCanvas.stateTicks >= hop[0]);
            Phone.still(() -> MatchCanvas.stateTicks = Math.max(MatchCanvas.stateTicks, hop[1]));
        }
        // Up to 140 frames for screen 4, the match; the due streaker is cleared while the loop is
        // held.
        assertTrue("the match starts", Phone.reach(4, 0, 140));
        Phone.still(() -> Match.streakerDue = false);
    }

    static void quickMatch() throws Exception {
        leave();
        Phone.open(0);
        Phone.press(FIRE);
        load(false);
    }

    /** Open play in this match, or in a new quick match. */
    static void inPlay() throws Exception {
        // A new quick match is needed when off the match screen, in another mode, or with
        // matchPhase past 4.
        if (MatchCanvas.screenState != 4 || MatchCanvas.matchMode != 0 || MatchCanvas.matchPhase > 4)
            quickMatch();
        playOn();
    }

    /** Back to the main menu from anywhere. */
    static void leave() throws Exception {
        Phone.boot();
        Phone.set("cheatMenu", false);
        // Up to 40 steps: the softkey on the match screen and key code 0 on other non-menu
        // screens; on 217 the cursor moves to row 2 and on 216 to the row exitChoice names, then
        // FIRE; menus that go on with FIRE get FIRE, all others BACK.
        for (int i = 0; i < 40 && !(MatchCanvas.screenState == 2 && Phone.menu() == 201); i++) {
            int m = Phone.menu(), k = MatchCanvas.menuIndex;
            if (MatchCanvas.screenState != 2)
                Phone.press(MatchCanvas.screenState == 4 ? SOFT : 0);
            else if (m == 217 || m == 216)
                Phone.press(m == 217 ? (k == 2 ? FIRE : Phone.DOWN)
                        : k == (Integer) Phone.get("exitChoice") ? FIRE : Phone.UP);
            else
                Phone.press(m == 210 || m == 214 || m == 207 || m == 213 || m == 50 ? FIRE : Phone.BACK);
        }
        Phone.mainMenu();
    }

    /** The frame the wait of this state can be cut to: notices, CPU takers, celebration, whistle. */
    private static int cut() {
        // The lowest stateTimer each state may be raised to; hurry lifts the timer to it. E.g.
        // state 9 gives 39, 14 gives 45, 16 gives 85; in states 2..8 subState 0 gives 45 in state
        // 8, 0 in state 2, else 28, and subState 4 gives 24. A running streaker, or any other
        // case, gives 0.
        int s = Match.state, sub = Match.subState;
        return Match.streakerActive ? 0 : s == 1 ? (sub == 2 ? 49 : 0) : s == 9 ? 39 : s == 14 ? 45
                : s == 16 ? 85 : s < 2 || s > 8 ? 0 : sub == 0 ? (s == 8 ? 45 : s == 2 ? 0 : 28)
                : sub == 4 ? 24 : 0;
    }

    static void millis(int ms) {
        Phone.still(() -> Phone.set("matchMillis", ms));
    }

    /** 1 while home attacks +x, else -1. */
    static int dir() {
        // Sides change ends, so scene positions along x are multiplied by this.
        return Match.home.leftToRight ? 1 : -1;
    }

    static void hurry() {
        Phone.still(() -> Match.stateTimer = Math.max(Match.stateTimer, cut()));
    }

    /** Plays on until done: skips replays, kicks for the user's taker, cuts waits. */
    static boolean drive(int max, BooleanSupplier done) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            boolean match = MatchCanvas.screenState == 4;
            // FIRE on menu 50, and when the user's own player holds the ball in a set piece (state
            // above 1 but not 9, subState 4); otherwise a wait below cut() is shortened; otherwise
            // one frame passes.
            if (MatchCanvas.screenState == 2 && Phone.menu() == 50 || match && Match.state > 1
                    && Match.state != 9 && Match.subState == 4 && Camera.holder != null
                    && Camera.holder == Camera.userPlayer)
                Phone.press(FIRE);
            else if (match && Match.stateTimer < cut())
                hurry();
            else
                Phone.frames(1);
        }
        // Checked again after the loop so the answer holds whether the loop stopped on done or on
        // max.
        return done.getAsBoolean();
    }

    static void playOn() {
        assertTrue("no open play: state " + Match.state, drive(200,
                () -> MatchCanvas.screenState == 4 && Match.state == 0 && !Match.streakerActive));
    }

    static void toResults() {
        assertTrue("no results", drive(600, () -> MatchCanvas.screenState == 2 && Phone.menu() == 210));
    }

    static void put(Camera c, int x, int y, int facing) {
        c.worldX = x;
        c.worldY = y;
        // Speeds and cooldown are zeroed so the placed player neither drifts nor waits.
        c.speedX = c.speedY = c.cooldown = 0;
        c.facing = facing;
    }

    /** Sends a whole side (keeper too) to a line across the pitch at x. */
    static void send(Team t, int x) {
        for (int i = 0; i < 11; i++)
            put(t.players[i], x, (i - 5) * 7000, 0);
    }

    /** Gives c the ball at (x, y), facing f. */
    static void give(Camera c, int x, int y, int f) {
        // roll clears holder and receiver and places the ball; then c becomes holder with
        // holdTicks and action reset, and ballState is raised from roll's 3 to 4.
        roll(c, x, y, 0, 0);
        put(c, x, y, f);
        Camera.holder = c;
        Camera.holdTicks = c.action = 0;
        Actor.ballState = 4;
    }

    /** Sets the ball loose at (x, y) running (sx, sy), last touched by c. */
    static void roll(Camera c, int x, int y, int sx, int sy) {
        Camera.holder = Camera.receiver = null;
        Camera.lastTouch = c;
        Actor.ballState = 3;
        Actor.scoredAt = 0;
        Actor b = Actor.ball;
        b.worldX = x;
        b.worldY = y;
        b.speedX = sx;
        b.speedY = sy;
        b.worldZ = b.speedZ = 0;
    }

    /** Runs act (5 pressed or let go) with the aim bar in its middle, or near its top (wide). */
    static void atBar(boolean onTarget, Runnable act) {
        // The bar must show within 20 frames; then up to 80 frames for the window: wide means
        // rising at 117 or more, on target 97..103 rising or 103..109 falling.
        assertTrue("the aim bar shows", Phone.until(20, () -> MatchCanvas.showBar));
        assertTrue(Phone.until(80, () -> {
            int b = MatchCanvas.barPos;
            return !onTarget ? MatchCanvas.barDirUp && b >= 117
                    : MatchCanvas.barDirUp ? b >= 97 && b <= 103 : b >= 103 && b <= 109;
        }));
        act.run();
    }

    static void shootAtBar(boolean onTarget) {
        atBar(onTarget, () -> Phone.press(FIRE));
    }

    /**
     * Side t's No. 9 gets the ball 23000 short of the goal t attacks, the other side far off, until
     * t scores: the user shoots at the bar's middle (before runs just before), the CPU plays.
     */
    static void scores(Team t, Runnable before) {
        // Up to 12 tries until t's goals change; each waits for open play, puts No. 9 23000 short
        // of the goal line t attacks, facing it (2 for +x, 6 for -x), and sends the other side to
        // x 60000 the other way.
        int goals = t.goals;
        for (int i = 0; t.goals == goals; i++) {
            assertTrue("a goal in 12 tries", i < 12);
            playOn();
            int dir = t.leftToRight ? 1 : -1;
            Phone.still(() -> {
                give(t.players[9], dir * (GOAL - 23000), 0, dir > 0 ? 2 : 6);
                send(Match.teams[1 - t.side], -dir * 60000);
            });
            before.run();
            // Only the home side is the user's; away attacks are left to the CPU.
            if (t == Match.home)
                shootAtBar(true);
            Phone.until(90, () -> Match.state != 0);
        }
        assertEquals(1, Match.state);
    }

    /** Runs r with MatchCanvas.randomRange answering 99 % range (a tackle's 99 is a foul). */
    static void rigged(Runnable r) {
        // The old Random is kept and restored in finally even if r fails; only the no-argument
        // nextInt is replaced.
        Object rng = Phone.get("rng");
        Phone.set("rng", new Random() {
            @Override
            public int nextInt() {
                return 99;
            }
        });
        try {
            r.run();
        } finally {
            Phone.set("rng", rng);
        }
    }

    /** Continues a cup saved at this stage: team 0 in group A; firsts win 9-0, the rest draw. */
    static void continueCup(int stage) {
        // Team 0 of group 0, cupRound set to the stage, three-minute matches, not knocked out.
        MatchCanvas.teamGroup = MatchCanvas.slotA = MatchCanvas.difficulty = MatchCanvas.userGroup = 0;
        MatchCanvas.matchMinutes = 3;
        MatchCanvas.cupRound = stage;
        MatchCanvas.knockedOut = false;
        MatchCanvas.groupOrder = new byte[16];
        // Draw in order: group g holds teams 4g to 4g+3.
        for (int g = 0; g < 16; g++)
            MatchCanvas.groupOrder[g] = (byte) g;
        // Fixture k uses round k / 2 and its pair k % 2 from ROUND_PAIRS (two pairs of local
        // indexes per round, at positions 0,1 and 2,3); even k ends 9-0, odd k 0-0, e.g. k = 3 is
        // round 1's second pair, a draw.
        for (int g = 0; g < 4; g++)
            for (int k = 0; k < 6; k++)
                MatchCanvas.fixtures[g][k] = new byte[] {
                    (byte) (g * 4 + MatchCanvas.ROUND_PAIRS[k / 2][k % 2 * 2]),
                    (byte) (g * 4 + MatchCanvas.ROUND_PAIRS[k / 2][k % 2 * 2 + 1]),
                    (byte) (k % 2 == 0 ? 9 : 0), 0};
        // Stored, then opened through the cup's continue row so the game's own load path reads it
        // back.
        MatchCanvas.persistState(true);
        Phone.open(2);
        Phone.press(FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(FIRE);
        assertEquals(211, Phone.menu());
    }
}
