package com.dalvifen.dictbox;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.work.WorkInfo;

import java.util.List;

/**
 * The main screen's view of sounds downloaded as background work. Its sounds go through
 * DownloadManager (SoundPlayer), which queues no such work, so the list is never set.
 */
public class SoundWorkViewModel extends ViewModel {
    final MutableLiveData<List<WorkInfo>> workInfos = new MutableLiveData<>();

    public LiveData<List<WorkInfo>> getWorkInfos() {
        return workInfos;
    }
}
