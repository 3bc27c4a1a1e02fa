/*
 * Reads every *.res file in the source directory into a map from resource id to encoded bytes,
 * then writes res.bin as one table indexed by id, with a separate r<N>.bin for each resource
 * marked ondemand, and finally builds text.lng from the language files. main drives readRes, which
 * groups value lines under each "@" header and hands each group to put. put encodes the group by
 * type, calling packMenus for menus, and rejects ids seen twice. Every reader shares strip for
 * comment removal and num for number parsing.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Packs the readable sources of src/main/res into the files telvavio.RM reads:
 * /res/res.bin (resident resources), /res/r<N>.bin (on-demand ones) and /res/text.lng.
 * Run by the Maven build: java Pack.java SRC_DIR OUT_DIR
 *
 * *.res: "@ID TYPE [W [H]] [ondemand]" heads a resource; the numbers follow (N*V repeats V N times; # comments).
 *   numbers: decimal, 0x hex or 0b binary
 *   bytes, shorts, ints          tables of W columns (H given, or the rows the numbers make)
 *   palette W H                  indexed image: palette size, the colours, then W*H pixels
 *   png W H RRGGBB               placeholder art: a PNG of that size in one flat colour
 *   midi, wav                    placeholder sounds: silent files
 *   menu                         the menu data of menus.txt
 * text.XX: "ID text" a line, one file a language, in the order of RM.locales.
 */
public class Pack {
	/**
	 * The order here fixes the order of language blocks in text.lng, and a text.XX file must exist
	 * for each entry or reading it throws.
	 */
	static final String[] LANGS = { "en", "fr", "it", "de", "es" };
	/**
	 * Each entry goes out through writeByte, which keeps the low 8 bits, so values above 0x7F are
	 * written as single unsigned bytes.
	 */
	static final int[] SILENT_MIDI = { 0x4D,0x54,0x68,0x64,0,0,0,6,0,0,0,1,0,0x60,0x4D,0x54,0x72,0x6B,0,0,0,5,0x81,0x40,0xFF,0x2F,0 };
	static final int[] SILENT_WAV = { 0x52,0x49,0x46,0x46,0x24,0,0,0,0x57,0x41,0x56,0x45,0x66,0x6D,0x74,0x20,0x10,0,0,0,1,0,1,0,0x40,0x1F,0,0,0x80,0x3E,0,0,2,0,0x10,0,0x64,0x61,0x74,0x61,0,0,0,0 };

