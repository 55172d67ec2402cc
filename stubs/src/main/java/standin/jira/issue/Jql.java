/*
 * Stand-in host (stubs/): a small JQL reader and evaluator over the stand-in's issues, for the clauses the plug-in builds and the
 * ones users write in its settings: field = != ~ !~ > >= < <= in, not in, is [not] EMPTY; AND, OR, NOT and brackets; quoted or bare
 * values, lists, currentUser(), now() and relative dates (-1d, 2w...); ORDER BY. Text clauses (~) match when every word of the value
 * is in the field's text, ignoring case, or the whole phrase when the value itself is quoted.
 */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

final class Jql
{
	private static final Pattern TOKEN = Pattern.compile("\\s*(?:(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')|(!=|!~|>=|<=|[=~<>(),])|([^\\s=!~<>(),\"']+))");
	private static final Pattern RELATIVE_DATE = Pattern.compile("(\\d+)([wdhm])");

	/** A clause: whether an issue matches it for the searcher. */
	interface Node
	{
		boolean matches(HostIssue issue, Context context);
	}

	/** What a clause is evaluated with: the services and the user searching. */
	static final class Context
	{
		final IssueServices fServices;
		final ApplicationUser fSearcher;

		Context(IssueServices services, ApplicationUser searcher)
		{
			fServices = services;
			fSearcher = searcher;
		}
	}

	/** A value of a clause: text, or a function's result. */
	private static final class Value
	{
		final String fText;
		final boolean fQuoted;
		final String fFunction;

		Value(String text, boolean quoted, String function)
		{
			fText = text;
			fQuoted = quoted;
			fFunction = function;
		}

		boolean isEmpty()
		{
			return !fQuoted && fFunction == null && (fText.equalsIgnoreCase("EMPTY") || fText.equalsIgnoreCase("NULL"));
		}

		/** The value as the searcher reads it: currentUser() is the searcher's name, now() the time. */
		Object resolve(Context context)
		{
			if (fFunction == null)
			{
				return fText;
			}
			switch (fFunction.toLowerCase(Locale.ENGLISH))
			{
			case "currentuser":
				return context.fSearcher != null ? context.fSearcher.getName() : null;
			case "now":
				return new Date();
			default:
				// Only currentUser() and now() are known in this stub. Any other function, such as
				// startOfDay() or membersOf(), still passes parse, and throws
				// IllegalStateException only when a clause comparing with it is evaluated. Jira,
				// by contrast, knows those functions and reports an unknown one as an error in the
				// query.
				throw new IllegalStateException("Unknown function " + fFunction);
			}
		}
	}

	private final String fWhere;
	private final Node fRoot;
	private final List<String[]> fOrderBy;

	private Jql(String where, Node root, List<String[]> orderBy)
	{
		fWhere = where;
		fRoot = root;
		fOrderBy = orderBy;
	}

	String getWhere()
	{
		return fWhere;
	}

	boolean matches(HostIssue issue, Context context)
	{
		return fRoot == null || fRoot.matches(issue, context);
	}

	/** The order of the ORDER BY part; by id when there is none. */
	Comparator<HostIssue> getOrder(Context context)
	{
		Comparator<HostIssue> ret = null;
		for (String[] sort : fOrderBy)
		{
			String field = sort[0].toLowerCase(Locale.ENGLISH);
			Comparator<HostIssue> next = Comparator.comparing(issue -> sortValue(issue, field, context), Comparator.nullsFirst(Comparator.naturalOrder()));
			if ("DESC".equalsIgnoreCase(sort[1]))
			{
				next = next.reversed();
			}
			ret = ret == null ? next : ret.thenComparing(next);
		}
		Comparator<HostIssue> byId = Comparator.comparing(HostIssue::getId);
		return ret == null ? byId : ret.thenComparing(byId);
	}

