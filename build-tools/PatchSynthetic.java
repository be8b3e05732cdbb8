// Patches kotlin-android-extensions.jar for kotlin-maven-plugin: un-relocates com.intellij references and disables its "removed" error.
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class PatchSynthetic {
    /**
     * unshade strips the leading org/jetbrains/kotlin/ from names under this prefix, e.g.
     * org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes com/intellij/psi/PsiElement.
     */
    static final String SHADED = "org/jetbrains/kotlin/com/intellij/";
    static final String COMPANION = "org/jetbrains/kotlin/android/synthetic/AndroidComponentRegistrar$Companion";
    static final String REMOVED_DESC = "(Lorg/jetbrains/kotlin/config/CompilerConfiguration;)V";

    /**
     * args[0] is the input jar and args[1] the output; every entry is copied in order, class
     * entries are patched and renamed, and only the entry name carries over.
     */
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        if (out.getParent() != null) Files.createDirectories(out.getParent());
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Paths.get(args[0])));
             ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                String name = e.getName();
                if (name.endsWith(".class")) {
                    data = patchClass(data);
                    name = unshade(name);
                }
                zos.putNextEntry(new ZipEntry(name));
                zos.write(data);
                zos.closeEntry();
            }
        }
    }

    static String unshade(String name) {
        return name.startsWith(SHADED) ? name.substring("org/jetbrains/kotlin/".length()) : name;
    }

    static byte[] patchClass(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        // Flag 0 means nothing is recomputed, so existing frames and maxs pass through and the
        // replacement body must supply its own maxs.
        ClassWriter writer = new ClassWriter(0);
        Remapper remapper = new Remapper() {
            @Override
            public String map(String internalName) {
                return unshade(internalName);
            }
        };
        // Sits behind the ClassRemapper, so it sees already unshaded names, which is why owner and
        // desc are compared against unshaded constants.
        ClassVisitor noop = new ClassVisitor(Opcodes.ASM9, writer) {
            String owner;

            @Override
            public void visit(int v, int acc, String name, String sig, String sup, String[] ifs) {
                owner = name;
                super.visit(v, acc, name, sig, sup, ifs);
            }

            @Override
            public MethodVisitor visitMethod(int acc, String name, String desc, String sig, String[] exc) {
                // Every other method goes to the writer unchanged; only the one matching owner,
                // name and descriptor is replaced.
                MethodVisitor mv = super.visitMethod(acc, name, desc, sig, exc);
                if (!COMPANION.equals(owner) || !name.equals("reportRemovedError") || !desc.equals(REMOVED_DESC)) return mv;
                mv.visitCode();
                mv.visitInsn(Opcodes.RETURN);
                // A lone RETURN needs a max stack of 0, and two local slots are declared.
                mv.visitMaxs(0, 2);
                mv.visitEnd();
                // Given null, the reader skips the method's original code, so only the RETURN
                // written above remains.
                return null; // drop the original body
            }
        };
        reader.accept(new ClassRemapper(noop, remapper), 0);
        return writer.toByteArray();
    }
}
