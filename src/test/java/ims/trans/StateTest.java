/*
 * Checks that a State stays in step with the oracle's Configuration while both replay the
 * canonical transition sequences of three CoNLL-X training sentences, and that frozen symbol
 * mappings give 0 for unseen strings. A temporary file feeds a TabbedReader, table builds and
 * freezes a SymbolTable from it, and InstanceMapping turns each sentence into an Instance. Each
 * Instance's transSequence is then applied to a State and a Configuration side by side. Before
 * each step and after the last one, the two are compared on signatures, buffer, stack size, token
 * states and dependent counts, and the dynamic oracle must offer the same actions for both.
 */
package ims.trans;

import static ims.TestData.conll;
import static org.junit.Assert.*;

import ims.data.CoNLL06Sentence;
import ims.data.ISentence;
import ims.data.Instance;
import ims.hotcoref.symbols.StringSymbolMapping;
import ims.hotcoref.symbols.SymbolTable;
import ims.io.SentenceReader;
import ims.io.TabbedReader;
import ims.oracle.Configuration;
import ims.oracle.IOracle;
import ims.oracle.OracleFactory;
import ims.trans.transitions.ITransition;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class StateTest
{
    // CoNLL-X: a projective sentence and two non-projective ones (2 -> 5 crosses 3 -> 4; in the
    // last, 2 goes back to the buffer with its dependent 1).
    private static final String TRAIN = conll("The DT 3 NMOD", "big JJ 3 NMOD", "dog NN 4 SBJ", "barks VB 0 ROOT",
            "loudly RB 4 ADV", "today NN 4 TMP") + "\n" + conll("A DT 2 NMOD", "hearing NN 3 SBJ", "is VBZ 0 ROOT", "scheduled VBN 3 VC", "on IN 2 NMOD",
                    "the DT 7 NMOD", "issue NN 5 PMOD", "today NN 4 TMP")
            + "\n" + conll("x DT 2 NMOD", "y NN 4 SBJ", "z RB 0 ADV", "w VB 0 ROOT");


    private static SentenceReader<CoNLL06Sentence> reader(String content) throws IOException
    {
        // The temporary file is removed when the JVM exits.
        File f = File.createTempFile("statetest", ".conll");
        f.deleteOnExit();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return new TabbedReader<>(f, CoNLL06Sentence.class);
    }

    private static SymbolTable table(SentenceReader<?> reader)
    {
        SymbolTable symTab = new SymbolTable(false, true, false);
        // The swap transition is added before freezeMappings, because after freezing the table's
        // mappings no longer grow.
        assertEquals(3, symTab.registerSimple(reader, Integer.MAX_VALUE, true));
        symTab.addSwapTransition();
        symTab.freezeMappings();
        return symTab;
    }

    @Test
    public void canonicalSequencesReplayToGoldTreesAnsweringLikeConfiguration() throws IOException
    {
        SentenceReader<CoNLL06Sentence> reader = reader(TRAIN);
        SymbolTable symTab = table(reader);
        IOracle oracle = OracleFactory.getStaticOracle(Options.TransitionSystem.ArcSNewSwap);
        IOracle dyn = OracleFactory.getDynamicOracle(Options.TransitionSystem.ArcSFullDynSwap);
        // One Instance is made per sentence of TRAIN. The loop below walks these Instances in step
        // with a second pass over the reader, so both must keep the same sentence order.
        List<Instance> insts = new InstanceMapping(false, false, false).createTrainInstances(reader, symTab, 5, oracle, true);
        assertEquals(3, insts.size());
        String[] lbls = symTab.deprels.getInverted();
        Iterator<Instance> it = insts.iterator();
        for(ISentence sent : reader)
        {
            Instance inst = it.next();
            dyn.initSentence(inst);
            // Every transition below is applied with the score 0.5, so the final totalScore must
            // be 0.5 times the sequence length. For example, 12 transitions give 6.0.
            State s = State.getInitialState(inst.form.length, true, inst.head);
            Configuration c = new Configuration(inst.head);
            for(int t : inst.transSequence)
            {
                // Comparing before every step, and once more after the loop, checks every
                // intermediate configuration, not only the final one.
                assertSameAnswers(c, s);
                assertEquals(dyn.getActions(c, inst), dyn.getActions(s, inst));
                ITransition tr = symTab.transition2label[t];
                s = tr.apply(s, 0.5);
                // The result of State.apply replaces s, while the Configuration is updated in
                // place by applyTR.
                c.applyTR(tr.getTR());
            }
            assertSameAnswers(c, s);
            assertTrue(s.isTerminal());
            assertEquals(0.5 * inst.transSequence.length, s.totalScore, 1e-9);
            // Index 0 is the root, so the words run from 1 to form.length - 1.
            for(int k = 1; k < inst.form.length; k++)
            {
                assertEquals(sent.getGoldHeads()[k], s.heads[k]);
                // labels holds symbol ids, and getInverted maps them back to label strings.
                assertEquals(sent.getGoldLabels()[k], lbls[s.labels[k]]);
            }
            // The transitions recorded in the final state must spell out the oracle's canonical
            // sequence for the sentence.
            assertEquals(oracle.getCanonicalSequence(sent, true), s.recoverTRSeqStringList());
            assertEquals(c.getTransitionSeqSignature(), s.getTransitionSeqSignature());
        }
    }

    private static void assertSameAnswers(Configuration c, State s)
    {
        assertEquals(c.getULBLStateSig(), s.getULBLStateSig());
        assertEquals(c.getBufferNoPushedBack(), s.getBufferNoPushedBack());
        assertEquals(c.stackSize() > 1, s.hasMinTwoStackElements());
        for(int k = 0; k < c.sentenceSize(); k++)
        {
            assertEquals(c.getRemainingDeps(k), s.getRemainingDeps(k));
            assertEquals(c.hasAllDeps(k), s.hasAllDeps(k));
            assertEquals(c.getTokenState(k), s.getTokenState(k));
        }
        // The child fields of every stack node agree with the heads, also for swapped tokens.
        for(State n = s; n != null; n = n.tail)
        {
            // The slots are s0L, s0R, s0L2, s0R2, the left count and the right count, where -1
            // means there is no such dependent.
            int[] expected = { -1, -1, -1, -1, 0, 0 };
            for(int d = 1; d < s.heads.length; d++)
            {
                if(s.heads[d] != n.s0)
                    continue;
                // Dependents are visited in increasing order. On the left, the first two found
                // fill s0L and then s0L2. On the right, each new d pushes the previous rightmost
                // into s0R2. For example, s0 = 3 with dependents 1, 2, 5 and 7 gives {1, 7, 2, 5,
                // 2, 2}.
                if(d < n.s0)
                {
                    expected[4]++;
                    if(expected[0] < 0)
                        expected[0] = d;
                    else if(expected[2] < 0)
                        expected[2] = d;
                }
                else
                {
                    expected[5]++;
                    expected[3] = expected[1];
                    expected[1] = d;
                }
            }
            assertArrayEquals(expected, new int[] { n.s0L, n.s0R, n.s0L2, n.s0R2, s.getLeftDeps(n.s0), s.getRightDeps(n.s0) });
        }
    }

    @Test
    public void frozenMappingsGiveZeroForUnseenStrings() throws IOException
    {
        StringSymbolMapping m = new StringSymbolMapping();
        // Fresh ids start at 2, and a repeated string gets its first id back. After freeze, an
        // unseen string maps to 0, and getInverted has null at indexes 0 and 1, which no string
        // received.
        assertEquals(2, m.lookup("a"));
        assertEquals(3, m.lookup("b"));
        assertEquals(2, m.lookup("a"));
        m.freeze();
        assertEquals(0, m.lookup("c"));
        assertArrayEquals(new String[] { null, null, "a", "b" }, m.getInverted());

        SymbolTable symTab = table(reader(TRAIN));
        // The first sentence has a gold tree with the unseen form cat. The second has an unseen
        // form and tag, and underscores instead of a head and a label.
        String test = conll("The DT 2 NMOD", "cat NN 0 ROOT") + "\n" + conll("cat XX _ _");
        Iterator<CoNLL06Sentence> it = reader(test).iterator();
        InstanceMapping im = new InstanceMapping(false, false, false);
        Instance gold = im.createTestInstance(it.next(), symTab);
        // Index 1 is the first word, and its known form keeps its training id while the unseen cat
        // gets 0.
        assertEquals(symTab.forms.lookup("The"), gold.form[1]);
        assertEquals(0, gold.form[2]);
        assertArrayEquals(new int[] { 2, 0 }, new int[] { gold.head[1], gold.head[2] });
        assertEquals(symTab.deprels.lookup("ROOT"), gold.lbl[2]);
        Instance noGold = im.createTestInstance(it.next(), symTab);
        assertArrayEquals(new int[] { 0, 0 }, new int[] { noGold.form[1], noGold.tag[1] });
        // Without gold columns, createTestInstance leaves head and lbl null instead of filling
        // them.
        assertNull(noGold.head);
        assertNull(noGold.lbl);
    }
}
