/*
 * Drives the game's menus end to end through Phone. Each test presses keys on the live canvas and
 * waits out paint-loop frames. It then reads MatchCanvas statics (screenState, menuState via
 * Phone.menu, menuIndex and the chosen slots) to check where the keys led. All tests share one
 * running MIDlet and its static state, so NAME_ASCENDING order matters: a_ boots and walks the
 * start screens, and every later test first calls Phone.mainMenu to back out to menu 201. The cup
 * test also stores state with persistState and reads it back through the continue entry.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the menus, tried as a new user would: keys through the
 * canvas, frames through the MIDlet's paint loop. The start job must run
 * first (RealFootballTest runs this class first); every other job starts
 * from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobs {
    /**
     * Key codes copied from Phone so test bodies read as UP, FIRE and so on; BACK is Phone's
     * negative softkey code, not a number key.
     */
    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT,
            FIRE = Phone.FIRE, BACK = Phone.BACK;

    /**
     * Each press spans four paint frames (two held down, two after release), so state read right
     * after a press already shows the canvas's reaction.
     */
    static void press(int key) {
        Phone.press(key);
    }

    @Test
    public void a_startShowsLogoLoadingMusicQuestionSplashAndMenu() throws Exception {
        // boot returns at once if the canvas already exists, so this test only sees the logo when
        // it is the first in the JVM to boot.
        Phone.boot();
        assertEquals("the logo comes first", 1, MatchCanvas.screenState);
        assertNull("the data loads under the loading bar, later", MatchCanvas.strings);
        // Up to 40 frames for the loader to reach screen 9; by then the string table of 134
        // entries and the sprites are in memory.
        assertTrue("the music question follows the loading", Phone.reach(9, 0, 40));
        assertEquals(134, MatchCanvas.strings.length);
        assertNotNull(Sprite.all);
        assertEquals("yes is offered first", 0, MatchCanvas.menuIndex);
        // DOWN then UP proves the question's cursor moves and puts it back on row 0, so FIRE
        // answers yes and music stays on.
        press(DOWN);
        assertEquals(1, MatchCanvas.menuIndex);
        press(UP);
        press(FIRE);
        assertEquals("the splash", 8, MatchCanvas.screenState);
        assertEquals("music on", 0, MatchCanvas.musicOff);
        assertNotNull("the menu song plays", MatchCanvas.player);
        // FIRE on the splash lands on screen 2, menu 201, cursor on row 0: the state
        // Phone.mainMenu later checks for.
        press(FIRE);
        assertEquals(2, MatchCanvas.screenState);
        assertEquals(201, Phone.menu());
        assertEquals(0, MatchCanvas.menuIndex);
    }

    @Test
    public void b_quickMatchDrawsTwoTeamsAndCyclesTheKitPairs() throws Exception {
        Phone.mainMenu();
        // Row 0 is the quick match: both sides are drawn from the 32 slots, never the same one,
        // and the length is fixed at 180000 ms.
        Phone.open(0);
        assertEquals(208, Phone.menu());
        assertNotEquals(MatchCanvas.slotA, MatchCanvas.slotB);
        assertTrue(MatchCanvas.slotA >= 0 && MatchCanvas.slotA < 32 && MatchCanvas.slotB >= 0
                && MatchCanvas.slotB < 32);
        assertEquals(180000, Phone.get("matchMillis"));
        // kitPair runs 0..3, with homeKit as its high bit and awayKit as its low bit, e.g. pair 2
        // gives home 1, away 0; four RIGHTs must visit all four and wrap back to the start.
        int first = MatchCanvas.kitPair;
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
            seen.add(MatchCanvas.kitPair);
            assertEquals(MatchCanvas.kitPair / 2, MatchCanvas.homeKit);
            assertEquals(MatchCanvas.kitPair % 2, MatchCanvas.awayKit);
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), seen);
        assertEquals(first, MatchCanvas.kitPair);
        // LEFT steps back one with wrap-around: from pair 0 it goes to 3, which is what (first +
        // 3) % 4 gives.
        press(LEFT);
        assertEquals((first + 3) % 4, MatchCanvas.kitPair);
        press(BACK);
        assertEquals(201, Phone.menu());
    }

    @Test
    public void c_friendlySettingsTwoPicksKitsAndLineUp() throws Exception {
        Phone.mainMenu();
        // Row 1 opens the settings menu 202 with the cursor on the duration row.
        Phone.open(1);
        assertEquals(202, Phone.menu());
        int d0 = MatchCanvas.durationIdx;
        Set<Integer> minutes = new HashSet<>();
        // Six RIGHT presses cycle through all six lengths and back to the starting index; each
        // length is read from matchMinutes after its press.
        for (int i = 0; i < 6; i++) {
            press(RIGHT);
            minutes.add(MatchCanvas.matchMinutes);
        }
        assertEquals(new HashSet<>(Arrays.asList(3, 5, 7, 10, 15, 20)), minutes);
        assertEquals("six steps come round", d0, MatchCanvas.durationIdx);
        press(LEFT);
        assertEquals((d0 + 5) % 6, MatchCanvas.durationIdx);
        int level = MatchCanvas.difficulty;
        // DOWN moves to the difficulty row; RIGHT steps it mod 3, e.g. level 2 wraps to 0.
        press(DOWN);
        press(RIGHT);
        assertEquals("difficulty", (level + 1) % 3, MatchCanvas.difficulty);
        press(FIRE);
        assertEquals(206, Phone.menu());
        // Confirming turns the chosen minutes into matchMillis, e.g. 5 minutes gives 300000.
        assertEquals(MatchCanvas.matchMinutes * 60000, Phone.get("matchMillis"));

        // Seven RIGHTs from slot 0 reach 7; slotA follows the cursor, so after the eighth press
        // both read 16.
        Phone.press(RIGHT, 7);
        assertEquals(7, MatchCanvas.menuIndex);
        press(RIGHT);
        assertEquals("past slot 7 to the second page", 16, MatchCanvas.menuIndex);
        assertEquals(16, MatchCanvas.slotA);
        // pickStep 1 means the first side is chosen and the grid now picks the second; BACK
        // returns to step 0 with the cursor still on 16.
        press(FIRE);
        assertEquals(1, MatchCanvas.pickStep);
        press(BACK);
        assertEquals("back undoes the pick", 0, MatchCanvas.pickStep);
        assertEquals(16, MatchCanvas.menuIndex);
        // Re-picking 16 sets the cursor back to 0 for the second side, so two RIGHTs choose slot 2
        // and FIRE reaches 208 with 16 against 2.
        press(FIRE);
        assertEquals(0, MatchCanvas.menuIndex);
        Phone.press(RIGHT, 2);
        press(FIRE);
        assertEquals(208, Phone.menu());
        assertEquals(16, MatchCanvas.slotA);
        assertEquals(2, MatchCanvas.slotB);

        // FIRE on 208 opens the line-up, menu 52, for the home side.
        press(FIRE);
        assertEquals("the line-up", 52, Phone.menu());
        assertEquals(0, Match.home.players[0].role);
        // Player 0 is the keeper with role 0 and the other ten hold roles 1 to 3; playerAttrs
        // keeps seven values per player, the first four of them ratings in 0..3, found at i * 7 +
        // j.
        for (int i = 0; i < 11; i++) {
            assertTrue(MatchCanvas.playerLastNames[0][i].length() >= 4);
            assertTrue(i == 0 || Match.home.players[i].role >= 1 && Match.home.players[i].role <= 3);
            for (int j = 0; j < 4; j++) {
                int rating = MatchCanvas.playerAttrs[i * 7 + j];
                assertTrue(rating >= 0 && rating <= 3);
            }
        }
        // BACK from the line-up returns to 208, not to the main menu.
        press(DOWN);
        assertEquals(1, MatchCanvas.menuIndex);
        press(BACK);
        assertEquals(208, Phone.menu());
    }

    @Test
    public void d_cupDrawTablesNextMatchAndContinue() throws Exception {
        Phone.mainMenu();
        // Row 2 is the cup: 218 first, then FIRE reaches 203 with group 0, the clubs.
        Phone.open(2);
        assertEquals(218, Phone.menu());
        press(FIRE);
        assertEquals(203, Phone.menu());
        assertEquals("clubs", 0, MatchCanvas.teamGroup);
        press(DOWN);
        press(FIRE);
        assertEquals("no saved cup: continue does nothing", 203, Phone.menu());
        press(UP);
        press(FIRE);
        assertEquals(202, Phone.menu());
        press(FIRE);
        assertEquals(206, Phone.menu());
        // Unlike the friendly, the cup takes one pick (slot 3) and then shows the draw 207; FIRE
        // on the draw builds the groups and opens table 211.
        Phone.press(RIGHT, 3);
        press(FIRE);
        assertEquals("one pick, then the draw", 207, Phone.menu());
        assertEquals(3, MatchCanvas.slotA);
        press(FIRE);
        assertEquals(211, Phone.menu());

        // groupOrder must be a permutation of 0..15, read as four groups of four: group g holds
        // order[g*4] to order[g*4+3], e.g. group 2 is order[8..11].
        byte[] order = MatchCanvas.groupOrder.clone();
        int group = MatchCanvas.userGroup;
        byte[] sorted = order.clone();
        Arrays.sort(sorted);
        for (int i = 0; i < 16; i++)
            assertEquals(i, sorted[i]);
        List<Byte> members = Arrays.asList(order[group * 4], order[group * 4 + 1],
                order[group * 4 + 2], order[group * 4 + 3]);
        assertTrue("the player's team is in group userGroup", members.contains((byte) 3));
        // All six fixtures of the group are games between its own members; six distinct unordered
        // pairs means every one of the 4-choose-2 = 6 pairings appears exactly once.
        Set<Set<Byte>> games = new HashSet<>();
        for (byte[] game : MatchCanvas.fixtures[group]) {
            assertTrue(members.contains(game[0]) && members.contains(game[1]));
            games.add(new HashSet<>(Arrays.asList(game[0], game[1])));
        }
        assertEquals("each plays each other once", 6, games.size());
        assertEquals(group, MatchCanvas.shownGroup);
        // RIGHT pages through the tables from the user's group with wrap-around, so four presses
        // land back on it.
        for (int i = 1; i <= 4; i++) {
            press(RIGHT);
            assertEquals((group + i) % 4, MatchCanvas.shownGroup);
        }
        press(FIRE);
        assertEquals("the next match", 213, Phone.menu());
        // The next match, 213, pairs slot 3 with a rival from its own group.
        int rival = MatchCanvas.slotB;
        assertNotEquals(3, rival);
        assertTrue(members.contains((byte) rival));

        // As after the first round's results: saved, then read back by continue.
        MatchCanvas.cupRound = 1;
        // The saved state must carry the round, the draw, the user's group and the fixtures, as
        // the checks after continue show; fixtures is deep-copied because the live arrays are
        // replaced below.
        MatchCanvas.persistState(true);
        byte[][][] fixtures = copy(MatchCanvas.fixtures);
        // FIRE then BACK leave the next-match screen for the main menu without playing.
        press(FIRE);
        press(BACK);
        assertEquals(201, Phone.menu());
        // Wiping the draw, moving userGroup and blanking fixtures means the checks below can only
        // pass if continue restores them from the saved state.
        MatchCanvas.groupOrder = new byte[16];
        MatchCanvas.userGroup = (group + 1) % 4;
        MatchCanvas.fixtures = new byte[4][6][4];
        // Open the cup, FIRE past 218, then take the continue row this time.
        Phone.open(2);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("continue opens the group table", 211, Phone.menu());
        assertEquals(3, MatchCanvas.slotA);
        assertEquals(1, MatchCanvas.cupRound);
        assertEquals(group, MatchCanvas.shownGroup);
        assertArrayEquals(order, MatchCanvas.groupOrder);
        assertTrue(Arrays.deepEquals(fixtures, MatchCanvas.fixtures));
        press(BACK);
    }

    /**
     * Deep copy of exactly 4 groups by 6 fixtures; each game array is cloned so later writes to
     * MatchCanvas.fixtures leave the snapshot alone.
     */
    static byte[][][] copy(byte[][][] f) {
        byte[][][] c = new byte[4][6][];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 6; j++)
                c[i][j] = f[i][j].clone();
        return c;
    }

    @Test
    public void e_optionsMusicOffStopsTheSongAndHelpHasFivePages() throws Exception {
        Phone.mainMenu();
        // An earlier test may have turned music off and stopped the song, so one is started to
        // have something to stop.
        if (MatchCanvas.player == null)
            MatchCanvas.playSong(7);
        assertNotNull(MatchCanvas.player);
        // Row 4 is options (204); FIRE on its first row sets musicOff to 1, but the player is only
        // released on leaving with BACK.
        Phone.open(4);
        assertEquals(204, Phone.menu());
        press(FIRE);
        assertEquals("music off", 1, MatchCanvas.musicOff);
        assertNotNull("still playing until back", MatchCanvas.player);
        press(BACK);
        assertEquals(201, Phone.menu());
        assertNull(MatchCanvas.player);

        Phone.open(4);
        // RIGHT on the music row turns it back on; DOWN then FIRE opens help, 215.
        press(RIGHT);
        assertEquals(0, MatchCanvas.musicOff);
        press(DOWN);
        press(FIRE);
        assertEquals(215, Phone.menu());
        // Help pages are menuIndex 0..4; five RIGHTs give 1, 2, 3, 4 and then wrap to 0, which
        // page % 5 matches.
        for (int page = 1; page <= 5; page++) {
            press(RIGHT);
            assertEquals(page % 5, MatchCanvas.menuIndex);
        }
        press(BACK);
        assertEquals(204, Phone.menu());
        press(BACK);
        assertEquals(201, Phone.menu());
    }

    @Test
    public void f_aboutScrollsTheTextWithTheVersion() throws Exception {
        Phone.mainMenu();
        // Row 5 is about (205); its text is string 76, and the version it must hold is the one
        // Phone.boot writes into the JAD.
        Phone.open(5);
        assertEquals(205, Phone.menu());
        assertTrue(MatchCanvas.strings[76].contains("1.0.0"));
        assertFalse(MatchCanvas.strings[76].contains("|"));
        // scrollOffset is private, so Phone.get reads it by reflection; three frames later it must
        // be lower.
        int offset = (Integer) Phone.get("scrollOffset");
        Phone.frames(3);
        assertTrue("the text scrolls up", (Integer) Phone.get("scrollOffset") < offset);
        press(BACK);
        assertEquals(201, Phone.menu());
    }
}
