// Unpacks the AARs for a build without the Android Gradle plugin: classes.jar and libs/*.jar into
// one class folder, res/ (rewritten for Debian's aapt), R.txt, the package name and data-binding/
// into one folder per library. Jars and AARs named after "--jetify" are first rewritten from the old
// support library to androidx by Jetifier, as the Android build does.
// Usage: java -cp <jetifier class path> AndroidLibs.java AAR_DIR CLASSES_OUT RES_OUT [--jetify FILE...]
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Set by main before any unpacking; every class goes under classesOut and each library's files
 * under resOut.
 */
public class AndroidLibs {
    static Path classesOut, resOut;

    public static void main(String[] args) throws Exception {
        classesOut = Paths.get(args[1]);
        resOut = Paths.get(args[2]);
        List<File> inputs = new ArrayList<>();
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars != null) inputs.addAll(Arrays.asList(aars));
        // args[3] is taken as --jetify and skipped; exactly four arguments give an empty list.
        List<String> jetify = args.length > 3 ? Arrays.asList(args).subList(4, args.length) : List.of();
        Path tmp = Files.createTempDirectory("jetify");
        Processor processor = jetify.isEmpty() ? null : Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        for (String f : jetify) {
            File in = new File(f), out = tmp.resolve(in.getName()).toFile();
            // The output keeps the input's file name in the temp folder, so a jetified AAR unpacks
            // into the same library folder name; it joins inputs after the AAR_DIR files.
            processor.transform2(Set.of(new FileMapping(in, out)), false, false);
            inputs.add(out);
        }
        // Jars only add classes, and anything else is unpacked as an AAR. Copies replace existing
        // files, so a later input wins on a shared path.
        for (File f : inputs) {
            if (f.getName().endsWith(".jar")) unzipClasses(new FileInputStream(f));
            else unpackAar(f);
        }
    }

    static void unpackAar(File aar) throws IOException {
        // For example, foo-1.0.aar unpacks into RES_OUT/foo-1.0.
        String name = aar.getName().replaceAll("\\.aar$", "");
        Path lib = resOut.resolve(name);
        try (ZipFile zip = new ZipFile(aar)) {
            Map<String, String> macros = new HashMap<>();
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (!e.getName().matches("res/values[^/]*/.*\\.xml")) continue;
                Matcher m = MACRO.matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                    unzipClasses(zip.getInputStream(e));
                } else if (n.equals("R.txt") || n.startsWith("data-binding/")) {
                    copy(zip.getInputStream(e), lib.resolve(n));
                } else if (n.equals("AndroidManifest.xml")) {
                    // The package is read by regex, and a manifest without a package attribute
                    // writes no package file.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes()));
                    if (m.find()) write(lib.resolve("package"), m.group(1));
                } else if (n.startsWith("res/") && keepFolder(n.split("/")[1])) {
                    // rewrite never returns null, so only non-XML files are copied byte for byte;
                    // XML is read and written back as UTF-8.
                    String xml = n.endsWith(".xml") ? rewrite(n, new String(zip.getInputStream(e).readAllBytes(), "UTF-8"), macros) : null;
                    if (xml == null) copy(zip.getInputStream(e), lib.resolve(n));
                    else write(lib.resolve(n), xml);
                }
            }
        }
    }

    // aapt (API 29) knows no resource qualifier from API 31 on.
    static boolean keepFolder(String folder) {
        // Only the first -vN in the name counts: values-v31 is dropped, while drawable-v21 and
        // values-night are kept.
        Matcher m = Pattern.compile("-v(\\d+)").matcher(folder);
        return !m.find() || Integer.parseInt(m.group(1)) <= 29;
    }

    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    // The parts of newer resource files that Debian's aapt rejects; macros are expanded where used.
    static String rewrite(String path, String xml, Map<String, String> macros) {
        // Each turn recompiles the pattern, finds the first remaining @macro reference and
        // replaces every copy of it, so references inside macro bodies expand too; with m_title =
        // @string/title, "@macro/m_title" becomes "@string/title".
        for (Matcher m; (m = Pattern.compile("@macro/([\\w.]+)").matcher(xml)).find(); ) {
            xml = xml.replace(m.group(), macros.get(m.group(1)));
        }
        // Runs after expansion, so dropping the macro definitions loses nothing. It also turns
        // <id/> into an id item, strips format from android: attr references in either attribute
        // order, drops android:lStar, and makes percent dimens fractions: <dimen
        // name="h">50%</dimen> becomes a fraction item.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                 .replaceAll("(?s)<macro\\b.*?</macro>", "")
                 .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                 .replaceAll("\\s+android:lStar=\"[^\"]*\"", "")
                 .replaceAll("<item name=\"android:lStar\"[^>]*>[^<]*</item>", "")
                 .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                 .replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>")
                 .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        // Applies to any folder with /layout in its path, layout-land too; "@id/x" becomes
        // "@+id/x", so every id a layout refers to is also declared there.
        if (path.contains("/layout")) xml = xml.replace("\"@id/", "\"@+id/");
        return xml;
    }

    static void unzipClasses(InputStream jar) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                // Manifests and module-info.class stay out of the merged folder, and same-path
                // classes from different jars overwrite one another.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
                // Files.copy reads only to the end of the current entry and leaves zip open for
                // the next getNextEntry.
                copy(zip, classesOut.resolve(n));
            }
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    static void write(Path to, String text) throws IOException {
        Files.createDirectories(to.getParent());
        Files.writeString(to, text);
    }
}
