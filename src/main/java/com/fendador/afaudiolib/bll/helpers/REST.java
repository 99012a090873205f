package com.fendador.afaudiolib.bll.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

///
/// @file REST.java
///
/// <p>Helper class for all REST API calls using Request RequestQueue which maintains and caches
/// a set of request threads. This is wrapped by this SINGLETON helper class for REST and POST.
/// </p>
///
/// @ingroup BLL/Helpers
///
public class REST
{
    private static final String TAG = REST.class.getSimpleName();

    /**
     * A fixed browser user agent sent on every GET and POST this class makes.
     */
    public static final String ANDROID_CHROME_USER_AGENT = "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 7 Build/LMY47V) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.133 Safari/537.36";
    /// Singleton implementation of the class.
    protected static REST mInstance;
    /// Parent context. Pass in app context to constructor.
    protected Context mContext;
    /// Current cache binding to the remote REST service.
    protected Cache mCache;
    /// Current network connection to the remote REST service.
    protected Network mNetwork;
    /// Current request queue (task runner).
    protected RequestQueue mRequestQueue;
    /// State flag on if the request queue is running/stopped.
    protected volatile boolean mRequestQueueStarted;

    public interface OnJSONObjectFetchedListener
    {
        void onJsonFetched( JSONObject fetchedJSON );
        void onJsonFetchFailed( AfApi.NoInternetDetectedMsg fetchFailedMsg );
    }

    public interface OnHttpPostTaskCompleted
    {
        void onHttpPostTaskCompleted( JSONObject postResults );
        void onHttpPostTaskFailed( AfApi.NoInternetDetectedMsg fetchFailedMsg );
    }

    ///
    /// REST(PARENT CONTEXT OBJECT): Ctor properly initialize sharable members in the SINGLETON.
    ///
    private REST(Context context) {
        mContext = context;
        // Instantiate the cache
        mCache = new DiskBasedCache(mContext.getCacheDir(), 10 * 1024 * 1024); // 10MB cache
        // Set up the NETWORK to use HttpURLConnection as HTTP stack.
        mNetwork = new BasicNetwork(new HurlStack());
        // Instantiate the RequestQueue with the cache and network. It is started on first use.
        mRequestQueue = new RequestQueue(mCache, mNetwork);
        mRequestQueueStarted = false;
    }

    ///
    /// get(CONTEXT): SINGLETON live access to this class
    ///
    public static synchronized REST get(Context context)
    {
        // Only the first caller's context is kept. Contexts passed on later calls are ignored.
        if (null == mInstance)
        {
            mInstance = new REST(context);
        }
        return mInstance;
    }

    ///
    /// getRequestQueue(): Gets the request queue, starting it if needed.
    ///
    public RequestQueue getRequestQueue()
    {
        // Starts the queue if it is not running. stopRequestQueue clears the started flag, so a
        // stopped queue is started again here.
        if(!mRequestQueueStarted)
        {
            mRequestQueue.start();
            mRequestQueueStarted = true;
        }

        return mRequestQueue;
    }

    ///
    /// <T> queueRequest(REQUEST): Adds the request to the request queue.
    ///
    public synchronized <T> boolean queueRequest(Request<T> req)
    {
        getRequestQueue().add(req);
        // getRequestQueue has just set the flag, so this is true whenever add returned normally.
        boolean success = mRequestQueueStarted;
        LG.Info(TAG, "QUEUEING REQUEST FOR URL: %s\nQUEUED SUCCESSFULLY: %s", req.getUrl(), success);
        return success;
    }

    ///
    /// stopRequestQueue(): Stops the request queue if it was started.
    ///
    public synchronized boolean stopRequestQueue()
    {
        boolean stopped = false;
        // Stopping a queue that was never started is a no-op and returns false.
        if(mRequestQueue != null && mRequestQueueStarted)
        {
            stopped = true;
        }

        if(stopped)
        {
            mRequestQueue.stop();
            mRequestQueueStarted = false;
        }

        return stopped;
    }

    ///
    /// STATIC stopQueue(): Obtains context instance for REST. This is to stop any blocking reads/writes to service interface.
    ///
    public static boolean stopQueue()
    {
        // With no application context, returns false without creating the singleton.
        Context con = AFAudioService.api().getAppContext();
        return (con != null) ? REST.get(con).stopRequestQueue() : false;
    }

    ///
    /// isValidEmail(EMAIL CHAR SEQ): Determines if a email string is valid.
    ///
    public final static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    ///
    /// isValidUrl(URL STRING): Determines if a url string is valid.
    ///
    public static boolean isValidUrl(String urlString) {
        return !TextUtils.isEmpty(urlString) && Patterns.WEB_URL.matcher(urlString).matches();
    }

    ///
    /// fromJSONString(JSON STRING): Factory method for creating JSONObject instance.
    ///
    public static JSONObject fromJSONString(String jsonString) {
        JSONObject json = null;
        try {
            // Input that is valid JSON but not an object, such as an array, throws
            // ClassCastException and yields null.
            json = (JSONObject)new JSONTokener(jsonString).nextValue();
        } catch (JSONException e) {
            LG.Error(TAG, e.getMessage(), e);
        }
        catch(ClassCastException e) {
            LG.Error(TAG, e.getMessage(), e);
        }
        return json;
    }

    ///
    /// parse(JSON STRING): Factory method for creating JSONObject instance.
    ///
    public static JSONObject parse(String jsonString) {
        return fromJSONString(jsonString);
    }

