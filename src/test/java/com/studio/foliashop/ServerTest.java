package com.studio.foliashop;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the plugin's own classes in the stand-in server, in a fresh server folder per test. */
abstract class ServerTest {

    @TempDir
    Path dir;
    StandInServer server;

    void start(String... options) throws Exception {
        server = StandInServer.start(dir.toFile(), getClass().getClassLoader(), options);
    }

    @AfterEach
    void stopServer() throws Exception {
        if (server == null) return;
        server.stop();
        assertFalse(output().contains("Could not"), "a line or an event failed:\n" + output());
    }

    /** Types lines as one batch on the server thread and waits until they and their async work have run. */
    void type(String... lines) throws Exception {
        server.type(lines);
        server.settle();
    }

    String output() {
        return server.output();
    }

    Path file(String path) {
        return dir.resolve(path);
    }

    void write(String path, String text) throws IOException {
        Files.createDirectories(file(path).getParent());
        Files.writeString(file(path), text);
    }

    /** Runs one statement on data.db through a connection of its own; a query gives its first value. */
    long sql(String statement, Object... values) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file("plugins/FoliaShop/data.db"));
             PreparedStatement ps = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            return ps.execute() ? ps.getResultSet().getLong(1) : ps.getUpdateCount();
        }
    }
}
