/*
 * Loads the actor table from a stream and keeps, in statics, the actors that the rest of the game
 * reaches by their role, together with the ball's motion. load has to run before anything else: it
 * creates every player as a Camera and links him into Match.teams. Each frame an actor is turned
 * into pitch pixels by project, and draw then uses that position and the current animation cell.
 * step moves the ball and reads Camera.holder. A held ball sits just ahead of the holder's feet. A
 * loose ball rolls, falls, bounces and meets posts, bar and net, and sets scoredAt, which Match
 * reads.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * {@code Actor} is anything drawn on the pitch: the players, the ball, the
 * goals, the markers, the banner and the streaker. The statics hold the
 * actor table of /o.bin and the ball's physics.
 */
public class Actor {
    /** Every actor of the actor table. */
    public static Actor[] all;

    /** Number of actors in {@link #all}. */
    public static int count;

    /** Actors to draw this frame, sorted top to bottom. */
    public static Actor[] drawList;

    /** Used length of {@link #drawList}. */
    public static int drawCount;

    /** The ball. */
    public static Actor ball;

    /** The sliding banner. */
    public static Actor banner;

    /** The aim arrow and the penalty marks. */
    public static Actor aimMarker;

    /** The marker over the user's player. */
    public static Actor playerCursor;

    /** The marker over the pass target. */
    public static Actor passMarker;

    /** The streaker. */
    public static Actor streaker;

    /**
     * State of the ball: 0 dead, 1 placed for a restart, 2 a shot in flight,
     * 3 loose in play, 4 at a player's feet.
     */
    public static int ballState;

    /** Screen position of the ball's shadow, in pitch pixels. */
    public static int shadowX, shadowY;

    /** Goal the ball went into: 1 at x > 0, -1 at x < 0, 0 none. */
    public static int scoredAt;

    /** Goal lines, touchlines, goal mouth half width and crossbar height. */
    static final int GOAL_LINE = 135168, TOUCH_LINE = 86016, POST = 7680,
            BAR = 6144;

    /** Depth of the net behind the goal line. */
    static final int NET = 8192;

    /** Fall of the ball's vertical speed per frame. */
    static final int GRAVITY = 200;

    /** World position; z is the height. */
    public int worldX, worldY, worldZ;

    /** Movement per frame. */
    public int speedX, speedY, speedZ;

    /** Position in pitch pixels after {@link #project}. */
    public int screenX, screenY;

    /** True when on screen after {@link #project}. */
    public boolean visible;

    /**
     * 0 updated every frame, 1 only drawn, 2 drawn beneath the sorted ones,
     * 3 drawn by its owner alone.
     */
    public int layer;

    /** Index of the sprite record. */
    public int spriteId;

    /** The sprite record. */
    public Sprite sprite;

    /** Cell shown. */
    public int frame;

    /** Mirrored drawing. */
    public boolean flipX, flipY;

    /** Animation shown, its step and whether it loops. */
    int anim = -1;
    int animStep;
    boolean loop;

    /**
     * Reads the actor table: a count, then for each actor its kind (0
     * player, 1 ball, 2 goal, 3 banner, 4 aim marker, 5 player cursor, 6
     * pass marker, 7 streaker), sprite, layer, side, number and position.
     */
    public static void load(DataInputStream is) throws Exception {
        count = is.readUnsignedShort();
        all = new Actor[count];
        drawList = new Actor[count + 4];
        for (int i = 0; i < count; ++i) {
            int kind = is.readUnsignedByte();
            // Only kind 0 becomes a Camera, so the cast in case 0 always holds. Every other kind
            // is a plain Actor.
            Actor a = kind == 0 ? new Camera() : new Actor();
            a.spriteId = is.readUnsignedByte();
            a.layer = is.readUnsignedByte();
            int side = is.readUnsignedByte();
            int number = is.readUnsignedByte();
            a.worldX = is.readInt();
            a.worldY = is.readInt();
            switch (kind) {
                case 0:
                    Camera c = (Camera) a;
                    c.team = Match.teams[side];
                    c.number = number;
                    // The number indexes the team's players array, so it must fit that array. A
                    // repeated number replaces the earlier player, and number 0 is also recorded
                    // as the keeper.
                    c.team.players[number] = c;
                    if (number == 0)
                        c.team.keeper = c;
                    break;
                case 1: ball = a; break;
                case 3: banner = a; break;
                case 4: aimMarker = a; break;
                case 5: playerCursor = a; break;
                case 6: passMarker = a; break;
                case 7: streaker = a; break;
            }
            // The goal at the positive end shows its second animation.
            a.anim = kind == 2 && a.worldX > 0 ? 1 : 0;
            // Every actor starts on a looping animation; later setAnim calls decide looping from
            // then on.
            a.loop = true;
            all[i] = a;
        }
    }

