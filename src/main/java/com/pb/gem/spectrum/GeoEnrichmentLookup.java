/*
 * Runs a dataflow stage that looks up a key in a Gem dataset for each input record and writes one
 * output record per result, or a single failure record. execute reads the options and the key,
 * then, under a lock on the stage, unregisters the dataset, registers it again through
 * registerDatabase if Gem no longer lists it, reads the results and flattens each one through
 * parseOutput. registerDatabase takes dataset paths from a named resource when the injected
 * resource manager holds it; otherwise registerFromDbIni takes one path from a db.ini file under
 * the modules directory. The Gem instance is state shared by every call on the stage.
 */
package com.pb.gem.spectrum;

import com.g1.dcg.component.resource.Resource;
import com.g1.dcg.component.resource.ResourceException;
import com.g1.dcg.component.resource.ResourceManager;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.g1.dcg.stage.annotations.ExposureSetting;
import com.pb.gem.Gem;
import com.pb.gem.GemModel;
import com.pb.gem.exceptions.GemException;
import com.pb.gem.exceptions.GemExpiredDataSetException;
import com.pb.spectrum.api.datetime.DateTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stage looking up a key in a Gem dataset. Options read: Database, DatasetName, LookupKey (input field name,
 * defaults to "lookupKey") and SingleResult.
 */

@DataflowStage(name = "GeoEnrichmentLookup", exposureSettings = {
        @ExposureSetting(name = "REST.GET.Enabled", value = "true"),
        @ExposureSetting(name = "SOAP.Enabled", value = "false") }, stageInterface = "GeoEnrichmentLookup.xml")
public class GeoEnrichmentLookup implements Stage {

    /**
     * The logger instance.
     */
    private static final Log log = LogFactory.getLog(GeoEnrichmentLookup.class);

    // Stays null until setRemoteBeanManager is called; while it is null, registerDatabase always
    // falls back to the db.ini file.
    private ResourceManager remoteBeanManager;

    /** Gem instance used for dataset registration and lookups */
    private final Gem gem = new Gem();

