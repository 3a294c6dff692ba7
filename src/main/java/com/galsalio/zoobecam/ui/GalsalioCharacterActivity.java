/*
 * Character screen that starts the push manager after the base creation, passes each new intent to
 * it, and keeps its receivers registered only between resume and pause, each step gated on
 * isSafeToRun.
 */
package com.galsalio.zoobecam.ui;

import android.content.Intent;
import android.os.Bundle;

import com.galsalio.sdk.ui.carousel.CharacterActivity;
import com.galsalio.zoobecam.utils.PushwooshManager;

public class GalsalioCharacterActivity extends CharacterActivity {
	
	private PushwooshManager pushwoosh;
	
	@Override
	public void onSafeCreate(Bundle savedInstanceState) {
		super.onSafeCreate(savedInstanceState);
		
		pushwoosh = new PushwooshManager();
		pushwoosh.initPushManager(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if (isSafeToRun()) {
			// checkMessage clears event extras on the activity's current intent, so the new intent
			// must be set first; an empty intent then replaces it.
			setIntent(intent);
			pushwoosh.checkMessage(this, intent);
			setIntent(new Intent());		
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		
		if (isSafeToRun()) {
			pushwoosh.registerReceivers(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();		
		
		if (isSafeToRun()) {
			pushwoosh.unregisterReceivers();
		}
	}
}
