/*
 * Stores an unsigned multi-word integer as 32-bit words, least significant first, with m_count of
 * them in use. Methods ending in Local change this value, while multiply, add and subtract return
 * new instances over fresh arrays. normalize scales a value so its top word leaves four spare
 * bits, and quotientRemainderIteration then yields one quotient digit per call while multiplying
 * the remainder by 10 for the next call.
 */
package com.drabenix.xml.types;

/**
* Class to support storage of large numbers.
* <p>
* All values are represented as unsigned 32 bit quantities.
**/
public class BigInt
{
	/**
	 * Number of words in use; the array may be longer, and most operations trim high zero words
	 * while keeping at least one.
	 */
	private int m_count;
	/**
	* The first element represents the least significant word.
	**/
	private int[] m_words;
	
	public BigInt(int value)
	{
		m_count = 1;
		m_words = new int[] { value };
	}
	
	public BigInt(long value)
	{
		// Splits the long into low and high words: 0x1_00000002L becomes {2, 1} with count 2,
		// while 5L gives count 1 and leaves the second slot spare.
		m_words = new int[] { (int)value, (int)(value >>> 32) };
		m_count = m_words[1] == 0 ? 1 : 2;
	}
	
	public BigInt(BigInt value)
	{
		m_count = value.m_count;
		m_words = new int[m_count];
		System.arraycopy(value.m_words, 0, m_words, 0, m_count);
	}
	
	protected BigInt(int[] words, int count)
	{
		m_count = count;
		// The array is kept as given, not copied.
		m_words = words;
	}

	/**
	* Shift number left by requested count.
	**/
	public void leftShiftLocal(int count)
	{
		assert count >= 0 : "BigInt::leftShiftLocal(): count is negative.";
		if (count != 0)
		{
			// Example: a shift of 37 gives wordCount 1, bitCount 5 and antiCount 27.
			int wordCount = count >> 5; // Divide by 32.
			int bitCount = count & 0x1F; // Remainder by 32.	
			int antiCount = 32 - bitCount; // Bit count transferred between words.
	
			int[] t = m_words;
			int[] s = m_words;
			// One word more than the shifted count to hold the bits carried out of the top word.
			int expected = m_count + wordCount + 1;
			if (expected > t.length)
				t = new int[expected];
			
			// Filling runs from the top down so an in-place shift never overwrites a source word
			// before it is read: each target index i is above the source index it reads.
			int i = m_count + wordCount;
			int j = m_count - 1;
			
			// A whole-word shift is a plain copy upward; i then points at the words below, which
			// are zero-filled.
			if (bitCount == 0)
			{
				System.arraycopy(s, 0, t, wordCount, m_count);
				// Extra iteration shared with next loop.
				i = wordCount - 1;
			}
			else
			{
				// First iteration.
				t[i] = s[j] >>> antiCount; // -- i, -- j.
				i--;
			
				while (j >= 1)
				{
					t[i] = (s[j] << bitCount) | (s[--j] >>> antiCount); // -- j, -- i.
					i--;
				}
				t[i] = s[j] << bitCount; // -- i.
				i--;
			}

			// Remaining loop.
			while (i >= 0)
				t[i--] = 0;

			m_words = t;
			m_count += wordCount + 1;
			// Removes high zero words created by the extra word reserved above.
			while (m_count > 1 && m_words[m_count - 1] == 0)
				m_count--;
		}
	}
	
	/**
	* Normalize number to be in high bit form.
	**/
	public int normalize()
	{
		// Drops zero words above the top nonzero word, then shifts so the top word lies in
		// 0x08000000..0x0FFFFFFF, leaving four spare bits so multiplying by 10 cannot carry out;
		// returns the shift count. Example: top word 1 takes three 8-bit steps and three 1-bit
		// steps, count 27.
		int value = 0;
		int i = m_count - 1;
		int wordCount = 0;
		for (; i >= 0; i--)
		{
			value = m_words[i];
			if (value == 0)
				wordCount++;
			else
				break;
		}
		assert i >= 0 : "BigInt::normalize(): zero value.";
		m_count -= wordCount;

		int count = 0;
		// When the top nibble is in use, the value is shifted right k times and the shift becomes
		// 32 - k, moving the bits into a new top word: 0x10000000 gives k 1, count 31, new top
		// word 0x08000000.
		if ((value & 0xF0000000) != 0)
		{
			count = 32;
			while ((value & 0xF0000000) != 0)
			{
				value >>>= 1;
				count--;
			}
		}
		else
		{
			while (value <= 0x000FFFFF)
			{
				value <<= 8;
				count += 8;
			}
			while (value <= 0x07FFFFFF)
			{
				value <<= 1;
				count++;
			}		
		}
		
		if (count != 0)
			leftShiftLocal(count);
		return count;
	}
	
