package com.drabenix.util.io;

import java.io.InputStream;

/**
 * The <code>UCS4LEReader</code> class reads UCS-4 text stored little-endian (byte order 4321).
 */
public class UCS4LEReader
        extends UCS4Reader
{
    /**
     * @param stream The stream of encoded bytes.
     */
    public UCS4LEReader(final InputStream stream)
    {
        super(stream, new int[] { 0, 8, 16, 24 });
    }
}
