/**
 * {@code Camera} is a footballer: one of the 22 players, the model on the
 * kit screens, or a player of the training drill. The statics hold who has
 * the ball, who the user controls, the shot's aim and power, and the drill.
 */
public class Camera extends Actor {
    /**
     * World step of each facing, 256 a unit: 0 up-left, 1 up, 2 up-right,
     * 3 right, 4 down-right, 5 down, 6 down-left, 7 left on the screen.
     */
    static final int[] DIR_X = {0, 181, 256, 181, 0, -181, -256, -181};
    /**
     * The diagonal 181 is about 256 divided by the square root of 2, so every facing step is about
     * 256 long. Negative y is facing 0's direction.
     */
    static final int[] DIR_Y = {-256, -181, 0, 181, 256, 181, 0, -181};

    /** The player the keys control. */
    public static Camera userPlayer;

    /** The player with the ball, or null. */
    public static Camera holder;

    /** Frames the holder has had the ball. */
    public static int holdTicks;

    /** The player who touched the ball last. */
    public static Camera lastTouch;

    /** Shot power, 12 full. */
    public static int power;

    /** 2 while the power charges, 3 once the shot is released. */
    public static int powerMode;

    /** Aim values at the two ends of the aim bar, across the goal mouth. */
    public static int aimMin, aimMax;

    /** The drilled player, or null outside the drill. */
    public static Camera focus;

    /** The players beside the drilled one. */
    public static Camera[] extras;

    /** Number of {@link #extras}. */
    public static int extraCount;

    /** Passes that reached their man in the drill; 22 is full marks. */
    public static int drillScore;

    /** True when the drill ended with too many misses. */
    public static boolean drillFailed;

    /** Passes that reached, and passes that missed, in the drill. */
    public static int drillHits, drillMisses;

    /** The player a pass is going to. */
    static Camera receiver;

    /** The team-mate the drilled player has to pass to. */
    static Camera drillTarget;

    /** The team, or null for the kit model. */
    public Team team;

    /** Shirt index, 0 the keeper. */
    public int number;

    /** 0 keeper, 1 defender, 2 midfielder, 3 forward. */
    public int role;

    /** Facing, see {@link #DIR_X}. */
    public int facing;

    /** Mood, raised by his goals and lowered by own goals. */
    public int morale;

    /** 0 none, 1 kicking, 2 tackling, 4 shooting. */
    public int action;

    /** Pixels per frame of the aim bar. */
    public int aimSpeed;

    /** Frames left of the action, and before he may touch the ball again. */
    int actionTimer, cooldown;

    /**
     * Gets the player ready for a new match.
     */
    public void reset() {
        // Each formation has 67 bytes: one leading byte, then 6 per player, and the role is the
        // first of these. For formation 1, player 2 reads byte 67+1+12 = 80.
        role = MatchCanvas.formBytes[team.formation * 67 + 1 + number * 6];
        morale = 0;
        action = 0;
        actionTimer = 0;
        cooldown = 0;
        speedX = 0;
        speedY = 0;
        worldZ = 0;
        // Facing 2 is the +x step and 6 the -x step, so each player faces the goal his team
        // attacks.
        facing = team.leftToRight ? 2 : 6;
        // aimSpeed is 5 minus the shooting rating: rating 3 gives 2 and rating 0 gives 5.
        aimSpeed = 2 + (3 - rating(1));
        // Only the keeper's reset touches the team's energy and the shared statics, so it happens
        // once per team.
        if (number == 0) {
            team.energy = 110;
            Match.fresh = true;
            holder = null;
            lastTouch = this;
            receiver = null;
            userPlayer = null;
            powerMode = 0;
        }
    }

    /**
     * A rating from 0 to 3: 0 speed, 1 shooting, 2 attack, 3 defence.
     */
    int rating(int i) {
        // Each side has 77 bytes, 7 per player. The stored value is turned around, so a stored 0
        // gives the top rating 3, and values outside 0 to 3 give ratings outside that range.
        return 3 - MatchCanvas.playerAttrs[team.side * 77 + number * 7 + i];
    }

    /** Keepers wear palette 2, the others their side's. */
    int palette() {
        return number == 0 ? 2 : team.side;
    }

