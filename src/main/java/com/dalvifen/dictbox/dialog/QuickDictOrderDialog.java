/*
 * Lists the titles of a given list of DictMenuItem in an alert dialog titled with the dictionary's
 * title, and hands the tapped item back to the listener whole. setMenuItems and setDictTitle must
 * be called before the dialog is created, since the titles are copied then.
 */
package com.dalvifen.dictbox.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.model.DictMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of a dictionary's title on the meaning page (move it, manage the dictionaries, share
 * its meaning): the item tapped goes to the listener.
 */
public class QuickDictOrderDialog extends DialogFragment {

    public interface Listener {
        void onDictAction(DictMenuItem action);
    }

    Listener listener;
    /**
     * Empty by default, which yields a dialog with no items.
     */
    List<DictMenuItem> menuItems = new ArrayList<>();
    String dictTitle = "";

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMenuItems(List<DictMenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public void setDictTitle(String dictTitle) {
        this.dictTitle = dictTitle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Titles are copied in list order, so a tap's index which also indexes menuItems.
        String[] titles = new String[menuItems.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = menuItems.get(i).title;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(dictTitle)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The whole item goes back, not just its title, so the listener can
                            // tell actions apart.
                            listener.onDictAction(menuItems.get(which));
                        }
                    }
                })
                .create();
    }
}
