package org.selrovel.model;

/**
 * When a related object is selected.
 */
public enum SelectionType {

  /** on first access */
  LAZY,
  /** together with the object */
  ALWAYS
}
