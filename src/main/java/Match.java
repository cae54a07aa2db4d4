/**
 * {@code Match} is the match state machine: kickoff, open play, goals,
 * restarts, penalties and the shoot-out, the whistle, the goal replay, the
 * streaker and the training drill.
 */
public class Match {
    /** The two sides. */
    public static Team home = new Team(0), away = new Team(1);

    /** Both sides by side index. */
    public static Team[] teams = {home, away};

    /**
     * 0 open play, 1 goal, 2 kickoff, 3 throw-in, 4 corner, 5 goal kick, 6
     * free kick, 7 offside, 8 penalty, 9 whistle, 14 to 16 the drill's
     * notice, run and result.
     */
    public static int state;

    /** Step within the state; 4 and up once a restart's taker is ready, 8 once he kicks. */
    public static int subState;

    /** Frames in the current state. */
    public static int stateTimer;

    /** Side that kicked off the period. */
    public static int kickoffTeam;

    /** Side that takes the current restart, or kicks off after a goal. */
    static int restartTeam;

    /** The player taking the current restart. */
    static Camera taker;

    /** Side whose pass is on its way. */
    static int passSide;

    /** True while the practice hint is shown. */
    public static boolean showingIntro;

    /** Frame before which the hint cannot be closed. */
    public static long introEndFrame;

    /** Hint shown, strings[104 + hintIndex]. */
    public static int hintIndex;

    /** The penalty taker. */
    public static Camera penaltyTaker;

    /** Kicks taken in the shoot-out. */
    public static int penaltyCount;

    /** Whether each kick of the current ten went in. */
    public static boolean[] penaltyScored = new boolean[10];

    /** True while the streaker is still to come in this match. */
    public static boolean streakerDue;

    /** True while the streaker runs. */
    public static boolean streakerActive;

    /** Set when the replay has ended. */
    public static boolean resumeFromReplay;

    /** Drill notice: 1 the first run, 2 again after a miss or time up, 6 after full marks. */
    public static int trainingResult;

    /** Time left in the drill, in 50 ms units. */
    public static int trainingTicks;

    /** True while the user may aim from a stop. */
    public static boolean allowAim;

    /** The player the pass marker shows, or null. */
    public static Camera passTarget;

    /** True from a match's reset to its first kickoff. */
    static boolean fresh;

    /** Time the drill started. */
    private static long drillStart;

    /** True while play stands still and only the ball moves. */
    public static boolean isPaused() {
        // Play stands still after a goal from subState 2, at the whistle, at the drill's notice
        // and result, during a restart's notice, and while the streaker runs.
        return state == 1 && subState >= 2 || state == 9 || state == 14
                || state == 16 || state >= 3 && state <= 8 && subState == 0
                || streakerActive;
    }

