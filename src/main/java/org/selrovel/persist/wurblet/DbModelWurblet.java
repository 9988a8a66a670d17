/*
 * Links a code generator wurblet to one entity of a model and offers helpers that templates call
 * to produce persistence code for it. The entity is found lazily: the first getEntity call loads
 * the model file named by the first argument, picks the entity named after the generated class and
 * caches it. The other helpers turn attributes, data types and sort keys into Java identifiers and
 * code fragments, and read tracking and remote flags from the option arguments.
 */
package org.selrovel.persist.wurblet;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.selrovel.model.Attribute;
import org.selrovel.model.Entity;
import org.selrovel.model.Model;
import org.selrovel.model.ModelException;
import org.selrovel.sql.DataType;
import org.wurbelizer.wurbel.WurbelException;
import org.wurbelizer.wurblet.AbstractWurblet;

/**
 * A wurblet that generates code for an entity of a model.
 * <p>
 * The first argument names the model file; the entity is the class generated into, less the suffix
 * {@code PersistenceImpl}.
 */
public abstract class DbModelWurblet extends AbstractWurblet {

  /**
   * Links entity and generated class by name: Order maps to OrderPersistenceImpl and back.
   */
  private static final String SUFFIX = "PersistenceImpl";

  /**
   * Cached after the first successful lookup; a failed lookup leaves it null, so the next call
   * loads the file again.
   */
  private Entity entity;

  /**
   * Gets the entity, loading the model on the first call.
   *
   * @return the entity
   * @throws ModelException if no model file is given, it is bad, or it has no such entity
   */
  public Entity getEntity() throws ModelException {
    if (entity == null) {
      if (getArgs().isEmpty()) {
        throw new ModelException("no model file given");
      }
      String name = getClassName();
      // A class name without the suffix is taken as the entity name unchanged.
      if (name.endsWith(SUFFIX)) {
        name = name.substring(0, name.length() - SUFFIX.length());
      }
      // The whole model file is parsed, though only one entity is kept; that entity keeps its link
      // to the model, so hierarchy queries still work.
      entity = Model.load(Path.of(getArgs().get(0))).getEntity(name);
      if (entity == null) {
        throw new ModelException("unknown entity " + name + " in " + getArgs().get(0));
      }
    }
    return entity;
  }

  /** Whether the entity is a persistent domain object: not embedded. */
  public boolean isPdo() throws ModelException {
    return !getEntity().isEmbedded();
  }

  /**
   * Gets the name of the persistent domain object class.
   *
   * @return the entity's name
   * @throws WurbelException if the entity is embedded
   * @throws ModelException if the model is corrupted
   */
  public String getPdoClassName() throws WurbelException, ModelException {
    if (!isPdo()) {
      throw new WurbelException(getEntity() + " is embedded: no PDO class");
    }
    return getEntity().getName();
  }

  /** Whether option {@code remote} is set. */
  public boolean isRemote() {
    return getOptionArgs().contains("remote");
  }

  /** Whether option {@code tracked} is set, or attracked. */
  public boolean isTracked() {
    // The checks cascade, so fulltracked implies attracked, and attracked implies tracked.
    return getOptionArgs().contains("tracked") || isAttracked();
  }

  /** Whether option {@code attracked} is set, or fulltracked. */
  public boolean isAttracked() {
    return getOptionArgs().contains("attracked") || isFullTracked();
  }

  /** Whether option {@code fulltracked} is set. */
  public boolean isFullTracked() {
    return getOptionArgs().contains("fulltracked");
  }

  /** Gets the name of an entity's persistence class. */
  public String deriveClassNameForEntity(Entity e) {
    return e.getName() + SUFFIX;
  }

  /** Whether an attribute is the id or the serial. */
  public boolean isIdOrSerialAttribute(Attribute a) {
    // Matches by name only, whatever the type or options.
    return "id".equals(a.getName()) || "serial".equals(a.getName());
  }

  /** Gets the data type an attribute is stored as. */
  public DataType<?> getEffectiveDataType(Attribute a) {
    return a.getDataType();
  }

  /** Converts JDBC code to model code: no type of this model is converted. */
  public String getModelCode(Attribute a, String jdbcCode) {
    return jdbcCode;
  }

  /** Converts model code to JDBC code: no type of this model is converted. */
  public String getJdbcCode(Attribute a, String modelCode) {
    return modelCode;
  }

