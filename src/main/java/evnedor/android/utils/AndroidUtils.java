package evnedor.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import evnedor.commons.utils.StringUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class AndroidUtils {
    private static final String TAG = "AndroidUtils";

    /**
     * Release name, then API level in parentheses, e.g. "13 (33)".
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Version name, then version code in parentheses, e.g. "2.1.0 (45)". Returns null if the app's
     * own package can't be found.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName
                    + " (" + CompatibilityUtils.getAppVersionCode(context) + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Timber.tag(TAG).e(e);
            return null;
        }
    }

    /**
     * Reads the label through its string resource id, so it follows the current locale. Returns
     * null if the package lookup fails.
     */
    public static String getApplicationName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return context.getString(packageInfo.applicationInfo.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.tag(TAG).e(e);
            return null;
        }
    }

    public static String getCountryCode(Context context) {
        // Tenta obter o país pela rede, depois pelo SIM e, por fim, pelo locale do dispositivo
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getNetworkCountryIso();
        if (StringUtils.isNotBlank(countryCode)) {
            return countryCode;
        }
        countryCode = tm.getSimCountryIso();
        if (StringUtils.isNotBlank(countryCode)) {
            return countryCode;
        }

        // This may be an empty string when the default locale has no country.
        return Locale.getDefault().getCountry();
    }

    /**
     * appsExternos is a JSON object keyed by content type. Each value is an ordered list of
     * preferred packages, and the first one able to handle the intent is forced. It is ignored
     * when contentType is blank, and no package is set when none of them match.
     */
    public static void openUri(Context context, Uri uri, String contentType, String appsExternos) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        // Lets the receiving app read content URIs, such as FileProvider ones.
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (StringUtils.isBlank(contentType)) {
            it.setData(uri);
        } else {
            it.setDataAndType(uri, contentType);
            if (appsExternos != null) {
                JsonObject json = JsonParser.parseString(appsExternos).getAsJsonObject();
                JsonArray packageAtual = json.getAsJsonArray(contentType);
                if (packageAtual != null && !packageAtual.isEmpty()) {
                    // Only activities matching this exact data and type count, so listed packages
                    // that aren't installed are skipped.
                    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(it, 0);
                    for (int i = 0; i < packageAtual.size(); i++) {
                        String packageName = packageAtual.getAsString(i);
                        if (contains(list, packageName)) {
                            it.setPackage(packageName);
                            break;
                        }
                    }
                }
            }
        }
        context.startActivity(it);
    }

    /**
     * Matches on the resolving activity's package name only.
     */
    private static boolean contains(List<ResolveInfo> list, String packageName) {
        for (ResolveInfo info : list) {
            if (StringUtils.equals(info.activityInfo.packageName, packageName)) {
                return true;
            }
        }
        return false;
    }
}
