/*
 * Alert dialog titled with the word, where the remembered flag picks the message, the positive
 * button's label and which listener callback that button calls: onWordUnlearned for a remembered
 * word, onWordRemembered otherwise. Set word, remembered and listener before the dialog is
 * created; the flag is read again when the button is tapped.
 */
package com.dalvifen.dictbox.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictboxku.R;

/**
 * The word reminder's prompt, shown over the main screen when a reminder notification opens it:
 * a word not remembered yet can be marked remembered, a remembered one unlearned again.
 */
public class WordReminderAlertDialog extends DialogFragment {

    public interface ReminderListener {
        void onWordRemembered(String word);

        void onWordUnlearned(String word);
    }

    ReminderListener listener;
    /**
     * Defaults to an empty title if setWord is never called.
     */
    String word = "";
    boolean remembered;

    public void setListener(ReminderListener listener) {
        this.listener = listener;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void setRemembered(boolean remembered) {
        this.remembered = remembered;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message and positive label both follow remembered, so the button always offers the
        // opposite of the word's current state.
        return new AlertDialog.Builder(getActivity())
                .setTitle(word)
                .setMessage(remembered ? R.string.text_reminder_remembered : R.string.text_reminder_ask)
                .setPositiveButton(remembered ? R.string.action_unlearned : R.string.action_remembered,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With no listener the tap does nothing beyond the dialog closing.
                                if (listener == null) {
                                    return;
                                }
                                // Read at tap time; as long as the flag is unchanged since
                                // creation, the callback matches the button's label.
                                if (remembered) {
                                    listener.onWordUnlearned(word);
                                } else {
                                    listener.onWordRemembered(word);
                                }
                            }
                        })
                .setNegativeButton(R.string.close, null)
                .create();
    }
}
