package com.huawei.db.migration.parser;

import com.huawei.db.migration.database.bo.PatternBO;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.MessageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the pattern lists stored as classpath resources patterns/<name>.json.
 */
public class GenericJSONParser {

	private static final Logger logger = LogManager.getLogger(GenericJSONParser.class);

	/**
	 * Each file is read once; every call still builds new pattern objects, as callers may change
	 * them (setReplacementPattern).
	 */
	private static final Map<String, JSONArray> PATTERN_CACHE = new ConcurrentHashMap<>();

	/**
	 * Returns the pattern list stored under the given name as a List of PatternBO. A missing or
	 * unreadable file gives an empty list.
	 *
	 * @param name the list name, e.g. "oracle-query"
	 * @return the patterns in file order, never null
	 */
	public Object getJSONObject(String name) {
		JSONArray array = PATTERN_CACHE.computeIfAbsent(name, GenericJSONParser::readPatternFile);
		List<PatternBO> patterns = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i++) {
			patterns.add(toPatternBO(array.getJSONObject(i)));
		}
		return patterns;
	}

	private static JSONArray readPatternFile(String name) {
		String resource = "patterns/" + name + ".json";
		try (InputStream inputStream = GenericJSONParser.class.getClassLoader().getResourceAsStream(resource)) {
			if (inputStream == null) {
				logger.debug("No pattern file {}; the list is empty.", resource);
				return new JSONArray();
			}
			return new JSONArray(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			logger.error(ErrorLoggerUtility.getExceptionDetails(e) + "[DSC_ERR_004_044] "
					+ MessageLoader.getMessage("DSC_ERR_004_044") + " " + resource);
			return new JSONArray();
		}
	}

	private static PatternBO toPatternBO(JSONObject json) {
		PatternBO pattern = new PatternBO();
		// Names and regexes default to "" (an empty finder matches any text); templates stay null
		// when absent.
		pattern.setName(json.optString("name", ""));
		pattern.setFinderPattern(json.optString("finderPattern", ""));
		pattern.setExcludePattern(json.optString("excludePattern", ""));
		pattern.setReplacementPattern(json.optString("replacementPattern", null));
		pattern.setAlternateReplacementPattern(json.optString("alternateReplacementPattern", null));
		pattern.setFinalReplacementPattern(json.optString("finalReplacementPattern", null));
		pattern.setConstraintFlag(json.optBoolean("constraintFlag", false));
		pattern.setConstraintInput(json.optString("constraintInput", ""));
		pattern.setConstraintPattern(json.optString("constraintPattern", ""));

		Map<String, String> replacementMapAtt = new LinkedHashMap<>();
		JSONObject tokens = json.optJSONObject("replacementMapAtt");
		if (tokens != null) {
			for (String token : tokens.keySet()) {
				replacementMapAtt.put(token, String.valueOf(tokens.get(token)));
			}
		}
		pattern.setReplacementMapAtt(replacementMapAtt);

		List<String> constraintList = new ArrayList<>();
		JSONArray steps = json.optJSONArray("constraintList");
		if (steps != null) {
			for (int i = 0; i < steps.length(); i++) {
				constraintList.add(steps.getString(i));
			}
		}
		pattern.setConstraintList(constraintList);
		return pattern;
	}
}