    /**
     * Projects the actor into pitch pixels and tells whether it is on the
     * screen whose top-left corner is (camX, camY). The ball also projects
     * its shadow on the ground.
     */
    public void project(int camX, int camY) {
        // toIso leaves its result in the isoX and isoY statics, so they are copied straight away.
        // For the ball, the second call at height 0 overwrites them with the shadow's position.
        MatchCanvas.toIso(worldX, worldY, worldZ);
        screenX = MatchCanvas.isoX;
        screenY = MatchCanvas.isoY;
        if (this == ball) {
            MatchCanvas.toIso(worldX, worldY, 0);
            shadowX = MatchCanvas.isoX;
            shadowY = MatchCanvas.isoY;
        }
        // The window runs from camX-40 to camX+172 across and camY-20 to camY+216 down, so an
        // actor at camX+171 counts as visible and one at camX+172 does not. The streaker stays
        // hidden unless his run is on.
        visible = screenX - camX > -40 && screenX - camX < 172
                && screenY - camY > -20 && screenY - camY < 216
                && (this != streaker || Match.streakerActive);
    }

    /** Draws the actor; the ball draws its shadow first. */
    public void draw(Graphics g, int camX, int camY) {
        // The shadow is the first cell of the ball sprite's animation 1, unmirrored and in palette
        // 0. It is drawn first so that the ball covers it.
        if (this == ball)
            sprite.draw(g, shadowX - camX, shadowY - camY, false, false,
                    sprite.anims[1][0], 0);
        sprite.draw(g, screenX - camX, screenY - camY, flipX, flipY, frame,
                palette());
    }

    /** Palette the actor is drawn in. */
    int palette() {
        // Plain actors use palette 0; Camera gives players their own.
        return 0;
    }

    /**
     * Draws this marker above a target actor.
     *
     * @param target the actor to mark, or null for none
     */
    public void drawAt(Graphics g, int camX, int camY, Actor target) {
        // With no target nothing is drawn and the marker's animation does not advance.
        if (target == null)
            return;
        // The player cursor plays animation 0 and other markers animation 1. Because setAnim keeps
        // the step when the animation is unchanged, calling this every frame steps smoothly.
        setAnim(this == playerCursor ? 0 : 1, true);
        animate();
        screenX = target.screenX;
        // The marker takes the target's projected position, so the target must be projected this
        // frame. It sits 20 pixels higher.
        screenY = target.screenY - 20;
        draw(g, camX, camY);
    }

    /** Steps the animation, looping or holding its last cell. */
    public void animate() {
        // anim must be a valid index; load sets 0 or 1 before any animate call.
        byte[] cells = sprite.anims[anim];
        // With 3 cells, step 2 becomes 3, which wraps to 0 when looping or stays at 2 when
        // holding.
        if (++animStep >= cells.length)
            animStep = loop ? 0 : cells.length - 1;
        frame = cells[animStep];
    }

    /**
     * Shows an animation from its first cell, unless it is already shown.
     *
     * @param anim animation index
     * @param loop true to loop, false to hold the last cell
     */
    public void setAnim(int anim, boolean loop) {
        this.loop = loop;
        // Calling again with the same animation only updates the loop flag and does not restart
        // it.
        if (this.anim != anim) {
            this.anim = anim;
            animStep = 0;
        }
        frame = sprite.anims[anim][animStep];
    }

    /** The streaker's run; other plain actors do nothing. */
    public void update() {
        // Only the streaker moves here, and only while his run is on.
        if (this != streaker || !Match.streakerActive)
            return;
        // He runs across the pitch from one touchline to the other, then is gone.
        if (speedY == 0) {
            // speedY being 0 marks the first frame of a run, because it is set to 900 on every
            // other frame and cleared when the run ends.
            worldX = MatchCanvas.randomRange(-60000, 60000);
            worldY = -TOUCH_LINE - 4000;
            MatchCanvas.setCameraTarget(false, this, false);
        }
        // The run goes from TOUCH_LINE+4000 on one side to past TOUCH_LINE+4000 on the other,
        // 180032 units at 900 a frame, so it lasts about 201 frames. Each frame also drifts up to
        // 600 sideways.
        speedY = 900;
        worldY += speedY;
        worldX += MatchCanvas.randomRange(-600, 600);
        setAnim(0, true);
        if (worldY > TOUCH_LINE + 4000) {
            // Clearing the flag lets Match.update run again and ends the pause in Match.isPaused.
            Match.streakerActive = false;
            speedY = 0;
            MatchCanvas.setCameraFollow(false);
        }
    }

