/*
 * Gives the absolute files directory of the stored Cocos2dxActivity, and throws
 * NullPointerException if none was created yet.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper
{
	public static String getCocos2dxWritablePath() {
		return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath();
	}
}
