/*
 * Resolves an external entity by treating its location text as an absolute URL, opening a
 * connection and binding the response stream to the entity; malformed-URL and I/O failures both
 * become schema import errors carrying the failure message and location.
 */
package com.drabenix.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.exception.SchemaRepresentationConstraint;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * DefaultEntityResolver is used by the TL parser to get an InputStream
 * to some external entity. 
 */
public class DefaultEntityResolver
    implements EntityResolver {

    public DefaultEntityResolver() {
    }

    public void resolve( ExternalEntity entity, CharArrayReference location )
        throws TLException {
        try {
            // No base URI is applied here, so a relative location fails as malformed.
            URL url = new URL( location.toString() );
            URLConnection connection = url.openConnection();
            // The opened stream is not closed in this method.
            entity.bind( connection.getInputStream() );
        } catch ( MalformedURLException e ) {
            throw SchemaRepresentationConstraint.importSchemaError( e.getMessage(),
                    location.toString() );
        } catch ( IOException e ) {
            throw SchemaRepresentationConstraint.importSchemaError( e.getMessage(),
                    location.toString() );
        }
    }
}
