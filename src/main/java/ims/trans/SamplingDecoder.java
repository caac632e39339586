package ims.trans;

import ims.data.ISentence;
import ims.data.Instance;
import ims.trans.transitions.ITransition;
import ims.util.ProbSampler;

import java.util.Arrays;

/**
 * Parses by sampling: at each step one allowed transition is drawn with probability proportional
 * to exp(score). The sampler has a fixed seed, so runs repeat.
 */
public class SamplingDecoder extends AbstractDecoder
{
    private final ProbSampler sampler = new ProbSampler(1);

    public SamplingDecoder(Model m)
    {
        super(m);
    }

    @Override
    public State parse(ISentence s)
    {
        Instance inst = toInstance(s);
        State st = initialState(inst);
        while(!st.isTerminal())
        {
            int[] ids = m.transitionFilter.getAllowedTransitions(st, inst);
            double[] sc = score(st, inst, ids);
            int j = sampler.sampleEntry(Arrays.copyOf(sc, ids.length));
            ITransition t = m.symTab.transition2label[ids[j]];
            st = t.apply(st, sc[j]);
        }
        return st;
    }
}
