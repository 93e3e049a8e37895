// Stand-in for the host server's API.
package com.g1.dcg.stage;

import java.util.Map;

/** What the host hands a stage: its ports by name, its options and the record factory it offers. */
public class StageContext {

    private final Map<String, Object> ports;
    private final Map<String, String> options;
    private final DataMapFactory dataMapFactory;

    public StageContext(Map<String, Object> ports, Map<String, String> options, DataMapFactory dataMapFactory) {
        this.ports = ports;
        this.options = options;
        this.dataMapFactory = dataMapFactory;
    }

    public InputPort getInputPort(String name) {
        return (InputPort) ports.get(name);
    }

    public OutputPort getOutputPort(String name) {
        return (OutputPort) ports.get(name);
    }

    public Map getOptions() {
        return options;
    }

    public Object getInterface(Class type) {
        return type.isInstance(dataMapFactory) ? dataMapFactory : null;
    }
}
