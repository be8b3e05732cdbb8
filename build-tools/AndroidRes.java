// Links the app's resources with those of its libraries by Debian's aapt, as the Android build does:
// the resource package Robolectric loads (.ap_), R.java for com.oa.v2.school (and its second package
// com.oa.v2.wccqc), and an R class for each library package, with the ids aapt gave, written from the
// library's R.txt. RES is the app's res as data binding left it. Test AARs given after --test-aars get
// their classes.jar copied to TEST_LIBS.
// Usage: java AndroidRes.java MAIN_DIR RES LIB_RES_DIR TARGET GEN_SRC [--test-aars AAR... TEST_LIBS]
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidRes {
    public static void main(String[] args) throws Exception {
        Path main = Paths.get(args[0]), res = Paths.get(args[1]), libRes = Paths.get(args[2]), target = Paths.get(args[3]), gen = Paths.get(args[4]);
        Files.createDirectories(gen);
        List<Path> libs = new ArrayList<>();
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(libRes)) {
            dirs.forEach(libs::add);
        }
        Collections.sort(libs);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", main.resolve("AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", target.resolve("resources.ap_").toString(), "-J", gen.toString(),
                "--extra-packages", "com.oa.v2.wccqc", "--output-text-symbols", target.toString(),
                "-S", res.toString()));
        for (Path lib : libs) {
            if (Files.isDirectory(lib.resolve("res"))) cmd.addAll(List.of("-S", lib.resolve("res").toString()));
        }
        if (Files.isDirectory(main.resolve("assets"))) cmd.addAll(List.of("-A", main.resolve("assets").toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            ids.put(p[1] + " " + p[2], p[3]);
        }
        Map<String, Set<String>> packages = new TreeMap<>();
        for (Path lib : libs) {
            Path pkg = lib.resolve("package"), rTxt = lib.resolve("R.txt");
            if (!Files.exists(pkg) || !Files.exists(rTxt)) continue;
            String name = Files.readString(pkg).trim();
            if (name.startsWith("com.oa.v2.")) continue;
            for (String line : Files.readAllLines(rTxt)) {
                String[] p = line.split(" ", 4);
                if (p.length == 4) packages.computeIfAbsent(name, k -> new TreeSet<>()).add(p[0] + " " + p[1] + " " + p[2]);
            }
        }
        for (Map.Entry<String, Set<String>> e : packages.entrySet()) writeR(gen, e.getKey(), e.getValue(), ids);

        int t = Arrays.asList(args).indexOf("--test-aars");
        if (t > 0) {
            Path testLibs = Paths.get(args[args.length - 1]);
            Files.createDirectories(testLibs);
            for (String aar : Arrays.asList(args).subList(t + 1, args.length - 1)) {
                try (ZipFile zip = new ZipFile(aar)) {
                    Files.copy(zip.getInputStream(zip.getEntry("classes.jar")),
                            testLibs.resolve(Paths.get(aar).getFileName().toString().replace(".aar", ".jar")),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // Fields are not final, as in a library build, so library classes read them at run time.
    static void writeR(Path gen, String pkg, Set<String> entries, Map<String, String> ids) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String entry : entries) {
            String[] p = entry.split(" ");
            String value = ids.get(p[1] + " " + p[2]);
            if (value == null) value = fallback(p[0], p[1], p[2], ids);
            types.computeIfAbsent(p[1], k -> new StringBuilder())
                 .append("    public static ").append(p[0]).append(" ").append(p[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.append("}\n").toString());
    }

    // A resource the rewrite for aapt dropped (an attribute newer than API 29): its styleable index
    // points at the library's own attribute of that name where there is one.
    static String fallback(String kind, String type, String name, Map<String, String> ids) {
        if (kind.equals("int[]")) return "{}";
        String own = ids.get(type + " " + name.replace("_android_", "_"));
        return own != null ? own : "0";
    }
}
