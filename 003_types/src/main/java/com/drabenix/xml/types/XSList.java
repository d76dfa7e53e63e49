package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.error.TypeException;

/**
 * This represents the base class of all lists
 *
 */
public abstract class XSList extends XSAnySimpleType {

	protected int[] m_offsets;
	protected int m_itemCount;

	public XSList() {
		initialize();
	}

	public XSList(char[] a, int start, int len) {
		super(a, start, len);
	}

	public XSList(CharArrayReference r) {
		super(r);
	}

	protected XSList(XSList list, boolean ref) {
		super(list, ref);
	}

	/**
	 * Compares this with typedValue, first by item count and then
	 * item by item.
	 *
	 * @param typedValue The TypedValue this is being compared to.
	 * @return 0 if equal, > 0 if this is greater than typedValue and
	 * < 0 if less than.
	 */
	public int compare(TypedValue typedValue) throws TLException {
		assert (typedValue instanceof XSList && typedValue.getTypeId() == getTypeId()) : "XSList::compare(): inconsistent types.";

		XSList right = (XSList) typedValue;
		int len = getItemCount();
		int rlen = right.getItemCount();

		// We'll compare length first
		if (len < rlen) {
			return -1;
		} else if (len > rlen) {
			return 1;
		} else {
			// If the len is the same then compare item by item
			TypedValue lv = TypedValueFactory.typedValueFor(((XSList) this).getItemType());
			TypedValue rv = TypedValueFactory.typedValueFor(((XSList) this).getItemType());

			int result = 0;

			// Items are numbered from 1, matching getItemAt.
			for (int i = 1; i <= len; i++) {
				getItemAt(i, lv);
				right.getItemAt(i, rv);
				if ((result = lv.compare(rv)) != 0) {
					return result;
				}
			}
			return result;
		}
	}

	/**
	 * Returns the number of items in this list
	 *
	 * @return The count of items in this list
	 */
	final public int getItemCount() {
		// Parsing is lazy. A parse failure here only trips an assertion, and the count is returned
		// as it stands.
		if (m_isDirty) {
			try {
				parse(false);
			} catch (TLException e) {
				assert false;
			}
		}
		return m_itemCount;
	}

	/**
	 * Returns the value at the specified index.
	 *
	 * @param index The specified index.
	 * @param item The value to be filled
	 */
	final public void getItemAt(int index, TypedValue item) {
		if (m_isDirty) {
			try {
				parse(false);
			} catch (TLException e) {
				assert false;
			}
		}
		assert index >= 1 && index <= m_itemCount : "Index (" + index + ") out of range (0-" + m_itemCount;

		// m_offsets holds (start, length) pairs, so item 3 reads slots 4 and 5.
		int ti = (index - 1) << 1;
		item.attach(m_source, m_offsets[ti], m_offsets[ti + 1]);
	}

	/**
	 * This computes the number of items. The offsets array is updated
	 * to reflects the offset and length of the items in the array.
	 */
	protected void parse(boolean parseValidation) throws TLException {
		int start = m_offset;
		int end = start + m_length;
		m_isDirty = false;

		// The first pass only counts whitespace-separated tokens, so the array can be sized before
		// the second pass records them. An empty or all-blank value leaves the count at 0 and the
		// offsets untouched.
		for (m_itemCount = 0; start < end;) {
			if (Character.isWhitespace(m_source[start])) {
				start++;
				continue;
			}
			while (start < end && !Character.isWhitespace(m_source[start])) {
				start++;
			}
			m_itemCount++;
		}

		if (m_itemCount > 0) {
			// Expand the m_offsets as necessary
			int ti = m_itemCount << 1;
			// The array only grows. Slots beyond the current items keep values from earlier
			// parses.
			if (m_offsets == null || m_offsets.length < ti) {
				m_offsets = new int[ti];
			}

			// Parse again and this time we know the offset and lengths
			int item = 0;

			for (start = m_offset; start < end;) {
				if (Character.isWhitespace(m_source[start])) {
					start++;
					continue;
				}

				ti = item << 1;
				m_offsets[ti] = start++;
				while (start < end && !Character.isWhitespace(m_source[start])) {
					start++;
				}
				m_offsets[ti + 1] = start - m_offsets[ti];
				if (parseValidation && !validate(m_offsets[ti], m_offsets[ti + 1])) {
					throw TypeException.invalidCast(new String(m_source, m_offsets[ti], m_offsets[ti + 1]), DataTypes.NAMES[getItemType()].toString());
				}
				item++;
			}
		}

	}

