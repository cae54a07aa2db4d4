/*
 * Generates every resource file the game loads, with fixed placeholder content, into DIR. main
 * creates the directory first, then calls each writer, and each writer opens and closes its own
 * file. writeO builds o.bin from the string table, a blank map, the actor list and the sprite
 * records, and writes one solid-colour PNG per sprite as it goes. writeDb builds the team and
 * player database, writeForm the formations, and writeSound an offset table of small MIDI songs.
 * Multi-byte values go out big-endian, except the sound header, which is byte-swapped to
 * little-endian.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.Random;
import javax.imageio.ImageIO;

/** Writes every file in src/main/resources. Run from the repo root: java tools/DataGen.java */
public class DataGen {
    /**
     * The trailing slash is needed because every writer builds its path as DIR + name.
     */
    static final String DIR = "src/main/resources/";

    /**
     * A string's position in this array is its index, so entries are never merged or reordered,
     * even repeats like "OK", "Continue" and "Cup". writeO refuses to run unless there are exactly
     * 134.
     */
    static final String[] STRINGS = {
        "rfcupA", "rfcupB", "Press 5", "VS", "Throw in", "Corner", "Goal kick", "Offside",
        "Free kick", "Start", "OK",
        "Quick match", "Friendly", "Cup", "Shooting practice", "Options", "About", "Exit",
        "Duration", "Difficulty", "New cup", "Continue", "Penalty",
        "Pts", "W", "L", "D", "GF", "GA",
        "Main menu", "Menu", "Music", "Help", "Training",
        "Continue", "Options", "End match", "Quit",
        "Easy", "Normal", "Hard", "Home", "Away", "Back", "OK", "Yes", "No",
        "Speed", "Shooting", "Attack", "Defence", "Handling",
        "Pause", "Cup", "Settings", "Result", "Round results", "Kits", "Choose team",
        "Line-up", "Group table", "Next match", "Cup", "Club cup", "World cup", "Round", "Group",
        "Group round 1", "Group round 2", "Group round 3", "Quarter-final", "Semi-final", "Final",
        "You are out", "Well done", "You won the cup!",
        // 76: credits, '|' takes the version, '-' lines use the other font
        "-Real Football^version |^^-Game^A football game^for MIDP 2.0 phones^^-Art and music^Placeholders",
        // 77..81: help pages
        "Keys^2 4 6 8 move^1 3 7 9 move slanting^5 passes or shoots",
        "Attack^Tap 5 to pass^Hold 5 to shoot^the bar picks the aim",
        "Defence^Run at the ball^and press 5^to tackle",
        "Cup^Four groups of four^the best two go on^to the quarter-finals",
        "Options^Music on or off^Duration and difficulty^under Settings",
        "Extra time", "Penalties", "Kick off", "Goal",
        "Half time", "Full time", "Clubs", "Nations", "Players",
        "Do you want^music?", "Skip", ".,:!?'-/()%",
        "GK", "DF", "MF", "FW",
        "Pass to a free^team mate", "Shoot from^close range", "Tackle from^the front",
        "Keep your^shape",
        "Loading", "Get ready",
        // 104..109: practice hints, strings[104 + hintIndex]
        "Beat the keeper", "Hold 5 to charge^let go to shoot^the bar picks the aim",
        "Pass between^your players", "Keep the ball", "Score a goal", "Good luck",
        "Score",
        "You failed", "They failed", "Perfect!", "Time up", "Well done", "They did it",
        "Time used", "Hits", "Misses",
        "Coach:", "Pass between", "your two players", "Full marks!", "Try it again",
        "Shots", "Shots on target", "Corners", "Fouls", "Free kicks", "Throw ins",
        "Pass accuracy", "Tackles won",
        "No saved cup"
    };