    /**
     * Enters a state. For a kickoff or a restart the ball is put at (x, y)
     * and the taker of the given side on it.
     *
     * @param team side that restarts: kicks off after a goal, takes the kick
     */
    public static void changeState(int s, int team, int x, int y) {
        state = s;
        // A goal starts at subState 1 and every other state at 0.
        subState = s == 1 ? 1 : 0;
        stateTimer = 0;
        allowAim = false;
        Camera.powerMode = 0;
        if (s == 1) {
            restartTeam = team;
            // A goal only records the kicking-off side and the wipe time; the ball and the players
            // stay where they are.
            MatchCanvas.wipeUntil = MatchCanvas.stateTicks + 30;
            return;
        }
        // The whistle and the drill states place neither the ball nor a taker.
        if (s == 9 || s >= 14)
            return;
        restartTeam = team;
        Team t = teams[team];
        int dir = t.leftToRight ? 1 : -1;
        Actor b = Actor.ball;
        b.worldX = x;
        b.worldY = y;
        b.worldZ = 0;
        b.speedX = 0;
        b.speedY = 0;
        b.speedZ = 0;
        Actor.scoredAt = 0;
        Camera.receiver = null;
        if (s == 2) {
            for (int side = 0; side < 2; ++side) {
                for (int i = 0; i < 11; ++i) {
                    Camera p = teams[side].players[i];
                    // spot leaves its result in Team.spotX and spotY, which are read at once.
                    teams[side].spot(p);
                    int d = teams[side].leftToRight ? 1 : -1;
                    // Outside practice, every player is kept in his own half at least 4000 from
                    // the centre. For a left-to-right side, a spot x of 20000 becomes -4000 and
                    // -30000 stays as it is.
                    p.worldX = MatchCanvas.matchMode == 2 ? Team.spotX : d * Math.min(Team.spotX * d, -4000);
                    p.worldY = Team.spotY;
                    p.speedX = 0;
                    p.speedY = 0;
                }
            }
            taker = t.players[10];
        } else if (s == 5) {
            taker = t.keeper;
        } else if (s == 8) {
            taker = t.players[10];
            for (int i = 1; i < 11; ++i) {
                Camera p = t.players[i];
                // In the shoot-out takers rotate by kick count: kicks 0 and 1 use number 10, 2 and
                // 3 number 9, and so on down to 1, then back to 10. Otherwise the best shooter
                // takes it, with player 10 kept on a tie with him.
                if (MatchCanvas.matchPhase == 99 ? p.number == 10 - penaltyCount / 2 % 10
                        : p.rating(1) > taker.rating(1))
                    taker = p;
            }
            penaltyTaker = taker;
            allowAim = true;
            // Everyone else waits outside the box, the keeper on his line.
            for (int side = 0; side < 2; ++side) {
                for (int i = 0; i < 11; ++i) {
                    Camera p = teams[side].players[i];
                    p.worldX = dir * 60000;
                    // Players stand 3000 apart across y from -33000 to 30000, the two sides
                    // interleaved, before the keeper is moved.
                    p.worldY = (i * 2 + side - 11) * 3000;
                }
            }
            Camera k = teams[1 - team].keeper;
            // The defending keeper waits 1500 in front of his goal line.
            k.worldX = dir * (Actor.GOAL_LINE - 1500);
            k.worldY = 0;
        } else {
            // The nearest player takes a throw-in, corner, free kick or offside kick. An offside
            // kick is counted as a free kick.
            taker = t.nearest(x, y, false);
            MatchCanvas.countStat(team, s == 3 ? MatchCanvas.statThrowIns
                    : s == 4 ? MatchCanvas.statCorners : MatchCanvas.statFreeKicks);
        }
        Camera.holder = taker;
        Camera.lastTouch = taker;
        Camera.holdTicks = 0;
        Actor.ballState = 1;
        // The taker stands 1800 behind the ball, facing the way his side attacks.
        taker.worldX = x - dir * 1800;
        taker.worldY = y;
        taker.facing = dir > 0 ? 2 : 6;
        taker.speedX = 0;
        taker.speedY = 0;
        // A free kick taker may aim only when he is in shooting range.
        allowAim |= s == 6 && taker.canAim();
        if (s == 2 && (MatchCanvas.matchMode == 2 || MatchCanvas.matchMode == 5)) {
            // Practice starts in open play with the ball at the user's feet and, at first, the hint.
            state = 0;
            Actor.ballState = 4;
            if (fresh && MatchCanvas.matchMode == 2) {
                showingIntro = true;
                hintIndex = 1;
                introEndFrame = MatchCanvas.frameCounter + 10;
            }
        }
        fresh = false;
        // The streaker comes on at the first stop after half time.
        if (streakerDue && s >= 3 && s <= 7 && MatchCanvas.matchPhase >= 2) {
            streakerDue = false;
            streakerActive = true;
        }
        MatchCanvas.setCameraFollow(true);
    }

    /**
     * A foul on the holder: a penalty when it was in the box he attacks,
     * else a free kick where it happened.
     */
    static void foul(Camera fouled) {
        int gx = fouled.goalX();
        // The box reaches 44000 out from the goal line and 43000 either side of the centre. The
        // penalty spot at 107008 is 28160 from the line.
        if (Math.abs(gx - fouled.worldX) < 44000 && Math.abs(fouled.worldY) < 43000) {
            changeState(8, fouled.team.side, gx > 0 ? 107008 : -107008, 0);
        } else {
            changeState(6, fouled.team.side, fouled.worldX, fouled.worldY);
        }
    }

