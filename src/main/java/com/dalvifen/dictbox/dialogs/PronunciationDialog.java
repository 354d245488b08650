/*
 * Builds the list of languages a word can be spoken in: the English variant from AppUtils first,
 * then DictManager's language codes, deduplicated in first-seen order. Each row shows a language
 * name taken from the part of its code before "-", and a tap passes the word and the full code to
 * the listener.
 */
package com.dalvifen.dictbox.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictManager;
import com.dalvifen.dictbox.model.LanguageInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Asks the language to pronounce a word in when no dictionary tells it: English (the chosen
 * accent) or a language of the installed dictionaries.
 */
public class PronunciationDialog extends DialogFragment {

    public interface Listener {
        void pronounceWord(String word, String lang);
    }

    /**
     * Public and set directly before showing; it is the dialog's title and is passed back on a
     * tap.
     */
    public String word = "";
    Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Repeats are dropped by full code, so "en-GB" and "en" both stay and both show as the
        // same English name.
        Set<String> languages = new LinkedHashSet<>();
        languages.add(AppUtils.getEnglishVariant());
        languages.addAll(DictManager.getInstance().getLanguagesList(true));
        languages.addAll(DictManager.getInstance().getLanguages(true));
        final List<String> codes = new ArrayList<>(languages);
        String[] names = new String[codes.size()];
        for (int i = 0; i < names.length; i++) {
            // Only the part before "-" names the language, so "en-GB" looks up "en"; a code with
            // no "-" is used whole.
            names[i] = new LanguageInfo(codes.get(i).split("-")[0]).name;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(word)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The full code, region included, goes to the listener, so the chosen
                            // English accent is kept.
                            listener.pronounceWord(word, codes.get(which));
                        }
                    }
                })
                .create();
    }
}
