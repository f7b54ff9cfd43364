/*
 * Build step (run by exec-maven-plugin as `java build/Resources.java <basedir> <framework-res.apk>`):
 * unpacks the AAR dependencies, links src/main/res with Debian's aapt into target/resources.ap_
 * keeping the ids of the committed R.java, and writes the test_config.properties Robolectric reads.
 *
 * R.java puts anim at type 0x01, which aapt 1 reserves for attr: anim is linked as type 0x02 and
 * the two type ids are swapped afterwards in resources.arsc, in every compiled XML file and in the
 * generated R classes.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Prepares Android resources for the unit tests in one pass from main. AAR dependencies are
 * unzipped and their jars merged into the class folders, then a public.xml and an ids.xml derived
 * from the committed R.java pin every id. aapt then links everything into resources.ap_, after
 * which the attr and anim type ids are swapped back in that package and in the generated library R
 * sources. The static base and target paths set at the start of main are read by unpack and
 * writePublicXml, so main must set them first. swapInApk sends resources.arsc through swapTable
 * and swapPackage and each compiled XML through swapXml, and all of these rewrite references
 * through swapRef and swapValue.
 */
public class Resources {
    /**
     * The project directory and its target folder, set once at the start of main and read by the
     * helpers; calling a helper before main sets them throws on the null path.
     */
    static Path base, target;

