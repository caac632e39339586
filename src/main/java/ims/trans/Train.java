/*
 * Trains a transition-based dependency parser from a treebank and saves the result as zip entries.
 * main wraps the training reader, chooses an oracle and checks it against the projectivity of the
 * data. It then fills and freezes a symbol table while turning sentences into instances, and
 * trains either one model on all data or one model per cross-validation fold. getTrainer builds
 * the loss, feature hash map, parameters, transition filter and feature extractor, and picks the
 * trainer class from the options. The reader is iterated more than once, by the projectivity scan,
 * symbol registration and instance creation.
 */
package ims.trans;

import ims.data.ISentence;
import ims.data.Instance;
import ims.hotcoref.symbols.SymbolTable;
import ims.io.NonProjDiscardingReader;
import ims.io.ReaderWriterFactory;
import ims.io.ReversingReader;
import ims.io.SentenceReader;
import ims.oracle.AbstractDynamicOracle;
import ims.oracle.DeterministicFileOracle;
import ims.oracle.IOracle;
import ims.oracle.OracleFactory;
import ims.perceptron.Long2IntFactory;
import ims.perceptron.Long2IntInterface;
import ims.perceptron.ParametersFloat;
import ims.trans.features.FeatureExtractorFactory;
import ims.trans.transitions.ITransitionFilter;
import ims.trans.transitions.TransitionFilterFactory;
import ims.util.CVSplit;
import ims.util.DBO;
import ims.util.NonProjInfo;
import ims.util.Util;
import ims.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipOutputStream;

public class Train
{
    public static void main(String [] args) throws IOException
    {
        Options options = new Options(args);
        options.sanityCheckTestEvery();
        options.warnNoModel();

        // Testing after every iteration needs an output file; without -out the run stops with exit
        // status 1 before any data is read.
        if(options.testEveryIter && options.out == null)
        {
            System.err.println("-testEvery but no -out given, stopping.");
            System.exit(1);
        }


        SentenceReader<?> reader = getTrainReader(options);


        IOracle oracle = OracleFactory.getOracle(options);
        // The oracle may be replaced here, so the returned one is used from this point on.
        oracle = sanityCheckProjectivity(options, reader, oracle);

        //build symbol table
        SymbolTable symTab = new SymbolTable(options.useStag, true ,options.useShape);

        //create instances
        InstanceMapping instanceMapping = new InstanceMapping(options.useStag, options.useStack, options.useShape);

        final List<Instance> instances = createInstances(options, reader, oracle, symTab, instanceMapping);

        // The file oracle loads its sequences only after the instances exist, because it is given
        // those instances and the already frozen symbol table.
        if(options.oracle == Options.Oracle.File)
            ((DeterministicFileOracle) oracle).initSeqsFromFile(options.trSeqFile, instances, symTab);


        // In the CV mode, all fold models are built on this one symbol table and instance mapping.
        if(options.cvSharedSymTab)
            trainCVShared(options, oracle, symTab, instanceMapping, instances);
        else
            trainNormal(options, oracle, symTab, instanceMapping, instances);

        options.done();
    }

