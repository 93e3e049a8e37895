// Stand-in for the host server's API.
package com.g1.dcg.stage.annotations;

/** Marks a class as a dataflow stage and names its stage interface. */
public @interface DataflowStage {

    String name();

    ExposureSetting[] exposureSettings();

    String stageInterface();
}
