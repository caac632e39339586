package ims.oracle;

import ims.data.Instance;
import ims.oracle.Configuration.TR;

import java.util.ArrayList;
import java.util.List;

/**
 * base class for dynamic transition systems in which several actions may be
 * correct.
 */
public abstract class AbstractDynamicOracle extends IOracle {

	protected final TR[] myTRs;

	protected AbstractDynamicOracle(TR[] myTRs) {
		this.myTRs = myTRs;
	}

	/**
	 * get all possible actions for the given config for a dynamic system
	 */
	@Override
	public List<TR> getActions(IConfiguration c, Instance inst) {

		// An empty list means no transition is correct, that is a dead end.
		List<TR> r = new ArrayList<>();

		// add all permissible and correct TRs
		for (TR tr : this.myTRs)
			if (isCorrectULBLTransition(tr, c, inst))
				r.add(tr);

		return r;
	}

	@Override
	public boolean isDynamic() {
		return true;
	}
}
