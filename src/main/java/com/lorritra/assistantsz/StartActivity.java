/*
 * Main screen that lets the user switch a background service on or off, storing the choice in
 * shared preferences under "service". On resume it reads stored preferences to gate the switch
 * behind the agreement flag, restore the switch position and hide the notification. When a
 * password is stored, it also opens PasswordActivity, guarded by the static passwordRequired flag.
 * Toggling the switch writes the preference, enables or disables the two settings menu items, and
 * starts or stops the service off the UI thread. The options menu shares a store link and opens
 * the about, agreement and settings screens.
 */
package com.lorritra.assistantsz;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.smartphone_sombies.assistantsz.pro.R;

public class StartActivity extends AppCompatActivity implements SensorEventListener, CompoundButton.OnCheckedChangeListener, ShakeListener {

    private static final String TAG = "ContentValues";

    private Switch serviceSwitch;
    private Context context;
    private SharedPreferences prefs;
    private boolean accepted = false;
    private boolean agreementShown = false;
    /**
     * Mirrors the stored "service" preference and is read when the menu is built to decide which
     * items are enabled.
     */
    Boolean serviceEnabled = false; // флаг, показывающий включена ли служба хранителя
    Menu menu;
    private int shakeCount;
    /**
     * Static, so it outlives each instance of this activity; while it is true and a password is
     * stored, every resume opens PasswordActivity.
     */
    public static volatile boolean passwordRequired = true;


