/*
 * Holds one attribute line of an entity: its type, name, size, options and position, plus a
 * relation link that the model reader sets after construction. Accessor names are derived from the
 * name and Java type, and several queries delegate to the options or to the owning entity.
 */
package org.selrovel.model;

import org.selrovel.sql.DataType;

/**
 * An attribute of an entity.
 */
public class Attribute {

  private final Entity entity;
  private final DataType<?> dataType;
  private final String name;
  private final Integer size;
  private final AttributeOptions options;
  /**
   * Index in the entity's own attribute list at the time the attribute was added; inherited
   * attributes are not counted.
   */
  private final int ordinal;
  /**
   * The only mutable field; it stays null unless a relation line names this attribute with
   * attribute=.
   */
  private Relation relation;

  /**
   * Creates an attribute.
   *
   * @param entity the entity it belongs to
   * @param dataType the data type
   * @param name the name
   * @param size the size, null if none
   * @param options the options
   * @param ordinal the position in its entity, from 0
   */
  Attribute(Entity entity, DataType<?> dataType, String name, Integer size, AttributeOptions options, int ordinal) {
    this.entity = entity;
    this.dataType = dataType;
    this.name = name;
    this.size = size;
    this.options = options;
    this.ordinal = ordinal;
  }

  /** Gets the entity it belongs to. */
  public Entity getEntity() {
    return entity;
  }

  /** Gets the data type. */
  public DataType<?> getDataType() {
    return dataType;
  }

  /** Gets the Java type. */
  public String getJavaType() {
    return dataType.getJavaType();
  }

  /** Gets the name. */
  public String getName() {
    return name;
  }

  /** Gets the size, null if none. */
  public Integer getSize() {
    return size;
  }

  /** Gets the options. */
  public AttributeOptions getOptions() {
    return options;
  }

  /** Gets the position in its entity, from 0. */
  public int getOrdinal() {
    return ordinal;
  }

  /** Gets the relation whose id this attribute holds, null if none. */
  public Relation getRelation() {
    return relation;
  }

  /** Sets the relation whose id this attribute holds. */
  void setRelation(Relation relation) {
    this.relation = relation;
  }

  /** Whether the attribute is hidden from the interface. */
  public boolean isHidden() {
    return options.has("hidden");
  }

  /** Whether the attribute belongs to an embedded entity. */
  public boolean isEmbedded() {
    return entity.isEmbedded();
  }

  /** Gets the capitalized name. */
  public String getMethodNameSuffix() {
    // Expects a non-empty name, since charAt(0) is read; for the name orderDate this yields
    // OrderDate.
    return Character.toUpperCase(name.charAt(0)) + name.substring(1);
  }

  /** Gets the name of the getter. */
  public String getGetterName() {
    // Only the primitive type boolean gets the is prefix: active of type boolean gives isActive,
    // while type Boolean gives getActive.
    return ("boolean".equals(getJavaType()) ? "is" : "get") + getMethodNameSuffix();
  }

  /** Gets the name of the setter. */
  public String getSetterName() {
    return "set" + getMethodNameSuffix();
  }

  /** Gets the name. */
  @Override
  public String toString() {
    return name;
  }
}
