/*
 * Lets the user sign in to or out of a Google account through the shared FirebaseManager singleton
 * and shows the result on screen. A button click registers this activity as the manager's
 * SignInCallback and starts sign-in or sign-out. The Google result returns through
 * onActivityResult and is handed to the manager; the outcome comes back as onSignInSuccess,
 * onSignInError or onSignOut, and each of these refreshes the controls. The user counts as signed
 * in only when the manager returns a non-null, non-empty email.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.FirebaseManager;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.model.SyncEvent;
import com.dalvifen.dictboxku.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccountActivity extends BannerAdActivity implements FirebaseManager.SignInCallback {

    Button loginButton;
    Button logoutButton;
    RelativeLayout topContainer;

    /**
     * Shown after each successful sign-in. Yes hides the logout button and opens
     * BackupSyncActivity; No leaves everything as it is.
     */
    private void showAutoBackupDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        logoutButton.setVisibility(View.GONE);
                        Intent intent = new Intent(AccountActivity.this, BackupSyncActivity.class);
                        startActivity(intent);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Auto backup keeps your words on the cloud and sync it to all devices. Enable it now ?").
                setPositiveButton(getResources().getText(R.string.yes), dialogClickListener)
                .setNegativeButton(getResources().getText(R.string.no), dialogClickListener).show();
    }

    /**
     * Sign-in starts only when the email is null or empty, so a click while signed in does
     * nothing. The callback is set first so that the manager can report back to this activity.
     */
    void login() {

        if (FirebaseManager.getInstance().getEmailOrNull() == null ||  FirebaseManager.getInstance().getEmailOrNull().length() ==0) {

            FirebaseManager.getInstance().setSignInCallback(this);
            FirebaseManager.getInstance().signInWithGoogle(this);
        }
    }

    /**
     * Auto sync is switched off in the preferences before signing out, so the setting does not
     * stay on for a signed-out user; the outcome arrives in onSignOut.
     */
    void logout() {
        DictBoxApp.setPref(AppConstants.AUTO_SYNC_ENABLED_KEY, false);
        FirebaseManager.getInstance().setSignInCallback(this);
        FirebaseManager.getInstance().signOut(this);
    }

    /**
     * Signed in shows the logout button and hides topContainer; signed out does the reverse.
     */
    void updateLoginState() {
        if (FirebaseManager.getInstance().getEmailOrNull() != null && FirebaseManager.getInstance().getEmailOrNull().length() !=0) {
            topContainer.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);

        }
        else {
            topContainer.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
        }
    }
    @Override
    public void onSignInSuccess(String email) {
        TextView textView = (TextView) findViewById(R.id.user_email);
        textView.setText(email);
        // Sets the manager's shared syncing flag and drops the callback, so later sign-in events
        // are no longer routed here.
        FirebaseManager.getInstance().syncing = true;
        FirebaseManager.getInstance().setSignInCallback(null);
        updateLoginState();
        showAutoBackupDialog();
    }

    @Override
    public void onSignInError(String email) {
        // The UI returns to its signed-out state, and the toast appears only when there is also no
        // network.
        updateLoginState();
        if (!AppUtils.isNetworkAvailable()) {
            Toast.makeText(this, "Please Connect to Internet", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSignOut(String email) {
        TextView textView = (TextView) findViewById(R.id.user_email);
        textView.setText(email);
        FirebaseManager.getInstance().syncing = true;
        FirebaseManager.getInstance().setSignInCallback(null);
        updateLoginState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An exception from the superclass is swallowed so that the sign-in result below is still
        // handled.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        }catch (Exception ex) {

        }
        // A null intent is ignored; otherwise the request code and intent go to the manager along
        // with this activity.
        if (data != null) {
            FirebaseManager.getInstance().handleSignInResult(AccountActivity.this,requestCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        TextView textView = (TextView)findViewById(R.id.user_email);
        if (FirebaseManager.getInstance().getEmailOrNull() != null) {

            textView.setText(FirebaseManager.getInstance().getEmailOrNull());
        }
        // Configured here, before any click can reach login().
        FirebaseManager.getInstance().configureGoogleSignIn(this);
        loginButton = (Button)findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        login();
                    }
                }
        );
        logoutButton  = (Button)findViewById(R.id.btnLogout);
        logoutButton.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        logout();
                    }
                }
        );

        topContainer = (RelativeLayout)findViewById(R.id.topViewContainer);
        // Runs only after topContainer and logoutButton are bound, since updateLoginState uses
        // both.
        updateLoginState();
    }



    @Override
    protected void onDestroy() {
        // Clears the callback so the singleton manager no longer refers to this destroyed
        // activity.
        FirebaseManager.getInstance().setSignInCallback(null);
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sign-in state is re-checked on every return, because it can change on another screen
        // such as BackupSyncActivity.
        updateLoginState();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registration lasts only from onStart to onStop, where the matching unregister happens.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    // Called on the main thread when a SyncEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SyncEvent event) {
    }
}
