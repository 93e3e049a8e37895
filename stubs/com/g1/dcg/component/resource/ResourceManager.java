// Stand-in for the host server's API.
package com.g1.dcg.component.resource;

import java.util.Collection;

/** The host's resources by name. */
public interface ResourceManager {

    Collection<String> listNames();

    Resource get(String name) throws ResourceException;
}
