package com.huawei.db.migration.teradata;

import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.database.bo.IQuerySplitterPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.handlers.IMigrationTaskHandler;
import com.huawei.db.migration.handlers.TeradataMigrationTaskHandler;
import com.huawei.db.migration.interfaces.IMigrationMapper;
import com.huawei.db.migration.interfaces.IMigrationParser;
import com.huawei.db.migration.interfaces.IMigrationPatternHandler;
import com.huawei.db.migration.interfaces.IReplacerMap;
import com.huawei.db.migration.replacer.ReplacerMap;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts one Teradata statement with the query or schema patterns: sub-queries, the select of an
 * INSERT and each part of a UNION are matched on their own. The first pattern that parses a part
 * is mapped and replaced; the parser map also carries the file name (FILENAME) and the number of
 * the union part (QryCnt).
 */
public class TeradataPatternHandler implements IMigrationPatternHandler {

	private static final Logger logger = LogManager.getLogger(TeradataPatternHandler.class);

	private static final String SUBQUERY = "##SUBQUERY##";

	/**
	 * Name of the file being converted, put into every parser map under FILENAME.
	 */
	private String fileName = "";

	/**
	 * Number of the union part being converted, put into every parser map under QryCnt.
	 */
	private int qryCnt = 1;

	/**
	 * Placeholder to sub-query text; reset on every doSplit.
	 */
	private TreeMap<String, String> subQueryTrackMap = new TreeMap<>();

	private int counter = 0;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Converts one query. Innermost sub-queries are taken out first and converted on their own;
	 * the select of an INSERT is converted without the insert part, which the splitter pattern
	 * separates.
	 */
	@Override
	public String doSplit(String input, List<?> patterns, List<?> splitterPatterns, int position)
			throws MigrationServiceException {
		List<IQueryPatternsBO> queryPatterns = (List<IQueryPatternsBO>) patterns;
		subQueryTrackMap = new TreeMap<>();
		String inputQry = input;
		List<String> subQueryList = QueryConversionUtility.getSubQueryList(inputQry);
		while (!subQueryList.isEmpty()) {
			String replaced = replaceSubqueries(inputQry, subQueryList);
			// A pass that takes nothing out would repeat forever.
			if (replaced.equals(inputQry)) {
				break;
			}
			inputQry = replaced;
			subQueryList = QueryConversionUtility.getSubQueryList(inputQry);
		}
		// Sub-queries are converted innermost first, so a placeholder inside one is filled by the
		// time its own text is put back.
		for (Map.Entry<String, String> subQuery : new TreeMap<>(subQueryTrackMap).entrySet()) {
			String text = subQuery.getValue().trim();
			if (text.startsWith("(") && text.endsWith(")")) {
				text = text.substring(1, text.length() - 1);
			}
			subQueryTrackMap.put(subQuery.getKey(), "(" + doUnionCheck(queryPatterns, text.trim()) + ")");
		}

		String outputQry = doInsertSplit(inputQry, queryPatterns, splitterPatterns);
		outputQry = QueryConversionUtility.doReplaceFunctionVariables(outputQry, subQueryTrackMap, SUBQUERY);
		logger.debug("Query at position {} of {} converted", position, fileName);
		return outputQry.trim();
	}

	/**
	 * With a single splitter pattern, an INSERT ... SELECT is split into its insert part and its
	 * select; only the select goes through the patterns.
	 */
	private String doInsertSplit(String query, List<IQueryPatternsBO> queryPatterns, List<?> splitterPatterns)
			throws MigrationServiceException {
		List<IQuerySplitterPatternsBO> splitters = (List<IQuerySplitterPatternsBO>) splitterPatterns;
		if (splitters != null && splitters.size() == 1) {
			IQuerySplitterPatternsBO splitterBO = splitters.get(0);
			IReplacerMap splitMap = QueryConversionUtility.doGetInrOutrQry(query, splitterBO, true);
			String innerQuery = splitMap.get("innerquery");
			if (innerQuery != null && !innerQuery.trim().isEmpty()) {
				splitMap.put("replacementoutquery", doUnionCheck(queryPatterns, innerQuery.trim()));
				return splitMap.doSqlReplacement(splitterBO.getFinalReplacementPattern());
			}
		}
		return doUnionCheck(queryPatterns, query);
	}