    /** Runs the current state for one frame. */
    public static void update() {
        // Play waits while the streaker runs.
        if (streakerActive)
            return;
        ++stateTimer;
        Actor b = Actor.ball;
        switch (state) {
            case 0:
                if (MatchCanvas.matchMode == 5)
                    break;
                if (Actor.scoredAt != 0) {
                    // A ball in the +x goal counts for the side attacking +x. The side that
                    // conceded kicks off.
                    int scorer = home.leftToRight == Actor.scoredAt > 0 ? 0 : 1;
                    ++teams[scorer].goals;
                    MatchCanvas.refreshScoreImage();
                    MatchCanvas.recordEvent(scorer);
                    changeState(1, 1 - scorer, 0, 0);
                    break;
                }
                // The goal test runs first, so a ball crossing inside the posts is not also
                // treated as out.
                if (Math.abs(b.worldY) > Actor.TOUCH_LINE || Math.abs(b.worldX) > Actor.GOAL_LINE) {
                    ballOut();
                    break;
                }
                possession();
                // A practice try ends when the keeper holds the shot or the ball comes to rest.
                if (MatchCanvas.matchMode == 2 && (Camera.holder == away.keeper
                        && Camera.holdTicks > 15 || Camera.holder == null && Camera.powerMode == 3
                        && b.speedX == 0 && b.speedY == 0 && b.worldZ == 0))
                    changeState(2, 0, 0, 0);
                break;

            case 1:
                // After 15 frames the goal holds play. At 50 frames a real match hands over to the
                // replay screens and waits for resumeFromReplay, while practice starts the next
                // try.
                if (subState == 1 && stateTimer > 15) {
                    subState = 2;
                } else if (subState == 2 && stateTimer >= 50) {
                    if (MatchCanvas.matchMode == 0) {
                        subState = 3;
                        MatchCanvas.setState(2);
                        MatchCanvas.setMenuState(51);
                    } else {
                        // Practice: the next try is the user's again.
                        changeState(2, 0, 0, 0);
                    }
                } else if (subState == 3 && resumeFromReplay) {
                    resumeFromReplay = false;
                    changeState(2, restartTeam, 0, 0);
                }
                break;

            case 9:
                if (stateTimer > 40)
                    MatchCanvas.advancePeriod();
                break;

            case 14:
                // The notice lasts 50 frames. The run gets 1200 units of 50 ms, which is 60
                // seconds.
                if (stateTimer > 50) {
                    placeDrill();
                    drillStart = System.currentTimeMillis();
                    trainingTicks = 1200;
                    changeState(15, 0, 0, 0);
                }
                break;

            case 15:
                // The time comes from the wall clock, not frames. It reaches 0 after 60000 ms and
                // is kept from going negative.
                trainingTicks = Math.max(0,
                        1200 - (int) (System.currentTimeMillis() - drillStart) / 50);
                if (trainingTicks == 0)
                    changeState(16, 0, 0, 0);
                break;

            case 16:
                if (stateTimer > 90) {
                    // The result shows for 90 frames. The counters are then cleared and the notice
                    // starts again: 6 after full marks, otherwise 2.
                    trainingResult = Camera.drillScore >= 22 ? 6 : 2;
                    Camera.drillScore = 0;
                    Camera.drillHits = 0;
                    Camera.drillMisses = 0;
                    Camera.drillFailed = false;
                    MatchCanvas.refreshScoreImage();
                    changeState(14, 0, 0, 0);
                }
                break;

            default:
                // States 2 to 8 run as restarts.
                restart();
                break;
        }
    }

