package com.huawei.db.migration.teradata;

import com.huawei.db.migration.database.bo.IQuerySplitterPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IReplacerMap;
import com.huawei.db.migration.parser.GenericJSONParser;
import com.huawei.db.migration.services.TeradataMigrationService;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-query state lives in instance fields that doChkSetTable overwrites and the helpers read. An
 * instance therefore serves one query at a time.
 */
public class TeradataPostMigrationHandler {

	private static final Logger logger=LogManager.getLogger(TeradataPostMigrationHandler.class);
	/**
	 * Group 2 is the type text up to the first ')', e.g. " mytype" in "CAST(a AS mytype)". It is
	 * looked up trimmed.
	 */
	private static final Pattern CAST_AS_PAT = Pattern.compile("(?i)(?<!\\w)(cast\\s*\\(.*?(?<!\\w)as(?!\\w))(.*?)\\)");
	private  String qryTblNme=null;
	private  String table=null;
	private  boolean isMultiSetTbl = false;
	private String outerQuery = null;
	private String innQuery=null;
	private StringBuffer extraColNames;


/**
  * This method is used to do post processing of migrated Queries 
  * @param fileName : It accepts fileName
  * @param inputList : It accepts input list
  * @param tableNames : It accepts table names
  * @param task : It accepts task
  * @throws MigrationServiceException
  **/

   
    public List<String> doPostProcess(String fileName, List<String> inputList, Set<String> tableNames,String task) throws MigrationServiceException{

        List<String> outputList=new ArrayList<>(inputList.size());
        GenericJSONParser objJSONParser=new GenericJSONParser();
        List<IQuerySplitterPatternsBO> querySplitterPatterns=(List<IQuerySplitterPatternsBO>)objJSONParser.getJSONObject("teradata-query-splitter");
        IQuerySplitterPatternsBO qrySplitterPat=querySplitterPatterns.get(0);
        String output = null;
        String tempOutput = "";
        Map<String, String> createTypesDDL = getUpdatedCreateTypeMap();
        
        for(String input:inputList){
        	try {
        		tempOutput = "";
	        	input = maskBteqQuery(input);
	        	output = input;
	        	boolean validInsert =  TeradataUtilityExt.checkForValidInsertQry(output);
	        	if (validInsert && output.matches("(?i).*(?<!\\w)insert(?!\\w)\\s+(?:#S#\\d+#E#\\s*)*into(?!\\w).*") 
	        			&& !task.equalsIgnoreCase("createtype")) {
	        		
	        		// Markers are stripped only for this test, because they would otherwise hide
	        		// the leading WITH. The output keeps them.
	        		String tempOut = output.replaceAll("(?i)#S#\\d+#E#", "");
	        		// An insert that starts with WITH, optionally after $ variables, has that
	        		// prefix split off. The splitter then sees INSERT first, and the prefix is put
	        		// back afterwards.
	        		String regexStartsWithWith = "(?i)^((\\$.*?\\s+)|(\\$\\{.*?\\}\\s+))*\\s*with\\s+.*";	    		
	    			tempOut = QueryConversionUtility.canonicalizeString(tempOut);	        		
	        		if(tempOut.matches(regexStartsWithWith)){
	        			String strInsrt = QueryConversionUtility.doGetSpecficClause(output, 
	        										 "(?i)(?<!\\w)(insert(?!\\w)\\s+into)(?!\\w)");
	        			int startIndex = output.indexOf(strInsrt);
	        			tempOutput = output.substring(0, startIndex);
	        			output = output.substring(startIndex);
	        		}
	        		
	        		output=doMigrateSetTable(tableNames, output, qrySplitterPat, fileName);
	        		output = tempOutput + output;
	        		tempOutput = "";
	            }
	    		
	    		if (!createTypesDDL.isEmpty() && QueryConversionUtility.containsCheck(output, "cast")) {
	    			output = doMigrateDataType(output, createTypesDDL);
	    		}
	    		// Cleared so one query's WITH prefix is never prepended to the next.
	    		tempOutput = "";
	        	outputList.add(output);
        	} catch (MigrationServiceException e){        		
        		// On failure the text converted so far is still added, so the output keeps one
        		// entry per input query.
        		cathMigSerExc(fileName, outputList, tempOutput + output, e);
        	} catch (RuntimeException e){
        		logRuntimeExc(outputList, tempOutput + output, e);	
        	}
        }
        return outputList;
    }

