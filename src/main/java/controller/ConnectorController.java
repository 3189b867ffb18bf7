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
    private Connection connection_2;

    public ConnectorController(EnterpriseView enterpriseView) {
        this.view = enterpriseView;
        try {
            this.connection_2 = connection.connectToDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            enterpriseView.showError("Error connecting to the database: " + e.getMessage());
        }
        loadConnectors();
    }

    private void loadConnectors() {
        // Without a connection the list stays empty; the constructor has shown the error.
        if (connection_2 == null) {
            return;
        }
        try (CallableStatement stmt = connection_2.prepareCall("{CALL USP_BO_CONNECTOR_LIST()}")) {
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
