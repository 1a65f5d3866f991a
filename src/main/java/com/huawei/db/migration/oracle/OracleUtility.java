package com.huawei.db.migration.oracle;

import com.huawei.db.migration.services.OracleMigrationService;
import com.huawei.db.migration.util.FeatureLoader;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Oracle to GaussDB rewrites shared by the Oracle handlers: sequences and NEXTVAL/CURRVAL,
 * partition, subpartition and tablespace clauses, RATIO_TO_REPORT, PL/SQL data types and defaults,
 * DBMS_LOB calls, extension-schema function names, %TYPE of package variables, routine headers and
 * declarations. Feature keys read: RemoveListPartition and RemoveHashPartition (true: comment the
 * whole LIST/HASH partition clause, otherwise only its subpartitions) and varraySize (bound given
 * to a TABLE OF collection turned into a VARRAY; empty or not a positive number gives 1024).
 */
public class OracleUtility {

	private static final Logger logger = LogManager.getLogger(OracleUtility.class);

	/** Schema holding the extension functions that stand in for Oracle built-ins. */
	private static final String EXT_SCHEMA = "MIG_ORA_EXT.";

	private static final String DEFAULT_VARRAY_SIZE = "1024";

	/** Group 1 is the (optionally schema-qualified) sequence name, group 2 NEXTVAL or CURRVAL. */
	private static final Pattern NEXT_CURR_VAL = Pattern.compile(
			"(?i)(?<![\\w$#.])((?:\"?[\\w$#]+\"?\\s*\\.\\s*)?\"?[\\w$#]+\"?)\\s*\\.\\s*(NEXTVAL|CURRVAL)(?![\\w$#])");

	private static final Pattern RATIO_TO_REPORT = callOf("RATIO_TO_REPORT");

	private static final Pattern OVER = Pattern.compile("(?i)\\s*OVER\\s*\\(");

	private static final Pattern EXTENDED_GROUP_BY = Pattern.compile(
			"(?i)(?<!\\w)GROUP\\s+BY\\s+(?:ROLLUP|CUBE|GROUPING\\s+SETS)\\s*\\(");

	private static final Pattern SUB_PART_BY = Pattern.compile(
			"(?i)(?<![\\w*])SUBPARTITION\\s+BY\\s+\\w+\\s*\\(");

	private static final Pattern SUB_PART_TAIL = Pattern.compile(
			"(?i)\\s*(?:SUBPARTITIONS\\s+\\d+|STORE\\s+IN\\s*\\(|SUBPARTITION\\s+TEMPLATE\\s*\\()");

	private static final Pattern SUB_PART_LIST = Pattern.compile("(?i)\\(\\s*SUBPARTITION(?!\\w)");

	private static final Pattern SUB_PARTS = Pattern.compile("(?i)(?<![\\w*])(SUBPARTITIONS\\s+\\d+)");

	private static final Pattern REPLACE_FN = Pattern.compile("(?i)(?<![\\w$#.])(?<!OR\\s)(REPLACE\\s*\\()");

	private static final Pattern TO_CLOB_FN = callOf("TO_CLOB");

	private static final String DBMS_LOB = "(?:SYS\\s*\\.\\s*)?DBMS_LOB\\s*\\.\\s*";

	private static final Pattern LOB_STRING_FN = callOf(DBMS_LOB + "(SUBSTR|GETLENGTH|INSTR)");

	private static final Pattern LOB_APPEND_FN = callOf(DBMS_LOB + "(APPEND|WRITEAPPEND)");

	private static final Pattern LOB_TEMP_FN = callOf(DBMS_LOB + "(CREATETEMPORARY|FREETEMPORARY)");

	/** Text before a statement start: nothing, ';', or a block keyword. */
	private static final Pattern STATEMENT_START = Pattern.compile(
			"(?is)(?:^|;|(?<!\\w)(?:BEGIN|THEN|ELSE|LOOP|DECLARE|IS|AS))\\s*(?:#S#\\d+#E#\\s*)*$");

	private static final Pattern PARALLEL_ENABLE = Pattern.compile(
			"(?i)(?<![\\w*])PARALLEL_ENABLE(?:\\s*\\(\\s*PARTITION\\s+\\w+\\s+BY\\s+(?:ANY|(?:HASH|RANGE)\\s*\\([^)]*\\))\\s*\\))?");

