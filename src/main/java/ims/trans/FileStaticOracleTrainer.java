package ims.trans;

import ims.data.Instance;
import ims.hotcoref.symbols.SymbolTable;
import ims.oracle.IOracle;
import ims.perceptron.Long2IntInterface;
import ims.perceptron.ParametersFloat;
import ims.trans.transitions.ITransitionFilter;

import java.util.List;

/**
 * The static trainer on the sequences a file oracle loaded: the oracle puts the sequences of the
 * one file that -trSeqFile names into the instances' transSequence, for every iteration.
 */
public class FileStaticOracleTrainer extends StaticOracleTrainer
{
    public FileStaticOracleTrainer(Options options, SymbolTable symTab, IOracle oracle, ITransitionFilter transitionFilter, List<Instance> instances,
                                   FeatureExtractor featureExtractor, Long2IntInterface l2i, ParametersFloat parameters, LossFunction lossFunction,
                                   InstanceMapping instanceMapping, int goldBeam)
    {
        super(options, symTab, oracle, transitionFilter, featureExtractor, l2i, parameters, lossFunction, instanceMapping, goldBeam);
    }
}
