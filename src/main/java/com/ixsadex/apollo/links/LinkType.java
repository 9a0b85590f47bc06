package com.ixsadex.apollo.links;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kinds of link between two Fusion resources. Directed kinds come in pairs (bidi): a link
 * "a IsPartOf b" is the same link as "b HasPart a". In each pair one kind is the normal one, which
 * {@link #normalize()} maps both to. Undirected kinds (RelatesTo, Self) are their own reverse.
 * In JSON and query parameters a kind is written as its {@link #getType()} string.
 */
public enum LinkType {
  RelatesTo("relatesTo"),
  Self("self"),
  IsPartOf("isPartOf"),
  HasPart("hasPart"),
  DependsOn("dependsOn"),
  Supports("supports"),
  InContextOf("inContextOf"),
  ContextFor("contextFor");

  private final String type;

  LinkType(String type) {
    this.type = type;
  }

  @JsonValue
  public String getType() {
    return type;
  }

  /**
   * The kind that reads the same link from the other end.
   */
  public LinkType reverse() {
    switch (this) {
      case IsPartOf: return HasPart;
      case HasPart: return IsPartOf;
      case DependsOn: return Supports;
      case Supports: return DependsOn;
      case InContextOf: return ContextFor;
      case ContextFor: return InContextOf;
      default: return this;
    }
  }

  /**
   * True for directed kinds, which have a reverse of their own.
   */
  public boolean isBidi() {
    return reverse() != this;
  }

  /**
   * True for the normal kind of a directed pair, and for undirected kinds.
   */
  public boolean isNormal() {
    return this != HasPart && this != Supports && this != ContextFor;
  }

  /**
   * The normal kind of this kind's pair, so that both directions compare equal.
   */
  public LinkType normalize() {
    return isNormal() ? this : reverse();
  }

  /**
   * Finds a kind by its type string or its name, ignoring case.
   */
  @JsonCreator
  public static LinkType lookup(String type) {
    if (type != null) {
      for (LinkType linkType : values()) {
        if (linkType.type.equalsIgnoreCase(type.trim()) || linkType.name().equalsIgnoreCase(type.trim())) {
          return linkType;
        }
      }
    }
    throw new IllegalArgumentException("Unknown link type: " + type);
  }

  @Override
  public String toString() {
    return type;
  }
}
