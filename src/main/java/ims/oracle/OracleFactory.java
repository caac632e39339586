package ims.oracle;

import ims.trans.GoldDynParser;
import ims.trans.Model;
import ims.trans.Options;
import ims.util.ZipUtil;

/**
 * Factory class for {@link IOracle} interface
 * classes: chooses classes
 * according to the parameters set in {@link Options}.
 * 
 * <p><b>NOTE</b> that a change in the names <b>here</b>
 * has to be consistent with {@code Options.oracle}
 *
 */
@SuppressWarnings("deprecation")
public class OracleFactory {

	/**
	 * 
	 * @param options the Options set
	 * @return an oracle according to the parameters set in {@link Options}
	 */
	public static IOracle getOracle(Options options) {

		Options.Oracle o = options.oracle;
		IOracle oracle;

		// File and Model oracles are constructed here; Static and Dynamic are delegated, and any
		// other value ends in an Error.
		if (o == Options.Oracle.File)
			oracle = DeterministicFileOracle.create(options);
		
		else if (o == Options.Oracle.Model) {
			
			Model m = null;	
			try {
				// A model that fails to load ends the process with exit status 1 after printing
				// the stack trace, so m is never null past this block.
				m = ZipUtil.loadObjectFromEntry("_model", Options.goldModel, Model.class);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}

			// Reads goldDecodePolicy and goldBeam from static Options fields, not from the passed
			// instance.
			GoldDynParser gdp = new GoldDynParser(m, Options.goldDecodePolicy);
			oracle = new DeterministicModelOracle(gdp, Options.goldBeam);
			
		} else if (o == Options.Oracle.Static || o == Options.Oracle.Dynamic)
			return getVanillaOracle(o, options.transitionSystem);
		
		else
			throw new Error("not implemented: " + o + " " + options.transitionSystem);
		
		return oracle;
	}
	
	public static IOracle getVanillaOracle(Options.Oracle o, Options.TransitionSystem ts) {
		
		// Only Static and Dynamic are accepted; the caller in getOracle routes just these two
		// values here.
		if (o == Options.Oracle.Dynamic)
			return getDynamicOracle(ts);
		else if (o == Options.Oracle.Static)
			return getStaticOracle(ts);
		else
			throw new Error("you are wrong here");
	}
	
	public static AbstractStaticOracle getStaticOracle(Options.TransitionSystem ts) {
		
		switch (ts) {
		// Each oracle is given the transition set of its own transition system.
		case ArcS 		 	: return new DeterministicArcStandardOracle(ts.trs);
		case ArcSLazy	 	: return new DeterministicArcStandardLazyOracle(ts.trs);
		case ArcSOldSwap 	: return new DeterministicArcStandardSwapOldOracle(ts.trs);
		case ArcSNewSwap 	: return new DeterministicArcStandardSwapNewOracle(ts.trs);
		case ArcSOptimalSwap: return new DeterministicArcStandardOptimalSwapOracle(ts.trs);
		
		default : 
			throw new Error("unknown static oracle: " + ts);
		}
	}
	
	public static AbstractDynamicOracle getDynamicOracle(Options.TransitionSystem ts) {
		
		switch (ts) {
		case ArcS		   	: return new DynamicArcStandardOracle(ts.trs);
		case ArcSDynSwap    : return new DynamicArcStandardSwapOracle(ts.trs);
		case ArcSFullDynSwap: return new DynamicArcStandardSwapFullOracle(ts.trs);
		case ArcSLASWDynSwap: return new DynamicArcStandardSwapLASWDynOracle(ts.trs);
		case ArcSConLASWDynSwap: return new DynamicArcStandardSwapConLASWDynOracle(ts.trs);
		// ArcSSwapDynDelay and ArcSDynDelay both map to the same oracle class and differ only in
		// the transition set passed in.
		case ArcSSwapDynDelay: return new DelayDynamicOracle(ts.trs);
		case ArcSDynDelay: return new DelayDynamicOracle(ts.trs);
		default : 
			throw new Error("unknown dynamic oracle: " + ts);
		}
	}
	
	/**
	 * Unlike the other oracles, this one is built from a fixed transition list that includes SB,
	 * regardless of Options.
	 */
	public static IOracle getDynSentOracle() {
		// TRs that can occur when we query the sentence root split model
		return new DynamicSentenceSplittingOracle(new Configuration.TR[] {Configuration.TR.LA, Configuration.TR.RAS,
				Configuration.TR.SW, Configuration.TR.SH, Configuration.TR.SB});
	}
}
