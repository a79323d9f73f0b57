/*
 * Detects a hold with a set number of fingers. A move event with exactly that pointer count
 * schedules a callback on the main thread after a delay. The callback is cancelled if the count
 * changes or the gesture ends. handleTouch must receive each touch event, and pressing stops the
 * callback from being scheduled twice.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

public class LongPressDetector {

	public Handler handler;
	public LongPressListener listener;
	public boolean pressing;
	/**
	 * Both limits are read once, when the object is built, from remote config. They fall back to
	 * 5000 ms and 5 pointers when the config is null.
	 */
	public final int delayMs = AppInspector.getInstance().remoteConfig != null ? AppInspector.getInstance().remoteConfig.powerModeIntervalMs : 5000;
	public final int pointerThreshold = AppInspector.getInstance().remoteConfig != null ? AppInspector.getInstance().remoteConfig.numOfTaps : 5;

	public interface LongPressListener {
		void onLongPress();
	}

	public LongPressDetector(LongPressListener listener) {
		this.listener = listener;
	}

	public void handleTouch(MotionEvent ev) {
		try {
			final int pointerCount = ev.getPointerCount();
			switch (ev.getAction()) {
				case MotionEvent.ACTION_UP:
					this.pressing = false;
					if (this.handler != null) {
						// Passing null removes every pending callback on this handler, so lifting
						// before delayMs has passed cancels the long press.
						this.handler.removeCallbacksAndMessages(null);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Example: with a threshold of 5, the first move event with five pointers
					// starts the timer. Later five-pointer moves do nothing because pressing is
					// already true.
					if (pointerCount == this.pointerThreshold && !this.pressing) {
						this.pressing = true;
						this.handler = new Handler(Looper.getMainLooper());
						this.handler.postDelayed(new Runnable() {

							public void run() {
								try {
									// Resetting before notifying lets the next five-pointer move
									// schedule a new callback.
									pressing = false;
									if (listener != null) {
										listener.onLongPress();
									}
								} catch (Exception e) {
									SynoTorLog.error(e.getMessage());
								}
							}
						}, this.delayMs);
					}
					// Any move with a different pointer count cancels a pending callback. For
					// example, going from five fingers to four before the delay ends fires
					// nothing.
					if (pointerCount != this.pointerThreshold && this.pressing) {
						this.pressing = false;
						if (this.handler != null) {
							this.handler.removeCallbacksAndMessages(null);
						}
						break;
					}
					break;
			}
		} catch (Exception e) {
			SynoTorLog.error("dispatchTouchEvent() exception at: %s", e.getMessage());
		}
	}

}
