/*
 * Stand-in written for this project: a small working replacement of the commercial OptQuest optimizer's API, with
 * only the members that ExperimentOptimization calls (the library itself is served by no registry). Not the
 * vendor's code.
 */
package com.opttek.optquest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reader and evaluator of a string constraint: {@code expression op expression}. Also tells whether the formula is
 * linear in the variables (degree 0 or 1).
 */
final class Expression {

	/** A compiled sub-expression over the variable values. */
	private interface Node {
		double eval(double[] x);
	}

	/** A node and its degree in the variables: 0 constant, 1 linear, 2 anything else. */
	private static final class Term {
		final Node node;
		final int degree;

		Term(Node node, int degree) {
			this.node = node;
			this.degree = degree;
		}
	}

	/** -2: <, -1: <=, 0: =, 1: >=, 2: > */
	final int op;
	final boolean linear;
	private final Node lhs;
	private final Node rhs;

	private final String text;
	private final Map<String, Integer> names;
	private int pos;

	/**
	 * Reads the constraint. Names not in the map are an error; with a null map every name is accepted (syntax check
	 * only, the result is not to be evaluated).
	 */
	Expression(String text, Map<String, Integer> names) {
		if (text == null) {
			throw error("String constraint has no equation");
		}
		this.text = text;
		this.names = names;
		Term l = sum();
		skipSpaces();
		int o;
		if (text.startsWith("<=", pos) || text.startsWith("=<", pos)) {
			o = -1; pos += 2;
		} else if (text.startsWith(">=", pos) || text.startsWith("=>", pos)) {
			o = 1; pos += 2;
		} else if (text.startsWith("==", pos)) {
			o = 0; pos += 2;
		} else if (text.startsWith("=", pos)) {
			o = 0; pos++;
		} else if (text.startsWith("<", pos)) {
			o = -2; pos++;
		} else if (text.startsWith(">", pos)) {
			o = 2; pos++;
		} else {
			throw error("Expected <=, >=, =, < or > at position " + pos + " in \"" + text + "\"");
		}
		Term r = sum();
		skipSpaces();
		if (pos < text.length()) {
			throw error("Unexpected '" + text.charAt(pos) + "' at position " + pos + " in \"" + text + "\"");
		}
		op = o;
		lhs = l.node;
		rhs = r.node;
		linear = Math.max(l.degree, r.degree) <= 1;
	}

	/** Left side minus right side. */
	double difference(double[] x) {
		return lhs.eval(x) - rhs.eval(x);
	}

	/** Whether the constraint holds at x, with a small relative tolerance (strict comparisons need a clear margin). */
	boolean holds(double[] x) {
		double a = lhs.eval(x), b = rhs.eval(x), d = a - b;
		double tol = 1e-9 * (1 + Math.abs(a) + Math.abs(b));
		switch (op) {
		case -2: return d < -tol;
		case -1: return d <= tol;
		case 0: return Math.abs(d) <= tol;
		case 1: return d >= -tol;
		default: return d > tol;
		}
	}

	private static COptQuestException error(String message) {
		return new COptQuestException(-40, message);
	}