    private void logRuntimeExc(List<String> outputList, String output, RuntimeException e) {
		logger.error(e.getMessage());
		logger.error("[DSC_ERR_004_041] " + MessageLoader.getMessage("DSC_ERR_004_041"));
		outputList.add(output);		
	}

	/**
	 * Only this failure type is counted against the query and the file. Runtime failures are only
	 * logged.
	 */
	private void cathMigSerExc(String fileName, List<String> outputList, String output, MigrationServiceException e) {
		ErrorLoggerUtility.failedQryCnt();
		ErrorLoggerUtility.failedFileCnt(fileName);
		logger.error(e.getMessage());
		logger.error("[DSC_ERR_004_041] " + MessageLoader.getMessage("DSC_ERR_004_041"));
		outputList.add(output);
	}

	private String maskBteqQuery(String inputQuery) {
		
		Pattern slashCmdPattern = Pattern.compile("(?i)\\\\(?<!\\w)(if|else|endif|q|goto|i|set|label|for|loop|end-for|exit-for)(?!\\w)");
		Matcher slashCmdMatcher = slashCmdPattern.matcher(inputQuery);
		String outputQuery = slashCmdMatcher.replaceAll("#$1");
		// These replacements are case-sensitive, unlike the command pattern above.
		outputQuery = outputQuery.replaceAll("#else", "#else ##ELSETHEN##");
		outputQuery = outputQuery.replaceAll("#for", "#for ##FORTHEN##");
		outputQuery = outputQuery.replaceAll("#loop", "##FORTHEN## #loop ##LOOPTHEN##");
		outputQuery = outputQuery.replaceAll("#end-for", "#endfor");
		outputQuery = outputQuery.replaceAll("#exit-for", "#exitfor");
		
		// Group 1 is the operator. For example "#if ${x} == Y" becomes "#if ${x} '==' Y ##IFTHEN##
		// ". "!=" is left as written.
		Pattern ifExprPattern = Pattern.compile("(?i)(?:#if)\\s+'?(?:\\$\\{(?:\\w+)\\})'?\\s*'?(==|!=)'?\\s*'?(\\w*|\\d+)'?");
		Matcher ifExprMatcher = ifExprPattern.matcher(outputQuery);
		StringBuffer outputBuf = new StringBuffer(128);
		int startIdx = 0;
		int endIdx = 0;
		while(ifExprMatcher.find()) {
			String ifExpr = ifExprMatcher.group();
			startIdx = ifExprMatcher.start();
			if(startIdx>endIdx){
				outputBuf.append(outputQuery.substring(endIdx, startIdx));
			}
			if(ifExprMatcher.group(1).equals("==")){
				outputBuf.append(ifExpr.replace("==", "'=='"));
			} else {
				outputBuf.append(ifExpr);
			}
			outputBuf.append(" ##IFTHEN## ");
			endIdx = ifExprMatcher.end();
		}

		// Copies the text after the last match. If nothing matched, this copies the whole query.
		if(endIdx<outputQuery.length()){
			outputBuf.append(outputQuery.substring(endIdx, outputQuery.length()));
		}

		return outputBuf.toString();
	}

	private Map<String, String> getUpdatedCreateTypeMap() {
		// migrate the data types of the user defined types
 		Map<String, String> createTypesDDL = TeradataMigrationService.getCreateTypeMap();
		TeradataMapHelperAlias teradataMapHelperAlias = new TeradataMapHelperAlias();
		String migratedDataType = null;
		// Values are updated in place through the entry, and only when the converted type differs.
		for (Map.Entry<String, String> map : createTypesDDL.entrySet()){
			migratedDataType = teradataMapHelperAlias.doReplaceDataType(map.getValue().trim());
			if(migratedDataType != null && !migratedDataType.isEmpty()){
				if(!migratedDataType.trim().equals(map.getValue().trim())){
					map.setValue(migratedDataType.trim());
				}
			}
		}
		return createTypesDDL;
	}
	
