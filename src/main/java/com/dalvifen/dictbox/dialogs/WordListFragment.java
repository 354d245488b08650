/*
 * Shows the words of one named word list in a ListView, lets the user select rows to copy into
 * another list or delete, and plays a word's audio from its row. reloadWords clones the list,
 * sorts it by the SORTBY value kept in the app's root JSON, may insert one native-ad row, and
 * wraps the result in a new WordAdapter; deleteWordAndRefresh and DeleteWordsTask rebuild the
 * adapter the same way after changing the list. Selection state lives on the ListedWord objects
 * themselves, and the editing flag decides whether checkboxes and the select-all button appear.
 * Copy and delete run as AsyncTasks handed to the hosting BookmarkActivity, which must be the host
 * since it is cast to that type. A speaker tap records a timestamp key in pendingPositions, and a
 * SoundItemCompleted event received through EventBus between onStart and onStop uses that key to
 * clear the row's progress marker.
 */
package com.dalvifen.dictbox.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dictbox.admobnativeadsadvancelib.NativeAdsManager;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictManager;
import com.dalvifen.dictbox.ImageSearchSource;
import com.dalvifen.dictbox.SoundPlayer;
import com.dalvifen.dictbox.StringCallback;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordItem;
import com.dalvifen.dictbox.ListedWord;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.model.BookmarkGroup;
import com.dalvifen.dictbox.model.ByCountComparator;
import com.dalvifen.dictbox.model.ByDateComparator;
import com.dalvifen.dictbox.model.ByWordComparator;
import com.dalvifen.dictbox.model.SoundItemCompleted;
import com.dalvifen.dictboxku.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class WordListFragment
   extends Fragment
   implements AdapterView.OnItemClickListener, WordListDialog.WordListListener,
   AdapterView.OnItemLongClickListener
{
   ListView listView;
   /**
    * Replaced with a new instance on every reload, single delete and delete-task completion; the
    * copy and delete tasks read whichever adapter is current when they run.
    */
   WordAdapter adapter;
   TextView copyButton;
   TextView deleteButton;
   TextView selectAllButton;

   /**
    * Row index read from the root JSON under SCROLL_INDEX_KEY; getView writes the first visible
    * position there each time it binds a word row, so the next reload returns near the same place.
    */
   int scrollPosition;
   /**
    * Maps the millisecond key returned by recordPosition to a row index; the map is raw-typed, so
    * values are cast back to Integer when read.
    */
   Map pendingPositions; // store the ongoing audio play positions

   /**
    * Set from outside; setUserVisibleHint registers this fragment as the edit listener only when
    * this reference is non-null.
    */
   public BookmarkActivity activity;
   /**
    * When true, rows show checkboxes and hide speaker buttons, and the select-all button is
    * visible; it starts from the EDITING argument and is changed by long press, setEditing and
    * DeleteWordsTask.
    */
   boolean editing = false;
   /**
    * Read from the FLASHCARD_PREVIEW_MODE argument; when true the list gets no click or long-click
    * listeners, so rows can neither open a word nor start selection.
    */
   boolean flashcardPreview = false;
   /**
    * Replaced in onCreate by the wordlist argument and used as the key for every WordListManager
    * lookup and save in this fragment.
    */
   String wordListName = "History";
   /**
    * Read once from the host activity in onCreateView; when true getView tints each speaker button
    * near-white.
    */
   boolean darkMode = false;

   /**
    * One listener shared by every speaker button; the row index comes from the tag that getView
    * sets on the button at each bind.
    */
   View.OnClickListener speakerClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(final View v)
      {
         int index = (Integer) v.getTag();
         // Indexes at or past the current count are ignored instead of reading past the items
         // array.
         if (index >= adapter.getCount())
         {
            return;
         }
         final WordEntry item = (WordEntry) adapter.getItem(index);
         // Marking the item makes getView show the progress bar in place of the speaker button
         // until onMessageEvent or a reload clears it.
         item.marked = true;
         adapter.notifyDataSetChanged();

         // The key from recordPosition travels with the play request so the completion event can
         // be matched back to this row.
         SoundPlayer.getInstance().playWord(item.getWord(), false,
               recordPosition(index));
      }
   };

   /**
    * The key is the current time in milliseconds and it is also passed to playWord. A SoundItemCompleted
    * carrying the same key clears the row's marker. Two taps in the same millisecond share one
    * key, so the later index overwrites the earlier one.
    */
   private long recordPosition(int index)
   {
      long currentMills = System.currentTimeMillis();
      pendingPositions.put(currentMills, index);
      return currentMills;
   }

   /**
    * The argument only appears in the log line. Copy and delete become visible as soon as one
    * selected WordEntry is found; if none is, both are hidden, so it can be called after any
    * selection change to resync the two buttons.
    */
   final void updateSelectionButtons(int i)
   {
      Log.d("text", "showCopyTextView" + i);
      boolean foundSelection = false;
      if (adapter != null)
      {
         for (int k = 0; k < adapter.getCount(); k++)
         {
            if (adapter.getItem(k) instanceof WordEntry)
            {
               ListedWord item = (ListedWord) adapter.getItem(k);
               if (item.isSelected())
               {
                  foundSelection = true;
                  copyButton.setVisibility(View.VISIBLE);
                  deleteButton.setVisibility(View.VISIBLE);
                  break;
               }
            }
         }
      }

      if (!foundSelection)
      {
         copyButton.setVisibility(View.GONE);
         deleteButton.setVisibility(View.GONE);
      }
   }

   /**
    * Any task the activity is already running is cancelled first, and the new task is handed to
    * the activity through setCopyTask before it starts.
    */
   private void deleteSelectedWords()
   {
      if (this.getActivity() != null)
      {
         ((BookmarkActivity) getActivity()).cancelRunningTask();
         DeleteWordsTask task = new DeleteWordsTask();
         ((BookmarkActivity) getActivity()).setCopyTask(task);
         AppUtils.executeParallel(task, new String[0]);
      }
   }

   /**
    * Collects selected WordEntry rows in display order; used when the user picks a new list as the
    * copy target.
    */
   private List<ListedWord> getSelectedWords()
   {
      List<ListedWord> selectedWords = new ArrayList<ListedWord>();
      for (int k = 0; k < adapter.getCount(); k++)
      {
         if (adapter.getItem(k) instanceof WordEntry)
         {
            ListedWord item = (ListedWord) adapter.getItem(k);
            if (item.isSelected())
            {
               selectedWords.add(item);
            }
         }
      }

      return selectedWords;
   }

   /**
    * Resets the playback marker on every WordEntry row so no progress bar carries over into a
    * rebuilt list.
    */
   private void clearHighlights()
   {
      if (adapter != null)
      {
         for (int k = 0; k < adapter.getCount(); k++)
         {
            if (adapter.getItem(k) instanceof WordEntry)
            {
               WordEntry item = (WordEntry) adapter.getItem(k);
               item.marked = false;
            }
         }
      }
   }

   /**
    * Clears the selected flag on every WordEntry row; the caller must refresh the adapter for the
    * checkboxes to follow.
    */
   private void deselectAll()
   {
      if (adapter != null)
      {
         for (int k = 0; k < adapter.getCount(); k++)
         {
            if (adapter.getItem(k) instanceof WordEntry)
            {
               ListedWord item = (ListedWord) adapter.getItem(k);
               item.setSelected(false);
            }
         }
      }
   }

   /**
    * Hides all three selection buttons, including select-all, which updateSelectionButtons never
    * touches.
    */
   private void hideSelectionButtons()
   {
      copyButton.setVisibility(View.GONE);
      deleteButton.setVisibility(View.GONE);
      selectAllButton.setVisibility(View.GONE);
   }

   /**
    * Sets the flag on every WordEntry row without touching the buttons or redrawing; the
    * select-all click handler does both afterwards.
    */
   private void selectAll()
   {
      if (adapter != null)
      {
         for (int k = 0; k < adapter.getCount(); k++)
         {
            if (adapter.getItem(k) instanceof WordEntry)
            {
               ListedWord item = (ListedWord) adapter.getItem(k);
               item.setSelected(true);
            }
         }
      }
   }

   @Override
   public void onAttach(Context context)
   {
      super.onAttach(context);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // getArguments() is used without a null check, so the fragment must be created with a Bundle
      // holding the wordlist key; missing boolean keys default to false.
      wordListName = getArguments().getString("wordlist");
      String headerTitle = wordListName;
      if (getArguments().getString("HEADER_TITLE") != null)
      {
         headerTitle = getArguments().getString("HEADER_TITLE");
      }
      editing = getArguments().getBoolean("EDITING", false);
      flashcardPreview = getArguments().getBoolean("FLASHCARD_PREVIEW_MODE", false);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState)
   {
      // Inflate the layout for this fragment
      ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_wordlist,
            container, false);

      // In flashcard preview mode rows are not wired to the tap or long-press handlers below.
      this.listView = (ListView) rootView.findViewById(R.id.listViewWords);
      if (!flashcardPreview)
      {
         this.listView.setOnItemClickListener(this);
         this.listView.setOnItemLongClickListener(this);
      }

      this.copyButton = (TextView) rootView.findViewById(R.id.tv_Copy);
      this.copyButton.setVisibility(View.GONE);
      // Opens the list picker with this fragment as its listener and the current list as
      // currentList; the chosen target comes back through onListOpened.
      this.copyButton.setOnClickListener(new View.OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            CopyToDialog listDialog = new CopyToDialog();
            listDialog.currentList = wordListName;
            listDialog.setListener(WordListFragment.this);
            listDialog.show(fm, "CopyToWordListDialog");
         }
      });

      this.deleteButton = (TextView) rootView.findViewById(R.id.tv_Delete);
      this.deleteButton.setVisibility(View.GONE);
      this.deleteButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // One listener serves both buttons; only the positive button deletes, and No just
            // closes the dialog.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  if (which == DialogInterface.BUTTON_POSITIVE)
                  {
                     deleteSelectedWords();
                  }
               }
            };
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                  .setMessage(getString(R.string.msg_confirm_delete_word))
                  .setPositiveButton(getString(R.string.yes), listener)
                  .setNegativeButton(getString(R.string.no), listener).show();
         }
      });

      this.selectAllButton = (TextView) rootView.findViewById(R.id.tv_SelectAll);
      this.selectAllButton.setVisibility(View.GONE);
      this.selectAllButton.setOnClickListener(new View.OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            // Selects every word, redraws so the checkboxes turn on, hides select-all, then
            // resyncs copy and delete, which appear if at least one word row exists.
            selectAll();
            adapter.notifyDataSetChanged();
            selectAllButton.setVisibility(View.GONE);
            updateSelectionButtons(1);
         }
      });

      // The host is cast to BannerAdActivity here and to BookmarkActivity elsewhere, so it must be
      // both.
      if (this.getActivity() != null)
      {
         darkMode = ((BannerAdActivity) this.getActivity()).isNightMode();
      }

      // The first load discards any selection left on the ListedWord objects from earlier use,
      // then the buttons are set for the starting editing state without deselecting a second time.
      reloadWords(true);
      setSelectionMode(false);
      return rootView;
   }

   @Override
   public void onItemClick(AdapterView<?> parent, final View view, int position,
         long id)
   {
      // Sends the tapped word and the current first visible row back to the activity; any
      // exception, such as a host of another type, is printed and the tap is otherwise ignored.
      try
      {
         ListedWord item = (ListedWord) parent.getItemAtPosition(position);
         ((BookmarkActivity) this.getActivity()).finishWithResult(item.getWord(),
               listView.getFirstVisiblePosition());
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   @Override
   public boolean onItemLongClick(AdapterView<?> parent, final View view,
         int position, long id)
   {
      // Switches to edit mode: select-all appears, the redraw shows checkboxes, the activity
      // enters its edit mode, and the pressed row becomes the first selection. Returning true
      // consumes the long press so no item click follows it.
      editing = true;
      setSelectionMode(true);
      adapter.notifyDataSetChanged();

      ((BookmarkActivity) this.getActivity()).enterEditMode();
      adapter.toggleSelection(position);
      return true;
   }

   /**
    * Runs on the main thread because it redraws the list. Keys not in the map, including those
    * dropped by the last reload, are ignored, and the index is bounds-checked because the adapter
    * may have been replaced by a shorter one.
    */
   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onMessageEvent(SoundItemCompleted event)
   {
      if (pendingPositions == null || !pendingPositions.containsKey(event.requestId))
      {
         return;
      }
      int index = (Integer) pendingPositions.get(event.requestId);
      if (adapter != null && index < adapter.getCount())
      {
         if (adapter.getItem(index) instanceof WordEntry)
         {
            WordEntry item = (WordEntry) adapter.getItem(index);
            item.marked = false;
            adapter.notifyDataSetChanged();
         }
      }
   }

   @Override
   public void onStart()
   {
      super.onStart();
      // Registration follows the started state, so completion events arriving while stopped are
      // not received and their rows stay marked until a reload calls clearHighlights.
      EventBus.getDefault().register(this);
   }

   @Override
   public void onStop()
   {
      super.onStop();
      EventBus.getDefault().unregister(this);
   }

   @Override
   public void setUserVisibleHint(boolean isVisibleToUser)
   {
      super.setUserVisibleHint(isVisibleToUser);
      // Only when this page becomes visible and the activity reference has been set does it
      // register itself through setEditListener.
      if (isVisibleToUser && this.activity != null)
      {
         this.activity.setEditListener(this);
      }
   }

   /**
    * With editing on only select-all is shown, since copy and delete wait for a selection. With
    * editing off every button is hidden, and selections are cleared only when cancelSelection is
    * true.
    */
   private void setSelectionMode(boolean cancelSelection)
   {
      if (editing)
      {
         this.selectAllButton.setVisibility(View.VISIBLE);
      }
      else
      {
         hideSelectionButtons();
         if (cancelSelection)
         {
            deselectAll();
         }
      }
   }

   /**
    * ignoreLastSelection decides whether selections stored on the ListedWord objects survive the
    * rebuild.
    */
   private void reloadWords(boolean ignoreLastSelection)
   {
      Log.d("text", "WordListFragment:" + wordListName);
      WordList wl = WordListManager.getInstance().getOrCreateList(wordListName);
      // ArrayList.clone is shallow: sorting the copy leaves the list's own order untouched, while
      // rows still share the same ListedWord objects, so selection and markers set through the
      // adapter land on the list's entries.
      ArrayList<ListedWord> mArray = (ArrayList<ListedWord>) ((ArrayList) wl.words).clone();
      Comparator<ListedWord> cmpDate = new ByDateComparator();
      Comparator<ListedWord> cmpCount = new ByCountComparator();
      Comparator<ListedWord> cmpWord = new ByWordComparator();
      // Any SORTBY other than By Count or By Word sorts by date. For By Word the first test picks
      // the date comparator and the second replaces it with the word comparator.
      Comparator<ListedWord> cmp = this.getSortOrder().equals("By Count")
            ? cmpCount : cmpDate;
      cmp = this.getSortOrder().equals("By Word") ? cmpWord : cmp;
      Collections.sort(mArray, cmp);
      // The ad row is inserted after sorting so it keeps a fixed slot instead of being ordered
      // with the words.
      addAdPlaceholder(mArray);

      adapter = new WordAdapter(this.getActivity(),
            mArray.toArray(new ListedWord[0]));
      if (ignoreLastSelection)
      {
         deselectAll();
      }
      clearHighlights();
      // A fresh map drops keys from before the reload, so late SoundItemCompleted events cannot unmark rows that
      // have since moved.
      pendingPositions = new HashMap<>();

      listView.setAdapter(adapter);
      try
      {
         // getInt throws when the key is missing or not a number, and that case falls back to the
         // top of the list.
         scrollPosition = DictBoxApp.getRootJson().getInt(AppConstants.SCROLL_INDEX_KEY);
      }
      catch (JSONException e)
      {
         e.printStackTrace();
         scrollPosition = 0;
      }
      final int scrollPos = scrollPosition;
      // The pixel offset comes from whatever child is first in the list at this moment, or zero if
      // there is none.
      int top = 0;
      View v = listView.getChildAt(0);
      if (v != null)
      {
         top = v.getTop();
      }
      final int scrollPosY = top;

      // The scroll is applied 300 ms later so it runs after the list has had time to lay out the
      // new adapter's rows.
      listView.postDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            listView.setSelectionFromTop(scrollPos, scrollPosY);
         }
      }, 300);
   }

   /**
    * Nothing is added for pro users or while no native ad is loaded. A placeholder of kind 2 goes
    * to index 2 when there are more than three words, e.g. five words give word, word, ad, word,
    * word, word; with three or fewer it is appended, so three words put the ad at index 3.
    */
   private void addAdPlaceholder(ArrayList<ListedWord> mArray)
   {
      if (DictBoxApp.isProUser())
      {
         return;
      }

      NativeAdsManager homeNativeAds = DictBoxApp.getInstance().getAdmobNativeAds();
      if (homeNativeAds == null || homeNativeAds.ads.size() <= 0)
      {
         return;
      }
      WordItem ad = new WordItem("", null);
      ad.kind = 2;
      if (mArray.size() > 3)
      {
         mArray.add(2, ad);
      }
      else
      {
         mArray.add(ad);
      }
   }

   /**
    * Returns the stored SORTBY string; on first use it writes By Date into the root JSON so later
    * calls and new adapters agree. If that put fails, By Date is still returned.
    */
   public String getSortOrder()
   {
      if (DictBoxApp.getRootJson().has("SORTBY"))
      {
         return DictBoxApp.getRootJson().optString("SORTBY");
      }

      String sortOrder = "By Date";
      try
      {
         DictBoxApp.getRootJson().put("SORTBY", sortOrder);
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }

      return sortOrder;
   }

   /**
    * Passes the word to removeWordWithActions and saves the list before rebuilding, so the rows reflect
    * what was just written.
    */
   public void deleteWordAndRefresh(String word)
   {
      WordList wl = WordListManager.getInstance().getOrCreateList(wordListName);
      wl.removeWordWithActions(word);
      WordListManager.getInstance().saveListToFile(wordListName, wl);

      // Same sort rule as reloadWords, but selections, markers and pendingPositions are left as
      // they are.
      ArrayList<ListedWord> mArray = (ArrayList<ListedWord>) ((ArrayList) wl.words).clone();
      Comparator<ListedWord> cmpDate = new ByDateComparator();
      Comparator<ListedWord> cmpCount = new ByCountComparator();
      Comparator<ListedWord> cmpWord = new ByWordComparator();
      Comparator<ListedWord> cmp = this.getSortOrder().equals("By Count")
            ? cmpCount : cmpDate;
      cmp = this.getSortOrder().equals("By Word") ? cmpWord : cmp;
      Collections.sort(mArray, cmp);

      // Captured before the rebuild and reapplied with setSelection, which keeps the row but drops
      // the pixel offset.
      int position = listView.getFirstVisiblePosition();
      addAdPlaceholder(mArray);
      adapter = new WordAdapter(this.getActivity(),
            mArray.toArray(new ListedWord[0]));

      listView.setAdapter(adapter);
      listView.setSelection(position);
   }

   /**
    * Binds word rows and ad rows to views and receives asynchronously loaded meanings through
    * StringCallback.onResult. Item ids are plain positions, so they change whenever the array is
    * rebuilt.
    */
   public class WordAdapter
      extends BaseAdapter
      implements StringCallback
   {
      public ListedWord[] items = null;
      /**
       * Captured from getSortOrder at construction, so a changed sort order affects count labels
       * only in adapters built afterwards.
       */
      String sortOrder = "";
      Context context;
      LayoutInflater inflater;

      public WordAdapter(Context context, ListedWord[] arrayWordItems)
      {
         super();
         items = arrayWordItems;
         this.context = context;
         inflater = LayoutInflater.from(context);
         sortOrder = getSortOrder();
      }

      /**
       * Flips the item's flag and resyncs copy and delete; it does not redraw the list itself.
       */
      public void toggleSelection(int position)
      {
         final ListedWord item = items[position];
         if (item.isSelected())
         {
            item.setSelected(false);
         }
         else
         {
            item.setSelected(true);
         }
         updateSelectionButtons(2);
      }

      @Override
      public int getCount()
      {
         if (items != null)
            return items.length;
         return 0;
      }

      @Override
      public Object getItem(int position)
      {
         return items[position];
      }

      @Override
      public long getItemId(int position)
      {
         return position;
      }

      /**
       * The item's kind doubles as the view type: 1 for word rows and 2 for the ad placeholder,
       * matching the cases in getView.
       */
      @Override
      public int getItemViewType(int position)
      {
         return items[position].getKind();
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent)
      {
         WordViewHolder holder = null;
         AdViewHolder adHolder = null;
         int type = getItemViewType(position);
         View view = convertView;
         switch (type)
         {
            case 1: // word item

               // A recycled view is reused only if its tag is a WordViewHolder; an ad row handed
               // back by the list is replaced by a freshly inflated word layout.
               if (view == null)
               {
                  holder = new WordViewHolder();
                  view = inflater.inflate(R.layout.listview_item_word, parent, false);
                  holder.title = (TextView) view.findViewById(R.id.textView);
                  holder.subtitle = (TextView) view.findViewById(R.id.textViewSub);
                  ImageButton bookMark = (ImageButton) view.findViewById(R.id.listBookMark);
                  holder.wordDeleteButton = (ImageButton) view.findViewById(R.id.buttonDelete);
                  FrameLayout speakerLayout = (FrameLayout) view.findViewById(R.id.frameSpeaker);
                  holder.selectionCheckBox = (CheckBox) view.findViewById(R.id.checkBoxSelection);
                  holder.wordImage = (ImageView) view.findViewById(R.id.imageViewWord);
                  holder.speakerButton = (ImageButton) view.findViewById(R.id.buttonSpeaker);
                  holder.soundProgressBar = (ProgressBar) view.findViewById(R.id.soundProgressBar);
                  view.setTag(holder);
               }
               else
               {
                  if (convertView.getTag() instanceof WordViewHolder)
                  {
                     holder = (WordViewHolder) convertView.getTag();
                  }
                  else
                  {
                     holder = new WordViewHolder();
                     view = inflater.inflate(R.layout.listview_item_word, parent, false);
                     holder.title = (TextView) view.findViewById(R.id.textView);
                     holder.subtitle = (TextView) view.findViewById(R.id.textViewSub);
                     ImageButton bookMark = (ImageButton) view.findViewById(R.id.listBookMark);
                     holder.wordDeleteButton = (ImageButton) view.findViewById(R.id.buttonDelete);
                     FrameLayout speakerLayout = (FrameLayout) view.findViewById(R.id.frameSpeaker);
                     holder.selectionCheckBox = (CheckBox) view.findViewById(R.id.checkBoxSelection);
                     holder.wordImage = (ImageView) view.findViewById(R.id.imageViewWord);
                     holder.speakerButton = (ImageButton) view.findViewById(R.id.buttonSpeaker);
                     holder.soundProgressBar = (ProgressBar) view.findViewById(R.id.soundProgressBar);
                     view.setTag(holder);
                  }
               }

               final ListedWord item = (ListedWord) getItem(position);
               final String word = item.getWord();

               // checkbox
               holder.selectionCheckBox.setOnCheckedChangeListener(null);
               // The old listener had to be removed first: a recycled checkbox still carries the
               // listener of the row it showed before, and setChecked would otherwise write this
               // row's state into that other item.
               if (item.isSelected())
               {
                  holder.selectionCheckBox.setChecked(true);
               }
               else
               {
                  holder.selectionCheckBox.setChecked(false);
               }
               holder.selectionCheckBox.setOnCheckedChangeListener(
                     new CompoundButton.OnCheckedChangeListener()
                     {
                        @Override
                        public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
                        {
                           item.setSelected(isChecked);
                           updateSelectionButtons(3);
                        }
                     });

               if (editing)
               {
                  holder.selectionCheckBox.setVisibility(View.VISIBLE);
               }
               else
               {
                  holder.selectionCheckBox.setVisibility(View.GONE);
               }

               holder.title.setText(word);
               // In By Count order a count above 1 is appended, e.g. a word seen 3 times shows as
               // apple (3); a count of 1 shows the bare word.
               if (sortOrder.equals("By Count"))
               {
                  if (item.getCount() > 1)
                  {
                     holder.title.setText(word + " (" + item.getCount() + ")");
                  }
               }
               // Passing the current typeface keeps its family while forcing bold on every bind.
               holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);
               holder.title.setTag(word);

               // Subtitle priority: user notes with <br/> turned into line breaks, then the item's
               // own meaning, then the dictionary cache, then a delayed lookup. Below API 11 only
               // notes are shown.
               holder.subtitle.setVisibility(View.GONE);
               if (!item.getNotes().equals(""))
               {
                  holder.subtitle.setVisibility(View.VISIBLE);
                  holder.subtitle.setText(item.getNotes().replace("<br/>", "\n"));
               }
               else if (Build.VERSION.SDK_INT >= 11)
               {
                  if (item.getMeaning() != null && item.getMeaning().length() > 0)
                  {
                     holder.subtitle.setVisibility(View.VISIBLE);
                     holder.subtitle.setText(item.getMeaning());
                  }
                  else if (DictManager.getInstance().hasCachedMeaning(word))
                  {
                     holder.subtitle.setVisibility(View.VISIBLE);
                     holder.subtitle
                           .setText(DictManager.getInstance().getCachedMeaning(word));
                  }
                  else
                  {
                     // The subtitle is made visible but empty while the meaning is fetched.
                     holder.subtitle.setVisibility(View.VISIBLE);
                     holder.subtitle.setText("");
                     // A Handler built with no arguments uses the current thread's looper, which
                     // during binding is the main thread.
                     Handler handler = new Handler();
                     //Post delayed and check if it is showing on screen
                     handler.postDelayed(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           // Rows scrolled out of view during the 300 ms wait are skipped, so fast
                           // scrolling does not start a lookup for every row passed; the result
                           // arrives at onResult.
                           if (position <listView.getFirstVisiblePosition() ||
                                   position>listView.getLastVisiblePosition()){
                              return;
                           }
                           DictManager.getInstance()
                                   .loadMeaningAsync(word, WordAdapter.this);
                        }
                     }, 300);

                  }
               }
               DictManager.getInstance().getBuiltinDict();

               // image
               String path = ImageSearchSource.getThumbPath(word);
               // When the thumbnail file exists it is decoded with default options on the main
               // thread at every bind; rows without one hide the image view.
               File file = new File(path);
               if (file.exists())
               {
                  Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                  holder.wordImage.setImageBitmap(bitmap);
                  holder.wordImage.setVisibility(View.VISIBLE);
               }
               else
               {
                  holder.wordImage.setVisibility(View.GONE);
               }

               // delete button
               holder.wordDeleteButton.setVisibility(View.GONE);

               // Wraps the speaker background and tints it; each dark-mode bind wraps and tints
               // the current background again.
               if (darkMode)
               {
                  Drawable wrapDrawable = DrawableCompat
                        .wrap(holder.speakerButton.getBackground());
                  DrawableCompat.setTint(wrapDrawable,
                        ContextCompat.getColor(context, R.color.near_white));
                  holder.speakerButton.setBackground(wrapDrawable);
               }

               holder.speakerButton
                     .setVisibility(editing ? View.GONE : View.VISIBLE);
               // A marked row swaps the speaker for a progress bar even in edit mode; otherwise
               // the speaker follows the editing flag.
               if (item.isMarked())
               {
                  holder.speakerButton.setVisibility(View.GONE);
                  holder.soundProgressBar.setVisibility(View.VISIBLE);
               }
               else
               {
                  holder.speakerButton.setVisibility(editing ? View.GONE : View.VISIBLE);
                  holder.soundProgressBar.setVisibility(View.GONE);
               }

               // speakerClickListener reads this tag back, so it must be reset on every bind of a
               // recycled view.
               holder.speakerButton.setTag(position);
               // events on item view
               holder.wordDeleteButton
                     .setOnClickListener(new DeleteWordClickListener(word));

               holder.speakerButton.setOnClickListener(speakerClickListener);
               // Focusable buttons inside a ListView row stop the row from receiving item clicks,
               // so both are made non-focusable.
               holder.wordDeleteButton.setFocusable(false);
               holder.speakerButton.setFocusable(false);

               try
               {
                  // Every word-row bind records the current first visible position; reloadWords
                  // reads this value later to restore the scroll.
                  DictBoxApp.getRootJson().put(AppConstants.SCROLL_INDEX_KEY,
                        listView.getFirstVisiblePosition());
               }
               catch (JSONException e)
               {
                  e.printStackTrace();
               }

               break;

            case 2: // native ads
               // Same recycling rule as word rows, keyed on AdViewHolder instead.
               if (view == null)
               {
                  adHolder = new AdViewHolder();
                  view = inflater.inflate(R.layout.listview_item_native_ads_template, parent,
                        false);
                  adHolder.bindViews(view);
                  view.setTag(adHolder);
               }
               else
               {
                  if (convertView.getTag() instanceof AdViewHolder)
                  {
                     adHolder = (AdViewHolder) convertView.getTag();
                  }
                  else
                  {
                     adHolder = new AdViewHolder();
                     view = inflater.inflate(R.layout.listview_item_native_ads_template, parent,
                           false);
                     adHolder.bindViews(view);
                     view.setTag(adHolder);
                  }
               }

               NativeAdsManager homeNativeAds = DictBoxApp.getInstance().getAdmobNativeAds();
               // The first loaded ad fills every ad row; if no ad is loaded at bind time, the
               // template is left without content.
               if (homeNativeAds != null && homeNativeAds.ads.size() > 0)
               {
                  ColorDrawable colorDrawable = new ColorDrawable(0xFFFFFF);
                  NativeTemplateStyle.Builder styles = new NativeTemplateStyle.Builder();
                  styles.withMainBackgroundColor(colorDrawable);
                  adHolder.templateView.setStyles(styles.build());
                  adHolder.templateView
                        .setNativeAd(homeNativeAds.ads.get(0).nativeAd);
               }
               break;


         }

         return view;

      }

      /**
       * Called by DictManager.loadMeaningAsync once a meaning is available. Only visible rows are
       * searched; the first row with a matching word is re-bound in place by calling getView with
       * its existing child view, instead of redrawing the whole list, and a word no longer visible
       * is skipped.
       */
      @Override
      public void onResult(String word)
      {
         int firstPosition = listView.getFirstVisiblePosition();
         int i = firstPosition;
         for (; i <= listView.getLastVisiblePosition(); ++i)
         {
            // Indexes outside the current items array are skipped.
            if (i < 0 || i >= items.length)
            {
               continue;
            }
            if (items[i].getWord().equals(word))
            {
               // Child views are numbered from the first visible row, so position 12 with first
               // visible position 10 is child 2.
               View aView = listView.getChildAt(i - firstPosition);
               listView.getAdapter().getView(i, aView, listView);
               return;
            }
         }
      }

      private class AdViewHolder
      {
         TemplateView templateView;

         public void bindViews(View convertView)
         {
            templateView = (TemplateView) convertView.findViewById(R.id.item_template);
         }
      }

      /**
       * Caches a word row's child views so rebinding a recycled view skips the findViewById
       * lookups.
       */
      private class WordViewHolder
      {
         TextView title;
         TextView subtitle;
         ImageButton wordDeleteButton;
         CheckBox selectionCheckBox;
         ImageView wordImage;
         ImageButton speakerButton;
         ProgressBar soundProgressBar;
      }

      /**
       * Asks for confirmation before deleting one word; the word is fixed when getView creates the
       * listener, and each bind attaches a new one.
       */
      class DeleteWordClickListener
         implements View.OnClickListener
      {
         final String word;

         DeleteWordClickListener(String word)
         {
            this.word = word;
         }

         @Override
         public void onClick(View arg0)
         {
            DeleteConfirmListener listener = new DeleteConfirmListener();
            AlertDialog alertDialog = new AlertDialog.Builder(
                  WordListFragment.this.getActivity())
                     .setMessage("This action can't be undone. Are you sure to delete '"
                           + word + "'?")
                     .setPositiveButton("Yes", listener)
                     .setNegativeButton("No", listener).show();
         }

         class DeleteConfirmListener
            implements DialogInterface.OnClickListener
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               // Only Yes deletes; the list is saved and rebuilt, then copy and delete are
               // resynced because the removed word may have been the only selection.
               if (which == AlertDialog.BUTTON_POSITIVE)
               {
                  // do delete
                  deleteWordAndRefresh(word);
                  updateSelectionButtons(4);
               }
            }
         }
      }

   }

   // DeleteWordsTask
   class DeleteWordsTask
      extends AsyncTask<String, Void, String>
   {

      /**
       * Set in doInBackground and read in onPostExecute to rebuild the rows from the list after
       * deletion.
       */
      WordList wl;

      /**
       * Runs off the main thread and reads the current adapter's selection flags directly; every
       * selected word is removed inside one beginGroup and endGroup pair, and the list is saved
       * once at the end.
       */
      @Override
      protected String doInBackground(String... params)
      {
         wl = WordListManager.getInstance().getOrCreateList(wordListName);
         wl.beginGroup();
         for (int k = 0; k < adapter.getCount(); k++)
         {
            if (adapter.getItem(k) instanceof WordEntry)
            {
               ListedWord item = (ListedWord) adapter.getItem(k);
               if (item.isSelected())
               {
                  wl.removeMatchingWord(item.getWord(), true);
               }
            }
         }
         wl.endGroup();
         wl.save(true);
         return null;
      }

      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();
         // The fragment may already be detached when the task starts, so the progress display is
         // shown only while an activity is present.
         if (WordListFragment.this.getActivity() != null)
         {
            ((BookmarkActivity) WordListFragment.this.getActivity())
                  .showProgress(getString(R.string.text_deleting));
         }

      }

      @Override
      protected void onPostExecute(String result)
      {
         super.onPostExecute(result);
         if (WordListFragment.this.getActivity() != null)
         {
            ((BookmarkActivity) WordListFragment.this.getActivity())
                  .dismissProgress();
         }
         ArrayList<ListedWord> mArray = (ArrayList<ListedWord>) ((ArrayList) wl.words).clone();
         Comparator<ListedWord> cmpDate = new ByDateComparator();
         Comparator<ListedWord> cmpCount = new ByCountComparator();
         Comparator<ListedWord> cmpWord = new ByWordComparator();
         Comparator<ListedWord> cmp = WordListFragment.this.getSortOrder()
               .equals("By Count") ? cmpCount : cmpDate;
         cmp = WordListFragment.this.getSortOrder().equals("By Word") ? cmpWord
               : cmp;
         Collections.sort(mArray, cmp);

         // Like deleteWordAndRefresh, the first visible position is reused after the rebuild, so it can
         // land one row off around the ad slot.
         int position = listView.getFirstVisiblePosition();
         // Leaving edit mode here makes the new adapter draw rows without checkboxes.
         WordListFragment.this.editing = false;
         if (WordListFragment.this.getActivity() != null)
         {
            try
            {
               // The rebuild happens only while attached, since the adapter takes the activity as
               // its context; failures are printed and onTaskCompleted still runs.
               addAdPlaceholder(mArray);
               adapter = new WordAdapter(WordListFragment.this.getActivity(),
                     mArray.toArray(new ListedWord[0]));

               listView.setAdapter(adapter);
               listView.setSelection(position);

               // Hidden after the rebuild so no copy or delete button remains for the removed
               // selection.
               hideSelectionButtons();
               ((BookmarkActivity) WordListFragment.this.getActivity())
                     .refreshPages(false);
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
            ((BookmarkActivity) WordListFragment.this.getActivity())
                  .onTaskCompleted();
         }
      }
   }

   // copy words to
   class CopyWordsTask
      extends AsyncTask<WordList, Void, Void>
   {
      /**
       * The target list passed to execute, kept for the toast in onPostExecute.
       */
      WordList wl;

      /**
       * Copies each selected word with its meaning unless the target already contains it, so a
       * repeated copy adds nothing new; the target is saved once after the group closes.
       */
      @Override
      protected Void doInBackground(WordList... params)
      {
         wl = params[0];
         wl.beginGroup();
         for (int k = 0; k < adapter.getCount(); k++)
         {
            if (adapter.getItem(k) instanceof WordEntry)
            {
               ListedWord item = (ListedWord) adapter.getItem(k);
               if (item.isSelected() && !wl.containsWord(item.getWord()))
               {
                  wl.addWordWithMeaning(item.getWord(), item.getMeaning(), true);
               }
            }
         }
         wl.endGroup();
         wl.save(true);
         return null;
      }

      @Override
      protected void onPreExecute()
      {
         if (WordListFragment.this.getActivity() != null)
         {
            ((BookmarkActivity) WordListFragment.this.getActivity())
                  .showProgress(getString(R.string.text_copying));
         }
         super.onPreExecute();
      }

      @Override
      protected void onPostExecute(Void result)
      {
         // Selections and edit mode are left as they are after a copy, unlike after a delete.
         super.onPostExecute(result);
         if (WordListFragment.this.getActivity() != null)
         {
            ((BookmarkActivity) WordListFragment.this.getActivity())
                  .dismissProgress();
            Toast.makeText(getActivity(), "Copied words to " + wl.name,
                  Toast.LENGTH_SHORT).show();
         }

         if (WordListFragment.this.getActivity() != null)
         {
            ((BookmarkActivity) WordListFragment.this.getActivity())
                  .onTaskCompleted();
         }
      }
   }

   /**
    * Called from outside to switch edit mode; setSelectionMode(true) means turning editing off
    * also clears every selection. adapter must already exist, so this is valid only after
    * onCreateView.
    */
   public void setEditing(boolean editing)
   {
      this.editing = editing;
      setSelectionMode(true);
      adapter.notifyDataSetChanged();
   }

   /**
    * Selection, dismissal and copy callbacks from the list dialog need no action here; only
    * onListOpened does work.
    */
   @Override
   public void onListSelected(BookmarkGroup group)
   {
   }

   @Override
   public void onListOpened(BookmarkGroup group)
   {
      // Types 1, 4 and 8 copy the selection into the bookmarks, history and remembered lists, and
      // type 2 into the named list, creating it if needed. Type 9 ("New list") asks the activity for
      // a name and copies the selected words into a new list. Other types do nothing.
      switch (group.type)
      {
         case 1:
            copyWordsTo(WordListManager.getInstance().bookmarksList);
            break;
         case 4:
            copyWordsTo(WordListManager.getInstance().historyList);
            break;
         case 8:
            copyWordsTo(WordListManager.getInstance().rememberedList);
            break;
         case 2:
            WordList wl = WordListManager.getInstance().getOrCreateList(group.name);
            copyWordsTo(wl);
            break;
         case 9:
            ((BookmarkActivity) getActivity()).showAddBookmarkDialog(getSelectedWords());
            break;
      }
   }

   @Override
   public void onDismissed(String result)
   {
   }

   @Override
   public void onListCopied(BookmarkGroup group, String result)
   {
   }

   /**
    * Same task handoff as deleteSelectedWords; the target list is the task's only parameter.
    */
   private void copyWordsTo(WordList list)
   {
      if (this.getActivity() != null)
      {
         ((BookmarkActivity) getActivity()).cancelRunningTask();
         CopyWordsTask task = new CopyWordsTask();
         ((BookmarkActivity) getActivity()).setCopyTask(task);
         AppUtils.executeParallel(task, new WordList[]{list});
      }
   }
}
