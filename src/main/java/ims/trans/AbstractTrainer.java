package ims.trans;

import gnu.trove.map.hash.TIntIntHashMap;
import ims.data.Instance;
import ims.hotcoref.symbols.SymbolTable;
import ims.io.ReaderWriterFactory;
import ims.io.SentenceReader;
import ims.oracle.Configuration;
import ims.oracle.IOracle;
import ims.perceptron.Long2IntInterface;
import ims.perceptron.ParametersFloat;
import ims.trans.transitions.ITransition;
import ims.trans.transitions.ITransitionFilter;
import ims.trans.util.TRSeqPathAnalysis;
import ims.util.DBO;
import ims.util.IOUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Online training of a perceptron over transition sequences. Subclasses train on one sentence at
 * a time; this class runs the iterations, keeps the averaging clock, writes the gold paths and
 * tests after each iteration if asked.
 */
public abstract class AbstractTrainer
{
    /**
     * Decodes and scores held-out data for the trainers.
     */
    public interface Tester
    {
        void applyDecoder(AbstractDecoder decoder, SentenceReader<?> reader, File output, boolean reversed) throws IOException;

        void evalTest(File goldFile, File predFile);
    }

    protected final Options options;
    protected final SymbolTable symTab;
    protected final IOracle oracle;
    protected final ITransitionFilter transitionFilter;
    public final FeatureExtractor featureExtractor;
    public final Long2IntInterface l2i;
    public final ParametersFloat parameters;
    public final LossFunction lossFunction;
    protected final InstanceMapping instanceMapping;

    /**
     * Scores with the current weights; its beam steps serve the beam trainers.
     */
    protected final Decoder decoder;

    /**
     * Averaging clock: the number of sentences trained on so far.
     */
    protected int c = 0;

    /**
     * Updates in the current iteration.
     */
    protected int updates;

    private int[] idx = new int[0];
    private Map<String, ITransition> byLabel;

    protected AbstractTrainer(Options options, SymbolTable symTab, IOracle oracle, ITransitionFilter transitionFilter, FeatureExtractor featureExtractor,
                              Long2IntInterface l2i, ParametersFloat parameters, LossFunction lossFunction, InstanceMapping instanceMapping)
    {
        this.options = options;
        this.symTab = symTab;
        this.oracle = oracle;
        this.transitionFilter = transitionFilter;
        this.featureExtractor = featureExtractor;
        this.l2i = l2i;
        this.parameters = parameters;
        this.lossFunction = lossFunction;
        this.instanceMapping = instanceMapping;
        this.decoder = new Decoder(makeModel(parameters));
    }

    /**
     * Trains on one sentence. Returns the finished gold state whose path is the gold derivation
     * used, if goldPath is set (it is written to the transition-sequence file); else may return
     * null.
     */
    protected abstract State trainInstance(Instance inst, boolean goldPath);

    /**
     * Runs options.iterations passes over the instances in list order (the shuffle strategy None)
     * and returns the model with the final, averaged if Options.useAveraging, weights.
     */
    public Model train(Tester tester, StaticListInstanceCreator instanceCreator) throws IOException
    {
        List<Instance> insts = instanceCreator.getInstances();
        for(int iter = 0; iter < options.iterations; iter++)
        {
            final long start = System.currentTimeMillis();
            updates = 0;
            BufferedWriter trOut = Options.outTRFilePF == null ? null : IOUtils.getBufferedWriter(TRSeqPathAnalysis.getFileName(Options.outTRFilePF, iter));
            for(int id = 0; id < insts.size(); id++)
            {
                State gold = trainInstance(insts.get(id), trOut != null);
                if(trOut != null)
                    trOut.write(id + ":" + String.join(",", gold.recoverTRSeqStringList()) + "\n");
                c++;
            }
            if(trOut != null)
                trOut.close();
            DBO.println(String.format("Iteration %d: %d sentences, %d updates, %d ms", iter + 1, insts.size(), updates, System.currentTimeMillis() - start));
            oracle.nextIter();
            if(options.testEveryIter)
            {
                SentenceReader<?> reader = ReaderWriterFactory.getReader(options.test, Options.format.sentenceClass, options.reversed);
                tester.applyDecoder(new Decoder(makeModel(parameters.finalCopy(Options.useAveraging, c))), reader, options.out, options.reversed);
                if(options.gold != null)
                    tester.evalTest(options.gold, options.out);
            }
        }
        return makeModel(parameters.finalCopy(Options.useAveraging, c));
    }

    private Model makeModel(ParametersFloat p)
    {
        return new Model(options, oracle, symTab, instanceMapping, featureExtractor, transitionFilter, l2i, p);
    }

    /**
     * Scores of the transitions ids in state s under the current weights, in a buffer that the
     * next call overwrites.
     */
    protected double[] score(State s, Instance inst, int[] ids)
    {
        return decoder.score(s, inst, ids);
    }

    /**
     * Perceptron update towards gold and away from pred: the features of every step after the
     * steps both derivations share count +1 for gold and -1 for pred.
     */
    protected void update(State gold, State pred, Instance inst)
    {
        List<State> g = path(gold), p = path(pred);
        int i = 0;
        while(i < g.size() && i < p.size() && g.get(i).lastAction.getId() == p.get(i).lastAction.getId())
            i++;
        TIntIntHashMap diff = new TIntIntHashMap();
        addFeatures(g, i, inst, 1, diff);
        addFeatures(p, i, inst, -1, diff);
        parameters.update(diff, 1.0, c);
        updates++;
    }

    /**
     * The states after each step, first step first.
     */
    private static List<State> path(State s)
    {
        List<State> r = new ArrayList<>();
        for(; s.previous != null; s = s.previous)
            r.add(0, s);
        return r;
    }

    private void addFeatures(List<State> path, int from, Instance inst, int sign, TIntIntHashMap diff)
    {
        for(int i = from; i < path.size(); i++)
        {
            State s = path.get(i);
            // Every state on a path was scored before, so the sink already has its full size.
            if(idx.length < featureExtractor.getSink().length)
                idx = new int[featureExtractor.getSink().length];
            int n = featureExtractor.collectIndices(s.previous, inst, s.lastAction.getId(), l2i, TrueDropOut.instance, idx);
            for(int k = 0; k < n; k++)
                diff.adjustOrPutValue(idx[k], sign, sign);
        }
    }

    /**
     * The labelled transition for an oracle action in state s: an arc gets the gold label of its
     * dependent (s1 for LA, s0 for RAS) when training is labeled.
     */
    protected ITransition goldLabelled(Configuration.TR tr, State s, Instance inst)
    {
        if(byLabel == null)
        {
            byLabel = new HashMap<>();
            for(ITransition t : symTab.transition2label)
                if(t != null)
                    byLabel.put(t.getFullTransitionLabel(), t);
        }
        String key = tr.name();
        if(options.labeled && (tr == Configuration.TR.LA || tr == Configuration.TR.RAS))
            key += "_" + symTab.deprels.getInverted()[inst.lbl[tr == Configuration.TR.LA ? s.tail.s0 : s.s0]];
        return byLabel.get(key);
    }
}
