package ims.trans;

import ims.data.Instance;
import ims.hotcoref.symbols.SymbolTable;
import ims.oracle.Configuration;
import ims.oracle.IOracle;
import ims.oracle.OracleFactory;
import ims.trans.transitions.ITransitionFilter;

import java.util.List;

/**
 * Decodes a sentence with a trained model, restricted to the transitions a dynamic oracle calls
 * correct, so the result is the derivation of the gold tree (with gold labels) the model likes
 * best. The model oracle uses it to get its training sequences.
 */
public class GoldDynParser
{
    public final Configuration.TR[] myTRs;
    public final boolean labeled;
    public final InstanceMapping instanceMapping;
    public final SymbolTable symTab;
    public final ITransitionFilter transitionFilter;
    public final IOracle oracle;

    private final Decoder decoder;

    /**
     * The policy Best is the only one: the best-scoring correct derivation is returned. The oracle
     * is the model's own dynamic one, else the full dynamic swap oracle for a system with swap and
     * the arc-standard one without.
     */
    public GoldDynParser(Model m, Options.GoldDecodePolicy policy)
    {
        Options.TransitionSystem ts = !m.canDoNonProj ? Options.TransitionSystem.ArcS
                : m.oracleType == Options.Oracle.Dynamic && m.transitionSystem != Options.TransitionSystem.ArcSSwapDynDelay ? m.transitionSystem
                : Options.TransitionSystem.ArcSFullDynSwap;
        this.oracle = OracleFactory.getDynamicOracle(ts);
        this.myTRs = ts.trs;
        this.labeled = m.labeled;
        this.instanceMapping = m.instanceMapping;
        this.symTab = m.symTab;
        this.transitionFilter = m.transitionFilter;
        this.decoder = new Decoder(m);
    }

    /**
     * Beam search over the correct transitions of inst, which must carry its gold heads and
     * labels; returns the best final state.
     */
    public State decode(Instance inst, int beam)
    {
        oracle.initSentence(inst);
        List<Decoder.Item> b = decoder.start(inst);
        while(!Decoder.allTerminal(b))
            b = decoder.step(b, inst, beam, this::correctIds, null);
        return b.get(0).state;
    }

    /**
     * The ids of the correct transitions in s; an arc gets the gold label of its dependent (s1 for
     * LA, s0 for RAS).
     */
    private int[] correctIds(State s, Instance inst)
    {
        List<Configuration.TR> trs = oracle.getActions(s, inst);
        int[] r = new int[trs.size()];
        for(int i = 0; i < r.length; i++)
        {
            Configuration.TR tr = trs.get(i);
            String key = tr.name();
            if(labeled && (tr == Configuration.TR.LA || tr == Configuration.TR.RAS))
                key += "_" + symTab.deprels.getInverted()[inst.lbl[tr == Configuration.TR.LA ? s.tail.s0 : s.s0]];
            r[i] = symTab.transitions.lookup(key);
        }
        return r;
    }
}
