package com.pb.gem;

import com.pb.gem.exceptions.GemException;
import com.pb.gem.exceptions.GemExpiredDataSetException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads Gem datasets: H2 database files registered under a name. Each table with a PBKEY column is a
 * schema; a lookup reads its rows whose PBKEY equals the key. Table DATASET_INFO holds the dataset's
 * EXPIRY_DATE.
 */
public class Gem {

    /** Registered datasets by name */
    private final Map<String, Connection> datasets = new HashMap<>();

    private boolean singleResult;

    public void registerDataset(String path, String name) {
        String file = new File(path).getAbsolutePath().replaceFirst("\\.mv\\.db$", "");
        // read only; IFEXISTS: a wrong path fails rather than creating an empty database
        String url = "jdbc:h2:file:" + file + ";IFEXISTS=TRUE;ACCESS_MODE_DATA=r";
        try {
            datasets.put(name, DriverManager.getConnection(url));
        } catch (SQLException e) {
            throw new GemException("Failed to register dataset " + name + ": " + e.getMessage());
        }
    }

    public void unregisterDataset(String name) {
        Connection connection = datasets.remove(name);
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new GemException("Failed to unregister dataset " + name + ": " + e.getMessage());
        }
    }

    public boolean isDatasetRegistered(String name) {
        return datasets.containsKey(name);
    }

    public void setSingleResult(boolean singleResult) {
        this.singleResult = singleResult;
    }

    /**
     * Reads the rows matching the key: the n-th matching row of every schema goes into the n-th model,
     * and with single result only the first. A key that matches nothing gives one model with no schemas.
     */
    public List<GemModel> readData(String name, String key) {
        Connection connection = datasets.get(name);
        if (connection == null) {
            throw new GemException("Dataset is not registered: " + name);
        }
        List<GemModel> models = new ArrayList<>();
        models.add(new GemModel(name));
        try (Statement statement = connection.createStatement()) {
            ResultSet info = statement.executeQuery("SELECT EXPIRY_DATE FROM DATASET_INFO");
            if (!info.next() || info.getDate(1) == null) {
                throw new GemException("Dataset has no expiry date: " + name);
            }
            if (info.getDate(1).toLocalDate().isBefore(LocalDate.now())) {
                throw new GemExpiredDataSetException("Dataset is expired: " + name);
            }
            ResultSet schemas = connection.getMetaData().getColumns(null, "PUBLIC", "%", "PBKEY");
            while (schemas.next()) {
                String schema = schemas.getString("TABLE_NAME");
                try (PreparedStatement query = connection.prepareStatement(
                        "SELECT * FROM \"" + schema + "\" WHERE PBKEY = ?")) {
                    query.setString(1, key);
                    ResultSet rows = query.executeQuery();
                    ResultSetMetaData columns = rows.getMetaData();
                    for (int n = 0; (n == 0 || !singleResult) && rows.next(); n++) {
                        if (n == models.size()) {
                            models.add(new GemModel(name));
                        }
                        Map<String, Object> fields = new LinkedHashMap<>();
                        for (int i = 1; i <= columns.getColumnCount(); i++) {
                            fields.put(columns.getColumnLabel(i), rows.getObject(i));
                        }
                        models.get(n).schemas.put(schema, fields);
                    }
                }
            }
        } catch (SQLException e) {
            throw new GemException("Failed to read dataset " + name + ": " + e.getMessage());
        }
        return models;
    }
}
