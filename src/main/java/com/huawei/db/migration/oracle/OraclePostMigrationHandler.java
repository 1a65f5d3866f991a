/*
 * Rewrites a list of migrated statements one by one and returns them in the same order, followed
 * by any collected GRANT text as a final entry. In "bulk" mode a stored primary key or unique
 * constraint is merged into its CREATE TABLE statement and the matching ALTER is emptied. In every
 * other mode package variable references in routines become MIG_PV_VAL_DUMMY_ locals: declarations
 * that read the stored value go before BEGIN, and calls that write it back go before each RETURN,
 * before the final END and inside exception handlers. Ref cursor, subtype and collection
 * descriptors returned by OracleMigrationService.getPackageReplacement also rewrite parameter and
 * declaration types. Methods pass state through the instance fields pkgReplacement, pkgNme,
 * schemaNme, varName and processPkgFlag, each set by one step and read by later ones, so the calls
 * must run in the order doPostProcess drives.
 */
package com.huawei.db.migration.oracle;

import com.huawei.db.migration.services.OracleMigrationService;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.FeatureLoaderExtended;
import com.huawei.db.migration.util.IGaussDBConstants;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This class is responsible for applying post processing functions to the migrated 
 * queries and return the processed queries back to the calling class. 
 *
 */
public class OraclePostMigrationHandler {
	
	
	
	private static final Logger logger = LogManager.getLogger(OraclePostMigrationHandler.class);
    
    /**
     * Rebuilt on every doPostProcess call, with one entry per input statement plus the optional
     * grant entry.
     */
    private List<String> outputList = null;
    /**
     * pkgReplacement holds the descriptor last returned by getPkgReplacementVal, which later
     * methods read instead of a parameter; pkgNme starts as the current statement's package name
     * but is overwritten by several helpers, including with descriptor part 1.
     */
    private String pkgNme,pkgReplacement = null;
    
    /**
     * Subtype name read from the descriptor by handleSubType and matched in the declarations by
     * getEndIndex.
     */
    private String varName;
    /**
     * Group 1 is the routine header between the routine keyword and AS/IS, group 2 the declaration
     * section, group 3 the body from BEGIN (after any #S#…#E# markers) through END…; and the
     * closing slash; an AS/IS directly followed by FUNCTION or PROCEDURE is not taken as the
     * header end.
     */
    private static final Pattern PAT_REF_CURSOR = Pattern.compile("(?i)CREATE\\s*OR\\s*REPLACE\\s*(?:FUNCTION|PACKAGE|PROCEDURE)" +
            "(.*?)(?:(?<!\\w)(?:AS|IS)(?!\\w|\\s+function|\\s+procedure))(.*?)((?:#S#\\d+#E#\\s*)*(?<!\\w)BEGIN(?!\\w)" +
            ".*?(?<!\\w)END(?!\\w).*?\\;.*?\\s*\\/)");
    
    /**
     * Each whole-word match marks where getSubProc starts a new routine piece.
     */
    private static final Pattern FUNCTION_PROCEDURE_PAT = Pattern.compile("(?i)(?<!\\w)(FUNCTION|PROCEDURE)(?!\\w)");  
     
     // Anchored at the routine, as a unit read back may start with a CREATE TYPE ... AS.
     private static final Pattern BEGIN_PAT = Pattern.compile("(?i).*?(?<!\\w)(?:procedure|function)(?!\\w).*?(?<!\\w)(?:as|is)(?!\\w)(.*?)(?<!\\w)(begin)(?!\\w).*");	
     /**
      * Lazy up to the first semicolon, so each match is one RETURN statement whose start is an
      * insertion point for the write-back calls.
      */
     private static final Pattern RETURN_STMT_PAT = Pattern.compile("(?i)(?<!\\w)return(?!\\w).*?;");
     /**
      * The greedy group 1 makes the match end at the last END…; before the slash, so end(1) is
      * just before the routine's final END.
      */
     private static final Pattern END_PAT = Pattern.compile("(?i)(.*)end\\s*(\\w+)?;\\s*(?:#s#\\d+#e#\\s*)*?\\/");       
     /**
      * Same as END_PAT without the slash, for routine pieces that getSubProc has cut out of a
      * package body.
      */
     private static final Pattern END_WITH_SEMICOLON_PAT = Pattern.compile("(?i)(.*)end\\s*(?:\\w+\\s*)?;\\s*(?:#s#\\d+#e#\\s*)*?");	   
     /**
      * BEGIN and END; tokens let doAddSetPckgVarInExcptnBlock count block depth while it looks for
      * the EXCEPTION keyword.
      */
     private static final Pattern EXCEPTION_PATTERN = Pattern.compile("(?i)(?<!\\w)(begin|exception|end\\s*;)(?!\\w)");      
     /**
      * end(1) falls just after THEN, which is where a handler receives the write-back calls.
      */
     private static final Pattern WHEN_THEN_PAT = Pattern.compile("(?i)(WHEN(.*?)THEN).*"); 
     
     /**
      * In a declaration such as "v_c emp_pkg.cur_t;" group 2 is the declared name and group 3 is
      * its possibly qualified type, which doTypeRefCursor compares with the package variable.
      */
     private static final Pattern TYPE_PATTERN = Pattern.compile("(?i)((?<!\\*)(\\w+)\\s+(\\w+\\.?\\w*).*?)");
     /**
      * Set by getSchName and read by getReplacement as the schema argument of the generated get
      * and set calls.
      */
     private String schemaNme = null;
     
     /**
      * Copied from the flag given to processPackage; when true, getReplacement picks current_user
      * or current_schema() over a quoted schema name.
      */
     private boolean processPkgFlag;
     
     /**
      * Spans a SELECT … INTO … FROM clause; each span is handed to matchSelectFrom.
      */
     private static final Pattern PAT_SELECT_FROM = Pattern.compile("(?i)(?<!\\w)select(?!\\w).*(?<!\\w)into(?!\\w).*?(?<!\\w)from");

	 /**
	  * Group 1 is the text before the first SELECT and group 2 runs from SELECT on, so the source
	  * query of an INSERT … SELECT is handled alone.
	  */
	 private static final Pattern PAT_DML = Pattern.compile("(?i)(.*?)((?<!\\w)select\\s+.*)");


