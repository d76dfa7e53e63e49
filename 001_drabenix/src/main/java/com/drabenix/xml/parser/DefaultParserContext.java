package com.drabenix.xml.parser;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.buffer.DefaultBufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

/**
 * Parser context with a fresh prefix mapping and a non-pooling buffer allocator. By default only
 * errors and fatal errors stop parsing; warnings, info and debug messages are dropped.
 */
public class DefaultParserContext implements ParserContext {

    // Name table this instance uses to store the names of elements and attributes.
    private QNameTable m_qNameTable = null;

    // Prefix mapping this instance uses to map prefixes to namespace names.
    private com.drabenix.parser.PrefixMapping m_prefixMapping = null;

    // Buffer allocator for this parser.
    private BufferAllocator m_bufferAllocator;

    // Base uri for this parser context.
    private String m_baseURI;

    /**
     * Shared iterator with no elements. A read given it goes straight to the uri itself. next()
     * returns null rather than throwing, but the read loops never call it because hasNext() is
     * always false.
     */
    private static Iterator EMPTY_ITERATOR = new Iterator () {
        public boolean hasNext () {
            return false;
        }

        public Object next () {
            return null;
        }
        public void remove () {}
    };

    // Creates a new instance of DefaultParserContext with a new qname table.
    public DefaultParserContext () {
        this (new QNameTable(), null);
    }

    // Creates a new instance of DefaultParserContext.
    public DefaultParserContext (QNameTable nameTable)
    {
        // A null table is replaced by a fresh one, so the protected constructor's non-null rule
        // always holds.
        this ((nameTable != null) ? nameTable : new QNameTable(), null);
    }

    // Create a new parser context.
    public DefaultParserContext (String baseURI)
    {
        this (new QNameTable(), baseURI);
    }

    // Create a new parser context.
    protected DefaultParserContext (QNameTable nameTable, String baseURI)
    {
        // Every getter relies on this: getNameTable() never returns null.
        assert nameTable != null : "DefaultParserContext(): nameTable is null.";
        m_qNameTable = nameTable;
        // May stay null. The relative lookups in read() then cannot resolve against anything, and
        // getBaseURI() returns null.
        m_baseURI = baseURI;
        m_prefixMapping = new com.drabenix.parser.PrefixMapping();
        m_bufferAllocator = new DefaultBufferAllocator();
    }

    // Add a message.
    public boolean addMessage (int type, TLMessageEnabled message)
    {
        // Default implementation is a NOP unless the message is an error (2) or fatal (1).
        return type != 2 && type != 1;
    }

    // Report a TL fatal error.
    public final void fatal (TLException exception) throws TLException
    {
        // If we added this message successfully, then we can continue, otherwise we must terminate.
        if (!addMessage (1, exception)) throw exception;
    }

    // Report a TL error.
    public final void error (TLException exception) throws TLException
    {
        // If we added this message successfully, then we can continue, otherwise we must terminate.
        if (!addMessage (2, exception)) throw exception;
    }

    // Report a TL warning.
    public final void warning (TLException exception) throws TLException
    {
        // If we added this message successfully, then we can continue, otherwise we must terminate.
        if (!addMessage (4, exception)) throw exception;
    }

    // Report a TL information message.
    public final void info (TLException exception) throws TLException
    {
        // If we added this message successfully, then we can continue, otherwise we must terminate.
        if (!addMessage (8, exception)) throw exception;
    }

    // Report a TL debug message.
    public final void debug (TLException exception) throws TLException
    {
        // If we added this message successfully, then we can continue, otherwise we must terminate.
        if (!addMessage (16, exception)) throw exception;
    }

    // Get the name table used by this parser context.
    public final QNameTable getNameTable ()
    {
        return m_qNameTable;
    }

    // Get the prefix mapping used by this parser context.
    public final com.drabenix.parser.PrefixMapping getPrefixMapping ()
    {
        return m_prefixMapping;
    }

    // Get the buffer allocator used by this parser context.
    public BufferAllocator getBufferAllocator ()
    {
        return m_bufferAllocator;
    }

    // Get the value of the given option; only line number tracking is enabled by default.
    public CharArrayReference getOption (QName option)
    {
        assert option != null : "DefaultParserContext::getOption(): option is null.";
        // Every option other than line number tracking is reported as unset (null). Subclasses add
        // options by overriding this.
        if (option.equals(ParserOptions.TRACK_LINE_NUMBERS))
        {
            return XSBoolean.TRUE;
        }
        return null;
    }

    // Read from the given URI and write the data to the given output sequence.
    public void read (CharArrayReference uri, OutputSequence outputSequence)
        throws IOException, TLException
    {
        // With no hints, only the uri itself is tried.
        read (uri, EMPTY_ITERATOR, outputSequence);
    } /* read (CharArrayReference, OutputSequence) */

