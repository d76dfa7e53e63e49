package com.drabenix.parser;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.buffer.DefaultBufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.types.XSBoolean;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

/**
 * The default TL parser context.
 */
public class DefaultParserContext
    implements ParserContext {

    //
    // Member variables
    //
    private QNameTable m_qNameTable;
    private PrefixMapping m_prefixMapping;
    private BufferAllocator m_bufferAllocator;
    private String m_baseURI;
    
    private static Iterator EMPTY_ITERATOR = new Iterator() {
        public boolean hasNext() {
            return false;
        }
        public void remove() { }
        public Object next() {
            return null;
        }
    };
    
    //
    // Methods
    //
    public DefaultParserContext() {
        this( new QNameTable(), null );
    }

    public DefaultParserContext( final QNameTable nameTable ) {
        this( ( (nameTable != null) ? nameTable : new QNameTable() ), null );
    }
    
    public DefaultParserContext( final String baseURI ) {
        this( new QNameTable(), baseURI );
    }

    protected DefaultParserContext( final QNameTable nameTable, final String baseURI ) {
        assert nameTable != null : 
            "DefaultParserContext(): nameTable is null.";
        m_qNameTable = nameTable;

        m_baseURI = baseURI;
        m_prefixMapping = new PrefixMapping();
        m_bufferAllocator = new DefaultBufferAllocator();
    }
    
    /**
     * Called by the parser whenever an error occurs.
     *
     * @return <code>true</code> if the parsing should continue,
     *         <code>false</code> otherwise.
     */
    public boolean addMessage( final int severity, final TLMessageEnabled message ) {
        return ((severity != 2) && (severity != 1));
    }

    /**
     * Returns the qname table used by this parser context.
     *
     * @return The qname table.
     */
    public final QNameTable getNameTable() {
        return m_qNameTable;
    }

    /**
     * Returns the prefix table used by this parser context.
     *
     * @return The prefix table.
     */
    public final PrefixMapping getPrefixMapping() {
        return m_prefixMapping;
    }

    /**
     * Returns the buffer allocator used by this parser context.
     *
     * @return The buffer allocator.
     */
    public BufferAllocator getBufferAllocator() {
        return m_bufferAllocator;
    }

    /**
     * Returns the specified option value.
     *
     * @param option The option name.
     */
    public CharArrayReference getOption( final QName option ) {
        assert option != null : 
            "DefaultParserContext::getOption(): option is null.";
        if ( option.equals( ParserOptions.TRACK_LINE_NUMBERS ) ) {
            return XSBoolean.TRUE;
        } else {
            return null;
        }
    }

    /**
     * Parse an input stream represented by the given URI.
     *
     * @param uri The URI.
     */
    public void read( final CharArrayReference uri, 
                      final OutputSequence outputSequence )
        throws IOException, TLException {
        read( uri, EMPTY_ITERATOR, outputSequence );
    }

    /**
     * Parse an input stream represented by the given URI.
     *
     * @param uri      The URI.
     * @param urlHints If specified, it contains alternative
     *                 URIs to try sequentially before the given URI.
     */
    public void read( final CharArrayReference uri, 
                      final Iterator urlHints, 
                      final OutputSequence outputSequence )
        throws IOException, TLException {
        //
        // Check arguments.
        //
        assert uri != null : 
            "DefaultParserContext::read(): uri is null.";
        assert outputSequence != null : 
            "DefaultParserContext::read(): outputSequence is null.";

        InputStream stream = null;
        URL url = null;
        IOException lastException = null;
        
        boolean isIOSuccess = false;
        boolean isLastTry = false;
        boolean isNext = urlHints.hasNext();
        
        while ((isNext || !isLastTry) && !isIOSuccess) {
            url = null;
            String location;
            if (!isNext) {
                location = uri.toString();
                isLastTry = true;
            } else {
                location = urlHints.next().toString();
                isNext = urlHints.hasNext();
            }
            try {
                url = new URL( location );
            } catch ( MalformedURLException e0 ) {
                if (isLastTry) {
                    //
                    // Let's see whether we get the same error
                    // with the base URI, later on.
                    //
                    if( getBaseURI() == null ) {
                        throw e0;
                    } else {
                        //
                        // Set the 'lastException' so that we can output
                        // the right error should the next try fail.
                        //
                        lastException = e0;
                    }
                }
            }
            //
            // Continue only of the URL is malformed.
            //
            if (url == null) {
                if (getBaseURI() == null) {
                    continue;
                }
                try {
                    url = new URL( getBaseURI().toString() + '/' + location );
                } catch (MalformedURLException e1) {
                    //
                    // Throw the 'lastException' if we have just tried
                    // the original URL.  Otherwise, try the next one.
                    //
                    if (isLastTry) {
                        throw lastException;
                    } else {
                        continue;
                    }
                }
            }                
            try {
                stream = url.openStream();
                XMLParser p = new XMLParser( outputSequence, stream, this );
                p.parse();
                isIOSuccess = true;
            } catch ( TLException e2 ) {
                if (isLastTry) {
                    //
                    // Throw it because the attempt to open the stream succeeded 
                    // but parsing did not succeed.  Additionaly, if we have 
                    // gotten this far then this is our last chance, let's throw 
                    // it so that user can see the parsing failure
                    //
                    throw e2;
                } else {
                    continue;
                }
            } catch ( IOException e1 ) {
                if (isLastTry) {
                    //
                    // Throw the exception and this is our last chance 
                    //
                    throw e1;
                } else {
                    continue;
                }
            } catch ( Exception e1 ) {
                if (isLastTry) {
                    //
                    // Wrap it in a TLException and this is our last chance
                    //
                    throw new TLException( e1 );  
                } else {
                    continue;
                }
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                        stream = null;
                    } catch (IOException e) {
                        ;
                    }
                }
            }
        }
    }

    /**
     * Open an input stream represented by the given URI.
     *
     * @param uri      The URI.
     */
    public InputStream read( final CharArrayReference uri )
        throws IOException, TLException {
        return read( uri, EMPTY_ITERATOR );
    }

    /**
     * Open an input stream represented by the given URI.
     *
     * @param uri      The URI.
     * @param urlHints If specified, it contains alternative
     *                 URIs to try sequentially before the given URI.
     */
    public InputStream read( final CharArrayReference uri, final Iterator urlHints )
        throws IOException, TLException {
        //
        // Check arguments.
        //
        assert uri != null : 
            "DefaultParserContext::read(): uri is null.";
        assert urlHints != null : 
            "DefaultParserContext::read(): urlList is null.";

        URL url = null;
        IOException lastException = null;
        InputStream stream = null;

        boolean isIOSuccess = false;
        boolean isLastTry = false;
        boolean isNext = urlHints.hasNext();
        
        while ((isNext || !isLastTry) && !isIOSuccess) {
            url = null;
            String location;
            if (!isNext) {
                location = uri.toString();
                isLastTry = true;
            } else {
                location = urlHints.next().toString();
                isNext = urlHints.hasNext();
            }
            try {
                url = new URL( location );
            } catch ( MalformedURLException e0 ) {
                if (isLastTry) {                
                    //
                    // Let's see whether we get the same error
                    // with the base URI, later on.
                    //
                    if (getBaseURI() == null) {
                        throw e0;
                    } else {
                        //
                        // Set the 'lastException' so that we can output
                        // the right error should the next try fail.
                        //
                        lastException = e0;
                    }
                }
            }
            //
            // Attempted to open the stream only of the URL is malformed. 
            //
            if (url == null) {
                if (getBaseURI() == null) {
                    continue;
                }
                try {
                    url = new URL( getBaseURI().toString() + '/' + location );
                } catch (MalformedURLException e1) {
                    //
                    // Throw the 'lastException' only if we are trying the
                    // original URL (then we have exausted all the attempts).
                    // Otherwise, try the next one.
                    //
                    if (isLastTry) {
                        throw lastException;
                    } else {
                        continue;
                    }
                }
            }
            try {
                stream = url.openStream();
                isIOSuccess = true;
            } catch ( IOException e1 ) {
                //
                // Throw the exception and this is our last chance to
                // return an InputStream at URL requested.  
                //
                if (isLastTry) {
                    throw e1;
                } else {
                	continue;
                }
            }
        }
        return stream;
    }

    /**
     * Returns the base URI.
     *
     * @return The base URI.
     */
    public CharArrayReference getBaseURI() throws TLException {
        return ( ( m_baseURI == null ) ? null : 
                                          new CharString( m_baseURI ) );
    }

}
