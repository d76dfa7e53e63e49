/*
 * Builds the checked exceptions that report well-formedness errors, with each factory turning its
 * arguments into one English sentence. Factories given a line and column go through build, which
 * appends the place as a fixed suffix. The rest call the constructor directly and carry no place.
 * Because the constructor is protected, code outside the package and outside subclasses gets
 * instances only through these factories. Each result is a TLException, so it can be handed to an
 * ErrorListener or a parser context and promoted to fatal severity.
 */
package com.drabenix.parser;

import com.drabenix.error.TLException;

/**
 * A well-formedness error: the document breaks a rule of XML 1.0 or of
 * namespaces in XML. One factory a rule; each builds a plain English message
 * from its arguments, with the line and column where they are known.
 */
public class WellFormedException extends TLException {

    /**
     * Constructor.
     *
     * @param message the message.
     */
    protected WellFormedException(String message) {
        // The text, with any place suffix already appended, becomes the Exception message, so
        // getMessage, which TLMessageEnabled asks for, returns it unchanged.
        super(message);
    }

    /** Builds the exception, adding the place when there is one. */
    private static WellFormedException build(String message, int line, int column) {
        return new WellFormedException(message + " (line " + line + ", column " + column + ")");
    }

    /**
     * Well-formedness error: attributeValueExternalEntityIndirect.
     */
    public static WellFormedException attributeValueExternalEntityIndirect(String attribute, String entity) {
        // No place is known here, so the constructor is used directly; the attribute is named
        // first and the entity that leads, through other entities, to the external one second.
        return new WellFormedException("the attribute value of " + attribute + " refers, through entity " + entity + ", to an external entity");
    }

    /**
     * Well-formedness error: conditionInInternalSubset.
     */
    public static WellFormedException conditionInInternalSubset(int line, int column) {
        return build("a conditional section is not allowed in the internal subset", line, column);
    }

    /**
     * Well-formedness error: docTypeAlreadyDeclared.
     */
    public static WellFormedException docTypeAlreadyDeclared(int line, int column) {
        // Takes no name, so the message says only that a second declaration was met, and where.
        return build("the document type is already declared", line, column);
    }

    /**
     * Well-formedness error: duplicateElement.
     */
    public static WellFormedException duplicateElement(String name, int line, int column) {
        return build("element " + name + " is declared more than once", line, column);
    }

    /**
     * Well-formedness error: duplicateNotation.
     */
    public static WellFormedException duplicateNotation(String name, int line, int column) {
        return build("notation " + name + " is declared more than once", line, column);
    }

    /**
     * Well-formedness error: encodingNotFound.
     */
    public static WellFormedException encodingNotFound(String encoding) {
        // The encoding name is put in exactly as given and the message carries no place.
        return new WellFormedException("the encoding " + encoding + " is not supported");
    }

    /**
     * Well-formedness error: entityContentMismatch.
     */
    public static WellFormedException entityContentMismatch(String name, String content) {
        return new WellFormedException("the replacement text of entity " + name + " does not match the production " + content);
    }

    /**
     * Well-formedness error: entityDeclared.
     */
    public static WellFormedException entityDeclared(String name) {
        // Reads the same as nonExistentEntity but without a place; that factory is the one that
        // records where the reference stood.
        return new WellFormedException("entity " + name + " is not declared");
    }

    /**
     * Well-formedness error: entityDeclaredOriginator.
     */
    public static WellFormedException entityDeclaredOriginator(String name, String reference) {
        // The first name is the entity whose text holds the reference, the second the undeclared
        // entity it names.
        return new WellFormedException("entity " + name + " refers to entity " + reference + ", which is not declared");
    }

    /**
     * Well-formedness error: entityExpansionLimit.
     */
    public static WellFormedException entityExpansionLimit(String name, long limit, int line, int column) {
        // The limit is a long and prints in decimal, so a limit of 100000 gives "... more than
        // 100000 characters" followed by the place.
        return build("entity " + name + " brings the text that entity references give to more than " + limit + " characters", line, column);
    }

    /**
     * Well-formedness error: entityRedeclared.
     */
    public static WellFormedException entityRedeclared(String name, int line, int column) {
        return build("entity " + name + " is declared again", line, column);
    }

    /**
     * Well-formedness error: entityReferencedBeforeDeclared.
     */
    public static WellFormedException entityReferencedBeforeDeclared(String name, int line, int column) {
        return build("entity " + name + " is referred to before it is declared", line, column);
    }

    /**
     * Well-formedness error: externalEntityInAttribute.
     */
    public static WellFormedException externalEntityInAttribute(String name, int line, int column) {
        return build("external entity " + name + " is referred to in an attribute value", line, column);
    }

