package com.dalvifen.dictbox.dialogs;

/**
 * Holds the callbacks the main screen takes from its dictionary and speech prompts (manage the
 * dictionaries, show the meaning online, upgrade, speech on or off).
 */
public class LoadDialog {

    public interface LoadListener {
        void onManageDictsRequested();

        void onMeaningRequested();

        void onUpgradeRequested();

        void onSpeechToggled(boolean isEnabled);
    }
}
