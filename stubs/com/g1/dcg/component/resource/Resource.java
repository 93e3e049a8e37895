// Stand-in for the host server's API.
package com.g1.dcg.component.resource;

import java.util.Properties;

/** A resource the host manages, such as a Database. */
public interface Resource {

    Properties getProperties();
}