    private static void trainCVShared(Options options, IOracle oracle, SymbolTable symTab, InstanceMapping instanceMapping, List<Instance> instances) throws IOException
    {
        // Fold models are only saved together as one file, so a model path is required; the run
        // exits with status 1 otherwise.
        if(options.model == null)
        {
            System.err.println("Model set to null for CVShare training, aborting...");
            System.exit(1);
        }

        final int f = options.folds;
        List<List<Instance>> trainingData = new ArrayList<>();

        // After this loop, trainingData.get(i) holds every fold except fold i.
        List<List<Instance>> folds = CVSplit.cvSplit(instances, f);

        for(int i = 0; i < f; i++)
        {
            List<Instance> t = new ArrayList<>();
            for(int j = 0; j < f; j++)
            {
                if(i == j)
                    continue;
                List<Instance> fold = folds.get(j);
                t.addAll(fold);
            }
            trainingData.add(t);
        }

        int[] sOffsets = new int[f]; //stores the exclusive end offset of each fold

        {
            // A running sum of fold sizes: folds of 3, 4 and 3 sentences give offsets [3, 7, 10].
            int t = 0;
            for (int i = 0; i < f; i++)
            {
                t += folds.get(i).size();
                sOffsets[i] = t;
            }
        }

        // Token count of each instance, in the order of the full instance list.
        int[] sLengths = new int[instances.size()];
        for(int i = 0; i < instances.size(); i++)
        {
            sLengths[i] = instances.get(i).form.length;
        }

        List<AbstractTrainer> trainJobs = new ArrayList<>();

        for(int i = 0; i < f; i++)
        {
            // Each fold trainer gets its own loss, hash map and parameters from getTrainer, but
            // shares the oracle and symbol table.
            AbstractTrainer t = getTrainer(options, oracle, symTab, instanceMapping, trainingData.get(i));
            trainJobs.add(t);
        }

        // The info text is taken from the first fold's trainer, then extended with the fold count
        // and offsets.
        List<String> modelInfo = getModelInfo(options, oracle, trainJobs.get(0));
        modelInfo.add("");
        modelInfo.add("CV Stuff:");
        modelInfo.add("Folds:            "+f);
        modelInfo.add("SentenceOffsets:  "+Arrays.toString(sOffsets));
        printModelInfo(modelInfo);

        List<Model> models = new ArrayList<>();

        // Each fold is handed its own training subset, the other folds, like the trainer built from
        // it; so no fold model sees its own sentences.
        for(int i = 0; i < f; i++)
        {
            Model m = trainJobs.get(i).train(new Test(), new StaticListInstanceCreator(trainingData.get(i)));
            models.add(m);
        }

        // The fold models, sentence lengths and offsets are stored together under "cvShareModel",
        // not under the "_model" entry that Test loads.
        CVPrintTRSeq.CVStruct cvS = new CVPrintTRSeq.CVStruct(f, sLengths, sOffsets, models);
        DBO.println("Done training, saving model");
        ZipOutputStream zos = ZipUtil.openZOS(options.model);
        ZipUtil.writeObjectAsZipEntry(zos,"cvShareModel", cvS);
        ZipUtil.writeStringTXT(zos, "info.txt", modelInfo);
        zos.close();
        DBO.println("Done.");
    }

    private static void trainNormal(Options options, IOracle oracle, SymbolTable symTab, InstanceMapping instanceMapping, List<Instance> instances) throws IOException
    {
        // Sums the instances' sequence lengths and divides by their count; an empty list gives
        // NaN.
        final double avgTransSeqLen = getAvgTransSeqLen(instances);

        DBO.printlnNoPrefix("Average transition sequence length (canonical):   "+String.format("%8.2f", avgTransSeqLen));

        final AbstractTrainer trainer = getTrainer(options, oracle, symTab, instanceMapping, instances);

        List<String> modelInfo = getModelInfo(options, oracle, trainer);

        printModelInfo(modelInfo);

        StaticListInstanceCreator instanceCreator = new StaticListInstanceCreator(instances);

        Model m = trainer.train(new Test(), instanceCreator);
        // The feature hash map is frozen after training ends and before the model is written.
        m.l2i.freeze();

        if(options.model != null)
        {
            DBO.println("Done training, saving model");
            saveModel(m, options.model, modelInfo);
            DBO.println("Done.");
        }
        else
        {
            DBO.println("Done training, SKIPPING saving model");
        }
    }

    /**
     * Writes the model under "_model", the entry Test.main loads; info.txt is added only when the
     * info list is not null.
     */
    public static void saveModel(Model m, File mdl, List<String> modelInfo) throws IOException
    {
        ZipOutputStream zos = ZipUtil.openZOS(mdl);
        ZipUtil.writeObjectAsZipEntry(zos,"_model", m);
        if(modelInfo != null)
            ZipUtil.writeStringTXT(zos, "info.txt", modelInfo);
        zos.close();
    }

    public static void printModelInfo(List<String> modelInfo)
    {
        DBO.printlnNoPrefix("Model Info:");
        for(String info : modelInfo)
            DBO.printlnNoPrefix(info);


        DBO.println();
        DBO.println("Now begin training");
    }