    // Parse the data from the given URL hints, or else from the given uri, into the given output sequence.
    public void read (CharArrayReference uri, Iterator urlHints,
        OutputSequence outputSequence) throws IOException, TLException
    {
        assert uri != null : "DefaultParserContext::read(): uri is null.";
        assert outputSequence != null : "DefaultParserContext::read(): outputSequence is null.";

        InputStream inputStream = null;
        URL url = null;
        IOException original = null;

        boolean success = false;
        boolean triedOrigURI = false;

        // Candidates are the hints in iteration order, then the uri last. triedOrigURI marks that
        // last attempt. A failure on a hint is swallowed so the next candidate gets a turn; a
        // failure on the uri is rethrown.
        boolean urlsHasNext = urlHints.hasNext();
        while((urlsHasNext || (!triedOrigURI)) && (!success)) {
            String nextURL;
            // Cleared so a URL from an earlier attempt is never reused if this one is malformed.
            url = null;

            if(!urlsHasNext) {
                nextURL = uri.toString();
                triedOrigURI = true;
            } else {
                nextURL = urlHints.next().toString();
                urlsHasNext = urlHints.hasNext();
            }

            // Try first to open a stream to the nextURL string as an absolute url
            try
            {
                url = new URL(nextURL);
            } catch(MalformedURLException ex)
            {
                // A malformed hint is not an error; it falls through to the relative attempt
                // below.
                if(triedOrigURI)
                {
                    if(m_baseURI == null)  // without a base URI there is nothing to resolve against
                    {
                        throw ex;
                    }
                    else
                    {
                        original = ex;
                    }
                }
            }
            if (url == null)
            {
                // Try to open a stream to the nextURL string relative to the base path
                try
                {
                    url = new URL(new StringBuffer().append(m_baseURI).append('/').append(nextURL).toString());
                }
                catch(MalformedURLException ex) {
                    // Everything has failed...
                    if(triedOrigURI) {
                        // original is set here. The uri reaches this line only when its absolute
                        // form was malformed, and a null base already threw above. So the caller
                        // sees the absolute-form error, not this one.
                        throw original;  // this should throw the original MalformedURLException
                    }
                    continue;
                }
            }

            try {
                inputStream = url.openStream();
                // Parsing happens inside the attempt. A parse error on a hint also moves on to the
                // next candidate, and output already written for that hint stays written.
                new XMLParser(outputSequence, inputStream, this).parse();
                success = true;
            } catch (TLException ex) {
                // If this was the last URL, throw TLException.
                if (triedOrigURI) {
                    throw ex;
                }
            } catch (IOException ex) {
                // If this was the last URL, throw IOException.
                if (triedOrigURI) {
                    throw ex;
                }
            } catch(Exception ex) {
                if (triedOrigURI) {
                    // Unchecked failures on the last candidate are wrapped so callers only see
                    // IOException or TLException.
                    throw new TLException(ex);
                }
            } finally {
                // Runs after every attempt, successful or not. Close failures are ignored, and
                // clearing the field keeps a later attempt from closing the same stream again.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (IOException ioe) {}
                }
            }
        }
    } /* read(CharArrayReference, Iterator, OutputSequence) */

    // This calls read (CharArrayReference, Iterator) with an empty iterator.
    public InputStream read (CharArrayReference uri) throws IOException, TLException
    {
        // Opens the uri alone, with no hints.
        return read (uri, EMPTY_ITERATOR);
    } /* read(CharArrayReference) */

    // Get an InputStream from the given uri.
    public InputStream read (CharArrayReference uri, Iterator urlHints) throws IOException, TLException
    {
        assert uri != null : "DefaultParserContext::read(): uri is null.";
        assert urlHints != null : "DefaultParserContext::read(): urlList is null.";

        URL url = null;
        IOException original = null;
        InputStream result = null;

        boolean success = false;
        boolean triedOrigURI = false;

        // If there is another item in the urlList and we haven't had success yet,
        // try to read it.  If there are no more items in the urlList and
        // we haven't had success yet, try the given uri as an absolute URL.
        // Then, if we haven't had success yet, try it relative to the base uri.
        boolean urlsHasNext = urlHints.hasNext();
        while((urlsHasNext || (!triedOrigURI)) && (!success)) {
            String nextURL;
            url = null;

            if(!urlsHasNext) {
                nextURL = uri.toString();
                triedOrigURI = true;
            } else {
                nextURL = urlHints.next().toString();
                urlsHasNext = urlHints.hasNext();
            }

            // Try as an absolute path
            try
            {
                url = new URL(nextURL);
            } catch(MalformedURLException ex)
            {
                if(triedOrigURI)
                {
                    if(m_baseURI == null)  // without a base URI there is nothing to resolve against
                    {
                        throw ex;
                    }
                    else
                    {
                        original = ex;
                    }
                }
            }
            if (url == null)
            {
                // Try to open a stream to the nextURL string relative to the base path
                try
                {
                    url = new URL(new StringBuffer().append(m_baseURI).append('/').append(nextURL).toString());
                }
                catch(MalformedURLException ex) {
                    // Everything has failed...
                    if(triedOrigURI) {
                        throw original;  // this should throw the original MalformedURLException
                    }
                    continue;
                }
            }

            try {
                // The first candidate that opens wins; later hints are never opened.
                result = url.openStream();
                success = true;
            } catch (IOException ex) {
                // If this was the last URL, throw IOException.
                if (triedOrigURI) {
                    throw ex;
                }
            }
        }
        return result;
    } /* read(CharArrayReference, Iterator) */

    // Return the base URI of this parser context.
    public CharArrayReference getBaseURI() throws TLException {
       // A new CharString is built on each call; the result is null when no base was given.
       return (m_baseURI == null) ? null : new CharString(m_baseURI);
    }
}
