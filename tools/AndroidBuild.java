/*
 * The Android part of the Maven build, run as a single-file program at generate-sources:
 * unpacks the classes of the AAR libraries copied to target/aar into target/classes, copies their
 * res/ folders rewritten for Debian's aapt v1, links the app's resources with them, writes an R
 * class for each library package, writes Robolectric's test_config.properties, and builds the
 * stand-in native SQLCipher library from stubs/sqlcipher.c with the machine's C compiler.
 *
 * Arguments are key=value: base (project root), target (build directory), package (app package).
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * All state passes through main's local variables; the static helpers share only the constants
 * below.
 */
public class AndroidBuild {

    /**
     * The framework's resource package serves both as the include for the link and as the source
     * of the framework attribute names.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Matches a version qualifier ending a folder name or followed by another qualifier, e.g. 31
     * in "values-v31".
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(?=-|$)");
    /**
     * DOTALL lets a macro's value span lines, and the lazy match stops at the first closing tag,
     * so two macros in one file stay apart.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    /**
     * Catches a dimen whose text ends in %, e.g. <dimen name="w">50%</dimen>, which is rewritten
     * as a fraction item.
     */
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>");
    /**
     * Two forms: a format before name="android:…", where group 1 keeps the name part, or a format
     * after it, where group 2 keeps the tag up to the name; either way the format is dropped.
     */
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)|(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"");
    /** An android attribute named in values (name="android:x") or set in other XML (android:x="…"). */
    static final String ANY_FORMAT = "reference|string|color|dimension|float|integer|boolean|fraction";
    /**
     * The lookbehind and lookahead leave the quotes out of the match, so only android:name is
     * replaced.
     */
    static final Pattern VALUES_ANDROID_NAME = Pattern.compile("(?<=name=\")android:([A-Za-z_]+)(?=\")");
    /**
     * Requires whitespace before and "=" after, so only attribute names match, not android: text
     * inside values.
     */
    static final Pattern XML_ANDROID_NAME = Pattern.compile("(?<=\\s)android:([A-Za-z_]+)(?=\\s*=)");

    /**
     * Each argument splits at its first '=', so a value may itself contain '='; an argument with
     * no '=' gives index -1 and substring throws; a repeated key keeps its last value.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            opt.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        Path base = Path.of(opt.get("base")).toAbsolutePath();
        Path target = Path.of(opt.get("target")).toAbsolutePath();
        String appPackage = opt.get("package");

        // The aapt and generated directories are wiped each run so nothing from a removed library
        // remains; classes is only created if absent.
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path aaptDir = target.resolve("aapt");
        deleteTree(aaptDir);
        Files.createDirectories(aaptDir.resolve("res"));
        Path generated = target.resolve("generated-sources/aapt");
        deleteTree(generated);
        Files.createDirectories(generated);

        // Read once before any copying, because copyResource needs the names for every library.
        Set<String> frameworkAttrs = frameworkAttributes();
        // Insertion order follows the sorted AAR list, so the -S order and the R files come out
        // the same on every run.
        Map<String, Path> libraryRes = new LinkedHashMap<>();
        Map<String, List<String>> librarySymbols = new LinkedHashMap<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aar"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // The AAR's file name without .aar becomes its resource folder name.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String libPackage = null;
                List<String> symbols = new ArrayList<>();
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String path = entry.getName();
                    if (entry.isDirectory()) continue;
                    // Classes come from classes.jar and from any jar under libs/.
                    if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            unpackJar(in, classes);
                        }
                    } else if (path.equals("AndroidManifest.xml")) {
                        // The manifest is read as text and its package attribute found with a
                        // regex.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, entry));
                        if (m.find()) libPackage = m.group(1);
                    } else if (path.equals("R.txt")) {
                        read(zip, entry).lines().filter(l -> !l.isBlank()).forEach(symbols::add);
                    } else if (path.startsWith("res/")) {
                        copyResource(zip, entry, aaptDir.resolve("res").resolve(name), frameworkAttrs);
                    }
                }
                // A library is linked only if copyResource wrote something for it; it skips files
                // it cannot use.
                if (Files.isDirectory(aaptDir.resolve("res").resolve(name))) {
                    libraryRes.put(name, aaptDir.resolve("res").resolve(name));
                }
                // Symbols are kept only with a known package, a non-empty R.txt and a package
                // other than the app's; libraries sharing a package add to one list.
                if (libPackage != null && !symbols.isEmpty() && !libPackage.equals(appPackage)) {
                    librarySymbols.computeIfAbsent(libPackage, k -> new ArrayList<>()).addAll(symbols);
                }
            }
        }
        // Macros are inlined only after all of a library's resources are copied.
        for (Path res : libraryRes.values()) inlineMacros(res);

        // -m puts R.java in package folders, and --auto-add-overlay lets the later -S folders add
        // resources the app's own folder does not have.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : libraryRes.values()) {
            aapt.add("-S");
            aapt.add(res.toString());
        }
        // -J writes the app's R.java, --output-text-symbols writes R.txt into aaptDir, and -F
        // writes the linked resources.
        aapt.addAll(List.of("-J", generated.toString(), "--output-text-symbols", aaptDir.toString(),
                "-F", aaptDir.resolve("resources.ap_").toString()));
        // run throws if aapt exits nonzero, so later steps never see a failed link.
        run(aapt, base);

        // An R.txt line reads "int color name 0x7f…"; the key becomes "color name" and the value
        // "0x7f…", and the limit of 4 keeps an array value such as "{ 0x1, 0x2 }" whole.
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(aaptDir.resolve("R.txt"))) {
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) values.put(parts[1] + " " + parts[2], parts[3]);
        }
        for (Map.Entry<String, List<String>> lib : librarySymbols.entrySet()) {
            writeLibraryR(generated, lib.getKey(), lib.getValue(), values);
        }

        // Robolectric reads com/android/tools/test_config.properties from the test classpath to
        // find the manifest, resources and package.
        Path config = Files.createDirectories(target.resolve("test-classes/com/android/tools"))
                .resolve("test_config.properties");
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + aaptDir.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + appPackage + "\n");

        Path stub = base.resolve("stubs/sqlcipher.c");
        // The native library is built only when the source file exists.
        if (Files.exists(stub)) {
            Path nativeDir = Files.createDirectories(target.resolve("native"));
            run(List.of("cc", "-shared", "-fPIC", "-o", nativeDir.resolve("libsqlcipher.so").toString(),
                    stub.toString()), base);
        }
    }

    /** Names of the attributes that the framework's resources define, as aapt dumps them. */
    static Set<String> frameworkAttributes() throws IOException, InterruptedException {
        // Merging stderr into stdout means one stream is read, and reading it to the end before
        // waitFor keeps the process from blocking on a full pipe.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> attrs = new TreeSet<>();
        Matcher m = Pattern.compile("android:attr/([A-Za-z_]+)").matcher(
                new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) attrs.add(m.group(1));
        p.waitFor();
        return attrs;
    }

    /** Copies one res/ entry of a library, rewritten where aapt v1 can't read it. */
    static void copyResource(ZipFile zip, ZipEntry entry, Path libRoot, Set<String> frameworkAttrs) throws IOException {
        String[] parts = entry.getName().split("/");
        // Only entries shaped res/folder/file are used; deeper or shallower paths are skipped.
        if (parts.length != 3) return;
        Matcher v = VERSION_QUALIFIER.matcher(parts[1]);
        // Folders qualified above version 29 are skipped, e.g. values-v31, while values-v29 is
        // kept.
        if (v.find() && Integer.parseInt(v.group(1)) > 29) return;
        Path out = libRoot.resolve(parts[1]).resolve(parts[2]);
        Files.createDirectories(out.getParent());
        // Files that are not XML are copied byte for byte.
        if (!parts[2].endsWith(".xml")) {
            try (InputStream in = zip.getInputStream(entry)) {
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
            return;
        }
        String text = read(zip, entry);
        boolean values = parts[1].startsWith("values");
        if (values) {
            // Each <id name=…> element becomes an <item type="id"> element with the same name.
            text = text.replaceAll("<id\\s+name=", "<item type=\"id\" name=").replace("</id>", "</item>");
            text = FRACTION_DIMEN.matcher(text).replaceAll("<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // quoteReplacement keeps any $ or \ in the kept text from being read as a group
            // reference.
            text = ANDROID_ATTR_FORMAT.matcher(text)
                    .replaceAll(r -> Matcher.quoteReplacement(r.group(1) != null ? "<attr " + r.group(1) : r.group(2)));
        } else {
            // A reference such as "@id/x" becomes "@+id/x", so the id is created if nothing else
            // declares it.
            text = text.replace("\"@id/", "\"@+id/");
        }
        // Names the framework defines stay as they are; any other android:foo becomes android_foo
        // in values and app:android_foo elsewhere.
        Matcher m = (values ? VALUES_ANDROID_NAME : XML_ANDROID_NAME).matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String attr = m.group(1);
            String replacement = m.group();
            if (!frameworkAttrs.contains(attr)) {
                replacement = values ? "android_" + attr : "app:android_" + attr;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        text = sb.toString();
        // The renamed attributes are declared here with a format that accepts any value.
        if (values) text = text.replaceAll("<attr\\s+name=\"android_", "<attr format=\"" + ANY_FORMAT + "\" name=\"android_");
        // The app namespace is added only where a renamed attribute needs it and no declaration
        // exists, inserted before the first xmlns:android; a file without xmlns:android gets none.
        if (!values && text.contains("app:android_") && !text.contains("xmlns:app=")) {
            text = text.replaceFirst("xmlns:android=", "xmlns:app=\"http://schemas.android.com/apk/res-auto\" xmlns:android=");
        }
        Files.writeString(out, text);
    }

    /** Drops a library's macro definitions and puts each macro's value where it is used. */
    static void inlineMacros(Path res) throws IOException {
        List<Path> files;
        // Only XML under this one library's folder is read, so macros never cross libraries.
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // Macros of all files share one map; a name defined twice keeps its last definition.
        Map<String, String> macros = new HashMap<>();
        for (Path f : files) {
            String text = Files.readString(f);
            Matcher m = MACRO.matcher(text);
            boolean found = false;
            while (m.find()) {
                macros.put(m.group(1), m.group(2).trim());
                found = true;
            }
            // The definitions are removed from the file that held them before the second pass
            // reads it again.
            if (found) Files.writeString(f, MACRO.matcher(text).replaceAll(""));
        }
        if (macros.isEmpty()) return;
        for (Path f : files) {
            String text = Files.readString(f);
            String replaced = text;
            // Up to five passes resolve macros whose value names another macro; a chain deeper
            // than that is left in place.
            for (int i = 0; i < 5 && replaced.contains("@macro/"); i++) {
                for (Map.Entry<String, String> e : macros.entrySet()) {
                    // A use is replaced only when followed by < or ", so @macro/a never matches
                    // inside @macro/ab; e.g. <item>@macro/m</item> becomes <item>@string/x</item>
                    // when m is @string/x.
                    replaced = replaced.replace("@macro/" + e.getKey() + "<", e.getValue() + "<")
                            .replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"");
                }
            }
            if (!replaced.equals(text)) Files.writeString(f, replaced);
        }
    }

    /** Writes package.R with the library's own symbols and the values that the app's link gave them. */
    static void writeLibraryR(Path generated, String pkg, List<String> symbols, Map<String, String> values)
            throws IOException {
        // Types keep their order of first appearance in the library's R.txt.
        Map<String, Map<String, String>> byType = new LinkedHashMap<>();
        for (String line : symbols) {
            String[] parts = line.split(" ", 4);
            // Lines with fewer than three fields are skipped.
            if (parts.length < 3) continue;
            boolean array = parts[0].equals("int[]");
            String value = values.get(parts[1] + " " + parts[2]);
            // A symbol missing from the app's link gets 0, or an empty array for int[].
            if (value == null) value = array ? "{ }" : "0";
            // A symbol listed twice under one type keeps the later line, so libraries sharing a
            // package give one field each.
            byType.computeIfAbsent(parts[1], k -> new LinkedHashMap<>())
                    .put(parts[2], (array ? "int[] " : "int ") + parts[2] + " = " + value);
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> type : byType.entrySet()) {
            sb.append("  public static final class ").append(type.getKey()).append(" {\n");
            for (String field : type.getValue().values()) sb.append("    public static ").append(field).append(";\n");
            sb.append("  }\n");
        }
        sb.append("}\n");
        Path dir = Files.createDirectories(generated.resolve(pkg.replace('.', '/')));
        Files.writeString(dir.resolve("R.java"), sb.toString());
    }

    static void unpackJar(InputStream in, Path classes) throws IOException {
        // The stream is left open here; the try-with-resources in main closes the underlying
        // input.
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Kotlin finds top-level functions through META-INF/*.kotlin_module, so those are kept.
            if (e.isDirectory() || (e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module"))) continue;
            // Normalizing and checking the prefix keeps entries such as "../x" from being written
            // outside classes.
            Path out = classes.resolve(e.getName()).normalize();
            if (!out.startsWith(classes)) continue;
            Files.createDirectories(out.getParent());
            // Copying from zin reads only the current entry; a later jar overwrites a class of the
            // same name, in sorted AAR order.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void run(List<String> command, Path dir) throws IOException, InterruptedException {
        // inheritIO shows the tool's output in the build log, and a nonzero exit throws with the
        // whole command.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each path after its children, so files and subfolders are deleted
            // before their folder; IOException is wrapped because the lambda cannot throw it.
            s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}
