/*
 * Maps a string to a coarse shape: uppercase ASCII letters become A, lowercase a, digits 0 and
 * anything else a dot, and a run of two or more alike characters becomes that marker followed by a
 * space. reduceToShape applies a fixed sequence of regex passes, getCharShape and getCharShapeInt
 * classify single characters, and main prints examples and times repeated calls.
 */
package ims.util;

import java.util.regex.Pattern;

public class StringShape {

  // TODO: d for one digit, ddd for three digits??

  static final String UPPERCASE_REPLACE = "A";
  static final String LOWERCASE_REPLACE = "a";
  static final String DIGIT_REPLACE = "0";
  static final String OTHER_REPLACE = ".";
  /**
   * The space marks a collapsed run and is excluded from the other-character patterns, so it
   * survives the later passes.
   */
  static final String MORE_THAN_ONE_REPLACE = " ";

  static final Pattern ONE_UPPERCASE = Pattern.compile("[A-Z]");
  static final Pattern ONE_LOWERCASE = Pattern.compile("[a-z]");
  static final Pattern ONE_DIGIT = Pattern.compile("[0-9]");
  /**
   * Used only after the letter and digit passes, when A, a, 0 and space are the only characters
   * that count as not other.
   */
  static final Pattern OTHER_AFTER_INIT_REPLACE = Pattern.compile("[^Aa0 ]");

  static final Pattern MORE_THAN_ONE_UPPERCASE = Pattern.compile("[A-Z]{2,}");
  static final Pattern MORE_THAN_ONE_LOWERCASE = Pattern.compile("[a-z]{2,}");
  static final Pattern MORE_THAN_ONE_DIGIT = Pattern.compile("[0-9]{2,}");
  static final Pattern MORE_THAN_ONE_OTHER_AFTER_INIT_REPLACE = Pattern
      .compile("[^Aa0 ]{2,}");

  static final String MORE_THAN_ONE_UPPERCASE_REPLACE = UPPERCASE_REPLACE
      + MORE_THAN_ONE_REPLACE;
  static final String MORE_THAN_ONE_LOWERCASE_REPLACE = LOWERCASE_REPLACE
      + MORE_THAN_ONE_REPLACE;
  static final String MORE_THAN_ONE_DIGIT_REPLACE = DIGIT_REPLACE
      + MORE_THAN_ONE_REPLACE;
  static final String MORE_THAN_ONE_OTHER_REPLACE = OTHER_REPLACE
      + MORE_THAN_ONE_REPLACE;

  public static String reduceToShape(String s) {
    // Runs are collapsed before single characters, and the single passes map the markers A, a and
    // 0 onto themselves. For 02-05-02.doc the lowercase pass gives 02-05-02.a followed by a space,
    // the digit pass 0 -0 -0 .a with that space, and the final pass 0 .0 .0 .a with that space.
    s = MORE_THAN_ONE_UPPERCASE.matcher(s).replaceAll(
        MORE_THAN_ONE_UPPERCASE_REPLACE);
    s = MORE_THAN_ONE_LOWERCASE.matcher(s).replaceAll(
        MORE_THAN_ONE_LOWERCASE_REPLACE);
    s = MORE_THAN_ONE_DIGIT.matcher(s).replaceAll(MORE_THAN_ONE_DIGIT_REPLACE);

    s = ONE_UPPERCASE.matcher(s).replaceAll(UPPERCASE_REPLACE);
    s = ONE_LOWERCASE.matcher(s).replaceAll(LOWERCASE_REPLACE);
    s = ONE_DIGIT.matcher(s).replaceAll(DIGIT_REPLACE);

    s = MORE_THAN_ONE_OTHER_AFTER_INIT_REPLACE
        .matcher(s)
        .replaceAll(MORE_THAN_ONE_OTHER_REPLACE);
    s = OTHER_AFTER_INIT_REPLACE.matcher(s).replaceAll(OTHER_REPLACE);
    return s;
  }

  public static String getCharShape(char c) {
    String s = new String(new char[] { c });
    if (ONE_UPPERCASE.matcher(s).matches())
      return UPPERCASE_REPLACE;
    if (ONE_LOWERCASE.matcher(s).matches())
      return LOWERCASE_REPLACE;
    if (ONE_DIGIT.matcher(s).matches())
      return DIGIT_REPLACE;
    return OTHER_REPLACE;
  }

  public static int getCharShapeInt(char c) {
    // Matches the returned string against the constants, giving codes 2 to 5; the Error cannot be
    // reached because getCharShape returns only these four values.
    switch (getCharShape(c)) {
      case UPPERCASE_REPLACE:
        return 2;
      case LOWERCASE_REPLACE:
        return 3;
      case DIGIT_REPLACE:
        return 4;
      case OTHER_REPLACE:
        return 5;
    }
    throw new Error("not defined");
  }

  public static void main(String[] args) {
    String[] toTest = { "Anders", "ANders", "ANDERS", "0Anders",
        "35235An2424,.++DErsAA", "<<", "File", ":", "Questar", "So", "Trails",
        "Hub", "Interconnect", "02-05-02.doc", ">>" };
    for (String s : toTest) {
      String shape = reduceToShape(s);

      System.out.printf("%-30s --> %-10s\n", "'" + s + "'", "'" + shape + "'");
    }
    // Each iteration shapes every test string once, so the timing covers times multiplied by
    // toTest.length calls.
    int times = 1000000;
    System.out.println();
    System.out.println();
    System.out.println("Now benchmark: " + times + " times to do the shape.");
    long start = System.currentTimeMillis();
    for (int i = 0; i < times; i++) {
      for (String s : toTest)
        reduceToShape(s);
    }
    long time = System.currentTimeMillis() - start;
    System.out.println();
    System.out.println("Time needed: " + Util.insertCommas(time, true));

  }

}
