/*
 * Sends time zone, date, time and language changes to a system handler as broadcasts that share
 * one action. Each broadcast carries a command name and its values in a Bundle under the "change"
 * extra. A shared instance built through Instance keeps the first Context in a static field and,
 * while being built, lists the device's available locales by language code. setLanguage checks a
 * language against that list and fills in a missing country from it. resetSystemTime reads the
 * current date from an HTTP server's Date header on a background task, then sends the date and
 * time commands.
 */
package com.welrato.DeviceManager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;

import com.welrato.Utils.LogUtil;
import com.welrato.Wifi.DpvrWifiManager;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DpvrLanguageManager {
	
	private static final String TAG = "DpvrManager_Language:";
	/**
	 * 广播设置action
	 */
	private final static String ACTION_DEVICE_TIMEZONE_CONTROL = "com.welrato.intent.action.DEVICE_TIMEZONE_CONTROL";	
	
	/**
	 * Created once by Instance; the constructor is public, so building another instance also
	 * replaces the static mContext.
	 */
	private static DpvrLanguageManager languageManager = null;
	private static Context mContext = null;
	
	/**
	 * 语言对应Locale列表
	 */
	private HashMap<String, List<Locale>> languageMap;
	
	/**
	 * 系统中的所有语言
	 */
	private String[] supportLanguageArr;
	
	/**
	 * Not synchronized; only the first call constructs, so later contexts passed here are ignored.
	 */
	public static DpvrLanguageManager Instance(Context context)
	{
		if (languageManager == null) {
			languageManager = new DpvrLanguageManager(context);
		}
		
		return languageManager;
	}
	

	public DpvrLanguageManager(Context context) {
		// Runs before mContext is set and fills supportLanguageArr and languageMap, which
		// containLanguage and getCountriesByLanguage depend on.
		getSupportLanguageList();
		mContext = context;
	}
	
	/**
	 * 设置系统时区
	 * 
	 * @param context
	 * @param timezone Greenwich Standard Time
	 */
	public void setSystemTimeZone(Context context, String timezone) {
		Log("setTimeZone: " + timezone);
		Intent intent = new Intent(ACTION_DEVICE_TIMEZONE_CONTROL);
		Bundle bundle = new Bundle();
		bundle.putString("command", "timezone");
		bundle.putString("timezone", timezone); 
		intent.putExtra("change", bundle);
		context.sendBroadcast(intent);
	}
	
	
	/**
	 * 设置系统日期
	 * @param context
	 * @param year 年
	 * @param month 月
	 * @param day 日
	 */
	public void setSystemDate(Context context, int year, int month, int day) {
		Log("setSystemDate: " + year + "-" + month + "-" + day);
		Intent intent = new Intent(ACTION_DEVICE_TIMEZONE_CONTROL);
		Bundle bundle = new Bundle();
		bundle.putString("command", "date");
		bundle.putInt("year", year);
		bundle.putInt("month", month);
		bundle.putInt("day", day);
		intent.putExtra("change", bundle);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 设置系统时间 本机当前时间/时区: Calendar calendar = Calendar.getInstance();
	 * getTimezone: calendar.getTimeZone().getID() getHour:
	 * calendar.get(Calendar.HOUR_OF_DAY)
	 * 
	 * @param context
	 * @param hour 时
	 * @param minute 分
	 */
	public void setSystemTime(Context context, int hour, int minute) {
		Log("setSystemTime : " + hour + ":" + minute);
		Intent intent = new Intent(ACTION_DEVICE_TIMEZONE_CONTROL);
		Bundle bundle = new Bundle();
		bundle.putString("command", "time");
		bundle.putInt("hour", hour);
		bundle.putInt("minute", minute);
		intent.putExtra("change", bundle);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 重置系统日期和时间
	 */
	public void resetSystemTime()
	{
		// Needs a context from construction; without one, or without a network, nothing is sent
		// and no task starts.
		if (mContext == null) {
			return;
		}
		
		if (!DpvrWifiManager.getInstance(mContext).isNetworkAvailable(mContext)) {
			return;
		}
		
		// The network read runs on a background thread; the date and time broadcasts are sent
		// later from onPostExecute.
		new GetNetTimeTask().execute();
	}
	
	public class GetNetTimeTask extends AsyncTask<Void, Void, int[]>
	{
		/**
		 * result[0]:年,result[1]:月,result[2]:日,result[3]:时,result[4]:分
		 * result[5]:秒; null when no network time was read
		 */
		@Override
		protected int[] doInBackground(Void... params) {
			int result[] = new int[6];
			try {
				URL url = new URL("http://www.time.ac.cn/");

				URLConnection uc = url.openConnection();
				// Connecting gives up after 5000 ms, and the exception path then returns null.
				uc.setConnectTimeout(5000);
				uc.connect();
				long ld = uc.getDate();
				if (ld == 0) {
					// getDate gives 0 when the answer was lost or had no Date header.
					return null;
				}
				Calendar calendar = Calendar.getInstance();
				// Calendar.getInstance uses the device's default time zone, so the fields below
				// are local wall-clock values.
				calendar.setTimeInMillis(ld);

				result[0] = calendar.get(Calendar.YEAR);
				// Calendar.MONTH counts from 0, so March is stored as 2 and passed to
				// setSystemDate as 2.
				result[1] = calendar.get(Calendar.MONTH);
				result[2] = calendar.get(Calendar.DAY_OF_MONTH);
				result[3] = calendar.get(Calendar.HOUR_OF_DAY);
				result[4] = calendar.get(Calendar.MINUTE);
				result[5] = calendar.get(Calendar.SECOND);
				Log(result[0] + "-" + result[1] + "-" + result[2] + "  " + result[3] + ":" + result[4] + ":" + result[5]);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(int[] result) {
			super.onPostExecute(result);
			if (mContext == null) {
				Log(TAG + "mContext == null");
				return;
			}
			if (result == null) {
				Log("network time unavailable");
				return;
			}
			setSystemDate(mContext, result[0], result[1], result[2]);
			// The seconds in result[5] are only logged; the time command carries hour and minute
			// only.
			setSystemTime(mContext, result[3], result[4]);
		}
	}
	

	/**
	 * 设置系统语言
	 * @param context
	 * @param language 语言
	 * @param country 国家
	 */
	public void setLanguage(Context context, String language, String country)
	{
		Log("setLanguage called language = " + language);
		// The check is case sensitive against the cached codes, so "EN" is rejected where "en"
		// exists.
		if (containLanguage(language) == -1) {
			Log("required language does not exist");
			return;
		}
		
		if (TextUtils.isEmpty(country)) {
			// A null or empty country becomes the first country listed for the language, in
			// available-locale order; a language with no country-bearing locale gets an empty
			// country.
			if (getCountriesByLanguage(language) != null && getCountriesByLanguage(language).length > 0) {
				country = getCountriesByLanguage(language)[0];
			} else {
				country = "";
			}
		}
		
		Intent intent = new Intent(ACTION_DEVICE_TIMEZONE_CONTROL);
		Bundle bundle = new Bundle();
		bundle.putString("command", "language");
		// Below API 24 the extra is a two-string array of language and country; from API 24 it is
		// a one-entry LocaleList under the same key.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			bundle.putStringArray("language", new String[] { language, country });
		} else {
			bundle.putParcelable("language", new LocaleList(new Locale[]{new Locale(language, country)}));
		}
		intent.putExtra("change", bundle);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 返回系统支持语言（所有）
	 * @return
	 */
	public String[] getSupportLanguageList()
	{
		Log("getSupportLanguageList called");
		// Computed once; later calls return the same array instance, so changes a caller makes to
		// it also affect containLanguage.
		if (supportLanguageArr != null) {
			return supportLanguageArr;
		}
		
		Locale[] localeArr = Locale.getAvailableLocales();
		List<String> languageList = new ArrayList<String>();
	    for (int i = 0; i < localeArr.length; ++i) 
		{
			// Keeps the first-seen order of language codes; for example, locales en, en_US and
			// fr_FR give ["en", "fr"].
			if (!languageList.contains(localeArr[i].getLanguage())) 
			{
				languageList.add(localeArr[i].getLanguage());
			}
		}
	    
	    int languageSize = languageList.size();
	    String[] languageArr = new String[languageSize];
	    languageMap = new HashMap<String, List<Locale>>();
	    for (int i = 0; i < languageSize; i++) {
	    	languageArr[i] = languageList.get(i);
	        // Each call rescans all available locales, so building the map costs one full pass per
	        // language.
	        languageMap.put(languageList.get(i), getLocaleListByLanguage(languageList.get(i)));            
		}
	    
	    supportLanguageArr = languageArr;
		return languageArr;
	}
	
	/**
	 * 返回当前语言
	 * @return
	 */
	public String getCurrentLanguage()
	{
		String curLan = Locale.getDefault().getLanguage();
		Log("getCurrentLanguage = " + curLan);
		return curLan;
	}
	
	/**
	 * 返回当前国家
	 * @return
	 */
	public String getCurrentCountry()
	{
		String curCountry = Locale.getDefault().getCountry();
		Log("getCurrentCountry = " + curCountry);
		return curCountry;
	}

	/**
	 * 是否包含此语言，大小写敏感
	 * @param language
	 * @return
	 */
	public int containLanguage(String language) {
		
		if (supportLanguageArr == null) {
			return -1;
		}
		
		// Linear scan that returns the index of the first exact match, or -1.
		for (int i = 0; i < supportLanguageArr.length; i++) {
			 if (supportLanguageArr[i].equals(language)) {
				 Log("return index = " + i);
				 return i;
			 }
		}
		
		return -1;
	}
	
	/**
	 * 返回对应语言支持的国家集合
	 * @param lan
	 * @return
	 */
	public String[] getCountriesByLanguage(String lan)
	{
        // Scans the entries for an equal key. An unknown language returns null, and a language
        // whose locales all lack a country returns an empty array.
        Iterator<Map.Entry<String, List<Locale>>> iter= languageMap.entrySet().iterator();
        while (iter.hasNext()) {
			Map.Entry<String, List<Locale>> en = iter.next();
            if (en.getKey().equals(lan)) {
            	int countrySize = en.getValue().size();
            	String[] countryArr = new String[countrySize];
            	for (int i = 0; i < countrySize; i++) {
            		countryArr[i] = en.getValue().get(i).getCountry();
				}
            	return countryArr;
			}
		}
        
        return null;
	}
	
	
	/**
	 * 返回对应语言支持的locale集合
	 * @param lan
	 * @return
	 */
	private List<Locale> getLocaleListByLanguage(String lan)
	{
		Locale[] localeArr = Locale.getAvailableLocales();
		int size = localeArr.length;
		
		List<Locale> localeList = new ArrayList<Locale>();
		for (int i = 0; i < size; i++) {
			
			// Locales without a country, such as a bare "en", are left out, and a later locale
			// with the same language and country is skipped.
			if (localeArr[i].getLanguage().equals(lan)) {
				if (!TextUtils.isEmpty(localeArr[i].getCountry())) {
					if (!containLocale(localeList, localeArr[i])) {
						localeList.add(localeArr[i]);
					}
				}
			}
		}
		
		return localeList;
		
	}
	
	/**
	 *  判断列表中是否包含此Locale
	 */
	private boolean containLocale(List<Locale> localeList, Locale locale) {
		// An empty list returns false before the null check, so a null locale counts as contained
		// only when the list already has entries.
		if (localeList == null || localeList.size() < 1) {
			return false;
		}

		if (locale == null) {
			return true;
		}

		int size = localeList.size();
		for (int i = 0; i < size; i++) {
			Locale curLocale = localeList.get(i);
			if (curLocale.getLanguage().equals(locale.getLanguage()) && curLocale.getCountry().equals(locale.getCountry())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 打印系统时间
	 */
	public void printCurSystemTime()
	{
	      Calendar calendar = Calendar.getInstance();
	      // Date.toString formats in the device's default time zone.
	      Date time = calendar.getTime();
	      String time_ms = time.toString();
	      Log("curSystemTime = " + time_ms);
	}
	
	
	private void Log(String msg)
	{
  		 LogUtil.i(TAG, msg);
 	}

}