    /**
     * Expects two arguments, the project directory and the framework resource package passed to
     * aapt with -I; a missing argument throws before anything is written.
     */
    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        String frameworkRes = args[1];

        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        Set<String> mainAars = new HashSet<>();
        // Main AARs are unpacked first: their jars go into target/classes, their res folders
        // become extra -S inputs, and their file names are remembered so the test loop below skips
        // them.
        for (Path aar : list(target.resolve("aar/main"))) {
            mainAars.add(aar.getFileName().toString());
            Path dir = unpack(aar, classes);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                fixIdShorthand(res);
                resDirs.add(res.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // Only a library with a non-empty R.txt gets its manifest package added to
            // --extra-packages, so aapt writes an R class for it with the final ids; a manifest
            // with no package attribute is passed over without error.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        // Test-only AARs add classes to target/test-classes, but their resources are not linked.
        for (Path aar : list(target.resolve("aar/test"))) {
            if (!mainAars.contains(aar.getFileName().toString())) unpack(aar, testClasses);
        }

        // public.xml must exist before aapt runs, because its folder is the first -S input.
        Path publicRes = target.resolve("res-public");
        writePublicXml(publicRes.resolve("values"));

        Path gen = target.resolve("generated-sources/r");
        // Emptied first, so no R class from an earlier run with other extra packages survives.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        // -f overwrites the old package, --auto-add-overlay lets later -S folders add resources
        // the earlier ones lack, and -m with -J writes the R sources into package folders under
        // gen.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes,
                "-S", publicRes.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString(),
                "-F", apk.toString(), "-m", "-J", gen.toString(),
                "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Must follow a successful link: it rewrites resources.ap_ so the anim type id matches
        // R.java.
        swapInApk(apk);
        // The app's own R class comes from the committed R.java, so the generated copy is dropped;
        // this throws if aapt did not write it.
        Files.delete(gen.resolve("com/example/mapuca/R.java"));
        try (Stream<Path> files = Files.walk(gen)) {
            for (Path r : files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
                // Library R classes still carry aapt's numbering, so each 0x7f01xxxx literal
                // becomes 0x7f02xxxx and back, e.g. 0x7f020003 to 0x7f010003, while 0x7f030001 is
                // left alone; only lowercase hex matches.
                Matcher m = Pattern.compile("0x7f0([12])([0-9a-f]{4})").matcher(Files.readString(r));
                Files.writeString(r, m.replaceAll(mr -> "0x7f0" + (mr.group(1).equals("1") ? "2" : "1") + mr.group(2)));
            }
        }

        Path config = Files.createDirectories(testClasses.resolve("com/android/tools"));
        Files.writeString(config.resolve("test_config.properties"),
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=com.example.mapuca\n");
    }

    /**
     * Returns the sorted .aar files of a folder, or an empty list when the folder is absent, so a
     * project without test AARs still builds; sorting fixes the order of the -S arguments.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Unzips an AAR next to the others and its jars into the given class folder. */
    static Path unpack(Path aar, Path classesDir) throws IOException {
        // For example, lib-1.0.aar unpacks into target/aar/unpacked/lib-1.0, which is cleared
        // first so that files from an earlier run do not linger.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aar/unpacked/" + name);
        deleteTree(dir);
        unzip(Files.newInputStream(aar), dir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        // All jars share one class folder, so a later jar's file replaces an earlier one with the
        // same path.
        for (Path jar : jars) unzip(Files.newInputStream(jar), classesDir);
        return dir;
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves dir, such as ../x, are skipped, and so is
                // each jar manifest, so none of them lands among the classes.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir) || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    /** aapt 1 does not read aapt2's `<id name="x"/>` shorthand. */
    static void fixIdShorthand(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Only .xml files directly inside folders whose name starts with values are checked.
            // For example, <id name="x"/> becomes <item type="id" name="x"/>, and files with no
            // match are not rewritten.
            for (Path f : s.filter(x -> x.getParent().getFileName().toString().startsWith("values")
                    && x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(f);
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                if (!fixed.equals(text)) Files.writeString(f, fixed);
            }
        }
    }

    /** One public entry per field of the committed R.java (anim moved to 0x02), and every id. */
    static void writePublicXml(Path values) throws IOException {
        String r = Files.readString(base.resolve("src/main/java/com/example/mapuca/R.java"));
        // aapt 1 wants attr at type 0x01: one of appcompat's attrs pins it there
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + "    <public type=\"attr\" name=\"actionBarDivider\" id=\"0x7f010000\"/>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Each static final class body ends at the first line holding only a brace indented by
        // four spaces. Fields must read int name = 0x followed by lowercase hex, so int[]
        // styleable arrays and decimal index fields never match.
        Matcher type = Pattern.compile("static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(r);
        while (type.find()) {
            Matcher field = Pattern.compile("int (\\w+) = 0x([0-9a-f]+);").matcher(type.group(2));
            while (field.find()) {
                // R.java flattens the dots in style names to underscores, so Theme_AppCompat_Light
                // is declared back as Theme.AppCompat.Light.
                String name = type.group(1).equals("style") ? field.group(1).replace('_', '.') : field.group(1);
                String id = field.group(2);
                // Keeps the entry index and moves the type byte: 7f010003 becomes 7f020003, the id
                // anim gets from aapt before the swap.
                if (type.group(1).equals("anim")) id = "7f02" + id.substring(4);
                pub.append("    <public type=\"").append(type.group(1)).append("\" name=\"").append(name)
                        .append("\" id=\"0x").append(id).append("\"/>\n");
                // Each id also gets a definition in ids.xml, so every public id name is declared
                // somewhere.
                if (type.group(1).equals("id")) ids.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
            }
        }
        Files.createDirectories(values);
        Files.writeString(values.resolve("public.xml"), pub.append("</resources>\n").toString());
        Files.writeString(values.resolve("ids.xml"), ids.append("</resources>\n").toString());
    }

    static void swapInApk(Path apk) throws IOException {
        // The package is rebuilt into a sibling file and moved over the original only after every
        // entry has been written.
        Path tmp = apk.resolveSibling("resources.ap_.tmp");
        try (ZipFile in = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] data = in.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) swapTable(b);
                else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) swapXml(b);
                ZipEntry copy = new ZipEntry(e.getName());
                copy.setMethod(e.getMethod());
                // ZipOutputStream needs the size, compressed size and CRC before a stored entry is
                // written; swapping never changes the length, so data.length serves for both
                // sizes.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Flips the type byte of app ids only: 0x7f010005 becomes 0x7f020005 and back, while
     * 0x7f030001 or an id from another package comes back unchanged.
     */
    static int swapRef(int ref) {
        int type = ref >>> 16;
        if (type == 0x7f01) return (0x7f02 << 16) | (ref & 0xffff);
        if (type == 0x7f02) return (0x7f01 << 16) | (ref & 0xffff);
        return ref;
    }

    /** A Res_value (size, res0, dataType, data) at pos: references and attributes are swapped. */
    static void swapValue(ByteBuffer b, int pos) {
        // The data type byte sits at offset 3, and only the four kinds accepted here have an id in
        // the data word at offset 4; every other kind keeps its data.
        int dataType = b.get(pos + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            b.putInt(pos + 4, swapRef(b.getInt(pos + 4)));
        }
    }

    static void swapTable(ByteBuffer b) {
        // Walks the top-level chunks after the table header, whose size sits at offset 2; each
        // chunk's total size at offset 4 leads to the next one.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            // Only the package whose id at offset 8 is 0x7f, the prefix of every R.java id, is
            // rewritten; other packages are skipped.
            if (type == 0x0200 && b.getInt(pos + 8) == 0x7f) swapPackage(b, pos);
            pos += size;
        }
    }

    /**
     * Rewrites one package chunk in place: the type names, the type id of each chunk that carries
     * one, and every app reference in the entries. No size changes, so no offset has to move.
     */
    static void swapPackage(ByteBuffer b, int pkg) {
        int headerSize = b.getShort(pkg + 2) & 0xffff, end = pkg + b.getInt(pkg + 4);
        // the first two strings of the type-string pool: "attr" and "anim" change places
        int typeStrings = pkg + b.getInt(pkg + 268);
        // The string offset array follows the pool header, whose size is at offset 2; exchanging
        // its first two slots exchanges the names without moving any string bytes.
        int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
        int first = b.getInt(offsets);
        b.putInt(offsets, b.getInt(offsets + 4));
        b.putInt(offsets + 4, first);
        for (int pos = pkg + headerSize; pos < end; pos += b.getInt(pos + 4)) {
            int type = b.getShort(pos) & 0xffff;
            if (type != 0x0201 && type != 0x0202) continue;
            int id = b.get(pos + 8);
            // The type id byte at offset 8 flips between 1 and 2, e.g. 3 - 1 = 2, and higher ids
            // keep their value.
            if (id == 1 || id == 2) b.put(pos + 8, (byte) (3 - id));
            // Only chunks of kind 0x0201 hold entries; the other kind carries just the id flipped
            // above.
            if (type == 0x0202) continue;
            int count = b.getInt(pos + 12), entriesStart = pos + b.getInt(pos + 16);
            int offsetTable = pos + (b.getShort(pos + 2) & 0xffff);
            for (int i = 0; i < count; i++) {
                int offset = b.getInt(offsetTable + 4 * i);
                // An offset of -1 marks an index that has no entry in this chunk.
                if (offset == -1) continue;
                int entry = entriesStart + offset;
                int entrySize = b.getShort(entry) & 0xffff, flags = b.getShort(entry + 2) & 0xffff;
                // Flag 0x0001 marks a map entry. Its parent reference at offset 8 is swapped,
                // along with each 12-byte map item, which is an attribute id followed by a value.
                // A plain entry has a single value right after its header.
                if ((flags & 0x0001) != 0) {
                    b.putInt(entry + 8, swapRef(b.getInt(entry + 8)));
                    int maps = b.getInt(entry + 12);
                    for (int m = 0, map = entry + entrySize; m < maps; m++, map += 12) {
                        b.putInt(map, swapRef(b.getInt(map)));
                        swapValue(b, map + 4);
                    }
                } else {
                    swapValue(b, entry + entrySize);
                }
            }
        }
    }

    static void swapXml(ByteBuffer b) {
        // Starts after the XML header and walks the chunks by their size.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, headerSize = b.getShort(pos + 2) & 0xffff;
            int size = b.getInt(pos + 4);
            if (type == 0x0180) {
                // This chunk is a plain run of 4-byte resource ids after its header, and each one
                // passes through swapRef.
                for (int i = pos + headerSize; i < pos + size; i += 4) b.putInt(i, swapRef(b.getInt(i)));
            } else if (type == 0x0102) {
                // The attribute array's start, stride and count sit in the extension after the
                // chunk header, and each attribute's value begins 12 bytes into its record.
                int ext = pos + headerSize;
                int attrStart = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff;
                int attrCount = b.getShort(ext + 12) & 0xffff;
                for (int a = 0; a < attrCount; a++) swapValue(b, ext + attrStart + a * attrSize + 12);
            }
            pos += size;
        }
    }
}
