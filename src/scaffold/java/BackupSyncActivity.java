package com.dalvifen.dictbox.activity;

/** Placeholder until [backup] brings in the real screen; BookmarkActivity names it. */
public class BackupSyncActivity extends com.dalvifen.dictbox.BannerAdActivity {
}
