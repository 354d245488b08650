/*
 * Shows a translator's word lists as tabs: a history tab always, plus a bookmark tab unless
 * hideBookmarks is set, each backed by a new TranslatorWordListFragment. The state used here
 * (viewPager, tabStrip, pagerAdapter, editMode, currentPage, menuEdit, currentFragment,
 * hideBookmarks) is inherited from BookmarkTranslatorActivity. setupViewPager and
 * onEditModeChanged install a new adapter and then reselect currentPage.
 */
package com.dalvifen.dictbox.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalvifen.dictbox.dialogs.TranslatorWordListFragment;
import com.dalvifen.dictbox.model.BookmarkGroup;
import com.dalvifen.dictboxku.R;

import java.util.ArrayList;
import java.util.List;

public class BMSpeakAndTranslateActivity extends BookmarkTranslatorActivity {

    public class WordListPagerAdapter extends FragmentPagerAdapter {
        /**
         * The order fixes the tab positions: with bookmarks shown, position 0 is history (list
         * dbsHistory) and 1 is bookmarks (dbsBookmark); with hideBookmarks set, only position 0
         * exists.
         */
        public List<BookmarkGroup> items = new ArrayList<BookmarkGroup>();

        public WordListPagerAdapter(FragmentManager fm) {
            super(fm);
            items.add(new BookmarkGroup(getString(R.string.wordlist_history), "dbsHistory", 1));
            if (!hideBookmarks) {
                items.add(new BookmarkGroup(getString(R.string.wordlist_bookmark), "dbsBookmark", 1));
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is made on each call. When bookmarks are hidden it is read-only, and
            // while editMode is on only the page equal to currentPage gets the EDITING argument.
            TranslatorWordListFragment fragment = new TranslatorWordListFragment();
            fragment.activity = BMSpeakAndTranslateActivity.this;
            if (hideBookmarks) {
                fragment.setReadOnly(true);
            }
            Bundle bundle = new Bundle();
            bundle.putString("wordlist", items.get(position).name);
            bundle.putString("HEADER_TITLE", items.get(position).title);
            if (editMode && position == currentPage) {
                bundle.putBoolean("EDITING", true);
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).title;
        }
    }

    @Override
    public void setupViewPager() {
        // Does nothing until the pager view exists.
        if (viewPager != null) {
            pagerAdapter = new WordListPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);
            viewPager.setCurrentItem(currentPage);
        }
    }

    @Override
    public void updateMenuTitle() {
        if (menuEdit != null) {
            if (editMode) {
                menuEdit.setTitle(getString(R.string.action_done));
            } else {
                menuEdit.setTitle(getString(R.string.action_edit));
            }
        }
        // The cast holds because getItem only ever creates TranslatorWordListFragment instances.
        if (currentFragment != null) {
            ((TranslatorWordListFragment) currentFragment).setEditMode(editMode);
        }
    }

    @Override
    public void onEditModeChanged(boolean editMode) {
        if (viewPager != null) {
            this.editMode = false;
            updateMenuTitle();
            // The tabs are rebuilt only when the passed flag is true, and then the page that was
            // showing is selected again.
            if (editMode) {
                pagerAdapter = new WordListPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                tabStrip.setViewPager(viewPager);
                tabStrip.setOnPageChangeListener(this);
                viewPager.setCurrentItem(currentPage);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
