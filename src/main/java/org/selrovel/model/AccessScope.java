/*
 * Lists the Java access levels an attribute's generated methods can get, each printing as its
 * modifier keyword.
 */
package org.selrovel.model;

import java.util.Locale;

/**
 * The access scope of an attribute's methods.
 */
public enum AccessScope {

  /** public */
  PUBLIC,
  /** protected */
  PROTECTED,
  /** package scope: no modifier */
  PACKAGE,
  /** private */
  PRIVATE;

  /** Gets the Java modifier, "" for package scope. */
  @Override
  public String toString() {
    return this == PACKAGE ? "" : name().toLowerCase(Locale.ROOT);
  }
}
