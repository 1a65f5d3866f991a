/*
 * Formats an SQL or procedural SQL text by tokenizing it, rewriting the token list in place, and
 * joining the token strings back together. formatSQL picks the path by regex: text naming
 * function, procedure, package or declare, or shaped like a Begin ... End; / block, goes through
 * formatPLSQL, and everything else through sqlFormat. Both paths normalize whitespace and merge
 * keyword pairs, then walk the list with the shared cursor mIndex and indent level mIndent,
 * letting insertAndIndent turn a nearby whitespace token into a newline plus indentation. Both
 * then collapse bracket whitespace, re-space adjacent tokens and break lines around tags. All
 * state lives in mutable fields, so calls on one instance must not overlap.
 */
package com.huawei.db.migration.sqlformatter;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.IGaussDBConstants;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Formatter for SQL query and plsql query.
 */
public class GaussSQLFormatter {

	private static final Logger logger = LogManager.getLogger(GaussSQLFormatter.class);

	/**
	 * Parser owned by this formatter; formatSQL hands it the raw text and gets back the token list
	 * that every other method edits.
	 */
	private final GaussSQLParser sqlParser = new GaussSQLParser();

	/**
	 * Supplies the keyword case setting, the function-name lookup used for bracket handling, and
	 * the indentString repeated once per indent level.
	 */
	private GaussSQLRule sqlRuleSet = null;

	/**
	 * One entry per open bracket in sqlFormat, true when the token before the bracket is a
	 * function name in the rule set. While any true entry is present, insertAndIndent adds no line
	 * breaks, so function-call arguments stay on one line.
	 */
	private Stack<Boolean> fnBracket = new Stack<Boolean>();
	/**
	 * While true, commas do not start a new line. sqlFormat sets it only for GROUP BY and clears
	 * it at brackets; formatPLSQL also sets it at some opening brackets.
	 */
	private boolean isGroupBy = false;
	private boolean isDelete = false;
	/**
	 * Set by BETWEEN so that the AND belonging to the range does not get its own line; that AND
	 * clears it again.
	 */
	private boolean mHasBetween = false;
	/**
	 * Set by CASE and cleared by END in the procedural path; while set, AND gets no line break and
	 * ELSE or ELSIF indents its body without raising mIndent.
	 */
	private boolean mHasCaseStmt = false;
	/**
	 * Cursor shared by the walk loops and their helpers; a helper that inserts a token before the
	 * cursor adds the return value of insertAndIndent so the cursor stays on the same token.
	 */
	private int mIndex = 0;
	private int mIndent = 0;
	/**
	 * Number of BEGIN blocks currently open in the procedural path; END and ';' never drop mIndent
	 * below it. It is not reset at the start of a call, so it carries over between calls on the
	 * same instance.
	 */
	private int beginCount = 0;
	/**
	 * Set by INSERT or VALUES and cleared by ';'. While false, an opening bracket keeps the commas
	 * inside it on one line.
	 */
	private boolean keySpaceFlag = false;
	/**
	 * Bracket depth counted only while bracketFlag is set; it decides which bracket opens and
	 * which closes the indented block.
	 */
	private int keySpaceCount = 0;
	/**
	 * Set by INSERT, or by CREATE that is not preceded by whitespace. While set, the outermost
	 * opening bracket starts an indented line and its matching closing bracket ends it and clears
	 * the flag.
	 */
	private boolean bracketFlag = false;
	/**
	 * Counts "###" tokens across all calls on this instance; only the odd-numbered ones (1st, 3rd,
	 * ...) turn the token before them into a line separator.
	 */
	private int hashCount = 0;

	/**
	 * Constructor for GaussSQLFormatter
	 * 
	 * @param sqlRule Rule Set for format
	 */
	public GaussSQLFormatter(GaussSQLRule sqlRule) {
		this.sqlRuleSet = sqlRule;
	}

	/**
	 * Passes false for isOutPutQuery, so the backslash-command restoration in sqlFormat never runs
	 * on this path.
	 */
	public String formatSQL(String sqlQry) {
		return formatSQL(sqlQry, false);
	}

	/**
	 * Format provided SQL statement according to the set rules
	 * 
	 * @param sqlQry the sql query which is to be formatted.
	 * @return the formatted query
	 */
	public String formatSQL(String sqlQry, boolean isOutPutQuery) throws MigrationServiceException {
		// Clears flags left over from a previous call; otherwise an unclosed function bracket
		// would keep suppressing line breaks.
		fnBracket.clear();
		try {
			// updArgList drops the trailing whitespace token, so a final newline is remembered
			// here and appended again after the tokens are joined.
			boolean isSqlWithNewLine = sqlQry.endsWith(IGaussDBConstants.NEW_LINE);
			List<IGaussAbstractToken> list = sqlParser.parseSQL(sqlQry);
			String formatType = "query";

			// (?is) makes the match case-insensitive and lets '.' cross lines. The lookarounds
			// require whole words, so "functionality" or "my_function" do not select the
			// procedural path.
			String patternSQL = "(?is).*((?<!\\w)function(?!\\w)|(?<!\\w)procedure(?!\\w)|(?<!\\w)package(?!\\w)|(?<!\\w)Declare(?!\\w)).*";
			// Built with the platform line separator. Because String.matches must cover the whole
			// trimmed text, the text has to start with Begin and end with End; plus an optional
			// slash and anything after it.
			String transactionPat = "(?is)Begin(" + System.lineSeparator() + "|\\s+).*?(" + System.lineSeparator()
					+ "|\\s+)End\\s*;(" + System.lineSeparator() + "|\\s*)\\/.*";
			if (sqlQry.matches(patternSQL) || sqlQry.trim().matches(transactionPat)) {
				formatType = "blogic";
			}
			if (formatType.equals("query")) {
				list = sqlFormat(list, sqlQry, isOutPutQuery);
			} else {
				list = formatPLSQL(list);
			}
			// Output is the plain concatenation of the token strings; all layout is carried by the
			// whitespace tokens the formatters rewrote or inserted.
			StringBuffer query = new StringBuffer(128);
			for (int index = 0; index < list.size(); index++) {
				query.append(list.get(index).getTokenString());
			}
			if (isSqlWithNewLine) {
				query.append(IGaussDBConstants.NEW_LINE);
			}
			return query.toString();
		} catch (Exception ex) {
			logger.error(ErrorLoggerUtility.getExceptionDetails(ex) + " Error while formatting :" + ex.getMessage());
			throw new MigrationServiceException(
					"[DSC_ERR_004_016] " + MessageLoader.getMessage("DSC_ERR_004_016"));
		}
	}

	/**
	 * Turns '#' command tokens back into backslash form. For example, "#ENDFOR" becomes "#endfor",
	 * then "#end-for", then "\end-for". The four marker tokens are replaced by a newline before
	 * the '#' test runs, so they are never rewritten a second time.
	 */
	private void restoreBackslashToken(List<IGaussAbstractToken> tokenList) {
		for (IGaussAbstractToken token : tokenList) {
			if (token.getTokenString().equals("##IFTHEN##") || token.getTokenString().equals("##ELSETHEN##")
					|| token.getTokenString().equals("##FORTHEN##") || token.getTokenString().equals("##LOOPTHEN##")) {
				token.setTokenString(IGaussDBConstants.NEW_LINE);
			}
			if (token.getTokenString().startsWith("#")) {
				token.setTokenString(token.getTokenString().toLowerCase());
				token.setTokenString(token.getTokenString().replace("#endfor", "#end-for"));
				token.setTokenString(token.getTokenString().replace("#exitfor", "#exit-for"));
				token.setTokenString(token.getTokenString().replace("#", "\\"));
			}
			// A quoted comparison operator token loses its quotes.
			if (token.getTokenString().equals("\'==\'")) {
				token.setTokenString("==");
			}
		}
	}

