/*
 * Helpers over org.json objects. They update matching list entries in place, gather visitors into
 * a map keyed by B7 and a list sorted in descending order by a chosen field, and move array
 * entries with a positive "state" to the front.
 */
package com.teltetec.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {	

	/**
	     * 更新json里指定key的value
	     */
		public static List<JSONObject> updateMatchingJson(List<JSONObject> list, int toMember, String paraName, String paraValue, String name, String value){
	    	if(list == null) 
	    		return null;
	    	try {
				for(int i = 0; i < list.size(); i ++){
					JSONObject json = list.get(i);
					// An entry lacking paraName reads as "", so a paraValue of "" matches it.
					// Matches are changed in place, so the caller's list and objects are altered.
					if(json.optString(paraName, "").equals(paraValue)) {
						json.put("B8", toMember);
						json.put(name, value);
						list.set(i, json);
					}
				}  
	    	}catch (Exception e) {
				e.printStackTrace();
	    	}
	    	return list;
	    }
	
	
	/**
	 * 把访客消息放入map并排序
	 */
	public static List<JSONObject> collectAndSortVisitors(Map<Integer, JSONObject> map, JSONArray json, final String name){
		List<JSONObject> visitors = new LinkedList<JSONObject>();
		if(json == null)
			return null;
		try{
			for(int i = 0; i < json.length(); i ++){
				JSONObject jo = json.getJSONObject(i);
				int from_member = jo.optInt("B7");
				// Only the first object for each B7 goes into the map, but every object is added
				// to the list. A missing B7 reads as 0.
				if (!map.containsKey(from_member)) {
					map.put(from_member, jo);
				}
				visitors.add(jo);
			}
			// 按name指定的字段降序排序
			Collections.sort(visitors, new Comparator<JSONObject>() {
				public int compare(JSONObject lhs, JSONObject rhs) {
					int compare = 1;
					String lid;
					try {
						// a missing field compares as "", so such objects sort last
						lid = lhs.optString(name, "");
						String rid = rhs.optString(name, "");
						// Comparing rid against lid gives descending order: "b" sorts before "a".
						compare = rid.compareTo(lid);
					} catch (Exception e) {
						
					}
					return compare;
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
		return visitors;
	}
	
	public static JSONArray moveStatefulToFront(JSONArray json){
		if(json == null)
			return null;
		for (int i = 0; i < json.length(); i++) {
			try {
				JSONObject jo = json.getJSONObject(i);
				if(jo.has("state")){
					if(jo.optInt("state", 0) > 0) {// state大于0的项移到最前
						// This shifts the earlier entries right by one and puts jo at index 0,
						// changing the array in place. For [a(state 1), b, c(state 2)] it gives
						// [c, a, b], so later stateful entries end up ahead of earlier ones.
						for(int j = i - 1; j >= 0; j --) {
							json.put(j+1, json.getJSONObject(j));
						}
						json.put(0, jo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}
	
}
