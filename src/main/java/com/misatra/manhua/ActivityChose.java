/*
 * Lets the user browse mounted storage volumes and pick a folder as the new place where the app
 * saves its data. The volume roots and their free and total sizes are gathered once in onCreate by
 * reflection on StorageManager, falling back to the primary external storage directory.
 * onItemClick then descends into a volume or subfolder and backLevel climbs back; both rebuild
 * mDirList and track depth in mDirLevel, and the inner adapter reads those fields directly.
 * Confirming at depth 2 or more moves the comic folder on a background thread, stores the new path
 * and returns it as the activity result.
 */
package com.misatra.manhua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.misatra.utils.AppUtils;
import com.misatra.utils.FileUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

public class ActivityChose extends Activity implements AdapterView.OnItemClickListener {
    public int id = 1;

    private static final int FILE_SELECT_CODE = 1;

    private BaseAdapter mListAdapter;

    /**
     * Rows shown by the list: at level 0 it is the very same object as mSdcardList and holds full
     * volume paths, and deeper it holds bare names of mPath's visible subfolders.
     */
    private ArrayList<String> mDirList = null;
    /**
     * Parallel to mSdcardSize: index i of one describes the same volume as index i of the other,
     * so entries must always be added to both together.
     */
    private ArrayList<String> mSdcardList = null;
    private ArrayList<String> mSdcardSize = null;