	private static String doMigrateDataType(String inputQry, Map<String, String> createTypesDDL) {
		String output = inputQry;
		Matcher matcher = CAST_AS_PAT.matcher(inputQry);
		StringBuffer sb = new StringBuffer();
		int startIndex = 0;
		int endIndex = 0;
		int tempIndex = 0;
		while (matcher.find()) {
			tempIndex = matcher.start(2);
			endIndex = matcher.end(2);
			String userDataType = matcher.group(2);
			String dataType = createTypesDDL.get(userDataType.trim());
			sb.append(output.substring(startIndex , tempIndex));
			if (dataType != null) {
				sb.append(" "+dataType +" ");
			} else {
				sb.append(userDataType);
			}
			startIndex = endIndex;
		}
		// The text after the last type, including its ')', is kept. With no match endIndex is 0
		// and the query is unchanged.
		sb.append(output.substring(endIndex));
		output = sb.toString();
		return output;
	}
	
	private String doMigrateSetTable(Set<String> tableNames,String outputVal, IQuerySplitterPatternsBO qrySplitterPat, String fileName) 
				throws MigrationServiceException{
		String output = outputVal;
		boolean flag = true;
		IReplacerMap splitterPatternMap=QueryConversionUtility.doGetInrOutrQry(output,qrySplitterPat,flag);
		String outerQry = splitterPatternMap.get("outterquery");
		if (QueryConversionUtility.containsCheck(outerQry,"INSERT")) {
			splitterPatternMap=doChkSetTable(splitterPatternMap, tableNames, fileName);
		}
		output=splitterPatternMap.doSqlReplacement(qrySplitterPat.getFinalReplacementPattern());
		return output;
	}
	
	
	
/**
  * This method is used to do the replacement of set tables 
  * @param splittedQry : It accepts Map of splittedQry
  * @param fileName : It accepts file name
  * @param tableNames : It accepts table names set
  **/

   
	private IReplacerMap doChkSetTable(IReplacerMap splittedQry, Set<String> tableNames, String fileName) {
		outerQuery = splittedQry.get("outterquery");
		innQuery = splittedQry.get("innerquery");
		StringBuffer innQryBuf = new StringBuffer(128);
		if(innQuery !=null)
		{
			innQryBuf.append(innQuery);
		}

		int insertIndex=QueryConversionUtility.toUpper(outerQuery).indexOf("INSERT");
		// -1 means the insert has no column list; getTableNameInQuery then returns null and the
		// MINUS selects *.
		int index = outerQuery.indexOf('(', insertIndex);
		StringBuffer tableBuffer = new StringBuffer(128);
		String[] colArr= getTableNameInQuery(index, tableBuffer);
		
		String tableNameInQry=tableBuffer.toString();
		qryTblNme=tableNameInQry;
		// Reset for each query so a match from an earlier insert is not reused.
		table = null;
		isMultiSetTbl = false;
		if (TeradataMigrationService.chkContainsMultiSetTempTbl(fileName, QueryConversionUtility.doGetSetTableName(tableNameInQry))) {

			isMultiSetTbl = true;
		}

		if (TeradataMigrationService.chkContainsTempTbl(fileName, QueryConversionUtility.doGetSetTableName(tableNameInQry))) {
			// Temp tables are listed under "fileName-name", so the lookup key gets the same
			// prefix.
			tableNameInQry = fileName + '-' + tableNameInQry;
		}

		for (String tableSet : tableNames) {

			// Quoted names are matched through setTableContain; other names by case-insensitive
			// equality.
			if (tableNameInQry.contains("\"") && QueryConversionUtility.setTableContain(tableSet, tableNameInQry)) {
				table = tableSet;
				break;
			}else if(tableNameInQry.equalsIgnoreCase(tableSet)){
				table = tableSet;
				break;
			}
		}

		doChkSetTableMultiSet(innQryBuf, fileName, colArr, index, splittedQry);

		return splittedQry;

	}
/**
  * This method is used to do check for multiset table 
  * @param innQryBuf : It accepts innQryBuf
  * @param fileName : It accepts fileName
  * @param colArr : It accepts colArr
  * @param index : It accepts index
  * @param splittedQry : It accepts splittedQry
  **/

