/*
 * Holds the flag words of an entity line and answers each flag by testing for one word from WORDS,
 * the set that the model reader checks entity words against.
 */
package org.selrovel.model;

import java.util.Set;

/**
 * The words of an entity's model line.
 */
public class EntityOptions {

  /** the words an entity line may hold */
  static final Set<String> WORDS = Set.of("abstract", "readonly", "root", "tableserialprovided", "tokenlockprovided",
                                          "normtextprovided", "rootidprovided", "rootclassidprovided", "noprimarykey");

  /**
   * Only words from WORDS reach this set; key=value tokens such as extends or udk are kept by the
   * model reader instead.
   */
  private final Set<String> words;

  /**
   * Creates the options.
   *
   * @param words the words of the model line
   */
  EntityOptions(Set<String> words) {
    this.words = words;
  }

  /** Whether the model line has the given word. */
  boolean has(String word) {
    // Package-private so that Entity can test abstract, which has no getter here.
    return words.contains(word);
  }

  /** Whether the entity is read-only. */
  public boolean isReadOnly() {
    return has("readonly");
  }

  /** Whether the entity is the root of its composites. */
  public boolean isRoot() {
    // root ends the upward search in Entity.getRootEntity.
    return has("root");
  }

  /** Whether the entity has a table serial. */
  public boolean isTableSerialProvided() {
    return has("tableserialprovided");
  }

  /** Whether the entity has a token lock. */
  public boolean isTokenLockProvided() {
    return has("tokenlockprovided");
  }

  /** Whether the entity has a norm text. */
  public boolean isNormTextProvided() {
    return has("normtextprovided");
  }

  /** Whether the application provides getRootId. */
  public boolean isRootIdProvided() {
    return has("rootidprovided");
  }

  /** Whether the application provides getRootClassId. */
  public boolean isRootClassIdProvided() {
    return has("rootclassidprovided");
  }

  /** Whether the table has no primary key. */
  public boolean isNoPrimaryKey() {
    return has("noprimarykey");
  }
}
