package com.lorritra.assistantsz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Switch;

import com.smartphone_sombies.assistantsz.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherStartsWithDescriptionAndDisabledSwitch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();

        WebView description = (WebView) activity.findViewById(R.id.textView_main_description);
        assertEquals(activity.getString(R.string.main_description_paid),
                shadowOf(description).getLastLoadDataWithBaseURL().data);
        Switch serviceSwitch = (Switch) activity.findViewById(R.id.switch_service);
        assertFalse(serviceSwitch.isEnabled());
        assertEquals(AgreementActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
