/*
 * Holds process-wide volatile state for the one current background job: its meeting id, kind,
 * start time and cancel flag. Workers call check to stop cooperatively, cancel also aborts speech
 * recognition and runs any registered AI cancel hook, and finish clears the state.
 */
package com.dalvavo.meet;

import android.os.SystemClock;

import java.io.IOException;

import org.json.JSONObject;

final class JobControl {
  static volatile String id = "", kind = "";
  static volatile boolean cancelled;
  static volatile long started;
  static volatile Runnable cancelAi;

  static void begin(String meetingId, String jobKind) {
    // Resets the cancel flag and the speech-recognition abort before the new job's fields are set.
    cancelled = false; id = meetingId; kind = jobKind; started = SystemClock.elapsedRealtime(); WhisperSpeech.resetAbort();
  }

  static void check() throws IOException {
    if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("사용자가 처리를 중단했습니다. 저장된 구간부터 다시 실행할 수 있습니다.");
  }

  static void cancel() {
    // Reads cancelAi once into a local, so a concurrent finish cannot null it between the check
    // and the call.
    cancelled = true; WhisperSpeech.requestAbort(); Runnable current = cancelAi; if (current != null) current.run();
  }

  static void finish() { cancelAi = null; id = ""; kind = ""; started = 0; }

  static JSONObject status() throws Exception {
    long seconds = started == 0 ? 0 : (SystemClock.elapsedRealtime() - started) / 1000;
    // cancelling is reported only while a job id is set, so a flag left over after finish does not
    // show as cancelling.
    return new JSONObject().put("id", id).put("kind", kind).put("cancelling", cancelled && !id.isEmpty()).put("seconds", seconds);
  }
}
