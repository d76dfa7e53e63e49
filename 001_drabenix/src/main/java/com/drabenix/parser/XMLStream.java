/*
 * A character stream over a Reader that expands references as it reads. '%name;' and '&name;' are
 * replaced by text from the parameter and general entity maps, and '&#...;' and '&#x...;' are
 * decoded into characters. Replacement text is read from m_currentEntity at m_currentPosition, and
 * reading falls back to the underlying stream once that text runs out. A reference found inside
 * replacement text is spliced into it. The open method tracks which entities are still being read,
 * so it can reject recursive references, and totals all expanded text against a fixed limit.
 */
package com.drabenix.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XMLStream extends BufferingStream {
    private static final char PARAMETER = '%';
    private static final char GENERAL = '&';
    private static final char TERMINATOR = ';';
    private static final char HEXADECIMAL = 'x';
    private static final char NUMERIC = '#';
    /**
     * The five predefined general entities, which the constructor puts into every stream's general
     * map; addGeneralEntity can later replace them under an equal key.
     */
    private static final CharString[][] BASE_ENTITIES = {
        { new CharString("amp"), new CharString("&") },
        { new CharString("apos"), new CharString("'") },
        { new CharString("quot"), new CharString("\"") },
        { new CharString("gt"), new CharString(">") },
        { new CharString("lt"), new CharString("<") }
    };

    /**
     * Maps an entity name to its replacement text. Lookups use the name collected into an
     * UnsyncStringBuffer as the key.
     */
    private final HashMap m_generalEntities;
    private final HashMap m_parameterEntities;
    /**
     * Each entity whose text is being read from m_currentEntity, by name, with the position just
     * past that text. A reference to one of them is recursive.
     */
    private final HashMap m_openEntities = new HashMap();
    /**
     * The most characters that entity references may give in all; past it the stream stops
     * rather than hold ever more text.
     */
    private static final long ENTITY_TEXT_LIMIT = 50000000;
    /**
     * The sum of the lengths of all replacements handed out over the stream's life; nothing resets
     * it.
     */
    private long m_entityText;

    /**
     * The replacement text being read, or null when characters come from the underlying reader.
     * m_currentPosition is the index of the next character in it.
     */
    private CharArrayReference m_currentEntity;
    private int m_currentPosition;
    private boolean m_parameterReplacement;
    private boolean m_generalReplacement;
    /**
     * True only when the last getNextChar call returned a character decoded from a numeric
     * reference.
     */
    private boolean m_wasCharacterEntity;
    
    public XMLStream(Reader reader) {
        this(reader, true, true);
    }

    public XMLStream(Reader reader, boolean parameterReplacement, boolean generalReplacement) {
        super(reader);
        m_parameterEntities = new HashMap();
        m_generalEntities = new HashMap();
        m_currentEntity = null;
        m_currentPosition = 0;
        m_parameterReplacement = parameterReplacement;
        m_generalReplacement = generalReplacement;
        m_wasCharacterEntity = false;
        for (int i = 0; i < BASE_ENTITIES.length; i++) {
            m_generalEntities.put(BASE_ENTITIES[i][0], BASE_ENTITIES[i][1]);
        }
    }

    /**
     * Inside replacement text, steps back one character. At the start of that text, it drops the
     * text, forgets the open entities and pushes back on the underlying stream instead.
     */
    public final void pushBackChar() {
        if (m_currentEntity != null) {
            if (m_currentPosition > 0)
                m_currentPosition--;
            else {
                m_currentEntity = null;
                m_openEntities.clear();
                super.pushBackChar();
            }
        } else
            super.pushBackChar();
    }

    /**
     * Once the replacement text is used up, it and the open entities are dropped and reading
     * returns to the underlying stream. After a named reference the method calls itself to return
     * the first replacement character, so an empty replacement simply yields the character after
     * the reference.
     */
    public final char getNextChar() throws IOException, WellFormedException {
        char c;
        m_wasCharacterEntity = false;
        if (m_currentEntity != null && m_currentPosition == m_currentEntity.length()) {
            m_currentEntity = null;
            m_currentPosition = 0;
            m_openEntities.clear();
        }
        if (m_currentEntity != null) {
            c = m_currentEntity.charAt(m_currentPosition++);
            if (m_parameterReplacement && c == PARAMETER) {
                getNestedEntity(false);
                c = getNextChar();
            } else {
                if (m_generalReplacement && c == GENERAL) {
                    // Inside replacement text, '&#' is decoded only while general replacement is
                    // on; otherwise '&' comes back as an ordinary character.
                    if (m_currentPosition < m_currentEntity.length() && m_currentEntity.charAt(m_currentPosition) == NUMERIC) {
                        m_currentPosition++;
                        c = getCharacterEntity();
                    } else {
                        getNestedEntity(true);
                        c = getNextChar();
                    }
                }
            }
        } else {
            c = super.getNextChar();
            if (m_parameterReplacement && c == PARAMETER) {
                getEntity(false);
                return getNextChar();
            }
            // In the underlying stream, '&#' is decoded whatever m_generalReplacement says. For
            // '&' followed by anything else, that character is pushed back, and with general
            // replacement off, '&' itself is returned.
            if (c == GENERAL) {
                char c2 = super.getNextChar();
                if (c2 == NUMERIC)
                    c = getCharacterEntity();
                else {
                    pushBackChar();
                    if (m_generalReplacement) {
                        getEntity(true);
                        c = getNextChar();
                    }
                }
            }
        }
        return c;
    }

    public final void disableParameterEntities() {
        m_parameterReplacement = false;
    }

    public final void enableParameterEntities() {
        m_parameterReplacement = true;
    }

    public final void disableGeneralEntities() {
        m_generalReplacement = false;
    }

    public final void enableGeneralEntities() {
        m_generalReplacement = true;
    }

    public final boolean lastCharacterWasEntity() {
        return m_wasCharacterEntity;
    }

    public final void addParameterEntity(CharArrayReference name, CharArrayReference value) throws TLException {
        m_parameterEntities.put(name, value);
    }

    public final void addGeneralEntity(CharArrayReference name, CharArrayReference value) {
        m_generalEntities.put(name, value);
    }

    /**
     * Reads a reference name up to ';' and makes the named replacement the current text, read from
     * its first character. End of input before ';', or an unknown name, throws.
     */
    private void getEntity(boolean generalEntity) throws IOException, WellFormedException {
        UnsyncStringBuffer sb = new UnsyncStringBuffer();
        char c = getNextChar();

        while (c != TERMINATOR) {
            if (c == (char) - 1)
                throw WellFormedException.invalidEntity(getLineNumber(), getLineOffset());
            sb.append(c);
            c = getNextChar();
        }
        if (generalEntity) {
            CharArrayReference key = sb;
            CharArrayReference entity = (CharArrayReference) m_generalEntities.get(key);
            if (entity == null)
                throw WellFormedException.nonExistentEntity(key.toString(), getLineNumber(), getLineOffset());
            open(key, entity);
            m_currentEntity = entity;
        } else {
            CharArrayReference entity = (CharArrayReference) m_parameterEntities.get(sb);
            if (entity == null)
                throw WellFormedException.nonExistentEntity(sb.toString(), getLineNumber(), getLineOffset());
            open(sb, entity);
            m_currentEntity = entity;
        }
        sb.clear();
    }

    /**
     * Splices the replacement into the current text right after the ';'. For current text 'a&b;c'
     * with b mapped to 'XY', the position after ';' is 4, the text becomes 'a&b;XYc', and reading
     * resumes at 'X'.
     */
    private void getNestedEntity(boolean generalEntity) throws IOException, WellFormedException {
        UnsyncStringBuffer sb = new UnsyncStringBuffer();
        char c = getNextChar();

        for (; c != TERMINATOR; c = getNextChar()) {
            if (c == (char) - 1)
                throw WellFormedException.invalidEntity(getLineNumber(), getLineOffset());
            sb.append(c);
        }

        if (generalEntity) {
            CharArrayReference entity = (CharArrayReference) m_generalEntities.get(sb);
            if (entity == null)
                throw WellFormedException.nonExistentEntity(sb.toString(), getLineNumber(), getLineOffset());
            open(sb, entity);
            sb.clear();
            // This is null when reading the name ran past the end of the current text into the
            // underlying stream; the replacement then becomes the current text by itself.
            if (m_currentEntity != null) {
                sb.append(m_currentEntity, 0, m_currentPosition);
                sb.append(entity);
                sb.append(m_currentEntity, m_currentPosition, m_currentEntity.getLength() - m_currentPosition);
                m_currentEntity = sb.copy(true);
            } else {
                m_currentEntity = entity;
            }
        } else {
            CharArrayReference entity = (CharArrayReference) m_parameterEntities.get(sb);
            if (entity == null) {
                throw WellFormedException.nonExistentEntity(sb.toString(), getLineNumber(), getLineOffset());
            }
            open(sb, entity);
            sb.clear();
            if (m_currentEntity != null) {
                sb.append(m_currentEntity, 0, m_currentPosition);
                sb.append(entity);
                sb.append(m_currentEntity, m_currentPosition, m_currentEntity.length() - m_currentPosition);
                m_currentEntity = sb.copy(true);
            } else {
                m_currentEntity = entity;
            }
        }
        sb.clear();
    }

    /**
     * Notes that the entity's text is about to be read from the current position, and reports
     * a reference to an entity whose text is still being read, or one that takes the text of all
     * references past ENTITY_TEXT_LIMIT.
     */
    private void open(CharArrayReference name, CharArrayReference entity) throws WellFormedException {
        // Counts every replacement handed out, not only the open ones: 50,000 references to a
        // 1,000-character entity reach exactly 50,000,000 and pass, and one more throws.
        m_entityText += entity.length();
        if (m_entityText > ENTITY_TEXT_LIMIT)
            throw WellFormedException.entityExpansionLimit(name.toString(), ENTITY_TEXT_LIMIT, getLineNumber(), getLineOffset());
        // Ends are shifted before the new name is checked. For an entity e whose text is '&e;',
        // opening it records end 3; reading the inner reference brings the position to 3, the
        // shift moves that end to 6 instead of dropping it, and e is found open.
        insertAtPosition(entity.length());
        if (m_openEntities.containsKey(name))
            throw WellFormedException.recursiveEntity(name.toString());
        // The recorded end is the position just past the new text. The key is name.copy(true), not
        // name, because the callers clear that buffer right after.
        m_openEntities.put(name.copy(true), Integer.valueOf(m_currentPosition + entity.length()));
    }

    /**
     * Text of the given length is put in at the current position: the open entities read to
     * their end are dropped, and the ends of the others move past the text.
     */
    private void insertAtPosition(int length) {
        for (Iterator iterator = m_openEntities.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry open = (Map.Entry) iterator.next();
            int end = ((Integer) open.getValue()).intValue();
            if (end < m_currentPosition)
                iterator.remove();
            else
                open.setValue(Integer.valueOf(end + length));
        }
    }

    /**
     * A code point beyond U+FFFF is returned as its high surrogate, and its low surrogate is put
     * in front of the characters still to be read.
     */
    private char toChar(int codePoint) {
        // Code points up to U+FFFF come back directly. For &#x1F600;, Character.toChars gives the
        // pair D83D DE00: D83D is returned now and DE00 becomes the next character read.
        if (codePoint <= Character.MAX_VALUE || !Character.isValidCodePoint(codePoint))
            return (char) codePoint;
        char[] pair = Character.toChars(codePoint);
        UnsyncStringBuffer sb = new UnsyncStringBuffer();
        if (m_currentEntity != null)
            sb.append(m_currentEntity, 0, m_currentPosition);
        sb.append(pair[1]);
        if (m_currentEntity != null)
            sb.append(m_currentEntity, m_currentPosition, m_currentEntity.length() - m_currentPosition);
        m_currentEntity = sb.copy(true);
        insertAtPosition(1);
        return pair[0];
    }

    private char getCharacterEntity() throws IOException, WellFormedException {
        // At most 16 characters fit before ';'. A 17th, or end of input, throws, as does text that
        // Integer.parseInt rejects. &#65; and &#x41; both give 'A'.
        char entity[] = new char[16];
        char c = getNextChar();
        int size = 0;

        if (c == HEXADECIMAL) {
            for (c = getNextChar(); c != TERMINATOR; c = getNextChar()) {
                if (c == (char) - 1 || size >= entity.length)
                    throw WellFormedException.invalidEntity(getLineNumber(), getLineOffset());
                entity[size++] = c;
            }
            // Set only after the digits are read, because each getNextChar call that reads them
            // clears the flag.
            m_wasCharacterEntity = true;
            try {
                return toChar(Integer.parseInt(new String(entity, 0, size), 16));
            } catch (NumberFormatException e) {
                throw WellFormedException.invalidEntity(getLineNumber(), getLineOffset());
            }
        } else {
            // The first digit was already read while checking for 'x', so it goes into the buffer
            // first.
            entity[size++] = c;
            for (c = getNextChar(); c != TERMINATOR; c = getNextChar()) {
                if (c == (char) - 1 || size >= entity.length)
                    throw WellFormedException.invalidEntity(getLineNumber(), getLineOffset());
                entity[size++] = c;
            }
            m_wasCharacterEntity = true;
            try {
                return toChar(Integer.parseInt(new String(entity, 0, size), 10));
            } catch (NumberFormatException e) {
                throw WellFormedException.invalidEntity(getLineNumber(), getLineOffset());
            }
        }
    }

   
    /**
     * Skips a leading '<?' up to and including the first '>', or to end of input. When the stream
     * does not start with '<?', the characters read are pushed back and nothing is skipped.
     */
    public void removeXMLDeclaration() throws IOException, WellFormedException{
    	char c = this.getNextChar();
    	if(c=='<'){
    		c = this.getNextChar();
    		if(c=='?') {
    			while(true){
    				c = this.getNextChar();
    				if(c=='>' || c==(char) -1){
    					return;
    				}
    				// Also reads the following character and pushes it back, which leaves the
    				// position unchanged before the next read.
    				this.getNextChar();
    				this.pushBackChar();
    			}
    		}else{
    			// Pushes back both '<' and the character after it.
    			this.pushBackChar(2);
    		}
    	}else{
    		this.pushBackChar();
    	}
    }
}