    /**
     * Builds the lines printed at start-up and stored as info.txt. Host comes from the HOSTNAME
     * environment variable and shows null when it is unset. x0 to x9 are printed as they stand.
     */
    public static List<String> getModelInfo(Options options, IOracle oracle, AbstractTrainer trainer)
    {
        List<String> r = new ArrayList<String>();
        r.add("Oracle:       "+options.oracle);
        r.add("System:       "+oracle.getClass().getCanonicalName());
        r.add("StatSys:      "+ Options.statSystem);
        r.add("DynSys:       "+ Options.dynSystem);
        r.add("Merge States: "+ options.mergeEquivalentStates);
        r.add("Beam:         "+options.beam);
        r.add("Reg:          "+trainer.parameters.reg.toString());
        r.add("Iterations:   "+options.iterations);
        r.add("HSize:        "+trainer.l2i.size());
        r.add("LossFunction: "+trainer.lossFunction.getClass().getCanonicalName());
        r.add("SBLoss:       "+ Options.sbLossWeight);
        r.add("FS:           "+trainer.featureExtractor.getClass().getCanonicalName());
        r.add("UseStag:      "+options.useStag);
        r.add("UseStack:     "+options.useStack);
        r.add("GreedyTrain:  "+options.trainGreedy);
        r.add("Reversed:     "+options.reversed);
        r.add("Shuffle:      "+ Options.shuffleStrategy);
        r.add("Averaging:    "+ Options.useAveraging);
        r.add("Upd:          "+ options.ut);
        r.add("Vp:           "+ Options.violationPolicy);
        r.add("L2i:          "+options.l2iImpl);
        r.add("dynSB:        "+options.dynSentBoundaryOracle);
        r.add("BlockingSB:   "+options.blockingSentenceBoundary);
        r.add("ShapeF:       "+options.useShape);
        r.add("");
        r.add("Train:        "+(options.train == null ? "null" : options.train.getAbsolutePath()));
        r.add("Test:         "+(options.test == null ? "null" : options.test.getAbsolutePath()));
        r.add("Gold:         "+(options.gold == null ? "null" : options.gold.getAbsolutePath()));
        r.add("Out:          "+(options.out == null ? "null" : options.out.getAbsolutePath()));
        r.add("Format:       "+Options.format);
        r.add("");
        r.add("Host:         "+System.getenv("HOSTNAME"));
        r.add("PID:          "+Util.getCurrentProcessPID());
        r.add("");
        r.add("x0:           "+Options.x0);
        r.add("x1:           "+Options.x1);
        r.add("x2:           "+Options.x2);
        r.add("x3:           "+Options.x3);
        r.add("x4:           "+Options.x4);
        r.add("x5:           "+Options.x5);
        r.add("x6:           "+Options.x6);
        r.add("x7:           "+Options.x7);
        r.add("x8:           "+Options.x8);
        r.add("x9:           "+Options.x9);
        return r;
    }

    protected static AbstractTrainer getTrainer(Options options, final IOracle oracle, final SymbolTable symTab, InstanceMapping instanceMapping, List<Instance> instances)
    {
        LossFunction lossFunction = LossFunction.getLossFunction(Options.lossFunctionType);
        Long2IntInterface l2i = Long2IntFactory.getLong2Int(options);
        ParametersFloat parameters = ParametersFloat.createParameters(options);


        ITransitionFilter transitionFilter = TransitionFilterFactory.getTransitionFilter(symTab, instances, options, oracle);
        FeatureExtractor featureExtractor = FeatureExtractorFactory.getExtractor(symTab, options);

        // When initBias is set, the extractor seeds the weights before any trainer is created.
        if(options.initBias)
            featureExtractor.initWeights(symTab, parameters, l2i);

        final AbstractTrainer trainer;
        // The order of the checks sets priority: sampling wins over greedy, greedy wins over the
        // oracle type, and any oracle other than Dynamic or File gets the plain static trainer.
        if(options.sample)
        {
            trainer = new SamplingTrainer(options, symTab, oracle, transitionFilter, instances, featureExtractor, l2i, parameters, lossFunction, instanceMapping);
        }
        else if(options.trainGreedy)
        {
            trainer = new GreedyTrainer(options, symTab, oracle, transitionFilter, featureExtractor, l2i, parameters, lossFunction, instanceMapping);
            // Greedy training sets options.beam to 1 after the trainer is built, so the model info
            // gathered afterwards reports beam 1.
            options.beam = 1;
        }
        else if(options.oracle == Options.Oracle.Dynamic)
        {
            // The Dynamic setting needs an AbstractDynamicOracle; any other oracle makes this cast
            // throw ClassCastException.
            trainer = new DynamicOracleTrainer(options, symTab, (AbstractDynamicOracle) oracle, transitionFilter, featureExtractor, l2i, parameters, lossFunction, instanceMapping, Options.goldBeam);
        }
        else if(options.oracle == Options.Oracle.File)
        {
            trainer = new FileStaticOracleTrainer(options, symTab, oracle, transitionFilter, instances, featureExtractor, l2i, parameters, lossFunction, instanceMapping, Options.goldBeam);
        }
        else
        {
            trainer = new StaticOracleTrainer(options, symTab, oracle, transitionFilter, featureExtractor, l2i, parameters, lossFunction, instanceMapping, Options.goldBeam);
        }
        return trainer;
    }

