/*
 * Holds one shared instance that derives names of generated types: the remote delegate interface
 * name is the class name with RemoteDelegate appended.
 */
package org.selrovel.common;

/**
 * Naming rules of generated classes.
 */
public final class NamingRules {

  private static final NamingRules INSTANCE = new NamingRules();

  private NamingRules() {
  }

  /** Gets the naming rules. */
  public static NamingRules getInstance() {
    return INSTANCE;
  }

  /**
   * Gets the name of the remote delegate interface of a class.
   *
   * @param name the class name
   * @return the interface name
   */
  public String getPdoRemoteInterface(String name) {
    return name + "RemoteDelegate";
  }
}
