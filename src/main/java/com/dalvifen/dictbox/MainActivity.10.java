package com.dalvifen.dictbox;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.dictbox.admobnativeadsadvancelib.NativeAdsManager;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.material.tabs.TabLayout;
import com.dalvifen.dictboxku.R;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

public class MainActivity extends BannerAdActivity
        implements Runnable, View.OnClickListener, DictionaryListener, View.OnFocusChangeListener,
        View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener,
        View.OnTouchListener, RadioGroup.OnCheckedChangeListener,
        com.dalvifen.dictbox.ui.RecordDialog.RecordListener,
        com.dalvifen.dictbox.dialogs.WordListDialog.WordListListener,
        com.dalvifen.dictbox.ui.KeyDialog.KeyListener,
        com.dalvifen.dictbox.ui.LoadDialog.LoadListener,
        com.dalvifen.dictbox.ui.PageDialog.PageListener,
        com.dalvifen.dictbox.dialogs.DialogMarker,
        com.dalvifen.dictbox.ui.ViewDialog.ViewListener,
        com.dalvifen.dictbox.ui.TextDialog.TextListener,
        com.dalvifen.dictbox.ui.QueryDialog.QueryListener,
        com.dalvifen.dictbox.ui.JobDialog.JobListener {
    SoundPool soundPool;
    public boolean autoPlay = true;
    // general member variables
    private Boolean flag = false;
    ImageButton btnSpeak;
    ImageButton btnClear;
    boolean isPaused;
    String currentWord;
    String lastQuery = "";
    public enum ListMode {
        NORMAL, HISTORY, BOOKMARKS
    }
    // gesture
    float touchStartX;
    float touchStartY;
    Date downTime;
    WebView webView;
    WebView secondWebView;
    Toolbar toolbar;
    MenuItem menuItem;
    EditText searchInput;
    ListView listView;
    RecyclerView recyclerView;
    List<SearchResult> results;
    TabLayout.h currentTab;
    CheckBox checkBox;
    Date lastActionTime;
    NativeAdsManager bottomNativeAd;
    Date endDate;

    public class DictWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // First, we should check if it's a dictionary link
            int pos = url.indexOf("bword://");
            if (pos >= 0) {
                String word = Uri.decode(url.replace("bword://", ""));
                String[] characters = { ".", ",", "?", "'", "\"", ";", ":", "!", "|", "/" };
                for (String c : characters) {
                    word = word.replace(c, "");
                }
                searchInput.setText(word);
                boolean disableAutoPlay = DictBoxApp.getSettings().optBoolean(AppConstants.DISABLED_AUTO_PRONOUNCE_KEY, true);
                search(!disableAutoPlay);
            } else if (url.contains("dbevent://")) {
                Log.d("text", "dbEVENTLOG :" + url);
                String[] eventUrl = url.replace("dbevent://", "").split("&");
                String methodName = eventUrl[0];
                String data = null;
                if (eventUrl.length > 1) {
                    data = eventUrl[1];
                }
                try {
                    // the event names a public MainActivity method taking (WebView, String)
                    Method method = MainActivity.class.getMethod(methodName, WebView.class, String.class);
                    method.invoke(MainActivity.this, webView, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (url.contains("http://") || url.contains("https://")) {
                openUrl(url);
            } else {
                return super.shouldOverrideUrlLoading(webView, url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (webView == MainActivity.this.webView) {
                if (url.equals(getMeaningPageUrl())) {
                    isPaused = true;
                    showMeanings(results, webView, currentWord, true);
                } else {
                    isPaused = false;
                }
                applyFontSize();
            } else if (webView == secondWebView) {
                String text = "";
                if (searchInput.getText() != null) {
                    text = searchInput.getText().toString();
                    List<SearchResult> allResults = DictRepository.getInstance().searchWordAll(text);
                    showMeanings(allResults, secondWebView, text, false);
                }
                applyFontSize();
                findViewById(R.id.layoutMiddleBar).invalidate();
            } else {
                Log.v("", "cells:" + url);
            }
        }
    }

    public class WordListAdapter extends BaseAdapter implements StringCallback {

        WordItem2[] items = null;
        LayoutInflater inflater;

        public WordListAdapter(Context context, WordItem2[] _items) {
            items = _items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void onResult(String word) {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            for (int i = first; i <= last; i++) {
                if (i >= 0 && i < items.length && items[i].getWord().equals(word)) {
                    View cell = listView.getChildAt(i - first);
                    listView.getAdapter().getView(i, cell, listView);
                    return;
                }
            }
        }

        @Override
        public int getCount() {
            return items != null ? items.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return items[position].getViewType();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            int viewType = getItemViewType(position);

            if (viewType == 1 || viewType == 4) {
                WordViewHolder holder;
                if (convertView == null) {
                    holder = new WordViewHolder();
                    convertView = inflater.inflate(R.layout.listview_item_word, parent, false);

                    holder.word = (TextView) convertView.findViewById(R.id.textView);
                    holder.subtitle = (TextView) convertView.findViewById(R.id.textViewSub);
                    holder.bookmarkButton = (ImageButton) convertView.findViewById(R.id.listBookMark);
                    holder.deleteButton = (ImageButton) convertView.findViewById(R.id.buttonDelete);
                    holder.speakerFrame = (FrameLayout) convertView.findViewById(R.id.frameSpeaker);
                    holder.speakerButton = (ImageButton) convertView.findViewById(R.id.buttonSpeaker);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.soundProgressBar);
                    convertView.setTag(holder);
                } else {
                    if (convertView.getTag() instanceof WordViewHolder) {
                        holder = (WordViewHolder) convertView.getTag();
                    } else {
                        holder = new WordViewHolder();
                        convertView = inflater.inflate(R.layout.listview_item_word, parent, false);

                        holder.word = (TextView) convertView.findViewById(R.id.textView);
                        holder.subtitle = (TextView) convertView.findViewById(R.id.textViewSub);
                        holder.bookmarkButton = (ImageButton) convertView.findViewById(R.id.listBookMark);
                        holder.deleteButton = (ImageButton) convertView.findViewById(R.id.buttonDelete);
                        holder.speakerFrame = (FrameLayout) convertView.findViewById(R.id.frameSpeaker);
                        holder.speakerButton = (ImageButton) convertView.findViewById(R.id.buttonSpeaker);
                        holder.progressBar = (ProgressBar) convertView.findViewById(R.id.soundProgressBar);
                        convertView.setTag(holder);
                    }
                }

                WordItem2 item = items[position];
                final String word = item.getWord();
                holder.word.setTypeface(null, Typeface.BOLD);
                holder.word.setTextColor(getResources().getColor(R.color.primary_text_color));
                holder.word.setText(word);
                holder.word.setTag(word);
                holder.subtitle.setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= 11) {

                    if (autoPlay && !item.isOnlineItem()) {
                        if (item.getMeaning() != null && item.getMeaning().length() > 0) {
                            holder.subtitle.setVisibility(View.VISIBLE);
                            holder.subtitle.setText(item.getMeaning());
                        } else if (DictRepository.getInstance().hasShortMeaning(word)) {
                            holder.subtitle.setVisibility(View.VISIBLE);
                            holder.subtitle.setText(DictRepository.getInstance().getShortMeaning(word));
                        } else {
                            holder.subtitle.setVisibility(View.VISIBLE);
                            holder.subtitle.setText("");

                            // load the meaning later, only if the row is still visible
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
                                        DictRepository.getInstance().loadShortMeaning(word, WordListAdapter.this);
                                    }
                                }
                            }, 300);

                        }
                    } else {
                        holder.subtitle.setVisibility(View.GONE);
                        holder.subtitle.setText(item.getDescription());
                    }
                }


                // Bookmark button
                holder.bookmarkButton.setTag(position);
                holder.bookmarkButton.setVisibility(View.VISIBLE);
                holder.bookmarkButton.setFocusable(false);

                if (AppState.getInstance().bookmarksList.contains(item.getWord())) {
                    holder.bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
                } else {
                    holder.bookmarkButton.setImageResource(R.drawable.ic_action_star_0);
                }

                holder.bookmarkButton.setOnClickListener(bookmarkClickListener);

                // Delete button
                holder.deleteButton.setVisibility(View.GONE);

                // Speaker button
                if (item.isLoadingSound()) {
                    holder.speakerButton.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.speakerButton.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                }
                holder.speakerButton.setTag(position);
                holder.speakerFrame.setVisibility(View.GONE);
                // Speaker button
                holder.speakerButton.setTag(position);
                holder.speakerButton.setOnClickListener(wordClickListener);

                holder.deleteButton.setFocusable(false);
                holder.speakerButton.setFocusable(false);

                holder.word.setLines(1);
                holder.word.setMaxLines(1);
                holder.word.setEllipsize(null);

                holder.subtitle.setLines(1);
                holder.subtitle.setMaxLines(1);
                holder.subtitle.setEllipsize(null);
                holder.subtitle.setTypeface(null, Typeface.NORMAL);
                holder.subtitle.setTextColor(getResources().getColor(R.color.second_text_color));
                if (item.isOnlineItem()) {
                    if (item.getViewType() == 4) {
                        holder.subtitle.setVisibility(View.GONE);
                        holder.bookmarkButton.setVisibility(View.VISIBLE);
                        holder.speakerFrame.setVisibility(View.VISIBLE);
                        holder.word.setLines(0);
                        holder.word.setMaxLines(3);
                        holder.word.setEllipsize(TextUtils.TruncateAt.END);
                        holder.word.setText(item.getDescription());

                    } else {
                        holder.word.setText(getString(R.string.translate_online));
                        holder.subtitle.setVisibility(View.GONE);
                        holder.word.setTextColor(getResources().getColor(R.color.material_blue_500));
                        holder.word.setTypeface(null, Typeface.NORMAL);
                        holder.bookmarkButton.setVisibility(View.GONE);
                        holder.speakerFrame.setVisibility(View.GONE);
                    }
                    holder.subtitle.setText(item.getDescription());
                }

            } else if (viewType == 3) {
                FeatureViewHolder holder;
                if (convertView == null) {
                    holder = new FeatureViewHolder();
                    convertView = inflater.inflate(R.layout.listview_item_feature, parent, false);

                    holder.icon = (ImageView) convertView.findViewById(R.id.imgFeatureIcon);
                    holder.title = (TextView) convertView.findViewById(R.id.tvFeature);
                    holder.description = (TextView) convertView.findViewById(R.id.tvFeatureDes);
                    convertView.setTag(holder);
                } else {
                    if (convertView.getTag() instanceof FeatureViewHolder) {
                        holder = (FeatureViewHolder) convertView.getTag();
                    } else {
                        holder = new FeatureViewHolder();
                        convertView = inflater.inflate(R.layout.listview_item_feature, parent, false);

                        holder.icon = (ImageView) convertView.findViewById(R.id.imgFeatureIcon);
                        holder.title = (TextView) convertView.findViewById(R.id.tvFeature);
                        holder.description = (TextView) convertView.findViewById(R.id.tvFeatureDes);
                        convertView.setTag(holder);
                    }
                }

                WordItem2 item = items[position];

                holder.title.setText(item.getWord());
                holder.icon.setImageResource(item.getIconResource());
                holder.description.setText(item.getDescription());

            } else if (viewType == 2) {

                AdViewHolder adHolder;
                if (convertView == null) {
                    adHolder = new AdViewHolder();

                    convertView = inflater.inflate(R.layout.listview_item_native_ads_template, parent, false);

                    adHolder.bindView(convertView);

                    convertView.setTag(adHolder);
                } else {
                    if (convertView.getTag() instanceof AdViewHolder) {
                        adHolder = (AdViewHolder) convertView.getTag();
                    } else {
                        adHolder = new AdViewHolder();
                        convertView = inflater.inflate(R.layout.listview_item_native_ads_template, parent, false);

                        adHolder.bindView(convertView);

                        convertView.setTag(adHolder);
                    }
                }


                if (bottomNativeAd != null && bottomNativeAd.ads.size() > 0) {
                    ColorDrawable background = new ColorDrawable(0x00FFFFFF);
                    NativeTemplateStyle.Builder builder = new NativeTemplateStyle.Builder();
                    builder.a(background);
                    NativeTemplateStyle styles = builder.build();
                    adHolder.template.setStyles(styles);

                    adHolder.template.setNativeAd(bottomNativeAd.ads.get(0).nativeAd);
                }

            }
            return convertView;
        }

        private class WordViewHolder {
            TextView word;
            TextView subtitle;
            ImageButton bookmarkButton;
            ImageButton deleteButton;
            FrameLayout speakerFrame;
            ImageButton speakerButton;
            ProgressBar progressBar;
        }

        private class FeatureViewHolder {
            TextView title;
            TextView description;
            ImageView icon;
        }

        private class AdViewHolder {
            TemplateView template;

            public void bindView(View adView) {
                template = (TemplateView) adView.findViewById(R.id.item_template);
            }
        }
    }

}
