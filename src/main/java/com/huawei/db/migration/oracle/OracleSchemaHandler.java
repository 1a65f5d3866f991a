/*
 * Converts a list of Oracle DDL statements one at a time, collecting one output per input even
 * when a statement fails. Each statement has a trailing "~#~n" position marker stripped and its
 * spaces collapsed, and certain ALTER SESSION forms are commented out. doChangesOnSchema then
 * masks quoted text with ##QUOTE## placeholders, applies sequence, table and index rewrites
 * through the Oracle helper classes, and restores the quotes. Failures are counted and logged with
 * the file name and statement position, and the partly converted text is kept.
 */
package com.huawei.db.migration.oracle;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <h1>Oracle Schema Handler.</h1>
 */

public class OracleSchemaHandler {

	 //Putting logger
	private static final Logger logger = LogManager.getLogger(OracleSchemaHandler.class);

  /**
   * doSchemaProcess.
   */
  public List<String> doSchemaProcess(List<String> inQryList, String fileName,
      List<?> commentList,Set<String> uniqueConsPartition)
      throws MigrationServiceException {
    String inQry = null;
    String output = null;
    // Position reported in error logs; a "~#~n" suffix resets it to n, and later statements count
    // on from there.
    int queryPos = 0;
    List<String> outQryList = new ArrayList<String>(10);
    for (String query : inQryList) {
      try {
        inQry = query;
        queryPos++;
        if (inQry.contains("~#~")) {
          // Only a "~#~" followed by digits at the very end counts as the marker; any other
          // occurrence stays in the text.
          String[] qrySplit = inQry.split("~#~(?=\\s*\\d+\\s*$)");
          if (qrySplit.length > 1) {
            inQry = qrySplit[0];
            queryPos = Integer.parseInt(qrySplit[1].trim());
          }
        }
        inQry = QueryConversionUtility.doRemoveExtraSpace(inQry);
        output = inQry;
        if (QueryConversionUtility.containsCheck(inQry, "session")) {
          output = getOutQry(output, inQry);
        }
        // Each statement gets a fresh quote map, so placeholders from different statements never
        // mix.
        Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);
        output = doChangesOnSchema(
            fileName, uniqueConsPartition, output,quoteMap);
        outQryList.add(output);
      } catch (MigrationServiceException e) {
        ErrorLoggerUtility.failedQryCnt();
        outQryList.add(output);
        ErrorLoggerUtility.failedFileCnt(fileName);
        logger.error(MessageLoader.getMessage("queryProcessingError") + " "
            + fileName + " " + MessageLoader.getMessage("queryPosInfo")
            + queryPos);
        logger.error(e.getMessage());
      } catch (RuntimeException e) {
        ErrorLoggerUtility.failedQryCnt();
        ErrorLoggerUtility.failedFileCnt(fileName);
        outQryList.add(output);
        logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " "
            + MessageLoader.getMessage("queryProcessingError")
            + " " + fileName + " " + MessageLoader.getMessage("queryPosInfo")
            + queryPos);
      }
    }
    return outQryList;
  }

  private String doChangesOnSchema(
      String fileName, Set<String> uniqueConsPartition,
      String input,Map<String, String> quoteMap) {
    String output = input;
    // Quoted literals become placeholders so that the keyword patterns below cannot match inside
    // strings.
    output = QueryConversionUtility.getSingleDoubleQuoteMap(output, quoteMap);

    // Alter table modify not null
    if ((QueryConversionUtility.containsCheck(output, "ALTER ".trim()))
        && QueryConversionUtility.containsCheck(output, "modify")
        && !FeatureLoader.getBooleanProperty("MigSupForAlterTableModify")) {
      output = alterTblModify(output);
    }

    if (QueryConversionUtility.containsCheck(output, "CURRVAL")
        || QueryConversionUtility.containsCheck(output, "NEXTVAL")) {
      output = OracleUtility.doChangeNextCurrVal(output);
    }
    if (QueryConversionUtility.containsCheck(output, "PCTINCREASE ")) {
      output = output.replaceAll("(?i)(?<!\\w)PCTINCREASE\\s+\\d+", "");
    }

    // The sequence rewrite and the table/index rewrite are exclusive, so a CREATE SEQUENCE never
    // goes through the table path.
    if (output.matches("(?i).*(?<!\\w)create(?!\\w).*(?<!\\w)sequence(?!\\w)"
            + ".*")) {
      output = OraclePreQueryProcessing.doPreSequenceChanges(output);
    } else if (output.matches(
            "(?i).*(?<!\\w)(?:create|alter).*?(?<!\\w)(?:table|index"
            + "|unique\\s+index)(?!\\w).*")) {
      // Quotes are restored first so that the keyword changes see the original literals.
      output = QueryConversionUtility.getRplFromMap(output,
          quoteMap, "(##QUOTE##\\d+#)");
      output = OracleQueryKeywordReplacerExt.
          doPreSchemaKeywordChanges(output, uniqueConsPartition);
    }
    if (output.matches("(?i).*(?<!\\w)(?:create|alter).*?(?<!\\w)(?:index|unique"
        + "\\s+index)(?!\\w).*")) {
      output = OracleQueryKeywordReplacerExt
          .doPreIndexChanges(output, fileName);
    }
    // Restores placeholders on the paths that did not restore them above.
    output = QueryConversionUtility.getRplFromMap(output,
        quoteMap, "(##QUOTE##\\d+#)");
    return output;
  }

  private String getOutQry(String outQry, String input) {
    String output = outQry;
    // Match against the query with comment placeholders removed
    String inputWOCmnt = input.replaceAll("(?i)#S#\\d+#E#", "").trim();
    if (inputWOCmnt
        .matches("(?i).*(alter\\s+session\\s+(?:ADVISE\\s+"
            + "(?:COMMIT|ROLLBACK|NOTHING)|CLOSE\\s+DATABASE\\s+LINK|"
            + "(?:ENABLE|DISABLE)\\s+(?:RESUMABLE|COMMIT\\s+IN\\s+PROCEDURE|"
            + "GUARD|PARALLEL\\s+(?:DML|DDL|QUERY))|FORCE\\s+PARALLEL\\s+"
            + "(?:DML|DDL|QUERY)).*)")) {
    if (QueryConversionUtility.containsCheck(inputWOCmnt, "'")
        && QueryConversionUtility.containsCheck(inputWOCmnt, "||")
        && inputWOCmnt.endsWith(";")) {
        output = "/*"
                    + input.substring(0, input.indexOf(';'))
                    + " " + "|" + "|" + " " + "'" + "*/" + "'" + ";";
    } else {
        output = "/*" + input + "*/";
    }
    }
 return output;
  }


