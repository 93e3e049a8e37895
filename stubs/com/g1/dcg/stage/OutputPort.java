// Stand-in for the host server's API.
package com.g1.dcg.stage;

/** Records flowing out of a stage. */
public interface OutputPort {

    void write(DataMap record);
}
