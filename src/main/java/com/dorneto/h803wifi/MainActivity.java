/*
 * Shows the favourite effects in an endlessly looping cover flow and sends the user's choices to
 * the native library. At start, readData loads speed, brightness, language and favourite flags
 * from shared preferences and passes them to SetInfo. A cover tap calls SetFile with a position
 * among the favourites, the favourite count and the index table sel. The favourites popup rebuilds
 * selList and sel when it closes, resends them and rebuilds the cover flow. onStart starts the
 * native receive thread once wifi is on; names later read through GetName reach the covers through
 * a delayed InitActList on the main handler.
 */
package com.dorneto.h803wifi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalong.francyconverflow.FancyCoverFlow;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    private FancyCoverFlow mfancyCoverFlow = null;
    private MyFancyCoverFlowAdapter mMyFancyCoverFlowAdapter;
    Context mContext;

    TextView headTvStyle;
    TextView headTvEdit;
    TextView headTvSetting;
    ImageView headIv;
    RecyclerView recyclerPopupView;
    MainAdapter mainPopupAdapter;
    Button btSelectAll;
    int basePosition;

    private DefaultItemTouchHelper itemTouchHelper;

    String data_path = null;
    /**
     * Speed sent to native code: 1 to 30 as is, and above 30 in steps of 5 (see
     * onProgressChanged); the default matches the one in readData.
     */
    byte speed = 0x19;
    /**
     * Brightness as a slider value; native calls receive bright * 32 / 100, so 50 is sent as 16.
     */
    byte bright = 50;
    /**
     * The first selFileNum slots of selList hold the favourite items in allList order, and sel
     * holds their allList indices; readData and the popup dismiss listener fill both the same way.
     */
    Item[] selList = new Item[72];
    Item[] allList = new Item[72];
    byte[] sel = new byte[72];
    /**
     * file is the current cover's index into selList, not into allList; prefile is the cover
     * highlighted before it, so its text can be reset.
     */
    int file, prefile;
    int selFileNum = allList.length;
    /**
     * Set once onStart has started the receive thread, so that later onStart calls only check for
     * renamed effects.
     */
    boolean runing = false;
    boolean inDmx = false;
    /**
     * Uptime of the last Back press that was not consumed by an exit, used for the double-press
     * exit.
     */
    long tm1 = 0;
    byte language = 0;

    TextView textSpeed, textBright;
    private SeekBar seekbarSpeed, seekbarBright;

    Handler handler = new Handler();
    /**
     * Posted by SetName 200 ms after the names are read, to rebuild the cover flow so that it
     * shows them.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                InitActList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * These methods are bound to the library loaded in the static block below.
     */
    public native void CreateReceiveThread();

    public native void SetSpeedBright(byte speed, byte bright);

    public native void SetInfo(byte speed, byte bright, int wid, int height, byte language);

    public native void FindDevice();

    /**
     * bLog is true for cover taps and the popup dismiss, and false for popup row taps.
     */
    public native void SetFile(int file, boolean bLog, byte FileNum, byte[] sel);

    public native void SetThreadEnd();

    public native String GetName(int file);

    static {
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        // Must run before everything below: it creates the 72 Item objects that the name loop
        // dereferences, and it loads language.
        readData();

        // Language 0 means no saved choice: a device locale starting with "zh" gives 1, anything
        // else gives 3, and the result is saved so later starts skip this.
        if (language == 0) {
            Resources resources = getResources();
            Configuration config = resources.getConfiguration(); //获取当前config
            String contry = config.locale.toString().substring(0, 2);
            if (contry.equals("zh"))
                language = 1;
            else
                language = 3;

            SharedPreferences set = getSharedPreferences("hcx_h803wifi", Context.MODE_PRIVATE);
            set.edit().putInt("Language", language).apply();
        }

        // Applied before setContentView so that the layout is inflated with the chosen locale's
        // strings.
        switchLanguage(language);

        setContentView(R.layout.activity_main);

        // Default names are the 1-based index, "1" to "72"; SetName replaces them with "n.name"
        // once native names arrive.
        for (int i = 0; i < allList.length; i++)
            allList[i].name = "" + (i + 1);

        initTitle();
        // The Style tab is the current screen, so it is drawn white on black while the other two
        // tabs keep the blue-grey colour.
        headTvStyle.setBackgroundColor(Color.WHITE);
        headTvStyle.setTextColor(Color.BLACK);
        headTvEdit.setBackgroundColor(getResources().getColor(R.color.md_blue_grey_600));
        headTvEdit.setTextColor(Color.WHITE);
        headTvSetting.setBackgroundColor(getResources().getColor(R.color.md_blue_grey_600));
        headTvSetting.setTextColor(Color.WHITE);
        headIv = (ImageView) findViewById(R.id.head_iv_bt);
        headIv.setVisibility(View.VISIBLE);
        headIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v);
            }
        });

        FloatingActionButton wlan = (FloatingActionButton) findViewById(R.id.wlan);
        wlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // Request code 101 lets onActivityResult start a device search when the user comes
                // back from the wifi settings.
                startActivityForResult(intent, 101);
            }
        });

        FloatingActionButton fab_doodle = (FloatingActionButton) findViewById(R.id.fab_doodle);
        fab_doodle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, ActivityDoodle.class));
            }
        });

        FloatingActionButton fab_device = (FloatingActionButton) findViewById(R.id.fab_device);
        fab_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(MainActivity.this, DeviceManager.class);

                FindDevice();

                startActivity(mIntent);
            }
        });

        mfancyCoverFlow = (FancyCoverFlow) findViewById(R.id.fancyCoverFlow);
        mfancyCoverFlow.setUnselectedAlpha(0.5f);
        mfancyCoverFlow.setUnselectedSaturation(0.5f);
        mfancyCoverFlow.setUnselectedScale(0.3f);
        mfancyCoverFlow.setSpacing(0);
        mfancyCoverFlow.setMaxRotation(0);
        mfancyCoverFlow.setScaleDownGravity(0.5f);
        mfancyCoverFlow.setActionDistance(Integer.MAX_VALUE);

        // Needs mfancyCoverFlow from above and selList and selFileNum from readData.
        InitActList();
        mfancyCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the raw, unbounded position; it is stored raw because the adapter
                // compares select with raw positions. For example, with 5 favourites, position
                // 1073741822 gives file 2.
                mMyFancyCoverFlowAdapter.select = position;
                file = position % selFileNum;

                // Sends the selList index together with the favourite count and sel, unlike a
                // popup row tap, which sends allList[position].file.
                SetFile(file, true, (byte) selFileNum, sel);

                // tv is the view the adapter last returned for that item, so it may be null before
                // the first draw; the old highlight is cleared only when the selection moves.
                if (selList[prefile].tv != null && prefile != file)
                    selList[prefile].tv.setTextColor(Color.WHITE);

                if (selList[file].tv != null)
                    selList[file].tv.setTextColor(Color.YELLOW);

                prefile = file;
            }
        });

        textSpeed = (TextView) findViewById(R.id.Speed);
        textBright = (TextView) findViewById(R.id.Bright);
        seekbarSpeed = (SeekBar) findViewById(R.id.seekBar_speed);
        seekbarBright = (SeekBar) findViewById(R.id.seekBar_bright);
        seekbarSpeed.setOnSeekBarChangeListener(this);
        seekbarBright.setOnSeekBarChangeListener(this);
        // Speeds above 30 map back to a slider position: speed 50 gives (50-30)/5+30 = 34.
        if (speed <= 30)
            seekbarSpeed.setProgress(speed);
        else
            seekbarSpeed.setProgress((speed - 30) / 5 + 30);
        seekbarBright.setProgress(bright);

        // With the AutoInDMX preference set, the settings screen opens on top right away.
        if (inDmx == true)
            startActivity(new Intent(this, ActivitySet.class));
    }

    /**
     * Builds a new adapter over the current selList and selFileNum, so it must be called again
     * after either changes. It then selects a position near the middle of the looping list that is
     * a multiple of selFileNum, so the first favourite is shown and the user can scroll both ways:
     * with 72 favourites, 1073741823 - 1073741823 % 72 = 1073741760. selFileNum is at least 1
     * because both fillers fall back to all items, so the modulo never divides by zero.
     */
    void InitActList() {
        mfancyCoverFlow.setAdapter(mMyFancyCoverFlowAdapter = new MyFancyCoverFlowAdapter(this, selList, selFileNum));
        mMyFancyCoverFlowAdapter.notifyDataSetChanged();
        basePosition = (Integer.MAX_VALUE / 2);
        mfancyCoverFlow.setSelection(basePosition - basePosition % selFileNum);
        mfancyCoverFlow.invalidate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start, wifi must be enabled: if it is not, a toast shows, the wifi settings
        // open, and the method returns without setting runing, so the check runs again on the next
        // onStart. An exception from the wifi query is printed and the thread starts anyway.
        if (runing == false) {
            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            try {
                if (wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                    Toast.makeText(mContext, "Please open wifi", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            runing = true;
            CreateReceiveThread();
        } else {
            // On later starts, another screen may have raised ActNameUpdate; the flag is cleared
            // before the names are reloaded, so each update is applied once.
            SharedPreferences sf = getSharedPreferences("hcx_h803wifi", Context.MODE_PRIVATE);
            if (sf.getBoolean("ActNameUpdate", false) == true) {
                sf.edit().putBoolean("ActNameUpdate", false).apply();
                SetName(0);
            }
        }
    }

    private void initTitle() {
        headTvStyle = (TextView) findViewById(R.id.head_tv_title_style);
        headTvEdit = (TextView) findViewById(R.id.head_tv_title_edit);
        headTvSetting = (TextView) findViewById(R.id.head_tv_title_setting);
        headTvStyle.setText(getResources().getString(R.string.style));
        headTvEdit.setText(getResources().getString(R.string.edit));
        headTvSetting.setText(getResources().getString(R.string.setting));

        headTvStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        headTvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ActivityEdit.class));
            }
        });
        headTvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ActivitySet.class));
            }
        });
    }

    private void showPopupWindow(View view) {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.popupitem, null);
        recyclerPopupView = (RecyclerView) contentView.findViewById(R.id.rv_popup_favorite);
        btSelectAll = (Button) contentView.findViewById(R.id.bt_popup_send);
        btSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles every row by the first row's state: if item 0 is not a favourite, all
                // become favourites, otherwise all are cleared.
                boolean bSel = false;
                if (allList[0].isFavorite == false)
                    bSel = true;
                for (int i = 0; i < allList.length; i++) {
                    allList[i].isFavorite = bSel;
                }
                mainPopupAdapter.notifyDataSetChanged(allList);
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerPopupView.setLayoutManager(linearLayoutManager);
        recyclerPopupView.addItemDecoration(new RecyclerViewDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerPopupView.setItemAnimator(new DefaultItemAnimator());

        // The popup lists all 72 items, unlike the cover flow, which lists only the favourites.
        mainPopupAdapter = new MainAdapter(allList, allList.length);
        mainPopupAdapter.setOnItemClickListener(onItemClickListener);
        recyclerPopupView.setAdapter(mainPopupAdapter);
        mainPopupAdapter.notifyDataSetChanged(allList);

        // Focusable and given a background drawable, so a touch outside or Back closes it and runs
        // the dismiss listener.
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Packs the ticked items in order: favourites 3 and 7 give sel {3, 7}, selList
                // {item3, item7} and selFileNum 2. Slots past k keep their old contents. If
                // nothing is ticked, all 72 items become favourites again. SetFile(0) then selects
                // the first favourite, InitActList rebuilds the covers, and each flag is saved
                // under "favorite" + i.
                int k = 0;
                for (int i = 0; i < allList.length; i++) {
                    if (allList[i].isFavorite == true) {
                        selList[k] = allList[i];
                        sel[k++] = (byte) i;
                    }
                }

                if (k < 1) {
                    for (k = 0; k < allList.length; k++) {
                        sel[k] = (byte) k;
                        selList[k] = allList[k];
                        allList[k].isFavorite = true;
                    }
                }

                selFileNum = k;
                SetFile(0, true, (byte) selFileNum, sel);
                InitActList();

                SharedPreferences set = getSharedPreferences("hcx_h803wifi", Context.MODE_PRIVATE);
                for (int i = 0; i < allList.length; i++) {
                    set.edit().putBoolean("favorite" + i, allList[i].isFavorite).apply();
                }
            }
        });
        popupWindow.setBackgroundDrawable(this.getResources().getDrawable(android.R.drawable.btn_default));
        popupWindow.showAsDropDown(view);
    }

    private MainAdapter.OnItemClickListener onItemClickListener = new MainAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Sends the row's allList file number with the current count and sel table, and leaves
            // the favourites unchanged.
            SetFile(allList[position].file, false, (byte) selFileNum, sel);
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String value;
        if (seekBar == seekbarSpeed) {
            if (progress < 1)
                progress = 1;
            if (progress <= 30)
                speed = (byte) progress;
            else
                speed = (byte) ((progress - 30) * 5 + 30);
            textSpeed.setText("" + speed);
            SetSpeedBright(speed, (byte) (bright * 32 / 100));
        } else if (seekBar == seekbarBright) {
            value = Integer.toString(progress);
            textBright.setText(value);
            bright = (byte) progress;
            SetSpeedBright(speed, (byte) (bright * 32 / 100));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Loads the settings with these defaults: language 0, speed 0x19, brightness 50, LED width and
     * height 16. It creates all 72 items, with file set to the index, and packs the favourites
     * exactly as the popup dismiss listener does. It finishes by sending the settings to the
     * native side with SetInfo; width and height are only sent, not kept.
     */
    private void readData() {
        SharedPreferences sf = getSharedPreferences("hcx_h803wifi", Context.MODE_PRIVATE);
        language = (byte) sf.getInt("Language", 0x00);
        speed = (byte) sf.getInt("Speed", 0x19);
        bright = (byte) sf.getInt("Bright", 50);
        inDmx = sf.getBoolean("AutoInDMX", false);
        int wid = sf.getInt("ledWidth", 16);
        int hei = sf.getInt("ledHeight", 16);
        data_path = sf.getString("data_path", "/mnt/sdcard/H803WIFI/");

        int k = 0;
        for (int i = 0; i < allList.length; i++) {
            allList[i] = new Item();
            allList[i].file = i;
            allList[i].isFavorite = sf.getBoolean("favorite" + i, false);
            if (allList[i].isFavorite) {
                sel[k++] = (byte) i;
                selList[k - 1] = allList[i];
            }
        }

        if (k < 1) {
            for (k = 0; k < allList.length; k++) {
                sel[k] = (byte) k;
                selList[k] = allList[k];
                allList[k].isFavorite = true;
            }
        }

        selFileNum = k;
        SetInfo(speed, bright, wid, hei, language);
    }

    /**
     * Asks GetName for every index; a non-empty result becomes "index+1.name", so index 4 named
     * "Wave" shows as "5.Wave", while an empty result keeps the current name. The cover flow is
     * rebuilt 200 ms later through the handler.
     */
    public void SetName(int i) {
        for (int i1 = 0; i1 < allList.length; i1++) {
            String str = GetName(i1);
            if (!str.isEmpty())
                allList[i1].name = (i1 + 1) + "." + str;
        }
        handler.postDelayed(runnable, 200);
    }

    /**
     * Called on the first Back press, so speed and brightness are saved only then.
     */
    private void WriteData() {
        SharedPreferences set = getSharedPreferences("hcx_h803wifi", Context.MODE_PRIVATE);
        set.edit().putInt("Speed", speed).putInt("Bright", bright).apply();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A second Back press within 1500 ms ends the native thread, waits 500 ms, then finishes
        // and exits the process. A first press saves the settings, shows a toast, records the time
        // and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long tm = SystemClock.uptimeMillis();
            if (tm < tm1 + 1500) {
                SetThreadEnd();

                SystemClock.sleep(500);
                finish();
                System.exit(0);

                return super.onKeyDown(keyCode, event);
            } else {
                WriteData();

                Toast.makeText(mContext, getResources().getString(R.string.pressAgainToExit), Toast.LENGTH_SHORT).show();
                tm1 = SystemClock.uptimeMillis();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            FindDevice();
        }
    }

    /**
     * Applies the chosen language to the app resources.
     *
     * @param lang 1 for simplified Chinese, anything else for English
     */
    protected void switchLanguage(byte lang) {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();

        switch (lang) {
            case 1:
                config.locale = Locale.SIMPLIFIED_CHINESE;
                // Updating the configuration changes this process's resources, so views inflated
                // after this use the new locale.
                resources.updateConfiguration(config, dm);
                break;
            case 3:
                config.locale = Locale.ENGLISH;
                resources.updateConfiguration(config, dm);
                break;
            default:
                config.locale = Locale.ENGLISH;
                resources.updateConfiguration(config, dm);
                break;
        }
    }
}