    /**
     * 1. Reads each input DataMap and takes the lookup key from the configured field
     * 2. Calls gem.readData(datasetName, lookupKey)
     * 3. Parses the results returned by Gem into new DataMaps
     *
     */
    @Override
    public void execute(final StageContext context) throws StageException {
        InputPort inputPort = context.getInputPort("input_port");
        OutputPort outputPort = context.getOutputPort("output_port");
        Map options = context.getOptions();
        DataMapFactory dataMapFactory = (DataMapFactory) context.getInterface(DataMapFactory.class);

        DataMap inputDataMap;
        while ((inputDataMap = inputPort.read()) != null) {
            // The options are read again for every record, but the map is the same each time, so
            // every record uses the same dataset and settings.
            String databaseName = (String) options.get("Database");
            String datasetName = (String) options.get("DatasetName");
            String lookupKeyFieldName = (String) options.get("LookupKey");
            String singleResult = (String) options.get("SingleResult");

            if (StringUtils.isEmpty(lookupKeyFieldName)) {
                lookupKeyFieldName = "lookupKey";
            }

            String lookupKey = String.valueOf(inputDataMap.get(lookupKeyFieldName));
            // String.valueOf turns a missing field into the text "null", so this also matches a
            // field holding "null". Either way the standard "lookupKey" field is tried instead. If
            // that is missing too, the key is empty and reported as invalid.
            if (lookupKey.equalsIgnoreCase("null")) {
                lookupKey = ObjectUtils.toString(inputDataMap.get("lookupKey"));
            }
            log.trace("datasetName = " + datasetName);
            log.trace("database = " + databaseName);
            log.trace("lookupKey = " + lookupKey);

            // The lookup and the writes for one record happen under a lock on the stage, because
            // the shared Gem instance is unregistered, registered and configured again for each
            // record.
            synchronized (this) {
                List<Map<String, String>> outputListMap = new ArrayList<>();
                HashMap<String, String> outputMap = new HashMap<>();
                // Check the lookup key - could be empty
                if (StringUtils.isEmpty(lookupKey)) {
                    outputMap.put("Status", "F");
                    outputMap.put("Status.Code", "Invalid Lookup Key");
                    outputMap.put("Status.Description", String.format("No match found for Field Key Name:%s, lookupKey: %s", lookupKeyFieldName, lookupKey));

                } else {
                    try {
                        // Unregistering first means the check below decides whether the dataset is
                        // registered again, so each record reloads the dataset rather than reusing
                        // a registration from an earlier record.
                        gem.unregisterDataset(datasetName);

                        // Load Database
                        if (gem.isDatasetRegistered(datasetName) == false) {
                            registerDatabase(databaseName, datasetName);
                        }

                        // Set GEM - single Result (Boolean)
                        gem.setSingleResult(Boolean.parseBoolean(singleResult));

                        // read and return
                        List<GemModel> results = gem.readData(datasetName, lookupKey);
                        for (GemModel result : results) {
                            // The marshalled result goes in before parsing, so even a result with
                            // no usable fields keeps its raw form in the output.
                            outputMap.put("RawOutput", GemModel.marshall(result));
                            int count = parseOutput(outputMap, result);
                            if (count == 0) {
                                outputMap.put("Status", "F");
                                outputMap.put("Status.Code", "No match found");
                                outputMap.put("Status.Description", String.format("No match found for Field Key Name:%s, lookupKey: %s", lookupKeyFieldName, lookupKey));
                            }
                            outputListMap.add(outputMap);
                            // A fresh map for the next result keeps records that were already
                            // added from sharing, and overwriting, one map.
                            outputMap = new HashMap<>();
                        }

                    } catch (Exception e) {
                        log.debug("", e);
                        outputMap.put("Status", "F");
                        // An expired dataset is rethrown with the dataset and database names and
                        // ends execute, so no error record is written for it.
                        if (e instanceof GemExpiredDataSetException) {
                            throw new GemExpiredDataSetException(String.format("Dataset: %s from Database Resource: %s is expired", datasetName, databaseName));
                        }
                        // write the error
                        outputMap.put("Status.Code", "No match found");
                        outputMap.put("Status.Description", String.format(
                                "No match found for Field Key Name:%s, lookupKey: %s, message: %s", lookupKeyFieldName, lookupKey,
                                e.getLocalizedMessage()));
                        // Records already collected for earlier results stay in the list, and this
                        // error record follows them; it may also carry fields from a result that
                        // was only partly parsed.
                        outputListMap.add(outputMap);
                    }
                }
                // Every input record yields at least one output record. When the read returns no
                // results, that record reports no match.
                if (outputListMap.isEmpty()) {
                    // The empty-key branch has already filled its map with its own status, so only
                    // an empty map, from a read that returned no results, gets the default
                    // no-match status.
                    if (outputMap.isEmpty()) {
                        outputMap.put("Status", "F");
                        outputMap.put("Status.Code", "No match found");
                        outputMap.put("Status.Description", String.format("No match found for Field Key Name:%s, lookupKey: %s", lookupKeyFieldName, lookupKey));
                    }
                    outputListMap.add(outputMap);
                }
                for (Map<String, String> map : outputListMap) {
                    // Each map becomes one output record; a matched record has no Status field,
                    // only its data, datasetName and RawOutput.
                    DataMap dataMap = dataMapFactory.create(map);
                    outputPort.write(dataMap);
                }
            }
        }
    }

