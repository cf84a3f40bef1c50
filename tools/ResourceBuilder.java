/*
 * ResourceBuilder: writes the game's packed resource files, src/main/resources/bNNN.bin (NNN is the
 * resource number in three octal digits), in the formats that SpriteLoader, TextLayout, BitmapFont,
 * WordSearchSolver, RichTextBox and SoundPlayer read.
 *
 *   b000 texts (from tools/texts.txt)      b001 image/sprite tables, palettes, pixels
 *   b020 image fonts -1..-5                b021 dictionary (from a word list)
 *   b022-b024 rating boxes                 b025 avatar choice box
 *   b026, b027 WAV; b030 MIDI; b031 MP3 (all silence)
 *
 * Art is placeholder: every image and sprite is one flat colour; font glyphs and rating steps are
 * flat boxes with a one-pixel see-through gap on the right and at the bottom.
 *
 * Run from the repository root with Java 17 or later (no dependencies):
 *   apt-get install -y wbritish-small
 *   java tools/ResourceBuilder.java [word list] [text table]
 * The word list defaults to /usr/share/dict/british-english-small, the text table to
 * tools/texts.txt: one entry a line, "<decimal id><TAB><text>", id = group << 16 | entry; the two
 * characters \r in a text stand for a line break; blank lines and lines starting with # are skipped.
 */
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;

public class ResourceBuilder {
	static final Path OUT = Paths.get("src/main/resources");

	/** Byte buffer with the little-endian writers the formats need. */
	static final class Buf extends ByteArrayOutputStream {
		Buf b(int... v) { for (int x : v) write(x); return this; }
		Buf le16(int v) { return b(v, v >> 8); }
		Buf le32(int v) { return b(v, v >> 8, v >> 16, v >> 24); }
		Buf bytes(byte[] v) { write(v, 0, v.length); return this; }
	}

	// ---------------------------------------------------------------- art
	/** Images: {id, width, height, colour}. Ids 12 and 13 (and sprites 1, 2, 5, 28) are not used
	 * by the code and get an 8x8 grey placeholder. */
	static final int[][] IMAGES = {
		{ 0, 176, 64, 0x1A2A6C },  // splash band behind the title
		{ 1, 144, 72, 0x3C6E9F },  // splash picture shown after the intro
		{ 2, 128, 16, 0xE8C547 },  // splash strip under the sliding title
		{ 3, 152, 28, 0xD94F30 },  // splash title
		{ 14, 168, 20, 0x2E5E8C }, // menu banner (centred at twice its height)
		{ 15, 176, 220, 0x0F1E3A }, // menu page (whole screen)
		{ 16, 176, 20, 0x22344F }, // menu footer, anchored at the bottom
		{ 17, 176, 4, 0x0D3B2E },  // match background tile (drawn on every row)
		{ 18, 64, 64, 0x3FA34D },  // result picture: won
		{ 19, 64, 64, 0xB03A2E },  // result picture: lost
		{ 20, 16, 16, 0x1B4B73 },  // numbers list background tile
		{ 21, 24, 24, 0xEDEDED },  // clock box
	};
	static final int LOGO_FIRST = 4, LOGO_LAST = 11; // logo frames 128x64, one shade each

	/** Sprites: {id, frame width, frame height, columns, rows, colour}; rows x columns frames.
	 * Ids FONT_SPRITE..PIP_SPRITE are single "boxed" cells (see box()). */
	static final int[][] SPRITES = {
		{ 0, 64, 48, 2, 1, 0xF0A202 },   // splash intro animation, 2 frames
		{ 3, 44, 14, 2, 1, 0xC0392B },   // vowel button, 2 frames (normal, lit)
		{ 4, 44, 14, 2, 1, 0x2980B9 },   // consonant button, 2 frames
		{ 6, 8, 8, 4, 1, 0xF5D76E },     // arrows: up, down, left, right
		{ 26, 32, 40, 1, 1, 0x8E44AD },  // host picture in messages
		{ 27, 32, 40, 1, 1, 0xD35400 },  // result picture in messages
		{ 29, 24, 12, 6, 3, 0x333333 },  // clock hand, 18 frames
		{ 30, 24, 6, 5, 4, 0x27AE60 },   // clock bar, 20 frames
		{ 31, 6, 8, 1, 1, 0xFFFFFF },    // font -1 cell: soft keys, menus, body text
		{ 32, 6, 8, 1, 1, 0x1C1C1C },    // font -2 cell: dialog text on white
		{ 33, 10, 12, 1, 1, 0xE74C3C },  // font -3 cell: letters, titles
		{ 34, 10, 12, 1, 1, 0x27AE60 },  // font -4 cell: highlighted letters
		{ 35, 8, 12, 1, 1, 0xFFE066 },   // font -5 cell: numbers and scores
		{ 36, 8, 8, 1, 1, 0xF1C40F },    // rating bar step (rich text boxes)
	};
	static final int CHAR_FIRST = 7, CHAR_LAST = 25, CHAR_W = 36, CHAR_H = 44; // one hue each
	static final int FONT_SPRITE = 31, PIP_SPRITE = 36, BOXED = 1 << 24; // BOXED: palette key flag

