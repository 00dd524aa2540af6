package kmi.smarts.module;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SnmpParams;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * Notifier module that takes no input. Its worker thread refreshes every key in _parameterWriter
 * about once a minute and rewrites the values file.
 */
public class SnmpHandler extends SMARTSModule
{
	private Worker		_worker = null;
	private String		_incoming = null;
	private String		_outgoing = null;
	private String[]	_fileExtensions = null;
	private int			_frequency = 30;
	private int			_stability = 300;
	private int			_stabilizeCount = 1;
		
	private SnmpParams  _parameterWriter =  new SnmpParams();

	// Stubs for unneeded SMARTSModule abstract methods:
	protected void onCreate() throws SMARTSException { ; }
	protected void onInit()
	{
		// nominal filename, path really oughta be a parameter:
		_parameterWriter.setup("/tmp/KmiMibValues.txt");
		
		// The guard keeps a repeated onInit from starting a second worker thread on the same
		// parameter writer.
		if (_worker == null)
		{
			_worker = new Worker(this);
			_worker.setName(getName());
			_worker.start();
		}
	}

	// We don't accept any arrivals, log an error if anyone tries to send us data:
	protected final void onArrival(String source, SMARTSData sd)
	{
		UserMsg.error(getName() + ": Unexpected call to onArrival()");
	}

	public String getCategory() { return "Notifier"; }

	private static class Worker extends Thread
	{
		private final SnmpHandler handler;

		private Worker(SnmpHandler h)
		{
			this.handler = h;
		}

		public void run()
		{
			RuntimeParams.getParams();

			while (!handler.isQuit() && !isShutdownPending())
			{
				if (handler.isEnabled())
				{
					// Wait a minute between updates
					Misc.sleep(60000);

					// Walk through our list of parameters:
					String nextKey, nextValue;
					for (int i = 0; i < handler._parameterWriter.snmparray.length; i++)
					{
						// save wear and tear:
						nextKey = handler._parameterWriter.snmparray[i].key;
						nextValue = "";

						// Special case, get this value from the module
						// configuration:
						if (nextKey.equals("restarts"))
						{
							// "restarts" comes from the persistent NStartups count, default 1, and
							// is turned into a string so it can be stored like every other value.
							nextValue = "" + getPersistentConfig().getInt("NStartups", 1);
						}
						else
						// normal processing, get the value from runtimes:
						{
							nextValue = RuntimeParams.getParams().getValue(nextKey);
						}

						// note, if we didn't get a value, the value simply
						// doesn't get updated, so it gets predictably stale,
						// as opposed to bouncing between e.g. null and zero
						if ( nextValue != null)
						{
							// Null results are skipped, so each key keeps its last written value.
							handler._parameterWriter.update(nextKey, nextValue);
						}
					}

					// done with update: write the file
					handler._parameterWriter.write();
				}
			}

			// Reached only after quit or a pending shutdown ends the loop.
			handler.setReadyForShutdown();
		}
	}
}
