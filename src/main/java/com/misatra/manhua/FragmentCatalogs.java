/*
 * Shows a fixed catalog of genre entries in a list with a search box above it, and opens the manga
 * list screen for whichever one the user picks. onCreate takes the host activity, and onCreateView
 * wires the search field, the button and the list, then fills the shared GenreList through
 * loadCatalogs. The inner adapter reads that same list for counts, items and row labels. A tapped
 * row passes its Genre on, while a search builds a Genre whose id is a fixed search marker and
 * whose name is the typed text.
 */
package com.misatra.manhua;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.misatra.data.Genre;
import com.misatra.data.GenreList;

public class FragmentCatalogs extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Host activity, set once in onCreate; onCreateView, both click handlers and the list item
	 * handler all use it, so it must be set before the view is built.
	 */
	ActivityMain guide;
	InputMethodManager mIMM;

	private EditText metSearch;
	private ImageButton mbtnSearch;
	private ListView list;
	private LayoutInflater mInflater;
	private GenreList mGenreList;
	protected BaseAdapter mListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The null check keeps a host that is already set; onCreate runs before onCreateView in
		// the fragment lifecycle, so guide is ready when the view needs the input service.
		if (guide == null)
			guide = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View view = inflater.inflate(R.layout.fragment_catalogs, container, false);

		mIMM = (InputMethodManager) guide.getSystemService(Context.INPUT_METHOD_SERVICE);
		metSearch = (EditText) view.findViewById(R.id.metSearch);
		mbtnSearch = (ImageButton) view.findViewById(R.id.mbtnSearch);
		mbtnSearch.setOnClickListener(this);
		// Labels the keyboard's action key with the search string, using the Enter key code as the
		// action id.
		metSearch.setImeActionLabel(getString(R.string.ui_search), KeyEvent.KEYCODE_ENTER);
		View.OnKeyListener listener = new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-up event on the "enter" button
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					// Enter reuses the button handler; the EditText passed as v makes no
					// difference, since onClick reads metSearch directly. Returning true consumes
					// the key-up.
					onClick(v);
					return true;
				}
				// Every other key, and the key-down half of Enter, is left to the field's default
				// handling.
				return false;
			}
		};
		metSearch.setOnKeyListener(listener);

		list = (ListView) view.findViewById(R.id.mlvCatalogs);
		// The adapter must exist before loadCatalogs runs, because loadCatalogs ends with
		// notifyDataSetChanged on it.
		mListAdapter = new CatalogsAdapter(inflater);
		list.setAdapter(mListAdapter);
		list.setOnItemClickListener(this);

		loadCatalogs();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position maps straight to the GenreList index because the adapter serves that list in
		// order; position 0 is the first entry added in loadCatalogs.
		final Genre genre = mGenreList.getAt(position);
		ActivityMangaList.IntentHandler.startActivityMangaList(guide, genre);
	}

	@Override
	public void onClick(View v) {
		String search = metSearch.getText().toString();
		// An empty field does nothing: no keyboard change and no new screen. The text is not
		// trimmed, so whitespace alone still starts a search.
		if (search.length() != 0) {
			mIMM.hideSoftInputFromWindow(metSearch.getWindowToken(), 0);
			final Genre genreSearch = new Genre("GENRE_SEARCH", search);
			ActivityMangaList.IntentHandler.startActivityMangaList(guide, genreSearch);
		}
	}

	private void loadCatalogs() {
		// Builds a new list on each call, so a rebuilt view does not get duplicate entries. Each
		// add takes an id string and then a display label, and rows appear in the order added: 5
		// fixed groups, 26 letter groups and one last group, 32 rows in all.
		mGenreList = new GenreList();
		mGenreList.add("danmei", "全部耽美漫画");
		mGenreList.add("recent", "最近更新");
		mGenreList.add("hot", "热门漫画");
		mGenreList.add("lianzai", "连载漫画");
		mGenreList.add("wanjie", "完结漫画");

		mGenreList.add("letters/pinyin/a/", "首字母A的漫画");
		mGenreList.add("letters/pinyin/b/", "首字母B的漫画");
		mGenreList.add("letters/pinyin/c/", "首字母C的漫画");
		mGenreList.add("letters/pinyin/d/", "首字母D的漫画");
		mGenreList.add("letters/pinyin/e/", "首字母E的漫画");
		mGenreList.add("letters/pinyin/f/", "首字母F的漫画");
		mGenreList.add("letters/pinyin/g/", "首字母G的漫画");
		mGenreList.add("letters/pinyin/h/", "首字母H的漫画");
		mGenreList.add("letters/pinyin/i/", "首字母I的漫画");
		mGenreList.add("letters/pinyin/j/", "首字母J的漫画");
		mGenreList.add("letters/pinyin/k/", "首字母K的漫画");
		mGenreList.add("letters/pinyin/l/", "首字母L的漫画");
		mGenreList.add("letters/pinyin/m/", "首字母M的漫画");
		mGenreList.add("letters/pinyin/n/", "首字母N的漫画");
		mGenreList.add("letters/pinyin/o/", "首字母O的漫画");
		mGenreList.add("letters/pinyin/p/", "首字母P的漫画");
		mGenreList.add("letters/pinyin/q/", "首字母Q的漫画");
		mGenreList.add("letters/pinyin/r/", "首字母R的漫画");
		mGenreList.add("letters/pinyin/s/", "首字母S的漫画");
		mGenreList.add("letters/pinyin/t/", "首字母T的漫画");
		mGenreList.add("letters/pinyin/u/", "首字母U的漫画");
		mGenreList.add("letters/pinyin/v/", "首字母V的漫画");
		mGenreList.add("letters/pinyin/w/", "首字母W的漫画");
		mGenreList.add("letters/pinyin/x/", "首字母X的漫画");
		mGenreList.add("letters/pinyin/y/", "首字母Y的漫画");
		mGenreList.add("letters/pinyin/z/", "首字母Z的漫画");
		mGenreList.add("letters/pinyin/1/", "其他非字母的漫画");

		// Makes the list query getCount and getView again now that mGenreList holds the entries.
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Adapter over the fragment's mGenreList field; it keeps no copy and reads the field on every
	 * call.
	 */
	private final class CatalogsAdapter extends BaseAdapter {

		private LayoutInflater mAdapterInflater;

		public CatalogsAdapter(LayoutInflater inflater) {
			mAdapterInflater = inflater;
		}

		/**
		 * Keeps the label view on each row so that recycled rows skip findViewById.
		 */
		final class ViewHolder {
			public TextView tvDisplayname;
		}

		@Override
		public int getCount() {
			// Reports zero rows until loadCatalogs has assigned the list.
			return mGenreList == null ? 0 : mGenreList.size();
		}

		@Override
		public Genre getItem(int position) {
			return mGenreList.getAt(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the hash of the genre's id string, so the same entry gets the same id
			// on every load.
			return getItem(position).genreId.hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means there is no row to recycle, so one is inflated and its
			// holder stored as the tag. Otherwise the holder stored earlier is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mAdapterInflater.inflate(R.layout.list_item_genre, null);

				holder.tvDisplayname = (TextView) convertView.findViewById(R.id.mtvDisplayname);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The label is looked up by position, the same index that getItem uses.
			holder.tvDisplayname.setText(mGenreList.getDisplayname(position));
			return convertView;
		}
	}

}