	/**
	 * Multiplies word by word using unsigned 64-bit accumulation, so words {0xFFFFFFFF} times 2
	 * give {0xFFFFFFFE, 1} with count 2.
	 */
	public BigInt multiply(int value)
	{		
		int[] product;
		long productWord = 0;
		long factorWord = value;

		// A spare word for a carry out of the top word.
		product = new int[m_count + 1];

		for (int i = 0; i < m_count; i++)
		{
			productWord += factorWord * (m_words[i] & 0xFFFFFFFFL);
			product[i] = (int)productWord;
			productWord >>>= 32;
		}

		if (productWord == 0)
			return new BigInt(product, m_count);
		else
		{
			product[m_count] = (int)productWord;
			return new BigInt(product, m_count + 1);
		}
	}
	
	/**
	 * Same word loop as multiply, but the product replaces this value's array and the count grows
	 * by one on a final carry.
	 */
	public BigInt multiplyLocal(int value)
	{		
		int[] product;
		long productWord = 0;
		long factorWord = value;

		if (factorWord * (m_words[m_count - 1] & 0xFFFFFFFFL) > 0xFFFFFFFL)
			product = new int[m_count + 1];
		else
			product = new int[m_count];

		for (int i = 0; i < m_count; i++)
		{
			productWord += factorWord * (m_words[i] & 0xFFFFFFFFL);
			product[i] = (int)productWord;
			productWord >>>= 32;
		}
		
		if (productWord == 0)
			m_words = product;
		else
		{
			product[m_count] = (int)productWord;
			m_words = product;
			m_count++;
		}
		return this;
	}

	/**
	 * Computes this * value + toAdd in place; a final carry is written to m_words[m_count], so the
	 * array needs a spare word.
	 */
	public void multiplyAndAddLocal(int value, int toAdd)
	{		
		long productWord = (value * (m_words[0] & 0xFFFFFFFFL)) + (toAdd & 0xFFFFFFFFL);
		m_words[0] = (int)productWord;
		productWord >>>= 32;

		for (int i = 1; i < m_count; i++)
		{
			productWord += value * (m_words[i] & 0xFFFFFFFFL);
			m_words[i] = (int)productWord;
			productWord >>>= 32;
		}
		
		if (productWord != 0)
		{
			m_words[m_count] = (int)productWord;
			m_count++;
		}
	}
	
	/**
	 * Schoolbook multiplication: each step adds the earlier partial word, the word product and the
	 * carry, at most (2^32 - 1) + (2^32 - 1)^2 + (2^32 - 1) = 2^64 - 1, so it fits in a long.
	 */
	public BigInt multiply(BigInt factor)
	{
		assert factor != null : "BigInt::multiply(): bigInt is null.";
		long productWord;
		int[] product = new int[m_count + factor.m_count];
		int i = 0;
		for (; i < m_count; i++)
		{
			long multiplicand = m_words[i] & 0xFFFFFFFFL;
			productWord = 0;
			int j = 0;
			for (; j < factor.m_count; j++)
			{
				productWord += (product[i + j] & 0xFFFFFFFFL) + multiplicand * (factor.m_words[j] & 0xFFFFFFFFL);
				product[i + j] = (int)productWord;
				productWord >>>= 32;
			}
			product[i + j] = (int)productWord;
		}
		// Trims high zero words but stops at index 0, so a zero product keeps one word.
		for (i = product.length - 1; i > 0 && product[i] == 0; i--)
			;
		return new BigInt(product, i + 1);
	}

	public BigInt add(BigInt value)
	{
		long sumWord = 0;
		int[] sum;
		int[] addend1;
		int count1;
		int[] addend2;
		int count2;
		// The operand with more words drives the loop so the shorter one is read only while i <
		// count2.
		if (m_count >= value.m_count)
		{
			addend1 = m_words;
			count1 = m_count;
			addend2 = value.m_words;
			count2 = value.m_count;				
		}
		else
		{
			addend1 = value.m_words;
			count1 = value.m_count;				
			addend2 = m_words;
			count2 = m_count;
		}
		// One spare word for a carry out of the top; the count grows only when that carry is
		// nonzero.
		sum = new int[count1 + 1];

		int i = 0;
		for (; i < count1; i++)
		{
			sumWord += addend1[i] & 0xFFFFFFFFL;
			if (i < count2)
				sumWord += addend2[i] & 0xFFFFFFFFL;
			sum[i] = (int)sumWord;
			sumWord >>>= 32;
		}
		
		if (sumWord != 0)
			sum[i++] = (int)sumWord;
		
		return new BigInt(sum, i);
	}
	
