/*
 * Robolectric tests for the app's screens other than the camera view: the start screen with its
 * switch and menu, the agreement, the password gate, the about screen, both settings screens, and
 * the short-lived notice and kick activities. A screen the app starts is caught as an intent with
 * nextStarted and then opened with open(Intent), the way the host would start it. typeInto and
 * pickFromList drive preference dialogs the way a user does and then drain the main looper. setUp
 * sets the static StartActivity.passwordRequired to true, because one test clears it.
 */
package com.lorritra.assistantsz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.smartphone_sombies.assistantsz.pro.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Robolectric runner supplies the shadowed framework these tests read through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;
    private SharedPreferences prefs;
    private Effects effects;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is the same preferences file MainActivity.prefsName names; tests write "accept"
        // here first when they need to get past the agreement.
        prefs = app.getSharedPreferences(MainActivity.prefsName, Context.MODE_PRIVATE);
        // Effects is kept for its service waits and for marking ZombieService as running.
        effects = new Effects(app);
        // The flag is static, and the password test leaves it false.
        StartActivity.passwordRequired = true;
    }

    private ActivityController<StartActivity> launcher() {
        // This is the intent the package manager builds for the app's launcher entry, so
        // StartActivity is opened as a user would open it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Starts the screen an intent sent by the app names, as the host would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
        // The class is loaded from the intent's component name, and the cast to T is unchecked: a
        // caller that assigns the result to the wrong screen type fails with a ClassCastException
        // at that point.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // The intent is passed on, so the opened screen sees the extras the app sent.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void assertOpens(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    private static Intent nextStarted(Activity activity) {
        // Takes the oldest activity start this activity has queued and removes it from the queue;
        // null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Types text into an EditTextPreference's dialog and confirms, as a user does. */
    private static void typeInto(PreferenceActivity screen, String key, String text) {
        EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
        // Clicking the preference opens its dialog, which then becomes the latest dialog the
        // shadow records.
        preference.performClick(screen.getPreferenceScreen());
        preference.getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickFromList(PreferenceActivity screen, String key, int index) {
        ListPreference preference = (ListPreference) screen.findPreference(key);
        preference.performClick(screen.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // The item is clicked with a view taken from the adapter at that index, and with that
        // index as both position and id.
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        // The preference posts the dismiss to the dialog's view, which the host never attaches.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchOpensAgreementOnceAndAcceptEnablesSwitch() throws Exception {
        ActivityController<StartActivity> start = launcher();
        WebView description = (WebView) start.get().findViewById(R.id.textView_main_description);
        // The description is loaded into the WebView through loadDataWithBaseURL, and its data
        // must be the paid description string.
        assertEquals(app.getString(R.string.main_description_paid), shadowOf(description).getLastLoadDataWithBaseURL().data);
        Switch serviceSwitch = (Switch) start.get().findViewById(R.id.switch_service);
        // Until the agreement is accepted, the service switch stays disabled.
        assertFalse(serviceSwitch.isEnabled());
        // The first resume queues exactly one start, the agreement; pausing and resuming again
        // queues nothing.
        Intent agreementIntent = nextStarted(start.get());
        assertOpens(AgreementActivity.class, agreementIntent);
        start.pause().resume();
        assertNull(nextStarted(start.get()));

        start.pause();
        // The agreement is opened from the intent the start screen sent.
        ActivityController<AgreementActivity> agreement = open(agreementIntent);
        Button accept = (Button) agreement.get().findViewById(R.id.button_accept);
        assertTrue(accept.isEnabled());
        accept.performClick();
        assertTrue(prefs.getBoolean("accept", false));
        // Accepting stores "accept" and finishes the agreement screen.
        assertTrue(agreement.get().isFinishing());

        start.resume();
        // When the start screen resumes it reads the stored acceptance and enables the switch.
        assertTrue(serviceSwitch.isEnabled());
        Button acceptAgain = (Button) open(agreementIntent).get().findViewById(R.id.button_accept);
        // Reopened after acceptance, the agreement's accept button is disabled.
        assertFalse(acceptAgain.isEnabled());
    }

    @Test
    public void switchAndMenuItems() throws Exception {
        // With "accept" already stored, the start screen opens no agreement.
        prefs.edit().putBoolean("accept", true).commit();
        StartActivity start = launcher().get();
        Switch serviceSwitch = (Switch) start.findViewById(R.id.switch_service);
        // Checking the switch stores "service" and starts ZombieService; while it is on, the
        // settings and notification-settings menu items are disabled.
        serviceSwitch.setChecked(true);
        assertTrue(prefs.getBoolean("service", false));
        assertOpens(ZombieService.class, effects.service(true));
        assertFalse(start.menu.findItem(R.id.menu_settings).isEnabled());
        assertFalse(start.menu.findItem(R.id.menu_notification_settings).isEnabled());
        // ZombieService is listed as running before the switch is cleared, and the test then
        // expects a stop of the service.
        effects.markServiceRunning();
        serviceSwitch.setChecked(false);
        assertFalse(prefs.getBoolean("service", true));
        assertOpens(ZombieService.class, effects.service(false));
        assertTrue(start.menu.findItem(R.id.menu_settings).isEnabled());

        // Share and feedback both carry this link: the store URL followed by the paid application
        // id.
        String link = start.getString(R.string.playmarketurl) + start.getString(R.string.applicationId_paid);
        shadowOf(start).clickMenuItem(R.id.menu_item_share);
        Intent chooser = nextStarted(start);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(start).clickMenuItem(R.id.menu_otziv);
        Intent feedback = nextStarted(start);
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals(link, feedback.getDataString());
        shadowOf(start).clickMenuItem(R.id.menu_about);
        assertOpens(AboutActivity.class, nextStarted(start));
        shadowOf(start).clickMenuItem(R.id.menu_agreement);
        assertOpens(AgreementActivity.class, nextStarted(start));

        // The service flag is set again before each settings entry; opening either settings screen
        // clears it, and the first also stops the service.
        prefs.edit().putBoolean("service", true).commit();
        shadowOf(start).clickMenuItem(R.id.menu_settings);
        assertFalse(prefs.getBoolean("service", true));
        assertNotNull(effects.service(false));
        assertOpens(SettingsApp.class, nextStarted(start));
        prefs.edit().putBoolean("service", true).commit();
        shadowOf(start).clickMenuItem(R.id.menu_notification_settings);
        assertFalse(prefs.getBoolean("service", true));
        assertOpens(SettingsNotification.class, nextStarted(start));
    }

    @Test
    public void aboutRowsShowValuesAndOpenLinks() throws Exception {
        prefs.edit().putBoolean("accept", true).commit();
        StartActivity start = launcher().get();
        shadowOf(start).clickMenuItem(R.id.menu_about);
        // The about screen is opened from the start that the menu click queued.
        AboutActivity about = (AboutActivity) open(nextStarted(start)).get();

        TextView version = (TextView) about.findViewById(R.id.textView_version);
        assertEquals(about.getString(R.string.ver_) + "\n" + about.getString(R.string.ver_paid), version.getText().toString());
        // rows and links are index-aligned: row i must open links[i] with ACTION_VIEW.
        int[] rows = {R.id.textView_manuf_, R.id.textView_send_letter_, R.id.textView_facebook, R.id.textView_translate};
        String[] links = {"https://" + about.getString(R.string.manuf), "mailto:" + about.getString(R.string.send_letter),
                "http://" + about.getString(R.string.facebook), "http://" + about.getString(R.string.translate)};
        for (int i = 0; i < rows.length; i++) {
            TextView row = (TextView) about.findViewById(rows[i]);
            // Each row shows exactly two lines.
            assertEquals(2, row.getText().toString().split("\n").length);
            row.performClick();
            Intent view = nextStarted(about);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
        }
    }

    @Test
    public void passwordStoredInSettingsGatesTheStartScreen() throws Exception {
        prefs.edit().putBoolean("accept", true).commit();
        ActivityController<StartActivity> start = launcher();
        shadowOf(start.get()).clickMenuItem(R.id.menu_settings);
        ActivityController<SettingsApp> settings = open(nextStarted(start.get()));
        // The password is set through the settings screen's dialog, not written directly into
        // preferences.
        typeInto(settings.get(), "app_password", "2468");
        assertEquals("2468", prefs.getString("app_password", ""));
        // Both screens are torn down so the next launcher() builds a new start screen that reads
        // the stored password.
        settings.pause().stop().destroy();
        start.pause().stop().destroy();

        start = launcher();
        Intent gate = nextStarted(start.get());
        assertOpens(PasswordActivity.class, gate);

        PasswordActivity wrong = (PasswordActivity) open(gate).get();
        ((EditText) wrong.findViewById(R.id.txtPassword_)).setText("1111");
        wrong.findViewById(R.id.button_password).performClick();
        assertTrue(StartActivity.passwordRequired);

        // A second PasswordActivity is opened from the same gate intent for the right password.
        PasswordActivity right = (PasswordActivity) open(gate).get();
        ((EditText) right.findViewById(R.id.txtPassword_)).setText("2468");
        right.findViewById(R.id.button_password).performClick();
        assertFalse(StartActivity.passwordRequired);
        // The right password clears passwordRequired and finishes the gate.
        assertTrue(right.isFinishing());

        start.pause().resume();
        // After the right password, resuming the start screen queues no new gate.
        assertNull(nextStarted(start.get()));
    }

    @Test
    public void appSettingsShowValuesAndFollowChanges() throws Exception {
        // A stored value must show as the summary as soon as the screen opens.
        prefs.edit().putString("hideLeft", "12").commit();
        SettingsApp settings = Robolectric.buildActivity(SettingsApp.class).setup().get();
        // The settings screen has a support action bar.
        assertNotNull(settings.getSupportActionBar());
        EditTextPreference hideLeft = (EditTextPreference) settings.findPreference("hideLeft");
        assertEquals("12", hideLeft.getSummary());

        typeInto(settings, "hideLeft", "20");
        // After the dialog confirms, both the summary and the stored value follow the new text.
        assertEquals("20", hideLeft.getSummary());
        assertEquals("20", prefs.getString("hideLeft", ""));

        pickFromList(settings, "sencetivity", 2);
        ListPreference list = (ListPreference) settings.findPreference("sencetivity");
        // Picking index 2 stores "3", and the summary becomes entry 2.
        assertEquals("3", prefs.getString("sencetivity", ""));
        assertEquals(list.getEntries()[2], list.getSummary());
    }

    @Test
    public void notificationSettingsUseOneBasedListValues() throws Exception {
        prefs.edit().putString("source", "3").commit();
        SettingsNotification settings = Robolectric.buildActivity(SettingsNotification.class).setup().get();
        ListPreference source = (ListPreference) settings.findPreference("source");
        // A stored "3" is shown as entry 2.
        assertEquals(source.getEntries()[2], source.getSummary());

        pickFromList(settings, "source", 1);
        // Picking index 1 stores "2", and the summary follows.
        assertEquals("2", prefs.getString("source", ""));
        assertEquals(source.getEntries()[1], source.getSummary());
    }

    @Test
    public void noticeClosesAfterFourSeconds() {
        // Creating the notice sets ZombieService.messageShown.
        ActivityController<MessageActivity> notice = Robolectric.buildActivity(MessageActivity.class).setup();
        assertTrue(ZombieService.messageShown);
        // Still open at 3.9 s, finishing by 4.1 s; stopping it clears messageShown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertFalse(notice.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(notice.get().isFinishing());
        notice.pause().stop();
        assertFalse(ZombieService.messageShown);
    }

    @Test
    public void sensorKickClosesAfter300Milliseconds() {
        // Creating the kick screen sets accelShown; it is finishing after 300 ms, and teardown
        // clears the flag.
        ActivityController<AccelActivity> kick = Robolectric.buildActivity(AccelActivity.class).setup();
        assertTrue(ZombieService.accelShown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(kick.get().isFinishing());
        kick.pause().stop().destroy();
        assertFalse(ZombieService.accelShown);
    }
}