    /** Sets the animation for what the player is doing. */
    public void update() {
        // While cooldown runs, reaches() is false, so he cannot win the ball.
        if (cooldown > 0)
            --cooldown;
        // The action ends only on the frame the timer drops from 1 to 0. A shot needs him still to
        // hold the ball then, so losing it during the wind-up cancels the shot, and the aim is
        // read at that moment.
        if (actionTimer > 0 && --actionTimer == 0) {
            // A shot is struck when its wind-up ends.
            if (action == 4 && holder == this)
                shoot(aim(), 12);
            action = 0;
        }
        boolean moving = speedX != 0 || speedY != 0;
        if (moving) {
            facing = facingOf(speedX, speedY);
        } else if (this != holder && action == 0) {
            // A player who stands without the ball and without an action turns to face the ball.
            facing = facingOf(ball.worldX - worldX, ball.worldY - worldY);
        }
        // Animations are grouped by eight facings: 0 to 7 standing, 8 to 15 running, 16 to 23 in
        // action.
        setAnim((action != 0 ? 16 : moving ? 8 : 0) + facing, true);
        // Facings 0, 6 and 7 are drawn as mirrored copies of the right-facing cells.
        flipX = facing == 0 || facing >= 6;
    }

    /** Applies this frame's movement, kept near the pitch. */
    public void move() {
        // Players may stray 12000 past each goal line and 8000 past each touchline.
        worldX = MatchCanvas.clamp(worldX + speedX, -GOAL_LINE - 12000,
                GOAL_LINE + 12000);
        worldY = MatchCanvas.clamp(worldY + speedY, -TOUCH_LINE - 8000,
                TOUCH_LINE + 8000);
        // Running tires the team: a dot of energy for every 400 running frames.
        if (team != null && MatchCanvas.approxLength(speedX, speedY) > 400
                && ++team.runTicks >= 400) {
            // Energy starts at 110 for the keeper's reset and never drops below 20.
            team.runTicks = 0;
            team.energy = Math.max(team.energy - 1, 20);
        }
    }

    /** True when he has the ball within shooting range of the goal. */
    public boolean canAim() {
        // worldY is used as the distance across from the goal's centre, so the range is measured
        // from the middle of the goal mouth.
        return holder == this
                && MatchCanvas.approxLength(goalX() - worldX, worldY) < 62000;
    }

    /** X of the goal he attacks. */
    int goalX() {
        return team.leftToRight ? GOAL_LINE : -GOAL_LINE;
    }

    /** Running speed from his speed rating, morale and the team's energy. */
    int maxSpeed() {
        // Rating 3 at morale 0 gives 940, which stays 940 at energy 110 (940*270/270) and drops to
        // 626 at energy 20. Holding the ball cuts 940 to 822.
        int s = 700 + rating(0) * 80 + morale * 4;
        // A side with controller 1 gets a bonus that grows with the difficulty.
        if (team.controller == 1)
            s += MatchCanvas.pickByDifficulty(0, 40, 90);
        s = s * (160 + team.energy) / 270;
        return this == holder ? s * 7 / 8 : s;
    }

    /** Sets the speed toward a point, stopping when there. */
    void steer(int tx, int ty, int s) {
        int dx = tx - worldX;
        int dy = ty - worldY;
        int d = MatchCanvas.approxLength(dx, dy);
        // Inside 300 he stops. Inside one step he lands exactly on the point, so he does not
        // overshoot.
        if (d < 300) {
            speedX = 0;
            speedY = 0;
        } else if (d <= s) {
            speedX = dx;
            speedY = dy;
        } else {
            speedX = dx * s / d;
            speedY = dy * s / d;
        }
    }

    /** True when he takes part in the current mode. */
    boolean inPlay() {
        // Mode 2 uses the whole home side and the away keeper. Mode 5 uses home numbers 9 and 10
        // and the away keeper.
        switch (MatchCanvas.matchMode) {
            case 2:
                return team.side == 0 || number == 0;
            case 5:
                return team.side == 0 ? number >= 9 : number == 0;
        }
        return true;
    }

