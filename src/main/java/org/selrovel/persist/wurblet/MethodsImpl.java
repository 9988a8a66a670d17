/*
 * Generates the persistence code of one model entity by printing fixed text fragments from the
 * source array, with names, class IDs and expressions taken from the entity's attributes,
 * relations and options placed between them. run calls the superclass run first, then wurbel works
 * in a fixed order: it parses the option words, scans the attributes to choose optional blocks,
 * and then, unless in mock mode, emits the remote delegate, class ID, tracking, read/write, SQL
 * statement and inheritance blocks. After that it emits each attribute's getter and setter and,
 * again outside mock mode, the revert, normtext, virgin-preset and unique-domain-key blocks. Each
 * print goes straight to the output, so the order of the print calls is the order of the generated
 * text, and every source index must stay paired with its neighbouring values. Flags set early,
 * such as noif, generateMock, generateCreateNormText, generatePresetVirgin and generateSnapshot,
 * steer the later sections.
 */
package org.selrovel.persist.wurblet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.selrovel.common.NamingRules;
import org.selrovel.common.StringHelper;
import org.selrovel.model.Attribute;
import org.selrovel.model.Entity;
import org.selrovel.model.InheritanceType;
import org.selrovel.model.ModelException;
import org.selrovel.model.Relation;
import org.selrovel.model.SelectionType;
import org.selrovel.sql.DataType;
import org.selrovel.wurblet.AnnotationOption;
import org.wurbelizer.wurbel.WurbelException;

/**
 * Generates the persistence methods of an entity.
 */
public class MethodsImpl extends DbModelWurblet {

  /**
   * {@inheritDoc}
   */
  @Override
  public void run() throws WurbelException {
    // The superclass run executes before any output is produced; everything below reads the model
    // only through inherited getters.
    super.run();

    // Any Throwable is caught, so a ModelException or a runtime error from the generation reaches
    // the caller as a WurbelException too.
    try {
      wurbel();
    }
    catch (Throwable t) {     // NOSONAR
      // A WurbelException is rethrown unchanged; anything else is wrapped with this wurblet's
      // string form in the message and keeps the original as its cause.
      if (t instanceof WurbelException) {
        throw (WurbelException) t;
      }
      throw new WurbelException("wurblet " + this + " failed", t);
    }
  }

