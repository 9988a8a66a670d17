/*
 * Names the table mapping strategies an entity can declare, with queries on whether the declaring
 * entity gets a table.
 */
package org.selrovel.model;

/**
 * How an entity maps its inheritance to tables.
 */
public enum InheritanceType {

  /** no inheritance */
  NONE,
  /** the super entity has no table: its attributes go to the tables of its sub entities */
  PLAIN,
  /** the whole hierarchy in one table */
  SINGLE,
  /** one table per entity */
  MULTI;

  /** Whether the entity has no table of its own. */
  public boolean isMappingToNoTable() {
    return this == PLAIN;
  }

  /** Whether the entity has a table of its own. */
  public boolean isMappingToOwnTable() {
    // SINGLE answers false both here and in isMappingToNoTable.
    return this == NONE || this == MULTI;
  }
}
