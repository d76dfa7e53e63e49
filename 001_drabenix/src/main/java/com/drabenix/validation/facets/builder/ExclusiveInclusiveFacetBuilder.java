package com.drabenix.validation.facets.builder;

/**
 * Builds the minimum and maximum exclusive or inclusive facets for one kind
 * of base type.
 */
public interface ExclusiveInclusiveFacetBuilder {
}
