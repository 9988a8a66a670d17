/*
 * Holds the target entity, name, embedding and composite flags and selection type of a relation
 * line, all fixed at construction; Entity consults the flags to collect embedded attributes,
 * embedders and components.
 */
package org.selrovel.model;

/**
 * A relation of an entity to another.
 */
public class Relation {

  private final Entity foreignEntity;
  private final String name;
  private final boolean embedding;
  private final boolean composite;
  /**
   * LAZY unless the relation line sets selection=always.
   */
  private final SelectionType selectionType;

  /**
   * Creates a relation.
   *
   * @param foreignEntity the related entity
   * @param name the name
   * @param embedding true if the related entity is embedded in this one's table
   * @param composite true if the related entity is a component of this one
   * @param selectionType when the related object is selected
   */
  Relation(Entity foreignEntity, String name, boolean embedding, boolean composite, SelectionType selectionType) {
    this.foreignEntity = foreignEntity;
    this.name = name;
    this.embedding = embedding;
    this.composite = composite;
    this.selectionType = selectionType;
  }

  /** Gets the related entity. */
  public Entity getForeignEntity() {
    return foreignEntity;
  }

  /** Whether the related entity is embedded. */
  public boolean isEmbedding() {
    return embedding;
  }

  /** Whether the related entity is a component. */
  public boolean isComposite() {
    return composite;
  }

  /** Gets when the related object is selected. */
  public SelectionType getSelectionType() {
    return selectionType;
  }

  /** Gets the name of the getter. */
  public String getGetterName() {
    // For a relation named customer this gives getCustomer; the name must not be empty, since
    // charAt(0) is read.
    return "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
  }
}
