package abbi.io.abbisdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/** Power mode, Simulate: when the goals can't be loaded, Simulate doesn't start and says so. */
@RunWith(RobolectricTestRunner.class)
public class SimulateStartTest {
  @Test
  public void simulateStopsWithAMessageWhenTheGoalsCannotBeLoaded() throws Exception {
    SdkServer server = new SdkServer();
    server.route("GET", "/api/protected/promotions", req -> SdkServer.Reply.json(new JSONObject("{\"data\":[{\"promotions\":[]}]}")));
    SdkHarness sdk = PowerModeSteps.startInPowerMode(server, "");

    PowerModeSteps.menu(sdk, "SIMULATE");
    PowerModeSteps.dialogTitled("Failed to start Simulate");
  }
}