    public static synchronized void getJSONObjectAsync(final String url, final OnJSONObjectFetchedListener listener )
    {
        // Request a JSONObject response from the provided URL.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(null != listener)
                        {
                            LG.Info(TAG, "VOLLEY FETCHED JSON");
                            listener.onJsonFetched(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(null != listener)
                        {
                            LG.Error(TAG, String.format("VOLLEY / NETWORK ERROR: %s", error.getMessage()));
                            // On any error the listener first gets onJsonFetched(null).
                            // onJsonFetchFailed follows only for NoConnectionError.
                            listener.onJsonFetched(null);
                            if(error instanceof NoConnectionError)
                            {
                                AfApi.NoInternetDetectedMsg errP = new AfApi.NoInternetDetectedMsg(url);
                                listener.onJsonFetchFailed(errP);
                            }
                        }
                    }
                }
                )
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("User-Agent", ANDROID_CHROME_USER_AGENT);
                        return headers;
                    }
                };

        int timeoutMs;
        // Embed requests get a 2800 ms timeout per attempt and others 2500 ms, with Volley's
        // default retry count and backoff applied on top.
        if(url.contains(ControllerBase.EMBED_FLAG))
        {
            timeoutMs = 2800;
        }
        else
        {
            timeoutMs = 2500;
        }

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Context con = AFAudioService.api().getAppContext();
        if(con != null)
        {
            REST.get(con).queueRequest(jsObjRequest);
        }
        else if(null != listener)
        {
            // With no context, the null result is delivered synchronously on the caller's thread
            // and onJsonFetchFailed is not called.
            listener.onJsonFetched(null);
        }
    }

    ///
    /// postAsync(POST URL, ARRAY OF PARAMS KV PAIRS (MapString, String>), ASYNC LISTENER ON RESPONSE): Starts async POST.
    ///
    public static synchronized void postAsync(final String postURL, final Map<String, String> params, final OnHttpPostTaskCompleted listener)
    {

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(null != listener)
                {
                    // parse returns null for a body that is not a JSON object, so a successful
                    // POST can still report null.
                    JSONObject json = parse(response);
                    listener.onHttpPostTaskCompleted(json);
                    LG.Info(TAG, "POST STATUS: %s", json);
                }
            }
        };

        Response.ErrorListener errResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(null != listener)
                {
                    LG.Error(TAG, "POST FAILED");
                    // Failure is reported as a completion with null first. A server error body is
                    // only logged, and onHttpPostTaskFailed follows only for NoConnectionError.
                    listener.onHttpPostTaskCompleted(null);
                    NetworkResponse response = error.networkResponse;
                    if(error instanceof ServerError && response != null) {
                        try {
                            String res = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            JSONObject obj = new JSONObject(res);
                            LG.Error(TAG, "ERROR JSON IS: %s", obj);


                        } catch (UnsupportedEncodingException e1) {
                            // Couldn't properly decode data to string
                            e1.printStackTrace();
                        } catch (JSONException e2) {
                            // returned data is not JSONObject?
                            e2.printStackTrace();
                        }
                    }

                    if(error instanceof NoConnectionError)
                    {
                        AfApi.NoInternetDetectedMsg errP = new AfApi.NoInternetDetectedMsg(postURL);
                        listener.onHttpPostTaskFailed(errP);
                    }
                }
            }
        };

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, postURL, responseListener, errResponseListener)
        {
            @Override
            protected Map<String, String> getParams()
            {
                // The map is sent as-is as the form-encoded body.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("User-Agent", ANDROID_CHROME_USER_AGENT);
                return headers;
            }
        };

        // POSTs get 5000 ms per attempt, double the JSON GET timeout.
        int timeoutMs = 5000;
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Context con = AFAudioService.api().getAppContext();
        if(con != null)
        {
            REST.get(con).queueRequest(stringRequest);
        }
        else if(null != listener)
        {
            LG.Error(TAG, "CONTEXT IS NULL THIS SHOULD NEVER HAPPEN");
            // Reported synchronously on the caller's thread.
            listener.onHttpPostTaskCompleted(null);
        }
    }

    public static String md5(File f) {

        // A null or missing file yields null rather than a hash.
        if (f == null || !f.exists()) {
            return null;
        }

        MessageDigest digest = null;
        InputStream is = null;

        try {
            is = new FileInputStream(f);
            digest = MessageDigest.getInstance("MD5");

            int bytesRead = 0;
            int byteArraySize = 1024;
            byte[] bytesBuffer = new byte[byteArraySize];

            // Read until end of stream (-1)
            while (bytesRead != -1) {
                // Read bytes from the file into bytes buffer
                bytesRead = is.read(bytesBuffer);

                // if read bytes count bigger than 0 then do digest update operation
                if (bytesRead > 0) {
                    digest.update(bytesBuffer, 0, bytesRead);
                }
            }

            // Get the hash's bytes
            byte[] bytes = digest.digest();

            // The finally block still closes the stream after this return.
            return md5HashToString(bytes);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e2) {
                // ignore close failures
            }
        }

        // Any read or digest failure yields null.
        return null;

    }

    public static String md5HashToString(byte[] message) {
        String hex = "";

        for (int i = 0; i < message.length; i++) {
            // Adding 0x100 forces three hex digits, and dropping the first keeps a zero-padded
            // pair: 0x0A becomes "10a", then "0a".
            hex += Integer.toString((message[i] & 0xff) + 0x100, 16).substring(1);
        }

        // An MD5 digest of 16 bytes yields 32 uppercase hex characters.
        return hex.toUpperCase();
    }
}