	/**
	 * Format SQL Query provided
	 */
	private List<IGaussAbstractToken> sqlFormat(List<IGaussAbstractToken> argumentList, String sqlQry,
			boolean isOutPutQuery) {
		// Removes at most one whitespace token at each end. Later passes rely on the first and
		// last tokens being non-blank.
		updArgList(argumentList);
		int listSize = argumentList.size();
		// Applies the configured keyword case to every keyword before layout starts, so later
		// string checks are case-insensitive anyway.
		for (int index = 0; index < listSize; index++) {
			getToken(argumentList, index);
		}
		// Whitespace is normalized first so that "order" and "by" are separated by exactly one
		// whitespace token when doChangeArgLstForKeyword looks for that pattern.
		this.doChangeArgLstForSpace(argumentList);
		this.doChangeArgLstForKeyword(argumentList);
		// Clears per-statement layout state. beginCount, hashCount, mHasCaseStmt and the key-space
		// fields are not reset here.
		mIndent = 0;
		isGroupBy = false;
		isDelete = false;
		mHasBetween = false;
		// Holds the indent level in force at each opening bracket, so the matching closing bracket
		// restores it whatever changed in between.
		Stack<Integer> bracketIndent = new Stack<Integer>();
		// Starts as a plain space, so a bracket at the very start is never treated as a function
		// call.
		IGaussAbstractToken prev = new GaussSQLToken(GaussSQLParser.WHITESPACE, " ");
		IGaussAbstractToken token;

		// The size is read on every pass because helpers insert tokens; the helpers also move
		// mIndex forward past what they inserted.
		for (mIndex = 0; mIndex < argumentList.size(); ++mIndex) {
			token = argumentList.get(mIndex);
			if (token.getTokenType() == GaussSQLParser.SYMBOL) {
				sqlFormatSymbol(argumentList, bracketIndent, prev);
			} else if (token.getTokenType() == GaussSQLParser.KEYWORD) {
				sqlFormatToken(argumentList);
			} else if (token.getTokenType() == GaussSQLParser.COMMENT) {
				// Only block comments get a following line break here; "--" comments are left as
				// they are on this path.
				if (token.getTokenString().startsWith("/*")) {
					mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
				}
			}

			// Runs for every token type, not only symbols.
			checkHashString(argumentList, token);
			prev = token;
		}
		// The post passes run in order: "( x )" is merged into "(x)" first, then single spaces are
		// added between adjacent tokens, then tag lines are broken.
		doChangeArgLstForBracket(argumentList);
		doChangeArgLstForComma(argumentList);
		doPerlMultitagFormat(argumentList);
		// Checked against the raw input text, not the tokens. It matches #if ... #else or #endif
		// forms, #for and #loop with their markers, #endfor or #exitfor, and #q, #i, #goto, #label
		// or #set commands.
		Pattern bteqCmdPattern = Pattern
				.compile("(?i)((#if)\\s+'?(\\$\\{(\\w+)\\})'?\\s*'?(==|!=)'?\\s*'?(\\w*|\\d+)'?\\s+(#q|goto|i)\\s*('?\\w*'?|\\d+)\\s+#else|#endif.*)" 
						+ "|(#for\\s+##FORTHEN##\\s+(.*)\\s+##FORTHEN##)"
						+ "|(#loop\\s+##LOOPTHEN##\\s+)"			
						+ "|(#(endfor|exitfor)(?!\\w))|((\\s*#(q|i|goto|label|set))\\s*\\w*)\\s*;?");
		Matcher bteqCmdMatcher = bteqCmdPattern.matcher(sqlQry);
		// Restoration runs only for output queries that contain at least one such command;
		// otherwise the '#' tokens stay as the parser produced them.
		if (isOutPutQuery && bteqCmdMatcher.find()) {
			restoreBackslashToken(argumentList);
			this.doChangeArgListForBteqBlock(argumentList);
		}
		return argumentList;
	}

	/**
	 * Keywords are uppercased for default case 1 and lowercased for 2; any other value leaves them
	 * as written. Each call also sets the rule set's keyword case to 1.
	 */
	private void getToken(List<IGaussAbstractToken> argumentList, int index) {
		IGaussAbstractToken token = argumentList.get(index);
		if (token.getTokenType() == GaussSQLParser.KEYWORD) {
			this.sqlRuleSet.setKeywordCase(1);
			switch (this.sqlRuleSet.getDefaultCase()) {
			case 1:
				token.setTokenString(QueryConversionUtility.toUpper(token.getTokenString()));
				break;
			case 2:
				token.setTokenString(QueryConversionUtility.toLower(token.getTokenString()));
				break;
			}
		}
	}

	/**
	 * An empty list, or one holding only a single whitespace token, makes getElementFromList
	 * throw; formatSQL then reports its formatting error.
	 */
	private void updArgList(List<IGaussAbstractToken> argumentList) {
		IGaussAbstractToken token = getElementFromList(argumentList, 0);
		if (token.getTokenType() == GaussSQLParser.WHITESPACE) {
			argumentList.remove(0);
		}
		token = getElementFromList(argumentList, argumentList.size() - 1);
		if (token.getTokenType() == GaussSQLParser.WHITESPACE) {
			argumentList.remove(argumentList.size() - 1);
		}
	}

	/**
	 * Exact, case-sensitive match; returns the first position found, or -1 when there is none.
	 */
	private int indexOfArgList(List<IGaussAbstractToken> tokenList, String tokenKey) {
		int keyIndex = -1;
		for (int i = 0; i < tokenList.size(); i++) {
			if (tokenList.get(i).getTokenString().equals(tokenKey)) {
				keyIndex = i;
				break;
			}
		}
		return keyIndex;
	}

	/**
	 * BTEQ Command is formatted here
	 * 
	 * @param argumentList
	 */
	private void doChangeArgListForBteqBlock(List<IGaussAbstractToken> argumentList) {
		// A leading "\endif" gets a line break placed right after it.
		if (getElementFromList(argumentList, 0).getTokenString().equals("\\endif")) {
			insertAndIndent(argumentList, 1, mIndent);
		}
		// Finds the first command-ending token, then the first ';' at or after it, and inserts a
		// newline token in front of that ';'. This happens at most once per call because of the
		// break.
		boolean hasBteqCmdEnd = false;
		for (int i = 0; i < argumentList.size(); i++) {
			IGaussAbstractToken token = argumentList.get(i);
			if (hasBteqCmdEnd(token)) {
				hasBteqCmdEnd = true;
			}
			if (token.getTokenString().equals(";") && hasBteqCmdEnd) {
				StringBuffer newToken = new StringBuffer(IGaussDBConstants.NEW_LINE);
				addItemToList(argumentList, i, newToken);
				break;
			}
		}

		// Without a "\if" token nothing further changes.
		int startIdx = indexOfArgList(argumentList, "\\if");
		if (startIdx < 0) {
			return;
		}
		// Each token starting with "\endif" after the first "\if" gets a line break before it.
		// When a whitespace token was inserted, the next pass sees that whitespace as the previous
		// token and only rewrites it, so the loop still moves forward.
		for (int index = startIdx; index > -1 && index < argumentList.size() - 1; index++) {
			IGaussAbstractToken curToken = getElementFromList(argumentList, index);
			IGaussAbstractToken nextToken = getElementFromList(argumentList, index + 1);
			if (nextToken.getTokenString().startsWith("\\endif")) {
				this.insertAndIndent(argumentList, index + 1, mIndent);
				if (isBteqCmdNeedTab(nextToken)) {
					curToken.setTokenString(curToken.getTokenString() + "\t");
				}
			}
		}
	}

	/**
	 * True for the backslash command names that end a command block, compared case-sensitively.
	 */
	private boolean hasBteqCmdEnd(IGaussAbstractToken token) {
		boolean hasBteqCmdEnd = false;
		switch (token.getTokenString()) {
		case "\\q":
		case "\\i":
		case "\\set":
		case "\\label":
		case "\\goto":
		case "\\endif":
		case "\\end":
		case "\\end-for":
		case "\\exit-for":
			hasBteqCmdEnd = true;
			break;
		}
		return hasBteqCmdEnd;
	}

	private boolean isBteqCmdNeedTab(IGaussAbstractToken token) {
		boolean needTab = false;
		switch (token.getTokenString()) {
		case "\\q":
		case "\\goto":
		case "\\i":
			needTab = true;
			break;
		}
		return needTab;
	}

	/**
	 * For example, with hashCount at 0 the first "###" makes it 1, which is odd, so the token
	 * before it becomes a line separator; the second "###" makes it 2 and changes nothing. A "###"
	 * at index 0 or 1 leaves its neighbour alone because the test needs mIndex - 1 > 0.
	 */
	private void checkHashString(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token) {
		if (token.getTokenString().equalsIgnoreCase("###")) {
			hashCount++;
			if (hashCount % 2 != 0) {
				IGaussAbstractToken hasToken = (mIndex - 1) > 0 ? argumentList.get(mIndex - 1) : null;
				if (hasToken != null) {
					hasToken.setTokenString(System.lineSeparator());
				}
			}
		}
	}

	/**
	 * After "<<", the next token is taken as the tag; if that token is blank, the one after it is
	 * used. Each later token equal to the tag, ignoring case, has the token after it turned into a
	 * line separator. The opening tag token itself matches that check too. The loop starts at 1,
	 * so a "<<" at index 0 is not seen.
	 */
	private void doPerlMultitagFormat(List<IGaussAbstractToken> argumentList) {
		String tagString = "";
		for (int index = 1; index < argumentList.size(); index++) {
			IGaussAbstractToken token = argumentList.get(index);
			if (token.getTokenString().equalsIgnoreCase("<<")) {
				IGaussAbstractToken tagToken;
				if (index + 1 < argumentList.size()) {
					tagToken = argumentList.get(++index);
				} else {
					tagToken = null;
				}
				token = tagToken;
				tagString = token != null ? token.getTokenString() : "";
				if (tagString.trim().isEmpty()) {
					index++;
					token = index < argumentList.size() ? argumentList.get(index) : null;
					tagString = token != null ? token.getTokenString() : "";
					token = ++index < argumentList.size() ? argumentList.get(index) : null;
				}
			}
			if (token != null && token.getTokenString().equalsIgnoreCase(tagString) && !tagString.trim().isEmpty()) {
				token = index + 1 < argumentList.size() ? argumentList.get(index + 1) : null;
				if (token != null && index + 1 < argumentList.size()) {
					token.setTokenString(System.lineSeparator());
				}
			}
		}
	}

