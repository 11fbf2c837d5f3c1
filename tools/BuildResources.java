/*
 * Runs aapt over the app's resources and the resources of each unpacked AAR, then rewrites the
 * resource ids that aapt produced. Ids are changed in two places that must agree: as hex literals
 * in the generated library R sources, and as binary ids in resources.arsc and in the compiled XML
 * inside the linked resources.ap_. Both rewrites use swapType and swapId, which undo themselves
 * when applied twice, so every step depends on starting from fresh aapt output. That is why main
 * empties the generated-sources folder before aapt runs, and why it stops when aapt fails, before
 * any swap.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build tool (JDK only), run by Maven before compiling:
 * unpacks the AndroidX AARs (classes onto the class paths, resources to aapt), links the app's
 * resources with aapt v1, swaps resource type ids 1 and 3 in the linked package and in the
 * generated R classes, and writes Robolectric's test_config.properties.
 *
 * Why the swap: the given R.java puts anim at type 0x01, while aapt v1 insists that type 0x01 is
 * attr. res/values/public.xml therefore pins the anims at type 0x03; after linking, types 1 and 3
 * trade places so that anim is 0x7f01 again and attr is 0x7f03.
 *
 * Usage: java tools/BuildResources.java <project dir> <framework-res.apk>
 */
public class BuildResources {
    /**
     * These are the two type ids that trade places. swapType maps each one to the other and leaves
     * every other type as it is.
     */
    static final int SWAP_A = 0x01, SWAP_B = 0x03;

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        String framework = args[1];
        Path target = base.resolve("target");
        Path unpacked = target.resolve("aar");
        Path genDir = target.resolve("generated-sources/r");
        Path apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");

