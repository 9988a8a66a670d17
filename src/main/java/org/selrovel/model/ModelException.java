/*
 * Signals an unreadable model file or a bad model line, with the reason in its message.
 */
package org.selrovel.model;

/**
 * The model is corrupted or cannot be loaded.
 */
public class ModelException extends Exception {

  /**
   * Fixed serial version for the serializable exception type.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates a model exception.
   *
   * @param message the message
   */
  public ModelException(String message) {
    super(message);
  }
}
