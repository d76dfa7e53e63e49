package com.drabenix.util.io;

import java.io.InputStream;

/**
 * The <code>UCS4Unusual3412Reader</code> class reads UCS-4 text stored in the unusual byte order 3412.
 */
public class UCS4Unusual3412Reader
        extends UCS4Reader
{
    /**
     * @param stream The stream of encoded bytes.
     */
    public UCS4Unusual3412Reader(final InputStream stream)
    {
        super(stream, new int[] { 8, 0, 24, 16 });
    }
}
