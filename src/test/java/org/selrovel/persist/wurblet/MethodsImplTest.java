/*
 * Runs the MethodsImpl wurblet against the example model for an entity, with the class name
 * org.example.<Entity>PersistenceImpl, and checks the generated text by substring. The returned
 * text is the collected import lines, a blank line, then the body. One test parses every entity's
 * output with the system Java compiler, and the last one starts a separate JVM to check the exit
 * code and error output of a failing run.
 */
package org.selrovel.persist.wurblet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import com.sun.source.util.JavacTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.selrovel.model.Entity;
import org.selrovel.model.Model;
import org.wurbelizer.Wurbelizer;

/**
 * The jobs of MethodsImpl, each run as the start command does.
 */
public class MethodsImplTest {

  /**
   * The path is relative, so it resolves only when the working directory is the project root.
   */
  private static final String MODEL = "src/test/resources/example.model";

  /** Runs MethodsImpl for an entity of the example model. */
  private static String wurbel(String entity, String... options) throws Exception {
    // The model path is always the first argument, and the options keep their leading dashes so
    // the wurblet can tell them apart. For example, wurbel("Invoice", "--remote") passes the model
    // path and "--remote" for class org.example.InvoicePersistenceImpl.
    String[] args = new String[options.length + 1];
    args[0] = MODEL;
    System.arraycopy(options, 0, args, 1, options.length);
    return Wurbelizer.wurbel(MethodsImpl.class.getName(), "org.example." + entity + "PersistenceImpl", args);
  }

