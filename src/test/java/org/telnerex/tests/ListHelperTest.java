/*
 * Checks ListHelper.divide, which splits a list into consecutive sublists of a given size.
 */
package org.telnerex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.telnerex.util.ListHelper;

public class ListHelperTest {
    private static final List SEVEN = Arrays.asList("1", "2", "3", "4", "5", "6", "7");

    @Test
    public void dividesIntoPartsWithAShortLastOne() {
        // Seven items in parts of 2 give ceil(7/2) = 4 parts, and the last part holds only "7". A
        // size of 100 or 7 gives one part equal to the whole list, and an empty list gives no
        // parts.
        List parts = ListHelper.divide(SEVEN, 2);
        assertEquals(4, parts.size());
        assertEquals(Arrays.asList("1", "2"), parts.get(0));
        assertEquals(Arrays.asList("7"), parts.get(3));
        assertEquals(1, ListHelper.divide(SEVEN, 100).size());
        assertEquals(SEVEN, ListHelper.divide(SEVEN, 7).get(0));
        assertTrue(ListHelper.divide(Collections.EMPTY_LIST, 3).isEmpty());
    }

    @Test(expected = ArithmeticException.class)
    public void zeroDivisorThrows() {
        ListHelper.divide(SEVEN, 0);
    }
}
