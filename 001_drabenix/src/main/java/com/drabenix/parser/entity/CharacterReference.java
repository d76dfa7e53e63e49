package com.drabenix.parser.entity;

/**
 * A character reference, as an entity; the class of
 * <CODE>com.drabenix.xml.parser.entity</CODE> under the name the streams of
 * this package import.
 */
public class CharacterReference extends com.drabenix.xml.parser.entity.CharacterReference {
}
