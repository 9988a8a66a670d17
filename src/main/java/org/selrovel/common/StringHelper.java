/*
 * Turns arbitrary text into Java source string literals for generated code.
 */
package org.selrovel.common;

/**
 * String helpers.
 */
public final class StringHelper {

  private StringHelper() {
  }

  /**
   * Makes a Java string literal of a text.
   *
   * @param text the text
   * @return the text in double quotes, with quotes, backslashes and line breaks escaped
   */
  public static String toDoubleQuotes(String text) {
    // Backslashes are escaped first, so the backslashes added for quotes and line breaks are not
    // doubled again.
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
  }
}
