package ims.oracle;

import ims.data.Instance;
import ims.oracle.Configuration.TR;

import java.util.Collections;
import java.util.List;

/**
 * base class for all deterministic transition systems in which there is only
 * one correct action.
 * 
 */
public abstract class AbstractStaticOracle extends IOracle {

	protected final TR[] myTRs;

	protected AbstractStaticOracle(TR[] myTRs) {
		this.myTRs = myTRs;
	}

	@Override
	public boolean isDynamic() {
		return false;
	}

	/**
	 * get the action for the given config in a deterministic system
	 */
	@Override
	public List<TR> getActions(IConfiguration c, Instance inst) {
		// get the only action that is correct
		for (TR tr : this.myTRs)
			if (isCorrectULBLTransition(tr, c, inst))
				return Collections.singletonList(tr);

		// no correct action -> dead-end state
		return null;
	}
}