	public static void main(String[] args) throws Exception {
		Path src = Paths.get(args[0]), out = Paths.get(args[1]);
		Files.createDirectories(out);
		TreeMap<Integer, byte[]> res = new TreeMap<>();
		TreeSet<Integer> onDemand = new TreeSet<>();
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(src, "*.res")) {
			for (Path p : ds) readRes(p, src, res, onDemand);
		}
		// The table has at least 238 slots. If the highest id is 300 there are 301 slots; if it is
		// 10, slots 11 to 237 are empty. lastKey throws when no resource was read at all.
		int count = Math.max(238, res.lastKey() + 1);
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bin);
		dos.writeShort(count);
		for (int i = 0; i < count; i++) {
			byte[] r = res.get(i);
			if (r == null) {
				// An empty slot is a single zero byte, which the reader sees as type 0.
				dos.writeByte(0);
			} else if (onDemand.contains(i)) {
				// For an on-demand resource only its type byte stays in res.bin, with the high bit
				// set (a shorts table, type 3, becomes 0x83). The whole record, including the
				// plain type byte, goes to its own file.
				dos.writeByte(r[0] | 0x80);
				Files.write(out.resolve("r" + i + ".bin"), r);
			} else {
				dos.write(r);
			}
		}
		Files.write(out.resolve("res.bin"), bin.toByteArray());
		Files.write(out.resolve("text.lng"), packText(src));
	}

	/**
	 * Each "@" line flushes the previous group. Values that appear before the first header are
	 * dropped when the first header starts a fresh list.
	 */
	static void readRes(Path p, Path src, Map<Integer, byte[]> res, Set<Integer> onDemand) throws Exception {
		List<String> head = null;
		List<Integer> values = new ArrayList<>();
		for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
			line = strip(line);
			if (line.startsWith("@")) {
				if (head != null) put(head, values, src, res, onDemand, p);
				head = new ArrayList<>(Arrays.asList(line.substring(1).split("\\s+")));
				values = new ArrayList<>();
			} else if (!line.isEmpty()) {
				for (String t : line.split("[\\s,]+")) {
					int star = t.indexOf('*');
					// A token such as "3*0x10" adds 16 three times. A token that begins with '*'
					// has star 0, so it goes whole to num, which fails on it.
					if (star > 0) {
						int n = num(t.substring(0, star)), v = num(t.substring(star + 1));
						for (int k = 0; k < n; k++) values.add(v);
					} else {
						values.add(num(t));
					}
				}
			}
		}
		if (head != null) put(head, values, src, res, onDemand, p);
	}

	static void put(List<String> head, List<Integer> v, Path src, Map<Integer, byte[]> res, Set<Integer> onDemand, Path p) throws Exception {
		int id = num(head.get(0));
		String type = head.get(1);
		// The token is removed before W and H are read, so "@5 bytes 4 ondemand" keeps a head of
		// size 3 and H is derived.
		if (head.remove("ondemand")) onDemand.add(id);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		int w = head.size() > 2 ? num(head.get(2)) : 0;
		// Integer division leaves any remainder for the check below to reject. For example, 10
		// values at width 4 give H 2, and 8 does not equal 10, so the group is rejected. With no
		// width both are 0, so only an empty table passes.
		int h = head.size() > 3 ? num(head.get(3)) : (w > 0 ? v.size() / w : 0);
		switch (type) {
			case "bytes": case "shorts": case "ints":
				if (w * h != v.size()) throw new IllegalArgumentException(p + " @" + id + ": " + v.size() + " values for " + w + "x" + h);
				// The type bytes used are 1 for png, 2 for these tables and for sounds, 3 and 4
				// for the other tables, 5 for palette, and 7 for menu.
				d.writeByte(type.equals("bytes") ? 2 : type.equals("shorts") ? 3 : 4);
				d.writeShort(w);
				d.writeShort(h);
				for (int x : v) {
					// Values are cut to the field width, so 300 in a bytes table is stored as 44.
					if (type.equals("bytes")) d.writeByte(x); else if (type.equals("shorts")) d.writeShort(x); else d.writeInt(x);
				}
				break;
			case "palette": {
				// A palette needs an explicit H. An image of 4x2 with 2 colours needs 1+2+8 = 11
				// values, with the colours written as 4-byte ints and the pixels as bytes.
				h = num(head.get(3));
				int n = v.get(0);
				if (1 + n + w * h != v.size()) throw new IllegalArgumentException(p + " @" + id + ": palette size");
				d.writeByte(5);
				d.writeByte(n);
				for (int k = 1; k <= n; k++) d.writeInt(v.get(k));
				d.writeShort(w);
				d.writeShort(h);
				for (int k = 1 + n; k < v.size(); k++) d.writeByte(v.get(k));
				break;
			}
			case "png": {
				BufferedImage img = new BufferedImage(w, num(head.get(3)), BufferedImage.TYPE_INT_RGB);
				// The colour is hex without a 0x prefix, and TYPE_INT_RGB ignores any alpha bits.
				int c = Integer.parseInt(head.get(4), 16);
				for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < w; x++) img.setRGB(x, y, c);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(img, "png", png);
				d.writeByte(1);
				d.writeShort(png.size());
				d.write(png.toByteArray());
				break;
			}
			case "midi": case "wav": {
				int[] f = type.equals("midi") ? SILENT_MIDI : SILENT_WAV;
				d.writeByte(2);
				d.writeShort(f.length);
				d.writeShort(1);
				for (int x : f) d.writeByte(x);
				break;
			}
			case "menu":
				d.writeByte(7);
				// Every menu resource packs the same menus.txt from the source directory.
				packMenus(src.resolve("menus.txt"), d);
				break;
			default:
				throw new IllegalArgumentException(p + " @" + id + ": unknown type " + type);
		}
		if (res.put(id, b.toByteArray()) != null) throw new IllegalArgumentException(p + ": @" + id + " twice");
	}

	/** softkey TEXT IMAGE ACTION / menu ID CAPTION TYPE ICON LEFT RIGHT / item CAPTION ICON ACTION ARG CONDITION */
	static void packMenus(Path p, DataOutputStream d) throws IOException {
		List<int[]> soft = new ArrayList<>();
		TreeMap<Integer, int[]> menus = new TreeMap<>();
		TreeMap<Integer, List<int[]>> items = new TreeMap<>();
		// An item line attaches to the most recent menu line, so items must follow a menu.
		int menu = -1;
		for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
			line = strip(line);
			if (line.isEmpty()) continue;
			String[] t = line.split("\\s+");
			int[] n = new int[t.length - 1];
			// Every field after the keyword goes through num, so captions, icons and actions are
			// numbers.
			for (int k = 1; k < t.length; k++) n[k - 1] = num(t[k]);
			if (t[0].equals("softkey")) soft.add(n);
			else if (t[0].equals("menu")) { menu = n[0]; menus.put(menu, Arrays.copyOfRange(n, 1, 6)); items.put(menu, new ArrayList<>()); }
			else if (t[0].equals("item")) items.get(menu).add(n);
			else throw new IllegalArgumentException(p + ": " + line);
		}
		d.writeByte(soft.size());
		// Only the first three numbers of a softkey line are written.
		for (int[] s : soft) { d.writeShort(s[0]); d.writeByte(s[1]); d.writeByte(s[2]); }
		d.writeByte(0); // icon bases
		d.writeByte(0); // icons
		// Menus are stored densely from 0 to the highest id. Gaps get a placeholder row whose -1
		// values are written as 0xFF.
		int count = menus.lastKey() + 1;
		d.writeByte(count);
		for (int m = 0; m < count; m++) {
			int[] r = menus.getOrDefault(m, new int[] { -1, 0, -1, -1, -1 });
			for (int x : r) d.writeByte(x);
		}
		for (int m = 0; m < count; m++) {
			List<int[]> l = items.getOrDefault(m, new ArrayList<>());
			d.writeByte(l.size());
			// Each item takes six bytes: its first four fields, a constant 1, then its fifth
			// field.
			for (int[] i : l) { d.writeByte(i[0]); d.writeByte(i[1]); d.writeByte(i[2]); d.writeByte(i[3]); d.writeByte(1); d.writeByte(i[4]); }
		}
	}

	static byte[] packText(Path src) throws IOException {
		List<String[]> langs = new ArrayList<>();
		int n = 0;
		for (String l : LANGS) {
			TreeMap<Integer, String> m = new TreeMap<>();
			for (String line : Files.readAllLines(src.resolve("text." + l), StandardCharsets.UTF_8)) {
				if (line.isEmpty() || line.startsWith("#")) continue;
				int sp = line.indexOf(' ');
				String s = sp < 0 ? "" : line.substring(sp + 1);
				// A line with no space maps its id to an empty string. The two characters
				// backslash-n become a newline, and a repeated id keeps its last text.
				m.put(Integer.parseInt(sp < 0 ? line : line.substring(0, sp)), s.replace("\\n", "\n"));
			}
			String[] a = new String[m.lastKey() + 1];
			for (Map.Entry<Integer, String> e : m.entrySet()) a[e.getKey()] = e.getValue();
			// Every block holds n strings. If en ends at id 99 and fr at 97, fr's ids 98 and 99
			// are written as empty strings.
			n = Math.max(n, a.length);
			langs.add(a);
		}
		ByteArrayOutputStream[] blocks = new ByteArrayOutputStream[langs.size()];
		for (int k = 0; k < blocks.length; k++) {
			blocks[k] = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(blocks[k]);
			String[] a = langs.get(k);
			// writeUTF writes a 2-byte length followed by modified UTF-8.
			for (int i = 0; i < n; i++) d.writeUTF(i < a.length && a[i] != null ? a[i] : "");
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// Offsets count from the start of the block data, so blocks of 500 and 480 bytes get
		// offsets 0 and 500.
		d.writeShort(0);
		d.writeByte(0);
		d.writeByte(blocks.length);
		d.writeShort(n);
		int offset = 0;
		for (ByteArrayOutputStream block : blocks) {
			d.writeByte(0);
			d.writeByte(0);
			d.writeShort(offset);
			offset += block.size();
		}
		for (ByteArrayOutputStream block : blocks) d.write(block.toByteArray());
		return b.toByteArray();
	}

	static String strip(String line) {
		// Everything from the first '#' is dropped, so a '#' cannot appear in a .res value or in
		// menus.txt.
		int c = line.indexOf('#');
		return (c >= 0 ? line.substring(0, c) : line).trim();
	}

	static int num(String s) {
		if (s.startsWith("0b")) return Integer.parseInt(s.substring(2), 2);
		// Hex goes through Long and is then cast, so 0xFFFFFFFF gives -1. Binary with the top bit
		// set overflows parseInt and throws.
		return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
	}
}
