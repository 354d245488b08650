/*
 * Lists the languages available for offline dictionaries and reports the one the user taps. On
 * view creation it registers the hosting activity as listener, switches that activity to an empty
 * menu and, once per fragment instance, starts LoadLanguagesTask. The task downloads a JSON array
 * of language objects, builds LanguageItem entries and hands them to showLanguages. A tap passes
 * the item's id to the listener and pops this fragment off the back stack, and onDestroy cancels
 * the task and closes the progress dialog.
 */
package com.dalvifen.dictbox;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.adapter.LanguageListAdapter;
import com.dalvifen.dictboxku.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DictsLanguageFragment extends Fragment {
	ProgressDialog progressDialog;
	private ListView listView;
	private LanguageListAdapter adapter;
	private OnLanguageSelectedListener listener;
	public void setListener(OnLanguageSelectedListener listener) {
		this.listener = listener;
	}
	public interface OnLanguageSelectedListener {
		public void onLanguageSelected(String language);
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		getActivity().setTitle(getString(R.string.activity_dict_langs));
		// The host must implement OnLanguageSelectedListener and be a DictsManagerActivity, or
		// these casts throw.
		setListener((OnLanguageSelectedListener) getActivity());
		View rootView = inflater.inflate(R.layout.fragment_dicts, container, false);
		listView = (ListView) rootView.findViewById(R.id.listViewDicts);
		DictsManagerActivity activity = (DictsManagerActivity) getActivity();
		activity.menuResId = R.menu.empty_menu;
		activity.supportInvalidateOptionsMenu();
		// Loads once per fragment instance, so recreating the view does not start another fetch;
		// a recreated view gets the list already loaded.
		if (loadTask == null) {
			loadTask = new LoadLanguagesTask();
			loadTask
					.execute();
		} else if (adapter != null) {
			listView.setAdapter(adapter);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LanguageItem itm =
						(LanguageItem) parent.getItemAtPosition(position);
				Log.v("", "itm: " + itm.id);
				if (listener != null) {
					listener.onLanguageSelected(itm.id);
					// The fragment leaves the back stack only when a listener exists.
					getFragmentManager().popBackStack();
				}
			}
		});

		return rootView;

	}
	public void showLanguages(LanguageItem[] languages) {
		// Skipped when the fragment is detached, since the adapter needs an activity context.
		if (getActivity() != null) {
			adapter =
					new LanguageListAdapter(getActivity(),
							R.layout.listview_item_simplerow, languages);
			listView.setAdapter(adapter);
		}
	}
	LoadLanguagesTask loadTask;
	public class LoadLanguagesTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String url = DictBoxApp.getOfflineLangsUrl();
			try {
				// httpGet yields null for a non-200 response or a network error.
				return AppUtils.httpGet(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			progressDialog =
					ProgressDialog.show(getActivity(), getString(R.string.text_loading),
							getString(R.string.text_please_wait));
			// Cancelling the dialog only hides it; the task keeps running.
			progressDialog.setCancelable(true);
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			try {
				// Malformed JSON or an entry missing a field throws into the catch, which shows an
				// empty list and a connection-failure alert.
				JSONArray arrLangs = new JSONArray(result);

				LanguageItem[] languages = new LanguageItem[arrLangs.length()];
				for (int i = 0; i < arrLangs.length(); i++) {
					JSONObject langObject = (JSONObject) arrLangs.get(i);
					LanguageItem item = new LanguageItem();
					item.id = langObject.getString("id");
					item.englishName = langObject.getString("english-name");
					@SuppressWarnings("unused")
					String nativeName = langObject.getString("native-name");
					languages[i] = item;
				}
				showLanguages(languages);
			} catch (Exception e) {
				e.printStackTrace();
				showLanguages(new LanguageItem[0]);
				AppUtils.showAlert(getActivity(), null, getString(R.string.msg_connect_fail));
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			// cancel(true) interrupts the background fetch, and AsyncTask then skips
			// onPostExecute, so the result no longer reaches this fragment.
			loadTask.cancel(true);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			// Dismissed here so the dialog does not outlive the fragment's window.
			progressDialog.dismiss();
		}
	}
}