	@SuppressWarnings({ "rawtypes" })
	private static Comparable sortValue(HostIssue issue, String field, Context context)
	{
		switch (field)
		{
		case "key":
		case "issuekey":
		case "id":
			return issue.getId();
		case "priority":
			Priority priority = issue.getPriority();
			return priority != null ? -priority.getSequence() : null;
		default:
			List<Object> values = values(issue, field, context);
			Object first = values.isEmpty() ? null : values.get(0);
			return first instanceof Date ? ((Date) first).getTime() : first instanceof Number ? ((Number) first).doubleValue() : text(first);
		}
	}

	// reading

	/** Reads the JQL text; throws JqlParseException when it is not JQL this reader knows. */
	static Jql parse(String text) throws JqlParseException
	{
		List<String[]> tokens = new ArrayList<>();
		Matcher matcher = TOKEN.matcher(text);
		int end = 0;
		while (end < text.length() && matcher.find(end) && matcher.start() == end)
		{
			end = matcher.end();
			if (matcher.group(1) != null)
			{
				tokens.add(new String[] { "string", matcher.group(1), String.valueOf(matcher.start(1)) });
			}
			else if (matcher.group(2) != null)
			{
				tokens.add(new String[] { "op", matcher.group(2), String.valueOf(matcher.start(2)) });
			}
			else
			{
				tokens.add(new String[] { "word", matcher.group(3), String.valueOf(matcher.start(3)) });
			}
		}
		if (!text.substring(end).trim().isEmpty())
		{
			throw new JqlParseException();
		}
		Reader reader = new Reader(tokens);
		Node root = null;
		int orderAt = reader.findOrderBy();
		if (orderAt != 0)
		{
			root = reader.orClause();
		}
		List<String[]> orderBy = new ArrayList<>();
		if (reader.isWord("order"))
		{
			reader.next();
			reader.expectWord("by");
			do
			{
				String field = reader.next()[1];
				String direction = reader.isWord("asc") || reader.isWord("desc") ? reader.next()[1] : "ASC";
				orderBy.add(new String[] { unquote(field), direction });
			}
			while (reader.isOp(",") && reader.next() != null);
		}
		if (!reader.atEnd())
		{
			throw new JqlParseException();
		}
		String where = orderAt < 0 ? text.trim() : text.substring(0, Integer.parseInt(tokens.get(orderAt)[2])).trim();
		return new Jql(where, root, orderBy);
	}

	static String unquote(String token)
	{
		if (token.length() >= 2 && (token.startsWith("\"") && token.endsWith("\"") || token.startsWith("'") && token.endsWith("'")))
		{
			return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
		}
		return token;
	}

	/** Reads clauses from the tokens. */
	private static final class Reader
	{
		private final List<String[]> fTokens;
		private int fAt;

		Reader(List<String[]> tokens)
		{
			fTokens = tokens;
		}

		/** The index of the ORDER BY tokens; -1 when there are none. */
		int findOrderBy()
		{
			for (int i = 0; i + 1 < fTokens.size(); i++)
			{
				if (isWord(fTokens.get(i), "order") && isWord(fTokens.get(i + 1), "by"))
				{
					return i;
				}
			}
			return -1;
		}

		boolean atEnd()
		{
			return fAt >= fTokens.size();
		}

		String[] next() throws JqlParseException
		{
			if (atEnd())
			{
				throw new JqlParseException();
			}
			return fTokens.get(fAt++);
		}

		private static boolean isWord(String[] token, String word)
		{
			return token[0].equals("word") && token[1].equalsIgnoreCase(word);
		}

		boolean isWord(String word)
		{
			return !atEnd() && isWord(fTokens.get(fAt), word);
		}

		boolean isOp(String op)
		{
			return !atEnd() && fTokens.get(fAt)[0].equals("op") && fTokens.get(fAt)[1].equals(op);
		}

		void expectWord(String word) throws JqlParseException
		{
			if (!isWord(word))
			{
				throw new JqlParseException();
			}
			fAt++;
		}

		void expectOp(String op) throws JqlParseException
		{
			if (!isOp(op))
			{
				throw new JqlParseException();
			}
			fAt++;
		}

