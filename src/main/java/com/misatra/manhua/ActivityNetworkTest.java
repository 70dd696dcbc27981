/*
 * Shows the results of an image-server ping test run by CoreService, and lets the user pick one of
 * the tested servers as the image server. The activity binds to CoreService in onStart and unbinds
 * in onStop. Once connected, it shares the service's mPingTaskList and shows it through
 * ServerListAdapter. While App.IS_PING is true, a TimerThread posts a message each second to the
 * main-thread handler, which updates a progress counter and, when the test ends, calls
 * initNetworkCheck. initNetworkCheck chooses among the loading, list and explanation panels from
 * IS_PING, the connection flag and whether the list is empty.
 */
package com.misatra.manhua;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.misatra.utils.AppUtils;

import java.util.ArrayList;

public class ActivityNetworkTest extends Activity implements AdapterView.OnItemClickListener {
    private BaseAdapter mListAdapter;
    private ListView mListView;

    /**
     * This is the same list object the service holds. It is taken on connection and re-read by
     * initNetworkCheck once the service is connected and no ping is running; it stays null until
     * the service connects.
     */
    private ArrayList<CoreService.PingTask> mPingTaskList;

    public CoreService coreService;
    /**
     * Set only in onServiceConnected; initNetworkCheck uses it to show the explanation panel
     * instead of the list before the service is bound.
     */
    public boolean coreServiceConnected = false;

    /**
     * mExit ends the TimerThread loop, and mIsRunningTimerThread keeps a second poller from
     * starting while one is alive.
     */
    private boolean mExit = false;
    private boolean mIsRunningTimerThread = false;

    /**
     * Created during construction on the main thread, so messages from TimerThread are handled
     * there and may touch views. For message 2, with mPingProgress 3 and mPingProgressMax 10, the
     * progress text reads "3/10".
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    initNetworkCheck(true);
                    break;
                case 2:
                    TextView mtvProgress = (TextView) findViewById(R.id.mtvProgress);
                    mtvProgress.setText(CoreService.mPingProgress + "/" + CoreService.mPingProgressMax);
                    break;
            }
            return false;
        }
    });

    /**
     * Polls App.IS_PING once a second. When the ping has stopped, it posts message 1 and sets
     * mExit so the loop ends. Otherwise it posts message 2. It clears mIsRunningTimerThread on
     * exit, so the start button and onRestart can launch a new poller, clearing mExit first.
     */
    public class TimerThread implements Runnable {
        public void run() {
            while (!mExit) {
                try {
                    // The sleep comes first, so the first message arrives about one second after
                    // the poller starts.
                    Thread.sleep(1000);
                    Message message = new Message();
                    if (!App.IS_PING) {
                        message.what = 1;
                        // Setting mExit here ends the loop after this send, so each poller posts
                        // message 1 at most once.
                        mExit = true;
                    } else {
                        message.what = 2;
                    }
                    handler.sendMessage(message);
                } catch (InterruptedException e) {
                    // An interrupt is only printed; the loop keeps going until mExit is set.
                    e.printStackTrace();
                }
            }
            mIsRunningTimerThread = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_networktest);

        // The adapter is created here but attached in onServiceConnected, so nothing is listed
        // before mPingTaskList exists.
        mListAdapter = new ServerListAdapter(this);
        mListView = (ListView) findViewById(R.id.mlvServers);
        mListView.setOnItemClickListener(this);

        // If a test is already running when the activity is created, polling resumes so the
        // progress and the final switch to the list still happen.
        if (App.IS_PING) {
            mIsRunningTimerThread = true;
            new Thread(new TimerThread()).start();
        }

