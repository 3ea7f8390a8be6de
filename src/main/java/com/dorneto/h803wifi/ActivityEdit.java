/*
 * Lets the user build an LED act (a color animation, one line of text, top text, a picture or a
 * video), passes the packed bytes to the native AddAct call and writes a matching .ha file with
 * SaveAct. onCreate restores the last choices from the "hcx_h803wifi" preferences, fills spinners
 * whose listeners keep cmd, time and the slot indexes current, and loads color groups from the
 * private colorLib file, creating it first when absent. The send button checks the input and asks
 * for confirmation. It then fills the shared tbuf buffer directly, or after a picker returns to
 * onActivityResult for pictures and videos. OpenHaFile reads a saved .ha file back into the form.
 */
package com.dorneto.h803wifi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Its fields are the state shared by the spinner listeners, the send dialog, onActivityResult and
 * SaveAct, so the order in which these run decides what goes into tbuf and the .ha file.
 */
public class ActivityEdit extends Activity {
    byte changeFileNumber = 0;

    Context mContext;

    /**
     * Spinner positions. onCreate restores all of them from preferences except textSel and topSel,
     * which start at 0. They are written back only when the replace dialog is confirmed.
     */
    int cmdSel = 0;
    int timeSel = 0;
    int actSel = 0;
    int colorSel = 0;
    int textSel = 0;
    int topSel = 0;
    /**
     * LED matrix columns and rows from preferences, default 16 by 16. They set the size pictures
     * and video frames are scaled to, and commands 15..17 need at least 4 of each.
     */
    int wid, hei;
    /**
     * cmd is the device command derived from the act spinner position (1..6 or 13..24). time is
     * the chosen display time times 60, or 0 for the first, non-numeric entry. Both stay 0 until
     * their spinner reports a selection.
     */
    int cmd, time;
    /**
     * Directory for .ha files. File names are appended to it directly, so it is kept with a
     * trailing slash.
     */
    String data_path = "";

    EditText etFileName;
    TextView headTvStyle, headTvEdit, headTvSetting;
    LinearLayout ll_font, ll_text, ll_starty, ll_textnumber, ll_actset;
    EditText etText, etFontSz, etStart;
    Button btColorSend;
    Button btEditColor;       // 编辑颜色
    Spinner sp_action;        // 动画
    Spinner sp_action_file_number;
    Spinner sp_action_time;
    Spinner sp_toptext, sp_toptextnumber;
    Button btImportAct;
    List<String> spinner_action_data;
    List<String> spinner_action_file_number;
    List<String> spinner_action_time_data;

    /**
     * Packet buffer rebuilt by every send path, then passed to AddAct together with an explicit
     * byte count.
     */
    byte[] tbuf = null;
    String actName = "";

