/*
 * Shows the installed dictionaries from DictManager in a drag-sortable list. Each row has a switch
 * that enables or disables the dictionary, and a delete button that asks for confirmation first.
 * onCreateView sets up the host activity's menu and the DragSortListView, then refreshDictList
 * builds a new adapter over DictManager's list. A drop reorders the adapter and passes the same
 * pair of indices to DictManager.moveDict. A confirmed delete rebuilds the list, and preferences
 * are written whenever the fragment pauses.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.dalvifen.dictboxku.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

public class DictsManagerFragment extends Fragment {
    DragSortListView listView;
    DictListAdapter adapter;

    /**
     * Called after a row is dragged from index which to index to. The adapter is changed first so
     * the row appears at its new place, then DictManager gets the same indices. For example,
     * dragging row 0 to 2 removes that dictionary and reinserts it at index 2.
     */
    private DragSortListView.DropListener dropListener =
        new DragSortListView.DropListener() {
            @Override
            public void drop(int which, int to) {
                BaseDict obj = adapter.getItem(which);
                adapter.remove(obj);
                adapter.insert(obj, to);
                DictManager dictManager = DictManager.getInstance();
                dictManager.moveDict(which, to);
            }
        };

    private DragSortListView.RemoveListener removeListener =
        new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
            }
        };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DictBoxApp.logEvent("dicts_fragment_create", 1.0);
        // The cast requires the host to be a DictsManagerActivity. menuResId is set before
        // supportInvalidateOptionsMenu so the rebuilt options menu uses this screen's menu
        // resource.
        final DictsManagerActivity activity = (DictsManagerActivity)getActivity();
        getActivity().setTitle(getString(R.string.installed_dicts));
        activity.menuResId = R.menu.activity_dicts_manager;
        activity.supportInvalidateOptionsMenu();


        View rootView = inflater.inflate(R.layout.fragment_dicts_new, container, false);
        listView = (DragSortListView)rootView.findViewById(R.id.dragSortListView);

        com.mobeta.android.dslv.SimpleFloatViewManager floatManager = new com.mobeta.android.dslv.SimpleFloatViewManager(listView);
        // A color value of 0 is fully transparent, so the dragged row has no filled backdrop.
        floatManager.setBackgroundColor(0);
        listView.setFloatViewManager(floatManager);
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);

        // This must follow the findViewById above, because refreshDictList attaches its adapter to
        // listView.
        refreshDictList();

        return rootView;

    }

    @Override
    public void onPause() {
        super.onPause();
        DictBoxApp.savePreferences();
    }

    /**
     * Builds a new adapter on each call instead of updating the old one, so the rows match
     * whatever DictManager returns at that moment, for example right after a deletion.
     */
    public void refreshDictList() {
        List<BaseDict> dicts = DictManager.getInstance().getDicts();
        adapter = new DictListAdapter(getActivity(), R.layout.listview_item_dict, dicts);
        listView.setAdapter(adapter);
    }

    /**
     * getView reads items, which is the same list object given to the ArrayAdapter superclass, so
     * the remove and insert made on a drop change what the rows show.
     */
    public class DictListAdapter extends ArrayAdapter<BaseDict> {
        List<BaseDict> items = null;
        int resourceId;
        Context context;

        public DictListAdapter(Context context, int resource, List<BaseDict> objects) {
            super(context, resource, objects);
            this.items = objects;
            this.resourceId = resource;
            this.context = context;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // The stored context is cast to Activity to reach its inflater, so the adapter
                // must be built with an Activity, as refreshDictList does.
                LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
                view = inflater.inflate(resourceId, parent, false);

            }

            final BaseDict dict = items.get(position);

            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(dict.getTitle());
            textView.setTag(dict.getId());

            SwitchCompat switchButton = (SwitchCompat) view.findViewById(R.id.switchButton);

            // A recycled row still carries the previous dictionary's listener. Without clearing it
            // first, setChecked would fire that listener and change the wrong dictionary's
            // disabled flag.
            switchButton.setOnCheckedChangeListener(null);
            switchButton.setChecked(false);
            switchButton.setChecked(!dict.isDisabled());

            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
                    // The switch shows "enabled", so its value is stored inverted: checked means
                    // not disabled.
                    dict.setDisabled(!b);
                }
            });


            ImageButton buttonDelete = (ImageButton) view.findViewById(R.id.buttonDelete);
            boolean shouldHide =  dict.isBuiltIn() || dict.getId().equals("notedict");

            // INVISIBLE keeps the button's space, unlike GONE, so rows with and without a delete
            // button keep the same layout.
            if (shouldHide)
                buttonDelete.setVisibility(View.INVISIBLE);
            else
                buttonDelete.setVisibility(View.VISIBLE);


            buttonDelete.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes button clicked
                                    DictManager.getInstance().deleteDict(dict.getId());
                                    refreshDictList();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The prompt is the resource text, then the dictionary title, then a closing
                    // quote and question mark. Only the positive button deletes.
                    builder.setMessage( getString(R.string.msg_confirm_delete_items) + dict.getTitle() + "'?")
                            .setPositiveButton(getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(getString(R.string.no), dialogClickListener).show();
                }
            });

            return view;
        }

    }

}
