package org.selrovel.sql;

/**
 * A database backend. The generator needs it as a type only: the generated code gets it at runtime.
 */
public interface Backend {
}
