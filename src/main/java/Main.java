/*
 * Starts the desktop app on the Swing event thread. It builds one EnterpriseView, attaches four
 * controllers that each register their own listeners on that shared view, then centres the window
 * and shows it.
 */
import controller.AuditLogController;
import controller.ConnectorController;
import controller.EnterpriseController;
import controller.Enterprise_ConnectorController;

import javax.swing.SwingUtilities;

import view.EnterpriseView;

public class Main {
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            EnterpriseView view = new EnterpriseView();

            new EnterpriseController(view);
            new ConnectorController(view);
            new Enterprise_ConnectorController(view);
            new AuditLogController(view);

            view.setLocationRelativeTo(null);
            view.setVisible(true);
        });
    }
}
