/*
 * Probes the device for root signs, certain installed tool packages and an emulator kernel module,
 * and combines the findings into an int of bit flags. Each finding also goes through log, which
 * adds a label to a comma-separated detection list. init should run first: it sets the context
 * that the package scans need, and without it those scans are skipped. Log output appears only
 * when isDebuggable is true.
 */
package jp.valdefen.quizwiz;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class CheatAppsChecker {


	public static final int MASK_HAS_SUPERUSER =		1 << 0;
	public static final int MASK_HAS_DEVICEFAKER =		1 << 1;
	public static final int MASK_HAS_MEMSPECTOR =		1 << 2;
	public static final int MASK_HAS_GAMECIH =			1 << 3;
	public static final int MASK_ON_BLUESTACKS =		1 << 29;
	public static final int MASK_JAILBROKEN =			1 << 30;
	/**
	 * Bit 31 is the sign bit, so any result with the rooted flag set is negative; rooted alone is
	 * Integer.MIN_VALUE.
	 */
	public static final int MASK_ROOTED =				1 << 31;

	private static String TAG = "AppsChecker";
	private static Context context;
	/**
	 * Only init clears it, so calling checkRooted twice repeats every label.
	 */
	private static String detectList = "";
	private static boolean isDebuggable;

	public static void init(Context context) {
		CheatAppsChecker.context = context;
		detectList = "";
	}

	/**
	 * Example: a rooted device with one bit-2 tool gives Integer.MIN_VALUE | 4 = -2147483644.
	 */
	public static int checkRooted() {
		int result = 0;
		if (isDeviceRooted()) {
			result |= MASK_ROOTED;
		}
		result |= isInstalledTools();

		if (isRunningOnBlueStacks()) {
			result |= MASK_ON_BLUESTACKS;
		}
		return result;
	}

	public static String getDetectedList() {
		return detectList;
	}

	/**
	 * Checks build tags, then four fixed file paths, then user package prefixes, and stops at the
	 * first hit, so at most one label is added. File errors are swallowed, and the package scan
	 * still runs.
	 */
	public static boolean isDeviceRooted() {

		String TAGS = android.os.Build.TAGS;
		if (TAGS != null && TAGS.contains("test-keys")) {
			log("build-tag");
			return true;
		}

        try {

            File superUser = new File("/system/app/Superuser.apk");
            if (superUser.exists()) {
            	log("Superuser.apk");
                return true;
            }

            superUser = new File("/system/app/SuperUser.apk");
            if (superUser.exists()) {
            	log("SuperUser.apk");
                return true;
            }

            File su = new File("/system/bin/su");
            if (su.exists()) {
                log("bin/su");
                return true;
            }

            su = new File("/system/xbin/su");
            if (su.exists()) {
            	log("xbin/su");
                return true;
            }

        } catch (Exception e1) {}

        if (context == null) {
        	return false;
        }

        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : apps) {
            // FLAG_SYSTEM is 1, so this skips system apps and only user-installed packages are
            // checked.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                continue;
            }

            if (app.packageName.startsWith("eu.chainfire.supersu")) {
            	log("SuperSU");
                return true;
            }

            if(app.packageName.startsWith("com.noshufou.android.su")) {
            	log("Superuser");
                return true;
            }

        }

		return false;
	}

	/**
	 * Unlike isDeviceRooted, this does not stop at a match, so several tools can each set their
	 * bit. Without a context it returns 0.
	 */
	public static int isInstalledTools() {
		if (context == null) {
			return 0;
		}

		int result = 0;

		List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo app : apps) {
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
				continue;
			}

			if (app.packageName.startsWith("com.hexview.android.memspector")) {
				log("Memspector");
				result |= MASK_HAS_MEMSPECTOR;
			}

			if (app.packageName.startsWith("com.cih.game_cih")) {
				log("GameCIH");
				result |= MASK_HAS_GAMECIH;
			}

			if (app.packageName.startsWith("jp.kbc.ma34.devicefaker")) {
				log("DeviceFaker");
				result |= MASK_HAS_DEVICEFAKER;
			}

		}
		return result;
	}

	/**
	 * A module name is the text before the first space on each line. Any IOException, such as the
	 * file being missing or unreadable, gives false; the finally block closes the reader.
	 */
	public static boolean isRunningOnBlueStacks() {
		boolean result = false;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/modules"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					int index = line.indexOf(' ');
					if (index != -1) {
						String moduleName = line.substring(0, index);
						if (moduleName.startsWith("bst")) {
							result = true;
							log("BlueStacks");
							break;
						}
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {}
		return result;
	}

	private static void log(String message) {
		if (isDebuggable) {
			Log.i(TAG, message);
		}

		addList(message);
	}

	private static void addList(String message) {
		// Every label ends with a comma, e.g. "build-tag,".
		detectList += (message + ",");
	}
}