	/**
	 * Converts each part of a UNION, MINUS or INTERSECT on its own, numbering the parts from 1.
	 */
	private String doUnionCheck(List<IQueryPatternsBO> queryPatterns, String query) throws MigrationServiceException {
		IMigrationTaskHandler taskHandler = new TeradataMigrationTaskHandler();
		IMigrationMapper objMapper = taskHandler.getMapper();
		IMigrationParser objParser = taskHandler.getParser();
		Map<String, String> unionMap = new LinkedHashMap<>(10);
		String output;
		qryCnt = 1;
		if (QueryConversionUtility.unionSplitter(query, unionMap, 0)) {
			StringBuffer unionQry = new StringBuffer(128);
			for (Map.Entry<String, String> part : unionMap.entrySet()) {
				String partQry = doReplaceClausesAndFunctions(part.getKey().replaceFirst("#\\d+#", ""));
				unionQry.append(' ').append(doPatternSplitter(partQry, queryPatterns, objMapper, objParser))
						.append(' ').append(part.getValue()).append(' ');
				qryCnt++;
			}
			output = unionQry.toString().trim();
		} else {
			output = doPatternSplitter(doReplaceClausesAndFunctions(query), queryPatterns, objMapper, objParser);
		}
		qryCnt = 1;
		return output;
	}

	/**
	 * Puts the clauses of one query part in order and turns its CSUM and MDIFF calls into windows,
	 * partitioned by the part's own GROUP BY; quoted text is left alone.
	 */
	private static String doReplaceClausesAndFunctions(String query) throws MigrationServiceException {
		Map<String, String> quoteMap = new LinkedHashMap<>(10);
		String output = TeradataQueryKeywordReplacer.doReplaceWhereGrpByOrdrByClauses(query);
		output = QueryConversionUtility.getSingleDoubleQuoteMap(output, quoteMap);
		output = TeradataQueryKeywordReplacer.doReplaceMDIFF(TeradataQueryKeywordReplacer.doReplaceCSUM(output));
		return QueryConversionUtility.getRplFromMap(output, quoteMap, "(##QUOTE##\\d+#)");
	}

	/**
	 * Tries the patterns in order; the first one whose parse fills the parser map is applied and
	 * the rest are skipped. With no match the query comes back unchanged.
	 */
	public String doPatternSplitter(String query, List<IQueryPatternsBO> mappers, IMigrationMapper objMapper,
			IMigrationParser objParser) throws MigrationServiceException {
		IReplacerMap parserMap = new ReplacerMap();
		String outputQry = query;
		List<IQueryPatternsBO> patterns = mappers == null ? Collections.emptyList() : mappers;
		for (IQueryPatternsBO replaceBO : patterns) {
			parserMap = objParser.doParsing(query, replaceBO, parserMap);
			if (!parserMap.isEmpty()) {
				parserMap.put("QryCnt", String.valueOf(qryCnt));
				parserMap.put("FILENAME", fileName);
				outputQry = doCheckConstraintForInput(query, objMapper, parserMap, replaceBO);
				break;
			}
		}
		return outputQry;
	}

	/**
	 * Without the constraint flag the replacement is applied straight away; with it, the mapper
	 * steps run first and the query is kept when none of them succeeds.
	 */
	private String doCheckConstraintForInput(String query, IMigrationMapper objMapper, IReplacerMap parserMap,
			IQueryPatternsBO replaceBO) throws MigrationServiceException {
		if (!replaceBO.isConstraintFlag()) {
			return parserMap.doSqlReplacement(replaceBO.getReplacementPattern());
		}
		// A mapper step may change the pattern's replacement for this query (the plain "Delete"),
		// so the pattern's own one is put back for the next query.
		String replacement = replaceBO.getReplacementPattern();
		try {
			if (objMapper.doMapping(query, replaceBO, parserMap)) {
				logger.debug("Pattern {} applied", replaceBO.getName());
				return parserMap.doSqlReplacement(replaceBO.getReplacementPattern());
			}
		} finally {
			replaceBO.setReplacementPattern(replacement);
		}
		logger.debug("Pattern {} matched, mapping not applied", replaceBO.getName());
		return query;
	}

	/**
	 * Takes out each sub-query that holds no further "(select" of its own, innermost first.
	 */
	private String replaceSubqueries(String sqlQry, List<String> subQueryList) {
		String sql = sqlQry;
		Collections.reverse(subQueryList);
		for (String subSelect : subQueryList) {
			String noSpace = QueryConversionUtility.toLower(subSelect).replace("select ", "select#").replace(" ", "");
			if (noSpace.lastIndexOf("(select#") == noSpace.indexOf("(select#") && sql.contains(subSelect)) {
				counter++;
				sql = QueryConversionUtility.replaceQueryWithCommonPattern(sql, subSelect, counter, subQueryTrackMap,
						SUBQUERY);
			}
		}
		return sql;
	}

}