	/**
	 * Format token if type symbol
	 *
	 * @param argumentList
	 * @param bracketIndent
	 * @param prev
	 */
	private void sqlFormatSymbol(List<IGaussAbstractToken> argumentList, Stack<Integer> bracketIndent,
			IGaussAbstractToken prev) {
		// An opening bracket always saves the current indent, raises it by one and breaks the line
		// after the bracket.
		IGaussAbstractToken token = getElementFromList(argumentList, mIndex);
		if ("(".equals(token.getTokenString())) {
			// If "(" is the last token, this lookup throws and the whole call fails with the
			// formatting error.
			IGaussAbstractToken nextToken = getElementFromList(argumentList, mIndex + 1);
			// A bracket that opens with CASE is recorded as a non-function bracket.
			// insertAndIndent reads only the top entry when the next token is CASE, so breaks
			// inside that CASE are allowed even within a function call.
			if ("case".equalsIgnoreCase(nextToken.getTokenString())) {
				fnBracket.push(false);
				bracketIndent.push(mIndent);
				mIndent++;
				mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
			} else {
				// prev is the token visited just before the bracket; after whitespace
				// normalization this is normally the word directly in front of it, such as a
				// function name.
				fnBracket.push(this.sqlRuleSet.isFunction(prev.getTokenString()) ? Boolean.TRUE : Boolean.FALSE);
				bracketIndent.push(mIndent);
				mIndent++;
				mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
			}
			// Commas inside a bracket break again even when the bracket sits in a GROUP BY list.
			isGroupBy = false;
		}

		// Both checks run for every symbol, after any opening-bracket handling.
		checkCloseBracket(argumentList, bracketIndent, token);

		checkSpecificSymbol(argumentList, token);
	}

	/**
	 * The break goes before the comma, giving leading commas. For example, "a", ",", "b" becomes
	 * "a", newline plus indent, ",", "b", and the cursor moves one step so it still points at the
	 * comma.
	 */
	private void checkSpecificSymbol(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token) {
		if (",".equals(token.getTokenString()) && !isGroupBy) {
			mIndex += insertAndIndent(argumentList, mIndex, mIndent);
		} else if (";".equals(token.getTokenString())) {
			mIndent = 0;
			mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
		} else if ("\\endif".equals(token.getTokenString())) {
			mIndent = 0;
			mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
		} else if ((token.getTokenString().equals("/")) && mIndex + 1 < argumentList.size()) {
			boolean condition;
			IGaussAbstractToken prevToken = (mIndex - 2) > 0 ? argumentList.get(mIndex - 2) : null;
			IGaussAbstractToken nextToken = (mIndex + 1) < argumentList.size() ? argumentList.get(mIndex + 1) : null;
			boolean fCondition = prevToken != null && prevToken.getTokenString().equalsIgnoreCase(";");
			boolean sCondition = prevToken != null && prevToken.getTokenType() == GaussSQLParser.COMMENT;
			boolean tCondition = nextToken != null && (nextToken.getTokenType() == GaussSQLParser.KEYWORD || nextToken.getTokenType() == GaussSQLParser.COMMENT);
			condition = fCondition || sCondition || tCondition;
			// The slash also gets breaks when it is the second-to-last token.
			if (condition || (mIndex + 1) == (argumentList.size() - 1)) {
				// The first call breaks before the slash and moves the cursor back onto it; the
				// second breaks after it.
				mIndex += insertAndIndent(argumentList, mIndex, mIndent);
				mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
			}
		}
	}

	/**
	 * The break before ")" is decided before the bracket's function flag is popped, so a bracket
	 * closing a function call gets no break. With no saved indent, because the brackets are
	 * unbalanced, the current indent is kept.
	 */
	private void checkCloseBracket(List<IGaussAbstractToken> argumentList, Stack<Integer> bracketIndent,
			IGaussAbstractToken token) {
		if (")".equals(token.getTokenString())) {
			if (!bracketIndent.isEmpty()) {
				mIndent = bracketIndent.pop();
			}
			mIndex += insertAndIndent(argumentList, mIndex, mIndent);
			if (!fnBracket.isEmpty()) {
				fnBracket.pop();
			}
			isGroupBy = false;
		}
	}

	/**
	 * Format token of type keyword
	 *
	 * @param argumentList
	 */
	private void sqlFormatToken(List<IGaussAbstractToken> argumentList) {
		IGaussAbstractToken token = getElementFromList(argumentList, mIndex);
		// SELECT and UPDATE raise the indent by two. The from or where clause is then placed one
		// level below that and its contents two levels deep. For example, SELECT at indent 0 puts
		// the column list at 2 and FROM at 1.
		if ("select".equalsIgnoreCase(token.getTokenString()) || "update".equalsIgnoreCase(token.getTokenString())) {
			mIndent += 2;
			mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
		}

		if (token.getTokenString().equalsIgnoreCase("begin")) {
			mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
		}

		// DELETE raises the indent without a break, and isDelete later sends USING one level back.
		if ("delete".equalsIgnoreCase(token.getTokenString())) {
			mIndent += 2;
			isDelete = true;
		}

		formatClauseKeywords(token, argumentList);

		// ON goes on its own line one level deeper than the current clause.
		if ("on".equalsIgnoreCase(token.getTokenString())) {
			mIndex += insertAndIndent(argumentList, mIndex, mIndent + 1);
		}

		if ("values".equalsIgnoreCase(token.getTokenString())) {
			mIndex += insertAndIndent(argumentList, mIndex, mIndent);
		} else {
			handleSpoolNewLine(argumentList, token);
		}

		// END drops one level, never below beginCount, and starts a new line. It is skipped only
		// when the token two back is "###"; with fewer than two earlier tokens the END is always
		// handled.
		IGaussAbstractToken hashToken = mIndex - 2 >= 0 ? getElementFromList(argumentList, mIndex - 2) : null;
		if (hashToken != null) {
			if (!hashToken.getTokenString().equalsIgnoreCase("###")
					&& "end".equalsIgnoreCase(token.getTokenString())) {
				mIndent--;
				mIndent = mIndent < beginCount ? beginCount : mIndent;
				mIndex += insertAndIndent(argumentList, mIndex, mIndent);
			}
		} else {
			if ("end".equalsIgnoreCase(token.getTokenString())) {
				mIndent--;
				mIndent = mIndent < beginCount ? beginCount : mIndent;
				mIndex += insertAndIndent(argumentList, mIndex, mIndent);
			}
		}

		if (token.getTokenString().equalsIgnoreCase("CLOSE")) {
			mIndex += insertAndIndent(argumentList, mIndex, mIndent);
		}

		// WHEN breaks one level deeper. When formatConditionKeywords repeats this after CASE, the
		// second call finds the whitespace just written and only rewrites it.
		if (token.getTokenString().equalsIgnoreCase("WHEN")) {
			mIndex += insertAndIndent(argumentList, mIndex, mIndent + 1);
		}
		formatConditionKeywords(token, argumentList);
	}

	/**
	 * INSERT, INTO, CREATE, TRUNCATE, TABLE and CASE each raise the indent and break after
	 * themselves, except when the token two back is DROP, so "DROP TABLE x" is not split.
	 */
	private void formatClauseKeywords(IGaussAbstractToken token, List<IGaussAbstractToken> argumentList) {
		if (checkPrimaryKeywords(token)) {
			if (mIndex >= 2 && !"drop".equalsIgnoreCase(getElementFromList(argumentList, mIndex - 2).getTokenString())) {
				mIndent++;
				mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
			} else if (mIndex < 2) {
				mIndent++;
				mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
			}
		}

		// WHERE, SET, ORDER BY, GROUP BY, HAVING and INSERT break before themselves one level back
		// and after themselves at the current level. The break after is skipped for SET DEFINE,
		// and only GROUP BY leaves isGroupBy set.
		if (checkSecondaryKeywords(token)) {
			mIndex += insertAndIndent(argumentList, mIndex, mIndent - 1);

			if (isSetDefine(argumentList)) {
				mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
			}

			isGroupBy = "group by".equalsIgnoreCase(token.getTokenString());
		}

		// FROM gets the same before-and-after breaks, except directly after DELETE or among the
		// first two tokens.
		if ("from".equalsIgnoreCase(token.getTokenString()) && mIndex >= 2
				&& !"delete".equalsIgnoreCase(getElementFromList(argumentList, mIndex - 2).getTokenString())) {
			mIndex += insertAndIndent(argumentList, mIndex, mIndent - 1);
			mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
		}
	}

