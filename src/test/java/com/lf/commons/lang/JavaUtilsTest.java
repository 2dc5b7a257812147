package com.lf.commons.lang;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JavaUtilsTest
{
	@Test
	void addToArrayKeepsTheArrayTypeRules()
	{
		assertArrayEquals(new Object[] {"a", 1}, (Object[]) JavaUtils.addToArray(new Object[] {"a"}, 1));
		// A primitive array grows as a primitive array of the same type.
		assertArrayEquals(new int[] {1, 2}, (int[]) JavaUtils.addToArray(new int[] {1}, 2));
		// An Integer does not fit a String array, so the call is refused instead of widening the
		// array.
		assertThrows(IllegalArgumentException.class, () -> JavaUtils.addToArray(new String[0], 1));
	}
}
