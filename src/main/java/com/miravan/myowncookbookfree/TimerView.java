/*
 * Shows a countdown egg timer in a dialog and plays a bundled alarm sound on request. setAlarm
 * records the start time on the elapsed-realtime clock in static fields and schedules
 * MainActivity's pending alarm intent through AlarmManager. A java.util.Timer started in
 * onCreateView ticks once a second on a background thread, works out the time left from those
 * statics, and posts the text and needle update to the UI thread. The alarm state and the inflated
 * view are static, so they outlast one dialog instance and are shared with any other. A caller
 * passes a request through setTimerSecs before the view is created.
 */
package com.miravan.myowncookbookfree;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class TimerView extends DialogFragment
{
	public static final String ALARM_INTENT = "com.miravan.myowncookbookfree.alarm";
	private static final String TAG = "MOCTimerView";

	/**
	 * Set in onCreateView and cleared by Done; each UI helper finds its widgets through it, and
	 * viewVisible reports whether it is set.
	 */
	static View sView = null;
	/**
	 * Start of the running countdown on SystemClock.elapsedRealtime(), or 0 when none runs;
	 * isAlarmSet tests only this field.
	 */
	static long sAlarmStartTime = 0;
	static int sAlarmSecs = 0;
	/**
	 * Request handled once in onCreateView: a value above 0 starts a countdown of that many
	 * seconds, and -1 plays the alarm.
	 */
	int mSecondsSet;
	Bitmap mNeedle = null;
	Timer mTimer;

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

	class MyTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Ticks do nothing while no countdown runs or no view is shown.
			if (isAlarmSet() && sView != null)
			{
				long now = SystemClock.elapsedRealtime();
				long millisLeft;
				int secsLeft;

				// Once the end is reached the tick returns at once, so the last time shown stays
				// on screen.
				if (now >= (sAlarmStartTime + (sAlarmSecs * 1000)))
					return;
				millisLeft = (sAlarmStartTime + (sAlarmSecs * 1000)) - now;

				// Example: 125400 ms left gives 125 s; under a second left gives 0, so nothing is
				// posted.
				secsLeft = ((int) (millisLeft / 1000));
				if (secsLeft > 0)
				{
					MainActivity.sMainActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Done may have cleared sView after this update was posted.
							TextView tv = (sView != null ? (TextView) sView.findViewById(R.id.textViewTimeConsumed) : null);
                            if (tv != null)
                            {
                                // The remainder is formatted as a UTC date so the epoch offset is
                                // zero and HH:mm:ss reads as a duration: 125400 ms shows 00:02:05.
                                TimeZone tz = TimeZone.getTimeZone("UTC");
                                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                                df.setTimeZone(tz);
                                String s = df.format(new Date(millisLeft));
                                tv.setText(s);
                                setNeedle(secsLeft);
                            }
						}
					});
				}
			}
		}
	}

	void dismissVkb()
	{
		if (sView != null)
		{
			EditText et = ((EditText) sView.findViewById(R.id.textViewTime));
			InputMethodManager imm = (InputMethodManager) MainActivity.sContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}

	}

	View.OnClickListener onDone = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The keyboard is hidden before sView is cleared, because dismissVkb finds the field
			// through sView; the countdown and scheduled alarm keep running after the dialog
			// closes.
			dismissVkb();
			sView = null;
			dismiss();
		}
	};

	Boolean isAlarmSet()
	{
		return sAlarmStartTime != 0;
	}

	void setNeedle(int secs)
	{
		if (mNeedle != null && sView != null)
		{
			ImageView iv = ((ImageView) sView.findViewById(R.id.imageViewCenter));
			if (iv != null)
			{
				Matrix matrix = new Matrix();
				Bitmap bm;

				// Times of an hour or more pin the needle at 3540 s, and each 10 s is one degree:
				// 900 s (15 minutes) turns it 90 degrees, and 3540 s turns it 354.
				secs = secs < 3600 ? secs : (3600 - 60);
				secs /= 10;
				matrix.postRotate(secs);
				bm = Bitmap.createBitmap(mNeedle, 0, 0, mNeedle.getWidth(), mNeedle.getHeight(), matrix, true);
				if (bm != null)
				{
					iv.setImageBitmap(bm);
				}
			}
		}
	}

	void resetAlarm(Boolean setUIStuff)
	{
		// Cancels the scheduled intent and clears the countdown; with setUIStuff the needle
		// returns to 0 and the buttons show the idle state, otherwise no view is touched and the
		// request in mSecondsSet is dropped.
		MainActivity.sAlarmManager.cancel(MainActivity.sPendingAlarmIntent);
		sAlarmStartTime = 0;
		sAlarmSecs = 0;
		if (setUIStuff)
		{
			setNeedle(0);
			setButtonsAndViews();
		}
		else
			mSecondsSet = 0;
	}

	private void ring()
	{
		AssetFileDescriptor afd = null;

		// A missing or unreadable asset leaves the alarm silent.
		try {afd = MainActivity.sMainActivity.getAssets().openFd("alarm.mp3");} catch (IOException e) {}
		
		if (afd != null)
		{
			MediaPlayer player;
			Boolean success = true;
			
			player = new MediaPlayer();
			try {player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());} catch (Exception e) {success = false;}
			// The descriptor is closed once the player has been handed its data source.
			try {afd.close();} catch (IOException e) {}
			if (success)
			{
				try {player.prepare();} catch (Exception e) {success = false;}
			}
			if (success)
			{
				// Released once the alarm has played.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp) {mp.release();}
				});
				player.start();
			}
			else
				player.release();
		}
	}
	
	public void playOnlyAlarm()
	{
		// Clears the countdown and any pending request without touching a view, then rings.
		resetAlarm(false);
		ring();
	}
	
	public void playAlarm()
	{
		// Unlike playOnlyAlarm, this resets the needle and buttons, so sView must be set.
		resetAlarm(true);
		Popups.showToastLong(MainActivity.sContext, "Time is up!");
		ring();
	}
	
	
	void setButtonsAndViews()
	{
		// The set button switches between stop and set, and only one of the countdown text and the
		// minutes field is shown.
		Button b = (Button) sView.findViewById(R.id.buttonSet);
		EditText et = ((EditText) sView.findViewById(R.id.textViewTime));
		TextView tv = ((TextView) sView.findViewById(R.id.textViewTimeConsumed));

		if (isAlarmSet())
		{
			b.setText(" Stop timer ");
			et.setVisibility(View.GONE);
			et.setEnabled(false);
			tv.setVisibility(View.VISIBLE);
			tv.setEnabled(true);
		}
		else
		{
			b.setText(" Set timer ");
			tv.setVisibility(View.GONE);
			tv.setEnabled(false);
			et.setVisibility(View.VISIBLE);
			et.setEnabled(true);
		}
	}

	View.OnClickListener onSetPressed = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// One button stops a running countdown or starts one from the minutes field; empty,
			// non-numeric, zero or negative input is ignored.
			if (isAlarmSet())
				resetAlarm(true);
			else
			{
				EditText et = ((EditText) sView.findViewById(R.id.textViewTime));
				
				int mins = getIntValue(et);
				if (mins > 0)
				{
					setAlarm(mins * 60);					
				}
			}
		}
	};

	void setAlarm(int secs)
	{
		// Any earlier alarm is cleared first, so one intent is scheduled. Example: 10 minutes
		// gives secs 600 and an alarm 600000 ms after the start.
		resetAlarm(true);
		sAlarmStartTime = SystemClock.elapsedRealtime();
		sAlarmSecs = secs;
		MainActivity.sAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, sAlarmStartTime + secs * 1000, MainActivity.sPendingAlarmIntent);
		Popups.showToastLong(MainActivity.sContext, "Timer set for " + (secs / 60) + " minutes");
		setNeedle(secs);
		setButtonsAndViews();
	}

	static int getIntValue(EditText et)
	{
		int val = 0;
		// Anything Integer.parseInt rejects, including an empty field, yields 0.
		String s = et.getText().toString();
		
		try
		{
			val = Integer.parseInt(s);
		}
		catch (NumberFormatException e) {}
		return val;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v;
		
		// Back presses and outside touches don't close the dialog; only Done dismisses it.
		setCancelable(false);

		v = inflater.inflate(R.layout.dialog_timer_view, container, false);
		sView = v;
		
		ImageButton ib = (ImageButton) v.findViewById(R.id.buttonDone);
		ib.setOnClickListener(onDone);

		Button b = (Button) sView.findViewById(R.id.buttonSet);
		b.setOnClickListener(onSetPressed);

		// A request that arrives while another countdown runs is refused with a toast.
		if (mSecondsSet > 0)
		{
			if (isAlarmSet())
				Popups.showToast(MainActivity.sContext, "Alarm not set, another is still active");
			else
				setAlarm(mSecondsSet);
		}
		else if (mSecondsSet == -1)
		{
			playAlarm();
		}
		setButtonsAndViews();

		// Ticks every 1000 ms, starting at once, until the view is destroyed.
		mTimer = new Timer("Timer");
		MyTimerTask t = new MyTimerTask();
		
        mTimer.schedule(t, 0, 1000);
        
        // The needle is loaded after the timer starts, so earlier setNeedle calls, including the
        // one from setAlarm above, draw nothing.
        InputStream is = MainActivity.sContext.getResources().openRawResource(R.drawable.eggtimer_center);
        
		if (is != null)
		{
			mNeedle = BitmapFactory.decodeStream(is);
			try {is.close();} catch (IOException e) {}
		}
		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Stops only this instance's ticks; the static countdown and the scheduled alarm stay.
		mTimer.cancel();
	}

	public void setTimerSecs(int secs)
	{
		mSecondsSet = secs;
	}

	public Boolean viewVisible()
	{
		if (sView != null)
			return true;
		return false;
	}
}