	private void formatConditionKeywords(IGaussAbstractToken token, List<IGaussAbstractToken> argumentList) {
		if ("or".equalsIgnoreCase(token.getTokenString()) || "else".equalsIgnoreCase(token.getTokenString())) {
			mIndex += insertAndIndent(argumentList, mIndex, mIndent);
		}

		// CASE already raised the indent as a primary keyword; here it is moved onto its own line
		// unless it directly follows a comma or sits at index 0 or 1.
		if ("case".equalsIgnoreCase(token.getTokenString())) {
			IGaussAbstractToken preToken = (mIndex - 1) > 0 ? argumentList.get(mIndex - 1) : null;
			if (preToken != null && !preToken.getTokenString().equalsIgnoreCase(",")) {
				mIndex += insertAndIndent(argumentList, mIndex, mIndent);
				mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
			}
		}

		if ("WHEN".equalsIgnoreCase(token.getTokenString())) {
			IGaussAbstractToken preToken = (mIndex - 2) > 0 ? argumentList.get(mIndex - 2) : null;
			if (preToken != null && preToken.getTokenString().equalsIgnoreCase("CASE")) {
				mIndex += insertAndIndent(argumentList, mIndex, mIndent + 1);
			}
		}

		// USING sits one level back after DELETE and one level deeper elsewhere.
		if ("using".equalsIgnoreCase(token.getTokenString())) {
			if (isDelete) {
				mIndex += insertAndIndent(argumentList, mIndex, mIndent - 1);
			} else {
				mIndex += insertAndIndent(argumentList, mIndex, mIndent + 1);
			}
		}

		if ("between".equalsIgnoreCase(token.getTokenString())) {
			mHasBetween = true;
		}

		// Undoes the +2 of the preceding SELECT. For example, "SELECT a FROM t UNION SELECT b"
		// goes 0, then 2 at SELECT, 0 at UNION, and 2 again at the second SELECT, with UNION alone
		// on its line.
		if ("union".equalsIgnoreCase(token.getTokenString()) || "intersect".equalsIgnoreCase(token.getTokenString())
				|| "except".equalsIgnoreCase(token.getTokenString())) {
			mIndent -= 2;
			mIndex += insertAndIndent(argumentList, mIndex, mIndent);
			mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
		}

		// AND starts a new line unless it closes a BETWEEN range; either way the BETWEEN flag is
		// cleared.
		if ("and".equalsIgnoreCase(token.getTokenString())) {
			if (!mHasBetween) {
				mIndex += insertAndIndent(argumentList, mIndex, mIndent);
			}

			mHasBetween = false;
		}
	}

	private boolean checkPrimaryKeywords(IGaussAbstractToken token) {
		return "INSERT".equalsIgnoreCase(token.getTokenString()) || "INTO".equalsIgnoreCase(token.getTokenString())
				|| "CREATE".equalsIgnoreCase(token.getTokenString())
				|| "truncate".equalsIgnoreCase(token.getTokenString())
				|| "table".equalsIgnoreCase(token.getTokenString()) || "case".equalsIgnoreCase(token.getTokenString());
	}

	/**
	 * The two-word entries only match because doChangeArgLstForKeyword has already merged
	 * "order"/"group" and "by" into one token.
	 */
	private boolean checkSecondaryKeywords(IGaussAbstractToken token) {
		return "where".equalsIgnoreCase(token.getTokenString()) || "INSERT".equalsIgnoreCase(token.getTokenString())
				|| "SET".equalsIgnoreCase(token.getTokenString()) || "order by".equalsIgnoreCase(token.getTokenString())
				|| "group by".equalsIgnoreCase(token.getTokenString())
				|| "having".equalsIgnoreCase(token.getTokenString());
	}

	/**
	 * Walks backwards over windows of five tokens. The pattern "(", blank, X, blank, ")" becomes
	 * the single token "(X)"; for example, "(", newline, "1", newline, ")" gives "(1)". Removals
	 * only affect positions at or after the window, and the size check skips windows that run past
	 * the shortened list.
	 */
	private void doChangeArgLstForBracket(List<IGaussAbstractToken> argumentList) {
		for (int index = argumentList.size() - 1; index >= 4; index--) {

			if (index < argumentList.size()) {
				IGaussAbstractToken t0, t1, t2, t3, t4;
				t0 = argumentList.get(index);
				t1 = argumentList.get(index - 1);
				t2 = argumentList.get(index - 2);
				t3 = argumentList.get(index - 3);
				t4 = argumentList.get(index - 4);
				if ("(".equals(t4.getTokenString()) && t3.getTokenString().trim().isEmpty()
						&& t1.getTokenString().trim().isEmpty() && ")".equals(t0.getTokenString())) {
					t4.setTokenString(t4.getTokenString() + t2.getTokenString() + t0.getTokenString());
					argumentList.remove(index);
					argumentList.remove(index - 1);
					argumentList.remove(index - 2);
					argumentList.remove(index - 3);
				}
			}
		}
	}

	/**
	 * For each adjacent pair it joins "\i" paths, merges "<<TAG>>", breaks after a token ending in
	 * ">>", and may insert a single space between two non-whitespace tokens. After a space is
	 * inserted, the next pair starts with that space and is left alone.
	 */
	private void doChangeArgLstForComma(List<IGaussAbstractToken> argumentList) {
		IGaussAbstractToken prevOne = null;
		for (int index = 1; index < argumentList.size(); index++) {
			IGaussAbstractToken prev = argumentList.get(index - 1), token = argumentList.get(index);
			handlePathWithSlashI(argumentList, token, index);
			handleSpaceWithinShift(argumentList, token, index);// Handling space between angle brackets
																// For eg: <<TAG>>
			if (prev.getTokenString().endsWith(">>")) {
				argumentList.add(index, new GaussSQLToken(GaussSQLParser.WHITESPACE, IGaussDBConstants.NEW_LINE));
			}
			prevOne = doGetAbstractToken(argumentList, token, prev, prevOne, index);
		}
	}

	/**
	 * For example, "<<", "LOOP1", ">>" becomes one WORD token "<<LOOP1>>". The next token must be
	 * made only of word characters.
	 */
	private void handleSpaceWithinShift(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token, int index) {
		if (token.getTokenString().equals("<<") && ((index + 1) < argumentList.size())
				&& ((index + 2) < argumentList.size())) {
			IGaussAbstractToken nextTok = argumentList.get(index + 1);
			IGaussAbstractToken futTok = argumentList.get(index + 2);
			StringBuffer sb = new StringBuffer();
			if (nextTok.getTokenString().matches("\\w+") && futTok.getTokenString().equals(">>")) {
				sb.append(token.getTokenString()).append(nextTok.getTokenString()).append(futTok.getTokenString());
				argumentList.remove(index + 1);
				argumentList.remove(index + 1);
				argumentList.set(index, new GaussSQLToken(GaussSQLParser.WORD, sb.toString()));
			}
		}
	}

	private void handlePathWithSlashI(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token, int index) {
		if (token.getTokenString().equals("\\i")) {
			StringBuffer sb = new StringBuffer();
			// If "\i" is the last token, this read throws an IndexOutOfBoundsException and
			// formatSQL reports its formatting error.
			IGaussAbstractToken itrToken = argumentList.get(index + 1);
			// Everything after "\i", up to and including the first token that ends in "sql" in
			// any case, becomes one path token. For example, "dir", "/", "a.sql" becomes
			// "dir/a.sql". With no such token, everything up to the last token is joined.
			while (index + 2 < argumentList.size() && !itrToken.getTokenString().toLowerCase().endsWith("sql")) {
				sb.append(itrToken.getTokenString());
				argumentList.remove(index + 1);
				itrToken = argumentList.get(index + 1);
			}
			// The last token read is the one ending in "sql"; the joined text replaces it, so "\i"
			// is followed by a single path token.
			sb.append(itrToken.getTokenString());
			argumentList.set((index + 1), new GaussSQLToken(GaussSQLParser.WORD, sb.toString()));
		}
	}

	/**
	 * Pairs containing whitespace are left alone. Otherwise no space is added after a comma,
	 * between a function name and "(", around "." next to a quoted name, inside ":=", ">=", "<="
	 * and "=>", in "\*" or "*\", before ".x" after ")", or in "\echo". Every other pair goes to
	 * doChangeArgLstCommandSelect.
	 */
	private IGaussAbstractToken doGetAbstractToken(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token,
			IGaussAbstractToken prev, IGaussAbstractToken previousOneQry, int index) {
		IGaussAbstractToken prevOne = previousOneQry;
		if (prev.getTokenType() != GaussSQLParser.WHITESPACE && token.getTokenType() != GaussSQLParser.WHITESPACE) {
			if (prev.getTokenString().equals(",")) {
				return prevOne;
			}
			if (this.sqlRuleSet.isFunction(prev.getTokenString()) && token.getTokenString().equals("(")) {
				return prevOne;
			}
			if (handleDot(token, prev, prevOne)) {
				return prevOne;
			}
			if (((token.getTokenString().equals(".")) || (token.getTokenString().startsWith(".")))
					&& prev.getTokenString().endsWith("\"")) {
				return prevOne;
			}
			if (handleEqualityClause(token, prev)) {
				return prevOne;
			}
			if (token.getTokenString().equals("*") && prev.getTokenString().equals("\\")) {
				return prevOne;
			}
			if (token.getTokenString().equals("\\") && prev.getTokenString().equals("*")) {
				return prevOne;
			}
			if (token.getTokenString().startsWith(".") && prev.getTokenString().endsWith(")")) {
				return prevOne;
			}
			if (token.getTokenString().equalsIgnoreCase("echo") && prev.getTokenString().equals("\\")) {
				return prevOne;
			}

			prevOne = doChangeArgLstCommandSelect(argumentList, token, prev, prevOne, index);
		}
		return prevOne;
	}

