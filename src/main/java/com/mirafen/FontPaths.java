/*
 * Builds a list of directories where font files are commonly installed, choosing a Windows or
 * Unix-style set by the os.name system property. On Windows, the folder named by the windir
 * property is added only after checking that it and its fonts subfolder exist, followed by two
 * fixed paths. On other systems a fixed list is added without checks. Both branches end with the
 * running Java installation's lib/fonts folder when it exists, so callers receive candidates that
 * may not exist and must skip those themselves.
 */
package com.mirafen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is here to load the font mapper with fonts from common
 * places where fonts are located.
 */
public class FontPaths
{
	/**
	 * @return true if we are on Windows
	 */
	public static boolean isWindows()
	{
		String os = System.getProperty("os.name");
		// Matched by a case-sensitive prefix, so any os.name beginning with "Windows" takes the
		// Windows branch.
		return os.startsWith("Windows");
	}
	
	/**
	 * Lists likely font directories for the current platform.
	 * @return a List<String> of font directories
	 */
	public static List<String> listFontDirectories()
	{
		List<String> result = new ArrayList<String>();
		if (isWindows()) {
			// Windows
			File windowsDir = null;
			String windir = System.getProperty("windir");
            // An unset or empty windir property skips the detected folder, leaving only the two
            // fixed fallback paths below.
            if (windir != null && windir.length() > 0)
            {
                windowsDir = new File (windir);
                if (windowsDir.exists() && windowsDir.isDirectory())
                {
                    File fontsDir = new File(windowsDir, "fonts");
                    if (fontsDir.exists() && fontsDir.isDirectory())
                    {
                        result.add(fontsDir.getAbsolutePath());
                    }
                }
            }
			// These two are added whether or not they exist and may repeat the detected folder, so
			// the list can hold duplicates.
			result.add("C:\\WINNT\\Fonts");
			result.add("C:\\windows\\Fonts");
		} 
		else {
			// Unix paths
			result.add("/usr/X/lib/X11/fonts/TrueType");
			// None of these paths is checked here; entries that do not exist are left for the
			// consumer to skip.
			result.add("/usr/share/fonts/default/TrueType");
			result.add("/usr/openwin/lib/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/euro_fonts/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/iso_8859_2/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/iso_8859_5/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/iso_8859_7/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/iso_8859_8/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/iso_8859_9/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/iso_8859_13/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/iso_8859_15/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/ar/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/hi_IN.UTF-8/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/ja/X11/fonts/TT");
			result.add("/usr/openwin/lib/locale/ko/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/ko.UTF-8/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/KOI8-R/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/ru.ansi-1251/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/th_TH/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/zh_TW/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/zh_TW.BIG5/X11/fonts/TT");
			result.add("/usr/openwin/lib/locale/zh_HK.BIG5HK/X11/fonts/TT");
			result.add("/usr/openwin/lib/locale/zh_CN.GB18030/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/zh/X11/fonts/TrueType");
			result.add("/usr/openwin/lib/locale/zh.GBK/X11/fonts/TrueType");
			result.add("/usr/X11R6/lib/X11/fonts/TrueType");
			result.add("/usr/X11R6/lib/X11/fonts/truetype");
			result.add("/usr/X11R6/lib/X11/fonts/tt");
			result.add("/usr/X11R6/lib/X11/fonts/TTF");
			result.add("/usr/X11R6/lib/X11/fonts/OTF");
			result.add("/usr/share/fonts/ja/TrueType");
			result.add("/usr/share/fonts/truetype");
			result.add("/usr/share/fonts/ko/TrueType");
			result.add("/usr/share/fonts/zh_CN/TrueType");
			result.add("/usr/share/fonts/zh_TW/TrueType");
			result.add("/var/lib/defoma/x-ttcidfont-conf.d/dirs/TrueType");
		}
		// java.home names the running Java installation; its lib/fonts folder is appended last,
		// after the platform paths, and only when it exists.
		File fontsDir = new File(System.getProperty("java.home"), "lib/fonts");
		if (fontsDir.exists())
		{
			result.add(fontsDir.getAbsolutePath());
		}

		return result;
	}

}
