/*
 * Tests transition filters, averaged perceptron weights and feature extractors. train writes
 * CoNLL-X text to a temporary file and reads it as Train does, building a fresh SymbolTable and
 * the instances with a static oracle. It fills the symTab and insts fields, so each test calls it
 * before using them. The tests then get filters and extractors from those fields and follow each
 * instance's transSequence, or random legal transitions, from the initial state. Options.x0 to x2
 * are static, so resetStatics clears them after every test to keep settings from reaching later
 * tests.
 */
package ims.trans;

import static ims.TestData.conll;
import static org.junit.Assert.*;

import gnu.trove.map.hash.TIntIntHashMap;
import ims.data.CoNLL06Sentence;
import ims.data.Instance;
import ims.hotcoref.symbols.StringSymbolMapping;
import ims.hotcoref.symbols.SymbolTable;
import ims.io.SentenceReader;
import ims.io.TabbedReader;
import ims.oracle.IOracle;
import ims.oracle.OracleFactory;
import ims.perceptron.Long2IntFactory;
import ims.perceptron.Long2IntInterface;
import ims.perceptron.ParametersFloat;
import ims.trans.features.FS_XDStandard;
import ims.trans.features.FeatureExtractorFactory;
import ims.trans.transitions.DefaultArcStandardSwapTransitionFilter;
import ims.trans.transitions.ITransition;
import ims.trans.transitions.ITransitionFilter;
import ims.trans.transitions.TransitionFilterFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

public class FeaturesTest
{
    private static final String PROJ = conll("The DT 2 NMOD", "dog NN 3 SBJ", "barks VBZ 0 ROOT", "loudly RB 3 ADV");
    // CoNLL-X, non-projective (2 -> 5 crosses 3 -> 4); "is" and "scheduled" are verbs.
    private static final String TRAIN = conll("A DT 2 NMOD", "hearing NN 3 SBJ", "is VBZ 0 ROOT", "scheduled VBN 3 VC",
            "on IN 2 NMOD", "the DT 7 NMOD", "issue NN 5 PMOD", "today NN 4 TMP");


    private SymbolTable symTab;
    private List<Instance> insts;

    /** Builds the table and the instances of data as Train does. */
    private IOracle train(Options o, Options.TransitionSystem ts, String data) throws IOException
    {
        File f = File.createTempFile("featurestest", ".conll");
        f.deleteOnExit();
        Files.write(f.toPath(), data.getBytes("UTF-8"));
        SentenceReader<CoNLL06Sentence> r = new TabbedReader<>(f, CoNLL06Sentence.class);
        IOracle oracle = OracleFactory.getStaticOracle(ts);
        symTab = new SymbolTable(false, true, o.useShape);
        insts = Train.createInstances(o, r, oracle, symTab, new InstanceMapping(false, false, o.useShape));
        return oracle;
    }

    @After
    public void resetStatics()
    {
        // The flags are static fields, so without this reset a test that sets one would change the
        // extractors built in later tests.
        Options.x0 = Options.x1 = Options.x2 = false;
    }

    @Test
    public void defaultFiltersAllowExactlyTheLegalTransitions() throws IOException
    {
        Options o = new Options(new String[0]);
        // A fixed seed keeps the random walks the same on every run.
        Random rnd = new Random(1);
        for(Options.TransitionSystem ts : new Options.TransitionSystem[] { Options.TransitionSystem.ArcS, Options.TransitionSystem.ArcSNewSwap })
        {
            // Arc-standard gets the projective sentence, which it can derive, and the swap system
            // gets the non-projective one.
            IOracle oracle = train(o, ts, ts == Options.TransitionSystem.ArcS ? PROJ : TRAIN);
            ITransitionFilter filter = TransitionFilterFactory.getTransitionFilter(symTab, insts, o, oracle);
            boolean swap = filter instanceof DefaultArcStandardSwapTransitionFilter;
            // The swap filter is chosen exactly when the oracle can handle non-projective trees.
            assertEquals(oracle.canDoNonProj(), swap);
            for(int walk = 0; walk < 30; walk++)
                for(State s = State.getInitialState(insts.get(0).form.length, true, null); !s.isTerminal(); )
                {
                    TreeSet<Integer> legal = new TreeSet<>();
                    // Legality is computed independently for every transition id from FIRST_ID on
                    // and compared with the filter's answer.
                    for(int id = StringSymbolMapping.FIRST_ID; id < symTab.transition2label.length; id++)
                    {
                        // s1 is the item below the stack top, or -1 when only one item is on the
                        // stack.
                        int s1 = s.tail == null ? -1 : s.tail.s0;
                        switch(symTab.transition2label[id].getTR())
                        {
                        case SH: if(s.bufferSize() > 0) legal.add(id); break;
                        // LA needs s1 > 0 because the root at 0 may not become a dependent, while
                        // RAS accepts the root as s1.
                        case LA: if(s1 > 0) legal.add(id); break;
                        case RAS: if(s1 >= 0) legal.add(id); break;
                        // The remaining transition, SW, is legal only in the swap system, and only
                        // when s1 is a word that precedes s0 in the sentence.
                        default: if(swap && s1 > 0 && s1 < s.s0) legal.add(id);
                        }
                    }
                    // The filter is given a null instance here, so its answer must depend on the
                    // state alone.
                    int[] allowed = filter.getAllowedTransitions(s, null);
                    TreeSet<Integer> got = new TreeSet<>();
                    for(int id : allowed)
                        got.add(id);
                    assertEquals(legal, got);
                    s = symTab.transition2label[allowed[rnd.nextInt(allowed.length)]].apply(s, 0);
                }
        }
    }

