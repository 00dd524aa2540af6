package kmi.smarts.smartsmonitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A station's details, opened by a click on its MonitorWidget: the status table (HTML), the run
 * and error log tails, and the ping history, newest poll on the right, one column a poll. A column
 * is as high as the ping in ms (at most the panel's height) and coloured as the button would be
 * for that poll: red when the errors changed, magenta for a new event, yellow when the warnings
 * changed, green otherwise, and a full blue column for a poll with no reply.
 */
public class StationInfoDialog extends JDialog {
	public StationInfoDialog(String title, long rtc, String html, String runLog, String errLog, short[] pingHistory) {
		setTitle(title);
		JPanel logs = new JPanel(new GridLayout(1, 2));
		logs.add(new JScrollPane(new JTextArea(runLog)));
		logs.add(new JScrollPane(new JTextArea(errLog)));
		JPanel pings = new JPanel(new BorderLayout());
		pings.add(new JLabel("Ping history up to " + new Date(rtc)), BorderLayout.NORTH);
		pings.add(new PingPanel(pingHistory), BorderLayout.CENTER);
		getContentPane().add(new JLabel("<html>" + html + "</html>"), BorderLayout.NORTH);
		getContentPane().add(logs, BorderLayout.CENTER);
		getContentPane().add(pings, BorderLayout.SOUTH);
		setSize(760, 560);
	}

	private static class PingPanel extends JPanel {
		private final short[] _history;

		PingPanel(short[] history) {
			_history = history;
			setPreferredSize(new Dimension(700, 100));
			setBackground(Color.white);
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			int h = getHeight();
			// The snapshot runs newest first and ends at the first 4095 (never written).
			for (int i = 0; i < _history.length && i < getWidth(); i++) {
				int v = _history[i];
				if ((v & 0xFFF) == 4095) {
					break;
				}
				int height = Math.min(v & 0xFFF, h);
				if ((v & 0xFFF) == 4094) {
					g.setColor(new Color(80, 160, 255));
					height = h;
				} else if ((v & 0x8000) != 0) {
					g.setColor(Color.red);
				} else if ((v & 0x1000) != 0) {
					g.setColor(Color.magenta);
				} else if ((v & 0x4000) != 0) {
					g.setColor(Color.yellow);
				} else {
					g.setColor(Color.green);
				}
				g.drawLine(getWidth() - 1 - i, h - 1, getWidth() - 1 - i, h - Math.max(height, 1));
			}
		}
	}
}
