package com.dalvifen.dictbox.dialogs;

import android.content.Context;

import com.dalvifen.dictboxku.R;

/**
 * Picks the word list whose words the reminder notifications show: Remembered, Bookmarks or one
 * of the user's lists. The listener gets the group through onListOpened.
 */
public class NotificationDialog extends WordListDialog {

	public NotificationDialog() {
		setRemembered(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		setTitle(context.getString(R.string.action_set_notification));
	}
}
