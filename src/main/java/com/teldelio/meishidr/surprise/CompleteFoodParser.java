/*
 * Turns ';'-separated comma records into maps keyed "id", "name", "url" and "date", reformatting
 * the date and pointing the url at the "-max" image.
 */
package com.teldelio.meishidr.surprise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompleteFoodParser {
	
	/**
	 * Fields are split on every comma, so a name that contains a comma shifts the url and date
	 * into the wrong fields.
	 */
	public static Map<String,String> parse(String record){
		Map<String,String>map=new HashMap<String,String>();
		String[]params=record.split(",");
		StringBuilder sb=new StringBuilder();
		// Needs a fourth field of at least sixteen characters: yyyy-MM-dd HH:mm:ss becomes
		// yyyy.MM.dd HH:mm.
		sb.append(params[3].subSequence(0, 4));
		sb.append(".");
		sb.append(params[3].subSequence(5, 7));
		sb.append(".");
		sb.append(params[3].subSequence(8, 10));
		sb.append(" ");
		sb.append(params[3].subSequence(11, 16));
		// For example "a/b.jpg" becomes "a/b-max.jpg"; if the url has no ".jpg" either, substring
		// throws.
		if(!params[2].contains("-max")){
			int index=params[2].lastIndexOf(".jpg");
			params[2]=params[2].substring(0, index)+"-max.jpg";
		}
		map.put("id", params[0]);
		map.put("name", params[1]);
		map.put("url", params[2]);
		map.put("date", sb.toString());
		return map;
	}
	/**
	 * Records are separated by ';' and every non-empty record must satisfy parse. An empty
	 * string gives an empty list.
	 */
	public static List<Map<String,String>> parseAll(String records){
		List<Map<String,String>>list=new ArrayList<Map<String,String>>();
		String[] pics=records.split(";");
		for(String pic:pics){
			if(pic.length()!=0){
				list.add(parse(pic));
			}
		}
		return list;
	}
}
