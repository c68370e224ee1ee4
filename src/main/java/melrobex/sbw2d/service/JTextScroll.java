package melrobex.sbw2d.service;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A text area that owns the scroll pane around it.
 */
@SuppressWarnings("serial")
public final class JTextScroll extends JTextArea {

	private JScrollPane scrollPane;

	public JTextScroll(int rows, int columns) {
		super(rows, columns);
		scrollPane = new JScrollPane(this);
	}

	public JScrollPane getScrollPane() {
		return scrollPane;
	}
}