	/**
	 * 
	 * 
	 * This method is responsible for calling queries post migration processing methods
	 * 
	 * 
	 * @param finalFileNme
	 * 				file name
	 * @param finalQryBufferLst
	 * 				migrated queries
	 * @param pkgvarset
	 * 				package variable names
	 * @param parameter
	 * 				task type, "bulk" applies the primary key handling
	 * @return
	 * 		This method returns the modified query after applying post processing functions
	 * 
	 */
    public List<String> doPostProcess(String finalFileNme, List<String> finalQryBufferLst,Set<String> pkgvarset, String parameter){
        String currentQry;
        StringBuffer sb = null;
        // Reset so that a descriptor left over from the previous call is not seen.
        pkgReplacement=null;
        outputList = new ArrayList<>(finalQryBufferLst.size());
        
        sb= new StringBuffer();
        // Computed once from the whole list before the loop, so every statement sees the same
        // decision.
        boolean grantRequired=grantRequired(finalQryBufferLst,parameter);
        List<String> procs = null;
        String proc;
        Matcher matchPkg;
        for(String s : finalQryBufferLst)
        {               
                currentQry=s;
           try{
        	   // Bulk mode only merges constraints, and it neither rewrites package variables nor
        	   // collects grants.
        	   if("bulk".equalsIgnoreCase(parameter))
        	   {
        		   //Handle Primary Key Constraint
        		  
        		   currentQry=doPrimaryKeyConstraint(finalQryBufferLst,currentQry);
        		  
        	   }
        	   else
        	   {
				// Group 1 takes the package from a routine named like hr.emp_pkg.raise or
				// emp_pkg#raise, giving "emp_pkg"; group 2 takes it from PACKAGE BODY hr.emp_pkg.
				// With no match the name stays empty.
				matchPkg = Pattern.compile("(?i)(?<!\\w)create\\s+or\\s+replace\\s+(?:(?:FUNCTION|PROCEDURE)\\s+(?:\\w+\\.)?(\\w+)(?:\\.|#)\\w+" +
	                    "|(?:PACKAGE\\s+BODY)\\s+\\w+\\.(\\w+)).*?\\/").matcher(currentQry);
				
	                	pkgNme="";
		                if(matchPkg.find()){
		                    	pkgNme=matchPkg.group(1);
		                    	if(pkgNme==null || pkgNme.isEmpty())
		                    		pkgNme=matchPkg.group(2);
		                }  
		          		// In this mode a package body is rewritten routine by routine, and each
		          		// rewritten piece is put back with String.replace, which replaces every
		          		// occurrence of that piece's text.
		          		if(QueryConversionUtility.isGaus100() && !FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT"))
		       		   {
		       			   procs = getSubProc(currentQry);
		       			   final String procPkg = pkgNme;
		       			   for(String pro : procs)
		       			   {
				           		   proc = doGetFinalOut(pkgvarset, parameter,pro,procPkg);
				           		   currentQry = currentQry.replace(pro, proc);
		       			   }
		       		   }
		       		   else if(!currentQry.matches("(?i)(?<!\\w)grant\\s+execute\\s+on\\s+function.*;"))
		       		   {
		       			   currentQry = doGetFinalOut(pkgvarset,parameter,currentQry,pkgNme);
		       		   }
	        
				//Collect the GRANT statements for the query
				addGrant(sb,grantRequired,currentQry);
        	   }
	        		outputList.add(currentQry);
            }catch(RuntimeException runtime){
                    logger.error(ErrorLoggerUtility.getExceptionDetails(runtime)+ " Error occured in post processing. "+runtime.getMessage());
                    outputList.add(currentQry);
            }
        }
        
        // All collected GRANT text is added as one final entry, without the lines the file holds.
        if(grantRequired)
        	outputList.add(dropHeldGrants(sb.toString(), finalQryBufferLst));
        return outputList;
    }
	/**
	 * Cuts the text at each whole-word FUNCTION or PROCEDURE, including ones inside a body, so
	 * each piece runs from one keyword to the next. Text before the first keyword belongs to no
	 * piece, and without any keyword the list is empty.
	 */
	private static List<String> getSubProc(String input) {
		ArrayList<String> list = new ArrayList<String>();
		Matcher m = FUNCTION_PROCEDURE_PAT.matcher(input);
		int prev = -1, index;
		while (m.find()) {
			index = m.start();
			if (prev != -1) {
				list.add(input.substring(prev, index));
			}
			prev = index;
		}
		if (prev != -1) {
			// Only the last piece carries the package's closing END name; /, which is removed so
			// END_WITH_SEMICOLON_PAT applies to it like the other pieces.
			String proc =  input.substring(prev).replaceFirst("(?i)\\s*END\\s+\\w*\\s*;\\s*\\/", "");
			proc = proc.replace(IGaussDBConstants.NEW_LINE, "");
			list.add(proc);
		}
		return list;
	}
	/**
	 * Does nothing when the pkgvariable property is "none". In VARRAY collection mode or under
	 * isGaus100, each package variable's descriptor first rewrites ref cursor, subtype and
	 * collection types, and then getFinalOutput rewrites the variable references.
	 */
	public String doGetFinalOut(Set<String> pkgvarset, String parameter,
			String currentQry,String pkgNme) {
		String out;
		out = currentQry;
		if(!"none".equalsIgnoreCase(FeatureLoader.getStringProperty("pkgvariable")))
		{
			if (QueryConversionUtility.equalCheck(FeatureLoader.getStringProperty("plsqlCollection"), "VARRAY") || QueryConversionUtility.isGaus100()) {
				for (String pkgName: pkgvarset) {
					// The field is overwritten for each variable, because handleRefCursor and
					// handleSubType read the field rather than a parameter.
					pkgReplacement = getPkgReplacementVal(parameter, out, pkgName);
					if (pkgReplacement != null) {
						// The comparison is exact and case sensitive, so only a descriptor that
						// reads SYS_REFCURSOR exactly takes the ref cursor path.
						if (pkgReplacement.equals("SYS_REFCURSOR")) {
							// Handle ref cursor
							out = handleRefCursor(pkgName, out);
						} else if (pkgReplacement.trim().matches("(?i)(subtype\\s+(\\w+)\\s+(?:is|as)\\s+(.*?)(;|$))")) {
							out = handleSubType(pkgName, out);
						}
						out = doTypeRefCursor(out, pkgName, pkgReplacement);
					}
				}

			}
			//Handle pkgVariables
			out = getFinalOutput(pkgvarset, parameter, out, pkgNme);
		}
		return out;
	}
	private void addGrant(StringBuffer sb, boolean grantRequired,
			String currentQry) {
		if(grantRequired)
		{
			String tempSts = null;
			OracleBLogicHandler oracleblogic=new OracleBLogicHandler();
			// Grant lines built before are left out, so a routine read back with them is handled.
			final String qry = currentQry.replaceAll("(?i)(?<!\\w)grant\\s+execute\\s+on\\s+function\\s.*?;", "");
			// handleGrant returns the statement together with its grant lines, and removing the
			// statement text leaves only the grant lines to collect.
			tempSts = oracleblogic.handleGrant(qry,false);
			sb.append(tempSts.replace(qry,""));
			
			
		}
	}
	/**
	 * Leaves out the collected grant lines that one of the queries already holds, such as
	 * the lines that took the place of a GRANT during conversion. Spacing and case are ignored.
	 */
	private static String dropHeldGrants(String grants, List<String> queries) {
		// Example: queries "GRANT x ON y;" and "select 1;" give the haystack "grantxony;select1;",
		// so a collected "grant x on y;" is dropped.
		final String held = String.join(" ", queries).replaceAll("\\s", "").toLowerCase();
		final StringBuilder sb = new StringBuilder();
		// The lookbehind split keeps each semicolon on its piece, so "G1;G2;" yields "G1;" and
		// "G2;". A whitespace-only tail reduces to the empty string, which every haystack
		// contains, so it is dropped.
		for (String grant : grants.split("(?<=;)")) {
			if (!held.contains(grant.replaceAll("\\s", "").toLowerCase())) {
				sb.append(grant);
			}
		}
		return sb.toString();
	}
	/**
	 * True only outside bulk mode, for lists of two or more statements, when the last statement
	 * does not already start with the grant prefix; with addPackageNameList the prefix includes
	 * "reset package_name_list ; ". The startsWith check is case sensitive.
	 */
	private boolean grantRequired(List<String> finalQryBufferLst,
			String parameter) {
		boolean grantRequired = false;
		String last;
		if(!"bulk".equalsIgnoreCase(parameter) && finalQryBufferLst.size()>1){
			last = finalQryBufferLst.get(finalQryBufferLst.size()-1);
			grantRequired= FeatureLoaderExtended.getBooleanProperty("addPackageNameList") ? !last.startsWith("reset package_name_list ; GRANT EXECUTE ON FUNCTION ") 
						   : !last.startsWith("GRANT EXECUTE ON FUNCTION ");
		}
		return grantRequired;
	}
	/**
	 * With a descriptor "subtype money is number(10,2);", varName becomes "money" and the datatype
	 * "number(10,2)". References to money in the declaration section (first AS/IS up to BEGIN) are
	 * then replaced by the datatype.
	 */
	private String handleSubType(String pkgNme,String currentQry) {
		Pattern pattern;
		Matcher matcher;
		String output=currentQry;
		pattern = Pattern.compile("(?i)(subtype\\s+(\\w+)\\s+(?:is|as)\\s+(.*?)(;|$))");
		matcher = pattern.matcher(pkgReplacement);
		// Cleared first, so a descriptor that does not parse leaves an empty name and the
		// declarations untouched.
		varName="";
		String datatype = "";
		if(matcher.find())
		{
			varName=matcher.group(2);
			datatype =  matcher.group(3);
			
		}
		pattern = Pattern.compile("(?i).*?(?<!\\w)(?:as|is)(?!\\w)(.*?)(?<!\\w)(begin)(?!\\w).*");
		matcher = pattern.matcher(output);
		StringBuffer sb = new StringBuffer();
		if(matcher.find())
		{
			int startIndex=matcher.start(1);
			String declareOp=matcher.group(1);
			int endIndex = startIndex;
			// The text up to the declarations is copied, getEndIndex appends the rewritten
			// declarations and returns the index where the original text resumes, and the rest is
			// appended after a space.
			sb.append(output.substring(0, startIndex));
			if(QueryConversionUtility.containsCheck(declareOp,varName)){
				endIndex=getEndIndex(pkgNme, datatype, sb, declareOp, endIndex);
			}
			sb.append(" ").append(output.substring(endIndex));
			output=sb.toString();
		}
		return output;
	}
	/**
	 * Walks the declarations one semicolon-separated piece at a time and adds each piece's length,
	 * plus one for the split-off semicolon, to the index, so the returned index lands just past
	 * the last declaration in the original text.
	 */
	private int getEndIndex(String pkg,String datatype,
			StringBuffer sb, String declareOp, int initIndex) {
		List<String> colList;
		int endIndex = initIndex;
		String[] pkgArr;
		colList=Arrays.asList(declareOp.split(";"));
		for(String declareStr : colList )
		{
			// Declarations that already hold a MIGORAEXT get call, and blank pieces, are copied
			// unchanged.
			if(!declareStr.trim().isEmpty() && !QueryConversionUtility.containsCheck(declareStr,"MIGORAEXT.MIG_FN_GET_PKG_VARIABLE")){
				// A declaration that starts with TYPE (case sensitive, after trim) is counted but
				// not appended, so it is absent from the output.
				if(!declareStr.trim().startsWith("TYPE")){
					// For a variable name a.emp_pkg.money the second to last part "emp_pkg."
					// becomes an optional qualifier. " v emp_pkg.money := 0" then becomes " v
					// number(10,2)  := 0".
					pkgArr = pkg.split("\\.");
					pkgNme="";
					if(pkgArr.length>1)
						pkgNme=pkgArr[pkgArr.length-2];
					pkgNme=pkgNme.isEmpty() ? "" : pkgNme+".";
					sb.append(" ").append(QueryConversionUtility.replaceAll(declareStr,"(?i)\\s+("+pkgNme+")?"+QueryConversionUtility.santizePattern(varName)+"\\s*(?=(;|:=|$))", " "+datatype+" ")).append(";");
				}
				endIndex++;
				
			}
			else
			{
				sb.append(declareStr);
				if(!declareStr.trim().isEmpty()){
					sb.append(";");
					endIndex++;
				}
			}
			endIndex+=declareStr.length();
		}
		return endIndex;
	}
	/**
	 * 
	 * 
	 * This method is responsible for converting ref cursor
	 * 
	 * 
	 * @param pkgNme
	 * 				The package variable name
	 * @param currentQry
	 * 				The current migrated query migrated from oracle
	 * @return
	 * 		Final output
	 */
	private String handleRefCursor(String pkgNme,String currentQry) {
		String output = currentQry;
	    Matcher matchCurs = PAT_REF_CURSOR.matcher(output);
    
	   // When isGaus100 holds and supportPkgSplitDBT is off, migGaussDBT swaps in a matcher for
	   // routine pieces without CREATE OR REPLACE.
	   matchCurs=migGaussDBT(output, matchCurs);
	    
	    int endIndex=0,startIndex=0,beginIndex=0;
	   
	    StringBuffer buffer = new StringBuffer();
	    
	    // The text between matches is copied as is, and each matched routine is copied with its
	    // header and body rewritten in place.
	    while(matchCurs.find())
		{
			beginIndex = matchCurs.start();
			endIndex  = matchCurs.end();
			buffer.append(output.substring(startIndex,beginIndex));
			String matcherStr=output.substring(beginIndex, endIndex);
			String replacementString=null;
			if(matchCurs.group(1)!=null){
				replacementString = matchCurs.group(1);
			replacementString = replacementString.replaceAll("(?i)((out|in|inout|return)\\s+)(\\w*\\.)?(?<!\\w)"+QueryConversionUtility.santizePattern(pkgNme)+"(?!\\w)", "$1"+pkgReplacement);
			matcherStr=matcherStr.replace(matchCurs.group(1), replacementString);
			}
			if(matchCurs.group(3)!=null){
			replacementString = matchCurs.group(3);
			replacementString = replacementString.replaceAll("(?i)((out|in|inout)\\s+)(\\w*\\.)?(?<!\\w)"+QueryConversionUtility.santizePattern(pkgNme)+"(?!\\w)", "$1"+pkgReplacement);
			matcherStr=matcherStr.replace(matchCurs.group(3), replacementString);
			}
			buffer.append(matcherStr);
			startIndex = endIndex;
		}
	    
	    // When nothing matched, endIndex is still 0 and the whole input is copied unchanged.
	    output=buffer.append(output.substring(endIndex)).toString();
	    
		return output;
	}
	/**
	 * 
	 * This method is responsible for converting the package variables of the query
	 * by calling processPackageHypen() and addGetAndSetVars()
	 * 
	 * @param pkgvarset
	 * 			contains all the package names
	 * @param parameter
	 * 			contains PKG_VAR
	 * @param input
	 * 			migrated query
	 * @param pkgNme
	 * 			package name
	 * @return
	 * 		final output
	 */
	private String getFinalOutput(Set<String> pkgvarset, String parameter,
			String input,String pkgNme) {
		String output = input;
		String pkg;
		if(!QueryConversionUtility.equalCheck(FeatureLoader.getStringProperty("pkgvariable"),"none"))
		{
		    // Holds entries "name~~get call" for values that must be read, or "name EXCEPTION;"
		    // for exception variables; as a set it keeps one copy of each.
		    Set<String> getVars= new HashSet<>(10);
		    for(String rt : pkgvarset)
		    {
				if(QueryConversionUtility.containsCheck(rt, pkgNme) || QueryConversionUtility.containsCheck(input, rt))
				{
					pkg = rt;
					pkgReplacement = getPkgReplacementVal(parameter, output,pkg);
						if(pkgReplacement!=null && pkgReplacement.contains("-"))
						{
						    output = processPackageHypen(pkg,getVars, output);
						}
				}
		    }
		    
		    output=addGetAndSetVars(getVars,output);
		   
		}
		return output;
	}
	/**
	 * When no AS/IS … BEGIN is found the query comes back unchanged and no write-back calls are
	 * placed.
	 */
	private String addGetAndSetVars( Set<String> getVars,String output) {
		String outputQry = output;
		String variablePart=null;
		Pattern beginPat = BEGIN_PAT; 
	    if(QueryConversionUtility.isGaus100()  && !FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT")){
	    	beginPat =Pattern.compile("(?i).*?(?<!\\w)(?:procedure|function)(?!\\w).*?(?<!\\w)(?:as|is)(?!\\w)(.*?)(?<!\\w)(begin)(?!\\w).*");
	    }
	    Matcher beginMatch = beginPat.matcher(output);
		StringBuffer migIntoVar=new StringBuffer(" ");
		if(beginMatch.find())
		{
		    variablePart = beginMatch.group(1).trim();
		    migIntoVar.append(variablePart).append(" "); 
		    StringBuffer setVar =new StringBuffer(" ");
		    // getSetVar inserts each read declaration at the front of the declaration text and
		    // appends the matching write-back call to setVar.
		    for(String varRpl : getVars)
		    {
		    	if(varRpl.endsWith("EXCEPTION;"))
		    		//EXCEPTION declarations are added as they are
		    		
		    		migIntoVar.append(varRpl);
		    	
		    	else
		    		getSetVar(migIntoVar, setVar, varRpl);
		    }
		    // The old declaration section is swapped for the extended one, and everything from
		    // BEGIN on is kept.
		    outputQry=output.substring(0,beginMatch.start(1))+migIntoVar.toString()+" "+output.substring(beginMatch.start(2));
		    outputQry = addSetFunctionForPkgVar(outputQry,setVar.toString());
		}
		return outputQry;
	}
	/**
	 * Example: entry
	 * "counter~~MIG_ORA_EXT.MIG_FN_GET_PKG_VARIABLE('HR','EMP_PKG','counter')::NUMBER" adds the
	 * declaration "MIG_PV_VAL_DUMMY_COUNTER NUMBER := <get call> ;". In localtable mode it also
	 * adds the call
	 * "MIG_ORA_EXT.MIG_FN_SET_PKG_VARIABLE('HR','EMP_PKG','counter',MIG_PV_VAL_DUMMY_COUNTER);".
	 */
	private void getSetVar(StringBuffer migIntoVar, StringBuffer setVar,
			String varRpl) {
		
		    int index=varRpl.indexOf("~~");
		    // Entries without "~~" produce nothing.
		    if(index!=-1 && (index+2)<=varRpl.length()){
		    StringBuffer getVar=new StringBuffer(" ");
		    String varValue = varRpl.substring(0,index);
		    String vars = "MIG_PV_VAL_DUMMY_"+QueryConversionUtility.toUpper((varRpl.substring(0,index)));
		    String rpl=varRpl.substring(index+2);
		    String pkgName=null;
		    int indexDoubleColon=rpl.indexOf("::");
		    // The read declaration is written only when "::" is followed by a datatype.
		    if(indexDoubleColon!=-1 && ((indexDoubleColon+2)<rpl.length())){
			    String dataType = rpl.substring(indexDoubleColon+2);
			    getVar.append(vars).append(" ").append(dataType).append(" ").append(":=").append(" ").append(rpl).append(" ").append(";").append(" ");
			    migIntoVar.insert(0,getVar);
		    }
			    if(QueryConversionUtility.equalCheck(FeatureLoader.getStringProperty("pkgvariable"),"localtable") || QueryConversionUtility.isGaus100())
			    {
				    pkgName = rpl.split(",")[1];
				    setVar.append("MIG_ORA_EXT.").append("MIG_FN_SET_PKG_VARIABLE").append("(");
				    String schemaName = QueryConversionUtility.finderGroup(rpl, "(?i)MIG_ORA_EXT\\.MIG_FN_GET_PKG_VARIABLE\\s*\\((.*?),", 1);
				    setVar.append(schemaName);
				    setVar.append(",");
			    }
			    else if (QueryConversionUtility.equalCheck(FeatureLoader.getStringProperty("pkgvariable"),"sys_set_context")) {
					// For a get call like SYS_CONTEXT('EMP_PKG','counter')::NUMBER, the first
					// argument 'EMP_PKG' becomes the namespace of DBMS_SESSION.SET_CONTEXT.
					pkgName = rpl.substring(rpl.indexOf("(") + 1).split(",")[0];
					setVar.append("DBMS_SESSION.SET_CONTEXT").append("(");
			    }
			    setVar.append(pkgName).append(",").append("'").append(varValue).append("'").append(",").append(vars).append(")").append(";");
		    }
	}
	/**
	 * 
	 * This method adds the Set method for the pkgVariable
	 * 
	 * 
	 * @param output
	 * 			migrated query
	 * @param setVar
	 * 			contains set logic for the package variable
	 * @return
	 * 		query with the set calls added
	 */
	private String addSetFunctionForPkgVar(String output, String setVar) {
		String outputQry = output;
		String header;
		String declare;
		String begin;
		// Group 1 is the header up to DECLARE or the first AS/IS, group 2 the declarations, group
		// 3 the body from BEGIN. The DECLARE alternative is tried first, so it wins whenever a
		// BEGIN follows it.
		Pattern patternType = Pattern.compile("(?i)(.*?(?<!\\w)declare|.*?(?<!\\w)(?:as|is)(?!\\w))(?!\\w)(.*?)((?<!\\w)begin(?!\\w).*)");
		Matcher matcherType = patternType.matcher(output);
		Pattern excePat;
		if(matcherType.find())
		{
			header=matcherType.group(1);
			declare=matcherType.group(2);
			begin=matcherType.group(3);
			
			if(begin!=null)
			{
				Map<String, String> quoteList=new HashMap<>(10);
				begin = QueryConversionUtility.getSingleOrDoubleQuoteMap(begin, quoteList, "'", "\\'.*?\\'", "~#~~#~~");
				//Check for return statement
				Matcher matcher = RETURN_STMT_PAT.matcher(begin);
				StringBuffer sb = new StringBuffer();
				
				int startIdx=0;

				int tempIdx=0;
				// Example: "BEGIN x:=1; RETURN x; END;" becomes "BEGIN x:=1; <set calls> RETURN x;
				// END;".
				while(matcher.find()){
					startIdx=matcher.start();
					sb = sb.append(begin.substring(tempIdx, startIdx)).append(setVar).append(" ");
					tempIdx=startIdx;
				}
				sb.append(begin.substring(tempIdx));
				
				// When a RETURN statement sits directly before END;, its write-back calls already
				// cover the end of the body, so no second copy goes before END.
				if(!sb.toString().matches("(?i).*(?<!\\w)return(?!\\w)(?:(?!;).)*?;\\s*(#S#\\d+#E#\\s*)*end\\s*;.*"))
				    excePat=END_PAT;		
				else 
					excePat=null;
				//Code for Gausdb100
				 if(QueryConversionUtility.isGaus100() && !FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT") && excePat!=null){
					 excePat=END_WITH_SEMICOLON_PAT;
				    }
				begin = doAddSetPckgVar(setVar, excePat, sb.toString());
				
				// Handlers then also write the values back, since control leaving through an
				// exception passes neither a RETURN nor the final END.
				if(QueryConversionUtility.containsCheck(begin,"EXCEPTION"))
					begin = doAddSetPckgVarInExcptnBlock(begin,setVar);
				
				begin= QueryConversionUtility.getRplFromMap(begin, quoteList, "(~#~~#~~\\d+#)");
			}
			// When the body was null the declarations are still rejoined, and when no header
			// matched the text is returned unchanged.
			outputQry=header+" "+declare+" "+begin;
		}
		
		return outputQry;
	}

	/**
	 * Only EXCEPTION tokens reach the last branch, so index ends at the last EXCEPTION keyword.
	 * The write-back calls go just before it, closing the normal path, and then into each of its
	 * handlers.
	 */
	private String doAddSetPckgVarInExcptnBlock(String pgVarOutput , String setVar) {
		String beginOutput=pgVarOutput; 
		Matcher matcher = EXCEPTION_PATTERN.matcher(beginOutput);
		StringBuffer beginBuffer = new StringBuffer();
		int beginCount=0,index=-1;
		String word,exceptionBlock;
		while(matcher.find()){
			word = matcher.group();
			if("BEGIN".equalsIgnoreCase(word))
				beginCount++;
			else if(QueryConversionUtility.toUpper(word).startsWith("END"))
				beginCount--;
			else if(beginCount==1 || "exception".equalsIgnoreCase(word))
				index=matcher.start();
			}
		if(index!=-1){
			beginBuffer.append(beginOutput.substring(0, index));
			exceptionBlock = beginOutput.substring(index);
			// The handler section runs from EXCEPTION through the last handler statement before
			// END;, and index moves past it so the remaining text is appended unchanged.
			exceptionBlock=QueryConversionUtility.doGetPatternMatch("(?i)EXCEPTION\\s*(?:\\s*#S#\\d+#E#)?\\s*WHEN.*?;(\\s*#S#\\d+#E#)?(?=\\s*END\\s*;)", exceptionBlock);
			index = index+exceptionBlock.length();
			exceptionBlock = doHandlePkgVarInExceptionBlock(exceptionBlock, setVar);
			beginBuffer.append(setVar).append(exceptionBlock).append(beginOutput.substring(index));
			beginOutput=beginBuffer.toString();
		}
		return beginOutput;
	}
	private String doHandlePkgVarInExceptionBlock(String exceptionBlock  ,
			String setVar) {
		// Each match is one handler, WHEN … THEN through the semicolon followed by the next WHEN
		// or the end, so handlers with several statements are taken whole.
		Pattern exceptionPattern  = Pattern.compile("(?i)WHEN(.*?)THEN.*?;\\s*(\\s*#S#\\d+#E#)?(?=\\s*(WHEN|$))");
		Matcher matcher = exceptionPattern .matcher(exceptionBlock);
		StringBuffer beginBuffer = new StringBuffer();
		int startIndex,endIndex;
		String exception;
		int tempIndex=0;
		while(matcher.find()){
			startIndex=matcher.start();
			endIndex=matcher.end();
			beginBuffer.append(exceptionBlock.substring(tempIndex,startIndex));
			exception=matcher.group();
			// A handler that already holds the exact write-back text is left alone, so repeated
			// passes do not duplicate the calls.
			if(!QueryConversionUtility.containsCheck(exception,setVar)){
				exception=doAddSetPckgVar(setVar,WHEN_THEN_PAT,exception);
			}
			beginBuffer.append(exception);
			tempIndex=endIndex;
		}
		beginBuffer.append(exceptionBlock.substring(tempIndex));
		return beginBuffer.toString();
	}
	/**
	 * Inserts the text at end(1) of the first match. With a null pattern or no match the input is
	 * returned unchanged.
	 */
	private String doAddSetPckgVar(String setVar, Pattern excePat ,
			String outputQry) {
		String begin=outputQry;	
		int startIndex;
		if(excePat!=null){
			Matcher exceMatch = excePat.matcher(begin);
			if(exceMatch.find()){
				startIndex=exceMatch.end(1);
				begin = begin.substring(0,startIndex)+setVar+" "+begin.substring(startIndex);
			}
		}
		return begin;
	}
	/**
	 * 
	 * This method is responsible for handling REF Cursor in package variables
	 * 
	 * 
	 * @param outputQry
	 * 			The current migrated query from oracle
	 * @param pkgNme
	 * 			The current package name
	 * @param packageRpl
	 * 			package replacement value
	 * @return
	 * 		The final query
	 */
	private static String doTypeRefCursor(String outputQry,String pkgNme,String packageRpl)
	{
	    
	    String pkgReplacementIn=packageRpl;
	    String output = outputQry;
	    Matcher refCursorMatcher = PAT_REF_CURSOR.matcher(output);
	    
	    refCursorMatcher=migGaussDBT(output, refCursorMatcher);
	    
	    // For each routine the declaration section is cut into semicolon-terminated statements.
	    // Declarations whose type equals the variable name get a TYPE declaration prepended built
	    // from the descriptor, and the rebuilt section replaces the old one.
	    while(refCursorMatcher.find()){
		
		    String typeQuery = refCursorMatcher.group(2);
		    int endIndex=0;
		    String subQry=null;			
		    StringBuffer totalQry=new StringBuffer();
		    List<String> refCursorVars=new ArrayList<>(10);
		    if(refCursorMatcher.group(2)!= null)
		    {
			    while((endIndex=typeQuery.indexOf(";"))!= -1){
				subQry=typeQuery.substring(0,endIndex+1);
				Matcher typeMatcher =TYPE_PATTERN.matcher(subQry);
				if(typeMatcher.find()){
				    String refCursorVar = typeMatcher.group(3);
				    boolean isRefCursor=false;
				    if(QueryConversionUtility.equalCheck(refCursorVar.trim(), pkgNme.trim())){
					if(output.trim().matches("(?i).*CREATE\\s*OR\\s*REPLACE\\s*(?:FUNCTION|PROCEDURE)(.*?)(?:(?<!\\w)" +
						"(?:AS|IS)(?!\\w))(.*?)((?<!\\w)BEGIN(?!\\w).*?(?<!\\w)END(?!\\w).*?\\;.*?\\s*\\/)") 
						&& FeatureLoader.getBooleanProperty("pkgSchemaNaming") || QueryConversionUtility.isGaus100()){
						refCursorVar = getRefCurVar(refCursorVar);
					    subQry = subQry.replace(typeMatcher.group(3).trim(), refCursorVar);
					}
					isRefCursor=getFlagForRefCur(refCursorVars, refCursorVar,
							isRefCursor);
					
					if(isRefCursor)
					{
					    	Pattern varrayPat;
						varrayPat=Pattern.compile("(?i)type\\s+\\w+\\s+(?:is|as)\\s+(?:table|varray\\s*\\(\\s*\\d+\\s*\\))\\s+OF\\s+(.*?)\\/?;");
					    
					    // TABLE or VARRAY descriptors are first turned into a VARRAY declaration,
					    // which is prepended only if the query does not already hold it.
					    Matcher varrayMat=varrayPat.matcher(pkgReplacementIn);
					    if(varrayMat.find())	
					    {
						pkgReplacementIn = getPkgReplacement(pkgReplacementIn,varrayMat);
						subQry=getSubQry(output, pkgReplacementIn,subQry);
					    }	
					    else if(pkgReplacementIn.trim().matches("(?i)(?<!\\w)SYS_REFCURSOR(?!\\w)") && !subQry.matches("(?i)\\s*type\\s+"+pkgNme+"\\s+is\\s+ref\\s+cursor\\s*;"))
					    {
					    	subQry=getSubQry(subQry,refCursorVar);
					    }
					    refCursorVars.add(refCursorVar);
					}
				    }
				}
				// Every statement is appended, changed or not, but text after the last semicolon
				// of the section is not carried into totalQry.
				typeQuery=typeQuery.substring(endIndex+1);
				totalQry.append(subQry);
			    }
			 output = getOutQry(output, refCursorMatcher,totalQry);
			
		    }
		
	    }
		
	    return output;
	}
	/**
	 * Removes everything up to and including the first dot, so "a.b.c" gives "b.c".
	 */
	private static String getRefCurVar(String input) {
		String refCursorVar =input;
		if(refCursorVar.contains(".")){
			refCursorVar=refCursorVar.substring(refCursorVar.indexOf(".")+1);
		}
		return refCursorVar;
	}
	/**
	 * Replaces every occurrence of the trimmed section; when nothing was collected the query is
	 * unchanged.
	 */
	private static String getOutQry(String outQry, Matcher refCursorMatcher,
			StringBuffer totalQry) {
		String output=outQry;
		if(totalQry.length()>0){		
			output=output.replace(refCursorMatcher.group(2).trim(), totalQry.toString().trim());
		}
		return output;
	}
	private static String getSubQry(String query, String refCursorVar) {
		String subQry = query;
		subQry = " TYPE "+refCursorVar+" "+QueryConversionUtility.toUpper("is")+" "+"REF"+" "+"CURSOR"+";"+subQry;
		return subQry;
	}
	/**
	 * Returns true when no name is recorded yet or any recorded name differs from refCursorVar,
	 * ignoring case. It returns the given flag only when every recorded name equals it, so ["a"]
	 * with "a" gives false and ["a","b"] with "a" gives true.
	 */
	private static boolean getFlagForRefCur(List<String> refCursorVars,
			String refCursorVar, boolean flag) {
		int iIndex;
		boolean isRefCursor = flag;
		if(refCursorVars.size()==0){
		    isRefCursor = true;
		}
		else{
		    for(iIndex =0;iIndex<refCursorVars.size();iIndex++){
			if(!refCursorVar.equalsIgnoreCase(refCursorVars.get(iIndex))){
			    isRefCursor = true;
			}
		    }
		}
		return isRefCursor;
	}
	/**
	 * getSubProc pieces start at FUNCTION or PROCEDURE and end with END name;, so in that mode the
	 * routine pattern drops CREATE OR REPLACE and the slash; otherwise the given matcher is
	 * returned.
	 */
	private static Matcher migGaussDBT(String output, Matcher refCursorMatcher) {
		if(QueryConversionUtility.isGaus100()  && !FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT")){
			refCursorMatcher =Pattern.compile("(?i)(?:FUNCTION|PROCEDURE)" +
	    			"(.*?)(?:(?<!\\w)(?:AS|IS)(?!\\w|\\s+function|\\s+procedure))(.*?)((?:#S#\\d+#E#\\s*)*(?<!\\w)BEGIN(?!\\w)" +
	    			".*?(?<!\\w)END(?!\\w)\\s+\\w+\\s*\\;)").matcher(output);
	    	
	    }
		return refCursorMatcher;
	}
	private static String getSubQry(String output,
			String pkgReplacement,String subQuery) {
	    	String subQry=subQuery;
	    	// Spaces are ignored in the check, so a type already declared anywhere in the query is
	    	// not declared again.
	    	if(!QueryConversionUtility.containsCheck(output.replace(" ", ""), (pkgReplacement.replace(" ", ""))))
					subQry = " "+pkgReplacement+subQry;
			return subQry;
	}
	/**
	 * Example: "type t is table of number index by pls_integer;" becomes "type t is VARRAY(n) of
	 * number ;", where n comes from doGetVarraySize for the element type; descriptors without
	 * "table" are returned unchanged.
	 */
	private static String getPkgReplacement(String pkgRpl,
			Matcher varrayMat) {
		String pkgReplacementIn=pkgRpl;
	    if(pkgReplacementIn.trim().matches("(?i).*table.*"))
	    {
			String varrayDataType = varrayMat.group(1).replaceFirst("(?i)index\\s*by\\s*(?:BINARY|PLS)_INTEGER", "").trim();
			
			OracleUtility oracleUtil = new OracleUtility();
			
			String varraySize = oracleUtil.doGetVarraySize(varrayDataType);
			pkgReplacementIn = pkgReplacementIn.replaceFirst("(?i) table "," VARRAY("+varraySize+")"+" ");
			pkgReplacementIn = pkgReplacementIn.replaceFirst("(?i)index\\s*by\\s*(?:BINARY|PLS)_INTEGER", "");
	    }		
		return pkgReplacementIn;
	}
	
	
	/**
	 * Rewrites every reference to one package variable in the query and adds its read declaration
	 * to getVars. A name qualified with the routine's own package is reduced to the bare name when
	 * no local declaration shares it.
	 */
	private String processPackageHypen(String packageNme,Set<String> getVars,String output)
    {
	
		String pkg; 
		String schemaProcName;
		String[] pkgArr;
		String pkgVarNme;
		Map<String, String> quoteMap=new LinkedHashMap<>(10);
		pkgNme="";
	
		// Spaces around <, >, ! and = are removed outside quoted text, so "a <> b" becomes "a<>b";
		// getPkg's second pattern relies on this to see a following operator.
		output=QueryConversionUtility.getSingleDoubleQuoteMap(output, quoteMap);
		output=output.replaceAll("\\s*(<|>|!|=)\\s*", "$1");
		output=QueryConversionUtility.getRplFromMap(output, quoteMap, "(##QUOTE##\\d+#)");
		boolean flag = false;
	
		pkg=packageNme;
		if(pkg.contains("."))
		{
		    // Group 2 is the package part of a routine named pkg.proc or pkg#proc.
		    schemaProcName=QueryConversionUtility.finderGroup(output,"(?i)(?<!\\w)(?:procedure|function)\\s+(?:\\w+\\.)?((\\w+)[\\.#]\\w+)\\s+",2);
		    pkgArr=pkg.split("\\.");
		    if(pkgArr.length>1)
		    	pkgNme=pkgArr[pkgArr.length-2];
		    pkgVarNme = pkgArr[pkgArr.length-1];
		    if(pkgNme.equalsIgnoreCase(schemaProcName)  && checkPkgVarMatchesLocalVariable(output,pkgVarNme))
		    {
		    	pkg=pkgVarNme;
		    	flag=true;
		    }
		    // Routine pieces of a split package body always use the bare variable name.
		    if(QueryConversionUtility.isGaus100() && !FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT")){
		    	
			    	pkg=pkgVarNme;
			    	flag=true;
		    }
		    
		}
		if(pkg.contains(".") || checkPkgVarMatchesLocalVariable(output,pkg))
		{
			// The match may carry one qualifier but may not follow a word character, a dot or a
			// quote, so longer names and quoted text are skipped.
			Pattern pat = Pattern.compile("(?i)(?<!\\w|\\.|\\')(\"?\\w+\"?\\s*\\.\\s*)?"+QueryConversionUtility.santizePattern(pkg)+"(?!\\w)");
			Matcher match = pat.matcher(output);
			int index;
			String tempOp  = output;
			String tempPkgVarSubStr ="";
			String pkgVarSubStr;
			
			String[] values;
			String dataType;
			// The matcher and the index both work on tempOp, the text before any rewrite.
			// processPackage applies each change to output by replacing the statement's text.
			while (match.find())
			{
					values = QueryConversionUtility.doGetArrSplit(pkgReplacement, "-");
					dataType = values[2];
					// Exception variables cannot be stored as values, so they are redeclared
					// locally as "name EXCEPTION;".
					if(!dataType.equalsIgnoreCase("EXCEPTION"))
					{
						index = match.start();
						pkgVarSubStr=getPkgVarStr(tempOp, index);
						if(tempPkgVarSubStr.isEmpty() || (!tempPkgVarSubStr.isEmpty() && !tempPkgVarSubStr.equalsIgnoreCase(pkgVarSubStr)))
							output=processPackage(pkg,pkgVarSubStr,getVars,flag,output);
					
					}
					else
						getVars.add(pkg + " " +dataType+";");
			}
		}
		return output;
    }
    /**
     * Returns false only when the name appears as a whole word in the declaration section. Cursor
     * declarations are removed first, so a cursor query that uses the name does not count as a
     * local declaration.
     */
    private boolean checkPkgVarMatchesLocalVariable(String output, String pkg)
    {
		boolean flag=true;
		String declareOp = QueryConversionUtility.finderGroup(output,"(?i).*?(?<!\\w)(?:as|is)(?!\\w)(.*?)(?<!\\w)(begin)(?!\\w).*",1);
		declareOp=QueryConversionUtility.replaceAll(declareOp, "(?i)(?<!\\w)CURSOR(?!\\w).*?;", "");
		if(declareOp!=null)
		{
			declareOp=declareOp.trim();
			if(!declareOp.isEmpty()){
			    String grp = QueryConversionUtility.finderGroup(declareOp,"(?i)(?<!\\w)"+pkg+"(?!\\w)",0);
			    if(grp!=null)
			    {
					flag=false;
			    }
			}
		}
	
		return flag;
    }
    /**
     * Markers at either end of the statement are cut off before rewriting and put back afterwards.
     * Assignments are rewritten first, then SELECT … INTO targets, then any remaining references.
     */
    private String processPackage(String pkg, String pkgVarSubString, Set<String> getVars, boolean flag,String output) {
	
    	String pkgVarSubStr = pkgVarSubString;
	    	String startCmnt="";
	    	String endCmnt="";
    	String tempPkgVarSubStr = pkgVarSubStr; 
    	processPkgFlag=flag;
		int commentIndex;
    	if(pkgVarSubStr.startsWith("#S#"))
    	{
    		startCmnt = QueryConversionUtility.doGetStartCmnts(pkgVarSubStr); 
    		commentIndex = pkgVarSubStr.indexOf(startCmnt);
    		int commentLen = startCmnt.length();
    		if(commentIndex+commentLen<=pkgVarSubStr.length())
    		    pkgVarSubStr = pkgVarSubStr.substring(commentIndex+commentLen);
    	}
    	if(pkgVarSubStr.endsWith("#E#"))
    	{
    		endCmnt = QueryConversionUtility.doGetEndCmnts(pkgVarSubStr);
    		pkgVarSubStr = pkgVarSubStr.substring(0,pkgVarSubStr.lastIndexOf(endCmnt)); 
    	}
    	// Group 2 is the optional qualifier, group 3 the right-hand side and group 4 the
    	// semicolon; a target written right after "into " is left to the SELECT handling.
    	Pattern patVar = Pattern.compile("(?i)((?<!\\w|\\.|into\\s)(\"?\\w+\"?\\s*\\.\\s*)?"+QueryConversionUtility.santizePattern(pkg)+"(?!\\w)\\s*:=(.*)(;))");
		Matcher matchVar = patVar.matcher(pkgVarSubStr);
		
		pkgVarSubStr=matchVar.find() ? matchIntoPattern(pkg, pkgVarSubStr, matchVar, getVars,
				flag) : pkgVarSubStr;
		pkgVarSubStr = matchSelectFromPattern(pkg, pkgVarSubStr, getVars,
				flag);
		pkgVarSubStr = noMatchInto(pkg, pkgVarSubStr, getVars,
				flag);
		// Every occurrence of the original statement text in the query receives the rewritten
		// form.
		output = output.replace(tempPkgVarSubStr,startCmnt+pkgVarSubStr+endCmnt);
		
	
		return output;
	}
	/**
	 * Text outside SELECT … INTO … FROM spans is copied unchanged.
	 */
	private String matchSelectFromPattern(String pkg, String pkgVarSubStr, Set<String> getVars,
			boolean flag) {
		String pkgVarSubString = pkgVarSubStr;
		int tempIndex;
		int startIndex,endIndex;
		Matcher matSelectFrom = PAT_SELECT_FROM.matcher(pkgVarSubString);
		tempIndex=0;
		StringBuffer sb = new StringBuffer();
		while(matSelectFrom.find())
		{
		    startIndex=matSelectFrom.start();
		    endIndex=matSelectFrom.end();
		    sb.append(pkgVarSubString.substring(tempIndex,startIndex));
		    String selectStr=matSelectFrom.group();
		    selectStr=matchSelectFrom(pkg,selectStr,getVars,flag);
		    sb.append(selectStr);
		    tempIndex=endIndex;		    
		}
		sb.append(pkgVarSubString.substring(tempIndex));
		pkgVarSubString=sb.toString();
		return pkgVarSubString;
	}
	/**
	 * Replaces each remaining reference with its MIG_PV_VAL_DUMMY_ local and records the read
	 * declaration. Names equal to TYPE are skipped.
	 */
	private String noMatchInto(String pkg, String pkgVarSubString, Set<String> getVars,
			boolean flag) {
		int replcSTPos;
		int replcENDPos;
		String replc;
		String setReplacement;
		String rplStr;
		String[] values;
		String pkgVarSubStr = pkgVarSubString;
		String pkgVarSubStrDml = null;
		String schemaNmePtrn;
		String dataType;
		if(!QueryConversionUtility.equalCheck("TYPE", pkg)){
			if(QueryConversionUtility.toLower(pkgVarSubStr).startsWith("insert ")){
				Matcher matchDML = PAT_DML.matcher(pkgVarSubStr);
				if(matchDML.find()){
					pkgVarSubStrDml=matchDML.group(1);
					pkgVarSubStr = matchDML.group(2);
				}
 			}
			
			
			// getPkg is chosen from the whole statement, so an IF, WHEN, ELSIF or WHILE statement
			// also matches references followed by a comparison operator.
			Pattern patGet  = getPkg(pkgVarSubStr, pkg);
			Matcher matchGet = patGet.matcher(pkgVarSubStr);
			while (matchGet.find())
			{
					values = QueryConversionUtility.doGetArrSplit(pkgReplacement, "-");
					schemaNmePtrn = matchGet.group(2);
					schemaNme = getSchName(values, schemaNmePtrn);
					// A descriptor with fewer than three parts returns the statement exactly as it
					// was passed in.
					if(values.length<3)
					{
					    return pkgVarSubString;
					}
					pkgNme = values[1];
					dataType = values[2];
					replcSTPos = matchGet.start(1);
					replcENDPos = matchGet.end(1);
					setReplacement=doGetReplaceValue(pkg,"","",dataType,false);
					replc=doGetReplaceValue(pkg,"","",dataType,true);//complete set stmt
					pkg=getPkgName(pkg); 
					rplStr=pkg+"~~"+replc;
					getVars.add(rplStr);
					pkgVarSubStr= pkgVarSubStr.substring(0,replcSTPos) + setReplacement +pkgVarSubStr.substring(replcENDPos);
					// The matcher restarts on the changed text. The replacement cannot match again
					// because in MIG_PV_VAL_DUMMY_COUNTER the name follows an underscore, a word
					// character, so the loop ends.
					matchGet = patGet.matcher(pkgVarSubStr);
			}
			// The INSERT part split off before SELECT is put back in front.
			if(pkgVarSubStrDml!=null){
				pkgVarSubStr=pkgVarSubStrDml+pkgVarSubStr;
			}
		}
		return pkgVarSubStr;
	}
	private Pattern getPkg(String pkgVarSubStr, String pkg) {
		Pattern patGet=null;
		if(pkgVarSubStr.matches("(?i).*(if|when|elsif|while).*")){ 
			patGet = Pattern.compile("(?i)((?<!\\w|\\.|\\')(\"?\\w+\"?\\s*\\.\\s*)?"+QueryConversionUtility.santizePattern(pkg)+"(?!\\w))");
		}else{
			patGet = Pattern.compile("(?i)((?<!\\w|\\.|\\')(\"?\\w+\"?\\s*\\.\\s*)?"+QueryConversionUtility.santizePattern(pkg)+"(?!\\w|(?:<|>|=|!)))");
		}
		return patGet;
	}
	/**
	 * Example: "SELECT count(*) INTO emp_pkg.counter FROM t" becomes "SELECT count(*) INTO
	 * MIG_PV_VAL_DUMMY_COUNTER FROM t" (spacing aside), and the read declaration for counter is
	 * recorded.
	 */
	private String matchSelectFrom(String pkgName, String pkgVarSubString,
			Set<String> getVars, boolean flag) {
		
		String columns;
		String vars;
		List<String> columnsLst;
		int selectClauseIdx;
		int fromIdx;
		List<String> varsLst;
		
		String[] values;
		String dataType;
		String schemaNmePtrn;
		String rplStr;
		String replc;
		String pkg = pkgName;
		String pkgVarSubStr = pkgVarSubString;
		// Group 1 is the select list, group 2 the INTO list, groups 3 and 4 optional qualifiers
		// before the variable, group 5 the FROM keyword.
		Pattern setPattern = Pattern.compile("(?i).*(?<!\\w)select(?!\\w)(.*?)(?<!\\w)into(?!\\w)(.*?(?<!\\w)(\"?\\w+" +
	    			"\"?\\.\\s*)?(\"?\\w+\"?\\s*\\.\\s*)?"+QueryConversionUtility.santizePattern(pkg)+"(?!\\w).*?)(?<!\\w)(from).*");
		Matcher setMatch = setPattern.matcher(pkgVarSubStr);
		
		if(setMatch.find())
		{	
			values = QueryConversionUtility.doGetArrSplit(pkgReplacement, "-");
			schemaNmePtrn = setMatch.group(3);
			schemaNme = getSchName(values, schemaNmePtrn);
			if(values.length<3)
			{
			    return pkgVarSubString;
			}
			pkgNme = values[1];
			dataType = values[2];
			columns = setMatch.group(1);
			selectClauseIdx=setMatch.start(1);
			vars = setMatch.group(2);
			fromIdx = setMatch.start(5);
			ColumnSplitter splitter = new ColumnSplitter();
			columnsLst = splitter.doGetAllColumns(columns);
			varsLst = QueryConversionUtility.getLstFrmStringWithComma(vars, false);
			for(int iIndex=0;iIndex<varsLst.size();iIndex++)
			{	 
				String var = varsLst.get(iIndex).trim();
				if(QueryConversionUtility.containsCheck(QueryConversionUtility.toLower(var),pkg))
				{	
					
					varsLst.set(iIndex, "MIG_PV_VAL_DUMMY_"+QueryConversionUtility.toUpper(getPkgName(pkg)));
					replc=doGetReplaceValue(pkg,"","",dataType,true);//complete set stmt
					pkg=getPkgName(pkg); 
					rplStr=pkg+"~~"+replc;
					getVars.add(rplStr);
				}
			}
			
		    // Rebuilt from the text before the select list, the rejoined columns, INTO, the
		    // rejoined targets and everything from FROM on.
		    pkgVarSubStr=pkgVarSubStr.substring(0,selectClauseIdx)+" "+ QueryConversionUtility.doGetStrFrmListWithComma(columnsLst)
								+" "+ "INTO"+" "+QueryConversionUtility.doGetStrFrmListWithComma(varsLst)
								+" "+pkgVarSubStr.substring(fromIdx);
		}
		return pkgVarSubStr;
	}
	/**
	 * Keeps the part after the last dot, so "a.b.c" gives "c".
	 */
	private String getPkgName(String packageName) {
		String pkg=packageName;
		if(pkg.contains(".")){
			int idx=pkg.lastIndexOf('.');
			pkg=pkg.substring(idx+1).trim();
		}
		return pkg;
	}
	/**
	 * A qualifier such as "hr." loses its last character and becomes the schema "hr". Without one,
	 * descriptor part 0 is used; the result is also stored in the field.
	 */
	private String getSchName(String[] values, String schName) {
		String schemaNmePtrn=schName;
		if(schemaNmePtrn!=null)
    	{
    		schemaNmePtrn = schemaNmePtrn.substring(0,schemaNmePtrn.length()-1);
    		schemaNme = schemaNmePtrn;
    	}
    	else
    		schemaNme = values[0];
		return schemaNme;
	}
	/**
	 * Example: "emp_pkg.counter := counter + 1;" becomes "MIG_PV_VAL_DUMMY_COUNTER := counter +
	 * 1;". The read declaration for counter is recorded so the local starts with the stored value.
	 */
	private String matchIntoPattern(String pkg, String pkgVarSubString,
			Matcher matchVar, Set<String> getVars, boolean flag) {
		String replc;
		String rplStr;
		String setValue;
		String setReplacement;
		String semiColon;
		String dataType;
		String pkgVarSubStr = pkgVarSubString;
		String[] values = QueryConversionUtility.doGetArrSplit(pkgReplacement, "-");
		String schemaNmePtrn=matchVar.group(2);//schName
		schemaNme = getSchName(values, schemaNmePtrn);
		if(values.length<3)
		{
		    return pkgVarSubString;
		}
		pkgNme = values[1];
		dataType=values[2];
		setValue="";
		setValue=" := ";
		setValue= setValue+matchVar.group(3);
		semiColon = matchVar.group(4);
		setReplacement =doGetReplaceValue(pkg, setValue,semiColon,"",false);
		replc=doGetReplaceValue(pkg,"","",dataType,true);//complete set stmt
		pkg=getPkgName(pkg); 
		rplStr=pkg+"~~"+replc;
		getVars.add(rplStr);
		
		setReplacement= pkgVarSubStr.substring(0,matchVar.start(1)) + setReplacement +pkgVarSubStr.substring(matchVar.end(1));
		pkgVarSubStr=setReplacement;
		return pkgVarSubStr;
	}
	
	/**
	 * Returns the statement around index: from just after the previous semicolon, or after " begin
	 * " when none, through the next semicolon. A leading BEGIN is stripped, so "…; BEGIN
	 * x:=emp_pkg.v; …" gives "x:=emp_pkg.v;".
	 */
	private String getPkgVarStr(String	tempOp, int index) {
		String pkgVarSubStr="";
		String subStr1;
	 	String subStr2;
		if(index != -1)
			{
				subStr1 = tempOp.substring(0,index);
				int semiColonIdx = subStr1.lastIndexOf(';');
				if(semiColonIdx==-1)
					semiColonIdx = QueryConversionUtility.toLower(subStr1).indexOf(" begin ")+6;
				
				subStr2 = tempOp.substring(index,tempOp.length());
				int semiColonIdx2 = subStr2.indexOf(';');
				pkgVarSubStr  = tempOp.substring(semiColonIdx+1,index+semiColonIdx2+1).trim();
				if(QueryConversionUtility.toLower(pkgVarSubStr).startsWith("begin"))
				{
					pkgVarSubStr=pkgVarSubStr.substring(6).trim();
				}
	
			}
		return pkgVarSubStr;
	}
	
	/**
	 * For a PKG_VAR task and an unqualified name, the lookup key is built from the routine's name:
	 * "procedure emp_pkg.raise" with name counter gives "emp_pkg.counter". It uses pkg#name when
	 * pkgSchemaNaming is off, and null when no routine name is found; other names are looked up as
	 * given.
	 */
	private String getPkgReplacementVal(String parameter, String outputQry,String pkg) {
		
	    	String patten;
	    	String currPkgNme=null;
	    	Matcher matchFind;
	    	if(QueryConversionUtility.equalCheck("PKG_VAR", parameter) && !pkg.contains("."))
		{
		    patten = FeatureLoader.getBooleanProperty("pkgSchemaNaming") ? "(?i).*?(?<!\\w)(?:function|procedure)\\s+.*?(\"?\\w+)\\.\\w+\"?(?!\\w).*" 
			    :"(?i).*?(?<!\\w)(?:function|procedure)\\s+.*?(\"?\\w+)\\#\\w+\"?(?!\\w).*";
		    Pattern pkgNmeFind = Pattern.compile(patten);
		    matchFind = pkgNmeFind.matcher(outputQry);
		    if(matchFind.find()){
			    currPkgNme=matchFind.group(1);
			    // A quoted package name loses its closing quote in group 1, so the quote is added
			    // back before lowercasing.
			    if(currPkgNme.startsWith("\""))
				    currPkgNme+= "\"";
			    pkgReplacement = OracleMigrationService.getPackageReplacement(QueryConversionUtility.toLower(currPkgNme)+"."+pkg);
		    }
		    else
			    pkgReplacement = null;
		}
	    	else
	    		pkgReplacement = OracleMigrationService.getPackageReplacement(pkg);
	    	return pkgReplacement;
	}
	
	/**
	 * With getFullRpl false the result is the MIG_PV_VAL_DUMMY_ local followed by setValue and
	 * semicolon, either an assignment or a bare reference. With true it is the full stored-value
	 * call, whose function an empty dataType selects as set and a non-empty one as get.
	 */
	private String doGetReplaceValue(String pkgVar,String setValue,String semiColon,String dataType,boolean getFullRpl){
		
		String setString=null;
		String getString=null;
		StringBuffer setReplacement=new StringBuffer();	
		String pkgVariable=pkgVar;
		int idx;
		if(pkgVar.contains("."))
		{	
			idx=pkgVar.lastIndexOf('.');
			pkgVariable=pkgVar.substring(idx+1).trim();
		}
		if(getFullRpl)
		{  
			if(QueryConversionUtility.equalCheck(FeatureLoader.getStringProperty("pkgvariable"),"localtable") || QueryConversionUtility.isGaus100())
			{
				    setString=("MIG_FN_SET_PKG_VARIABLE");
			    	getString=("MIG_FN_GET_PKG_VARIABLE");
			    	setReplacement.append("MIG_ORA_EXT.");
			}
			else if (QueryConversionUtility.equalCheck(FeatureLoader.getStringProperty("pkgvariable"),"sys_set_context")) {
				setString = "DBMS_SESSION.SET_CONTEXT";
				getString = "SYS_CONTEXT";
			}
		}
		else
		{
			
			setString=("MIG_PV_VAL_DUMMY_"+QueryConversionUtility.toUpper(pkgVariable));
			getString=("MIG_PV_VAL_DUMMY_"+QueryConversionUtility.toUpper(pkgVariable));
		}
		if(dataType.isEmpty())
		{
			setReplacement.append(setString);
			
		}
		else
		{
			setReplacement.append(getString);
		}
		
		if(getFullRpl)
			{
			setReplacement = getReplacement(setValue, semiColon, dataType,
					setReplacement, pkgVariable);
		} 
		else
		{
				setReplacement.append(setValue).append(semiColon);
		}
		return setReplacement.toString();
    }
	/**
	 * Builds the argument list "([schema,]'pkg','var'" and ends it with ",(value)::TEXT);" for a
	 * set call or ")::datatype" for a get call. Example: schema HR, package EMP_PKG, variable
	 * counter and NUMBER give "('HR','EMP_PKG','counter')::NUMBER".
	 */
	private StringBuffer getReplacement(String setValue, String semiColon,
			String dataType, StringBuffer setReplacement, String pkgVariable) {
		setReplacement.append("(");			
		if(QueryConversionUtility.equalCheck(FeatureLoader.getStringProperty("pkgvariable"),"localtable"))
		{

		    
			// The schema is quoted unless it is current_user or processPackage's flag is set. In
			// that case current_user is used under pkgSchemaNaming, current_schema() when the
			// schema is current_user, and otherwise the quoted name.
			if(!schemaNme.equalsIgnoreCase("current_user") && !processPkgFlag)
				setReplacement.append("'").append(schemaNme).append("'");
			else if(FeatureLoader.getBooleanProperty("pkgSchemaNaming"))
				setReplacement.append("current_user");
			else if(schemaNme.equalsIgnoreCase("current_user"))
				setReplacement.append("current_schema()");
			else
				setReplacement.append("'").append(schemaNme).append("'");
		     
			setReplacement.append(",");
		 }
		
		if(QueryConversionUtility.isGaus100() && FeatureLoader.getStringProperty("pkgvariable100").equalsIgnoreCase("localtable"))
		{
			if(!schemaNme.equalsIgnoreCase("current_user") && !processPkgFlag)
				setReplacement.append("'").append(schemaNme).append("'");
			else if(schemaNme.equalsIgnoreCase("current_user"))
				setReplacement.append("current_schema()");
			else
				setReplacement.append("'").append(schemaNme).append("'");
			setReplacement.append(",");
		}
		setReplacement.append("'").append(pkgNme).append("'").append(",");
		setReplacement.append("'").append(pkgVariable).append("'");
		if(dataType.isEmpty())				
		{
			setReplacement.append(",");
			setReplacement.append("(");				
			setReplacement.append(setValue).append(")").append(":").append(":").append("TEXT");
			setReplacement.append(")").append(semiColon);
		}
		else
			setReplacement.append(")").append(":").append(":").append(dataType);
		return setReplacement;
	}
	
	/**
	 * A CREATE TABLE statement receives the constraint stored for its lowercased table name. A
	 * later ALTER for that table is emptied once the stored set has been marked "true", so the
	 * CREATE must come before its ALTER in the list.
	 */
	private String doPrimaryKeyConstraint(List<String> finalQryBufferLst,	String output)
    {
    	Matcher matcher;
    	String schemaTableNme=null;
    	Pattern pattern=null;
    	Set<String> primaryKeySet;
    	String[] primaryKeyArray;
    	String primaryKey;
    	String primaryKeyIndex;
    	String outputQry=output;
    	if(QueryConversionUtility.isExactMatch(outputQry,"CREATE") && !outputQry.matches(".*(?<!\\w)ALTER(?!\\w).*(?<!\\w)CREATE\\s+UNIQUE\\s+INDEX(?!\\w).*")) 
    	{
    		// Group 1 is the first, possibly schema-qualified name after TABLE, for example
    		// "hr.emp".
    		pattern=Pattern.compile("(?i)(?<!\\w)CREATE(?!\\w).*?(?<!\\w)TABLE(?!\\w).*?(\\w*\\.?\\w+).*?;");
    		matcher=pattern.matcher(outputQry);

    	    if(matcher.find()){
				schemaTableNme=QueryConversionUtility.toLower(matcher.group(1));
				if(schemaTableNme!=null){
				    primaryKeySet=OracleMigrationService.getPrimaryKeyAlter(schemaTableNme);
				    if(primaryKeySet!=null){
						primaryKeyArray=primaryKeySet.toArray(new String[0]);
						primaryKey = primaryKeyArray[0];
						primaryKeyIndex=primaryKeyArray[1];
						outputQry = doPrimaryKeyConstraintSub(outputQry, schemaTableNme,
								primaryKeySet, primaryKey, primaryKeyIndex);
				    }
				}
    	    }
    	}
    	else if(QueryConversionUtility.isExactMatch(outputQry, "alter")){
    		pattern=Pattern.compile("(?i).*alter.*(?<!\\w)table\\s+(\\w*\\.?\\w+)(?:(?!add).)*?(?:(?<!\\w)add(?!\\w))?\\s*\\(?((?:(?!add).)*?(?:(?<!\\w)primary\\s+key(?!\\w)|(?<!\\w)unique(?!\\w))\\s*\\(.*?\\))\\s*((?<!\\w)using\\s+index(?:\\s+tablespace\\s+\\w+\\s+)?)?");
    		matcher=pattern.matcher(outputQry);
    		if(matcher.find())
    		{
	   			schemaTableNme=QueryConversionUtility.toLower(matcher.group(1).trim());
	   			primaryKeySet=OracleMigrationService.getPrimaryKeyAlter(schemaTableNme);
	   			if(primaryKeySet!=null && primaryKeySet.contains("true")){
	   				// Once the stored key has been merged into the CREATE TABLE statement, the
	   				// matching ALTER is emptied, so the constraint is not added twice.
	   				outputQry="";
	   			} 
    		}
    	}
    	 
    	return outputQry;
    }
	/**
	 * Appends the stored constraint and index text inside the table's closing parenthesis, unless
	 * the column list already has a primary key or both sides are unique constraints. Unique
	 * constraints in the column list are passed through doCommentPatternGrp.
	 */
	private String doPrimaryKeyConstraintSub(String output, String schemaTableNme,
			Set<String> primaryKeySet, String primaryKeyParam, String primaryKeyIndex) {
		String outputQry=output;
		String sub;
		int idx;
		int subLen;
		String remainingStr;
		String primaryKey = primaryKeyParam;
		idx = outputQry.indexOf('(');
		if(idx!=-1){
		    sub = QueryConversionUtility.doGetReplaceString(outputQry.substring(idx));
		    subLen=sub.length();
		    if((idx+subLen)<=outputQry.length()){
		    	if(!QueryConversionUtility.containsCheck(sub,"primary key") && !(QueryConversionUtility.containsCheck(sub,"unique") && QueryConversionUtility.containsCheck(primaryKey, "unique"))){
				    // The closing parenthesis is cut here and written again after the constraint
				    // and index text.
				    sub=sub.substring(0,sub.length()-1);
				    primaryKey=","+primaryKey;
				    sub=QueryConversionUtility.doCommentPatternGrp(sub,"(?i),\\s*((?:(?!,).)*?(?:(?<!\\w)unique(?!\\w))\\s*\\(.*?\\))",0);
				
				    if(QueryConversionUtility.containsCheck(primaryKey, "primary key"))
				    	primaryKey = QueryConversionUtility.doCommentPatternGrp(primaryKey,"(?i),\\s*((?:(?!,).)*?(?:(?<!\\w)unique(?!\\w))\\s*\\(.*?\\))",0);
					    
				    primaryKey = getPrimaryKey(schemaTableNme, primaryKey);
				    remainingStr = outputQry.substring(idx+subLen);
				    StringBuffer sb= new StringBuffer();
				    // Example: "CREATE TABLE t (id number)" with "CONSTRAINT pk PRIMARY KEY (id)"
				    // becomes "CREATE TABLE t (id number,CONSTRAINT pk PRIMARY KEY (id)<index>)".
				    sb.append(outputQry.substring(0,idx)).append(sub).append(primaryKey).append(primaryKeyIndex).append(")").append(remainingStr);
				    outputQry = sb.toString();
				    // Switching the marker from "false" to "true" in the set tells the ALTER
				    // branch of doPrimaryKeyConstraint to empty the matching ALTER.
				    primaryKeySet.remove("false");
				    primaryKeySet.add("true");
		    	}
		    }
		}
		return outputQry;
	}
	private String getPrimaryKey(String schemaTableNme, String primaryKeyInput) {
		String primaryKey;
		primaryKey = primaryKeyInput;
		if(QueryConversionUtility.containsCheckCollec(OracleMigrationService.getConstraintWithPartition(),schemaTableNme))
			if(FeatureLoader.getStringProperty("uniqueConsForPartitonedTable").equalsIgnoreCase("comment_unique"))
                              primaryKey = "/*"+primaryKey+"*/";		
		return primaryKey;
	}
	
	
}