	public abstract boolean validate(int offset, int length);

	/**
	 * Attaches as is, copying the item offsets of the source list.
	 */
	protected void castAttach(AbstractTypedValue v, boolean shareArray) {
		super.castAttach(v, shareArray);
		if (!m_isDirty && !isEmpty()) {
			XSList list = (XSList) v;

			if (m_offsets == null || m_offsets.length < list.m_offsets.length) {
				m_offsets = new int[list.m_offsets.length];
			}

			// Start slots (even) are shifted by the difference between the two view offsets.
			// Length slots (odd) are copied unchanged.
			int delta = m_offset - list.m_offset;
			for (int i = 0; i < list.m_offsets.length; i++) {
				m_offsets[i] = list.m_offsets[i] + ((i & 0x01) == 0 ? delta : 0);
			}

			m_itemCount = list.m_itemCount;
		}
	}

	public void castFrom(TypedValue v) throws TLException {
		int id = v.getTypeId();

		if (id == m_typeId) {
			XSList list = (XSList) v;
			// The source is parsed first so its offsets are current before castAttach copies them.
			if (list.m_isDirty) {
				list.parse(true);
			}
			castAttach(list, false);
		} else {
			switch (id) {
				case 1 :
				case 2 :
				case 4 :
				case 20 :
				case 21 :
				case 29 :
				case 30 :
				case 31 :
				case 34 :
				case 36 :
				case 37 :
				case 39 :
				case 40 :
				case 43 :
				case 48 :
				case 50 :
				case 57 :
				case 58 :
					// These types are taken as plain lexical text and split into items by the
					// parse below.
					attach(v.getArray(), v.getOffset(), v.getLength());
					break;

				default :
					illegalCast(v);
					break;
			}
		}

		if (m_isDirty) {
			parse(true);
		}
		validateExtended();
	}

	public final void attach(String item[]) throws TLException {
		if (item != null) {
			m_offsets = new int[item.length << 1];
			m_itemCount = 0;

			int missing = 0;
			int tpos;
			UnsyncStringBuffer us = new UnsyncStringBuffer();
			String s;

			release();
			m_source = us.getArray();
			m_offset = 0;

			for (int i = 0; i < item.length; i++) {
				if ((s = item[i]) != null) {
					// Null entries are skipped without leaving a gap, and i - missing is the
					// packed position.
					tpos = (i - missing) << 1;
					m_offsets[tpos] = us.length();
					m_offsets[tpos + 1] = s.length();
					us.append(s);
					// Each item is followed by one space, and the trailing space is removed after
					// the loop.
					us.append(' ');
					m_source = us.getArray();
					m_itemCount++;

					// Validate each item as it is added
					if (!validate(m_offsets[tpos], m_offsets[tpos + 1])) {
						throw TypeException.invalidCast(s, DataTypes.NAMES[getItemType()].toString());
					}
				} else {
					missing++;
				}
			}

			if (m_itemCount > 0) {
				us.deleteLastChar();
			}
			m_isDirty = false;
			m_length = us.length();
		} else {
			makeEmpty();
		}
	}
	
	/*
	 * Return the result as an array of String objects.
	 */
	public String[] getItems() {
		int len = getItemCount();
		String[] result = new String[len];
		// Walks the pairs from the last item down; slots i - 2 and i - 1 hold the start and length
		// of item len.
		int i = len << 1;
		while (len > 0) {
			len--;
			result[len] = new String(m_source, m_offsets[i - 2], m_offsets[i - 1]);
			i -= 2;
		}
		return result;
	}

	/**
	 * @return the list item type
	 */
	public abstract int getItemType();
}
