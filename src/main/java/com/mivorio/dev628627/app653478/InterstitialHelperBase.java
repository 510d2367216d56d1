package com.mivorio.dev628627.app653478;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	
	/**
	 * Static, so every helper instance and the receiver share this audio state.
	 */
	static boolean playing;
	static AudioItem currentItem;
	static boolean awaitingItem;
	
    public static class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		if (intent != null) {
	            String action = intent.getAction();
	            if ("com.mivorio.dev628627.app653478.broadcast.STATE_CHANGED".equals(action)) {
	            	String stateName = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.STATE"); 
	            	// valueOf throws when STATE is missing or names no PlayerState constant.
	            	AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
	            	switch (state) {
	            	case Paused:
	            		// Only the first Paused broadcast after awaitingItem is set stores an
	            		// item; clearing the flag keeps later ones from overwriting it.
	            		if (awaitingItem) {
	            			// store the current item reported with the paused state
	            			currentItem = intent.getParcelableExtra("com.mivorio.dev628627.app653478.extra.CURRENT_ITEM");
	            			awaitingItem = false;
	            		}
	            		break;
	            	default:
	            		break;
	            	}
	            }
    		}
		}
    }
	
	private static AudioServiceReceiver audioReceiver;
	boolean enabled = true;

	static Context appContext;
	
	private Runnable pendingAction;

	static void registerAudioReceiver(Context context) {
		// At most one receiver is registered; repeat calls do nothing until
		// unregisterAudioReceiver clears the field.
		if (audioReceiver == null) {
	        final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app653478.broadcast.STATE_CHANGED");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        context.registerReceiver(audioReceiver, filter);
		}
	}
	
	static void unregisterAudioReceiver(Context context) {
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			audioReceiver = null;
		}		
	}
	
	private void runPendingAction() {
		// Cleared after running so one action runs at most once per show call.
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	protected abstract int getState();

	protected abstract boolean isStateReady(Activity activity);

	protected final void finishDismissing() {
		// run the pending action only if it waits for the dismissal
		if (getState() == InterstitialState.AFTER_DISMISSING) {
			runPendingAction();
		}
		// The interstitial is reset whether or not the action ran.
		AdHelper.resetInterstitial();
	}
	
	protected final void finishShowing() {
		// run the pending action only if it waits for showing to finish; one that waits for the
		// dismissal is run, and the interstitial reset, by finishDismissing
		if (getState() == InterstitialState.AFTER_SHOWING) {
			runPendingAction();
		}
		if (getState() != InterstitialState.AFTER_DISMISSING) {
			AdHelper.resetInterstitial();
		}
	}
	
	protected void onShown(Activity activity) {
		// optional override
	}
	
	/**
	 * @param activity The activity to show the interstitial in
	 * @param action The action to perform when ad is dismissed (regardless of success or failure)
	 * @return true if the interstitial could be shown
	 */
	public final boolean show(Activity activity, Runnable action) {
		// remember the action to run later
		this.pendingAction = action;
		
		// run the action before showing
		if (getState() == InterstitialState.BEFORE_SHOW) {
			// Any earlier pending action was replaced unrun; here this one runs and is cleared, so
			// the later branch cannot run it again.
			runPendingAction();
			AdHelper.resetInterstitial();
		}
		
		// check to see if we can show
		boolean canShow = canShow(activity);
		
		// When the ad cannot be shown the action still runs now, so the caller's continuation is
		// never lost.
		if (!canShow || getState() == InterstitialState.AFTER_SHOW) {
			// failed to show, or the action runs right after showing
			runPendingAction();
			AdHelper.resetInterstitial();
		}
		
		return canShow;
	}
	
	protected abstract boolean canShow(Activity activity);
	
	protected abstract boolean isLoaded();

}