	private void doChkSetTableMultiSet(StringBuffer innQryBuf, String fileName, 
										String[] colArr, int index,
										Map<String, String> splittedQry) {
		// For a SET (not MULTISET) target, the insert's source becomes "(inner) MINUS select ...
		// from table;" so rows already in the table are not inserted again. The inner query must
		// contain a ';'; the first one is removed so it does not end up inside the parentheses.
		if (table !=null && isMultiSetTbl==false) {
			
			innQryBuf.deleteCharAt(innQryBuf.indexOf(";"));
			innQryBuf.insert(0, '(');
			innQryBuf.append(')');
			innQryBuf.append(" ").append("MINUS").append(" ").append("select").append(" ");

			//Loading the columns of that specific table to compare with the columns given in the insert query
			List<String> schemaCols = TeradataMigrationService.getSetTableColumns(fileName, false, table);
			if (colArr != null) {

				StringBuffer extraColValues = new StringBuffer(128);
				// Reset for each insert that has a column list, so names from an earlier query
				// never reach this outer query.
				extraColNames = new StringBuffer(128);
				insertColumnTableCreation(schemaCols, colArr, innQryBuf, extraColValues, index);
			} else {
				innQryBuf.append("*").append(" ").append("from").append(" ").append(qryTblNme).append(";");
			}

			splittedQry.put("outterquery", outerQuery);
			splittedQry.put("innerquery", innQryBuf.toString());
			// Both keys get the rewritten query. Otherwise the original inner query is used
			// unchanged.
			splittedQry.put("replacementoutquery", innQryBuf.toString());
		}else{
			splittedQry.put("replacementoutquery", innQuery);
		}
	}
/**
  * This method is used to do the insert column table 
  * @param schemaCols : It accepts schemaCols
  * @param colArr : It accepts Array of colArr
  * @param innQryBuf : It accepts innQryBuf
  * @param extraColValues : It accepts extraColValues
  * @param index : It accepts index
  **/
	

	private void insertColumnTableCreation(List<String> schemaCols, String[] colArr, StringBuffer innQryBuf, StringBuffer extraColValues,
			int index) {
		String[] extraSplit;
		// Extra schema columns are added only when the counts differ. With equal counts the
		// query's own column list is used as it is.
		if (schemaCols.size() != colArr.length) {
			List<String> qryCols = getColumnList(colArr);

			//Eliminate duplicate columns and assign extra columns in extra column buffer along with values.
			List<String> schemaColModifier = removeDupCols(schemaCols, qryCols);

			//Appending the extra column in innquery and also generating extra column values in extracolumnbuffer
			//along with the extra column names - which will be appended in outerquery later
			//Example : In save point table we are having 6 columns but there are only 5 columns in the query
			//so a sql should return the column names which are there in the save point table but not in the query
			for (String extraCol : schemaColModifier) {
				// Schema entries have the form "name#~#value", e.g. "c6#~#0" gives name c6 and
				// value 0. Entries without the separator add nothing.
				extraSplit = extraCol.split("#~#");
				if (extraSplit.length > 1) {
					String colName = extraSplit[0];
					String colValue = extraSplit[1];
					if (colName != null) {
						innQryBuf.append(colName).append(",");
						extraColNames.append(colName).append(",");
					}
					if (colValue != null) {
						extraColValues.append(colValue).append(",");
					}
				}
			}
			
			//Code to handle available "Distinct" keyword in source query
			innerQueryHasDistinct(innQryBuf, extraColValues); 
			
		}
		innQryBuf.append(QueryConversionUtility.doGetStrFrmArray(colArr, ","));

		innQryBuf.append(" ").append("from").append(" ").append(qryTblNme).append(";");

		//Inserting the generated extra column names to the out query - similar to star* operation in teradata
		outerQuery = outerQuery.substring(0, index + 1) + extraColNames.toString() + outerQuery.substring(index + 1);
	}

/**
  * This method is used to handle for distinct keyword in source query
  * @param innQryBuf : It accepts string buffer for inner query
  * @param extraColValues : It accepts string buffer for extra column values
  **/
	
