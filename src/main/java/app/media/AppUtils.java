package app.media;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class AppUtils {
	/**
	 * Convert date using simpleformat;
	 */
	public static String convertDateFormat(String date, String fromPattern, String toPattern) {
		// Returns "" when date does not match fromPattern. Both formats use the default locale and
		// time zone. Each call makes new instances because SimpleDateFormat is not thread-safe.
		Date convertedDate;

		SimpleDateFormat dateFormat = new SimpleDateFormat(fromPattern);
		try {
			convertedDate = dateFormat.parse(date);
			dateFormat = new SimpleDateFormat( toPattern );

			return dateFormat.format( convertedDate );
		} catch (ParseException e) {			
			e.printStackTrace();
		}

		return "";
	}
	
	/**
	 * 주어진 날짜를 pattern 형식으로 포맷 해서 반환해주는 함수.
	 */	
	public static String formatDate(Date date, String pattern) {
		// Uses the default locale and time zone.
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		return formatter.format(date);
	}
	
	/**
	 * 0(일요일) ~ 6(토요일) 에 해당하는 요일 이름 반환
	 */
	public static String getDayName(int dayOfWeek) {
		// 0 is Sunday here, while Calendar.DAY_OF_WEEK numbers Sunday as 1. Any value outside 0..6
		// returns "".
		String day = "";
		switch (dayOfWeek) {
		case 0:
			day = "일요일";
			break;
		case 1:
			day = "월요일";
			break;
		case 2:
			day = "화요일";
			break;
		case 3:
			day = "수요일";
			break;
		case 4:
			day = "목요일";
			break;
		case 5:
			day = "금요일";
			break;
		case 6:
			day = "토요일";
			break;
		}
		
		return day;
	}
	/**
	 * 재생 시간 포멧 설정 02:09:30
	 */	
	public static String formatDuration(int milliseconds) {
		// Integer division drops the sub-second part, e.g. 7,770,500 ms gives 7770 s, which prints
		// as 02:09:30.
		long totalSeconds = milliseconds / 1000;

		long hours = 0L;
		long minutes = 0L;
		long seconds = totalSeconds;

		// Calculate hours, minutes, seconds depending if length is over an hour		
		// 1.0 hour and above
		if (totalSeconds >= (60 * 60)) {
			hours = totalSeconds / (60 * 60);

			// left over minutes after extracting hours portion
			minutes = (totalSeconds / 60) - (hours * 60);
			seconds = totalSeconds - (minutes * 60) - (hours * 60 * 60);
		} 
		// below 1.0 hour and above 1.0 minutes (1 min to 59 mins)
		else if (totalSeconds >= 60) {
			minutes = totalSeconds / (60);
			// left over seconds after extracting minutes portion
			seconds = totalSeconds - (minutes * 60);
		}
		// Hours are not capped, so 100 hours prints as 100:00:00.
		return padNumber(hours, true) + ":" + padNumber(minutes, true) + ":"	+ padNumber(seconds, true);
	}

	/**
	 * 파일다운로드 대상 폴더 지정
	 */
	public static String ensureDownloadDirectory(Context context) {
		// Uses the shared public Downloads directory. It is created when absent, and its path is
		// returned either way.
		String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
		Log.d("DirPath", "dirPath =" + dirPath);
		File dir = new File(dirPath);

		if (!dir.exists()) {
			Log.d("DirPath", "디렉토리 존재하지 않음");
			dir.mkdirs();
			Log.d("DirPath", "디렉토리 생성");
		} else {
			Log.d("DirPath", "디렉토리 존재");
		}

		return dirPath;
	}

	/**
	 * 매개변수로 받은 문자열이 null 또는 공백일 경우 공백("") 반환.
	 */
	public static String orEmpty(String value) {
		return defaultIfEmpty(value, "");
	}

	/**
	 * 매개변수로 받은 문자열이 null 또는 공백일 경우 defaultValue 반환.
	 */
	public static String defaultIfEmpty(String value, String defaultValue) {
		// Only null or exactly "" counts as empty. Whitespace such as " " is returned unchanged.
		return value == null || value.equals("") ? defaultValue : value;
	}

	/**
	 * With leadZero the zero goes on the left (5 gives "05"); without it the zero is appended (5
	 * gives "50"). Null counts as 0, and values of 10 or more print unchanged.
	 */
	public static String padNumber(Long value, boolean leadZero) {
		       // check for null
		       if (value == null) {
		              value = 0L;
		       }
		       String result = "";
		       
		       if (value < 10) {
		              if (leadZero) {
		                     result = "0" + value;
		              } else {
		                     result = value + "0";
		              }
		       } else {
		              result = String.valueOf(value);
		       }
		       return result;
		}
		
	/**
	 * 화면에 짧게 (Toast) 메세지를  보여줌
	 */	
	public static void showToast(Context context, String message) {
		Log.d("showMessage", message);
		// Toast errors are caught, e.g. a call from a thread without a Looper. The message is
		// still logged above.
		try {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sorts the given array in place and returns the same array.
	 */
	public static File[] sortFiles(File[] fileNames, final int orderBy) {
		  Arrays.sort(fileNames, new Comparator<Object>() {			  
			  @Override
			  public int compare(Object o1, Object o2) {
				  String s1 = "";
				  String s2 = "";
				  
				  // Any other orderBy makes every pair equal. Arrays.sort is stable for objects,
				  // so the input order is kept.
				  if (orderBy == 0) {
					  // Descending order of file Name
					  s1 = ((File) o1).getName();
					  s2 = ((File) o2).getName();					  
				  } else if (orderBy == 1) {
					  // Descending order of last modified time
					  s1 = ((File) o1).lastModified() + "";
					  s2 = ((File) o2).lastModified() + "";					  
				  }
				  				  
				  // Comparing s2 to s1 gives descending order. Modified times are compared as
				  // text, which matches numeric order only while they have the same number of
				  // digits.
				  return s2.compareTo(s1);
			  }
		  }); 
		  
		  return fileNames;
	}
}
