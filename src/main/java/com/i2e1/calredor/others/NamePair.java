/*
 * Holds two strings that are set in the constructor and can only be read afterwards.
 */
package com.i2e1.calredor.others;

public class NamePair {
    private String first;
    private String second;

    public NamePair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
