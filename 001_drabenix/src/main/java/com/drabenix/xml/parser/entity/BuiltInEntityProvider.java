package com.drabenix.xml.parser.entity;

import com.drabenix.error.TLException;
import com.drabenix.parser.Entity;
import com.drabenix.util.CharArrayReference;

/**
 * The entity provider of a reader that has no parser behind it: it knows
 * the five predefined entities only. Errors and fatal errors are thrown;
 * the other messages are dropped.
 */
public final class BuiltInEntityProvider implements EntityProvider
{
    /** The single instance. */
    private static final BuiltInEntityProvider INSTANCE = new BuiltInEntityProvider();

    private BuiltInEntityProvider()
    {
    }

    /**
     * @return the single instance.
     */
    public static EntityProvider getInstance()
    {
        return INSTANCE;
    }

    /**
     * Looks up one of amp, lt, gt, quot and apos.
     *
     * @param name the entity's name.
     * @param isParameter true for a parameter entity; there are none.
     * @return the entity, or null.
     */
    public Entity retrieve(final CharArrayReference name, final boolean isParameter)
    {
        assert name != null : "BuiltInEntityProvider::retrieve(): name is null.";
        return isParameter ? null : EntityMap.GLOBAL.get(name);
    }

    /**
     * @return false: nothing is declared standalone here.
     */
    public boolean isStandalone()
    {
        return false;
    }

    /** Throws the exception. */
    public void fatal(final TLException exception) throws TLException
    {
        throw exception;
    }

    /** Throws the exception. */
    public void error(final TLException exception) throws TLException
    {
        throw exception;
    }

    /** Drops the message. */
    public void warning(final TLException exception)
    {
    }

    /** Drops the message. */
    public void info(final TLException exception)
    {
    }

    /** Drops the message. */
    public void debug(final TLException exception)
    {
    }
}
