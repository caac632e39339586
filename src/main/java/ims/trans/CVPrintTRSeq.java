package ims.trans;

import java.io.Serializable;
import java.util.List;

/**
 * Holder of the cross-validation bundle that Train saves as "cvShareModel".
 */
public class CVPrintTRSeq
{
    /**
     * One model per fold; fold i covers the sentences from sOffsets[i-1] (or 0) up to sOffsets[i],
     * and models.get(i) was trained on the other folds only.
     */
    public static class CVStruct implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final int folds;
        public final int[] sLengths;
        public final int[] sOffsets;
        public final List<Model> models;

        public CVStruct(int folds, int[] sLengths, int[] sOffsets, List<Model> models)
        {
            this.folds = folds;
            this.sLengths = sLengths;
            this.sOffsets = sOffsets;
            this.models = models;
        }
    }
}
