/*
 * Shows one page of posts for the current search parameters. onCreate finds the RSS URL for
 * savedparam's location and category and calls LoadPosts, which starts a worker thread to parse
 * the feed with TagSoupFeedParser while a progress dialog covers the screen. The worker replaces
 * posts and posts returnRes to the UI thread whether parsing succeeds or ends with an exception.
 * returnRes fills the adapter, closes the dialog, records the newest post date for a first page
 * and decides whether the next-page footer stays. nextOnClickHandler advances pos and repeats the
 * load, and loadingMore is true from LoadPosts until returnRes ends.
 */
package com.dorralia.craigslist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorralia.craigslist.helper.SavedSearchParam;
import com.dorralia.craigslist.helper.SendHttpAsyncRequest;
import com.dorralia.craigslist.xml.Post;
import com.dorralia.craigslist.xml.StopParsingException;
import com.dorralia.craigslist.xml.TagSoupFeedParser;

import java.util.ArrayList;

import org.xml.sax.SAXException;

public class DorraLiaSearchResult extends DorraLiaBaseListActivity {

	public PostsAdapter p_adapter;
	public ArrayList<Post> posts;
	/**
	 * Static, so the feed URL is shared by all instances; onCreate sets it and each later load
	 * reads it.
	 */
	public static String rss;
	private Runnable viewPosts;

	/**
	 * Defaults until onCreate replaces them from string resources; being static, the replaced
	 * values stay set for later instances.
	 */
	public static int NUM_POST_PAGE = 20;
	public static int TOTAL_PAGES = 4;

	/**
	 * Zero-based page index handed to the parser; only nextOnClickHandler changes it, and only
	 * upward.
	 */
	public int pos = 0;
	private ProgressDialog m_ProgressDialog = null;