    /** The facing closest to a direction. */
    static int facingOf(int dx, int dy) {
        int best = 0;
        // The facing with the largest dot product is nearest to the direction. Ties keep the lower
        // index, so (0, 0) gives facing 0. long keeps the products from overflowing.
        long bestDot = Long.MIN_VALUE;
        for (int f = 0; f < 8; ++f) {
            long dot = (long) dx * DIR_X[f] + (long) dy * DIR_Y[f];
            if (dot > bestDot) {
                bestDot = dot;
                best = f;
            }
        }
        return best;
    }

    /** The aim value under the aim bar. */
    static int aim() {
        // Without the bar on screen the shot goes at the middle of the goal.
        if (!MatchCanvas.showBar)
            return 0;
        // barPos 83 to 123 maps linearly onto aimMin to aimMax. With aimMin -12000, aimMax 12000
        // and barPos 93 the result is -12000+24000*10/40 = -6000.
        return aimMin + (aimMax - aimMin) * (MatchCanvas.barPos - 83) / 40;
    }

    /**
     * Kicks the ball toward a point.
     *
     * @param speed ground speed per frame
     * @param lift upward speed
     */
    void kick(int tx, int ty, int speed, int lift) {
        int dx = tx - worldX;
        int dy = ty - worldY;
        // The minimum of 1 avoids dividing by zero when the target is his own spot.
        int d = Math.max(MatchCanvas.approxLength(dx, dy), 1);
        // long stops dx*speed overflowing over long distances before the division.
        ball.speedX = (int) ((long) dx * speed / d);
        ball.speedY = (int) ((long) dy * speed / d);
        ball.speedZ = lift;
        facing = facingOf(dx, dy);
        holder = null;
        lastTouch = this;
        receiver = null;
        // The 8-frame cooldown stops the kicker from taking the ball straight back through
        // reaches(). action 1 shows the kick animation for 4 frames.
        cooldown = 8;
        action = 1;
        actionTimer = 4;
        ballState = 3;
    }

    /**
     * Passes to a team-mate, ahead of his run, or kicks the ball on along
     * the facing when there is none. In open play of a match a pass to a
     * mate who is offside gives the other side a free kick.
     */
    void pass(Camera mate) {
        if (mate == null) {
            // With no mate, the ball goes 120 steps along the facing, 30720 units, at speed 2200
            // with a little lift.
            kick(worldX + DIR_X[facing] * 120, worldY + DIR_Y[facing] * 120,
                    2200, 300);
            return;
        }
        // Offside is judged only in open play of a real match, mode 0.
        if (Match.state == 0 && MatchCanvas.matchMode == 0 && mate.offside()) {
            // A free kick to the defending side where he stood.
            Match.changeState(7, 1 - team.side, mate.worldX, mate.worldY);
            return;
        }
        int d = MatchCanvas.approxLength(mate.worldX - worldX, mate.worldY - worldY);
        // A pass is off by up to a twelfth of its length.
        int tx = mate.worldX + mate.speedX * 8 + MatchCanvas.randomRange(-d / 12, d / 12);
        int ty = mate.worldY + mate.speedY * 8 + MatchCanvas.randomRange(-d / 12, d / 12);
        // Speed is d/14+200, kept between 800 and 3400, so a 28000 pass goes at 2200. The aim
        // leads the mate by 8 frames of his run, and passes over 50000 are lofted.
        kick(tx, ty, MatchCanvas.clamp(d / 14 + 200, 800, 3400),
                d > 50000 ? 1400 : 0);
        // The receiver is set after kick, because kick clears it.
        receiver = mate;
        Match.passSide = team.side;
        MatchCanvas.countStat(team.side, MatchCanvas.statPasses);
    }

    /**
     * True when he is offside as a pass is played to him: in the opponents'
     * half and nearer their goal line than both the ball and the second-last
     * opponent.
     */
    boolean offside() {
        // Multiplying by dir makes larger x mean nearer the goal he attacks, for either side.
        int dir = team.leftToRight ? 1 : -1;
        int last = Integer.MIN_VALUE;
        int second = Integer.MIN_VALUE;
        // This keeps the largest and second-largest x of the 11 opponents. Two opponents level at
        // the largest x make second equal to last.
        for (int i = 0; i < 11; ++i) {
            int x = Match.teams[1 - team.side].players[i].worldX * dir;
            if (x > last) {
                second = last;
                last = x;
            } else if (x > second) {
                second = x;
            }
        }
        int x = worldX * dir;
        // He must be strictly past both the ball and the second-last opponent. Level counts as
        // onside, and so does his own half, x <= 0.
        return x > 0 && x > ball.worldX * dir && x > second;
    }

