/*
 * Maps entity names to Entity objects, and every new instance starts with the five built-in
 * general entities amp, lt, gt, quot and apos.
 */
package com.drabenix.parser.entity;

import com.drabenix.parser.Entity;
import com.drabenix.util.CharArrayReference;

import java.util.HashMap;

public class EntityMap extends HashMap
{
    private static final Entity AMP = new BuiltInGeneralEntity("amp", "&");
    private static final Entity LT = new BuiltInGeneralEntity("lt", "<");
    private static final Entity GT = new BuiltInGeneralEntity("gt", ">");
    private static final Entity QUOT = new BuiltInGeneralEntity("quot", "\"");
    private static final Entity APOS = new BuiltInGeneralEntity("apos", "'");
    
    /**
     * One shared instance that holds those defaults.
     */
    public static final EntityMap GLOBAL = new EntityMap();

    public EntityMap()
    {
        put(AMP.getName(), AMP);
        put(LT.getName(), LT);
        put(GT.getName(), GT);
        put(QUOT.getName(), QUOT);
        put(APOS.getName(), APOS);
    }

    public Entity get(CharArrayReference name) { return (Entity)super.get(name); }

    /**
     * Keys the entity by its own name, so a later entity with the same name replaces the earlier
     * one, built-ins included.
     */
    public final void put(Entity entity)
    {
        assert entity != null : "EntityMap::put(): entity is null.";
        put(entity.getName(), entity);
    }
}
