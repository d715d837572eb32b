// Build helper (JDK only), run by exec-maven-plugin in generate-sources:
// unpacks the AARs that copy-dependencies put in target/aars (classes into target/classes,
// res into target/aar-res with the rewrites Debian's aapt needs), runs aapt to make R and the
// resources .ap_, and writes the test_config.properties that Robolectric reads.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarTool {
    static final Pattern VERSIONED = Pattern.compile(".*-v(\\d+)$");

    /**
     * args[0] must be the target directory, and its parent is the project root where src/main
     * lives.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path project = target.getParent();
        Path classes = target.resolve("classes");
        Path resRoot = target.resolve("aar-res");
        Files.createDirectories(classes);
        // aar-res is emptied on each run, so res from an AAR that is no longer in target/aars does
        // not linger; classes is only created, never cleared.
        deleteTree(resRoot);
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        File[] aars = target.resolve("aars").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting fixes the order: AARs are unpacked by file name, so when two jars hold the same
        // class path, the later name's copy is the one left in classes.
        Arrays.sort(aars);
        for (File aar : aars) {
            String name = aar.getName().replaceAll("\\.aar$", "");
            Path res = resRoot.resolve(name);
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // The main classes.jar and every jar bundled under libs/ are unpacked into the
                    // one shared classes directory.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzipClasses(zip.getInputStream(e), classes);
                    } else if (n.equals("AndroidManifest.xml")) {
                        String text = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
                        if (m.find()) pkg = m.group(1);
                    } else if (n.startsWith("res/")) {
                        String folder = n.split("/")[1];
                        Matcher v = VERSIONED.matcher(folder);
                        if (v.matches() && Integer.parseInt(v.group(1)) > 29) continue;
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only XML is rewritten, and binary files such as PNGs are copied byte for
                        // byte; the flag tells rewrite whether the file sits in a values folder.
                        if (n.endsWith(".xml")) data = rewrite(new String(data, StandardCharsets.UTF_8), folder.startsWith("values")).getBytes(StandardCharsets.UTF_8);
                        // substring(4) strips the leading "res/", so the file lands under
                        // aar-res/<aar name>/<folder>/.
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        Files.write(out, data);
                    }
                }
            }
            if (Files.isDirectory(res) && pkg != null) {
                resDirs.add(res);
                // Each library package is listed once, and the app's own package is left out
                // because aapt already makes that R from the main manifest.
                if (!packages.contains(pkg) && !pkg.equals("io.dordelin.kids")) packages.add(pkg);
            }
        }
        // Macros are inlined only after every AAR is unpacked, so a macro defined in one library
        // resolves in the files of another.
        inlineMacros(resDirs);

        Path rOut = target.resolve("generated-sources/r");
        Files.createDirectories(rOut);
        // aapt gives the first matching -S directory precedence, so the app's src/main/res wins
        // over library res; --auto-add-overlay lets later directories add resources the earlier
        // ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-S", project.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // Packages are joined with ':', for example "a.b:c.d", and aapt writes an R class for each
        // of them as well.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages),
            "-J", rOut.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO puts aapt's output in the build log, and a nonzero exit stops the build before
        // the properties file is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Writing into target/classes puts the file on the test classpath as the resource
        // com/android/tools/test_config.properties.
        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
            "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n" +
            "android_resource_apk=" + target.resolve("resources.ap_") + "\n" +
            "android_custom_package=io.dordelin.kids\n");
    }

    static void unzipClasses(InputStream in, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // && binds tighter than ||, so directories are skipped, and so are META-INF entries
            // except those under META-INF/services/ and .kotlin_module files; META-INF/MANIFEST.MF
            // is dropped, META-INF/services/x is kept.
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/") && !e.getName().endsWith(".kotlin_module")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Files.copy reads only the current entry's bytes, and REPLACE_EXISTING lets a jar
            // processed later overwrite the same path.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The rewrites run as plain regex in this order: <id> tags become <item type="id">, a dimen
     * whose value ends in % becomes an item, android:lStar uses are removed, its declaration is
     * renamed android_lStar as a float, and format is stripped from android: attr declarations in
     * either attribute order.
     */
    static String rewrite(String xml, boolean values) {
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>([^<]*)</id>", "<item type=\"id\" name=\"$1\">$2</item>");
        xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
        xml = xml.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        xml = xml.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        xml = xml.replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
        // Outside values folders, "@id/x" becomes "@+id/x", so aapt creates the id where it is
        // used even if no values file declares it.
        if (!values) xml = xml.replace("\"@id/", "\"@+id/");
        return xml;
    }

    /**
     * The trailing \s* takes the whitespace after a definition, so removing it leaves no blank
     * line behind.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");

    static void inlineMacros(List<Path> resDirs) throws IOException {
        Map<String, String> macros = new HashMap<>();
        List<Path> files = new ArrayList<>();
        // Files are gathered in resDirs order and then in walk order, which fixes which definition
        // wins when a macro name repeats.
        for (Path r : resDirs) try (Stream<Path> s = Files.walk(r)) { s.filter(f -> f.toString().endsWith(".xml")).forEach(files::add); }
        for (Path f : files) {
            String text = Files.readString(f);
            Matcher m = MACRO.matcher(text);
            boolean found = false;
            // The map is keyed by name, so a later definition of the same name replaces an earlier
            // one; values are trimmed, so "<macro name="m"> 4dp </macro>" stores "4dp".
            while (m.find()) { macros.put(m.group(1), m.group(2).trim()); found = true; }
            // replaceAll resets the matcher and removes every definition in the file; files with
            // no macro are not rewritten.
            if (found) Files.writeString(f, m.replaceAll(""));
        }
        if (macros.isEmpty()) return;
        for (Path f : files) {
            String text = Files.readString(f);
            if (!text.contains("@macro/")) continue;
            // A reference is replaced only when a quote or '<' follows it, so with macros a and
            // ab, "@macro/ab"" is not turned into a's value followed by "b".
            for (Map.Entry<String, String> e : macros.entrySet()) text = text.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"").replace("@macro/" + e.getKey() + "<", e.getValue() + "<");
            Files.writeString(f, text);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order puts children before their parents, so each directory is already empty
        // when it is deleted; the results of delete are ignored.
        try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
    }
}
