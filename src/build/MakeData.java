/*
 * Reads three text files from the input folder and writes the game's binary data to the output
 * folder: a stream of setting strings, a tutorial star list, palette-indexed PNG pieces, and three
 * single-track MIDI tunes. main calls the four makers in order, and they share nothing but that
 * folder. makeImages parses images.txt and builds one PLTE and tRNS header for all packs. It hands
 * each named pack to writePack, which draws every picture with draw and compresses it with idat,
 * and sends hull pictures from shipPicture through shipFile. chunk builds every PNG chunk with its
 * CRC.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Makes the game's data files from the plain text in the data folder, into the output folder
 * (the jar's root):
 * r.txt gives r (each "KEY: value" as one writeUTF string), tutorial.txt gives t (the tutorial
 * map), images.txt gives all.pck and dop.pck (PackedImage's packs), N.pal for each player colour
 * and N.dat, N_mr.dat for each hull (PackedImage.loadPaletteFrames), and 0.mid, 1.mid, 2.mid are
 * short tunes for SoundPlayer.
 * Run with JDK 17: java src/build/MakeData.java src/main/data target/classes
 */
public class MakeData {
    public static void main(String[] args) throws IOException {
        // args[0] is the data folder and args[1] the output folder; a missing argument throws
        // ArrayIndexOutOfBoundsException.
        Path in = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        // Creates the output folder and any parents, so the writes below also work on a fresh
        // build.
        Files.createDirectories(out);
        makeSettings(in.resolve("r.txt"), out.resolve("r"));
        makeTutorial(in.resolve("tutorial.txt"), out.resolve("t"));
        makeImages(in.resolve("images.txt"), out);
        makeTunes(out);
    }

    static List<String> lines(Path p) throws IOException {
        return Files.readAllLines(p, StandardCharsets.UTF_8);
    }

    // ---- r ----

