/*
 * Runs a timed bench noise test by sending broadcast commands. A worker thread, started once in
 * onInit, steps a state machine one pass per Misc.sleep(1000) and sends stacking-group,
 * port-expander and user-stat broadcasts. The worker stays idle until a PreEvent/Published
 * broadcast arrives, and it also idles while the module is disabled. The test shorts the inputs
 * and records in up to three phases: stacked group 1, then groups 2 and 3. Each phase is framed by
 * user stat 100, 200 or 300 and then 0, and at the end stacking group 1 and normal inputs are
 * restored. The timers read in onCreate set how many passes each wait lasts.
 */
package kmi.smarts.module;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class BenchNoise extends SMARTSModule
{
  // Test states
  private static final int TEST_STARTUP = 0;
  /**
   * Shared waiting state. It counts _timer down and then jumps to _nextState, so every timed step
   * sets both before entering it.
   */
  private static final int TEST_WAIT_TIMER = 1;
  private static final int TEST_SELECT_STACKED_SHORTED = 2;
  private static final int TEST_COLLECT_STACKED_SETUP = 3;
  private static final int TEST_COLLECT_STACKED_DATA = 4;
  private static final int TEST_FINISH_STACKED = 5;
  private static final int TEST_SELECT_UNSTACKED_ODD = 6;
  private static final int TEST_COLLECT_UNSTACKED1_SETUP = 7;
  private static final int TEST_COLLECT_UNSTACKED1_DATA = 8;
  private static final int TEST_FINISH_UNSTACKED1 = 9;
  private static final int TEST_SELECT_UNSTACKED_EVEN = 10;
  private static final int TEST_COLLECT_UNSTACKED2_SETUP = 11;
  private static final int TEST_COLLECT_UNSTACKED2_DATA = 12;
  private static final int TEST_FINISH_UNSTACKED2 = 13;
  /**
   * Terminal state. The loop keeps sleeping here until quit or shutdown.
   */
  private static final int TEST_COMPLETE = 99;

  /**
   * Argv1 values for Etna2SensorCtl. Going by the messages logged around each send, S shorts the
   * inputs and N reconnects them.
   */
  private final String PEX_NORMAL_INPUTS = "N";
  private final String PEX_SHORTED_INPUTS = "S";

  private Worker _worker = null;
  /**
   * Written on the broadcast thread and read by the worker, hence volatile. Nothing here clears
   * it, so once set the test proceeds.
   */
  private volatile boolean _published = false;
  /**
   * Remaining wait passes. Together with _nextState, it is used only by the worker thread.
   */
  private int _timer = 0;
  private int _nextState;
  private int _startupTimer;
  private int _settleTimer;
  private int _userStatTimer;
  private int _data1Timer;
  private int _data2Timer;
  private int _data3Timer;

  protected void onCreate() throws SMARTSException
  {
    // Each value counts worker passes. The default 600 gives 601 passes in TEST_WAIT_TIMER: 600
    // decrements, then one pass at zero to switch state.
    _startupTimer =  getConfig().getInt("Startup", 600); // Delay for the first settle
    _settleTimer =  getConfig().getInt("Settle", 60); // Delay for port expander settle
    _userStatTimer =  getConfig().getInt("UserStat", 15); // Delay for user stat settle
    // Collection lengths for the three phases. A value of zero or less skips that phase.
    _data1Timer =  getConfig().getInt("Data1", 14400);
    _data2Timer =  getConfig().getInt("Data2", 14400);
    _data3Timer =  getConfig().getInt("Data3", 14400);
  }

  protected void onInit()
  {
 // Keeps a repeated onInit from starting a second worker.
 if(_worker == null)
      {
      _worker = new Worker(this);
      _worker.setName(getName());
      _worker.start();
      }
   }
  protected final void onArrival(String publisherName, SMARTSData data)
    {
    UserMsg.error(getName() + ": Unexpected call to onArrival()");
    }

  public void onBroadcast(Parameters p)
  {
  // Only the PreEvent/Published pair, compared case-insensitively, releases the worker. Any other
  // broadcast is ignored.
  if( p.getValue("Argv0","").equalsIgnoreCase("PreEvent")
  && p.getValue("Argv1","").equalsIgnoreCase("Published"))
    _published = true;
  }

  void stackingGroups(int state)
  {
  // Sends the group number as text. The worker uses 1 for stacked and 2 or 3 for the unstacked
  // groups.
  Parameters p = new Parameters();
  p.setValue("Argc","2");
  p.setValue("Argv0","Etna2Stacking");
  p.setValue("Argv1",""+state);
  broadcast(p);
  }

  void portExpander(String state)
  {
  Parameters p = new Parameters();
  p.setValue("Argc","2");
  p.setValue("Argv0","Etna2SensorCtl");
  p.setValue("Argv1",state);
  broadcast(p);
  }

  public void message(String s)
  {
  UserMsg.log("BenchNoise: " + s);
  System.out.println("BenchNoise: " + s);
  }

  /**
   * The worker sends 100, 200 or 300 before each collection phase and 0 after it.
   */
  public void userStat(int state)
  {
  Parameters p = new Parameters();
  p.setValue("Argc","2");
  p.setValue("Argv0","Etna2UserStat");
  p.setValue("Argv1",""+state);
  broadcast(p);
  }

   public String getCategory()
  {
  return "Test";
  }

  private static class Worker extends Thread
    {
    private final BenchNoise noise;
    private Worker(BenchNoise noise)
      {
      this.noise = noise;
      }
    public void run()
      {
      // State is local and keeps its value across pauses, so a module that is disabled and later
      // enabled resumes at the same step with _timer unchanged.
      int state = TEST_STARTUP;

      while(!noise.isQuit() && !SMARTSModule.isShutdownPending())
        {
        // Skips the switch and the countdown entirely, so waits do not advance while paused or
        // unpublished.
        if(!noise._published || !noise.isEnabled())
          {
          Misc.sleep(1000);
          continue;
          }

        switch(state)
          {
          case TEST_STARTUP:
            noise.userStat(0);
            noise._timer = noise._startupTimer;
            noise._nextState = TEST_SELECT_STACKED_SHORTED;
            state = TEST_WAIT_TIMER;
            noise.message("Startup delay");
          break;

          case TEST_SELECT_STACKED_SHORTED:
            // When stacked collection is skipped, the inputs are still shorted here, because the
            // unstacked phases never short them themselves.
            if(noise._data1Timer > 0)
              {
              noise.message("Selecting stacked channels");
              noise.stackingGroups(1);
              Misc.sleep(1000);
              noise.message("Shorting inputs");
              noise.portExpander(noise.PEX_SHORTED_INPUTS);
              noise._timer = noise._settleTimer;
              noise._nextState = TEST_COLLECT_STACKED_SETUP;
              state = TEST_WAIT_TIMER;
              noise.message("Settling");
              }
            else
              {
              noise.message("Shorting inputs");
              noise.portExpander(noise.PEX_SHORTED_INPUTS);
              state = TEST_SELECT_UNSTACKED_ODD;
              }
            break;

          case TEST_COLLECT_STACKED_SETUP:
            noise.userStat(100);
            noise._timer = noise._userStatTimer;
            noise._nextState = TEST_COLLECT_STACKED_DATA;
            state = TEST_WAIT_TIMER;
            noise.message("Setting User State 100");
            break;

          case TEST_COLLECT_STACKED_DATA:
            noise.message("Collecting data");
            noise._timer = noise._data1Timer;
            noise._nextState = TEST_FINISH_STACKED;
            state = TEST_WAIT_TIMER;
            break;

          case TEST_FINISH_STACKED:
            noise.userStat(0);
            noise._timer = noise._userStatTimer;
            noise._nextState = TEST_SELECT_UNSTACKED_ODD;
            state = TEST_WAIT_TIMER;
            noise.message("Setting User State 0");
            break;

          // When the phase is skipped, this goes to the even-group check on the next pass, with no
          // settle wait.
          case TEST_SELECT_UNSTACKED_ODD:
            if(noise._data2Timer > 0)
              {
              noise.message("Selecting unstacked channels 1,2,3");
              noise.stackingGroups(2);
              noise._timer = noise._settleTimer;
              noise._nextState = TEST_COLLECT_UNSTACKED1_SETUP;
              state = TEST_WAIT_TIMER;
              noise.message("Settling");
              }
            else
              state = TEST_SELECT_UNSTACKED_EVEN;
            break;

          case TEST_COLLECT_UNSTACKED1_SETUP:
            noise.userStat(200);
            noise._timer = noise._userStatTimer;
            noise._nextState = TEST_COLLECT_UNSTACKED1_DATA;
            state = TEST_WAIT_TIMER;
            noise.message("Setting User State 200");
            break;

          case TEST_COLLECT_UNSTACKED1_DATA:
            noise.message("Collecting data");
            noise._timer = noise._data2Timer;
            noise._nextState = TEST_FINISH_UNSTACKED1;
            state = TEST_WAIT_TIMER;
            break;

          case TEST_FINISH_UNSTACKED1:
            noise.userStat(0);
            noise._timer = noise._userStatTimer;
            noise._nextState = TEST_SELECT_UNSTACKED_EVEN;
            state = TEST_WAIT_TIMER;
            noise.message("Setting User State 0");
            break;

          // When the phase is skipped, this goes straight to the finish state, which still
          // restores the stacking group and inputs.
          case TEST_SELECT_UNSTACKED_EVEN:
            if(noise._data3Timer > 0)
              {
              noise.message("Selecting unstacked channels 5,6,7");
              noise.stackingGroups(3);
              noise._timer = noise._settleTimer;
              noise._nextState = TEST_COLLECT_UNSTACKED2_SETUP;
              state = TEST_WAIT_TIMER;
              noise.message("Settling");
              }
            else
              state = TEST_FINISH_UNSTACKED2;
            break;

          case TEST_COLLECT_UNSTACKED2_SETUP:
            noise.userStat(300);
            noise._timer = noise._userStatTimer;
            noise._nextState = TEST_COLLECT_UNSTACKED2_DATA;
            state = TEST_WAIT_TIMER;
            noise.message("Setting User State 300");
            break;

          case TEST_COLLECT_UNSTACKED2_DATA:
            noise.message("Collecting data");
            noise._timer = noise._data3Timer;
            // Goes straight to the finish state, which sends user stat 0 itself rather than
            // waiting on the user-stat timer.
            noise._nextState = TEST_FINISH_UNSTACKED2;
            state = TEST_WAIT_TIMER;
            break;

          // Reached whether or not any phase ran. It runs once, because it then moves to
          // TEST_COMPLETE.
          case TEST_FINISH_UNSTACKED2:
            noise.message("Setting User State 0");
            noise.userStat(0);
            Misc.sleep(1000);
            noise.message("Selecting stacked channels");
            noise.stackingGroups(1);
            Misc.sleep(1000);
            noise.message("Reconnecting inputs");
            noise.portExpander(noise.PEX_NORMAL_INPUTS);
            state = TEST_COMPLETE;
            noise.message("Noise test complete");
            break;

          case TEST_COMPLETE:
            break;

          // Example: _timer set to 2 gives decrements to 1 and then 0, and on the third pass the
          // state switches. The chosen state acts on the fourth pass.
          case TEST_WAIT_TIMER:
            if(noise._timer <= 0) // Check to see if timer expired
              state = noise._nextState;
            else
              noise._timer--;
            break;
            }
          // Every loop, including waiting ones, spends this one pause, which is what all timer
          // counts measure.
          Misc.sleep(1000);
          }
        // Reached only after the loop ends through quit or a pending shutdown.
        noise.setReadyForShutdown();
        }
      }
    }
