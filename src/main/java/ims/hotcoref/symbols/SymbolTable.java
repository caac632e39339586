package ims.hotcoref.symbols;

import ims.data.ISentence;
import ims.data.StagStackSentence;
import ims.io.SentenceReader;
import ims.oracle.Configuration.TR;
import ims.trans.transitions.ITransition;
import ims.trans.transitions.LeftArc;
import ims.trans.transitions.RightArcS;
import ims.trans.transitions.Shift;
import ims.trans.transitions.Swap;
import ims.util.StringShape;

import java.io.Serializable;

/**
 * The string mappings of the training data and the transitions. Transitions are registered as
 * "SH", "SW", "LA_label" and "RAS_label" ("LA" and "RAS" when unlabeled); once the mappings
 * are frozen, transition2label holds the transition of every id (null at 0 and 1).
 */
public class SymbolTable implements Serializable {
	private static final long serialVersionUID = 1L;

	public final StringSymbolMapping forms = new StringSymbolMapping();
	public final StringSymbolMapping tags = new StringSymbolMapping();
	/** Single morphological features (the FEATS column split on '|'). */
	public final StringSymbolMapping features = new StringSymbolMapping();
	/** Dependency labels, also the labels of supertags and of the stacked parse. */
	public final StringSymbolMapping deprels = new StringSymbolMapping();
	public final StringSymbolMapping shapes = new StringSymbolMapping();
	public final StringSymbolMapping stags = new StringSymbolMapping();
	public final StringSymbolMapping transitions = new StringSymbolMapping();

	public ITransition[] transition2label;

	private final boolean useStag;
	private final boolean useStack;
	private final boolean useShape;

	public SymbolTable(boolean useStag, boolean useStack, boolean useShape) {
		this.useStag = useStag;
		this.useStack = useStack;
		this.useShape = useShape;
	}

	/**
	 * Registers the strings of the first count sentences, root included, and the shift and arc
	 * transitions of their labels. Returns the number of sentences read.
	 */
	public int registerSimple(SentenceReader<?> reader, int count, boolean labeled) {
		transitions.lookup(TR.SH.name());
		int c = 0;
		for (ISentence s : reader) {
			if (c >= count)
				break;
			c++;
			String[] f = s.getForms();
			String[] pos = s.getPOS();
			String[][] feats = s.getFeats();
			String[] lbls = s.getTrainLabels();
			for (int i = 0; i < f.length; i++) {
				forms.lookup(f[i]);
				tags.lookup(pos[i]);
				for (String m : feats[i])
					features.lookup(m);
				deprels.lookup(lbls[i]);
				if (useShape)
					shapes.lookup(StringShape.reduceToShape(f[i]));
				if (i > 0) {
					transitions.lookup(labeled ? TR.LA + "_" + lbls[i] : TR.LA.name());
					transitions.lookup(labeled ? TR.RAS + "_" + lbls[i] : TR.RAS.name());
				}
			}
			// Only StagStack input has these columns; other input is accepted without them.
			if (s instanceof StagStackSentence) {
				StagStackSentence ss = (StagStackSentence) s;
				for (int i = 0; i < f.length; i++) {
					if (useStag) {
						stags.lookup(ss.getStags()[i]);
						deprels.lookup(ss.getStagLabels()[i]);
					}
					if (useStack)
						deprels.lookup(ss.getStackLabels()[i]);
				}
			}
		}
		return c;
	}

	public void addSwapTransition() {
		transitions.lookup(TR.SW.name());
	}

	/**
	 * Freezes every mapping and builds transition2label; no string gets a new id afterwards.
	 */
	public void freezeMappings() {
		for (StringSymbolMapping m : new StringSymbolMapping[] { forms, tags, features, deprels, shapes, stags, transitions })
			m.freeze();
		String[] trs = transitions.getInverted();
		transition2label = new ITransition[trs.length];
		for (int i = StringSymbolMapping.FIRST_ID; i < trs.length; i++) {
			int u = trs[i].indexOf('_');
			String lblStr = u < 0 ? null : trs[i].substring(u + 1);
			int lbl = lblStr == null ? 0 : deprels.lookup(lblStr);
			switch (TR.fromString(trs[i])) {
			case SH: transition2label[i] = new Shift(i); break;
			case SW: transition2label[i] = new Swap(i); break;
			case LA: transition2label[i] = new LeftArc(i, lbl, lblStr); break;
			case RAS: transition2label[i] = new RightArcS(i, lbl, lblStr); break;
			}
		}
	}
}
