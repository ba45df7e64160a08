/*
 * Runs the Android resource steps of the build, in the fixed order set by main. It finds the AAR
 * archives under target/aar and unpacks each one, then merges their jars into the class
 * directories and extracts the framework resources. Next it rewrites each library's res/ tree into
 * a form aapt v1 accepts and runs aapt. The R.txt that aapt writes is then used twice: to verify
 * the app's R.java, and to generate and compile R classes for the library packages. The static
 * paths base and target are set once in main, and every later step resolves against them. Marker
 * files under target (.unpacked, .aar-classes, .done and an extracted resources.arsc) let repeated
 * runs skip work, so deleting target forces a full redo.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The Android part of the Maven build (run by exec-maven-plugin as `java build/AndroidBuild.java <basedir>`):
 * puts the AAR libraries' classes on the class paths, compiles the resources with Debian's aapt (v1),
 * checks aapt's ids against the checked-in R.java, generates the libraries' R classes and writes
 * Robolectric's test_config.properties.
 */
public class AndroidBuild {
    /**
     * Used to find the checked-in R.java, to leave that package out of library R generation, and
     * as the custom package in the test config.
     */
    static final String APP_PACKAGE = "com.brivelor.lecturecamera";
    /**
     * Both are set only in main: base is the absolute project directory from the first argument,
     * and target is base/target.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        // Every later step reads the Aar list, and findAars also unpacks each archive into its
        // dir, which libraryRes and libraryR read.
        List<Aar> aars = findAars();
        unpackClasses(aars);
        Path fw = frameworkRes();
        List<Path> resDirs = libraryRes(aars);
        Path rTxt = aapt(fw, resDirs);
        Map<String, String> ids = readRTxt(rTxt);
        // Runs before libraryR, so an id mismatch stops the build before any library R source is
        // written or compiled.
        checkAppR(ids);
        libraryR(aars, ids);
        testConfig();
    }

    /**
     * Group, artifact and version come from the archive's path in a Maven-style repository layout;
     * dir is where it is unpacked; deps holds group:artifact pairs read from the sibling pom.
     */
    static final class Aar {
        String group, artifact, version; Path file, dir; boolean testOnly; List<String> deps = new ArrayList<>();
        /**
         * The key has no version, so two versions of one artifact share a key; in libraryRes the
         * later one in sorted path order replaces the earlier one.
         */
        String key() { return group + ":" + artifact; }
    }

