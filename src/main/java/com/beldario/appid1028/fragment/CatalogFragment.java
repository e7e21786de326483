/*
 * Shows either a two-level catalog of maps read from a local database or a search-history list in
 * one ListView, and hands each chosen entry to the hosting activity through DialogCallbacks.
 * onCreateView loads the history once, then shows the history in server mode and otherwise the
 * top-level catalog. Tapping a top-level row stores its id in selectedMapId, and refreshList
 * reloads only that entry's child rows; the up button clears the id again. The item click handler
 * works out which data set a position belongs to from the switch, serverMode and whether
 * mapEntries is null. setServerMode must be called before the view is created to affect which list
 * is first shown.
 */
package com.beldario.appid1028.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.beldario.appid1028.R;
import com.beldario.appid1028.adapter.HistoryAdapter;
import com.beldario.appid1028.adapter.MapListAdapter;
import com.beldario.appid1028.callbacks.DialogCallbacks;
import com.beldario.appid1028.database.EasySearchHistoryTable;
import com.beldario.appid1028.database.MapList;
import com.beldario.appid1028.database.MapListFirst;
import com.beldario.appid1028.helper.Helper;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.Settings;
import com.beldario.appid1028.start.StartActivity;
import com.beldario.appid1028.tools.MapStartHelper;

import java.util.HashMap;

public class CatalogFragment extends Fragment implements View.OnClickListener{

	private static final String LOG_TAG = "CatalogFragment";
	private static final String IS_DB_NEED_UPDATE = "is_db_need_update";
	
	/**
	 * Host activity, cast in onAttach; every navigation action (open map, open place, set route
	 * point) goes through it.
	 */
	private DialogCallbacks listener;
	private LinearLayout upButtonLayout;
	private ListView listView;
	/**
	 * Null means the top-level list is shown; otherwise it is the map_id_first value used to
	 * filter the child list.
	 */
	private String selectedMapId = null;
	private  int topPadding;
	/**
	 * Rows keyed by list position, each holding map_id and map_name_<language>. It stays null if
	 * the catalog table never existed, and the click handler then falls back to history rows.
	 */
	private SparseArray<HashMap<String, String>> mapEntries;
	/**
	 * Loaded once in onCreateView, newest first; toggling the switch reuses these rows without
	 * re-reading the table.
	 */
	SparseArray<HashMap<String, String>> historyEntries;
	/**
	 * True only while the top-level list is shown, so a tap drills down instead of opening a map.
	 */
	private boolean isFirstList;
	private String language = "en";
	private String appId = "";
	private Switch modeSwitch;
	private MyPreferencesManager preferences;
	private Helper helper;
	private LinearLayout downloadContainer;
	private boolean serverMode=false;
	private boolean pickingFrom = false;

	public CatalogFragment() {
	}

	public static CatalogFragment newInstance() {
		return new CatalogFragment();
	}

