package controller;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens connections to the MariaDB database. Each setting is read from a system property
 * (db.url) or else an environment variable (DB_URL), and defaults to this machine.
 */
public class connection {

    public static Connection connectToDatabase() throws SQLException {
        return DriverManager.getConnection(
                setting("db.url", "jdbc:mariadb://localhost:3307/enterprise_db"),
                setting("db.user", "root"),
                setting("db.password", ""));
    }

    static String setting(String name, String defaultValue) {
        String fromEnvironment = System.getenv(name.toUpperCase().replace('.', '_'));
        return System.getProperty(name, fromEnvironment != null ? fromEnvironment : defaultValue);
    }
}
