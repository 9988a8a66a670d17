/*
 * Parses a line-based model file into entities with their attributes, relations, super entities
 * and unique domain keys. load reads all lines and hands them to a two-pass parser. Pass one
 * creates every entity and then links super entities; pass two reads attribute and relation lines
 * under their entity and then resolves unique domain keys, so a line may name an entity defined
 * further down. Every error becomes a ModelException carrying the offending line number, and the
 * first error stops the load.
 */
package org.selrovel.model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.selrovel.sql.DataType;

/**
 * A model: the entities read from a model file.
 * <p>
 * A model file holds one entity, attribute or relation a line; {@code #} starts a comment line.
 * Attribute and relation lines belong to the entity line above them.
 */
public class Model {

  private final List<Entity> entities = new ArrayList<>();

  /**
   * Loads a model file.
   *
   * @param file the model file
   * @return the model
   * @throws ModelException if the file cannot be read or a line is bad
   */
  public static Model load(Path file) throws ModelException {
    List<String> lines;
    try {
      lines = Files.readAllLines(file);
    }
    catch (IOException ex) {
      // The I/O failure is folded into the message, so callers only have to handle ModelException.
      throw new ModelException("cannot read model file " + file + ": " + ex);
    }
    Model model = new Model();
    model.parse(lines);
    return model;
  }

  /** Gets all entities, in the order of the model file. */
  public List<Entity> getEntities() {
    return entities;
  }

  /**
   * Finds an entity by name.
   *
   * @param name the entity's name
   * @return the entity, null if none
   */
  public Entity getEntity(String name) {
    return entities.stream().filter(e -> e.getName().equals(name)).findFirst().orElse(null);
  }

  /**
   * Reads the lines: entity lines and their super entities first, then attributes and relations,
   * then the unique domain keys, so that a line may name an entity or attribute defined below it.
   */
  private void parse(List<String> lines) throws ModelException {
    // Key=value options of each entity line, in file order; they are kept until the end of pass
    // one for extends and until the end of pass two for udk.
    Map<Entity, Map<String, String>> entityKeys = new LinkedHashMap<>();
    // Line number of each entity line, used to report errors found while its keys are resolved
    // after the line loop.
    Map<Entity, Integer> entityLines = new HashMap<>();
    for (int pass = 1; pass <= 2; pass++) {
      Entity entity = null;
      for (int n = 1; n <= lines.size(); n++) {
        String line = lines.get(n - 1).trim();
        // Lines are trimmed first, so an indented # still starts a comment line.
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        String comment = null;
        // The first // anywhere in the line starts the trailing comment; it becomes the comment of
        // an attribute, while entity and relation lines drop it.
        int ndx = line.indexOf("//");
        if (ndx >= 0) {
          comment = line.substring(ndx + 2).trim();
          line = line.substring(0, ndx).trim();
        }
        String[] tokens = line.split("\\s+");
        // Every kind of line needs a keyword and two more words, such as entity Order 100.
        if (tokens.length < 3) {
          throw error(n, "too few words");
        }
        if ("entity".equals(tokens[0])) {
          if (pass == 1) {
            entity = readEntity(tokens, n, entityKeys);
            entityLines.put(entity, n);
          }
          else {
            // Pass two looks the entity up by name instead of reading the line again, which would
            // fail the defined-twice check.
            entity = getEntity(tokens[1]);
          }
        }
        else if (pass == 1) {
          // Pass one skips attribute and relation lines, so their checks, including the one for
          // lines before any entity, only run in pass two.
          continue;
        }
        else if (entity == null) {
          throw error(n, tokens[0] + " before the first entity");
        }
        else if ("attribute".equals(tokens[0])) {
          readAttribute(entity, tokens, comment, n);
        }
        else if ("relation".equals(tokens[0])) {
          readRelation(entity, tokens, n);
        }
        else {
          throw error(n, "unknown line " + tokens[0]);
        }
      }
      // Runs after the line loop of each pass: extends is resolved in pass one, once all entities
      // exist, and udk in pass two, once all attributes are attached.
      for (Map.Entry<Entity, Map<String, String>> entry : entityKeys.entrySet()) {
        Entity declared = entry.getKey();
        int n = entityLines.get(declared);
        if (pass == 1 && entry.getValue().containsKey("extends")) {
          declared.superEntity = findEntity(entry.getValue().get("extends"), n);
        }
        if (pass == 2 && entry.getValue().containsKey("udk")) {
          declared.uniqueDomainKey = new ArrayList<>();
          for (String name : entry.getValue().get("udk").split(",")) {
            int dot = name.indexOf('.');
            // A name such as Customer.number is looked up in that entity. Without a dot, dot is
            // -1, so substring(dot + 1) is the whole name, which is looked up in the declaring
            // entity and its super entities.
            Entity owner = dot < 0 ? declared : findEntity(name.substring(0, dot), n);
            Attribute attribute = owner.findAttribute(name.substring(dot + 1));
            if (attribute == null) {
              throw error(n, "unknown attribute " + name + " in udk");
            }
            declared.uniqueDomainKey.add(attribute);
          }
        }
      }
    }
  }

