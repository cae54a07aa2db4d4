/**
 * {@code Team} is one side of the match: its players, score, kit side,
 * control, direction of play, energy and the style it plays with.
 */
public class Team {
    /** Goals scored. */
    public int goals;

    /** 0 home, 1 away. */
    public int side;

    /** The eleven players by shirt index, 0 the keeper. */
    public Camera[] players = new Camera[11];

    /** The keeper. */
    public Camera keeper;

    /** 0 the user, 1 the CPU. */
    public int controller;

    /** True while the team attacks the goal at positive x. */
    public boolean leftToRight;

    /** Shift of the whole side, in formation units of 2048. */
    public int startOffsetX, startOffsetY;

    /** Energy from 0 to 110. */
    public int energy = 110;

    /** Formation record of /form.bin, and how far forward it plays (0 to 3). */
    int formation, mind;

    /** Running frames since energy last fell. */
    int runTicks;

    /** Creates a side. */
    Team(int side) {
        this.side = side;
    }

    /**
     * Applies the style byte of the database: the low four bits choose the
     * formation, the next two how far forward the team plays.
     */
    public void applyStyle(int style) {
        // Math.max stops a modulo by zero when no formations are loaded, which picks formation 0.
        // For style 0x2B, the formation is 11 % formCount and mind is 2.
        formation = (style & 15) % Math.max(MatchCanvas.formCount, 1);
        mind = style >> 4 & 3;
        for (int i = 0; i < 11; ++i) {
            if (players[i] != null)
                players[i].role = MatchCanvas.formBytes[formation * 67 + 1 + i * 6];
        }
    }

    /** The place found by {@link #spot}. */
    static int spotX, spotY;

    /**
     * Finds the player's place in the formation, between his defending and
     * his attacking place as the ball goes up the pitch, drawn toward the
     * ball.
     */
    void spot(Camera p) {
        // dir mirrors all formation coordinates for the side that attacks toward negative x.
        int dir = leftToRight ? 1 : -1;
        Actor b = Actor.ball;
        Camera h = Camera.holder;
        // The ball's x is mapped from 0 at the team's own goal line to 256 at the goal line it
        // attacks, so a ball at the centre gives 128. When a team-mate holds the ball, 16 * (mind
        // + 1) is added: with mind 3 that is 128 + 64 = 192. The result is clamped to 256.
        int progress = MatchCanvas.clamp((b.worldX * dir + Actor.GOAL_LINE) * 256
                / (2 * Actor.GOAL_LINE) + (h != null && h.team == this ? 16 * (mind + 1) : 0),
                0, 256);
        int i = formation * 67 + 1 + p.number * 6;
        byte[] f = MatchCanvas.formBytes;
        // Bytes 1 and 2 are the defending x and y, and bytes 3 and 4 the attacking x and y;
        // progress interpolates between them linearly. The bytes are signed, so places can lie on
        // either side of the centre.
        int x = f[i + 1] + (f[i + 3] - f[i + 1]) * progress / 256 + startOffsetX;
        int y = f[i + 2] + (f[i + 4] - f[i + 2]) * progress / 256 + startOffsetY;
        // One formation unit is 2048 world units. y is multiplied by dir as well, so a side
        // playing right to left is mirrored on both axes.
        spotX = x * 2048 * dir;
        y = y * 2048 * dir;
        // The place moves a quarter of the way from the formation y toward the ball's y.
        spotY = y + (b.worldY - y) / 4;
    }

