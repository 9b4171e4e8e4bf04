/*
 * Orders result items alphabetically by name, using case-sensitive String.compareTo.
 */
package com.bridaro.fibonaccibenchmark;

import java.util.Comparator;

public class NamesComparator implements Comparator<Items> {
    @Override
    public int compare(Items lhs, Items rhs) {
        return lhs.getName().compareTo(rhs.getName());
    }
}