    /**
     * colorList must be loaded before the color view is filled. The spinner listeners set up below
     * use views and btColorSend that are looked up further down in this method. This works because
     * a spinner reports its selection after onCreate has returned, so those lookups must stay
     * here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_edit);

        // All persisted settings live in this private preferences file. The send dialog, SaveAct,
        // onStart and the palette reload write to the same one.
        SharedPreferences sf = getSharedPreferences("hcx_h803wifi", Context.MODE_PRIVATE);

        wid = sf.getInt("ledWidth", 16);
        hei = sf.getInt("ledHeight", 16);
        cmdSel = sf.getInt("cmdSel", 0);
        timeSel = sf.getInt("timeSel", 0);
        actSel = sf.getInt("actSel", 0);
        actName = sf.getString("actName", "act");
        colorSel = sf.getInt("colorSel", 0);
        data_path = sf.getString("data_path", "/mnt/sdcard/H803WIFI/");
        // The slot spinner has 72 entries (indexes 0..71), so a stored index outside that range
        // falls back to the first slot.
        if (actSel >= 72) actSel = 0;

        initTitle();
        // Highlights the Edit tab as the current one. The other two tabs keep the toolbar color.
        headTvEdit.setBackgroundColor(0xffffffff);
        headTvEdit.setTextColor(0xff000000);
        headTvStyle.setBackgroundColor(getResources().getColor(R.color.md_blue_grey_600));
        headTvStyle.setTextColor(0xffffffff);
        headTvSetting.setBackgroundColor(getResources().getColor(R.color.md_blue_grey_600));
        headTvSetting.setTextColor(0xffffffff);

        // Shows the selected color group. Its list is where the send paths, PutText and SaveAct
        // read the act colors from.
        colorViewGroup = (ColorView) findViewById(R.id.tv_color_group_show);
        colorList = new ArrayList<>();
        readColorList();
        colorViewGroup.getColors().clear();
        // colorSel must be a valid index into the loaded library, or this get throws
        // IndexOutOfBoundsException.
        for (int j = 0; j < colorList.get(colorSel).size(); j++) {
            colorViewGroup.getColors().add(colorList.get(colorSel).get(j));
        }
        colorViewGroup.invalidate();

        colorViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindowColor(v);
            }
        });

        //动画效果选择/////////////////////////////////////////////////////////////////////////////////
        spinner_action_data = new ArrayList<String>();//动画名称列表
        //添加相应的数据
        spinner_action_data.add(getResources().getString(R.string.overallDiscoloration));//全体变色
        spinner_action_data.add(getResources().getString(R.string.marquee));//走马灯
        spinner_action_data.add(getResources().getString(R.string.pursue));//追逐
        spinner_action_data.add(getResources().getString(R.string.twoWayPush));//双向推进
        spinner_action_data.add(getResources().getString(R.string.leftPush));//左推
        spinner_action_data.add(getResources().getString(R.string.rightPush));//右推
        spinner_action_data.add(getResources().getString(R.string.topPush));//顶推
        spinner_action_data.add(getResources().getString(R.string.leftTopPush));//左顶推
        spinner_action_data.add(getResources().getString(R.string.circularDiffusion));//圆形扩散
        spinner_action_data.add(getResources().getString(R.string.rectangularDiffusion));//方形扩散
        spinner_action_data.add(getResources().getString(R.string.rotate));//旋转
        spinner_action_data.add(getResources().getString(R.string.drip));//滴落
        spinner_action_data.add(getResources().getString(R.string.horizontalBlinds));//百叶窗（横版）
        spinner_action_data.add(getResources().getString(R.string.verticalBlinds));//百叶窗（竖版）
        spinner_action_data.add(getResources().getString(R.string.singleText));//单行字幕
        spinner_action_data.add(getResources().getString(R.string.topText));//顶部文字
        spinner_action_data.add(getResources().getString(R.string.picture));//图片
        // 18 entries in all. The listener below maps their positions to command numbers, so their
        // order must not change.
        spinner_action_data.add("VID/AVI");//视频
        //创建一个ArrayAdapter适配器，用于将对应的数据显示到相应的位置
        sp_action = (Spinner) findViewById(R.id.sp_action);
        //为适配器设置下拉列表下拉时的菜单样式。
        ArrayAdapter<String> sp_action_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinner_action_data);
        sp_action_adapter.setDropDownViewResource(R.layout.spinner_action_item);
        //将适配器添加到下拉列表上
        sp_action.setAdapter(sp_action_adapter);
        //设置spinner初始值
        sp_action.setSelection(cmdSel);
        //添加该spinner的监听器
        sp_action.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;//获取选中项的TextView
                tv.setTextColor(0xffffffff);
                tv.setTextSize(18.0f);     //设置文字大小
                tv.setGravity(Gravity.CENTER);  //设置文字居中显示
                cmdSel = position;
                // Positions 0..5 give commands 1..6 and positions 6..17 give 13..24, so 7..12 are
                // never produced. For example, position 14 gives 21 (single text), 15 gives 22
                // (top text), 16 gives 23 (picture) and 17 gives 24 (video). OpenHaFile applies
                // the inverse mapping.
                if (position < 6) cmd = position + 1;
                else cmd = position + 7;

                //选择不同的动画，显示不同的布局
                ll_textnumber.setVisibility(View.GONE);
                // Every optional field is hidden and the send label is reset first, then only the
                // fields the chosen command reads are shown again.
                etText.setVisibility(View.GONE);
                ll_font.setVisibility(View.GONE);
                ll_text.setVisibility(View.GONE);
                ll_starty.setVisibility(View.GONE);
                ll_actset.setVisibility(View.GONE);
                btColorSend.setText(getResources().getString(R.string.sendAct));
                if (cmd == 22) {// 顶部文字：文字序号、文字内容、字体大小
                    ll_textnumber.setVisibility(View.VISIBLE);
                    etText.setVisibility(View.VISIBLE);
                    ll_font.setVisibility(View.VISIBLE);
                } else if (cmd == 21) {
                    etText.setVisibility(View.VISIBLE);
                    ll_font.setVisibility(View.VISIBLE);
                    ll_starty.setVisibility(View.VISIBLE);
                    ll_actset.setVisibility(View.VISIBLE);
                } else {
                    ll_text.setVisibility(View.VISIBLE);
                    ll_starty.setVisibility(View.VISIBLE);
                    ll_actset.setVisibility(View.VISIBLE);
                    // Commands 13..20 and 1..6 show the color and start fields. 23 and 24 also
                    // relabel the send button with the kind of file that will be picked.
                    if (cmd >= 23) {
                        if (cmd == 23)
                            btColorSend.setText(getResources().getString(R.string.picture));
                        else
                            btColorSend.setText("VID/AVI");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        ll_font = (LinearLayout) findViewById(R.id.ll_font);
        ll_text = (LinearLayout) findViewById(R.id.ll_text);
        ll_starty = (LinearLayout) findViewById(R.id.lll_starty);
        ll_textnumber = (LinearLayout) findViewById(R.id.ll_textnumber);
        ll_actset = (LinearLayout) findViewById(R.id.ll_actset);

        etText = (EditText) findViewById(R.id.et_text);
        etFontSz = (EditText) findViewById(R.id.et_fontsize);
        etStart = (EditText) findViewById(R.id.et_starty);

        //设置动画存放的序号/////////////////////////////////////////////////////////////////////////////////
        spinner_action_file_number = new ArrayList<String>();//动画序号列表
        // Slot numbers shown as 1..72 map to actSel 0..71. That index goes to AddAct, and plus one
        // it becomes the .ha file name prefix.
        for (int i = 1; i <= 72; i++) {
            spinner_action_file_number.add(i + "");
        }
        //设置spinner
        sp_action_file_number = (Spinner) findViewById(R.id.sp_action_file_number);
        ArrayAdapter<String> sp_action_file_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinner_action_file_number);
        sp_action_file_adapter.setDropDownViewResource(R.layout.spinner_action_item);
        //将适配器添加到下拉列表上
        sp_action_file_number.setAdapter(sp_action_file_adapter);
        sp_action_file_number.setSelection(actSel);
        //添加该spinner的监听器
        sp_action_file_number.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;//获取选中项的TextView
                tv.setTextColor(0xffffffff);
                tv.setTextSize(18.0f);     //设置文字大小
                tv.setGravity(Gravity.CENTER);  //设置文字居中显示
                changeFileNumber = (byte) position;
                actSel = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Index 0 means show forever, followed by increasing numbers, 21 entries in all. The .ha
        // file stores the selected index, not the value.
        spinner_action_time_data = new ArrayList<String>();//显示时间列表
        //添加相应的数据
        spinner_action_time_data.add(getResources().getString(R.string.forever));//一直显示
        spinner_action_time_data.add("0.5");//显示时间
        for (int i = 1; i <= 10; i++)
            spinner_action_time_data.add(i + "");//显示时间
        for (int i = 15; i <= 60; i += 15)
            spinner_action_time_data.add(i + "");//显示时间
        spinner_action_time_data.add("120");//显示时间
        spinner_action_time_data.add("180");//显示时间
        spinner_action_time_data.add("300");//显示时间
        spinner_action_time_data.add("600");//显示时间
        spinner_action_time_data.add("1000");//显示时间
        //创建一个ArrayAdapter适配器，用于将对应的数据显示到相应的位置
        sp_action_time = (Spinner) findViewById(R.id.sp_action_time);
        //为适配器设置下拉列表下拉时的菜单样式。
        ArrayAdapter<String> sp_action_time_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinner_action_time_data);
        sp_action_time_adapter.setDropDownViewResource(R.layout.spinner_action_item);
        //将适配器添加到下拉列表上
        sp_action_time.setAdapter(sp_action_time_adapter);
        //设置spinner初始值
        sp_action_time.setSelection(timeSel);
        //添加该spinner的监听器
        sp_action_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //获得监听的数据
                ArrayAdapter<String> spinnerAdapter = (ArrayAdapter<String>) parent.getAdapter();
                TextView tv = (TextView) view;//获取选中项的TextView
                tv.setTextColor(0xffffffff);
                tv.setTextSize(18.0f);     //设置文字大小
                tv.setGravity(Gravity.CENTER);  //设置文字居中显示
                timeSel = position;
                String str = spinnerAdapter.getItem(position);
                // A numeric entry becomes its value times 60. For example, "0.5" gives 30 and
                // "1000" gives 60000, which still fits the two bytes it is packed into. The
                // non-numeric first entry gives 0.
                if (isNumbers(str))
                    time = (int) (Double.valueOf(str) * 60);
                else
                    time = 0;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        ArrayList<String> sp_toptext_data = new ArrayList<String>();  //动画数据
        sp_toptext_data.add(getResources().getString(R.string.none));//无文字
        // Position 0 means no top text and 1..9 pick a stored text. The index is written to byte 7
        // of act packets, and to .ha files for commands below 21.
        for (int i = 1; i <= 9; i++)
            sp_toptext_data.add(i + "");//数字，表示文字保存的位置第几个，默认最多9个
        //创建一个ArrayAdapter适配器，用于将对应的数据显示到相应的位置
        sp_toptext = (Spinner) findViewById(R.id.sp_textsel);
        //为适配器设置下拉列表下拉时的菜单样式。
        ArrayAdapter<String> sp_toptext_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sp_toptext_data);
        sp_toptext_adapter.setDropDownViewResource(R.layout.spinner_action_item);
        //将适配器添加到下拉列表上
        sp_toptext.setAdapter(sp_toptext_adapter);
        //设置spinner初始值
        sp_toptext.setSelection(topSel);
        //添加该spinner的监听器
        sp_toptext.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                TextView tv = (TextView) view;//获取选中项的TextView
                tv.setTextColor(0xffffffff);
                tv.setTextSize(18.0f);     //设置文字大小
                tv.setGravity(Gravity.CENTER);  //设置文字居中显示
                topSel = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Positions 0..8 choose where PutText stores top text. They become AddAct slot numbers
        // 72..80.
        ArrayList<Integer> sp_toptextnumber_data = new ArrayList<Integer>();
        for (int i = 1; i <= 9; i++)
            sp_toptextnumber_data.add(i);//数字，表示文字保存的位置第几个，默认最多9个
        //创建一个ArrayAdapter适配器，用于将对应的数据显示到相应的位置
        sp_toptextnumber = (Spinner) findViewById(R.id.sp_textnumber);
        //为适配器设置下拉列表下拉时的菜单样式。
        ArrayAdapter<Integer> sp_text_adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, sp_toptextnumber_data);
        sp_text_adapter.setDropDownViewResource(R.layout.spinner_action_item);
        //将适配器添加到下拉列表上
        sp_toptextnumber.setAdapter(sp_text_adapter);
        //设置spinner初始值
        sp_toptextnumber.setSelection(textSel);
        //添加该spinner的监听器
        sp_toptextnumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                TextView tv = (TextView) view;//获取选中项的TextView
                tv.setTextColor(0xffffffff);
                tv.setTextSize(18.0f);     //设置文字大小
                tv.setGravity(Gravity.CENTER);  //设置文字居中显示
                textSel = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        etFileName = (EditText) findViewById(R.id.et_file_name);

        etFileName.setText(actName);

        // 发送项目，发送动画到指示灯
        btColorSend = (Button) findViewById(R.id.color_send);
        btColorSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here, before the dialog. This keeps the parseInt calls
                // on the start and font size fields from seeing an empty string.
                actName = etFileName.getText().toString();
                if (actName.isEmpty()) {
                    ToastUtil.showToast(ActivityEdit.this, "Please input name");
                    return;
                }
                // Commands 15..17 (spinner positions 8..10) need a matrix of at least 4 by 4.
                if ((cmd >= 15) && (cmd <= 17) && ((wid < 4) || (hei < 4))) {
                    ToastUtil.showToast(ActivityEdit.this, "Number of rows or columns is too small");
                    return;
                }
                // The start field is read by every act but top text, and text acts read the text
                // and font size fields.
                if ((cmd != 22 && etStart.getText().toString().isEmpty()) || ((cmd == 21 || cmd == 22)
                        && (etText.getText().toString().isEmpty() || etFontSz.getText().toString().isEmpty()))) {
                    ToastUtil.showToast(ActivityEdit.this, "Please input start, text and font size");
                    return;
                }

                // A video always takes the last slot (index 71, shown as 72). The saved .ha name
                // therefore starts with 72, even though getBitmapsFromVideo sends to slot 88.
                if (cmd == 24) {
                    actSel = 71;
                    sp_action_file_number.setSelection(actSel);
                }

                AlertDialog.Builder normalDialog =
                        new AlertDialog.Builder(ActivityEdit.this);
                normalDialog.setIcon(R.mipmap.color);
                normalDialog.setTitle("Replace act");
                normalDialog.setMessage(getResources().getString(R.string.replaceAct));
                normalDialog.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choices are saved only on confirmation. A color group or slot
                                // picked without sending is not remembered across restarts.
                                SharedPreferences sf = getSharedPreferences("hcx_h803wifi", Context.MODE_PRIVATE);
                                sf.edit().putInt("cmdSel", cmdSel).putInt("timeSel", timeSel).apply();
                                sf.edit().putInt("actSel", actSel).putInt("colorSel", colorSel).apply();
                                sf.edit().putString("actName", actName).apply();

                                // For text commands, PutText builds the packet and sends it.
                                // SaveAct runs only when PutText returns true, which happens only
                                // for command 21, so top text is sent but no .ha file is written.
                                if ((cmd == 21) || (cmd == 22)) {
                                    // The send button has refused an empty font size field.
                                    int size = Integer.parseInt(etFontSz.getText().toString());
                                    if (PutText(etText.getText().toString(), size))
                                        SaveAct();
                                } else if (cmd == 23) {
                                    // Picture and video sends finish in onActivityResult under
                                    // request codes 1023 and 1024, where the packet is built from
                                    // the picked file.
                                    Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
                                    getAlbum.setType("image/*");
                                    startActivityForResult(getAlbum, 1023);
                                } else if (cmd == 24) {
                                    Intent intent = new Intent(ActivityEdit.this, FileDialog.class);
                                    intent.putExtra("isOpen", 1);
                                    intent.putExtra("dir", "/mnt/sdcard/");
                                    intent.putExtra("Filter", ".vid.avi.wmv;.mpg;.mpeg;.asf;.mpv;.mpa;*.rm;.dat;.vob;*.m2v;*.m4v;*.mov.rmvb.3gpp;*.flv;.mp4");
                                    startActivityForResult(intent, 1024);
                                } else {      // 发送动画数据
                                    ///////////////////////编写msg的命令//////////////////////////////////////////////////////////////////////////////////////////////////////////
                                    int clrNum = colorViewGroup.getColors().size();
                                    // Color act layout: bytes 0-1 hold time little-endian, 2 cmd,
                                    // 7 the top text index, 8 start, 12-13 the color byte count,
                                    // then R,G,B for each color. Other header bytes stay 0.
                                    // Example: 192 colors give byteNum 576, stored as 0x40, 0x02,
                                    // in a 590-byte buffer.
                                    int byteNum = clrNum * 3;
                                    tbuf = new byte[byteNum + 14];
                                    Arrays.fill(tbuf, (byte) 0);
                                    tbuf[0] = (byte) (time & 0xff);
                                    tbuf[1] = (byte) ((time >> 8) & 0xff);
                                    tbuf[2] = (byte) cmd;
                                    tbuf[7] = (byte) topSel;
                                    // The send button has refused an empty start field. Values
                                    // above 127 wrap when cast to byte.
                                    tbuf[8] = (byte) Integer.parseInt(etStart.getText().toString());
                                    tbuf[12] = (byte) (byteNum & 0xff);
                                    tbuf[13] = (byte) ((byteNum >> 8) & 0xff);
                                    int i = 14;
                                    for (int j = 0; j < clrNum; j++) {
                                        // Shifting the ARGB int right and casting to byte keeps
                                        // only the low eight bits, so this stores red, the next
                                        // line green, and alpha is dropped.
                                        tbuf[i++] = (byte) (colorViewGroup.getColors().get(j) >> 16);
                                        tbuf[i++] = (byte) (colorViewGroup.getColors().get(j) >> 8);
                                        tbuf[i++] = (byte) (colorViewGroup.getColors().get(j) & 0xff);
                                    }
                                    AddAct(tbuf, byteNum + 14, actSel, false, actName);
                                    SaveAct();
                                }
                            }
                        });
                normalDialog.setNegativeButton(getResources().getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                // 显示
                normalDialog.show();
            }
        });


        // 编辑颜色
        btEditColor = (Button) findViewById(R.id.bt_edit_color);
        // Request 2001 reloads the color library on return, whatever result the editor gives.
        btEditColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityEdit.this, ActivityColorLib.class);
                startActivityForResult(intent, 2001);
            }
        });

        // 导入动画文件
        btImportAct = (Button) findViewById(R.id.bt_import_act);
        // Picking a .ha file under data_path (request 1000) loads it into the form through
        // OpenHaFile.
        btImportAct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityEdit.this, FileDialog.class);
                intent.putExtra("isOpen", 1);
                intent.putExtra("dir", data_path);
                intent.putExtra("Filter", ".ha");
                startActivityForResult(intent, 1000);
            }
        });

    }

    /**
     * Writes the form as N.name.ha in data_path, where N is actSel + 1, replacing any file of that
     * name. The layout is cmd, time index and start, then the top text index for commands below
     * 21, or font size, text length and text bytes for 21. Commands 22..24 add nothing there.
     * Colors follow as three bytes each. An IOException is printed, and ActNameUpdate is set in
     * preferences either way.
     */
    void SaveAct() {
        String fileName = (actSel + 1) + "." + etFileName.getText().toString() + ".ha";
        FileOutputStream out = null;
        File file = new File(data_path + fileName);
        try {
            out = new FileOutputStream(file);
            out.write((byte) cmd);
            out.write((byte) timeSel);
            out.write((byte) Integer.parseInt(etStart.getText().toString()));
            int num = colorViewGroup.getColors().size();
            if (cmd < 21) out.write((byte) topSel);
            else if (cmd == 21) {
                out.write((byte) Integer.parseInt(etFontSz.getText().toString()));
                String str = etText.getText().toString();
                out.write((byte) (str.getBytes().length & 0xff));
                out.write(str.getBytes());
                // A single-text act stores only its first color, the one PutText uses.
                num = 1;
            }
            byte[] rgb = new byte[3];
            for (int i = 0; i < num; i++) {
                // Low byte first (blue, green, red), the reverse of the R,G,B order in the
                // packets. OpenHaFile reads them back in this same order.
                rgb[0] = (byte) (colorViewGroup.getColors().get(i) & 0xff);
                rgb[1] = (byte) (colorViewGroup.getColors().get(i) >> 8);
                rgb[2] = (byte) (colorViewGroup.getColors().get(i) >> 16);
                out.write(rgb);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs after every save attempt, successful or not.
        SharedPreferences sf = getSharedPreferences("hcx_h803wifi", Context.MODE_PRIVATE);
        sf.edit().putBoolean("ActNameUpdate", true).apply();
    }

    /**
     * Wires the three header tabs. Style finishes this activity, Edit is the current screen and
     * does nothing, and Setting finishes it and opens ActivitySet.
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
                finish();
            }
        });
        headTvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        headTvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                startActivity(new Intent(ActivityEdit.this, ActivitySet.class));
            }
        });
    }

    /**
     * colorList holds every colorLib group as ARGB ints with alpha forced to 0xff. The popup lists
     * these groups and colorSel indexes into them.
     */
    ListView lsColorGroup;
    ColorAdapter colorAdapter;
    ArrayList<ArrayList<Integer>> colorList;
    ColorView colorViewGroup;

    /**
     * Shows the color library as a drop-down under the clicked view. Tapping a group records
     * colorSel and fills colorViewGroup. Long presses are consumed and do nothing.
     */
    private void showPopupWindowColor(View view) {
        // 一个自定义的布局，作为显示的内容
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_color_item, null);
        final PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        lsColorGroup = (ListView) contentView.findViewById(R.id.ls_popup_color);
        colorAdapter = new ColorAdapter(ActivityEdit.this, colorList);
        lsColorGroup.setAdapter(colorAdapter);
        lsColorGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // 选择第position个颜色组
                colorSel = position;
                colorViewGroup.getColors().clear();
                ColorAdapter tempAdapter = (ColorAdapter) parent.getAdapter();
                // The adapter item is the group itself. Its values are added one by one to the
                // view's list, which is not replaced.
                ArrayList<Integer> tempColorList = (ArrayList<Integer>) tempAdapter.getItem(position);
                colorViewGroup.getColors().clear();
                for (int i = 0; i < tempColorList.size(); i++) {
                    colorViewGroup.getColors().add(tempColorList.get(i));
                }
                colorViewGroup.invalidate();
                popupWindow.dismiss();

            }
        });
        lsColorGroup.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });
        // 设置好参数之后再show
        popupWindow.setTouchable(true);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
                return false;
            }

        });

        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));

        popupWindow.showAsDropDown(view);

    }

    /**
     * 判断字符串是否为数字
     */
    private boolean isNumbers(String str) {
        // Accepts digits with an optional fractional part, such as "0.5" or "15". Signs, exponents
        // and a leading or trailing dot are rejected.
        Pattern pattern = Pattern.compile("[0-9]+(\\.[0-9]+)?");
        Matcher isNum = pattern.matcher(str);
        if (isNum.matches()) return true;
        else return false;
    }

    // 生成num个从(r1,g1,b1)到(r2,g2,b2)的渐变颜色，每个颜色3字节
    byte[] MakeJB(int r1, int g1, int b1, int r2, int g2, int b2, int num) {
        // Each channel steps as start + (end - start) * i / num with truncating integer division,
        // and i stops at num - 1, so the end color is never reached. Example: 255 to 0 over 32
        // steps gives, at i = 31, 255 - 7905 / 32 = 255 - 247 = 8. When num is 0 the array is
        // empty.
        byte[] a = new byte[num * 3];
        int i, j = 0;
        for (i = 0; i < num; i++) {
            a[j++] = (byte) (r1 + (r2 - r1) * i / num);
            a[j++] = (byte) (g1 + (g2 - g1) * i / num);
            a[j++] = (byte) (b1 + (b2 - b1) * i / num);
        }
        return a;
    }

    // 生成默认颜色库文件，每组为2字节长度加RGB数据
    void CreateColorLib() {
        // Writes the default library to the app-private colorLib file, replacing any earlier one.
        // Each record is a little-endian two-byte byte count followed by that many R,G,B bytes,
        // the format readColorList parses. Buffers start zeroed, so gaps and unused tails come out
        // black.
        FileOutputStream out = null;
        int i = 0;
        try {
            out = openFileOutput("colorLib", Context.MODE_PRIVATE);
            int num;
            byte[] data;
            // First record: 576 bytes (192 colors) made of six 32-color gradients of 96 bytes
            // each, each one starting where the previous one was heading. Its header bytes are
            // 0x40, 0x02.
            num = 192 * 3;
            data = new byte[num + 2];
            i = 0;
            data[i++] = (byte) (num & 0xff);
            data[i++] = (byte) ((num >> 8) & 0xff);
            System.arraycopy(MakeJB(255, 0, 0, 255, 255, 0, num / 6 / 3), 0, data, i, num / 6);
            i += num / 6;
            System.arraycopy(MakeJB(255, 255, 0, 0, 255, 0, num / 6 / 3), 0, data, i, num / 6);
            i += num / 6;
            System.arraycopy(MakeJB(0, 255, 0, 0, 255, 255, num / 6 / 3), 0, data, i, num / 6);
            i += num / 6;
            System.arraycopy(MakeJB(0, 255, 255, 0, 0, 255, num / 6 / 3), 0, data, i, num / 6);
            i += num / 6;
            System.arraycopy(MakeJB(0, 0, 255, 255, 0, 255, num / 6 / 3), 0, data, i, num / 6);
            i += num / 6;
            System.arraycopy(MakeJB(255, 0, 255, 255, 0, 0, num / 6 / 3), 0, data, i, num / 6);
            out.write(data);

            // 每段渐变之间留一个黑色
            num = 96 * 3;
            data = new byte[2 + 99 * 3];
            Arrays.fill(data, (byte) 0);
            i = 0;
            data[i++] = (byte) 41;
            data[i++] = (byte) 1;
            System.arraycopy(MakeJB(255, 0, 0, 0, 0, 0, num / 3 / 3), 0, data, i, num / 3);
            i += num / 3 + 3;
            System.arraycopy(MakeJB(0, 255, 0, 0, 0, 0, num / 3 / 3), 0, data, i, num / 3);
            i += num / 3 + 3;
            System.arraycopy(MakeJB(0, 0, 255, 0, 0, 0, num / 3 / 3), 0, data, i, num / 3);
            out.write(data);

            // Same scheme with four gradients: 4 × 99 = 396 bytes, written as 140 + 256, giving
            // 132 colors. num is still 288 from the record above.
            data = new byte[2 + 132 * 3];
            Arrays.fill(data, (byte) 0);
            i = 0;
            data[i++] = (byte) 140;
            data[i++] = (byte) 1;
            System.arraycopy(MakeJB(255, 255, 0, 0, 0, 0, num / 3 / 3), 0, data, i, num / 3);
            i += num / 3 + 3;
            System.arraycopy(MakeJB(0, 255, 255, 0, 0, 0, num / 3 / 3), 0, data, i, num / 3);
            i += num / 3 + 3;
            System.arraycopy(MakeJB(255, 0, 255, 0, 0, 0, num / 3 / 3), 0, data, i, num / 3);
            i += num / 3 + 3;
            System.arraycopy(MakeJB(255, 255, 255, 0, 0, 0, num / 3 / 3), 0, data, i, num / 3);
            out.write(data);

            // The next records are fixed patterns: a zeroed buffer with chosen bytes set to 0xff.
            // Its first byte is the buffer length minus the two header bytes, here 74 - 2 = 72
            // bytes, or 24 colors.
            data = new byte[74];
            Arrays.fill(data, (byte) 0);
            data[0] = (byte) 72;
            data[1] = (byte) 0;
            data[2] = data[27] = data[52] = (byte) 0xff;
            out.write(data);

            data = new byte[170];
            Arrays.fill(data, (byte) 0);
            data[0] = (byte) 168;
            data[1] = (byte) 0;
            data[2] = data[27] = data[52] = (byte) 0xff;
            data[74] = data[75] = (byte) 0xff;
            data[99] = data[100] = (byte) 0xff;
            data[122] = data[124] = (byte) 0xff;
            data[146] = data[147] = data[148] = (byte) 0xff;
            out.write(data);

            data = new byte[92];
            Arrays.fill(data, (byte) 0);
            data[0] = (byte) 90;
            data[1] = (byte) 0;
            data[2] = data[18] = data[34] = (byte) 0xff;
            data[47] = data[48] = (byte) 0xff;
            out.write(data);

            data = new byte[26];
            Arrays.fill(data, (byte) 0);
            data[0] = (byte) 24;
            data[1] = (byte) 0;
            for (i = 5; i < 26; i += 3)
                data[i] = (byte) 0xff;
            data[3] = data[4] = (byte) 0xff;
            out.write(data);

            data = new byte[26];
            Arrays.fill(data, (byte) 0);
            data[0] = (byte) 24;
            data[1] = (byte) 0;
            for (i = 6; i < 26; i += 3)
                data[i] = (byte) 0xff;
            data[2] = data[4] = (byte) 0xff;
            out.write(data);

            data = new byte[26];
            Arrays.fill(data, (byte) 0);
            data[0] = (byte) 24;
            data[1] = (byte) 0;
            for (i = 7; i < 26; i += 3)
                data[i] = (byte) 0xff;
            data[3] = (byte) 0xff;
            data[2] = (byte) 0xff;
            out.write(data);

            data = new byte[50];
            Arrays.fill(data, (byte) 0);
            i = 0;
            data[i++] = (byte) 48;
            data[i++] = (byte) 0;
            data[2] = data[4] = (byte) 0xFF;
            data[26] = data[27] = (byte) 0xFF;
            out.write(data);

            // 2 + 24 + 99 bytes: an 8-color gradient, then a 32-color one, leaving the last of 33
            // reserved colors black. The header is data.length - 2 = 123 (41 colors), and below
            // 256 the high length byte stays 0.
            data = new byte[2 + 8 * 3 + 33 * 3];
            Arrays.fill(data, (byte) 0);
            i = 0;
            data[i++] = (byte) (data.length - 2);
            data[i++] = (byte) 0;
            System.arraycopy(MakeJB(255, 255, 255, 255, 255, 0, 8), 0, data, i, 24);
            i += 24;
            System.arraycopy(MakeJB(255, 255, 0, 0, 0, 0, 32), 0, data, i, 96);
            out.write(data);

            data = new byte[2 + 8 * 3 + 33 * 3];
            Arrays.fill(data, (byte) 0);
            i = 0;
            data[i++] = (byte) (data.length - 2);
            data[i++] = (byte) 0;
            System.arraycopy(MakeJB(255, 255, 255, 255, 0, 255, 8), 0, data, i, 24);
            i += 24;
            System.arraycopy(MakeJB(255, 0, 255, 0, 0, 0, 32), 0, data, i, 96);
            out.write(data);

            // 33 reserved colors: 32 from the gradient and one final black. The header is 99.
            data = new byte[2 + 33 * 3];
            Arrays.fill(data, (byte) 0);
            i = 0;
            data[i++] = (byte) (data.length - 2);
            data[i++] = (byte) 0;
            System.arraycopy(MakeJB(255, 0, 0, 0, 0, 0, 32), 0, data, i, 96);
            out.write(data);

            data = new byte[2 + 33 * 3];
            Arrays.fill(data, (byte) 0);
            i = 0;
            data[i++] = (byte) (data.length - 2);
            data[i++] = (byte) 0;
            System.arraycopy(MakeJB(255, 255, 255, 0, 0, 0, 32), 0, data, i, 96);
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends each complete record of colorLib to colorList. A record needs at least 5 readable
     * bytes (two length bytes plus one color) to start. Parsing stops at a record longer than what
     * remains. If the file can't be opened, input stays null, so the finally block creates the
     * default library and reads again.
     */
    private void readColorList() {
        FileInputStream input = null;
        try {
            input = openFileInput("colorLib");
            while (input.available() >= 5) {
                int num = input.read();
                num += (input.read() << 8);
                if (input.available() < num) break;
                byte[] data = new byte[num];
                input.read(data);
                ArrayList<Integer> clrl = new ArrayList<Integer>();
                int i = 0;
                while (i < num) {
                    // The first byte of each triple is red, the opposite of the .ha order, and
                    // alpha is forced opaque.
                    clrl.add((data[i + 2] & 0xff) | ((data[i + 1] & 0xff) << 8) | ((data[i] & 0xff) << 16) | 0xff000000);
                    i += 3;
                }
                colorList.add(clrl);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 颜色库文件不存在时先生成再读取
            try {
                // A file that opens but holds no complete record is not rebuilt and leaves
                // colorList empty.
                if (input != null)
                    input.close();
                else {
                    CreateColorLib();
                    readColorList();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Branches on the request code: 1000 opens a .ha file, 2000 sets the data directory, 1023
     * builds a picture act, 1024 a video act, and 2001 reloads the palette. Only 2001 acts without
     * RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) // ha文件
        {
            if (resultCode == RESULT_OK) {
                String str = data.getStringExtra("RESULT_PATH");
                OpenHaFile(str);
            }
        } else if (requestCode == 2000) // 设置数据存放目录
        {
            if (resultCode == RESULT_OK) {
                // The picked directory gets /H803WIFI/ appended and is created and saved to
                // preferences. SaveAct then writes the current form into it.
                data_path = data.getStringExtra("RESULT_PATH") + "/H803WIFI/";
                File file = new File(data_path);
                file.mkdirs();
                SharedPreferences sf = getSharedPreferences("hcx_h803wifi", Context.MODE_PRIVATE);
                sf.edit().putString("data_path", data_path).apply();
                SaveAct();
            }
        } else if (requestCode == 1023) // 图片
        {
            if (resultCode == RESULT_OK) {
                ContentResolver resolver = getContentResolver();
                try {
                    // 获得图片的uri
                    Uri originalUri = data.getData();
                    // 读取图片
                    InputStream in = resolver.openInputStream(originalUri);
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bmp != null) {
                        // The picture is stretched to exactly wid by hei, so its aspect ratio is
                        // not kept.
                        final Bitmap b = Bitmap.createBitmap(wid, hei, Bitmap.Config.ARGB_8888);
                        final Canvas c = new Canvas(b);
                        Paint mPaint = new Paint();
                        c.drawBitmap(bmp, null, new RectF(0, 0, wid, hei), mPaint);
                        // Rows are limited so the pixel data stays within 4082 bytes, making the
                        // whole packet at most 4096. With wid 16, a row is 48 bytes and 85 rows
                        // are allowed, so hei 16 fits: byteNum 768 in a 782-byte buffer. With wid
                        // 100, a row is 300 bytes and only 13 rows go out.
                        int w2 = wid * 3;
                        int h2 = 4082 / w2;
                        if (hei < h2) h2 = hei;
                        int byteNum = w2 * h2;
                        tbuf = new byte[byteNum + 14];
                        Arrays.fill(tbuf, (byte) 0);
                        // Same 14-byte header as color acts, with the pixel byte count in 12-13.
                        tbuf[0] = (byte) (time & 0xff);
                        tbuf[1] = (byte) ((time >> 8) & 0xff);
                        tbuf[2] = (byte) cmd;
                        tbuf[7] = (byte) topSel;
                        tbuf[8] = (byte) Integer.parseInt(etStart.getText().toString());
                        tbuf[12] = (byte) (byteNum & 0xff);
                        tbuf[13] = (byte) ((byteNum >> 8) & 0xff);
                        int i = 14;
                        // Only the first h2 rows of the scaled image are sent, as R,G,B per pixel,
                        // row by row.
                        for (int y = 0; y < h2; y++)
                            for (int x = 0; x < wid; x++) {
                                final int clr = b.getPixel(x, y);
                                tbuf[i++] = (byte) ((clr & 0xff0000) >> 16);
                                tbuf[i++] = (byte) ((clr >> 8) & 0xff);
                                tbuf[i++] = (byte) (clr & 0xff);
                            }
                        AddAct(tbuf, byteNum + 14, actSel, false, actName);
                        SaveAct();
                    }
                } catch (IOException e) {
                    Log.e("TAG-->Error", e.toString());
                }
            }
        } else if (requestCode == 1024) // 视频
        {
            if (resultCode == RESULT_OK) {
                String path = data.getStringExtra("RESULT_PATH");
                Log.e("FileDialogResult", path);
                int pathlen = path.length();
                // The last four characters, lower-cased, pick the path: a .vid file is sent by its
                // path, and anything else is decoded frame by frame in getBitmapsFromVideo.
                String pr = path.substring(pathlen - 4, pathlen).toLowerCase();
                if (pr.equals(".vid")) {
                    // Packet: the usual header in bytes 0..8, four bytes from file offset 10 in
                    // 14..17 (height, then width, little-endian), the frame count in 18..20 and
                    // the path from byte 22. The array is path length + 23 long, so one zero byte
                    // follows the path.
                    int byteNum = path.getBytes().length;
                    tbuf = new byte[byteNum + 23];
                    tbuf[0] = (byte) (time & 0xff);
                    tbuf[1] = (byte) ((time >> 8) & 0xff);
                    tbuf[2] = (byte) cmd;
                    tbuf[7] = (byte) topSel;
                    tbuf[8] = (byte) Integer.parseInt(etStart.getText().toString());
                    File file = new File(path);
                    try {
                        FileInputStream in = new FileInputStream(file);
                        // Taken before anything is read, so it is the whole file length.
                        int length = in.available();
                        in.skip(10);
                        in.read(tbuf, 14, 4);
                        in.close();
                        int w, h, frmNum;
                        w = (tbuf[16] & 0xff) + ((tbuf[17] & 0xff) << 8);
                        h = (tbuf[14] & 0xff) + ((tbuf[15] & 0xff) << 8);
                        // Frames are the file size minus 34 bytes, divided by one frame of h rows
                        // of w × 3 + w % 4 bytes. Example w = h = 16: 48 bytes a row, 768 a frame,
                        // and a 76834-byte file gives (76834 - 34) / 768 = 100 frames.
                        frmNum = (length - 34) / ((w * 3 + (w % 4)) * h);
                        // Keeps wid × hei × 3 × frames at or below 3129344 bytes. For a 16 by 16
                        // matrix that is 3129344 / 768 = 4074 frames.
                        if (wid * hei * 3 * frmNum > 3129344) frmNum = 3129344 / (wid * hei * 3);
                        tbuf[18] = (byte) (frmNum & 0xff);
                        tbuf[19] = (byte) ((frmNum >> 8) & 0xff);
                        tbuf[20] = (byte) ((frmNum >> 16) & 0xff);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Runs even when reading the file failed, in which case bytes 14..20 stay
                    // zero.
                    System.arraycopy(path.getBytes(), 0, tbuf, 22, byteNum);
                    // The only AddAct call that passes loop as true. The progress dialog and the
                    // runnable that polls GetSendRet each second follow it.
                    AddAct(tbuf, byteNum + 23, actSel, true, actName);
                    SaveAct();
                    progressDialog = ProgressDialog.show(this, getResources().getString(R.string.sending), getResources().getString(R.string.sending));
                    handler.postDelayed(runnable, 1000);
                } else
                    getBitmapsFromVideo(path);
            }
        } else if (requestCode == 2001) // 调色板
        {
            // The library is reloaded even when the palette editor is cancelled, and the selection
            // goes back to group 0, which is saved.
            colorList = new ArrayList<>();
            readColorList();
            colorViewGroup.getColors().clear();
            colorSel = 0;
            getSharedPreferences("hcx_h803wifi", Context.MODE_PRIVATE).edit().putInt("colorSel", colorSel).apply();
            for (int j = 0; j < colorList.get(colorSel).size(); j++) {
                colorViewGroup.getColors().add(colorList.get(colorSel).get(j));
            }
            colorViewGroup.invalidate();
        }
    }

    /**
     * Loads a .ha file written by SaveAct back into the form, reading its layout in the same order
     * and mapping cmd back to a spinner position (cmd 21 gives 14). When a position changes, that
     * spinner's listener fires and recomputes cmd or time. The remaining bytes become colors, a
     * trailing partial triple is ignored, and fewer than 3 bytes leave the colors as they were.
     */
    void OpenHaFile(String path) {
        FileInputStream in = null;
        File file = new File(path);
        try {
            in = new FileInputStream(file);
            cmd = in.read();
            if (cmd < 13)
                cmdSel = cmd - 1;
            else
                cmdSel = cmd - 7;
            //设置spinner初始值
            sp_action.setSelection(cmdSel);

            timeSel = in.read();
            sp_action_time.setSelection(timeSel);

            etStart.setText(in.read() + "");

            if (cmd < 21) {
                topSel = in.read();
                sp_toptext.setSelection(topSel);
            } else if (cmd == 21) {
                etFontSz.setText(in.read() + "");
                // The length is one unsigned byte, so at most 255 text bytes are read back.
                int len = in.read() & 0xff;
                byte[] s = new byte[len];
                in.read(s);
                etText.setText(new String(s));
            }

            int len = in.available();
            if (len >= 3) {
                int num = len / 3;
                byte[] data = new byte[len];
                in.read(data);
                colorViewGroup.getColors().clear();
                for (int j = 0, i = 0; i < num; i++, j += 3) {
                    int clr = (data[j] & 0xff) + ((data[j + 1] & 0xff) * 256) + ((data[j + 2] & 0xff) * 256 * 256);
                    colorViewGroup.getColors().add(0xff000000 | clr);
                }
                colorViewGroup.invalidate();
            }
            String name = file.getName();
            int pos = name.indexOf('.');
            // The number before the first dot is the one-based slot, and the name runs up to the
            // three-character .ha suffix. Example: "5.rainbow.ha" gives actSel 4 and the name
            // "rainbow".
            actSel = Integer.parseInt(name.substring(0, pos)) - 1;
            sp_action_file_number.setSelection(actSel);
            etFileName.setText(name.substring(pos + 1, name.length() - 3));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws str in white monospace and packs it one column at a time, one bit per row with row 0
     * lowest, eight rows per byte. Command 21 sends to actSel with a 14-byte header and returns
     * true. Other commands send to top-text slot textSel + 72 with an 8-byte header and return
     * false. Oversized text shows a toast and returns false without sending.
     */
    public boolean PutText(String str, int size) {
        // The font size is capped at 32 px. A column's bits are shifted into a long, so text
        // bounds taller than the font size (up to 64 rows) still fit.
        if (size > 32)
            size = 32;
        Paint mPaint = new Paint();
        mPaint.setColor(0xffffffff);
        mPaint.setStrokeWidth(1);
        mPaint.setTextSize(size);
        mPaint.setTextAlign(Paint.Align.LEFT);       //设置文件围绕那个位置
        mPaint.setTypeface(Typeface.MONOSPACE);    //加入等宽字体

        Rect rect = new Rect();
        // The send button refuses an empty text field. That matters because Bitmap.createBitmap
        // throws for a zero width or height.
        mPaint.getTextBounds(str, 0, str.length(), rect);      //获得字符串显示的区域
        int width = rect.width();
        int height = rect.height();

        // The bitmap is exactly the measured text bounds. The text is drawn shifted by -rect.left
        // and -rect.top so its first lit column lands at x = 0 and its top row at y = 0.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawText(str, -rect.left, -rect.top, mPaint);     //绘制文字，基线在 -rect.top

        // 每列按位保存，每8行占一个字节
        int h2 = (height + 7) / 8;
        int byteNum = width * h2;
        if (cmd == 21) {
            // 4082 data bytes plus the 14-byte header make 4096.
            if (byteNum > 4082) {
                ToastUtil.showToast(ActivityEdit.this, "Too much content!");
                return false;
            }
            tbuf = new byte[byteNum + 14];
            Arrays.fill(tbuf, (byte) 0);
            tbuf[0] = (byte) (time & 0xff);
            tbuf[1] = (byte) ((time >> 8) & 0xff);
            tbuf[2] = (byte) cmd;
            // Byte 3 is the row count, 4..6 the first color as R,G,B, and 12..13 the column count
            // rather than a byte count.
            tbuf[3] = (byte) height;
            tbuf[4] = (byte) (colorViewGroup.getColors().get(0) >> 16);
            tbuf[5] = (byte) (colorViewGroup.getColors().get(0) >> 8);
            tbuf[6] = (byte) (colorViewGroup.getColors().get(0) & 0xff);
            tbuf[8] = (byte) Integer.parseInt(etStart.getText().toString());
            tbuf[12] = (byte) (width & 255);
            tbuf[13] = (byte) ((width >> 8) & 255);
            int pos = 14;
            for (int x = 0; x < width; x++) {
                long b = 0;
                for (int y = 0; y < height; y++) {
                    // A pixel counts as lit when its blue channel is nonzero, which the white
                    // paint gives wherever it draws.
                    if ((bitmap.getPixel(x, y) & 0xff) > 0)
                        b |= (1L << y);
                }
                int i = 0;
                // One byte for each started group of 8 rows, low rows first. The cast keeps the 8
                // bits at shift i.
                while (i < height) {
                    tbuf[pos++] = (byte) (b >> i);
                    i += 8;
                }
            }
            AddAct(tbuf, byteNum + 14, actSel, false, actName);
            return true;
        } else {
            // Top text slots 1..8 (textSel 0..7) take at most 4088 data bytes and slot 9 up to
            // 16376. With the 8-byte header these come to 4096 and 16384. Text too large for slots
            // 1..8 moves the spinner to slot 9, so the user can send again.
            if (textSel < 8) {
                if (byteNum > 4088) {
                    ToastUtil.showToast(ActivityEdit.this, "Too much content!can choose 9");
                    textSel = 8;
                    sp_toptextnumber.setSelection(textSel);
                    return false;
                }
            } else if (byteNum > 16376) {
                ToastUtil.showToast(ActivityEdit.this, "Too much content!");
                return false;
            }
            tbuf = new byte[byteNum + 14];
            Arrays.fill(tbuf, (byte) 0);
            // The top-text header has width in bytes 0..1, where other packets hold time, then
            // cmd, height and R,G,B. Byte 7 stays 0, and column data starts at 8.
            tbuf[0] = (byte) (width & 255);
            tbuf[1] = (byte) ((width >> 8) & 255);
            tbuf[2] = (byte) cmd;
            tbuf[3] = (byte) height;
            tbuf[4] = (byte) (colorViewGroup.getColors().get(0) >> 16);
            tbuf[5] = (byte) (colorViewGroup.getColors().get(0) >> 8);
            tbuf[6] = (byte) (colorViewGroup.getColors().get(0) & 0xff);
            int pos = 8;
            for (int x = 0; x < width; x++) {
                long b = 0;
                for (int y = 0; y < height; y++) {
                    if ((bitmap.getPixel(x, y) & 0xff) > 0)
                        b |= (1L << y);
                }
                int i = 0;
                while (i < height) {
                    tbuf[pos++] = (byte) (b >> i);
                    i += 8;
                }
            }
            // textSel 0..8 becomes slot numbers 72..80, just past the act slots 0..71 used by the
            // other calls.
            AddAct(tbuf, byteNum + 8, textSel + 72, false, actName);
        }

        // Reached only from the top-text branch, after it has called AddAct.
        return false;
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there
     * and may update the dialog.
     */
    Handler handler = new Handler();
    ProgressDialog progressDialog;
    /**
     * Polls GetSendRet once a second while progressDialog is shown. A value of 0 or more is
     * displayed and polling continues. Any negative value closes the dialog, and -2 also shows the
     * failure message. An exception is printed and ends the polling, as nothing posts the runnable
     * again.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                int ret = GetSendRet();
                progressDialog.setMessage("" + ret);
                if (ret >= 0) {
                    handler.postDelayed(this, 1000);
                } else {
                    progressDialog.dismiss();
                    if (ret == -2)
                        ToastUtil.showToast(ActivityEdit.this, getResources().getString(R.string.sendFail));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Checks the data directory each time the activity starts. A missing or empty path becomes
     * H803WIFI under the EXTERNAL_STORAGE directory when external storage is mounted. Otherwise a
     * directory picker opens, and request 2000 finishes the setup.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // 获取数据目录
        File file = new File(data_path);
        if (data_path.equals("") || file.exists() == false) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                data_path = System.getenv("EXTERNAL_STORAGE") + "/H803WIFI/";
                file = new File(data_path);
                file.mkdirs();
                SharedPreferences sf = getSharedPreferences("hcx_h803wifi", Context.MODE_PRIVATE);
                sf.edit().putString("data_path", data_path).apply();
            } else {
                Intent intent = new Intent();
                intent.setClass(this, FileDialog.class);
                intent.putExtra("isOpen", 2);
                intent.putExtra("dir", "/mnt/");
                startActivityForResult(intent, 2000);
            }
        }
    }

    /**
     * Samples one frame every 40 ms, scales each to wid by hei and stores R,G,B per pixel, frame
     * after frame, from offset 0. The last 1024 bytes of the buffer carry the header in the .vid
     * layout. The whole buffer goes to AddAct slot 88, polling starts, and SaveAct writes the .ha
     * file.
     */
    public void getBitmapsFromVideo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        //设置数据源
        retriever.setDataSource(path);
        String str_ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        // extractMetadata gives the duration as a decimal string of milliseconds.
        int millis = Integer.valueOf(str_ms);
        // One frame is sampled every 40 ms, and millis holds the clip duration.
        // frmNum is capped by the same 3129344-byte limit used for .vid files, and millis is then
        // cut to the capped frame count so the loop below never writes past tbuf.
        int len, frmNum = millis / 40;
        if (wid * hei * 3 * frmNum > 3129344) frmNum = 3129344 / (wid * hei * 3);
        millis = frmNum * 40;
        len = wid * hei * 3 * frmNum;
        // Pixel data is rounded up to whole 4096-byte blocks, and 1024 bytes are added for the
        // header. Example 16 by 16 with a 10 s clip: 250 frames, 192000 bytes, rounded to 47 ×
        // 4096 = 192512, so len = 193536 and the header starts at 192512.
        len = ((len + 4096 - 1) / 4096) * 4096 + 1024;
        tbuf = new byte[len];
        Arrays.fill(tbuf, (byte) 0);

        final Bitmap b = Bitmap.createBitmap(wid, hei, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(b);
        Paint mPaint = new Paint();
        int j = 0, i = 0,
                y, x;
        while (i < millis) {
            // getFrameAtTime takes microseconds, hence i × 1000. OPTION_CLOSEST_SYNC returns the
            // nearest sync frame, so neighbouring samples may repeat a frame.
            Bitmap bmp = retriever.getFrameAtTime(i * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // Each frame is drawn over the previous one on the same bitmap, stretched to fill all
            // of it.
            c.drawBitmap(bmp, null, new RectF(0, 0, wid, hei), mPaint);
            for (y = 0; y < hei; y++)
                for (x = 0; x < wid; x++) {
                    final int clr = b.getPixel(x, y);
                    tbuf[j++] = (byte) ((clr & 0xff0000) >> 16);
                    tbuf[j++] = (byte) ((clr >> 8) & 0xff);
                    tbuf[j++] = (byte) (clr & 0xff);
                }
            i += 40;
        }
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 去构造VID文件
        int n = len - 1024;
        // The header sits right after the padded pixel area and uses the same offsets as the .vid
        // packet.
        tbuf[n] = (byte) (time & 0xff);
        tbuf[n + 1] = (byte) ((time >> 8) & 0xff);
        tbuf[n + 2] = (byte) cmd;
        tbuf[n + 7] = (byte) topSel;
        tbuf[n + 8] = (byte) Integer.parseInt(etStart.getText().toString());

        // Height before width, the same order in which the .vid path reads them into bytes 14..17.
        tbuf[n + 14] = (byte) (hei & 0xff);
        tbuf[n + 15] = (byte) ((hei >> 8) & 0xff);
        tbuf[n + 16] = (byte) (wid & 0xff);
        tbuf[n + 17] = (byte) ((wid >> 8) & 0xff);
        tbuf[n + 18] = (byte) (frmNum & 0xff);
        tbuf[n + 19] = (byte) ((frmNum >> 8) & 0xff);
        tbuf[n + 20] = (byte) ((frmNum >> 16) & 0xff);

        // The whole len-byte array, header included, goes to slot 88 rather than actSel.
        AddAct(tbuf, len, 88, false, actName);
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.sending), getResources().getString(R.string.sending));
        handler.postDelayed(runnable, 1000);
        // Runs after AddAct and writes the form to the .ha file for the slot the send button set
        // to index 71.
        SaveAct();
    }

    /**
     * Native. Callers pass the packet, its byte count, a slot number (actSel 0..71 for acts,
     * 72..80 for top text, 88 for decoded video) and loop, which only the .vid path sets to true.
     */
    public native void AddAct(byte[] buf, int byteNum, int ActNum, boolean loop, String actName);

    /**
     * Native. Polled once a second by runnable: a negative value ends the send, and -2 reports
     * failure.
     */
    public native int GetSendRet();
}
