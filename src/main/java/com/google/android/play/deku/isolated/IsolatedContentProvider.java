/*
 * Bootstraps code from the gpdeku split when the provider is created. On API 33 and above it
 * locates the split, builds a native library search path and loads DekuLifecycleManager through an
 * IsolatedClassLoader parented to the app's loader. It then constructs the manager with the
 * application context and calls initialize. The instance is kept statically for query, which asks
 * it reflectively for an experiment-data cursor.
 */
package com.google.android.play.deku.isolated;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class IsolatedContentProvider extends ContentProvider {
    private static final String DEKU_LIFECYCLE_MANAGER_CLASS = "com.google.android.play.deku.DekuLifecycleManager";
    private static final String DEKU_MAIN_SPLIT_NAME = "gpdeku";
    private static final String TAG = "IsolatedDekuContentProv";
    /**
     * Set only after initialize returns, so it stays null if bootstrap failed; onCreate skips
     * bootstrap once it is set.
     */
    private static Object isolatedManagerInstance;

    /* Deku split library paths come first, followed by the app's own native and split paths. */
    static String buildLibrarySearchPath(ApplicationInfo applicationInfo) {
        ArrayList<String> dekuPaths = new ArrayList<>();
        ArrayList<String> otherPaths = new ArrayList<>();
        if (applicationInfo.nativeLibraryDir != null) {
            otherPaths.add(applicationInfo.nativeLibraryDir);
        }
        String[] splitNames = applicationInfo.splitNames;
        String[] splitSourceDirs = applicationInfo.splitSourceDirs;
        if (splitNames != null && splitSourceDirs != null) {
            // Names and directories are paired by index up to the shorter array, so extra entries
            // in either array are ignored.
            int min = Math.min(splitNames.length, splitSourceDirs.length);
            for (int i = 0; i < min; i++) {
                String splitName = splitNames[i];
                String splitSourceDir = splitSourceDirs[i];
                if (splitName != null && splitSourceDir != null) {
                    if (splitSourceDir.endsWith(".apk")) {
                        for (String abi : Build.SUPPORTED_ABIS) {
                            // An APK split adds one in-APK path per ABI, in Build.SUPPORTED_ABIS
                            // order. For example, a gpdeku split at base/d.apk on a device
                            // supporting arm64-v8a and armeabi-v7a yields
                            // base/d.apk!/lib/arm64-v8a and then base/d.apk!/lib/armeabi-v7a.
                            String libPath = splitSourceDir + "!/lib/" + abi;
                            if (splitName.startsWith(DEKU_MAIN_SPLIT_NAME)) {
                                dekuPaths.add(libPath);
                            } else {
                                otherPaths.add(libPath);
                            }
                        }
                    } else {
                        // A split path that does not end in .apk is added as it stands, with no
                        // ABI suffix.
                        if (splitName.startsWith(DEKU_MAIN_SPLIT_NAME)) {
                            dekuPaths.add(splitSourceDir);
                        } else {
                            otherPaths.add(splitSourceDir);
                        }
                    }
                }
            }
        }
        ArrayList<String> searchPath = new ArrayList<>();
        searchPath.addAll(dekuPaths);
        searchPath.addAll(otherPaths);
        // Entries are joined with File.pathSeparator, which is ":" on Android; an app with no
        // native directory and no splits yields an empty string.
        return TextUtils.join(File.pathSeparator, searchPath);
    }

    static String findSplitPath(ApplicationInfo applicationInfo, String splitName) {
        String[] splitNames = applicationInfo.splitNames;
        String[] splitSourceDirs = applicationInfo.splitSourceDirs;
        if (splitNames != null && splitSourceDirs != null) {
            int min = Math.min(splitNames.length, splitSourceDirs.length);
            for (int i = 0; i < min; i++) {
                // Matching here is exact, unlike the prefix test in buildLibrarySearchPath; null
                // is returned when either array is null or no name matches.
                if (splitName.equals(splitNames[i])) {
                    return splitSourceDirs[i];
                }
            }
        }
        return null;
    }

    /**
     * As a non-private instance method, it lets a subclass supply a different loader to onCreate.
     */
    ClassLoader createDekuClassLoader(String dexPath, String librarySearchPath, ClassLoader classLoader) {
        return new IsolatedClassLoader(dexPath, librarySearchPath, classLoader);
    }

    /**
     * Only query is served; delete, getType, insert and update all throw
     * UnsupportedOperationException.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public boolean onCreate() {
        // Every branch returns true, including the failure paths, so the provider always reports
        // successful creation and problems show up only in the log.
        if (Build.VERSION.SDK_INT < 33) {
            Log.i(TAG, "Deku isolated split is not supported on SDK < 33.");
            return true;
        } else if (isolatedManagerInstance != null) {
            return true;
        } else {
            try {
                Context context = getContext();
                if (context == null) {
                    Log.w(TAG, "Context is null");
                    return true;
                }
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                String splitPath = findSplitPath(applicationInfo, DEKU_MAIN_SPLIT_NAME);
                if (splitPath == null) {
                    Log.e(TAG, "Could not find Deku code split path: " + DEKU_MAIN_SPLIT_NAME);
                    return true;
                }
                // Load the lifecycle manager from the Deku split and start it reflectively.
                Class<?> managerClass = createDekuClassLoader(splitPath, buildLibrarySearchPath(applicationInfo), context.getClassLoader()).loadClass(DEKU_LIFECYCLE_MANAGER_CLASS);
                // The manager must expose a public constructor taking a Context; it receives the
                // application context rather than the provider's context.
                Object manager = managerClass.getConstructor(Context.class).newInstance(context.getApplicationContext());
                // initialize takes no arguments. Any exception from loading, construction or this
                // call is caught below and leaves isolatedManagerInstance null.
                managerClass.getMethod("initialize").invoke(manager);
                isolatedManagerInstance = manager;
                return true;
            } catch (Throwable th) {
                Log.e(TAG, "Failed to bootstrap isolated Deku", th);
                return true;
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i(TAG, "Sidekick query: " + uri);
        Object manager = isolatedManagerInstance;
        if (manager != null) {
            try {
                // Only the uri and projection are passed on; selection, selectionArgs and
                // sortOrder are ignored. A result that is not a Cursor throws inside the try, is
                // logged and yields null.
                Object result = manager.getClass().getMethod("getExperimentDataCursor", Uri.class, String[].class).invoke(isolatedManagerInstance, uri, projection);
                if (result != null) {
                    return (Cursor) result;
                }
                return null;
            } catch (Throwable th) {
                Log.e(TAG, "Failed to query experiment info", th);
                return null;
            }
        }
        Log.w(TAG, "isolatedManagerInstance is null");
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
