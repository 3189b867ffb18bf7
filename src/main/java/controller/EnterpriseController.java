/*
 * Drives the enterprise tab of EnterpriseView: it fills the table from a stored procedure, wires
 * the add, edit, delete, logo-chooser and client-key buttons, and copies the selected row into the
 * form. Add and edit read the form, hash a small JSON string of name, owner, phone and email with
 * HMACGenerator, and pass that hash with the other fields to the Enterprise model. A response of
 * "1" counts as success and reloads the table through refreshEnterpriseTable. The selected row's
 * ID lives in view.selectedRowID, which the selection listener sets and the edit and delete
 * actions read.
 */
package controller;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import model.Enterprise;

import org.json.JSONObject;

import view.EnterpriseView;

public class EnterpriseController {
    /**
     * Shared with the other controllers built in Main; every component this class touches is a
     * field read straight off it.
     */
    private EnterpriseView view;
    /**
     * Opened once in the constructor and used by loadEnterprises and the row selection. Add, edit
     * and delete each open their own connection through Enterprise.
     */
    private Connection databaseConnection;

    public EnterpriseController(EnterpriseView enterpriseView) {
        this.view = enterpriseView;
        try {
            // A failure here is only reported; databaseConnection stays null and the load that
            // follows leaves the table empty.
            this.databaseConnection = connection.connectToDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            enterpriseView.showError("Error connecting to the database: " + e.getMessage());
        }
        // Runs after the connect attempt, so it sees either the open connection or null; the
        // listeners are added only after this first fill.
        loadEnterprises();

        view.btnAdd.addActionListener(e -> addEnterprise());
        view.btnEdit.addActionListener(e -> editEnterprise());
        // The ID is read at click time, so it is whatever the selection listener last stored, or
        // null when no row is selected.
        view.btnDelete.addActionListener(e -> deleteEnterprise(view.selectedRowID));
        view.btnGetClientKey.addActionListener(e -> getClientKey());
        view.btnChooseLogo.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            // Only the path is kept in the label; the file is read and encoded later, when add or
            // edit runs.
            if (chooser.showOpenDialog(view) == JFileChooser.APPROVE_OPTION) {
                view.lblLogoPath.setText(chooser.getSelectedFile().getPath());
            }
        });
        // Choosing a row fills the form with that enterprise; a new logo must be chosen again.
        view.enterpriseTable.getSelectionModel().addListSelectionListener(e -> {
            // Skips the intermediate events of a mouse drag or key change, so the form is filled
            // once per final selection.
            if (e.getValueIsAdjusting()) {
                return;
            }
            int row = view.enterpriseTable.getSelectedRow();
            // Column 0 holds the ID boxed from a long when rows are added, which is why the cast
            // to Long works; getSelectedRow gives -1 when nothing is selected.
            view.selectedRowID = row < 0 ? null : (Long) view.enterpriseTableModel.getValueAt(row, 0);
            view.lblLogoPath.setText("");
            view.lblLogoThumbnail.setIcon(null);
            // A reload clears the selection; then nothing is read back.
            if (view.selectedRowID == null) {
                return;
            }
            // Fetches the full list and matches by ID instead of reading the table row, because
            // the form needs fields such as client ID, client secret and remark that the table has
            // no column for.
            for (Enterprise enterprise : new Enterprise(databaseConnection).reloadEnterprises()) {
                if (enterprise.getId() == view.selectedRowID) {
                    fillTextFields(enterprise, view.lblLogoThumbnail);
                }
            }
        });
    }

    private void loadEnterprises() {
        // Without a connection the table stays empty; the constructor has shown the error.
        if (databaseConnection == null) {
            return;
        }
        // Khởi tạo CallableStatement với câu lệnh gọi thủ tục lưu trữ
        try (CallableStatement stmt = databaseConnection.prepareCall("{CALL USP_BO_ENTERPRISE_LIST()}")) {
            // The result set is not in the try header; closing the statement closes it too.
            ResultSet resultSet = stmt.executeQuery();

            // The time comes before the day in this pattern; refreshEnterpriseTable uses the same
            // pattern, so both loads show dates alike.
            DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
            // Clears old rows first, so a repeated load replaces the rows instead of appending
            // them.
            view.getEnterpriseTableModel().setRowCount(0);
            // Lặp qua kết quả của truy vấn
            while (resultSet.next()) {
                long id = resultSet.getLong("ID");
                String name = resultSet.getString("NAME");
                String ownerName = resultSet.getString("owner_name");
                String phone = resultSet.getString("PHONE");
                String email = resultSet.getString("EMAIL");
                Blob logo = resultSet.getBlob("LOGO");
                int status = resultSet.getInt("STATUS");
                // Only 1 shows as ACTIVE; any other value, including the 0 that getInt returns for
                // SQL NULL, shows INACTIVE.
                String statusStr = status == 1 ? "ACTIVE" : "INACTIVE";
                int type = resultSet.getInt("TYPE");
                // Same rule for type: 1 is ORGANIZATIONAL and every other value is INDIVIDUAL,
                // which matches the 1 or 2 that add and edit send.
                String typeStr = type == 1 ? "ORGANIZATIONAL" : "INDIVIDUAL";
                String hmac = resultSet.getString("HMAC");
                String createdBy = resultSet.getString("CREATED_BY");
                Timestamp createdAt = resultSet.getTimestamp("CREATED_AT");
                String lastModifiedBy = resultSet.getString("LAST_MODIFIED_BY");
                Timestamp lastModifiedAt = resultSet.getTimestamp("LAST_MODIFIED_AT");

                // Thêm dòng vào bảng của giao diện
                view.getEnterpriseTableModel().addRow(new Object[]{id, name, ownerName, phone, email, logo, statusStr, typeStr, hmac, createdBy, (createdAt != null ? dateFormat.format(createdAt) : null), lastModifiedBy, (lastModifiedAt != null ? dateFormat.format(lastModifiedAt) : null)});
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // A failure part-way through keeps the rows already added and shows the message.
            view.showError("Error loading enterprises from the database: " + e.getMessage());
        }
    }

    public void addEnterprise() {
        // Retrieve the input values from the view components
        String enterpriseName = view.txtEnterpriseName.getText().trim();
        // Falls back to an empty string when the owner combo box has no selection.
        String ownerName = (view.OwnerName.getSelectedItem() != null) ? view.OwnerName.getSelectedItem().toString() : "";
        String phone = view.txtEnterprisePhone.getText().trim();
        String email = view.txtEnterpriseEmail.getText().trim();
        String logoPath = view.lblLogoPath.getText().trim();
        // Null when no logo was chosen or the file cannot be read; the add still goes ahead.
        String base64Logo = encodeFileToBase64(logoPath);
        // Organizational maps to 1 and anything else to 2.
        int type = view.rbOrganizational.isSelected() ? 1 : 2;
        String clientID = view.txtEnterpriseClientID.getText().trim();
        String clientSecret = view.txtEnterpriseClientSecret.getText().trim();
        String remark = view.txtEnterpriseRemark.getText().trim();
        String createdBy = view.txtEnterpriseCreatedBy.getText().trim();
        String selectConnectorName = (view.connectorName.getSelectedItem() != null) ? view.connectorName.getSelectedItem().toString() : "";
        // A new app ID is made on every add, so two adds with identical form data still send
        // different IDs.
        String appID = generateAppId();
        String secretKey = view.txtSecretKey.getText().trim();

        // Basic input validation
        if (enterpriseName.isEmpty()) {
            JOptionPane.showMessageDialog(view, "Enterprise name cannot be empty.", "Validation Error", JOptionPane.ERROR_MESSAGE);
            return; // Exit if validation fails
        }

        // Optionally validate phone and email if needed
        if (!phone.isEmpty() && !isValidPhone(phone)) {
            JOptionPane.showMessageDialog(view, "Invalid phone number. It must contain only digits.", "Validation Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (!email.isEmpty() && !isValidEmail(email)) {
            JOptionPane.showMessageDialog(view, "Invalid email format.", "Validation Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Reached only after every check passes; each failed check shows its own dialog and
        // returns without touching the database.
        try {
            // Step 1: Create the JSON representation of the Enterprise
            String jsonInput = String.format(
                    "{\"enterpriseName\":\"%s\",\"ownerName\":\"%s\",\"phone\":\"%s\",\"email\":\"%s\"}",
                    enterpriseName, ownerName, phone, email
            );

            // Step 2: Generate HMAC from the JSON input
            String hmac = HMACGenerator.generateHMAC(jsonInput);

            // Step 3: Prepare the call to addEnterprise method
            Enterprise enterpriseModel = new Enterprise(connection.connectToDatabase());
            // The JSON built above is only the HMAC input; the fields themselves are passed
            // separately, together with the connector name, app ID and secret key, which edit does
            // not send.
            String responseCode = enterpriseModel.addEnterprise(ownerName, enterpriseName, phone, email, base64Logo, type,
                    clientID, clientSecret, remark, hmac, createdBy, selectConnectorName, appID, secretKey);

            // Step 4: Handle the response from addEnterprise method
            if ("1".equals(responseCode)) {
                JOptionPane.showMessageDialog(null, "Enterprise added successfully!");
                // Reloads the whole table so the new row shows up.
                refreshEnterpriseTable();
            } else {
                JOptionPane.showMessageDialog(null, "Error adding Enterprise. Response Code: " + responseCode);
            }
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(view, "Database error: " + ex.getMessage());
        } catch (Exception e) {
            // Any exception other than SQLException is rethrown unchecked, so it escapes the
            // button's action listener.
            throw new RuntimeException(e);
        }
    }

    // Hàm validate số điện thoại
    private boolean isValidPhone(String phone) {
        // For example "0123456789" passes; nine digits, eleven digits or a dash fail.
        return phone.matches("\\d{10}"); // Chỉ cho phép 10 chữ số
    }

    // Hàm validate email
    private boolean isValidEmail(String email) {
        // Needs exactly one @, with a non-empty part on each side. The local part may hold
        // letters, digits and + _ . -, and the domain letters, digits, dots and hyphens.
        // "a.b@host" passes even though its domain has no dot, while "a@b@c" fails.
        return email.matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$"); // Kiểm tra định dạng email
    }

    public String generateAppId() {
        // Get the current date and time
        Date now = new Date();

        // Format the date and time to include only numeric characters
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // Fourteen digits, from the year down to the second.
        String timestamp = dateFormat.format(now);

        // Generate a random 5-digit number
        Random random = new Random();
        int randomNumber = random.nextInt(100000); // Generates a number between 0 and 99999
        String formattedRandomNumber = String.format("%05d", randomNumber); // Ensure 5 digits

        // Combine the timestamp and random number to create the app ID
        String appId = timestamp + formattedRandomNumber;

        // The result is 19 digits: for example, random 42 is padded to "00042" and appended to the
        // 14-digit timestamp. Two calls in the same second repeat an ID only if their random parts
        // match.
        return appId;
    }

    /**
     * Follows the same flow as addEnterprise, but with no validation and untrimmed fields. It
     * updates the row whose ID is view.selectedRowID.
     */
    public void editEnterprise() {
        // Retrieve the input values from the view components
        Long enterpriseID = view.selectedRowID;
        String enterpriseName = view.txtEnterpriseName.getText();
        String ownerName = (view.OwnerName.getSelectedItem() != null) ? view.OwnerName.getSelectedItem().toString() : ""; // Truyền tên chủ sở hữu
        String phone = view.txtEnterprisePhone.getText();
        String email = view.txtEnterpriseEmail.getText();
        String logoPath = view.lblLogoPath.getText();
        // The selection listener clears the logo label, so an edit without choosing a file again
        // yields a null logo here.
        String base64Logo = encodeFileToBase64(logoPath);
        int type = view.rbOrganizational.isSelected() ? 1 : 2;
        String clientID = view.txtEnterpriseClientID.getText();
        String clientSecret = view.txtEnterpriseClientSecret.getText();
        String remark = view.txtEnterpriseRemark.getText();
        String createdBy = view.txtEnterpriseCreatedBy.getText();

        try {
            // Step 1: Create the JSON representation of the Enterprise
            String jsonInput = String.format(
                    "{\"enterpriseName\":\"%s\",\"ownerName\":\"%s\",\"phone\":\"%s\",\"email\":\"%s\"}",
                    enterpriseName, ownerName, phone, email
            );

            // Step 2: Generate HMAC from the JSON input
            String hmac = HMACGenerator.generateHMAC(jsonInput);

            // Step 3: Prepare the call to updateEnterprise method
            Enterprise enterpriseModel = new Enterprise(connection.connectToDatabase());
            // Updates the record whose ID was captured from the selection when the method started.
            String responseCode = enterpriseModel.updateEnterprise(enterpriseID, ownerName, enterpriseName, phone, email, base64Logo, type,
                    clientID, clientSecret, remark, hmac, createdBy);

            // Step 4: Handle the response from updateEnterprise method
            if ("1".equals(responseCode)) {
                JOptionPane.showMessageDialog(null, "Enterprise Update successfully!");
                refreshEnterpriseTable();
            } else {
                JOptionPane.showMessageDialog(null, "Error updating enterprise. Response Code: " + responseCode);
            }
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(null, "Database error: " + ex.getMessage());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Copies one model into the form. The thumbnail label is passed in rather than read from view;
     * the only caller shown passes view.lblLogoThumbnail.
     */
    public void fillTextFields(Enterprise enterprise, JLabel lblLogoThumbnail) {
        view.txtEnterpriseName.setText(enterprise.getName());
        view.OwnerName.getModel().setSelectedItem(enterprise.getOwnerName());
        view.txtEnterprisePhone.setText(enterprise.getPhone());
        view.txtEnterpriseEmail.setText(enterprise.getEmail());

        // Only non-empty Base64 is decoded; otherwise the thumbnail keeps whatever the selection
        // listener left, which is no icon.
        String base64Logo = enterprise.getLogoBase64();
        if (base64Logo != null && !base64Logo.isEmpty()) {
            try {
                // Decode Base64 to byte array
                byte[] logoBytes = Base64.getDecoder().decode(base64Logo);

                // Create ImageIcon from byte array
                ImageIcon logoIcon = new ImageIcon(logoBytes);

                // Resize image to fit the JLabel
                Image logoImage = logoIcon.getImage().getScaledInstance(100, 100, Image.SCALE_SMOOTH);
                lblLogoThumbnail.setIcon(new ImageIcon(logoImage));
            } catch (IllegalArgumentException e) {
                lblLogoThumbnail.setText("Invalid logo data");
                e.printStackTrace();
            }
        }

        int type = enterprise.getType();
        // Both buttons are set explicitly, so the form is right whether or not they share a
        // ButtonGroup; any type other than 1 selects Individual.
        if (type == 1) {
            view.rbOrganizational.setSelected(true);
            view.rbIndividual.setSelected(false);
        } else {
            view.rbOrganizational.setSelected(false);
            view.rbIndividual.setSelected(true);
        }

        view.txtEnterpriseClientID.setText(enterprise.getClientID());
        view.txtEnterpriseClientSecret.setText(enterprise.getClientSecret());
        view.txtEnterpriseRemark.setText(enterprise.getRemark());
        view.txtEnterpriseHmac.setText(enterprise.getHmac());

        view.txtEnterpriseCreatedBy.setText(enterprise.getCreatedBy());
    }

    /**
     * Only a "1" response counts as deleted and triggers a reload; any other response and any
     * exception each show their own dialog.
     */
    public void deleteEnterprise(Long EnterpriseID) {
        try {
            Enterprise enterprise = new Enterprise(connection.connectToDatabase());

            String response = enterprise.deleteEnterprise(EnterpriseID);

            if ("1".equals(response)) {
                JOptionPane.showMessageDialog(null, "Delete Success.");
                refreshEnterpriseTable();

            } else {
                JOptionPane.showMessageDialog(null, "Delete failed. Enterprise not found or could not be deleted.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, "An error occurred while deleting.");
        }
    }

    public void refreshEnterpriseTable() {

        // Empties the table before the reload, so rows are replaced rather than appended.
        view.enterpriseTableModel.setRowCount(0);

        // Uses the model's no-argument constructor, unlike the selection listener, which passes it
        // databaseConnection.
        Enterprise enterpriseModel = new Enterprise();

        List<Enterprise> enterprises = enterpriseModel.reloadEnterprises();

        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");

        for (Enterprise enterprise : enterprises) {
            // Same column order and the same status, type and date formatting as loadEnterprises,
            // so column 0 is still the ID that the selection listener reads.
            view.enterpriseTableModel.addRow(new Object[]{
                    enterprise.getId(),
                    enterprise.getName(),
                    enterprise.getOwnerName(),
                    enterprise.getPhone(),
                    enterprise.getEmail(),
                    enterprise.getLogoBase64(),
                    enterprise.getStatus() == 1 ? "ACTIVE" : "INACTIVE",
                    enterprise.getType() == 1 ? "ORGANIZATIONAL" : "INDIVIDUAL",
                    enterprise.getHmac(),
                    enterprise.getCreatedBy(),
                    enterprise.getCreatedAt() != null ? dateFormat.format(enterprise.getCreatedAt()) : null,
                    enterprise.getLastModifiedBy(),
                    enterprise.getLastModifiedAt() != null ? dateFormat.format(enterprise.getLastModifiedAt()) : null
            });
        }
    }

    public String encodeFileToBase64(String filePath) {
        // Blank paths, missing files and directories all yield null, so callers treat "no logo"
        // and "unreadable logo" alike.
        if (filePath == null || filePath.trim().isEmpty()) {
            return null;
        }
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            // A 3-byte file becomes 4 Base64 characters, and a 4-byte file becomes 8 with padding.
            byte[] fileBytes = new byte[(int) file.length()];
            fis.read(fileBytes); // Read file into byte array
            return Base64.getEncoder().encodeToString(fileBytes); // Encode to Base64
        } catch (IOException e) {
            e.printStackTrace();
            // Read errors are printed and reported as null, the same as having no file.
            return null;
        }
    }

    public void getClientKey() {
        String apiUrl = connection.setting("key.service.url", "http://localhost:8089/token");

        String clientId = "YOUR_CLIENT_ID";
        String clientSecret = "YOUR_CLIENT_SECRET";
        String grantType = "client_credentials";
        try {
            URL url = new URL(apiUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Basic authentication: the string "id:secret" goes into the header Base64-encoded.
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes()));

            // The body is the single form field grant_type=client_credentials; URL-encoding leaves
            // that value unchanged.
            String postData = "grant_type=" + URLEncoder.encode(grantType, "UTF-8");
            // Must be set before getOutputStream, which otherwise refuses to send a body.
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData.getBytes());
                os.flush();
            }

            // Asking for the status code sends the request and waits for the reply.
            int responseCode = conn.getResponseCode();

            // Only status 200 is read; any other status, other 2xx codes included, is shown in an
            // error dialog.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    // The reply must be a JSON object with string fields client_id and
                    // client_secret; a missing key throws, and the catch below reports it.
                    JSONObject jsonResponse = new JSONObject(response.toString());
                    String receivedClientId = jsonResponse.getString("client_id");
                    String receivedClientSecret = jsonResponse.getString("client_secret");
                    view.txtEnterpriseClientID.setText(receivedClientId);
                    view.txtEnterpriseClientSecret.setText(receivedClientSecret);
                    JOptionPane.showMessageDialog(null, "Client Key retrieved successfully!");
                }
            } else {
                JOptionPane.showMessageDialog(null, "Failed to retrieve client key. Response code: " + responseCode, "Error", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, "Error occurred while retrieving client key: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
