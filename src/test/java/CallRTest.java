/*
 * Tests CallR.main end to end by writing a small jar into a JUnit temporary directory and running
 * main on it while stdout or stderr is captured. The first test checks the call_links.txt file
 * that main leaves in the working directory against the count it prints. The second test checks
 * that a missing jar's path is reported on stderr.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CallRTest {

    @TempDir
    Path dir;

    @Test
    void writesTheLinksOfTheClassesItDoesNotSkip() throws Exception {
        Path jar = dir.resolve("app.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            add(out, "CallR.class", "/CallR.class");
            add(out, "demo/CallRTest.class", "/CallRTest.class");
            // A non-class entry the run must get through without throwing.
            out.putNextEntry(new JarEntry("notes.txt"));
            out.write("not a class".getBytes());
        }
        String printed = run(System.out, s -> System.setOut(s), jar.toString());

        // Read from the working directory, not the temp dir, so main must write the file there.
        List<String> links = Files.readAllLines(Path.of("call_links.txt"));
        assertTrue(links.contains("\"CallR.main\"->\"CallR.CallRelationship\""), links.toString());
        assertFalse(links.stream().anyMatch(l -> l.startsWith("\"CallRTest.")), links.toString());
        Matcher found = Pattern.compile("\\[\\*\\] Found (\\d+) call links").matcher(printed);
        assertTrue(found.find(), printed);
        // For example, "[*] Found 3 call links" requires exactly three lines in the file.
        assertEquals(Integer.parseInt(found.group(1)), links.size());
    }

    @Test
    void printsTheErrorForAMissingJar() {
        String missing = dir.resolve("missing.jar").toString();
        String printed = run(System.err, s -> System.setErr(s), missing);
        assertTrue(printed.contains(missing), printed);
    }

    private void add(JarOutputStream out, String name, String resource) throws Exception {
        out.putNextEntry(new JarEntry(name));
        // The compiled classes must sit at the test classpath root, or the stream is null.
        out.write(getClass().getResourceAsStream(resource).readAllBytes());
    }

    // runs CallR.main with one stream captured, and returns what was printed to it
    private static String run(PrintStream original, Consumer<PrintStream> set, String jar) {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer.
        set.accept(new PrintStream(captured, true));
        try {
            CallR.main(new String[] { jar });
        } finally {
            // Restored in finally so later tests print normally even when main throws.
            set.accept(original);
        }
        return captured.toString();
    }
}
