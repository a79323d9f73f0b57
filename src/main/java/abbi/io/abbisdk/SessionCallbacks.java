/*
 * Holds an AppInspector and a listener list as an SdkListener, with no methods of its own.
 */
package abbi.io.abbisdk;

import java.util.List;

public class SessionCallbacks
  implements SdkListener
{
  public final AppInspector app;
  public final List listeners;
  
  public SessionCallbacks(AppInspector app, List listeners)
  {
    this.app = app;
    this.listeners = listeners;
  }
}
