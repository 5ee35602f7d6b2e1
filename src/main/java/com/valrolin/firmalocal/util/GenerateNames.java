/*
 * Builds index and bin file names from a configured prefix, the current local time and a random
 * number. The two methods share one layout and differ only in the prefix and in the suffix, .ind
 * or .bin.
 */
package com.valrolin.firmalocal.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class GenerateNames {

	/**
	 * Prefix for index names; IndexFileHelper uses the whole result directly as a file path.
	 */
	@Value("${ondemand.file.idx.name}")
	protected String idxFileName;
	
	@Value("${ondemand.file.bin.name}")
	protected String binFileName;
	
	/**
	 * Time fields are appended with no padding or separators, and Calendar.MONTH is zero-based, so
	 * month 11 with day 2 gives "112", the same as month 1 with day 12. HOUR is the 12-hour clock,
	 * so 3 and 15 o'clock both append 3. The random part after the underscore is 0 to 999999 and
	 * makes clashes less likely between calls in the same millisecond.
	 */
	public String generateIdxFileName(){
		Calendar calendar = new GregorianCalendar();
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(idxFileName);
		
		int year = calendar.get(Calendar.YEAR);
    	strBuilder.append(year);
    	
    	int month = calendar.get(Calendar.MONTH);
    	strBuilder.append(month);
    	
    	int day = calendar.get(Calendar.DAY_OF_MONTH);
    	strBuilder.append(day);
    	
    	int hour = calendar.get(Calendar.HOUR);
    	strBuilder.append(hour);
    	
    	int minute = calendar.get(Calendar.MINUTE);
    	strBuilder.append(minute);
    	
    	int second = calendar.get(Calendar.SECOND);
    	strBuilder.append(second);

    	int ms = calendar.get(Calendar.MILLISECOND);
    	strBuilder.append(ms);
    	
    	int nrandom = new Random().nextInt(1000000);
    	strBuilder.append("_").append(nrandom);
    	
    	strBuilder.append(".ind");
		return strBuilder.toString();
	}
	
	/**
	 * Same layout as generateIdxFileName but with the bin prefix. Each method reads the clock
	 * separately, so the time parts of a paired index and bin name can differ.
	 */
	public String generateBinFileName(){
		Calendar calendar = new GregorianCalendar();
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(binFileName);
		
		int year = calendar.get(Calendar.YEAR);
    	strBuilder.append(year);
    	
    	int month = calendar.get(Calendar.MONTH);
    	strBuilder.append(month);
    	
    	int day = calendar.get(Calendar.DAY_OF_MONTH);
    	strBuilder.append(day);
    	
    	int hour = calendar.get(Calendar.HOUR);
    	strBuilder.append(hour);
    	
    	int minute = calendar.get(Calendar.MINUTE);
    	strBuilder.append(minute);
    	
    	int second = calendar.get(Calendar.SECOND);
    	strBuilder.append(second);

    	int ms = calendar.get(Calendar.MILLISECOND);
    	strBuilder.append(ms);
    	
    	int nrandom = new Random().nextInt(1000000);
    	strBuilder.append("_").append(nrandom);
    	
    	strBuilder.append(".bin");
		return strBuilder.toString();
	}
}
