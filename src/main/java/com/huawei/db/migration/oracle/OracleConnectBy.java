/*
 * Rewrites an Oracle hierarchical query (START WITH / CONNECT BY) as a recursive common table
 * expression named migora_cte. doHandleConnectBy cuts the two clauses out of the query and detects
 * a multi-table FROM list; comma lists whose conditions use only one qualifier go to
 * OraclePatternHandler. Otherwise doConstructConnectByQuery builds an anchor member from START
 * WITH, a recursive member joined on the CONNECT BY condition (PRIOR columns read from the CTE
 * row), and an outer SELECT over the CTE that orders by LEVEL unless the query had its own ORDER
 * BY. The instance fields carry the state of one conversion between these methods, and the two
 * entry steps reset them on each call.
 */
package com.huawei.db.migration.oracle;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleConnectBy {

	/**
	 * Splits a condition at its first relational operator or keyword: group 1 is the left operand,
	 * group 2 the operator, group 3 the rest. The operator must not follow a word character, and a
	 * match cannot begin at '#' or '('.
	 */
	private static final Pattern RELATION_OPERATOR_PAT = Pattern.compile("(?i)(?!#|\\()(.*?)(?<!\\w)(\\!|=|<|>|IS|IN|BETWEEN|LIKE)(.*)");

	/**
	 * Group 3 is the bare column name; group 2 is an optional "qualifier." prefix.
	 */
	private static final Pattern COL_PAT = Pattern.compile("(?i)((\\w+\\.)?(\\w+))");

	/**
	 * Finds identifiers, optionally dotted, that are not function calls or quoted text; group 2 is
	 * the first part, i.e. the qualifier of "e.id" or the whole name of an unqualified "id".
	 */
	private static final Pattern OR_PAT = Pattern.compile("(?i)(?<!('|\"))\\s*(\\w+)(\\.\\w+)?(?!\\s*(\\(|'|\")|\\w)");

	/**
	 * Maps the name the CTE uses for a subquery to its placeholder; each entry is emitted as a
	 * WITH clause when subQueryFlag is set.
	 */
	private Map<String, String> subQueryConnectByMap = new TreeMap<>();

	/**
	 * Accumulates the whole output: the WITH RECURSIVE header, both CTE members and then the outer
	 * SELECT.
	 */
	private StringBuffer sb;

	/**
	 * Join condition of the recursive member, built from the CONNECT BY clause by
	 * addPriorColumnToWhereList.
	 */
	private StringBuffer connectByOn;

	/**
	 * Columns the CTE must carry: the selected columns plus WHERE, ORDER BY and PRIOR columns not
	 * already present.
	 */
	private List<String> fullColList;

	/**
	 * Alias of the base table inside the recursive member; the value mig_ora_cte_join_alias means
	 * the FROM table had no alias of its own.
	 */
	private String joinAlias;

	/**
	 * Qualifier stripped from column references through doSplitcolNameDotALias; empty when the
	 * table has no alias.
	 */
	private String tblAlias;

	private String[] tablNameSplit;

	private String tblNm;

	private boolean subQueryFlag;

	/**
	 * True when a selected column begins with LEVEL and keeps an expression around it; then no
	 * extra generated LEVEL column is added.
	 */
	private boolean colLevelFlag;

	/**
	 * Set when the FROM text holds a comma or JOIN; the recursive member then lists the tables
	 * with commas and a WHERE instead of INNER JOIN ... ON.
	 */
	private boolean multiTblFlag;

	/**
	 * Conditions that relate two different tables, taken from INNER JOIN ... ON clauses and from
	 * WHERE; they are repeated in both CTE members and removed from the outer WHERE.
	 */
	private StringBuffer multiTblWhereClause = new StringBuffer();

	/**
	 * Returns the query unchanged when no CONNECT BY clause is found; otherwise returns the
	 * rewritten query or, for a comma list whose conditions share one qualifier, the result of
	 * OraclePatternHandler.
	 */
	public String doHandleConnectBy(String inputQuery, Map<String, String> subQueryTrackMap)
			throws MigrationServiceException {
		String outputQry = inputQuery;
		// Per-call reset, because handleMatch and doHandleInnerJoin append to the join-condition
		// buffer.
		multiTblFlag = false;
		multiTblWhereClause.setLength(0);
		String connectByStr = doGetConnectByString(outputQry);
		String startWithStr = "";
		if (connectByStr != null) {
			String tableName = QueryConversionUtility.doGetTableName(outputQry);
			List<String> columnList = QueryConversionUtility.doGetColumnNameList(outputQry);

			startWithStr = doGetStartWithString(outputQry);
			if (startWithStr != null) {
				// Both clauses are removed from the text so the WHERE and ORDER BY parsing below
				// and the outer query do not see them.
				outputQry = outputQry.replace(startWithStr, "");
			}
			outputQry = outputQry.replace(connectByStr, "");

			// NOCYCLE is dropped so it does not end up in the generated join condition.
			connectByStr = QueryConversionUtility.doReplaceExactStr("nocycle", "", connectByStr);
			if (QueryConversionUtility.containsCheck(tableName, ",") || QueryConversionUtility.containsCheck(tableName, "JOIN")) {
				multiTblFlag = true;
				// Qualifiers are gathered from both clauses; one qualifier (or one unqualified
				// name) in all conditions selects the OraclePatternHandler path.
				Set<String> aliasSet = new HashSet<>(10);
				if (startWithStr != null) {
					getTableAliasName(startWithStr, aliasSet);
				}
				getTableAliasName(connectByStr, aliasSet);

				if (aliasSet.size() == 1 && !QueryConversionUtility.containsCheck(tableName, "JOIN")) {
					OraclePatternHandler oraclePatternHandler = new OraclePatternHandler();
					outputQry = oraclePatternHandler.doCnsrtConnectBySubQry(outputQry, tableName, columnList, startWithStr, connectByStr,
							aliasSet, subQueryTrackMap);
					return outputQry;
				} else if (QueryConversionUtility.containsCheck(tableName, "JOIN")) {
					// Turns INNER JOIN into a comma list and moves its ON conditions into
					// multiTblWhereClause.
					tableName = doHandleInnerJoin(tableName);
				}
			}

			tblAlias = "";
			// The #S#n#E# markers are removed before splitting on spaces; for one table like "emp
			// e" the last token "e" becomes the alias, while multi-table lists keep an empty
			// alias.
			tablNameSplit = QueryConversionUtility.replace(tableName, "(?i)#S#\\d+#E#", "", false).trim().split(" ");
			if (tablNameSplit.length > 1 && !this.multiTblFlag) {
				tblAlias = tablNameSplit[tablNameSplit.length - 1];
			}

			// WHERE and ORDER BY columns are added so the CTE exposes every column the outer query
			// refers to.
			List<String> whereClauseList = doGetWhereClauseList(outputQry, tblAlias, tableName);
			List<String> orderByClauseList = QueryConversionUtility.doGetOrderByClauseList(outputQry);
			whereClauseList.addAll(orderByClauseList);
			outputQry = doConstructConnectByQuery(inputQuery, outputQry, tableName, columnList, startWithStr, connectByStr,
					whereClauseList, subQueryTrackMap);
		}
		return outputQry;
	}

	private String doHandleInnerJoin(String tblName) {
		String tableName = tblName;
		if (QueryConversionUtility.containsCheck(tableName, "INNER JOIN")) {
			this.tblNm = tableName;
			// Group 1 is an ON condition, which ends at the next JOIN, hierarchical clause, WHERE,
			// GROUP BY, ORDER BY, LIMIT, semicolon or end of text.
			Pattern pattern = Pattern.compile("(?i)(?<!\\w)INNER\\s+JOIN.*?((?<!\\w)ON(?!\\w).*?)((INNER|LEFT|RIGHT|FULL)?\\s+JOIN" + "|START\\s+WITH|CONNECT\\sBY|WHERE|GROUP\\s+BY|ORDER\\s+BY|LIMIT|;|$)");
			Matcher matcher = pattern.matcher(tableName);
			StringBuffer strBuf = new StringBuffer();
			StringBuffer joinClause = new StringBuffer();
			// End of the previous ON clause, so text between matches is copied and the ON clauses
			// themselves are left out.
			int tempIndex = 0;
			// cut the ON conditions out of the table list and collect them as join conditions
			while (matcher.find()) {
				String grp = matcher.group(1);
				joinClause.append(grp);
				int startIndex = matcher.start(1);
				int endIndex = matcher.end(1);
				strBuf.append(tableName.substring(tempIndex, startIndex));
				tempIndex = endIndex;
			}
			strBuf.append(tableName.substring(tempIndex));
			tableName = strBuf.toString();
			// Example: "a x INNER JOIN b y ON x.id = y.id" becomes "a x , b y " and " x.id = y.id"
			// is added to the join conditions.
			tableName = QueryConversionUtility.replaceAll(tableName, "(?i)(?<!\\w)INNER\\s+JOIN(?!\\w)", ",");
			this.multiTblWhereClause.append(QueryConversionUtility.replace(joinClause.toString(), "(?i)(?<!\\w)ON(?!\\w)", "", true));
		}
		return tableName;
	}

	/**
	 * Returns the left operands of the WHERE conditions (e.g. "WHERE dept = 10 AND name LIKE 'A%'"
	 * gives ["dept", "name"]), which become extra CTE columns. Literals are masked only while the
	 * WHERE clause is located, and getGroupValue restores them before the split.
	 */
	public List<String> doGetWhereClauseList(String inputQry, String tabAlias, String tableName) {
		String input = inputQry;
		List<String> whereList = new ArrayList<>(10);
		Map<String,String> quoteMap = new LinkedHashMap<>(10);
		input = QueryConversionUtility.getSingleQuoteMap(input,quoteMap);

		String group = getGroupValue(input, quoteMap);

		if (group != null) {
			String[] whereArray = group.split("(?i)(?<!\\w)(AND|OR)(?!\\w)");

			for (int iIndex = 0; iIndex < whereArray.length; iIndex++) {
				String arrayElmnt = whereArray[iIndex];
				// The AND of BETWEEN x AND y caused a split, so the next piece is rejoined and
				// skipped.
				if(QueryConversionUtility.containsCheck(arrayElmnt,"between")) {
					arrayElmnt = arrayElmnt +" and "+whereArray[iIndex+1];
					iIndex =iIndex+1;
				}
				// Removes leftover AND/OR/NOT keywords and #S#n#E# markers before the operand is
				// taken.
				arrayElmnt = QueryConversionUtility.replaceAll(arrayElmnt,"(?i)(?<!\\w)(AND|OR|NOT)(?!\\w)|#S#\\d+#E#","").trim();
				if(multiTblFlag) {
					// Alias set of the FROM list: the last token of each comma-separated entry
					// with more than one token.
					Set<String> tblAliasSet = new HashSet<>(10);
					String[] tablNameArr = tableName.trim().split(",");
					for(String tab :tablNameArr) {
						String[] tablAliasSplit = tab.trim().split(" ");
						if(tablAliasSplit.length>1) {
							String alias = tablAliasSplit[tablAliasSplit.length-1];
							tblAliasSet.add(alias);
						}
					}
					Matcher matcher = RELATION_OPERATOR_PAT.matcher(arrayElmnt);
					if(matcher.find()) {
						arrayElmnt = handleMatch(arrayElmnt,tblAliasSet,matcher);
					}
				} else {
					// Single table: only group 1, the text before the first operator, is kept.
					arrayElmnt = QueryConversionUtility.finderGroup(arrayElmnt, "(?i)(?!#|\\()(.*?)(?<!\\w)(\\!|=|<|>|IS|IN|BETWEEN|LIKE)", 1);
				}

				// Conditions whose left side names a date or sequence function are skipped, as
				// they add no column.
				if (arrayElmnt != null && !arrayElmnt.trim().matches("(?i).*(?<!\\w)"
						+"(SYSDATE|CURRENT_DATE|TIMESTAMP|LOCALTIMESTAMP|NEXTVAL|CURRVAL|CURRENT_TIMESTAMP|DBTIMEZONE|SESSIONTIMEZONE|SYSTIMESTAMP)(?!\\w).*")) {
					arrayElmnt = arrayElmnt.trim();
					// A CASE expression contributes each variable it uses instead of itself.
					if(QueryConversionUtility.toUpper(arrayElmnt).startsWith("CASE ")) {
						List<String> varList = QueryConversionUtility.doGetVarsInCaseStmt(arrayElmnt);
						whereList.addAll(varList);
					}else {
						whereList.add(arrayElmnt);
					}
				}
			}
		}
		return whereList;
	}
	/**
	 * Returns the left operand of the condition. When each side references exactly one qualifier,
	 * the two differ and both are FROM aliases, the whole condition is also appended to
	 * multiTblWhereClause, joined by " and "; e.g. "a.id = b.pid" with aliases {a, b} is recorded
	 * and "a.id " returned.
	 */
	private String handleMatch(String arrayElmnt,Set<String> tblAliasSet,Matcher matcher) {
		String arrElement = arrayElmnt;
		String leftGrp = matcher.group(1);
		String rightGrp = matcher.group(3);
		Set<String> aliasSet = new HashSet<>(10);
		getTableAliasName(leftGrp,aliasSet);
		if(aliasSet.size()==1) {
			Optional<String> value = aliasSet.stream().findFirst();
			leftGrp = value.isPresent() ? value.get() : "" ;
			aliasSet = new HashSet<>(10);
			getTableAliasName(rightGrp,aliasSet);
			if(aliasSet.size()==1) {
				Optional<String> value1 = aliasSet.stream().findFirst();
				rightGrp = value1.isPresent() ? value1.get() : "" ;
				// a condition relating two different tables of the FROM list is a join condition
				if(!QueryConversionUtility.equalCheck(leftGrp, rightGrp) &&
						tblAliasSet.contains(leftGrp) && tblAliasSet.contains(rightGrp)) {
					if(this.multiTblWhereClause.length()!=0) {
						this.multiTblWhereClause.append(" and ");
					}
					this.multiTblWhereClause.append(arrElement);
				}
			}
		}
		arrElement = matcher.group(1);
		return arrElement;
	}
	/**
	 * Returns the WHERE body up to the next clause keyword with literals restored, or null when
	 * there is no WHERE containing an operator followed by whitespace.
	 */
	private String getGroupValue(String input, Map<String,String> quoteMap) {
		Pattern fromPattern = Pattern.compile("(?i)(?<!\\w)WHERE\\s+(((AND|OR)\\s+)?.*?(?:!|<|>|=|NOT\\s+|IN|IS)+\\s.*?)(?:" + "(UNION|START\\s+WITH|CONNECT\\s+BY|;|ORDER\\s+(SIBLINGS\\s+)?BY|GROUP\\s+BY" + "|HAVING|LIMIT|$))");
		Matcher fromMatch = fromPattern.matcher(input);
		String group = null;
		if (fromMatch.find()) {
			group = fromMatch.group(1);
			group = QueryConversionUtility.getRplFromMap(group,quoteMap,"(##QUOTE##\\d+#)");
		}
		return group;
	}

	/**
	 * Returns the START WITH clause including its keywords, ending before WHERE, CONNECT BY, ORDER
	 * BY and similar, or null when absent.
	 */
	private static String doGetStartWithString(String input) {
		String startWith = null;
		Pattern pattern = Pattern
				.compile("(?i)(?<!\\w)(START\\s+WITH\\s+((AND|OR)\\s+)?.*?(?:==|<>|!=|<=|>=|=|IN|IS|NOT\\s+IN)\\s*.*?" + ")" + "((UNION|WHERE|CONNECT\\s+BY|ORDER\\s+(SIBLINGS\\s+)?BY|GROUP\\s+BY|HAVING|LIMIT|;|$))");
		Matcher matcher = pattern.matcher(input);
		if (matcher.find()) {
			startWith = matcher.group(1);
		}
		return startWith;
	}

	/**
	 * Returns the trimmed CONNECT BY clause including its keywords, ending before WHERE, START
	 * WITH, ORDER BY and similar, or null when absent.
	 */
	private static String doGetConnectByString(String input) {
		String connectByStr = null;
		Pattern fromPattern = Pattern
				.compile("(?i)(?<!\\w)(CONNECT\\s+BY\\s+.*?(?:=|<|>|!|=|NOT\\sIN|IN|IS)+\\s*.*?)" + "((UNION|WHERE|START\\s+WITH|ORDER\\s+(SIBLINGS\\s+)?BY|GROUP\\s+BY|HAVING|LIMIT|;|$))");
		Matcher fromMatch = fromPattern.matcher(input);
		if (fromMatch.find()) {
			connectByStr = fromMatch.group(1).trim();
		}

		return connectByStr;
	}

	/**
	 * Order matters: getUpdQryList fills fullColList and connectByOn and opens sb with "WITH
	 * RECURSIVE migora_cte AS ( SELECT "; doConstructColumns builds both select lists;
	 * doConstructInnerQuery appends the two members; doConstructOuterQuery adds the final SELECT
	 * from migora_cte.
	 */
	private String doConstructConnectByQuery(String inputQuery, String outputQryStr, String tblNme, List<String> columnListNames,
			String startWithStr, String connectByString, List<String> whereClauseList, Map<String, String> subQueryTrackMap) {
		String outputQry = outputQryStr;
		// Every buffer and flag is reset here, so the alias and subquery decisions below start
		// from defaults for each query.
		this.subQueryConnectByMap = new TreeMap<>();
		sb = new StringBuffer();
		connectByOn = new StringBuffer();
		fullColList = new ArrayList<>(10);
		joinAlias = "mig_ora_cte_join_alias";
		tblAlias = "";
		String tableName = tblNme;
		String tblName = QueryConversionUtility.replaceAll(tableName,"(?i)#S#\\d+#E#","").trim();
		tablNameSplit = tblName.trim().split(" ");
		subQueryFlag = false;
		colLevelFlag = false;
		tblNm = tableName;
		if (!multiTblFlag) {
			// Single table only: resolves a subquery placeholder or a "table alias" pair into the
			// name and aliases used in FROM.
			tableName = getSubQryAlias(tableName);
		}
		List<String> columnList = columnListNames;
		columnList = getUpdQryList(connectByString, whereClauseList, subQueryTrackMap, columnList);
		List<String> columnAliasList;
		StringBuffer colList1SB = new StringBuffer();
		StringBuffer colList2SB;
		columnAliasList = QueryConversionUtility.doGetAliasList(fullColList);
		// Must run after fullColList is filled, because it looks for the generated columnaliasN
		// names in it.
		outputQry = replaceWhereClauseAliasName(outputQry);
		colList2SB = new StringBuffer();
		columnAliasList = doConstructColumns(colList1SB, colList2SB);

		// Generated hierarchy depth: 1 in the anchor row, parent LEVEL + 1 in each recursive row.
		if (!colLevelFlag) {
			colList1SB.append(", 1 AS LEVEL");
			colList2SB.append(", ").append("mig_ora_cte_tab_alias").append(".LEVEL + 1 AS LEVEL");
		}
		// Any #S#n#E# marker attached to the table text is carried into the anchor FROM.
		String tableComment = QueryConversionUtility.doGetPatternMatch("(?i)#S#\\d+#E#", this.tblNm);
		doConstructInnerQuery(tableName, startWithStr, colList1SB.toString(), colList2SB.toString(), tableComment);

		StringBuffer outBuf = doConstructOuterQuery(outputQry, columnList, columnAliasList);
		return outBuf.toString();
	}

	/**
	 * Returns the select list, replacing SELECT * over a subquery placeholder by that subquery's
	 * column aliases. As side effects it builds connectByOn, opens sb and fills fullColList with
	 * the select columns followed by WHERE and PRIOR columns; a bare LEVEL entry is dropped so the
	 * generated LEVEL column takes its place.
	 */
	private List<String> getUpdQryList(String connectByString, List<String> whereClauseList,Map<String, String> subQueryTrackMap,List<String> columnList){
		if (columnList.size() == 1 && QueryConversionUtility.containsCheck(columnList.get(0)	, "*")	&& tablNameSplit.length >0
				&& tablNameSplit[0].matches("##SUBQUERY##\\d+__")) {
			columnList = doGetSubQryColList(tablNameSplit[0], subQueryTrackMap);
		}
		String connectByStr = connectByString;
		connectByStr = QueryConversionUtility.replaceAll(connectByStr, "(?i)CONNECT\\s+BY", "");
		addPriorColumnToWhereList(connectByStr, whereClauseList);
		sb.append("WITH RECURSIVE ").append("migora_cte").append(" AS ( SELECT ");
		removeDistinctAliasInColumn(columnList);
		doGetFullColumnList(whereClauseList);
		String key = null;
		for(String col:fullColList) {
			if(col.equalsIgnoreCase("level")) {
				key = col;
				this.colLevelFlag = false;
				break;
			}
		}
		if(key!=null) {
			fullColList.remove(key);
		}
		return columnList;
	}

	/**
	 * Adds each WHERE column unless an existing entry contains it and either has it as alias or
	 * starts with it; e.g. with ["ename", "mgr_id"], "mgr_id" is skipped and "dept" appended. The
	 * alias list is rebuilt per item because fullColList grows inside the loop.
	 */
	private void doGetFullColumnList(List<String> whereClauseList) {
		List<String> columnAliasList = null;
		String str = null;
		if (whereClauseList != null) {
			for (int jIndex = 0; jIndex < whereClauseList.size(); jIndex++) {
				str = whereClauseList.get(jIndex).trim();
				str = QueryConversionUtility.doSplitcolNameDotALias(str,this.tblAlias);
				boolean flag = false;
				columnAliasList = new ArrayList<>(10);
				columnAliasList.addAll(fullColList);
				columnAliasList = QueryConversionUtility.doGetAliasList(columnAliasList);
				for (int i = 0; i < fullColList.size(); i++) {
					String listStr = fullColList.get(i);
					listStr = QueryConversionUtility.doSplitcolNameDotALias(listStr, this.tblAlias);
					if ((QueryConversionUtility.containsCheck(listStr, str))
							&& (QueryConversionUtility.equalCheck(columnAliasList.get(i), str)
									|| QueryConversionUtility.toLower(listStr).startsWith(QueryConversionUtility.toLower(str)))) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					fullColList.add(whereClauseList.get(jIndex).trim());
				}
			}
		}
	}

	/**
	 * Multi-table: join conditions already inside the CTE are cut from the outer query and JOIN
	 * keywords become commas. In the WHERE clause an expression that has a generated columnaliasN
	 * name, e.g. "upper(name) columnalias1", has "upper(name) =" replaced by "columnalias1 =".
	 */
	private String replaceWhereClauseAliasName(String outputQry) {
		String outputQuery = outputQry;
		if(multiTblFlag) {
			if(this.multiTblWhereClause.length()!=0) {
				outputQuery = QueryConversionUtility.replaceAll(outputQuery,"(?i)(WHERE|AND|ON)\\s+"+QueryConversionUtility.santizePattern(this.multiTblWhereClause.toString().trim()),"");
			}
			if(QueryConversionUtility.containsCheck(outputQuery, "JOIN")) {
				outputQuery = QueryConversionUtility.replaceAll(outputQuery, "(?i)((INNER|LEFT|RIGHT|FULL)?\\s+JOIN)", ",");
			}
		}
		String whereClause = QueryConversionUtility.finderGroup(outputQuery, "(?i)(?<!\\w)WHERE\\s+(((AND|OR)\\s+)?.*?(?:!|<|>|=|NOT\\s+|IN|IS)+\\s.*?)(?:" + "(UNION|START\\s+WITH|CONNECT\\s+BY|;|ORDER\\s+(SIBLINGS\\s+)?BY|GROUP\\s+BY" + "|HAVING|LIMIT|$))",0);
		if (whereClause != null) {
			String dupString = whereClause;
			// replace aliased expressions in the WHERE clause by their generated column alias
			for(String columnString : fullColList) {
				if(columnString.matches("(?i).*(?<!\\w)"+"columnalias"+"\\d+(?!\\w).*")) {
					String aliasColumn = QueryConversionUtility.doGetPatternMatch("(?i)(?<!\\w)"+"columnalias"+"\\d+(?!\\w)", columnString);
					columnString = QueryConversionUtility.replaceAll(columnString, aliasColumn, "").trim();
					dupString=QueryConversionUtility.replaceAll(dupString,"(?i)"+QueryConversionUtility.santizePattern(columnString)+"\\s*=",aliasColumn+" "+"=");
				}
			}
			if(multiTblFlag) {
				Map<String,String> quoteMap = new LinkedHashMap<>(10);
				dupString = QueryConversionUtility.getSingleQuoteMap(dupString, quoteMap);
				// The outer query reads only from the CTE, so every "qualifier." prefix outside
				// literals is removed.
				dupString = dupString.replaceAll("(?i)(?<!\\w)[a-z_]\\w*\\.", "");
				dupString = QueryConversionUtility.getRplFromMap(dupString, quoteMap, "(##QUOTE##\\d+#)");
			}
			outputQuery = outputQuery.replace(whereClause, dupString);
		}
		return outputQuery;
	}

	/**
	 * Group 1 is the SELECT ... FROM head, group 2 the FROM body, group 3 the ORDER BY tail and
	 * terminator. Without a match the CTE text is returned with no outer SELECT.
	 */
	private StringBuffer doConstructOuterQuery(String outputQry, List<String> columnList, List<String> columnAliasList) {
		Pattern pattern = Pattern.compile("(?i)(.*?(?<!\\w)select(?!\\w).*?(?<!\\w)from)(?!\\w)(.*?)(((ORDER\\s+(SIBLINGS\\s+)?BY).*?)?(;|$))");
		Matcher matcher = pattern.matcher(outputQry);
		StringBuffer outBuf = new StringBuffer();

		if (matcher.find()) {
			StringBuffer colAliasList = new StringBuffer();
			String group = getColAlias(columnList, columnAliasList, matcher, colAliasList);

			colAliasList.append("FROM ");
			sb.append(colAliasList);

			String grp = getOutBufAndGroup(matcher, outBuf, colAliasList, group);
			handleOrderBy(outBuf, grp);
		} else {
			outBuf.append(sb.toString());
		}
		return outBuf;
	}

	/**
	 * Substitutes migora_cte, keeping the real alias if one exists, for the table text in the FROM
	 * body. For a subquery source the result is wrapped in "Select * FROM (", preceded by a WITH
	 * per placeholder entry and the select list again. Returns the ORDER BY tail, stripped of
	 * "tblAlias." prefixes when tblAlias differs from joinAlias.
	 */
	private String getOutBufAndGroup(Matcher matcher, StringBuffer outBuf, StringBuffer colAliasList, String group) {
		if (this.joinAlias.equalsIgnoreCase("mig_ora_cte_join_alias")) {
			sb.append(QueryConversionUtility.replaceAll(group, this.tblNm, " " + "migora_cte" + " "));
		} else {
			sb.append(QueryConversionUtility.replaceAll(group, this.tblNm,
					" " + "migora_cte" + " " + this.joinAlias + " "));
		}

		if (this.subQueryFlag) {
			outBuf.append("Select * FROM ( ");
			if (!this.subQueryConnectByMap.isEmpty()) {
				for (Map.Entry<String, String> entry : this.subQueryConnectByMap.entrySet()) {
					outBuf.append("WITH ").append(entry.getKey()).append(" AS ").append(entry.getValue()).append(" ");
				}
			}

			outBuf.append(QueryConversionUtility.replaceAll(colAliasList.toString(), "DISTINCT", "")).append(" (" + sb.toString()).append(") ");

			outBuf.append(") ");
		} else {
			outBuf.append(sb.toString());
		}
		String grp = matcher.group(3);
		if(!this.tblAlias.equalsIgnoreCase(this.joinAlias)) {
			grp = QueryConversionUtility.replaceAll(grp, "(?i)" + QueryConversionUtility.santizePattern(this.tblAlias) + "\\.", "");
		}
		return grp;
	}

	/**
	 * Builds "SELECT <aliases> " for the outer query with qualifiers removed and DISTINCT put
	 * back. LEVEL was dropped from fullColList, so "LEVEL" is inserted into the alias list at its
	 * select position: ["ename", "LEVEL"] with aliases ["ename"] gives "SELECT ename ,LEVEL ".
	 */
	private String getColAlias(List<String> columnList, List<String> columnAliasList, Matcher matcher,
			StringBuffer colAliasList) {
		colAliasList.append("SELECT ");
		String group = matcher.group(2);
		for (int iIndex = 0; iIndex < columnList.size(); iIndex++) {
			if (columnList.get(iIndex).startsWith("DISTINCT")) {
				colAliasList.append("DISTINCT").append(" ");
			} else if ("LEVEL".equalsIgnoreCase(columnList.get(iIndex))) {
				columnAliasList.add(iIndex, "LEVEL");
			}
			colAliasList.append(QueryConversionUtility.replaceAll(columnAliasList.get(iIndex), "(?i)(?<!\\w)\\w+\\.", "")).append(" ");
			if (iIndex + 1 < columnList.size()) {
				colAliasList.append(",");
			}
		}
		return group;
	}

	/**
	 * An existing ORDER BY or ORDER SIBLINGS BY tail is appended as is; otherwise ORDER BY LEVEL
	 * is added, before a trailing semicolon when there is one, e.g. "...;" becomes "... ORDER BY
	 * LEVEL;".
	 */
	private void handleOrderBy(StringBuffer outBuf, String grp) {
		if (QueryConversionUtility.containsCheck(grp, "ORDER BY")
				|| QueryConversionUtility.containsCheck(grp, "ORDER SIBLINGS BY")) {
			outBuf.append(grp);
		} else {
			if (outBuf.lastIndexOf(";") != -1) {
				outBuf.deleteCharAt(outBuf.lastIndexOf(";"));
				outBuf.append(" ORDER BY LEVEL;");
			} else {
				outBuf.append(" ORDER BY LEVEL");
				outBuf.append(grp);
			}
		}
	}

	private void doConstructInnerQuery(String tableName, String startWithStr, String column1, String column2,
			String tableComment) {
		// anchor member: rows selected by START WITH
		sb.append(column1);
		sb.append(" FROM ").append(tableName).append(" ");
		// The base table's own alias is written only for a single table that has one.
		if(!multiTblFlag && !this.joinAlias.equalsIgnoreCase("mig_ora_cte_join_alias")) {
			sb.append(this.joinAlias).append(" ");
		}
		sb.append(tableComment).append(" ");

		if (startWithStr != null) {
			sb.append(" WHERE ").append(QueryConversionUtility.replaceAll(startWithStr, "(?i)START\\s+WITH", ""));
		}
		// Join conditions between tables limit the anchor rows too, added after START WITH or as
		// the whole WHERE.
		if(multiTblFlag && this.multiTblWhereClause.length()!=0) {
			String strMultiTbl = startWithStr!=null?" and ":" WHERE ";
			sb.append(strMultiTbl).append(this.multiTblWhereClause.toString()).append(" ");
		}
		// recursive member: join the CTE back to the table on the CONNECT BY condition
		sb.append(" UNION ALL SELECT ");
		sb.append(column2);
		sb.append(" FROM ").append("migora_cte").append(" ").append("mig_ora_cte_tab_alias");
		// Single table: INNER JOIN on the CONNECT BY condition; multi-table: comma list with the
		// condition in WHERE.
		if(!multiTblFlag) {
			sb.append(" INNER JOIN ").append(tableName).append(" ").append(this.joinAlias).append(" ON ");
		}else {
			sb.append(",").append(tableName).append(" ").append(" WHERE ");
		}
		// LEVEL in CONNECT BY means the child's depth, e.g. "level < 4" becomes
		// "(mig_ora_cte_tab_alias.LEVEL + 1) < 4".
		String connectByOnStr = QueryConversionUtility.replaceAll(this.connectByOn.toString(), "(?i)(?<!\\w)level(?!\\w)", "(mig_ora_cte_tab_alias.LEVEL + 1)");
		sb.append(connectByOnStr);
		if(multiTblFlag && multiTblWhereClause.length()!=0) {
			sb.append(" and ").append(this.multiTblWhereClause.toString()).append(" ");
		}
		sb.append(" ) ");
	}

	/**
	 * Returns the outer alias list while writing each column to both members. LEVEL becomes 1 in
	 * the anchor (quoted literals masked first) and parent LEVEL + 1 in the recursive member,
	 * where columns are qualified with joinAlias. For COUNT(sal) the anchor selects "sal", the
	 * recursive member "mig_ora_cte_join_alias.sal", and the alias entry becomes "COUNT(sal)" so
	 * the outer query applies the function.
	 */
	private List<String> doConstructColumns(StringBuffer colList1SB, StringBuffer colList2SB) {
		List<String> columnAliasList = QueryConversionUtility.doGetAliasList(fullColList);
		for (int iIndex = 0; iIndex < fullColList.size(); iIndex++) {
			String fullColName = getFullColName(iIndex);
			if (!doCheckAggregateFunctions(fullColName)) {
				if (!QueryConversionUtility.containsCheck(fullColName, "SYS_CONNECT_BY_PATH")) {
					Map<String,String> quoteList = new HashMap<>(5);
					String replacement = QueryConversionUtility.getSingleOrDoubleQuoteMap(fullColName, quoteList, "'", "\\'.*?\\'", "~#~~#~~");
					replacement = QueryConversionUtility.replaceAll(replacement, "(?i)(?<!\\w)LEVEL(?!\\w)", "1");
					replacement = QueryConversionUtility.getRplFromMap(replacement,quoteList,"(~#~~#~~\\d+#)");
					colList1SB.append(" ").append(replacement);

					String columnNameWithAlias = QueryConversionUtility.doGetColumnNameWithAlias(fullColName,
							columnAliasList.get(iIndex), this.joinAlias,this.multiTblFlag);
					columnNameWithAlias = QueryConversionUtility.replaceAll(columnNameWithAlias, "(?i)(?<!\\w)LEVEL(?!\\w)", "(mig_ora_cte_tab_alias.LEVEL + 1)");
					colList2SB.append(" ").append(columnNameWithAlias);
				} else {
					doHandleSysConnectByPath(fullColName, this.joinAlias, colList1SB, colList2SB,
							columnAliasList.get(iIndex));
				}
				appendCommaToBuffers(colList1SB, colList2SB, iIndex);
			} else {
				String colStr = doGetColForAggr(fullColName);

				getTwoBuffers(colList1SB, colList2SB, iIndex, colStr);

				setItemInList(columnAliasList, iIndex, fullColName);
			}
		}
		return columnAliasList;
	}

	/**
	 * Removes the tblAlias qualifier and the standalone AS keyword from the entry at this index.
	 */
	private String getFullColName(int iIndex) {
		String fullColName = this.fullColList.get(iIndex);
		fullColName = QueryConversionUtility.doSplitcolNameDotALias(fullColName, this.tblAlias);
		fullColName = QueryConversionUtility.doReplaceExactStr("AS", "", fullColName);
		return fullColName;
	}

	/**
	 * Separator only between items, never after the last column.
	 */
	private void appendCommaToBuffers(StringBuffer colList1SB, StringBuffer colList2SB, int iIndex) {
		if (iIndex + 1 < fullColList.size()) {
			colList1SB.append(",");
			colList2SB.append(",");
		}
	}

	/**
	 * Numeric results and multi-table columns are written unqualified in the recursive member;
	 * nothing is written when no column was extracted.
	 */
	private void getTwoBuffers(StringBuffer colList1SB, StringBuffer colList2SB, int iIndex, String colStr) {
		if (colStr != null) {
			colList1SB.append(" ").append(colStr);

			if (colStr.matches("\\d+") || this.multiTblFlag) {
				colList2SB.append(" ").append(colStr);
			} else {
				colList2SB.append(" ").append(this.joinAlias).append(".").append(colStr);
			}
			appendCommaToBuffers(colList1SB, colList2SB, iIndex);
		}
	}

	/**
	 * Index check keeps an out-of-range position from throwing.
	 */
	private void setItemInList(List<String> columnAliasList, int index, String fullColName) {
		if (index >= 0 && index < columnAliasList.size()) {
			columnAliasList.set(index, fullColName);
		}
	}

	/**
	 * Rewrites SYS_CONNECT_BY_PATH(col, sep) as concatenation, arguments reversed. If argList is
	 * ["ename", "'/'"] and the default alias is in use, sbuff is
	 * "'/'||mig_ora_cte_join_alias.ename"; the anchor gets "'/'||ename", and with alias name p the
	 * recursive member gets "mig_ora_cte_tab_alias.p||'/'||mig_ora_cte_join_alias.ename",
	 * extending the parent's path.
	 */
	private void doHandleSysConnectByPath(String fullColNameStr, String joinAliasName,
			StringBuffer colListFirstQry, StringBuffer colListSecondQry, String aliasName) {
		String fullColName = fullColNameStr;
		ColumnSplitter splitter = new ColumnSplitter();
		Pattern pattern = Pattern.compile("(?i)(?<!\\w)SYS_CONNECT_BY_PATH\\s*\\(");
		Matcher matcher = pattern.matcher(fullColName);
		StringBuffer sbuff = new StringBuffer();
		while (matcher.find()) {
			int startIndex = matcher.start();
			int endIndex = matcher.end();
			// The text taken from the opening parenthesis is expected to include both parentheses,
			// which are stripped before the arguments are split.
			String patternStr = QueryConversionUtility.doGetReplaceString(fullColName.substring(endIndex - 1));
			String prefixStr = fullColName.substring(0, startIndex);
			int patternLen = patternStr.length();
			// Guards the suffix substring against running past the end of the column text.
			if ((endIndex - 1 + patternLen) <= fullColName.length()) {
				String suffixStr = fullColName.substring(endIndex - 1 + patternLen);
				patternStr = patternStr.substring(1, patternStr.length() - 1);
				List<String> argList = splitter.doGetAllColumns(patternStr);
				// arguments are concatenated in reverse order: separator first, then the column
				for(int iIndex = argList.size()-1; iIndex>=0;iIndex--) {
					String listElement = argList.get(iIndex);
					if(!((listElement.startsWith("'")) || (listElement.startsWith("\"")))) {
						sbuff.append(joinAliasName).append(".");
					}
					sbuff.append(listElement);
					if (iIndex != 0) sbuff.append("||");
				}

				// The anchor member names the table without the default join alias.
				colListFirstQry.append(prefixStr).append("mig_ora_cte_join_alias".equalsIgnoreCase(joinAliasName)
						? sbuff.toString().replace(joinAliasName + ".", "") : sbuff.toString()).append(suffixStr);
				colListSecondQry.append(prefixStr).append("mig_ora_cte_tab_alias").append(".")
				.append(aliasName.trim()).append("||").append(sbuff.toString()).append(suffixStr);
			}
		}
	}

	/**
	 * Copies each select column into fullColList without a leading DISTINCT and with tblAlias
	 * removed from each space-separated token; #S#n#E# markers and aggregate or INTO columns are
	 * copied unchanged. A column whose first token is LEVEL sets colLevelFlag.
	 */
	private void removeDistinctAliasInColumn(List<String> columnList){
		for(int iIndex=0; iIndex < columnList.size(); iIndex++) {
			StringBuffer colBuf = new StringBuffer();
			if (!doCheckAggregateFunctions(columnList.get(iIndex))) {
				String[] eleArr = columnList.get(iIndex).split(" ");
				int index = 0;
				if(eleArr.length > 0) index = eleArr[0].trim().equalsIgnoreCase("DISTINCT") ? 1 : 0;
				for(int jIndex = index; jIndex<eleArr.length; jIndex++) {
					if(!eleArr[jIndex].matches("(?i)#S#\\d+#E#")) {
						colBuf.append(" ").append(QueryConversionUtility.doSplitcolNameDotALias(eleArr[jIndex].trim(), tblAlias));
					} else {
						colBuf.append(" ").append(eleArr[jIndex].trim());
					}
				}
				if(!this.colLevelFlag && QueryConversionUtility.containsCheck(colBuf.toString().trim(), "LEVEL")
						&& "LEVEL".equalsIgnoreCase(eleArr[0].trim())) {
					this.colLevelFlag = true;
				}
			} else {
				colBuf.append(" ").append(columnList.get(iIndex));
			}
			fullColList.add(colBuf.toString().trim());
		}
	}

	/**
	 * Builds connectByOn from each AND-separated condition: the PRIOR side becomes a column of the
	 * parent row (mig_ora_cte_tab_alias, or a replaced qualifier when there are several tables),
	 * the other side goes through doGetColumnNameWithAlias with joinAlias, and literals or LEVEL
	 * stay as written. The first operator run, e.g. "=" or "<=", follows the first operand. PRIOR
	 * columns join the WHERE list so the CTE carries them.
	 */
	private void addPriorColumnToWhereList(String connectByStr, List<String> whereClauseList) {
		// Lower-casing outside literals lets the split on "and" match the keyword in any case
		// without altering quoted values.
		String[] clauseSplit = QueryConversionUtility.doGetArrSplit(toLowerOutsideQuotes(connectByStr), "and");
		Set<String> priorCol = new HashSet<>(10);
		for (int iIndex = 0; iIndex < clauseSplit.length; iIndex++) {
			if (iIndex != 0) {
				this.connectByOn.append(" AND ");
			}
			boolean flag = true;
			String clause = clauseSplit[iIndex];
			String prior = null;
			String nonPrior = null;
			for(String clauseStr : clause.split("(?i)(=|<|>|!)+")) {
				// the PRIOR side refers to the parent row held in the CTE
				if (QueryConversionUtility.toLower(clauseStr).lastIndexOf("prior") != -1) {
					prior = QueryConversionUtility.replaceAll(clauseStr, "(?i)PRIOR", "");
					prior = QueryConversionUtility.doSplitcolNameDotALias(prior.trim(), this.tblAlias);
					priorCol.add(prior);
					this.connectByOn.append(" ");
					if(multiTblFlag) {
						prior=QueryConversionUtility.replaceAll(prior,"(?i)\\w+(?=\\.\\w+)","mig_ora_cte_tab_alias");
					}else {
						this.connectByOn.append("mig_ora_cte_tab_alias").append(".");
					}
					this.connectByOn.append(prior).append(" ");
				} else {
					nonPrior = clauseStr;
					nonPrior = QueryConversionUtility.doSplitcolNameDotALias(nonPrior.trim(),this.tblAlias);
					this.connectByOn.append(" ");
					if(nonPrior.startsWith("'") || nonPrior.startsWith("\"") 
							|| QueryConversionUtility.equalCheck("LEVEL", nonPrior)) {
						this.connectByOn.append(nonPrior).append(" ");
					}else {
						this.connectByOn.append(QueryConversionUtility.doGetColumnNameWithAlias(nonPrior, "", this.joinAlias, this.multiTblFlag));
					}
				}
				if(flag) {
					String operator = QueryConversionUtility.finderGroup(clause, "(?i)(prior)?.*?((!|=|<|>)+)", 2);
					this.connectByOn.append(" ").append(operator).append(" ");
					flag = false;
				}
			}
		}
		if(whereClauseList != null) {
			whereClauseList.addAll(priorCol);
		}
	}

	/**
	 * Example: "PRIOR ID = 'ABC'" becomes "prior id = 'ABC'".
	 */
	private static String toLowerOutsideQuotes(String input) {
		StringBuffer buf = new StringBuffer();
		Matcher matcher = Pattern.compile("'[^']*'").matcher(input);
		int last = 0;
		while (matcher.find()) {
			buf.append(QueryConversionUtility.toLower(input.substring(last, matcher.start()))).append(matcher.group());
			last = matcher.end();
		}
		buf.append(QueryConversionUtility.toLower(input.substring(last)));
		return buf.toString();
	}

	/**
	 * A lone subquery placeholder is named mig_ora_cte_sq_tab; a placeholder followed by an alias
	 * is named by that alias, which also becomes tblAlias; "emp e" yields table "emp" with "e" as
	 * both joinAlias and tblAlias. Placeholder cases set subQueryFlag and are recorded in
	 * subQueryConnectByMap.
	 */
	private String getSubQryAlias(String tblNme) {
		String tableName = tblNme;
		if (this.tablNameSplit.length == 1 && this.tablNameSplit[0].matches("##SUBQUERY##\\d+__")) {
			this.subQueryFlag = true;
			tableName = "mig_ora_cte_sq_tab";
			this.subQueryConnectByMap.put(tableName,tablNameSplit[0]);
		} else if (this.tablNameSplit.length > 1) {
			if (this.tablNameSplit[0].matches("##SUBQUERY##\\d+__")) {
				this.subQueryFlag = true;
				tableName = this.tablNameSplit[this.tablNameSplit.length - 1];
				this.tblAlias = tableName;
				this.subQueryConnectByMap.put(tableName,tablNameSplit[0]);
			} else {
				this.joinAlias = this.tablNameSplit[this.tablNameSplit.length - 1];
				this.tblAlias = this.joinAlias;
				tableName = this.tablNameSplit[0];
			}
		}
		return tableName;
	}

	/**
	 * Uses the same two patterns as doCheckAggregateFunctions; from the first match it removes the
	 * function name or INTO text and returns the first bare column name, e.g. "sal" for
	 * "SUM(e.sal)", or null.
	 */
	private static String doGetColForAggr(String column) {
		String str = null;
		List<String> patternList = new ArrayList<>(10);
		patternList.add("(?i)(COUNT|AVG|SUM|MAX|MIN|RANK)(?=\\s*\\().*?\\)");
		patternList.add("(?i)(?<!\\w).*?(INTO)");
		for (String patternStr : patternList) {
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher = pattern.matcher(column);
			if (matcher.find()) {
				String grp = matcher.group();
				grp = grp.replace(matcher.group(1), "").trim();
				Matcher colmatcher = COL_PAT.matcher(grp);
				if (colmatcher.find()) {
					str = colmatcher.group(3);
				}
				return str;
			}
		}
		return str;
	}

	/**
	 * True when the column contains a COUNT/AVG/SUM/MAX/MIN/RANK call or the text INTO, in any
	 * case.
	 */
	private static boolean doCheckAggregateFunctions(String column) {
		List<String> patternList = new ArrayList<>(10);
		patternList.add("(?i)(COUNT|AVG|SUM|MAX|MIN|RANK)(?=\\s*\\().*?\\)");
		patternList.add("(?i)(?<!\\w).*?(INTO)");
		for (String patternStr : patternList) {
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher = pattern.matcher(column);
			if (matcher.find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Falls back to ["*"] when the placeholder has no tracked subquery; otherwise returns the
	 * aliases of that subquery's select list.
	 */
	private List<String> doGetSubQryColList(String mapKey, Map<String, String> subQueryTrackMap) {
		List<String> colList = new ArrayList<>(10);
		if (subQueryTrackMap == null || subQueryTrackMap.isEmpty() || !subQueryTrackMap.containsKey(mapKey)) {
			colList.add("*");
		} else {
			for (Map.Entry<String, String> entry : subQueryTrackMap.entrySet()) {
				if (entry.getKey().matches(mapKey)) {
					colList = QueryConversionUtility.doGetColumnNameList(entry.getValue());
					colList = QueryConversionUtility.doGetAliasList(colList);
				}
			}
		}
		return colList;
	}


	// collects the table qualifiers used in a condition, ignoring keywords, literals and date functions
	private static void getTableAliasName(String inputQry,Set<String> aliasSet) {
		String input = inputQry;
		// Keywords, numbers and operators are removed first so they are not taken for names;
		// "CONNECT BY PRIOR e.id = e.mgr" yields {e}, and "PRIOR id = mgr" yields {id, mgr}.
		input = QueryConversionUtility.replaceAll(input, "(?i)(?<!\\w)(CONNECT\\s+BY|START\\s+WITH|AND|OR|PRIOR|LEVEL|\\d+|==|<>|!=|<=|>=|=|BETWEEN|IN|IS|NOT\\s+IN)(?!\\w)", "");
		Matcher matcher = OracleConnectBy.OR_PAT.matcher(input);
		while(matcher.find()) {
			String grp = matcher.group(2);
			// Date and sequence functions and the NULL literal are not recorded as qualifiers.
			if(grp!= null && !grp.matches("(?i).*(?<!\\w)" +
					"(SYSDATE|CURRENT_DATE|TIMESTAMP|LOCALTIMESTAMP|NEXTVAL|CURRVAL|CURRENT_TIMESTAMP|DBTIMEZONE|SESSIONTIMEZONE|SYSTIMESTAMP)(?!\\w).*")
					&& !grp.matches("(?i)null")) {
				aliasSet.add(grp);
			}
		}
	}

}
