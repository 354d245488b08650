/*
 * Shows the word lists from WordListManager in a drag-and-drop list: a drop moves one list, and a
 * tap offers to rename or delete it. Each change goes through onListsChanged, which saves
 * wordLists through the manager, sets the application's wordListsChanged flag and redraws the
 * adapter. A rename ends with a call to drop that puts the renamed list back at its position.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.adapters.CopyListAdapter;
import com.dalvifen.dictbox.model.BookmarkGroup;
import com.dalvifen.dictboxku.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

/**
 * Manages the user's own word lists: a long press drags a list to another place, a tap offers to
 * rename or delete it. Every change is saved in "wordlist-info" at once, and the word lists screen
 * reloads its tabs when it comes back.
 */
public class WordListOrderActivity extends BannerAdActivity implements DragSortListView.DropListener,
        AdapterView.OnItemClickListener {
    /**
     * The list the adapter shows; its order is the order that gets saved.
     */
    List<BookmarkGroup> wordLists;
    CopyListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_list_order);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter wraps this same list object, so changes to it show after
        // notifyDataSetChanged.
        wordLists = WordListManager.getInstance().getWordListInfo();
        adapter = new CopyListAdapter(wordLists);
        DragSortListView listView = (DragSortListView) findViewById(R.id.dragSortListView);
        listView.setAdapter(adapter);
        listView.setDropListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void drop(int from, int to) {
        // Removing and then inserting moves the item: from 3 to 0 in [A, B, C, D] gives [D, A, B,
        // C].
        wordLists.add(to, wordLists.remove(from));
        onListsChanged();
    }

    void onListsChanged() {
        WordListManager.getInstance().saveWordListInfo(wordLists);
        // This flag is how the word lists screen learns it must reload its tabs.
        DictBoxApp.getInstance().wordListsChanged = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        String[] actions = {getString(R.string.action_rename), getString(R.string.action_delete)};
        new AlertDialog.Builder(this)
                .setTitle(wordLists.get(position).title)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Position 0 of actions is rename and position 1 is delete.
                        if (which == 0) {
                            askNewName(position);
                        } else {
                            confirmDelete(wordLists.get(position));
                        }
                    }
                }).show();
    }

    void askNewName(final int position) {
        final BookmarkGroup group = wordLists.get(position);
        final EditText nameEdit = new EditText(this);
        nameEdit.setSingleLine(true);
        // Prefilled with the list's current title.
        nameEdit.setText(group.title);
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_rename)
                .setView(nameEdit)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameEdit.getText().toString();
                        WordListManager manager = WordListManager.getInstance();
                        // A name with a blocked character, or one another list already uses, is
                        // refused with a toast; the dialog still closes and the list keeps its
                        // name.
                        if (!AppUtils.hasNoBlockedChars(name) || manager.findList(name) != null) {
                            Toast.makeText(WordListOrderActivity.this,
                                    getString(R.string.msg_list_name_taken, name), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The manager finds the list to rename by its name field, not by the title
                        // shown.
                        manager.renameList(manager.getOrCreateList(group.name), name);
                        // the renamed list is recorded last: it goes back to its place
                        drop(wordLists.size() - 1, position);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    void confirmDelete(final BookmarkGroup group) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_confirm_delete_list, group.title))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes by name, then saves wordLists, sets the flag and redraws.
                        WordListManager.getInstance().deleteList(group.name);
                        onListsChanged();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