	private static final Pattern PERCENT_TYPE = Pattern.compile(
			"(?i)(?<![\\w$#.])((?:[\\w$#]+\\.)?[\\w$#]+\\.[\\w$#]+)%TYPE(?!\\w)");

	private static final Pattern TRUNCATE_TABLE = Pattern.compile(
			"(?i)(?<!\\w)(TRUNCATE\\s+TABLE\\s+)(\"?[\\w$#]+\"?)(?![\\w$#\".])");

	private static final Pattern LONG_RAW = Pattern.compile("(?i)(?<![\\w$#.\"])LONG\\s+RAW(?![\\w$#])");

	private static final Pattern LONG_TYPE = Pattern.compile("(?i)(?<![\\w$#.\"%])LONG(?![\\w$#%(.])");

	/** PL/SQL-only numeric types with no SQL counterpart in GaussDB. */
	private static final Pattern PLSQL_INT_TYPES = Pattern.compile(
			"(?i)(?<![\\w$#.])(?:BINARY_INTEGER|SIMPLE_INTEGER|NATURALN?|POSITIVEN?|SIGNTYPE)(?![\\w$#])");

	private static final Pattern LOCAL_COLLECTION_TYPE = Pattern.compile(
			"(?i)(?<!\\w)TYPE\\s+([\\w$#]+)\\s+(?:IS|AS)\\s+(?:VARRAY|VARYING\\s+ARRAY|TABLE)(?!\\w)");

	/** A function call the rewriter replaces; null keeps the call as it is. */
	private interface CallRewriter {
		String apply(String text, Matcher call, List<String> args, String inner);
	}

	/** A window call "fn(arg) OVER (window)" the rewriter replaces; null keeps it as it is. */
	interface WindowRewriter {
		String apply(Matcher call, String arg, String window);
	}

	/**
	 * Sequence DDL: NOMAXVALUE, NOMINVALUE and NOCYCLE become NO MAXVALUE, NO MINVALUE and NO
	 * CYCLE. NOCACHE, ORDER and MAXVALUE capping are handled by the caller before.
	 */
	public static String doChangeSequence(String input) {
		return input.replaceAll("(?i)(?<![\\w*])NO(MAXVALUE|MINVALUE|CYCLE)(?!\\w)", "NO $1");
	}

