/*
 * Static helpers that save a match picture as a JPEG in private storage and turn a server
 * timestamp into a relative time label. Others turn a dotted version string into a number, wrap
 * marked text in red HTML, and compute age in whole years from a birth date. Most helpers catch
 * their own failures and return a fallback value instead of throwing.
 */
package com.lanvaren.auxiliary_components;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanvaren.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	public static String MY_PROFILE_STORAGE          = "data/data/com.lanvaren/app_my_profile";
	/**
	 * Same folder that saveMatchPicToInternalSorage writes to, since getDir("matches") creates
	 * app_matches.
	 */
	public static String MATCHES_STORAGE             = "data/data/com.lanvaren/app_matches";
	public static String MAIN_FOLDER_STORAGE         = "data/data/com.lanvaren/app_Lanvaren";

	public Utils() {
	}

	/**
	 * Writes JPEG at quality 65 to filename.extension whatever the extension says, and returns the
	 * folder path, not the file path; a write failure is only printed, so the path is returned
	 * either way.
	 */
	public static String saveMatchPicToInternalSorage(Context context, Bitmap bitmapImage, String filename, String extension){
		ContextWrapper cw = new ContextWrapper(context);
		// private app directory "app_matches"
		File directory = cw.getDir("matches", Context.MODE_PRIVATE);
		File mypath=new File(directory, filename + "." + extension);

		FileOutputStream fos = null;
		try {           
			fos = new FileOutputStream(mypath);
			bitmapImage.compress(Bitmap.CompressFormat.JPEG, 65, fos);
			fos.close();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return directory.getAbsolutePath();
	}	
	
	
	/**
	 * Expects date, 'T', time and a fractional part. Replacing T and cutting at the first '.'
	 * leaves the yyyy-MM-dd HH:mm:ss form parsed below. Without a '.' the substring throws and the
	 * method returns null.
	 */
	public static String dateFormatter(String lastMsgTime, long now, Context context){
		
		String strTimeAgo = null; 

		try{							
			String input = lastMsgTime.replace("T", " ");
			int pos1 = input.indexOf(".");
			lastMsgTime  = input.substring(0, pos1);

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());							
			long offset  = TimeZone.getDefault().getOffset(15);

			Date date = format.parse(lastMsgTime);
			Log.d("dateFormatter","offset --> " +TimeZone.getDefault().getDisplayName()+" - "+ offset/1000);
			Log.d("dateFormatter", "initial date ---> " + lastMsgTime);

			

			Log.d("dateFormatter", date.toString());
			Log.d("dateFormatter", lastMsgTime);

			Log.d("dateFormatter", now+"");
			Log.d("dateFormatter",(date.getTime())+"");
			Log.d("dateFormatter", now - date.getTime() +"");

			// now is epoch millis; the parsed time is shifted by the zone offset from above before
			// the gap is taken.
			long time = date.getTime()+offset;
			long diff = now - time;
		
			// Units truncate: a 150000 ms gap gives second 150 and minute 2, so the label is "2 "
			// plus the minute_ago string, while 119 s still reads as one minute.
			long second = diff / 1000;
			long minute = second / 60;
			long hour = minute / 60;
			long day = hour / 24;

			if(second < 60){
				strTimeAgo = context.getResources().getString(R.string.now);
			}else if(second < 3600){
				if(Math.round(minute) == 1){
					strTimeAgo = context.getResources().getString(R.string.a_minute_ago);
				}else{
					strTimeAgo = Math.round(minute) + " " + context.getResources().getString(R.string.minute_ago);
				}
			}else if(second < 86400){
				if(Math.round(hour) == 1){
					strTimeAgo = context.getResources().getString(R.string.one_hour_ago);
				}else{
					strTimeAgo = Math.round(hour) + " " + context.getResources().getString(R.string.hours_ago);
				}
			}else if(second < 604800){
				// This range covers one to six whole days, and a one-day gap uses the yesterday
				// string.
				if(Math.round(day) == 1){
					strTimeAgo = context.getResources().getString(R.string.yesterday);
				}else if(Math.round(day) == 7){
					strTimeAgo = context.getResources().getString(R.string.a_week_ago);
				}else{
					strTimeAgo = Math.round(day) + " " + context.getResources().getString(R.string.day_ago);
				}
			}else{
				// Gaps of a week or more show the parsed date itself as dd-MM-yy.
				Log.d("dateFormatter", "diff --> " + second);
				SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yy");
				strTimeAgo = formatter.format(date.getTime());
			}

		} catch (Exception e) {
			e.printStackTrace();
			strTimeAgo = null;
		}
		
		return strTimeAgo;
		
	}
	
	/**
	 * Folds up to three dot-separated parts into one number: "1.2.3" gives 1 + 0.2 + 0.03 = 1.23,
	 * and "2.10" gives 2 + 0.10 = 2.1. A lone part such as "5" gives 0.0, as does any unparseable
	 * part, since result is set only after every parse succeeds.
	 */
	public static double version(String version) {
		double result = 0.0D;

		try {
			String versionString = version.replace('.', ':');
			String[] arrVer = versionString.split(":");

			double major = 0.0D;
			double minor = 0.0D;
			double patch = 0.0D;

			if (arrVer.length > 1) {
				major = Double.parseDouble(arrVer[0]);
				minor = Double.parseDouble("0." + arrVer[1]);
			}

			if (arrVer.length > 2) {
				patch = Double.parseDouble("0.0" + arrVer[2]);
			}

			result = major + minor + patch;
		} catch (Exception e) {
		}

		return result;
	}
	
	/**
	 * The greedy pattern spans from the first '/' or '#' to the last. For "Hi #Bob# now" the match
	 * is "#Bob#", the inner text goes into a font tag, and the result is "Hi  <font
	 * color='#c20023'> Bob</font> now" with leftover '#' removed. No match gives the empty string,
	 * and null gives null.
	 */
	public static String elaborateRedText(String message) {
		
		String regex = "[/#].+[/#]";
		String finalText = "";
		String startString = "";
		String endString = "";
		
		
		Pattern pattern = Pattern.compile(regex);
		
		if(message != null) {
		
			Matcher matcher = pattern.matcher(message);
			
			while(matcher.find()) {
				String temp     = " <font color='#c20023'> " + message.substring(matcher.start()+1, matcher.end()-1).replace("#", "") + "</font>";
				
				startString = message.substring(0, matcher.start());
				
				endString = "";
				
				// When the match reaches the end of the message there is no tail to keep.
				if(matcher.end()-1 != message.length()-1) {
					endString = message.substring(matcher.end()-1, message.length());
				}
				
				finalText = startString.replace("#", "")  + temp + endString.replace("#", "");
				
			}
			
			return finalText;
		}
		
		return null;
		
	}

	public static class AgeCalculator {

		/**
		 * Example: born on day 20 of month 5, today is day 10 of month 3. months = 3 - 5 = -2, so
		 * years drops by one and months = 12 - 5 + 3 = 10, then 9 since day 10 precedes day 20.
		 * Days borrow from the previous month: 28 - 20 + 10 = 18 when that month has 28 days.
		 */
		@SuppressWarnings("unused")
		private static Age calculateAge(Date birthDate) {
			int years      = 0;
			int months     = 0;
			int days       = 0;
			//create calendar object for birth day
			Calendar birthDay = Calendar.getInstance();
			birthDay.setTimeInMillis(birthDate.getTime());
			//create calendar object for current day
			long currentTime = System.currentTimeMillis();
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(currentTime);
			//Get difference between years
			years = now.get(Calendar.YEAR) - birthDay.get(Calendar.YEAR);
			int currMonth = now.get(Calendar.MONTH) + 1;
			int birthMonth = birthDay.get(Calendar.MONTH) + 1;
			//Get difference between months
			months = currMonth - birthMonth;
			//if month difference is in negative then reduce years by one and calculate the number of months.
			if (months < 0) {
				years--;
				months = 12 - birthMonth + currMonth;
				if (now.get(Calendar.DATE) < birthDay.get(Calendar.DATE))
					months--;
			} else if (months == 0 && now.get(Calendar.DATE) < birthDay.get(Calendar.DATE)) {
				years--;
				months = 11;
			}
			//Calculate the days
			if (now.get(Calendar.DATE) > birthDay.get(Calendar.DATE))
				days = now.get(Calendar.DATE) - birthDay.get(Calendar.DATE);
			else if (now.get(Calendar.DATE) < birthDay.get(Calendar.DATE)) {

				int today = now.get(Calendar.DAY_OF_MONTH);
				now.add(Calendar.MONTH, -1);
				days = now.getActualMaximum(Calendar.DAY_OF_MONTH) - birthDay.get(Calendar.DAY_OF_MONTH)
						+ today;
			} else {
				days = 0;
				if (months == 12) {
					years++;
					months = 0;
				}
			}
			//Create new Age object
			return new Age(days, months, years);
		}

		/**
		 * Parses a yyyy-MM-dd string and returns completed years; unparseable input gives 0.
		 */
		public static int calculateAgeFromDateOfBirth(String dateOfBirth) {
			int age = 0;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date dateOfBirthDate = sdf.parse(dateOfBirth);
				Age dateOfBirthDateAge = calculateAge(dateOfBirthDate);
				age = dateOfBirthDateAge.getYears();

			} catch (ParseException e) {
				e.printStackTrace();
			}
			return age;
		}

	}

	/**
	 * Holds the years, months and days computed by calculateAge, fixed once constructed.
	 */
	private static class Age {
		private int days;
		private int months;
		private int years;

		@SuppressWarnings("unused")
		private Age(){
			//Prevent default constructor
		}

		public Age(int days, int months, int years){
			this.days   = days;
			this.months = months;
			this.years  = years;
		}

		public int getDays(){
			return days;
		}
		public int getMonths(){
			return months;
		}
		public int getYears(){
			return years;
		}

		@Override
		public String toString(){
			return years + " Years, " + months + " Months, " + days + " Days";
		}
	}
}
