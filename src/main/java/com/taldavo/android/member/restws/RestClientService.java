/*
 * Runs one HTTP request per incoming Intent on the IntentService worker thread and reports the
 * outcome to the caller's ResultReceiver. onHandleIntent reads the target Uri, the verb code, a
 * parameter Bundle and optional credentials from the Intent, then builds the request by verb. For
 * GET and DELETE, attachUriWithQuery puts the parameters in the query string; for the other verbs,
 * createFormRequestBody, createMultiPartRequestBody or a JSON body carries them. Each built
 * request gets the custom headers from addHeaders, Accept-Language when a locale language is
 * known, and a Basic Authorization header when both credentials are present. The OkHttpClient set
 * in onCreate is shared by every request this instance handles. Build or transport failures reach
 * the receiver as code 0 with null data, while a completed exchange sends the HTTP status and the
 * body bytes under REST_RESULT.
 */
package com.taldavo.android.member.restws;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.taldavo.android.member.R;
import com.taldavo.android.member.util.HttpUtils;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.Locale;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * This IntentService is a simple REST client implementation.
 *
 * Callers pass the target URI as the Intent data, the verb in EXTRA_HTTP_VERB, the parameters in
 * EXTRA_PARAMS and a ResultReceiver in EXTRA_RESULT_RECEIVER. The receiver gets the HTTP status
 * code and, when there is a response body, its bytes under REST_RESULT.
 */
public class RestClientService extends IntentService {
    /**
     * Keys of Intent extras read in onHandleIntent; EXTRA_HTTP_VERB holds one of the int verb
     * codes below and falls back to GET when absent.
     */
    public static final String EXTRA_HTTP_VERB = "com.taldavo.android.restws.EXTRA_HTTP_VERB";
    public static final String EXTRA_PARAMS = "com.taldavo.android.restws.EXTRA_PARAMS";
    /**
     * Read only for POST_JSON and PUT_JSON; when it is absent the body is an empty string.
     */
    public static final String EXTRA_JSON_PARAM = "com.taldavo.android.restws.EXTRA_JSON_PARAM";
    public static final String EXTRA_RESULT_RECEIVER = "com.taldavo.android.restws.RESULT_RECEIVER";
    /**
     * Both this and the password extra must be non-null for an Authorization header to be added;
     * either one alone is ignored.
     */
    public static final String EXTRA_HTTP_BASICAUTH_USER = "com.taldavo.android.restws.EXTRA_HTTP_BASICAUTH_USER";
    public static final String EXTRA_HTTP_BASICAUTH_PASSWORD = "com.taldavo.android.restws.EXTRA_HTTP_BASICAUTH_PASSWORD";

    /**
     * Names the key inside EXTRA_PARAMS whose value is a Uri string of the file to upload; only
     * the two multipart verbs read it.
     */
    public static final String EXTRA_FILENAME_PARAM = "com.taldavo.android.restws.EXTRA_FILENAME_PARAM";

    // Sent when a form body would otherwise be empty.
    public static final String DUMMY_KEY = "dummyKey";
    public static final String DUMMY_VALUE = "dummyValue";

    // This extra is on the resultData Bundle.
    public static final String REST_RESULT = "com.taldavo.android.restws.REST_RESULT";
    // All the values of EXTRA_HTTP_VERB
    public static final int GET = 1;
    /**
     * A code outside 1 to 8 matches no switch case, leaves the builder null, and onHandleIntent
     * returns without calling the receiver.
     */
    public static final int POST = 2;
    public static final int PUT = 3;
    public static final int DELETE = 4;
    public static final int POST_MULTIPART = 5;
    public static final int PUT_MULTIPART = 6;
    public static final int POST_JSON = 7;
    public static final int PUT_JSON = 8;

    /**
     * Serves both as the IntentService worker thread name and as the log tag.
     */
    private static final String TAG = RestClientService.class.getName();
    /**
     * Content type of the POST_JSON and PUT_JSON bodies; because the charset parameter is utf-8,
     * RequestBody.create encodes the JSON string as UTF-8.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Set once in onCreate, before any Intent is handled, then reused for every request of this
     * service instance.
     */
    private OkHttpClient httpClient;

