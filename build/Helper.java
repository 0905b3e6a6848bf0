import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build helper, run by exec-maven-plugin in generate-sources:
 * <ol>
 * <li>mirrors src/main/java, less the files named in build/excluded-sources.txt, into target/filtered-src;</li>
 * <li>unpacks the AARs that maven-dependency-plugin copied into target/aars/{main,test}: their classes go to
 * target/classes (test ones to target/test-classes), their res (mended for Debian's aapt v1) to aapt;</li>
 * <li>compiles the resources with aapt into target/resources.ap_ and writes R into target/generated-sources/r,
 * with an R for each library package whose nested classes extend the app's.</li>
 * </ol>
 * aapt v1 always gives attr the type id 0x01, while the first commit's R files put attrs at 0x7f04 and anims at
 * 0x7f01. The helper therefore hands aapt a public.xml with the type bytes 0x01 and 0x04 swapped, and swaps them
 * back afterwards in resources.arsc, in every compiled XML of the apk and in R.java.
 */
public class Helper {
    static final String APP_PACKAGE = "com.miui.dalmedor";
    static Path base;
    static Path target;

    public static void main(String[] args) throws Exception {
        base = Path.of(args[0]).toAbsolutePath();
        target = base.resolve("target");
        String frameworkRes = args[1];
        Set<String> rPackages = new LinkedHashSet<>();
        if (args.length > 2) {
            for (String p : args[2].split("[,\\s]+")) {
                if (!p.isBlank()) rPackages.add(p.trim());
            }
        }
        long t0 = System.currentTimeMillis();
        mirrorSources();
        List<Path> aarRes = new ArrayList<>();
        List<String> jars = new ArrayList<>();
        unpackAars(target.resolve("aars/main"), target.resolve("classes"), aarRes, rPackages, Set.of(), jars);
        Files.write(target.resolve("aar-jars.txt"), jars);
        Set<String> mainNames = new TreeSet<>();
        try (Stream<Path> s = list(target.resolve("aars/main"))) {
            s.forEach(p -> mainNames.add(p.getFileName().toString()));
        }
        unpackAars(target.resolve("aars/test"), target.resolve("test-classes"), null, null, mainNames, null);
        runAapt(frameworkRes, aarRes, rPackages);
        // copy-dependencies refills target/aars on every build; emptying it keeps a dropped AAR from lingering
        deleteTree(target.resolve("aars"));
        System.out.println("[helper] done in " + (System.currentTimeMillis() - t0) + " ms");
    }

    static Stream<Path> list(Path dir) throws IOException {
        return Files.isDirectory(dir) ? Files.list(dir).sorted() : Stream.empty();
    }

    // ---------------------------------------------------------------- sources

    static void mirrorSources() throws IOException {
        Path src = base.resolve("src/main/java");
        Path out = target.resolve("filtered-src");
        List<PathMatcher> excluded = new ArrayList<>();
        Path list = base.resolve("build/excluded-sources.txt");
        if (Files.exists(list)) {
            for (String line : Files.readAllLines(list)) {
                int hash = line.indexOf('#');
                String glob = (hash >= 0 ? line.substring(0, hash) : line).trim();
                if (!glob.isEmpty()) excluded.add(FileSystems.getDefault().getPathMatcher("glob:" + glob));
            }
        }
        Set<Path> kept = new TreeSet<>();
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                Path rel = src.relativize(p);
                boolean skip = false;
                for (PathMatcher m : excluded) {
                    if (m.matches(rel)) {
                        skip = true;
                        break;
                    }
                }
                if (skip) continue;
                kept.add(rel);
                writeIfChanged(out.resolve(rel.toString()), Files.readAllBytes(p));
            }
        }
        int removed = 0;
        if (Files.isDirectory(out)) {
            List<Path> all;
            try (Stream<Path> s = Files.walk(out)) {
                all = s.filter(Files::isRegularFile).toList();
            }
            for (Path p : all) {
                if (!kept.contains(out.relativize(p))) {
                    Files.delete(p);
                    removed++;
                }
            }
        }
        System.out.println("[helper] sources built: " + kept.size() + (removed > 0 ? " (" + removed + " dropped)" : ""));
    }

    static void writeIfChanged(Path p, byte[] data) throws IOException {
        if (Files.exists(p) && java.util.Arrays.equals(Files.readAllBytes(p), data)) return;
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    // ---------------------------------------------------------------- AARs

    static void unpackAars(Path dir, Path classesOut, List<Path> resOut, Set<String> packages, Set<String> skip,
            List<String> jarList) throws IOException {
        try (Stream<Path> s = list(dir)) {
            for (Path aar : (Iterable<Path>) s::iterator) {
                String name = aar.getFileName().toString();
                if (!name.endsWith(".aar") || skip.contains(name)) continue;
                Path out = target.resolve("aar").resolve(name.substring(0, name.length() - 4));
                Path stamp = out.resolve(".stamp");
                boolean fresh = !Files.exists(stamp)
                        || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0;
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                        ZipEntry e = en.nextElement();
                        if (e.isDirectory()) continue;
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            byte[] jar;
                            try (InputStream in = zip.getInputStream(e)) {
                                jar = in.readAllBytes();
                            }
                            unpackJar(jar, classesOut);
                            if (fresh) writeIfChanged(out.resolve(n), jar);
                        } else if (fresh && (n.startsWith("res/") || n.equals("AndroidManifest.xml"))) {
                            byte[] data;
                            try (InputStream in = zip.getInputStream(e)) {
                                data = in.readAllBytes();
                            }
                            if (n.startsWith("res/") && n.endsWith(".xml")) data = mendAarXml(n, data);
                            if (data != null) writeIfChanged(out.resolve(n), data);
                        }
                    }
                }
                if (jarList != null) {
                    try (Stream<Path> j = Files.walk(out)) {
                        j.filter(f -> f.toString().endsWith(".jar")).forEach(f -> jarList.add(f.toString()));
                    }
                }
                if (fresh) {
                    Files.createDirectories(out);
                    Files.write(stamp, new byte[0]);
                }
                if (resOut != null && Files.isDirectory(out.resolve("res"))) {
                    try (Stream<Path> r = Files.list(out.resolve("res"))) {
                        if (r.findAny().isPresent()) resOut.add(out.resolve("res"));
                    }
                }
                if (packages != null && Files.exists(out.resolve("AndroidManifest.xml"))) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(Files.readString(out.resolve("AndroidManifest.xml")));
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
    }

    static void unpackJar(byte[] jar, Path out) throws IOException {
        try (java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // classes, and the Kotlin module files through which Kotlin finds top-level functions (viewModels, viewModelScope)
                boolean module = e.getName().startsWith("META-INF/") && e.getName().endsWith(".kotlin_module");
                if (e.isDirectory() || !(module || e.getName().endsWith(".class") && !e.getName().startsWith("META-INF/"))) continue;
                Path p = out.resolve(e.getName());
                byte[] data = zin.readAllBytes();
                if (Files.exists(p) && java.util.Arrays.equals(Files.readAllBytes(p), data)) continue;
                Files.createDirectories(p.getParent());
                Files.write(p, data);
            }
        }
    }

    /** Rewrites what Debian's aapt v1 (API 29) rejects in AAR resources. */
    static byte[] mendAarXml(String name, byte[] data) {
        String s = new String(data, StandardCharsets.UTF_8);
        String t = s;
        if (name.startsWith("res/values")) {
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            t = t.replaceAll("<id name=\"([^\"]+)\">\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            t = t.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
            t = t.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
            t = t.replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
        }
        t = t.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        return t.equals(s) ? data : t.getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- aapt

    static void runAapt(String frameworkRes, List<Path> aarRes, Set<String> rPackages) throws Exception {
        Path resApp = target.resolve("res-swapped/app");
        Path resStubs = target.resolve("res-swapped/stubs");
        copySwapped(base.resolve("src/main/res"), resApp);
        boolean stubs = Files.isDirectory(base.resolve("stubs/res"));
        if (stubs) copySwapped(base.resolve("stubs/res"), resStubs);
        Path rRaw = target.resolve("aapt-r");
        deleteTree(rRaw);
        Files.createDirectories(rRaw);
        Path apk = target.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes, "-J", rRaw.toString(), "-F", apk.toString(), "-S", resApp.toString()));
        if (stubs) {
            cmd.add("-S");
            cmd.add(resStubs.toString());
        }
        for (Path r : aarRes) {
            cmd.add("-S");
            cmd.add(r.toString());
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(output);
            throw new IllegalStateException("aapt failed");
        }
        swapApk(apk);
        Path rJava;
        try (Stream<Path> s = Files.walk(rRaw)) {
            rJava = s.filter(f -> f.getFileName().toString().equals("R.java")).findFirst().orElseThrow();
        }
        String r = swapText(Files.readString(rJava));
        r = r.replaceAll("public static final class (\\w+) \\{", "public static class $1 {");
        Path rOut = target.resolve("generated-sources/r");
        writeIfChanged(rOut.resolve(APP_PACKAGE.replace('.', '/') + "/R.java"), r.getBytes(StandardCharsets.UTF_8));
        List<String> nested = new ArrayList<>();
        Matcher m = Pattern.compile("public static class (\\w+) \\{").matcher(r);
        while (m.find()) nested.add(m.group(1));
        for (String pkg : rPackages) {
            if (pkg.equals(APP_PACKAGE)) continue;
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\n/** Resource ids of " + pkg
                    + ": the app's, through its R. */\npublic final class R {\n");
            for (String n : nested) {
                sb.append("    public static final class ").append(n).append(" extends ").append(APP_PACKAGE)
                        .append(".R.").append(n).append(" {\n    }\n");
            }
            sb.append("}\n");
            writeIfChanged(rOut.resolve(pkg.replace('.', '/') + "/R.java"), sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("[helper] aapt: " + aarRes.size() + " library res folders, R for " + rPackages.size()
                + " packages");
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : (Iterable<Path>) s.sorted(java.util.Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }

    /** Copies a res folder, swapping the type bytes 0x01 and 0x04 of the ids in values/public.xml. */
    static void copySwapped(Path from, Path to) throws IOException {
        deleteTree(to);
        if (!Files.isDirectory(from)) {
            Files.createDirectories(to);
            return;
        }
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                Path rel = from.relativize(p);
                Path dst = to.resolve(rel.toString());
                Files.createDirectories(dst.getParent());
                if (rel.getFileName().toString().equals("public.xml")) {
                    Files.writeString(dst, swapText(Files.readString(p)));
                } else {
                    Files.copy(p, dst);
                }
            }
        }
    }

    static final Pattern ID = Pattern.compile("0x7f0([14])([0-9a-fA-F]{4})\\b");

    static String swapText(String s) {
        Matcher m = ID.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, "0x7f0" + (m.group(1).equals("1") ? "4" : "1") + m.group(2));
        m.appendTail(sb);
        return sb.toString();
    }

    static int swapId(int id) {
        int pkgType = id >>> 16;
        if (pkgType == 0x7f01) return (id & 0xffff) | 0x7f040000;
        if (pkgType == 0x7f04) return (id & 0xffff) | 0x7f010000;
        return id;
    }

    // ---------------------------------------------------------------- binary swap

    static void swapApk(Path apk) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        Map<String, Integer> methods = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(apk.toFile())) {
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                try (InputStream in = zip.getInputStream(e)) {
                    entries.put(e.getName(), in.readAllBytes());
                }
                methods.put(e.getName(), e.getMethod());
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zout = new ZipOutputStream(bos)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                byte[] data = e.getValue();
                String n = e.getKey();
                if (n.equals("resources.arsc")) {
                    swapArsc(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                } else if (n.endsWith(".xml") && data.length >= 8 && data[0] == 3 && data[1] == 0) {
                    swapXml(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                }
                ZipEntry out = new ZipEntry(n);
                if (methods.get(n) == ZipEntry.STORED) {
                    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                    crc.update(data);
                    out.setMethod(ZipEntry.STORED);
                    out.setSize(data.length);
                    out.setCompressedSize(data.length);
                    out.setCrc(crc.getValue());
                }
                zout.putNextEntry(out);
                zout.write(data);
                zout.closeEntry();
            }
        }
        Files.write(apk, bos.toByteArray());
    }

    static void swapValue(ByteBuffer b, int at) {
        int type = b.get(at + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) {
            b.putInt(at + 4, swapId(b.getInt(at + 4)));
        }
    }

    static void swapArsc(ByteBuffer b) {
        int headerSize = b.getShort(2) & 0xffff;
        int size = b.getInt(4);
        for (int pos = headerSize; pos < size; ) {
            int type = b.getShort(pos) & 0xffff;
            int chunkSize = b.getInt(pos + 4);
            if (type == 0x0200) swapPackage(b, pos);
            pos += chunkSize;
        }
    }

    static void swapPackage(ByteBuffer b, int start) {
        int headerSize = b.getShort(start + 2) & 0xffff;
        int size = b.getInt(start + 4);
        int typeStrings = start + b.getInt(start + 8 + 4 + 256);
        // the type string pool: swap the names of types 1 and 4
        int stringCount = b.getInt(typeStrings + 8);
        if (stringCount >= 4) {
            int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
            int o1 = b.getInt(offsets);
            b.putInt(offsets, b.getInt(offsets + 12));
            b.putInt(offsets + 12, o1);
        }
        for (int pos = start + headerSize; pos < start + size; ) {
            int type = b.getShort(pos) & 0xffff;
            int chunkHeader = b.getShort(pos + 2) & 0xffff;
            int chunkSize = b.getInt(pos + 4);
            if (type == 0x0202 || type == 0x0201) {
                int id = b.get(pos + 8) & 0xff;
                if (id == 1) b.put(pos + 8, (byte) 4);
                else if (id == 4) b.put(pos + 8, (byte) 1);
            }
            if (type == 0x0201) {
                int entryCount = b.getInt(pos + 12);
                int entriesStart = pos + b.getInt(pos + 16);
                for (int i = 0; i < entryCount; i++) {
                    int off = b.getInt(pos + chunkHeader + 4 * i);
                    if (off == -1) continue;
                    int e = entriesStart + off;
                    int entrySize = b.getShort(e) & 0xffff;
                    int flags = b.getShort(e + 2) & 0xffff;
                    if ((flags & 0x0001) != 0) {
                        b.putInt(e + 8, swapId(b.getInt(e + 8)));
                        int count = b.getInt(e + 12);
                        int map = e + entrySize;
                        for (int j = 0; j < count; j++, map += 12) {
                            b.putInt(map, swapId(b.getInt(map)));
                            swapValue(b, map + 4);
                        }
                    } else {
                        swapValue(b, e + entrySize);
                    }
                }
            }
            pos += chunkSize;
        }
    }

    static void swapXml(ByteBuffer b) {
        int headerSize = b.getShort(2) & 0xffff;
        int size = b.getInt(4);
        for (int pos = headerSize; pos < size; ) {
            int type = b.getShort(pos) & 0xffff;
            int chunkHeader = b.getShort(pos + 2) & 0xffff;
            int chunkSize = b.getInt(pos + 4);
            if (type == 0x0180) {
                for (int i = pos + chunkHeader; i < pos + chunkSize; i += 4) b.putInt(i, swapId(b.getInt(i)));
            } else if (type == 0x0102) {
                int ext = pos + chunkHeader;
                int attrStart = b.getShort(ext + 8) & 0xffff;
                int attrSize = b.getShort(ext + 10) & 0xffff;
                int attrCount = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < attrCount; i++) swapValue(b, ext + attrStart + i * attrSize + 12);
            } else if (type == 0x0104) {
                swapValue(b, pos + chunkHeader + 4);
            }
            pos += chunkSize;
        }
    }
}