    /**
     * Shoots at the goal he attacks, lifting the ball so that it comes down
     * at the goal line at a height under or, for a poor shooter, over the
     * bar.
     *
     * @param aimY where across the goal mouth
     * @param power 0 to 12
     */
    void shoot(int aimY, int power) {
        int gx = goalX();
        // Rating 3 gives 2400 at power 12 ((1800+600)*18/18) and 800 at power 0.
        int s = (1800 + rating(1) * 200) * (power + 6) / 18;
        // t is the number of frames the ball needs to reach the goal line. The +1 keeps it at
        // least 1, so the division below is safe.
        int t = MatchCanvas.approxLength(gx - worldX, aimY - worldY) / s + 1;
        // The wanted height at the line ranges from 300 up to 4644 for rating 3, and up to BAR for
        // rating 0.
        int h = MatchCanvas.randomRange(300, BAR - 1500 + (3 - rating(1)) * 500);
        // After t frames the height is t * lift - GRAVITY * t * (t - 1) / 2.
        kick(gx, aimY, s, Math.min((h + GRAVITY * t * (t - 1) / 2) / t, 2600));
        // kick set state 3. A shot is marked 2 so that possession() can let a keeper fail to hold
        // it.
        ballState = 2;
        MatchCanvas.countStat(team.side, MatchCanvas.statShots);
        // A shot counts as on target when aimed inside the posts, whatever its height.
        if (Math.abs(aimY) < POST)
            MatchCanvas.countStat(team.side, MatchCanvas.statOnTarget);
    }