		Node orClause() throws JqlParseException
		{
			Node left = andClause();
			while (isWord("or"))
			{
				fAt++;
				Node first = left;
				Node second = andClause();
				left = (issue, context) -> first.matches(issue, context) || second.matches(issue, context);
			}
			return left;
		}

		Node andClause() throws JqlParseException
		{
			Node left = notClause();
			while (isWord("and"))
			{
				fAt++;
				Node first = left;
				Node second = notClause();
				left = (issue, context) -> first.matches(issue, context) && second.matches(issue, context);
			}
			return left;
		}

		Node notClause() throws JqlParseException
		{
			if (isWord("not"))
			{
				fAt++;
				Node inner = notClause();
				return (issue, context) -> !inner.matches(issue, context);
			}
			if (isOp("("))
			{
				fAt++;
				Node inner = orClause();
				expectOp(")");
				return inner;
			}
			return term();
		}

		Node term() throws JqlParseException
		{
			String[] fieldToken = next();
			if (fieldToken[0].equals("op"))
			{
				throw new JqlParseException();
			}
			String field = unquote(fieldToken[1]).toLowerCase(Locale.ENGLISH);
			String[] opToken = next();
			String op = opToken[1].toLowerCase(Locale.ENGLISH);
			if (op.equals("not") && isWord("in"))
			{
				fAt++;
				op = "not in";
			}
			else if (op.equals("is") && isWord("not"))
			{
				fAt++;
				op = "is not";
			}
			switch (op)
			{
			case "in":
			case "not in":
				List<Value> list = new ArrayList<>();
				expectOp("(");
				do
				{
					list.add(value());
				}
				while (isOp(",") && next() != null);
				expectOp(")");
				boolean negate = op.equals("not in");
				return (issue, context) -> {
					List<Object> values = values(issue, field, context);
					boolean any = false;
					for (Value value : list)
					{
						any |= value.isEmpty() ? values.isEmpty() : equalsAny(values, value.resolve(context), field);
					}
					return negate ? !any && !values.isEmpty() : any;
				};
			case "is":
			case "is not":
				Value empty = value();
				if (!empty.isEmpty())
				{
					throw new JqlParseException();
				}
				boolean isNot = op.equals("is not");
				return (issue, context) -> values(issue, field, context).isEmpty() != isNot;
			case "=":
			case "!=":
			case "~":
			case "!~":
			case ">":
			case ">=":
			case "<":
			case "<=":
				Value value = value();
				String operator = op;
				return (issue, context) -> compare(values(issue, field, context), operator, value, field, context);
			default:
				throw new JqlParseException();
			}
		}

		Value value() throws JqlParseException
		{
			String[] token = next();
			if (token[0].equals("string"))
			{
				return new Value(unquote(token[1]), true, null);
			}
			if (token[0].equals("op"))
			{
				throw new JqlParseException();
			}
			if (isOp("("))
			{
				fAt++;
				expectOp(")");
				return new Value(token[1], false, token[1]);
			}
			return new Value(token[1], false, null);
		}
	}

	// evaluating

	private static boolean compare(List<Object> values, String op, Value value, String field, Context context)
	{
		if (value.isEmpty())
		{
			return op.startsWith("!") ? !values.isEmpty() : op.equals("=") && values.isEmpty();
		}
		Object wanted = value.resolve(context);
		switch (op)
		{
		case "=":
			return equalsAny(values, wanted, field);
		case "!=":
			return !values.isEmpty() && !equalsAny(values, wanted, field);
		case "~":
			return containsAny(values, text(wanted));
		case "!~":
			return !containsAny(values, text(wanted));
		default:
			for (Object actual : values)
			{
				int order = order(actual, wanted);
				if (op.equals(">") && order > 0 || op.equals(">=") && order >= 0 || op.equals("<") && order < 0 || op.equals("<=") && order <= 0)
				{
					return true;
				}
			}
			return false;
		}
	}