    /** A restart: the notice, then the taker plays the ball, or the penalty's kick is settled. */
    private static void restart() {
        if (subState == 0) {
            // The notice lasts 1 frame for a kickoff, 50 for a penalty and 30 otherwise.
            if (stateTimer >= (state == 2 ? 1 : state == 8 ? 50 : 30)) {
                subState = 4;
                stateTimer = 0;
            }
            return;
        }
        Camera h = Camera.holder;
        if (subState == 4 && h == taker) {
            // A computer taker plays after 25 frames; a user taker kicks through Camera.control.
            if (taker != Camera.userPlayer && stateTimer > 25) {
                if (state == 8 || allowAim) {
                    // The aim spread narrows with difficulty, from the full goal mouth down to
                    // 3000 inside each post.
                    int spread = MatchCanvas.pickByDifficulty(Actor.POST, Actor.POST - 1500,
                            Actor.POST - 3000);
                    taker.shoot(MatchCanvas.randomRange(-spread, spread), 12);
                } else {
                    taker.pass(taker.team.bestMate(taker));
                }
            }
            return;
        }
        // Outside the shoot-out, play returns to open play as soon as the taker no longer has the
        // ball.
        if (state != 8 || MatchCanvas.matchPhase != 99) {
            if (h != taker) {
                state = 0;
                subState = 0;
            }
            return;
        }
        // The shoot-out: the kick is settled by a goal, a save, the ball going wide or stopping.
        subState = 8;
        if (h == taker)
            return;
        Actor b = Actor.ball;
        possession();
        // The kick is decided once the ball is scored, held, out, stopped, or after 70 frames.
        if (Actor.scoredAt != 0 || Camera.holder != null || Math.abs(b.worldX) > Actor.GOAL_LINE
                || Math.abs(b.worldY) > Actor.TOUCH_LINE || stateTimer > 70
                || b.speedX == 0 && b.speedY == 0 && b.worldZ == 0)
            penaltyResult(Actor.scoredAt != 0);
    }

    /**
     * Scores a shoot-out kick and ends the shoot-out once a side cannot be
     * caught after five kicks each, or after a pair of sudden-death kicks.
     */
    static void penaltyResult(boolean scored) {
        int side = taker.team.side;
        penaltyScored[penaltyCount % 10] = scored;
        if (scored) {
            ++teams[side].goals;
            MatchCanvas.refreshScoreImage();
            MatchCanvas.recordEvent(side);
        }
        ++penaltyCount;
        int diff = home.goals - away.goals;
        // The sides' goal totals include the shoot-out goals. In the first ten kicks a side wins
        // once the other cannot catch up: after 6 kicks a lead of 3 beats the 2 kicks left. From
        // kick 10 on, any difference after a completed pair ends it.
        boolean over = penaltyCount <= 10
                ? diff > Math.max(0, 5 - penaltyCount / 2) || -diff > Math.max(0, 5 - (penaltyCount + 1) / 2)
                : penaltyCount % 2 == 0 && diff != 0;
        if (over) {
            // The shoot-out ends with the whistle.
            changeState(9, kickoffTeam, Actor.ball.worldX, Actor.ball.worldY);
        } else {
            // The next kick is always taken toward +x, from the spot at 107008.
            teams[1 - side].leftToRight = true;
            teams[side].leftToRight = false;
            changeState(8, 1 - side, 107008, 0);
        }
    }

    /** The ball over a line: a throw-in, a corner or a goal kick, or a new try in practice. */
    private static void ballOut() {
        Actor b = Actor.ball;
        if (MatchCanvas.matchMode == 2) {
            changeState(2, 0, 0, 0);
            return;
        }
        int last = Camera.lastTouch.team.side;
        int sy = b.worldY > 0 ? 1 : -1;
        if (Math.abs(b.worldY) > Actor.TOUCH_LINE) {
            // The throw-in is taken on the touchline, kept at least 4000 inside each goal line.
            changeState(3, 1 - last, MatchCanvas.clamp(b.worldX, 4000 - Actor.GOAL_LINE,
                    Actor.GOAL_LINE - 4000), sy * Actor.TOUCH_LINE);
            return;
        }
        int end = b.worldX > 0 ? 1 : -1;
        // The side defending an end is the one not attacking it: with home attacking +x, the +x
        // end is the away side's.
        int defending = home.leftToRight == end > 0 ? 1 : 0;
        if (last == defending) {
            // A corner sits 1000 in from the corner flag. A goal kick is taken 12000 out and 9000
            // from the centre, on the ball's side.
            changeState(4, 1 - defending, end * (Actor.GOAL_LINE - 1000), sy * (Actor.TOUCH_LINE - 1000));
        } else {
            changeState(5, defending, end * (Actor.GOAL_LINE - 12000), sy * 9000);
        }
    }

