/*
 * Splits a list into consecutive chunks of a fixed size, where the last chunk may be shorter, and
 * a main method prints the chunk counts for a seven-element sample.
 */
package org.telnerex.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListHelper {

    private ListHelper() {
    }

    /**
     * splits list to sublists of size divider. Last sublist can have different size than divider
     *
     * @param divider number of elements in sublist. Must be positive
     */
    public static List divide(List list, int divider) {
        // Ceiling division: for 7 elements and divider 2, 7/2 = 3 plus 1 for the remainder gives 4
        // parts; an empty list gives 0 parts, and a zero divider throws ArithmeticException.
        int parts = list.size() / divider + (((list.size() % divider) > 0) ? 1 : 0);
        List subListHolder = new ArrayList(parts);
        int startIndex;
        int endIndex;

        for (int i = 0; i < parts; i++) {
            startIndex = i * divider;
            endIndex = (i + 1) * divider;

            // Only the last part can overrun; with 7 elements and divider 4 its end drops from 8
            // to 7.
            if (endIndex > list.size()) {
                endIndex = list.size();
            }

            // subList returns views backed by the input list, so changes to it show in the chunks.
            subListHolder.add(list.subList(startIndex, endIndex));
        }

        return subListHolder;
    }

    public static void main(String[] args) {
        List list = Arrays.asList("1", "2", "3", "4", "5", "6", "7");

        List subListHolder = divide(list, 1);
        System.out.println("Should be 7 " + subListHolder.size() + " last subList" + subListHolder.get(subListHolder.size() - 1));
        subListHolder = divide(list, 2);
        System.out.println("Should be 4 " + subListHolder.size() + " last subList : " + subListHolder.get(subListHolder.size() - 1));
        subListHolder = divide(list, 4);
        System.out.println("Should be 2 " + subListHolder.size() + " last subList : " + subListHolder.get(subListHolder.size() - 1));
        subListHolder = divide(list, 7);
        System.out.println("Should be 1 " + subListHolder.size() + " last subList : " + subListHolder.get(subListHolder.size() - 1));
        // A divider above the list size still gives one part holding all seven elements.
        subListHolder = divide(list, 100);
        System.out.println("Should be 1 " + subListHolder.size() + " last subList : " + subListHolder.get(subListHolder.size() - 1));
    }
}
