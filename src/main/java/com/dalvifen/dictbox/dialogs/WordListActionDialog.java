/*
 * Builds a dialog that asks for a list name, reading whatever the host set through the setters
 * when the dialog is created or its OK button is pressed. On OK the typed name goes to the
 * callback's onWordListCreated together with copyCurrent true and the held word items; Cancel just
 * closes the dialog.
 */
package com.dalvifen.dictbox.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.ListedWord;
import com.dalvifen.dictboxku.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the name of a new word list. Mode 0 makes an empty list; mode 2 makes it with the
 * given words (the selected ones are copied by the host).
 */
public class WordListActionDialog extends DialogFragment {
    /**
     * Of these three callbacks, this dialog only ever calls onWordListCreated.
     */
    public interface Callback {
        void onWordListAdded(String name);

        void onWordListCreated(String name, boolean copyCurrent, List<ListedWord> wordsToCopy);

        void onBackupNameChosen(String name);
    }

    int mode;
    Callback listener;
    /**
     * Starts empty, so without setWordItems the callback receives an empty list rather than null.
     */
    List<ListedWord> wordItems = new ArrayList<ListedWord>();
    Context hostContext;
    boolean showDeleteOption;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public void setWordItems(List<ListedWord> wordItems) {
        this.wordItems = wordItems;
    }

    public void setHostContext(Context hostContext) {
        this.hostContext = hostContext;
    }

    public void setShowDeleteOption(boolean showDeleteOption) {
        this.showDeleteOption = showDeleteOption;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host context, when given, is used for both the text field and the dialog builder;
        // otherwise the fragment's activity is used.
        Context context = hostContext != null ? hostContext : getActivity();
        final EditText nameEdit = new EditText(context);
        nameEdit.setSingleLine(true);
        nameEdit.setHint(R.string.hint_list_name);
        return new AlertDialog.Builder(context)
                .setTitle(R.string.wordlist_new_list)
                .setView(nameEdit)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener, OK only closes the dialog. The name is passed as
                        // typed, so an empty or blank name reaches the callback too.
                        if (listener != null) {
                            listener.onWordListCreated(nameEdit.getText().toString(), true, wordItems);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
