package com.drabenix.util.io;

import java.io.InputStream;

/**
 * The <code>UCS4Unusual2143Reader</code> class reads UCS-4 text stored in the unusual byte order 2143.
 */
public class UCS4Unusual2143Reader
        extends UCS4Reader
{
    /**
     * @param stream The stream of encoded bytes.
     */
    public UCS4Unusual2143Reader(final InputStream stream)
    {
        super(stream, new int[] { 16, 24, 0, 8 });
    }
}