	public Boolean loadingMore = false;
	/**
	 * Set when a load fails, so its result tells of the problem instead of reporting no matches.
	 */
	private boolean loadFailed = false;
	public View footerView = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.search_result);

		posts = new ArrayList<Post>();

		// add footer

		footerView = this.getLayoutInflater().inflate(R.layout.button_next, null);
		// Added before setListAdapter, as older ListView versions accept footers only before an
		// adapter is set.
		getListView().addFooterView(footerView);

		this.p_adapter = new PostsAdapter(DorraLiaSearchResult.this, R.layout.search_result, posts);

		setListAdapter(this.p_adapter);

		// A saved search passed in by the caller becomes the current parameters for the whole app.
		SavedSearchParam savedSearchParam = (SavedSearchParam) this.getIntent().getSerializableExtra("savedSearchParam");

		if (savedSearchParam != null)
			getApp().savedparam = savedSearchParam;

		// Any failure here, such as a null savedparam or a non-numeric config string, skips
		// LoadPosts and shows the data-problem message over an empty list.
		try {
			setTitleBar(this.getString(R.string.t_search_result_list));

			rss = getCdb().getRssUrl(getApp().savedparam.getLocationId(), getApp().savedparam.getCategoryId());

			NUM_POST_PAGE = Integer.parseInt(this.getString(R.string.conf_num_post_page));
			TOTAL_PAGES = Integer.parseInt(this.getString(R.string.conf_num_nav_pages));

			LoadPosts();

		} catch (Exception e) {
			String data_problem = this.getString(R.string.msg_search_dataproblem);
			noDataOrProblem(data_problem);
		}

		// START AD
	    getApp().loadAds(this);
	    
		// END AD

	}

	public void nextOnClickHandler(View v) {

		// Hidden during the load so it cannot be pressed again; returnRes shows it again or
		// removes it.
		if (DorraLiaSearchResult.this.footerView != null)
			DorraLiaSearchResult.this.footerView.setVisibility(View.INVISIBLE);

		pos++;
		LoadPosts();
	}

	/**
	 * True when the page came back full and pos has not reached TOTAL_PAGES. With 20 and 4, full
	 * pages at pos 0 to 3 keep the footer and the page at pos 4 removes it, so at most five pages
	 * are shown.
	 */
	public Boolean isBigList() {
		if (posts.size() >= NUM_POST_PAGE && pos != TOTAL_PAGES) {
			return true;
		} else
			return false;
	}

	public void LoadPosts() {

		// Emptied first, so a load that fails before the parser returns leaves an empty list and
		// returnRes reports the problem.
		posts.clear();

		loadingMore = true;
		loadFailed = false;
		viewPosts = new Runnable() {
			@Override
			public void run() {
				// savedparam is read on the worker thread when it runs, not when the Runnable is
				// made.
				loadFeed(rss, getApp().savedparam.getSearchKey(), getApp().savedparam.isSearchTitle(), getApp().savedparam.isHasImage(), pos, NUM_POST_PAGE);
			}
		};
		Thread thread = new Thread(null, viewPosts, "Loading Craigs Rss");
		thread.start();
		m_ProgressDialog = new ProgressDialog(DorraLiaSearchResult.this);
		m_ProgressDialog.setTitle("Please wait ...");
		m_ProgressDialog.setMessage("Retrieving data ...");
		m_ProgressDialog.setIcon(R.drawable.icon);
		m_ProgressDialog.setIndeterminate(true);
		// Shown after the thread starts; returnRes closes it on the UI thread.
		m_ProgressDialog.show();

	}

	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		// The footer is a list row too and its position equals posts.size(), so this check keeps
		// it from reaching posts.get.
		if (posts.size() > position) {

			if (DorraLiaApp.isConnectionOn(DorraLiaSearchResult.this.getApplicationContext())) {
				Intent i = new Intent("com.dorralia.craigslist.action.VIEW_POST");
				Bundle bundle = new Bundle();

				bundle.putSerializable("post", posts.get(position));
				i.putExtras(bundle);
				startActivity(i);
			} else {
				DorraLiaApp.showNoConnectionMessg(this.getApplicationContext());
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.result_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.m_save_search:
			saveSearch();
			return true;

		case R.id.m_search:
			Intent i = new Intent("com.dorralia.craigslist.action.VIEW_SEARCH");

			startActivity(i);
			return true;

		case R.id.m_favorites:
			i = new Intent("com.dorralia.craigslist.action.VIEW_FAVORITES");

			startActivity(i);
			return true;

		case R.id.m_browser:
			i = new Intent("com.dorralia.craigslist.action.VIEW_GENERIC_LIST");
			i.putExtra("objectType", "cl_categories");
			i.putExtra("objectId", "0");

			startActivity(i);
			return true;

		case R.id.m_post_browser:
			i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.conf_post_to_browser_url)));
			startActivity(i);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Same save flow as the search form's saveSearch, but the key is not read from a field:
	 * savedparam is stored as it stands.
	 */
	public void saveSearch() {

		try {

			if (getCdb().searchExist(getApp().savedparam) == 0) {
				long rowId = getCdb().saveSavedSearch(getApp().savedparam);

				if (rowId == -1)
					throw new Exception();
				else {
					SendHttpAsyncRequest req = new SendHttpAsyncRequest(this.getApplicationContext());
					req.saveSearchRemote(getApp().savedparam, rowId);
					Toast.makeText(this.getApplicationContext(), this.getString(R.string.msg_search_saved), Toast.LENGTH_SHORT).show();
				}
			} else
				Toast.makeText(this.getApplicationContext(), this.getString(R.string.msg_search_exist), Toast.LENGTH_SHORT).show();

		} catch (Exception e) {
			Toast.makeText(this.getApplicationContext(), this.getString(R.string.msg_search_not_saved), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * showListEmpty always gets the fixed no-result text; message only goes into the toast.
	 */
	public void noDataOrProblem(String message) {
		showListEmpty(this.getString(R.string.msg_no_result_post));
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	// Shows the loaded posts; run on the UI thread after loading
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {

			// The adapter is refilled one post at a time, because after a load posts refers to the
			// parser's list, not to the list the adapter holds.
			p_adapter.clear();

			if (posts != null && posts.size() > 0) {
				p_adapter.notifyDataSetChanged();

				for (int i = 0; i < posts.size(); i++)
					p_adapter.add(posts.get(i));

			}

			if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}

			p_adapter.notifyDataSetChanged();

			DorraLiaSearchResult.this.getListView().setSelectionFromTop(0, 0);

			if (posts.isEmpty()) {
				// loadFailed chooses between the data-problem and no-result messages for an empty
				// page.
				String no_data = DorraLiaSearchResult.this.getString(loadFailed ? R.string.msg_search_dataproblem : R.string.msg_search_noresult);
				noDataOrProblem(no_data);

			} else if (pos == 0) {
				// Only the first page holds the newest post; its date becomes the last post date,
				// and a search tied to a saved row (id not 0, set by the search form) also stores
				// it in the database.
				getApp().savedparam.setLast_post_date(posts.get(0).getDate());

				if (getApp().savedparam.get_id() != 0) {
					getCdb().updateLastPostDate(getApp().savedparam.get_id(), posts.get(0).getDate());
				}

			}

			if (DorraLiaSearchResult.this.footerView != null) {
				// Once removed, the footer does not come back in this activity, since only
				// onCreate adds it.
				if (!isBigList()) {
					DorraLiaSearchResult.this.getListView().removeFooterView(footerView);
					DorraLiaSearchResult.this.getListView().setSelectionFromTop(0, 0);
				} else
					DorraLiaSearchResult.this.footerView.setVisibility(View.VISIBLE);
			}

			loadingMore = false;

		}
	};

	private void loadFeed(String rssFeed, String search_key, String search_title, String has_image, int position, int num_items) {

		try {

			TagSoupFeedParser parser = new TagSoupFeedParser(rssFeed, search_key, search_title, has_image, position, num_items);

			// posts now points at the list the parser returned.
			posts = parser.parse();

			DorraLiaSearchResult.this.runOnUiThread(returnRes);

		} catch (SAXException sax) {

			// A StopParsingException wrapped in a SAXException counts as a normal early stop. Any
			// other error, like the one below, ends the load as a failure, so the dialog still
			// closes.
			Exception ex = sax.getException();
			if (ex != null && ex instanceof StopParsingException) {

				DorraLiaSearchResult.this.runOnUiThread(returnRes);

			} else {
				loadFailed = true;
				DorraLiaSearchResult.this.runOnUiThread(returnRes);
			}
		} catch (Exception e) {
			loadFailed = true;
			DorraLiaSearchResult.this.runOnUiThread(returnRes);
		}
	}

	/**
	 * A load still running when the screen goes, for example on a turn of the device, would leave
	 * its dialog on a window that is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
			m_ProgressDialog.dismiss();
	}

	/**
	 * items is the list handed to the constructor, the one ArrayAdapter's add and clear change, so
	 * getView reads the rows returnRes added.
	 */
	private class PostsAdapter extends ArrayAdapter<Post> {

		private ArrayList<Post> items;

		public PostsAdapter(Context context, int textViewResourceId, ArrayList<Post> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused and only its texts and icon are rewritten.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.search_result_row, null);
			}

			Post p = items.get(position);

			if (p != null) {

				TextView title = (TextView) v.findViewById(R.id.post_tilte);
				TextView description = (TextView) v.findViewById(R.id.description_text);
				TextView date = (TextView) v.findViewById(R.id.date_text);
				ImageView image = (ImageView) v.findViewById(R.id.icon);

				if (title != null)
					title.setText(p.getTitle());

				if (description != null)
					description.setText(p.getDescription());

				if (date != null)
					date.setText(p.getShortDate());

				// The icon only marks whether the post has an image; no picture is loaded.
				if (image != null) {
					if (p.getHasImage()) {
						image.setImageResource(R.drawable.image);
					} else {
						image.setImageResource(R.drawable.no_image);
					}
				}

			}
			return v;
		}
	}

}
