/*
 * Each test writes language files into a temporary directory, runs LanguageFileCompare against
 * them in a child JVM, and checks the exit code and the captured output. Nested JSON keys are
 * reported joined by hyphens, as in [menu-edit].
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// main ends in System.exit, so each run is a child JVM in a temporary working directory.
class LanguageFileCompareTest {
    /**
     * JUnit gives each test a fresh directory, and it serves as the child's working directory, so
     * relative file names resolve inside it.
     */
    @TempDir
    Path dir;

    /**
     * Holds the combined stdout and stderr of the latest run, so assertions must read it before
     * the next call to run.
     */
    private String output;

    private int run(final String... args) throws IOException, InterruptedException {
        // Uses the test JVM's own java binary and classpath, so the child finds the compiled
        // LanguageFileCompare class.
        final List<String> command = new ArrayList<String>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "LanguageFileCompare"));
        command.addAll(Arrays.asList(args));
        final Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reads all output before waitFor, so the child cannot stall on a full pipe.
        output = new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }

    private void write(final String name, final String text) throws IOException {
        final Path path = dir.resolve(name);
        // Needed for nested paths such as the i18n resource folder.
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    @Test
    void jsonTargetLackingNestedKeyExitsOneAndNamesIt() throws Exception {
        write("ref.json", "{\"menu\":{\"edit\":\"Edit\",\"file\":\"File\"},\"list\":[1]}");
        // The target lacks the reference's list array and adds an extra key, yet exit 0 is
        // expected.
        write("de.json", "{\"menu\":{\"edit\":\"E\",\"file\":\"F\"},\"extra\":\"x\"}");
        write("fr.json", "{\"menu\":{\"file\":\"F\"}}");
        assertEquals(0, run("ref.json", "de.json"), output);
        assertEquals(1, run("ref.json", "fr.json"));
        assertTrue(output.contains("Missing Key on fr.json") && output.contains("[menu-edit]"), output);
    }

    @Test
    void jsTargetLackingKeyExitsOneAndNamesIt() throws Exception {
        write("ref.json", "{\"menu\":{\"edit\":\"Edit\"},\"title\":\"T\"}");
        write("bad.js", "var local = {title: \"T\"};");
        assertEquals(1, run("ref.json", "bad.js"));
        assertTrue(output.contains("Missing Key on bad.js") && output.contains("[menu-edit]"), output);
    }

    @Test
    void propertiesTargetLackingKeyExitsOneAndNamesIt() throws Exception {
        write("src/main/resources/i18n/messages_zh_TW.properties", "a=1\nb=2\n");
        write("src/main/resources/i18n/messages_en.properties", "a=1\n");
        write("src/main/resources/i18n/other_en.properties", "c=3\n");
        // With no arguments, the i18n messages files are compared, and other_en is not reported.
        assertEquals(1, run());
        assertTrue(output.contains("Missing Key on messages_en.properties") && output.contains("[b]"), output);
    }

    @Test
    void missingTargetIsSkippedAndBrokenFileExitsOne() throws Exception {
        write("ref.json", "{\"a\":\"x\"}");
        write("broken.json", "{broken");
        // A target that does not exist still exits 0, while unparsable JSON exits 1.
        assertEquals(0, run("ref.json", "none.json"), output);
        assertEquals(1, run("ref.json", "broken.json"));
        assertTrue(output.contains("broken.json is not exists or file not correct."), output);
    }
}
