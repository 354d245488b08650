package com.dalvifen.dictbox.activity;

/** Placeholder until [screens] brings in the real screen; FlashCardActivity names it. */
public class OnlineImagesActivity extends com.dalvifen.dictbox.BannerAdActivity {
}
