package com.drabenix.parser.entity;

/**
 * Checks that an entity's replacement text is well-formed content; the class
 * of <CODE>com.drabenix.xml.parser.entity</CODE> under the name the classes of
 * this package use.
 */
public class ContentValidator extends com.drabenix.xml.parser.entity.ContentValidator {
}