	/**
	 * Fails fast when the host does not implement DialogCallbacks, since every click handler
	 * dereferences listener.
	 */
	@Override
	public void onAttach(Context c) {
		Log.d(LOG_TAG, "onAttach");
		super.onAttach(c);
		try {
			this.listener = (DialogCallbacks) c;
		} catch (ClassCastException e) {
			throw new ClassCastException(c.toString()
					+ " must implement DialogCallbacks");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreateView");
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		helper = new Helper( getContext());
		language = new Helper( getContext()).getPersistLang();
		View layout = inflater.inflate(R.layout.catalog_fragment, container,
				false);
		LinearLayout catalogContainer = (LinearLayout) layout
				.findViewById(R.id.catalog_fragment_container);
		preferences = new MyPreferencesManager(getContext());
		listView = (ListView) layout
				.findViewById(R.id.catalog_fragment_listView);
		catalogContainer.setPadding(0, topPadding, 0, 0);

		loadHistory();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// History rows are used when the switch is on, in server mode, or when the catalog
				// was never loaded; only otherwise do positions index mapEntries.
				if (modeSwitch.isChecked()||mapEntries==null||serverMode) {
					if(historyEntries != null) {
						HashMap<String, String> mapData = historyEntries.get(position);
						if(mapData != null) {
							String mapId = mapData.get("map_id");
							String serverId = mapData.get("server_id");
							String mapName = mapData.get("map_name_" + language);

							Log.d(LOG_TAG, "mapId = " + mapId);
							Log.d(LOG_TAG, "serverId= " + serverId);

							// The two checks are independent, so a row carrying both a map_id and
							// a server_id first opens the map and then also runs the server
							// branch.
							if ((mapId != null) && (!mapId.isEmpty())) {
								openMap(mapId, mapName);
							} 
							if ((serverId != null) && (!serverId.isEmpty())) {
								// In server mode the row's coordinates and name become a route
								// point, and pickingFrom tells the host whether it is the start or
								// the end.
								if (serverMode){

									String latitude=mapData.get("latitude");
									String longitude=mapData.get("longitude");
									String title=mapData.get("name");
									listener.setRoutePoint(latitude,longitude,title,pickingFrom);
								} else openServerMap(serverId);
							}
						}else{
							// A position with no history entry, such as the download footer's row,
							// ends up here.
							Toast.makeText(getContext(),"History is empty", Toast.LENGTH_LONG).show();
						}	
					}

				} else if (mapEntries != null) {
					// The download footer's position has no entry, so its row opens nothing.
					HashMap<String, String> mapData = mapEntries.get(position);
					if (mapData != null) {
						String mapId = mapData.get("map_id");
						String mapName = mapData.get("map_name_" + language);
						onMapSelected(mapId, mapName);
					}
				}
			}
		});

		upButtonLayout = (LinearLayout) layout
				.findViewById( R.id.catalog_fragment_up_button_layout);
		
		upButtonLayout.setOnClickListener(this);

		modeSwitch =  (Switch) layout
				.findViewById( R.id.catalog_fragment_switch);
		// The label always names the other mode, so it reads "history" while the catalog is shown.
		modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d(LOG_TAG, "isChecked = " + isChecked);
				if (isChecked) {
					modeSwitch.setText(getString(R.string.directory));
					showHistory();
				} else {
					modeSwitch.setText(getString(R.string.history));
					refreshList();
				}
			}
		});

		appId = new Settings().getAppId(getContext());

		final String LAST_LOADED_DB_HASH = "sqlite_hash_" + appId;
		preferences.loadStringPreferences(LAST_LOADED_DB_HASH);

		// Anonymous subclass with a no-op updateZipStatus, used here only to look up the "patch"
		// expansion file path.
		MapStartHelper msh = new MapStartHelper(getContext(), appId, preferences) {
			@Override
			public void updateZipStatus(String status) {
			}
		};

		String obbDbPath = msh.getAPKExpansionFiles("patch");
		Log.d(LOG_TAG, "obbDbPath: " +obbDbPath);
		// An empty path means no expansion file was found, so the download footer is added. This
		// happens before refreshList or showHistory sets an adapter, which older ListView versions
		// require for footers.
		if(obbDbPath.isEmpty()) {
			addDownloadButton();

		}
		if(serverMode){
			modeSwitch.setVisibility(View.GONE);
			showHistory();
		}else{
			modeSwitch.setVisibility(View.VISIBLE);
			refreshList();
		}



		return layout;
	}

	public void setPickingFrom(boolean pickingFrom) {
		this.pickingFrom = pickingFrom;
	}

	public void setServerMode(boolean serverMode) {
		this.serverMode = serverMode;
	}




	/**
	 * Clears only the navigation state without reloading the list; resetToRoot pairs it with
	 * refreshList.
	 */
	public void reset(){
		selectedMapId = null;
		isFirstList = false;
	}

	/**
	 * Creates the history table on first use, reads every column ordered by _id descending so the
	 * newest search comes first, then closes the database.
	 */
	private void loadHistory() {
		EasySearchHistoryTable historyTable = new EasySearchHistoryTable(getContext());
		historyTable.createTableIfNotExists();
		historyEntries = historyTable.select(historyTable.ALL_COLUMNS, "_id DESC");
		historyTable.closeDatabase();
	}

	private void showHistory() {
		HistoryAdapter adapter = new HistoryAdapter(getContext(), historyEntries);
		listView.setAdapter(adapter);
	}

	/**
	 * Picks the catalog level from selectedMapId. For example, with null it lists top-level rows
	 * sorted by localized name; tapping a row whose map_id is "12" sets selectedMapId to "12", and
	 * the next call lists the rows whose map_id_first is "12". If the table is missing, it
	 * rebuilds the adapter from whatever mapEntries already held, which is null on the first call.
	 */
	public void refreshList(){
		String dbFileName = new Settings().getDbFileName(getContext(), LOG_TAG);
		MapListFirst mapListFirst = new MapListFirst( getContext(), dbFileName );
		MapListAdapter adapter; 

		Log.d(LOG_TAG, "Is exist: "+ mapListFirst.isTableExistsWithoutCreating());

		if(mapListFirst.isTableExistsWithoutCreating()) {
			if (selectedMapId == null) {
				modeSwitch.setVisibility( View.VISIBLE);
				upButtonLayout.setVisibility(View.GONE);
				mapEntries = mapListFirst
						.select(new String[] {
										"map_id",
										"map_name_" + language },
								"map_name_" + language + " ASC");
				Log.d(LOG_TAG, "mapIdes.size(): "+ mapEntries.size());
				mapListFirst.closeDatabase();
				isFirstList = true;
				adapter = new MapListAdapter(getContext(),
						mapEntries, language);
				// The download footer is visible only on the top level and hidden on child lists.
				showDownloadContainer();
			} else {
				modeSwitch.setVisibility(View.GONE);
				upButtonLayout.setVisibility(View.VISIBLE);
				MapList mapList = new MapList(
						getContext(), dbFileName);
				mapEntries = mapList
						.select(new String[] { "map_id",
										"map_name_" + language },
								"map_id_first=?",
								new String[] { selectedMapId },
								"map_name_" + language + " ASC");
				mapList.closeDatabase();
				isFirstList = false;
				adapter = new MapListAdapter(
						getContext(), mapEntries, language);
				hideDownloadContainer();
			}
		} else {
			Log.d(LOG_TAG, "mapListFirst is empty: "+ mapEntries);
			adapter = new MapListAdapter(getContext(), mapEntries,
					language);
		}

		// Closes the database on the branch where the table is missing, which otherwise never
		// closes it.
		mapListFirst.closeDatabase();
		listView.setDividerHeight(1); 
		listView.setAdapter(adapter);
	}

	private void hideDownloadContainer() {
		if (downloadContainer != null) {
			downloadContainer.setVisibility(View.GONE);
		}
	}

	private void showDownloadContainer() {
		if (downloadContainer != null) {
			downloadContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inflates the footer with listView as the parent but not attached, so it gets
	 * list-appropriate layout params; it does nothing if the list view has not been created yet.
	 */
	private void addDownloadButton() {
		if(listView != null) {
			Log.d(LOG_TAG, "addDownloadDataButton");
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View downloadView = inflater.inflate(R.layout.download_data, listView, false);
			downloadContainer = (LinearLayout) downloadView.findViewById(R.id.download_data_container);
			Button downloadData = (Button) downloadView.findViewById(R.id.download_data_btn);

			downloadData.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d(LOG_TAG, "onClick");
					// When enough space is available, it stores 1 under is_db_need_update and
					// starts StartActivity; otherwise it reports the shortfall.
					if (helper.isHaveFreeSpaceForDb(preferences)) {
						preferences.saveIntPreferences(IS_DB_NEED_UPDATE, 1);
						Intent restart = new Intent( getContext(), StartActivity.class);
						startActivity(restart);
					} else {
						showNoSpaceError();
					}
				}
			});

			listView.addFooterView(downloadView);
		}
	}

	/**
	 * Both sizes are treated as bytes and integer-divided into whole megabytes, so 157286400 bytes
	 * is shown as 150 Mb and any remainder is dropped.
	 */
	private void showNoSpaceError() {
		long dbSize 		= helper.getDbSize( preferences );
		long freeDiskSpace 	= helper.getFreeSpaceOnStorage();

		Toast.makeText( getContext(), "Error. No free space. "+
				"You have: " + (freeDiskSpace / 1024 / 1024) + " Mb. "+
				"You need: " + (dbSize / 1024 / 1024) + " Mb.", Toast.LENGTH_LONG).show();
	}

	/**
	 * On the top level, a tap records the id and reloads the child list; on a child list, it opens
	 * the map.
	 */
	private void onMapSelected(String mapId, String mapName) {
		Log.d(LOG_TAG, "mapId = "+ mapId);
		listener.hideKeyboard();
		if (isFirstList) {
			selectedMapId = mapId;
			refreshList();
		} else {
			openMap(mapId, mapName);
		}
	}

	/**
	 * Resets the host's state before showing the category, so the title set last applies to the
	 * newly shown map.
	 */
	private void openMap(String mapId, String mapName) {
		listener.hideProgress();
		listener.hideKeyboard();
		listener.reset();
		listener.showCategory(mapId);
		listener.setCategoryTitle(true, mapName);
	}

	/**
	 * Clears any drawn route after asking the host to open the place.
	 */
	private void openServerMap(String serverId) {
		listener.hideProgress();
		listener.hideKeyboard();
		listener.reset();
		listener.openPlace(serverId);
		listener.clearRoute();
	}

	private void resetToRoot(){
		reset();
		refreshList();
	}
	@Override
	public void onClick(View view) {
		// Only the up button is registered with this listener, and it returns to the top-level
		// catalog.
		if (view.getId() == R.id.catalog_fragment_up_button_layout) {
			resetToRoot();
		}
	}

}
