/*
 * Settings screen for an LED controller: it reads saved choices from the "hcx_h803wifi"
 * preferences, shows them in spinners and check boxes, and turns each pick into fields such as the
 * chip code, the clock value and the bit flags in single. The save button passes those fields to
 * the native SetClkIC and stores the spinner indexes. The send button validates the typed width
 * and height, stores them with the layout mode, and passes them to the native SetSculpt. The chip
 * listener rebuilds the clock spinner whenever the chip changes. Language and the auto-DMX flag
 * are stored as soon as they change, not on save.
 */
package com.dorneto.h803wifi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ActivitySet extends Activity {
    /**
     * Spinner index of the chip. The default 3 is the position of TM1812 in spinnerIC, which
     * matches the default icType of 0x70.
     */
    int icSel = 3;
    int clkSel = 0;
    int rgbSel = 0;
    int sculptSel = 0;
    /**
     * Chip code sent to SetClkIC. The chip listener overwrites it from the chip name, so this
     * default only lasts until the first selection callback.
     */
    byte icType = 0x70;
    byte share = 0x00;
    /**
     * Static, so it lives for the whole process rather than one activity instance. It lets the DMX
     * screen open automatically only on the first onCreate after the process starts.
     */
    static boolean isFirst = true;
    byte language = 0x00;
    /**
     * Clock in thousandths of a MHz, as computed by the clock listener; for example, 0.8MHz gives
     * 800.
     */
    short clkValue = 800;
    /**
     * Bit flags shared by several widgets: 0x01 follows cb_single, 0x02 follows cb_en485 or the
     * chip choice, and 0x04 and 0x08 together encode the sp_w index. Every write masks, so the
     * other bits keep their values.
     */
    byte single;
    int wid = 16;
    int hei = 16;

    CheckBox checkShare;
    Button btSaveSetting;
    Button sendModdlingMap;
    Button btEditSculpt;
    CheckBox cb_en485;
    CheckBox cb_single,cb_dmx;
    EditText etWidth,etHeight;
    ImageView lineImage;
    boolean inDmx = false;

    Button btPtCtrl;
    TextView headTvEdit, headTvStyle, headTvSetting;

    List<String> spinnerClk;
    Spinner sp_clock;
    List<String> spinnerIC;
    Spinner sp_ic;
    List<String> spinnerRGB;
    Spinner sp_rgb;
    List<String> spinW;
    Spinner sp_w;
    Spinner sp_lang;
    List<String> spinnerSculpt;
    Spinner sp_sculpt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Each setting falls back to its default when the key has never been written. The same
        // file is written by the save button, the language and DMX listeners, and
        // CheckWidthAndHeight.
        SharedPreferences sf = getSharedPreferences("hcx_h803wifi", MODE_PRIVATE);

        icSel = sf.getInt("icType", 3);
        clkSel = sf.getInt("Clock", 0);
        share = (byte) sf.getInt("Share", 0);
        single = (byte) sf.getInt("single", 0x00);
        wid = sf.getInt("ledWidth", 16);
        hei = sf.getInt("ledHeight", 16);
        rgbSel = sf.getInt("RGB", 0);
        sculptSel = sf.getInt("LineMode", 0);
        language = (byte) sf.getInt("Language", 0x00);
        inDmx = sf.getBoolean("AutoInDMX",false);

        // Must run before the header colours below, because it assigns the three header TextViews.
        initTitle();

        // highlight the current (settings) tab
        headTvSetting.setBackgroundColor(Color.WHITE);
        headTvSetting.setTextColor(Color.BLACK);
        headTvEdit.setBackgroundColor(getResources().getColor(R.color.md_blue_grey_600));
        headTvEdit.setTextColor(Color.WHITE);
        headTvStyle.setBackgroundColor(getResources().getColor(R.color.md_blue_grey_600));
        headTvStyle.setTextColor(Color.WHITE);


        sp_ic = (Spinner) findViewById(R.id.sp_chip);
        spinnerIC = new ArrayList<String>();
        spinnerIC.add("APA102");
        spinnerIC.add("LPD6803");
        spinnerIC.add("SM16716");
        spinnerIC.add("TM1812");
        spinnerIC.add("DMX512");
        spinnerIC.add("QED3110");
        ArrayAdapter<String> sp_ic_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerIC);
        sp_ic_adapter.setDropDownViewResource(R.layout.spinner_action_item);
        sp_ic.setAdapter(sp_ic_adapter);
        // Setting the selection triggers the listener below, which derives icType, the 0x02 bit
        // and the clock list from the stored index.
        sp_ic.setSelection(icSel);
        sp_ic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                tv.setTextColor(Color.WHITE);    //设置颜色
                tv.setTextSize(18.0f);    //设置大小
                tv.setGravity(android.view.Gravity.CENTER);    //设置居中
                // The chip code is chosen by name, not by position, so reordering spinnerIC does
                // not change which code each chip sends.
                icSel = position;
                String icTypeName = spinnerIC.get(position);
                if (icTypeName.equals("TM1812")) {
                    icType = 0x70;
                } else if (icTypeName.equals("APA102")) {
                    icType = 0x6d;
                } else if (icTypeName.equals("LPD6803")) {
                    icType = 0x66;
                } else if (icTypeName.equals("SM16716")) {
                    icType = 0x6f;
                } else if (icTypeName.equals("DMX512")) {
                    icType = 0x6a;
                } else if (icTypeName.equals("QED3110")) {
                    icType = 0x7d;
                }
                // For TM1812 the RS485 box is shown and the 0x02 bit follows it. For every other
                // chip the box is hidden: DMX512 forces the bit on and all others force it off.
                // cb_en485 is read here, so it must be assigned in onCreate before this callback
                // first runs.
                if (icType == 0x70) {
                    cb_en485.setVisibility(View.VISIBLE);
                    if (cb_en485.isChecked()) single |= 0x02;
                    else single &= 0xfd;
                } else {
                    cb_en485.setVisibility(View.GONE);
                    if (icType == 0x6a) {
                        single |= 0x02;
                    } else {
                        single &= 0xfd;
                    }
                }
                sp_clock = (Spinner) findViewById(R.id.sp_clock);
                spinnerClk = new ArrayList<String>();
                // Index 3 is TM1812 and index 5 is QED3110, and each gets one clock. Index 4 is
                // DMX512, which gets two. The rest get nine.
                if (icSel == 3 || icSel == 5) {
                    spinnerClk.add("0.8MHz");
                } else if (icSel == 4) {
                    spinnerClk.add("0.25MHz");
                    spinnerClk.add("0.5MHz");
                } else {
                    spinnerClk.add("0.5MHz");
                    spinnerClk.add("0.8MHz");
                    spinnerClk.add("1.0MHz");
                    spinnerClk.add("1.5MHz");
                    spinnerClk.add("2.0MHz");
                    spinnerClk.add("3.0MHz");
                    spinnerClk.add("5.0MHz");
                    spinnerClk.add("8.0MHz");
                    spinnerClk.add("10.0MHz");
                }
                ArrayAdapter<String> sp_hz_adapter = new ArrayAdapter<String>(ActivitySet.this,
                        android.R.layout.simple_spinner_item, spinnerClk);
                sp_hz_adapter.setDropDownViewResource(R.layout.spinner_action_item);
                sp_clock.setAdapter(sp_hz_adapter);


                // A stored index can exceed the new list. For example, a saved clkSel of 5
                // (3.0MHz) with TM1812 selected meets a one-entry list, so it is reset to 0. The
                // same index can also mean a different clock on another chip: index 1 is 0.8MHz in
                // the long list but 0.5MHz for DMX512.
                if (clkSel >= spinnerClk.size()) {
                    clkSel = 0;
                }
                sp_clock.setSelection(clkSel);
                sp_clock.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ArrayAdapter<String> adapter = (ArrayAdapter<String>) parent.getAdapter();
                        TextView tv = (TextView) view;
                        tv.setTextColor(Color.WHITE);    //设置颜色
                        tv.setTextSize(18.0f);    //设置大小
                        tv.setGravity(android.view.Gravity.CENTER);    //设置居中

                        clkSel = position;

                        // Replacing "MHz" with "0" leaves a parseable number. For example,
                        // "0.8MHz" becomes "0.80", which parses as 0.8 and scales to 800. The
                        // largest choice, "10.0MHz", gives 10000, which fits in a short.
                        String a = adapter.getItem(position).replace("MHz", "0");
                        double clk = Double.valueOf(a);
                        clkValue = (short) (clk * 1000);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        checkShare = (CheckBox) findViewById(R.id.share);
        // Any stored value above zero checks the box; the listener then keeps share at exactly 0
        // or 1.
        checkShare.setChecked(share > 0);
        checkShare.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    share = 0x01;
                } else {
                    share = 0x00;
                }
            }
        });

        cb_single = (CheckBox) findViewById(R.id.cb_single);
        // Only bit 0x01 drives this box. Clearing with 0xfe leaves the other flag bits intact.
        cb_single.setChecked((single & 0x01) > 0);
        cb_single.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    single |= 0x01;
                } else {
                    single &= 0xfe;
                }
            }
        });

        cb_en485 = (CheckBox) findViewById(R.id.cb_en485);
        // The initial state comes from the stored 0x02 bit. The chip listener may later overwrite
        // that bit, depending on the chip.
        cb_en485.setChecked((single & 0x02) > 0);
        cb_en485.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    single |= 0x02;
                } else {
                    single &= 0xfd;
                }
            }
        });
        btSaveSetting = (Button) findViewById(R.id.save_setting);
        btSaveSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the values the listeners derived, not the spinner indexes. Only the
                // indexes and flags are stored afterwards, so icType and clkValue are rebuilt by
                // the listeners on the next start. Width, height and layout mode are not part of
                // this call.
                SetClkIC(share, icType, clkValue, single, rgbSel);
                SharedPreferences set = getSharedPreferences("hcx_h803wifi", MODE_PRIVATE);
                set	.edit()
                        .putInt("icType", icSel)
                        .putInt("Clock", clkSel)
                        .putInt("Share", share)
                        .putInt("single", single)
                        .putInt("RGB", rgbSel)
                        .apply();

            }
        });

        etWidth = (EditText) findViewById(R.id.et_width);
        etHeight = (EditText) findViewById(R.id.et_height);
        // Shows the stored size. The typed values are only read back when CheckWidthAndHeight
        // runs.
        etWidth.setText("" + wid);
        etHeight.setText("" + hei);

        sp_rgb = (Spinner) findViewById(R.id.sp_rgb);
        spinnerRGB = new ArrayList<String>();
        spinnerRGB.add("RGB");
        spinnerRGB.add("RBG");
        spinnerRGB.add("BRG");
        spinnerRGB.add("BGR");
        spinnerRGB.add("GRB");
        spinnerRGB.add("GBR");
        ArrayAdapter<String> sp_rgb_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerRGB);
        sp_rgb_adapter.setDropDownViewResource(R.layout.spinner_action_item);
        sp_rgb.setAdapter(sp_rgb_adapter);
        sp_rgb.setSelection(rgbSel);
        sp_rgb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                tv.setTextColor(Color.WHITE);    //设置颜色
                tv.setTextSize(17.0f);    //设置大小
                // rgbSel is both the stored index and the value passed to SetClkIC, so its meaning
                // depends on the order of spinnerRGB.
                rgbSel = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sp_w = (Spinner) findViewById(R.id.sp_w);
        spinW = new ArrayList<String>();
        spinW.add(this.getText(R.string.w0).toString()) ;
        spinW.add(this.getText(R.string.w1).toString()) ;
        spinW.add(this.getText(R.string.w2).toString());
        ArrayAdapter<String> sp_w_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinW);
        sp_w_adapter.setDropDownViewResource(R.layout.spinner_action_item);
        sp_w.setAdapter(sp_w_adapter);
        // Decodes the two bits back to an index: 0x04 clear gives 0, 0x04 set with 0x08 clear
        // gives 1, and both set gives 2. A value with only 0x08 set also gives 0.
        if ((single & 0x04) == 0x00) {
            sp_w.setSelection(0);
        } else if ((single & 0x08) == 0x00) {
            sp_w.setSelection(1);
        } else {
            sp_w.setSelection(2);
        }
        sp_w.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                tv.setTextColor(Color.WHITE);    //设置颜色
                tv.setTextSize(18.0f);    //设置大小
                // Mask 0xf3 clears both bits before the new pattern is set. Position 1 sets 0x04
                // and position 2 sets 0x04 and 0x08, so the decoding above reads back the same
                // index.
                if (position == 0) {
                    single &= 0xf3;
                } else if (position == 1) {
                    single &= 0xf3;
                    single |= 0x04;
                } else {
                    single &= 0xf3;
                    single |= 0x0c;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        sp_lang = (Spinner) findViewById(R.id.sp_language);
        List<String> spinLang = new ArrayList<String>();
        spinLang.add(this.getText(R.string.chinese).toString());
        spinLang.add(this.getText(R.string.english).toString());
        ArrayAdapter<String> sp_lang_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinLang);
        sp_lang_adapter.setDropDownViewResource(R.layout.spinner_action_item);
        sp_lang.setAdapter(sp_lang_adapter);
        // Stored codes 0 and 1 select the first entry, and anything higher selects the second. The
        // listener only ever stores 1 or 3.
        if (language <= 0x01) {
            sp_lang.setSelection(0);
        } else {
            sp_lang.setSelection(1);
        }
        sp_lang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                tv.setTextColor(Color.WHITE);    //设置颜色
                tv.setTextSize(18.0f);    //设置大小
                int lang = (position == 0) ? 1 : 3;
                // The code is saved only when it differs, and the user is told to restart for it
                // to take effect. With nothing stored, language is 0 while position 0 maps to 1,
                // so the first callback saves 1 and shows the toast.
                if (lang != language) {
                    language = (byte) lang;
                    SharedPreferences set = getSharedPreferences("hcx_h803wifi", MODE_PRIVATE);
                    set	.edit()
                            .putInt("Language", language)
                            .apply();
                    Toast.makeText(ActivitySet.this, ActivitySet.this.getText(R.string.restart).toString(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sp_sculpt = (Spinner) findViewById(R.id.sp_sculpt);
        spinnerSculpt = new ArrayList<String>();
        spinnerSculpt.add(this.getText(R.string.leftBottomVerticalSnake).toString());
        spinnerSculpt.add(this.getText(R.string.leftBottomHorizontalSnake).toString());
        spinnerSculpt.add(this.getText(R.string.leftBottomVertical).toString());
        spinnerSculpt.add(this.getText(R.string.leftBottomHorizontal).toString());
        spinnerSculpt.add(this.getText(R.string.leftTopVerticalSnake).toString());
        spinnerSculpt.add(this.getText(R.string.leftTopHorizontalSnake).toString());
        spinnerSculpt.add(this.getText(R.string.leftTopVertical).toString());
        spinnerSculpt.add(this.getText(R.string.leftTopHorizontal).toString());
        spinnerSculpt.add(this.getText(R.string.customSculpt).toString());
        ArrayAdapter<String> sp_modelling_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerSculpt);
        sp_modelling_adapter.setDropDownViewResource(R.layout.spinner_action_item);
        sp_sculpt.setAdapter(sp_modelling_adapter);
        sp_sculpt.setSelection(sculptSel);
        sp_sculpt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                tv.setTextColor(Color.WHITE);    //设置颜色
                tv.setTextSize(18.0f);    //设置大小
                tv.setGravity(android.view.Gravity.CENTER);    //设置居中

                sculptSel = position;
                // Position 8 is the last entry, the custom layout. It shows the edit button and
                // hides the preset preview and the send button. btEditSculpt, sendModdlingMap and
                // lineImage are assigned later in onCreate and must exist before this callback
                // first runs.
                if (position == 8) {
                    btEditSculpt.setVisibility(View.VISIBLE);
                    sendModdlingMap.setVisibility(View.GONE);
                    lineImage.setVisibility(View.GONE);
                } else {
                    btEditSculpt.setVisibility(View.GONE);
                    switch (position) {
                        case 0:
                            lineImage.setImageResource(R.drawable.line0);
                            break;
                        case 1:
                            lineImage.setImageResource(R.drawable.line1);
                            break;
                        case 2:
                            lineImage.setImageResource(R.drawable.line2);
                            break;
                        case 3:
                            lineImage.setImageResource(R.drawable.line3);
                            break;
                        case 4:
                            lineImage.setImageResource(R.drawable.line4);
                            break;
                        case 5:
                            lineImage.setImageResource(R.drawable.line5);
                            break;
                        case 6:
                            lineImage.setImageResource(R.drawable.line6);
                            break;
                        case 7:
                            lineImage.setImageResource(R.drawable.line7);
                            break;
                    }
                    sendModdlingMap.setVisibility(View.VISIBLE);
                    lineImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sendModdlingMap = (Button) findViewById(R.id.bt_send_modelling);
        sendModdlingMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops on a bad size. On success, the size and layout mode have already been
                // stored.
                if(CheckWidthAndHeight() == false)
                {
                    return;
                }
                // The custom layout is not sent from here; it is edited in ActivitySculpt instead.
                if (sculptSel < 8) {
                    SetSculpt(wid, hei, sculptSel);
                }
            }
        });

        btEditSculpt = (Button) findViewById(R.id.bt_edit_sculpt);
        btEditSculpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sculptSel == 8) {
                    if(CheckWidthAndHeight() == false)
                    {
                        return;
                    }
                    // The validated size is passed to the editor, and request code 1000 identifies
                    // its result.
                    Intent intent = new Intent(ActivitySet.this, ActivitySculpt.class);
                    intent.putExtra("wid", wid);
                    intent.putExtra("hei", hei);
                    Log.e("wid,hei", wid+":"+hei);
                    startActivityForResult(intent, 1000);
                }
            }
        });

        lineImage = (ImageView) findViewById(R.id.imageView);

        // Keeps the keyboard from opening automatically for the width and height fields when the
        // screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        cb_dmx = (CheckBox) findViewById(R.id.cb_inDmx);
        cb_dmx.setChecked(inDmx);
        cb_dmx.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored at once, so it applies on the next start without pressing save.
                inDmx = isChecked;
                SharedPreferences sf = getSharedPreferences("hcx_h803wifi", MODE_PRIVATE);
                sf.edit().putBoolean("AutoInDMX", inDmx)
                        .apply();
            }
        });

        btPtCtrl = (Button) findViewById(R.id.bt_dmx);
        btPtCtrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First sends the preset layout through the same checks as the send button. The
                // DMX screen is opened even if those checks fail.
                sendModdlingMap.performClick();
                startActivity(new Intent(ActivitySet.this, ActivityDMX.class));
            }
        });
        // open the DMX screen automatically on the first start when enabled
        if(inDmx&&isFirst) {
            btPtCtrl.performClick();
        }
        // Cleared after the check, so coming back to this screen later in the same process does
        // not reopen the DMX screen.
        isFirst = false;
    }

    /**
     * Looks up the three header tabs and wires the two other tabs. onCreate colours them
     * afterwards.
     */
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
                // Closing this screen returns to the one below it on the back stack.
                finish();
            }
        });
        headTvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen closes before the edit screen starts, so it does not stay on the
                // back stack.
                finish();
                startActivity(new Intent(ActivitySet.this, ActivityEdit.class));
            }
        });
    }

    /**
     * Reads the typed width and height into wid and hei and accepts only 1 to 2048 for each. On
     * success it also stores both sizes and the current layout mode. Otherwise it shows a toast
     * and returns false.
     */
    private boolean CheckWidthAndHeight()
    {
        boolean result = true;
        String swid = etWidth.getText().toString();
        String shei = etHeight.getText().toString();
        // Empty fields become 0, which then fails the range check instead of reaching parseInt as
        // an empty string.
        if (swid.equals("")) {
            swid = "0";
        }
        if (shei.equals("")) {
            shei = "0";
        }
        wid = Integer.parseInt(swid);
        hei = Integer.parseInt(shei);
        // wid and hei are assigned even when rejected. Both callers return on false, so they only
        // use the values after a true result.
        if ((wid < 1) || (hei < 1) || (wid > 2048) || (hei > 2048)) {
            Toast.makeText(this, "Width or height error", Toast.LENGTH_SHORT).show();
            result = false;
        } else {
            SharedPreferences sf = getSharedPreferences("hcx_h803wifi", MODE_PRIVATE);
            sf	.edit()
                    .putInt("ledWidth", wid)
                    .putInt("ledHeight", hei)
                    .apply();

            // The layout mode is saved here rather than in its listener, so a new pick is stored
            // only once a size passes the check.
            sf	.edit()
                    .putInt("LineMode", sculptSel)
                    .apply();
        }
        return result;
    }

    /**
     * Implemented in native code; it receives the chip settings built on this screen. clkValue
     * widens from short to int at this call.
     */
    public native void SetClkIC(byte share, byte icType, int clkValue, byte single, int rgb);

    /**
     * Implemented in native code. It is called only for preset modes 0 to 7, with a size already
     * checked to be 1 to 2048.
     */
    public native void SetSculpt(int wid, int hei, int sculptMode);
}
