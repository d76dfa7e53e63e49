package com.drabenix.xml.parser.nodes;

/**
 * Base of the xml.parser node objects; it holds what every node has (node id,
 * depth, completeness) through the base of the parser nodes.
 */
public abstract class BaseMetaNode extends com.drabenix.parser.nodes.BaseMetaNode
{
}
