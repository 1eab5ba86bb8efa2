/*
 * Reads the jar named by the first argument, skips entries whose paths start with certain
 * prefixes, and parses each remaining class file with the ASM tree API. Every method-call
 * instruction becomes a quoted "caller"->"callee" line in a static, insertion-ordered set, and
 * call_links.txt in the working directory is rewritten from that whole set each time one is found.
 * A count of the distinct links is then printed.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Call Graph Relationship
 */
public class CallR {

    private static Set invokMethods = new LinkedHashSet();
    private static Set nInvokMethods = new LinkedHashSet();
    /**
     * Static state kept across calls; duplicate links, including repeated calls or overloads
     * sharing a name, collapse into one line.
     */
    private static Set linkedMethods = new LinkedHashSet();

    public static void main(String[] args) {
        System.out.println("----------------------------------- executing ----------\n");
        // With no argument this throws outside the try, so main ends with an uncaught exception.
        String jarFileName = args[0]; // path to .jar
        try (JarFile jarFile = new JarFile(new File(jarFileName))) {
            CallRelationship(jarFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // collects caller->callee method relations from the classes in @param jarFile and writes them to call_links.txt
    public static List<MethodNode> CallRelationship(JarFile jarFile) throws Exception {
        ClassNode classNode;
        ClassReader cReader;
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String entryName = entry.getName();
            // These are plain string prefixes on the full entry path, so "demo/X.class" is skipped
            // as well as "de/...".
            if (entryName.startsWith("CallGraph") || entryName.startsWith("android") || entryName.startsWith("agency")
                    || entryName.startsWith("de") || entryName.startsWith("pl") || entryName.startsWith("com")
                    || entryName.startsWith("okhttp3"))
                continue;
            if (entryName.endsWith(".class")) {
                classNode = new ClassNode();
                try (InputStream in = jarFile.getInputStream(entry)) {
                    cReader = new ClassReader(in);
                }
                // Flags 0 keep method code, which the instruction scan needs.
                cReader.accept(classNode, 0); // class acceptor
                for (MethodNode m : classNode.methods) {
                    InsnList instructions = m.instructions;
                    for (int i = 0; i < instructions.size(); i++) {
                        AbstractInsnNode instruction = instructions.get(i);
                        // Covers invokevirtual, invokespecial, invokestatic and invokeinterface;
                        // invokedynamic has another type and is not recorded.
                        if (instruction.getType() == AbstractInsnNode.METHOD_INSN) {
                            MethodInsnNode methodIns = (MethodInsnNode) instruction;
                            char quote = '"';
                            // Names are internal, slash-separated and without descriptors, e.g.
                            // "a/B.run"->"java/io/PrintStream.println".
                            linkedMethods.add(quote + classNode.name + "." + m.name + quote + "->" + quote + methodIns.owner + "."
                                    + methodIns.name + quote + "\n");
                            // FileWriter without append truncates the file, so it always holds
                            // every link found so far.
                            try (BufferedWriter writer = new BufferedWriter(new FileWriter("call_links.txt"))) {
                                for (Object link : linkedMethods) {
                                    writer.write((String) link);
                                }
                            }
                        }
                    }
                }
            }
        }

        System.out.printf("[*] Found %d call links\n", linkedMethods.size());
        System.out.printf("[*] call_links.txt created - check this directory");
        // Always null; results exist only in the file and the static set.
        return null;
    }
}
