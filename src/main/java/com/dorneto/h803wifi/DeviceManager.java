/*
 * Runs a two-panel screen for managing networked devices whose state is held behind native
 * methods: a list panel and a settings panel for one chosen device, switched by isDevice through
 * showPanel. The list takes its row count from deviceNum and reads each row's SSID, AP and check
 * state from native getters per position. A Handler polls GetDeviceNum every two seconds and
 * rebuilds the adapter when the count changes. The settings panel packs credentials into a
 * 128-byte buffer for SetSSIDAP, sets Wi-Fi mode and universe, and fills its AP spinner from a
 * Wi-Fi scan once location permission is granted; passwords persist in shared preferences.
 */
package com.dorneto.h803wifi;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceManager extends Activity {
	private static final int GET_LOCATION_INFO = 11;
	Context mContext;
	private Button okBt;
	public Spinner spin_ap, spin_wifi;
	public EditText _ssid, _password, _apPassword, etUniverse;
	String apssid = null;
	boolean isDevice = true;
	MyAdapter adapter = null;
	private Button btSearch, btSetWIFI, btUpgrade, btRestore;

	Handler handler = new Handler();
	/**
	 * Polls the native device count. An exception is caught before the re-post, so it ends the
	 * polling, and so does finishing the activity.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			try {
				int num = GetDeviceNum();
				// The adapter is rebuilt only when the count differs, so an unchanged list is not
				// reset every two seconds; getCount reads deviceNum, so it must be assigned first.
				if (deviceNum != num) {
					deviceNum = num;
					adapter = new MyAdapter(DeviceManager.this);
					list.setAdapter(adapter);
					list.invalidate();
				}
				if (!isFinishing())
					handler.postDelayed(this, 2000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Both password fields are loaded before showPanel, because the settings panel later
		// copies them into its edit boxes.
		deviceNum = GetDeviceNum();
		SharedPreferences set = getSharedPreferences("hcxkj",
				Context.MODE_PRIVATE);
		password = set.getString("Password", "");
		appassword = set.getString("AP_Password", "");
		showPanel();
		if (deviceNum < 1)
			Toast.makeText(mContext, getText(R.string.notLamp),
					Toast.LENGTH_SHORT).show();
		handler.postDelayed(runnable, 2000);
	}

	int deviceNum = 0;
	int select = 0;
	ListView list;
	TextView tvVersion;
	CheckBox chk_ssid, chk_ap;
	boolean setssid, setap;
	String ssid, password, appassword;
	WifiManager wifi;
	private WifiReceiver wifiReceiver;
	String[] sl = null;

	/**
	 * Copies on-screen checkbox states into native storage so a row's state survives view
	 * recycling, where getView resets the box from GetCheck. getChildAt counts only visible
	 * children, so child i is adapter position firstVisibleItem + i.
	 */
	void getListChange(int firstVisibleItem, int visibleItemCount) {
		for (int i = 0; i < visibleItemCount; i++) {
			View v = list.getChildAt(i);
			if (v != null) {
				ViewHolder vHollder = (ViewHolder) v.getTag();
				if (vHollder != null)
					SetCheck(i + firstVisibleItem, vHollder.chk.isChecked());
			}
		}
	}

	void showPanel() {
		// The scan receiver of the settings panel is dropped whenever the panel changes.
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
		if (isDevice) {
			setContentView(R.layout.lamps_list);
			deviceNum = GetDeviceNum();
			list = (ListView) findViewById(R.id.listView1);
			adapter = new MyAdapter(this);
			list.setAdapter(adapter);
			list.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					getListChange(firstVisibleItem, visibleItemCount);
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

				}
			});
			// Tapping a row records its position in select, which every settings action then uses
			// as the device index.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					select = position;
					isDevice = false;
					showPanel();
				}
			});
			btSearch = (Button) findViewById(R.id.btSeatch);
			btSearch.setOnClickListener(new View.OnClickListener() {
				// Resetting deviceNum to 0 empties the list at once; the poll then sees the new
				// native count differ from 0 and refills it.
				public void onClick(View v) {
					FindDevice(true);
					deviceNum = 0;
					adapter = new MyAdapter(DeviceManager.this);
					list.setAdapter(adapter);
					list.invalidate();
				}
			});
		} else {
			setContentView(R.layout.ap_ssid);
			okBt = (Button) findViewById(R.id.ok);
			chk_ap = (CheckBox) findViewById(R.id.check_ap);
			chk_ap.setChecked(true);
			chk_ssid = (CheckBox) findViewById(R.id.check_ssid);
			chk_ssid.setChecked(false);
			spin_ap = (Spinner) findViewById(R.id.spinner1);
			_apPassword = (EditText) findViewById(R.id.appassword);
			_ssid = (EditText) findViewById(R.id.ssid);
			_password = (EditText) findViewById(R.id.password);
			// select can be past the current count if devices vanished; apssid then keeps its
			// previous value.
			if (select < deviceNum) {
				_ssid.setText(GetSSID(select));
				apssid = GetAP(select);
			}
			_password.setText(password);
			_apPassword.setText(appassword);
			okBt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setap = chk_ap.isChecked();
					setssid = chk_ssid.isChecked();
					if (!setap && !setssid) {
						Toast.makeText(mContext, R.string.not_select,
								Toast.LENGTH_SHORT).show();
						return;
					}
					// Fixed 128-byte layout of 32-byte slots: SSID at 0, password at 32, AP SSID
					// at 64, AP password at 96. Unchosen sections stay zero. A value longer than
					// its 32-byte slot is cut to it.
					byte[] buf = new byte[128];
					Arrays.fill(buf, (byte) 0);
					if (setap) {
						if (apssid == null) {
							// Spinner ids equal positions with an ArrayAdapter, so sel indexes sl.
							// The security suffix is cut at the last '(': "Home(WPA2)" gives
							// "Home"; pos > 0 keeps a label starting with '(' whole.
							int sel = (int) spin_ap.getSelectedItemId();
							String str = sl[sel];
							int pos = str.lastIndexOf('(');
							if (pos > 0)
								apssid = str.substring(0, pos);
							else
								apssid = str;
						}
						appassword = _apPassword.getText().toString();
						// getBytes uses the platform default charset, and a value shorter than its
						// slot is followed by the zeros from the fill.
						System.arraycopy(apssid.getBytes(), 0, buf, 64,
								Math.min(apssid.getBytes().length, 32));
						System.arraycopy(appassword.getBytes(), 0, buf, 96,
								Math.min(appassword.getBytes().length, 32));
					}
					if (setssid) {
						ssid = _ssid.getText().toString();
						password = _password.getText().toString();
						System.arraycopy(ssid.getBytes(), 0, buf, 0,
								Math.min(ssid.getBytes().length, 32));
						System.arraycopy(password.getBytes(), 0, buf, 32,
								Math.min(password.getBytes().length, 32));
					}
					SetSSIDAP(buf, select);
					// The fields are saved even when their section was not chosen, so an unchosen
					// password keeps its earlier saved value.
					SharedPreferences set = getSharedPreferences("hcxkj",
							Context.MODE_PRIVATE);
					set.edit().putString("Password", password)
							.putString("AP_Password", appassword).apply();
					isDevice = true;
					showPanel();
				}
			});
			// Any spinner choice, including the one ShowScanResults makes by calling setSelection,
			// overwrites apssid, so the network picked here replaces the one the device reported.
			spin_ap.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					int sel = (int) spin_ap.getSelectedItemId();
					String str = sl[sel];
					int pos = str.lastIndexOf('(');
					if (pos > 0)
						apssid = str.substring(0, pos);
					else
						apssid = str;
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			tvVersion = (TextView) findViewById(R.id.tv_version);
			tvVersion.setText(getResources().getString(R.string.version)
					+ GetVersion(select));
			etUniverse = (EditText) findViewById(R.id.artnet_universe);
			etUniverse.setText("" + GetUniverse(select));
			spin_wifi = (Spinner) findViewById(R.id.wifi_mode);
			// The spinner position is what GetWifiMode returns and what SetWIFIMode receives, so
			// the order of these three labels ties each label to a mode number.
			List<String> sl_wifi = new ArrayList<String>();
			sl_wifi.add("Station");
			sl_wifi.add("AP");
			sl_wifi.add("Station + AP");
			ArrayAdapter<String> sp_wifi_adapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, sl_wifi);
			sp_wifi_adapter.setDropDownViewResource(R.layout.spinner_action_item);
			spin_wifi.setAdapter(sp_wifi_adapter);
			spin_wifi.setSelection(GetWifiMode(select));
			btSetWIFI = (Button) findViewById(R.id.setwifimode);
			btSetWIFI.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// An empty or too long universe field is refused with a toast.
					int universe;
					try {
						universe = Integer.parseInt(etUniverse.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(mContext, "Universe error", Toast.LENGTH_SHORT).show();
						return;
					}
					SetWIFIMode(
							select,
							(int) spin_wifi.getSelectedItemId(),
							universe);
					isDevice = true;
					showPanel();
				}
			});
			btUpgrade = (Button) findViewById(R.id.check_upgrade);
			btRestore = (Button) findViewById(R.id.restore_factory);
			btUpgrade.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SetUpgrade(select);
					isDevice = true;
					showPanel();
				}
			});
			btRestore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// SetCommand takes no device index, unlike the other settings calls.
					SetCommand((byte) 0xe4);
					isDevice = true;
					showPanel();
				}
			});
			// Without the permission the scan starts from onRequestPermissionsResult instead; if
			// it is refused, no scan runs and the AP spinner gets no entries.
			if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				this.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, GET_LOCATION_INFO);
			} else {
				wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifiReceiver = new WifiReceiver();
				registerReceiver(wifiReceiver, new IntentFilter(
						WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				wifi.startScan();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case GET_LOCATION_INFO:
			// Repeats the scan setup of showPanel; showPanel unregisters this receiver on the next
			// panel change.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifiReceiver = new WifiReceiver();
				registerReceiver(wifiReceiver, new IntentFilter(
						WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				wifi.startScan();
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back from settings returns to the list; back from the list first saves the visible
			// check states, then closes the activity.
			if (!isDevice) {
				isDevice = true;
				showPanel();
			} else {
				getListChange(list.getFirstVisiblePosition(),
						list.getChildCount());
				finish();
			}
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item starts a new search, resetting the list the same way the search button
		// does.
		FindDevice(true);
		deviceNum = 0;
		adapter = new MyAdapter(this);
		list.setAdapter(adapter);
		list.invalidate();
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public native short GetWifiMode(int index);

	public native void SetWIFIMode(int index, int mode, int universe);

	public native void SetUpgrade(int index);

	public native void SetCommand(byte cmd);

	public native short GetUniverse(int index);

	public native short GetVersion(int index);

	public native short GetDeviceNum();

	public native void SetCheck(int index, boolean flag);

	public native boolean GetCheck(int index);

	public native String GetSSID(int index);

	public native String GetAP(int index);

	public native void SetSSIDAP(byte[] buff, int index);

	public native void FindDevice(boolean flag);

	private final class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ShowScanResults();
		}
	}

	/**
	 * Builds spinner labels from scan results, strongest signal first, by insertion sort: l holds
	 * each placed label's level, and larger entries are shifted right. With levels -70 then -50,
	 * the second result moves to index 0.
	 */
	void ShowScanResults() {
		List<ScanResult> mWifiList;
		mWifiList = wifi.getScanResults();
		sl = new String[mWifiList.size()];
		int[] l = new int[mWifiList.size()];

		for (int k = 0; k < mWifiList.size(); ++k) {
			ScanResult sr = mWifiList.get(k);
			int i = k;
			while ((i > 0) && (sr.level > l[i - 1])) {
				l[i] = l[i - 1];
				sl[i] = sl[i - 1];
				i--;
			}
			sl[i] = sr.SSID;
			// "WPA2" is tested before "WPA" because the first contains the second, so a WPA2
			// network would otherwise be labelled WPA.
			if (sr.capabilities.indexOf("WPA2") >= 0)
				sl[i] += "(WPA2)";
			else if (sr.capabilities.indexOf("WPA") >= 0)
				sl[i] += "(WPA)";
			else if (sr.capabilities.indexOf("WEP") >= 0)
				sl[i] += "(WEP)";
			else
				sl[i] += "(OPEN)";
			l[i] = sr.level;
		}
		// Preselects the first label containing apssid, strongest first, so "Home" would also
		// match a stronger "Home2(WPA)"; with no match or no apssid, index 0 is chosen.
		int sel = 0;
		if (apssid != null) {
			for (int k = 0; k < mWifiList.size(); k++) {
				if (sl[k].indexOf(apssid) >= 0) {
					sel = k;
					break;
				}
			}
		}
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sl);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin_ap.setAdapter(aa);
		spin_ap.setSelection(sel, true);
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * The row count is whatever deviceNum held when the list last laid out; rows hold no data
		 * themselves.
		 */
		@Override
		public int getCount() {
			return deviceNum;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled row views keep their holder in the tag, so child views are looked up only when
		 * a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lamp_item, null);
				holder.chk = (CheckBox) convertView.findViewById(R.id.checkBox1);
				holder.ap = (TextView) convertView.findViewById(R.id.text_ap);
				holder.ssid = (TextView) convertView
						.findViewById(R.id.text_ssid);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.ssid.setText(GetSSID(position));
			holder.ap.setText(GetAP(position));
			holder.chk.setChecked(GetCheck(position));
			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView ap, ssid;
		public CheckBox chk;
	}
}
