package com.dorneto.h803wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File or folder picker, started for result. Extras: isOpen (1 pick a file, 2 pick a folder),
 * dir (start folder, "/" if missing), Filter (a file is listed when its lower-case extension,
 * from its last dot, occurs in this string; no Filter lists all files). The result carries
 * RESULT_PATH, the absolute path of the chosen file or folder; back cancels.
 */
public class FileDialog extends Activity {
    public static final String RESULT_PATH = "RESULT_PATH";

    int isOpen = 1;
    String filter = null;
    File curDir;
    TextView tvPath;
    ListView lsFile;
    /**
     * Row i of the list shows names.get(i) and opens files.get(i); row 0 is "..".
     */
    ArrayList<File> files = new ArrayList<File>();
    ArrayList<String> names = new ArrayList<String>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        Intent intent = getIntent();
        isOpen = intent.getIntExtra("isOpen", 1);
        filter = intent.getStringExtra("Filter");
        String dir = intent.getStringExtra("dir");
        if (dir == null || !new File(dir).isDirectory())
            dir = "/";

        tvPath = (TextView) findViewById(R.id.fd_path);
        lsFile = (ListView) findViewById(R.id.fd_list);
        Button btSelect = (Button) findViewById(R.id.fd_select);
        // The select button is only for picking a folder.
        if (isOpen == 2) {
            btSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Finish(curDir);
                }
            });
        } else
            btSelect.setVisibility(View.GONE);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        lsFile.setAdapter(adapter);
        lsFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = files.get(position);
                if (f.isDirectory())
                    ShowDir(f);
                else if (isOpen == 1)
                    Finish(f);
            }
        });
        ShowDir(new File(dir));
    }

    /**
     * Lists dir: "..", then its folders, then the files that pass the filter, each by name.
     */
    void ShowDir(File dir) {
        curDir = dir.getAbsoluteFile();
        tvPath.setText(curDir.getAbsolutePath());
        files.clear();
        names.clear();
        File parent = curDir.getParentFile();
        files.add(parent != null ? parent : curDir);
        names.add("..");

        File[] list = curDir.listFiles();
        if (list == null)
            list = new File[0];
        Arrays.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File f : list) {
            if (f.isDirectory()) {
                files.add(f);
                names.add(f.getName() + "/");
            }
        }
        for (File f : list) {
            if (!f.isDirectory() && Accept(f.getName())) {
                files.add(f);
                names.add(f.getName());
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * With Filter ".vid.avi", "a.VID" passes (".vid"), "a.mp4" and "readme" do not.
     */
    boolean Accept(String name) {
        if (filter == null)
            return true;
        int dot = name.lastIndexOf('.');
        if (dot < 0)
            return false;
        return filter.toLowerCase().contains(name.substring(dot).toLowerCase());
    }

    void Finish(File f) {
        Intent data = new Intent();
        data.putExtra(RESULT_PATH, f.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
