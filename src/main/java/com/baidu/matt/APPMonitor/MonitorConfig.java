package com.baidu.matt.APPMonitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server's caseList into flags and settings that APPMonitor.applyConfig reads. Each
 * entry's integer type selects a feature: 1 net, 2 data case, 3 activity, 4 toast with include and
 * exclude words, 5 frame, 6 ANR, 7 SAPI, 8 raw method rule, 9 business error. Other types are
 * ignored, and fields keep their defaults unless an entry sets them.
 */
public class MonitorConfig {
	public boolean isMonitorFrame = false;
	public boolean isMonitorToast = false;
	public List<String> includeWords = null;
	public List<String> excludeWords = null;
	public boolean isMonitorActivity = false;
	public long maxActivityRespTime = 800;
	public boolean isMonitorNet = false;
	public boolean isMonitorBusinessError = false;
	/**
	 * Holds only entries that RuleParser parses to non-null; stays null rather than empty when
	 * there are none.
	 */
	public List<RuleParser.CaseRule> dataCases = null;
	public boolean isMonitorANR = false;
	/**
	 * -1 means unset; AnrWatchDog replaces it with 4000.
	 */
	public int anrTimeOut = -1;
	public boolean isMonitorSAPI = false;
	public List<JSONObject> methods = null;
	
	public MonitorConfig(JSONArray jsonArray){
		if(jsonArray != null){
			int size = jsonArray.length();
			for(int i=0; i<size;i++){
				// Each entry is parsed in its own try, so a bad entry is skipped and later ones
				// still load; a flag set before the failing read stays set.
				try{
					JSONObject object = jsonArray.getJSONObject(i);
					int type = object.getInt("type");
					switch (type) {
						case 1:
							isMonitorNet = true;
							break;
						case 2:
						{
							RuleParser.CaseRule dataCase = RuleParser.CaseRule.parse(object);
							if(dataCase != null){
								if(null == dataCases)
									dataCases = new ArrayList<RuleParser.CaseRule>();
								dataCases.add(dataCase);
							}
							break;
						}
						case 3:
							isMonitorActivity = true;
							// Integer division: a timeout of 1500 gives 1, and 4000 gives 4.
							maxActivityRespTime = object.getLong("timeout") / 1000;
							break;
						case 4:
							isMonitorToast = true;
							if(object.has("include")){
								JSONArray array = object.getJSONArray("include");
								// A later type-4 entry that has include replaces this list rather
								// than adding to it.
								includeWords = new ArrayList<String>();
								for(int j=0; j<array.length(); j++){
									includeWords.add(array.getString(j));
								}
							}
							if(object.has("exclude")){
								JSONArray array = object.getJSONArray("exclude");
								excludeWords = new ArrayList<String>();
								for(int j=0; j<array.length(); j++){
									excludeWords.add(array.getString(j));
								}
							}
							break;
						case 5:
							isMonitorFrame = true;
							break;
						case 6:
							isMonitorANR = true;
							anrTimeOut = object.getInt("timeout") / 1000;
							break;
						case 7:
							isMonitorSAPI = true;
							break;
						case 8:
						{
							if(null == methods)
								methods = new ArrayList<JSONObject>();
							// Kept as raw JSON; applyConfig hands these objects to RuleLoader.
							methods.add(object);
							break;
						}
						case 9:
							isMonitorBusinessError = true;
							break;
					}
					
				}catch (JSONException e) {
				}catch (Exception e) {
				}
			}
		}
	}
	
	@Override
	public String toString() {
		// Rule lists are printed as counts, while word lists are printed in full.
		StringBuilder sb = new StringBuilder(1024);

		sb.append("isMonitorFrame:").append(isMonitorFrame).append("\n");
		sb.append("isMonitorToast:").append(isMonitorToast).append("\n");
		sb.append("includeWords:").append(includeWords).append("\n");
		sb.append("excludeWords:").append(excludeWords).append("\n");
		sb.append("isMonitorActivity:").append(isMonitorActivity).append("\n");
		sb.append("maxActivityRespTime:").append(maxActivityRespTime).append("\n");
		sb.append("isMonitorNet:").append(isMonitorNet).append("\n");
		sb.append("isMonitorBusinessError:").append(isMonitorBusinessError).append("\n");
		sb.append("DataCases:").append((dataCases != null) ? dataCases.size() : 0).append("\n");
		sb.append("isMonitorANR:").append(isMonitorANR).append("\n");
		sb.append("ANRTimeOut:").append(anrTimeOut).append("\n");
		sb.append("isMonitorSAPI:").append(isMonitorSAPI).append("\n");
		sb.append("methods:").append(methods != null ? methods.size() : 0).append("\n");
		return sb.toString();
	}
}