	private void innerQueryHasDistinct(StringBuffer innQryBuf, StringBuffer extraColValues){

		int strtIndex = 0;
		if (innQuery != null
		&& innQuery.matches("(?i).*(?<!\\w)select\\s"
		+ "+distinct(?!\\w).*")) {

			int selectIndex = QueryConversionUtility.toLower(innQryBuf.toString()).indexOf("select");
			strtIndex =QueryConversionUtility.toUpper(innQryBuf.toString()).indexOf("DISTINCT");
			// Replaces everything from "select" through the 8 characters of "DISTINCT", so the
			// extra values come after DISTINCT rather than before it.
			innQryBuf.replace(selectIndex,
			strtIndex + 8, "select DISTINCT " + extraColValues.toString());

		} else {
			strtIndex =QueryConversionUtility.toLower(innQryBuf.toString()).indexOf("select");
			// 6 is the length of "select". The extra values are placed straight after the first
			// select.
			innQryBuf.replace(strtIndex, strtIndex + 6, "select " + extraColValues.toString());
		}
	}
/**
  * This method is used to get table name in the query
  * @param index : It accepts index
  * @param tableBuffer : It accepts buffer which receives the table name
  **/	
	private String[] getTableNameInQuery(int index, StringBuffer tableBuffer) {
		int intoIndex;
		String[] colArr=null;
		String tableNameInQry=null;
		//Fetched the column names for the insert statement
		if (index != -1) {
			tableNameInQry = outerQuery.substring(0, index) + " ";
			colArr= QueryConversionUtility.doGetColArr(outerQuery.substring(index).replaceAll("(?i)#S#\\d+#E#", ""));
			//removed whitespaces from array elements
			colArr=QueryConversionUtility.trimElementsInArray(colArr);
		} else {
			tableNameInQry = outerQuery + " ";
		}

		// Collapses spaces around dots, so "db . t" becomes "db.t". The +4 below skips the word
		// "into".
		tableNameInQry=tableNameInQry.replaceAll("\\s*\\.\\s*", ".");
		intoIndex=QueryConversionUtility.getStartIndex(tableNameInQry,"(?i)(?<!\\w)into(?!\\w)",0);
		tableNameInQry=tableNameInQry.substring(intoIndex+4).trim();
		tableNameInQry = tableNameInQry.replaceAll("(?i)#S#\\d+#E#", "").trim();
		tableBuffer.append(tableNameInQry);
		return colArr;
	}
/**
  * This method is used to get column list
  * @param colArr : It accepts Array of strings as colArr
  **/
	

	private List<String> getColumnList(String[] colArr) {
		List<String> qryCols = new ArrayList<>(colArr.length);
		for (String col : colArr) {
			// Only the text before the first space is kept as the column name.
			if (col.contains(" ")) {
				qryCols.add(col.substring(0, col.indexOf(' ')));
			} else {
				qryCols.add(col);
			}
		}
		return qryCols;
	}
/**
  * This method is used to remove the schema columns which are already given in the query
  * @param schemaCols : It accepts list of strings as schemaCols
  * @param qryCols : It accepts list of strings as QryCols
  **/
	

	private List<String> removeDupCols(List<String> schemaCols, List<String> qryCols) {
		// This works on a copy so removals do not disturb the loop over schemaCols.
		List<String> schemaColModifier = new ArrayList<>(10);
		schemaColModifier.addAll(schemaCols);
		for (String schemaCol : schemaCols) {
			String schemaColUpperCase=QueryConversionUtility.toUpper(schemaCol);
			for (String qryCol : qryCols) {
				String qryColUpperCase=QueryConversionUtility.toUpper(qryCol);
				// Matching on the prefix plus '#' keeps "ID" from removing "IDX#~#...". The
				// comparison ignores case.
				if(schemaColUpperCase.startsWith(qryColUpperCase+"#")) {
					schemaColModifier.remove(schemaCol);
					break;
				}
			}
		}
		return schemaColModifier;
	}

}
