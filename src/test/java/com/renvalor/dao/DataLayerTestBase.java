package com.renvalor.dao;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import com.renvalor.framework.connector.EnterpriseDBCreater;
import com.renvalor.framework.connector.H2DBCreator;
import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.mockito.MockedStatic;

/**
 * The databases of the data-layer tests: MariaDB through JDBC_URL (the pom's test settings), and for the enterprise
 * edition the embedded H2 or the PostgreSQL of .ci/databases. H2DBCreator, PostgresDBCreator and EnterpriseDBCreater
 * keep their state in static fields, so each test sets the state it needs first; one upload directory serves the
 * whole run, because H2DBCreator fixes its file path when its class loads.
 */
public abstract class DataLayerTestBase {

    protected static final Path UPLOAD_DIR = createUploadDir();

    private static final String POSTGRES_CONNECTOR = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
            + "<entry key=\"JDBC_URL\">jdbc:postgresql://localhost:5432/security</entry>\n"
            + "<entry key=\"JDBC_USER\">security</entry>\n<entry key=\"JDBC_PASSWORD\">security</entry>\n</properties>\n";

    private static Path createUploadDir() {
        try {
            Path dir = Files.createTempDirectory("data-layer-test");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(dir.toFile())));
            return dir;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeEach
    public void setUploadDir() {
        System.setProperty(FileUtil.UPLOAD_DIR, UPLOAD_DIR.toString());
    }

    @AfterEach
    public void clearUploadDir() {
        System.clearProperty(FileUtil.UPLOAD_DIR);
    }

    /**
     * The enterprise edition, as a valid licence would give it, for the calls of this thread.
     */
    protected static MockedStatic<AppOfferingEnum> enterprise() {
        MockedStatic<AppOfferingEnum> offering = mockStatic(AppOfferingEnum.class, CALLS_REAL_METHODS);
        offering.when(AppOfferingEnum::isEnterprise).thenReturn(true);
        return offering;
    }

    /**
     * No connector-postgres.xml: the enterprise edition uses the embedded H2, created afresh on first use.
     */
    protected static void useH2() {
        new File(UPLOAD_DIR.toFile(), PostgresDBCreator.CONNECTOR_PROPERTIES_LOCATION).delete();
        PostgresDBCreator.reset();
        H2DBCreator.reset();
        EnterpriseDBCreater.reset();
    }

    /**
     * connector-postgres.xml in the upload directory: the enterprise edition uses PostgreSQL.
     */
    protected static void usePostgres() throws Exception {
        Files.writeString(UPLOAD_DIR.resolve(PostgresDBCreator.CONNECTOR_PROPERTIES_LOCATION), POSTGRES_CONNECTOR);
        PostgresDBCreator.reset();
        PostgresDBCreator.closeDataSource();
        EnterpriseDBCreater.reset();
    }

    protected static String unique(String name) {
        return name + "-" + System.nanoTime();
    }
}
