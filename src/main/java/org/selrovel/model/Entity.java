/*
 * Represents an entity of the model with its own attributes and relations, and answers structural
 * questions by following links. It walks up through superEntity for inheritance, and down by
 * scanning all model entities for sub entities, embedders and composite owners. The model reader
 * fills in superEntity and uniqueDomainKey only after all entity lines are known, so hierarchy
 * queries give full answers only once loading is complete. Most list queries build a fresh list on
 * each call; getAttributes and getRelations return the live lists that the reader appends to.
 */
package org.selrovel.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An entity of the model.
 */
public class Entity {

  private final Model model;
  private final String name;
  private final int classId;
  private final EntityOptions options;
  private final InheritanceType inheritanceType;
  private final String sorting;
  private final List<Attribute> attributes = new ArrayList<>();
  private final List<Relation> relations = new ArrayList<>();

  /** the super entity, set by the model once all entities are read */
  Entity superEntity;

  /** the unique domain key, null if the model line names none */
  List<Attribute> uniqueDomainKey;

  /**
   * Creates an entity.
   *
   * @param model the model
   * @param name the name
   * @param classId the class id
   * @param options the options
   * @param inheritanceType the declared inheritance type
   * @param sorting the default sorting, null if none
   */
  Entity(Model model, String name, int classId, EntityOptions options, InheritanceType inheritanceType, String sorting) {
    this.model = model;
    this.name = name;
    this.classId = classId;
    this.options = options;
    this.inheritanceType = inheritanceType;
    this.sorting = sorting;
  }

  /** Gets the name. */
  public String getName() {
    return name;
  }

  /** Gets the class id. */
  public int getClassId() {
    return classId;
  }

  /** Gets the options. */
  public EntityOptions getOptions() {
    return options;
  }

  /** Whether the entity is abstract. */
  public boolean isAbstract() {
    return options.has("abstract");
  }

  /** Gets the default sorting, such as {@code +a,-b}, null if none. */
  public String getSorting() {
    return sorting;
  }

  /** Gets its own attributes, in order. */
  public List<Attribute> getAttributes() {
    return attributes;
  }

  /** Gets its relations. */
  public List<Relation> getRelations() {
    return relations;
  }

  /** Gets the super entity, null if none. */
  public Entity getSuperEntity() {
    return superEntity;
  }

  /** Gets the top entity of its hierarchy, itself if it has no super entity. */
  public Entity getTopSuperEntity() {
    return superEntity == null ? this : superEntity.getTopSuperEntity();
  }

  /** Gets the declared inheritance type. */
  public InheritanceType getInheritanceType() {
    return inheritanceType;
  }

  /** Gets the inheritance type of the top entity of its hierarchy. */
  public InheritanceType getHierarchyInheritanceType() {
    return getTopSuperEntity().getInheritanceType();
  }

  /** Gets the attributes of the super entities, top first, then its own. */
  public List<Attribute> getAttributesIncludingInherited() {
    // The super entity's recursive call returns a fresh list, so appending the own attributes
    // never changes another entity's list; for C extends B extends A, the result holds A's
    // attributes, then B's, then C's.
    List<Attribute> list = superEntity == null ? new ArrayList<>() : superEntity.getAttributesIncludingInherited();
    list.addAll(attributes);
    return list;
  }

  /** Gets the attributes of the plain super entities, top first, then its own. */
  public List<Attribute> getMappedAttributes() {
    // Recursion stops at the first super entity whose declared type is not PLAIN, because that
    // entity has a table of its own; attributes above it are left out even if its own super entity
    // is PLAIN.
    List<Attribute> list = superEntity != null && superEntity.getInheritanceType() == InheritanceType.PLAIN ?
                             superEntity.getMappedAttributes() : new ArrayList<>();
    list.addAll(attributes);
    return list;
  }

  /** Gets the mapped attributes, then the embedded ones. */
  public List<Attribute> getTableAttributes() {
    List<Attribute> list = getMappedAttributes();
    list.addAll(getEmbeddedAttributes());
    return list;
  }

  /** Gets, per embedding relation, the attributes of the embedded entity and its own embedded ones. */
  public List<Attribute> getEmbeddedAttributes() {
    List<Attribute> list = new ArrayList<>();
    // Embedded entities are expanded depth first, so the attributes of an entity embedded in an
    // embedded one follow the attributes of its embedder.
    for (Relation rel : relations) {
      if (rel.isEmbedding()) {
        list.addAll(rel.getForeignEntity().getAttributes());
        list.addAll(rel.getForeignEntity().getEmbeddedAttributes());
      }
    }
    return list;
  }

