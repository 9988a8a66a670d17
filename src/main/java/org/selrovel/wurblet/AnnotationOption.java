/*
 * Splits an option string at its first @ into placement marks and the annotation text, then
 * answers placement questions by searching the marks for single characters.
 */
package org.selrovel.wurblet;

/**
 * An annotation of a model attribute. The marks before the {@code @} tell where it goes:
 * {@code =} hidden (on the implementation only), {@code !} on the setter only, {@code +} on setter
 * and getter, none: on the getter.
 */
public class AnnotationOption {

  private final String marks;
  private final String annotation;

  /**
   * Creates an annotation option.
   *
   * @param option the marks and the annotation, such as {@code =!@NotNull}
   */
  public AnnotationOption(String option) {
    // With no @ at all, indexOf gives -1 and this becomes 0, so the marks are empty and the whole
    // string is the annotation. For example, "=!@NotNull" gives ndx 2, marks "=!" and annotation
    // "@NotNull".
    int ndx = Math.max(0, option.indexOf('@'));
    marks = option.substring(0, ndx);
    annotation = option.substring(ndx);
  }

  /** Gets the annotation, from the {@code @} on. */
  public String getAnnotation() {
    return annotation;
  }

  /** Whether it goes on the implementation only. */
  public boolean isHidden() {
    // Marks are tested with contains, so their order and repeats don't matter, and "=!" makes both
    // isHidden and isSetterOnly true.
    return marks.contains("=");
  }

  /** Whether it goes on the setter only. */
  public boolean isSetterOnly() {
    return marks.contains("!");
  }

  /** Whether it goes on setter and getter. */
  public boolean isSetterAndGetter() {
    return marks.contains("+");
  }
}
