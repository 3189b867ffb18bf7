/*
 * Builds the Swing main window once, in its constructor. One tabbed pane holds the enterprise tab
 * (a two-column form, the add, edit and delete buttons and a scrollable table), a links tab with
 * its own table and delete button, and an audit-log tab. Every input, button, table model and tab
 * panel is a public field created at its declaration, so other classes read and write them
 * directly and attach their own listeners. The view itself holds only layout and an error dialog,
 * and each table model starts with no rows.
 */
package view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Main window: the enterprise form and table, the enterprise-connector links and the audit log,
 * each on a tab. The controllers read the public fields and join the buttons and tables.
 */
public class EnterpriseView extends JFrame {
    public JTextField txtEnterpriseName = new JTextField(20);
    // Editable, so the user types the owner.
    public JComboBox<String> OwnerName = new JComboBox<>();
    public JTextField txtEnterprisePhone = new JTextField(20);
    public JTextField txtEnterpriseEmail = new JTextField(20);
    public JLabel lblLogoPath = new JLabel("");
    public JLabel lblLogoThumbnail = new JLabel();
    /**
     * Starts selected and shares a ButtonGroup with rbIndividual, so at most one type is chosen,
     * and this one at first.
     */
    public JRadioButton rbOrganizational = new JRadioButton("Organizational", true);
    public JRadioButton rbIndividual = new JRadioButton("Individual");
    public JTextField txtEnterpriseClientID = new JTextField(20);
    public JTextField txtEnterpriseClientSecret = new JTextField(20);
    public JTextField txtEnterpriseRemark = new JTextField(20);
    public JTextField txtEnterpriseCreatedBy = new JTextField(20);
    public JTextField txtEnterpriseHmac = new JTextField(20);
    // The empty first entry chooses no connector.
    public JComboBox<String> connectorName = new JComboBox<>(new String[]{""});
    public JTextField txtSecretKey = new JTextField(20);
    // ID of the enterprise chosen in the table, or null.
    public Long selectedRowID;

    public JButton btnChooseLogo = new JButton("Choose Logo...");
    public JButton btnGetClientKey = new JButton("Get Client Key");
    public JButton btnAdd = new JButton("Add");
    public JButton btnEdit = new JButton("Edit");
    public JButton btnDelete = new JButton("Delete");
    /**
     * Carries the same "Delete" text as btnDelete but sits on the links tab, so a lookup by text
     * alone cannot tell the two apart.
     */
    public JButton btnDeleteEnterpriseConnector = new JButton("Delete");

    /**
     * Thirteen columns: Name at index 1, Logo at 5, Type at 7, HMAC at 8, Last Modified By at 11
     * and Last Modified At at 12. Every added row must follow this order.
     */
    public DefaultTableModel enterpriseTableModel = new DefaultTableModel(new String[]{"ID", "Name", "Owner",
            "Phone", "Email", "Logo", "Status", "Type", "HMAC", "Created By", "Created At", "Last Modified By",
            "Last Modified At"}, 0);
    /**
     * Ten columns: Enterprise at 1, Connector at 2, App ID at 4 and Secret Key at 5.
     */
    public DefaultTableModel enterpriseConnectorTableModel = new DefaultTableModel(new String[]{"ID", "Enterprise",
            "Connector", "Status", "App ID", "Secret Key", "Remark", "HMAC", "Created By", "Created At"}, 0);
    /**
     * Six columns; Record ID at 3 holds the ID of the changed row, and By at 4 holds the user.
     */
    public DefaultTableModel auditLogTableModel = new DefaultTableModel(new String[]{"ID", "Action", "Table",
            "Record ID", "By", "At"}, 0);
    /**
     * Each table is bound to its model, so adding or clearing model rows updates the table with no
     * call on the JTable.
     */
    public JTable enterpriseTable = new JTable(enterpriseTableModel);
    public JTable enterpriseConnectorTable = new JTable(enterpriseConnectorTableModel);
    public JTable auditLogTable = new JTable(auditLogTableModel);

