/*
 * Holds a fixed table of the attribute types the generator knows, each with a Java type name, a
 * column count and flags for predefined, primitive and mutable. Lookup by name scans that table,
 * and the getters only read the fields set once in the private constructor. The backend passed to
 * getColumnCount is never used, so every count is fixed per type.
 */
package org.selrovel.sql;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;

/**
 * A data type of a model attribute.
 *
 * @param <T> the Java type
 */
public final class DataType<T> {

  /**
   * Only BMoney and OffsetDateTime take two columns, and they are also the only types not marked
   * predefined. Every name is distinct, so get finds at most one entry.
   */
  private static final List<DataType<?>> TYPES = List.of(
      new DataType<String>("String", 1, true, false, false),
      new DataType<Integer>("Integer", 1, true, false, false),
      new DataType<BigDecimal>("BigDecimal", 1, true, false, false),
      new DataType<Integer>("int", 1, true, true, false),
      new DataType<Long>("long", 1, true, true, false),
      new DataType<Boolean>("boolean", 1, true, true, false),
      new DataType<Double>("double", 1, true, true, false),
      new DataType<Date>("Date", 1, true, false, true),
      new DataType<Timestamp>("Timestamp", 1, true, false, true),
      new DataType<Object>("Binary", 1, true, false, true),
      new DataType<Object>("TBinary", 1, true, false, true),
      new DataType<Object>("BMoney", 2, false, false, false),
      new DataType<OffsetDateTime>("OffsetDateTime", 2, false, false, false));

  private final String javaType;
  private final int columnCount;
  private final boolean predefined;
  private final boolean primitive;
  private final boolean mutable;

  private DataType(String javaType, int columnCount, boolean predefined, boolean primitive, boolean mutable) {
    this.javaType = javaType;
    this.columnCount = columnCount;
    this.predefined = predefined;
    this.primitive = primitive;
    this.mutable = mutable;
  }

  /**
   * Finds the data type of a Java type.
   *
   * @param javaType the Java type, such as {@code String} or {@code int}
   * @return the data type, null if none
   */
  public static DataType<?> get(String javaType) {
    // The match is exact and case-sensitive: "Int" or " int" gives null, and "Integer" and "int"
    // are separate entries with different primitive flags.
    return TYPES.stream().filter(t -> t.javaType.equals(javaType)).findFirst().orElse(null);
  }

  /** Gets the Java type. */
  public String getJavaType() {
    return javaType;
  }

  /**
   * Gets the number of columns a value takes.
   * The backend is a type only here, so a backend-specific count is the one for a backend with no
   * offset type.
   *
   * @param backend the backend, null if not known
   * @return the column count
   */
  public int getColumnCount(Backend backend) {
    // The backend argument, null included, is ignored, so OffsetDateTime always yields 2 here.
    return columnCount;
  }

  /** Whether the column count depends on the backend. */
  public boolean isColumnCountBackendSpecific() {
    // This test is tied to the name and not to the column count: BMoney also takes two columns but
    // gives false.
    return "OffsetDateTime".equals(javaType);
  }

  /** Whether the result set and statement have get and set methods of their own for it. */
  public boolean isPredefined() {
    return predefined;
  }

  /** Whether it is a Java primitive. */
  public boolean isPrimitive() {
    return primitive;
  }

  /** Whether its values can be changed in place. */
  public boolean isMutable() {
    return mutable;
  }

  /** Gets the constant naming it in generated code, such as {@code DataType.STRING}. */
  public String getDataTypeConstant() {
    // Locale.ROOT keeps the result independent of the default locale, for example "Binary" gives
    // "DataType.BINARY" and "OffsetDateTime" gives "DataType.OFFSETDATETIME".
    return "DataType." + javaType.toUpperCase(Locale.ROOT);
  }
}
