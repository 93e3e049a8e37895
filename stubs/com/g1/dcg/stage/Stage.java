// Stand-in for the host server's API.
package com.g1.dcg.stage;

/** A dataflow stage the host runs. */
public interface Stage {

    void execute(StageContext context) throws StageException;
}
