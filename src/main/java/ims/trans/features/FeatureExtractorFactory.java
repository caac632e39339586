package ims.trans.features;

import ims.hotcoref.symbols.SymbolTable;
import ims.trans.FeatureExtractor;
import ims.trans.Options;

public class FeatureExtractorFactory {

	/**
	 * Builds the feature set named by options.featureSet over the frozen symbol table.
	 */
	public static FeatureExtractor getExtractor(SymbolTable symTab, Options options) {
		switch (options.featureSet) {
		case Standard:
			return new FS_Standard(symTab, options);
		case XDStandard:
			return new FS_XDStandard(symTab, options);
		default:
			throw new Error("unknown feature set: " + options.featureSet);
		}
	}
}