    /** The team-mate in play that he faces, nearest first, or null. */
    Camera mateFaced() {
        Camera best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < 11; ++i) {
            Camera p = team.players[i];
            if (p == this || !p.inPlay())
                continue;
            int dx = p.worldX - worldX;
            int dy = p.worldY - worldY;
            int d = MatchCanvas.approxLength(dx, dy);
            // Mates nearer than 4000 are skipped.
            if (d < 4000)
                continue;
            // cos is 256 straight ahead; a mate more than about 55 degrees off is not faced.
            int cos = (dx * DIR_X[facing] + dy * DIR_Y[facing]) / d;
            // The angle weighs more than the distance: straight ahead at 20000 scores 1004, while
            // cos 200 at 5000 scores 795.
            int score = cos * 4 - d / 1000;
            if (cos > 150 && score > bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    /**
     * Tries to win the ball from the holder: a clean tackle, a miss, or a
     * foul that gives the holder's side a free kick or a penalty.
     */
    void tackle() {
        // The tackle animation plays even when there is nothing to tackle.
        action = 2;
        actionTimer = 6;
        Camera h = holder;
        // A tackle does nothing with no holder, against his own team, or from further than 5000.
        if (h == null || h.team == team
                || MatchCanvas.approxLength(h.worldX - worldX, h.worldY - worldY) > 5000)
            return;
        MatchCanvas.countStat(team.side, MatchCanvas.statTackles);
        int roll = MatchCanvas.randomRange(0, 99);
        // Equal ratings win on rolls under 45. Defence 3 against attack 0 raises that to 75, and
        // defence 0 against attack 3 lowers it to 15. A foul needs a roll above 88 and can only
        // follow a failed tackle.
        if (roll < 45 + (rating(3) - h.rating(2)) * 10) {
            MatchCanvas.countStat(team.side, MatchCanvas.statTacklesWon);
            // The beaten holder cannot win the ball back for 12 frames.
            h.cooldown = 12;
            take();
            // A third of won tackles knock the ball away loose.
            if (roll % 3 == 0)
                kick(worldX + MatchCanvas.randomRange(-9000, 9000),
                        worldY + MatchCanvas.randomRange(-9000, 9000), 1500, 0);
        } else if (roll > 88) {
            MatchCanvas.countStat(team.side, MatchCanvas.statFouls);
            Match.foul(h);
        } else {
            // A plain miss locks the tackler out for 10 frames.
            cooldown = 10;
        }
    }

    /** Gives him the ball. */
    void take() {
        // A pass counts as completed when any player of the passing side takes it, not only the
        // intended receiver.
        if (receiver != null && Match.passSide == team.side)
            MatchCanvas.countStat(team.side, MatchCanvas.statPassesDone);
        receiver = null;
        holder = this;
        lastTouch = this;
        holdTicks = 0;
        ballState = 4;
        // Only a home take resets the power charge.
        if (team.side == 0)
            powerMode = 0;
    }

    /**
     * Once a frame, before the pause test: picks the user's player, runs the
     * match state while play is stopped, and applies the keys.
     */
    public static void updateAll() {
        if (holder != null)
            ++holdTicks;
        Camera u = null;
        // The order is: the drilled player, then, when the home side has controller 0, the home
        // holder, the home receiver, and otherwise the home player nearest the ball. For any other
        // controller u stays null and userPlayer becomes null.
        if (focus != null) {
            u = focus;
        } else if (Match.home.controller == 0) {
            u = userPlayer;
            if (holder != null && holder.team == Match.home) {
                u = holder;
            } else if (receiver != null && receiver.team == Match.home) {
                u = receiver;
            } else {
                Camera n = Match.home.nearest(ball.worldX, ball.worldY, false);
                // The nearest player takes over only when he is more than 4000 nearer than the
                // current one, or when the current one is unset or the keeper.
                if (u == null || u.number == 0 || n != null
                        && distance(n) + 4000 < distance(u))
                    u = n;
            }
        }
        // The name is looked up by shirt number in the side 0 list.
        if (u != userPlayer && u != null)
            MatchCanvas.drawTitle(MatchCanvas.playerLastNames[0][u.number]);
        userPlayer = u;
        // The pass marker is cleared every frame, and control sets it again while the user holds
        // the ball.
        Match.passTarget = null;
        // While play stands still the keys are not applied.
        if (Match.isPaused()) {
            // Play is stopped, so the match state runs from here.
            Match.update();
            return;
        }
        if (u != null)
            control(u);
    }

    /** Distance from the player to the ball. */
    static int distance(Camera c) {
        return MatchCanvas.approxLength(ball.worldX - c.worldX, ball.worldY - c.worldY);
    }

    /** Applies the held keys and the action key to the user's player. */
    static void control(Camera u) {
        int dx = 0;
        int dy = 0;
        for (int b = 0; b < 8; ++b) {
            // Key masks 1, 2, 4 ... 128 are up, up-right, right ... up-left: facing (b + 1) & 7.
            if (MatchCanvas.isHeld(1 << b)) {
                // This reads as (b+1)&7, so b 7 gives facing 0. Several held keys add up to a
                // combined direction.
                dx += DIR_X[b + 1 & 7];
                dy += DIR_Y[b + 1 & 7];
            }
        }
        boolean steer = dx != 0 || dy != 0;
        int s = Match.state;
        // Any state other than open play and the drill's run is a stop.
        if (s != 0 && s != 15) {
            // At a restart the taker only turns, then kicks.
            if (holder != u || Match.subState < 4)
                return;
            if (steer)
                u.facing = facingOf(dx, dy);
            // The taker turns in place and does not move.
            u.speedX = 0;
            u.speedY = 0;
        } else if (steer && u.action != 4) {
            u.facing = facingOf(dx, dy);
            // The point 64 steps ahead, 16384 units, is beyond one frame's run, so steer moves him
            // at full speed.
            u.steer(u.worldX + DIR_X[u.facing] * 64, u.worldY + DIR_Y[u.facing] * 64,
                    u.maxSpeed());
        } else {
            u.speedX = 0;
            u.speedY = 0;
        }
        if (holder == u) {
            // worldY again serves as the distance across from the goal's centre. At 40000 from the
            // goal with rating 2 the spread is 7680+10000+1500 = 19180.
            int spread = POST + MatchCanvas.approxLength(u.goalX() - u.worldX, u.worldY) / 4
                    + (3 - u.rating(1)) * 1500;
            aimMin = -spread;
            aimMax = spread;
            // The pass marker shows only when he is out of shooting range.
            Match.passTarget = u.canAim() ? null : u.mateFaced();
        }
        if (MatchCanvas.matchMode == 2 && holder == u) {
            // Practice: a press of the action key starts the charge, letting go shoots.
            if (powerMode != 2) {
                if (MatchCanvas.isJustPressed(256)) {
                    powerMode = 2;
                    // Power rises by one every other frame, so a full 12 takes 24 frames.
                    power = 0;
                }
            } else if (!MatchCanvas.isHeld(256)) {
                powerMode = 3;
                u.shoot(aim(), power);
            } else if ((MatchCanvas.frameCounter & 1) == 0 && power < 12) {
                ++power;
            }
        } else if (MatchCanvas.isJustPressed(256)) {
            if (holder == u) {
                if (u.canAim()) {
                    // After a 5-frame wind-up, update() shoots at full power 12. At a restart,
                    // subState 8 marks the kick as taken.
                    u.action = 4;
                    u.actionTimer = 5;
                    if (s != 0)
                        Match.subState = 8;
                } else {
                    u.pass(Match.passTarget);
                }
            } else if (holder != null) {
                // tackle() itself checks the team and the distance.
                u.tackle();
            }
        }
    }

    /** Moves the drill on: the players beside the drilled one, passes that reach or miss. */
    public static void updateDrill() {
        for (int i = 0; i < extraCount; ++i) {
            Camera e = extras[i];
            e.speedX = 0;
            e.speedY = 0;
            // They shuttle across the passing lanes, in turn.
            if (Match.state == 15)
                e.steer(e.worldX, (MatchCanvas.frameCounter / 40 + i & 1) == 0 ? 30000 : -30000,
                        MatchCanvas.pickByDifficulty(300, 450, 600));
        }
        if (Match.state != 15)
            return;
        // While the drilled player has the ball the marker shows his target, and his pass comes
        // through control.
        if (holder == focus) {
            Match.passTarget = drillTarget;
            return;
        }
        if (holder != null) {
            // Anyone else holding the ball passes it back to the drilled player after 8 frames.
            if (holdTicks > 8)
                holder.pass(focus);
            return;
        }
        Camera t = null;
        // If several players reach the ball, the later one in this scan wins: the extras, then
        // home numbers 9 and 10. The drilled player takes it only if nobody else does.
        for (int i = 0; i < extraCount; ++i) {
            if (extras[i].reaches())
                t = extras[i];
        }
        for (int i = 9; t == null && i < 11; ++i) {
            if (Match.home.players[i].reaches())
                t = Match.home.players[i];
        }
        if (t == null && focus.reaches()) {
            focus.take();
        } else if (t == drillTarget && t != null) {
            t.take();
            ++drillHits;
            ++drillScore;
            MatchCanvas.refreshScoreImage();
            // The target swaps between numbers 9 and 10, since 19-9 = 10 and 19-10 = 9.
            drillTarget = Match.home.players[19 - t.number];
            if (drillScore >= 22)
                Match.changeState(16, 0, ball.worldX, ball.worldY);
        } else if (t != null || distance(focus) > 70000
                || ball.speedX == 0 && ball.speedY == 0 && ball.worldZ == 0) {
            ++drillMisses;
            if (drillMisses >= 3) {
                drillFailed = true;
                Match.changeState(16, 0, ball.worldX, ball.worldY);
            } else {
                focus.take();
            }
        }
    }

    /** True when the loose ball is within his reach. */
    boolean reaches() {
        // A keeper reaches up to 7644 high and 2200+300 per defence point away. Others reach 2200
        // high and 2400 away.
        return cooldown == 0 && ball.worldZ < (number == 0 ? BAR + 1500 : 2200)
                && distance(this) < (number == 0 ? 2200 + rating(3) * 300 : 2400);
    }

    /** Ends the drilled player's part. */
    public static void releaseFocus() {
        if (holder == focus)
            holder = null;
        focus = null;
        userPlayer = null;
    }

    /** Clears the drill. */
    public static void clearDrill() {
        extras = null;
        extraCount = 0;
        drillScore = 0;
        drillHits = 0;
        drillMisses = 0;
        drillFailed = false;
    }
}
