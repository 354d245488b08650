package com.dalvifen.dictbox.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictboxku.R;

/**
 * Base of the translator's word lists screen: a pager of lists with tabs, and an Edit/Done menu
 * item. The page shown is kept under WORD_LIST_TRANS_INDEX_KEY. Leaving a page in edit mode ends
 * editing and rebuilds the pages; subclasses build the pages in setupViewPager.
 */
public class BookmarkTranslatorActivity extends BannerAdActivity implements ViewPager.OnPageChangeListener {
    public boolean hideBookmarks;
    public boolean editMode;
    public int currentPage;
    public ViewPager viewPager;
    public FragmentPagerAdapter pagerAdapter;
    public PagerSlidingTabStrip tabStrip;
    public MenuItem menuEdit;
    public Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_translator);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        hideBookmarks = getIntent().getBooleanExtra("hideBookmarks", false);
        currentPage = DictBoxApp.getRootJson().optInt(AppConstants.WORD_LIST_TRANS_INDEX_KEY, 0);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setIndicatorColor(0xff2196f3);
        tabStrip.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        setupViewPager();
    }

    public void setupViewPager() {
    }

    public void updateMenuTitle() {
    }

    /** Ends edit mode; with true the pages are built again. */
    public void onEditModeChanged(boolean rebuild) {
    }

    /** The page a fragment shows when it becomes the visible one. */
    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_bookmark_translator, menu);
        menuEdit = menu.findItem(R.id.action_edit);
        menuEdit.setVisible(!hideBookmarks);
        updateMenuTitle();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            editMode = !editMode;
            updateMenuTitle();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        DictBoxApp.setPref(AppConstants.WORD_LIST_TRANS_INDEX_KEY, position);
        DictBoxApp.savePreferences();
        if (editMode) {
            onEditModeChanged(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
