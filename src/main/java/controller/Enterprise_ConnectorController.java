/*
 * Shows enterprise-connector links in their own tab of the shared EnterpriseView and deletes them.
 * The table is filled from a stored procedure once at construction, then again each time that tab
 * becomes the selected one, using the connection opened in the constructor. Delete takes the ID
 * from column 0 of the selected row and calls Enterprise_Connector on a new connection. It reloads
 * the table when the response is "1".
 */
package controller;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import model.Enterprise_Connector;

import view.EnterpriseView;

public class Enterprise_ConnectorController {
    private EnterpriseView view;
    private List<Enterprise_Connector> Enterprise_ConnectorList;
    /**
     * Opened once in the constructor and used only by loadEnterpriseConnector; it stays null if
     * connecting fails.
     */
    private Connection databaseConnection;


    // Constructor
    public Enterprise_ConnectorController(EnterpriseView enterpriseView) {
        this.view = enterpriseView;
        this.Enterprise_ConnectorList = new ArrayList<>();

        try {
            this.databaseConnection = connection.connectToDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            enterpriseView.showError("Error connecting to the database: " + e.getMessage());
        }
        // Loaded now even though the tab may not be showing, then reloaded on each switch to it.
        loadEnterpriseConnector();
        view.tabbedPane.addChangeListener(e -> {
            // Change events fire on every tab switch, but only selecting the connector tab
            // reloads, so rows added elsewhere appear when the user returns.
            if (view.tabbedPane.getSelectedComponent() == view.enterpriseConnectorTab) {
                loadEnterpriseConnector();
            }
        });
        view.btnDeleteEnterpriseConnector.addActionListener(e -> {
            int row = view.enterpriseConnectorTable.getSelectedRow();
            // With no row selected, getSelectedRow gives -1, which is passed on as a null ID.
            DeleteEnterpriseConnector(row < 0 ? null : (Long) view.getEnterpriseConnectorTableModel().getValueAt(row, 0));
        });
    }

    private void loadEnterpriseConnector() {
        // Without a connection the table stays empty; the constructor has shown the error.
        if (databaseConnection == null) {
            return;
        }
        // Khởi tạo CallableStatement với câu lệnh gọi thủ tục lưu trữ
        try (CallableStatement stmt = databaseConnection.prepareCall("{CALL USP_BO_ENTERPRISE_CONNECTOR_LIST()}")) {
            ResultSet resultSet = stmt.executeQuery();

            DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");

            // Clearing first makes each tab switch replace the rows instead of appending them.
            view.getEnterpriseConnectorTableModel().setRowCount(0);

            // Lặp qua kết quả của truy vấn
            while (resultSet.next()) {
                long id = resultSet.getLong("ID");
                String enterpriseName = resultSet.getString("ENTERPRISE_NAME");
                String connectorName = resultSet.getString("CONNECTOR_NAME");
                int Status = resultSet.getInt("STATUS");
                // 1 shows as ENABLED; any other value, including the 0 that getInt returns for
                // NULL, shows as DISABLED.
                String statusStr = Status == 1 ? "ENABLED" : "DISABLED";
                String appID = resultSet.getString("APP_ID");
                String secretKey = resultSet.getString("SECRET_KEY");
                String remark = resultSet.getString("REMARK");
                String hmac = resultSet.getString("HMAC");
                String createdBy = resultSet.getString("CREATED_BY");
                Timestamp createdAt = resultSet.getTimestamp("CREATED_AT");

                // Thêm dòng vào bảng của giao diện
                view.getEnterpriseConnectorTableModel().addRow(
                        new Object[]{id, enterpriseName, connectorName, statusStr, appID, secretKey, remark, hmac, createdBy, (createdAt != null ? dateFormat.format(createdAt) : null)});
                // Prints the running row count to standard output after each row.
                System.out.println(view.getEnterpriseConnectorTableModel().getRowCount());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            view.showError("Error loading enterprises from the database: " + e.getMessage());
        }
    }

    public void DeleteEnterpriseConnector(Long EnterpriseConnectorID) {
        try {
            // Uses a new connection rather than databaseConnection; any exception, whether from
            // connecting or deleting, ends in the generic dialog below.
            Enterprise_Connector enterpriseConnector = new Enterprise_Connector(connection.connectToDatabase());

            // Only "1" counts as success, and then the table is reloaded without the deleted row.
            String response = enterpriseConnector.deleteEnterpriseConnector(EnterpriseConnectorID);

            if ("1".equals(response)) {
                JOptionPane.showMessageDialog(null, "Delete Success.");
                loadEnterpriseConnector();
            } else {
                JOptionPane.showMessageDialog(null, "Delete failed. Enterprise not found or could not be deleted.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, "An error occurred while deleting.");
        }
    }
}
