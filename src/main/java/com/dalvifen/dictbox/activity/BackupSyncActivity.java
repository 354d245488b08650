/*
 * Manages cloud backup for the signed-in user: Google sign-in and sign-out through the
 * FirebaseManager singleton, an auto-backup switch stored as the AUTO_SYNC_ENABLED_KEY preference,
 * and a manual restore of remote words. Sign-in outcomes arrive through the SignInCallback
 * methods, and a SyncEvent with the message BACKUP_FINISH arrives on EventBus. The manager's
 * restoring flag is shared state: a restore click sets it, and updateRestoreState shows the
 * progress bar and disables the button while it is true. Auto backup and restore need the pro
 * version; without it, a dialog offers to open the pro version instead.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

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

public class BackupSyncActivity extends BannerAdActivity implements FirebaseManager.SignInCallback {

    AppCompatButton loginButton;
    AppCompatButton logoutButton;

    AppCompatButton restoreButton;
    SwitchCompat autoBackupSwitch;
    SwitchCompat liveSwitch;
    TextView explainText;

    TextView actionBarText;

    RelativeLayout restoreContainer;

    ProgressBar restoreProgress;

    private void showInstallProDialog() {
        // Pro status is re-checked first, so a user who has just installed the pro version gets no
        // dialog.
        DictBoxApp.getInstance().checkProInstalled();
        if (!DictBoxApp.isProUser()) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // installProVersion opens the pro version's store page.
                            installProVersion();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.backup_sync_ask_install_pro_version)).setPositiveButton(getResources().getText(R.string.yes), dialogClickListener)
                    .setNegativeButton(getResources().getText(R.string.no), dialogClickListener).show();
        }
    }

    /**
     * The checks run in order: network, then pro status, then a signed-in email, and the first one
     * that fails stops the click. With no email the click does nothing visible, and a click during
     * a running restore only shows a toast.
     */
    private void onRestoreClicked() {
        if (!AppUtils.isNetworkAvailable()) {
            Toast.makeText(BackupSyncActivity.this,
                    "Please Connect to Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!DictBoxApp.isProUser()) {
            showInstallProDialog();
            return;
        }

        if ((FirebaseManager.getInstance().getEmailOrNull() != null) && FirebaseManager.getInstance().getEmailOrNull().length() > 0) {

           if (FirebaseManager.getInstance().restoring) {
               Toast.makeText(BackupSyncActivity.this,
                       "Please wait a second! Your data is restoring!", Toast.LENGTH_SHORT).show();

           } else {
               restoreButton.setEnabled(false);
               // The flag is set before the fetch, so updateRestoreState shows the progress bar
               // and later clicks are turned away while it stays true.
               FirebaseManager.getInstance().restoring = true;
               updateSyncUi();
               updateRestoreState();

               // When a BACKUP_FINISH SyncEvent arrives, onMessageEvent re-enables the restore
               // button.
               FirebaseManager.getInstance().fetchRemoteWords(null);
           }

        }
    }

    private void updateRestoreState() {
        if (FirebaseManager.getInstance().restoring) {
            // The null checks allow this to be called before the views are bound.
            if (restoreProgress != null && restoreButton != null) {
                restoreProgress.setVisibility(View.VISIBLE);
                restoreButton.setEnabled(false);
            }
        } else {
            if (restoreProgress != null && restoreButton != null) {
                restoreProgress.setVisibility(View.GONE);
                restoreButton.setEnabled(true);
            }
        }
    }

    /**
     * The restore section is visible exactly when the auto-backup switch is checked.
     */
    private void updateRestoreVisibility() {
        if (autoBackupSwitch.isChecked()) {
            restoreContainer.setVisibility(View.VISIBLE);
        }
        else {
            restoreContainer.setVisibility(View.GONE);
        }
    }

    private void updateSyncUi() {
        if ((FirebaseManager.getInstance().getEmailOrNull() != null) && FirebaseManager.getInstance().getEmailOrNull().length() > 0) {
            // This is overridden at once by updateRestoreVisibility, so for a signed-in user the
            // section ends up following the switch.
            restoreContainer.setVisibility(View.VISIBLE);

            updateRestoreVisibility();

            loginButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);

            explainText.setText(getString(R.string.text_sync_tip));
            autoBackupSwitch.setVisibility(View.VISIBLE);
        }
        else {
            // When signed out, restore and the switch are hidden whatever the switch state is.
            restoreContainer.setVisibility(View.GONE);

            loginButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);

            explainText.setText(getString(R.string.text_sync_not_login));
            autoBackupSwitch.setVisibility(View.GONE);
        }
    }



    /**
     * openProVersion is inherited; the dialog's Yes button reaches it through here.
     */
    void installProVersion() {

        openProVersion();
    }

    void login() {
        if (FirebaseManager.getInstance().getEmailOrNull() == null ||  FirebaseManager.getInstance().getEmailOrNull().length() == 0) {

            FirebaseManager.getInstance().setSignInCallback(this);
            FirebaseManager.getInstance().signInWithGoogle(this);
        }
    }


    @Override
    public void onSignInSuccess(String email) {
        TextView textView = (TextView) findViewById(R.id.user_email);
        textView.setText(email);

        // The signed-in layout is applied before syncing is set and the callback is dropped; the
        // auto-backup switch keeps the state the user gave it.
        updateSyncUi();
        FirebaseManager.getInstance().syncing = true;
        FirebaseManager.getInstance().setSignInCallback(null);

        DictBoxApp.logEvent("user_login", 1.0);

    }

    @Override
    public void onSignInError(String email) {
        // Unchecking fires the switch listener only if the switch was checked; that listener also
        // saves false to the auto-sync preference and hides restore.
        autoBackupSwitch.setChecked(false);
        if (!AppUtils.isNetworkAvailable()) {
            Toast.makeText(this, "Please Connect to Internet", Toast.LENGTH_SHORT).show();
        }
        DictBoxApp.logEvent("user_login_fail", 1.0);
    }

    @Override
    public void onSignOut(String email) {
        TextView textView = (TextView) findViewById(R.id.user_email);
        textView.setText(email);
        // If auto backup was on, unchecking runs the listener's unchecked branch, so signing out
        // also saves the preference as false.
        autoBackupSwitch.setChecked(false);
        updateSyncUi();

        FirebaseManager.getInstance().syncing = true;
        FirebaseManager.getInstance().setSignInCallback(null);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // Exceptions from the superclass are caught so that sign-in results still reach the
            // manager below; a null intent is skipped.
            super.onActivityResult(requestCode, resultCode, data);
        }catch (Exception ex) {

        }

        if (data != null) {
            FirebaseManager.getInstance().handleSignInResult(BackupSyncActivity.this,requestCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_sync);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        ActionBar actionBar = getSupportActionBar();
        // The title is replaced by a custom view whose switch is hidden and whose text label is
        // set just below.
        if (actionBar != null) {

            actionBar.setDisplayShowTitleEnabled(false);

            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflater = getLayoutInflater();
            View customActionbar = inflater.inflate(R.layout.actionbar_live_translation, null);
            liveSwitch = (SwitchCompat) customActionbar.findViewById(R.id.switchButton);
            liveSwitch.setVisibility(View.GONE);
            actionBarText = (TextView) customActionbar.findViewById(R.id.tvText);

            actionBar.setCustomView(customActionbar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        actionBarText.setText(getString(R.string.backup_sync));


        explainText = (TextView)findViewById(R.id.txtExplain);

        autoBackupSwitch = (SwitchCompat)findViewById(R.id.switchAutoBackup);
        // The switch is set from the stored preference before the listener is attached, so this
        // initial state writes nothing and starts no listening.
        if (DictBoxApp.getRootJson().optBoolean(AppConstants.AUTO_SYNC_ENABLED_KEY, false)) {
            autoBackupSwitch.setChecked(true);

        }
        else {
            autoBackupSwitch.setChecked(false);
        }
        autoBackupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    // Only pro users can turn on auto backup: the preference is saved, remote
                    // listening starts, and restore appears.
                    if (DictBoxApp.isProUser()) {

                        DictBoxApp.setPref(AppConstants.AUTO_SYNC_ENABLED_KEY, true);
                        FirebaseManager.getInstance().startListening(false);
                        updateRestoreVisibility();
                    } else {
                        // Reverting the switch re-enters this listener with isChecked false, which
                        // saves false and hides restore before the dialog opens.
                        autoBackupSwitch.setChecked(false);
                        showInstallProDialog();
                   }

                } else {
                    DictBoxApp.setPref(AppConstants.AUTO_SYNC_ENABLED_KEY, false);
                    updateRestoreVisibility();
                }
            }

        });


        loginButton = (AppCompatButton)findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        login();
                    }
                }
        );
        logoutButton  = (AppCompatButton)findViewById(R.id.btnLogout);
        logoutButton.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        DictBoxApp.logEvent("user_login_button_click", 1.0);

                        // The callback is registered before signOut so that the result lands in
                        // onSignOut.
                        FirebaseManager.getInstance().setSignInCallback(BackupSyncActivity.this);
                        FirebaseManager.getInstance().signOut(BackupSyncActivity.this);
                    }
                }
        );


        TextView textView = (TextView)findViewById(R.id.user_email);
        if (FirebaseManager.getInstance().getEmailOrNull() != null) {

            textView.setText(FirebaseManager.getInstance().getEmailOrNull());
        }

        FirebaseManager.getInstance().configureGoogleSignIn(this);

        // These views must be bound before updateRestoreState and updateSyncUi run below, since
        // both use them.
        restoreContainer = (RelativeLayout)findViewById(R.id.restoreContainer);
        restoreProgress = (ProgressBar)findViewById(R.id.soundProgressBarRestore);

        restoreButton = (AppCompatButton)findViewById(R.id.btnRestore);
        restoreButton.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        onRestoreClicked();
                    }
                }
        );
        updateRestoreState();


        updateSyncUi();


    }



    @Override
    protected void onDestroy() {
        // Clears the callback so the singleton manager no longer refers to this activity after it
        // is destroyed.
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
    protected void onStart() {
        super.onStart();

        // Registered while the activity is started so that onMessageEvent can receive SyncEvents;
        // onStop unregisters it.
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

        // Only BACKUP_FINISH is acted on. The restore button is enabled, and then
        // updateRestoreState applies the current restoring flag, which disables it again if the
        // flag is still true.
        if (event.message.equals("BACKUP_FINISH")) {

            if (restoreButton != null) {
                restoreButton.setEnabled(true);
            }
            updateRestoreState();
        }
    }
}