    /**
     * Запустить службу в потоке, чтобы не задерживать UI
     */
    private void startZombieService() {
        try {
            // Starts ZombieService only if no running service has that class name; the start call
            // runs on a new thread and any failure is only printed.
            if(!isServiceRunning(ZombieService.class)) {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            startService(new Intent(context, ZombieService.class));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                th.start();
            }
        } catch (Exception e) {
        }
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service that ActivityManager reports and matches them by fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Остановить службу в потоке, чтобы не задерживать UI
     */
    private void stopZombieService() {
        try {
            // Stops the service only when it is running, the reverse of startZombieService.
            if(isServiceRunning(ZombieService.class)) {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            stopService(new Intent(context, ZombieService.class));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                th.start();
            }
        } catch (Exception e) {
        }
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the notification posted with id 101; onResume calls this when the
        // notification_icon preference is off.
        notificationManager.cancel(101);
    }


    @Override
    public void onShake(long timestamp, float jerk, float previousJerk) {
        shakeCount++;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    //* Обработчик переключателя
    public void onCheckedChanged(CompoundButton compoundButton, boolean isEnabled) {
        try{
            String message = null;
            // The menu may not exist yet when the switch fires during setup; the settings items
            // are usable only while the service is off.
            if(menu != null) {
                menu.findItem(R.id.menu_settings).setEnabled(!isEnabled);
                menu.findItem(R.id.menu_notification_settings).setEnabled(!isEnabled);
            }
            if (isEnabled){
                message = getString(R.string.service) + "\n" + getString(R.string.set_ON);
                SharedPreferences.Editor myEditor = prefs.edit();
                myEditor.putBoolean("service", true);
                // commit writes synchronously, so the stored value is current before the service
                // is started or stopped.
                myEditor.commit();
                startZombieService();
            }
            else {
                message = getString(R.string.service) + "\n" + getString(R.string.set_OFF);
                SharedPreferences.Editor myEditor = prefs.edit();
                myEditor.putBoolean("service", false);
                myEditor.commit();
                stopZombieService();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar feature must be requested before super.onCreate and setContentView,
        // because window features cannot be added once content exists.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        context = this;

        try {
            // Lifts StrictMode checks for the main thread, so disk or network calls made on it are
            // not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            Intent intent = getIntent();
            // If the launcher starts this activity while another activity already sits at the task
            // root, this instance finishes, so the existing task comes back instead of a second
            // copy.
            if (!isTaskRoot()
                    && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN.equals(intent.getAction())) {
                Log.d(TAG, "Start Activity is not the root.  Finishing Start Activity instead of launching.");
                finish();
                return;
            }

            Log.d(TAG, "StartActivity onCreate");

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            prefs = getSharedPreferences(MainActivity.prefsName, MODE_PRIVATE);

            // используем WebView для отображения форматированного текста
            WebView browser = (WebView) findViewById(R.id.textView_main_description);
            // A null base URL and the text/html MIME type render the string resource as formatted
            // HTML.
            browser.loadDataWithBaseURL(null, getString(R.string.main_description_paid), "text/html", "UTF-8", null);

            // Reset for each instance, so onResume opens the agreement screen at most once in this
            // activity's lifetime.
            agreementShown = false;

            // определение переключателя, его проверка для безопасности, если не загрузится активность, а потом и будет ошибка
            serviceSwitch = (Switch) findViewById(R.id.switch_service);
            if (serviceSwitch != null) {
                serviceSwitch.setOnCheckedChangeListener(this);
            }
        }
        catch(Exception ex){
            // выводим ошибку в журнал логов
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "StartActivity onResume");
        try {
            getMenuInflater().inflate(R.menu.main, menu);
            // Kept so that onResume and onCheckedChanged can later enable or disable the settings
            // items.
            this.menu = menu;
            if(this.menu != null) {
                this.menu.findItem(R.id.menu_settings).setEnabled(!serviceEnabled);
                this.menu.findItem(R.id.menu_notification_settings).setEnabled(!serviceEnabled);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Makes the next instance ask for the password again.
            passwordRequired = true;
        }
        catch (Exception ex){
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // узнаем какой пункт меню нажат
            final int id = item.getItemId();
            Intent intent = null;
            boolean result = true;
            // Store link built from two string resources; it is either shared as text or opened
            // directly.
            String link = getString(R.string.playmarketurl) + getString(R.string.applicationId_paid);
            if (id == R.id.menu_item_share) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, link);
                context.startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
            } else if (id == R.id.menu_otziv) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                context.startActivity(intent);
            } else if (id == R.id.menu_about) {
                intent = new Intent(context, AboutActivity.class);
                context.startActivity(intent);
            } else if (id == R.id.menu_agreement) {
                intent = new Intent(context, AgreementActivity.class);
                context.startActivity(intent);
            } else if (id == R.id.menu_settings) {
                // Both settings screens first switch the service off and save that, so settings
                // are changed only while the service is stopped.
                SharedPreferences.Editor myEditor = prefs.edit();
                myEditor.putBoolean("service", false);
                myEditor.commit();
                stopZombieService();
                intent = new Intent(context, SettingsApp.class);
                context.startActivity(intent);
            } else if (id == R.id.menu_notification_settings) {
                SharedPreferences.Editor myEditor = prefs.edit();
                myEditor.putBoolean("service", false);
                myEditor.commit();
                stopZombieService();
                intent = new Intent(context, SettingsNotification.class);
                context.startActivity(intent);
            } else {
                result = super.onOptionsItemSelected(item);
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // An exception in any branch falls back to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "StartActivity onResume");
        try {
            // When the key is absent, accepted keeps its previous value, which is false on a fresh
            // instance.
            if(prefs.contains("accept")) {
                accepted = prefs.getBoolean("accept", false);
            }

            if (accepted) {
                serviceSwitch.setEnabled(true);
            }
            else {
                serviceSwitch.setEnabled(false);
                // Without acceptance the switch stays disabled and the agreement screen opens
                // once; coming back from it runs this method again, which rereads the flag.
                if (!agreementShown) {
                    agreementShown = true;
                    Intent intent = new Intent(context, AgreementActivity.class);
                    startActivity(intent);
                }
            }

            // The default is true, so the notification is cancelled only when the preference was
            // set to false.
            if(prefs.getBoolean("notification_icon",true) == false){
                cancelNotification();
            }

            if(prefs.contains("service")) {
                serviceEnabled = prefs.getBoolean("service", false);
            }
            // setChecked calls onCheckedChanged only when the state changes, which then rewrites
            // the preference and starts or stops the service to match.
            if (serviceEnabled){
                serviceSwitch.setChecked(true);
            }
            else {
                serviceSwitch.setChecked(false);
            }

            if(menu != null) {
                menu.findItem(R.id.menu_settings).setEnabled(!serviceEnabled);
                menu.findItem(R.id.menu_notification_settings).setEnabled(!serviceEnabled);
            }

            String appPassword = "";
            if(prefs.contains("app_password")){
                appPassword = prefs.getString("app_password", "");
            }
            // An empty stored password skips the check and clears the flag, so later resumes skip
            // it as well until onDestroy sets the flag back to true.
            if(passwordRequired && appPassword.length() > 0) {
                Intent intent = new Intent();
                intent.setClass(context, PasswordActivity.class);
                intent.setAction(PasswordActivity.class.getName());
                startActivity(intent);
            }
            else{
                passwordRequired = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp(){
        // Up navigation closes this screen instead of opening a parent activity.
        finish();
        return false;
    }
}
