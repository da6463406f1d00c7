/*
 * Opens a profile in a temporary folder, writes a user setting and updates it, and saves a result
 * with a user name. It then closes and reopens the same files and checks that the updated value
 * and the name come back. Last it reads the raw Results column over JDBC to check the stored name
 * is not plain text but decrypts with the profile key through EncryptUtils.
 */
package com.jalradex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.jalradex.ApplicationType;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.NGXStorage;
import com.jalradex.ngdata.UserSetting;
import com.jalradex.testutil.Shots;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteDbObjLoaderTest {

    /**
     * The same key bytes are used for both opens and for the decrypt check.
     */
    private static final byte[] KEY = "profile key".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path mDir;

    @AfterEach
    void close() {
        // Runs even when a test fails; the test itself also closes midway, so closeDb is called
        // twice in a passing run.
        SqliteDbObjLoader.closeDb();
    }

    private void open() throws Exception {
        SqliteDbObjLoader.init(NGXStorage.getInstance(Shots.source(mDir.resolve("user.db")), Shots.source(mDir.resolve("cal.db")),
                (state, arg) -> { }, "SN-1", KEY, false));
    }

    @Test
    void profileDatabaseKeepsUserSettingsAndEncryptsUserName() throws Exception {
        open();
        SqliteDbObjLoader loader = SqliteDbObjLoader.getInstance();
        // Added as "true" and updated to "false", so after reopening the update can be told from
        // the first value.
        loader.addUserSetting(new UserSetting("Export Pdf", "true"));
        UserSetting setting = loader.getUserSettingByKey("Export Pdf");
        setting.setValue("false");
        loader.updateUserSettings(List.of(setting));
        AnalysisResult result = new AnalysisResult();
        result.setDate(1000L);
        result.setType(ApplicationType.Alloy);
        result.setUserName("Ann O'Neil");
        loader.saveResult(result, false);
        // Reopening makes the checks read from the files rather than from the open connection.
        SqliteDbObjLoader.closeDb();

        open();
        loader = SqliteDbObjLoader.getInstance();
        assertEquals("false", loader.getUserSettingByKey("Export Pdf").getValue());
        // Exactly one setting after the update shows the update replaced the entry instead of
        // adding a second.
        assertEquals(1, loader.getUserSettings().size());
        assertEquals("Ann O'Neil", loader.getUserResultById(result.getTestId()).getUserName());
        // Plain JDBC on the user database file, bypassing the loader and its decryption.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + mDir.resolve("user.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT userName FROM Results")) {
            // Only one result was saved, so the first row is that result.
            rs.next();
            assertNotEquals("Ann O'Neil", rs.getString(1));
            assertEquals("Ann O'Neil", EncryptUtils.decrypt(KEY, rs.getString(1)));
        }
    }
}
