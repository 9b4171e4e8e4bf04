/*
 * Orders result items by ascending seconds via subtraction of both counts.
 */
package com.bridaro.fibonaccibenchmark;

import java.util.Comparator;

public class SecondsComparator implements Comparator<Items> {
    @Override
    public int compare(Items lhs, Items rhs) {
        return lhs.getSeconds() - rhs.getSeconds();
    }
}
