/*
 * Exercises training end to end. Each test writes CoNLL09 data into a temporary folder, runs
 * training through TestData.runMain or a child JVM, and parses the training file with the saved
 * model. It then inspects the printed iteration counts and scores, the info.txt entry of the model
 * zip, serialized objects, and the gzipped transition-sequence files written under an -outTRFilePF
 * prefix. Several Options fields are static, so resetStaticOptions sets them back to the values
 * shown after every test, which keeps the tests independent of their order.
 */
package ims.trans;

import static org.junit.Assert.*;

import ims.TestData;
import ims.util.IOUtils;
import ims.util.ZipUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the train job through Train.main in each of its modes and parses the training data with
 * every saved model through Test.main.
 */
public class TrainJobTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String[] SENTS = TestData.CONLL09.split("\n\n");
    /** The shared sentences without the non-projective second one. */
    private static final String PROJ = SENTS[0] + "\n\n" + SENTS[2] + "\n\n" + SENTS[3] + "\n\n";
    private static final String ALL = TestData.CONLL09;

    @After
    public void resetStaticOptions()
    {
        Options.outTRFilePF = null;
        Options.format = Options.Format.CoNLL09;
        Options.goldModel = null;
        Options.goldBeam = 1;
        Options.statSystem = Options.TransitionSystem.ArcSNewSwap;
        Options.dynSystem = Options.TransitionSystem.ArcSFullDynSwap;
    }


    private File file(String name)
    {
        return new File(tmp.getRoot(), name);
    }

    /**
     * Trains model m on data (8 iterations, beam 4; args come last and win), parses data with it,
     * checks that the output holds well-formed trees and returns what Train and then Test printed.
     */
    private String trainAndParse(String data, String m, String... args) throws Exception
    {
        File f = TestData.write(tmp, "train.conll", data);
        List<String> a = new ArrayList<>(Arrays.asList("-train", f.getPath(), "-model", file(m).getPath(), "-iterations", "8", "-beam", "4", "-hashSize", "65536"));
        a.addAll(Arrays.asList(args));
        String t = TestData.runMain(true, a.toArray(new String[0]));
        File out = file("out.conll");
        // The Test run reads the training file as both input and gold, so its scores measure how
        // well the model reproduces its own training data.
        String r = TestData.runMain(false, "-model", file(m).getPath(), "-test", f.getPath(), "-out", out.getPath(), "-gold", f.getPath());
        for(String sent : TestData.read(out).trim().split("\n\n"))
        {
            String[] rows = sent.split("\n");
            for(int i = 1; i <= rows.length; i++)
                // every word reaches the root within n steps
                for(int h = i, steps = 0; h != 0; steps++)
                {
                    h = Integer.parseInt(rows[h - 1].split("\t")[9]);
                    assertTrue(sent, h >= 0 && h <= rows.length && steps < rows.length);
                }
        }
        return t + r;
    }

    /**
     * The number of sentences and of updates that Train printed for each iteration.
     */
    private static List<int[]> iterations(String trainOut)
    {
        List<int[]> r = new ArrayList<>();
        // Each matching line yields {sentences, updates}, in printed order. Output without such
        // lines gives an empty list.
        Matcher m = Pattern.compile("Iteration \\d+: (\\d+) sentences, (\\d+) updates").matcher(trainOut);
        while(m.find())
            r.add(new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) });
        return r;
    }

    private static String info(File model) throws Exception
    {
        try(ZipFile z = new ZipFile(model))
        {
            // info.txt is a plain-text entry of the model zip, and the tests search it for the
            // chosen system and the fold count.
            return new String(z.getInputStream(z.getEntry("info.txt")).readAllBytes(), "UTF-8");
        }
    }

    /**
     * The sorted lines of transition-sequence file i of prefix pf.
     */
    private List<String> seqs(String pf, int i) throws Exception
    {
        List<String> r = new ArrayList<>();
        // File i is named from the prefix plus ".i", i padded to three digits, and ".gz". For
        // example, prefix a and i = 1 give a.i001.gz in the temporary folder.
        try(BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file(pf + String.format(".i%03d.gz", i)))), "UTF-8")))
        {
            for(String l; (l = in.readLine()) != null; )
                r.add(l);
        }
        // Sorting makes the comparison independent of the order in which sentences were written.
        Collections.sort(r);
        return r;
    }

    /**
     * Files 0..iters-1 of pf hold one complete derivation per sentence of data: one arc per word.
     */
    private void assertCompleteSeqs(String pf, int iters, String data) throws Exception
    {
        String[] sents = data.split("\n\n");
        for(int i = 0; i < iters; i++)
        {
            List<String> l = seqs(pf, i);
            assertEquals(sents.length, l.size());
            for(String line : l)
            {
                // Each line is split into the sentence index and the sequence, and limit 2 keeps
                // any further colons inside the sequence part.
                String[] p = line.split(":", 2);
                // With limit -1 the trailing empty pieces are kept, so the piece count minus one
                // equals the number of LA and RAS matches. For example, a sequence with one LA and
                // two RAS splits into four pieces, which gives three arcs.
                int arcs = p[1].split("(LA|RAS)", -1).length - 1;
                // p[0] indexes the sentences of data in file order, and each sentence must have
                // one arc per line, that is, per word.
                assertEquals(line, sents[Integer.parseInt(p[0])].split("\n").length, arcs);
            }
        }
    }

    @Test
    public void staticOracleSystems() throws Exception
    {
        String r = trainAndParse(PROJ, "m", "-transitionSystem", "ArcS", "-beam", "1");
        assertTrue(r.contains("UAS: 100.00"));
        // early update: at most one update per sentence, and some in the first iteration
        assertTrue(r, iterations(r).get(0)[1] > 0);
        for(int[] it : iterations(r))
            assertTrue(r, it[1] <= it[0]);
        assertTrue(trainAndParse(PROJ, "m", "-transitionSystem", "ArcSLazy").contains("UAS: 100.00"));
    }

    @Test
    public void projectiveDataRevertsSwapSystemsToArcStandard() throws Exception
    {
        // PROJ has no non-projective sentence, so info.txt must name the arc-standard oracle
        // classes even though swap systems were requested.
        trainAndParse(PROJ, "m", "-transitionSystem", "ArcSNewSwap");
        assertTrue(info(file("m")).contains("System:       ims.oracle.DeterministicArcStandardOracle"));
        trainAndParse(PROJ, "m", "-oracle", "Dynamic", "-transitionSystem", "ArcSFullDynSwap");
        assertTrue(info(file("m")).contains("System:       ims.oracle.DynamicArcStandardOracle"));
    }

    @Test
    public void nonProjectiveDataWithArcStandardAborts() throws Exception
    {
        File f = TestData.write(tmp, "train.conll", ALL);
        // Train runs in a child JVM, so its exit status and output can be checked directly.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "ims.trans.Train",
                "-train", f.getPath(), "-model", file("m").getPath(), "-transitionSystem", "ArcS").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(1, p.waitFor());
        // Sentence 1 is the second block of ALL, the non-projective one that PROJ leaves out.
        // Training must abort before any model file is written.
        assertTrue(out, out.contains("But sent 1 is non-projective. Aborting."));
        assertFalse(file("m").exists());
    }

    @Test
    public void dynamicOracleSystemsWriteCompleteGoldSequences() throws Exception
    {
        // With -outTRFilePF, one gzip file per iteration is written under the prefix, so eight
        // iterations give a.i000.gz to a.i007.gz.
        assertTrue(trainAndParse(PROJ, "m", "-oracle", "Dynamic", "-transitionSystem", "ArcS", "-outTRFilePF", file("a").getPath()).contains("UAS: 100.00"));
        assertCompleteSeqs("a", 8, PROJ);
        for(String ts : new String[] { "ArcSDynSwap", "ArcSFullDynSwap", "ArcSLASWDynSwap", "ArcSConLASWDynSwap" })
        {
            // The swap systems get ALL, including the non-projective sentence, and must still
            // write one complete derivation per sentence in each of the two iterations.
            trainAndParse(ALL, "m", "-oracle", "Dynamic", "-transitionSystem", ts, "-outTRFilePF", file(ts).getPath(), "-iterations", "2");
            assertCompleteSeqs(ts, 2, ALL);
        }
        // -goldBeam sets a static option, which resetStaticOptions puts back to 1 afterwards.
        trainAndParse(ALL, "m", "-oracle", "Dynamic", "-transitionSystem", "ArcSSwapDynDelay", "-goldBeam", "2", "-outTRFilePF", file("d").getPath(), "-iterations", "3");
        assertCompleteSeqs("d", 3, ALL);
        // -statSystem and -dynSystem also set static fields, which are restored after the test.
        trainAndParse(PROJ, "m", "-oracle", "Dynamic", "-transitionSystem", "ArcSDynDelay", "-statSystem", "ArcS", "-dynSystem", "ArcS", "-outTRFilePF", file("e").getPath());
        assertCompleteSeqs("e", 8, PROJ);
    }

    @Test
    public void greedyTraining() throws Exception
    {
        assertTrue(trainAndParse(PROJ, "m", "-trainGreedy").contains("UAS: 100.00"));
        // The serialized _model entry must have beam 1 even though trainAndParse passes -beam 4.
        assertEquals(1, ZipUtil.loadObjectFromEntry("_model", file("m"), Model.class).beam);
        assertTrue(trainAndParse(PROJ, "m", "-trainGreedy", "-oracle", "Dynamic", "-transitionSystem", "ArcS").contains("UAS: 100.00"));
    }

    /**
     * A sampling run writes its sampled gold paths; a file-oracle run on one of its files trains
     * on, and so writes back, exactly those sequences in every iteration.
     */
    @Test
    public void samplingThenFileOracleReplaysEachIteration() throws Exception
    {
        trainAndParse(ALL, "m", "-sample", "-oracle", "Dynamic", "-transitionSystem", "ArcSFullDynSwap", "-iterations", "3", "-outTRFilePF", file("p").getPath());
        assertCompleteSeqs("p", 3, ALL);
        // The two iterations write q.i000.gz and q.i001.gz, and each is compared with the second
        // file of p.
        trainAndParse(ALL, "m", "-oracle", "File", "-trSeqFile", file("p").getPath() + ".i001.gz", "-iterations", "2", "-outTRFilePF", file("q").getPath());
        for(int i = 0; i < 2; i++)
            assertEquals(seqs("p", 1), seqs("q", i));
    }

    @Test
    public void modelOracle() throws Exception
    {
        // m0 is trained first with the default settings and is then passed as -goldModel to the
        // Model oracle run.
        trainAndParse(PROJ, "m0");
        assertTrue(trainAndParse(PROJ, "m", "-oracle", "Model", "-goldModel", file("m0").getPath(), "-outTRFilePF", file("q").getPath()).contains("UAS: 100.00"));
        assertCompleteSeqs("q", 8, PROJ);
    }

    @Test
    public void cvSharedTrainsEachFoldOnTheOtherFolds() throws Exception
    {
        File f = TestData.write(tmp, "train.conll", ALL);
        // ALL is split into 2 folds, and the zip stores a CVPrintTRSeq.CVStruct under the entry
        // cvShareModel.
        TestData.runMain(true, "-train", f.getPath(), "-model", file("cv").getPath(), "-iterations", "2", "-hashSize", "65536", "-cvSharedSymTab", "-folds", "2",
                "-outTRFilePF", file("p").getPath());
        CVPrintTRSeq.CVStruct cv = ZipUtil.loadObjectFromEntry("cvShareModel", file("cv"), CVPrintTRSeq.CVStruct.class);
        assertEquals(2, cv.models.size());
        // The expected offsets and lengths depend on the exact sentences of TestData.CONLL09, so
        // changing that data changes them.
        assertArrayEquals(new int[] { 2, 4 }, cv.sOffsets);
        assertArrayEquals(new int[] { 4, 6, 2, 5 }, cv.sLengths);
        assertTrue(info(file("cv")).contains("Folds:            2"));
        // the last fold model trained on the first fold alone
        assertEquals(2, seqs("p", 0).size());
    }

    @Test
    public void testEveryIterationWritesAndScores() throws Exception
    {
        String out = file("o.conll.gz").getPath();
        File f = TestData.write(tmp, "train.conll", PROJ);
        // With -testEvery the test file is scored after each iteration, so two iterations print
        // two UAS lines and the split gives three pieces.
        String r = TestData.runMain(true, "-train", f.getPath(), "-iterations", "2", "-hashSize", "65536", "-testEvery", "-test", f.getPath(), "-gold", f.getPath(), "-out", out);
        assertEquals(3, r.split("UAS: ").length);
        // a gzip file is whole only once its writer is closed
        assertEquals(PROJ.split("\n\n").length, String.join("\n", IOUtils.slurpLines(IOUtils.getBufferedReader(new File(out)))).trim().split("\n\n").length);
    }

    @Test
    public void trainingFlags() throws Exception
    {
        // parsed right to left, written back in the original order
        assertTrue(trainAndParse(PROJ, "m", "-reversed").contains("UAS: 100.00"));
        // The regex puts _ back into PHEAD (the tenth column) and PDEPREL (the twelfth), so the
        // parsed output must equal the input exactly, including word order.
        assertEquals(PROJ, TestData.read(file("out.conll")).replaceAll("(?m)^((?:[^\t\n]*\t){9})[^\t\n]*(\t[^\t\n]*\t)[^\t\n]*", "$1_$2_"));
        // -count 2 must make the first iteration report two sentences.
        assertEquals(2, iterations(trainAndParse(PROJ, "m", "-count", "2")).get(0)[0]);
        assertTrue(trainAndParse(PROJ, "m", "-labeled", "false").contains("UAS: 100.00"));
        // Unlabeled training leaves PDEPREL, at index 11, as _ in every row. Splitting on runs of
        // newlines drops the blank separator lines.
        for(String row : TestData.read(file("out.conll")).trim().split("\n+"))
            assertEquals(row, "_", row.split("\t")[11]);
        // the non-projective sentence is left out, so ArcS does not abort
        assertEquals(3, iterations(trainAndParse(ALL, "m", "-discardNonProj", "-transitionSystem", "ArcS")).get(0)[0]);
        // a supertag and a stacked head and label after the CoNLL09 columns
        String stag = PROJ.replaceAll("(?m)^((?:[^\t\n]*\t){8})([^\t\n]*)(\t[^\t\n]*\t)([^\t\n]*)(.*)$", "$1$2$3$4$5\t$4/1/0/0\t$2\t$4");
        // The regex appends DEPREL/1/0/0, HEAD and DEPREL to each row. For example, a word with
        // head 2 and label NMOD gains the columns NMOD/1/0/0, 2 and NMOD, so the stacked columns
        // copy the gold tree.
        assertTrue(trainAndParse(stag, "m", "-useStag", "-useStack", "-format", "StagStack").contains("UAS: 100.00"));
    }
}
