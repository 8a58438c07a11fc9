/*
 * Robolectric tests that fix what Cocos2dxSystemUtil's static methods report about a simulated
 * device. Each test first lets a freshly built Cocos2dxActivity become the static context, then
 * programs the Robolectric shadow of a system service, the build fields or a Mockito static mock,
 * and compares the result with a fixed value. Static mocks live only inside try-with-resources
 * blocks and the default Locale is put back in finally, because both are JVM-wide and would
 * otherwise change the outcome of later tests.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxSystemUtilTest {
    private Cocos2dxActivity activity;

    @Before
    public void start() {
        // setup() runs onCreate, so Cocos2dxActivity.getContext() returns this activity; the
        // shadows below are taken from its system services.
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
    }

    @Test
    public void deviceIdIsTheUuidOfAndroidIdDeviceIdAndSimSerial() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("358240051111110");
        shadowOf(telephony).setSimSerialNumber("8901410321111851072");
        // The ANDROID_ID is written through the activity's content resolver, next to the device id
        // and SIM serial set on the telephony shadow.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        // The expected string is a fixed value for exactly these three inputs; changing any one of
        // them above invalidates it.
        assertEquals("ffffffff-9eaf-9658-2821-92d3680f2967", Cocos2dxSystemUtil.getDeviceID());
    }

    @Test
    public void networkStateFollowsTheConnectedNetworks() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Each call replaces the info stored for that network type, so the steps below build on
        // one another.
        setNetwork(connectivity, ConnectivityManager.TYPE_MOBILE, 0, false);
        setNetwork(connectivity, ConnectivityManager.TYPE_WIFI, 0, true);
        // With mobile down and Wi-Fi up, the network is available, counts as Wi-Fi and has type
        // code 1.
        assertNetwork(true, true, 1);

        setNetwork(connectivity, ConnectivityManager.TYPE_WIFI, 0, false);
        // Wi-Fi is now down, so only the LTE mobile network carries the state: available, not
        // Wi-Fi, type code 4.
        setNetwork(connectivity, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        assertNetwork(true, false, 4);

        // Same mobile type with UMTS as subtype must give type code 3, so the subtype alone
        // decides the code here.
        setNetwork(connectivity, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true);
        assertNetwork(true, false, 3);

        // Removing the mobile info while Wi-Fi is still disconnected leaves no usable network:
        // unavailable, not Wi-Fi, code 0.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertNetwork(false, false, 0);
    }

    /**
     * Builds a network info whose detailed state, state and availability flag all follow
     * connected, with the given type and subtype.
     */
    private static void setNetwork(ConnectivityManager connectivity, int type, int subType, boolean connected) {
        shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subType, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static void assertNetwork(boolean available, boolean wifi, int type) {
        assertEquals(available, Cocos2dxSystemUtil.isNetworkAvailable());
        assertEquals(wifi, Cocos2dxSystemUtil.isNetworkWifi());
        assertEquals(type, Cocos2dxSystemUtil.getNetworkType());
    }

    @Test
    public void osAndDeviceAreTheBuildsAndTheWifiMac() {
        ShadowBuild.setVersionRelease("14");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 7");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        // The description is "android " followed by the release string, while getOsVer gives the
        // release alone.
        assertEquals("android 14", Cocos2dxSystemUtil.getOsDesc());
        assertEquals("14", Cocos2dxSystemUtil.getOsVer());
        // Manufacturer and model are joined with a dot.
        assertEquals("Acme.Phone 7", Cocos2dxSystemUtil.getMobileModel());
        // The MAC comes from the connection info of the Wi-Fi manager shadow set just above.
        assertEquals("02:11:22:33:44:55", Cocos2dxSystemUtil.getMobileMac());
    }

    @Test
    public void sendSmsOpensTheComposerForTheNumberWithTheText() {
        Cocos2dxSystemUtil.sendSMS("0101234567", "hello");

        // Robolectric records started intents on the activity instead of launching them, so the
        // SMS composer intent can be read back here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The number becomes an smsto: URI, and the text travels in the "sms_body" extra.
        assertEquals("smsto:0101234567", intent.getDataString());
        assertEquals("vnd.android-dir/mms-sms", intent.getType());
        assertEquals("hello", intent.getStringExtra("sms_body"));
    }

    @Test
    public void sendMailOpensAComposerWithAddressSubjectAndBody() {
        Cocos2dxSystemUtil.sendMail("player@example.com", "Hi", "Body text");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("message/rfc822", intent.getType());
        // The address is passed as a one-element array in EXTRA_EMAIL.
        assertArrayEquals(new String[] { "player@example.com" }, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body text", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void accountListsNameTheAccountsOfATypeOrAll() {
        AccountManager accounts = AccountManager.get(activity);
        shadowOf(accounts).addAccount(new Account("a@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("b@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("player", "com.game"));

        // Every matching account name is followed by "|", the last one included.
        assertEquals("a@example.com|b@example.com|", Cocos2dxSystemUtil.getAccountList("com.google"));
        // A type with no accounts gives an empty string, not null.
        assertEquals("", Cocos2dxSystemUtil.getAccountList("com.other"));
        // Without a type filter each entry is written as name:type and again ends with "|".
        assertEquals("a@example.com:com.google|b@example.com:com.google|player:com.game|",
                Cocos2dxSystemUtil.getAllAccountList());
    }

    @Test
    public void updateCheckWithoutPlayServicesFetchesNothing() {
        // With Play Services left unmocked, the check must answer false without calling Jsoup at
        // all; verifyNoInteractions fails on any Jsoup static call.
        try (MockedStatic<Jsoup> jsoup = mockStatic(Jsoup.class)) {
            assertFalse(Cocos2dxSystemUtil.isExistNewAppVersion());
            jsoup.verifyNoInteractions();
        }
    }

    @Test
    public void updateCheckComparesTheStorePageVersionWithTheInstalledOne() throws Exception {
        // RETURNS_SELF makes every builder-style call on the connection return the same mock, so a
        // chained request still ends at the stubbed get().
        Connection page = mock(Connection.class, RETURNS_SELF);
        // Consecutive stubbing: the first get() returns the page with 1.1, the second 1.0, and the
        // third and any later one a page without a softwareVersion element.
        when(page.get()).thenReturn(
                Jsoup.parse("<div itemprop=\"softwareVersion\">1.1</div>"),
                Jsoup.parse("<div itemprop=\"softwareVersion\">1.0</div>"),
                Jsoup.parse("<div>1.1</div>"));
        try (MockedStatic<GooglePlayServicesUtil> playServices = mockStatic(GooglePlayServicesUtil.class);
             MockedStatic<Jsoup> jsoup = mockStatic(Jsoup.class)) {
            playServices.when(() -> GooglePlayServicesUtil.isGooglePlayServicesAvailable(any(Context.class)))
                    .thenReturn(ConnectionResult.SUCCESS);
            // Only this exact store URL is stubbed, so the check must build it from the package
            // name org.cocos2dx.lib.
            jsoup.when(() -> Jsoup.connect("https://play.google.com/store/apps/details?id=org.cocos2dx.lib"))
                    .thenReturn(page);

            // Store 1.1 against installed 1.0 means a newer version exists; an equal 1.0 and a
            // page lacking the version element both answer false.
            assertTrue(Cocos2dxSystemUtil.isExistNewAppVersion());
            assertFalse(Cocos2dxSystemUtil.isExistNewAppVersion());
            assertFalse(Cocos2dxSystemUtil.isExistNewAppVersion());
        }
    }

    @Test
    public void freeSpaceIsTheWritablePathsFreeBlocksTimesBlockSize() {
        // Registers 2000 blocks in total, 1000 free and 900 available for the files directory, the
        // path the writable-path helper returns.
        ShadowStatFs.registerStats(activity.getFilesDir(), 2000, 1000, 900);

        // The expected value uses the 1000 free blocks, not the 900 available ones; the long
        // literal keeps the product in long arithmetic.
        assertEquals(ShadowStatFs.BLOCK_SIZE * 1000L, Cocos2dxSystemUtil.getFreeSpace());
    }

    @Test
    public void countryIsTheDefaultLocalesCountry() {
        Locale before = Locale.getDefault();
        try {
            // Locale.KOREA carries country "KR".
            Locale.setDefault(Locale.KOREA);
            assertEquals("KR", Cocos2dxSystemUtil.getCurrentCountry());
            // A language-only locale has no country, so an empty string is expected.
            Locale.setDefault(new Locale("ko"));
            assertEquals("", Cocos2dxSystemUtil.getCurrentCountry());
        } finally {
            // The default Locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(before);
        }
    }
}