    @Test
    public void averagedWeightsAreTheMeanOfTheWeightsAfterEachInstance()
    {
        // hashSize 2 gives exactly two weights, as the assertions below show.
        ParametersFloat p = ParametersFloat.createParameters(new Options(new String[] { "-hashSize", "2" }));
        TIntIntHashMap diff = new TIntIntHashMap();
        diff.put(0, 1);
        p.update(diff, 1.0, 0); // during the first instance: (1, 0)
        // diff still holds 0 -> 1, so the second update raises weight 0 again while lowering
        // weight 1.
        diff.put(1, -1);
        p.update(diff, 1.0, 1); // during the second: (2, -1)
        // Averaging over the two instances: weight 0 is (1 + 2) / 2 = 1.5 and weight 1 is (0 - 1)
        // / 2 = -0.5, while the unaveraged copy keeps the last values (2, -1).
        assertArrayEquals(new float[] { 1.5f, -0.5f }, p.finalCopy(true, 2).parameters, 0);
        assertArrayEquals(new float[] { 2, -1 }, p.finalCopy(false, 2).parameters, 0);
    }

    @Test
    public void featureSetsRepeatTheirKeysAndScoreTheSeededBias() throws IOException
    {
        // The empty argument list uses the default extractor, and the second list selects
        // XDStandard with every optional template group on.
        String[][] argss = { {}, { "-featureSet", "XDStandard", "-useShape", "-b0context", "-x0", "-x1", "-x2" } };
        for(String[] args : argss)
        {
            Options o = new Options(args);
            IOracle oracle = train(o, Options.TransitionSystem.ArcSNewSwap, TRAIN);
            ITransitionFilter filter = TransitionFilterFactory.getTransitionFilter(symTab, insts, o, oracle);
            FeatureExtractor fe = FeatureExtractorFactory.getExtractor(symTab, o);
            assertEquals(args.length == 0 ? "FS_Standard" : "FS_XDStandard", fe.getClass().getSimpleName());
            Long2IntInterface l2i = Long2IntFactory.getLong2Int(o);
            ParametersFloat p = ParametersFloat.createParameters(o);
            fe.initWeights(symTab, p, l2i);
            int seeded = 0;
            for(float w : p.parameters)
                seeded += w != 0 ? 1 : 0;
            // initWeights sets exactly one nonzero weight per transition, and nothing else.
            assertEquals(symTab.transition2label.length - StringSymbolMapping.FIRST_ID, seeded);
            State s = State.getInitialState(insts.get(0).form.length, true, null);
            for(int t : insts.get(0).transSequence)
            {
                int n = fe.extract(s, insts.get(0));
                // Only the first n entries of the sink belong to this call.
                long[] keys = Arrays.copyOf(fe.getSink(), n);
                // Extracting again from the same state must give the same count and keys, so
                // extraction depends only on the state and the instance.
                assertEquals(n, fe.extract(s, insts.get(0)));
                assertArrayEquals(keys, Arrays.copyOf(fe.getSink(), n));
                // The first key is the same constant, 138, in every state.
                assertEquals((1 << 7) | 10, keys[0]);
                // Only the bias weights are set, so a transition scores its own bias.
                int[] allowed = filter.getAllowedTransitions(s, insts.get(0));
                double[] sc = new double[allowed.length];
                fe.score(s, insts.get(0), allowed, p.parameters, l2i, TrueDropOut.instance, sc);
                for(int j = 0; j < allowed.length; j++)
                {
                    ITransition tr = symTab.transition2label[allowed[j]];
                    // The seeded biases are 0.001 for arc transitions, 0.0001 for SH and 1e-5 for
                    // the rest.
                    float bias = tr.isArcTransition() ? 0.001f : tr.getTR().name().equals("SH") ? 0.0001f : 1e-5f;
                    assertEquals(bias, sc[j], 0);
                }
                // Moving along the oracle sequence makes the checks visit the states of a correct
                // derivation.
                s = symTab.transition2label[t].apply(s, 0);
            }
        }
    }

    @Test
    public void subcatTemplatesSeeTheTopmostStackVerb() throws IOException
    {
        Options.x2 = true;
        train(new Options(new String[0]), Options.TransitionSystem.ArcSNewSwap, TRAIN);
        // The flag is read when the extractor is built, so this one has the subcat templates and
        // the next one, built after the reset, does not.
        FeatureExtractor subcat = new FS_XDStandard(symTab, new Options(new String[0]));
        Options.x2 = false;
        FeatureExtractor plain = new FS_XDStandard(symTab, new Options(new String[0]));
        Instance inst = insts.get(0);
        int extra = 0;
        State s = State.getInitialState(inst.form.length, true, null);
        for(int t : inst.transSequence)
        {
            // The per-state difference in key counts is summed along the whole oracle derivation.
            extra += subcat.extract(s, inst) - plain.extract(s, inst);
            s = symTab.transition2label[t].apply(s, 0);
        }
        // "is" gets its subject while on top of the stack: its label adds keys.
        assertTrue(extra > 0);
    }
}