    /**
     * Moves the ball one frame: at the holder's feet, or rolling with
     * friction, flying with gravity and bouncing, against the posts, the bar
     * and the net.
     */
    public void step() {
        // A held ball ignores physics and takes the holder's speed. A kick then overwrites those
        // speeds.
        Camera h = Camera.holder;
        if (h != null) {
            // DIR steps are 256 long, so the ball sits about 1792 units ahead in the holder's
            // facing.
            worldX = h.worldX + Camera.DIR_X[h.facing] * 7;
            worldY = h.worldY + Camera.DIR_Y[h.facing] * 7;
            worldZ = 0;
            speedX = h.speedX;
            speedY = h.speedY;
            speedZ = 0;
            return;
        }
        // The old x lets the goal-line test below fire only on the frame the ball crosses a line.
        int oldX = worldX;
        worldX += speedX;
        worldY += speedY;
        worldZ += speedZ;
        // Gravity applies while the ball is in the air or still has vertical speed. A ball resting
        // on the ground with speedZ 0 is skipped.
        if (worldZ > 0 || speedZ != 0) {
            speedZ -= GRAVITY;
            if (worldZ <= 0) {
                worldZ = 0;
                // speedZ is tested after gravity. A landing at -1000 bounces back up at 400, while
                // a landing at -500 just stops.
                if (speedZ < -600) {
                    // A bounce keeps two fifths of the fall and three quarters of the run.
                    speedZ = -speedZ * 2 / 5;
                    speedX = speedX * 3 / 4;
                    speedY = speedY * 3 / 4;
                } else {
                    speedZ = 0;
                }
            }
        }
        if (worldZ == 0) {
            // Rolling friction takes a sixteenth of the speed every frame.
            speedX -= speedX >> 4;
            speedY -= speedY >> 4;
            if (Math.abs(speedX) < 16 && Math.abs(speedY) < 16) {
                speedX = 0;
                speedY = 0;
            }
        }
        // The side comes from the new position, so it names the end the ball has just reached.
        int side = worldX > 0 ? 1 : -1;
        int ay = Math.abs(worldY);
        if (Math.abs(oldX) <= GOAL_LINE && Math.abs(worldX) > GOAL_LINE) {
            // Inside the posts and under the bar is a goal. scoredAt stays set until
            // Match.changeState clears it.
            if (ay < POST && worldZ < BAR) {
                scoredAt = side;
            } else if (ay < POST + 600 && worldZ < BAR + 600) {
                // Off a post or the bar, back into play.
                worldX = side * GOAL_LINE;
                // The rebound halves and reverses the run across the line.
                speedX = -speedX / 2;
                // A hit within 600 beyond a post pushes the ball 200 further out on its own side.
                // Inside the posts it must have hit the bar, so there is no sideways push.
                speedY += ay < POST ? 0 : (worldY > 0 ? 200 : -200);
            }
        }
        // Once scored, the ball is boxed inside the net: at most NET behind the line, 600 inside
        // each post and 600 under the bar.
        if (scoredAt != 0) {
            // The net holds the ball inside the goal.
            if (Math.abs(worldX) > GOAL_LINE + NET) {
                worldX = side * (GOAL_LINE + NET);
                speedX = 0;
            }
            if (ay > POST - 600) {
                // The ball is held 600 inside the post on its own side of the centre line.
                worldY = worldY > 0 ? POST - 600 : 600 - POST;
                speedY = 0;
            }
            if (worldZ > BAR - 600) {
                worldZ = BAR - 600;
                speedZ = 0;
            }
        }
    }

    /**
     * Tells whether the ball is drawn in front of the goal: it is unless it
     * is over a goal line.
     */
    public static boolean ballInFront() {
        // A ball at exactly GOAL_LINE still counts as in front.
        return Math.abs(ball.worldX) <= GOAL_LINE;
    }
}
