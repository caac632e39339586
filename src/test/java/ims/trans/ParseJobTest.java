/*
 * Trains small models on the shared CoNLL09 test sentences through TestData.runMain and parses the
 * same file back with each model. Each test first calls train, which writes train.conll into the
 * temporary folder. parse then reads that same file as both test and gold input, so in every test
 * parse must come after train. The outputs are checked for gold heads and labels in the predicted
 * columns, for scores of 100 or for well-formed trees.
 */
package ims.trans;

import static org.junit.Assert.*;

import ims.TestData;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Trains small models with Train.main and parses with Test.main.
 */
public class ParseJobTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Splitting on blank lines gives one CoNLL09 block per sentence, and PROJ below needs at least
     * four of them.
     */
    private static final String[] SENTS = TestData.CONLL09.split("\n\n");
    /** The shared sentences without the non-projective second one. */
    private static final String PROJ = SENTS[0] + "\n\n" + SENTS[2] + "\n\n" + SENTS[3] + "\n\n";


    private File train(String data, String... extra) throws Exception
    {
        File f = TestData.write(tmp, "train.conll", data);
        File m = new File(tmp.getRoot(), "m.zip");
        // These are fixed small settings, and any extra arguments are appended after them.
        String[] args = { "-train", f.getPath(), "-model", m.getPath(), "-iterations", "8", "-beam", "4", "-hashSize", "65536" };
        TestData.runMain(true, concat(args, extra));
        return m;
    }

    private static String[] concat(String[] a, String... b)
    {
        // copyOf pads r with nulls up to the combined length, and arraycopy then fills that tail
        // with b.
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Parses the training file with the model; returns what it printed (the score line) and the
     * output file.
     */
    private String[] parse(File model, String... extra) throws Exception
    {
        File f = new File(tmp.getRoot(), "train.conll");
        File out = new File(tmp.getRoot(), "out.conll");
        String[] args = { "-model", model.getPath(), "-test", f.getPath(), "-out", out.getPath(), "-gold", f.getPath() };
        String stdout = TestData.runMain(false, concat(args, extra));
        return new String[] { stdout, TestData.read(out) };
    }

    /**
     * Every word has PHEAD = HEAD and PDEPREL = DEPREL.
     */
    private static void assertGoldTrees(String out)
    {
        for(String line : out.split("\n"))
        {
            if(line.isEmpty())
                continue;
            String[] c = line.split("\t");
            // Zero-based indexes 8 and 9 are HEAD and PHEAD, and 10 and 11 are DEPREL and PDEPREL,
            // so the predicted tree must equal the gold tree in the input.
            assertEquals(line, c[8], c[9]);
            assertEquals(line, c[10], c[11]);
        }
    }

    @Test
    public void parsesProjectiveTrainingDataBack() throws Exception
    {
        File m = train(PROJ);
        String[] r = parse(m);
        assertGoldTrees(r[1]);
        assertTrue(r[0], r[0].contains("UAS: 100.00") && r[0].contains("LAS: 100.00"));

        String[] nBest = parse(m, "-outputNBest");
        assertGoldTrees(nBest[1]);
        // With (?s) the pattern matches across lines, and replacing with $1 keeps only the text
        // from "UAS: " to the end of that line, so both runs must report identical scores.
        String score = "(?s).*(UAS: [^\n]*).*";
        assertEquals(r[0].replaceAll(score, "$1"), nBest[0].replaceAll(score, "$1"));
        // With -outputNBest the first row has more than the 14 standard CoNLL09 columns.
        assertTrue(nBest[1].split("\n")[0].split("\t").length > 14);
    }

    @Test
    public void sampleDecodeAndBeamOneGiveTrees() throws Exception
    {
        File m = train(PROJ, "-iterations", "1");
        for(String[] opt : new String[][] { { "-sampleDecode" }, { "-overRideBeam", "1" } })
        {
            for(String sent : parse(m, opt)[1].split("\n\n"))
            {
                String[] lines = sent.split("\n");
                int n = lines.length;
                // heads[0] stays 0 for the root, and a head of 0 ends the walk below.
                int[] heads = new int[n + 1];
                for(int i = 1; i <= n; i++)
                {
                    // Index 9 is PHEAD, the head the parser predicted. It must lie in 0..n and
                    // must not point at the word itself.
                    heads[i] = Integer.parseInt(lines[i - 1].split("\t")[9]);
                    assertTrue(sent, heads[i] >= 0 && heads[i] <= n && heads[i] != i);
                }
                // Following heads from any word must reach the root within n steps.
                for(int i = 1; i <= n; i++)
                {
                    int h = i;
                    // An acyclic path reaches 0 within n steps, while a cycle keeps h nonzero and
                    // fails the assertion after the loop.
                    for(int k = 0; k < n && h != 0; k++)
                        h = heads[h];
                    assertEquals(sent, 0, h);
                }
            }
        }
    }

    @Test
    public void swapModelReproducesNonProjectiveTree() throws Exception
    {
        File m = train(TestData.CONLL09, "-transitionSystem", "ArcSNewSwap", "-mergeEquivalentStates");
        // Training on all of TestData.CONLL09 with a swap system must still reproduce every gold
        // tree.
        String out = parse(m)[1];
        // All four sentences, the non-projective one included.
        assertEquals(4, out.split("\n\n").length);
        assertGoldTrees(out);
    }

}
