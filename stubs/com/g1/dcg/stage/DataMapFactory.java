// Stand-in for the host server's API.
package com.g1.dcg.stage;

import java.util.Map;

/** Makes records from field maps. */
public interface DataMapFactory {

    DataMap create(Map fields);
}
