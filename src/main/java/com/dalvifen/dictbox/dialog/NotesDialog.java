/*
 * Builds an alert dialog over a word's entry in WordListManager's notes list: the entry's notes
 * fill a text field that is enabled only when editable is set. The setters must run before the
 * dialog is created, since onCreateDialog reads word and editable then. In editable mode OK writes
 * the text back with addWordWithNotes and saves the list; Close only dismisses. The stored
 * listener and context are not read here.
 */
package com.dalvifen.dictbox.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictboxku.R;

/**
 * A word's notes (the Notes list): shown, and when editable changed and saved.
 */
public class NotesDialog extends DialogFragment {

    /** The screen that opens the notes. */
    public interface Listener {
    }

    Listener listener;
    Context context;
    String word = "";
    boolean editable;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fetched at create time; the OK handler writes to this same list object.
        final WordList notes = WordListManager.getInstance().notesList;
        WordEntry entry = notes.findWord(word);
        final EditText text = new EditText(getActivity());
        // A word with no entry in the notes list starts with an empty field.
        text.setText(entry != null ? entry.getNotes() : "");
        // A disabled field shows the notes read-only.
        text.setEnabled(editable);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(word)
                .setView(text)
                .setNegativeButton(R.string.close, null);
        // Without editable there is no OK button, so nothing can be saved.
        if (editable) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The text is read at tap time, so edits made in the open dialog are what gets
                    // stored.
                    notes.addWordWithNotes(word, text.getText().toString());
                    notes.save(true);
                }
            });
        }
        return builder.create();
    }
}