	private static boolean equalsAny(List<Object> values, Object wanted, String field)
	{
		if (field.equals("resolution") && "unresolved".equalsIgnoreCase(text(wanted)))
		{
			return values.isEmpty();
		}
		for (Object actual : values)
		{
			if (actual instanceof Date || actual instanceof Number ? order(actual, wanted) == 0 : text(actual).equalsIgnoreCase(text(wanted)))
			{
				return true;
			}
		}
		return false;
	}

	/** Whether a value's text holds the phrase (a value in quotes), or every word of the text. */
	private static boolean containsAny(List<Object> values, String wanted)
	{
		String phrase = unquote(wanted.trim());
		boolean whole = !phrase.equals(wanted.trim());
		for (Object actual : values)
		{
			String text = text(actual).toLowerCase(Locale.ENGLISH);
			boolean all = true;
			for (String word : whole ? new String[] { phrase } : phrase.split("[\\s,;:.!?()\\[\\]{}\"]+"))
			{
				// Each word here is a plain case-insensitive substring test with * and ? dropped,
				// so te*t looks for tet and ind matches window. Jira's ~ instead matches whole
				// indexed words, where * and ? act as wildcards.
				String term = word.replace("*", "").replace("?", "").toLowerCase(Locale.ENGLISH);
				all &= term.isEmpty() || text.contains(term);
			}
			if (all)
			{
				return true;
			}
		}
		return false;
	}

	/** How the actual value orders against the wanted one: dates by time, numbers by value, else text. */
	private static int order(Object actual, Object wanted)
	{
		if (actual instanceof Date)
		{
			Date date = wanted instanceof Date ? (Date) wanted : date(text(wanted));
			return date != null ? Long.compare(((Date) actual).getTime(), date.getTime()) : 1;
		}
		if (actual instanceof Number)
		{
			try
			{
				return Double.compare(((Number) actual).doubleValue(), Double.parseDouble(text(wanted)));
			}
			catch (NumberFormatException e)
			{
				return 1;
			}
		}
		return text(actual).compareToIgnoreCase(text(wanted));
	}

	/** A date as JQL writes it: a relative offset from now such as -1d or 2w 3d, else an absolute date. */
	private static Date date(String text)
	{
		String compact = text.replace(" ", "");
		boolean negative = compact.startsWith("-");
		String offsetText = compact.replaceFirst("^[-+]", "");
		Matcher relative = RELATIVE_DATE.matcher(offsetText);
		long offset = 0;
		int end = 0;
		while (relative.find() && relative.start() == end)
		{
			long unit = switch (relative.group(2))
			{
			case "w" -> 7 * 24 * 3600_000L;
			case "d" -> 24 * 3600_000L;
			case "h" -> 3600_000L;
			default -> 60_000L;
			};
			offset += Long.parseLong(relative.group(1)) * unit;
			end = relative.end();
		}
		if (end > 0 && end == offsetText.length())
		{
			return new Date(System.currentTimeMillis() + (negative ? -offset : offset));
		}
		return Values.parseDate(text);
	}

	private static String text(Object value)
	{
		String ret = Values.text(value);
		return ret != null ? ret : "";
	}