  /**
   * Gets the name of the constant of an attribute's column.
   *
   * @param a the attribute
   * @param i the column index, -1 or 0 for the first
   * @return {@code CN_} and the upper-case name, with {@code _i} for i &gt; 0
   */
  public String getColumnNameConstant(Attribute a, int i) {
    // For an attribute named name with i of 2 this yields CN_NAME_2; i of -1 or 0 yields CN_NAME.
    return "CN_" + a.getName().toUpperCase(Locale.ROOT) + (i > 0 ? "_" + i : "");
  }

  /** Gets the name of the result set's get method for an attribute. */
  public String createJdbcGetterName(Attribute a) {
    // Builds the ResultSet method name from the Java type: int gives getInt, and String gives
    // getString.
    return "get" + capitalize(getEffectiveDataType(a).getJavaType());
  }

  /** Gets the name of the statement's set method for a data type. */
  public String createJdbcSetterName(DataType<?> t) {
    return "set" + capitalize(t.getJavaType());
  }

  /** Gets the entity's sorting split at commas, such as {@code +a} and {@code -b}. */
  public List<String> getDefaultSortKeys() throws ModelException {
    // Expects the entity to have a sorting; +a,-b gives the keys +a and -b.
    return Arrays.asList(getEntity().getSorting().split(","));
  }

  /**
   * Creates the Java code of an order by clause.
   *
   * @param keys the sort keys: name or {@code +name} ascending, {@code -name} descending
   * @return the code
   */
  public String createOrderBy(List<String> keys) {
    StringBuilder buf = new StringBuilder();
    for (String key : keys) {
      // The separator goes before every key except the first.
      if (buf.length() > 0) {
        buf.append(" + Backend.SQL_COMMA + ");
      }
      // For the keys +a and -b the code is CN_A + Backend.SQL_SORTASC + Backend.SQL_COMMA + CN_B +
      // Backend.SQL_SORTDESC; a key without a sign sorts ascending.
      String name = key.startsWith("+") || key.startsWith("-") ? key.substring(1) : key;
      buf.append("CN_").append(name.toUpperCase(Locale.ROOT))
         .append(key.startsWith("-") ? " + Backend.SQL_SORTDESC" : " + Backend.SQL_SORTASC");
    }
    return buf.toString();
  }

  /** Whether an attribute is derived. */
  public boolean isAttributeDerived(Attribute a) {
    return a.getOptions().isDerived();
  }

  /** Gets the entity's embedded attributes less the mute and read-only ones. */
  public List<Attribute> getEmbeddedTableAttributes() throws ModelException {
    // The filter looks at each attribute's own options, not at those of the embedded entity.
    return getEntity().getEmbeddedAttributes().stream()
                      .filter(a -> !a.getOptions().isMute() && !a.getOptions().isReadOnly()).toList();
  }

  /** Whether some attribute of an entity is mute. */
  public boolean isMuteOptionSet(Entity e) {
    return e.getAttributes().stream().anyMatch(a -> a.getOptions().isMute());
  }

  /** Gets a copy of entities sorted by their number of super entities, then class id. */
  public List<Entity> orderByInheritanceLevelAndClassId(List<Entity> entities) {
    List<Entity> sorted = new ArrayList<>(entities);
    // The chain from the top entity down to e holds e and all its super entities, so a top entity
    // sorts with level 1 ahead of its subs; equal levels fall back to the class id.
    sorted.sort(Comparator.comparingInt((Entity e) -> e.getTopSuperEntity().getInheritanceChain(e).size())
                          .thenComparingInt(Entity::getClassId));
    return sorted;
  }

  /**
   * Creates a comment of several lines.
   *
   * @param prefix what goes before each line
   * @param text the text, null if none
   * @return each line of text after prefix, ending with a line break, "" for null
   */
  public String createMultiLineComment(String prefix, String text) {
    StringBuilder buf = new StringBuilder();
    if (text != null) {
      // split drops trailing empty strings, so blank lines at the end of the text add nothing,
      // while blank lines in between give a line holding only the prefix.
      for (String line : text.split("\n")) {
        buf.append(prefix).append(line).append('\n');
      }
    }
    return buf.toString();
  }

  /** Gets the comment of an attribute, else its name. */
  public String createDocTagComment(Attribute a) {
    String comment = a.getOptions().getComment();
    // An empty comment, left by a // with nothing after it, also falls back to the name.
    return comment == null || comment.isEmpty() ? a.getName() : comment;
  }

  /** Capitalizes a name. */
  private static String capitalize(String name) {
    return Character.toUpperCase(name.charAt(0)) + name.substring(1);
  }
}