    // 0-15 clubs, 16-31 national sides: name, code, kit, alternate kit, style, ratings
    static final String[][] TEAMS = {
        {"Northbridge", "NBR"}, {"Riverton", "RIV"}, {"Eastport", "EPT"}, {"Kingsford", "KFD"},
        {"Ashdale", "ASH"}, {"Marlow", "MRL"}, {"Greyhaven", "GRY"}, {"Oakfield", "OAK"},
        {"Westmoor", "WMR"}, {"Stonebury", "STB"}, {"Redcliff", "RCF"}, {"Fairholm", "FHM"},
        {"Brookvale", "BRK"}, {"Highgate", "HGT"}, {"Lakeside", "LKS"}, {"Southend", "STH"},
        {"England", "ENG"}, {"France", "FRA"}, {"Germany", "GER"}, {"Italy", "ITA"},
        {"Spain", "ESP"}, {"Brazil", "BRA"}, {"Argentina", "ARG"}, {"Holland", "NED"},
        {"Portugal", "POR"}, {"Belgium", "BEL"}, {"Sweden", "SWE"}, {"Denmark", "DEN"},
        {"Poland", "POL"}, {"Mexico", "MEX"}, {"Japan", "JPN"}, {"Scotland", "SCO"}};
    // shirt, shorts, socks, alt shirt, alt shorts, alt socks (kit colour indexes 0..15)
    static final int[][] KITS = {
        {2,0,2, 0,1,0}, {3,0,3, 6,3,6}, {0,1,0, 2,2,2}, {8,4,8, 0,0,0},
        {5,0,5, 1,1,1}, {6,1,6, 3,3,3}, {10,1,10, 7,7,7}, {12,0,12, 0,12,0},
        {2,1,2, 4,0,4}, {9,0,9, 14,9,14}, {7,1,7, 0,0,7}, {11,0,11, 6,6,6},
        {4,9,4, 2,2,2}, {13,0,13, 0,13,0}, {3,3,0, 0,3,0}, {14,1,14, 9,9,9},
        {0,9,0, 2,2,2}, {3,0,2, 0,0,0}, {0,1,0, 5,5,5}, {3,0,3, 0,0,0},
        {2,3,1, 0,0,0}, {6,3,0, 3,0,3}, {4,1,0, 9,9,9}, {7,0,7, 0,7,0},
        {13,5,13, 0,0,0}, {2,1,2, 0,0,0}, {6,3,6, 3,3,3}, {2,0,2, 0,2,0},
        {0,2,0, 2,2,2}, {12,0,2, 0,0,0}, {9,0,9, 0,0,0}, {9,0,2, 0,0,0}};
    /**
     * Each name must be 4 to 8 letters, because writeDb stores length minus 4 in one byte ("Venn"
     * gives 0, "Frodsham" gives 4). Changing the count also changes which surnames each squad
     * gets.
     */
    static final String[] SURNAMES = {
        "Abbot", "Barlow", "Carver", "Dunmore", "Ellery", "Fenwick", "Garside", "Hollins",
        "Ingram", "Jessop", "Kellet", "Lambert", "Mercer", "Norley", "Ormsby", "Pelham",
        "Quarles", "Redfern", "Sowerby", "Tindall", "Upton", "Varley", "Wardle", "Yates",
        "Ashby", "Bexley", "Cobham", "Denton", "Everly", "Fulford", "Gresley", "Hurst",
        "Ibbot", "Jolley", "Kirkby", "Loxley", "Marsden", "Netley", "Oakes", "Pryor",
        "Rigby", "Shelton", "Thorne", "Venn", "Whitlock", "Alder", "Birch", "Clement",
        "Dacre", "Elston", "Frodsham", "Goring", "Haddow", "Keating", "Lowther", "Moberly"};

    public static void main(String[] a) throws Exception {
        // mkdirs must come first, because every FileOutputStream and ImageIO.write call below
        // fails if the directory is missing.
        new File(DIR).mkdirs();
        writeO();
        writeDb();
        writeForm();
        writeSound();
        png("logo", 100, 40, 0x1E3C78); png("goal", 80, 24, 0xDDDDDD);
        png("pitch_new4", 8, 8, 0x2E8B3A); png("halfcircle", 105, 78, 0x2E8B3A);
        png("match_referee", 40, 40, 0x222222); png("menu_photo_press", 30, 30, 0xC8A070);
        png("menu_flag", 60, 48, 0x3060C0); png("menu_font_mini", 8, 258, 0xFFFFFF);
        png("menu_font_mini_01", 8, 258, 0xFFD040); png("menu_mainmenu_bar", 132, 29, 0x405080);
        png("menu_interface", 72, 15, 0x808080);
        gli("splash_en_0", 132, 146, 0xF264, 0xF235);
        gli("splash_en_1", 132, 30, 0xF123);
        gli("menu_font_medium", 10, 360, 0xFFFF, 0xFFC2);
    }

