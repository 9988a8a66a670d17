/*
 * Registers one wildcard import, the package of the generated class followed by .rmi, with the
 * wurblet as soon as it is constructed.
 */
package org.selrovel.persist.wurblet;

/**
 * Adds the imports of the remote delegates to the class generated into.
 */
public class RemoteIncludes {

  /**
   * Adds the import of the package where the remote delegates live.
   *
   * @param wurblet the wurblet
   */
  public RemoteIncludes(DbModelWurblet wurblet) {
    wurblet.addImport(wurblet.getPackageName() + ".rmi.*");
  }
}
