package kmi.smarts.smartsmonitor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;

import kmi.guiutil.GUI;
import kmi.smarts.lib.StatusPkt;
import kmi.smarts.lib.StatusPkt_0;
import kmi.tools.Parameters;

/**
 * Status button for a single SMARTS unit.
 * <p>
 * doRequest() makes a TCP connection to the unit, sends a status request packet and reads one
 * reply packet; if it is a valid status packet (type 0), it becomes the latest status.
 * registerReply() can also be used to register a status packet received elsewhere.
 * <p>
 * updateDisplay() colours the button from the latest status: red for errors, magenta for new
 * events, yellow for warnings or low storage, green when the status code is OK, and blue when no
 * valid reply was received.  Colours set because of errors, events or warnings stay until the user
 * clicks the button.
 */
public class MonitorWidget extends JButton {
	/**
	 * Lock object shared by all widgets.
	 */
	private static Object _sync = new Object();
	private static Color _startupColor = Color.lightGray;
	private static Color _okColor = Color.green;
	private static Color _errColor = Color.red;
	private static Color _warnColor = Color.yellow;
	private static Color _eventColor = Color.magenta;
	private static Color _commColor = new Color(80, 160, 255);

	private String _stationId = null;
	private String _hostSpecification = null;
	private String _ipAddr = null;
	private int _port = 0;
	
	private StatusPkt_0 _statusPkt = null;
	private long _requestTime = 0;
	private long _replyTime = 0;
	/**
	 * Ring buffer of 60*24*7 = 10080 samples, one written per updateDisplay call; the oldest
	 * sample is overwritten once it is full.
	 */
	private short[] _pingHistory = new short[60*24*7];
	private int _pingHistoryIndex = 0;
	private Parameters _pocReports = null;
	private int _requestCount = 0;
	private int _replyCount = 0;
	
	/** last known error count; used to decide if errors changed since last reply received */
	private int _lastErrorCount = -1;

	/** last known warning count; used to decide if warnings changed since last reply received */
	private int _lastWarningCount = -1;

	/** last known log entry count; used to decide if log changed since last reply received */
	private int _lastLogCount = -1;

	/** last known event count; used to decide if events increased since last reply received */
	private int _lastEventCount = -1;

	/**
	 * While true, changeColorIfAcked leaves the background alone, so an error, event or warning
	 * colour stays until the button is clicked.
	 */
	private boolean _ackRequired = false;
	
	private JDialog _stationInfoDialog = null;
	
	
	/**
	 * Creates a new status button.  If the host specification is a POC station (e.g., 'POC_0100111'),
	 * then the IP address is looked up in the provided Parameters on each request.
	 */
	public MonitorWidget(String stationId, Parameters pocReports, String hostSpecification, int port) throws IOException {
		super(stationId);

		_pocReports = pocReports;
		_stationId = stationId;
		_hostSpecification = hostSpecification;
		_port = port;

		// 4095 marks a slot never written; getHistorySnapshot stops at the first one. 4094 is
		// written when no valid reply is available.
		for (int i = 0; i < _pingHistory.length; i++) {
			_pingHistory[i] = 4095;
		}
		
		setToolTipText(hostSpecification);
		
		setBackground(_startupColor);
		setContentAreaFilled(false);
		setBorder(BorderFactory.createRaisedBevelBorder());
		setOpaque(true);
		addActionListener(new ButtonClickListener());
	}
	
	
	/**
	 * Returns the host specification, which may be a string like 'POC_123456789ABCDEF' (if POC)
	 * or it may be some IP address (such as 203.0.113.4) or a hostname (such as unit5.example).
	 */
	public String getHostSpecification() {
		return _hostSpecification;
	}
	
	
	/**
	 * Returns the IP address for this monitor widget.  If the host specification was a POC name,
	 * then this will be the IP address that name resolved to.  Else, it will be the same as
	 * host specification.
	 */
	public String getIPAddr() {
		return _ipAddr;
	}
	
	
	/**
	 * Returns the port for this monitor widget.
	 */
	public int getPort() {
		return _port;
	}
	

