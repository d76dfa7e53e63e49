/*
 * Singleton holding a map from base-type QName to ExclusiveInclusiveFacetBuilder, plus a
 * NumericBuilder created at construction. getFacet returns the mapped builder, or null when there
 * is no entry. It also returns null when the map is null or the entry is not a builder; in those
 * two cases it asserts false if assertions are on.
 */
package com.drabenix.validation.facets.constraining;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.facets.builder.ExclusiveInclusiveFacetBuilder;
import com.drabenix.validation.facets.builder.NumericBuilder;

import java.util.Map;

public class ExclusiveInclusiveFacetFactory {

	private Map m_factoryLookupMap;
	private static int NUMBER_OF_ALLOWED_DATE_TYPES = 9;
	/**
	 * Created eagerly during class initialisation, so getInstance never returns null.
	 */
	private static final ExclusiveInclusiveFacetFactory m_thisInstance = new ExclusiveInclusiveFacetFactory();
	private ExclusiveInclusiveFacetBuilder m_numericBuilder;
	
	public final static String DEFAULT_SCHEMA_NAMESPACEURI_STRING = "http://www.w3.org/2001/XMLSchema";


	private ExclusiveInclusiveFacetFactory() {
		m_numericBuilder = new NumericBuilder();
	}

	public static ExclusiveInclusiveFacetFactory getInstance() {
		return m_thisInstance;
	}

	/*
	*Returns a facet builder of appropriate type for this simpletype
	*/
	public ExclusiveInclusiveFacetBuilder getFacet(QName argBaseType) {
		ExclusiveInclusiveFacetBuilder toReturn = null;
		try{
			// The cast throws ClassCastException if a map value is not a builder.
			toReturn = (ExclusiveInclusiveFacetBuilder) m_factoryLookupMap.get(argBaseType);
		}
		catch(NullPointerException npe){
			assert(false):"simpletype requested does not support max or min exclusive restriction";
		}
		catch(ClassCastException cce){
			assert(false);
		}
		
		return toReturn;
	}

	//Private Methods
	private void loadMap()
	{
	}

}