        // Each later -S directory is added as an overlay. --auto-add-overlay lets an AAR's res
        // define resources that the app's res does not have.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework, "-S", base.resolve("src/main/res").toString()));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        List<String> packages = new ArrayList<>();
        // AARs are handled in name order, so the -S overlays and the extra packages come out in
        // the same order on every run.
        for (Path aar : list(target.resolve("aars"), ".aar")) {
            Path dir = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(aar, dir);
            copyClasses(dir, target.resolve("classes"));
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                rewriteIds(res);
                cmd.add("-S");
                cmd.add(res.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // An AAR gets its own R class through --extra-packages only if it has a non-empty
            // R.txt. If its manifest has no package attribute, it is skipped without an error.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        // Test AARs add classes only, to a separate folder; their resources are never linked.
        for (Path aar : list(target.resolve("test-aars"), ".aar")) {
            Path dir = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(aar, dir);
            copyClasses(dir, target.resolve("test-aar-classes"));
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // aapt takes the packages joined by colons, for example
            // "androidx.core:androidx.appcompat".
            cmd.add(String.join(":", packages));
        }
        // Stale R sources left from an earlier run would go through swapInRClasses again and flip
        // back, so the folder is emptied before aapt regenerates it.
        deleteTree(genDir);
        Files.createDirectories(genDir);
        cmd.addAll(List.of("-J", genDir.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failed link stops the build here, before either swap runs, so a half-rewritten apk
        // never appears.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        // The app's ids come from the given R classes, not from aapt's.
        String appPackage = packageOf(Files.readString(manifest));
        // The app's own R class is taken from the given sources, which already put anim at 0x7f01.
        // aapt's copy is removed so that it neither clashes with them nor gets swapped.
        Files.deleteIfExists(genDir.resolve(appPackage.replace('.', '/')).resolve("R.java"));
        swapInRClasses(genDir);
        swapInApk(apk);

        Path config = target.resolve("robolectric-config/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + appPackage + "\n");
    }

    /**
     * Returns the first package attribute found in the text. A manifest without one throws.
     */
    static String packageOf(String manifestText) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifestText);
        if (!m.find()) throw new IllegalStateException("manifest has no package");
        return m.group(1);
    }

    static List<Path> list(Path dir, String suffix) throws IOException {
        // A missing folder gives an empty list instead of throwing. Sorting makes the result
        // independent of the file system's listing order.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(suffix)).sorted().toList();
        }
    }

    /**
     * The target folder is cleared first, because Files.copy throws if a file already exists.
     * Entries whose normalized path falls outside dir are skipped.
     */
    static void unzip(Path zip, Path dir) throws IOException {
        deleteTree(dir);
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    try (InputStream in = z.getInputStream(e)) {
                        Files.copy(in, out);
                    }
                }
            }
        }
    }

    /** classes.jar and libs/*.jar of one unpacked AAR, extracted as .class files into out. */
    static void copyClasses(Path aarDir, Path out) throws IOException {
        // The jars in libs are extracted before classes.jar. Files.write overwrites, so
        // classes.jar wins when two jars hold a class of the same name.
        List<Path> jars = new ArrayList<>(list(aarDir.resolve("libs"), ".jar"));
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        for (Path jar : jars) {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                    Path f = out.resolve(e.getName());
                    Files.createDirectories(f.getParent());
                    Files.write(f, in.readAllBytes());
                }
            }
        }
    }

    /** aapt v1 rejects {@code <id name="x"/>} in values; the same id as an item is accepted. */
    static void rewriteIds(Path res) throws IOException {
        // Only the self-closing form with name as its first attribute matches. For example, <id
        // name="x"/> becomes <item type="id" name="x"/>.
        Pattern id = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
        // An empty suffix matches every entry. The name check then keeps values, values-v21 and
        // the other values folders.
        for (Path values : list(res, "")) {
            if (!values.getFileName().toString().startsWith("values")) continue;
            for (Path xml : list(values, ".xml")) {
                String text = Files.readString(xml);
                String fixed = id.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                if (!fixed.equals(text)) Files.writeString(xml, fixed);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each child path before its parent, so each folder is already
            // empty when it is deleted.
            for (Path p : s.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    static int swapType(int type) {
        // For example, 1 gives 3, 3 gives 1, and 2 stays 2.
        return type == SWAP_A ? SWAP_B : type == SWAP_B ? SWAP_A : type;
    }

    /** An app resource id (package 0x7f) whose type is 1 or 3 gets the other type. */
    static int swapId(int id) {
        if ((id >>> 24) != 0x7f) return id;
        // For example, 0x7f010005 becomes 0x7f030005. A framework id such as 0x01010000 keeps its
        // type, because its package byte is not 0x7f.
        return (id & 0xff00ffff) | (swapType((id >>> 16) & 0xff) << 16);
    }

    static void swapInRClasses(Path genDir) throws IOException {
        // Only lowercase literals of the exact form 0x7f01xxxx or 0x7f03xxxx are matched. Each
        // literal is rewritten once in a single pass, so a swapped value is never swapped back
        // within the same file.
        Pattern hex = Pattern.compile("0x7f0([13])([0-9a-f]{4})");
        try (Stream<Path> s = Files.walk(genDir)) {
            for (Path r : s.filter(f -> f.toString().endsWith(".java")).toList()) {
                Matcher m = hex.matcher(Files.readString(r));
                StringBuilder out = new StringBuilder();
                while (m.find()) {
                    m.appendReplacement(out, "0x7f0" + ("1".equals(m.group(1)) ? "3" : "1") + m.group(2));
                }
                m.appendTail(out);
                Files.writeString(r, out.toString());
            }
        }
    }

    static void swapInApk(Path apk) throws IOException {
        // The whole archive is read into memory first, so the same file can be rewritten
        // afterwards. LinkedHashMap keeps the entries in their original order.
        Map<ZipEntry, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile z = new ZipFile(apk.toFile())) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                try (InputStream in = z.getInputStream(e)) {
                    entries.put(e, in.readAllBytes());
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<ZipEntry, byte[]> e : entries.entrySet()) {
                String name = e.getKey().getName();
                byte[] data = e.getValue();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (name.equals("resources.arsc")) {
                    swapTable(b);
                } else if (name.endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) {
                    swapXml(b);
                }
                ZipEntry copy = new ZipEntry(name);
                // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry,
                // and they are computed from the patched bytes. Every other entry is written with
                // the default DEFLATED method.
                if (e.getKey().getMethod() == ZipEntry.STORED) {
                    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                    crc.update(data);
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        // The apk is overwritten only after the whole new archive has been built in memory.
        try (OutputStream out = Files.newOutputStream(apk)) {
            bytes.writeTo(out);
        }
    }

    /** Res_value at offset: size(2) res0(1) dataType(1) data(4). */
    static void swapValue(ByteBuffer b, int at) {
        // The data of other value types, such as colors or string indexes, is not an id and is
        // left alone.
        int type = b.get(at + 3) & 0xff;
        // TYPE_REFERENCE, TYPE_ATTRIBUTE, TYPE_DYNAMIC_REFERENCE, TYPE_DYNAMIC_ATTRIBUTE
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) {
            b.putInt(at + 4, swapId(b.getInt(at + 4)));
        }
    }

    static void swapTable(ByteBuffer b) {
        // Walks the top-level chunks after the table header, stepping by each chunk's own size.
        // Only package chunks (0x0200) are changed.
        int headerSize = b.getShort(2) & 0xffff;
        int end = b.getInt(4);
        for (int at = headerSize; at < end; at += b.getInt(at + 4)) {
            if (b.getShort(at) == 0x0200) swapPackage(b, at);
        }
    }

    static void swapPackage(ByteBuffer b, int pkg) {
        int headerSize = b.getShort(pkg + 2) & 0xffff;
        int size = b.getInt(pkg + 4);
        // The package header holds the chunk header (8 bytes), the id (4 bytes) and a
        // 128-character UTF-16 name (256 bytes). The offset of the type-name pool comes next,
        // relative to the package chunk.
        int typeStrings = pkg + b.getInt(pkg + 8 + 4 + 256);
        // The type-name pool lists names in type-id order: trade the offsets of entries 0 and 2.
        int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
        int a = b.getInt(offsets + 4 * (SWAP_A - 1));
        b.putInt(offsets + 4 * (SWAP_A - 1), b.getInt(offsets + 4 * (SWAP_B - 1)));
        b.putInt(offsets + 4 * (SWAP_B - 1), a);
        // Both type-spec and type chunks carry their type id as a single byte at offset 8.
        for (int at = pkg + headerSize; at < pkg + size; at += b.getInt(at + 4)) {
            short type = b.getShort(at);
            if (type == 0x0202) { // RES_TABLE_TYPE_SPEC_TYPE
                b.put(at + 8, (byte) swapType(b.get(at + 8) & 0xff));
            } else if (type == 0x0201) { // RES_TABLE_TYPE_TYPE
                b.put(at + 8, (byte) swapType(b.get(at + 8) & 0xff));
                swapEntries(b, at);
            }
        }
    }

    static void swapEntries(ByteBuffer b, int chunk) {
        // In a type chunk, entryCount is at +12, entriesStart at +16, and the offset array follows
        // the header. An offset of -1 marks an entry that is absent in this configuration.
        int entryCount = b.getInt(chunk + 12);
        int entriesStart = chunk + b.getInt(chunk + 16);
        int offsets = chunk + (b.getShort(chunk + 2) & 0xffff);
        for (int i = 0; i < entryCount; i++) {
            int off = b.getInt(offsets + 4 * i);
            if (off == -1) continue;
            int entry = entriesStart + off;
            int entrySize = b.getShort(entry) & 0xffff;
            int flags = b.getShort(entry + 2) & 0xffff;
            if ((flags & 0x0001) == 0) { // simple entry: one Res_value follows
                swapValue(b, entry + entrySize);
                continue;
            }
            // A complex entry keeps its parent id at +8 and its map count at +12. Each map item
            // that follows is 12 bytes: the attribute id (4) and a Res_value (8).
            b.putInt(entry + 8, swapId(b.getInt(entry + 8))); // parent
            int count = b.getInt(entry + 12);
            int map = entry + entrySize;
            for (int m = 0; m < count; m++, map += 12) {
                b.putInt(map, swapId(b.getInt(map))); // attribute (bag key)
                swapValue(b, map + 4);
            }
        }
    }

    static void swapXml(ByteBuffer b) {
        int end = b.getInt(4);
        // Walks the chunks after the XML tree header, stepping by each chunk's size.
        for (int at = b.getShort(2) & 0xffff; at < end; at += b.getInt(at + 4)) {
            short type = b.getShort(at);
            int headerSize = b.getShort(at + 2) & 0xffff;
            int size = b.getInt(at + 4);
            if (type == 0x0180) { // RES_XML_RESOURCE_MAP_TYPE
                // The resource map lists attribute ids that parallel the string pool. Swapping
                // them keeps the attribute names pointing at the right attr ids.
                for (int i = at + headerSize; i < at + size; i += 4) b.putInt(i, swapId(b.getInt(i)));
            } else if (type == 0x0102) { // RES_XML_START_ELEMENT_TYPE
                // The attribute extension gives the attributes' start (relative to itself) at +8,
                // the size of each at +10 and their count at +12. Each attribute holds namespace,
                // name and raw value (4 bytes each), followed by its typed value at +12.
                int ext = at + headerSize;
                int attrStart = b.getShort(ext + 8) & 0xffff;
                int attrSize = b.getShort(ext + 10) & 0xffff;
                int attrCount = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < attrCount; i++) swapValue(b, ext + attrStart + i * attrSize + 12);
            }
        }
    }
}
