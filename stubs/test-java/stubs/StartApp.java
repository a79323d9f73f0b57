// Starts the app under Robolectric as a device would (HostApplication, then MainActivity) and prints
// what the screen holds. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import fr.minetor.pro.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    Activity activity = controller.get();
    System.out.println("Application: " + activity.getApplication().getClass().getName());
    System.out.println("Activity: " + activity.getClass().getName() + ", state "
        + controller.get().getLifecycle().getCurrentState());
    print(activity.getWindow().getDecorView(), "");
  }

  private static void print(View view, String indent) {
    System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
        + (view.isShown() ? "" : " (hidden)"));
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        print(group.getChildAt(i), indent + "  ");
      }
    }
  }
}
