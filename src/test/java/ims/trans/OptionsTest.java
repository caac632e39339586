package ims.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class OptionsTest
{
    @After
    public void resetStatics()
    {
        Options.format = Options.Format.CoNLL09;
        Options.goldBeam = 1;
    }

    @Test
    public void parsesTypedFlags()
    {
        // -testEvery takes no value, -labeled consumes a following "false".
        Options o = new Options(new String[] {"-beam", "5", "-labeled", "false", "-testEvery", "-useStag",
                "-format", "CoNLL06", "-train", "in.conll", "-goldBeam", "3"});
        assertEquals(5, o.beam);
        assertFalse(o.labeled);
        assertTrue(o.testEveryIter);
        assertTrue(o.useStag);
        assertEquals(Options.Format.CoNLL06, Options.format);
        assertEquals(new File("in.conll"), o.train);
        assertEquals(3, Options.goldBeam);
    }

    @Test
    public void unknownFlagExits() throws Exception
    {
        assertTrue(runFailing("-foo").contains("Unknown option: -foo"));
    }

    @Test
    public void unknownFormatExits() throws Exception
    {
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
        assertEquals(out, 1, p.waitFor());
        assertTrue(out, out.contains("-format [CoNLL06, CoNLL09, StagStack] CoNLL09"));
        return out;
    }
}
