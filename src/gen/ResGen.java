import java.io.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.IntStream;
import java.util.zip.*;

/**
 * Builds the game's resource files from the readable sources under src/res.
 *
 *   java src/gen/ResGen.java src/res <outDir>
 *
 * Writes <outDir>/table.raw (empty table: every pile is in pack 1), <outDir>/res.raw (the pack)
 * and one string file per "strings" section (sr.ini, sr_de.ini ...). Formats: see the readers in
 * MainMidlet (readResource, openResourceStream, loadBytes, getString) and GameCanvas (loadImages).
 *
 * Source format: every *.txt file under the source directory, read in name order. A line's text
 * from '#' on is a comment (except in strings sections, where only whole-line comments exist).
 * A section starts with a header line and runs until the next header.
 *
 *   const NAME value              a named number, usable wherever a number is expected
 *   pile ID ints | shorts        numbers, any number per line, as int32 / int16
 *   pile ID itemlist              ints that must be item indices defined in the item table (or -1)
 *   pile ID palette               RRGGBB colours: u8 count-1, then R,G,B per entry
 *   pile ID image W H N png RRGGBB|clear
 *                                 image group (format 0x20): N frames, each a W x H PNG of one
 *                                 colour (clear = fully transparent)
 *   pile ID image W H N rle PAL INDEX [imgflags=F]
 *                                 image group (format 0x10): N frames of palette index INDEX,
 *                                 palette in pile PAL (imgflags 4: palette entry 0 transparent)
 *   pile ID midi                  a MIDI tune (pack flag 3 = MIME index 0): body "note:duration"
 *                                 pairs, duration in 64ths of a whole note
 *   pile ID track OUT=PILE ...    the closed track of 10948 records: record 0 in this pile, the
 *                                 rest as described at track() below
 *   pile ID items                 the item table (10 ints per item, item k at index 1+10k):
 *                                   font INDEX PACKED LINEHEIGHT [FLAGS]   system font (type 655873)
 *                                   image INDEX PILE [FLAGS [COPIES]]      image group (type 655872);
 *                                                                          COPIES = scaled copies
 *   pile ID menus                 the menu table (int[], menus at fixed offsets):
 *                                   menu OFFSET TITLE FLAGS SELECTED
 *                                   item LABEL KIND COMMAND                (4 ints; node ref = 0)
 *                                   softkey CODE SLOT PARAM COMMAND        (menus with flag 0x200)
 *   pile ID script SLOTS          a screen script (int[]: slot count, then records):
 *                                   clip  SLOT X Y PARENT FLAGS W H
 *                                   rect  SLOT X Y PARENT FLAGS W H COLOUR
 *                                   image SLOT X Y PARENT FLAGS ITEM FRAME   (image2: type 917762)
 *                                   text  SLOT X Y PARENT FLAGS COLOUR FONT TEXTID ANCHOR
 *   strings LANG FILE             string file FILE with one section for LANG: "id=text" lines;
 *                                 "\n" is a line break; "copy LANG prefix "P"" copies another
 *                                 section with P in front of each text (later lines override)
 *
 * Numbers: decimal, 0x hex, negative, or const names, joined with | or + (no spaces): 0x40000|48.
 * Any pile may end its header with flag=N (the pack entry's flag byte; default 0, MIDI 3).
 */
public class ResGen {
    static final Map<String, Integer> consts = new HashMap<>();
    static final TreeMap<Integer, byte[]> piles = new TreeMap<>();
    static final Map<Integer, Integer> pileFlags = new HashMap<>();
    static final Map<Integer, int[]> images = new HashMap<>();      // pile -> {w, h, frames, palette}
    static final TreeMap<Integer, int[]> items = new TreeMap<>();   // item index -> 10 ints
    static final Map<String, TreeMap<Integer, String>> strings = new LinkedHashMap<>();
    static final Map<String, String> stringFiles = new LinkedHashMap<>();
    static final List<String[]> textRefs = new ArrayList<>();       // {where, text id}
    static final List<int[]> itemRefs = new ArrayList<>();          // {item, 0 any / 1 image / 2 font}
    static final List<String> itemRefWhere = new ArrayList<>();
    static final List<String> poolUse = new ArrayList<>();          // script id=ints of node pool

