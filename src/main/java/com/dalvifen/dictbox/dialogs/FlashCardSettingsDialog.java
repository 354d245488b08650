/*
 * Shows flash card settings: an interval bar with 15 positions and checkboxes for auto-play and
 * for hiding the word. Initial values come from AppUtils and the app's root JSON. Each change goes
 * to the FlashCardSettingsListener given through setListener, and the shown code stores nothing
 * itself.
 */
package com.dalvifen.dictbox.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictboxku.R;

import org.json.JSONObject;

public class FlashCardSettingsDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Read from HIDE_WORD_FLASHCARD in the root JSON. Any value above 0 checks the hide-word box.
     */
    public int hideWordMode;
    SeekBar seekBar;
    public boolean autoPlay = false;
    FlashCardSettingsListener listener;

    public void setListener(FlashCardSettingsListener listener) {
        this.listener = listener;
    }

    CheckBox autoCheck, hideWordCheck;

    /**
     * The raw position 0..14 is passed on unconverted.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) {
            listener.onIntervalChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Reports id 0 for the auto-play box and id 1 for the hide-word box. Other buttons are
     * ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.checkBox:
                if (listener != null) {
                    listener.onOptionChanged(isChecked, 0);

                }
                break;
            case R.id.checkBoxHideWord: {
                if (listener != null) {


                    listener.onOptionChanged(isChecked, 1);
                }
                break;
            }
        }

    }

    /**
     * Full width, content height and centered. The layout is set before super.onResume.
     */
    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().setTitle(getString(R.string.menu_settings));
        View view = inflater.inflate(R.layout.flashcard_setting_dialog, container, false);
        // The window may lack an android.R.id.title view, so padding and gravity are applied only
        // when it is found.
        TextView dialogTitle = (TextView) getDialog().findViewById(android.R.id.title);
        if(dialogTitle!=null) {
            dialogTitle.setPadding(15, 15, 15, 15);
            dialogTitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        }

        autoCheck = (CheckBox) view.findViewById(R.id.checkBox);
        seekBar = (SeekBar) view.findViewById(R.id.seekBarTimeInterval);
        // Fifteen positions, 0 to 14. A negative saved progress counts as unset and selects 12.
        seekBar.setMax(14);
        int progress = AppUtils.getFlashcardProgress();
        if(progress>=0)
            seekBar.setProgress(progress);
        else
            seekBar.setProgress(12);
        // Listeners are attached only after the initial values are set, so restoring those values
        // reports no change.
        seekBar.setOnSeekBarChangeListener(this);
        autoPlay = AppUtils.isRandomEnabled();

        autoCheck.setChecked(autoPlay);
        autoCheck.setOnCheckedChangeListener(this);
        JSONObject rootJson = DictBoxApp.getRootJson();
        hideWordMode = rootJson.optInt("HIDE_WORD_FLASHCARD", 0);
        hideWordCheck = (CheckBox) view.findViewById(R.id.checkBoxHideWord);
        if (hideWordMode > 0) {
            hideWordCheck.setChecked(true);
        }
        hideWordCheck.setOnCheckedChangeListener(this);


        return view;

    }


    /**
     * Implemented by the host. id tells which checkbox changed, and progress is the raw bar
     * position.
     */
    public interface FlashCardSettingsListener {
        public void onOptionChanged(boolean isChecked, int id);

        public void onIntervalChanged(int progress);
    }
}
