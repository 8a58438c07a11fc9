/*
 * Static helpers that answer device, network, app-version, storage and locale queries and open the
 * SMS and mail screens, each reaching Android services through the context from
 * Cocos2dxActivity.getContext(). No state is kept between calls, so every call queries the system
 * again. Several methods catch failures and return a fallback such as an exception message, an
 * empty string, false or 0 rather than throwing. The version-name lookup feeds
 * isExistNewAppVersion, which also fetches the app's store page over the network and so blocks its
 * caller.
 */
package org.cocos2dx.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Cocos2dxSystemUtil
{
	/**
	 * Builds a UUID from hash codes: the ANDROID_ID hash fills the high 64 bits, and the low 64
	 * bits combine the device id hash shifted up 32 bits with the SIM serial hash.
	 */
	public static String getDeviceID() {
		String result;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) Cocos2dxActivity.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			if( null == telephonyManager ){
                result = "TelephonyManager is Null";
            } else {
				final String tmDevice, tmSerial, androidId;
				
				// Prefixing with "" turns a null return into the text "null", so hashCode is never
				// called on null.
				tmDevice = "" + telephonyManager.getDeviceId();
				tmSerial = "" + telephonyManager.getSimSerialNumber();
				androidId = "" + Settings.Secure.getString(Cocos2dxActivity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	
				UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
	
 				result = deviceUuid.toString();
            }
		} catch ( Exception ex ) {
			// On any failure the caller gets the exception message, which may be null, instead of
			// a UUID string.
			result = ex.getMessage();
		}
		return result;
	}

	/**
	 * Returns true when any of mobile, Wi-Fi or WiMAX reports connected; a type with no
	 * NetworkInfo counts as disconnected, and both branches below reduce to that rule.
	 */
	public static boolean isNetworkAvailable(){
		ConnectivityManager connectivityManager = (ConnectivityManager) Cocos2dxActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo wibro = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		boolean bwibro = false;
		if( wibro != null ){ bwibro = wibro.isConnected(); }

		if (mobile != null) {
			if(!mobile.isConnected() && (wifi == null || !wifi.isConnected()) && bwibro==false){
				return false;
			}else{
				return true;
			}
		} else {
			if((wifi == null || !wifi.isConnected()) && bwibro==false){
				return false;
			}else{
				return true;
			}
		}
	}

	public static boolean isNetworkWifi() {
		NetworkInfo wifi;
		ConnectivityManager cm = (ConnectivityManager) Cocos2dxActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	/**
	 * Codes: 4 for LTE mobile, 3 for other mobile, 1 for Wi-Fi or WiMAX, 0 for none; mobile is
	 * tested first, so a device on both mobile and Wi-Fi reports 3 or 4.
	 */
	public static int getNetworkType(){
		int result = 0;
		ConnectivityManager connectivityManager = (ConnectivityManager) Cocos2dxActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo wibro = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		if (mobile != null && mobile.isConnected()) {
			if( mobile.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE ){ result = 4; }
			else { result = 3; }
		} else if ((wifi != null && wifi.isConnected()) || (wibro != null && wibro.isConnected())) {
			result = 1;
		}
		return result;
	}
	
	public static String getOsDesc(){
		return "android " + Build.VERSION.RELEASE;
	}

	public static String getOsVer(){
		return Build.VERSION.RELEASE;
	}
	
	public static String getMobileModel(){
		return Build.MANUFACTURER+"."+Build.MODEL;
	}
	
	public static String getMobileMac(){
		WifiManager mng = (WifiManager)Cocos2dxActivity.getContext().getSystemService(Context.WIFI_SERVICE);
		// Null is returned only when the service is missing; the WifiInfo from getConnectionInfo
		// is used without a null check.
		if( mng == null ){ return null; }
		WifiInfo info = mng.getConnectionInfo();
		return info.getMacAddress();
	}

    /**
     * A missing entry for the app's own package is rethrown unchecked, so callers need no checked
     * exception handling.
     */
    public static int getAppVersionCode(){
        try {
            PackageInfo pInfo = Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(Cocos2dxActivity.getContext().getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getAppVersionName(){
        try {
            PackageInfo pInfo = Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(Cocos2dxActivity.getContext().getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

	/**
	 * Opens the messaging app prefilled with number and text rather than sending; a failure to
	 * start it, such as no matching app, is ignored.
	 */
	public static void sendSMS(String phoneNumber, String message) {
		try {
			Intent it = new Intent(Intent.ACTION_VIEW);   
            it.setDataAndType(Uri.parse("smsto:"+phoneNumber), "vnd.android-dir/mms-sms");
            it.putExtra("sms_body", message);
            Cocos2dxActivity.getContext().startActivity(it);
        } catch (Exception e) {
        }
	}
	
	public static void sendMail(String address, String subject, String body) {
		try {
			Intent it = new Intent(Intent.ACTION_SEND);
			// The rfc822 type narrows the chooser to mail-capable apps; launch failures are
			// ignored.
			it.setType("message/rfc822");
			it.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
			it.putExtra(Intent.EXTRA_SUBJECT, subject);
			it.putExtra(Intent.EXTRA_TEXT, body);
			Cocos2dxActivity.getContext().startActivity(it); 
        } catch (Exception e) {
        }
	}
	
	/**
	 * Each name is followed by "|", so two accounts give "a|b|"; no accounts or any error give an
	 * empty string.
	 */
	public static String getAccountList(String inType){
		String possibleEmail = "";
		try{
	    	Account[] accounts = AccountManager.get(Cocos2dxActivity.getContext()).getAccountsByType(inType);

	        for (Account account : accounts) {
	            possibleEmail += account.name + "|";
	        }
		}catch(Exception e){
			
		}
        return possibleEmail;
	}
	
	public static String getAllAccountList(){
		String possibleEmail = "";
		try{
	    	Account[] accounts = AccountManager.get(Cocos2dxActivity.getContext()).getAccounts();

	        for (Account account : accounts) {
	            // Each entry is name, colon, type, then "|".
	            possibleEmail += account.name + ":" + account.type + "|";
	        }
		}catch(Exception e){
			
		}
        return possibleEmail;
	}
	
	// Reads the version shown on the app's store page and compares it with the installed one.
	public static boolean isExistNewAppVersion(){
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Cocos2dxActivity.getContext());
		// The store page is read only when Play services report SUCCESS; every other status,
		// including the empty recoverable-error branch, returns false.
		if(status == ConnectionResult.SUCCESS){
			String package_name = Cocos2dxActivity.getContext().getPackageName();
			String cur_version = getAppVersionName();
			// Starting equal to the installed version means a failed fetch leaves the two equal,
			// so no update is reported; a page without the element makes first() return null and
			// ownText throw, which the Throwable catch absorbs.
			String new_version = cur_version;
			try {
				Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + package_name )
							  .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
							  .referrer("http://www.google.com").timeout(30000).get();
				
				Elements divs = doc.select("div[itemprop=softwareVersion]");
				Element div = divs.first();
				new_version = div.ownText();
			} catch (Throwable e ) {
				e.printStackTrace();
			}
			
			Log.d("SystemUtil", "new version: " + new_version + "cur version: " + cur_version );
			
			// Compares by string equality, so any textual difference reports an update; a null
			// installed version counts as an update only when a page version was found.
			return ( cur_version == null ? new_version != null : !cur_version.equals(new_version) );
        }
        else if(GooglePlayServicesUtil.isUserRecoverableError(status)){
        }
        return false;
	}

	@SuppressWarnings("deprecation")
	public static long getFreeSpace(){
		// Stays 0 when the path is empty, is not a directory, or its statistics cannot be read.
		long size = 0;
		
		String pathString = Cocos2dxHelper.getCocos2dxWritablePath();
		if ( !pathString.isEmpty() ){
			File path = new File( pathString );
			if ( ( path.exists() && path.isDirectory() ) ){
				long blockSize=0, freeBlock=0;
				StatFs stat = new StatFs(pathString);

				try{
					// The long getters exist from API 18; older releases use the int getters.
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ){
						blockSize = stat.getBlockSizeLong();
						freeBlock = stat.getFreeBlocksLong();
					} else {
						blockSize = stat.getBlockSize();
						freeBlock = stat.getFreeBlocks();
					}
				} catch(Throwable e) {
					try{
						blockSize = stat.getBlockSize();
						freeBlock = stat.getFreeBlocks();
					} catch(Throwable e1) {
						blockSize = 0;
						freeBlock = 0;
					}
				}

				if (( blockSize > 0 ) && ( freeBlock > 0 )) {
					// For example 4096-byte blocks times 1000 free blocks gives 4,096,000 bytes.
					size = blockSize * freeBlock;
				}
			}
		}

		return size;
	}

	/**
	 * Country code of the default locale, such as "US"; empty when the locale has no country.
	 */
	public static String getCurrentCountry(){
		Locale current = Locale.getDefault();
		return current.getCountry();
	}

}
