/*
 * Draws a random index from an array of unnormalized log-scores, with probability proportional to
 * exp(score), using one Random seeded at construction. sampleEntry2, and sampleX which forwards to
 * it, normalizes explicitly and walks the cumulative distribution through rouletteSampleEntry;
 * sampleEntry does the same walk in log space with logSumExp.
 */
package ims.util;

import java.io.Serializable;
import java.util.Random;

public class ProbSampler implements Serializable {

  private static final long serialVersionUID = 2435683183402922664L;
  private final Random r;

  public ProbSampler() {
    this(System.currentTimeMillis());
  }

  public ProbSampler(long seed) {
    r = new Random(seed);
  }

  /**
   * Softmax then roulette: for scores {0, ln 3} the exps are {1, 3} and the probabilities {0.25,
   * 0.75}; a draw of 0.5 passes 0.25 and stops at index 1.
   */
  public int sampleEntry2(double[] scores) {
    double[] softMaxed = new double[scores.length];
    double expSum = 0;
    for (int i = 0; i < scores.length; i++) {
      double e = Math.exp(scores[i]);
      softMaxed[i] = e;
      expSum += e;
    }
    for (int i = 0; i < scores.length; i++)
      softMaxed[i] /= expSum;
    return rouletteSampleEntry(r, softMaxed, 1.0);
  }

  public int sampleEntry(double[] scores) {
    double sumScore = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < scores.length; i++)
      sumScore = logSumExp(sumScore, scores[i]);
    // The tiny offset keeps the log finite when nextDouble returns 0.
    double logp = Math.log(r.nextDouble() + 1e-60);

    double cur = Double.NEGATIVE_INFINITY;
    int ret;
    for (ret = 0; ret < scores.length; ret++) {
      cur = logSumExp(cur, scores[ret]);
      // logp + sumScore is log(u * total), so the loop stops at the first index whose cumulative
      // mass exceeds u times the total.
      if (logp + sumScore < cur)
        break;
    }
    return ret;
  }

  /**
   * @return const + log(exp(x-const) + exp(y-const)) where const is picked for
   *         numerical safety
   */
  public static double logSumExp(double x, double y) {
    // Two negative infinities would give NaN from their difference, so this case returns directly.
    if (x == Double.NEGATIVE_INFINITY && x == y) {
      return Double.NEGATIVE_INFINITY;
    }
    // Factoring out the larger value keeps exp from overflowing; for x = y = 0 the result is 0 +
    // log1p(1) = ln 2.
    if (x < y) {
      return y + Math.log1p(Math.exp(x - y));
    } else {
      return x + Math.log1p(Math.exp(y - x));
    }
  }

  public int sampleX(double[] potentialArray) {
    return sampleEntry2(potentialArray);
  }

  public static int rouletteSampleEntry(Random r, double[] scores,
      double sumScores) {
    // sumScores scales the draw, so the scores need not be normalized if their total is passed;
    // the final return covers rounding that leaves d at or above the accumulated sum.
    double d = r.nextDouble() * sumScores;
    double sum = 0;
    for (int i = 0; i < scores.length; i++) {
      sum += scores[i];
      if (d < sum)
        return i;
    }
    return scores.length - 1;
  }

}
