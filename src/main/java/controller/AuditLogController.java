/*
 * Fills the audit-log table from the USP_BO_AUDIT_LOG_LIST procedure over one connection that the
 * controller opens in its constructor and keeps. The constructor connects, loads once, and then
 * registers a tab-change listener so the table is fully reloaded each time the audit-log tab
 * becomes selected. If connecting fails, the field stays null and every load returns at once, so
 * the user sees only the constructor's error dialog.
 */
package controller;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import view.EnterpriseView;

/**
 * Controller for the audit-log table. It fills the table on construction and again whenever its
 * tab is shown.
 */
public class AuditLogController {
    private EnterpriseView view;
    /**
     * Reused by every reload, so a connection that drops is never reopened here.
     */
    private Connection databaseConnection;

    public AuditLogController(EnterpriseView enterpriseView) {
        this.view = enterpriseView;
        try {
            this.databaseConnection = connection.connectToDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            enterpriseView.showError("Error connecting to the database: " + e.getMessage());
        }
        loadAuditLog();
        // The listener fires on every tab change, including moves away from this tab, so the
        // identity check limits reloads to selections of the audit-log tab.
        view.tabbedPane.addChangeListener(e -> {
            if (view.tabbedPane.getSelectedComponent() == view.auditLogTab) {
                loadAuditLog();
            }
        });
    }

    private void loadAuditLog() {
        // Without a connection the table stays empty; the constructor has shown the error.
        if (databaseConnection == null) {
            return;
        }
        try (CallableStatement stmt = databaseConnection.prepareCall("{CALL USP_BO_AUDIT_LOG_LIST()}")) {
            ResultSet resultSet = stmt.executeQuery();
            DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
            // Rows are cleared only after the query has returned, so a failing call keeps the
            // previous rows on screen.
            view.auditLogTableModel.setRowCount(0);
            while (resultSet.next()) {
                // A null DONE_AT stays a null cell and is never passed to the formatter.
                Timestamp doneAt = resultSet.getTimestamp("DONE_AT");
                // Cells follow the model's six columns in order, and getLong turns a SQL NULL ID
                // or RECORD_ID into 0.
                view.auditLogTableModel.addRow(new Object[]{resultSet.getLong("ID"), resultSet.getString("ACTION"),
                        resultSet.getString("TABLE_NAME"), resultSet.getLong("RECORD_ID"),
                        resultSet.getString("DONE_BY"), (doneAt != null ? dateFormat.format(doneAt) : null)});
            }
        } catch (SQLException e) {
            e.printStackTrace();
            view.showError("Error loading the audit log from the database: " + e.getMessage());
        }
    }
}
