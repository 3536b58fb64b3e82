/*
 * Runs a 15-second countdown while loading an interstitial ad, and credits EvaluationCounter once
 * the wait or the ad is over. onCreate builds the ad and its listener, then clicks OK itself 100
 * ms later, which starts the timer and the ad load together. If the ad loads first, onAdLoaded
 * cancels the timer and shows it. If the timer ends first, onFinish credits the counter and
 * closes. The shared finished flag stops a late load from showing an ad once the screen is
 * leaving.
 */
package dorsalia.kim.rotationcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Interstitial ad screen with a 15-second countdown. The timer ending, the second OK path and the
 * listener's onAdClosed() each add to EvaluationCounter before closing; Cancel only closes.
 */
public class LoadFullAdActivity extends Activity implements View.OnClickListener {

	private CountDownTimer						countDownTimer;
	TextView									messageView;
	private InterstitialAd						interstitialAd;
	private Button								okButton;
	/**
	 * finished is set once the screen is leaving, so the listener's onAdLoaded() stops acting on a
	 * late callback.
	 */
	boolean		adShown	= false, finished = false;

	private void startLoading(long totalTime) {
		prepareTimer(totalTime);
		countDownTimer.start();
	}

	
	
	/**
	 * Any earlier timer is cancelled and dropped so only one countdown runs. The new timer ticks
	 * every 50 ms so the shown seconds change promptly.
	 */
	private void prepareTimer(long time) {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		countDownTimer = new CountDownTimer(time, 50) {

			public void onFinish() {
				finished	= true;
				AppUtils.logDebug("jdoe","here2");
				// The credit is capped at 3 and by the room left below 14. With a count of 12,
				// min(2,3) gives 2; with a count of 5, min(9,3) gives 3.
				int	allowCount	= Math.min(14 - EvaluationCounter.getCount(),3);
				EvaluationCounter.addCount(allowCount);
				AppUtils.showToast(LoadFullAdActivity.this, getString(R.string.notice_evalution8, allowCount),1);
				LoadFullAdActivity.this.finish();
			}

			public void onTick(long millisUntilFinished) {
				// Integer division plus one rounds the time left up. 14,950 ms shows 15 and 20 ms
				// shows 1, so the text never reads 0 while ticking.
				String	str	= getString(R.string.loading_full_ad, (millisUntilFinished / 1000) + 1);
				messageView.setText(str);
			}
		};
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOk:
			if (adShown == false) {
				startLoading(15 * 1000);
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitialAd.loadAd(adRequest);
				// Disabling OK stops a second press from restarting the timer and sending another
				// load request.
				okButton.setEnabled(false);
			} else {
				int	allowCount	= Math.min(14 - EvaluationCounter.getCount(),3);
				EvaluationCounter.addCount(allowCount);
				AppUtils.showToast(LoadFullAdActivity.this, getString(R.string.notice_evalution8, allowCount),1);
				AppUtils.logDebug("jdoe","here3");
				finish();
			}
			break;
		case R.id.btnCancel:
			finished	= true;
			AppUtils.logDebug("jdoe","here4");
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_blank);
		messageView = (TextView) findViewById(R.id.message);

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.full_ad_unit_id));

		interstitialAd.setAdListener(new AdListener() {
			public void onAdLoaded() {
				super.onAdLoaded();
				if(!finished) {
					// Cancelling the timer here means onFinish does not run. The credit then comes
					// from onAdClosed when the user dismisses the ad.
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
					interstitialAd.show();
				}
			}

			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				AppUtils.logDebug("jdoe","here1");
				int	allowCount	= Math.min(14 - EvaluationCounter.getCount(),3);
				EvaluationCounter.addCount(allowCount);
				AppUtils.showToast(LoadFullAdActivity.this, getString(R.string.notice_evalution8, allowCount),1);
				LoadFullAdActivity.this.finish();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}
		});

		okButton = (Button) findViewById(R.id.btnOk);
		okButton.setOnClickListener(this);
		// Start loading the ad shortly after the screen opens
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
				okButton.performClick();
				}
				catch(Exception e) {e.printStackTrace();}
			}
		},100);
		findViewById(R.id.btnCancel).setOnClickListener(this);

		messageView.setText("");
		// Together with onKeyDown swallowing Back, a touch outside cannot close the screen.
		setFinishOnTouchOutside(false);
	}
	
	@Override
	protected void onDestroy() {
		// This marks the screen as gone, so an ad that finishes loading afterwards is not shown.
		finished	= true;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		RotationControlApp.setCurrentActivity(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
}
