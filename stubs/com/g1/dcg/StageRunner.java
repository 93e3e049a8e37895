// Stand-in for the host server: does its part in running the stage once, and no more.
package com.g1.dcg;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.g1.dcg.component.resource.ResourceManager;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageContext;
import com.pb.gem.spectrum.GeoEnrichmentLookup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Runs GeoEnrichmentLookup once: the arguments are its options (Name=Value), the input a line of
 * comma-separated field names, then one record a line. With the system property resources.dir, each
 * NAME.properties file in that folder is the Database resource NAME.
 */
public class StageRunner {

    public static void main(String[] args) throws Exception {
        run(args, new BufferedReader(new InputStreamReader(System.in))).forEach(System.out::println);
    }

    /** Runs the stage on the input's records and returns the records it writes. */
    public static List<DataMap> run(String[] args, BufferedReader input) throws Exception {
        GeoEnrichmentLookup stage = new GeoEnrichmentLookup();
        String folder = System.getProperty("resources.dir");
        if (folder != null) {
            stage.setRemoteBeanManager(new ResourceManager() {
                @Override
                public Collection<String> listNames() {
                    return Arrays.stream(new File(folder).list()).filter(file -> file.endsWith(".properties"))
                            .map(file -> file.substring(0, file.lastIndexOf('.'))).toList();
                }

                @Override
                public Resource get(String name) throws ResourceException {
                    Properties properties = new Properties();
                    try (Reader in = new FileReader(new File(folder, name + ".properties"))) {
                        properties.load(in);
                    } catch (IOException e) {
                        throw new ResourceException(e.getMessage());
                    }
                    return () -> properties;
                }
            });
        }
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        String[] names = input.readLine().split(",");
        Deque<DataMap> records = new ArrayDeque<>();
        for (String line; (line = input.readLine()) != null;) {
            String[] values = line.split(",", -1);
            Map<String, String> record = new HashMap<>();
            for (int i = 0; i < names.length && i < values.length; i++) {
                record.put(names[i], values[i]);
            }
            records.add(new DataMap(record));
        }
        List<DataMap> output = new ArrayList<>();
        Map<String, Object> ports = Map.of("input_port", (InputPort) records::poll,
                "output_port", (OutputPort) output::add);
        stage.execute(new StageContext(ports, options, DataMap::new));
        return output;
    }
}
