/*
 * Decides, once the API is ready, how the user reaches the login screen. It first waits for
 * privacy-policy acceptance, then for every runtime permission in REQUIRED_PERMISSIONS. Then it
 * either jumps straight to LoginActivity when a server is already saved, or asks the server for
 * the list of API servers using the device IMEI. The reply either auto-selects a single server,
 * fills the list for a tap, or falls back to a dialog offering a login form or the device
 * credentials. Choosing a server saves it, refreshes the push token and opens LoginActivity, while
 * mLoginActivityStarted stops a server-list request after that launch.
 */
package com.quabelix.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.helpers.PushHelper;
import com.quabelix.android.data.ApiServer;
import com.quabelix.android.helpers.ApiUrlService;
import com.quabelix.android.services.DeviceIdService;
import com.quabelix.android.services.ServerResponseHandler;
import com.quabelix.android.services.ServerTalk;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Shows a list of configured API servers retrieved from server.
 */
public class StartActivity extends ResponseListActivity<ApiServer> implements ServerResponseHandler, PrivacyPolicyDialogDialog.PrivacyPolicyAcceptedListener {

    /**
     * Current server list, replaced by each GET_SERVERS reply; renderView and onListItemClick
     * index it by list position.
     */
    ArrayList<ApiServer> servers = new ArrayList<>();
    /**
     * Persists the chosen server; a saved server lets checkServerSelection skip the list entirely.
     */
    ApiUrlService apiUrlService = new ApiUrlService(this);
    private static final String DIALOG_LOGIN_FORM_QUESTION = "DIALOG_LOGIN_FORM_QUESTION";
    /**
     * Intent extra that, when true, makes checkServerSelection show the list even if a server is
     * saved; restartStartActivity reuses the same intent, so the flag survives a retry.
     */
    protected static final String KEY_FORCE_SERVER_SELECTION = "force_server_selection";
    /**
     * Request code for the login form; its result restarts this activity.
     */
    private static final int LOGIN_FORM_REQUEST_CODE = 235;

    public static final int PERMISSION_GLOBAL_REQUEST_CODE = 997;