  /** The output for every entity parses as the body of a Java class. */
  @Test
  public void everyEntityParses() throws Exception {
    for (Entity entity : Model.load(Path.of(MODEL)).getEntities()) {
      // Each entity is tried with two option sets, one with the remote and full-tracking code and
      // one with the mock and noif variants.
      for (String[] options : new String[][] { { "--remote", "--fulltracked" }, { "--mock", "--noif" } }) {
        // Import lines are removed because they cannot stand inside a class body. (?m) makes ^ and
        // $ match at each line.
        String body = wurbel(entity.getName(), options).replaceAll("(?m)^import .*$", "");
        JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///X.java"), JavaFileObject.Kind.SOURCE) {
          @Override
          public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            return "class X {" + body + "}";
          }
        };
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        ((JavacTask) ToolProvider.getSystemJavaCompiler().getTask(null, null, diagnostics, null, null, List.of(file))).parse();
        // Comparing against an empty list makes a failure print the diagnostics, and the message
        // adds the entity, the options and the body.
        assertEquals(List.of(), diagnostics.getDiagnostics(), entity + " " + List.of(options) + ":\n" + body);
      }
    }
  }

  /** Asserts that the text holds each of the lines. */
  private static void assertHas(String text, String... lines) {
    for (String line : lines) {
      // This is a plain substring test, so expected snippets must match the generated indentation
      // and line breaks exactly.
      assertTrue(text.contains(line), line + " missing in:\n" + text);
    }
  }

  /** Asserts that the text holds none of the lines. */
  private static void assertHasNot(String text, String... lines) {
    for (String line : lines) {
      assertFalse(text.contains(line), line + " found in:\n" + text);
    }
  }

  /** Job 1: columns, reading, binding, SQL, order by and accessors. */
  @Test
  public void plainEntity() throws Exception {
    String invoice = wurbel("Invoice");
    // The two-column types BMoney and OffsetDateTime are not predefined, so they are read and
    // bound through the generic get and set with their DataType constant. ndx advances by the
    // count that set returns, not by one. The parameter list adds the OffsetDateTime column count
    // to the five single-column parameters.
    assertHas(invoice, "rs.configureColumn(CN_TOTAL_1);", "number = StringHelper.trim(rs.getString(), 20);",
              "total = rs.get(DataType.BMONEY, false, null);", "sentAt = rs.getTimestamp(true);\n    if (sentAt != null) {",
              "st.setString(++ndx, StringHelper.trim(number, 20));", "ndx += st.set(DataType.OFFSETDATETIME, ndx + 1, dueAt, false, null);",
              "DataType.OFFSETDATETIME.createColumnNamesAsString(backend, CN_DUEAT, Backend.SQL_COMMA) + Backend.SQL_COMMA +",
              "Backend.SQL_PAR_COMMA.repeat(5) +\n        Backend.SQL_PAR_COMMA.repeat(DataType.OFFSETDATETIME.getColumnCount(backend)) +",
              "CN_CUSTOMERID + Backend.SQL_EQUAL_PAR_COMMA +\n        CN_SERIAL + Backend.SQL_EQUAL + CN_SERIAL",
              "return CN_NUMBER + Backend.SQL_SORTASC + Backend.SQL_COMMA + CN_ISSUED + Backend.SQL_SORTDESC;",
              "@Override\n  @NotNull\n  public String getNumber() {", "@Positive\n  public long getCustomerId()",
              "@Positive\n  private void setCustomerId(long customerId) {", "// total is read-only: no setter");
    // total is read-only, so no setter may appear anywhere, and @NotNull must stay on the getter
    // and never precede a setter.
    assertHasNot(invoice, "setTotal", "CN_TOTAL +", "@NotNull\n  public void");
    assertHas(wurbel("Customer"), "@Persistent(ordinal = 0, comment = \"the name of the customer\")\n  public String getName()");
    // InvoiceLine's amount is read and bound through its accessors rather than the field, unlike
    // Invoice's attributes.
    assertHas(wurbel("InvoiceLine"), "// text has no accessors: the text of the line", "// scan is write-only: no getter",
              "scan = rs.getBinary(1024);", "setAmount(rs.getDouble());", "st.setDouble(++ndx, getAmount());");
  }

  /** Job 2: the remote delegate and its import. */
  @Test
  public void remote() throws Exception {
    String line = wurbel("InvoiceLine", "--remote");
    // The imports come first in the output, so the rmi import must be the very first line.
    assertTrue(line.startsWith("import org.example.rmi.*;\n"), line);
    assertHas(line, "public InvoiceLineRemoteDelegate getRemoteDelegate() {\n    return (InvoiceLineRemoteDelegate) super");
    // Party's delegate keeps its type parameters in the return type.
    assertHas(wurbel("Party", "--remote"), "public PartyRemoteDelegate<T,P> getRemoteDelegate()");
    // Without --remote there is neither an import nor a delegate getter.
    assertHasNot(wurbel("InvoiceLine"), "import", "getRemoteDelegate");
  }

  /** Job 3: tracked, attracked and fulltracked setters, queries and revert. */
  @Test
  public void tracking() throws Exception {
    String tracked = wurbel("Customer", "--tracked");
    // --tracked keeps one object-wide flag, set only when the new value differs.
    assertHas(tracked, "if (!Objects.equals(this.name, name)) {\n      setModified(true);\n      this.name = name;\n    }");
    assertHasNot(tracked, "nameModified", "Persisted");
    // --attracked adds a flag per attribute, reports each change through attributeModified, and
    // restores the flags from the snapshot.
    assertHas(wurbel("Customer", "--attracked"), "this.nameModified = false;", "nameModified = true;\n      attributeModified(CN_NAME, \"name\", name);",
              "public boolean isNameModified() {\n    return nameModified;", "this.nameModified = snapshot.nameModified;");
    String full = wurbel("Invoice", "--fulltracked");
    // --fulltracked keeps a persisted copy of each attribute and derives the modified state by
    // comparing against it.
    assertHas(full, "this.idPersisted = this.id;", "if (!Objects.equals(number, numberPersisted)) {\n      return true;",
              "if (this.customerId != customerId) {\n      attributeModified(CN_CUSTOMERID, \"customerId\", customerId);",
              "public String getNumberPersisted() {", "public boolean isIssuedModified() {\n    return !Objects.equals(issued, issuedPersisted);",
              "this.numberPersisted = snapshot.numberPersisted;");
    // id and the read-only total take no part in the modified checks, and the object-wide
    // setModified call is not generated.
    assertHasNot(full, "if (id != idPersisted)", "Objects.equals(total, totalPersisted)) {\n      return", "setModified(true)");
  }

  /** Job 4: an embedded part and the calls of its embedding entity. */
  @Test
  public void embedded() throws Exception {
    String address = wurbel("Address");
    // Every column name of the embedded part carries getColumnPrefix(), so one part type can sit
    // in several places of a table.
    assertHas(address, "public boolean isEmbedded()", "rs.configureColumn(getColumnPrefix() + CN_STREET);",
              "public int setFields(StatementWrapper st, int ndx) {", "getColumnPrefix() + CN_CITY + Backend.SQL_COMMA;",
              "getColumnPrefix() + CN_CITY + Backend.SQL_EQUAL_PAR_COMMA;");
    // An embedded part has no table, section or snapshot revert of its own.
    assertHasNot(address, "getTableName()", "configureSection", "revertAttributesToSnapshot");
    // Customer calls its Address for every step and threads ndx through the returned value of
    // setFields. repeat(4) covers Customer's four mapped attributes; the address columns come from
    // the address's own insert SQL.
    assertHas(wurbel("Customer"), "getAddress().configureColumns(rs);", "getAddress().getFields(rs);",
              "ndx = getAddress().setFields(st, ndx);", "getAddress().createInsertSql(backend) +\n        CN_TAG",
              "Backend.SQL_PAR_COMMA.repeat(4) +", "getAddress().createUpdateSql(backend) +");
  }

  /** Job 5: single-table, multi-table and plain inheritance. */
  @Test
  public void inheritance() throws Exception {
    // Book's binding starts from the ndx returned by its superclass, and the class list runs
    // through the Product hierarchy in chain order.
    assertHas(wurbel("Book"), "return new int[] { 32 };", "int ndx = super.setFields(st);",
              "      ProductPersistenceImpl.class,\n      BookPersistenceImpl.class,\n      EBookPersistenceImpl.class,\n");
    // Product gets neither insert SQL nor leaf class ids, unlike its sub entity Book.
    assertHasNot(wurbel("Product"), "createInsertSql", "getLeafClassIds");
    String person = wurbel("Person");
    // Person, in a MULTI hierarchy, binds its own level with setFieldsPerson, sets the id
    // explicitly, and joins Party's table with JOIN for Person and LEFT JOIN for Employee. Its
    // class variables come from Party, and insertion runs the superclass level before its own.
    assertHas(person, "public int setFieldsPerson(StatementWrapper st) {", "st.setLong(++ndx, getId());",
              "Backend.SQL_INSERT_INTO + CLASSVARIABLES.getTableName()", "CN_BORN + Backend.SQL_EQUAL_PAR +\n        Backend.SQL_WHERE + CN_ID + Backend.SQL_EQUAL_PAR;",
              "new ClassVariables<>(Person.class, false);",
              "sql.append(PartyPersistenceImpl.CLASSVARIABLES.getColumnNames());\n    sql.append(Backend.SQL_COMMA).append(EmployeePersistenceImpl",
              ".append(PersonPersistenceImpl.getSqlMuteFields());\n    sql.append(Backend.SQL_FROM).append(PartyPersistenceImpl",
              "sql.append(Backend.SQL_JOIN).append(PersonPersistenceImpl", "sql.append(Backend.SQL_LEFT_JOIN).append(EmployeePersistenceImpl",
              "return PartyPersistenceImpl.CLASSVARIABLES;", "super.insertPlain();\n    insertLevel((PersonPersistenceImpl p, StatementWrapper st)");
    // The root Party is abstract and inserts its own level through insertLevel.
    assertHas(wurbel("Party"), "public boolean isAbstract()", "new ClassVariables<>(Party.class, true);",
              "insertLevel((p, st) -> p.setFieldsParty(st), createInsertSqlParty(getBackend()));");
    // Tagged gets no field reading or insert SQL, while Customer reads the tag attribute itself.
    assertHasNot(wurbel("Tagged"), "getFields", "createInsertSql");
    assertHas(wurbel("Customer"), "tag = rs.getString();", "public String getSqlSelectAllFields()");
  }

  /** Job 6: root flags, root ids and the select by unique domain key. */
  @Test
  public void composites() throws Exception {
    String invoice = wurbel("Invoice");
    // Invoice is a composite root, its own id is the root id, and its unique domain key select
    // names the component attribute qualified by entity.
    assertHas(invoice, "public boolean isRootEntity()", "public long getRootId() {\n    return id;",
              "public int getRootClassId() {\n    return 10;", "selectByUniqueDomainKey SelectByUniqueDomainKey number InvoiceLine.position\n");
    // A component reports the root's class id and takes its root id from its invoiceId.
    assertHas(wurbel("InvoiceLine"), "public long getRootId() {\n    return invoiceId;", "public int getRootClassId() {\n    return 10;");
    assertHasNot(wurbel("InvoiceLine"), "isRootEntity", "selectByUniqueDomainKey");
    assertHas(wurbel("Product"), "SelectByUniqueDomainKey label\n");
    // Book inherits Product's key, so only Product gets the select.
    assertHasNot(wurbel("Book"), "selectByUniqueDomainKey");
    // An entity outside any composite gets no root methods.
    assertHasNot(wurbel("Customer"), "getRootId", "getRootClassId");
  }

  /** Job 7: norm text and presets of a new object. */
  @Test
  public void normTextAndPresets() throws Exception {
    assertHas(wurbel("Invoice"), "buf.append(' ').append(getNumber());\n    return",
              "public void presetVirgin() {\n    super.presetVirgin();\n    this.issued = Date.valueOf(LocalDate.now());\n  }");
    // The norm text of Customer appends the one of its embedded Address.
    assertHas(wurbel("Customer"), "buf.append(' ').append(getName());\n    buf.append(' ').append(getAddress().createNormText());");
    assertHasNot(wurbel("Customer"), "presetVirgin");
    assertHasNot(wurbel("Book"), "createNormText");
  }

  /** Job 8: noif, noudk, noisroot and mock. */
  @Test
  public void switches() throws Exception {
    // With --noif the @Persistent annotation and the javadoc are written on the accessors
    // themselves.
    assertHas(wurbel("Invoice", "--noif"), "@Persistent(ordinal = 0, comment = \"id\")\n  public long getId()",
              "   * @param id id\n   */\n  public void setId(long id)");
    assertHasNot(wurbel("Invoice", "--noudk", "--noisroot"), "selectByUniqueDomainKey", "isRootEntity");
    // --mock overrides --tracked and --remote: the setter only assigns, and no persistence,
    // tracking or import code appears.
    String mock = wurbel("Invoice", "--mock", "--tracked", "--remote");
    assertHas(mock, "public void setNumber(String number) {\n    this.number = number;\n  }");
    assertHasNot(mock, "import", "getFields", "createInsertSql", "setModified", "revertAttributesToSnapshot", "presetVirgin");
  }

  /** Job 9: an unknown entity or a bad model line fails with the cause and exit code 1. */
  @Test
  public void failure(@TempDir Path dir) throws Exception {
    Path bad = Files.writeString(dir.resolve("bad.model"), "entity A 1\nattribute Money m\n");
    String[][] runs = {
      { "org.example.NonePersistenceImpl", MODEL, "unknown entity None" },
      { "org.example.APersistenceImpl", bad.toString(), "line 2: unknown type Money" },
    };
    for (String[] run : runs) {
      // A separate JVM is needed because a failing main calls System.exit, which would end the
      // test JVM. It reuses the test classpath and requires java on the path.
      Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Wurbelizer.class.getName(),
                                           MethodsImpl.class.getName(), run[0], run[1]).start();
      // Reading the error stream fully before waitFor keeps the child from blocking on a full
      // pipe.
      String err = new String(process.getErrorStream().readAllBytes());
      assertEquals(1, process.waitFor());
      // substring(12) drops the 12 characters of "org.example.", leaving for example
      // "NonePersistenceImpl". The expected text is the failed line, then the cause message on a
      // line of its own.
      assertHas(err, "wurblet MethodsImpl for " + run[0].substring(12) + " failed\n", run[2]);
    }
  }
}