  /**
   * Generate.
   *
   * @throws WurbelException if wurblet failed
   * @throws ModelException if model is corrupted
   */
  private void wurbel() throws WurbelException, ModelException {     // NOSONAR

    // mainClass is used by the remote delegate when the entity is not a PDO, by the non-root
    // multi-inheritance block and by the revert block.
    String mainClass = getClassName();
    // pdoClass stays null when getPdoClassName throws; it is read only by the remote delegate of a
    // PDO and by the multi-inheritance fragments.
    String pdoClass = null;
    try {
      pdoClass = getPdoClassName();
    }
    catch (WurbelException wx) {
      // ignore: no PDO class
    }

    // These are the defaults before the option words are applied; generateSnapshot is never set by
    // an option, only by the attribute loop near the end.
    boolean noif = false;
    boolean generateSnapshot = false;
    boolean generateSelectByUDK = true;
    boolean generateIsRoot = true;
    boolean generateMock = false;

    // Each recognised word sets exactly one flag, words that are not recognised are ignored, and
    // repeating a word has no further effect.
    for (String arg : getOptionArgs()) {
      if ("noif".equals(arg)) {
        noif = true;
      }
      else if ("noudk".equals(arg)) {
        generateSelectByUDK = false;
      }
      else if ("noisroot".equals(arg)) {
        generateIsRoot = false;
      }
      else if ("mock".equals(arg)) {
        generateMock = true;
      }
    }

    // Both flags start false and are switched on by the attribute scan below; neither is ever
    // switched back off.
    boolean generateCreateNormText = false;
    boolean generatePresetVirgin = false;


    // A single pass decides both flags: any attribute that is part of the normtext enables the
    // normtext block, and any attribute with a non-null new value enables the virgin preset block.
    for (Attribute attr : getEntity().getAttributes()) {
      if (attr.getOptions().isPartOfNormText()) {
        generateCreateNormText = true;
      }
      if (attr.getOptions().getNewValue() != null) {
        generatePresetVirgin = true;
      }
    }

    // Embedded attributes are scanned only when the direct attributes gave no normtext, and the
    // scan stops at the first match.
    if (!generateCreateNormText) {
      for (Attribute attr : getEntity().getEmbeddedAttributes()) {
        if (attr.getOptions().isPartOfNormText()) {
          generateCreateNormText = true;
          break;
        }
      }
    }

    // In mock mode everything up to the per-attribute accessor loop is skipped, and so are the
    // trailing revert, normtext, preset and domain-key blocks; only getters and setters are
    // produced.
    if (!generateMock) {

      // For a remote entity, RemoteIncludes is constructed with this wurblet before the delegate
      // fragments are printed.
      if (isRemote()) {
        new RemoteIncludes(this);

        // The delegate type comes from NamingRules, based on the PDO class for a PDO and on the
        // main class otherwise.
        String delegateType = NamingRules.getInstance().getPdoRemoteInterface(isPdo() ? pdoClass : mainClass);
        // An abstract entity gets the generic suffix <T,P> on the delegate type, so both
        // occurrences printed below carry the type parameters.
        if (getEntity().isAbstract()) {
          delegateType += "<T,P>";
        }

        // remote delegate
        out.print(source[0]);
        out.print(delegateType);
        out.print(source[1]);
        out.print(delegateType);
        out.print(source[2]);
      }

      // This extra fragment appears only when the entity is abstract and its own inheritance type
      // is MULTI.
      if (getEntity().isAbstract() && getEntity().getInheritanceType() == InheritanceType.MULTI) {
        out.print(source[3]);
      }
      // The class-ID list is emitted only for a sub entity whose hierarchy uses SINGLE or MULTI
      // inheritance, and only when it has leaf entities.
      if (getEntity().getSuperEntity() != null && (getEntity().getHierarchyInheritanceType() == InheritanceType.SINGLE ||
                                                   getEntity().getHierarchyInheritanceType() == InheritanceType.MULTI)) {

        // An empty leaf list prints nothing at all, not even the surrounding fragments.
        List<Entity> leafs = getEntity().getLeafEntities();
        if (!leafs.isEmpty()) {
          // sorted class IDs of all leaf entities
          int[] classIds = new int[leafs.size()];
          // The class IDs are copied into an int array so that they can be sorted numerically
          // instead of kept in leaf order.
          int ndx = 0;
          for (Entity leaf : leafs) {
            classIds[ndx++] = leaf.getClassId();
          }
          // Sorting makes the output independent of the leaf order; for example, leaf IDs 12, 5
          // and 9 are printed as "5, 9, 12".
          Arrays.sort(classIds);

          StringBuilder buf = new StringBuilder();
          // needComma suppresses the separator before the first ID only, so a single leaf prints
          // just its number.
          boolean needComma = false;
          for (int classId : classIds) {
            if (needComma) {
              buf.append(", ");
            }
            else {
              needComma = true;
            }
            buf.append(classId);
          }

          out.print(source[4]);
          out.print(buf);
          out.print(source[5]);
        }
      }

      // multiple inheritance flag
      boolean multiInheritance = getEntity().getHierarchyInheritanceType() == InheritanceType.MULTI;

      // check if read-only
      boolean readOnly = getEntity().getOptions().isReadOnly();

      // readOnly also suppresses the write section, the insert and update statements and the
      // multi-inheritance write fragments further down.
      if (readOnly) {
        out.print(source[6]);
      }

      // methods of the top entity only
      if (getEntity().getSuperEntity() == null) {
        // Everything in this block is generated only for the top entity of a hierarchy, where no
        // super entity exists.
        if (generateIsRoot && getEntity().getOptions().isRoot()) {
          out.print(source[7]);
        }
        if (getEntity().isEmbedded()) {
          out.print(source[8]);
        }

        // For each feature the user may supply, the option selects the fragment for the
        // user-provided variant.
        if (getEntity().getOptions().isTableSerialProvided()) {
          out.print(source[9]);
        }
        if (getEntity().getOptions().isTokenLockProvided()) {
          out.print(source[10]);
        }
        if (getEntity().getOptions().isNormTextProvided()) {
          out.print(source[11]);
        }
        // A user-provided getRootId takes precedence; otherwise a non-embedded entity gets a
        // generated one only if the model defines a root attribute.
        if (getEntity().getOptions().isRootIdProvided()) {
          // user provides getRootId
          out.print(source[12]);
        }
        else if (!getEntity().isEmbedded()) {
          Attribute rootAttribute = getEntity().getRootAttribute();
          if (rootAttribute != null) {
            out.print(source[13]);
            out.print(rootAttribute.getName());
            out.print(source[14]);
          }
        }
        // The root class ID follows the same pattern: user-provided first, then generated from the
        // root entity's class ID, and embedded entities get neither.
        if (getEntity().getOptions().isRootClassIdProvided()) {
          // user provides getRootClassId
          out.print(source[15]);
        }
        else if (!getEntity().isEmbedded()) {
          Entity rootEntity = getEntity().getRootEntity();
          if (rootEntity != null) {
            out.print(source[16]);
            out.print(rootEntity.getClassId());
            out.print(source[17]);
          }
        }
        if (isTracked()) {
          out.print(source[18]);
        }
      }

      // Attribute tracking is emitted only for the entity's own attributes: any attribute marked
      // as coming from the super entity, and any mute one, is skipped.
      if (isAttracked()) {
        out.print(source[19]);
        for (Attribute attr : getEntity().getAttributes()) {

          if (!attr.getOptions().isFromSuper() && !attr.getOptions().isMute()) {
            // With full tracking the attribute name appears twice in the fragment; with plain
            // attribute tracking it appears once.
            if (isFullTracked()) {
              out.print(source[20]);
              out.print(attr.getName());
              out.print(source[21]);
              out.print(attr.getName());
              out.print(source[22]);
            }
            else {
              out.print(source[23]);
              out.print(attr.getName());
              out.print(source[24]);
            }
          }
        }
        out.print(source[25]);
      }

      // The full-tracking block also leaves out read-only attributes and the id or serial
      // attribute, and it uses different fragments for primitive and object types.
      if (isFullTracked()) {
        out.print(source[26]);
        for (Attribute attr : getEntity().getAttributes()) {

          if (!attr.getOptions().isFromSuper() && !attr.getOptions().isMute() && !attr.getOptions().isReadOnly() && !isIdOrSerialAttribute(attr)) {
            if (attr.getDataType().isPrimitive()) {
              out.print(source[27]);
              out.print(attr.getName());
              out.print(source[28]);
              out.print(attr.getName());
              out.print(source[29]);
            }
            else {
              out.print(source[30]);
              out.print(attr.getName());
              out.print(source[31]);
              out.print(attr.getName());
              out.print(source[32]);
            }
          }
        }
        out.print(source[33]);
      }

      // no read/write methods if the inheritance maps to no table, unless embedded
      if (!getEntity().getInheritanceType().isMappingToNoTable() || getEntity().isEmbedded()) {
        // table exists OR embedded part with embedding relation

        if (getEntity().isEmbedded()) {
          // An embedded entity first lists its embedding relations' getters and then the column
          // names of its non-mute mapped attributes.
          out.print(source[34]);

          for (Relation rel : getEntity().getRelations()) {
            if (rel.isEmbedding()) {
              out.print(source[35]);
              out.print(rel.getGetterName());
              out.print(source[36]);
            }
          }
          for (Attribute attr : getEntity().getMappedAttributes()) {
            if (!attr.getOptions().isMute()) {

              DataType<?> effectiveType = getEffectiveDataType(attr);
              // A type whose column count depends on the backend is emitted once, with column
              // index -1 standing for the whole attribute; any other type gets one entry for each
              // column.
              if (effectiveType.isColumnCountBackendSpecific()) {
                out.print(source[37]);
                out.print(effectiveType.getDataTypeConstant());
                out.print(source[38]);
                out.print(getColumnNameConstant(attr, -1));
                out.print(source[39]);
              }
              else {
                // The column count is queried without a backend, so a type with two columns emits
                // the indices 0 and 1, and a type with zero columns emits nothing.
                for (int columnIndex=0; columnIndex < effectiveType.getColumnCount(null); columnIndex++) {
                  out.print(source[40]);
                  out.print(getColumnNameConstant(attr, columnIndex));
                  out.print(source[41]);
                }
              }
            }
          }

          out.print(source[42]);
        }
        else {
          // An ORDER BY clause is built from the default sort keys only when the entity defines a
          // sorting; otherwise orderBy stays null and no fragment is printed.
          String orderBy = getEntity().getSorting() != null ? createOrderBy(getDefaultSortKeys()) : null;
          if (orderBy != null) {
            out.print(source[43]);
            out.print(orderBy);
            out.print(source[44]);
          }
        }

        out.print(source[45]);

        // needConfig becomes true only for a non-embedded entity that has at least one non-mute
        // mapped attribute or at least one embedding relation, so an embedded entity skips both
        // configuration variants.
        boolean needConfig = false;
        if (!getEntity().isEmbedded()) {
          out.print(source[46]);

          for (Attribute attr : getEntity().getMappedAttributes()) {
            if (!attr.getOptions().isMute()) {
              needConfig = true;
              break;
            }
          }
          for (Relation rel : getEntity().getRelations()) {
            if (rel.isEmbedding()) {
              needConfig = true;
              break;
            }
          }
        }
        if (needConfig) {
          out.print(source[47]);

          // The configuration repeats the pattern used above: embedding relations first, then the
          // columns of each non-mute mapped attribute, with backend-specific types emitted once.
          for (Relation rel : getEntity().getRelations()) {
            if (rel.isEmbedding()) {
              out.print(source[48]);
              out.print(rel.getGetterName());
              out.print(source[49]);
            }
          }
          for (Attribute attr : getEntity().getMappedAttributes()) {
            if (!attr.getOptions().isMute()) {

              DataType<?> effectiveType = getEffectiveDataType(attr);
              if (effectiveType.isColumnCountBackendSpecific()) {
                out.print(source[50]);
                out.print(effectiveType.getDataTypeConstant());
                out.print(source[51]);
                out.print(getColumnNameConstant(attr, -1));
                out.print(source[52]);
              }
              else {
                for (int columnIndex=0; columnIndex < effectiveType.getColumnCount(null); columnIndex++) {
                  out.print(source[53]);
                  out.print(getColumnNameConstant(attr, columnIndex));
                  out.print(source[54]);
                }
              }
            }
          }

          out.print(source[55]);
        }
        else if (!getEntity().isEmbedded()) {
          out.print(source[56]);

          for (Relation rel : getEntity().getRelations()) {
            if (rel.isEmbedding()) {
              out.print(source[57]);
              out.print(rel.getGetterName());
              out.print(source[58]);
            }
          }
        }


        // The read part visits embedding relations first and mapped attributes second, the same
        // order the write part below uses.
        for (Relation rel : getEntity().getRelations()) {
          if (rel.isEmbedding()) {
            out.print(source[59]);
            out.print(rel.getGetterName());
            out.print(source[60]);
          }
        }
        for (Attribute attr : getEntity().getMappedAttributes()) {
          if (!attr.getOptions().isMute()) {

            // A derived attribute is assigned through its setter call, while any other attribute
            // is assigned directly to its field.
            boolean useSetter = isAttributeDerived(attr);


            DataType<?> dataType = getEffectiveDataType(attr);
            // A predefined type is read with a named JDBC getter; any other type goes through the
            // generic rs.get call with its data type constant, the mapNull flag and the size.
            if (dataType.isPredefined()) {
              // use predefined get methods

              String getterMethod = createJdbcGetterName(attr);
              // Binary and TBinary values also pass a buffer size, which is the attribute size or
              // 0 when no size is set.
              if ("Binary".equals(attr.getDataType().getJavaType()) || "TBinary".equals(attr.getDataType().getJavaType())) {
                // Binary / TBinary
                int bufsize = attr.getSize() == null ? 0 : attr.getSize();
                if (useSetter) {
                  out.print(source[61]);
                  out.print(attr.getSetterName());
                  out.print(source[62]);
                  out.print(getterMethod);
                  out.print(source[63]);
                  out.print(bufsize);
                  out.print(source[64]);
                }
                else {
                  out.print(source[65]);
                  out.print(attr.getName());
                  out.print(source[66]);
                  out.print(getterMethod);
                  out.print(source[67]);
                  out.print(bufsize);
                  out.print(source[68]);
                }
              }
              else {
                // standard
                String rsGetter = "rs." + getterMethod + "(";
                boolean needComma = false;
                if (attr.getOptions().isWithTimezone()) {
                  rsGetter += "get" + attr.getMethodNameSuffix() + "TimezoneConfig()";
                  needComma = true;
                }

                if (attr.getOptions().isMapNull()) {
                  if (needComma) {
                    rsGetter += ", ";
                  }
                  rsGetter += "true";
                  needComma = true;
                }


                rsGetter += ")";

                // getModelCode receives the result-set expression and returns the expression that
                // is then stored.
                String modelCode = getModelCode(attr, rsGetter);

                // Trimming on read wraps the expression only when a size is known; for example, a
                // size of 30 gives StringHelper.trim(expr, 30).
                if (attr.getOptions().isTrimRead() && attr.getSize() != null) {
                  modelCode = "StringHelper.trim(" + modelCode + ", " + attr.getSize() + ")";
                }

                // The statement becomes either setX(expr) for a derived attribute or x = expr for
                // a plain field.
                if (useSetter) {
                  modelCode = attr.getSetterName() + "(" + modelCode + ")";
                }
                else {
                  modelCode = attr.getName() + " = " + modelCode;
                }

                out.print(source[69]);
                out.print(modelCode);
                out.print(source[70]);

                // For a UTC attribute, a follow-up fragment refers to the value that was just
                // stored, read back through the getter if the attribute is derived and from the
                // field otherwise.
                if (attr.getOptions().isUTC()) {
                  if (useSetter) {
                    modelCode = attr.getGetterName() + "()";
                  }
                  else {
                    modelCode = attr.getName();
                  }

                  out.print(source[71]);
                  out.print(modelCode);
                  out.print(source[72]);
                  out.print(modelCode);
                  out.print(source[73]);
                }

              }

            }
            else {
              // A non-predefined type is read with a single generic call; the literal values of
              // the mapNull flag and the size are concatenated into the generated code.
              String rsGetter = "rs.get(" + dataType.getDataTypeConstant() + ", " + attr.getOptions().isMapNull() + ", " + attr.getSize() + ")";

              String modelCode = getModelCode(attr, rsGetter);

              if (useSetter) {
                modelCode = attr.getSetterName() + "(" + modelCode + ")";
              }
              else {
                modelCode = attr.getName() + " = " + modelCode;
              }

              out.print(source[74]);
              out.print(modelCode);
              out.print(source[75]);
            }

          }
        }

        out.print(source[76]);

        // The whole write part is omitted for a read-only entity.
        if (!readOnly) {

          // Multi-inheritance uses a write fragment that names the PDO class twice; otherwise
          // embedded and table-backed entities each get their own header.
          if (multiInheritance) {
            out.print(source[77]);
            out.print(pdoClass);
            out.print(source[78]);
            out.print(pdoClass);
            out.print(source[79]);
          }
          else {
            if (getEntity().isEmbedded()) {
              out.print(source[80]);
            }
            else {
              out.print(source[81]);
            }
          }

          for (Relation rel : getEntity().getRelations()) {
            if (rel.isEmbedding()) {
              out.print(source[82]);
              out.print(rel.getGetterName());
              out.print(source[83]);
            }
          }
          for (Attribute attr : getEntity().getMappedAttributes()) {
            // Read-only attributes are left out of the write part as well as mute ones, so the
            // parameters written here cover only writable columns.
            if (!attr.getOptions().isMute() && !attr.getOptions().isReadOnly()) {

              // A derived attribute is read through its getter call and any other attribute
              // through its field name, which mirrors the read part.
              boolean useGetter = isAttributeDerived(attr);

              DataType<?> dataType = getEffectiveDataType(attr);
              if (dataType.isPredefined()) {
                // use predefined set methods

                String setterName = createJdbcSetterName(dataType);

                String modelCode;
                if (useGetter) {
                  modelCode = attr.getGetterName() + "()";
                }
                else {
                  modelCode = attr.getName();
                }

                // getJdbcCode converts the model expression into the value that is passed to the
                // statement setter.
                String jdbcCode = getJdbcCode(attr, modelCode);

                if (attr.getOptions().isTrimWrite() && attr.getSize() != null) {
                  jdbcCode = "StringHelper.trim(" + jdbcCode + ", " + attr.getSize() + ")";
                }

                // The parameter index is pre-incremented, so each predefined attribute takes the
                // next placeholder; for example, the first written attribute uses index 1 when ndx
                // starts at 0.
                jdbcCode = "st." + setterName + "(++ndx, " + jdbcCode;

                if (attr.getOptions().isWithTimezone()) {
                  jdbcCode += ", get" + attr.getMethodNameSuffix() + "TimezoneConfig()";
                }

                if (attr.getOptions().isMapNull()) {
                  jdbcCode += ", true)";
                }
                else {
                  jdbcCode += ")";
                }

                out.print(source[84]);
                out.print(jdbcCode);
                out.print(source[85]);

                // diff is the number of columns beyond the first; a type with three columns gives
                // a diff of 2, and a single-column type gives 0, which prints nothing.
                int diff = getEffectiveDataType(attr).getColumnCount(null) - 1;

                if (diff == 1) {
                  out.print(source[86]);
                }
                else if (diff > 1) {
                  out.print(source[87]);
                  out.print(diff);
                  out.print(source[88]);
                }

              }
              else {

                String modelCode;
                if (useGetter) {
                  modelCode = attr.getGetterName() + "()";
                }
                else {
                  modelCode = attr.getName();
                }


                // A generic setter starts at ndx + 1 and its return value is added to ndx, so
                // types that span several columns advance the index by the amount the call
                // reports.
                String jdbcCode = "ndx += st.set(" + dataType.getDataTypeConstant() + ", ndx + 1, " +
                                    getJdbcCode(attr, modelCode) + ", " + attr.getOptions().isMapNull() + ", " + attr.getSize() + ")";

                out.print(source[89]);
                out.print(jdbcCode);
                out.print(source[90]);
              }
            }
          }

          // This fragment is added only for a sub entity in a multi-inheritance hierarchy.
          if (multiInheritance && getEntity().getSuperEntity() != null) {
            out.print(source[91]);
          }

          out.print(source[92]);
        }
      }

      // The insert and update statements are built only for an entity that maps to its own table,
      // or for an embedded entity that writes into the table of its embedding entity.
      if (getEntity().getInheritanceType().isMappingToOwnTable() || getEntity().isEmbedded()) {
        // if embedded: write/read to the table of the embedding object

        List<Attribute> attributes = multiInheritance ?
                            getEntity().getTableAttributes().stream().filter(a -> !a.isEmbedded()).toList() :
                            getEntity().getAttributesIncludingInherited();

        // With multi-inheritance only the entity's own non-embedded table attributes are used;
        // otherwise the attributes include the inherited ones, and names collects one column-name
        // expression per placeholder group.
        List<String> names = new ArrayList<>();

        // bsAttrs keeps the backend-specific attributes in insertion order so that their
        // placeholders can be counted for each data type.
        Map<Attribute,DataType<?>> bsAttrs = new LinkedHashMap<>();

        if (!readOnly) {
          for (Attribute attr : attributes) {

            DataType<?> effectiveType = getEffectiveDataType(attr);
            // A backend-specific type adds a single expression that produces all of its
            // comma-separated column names at runtime; any other type adds one constant for each
            // column.
            if (!attr.getOptions().isMute() && !attr.getOptions().isReadOnly()) {
              if (effectiveType.isColumnCountBackendSpecific()) {
                // adjust questionmark count and column names
                bsAttrs.put(attr, effectiveType);
                names.add(effectiveType.getDataTypeConstant() + ".createColumnNamesAsString(backend, " +
                          getColumnNameConstant(attr, -1) + ", Backend.SQL_COMMA)");
              }
              else {
                for (int columnIndex = 0; columnIndex < effectiveType.getColumnCount(null); columnIndex++) {
                  names.add(getColumnNameConstant(attr, columnIndex));
                }
              }
            }
          }

          if (multiInheritance) {
            out.print(source[93]);
            out.print(pdoClass);
            out.print(source[94]);
            out.print(pdoClass);
            out.print(source[95]);
          }
          else {
            out.print(source[96]);
          }

          if (getEntity().isEmbedded()) {
            out.print(source[97]);
          }
          else {
            out.print(source[98]);
            out.print(multiInheritance ? "CLASSVARIABLES." : "");
            out.print(source[99]);
          }

          for (Relation rel : getEntity().getRelations()) {
            if (rel.isEmbedding()) {
              out.print(source[100]);
              out.print(rel.getGetterName());
              out.print(source[101]);
            }
          }

          // The last name gets a different ending: for names A, B, C on a table-backed entity the
          // lines read A + SQL_COMMA +, B + SQL_COMMA +, C +, while an embedded entity ends with +
          // Backend.SQL_COMMA; instead.
          int count = 0;
          // The column names of an embedded entity are prefixed at runtime with getColumnPrefix().
          String prefix = getEntity().isEmbedded() ? "getColumnPrefix() + " : "";
          for (String name : names) {

            String lineSep = (count == names.size() - 1) ?
                                (getEntity().isEmbedded() ? " + Backend.SQL_COMMA;" : " +") :
                                " + Backend.SQL_COMMA +";

            out.print(source[102]);
            out.print(prefix);
            out.print(name);
            out.print(lineSep);
            out.print(source[103]);

            count++;
          }

          if (!getEntity().isEmbedded()) {

            out.print(source[104]);

            // count gives the number of further placeholders; for example, 5 names of which 1 is
            // backend-specific, plus 2 embedded table attributes, gives 5 - 1 - 1 + 2 = 5, while 1
            // prints the single-placeholder fragment and 0 prints nothing.
            count = names.size() - bsAttrs.size() - 1 + getEmbeddedTableAttributes().size();
            if (count == 1) {
              out.print(source[105]);
            }
            else if (count > 1) {
              out.print(source[106]);
              out.print(count);
              out.print(source[107]);
            }

            // handle possible backend-specific types
            boolean onlyBsAttrs = count < 0;
            // Backend-specific attributes are counted by data type, so two attributes of the same
            // type give a single entry with a count of 2.
            Map<DataType<?>,Integer> typeCountMap = new HashMap<>();
            for (Map.Entry<Attribute,DataType<?>> entry : bsAttrs.entrySet()) {
              DataType<?> dataType = entry.getValue();
              Integer typeCount = typeCountMap.get(dataType);
              if (typeCount == null) {
                typeCountMap.put(dataType, 1);
              }
              else {
                typeCountMap.put(dataType, typeCount + 1);
              }
            }
            // count is reused as a position counter, and count >= size holds only for the last
            // entry, which is the only one that can receive the " - 1".
            count = 0;
            for (Map.Entry<DataType<?>,Integer> entry : typeCountMap.entrySet()) {
              count++;
              DataType<?> dataType = entry.getKey();
              int typeCount = entry.getValue();

              // For example, a count of 2 gives the factor " * 2", which becomes " * 2 - 1" when
              // only backend-specific attributes exist.
              String factor = typeCount > 1 ? " * " + typeCount : "";
              if (onlyBsAttrs && count >= typeCountMap.size()) {
                factor += " - 1";
              }
              out.print(source[108]);
              out.print(dataType.getDataTypeConstant());
              out.print(source[109]);
              out.print(factor);
              out.print(source[110]);
            }

            out.print(source[111]);
          }

          out.print(source[112]);

          // The name list is rebuilt for the update statement, which also leaves out the id or
          // serial attribute.
          names.clear();

          for (Attribute attr : attributes) {

            DataType<?> effectiveType = getEffectiveDataType(attr);
            if (!attr.getOptions().isMute() && !attr.getOptions().isReadOnly() && !isIdOrSerialAttribute(attr)) {
              if (effectiveType.isColumnCountBackendSpecific()) {
                // adjust questionmark count and column names
                names.add(effectiveType.getDataTypeConstant() + ".createColumnNamesAsString(backend, " +
                          getColumnNameConstant(attr, -1) + ", Backend.SQL_EQUAL_PAR_COMMA)");
              }
              else {
                for (int columnIndex = 0; columnIndex < effectiveType.getColumnCount(null); columnIndex++) {
                  names.add(getColumnNameConstant(attr, columnIndex));
                }
              }
            }
          }

          // An entity without a primary key gets no update statement.
          if (!getEntity().getOptions().isNoPrimaryKey()) {

            if (multiInheritance) {
              out.print(source[113]);
              out.print(pdoClass);
              out.print(source[114]);
              out.print(pdoClass);
              out.print(source[115]);
            }
            else {
              out.print(source[116]);
            }

            if (getEntity().isEmbedded()) {
              out.print(source[117]);
            }
            else {
              out.print(source[118]);
              out.print(multiInheritance ? "CLASSVARIABLES." : "");
              out.print(source[119]);
            }

            for (Relation rel : getEntity().getRelations()) {
              if (rel.isEmbedding()) {
                out.print(source[120]);
                out.print(rel.getGetterName());
                out.print(source[121]);
              }
            }

            // checkSerial is false only for a sub entity in a multi-inheritance hierarchy; in that
            // case the last column is printed without a trailing concatenation and the statement
            // is closed by its own fragment.
            boolean checkSerial = !multiInheritance || getEntity().getSuperEntity() == null;
            int ncnt = 0;
            for (String name : names) {
              ncnt++;
              if (!checkSerial && ncnt == names.size()) {
                // last column without trailing concatenation
                out.print(source[122]);
                out.print(prefix);
                out.print(name);
                out.print(source[123]);
              }
              else {

                // On an embedded entity the last column ends the expression with ";"; every other
                // column continues it with " +".
                String tailStr = getEntity().isEmbedded() && ncnt == names.size() ? ";" : " +";
                out.print(source[124]);
                out.print(prefix);
                out.print(name);
                out.print(source[125]);
                out.print(tailStr);
                out.print(source[126]);
              }
            }
            if (!getEntity().isEmbedded()) {

              // When a multi-inheritance sub entity has no updatable columns, an additional
              // fragment is printed before the closing fragment.
              if (ncnt == 0 && !checkSerial) {
                out.print(source[127]);
              }
              if (checkSerial) {
                out.print(source[128]);
              }
              else {
                out.print(source[129]);
              }
            }

            out.print(source[130]);
          }
        }
      }

      // handle inheritance
      if (getEntity().getHierarchyInheritanceType() == InheritanceType.SINGLE && getEntity().getSuperEntity() != null) {

        out.print(source[131]);

        Entity topEntity = getEntity().getTopSuperEntity();
        List<Entity> superEntities = topEntity.getInheritanceChain(getEntity());
        for (Entity superEntity : superEntities) {
          out.print(source[132]);
          out.print(deriveClassNameForEntity(superEntity));
          out.print(source[133]);
        }
        List<Entity> subEntities = getEntity().getAllSubEntities();
        for (Entity subEntity : subEntities) {
          out.print(source[134]);
          out.print(deriveClassNameForEntity(subEntity));
          out.print(source[135]);
        }

        out.print(source[136]);
      }
      else if (multiInheritance) {

        // chain runs from the top entity down to this entity, and subs holds this entity's
        // descendants, ordered by inheritance level and then by class ID.
        Entity topEntity = getEntity().getTopSuperEntity();

        List<Entity> chain = topEntity.getInheritanceChain(getEntity());
        List<Entity> subs = orderByInheritanceLevelAndClassId(getEntity().getAllSubEntities());
        String topImplClass = deriveClassNameForEntity(topEntity);

        // The multi-inheritance write fragments are omitted for a read-only entity; the root of
        // the hierarchy and the other entities use different inner fragments.
        if (!readOnly) {
          out.print(source[137]);
          out.print(pdoClass);
          out.print(source[138]);
          out.print(pdoClass);
          out.print(source[139]);

          if (getEntity().isRootOfInheritanceHierarchy()) {
            out.print(source[140]);
          }
          else {
            out.print(source[141]);
          }

          out.print(source[142]);
        }

        out.print(source[143]);

            // The first chain entry gets no leading comma; the sub entities are inserted right
            // after the top entity, so a chain Top, Mid, This with subs S1, S2 is emitted as Top,
            // S1, S2, Mid, This.
            boolean needComma = false;
            for (Entity entity : chain) {

              String implClass = deriveClassNameForEntity(entity);

              // An entity with the mute option set uses a fragment that names its implementation
              // class twice.
              if (isMuteOptionSet(entity)) {
                out.print(source[144]);
                out.print(needComma ? "append(Backend.SQL_COMMA)." : "");
                out.print(source[145]);
                out.print(implClass);
                out.print(source[146]);
                out.print(implClass);
                out.print(source[147]);
              }
              else {
                out.print(source[148]);
                out.print(needComma ? "append(Backend.SQL_COMMA)." : "");
                out.print(source[149]);
                out.print(implClass);
                out.print(source[150]);
              }
              needComma = true;

              if (entity == topEntity) {
                // add all descending entities of topEntity, in order of inheritance-level and classId
                for (Entity sub : subs) {

                  implClass = deriveClassNameForEntity(sub);

                  if (isMuteOptionSet(sub)) {
                    out.print(source[151]);
                    out.print(implClass);
                    out.print(source[152]);
                    out.print(implClass);
                    out.print(source[153]);
                  }
                  else {
                    out.print(source[154]);
                    out.print(implClass);
                    out.print(source[155]);
                  }
                }
              }

            }

            out.print(source[156]);
            out.print(topImplClass);
            out.print(source[157]);
            out.print(topImplClass);
            out.print(source[158]);

              // Every chain entry after the top entity is paired with the top implementation
              // class.
              if (chain.size() > 1) {
                for (Entity entity : chain.subList(1, chain.size())) {

                  String implClass = deriveClassNameForEntity(entity);

                  out.print(source[159]);
                  out.print(implClass);
                  out.print(source[160]);
                  out.print(implClass);
                  out.print(source[161]);
                  out.print(topImplClass);
                  out.print(source[162]);
                  out.print(implClass);
                  out.print(source[163]);
                }
              }

              // Each sub entity is paired with the top implementation class in the same way as the
              // chain entries.
              for (Entity sub : subs) {
                String implClass = deriveClassNameForEntity(sub);

                out.print(source[164]);
                out.print(implClass);
                out.print(source[165]);
                out.print(implClass);
                out.print(source[166]);
                out.print(topImplClass);
                out.print(source[167]);
                out.print(implClass);
                out.print(source[168]);
              }

            out.print(source[169]);

            String implClass = deriveClassNameForEntity(topEntity);

            out.print(source[170]);
            out.print(implClass);
            out.print(source[171]);

            // The hierarchy root names only the PDO class; any other entity also names P when it
            // is abstract and the main class otherwise.
            if (getEntity().isRootOfInheritanceHierarchy()) {
              out.print(source[172]);
              out.print(pdoClass);
              out.print(source[173]);
              out.print(pdoClass);
              out.print(source[174]);
              out.print(pdoClass);
              out.print(source[175]);
              out.print(pdoClass);
              out.print(source[176]);
              out.print(pdoClass);
              out.print(source[177]);
            }
            else {
              out.print(source[178]);
              out.print(getEntity().isAbstract() ? "P" : mainClass);
              out.print(source[179]);
              out.print(pdoClass);
              out.print(source[180]);
              out.print(pdoClass);
              out.print(source[181]);
              out.print(getEntity().isAbstract() ? "P" : mainClass);
              out.print(source[182]);
              out.print(pdoClass);
              out.print(source[183]);
              out.print(pdoClass);
              out.print(source[184]);
              out.print(getEntity().isAbstract() ? "P" : mainClass);
              out.print(source[185]);
              out.print(pdoClass);
              out.print(source[186]);
            }
      }
      else if (isMuteOptionSet(getEntity()) && !getEntity().isEmbedded()) {
        out.print(source[187]);
      }
    }

    // This loop produces the accessors in both normal and mock mode; mute attributes get nothing
    // at all.
    for (Attribute attr : getEntity().getAttributes()) {

      if (attr.getOptions().isMute()) {
        continue;
      }

      // One declared, non-derived attribute is enough to enable the snapshot revert block later
      // on.
      if (!attr.getOptions().isNoDeclare() && !isAttributeDerived(attr)) {
        generateSnapshot = true;
      }

      // An attribute without methods gets only a comment fragment, and only when it is not marked
      // as coming from the super entity.
      if (attr.getOptions().isNoMethod()) {
        // skip this attribute
        if (!attr.getOptions().isFromSuper()) {
          out.print(source[188]);
          out.print(attr);
          out.print(source[189]);
          out.print(attr.getOptions().getComment());
          out.print(source[190]);
        }
        continue;
      }

      // The access scope sets the visibility of the getter and is the starting value for the
      // setter's visibility.
      String protection = attr.getOptions().getAccessScope().toString();
      String type = attr.getJavaType();
      String methodSuffix = attr.getMethodNameSuffix();
      String getter = attr.getGetterName();
      String setter = attr.getSetterName();

      // A write-only attribute gets a placeholder fragment in place of a getter, but its setter is
      // still generated.
      if (attr.getOptions().isWriteOnly()) {
        out.print(source[191]);
        out.print(attr);
        out.print(source[192]);
      }
      else {

        // With noif or a hidden attribute the getter carries a full doc comment with the long
        // comment, the doc tag, the ordinal and the quoted doc tag; otherwise a shorter fragment
        // is used.
        if (noif || attr.isHidden()) {
          out.print(source[193]);
          out.print(attr.getName());
          out.print(source[194]);
          out.print(createMultiLineComment("   * ", attr.getOptions().getLongComment()));
          out.print(source[195]);
          out.print(createDocTagComment(attr));
          out.print(source[196]);
          out.print(attr.getOrdinal());
          out.print(source[197]);
          out.print(StringHelper.toDoubleQuotes(createDocTagComment(attr)));
          out.print(source[198]);
        }
        else {
          out.print(source[199]);
        }


        // The getter receives every hidden annotation that is not marked as setter-only.
        for (String annotation : attr.getOptions().getAnnotations()) {
          AnnotationOption anno = new AnnotationOption(annotation);
          if (anno.isHidden() && !anno.isSetterOnly()) {
            out.print(source[200]);
            out.print(anno.getAnnotation());
            out.print(source[201]);
          }
        }

        out.print(source[202]);
        out.print(protection);
        out.print(source[203]);
        out.print(type);
        out.print(source[204]);
        out.print(getter);
        out.print(source[205]);
        out.print(attr.getName());
        out.print(source[206]);
      }

      if (attr.getOptions().isReadOnly()) {
        out.print(source[207]);
        out.print(attr);
        out.print(source[208]);
      }
      else {
        String setterProtection = protection;
        // The override form is used only when interfaces are generated, the scope is public and
        // the attribute is not hidden.
        boolean useOverride = !noif && "public".equals(protection) && !attr.isHidden();

        Relation rel = attr.getRelation();
        // A relation attribute whose selection type is not ALWAYS gets an internal setter,
        // protected in an abstract entity and private otherwise, and never in the override form.
        if (rel != null && rel.getSelectionType() != SelectionType.ALWAYS) {
          // "internal" setter
          setterProtection = getEntity().isAbstract() ? "protected" : "private";
          useOverride = false;
        }

        if (!useOverride) {
          out.print(source[209]);
          out.print(attr.getName());
          out.print(source[210]);
          out.print(createMultiLineComment("   * ", attr.getOptions().getLongComment()));
          out.print(source[211]);
          out.print(attr.getName());
          out.print(source[212]);
          out.print(createDocTagComment(attr));
          out.print(source[213]);
        }
        else {
          out.print(source[214]);
        }


        for (String annotation : attr.getOptions().getAnnotations()) {
          AnnotationOption anno = new AnnotationOption(annotation);
          // The setter receives hidden annotations that are setter-only or meant for both setter
          // and getter.
          if (anno.isHidden() && (anno.isSetterOnly() || anno.isSetterAndGetter())) {
            out.print(source[215]);
            out.print(anno.getAnnotation());
            out.print(source[216]);
          }
        }

        out.print(source[217]);
        out.print(setterProtection);
        out.print(source[218]);
        out.print(setter);
        out.print(source[219]);
        out.print(type);
        out.print(source[220]);
        out.print(attr.getName());
        out.print(source[221]);

        // A Timestamp setter gets an extra fragment that carries the attribute's UTC flag as a
        // true or false literal.
        if (type.equals("Timestamp")) {
          out.print(source[222]);
          out.print(attr.getName());
          out.print(source[223]);
          out.print(attr.getOptions().isUTC() ? "true" : "false");
          out.print(source[224]);
        }
        // Mutable data types get an extra fragment that names the attribute.
        if (attr.getDataType().isMutable()) {
          out.print(source[225]);
          out.print(attr.getName());
          out.print(source[226]);
        }

        // In mock mode the mock setter body takes precedence over any tracking variant.
        if (generateMock) {
          out.print(source[227]);
          out.print(attr.getName());
          out.print(source[228]);
          out.print(attr.getName());
          out.print(source[229]);
        }
        else if (isTracked()) {
          // track changes of attributes

          if (isFullTracked()) {
            if (attr.getDataType().isPrimitive()) {
              out.print(source[230]);
              out.print(attr.getName());
              out.print(source[231]);
              out.print(attr.getName());
              out.print(source[232]);
              // The upper-cased name uses Locale.ROOT so that the generated constant name does not
              // depend on the default locale; for example, a Turkish locale would otherwise turn i
              // into a dotted capital I.
              out.print(attr.getName().toUpperCase(Locale.ROOT));
              out.print(source[233]);
              out.print(attr.getName());
              out.print(source[234]);
              out.print(attr.getName());
              out.print(source[235]);
              out.print(attr.getName());
              out.print(source[236]);
              out.print(attr.getName());
              out.print(source[237]);
            }
            else {
              out.print(source[238]);
              out.print(attr.getName());
              out.print(source[239]);
              out.print(attr.getName());
              out.print(source[240]);
              out.print(attr.getName().toUpperCase(Locale.ROOT));
              out.print(source[241]);
              out.print(attr.getName());
              out.print(source[242]);
              out.print(attr.getName());
              out.print(source[243]);
              out.print(attr.getName());
              out.print(source[244]);
              out.print(attr.getName());
              out.print(source[245]);
            }
          }
          else {
            if (attr.getDataType().isPrimitive()) {
              out.print(source[246]);
              out.print(attr.getName());
              out.print(source[247]);
              out.print(attr.getName());
              out.print(source[248]);
              out.print(attr.getName());
              out.print(source[249]);
              out.print(attr.getName());
              out.print(source[250]);

              // Without full tracking, attribute tracking adds a section to the setter for each
              // attribute, using the upper-cased name as well.
              if (isAttracked()) {
                out.print(source[251]);
                out.print(attr.getName());
                out.print(source[252]);
                out.print(attr.getName().toUpperCase(Locale.ROOT));
                out.print(source[253]);
                out.print(attr.getName());
                out.print(source[254]);
                out.print(attr.getName());
                out.print(source[255]);
              }

              out.print(source[256]);
            }
            else {
              out.print(source[257]);
              out.print(attr.getName());
              out.print(source[258]);
              out.print(attr.getName());
              out.print(source[259]);
              out.print(attr.getName());
              out.print(source[260]);
              out.print(attr.getName());
              out.print(source[261]);

              if (isAttracked()) {
                out.print(source[262]);
                out.print(attr.getName());
                out.print(source[263]);
                out.print(attr.getName().toUpperCase(Locale.ROOT));
                out.print(source[264]);
                out.print(attr.getName());
                out.print(source[265]);
                out.print(attr.getName());
                out.print(source[266]);
              }

              out.print(source[267]);
            }
          }
        }
        else {
          // Untracked and non-mock setters use the plain fragment that names the attribute twice.
          out.print(source[268]);
          out.print(attr.getName());
          out.print(source[269]);
          out.print(attr.getName());
          out.print(source[270]);
        }

        out.print(source[271]);

        // Attribute tracking adds a second method for each attribute, named with the method suffix
        // and documented in full when noif is set or the attribute is hidden.
        if (isAttracked()) {

          if (noif || attr.isHidden()) {
            out.print(source[272]);
            out.print(attr.getName());
            out.print(source[273]);
            out.print(attr.getName());
            out.print(source[274]);
          }
          else {
            out.print(source[275]);
          }

          out.print(source[276]);
          out.print(protection);
          out.print(source[277]);
          out.print(methodSuffix);
          out.print(source[278]);

          if (isFullTracked()) {
            if (attr.getDataType().isPrimitive()) {
              out.print(source[279]);
              out.print(attr.getName());
              out.print(source[280]);
              out.print(attr.getName());
              out.print(source[281]);
            }
            else {
              out.print(source[282]);
              out.print(attr.getName());
              out.print(source[283]);
              out.print(attr.getName());
              out.print(source[284]);
            }
          }
          else {
            out.print(source[285]);
            out.print(attr.getName());
            out.print(source[286]);
          }

          out.print(source[287]);
        }

        // Full tracking adds a further method for each attribute, built from its Java type, its
        // getter and its name.
        if (isFullTracked()) {

          if (noif || attr.isHidden()) {
            out.print(source[288]);
            out.print(attr.getName());
            out.print(source[289]);
            out.print(attr.getName());
            out.print(source[290]);
          }
          else {
            out.print(source[291]);
          }

          out.print(source[292]);
          out.print(protection);
          out.print(source[293]);
          out.print(attr.getJavaType());
          out.print(source[294]);
          out.print(getter);
          out.print(source[295]);
          out.print(attr.getName());
          out.print(source[296]);
        }
      }
    }

    if (!generateMock) {

      // The revert block exists only for a PDO, and only if the accessor loop found a declared,
      // non-derived attribute.
      if (isPdo() && generateSnapshot) {

        boolean needRevertAttributes = false;
        for (Attribute attr : getEntity().getAttributes()) {
          // The block is emitted only when at least one non-mute attribute is neither derived nor
          // shallow.
          if (!attr.getOptions().isMute() && !isAttributeDerived(attr) && !attr.getOptions().isShallow()) {
            needRevertAttributes = true;
            break;
          }
        }

        if (needRevertAttributes) {

          out.print(source[297]);
          out.print(mainClass);
          // An abstract entity's type is written as mainClass<T,?>.
          out.print(getEntity().isAbstract() ? "<T,?>" : "");
          out.print(source[298]);

          for (Attribute attr : getEntity().getAttributes()) {
            // Each revertable attribute is restored, and tracking adds a step that uses the
            // full-tracking fragment or the attribute-tracking fragment.
            if (!attr.getOptions().isNoDeclare() && !isAttributeDerived(attr) && !attr.getOptions().isShallow() && !attr.getOptions().isMute()) {

              out.print(source[299]);
              out.print(attr.getName());
              out.print(source[300]);
              out.print(attr.getName());
              out.print(source[301]);

              if (isAttracked()) {

                if (isFullTracked()) {
                  out.print(source[302]);
                  out.print(attr.getName());
                  out.print(source[303]);
                  out.print(attr.getName());
                  out.print(source[304]);
                }
                else {
                  out.print(source[305]);
                  out.print(attr.getName());
                  out.print(source[306]);
                  out.print(attr.getName());
                  out.print(source[307]);
                }
              }
            }
          }

          out.print(source[308]);
        }
      }

      if (generateCreateNormText) {

        out.print(source[309]);

        // The normtext method uses the getters of the entity's own normtext attributes first and
        // then the getters of the embedding relations.
        for (Attribute attr : getEntity().getAttributes()) {
          if (attr.getOptions().isPartOfNormText()) {
            out.print(source[310]);
            out.print(attr.getGetterName());
            out.print(source[311]);
          }
        }
        for (Relation rel : getEntity().getRelations()) {
          if (rel.isEmbedding()) {
            boolean hasNormText = false;
            // An embedding relation takes part only if its foreign entity has a normtext
            // attribute, either directly or among its embedded attributes, with the direct check
            // done first.
            for (Attribute attr : rel.getForeignEntity().getAttributes()) {
              if (attr.getOptions().isPartOfNormText()) {
                hasNormText = true;
                break;
              }
            }
            if (!hasNormText) {
              for (Attribute attr : rel.getForeignEntity().getEmbeddedAttributes()) {
                if (attr.getOptions().isPartOfNormText()) {
                  hasNormText = true;
                  break;
                }
              }
            }
            if (hasNormText) {
              out.print(source[312]);
              out.print(rel.getGetterName());
              out.print(source[313]);
            }
          }
        }

        out.print(source[314]);
      }


      if (generatePresetVirgin) {

        out.print(source[315]);

        // Each preset assigns the attribute's new-value text exactly as it appears in the model.
        for (Attribute attr : getEntity().getAttributes()) {
          String newValue = attr.getOptions().getNewValue();
          if (newValue != null) {
            out.print(source[316]);
            out.print(attr.getName());
            out.print(source[317]);
            out.print(newValue);
            out.print(source[318]);
          }
        }

        out.print(source[319]);
      }


      if (generateSelectByUDK) {
        // The domain-key selection is generated only for a non-empty unique domain key that
        // differs from the super entity's key under list equality, so an inherited, unchanged key
        // is not generated again.
        List<Attribute> udk = getEntity().getUniqueDomainKey();
        if (!udk.isEmpty()) {
          List<Attribute> superUdk = null;
          if (getEntity().getSuperEntity() != null) {
            superUdk = getEntity().getSuperEntity().getUniqueDomainKey();
          }
          if (superUdk == null || !udk.equals(superUdk)) {
            Set<Entity> components = getEntity().getAllComponents();
            StringBuilder attribs = new StringBuilder();
            // The key attributes are joined with spaces, and attributes of component entities are
            // qualified with their entity's string form and a dot; for example, a from this entity
            // and b from component E give "a E.b".
            for (Attribute attribute: udk) {
              if (!attribs.isEmpty()) {
                attribs.append(" ");
              }
              if (components.contains(attribute.getEntity())) {
                attribs.append(attribute.getEntity()).append(".");
              }
              attribs.append(attribute.getName());
            }

            out.print(source[320]);
            out.print(attribs);
            out.print(source[321]);
          }
        }
      }
    }
  }
}
