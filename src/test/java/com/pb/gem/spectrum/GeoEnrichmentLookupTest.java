/*
 * Builds two H2 datasets from one script, marks one as expired, and writes two ways of finding
 * them: a GEO.properties resource file and gem/db.ini under the folder named by
 * g1.server.modules.dir. Each test then runs the stage once through StageRunner and checks the
 * records it writes. The datasets and system properties are static state shared by all tests, so
 * resources.dir is cleared before each test and set only by the test that needs it.
 */
package com.pb.gem.spectrum;

import static org.junit.Assert.*;

import com.g1.dcg.StageRunner;
import com.g1.dcg.stage.DataMap;
import com.pb.gem.exceptions.GemExpiredDataSetException;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the stage through the host's runner on datasets made from src/test/resources/dataset.sql.
 */
public class GeoEnrichmentLookupTest {

    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void makeDatasets() throws Exception {
        String geo = folder.getRoot() + "/geo";
        String old = folder.getRoot() + "/old";
        for (String path : new String[] { geo, old }) {
            // The connection is closed at the end of each pass, so each dataset is complete before
            // any test opens it.
            try (Connection connection = DriverManager.getConnection("jdbc:h2:" + path)) {
                connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/dataset.sql'");
                if (path.equals(old)) {
                    // A date in the past makes Gem.readData throw GemExpiredDataSetException for
                    // OLD, since it rejects any expiry date before today.
                    connection.createStatement().execute("UPDATE DATASET_INFO SET EXPIRY_DATE = DATE '2020-01-01'");
                }
            }
        }
        // With resources.dir at the folder root, StageRunner serves this file as the Database
        // resource GEO.
        Files.writeString(folder.newFile("GEO.properties").toPath(), "GEM_DB_NAME0=geo\nGEM_DB_PATH0=" + geo);
        // db.ini maps GEO and OLD to their files; the tests read it when resources.dir is unset.
        Files.writeString(folder.newFolder("gem").toPath().resolve("db.ini"), "GEO=" + geo + "\nOLD=" + old);
        System.setProperty("g1.server.modules.dir", folder.getRoot().getPath());
    }

    @Before
    public void noResources() {
        System.clearProperty("resources.dir");
    }

    private static List<DataMap> run(String input, String... options) throws Exception {
        return StageRunner.run(options, new BufferedReader(new StringReader(input)));
    }

    @Test
    public void looksUpThroughDatabaseResource() throws Exception {
        System.setProperty("resources.dir", folder.getRoot().getPath());
        // The input has header field id and one record with id=K1, and LookupKey=id names that
        // field; K1 matches two rows, so two records are expected.
        List<DataMap> records = run("id\nK1", "Database=GEO", "DatasetName=geo", "LookupKey=id");
        assertEquals(2, records.size());
        DataMap first = records.get(0);
        assertEquals("North Gate", first.get("NAME"));
        assertEquals(1200, first.get("POPULATION"));
        assertTrue(first.get("SURVEYED") instanceof Date);
        assertTrue(first.get("UPDATED") instanceof DateTime);
        assertFalse(first.containsKey("PBKEY"));
        assertEquals("geo", first.get("datasetName"));
        assertTrue(first.get("RawOutput").toString().contains("<field name=\"NAME\">North Gate</field>"));
        assertEquals("South Gate", records.get(1).get("NAME"));
    }

    @Test
    public void looksUpThroughDbIni() throws Exception {
        List<DataMap> records = run("lookupKey\nK2", "Database=GEO", "DatasetName=places");
        assertEquals("Mill", records.get(0).get("NAME"));
    }

    @Test
    public void singleResultGivesFirstRowOnly() throws Exception {
        List<DataMap> records = run("lookupKey\nK1", "Database=GEO", "DatasetName=geo", "SingleResult=true");
        assertEquals(1, records.size());
        assertEquals("North Gate", records.get(0).get("NAME"));
    }

    @Test
    public void errorPaths() throws Exception {
        // Splitting with limit -1 keeps the empty line as a record whose lookupKey is "", followed
        // by a second record for K9.
        List<DataMap> records = run("lookupKey\n\nK9", "Database=GEO", "DatasetName=geo");
        assertEquals("F", records.get(0).get("Status"));
        assertEquals("Invalid Lookup Key", records.get(0).get("Status.Code"));
        assertEquals("No match found", records.get(1).get("Status.Code"));

        // NONE is neither in db.ini nor a resource, and this gives a failure status rather than an
        // exception.
        records = run("lookupKey\nK1", "Database=NONE", "DatasetName=geo");
        assertEquals("No match found", records.get(0).get("Status.Code"));
        assertTrue(records.get(0).get("Status.Description").toString().contains("Could not find path for NONE"));

        // An expired dataset makes the exception propagate out of run instead of producing a
        // status record.
        assertThrows(GemExpiredDataSetException.class, () -> run("lookupKey\nK1", "Database=OLD", "DatasetName=old"));
    }
}
