/*
 * Lets the user set raw DMX channel values for an LED panel, six channels at a time. onCreate
 * builds a zeroed byte buffer sized from the panel width and height saved in shared preferences,
 * sends it once, and shows the first page. Each seek bar writes its channel into the buffer and
 * resends the whole buffer through the native SendDMX. The page buttons move startAddr, the
 * 1-based address of the first visible channel, and UpdateAddress refreshes the labels and bars
 * from the buffer.
 */
package com.dorneto.h803wifi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

public class ActivityDMX extends Activity implements SeekBar.OnSeekBarChangeListener {

    private TextView[] channelLabels = new TextView[6];
    private SeekBar[] channelSeekBars = new SeekBar[6];
    int startAddr = 1;
    byte[] channelValues = null;
    int wid;
    int hei;
    int byteNum;
    Button bt_up;
    Button bt_down;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dmx);
        SharedPreferences sf = getSharedPreferences("hcx_h803wifi",MODE_PRIVATE);
        wid = sf.getInt("ledWidth",16);
        hei = sf.getInt("ledHeight",16);
        byteNum = wid * hei * 3;
        // The buffer holds three bytes per pixel, and an odd total is padded by three to make it
        // even: a 3x3 panel gives 27 bytes, padded to 30.
        if((byteNum & 0x1) != 0) byteNum += 3;
        channelValues = new byte[byteNum];
        Arrays.fill(channelValues,(byte)0);
        initUI();
        // Sends the all-zero buffer once at start. The second argument is the pixel count wid*hei,
        // not byteNum.
        SendDMX(channelValues, wid * hei);
    }

    private void initUI() {
        bt_up = (Button) findViewById(R.id.btUpPage);
        bt_down = (Button) findViewById(R.id.btDownPage);

        channelLabels[0] = (TextView) findViewById(R.id.channel1);
        channelLabels[1] = (TextView) findViewById(R.id.channel2);
        channelLabels[2] = (TextView) findViewById(R.id.channel3);
        channelLabels[3] = (TextView) findViewById(R.id.channel4);
        channelLabels[4] = (TextView) findViewById(R.id.channel5);
        channelLabels[5] = (TextView) findViewById(R.id.channel6);

        channelSeekBars[0] = (SeekBar) findViewById(R.id.seekBar1);
        channelSeekBars[1] = (SeekBar) findViewById(R.id.seekBar2);
        channelSeekBars[2] = (SeekBar) findViewById(R.id.seekBar3);
        channelSeekBars[3] = (SeekBar) findViewById(R.id.seekBar4);
        channelSeekBars[4] = (SeekBar) findViewById(R.id.seekBar5);
        channelSeekBars[5] = (SeekBar) findViewById(R.id.seekBar6);

        channelSeekBars[0].setOnSeekBarChangeListener(this);
        channelSeekBars[1].setOnSeekBarChangeListener(this);
        channelSeekBars[2].setOnSeekBarChangeListener(this);
        channelSeekBars[3].setOnSeekBarChangeListener(this);
        channelSeekBars[4].setOnSeekBarChangeListener(this);
        channelSeekBars[5].setOnSeekBarChangeListener(this);

        UpdateAddress();
        bt_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paging up from the first page wraps to the last six channels. With byteNum 768,
                // startAddr becomes 763, which shows addresses 763 to 768.
                if(startAddr > 6) startAddr -= 6;
                else startAddr = byteNum-5;
                UpdateAddress();
            }
        });
        bt_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paging down never passes the end of the buffer. From 757 it moves to 763, and
                // from 763 it wraps to 1, because 769 is not below 768.
                if(startAddr + 6 < byteNum) startAddr += 6;
                else startAddr = 1;
                UpdateAddress();
            }
        });
    }

    /**
     * Label i shows address startAddr+i but reads index startAddr+i-1, because addresses are
     * 1-based. startAddr must stay within 1..byteNum-5 so that all six indexes exist. The
     * setProgress call can fire onProgressChanged, which writes the same value back and resends
     * the buffer.
     */
    void UpdateAddress(){
        for (int i=0;i<6;i++){
            channelLabels[i].setText(" " + (startAddr+i) + ": " + (channelValues[startAddr+i-1]&0xff));
            channelSeekBars[i].setProgress(channelValues[startAddr+i-1]&0xff);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

        for (int i=0;i<6;i++){
            if(seekBar == channelSeekBars[i]){
                // The cast keeps only the low eight bits, so progress 0..255 is stored as a signed
                // byte and read back with & 0xff.
                channelValues[startAddr+i-1] = (byte)progress;
                channelLabels[i].setText(" " + (startAddr+i) + ": " + (channelValues[startAddr+i-1]&0xff));
            }
        }
        // Resends the full buffer on every change, not only the channel that was touched.
        SendDMX(channelValues, wid * hei);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public native void SendDMX(byte[] buffer, int wid);
}
