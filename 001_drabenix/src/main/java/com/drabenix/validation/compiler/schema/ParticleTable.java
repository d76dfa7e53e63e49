/*
 * Maps qualified names to schema particles so that named atomic and group definitions can be
 * resolved later. It is a chained hash table whose bucket index is the name's hash code masked by
 * m_modulus. A lookup matches on the same QName object, by identity, together with the particle's
 * class id. As a result, a name only resolves if the exact QName instance passed to addAtomic or
 * addGroup is supplied.
 */
package com.drabenix.validation.compiler.schema;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.GroupParticle;
import com.drabenix.validation.model.particle.NamedParticleResolver;
import com.drabenix.validation.model.particle.Particle;

public class ParticleTable
implements NamedParticleResolver {
    private Entry[] m_entries;
    private int m_count;
    /**
     * Entry count at which ensureCapacity grows the table. It starts at 24, which is three
     * quarters of 32.
     */
    private int m_density;
    private int m_modulus;
    private static final int DEFAULT_INITIAL_SIZE = 32;
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    public ParticleTable() {
        this.m_entries = new Entry[DEFAULT_INITIAL_SIZE];
        this.m_count = 0;
        // The cast applies to 6.0f alone, giving 6 * 4 = 24.
        this.m_density = (int)6.0f * 4;
        // the modulus is the table size minus one and serves as a bit mask for hash codes
        int size = DEFAULT_INITIAL_SIZE;
        int mod = -2;
        // Counts halvings of the size: 32 halves six times before reaching 0, so mod ends at 4 and
        // (2 << 4) - 1 = 31.
        while (size > 0) {
            size >>= 1;
            ++mod;
        }
        this.m_modulus = (2 << mod) - 1;
    }

    public final Particle resolveAtomic(QName qname, SchemaComponent annotation) {
        // resolveAtomic asks for class id 2 and resolveGroup for class id 6, so an atomic and a
        // group with the same name can coexist and be told apart.
        AtomicParticle particle = (AtomicParticle)this.get(qname, 2);
        Object object = annotation != null ? annotation.getAnnotation() : null;
        // When the annotation component carries a non-null annotation and a particle was found, a
        // copy carrying that annotation is returned. Otherwise the stored particle, or null, is
        // returned.
        return object != null && particle != null ? particle.copy(object) : particle;
    }

    public final Particle resolveGroup(QName qname) {
        return this.get(qname, 6);
    }

    public final void addAtomic(QName qname, AtomicParticle atomic) {
        this.put(qname, atomic);
    }

    public final void addGroup(QName qname, GroupParticle group) {
        this.put(qname, group);
    }

    private Particle get(QName qname, int classId) {
        int hash = qname.hashCode() & this.m_modulus;
        Entry entry = this.m_entries[hash];
        while (entry != null) {
            // Names are compared with ==, so an equal but distinct QName object misses.
            if (qname == entry.m_name && classId == entry.m_particle.getClassId()) {
                return entry.m_particle;
            }
            entry = entry.m_next;
        }
        return null;
    }

    private void put(QName qname, Particle particle) {
        // Growth happens before the bucket index is computed, so the index uses the current mask.
        this.ensureCapacity();
        int hash = qname.hashCode() & this.m_modulus;
        Entry entry = new Entry(qname, particle);
        if (this.m_entries[hash] == null) {
            this.m_entries[hash] = entry;
        } else {
            // A new entry is pushed at the head of its chain and nothing is replaced. A second put
            // of the same name and class id shadows the earlier one, because get walks from the
            // head.
            entry.m_next = this.m_entries[hash];
            this.m_entries[hash] = entry;
        }
    }

    private void ensureCapacity() {
        if (this.m_count >= this.m_density) {
            this.m_density <<= 1;
            // The + binds before <<, so a mask of 31 becomes (32 << 1) - 1 = 63, matching the
            // doubled table of 64.
            this.m_modulus = (this.m_modulus + 1 << 1) - 1;
            Entry[] entries = new Entry[this.m_entries.length << 1];
            int length = this.m_entries.length;
            for (int i = 0; i < length; ++i) {
                Entry current = this.m_entries[i];
                while (current != null) {
                    int hash = current.hashCode() & this.m_modulus;
                    Entry top = entries[hash];
                    if (top != null) {
                        // Moved entries are appended at the tail of their new bucket, which keeps
                        // their relative order.
                        while (top.m_next != null) {
                            top = top.m_next;
                        }
                        top.m_next = current;
                    } else {
                        entries[hash] = current;
                    }
                    // The next link is saved before it is cleared. Otherwise the rest of the old
                    // chain would stay attached to the moved entry.
                    Entry next = current.m_next;
                    current.m_next = null;
                    current = next;
                }
            }
            this.m_entries = entries;
        }
    }

    private static final class Entry {
        private final QName m_name;
        private final Particle m_particle;
        /**
         * Next entry in the same bucket, or null at the end of the chain.
         */
        private Entry m_next;

        public Entry(QName qname, Particle particle) {
            this.m_name = qname;
            this.m_particle = particle;
            this.m_next = null;
        }
    }
}
