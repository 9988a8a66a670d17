/*
 * Keeps what follows the type and name on an attribute line: flag words, the new= expression, the
 * access scope, the trailing comment and the annotation tokens. Each flag query only tests whether
 * the word set holds one word from WORDS, and the model reader checks every word against WORDS
 * before it gets here.
 */
package org.selrovel.model;

import java.util.List;
import java.util.Set;

/**
 * The words, keys, annotations and comment of an attribute's model line.
 */
public class AttributeOptions {

  /** the words an attribute line may hold */
  static final Set<String> WORDS = Set.of("mute", "readonly", "writeonly", "nomethod", "nodeclare", "derived", "fromsuper",
                                          "hidden", "mapnull", "trimread", "trimwrite", "utc", "withtimezone", "shallow",
                                          "partofnormtext", "rootid");

  /**
   * Flag words of the line; being a set, a word given twice counts once.
   */
  private final Set<String> words;
  /**
   * Taken verbatim from the text after new= up to the next whitespace, so the expression cannot
   * contain spaces.
   */
  private final String newValue;
  private final AccessScope accessScope;
  /**
   * Text after the first // of the model line, trimmed; it is empty when // ends the line.
   */
  private final String comment;
  /**
   * Tokens starting with @, =, ! or +, in line order and kept as written.
   */
  private final List<String> annotations;

  /**
   * Creates the options.
   *
   * @param words the words
   * @param newValue the value of {@code new=}, null if none
   * @param accessScope the access scope
   * @param comment the comment, null if none
   * @param annotations the annotations
   */
  AttributeOptions(Set<String> words, String newValue, AccessScope accessScope, String comment, List<String> annotations) {
    this.words = words;
    this.newValue = newValue;
    this.accessScope = accessScope;
    this.comment = comment;
    this.annotations = annotations;
  }

  /** Whether the model line has the given word. */
  boolean has(String word) {
    // Package-private so that Attribute can test words that have no getter here, as isHidden does
    // with hidden.
    return words.contains(word);
  }

  /** Whether the attribute has no column of its own. */
  public boolean isMute() {
    return has("mute");
  }

  /** Whether the attribute is read-only. */
  public boolean isReadOnly() {
    return has("readonly");
  }

  /** Whether the attribute gets no getter. */
  public boolean isWriteOnly() {
    return has("writeonly");
  }

  /** Whether the attribute gets no accessors. */
  public boolean isNoMethod() {
    return has("nomethod");
  }

  /** Whether the attribute's field is declared elsewhere. */
  public boolean isNoDeclare() {
    return has("nodeclare");
  }

  /** Whether the attribute is derived. */
  public boolean isDerived() {
    return has("derived");
  }

  /** Whether the attribute is inherited from the super entity. */
  public boolean isFromSuper() {
    return has("fromsuper");
  }

  /** Whether null is mapped to a default value. */
  public boolean isMapNull() {
    return has("mapnull");
  }

  /** Whether the value is trimmed to its size when read. */
  public boolean isTrimRead() {
    return has("trimread");
  }

  /** Whether the value is trimmed to its size when written. */
  public boolean isTrimWrite() {
    return has("trimwrite");
  }

  /** Whether the value is stored in UTC. */
  public boolean isUTC() {
    return has("utc");
  }

  /** Whether the value has a timezone configuration. */
  public boolean isWithTimezone() {
    return has("withtimezone");
  }

  /** Whether the attribute is left out of the snapshot revert. */
  public boolean isShallow() {
    return has("shallow");
  }

  /** Whether the attribute is part of the norm text. */
  public boolean isPartOfNormText() {
    return has("partofnormtext");
  }

  /** Whether the attribute holds the id of the root entity. */
  public boolean isRootId() {
    return has("rootid");
  }

  /** Gets the Java expression a new object is preset with, null if none. */
  public String getNewValue() {
    return newValue;
  }

  /** Gets the access scope of the attribute's methods. */
  public AccessScope getAccessScope() {
    // PUBLIC unless the line sets scope=, such as scope=protected.
    return accessScope;
  }

  /** Gets the comment, null if none. */
  public String getComment() {
    return comment;
  }

  /** Gets the long comment, null if none. */
  public String getLongComment() {
    // Returns the same text as getComment; an attribute line holds only one comment.
    return comment;
  }

  /** Gets the annotations. */
  public List<String> getAnnotations() {
    return annotations;
  }
}