    /**
     * Depth of browsing: 0 shows volumes, 1 means mPath is a volume root, and each further level
     * is one subfolder; the OK button and backLevel both branch on it.
     */
    private int mDirLevel = 0;
    private String mPath = "/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, or Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose);
        // The loading overlay stays hidden until a folder move starts.
        findViewById(R.id.mvgLoading).setVisibility(View.GONE);
        findViewById(R.id.mbgLoading).setVisibility(View.GONE);
        StorageManager storageManager = (StorageManager) this.getSystemService(STORAGE_SERVICE);
        // The volume methods are looked up by reflection rather than called directly; if a lookup
        // fails, the NoSuchMethodException branch offers only the primary external storage.
        try {
            // 取得挂载的所有设备
            Method getVolumePathsMethod = storageManager.getClass().getMethod("getVolumePaths");
            String[] paths = (String[]) getVolumePathsMethod.invoke(storageManager);
            mSdcardList = new ArrayList<String>();
            mSdcardSize = new ArrayList<String>();
            for (int i = 0; i < paths.length; i++) {
                Method getVolumeStateMethod = storageManager.getClass().getMethod("getVolumeState", String.class);
                String state = (String) getVolumeStateMethod.invoke(storageManager, paths[i]);
                // 只保留已挂载的设备
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    // Label suffix with free size first, then total size, such as 3.2G free of
                    // 14.9G.
                    mSdcardSize.add(" 空" + getAvailableSize(paths[i]) + "共" + getAllSize(paths[i]));
                    mSdcardList.add(paths[i]);
                }
            }
        } catch (IllegalArgumentException e) {
            // For these failures the lists keep any volumes added before the error; if it happens
            // before they are created they stay null, and getCount then reports zero rows.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            // Fresh lists discard any partial entries, so names and sizes stay aligned by index.
            mSdcardList = new ArrayList<String>();
            mSdcardSize = new ArrayList<String>();
            String path = Environment.getExternalStorageDirectory().getPath();
            mSdcardSize.add(" 空" + getAvailableSize(path) + "共" + getAllSize(path));
            mSdcardList.add(path);
            e.printStackTrace();
        }
        // Sharing the same object lets backLevel restore the volume view by plain reassignment
        // without querying storage again.
        mDirList = mSdcardList;

        mListAdapter = new DirListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.mlvFileList);
        listView.setAdapter(mListAdapter);
        mListAdapter.notifyDataSetChanged();

        listView.setOnItemClickListener(this);

        ((TextView) findViewById(R.id.mtvPath)).setText(mPath);

        findViewById(R.id.mtvOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Level 0 means no folder is open and level 1 is a volume root; both are refused,
                // so only a subfolder of a volume is accepted.
                if (mDirLevel == 0) {
                    AppUtils.popupMessage(ActivityChose.this, "请选择一个文件夹");
                } else if (mDirLevel == 1) {
                    AppUtils.popupMessage(ActivityChose.this, "不能选择SD卡根目录");
                } else {
                    findViewById(R.id.mvgLoading).setVisibility(View.VISIBLE);
                    findViewById(R.id.mbgLoading).setVisibility(View.VISIBLE);
                    // 修改下载路径
                    CoreService.mIsUpdatingLixianSavePath = true;
                    // The move runs off the UI thread, so the loading overlay shows meanwhile.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The move runs before the new path is stored, so App.getDataSavePath
                            // still names the source folder while the comic folder is moved.
                            FileUtils.mvFolder(App.getDataSavePath() + "/comic", mPath + "/comic");
                            App.setDataSavePath(mPath);

                            // Cleared only after both the move and the path update have completed.
                            CoreService.mIsUpdatingLixianSavePath = false;

                            // View changes and finishing must happen on the UI thread; the result
                            // carries the chosen path under the "path" key.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.mvgLoading).setVisibility(View.GONE);
                                    findViewById(R.id.mbgLoading).setVisibility(View.GONE);
                                    Intent intent = new Intent();
                                    intent.putExtra("path", mPath);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                        }
                    }).start();
                }
            }
        });

        // Cancel goes up one level instead of closing, while the back icon below closes the
        // screen.
        findViewById(R.id.mtvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backLevel();
            }
        });

        findViewById(R.id.mivFanhui).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Shows the current save path, replacing the "/" set in onCreate; browsing later overwrites
     * the label with the opened path.
     */
    @Override
    protected void onStart() {
        ((TextView) findViewById(R.id.mtvPath)).setText("当前下载目录：" + App.getDataSavePath());
        super.onStart();
        AppUtils.logV(this, "onStart()");
    }

    @Override
    protected void onResume() {
        System.gc();
        super.onResume();
        AppUtils.logV(this, "onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.logV(this, "onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.logV(this, "onStop()");
    }

    @Override
    public void onBackPressed() {
        AppUtils.logV(this, "onBackPressed()");
        // Closes directly rather than going up a level as Cancel does.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppUtils.logV(this, "onSaveInstanceState()");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AppUtils.logV(this, "onRestoreInstanceState()");
    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
        AppUtils.logV(this, "onDestroy()");
    }

    /**
     * At level 0 the clicked row is a full volume path and replaces mPath; deeper rows are bare
     * names appended after a slash, so /storage/sdcard0 then DCIM gives /storage/sdcard0/DCIM at
     * level 2.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mDirLevel == 0) {
            mPath = mDirList.get(position);
        } else {
            mPath += ("/" + mDirList.get(position));
        }

        ((TextView) findViewById(R.id.mtvPath)).setText(mPath);
        // A new list, so the shared mSdcardList is never modified when leaving level 0.
        mDirList = new ArrayList<String>();
        File dirFile = new File(mPath);
        // listFiles gives null for an unreadable folder; the list then stays empty but the level
        // still increases.
        File[] files = dirFile.listFiles();
        // 只显示非隐藏的文件夹
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !file.isHidden()) {
                    mDirList.add(file.getName());
                }
            }
        }

        // Natural String order, so names starting with uppercase letters sort before lowercase
        // ones.
        Collections.sort(mDirList);
        mDirLevel++;
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Above level 1 it moves mPath to its parent, relists that parent's visible subfolders and
     * decrements the level, so /storage/sdcard0/DCIM at level 2 becomes /storage/sdcard0 at level
     * 1; otherwise it returns to the volume list at level 0.
     */
    public void backLevel() {
        File dirFile = new File(mPath);
        if (mDirLevel > 1) {
            File parentFile = dirFile.getParentFile();
            mPath = parentFile.getPath();
            ((TextView) findViewById(R.id.mtvPath)).setText(mPath);
            mDirList = new ArrayList<String>();

            File[] files = parentFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    // 目录下的文件夹
                    if (file.isDirectory() && !file.isHidden()) {
                        mDirList.add(file.getName());
                    }
                }
            }

            Collections.sort(mDirList);
            mDirLevel--;
            mListAdapter.notifyDataSetChanged();
        } else {
            mPath = "/";
            ((TextView) findViewById(R.id.mtvPath)).setText(mPath);
            // Reassigning the shared volume list keeps rows aligned with mSdcardSize again.
            mDirList = mSdcardList;
            mDirLevel = 0;
            mListAdapter.notifyDataSetChanged();
            AppUtils.popupMessage(this, "当前是顶级目录");
        }
    }

    public String getAvailableSize(String path) {
        StatFs sf = new StatFs(path);
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        // Both factors are long, so the product does not overflow for volumes above 2 GB.
        long availableSize = availCount * blockSize;
        return formatSize(availableSize);
    }

    public String getAllSize(String path) {
        StatFs sf = new StatFs(path);
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        // Total capacity as block count times block size, multiplied in long like the free size.
        long allSize = blockCount * blockSize;
        return formatSize(allSize);
    }

    /**
     * Above 512 MiB the size is shown in G, above 512 KiB in M, above 512 bytes in K, otherwise in
     * plain bytes, always with one decimal and grouping; 800,000,000 bytes gives 0.7G and 1000
     * bytes gives 1.0K.
     */
    public String formatSize(long size) {
        return size > (1024L * 1024L * 512L) ? String.format("%1$,1.1f%2$s", (double) size / (1024L * 1024L * 1024L), "G") : size > (512L * 1024L) ? String.format("%1$,1.1f%2$s", (double) size / (1024L * 1024L), "M")
                : size > (512L) ? String.format("%1$,1.1f%2$s", (double) size / (1024L), "K") : size + "B";
    }

    /**
     * Reads mDirList, mDirLevel and mSdcardSize from the activity on every call, so callers must
     * reassign those fields before calling notifyDataSetChanged.
     */
    private final class DirListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DirListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The null check covers a reflection failure that left the lists uncreated.
            return mDirList == null ? 0 : mDirList.size();
        }

        @Override
        public String getItem(int position) {
            // At level 0 the size label from the parallel list is appended by the same index.
            return mDirLevel == 0 ? mDirList.get(position) + mSdcardSize.get(position) : mDirList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String displayname = getItem(position);
            final ViewHolder holder;
            // Recycled rows reuse the TextView stored in their tag instead of inflating and
            // searching again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_genre, null);
                holder.mtvDisplayname = (TextView) convertView.findViewById(R.id.mtvDisplayname);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mtvDisplayname.setText(displayname);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        final class ViewHolder {
            public TextView mtvDisplayname;
        }
    }
}// end class
