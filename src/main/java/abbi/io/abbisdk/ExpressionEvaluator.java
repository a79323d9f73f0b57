/*
 * Turns a textual condition into a tree of nodes and evaluates it to true or false. parse first
 * runs the text through MentionUtils.normalize. The Tokenizer then splits it into tokens, and a
 * shunting-yard pass reorders them into postfix using each operator's type and strict fields. A
 * counting pass checks operand and argument counts, and a stack pass builds the nodes. During that
 * build each function is run at once through its FilterCondition, and some results are written
 * back into a copy of the original text. Tokenizer and parse share the static case-insensitive
 * tables operators, functions and constants, and a root result above zero means true.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.PromotionRule.*;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class ExpressionEvaluator {
    //region Members

    public static class ParseResult {
        /**
         * Set from whether the root node's evaluate() is above zero.
         */
        public boolean result;
        /**
         * Holds the original text with function results substituted when any were substituted,
         * otherwise the empty string.
         */
        public final String expression;
        public final boolean hasModifiedExpression;
        public ParseResult(boolean result, String originalExpression, boolean hasModifiedExpression) {
            this.result = result;
            this.expression = originalExpression;
            this.hasModifiedExpression = hasModifiedExpression;
        }
    }

    /**
     * Tree node whose evaluate() returns an integer, where above zero means true. A leaf keeps its
     * token in value; an operator node keeps the symbol in value and its two operands in left and
     * right.
     */
    public static abstract class Node {
        public String value;
        public Node left, right;

        public Node(String val, Node lft, Node rgt)
        {
            left = lft;
            right = rgt;
            value = val;
        }

        public Node(String val)
        {
            left = right = null;
            value = val;
        }

        public Node()
        {
            left = right = null;
            value = null;
        }

        public abstract Integer evaluate();
    }

    /**
     * Unchecked exception thrown by both the tokenizer and parse on malformed input.
     */
    static public class ParseException extends RuntimeException
    {
        public ParseException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Maps each operator symbol to its implementation. Because the map is case-insensitive,
     * "contains" matches CONTAINS. parse compares the type and strict fields of these instances to
     * order the operators.
     */
    public static Map<String, ComparisonOperator> operators;
    /**
     * Maps each function name to its condition. Any token found here is treated as a call that
     * takes a parenthesised argument list.
     */
    public static final Map<String, FilterCondition> functions;
    public static final Map<String, Integer> constants;
    /**
     * Marker pushed for every "(" in the postfix list, so a function call can collect exactly the
     * nodes pushed since its opening parenthesis, even when there are none. It is always compared
     * by identity.
     */
    public static final Node EMPTY_NODE = new Node() {
        @Override
        public Integer evaluate() {
            return 0;
        }
    };

    static {
        operators = new TreeMap<String, ComparisonOperator>(String.CASE_INSENSITIVE_ORDER);
        operators.put("CONTAINS", new ListSubsetOperator(30, true));
        operators.put("&&", new NumericAndOperator(4, false));
        operators.put("||", new NumericOrOperator(2, false));
        operators.put(">", new GreaterThanOperator(10, false));
        operators.put(">=", new GreaterOrEqualOperator(10, false));
        operators.put("<", new LessThanOperator(10, false));
        operators.put("<=", new LessOrEqualOperator(10, false));
        operators.put("=", new EqualsOperator(7, false));
        operators.put("==", new IsEqualOperator(7, false));
        operators.put("!=", new NotEqualToOperator(7, false));
        operators.put("<>", new NotEqualOperator(7, false));
        operators.put("|>", new ListAnyMatchOperator(10, false));

    }

    static {
        functions = new TreeMap<String, FilterCondition>(String.CASE_INSENSITIVE_ORDER);
        functions.put("NOT", new BinaryToggleFunction(1) );
        functions.put("ELEMENT_CURRENTLY_SHOWN", new ShownRule());
        functions.put("ELEMENT_CURRENTLY_NOT_SHOWN", new NotShownRule());
        functions.put("ELEMENT_IS_EXISTS", new ClickedRule());
        functions.put("ELEMENT_IS_NOT_EXISTS", new NotClickedRule());
        functions.put("ELEMENT_WAS_INTERACTED", new EnabledFlagRule(1));
        functions.put("ELEMENT_WAS_NOT_INTERACTED", new DisabledFlagRule(0));
        functions.put("ELEMENT_IS_INTERACTED", new CooldownRule());
        functions.put("ELEMENT_WAS_SHOWN", new DismissedRule(1));
        functions.put("ELEMENT_WAS_NOT_SHOWN", new NotDismissedRule(0));
        functions.put("CAMPAIGN_WAS_SHOWN_IN_SESSION", new UserIdAllowedRule(1, 1));
        functions.put("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION", new UserIdBlockedRule(1, 0));
        functions.put("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION", new ValueAllowedRule(1, 2));
        functions.put("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION", new ValueBlockedRule(1, 2));
        functions.put("CAMPAIGN_WAS_INTERACTED_IN_SESSION", new AnyPairInSetRule(2, 1));
        functions.put("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION", new NoPairInSetRule(2, 0));
        functions.put("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION", new AnyPairInOtherSetRule(2, 2));
        functions.put("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION", new NoPairInOtherSetRule(2, 2));
        functions.put("GOAL_REACHED", new JsonConditionRule());
        functions.put("VISITED_VIEW", new WhitelistedRule(1));
        // Names starting with '!' are read whole by the Tokenizer's '!' branch, not as NOT
        // followed by a name.
        functions.put("!VISITED_VIEW", new NotWhitelistedRule(0));
        functions.put("VIEW", new BlacklistedRule());
        functions.put("!VIEW", new NotBlacklistedRule());
        functions.put("SCHEDULE", new ScheduleFunction(2));
        functions.put("TIME_METRIC", new TimeMetricFunction(1));
        functions.put("IN_LIST", new ListMatchRule(2, 2));
        functions.put("!IN_LIST", new ListMismatchRule(2, 2));
    }

    static {
        // TRUE and FALSE, in any case, become number leaves 1 and 0.
        constants = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        constants.put("TRUE", 1);
        constants.put("FALSE", 0);
    }

    //endregion

    //region Tokenizer Class

    static public class Tokenizer implements Iterator<String>
    {
        /**
         * Index in input of the next unread character. parse also moves it forward directly when
         * it reads raw function arguments.
         */
        public int position = 0;
        /**
         * Last token returned, used to decide whether a '-' starts a negative number; parse also
         * sets it after reading a raw argument.
         */
        public String previousToken;
        public final String input;

        public Tokenizer(String expression)
        {
            // Trimming leaves no trailing whitespace, so whenever hasNext() is true, next() still
            // finds a non-blank character.
            input = expression.trim();
        }

        @Override
        public boolean hasNext() {
            return position < input.length();
        }

        @Override
        public String next() {
            String nextToken;
            StringBuilder strb = new StringBuilder();
            if(position < input.length()) {
                char c = input.charAt(position);
                while (Character.isWhitespace(c) && position < input.length())
                    c = input.charAt(++position);
                // A quoted string becomes one token with both quotes and any inner spaces kept,
                // e.g. 'a b'. An unterminated quote runs to the end of the input.
                if (c == '\'') {
                    strb.append(c);
                    position++;
                    do
                    {
                        if(position < input.length())
                        {
                            c = input.charAt(position);
                            strb.append(input.charAt(position++));
                        }
                        else
                            break;
                    }
                    while (c != '\'');
                }
                else if(c == '[')
                {
                    strb.append(c);
                    position++;
                    do
                    {
                        if(position < input.length())
                        {
                            c = input.charAt(position);
                            strb.append(input.charAt(position++));
                        }
                        else
                            break;
                    }
                    while (c != ']');
                }
                //check if is symbol number
                else if(Character.isDigit(c))
                {
                    // Reads digits, letters and dots, plus a sign only directly after e/E. So
                    // "1.5e-3" is one token, and "10abc" is one token that isNumber later rejects.
                    while ((Character.isDigit(c) || Character.isLetter(c) || c == '.' || c == 'e' || c == 'E'
                            || (c == '-' && strb.length() > 0 && ('e' == strb.charAt(strb.length()-1) || 'E' == strb.charAt(strb.length() - 1)))
                            || (c == '+' && strb.length() > 0 && ('e' == strb.charAt(strb.length()-1) || 'E' == strb.charAt(strb.length() - 1))))
                            && position < input.length()) {
                        strb.append(input.charAt(position++));
                        if(position == input.length()) c = 0;
                        else
                            c = input.charAt(position);
                    }
                }
                //check if is negative number
                else if((c == '-') && Character.isDigit(((position < input.length() - 1)) ? input.charAt(position + 1) : 0) &&
                        ("(".equals(previousToken) || ",".equals(previousToken) || previousToken == null || operators.containsKey(previousToken)))
                {
                    strb.append('-');
                    position++;
                    // The recursive call reads the digits; this call then records the combined
                    // token as previousToken.
                    strb.append(next());
                }
                //check if is symbol id
                else if (Character.isLetter(c) || c == '_' || c == '@' || c == '.')
                {
                    while ((Character.isLetter(c) || Character.isDigit(c) || c == '_' || c == '@' || c == '.') && position < input.length()) {
                        strb.append(input.charAt(position++));
                        if(position == input.length()) c = 0;
                        else
                            c = input.charAt(position);
                    }
                }
                //check if is a negated function name or a plain negation
                else if ((c == '!') && (position + 1 >= input.length() || input.charAt(position + 1) != '=')) {
                    boolean found = false;
                    for (String key : functions.keySet().toArray(new String[0])) {
                        if((input.length() > position + key.length()) && (input.substring(position, position + key.length()).equals(key))) {
                            found = true;
                            strb.append(key);
                            position = position + key.length();
                        }
                    }
                    if(!found)
                    {
                        strb.append("NOT");
                        ++position;
                    }
                }
                //check if is parenthesis or comma
                else if(c == '(' || c == ')' || c == ',')
                {
                    strb.append(c);
                    position++;
                }
                //otherwise read an operator
                else
                {
                    // Collects a run of symbol characters and stops early when the next character
                    // is '-'. So "<-5" yields "<" and then the negative number -5.
                    while (!Character.isLetter(c) && !Character.isDigit(c) && c != '_' && !Character.isWhitespace(c) && c != '(' && c !=')' && c != ',' && position < input.length())
                    {
                        strb.append(input.charAt(position));
                        position++;
                        if(position == input.length()) c = 0;
                        else
                            c = input.charAt(position);
                        if(c == '-')
                            break;
                    }
                    // The reported position is 1-based at the run's start: in "a ?? b" position
                    // ends at 4, and 4 - 2 + 1 = 3.
                    if(!operators.containsKey(strb.toString()))
                        throw new ParseException("Unknown operator '" + strb + "' at position " + (position - strb.length() + 1));
                }
                nextToken = strb.toString();
            }
            else
                nextToken = null;
            // Set to null once the input is exhausted.
            previousToken = nextToken;
            return nextToken;
        }

        @Override
        public void remove() {
            throw new ParseException("remove() not supported");
        }
    }

    //endregion

    //region Main Implementation

    public final boolean isNumber(String token)
    {
        // Rejects a lone sign or a leading e/E, then accepts any token made only of digits, signs,
        // dots and e/E. This checks characters, not numeric form, so "1.2.3" passes.
        if(token.charAt(0) == '-' && token.length() == 1)
            return false;
        else if(token.charAt(0) == '+' && token.length() == 1)
            return false;
        else if(token.charAt(0) == 'e' || token.charAt(0) == 'E')
            return false;
        for (char c:token.toCharArray())
        {
            if(!Character.isDigit(c) && c != '-' && c != '.' && c != 'e' && c != 'E' && c != '+')
                return false;
        }
        return true;
    }

    /**
     * Runs in three passes over one token list: shunting-yard into output, count validation, then
     * tree building and evaluation.
     */
    public ParseResult parse(String expression) {
        // Kept unnormalized because substitutions are made in this text, while call names are
        // searched for in the normalized one.
        String originalExpression = expression;
        boolean isModifiedExpression = false;
        expression = MentionUtils.normalize(expression);
        List<String> output = new ArrayList<String>();
        Stack<String> stack = new Stack<String>();
        String token;
        Tokenizer tokenizer = new Tokenizer(expression);
        int stringConstantLevel = 0;
        String lastFunction = null;
        // parse's own record of the last significant token, kept apart from the tokenizer's.
        String previousToken = null;

        while (tokenizer.hasNext()) {
            token = tokenizer.next();
            if(token == null)
                continue;
            // Operands go straight to output: quoted strings, bracket lists, numeric-looking
            // tokens and TRUE/FALSE.
            if (token.startsWith("'") && token.endsWith("'") || token.startsWith("[") && token.endsWith("]") ||
                    isNumber(token) || constants.containsKey(token)) {
                output.add(token);
            } else if (functions.containsKey(token.toUpperCase(Locale.ROOT))) {
                // The name waits on the stack and moves to output after its closing ')'.
                stack.push(token);
                lastFunction = token;
            } else if ((Character.isLetter(token.charAt(0)) || Character.isDigit(token.charAt(0))) && !operators.containsKey(token)) {
                previousToken = token;
                output.add(token);
                continue;
            } else if (",".equals(token)) {
                if (previousToken != null && operators.containsKey(previousToken)) {
                    throw new ParseException("Missing parameter(s) for operator " + previousToken + " at character position "
                            + (tokenizer.position - 1 - previousToken.length()));
                }
                // Pops operators back to the enclosing '(' so each argument is complete before the
                // next one starts; a comma outside any parentheses throws.
                while (!stack.isEmpty() && !"(".equals(stack.peek())) {
                    output.add(stack.pop());
                }
                if (stack.isEmpty()) {
                    throw new ParseException("Parse error for function '" + lastFunction + "'");
                }
            } else if (operators.containsKey(token)) {
                // An operator right after '(' or ',' has no left operand.
                if (",".equals(previousToken) || "(".equals(previousToken)) {
                    throw new ParseException("Missing parameter(s) for operator " + token + " at character position "
                            + (tokenizer.position - token.length()));
                }
                ComparisonOperator o1 = operators.get(token);
                String token2 = stack.isEmpty() ? null : stack.peek();
                // Standard precedence pop: a stacked operator moves to output when its type is
                // higher than the incoming one's, or equal when the incoming one is strict. For
                // example, a stacked type 10 is popped before an incoming type 4 is pushed.
                while (token2 != null
                        && operators.containsKey(token2)
                        && ((o1.strict && o1.type <= operators.get(token2).type) ||
                        o1.type < operators.get(token2).type)) {
                    output.add(stack.pop());
                    token2 = stack.isEmpty() ? null : stack.peek();
                }
                previousToken = token;
                stack.push(previousToken);
                continue;
            } else if ("'".equals(token)) {
                if (stringConstantLevel > 0) {
                    stringConstantLevel = 0;
                    output.add(stack.pop());
                } else
                    stringConstantLevel++;
            } else if ("(".equals(token)) {
                if(previousToken != null) {
                    // A number directly before '(' means an operator is missing, e.g. "5(".
                    if(isNumber(previousToken))
                        throw new ParseException("Missing operator at character position " + tokenizer.position);
                    if (functions.containsKey(previousToken.toUpperCase(Locale.ROOT))) {
                        // Only a call's '(' is copied to output, where it later becomes
                        // EMPTY_NODE. A grouping '(' lives only on the stack.
                        output.add(token);
                        FilterCondition filterCondition = functions.get(previousToken.toUpperCase(Locale.ROOT));
                        // For these functions the raw text up to the next ')' becomes a single
                        // argument, so spaces and symbols stay literal: F(a b>c) gives "a b>c".
                        // The ')' itself is left for the tokenizer.
                        if(filterCondition != null && filterCondition.isTargetType())
                        {
                            //Read entire string possibly containing special chars
                            StringBuilder strb = new StringBuilder();
                            while ((tokenizer.position < tokenizer.input.length()) && (tokenizer.input.charAt(tokenizer.position) != ')'))
                                strb.append(tokenizer.input.charAt(tokenizer.position++));
                            tokenizer.previousToken = strb.toString();
                            output.add(tokenizer.previousToken);
                        }
                    }
                }
                previousToken = token;
                stack.push(previousToken);
                continue;
            } else if (")".equals(token)) {
                if (previousToken != null && operators.containsKey(previousToken)) {
                    throw new ParseException("Missing parameter(s) for operator " + previousToken + " at character position "
                            + (tokenizer.position - 1 - previousToken.length()));
                }
                // Pops operators down to the matching '(' and discards it. If a function name sits
                // beneath, it follows, so "F(a,b)" becomes "( a b F".
                while (!stack.isEmpty() && !"(".equals(stack.peek())) {
                    output.add(stack.pop());
                }
                if (stack.isEmpty()) {
                    throw new ParseException("Mismatched parentheses");
                }
                stack.pop();
                if (!stack.isEmpty() && functions.containsKey(stack.peek().toUpperCase(Locale.ROOT))) {
                    output.add(stack.pop());
                }
            }
            previousToken = token;
        }
        // Any parenthesis still stacked is unmatched, and only operators may remain.
        while (!stack.isEmpty()) {
            token = stack.pop();
            if ("(".equals(token) || ")".equals(token) || "'".equals(token)) {
                throw new ParseException("Mismatched parentheses");
            }
            if (!operators.containsKey(token)) {
                throw new ParseException("Unknown operator or function: " + token);
            }
            output.add(token);
        }
        // Keeps one operand count per open call scope, with the bottom entry for the top level.
        // For "F(a,b) && x", output "( a b F x &&" gives [0] → [0,0] → [0,1] → [0,2] → F checks 2
        // and leaves [1] → [2] → && leaves [1].
        Stack<Integer> new_stack = new Stack<Integer>();
        // numbers of params
        new_stack.push(0);
        for (String t : output) {
            if (operators.containsKey(t)) {
                // An operator consumes two operands and leaves one, for a net change of -1.
                if (new_stack.peek() < 2) {
                    throw new ParseException("Missing parameter(s) for operator " + t);
                }
                int idx = new_stack.size() - 1;
                new_stack.set(idx, (new_stack.peek() - 1));
            } else if (!constants.containsKey(t) && (functions.containsKey(t.toUpperCase(Locale.ROOT)) || "(".equals(t))) {

                if(functions.containsKey(t.toUpperCase(Locale.ROOT))) {
                    FilterCondition newFunctionWrapper = functions.get(t.toUpperCase(Locale.ROOT));
                    int n = new_stack.pop();
                    // A negative numOfArguments skips the count check.
                    if (newFunctionWrapper != null && newFunctionWrapper.numOfArguments >= 0 && n != newFunctionWrapper.numOfArguments) {
                        throw new ParseException("Function " + t + " expected " + newFunctionWrapper.numOfArguments + " parameters, got " + n);
                    }
                    if (new_stack.size() > 0) {
                        int idx = new_stack.size() - 1;
                        new_stack.set(idx, new_stack.peek() + 1);
                    } else {
                        throw new ParseException("Too many function calls, maximum scope exceeded");
                    }
                }
                else
                    new_stack.push(0);
            } else {
                int idx = new_stack.size() - 1;
                new_stack.set(idx, (new_stack.peek() + 1));
            }
        }
        // Valid only when every call scope has closed and exactly one value remains.
        if (new_stack.size() > 1) {
            throw new ParseException("Too many unhandled function parameter lists");
        } else if (new_stack.peek() > 1) {
            throw new ParseException("Too many numbers or variables");
        } else if (new_stack.peek() < 1) {
            throw new ParseException("Empty expression");
        }

        // Rebuilds the tree from postfix with a node stack; the count pass above has already
        // checked the operand counts.
        Stack<Node> nodesStack = new Stack<Node>();
        for (String t : output) {
            if (operators.containsKey(t)) {
                // arg1 is popped first, so the operand written later becomes the left child.
                Node arg1 = nodesStack.pop();
                Node arg2 = nodesStack.pop();
                Node op = new BinaryOperatorNode(t, arg1, arg2);
                nodesStack.push(op);
            } else if (constants.containsKey(t)) {
                Node num = new NumberNode(constants.get(t).toString());
                nodesStack.push(num);
            } else if (functions.containsKey(t.toUpperCase(Locale.ROOT))) {
                FilterCondition newFunctionWrapper = functions.get(t.toUpperCase(Locale.ROOT));
                if(newFunctionWrapper == null)
                    continue;
                List<Node> list = new ArrayList<>(newFunctionWrapper.numOfArguments < 0 ? 0 : newFunctionWrapper.numOfArguments);
                //the is EMPTY_NODE to differ functions with no params
                while (!nodesStack.isEmpty() && nodesStack.peek() != EMPTY_NODE) {
                    list.add(0, nodesStack.pop());
                }
                if (nodesStack.peek() == EMPTY_NODE)
                    nodesStack.pop();
                Node condNode = newFunctionWrapper.process(list);
                nodesStack.push(condNode);
                // Each function is evaluated as soon as it is built, independent of the final
                // result.
                boolean result = condNode.evaluate() > 0;
                // Substitution runs when the condition is enabled and its duration allows it: 2
                // always, 1 only on true, 0 only on false.
                if (newFunctionWrapper.enabled && (newFunctionWrapper.duration == 2 || (newFunctionWrapper.duration == 1 && result) || (newFunctionWrapper.duration == 0 && !result))) {
                    try {
                        // Rebuilds the call text as name(arg1,arg2), joined by commas with no
                        // spaces, to search for in the normalized expression.
                        StringBuilder sb = new StringBuilder(list.size() > 0 ? list.get(0).value : "");
                        if(list.size() > 1)
                        {
                            for(int i = 1; i < list.size(); i++) {
                                sb.append(",");
                                sb.append(list.get(i).value);
                            }
                        }
                        String name = String.format("%s(%s)", t, sb);
                        if(expression.contains(name)) {
                            String temp = expression.substring(0, expression.indexOf(name));
                            // The joining operator is "&&" if the original has one, otherwise "||"
                            // if present, otherwise empty.
                            String operator = !originalExpression.contains("&&") ? (originalExpression.contains("||") ? "||" : "") : "&&";
                            // Counts joining operators before the call to find which clause of the
                            // original to replace.
                            int c = temp.split(Pattern.quote(operator), -1).length - 1;
                            int i = 0;
                            // Each step skips an operator plus one following character. Example,
                            // with normalization leaving "A(x) && B(y)" unchanged: for B, one "&&"
                            // precedes it, so i = 5 + 2 + 1 = 8.
                            for(int j = 0; j < c; j++)
                                i = originalExpression.indexOf(operator, i) + operator.length() + 1;
                            // The clause ends one character before the next operator, or at the
                            // end of the text. In the example end = 12, so "B(y)" becomes "TRUE".
                            int end = originalExpression.indexOf(operator, i);
                            if(end > 0) end--;
                            else end = originalExpression.length();
                            // String.replace swaps every occurrence of that span, not just this
                            // clause.
                            originalExpression = originalExpression.replace(originalExpression.substring(i, end),
                                    Boolean.toString(result).toUpperCase());
                            isModifiedExpression = true;
                        }
                    }
                    catch (Exception e)
                    {
                        // A failed rewrite is only logged; the evaluation result is unaffected.
                        SynoTorLog.error("failed to modify expression" + e);
                    }
                }
            } else if ("(".equals(t)) {
                nodesStack.push(EMPTY_NODE);
            } else {
                // Any other token, including plain numbers, becomes a leaf. Numeric text parses as
                // an int, giving 0 if it doesn't fit, e.g. "1.5"; other text evaluates to its
                // String.hashCode.
                Node val = new Node(t) {
                    public Integer evaluate() {
                        if (value == null) return 0;
                        else if (isNumber(value)) {
                            try {
                                return Integer.parseInt(value);
                            } catch (Exception e) {
                                return 0;
                            }
                        } else return value.hashCode();
                    }
                };
                nodesStack.push(val);
            }
        }
        // The root is the last node left on the stack.
        boolean isValid = nodesStack.pop().evaluate() > 0;
        SynoTorLog.verboseStage(3, "Expression before eval: %s\nExpression after eval: %s", expression, isValid);
        // The expression is "" unless at least one substitution was made.
        return new ParseResult(isValid, !isModifiedExpression ? "" : originalExpression, isModifiedExpression);
    }

    //endregion
}
