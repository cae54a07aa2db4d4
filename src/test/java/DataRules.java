/*
 * JUnit tests that check the database decoding, cup persistence, group ranking and the shuffle by
 * calling MatchCanvas's static methods directly. All tests share the static state loaded once by
 * Phone.mainMenu, so each test sets every field it later reads. The save test changes the fields
 * between a save and a load, so each assertion shows that the value came back from the record
 * store.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on, called directly once the MIDlet has loaded its data. */
public class DataRules {
    @BeforeClass
    public static void loaded() throws Exception {
        Phone.mainMenu();
    }

    @Test
    public void teamsAndPlayersDecodeFromTheDatabase() {
        String[] codes = (String[]) Phone.get("shortNames");
        Set<String> clubs = new HashSet<>(), players = new HashSet<>();
        // Every one of the first 32 teams is loaded into home slot 0, and the names are checked
        // against letter patterns.
        for (int t = 0; t < 32; t++) {
            assertTrue(codes[t], codes[t].matches("[A-Z]{3}"));
            MatchCanvas.loadTeam(0, t, 0);
            assertTrue(MatchCanvas.clubNames[0], MatchCanvas.clubNames[0].matches("[A-Z][a-z]+"));
            clubs.add(MatchCanvas.clubNames[0]);
            for (int k = 0; k < 11; k++) {
                String name = MatchCanvas.playerLastNames[0][k];
                assertTrue(name, name.matches("[A-Z][a-z]{3,10}"));
                // assertSame demands that positionNames holds the very same String objects as slot
                // 0's last names, not equal copies.
                assertSame(name, MatchCanvas.positionNames[k]);
                players.add(name);
            }
        }
        assertEquals("32 different clubs", 32, clubs.size());
        // Only the first 32 codes must be distinct; the array may hold more.
        assertEquals("32 different codes", 32, new HashSet<>(Arrays.asList(codes).subList(0, 32)).size());
        assertTrue("names vary", players.size() > 11);

        // The home names are cloned before loading the away side into slot 1, to prove that the
        // second load leaves positionNames untouched.
        String[] home = MatchCanvas.playerLastNames[0].clone();
        MatchCanvas.loadTeam(1, 5, 0);
        assertNotEquals(MatchCanvas.clubNames[0], MatchCanvas.clubNames[1]);
        assertArrayEquals("the away side leaves the home names alone", home, MatchCanvas.positionNames);
    }

    @Test
    public void theCupSurvivesSaveAndLoad() throws Exception {
        // strings[0] and strings[1] name the two stores. MIDP's listRecordStores returns null when
        // no store exists, hence the empty array.
        for (String name : new String[] {MatchCanvas.strings[0], MatchCanvas.strings[1]})
            if (Arrays.asList(RecordStore.listRecordStores() == null ? new String[0]
                    : RecordStore.listRecordStores()).contains(name))
                RecordStore.deleteRecordStore(name);
        MatchCanvas.teamGroup = 0;
        MatchCanvas.matchMinutes = 15;
        MatchCanvas.difficulty = 2;
        MatchCanvas.slotA = 9;
        MatchCanvas.cupRound = 4;
        MatchCanvas.knockedOut = true;
        MatchCanvas.userGroup = 2;
        byte[] order = MatchCanvas.shuffleOrder(16);
        MatchCanvas.groupOrder = order.clone();
        // 4 * 6 * 4 = 96 bytes, each set to i % 31; for example i = 95 gives fixtures[3][5][3] =
        // 2.
        byte[][][] fixtures = new byte[4][6][4];
        for (int i = 0; i < 96; i++)
            fixtures[i / 24][i / 4 % 6][i % 4] = (byte) (i % 31);
        MatchCanvas.fixtures = MenuJobs.copy(fixtures);
        MatchCanvas.persistState(true);

        MatchCanvas.teamGroup = 1;
        MatchCanvas.slotA = 0;
        MatchCanvas.persistState(false);
        assertEquals("the nations cup has its own store", 0, MatchCanvas.slotA);

        // Every field is set to a value other than the saved one, so each assertion after the load
        // fails unless the stored value came back.
        MatchCanvas.teamGroup = 0;
        MatchCanvas.matchMinutes = 3;
        MatchCanvas.difficulty = 0;
        MatchCanvas.cupRound = 0;
        MatchCanvas.knockedOut = false;
        MatchCanvas.userGroup = 0;
        MatchCanvas.groupOrder = null;
        MatchCanvas.fixtures = new byte[4][6][4];
        MatchCanvas.persistState(false);
        assertEquals(15, MatchCanvas.matchMinutes);
        // The loaded 15 minutes must also give matchMillis of 15 * 60000 = 900000.
        assertEquals(15 * 60000, Phone.get("matchMillis"));
        assertEquals(2, MatchCanvas.difficulty);
        assertEquals(9, MatchCanvas.slotA);
        assertEquals(4, MatchCanvas.cupRound);
        assertTrue(MatchCanvas.knockedOut);
        assertEquals(2, MatchCanvas.userGroup);
        assertArrayEquals(order, MatchCanvas.groupOrder);
        assertTrue(Arrays.deepEquals(fixtures, MatchCanvas.fixtures));
    }