	// ---------------------------------------------------------------- texts only the boxes use
	/** Group 15 holds the texts that only the avatar box names; the table may override them. The
	 * rating boxes use the round names that the menus use (texts 196627..196629). */
	static final int BOX_GROUP = 15 << 16, ROUND_NAMES = 196627;
	static final String[] BOX_TEXTS = { "Choose your player",
		// the 19 characters, in Countdown.PLAYER_NAMES order (sprites 7..25)
		"MARK", "STEVEN", "KATE", "SUSAN", "PETER", "CARA", "PAUL", "KIRSTY", "ANN", "MAGGIE",
		"DAVE", "SETH", "MARY", "CHARLES", "STU", "DEREK", "WENDY", "STUART", "STEPH" };

	/** Dictionary suffixes, bit i of a stem's suffix byte (WordSearchSolver reads bits 0..5 only). */
	static final String[] SUFFIXES = { "S", "ED", "ER", "ING", "Y", "ES" };

	public static void main(String[] args) throws IOException {
		Path dict = Paths.get(args.length > 0 ? args[0] : "/usr/share/dict/british-english-small");
		Path table = Paths.get(args.length > 1 ? args[1] : "tools/texts.txt");
		Files.createDirectories(OUT);
		chunked(0, texts(table));
		art();
		chunked(16, fonts());
		chunked(17, dictionary(dict));
		chunked(18, ratingBox(0)); // letters rating (speed)
		chunked(19, ratingBox(2)); // conundrum rating (power)
		chunked(20, ratingBox(1)); // numbers rating (accuracy)
		chunked(21, avatarBox());
		raw(22, wav());
		raw(23, wav());
		raw(24, midi());
		raw(25, mp3());
	}

	/** "/b" + three octal digits + ".bin", as SpriteLoader.resourceName. */
	static Path file(int i) {
		return OUT.resolve(String.format("b%o%o%o.bin", i >> 6 & 7, i >> 3 & 7, i & 7));
	}

	static void raw(int i, byte[] data) throws IOException {
		Files.write(file(i), data);
		System.out.println(file(i) + ": " + data.length + " bytes");
	}

	/** SpriteLoader.readResource/loadBlock: LE32 length, chunk count, LE32 chunk offsets, chunks. */
	static void chunked(int i, byte[]... chunks) throws IOException {
		Buf body = new Buf().b(chunks.length);
		int at = 1 + 4 * chunks.length;
		for (byte[] c : chunks) { body.le32(at); at += c.length; }
		for (byte[] c : chunks) body.bytes(c);
		raw(i, new Buf().le32(body.size()).bytes(body.toByteArray()).toByteArray());
	}

