package com.dorralia.craigslist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorralia.craigslist.helper.SavedSearchParam;
import com.dorralia.craigslist.helper.SendHttpAsyncRequest;

import java.util.ArrayList;

/**
 * Craigslist browser saved search list UI
 */
public class DorraLiaSavedSearchList extends DorraLiaBaseListActivity {
	// Craigslist saved searchs
	private ArrayList<SavedSearchParam> m_saved_search = null;
	// List of saved searches
	private SavedSearchAdapter m_adapter;

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            A mapping from String values to various Parcelable types
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// hides the default title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// loads the view from the xml file
		setContentView(R.layout.saved_list);
		// set title
		setTitleBar(getString(R.string.t_saved_search_list));
		// A database failure leaves the list without an adapter and m_saved_search null, and tells
		// that the searches could not be read.
		try {
			// loads the search list
			m_saved_search = getCdb().getSavedSearch();
			// checks if there any content
			if (!checkDataEmpty()) {
				// loads the adapter
				m_adapter = new SavedSearchAdapter(this,
						R.layout.saved_search_list_row, m_saved_search);
				// set up the list content
				setListAdapter(m_adapter);
				// register view for context menu events
				registerForContextMenu(getListView());
			}
		} catch (Exception e) {
			// fail to retrieve data from local database
			showListEmpty(getString(R.string.msg_no_db_connection));
		}
		// load ads wrapper call
		getApp().loadAds(this);
	}

	/**
	 * Deletes the search from the local database and lists
	 * 
	 * @param id
	 *            Saved search id number
	 * @param listPos
	 *            Position of the list
	 */
	public void deleteSavedSearch(int id, int listPos) {
		try {
			getCdb().deleteSavedSearch(id);
			// The item is read from the adapter by list position, so listPos must match the index
			// in m_saved_search; the adapter shares that same list, so removing the item also
			// shrinks m_saved_search before checkDataEmpty runs.
			m_adapter.remove(m_adapter.getItem(listPos));
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_search_removed), Toast.LENGTH_SHORT)
					.show();
			checkDataEmpty();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_search_not_removed),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Check for data
	 * 
	 * @return true if empty or false if not
	 * 
	 */
	public boolean checkDataEmpty() {
		// Besides answering, this shows the empty message as a side effect, so calling it after a
		// delete updates the screen when the last search is gone.
		boolean empty = false;
		// if there's no data on local databese
		if (m_saved_search.isEmpty()) {
			// Show information message about absense of saved searches
			showListEmpty(getString(R.string.msg_no_saved_searchs));
			empty = true;
		}
		return empty;
	}

	/**
	 * Handle the user interaction with the list
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Plain taps and the context menu's non-delete option do the same thing: store the chosen
		// search on the app object for the result activity, which reads it from there rather than
		// from the intent.
		super.onListItemClick(l, v, position, id);
		// Checks for active internet connection
		if (DorraLiaApp.isConnectionOn(getApplicationContext())) {
			// Klick on the list item
			getApp().savedparam = m_saved_search.get(position);
			// Call for the result activity
			Intent i = new Intent("com.dorralia.craigslist.action.RESULT");
			startActivity(i);
			// user don't have internet connection from its
			// device
		} else {
			// send no connection message
			DorraLiaApp.showNoConnectionMessg(getApplicationContext());
		}
	}

	/**
	 * Set the context menu
	 * 
	 * @param menu
	 *            Given menu for setting the context
	 * @param v
	 *            Given view for the context item
	 * @param menuInfo
	 *            Menu context info
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// set context menu title
		menu.setHeaderTitle(getString(R.string.m_context_menu_title));
		// Get the string array options
		String[] menuItems = getResources().getStringArray(R.array.context_menu);
		// Add the options to the context menu
		for (int i = 0; i < menuItems.length; i++) {
			// The item id equals its index in the context_menu array; onContextItemSelected treats
			// id 1 as delete, so that array entry must stay second.
			menu.add(Menu.NONE, i, i, menuItems[i]);
		}
	}

	/**
	 * Context menu Selection Options
	 * 
	 * @param item
	 *            Menu item number
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Get the selected item index
		int menuItemIndex = item.getItemId();
		// Handle the user interaction
		if (menuItemIndex == 1) {
			// User want to delete the saved search
			int id = m_saved_search.get(info.position).get_id();
			// delete from the local database
			deleteSavedSearch(id, info.position);
			// Delete from the remote database
			new SendHttpAsyncRequest(getApplicationContext())
					.deleteSearchRemote(id);
		} else {
			// Checks for active internet connection
			if (DorraLiaApp.isConnectionOn(getApplicationContext())) {
				// Klick on the list item
				getApp().savedparam = m_saved_search.get(info.position);
				// Call for the result activity
				Intent i = new Intent("com.dorralia.craigslist.action.RESULT");
				startActivity(i);
				// user don't have internet connection from its device
			} else {
				// send no connection message
				DorraLiaApp.showNoConnectionMessg(getApplicationContext());
			}
		}

		return true;
	}

	/*******************************************************************************************************************/
	// List adapter
	/*******************************************************************************************************************/
	private class SavedSearchAdapter extends ArrayAdapter<SavedSearchParam> {

		/**
		 * Same list instance passed to the superclass, so positions here match the ArrayAdapter's
		 * own items and m_saved_search.
		 */
		private ArrayList<SavedSearchParam> items;

		public SavedSearchAdapter(Context context, int textViewResourceId,
				ArrayList<SavedSearchParam> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are recycled: a non-null convertView is reused and every field is set again
			// below, so no value is left over from an earlier row.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.saved_search_list_row, null);
			}
			SavedSearchParam ssearch = items.get(position);
			if (ssearch != null) {
				// set saved search name
				TextView pName = (TextView) v
						.findViewById(R.id.saved_search_name);
				if (pName != null) {
					pName.setText(ssearch.getSearchKey());
				}
				// set saved location
				TextView pLocation = (TextView) v
						.findViewById(R.id.saved_search_location);
				if (pLocation != null) {
					pLocation.setText(ssearch.getLocation());
				}
				// set category name
				TextView pCategory = (TextView) v
						.findViewById(R.id.saved_search_category);
				if (pCategory != null) {
					pCategory.setText(ssearch.getCategory());
				}

				// set search title
				ImageView imgTitle = (ImageView) v
						.findViewById(R.id.saved_search_search_title);
				if (imgTitle != null) {
					// The flags are stored as strings, so only the exact text "true" gives the
					// green flag; any other value, including "TRUE", shows red, and a null value
					// throws.
					if (ssearch.isSearchTitle().equals("true")) {
						imgTitle.setImageResource(R.drawable.flag_green);
					} else {
						imgTitle.setImageResource(R.drawable.flag_red);
					}
				}
				// set has image flag
				ImageView imgHIM = (ImageView) v
						.findViewById(R.id.saved_search_has_image);
				if (imgHIM != null) {
					if (ssearch.isHasImage().equals("true")) {
						imgHIM.setImageResource(R.drawable.flag_green);
					} else {
						imgHIM.setImageResource(R.drawable.flag_red);
					}
				}

			}
			return v;
		}
	}
}