	/**
	 * For example, schema. followed by "Name" in quotes stays glued as schema."Name".
	 */
	private boolean handleDot(IGaussAbstractToken token, IGaussAbstractToken prev, IGaussAbstractToken prevOne) {
		if (!(prev.getTokenString().equals(".") || prev.getTokenString().endsWith(".")))
			return false;
		if (token.getTokenString().startsWith("\"")) {
			return true;
		}
		return false;
	}

	private boolean handleEqualityClause(IGaussAbstractToken token, IGaussAbstractToken prev) {
		return ((token.getTokenString().equals("=") && (prev.getTokenString().equals(":")
				|| prev.getTokenString().equals(">") || (prev.getTokenString().equals("<"))))
				|| (prev.getTokenString().equals("=") && token.getTokenString().equals(">")));
	}

	/**
	 * Change the list for command select.
	 *
	 * @param argumentList   Query List
	 * @param token          current token
	 * @param prev           previous token
	 * @param previousOneQry last but one token
	 * @param index          current index
	 */
	private IGaussAbstractToken doChangeArgLstCommandSelect(List<IGaussAbstractToken> argumentList,
			IGaussAbstractToken token, IGaussAbstractToken prev, IGaussAbstractToken previousOneQry, int index) {
		// Keeps "<", x, ">" together as "<x>" by skipping the space on either side of the middle
		// token.
		IGaussAbstractToken prevOne = previousOneQry;
		IGaussAbstractToken nextOne;
		if (token.getTokenString().equals("<")) {
			nextOne = getElementFromList(argumentList, index + 2);
			if (nextOne.getTokenString().equals(">")) {
				return prevOne;
			}

		} else if (prev.getTokenString().equals("<")) {
			nextOne = getElementFromList(argumentList, index + 1);
			if (nextOne.getTokenString().equals(">")) {
				return prevOne;
			}
		} else if (token.getTokenString().equals(">")) {
			prevOne = getElementFromList(argumentList, index - 2);
			if (prevOne.getTokenString().equals("<")) {
				return prevOne;
			}
		}

		// No space between two tokens that both contain a quote, in "t.*", or after ":".
		if ((prev.getTokenString().contains("'") && token.getTokenString().contains("'"))
				|| (prev.getTokenString().endsWith(".") && token.getTokenString().equals("*"))
				|| prev.getTokenString().equals(":")) {
		} else {
			// A space is added unless "+" is followed by digits, as in "+1", or E is followed by a
			// quoted literal, as in E'abc'.
			boolean fCondition = !prev.getTokenString().equals("+") || !token.getTokenString().matches("\\d+");
			boolean sCondition = !token.getTokenString().equals("'\t'") || !prev.getTokenString().equalsIgnoreCase("E");
			boolean tCondition = !token.getTokenString().startsWith("'") || !prev.getTokenString().equalsIgnoreCase("E");
			if (fCondition && sCondition && tCondition) {
				this.addElementToList(argumentList, index);
			}
		}
		return prevOne;
	}

	/**
	 * Positions outside 0..size are ignored silently.
	 */
	private void addElementToList(List<IGaussAbstractToken> argumentList, int index) {
		if (index >= 0 && index <= argumentList.size())
			argumentList.add(index, new GaussSQLToken(GaussSQLParser.WHITESPACE, " "));
	}

	/**
	 * Case is kept per word, so "Group" and "BY" become "Group BY"; the two following tokens are
	 * removed. "(", "+", ")" becomes the single token "(+)".
	 */
	private void doChangeArgLstForKeyword(List<IGaussAbstractToken> argumentList) {
		for (int index = 0; index < argumentList.size() - 2; index++) {
			IGaussAbstractToken t0 = argumentList.get(index);
			IGaussAbstractToken t1 = argumentList.get(index + 1);
			IGaussAbstractToken t2 = argumentList.get(index + 2);
			if (t0.getTokenType() == GaussSQLParser.KEYWORD && t1.getTokenType() == GaussSQLParser.WHITESPACE && t2.getTokenType() == GaussSQLParser.KEYWORD
					&& ("order".equalsIgnoreCase(t0.getTokenString())
							|| "group".equalsIgnoreCase(t0.getTokenString()))
					&& "by".equalsIgnoreCase(t2.getTokenString())) {
				t0.setTokenString(t0.getTokenString() + " " + t2.getTokenString());
				argumentList.remove(index + 1);
				argumentList.remove(index + 1);
			}

			if ("(".equals(t0.getTokenString()) && "+".equals(t1.getTokenString()) && ")".equals(t2.getTokenString())) {
				t0.setTokenString("(+)");
				argumentList.remove(index + 1);
				argumentList.remove(index + 1);
			}
		}
	}

	/**
	 * Walks backwards so that removals do not shift positions still to be visited. Whitespace
	 * after a symbol or comment is dropped, except after "+". Whitespace before a symbol or
	 * comment is dropped, and any other whitespace becomes one space. For example, "a" " " "," " "
	 * "b" becomes "a" "," "b".
	 */
	private void doChangeArgLstForSpace(List<IGaussAbstractToken> argumentList) {

		for (int index = (argumentList.size() - 1); index >= 1; --index) {
			IGaussAbstractToken token = argumentList.get(index);
			IGaussAbstractToken prevToken = argumentList.get(index - 1);

			if (token.getTokenType() == GaussSQLParser.WHITESPACE && (prevToken.getTokenType() == GaussSQLParser.SYMBOL || prevToken.getTokenType() == GaussSQLParser.COMMENT)) {
				if (prevToken.getTokenString().equals("+") && token.getTokenType() == GaussSQLParser.WHITESPACE) {
				} else {
					argumentList.remove(index);
				}
			} else if ((prevToken.getTokenType() == GaussSQLParser.WHITESPACE) && (token.getTokenType() == GaussSQLParser.SYMBOL || token.getTokenType() == GaussSQLParser.COMMENT)) {
				argumentList.remove(index - 1);
			} else if (token.getTokenType() == GaussSQLParser.WHITESPACE) {
				token.setTokenString(" ");
			}
		}

		// List.indexOf compares with equals against a new WORD token with the text SQL_LANG; when
		// one is found, a newline token goes right after it.
		if (argumentList.size() > 2) {
			IGaussAbstractToken sqlToken = new GaussSQLToken(GaussSQLParser.WORD, "SQL_LANG");
			int index = argumentList.indexOf(sqlToken);
			if (index != -1) {
				argumentList.add(index + 1, new GaussSQLToken(GaussSQLParser.WHITESPACE, IGaussDBConstants.NEW_LINE));
			}
		}

		// A leading "/" followed by a keyword, ANALYZE or a token starting with '$' is put on its
		// own line.
		if (argumentList.size() > 1) {
			IGaussAbstractToken firstToken = argumentList.get(0);
			IGaussAbstractToken secondToken = argumentList.get(1);

			if ("/".equals(firstToken.getTokenString()) && (secondToken.getTokenType() == GaussSQLParser.KEYWORD
					|| "ANALYZE".equals(secondToken.getTokenString()) || (secondToken.getTokenString().startsWith("$")))) {
				argumentList.add(1, new GaussSQLToken(GaussSQLParser.WHITESPACE, IGaussDBConstants.NEW_LINE));
			}
		}
	}

	/**
	 * Adding Indentation to the query
	 *
	 * @param argumentList
	 * @param argIndex
	 * @param argIndent    indentation level
	 * @return
	 */
	private int insertAndIndent(List<IGaussAbstractToken> argumentList, int argIndex, int argIndent) {

		// Returns 1 when a token was inserted at argIndex, which shifts the caller's token one
		// place right, and 0 otherwise. The line break prefers to rewrite a whitespace token at
		// argIndex, then one at argIndex - 1, and inserts only when neither exists. A negative
		// argIndent gives a newline with no indentation.
		boolean isFunction = false;
		// When the token after argIndex is CASE, only the innermost bracket decides; otherwise any
		// open function bracket suppresses the break.
		if (!fnBracket.isEmpty() && argIndex < argumentList.size() - 1) {
			IGaussAbstractToken nextToken = argumentList.get(argIndex + 1);
			if ("case".equalsIgnoreCase(nextToken.getTokenString())) {
				isFunction = fnBracket.pop().booleanValue();
				fnBracket.push(isFunction);
			} else {
				isFunction = fnBracket.contains(Boolean.TRUE) ? Boolean.TRUE : Boolean.FALSE;
			}
		}

		if (isFunction) {
			return 0;
		}

		try {

			StringBuffer strBuffer = new StringBuffer(IGaussDBConstants.NEW_LINE);
			for (int index = 0; index < argIndent; index++) {
				strBuffer.append(this.sqlRuleSet.indentString);
			}
			IGaussAbstractToken token = argIndex < argumentList.size() ? argumentList.get(argIndex) : null;
			if (token == null)
				return 0;
			if (token.getTokenType() == GaussSQLParser.WHITESPACE) {
				token.setTokenString(strBuffer.toString());
				return 0;
			}
			// At argIndex 0 with a non-whitespace token there, nothing is inserted, so the first
			// token never gets a break before it.
			token = argIndex > 0 ? getElementFromList(argumentList, argIndex - 1) : null;
			if (token == null)
				return 0;
			if (token.getTokenType() == GaussSQLParser.WHITESPACE) {
				token.setTokenString(strBuffer.toString());
				return 0;
			}

			addItemToList(argumentList, argIndex, strBuffer);
			return 1;
		} catch (IndexOutOfBoundsException e) {
			logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Error occurred while Formatting. " + e.getMessage());
			return 0;
		}
	}