  /** Reads an entity line: {@code entity <Name> <classId> [word | key=value]...}. */
  private Entity readEntity(String[] tokens, int n, Map<Entity, Map<String, String>> entityKeys) throws ModelException {
    if (getEntity(tokens[1]) != null) {
      throw error(n, "entity " + tokens[1] + " defined twice");
    }
    Set<String> words = new HashSet<>();
    Map<String, String> keys = readOptions(tokens, words, null, EntityOptions.WORDS, Set.of("extends", "inheritance", "sorting", "udk"), n);
    int classId;
    try {
      classId = Integer.parseInt(tokens[2]);
    }
    catch (NumberFormatException ex) {
      throw error(n, "class id " + tokens[2] + " is no number");
    }
    // The value is matched against the constant names ignoring case, so inheritance=multi gives
    // MULTI; without the key the type is NONE.
    InheritanceType inheritance = keys.containsKey("inheritance") ?
                                    valueOf(InheritanceType.class, keys.get("inheritance"), n) : InheritanceType.NONE;
    Entity entity = new Entity(this, tokens[1], classId, new EntityOptions(words), inheritance, keys.get("sorting"));
    entities.add(entity);
    entityKeys.put(entity, keys);
    return entity;
  }

  /** Reads an attribute line: {@code attribute <JavaType> <name> [word | key=value | annotation]...}. */
  private void readAttribute(Entity entity, String[] tokens, String comment, int n) throws ModelException {
    DataType<?> dataType = DataType.get(tokens[1]);
    if (dataType == null) {
      throw error(n, "unknown type " + tokens[1]);
    }
    Set<String> words = new HashSet<>();
    List<String> annotations = new ArrayList<>();
    Map<String, String> keys = readOptions(tokens, words, annotations, AttributeOptions.WORDS, Set.of("size", "scope", "new"), n);
    Integer size = null;
    if (keys.containsKey("size")) {
      try {
        size = Integer.valueOf(keys.get("size"));
      }
      catch (NumberFormatException ex) {
        throw error(n, "size " + keys.get("size") + " is no number");
      }
    }
    AccessScope scope = keys.containsKey("scope") ? valueOf(AccessScope.class, keys.get("scope"), n) : AccessScope.PUBLIC;
    AttributeOptions options = new AttributeOptions(words, keys.get("new"), scope, comment, annotations);
    // The ordinal is the number of attributes already read for this entity, so the first attribute
    // line below an entity gets 0.
    entity.getAttributes().add(new Attribute(entity, dataType, tokens[2], size, options, entity.getAttributes().size()));
  }

  /** Reads a relation line: {@code relation <Entity> <name> [word | key=value]...}. */
  private void readRelation(Entity entity, String[] tokens, int n) throws ModelException {
    Set<String> words = new HashSet<>();
    // Relation lines accept only embedding and composite as words and take no annotations, so a
    // token starting with @ is rejected as an unknown word.
    Map<String, String> keys = readOptions(tokens, words, null, Set.of("embedding", "composite"), Set.of("selection", "attribute"), n);
    SelectionType selection = keys.containsKey("selection") ? valueOf(SelectionType.class, keys.get("selection"), n) : SelectionType.LAZY;
    // Without selection= the relation is LAZY; the foreign entity may be declared anywhere in the
    // file, because all entities exist by pass two.
    Relation relation = new Relation(findEntity(tokens[1], n), tokens[2], words.contains("embedding"), words.contains("composite"), selection);
    entity.getRelations().add(relation);
    if (keys.containsKey("attribute")) {
      // The attribute must be on a line above the relation within this entity, or belong to a
      // super entity whose attribute lines were already read.
      Attribute attribute = entity.findAttribute(keys.get("attribute"));
      if (attribute == null) {
        throw error(n, "unknown attribute " + keys.get("attribute"));
      }
      attribute.setRelation(relation);
    }
  }

  /**
   * Sorts the words after the first three into words, annotations and key=value pairs.
   *
   * @return the key=value pairs
   */
  private static Map<String, String> readOptions(String[] tokens, Set<String> words, List<String> annotations,
                                                 Set<String> allowedWords, Set<String> allowedKeys, int n) throws ModelException {
    Map<String, String> keys = new HashMap<>();
    // Skips the keyword and the two words that follow it.
    for (String token : Arrays.asList(tokens).subList(3, tokens.length)) {
      int eq = token.indexOf('=');
      // Annotations are recognised by their first character before any key test, so on attribute
      // lines a token like =x becomes an annotation; lines without an annotation list fall through
      // to the key and word checks.
      if (annotations != null && "@=!+".indexOf(token.charAt(0)) >= 0) {
        annotations.add(token);
      }
      else if (eq > 0 && allowedKeys.contains(token.substring(0, eq))) {
        // The value is everything after the first =, and a key given twice keeps its last value.
        keys.put(token.substring(0, eq), token.substring(eq + 1));
      }
      else if (allowedWords.contains(token)) {
        words.add(token);
      }
      else {
        throw error(n, "unknown word " + token);
      }
    }
    return keys;
  }

  /** Finds an entity named in line n. */
  private Entity findEntity(String name, int n) throws ModelException {
    Entity entity = getEntity(name);
    if (entity == null) {
      throw error(n, "unknown entity " + name);
    }
    return entity;
  }

  /** Gets the enum constant named by a value in line n. */
  private static <E extends Enum<E>> E valueOf(Class<E> type, String value, int n) throws ModelException {
    try {
      return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
    }
    catch (IllegalArgumentException ex) {
      throw error(n, "unknown value " + value);
    }
  }

  /** Creates the exception for a bad line n. */
  private static ModelException error(int n, String message) {
    return new ModelException("line " + n + ": " + message);
  }
}