    /**
     * Gives a loose ball to the nearest player who reaches it; a keeper
     * may fail to hold a shot, and is then beaten for a moment.
     */
    static void possession() {
        if (Camera.holder != null)
            return;
        Actor b = Actor.ball;
        Camera best = null;
        int bestD = Integer.MAX_VALUE;
        // A practice try is one shot: the shooter's side does not play the ball again.
        for (int side = MatchCanvas.matchMode == 2 && Camera.powerMode == 3 ? 1 : 0; side < 2; ++side) {
            for (int i = 0; i < 11; ++i) {
                Camera p = teams[side].players[i];
                int d = Camera.distance(p);
                // Of the players who can reach the ball, the nearest wins it.
                if (p.inPlay() && p.reaches() && d < bestD) {
                    bestD = d;
                    best = p;
                }
            }
        }
        if (best == null)
            return;
        if (Actor.ballState == 2 && best.number == 0 && best.team != Camera.lastTouch.team) {
            int speed = MatchCanvas.approxLength(b.speedX, b.speedY);
            // A keeper with rating 2 facing a shot at speed 3200 holds it on rolls under 35+24-20
            // = 39. A computer-run keeper also gets a bonus by difficulty.
            int chance = 35 + best.rating(3) * 12 - (speed - 2000) / 60
                    + (best.team.controller == 1 ? MatchCanvas.pickByDifficulty(0, 8, 16) : 0);
            int roll = MatchCanvas.randomRange(0, 99);
            if (roll >= chance) {
                // A keeper who fails to hold the ball is locked out for 25 frames. On an odd roll
                // the ball runs on untouched.
                best.cooldown = 25;
                // Half the shots he cannot hold are pushed away, and may go out for a corner.
                if ((roll & 1) == 0) {
                    b.speedX = -b.speedX / 4;
                    b.speedY = MatchCanvas.randomRange(-1500, 1500);
                    b.speedZ = 600;
                    Camera.lastTouch = best;
                    Actor.ballState = 3;
                }
                return;
            }
        }
        best.take();
    }

    /** Starts the drill once the practice match reaches open play. */
    public static void startPractice() {
        // The drill is set up only once.
        if (Camera.focus != null)
            return;
        home.controller = 0;
        // The drill players are all built with nonzero numbers, so reset() leaves the shared
        // statics alone.
        Camera.focus = drillPlayer(0, 8);
        Camera.extras = new Camera[] {drillPlayer(1, 5), drillPlayer(1, 6)};
        Camera.extraCount = 2;
        trainingResult = 1;
        MatchCanvas.refreshScoreImage();
        changeState(14, 0, 0, 0);
    }

    /** A player of the drill, outside the teams' line-ups. */
    private static Camera drillPlayer(int side, int number) {
        Camera c = new Camera();
        c.team = teams[side];
        c.number = number;
        c.spriteId = 0;
        c.sprite = Sprite.all[0];
        c.layer = 0;
        c.reset();
        return c;
    }

    /** Places the drilled player with the ball, his two team-mates ahead and the others between. */
    private static void placeDrill() {
        Camera f = Camera.focus;
        f.worldX = -30000;
        f.worldY = 0;
        for (int i = 0; i < 2; ++i) {
            Camera m = home.players[9 + i];
            m.worldX = 10000;
            m.worldY = i == 0 ? -25000 : 25000;
            Camera.extras[i].worldX = -10000;
            Camera.extras[i].worldY = i == 0 ? 30000 : -30000;
        }
        // Home number 9 is the first target.
        Camera.drillTarget = home.players[9];
        f.take();
    }
}
