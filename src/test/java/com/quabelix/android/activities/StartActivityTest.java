package com.quabelix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.DialogFragment;
import android.content.Intent;
import android.widget.TextView;

import com.quabelix.android.AppTestSupport;
import com.quabelix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends AppTestSupport {

    @Test
    public void launcherOpensTheServerChoiceWithTheAppsThemeAndPrivacyPolicy() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());

        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launcher).setup();
        StartActivity activity = controller.get();
        waitFor(() -> activity.getFragmentManager()
                .findFragmentByTag(PrivacyPolicyDialogDialog.PRIVACY_POLICY_DIALOG_TAG) != null);

        assertEquals(R.style.AppTheme, app.getApplicationInfo().theme);
        assertNotNull(activity.getSupportActionBar());
        DialogFragment policy = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(PrivacyPolicyDialogDialog.PRIVACY_POLICY_DIALOG_TAG);
        TextView message = policy.getDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.agreement_message), message.getText().toString());
    }
}
