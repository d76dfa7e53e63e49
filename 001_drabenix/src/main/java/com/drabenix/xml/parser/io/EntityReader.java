package com.drabenix.xml.parser.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharacterClasses;
import com.drabenix.xml.parser.entity.EntityProvider;

import java.io.IOException;

public class EntityReader
extends XMLReader {
    

    private final XMLReader m_xmlReader;


    public EntityReader(XMLReader reader, int allowableBufferSize) {

        super(allowableBufferSize);

        m_xmlReader = reader;

    }
    
    public XMLReader getReader() {
        if (m_isInEntity) {
            while (!m_entityIterator.hasNext()) {
                unwindEntity();
                if (!m_isInEntity) {
                    break;
                }
            }
        }
        return m_isInEntity ? (XMLReader)this : (XMLReader)m_xmlReader;
    }


    public final void begin() throws IOException {
        m_xmlReader.begin();
    }

    public final int next() throws IOException, TLException {

        if (m_isInEntity) {
            while (!m_entityIterator.hasNext()) {
                if (!unwindEntity())
                    break;
            }
            return m_isInEntity ? m_entityIterator.next() : m_xmlReader.next();
        }
        else {
            return m_xmlReader.next();
        }
    }

    public int peek(int offset) throws IOException, TLException {
        if (m_isInEntity) {
            int c = m_entityIterator.peek(offset);
            if (c >= 0) {
                return c;
            }
            else {
                while (m_entityIterator.hasNext()) {
                    m_entityIterator.next();
                    offset--;
                }
                assert offset >= 0;
            }
        }
        return m_xmlReader.peek(offset);
    }

    protected int peekImpl(int offset) throws IOException, TLException {
    	return m_xmlReader.peekImpl(offset);
    }
    
    public void skip(int n) throws IOException, TLException {

        while (m_isInEntity && n > 0) {
            if (!m_entityIterator.hasNext()) {
                unwindEntity();
            } else {
                --n;
                m_entityIterator.next();
            }
        }
        if (n > 0) {
           m_xmlReader.skip(n);
        }
    }
    
    public int skip(short mask) throws IOException, TLException {
        int nSkipped = 0;
        int c = peek(0);
        while( c >= 0 && CharacterClasses.isOfType((char)c,mask) ) {
            next();
            ++nSkipped;
            c = peek(0);
        }
        return nSkipped;
    }

    public final void backup() {
        if (m_isInEntity) {
            m_entityIterator.backup();
        }
        else {
            m_xmlReader.backup();
        }
    }

    public final void bumpLineNumber() {
        m_xmlReader.bumpLineNumber();
    }

    public final int getLineNumber() {
        return m_xmlReader.getLineNumber();
    }

    public final int getLineOffset() {
        return m_xmlReader.getLineOffset();
    }

    public final void end() {
        m_xmlReader.end();
    }

    public final void initialize(ParserContext pcontext, EntityProvider provider) {
        super.initialize(pcontext, provider);
        m_xmlReader.initialize(pcontext, provider);
    }
}
