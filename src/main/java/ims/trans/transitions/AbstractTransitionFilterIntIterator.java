/*
 * Read-ahead iterator: getNext returns the buffered value and then refills it with readNext,
 * starting from the constructor's value.
 */
package ims.trans.transitions;

import ims.util.NonNegativeIntIterator;

public abstract class AbstractTransitionFilterIntIterator implements
    NonNegativeIntIterator {
  int next;
  public AbstractTransitionFilterIntIterator (int start) {
    next = start;
  }

  public int getNext () {
    int r = next;
    next = readNext ();
    return r;
  }

  abstract int readNext ();
}
