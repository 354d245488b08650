package com.dalvifen.dictbox.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.Definition;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick navigation over the meaning page: the dictionaries that answered, by title; the one
 * tapped goes to the listener by its id, which is its block's id on the page.
 */
public class QuickNavigationDialog extends DialogFragment {

    public interface Listener {
        void onDictSelected(String name);
    }

    Listener listener;
    List<Definition> definitions = new ArrayList<>();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDefinitions(List<Definition> definitions) {
        this.definitions = definitions;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] titles = new String[definitions.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = definitions.get(i).dict.getTitle();
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDictSelected(definitions.get(which).dict.getId());
                        }
                    }
                })
                .create();
    }
}
