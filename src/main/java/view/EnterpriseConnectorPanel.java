/*
 * Builds a Swing window where the user picks one enterprise with radio buttons and any number of
 * connectors with checkboxes, then presses Submit to see a summary dialog. The constructor calls
 * both panel builders, which fill the fields enterpriseButtonGroup and connectorCheckBoxes. The
 * submit listener later reads only those fields, so the builders must run before any click can be
 * handled. main schedules construction on the Swing event thread.
 */
package view;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class EnterpriseConnectorPanel extends JFrame {
    private JPanel enterprisePanel;
    private JPanel connectorPanel;
    private ButtonGroup enterpriseButtonGroup;
    private List<JCheckBox> connectorCheckBoxes;

    public EnterpriseConnectorPanel() {
        setTitle("Enterprise and Connector Selection");
        // Closing this frame ends the whole JVM, not just the window.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        
        setLayout(new BorderLayout());
        setSize(600, 400);

        // Enterprise panel with radio buttons
        enterprisePanel = createEnterprisePanel();
        // Connector panel with checkboxes
        connectorPanel = createConnectorPanel();

        // Adding panels to the frame
        add(enterprisePanel, BorderLayout.WEST);
        // WEST and EAST leave the CENTER region empty, so the two panels sit at the frame's sides.
        add(connectorPanel, BorderLayout.EAST);

        // Add a submit button at the bottom
        JButton submitButton = new JButton("Submit");
        submitButton.addActionListener(new SubmitButtonListener());
        add(submitButton, BorderLayout.SOUTH);

        // Making the frame visible last means it first appears with every component already added.
        setVisible(true);
    }

    private JPanel createEnterprisePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder("Select Enterprise"));

        // Radio buttons for enterprises
        String[] enterprises = {"Enterprise A", "Enterprise B", "Enterprise C"};
        // The group makes the radio buttons mutually exclusive, but none starts selected, so a
        // submit can find no enterprise chosen.
        enterpriseButtonGroup = new ButtonGroup();
        for (String enterprise : enterprises) {
            JRadioButton radioButton = new JRadioButton(enterprise);
            enterpriseButtonGroup.add(radioButton);
            panel.add(radioButton);
        }

        return panel;
    }

    private JPanel createConnectorPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder("Select Connectors"));

        // Checkboxes for connectors
        String[] connectors = {"Connector X", "Connector Y", "Connector Z"};
        // The list keeps the checkboxes in display order, and the summary lists selected names in
        // that same order.
        connectorCheckBoxes = new ArrayList<>();
        for (String connector : connectors) {
            JCheckBox checkBox = new JCheckBox(connector);
            connectorCheckBoxes.add(checkBox);
            panel.add(checkBox);
        }

        return panel;
    }

    // Action listener for the submit button
    private class SubmitButtonListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Find the selected enterprise
            String selectedEnterprise = null;
            // At most one grouped button can be selected, so the loop stops at the first match; if
            // none is selected, selectedEnterprise stays null and the dialog shows "None".
            Enumeration<AbstractButton> buttons = enterpriseButtonGroup.getElements();
            while (buttons.hasMoreElements()) {
                AbstractButton button = buttons.nextElement();
                if (button.isSelected()) {
                    selectedEnterprise = button.getText();
                    break;
                }
            }

            // Collect the selected connectors
            List<String> selectedConnectors = new ArrayList<>();
            // With X and Z checked the dialog reads "Connector X, Connector Z"; with none checked
            // the empty list makes it read "None".
            for (JCheckBox checkBox : connectorCheckBoxes) {
                if (checkBox.isSelected()) {
                    selectedConnectors.add(checkBox.getText());
                }
            }

            // Show the selected values in a dialog
            JOptionPane.showMessageDialog(
                EnterpriseConnectorPanel.this, 
                "Selected Enterprise: " + (selectedEnterprise != null ? selectedEnterprise : "None") +
                "\nSelected Connectors: " + (selectedConnectors.isEmpty() ? "None" : String.join(", ", selectedConnectors)),
                "Selection Summary", JOptionPane.INFORMATION_MESSAGE
            );
        }
    }

    public static void main(String[] args) {
        // invokeLater runs the constructor on the event dispatch thread, where Swing components
        // should be created.
        SwingUtilities.invokeLater(EnterpriseConnectorPanel::new);
    }
}
