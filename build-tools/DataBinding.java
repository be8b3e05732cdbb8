// Data binding's layout step, as the Android Gradle plugin runs it before javac: strips the
// <layout>/<data> wrapping and @{...} expressions from RES into TARGET/res (what aapt and the
// synthetic plugin then read), writes the layout-info files the databinding-compiler processor reads
// (TARGET/layout-info) and the XxxBinding base classes (into GEN_SRC, their list into TARGET/class-log).
// Both output folders are emptied first, so a removed layout leaves nothing behind.
// Usage: java -cp <databinding-compiler-common class path> DataBinding.java PACKAGE RES TARGET GEN_SRC
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.DataBindingBuilder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.writer.JavaFileWriter;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class DataBinding {
    public static void main(String[] args) throws Exception {
        String pkg = args[0];
        File res = new File(args[1]), target = new File(args[2]), gen = new File(args[3]), info = new File(target, "layout-info");
        for (File dir : List.of(target, gen)) {
            if (!dir.exists()) continue;
            try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        JavaFileWriter writer = new DataBindingBuilder().createJavaFileWriter(gen);
        LayoutXmlProcessor layouts = new LayoutXmlProcessor(pkg, writer, file -> file, true);
        layouts.processResources(new LayoutXmlProcessor.ResourceInput(false, res, new File(target, "res")), false, true);
        layouts.writeLayoutInfoFiles(info);
        info.mkdirs(); // none is written while no layout uses data binding
        File[] infoFiles = info.listFiles();
        List<File> all = infoFiles == null ? List.of() : Arrays.asList(infoFiles);
        // Arguments: the layout-info files, none removed, no library binding classes, where the class
        // list and the log go, not incremental, no v1 artifacts, androidx, no view binding, data binding.
        new BaseDataBinder(new LayoutInfoInput(new LayoutInfoInput.Args(all, List.of(), info, List.of(),
                new File(target, "class-log"), target, pkg, false, null, true, false, true)),
                (p, layout) -> null).generateAll(writer);
    }
}
