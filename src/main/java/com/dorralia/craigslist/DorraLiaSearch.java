/*
 * Runs the search form, keeping the search parameters held on the app object (getApp().savedparam)
 * in step with the form's widgets and handing them to other screens. onCreate loads default
 * parameters from the database when none are held, onResume pushes savedparam into the widgets,
 * and each widget handler writes its value back into savedparam. goToSearch, browseOnClickHandler
 * and saveSearch store savedparam through getCdb() before they launch the result screen, the
 * mobile browser or the remote save. goToSearch and both browse handlers first check the
 * connection and otherwise show the no-connection message. goToSearch and browseOnClickHandler
 * show the empty-form toast when savedparam is null.
 */
package com.dorralia.craigslist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorralia.craigslist.helper.NoDefaultParamsException;
import com.dorralia.craigslist.helper.SendHttpAsyncRequest;
import com.dorralia.craigslist.preference.Preferences;

public class DorraLiaSearch extends DorraLiaBaseActivity {

	/**
	 * Set true in onCreate and false in onDestroy, so it tells whether an instance of this screen
	 * is alive; being static, it is shared by all instances.
	 */
	public static boolean running = false;

	/**
	 * Placeholder text; a tap on the search field clears the field only when it holds exactly this
	 * string.
	 */
	public static String DEFAULT_TEXT = "Search posts";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		DorraLiaSearch.running = true;

		// savedparam lives on the app object, so it is loaded from the database only when empty,
		// and a later onCreate keeps the parameters edited before.
		try {
			if (getApp().savedparam == null) {
				getApp().savedparam = getCdb().getDefaultSearchParams();
			}
		} catch (NoDefaultParamsException no_dp) {
			// With no default parameters savedparam stays null, and the alert's only button leads
			// to the home screen.
			showAlertExit(getString(R.string.msg_no_default_param));
		} catch (Exception e) {
			// Any other failure, such as a database error, also leaves savedparam as it was and
			// shows the exit alert with its own message.
			showAlertExit(getString(R.string.msg_no_db_connection));
		}

		final EditText seachView = (EditText) findViewById(R.id.search_key);