    /** The player in play nearest to a point, keeper left out unless asked. */
    Camera nearest(int x, int y, boolean keeperToo) {
        Camera best = null;
        int bestD = Integer.MAX_VALUE;
        // Starting at 1 skips the keeper at index 0. Players out of play are never chosen, so the
        // result is null if none is in play.
        for (int i = keeperToo ? 0 : 1; i < 11; ++i) {
            Camera p = players[i];
            int d = MatchCanvas.approxLength(p.worldX - x, p.worldY - y);
            if (p.inPlay() && d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * The team's decisions for this frame: every player's target, the
     * chase for the ball, tackles, the keeper, and a CPU holder's play.
     */
    public void think() {
        Actor b = Actor.ball;
        Camera h = Camera.holder;
        // In the drill the loop starts at 0, so the keeper waits too. A player steps toward the
        // ball only while nobody holds it.
        if (Camera.focus != null) {
            // In the drill the team-mates wait, stepping to a ball that comes near.
            for (int i = 0; i < 11; ++i) {
                Camera p = players[i];
                if (h == null && MatchCanvas.approxLength(b.worldX - p.worldX,
                        b.worldY - p.worldY) < 9000)
                    p.steer(b.worldX, b.worldY, p.maxSpeed());
                else
                    p.steer(p.worldX, p.worldY, 0);
            }
            return;
        }
        int state = Match.state;
        Camera chaser = null;
        // A chaser is picked only in open play while this side lacks the ball. A team-mate who is
        // the pass receiver comes first; otherwise it is the outfielder nearest the ball's
        // position three frames ahead.
        if (state == 0 && (h == null || h.team != this)) {
            chaser = Camera.receiver != null && Camera.receiver.team == this
                    ? Camera.receiver
                    : nearest(b.worldX + b.speedX * 3, b.worldY + b.speedY * 3, false);
        }
        for (int i = 1; i < 11; ++i) {
            Camera p = players[i];
            // Skipped are the user's player in open play, the holder and anyone out of play. The
            // keeper, at index 0, is never in this loop; guardGoal moves him.
            if (p == Camera.userPlayer && state == 0 || p == h || !p.inPlay())
                continue;
            int s = p.maxSpeed();
            if (p == chaser) {
                p.steer(b.worldX + b.speedX * 3, b.worldY + b.speedY * 3, s);
            } else {
                spot(p);
                // At a restart the other side keeps its distance from the ball.
                if (state >= 3 && state <= 7 && Match.restartTeam != side
                        && MatchCanvas.approxLength(spotX - b.worldX, spotY - b.worldY) < 18000)
                    spotX -= (leftToRight ? 1 : -1) * 18000;
                // Players moving to their places run at three quarters of their top speed; only
                // the chaser runs flat out.
                p.steer(spotX, spotY, s * 3 / 4);
            }
            // A tackle needs an opponent holder within 2800, no cooldown and a random draw of
            // exactly 0. A larger bound from pickByDifficulty therefore makes tackles rarer.
            if (state == 0 && h != null && h.team != this && p != Camera.userPlayer
                    && p.cooldown == 0 && MatchCanvas.randomRange(0,
                            MatchCanvas.pickByDifficulty(40, 28, 18)) == 0
                    && MatchCanvas.approxLength(h.worldX - p.worldX, h.worldY - p.worldY) < 2800)
                p.tackle();
        }
        guardGoal(h);
        // A CPU holder on this side plays the ball only in open play. During a restart any holder
        // stands still until the restart is taken.
        if (h != null && h.team == this && state == 0 && h != Camera.userPlayer)
            playBall(h);
        else if (h != null && state != 0)
            h.steer(h.worldX, h.worldY, 0);
    }

    /** The keeper stays between the ball and his goal, and goes for shots and loose balls near it. */
    private void guardGoal(Camera h) {
        Camera k = keeper;
        // The keeper is left alone while he holds the ball himself, or while the user controls him
        // in open play.
        if (k == h || k == Camera.userPlayer && Match.state == 0)
            return;
        Actor b = Actor.ball;
        int dir = leftToRight ? 1 : -1;
        // gx is the team's own goal line and tx is 2500 in front of it. ty follows a quarter of
        // the ball's y, kept at least 1000 inside each post.
        int gx = -dir * Actor.GOAL_LINE;
        int tx = gx + dir * 2500;
        int ty = MatchCanvas.clamp(b.worldY / 4, 1000 - Actor.POST, Actor.POST - 1000);
        int s = k.maxSpeed();
        if (Actor.ballState == 2 && b.speedX * dir < 0) {
            // A shot at his goal: he dives to where it crosses the line.
            int t = (gx - b.worldX) / (b.speedX == 0 ? 1 : b.speedX);
            ty = MatchCanvas.clamp(b.worldY + b.speedY * t, -Actor.POST - 2000,
                    Actor.POST + 2000);
            // The dive speed grows with rating(3), and a CPU keeper gets an extra bonus chosen by
            // difficulty.
            s = 250 + k.rating(3) * 50
                    + (controller == 1 ? MatchCanvas.pickByDifficulty(0, 40, 80) : 0);
        } else if (h == null && Match.state == 0 && Math.abs(b.worldX - gx) < 40000
                && Math.abs(b.worldY) < 40000) {
            // A loose ball within 40000 of the goal line, and within 40000 of the centre line in
            // y, makes the keeper rush straight at it.
            tx = b.worldX;
            ty = b.worldY;
        }
        k.steer(tx, ty, s);
    }

    /** A CPU holder shoots in range, passes when pressed or after a while, or else runs at goal. */
    private void playBall(Camera h) {
        // For the first four frames with the ball, the holder stands still before any decision is
        // made.
        if (Camera.holdTicks < 4) {
            h.steer(h.worldX, h.worldY, 0);
            return;
        }
        Camera mate = bestMate(h);
        // A keeper holding the ball never runs; after 20 frames he passes to bestMate's choice,
        // which may be null.
        if (h.number == 0) {
            h.steer(h.worldX, h.worldY, 0);
            if (Camera.holdTicks > 20)
                h.pass(mate);
            return;
        }
        int gx = h.goalX();
        // Shots are taken within 55000 of the goal centre, when a random draw with a
        // difficulty-based bound hits 0. The aim is a random y up to spread either side of the
        // centre, so a spread wider than the post can miss.
        if (MatchCanvas.approxLength(gx - h.worldX, h.worldY) < 55000
                && MatchCanvas.randomRange(0, MatchCanvas.pickByDifficulty(6, 4, 3)) == 0) {
            int spread = MatchCanvas.pickByDifficulty(Actor.POST + 3000, Actor.POST + 1000,
                    Actor.POST);
            h.shoot(MatchCanvas.randomRange(-spread, spread), 12);
            return;
        }
        // The threat search includes the opposing keeper.
        Camera threat = Match.teams[1 - side].nearest(h.worldX, h.worldY, true);
        boolean pressed = MatchCanvas.approxLength(threat.worldX - h.worldX,
                threat.worldY - h.worldY) < 6000;
        int dir = leftToRight ? 1 : -1;
        // Deep in his own half (x * dir below -70000), a pressed holder clears long instead of
        // passing.
        if (pressed && h.worldX * dir < -70000) {
            // Pressed near his own goal he clears long toward the touchline.
            h.kick(h.worldX + dir * 60000, h.worldY < 0 ? -95000 : 95000, 3000, 1400);
            return;
        }
        // A pressed holder passes when a random draw hits 0; any holder passes once he has held
        // the ball for more than 60 frames, if a mate exists.
        if (mate != null && (pressed && MatchCanvas.randomRange(0, 4) == 0
                || Camera.holdTicks > 60)) {
            h.pass(mate);
            return;
        }
        // Each call he runs at goal and cuts his y by a quarter, so he drifts toward the centre.
        h.steer(gx, h.worldY * 3 / 4, h.maxSpeed());
    }

    /** The team-mate furthest up the pitch who is free and within reach of a pass. */
    Camera bestMate(Camera h) {
        Camera best = null;
        int bestScore = Integer.MIN_VALUE;
        int dir = leftToRight ? 1 : -1;
        for (int i = 1; i < 11; ++i) {
            Camera p = players[i];
            int d = MatchCanvas.approxLength(p.worldX - h.worldX, p.worldY - h.worldY);
            // Only mates between 6000 and 70000 away can be chosen; those nearer or further are
            // skipped.
            if (p == h || !p.inPlay() || d < 6000 || d > 70000)
                continue;
            Camera o = Match.teams[1 - side].nearest(p.worldX, p.worldY, true);
            // The score favours mates further forward and takes 2000 off a mate with an opponent
            // within 5000. For example, a mate at x 32000 scores 500, or -1500 if marked. The
            // result is null when no mate qualifies.
            int score = p.worldX * dir / 64 - (o != null && MatchCanvas.approxLength(
                    o.worldX - p.worldX, o.worldY - p.worldY) < 5000 ? 2000 : 0);
            if (score > bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }
}
