// Stand-in for the host server's API.
package com.g1.dcg.stage.annotations;

/** One setting of how a stage is exposed. */
public @interface ExposureSetting {

    String name();

    String value();
}
