/*
 * Offers the languages for voice search: "en" first, then the codes from DictManager's two
 * language getters, merged in order without repeats. Each code shows by the name LanguageInfo
 * gives it, and the code at the tapped index goes to the listener.
 */
package com.dalvifen.dictbox.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.DictManager;
import com.dalvifen.dictbox.model.LanguageInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The language voice search listens for: English or a language of the installed dictionaries.
 * The one picked goes to the listener as its code.
 */
public class VoiceLangDialog extends DialogFragment {

    public interface Listener {
        void onVoiceLangSelected(String lang);
    }

    Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A LinkedHashSet keeps first-insertion order and drops repeats, so "en" stays first even
        // when a dictionary also lists it; for example getLanguagesList [fr, en] and getLanguages
        // [de, fr] give en, fr, de.
        Set<String> languages = new LinkedHashSet<>();
        languages.add("en");
        languages.addAll(DictManager.getInstance().getLanguagesList(true));
        languages.addAll(DictManager.getInstance().getLanguages(true));
        // Final so the click handler can index it; names[i] is built from codes[i], so a tap's
        // index maps straight back to its code.
        final List<String> codes = new ArrayList<>(languages);
        String[] names = new String[codes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = new LanguageInfo(codes.get(i)).name;
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onVoiceLangSelected(codes.get(which));
                        }
                    }
                })
                .create();
    }
}
