/*
 * Lets the user build a color sequence in a ColorView by picking preset colors or a color mixed on
 * three sliders, and keep a library of such sequences in the app-private file "colorLib". onCreate
 * wires every control, loads the library through readColorList and shows its first group; each
 * pick goes through UpdateColorPad, which appends one or more opaque colors and records the prior
 * length in undoList. Save and delete edit colorList in memory and set saveClrLib, and
 * onBackPressed rewrites the file only when that flag is set. The popup list lets the user choose
 * which stored group colorViewGroup shows, and colorSel tracks that choice for delete.
 */
package com.dorneto.h803wifi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivityColorLib extends Activity{
	Button btc1,btc2,btc3,btc4,btc5,btc6,btc7,btc8,btc9,btc10;
	TextView red, green, blue;
	Context mContext;
	/**
	 * Slider components, combined as (r<<16)|(g<<8)|b whenever any slider moves.
	 */
	short r = 0;
	short g = 0;
	short b = 0;
	Spinner sp_addClrNum;
	/**
	 * Set once the library list changes, so onBackPressed knows to rewrite the file.
	 */
	boolean	saveClrLib = false;
	CheckBox cb_guodu;
	/**
	 * Mirrors the checkbox; when true, UpdateColorPad fades from the last color instead of
	 * repeating the new one.
	 */
	boolean bGuodu = false;
	/**
	 * Number of colors UpdateColorPad appends per pick; taken from the spinner.
	 */
	int addClrNum = 1;

	TextView tv_color_num;
	ColorView colorView;
	/**
	 * Holds the length of colorView's list before each pick, so undo can cut the list back one
	 * pick at a time.
	 */
	private ArrayList<Integer> undoList = new ArrayList<Integer>();
	Button btUndo;

	Button btClear;
	Button btSave;
	Button btDelete;

	ColorView colorViewGroup;
	ArrayList<ArrayList<Integer>> colorList;

	/**
	 * Index in colorList of the group shown in colorViewGroup; delete removes this one.
	 */
	int colorSel = 0;

	private SeekBar redSeek;
	private SeekBar greenSeek;
	private SeekBar blueSeek;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		this.setContentView(R.layout.activity_colorlib);
		
		btc1 = (Button) this.findViewById(R.id.bt_color1);
		btc2 = (Button) this.findViewById(R.id.bt_color2);
		btc3 = (Button) this.findViewById(R.id.bt_color3);
		btc4 = (Button) this.findViewById(R.id.bt_color4);
		btc5 = (Button) this.findViewById(R.id.bt_color5);
		btc6 = (Button) this.findViewById(R.id.bt_color6);
		
		btc1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UpdateColorPad(0xffff0000);
			}
		});
		
		btc2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UpdateColorPad(0xff00ff00);
			}
		});
		
		btc3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UpdateColorPad(0xff0000ff);
			}
		});
		
		btc4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UpdateColorPad(0xff00ffff);
			}
		});
		
		btc5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UpdateColorPad(0xffffff00);
			}
		});
		
		btc6.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UpdateColorPad(0xffff00ff);
			}
		});
		
		btc9 = (Button) this.findViewById(R.id.bt_color9);
		btc9.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Alpha is 0 here, but UpdateColorPad ORs in 0xff000000, so this adds opaque white
				// (and 0x000000 below adds opaque black).
				UpdateColorPad(0xffffff);
			}
		});
		
		btc10 = (Button) this.findViewById(R.id.bt_color10);
		btc10.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UpdateColorPad(0x000000);
			}
		});
		
		btc7 = (Button) this.findViewById(R.id.bt_color7);
		btc7.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// btc7's background is always set by setBackgroundColor in the slider listeners,
				// so it is read back as a ColorDrawable to get the mixed color.
				Drawable btdra = btc7.getBackground();
				ColorDrawable btclrdra = (ColorDrawable) btdra;
				int btclr = btclrdra.getColor();	
				UpdateColorPad(btclr);
			}
		});
		
		btc8 = (Button) this.findViewById(R.id.bt_color8);
		btc8.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {	
				Drawable btdra = btc8.getBackground();
				ColorDrawable btclrdra = (ColorDrawable) btdra;
				int btclr = btclrdra.getColor();	
				UpdateColorPad(btclr);
			}
		});
	
		red = (TextView) findViewById(R.id.red);
		green = (TextView) findViewById(R.id.green);
		blue = (TextView) findViewById(R.id.blue);
		
		redSeek = (SeekBar) findViewById(R.id.seekBar1);
		greenSeek = (SeekBar) findViewById(R.id.seekBar2);
		blueSeek = (SeekBar) findViewById(R.id.seekBar3);
		
		redSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				r = (short) progress;
				// Example: r=255, g=128, b=0 gives 0xff8000; the alpha byte is forced on for btc7.
				int clr = (r<<16) | (g<<8) | b;
				btc7.setBackgroundColor((clr)|0xff000000);
				// The bitwise complement also flips the zero alpha byte to 0xff, so btc8 shows the
				// opaque inverse. Example: 0x00102030 becomes 0xffefdfcf.
				btc8.setBackgroundColor(~clr);
				red.setText((r) + " ");
			}
		});
		
		greenSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				g = (short) progress;	
				int clr = (r<<16) | (g<<8) | b;
				btc7.setBackgroundColor((clr)|0xff000000);
				btc8.setBackgroundColor(~clr);
				green.setText((g) + " ");
			}
		});
		
		blueSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				b = (short) progress;	
				int clr = (r<<16) | (g<<8) | b;
				btc7.setBackgroundColor((clr)|0xff000000);
				btc8.setBackgroundColor(~clr);
				blue.setText((b) + " ");
			}
		});
		
		cb_guodu = (CheckBox)findViewById(R.id.checkBox);
		cb_guodu.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				bGuodu = isChecked;
			}
		});
		
		sp_addClrNum = (Spinner)findViewById(R.id.sp_addClrNum);
		List<Short>	clrNumList = new ArrayList<Short>();
		// Spinner values are 1 to 32, then 64, 128 and 255.
		for (Short i = 1; i <= 32; i++) {
			clrNumList.add(i);
		}
		clrNumList.add((short)64);
		clrNumList.add((short)128);
		clrNumList.add((short)255);
		ArrayAdapter<Short> clrNum_adapter = new ArrayAdapter<Short>(this, android.R.layout.simple_spinner_item, clrNumList);
		clrNum_adapter.setDropDownViewResource(R.layout.spinner_action_item);
		sp_addClrNum.setAdapter(clrNum_adapter);
		// Index 5 selects the value 6 as the default count.
		sp_addClrNum.setSelection(5);
        sp_addClrNum.setOnItemSelectedListener(new OnItemSelectedListener(){
            
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
            	// The selected view is the simple_spinner_item TextView, restyled on every
            	// selection.
            	TextView tv = (TextView) view;
            	tv.setTextColor(Color.WHITE);        
            	tv.setTextSize(18.0f);
            	tv.setGravity(Gravity.CENTER);
            	
                ArrayAdapter<Short> adapter=(ArrayAdapter<Short>)parent.getAdapter();
                addClrNum = adapter.getItem(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                
            }           
        });	
        
        tv_color_num = (TextView)findViewById(R.id.tv_color_number);
        tv_color_num.setText("0");
		colorView = (ColorView)findViewById(R.id.color_view);
		colorView.getColors().clear();
		
		btUndo = ((Button)findViewById(R.id.bt_back_color));
		btClear = ((Button)findViewById(R.id.bt_clear_all));
		btSave = ((Button)findViewById(R.id.bt_save));
		btDelete = ((Button)findViewById(R.id.bt_delete));
		
		btUndo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each entry in undoList is the list length before one pick, so removing at that
				// index until the length matches drops exactly the colors that pick added.
				if(colorView.getColors().size() >= 1){
					int last = undoList.get(undoList.size() - 1);
					undoList.remove(undoList.size() - 1);
					while(colorView.getColors().size() > last){
						colorView.getColors().remove(last);
					}
					colorView.invalidate();
					tv_color_num.setText(""+colorView.getColors().size());
				}
			}
		});
		
		btClear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(colorView.getColors().size() >= 1){
					// The undo history is cleared together with the colors, so no stale length can
					// point past the empty list.
					undoList.clear();
					colorView.getColors().clear();
					colorView.invalidate();
					tv_color_num.setText("0");
				}
			}
		});
		
		btSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(colorView.getColors().size() >= 1){
					saveClrLib = true;
					// Copies the current sequence so later edits to colorView do not change the
					// saved group, then puts it first and shows it.
					ArrayList<Integer> clrl = new ArrayList<Integer>();
					int num = colorView.getColors().size();
					for(int i = 0;i < num; i++){
						clrl.add(colorView.getColors().get(i));
					}
					colorList.add(0,clrl);	
					colorSel = 0;
					
					colorViewGroup.getColors().clear();
					for (int j = 0; j < colorList.get(0).size(); j++) {
						colorViewGroup.getColors().add(colorList.get(0).get(j));
					}
					colorViewGroup.invalidate();
				}
			}
		});
		
		btDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// At least one group must remain, because the display code below and in onCreate
				// always reads colorList.get(0).
				if(colorList.size() > 1){
					saveClrLib = true;
					colorList.get(colorSel).clear();
					colorList.remove(colorSel);	
					colorSel = 0;
					
					colorViewGroup.getColors().clear();
					for (int j = 0; j < colorList.get(0).size(); j++) {
						colorViewGroup.getColors().add(colorList.get(0).get(j));
					}
					colorViewGroup.invalidate();
				}		
			}
		});

		// Both listeners above read colorList only when clicked, so creating it here, after they
		// are set, still comes first. Showing group 0 below expects readColorList to have loaded
		// at least one group.
		colorList = new ArrayList<ArrayList<Integer>>();
		readColorList();
		colorViewGroup = (ColorView)findViewById(R.id.tv_color_group_show);
		colorViewGroup.getColors().clear();
		for (int j = 0; j < colorList.get(0).size(); j++) {
			colorViewGroup.getColors().add(colorList.get(0).get(j));
		}
		colorViewGroup.invalidate();
		
		colorViewGroup.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPopupWindowColor(v);
			}
		});
	}
		
	/**
	 * Records the undo point before appending. In fade mode with a previous color, step i of
	 * addClrNum moves each channel i/addClrNum of the way from the last color to clr, so the final
	 * step equals clr. Example with 4 steps from red 0 to 255: 63, 127, 191, 255 by integer
	 * division. Otherwise addClrNum copies of clr are appended.
	 */
	void UpdateColorPad(int clr){
		undoList.add(colorView.getColors().size());
		if(bGuodu && colorView.getColors().size() > 0){
			int clr2 = colorView.getColors().get(colorView.getColors().size() - 1);
			int r1 = (clr2>>16) & 0xff;
			int r2 = (clr>>16) & 0xff;
			int g1 = (clr2>>8) & 0xff;
			int g2 = (clr>>8) & 0xff;
			int b1 = clr2 & 0xff;
			int b2 = clr & 0xff;
			for(int i = 1;i <= addClrNum;i++){
				int	rm = r1+(i*(r2 - r1)/addClrNum);
				int	gm = g1+(i*(g2 - g1)/addClrNum);
				int	bm = b1+(i*(b2 - b1)/addClrNum);
				int	clrm = bm + (gm<<8) + (rm<<16);
				colorView.getColors().add(clrm|0xff000000);
			}
		}else{
			for(int i = 0;i < addClrNum;i++){
				colorView.getColors().add(clr|0xff000000);
			}
		}
		colorView.invalidate();	
		tv_color_num.setText(""+colorView.getColors().size());
	}
	
   /**
    * Parses the file as a series of records, each a 2-byte little-endian byte count followed by
    * that many bytes of R, G, B triplets. Each record becomes one group with alpha forced to 0xff.
    */
   private void readColorList() {
		FileInputStream	input = null;
		try {
			input = openFileInput("colorLib");
			// Five bytes is the smallest useful record, a length header plus one triplet.
			while(input.available() >= 5){//len lsb,len msb
				int num = input.read();
				num += (input.read()<<8);
				// A record whose stated length exceeds the remaining bytes stops parsing, keeping
				// only the groups read so far.
				if(input.available() >= num ){
					ArrayList<Integer> clrl = new ArrayList<Integer>();
					byte buffer[] = new byte[num];
					input.read(buffer);
					for(int i = 0;i < num;i=i+3){
						int	clr = (buffer[i+2] & 0xff) | ((buffer[i+1] & 0xff)<<8)|((buffer[i] &0xff)<<16)|0xff000000;
						clrl.add(clr);
					}
					colorList.add(clrl);
				}else
					break;
			}			
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
   
   /**
    * Lists every group through ColorAdapter in a focusable popup anchored below the tapped view.
    */
   private void showPopupWindowColor(View view) {
		final View contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_color_item, null);
		final PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

		ListView lsColorGroup = (ListView) contentView.findViewById(R.id.ls_popup_color);
		ColorAdapter colorAdapter = new ColorAdapter(this,colorList);
		lsColorGroup.setAdapter(colorAdapter);
		lsColorGroup.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a row makes that group the current selection for delete and shows it
				// before the popup closes.
				colorSel = position;
				colorViewGroup.getColors().clear();
				ColorAdapter tempAdapter = (ColorAdapter) parent.getAdapter();
				ArrayList<Integer> tempColorList = (ArrayList<Integer>) tempAdapter.getItem(position);
				
				colorViewGroup.getColors().clear();
				for (int i = 0; i < tempColorList.size(); i++) {
					colorViewGroup.getColors().add(tempColorList.get(i));
				}
				colorViewGroup.invalidate();
		        popupWindow.dismiss();
			}
		});
		
		lsColorGroup.setOnItemLongClickListener(new OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return true;
			}
		});

		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets touches reach the popup's normal handling.
				return false;
			}
		});
		popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
		popupWindow.showAsDropDown(view);
	}
   
	/**
	 * Writes the library in the same record format readColorList parses, with the byte count
	 * (three per color) split into low and high bytes and alpha dropped. It rewrites only after a
	 * save or delete, then leaves the activity either way.
	 */
	@Override
	public void onBackPressed() {
		if (saveClrLib) {
			FileOutputStream out = null;
			int num = colorList.size();
			try {
				out = openFileOutput("colorLib", MODE_PRIVATE);
				for(int i = 0; i < num; i++){
					int len = colorList.get(i).size();
					int strnum = len*3;
					byte[] datas = new byte[2+strnum];
					datas[0] = (byte)(strnum&0xff);
					datas[1] = (byte)(strnum>>8);
					int index = 2;
					for(int k = 0;k < len;k++){
						int clr = colorList.get(i).get(k);
						datas[index++] = ((byte)((clr>>16) & 0xff));
						datas[index++] = ((byte)((clr>>8) & 0xff));
						datas[index++] = ((byte)(clr & 0xff));
					}
					out.write(datas);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}	
		}
		super.onBackPressed();
	}
}