    static List<Instance> createInstances(Options options, SentenceReader<?> reader, final IOracle oracle, SymbolTable symTab, InstanceMapping instanceMapping)
    {
        // Registers the sentences' symbols and returns the instance count used to size instance
        // creation; options.count is passed through as given.
        final int instCount = symTab.registerSimple(reader, options.count, options.labeled);

        // The swap transition is added only for oracles that handle non-projective trees, and
        // before freezing so that it gets an id.
        if(oracle.canDoNonProj())
            symTab.addSwapTransition(); //adds the swap transition to the symbol table

        // Freezing fixes every symbol id before instances are encoded with them.
        symTab.freezeMappings();

        return instanceMapping.createTrainInstances(reader, symTab, instCount, oracle, options.labeled);
    }

    public static IOracle sanityCheckProjectivity(Options options, SentenceReader<?> reader, IOracle oracle)
    {
        final int firstNPSent = findNPSent(reader);
        if(oracle.canDoNonProj())
        {
            // A non-projective-capable oracle on fully projective data is replaced by the
            // arc-standard oracle of the same oracle kind.
            if(firstNPSent == -1)//no non-proj sentences
            {
                System.err.println("\n\nTraining data contains NO non-proj sentences -- reverting to ArcStandard\n\n");
                oracle = OracleFactory.getVanillaOracle(options.oracle, Options.TransitionSystem.ArcS);
            }
        }
        else
        {
            // A projective-only oracle on data with a non-projective sentence ends the run.
            if(firstNPSent >= 0)
            {
                failCantDoNonProj(firstNPSent, oracle);
            }
        }

        return oracle;
    }

    static SentenceReader<?> getTrainReader(Options options)
    {
        SentenceReader<?> reader = ReaderWriterFactory.getReader(options.train, Options.format);

        // Non-projective sentences are discarded first, and reversal wraps the already filtered
        // reader.
        if(options.discardNonProj)
            reader = NonProjDiscardingReader.createReader(reader);

        if(options.reversed)
            reader = ReversingReader.createReader(reader);

        return reader;
    }

    public static double getAvgTransSeqLen(List<Instance> instances)
    {
        double sum = 0.0;
        for(Instance inst : instances)
            sum += inst.transSequence.length;
        return sum / instances.size();
    }

    public static void failCantDoNonProj(int firstNPSent, IOracle oracle)
    {
        // Exits with status 1 after naming the oracle class and the offending sentence index.
        System.out.println("The oracle "+oracle.getClass().getCanonicalName()+" cannot handle non-projective trees. Checking that your training data is projective.");
        System.out.println("But sent " + firstNPSent+" is non-projective. Aborting.");
        System.exit(1);
    }

    public static int findNPSent(SentenceReader<?> reader)
    {
        // Returns the 0-based index of the first sentence whose gold heads are not projective,
        // stopping at that sentence, or -1 if none is found.
        int i = 0;
        for(ISentence s : reader)
        {
            boolean nonProj = !NonProjInfo.isProjectiveSentence(s.getGoldHeads());
            if(nonProj)
                return i;
            i++;
        }
        return -1;
    }
}
