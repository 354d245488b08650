/*
 * Small working replacement of GoogleNavigationDrawerMenu's drawer (org.arasthel, not served),
 * written for this project from the calls its code makes: a DrawerLayout whose content is the
 * layout's child and whose drawer is the menu list; a tapped entry goes to the listener and
 * closes the drawer.
 */
package org.arasthel.googlenavdrawermenu.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.arasthel.googlenavdrawermenu.adapters.NavigationAdapter;
import org.arasthel.googlenavdrawermenu.models.NavigationItem;

public class GoogleNavigationDrawer extends DrawerLayout {

    /** Told of the entry tapped and of the row tapped. */
    public interface OnNavigationSectionSelected {
        void onSectionSelected(NavigationItem section);

        void onItemClick(View view, int position, long id);
    }

    final ListView menuList;
    OnNavigationSectionSelected listener;

    public GoogleNavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        menuList = new ListView(context);
        menuList.setBackgroundColor(Color.WHITE);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemClick(view, position, id);
                    listener.onSectionSelected((NavigationItem) parent.getItemAtPosition(position));
                }
                closeDrawerMenu();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int width = (int) (280 * getResources().getDisplayMetrics().density);
        addView(menuList, new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.START));
    }

    public void setOnNavigationSectionSelected(OnNavigationSectionSelected listener) {
        this.listener = listener;
    }

    public void setCustomAdapter(NavigationAdapter adapter) {
        menuList.setAdapter(adapter);
    }

    /** Closes the drawer. */
    public void closeDrawerMenu() {
        closeDrawer(menuList);
    }

    /** Whether the drawer is open. */
    public boolean isDrawerMenuOpen() {
        return isDrawerOpen(menuList);
    }

    /** Opens the drawer. */
    public void openDrawerMenu() {
        openDrawer(menuList);
    }
}
