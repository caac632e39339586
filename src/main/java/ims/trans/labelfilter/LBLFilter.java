/*
 * Chooses which label filter the factory builds: no filtering, or filtering by POS tags.
 */
package ims.trans.labelfilter;

public enum LBLFilter {
  None, POS;
}
