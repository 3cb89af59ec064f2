// Build step (run by exec-maven-plugin with the JDK's single-file launcher): Maven puts no AAR on a
// class path and has no Android resource tooling. This unpacks each AAR's classes onto the class
// paths, builds the resource table and the libraries' R classes with Debian's aapt, and writes the
// test_config.properties through which Robolectric finds the manifest and the binary resources.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Runs top to bottom in main: one pass over the AARs collects classes, resources, packages,
 * startup entries and test activities, then the test manifest is written, aapt runs, and the
 * properties file is written last.
 */
public class AndroidResources {
    /**
     * Passed to aapt with -I, so resources that refer to android: attributes and styles resolve
     * against the platform's resource table.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * A regex scan rather than an XML parse: the first package attribute wins, e.g.
     * package="androidx.core" gives group 1 "androidx.core".
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches only an API-level qualifier at the end of a resource folder name, e.g. "values-v31"
     * gives 31.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");

    /**
     * args[0] is the build output directory, and its parent is the project. Once the stamp file
     * exists, later runs skip unpacking jars and extracting res, but they still read every
     * manifest and rerun aapt.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path project = target.getParent();
        Path stamp = target.resolve("aars/.unpacked");
        Set<String> mainAars = list(target.resolve("aars/main"));
        Set<String> testAars = list(target.resolve("aars/test"));
        // An AAR listed for both scopes counts as main only, so its classes land in classes and
        // its startup initializers are kept.
        testAars.removeAll(mainAars);
        Path resRoot = target.resolve("aar-res");
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        String testActivities = "";
        Set<String> startupInitializers = new LinkedHashSet<>();
        // Main AARs come first, then test AARs, each in sorted file-name order, so packages and -S
        // folders come out in the same order on every run.
        for (String name : concat(mainAars, testAars)) {
            boolean main = mainAars.contains(name);
            Path aar = target.resolve(main ? "aars/main" : "aars/test").resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                if (!Files.exists(stamp)) {
                    Path classes = target.resolve(main ? "classes" : "test-classes");
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        // Both the AAR's classes.jar and any jars nested under libs/ are merged
                        // into the one class directory.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unpackJar(zip.getInputStream(e), classes);
                        }
                    }
                }
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                // An AAR without a manifest reads as empty text, so it adds no package,
                // initializer or activity.
                String manifestText = manifest == null ? "" : new String(zip.getInputStream(manifest).readAllBytes());
                Matcher m = PACKAGE.matcher(manifestText);
                ZipEntry rTxt = zip.getEntry("R.txt");
                // Only a library with a non-empty R.txt gets its own R class through
                // --extra-packages, and a package already listed is not added twice.
                if (m.find() && rTxt != null && rTxt.getSize() != 0 && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
                // The libraries' androidx.startup initializers, which the manifest merger would join into
                // one InitializationProvider.
                Matcher startup = Pattern.compile("<provider[^>]*androidx\\.startup\\.InitializationProvider.*?</provider>", Pattern.DOTALL).matcher(manifestText);
                // Test AARs never contribute initializers. The lazy match ends each provider block
                // at its first closing tag, and the set drops entries that are identical once
                // their tools: attributes are stripped.
                while (main && startup.find()) {
                    Matcher meta = Pattern.compile("<meta-data[^>]*/>").matcher(startup.group());
                    while (meta.find()) startupInitializers.add(meta.group().replaceAll("\\s+tools:\\w+=\"[^\"]*\"", ""));
                }
                // Test AARs contribute every activity element, self-closing or with a body,
                // appended in order without removing duplicates.
                if (!main) {
                    Matcher a = Pattern.compile("<activity[^>]*/>|<activity[^>]*>.*?</activity>", Pattern.DOTALL).matcher(manifestText);
                    while (a.find()) testActivities += a.group() + "\n";
                }
                Path res = resRoot.resolve(name).resolve("res");
                if (!Files.exists(stamp)) extractRes(zip, res);
                // The folder exists only if some res entry passed extractRes's filters, on this
                // run or an earlier one.
                if (Files.isDirectory(res)) resDirs.add(res);
            }
        }
        Files.createDirectories(stamp.getParent());
        // The stamp is created only after the loop, so a run that throws partway through unpacks
        // everything again next time.
        if (!Files.exists(stamp)) Files.createFile(stamp);

        // Robolectric reads the manifest merged with the libraries' startup initializers and the test
        // libraries' activities (ui-test-manifest); the resource table carries it too, since Robolectric
        // resolves activities from there.
        String provider = "<provider android:name=\"androidx.startup.InitializationProvider\" android:authorities=\"com.evnovia.app.androidx-startup\" android:exported=\"false\">\n"
                + String.join("\n", startupInitializers) + "\n</provider>\n";
        String appManifest = Files.readString(project.resolve("src/main/AndroidManifest.xml"));
        Path testManifest = target.resolve("test-manifest/AndroidManifest.xml");
        Files.createDirectories(testManifest.getParent());
        // Inserts the provider (always present, even with no initializers) and the activities
        // before each "</application>". A manifest without that tag is copied unchanged.
        Files.writeString(testManifest, appManifest.replace("</application>", provider + testActivities + "</application>"));

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // -m writes each R under package folders in -J, and --auto-add-overlay lets library
        // folders add resources that the app's res does not declare.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", testManifest.toString(), "-I", FRAMEWORK,
                "-S", project.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's messages to the build log. A nonzero exit stops the step before
        // any properties file is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's own R is committed (src/main/java/com/evnovia/app/R.java) with these same ids.
        Files.deleteIfExists(gen.resolve("com/evnovia/app/R.java"));

        // Written under test-classes so the file sits on the test class path at com/android/tools.
        // The paths in it are absolute because target was made absolute.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + testManifest + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.evnovia.app\n");
    }

    /**
     * A missing directory yields an empty set rather than an error. The result is a mutable sorted
     * set, which lets main call removeAll on it.
     */
    static Set<String> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(x -> x.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    static List<String> concat(Set<String> a, Set<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /**
     * Signature files are skipped because they would describe the separate jars, not the merged
     * directory. A later jar's entry overwrites an earlier one with the same path.
     */
    static void unpackJar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.endsWith(".SF") || n.endsWith(".RSA") || n.endsWith(".DSA")) continue;
            Path f = out.resolve(n);
            Files.createDirectories(f.getParent());
            Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // aapt 1 quirks: no -v30+ folders (framework-res is API 29), `<id name="x"/>` spelled as
    // `<item type="id" .../>`, and no androidx.core `android:lStar` attribute.
    static void extractRes(ZipFile zip, Path res) throws IOException {
        for (ZipEntry e : Collections.list(zip.entries())) {
            String n = e.getName();
            if (!n.startsWith("res/") || e.isDirectory()) continue;
            String[] parts = n.split("/");
            if (parts.length != 3) continue;
            Matcher v = VERSION_QUALIFIER.matcher(parts[1]);
            // For example, values-v31 and drawable-v30 are skipped, while values-v29 is kept.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
            Path f = res.resolve(parts[1]).resolve(parts[2]);
            Files.createDirectories(f.getParent());
            byte[] data = zip.getInputStream(e).readAllBytes();
            // Any values folder, including qualified ones such as values-ar, gets the text
            // rewrite. Other files are copied byte for byte.
            if (parts[1].startsWith("values")) {
                String text = new String(data, "UTF-8")
                        .replaceAll("<id name=", "<item type=\"id\" name=")
                        .replaceAll("(?m)^.*android:lStar.*$", "");
                // The lStar rule blanks the whole line containing it, so an element spread over
                // several lines would be cut only on that one line.
                data = text.getBytes("UTF-8");
            }
            Files.write(f, data);
        }
    }
}
