/*
 * Activity that, once created, keeps itself in a static field so code holding no Context can reach
 * it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity
{
	/**
	 * Stays null until the first onCreate; each later onCreate replaces it, and nothing clears it.
	 */
	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}
}