    /**
     * The tab panels are public so that a listener can compare getSelectedComponent with them by
     * identity.
     */
    public JTabbedPane tabbedPane = new JTabbedPane();
    public JPanel enterpriseTab = new JPanel(new BorderLayout());
    public JPanel enterpriseConnectorTab = new JPanel(new BorderLayout());
    public JPanel auditLogTab = new JPanel(new BorderLayout());

    public EnterpriseView() {
        setTitle("Enterprise Manager");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1100, 750);

        OwnerName.setEditable(true);
        // Read-only for the user, so only code sets the HMAC text.
        txtEnterpriseHmac.setEditable(false);
        ButtonGroup typeGroup = new ButtonGroup();
        typeGroup.add(rbOrganizational);
        typeGroup.add(rbIndividual);

        // With 0 rows and 2 columns, the grid adds one row per addRow call, label on the left and
        // input on the right, with 4-pixel gaps.
        JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
        addRow(form, "Name:", txtEnterpriseName);
        addRow(form, "Owner:", OwnerName);
        addRow(form, "Phone:", txtEnterprisePhone);
        addRow(form, "Email:", txtEnterpriseEmail);
        // Compound entries are wrapped with row so that two components fill one grid cell.
        addRow(form, "Logo:", row(btnChooseLogo, lblLogoPath));
        addRow(form, "Type:", row(rbOrganizational, rbIndividual));
        addRow(form, "Client ID:", row(txtEnterpriseClientID, btnGetClientKey));
        addRow(form, "Client Secret:", txtEnterpriseClientSecret);
        addRow(form, "Remark:", txtEnterpriseRemark);
        addRow(form, "Created / Modified By:", txtEnterpriseCreatedBy);
        addRow(form, "HMAC:", txtEnterpriseHmac);
        addRow(form, "Connector:", connectorName);
        addRow(form, "Secret Key:", txtSecretKey);

        JPanel top = new JPanel(new BorderLayout());
        top.add(form, BorderLayout.CENTER);
        top.add(lblLogoThumbnail, BorderLayout.EAST);
        top.add(row(btnAdd, btnEdit, btnDelete), BorderLayout.SOUTH);
        enterpriseTab.add(top, BorderLayout.NORTH);
        enterpriseTab.add(new JScrollPane(enterpriseTable), BorderLayout.CENTER);

        enterpriseConnectorTab.add(new JScrollPane(enterpriseConnectorTable), BorderLayout.CENTER);
        enterpriseConnectorTab.add(row(btnDeleteEnterpriseConnector), BorderLayout.SOUTH);
        auditLogTab.add(new JScrollPane(auditLogTable), BorderLayout.CENTER);

        // Tabs are added in this order, so they sit at indexes 0, 1 and 2.
        tabbedPane.addTab("Enterprises", enterpriseTab);
        tabbedPane.addTab("Enterprise Connectors", enterpriseConnectorTab);
        tabbedPane.addTab("Audit Log", auditLogTab);
        add(tabbedPane);
    }

    /**
     * Adds exactly two components per call; adding one would push every later label into the input
     * column.
     */
    private static void addRow(JPanel form, String label, JComponent field) {
        form.add(new JLabel(label));
        form.add(field);
    }

    /**
     * Lays components out left-aligned with 4-pixel horizontal and no vertical gaps, and accepts
     * any number of them, including none.
     */
    private static JPanel row(JComponent... components) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        for (JComponent component : components) {
            panel.add(component);
        }
        return panel;
    }

    public DefaultTableModel getEnterpriseTableModel() {
        return enterpriseTableModel;
    }

    public DefaultTableModel getEnterpriseConnectorTableModel() {
        return enterpriseConnectorTableModel;
    }

    /**
     * The dialog is modal and parented on this frame, so the call blocks until the user closes it.
     */
    public void showError(String message) {
        JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