    static class Section {
        String where; String[] head; List<String> body = new ArrayList<>(); List<Integer> lines = new ArrayList<>();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) fail("usage: java ResGen.java <srcDir> <outDir>");
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(args[0]), "*.txt")) { ds.forEach(files::add); }
        Collections.sort(files);
        List<Section> sections = new ArrayList<>();
        for (Path f : files) {
            List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
            Section cur = null;
            for (int n = 0; n < lines.size(); n++) {
                String raw = lines.get(n), where = f.getFileName() + ":" + (n + 1);
                String code = raw.indexOf('#') >= 0 ? raw.substring(0, raw.indexOf('#')) : raw;
                String[] t = code.trim().split("\\s+");
                // A const line closes the current section, so body lines after it need a new
                // header.
                if (t[0].equals("const")) { consts.put(t[1], num(t[2], where)); cur = null; continue; }
                if (t[0].equals("pile") || t[0].equals("strings")) {
                    cur = new Section(); cur.where = where; cur.head = t; sections.add(cur); continue;
                }
                boolean isStrings = cur != null && cur.head[0].equals("strings");
                // Strings lines keep their raw text, '#' and surrounding spaces included; only
                // lines starting with '#' are dropped.
                String body = isStrings ? (raw.trim().startsWith("#") ? "" : raw) : code.trim();
                if (body.trim().isEmpty()) continue;
                if (cur == null) fail(where + ": text outside a section");
                cur.body.add(body); cur.lines.add(n + 1);
            }
        }
        // Order: data and images first, then the item table (needs image sizes), then the rest.
        for (Section s : sections) if (s.head[0].equals("pile") && !s.head[2].equals("items")) pile(s);
        for (Section s : sections) if (s.head[0].equals("pile") && s.head[2].equals("items")) pile(s);
        // Strings sections run in order, so a copy can only name a language from an earlier
        // section.
        for (Section s : sections) if (s.head[0].equals("strings")) strings(s);
        check();

        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        Files.write(out.resolve("table.raw"), new byte[4]);
        Files.write(out.resolve("res.raw"), pack());
        for (Map.Entry<String, String> e : stringFiles.entrySet())
            Files.write(out.resolve(e.getValue()), stringFile(e.getKey(), strings.get(e.getKey())));
        System.out.println("ResGen: " + piles.size() + " piles, res.raw " + Files.size(out.resolve("res.raw"))
                + " bytes, string files " + stringFiles.values() + " -> " + out);
        System.out.println("ResGen: node-pool ints per script " + poolUse);
    }

    static void fail(String msg) { System.err.println("ResGen: " + msg); System.exit(1); }

    static int num(String tok, String where) {
        int v = 0; char op = '|';
        // The lookaround split keeps | and + as their own tokens. Terms combine left to right with
        // no precedence: 1+2|4 is (1+2)|4 = 7. The first term is ORed into 0.
        for (String p : tok.split("(?=[|+])|(?<=[|+])")) {
            if (p.equals("|") || p.equals("+")) { op = p.charAt(0); continue; }
            int x;
            if (consts.containsKey(p)) x = consts.get(p);
            else try { x = (int) (long) Long.decode(p); } catch (NumberFormatException e) { fail(where + ": not a number: " + p); return 0; }
            v = op == '|' ? v | x : v + x;
        }
        return v;
    }

    static int[] nums(Section s, int line, String[] t, int from) {
        int[] r = new int[t.length - from];
        for (int i = from; i < t.length; i++) r[i - from] = num(t[i], at(s, line));
        return r;
    }

    static String at(Section s, int line) { return s.where.split(":")[0] + ":" + s.lines.get(line); }

    /** Splits the header into words and key=value options. */
    static Map<String, String> opts(List<String> words, String[] head) {
        Map<String, String> o = new HashMap<>();
        // Tokens with '=' leave the word list, so options can sit anywhere in the header without
        // shifting positional fields.
        for (String w : head) if (w.contains("=")) o.put(w.substring(0, w.indexOf('=')), w.substring(w.indexOf('=') + 1)); else words.add(w);
        return o;
    }

    static void pile(Section s) throws IOException {
        List<String> h = new ArrayList<>();
        Map<String, String> o = opts(h, s.head);
        int id = num(h.get(1), s.where);
        String kind = h.get(2);
        // The id must fit the pack entry's one-byte id.
        if (id < 0 || id > 255) fail(s.where + ": pile id must be 0..255");
        if (piles.containsKey(id)) fail(s.where + ": pile " + id + " defined twice");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        int flag = kind.equals("midi") ? 3 : 0;
        switch (kind) {
            case "ints": case "shorts": case "itemlist":
                for (int i = 0; i < s.body.size(); i++)
                    for (int v : nums(s, i, s.body.get(i).trim().split("[\\s,]+"), 0)) {
                        if (kind.equals("shorts")) d.writeShort(v); else d.writeInt(v);
                        if (kind.equals("itemlist") && v != -1) ref(v, 0, at(s, i));
                    }
                break;
            case "palette": {
                List<String> cols = new ArrayList<>();
                for (String l : s.body) cols.addAll(Arrays.asList(l.trim().split("[\\s,]+")));
                if (cols.isEmpty() || cols.size() > 256) fail(s.where + ": palette needs 1..256 colours");
                // The count is stored minus one, so 256 colours fit in a byte.
                d.writeByte(cols.size() - 1);
                for (String c : cols) { int v = Integer.parseInt(c, 16); d.writeByte(v >> 16); d.writeByte(v >> 8); d.writeByte(v); }
                break;
            }
            case "image": {
                int w = num(h.get(3), s.where), ht = num(h.get(4), s.where), n = num(h.get(5), s.where), pal = -1;
                boolean png = h.get(6).equals("png");
                int imgFlags = o.containsKey("imgflags") ? num(o.get("imgflags"), s.where) : 0;
                if (w < 1 || ht < 1 || w > 65535 || ht > 65535 || n < 1 || n > 255) fail(s.where + ": bad image size or frame count");
                d.writeShort(imgFlags); d.writeShort(w); d.writeShort(ht);
                // The group header is 13 bytes: flags, width and height as shorts, then the format
                // byte, a 0 byte, the frame count and a 0 int.
                d.writeByte(png ? 0x20 : 0x10); d.writeByte(0); d.writeByte(n); d.writeInt(0);
                if (png) {
                    int[] px = new int[w * ht];
                    // clear fills 0, transparent black; a colour gets alpha 0xFF.
                    Arrays.fill(px, h.get(7).equals("clear") ? 0 : 0xFF000000 | Integer.parseInt(h.get(7), 16));
                    byte[] p = png(w, ht, px);
                    // Every frame holds the same PNG, each with its byte length in front.
                    for (int f = 0; f < n; f++) { d.writeInt(p.length); d.write(p); }
                } else {
                    pal = num(h.get(7), s.where);
                    int index = num(h.get(8), s.where);
                    // Runs hold at most 255 pixels. Example: 16 x 16 = 256 pixels gives runs 2
                    // (255 and 1) and m 3, a command buffer of 2 + 6 + 2 = 10 bytes.
                    int px = w * ht, runs = (px + 254) / 255, m = runs + 1;
                    for (int f = 0; f < n; f++) {
                        d.writeByte(0); d.writeByte(0); d.writeByte(0); d.writeByte(0); d.writeByte(f); d.writeByte(0);
                        d.writeShort(2 + 2 * m + runs);                  // command buffer size
                        d.writeShort(m);                                 // pairs, with the terminator
                        for (int r = 0; r < m; r++) d.writeByte(r < runs ? 1 : 0);      // op 1: repeat a byte
                        // Every run is 255 long except the last, which takes the remainder; the
                        // terminator pair is (0, 0).
                        for (int r = 0; r < m; r++) d.writeByte(r < runs ? Math.min(255, px - 255 * r) : 0);
                        for (int r = 0; r < runs; r++) d.writeByte(index);
                    }
                }
                images.put(id, new int[]{w, ht, n, pal});
                break;
            }
            case "midi": {                                              // Standard MIDI file, format 0
                ByteArrayOutputStream t = new ByteArrayOutputStream();
                for (String l : s.body)
                    for (String nd : l.trim().split("\\s+")) {
                        String[] p = nd.split(":");
                        int note = num(p[0], s.where), ticks = num(p[1], s.where) * 6;   // 96 ticks a quarter
                        // Each note is a note-on at delta 0, then a note-off after its duration,
                        // on channel 1 with full status bytes.
                        t.write(0); t.write(0x90); t.write(note); t.write(100);
                        // The delta is at most two variable-length bytes, which holds ticks below
                        // 16384, that is durations up to 2730.
                        if (ticks > 127) t.write(0x80 | ticks >> 7);
                        t.write(ticks & 127); t.write(0x80); t.write(note); t.write(0);
                    }
                t.write(0); t.write(0xFF); t.write(0x2F); t.write(0);
                // Format 0, one track, division 96: a 64th is 6 ticks and a whole note 384.
                d.writeBytes("MThd"); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(96);
                d.writeBytes("MTrk"); d.writeInt(t.size()); t.writeTo(d);
                break;
            }
            case "track": track(s, o, d); break;
            case "items": items(s, d); break;
            case "menus": menus(s, d); break;
            case "script": script(s, num(h.get(3), s.where), d); break;
            default: fail(s.where + ": unknown pile kind " + kind);
        }
        // flag=N overrides the default, MIDI included.
        if (o.containsKey("flag")) flag = num(o.get("flag"), s.where);
        piles.put(id, bo.toByteArray());
        pileFlags.put(id, flag);
    }

    /**
     * The track: one closed loop of N = 10948 records of 12 ints, built from pieces, one a line:
     * "RECORDS TURN RISE FLAGS [LEFT RIGHT]". TURN (degrees) and RISE (world units) are eased over
     * the piece; FLAGS is record int 9; LEFT / RIGHT are roadside sprite ids put every 8th record at
     * -1400 / +1400 (record ints 5..8). Records are 512 world units apart, from (0, 0) heading 270
     * degrees; what the pieces leave open is spread over the loop. Positions are stored >> 4, the
     * heading (int 4) and the slope (int 3) in 32768 a turn. Output piles (header options): stream
     * (records 1.. as LSB-first codes), widths (bits per column), deltas (each column's delta table),
     * route (one direction code per 8 records) and steps (the codes' map steps), map (45 tile ids,
     * 5 x 9) and tiles (first of the 45 PNG tiles, 88x34, drawn with the route at 13/65536 pixel a
     * world unit, record 0 at (199, 236)), signs (zone-sign ints 50 records before turns of 90
     * degrees or more). From the level table (levels): angles (map ticks across the road at each
     * level's start and finish, 256 a turn), ghosts and ghostofs (mode 1 levels 12..17: a ghost that
     * waits out the 3 s start, then drives the level at the silver time; (offset, length) pairs).
     */
    static void track(Section s, Map<String, String> o, DataOutputStream d) throws IOException {
        final int n = 10948;
        double[][] p = new double[3][n + 1];                     // x, y, z in world units
        int[][] rec = new int[n][12];
        List<Integer> signs = new ArrayList<>();
        double hd = 270, x = 0, y = 0, z = 0;
        int r = 0, sum = 0;
        for (int l = 0; l < s.body.size(); l++) {
            int[] v = nums(s, l, s.body.get(l).trim().split("\\s+"), 0);
            // The sign goes 50 records before the piece's first record, wrapping behind record 0.
            // It is stored as an int index (record × 12).
            if (Math.abs(v[1]) >= 90) signs.add(Math.floorMod(r - 50, n) * 12);
            // A piece that would pass n records stops before it writes past the arrays, and the
            // sum check below then fails.
            if ((sum += v[0]) > n) break;
            for (int i = 0; i < v[0]; i++, r++) {
                // (1 − cos(π·i/N))/2 rises from 0 to just under 1 over the piece, so a rise starts
                // and ends flat. The heading uses i + 0.5, so each 512-unit step follows the
                // mid-step direction.
                p[0][r] = x; p[1][r] = y + v[2] * (1 - Math.cos(Math.PI * i / v[0])) / 2; p[2][r] = z;
                double a = Math.toRadians(hd + v[1] * (1 - Math.cos(Math.PI * (i + 0.5) / v[0])) / 2);
                // Heading 0 runs along +z and 90 along +x, so the start heading 270 runs along −x.
                x += 512 * Math.sin(a); z += 512 * Math.cos(a);
                rec[r][9] = v[3];
                // Sprites go on records 4, 12, 20 ... of each piece.
                if (v.length > 4 && i % 8 == 4) { rec[r][5] = v[4]; rec[r][6] = -1400; rec[r][7] = v[5]; rec[r][8] = 1400; }
            }
            hd += v[1]; y += v[2];
        }
        if (sum != n) fail(s.where + ": the pieces must add up to " + n + " records");
        double[] end = {x, y, z};
        for (int c = 0; c < 3; c++)
            for (int i = 0; i <= n; i++) p[c][i] = (i < n ? p[c][i] : end[c]) - end[c] * i / n;
        for (int i = 0; i < n; i++) {
            // The heading comes from the neighbours on both sides. For record 0, a wraps to n−1;
            // for the last record, b reaches n, the closing point.
            int a = Math.floorMod(i - 1, n), b = i + 1;
            double dx = p[0][b] - p[0][a], dz = p[2][b] - p[2][a];
            for (int c = 0; c < 3; c++) rec[i][c] = (int) Math.round(p[c][i] / 16);
            // int 3, the slope the camera pitches with, stays 0: the horizon (updateHorizon) is placed for
            // small pitch values only, so the camera stays level over the hills.
            rec[i][4] = Math.floorMod((int) Math.round(Math.atan2(dx, dz) * 16384 / Math.PI), 32768);
        }
        // Record 0 is stored whole, as 12 ints, in the track pile itself; the stream holds records
        // 1..n−1 as delta codes.
        for (int v : rec[0]) d.writeInt(v);
        // Delta coding: per column the distinct deltas make the table, the code is the index.
        int[] widths = new int[12];
        List<List<Integer>> tables = new ArrayList<>();
        for (int c = 0; c < 12; c++) {
            TreeSet<Integer> set = new TreeSet<>();
            for (int i = 1; i < n; i++) set.add(rec[i][c] - rec[i - 1][c]);
            tables.add(new ArrayList<>(set));
            while (1 << widths[c] < set.size()) widths[c]++;
        }
        while (IntStream.of(widths).sum() % 8 != 0 || IntStream.of(widths).sum() < 40) widths[10]++;   // padding
        ByteArrayOutputStream bits = new ByteArrayOutputStream(), deltas = new ByteArrayOutputStream();
        long acc = 0; int nb = 0;
        for (int i = 1; i < n; i++)
            for (int c = 0; c < 12; c++) {
                // The code is the delta's index in the column's sorted table. Codes go in LSB
                // first, so a record's first column sits in the low bits of its first byte.
                acc |= (long) tables.get(c).indexOf(rec[i][c] - rec[i - 1][c]) << nb;
                for (nb += widths[c]; nb >= 8; nb -= 8, acc >>>= 8) bits.write((int) acc);
            }
        DataOutputStream dd = new DataOutputStream(deltas);
        for (int c = 0; c < 12; c++)
            for (int k = 0; k < 1 << widths[c]; k++) dd.writeInt(k < tables.get(c).size() ? tables.get(c).get(k) : 0);
        put(o, "stream", bits.toByteArray()); put(o, "widths", ints(widths)); put(o, "deltas", deltas.toByteArray());
        // The minimap: tiles with the route, and the route walked in steps of 8 records.
        int[] mx = new int[n], my = new int[n], img = new int[440 * 306];
        Arrays.fill(img, 0xFF1E1E2A);
        for (int i = 0; i < n; i++) {
            // << 4 undoes the position storage, and >> 8, ·13, >> 8 gives 13/65536 pixel a world
            // unit. z grows upward on the map, so it is subtracted. Each point is a 2 x 2 block
            // clipped to the 440 x 306 image.
            mx[i] = 199 + ((rec[i][0] << 4 >> 8) * 13 >> 8); my[i] = 236 - ((rec[i][2] << 4 >> 8) * 13 >> 8);
            for (int k = 0; k < 4; k++)
                if (mx[i] + k % 2 >= 0 && mx[i] + k % 2 < 440 && my[i] + k / 2 >= 0 && my[i] + k / 2 < 306) img[(my[i] + k / 2) * 440 + mx[i] + k % 2] = 0xFFB0B0B0;
        }
        int tiles = num(o.getOrDefault("tiles", "-1"), s.where), wx = 199, wy = 236;
        int[] ids = new int[45], tile = new int[88 * 34];
        for (int t = 0; t < 45; t++) {
            // Tile t is column t % 5, row t / 5. Since 5·88 = 440 and 9·34 = 306, the 45 tiles
            // cover the image exactly.
            for (int k = 0; k < tile.length; k++) tile[k] = img[(t / 5 * 34 + k / 88) * 440 + t % 5 * 88 + k % 88];
            put(ids[t] = tiles + t, png(88, 34, tile), s.where);
        }
        put(o, "map", ints(ids));
        ByteArrayOutputStream route = new ByteArrayOutputStream(), steps = new ByteArrayOutputStream();
        // write keeps the low 8 bits, so −1 is stored as 0xFF.
        for (int k = 0; k < 9; k++) { steps.write(k / 3 - 1); steps.write(k % 3 - 1); }
        for (int k = 0; k < (n + 7) / 8; k++) {
            // The walker moves at most one pixel per axis toward the point 8 records on, so it can
            // lag where the line moves faster. The last step targets (8·1369) % n = record 4.
            int t = (8 * k + 8) % n, dx = Integer.signum(mx[t] - wx), dy = Integer.signum(wy - my[t]);
            // Code (dx+1)·3 + dy+1 runs 0..8 and matches the steps table (code/3 − 1, code%3 − 1);
            // dy is positive upward.
            route.write((dx + 1) * 3 + dy + 1); wx += dx; wy -= dy;
        }
        put(o, "route", route.toByteArray()); put(o, "steps", steps.toByteArray());
        put(o, "signs", ints(signs.stream().mapToInt(Integer::intValue).toArray()));
        // From the level table: map ticks and the mode 1 ghosts.
        byte[] lt = piles.get(num(o.getOrDefault("levels", "-1"), s.where));
        // The levels pile is taken from piles already built, so its section must come before the
        // track section in file-name and line order. 480 bytes is 24 levels of 10 shorts.
        if (lt == null || lt.length != 480) fail(s.where + ": the level table (240 shorts) must come first");
        ByteBuffer lv = ByteBuffer.wrap(lt);
        ByteArrayOutputStream angles = new ByteArrayOutputStream(), ghosts = new ByteArrayOutputStream();
        for (int l = 0; l < 24; l++)
            for (int k = 4; k < 6; k++) angles.write((rec[lv.getShort(l * 20 + k * 2) % n][4] >> 7) + 64);
        int[] ofs = new int[12];
        for (int l = 12; l < 18; l++) {
            // Level l's 10 shorts start at byte 20·l. Short 2 is the time in seconds; shorts 4 and
            // 5 are the start and finish records.
            int dist = lv.getShort(l * 20 + 10) - lv.getShort(l * 20 + 8), secs = lv.getShort(l * 20 + 4);
            int[] g = new int[secs + 3];                          // records a second
            // g[0..2] stay 0 for the 3 s start wait. From k = 3 each entry is one second's
            // records, floor((k-2)·dist/secs) − floor((k-3)·dist/secs), so the entries add up to
            // dist exactly. Example: dist 1000, secs 3 gives 333, 333, 334.
            for (int k = 3; k < g.length; k++) g[k] = (k - 2) * dist / secs - (k - 3) * dist / secs;
            // Each entry has 6 bits, so no second may exceed 63 records. With dist ≤ 63·secs the
            // floored differences stay at 63 or below.
            if (dist > 63 * secs) fail(s.where + ": level " + l + " is too fast for a ghost");
            byte[] b = new byte[2 + (6 * g.length + 7) / 8 + 1];  // 2 header bytes, 6 bits a second, a spare byte
            // Entries are packed LSB first from byte 2 on, entry k in stream bits 6k..6k+5; the
            // two header bytes stay 0. Example: secs 60 gives 63 entries, 378 bits, 48 bytes, 51
            // in all.
            for (int k = 0; k < 6 * g.length; k++) b[2 + k / 8] |= (g[k / 6] >> k % 6 & 1) << k % 8;
            // Level l's (offset, length) pair goes to ofs[2(l−12)] and the slot after it. Offsets
            // count from the start of the ghosts pile.
            ofs[2 * l - 24] = ghosts.size(); ofs[2 * l - 23] = b.length;
            ghosts.write(b);
        }
        put(o, "ghosts", ghosts.toByteArray()); put(o, "ghostofs", ints(ofs));
        put(o, "angles", angles.toByteArray());
    }

    static void put(Map<String, String> o, String key, byte[] data) {
        if (!o.containsKey(key)) fail("track: no " + key + "=PILE in the header");
        // The option key doubles as the location in error messages.
        put(num(o.get(key), key), data, key);
    }

    static void put(int id, byte[] data, String where) {
        if (piles.containsKey(id)) fail(where + ": pile " + id + " defined twice");
        piles.put(id, data); pileFlags.put(id, 0);
    }

    static byte[] ints(int[] v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length);
        for (int x : v) b.putInt(x);
        return b.array();
    }

    static void ref(int item, int want, String where) { itemRefs.add(new int[]{item, want}); itemRefWhere.add(where); }

    static void items(Section s, DataOutputStream d) throws IOException {
        if (!items.isEmpty()) fail(s.where + ": only one item table");
        for (int i = 0; i < s.body.size(); i++) {
            String[] t = s.body.get(i).trim().split("\\s+");
            int[] v = nums(s, i, t, 1), e = new int[10];
            // Item k fills ints k..k+9 of the table, and index 0 is never an item.
            if (v[0] < 1) fail(at(s, i) + ": item index must be >= 1");
            if (t[0].equals("font")) {               // +1 packed face|style|size, +3 flags, +7 line height << 16
                // Font flags default to 4.
                e[0] = 655873; e[1] = v[1]; e[3] = v.length > 3 ? v[3] : 4; e[7] = v[2] << 16;
            } else if (t[0].equals("image")) {       // +1 pile, +2 palette, +3 flags, +4 w | h << 16, +5 frames
                int[] img = images.get(v[1]);
                if (img == null) fail(at(s, i) + ": pile " + v[1] + " is not an image");
                // e[2] is the palette pile of an rle group and −1 for png groups, which check()
                // skips.
                e[0] = 655872; e[1] = v[1]; e[2] = img[3]; e[3] = v.length > 2 ? v[2] : 0; e[4] = img[0] | img[1] << 16; e[5] = img[2];
                if (v.length > 3) e[6] = v[3];
            } else fail(at(s, i) + ": expected font or image");
            Integer lo = items.floorKey(v[0]), hi = items.ceilingKey(v[0]);
            // Items must start at least 10 ints apart; the check runs against both neighbours.
            if ((lo != null && lo + 10 > v[0]) || (hi != null && v[0] + 10 > hi)) fail(at(s, i) + ": item " + v[0] + " overlaps another item");
            items.put(v[0], e);
        }
        // The table is at least 621 ints long, and gaps stay 0.
        int[] table = new int[Math.max(621, items.lastKey() + 10)];
        for (Map.Entry<Integer, int[]> e : items.entrySet()) System.arraycopy(e.getValue(), 0, table, e.getKey(), 10);
        for (int v : table) d.writeInt(v);
    }

    static void menus(Section s, DataOutputStream d) throws IOException {
        TreeMap<Integer, int[]> menus = new TreeMap<>();      // offset -> ints
        int[] cur = null; int off = -1, n = 0, soft = 0;
        List<int[]> built = new ArrayList<>();
        // One extra pass with a synthetic "end" line closes the last open menu.
        for (int i = 0; i <= s.body.size(); i++) {
            String[] t = i < s.body.size() ? s.body.get(i).trim().split("\\s+") : new String[]{"end"};
            if (!t[0].equals("item") && !t[0].equals("softkey") && cur != null) {   // close the open menu
                if (((cur[1] & 0x200) != 0) != (soft == 2)) fail(s.where + ": menu " + off + " needs flag 0x200 exactly when it has 2 softkeys");
                // A menu is title, flags, item count and selected, then 4 ints per item and per
                // softkey. The 64-item buffer is cut to the used length.
                int[] m = Arrays.copyOf(cur, 4 + 4 * n + 4 * soft);
                m[2] = n;
                // Selected must be below the item count, or below 1 for an empty menu.
                if (m[3] >= Math.max(n, 1)) fail(s.where + ": menu " + off + " selects a missing item");
                Map.Entry<Integer, int[]> lo = menus.floorEntry(off), hi = menus.ceilingEntry(off);
                // All menus share one int table, so their ranges may not overlap. Two menus at the
                // same offset are caught here too.
                if ((lo != null && lo.getKey() + lo.getValue().length > off) || (hi != null && off + m.length > hi.getKey()))
                    fail(s.where + ": menu " + off + " overlaps another menu");
                menus.put(off, m);
                cur = null;
            }
            if (t[0].equals("end")) break;
            int[] v = nums(s, i, t, 1);
            if (t[0].equals("menu")) {
                off = v[0]; n = 0; soft = 0;
                cur = new int[4 + 4 * 64 + 8];
                cur[0] = v[1]; cur[1] = v[2]; cur[3] = v[3];
                if (v[1] > 0) textRefs.add(new String[]{at(s, i), "" + v[1]});
            } else if (t[0].equals("item") && cur != null && soft == 0 && n < 64) {
                System.arraycopy(new int[]{v[0], v[1], 0, v[2]}, 0, cur, 4 + 4 * n++, 4);
                // Only labels whose KIND has low 12 bits 0 are checked as text ids.
                if (v[0] > 0 && (v[1] & 0xfff) == 0) textRefs.add(new String[]{at(s, i), "" + v[0]});
            } else if (t[0].equals("softkey") && cur != null && soft < 2) {
                System.arraycopy(v, 0, cur, 4 + 4 * n + 4 * soft++, 4);
                if (v[0] > 0) textRefs.add(new String[]{at(s, i), "" + v[0]});
            } else fail(at(s, i) + ": unexpected " + t[0]);
        }
        int[] table = new int[menus.isEmpty() ? 0 : menus.lastKey() + menus.lastEntry().getValue().length];
        for (Map.Entry<Integer, int[]> e : menus.entrySet()) System.arraycopy(e.getValue(), 0, table, e.getKey(), e.getValue().length);
        for (int v : table) d.writeInt(v);
    }

    static void script(Section s, int slots, DataOutputStream d) throws IOException {
        List<Integer> out = new ArrayList<>(List.of(slots));
        boolean[] seen = new boolean[slots];
        int pool = 0;
        for (int i = 0; i < s.body.size(); i++) {
            String[] t = s.body.get(i).trim().split("\\s+");
            int[] v = nums(s, i, t, 1);
            // type >> 16 is the node-pool ints a record takes: 9 for clip, 10 for rect, 14 for
            // image and text.
            int type = Map.of("clip", 590085, "rect", 655618, "image", 917761, "image2", 917762, "text", 917764).getOrDefault(t[0], 0);
            // tail counts the record-specific ints after the 5 common ones.
            int tail = Map.of(590085, 2, 655618, 3, 917761, 2, 917762, 2, 917764, 4).getOrDefault(type, -1);
            if (type == 0 || v.length != 5 + tail) fail(at(s, i) + ": bad record");
            // A negative slot means no slot. Other slots must be below SLOTS and used only once.
            if (v[0] >= slots || (v[0] >= 0 && seen[v[0]])) fail(at(s, i) + ": bad or repeated slot " + v[0]);
            // A parent must be a slot from an earlier line, so parents always precede their
            // children.
            if (v[3] >= 0 && (v[3] >= slots || !seen[v[3]])) fail(at(s, i) + ": parent slot " + v[3] + " not defined earlier");
            if (v[0] >= 0) seen[v[0]] = true;
            out.add(v[0]); out.add(type);
            for (int k = 1; k < 5; k++) out.add(v[k]);            // x, y, parent slot, flags
            if (type == 917761 || type == 917762) { out.add(0); ref(v[5], 1, at(s, i)); }   // one ignored int
            // v[6] must be a font item and v[7] a text id in the en strings.
            if (type == 917764) { ref(v[6], 2, at(s, i)); textRefs.add(new String[]{at(s, i), "" + v[7]}); }
            for (int k = 5; k < v.length; k++) out.add(v[k]);
            pool += type >> 16;
        }
        for (int v : out) d.writeInt(v);
        poolUse.add(s.head[1] + "=" + pool);
    }

    static void strings(Section s) {
        String lang = s.head[1];
        TreeMap<Integer, String> map = new TreeMap<>();
        for (int i = 0; i < s.body.size(); i++) {
            String l = s.body.get(i);
            if (l.trim().startsWith("copy ")) {
                String[] t = l.trim().split("\\s+", 4);
                // The prefix is everything between the first and last quote of the rest of the
                // line, spaces included.
                String prefix = t.length > 3 ? t[3].substring(t[3].indexOf('"') + 1, t[3].lastIndexOf('"')) : "";
                if (!strings.containsKey(t[1])) fail(at(s, i) + ": copy of an unknown language " + t[1]);
                // Copied entries go in at the copy's place: id lines after it override them, and
                // lines before it are overridden.
                strings.get(t[1]).forEach((k, v) -> map.put(k, prefix + v));
                continue;
            }
            int eq = l.indexOf('=');
            if (eq < 0) fail(at(s, i) + ": expected id=text");
            int id = num(l.substring(0, eq).trim(), at(s, i));
            if (id < 0 || id > 32767) fail(at(s, i) + ": text id must be 0..32767");
            map.put(id, l.substring(eq + 1).replace("\\n", "\n").replace("\\\\", "\\"));
        }
        // A second section for the same language replaces the first.
        strings.put(lang, map);
        stringFiles.put(lang, s.head[2]);
    }

    static void check() {
        TreeMap<Integer, String> en = strings.get("en");
        if (en == null) fail("no \"strings en\" section");
        for (String[] r : textRefs) if (!en.containsKey(Integer.parseInt(r[1]))) fail(r[0] + ": text " + r[1] + " is not in the en strings");
        for (int i = 0; i < itemRefs.size(); i++) {
            int[] r = itemRefs.get(i); int[] e = items.get(r[0]);
            if (e == null || (r[1] == 1 && e[0] != 655872) || (r[1] == 2 && e[0] != 655873))
                fail(itemRefWhere.get(i) + ": item " + r[0] + " is not a defined " + (r[1] == 2 ? "font" : r[1] == 1 ? "image" : "item"));
        }
        for (int[] e : items.values()) if (e[0] == 655872 && e[2] >= 0 && !piles.containsKey(e[2])) fail("palette pile " + e[2] + " missing");
        for (Map.Entry<String, TreeMap<Integer, String>> e : strings.entrySet())
            for (int k : en.keySet()) if (!e.getValue().containsKey(k)) fail("strings " + e.getKey() + " lacks text " + k);
    }

    /** Pack payload (count, 10-byte entries, data) inside the .raw wrapper (int32 length). */
    static byte[] pack() throws IOException {
        if (piles.isEmpty() || piles.size() > 255) fail("a pack holds 1..255 piles");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeByte(piles.size());
        int offset = 0;                                          // relative to the end of the table
        for (Map.Entry<Integer, byte[]> e : piles.entrySet()) {
            // Each entry is 10 bytes. Entries and data both follow id order, so offsets are
            // running sums.
            d.writeByte(e.getKey()); d.writeByte(pileFlags.get(e.getKey())); d.writeInt(offset); d.writeInt(e.getValue().length);
            offset += e.getValue().length;
        }
        for (byte[] b : piles.values()) d.write(b);
        return wrap(bo.toByteArray());
    }

    static byte[] wrap(byte[] payload) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        new DataOutputStream(bo).writeInt(payload.length);
        bo.write(payload);
        return bo.toByteArray();
    }

    /** One-section string file: count 1, code, absolute section offset; keys sorted ascending. */
    static byte[] stringFile(String lang, TreeMap<Integer, String> map) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        // The offset counts the count int, writeUTF's 2-byte length, the code bytes and this int:
        // 12 for "en", for codes of one byte a character.
        d.writeInt(1); d.writeUTF(lang); d.writeInt(4 + 2 + lang.length() + 4);
        d.writeInt(map.size()); d.writeInt(map.size());
        // writeUTF stores modified UTF-8 with a 2-byte length, so each text must encode to at most
        // 65535 bytes.
        for (Map.Entry<Integer, String> e : map.entrySet()) { d.writeInt(e.getKey()); d.writeUTF(e.getValue()); }
        return bo.toByteArray();
    }

    /** A w x h RGBA PNG of ARGB pixels (row by row). */
    static byte[] png(int w, int h, int[] px) throws IOException {
        // Each row starts with a filter byte left at 0, then 4 bytes a pixel.
        byte[] raw = new byte[(w * 4 + 1) * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int p = y * (w * 4 + 1) + 1 + x * 4, argb = px[y * w + x];
                // ARGB becomes the PNG order R, G, B, A.
                raw[p] = (byte) (argb >> 16); raw[p + 1] = (byte) (argb >> 8); raw[p + 2] = (byte) argb; raw[p + 3] = (byte) (argb >>> 24);
            }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib stream that IDAT requires.
        try (DeflaterOutputStream dz = new DeflaterOutputStream(z)) { dz.write(raw); }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w); hd.writeInt(h); hd.write(new byte[]{8, 6, 0, 0, 0});   // 8-bit RGBA
        chunk(d, "IHDR", ihdr.toByteArray()); chunk(d, "IDAT", z.toByteArray()); chunk(d, "IEND", new byte[0]);
        return bo.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII)); crc.update(data);
        // The CRC covers type and data, not the length.
        d.writeInt(data.length); d.writeBytes(type); d.write(data); d.writeInt((int) crc.getValue());
    }
}
