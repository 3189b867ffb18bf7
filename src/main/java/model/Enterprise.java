/*
 * Holds one enterprise row and does its database work through stored procedures, over a JDBC
 * connection that each instance keeps. Each change binds its arguments by position, registers a
 * VARCHAR out parameter at the last marker and returns that string, which callers compare with
 * "1". Add and update share one helper that binds the eleven common fields from a starting index.
 * The listing creates new instances that reuse this connection and fills their private fields
 * straight from the result columns; the fields are read back only through getters. The no-argument
 * constructor can leave the connection null, and the listing then returns an empty list.
 */
package model;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import controller.connection;

/**
 * An enterprise record, and its data access through the USP_BO_ENTERPRISE_* procedures. Each
 * change returns the procedure's response code, "1" on success.
 */
public class Enterprise {
    /**
     * Shared with every instance that reloadEnterprises creates, and never closed by this class.
     */
    private Connection conn;

    /**
     * Filled only by the listing; a SQL NULL ID would read as 0.
     */
    private long id;
    private String name;
    private String ownerName;
    private String phone;
    private String email;
    private String logoBase64;
    /**
     * Only the listing sets this field, because neither add nor update binds a status.
     */
    private int status;
    private int type;
    private String clientID;
    private String clientSecret;
    private String remark;
    private String hmac;
    private String createdBy;
    private Timestamp createdAt;
    private String lastModifiedBy;
    private Timestamp lastModifiedAt;

    /**
     * Reuses the caller's connection, so the listing's rows need no connection of their own.
     */
    public Enterprise(Connection conn) {
        this.conn = conn;
    }

