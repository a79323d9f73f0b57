/*
 * Uncaught-exception handler: only while the inspector's crashReportingEnabled flag is set
 * (between session resume and pause) does it send a crash log. It then always passes the crash on
 * to the handler captured when AppInspector was built, or exits with status 1 if there was none.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

public class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  public final AppInspector app;

  public CrashHandler(AppInspector app)
  {
    this.app = app;
  }

  @Override
  public void uncaughtException(Thread t, Throwable e)
  {
    AppInspector app = this.app;
    if (SynoTorLog.enabled) {
      e.printStackTrace();
    }
    SynoTorLog.error("==ERR Failed to init handleUncaughtException " + e.getLocalizedMessage());
    try {
      if (app.crashReportingEnabled) {
        ApiManager.getInstance().sendCrashLog(t, e);
      }
      // The one-second pause runs whether or not a log was sent, before the crash is passed on.
      Thread.sleep(1000L);
    } catch (Exception ex) {
      // the crash is still passed on below
    } finally {
      if (app.defaultExceptionHandler != null) {
        app.defaultExceptionHandler.uncaughtException(t, e);
      } else {
        System.exit(1);
      }
    }
  }
}