	/**
	 * Requires this value to be at least value; the arithmetic shift keeps a borrow as -1 for the
	 * next word, and numberOfZeros counts the run of zero words at the top so they are trimmed.
	 */
	public BigInt subtract(BigInt value)
	{
		long differenceWord = 0;
		int[] difference = new int[m_count];
		int numberOfZeros = 0;
		for (int i = 0; i < m_count; i++)
		{
			differenceWord += m_words[i] & 0xFFFFFFFFL;
			if (i < value.m_count)
				differenceWord -= value.m_words[i] & 0xFFFFFFFFL;
			difference[i] = (int)differenceWord;
			if (difference[i] == 0)
				numberOfZeros++;
			else
				numberOfZeros = 0;
			differenceWord >>= 32;
		}
		assert differenceWord == 0 : "BigInt::subtract(): borrow out of subtract.";
		return new BigInt(difference, m_count - numberOfZeros);
	}
	
	/**
	 * Extra nonzero words on the longer side decide first; otherwise the scan stops at the highest
	 * differing word or word 0. Only the sign of the result is meaningful.
	 */
	public int compareTo(BigInt value)
	{
		int result = 0;
		int i = 0;
		if (m_count > value.m_count)
		{
			int end = value.m_count - 1;
			for (i = m_count - 1; i > end; i--)
				if (m_words[i] != 0)
					return 1;
		}
		else if (m_count < value.m_count)
		{
			int end = m_count - 1;
			for (i = value.m_count - 1; i > end; i--)
				if (value.m_words[i] != 0)
					return -1;
		}
		else
			i = m_count - 1;
		
		for (; i > 0 && m_words[i] == value.m_words[i]; i--)
			;
		int left = m_words[i];
		int right = value.m_words[i];
		// Treats words as unsigned: a word with the top bit set, negative as an int, is the larger
		// one.
		if (left < 0)
			result = right < 0 ? left - right : 1;
		else
			result = right < 0 ? -1 : left - right;
		return result;
	}
	
	/**
	* Returns the quotient of this value by the divisor and leaves the
	* remainder, multiplied by 10, in this value.
	*/
	public int quotientRemainderIteration(BigInt divisor)
	{
		// Requires equal word counts; the estimate from the top words can only be too large.
		// Example: 25 divided by 10 gives quotient 2, remainder 5, and leaves 50 in this value.
		assert m_count == divisor.m_count : "BigInt::quotientRemainderIteration(): disparate values.";
		int count = m_count - 1;
		long value1 = m_words[count] & 0xFFFFFFFFL;
		long value2 = divisor.m_words[count];
		long quotient = value1 / value2;
		long remainder = 0;
		
		for (int i = 0; i <= count; i++)
		{
			remainder += (m_words[i] & 0xFFFFFFFFL) - quotient * (divisor.m_words[i] & 0xFFFFFFFFL);
			m_words[i] = (int)remainder;
			remainder >>= 32;
		}
		
		// A nonzero borrow means the estimate overshot; the divisor is added back and the quotient
		// decremented until an addition carries out of the top word.
		if (remainder != 0)
		{
			long carry = 0;
			while (carry == 0)
			{
				carry = 0;			
				for (int i2 = 0; i2 <= count; i2++)
				{
					carry += (m_words[i2] & 0xFFFFFFFFL) + (divisor.m_words[i2] & 0xFFFFFFFFL);
					m_words[i2] = (int)carry;
					carry >>= 32;
				}
				assert carry == 0 || carry == 1 : "BigInt::quotientRemainderIteration(): carry out of division correction.";
				quotient--;			
			}
		}
		
		// Multiplies the remainder by 10 so the next call yields the next decimal digit.
		long carry = 0;
		for (int i = 0; i <= count; i++)
		{
			carry += 10L * (m_words[i] & 0xFFFFFFFFL);
			m_words[i] = (int)carry;
			carry >>= 32;
		}
		assert carry == 0 : "BigInt::quotientRemainderIterator(): carry out of *10.";

		return (int)quotient;
	}
}