	private void addItemToList(List<IGaussAbstractToken> argumentList, int argIndex, StringBuffer strBuf) {
		if ((argIndex >= 0) && (argIndex <= argumentList.size())) {
			argumentList.add(argIndex, new GaussSQLToken(GaussSQLParser.WHITESPACE, strBuf.toString()));
		}
	}

	/**
	 * Format plsql query
	 * 
	 * @param argumentList list containing Query tokens
	 */
	private List<IGaussAbstractToken> formatPLSQL(List<IGaussAbstractToken> argumentList) {

		// Unlike sqlFormat, there is no case pass; keywords are uppercased one at a time as they
		// are visited. This path never pushes function-bracket flags, and formatSQL has cleared
		// them, so insertAndIndent never suppresses a break here.
		updArgList(argumentList);
		this.doChangeArgLstForSpace(argumentList);
		this.doChangeArgLstForKeyword(argumentList);
		mIndent = 0;
		isGroupBy = false;
		mHasBetween = false;

		for (mIndex = 0; mIndex < argumentList.size(); ++mIndex) {
			IGaussAbstractToken token = argumentList.get(mIndex);
			if (token.getTokenType() == GaussSQLParser.SYMBOL) {
				formatPLSQLSymbol(argumentList);
			} else if (token.getTokenType() == GaussSQLParser.KEYWORD) {
				formatPLSQLKeyword(argumentList);
			} else if (token.getTokenType() == GaussSQLParser.COMMENT) {
				// Line comments also get a following break here, so the next code is not joined
				// onto the comment line.
				if (token.getTokenString().startsWith("/*") || token.getTokenString().startsWith("--")) {
					mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
				}
			} else if (token.getTokenString().equalsIgnoreCase("###")) {
				hashCount++;
				if (hashCount % 2 != 0) {
					IGaussAbstractToken hasToken = (mIndex - 1) >= 0 ? argumentList.get(mIndex - 1) : null;
					if (hasToken != null) {
						hasToken.setTokenString(System.lineSeparator());
					}
				}
			}
			// Dedents can push the level below zero; it is clamped after every token.
			if (mIndent < 0) {
				mIndent = 0;
			}
		}
		doChangeArgLstForBracket(argumentList);
		doChangeArgLstForComma(argumentList);
		doPerlMultitagFormat(argumentList);
		return argumentList;
	}

	/**
	 * Format plsql token if symbol
	 * 
	 * @param argumentList list of query tokens
	 */
	private void formatPLSQLSymbol(List<IGaussAbstractToken> argumentList) {

		// The ';' handling always runs first; after it at most one of the branches below applies
		// to the same token.
		IGaussAbstractToken token;
		token = getElementFromList(argumentList, mIndex);

		handleTerminatorChar(argumentList, token);

		if ((token.getTokenString().equals("/") && mIndex + 1 < argumentList.size())
				|| (token.getTokenString().equals("*/") && mIndex + 2 < argumentList.size())) {
			handleCreateStatements(argumentList);
		} else if (",".equals(token.getTokenString()) && !isGroupBy) {
			mIndex += insertAndIndent(argumentList, mIndex, mIndent);
		} else if ("(".equals(token.getTokenString())) {
			keySpaceInc(argumentList);
			// Commas inside the bracket stay on one line when no INSERT or VALUES has appeared
			// since the last ';', or when the bracket directly follows a keyword. For example, in
			// INSERT INTO t (a, b) VALUES (1, 2) the column list breaks at commas but the bracket
			// after VALUES does not.
			if (!keySpaceFlag || (mIndex > 0 && (getElementFromList(argumentList, mIndex - 1).getTokenType() == GaussSQLParser.KEYWORD))) {
				isGroupBy = true;
			}
		} else if (")".equals(token.getTokenString())) {
			isGroupBy = false;
			forBracketFlagTrue(argumentList);
		} else if (token.getTokenString().equals("\\")
				&& getElementFromList(argumentList, mIndex + 1).getTokenString().equalsIgnoreCase("echo")) {
			mIndent--;
			mIndex += insertAndIndent(argumentList, mIndex, mIndent);
		}
	}

	/**
	 * && binds tighter than ||, so only the "/" case needs CREATE two ahead; a following CREATE or
	 * ANALYZE alone is enough to reset the indent to zero. The breaks around the token are added
	 * only when it is preceded by a single space or a newline.
	 */
	private void handleCreateStatements(List<IGaussAbstractToken> argumentList) {
		if (argumentList.size() > mIndex + 2)
			if (argumentList.get(mIndex + 1).getTokenString().equalsIgnoreCase("CREATE")
					|| argumentList.get(mIndex + 1).getTokenString().equalsIgnoreCase("ANALYZE")
					|| argumentList.get(mIndex + 1).getTokenString().equalsIgnoreCase("/")
							&& argumentList.get(mIndex + 2).getTokenString().equalsIgnoreCase("CREATE"))
				mIndent = 0;
		if (mIndex > 0 && (getElementFromList(argumentList, mIndex - 1).getTokenString().equals(" ")
				|| getElementFromList(argumentList, mIndex - 1).getTokenString()
						.contains(IGaussDBConstants.NEW_LINE))) {
			mIndex += insertAndIndent(argumentList, mIndex, mIndent);
			mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
		}
	}

	/**
	 * On ';', the key-space state is cleared. When the next token is IF, LOOP, a comment or a WORD
	 * token, or the token before is END, the next line keeps the current indent; otherwise the
	 * indent drops one level, never below beginCount.
	 */
	private void handleTerminatorChar(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token) {
		if (token.getTokenString().equals(";")) {

			keySpaceFlag = false;
			keySpaceCount = 0;
			if ((argumentList.size() > mIndex + 1)) {
				String nextToken = argumentList.get(mIndex + 1).getTokenString();
				boolean fCondition = nextToken.equalsIgnoreCase("IF") || nextToken.equalsIgnoreCase("LOOP");
				boolean sCondition = argumentList.get(mIndex + 1).getTokenType() == GaussSQLParser.COMMENT
						|| argumentList.get(mIndex - 1).getTokenString().equalsIgnoreCase("END")
						|| argumentList.get(mIndex + 1).getTokenType() == GaussSQLParser.WORD;
				if (fCondition || sCondition) {
					if (nextToken.startsWith(".")) {
						mIndent--;
					}
					// No break is made when the token three ahead is one of the two variable names
					// checked by hasBteqCommand.
					boolean hasBteqVar = hasBteqCommand(argumentList, 3);
					if (!hasBteqVar) {
						mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
					}
				} else {
					mIndent--;
					mIndent = mIndent < beginCount ? beginCount : mIndent;
					mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
				}

				// After an insertion above, the cursor sits on the new whitespace, so this looks
				// at the token after the break. If it is a keyword, or a comment followed by a
				// keyword, a second line break indented to beginCount is inserted, which leaves an
				// empty line before the next statement and resets mIndent to beginCount.
				if (getElementFromList(argumentList, mIndex + 1).getTokenType() == GaussSQLParser.KEYWORD
						|| (getElementFromList(argumentList, mIndex + 1).getTokenType() == GaussSQLParser.COMMENT
								&& argumentList.size() > mIndex + 2
								&& argumentList.get(mIndex + 2).getTokenType() == GaussSQLParser.KEYWORD)) {
					StringBuffer strBuff = new StringBuffer(IGaussDBConstants.NEW_LINE);
					mIndent = beginCount;
					for (int index = 0; index < mIndent; index++) {
						strBuff.append(this.sqlRuleSet.indentString);
					}
					argumentList.add(mIndex + 1, new GaussSQLToken(GaussSQLParser.WHITESPACE, strBuff.toString()));
				}
			}
			// A bare newline token two before the cursor is turned into a single space.
			if ((mIndex >= 2) && (getElementFromList(argumentList, mIndex - 2).getTokenString()
					.equals(IGaussDBConstants.NEW_LINE))) {
				argumentList.set(mIndex - 2, new GaussSQLToken(GaussSQLParser.WHITESPACE, " "));
			}
		}
	}

