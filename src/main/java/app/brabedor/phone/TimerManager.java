/*
 * Runs one-shot countdown timers keyed by id and driven by timer operation events. Operation 1
 * starts a timer, 2 cancels and forgets it, and 3 does the same and also calls
 * PhoneApplication.c98ef with the id. When a timer finishes, c98ef supplies an object for its id,
 * the timer leaves the list, and a non-null object is posted through app.postEvent.
 */
package app.brabedor.phone;

import android.os.CountDownTimer;

import java.util.ArrayList;

class TimerManager
{
	final class TimerCountdown extends CountDownTimer
	{
		long timerId;

		TimerCountdown(long timerId, int timeout)
		{
			// The tick interval equals the timeout, so onFinish is the only callback that does any
			// work.
			super(timeout, timeout);
			this.timerId = timerId;
		}

		@Override
		public void onFinish()
		{
			Object message = PhoneApplication.c98ef(timerId);
			removeTimer(timerId);

			if (message != null)
				app.postEvent(message);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
		}
	}

	private	final PhoneApplication app;
	private final ArrayList timers = new ArrayList();

	TimerManager(PhoneApplication app)
	{
		this.app = app;
	}

	private void removeTimer(long timerId)
	{
		for(int i = 0; i < timers.size(); i++)
		{
			TimerCountdown timer = (TimerCountdown) timers.get(i);

			if (timer.timerId == timerId)
			{
				timer.cancel();
				timers.remove(i);
				break;
			}
		}
	}

	private void startTimer(long timerId, int timeout)
	{
		TimerCountdown timer = new TimerCountdown(timerId, timeout);
		timers.add(timer);
		timer.start();
	}

	void onTimerOperation(GUIEvents$TimerOperationEvent timerOperationEvent)
	{
		switch(timerOperationEvent.operation)
		{
			case 1:
				startTimer(timerOperationEvent.timerId, timerOperationEvent.timeout);
				break;

			case 2:
				removeTimer(timerOperationEvent.timerId);
				break;

			case 3:
				removeTimer(timerOperationEvent.timerId);
				PhoneApplication.c98ef(timerOperationEvent.timerId);
				break;
		}
	}
}
