// Stand-in for the host server's API.
package com.pb.spectrum.api.datetime;

/** A date, from epoch milliseconds. */
public class Date {

    private final long millis;

    public Date(long millis) {
        this.millis = millis;
    }

    @Override
    public String toString() {
        return new java.sql.Date(millis).toString();
    }
}
