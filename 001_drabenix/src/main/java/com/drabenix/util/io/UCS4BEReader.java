package com.drabenix.util.io;

import java.io.InputStream;

/**
 * The <code>UCS4BEReader</code> class reads UCS-4 text stored big-endian (byte order 1234).
 */
public class UCS4BEReader
        extends UCS4Reader
{
    /**
     * @param stream The stream of encoded bytes.
     */
    public UCS4BEReader(final InputStream stream)
    {
        super(stream, new int[] { 24, 16, 8, 0 });
    }
}