    static DataOutputStream out(String name) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(DIR + name)));
    }

    static void writeO() throws IOException {
        // The count check runs before o.bin is opened, so a wrong string count leaves no
        // half-written file behind.
        if (STRINGS.length != 134) throw new IllegalStateException("strings: " + STRINGS.length);
        DataOutputStream o = out("o.bin");
        o.writeShort(0);
        o.writeShort(134);
        // Reserves four zero bytes for each of the 134 strings, ahead of the strings themselves.
        o.write(new byte[134 * 4]);
        // writeUTF puts a two-byte length before each string, so strings are read back in order
        // rather than by fixed offsets.
        for (String s : STRINGS) o.writeUTF(s);
        // map: one offset (section length), header, 206 x 75 tiles of 2 bytes
        int w = 206, h = 75;
        o.writeShort(1);
        // The section length counts the 5 header bytes plus 2 bytes per tile: 5 + 206 * 75 * 2 =
        // 30905.
        o.writeInt(5 + w * h * 2);
        // Width and height go out as single bytes, so 206 fits only when read back unsigned, and
        // neither size may exceed 255.
        o.write(new byte[] {0, (byte) w, (byte) h, 8, 8});
        o.write(new byte[w * h * 2]);
        // actors: kind, sprite, layer, side, number, x, y
        o.writeShort(0);
        // The count must match the actor calls below: 22 players plus 8 others gives 30.
        o.writeShort(30);
        // i / 11 gives the side and i % 11 the number, so i = 13 becomes side 1, number 2.
        for (int i = 0; i < 22; i++) actor(o, 0, 0, 0, i / 11, i % 11, 0, 0);
        actor(o, 1, 2, 0, 255, 0, 0, 0);
        // These two actors are mirror images, differing only in the number byte and the sign of x.
        actor(o, 2, 3, 1, 255, 0, -135168, 0);
        actor(o, 2, 3, 1, 255, 1, 135168, 0);
        actor(o, 3, 4, 3, 255, 0, 0, 0);
        actor(o, 4, 1, 3, 255, 0, 0, 0);
        actor(o, 5, 1, 3, 255, 0, 0, 0);
        actor(o, 6, 1, 3, 255, 0, 0, 0);
        actor(o, 7, 5, 0, 255, 0, 0, 90000);
        // sprites: cell w, h, origin x, y, then animations of cell indexes
        int[][] man = new int[32][];
        // Animations 0-7 show cell 0, 8-15 cycle cells 1 and 2, 16-23 show cell 3, 24-30 show cell
        // 0, and 31 cycles cells 0 and 1.
        for (int i = 0; i < 32; i++)
            man[i] = i < 8 ? new int[] {0} : i < 16 ? new int[] {1, 2} : i < 24 ? new int[] {3}
                    : i < 31 ? new int[] {0} : new int[] {0, 1};
        int[][] marker = new int[16][];
        for (int i = 0; i < 16; i++) marker[i] = new int[] {i};
        // The count 6 matches the six sprite calls, ids 0 to 5.
        o.writeShort(6);
        sprite(o, 0, 10, 16, 5, 15, 4, man, 0xFF0000);
        sprite(o, 1, 8, 8, 4, 4, 16, marker, 0xFFE000);
        sprite(o, 2, 4, 4, 2, 2, 5, new int[][] {{0, 1, 2, 3}, {4}}, 0xFFFFFF);
        sprite(o, 3, 24, 40, 12, 38, 2, new int[][] {{0}, {1}}, 0xCCCCCC);
        sprite(o, 4, 100, 16, 0, 0, 1, new int[][] {{0}}, 0x102060);
        sprite(o, 5, 10, 16, 5, 15, 2, new int[][] {{0, 1}}, 0xFF90B0);
        o.close();
    }

    static void actor(DataOutputStream o, int kind, int sprite, int layer, int side, int num,
            int x, int y) throws IOException {
        o.write(new byte[] {(byte) kind, (byte) sprite, (byte) layer, (byte) side, (byte) num});
        o.writeInt(x);
        o.writeInt(y);
    }

    static void sprite(DataOutputStream o, int id, int cw, int ch, int ox, int oy, int cells,
            int[][] anims, int rgb) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write keeps only the low 8 bits, so every size, origin, animation
        // length and cell index must lie in 0..255.
        b.write(cw); b.write(ch); b.write(ox); b.write(oy); b.write(anims.length);
        for (int[] an : anims) {
            b.write(an.length);
            for (int c : an) b.write(c);
        }
        // The two-byte length prefix lets a reader step over a whole sprite record without parsing
        // it.
        o.writeShort(b.size());
        b.writeTo(o);
        // The image is a strip of cells side by side, so sprite 0 becomes 4 * 10 = 40 pixels wide
        // and 16 high.
        png("sprite_" + id, cells * cw, ch, rgb);
    }

    static void writeDb() throws IOException {
        // Team records fill bytes 32..543 and player records 544..1951. Text goes after that, so
        // it must stay within 5000 - 1952 = 3048 bytes or the arraycopy at the end throws.
        byte[] db = new byte[5000];
        System.arraycopy("RFDB".getBytes("US-ASCII"), 0, db, 0, 4);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int[] sur = new int[SURNAMES.length];
        for (int i = 0; i < sur.length; i++) sur[i] = add(text, SURNAMES[i]);
        // The fixed seed makes the random nibbles and ratings the same on every run.
        Random r = new Random(7);
        for (int t = 0; t < 32; t++) {
            int p = 32 + t * 16, nameOff = add(text, TEAMS[t][0]);
            put16(db, p, nameOff);
            db[p + 2] = (byte) TEAMS[t][0].length();
            System.arraycopy(TEAMS[t][1].getBytes("US-ASCII"), 0, db, p + 3, 3);
            for (int k = 0; k < 6; k++) db[p + 6 + k] = (byte) KITS[t][k];
            // Packs a random 0..3 into the high nibble and t % 4 into the low nibble; for example,
            // t = 6 always gets low nibble 2.
            db[p + 12] = (byte) (r.nextInt(4) << 4 | t % 4);
            // Stores a 1-based index of the team's first player record; t = 2 gives 23.
            put16(db, p + 13, t * 11 + 1);
            db[p + 15] = (byte) (r.nextInt(4) << 4 | r.nextInt(4));
            for (int k = 0; k < 11; k++) {
                // For example, t = 1, k = 2 gives s = (13 + 10) % 56 = 23 ("Yates"), and the
                // record sits at 544 + 13 * 4 = 596.
                int s = (t * 13 + k * 5) % SURNAMES.length, e = 544 + (t * 11 + k) * 4;
                put16(db, e, sur[s]);
                db[e + 2] = (byte) (SURNAMES[s].length() - 4);
                db[e + 3] = (byte) r.nextInt(256);
            }
        }
        byte[] tx = text.toByteArray();
        // Offsets returned by add count from the start of the text, which begins at byte 1952.
        System.arraycopy(tx, 0, db, 1952, tx.length);
        FileOutputStream f = new FileOutputStream(DIR + "db.bin");
        // Only the used part of the buffer is written, not the full 5000 bytes.
        f.write(db, 0, 1952 + tx.length);
        f.close();
    }

    static int add(ByteArrayOutputStream text, String s) throws IOException {
        int off = text.size();
        text.write(s.getBytes("US-ASCII"));
        return off;
    }

    /**
     * Big-endian two bytes: put16(b, p, 300) stores 0x01 then 0x2C. Values above 65535 lose their
     * high bits.
     */
    static void put16(byte[] b, int p, int v) { b[p] = (byte) (v >> 8); b[p + 1] = (byte) v; }

    static void writeForm() throws IOException {
        DataOutputStream o = out("form.bin");
        // The leading count byte must match the number of form calls.
        o.write(4);
        form(o, 4, 4, 2);
        form(o, 4, 3, 3);
        form(o, 3, 5, 2);
        form(o, 5, 3, 2);
        o.close();
    }

    // role, homeX, homeY, attackX, attackY, reach; lines spread evenly across the pitch
    static void form(DataOutputStream o, int d, int m, int f) throws IOException {
        // Defenders go in the high nibble and midfielders in the low one, so 4-4-2 becomes 0x44
        // and both must stay below 16. The forward count itself is not written.
        o.write(d << 4 | m);
        // The goalkeeper row comes first in every formation: role 0, home (-63, 0), attack (-56,
        // 0), reach 8.
        o.write(new byte[] {0, -63, 0, -56, 0, 8});
        int[][] lines = {{1, d, -46, -22, 16}, {2, m, -24, 6, 24}, {3, f, -6, 36, 20}};
        for (int[] l : lines)
            for (int i = 0; i < l[1]; i++) {
                // Centres n players across a 60-unit spread, with integer division truncating
                // toward zero. For n = 4 this gives -22, -7, 7, 22; for n = 3, -20, 0, 20; for n =
                // 5, -24, -12, 0, 12, 24.
                int y = (2 * i - (l[1] - 1)) * 60 / (2 * l[1]);
                o.write(new byte[] {(byte) l[0], (byte) l[2], (byte) y, (byte) l[3], (byte) y,
                        (byte) l[4]});
            }
    }

    static void writeSound() throws IOException {
        byte[][] songs = new byte[8][];
        for (int s = 0; s < 8; s++) songs[s] = midi(s);
        DataOutputStream o = out("sound.bin");
        // DataOutputStream writes big-endian, so reverseBytes makes these ints little-endian. The
        // 9 is the number of offsets that follow.
        o.writeInt(Integer.reverseBytes(9));
        int off = 0;
        // Nine offsets for eight songs: each is where a song starts, counted from after the offset
        // table, and the last is the total length.
        for (int s = 0; s <= 8; s++) {
            o.writeInt(Integer.reverseBytes(off));
            if (s < 8) off += songs[s].length;
        }
        for (byte[] b : songs) o.write(b);
        o.close();
    }

    // a format 0 MIDI file: a program change and a few notes going up from a per-song root
    static byte[] midi(int s) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Delta time 0, then a program change on channel 0 to program s * 8; song 7 selects 56.
        t.write(new byte[] {0, (byte) 0xC0, (byte) (s * 8)});
        int[] steps = {0, 4, 7, 12, 7, 4};
        // Songs have 3 to 6 notes; song 3 plays 3 + 3 = 6 notes: 63, 67, 70, 75, 70, 67.
        for (int i = 0; i < 3 + s % 4; i++) {
            int note = 60 + s + steps[i % steps.length];
            // Note-on at velocity 100, then after a delta of 48 ticks (half a quarter note at 96
            // ticks per quarter) a note-off.
            t.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0});
        }
        // End-of-track meta event, which a MIDI track needs as its last event.
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        // Header length 6, format 0, one track, 96 ticks per quarter note.
        d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(96);
        d.writeBytes("MTrk");
        // The chunk length must come before the track data, which is why the track was built in
        // its own buffer first.
        d.writeInt(t.size());
        t.writeTo(d);
        return b.toByteArray();
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so every image is an opaque single colour.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ImageIO.write(img, "png", new File(DIR + name + ".png"));
    }

    // .gli: tag, w, h, skipped byte, bits (1), skipped int, palettes of one 0xARGB colour each,
    // then runs of up to 128 pixels of colour 0 (code = (run - 1) << 1)
    static void gli(String name, int w, int h, int... colours) throws IOException {
        DataOutputStream o = out(name + ".gli");
        o.writeBytes("GLI0");
        o.writeShort(w); o.writeShort(h);
        o.write(0); o.write(1); o.writeInt(0);
        // The number of palettes, then 1, which matches one colour per palette.
        o.write(colours.length); o.write(1);
        for (int c : colours) o.writeShort(c);
        // Each byte codes a run of up to 128 pixels as (run - 1) << 1. For 132 x 30 = 3960 pixels,
        // that is 30 bytes of 254 and a last byte of 119 << 1 = 238.
        for (int left = w * h; left > 0; left -= 128) o.write((Math.min(left, 128) - 1) << 1);
        o.close();
    }
}