    /**
     * IntentService needs a name for its worker thread; the class name is passed.
     */
    public RestClientService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per service instance rather than per Intent, so every queued request goes
        // through the same client.
        httpClient = HttpUtils.getHttpClient(this, true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one Intent at a time in arrival order, so
        // requests from a single instance never run concurrently.
        Uri uri = intent.getData();
        Bundle extras = intent.getExtras();

        // An Intent lacking extras, a data Uri or the receiver key is dropped after logging, and
        // no result is sent.
        if (extras == null || uri == null || !extras.containsKey(EXTRA_RESULT_RECEIVER)) {
            LogUtil.e(TAG, "You did not pass extras or data with the Intent.");
            return;
        }

        // Get extras.
        int httpVerb = extras.getInt(EXTRA_HTTP_VERB, GET);
        // A nested Bundle that may be null; each helper below treats null as having no parameters.
        Bundle params = extras.getParcelable(EXTRA_PARAMS);
        final ResultReceiver resultReceiver = extras.getParcelable(EXTRA_RESULT_RECEIVER);
        final String basicAuthUser = extras.getString(EXTRA_HTTP_BASICAUTH_USER);
        final String basicAuthPassword = extras.getString(EXTRA_HTTP_BASICAUTH_PASSWORD);

        // Support Locale from settings in header.
        String userLocale = null;
        // The Accept-Language value is the language, or language-country when a country is set.
        // For example, language en with country GB gives en-GB, and an empty language leaves
        // userLocale null so the header is not added.
        Locale supportedLocale = com.taldavo.android.member.util.Utils.getSupportedLocale(this);
        if (supportedLocale.getLanguage().length() > 0) {
            userLocale = supportedLocale.getLanguage();
            if (supportedLocale.getCountry().length() > 0) {
                userLocale += "-" + supportedLocale.getCountry();
            }
        }

        // Stays null when httpVerb matches no case; the check after this try relies on that.
        Request.Builder builder = null;
        try {
            String url;
            switch (httpVerb) {
                case GET:
                    // GET and DELETE carry params in the query string. The body verbs below pass
                    // null here, so their Uri is used as given and params go into the body.
                    url = attachUriWithQuery(uri, params);
                    builder = new Request.Builder()
                            .url(url)
                            .get();
                    addHeaders(builder, userLocale);
                    break;

                case POST:
                    url = attachUriWithQuery(uri, null);
                    // A missing or empty Bundle still yields a form body holding the dummy pair;
                    // see createFormRequestBody.
                    FormBody formBody = createFormRequestBody(params);
                    builder = new Request.Builder()
                            .url(url)
                            .post(formBody);
                    addHeaders(builder, userLocale);
                    break;

                case PUT:
                    url = attachUriWithQuery(uri, null);
                    FormBody putBody = createFormRequestBody(params);
                    builder = new Request.Builder()
                            .url(url)
                            .put(putBody);
                    addHeaders(builder, userLocale);
                    break;

                case DELETE:
                    url = attachUriWithQuery(uri, params);
                    builder = new Request.Builder()
                            .url(url)
                            .delete();
                    addHeaders(builder, userLocale);
                    break;

                case POST_MULTIPART:
                    // If this is null or matches no key in params, every entry becomes a plain
                    // text part and no file is attached.
                    String fileNameParam = extras.getString(EXTRA_FILENAME_PARAM);
                    url = attachUriWithQuery(uri, null);
                    MultipartBody multipartBody = createMultiPartRequestBody(fileNameParam, params, getContentResolver());
                    builder = new Request.Builder()
                            .url(url)
                            .post(multipartBody);
                    addHeaders(builder, userLocale);
                    break;

                case PUT_MULTIPART:
                    String fileNameParam2 = extras.getString(EXTRA_FILENAME_PARAM);
                    url = attachUriWithQuery(uri, null);
                    MultipartBody multipartBodyPut = createMultiPartRequestBody(fileNameParam2, params, getContentResolver());
                    builder = new Request.Builder()
                            .url(url)
                            .put(multipartBodyPut);
                    addHeaders(builder, userLocale);
                    break;

                case POST_JSON:
                    url = attachUriWithQuery(uri, null);
                    // The string is sent exactly as passed, with no JSON validation.
                    String jsonParam = extras.getString(EXTRA_JSON_PARAM, "");
                    RequestBody postRequestBody =
                            RequestBody.create(JSON, jsonParam);
                    builder = new Request.Builder()
                            .url(url)
                            .post(postRequestBody);
                    addHeaders(builder, userLocale);
                    break;

                case PUT_JSON:
                    url = attachUriWithQuery(uri, null);
                    // Assigns the jsonParam declared in the POST_JSON case; a local declared in
                    // one case stays in scope for the rest of the switch block.
                    jsonParam = extras.getString(EXTRA_JSON_PARAM, "");
                    RequestBody putRequestBody =
                            RequestBody.create(JSON, jsonParam);
                    builder = new Request.Builder()
                            .url(url)
                            .put(putRequestBody);
                    addHeaders(builder, userLocale);
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, "A UrlEncodedFormEntity was created with an unsupported encoding.", e);
            resultReceiver.send(0, null);
            return;
        } catch (IOException e) {
            LogUtil.e(TAG, "There was a problem when sending the request.", e);
            resultReceiver.send(0, null);
            return;
        } catch (RuntimeException re) {
            LogUtil.e(TAG, "There was a problem when sending the request.", re);
            resultReceiver.send(0, null);
            return;
        }

        if (builder == null) {
            // Unknown verb; nothing to send.
            return;
        }

        try {
            // Add Basic Authentication Header, if callers passed them in as extras.
            if (basicAuthUser != null & basicAuthPassword != null) {
                // Create Basic Auth header using a utility method provided by okhttp
                String authHeaderValue = Credentials.basic(basicAuthUser, basicAuthPassword);
                // header, unlike addHeader, replaces any Authorization value already on the
                // builder.
                builder.header("Authorization", authHeaderValue);
            }

            Request request = builder.build();

            // verbToString maps the multipart and JSON codes to plain POST or PUT, so logs do not
            // tell those variants apart.
            LogUtil.d(TAG, "Executing request: " + verbToString(httpVerb) + ": " + uri.toString() +
                    " Accept-Language=" + userLocale);

            Call call = httpClient.newCall(request);
            // execute blocks until the response headers arrive; this is acceptable here because
            // onHandleIntent already runs off the main thread.
            Response response = call.execute();
            ResponseBody body = response.body();
            // Every HTTP status, including 4xx and 5xx, is forwarded as the result code. Local
            // failures use 0, a value no HTTP status takes, so receivers can tell the two apart.
            int statusCode = response.code();

            LogUtil.d(TAG, "Request complete: Status " + statusCode + " : " + verbToString
                    (httpVerb) + ": " + uri.toString());
            if (body != null) {
                Bundle resultData = new Bundle();
                // bytes reads the whole body into memory and closes it, so the full payload
                // travels inside the result Bundle.
                resultData.putByteArray(REST_RESULT, body.bytes());
                resultReceiver.send(statusCode, resultData);
            } else {
                resultReceiver.send(statusCode, null);
            }
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, "A UrlEncodedFormEntity was created with an unsupported encoding.", e);
            resultReceiver.send(0, null);
        } catch (IOException e) {
            LogUtil.e(TAG, "There was a problem when sending the request.", e);
            resultReceiver.send(0, null);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "There was a problem when sending the request.", e);
            resultReceiver.send(0, null);
        }
    }

    /**
     * Adds the same headers for every verb: the app version, the two supported-version strings and
     * the internal-build flag from resources, and the package name. addHeader appends, so each
     * call adds its own copies.
     */
    private void addHeaders(Request.Builder builder, String userLocale) {
        builder.addHeader("X-Client-Version", Utils.getDefaultAppVersion(getApplicationContext()));
        builder.addHeader("X-Supported-Umbrella-Versions", getResources().getString(R.string
                .supported_umbrella_versions));
        builder.addHeader("X-Supported-OnlineCare-Versions", getResources().getString(R.string
                .supported_onlinecare_versions));
        builder.addHeader("X-Internal-Build", Boolean.toString(getResources().getBoolean(R.bool
                .internal_build)));
        builder.addHeader("X-App-Identifier", getPackageName());

        // Null when the supported locale has an empty language; see onHandleIntent.
        if (userLocale != null) {
            builder.addHeader("Accept-Language", userLocale);
        }
    }

    /**
     * Given a base URI and a set of parameters, this method returns a URI with the
     * parameters as a query string.
     */
    private static String attachUriWithQuery(Uri baseUri, Bundle params) {
        // buildUpon keeps any query already on the base Uri, so the parameters from params are
        // appended after it.
        Uri.Builder builder = baseUri.buildUpon();

        if (params != null) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                // Values are sent through toString; a null value is skipped entirely rather than
                // sent as an empty parameter.
                Object obj = params.get(key);
                if (obj == null) {
                    continue;
                }

                // An array repeats the key once per non-null element; for example, key id with an
                // int array {3, 7} yields id=3&id=7. A List is not an array and is sent through
                // its toString.
                if (obj.getClass().isArray()) {
                    for (int i = 0; i < Array.getLength(obj); i++) {
                        Object e = Array.get(obj, i);
                        if (e != null) {
                            builder.appendQueryParameter(key, e.toString());
                        }
                    }

                } else {
                    // appendQueryParameter percent-encodes both the key and the value.
                    builder.appendQueryParameter(key, obj.toString());
                }
            }
        }

        Uri uri = builder.build();
        return uri.toString();
    }

    /**
     * Used only in log lines; a code with no case gives an empty string.
     */
    private static String verbToString(int verb) {
        String verbStr = "";
        switch (verb) {
            case GET:
                verbStr = "GET";
                break;
            case PUT:
                verbStr = "PUT";
                break;
            case POST:
                verbStr = "POST";
                break;
            case DELETE:
                verbStr = "DELETE";
                break;
            case PUT_JSON:
                verbStr = "PUT";
                break;
            case PUT_MULTIPART:
                verbStr = "PUT";
                break;
            case POST_JSON:
                verbStr = "POST";
                break;
            case POST_MULTIPART:
                verbStr = "POST";
                break;
        }
        return verbStr;
    }

    /**
     * This helper method creates a multipart request body for okhttp3. The value of the
     * fileNameParam entry in the params Bundle is expected to be a URI of the file to attach.
     *
     * @return MultipartBody
     * @throws java.io.UnsupportedEncodingException
     */
    private static MultipartBody
    createMultiPartRequestBody(String fileNameParam, Bundle params, ContentResolver
            contentResolver)
            throws UnsupportedEncodingException {
        // FORM sets the multipart/form-data content type, under which each part carries its own
        // name.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        if (params != null) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                Object obj = params.get(key);
                if (obj == null) {
                    continue;
                }
                // Only the entry whose key equals fileNameParam is treated as a file. Its value is
                // parsed as a Uri, resolved to a display name and a full path through the content
                // resolver, and sent as a file part with no media type.
                if (key.equals(fileNameParam)) {
                    try {
                        Uri uri = Uri.parse(obj.toString());
                        String fileName = Utils.getNameFromUri(uri, contentResolver);
                        String filePath = Utils.getFullPathFromUri(uri, contentResolver);

                        // Attach the file to the request body.
                            builder.addFormDataPart(key, fileName,
                                    RequestBody.create(null, new File(filePath)));

                    } catch (IllegalArgumentException re) {
                        // Logged and rethrown, so onHandleIntent catches it as a RuntimeException
                        // and reports code 0.
                        LogUtil.e(TAG, "illegal argument", re);
                        throw re;
                    }
                } else if (obj.getClass().isArray()) {
                    // An array becomes one text part per non-null element, all under the same
                    // name.
                    for (int i = 0; i < Array.getLength(obj); i++) {
                        Object e = Array.get(obj, i);
                        if (e != null) {
                            builder.addFormDataPart(key, e.toString());
                        }
                    }
                } else {
                    builder.addFormDataPart(key, obj.toString());
                }
            }
        }

        return builder.build();
    }

    /**
     * This method accepts a Bundle and adds its keys and values to a form request body; it's
     * expected to be used for a POST or PUT.
     *
     * @return RequestBody
     */
    private static FormBody
    createFormRequestBody(Bundle params) {
        // Cleared as soon as any real pair is added. A Bundle whose values are all null, or are
        // only empty or all-null arrays, still counts as empty.
        boolean addDummy = true;

        FormBody.Builder builder = new FormBody.Builder();

        if (params != null && !params.isEmpty()) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                Object obj = params.get(key);
                if (obj == null) {
                    continue;
                }
                if (obj.getClass().isArray()) {
                    for (int i = 0; i < Array.getLength(obj); i++) {
                        Object e = Array.get(obj, i);
                        if (e != null) {
                            addDummy = false;
                            builder.add(key, e.toString());
                        }
                    }

                } else {
                    addDummy = false;
                    builder.add(key, obj.toString());
                }
            }
        }
        // For example, a null Bundle, an empty Bundle, or one holding only a null value each give
        // the body dummyKey=dummyValue.
        if (addDummy) {
            //only if there were no other entries do we need the dummy
            builder.add(DUMMY_KEY, DUMMY_VALUE);
        }

        // FormBody url-encodes the names and values and uses the application/x-www-form-urlencoded
        // content type.
        return builder.build();
    }
}
