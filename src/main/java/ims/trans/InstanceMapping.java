/*
 * Turns each sentence into an Instance of integer ids from the symbol table. Train instances get
 * their train heads and labels plus the oracle's canonical transition sequence, which is checked
 * against the table; test instances get gold heads and labels only when they are complete. Both
 * paths go through map, which does the per-token lookups and fills the supertag and stacking
 * columns that the construction flags ask for.
 */
package ims.trans;

import ims.data.ISentence;
import ims.data.Instance;
import ims.data.StagStackSentence;
import ims.hotcoref.symbols.StringSymbolMapping;
import ims.hotcoref.symbols.SymbolTable;
import ims.io.SentenceReader;
import ims.oracle.IOracle;
import ims.util.StringShape;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns sentences into Instances through the frozen symbol table, so strings unseen in training
 * become 0.
 */
public class InstanceMapping implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Set once at construction and saved with the model, so decoding maps the optional columns the
     * same way training did.
     */
    private final boolean useStag;
    private final boolean useStack;
    private final boolean useShape;

    public InstanceMapping(boolean useStag, boolean useStack, boolean useShape)
    {
        this.useStag = useStag;
        this.useStack = useStack;
        this.useShape = useShape;
    }

    /**
     * Maps the first count sentences with their train trees; the transition sequence of each is
     * the oracle's canonical one.
     */
    public List<Instance> createTrainInstances(SentenceReader<?> reader, SymbolTable symTab, int count, IOracle oracle, boolean labeled)
    {
        List<Instance> r = new ArrayList<>();
        for(ISentence s : reader)
        {
            // The check comes before mapping, so a count of zero or less gives an empty list.
            if(r.size() >= count)
                break;
            Instance inst = map(s, symTab, s.getTrainHeads(), s.getTrainLabels());
            inst.transSequence = oracle.establishTransitionMappingAndGetCanonicalSequence(s, symTab.transitions, labeled);
            // An id below FIRST_ID means the sequence needs a transition the table lacks; r.size()
            // is then the zero-based index of that sentence, since it has not been added yet.
            for(int t : inst.transSequence)
                if(t < StringSymbolMapping.FIRST_ID)
                    throw new Error("Sentence " + r.size() + " needs a transition that is not in the symbol table");
            r.add(inst);
        }
        return r;
    }

    /**
     * Maps a sentence to parse. head and lbl come from the gold columns when every word has a
     * gold head, and are null otherwise.
     */
    public Instance createTestInstance(ISentence s, SymbolTable symTab)
    {
        int[] heads = s.getGoldHeads();
        // Position 0 is not checked; any negative head from position 1 on drops both heads and
        // labels.
        for(int i = 1; i < heads.length; i++)
            if(heads[i] < 0)
                return map(s, symTab, null, null);
        return map(s, symTab, heads, s.getGoldLabels());
    }

    private Instance map(ISentence s, SymbolTable symTab, int[] heads, String[] lbls)
    {
        String[] forms = s.getForms();
        String[] pos = s.getPOS();
        String[][] feats = s.getFeats();
        // The length comes from the forms, so pos and feats must have at least n entries.
        final int n = forms.length;
        Instance inst = new Instance(heads);
        inst.form = new int[n];
        inst.tag = new int[n];
        inst.feat = new int[n][];
        inst.shape = new int[n];
        inst.firstCharShape = new int[n];
        inst.lastCharShape = new int[n];
        for(int i = 0; i < n; i++)
        {
            inst.form[i] = symTab.forms.lookup(forms[i]);
            inst.tag[i] = symTab.tags.lookup(pos[i]);
            inst.feat[i] = new int[feats[i].length];
            for(int j = 0; j < feats[i].length; j++)
                inst.feat[i][j] = symTab.features.lookup(feats[i][j]);
            // FS_XDStandard reads the shapes even without -useShape; 1 is the missing filler.
            inst.shape[i] = useShape ? symTab.shapes.lookup(StringShape.reduceToShape(forms[i])) : 1;
            // Both char shapes index into the form, so an empty form throws
            // StringIndexOutOfBoundsException here.
            inst.firstCharShape[i] = StringShape.getCharShapeInt(forms[i].charAt(0));
            inst.lastCharShape[i] = StringShape.getCharShapeInt(forms[i].charAt(forms[i].length() - 1));
        }
        // Without labels, lbl is not set here, so it keeps whatever the Instance constructor gave
        // it.
        if(lbls != null)
            inst.lbl = lookup(symTab.deprels, lbls);
        if(useStag || useStack)
        {
            // One check serves both flags, so either of them alone already needs a
            // StagStackSentence.
            if(!(s instanceof StagStackSentence))
                throw new Error("-useStag and -useStack need input with supertag and stacking columns");
            StagStackSentence ss = (StagStackSentence) s;
            if(useStag)
            {
                inst.stag = lookup(symTab.stags, ss.getStags());
                inst.stagLbl = lookup(symTab.deprels, ss.getStagLabels());
                inst.stagHeadDir = ss.getStagHeadDirs();
                inst.stagDeps = ss.getStagDeps();
            }
            if(useStack)
            {
                inst.stackLbl = lookup(symTab.deprels, ss.getStackLabels());
                inst.stackHead = ss.getStackHeads();
                inst.stackHasLeftDep = ss.getStackHasLeftDep();
                inst.stackHasRightDep = ss.getStackHasRightDep();
            }
        }
        return inst;
    }

    private static int[] lookup(StringSymbolMapping m, String[] a)
    {
        // The result keeps the input's length and order, one id per string.
        int[] r = new int[a.length];
        for(int i = 0; i < a.length; i++)
            r[i] = m.lookup(a[i]);
        return r;
    }
}