    /**
     * Well-formedness error: fragmentIdentifierNotAllowed.
     */
    public static WellFormedException fragmentIdentifierNotAllowed(String fragment, String systemId) {
        // Unlike fragmentInSystemIdentifier, this one names the fragment itself, and puts it after
        // the system identifier in the text although it comes first among the arguments.
        return new WellFormedException("the system identifier " + systemId + " holds the fragment identifier " + fragment);
    }

    /**
     * Well-formedness error: fragmentInSystemIdentifier.
     */
    public static WellFormedException fragmentInSystemIdentifier(String systemId) {
        return new WellFormedException("the system identifier " + systemId + " holds a fragment identifier");
    }

    /**
     * Well-formedness error: illegalCharacter.
     */
    public static WellFormedException illegalCharacter(char c, int line, int column) {
        // The char is widened to int for the hex form, which is lowercase and unpadded: a tab
        // gives "(#x9)" and U+00E9 gives "(#xe9)". The raw character also goes inside the quotes,
        // where a control character shows as itself, so the hex form is the readable part.
        return build("illegal character '" + c + "' (#x" + Integer.toHexString(c) + ")", line, column);
    }

    /**
     * Well-formedness error: illegalCharacterEntity.
     */
    public static WellFormedException illegalCharacterEntity(String reference) {
        // The reference is printed as the caller passes it, with no place.
        return new WellFormedException("the character reference " + reference + " is not a legal character");
    }

    /**
     * Well-formedness error: illegalCharacterInProlog.
     */
    public static WellFormedException illegalCharacterInProlog(char c, int line, int column) {
        // Same form as illegalCharacter, with " in the prolog" added before the place suffix.
        return build("illegal character '" + c + "' (#x" + Integer.toHexString(c) + ") in the prolog", line, column);
    }

    /**
     * Well-formedness error: illegalComment.
     */
    public static WellFormedException illegalComment(int line, int column) {
        return build("a comment may not hold \"--\"", line, column);
    }

    /**
     * Well-formedness error: illegalEntity.
     */
    public static WellFormedException illegalEntity(String name, int line, int column) {
        return build("illegal reference to entity " + name, line, column);
    }

    /**
     * Well-formedness error: illegalName.
     */
    public static WellFormedException illegalName(String name, int line, int column) {
        return build(name + " is not a legal name", line, column);
    }

    /**
     * Well-formedness error: illegalNamespacePrefix.
     */
    public static WellFormedException illegalNamespacePrefix(String prefix, int line, int column) {
        // One sentence covers both an undeclared prefix and one that may not be used, so the text
        // alone does not tell the two cases apart.
        return build("the namespace prefix " + prefix + " is not declared or may not be used", line, column);
    }

    /**
     * Well-formedness error: illegalNode.
     */
    public static WellFormedException illegalNode(int line, int column) {
        return build("this kind of node is not allowed here", line, column);
    }

    /**
     * Well-formedness error: illegalPITarget.
     */
    public static WellFormedException illegalPITarget(int line, int column) {
        // The text is fixed; no target is passed in, so the message does not show which spelling
        // of the target was found.
        return build("a processing instruction target may not be \"xml\" in any case", line, column);
    }

    /**
     * Well-formedness error: illegalRootElement.
     */
    public static WellFormedException illegalRootElement(int line, int column) {
        return build("the root element does not match the name in the document type declaration", line, column);
    }

    /**
     * Well-formedness error: illegalSequence.
     */
    public static WellFormedException illegalSequence(String text, int line, int column) {
        // The text is wrapped in double quotes as it stands; quotes inside it are not escaped.
        return build("illegal sequence \"" + text + "\"", line, column);
    }

    /**
     * Well-formedness error: illegalType.
     */
    public static WellFormedException illegalType(String type, int line, int column) {
        return build(type + " is not a legal attribute type", line, column);
    }

    /**
     * Well-formedness error: illegalUnparsedEntity.
     */
    public static WellFormedException illegalUnparsedEntity(String name, String context) {
        // The second argument follows "is referred to in" verbatim, so it has to read as the place
        // of the reference; no line or column is added.
        return new WellFormedException("unparsed entity " + name + " is referred to in " + context);
    }

    /**
     * Well-formedness error: illegalXMLDeclarationAttribute.
     */
    public static WellFormedException illegalXMLDeclarationAttribute(String name, int line, int column) {
        return build(name + " is not allowed in the XML declaration", line, column);
    }

    /**
     * Well-formedness error: illegalXSITypePrefix.
     */
    public static WellFormedException illegalXSITypePrefix(String prefix, int line, int column) {
        return build("the prefix " + prefix + " of an xsi:type value is not declared", line, column);
    }

    /**
     * Well-formedness error: incorrectDeclarationOrder.
     */
    public static WellFormedException incorrectDeclarationOrder(String name, int line, int column) {
        return build(name + " is in the wrong place in the XML declaration", line, column);
    }

