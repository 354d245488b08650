/*
 * Small working replacement of GoogleNavigationDrawerMenu's drawer (org.arasthel, not served),
 * written for this project with the names its callers use: a DrawerLayout whose content is the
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

import org.arasthel.googlenavdrawermenu.a.a_2;
import org.arasthel.googlenavdrawermenu.a.c_2;

public class GoogleNavigationDrawer extends DrawerLayout {

    /** Told of the entry tapped (a(section)) and of the row tapped. */
    public interface b_2 {
        void a(c_2 section);

        void a(View view, int position, long id);
    }

    final ListView menuList;
    b_2 listener;

    public GoogleNavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        menuList = new ListView(context);
        menuList.setBackgroundColor(Color.WHITE);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.a(view, position, id);
                    listener.a((c_2) parent.getItemAtPosition(position));
                }
                e();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int width = (int) (280 * getResources().getDisplayMetrics().density);
        addView(menuList, new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.START));
    }

    public void setOnNavigationSectionSelected(b_2 listener) {
        this.listener = listener;
    }

    public void setCustomAdapter(a_2 adapter) {
        menuList.setAdapter(adapter);
    }

    /** Closes the drawer. */
    public void e() {
        closeDrawer(menuList);
    }

    /** Whether the drawer is open. */
    public boolean f() {
        return isDrawerOpen(menuList);
    }

    /** Opens the drawer. */
    public void i() {
        openDrawer(menuList);
    }
}