    static List<Aar> findAars() throws IOException {
        Path root = target.resolve("aar");
        List<Path> files;
        // Sorting makes the AAR order deterministic, which fixes the stamp text, the class-merge
        // order and the order of the byKey map.
        try (Stream<Path> s = Files.walk(root)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        List<Aar> out = new ArrayList<>();
        for (Path f : files) {
            Path rel = root.relativize(f);
            int n = rel.getNameCount();
            Aar a = new Aar();
            a.file = f;
            // Counted from the end of the relative path: for x/y/lib/v1/lib-v1.aar, n is 5,
            // version is v1, artifact is lib and group is x.y.
            a.version = rel.getName(n - 2).toString();
            a.artifact = rel.getName(n - 3).toString();
            a.group = rel.subpath(0, n - 3).toString().replace(File.separatorChar, '.');
            // This is a plain prefix match, so every group whose name starts with androidx.test
            // counts as test-only.
            a.testOnly = a.group.startsWith("androidx.test");
            // The directory name has no version, so a changed version reuses the same unpack
            // directory and its .unpacked marker.
            a.dir = target.resolve("aar-unpacked").resolve(a.group + "_" + a.artifact);
            Path pom = f.resolveSibling(a.artifact + "-" + a.version + ".pom");
            if (Files.exists(pom)) {
                // Matches only a groupId that is directly followed by artifactId, with whitespace
                // allowed between them; scope and optional are not read, so every listed
                // dependency counts.
                Matcher m = Pattern.compile("<dependency>.*?<groupId>([^<]+)</groupId>\\s*<artifactId>([^<]+)</artifactId>", Pattern.DOTALL)
                        .matcher(Files.readString(pom));
                while (m.find()) a.deps.add(m.group(1).trim() + ":" + m.group(2).trim());
            }
            // The marker is written only after the whole archive has been extracted, so an
            // interrupted unzip is repeated on the next run.
            if (!Files.exists(a.dir.resolve(".unpacked"))) {
                unzip(f, a.dir, null);
                Files.writeString(a.dir.resolve(".unpacked"), "");
            }
            out.add(a);
        }
        return out;
    }

    /**
     * With services null, it copies every file of the archive as is (used for AARs); with a map,
     * it merges a jar into a shared class directory and collects service files.
     */
    static void unzip(Path zip, Path dir, Map<String, StringBuilder> services) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (services != null) {
                    if (name.startsWith("META-INF/services/")) {
                        // Several jars can declare the same service file, so their contents are
                        // concatenated under one key and written once at the end by unpackClasses.
                        services.computeIfAbsent(name, k -> new StringBuilder()).append(new String(in.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
                        continue;
                    }
                    // Manifests and signatures of the merged jars are dropped, but .kotlin_module
                    // files are kept because the Kotlin compiler reads them.
                    if (name.startsWith("META-INF/") && !name.endsWith(".kotlin_module")) continue;
                    if (name.endsWith("module-info.class")) continue;
                }
                Path out = dir.resolve(name).normalize();
                // An entry whose normalized path leaves dir, such as one starting with "../", is
                // skipped.
                if (!out.startsWith(dir)) continue;
                // While merging, a file that already exists is kept, so the first jar in sorted
                // order wins for duplicate classes, and files already present in the directory are
                // not overwritten.
                if (services != null && Files.exists(out)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes). */
    static void unpackClasses(List<Aar> aars) throws IOException {
        // Main classes go first, then test classes, each with its own stamp.
        for (boolean test : new boolean[]{false, true}) {
            Path dir = target.resolve(test ? "test-classes" : "classes");
            // The stamp is the newline-joined archive paths for that pass; the paths include the
            // version, so any change in the AAR set or its versions redoes the merge.
            String stamp = aars.stream().filter(a -> a.testOnly == test).map(a -> a.file.toString()).collect(Collectors.joining("\n"));
            Path stampFile = dir.resolve(".aar-classes");
            // A skipped pass leaves earlier merged files in place; a rerun does not remove classes
            // from AARs that have since gone.
            if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)) continue;
            Map<String, StringBuilder> services = new TreeMap<>();
            for (Aar a : aars) {
                if (a.testOnly != test) continue;
                List<Path> jars = new ArrayList<>();
                if (Files.exists(a.dir.resolve("classes.jar"))) jars.add(a.dir.resolve("classes.jar"));
                if (Files.isDirectory(a.dir.resolve("libs")))
                    try (Stream<Path> s = Files.list(a.dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
                for (Path j : jars) unzip(j, dir, services);
            }
            for (Map.Entry<String, StringBuilder> e : services.entrySet()) {
                Path out = dir.resolve(e.getKey());
                Files.createDirectories(out.getParent());
                // Overwrites any service file of the same name that a jar might have left earlier.
                Files.writeString(out, e.getValue().toString());
            }
            // Creates the directory for the stamp even when no jar was merged in this pass.
            Files.createDirectories(dir);
            Files.writeString(stampFile, stamp);
        }
    }

    /** resources.arsc and AndroidManifest.xml of android-all 14, the framework aapt links against. */
    static Path frameworkRes() throws IOException {
        Path dir = target.resolve("framework/res");
        // The presence of resources.arsc counts as done; the framework jar must already be at
        // target/framework.
        if (Files.exists(dir.resolve("resources.arsc"))) return dir;
        Files.createDirectories(dir);
        try (ZipFile z = new ZipFile(target.resolve("framework/android-all-14.jar").toFile())) {
            for (String n : new String[]{"resources.arsc", "AndroidManifest.xml"}) {
                try (InputStream in = z.getInputStream(z.getEntry(n))) { Files.copy(in, dir.resolve(n), StandardCopyOption.REPLACE_EXISTING); }
            }
        }
        return dir;
    }

    /** Copies of the libraries' res/ that aapt v1 can read, each library before the ones it depends on. */
    static List<Path> libraryRes(List<Aar> aars) throws Exception {
        // Only non-test AARs with a res/ directory take part, and the insertion order follows the
        // sorted findAars order.
        Map<String, Aar> byKey = new LinkedHashMap<>();
        for (Aar a : aars) if (!a.testOnly && Files.isDirectory(a.dir.resolve("res"))) byKey.put(a.key(), a);
        // order: dependents first (topological order of the reversed graph)
        List<Aar> order = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // post adds each library after its dependencies; for A depending on B, order becomes [B,
        // A] and the reverse is [A, B].
        for (Aar a : byKey.values()) post(a, byKey, seen, order);
        Collections.reverse(order);

        Path root = target.resolve("res-libs");
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        // When two libraries define the same macro, the one visited later in this dependents-first
        // order wins.
        for (Aar a : order) for (Path f : xmlFiles(a.dir.resolve("res"))) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        // Filled from every XML file on every run, even for libraries already copied, so ids.xml
        // is complete each time; only references written @id/name without a plus are caught.
        Set<String> usedIds = new TreeSet<>();
        Pattern idRef = Pattern.compile("@id/([A-Za-z0-9_.]+)");
        List<Path> dirs = new ArrayList<>();
        for (Aar a : order) {
            Path src = a.dir.resolve("res"), dst = root.resolve(a.group + "_" + a.artifact);
            dirs.add(dst);
            Path done = root.resolve(a.group + "_" + a.artifact + ".done");
            // The .done marker has no version in its name, so a library that has already been
            // copied is not copied again after a version change.
            boolean fresh = !Files.exists(done);
            for (Path f : files(src)) {
                String text = null;
                if (f.toString().endsWith(".xml")) {
                    text = Files.readString(f);
                    Matcher m = idRef.matcher(text);
                    while (m.find()) usedIds.add(m.group(1));
                }
                if (!fresh) continue;
                Path out = dst.resolve(src.relativize(f).toString());
                Files.createDirectories(out.getParent());
                // Files that are not XML are copied byte for byte; XML files are rewritten first.
                if (text == null) { Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING); continue; }
                text = fixXml(text, macros);
                // extractInline may also write new files into sibling type directories under dst.
                if (text.contains("aapt:attr")) text = extractInline(text, out);
                Files.writeString(out, text);
            }
            // Written after all files, so a library whose copy was interrupted is copied again on
            // the next run.
            if (fresh) Files.writeString(done, "");
        }
        // Declares every id referenced with @id/ as an id item, in sorted and de-duplicated order;
        // this directory is the last -S passed to aapt.
        Path ids = root.resolve("_ids/values/ids.xml");
        Files.createDirectories(ids.getParent());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : usedIds) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(ids, sb.append("</resources>\n").toString());
        dirs.add(root.resolve("_ids"));
        return dirs;
    }

    /**
     * A post-order depth-first walk. A key enters seen before its dependencies are visited, so
     * cycles and shared dependencies end the walk.
     */
    static void post(Aar a, Map<String, Aar> byKey, Set<String> seen, List<Aar> order) {
        if (!seen.add(a.key())) return;
        for (String d : a.deps) {
            Aar dep = byKey.get(d);
            // A dependency declared as g:foo also resolves to an AAR named g:foo-android;
            // dependencies with no AAR here are ignored.
            if (dep == null) dep = byKey.get(d + "-android");
            if (dep != null) post(dep, byKey, seen, order);
        }
        order.add(a);
    }

    static List<Path> files(Path dir) throws IOException {
        // Sorted so files are processed in a stable order.
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    }

    static List<Path> xmlFiles(Path dir) throws IOException {
        return files(dir).stream().filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
    }

    /** The newer resource syntax that aapt v1 cannot read, written the old way. */
    static String fixXml(String text, Map<String, String> macros) {
        // Up to five passes, so a macro whose value names another macro is expanded too; unknown
        // names stay as they are, which keeps the loop going until the limit.
        for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group(0))));
            m.appendTail(sb);
            text = sb.toString();
        }
        // Also removes the macro definitions, together with the whitespace before each one.
        text = text.replaceAll("\\s*<macro name=\"[^\"]+\">[^<]*</macro>", "");
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // A dimen whose value ends in % becomes a dimen item, for example <dimen
        // name="w">50%</dimen> becomes <item type="dimen" name="w">50%</item>.
        text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
        // Redeclared android: attributes lose their format, whether it comes after or before the
        // name; <attr name="android:gravity" format="integer"/> becomes <attr
        // name="android:gravity"/>.
        text = text.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                .replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
        return text;
    }

    /** Inline <aapt:attr> drawables and animators go to sibling files, referenced by name. */
    static String extractInline(String text, Path out) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // The parser must be namespace-aware so the aapt:attr elements can be found by namespace.
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        String aaptNs = "http://schemas.android.com/aapt", androidNs = "http://schemas.android.com/apk/res/android";
        String name = out.getFileName().toString().replace(".xml", "");
        // The qualifier starts at the first dash of the directory name: drawable-v24 gives -v24,
        // and plain drawable gives an empty string.
        String qualifier = out.getParent().getFileName().toString().contains("-")
                ? out.getParent().getFileName().toString().substring(out.getParent().getFileName().toString().indexOf('-')) : "";
        int n = 0;
        // The list is queried again after each removal, and the last aapt:attr in document order
        // has none below it, so each extracted child is already free of inline elements.
        for (NodeList list; (list = doc.getElementsByTagNameNS(aaptNs, "attr")).getLength() > 0; ) {
            Element attr = (Element) list.item(list.getLength() - 1);
            Element child = null;
            for (Node c = attr.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) { child = (Element) c; break; }
            Element parent = (Element) attr.getParentNode();
            parent.removeChild(attr);
            // An aapt:attr with no element child is simply removed.
            if (child == null) continue;
            String tag = child.getLocalName();
            // The child's tag picks the resource type and so the target directory: animator,
            // interpolator or drawable.
            String type = Set.of("objectAnimator", "animator", "set", "propertyValuesHolder").contains(tag) ? "animator"
                    : Set.of("pathInterpolator", "linearInterpolator", "accelerateInterpolator", "decelerateInterpolator").contains(tag) ? "interpolator" : "drawable";
            // Names count up in extraction order: the first file becomes name__0, the next
            // name__1.
            String childName = name + "__" + (n++);
            Document sub = f.newDocumentBuilder().newDocument();
            Element copy = (Element) sub.importNode(child, true);
            // The namespace declarations were on the original root, so they are declared again on
            // the new root; app is added only when the source mentions res-auto.
            copy.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", androidNs);
            if (text.contains("http://schemas.android.com/apk/res-auto"))
                copy.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:app", "http://schemas.android.com/apk/res-auto");
            sub.appendChild(copy);
            // For res/drawable-v24/ic.xml holding an inline vector, this writes
            // res/drawable-v24/ic__0.xml, and the parent gets @drawable/ic__0.
            Path subFile = out.getParent().getParent().resolve(type + qualifier).resolve(childName + ".xml");
            Files.createDirectories(subFile.getParent());
            Files.writeString(subFile, serialize(sub));
            String attrName = attr.getAttribute("name");
            String local = attrName.contains(":") ? attrName.substring(attrName.indexOf(':') + 1) : attrName;
            // An attribute named android:x is set in the android namespace, and any other name is
            // set as app:x in res-auto, both pointing at the new file.
            if (attrName.startsWith("android:")) parent.setAttributeNS(androidNs, "android:" + local, "@" + type + "/" + childName);
            else parent.setAttributeNS("http://schemas.android.com/apk/res-auto", "app:" + local, "@" + type + "/" + childName);
        }
        return serialize(doc);
    }

    static String serialize(Document doc) throws Exception {
        // An identity transform writes the DOM out as UTF-8 text.
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    static Path aapt(Path fw, List<Path> libRes) throws Exception {
        Path gen = target.resolve("aapt-r");
        Files.createDirectories(gen);
        // -m with -J writes R.java into gen; the app's own res/ is the first -S, followed by the
        // libraries in dependents-first order and then _ids.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", fw.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path p : libRes) { cmd.add("-S"); cmd.add(p.toString()); }
        // --output-text-symbols writes R.txt into gen, and -F writes resources.ap_, which
        // testConfig points to.
        cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's messages to the build console; a non-zero exit fails the build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        return gen.resolve("R.txt");
    }

    /** "type/name" -> value, as R.txt gives it ("0x7f..." or "{ 0x.., 0x.. }" or an index). */
    static Map<String, String> readRTxt(Path rTxt) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // A limit of 4 keeps an array value whole: "int[] styleable Foo { 0x7f010000,
            // 0x7f010001 }" gives the key styleable/Foo and the value "{ 0x7f010000, 0x7f010001
            // }". Lines with fewer fields are skipped.
            String[] p = line.split(" ", 4);
            if (p.length == 4) out.put(p[1] + "/" + p[2], p[3]);
        }
        return out;
    }

    /** The checked-in R.java keeps its ids: fail on any difference from what aapt assigned. */
    static void checkAppR(Map<String, String> ids) throws IOException {
        String r = Files.readString(base.resolve("src/main/java/" + APP_PACKAGE.replace('.', '/') + "/R.java"));
        // Each nested class body ends at a newline followed by four spaces and a closing brace, so
        // this depends on R.java's indentation.
        Matcher cls = Pattern.compile("static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(r);
        List<String> diffs = new ArrayList<>();
        while (cls.find()) {
            // Only int fields with decimal literals are checked; int[] fields are not matched.
            Matcher f = Pattern.compile("int (\\w+) = (-?\\d+);").matcher(cls.group(2));
            while (f.find()) {
                String have = ids.get(cls.group(1) + "/" + f.group(1));
                int want = Integer.parseInt(f.group(2));
                // Integer.decode reads both aapt's hex values and plain decimal indexes; a field
                // that aapt did not produce counts as a difference.
                if (have == null || Integer.decode(have) != want)
                    diffs.add(cls.group(1) + "." + f.group(1) + ": R.java " + want + ", aapt " + (have == null ? "none" : Integer.decode(have)));
            }
        }
        // All differences are gathered first, so one failure lists every mismatch.
        if (!diffs.isEmpty()) throw new IllegalStateException("aapt's ids differ from R.java:\n" + String.join("\n", diffs));
    }

    /** One R class per library package: the library's names, the final values. */
    static void libraryR(List<Aar> aars, Map<String, String> ids) throws IOException {
        // Several AARs with the same package share one sorted name set and so one R class.
        Map<String, TreeSet<String>> byPackage = new TreeMap<>();
        for (Aar a : aars) {
            Path rt = a.dir.resolve("R.txt"), manifest = a.dir.resolve("AndroidManifest.xml");
            if (!Files.exists(rt) || !Files.exists(manifest)) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            // AARs without a package attribute are skipped, and so is the app package, whose
            // R.java is checked in.
            if (!m.find() || m.group(1).equals(APP_PACKAGE)) continue;
            TreeSet<String> names = byPackage.computeIfAbsent(m.group(1), k -> new TreeSet<>());
            for (String line : Files.readAllLines(rt)) {
                String[] p = line.split(" ", 4);
                if (p.length == 4) names.add(p[1] + "/" + p[2]);
            }
        }
        Path out = target.resolve("generated-sources/library-r");
        List<String> sources = new ArrayList<>();
        for (Map.Entry<String, TreeSet<String>> e : byPackage.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String key : e.getValue()) {
                String v = ids.get(key);
                // Names that aapt did not assign in the final link are left out of the generated
                // class.
                if (v == null) continue;
                String type = key.substring(0, key.indexOf('/')), name = key.substring(key.indexOf('/') + 1);
                StringBuilder sb = types.computeIfAbsent(type, k -> new StringBuilder());
                // R.txt's brace syntax for styleables is already a valid Java array initializer,
                // so it is copied as is.
                if (v.startsWith("{")) sb.append("        public static final int[] ").append(name).append(" = ").append(v).append(";\n");
                else sb.append("        public static final int ").append(name).append(" = ").append(v).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\n/** Generated by build/AndroidBuild.java. */\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet())
                src.append("    public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("    }\n");
            Path file = out.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src.append("}\n").toString());
            sources.add(file.toString());
        }
        // compiled here, straight into target/classes: the compiler plugin's exclusion of the first commit's
        // androidx/recyclerview/R.java would otherwise drop the generated one too
        List<String> args = new ArrayList<>(List.of("-d", target.resolve("classes").toString(), "-nowarn"));
        args.addAll(sources);
        // Uses the running JDK's compiler, which writes the classes straight into target/classes;
        // a non-zero result fails the build.
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
            throw new IllegalStateException("library R classes did not compile");
    }

    /**
     * Points the test runtime at the app manifest, the resources.ap_ that aapt wrote and the app
     * package, so it must run after aapt.
     */
    static void testConfig() throws IOException {
        Path file = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }
}