    /**
     * Every entry must be granted before the server list is requested; a single missing permission
     * makes checkRequiredPermissions return false.
     */
    public static String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Created in onApiAvailable; checkServerSelection and setServerAndGoToLoginActivity
     * dereference it, so they must run after that callback.
     */
    private PushHelper pushHelper;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    private boolean checkRequiredPermissions() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (PermissionChecker.checkSelfPermission(this, permission) != PermissionChecker.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false when the list must be shown, either because the intent extra forces it or
     * because no server is saved. Otherwise it marks the login screen as started, registers the
     * push token, opens LoginActivity, finishes and returns true.
     */
    private boolean checkServerSelection() {
        if (getIntent().getBooleanExtra(KEY_FORCE_SERVER_SELECTION, false) || apiUrlService.getServer() == null) {
            return false;
        }
        // Set before leaving so a later requestServerList in the same flow does nothing.
        mLoginActivityStarted = true;
        pushHelper.registerToken();
        startActivity(new Intent(StartActivity.this, LoginActivity.class));
        finish();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Rechecks all permissions instead of reading grantResults, so a partial grant still leads
        // to NoPermissionsDialog.
        if (requestCode == PERMISSION_GLOBAL_REQUEST_CODE) {
            checkPermissions();
        }
    }

    /**
     * Shared by the permission callback and the return from the settings screen: with every
     * permission granted it goes to login or fetches the list, otherwise it shows
     * NoPermissionsDialog.
     */
    private void checkPermissions() {
        if (checkRequiredPermissions()) {
            if (!checkServerSelection()) {
                requestServerList(getApi());
            }
        } else {
            NoPermissionsDialog noPermissionsDialog = new NoPermissionsDialog();
            noPermissionsDialog.show(getFragmentManager(), "PERMISSIONS");
        }
    }

    @Override
    protected String getEmptyListDialogMessage() {
        return getResources().getString(R.string.no_api_servers_avail);
    }

    @Override
    protected String getEmptyListDialogTitle() {
        return getResources().getString(R.string.sorry);
    }

    @Override
    protected String getProgressDialogMessage() {
        return getResources().getString(R.string.retrieving_servers_list);
    }

    @Override
    protected void onApiAvailable(ServerTalk.WebApi api) {
        // Built before either branch so the token registration in later steps has a helper to use.
        pushHelper = new PushHelper(api, this);
        // Nothing else runs until the policy is accepted; the accepted path continues in
        // onPrivacyPolicyAccepted, which this activity implements as the dialog's listener.
        if (!PrivacyPolicyDialogDialog.checkPrivacyPolicyAccepted()) {
            new PrivacyPolicyDialogDialog().show(getFragmentManager(), PrivacyPolicyDialogDialog.PRIVACY_POLICY_DIALOG_TAG);
        } else {
            onPrivacyPolicyAccepted();
        }
    }

    /**
     * Does nothing once the login screen was started. The first device credential is used as the
     * IMEI; a null or empty value, or any exception from the request, hides the progress and
     * offers the login question dialog instead.
     */
    private void requestServerList(ServerTalk.WebApi api) {
        try {
            if (!mLoginActivityStarted) {
                String imei = DeviceIdService.getInstance().getCredentials()[0];
                if (imei == null || imei.equals("")) {
                    Exception ex = new Exception("IMEI is empty.");
                    throw ex;
                }

                api.requestServersList(this, imei);
            }
        } catch (Exception me) {
            logger.LogHandledException(me);
            showProgress(false);
            showLoginQuestionDialog();
        }
    }

    /**
     * Reads the label and icon from servers at the given position rather than from item, and
     * inflates a row only when no recycled view is passed in.
     */
    @Override
    protected View renderView(ApiServer item, int position, boolean selected, View view, ViewGroup viewParent, LayoutInflater inflater) {
        if (view == null) {
            view = inflater.inflate(R.layout.start_activity_servers_list_item, viewParent, false);
        }

        TextView title = (TextView) view.findViewById(R.id.start_activity_servers_list_item_text);
        title.setText(servers.get(position).getLabel());

        ImageView icon = (ImageView) view.findViewById(R.id.start_activity_servers_list_item_icon);
        icon.setImageResource(MyApplication.getInstance().getIconIdForServer(servers.get(position).getId()));

        return view;
    }

    @Override
    public void onServerResponse(ServerTalk.WebApiMethod webApiMethod, boolean connSuccess, ServerTalk.ResponseContent content) {
        // Only the server list is handled here; the token removal's reply needs nothing.
        if (webApiMethod != ServerTalk.WebApiMethod.GET_SERVERS) return;
        // Progress is hidden for every server-list reply, successful or not.
        showProgress(false);

        // clear progress dialog and check for communication errors
        try {
            // A failed connection falls back to the built-in default list instead of giving up.
            if (connSuccess) {
                servers = ApiServer.getListFromJson(content.getJSON().getJSONArray("apis"));
            } else {
                servers = ApiServer.getDefaultServerList();
            }

            // Example: zero servers shows the login question, exactly one is chosen without
            // asking, and two or more fill the list for the user to tap.
            if (servers == null || servers.size() == 0) {
                showLoginQuestionDialog();
            } else if (servers.size() == 1) {
                setServerAndGoToLoginActivity(servers.get(0));
            } else {
                updateAdapterList(servers);
            }
        } catch (JSONException e) {
            // Parsing errors and null values in the reply are logged with the raw response and
            // lead to the same login question as an empty list.
            logger.LogHandledException(e, content.getRawResponse());
            showLoginQuestionDialog();
        } catch (NullPointerException e) {
            logger.LogHandledException(e, content.getRawResponse());
            showLoginQuestionDialog();
        }
    }

    /**
     * Deleting the Firebase token and registering a fresh one runs asynchronously and can complete
     * after this activity has finished; the server is saved before the activity finishes and
     * LoginActivity starts.
     */
    private void setServerAndGoToLoginActivity(ApiServer server) {
        FirebaseMessaging.getInstance().deleteToken().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void ignored) {
                pushHelper.registerToken();
            }
        });

        apiUrlService.saveServer(server);
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // When a server URL is already stored, the previous server is asked to drop this device's
        // notification token before switching; onServerResponse ignores that reply.
        if (apiUrlService.getUrl() != null){
            getApi().removeNotificationToken(StartActivity.this);
        }

        setServerAndGoToLoginActivity(servers.get(position));
    }

    private void showLoginQuestionDialog()
    {
        // Offers the login form or the device-credential path; shown for an empty list, a parsing
        // failure or a missing IMEI.
        final DialogFragment dialog = StartLoginQuestionDialogFragment.createInstance();
        dialog.show(getSupportFragmentManager(), DIALOG_LOGIN_FORM_QUESTION);
    }

    /**
     * Shows the IMEI in the message and offers retry, exit, or sharing the IMEI and phone number
     * as plain text.
     */
    private void showNoServersFoundDialog() {
        final String[] credentials = DeviceIdService.getInstance().getPlainCredentials();
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        restartStartActivity();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        StringBuilder textBuilder = new StringBuilder();
                        textBuilder.append("CRM Mobile Client device credentials:");
                        textBuilder.append("\nIMEI: ").append(credentials[0]);
                        textBuilder.append("\nPHONE: ").append(credentials[1]);
                        textBuilder.append("\n\n").append(getResources().getString(R.string.contact_our_tech_support));
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, textBuilder.toString());
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "CRM Mobile Client credentials");
                        intent.setType("text/plain");
                        try {
                            Intent share = Intent.createChooser(intent, getResources().getString(R.string.share_credentials));
                            startActivity(share);
                        } catch (Exception e) {
                            RB.handleInfo(e);
                        } finally {
                            // Runs even when starting the chooser fails, so the activity closes
                            // after every share attempt.
                            finish();
                        }

                        break;
                }
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.information))
                .setMessage(getResources().getString(R.string.no_servers_found)
                        + credentials[0])
                .setPositiveButton(getResources().getString(R.string.retry), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.exit), dialogClickListener)
                .setNeutralButton(getResources().getString(R.string.share_credentials), dialogClickListener);

        // The dialog is built here but shown on the UI thread, and only while the activity is not
        // finishing.
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // The share button is restyled after show(), because AlertDialog buttons exist
                    // only once the dialog is shown.
                    Button OkButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    if (OkButton != null) {
                        OkButton.setBackgroundResource(R.drawable.ui_green_btn_selector);
                    }
                }
            }
        });
    }

    /**
     * Retry or exit dialog with a caller-supplied message, shown on the UI thread unless the
     * activity is finishing.
     */
    private void showFailDialog(final String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.information))
                .setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        restartStartActivity();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        runOnUiThread(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    builder.show();
                }
            }
        });
    }

    /**
     * Relaunches with the same intent, so extras such as KEY_FORCE_SERVER_SELECTION carry over.
     */
    private void restartStartActivity() {
        finish();
        startActivity(getIntent());
    }

    /**
     * True once LoginActivity was launched from this instance; requestServerList checks it so no
     * server list is fetched afterwards.
     */
    private boolean mLoginActivityStarted;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the permission settings screen rechecks permissions, returning from the
        // login form restarts the whole flow, and other codes go to the base class.
        if (requestCode == NoPermissionsDialog.PERMISSION_SETTINGS_REQUEST_CODE) {
            checkPermissions();
        } else if (requestCode == LOGIN_FORM_REQUEST_CODE) {
            restartStartActivity();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPrivacyPolicyAccepted() {
        //check permissions if it is first time after privacy policy approval
        if (!checkRequiredPermissions()) {
            // On the first pass after acceptance the permissions are requested, and the flow
            // resumes in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, PERMISSION_GLOBAL_REQUEST_CODE);
        } else {
            // If a server is saved this opens LoginActivity and sets mLoginActivityStarted, which
            // turns the request below into a no-op.
            checkServerSelection();
            showProgress(true);
        }
        // The permission request above is asynchronous, so this branch only fires when permissions
        // were already granted before.
        if (checkRequiredPermissions()) {
            requestServerList(getApi());
        }
    }




    /**
     * Dialog shown when no server list is available: the positive button opens the login form, and
     * the negative one falls back to the device-credential dialog. Both cast the host activity to
     * StartActivity, so it must only be shown from there.
     */
    public static final class StartLoginQuestionDialogFragment extends DialogFragment
    {
        public static StartLoginQuestionDialogFragment createInstance() {
            final Bundle args = new Bundle();
            final StartLoginQuestionDialogFragment frag = new StartLoginQuestionDialogFragment();
            frag.setArguments(args);
            frag.setCancelable(true);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState)
        {
            final Context context = getContext();
            final String loginFormPromptTitle = getResources().getString(R.string.login_form_title);
            final String loginFormPromptMessage = context.getString(R.string.login_required);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(loginFormPromptTitle)
                    .setMessage(loginFormPromptMessage)
                    .setPositiveButton("Login Form", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            try {
                                // Exceptions here, including a failed cast when the host is not
                                // StartActivity, are reported instead of crashing.
                                StartActivity startActivity = (StartActivity) getActivity();
                                startActivity.onLoginFormRequest();
                            } catch (final Exception ex) {
                                RB.handledException(ex);
                            }
                        }
                    })
                    .setNegativeButton("Use Device Credentials", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            StartActivity startActivity = (StartActivity) getActivity();
                            startActivity.showNoServersFoundDialog();
                        }
                    })
                    .create();
        }
    }

    /**
     * Its result is handled in onActivityResult, which restarts this activity.
     */
    private void onLoginFormRequest()
    {
        final Intent loginFormIntent = LoginFormActivity.createIntent(StartActivity.this);
        startActivityForResult(loginFormIntent, LOGIN_FORM_REQUEST_CODE);
    }
}