	/**
	 * Only the outermost bracket raises the indent and breaks after itself; nested ones are just
	 * counted. For example, in CREATE TABLE t (a NUMBER(5)) the first "(" takes the count from 0
	 * to 1 and indents, and "(5" takes it to 2.
	 */
	public void keySpaceInc(List<IGaussAbstractToken> argumentList) {
		if (bracketFlag) {
			if (keySpaceCount == 0) {
				mIndent++;
				mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
			}
			keySpaceCount++;
		}
	}

	/**
	 * When the count returns to zero, the block ends: the flag clears, the indent drops and ")"
	 * starts a new line. Inner brackets only decrement the count.
	 */
	public void forBracketFlagTrue(List<IGaussAbstractToken> argumentList) {
		if (bracketFlag) {
			keySpaceCount--;
			if (keySpaceCount == 0) {
				bracketFlag = false;
				mIndent--;
				mIndex += insertAndIndent(argumentList, mIndex, mIndent);
			}
		}
	}

	/**
	 * Format plsql token if Keyword
	 * 
	 * @param argumentList list of query tokens
	 */
	private void formatPLSQLKeyword(List<IGaussAbstractToken> argumentList) {

		// Uppercased in place, so all the later checks see the final text.
		IGaussAbstractToken token = getElementFromList(argumentList, mIndex);
		token.setTokenString(QueryConversionUtility.toUpper(token.getTokenString()));
		formatPLSQLKeywordSchema(argumentList, token);

		// Recomputed on every keyword, so any keyword other than GROUP BY clears a
		// comma-suppressing flag left by an earlier bracket.
		isGroupBy = "group by".equalsIgnoreCase(token.getTokenString());

		String patternKeywords = "(?i)(FROM|WHERE|SET|GROUP BY|HAVING|RETURNS)";
		patternKeywords = QueryConversionUtility.canonicalizeString(patternKeywords);
		// These clause keywords break before themselves one level back and after themselves at the
		// current level. Among the first two tokens, or directly after DELETE, they raise the
		// indent instead and break only after themselves, unless it is SET DEFINE.
		if (token.getTokenString().matches(patternKeywords)) {
			if (mIndex >= 2
					&& !"delete".equalsIgnoreCase(getElementFromList(argumentList, mIndex - 2).getTokenString())) {
				mIndex += insertAndIndent(argumentList, mIndex, mIndent - 1);

				if (isSetDefine(argumentList)) {
					mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
				}
			} else {
				mIndent++;

				if (isSetDefine(argumentList)) {
					mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
				}
			}
		}
		// VALUES drops one level, never below beginCount, starts its own line and turns key-space
		// mode on for the bracket that follows.
		if ("values".equalsIgnoreCase(token.getTokenString())) {
			keySpaceFlag = true;
			mIndent--;
			mIndent = mIndent < beginCount ? beginCount : mIndent;
			mIndex += insertAndIndent(argumentList, mIndex, mIndent);
		} else {
			handleSpoolNewLine(argumentList, token);
		}

		// Both flags are set so that the first bracket after INSERT opens an indented block and
		// its commas break.
		if ("INSERT".equalsIgnoreCase(token.getTokenString())) {
			keySpaceFlag = true;
			bracketFlag = true;
		}
		handleKeywordsSetOne(argumentList, token);

		handleKeywordsSetTwo(argumentList, token);
	}

