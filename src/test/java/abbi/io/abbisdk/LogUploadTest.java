package abbi.io.abbisdk;

import static org.junit.Assert.assertTrue;

import fr.minetor.pro.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * The SDK's logging on (as power mode's App Info "Track Logs" turns it on) writes its log file;
 * "Send Logs" (the KEY_SEND_LOGS broadcast its button sends) uploads that file, multipart part
 * "userfile", to the server's logs route with the power-mode user's token. App Info's own screen
 * (WMPromotionsActivity) is not built here: AppCompat's SearchView in it does not inflate on this
 * host, so the test does what its two buttons do.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
  static String read(File file) {
    try {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "";
    }
  }

  @Test
  public void trackedLogsAreWrittenToTheFileAndSent() throws Exception {
    SdkServer server = new SdkServer();
    SdkHarness sdk = PowerModeSteps.startInPowerMode(server, "");
    File dir = sdk.activity.get().getFilesDir();

    SynoTorLog.enabled = true;
    Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
    String line = "onActivityDestroyed : " + MainActivity.class.getName();
    File file = new File(dir, FileLogger.logFileName);
    SdkHarness.await("line queued for the file", () -> Arrays.toString(SynoTorLog.logFiles.buffer).contains(line)
        || read(file).contains(line));
    EventBroadcaster.instance.broadcastEvent("synotor.sdk.KEY_SEND_LOGS", null);
    SdkHarness.await("logs received", () -> server.logs.containsKey("tok-1"));
    String log = server.logs.get("tok-1").get(0);
    assertTrue(log, log.contains(line));
    assertTrue(file.exists());
    SdkHarness.await("sent copy deleted", () -> !new File(dir, "copy_" + FileLogger.logFileName).exists());
  }
}