    /**
     * Well-formedness error: invalidEntity.
     */
    public static WellFormedException invalidEntity(int line, int column) {
        return build("an entity reference is not well formed", line, column);
    }

    /**
     * Well-formedness error: invalidParameterEntityName.
     */
    public static WellFormedException invalidParameterEntityName(String name, int line, int column) {
        return build(name + " is not a legal parameter entity name", line, column);
    }

    /**
     * Well-formedness error: invalidStandaloneValue.
     */
    public static WellFormedException invalidStandaloneValue(String value, int line, int column) {
        return build("standalone must be \"yes\" or \"no\", not \"" + value + "\"", line, column);
    }

    /**
     * Well-formedness error: invalidTextContent.
     */
    public static WellFormedException invalidTextContent(int line, int column) {
        return build("the text \"]]>\" is not allowed in content", line, column);
    }

    /**
     * Well-formedness error: mismatchedElement.
     */
    public static WellFormedException mismatchedElement(String name, String expected, int line, int column) {
        // The first name is the end tag found and the second the start tag it should close, so "b"
        // and "a" give "end tag b does not match start tag a" followed by the place.
        return build("end tag " + name + " does not match start tag " + expected, line, column);
    }

    /**
     * Well-formedness error: mixedChoiceAndSequence.
     */
    public static WellFormedException mixedChoiceAndSequence(int line, int column) {
        return build("a content particle mixes \"|\" and \",\"", line, column);
    }

    /**
     * Well-formedness error: multipleNotationAttributes.
     */
    public static WellFormedException multipleNotationAttributes(String element, int line, int column) {
        // Only the element is named, not which of its attributes are of type NOTATION.
        return build("element " + element + " has more than one NOTATION attribute", line, column);
    }

    /**
     * Well-formedness error: noEnumeratedValues.
     */
    public static WellFormedException noEnumeratedValues(String name, int line, int column) {
        return build("attribute " + name + " has no enumerated values", line, column);
    }

    /**
     * Well-formedness error: noLAngleInAttributeValue.
     */
    public static WellFormedException noLAngleInAttributeValue(String name, int line, int column) {
        return build("the value of attribute " + name + " may not hold '<'", line, column);
    }

    /**
     * Well-formedness error: nonExistentEntity.
     */
    public static WellFormedException nonExistentEntity(String name, int line, int column) {
        // Same sentence as entityDeclared, with the place of the reference appended.
        return build("entity " + name + " is not declared", line, column);
    }

    /**
     * Well-formedness error: notationDoesNotExist.
     */
    public static WellFormedException notationDoesNotExist(String name, int line, int column) {
        return build("notation " + name + " is not declared", line, column);
    }

    /**
     * Well-formedness error: parameterEntityInInternalSubset.
     */
    public static WellFormedException parameterEntityInInternalSubset(String name, int line, int column) {
        return build("parameter entity " + name + " is referred to inside a markup declaration of the internal subset", line, column);
    }

    /**
     * Well-formedness error: recursiveEntity.
     */
    public static WellFormedException recursiveEntity(String name) {
        // Only the entity passed in is named; the chain of references that led back to it is not
        // shown, and no place is added.
        return new WellFormedException("entity " + name + " refers to itself");
    }

    /**
     * Well-formedness error: singleRootNode.
     */
    public static WellFormedException singleRootNode(String root, String name) {
        // The arguments come in the order root, then later element, but the message names the
        // later element first.
        return new WellFormedException("element " + name + " follows the root element " + root + "; a document has a single root");
    }

    /**
     * Well-formedness error: unexpectedEndOfFile.
     */
    public static WellFormedException unexpectedEndOfFile(int line, int column) {
        // Takes only a place, which tells where the input ran out.
        return build("unexpected end of file", line, column);
    }

    /**
     * Well-formedness error: uniqueAttribute.
     */
    public static WellFormedException uniqueAttribute(String name, int line, int column) {
        return build("attribute " + name + " appears more than once in the same tag", line, column);
    }

    /**
     * Well-formedness error: unmatchedElement.
     */
    public static WellFormedException unmatchedElement(String name, int line, int column) {
        return build("end tag " + name + " has no start tag", line, column);
    }

    /**
     * Well-formedness error: unrecognizedResource.
     */
    public static WellFormedException unrecognizedResource(String name, int line, int column) {
        // The resource name is printed as given, followed by the place where it was needed.
        return build("the resource " + name + " cannot be found", line, column);
    }

    /**
     * Well-formedness error: versionNotFound.
     */
    public static WellFormedException versionNotFound(int line, int column) {
        // Takes no argument but the place, since the fault is an absent pseudo-attribute rather
        // than a wrong value.
        return build("the XML declaration has no version", line, column);
    }
}
