package ims.trans;

import ims.data.CoNLL06Sentence;
import ims.data.CoNLL09Sentence;
import ims.data.ISentence;
import ims.data.StagStackSentence;
import ims.oracle.Configuration.TR;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Command-line options of every program. Each public field is an option, set by "-" + its name
 * followed by a value (only -testEvery differs: it sets testEveryIter). A boolean flag alone means
 * true; it may be followed by true or false. Static fields are read where no instance is at hand,
 * so their defaults live in their declarations.
 */
public class Options
{
    public enum Oracle { Static, Dynamic, File, Model }

    /**
     * Transition systems with their transitions. Systems with swap all list the same transitions in
     * the same order, and so do those without (the delay oracle compares them); arcs come before
     * swap before shift. The lists are written out here and read nothing of Options, since oracles
     * touch these constants before Options is initialised.
     */
    public enum TransitionSystem
    {
        ArcS(TR.LA, TR.RAS, TR.SH),
        ArcSLazy(TR.LA, TR.RAS, TR.SH),
        ArcSOldSwap(TR.LA, TR.RAS, TR.SW, TR.SH),
        ArcSNewSwap(TR.LA, TR.RAS, TR.SW, TR.SH),
        ArcSOptimalSwap(TR.LA, TR.RAS, TR.SW, TR.SH),
        ArcSDynSwap(TR.LA, TR.RAS, TR.SW, TR.SH),
        ArcSFullDynSwap(TR.LA, TR.RAS, TR.SW, TR.SH),
        ArcSLASWDynSwap(TR.LA, TR.RAS, TR.SW, TR.SH),
        ArcSConLASWDynSwap(TR.LA, TR.RAS, TR.SW, TR.SH),
        ArcSSwapDynDelay(TR.LA, TR.RAS, TR.SW, TR.SH),
        ArcSDynDelay(TR.LA, TR.RAS, TR.SH);

        public final TR[] trs;

        TransitionSystem(TR... trs)
        {
            this.trs = trs;
        }
    }

    public enum Format
    {
        CoNLL06(CoNLL06Sentence.class), CoNLL09(CoNLL09Sentence.class), StagStack(StagStackSentence.class);

        public final Class<? extends ISentence> sentenceClass;

        Format(Class<? extends ISentence> c)
        {
            this.sentenceClass = c;
        }
    }

    public enum FeatureSet { Standard, XDStandard }
    public enum L2iImpl { Hash }
    public enum UpdateType { Standard }
    public enum ViolationPolicy { Early }
    public enum ShuffleStrategy { None }
    public enum LossFunctionType { Hamming }
    public enum GoldDecodePolicy { Best }

    public File train;
    public File test;
    public File gold;
    public File out;
    public File model;
    /** A file oracle's sequences; also the prefix of per-iteration sequence files. */
    public File trSeqFile;
    public String dotPrefix;
    public Oracle oracle = Oracle.Static;
    public TransitionSystem transitionSystem = TransitionSystem.ArcSNewSwap;
    public int beam = 20;
    public int iterations = 10;
    /** Maximal number of sentences read. */
    public int count = Integer.MAX_VALUE;
    public int folds = 10;
    /** Beam used when testing, if above zero. */
    public int overRideBeam = 0;
    public int keepNonProjArcCount = 0;
    public int left = 0;
    public int right = 0;
    public int maxLength = Integer.MAX_VALUE;
    public boolean labeled = true;
    public boolean useStag;
    public boolean useStack;
    public boolean useShape;
    public boolean b0context;
    public boolean reversed;
    public boolean discardNonProj;
    public boolean cvSharedSymTab;
    public boolean initBias;
    public boolean sample;
    public boolean trainGreedy;
    public boolean sampleDecode;
    public boolean outputNBest;
    /** Set by -testEvery: test after every iteration. */
    public boolean testEveryIter;
    public boolean mergeEquivalentStates;
    public boolean dynSentBoundaryOracle;
    public boolean blockingSentenceBoundary;
    public L2iImpl l2iImpl = L2iImpl.Hash;
    public UpdateType ut = UpdateType.Standard;
    /** Size of the feature hash, i.e. of the weight vector. */
    public int hashSize = 1 << 22;
    public FeatureSet featureSet = FeatureSet.Standard;

