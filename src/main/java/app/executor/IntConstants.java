/*
 * Holds two shared integer constants, with the values 1 and 2.
 */
package app.executor;

public final class IntConstants {

  public static final int VALUE_ONE = 1;

  public static final int VALUE_TWO = 2;

}
