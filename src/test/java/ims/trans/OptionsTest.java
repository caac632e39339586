/*
 * Checks that bad command-line options make the ims.io.TestIO program exit with status 1 after
 * printing an error and its usage listing. Each case starts a child JVM from the current java.home
 * with this test's class path, and then searches its merged stdout and stderr for the expected
 * message.
 */
package ims.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void unknownFlagExits() throws Exception
    {
        assertTrue(runFailing("-foo").contains("Unknown option: -foo"));
        assertTrue(runFailing("-format", "CoNLL99").contains("Bad value for -format: CoNLL99"));
    }

    /** Runs a program's main in a new JVM, expects exit status 1 and the usage, returns the output. */
    private static String runFailing(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "ims.io.TestIO"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is passed as the assertion message, so a wrong exit status shows everything
        // the child printed.
        assertEquals(out, 1, p.waitFor());
        assertTrue(out, out.contains("-format [CoNLL06, CoNLL09, StagStack] CoNLL09"));
        return out;
    }
}
