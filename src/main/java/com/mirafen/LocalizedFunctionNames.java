/*
 * Keeps an uppercase translation table for function names, loaded once when the class initializes
 * from "<default locale>.funct". The table is read from a file if one opens, otherwise from the
 * classpath. translate returns the stored value for a key looked up case-insensitively, or the key
 * unchanged when it is absent.
 */
package com.mirafen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class LocalizedFunctionNames
{

	/**
	 * Parallel lists in which keys and values share an index; both hold uppercase strings.
	 */
	private static ArrayList keys = new ArrayList();

	private static ArrayList values = new ArrayList();

	static
	{
		loadTable();
	}

	public static String translate(String key)
	{

		// A null key throws here. Duplicate keys resolve to the first one loaded.
		int index = keys.indexOf(key.toUpperCase());
		if (index == -1)
		{
			// Unknown keys come back exactly as given, not uppercased.
			return key;
		}
		return (String) values.get(index);
	}

	private static void loadTable()
	{

		Locale locale = Locale.getDefault();
		locale.getCountry();
		locale.getLanguage();
		String localeName = locale.toString();
		int index = 0;
		String resourcePath;
		// Example: a default locale of en_US gives "en_US.funct".
		resourcePath = localeName + ".funct";

		InputStream is = null;
		try
		{
			String line;
			is = openResource(resourcePath);
			if (is == null)
			{
				// With no resource the table stays empty, so translate returns every key
				// unchanged.
				return;
			}
			String encoding;
			try
			{
				encoding = System.getProperty("file.encoding");
			}
			catch (Throwable th)
			{
				// Falls back to UTF-8 only if reading the system property throws.
				encoding = "utf-8";
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));

			String remainder = "";
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				int pos;
				// Lines without '=' are skipped. The key is the text before the first '=', and
				// neither side is trimmed around it.
				if ((pos = line.indexOf('=')) != -1)
				{
					String key = line.substring(0, pos);
					String value = readMultiline(line.substring(pos + 1), reader);
					keys.add(key.toUpperCase());
					values.add(value.toUpperCase());
				}
			}
		}
		catch (Throwable th)
		{
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Throwable th)
				{
				}
			}
		}
	}

	private static final String readMultiline(String value, BufferedReader reader)
	{

		int count = 0;
		StringBuffer r = new StringBuffer();
		int pos;
		// Replaces each three-character sequence of two backslashes followed by n with a newline;
		// for example, A, two backslashes, n, B becomes A, a newline, and B.
		while ((pos = value.indexOf("\\\\n")) != -1)
		{
			r.append(value.substring(0, pos)).append('\n');
			value = value.substring(pos + 3);
		}
		r.append(value);
		return r.toString();
	}

	// Class Loading Utils -------------------------------------------------

	private static final InputStream openResource(String resourcePath)
	{

		InputStream is = null;

		try
		{
			is = openFile(resourcePath);
		}
		catch (Throwable th)
		{
		}

		// The file is tried first, and the classpath only if that yields nothing.
		if (is == null)
		{
			return openClasspathResource(resourcePath);
		}
		return is;
	}

	private static final InputStream openFile(String resourcePath)
	{

		String localPath = resourcePath.replace('/', File.separatorChar);
		try
		{
			return new FileInputStream(new File(new File("\\"), localPath));
		}
		catch (Throwable th)
		{
		}
		return null;
	}

	private static final InputStream openClasspathResource(String resourcePath)
	{

		String classpathPath = resourcePath.replace(File.separatorChar, '/');
		ClassLoader classLoader = View.class.getClassLoader();
		// A null loader means the bootstrap loader, so the system loader is used instead.
		if (classLoader != null)
		{
			return classLoader.getResourceAsStream(classpathPath);
		}
		else
		{
			return ClassLoader.getSystemResourceAsStream(classpathPath);
		}
	}
}