	/**
	 * Returns true if this monitor is associated with a POC since, if it is, the IP address has to
	 * be looked up in the POC reports.
	 */
	public boolean isPOC() {
		if (_hostSpecification.toUpperCase().startsWith("POC_")) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Registers the given StatusPkt_0 as the "latest statuspkt" received by this widget.
	 */
	public synchronized void registerReply(StatusPkt_0 pkt) {
		_replyCount++;
		_replyTime = System.currentTimeMillis();
		_statusPkt = pkt;
	}
	
	
	/**
	 * This method should be called periodically.  Its function is to update the colors on the
	 * status indicator (the colors reflect the latest registered status).
	 * The method returns 1 if status is currently 'not okay' and 0 if it is currently 'okay'
	 * (errors, warnings, storage low, and comm failure all result in 1 being returned).
	 */
	public synchronized int updateDisplay() {
		if (_statusPkt == null) {
			updatePingHistory((short) 4094);
			changeColorIfAcked(_commColor);
			return 1;
		}

		// The label uses the station id reported by the unit, not the configured one.
		_stationId = _statusPkt.getStationId();
		
		long pingTime = _replyTime-_requestTime;
		// The echo must equal the time of the latest request, so a reply left over from an earlier
		// request is treated as no reply. Capping at 4000 ms keeps the ping within the low 12 bits
		// (0xFFF = 4095).
		if (pingTime < 0 || pingTime > 4000 || _statusPkt.getEcho() != _requestTime) {
			// if we don't have a valid ping time, or if echo bytes are incorrect, then respond as though
			// we didn't receive a reply
			updatePingHistory((short) 4094);
			changeColorIfAcked(_commColor);
			setText(_stationId + "  " + "-");
			return 1;
		} else {
			// Here pingTime is 0..4000, so the mask does not change it.
			setText(_stationId + "  " + getPingTimeStr(0xFFF & pingTime));

			boolean errorsChanged = false;
			boolean warningsChanged = isStorageLow();
			boolean eventsChanged = false;

			// The counters start at -1, so the first reply never counts as a change. An error
			// count that returns to zero is not flagged.
			if (_lastErrorCount >= 0 && _statusPkt.getErrorCount() > 0 &&
					_statusPkt.getErrorCount() != _lastErrorCount) {
				pingTime |= 0x8000;
				errorsChanged = true;
			}
			if (_lastWarningCount >= 0 && _statusPkt.getWarningCount() > 0 &&
					_statusPkt.getWarningCount() != _lastWarningCount) {
				pingTime |= 0x4000;
				warningsChanged = true;
			}
			if (_lastLogCount >= 0 && _statusPkt.getLogCount() != _lastLogCount) {
				pingTime |= 0x2000;
			}
			// Events are flagged only when the count rises; a drop, such as after a unit restart,
			// is ignored.
			if (_lastEventCount >= 0 && _statusPkt.getEventCount() > _lastEventCount) {
				pingTime |= 0x1000;
				eventsChanged = true;
			}

			// Stored only after all the comparisons above, which need the previous reply's counts.
			_lastErrorCount = _statusPkt.getErrorCount();
			_lastWarningCount = _statusPkt.getWarningCount();
			_lastLogCount = _statusPkt.getLogCount();
			_lastEventCount = _statusPkt.getEventCount();
			
			// Low 12 bits hold the ping in ms; bits 0x8000/0x4000/0x2000/0x1000 flag changed
			// errors/warnings/logs/events. For example, 25 ms with errors changed gives 0x8019,
			// which is -32743 as a short.
			updatePingHistory((short) pingTime);

			// Got a status packet, so check out this station's status
			if (_statusPkt != null) {
				// station signalling error (status bit 2)
				if (errorsChanged || (_statusPkt.getStatusCode() & 2L) != 0) {
					changeColorIfAcked(_errColor);
					_ackRequired = true;
					return 1;
				} else if (eventsChanged) {
					changeColorIfAcked(_eventColor);
					_ackRequired = true;
					return 0;
				} else if (warningsChanged || ((_statusPkt.getStatusCode() & 1L) != 0)) {
					// station signalling warning (status bit 1)
					changeColorIfAcked(_warnColor);
					_ackRequired = true;
					return 1;
				} else if (_statusPkt.getStatusCode() == 0) {
					changeColorIfAcked(_okColor);
					return 0;
				} else {
					// Status code bits other than 1 and 2 show red, but no click is required.
					changeColorIfAcked(_errColor);
					return 1;
				}
			} else {
				// can this really happen?  where PingTime valid but no statuspkt?
				return 0;
			}
		}
	}
	
	
	private boolean isStorageLow() {
		if (_statusPkt != null) {
			// Below 15% free counts as a warning. 0xFF means "not available" and is never low.
			return (_statusPkt.getStoragePercentFree() < 15);
		} else {
			return false;
		}
	}
	
	
	private boolean isPowerLow() {
		if (_statusPkt != null) {
			// Below 40% is only marked in the info dialog; it does not affect the button colour.
			return (_statusPkt.getPowerPercentAvail() < 40);
		} else {
			return false;
		}
	}
	
	
	private void changeColorIfAcked(Color color) {
		if (!_ackRequired) {
			setBackground(color);
		}
	}

	
	private String getPingTimeStr(long ping) {
		// The 4094 and 4095 markers, masked to 0xFFF, exceed 4000 and show as "-".
		if (ping < 0 || ping > 4000) {
			// either wrong echo bytes or no reply
			return "-";
		} else if (ping < 1) {
			return "<1ms";
		} else {
			return ("" + ping + "ms");
		}
	}
	
	
	private synchronized void updatePingHistory(short value) {
		_pingHistory[_pingHistoryIndex] = value;
		if (_pingHistoryIndex+1 >= _pingHistory.length) {
			_pingHistoryIndex = 0;
		} else {
			_pingHistoryIndex++;
		}
	}
	
	
	/**
	 * Index of the newest sample; when the write index is 0, it wraps to the last slot.
	 */
	private synchronized int getLatestPingHistoryIndex() {
		if (_pingHistoryIndex == 0) {
			return _pingHistory.length-1;
		} else {
			return _pingHistoryIndex-1;
		}
	}
	
	
	public void doRequest(StatusPkt pkt) throws IOException {
		Socket socket = null;
		OutputStream os = null;
		InputStream is = null;

		try {
			_requestCount++;
			// The same timestamp is echoed in the request, and updateDisplay checks it to match
			// the reply.
			_requestTime = System.currentTimeMillis();
			pkt.setEcho(_requestTime);

			if (isPOC()) {
				// if the POC report has no entry, skip this request without throwing
				_ipAddr = _pocReports.getValue(_hostSpecification);
			} else {
				_ipAddr = _hostSpecification;
			}
			// An unresolved POC name returns without connecting, but the request is still counted,
			// so it shows as loss.
			if (_ipAddr == null) {
				return;
			}
			
			InetSocketAddress sockaddr = new InetSocketAddress(_ipAddr, _port);
			socket = new Socket();
			// Connect timeout 4000 ms; each read then waits at most 2000 ms.
			socket.connect(sockaddr, 4000);  //4000=timeout
			socket.setSoTimeout(2000);
			os = socket.getOutputStream();
			is = socket.getInputStream();
			os.write(pkt.getBuf(), 0, pkt.getBuf().length);

			StatusPkt_0 replyPkt = new StatusPkt_0();
			int off = is.readNBytes(replyPkt.getBuf(), 0, replyPkt.getBuf().length);
			// A rejected reply leaves the previous _statusPkt in place. Its echo no longer matches
			// _requestTime, so updateDisplay shows the comm colour.
			if (off == replyPkt.getBuf().length && replyPkt.testMagic() && replyPkt.getType() == 0) {
				_replyTime = System.currentTimeMillis();
				_replyCount++;
				_statusPkt = replyPkt;
			}

		} finally {
			try {
				if (os != null) os.close();
			} catch (IOException ignorable) {}
			try {
				if (is != null) is.close();
			} catch (IOException ignorable) {}
			try {
				if (socket != null) socket.close();
			} catch (IOException ignorable) {}
		}
	}
	
	
	/**
	 * Copies the history newest first: back from the latest slot to 0, then from the end down to
	 * the write index. It stops after copying the first 4095 marker. Unfilled entries stay 0.
	 */
	private short[] getHistorySnapshot() {
		short[] result = new short[60*24*7];

		int resultIndex = 0;
		boolean foundTail = false;

		synchronized (this) {
			int latestIndex = _pingHistoryIndex;
			int sampleIndex = getLatestPingHistoryIndex();
			while (sampleIndex >= 0) {
				result[resultIndex++] = _pingHistory[sampleIndex];
				if (_pingHistory[sampleIndex] == 4095) {
					foundTail = true;
					break;
				}
				sampleIndex--;
			}
			
			if (!foundTail && latestIndex != 0) {
				sampleIndex = _pingHistory.length-1;
				while (sampleIndex >= latestIndex) {
					result[resultIndex++] = _pingHistory[sampleIndex];
					if (_pingHistory[sampleIndex] == 4095) {
						foundTail = true;
						break;
					}
					sampleIndex--;
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * A click clears the acknowledgement and shows the startup grey until the next updateDisplay
	 * sets the colour again.
	 */
	private class ButtonClickListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (_ackRequired) {
				_ackRequired = false;
				setBackground(_startupColor);
			}
			
			if (_statusPkt != null) {
				long elapsed = (System.currentTimeMillis()-_replyTime)/1000;
				String tmpStr;
				float packetLossFrac = 0.0f;
				
				if (_requestCount > 0) {
					// Loss is truncated to two decimals; for example, 97 replies to 100 requests
					// gives (int)(0.03*10000)/100 = 3.0.
					packetLossFrac = 1.0f-(float)_replyCount/(float)_requestCount;
					packetLossFrac = (int)(packetLossFrac*10000.0f)/100.0f;
				}
				
				if (isPOC()) {
					tmpStr = "Station: " + _stationId + " @ " + _hostSpecification + "(" + _ipAddr + ")";
				} else {
					tmpStr = "Station: " + _stationId + " @ " + _ipAddr;
				}

				StringBuffer buf = new StringBuffer();
				buf.append("<TABLE><TR><TD><P>");
				buf.append("<B>Status code:</B> "); buf.append(_statusPkt.getStatusCode());
				buf.append("<BR><B>Errors:</B> "); buf.append(_statusPkt.getErrorCount());
				buf.append("&nbsp;&nbsp;&nbsp;&nbsp;<B>Warnings:</B> "); buf.append(_statusPkt.getWarningCount());
				buf.append("&nbsp;&nbsp;&nbsp;&nbsp;<B>Logs:</B> "); buf.append(_statusPkt.getLogCount());
				buf.append("&nbsp;&nbsp;&nbsp;&nbsp;<B>Events:</B> "); buf.append(_statusPkt.getEventCount());
				// 0xFF means the unit reports no storage figure.
				if (_statusPkt.getStoragePercentFree() != 0xFF) {
					buf.append("<BR><B>Storage free:</B> "); buf.append(_statusPkt.getStoragePercentFree()); buf.append("%");
					if (isStorageLow()) {
						buf.append("<B><FONT color=\"#D00000\"> LOW</FONT></B>");
					}
				} else {
					buf.append("<BR><B>Storage free:</B> N/A");
				}
				buf.append("<BR><B>Power available:</B> "); buf.append(_statusPkt.getPowerPercentAvail()); buf.append("%");
				if (isPowerLow()) {
					buf.append("<B><FONT color=\"#D00000\"> LOW</FONT></B>");
				}
				buf.append("<BR><B>RTC:</B> "); buf.append(new Date(_statusPkt.getSMARTSRTC()).toString());
				buf.append("<BR><B>Start time:</B> "); buf.append(new Date(_statusPkt.getStartupRTC()).toString());
				buf.append("</P></TD>");

				buf.append("<TD>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
				
				buf.append("<TD><P>");
				buf.append("<B>Seconds since contact:</B> "); buf.append(elapsed);
				// The ping shown comes from the newest history sample with the flag bits masked
				// off.
				buf.append("<BR><B>Ping time:</B> "); buf.append(getPingTimeStr(0xFFF & _pingHistory[getLatestPingHistoryIndex()]));
				buf.append("<BR><B>Packets sent:</B> "); buf.append(_requestCount);
				buf.append("<BR><B>Packets received:</B> "); buf.append(_replyCount);
				buf.append("<BR><B>Loss:</B> "); buf.append(packetLossFrac); buf.append("%");
				buf.append("<BR><B>Startup count:</B> "); buf.append(_statusPkt.getNStartups());
				buf.append("</P></TD></TR></TABLE>");

				// Only one info dialog per widget; the previous one is closed before a new one
				// opens.
				if (_stationInfoDialog != null) {
					_stationInfoDialog.setVisible(false);
					_stationInfoDialog.dispose();
				}
				
				_stationInfoDialog = new StationInfoDialog(tmpStr,
						_statusPkt.getSMARTSRTC(),
						buf.toString(),
						"Run Log Tail:\n" + _statusPkt.getRunLogTail(),
						"Error Log Tail:\n" + _statusPkt.getErrorLogTail(),
						getHistorySnapshot());
					
				GUI.centerComponent(_stationInfoDialog, null);
				_stationInfoDialog.setVisible(true);
			} else {
				GUI.info(_hostSpecification + "\nNo contact - Status unknown.");
			}
		}
	}
}