  /** Gets all entities below it in its hierarchy. */
  public List<Entity> getAllSubEntities() {
    List<Entity> list = new ArrayList<>();
    // Sub entities are found by scanning every model entity for a superEntity pointing here and
    // then recursing, so the list is depth first in model file order, and each level costs one
    // scan.
    for (Entity entity : model.getEntities()) {
      if (entity.superEntity == this) {
        list.add(entity);
        list.addAll(entity.getAllSubEntities());
      }
    }
    return list;
  }

  /** Gets the sub entities that have no sub entities. */
  public List<Entity> getLeafEntities() {
    // A leaf is a sub entity whose own sub entity search comes back empty; this entity itself is
    // never included.
    return getAllSubEntities().stream().filter(e -> e.getAllSubEntities().isEmpty()).toList();
  }

  /**
   * Gets the entities from this one down to a sub entity, both included.
   *
   * @param sub the sub entity
   * @return the chain, this entity first
   */
  public List<Entity> getInheritanceChain(Entity sub) {
    List<Entity> chain = new ArrayList<>();
    // Walks up from sub, inserting each entity at the front, and stops at this entity; for A above
    // B above C, A.getInheritanceChain(C) gives A, B, C. If sub is not below this entity, the walk
    // runs to the top, and the chain is this entity followed by the whole ancestry of sub.
    for (Entity entity = sub; entity != null && entity != this; entity = entity.superEntity) {
      chain.add(0, entity);
    }
    chain.add(0, this);
    return chain;
  }

  /** Whether it has no super entity but sub entities. */
  public boolean isRootOfInheritanceHierarchy() {
    return superEntity == null && !getAllSubEntities().isEmpty();
  }

  /** Whether an entity of the model embeds it. */
  public boolean isEmbedded() {
    // Scans every relation of every entity, so the entity counts as embedded as soon as any one
    // embedding relation names it.
    return model.getEntities().stream().anyMatch(e -> e.relations.stream().anyMatch(r -> r.isEmbedding() && r.getForeignEntity() == this));
  }

  /** Gets the root entity of its composites: itself when root, else the root of the entity it is a component of. */
  public Entity getRootEntity() {
    if (options.isRoot()) {
      return this;
    }
    for (Entity entity : model.getEntities()) {
      // The first entity in model order with a composite relation to this one decides. The search
      // repeats from that owner, so a chain of components leads up to the entity marked root.
      if (entity.relations.stream().anyMatch(r -> r.isComposite() && r.getForeignEntity() == this)) {
        return entity.getRootEntity();
      }
    }
    // Reached when this entity is neither marked root nor a component of any entity.
    return null;
  }

  /** Gets the attribute holding the root id, null if none. */
  public Attribute getRootAttribute() {
    return attributes.stream().filter(a -> a.getOptions().isRootId()).findFirst().orElse(null);
  }

  /** Gets the entities of its composite relations, recursively. */
  public Set<Entity> getAllComponents() {
    Set<Entity> components = new LinkedHashSet<>();
    for (Relation rel : relations) {
      // add returns false for an entity that is already collected, so each component is expanded
      // only once, and a cycle of composite relations cannot recurse forever.
      if (rel.isComposite() && components.add(rel.getForeignEntity())) {
        components.addAll(rel.getForeignEntity().getAllComponents());
      }
    }
    return components;
  }

  /** Gets the unique domain key: its own, else the super entity's, else empty. */
  public List<Attribute> getUniqueDomainKey() {
    // A null field means the entity line had no udk key; an own key, even an empty list, hides the
    // key of the super entity.
    if (uniqueDomainKey != null) {
      return uniqueDomainKey;
    }
    return superEntity == null ? List.of() : superEntity.getUniqueDomainKey();
  }

  /**
   * Finds an attribute of this entity or of a super entity.
   *
   * @param attributeName the attribute's name
   * @return the attribute, null if none
   */
  Attribute findAttribute(String attributeName) {
    // Inherited attributes come first in the list, so when a super entity and this one share an
    // attribute name, the super entity's attribute is found.
    return getAttributesIncludingInherited().stream().filter(a -> a.getName().equals(attributeName)).findFirst().orElse(null);
  }

  /** Gets the name. */
  @Override
  public String toString() {
    return name;
  }
}