	// ---------------------------------------------------------------- b000: texts
	/** TextLayout.loadEntries: LE32 data offset, LE16 group count, per group LE16 entry count and
	 * LE32 offsets (relative to the data offset), then the Latin-1 text bytes back to back. */
	static byte[] texts(Path table) throws IOException {
		TreeMap<Integer, String> t = new TreeMap<>();
		List<String> lines = Files.readAllLines(table, StandardCharsets.UTF_8);
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n);
			if (line.isBlank() || line.startsWith("#")) continue;
			int tab = line.indexOf('\t');
			if (tab < 0) throw new IOException(table + ":" + (n + 1) + ": no TAB after the id");
			int id = Integer.parseInt(line.substring(0, tab).trim());
			if (id < 0) throw new IOException(table + ":" + (n + 1) + ": negative id");
			if (t.put(id, line.substring(tab + 1).replace("\\r", "\r")) != null)
				throw new IOException(table + ":" + (n + 1) + ": id " + id + " given twice");
		}
		for (int i = 0; i < BOX_TEXTS.length; i++) t.putIfAbsent(BOX_GROUP + i, BOX_TEXTS[i]);
		int groups = (t.lastKey() >> 16) + 1;
		int[] counts = new int[groups];
		for (int id : t.keySet()) counts[id >> 16] = Math.max(counts[id >> 16], (id & 0xFFFF) + 1);
		Buf head = new Buf(), data = new Buf();
		int headerSize = 6, filled = 0;
		for (int g = 0; g < groups; g++) headerSize += 2 + 4 * Math.max(1, counts[g]);
		head.le32(headerSize).le16(groups);
		for (int g = 0; g < groups; g++) {
			int n = Math.max(1, counts[g]); // a group needs an entry: its first offset ends the last group
			head.le16(n);
			for (int e = 0; e < n; e++) {
				String s = t.get(g << 16 | e);
				if (s == null) { s = "-"; filled++; }
				head.le32(data.size());
				data.bytes(latin1(s));
			}
		}
		System.out.println("texts: " + t.size() + " entries in " + groups + " groups, " + filled + " gaps filled with \"-\"");
		return head.bytes(data.toByteArray()).toByteArray();
	}

	/** One byte a character: common typographic marks become ASCII, anything else past 255 '?'. */
	static byte[] latin1(String s) {
		s = s.replaceAll("[\u2018\u2019]", "'").replaceAll("[\u201C\u201D]", "\"")
			.replaceAll("[\u2013\u2014]", "-").replace("\u2026", "...");
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	// ---------------------------------------------------------------- b001: images and sprites
	/** Chunk 0 image table, 1 sprite table, 2 palettes, 3 pixels (all index 0, one flat colour,
	 * shared by every image and sprite), then one chunk per boxed cell size: a block of index 1
	 * with a see-through column on the right and row at the bottom (index 0, flag bit 0), so
	 * that glyphs and rating steps stay apart. */
	static void art() throws IOException {
		List<int[]> images = new ArrayList<>(), sprites = new ArrayList<>();
		for (int[] e : IMAGES) images.add(e);
		for (int i = LOGO_FIRST; i <= LOGO_LAST; i++) // shades of orange, so the logo visibly plays
			images.add(new int[] { i, 128, 64, Color.HSBtoRGB(0.08f, 1f, 0.45f + 0.07f * (i - LOGO_FIRST)) & 0xFFFFFF });
		for (int[] e : SPRITES) sprites.add(e);
		for (int i = CHAR_FIRST; i <= CHAR_LAST; i++) // each character its own hue
			sprites.add(new int[] { i, CHAR_W, CHAR_H, 1, 1,
				Color.HSBtoRGB((i - CHAR_FIRST) / (float) (CHAR_LAST - CHAR_FIRST + 1), 0.6f, 0.9f) & 0xFFFFFF });

		Map<Integer, Integer> palette = new LinkedHashMap<>(); // colour (| BOXED: two entries) -> index
		List<byte[]> chunks = new ArrayList<>(List.of(new byte[0], new byte[0], new byte[0], new byte[0]));
		Map<Integer, Integer> cells = new HashMap<>(); // boxed cell w << 16 | h -> chunk
		int[][] img = fill(images, new int[] { 0, 8, 8, 0x808080 });
		int[][] spr = fill(sprites, new int[] { 0, 8, 8, 1, 1, 0x808080 });
		int pixels = 0;
		Buf itab = new Buf().b(img.length), stab = new Buf().b(spr.length);
		for (int[] e : img) { // SpriteLoader.buildImage: key, palette, width, height, flags
			itab.le32(3 << 16 | 1).le16(pal(palette, e[3])).le32(e[1]).le32(e[2]).b(0);
			pixels = Math.max(pixels, e[1] * e[2]);
		}
		for (int[] e : spr) { // buildSprite: key, palette, frame width, height, columns, rows, flags
			boolean boxed = e[0] >= FONT_SPRITE && e[0] <= PIP_SPRITE;
			int chunk = 3;
			if (boxed) chunk = cells.computeIfAbsent(e[1] << 16 | e[2], k -> { chunks.add(box(e[1], e[2])); return chunks.size() - 1; });
			else pixels = Math.max(pixels, e[1] * e[2] * e[3] * e[4]);
			stab.le32(chunk << 16 | 1).le16(pal(palette, boxed ? e[5] | BOXED : e[5])).le32(e[1]).le32(e[2]).b(e[3], e[4], boxed ? 1 : 0);
		}
		// SpriteLoader.loadPalettes: count, then per palette (entries - 1, LE32 offset), then RGB.
		Buf pals = new Buf().b(palette.size());
		int at = 1 + 5 * palette.size();
		for (int c : palette.keySet()) { int n = (c & BOXED) != 0 ? 2 : 1; pals.b(n - 1).le32(at); at += 3 * n; }
		for (int c : palette.keySet()) pals.b((c & BOXED) != 0 ? new int[] { 0, 0, 0 } : new int[0]).b(c >> 16, c >> 8, c);
		if (img.length > 255 || spr.length > 255 || palette.size() > 255) throw new IOException("table too long");
		chunks.set(0, itab.toByteArray());
		chunks.set(1, stab.toByteArray());
		chunks.set(2, pals.toByteArray());
		chunks.set(3, new byte[pixels]);
		chunked(1, chunks.toArray(new byte[0][]));
	}

	/** A w x h cell of index 1 with index 0 (see-through) in the last column and row. */
	static byte[] box(int w, int h) {
		byte[] p = new byte[w * h];
		for (int y = 0; y < h - 1; y++) Arrays.fill(p, y * w, y * w + w - 1, (byte) 1);
		return p;
	}

	/** Orders entries by id; ids that nothing asks for get the small grey placeholder. */
	static int[][] fill(List<int[]> entries, int[] placeholder) {
		int n = 0;
		for (int[] e : entries) n = Math.max(n, e[0] + 1);
		int[][] out = new int[n][];
		Arrays.fill(out, placeholder);
		for (int[] e : entries) out[e[0]] = e;
		return out;
	}

	static int pal(Map<Integer, Integer> palette, int colour) {
		return palette.computeIfAbsent(colour, c -> palette.size());
	}

	// ---------------------------------------------------------------- b020: fonts
	/** BitmapFont.loadGlyphTables: system font count 0, image font count 5, then for fonts -1..-5
	 * a record 15, subtype 0 (fixed cells), sprite id and 256 cell indexes (all cell 0). */
	static byte[] fonts() {
		Buf b = new Buf().b(0, 5);
		for (int f = 0; f < 5; f++) b.b(15, 0, FONT_SPRITE + f).bytes(new byte[256]);
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- b021: dictionary
	/** WordSearchSolver: shortest and longest stem length, 26 x 9 LE32 offsets (first letter, then
	 * stem length 1..9) into this block, then the records: the letters after the first and a suffix
	 * byte. A word of 5..8 letters that is a shorter stored stem plus a suffix is left out and sets
	 * that suffix's bit on the stem; 9-letter words are always stems (the conundrum search reads
	 * 9-letter stems only, and stems of the longest length get no suffixes). */
	static byte[] dictionary(Path list) throws IOException {
		TreeSet<String> words = new TreeSet<>(Comparator.comparingInt(String::length).thenComparing(s -> s));
		for (String w : Files.readAllLines(list, StandardCharsets.UTF_8))
			if (w.matches("[a-z]{4,9}")) words.add(w.toUpperCase(Locale.ROOT));
		TreeMap<String, Integer> stems = new TreeMap<>();
		for (String w : words) { // shortest first, so a stem is settled before its longer forms
			boolean folded = false;
			for (int i = 0; i < SUFFIXES.length && !folded && w.length() < 9; i++) {
				String stem = w.substring(0, Math.max(0, w.length() - SUFFIXES[i].length()));
				if (w.endsWith(SUFFIXES[i]) && stems.containsKey(stem)) {
					stems.put(stem, stems.get(stem) | 1 << i);
					folded = true;
				}
			}
			if (!folded) stems.put(w, 0);
		}
		int max = 9, min = 9;
		for (String s : stems.keySet()) min = Math.min(min, s.length());
		Buf table = new Buf().b(min, max), recs = new Buf();
		int head = 2 + 26 * max * 4, nine = 0;
		for (char l = 'A'; l <= 'Z'; l++)
			for (int len = 1; len <= max; len++) {
				table.le32(head + recs.size());
				for (Map.Entry<String, Integer> e : stems.subMap(l + "", l + "\uffff").entrySet())
					if (e.getKey().length() == len) {
						recs.bytes(e.getKey().substring(1).getBytes(StandardCharsets.US_ASCII)).b(e.getValue());
						if (len == 9) nine++;
					}
			}
		System.out.println("dictionary: " + words.size() + " words, " + stems.size() + " stems, "
			+ nine + " of 9 letters, stem lengths " + min + ".." + max);
		return table.bytes(recs.toByteArray()).toByteArray();
	}

	// ---------------------------------------------------------------- b022..b025: rich text boxes
	/** RichTextBox constructor: text id (+ two styles), frames, strings (+ two styles), background
	 * sprite and palette, 4 markers, spacing, then rounds of tokens (kind byte + payload). */
	static Buf boxHead(int textId, int style, int[] frameSprites, int[] stringIds, int stringStyle) {
		Buf b = new Buf().le32(textId).b(style, style, frameSprites.length);
		for (int s : frameSprites) b.le32(s).le32(-1); // sprite id, default palette
		b.b(stringIds.length);
		for (int s : stringIds) b.le32(s);
		if (stringIds.length > 0) b.b(stringStyle, stringStyle);
		return b.le32(-1).le32(-1).b(0, 0, 0, 0).b(4); // no marker sprite; spacing 4
	}

	/** A label, a 6 px spacer and a bar of 1..5 steps (the rating); one round per rating. */
	static byte[] ratingBox(int label) {
		Buf b = boxHead(ROUND_NAMES + label, -1, new int[] { PIP_SPRITE }, new int[0], 0).b(5);
		for (int r = 1; r <= 5; r++) {
			b.b(3, 0, 1, 6, 3, r);
			for (int k = 0; k < r; k++) b.b(0, 0); // frame 0 of sprite slot 0
		}
		return b.toByteArray();
	}

	/** 19 rounds: the heading, the character's name, then the character sprite on the third line
	 * (ProfileScreen state 34 frames the sprite below the first two lines). Breaks add 4 px. */
	static byte[] avatarBox() {
		int n = CHAR_LAST - CHAR_FIRST + 1;
		int[] sprites = new int[n], names = new int[n];
		for (int i = 0; i < n; i++) { sprites[i] = CHAR_FIRST + i; names[i] = BOX_GROUP + 1 + i; }
		Buf b = boxHead(BOX_GROUP, -1, sprites, names, -3).b(n);
		for (int i = 0; i < n; i++) b.b(5, 0, 4, 4, 2, i, 4, 4, 3, 1, i, 0);
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- b026..b031: sounds
	/** 0.2 s of silence, 8 kHz 8-bit mono PCM. */
	static byte[] wav() {
		int n = 1600;
		Buf b = new Buf().bytes("RIFF".getBytes()).le32(36 + n).bytes("WAVEfmt ".getBytes())
			.le32(16).le16(1).le16(1).le32(8000).le32(8000).le16(1).le16(8)
			.bytes("data".getBytes()).le32(n);
		for (int i = 0; i < n; i++) b.b(0x80);
		return b.toByteArray();
	}

	/** Format 0, one track: a quarter note's wait (96 ticks) and the end of the track. */
	static byte[] midi() {
		return new Buf().bytes("MThd".getBytes()).b(0, 0, 0, 6, 0, 0, 0, 1, 0, 96)
			.bytes("MTrk".getBytes()).b(0, 0, 0, 4, 96, 0xFF, 0x2F, 0).toByteArray();
	}

	/** Eight MPEG-1 Layer III frames, 32 kbit/s, 44.1 kHz, mono, with empty side info (silence). */
	static byte[] mp3() {
		Buf b = new Buf();
		for (int f = 0; f < 8; f++) b.b(0xFF, 0xFB, 0x10, 0xC4).bytes(new byte[104 - 4]);
		return b.toByteArray();
	}
}
