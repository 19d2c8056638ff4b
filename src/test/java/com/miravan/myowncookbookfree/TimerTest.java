/*
 * Tests the cooking timer dialog. Setting minutes schedules a wakeup alarm, and firing it shows a
 * toast, plays a sound and resets the button. Stopping clears the alarm and
 * TimerView.sAlarmStartTime. The second test presses Done while ticks are running and checks that
 * the dialog closes, that an update already posted to the main looper runs without bringing it
 * back, and that the background timer thread ends.
 */
package com.miravan.myowncookbookfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The cooking timer. */
public class TimerTest extends AppTestBase {

	@Test
	public void timerCountsDownAndTheAlarmBroadcastRingsThenStopCancels() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Each media source reports a 1500 ms length and no preparing delay, and every created
		// player is collected so the last one's state can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

		menu(R.id.action_timer);
		View timer = dialog("timerView");
		((EditText) timer.findViewById(R.id.textViewTime)).setText("1");
		click(timer, R.id.buttonSet);
		assertEquals("Timer set for 1 minutes", ShadowToast.getTextOfLatestToast());
		assertEquals(" Stop timer ", ((Button) timer.findViewById(R.id.buttonSet)).getText().toString());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// One minute is 60 × 1000 ms after the recorded start time.
		assertEquals(TimerView.sAlarmStartTime + 60 * 1000, alarm.getTriggerAtMs());

		alarms.fireAlarm(alarm);
		idle();
		assertEquals("Time is up!", ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		assertEquals(" Set timer ", ((Button) timer.findViewById(R.id.buttonSet)).getText().toString());

		((EditText) timer.findViewById(R.id.textViewTime)).setText("");
		click(timer, R.id.buttonSet); // no minutes typed: nothing starts
		assertNull(alarms.peekNextScheduledAlarm());
		((EditText) timer.findViewById(R.id.textViewTime)).setText("5");
		click(timer, R.id.buttonSet);
		click(timer, R.id.buttonSet); // Stop
		assertNull(alarms.peekNextScheduledAlarm());
		// Stopping also resets the recorded start time to 0.
		assertEquals(0, TimerView.sAlarmStartTime);
	}

	@Test
	public void doneWhileCountingStopsTheTicksAndAnUpdateAlreadyPosted() throws Exception {
		start();
		// These are the threads present before the timer starts, so only threads the timer creates
		// are checked below.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		menu(R.id.action_timer);
		View timer = dialog("timerView");
		((EditText) timer.findViewById(R.id.textViewTime)).setText("5");
		click(timer, R.id.buttonSet);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Waits at most 300 × 10 ms, that is 3 s, while the main looper has nothing queued.
		for (int i = 0; i < 300 && main.isIdle(); i++)
			Thread.sleep(10); // until the next tick has posted its update
		timer.findViewById(R.id.buttonDone).performClick();
		idle(); // the update runs after Done
		assertNull(dialog("timerView"));
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Each new thread named Timer must finish within 2 s after Done.
			if (t.getName().equals("Timer") && !before.contains(t)) {
				t.join(2000);
				assertFalse(t.isAlive());
			}
		}
	}
}