	/** "s.NEXTVAL" becomes "NEXTVAL('s')" and "hr.s.CURRVAL" becomes "CURRVAL('hr.s')". */
	public static String doChangeNextCurrVal(String input) {
		Matcher matcher = NEXT_CURR_VAL.matcher(input);
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			String seq = matcher.group(1).replaceAll("\\s+", "");
			matcher.appendReplacement(sb, Matcher.quoteReplacement(
					matcher.group(2).toUpperCase(Locale.ROOT) + "('" + seq + "')"));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/** Comments every TABLESPACE clause from PARTITION BY on; the table's own tablespace stays. */
	public static String doCommentTableSpace(String input) {
		Matcher matcher = Pattern.compile("(?i)(?<!\\w)PARTITION\\s+BY(?!\\w)").matcher(input);
		if (!matcher.find()) {
			return input;
		}
		return input.substring(0, matcher.start()) + input.substring(matcher.start())
				.replaceAll("(?i)(?<![\\w*])(TABLESPACE\\s+\"?[\\w$#]+\"?)", "/*$1*/");
	}

	/**
	 * Comments the subpartition parts: SUBPARTITION BY ... with SUBPARTITIONS n, STORE IN and
	 * SUBPARTITION TEMPLATE, each "(SUBPARTITION ...)" list of a partition and "SUBPARTITIONS n".
	 */
	public static String doCommentSubPartClause(String input) {
		List<int[]> ranges = new ArrayList<>();
		Matcher matcher = SUB_PART_BY.matcher(input);
		if (matcher.find()) {
			int end = closeIdx(input, matcher.end() - 1);
			Matcher tail = SUB_PART_TAIL.matcher(input);
			while (end > 0 && tail.find(end + 1) && tail.start() == end + 1) {
				end = tail.group().trim().endsWith("(") ? closeIdx(input, tail.end() - 1) : tail.end() - 1;
			}
			addRange(ranges, input, matcher.start(), end + 1);
		}
		matcher = SUB_PART_LIST.matcher(input);
		while (matcher.find()) {
			addRange(ranges, input, matcher.start(), closeIdx(input, matcher.start()) + 1);
		}
		matcher = SUB_PARTS.matcher(input);
		while (matcher.find()) {
			addRange(ranges, input, matcher.start(1), matcher.end(1));
		}
		ranges.sort((a, b) -> b[0] - a[0]);
		String output = input;
		for (int[] range : ranges) {
			output = comment(output, range[0], range[1]);
		}
		return output;
	}

	/** Adds [start, end) unless it is empty or starts inside a kept range or an existing comment. */
	private static void addRange(List<int[]> ranges, String text, int start, int end) {
		if (end <= start || text.lastIndexOf("/*", start) > text.lastIndexOf("*/", start)) {
			return;
		}
		for (int[] range : ranges) {
			if (start >= range[0] && start < range[1]) {
				return;
			}
		}
		ranges.add(new int[] {start, end});
	}

	/**
	 * Group 1 of the pattern is the partition clause. With the feature key on, the clause is
	 * commented; otherwise only its subpartitions are.
	 */
	public static String doCommentPartition(String input, String pattern, String featureKey) {
		if (!FeatureLoader.getBooleanProperty(featureKey)) {
			return doCommentSubPartClause(input);
		}
		Matcher matcher = Pattern.compile(pattern).matcher(input);
		if (!matcher.find()) {
			return input;
		}
		return comment(input, matcher.start(1), matcher.end(1));
	}

	/**
	 * ALTER TABLE ... ADD PARTITION on a LIST/HASH table: with the feature key on the table has no
	 * partitions left, so the statement is commented (its ';' stays); otherwise only subpartitions.
	 */
	public static String doCmntAlterTblPartition(String input, String featureKey) {
		if (!FeatureLoader.getBooleanProperty(featureKey)) {
			return doCommentSubPartClause(input);
		}
		Matcher matcher = Pattern.compile("(?s)^(\\s*(?:#S#\\d+#E#\\s*)*)(.*?)(;?\\s*)$").matcher(input);
		if (!matcher.find() || matcher.group(2).isEmpty()) {
			return input;
		}
		return comment(input, matcher.start(2), matcher.end(2));
	}

	/** ADD PARTITION ... VALUES LESS THAN keeps the partition; subpartitions and UPDATE INDEXES are commented. */
	public static String doChangeAlterSubpartition(String input) {
		String output = doCommentSubPartClause(input);
		return output.replaceAll("(?i)(?<![\\w*])(UPDATE\\s+(?:GLOBAL\\s+)?INDEXES)(?!\\w)", "/*$1*/");
	}

	/**
	 * RATIO_TO_REPORT is rewritten at once unless the query groups by ROLLUP, CUBE or GROUPING
	 * SETS: the grouping conversion reads it there, and doChangeRatioToReport converts it after.
	 */
	public static String doCheckRatioToReport(String input) {
		if (EXTENDED_GROUP_BY.matcher(input).find()) {
			return input;
		}
		return doChangeRatioToReport(input);
	}

	/**
	 * "RATIO_TO_REPORT(x) OVER (w)" becomes "(CAST(x AS NUMERIC) / NULLIF(SUM(x) OVER (w), 0))";
	 * the cast keeps integer columns from integer division.
	 */
	public static String doChangeRatioToReport(String input) {
		return rewriteWindowCalls(input, RATIO_TO_REPORT, call -> call.end() - 1, (call, arg, window) ->
				"(CAST(" + arg + " AS NUMERIC) / NULLIF(SUM(" + arg + ") OVER (" + window + "), 0))");
	}

	/**
	 * Package variable declarations: PL/SQL-only types become SQL types (BINARY_INTEGER, NATURAL,
	 * POSITIVE, SIGNTYPE, SIMPLE_INTEGER to INTEGER, STRING to VARCHAR2, LONG to TEXT, LONG RAW and
	 * RAW to BYTEA, BINARY_DOUBLE/BINARY_FLOAT to FLOAT8/FLOAT4), because their values are stored
	 * in a table and cast back.
	 */
	public static String doChangeDataType(String input) {
		return outsideQuotes(input, text -> {
			String output = PLSQL_INT_TYPES.matcher(changeLong(text)).replaceAll("INTEGER");
			output = output.replaceAll("(?i)(?<![\\w$#.])STRING(?![\\w$#])", "VARCHAR2");
			output = output.replaceAll("(?i)(?<![\\w$#.])RAW\\s*(?:\\(\\s*\\d+\\s*\\))?(?![\\w$#])", "BYTEA");
			output = output.replaceAll("(?i)(?<![\\w$#.])BINARY_DOUBLE(?![\\w$#])", "FLOAT8");
			return output.replaceAll("(?i)(?<![\\w$#.])BINARY_FLOAT(?![\\w$#])", "FLOAT4");
		});
	}

	/**
	 * Default values of package variables are evaluated by SQL: SYSTIMESTAMP becomes
	 * CURRENT_TIMESTAMP, USER CURRENT_USER, SYS_GUID() MIG_ORA_EXT.SYS_GUID().
	 */
	public static String doChangeDefaultFunctions(String input) {
		Matcher matcher = Pattern.compile(
				"(?i)'(?:[^']|'')*'|((?::=|(?<!\\w)DEFAULT(?!\\w)))((?:'(?:[^']|'')*'|[^;'])*)").matcher(input);
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			if (matcher.group(1) == null) {
				continue;
			}
			String value = outsideQuotes(matcher.group(2), text -> text
					.replaceAll("(?i)(?<![\\w$#.])SYSTIMESTAMP(?![\\w$#])", "CURRENT_TIMESTAMP")
					.replaceAll("(?i)(?<![\\w$#.])USER(?![\\w$#(.])", "CURRENT_USER")
					.replaceAll("(?i)(?<![\\w$#.])SYS_GUID\\s*\\(\\s*\\)", EXT_SCHEMA + "SYS_GUID()"));
			matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(1) + value));
		}
		return matcher.appendTail(sb).toString();
	}

	/**
	 * As doAddSchemaInFunctionNme, for text whose quoted literals are not masked yet: calls inside
	 * '...' are left alone.
	 */
	public static String doAddSchemaInUserEnvFun(String input, String pattern, String functionName, int minArgs,
			int maxArgs, String newName) {
		return addSchemaInFunction(input, pattern, functionName, minArgs, maxArgs, newName, true);
	}

	/**
	 * Each call matched by group 1 of pattern (which ends with the opening bracket) whose argument
	 * count lies in [minArgs, maxArgs] becomes MIG_ORA_EXT.newName(...), the extension function.
	 */
	public String doAddSchemaInFunctionNme(String input, String pattern, String functionName, int minArgs,
			int maxArgs, String newName) {
		return addSchemaInFunction(input, pattern, functionName, minArgs, maxArgs, newName, false);
	}

	private static String addSchemaInFunction(String input, String pattern, String functionName, int minArgs,
			int maxArgs, String newName, boolean skipQuoted) {
		// A leading lazy ".*?" only moves the match start; dropping it keeps each search linear.
		String regex = pattern.startsWith("(?i).*?") ? "(?i)" + pattern.substring(7) : pattern;
		return rewriteCalls(input, Pattern.compile(regex), (text, call, args, inner) -> {
			if (skipQuoted && insideQuote(text, call.start(1))) {
				return null;
			}
			if (args.size() < minArgs || args.size() > maxArgs) {
				logger.debug("{} with {} arguments keeps its name", functionName, args.size());
				return null;
			}
			return EXT_SCHEMA + newName + "(" + inner + ")";
		});
	}

	/** Bound of the VARRAY that replaces a TABLE OF elementType collection, from varraySize. */
	public String doGetVarraySize(String elementType) {
		String size = FeatureLoader.getStringProperty("varraySize");
		if (size == null || !size.trim().matches("[1-9]\\d{0,9}")) {
			size = DEFAULT_VARRAY_SIZE;
		}
		logger.debug("VARRAY({}) used for elements of {}", size.trim(), elementType);
		return size.trim();
	}

	/**
	 * LONG becomes TEXT and LONG RAW BYTEA. A collection variable initialised with its type's
	 * constructor, "v t := t(1, 2);", is declared as "v t;" and "v := ARRAY[1, 2];" ("v := '{}';"
	 * for an empty constructor) is appended to varrayDecVars, which the caller puts after BEGIN.
	 */
	public String doMigrateDeclareStmt(String declare, StringBuffer varrayDecVars) {
		String output = changeLong(declare);
		Set<String> types = new LinkedHashSet<>();
		Matcher typeMatcher = LOCAL_COLLECTION_TYPE.matcher(output);
		while (typeMatcher.find()) {
			types.add(Pattern.quote(typeMatcher.group(1)));
		}
		for (String key : OracleMigrationService.getCreateTypeMap().keySet()) {
			if (key.toUpperCase(Locale.ROOT).endsWith("_VARRAY") && key.length() > 7) {
				types.add(Pattern.quote(key.substring(0, key.length() - 7)));
			}
		}
		if (types.isEmpty()) {
			return output;
		}
		Matcher matcher = Pattern.compile("(?i)(?<![\\w$#])([\\w$#]+)\\s+(" + String.join("|", types)
				+ ")\\s*:=\\s*\\2\\s*\\(").matcher(output);
		StringBuilder sb = new StringBuilder();
		int copied = 0;
		while (matcher.find(copied)) {
			int close = closeIdx(output, matcher.end() - 1);
			if (close < 0) {
				break;
			}
			String args = output.substring(matcher.end(), close).trim();
			varrayDecVars.append(matcher.group(1)).append(" := ")
					.append(args.isEmpty() ? "'{}'" : "ARRAY[" + args + "]").append("; ");
			sb.append(output, copied, matcher.start()).append(matcher.group(1)).append(' ').append(matcher.group(2));
			copied = close + 1;
		}
		return sb.append(output.substring(copied)).toString();
	}

	/**
	 * Routine header: IN OUT becomes INOUT, NOCOPY is dropped, DETERMINISTIC becomes IMMUTABLE,
	 * AUTHID CURRENT_USER/DEFINER becomes SECURITY INVOKER/DEFINER and LONG becomes TEXT.
	 */
	public String doMigrateHeaderStmt(String header) {
		String output = header.replaceAll("(?i)(?<!\\w)IN\\s+OUT(?!\\w)", "INOUT");
		output = output.replaceAll("(?i)\\s+NOCOPY(?!\\w)", "");
		output = output.replaceAll("(?i)(?<![\\w*])DETERMINISTIC(?!\\w)", "IMMUTABLE");
		output = output.replaceAll("(?i)(?<!\\w)AUTHID\\s+CURRENT_USER(?!\\w)", "SECURITY INVOKER");
		output = output.replaceAll("(?i)(?<!\\w)AUTHID\\s+DEFINER(?!\\w)", "SECURITY DEFINER");
		return changeLong(output);
	}

	/** Two-argument REPLACE(s, x), which removes x, gets the third argument ''. */
	public String doModifyReplaceFunction(String input) {
		return rewriteCalls(input, REPLACE_FN,
				(text, call, args, inner) -> args.size() == 2 ? call.group(1) + inner + ", '')" : null);
	}

	/** TO_CLOB(x) becomes CAST(x AS CLOB). */
	public String doReplaceClob(String input) {
		return rewriteCalls(input, TO_CLOB_FN,
				(text, call, args, inner) -> args.size() == 1 ? "CAST(" + inner + " AS CLOB)" : null);
	}

	/**
	 * PARALLEL_ENABLE with its optional (PARTITION p BY ANY|HASH(..)|RANGE(..)) clause is
	 * commented.
	 */
	public String doRplParallelEnable(String input) {
		return PARALLEL_ENABLE.matcher(input).replaceAll("/* $0 */");
	}

	/**
	 * pkg.var%TYPE (or schema.pkg.var%TYPE, schema as "HR." or "") that names a recorded package
	 * variable becomes the variable's data type: package variables are rows of a table in GaussDB,
	 * so %TYPE cannot reach them. Other %TYPE references stay.
	 */
	public String doRplPercentageType(String input, String schema) {
		if (input == null || input.isEmpty()) {
			return input;
		}
		Map<String, String> packageMap = OracleMigrationService.getPackageNameMap();
		Matcher matcher = PERCENT_TYPE.matcher(input);
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			String name = matcher.group(1).toLowerCase(Locale.ROOT);
			String value = packageMap.get(name);
			if (value == null && schema != null && !schema.isEmpty()) {
				value = packageMap.get(schema.toLowerCase(Locale.ROOT) + name);
			}
			String[] parts = value == null ? new String[0] : value.split("-", 3);
			String rpl = parts.length == 3 && !parts[2].trim().isEmpty() ? parts[2].trim() : matcher.group();
			matcher.appendReplacement(sb, Matcher.quoteReplacement(rpl));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Unqualified TRUNCATE TABLE targets, also inside EXECUTE IMMEDIATE text, get the schema of a
	 * standalone routine (schema.routine), so they do not depend on the caller's search path. When
	 * schemaName is a package (its members are in the package name map) the tables are not in it,
	 * and the targets stay.
	 */
	public String doRplSchemaInTruncTab(String input, String schemaName) {
		String prefix = schemaName.toLowerCase(Locale.ROOT) + ".";
		for (String key : OracleMigrationService.getPackageNameMap().keySet()) {
			if (key.toLowerCase(Locale.ROOT).startsWith(prefix)) {
				return input;
			}
		}
		return TRUNCATE_TABLE.matcher(input).replaceAll("$1" + Matcher.quoteReplacement(schemaName) + ".$2");
	}

	/**
	 * DBMS_LOB string functions become built-ins: SUBSTR(lob, amount, offset) becomes
	 * SUBSTR(lob, offset, amount) (defaults 32767 and 1), GETLENGTH becomes LENGTH, INSTR keeps
	 * its arguments.
	 */
	public String stringFunctions(String input) {
		return rewriteCalls(input, LOB_STRING_FN, (text, call, args, inner) -> {
			String fn = call.group(2).toUpperCase(Locale.ROOT);
			if ("GETLENGTH".equals(fn)) {
				return "LENGTH(" + inner + ")";
			}
			if ("INSTR".equals(fn)) {
				return "INSTR(" + inner + ")";
			}
			if (args.isEmpty() || args.size() > 3) {
				return null;
			}
			String amount = args.size() > 1 ? args.get(1).trim() : "32767";
			String offset = args.size() > 2 ? args.get(2).trim() : "1";
			return "SUBSTR(" + args.get(0).trim() + ", " + offset + ", " + amount + ")";
		});
	}

	/**
	 * DBMS_LOB.CREATETEMPORARY(lob, ...) becomes "lob := ''" and FREETEMPORARY(lob) "lob := NULL":
	 * a CLOB variable needs no temporary LOB.
	 */
	public String tempFunctionCursor(String input) {
		return rewriteCalls(input, LOB_TEMP_FN, (text, call, args, inner) -> {
			if (args.isEmpty()) {
				return null;
			}
			boolean create = "CREATETEMPORARY".equalsIgnoreCase(call.group(2));
			return args.get(0).trim() + " := " + (create ? "''" : "NULL");
		});
	}

	/**
	 * DBMS_LOB.APPEND(dest, src) becomes the concatenation: "dest := dest || src" where it stands
	 * as a statement, "(dest || src)" elsewhere. In blogic, WRITEAPPEND(dest, n, src) becomes
	 * "dest := dest || SUBSTR(src, 1, n)".
	 */
	public String appendFunction(String input, String type) {
		return rewriteCalls(input, LOB_APPEND_FN, (text, call, args, inner) -> {
			boolean write = "WRITEAPPEND".equalsIgnoreCase(call.group(2));
			if (args.size() != (write ? 3 : 2) || write && !"blogic".equalsIgnoreCase(type)) {
				return null;
			}
			String dest = args.get(0).trim();
			String src = write ? "SUBSTR(" + args.get(2).trim() + ", 1, " + args.get(1).trim() + ")"
					: args.get(1).trim();
			if (STATEMENT_START.matcher(text.substring(0, call.start(1))).find()) {
				return dest + " := " + dest + " || " + src;
			}
			return "(" + dest + " || " + src + ")";
		});
	}

	/**
	 * Replaces each call the pattern finds (the match ends where arg starts, its bracket is at
	 * openOf) that "OVER (window)" follows at once by what rewriter gives for it.
	 */
	static String rewriteWindowCalls(String input, Pattern pattern, ToIntFunction<Matcher> openOf,
			WindowRewriter rewriter) {
		StringBuilder sb = new StringBuilder();
		Matcher matcher = pattern.matcher(input);
		Matcher over = OVER.matcher(input);
		int copied = 0;
		int from = 0;
		while (matcher.find(from)) {
			from = matcher.end();
			int close = closeIdx(input, openOf.applyAsInt(matcher));
			if (close < 0 || !over.find(close + 1) || over.start() != close + 1) {
				continue;
			}
			int overClose = closeIdx(input, over.end() - 1);
			if (overClose < 0) {
				continue;
			}
			String rpl = rewriter.apply(matcher, input.substring(matcher.end(), close).trim(),
					input.substring(over.end(), overClose).trim());
			if (rpl != null) {
				sb.append(input, copied, matcher.start()).append(rpl);
				copied = overClose + 1;
				from = copied;
			}
		}
		return sb.append(input.substring(copied)).toString();
	}

	/** Group 1 is a call of the function the name regex gives, up to its opening bracket. */
	private static Pattern callOf(String name) {
		return Pattern.compile("(?i)(?<![\\w$#.])(" + name + "\\s*\\()");
	}

	/** Applies change to the text between single-quoted literals only. */
	private static String outsideQuotes(String input, UnaryOperator<String> change) {
		Matcher matcher = Pattern.compile("'(?:[^']|'')*'").matcher(input);
		StringBuilder sb = new StringBuilder();
		int copied = 0;
		while (matcher.find()) {
			sb.append(change.apply(input.substring(copied, matcher.start()))).append(matcher.group());
			copied = matcher.end();
		}
		return sb.append(change.apply(input.substring(copied))).toString();
	}

	private static String changeLong(String input) {
		String output = LONG_RAW.matcher(input).replaceAll("BYTEA");
		return LONG_TYPE.matcher(output).replaceAll("TEXT");
	}

	/** Comments input from start to end, without nesting comments. */
	static String comment(String input, int start, int end) {
		return input.substring(0, start) + "/*" + stripComments(input.substring(start, end)) + "*/"
				+ input.substring(end);
	}

	/** Removes inner comment marks so that a commented clause does not nest comments. */
	private static String stripComments(String text) {
		return text.replace("/*", " ").replace("*/", " ");
	}

	/**
	 * Applies rewriter to every call whose group 1 (ending with the opening bracket) the pattern
	 * finds; nested calls in the arguments are rewritten first.
	 */
	private static String rewriteCalls(String input, Pattern pattern, CallRewriter rewriter) {
		StringBuilder sb = new StringBuilder();
		Matcher matcher = pattern.matcher(input);
		int copied = 0;
		int from = 0;
		while (from <= input.length() && matcher.find(from)) {
			int open = matcher.end(1) - 1;
			int close = closeIdx(input, open);
			if (close < 0) {
				break;
			}
			String inner = rewriteCalls(input.substring(open + 1, close), pattern, rewriter);
			String rpl = rewriter.apply(input, matcher, splitArgs(inner), inner);
			if (rpl == null) {
				from = matcher.end(1);
			} else {
				sb.append(input, copied, matcher.start(1)).append(rpl);
				copied = close + 1;
				from = copied;
			}
		}
		return sb.append(input.substring(copied)).toString();
	}

	/** True when idx lies inside a single-quoted literal of text. */
	static boolean insideQuote(String text, int idx) {
		int quotes = 0;
		for (int i = 0; i < idx; i++) {
			if (text.charAt(i) == '\'') {
				quotes++;
			}
		}
		return quotes % 2 == 1;
	}

	/** Index of the bracket closing the one at open, skipping quoted text; -1 when unbalanced. */
	static int closeIdx(String text, int open) {
		int depth = 0;
		char quote = 0;
		for (int i = open; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (quote != 0) {
				quote = ch == quote ? 0 : quote;
			} else if (ch == '\'' || ch == '"') {
				quote = ch;
			} else if (ch == '(') {
				depth++;
			} else if (ch == ')' && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	/** Splits on commas outside brackets and quotes; blank text gives no arguments. */
	static List<String> splitArgs(String text) {
		List<String> args = new ArrayList<>();
		if (text.trim().isEmpty()) {
			return args;
		}
		int depth = 0;
		int start = 0;
		char quote = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (quote != 0) {
				quote = ch == quote ? 0 : quote;
			} else if (ch == '\'' || ch == '"') {
				quote = ch;
			} else if (ch == '(') {
				depth++;
			} else if (ch == ')') {
				depth--;
			} else if (ch == ',' && depth == 0) {
				args.add(text.substring(start, i));
				start = i + 1;
			}
		}
		args.add(text.substring(start));
		return args;
	}
}