	/**
	 * Returns false only when the cursor is on SET and the token two later is DEFINE, so "SET
	 * DEFINE OFF" stays on one line; it returns true in every other case.
	 */
	private boolean isSetDefine(List<IGaussAbstractToken> argumentList) {

		if ("SET".equalsIgnoreCase(argumentList.get(mIndex).getTokenString())) {
			if (mIndex + 2 < argumentList.size() && "DEFINE".equalsIgnoreCase(argumentList.get(mIndex + 2).getTokenString())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The break before SPOOL targets mIndex - 1. When SPOOL is the first token, insertAndIndent
	 * catches the bad index and does nothing. A break is also put three tokens ahead when the
	 * tokens one and three ahead have type code 0 and the token two ahead does not.
	 */
	private void handleSpoolNewLine(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token) {
		if ("SPOOL".equalsIgnoreCase(token.getTokenString())) {
			// Create new line before SPOOL keyword
			mIndex += insertAndIndent(argumentList, mIndex - 1, mIndent);
			// Create new line before SPOOL command
			if ((mIndex + 3) < argumentList.size() && (0 == argumentList.get(mIndex + 1).getTokenType())
					&& (0 != argumentList.get(mIndex + 2).getTokenType())
					&& (0 == argumentList.get(mIndex + 3).getTokenType())) {
				mIndex += insertAndIndent(argumentList, mIndex + 3, mIndent);
			}
		}
	}

	private void handleKeywordsSetTwo(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token) {
		if (token.getTokenString().equalsIgnoreCase("BETWEEN")) {
			mHasBetween = true;
		}
		// ELSE and ELSIF start a new line at the current level. Inside a CASE their body goes one
		// level deeper without changing mIndent; elsewhere mIndent itself is raised.
		if (token.getTokenString().equalsIgnoreCase("ELSE") || token.getTokenString().equalsIgnoreCase("ELSIF")) {
			mIndex += insertAndIndent(argumentList, mIndex, mIndent);
			if (mHasCaseStmt) {
				mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent + 1);
			} else {
				mIndent++;
				mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
			}
		}
		// The break is placed at mIndex - 1, which is normally the whitespace token in front of
		// WHEN.
		if (token.getTokenString().equalsIgnoreCase("WHEN")) {
			mIndex += insertAndIndent(argumentList, mIndex - 1, mIndent + 1);
		}
		// Inside a CASE, and directly after BETWEEN, AND stays on the same line.
		if (token.getTokenString().equalsIgnoreCase("AND")) {
			if (!mHasBetween && !mHasCaseStmt) {
				mIndex += insertAndIndent(argumentList, mIndex, mIndent);
			}
			mHasBetween = false;
		}
		// ORDER BY breaks on both sides unless it opens a bracket, as in a window clause; as the
		// first token, this lookup throws.
		if (token.getTokenString().equalsIgnoreCase("ORDER BY")
				&& !getElementFromList(argumentList, mIndex - 1).getTokenString().equalsIgnoreCase("(")) {
			mIndex += insertAndIndent(argumentList, mIndex, mIndent - 1);
			mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
		}

		handleExceptionWhen(argumentList, token);
	}

	/**
	 * The WHEN condition is false only for the exact sequence CASE, " ", WHEN. In that case this
	 * second WHEN break is skipped.
	 */
	private void handleExceptionWhen(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token) {
		if (token.getTokenString().equalsIgnoreCase("WHEN") && (!getElementFromList(argumentList, mIndex - 2)
				.getTokenString().equalsIgnoreCase("CASE")
				|| !getElementFromList(argumentList, mIndex - 1).getTokenString().equalsIgnoreCase(" ")
				|| getElementFromList(argumentList, mIndex - 1).getTokenString().equalsIgnoreCase("CASE"))) {

			mIndex += insertAndIndent(argumentList, mIndex, mIndent + 1);
		}
		// EXCEPTION raises the indent and starts a new line unless the token two back is RAISE;
		// that check needs mIndex > 2.
		if (token.getTokenString().equalsIgnoreCase("EXCEPTION")) {
			boolean hasRaiseKeyword = false;
			if (mIndex > 2) {
				IGaussAbstractToken prev = getElementFromList(argumentList, (mIndex - 2));
				hasRaiseKeyword = prev != null && "RAISE".equalsIgnoreCase(prev.getTokenString());
			}

			if (!hasRaiseKeyword) {
				mIndent++;
				mIndex += insertAndIndent(argumentList, mIndex, mIndent);
			}
		}
	}

	/**
	 * END first adjusts beginCount and the indent. If the token two back is "###", the token
	 * between is turned into a space and the break goes before the "###" instead of before END.
	 */
	private void handleKeywordsSetOne(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token) {
		if (token.getTokenString().equalsIgnoreCase("END")) {

			handleEndKeyword(argumentList);

			IGaussAbstractToken hashToken = (mIndex - 2) > 0 ? getElementFromList(argumentList, (mIndex - 2)) : null;
			if (hashToken != null && hashToken.getTokenString().equals("###")) {
				IGaussAbstractToken prevToken = getElementFromList(argumentList, (mIndex - 1));
				prevToken.setTokenString(" ");
				mIndex += insertAndIndent(argumentList, (mIndex - 2), mIndent);
			} else {
				mIndex += insertAndIndent(argumentList, mIndex, mIndent);
			}

			mHasCaseStmt = false;
		}
		// OR and RETURN break before themselves outside a CASE, except when the token two back is
		// CREATE, so CREATE OR REPLACE is not split.
		if ((token.getTokenString().equalsIgnoreCase("OR") || token.getTokenString().equalsIgnoreCase("RETURN"))
				&& !mHasCaseStmt) {
			IGaussAbstractToken createToken = argumentList.get(mIndex - 2);
			if (!"CREATE".equalsIgnoreCase(createToken.getTokenString().trim())) {
				mIndex += insertAndIndent(argumentList, mIndex, mIndent);
			}
		}
		if (token.getTokenString().equalsIgnoreCase("ON") || token.getTokenString().equalsIgnoreCase("USING")) {
			mIndex += insertAndIndent(argumentList, mIndex, mIndent + 1);
		}

		if (token.getTokenString().equalsIgnoreCase("CLOSE")) {
			mIndex += insertAndIndent(argumentList, mIndex, mIndent);
		}

		boolean fCondition = token.getTokenString().equalsIgnoreCase("UNION")
				|| token.getTokenString().equalsIgnoreCase("INTERSECT")
				|| token.getTokenString().equalsIgnoreCase("EXCEPT");
		boolean sCondition = token.getTokenString().equalsIgnoreCase("MINUS") || token.getTokenString().equalsIgnoreCase("ALL");
		// UNION, INTERSECT, EXCEPT, MINUS and ALL dedent one level and stand on their own line.
		// UNION directly followed, two tokens ahead, by ALL is skipped, so for UNION ALL only the
		// ALL token dedents and the level drops once.
		if (fCondition || sCondition) {
			if (!token.getTokenString().equalsIgnoreCase("UNION")
					|| !getElementFromList(argumentList, mIndex + 2).getTokenString().equalsIgnoreCase("ALL")) {
				mIndent--;
				mIndex += insertAndIndent(argumentList, mIndex, mIndent);
				mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
			}
		}
	}

	/**
	 * A block closes on END immediately followed by ';', or on END, one more non-empty token and
	 * then ';', as in END name;. Each such END decrements beginCount; when it reaches zero or
	 * below the indent resets to 0, otherwise it drops one level.
	 */
	private void handleEndKeyword(List<IGaussAbstractToken> argumentList) {
		if (getElementFromList(argumentList, mIndex + 1).getTokenString().equalsIgnoreCase(";")) {
			beginCount--;
			if (beginCount <= 0) {
				mIndent = 0;
			} else {
				mIndent--;
			}
		} else if ((mIndex + 2 < argumentList.size()) && (mIndex + 3 < argumentList.size())
				&& !getElementFromList(argumentList, (mIndex + 2)).getTokenString().isEmpty()
				&& (getElementFromList(argumentList, (mIndex + 3)).getTokenString().equalsIgnoreCase(";"))) {
			beginCount--;
			if (beginCount <= 0) {
				mIndent = 0;
			} else {
				mIndent--;
			}
		}
	}

	/**
	 * These run in a fixed order, each reading the indent the previous one left, before the
	 * generic keyword rules in formatPLSQLKeyword.
	 */
	private void formatPLSQLKeywordSchema(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token) {
		handleSelectUpdateBeginStatements(argumentList, token);

		handleConditionalAndLoopStatements(argumentList, token);

		handleDropAndTruncateStatements(argumentList, token);

		handleCreateStatements(argumentList, token);

		handleCaseStatements(argumentList, token);
	}

	/**
	 * Raises the indent by one but never above 2. For example, 1 becomes 2, while 2 goes to 3 and
	 * straight back to 2; the line then breaks after the keyword.
	 */
	private void handleDropAndTruncateStatements(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token) {
		if (token.getTokenString().equalsIgnoreCase("DROP") || token.getTokenString().equalsIgnoreCase("TRUNCATE")) {
			mIndent++;
			if (mIndent > 2) {
				mIndent--;
			}
			mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
		}
	}

	/**
	 * Any CASE sets the flag. The break before CASE is skipped when CASE is among the first two
	 * tokens, or when it directly follows a comma that has a blank token before it.
	 */
	private void handleCaseStatements(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token) {
		if (token.getTokenString().equalsIgnoreCase("CASE")) {
			mHasCaseStmt = true;
			if (mIndex < 2 || (getElementFromList(argumentList, (mIndex - 1)).getTokenString().equals(",")
					&& getElementFromList(argumentList, (mIndex - 2)).getTokenString().trim().isEmpty())) {
			} else {
				mIndex += insertAndIndent(argumentList, mIndex, mIndent);
			}
		}
	}

	/**
	 * CREATE not followed, two tokens later, by TABLE raises the indent, capped at 2, and breaks
	 * after itself. If the token before CREATE is whitespace, the indent drops back and the break
	 * goes there; otherwise bracketFlag is set so the next bracket opens a block. For CREATE OR,
	 * the whitespace after CREATE becomes a single space again, so CREATE OR REPLACE stays on one
	 * line. CREATE within the last two tokens makes the lookahead throw.
	 */
	private void handleCreateStatements(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token) {
		if (token.getTokenString().equalsIgnoreCase("CREATE")) {

			if (!getElementFromList(argumentList, mIndex + 2).getTokenString().equalsIgnoreCase("TABLE")) {
				mIndent++;
				if (mIndent > 2) {
					mIndent--;
				}
				mIndex += insertAndIndent(argumentList, (mIndex + 1), mIndent);
			}

			if (mIndex > 0 && (getElementFromList(argumentList, mIndex - 1).getTokenString().equals(" ")
					|| getElementFromList(argumentList, (mIndex - 1)).getTokenString().contains(IGaussDBConstants.NEW_LINE))) {
				mIndent--;
				mIndex += insertAndIndent(argumentList, mIndex - 1, mIndent);
			} else {
				bracketFlag = true;
			}

			IGaussAbstractToken orToken = argumentList.get(mIndex + 2);
			if ("OR".equalsIgnoreCase(orToken.getTokenString())) {
				IGaussAbstractToken nextToken = argumentList.get(mIndex + 1);
				nextToken.setTokenString(" ");
			}
		}
	}

	/**
	 * IF and LOOP open a deeper level unless a ';' follows within two tokens, which excludes END
	 * IF; and END LOOP;. No level is opened when one of the two checked variable names is two
	 * tokens ahead.
	 */
	private void handleConditionalAndLoopStatements(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token) {
		if ((token.getTokenString().equalsIgnoreCase("IF") || token.getTokenString().equalsIgnoreCase("LOOP"))
				&& !getElementFromList(argumentList, mIndex + 1).getTokenString().equals(";")
				&& !getElementFromList(argumentList, mIndex + 2).getTokenString().equals(";")) {
			boolean hasBteqVar = hasBteqCommand(argumentList, 2);
			if (!hasBteqVar) {
				mIndent++;
				mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
			}
		}
	}

	/**
	 * SELECT breaks before itself unless it follows "(" or starts the list, then adds one level.
	 * All three keywords then add another level, capped at 4, and break after themselves. For
	 * example, BEGIN at level 0 sets beginCount to 1, breaks before itself at level 0 and after
	 * itself at level 1; a SELECT at level 1 ends at level 3.
	 */
	private void handleSelectUpdateBeginStatements(List<IGaussAbstractToken> argumentList, IGaussAbstractToken token) {
		if (token.getTokenString().equalsIgnoreCase("SELECT") || token.getTokenString().equalsIgnoreCase("UPDATE")
				|| token.getTokenString().equalsIgnoreCase("BEGIN")) {
			if (token.getTokenString().equalsIgnoreCase("SELECT")) {
				if (mIndex > 0 && !getElementFromList(argumentList, (mIndex - 1)).getTokenString().equals("(")) {
					mIndex += insertAndIndent(argumentList, mIndex, mIndent);
				}
				mIndent++;
				mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
			}
			mIndent++;
			if (mIndent > 4) {
				mIndent--;
			}
			if (token.getTokenString().equalsIgnoreCase("BEGIN")) {
				beginCount++;
				mIndex += insertAndIndent(argumentList, mIndex, mIndent - 1);
			}
			mIndex += insertAndIndent(argumentList, mIndex + 1, mIndent);
		}
	}

	/**
	 * Compares the token offset positions past the cursor, ignoring case, with two fixed variable
	 * names; past the end of the list it returns false.
	 */
	private boolean hasBteqCommand(List<IGaussAbstractToken> argumentList, int index) {
		boolean hasBteqVar = false;
		if (argumentList.size() > mIndex + index) {
			IGaussAbstractToken bteqToken = getElementFromList(argumentList, mIndex + index);
			String tokenString = bteqToken.getTokenString();
			hasBteqVar = tokenString.equalsIgnoreCase("lv_mig_activitycount")
					|| tokenString.equalsIgnoreCase("lv_mig_errorcode");
		}
		return hasBteqVar;
	}

	/**
	 * Bounds-checked get: an out-of-range index throws MigrationServiceException with message
	 * DSC_ERR_004_017, which formatSQL turns into its general formatting error.
	 */
	private IGaussAbstractToken getElementFromList(List<IGaussAbstractToken> argumentList, int index) {
		if (index >= 0 && index < argumentList.size()) {
			return argumentList.get(index);
		}
		throw new MigrationServiceException(MessageLoader.getMessage("DSC_ERR_004_017"));
	}
}
