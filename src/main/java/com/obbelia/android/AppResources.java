/*
 * Finds images and localized strings and reads them from zip archives in the app's files
 * directory. Those archives are a downloaded bundle, an init zip assembled from byte arrays in
 * generated classes, and an optional versioned translation zip. openResource is the common entry
 * point: it tries the downloaded bundle first, then falls back to the init zip, which is rebuilt
 * only when its stored MD5 digest differs from the expected one. getString builds an ordered list
 * of candidate strings.xml files for the current locale and operator, scans them with an XML pull
 * parser and caches hits, while getDrawable caches decoded images. All state is static and shared,
 * so setResourcePath and switchToVersion clear the string cache and the remembered locale to force
 * the next lookup to rebuild the file list.
 */
package com.obbelia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppResources {

    /**
     * Translation version in use; 120413 means the built-in resources, and switchToVersion ignores
     * any request below the current value.
     */
    public static int version = 120413;
    /**
     * Prefix put before every resource entry name; setResourcePath keeps it ending in '/', and
     * openZipEntry drops its first character to form the zip entry name.
     */
    public static String resourcePath = "/obbelia_res/";
    /**
     * Translation archive opened by switchToVersion; while it is null, strings are read through
     * openResource instead.
     */
    private static ZipFile resourceZip;
    /**
     * Both caches are keyed by name and are WeakHashMaps, so an entry can vanish once its key
     * string is no longer referenced; a miss simply reloads from the files.
     */
    private static WeakHashMap drawableCache = new WeakHashMap();
    private static WeakHashMap stringCache = new WeakHashMap();
    /**
     * Paths of strings.xml files known to exist for the current locale, most specific first,
     * filled by loadStringFiles and searched in order by getString.
     */
    private static java.util.List resourceFiles = new ArrayList();
    /**
     * Locale the cache and file list were built for; null forces getString to rebuild both on its
     * next call.
     */
    private static Locale locale;

    /**
     * Reapplies a path saved in preferences; an absent or empty value leaves the current path
     * unchanged.
     */
    public static void restoreResourcePath(Context ctx) {
        String path = ctx.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE).getString("resouce_path", null);
        if (!TextUtils.isEmpty(path)) {
            setResourcePath(path);
        }
    }

    public static String getResourcePath() {
        return resourcePath;
    }

    /**
     * An empty path throws here because charAt(-1) is out of range; the trailing slash lets later
     * concatenations such as path + "drawable-mdpi/" form valid names, and clearing the locale
     * makes getString rebuild its file list with the new prefix.
     */
    public static void setResourcePath(String path) {
        if (path.charAt(path.length() - 1) != '/') {
            path += '/';
        }
        ObbeliaLog.debug("Resource path: " + path);
        stringCache.clear();
        locale = null;
        resourcePath = path;
    }

    /**
     * Tries each density folder in order, opening "<resourcePath><folder><name>.png" until one
     * exists; on an hdpi screen, for example, drawable-hdpi/icon.png is tried before
     * drawable-mdpi/icon.png. Returns null when none is found.
     */
    private static Bitmap loadBitmap(Context ctx, String name) {
        InputStream is = null;
        if (!TextUtils.isEmpty("")) {
            for (String folder : getDrawableFolders(ctx, "")) {
                is = openResource(ctx, resourcePath + folder + name + ".png");
                if (is != null) {
                    DebugLog.logDebug("Loaded image: " + resourcePath + folder + name + ".png");
                    break;
                }
            }
        }
        if (is == null) {
            for (String folder : getDefaultDrawableFolders(ctx)) {
                is = openResource(ctx, resourcePath + folder + name + ".png");
                if (is != null) {
                    DebugLog.logDebug("Loaded image: " + resourcePath + folder + name + ".png");
                    break;
                }
            }
        }
        if (is == null) {
            DebugLog.logError("Couldn't load image: " + resourcePath + resourcePath + name + ".png");
            return null;
        }
        // decodeStream yields null for data that is not a decodable image, and getDrawable treats
        // that the same as a missing file.
        Bitmap result = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * getDrawable
     * @param context context
     * @param file - image name without the ".png" extension, looked up in the drawable folders
     * @return drawable, or null if the image could not be loaded
     */
    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Context context, String file) {
        // A cache hit returns the same Drawable instance to every caller, so callers share its
        // state.
        Drawable result = (Drawable) drawableCache.get(file);
        if (result == null) {

            Bitmap bitmap = loadBitmap(context, file);
            if (bitmap == null) {
                return null;
            }
            // A nine-patch PNG carries its stretch chunk in the decoded bitmap and becomes a
            // NinePatchDrawable with empty padding; a plain bitmap is instead scaled to the
            // default display's density.
            byte[] chunk = bitmap.getNinePatchChunk();
            boolean isNinePatch = NinePatch.isNinePatchChunk(chunk);
            if (isNinePatch) {
                result = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
            } else {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display defaultDisplay = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                defaultDisplay.getMetrics(metrics);
                bitmapDrawable.setTargetDensity(metrics);
                result = bitmapDrawable;
            }
            drawableCache.put(file, result);
        }
        return result;
    }

    /**
     * A name missing from the cache is looked up in each file of resourceFiles in order, so a more
     * specific file wins; a name found nowhere yields the literal "NULL". Placeholders %0%, %1%,
     * ... are replaced by params by position, so "Hi %0%" with "Ann" becomes "Hi Ann", while a
     * missing placeholder or a null param is only logged.
     */
    public static String getString(Context ctx, String name, String ... params) {
        String result = null;

        Locale systemLocale = ctx.getResources().getConfiguration().locale;
        // locale is null at start and after a reset, so the first call always builds the file
        // list.
        if (!systemLocale.equals(locale)) {
            stringCache.clear();
            locale = systemLocale;
            OperatorInfo operatorInfo = DeviceInfo.getOperatorInfo(ctx);
            // Each code is zero-padded to three digits, so mcc 250 with mnc 1 gives "250001".
            String mccMnc = String.format("%03d%03d", operatorInfo.mcc, operatorInfo.mnc);
            loadStringFiles(ctx, systemLocale, mccMnc);
        }

        result = (String) stringCache.get(name);
        if (result == null) {
            for (Object resourceFile : resourceFiles) {
                // The file is reopened for every lookup; findString closes it and caches the value
                // it finds.
                InputStream is = openLocaleStream(ctx, (String)resourceFile);
                String value = findString(is, name);
                if (value != null) {
                    result = value;
                    break;
                }
            }
        }

        if (result == null) {
            result = "NULL";
        } else {
            for (int i = 0; i < params.length; i++) {
                String key = '%' + String.valueOf(i) + '%';
                if (result.indexOf(key) < 0 || params[i] == null) {
                    DebugLog.logError("Param " + key + " isn't found in string " + name + ".");
                } else {
                    result = result.replace(key, params[i]);
                }
            }
        }
        return result;
    }

    /**
     * Candidate paths go from most to least specific, and only those that can be opened are kept,
     * in that order. For language ru, country RU and mccMnc "250001" they are
     * values-ru-rRU-oper250001, values-ru-oper250001, values-en-oper250001, values-ru-rRU,
     * values-ru and values-en, each ending in /strings.xml.
     */
    private static void loadStringFiles(Context ctx, Locale systemLocale, String mccMnc) {
        resourceFiles.clear();
        List files = new ArrayList();
        String mccmncSuffix = "-oper" + mccMnc;
        String langSuffix = "-" + systemLocale.getLanguage();
        String regionSuffix = "-r" + systemLocale.getCountry();
        // Entries in an open translation zip always use the fixed "/obbelia_res/" layout, whatever
        // resourcePath is.
        String prefix = resourceZip == null ? AppResources.resourcePath : "/obbelia_res/";
        if (!TextUtils.isEmpty(mccMnc)) {
            //<prefix>values-%lang%-r%region%-oper%mccmnc%/strings.xml
            files.add(prefix + "values" + langSuffix + regionSuffix + mccmncSuffix + "/strings.xml");
            //<prefix>values-%lang%-oper%mccmnc%/strings.xml
            files.add(prefix + "values" + langSuffix + mccmncSuffix + "/strings.xml");
            //<prefix>values-en-oper%mccmnc%/strings.xml
            files.add(prefix + "values" + "-en" + mccmncSuffix + "/strings.xml");
        }
        if (!TextUtils.isEmpty("")) {

            files.add(prefix + "values-" + langSuffix + regionSuffix + "/strings.xml");
            files.add(prefix + "values-" + langSuffix + "/strings.xml");
            files.add(prefix + "values-" + "-en" + "/strings.xml");
        }
        //<prefix>values-%lang%-r%region%/strings.xml
        files.add(prefix + "values" + langSuffix + regionSuffix + "/strings.xml");
        //<prefix>values-%lang%/strings.xml
        files.add(prefix + "values" + langSuffix + "/strings.xml");
        //<prefix>values-en/strings.xml
        files.add(prefix + "values" + "-en" + "/strings.xml");

        // Opening each candidate only checks that it exists, so the stream is closed right away.
        for (Object file: files) {
            InputStream is = openLocaleStream(ctx, (String)file);
            if (is != null) {
                resourceFiles.add(file);
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Steps through parser events until a start tag named "string" (any case) has a name attribute
     * equal to name, then returns its text and caches it. A parse error ends the search and
     * returns null; the stream is closed in the finally block.
     */
    private static String findString(InputStream is, String name) {
        XmlPullParser parser = null;
        String result = null;
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, /*encoding*/null);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("string")) {
                    if (name.equals(parser.getAttributeValue(null, "name"))) {
                        result = parser.nextText();
                        stringCache.put(name, result);
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static InputStream openBundleEntry(Context ctx, String name) {
        return openZipEntry(ctx, "obbelia_bundle.zip", name);
    }

    /**
     * The archive is reopened on every call, and null is returned when it can't be opened or lacks
     * the entry. The leading character of name is dropped because entry names have no leading
     * slash, so "/obbelia_res/values-en/strings.xml" is looked up as
     * "obbelia_res/values-en/strings.xml". The caller owns the returned stream and must close it
     * to release the archive.
     */
    private static InputStream openZipEntry(Context ctx, String zipName, String name) {
        InputStream result = null;
        String path = ctx.getFilesDir().getAbsolutePath() + File.separator + zipName;
        ZipFile zip = null;
        try {
            zip = new ZipFile(path);
        } catch (IOException e) {
            return null;
        }
        ZipEntry entry = zip.getEntry(name.substring(1));
        if (entry != null) {
            try {
                // Closing the entry's stream also closes the archive it was read from.
                final ZipFile archive = zip;
                result = new FilterInputStream(zip.getInputStream(entry)) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        archive.close();
                    }
                };
            } catch (IOException e) {
            }
        }
        // No stream was handed out, so nothing else will close the archive.
        if (result == null) {
            try {
                zip.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * The init zip counts as outdated when it is missing, when the digest saved at the last
     * extraction differs from DATA in the generated Digest class, or when that class or field
     * can't be read; each case forces re-extraction.
     */
    private static boolean isBundleOutdated(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
        File initZip = new File(ctx.getFilesDir().getAbsolutePath() + File.separator + "obbelia_init.zip");
        if (!initZip.exists()) {
            return true;
        }

        String currentDigest = prefs.getString("digest", null);
        try {
            Class cls = Class.forName("com.obbelia.android.res.Digest");
            String expectedDigest = (String)cls.getField("DATA").get(null);
            ObbeliaLog.debug("Expected bundle digest: " + expectedDigest + ", current digest: " + currentDigest);
            return !expectedDigest.equals(currentDigest);

        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Rewrites the init zip by concatenating the DATA arrays of Resources0, Resources1 and so on,
     * while hashing the same bytes with MD5. The loop stops at the first class that can't be
     * found, so fewer than 50 parts is acceptable. The hex digest is then saved so that the next
     * isBundleOutdated call matches, and the requested entry is opened from the result.
     */
    private static InputStream extractInitBundle(Context ctx, String name) {
        File extracted = new File(ctx.getFilesDir().getAbsolutePath() + File.separator + "obbelia_init.zip");
        if (isBundleOutdated(ctx)) {
            ObbeliaLog.debug("Writing bundle to " + extracted.getAbsolutePath());
            OutputStream out = null;
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
                md.reset();
                out = new BufferedOutputStream(new FileOutputStream(extracted), 4096);
                for (int i = 0; i < 50; i++) {
                    Class cls = Class.forName("com.obbelia.android.res.Resources" + i);
                    byte[] data = (byte[])cls.getField("DATA").get(null);
                    md.update(data);
                    out.write(data);
                }
            } catch (ClassNotFoundException e) {
            } catch (IOException e) {
                // A partly written file is removed; because a missing init zip counts as outdated,
                // the next call rebuilds it.
                if (extracted.exists()) {
                    extracted.delete();
                }
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            } catch (NoSuchAlgorithmException e) {
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
            String digestString = HexEncoder.encode(md.digest());
            ctx.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE).edit().putString("digest", digestString).commit();
            ObbeliaLog.debug("Saved bundle digest: " + digestString);
        }
        return openZipEntry(ctx, "obbelia_init.zip", name);
    }

    /**
     * The downloaded bundle takes precedence; only when it is absent or lacks the entry is the
     * init zip consulted, which may trigger extraction.
     */
    public static InputStream openResource(Context ctx, String name) {
        InputStream bundleStream = openBundleEntry(ctx, name);
        if (bundleStream == null) {
            return extractInitBundle(ctx, name);
        }
        return bundleStream;
    }

    /**
     * Streams from the open translation zip are not wrapped to close the archive, because
     * resourceZip stays shared until switchToVersion replaces it.
     */
    private static InputStream openLocaleStream(Context ctx, String fileName) {
        if (resourceZip == null) {
            return openResource(ctx, fileName);
        } else {
            ZipEntry zipEntry = resourceZip.getEntry(fileName.substring(1));
            InputStream result = null;
            if (zipEntry != null) {
                try {
                    result = resourceZip.getInputStream(zipEntry);
                } catch (IOException e) {}
            }
            return result;
        }
    }

    private static String[] getDefaultDrawableFolders(Context context) {
        return getDrawableFolders(context, null);
    }

    /**
     * Returns density folders best first, always ending with mdpi; an xhdpi screen gives
     * drawable-xhdpi/, drawable-hdpi/, drawable-mdpi/. A non-empty qualifier is inserted after
     * "drawable", so "land" gives "drawable-land-hdpi/".
     */
    private static String[] getDrawableFolders(Context context, String qualifier) {
        String folder = "drawable";
        if (qualifier != null && !TextUtils.isEmpty(qualifier)) {
            folder += "-" + qualifier;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);

        try {
            // Density values are read by reflection; if any field is missing, the exception leads
            // to the mdpi-only list, which is also what medium and other densities get.
            int dpi = DisplayMetrics.class.getField("densityDpi").getInt(metrics);
            int high = DisplayMetrics.class.getField("DENSITY_HIGH").getInt(null);
            int low = DisplayMetrics.class.getField("DENSITY_LOW").getInt(null);
            int xhigh = DisplayMetrics.class.getField("DENSITY_XHIGH").getInt(null);
            if (dpi == xhigh) {
                return new String[]{folder + "-xhdpi/", folder + "-hdpi/", folder + "-mdpi/"};
            } else if (dpi == high || dpi == xhigh) {
                return new String[]{folder + "-hdpi/", folder + "-mdpi/"};
            } else if (dpi == low) {
                return new String[]{folder + "-ldpi/", folder + "-mdpi/"};
            }
        } catch (Exception e) {
            // fallback
        }
        return new String[]{folder + "-mdpi/"};
    }

    /**
     * Requests below the current version are ignored. A higher version is saved as translate_ver
     * and recorded in statistics, and the method returns if that version is already active.
     * Version 120413 drops the translation zip and returns to built-in strings. Any other version
     * opens obbelia_values<ver>.zip if it exists, or else starts a download whose response calls
     * back here once the file is saved.
     */
    public static void switchToVersion(Context ctx, int ver) {
        if (version > ver) {
            return;
        }

        DebugLog.logDebug("Resources.switchToVersion  ver = " + ver);
        if (resourceZip != null) {
            DebugLog.logDebug("Resource file: " + resourceZip.toString());
        }
        SharedPreferences prefs = ctx.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
        int savedVersion = prefs.getInt("translate_ver", 120413);
        if (savedVersion < ver) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("translate_ver", ver);
            EditorCommitter.applyEditor(editor);
        }
        Statistics.addParameter("translation version", Integer.toString(ver));
        if (ver == version) {
            return;
        }

        if (ver == 120413) {
            resourceZip = null;
            stringCache.clear();
        } else {
            File zipFile = getValuesZipFile(ctx, ver);
            if (zipFile.exists()) {
                version = ver;
                try {
                    // The new archive is opened before the old one is closed, so resourceZip never
                    // points at a closed archive; clearing locale makes loadStringFiles rebuild
                    // its list against the new zip.
                    ZipFile previous = resourceZip;
                    resourceZip = new ZipFile(zipFile);
                    stringCache.clear();
                    locale = null;
                    if (previous != null) {
                        previous.close();
                    }
                } catch (IOException ioe) {
                    DebugLog.logInfo("Can't read zip file, fallback to built-in resources.");
                    version = 120413;
                }
            } else {
                new TranslationDownloader(ctx, ver).downloadTranslations();
            }
        }
    }

    /**
     * When nothing is saved, the default equals the initial version, so switchToVersion only
     * records the statistics parameter and returns.
     */
    public static void loadSavedVersion(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
        int savedVersion = prefs.getInt("translate_ver", 120413);
        switchToVersion(ctx, savedVersion);
    }

    /**
     * TranslationDownloader writes to this same path, which is where switchToVersion looks for the
     * file.
     */
    static File getValuesZipFile(Context ctx, int ver) {
        return ctx.getFileStreamPath("obbelia_values" + ver + ".zip");
    }

    /**
     * The cast truncates toward zero: 10dp at density 1.5 gives 15, and 1dp at density 0.75 gives
     * 0.
     */
    public static int dpToPx(Context ctx, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    public static String getBundleVersion(Context ctx) {
        return ctx.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE).getString("bundle_version", null);
    }

    /**
     * When the given operator differs from the one stored with the bundle, the downloaded bundle
     * is deleted and its version and codes are forgotten, so getBundleVersion returns null. With
     * nothing stored, the -1 defaults differ from any real code, so this happens on every call
     * until saveBundleVersion stores codes.
     */
    public static void checkOperator(Context ctx, int mcc, int mnc) {
        SharedPreferences prefs = ctx.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
        if (prefs.getInt("mcc", -1) != mcc || prefs.getInt("mnc", -1) != mnc) {
            File old = new File(getBundlePath(ctx));
            if (old.exists()) {
                old.delete();
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("bundle_version")
                    .remove("mcc")
                    .remove("mnc");
            EditorCommitter.applyEditor(editor);
        }
    }

    public static void saveBundleVersion(Context ctx, String bundleVersion, int mcc, int mnc, String mccMnc) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE).edit();
        boolean valid = true;
        if (!TextUtils.isEmpty(mccMnc)) {
        }
        // A version is kept only with a non-empty value and non-negative codes; otherwise all
        // three keys are cleared so that no stale pairing survives.
        if (!TextUtils.isEmpty(bundleVersion) && valid && mcc >= 0 && mnc >= 0) {
            editor.putString("bundle_version", bundleVersion);
            editor.putInt("mcc", mcc);
            editor.putInt("mnc", mnc);
        } else {
            editor.remove("bundle_version");
            editor.remove("mcc");
            editor.remove("mnc");
        }
        EditorCommitter.applyEditor(editor);
    }

    /**
     * openBundleEntry reads the bundle from this same file.
     */
    public static String getBundlePath(Context ctx) {
        return ctx.getFilesDir().getAbsolutePath() + File.separator + "obbelia_bundle.zip";
    }
}
