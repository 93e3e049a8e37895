// Stand-in for the host server's API.
package com.g1.dcg.stage;

import java.util.Map;
import java.util.TreeMap;

/** A record: field names and their values. */
public class DataMap extends TreeMap<String, Object> {

    public DataMap(Map<String, ?> fields) {
        super(fields);
    }
}
