/*
 * Drives the application end to end. Each test starts the real windows through Main.main, acts on
 * the view's public fields and buttons on the Swing event thread, and checks table cells, dialog
 * messages and stored rows. Clicks are queued with invokeLater because their handlers open modal
 * dialogs; a helper then polls for the showing dialog, reads its message and disposes it, so a
 * click that opens no dialog fails after about ten seconds. Names end in System.nanoTime so rows
 * left in the shared database by earlier runs do not match. After each test, the overriding system
 * properties are cleared and every frame is disposed, so the next start is fresh.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import controller.HMACGenerator;
import controller.connection;
import model.Enterprise;
import view.EnterpriseConnectorPanel;
import view.EnterpriseView;

/** The jobs, run in real windows (under Xvfb) against the MariaDB that with-services.sh starts. */
class EnterpriseManagerTest {

    /**
     * Runs after every test, whether it passed or failed. connection.setting lets a system
     * property win over the environment, so a db.url left set would point later tests at the wrong
     * database.
     */
    @AfterEach
    void closeWindows() throws Exception {
        System.clearProperty("key.service.url");
        System.clearProperty("db.url");
        onEdt(() -> {
            // window() skips frames that are not showing, so disposing here stops it from
            // returning an earlier test's view.
            for (Frame frame : Frame.getFrames()) {
                frame.dispose();
            }
        });
    }

    @Test
    void startListsEnterprisesLinksAuditLogAndConnectors() throws Exception {
        String name = unique("Listed");
        // Seeds an enterprise and its link directly through the model before the window starts, so
        // the first loads must show them; "1" is the procedure's success response.
        assertEquals("1", new Enterprise(connection.connectToDatabase()).addEnterprise("Owner", name, "", "", null, 1,
                "", "", "", "hmac", "seed", "Connector Y", "APP-1", "KEY-1"));
        EnterpriseView view = start();
        // Column 1 is Name in the enterprise table and Enterprise in the link table, so the same
        // unique name finds both rows.
        int row = rowOf(view.enterpriseTableModel, 1, name);
        assertTrue(row >= 0);
        Object id = view.enterpriseTableModel.getValueAt(row, 0);
        int link = rowOf(view.getEnterpriseConnectorTableModel(), 1, name);
        assertEquals("Connector Y", view.getEnterpriseConnectorTableModel().getValueAt(link, 2));
        assertEquals("APP-1", view.getEnterpriseConnectorTableModel().getValueAt(link, 4));
        // The ID cell and the audit Record ID cell are both Long, so equals finds the ADD entry
        // for this enterprise.
        assertEquals("ADD", view.auditLogTableModel.getValueAt(rowOf(view.auditLogTableModel, 3, id), 1));
        // Four items: the view's empty first entry plus three connector names read from the
        // database, with Connector Z last.
        assertEquals(4, view.connectorName.getItemCount());
        assertEquals("Connector Z", view.connectorName.getItemAt(3));
    }

    @Test
    void connectorPanelShowsTheSelection() throws Exception {
        // The panel starts through its own main and is then found as a showing frame.
        EnterpriseConnectorPanel.main(new String[0]);
        Frame panel = window(EnterpriseConnectorPanel.class);
        // Before any choice the panel reports None for both parts, and the expected text fixes the
        // exact two-line format.
        assertEquals("Selected Enterprise: None\nSelected Connectors: None", click(button(panel, "Submit")));
        // Each button is found by its text and clicked on the event thread, which chooses one
        // enterprise and two connectors.
        for (String text : new String[]{"Enterprise B", "Connector X", "Connector Z"}) {
            onEdt(button(panel, text)::doClick);
        }
        assertEquals("Selected Enterprise: Enterprise B\nSelected Connectors: Connector X, Connector Z",
                click(button(panel, "Submit")));
    }

