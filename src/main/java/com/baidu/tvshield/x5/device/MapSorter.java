/*
 * Sorts a String-to-Integer map by ascending value and returns the result as a new
 * insertion-ordered map. Entries are copied into a list, sorted with a value comparator, then
 * copied into a LinkedHashMap so the sorted order survives iteration.
 */
package com.baidu.tvshield.x5.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapSorter {
    /**
     * Returns null for null or empty input, or when anything throws (after reporting it). A null
     * value makes the comparator throw, so that case also ends in null. Collections.sort is
     * stable, so entries with equal values keep the source map's iteration order.
     */
    public static Map<String, Integer> sortByValue(final Map<String, Integer> map) {
        if (map != null && !map.isEmpty()) {
            try {
                final Map<String, Integer> result = new LinkedHashMap<String, Integer>();

                final List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(map.entrySet());
                // Sorting a copied list leaves the caller's map unchanged.
                Collections.sort(list, new ValueComparator());

                for (final Iterator<Map.Entry<String, Integer>> iter = list.iterator(); iter != null && iter.hasNext(); ) {
                    final Map.Entry<String, Integer> entry = iter.next();
                    if (entry != null) {
                        result.put(entry.getKey(), entry.getValue());
                    }
                }

                return result;
            } catch (final Throwable tr) {
                ShieldHelper.reportError(tr);
            }
        }
        return null;
    }

    static class ValueComparator implements Comparator<Object> {

        @Override
        public int compare(final Object c1, final Object c2) {
            return compareValues((Map.Entry<String, Integer>) c1, (Map.Entry<String, Integer>) c2);
        }

        /**
         * For values 5 and 3 this returns 2, so the entry holding 3 sorts before the one holding
         * 5.
         */
        public int compareValues(final Map.Entry<String, Integer> entry1, final Map.Entry<String, Integer> entry2) {
            //我把Map.Entry<Key,Value>理解为二元组，然后按value比较
            return (entry1.getValue() - entry2.getValue());
        }

    }
}
