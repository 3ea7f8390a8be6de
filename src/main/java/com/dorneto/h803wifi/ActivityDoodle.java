/*
 * Hosts a pixel-drawing screen for the LED panel, made of a DoodleView grid, a ColorPad, text
 * stamping, image import and clear and undo buttons. The panel size comes from shared preferences.
 * Every change to the current frame, doodleView.pix[doodleView.cur], is pushed to the native
 * SetDoodle along with the pixel count wid*hei. Pressing back saves the current frame to the
 * private file "doodle", and onCreate reloads it only if its length still matches. Images the user
 * picks come back through onActivityResult and are handed to the view.
 */
package com.dorneto.h803wifi;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ActivityDoodle extends Activity {
    private BorderTextView clear,undo,send,open;
    private EditText text,size,position;
    /**
     * These are only defaults; onCreate overwrites both from preferences, with 16 as the fallback.
     */
    int wid = 8,hei = 8;
    DoodleView doodleView = null;
    ColorPad colorPad = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doodle);
        doodleView = (DoodleView) findViewById(R.id.doodleView1);
        colorPad = (ColorPad)findViewById(R.id.colorPad1);
        clear = (BorderTextView)findViewById(R.id.ClearClr);
        undo = (BorderTextView)findViewById(R.id.back_next);
        send = (BorderTextView)findViewById(R.id.Send);
        open = (BorderTextView)findViewById(R.id.open);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 使用系统的文件选择器让用户选择一张图片
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // 开始进行intent调用，这里需要传入一个请求代码，然后系统的选择结果会返回到onActivityResult中
                startActivityForResult(intent, 1023);
            }
        });

        text = (EditText)findViewById(R.id.editText1);
        text.setText("LED");
        size = (EditText)findViewById(R.id.editText2);
        size.setText("16");
        position = (EditText)findViewById(R.id.editText3);
        position.setText("0");

        // Hands the view's c to the color pad before any drawing happens.
        colorPad.c = doodleView.c;
		Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        SharedPreferences sf = getSharedPreferences("hcx_h803wifi",MODE_PRIVATE);
        wid = sf.getInt("ledWidth",16);
        hei = sf.getInt("ledHeight",16);
		// The drawing area gets 60% of the visible window height and the color pad gets 10%, both
		// measured from the same frame. srcHei is set before Init is called.
		doodleView.srcHei = frame.height()*6/10;
        doodleView.Init(frame.width(),wid,hei);
		colorPad.sx = 5;
        colorPad.srcWid = frame.width() - colorPad.sx;
        colorPad.srcHei = frame.height()/10;

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Zeroes only the current frame, then redraws it and sends it.
                Arrays.fill(doodleView.pix[doodleView.cur],(byte)0);
                doodleView.postInvalidate();
                SetDoodle(doodleView.pix[doodleView.cur],wid * hei);
            }
        });

        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Undo steps back through frames 3, 2, 1 and 0, then wraps from 0 back to 3, so it
                // cycles rather than stopping. No pixels are copied; the view just shows a
                // different frame.
                if(doodleView.cur == 0) doodleView.cur = 3;
                else doodleView.cur--;
                doodleView.postInvalidate();
                SetDoodle(doodleView.pix[doodleView.cur],wid * hei);
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Empty text shows a prompt. Otherwise size and position are parsed as integers
                // when both fields are filled, and 10 and 0 are used when either is blank.
                if(text.getText().toString().equals("")){
                    Toast.makeText(ActivityDoodle.this, getResources().getString(R.string.pleaseInput),Toast.LENGTH_LONG).show();
                } else if (!size.getText().toString().equals("") && !position.getText().toString().equals("")) {
                    doodleView.PutText(text.getText().toString(),Integer.parseInt(size.getText().toString()),Integer.parseInt(position.getText().toString()));
                }else doodleView.PutText(text.getText().toString(),10,0);
            }
        });

        // Lets the view push the current frame to the panel after it makes its own edits.
        doodleView.setOnSetDoodleListener(new DoodleView.OnSetDoodleListener() {
            @Override
            public void SendDoodle() {
                SetDoodle(doodleView.pix[doodleView.cur],wid * hei);
            }
        });

        FileInputStream in = null;
        try {
            in = openFileInput("doodle");
            // A saved file of a different length is ignored, for example after the panel size
            // changed, and the frame keeps its initial content.
            if(in.available() == doodleView.byteNum) {
                in.read(doodleView.pix[doodleView.cur]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Sends the frame whether or not the file was loaded.
        SetDoodle(doodleView.pix[doodleView.cur],wid * hei);
    }

    // 使用startActivityForResult方法启动intent的调用会返回到这个方法
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode,resultCode,intent);
        // A cancelled picker leaves the drawing unchanged. The request code is not compared here.
        if(resultCode == Activity.RESULT_OK) {
            // ContentResolver对象可以帮助应用程序访问ContentProvider中提供的数据
            ContentResolver resolver = getContentResolver();
            try {
                // 获得文件的Uri
                Uri uri = intent.getData();
                // 使用Uri对象访问ContentProvider提供的资源
                InputStream in = resolver.openInputStream(uri);
                // The image is decoded at full size, and SetPicture receives the bitmap as it is.
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                doodleView.SetPicture(bmp);
            } catch (IOException e) {
                Log.e("TAG-->Error",e.toString());
            }
        }
    }

    @Override
    public void onBackPressed() {
        FileOutputStream out = null;
        try {
            out = openFileOutput("doodle", Context.MODE_PRIVATE);
            // Only the current frame is written; the other frames are not kept across launches.
            out.write(doodleView.pix[doodleView.cur]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The file is written before the screen closes.
        finish();
        super.onBackPressed();
    }

    public native void SetDoodle(byte[] buffer,int len);
}
