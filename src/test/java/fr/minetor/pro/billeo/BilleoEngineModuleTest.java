/*
 * Calls the engine module's callApi through Engine with a chosen list of supported ABIs and reads
 * which callback answered. With arm64-v8a listed, a request comes back echoed inside a Result.
 * Without it, the answer is an UnsupportedArch result, and a null request reaches the error
 * callback. The last test starts the engine first, so a reader state change shows up as a
 * READER_EVENT.
 */
package fr.minetor.pro.billeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.JsHost;

@RunWith(RobolectricTestRunner.class)
public class BilleoEngineModuleTest {
  @Test
  public void callApiAnswersThroughTheEngineOnArm64() throws Exception {
    BilleoEngineModule module = Engine.module(new JsHost(RuntimeEnvironment.getApplication()));

    // arm64-v8a is second in this list, yet the engine is expected to answer, so the whole list is
    // looked through, not only its first entry.
    assertEquals("ok: {\"type\": \"Result\", \"result\": {\"request\": \"{\\\"type\\\":\\\"ping\\\"}\"}}",
        Engine.callApi(module, "{\"type\":\"ping\"}", "x86_64", "arm64-v8a"));
  }

  @Test
  public void callApiAnswersUnsupportedArchWithoutArm64() throws Exception {
    BilleoEngineModule module = Engine.module(new JsHost(RuntimeEnvironment.getApplication()));

    String answer = Engine.callApi(module, "{\"type\":\"ping\"}", "armeabi-v7a", "x86_64");

    // Only the prefix and the result type are checked, so other fields of this answer may change
    // without failing the test.
    assertTrue(answer, answer.startsWith("ok: ") && answer.contains("\"UnsupportedArch\""));
  }

  @Test
  public void anExceptionReachesTheErrorCallback() throws Exception {
    BilleoEngineModule module = Engine.module(new JsHost(RuntimeEnvironment.getApplication()));

    assertEquals("error: no request", Engine.callApi(module, null, "arm64-v8a"));
  }

  @Test
  public void cardEventsReachJavaScriptAsReaderEvents() throws Exception {
    JsHost js = Engine.started();

    // SLEEPING is expected to come back as code 3, and only because Engine.started() already made
    // a first call on an arm64 ABI.
    BleInterface.updateReaderState("SLEEPING");

    assertEquals(Arrays.asList(3), Engine.readerEvents(js));
  }
}
