package com.taldavo.android.member.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.providers.ProviderSearchResult;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.fragment.ProviderInfoResponderFragment;

import java.io.Closeable;
import java.io.IOException;
import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens and the REST layer: formatting, parsing, device state and
 * form validation.
 */
public class Utils {

    private static final String LOG_TAG = Utils.class.getName();

    private static final String PREFS_NAME = "MyPrefsFile";
    private static final String ONLINE_CARE_BASE_URL = "online_care_base_url";

    /**
     * ISO 8601 date-time with a numeric offset, e.g. "2024-05-01T10:30:00-0400".
     */
    private static final String ISO_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String DOB_FORMAT = "yyyy-MM-dd";
    private static final String NAME_ON_CARD_PATTERN = "[\\p{L} .'-]+";

    /**
     * The service base URL: the "online_care_base_url" setting of the app's preferences, or the
     * string resource of the same name when it is not set.
     */
    public static String getOnlineCareBaseUrl(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(ONLINE_CARE_BASE_URL, context.getString(R.string.online_care_base_url));
    }

    public static String getDefaultAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(LOG_TAG, "no package info", e);
            return "";
        }
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceOS() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * The app's files directory, with a trailing "/".
     */
    public static String getAndroidInternalMemDir(Context context) {
        return context.getFilesDir().toString() + "/";
    }

    /**
     * The locale of the resources the app shows.
     */
    public static Locale getSupportedLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * The time zone in which the member's dates and times are shown and sent: the device's.
     */
    public static TimeZone getMemberTimeZone(Context context) {
        return TimeZone.getDefault();
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static String[] stringArrayListToArray(ArrayList<String> list) {
        return list.toArray(new String[list.size()]);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html);
    }

    /**
     * Formats a java.text.MessageFormat pattern ("{0}") in the supported locale.
     */
    public static String formatMessage(Context context, String format, Object... args) {
        return new MessageFormat(format, getSupportedLocale(context)).format(args);
    }

    /**
     * As formatMessage, with the dates and times of the pattern shown in the given time zone.
     */
    public static String formatMessageTimeZone(Context context, TimeZone timeZone, String format, Object... args) {
        MessageFormat messageFormat = new MessageFormat(format, getSupportedLocale(context));
        for (Format argFormat : messageFormat.getFormats()) {
            if (argFormat instanceof DateFormat) {
                ((DateFormat) argFormat).setTimeZone(timeZone);
            }
        }
        return messageFormat.format(args);
    }

    /**
     * Formats a java.util.Formatter pattern ("%s") in the supported locale.
     */
    public static String formatString(Context context, String format, Object... args) {
        return String.format(getSupportedLocale(context), format, args);
    }

    public static String formatISODateTime(Date date, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(ISO_DATE_TIME_FORMAT, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /**
     * Parses an ISO 8601 date-time whose offset is "Z", "+hh:mm" or "+hhmm".
     *
     * @return the date, or null when the text does not parse
     */
    public static Date parseISODateTime(String text) {
        String normalized = text.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        try {
            return new SimpleDateFormat(ISO_DATE_TIME_FORMAT, Locale.US).parse(normalized);
        } catch (ParseException e) {
            LogUtil.w(LOG_TAG, "not an ISO date-time: " + text);
            return null;
        }
    }

    /**
     * The long date of an appointment in the member's time zone, e.g. "Monday, May 6, 2024".
     * parseAppointmentDate reads it back.
     */
    public static String formatAppointmentDate(Context context, Date date) {
        return getAppointmentDateFormat(context).format(date);
    }

    /**
     * @return the date, or null when the text was not made by formatAppointmentDate
     */
    public static Date parseAppointmentDate(Context context, String text) {
        try {
            return getAppointmentDateFormat(context).parse(text);
        } catch (ParseException e) {
            LogUtil.w(LOG_TAG, "not an appointment date: " + text);
            return null;
        }
    }

    private static DateFormat getAppointmentDateFormat(Context context) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.FULL, getSupportedLocale(context));
        format.setTimeZone(getMemberTimeZone(context));
        return format;
    }

    /**
     * The time of day in the device's 12/24-hour style.
     */
    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /**
     * The short date style of the device.
     */
    public static DateFormat getDateFormat(Context context) {
        return android.text.format.DateFormat.getDateFormat(context);
    }

    /**
     * Parses a date of birth as the server sends it ("yyyy-MM-dd").
     *
     * @return the date, or null when the text does not parse
     */
    public static Date convertDateString(Context context, String dob) {
        try {
            return new SimpleDateFormat(DOB_FORMAT, getSupportedLocale(context)).parse(dob);
        } catch (ParseException e) {
            LogUtil.w(LOG_TAG, "not a date of birth: " + dob);
            return null;
        }
    }

    /**
     * First name, middle initial when there is one, and last name, separated by spaces.
     */
    public static String getFullName(Context context, String firstName, String middleInitial, String lastName) {
        StringBuilder name = new StringBuilder(firstName).append(" ");
        if (!isBlank(middleInitial)) {
            name.append(middleInitial).append(" ");
        }
        return name.append(lastName).toString();
    }

    public static String getFormattedPhoneNumber(Context context, String phoneNumber) {
        return PhoneNumberFormatter.getInstanceForLocale(getSupportedLocale(context)).displayStringForDigits(phoneNumber);
    }

    /**
     * Obscures a specialty key before it goes to an outside tracker: the hex form of its hash.
     */
    public static String obfuscateSpecialtyKey(String specialtyKey) {
        return Integer.toHexString(specialtyKey.hashCode());
    }

    /**
     * State codes of the installation by state name, e.g. "Massachusetts" to "MA".
     */
    public static Map<String, String> getStates() {
        Map<String, String> states = new HashMap<>();
        for (State state : MemberAppData.getInstance().getInstallationConfiguration().getStates()) {
            states.put(state.getName(), state.getCode());
        }
        return states;
    }

    /**
     * @return the code of the named state, or null when the installation has no such state
     */
    public static String getStateCode(String stateName) {
        return getStates().get(stateName);
    }

    /**
     * A Provider with the fields of a search result. Both come as the server's provider JSON, so
     * the search result's JSON is read as a Provider after its specialty, image and availability
     * have been put under the Provider's keys.
     */
    public static Provider convertSearchedProviderToProvider(ProviderSearchResult searchedProvider) {
        Gson gson = new Gson();
        JsonObject provider = gson.toJsonTree(searchedProvider).getAsJsonObject();
        JsonObject specialty = new JsonObject();
        specialty.addProperty("key", searchedProvider.getSpecialty().getResourceKey());
        specialty.addProperty("title", searchedProvider.getSpecialty().getName());
        provider.add("specialty", specialty);
        provider.addProperty("providerImageURL", searchedProvider.getImageUrl());
        provider.add("mobileAvailability", provider.get("visibility"));
        return gson.fromJson(provider, Provider.class);
    }

    /**
     * Requests the provider's info (without availability) for the activity, which implements
     * ProviderInfoResponderFragment.OnProviderInfoUpdatedListener. A request still under the tag
     * is dropped.
     */
    public static void fetchProviderInfo(Provider provider, FragmentActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ProviderInfoResponderFragment responder = (ProviderInfoResponderFragment) fm.findFragmentByTag(tag);
        if (responder != null) {
            ft.remove(responder);
        }
        ft.add(ProviderInfoResponderFragment.newInstance(provider, false, "", true), tag);
        ft.commitAllowingStateLoss();
    }

    public static boolean checkForFrontCamera(PackageManager packageManager) {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static boolean isInternetConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Hides the soft keyboard; with no view given, the one of the activity's window.
     */
    public static void hideKeyboard(Activity activity, View view) {
        View target = view != null ? view : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    /**
     * Postal codes are digits in the United States and letters and digits elsewhere.
     */
    public static void setInputType(Context context, TextView zipCodeView) {
        if (Locale.US.getCountry().equals(getSupportedLocale(context).getCountry())) {
            zipCodeView.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            zipCodeView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }
    }

    /**
     * Sets the message as the field's error when it holds fewer than minLength characters.
     */
    public static boolean validateHasText(Context context, EditText editText, int messageResId, int minLength) {
        return validate(context, editText, messageResId, editText.getText().toString().trim().length() >= minLength);
    }

    /**
     * An address line must have text when required; an optional one may stay empty.
     */
    public static boolean validateAddress(Context context, EditText editText, int messageResId, boolean required) {
        return validate(context, editText, messageResId, !required || !isBlank(editText.getText().toString()));
    }

    /**
     * The name on a card is letters, spaces, periods, apostrophes and hyphens.
     */
    public static boolean validateNameOnCreditCard(Context context, EditText editText, int messageResId) {
        return validate(context, editText, messageResId, editText.getText().toString().trim().matches(NAME_ON_CARD_PATTERN));
    }

    private static boolean validate(Context context, EditText editText, int messageResId, boolean valid) {
        editText.setError(valid ? null : context.getString(messageResId));
        return valid;
    }

    public static String getNameFromUri(Uri uri, ContentResolver contentResolver) {
        String name = queryColumn(uri, contentResolver, OpenableColumns.DISPLAY_NAME);
        return name != null ? name : uri.getLastPathSegment();
    }

    /**
     * The file path behind a file or media URI.
     */
    public static String getFullPathFromUri(Uri uri, ContentResolver contentResolver) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        return queryColumn(uri, contentResolver, MediaStore.MediaColumns.DATA);
    }

    public static String getMimeTypeFromUri(Uri uri, Context context) {
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType == null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase(Locale.US));
        }
        return mimeType;
    }

    private static String queryColumn(Uri uri, ContentResolver contentResolver, String column) {
        String value = null;
        Cursor cursor = contentResolver.query(uri, new String[] {column}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }

    /** Closes a stream, logging a failure to close instead of throwing it. */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtil.e(LOG_TAG, "could not close stream. exception = " + e.getMessage());
        }
    }
}