		if (seachView != null) {
			seachView.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Both key down and key up carry KEYCODE_ENTER, so the search runs on key
					// down alone and one press runs one search.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (event.getAction() == KeyEvent.ACTION_DOWN)
							goToSearch();
						return true;
					}
					return false;
				}
			});
			
			seachView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {		
					
						// compareTo returning 0 means an exact match, so text that merely starts
						// with the placeholder is kept.
						if ((seachView.getText().toString()).compareTo(DEFAULT_TEXT) == 0) {
							seachView.setText("");
						}
					
				}
			});
		}
		// START AD
	    getApp().loadAds(this);
	    
		// END AD

		if (getApp().isServiceRunning() == false) {
			// The service is reached by its action within this package, so the action must match
			// the service's intent filter.
			Intent serviceIntent = new Intent();
			serviceIntent.setAction("com.dorralia.craigslist.action.START_DAEMON");
			serviceIntent.setPackage(getPackageName());
			startService(serviceIntent);
		}

	}

	/**
	 * Saves the current parameters, then builds a browse URL from the category, its super
	 * category, the location and its state. getSuperCategory and getState give arrays with the id
	 * at index 0 and the name at index 1. For example, a category named cars & trucks goes in as
	 * cars%20%26%20trucks.
	 */
	public void browseOnClickHandler(View v) {
		if (DorraLiaApp.isConnectionOn(this.getApplicationContext())) {
			if (getApp().savedparam != null) {

				getCdb().saveSearchParams(getApp().savedparam);

				String[] category = getCdb().getSuperCategory(getApp().savedparam.getCategoryId());
				String[] state = getCdb().getState(getApp().savedparam.getLocationId());

				// Names are URL encoded, so a space or '&' in a name stays part of its value.
				String url = getString(R.string.conf_url_mobile_search) + "?subid=" + getApp().savedparam.getCategoryId() + "&subname=" + Uri.encode(getApp().savedparam.getCategory()) + "&catid=" + category[0] + "&catname=" + Uri.encode(category[1]) + "&ccid=" + getApp().savedparam.getLocationId() + "&ccname=" + Uri.encode(getApp().savedparam.getLocation()) + "&cid=" + state[0] + "&cname=" + Uri.encode(state[1]) + "&fast_render=" + "1";

				Intent i = new Intent("com.dorralia.craigslist.action.MOBILE_BROWSER");
				i.putExtra("url", url);
				startActivity(i);
			} else
				Toast.makeText(this.getApplicationContext(), this.getString(R.string.msg_search_form_empty), Toast.LENGTH_SHORT).show();
		} else {
			DorraLiaApp.showNoConnectionMessg(this.getApplicationContext());
		}
	}

	public void browseOnClickHandlerGiveaway(View v) {
		if (DorraLiaApp.isConnectionOn(this.getApplicationContext())) {
			Intent i = new Intent("com.dorralia.craigslist.action.GIVEAWAY_BROWSER");
			startActivity(i);
		} else {
			DorraLiaApp.showNoConnectionMessg(this.getApplicationContext());
		}
	}

	/**
	 * The OK button starts the home screen in a new task; it does not finish this activity, which
	 * stays in its task behind home.
	 */
	public void showAlertExit(String msg) {

		AlertDialog alertExit = new AlertDialog.Builder(this).create();
		alertExit.setTitle(this.getString(R.string.app_name));
		alertExit.setMessage(msg);

		alertExit.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		alertExit.setIcon(R.drawable.icon);
		alertExit.show();

	}

	protected void onDestroy() {
		super.onDestroy();

		DorraLiaSearch.running = false;
	}

	protected void onResume() {
		super.onResume();

		// Runs on each return to this screen, so whatever savedparam holds then, including changes
		// made while another screen was in front, replaces the widget contents, unsaved text in
		// the search field too.
		loadSavedParamToUI();

	}

	/**
	 * Copies savedparam into the form; widgets not found are skipped, and a null savedparam leaves
	 * every widget unchanged.
	 */
	public void loadSavedParamToUI() {

		if (getApp().savedparam != null) {

			final EditText search_key = (EditText) findViewById(R.id.search_key);
			if (search_key != null) {
				search_key.setText(getApp().savedparam.getSearchKey());
			}

			TextView location = (TextView) findViewById(R.id.location);
			if (location != null) {
				location.setText(getApp().savedparam.getLocation());
			}

			TextView category = (TextView) findViewById(R.id.category);
			if (category != null) {
				category.setText(getApp().savedparam.getCategory());
			}

			CheckBox search_title = (CheckBox) findViewById(R.id.search_title);
			if (search_title != null) {
				// The flags are kept as strings; Boolean.parseBoolean gives true only for "true"
				// in any letter case, so null or any other value unchecks the box.
				search_title.setChecked(Boolean.parseBoolean(getApp().savedparam.isSearchTitle()));
			}

			CheckBox has_image = (CheckBox) findViewById(R.id.has_image);
			if (has_image != null) {
				has_image.setChecked(Boolean.parseBoolean(getApp().savedparam.isHasImage()));
			}

			// Unlinks savedparam from any saved-search row and resets its last post date, so a
			// search from the form starts unattached; goToSearch sets the id again when
			// searchExist finds a match.
			getApp().savedparam.set_id(0);
			getApp().savedparam.restartLast_post_date();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu, menu);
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

		case R.id.m_clear_form:
			// savedparam is null, for example, after the no-default-params alert: then only the
			// widgets are cleared.
			if (getApp().savedparam != null)
				getApp().savedparam.clear();
			else
				clearForm();
			// Reloading after clear() writes the emptied values into the widgets.
			loadSavedParamToUI();
			return true;

		case R.id.m_configuration:

			i = new Intent(this.getBaseContext(), Preferences.class);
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
	 * One click handler for several views, told apart by id: the two layers open the list picker
	 * with the object type to list, starting from id 0, and the checkboxes copy their state into
	 * savedparam.
	 */
	public void searchOnClickHandler(View v) {

		// Perform action on clicks
		Intent i;
		switch (v.getId()) {
		case R.id.location_layer:

			i = new Intent("com.dorralia.craigslist.action.VIEW_GENERIC_LIST");
			i.putExtra("objectType", "cl_states");
			i.putExtra("objectId", "0");

			startActivity(i);
			break;
		case R.id.category_layer:

			i = new Intent("com.dorralia.craigslist.action.VIEW_GENERIC_LIST");
			i.putExtra("objectType", "cl_categories");
			i.putExtra("objectId", "0");

			startActivity(i);

			break;
		case R.id.search_title:
			saveSearchTitle();
			break;

		case R.id.has_image:
			saveHasImage();
			break;

		case R.id.btsearch:
			goToSearch();
			break;

		}
	}

	public void goToSearch() {
		if (DorraLiaApp.isConnectionOn(this.getApplicationContext())) {
			// savedparam is checked first, because saveSearchKey writes the key into it.
			if (getApp().savedparam != null && saveSearchKey()) {

				// searchExist gives a row id above zero when an equal saved search is stored;
				// setting that id lets the result screen update the stored last post date of that
				// row.
				int search_id = getCdb().searchExist(getApp().savedparam);

				if (search_id > 0) {
					getApp().savedparam.set_id(search_id);
				}

				getCdb().saveSearchParams(getApp().savedparam);

				Intent i = new Intent("com.dorralia.craigslist.action.RESULT");
				startActivity(i);
			} else
				Toast.makeText(this.getApplicationContext(), this.getString(R.string.msg_search_form_empty), Toast.LENGTH_SHORT).show();
		} else {
			DorraLiaApp.showNoConnectionMessg(this.getApplicationContext());
		}
	}

	public void clearForm() {
		final EditText search_key = (EditText) findViewById(R.id.search_key);
		if (search_key != null)
			search_key.setText("");

		CheckBox search_title = (CheckBox) findViewById(R.id.search_title);
		if (search_title != null)
			search_title.setChecked(false);

		CheckBox has_image = (CheckBox) findViewById(R.id.has_image);
		if (has_image != null)
			has_image.setChecked(false);
	}

	/**
	 * Stores savedparam as a saved search only when the key field is filled and no equal search
	 * exists, then sends it with its local row id to the remote side.
	 */
	public void saveSearch() {

		try {

			if (saveSearchKey()) {

				if (getCdb().searchExist(getApp().savedparam) == 0) {
					long rowId = getCdb().saveSavedSearch(getApp().savedparam);

					// A row id of -1 means the insert failed; throwing jumps to the catch, so it
					// gets the same not-saved toast as any other error.
					if (rowId == -1)
						throw new Exception();
					else {

						SendHttpAsyncRequest req = new SendHttpAsyncRequest(this.getApplicationContext());
						req.saveSearchRemote(getApp().savedparam, rowId);
						Toast.makeText(this.getApplicationContext(), this.getString(R.string.msg_search_saved), Toast.LENGTH_SHORT).show();
					}
				} else
					Toast.makeText(this.getApplicationContext(), this.getString(R.string.msg_search_exist), Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(this.getApplicationContext(), this.getString(R.string.msg_search_form_empty), Toast.LENGTH_SHORT).show();

		} catch (Exception e) {
			Toast.makeText(this.getApplicationContext(), this.getString(R.string.msg_search_not_saved), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes the checkbox state into savedparam as the string "true" or "false", the form
	 * loadSavedParamToUI reads back.
	 */
	public void saveSearchTitle() {

		String search_title_checked = "false";

		CheckBox search_title = (CheckBox) findViewById(R.id.search_title);
		if (search_title.isChecked()) {
			search_title_checked = "true";
		}

		if (getApp().savedparam != null)
			getApp().savedparam.setSearchTitle(search_title_checked);
	}

	/**
	 * Does for the has-image flag what saveSearchTitle does for the title flag.
	 */
	public void saveHasImage() {

		String has_image_checked = "false";

		CheckBox has_image = (CheckBox) findViewById(R.id.has_image);
		if (has_image.isChecked()) {
			has_image_checked = "true";
		}
		
		if (getApp().savedparam != null)
			getApp().savedparam.setHasImage(has_image_checked);
	}

	/**
	 * Returns false for empty text and then leaves savedparam's key untouched, so the caller shows
	 * its empty-form toast; a non-empty key is written into savedparam, which must not be null
	 * here.
	 */
	public boolean saveSearchKey() {

		EditText search_key = (EditText) findViewById(R.id.search_key);

		String string_key = search_key.getText().toString();
		boolean ret = false;

		if (string_key != null && string_key.length() > 0) {
			getApp().savedparam.setSearchKey(string_key);
			ret = true;
		}

		return ret;
	}

}
