/*
 * Stand-in for the generator host's exception: not the host itself, only what this project calls.
 */
package org.wurbelizer.wurbel;

/**
 * A wurblet failed.
 */
public class WurbelException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an exception.
   *
   * @param message the message
   */
  public WurbelException(String message) {
    super(message);
  }

  /**
   * Creates an exception with a cause.
   *
   * @param message the message
   * @param cause the cause
   */
  public WurbelException(String message, Throwable cause) {
    super(message, cause);
  }
}