    @Test
    void addStoresEnterpriseWithLogoHmacTypeAndConnectorLink() throws Exception {
        EnterpriseView view = start();
        File logo = logoFile();
        // Queued with invokeLater because the chooser is modal, and invokeAndWait would block the
        // test thread until the chooser closed.
        SwingUtilities.invokeLater(view.btnChooseLogo::doClick);
        // A null text matches by type only, so the chooser is taken from the first showing dialog.
        JFileChooser chooser = (JFileChooser) find(dialog(), JFileChooser.class, null);
        onEdt(() -> {
            chooser.setSelectedFile(logo);
            chooser.approveSelection();
        });
        // The empty task waits until the event that opened the chooser has finished, so the label
        // is read after it is set.
        onEdt(() -> { });
        assertEquals(logo.getPath(), view.lblLogoPath.getText());

        String name = unique("Added");
        fill(view, name, "0123456789", "a@b.example");
        onEdt(() -> {
            view.rbIndividual.setSelected(true);
            view.connectorName.setSelectedItem("Connector X");
            view.txtSecretKey.setText("secret-1");
        });
        assertEquals("Enterprise added successfully!", click(view.btnAdd));
        int row = rowOf(view.enterpriseTableModel, 1, name);
        // Column 7 shows the type as text, so choosing Individual must show INDIVIDUAL.
        assertEquals("INDIVIDUAL", view.enterpriseTableModel.getValueAt(row, 7));
        // The logo cell must equal the Base64 of the chosen file's bytes, recomputed here from the
        // same file.
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(logo.toPath())),
                view.enterpriseTableModel.getValueAt(row, 5));
        // The expected HMAC covers this exact JSON of name, owner, phone and email, so any change
        // to key names, field order or spacing in the form's signed text fails this check.
        assertEquals(HMACGenerator.generateHMAC("{\"enterpriseName\":\"" + name
                + "\",\"ownerName\":\"Owner\",\"phone\":\"0123456789\",\"email\":\"a@b.example\"}"),
                view.enterpriseTableModel.getValueAt(row, 8));

        onEdt(() -> view.tabbedPane.setSelectedComponent(view.enterpriseConnectorTab));
        DefaultTableModel links = view.getEnterpriseConnectorTableModel();
        int link = rowOf(links, 1, name);
        assertEquals("Connector X", links.getValueAt(link, 2));
        // The app ID is not typed into the form, yet it must consist of exactly nineteen digits.
        assertTrue(((String) links.getValueAt(link, 4)).matches("\\d{19}"));
        assertEquals("secret-1", links.getValueAt(link, 5));
    }

    @Test
    void addRejectsEmptyNameBadPhoneAndBadEmail() throws Exception {
        EnterpriseView view = start();
        String name = unique("Rejected");
        fill(view, "", "0123456789", "a@b.example");
        assertEquals("Enterprise name cannot be empty.", click(view.btnAdd));
        // A five-digit phone is rejected with the digits message while a ten-digit one passes, so
        // digits alone do not satisfy the check.
        fill(view, name, "12345", "a@b.example");
        assertEquals("Invalid phone number. It must contain only digits.", click(view.btnAdd));
        fill(view, name, "0123456789", "a b@c");
        assertEquals("Invalid email format.", click(view.btnAdd));
        // A fresh model on its own connection finds no row with the name, so none of the three
        // rejected adds reached the database.
        assertTrue(new Enterprise().reloadEnterprises().stream().noneMatch(e -> name.equals(e.getName())));
    }

    @Test
    void selectFillsTheFormWithStoredValuesAndLogo() throws Exception {
        EnterpriseView view = start();
        String name = addViaForm(view, "Selected", "");
        onEdt(() -> view.tabbedPane.setSelectedComponent(view.enterpriseTab));
        int row = rowOf(view.enterpriseTableModel, 1, name);
        // Clearing the form first means the values checked next must come from the selection.
        fill(view, "", "", "");
        onEdt(() -> view.enterpriseTable.setRowSelectionInterval(row, row));
        // selectedRowID is a Long, so equality with the ID cell also fixes that cell's type.
        assertEquals(view.enterpriseTableModel.getValueAt(row, 0), view.selectedRowID);
        assertEquals(name, view.txtEnterpriseName.getText());
        assertEquals("Owner", view.OwnerName.getSelectedItem());
        assertEquals("0123456789", view.txtEnterprisePhone.getText());
        assertEquals("tester", view.txtEnterpriseCreatedBy.getText());
        assertEquals(view.enterpriseTableModel.getValueAt(row, 8), view.txtEnterpriseHmac.getText());
        assertNotNull(view.lblLogoThumbnail.getIcon());
    }

    @Test
    void editUpdatesTheSelectedEnterpriseAndKeepsItsLogo() throws Exception {
        EnterpriseView view = start();
        String name = addViaForm(view, "Edited", "");
        int row = rowOf(view.enterpriseTableModel, 1, name);
        // Logo and HMAC are captured before the edit so they can be compared after the table
        // reloads.
        Object logo = view.enterpriseTableModel.getValueAt(row, 5);
        String hmac = (String) view.enterpriseTableModel.getValueAt(row, 8);
        onEdt(() -> {
            view.enterpriseTable.setRowSelectionInterval(row, row);
            view.txtEnterprisePhone.setText("9876543210");
            view.txtEnterpriseCreatedBy.setText("editor");
        });
        assertEquals("Enterprise Update successfully!", click(view.btnEdit));
        // The row is looked up again because the reload can reorder the rows.
        int edited = rowOf(view.enterpriseTableModel, 1, name);
        assertEquals("9876543210", view.enterpriseTableModel.getValueAt(edited, 3));
        // The logo survives the edit, but the HMAC changes because the phone is part of the signed
        // text.
        assertEquals(logo, view.enterpriseTableModel.getValueAt(edited, 5));
        assertNotEquals(hmac, view.enterpriseTableModel.getValueAt(edited, 8));
        // Column 11 holds the Created / Modified By field's value, and column 12 must now hold a
        // time.
        assertEquals("editor", view.enterpriseTableModel.getValueAt(edited, 11));
        assertNotNull(view.enterpriseTableModel.getValueAt(edited, 12));
    }

    @Test
    void deleteRemovesTheSelectedEnterpriseWithItsLinks() throws Exception {
        EnterpriseView view = start();
        String name = addViaForm(view, "Deleted", "Connector Z");
        int row = rowOf(view.enterpriseTableModel, 1, name);
        onEdt(() -> view.enterpriseTable.setRowSelectionInterval(row, row));
        assertEquals("Delete Success.", click(view.btnDelete));
        // Both tables are checked after the delete; the link table is read only after its tab is
        // selected again, which is when it reloads.
        assertEquals(-1, rowOf(view.enterpriseTableModel, 1, name));
        onEdt(() -> view.tabbedPane.setSelectedComponent(view.enterpriseConnectorTab));
        assertEquals(-1, rowOf(view.getEnterpriseConnectorTableModel(), 1, name));
        // Nothing is selected after the reload.
        assertEquals("Delete failed. Enterprise not found or could not be deleted.", click(view.btnDelete));
    }

    @Test
    void deleteLinkRemovesItFromTheList() throws Exception {
        EnterpriseView view = start();
        String name = addViaForm(view, "Unlinked", "Connector Y");
        onEdt(() -> view.tabbedPane.setSelectedComponent(view.enterpriseConnectorTab));
        int link = rowOf(view.getEnterpriseConnectorTableModel(), 1, name);
        onEdt(() -> view.enterpriseConnectorTable.setRowSelectionInterval(link, link));
        assertEquals("Delete Success.", click(view.btnDeleteEnterpriseConnector));
        assertEquals(-1, rowOf(view.getEnterpriseConnectorTableModel(), 1, name));
        // Deleting a link leaves its enterprise in place.
        assertTrue(rowOf(view.enterpriseTableModel, 1, name) >= 0);
    }

    @Test
    void auditLogListsEachChangeWhenItsTabIsShown() throws Exception {
        EnterpriseView view = start();
        String name = addViaForm(view, "Audited", "Connector X");
        int row = rowOf(view.enterpriseTableModel, 1, name);
        Object id = view.enterpriseTableModel.getValueAt(row, 0);
        onEdt(() -> view.enterpriseTable.setRowSelectionInterval(row, row));
        assertEquals("Enterprise Update successfully!", click(view.btnEdit));
        onEdt(() -> view.tabbedPane.setSelectedComponent(view.enterpriseConnectorTab));
        int link = rowOf(view.getEnterpriseConnectorTableModel(), 1, name);
        Object linkId = view.getEnterpriseConnectorTableModel().getValueAt(link, 0);
        onEdt(() -> view.enterpriseConnectorTable.setRowSelectionInterval(link, link));
        assertEquals("Delete Success.", click(view.btnDeleteEnterpriseConnector));
        onEdt(() -> view.tabbedPane.setSelectedComponent(view.enterpriseTab));
        int again = rowOf(view.enterpriseTableModel, 1, name);
        onEdt(() -> view.enterpriseTable.setRowSelectionInterval(again, again));
        assertEquals("Delete Success.", click(view.btnDelete));

        onEdt(() -> view.tabbedPane.setSelectedComponent(view.auditLogTab));
        DefaultTableModel log = view.auditLogTableModel;
        // Newest first: delete, edit, add of the enterprise, with the link's delete between.
        int newest = rowOf(log, 3, id);
        // Deletes record null in the By column, while the add and edit carry the form's tester
        // value.
        assertEquals("DELETE ENTERPRISE null", audit(log, newest));
        assertEquals("DELETE ENTERPRISE_CONNECTOR null", audit(log, rowOf(log, 3, linkId)));
        assertEquals("EDIT ENTERPRISE tester", audit(log, newest + 2));
        assertEquals("ADD ENTERPRISE tester", audit(log, newest + 3));
    }

    @Test
    void getClientKeyFillsNewValuesFromTheKeyService() throws Exception {
        EnterpriseView view = start();
        // Two calls in a row must give different values, so every request brings back new
        // credentials.
        assertEquals("Client Key retrieved successfully!", click(view.btnGetClientKey));
        String clientId = view.txtEnterpriseClientID.getText();
        String secret = view.txtEnterpriseClientSecret.getText();
        assertTrue(!clientId.isEmpty() && !secret.isEmpty());
        assertEquals("Client Key retrieved successfully!", click(view.btnGetClientKey));
        assertNotEquals(clientId, view.txtEnterpriseClientID.getText());
        assertNotEquals(secret, view.txtEnterpriseClientSecret.getText());
    }

    @Test
    void getClientKeyShowsTheErrorStatusAndKeepsTheFields() throws Exception {
        EnterpriseView view = start();
        onEdt(() -> view.txtEnterpriseClientID.setText("kept"));
        // resolve with a leading slash replaces the whole path, which keeps the service's host and
        // port but asks for /none.
        System.setProperty("key.service.url", URI.create(System.getenv("KEY_SERVICE_URL")).resolve("/none").toString());
        assertEquals("Failed to retrieve client key. Response code: 404", click(view.btnGetClientKey));
        // After the 404, the field keeps the text typed before the click.
        assertEquals("kept", view.txtEnterpriseClientID.getText());
    }

    @Test
    void startWithTheDatabaseDownShowsEachErrorThenAnEmptyWindow() throws Exception {
        // An unreachable port makes every connectToDatabase call during this start fail.
        System.setProperty("db.url", "jdbc:mariadb://localhost:1/enterprise_db");
        Main.main(new String[0]);
        // One error for each of the four controllers.
        for (int i = 0; i < 4; i++) {
            assertTrue(closeDialog().startsWith("Error connecting to the database"));
        }
        // The window still shows after the errors, with an empty enterprise table.
        assertEquals(0, window(EnterpriseView.class).enterpriseTableModel.getRowCount());
    }

    // ---- helpers ----

    private static EnterpriseView start() throws Exception {
        // Main.main can return before the window is shown, so window() first drains the event
        // queue.
        Main.main(new String[0]);
        return window(EnterpriseView.class);
    }

    private static <T extends Frame> T window(Class<T> type) throws Exception {
        // The empty task waits for events already queued, such as showing the new window.
        onEdt(() -> { });
        for (Frame frame : Frame.getFrames()) {
            // Only frames that are showing count, so frames disposed by earlier tests are skipped;
            // the first match wins.
            if (type.isInstance(frame) && frame.isShowing()) {
                return type.cast(frame);
            }
        }
        throw new AssertionError("no window");
    }

    // Adds an enterprise through the form, with a logo and the connector given ("" for none).
    private static String addViaForm(EnterpriseView view, String prefix, String connector) throws Exception {
        File logo = logoFile();
        String name = unique(prefix);
        fill(view, name, "0123456789", "a@b.example");
        onEdt(() -> {
            // Sets the path label directly instead of using the chooser; the add then takes the
            // logo from this label's text, as the chooser test shows.
            view.lblLogoPath.setText(logo.getPath());
            // Selecting "" picks the view's empty first entry, which means no connector.
            view.connectorName.setSelectedItem(connector);
        });
        assertEquals("Enterprise added successfully!", click(view.btnAdd));
        return name;
    }

    private static File logoFile() throws Exception {
        // Writes an 8 by 8 PNG to a temporary file; only a valid image file is needed.
        File logo = File.createTempFile("logo", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", logo);
        return logo;
    }

    private static void fill(EnterpriseView view, String name, String phone, String email) throws Exception {
        onEdt(() -> {
            view.txtEnterpriseName.setText(name);
            // An empty name also empties the owner, and Created / Modified By is always set to
            // tester.
            view.OwnerName.setSelectedItem(name.isEmpty() ? "" : "Owner");
            view.txtEnterprisePhone.setText(phone);
            view.txtEnterpriseEmail.setText(email);
            view.txtEnterpriseCreatedBy.setText("tester");
        });
    }

    private static String unique(String prefix) {
        // nanoTime keeps names distinct between tests and between runs on the same database; it is
        // not a clock time.
        return prefix + " " + System.nanoTime();
    }

    private static String audit(DefaultTableModel log, int row) {
        // Joins the Action, Table and By cells with spaces; a null cell prints as null, and the
        // delete expectations rely on that.
        return log.getValueAt(row, 1) + " " + log.getValueAt(row, 2) + " " + log.getValueAt(row, 4);
    }

    /**
     * Linear scan that returns the first row whose cell equals value, or -1. The value's type must
     * match the cell's: a Long finds a Long cell, never an Integer.
     */
    private static int rowOf(DefaultTableModel model, int column, Object value) {
        for (int row = 0; row < model.getRowCount(); row++) {
            if (value.equals(model.getValueAt(row, column))) {
                return row;
            }
        }
        return -1;
    }

    // Clicks on the event thread and returns the message of the dialog that shows, closing it.
    private static String click(AbstractButton button) throws Exception {
        // Queued rather than run and waited for, because the handler's modal dialog would
        // otherwise block this thread.
        SwingUtilities.invokeLater(button::doClick);
        return closeDialog();
    }

    private static String closeDialog() throws Exception {
        JDialog dialog = dialog();
        // The dialog's message may be any object; String.valueOf turns it into text, and a null
        // message becomes "null".
        String message = String.valueOf(((JOptionPane) find(dialog, JOptionPane.class, null)).getMessage());
        onEdt(dialog::dispose);
        // The empty task lets the handler's code that runs after the dialog returns finish before
        // the test goes on.
        onEdt(() -> { });
        return message;
    }

    private static JDialog dialog() throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, and returns the first showing
        // JDialog, whatever it contains.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    private static AbstractButton button(Container root, String text) {
        return (AbstractButton) find(root, AbstractButton.class, text);
    }

    /**
     * Depth-first in child order, returning the first match. When text is given, each match is
     * cast to AbstractButton, so a text filter may only be used with button types.
     */
    private static Component find(Container root, Class<?> type, String text) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return child;
            }
            Component found = child instanceof Container ? find((Container) child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * invokeAndWait blocks the test thread until the task has run on the event thread and rethrows
     * any failure wrapped in InvocationTargetException. It must not be called from the event
     * thread itself.
     */
    private static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }
}