	private void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private boolean accept(char c) {
		skipSpaces();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private Term sum() {
		Term t = product();
		while (true) {
			if (accept('+')) {
				Node a = t.node, b;
				Term u = product();
				b = u.node;
				t = new Term(x -> a.eval(x) + b.eval(x), Math.max(t.degree, u.degree));
			} else if (accept('-')) {
				Node a = t.node, b;
				Term u = product();
				b = u.node;
				t = new Term(x -> a.eval(x) - b.eval(x), Math.max(t.degree, u.degree));
			} else {
				return t;
			}
		}
	}

	private Term product() {
		Term t = unary();
		while (true) {
			if (accept('*')) {
				Node a = t.node;
				Term u = unary();
				Node b = u.node;
				t = new Term(x -> a.eval(x) * b.eval(x), Math.min(2, t.degree + u.degree));
			} else if (accept('/')) {
				Node a = t.node;
				Term u = unary();
				Node b = u.node;
				t = new Term(x -> a.eval(x) / b.eval(x), u.degree == 0 ? t.degree : 2);
			} else {
				return t;
			}
		}
	}

	private Term unary() {
		if (accept('-')) {
			Term t = unary();
			Node a = t.node;
			return new Term(x -> -a.eval(x), t.degree);
		}
		if (accept('+')) {
			return unary();
		}
		Term t = primary();
		if (accept('^')) {
			Node a = t.node;
			Term u = unary(); // right-associative; binds tighter than a leading minus on its left
			Node b = u.node;
			return new Term(x -> Math.pow(a.eval(x), b.eval(x)), t.degree == 0 && u.degree == 0 ? 0 : 2);
		}
		return t;
	}

	private Term primary() {
		skipSpaces();
		if (pos >= text.length()) {
			throw error("Unexpected end of \"" + text + "\"");
		}
		char c = text.charAt(pos);
		if (accept('(')) {
			Term t = sum();
			if (!accept(')')) {
				throw error("Missing ')' at position " + pos + " in \"" + text + "\"");
			}
			return t;
		}
		if (Character.isDigit(c) || c == '.') {
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
				int p = pos + 1;
				if (p < text.length() && (text.charAt(p) == '+' || text.charAt(p) == '-')) {
					p++;
				}
				if (p < text.length() && Character.isDigit(text.charAt(p))) {
					pos = p;
					while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
						pos++;
					}
				}
			}
			final double v;
			try {
				v = Double.parseDouble(text.substring(start, pos));
			} catch (NumberFormatException e) {
				throw error("Bad number \"" + text.substring(start, pos) + "\" in \"" + text + "\"");
			}
			return new Term(x -> v, 0);
		}
		if (Character.isJavaIdentifierStart(c)) {
			int start = pos;
			while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos))) {
				pos++;
			}
			String name = text.substring(start, pos);
			if (accept('(')) {
				return function(name);
			}
			Integer index = names == null ? Integer.valueOf(0) : names.get(name);
			if (index != null) {
				final int i = index;
				return new Term(x -> x[i], 1);
			}
			if (name.equals("pi")) {
				return new Term(x -> Math.PI, 0);
			}
			if (name.equals("e")) {
				return new Term(x -> Math.E, 0);
			}
			throw error("Unknown variable \"" + name + "\" in \"" + text + "\"");
		}
		throw error("Unexpected '" + c + "' at position " + pos + " in \"" + text + "\"");
	}

	private Term function(String name) {
		List<Term> args = new ArrayList<>();
		if (!accept(')')) {
			do {
				args.add(sum());
			} while (accept(','));
			if (!accept(')')) {
				throw error("Missing ')' after the arguments of " + name + " in \"" + text + "\"");
			}
		}
		int degree = 0;
		for (Term t : args) {
			degree = Math.max(degree, t.degree);
		}
		degree = degree == 0 ? 0 : 2;
		final Node a = args.size() > 0 ? args.get(0).node : null;
		final Node b = args.size() > 1 ? args.get(1).node : null;
		final int n = "min".equals(name) || "max".equals(name) || "pow".equals(name) ? 2 : 1;
		if (args.size() != n) {
			throw error(name + " takes " + n + " argument(s) in \"" + text + "\"");
		}
		Node f;
		switch (name) {
		case "abs": f = x -> Math.abs(a.eval(x)); break;
		case "sqrt": f = x -> Math.sqrt(a.eval(x)); break;
		case "exp": f = x -> Math.exp(a.eval(x)); break;
		case "log": f = x -> Math.log(a.eval(x)); break;
		case "log10": f = x -> Math.log10(a.eval(x)); break;
		case "sin": f = x -> Math.sin(a.eval(x)); break;
		case "cos": f = x -> Math.cos(a.eval(x)); break;
		case "tan": f = x -> Math.tan(a.eval(x)); break;
		case "floor": f = x -> Math.floor(a.eval(x)); break;
		case "ceil": f = x -> Math.ceil(a.eval(x)); break;
		case "min": f = x -> Math.min(a.eval(x), b.eval(x)); break;
		case "max": f = x -> Math.max(a.eval(x), b.eval(x)); break;
		case "pow": f = x -> Math.pow(a.eval(x), b.eval(x)); break;
		default: throw error("Unknown function \"" + name + "\" in \"" + text + "\"");
		}
		return new Term(f, degree);
	}
}