    public static Format format = Format.CoNLL09;
    public static TransitionSystem statSystem = TransitionSystem.ArcSNewSwap;
    /** Must not be a delay system, since the delay oracle builds its dynamic oracle from it. */
    public static TransitionSystem dynSystem = TransitionSystem.ArcSFullDynSwap;
    /** Iterations trained with the static oracle before the delay oracle turns dynamic. */
    public static int dynDelayIter = 1;
    public static File goldModel;
    public static GoldDecodePolicy goldDecodePolicy = GoldDecodePolicy.Best;
    public static int goldBeam = 1;
    public static LossFunctionType lossFunctionType = LossFunctionType.Hamming;
    public static double sbLossWeight = 1.0;
    public static ShuffleStrategy shuffleStrategy = ShuffleStrategy.None;
    public static boolean useAveraging = true;
    public static ViolationPolicy violationPolicy = ViolationPolicy.Early;
    /** Prefix of the per-iteration transition-sequence files. */
    public static String outTRFilePF;
    public static boolean octave;
    public static boolean DEBUG;
    public static boolean x0, x1, x2, x3, x4, x5, x6, x7, x8, x9;

    private final long startTime = System.currentTimeMillis();

    public Options(String[] args)
    {
        // Built before parsing, so it shows the defaults.
        String usage = usage();
        try
        {
            for(int i = 0; i < args.length; i++)
            {
                String a = args[i];
                Field f = null;
                if(a.startsWith("-"))
                {
                    try
                    {
                        f = Options.class.getField(a.equals("-testEvery") ? "testEveryIter" : a.substring(1));
                    }
                    catch(NoSuchFieldException e)
                    {
                    }
                }
                if(f == null)
                    fail("Unknown option: " + a, usage);
                Class<?> t = f.getType();
                if(t == boolean.class)
                {
                    boolean v = true;
                    if(i + 1 < args.length && (args[i + 1].equalsIgnoreCase("true") || args[i + 1].equalsIgnoreCase("false")))
                        v = Boolean.parseBoolean(args[++i]);
                    f.setBoolean(this, v);
                    continue;
                }
                if(i + 1 == args.length)
                    fail("Missing value for " + a, usage);
                String v = args[++i];
                Object val = null;
                if(t == File.class)
                    val = new File(v);
                else if(t == String.class)
                    val = v;
                else if(t.isEnum())
                {
                    for(Object c : t.getEnumConstants())
                        if(((Enum<?>) c).name().equals(v))
                            val = c;
                }
                else
                {
                    try
                    {
                        val = t == int.class ? (Object) Integer.parseInt(v) : (Object) Double.parseDouble(v);
                    }
                    catch(NumberFormatException e)
                    {
                    }
                }
                if(val == null)
                    fail("Bad value for " + a + ": " + v + (t.isEnum() ? ", expected one of " + Arrays.toString(t.getEnumConstants()) : ""), usage);
                f.set(this, val);
            }
        }
        catch(IllegalAccessException e)
        {
            throw new Error(e);
        }
    }

    private static void fail(String msg, String usage)
    {
        System.err.println(msg);
        System.err.print(usage);
        System.exit(1);
    }

    private String usage()
    {
        StringBuilder sb = new StringBuilder("Options (flag, type, default):\n");
        try
        {
            for(Field f : Options.class.getFields())
            {
                Class<?> t = f.getType();
                sb.append("  -").append(f.getName().equals("testEveryIter") ? "testEvery" : f.getName()).append(' ')
                  .append(t.isEnum() ? Arrays.toString(t.getEnumConstants()) : t.getSimpleName())
                  .append(' ').append(f.get(this)).append('\n');
            }
        }
        catch(IllegalAccessException e)
        {
            throw new Error(e);
        }
        return sb.toString();
    }

    /**
     * Stops when testing after every iteration has no test file to parse.
     */
    public void sanityCheckTestEvery()
    {
        if(testEveryIter && test == null)
        {
            System.err.println("-testEvery but no -test given, stopping.");
            System.exit(1);
        }
    }

    public void warnNoModel()
    {
        if(model == null)
            System.err.println("WARNING: no -model given, the model will not be saved.");
    }

    /**
     * Prints the time since these options were parsed.
     */
    public void done()
    {
        System.err.println("Done. Total time: " + (System.currentTimeMillis() - startTime) / 1000.0 + " s");
    }
}
