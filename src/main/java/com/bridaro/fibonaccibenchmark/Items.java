/*
 * Immutable pair of a name and a whole number of seconds, set in the constructor and read by the
 * list adapter through its getters.
 */
package com.bridaro.fibonaccibenchmark;

/**
 * One list entry: a device name and its seconds.
 */
public class Items {
    private final String name;
    private final int seconds;

    public Items(String name, int seconds) {
        this.name = name;
        this.seconds = seconds;
    }

    public String getName() {
        return name;
    }

    public int getSeconds() {
        return seconds;
    }
}
