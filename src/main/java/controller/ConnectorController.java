package controller;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import view.EnterpriseView;

/**
 * Controller for the connector choice on the enterprise form. It loads the connector names on
 * construction.
 */
public class ConnectorController {
    private EnterpriseView view;
    private Connection databaseConnection;

    public ConnectorController(EnterpriseView enterpriseView) {
        this.view = enterpriseView;
        try {
            this.databaseConnection = connection.connectToDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            enterpriseView.showError("Error connecting to the database: " + e.getMessage());
        }
        loadConnectors();
    }

    private void loadConnectors() {
        // Without a connection the list stays empty; the constructor has shown the error.
        if (databaseConnection == null) {
            return;
        }
        try (CallableStatement stmt = databaseConnection.prepareCall("{CALL USP_BO_CONNECTOR_LIST()}")) {
            ResultSet resultSet = stmt.executeQuery();
            // Added after the view's empty entry, which chooses no connector.
            while (resultSet.next()) {
                view.connectorName.addItem(resultSet.getString("NAME"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            view.showError("Error loading connectors from the database: " + e.getMessage());
        }
    }
}