        TextView mtvStart = (TextView) findViewById(R.id.mtvStart);
        mtvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new test starts only when no poller is running. mExit is cleared before the
                // thread starts so its loop runs; otherwise a finished earlier poller would have
                // left it true.
                if (!mIsRunningTimerThread) {
                    mIsRunningTimerThread = true;
                    AppUtils.popupMessage(ActivityNetworkTest.this, "已经开始后台网络诊断，你可以进行其他操作！");
                    coreService.networkTest("", true, true);
                    initNetworkCheck();
                    mExit = false;
                    new Thread(new TimerThread()).start();
                } else {
                    AppUtils.popupMessage(ActivityNetworkTest.this, "正在进行上一次诊断，请稍后再试！");
                }
            }
        });
        TextView mtvCancel = (TextView) findViewById(R.id.mtvCancel);
        mtvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView imageView = (ImageView) findViewById(R.id.mivFanhui);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        // Setting the package makes the intent explicit, which bindService requires on newer
        // Android versions for service intents.
        Intent intent = new Intent("com.misatra.manhua.CoreService").setPackage("com.misatra.manhua");
        if (bindService(intent, conn, BIND_AUTO_CREATE)) {
            AppUtils.logV(this, "bindService()");
        }
        super.onStart();
        AppUtils.logV(this, "onStart()");
    }

    @Override
    protected void onRestart() {
        // A poller starts here even when no test runs: its first tick then sees IS_PING false,
        // posts message 1 and refreshes the panels with any results gathered while the activity
        // was stopped.
        if (!mIsRunningTimerThread) {
            mIsRunningTimerThread = true;
            mExit = false;
            new Thread(new TimerThread()).start();
        }
        super.onRestart();
        AppUtils.logV(this, "onRestart()");
    }

    @Override
    protected void onResume() {
        System.gc();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // This unbind pairs with the bindService in onStart, so each start/stop cycle binds once.
        unbindService(conn);
        super.onStop();
        AppUtils.logV(this, "onStop()");
    }

    @Override
    protected void onDestroy() {
        // A running poller stops after its current sleep, because it checks mExit at the top of
        // each loop.
        mIsRunningTimerThread = false;
        mExit = true;
        System.gc();
        super.onDestroy();
        AppUtils.logV(this, "onDestroy()");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mPingTaskList directly, matching the adapter's getItem. After the
        // URL and name are stored, initNetworkCheck redraws the list so the chosen row turns
        // orange.
        App.setImageServer(mPingTaskList.get(position).mTaskUrl);
        App.setImageServerName(mPingTaskList.get(position).mServerName);
        AppUtils.popupMessage(this, "已选择图片服务器：" + mPingTaskList.get(position).mServerName);
        initNetworkCheck(true);
    }

    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            coreService = ((CoreService.CoreBinder) service).getService();
            coreServiceConnected = true;
            mPingTaskList = coreService.mPingTaskList;
            // The adapter is attached only after mPingTaskList points at the service's list,
            // because getView reads entries from it.
            mListView.setAdapter(mListAdapter);
            mListAdapter.notifyDataSetChanged();
            initNetworkCheck();
        }
    };

    private void initNetworkCheck() {
        initNetworkCheck(false);
    }

    private void initNetworkCheck(boolean reload) {
        // There are four outcomes: a running test shows only the loading panel; no service
        // connection shows only the explanation; a connected service with results shows the list;
        // and one with a null or empty list falls back to the explanation.
        if (App.IS_PING) {
            LinearLayout mvgServerList = (LinearLayout) findViewById(R.id.mvgServerList);
            mvgServerList.setVisibility(View.GONE);
            LinearLayout mvgLoading = (LinearLayout) findViewById(R.id.mvgLoading);
            mvgLoading.setVisibility(View.VISIBLE);
            TextView mtvShuomin = (TextView) findViewById(R.id.mtvShuomin);
            mtvShuomin.setVisibility(View.GONE);
        } else if (!coreServiceConnected) {
            LinearLayout mvgServerList = (LinearLayout) findViewById(R.id.mvgServerList);
            mvgServerList.setVisibility(View.GONE);
            LinearLayout mvgLoading = (LinearLayout) findViewById(R.id.mvgLoading);
            mvgLoading.setVisibility(View.GONE);
            TextView mtvShuomin = (TextView) findViewById(R.id.mtvShuomin);
            mtvShuomin.setVisibility(View.VISIBLE);
        } else {
            // The reference is re-read in case the service has put a new list in place since
            // connection.
            mPingTaskList = coreService.mPingTaskList;
            if (mPingTaskList != null && mPingTaskList.size() != 0) {
                LinearLayout mvgServerList = (LinearLayout) findViewById(R.id.mvgServerList);
                mvgServerList.setVisibility(View.VISIBLE);
                LinearLayout mvgLoading = (LinearLayout) findViewById(R.id.mvgLoading);
                mvgLoading.setVisibility(View.GONE);
                TextView mtvShuomin = (TextView) findViewById(R.id.mtvShuomin);
                mtvShuomin.setVisibility(View.GONE);
                mListAdapter.notifyDataSetChanged();
            } else {
                LinearLayout mvgServerList = (LinearLayout) findViewById(R.id.mvgServerList);
                mvgServerList.setVisibility(View.GONE);
                LinearLayout mvgLoading = (LinearLayout) findViewById(R.id.mvgLoading);
                mvgLoading.setVisibility(View.GONE);
                TextView mtvShuomin = (TextView) findViewById(R.id.mtvShuomin);
                mtvShuomin.setVisibility(View.VISIBLE);
            }
        }
    }

    private final class ServerListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ServerListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Returning 0 while the list is null keeps the ListView from calling getItem before
            // the service connects.
            return ActivityNetworkTest.this.mPingTaskList == null ? 0 : ActivityNetworkTest.this.mPingTaskList.size();
        }

        @Override
        public CoreService.PingTask getItem(int position) {
            return ActivityNetworkTest.this.mPingTaskList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CoreService.PingTask pingTask = getItem(position);

            final ViewHolder holder;
            // Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag,
            // and a reused row takes its holder back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.list_item_lixian, null);
                holder.mtvDisplayname = (TextView) convertView.findViewById(R.id.mtvDisplayname);
                // The row layout's ids are reused: mtvLastRead holds the ping counts and
                // mtvDownload holds the average time.
                holder.mtvDetail = (TextView) convertView.findViewById(R.id.mtvLastRead);
                holder.mtvAvgTime = (TextView) convertView.findViewById(R.id.mtvDownload);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            String detailText = "加载图片：" + pingTask.mPingTimes + "次，失败：" + pingTask.mLost + "次";
            String avgTime = "平均加载时间：";
            // Any average above zero is shown in milliseconds, for example 350 from a task; zero
            // or less shows the all-timed-out message instead.
            if (pingTask.mAvgLoadTime > 0) {
                avgTime += (pingTask.mAvgLoadTime + "毫秒。");
            } else {
                avgTime += "全部超时。";
            }

            // Both branches set a colour, so a recycled row that was the selected server does not
            // keep its orange background.
            if (App.getImageServer().equals(pingTask.mTaskUrl)) {
                convertView.setBackgroundColor(getResources().getColor(R.color.Orange));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.White));
            }

            holder.mtvDisplayname.setText(pingTask.mServerName);
            holder.mtvDetail.setText(detailText);
            holder.mtvAvgTime.setText(avgTime);

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Caches the three TextViews of a row so getView does not search the layout again for a
         * recycled view.
         */
        final class ViewHolder {
            public TextView mtvDisplayname;
            public TextView mtvDetail;
            public TextView mtvAvgTime;
        }
    }
}