    static void makeSettings(Path src, Path dst) throws IOException {
        // LinkedHashMap keeps keys in first-seen order; a repeated key replaces its value but
        // keeps its first position.
        Map<String, String> prefs = new LinkedHashMap<>();
        String last = null;
        for (String line : lines(src)) {
            // Only a leading # marks a comment; a # later in a line stays part of the value.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The whole line, leading ";" included, is appended to the latest key's value with no
            // separator.
            if (line.startsWith(";")) {
                // a continued row of the entry above
                prefs.put(last, prefs.get(last) + line);
                continue;
            }
            // A line without a colon makes substring throw, which stops the build.
            int colon = line.indexOf(':');
            last = line.substring(0, colon);
            // The value starts two characters after the colon, skipping one assumed space: "KEY:
            // value" gives "value", and both "KEY:" and "KEY:x" give "".
            prefs.put(last, line.length() > colon + 1 ? line.substring(colon + 2) : "");
        }
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(dst.toFile()))) {
            for (Map.Entry<String, String> e : prefs.entrySet()) {
                // The two characters backslash and n become a real newline; writeUTF limits each
                // encoded string to 65535 bytes.
                o.writeUTF(e.getKey() + ": " + e.getValue().replace("\\n", "\n"));
            }
        }
    }

    // ---- t ----

    static void makeTutorial(Path src, Path dst) throws IOException {
        List<int[]> stars = new ArrayList<>();
        for (String line : lines(src)) {
            int hash = line.indexOf('#');
            // Everything from # on is dropped before the fields are read.
            String s = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (s.isEmpty()) {
                continue;
            }
            // Each star line needs at least seven whitespace-separated integers; extra fields are
            // ignored and fewer throw.
            String[] f = s.split("\\s+");
            int[] v = new int[7];
            for (int i = 0; i < 7; i++) {
                v[i] = Integer.parseInt(f[i]);
            }
            stars.add(v);
        }
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(dst.toFile()))) {
            o.writeInt(stars.size());
            for (int[] v : stars) {
                o.writeInt(v[0]);
                // Fields 1 to 4 take one byte each, high to low, so 1 2 3 4 gives 0x01020304;
                // values above 255 spill into the neighbouring byte.
                o.writeInt(v[1] << 24 | v[2] << 16 | v[3] << 8 | v[4]);
                // Field 5 fills the low 16 bits and field 6 the high 16: 10 and 3 give 0x0003000A.
                o.writeInt(v[5] | v[6] << 16);
            }
        }
    }

    // ---- pictures ----

    static void makeImages(Path src, Path out) throws IOException {
        // Palette indexes above 255 throw here.
        int[] colours = new int[256];
        // Starting at 1 keeps entry 0, the transparent one, in the palette even when no colour
        // lines exist.
        int colourCount = 1;
        Map<String, List<String[]>> packs = new LinkedHashMap<>();
        List<int[]> teams = new ArrayList<>();
        List<int[]> ships = new ArrayList<>();
        for (String line : lines(src)) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) {
                continue;
            }
            String[] f = s.split("\\s+");
            // Lines with any other first word are ignored.
            switch (f[0]) {
                case "colour":
                    int i = Integer.parseInt(f[1]);
                    colours[i] = Integer.parseInt(f[2], 16);
                    colourCount = Math.max(colourCount, i + 1);
                    break;
                case "team":
                    teams.add(new int[] {Integer.parseInt(f[1]), Integer.parseInt(f[2])});
                    break;
                case "ship":
                    ships.add(new int[] {Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3])});
                    break;
                case "image":
                    // Image lines are grouped by their second field, the pack name, and the whole
                    // field array is kept for draw.
                    packs.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f);
                    break;
            }
        }
        // the shared palette, index 0 fully transparent
        byte[] plte = new byte[colourCount * 3];
        for (int i = 0; i < colourCount; i++) {
            plte[i * 3] = (byte) (colours[i] >> 16);
            plte[i * 3 + 1] = (byte) (colours[i] >> 8);
            plte[i * 3 + 2] = (byte) colours[i];
        }
        // One tRNS byte of 0 makes index 0 fully transparent; by the PNG rules every later index
        // stays opaque.
        byte[] header = concat(chunk("PLTE", plte), chunk("tRNS", new byte[] {0}));
        for (Map.Entry<String, List<String[]>> pack : packs.entrySet()) {
            writePack(out.resolve(pack.getKey() + ".pck"), header, pack.getValue());
        }
        // ship pictures: one palette file per player colour, one picture per hull
        for (int[] t : teams) {
            int c = t[1];
            // Each channel is cut to 3/5 with integer division: 0xFF8000 becomes 0x994C00.
            int dark = (((c >> 16) & 255) * 3 / 5) << 16 | (((c >> 8) & 255) * 3 / 5) << 8 | (c & 255) * 3 / 5;
            // Indexes 2, 4 and 5 are the white window, hull and darker edge that shipPicture
            // paints; 0 is the background.
            int[] pal = {0, 0, 0xffffff, 0x808080, c, dark};
            byte[] b = new byte[pal.length * 3];
            for (int i = 0; i < pal.length; i++) {
                b[i * 3] = (byte) (pal[i] >> 16);
                b[i * 3 + 1] = (byte) (pal[i] >> 8);
                b[i * 3 + 2] = (byte) pal[i];
            }
            Files.write(out.resolve(t[0] + ".pal"), chunk("PLTE", b));
        }
        for (int[] sh : ships) {
            byte[][] px = shipPicture(sh[1], sh[2]);
            Files.write(out.resolve(sh[0] + ".dat"), shipFile(px));
            for (byte[] row : px) {
                // The rows are reversed in place, so the plain picture must be written before this
                // loop.
                for (int x = 0, y = row.length - 1; x < y; x++, y--) {
                    byte k = row[x];
                    row[x] = row[y];
                    row[y] = k;
                }
            }
            Files.write(out.resolve(sh[0] + "_mr.dat"), shipFile(px));
        }
    }

    /**
     * Pack layout (PackedImage.loadPack): count, names, the shared PLTE and tRNS chunks, then
     * width, height and IHDR CRC of each picture, then each picture's IDAT chunk, length first.
     */
    static void writePack(Path dst, byte[] header, List<String[]> images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // Header: picture count, then each name from field 2 in file order.
        o.writeShort(images.size());
        for (String[] f : images) {
            o.writeUTF(f[2]);
        }
        o.writeShort(header.length);
        o.write(header);
        // The compressed data is held back so the whole size table comes before the first IDAT.
        List<byte[]> data = new ArrayList<>();
        for (String[] f : images) {
            int w = Integer.parseInt(f[3]);
            int h = Integer.parseInt(f[4]);
            o.writeShort(w);
            o.writeShort(h);
            // The CRC covers the IHDR type and its data for this width and height.
            o.writeInt(ihdrCrc(w, h));
            data.add(idat(draw(f, w, h)));
        }
        for (byte[] d : data) {
            // writeShort keeps only the low 16 bits, so each IDAT chunk must stay below 65536
            // bytes.
            o.writeShort(d.length);
            o.write(d);
        }
        o.close();
        Files.write(dst, bytes.toByteArray());
    }

    /** One palette index per pixel, following the picture's line in images.txt. */
    static byte[][] draw(String[] f, int w, int h) {
        // Fields 5 to 10: cell width, cell height, style, fill, border index or "-", and an
        // optional second fill.
        int cw = Integer.parseInt(f[5]);
        int ch = Integer.parseInt(f[6]);
        String style = f[7];
        int fill = Integer.parseInt(f[8]);
        int border = f[9].equals("-") ? -1 : Integer.parseInt(f[9]);
        int fill2 = f.length > 10 ? Integer.parseInt(f[10]) : fill;
        byte[][] px = new byte[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cx = x % cw;
                int cy = y % ch;
                // Cells are numbered row by row with w/cw per row, and even cells get fill, odd
                // fill2: with 3 cells per row, row 0 is 0,1,2 and row 1 is 3,4,5, a checkerboard,
                // while 2 per row gives stripes.
                int cell = x / cw + y / ch * (w / cw);
                int c = cell % 2 == 0 ? fill : fill2;
                int k = 0;
                // An unknown style leaves k at 0, a transparent pixel.
                switch (style) {
                    case "plain":
                        k = c;
                        break;
                    case "box":
                        k = border >= 0 && (cx == 0 || cy == 0 || cx == cw - 1 || cy == ch - 1) ? border : c;
                        break;
                    case "disc": {
                        // a spot filling the cell, with a one pixel ring in the border colour
                        double dx = (cx + 0.5 - cw / 2.0) / (cw / 2.0);
                        double dy = (cy + 0.5 - ch / 2.0) / (ch / 2.0);
                        double d = dx * dx + dy * dy;
                        double ring = 1 - 2.0 / Math.min(cw, ch);
                        k = d > 1 ? 0 : border >= 0 && d > ring * ring ? border : c;
                        break;
                    }
                    case "left":
                        // An integer test for a triangle whose tip is at the left edge: with an 8
                        // by 8 cell, column 0 keeps only rows 3 and 4, and it widens to full
                        // height at the right.
                        k = Math.abs(2 * cy + 1 - ch) * cw <= (2 * cx + 1) * ch ? c : 0;
                        break;
                    case "right":
                        // right, up and down mirror or transpose the same test.
                        k = Math.abs(2 * cy + 1 - ch) * cw <= (2 * (cw - 1 - cx) + 1) * ch ? c : 0;
                        break;
                    case "up":
                        k = Math.abs(2 * cx + 1 - cw) * ch <= (2 * cy + 1) * cw ? c : 0;
                        break;
                    case "down":
                        k = Math.abs(2 * cx + 1 - cw) * ch <= (2 * (ch - 1 - cy) + 1) * cw ? c : 0;
                        break;
                }
                px[y][x] = (byte) k;
            }
        }
        return px;
    }

    /**
     * A ship seen from the side, nose to the left: hull in the player colour, a white window. The
     * defender on a battle's right side is drawn so, the attacker on the left with the mirror.
     */
    static byte[][] shipPicture(int w, int h) {
        byte[][] px = new byte[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The half-height grows from the nose until x + 1 reaches w / 1.6, so with w 40
                // the hull is full height from x 24.
                double half = (h / 2.0) * Math.min(1.0, 1.6 * (x + 1) / w);
                double dy = Math.abs(y + 0.5 - h / 2.0);
                if (dy <= half) {
                    // Pixels within 1.2 px of the outline, and the whole last column, take the
                    // darker index 5.
                    px[y][x] = (byte) (dy > half - 1.2 || x == w - 1 ? 5 : 4);
                }
            }
        }
        // The two window pixels sit at a third of the length and need h of at least 2.
        px[h / 2][w / 3] = 2;
        px[h / 2 - 1][w / 3] = 2;
        return px;
    }

    /** A PNG without its PLTE chunk, which loadPaletteFrames puts in from N.pal. */
    static byte[] shipFile(byte[][] px) throws IOException {
        int h = px.length;
        int w = px[0].length;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The fixed eight-byte PNG signature.
        b.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        b.write(chunk("IHDR", ihdrData(w, h)));
        b.write(chunk("tRNS", new byte[] {0}));
        b.write(idat(px));
        b.write(chunk("IEND", new byte[0]));
        return b.toByteArray();
    }

    static byte[] ihdrData(int w, int h) {
        // Big-endian width and height, bit depth 8, colour type 3 (palette), then zero
        // compression, filter and interlace.
        return new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
            (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0};
    }

    static int ihdrCrc(int w, int h) {
        CRC32 crc = new CRC32();
        crc.update("IHDR".getBytes(StandardCharsets.US_ASCII));
        crc.update(ihdrData(w, h));
        return (int) crc.getValue();
    }

    static byte[] idat(byte[][] px) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (byte[] row : px) {
            raw.write(0); // filter: none
            raw.write(row, 0, row.length);
        }
        // Each row already carries a leading filter byte; the loop drains the output 4096 bytes at
        // a time until finished, and end frees the native state.
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        d.end();
        return chunk("IDAT", z.toByteArray());
    }

    /** A whole PNG chunk: length, type, data, CRC of type and data. */
    static byte[] chunk(String type, byte[] data) {
        // The CRC covers the type and data but not the length, as PNG requires.
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        try {
            o.writeInt(data.length);
            o.write(t);
            o.write(data);
            o.writeInt((int) crc.getValue());
        } catch (IOException e) {
            // Wrapped unchecked so chunk can be called inside expressions without a throws clause.
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---- tunes ----

    /** Notes (MIDI numbers, 0 a rest) in eighths: 0 the main menu, 1 battles, 2 the star map. */
    static final int[][] TUNES = {
        {60, 64, 67, 72, 67, 64, 60, 0, 62, 65, 69, 74, 69, 65, 62, 0},
        {45, 45, 48, 45, 50, 45, 48, 47, 45, 45, 48, 45, 52, 50, 48, 47},
        {57, 0, 64, 0, 62, 0, 60, 0, 55, 0, 59, 0, 62, 0, 60, 0},
    };
    /**
     * One program-change value per tune, matched to TUNES by index.
     */
    static final int[] PROGRAMS = {48, 30, 88};

    static void makeTunes(Path out) throws IOException {
        for (int i = 0; i < TUNES.length; i++) {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // tempo 500000 us a quarter, then the instrument
            track.write(new byte[] {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20, 0, (byte) 0xc0, (byte) PROGRAMS[i]});
            int wait = 0;
            for (int note : TUNES[i]) {
                if (note == 0) {
                    // A rest adds one eighth, 48 ticks at 96 a quarter, to the next delta;
                    // one-byte deltas only hold 0 to 127, so at most two rests may follow each
                    // other.
                    wait += 48;
                    continue;
                }
                // Note on at velocity 96 after the pending wait, then note off 48 ticks later.
                track.write(new byte[] {(byte) wait, (byte) 0x90, (byte) note, 96, 48, (byte) 0x80, (byte) note, 0});
                wait = 0;
            }
            // End of track, delayed by any trailing rest.
            track.write(new byte[] {(byte) wait, (byte) 0xff, 0x2f, 0});
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeBytes("MThd");
            // Header length 6, then format, track count and ticks per quarter note.
            o.writeInt(6);
            o.writeShort(0); // one track
            o.writeShort(1);
            o.writeShort(96); // ticks a quarter note
            o.writeBytes("MTrk");
            // The track length comes before its bytes, which is why the track is built in a
            // separate buffer.
            o.writeInt(track.size());
            track.writeTo(o);
            o.close();
            // Files are named by tune index: 0.mid, 1.mid and 2.mid.
            Files.write(out.resolve(i + ".mid"), b.toByteArray());
        }
    }
}