    // Opens its own connection; a failure is printed and the connection stays null.
    public Enterprise() {
        try {
            this.conn = connection.connectToDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // An empty or unknown connector name stores no enterprise-connector link.
    public String addEnterprise(String ownerName, String name, String phone, String email, String logoBase64, int type,
                                String clientID, String clientSecret, String remark, String hmac, String createdBy,
                                String connectorName, String appID, String secretKey) throws SQLException {
        // Fifteen markers: setFields binds 1 to 11, the connector name, app ID and secret key take
        // 12 to 14, and the response code is 15.
        try (CallableStatement stmt = conn.prepareCall("{CALL USP_BO_ENTERPRISE_ADD(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}")) {
            // With first = 1, ownerName goes to 1, type to 6, hmac to 10 and createdBy to 11.
            setFields(stmt, 1, ownerName, name, phone, email, logoBase64, type, clientID, clientSecret, remark, hmac, createdBy);
            stmt.setString(12, connectorName);
            stmt.setString(13, appID);
            stmt.setString(14, secretKey);
            return execute(stmt, 15);
        }
    }

    // A null logo keeps the stored one; modifiedBy is kept as LAST_MODIFIED_BY.
    public String updateEnterprise(Long id, String ownerName, String name, String phone, String email, String logoBase64,
                                   int type, String clientID, String clientSecret, String remark, String hmac,
                                   String modifiedBy) throws SQLException {
        try (CallableStatement stmt = conn.prepareCall("{CALL USP_BO_ENTERPRISE_UPDATE(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}")) {
            // setObject with BIGINT lets a null Long be bound as SQL NULL, which setLong cannot
            // accept.
            stmt.setObject(1, id, Types.BIGINT);
            // Starting at 2 shifts every shared field one place to the right: ownerName at 2, hmac
            // at 11, modifiedBy at 12, which leaves 13 for the response.
            setFields(stmt, 2, ownerName, name, phone, email, logoBase64, type, clientID, clientSecret, remark, hmac, modifiedBy);
            return execute(stmt, 13);
        }
    }

    // Also deletes the enterprise's connector links.
    public String deleteEnterprise(Long id) throws SQLException {
        try (CallableStatement stmt = conn.prepareCall("{CALL USP_BO_ENTERPRISE_DELETE(?, ?)}")) {
            stmt.setObject(1, id, Types.BIGINT);
            return execute(stmt, 2);
        }
    }

    // Every enterprise; on a database error the ones read so far, and none without a connection.
    public List<Enterprise> reloadEnterprises() {
        List<Enterprise> enterprises = new ArrayList<>();
        if (conn == null) {
            return enterprises;
        }
        try (CallableStatement stmt = conn.prepareCall("{CALL USP_BO_ENTERPRISE_LIST()}")) {
            // The result set has no resource block of its own; closing the statement at the end of
            // the try closes it as well.
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                // Each row gets the same connection, so a listed enterprise can run add, update or
                // delete itself.
                Enterprise enterprise = new Enterprise(conn);
                enterprise.id = resultSet.getLong("ID");
                enterprise.name = resultSet.getString("NAME");
                enterprise.ownerName = resultSet.getString("OWNER_NAME");
                enterprise.phone = resultSet.getString("PHONE");
                enterprise.email = resultSet.getString("EMAIL");
                enterprise.logoBase64 = resultSet.getString("LOGO");
                enterprise.status = resultSet.getInt("STATUS");
                enterprise.type = resultSet.getInt("TYPE");
                enterprise.clientID = resultSet.getString("CLIENT_ID");
                enterprise.clientSecret = resultSet.getString("CLIENT_SECRET");
                enterprise.remark = resultSet.getString("REMARK");
                enterprise.hmac = resultSet.getString("HMAC");
                enterprise.createdBy = resultSet.getString("CREATED_BY");
                enterprise.createdAt = resultSet.getTimestamp("CREATED_AT");
                enterprise.lastModifiedBy = resultSet.getString("LAST_MODIFIED_BY");
                enterprise.lastModifiedAt = resultSet.getTimestamp("LAST_MODIFIED_AT");
                enterprises.add(enterprise);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return enterprises;
    }

    // The eleven fields that add and update pass in the same order, from parameter index first.
    private static void setFields(CallableStatement stmt, int first, String ownerName, String name, String phone,
                                  String email, String logoBase64, int type, String clientID, String clientSecret,
                                  String remark, String hmac, String user) throws SQLException {
        // Only type is bound with setInt; each of the other ten values is bound with setString, so
        // the order here must match the procedures' parameter order.
        stmt.setString(first, ownerName);
        stmt.setString(first + 1, name);
        stmt.setString(first + 2, phone);
        stmt.setString(first + 3, email);
        stmt.setString(first + 4, logoBase64);
        stmt.setInt(first + 5, type);
        stmt.setString(first + 6, clientID);
        stmt.setString(first + 7, clientSecret);
        stmt.setString(first + 8, remark);
        stmt.setString(first + 9, hmac);
        stmt.setString(first + 10, user);
    }

    /**
     * Also used by Enterprise_Connector. The out parameter is registered before execute, and its
     * value is read afterwards by index; every caller here passes the statement's last marker. The
     * returned string is whatever the procedure wrote and can be null.
     */
    static String execute(CallableStatement stmt, int responseIndex) throws SQLException {
        stmt.registerOutParameter(responseIndex, Types.VARCHAR);
        // Uses execute, not executeQuery, because only the out parameter is read.
        stmt.execute();
        return stmt.getString(responseIndex);
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public String getOwnerName() { return ownerName; }
    public String getPhone() { return phone; }
    public String getEmail() { return email; }
    public String getLogoBase64() { return logoBase64; }
    public int getStatus() { return status; }
    public int getType() { return type; }
    public String getClientID() { return clientID; }
    public String getClientSecret() { return clientSecret; }
    public String getRemark() { return remark; }
    public String getHmac() { return hmac; }
    public String getCreatedBy() { return createdBy; }
    public Timestamp getCreatedAt() { return createdAt; }
    public String getLastModifiedBy() { return lastModifiedBy; }
    public Timestamp getLastModifiedAt() { return lastModifiedAt; }
}
