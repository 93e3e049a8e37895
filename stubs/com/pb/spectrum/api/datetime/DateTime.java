// Stand-in for the host server's API.
package com.pb.spectrum.api.datetime;

/** A date and time, from epoch milliseconds. */
public class DateTime {

    private final long millis;

    public DateTime(long millis) {
        this.millis = millis;
    }

    @Override
    public String toString() {
        return new java.sql.Timestamp(millis).toString();
    }
}
