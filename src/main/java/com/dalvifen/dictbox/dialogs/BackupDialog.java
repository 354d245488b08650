package com.dalvifen.dictbox.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictboxku.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupDialog extends androidx.fragment.app.DialogFragment  {

	SwitchCompat backupSwitch;
	TextView backupDaysText;

	ImageButton plusButton;
	ImageButton minusButton;
	Button	backupNowButton;
	Button	restoreButton;

	public boolean enabled;

	int backupDays = 1;

	/**
	 * Reads the saved schedule; returns 3 when the key is missing or not an int, and the
	 * JSONException is only logged.
	 */
	public static int getBackupDays() {
		int backupDays = 3;
		try {
			JSONObject dictBoxObj = DictBoxApp.getRootJson();
			backupDays = dictBoxObj.getInt("NUMBER_DAY_BACKUP_SCHEDULE");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return backupDays;
	}

	public static boolean isBackupEnabled() {
		// Returns false when the key has never been stored.
		return DictBoxApp.getRootJson().optBoolean("BACKUP_ENABLED", false);
	}

	public interface BackupListener {
		void onBackupToggled(boolean turnOn);
        void onRestore();
        void onBackupNow();
	}

	BackupListener listener;
	public void setListener(BackupListener listener) {
		this.listener = listener;
	}

	/**
	 * The new value goes into the root JSON before savePreferences runs, so the saved copy
	 * includes it.
	 */
	public void saveBackupDays(int days) {
		try {
			DictBoxApp.getRootJson().put("NUMBER_DAY_BACKUP_SCHEDULE", days);
			DictBoxApp.savePreferences();
			DictBoxApp.applyPreferences();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getDialog().getWindow().setTitle("Backup With Dropbox");		
		View view = inflater.inflate(R.layout.backup_dialog, container, false);
		backupSwitch = (SwitchCompat) view.findViewById(R.id.switchButton);
		
		// Both setChecked calls run before the change listener is attached, so the initial state
		// never reaches onBackupToggled.
		backupSwitch.setChecked(isBackupEnabled());
		
		// When enabled is false the switch shows off, whatever the stored flag says.
		if (!enabled) {
			backupSwitch.setChecked(false);
		}

		backupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				notifyBackupToggled(isChecked);
			}
		});
		
		backupDaysText = (TextView) view.findViewById(R.id.tv_NotifyBackupValue);
		plusButton = (ImageButton) view.findViewById(R.id.btnPlus);
		minusButton = (ImageButton) view.findViewById(R.id.btnMinus);
		// Replaces the field's initial 1 with the stored value before any button can change it.
		backupDays = getBackupDays();
		backupDaysText.setText(backupDays + " " +  getString(R.string.text_day_backup));
		
		minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps the schedule at 1 day or more; each step is saved at once, not when the
				// dialog closes.
				if (backupDays > 1) {
					backupDays = backupDays - 1;
					saveBackupDays(backupDays);
					backupDaysText.setText(backupDays + " " +  getString(R.string.text_day_backup));	
				}
			}
		});
		
		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Upper bound is AppConstants.MAX_BACKUP_DAYS; clicks at the limit change nothing.
				if (backupDays < AppConstants.MAX_BACKUP_DAYS) {
                    backupDays++;
                    saveBackupDays(backupDays);
                    backupDaysText.setText(backupDays + " " + getString(R.string.text_day_backup));
				}
			}
		});
		
		backupNowButton = (Button) view.findViewById(R.id.btnBackupNow);
		backupNowButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBackupNow();
				}
				// The dialog closes even when no listener is set.
				BackupDialog.this.dismiss();
			}
		});


        restoreButton = (Button) view.findViewById(R.id.btnRestore);
        restoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRestore();
                }
                BackupDialog.this.dismiss();
            }
        });

		
		return view;
	}


	
	/**
	 * Width is 400 dp when screenType is non-zero, else 300 dp; the height follows the content.
	 */
	@Override 
	public void onResume() { 
	   // Store access variable for window
	   Window window = getDialog().getWindow();
	   // Set the width of the dialog depending on the device type
	   float dpWidth = AppUtils.dpToPx(AppUtils.screenType != 0 ? 400 : 300);
	   window.setLayout((int) dpWidth, WindowManager.LayoutParams.WRAP_CONTENT);     
	   window.setGravity(Gravity.CENTER);
	   // Call super onResume after sizing 
	   super.onResume();
	}
	
	
	
	public void notifyBackupToggled(boolean turnOn) {
		if (listener != null) {
			listener.onBackupToggled(turnOn);
		}

	}
	
}
