/*
 * Contract for filters that return the dependency label ids permitted between a given head and
 * dependent.
 */
package ims.trans.labelfilter;

import ims.data.Instance;

import java.io.Serializable;

public interface ILabelFilter extends Serializable {
  int[] getAllowedLabels (int head, int dep, Instance is);
}
