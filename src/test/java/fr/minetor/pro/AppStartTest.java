/*
 * Starts the main activity under Robolectric and checks that the app boots through its React
 * Native application. The activity must reach RESUMED with a React root view as the first child of
 * its content. The host's package list must also yield a module named BilleoEngine.
 */
package fr.minetor.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import com.facebook.react.ReactRootView;

import fr.minetor.pro.billeo.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.JsHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void mainActivityStartsThroughMainApplicationWithTheBilleoEngineModule() {
    // setup() takes the activity through create, start and resume, so the lifecycle check below
    // expects RESUMED.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertTrue(activity.getApplication() instanceof MainApplication);
    assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
    ViewGroup content = activity.findViewById(android.R.id.content);
    assertTrue(content.getChildAt(0) instanceof ReactRootView);
    assertEquals("MinetorDoctor", activity.getMainComponentName());
    assertEquals("BilleoEngine", Engine.module(new JsHost(RuntimeEnvironment.getApplication())).getName());
  }
}
