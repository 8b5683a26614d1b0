/*
 * Downloads feeds over HTTP(S), or reloads them from the app's cache directory, and delivers the
 * result to a listener on the thread that called execute(). Each DownloadTaskItem is handled in
 * turn on one background executor thread. runTask decides from a per-module timestamp in shared
 * preferences whether the cached copy is stale. It then fetches through doHttpConnection and
 * parses according to feedType: SAX for XML, Gson for one object or a typed list, or a
 * BaseJSONReader. Results go to the UI through a Handler whose message code is the status; in list
 * mode a consume handshake via isItemConsumed makes the worker wait until the previous item has
 * been delivered.
 */
package com.talredex.Mirivex.FeedDownloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.talredex.Mirivex.Common.Parser.BaseJSONReader;
import com.talredex.Mirivex.Common.Parser.BaseParser;
import com.talredex.Mirivex.Utils.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DownloadOrRetreiveTask {

	/**
	 * Counts attempts rather than extra retries: with the default of 2, each item is fetched at
	 * most twice before it is given up.
	 */
	private static final int DEFAULT_MAX_RETRIES = 2;

	private static final String TAG = "DownloadOrRetreiveTask";
	/**
	 * Appended to the module name to form the preference key holding the time of the last
	 * successful fetch in milliseconds; a stored 0 makes the next run treat the module as stale.
	 */
	private static final String TIME_STAMP = "_lastUpdatedTime";

	/**
	 * Set per item by runTask from the age check and the item's force flag; when true, the cached
	 * model or raw XML file is discarded and fetched again.
	 */
	private boolean isToUpdate = false;
	private int counter = 0;
	private int maxRetries = DEFAULT_MAX_RETRIES;
	/**
	 * Failure flag for the current attempt, which drives the retry counter; after all items it
	 * still holds the outcome of the last item, and run() reports it as SC_BAD_GATEWAY.
	 */
	private boolean isNetworkDown;
	private OnFeedRetreivedListener listener;
	private SharedPreferences prefs;
	/**
	 * Read only by parseXml: when false, the raw XML file is deleted once parsed.
	 */
	private boolean isToBeCached = true;
	/**
	 * True when the parsed model, not just the raw response, is cached; the cache file name then
	 * comes from the BaseParser or from the item.
	 */
	private boolean isParcelable = false;
	private File cacheDir;
	private OnGsonRetreivedListener gsonListener;
	private Class<?> modelClass;
	private Object modelObject;
	List<DownloadTaskItem> tasks = new ArrayList<DownloadTaskItem>();
	private DownloadTaskItem taskitem;
	/**
	 * True only for the list constructors given more than one task; it switches on per-item
	 * callbacks and the wait-for-consume loop in runTask.
	 */
	private boolean isTaskList;
	/**
	 * When true, parseXml unzips the downloaded bytes before parsing; execute() clears it on API
	 * level 9 and above.
	 */
	private boolean isStreamGzipped = false;
	private OnGsonListRetreivedListener gsonListListener;
	private OnGsonListArrayListener gsonArrayListener;
	private ExecutorService executorService;
	/**
	 * HTTP status handed to listeners when setStatusRequired(true); runTask resets it to 404 for
	 * each item, and only a response or a successful cache read changes it.
	 */
	private int statusCode;
	/**
	 * Handshake between the worker and the UI thread: runTask clears it when it takes an item, and
	 * onPostExecute sets it once a listener has taken the result.
	 */
	private boolean isItemConsumed = true;
	private BaseJSONReader<?> reader;
	/**
	 * Lock shared by the cache-read path in runTask and the array-listener callback in
	 * onPostExecute, so a cached list is not refilled while a callback is reading it.
	 */
	private final Object consumeObject;
	/**
	 * Created in execute(); each message's what field is the status passed to onPostExecute.
	 */
	private Handler postToUIThread;
	private ArrayList<? extends Parcelable> modelArray;
	private Type modelType;
	/**
	 * Counts parseXml attempts for one file; runTask resets it before each parse.
	 */
	private int parseCount;
	private boolean sslCheckDisable = false;
	private String strBoundary = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
	private String endLine = "\r\n";

	public enum FeedType {
		XML, GSON, JSON_READER, JSON_ARRAY
	};

	/**
	 * Chooses the fetch and parse path in runTask and the cache-read path in readParcelableFeed.
	 */
	private FeedType feedType = FeedType.XML;
	private String modelCacheName = "";

	/**
	 * Constructor that only prepares the cache directory and preferences.
	 * 
	 * @param context
	 */
	public DownloadOrRetreiveTask(final Context context) {
		if (Build.VERSION.SDK_INT >= 9) {
			if (isStreamGzipped) {
				this.isStreamGzipped = false;
			}
		}
		// execute() reloads both values from the first task's context, so these only matter to
		// code that runs before execute().
		cacheDir = context.getCacheDir();
		prefs = context.getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
		consumeObject = new Object();
	}

	/**
	 * XML Constructor.
	 * 
	 * @param context
	 * @param moduleName
	 * @param feedName
	 * @param strFeedURL
	 * @param parser
	 * @param isForceUpdate
	 * @param listener
	 */
	public DownloadOrRetreiveTask(final Context context, final String moduleName,
			final String feedName, final String strFeedURL, final BaseParser parser,
			final boolean isForceUpdate, final OnFeedRetreivedListener listener) {
		// A BaseParser makes the feed parcelable: the parsed model is cached under the parser's
		// cache file name and reused while it is fresh.
		DownloadTaskItem item = new DownloadTaskItem(context, moduleName, feedName, strFeedURL,
				parser, isForceUpdate);
		this.listener = listener;
		this.isParcelable = true;
		this.feedType = FeedType.XML;
		tasks.add(item);
		consumeObject = new Object();
	}

	/**
	 * XML Constructor.
	 * 
	 * @param context
	 * @param moduleName
	 * @param feedName
	 * @param strFeedURL
	 * @param parser
	 * @param isForceUpdate
	 * @param listener
	 */
	public DownloadOrRetreiveTask(final Context context, final String moduleName,
			final String feedName, final String strFeedURL, final DefaultHandler parser,
			final boolean isForceUpdate, final OnFeedRetreivedListener listener) {
		// A plain DefaultHandler has no model to cache, so only the raw XML file in the cache
		// directory is kept and reparsed.
		DownloadTaskItem item = new DownloadTaskItem(context, moduleName, feedName, strFeedURL,
				parser, isForceUpdate);
		this.listener = listener;
		this.isParcelable = false;
		this.feedType = FeedType.XML;
		tasks.add(item);
		consumeObject = new Object();
	}

	/**
	 * XML Constructor, Calls the Conventional DO HTTP Calls
	 * 
	 * @param context
	 * @param moduleName
	 * @param feedName
	 * @param strFeedURL
	 * @param nameValuePairs
	 * @param httpMethod
	 * @param parser
	 * @param isForceUpdate
	 * @param listener
	 */
	public DownloadOrRetreiveTask(final Context context, final String moduleName,
			final String feedName, final String strFeedURL,
			final ArrayList<NameValuePair> nameValuePairs, final String httpMethod,
			final DefaultHandler parser, final boolean isForceUpdate,
			final OnFeedRetreivedListener listener) {
		// isParcelable keeps its default false here; the item carries the HTTP method and
		// name-value pairs that doHttpConnection uses.
		DownloadTaskItem item = new DownloadTaskItem(context, moduleName, feedName, strFeedURL,
				parser, isForceUpdate, nameValuePairs, httpMethod);
		this.listener = listener;
		this.feedType = FeedType.XML;
		tasks.add(item);
		consumeObject = new Object();
	}

	/**
	 * XML Constructor for a list of feed downloads.
	 * 
	 * @param tasks
	 * @param listener
	 */
	public DownloadOrRetreiveTask(final List<DownloadTaskItem> tasks,
			final OnFeedRetreivedListener listener) {
		// isTaskList is left false, so every item is processed without the consume handshake and
		// one callback follows the last item; an empty list throws after the fields are set.
		this.tasks = tasks;
		this.gsonListListener = null;
		this.gsonListener = null;
		this.gsonArrayListener = null;
		this.listener = listener;
		consumeObject = new Object();
		if (tasks.isEmpty()) {
			throw new ArrayIndexOutOfBoundsException("Tasks can't be empty");
		}
	}

	/**
	 * JSON Constructor
	 * 
	 * @param context
	 * @param moduleName
	 * @param feedName
	 * @param cacheName
	 * @param strFeedURL
	 * @param modelObj
	 * @param modelClass
	 * @param reader
	 * @param isForceUpdate
	 * @param listener
	 */
	public DownloadOrRetreiveTask(final Context context, final String moduleName,
			final String feedName, final String cacheName, final String strFeedURL,
			final Object modelObj, final Class<?> modelClass, final BaseJSONReader<?> reader,
			final boolean isForceUpdate, final OnGsonRetreivedListener listener) {
		// Parsed through the supplied BaseJSONReader; the model the reader returns is cached under
		// cacheName.
		DownloadTaskItem item = new DownloadTaskItem(context, moduleName, feedName, strFeedURL,
				cacheName, isForceUpdate);
		this.modelCacheName = cacheName;
		this.modelClass = modelClass;
		this.modelObject = modelObj;
		this.reader = reader;
		this.gsonListener = listener;
		this.listener = null;
		this.feedType = FeedType.JSON_READER;
		this.isParcelable = true;
		tasks.add(item);
		consumeObject = new Object();
	}

	/**
	 * 
	 * JSON Constructor, Calls the Conventional DO HTTP Calls
	 * 
	 * @param context
	 * @param moduleName
	 * @param feedName
	 * @param cacheName
	 * @param strFeedURL
	 * @param modelObj
	 * @param modelClass
	 * @param nameValuePairs
	 * @param httpMethod
	 * @param reader
	 * @param isForceUpdate
	 * @param listener
	 */
	public DownloadOrRetreiveTask(final Context context, final String moduleName,
			final String feedName, final String cacheName, final String strFeedURL,
			final Object modelObj, final Class<?> modelClass,
			final ArrayList<NameValuePair> nameValuePairs, final String httpMethod,
			final BaseJSONReader<?> reader, final boolean isForceUpdate,
			final OnGsonRetreivedListener listener) {
		// Same as the reader constructor above, but the request uses the given method and
		// name-value pairs.
		DownloadTaskItem item = new DownloadTaskItem(context, moduleName, feedName, cacheName,
				strFeedURL, isForceUpdate, nameValuePairs, httpMethod);
		this.modelCacheName = cacheName;
		this.modelClass = modelClass;
		this.reader = reader;
		this.modelObject = modelObj;
		this.gsonListener = listener;
		this.listener = null;
		this.feedType = FeedType.JSON_READER;
		this.isParcelable = true;
		tasks.add(item);
		consumeObject = new Object();
	}

	public DownloadOrRetreiveTask(final Context context, final String moduleName,
			final String feedName, final String cacheName, final String strFeedURL,
			final Object modelObj, final Class<?> modelClass,
			final ArrayList<NameValuePair> nameValuePairs, final String httpMethod,
			final boolean isForceUpdate, final OnGsonRetreivedListener listener) {

		// Gson path with an explicit HTTP method and pairs; the response is deserialised into
		// modelClass.
		DownloadTaskItem item = new DownloadTaskItem(context, moduleName, feedName, cacheName,
				strFeedURL, isForceUpdate, nameValuePairs, httpMethod);
		this.modelCacheName = cacheName;
		this.modelClass = modelClass;
		this.modelObject = modelObj;
		this.gsonListener = listener;
		this.listener = null;
		this.feedType = FeedType.GSON;
		this.isParcelable = true;
		tasks.add(item);
		consumeObject = new Object();

	}

	/**
	 * GSON Constructor
	 * 
	 * @param context
	 * @param moduleName
	 * @param feedName
	 * @param cacheName
	 * @param strFeedURL
	 * @param modelObj
	 * @param modelClass
	 * @param isForceUpdate
	 * @param listener
	 */
	public DownloadOrRetreiveTask(final Context context, final String moduleName,
			final String feedName, final String cacheName, final String strFeedURL,
			final Object modelObj, final Class<?> modelClass, final boolean isForceUpdate,
			final OnGsonRetreivedListener listener) {
		// Gson path: the whole response is read into memory and deserialised into modelClass, and
		// the result is cached only if it implements Parcelable.
		DownloadTaskItem item = new DownloadTaskItem(context, moduleName, feedName, strFeedURL,
				cacheName, isForceUpdate);
		this.modelCacheName = cacheName;
		this.modelClass = modelClass;
		this.modelObject = modelObj;
		this.gsonListener = listener;
		this.listener = null;
		this.feedType = FeedType.GSON;
		this.isParcelable = true;
		tasks.add(item);
		consumeObject = new Object();
	}

	/**
	 * JSON Array Constructor
	 * 
	 * @param context
	 * @param moduleName
	 * @param feedName
	 * @param cacheName
	 * @param strFeedURL
	 * @param collectionType
	 * @param isForceUpdate
	 * @param listener
	 */
	public DownloadOrRetreiveTask(final Context context, final String moduleName,
			final String feedName, final String cacheName, final String strFeedURL,
			final Type collectionType, final boolean isForceUpdate,
			final OnGsonListRetreivedListener listener) {

		// The listener must be non-null because its model list is read at once; the response is
		// deserialised with collectionType and the list is cached under cacheName.
		DownloadTaskItem item = new DownloadTaskItem(context, moduleName, feedName, strFeedURL,
				cacheName, isForceUpdate);

		this.modelCacheName = cacheName;
		this.modelArray = listener.getModelList();
		this.modelType = collectionType;
		this.gsonListListener = listener;
		this.gsonListener = null;
		this.listener = null;
		this.feedType = FeedType.JSON_ARRAY;
		this.isParcelable = true;
		tasks.add(item);
		consumeObject = new Object();
	}

	/**
	 * JSON List Constructor
	 * 
	 * @param tasks
	 * @param modelObj
	 * @param modelClass
	 * @param listener
	 */
	public DownloadOrRetreiveTask(final List<DownloadTaskItem> tasks, final Object modelObj,
			final Class<?> modelClass, final OnGsonRetreivedListener listener) {

		// With two or more tasks, each item posts its own callback and the worker waits for the
		// listener to take it; with one task, a single callback follows the run.
		this.tasks = tasks;
		this.modelClass = modelClass;
		this.modelObject = modelObj;
		this.gsonListener = listener;
		this.listener = null;
		this.feedType = FeedType.GSON;
		this.isParcelable = true;
		this.isTaskList = tasks.size() > 1;
		if (tasks.isEmpty()) {
			throw new ArrayIndexOutOfBoundsException("Tasks can't be empty");
		}
		consumeObject = new Object();
	}

	/**
	 * JSON LIST ARRAY Contstructor
	 * 
	 * @param tasks
	 * @param collectionType
	 * @param isForceUpdate
	 * @param listener
	 */
	public DownloadOrRetreiveTask(final List<DownloadTaskItem> tasks, final Type collectionType,
			final boolean isForceUpdate, final OnGsonListArrayListener listener) {
		// List-of-arrays mode: onGsonListItemReceived gets each item's array along with the item
		// id, and its return value decides whether the worker moves on.
		this.tasks = tasks;
		this.modelArray = listener.getModelList();
		this.modelType = collectionType;
		this.gsonListListener = null;
		this.gsonListener = null;
		this.gsonArrayListener = listener;
		this.listener = null;
		this.feedType = FeedType.JSON_ARRAY;
		this.isParcelable = true;
		this.isTaskList = tasks.size() > 1;
		if (tasks.isEmpty()) {
			throw new ArrayIndexOutOfBoundsException("Tasks can't be empty");
		}
		consumeObject = new Object();
	}

	/**
	 * Set the status required to return in callback method
	 * 
	 * @param val
	 */
	public void setStatusRequired(boolean val) {
		// When true, callbacks receive the HTTP status in statusCode instead of the message code
		// (200 or 502).
		this.isStatusNeeded = val;
	}

	/**
	 * Set the Max Retries for a task failure.
	 * 
	 * @param maxRetries
	 */
	public void setMaxRetries(int maxRetries) {
		// A value of zero or less makes the retry loop skip every attempt, including the cache
		// read inside it.
		this.maxRetries = maxRetries;
	}

	/**
	 * Set the streaming content type as GZIP
	 * 
	 * @param isStreamGzipped
	 */
	public void setGzipMode(boolean isStreamGzipped) {
		this.isStreamGzipped = isStreamGzipped;
	}

	/**
	 * Set cache mode true to keep the downloaded file in the cache directory.
	 * 
	 * @param isToBeCached
	 */
	public void setCacheMode(boolean isToBeCached) {
		// Affects only the XML path, where the raw downloaded file is otherwise kept for reuse.
		this.isToBeCached = isToBeCached;
	}

	/**
	 * Instead of Asyntask it will run in a executor thread with waterfall
	 * effect
	 */
	public void execute() {
		// setGzipMode(true) therefore has an effect only below API level 9.
		if (Build.VERSION.SDK_INT >= 9) {
			if (isStreamGzipped) {
				this.isStreamGzipped = false;
			}
		}
		// A Handler built without a Looper binds to the calling thread's Looper, so execute() must
		// be called on a thread that has one, usually the main thread.
		postToUIThread = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				DownloadOrRetreiveTask.this.onPostExecute(msg.what);
			}
		};
		// All tasks share the cache directory and preferences of the first task's context.
		cacheDir = tasks.get(0).getContext().getCacheDir();
		prefs = tasks.get(0).getContext().getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
		// A single-thread executor runs the one downloadTask, so items are processed strictly in
		// list order.
		executorService = Executors.newSingleThreadExecutor();
		executorService.execute(downloadTask);
	}

	/**
	 * shutdownNow interrupts the worker; shutdown lets it finish, but in both cases run() skips
	 * its closing post because the executor already reports shutdown.
	 */
	public void cancel(boolean isForceCancel) {
		if (isForceCancel) {
			executorService.shutdownNow();
		} else {
			executorService.shutdown();
		}

	}

	private boolean isStatusNeeded = false;

	/**
	 * Runs all items and then posts one closing status; in list mode successful items have already
	 * posted their own SC_OK, so only a failure of the last item adds a message.
	 */
	Runnable downloadTask = new Runnable() {

		public void run() {
			runTask(tasks);

			// Onpost
			if (!executorService.isShutdown()) {
				if (isNetworkDown) {
					postToUIThread.sendEmptyMessage(HttpStatus.SC_BAD_GATEWAY);
					Log.d(TAG, "downloadTask: SC_BAD_GATEWAY, post to ui thread");
				} else if (!isTaskList) {
					postToUIThread.sendEmptyMessage(HttpStatus.SC_OK);
					Log.d(TAG, "task finished post to ui thread");
				}
			}
		}
	};

	/**
	 * Processes each item in order: it waits for the previous result to be consumed (list mode),
	 * decides whether the cache is stale, and then tries up to maxRetries times to read the cache
	 * or fetch and parse.
	 */
	public void runTask(List<DownloadTaskItem> tasks) {
		for (DownloadTaskItem item : tasks) {

			// Polls every 10 ms until onPostExecute marks the previous item consumed; for a
			// listener that never does so, the worker waits forever.
			while (isTaskList) {
				// make sure if task is CONSUMED or not
				// so that we can refill it for next activity
				if (!isItemConsumed) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
			// Claims the item; the UI thread sets the flag back after delivering it.
			isItemConsumed = false;
			this.taskitem = item;

			this.statusCode = HttpURLConnection.HTTP_NOT_FOUND;

			// A missing key yields 0, which is always older than either threshold, so a module
			// never fetched is always updated.
			long lastUpdatedTime = prefs.getLong(item.getModuleName() + TIME_STAMP, 0);
			Long currentTime = System.currentTimeMillis();
			int connectionType = Utils.getConnectionStatus(item.getContext());
			isToUpdate = false;
			Log.d(TAG, "Module: " + item.getModuleName() + ", Feed: " + item.getStrFeedURL());

			// The age limit depends on the connection: 600000 ms is 10 minutes and 7200000 ms is 2
			// hours. For example, a fetch stamped 15 minutes ago is refetched under case 1 but
			// kept under case 2. A stamp more than the limit in the future also forces a refetch,
			// and any other connection value leaves isToUpdate false.
			switch (connectionType) {
				case 1:
					// Wi-Fi: 10min time out
					if ((currentTime - lastUpdatedTime) > 600000) {
						isToUpdate = true;
					} else if ((lastUpdatedTime - currentTime) > 600000) {
						isToUpdate = true;
						Log.d(TAG, "Erroneous System Clock, (CONNECTION_WIFI) Force update");
					}
					break;
				case 2:
					// Radio: 2hr time out
					if ((currentTime - lastUpdatedTime) > 7200000) {
						isToUpdate = true;
					} else if ((lastUpdatedTime - currentTime) > 7200000) {
						isToUpdate = true;
						Log.d(TAG, "Erroneous System Clock, (CONNECTION_RADIO) Force update");
					}
					break;
				// With no network the force flag is cleared on the item itself, so the cached copy
				// is used even if the caller asked for a refresh.
				case 3:
					Log.d(TAG, "Erroneous System Clock, no network connection");
					isToUpdate = false;
					// Read from cache.
					item.setForceUpdate(false);
					break;
			}

			// Force update wins over the age check, except after case 3 has cleared it.
			if (item.isForceUpdate()) {
				isToUpdate = true;
			}
			Log.d(TAG, "Going to featch Data :" + isToUpdate);

			// counter grows only on attempts that set isNetworkDown; each success path leaves the
			// loop with break.
			counter = 0;
			while (counter < maxRetries) {
				isNetworkDown = false;
				try {
					taskitem = item;
					URL url = new URL(item.getStrFeedURL());
					// The raw XML file name comes from the feed name, or is derived from the URL
					// when the feed name is null.
					String strFileName = getFileNameFromUrl(item.getStrFeedURL(),
							item.getFeedName());
					String cacheName = "";
					File xmlfile = new File(cacheDir, strFileName);
					File cachefile = null;

					// A missing model cache forces a fetch even when the timestamp is fresh.
					if (isParcelable) {

						if (item.getParser() != null) {
							BaseParser parser = (BaseParser) item.getParser();
							cacheName = parser.getCacheFileName();

						} else {
							cacheName = item.getCacheName();
						}
						cachefile = new File(cacheDir, cacheName);
						if (!cachefile.exists()) {
							isToUpdate = true;
						}
					}

					// A fresh cache is loaded under the consume lock and the loop ends with no
					// network request; in list mode the item posts SC_OK at once.
					if (isParcelable && cachefile.exists()) {
						if (!isToUpdate) {
							// Don't update the Caching File
							synchronized (consumeObject) {
								// load it and return from here.
								readParcelableFeed(feedType, item, cachefile);

								if (isTaskList) {
									// it must be true for a single item as
									// well,
									// because to know which async it is.
									this.taskitem = item;
									postToUIThread.sendEmptyMessage(HttpStatus.SC_OK);
								}
								// no error
								break;
							}

						} else {
							// Update the Caching File
							// delete the cache and load it then update it
							cachefile.delete();
							new File(cacheDir, cacheName);
						}
					}

					// in gson item parsers will be null.
					if (feedType == FeedType.GSON) {
						// Gson path: retreiveJSon returns true on success, and the fetched model
						// is written to the cache only if it is Parcelable.
						if (retreiveJSon(url, item, modelClass)) {
							// simply do not save it into cache just save
							// the Parcelalble Object if GSON Model.
							if (modelObject instanceof Parcelable) {
								writeJsonToCache((Parcelable) modelObject, cacheDir
										.getAbsolutePath(), (item.getCacheName()));
							}
							if (isTaskList) {
								// it must be true for a single item as
								// well,
								// because to know which async it is.
								this.taskitem = item;
								postToUIThread.sendEmptyMessage(HttpStatus.SC_OK);
							}
							// No error
							break;
						} else {
							isNetworkDown = true;
						}
					} else if (feedType == FeedType.JSON_ARRAY) {
						// modelArray was replaced by parseJson with the freshly deserialised list,
						// so that list is what gets cached.
						if (retreiveJSon(url, item, modelArray, modelType)) {
							// simply do not save it into cache just save
							// the
							// Parcelalble Object if GSON Model.
							writeJsonArrayToCache(modelArray, cacheDir.getAbsolutePath(), (item
									.getCacheName()));
							if (isTaskList) {
								// it must be true for a single item as
								// well,
								// because to know which async it is.
								this.taskitem = item;
								postToUIThread.sendEmptyMessage(HttpStatus.SC_OK);
							}

							// No error
							break;
						} else {
							isNetworkDown = true;
						}
					} else if (feedType == FeedType.JSON_READER) {
						// The reader's data was stored in modelObject by retreiveJSONReader and is
						// cast to Parcelable for caching.
						if (retreiveJSONReader(url, item, reader)) {
							// simply don't save it into cache just save
							// the
							// Parcelalble Object if GSON Model.
							writeJsonToCache((Parcelable) modelObject, cacheDir.getAbsolutePath(),
									(item.getCacheName()));

							if (isTaskList) {
								// it must be true for a single item as
								// well,
								// because to know which async it is.
								this.taskitem = item;
								postToUIThread.sendEmptyMessage(HttpStatus.SC_OK);
							}
							// No error
							break;
						} else {
							isNetworkDown = true;
						}
					} else if (feedType == FeedType.XML) {
						// in xml item parsers won't be null
						if (isToUpdate) {
							// A stale raw file is removed so the existence check below triggers a
							// new download.
							if (xmlfile.delete()) {
								// new File Object here
								xmlfile = new File(cacheDir, strFileName);
							}
						}
						// if file doesn't exist (Caused by delete)
						// retrieve it
						if (!xmlfile.exists() || xmlfile.length() == 0) {
							// retrieveXml returns true on failure, so its result is the failure
							// flag itself.
							isNetworkDown = retrieveXml(url, xmlfile, item);
						}

						// Parsing runs whenever the file has content, whether it was just
						// downloaded or kept from an earlier run.
						if (xmlfile.length() != 0) {
							parseCount = 0;
							parseXml(xmlfile, item);

							if (isParcelable) {
								BaseParser parser = (BaseParser) item.getParser();
								// When the parser caches its model, the raw XML is no longer
								// needed and is deleted; the next fresh run reads the model cache
								// instead.
								if (parser.isToCache()) {
									writeModelToCache(parser);
									xmlfile.delete();
								}
							}
							// No error
							break;

						} else {
							Log.d(TAG, "Downloaded XML file length is zero");
							isNetworkDown = true;
						}
					}

				} catch (Exception e) {
					// Any exception, including a malformed URL or a failed cast, counts as a
					// failed attempt and uses up one retry.
					Log.e(TAG, "OnDoInBack DownloadTask", e);
					isNetworkDown = true;
				}
				if (isNetworkDown) {
					counter++;
				}
			}
			// In list mode a failed item still posts SC_OK rather than an error code, so the
			// listener can mark it consumed and the worker can move on.
			if (isTaskList && isNetworkDown) {
				// it must be true for a single item as well, because to know
				// which async it is.
				this.taskitem = item;
				postToUIThread.sendEmptyMessage(HttpStatus.SC_OK);
			}
		}
	}

	/**
	 * Both helpers delegate to Utils.writeToCache, which takes the cache directory path, the data
	 * and the file name.
	 */
	private void writeJsonArrayToCache(List<? extends Parcelable> array, String absolutePath,
			String modelCacheName) {
		Utils.writeToCache(absolutePath, array, modelCacheName);
	}

	private void writeJsonToCache(Parcelable modelObject, String absolutePath, String modelCacheName) {
		Utils.writeToCache(absolutePath, modelObject, modelCacheName);
	}

	/**
	 * Fills the model for the feed type from its cache file and sets statusCode to 200 on success;
	 * when the XML model cannot be read, the cache file is deleted and the status stays 404.
	 */
	private void readParcelableFeed(FeedType feedType, DownloadTaskItem item, File cachefile) {
		if (feedType == FeedType.GSON || feedType == FeedType.JSON_READER) {
			readJsonParcelable(item.getCacheName());
			statusCode = HttpURLConnection.HTTP_OK;

		} else if (feedType == FeedType.JSON_ARRAY) {
			// This code is for Having multiple modules with
			// ArrayList items
			modelArray = (gsonArrayListener != null) ? gsonArrayListener.getModelList()
					: gsonListListener.getModelList();
			Utils.readFromCache(cacheDir.getAbsolutePath(), item.getCacheName(), modelArray,
					(gsonArrayListener != null) ? gsonArrayListener.getModelCreator()
							: gsonListListener.getModelCreator());
			statusCode = HttpURLConnection.HTTP_OK;

		} else if (feedType == FeedType.XML) {
			BaseParser parser = (BaseParser) item.getParser();
			try {
				loadModelFromCache(parser, item);
				statusCode = HttpURLConnection.HTTP_OK;
			} catch (Exception e) {
				if (cachefile.delete()) {
					new File(cacheDir, parser.getCacheFileName());
				}
			}
		}
	}

	/**
	 * Writes either the single model or the model list, depending on the parser's parcel type; any
	 * other parcel type writes nothing.
	 */
	private void writeModelToCache(BaseParser parser) {
		if (parser.getParcelType() == BaseParser.ParcelType.TYPE_PARCELABLE) {

			Utils.writeToCache(cacheDir.getAbsolutePath(), parser.getModelData(), parser
					.getCacheFileName());

		} else if (parser.getParcelType() == BaseParser.ParcelType.TYPE_PARCELABLE_LIST) {
			Utils.writeToCache(cacheDir.getAbsolutePath(), parser.getModelList(), parser
					.getCacheFileName());
		}

	}

	/**
	 * The single model is read using the parser's own class as the target type; a list is read
	 * only when the parser already holds a list to fill.
	 */
	private void loadModelFromCache(BaseParser parser, DownloadTaskItem item) {

		if (parser.getParcelType() == BaseParser.ParcelType.TYPE_PARCELABLE) {
			parser.setModelData(Utils.readFromCache(cacheDir.getAbsolutePath(), parser
					.getCacheFileName(), item.getParser().getClass()));

		} else if (parser.getModelList() != null
				&& parser.getParcelType() == BaseParser.ParcelType.TYPE_PARCELABLE_LIST) {
			Utils.readFromCache(cacheDir.getAbsolutePath(), parser.getCacheFileName(), parser
					.getModelList(), parser.getModelCreator());
		}
	}

	/**
	 * Obtain a stream from HTTP request with url, the input stream is stored in xmlFile passed as parameter.
	 * 
	 * @param url
	 *            the HTTP url to read from.
	 * @param xmlFile
	 *            the file to store the content of HTTP response.
	 */
	private boolean retrieveXml(URL url, File xmlFile, DownloadTaskItem item) {
		// Returns true on failure and false on success, the reverse of the JSON retrieval methods.
		boolean result = false;
		try {
			// Open a file stream to save content
			FileOutputStream fos = new FileOutputStream(xmlFile);

			InputStream is = doHttpConnection(item, url);

			// Store stream to file
			byte[] buffer = new byte[16384];
			int length = 0;
			while ((length = is.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
			}// while
			fos.close();
			is.close();
			SharedPreferences prefs = item.getContext().getApplicationContext().getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
			Editor edit = prefs.edit();
			// The timestamp is written only after the whole body is on disk, so a partial download
			// never marks the module fresh.
			edit.putLong(item.getModuleName() + TIME_STAMP, System.currentTimeMillis());
			edit.commit();
		} catch (Exception e) {
			Log.e("RetrieveXml", "ERROR:" + e.getMessage());
			SharedPreferences prefs = item.getContext().getApplicationContext().getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
			Editor edit = prefs.edit();
			// Resetting to 0 makes the next run treat the module as stale under any connection
			// type.
			edit.putLong(item.getModuleName() + TIME_STAMP, 0);
			edit.commit();
			result = true;
		}

		return result;
	}

	/**
	 * Installs a trust manager and opens the request in the form chosen by the item's HTTP method
	 * string; it returns the response body stream and records the response code in statusCode.
	 */
	private InputStream doHttpConnection(DownloadTaskItem item, URL url) throws Exception {
		HttpURLConnection conn = null;
		InputStream is;
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		// A null KeyStore initialises the factory with the platform's default trusted
		// certificates.
		tmf.init((KeyStore) null);

		X509TrustManager x509Tm = null;
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				x509Tm = (X509TrustManager) tm;
				break;
			}
		}

		final X509TrustManager finalTm = x509Tm;
		// Delegates every check to the platform manager; it also rejects a null or empty server
		// chain up front and rethrows a failed check with a fixed message.
		X509TrustManager customTm = new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return finalTm.getAcceptedIssuers();
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException, IllegalArgumentException {
				// To check null
				if (chain == null) {
					throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
				}

				// To check empty
				if (!(chain.length > 0)) {
					throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
				}

				try {
					finalTm.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					throw new CertificateException("None of the TrustManagers trust this certificate chain");
				}
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				finalTm.checkClientTrusted(chain, authType);
			}
		};

		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, new TrustManager[] { customTm }, new SecureRandom());
		// This sets the default socket factory for every HttpsURLConnection in the process, not
		// just this request.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		// GETHEADER sends a GET whose name-value pairs become request headers instead of query
		// parameters.
		if (item.getHttpMethod().equals("GETHEADER")) {

			conn = (HttpURLConnection) new URL(item.getStrFeedURL()).openConnection();

			if (item.getNameValuePairs() != null && !item.getNameValuePairs().isEmpty()) {
				for (NameValuePair nvp : item.getNameValuePairs()) {
					conn.setRequestProperty(nvp.getName(), nvp.getValue());
				}
			}
			conn.setRequestMethod("GET");
			conn.connect();
			statusCode = conn.getResponseCode();
		} else if (item.getHttpMethod().equals("GET")) {
			// For GET the pairs are folded into the URL, and the item's stored URL is replaced
			// with the result.
			if (item.getNameValuePairs() != null && !item.getNameValuePairs().isEmpty()) {
				item.setStrFeedURL(Utils.buildFeedUrl(item.getStrFeedURL(), item.getNameValuePairs()));
			}

			conn = (HttpURLConnection) new URL(item.getStrFeedURL()).openConnection();
			conn.setRequestMethod(item.getHttpMethod());
			conn.connect();
			statusCode = conn.getResponseCode();

		} else if (item.getHttpMethod().equals("POST")
				&& (item.getNameValuePairs() != null && !item.getNameValuePairs().isEmpty())) {

			// code for applying the URLEncode
			URL url1 = new URL(item.getStrFeedURL());
			is = postHttpConnection(item, url1);
			// postHttpConnection exposes no response code, so a non-null stream is recorded as
			// 200.
			if (is != null) {
				statusCode = HttpURLConnection.HTTP_OK;
				return is;
			}
		} else {
			// Any other method sends a body: form-encoded pairs when present, otherwise the item's
			// raw post data.
			conn = (HttpURLConnection) new URL(item.getStrFeedURL()).openConnection();
			conn.setRequestMethod(item.getHttpMethod());
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// A null pair list marks the body as JSON taken from getPostData.
			if (item.getNameValuePairs() == null) {
				conn.setRequestProperty("Content-Type", "application/json");
			} else {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}

			conn.connect();

			BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
			if (item.getNameValuePairs() != null) {
				Log.d(TAG, "On Post "
						+ Utils.encodePostBody(item.getNameValuePairs()).getBytes("UTF-8"));
				os.write(Utils.encodePostBody(item.getNameValuePairs()).getBytes("UTF-8"));
			} else if (item.getPostData() != null) {
				os.write(item.getPostData().getBytes("UTF-8"));
				Log.d(TAG, "On Post " + item.getPostData().getBytes("UTF-8"));
			}

			os.flush();
			os.close();
			statusCode = conn.getResponseCode();
		}

		is = conn.getInputStream();
		return is;
	}

	/**
	 * GSON REQUEST from the HTTP_URL Connection request.
	 */
	private boolean retreiveJSon(URL url, DownloadTaskItem item, Class<?> modelClass) {
		// Returns true only when both the request and the Gson parse succeed; exceptions are
		// printed and turned into false.
		boolean isRequired;
		try {
			InputStream inputStream = doHttpConnection(item, url);
			isRequired = parseJson(inputStream, item, modelClass);

		} catch (Exception e) {
			e.printStackTrace();
			isRequired = false;
		}
		return isRequired;
	}

	private boolean retreiveJSon(URL url, DownloadTaskItem item, List<?> modelArray, Type modelType) {
		boolean isRequired;
		try {
			InputStream inputStream = doHttpConnection(item, url);

			isRequired = parseJson(inputStream, item, modelArray, modelType);

		} catch (Exception e) {
			e.printStackTrace();
			isRequired = false;
		}
		return isRequired;
	}

	/**
	 * JSONREADER Reader
	 * 
	 * @param url
	 * @param item
	 * @param reader
	 * @return
	 */
	private boolean retreiveJSONReader(URL url, DownloadTaskItem item, BaseJSONReader<?> reader) {
		// Streams the response into the reader and stores its data in modelObject; success stamps
		// the module time and failure resets it to 0.
		boolean isRequired = true;
		try {
			InputStream is = doHttpConnection(item, url);

			reader.readJsonStream(is);

			is.close();
			modelObject = reader.getData();

			SharedPreferences prefs = item.getContext().getApplicationContext().getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
			Editor edit = prefs.edit();
			edit.putLong(item.getModuleName() + TIME_STAMP, System.currentTimeMillis());
			edit.commit();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			SharedPreferences prefs = item.getContext().getApplicationContext().getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
			Editor edit = prefs.edit();
			edit.putLong(item.getModuleName() + TIME_STAMP, 0);
			edit.commit();
			isRequired = false;
		}
		return isRequired;
	}

	/**
	 * Sends the pairs as a form-encoded POST body, following redirects, and returns the response
	 * stream, or null after an IOException.
	 */
	private InputStream postHttpConnection(DownloadTaskItem item, URL url) {
		InputStream inputStream = null;
		byte[] postData = Utils.encodePostBody(item.getNameValuePairs()).getBytes();
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// The platform's http.agent property is sent with a suffix as the User-Agent.
			conn.setRequestProperty("User-Agent", System.getProperties().getProperty("http.agent")
					+ " SampleMobile");
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();
			OutputStream os = new BufferedOutputStream(conn.getOutputStream());
			os.write(postData);
			os.flush();
			os.close();
			inputStream = conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	private void readJsonParcelable(String modelCacheName) {
		// Replaces modelObject with the cached model read as modelClass.
		modelObject = Utils.readFromCache(cacheDir.getAbsolutePath(), modelCacheName, modelClass);
	}

	/**
	 * Reads the whole body into memory in 16 KB chunks and deserialises it with Gson; success
	 * stamps the module time and failure resets it to 0 and returns false.
	 */
	private boolean parseJson(InputStream is, DownloadTaskItem item, Class<?> modelClass) {
		boolean isRequired = true;
		try {
			// Read stream into memory
			byte[] buffer = new byte[16384];
			int bytes_read;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((bytes_read = is.read(buffer)) > 0) {
				bos.write(buffer, 0, bytes_read);
			}
			is.close();

			Gson gson = new Gson();
			// ByteArrayOutputStream.toString() decodes with the platform default charset.
			modelObject = gson.fromJson(bos.toString(), modelClass);
			SharedPreferences prefs = item.getContext().getApplicationContext().getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
			Editor edit = prefs.edit();
			edit.putLong(item.getModuleName() + TIME_STAMP, System.currentTimeMillis());
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
			SharedPreferences prefs = item.getContext().getApplicationContext().getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
			Editor edit = prefs.edit();
			edit.putLong(item.getModuleName() + TIME_STAMP, 0);
			edit.commit();
			isRequired = false;
		}

		return isRequired;
	}

	/**
	 * Same as the single-object overload, but the body is deserialised as modelType.
	 */
	private boolean parseJson(InputStream is, DownloadTaskItem item, List<?> modelList, Type modelType) {
		boolean isRequired = true;
		try {
			// Read stream into memory
			byte[] buffer = new byte[16384];
			int bytes_read;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((bytes_read = is.read(buffer)) > 0) {
				bos.write(buffer, 0, bytes_read);
			}
			is.close();

			Gson gson = new Gson();
			// The result is assigned to the modelArray field; the modelList argument itself is not
			// filled.
			modelArray = (ArrayList<? extends Parcelable>) gson.fromJson(bos.toString(), modelType);
			SharedPreferences prefs = item.getContext().getApplicationContext().getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
			Editor edit = prefs.edit();
			edit.putLong(item.getModuleName() + TIME_STAMP, System.currentTimeMillis());
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
			SharedPreferences prefs = item.getContext().getApplicationContext().getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
			Editor edit = prefs.edit();
			edit.putLong(item.getModuleName() + TIME_STAMP, 0);
			edit.commit();
			isRequired = false;
		}

		return isRequired;
	}

	/**
	 * Parses the downloaded file with SAX into the item's handler. The file is read fully into
	 * memory in 32 KB chunks and, in gzip mode, unzipped while parsing. Every failure deletes the
	 * file, so the next attempt downloads it again.
	 */
	private void parseXml(File xmlFile, DownloadTaskItem item) {

		try {

			InputStream is = new FileInputStream(xmlFile);
			// Get a SAXParser from the SAXPArserFactory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			// Get the XMLReader of the SAXParser we created
			XMLReader xr = sp.getXMLReader();
			// Refuse external entities in downloaded feeds where supported
			try {
				// Parsers that lack these features throw SAXException, which is ignored so that
				// parsing goes ahead.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}
			// Create a new ContentHandler and apply it to the XML-Reader
			xr.setContentHandler(item.getParser());

			// Read file into memory
			byte[] buffer = new byte[32768];
			int bytes_read;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((bytes_read = is.read(buffer)) > 0) {
				bos.write(buffer, 0, bytes_read);
			}

			if (isStreamGzipped) {
				xr.parse(new InputSource(new GZIPInputStream(new ByteArrayInputStream(bos
						.toByteArray()))));
			} else {
				Log.d(TAG, "Size of Stream:" + bos.size());
				xr.parse(new InputSource(new ByteArrayInputStream(bos.toByteArray())));
			}
			is.close();
			bos.close();
			// A successful parse clears any failure flag left over from the download step.
			isNetworkDown = false;
			// if it isn't to be cache
			// delete the file
			if (!isToBeCached) {
				xmlFile.delete();
			}

		} catch (FileNotFoundException fne) {
			Log.d(TAG, "Exception at Parse XML" + fne);
			xmlFile.delete();
		} catch (Exception e) {
			Log.d(TAG, "Exception at Parse XML" + e);
			xmlFile.delete();
			// The count caps the recursive retries at three attempts in total.
			parseCount++;
			if (parseCount < 3) {
				parseXml(xmlFile, item);
			}
		}
	}

	/**
	 * Runs on the Handler's thread and passes the result to every listener that is set; the gson
	 * listener always marks the item consumed, while the array listener does so only when it does
	 * not return -1.
	 */
	protected void onPostExecute(Integer result) {
		if (listener != null) {
			listener.onFeedRetrevied(result);
		}

		if (gsonListener != null) {
			// modelObject holds the latest result, whether fetched or read from the cache.
			gsonListener.onGsonReceived(modelObject, isStatusNeeded ? statusCode : result);
			isItemConsumed = true;
		}

		if (gsonListListener != null) {
			gsonListListener.onGsonListReceived(modelArray, isStatusNeeded ? statusCode : result);
		}

		if (gsonArrayListener != null) {
			Log.d(TAG, "Task Item " + taskitem);
			synchronized (consumeObject) {
				// Returning -1 leaves the item unconsumed, which holds the worker in its wait
				// loop.
				if (gsonArrayListener.onGsonListItemReceived(modelArray, isStatusNeeded ? statusCode : result, taskitem.getItemId()) != -1) {
					isItemConsumed = true;
				}
			}
		}

		// In list mode each item posts, so the listeners stay for the items that follow.
		if (isTaskList) {
			return;
		}
		// Clearing the listeners after the first callback drops any later message for this task.
		gsonListener = null;
		listener = null;
		gsonArrayListener = null;
	}

	public String getFileNameFromUrl(String url, String feedName) {
		if (feedName == null) {
			return url.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+") + ".xml";
		}
		return feedName + ".xml";
	}

}