	/** The values the issue holds for the field, in the forms its clauses compare: names and ids, dates, numbers, texts. */
	static List<Object> values(HostIssue issue, String field, Context context)
	{
		List<Object> ret = new ArrayList<>();
		switch (field)
		{
		case "project":
			Project project = issue.getProjectObject();
			add(ret, project.getKey(), project.getName(), String.valueOf(project.getId()));
			break;
		case "issuekey":
		case "key":
		case "issue":
		case "id":
			add(ret, issue.getKey(), String.valueOf(issue.getId()));
			break;
		case "summary":
			add(ret, issue.getSummary());
			break;
		case "description":
			add(ret, issue.getDescription());
			break;
		case "environment":
			add(ret, issue.getEnvironment());
			break;
		case "comment":
			for (Comment comment : context.fServices.getComments().getComments(issue))
			{
				add(ret, comment.getBody());
			}
			break;
		case "text":
			add(ret, issue.getSummary(), issue.getDescription(), issue.getEnvironment());
			ret.addAll(values(issue, "comment", context));
			break;
		case "status":
			constant(ret, issue.getStatus());
			break;
		case "issuetype":
		case "type":
			constant(ret, issue.getIssueType());
			break;
		case "priority":
			constant(ret, issue.getPriority());
			break;
		case "resolution":
			constant(ret, (IssueConstant) issue.getResolution());
			break;
		case "reporter":
			user(ret, issue.getReporter());
			break;
		case "assignee":
			user(ret, issue.getAssignee());
			break;
		case "creator":
			user(ret, issue.getCreator());
			break;
		case "created":
		case "createddate":
			add(ret, issue.getCreated());
			break;
		case "updated":
		case "updateddate":
			add(ret, issue.getUpdated());
			break;
		case "resolutiondate":
		case "resolved":
			add(ret, issue.getResolutionDate());
			break;
		case "duedate":
		case "due":
			add(ret, issue.getDueDate());
			break;
		case "labels":
			ret.addAll(issue.getLabelNames());
			break;
		case "component":
			for (ProjectComponent component : issue.getComponents())
			{
				add(ret, component.getName(), String.valueOf(component.getId()));
			}
			break;
		case "fixversion":
		case "affectedversion":
			for (Version version : field.equals("fixversion") ? issue.getFixVersions() : issue.getAffectedVersions())
			{
				add(ret, version.getName(), String.valueOf(version.getId()));
			}
			break;
		case "parent":
			HostIssue parent = context.fServices.getIssueManager().getHostIssue(issue.getParentId());
			if (parent != null)
			{
				add(ret, parent.getKey(), String.valueOf(parent.getId()));
			}
			break;
		case "watcher":
			for (ApplicationUser watcher : context.fServices.getWatchers().getWatchers(issue, Locale.ENGLISH))
			{
				user(ret, watcher);
			}
			break;
		default:
			// A field that is neither listed above nor a custom field's id or name gives no values
			// in this stub. As a result, is EMPTY and !~ match every issue and every other clause
			// matches none. Jira instead rejects a query that names a field that does not exist.
			customField(ret, issue, field, context);
		}
		return ret;
	}

	private static void add(List<Object> values, Object... add)
	{
		for (Object value : add)
		{
			if (value != null)
			{
				values.add(value);
			}
		}
	}

	private static void constant(List<Object> values, IssueConstant constant)
	{
		if (constant != null)
		{
			add(values, constant.getName(), constant.getId());
		}
	}

	private static void user(List<Object> values, ApplicationUser user)
	{
		if (user != null)
		{
			add(values, user.getName(), user.getKey());
		}
	}

	/** A custom field named as cf[10000], customfield_10000 or by its name. */
	private static void customField(List<Object> values, HostIssue issue, String field, Context context)
	{
		Matcher id = Pattern.compile("cf\\[(\\d+)\\]|customfield_(\\d+)").matcher(field);
		CustomField customField = null;
		if (id.matches())
		{
			customField = context.fServices.getCustomFields().getCustomFieldObject(Long.valueOf(id.group(1) != null ? id.group(1) : id.group(2)));
		}
		else
		{
			for (CustomField candidate : context.fServices.getCustomFields().getCustomFieldObjects())
			{
				if (candidate.getName().equalsIgnoreCase(field))
				{
					customField = candidate;
				}
			}
		}
		Object value = customField != null ? issue.getCustomFieldValue(customField) : null;
		for (Object one : value instanceof Collection ? (Collection<?>) value : value != null ? List.of(value) : List.<Object> of())
		{
			if (one instanceof ApplicationUser)
			{
				user(values, (ApplicationUser) one);
			}
			else
			{
				add(values, one instanceof Date || one instanceof Number ? one : one instanceof Label ? ((Label) one).getLabel() : Values.text(one));
			}
		}
	}
}
