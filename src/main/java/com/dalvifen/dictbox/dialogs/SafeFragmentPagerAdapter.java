/*
 * Base for fragment pager adapters in which finishUpdate catches a NullPointerException thrown by
 * FragmentPagerAdapter and prints a note instead; other exceptions still propagate. Subclasses
 * supply the pages.
 */
package com.dalvifen.dictbox.dialogs;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public abstract class SafeFragmentPagerAdapter extends FragmentPagerAdapter {
    public SafeFragmentPagerAdapter(FragmentManager supportFragmentManager) {
        super(supportFragmentManager);
    }

    @Override
    public void finishUpdate(ViewGroup container) {

        try {
            super.finishUpdate(container);
        } catch (NullPointerException nullPointerException){
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }
}
