/*
 * Edits an ordered list of grid points, view.pointOrder in a CustomView, for a wid by hei panel
 * whose size comes from the launching intent. Buttons switch the view's editing mode, copy the
 * pattern in four directions, zoom, step back and clear. onCreate restores the list from the
 * private file "sculpt". onBackPressed converts each point to a byte offset, passes the offsets to
 * the native SetSculpt, saves the list back to the file and returns result code 3000.
 */
package com.dorneto.h803wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivitySculpt extends Activity {
	private Button model_clear,model_back,model_delete,model_point,model_line,
    tv_big,tv_small,bt_copy_down,modularization_mul_line,modularization_single_row,modularization_mul_row;
	private CustomView view;
	Context mContext;
	/**
	 * Fallback size used when the intent carries no extras.
	 */
	private short wid = 16,hei = 16;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.model_doodle);
		Intent intent = getIntent();
		wid = (short)intent.getIntExtra("wid",16);
		hei = (short)intent.getIntExtra("hei",16);
		// initUI must run first, because the loading loop below adds points to view.pointOrder.
		initUI();
		FileInputStream in = null;
		try {
			in = openFileInput("sculpt");
			// The file holds a little-endian 16-bit count, then four bytes per point: x, then y,
			// each little-endian. Three points make 2 + 12 = 14 bytes.
			int len = in.read();
			len += in.read()<<8;
			int j = in.available();
			// The rest of the file must be exactly count*4 bytes. An empty or mismatched file
			// restores nothing.
			if((len > 0) && (len * 4 == j)) {
				byte[] tmp = new byte[j];
				in.read(tmp);
				int x,y,k = 0;
				for(int i=0;i<len;i++){
					// The low byte is masked to unsigned, the high byte is shifted in, and the
					// short cast keeps 16 bits. For the bytes 0x05, 0x00, x is 5.
					x = (short)((tmp[k]&0xff) + (tmp[k+1]<<8));
					y = (short)((tmp[k+2]&0xff) + (tmp[k+3]<<8));
					// Points outside the current panel, such as ones saved for a larger size, are
					// dropped.
					if ((x < wid) && (y < hei))
						view.pointOrder.add(new Point(x,y));
					k += 4;
				}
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
	}

	private void initUI() {
		model_clear = (Button) findViewById(R.id.model_ClearClr);
		model_back = (Button) findViewById(R.id.model_back_back);
		model_delete = (Button) findViewById(R.id.model_delete);
		model_point = (Button) findViewById(R.id.model_point);
		model_line = (Button) findViewById(R.id.model_line);
		model_line.setTextColor(Color.YELLOW);
		model_point.setTextColor(Color.WHITE);
		model_delete.setTextColor(Color.WHITE);
		bt_copy_down = (Button) findViewById(R.id.copy_down);
		modularization_mul_line = (Button) findViewById(R.id.modularization_mul_line);
		modularization_single_row = (Button) findViewById(R.id.modularization_single_row);
		modularization_mul_row = (Button) findViewById(R.id.modularization_mul_row);

		tv_big = (Button) findViewById(R.id.tv_big);
		tv_small = (Button) findViewById(R.id.tv_small);
		// The listeners read the view field only when clicked, so assigning it near the end of
		// initUI is early enough.
		bt_copy_down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.putCopyDown();
			}
		});
		// The remaining copy buttons map as follows: single_row copies right, mul_line copies up
		// and mul_row copies left.
		modularization_single_row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.putCopyRight();
			}
		});
		modularization_mul_line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.putCopyUp();
			}
		});
		modularization_mul_row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.putCopyLeft();
			}
		});
		model_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.clearAll();
			}
		});
		model_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.oneByOneBack();
			}
		});
		model_point.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The point button sets mode 1, line sets mode 2 and delete sets mode 0. The
				// selected button turns yellow and the others turn white.
				view.mode = 1;
				model_point.setTextColor(Color.YELLOW);
				model_line.setTextColor(Color.WHITE);
				model_delete.setTextColor(Color.WHITE);
			}
		});
		model_line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.mode = 2;
				model_line.setTextColor(Color.YELLOW);
				model_point.setTextColor(Color.WHITE);
				model_delete.setTextColor(Color.WHITE);
			}
		});
		model_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.mode = 0;
				model_line.setTextColor(Color.WHITE);
				model_point.setTextColor(Color.WHITE);
				model_delete.setTextColor(Color.YELLOW);
			}
		});
		tv_big.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.Big();
				Log.e("big",":" + view.dx);
			}
		});
		tv_small.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.Small();
			}
		});
		view = (CustomView) findViewById(R.id.custom);
		Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// Init receives the visible window width and the panel size.
		view.Init(frame.width(),wid,hei);
	}

	@Override
	public void onBackPressed() {
		// Holds up to 3072 offsets, of which only the first len are filled and passed on.
		short[] sendPix = new short[3072];
		int i,r,c;
		int len = view.pointOrder.size();
		for(i=0;i<len;i++){
			c = view.pointOrder.get(i).x;
			r = view.pointOrder.get(i).y;
			// This is the offset of the point's first color byte in a row-major buffer with 3
			// bytes per pixel. On a 16-wide panel, point (2,1) gives 3*(16*1+2) = 54.
			sendPix[i] = (short)(3*(wid * r + c));
		}
		SetSculpt(sendPix,len);

		FileOutputStream out = null;
		try {
			out = openFileOutput("sculpt", Context.MODE_PRIVATE);
			byte[] tmp = new byte[4];
			// Writes the same layout that onCreate reads: the count's low byte, then its high
			// byte, then x and y as two bytes each.
			out.write(len & 0xff);
			out.write((len >> 8) & 0xff);
			for(i=0;i<len;i++){
				tmp[0] = (byte)(view.pointOrder.get(i).x&0xff);
				tmp[1] = (byte)(view.pointOrder.get(i).x>>8);
				tmp[2] = (byte)(view.pointOrder.get(i).y&0xff);
				tmp[3] = (byte)(view.pointOrder.get(i).y>>8);
				out.write(tmp);
			}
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
		Intent intent = new Intent();   
        // Returns the custom result code 3000 with an empty intent.
        setResult(3000, intent);
		finish();
		super.onBackPressed();
	}

    public native void SetSculpt(short[] buffer,int len);
}
