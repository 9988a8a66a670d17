/*
 * Checks the example model's navigation results by comparing the toString forms of lists and
 * entities, so the order of entities and attributes in example.model is part of what is tested. A
 * final test writes small bad models to a temporary file and checks the exact ModelException
 * message, line number included.
 */
package org.selrovel.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The model rules the generated code rests on, and the parser's errors.
 */
public class ModelTest {

  private final Model model;

  /** Loads the example model. */
  public ModelTest() throws ModelException {
    // JUnit Jupiter creates a new instance for each test method by default, so every test gets a
    // freshly loaded model. The relative path means the tests must run from the project root.
    model = Model.load(Path.of("src/test/resources/example.model"));
  }

  /** Chains, sub and leaf entities, inheritance types. */
  @Test
  public void inheritance() {
    Entity product = model.getEntity("Product");
    Entity eBook = model.getEntity("EBook");
    // The chain runs from the root down to the given entity, each level once.
    assertEquals("[Product, Book, EBook]", product.getInheritanceChain(eBook).toString());
    assertEquals("[Book, EBook]", product.getAllSubEntities().toString());
    assertEquals("[Employee, Company]", model.getEntity("Party").getLeafEntities().toString());
    assertEquals(InheritanceType.MULTI, model.getEntity("Employee").getHierarchyInheritanceType());
    // The hierarchy can be MULTI while the entity's own inheritance type is NONE, so the two
    // getters are not interchangeable.
    assertEquals(InheritanceType.NONE, model.getEntity("Employee").getInheritanceType());
    assertTrue(model.getEntity("Party").isRootOfInheritanceHierarchy());
    assertFalse(model.getEntity("Person").isRootOfInheritanceHierarchy());
  }

  /** Own, inherited, mapped, embedded and table attributes. */
  @Test
  public void attributes() {
    Entity customer = model.getEntity("Customer");
    assertEquals("[tag, name, vip, invoiceCount]", customer.getMappedAttributes().toString());
    assertEquals("[street, city]", customer.getEmbeddedAttributes().toString());
    // The table attributes are the mapped ones followed by the embedded ones, in that order.
    assertEquals("[tag, name, vip, invoiceCount, street, city]", customer.getTableAttributes().toString());
    assertTrue(model.getEntity("Address").isEmbedded());
    assertFalse(customer.isEmbedded());
    Entity employee = model.getEntity("Employee");
    assertEquals("[name, born, nickname, staffNo]", employee.getAttributesIncludingInherited().toString());
    // Employee's mapped attributes leave out the three it inherits, although
    // getAttributesIncludingInherited lists them first.
    assertEquals("[staffNo]", employee.getMappedAttributes().toString());
  }

  /** Root entity, root attribute, components and the relation of an attribute. */
  @Test
  public void composites() {
    Entity invoice = model.getEntity("Invoice");
    Entity line = model.getEntity("InvoiceLine");
    assertEquals(invoice, line.getRootEntity());
    assertEquals(invoice, invoice.getRootEntity());
    // An entity outside any composite has null, not itself, as its root.
    assertNull(model.getEntity("Customer").getRootEntity());
    assertEquals("invoiceId", line.getRootAttribute().getName());
    assertEquals("[InvoiceLine]", invoice.getAllComponents().toString());
    // Index 7 is a position in Invoice's attribute list in example.model, so inserting or
    // reordering attributes there breaks this line.
    assertEquals("getCustomer", invoice.getAttributes().get(7).getRelation().getGetterName());
  }

  /** Unique domain keys: own, inherited, qualified. */
  @Test
  public void uniqueDomainKey() {
    List<Attribute> udk = model.getEntity("Invoice").getUniqueDomainKey();
    // The key can reach into a component: its second attribute belongs to InvoiceLine, not to
    // Invoice.
    assertEquals("[number, position]", udk.toString());
    assertEquals("InvoiceLine", udk.get(1).getEntity().getName());
    // Book has no key of its own and gets exactly Product's, while EBook below has its own.
    assertEquals(model.getEntity("Product").getUniqueDomainKey(), model.getEntity("Book").getUniqueDomainKey());
    assertEquals("[label, format]", model.getEntity("EBook").getUniqueDomainKey().toString());
    // No key gives an empty list, never null.
    assertTrue(model.getEntity("Customer").getUniqueDomainKey().isEmpty());
  }

  /** Bad lines: ModelException with the line number. */
  @Test
  public void errors(@TempDir Path dir) throws Exception {
    String[][] cases = {
      { "entity A 1\nattribute Money m", "line 2: unknown type Money" },
      { "entity A 1 extends=B", "line 1: unknown entity B" },
      { "entity A 1\n\nrelation B b", "line 3: unknown entity B" },
      { "entity A 1 udk=B.x", "line 1: unknown entity B" },
      { "entity A 1 udk=x\nattribute int y", "line 1: unknown attribute x in udk" },
      { "entity A 1 fast", "line 1: unknown word fast" },
      { "attribute int x", "line 1: attribute before the first entity" },
      { "entity A 1\nentity A 2", "line 2: entity A defined twice" },
    };
    for (String[] c : cases) {
      // Every case overwrites the same file, so each load sees only its own text.
      Path file = Files.writeString(dir.resolve("bad.model"), c[0]);
      // assertThrows returns the thrown exception, so the message is compared exactly, including
      // the "line n:" prefix.
      assertEquals(c[1], assertThrows(ModelException.class, () -> Model.load(file)).getMessage());
    }
  }
}
