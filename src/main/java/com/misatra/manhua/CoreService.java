/*
 * Keeps background network work going as a bound Android service. On first creation it checks
 * server status and the app version, starts offline chapter and image downloads, fetches covers,
 * and launches a timer thread. That thread posts one tick a minute to a handler, which restarts
 * downloads every 5 ticks, covers every 60 and user-data sync every 30. Each chain of Volley
 * requests is tagged with TAG so onDestroy can cancel them, and each chain moves on by calling its
 * next step from its own callback. Pending work is shared through the database mDB and the
 * in-memory maps mContentDownloadList and mBidList.
 */
package com.misatra.manhua;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.misatra.data.Chapter;
import com.misatra.data.ImageContent;
import com.misatra.data.Manga;
import com.misatra.utils.AppCache;
import com.misatra.utils.AppEnv;
import com.misatra.utils.AppNetworkUtils;
import com.misatra.utils.AppSQLite;
import com.misatra.utils.AppUtils;
import com.misatra.utils.FileUtils;
import com.misatra.utils.ImgDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreService extends Service {

	private static final String		TAG					= "CoreService";
	private static final int			ERR_CONNECT_TIME_OUT	= 0;				// 连接超时标志
	/**
	 * Set in onDestroy; TimerThread checks it at the top of each loop and ends once it is true.
	 */
	private boolean						mExit				= false;
	private boolean						mIsRunningTimerThread = false;			// 是否已运行时钟线程，防止多次运行
	private boolean						mIsCheckingVersion		= false;			// 是否有正在版本检查
	private boolean						mIsGettingChapter		= false;			// 是否有正在获取的标志，单线程
	/**
	 * Time of the last successful favorite sync, read from preferences at the start of each round.
	 * synFavor sends only favorites changed after it, and synRecent skips its upload when the
	 * newest recent entry is older.
	 */
	private long							mLastSynUserData		= 0;
	/**
	 * Start time of the current sync round. It is saved as the new last-sync time once a favorite
	 * page succeeds, and its seconds are compared with the login expiry.
	 */
	private long							mThisSynUserData		= 0;
	/**
	 * Value saveFavorite returns when parsing fails.
	 */
	private long							mLastGetFavorite		= 0;
	protected int							mDownloadThreadId		= 0;
	/**
	 * Image requests in flight, keyed by content row id. Its size caps concurrent downloads at
	 * App.getMaxDownloadThread(), and every completion path removes the entry before trying the
	 * next download.
	 */
	private HashMap<Long, ImageContent>	mContentDownloadList	= new HashMap<Long, ImageContent>();
	public ArrayList<PingTask>		mPingTaskList			= null;				// Ping任务组
	public PingTask					mPingTask				= null;				// Ping任务
	HashMap<String, String>			mBidList				= null;				// 要获取封面的作品漫画Id与封面列表

	/**
	 * Static reference to the running service, set in onCreate; the request callbacks and
	 * connectivity checks use it as their Context.
	 */
	public static Context		CONTEXT				= null;
	private AppSQLite				mDB;
	private static boolean			mServiceIsRunning			= false;				// 是否已经运行
	/**
	 * Counted in probes, not servers: the maximum is servers times App.MAX_RETRY_PING, and each
	 * ping() call advances the progress by one.
	 */
	public static int					mPingProgressMax		= 0;						// 进度条最大值
	public static int					mPingProgress			= 0;						// 进度条
	/**
	 * While true, startDownloadTask returns without starting anything.
	 */
	public static boolean		mIsUpdatingLixianSavePath = false;
	protected String					mLixianSaveOldPath;
	protected String					mLixianSaveNewPath;
	/**
	 * Mode values passed to the database to choose which list a query or insert works on.
	 */
	public static final int				MODE_FAVORITE		= 1;
	public static final int				MODE_RECENT			= 2;
	public static final int				MODE_REMIND			= 3;
	/**
	 * networkTest fills these, and ping() reads, extends and resets them after the last probe.
	 */
	private String						mFeedbackMsg;
	private boolean						mIsShowMsg			= false;
	private boolean						mIsSetImageServer	= false;

	protected int						mImageServerCount		= 0;
	protected int						mErrorImageServerCount	= 0;

	/**
	 * Hands bound clients the service instance itself, so they call its public methods directly.
	 */
	public class CoreBinder extends Binder {
		public CoreService getService() {
			return CoreService.this;
		}
	}

	/**
	 * A new binder is made for each bind, and each one returns this same service.
	 */
	public IBinder onBind(Intent intent) {
		return new CoreBinder();
	}

	/**
	 * CONTEXT is set before initService because the startup checks read it for connectivity. The
	 * shared database is reopened here if it is closed.
	 */
	public void onCreate() {
		CONTEXT = this;
		mDB = App.DATABASE;
		if (!mDB.isOpen()) {

			mDB = App.DATABASE.open();
		}
		initService();
	}

	/**
	 * Cancels every queued request tagged TAG and stops the timer loop at its next check. It also
	 * clears the running flag, so a later service instance runs its startup work again, and closes
	 * the database.
	 */
	public void onDestroy() {
		App.getRequestQueue().cancelAll(TAG);
		mExit = true;
		mServiceIsRunning = false;
		mDB.close();
	}

	/**
	 * Each start only makes sure the database is open; the startup work stays with onCreate.
	 */
	public void onStart(Intent intent, int startId) {
		if (!mDB.isOpen()) {
			mDB = App.DATABASE.open();
		}
	}

	public void initService() {
		// This flag is static and cleared in onDestroy, so the startup work runs once per service
		// instance, however often initService is called.
		if (!mServiceIsRunning) {
			mServiceIsRunning = true;
			checkServerStatus();
			checkVersion();
			startDownloadTask();
			startDownloadCover();
			// Starts at most one timer thread; the flag is cleared when the thread's loop ends
			// after mExit.
			if (!mIsRunningTimerThread) {
				mIsRunningTimerThread = true;
				new Thread(new TimerThread()).start();
			}
		}
	}

	/**
	 * Asks the update endpoint only while no check is pending and more than 259200000 ms (72
	 * hours) have passed since the time stored under lCheckVersion. A stored 0 turns the check
	 * off. When the key is missing, the default -1 makes the elapsed time exceed the limit, so the
	 * request goes out. On ret 1 the new-version flag is saved and a dialog activity opens with
	 * the file URL and notes.
	 */
	public void checkVersion() {
		if (AppNetworkUtils.isConnect(CONTEXT)) {
			long lastCheckTime = App.getSharedPreferences().getLong("lCheckVersion", -1);
			if(!mIsCheckingVersion && lastCheckTime != 0 && System.currentTimeMillis() - lastCheckTime > 259200000){
				// Set before queuing and cleared in both callbacks, so overlapping calls send a
				// single request.
				mIsCheckingVersion = true;
				String chkUrl = App.URL_BASE + "update.php?ver=" + App.VERSION_CODE + "&platform=1";
				JsonObjectRequest request = new JsonObjectRequest(chkUrl, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							int chkRet = response.getInt("ret");
							if (1 == chkRet) {
								App.getSharedPreferences().edit().putBoolean("bHasNewVersion", true).commit();
								Bundle bundle = new Bundle();
								bundle.putString("url", response.getString("fileURL"));
								bundle.putString("updateIntro", response.getString("updateIntro"));
								Intent i = new Intent(CONTEXT, ActivityCustomDialog.class);
								i.putExtras(bundle);
								// A service has no activity task, so starting an activity from it
								// needs FLAG_ACTIVITY_NEW_TASK.
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								CONTEXT.startActivity(i);
							} else {
								App.getSharedPreferences().edit().putBoolean("bHasNewVersion", false).commit();
							}
						} catch (JSONException e) {
							App.getSharedPreferences().edit().putBoolean("bHasNewVersion", false).commit();
							e.printStackTrace();
						}
						mIsCheckingVersion = false;
						AppUtils.logD(this, response.toString());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mIsCheckingVersion = false;
						AppUtils.logE(this, error.getMessage());
					}
				});
				App.addToRequestQueue(request, TAG);
			}
		}
	}

	/**
	 * On ret 1 it stores the image server list and name list strings, which networkTest later
	 * splits on ###. Any other ret shows a maintenance message and clears the new-version flag.
	 * Parse and network errors show a popup.
	 */
	public void checkServerStatus() {
		if (AppNetworkUtils.isConnect(CONTEXT)) {
			String chkUrl = App.URL_BASE + "Index/Status?platform=1&ver=" + App.VERSION_NAME + "&verno=" + App.VERSION_CODE;
			JsonObjectRequest request = new JsonObjectRequest(chkUrl, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {

						int chkRet = response.getInt("ret");
						if (1 == chkRet) {
							String imgServerList = response.getString("imgServer");
							App.setImageServerList(imgServerList);
							String imgServerNameList = response.getString("imgServerName");
							App.setImageServerNameList(imgServerNameList);
						} else {
							AppUtils.popupMessage(CONTEXT, "漫画服务器维护中！");
							App.getSharedPreferences().edit().putBoolean("bHasNewVersion", false).commit();
						}
					} catch (JSONException e) {
						AppUtils.popupMessage(CONTEXT, "漫画服务器可以连接，但是返回数据异常！");
						e.printStackTrace();
					}
					AppUtils.logD(this, response.toString());
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					AppUtils.popupMessage(CONTEXT, "漫画服务器连接异常！" + error.getMessage());
					AppUtils.logE(this, error.getMessage());
				}
			});
			App.addToRequestQueue(request, TAG);
		}
	}

	/**
	 * Runs at most once per 1500000 ms (25 minutes), measured from the last successful sync stored
	 * in lLastSynUserData. It records the round's start time first, then starts the chain
	 * synFavor(1), further favorite pages, then synRecent.
	 */
	public void synUserData() {
		AppUtils.logE(this, "synUserData()");

		if (AppNetworkUtils.isConnect(CONTEXT)) {
			mThisSynUserData = System.currentTimeMillis();
			mLastSynUserData = App.getSharedPreferences().getLong("lLastSynUserData", 0L);
			if (System.currentTimeMillis() - mLastSynUserData >= 1500000) {
				synFavor(1);
			}
		}
	}

	/**
	 * Page 1 uploads the favorites changed since mLastSynUserData, and later pages send count 0
	 * just to fetch the server's next page. Login expiry is compared in seconds: a round started
	 * at 5000000 ms checks expTime against 5000.
	 */
	public void synFavor(int page) {

		if (AppNetworkUtils.isConnect(CONTEXT)) {
			JSONObject postData = new JSONObject();
			ArrayList<Manga> synMangas = mDB.getModifiedMangas(MODE_FAVORITE, mLastSynUserData);
			Bundle userData = App.getUserData();
			if (userData.getInt("expTime", 0) < mThisSynUserData / 1000) {
				loginExpired();
			} else {
				try {
					postData.put("uid", userData.getInt("uid", 0));
					postData.put("uidMD5", userData.getString("uidMD5"));
					if (page == 1) {
						int count = 0;
						if (synMangas != null && synMangas.size() != 0) {
							count = synMangas.size();
						}
						postData.put("count", count);
						if (count > 0) {
							JSONArray synFavorite = new JSONArray();
							for (int i = 0; i < count; i++) {
								JSONObject itemData = new JSONObject();
								Manga manga = synMangas.get(i);
								itemData.put("bid", manga.mangaId);
								// A deleted favorite sends only its flag and update time; any
								// missing time is sent as 0.
								if (manga.isDelete) {
									itemData.put("isDelete", "1");
									if (manga.updatedAt != null) {
										itemData.put("updatetime", manga.updatedAt.getTimeInMillis() / 1000);
									} else {
										itemData.put("updatetime", 0);
									}
								} else {
									if (manga.addTime != null) {
										itemData.put("addtime", manga.addTime.getTimeInMillis() / 1000);
									} else {
										itemData.put("addtime", 0);
									}
									if (manga.updatedAt != null) {
										itemData.put("updatetime", manga.updatedAt.getTimeInMillis() / 1000);
									} else {
										itemData.put("updatetime", 0);
									}
									// An empty last-read chapter is sent as cid 0 with no chapter
									// name.
									if (TextUtils.isEmpty(manga.lastReadChapterId)) {
										itemData.put("cid", 0);
									} else {
										itemData.put("cid", manga.lastReadChapterId);
										itemData.put("chapname", manga.lastReadChapterDisplayname);
									}
								}
								synFavorite.put(itemData);
							}
							postData.put("favorite", synFavorite);
						}
					} else {
						postData.put("count", 0);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				String favUrl = App.URL_BASE + "Member/Favorite?p=" + page + "&platform=1&ver=" + App.VERSION_NAME + "&verno=" + App.VERSION_CODE;
				// 日志中不输出uidMD5
				AppUtils.logE(this, "count=" + postData.optInt("count"));
				AppUtils.logE(this, "mLastSynUserData=" + mLastSynUserData);
				JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, favUrl, postData, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							int ret = response.getInt("ret");
							if (ret == 1) {
								// Saved on every successful page, before saveFavorite runs; each
								// page stores the same round start time.
								App.getSharedPreferences().edit().putLong("lLastSynUserData", mThisSynUserData).commit();
								saveFavorite(response);
								// A positive nextPage requests that page. A value of 0 or less
								// ends the favorite chain and moves on to uploading recent reads.
								int nextPage = response.getInt("nextPage");
								if (nextPage > 0) {
									synFavor(nextPage);
								} else {
									synRecent();
								}
							} else {

								// Any ret other than 1 is treated as an expired login.
								loginExpired();
							}
						} catch (JSONException e) {
							AppUtils.popupMessage(CONTEXT, "数据解析错误！");
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppUtils.popupMessage(CONTEXT, "同步收藏数据异常，半小时后再次同步！");
						AppUtils.logE(this, error.getMessage());
					}
				});
				App.addToRequestQueue(request, TAG);
			}
		}
	}

	/**
	 * Loads up to 20 recent entries, newest update first. If the newest is older than the last
	 * sync, nothing has changed and no request is sent. With no entries, the request still goes
	 * out without count or history, and its reply is saved the same way.
	 */
	public void synRecent() {
		if (AppNetworkUtils.isConnect(CONTEXT)) {
			ArrayList<Manga> synMangas = mDB.getMangas(MODE_RECENT, 0, "iUpdateTime DESC", "0,20");
			if (synMangas != null && synMangas.size() != 0 && synMangas.get(0).updatedAt.getTimeInMillis() < mLastSynUserData) {
				return;
			}
			JSONObject postData = new JSONObject();
			Bundle userData = App.getUserData();
			try {
				postData.put("uid", userData.getInt("uid", 0));
				postData.put("uidMD5", userData.getString("uidMD5"));
				if (synMangas != null && synMangas.size() != 0) {

					int count = synMangas.size();
					postData.put("count", count);
					JSONArray uploadRecent = new JSONArray();
					for (int i = 0; i < count; i++) {
						JSONObject itemData = new JSONObject();
						Manga manga = synMangas.get(i);
						itemData.put("bid", manga.mangaId);
						itemData.put("bn", manga.displayname);
						itemData.put("cid", manga.lastReadChapterId);
						itemData.put("cn", manga.lastReadChapterDisplayname);
						itemData.put("p", manga.section);
						itemData.put("t", manga.updatedAt.getTimeInMillis() / 1000);
						uploadRecent.put(itemData);
					}
					postData.put("history", uploadRecent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String recentUrl = App.URL_BASE + "Member/Recent?platform=1&ver=" + App.VERSION_NAME + "&verno=" + App.VERSION_CODE;
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, recentUrl, postData, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						int ret = response.getInt("ret");
						if (ret == 1) {
							saveRecent(response);
						} else {
							// A ret of 2 leads to no action; any other value besides 1 logs the
							// user out.
							if (ret != 2) {
								loginExpired();
							}
						}
					} catch (JSONException e) {
						AppUtils.popupMessage(CONTEXT, "数据解析错误！");
						e.printStackTrace();
					}
					AppUtils.logD(this, response.toString());
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					AppUtils.popupMessage(CONTEXT, "上传阅读记录出错，半小时后再次上传！");
					AppUtils.logE(this, error.getMessage());
				}
			});
			App.addToRequestQueue(request, TAG);
		}

	}

	/**
	 * 网络测试，提交日志
	 */
	public void networkTest(String msg, boolean isShowMsg, boolean isSetImageServer) {
		// Starts a probe round unless App.IS_PING shows one is already running. Builds one
		// PingTask per server, with ids from 1, and ping() then probes the servers one at a time.
		// Names are read by the same index, so the name list needs at least as many entries as the
		// server list.
		if (AppNetworkUtils.isConnect(CONTEXT) && !App.IS_PING) {
			App.IS_PING = true;
			// 输出日志的时候顺便带上默认地址和网络类型
			if (AppNetworkUtils.isWifi(CONTEXT)) {
				mFeedbackMsg = msg + " Network: WIFI";
			} else {
				mFeedbackMsg = msg + " Network: Mobile";
			}
			mFeedbackMsg += " Ver Code:" + App.VERSION_CODE;
			mFeedbackMsg += " Server URL:" + App.getImageServer();
			mIsShowMsg = isShowMsg;
			mIsSetImageServer = isSetImageServer;
			String[] imgServers = App.getImageServerList().split("###");
			String[] imgServerName = App.getImageServerNameList().split("###");
			mPingTaskList = new ArrayList<PingTask>();
			for (int i = 0; i < imgServers.length; i++) {
				PingTask pingTask = new PingTask(i + 1, imgServers[i], imgServerName[i]);
				mPingTaskList.add(pingTask);
			}
			mPingProgress = 0;
			// For example, 3 servers with App.MAX_RETRY_PING of 3 give 9 probes.
			mPingProgressMax = (mPingTaskList.size() * App.MAX_RETRY_PING);

			ping();
		}
	}

	/**
	 * Each call sends one probe, and its callbacks call ping() again, so the probes run in
	 * sequence. Once mPingProgress reaches the maximum, the else branch picks a server and posts
	 * the feedback.
	 */
	private void ping() {

		if (mPingProgress < mPingProgressMax) {
			// Progress maps to servers in blocks: with 3 tries each, progress 0 to 2 probes server
			// 0, 3 to 5 probes server 1, and so on.
			int taskId = mPingProgress / App.MAX_RETRY_PING;
			mPingTask = mPingTaskList.get(taskId);
			mPingTask.mLoadStartTime = System.currentTimeMillis();
			mPingProgress++;
			mPingTask.mPingTimes++;
			// Appending the start time makes each probe of the same server use a different URL.
			final String imgUrl = mPingTask.mTaskUrl + "/images/testimg.jpg?" + mPingTask.mLoadStartTime;
			ImgDownload imageRequest = new ImgDownload(imgUrl, new Response.Listener<byte[]>() {
				@Override
				public void onResponse(byte[] response) {
					// Successful probes record the elapsed ms; failures only raise mLost and add
					// no time.
					mPingTask.mPingTimeList.add(System.currentTimeMillis() - mPingTask.mLoadStartTime);
					AppUtils.logE(this, "onResponse");
					ping();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mPingTask.mLost++;
					AppUtils.logE(this, "Response.ErrorListener()");
					ping();
				}
			}) {
				// High priority lets probes be taken ahead of normal-priority requests waiting in
				// the queue.
				@Override
				public Request.Priority getPriority() {
					return Request.Priority.HIGH;
				}
			};

			App.addToRequestQueue(imageRequest, TAG);

		} else {

			// Picks the lowest positive average. minTime 0 means nothing is chosen yet, so a task
			// always replaces it; a later positive average below minTime also replaces it. For
			// example, averages 0, 150, 90 end with 90 chosen. If all averages are 0, minTime
			// stays 0.
			long minTime = 0;
			String imgServer = App.getImageServer();
			String imgServerName = App.getImageServerName();
			for (PingTask pt : mPingTaskList) {
				pt.mAvgLoadTime = pt.getAvgLoadTime();
				if (minTime == 0 || (pt.mAvgLoadTime > 0 && pt.mAvgLoadTime < minTime)) {
					minTime = pt.mAvgLoadTime;
					imgServer = pt.mTaskUrl;
					imgServerName = pt.mServerName;
				}
				mFeedbackMsg += " Ping:" + pt.mTaskUrl + " Time:" + pt.mAvgLoadTime + "ms Lost:" + pt.mLost;
			}
			// No probe succeeded, so the flag is cleared and no feedback is sent.
			if (minTime == 0) {
				AppUtils.popupMessage(this, "所有服务器都无法连接，请检查网络连接，稍后再试！");
				App.IS_PING = false;
			} else {
				// The selection is applied only when the caller asked for it. Otherwise the Select
				// URL below reports the server already in use.
				if (mIsSetImageServer) {
					App.setImageServer(imgServer);
					App.setImageServerName(imgServerName);
					mIsSetImageServer = false;
				}
				if (mIsShowMsg) {
					AppUtils.popupMessage(this, "网络测试完毕！");
					mIsShowMsg = false;
				}
				App.IS_PING = false;
				mFeedbackMsg += " Select URL:" + App.getImageServer();
				mFeedbackMsg += " PRODUCT " + Build.PRODUCT;
				mFeedbackMsg += "BRAND " + Build.BRAND;
				mFeedbackMsg += "MODEL " + Build.MODEL;
				mFeedbackMsg += "VERSION.RELEASE " + Build.VERSION.RELEASE;
				mFeedbackMsg += "MANUFACTURER " + Build.MANUFACTURER;
				JSONObject postData = new JSONObject();
				Bundle userData = App.getUserData();
				try {
					postData.put("uid", userData.getInt("uid", 0));
					postData.put("uidMD5", userData.getString("uidMD5"));
					postData.put("msg", mFeedbackMsg);
					postData.put("url", "http://c7.app.comic-host.example");
					postData.put("type", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String feedbackUrl = App.URL_BASE + "/Member/Feedback";
				// The feedback reply is not used; both callbacks are empty.
				JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, feedbackUrl, postData, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
				App.addToRequestQueue(request, TAG);
			}
		}
	}

	/**
	 * Needs a connection and a login with uid above 0 whose expTime, in seconds, is not yet past;
	 * 5000 s is compared as 5000000 ms. Work runs when always-download is on or no reading,
	 * viewing or listing screen is active. Chapters whose pages are unknown come first, one at a
	 * time; when none remain, image downloads start.
	 */
	public void startDownloadTask() {
		if (AppNetworkUtils.isConnect(CONTEXT)) {
			Bundle userData = App.getUserData();
			int uid = userData.getInt("uid", 0);
			long expTime = userData.getInt("expTime", 0);
			if (uid > 0 && 1000 * expTime - System.currentTimeMillis() >= 0) {

				// 正在更改离线保存路径时不下载
				if (mIsUpdatingLixianSavePath) {
					return;
				} else if (App.getAlwaysDownload() || !(App.IS_READING || App.IS_VIEWING || App.IS_LISTING)) {
					// 判断本地是否有离线章节正在获取
					Chapter chapter = getUninitChapter();
					AppUtils.logD(CONTEXT, "开始获取离线章节信息");
					// While a chapter fetch is pending the call does nothing, not even image
					// downloads.
					if (!mIsGettingChapter) {
						if (chapter != null) {
							mIsGettingChapter = true;
							String url = chapter.getUrl();
							JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									String[] pageUrls = chapter.getPageUrls(response);

									// Stores the page count and one content row per page URL,
									// which downloadImage picks up later.
									chapter.pageIndexMax = pageUrls.length;
									mDB.updateLixianChapterIndexMax(chapter);
									mDB.insertLixianContents(chapter, pageUrls);
									mIsGettingChapter = false;
									// Calls itself again to handle the next chapter, or to start
									// images when none is left.
									startDownloadTask();
									AppUtils.logD(CONTEXT, response.toString());
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// On failure the chain stops until the next timer call, which
									// comes every 5 ticks.
									mIsGettingChapter = false;
									AppUtils.logE(this, error.getMessage());
								}
							});
							App.addToRequestQueue(request, TAG);
						} else {
							downloadImage();
						}
					}
				}
			} else {
				AppUtils.popupMessage(CONTEXT, "登陆已经过期！请重新登陆！");
			}
		}
	}

	/**
	 * Fills free download slots. Each call claims one undownloaded row, marks it state 2, queues
	 * its request and calls itself, until the map reaches the limit or no row is returned. With a
	 * limit of 3 and 1 request in flight, it starts 2 more.
	 */
	public void downloadImage() {
		if (AppNetworkUtils.isConnect(CONTEXT) && mContentDownloadList.size() < App.getMaxDownloadThread()) {
			if (mContentDownloadList.size() == 0) {
				mDB.resetDownloadingContent();
			}
			ImageContent imageContent = mDB.getUndownloadContent();
			if (imageContent != null) {
				// Added to the map before the recursive call so that the size check counts it.
				mContentDownloadList.put(imageContent._id, imageContent);
				mDB.updateLixianContentDownload(imageContent._id, 2, null);
				// Stored paths are relative to the currently selected image server.
				String url = App.getImageServer() + imageContent.mUrl;
				ImgDownload imageRequest = new ImgDownload(url, getImgListener(imageContent), getImgErrorListener(imageContent));
				App.addToRequestQueue(imageRequest, TAG);
				downloadImage();
			}
		}
	}

	public Response.Listener<byte[]> getImgListener(final ImageContent imageContent) {
		return new Response.Listener<byte[]>() {
			@Override
			public void onResponse(byte[] response) {
				// If the database no longer returns the row, the bytes are discarded and the slot
				// goes to the next image.
				if (mDB.getLixianImageContent(imageContent._id) == null) {
					mContentDownloadList.remove(imageContent._id);
					downloadImage();
				} else {

					// The substring keeps the slash: a URL ending in /p/7.jpg gives /7.jpg. That
					// value is appended to the comic/manga/chapter key and stored as the row's
					// file name.
					String fileName = imageContent.mUrl.substring(imageContent.mUrl.lastIndexOf("/"));
					String key = "comic/" + imageContent.mMangaId + "/" + imageContent.mChapterId + "/" + fileName;
					// When the save fails, the id leaves mContentDownloadList, but no next
					// download starts from this callback; the timer's next round tries again.
					if (!FileUtils.saveImage(response, key)) {
						mContentDownloadList.remove(imageContent._id);
						// When storage is unmounted, both messages are shown, the specific one
						// first.
						if (!AppEnv.isExternalStorageMounted()) {
							AppUtils.popupMessage(CONTEXT, "SD卡被取出不可写，图片保存失败");
						}
						AppUtils.popupMessage(CONTEXT, "SD卡错误，图片保存失败");
					} else {
						// State 1 marks the row saved; the chapter's download count is updated
						// before the slot is freed.
						mDB.updateLixianContentDownload(imageContent._id, 1, fileName);
						mDB.updateDownloadCount(imageContent.mChapterId);
						mContentDownloadList.remove(imageContent._id);

						downloadImage();
					}
				}
			}

		};
	}

	public Response.ErrorListener getImgErrorListener(final ImageContent imageContent) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				//如果是404则记为已下载，文件名记为404.err
				if(error != null && error.networkResponse != null &&error.networkResponse.statusCode == 404){

					// State 1 as for a saved page, with the 404.err name, so the missing page
					// counts toward the chapter's downloads.
					mDB.updateLixianContentDownload(imageContent._id, 1, "404.err");
					mDB.updateDownloadCount(imageContent.mChapterId);
					mContentDownloadList.remove(imageContent._id);
					downloadImage();
				}else{

					//其他错误不计数，稍后重新下载
					mContentDownloadList.remove(imageContent._id);
					downloadImage();
				}
			}
		};
	}

	/**
	 * Works only while the cover setting is on. Files in the cover cache folder whose names are
	 * not keys of the pending map are deleted. Names that are keys are dropped from the map, so
	 * those covers aren't fetched again. When the database returns no pending covers, the folder
	 * is left untouched.
	 */
	public void startDownloadCover() {
		if (AppNetworkUtils.isConnect(CONTEXT)) {
			SharedPreferences prefs = App.getSharedPreferences();
			boolean showCover = prefs.getBoolean("bShowCover", true);
			if (showCover) {
				mBidList = mDB.getUndownloadCover();
				if (mBidList != null && mBidList.size() != 0) {
					// -------------------开始删除非订阅列表的cover-------------------
					File coverDir = new File(App.APP_EXTERNAL_CACHE_DIR, "cover");
					File[] fList = coverDir.listFiles();
					if (fList != null && fList.length != 0) {
						for (int j = 0; j < fList.length; j++) {
							String fileName = fList[j].getName();
							if (!mBidList.containsKey(fileName)) {
								FileUtils.DeleteFolder(fList[j].getPath());
							} else {
								mBidList.remove(fileName);
							}
						}

					}
					// -------------------结束删除非订阅列表的cover-------------------

					downloadCover();
				}
			}
		}
	}

	/**
	 * 下载列表中的下一个封面
	 */
	private void downloadCover() {
		// Fetches covers one at a time by queuing the first remaining entry. Both callbacks remove
		// that key and call this again, so the chain ends when the map is empty or the setting is
		// off.
		boolean showCover = App.getSharedPreferences().getBoolean("bShowCover", true);
		if (showCover && mBidList != null && mBidList.size() != 0) {
			Iterator<Map.Entry<String, String>> iter = mBidList.entrySet().iterator();
			if (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String path = entry.getValue();
				String url = App.getImageServer() + path;
				ImgDownload imageRequest = new ImgDownload(url, getCoverListener(key, path), getCoverErrorListener(key));
				App.addToRequestQueue(imageRequest, TAG);
			}
		}
	}

	private Response.Listener<byte[]> getCoverListener(final String key, final String url) {
		return new Response.Listener<byte[]>() {
			@Override
			public void onResponse(byte[] response) {
				// Written to the cover cache under the cover path rather than the key.
				AppCache.writeCache(response, url, "cover");
				mBidList.remove(key);
				downloadCover();
			}
		};
	}

	private Response.ErrorListener getCoverErrorListener(final String key) {
		return new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// A failed cover is dropped rather than retried, so the chain goes on to the next
				// entry. The next startDownloadCover asks the database again.
				mBidList.remove(key);
				downloadCover();
			};
		};
	}

	/**
	 * Merges one page of server favorites into the database. Unknown ids are inserted. Known ones
	 * are overwritten only when the later of the server's updatetime and addtime, in seconds, is
	 * newer than the local update time. For example, server 2000 against local 1500000 ms (1500 s)
	 * updates the row and sets it to 2000000 ms.
	 */
	private long saveFavorite(JSONObject response) {
		long lastGetFavorite = 0;
		try {
			int count = response.getInt("count");
			if (count > 0) {
				JSONArray favoriteList = response.getJSONArray("favorite");
				int length = favoriteList.length();
				for (int i = 0; i < length; i++) {
					JSONObject favorite = favoriteList.optJSONObject(i);
					Manga manga = mDB.getMangaByMangaId(favorite.optString("bid"), MODE_FAVORITE);
					if (manga == null) {
						// Server seconds are multiplied by 1000; an updatetime of 0 or less is
						// stored as 0.
						manga = Manga.getFavoriteManga(-1, favorite.optString("bid"), favorite.optString("bookname"), favorite.optInt("status") == 1, favorite.optInt("postnum"),
								favorite.optInt("updated") != 0, favorite.optString("upcid"), favorite.optString("upchapname"), favorite.optString("readcid"),
								favorite.getLong("updatetime") > 0 ? favorite.getLong("updatetime") * 1000 : 0, "GMT+08:00", "manhua", true, false, MODE_FAVORITE,
								favorite.optString("readchapname"), favorite.getLong("addtime") * 1000, favorite.optString("author"), 0);
						mDB.insertManga(manga, MODE_FAVORITE);
					} else if (manga.updatedAt != null && Math.max(favorite.getLong("updatetime"), favorite.getLong("addtime")) > manga.updatedAt.getTimeInMillis()/1000) {
						manga.lastReadChapterDisplayname = favorite.optString("readchapname");
						manga.lastReadChapterId = favorite.optString("readcid");
						manga.isDelete = false;
						manga.isUpload = true;
						manga.latestChapterDisplayname = favorite.optString("upchapname");
						manga.latestChapterId = favorite.optString("upcid");
						manga.chapterCount = favorite.optInt("postnum");
						manga.isCompleted = favorite.optInt("status") == 1 ;
						manga.hasNewChapter = favorite.optInt("updated") != 0;
						manga.updatedAt.setTimeInMillis(Math.max(favorite.getLong("updatetime"), favorite.getLong("addtime")) * 1000);
						mDB.updateManga(manga, MODE_FAVORITE);
					}
				}
			}
			lastGetFavorite = System.currentTimeMillis();
		} catch (JSONException e) {
			e.printStackTrace();
			lastGetFavorite = mLastGetFavorite;
		}
		return lastGetFavorite;
	}

	/**
	 * Stores each server history entry as a recent manga plus a chapter whose last-read page is p
	 * and whose page count is 0. A missing or empty p becomes 1. Always returns 0.
	 */
	private long saveRecent(JSONObject response) {
		try {
			int hasHistory = response.getInt("hasHistory");
			if (hasHistory == 1) {
				JSONArray history = response.getJSONArray("history");
				int hisNum = history.length();
				for (int i = 0; i < hisNum; i++) {
					JSONObject hisManga = history.optJSONObject(i);
					String bid = hisManga.optString("bid");
					String bookname = hisManga.optString("bn");
					String cid = hisManga.optString("cid");
					String chapname = hisManga.optString("cn", "");
					String p = hisManga.optString("p", "1");
					if (TextUtils.isEmpty(p) || p == null || p == "") {
						p = "1";
					}
					// The server sends seconds; getFavoriteManga takes milliseconds.
					long t = hisManga.getLong("t") * 1000;
					Manga manga = Manga.getFavoriteManga(-1, bid, bookname, false, 0, false, null, null, cid, t, "GMT+08:00", p, true, false, MODE_RECENT, chapname, t, null, t);
					mDB.insertManga(manga, MODE_RECENT);
					Chapter chapter = new Chapter(cid, chapname, manga);
					chapter.pageIndexLastRead = Integer.parseInt(p);
					chapter.pageIndexMax = 0;
					mDB.insertChapter(chapter);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;

	}

	/**
	 * 从离线信息中获取可以初始化的章节信息
	 */
	private Chapter getUninitChapter() {
		return mDB.getUninitLixianChapter();
	}

	/**
	 * Asks the system to view the file as an Android package archive; the new-task flag is needed
	 * because a service starts it.
	 */
	protected void openFile(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);

	}

	/**
	 * Replaces the user data with empty strings and -1 for uid, rank and expiry. startDownloadTask
	 * then fails its uid check and synFavor sees the login as expired. The message is stored and
	 * shown.
	 */
	private void loginExpired() {
		String errMsg = "登陆已经过期，请重新登陆！";
		Bundle userData = new Bundle();
		userData.putString("userName", "");
		userData.putString("uidMD5", "");
		userData.putInt("uid", -1);
		userData.putInt("rank", -1);
		userData.putInt("expTime", -1);
		App.setUserData(userData);
		App.setLoginMsg(errMsg);
		AppUtils.popupMessage(this, errMsg);
	}

	/** Timer线程 */
	public class TimerThread implements Runnable {

		@Override
		public void run() {
			// count rises by one a minute and is sent as msg.what, so the handler schedules by
			// multiples. An interrupt skips that tick's message, but the loop goes on.
			int count = 0;
			while (!mExit) {
				try {
					Thread.sleep(60000);
					count++;
					Message message = new Message();
					message.what = count;
					handler.sendMessage(message);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mIsRunningTimerThread = false;
		}
	}

	/**
	 * A tick divisible by several periods runs each matching task: tick 60 runs downloads, then
	 * covers, then sync.
	 */
	Handler	handler	= new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								if (msg.what % 5 == 0) {
									startDownloadTask();
								}
								if (msg.what % 60 == 0) {
									startDownloadCover();
								}
								if (msg.what % 30 == 0) {
									synUserData();
								}

								// Returning false passes the message on to the Handler's own
								// handleMessage, which this plain Handler leaves empty.
								return false;
							}
						});

	/**
	 * Probe results for one server in one test round: ping() adds elapsed ms to mPingTimeList and
	 * counts failures in mLost, and the final pass stores the average in mAvgLoadTime.
	 */
	public class PingTask {
		public long					mTaskId;				// 任务ID
		public String				mTaskUrl;				// 服务器地址
		public String				mServerName;			// 服务器名字
		public long					mLoadStartTime;			// 加载开始时间
		public ArrayList<Long>		mPingTimeList		= new ArrayList<Long>();
		/**
		 * The constructor resets this to 0, and ping() counts up from there.
		 */
		public int					mPingTimes			= App.MAX_RETRY_PING;
		public int					mLost				= 0;
		public long					mAvgLoadTime		= 0;

		/**
		 * 
		 * @param tid
		 *            任务ID
		 * @param taskUrl
		 *            服务器地址
		 * @param serverName
		 *            服务器名字
		 */
		public PingTask(long tid, String taskUrl, String serverName) {
			mTaskId = tid;
			mTaskUrl = taskUrl;
			mServerName = serverName;
			mPingTimes = 0;
		}

		/**
		 * Integer division truncates, so 100 and 101 average to 100.
		 */
		public long getAvgLoadTime() {
			long sum = 0;
			int count = 0;
			for (long pingTime : mPingTimeList) {
				if (pingTime > 0) {
					count++;
					sum += pingTime;
				}
			}
			// Non-positive entries are skipped. With no successful probe the result is 0, which
			// ping() treats as unreachable. For example, 120 and 80 average to 100.
			if (count == 0) {
				count = 1;
			}
			return sum / count;
		}
	}

}