    @Test
    public void theGroupTableRanksByPointsThenGoalDifferenceThenGoals() {
        // Rounds: 0 v 1 and 2 v 3, then 0 v 2 and 1 v 3, then 0 v 3 and 1 v 2.
        int[][] scores = {{1, 0}, {0, 1}, {1, 4}, {0, 1}, {1, 0}, {3, 1}};
        // Group 1's match k stores the first side's goals in byte 2 and the second side's in byte
        // 3.
        byte[][][] fixtures = new byte[4][6][4];
        for (int k = 0; k < 6; k++) {
            fixtures[1][k][2] = (byte) scores[k][0];
            fixtures[1][k][3] = (byte) scores[k][1];
        }
        MatchCanvas.fixtures = fixtures;
        // cupRound 3 counts all three rounds. The asserted rows show the column order: points,
        // wins, losses, draws, goals for and goals against.
        MatchCanvas.cupRound = 3;
        short[][] table = new short[4][7];
        int[] order = new int[4];
        MatchCanvas.computeRanking(1, table, order);
        // 3: 6 pts, +1, 2 goals; 0: 6 pts, -1, 3 goals; 2: 3 pts, 0, 5 goals; 1: 3 pts, 0, 3 goals
        assertArrayEquals(new int[] {3, 0, 2, 1}, order);
        assertArrayEquals(new short[] {6, 2, 1, 0, 2, 1}, Arrays.copyOf(table[3], 6));
        assertArrayEquals(new short[] {3, 1, 2, 0, 5, 5}, Arrays.copyOf(table[2], 6));

        // With cupRound 1 only round one counts: team 2 lost 0-1 to team 3, which gives one loss,
        // no goals for and one against.
        MatchCanvas.cupRound = 1;
        MatchCanvas.computeRanking(1, table, order);
        assertArrayEquals("only the rounds played count", new short[] {0, 0, 1, 0, 0, 1},
                Arrays.copyOf(table[2], 6));
    }

    @Test
    public void theDrawShufflesEveryTeamOnce() {
        Set<String> draws = new HashSet<>();
        // Each of 20 draws of 16 must, once sorted, read 0 to 15, so every team appears exactly
        // once.
        for (int n = 0; n < 20; n++) {
            byte[] order = MatchCanvas.shuffleOrder(16);
            draws.add(Arrays.toString(order));
            byte[] sorted = order.clone();
            Arrays.sort(sorted);
            for (int i = 0; i < 16; i++)
                assertEquals(i, sorted[i]);
        }
        // At least two of the 20 draws must differ, which shows the order is not fixed.
        assertTrue("draws differ", draws.size() > 1);
    }
}