    // Unlike the db.ini path, datasets from a resource are registered under the names in its
    // properties rather than under datasetName.
    private void registerDatabase(final String databaseName, final String datasetName)
            throws ResourceException {

        if (StringUtils.isNotEmpty(databaseName)) {
            if ((remoteBeanManager != null) && (remoteBeanManager.listNames().contains(databaseName))) {
                Resource database = remoteBeanManager.get(databaseName);
                Properties properties = database.getProperties();
                if (properties == null) {
                    throw new GemException("Failed to get database:" + databaseName);
                }
                // The bound is the total number of keys, and each numbered pair takes two of them.
                // For example, four keys (GEM_DB_NAME0, GEM_DB_PATH0, GEM_DB_NAME1, GEM_DB_PATH1)
                // give i from 0 to 3; indexes 2 and 3 find no entries and are skipped.
                for (int i = 0; i <= properties.keySet().size() - 1; i++) {
                    String dbName = properties.getProperty("GEM_DB_NAME" + i);
                    String dbPath = properties.getProperty("GEM_DB_PATH" + i);
                    if ((StringUtils.isNotEmpty(dbName)) && (StringUtils.isNotEmpty(dbPath))) {
                        log.trace("Registering dataset: " + databaseName);
                        if (gem.isDatasetRegistered(dbName) == false) {
                            gem.registerDataset(dbPath, dbName);
                        }
                    }
                }
                // Once the resource is found, this returns even if no pair was registered, so
                // db.ini is never consulted for it.
                return;
            }
        }
        // Reached when databaseName is empty, the manager is not set, or the manager does not list
        // that name.
        registerFromDbIni(databaseName, datasetName);
    }

    private void registerFromDbIni(String database, String datasetName) {
        Properties props = System.getProperties();
        // The file is expected at <modules dir>/gem/db.ini, and each of its entries maps a
        // database name to a dataset path.
        final String dbIni = props.get("g1.server.modules.dir").toString() + "/gem/db.ini";
        File dbIniFile = new File(dbIni);
        if (!dbIniFile.exists()) {
            log.error("db.ini does not exist at path: " + dbIni);
            throw new GemException("Failed to register the database with the db.ini file");
        }
        Properties databaseList = new Properties();
        try (FileInputStream fis = new FileInputStream(dbIniFile)) {
            databaseList.load(fis);
        } catch (IOException e) {
            log.error(e);
            throw new GemException("Failed to register the database with the db.ini file");
        }
        // The database name is the key, and the path found is registered under datasetName.
        // GemException is thrown here without a throws clause, so it is unchecked, and execute
        // turns it into an error record.
        String databasePath = databaseList.getProperty(database, "");
        if (!databasePath.isEmpty()) {
            gem.registerDataset(databasePath, datasetName);
        } else {
            throw new GemException("Could not find path for " + database + " in db.ini file");
        }
    }

    // Returns the number of schema entries copied, PBKEY left out. Any exception stops parsing and
    // returns the count so far, leaving the map partly filled.
    private int parseOutput(Map map, GemModel model) {
        int res = 0;
        try {
            map.put("datasetName", model.getDatasetName());
            List<String> schemes = model.getSchemaNames();
            for (String scheme : schemes) {
                Map<String, Object> modelMap = model.getDataFromSchema(scheme);
                for (Map.Entry<String, Object> pair : modelMap.entrySet()) {
                    String key = pair.getKey();
                    Object value = pair.getValue();
                    // PBKEY is skipped in any letter case and does not count toward the result.
                    if (!"PBKEY".equalsIgnoreCase(key)) {
                        res++;
                        // SQL dates and timestamps become the matching Spectrum date types, built
                        // from the same epoch milliseconds.
                        if (value instanceof Date) {
                            value = new com.pb.spectrum.api.datetime.Date(((Date) value).getTime());
                        } else if (value instanceof Timestamp) {
                            value = new DateTime(((Timestamp) value).getTime());
                        }
                        // A key found in more than one schema is counted each time but keeps the
                        // value from the schema read last.
                        map.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            log.info("No Data found in database");
        }
        return res;
    }

    // Supplies the resource manager that registerDatabase checks first for the database name.
    public void setRemoteBeanManager(ResourceManager remoteBeanManager) {
        this.remoteBeanManager = remoteBeanManager;
    }

}