/**
* Rewrites ALTER TABLE ... MODIFY (column [NOT] NULL) into ALTER ... SET form.
*/
private String alterTblModify(String s)
{
 String input = s;
 String output = input;

 // Captures "alter table", the table text, the column text, and NULL or NOT NULL; an optional
 // ENABLE is dropped.
 Pattern p = Pattern.compile("(?i).*?((?<!\\w)alter(?!\\w)\\s+table(?!\\w))(.*?)"
		 + "(?<!\\w)modify\\s*\\((.*?)((?:not\\s+null)|null)"
		 + "(?:\\s+enable)?\\s*\\).*");
 Matcher m = p.matcher(output);
 String alter = null, table = null, column =null, nullVal = null;
 StringBuffer sb = new StringBuffer();
 while (m.find()) {

	 alter = m.group(1);
	 table = m.group(2);
	 column = m.group(3);
	 nullVal = m.group(4);

	 // "ALTER TABLE emp MODIFY (ename NOT NULL);" becomes "ALTER TABLE emp ALTER  ename  SET NOT
	 // NULL;", with the doubled spaces coming from the captured groups.
	 sb.append(alter).append(table).append("ALTER ");
	 sb.append(" ").append(column).append(" ").append("SET");
	 sb.append(" ").append(nullVal).append(";");
   }
 // If nothing matched, the input is returned unchanged.
 if(!sb.toString().equals("")) {
	 output = sb.toString();
 }


 return output;
}

}
