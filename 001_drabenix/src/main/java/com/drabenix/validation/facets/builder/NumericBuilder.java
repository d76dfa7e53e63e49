package com.drabenix.validation.facets.builder;

/**
 * The exclusive and inclusive facet builder for numeric base types.
 */
public class NumericBuilder implements ExclusiveInclusiveFacetBuilder {

	/**
	 * Creates a numeric facet builder.
	 */
	public NumericBuilder() {
	}
}
