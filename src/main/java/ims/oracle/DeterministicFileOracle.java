package ims.oracle;

import ims.data.Instance;
import ims.hotcoref.symbols.StringSymbolMapping;
import ims.hotcoref.symbols.SymbolTable;
import ims.oracle.Configuration.TR;
import ims.trans.Options;
import ims.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Replays the gold transition sequences of an earlier training run: options.trSeqFile is one of
 * its files (for example prefix.i001.gz), with lines "sentId:TR1,TR2,..." and the 0-based
 * sentence id in reader order.
 */
public class DeterministicFileOracle extends AbstractStaticOracle {

	private final Options.TransitionSystem ts;
	private final boolean labeled;
	private final boolean canDoNonProj;
	/**
	 * Gives the canonical sequences while the instances are built, before the file is loaded.
	 */
	private final IOracle placeholder;

	private SymbolTable symTab;

	private DeterministicFileOracle(Options options, boolean canDoNonProj) {
		super(options.transitionSystem.trs);
		this.ts = options.transitionSystem;
		this.labeled = options.labeled;
		this.canDoNonProj = canDoNonProj;
		this.placeholder = OracleFactory.getStaticOracle(canDoNonProj ? Options.TransitionSystem.ArcSNewSwap : Options.TransitionSystem.ArcS);
	}

	/**
	 * The oracle can do non-projective trees iff the file contains a swap, so projective data keep
	 * a system without swap.
	 */
	public static DeterministicFileOracle create(Options options) {
		boolean swap = false;
		try (BufferedReader in = IOUtils.getBufferedReader(options.trSeqFile)) {
			for (String line; !swap && (line = in.readLine()) != null;)
				swap = Arrays.asList(line.split(":", 2)[1].split(",")).contains(TR.SW.name());
		} catch (IOException e) {
			throw new Error(e);
		}
		return new DeterministicFileOracle(options, swap);
	}

	/**
	 * Sets the transSequence of every instance to its sequence in the file. Every sequence must
	 * derive the gold tree of its instance.
	 */
	public void initSeqsFromFile(File trSeqFile, List<Instance> instances, SymbolTable symTab) throws IOException {
		int[][] s = read(trSeqFile, instances, symTab);
		for (int j = 0; j < instances.size(); j++)
			instances.get(j).transSequence = s[j];
		this.symTab = symTab;
	}

	private int[][] read(File f, List<Instance> instances, SymbolTable symTab) throws IOException {
		int[][] r = new int[instances.size()][];
		try (BufferedReader in = IOUtils.getBufferedReader(f)) {
			for (String line; (line = in.readLine()) != null;) {
				// the limit keeps colons inside labels
				String[] p = line.split(":", 2);
				int j = Integer.parseInt(p[0]);
				// the file may cover more sentences than were read (-count)
				if (j >= r.length)
					continue;
				String[] ops = p[1].split(",");
				int[] heads = instances.get(j).head;
				MinimalConfiguration c = new MinimalConfiguration(heads);
				r[j] = new int[ops.length];
				for (int k = 0; k < ops.length; k++) {
					TR tr = TR.fromString(ops[k]);
					String op = labeled ? ops[k] : tr.name();
					r[j][k] = symTab.transitions.lookup(op);
					if (r[j][k] < StringSymbolMapping.FIRST_ID)
						throw new Error("unknown transition " + op + " for sentence " + j + " in " + f);
					c.applyTR(tr);
				}
				if (!c.isTerminal() || !Arrays.equals(Arrays.copyOfRange(heads, 1, heads.length), Arrays.copyOfRange(c.getHeads(), 1, heads.length)))
					throw new Error("the sequence of sentence " + j + " in " + f + " does not derive its tree (were the sentences read with other options?)");
			}
		}
		for (int j = 0; j < r.length; j++)
			if (r[j] == null)
				throw new Error("no sequence for sentence " + j + " in " + f);
		return r;
	}

	@Override
	public List<String> getCanonicalSequence(int[] heads, String[] labels, boolean labeled) {
		return placeholder.getCanonicalSequence(heads, labels, labeled);
	}

	@Override
	public boolean canDoNonProj() {
		return canDoNonProj;
	}

	/**
	 * Correct is the transition at the configuration's step in the instance's loaded sequence.
	 */
	@Override
	public boolean isCorrectULBLTransition(TR tr, IConfiguration conf, Instance inst) {
		int i = conf.getTotalTransitions();
		return i < inst.transSequence.length && symTab.transition2label[inst.transSequence[i]].getTR() == tr;
	}

	@Override
	public void initSentence(int[] heads) {
		// nothing to cache
	}

	@Override
	public Options.TransitionSystem getTS() {
		return ts;
	}

}
