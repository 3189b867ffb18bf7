/*
 * Deletes one enterprise-connector link through USP_BO_ENTERPRISE_CONNECTOR_DELETE on a connection
 * the caller supplies, and uses Enterprise.execute to read the response from marker 2.
 */
package model;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Data access for an enterprise-connector link.
 */
public class Enterprise_Connector {
    private Connection conn;

    public Enterprise_Connector(Connection conn) {
        this.conn = conn;
    }

    // Returns "1" when the link was deleted.
    public String deleteEnterpriseConnector(Long id) throws SQLException {
        try (CallableStatement stmt = conn.prepareCall("{CALL USP_BO_ENTERPRISE_CONNECTOR_DELETE(?, ?)}")) {
            stmt.setObject(1, id, Types.BIGINT);
            return Enterprise.execute(stmt, 2);
        }
    }
}
