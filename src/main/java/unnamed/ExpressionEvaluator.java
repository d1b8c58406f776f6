/*
 * Evaluates integer arithmetic read one character at a time: evaluateWithValue substitutes a value
 * for each g, toPostfix turns the infix text into postfix with tokens joined by "n", and evaluate
 * folds that postfix on a stack. Operator supplies the operator set, precedence and arithmetic.
 * Digits written next to each other stay in one token, so "12+3" becomes "12n3n+" and evaluates to
 * 15.
 */
package unnamed;

import java.util.Stack;

public final class ExpressionEvaluator {
  // Replaces every "g" in the expression with the given value, then evaluates it
  public static final int evaluateWithValue(String expr, int value) {
    if (expr == null) {
      return 0;
    }
    expr = expr.trim();
    if (expr == null || expr.equals("")) {
      return 0;
    }
    // Each "g" is replaced by the decimal value in brackets, so a sign before "g" negates a negative
    // value too; i moves past only one character, so the value is scanned again but holds no "g".
    for (int i = 0; i < expr.length(); ) {
      String ch = expr.substring(i, i + 1);
      if (ch.equals("g")) {
        String prefix = expr.substring(0, i) + "(" + value + ")";
        String suffix = "";
        if (i != expr.length()) {
          suffix = expr.substring(i + 1, expr.length());
        }
        i++;
        expr = prefix + suffix;
      } else {
        i++;
      }
    }

    return evaluate(expr);
  }

  public static final int evaluate(String expr) {
    expr = toPostfix(expr);
    if (expr == null) {
      throw new IllegalArgumentException("Expression is null!");
    }
    // Malformed postfix makes pop throw EmptyStackException, and a token that is not a number
    // makes parseInt throw NumberFormatException.
    String token[] = DrawUtil.splitText(expr, "n");
    Stack stack = new Stack();
    for (int i = 0; i < token.length; i++) {
      if (!Operator.isOperator(token[i])) {
        stack.push(token[i]);
      } else {
        Operator operator = Operator.find(token[i]);
        // The right operand is popped first, so "8n3n-" computes apply(8, 3).
        int num2 = Integer.parseInt(stack.pop().toString());
        int num1 = Integer.parseInt(stack.pop().toString());
        String answer = String.valueOf(operator.apply(num1, num2));
        stack.push(answer);
      }
    }

    return Integer.parseInt(stack.pop().toString());
  }

  public static final String toPostfix(String source) {
    if (source == null) {
      return null;
    }
    String tokens[] = new String[source.length()];
    for (int i = 0; i < tokens.length; i++) {
      tokens[i] = source.substring(i, i + 1);
    }

    Stack stack = new Stack();
    StringBuffer postfix = new StringBuffer(tokens.length);
    // separatorPending delays the "n" until the next non-space character so that the digits of one
    // number are never split; canBeSign marks the places where + or - starts a number, which are
    // the start of the text and the point after an operator.
    boolean separatorPending = false;
    boolean canBeSign = true;
    for (int i = 0; i < tokens.length; i++) {
      String token = tokens[i];
      if (token.equals(" ")) {
        continue;
      }
      if (separatorPending) {
        postfix.append("n");
        separatorPending = false;
      }
      // A sign is joined to the digits that follow, so "2*(-3)" gives "2n-3n*".
      if (isSign(token) && canBeSign) {
        postfix.append(token);
        // A sign before "(" negates the whole group: it is written as -1 times the group, the
        // "*" binding tighter than any operator before it.
        if (i + 1 < tokens.length && isOpenParen(tokens[i + 1])) {
          postfix.append("1");
          separatorPending = true;
          stack.push("*");
        }
      } else if (isInteger(token)) {
        canBeSign = false;
        postfix.append(token);
      } else if (isOpenParen(token)) {
        stack.push(token);
      } else if (isCloseParen(token)) {
        canBeSign = false;
        // Pops operators back to the matching "(" and then discards the parenthesis itself.
        while (!stack.peek().equals("(")) {
          postfix.append("n");
          postfix.append(stack.pop());
        }
        stack.pop();
      } else {
        // Any other character still asks for a separator, but only operators are pushed; all other
        // characters are dropped.
        separatorPending = true;
        if (Operator.isOperator(token)) {
          canBeSign = true;
          if (stack.isEmpty() || stack.peek() == "(") {
            stack.push(token);
          } else {
            // Operators of equal or higher precedence already on the stack are emitted first,
            // which makes equal-precedence operators left-associative: "8-3-2" yields "8n3n-n2n-",
            // which evaluates to 3.
            int precInner = Operator.precedenceOf(token);
            while (!stack.isEmpty()
                && Operator.precedenceOf(stack.peek()) >= precInner) {
              postfix.append("n");
              postfix.append(stack.pop());
            }
            stack.push(token);
          }
        }
      }
    }
    // The remaining operators are emitted in stack order, top first.
    while (!stack.isEmpty()) {
      postfix.append("n");
      postfix.append(stack.pop());
    }
    return postfix.toString();
  }

  private static final boolean isSign(String string) {
    if (string.equals("-") || string.equals("+")) {
      return true;
    }
    return false;
  }

  /**
   * Only single characters reach this check, so it accepts a single digit character and rejects a
   * bare sign.
   */
  private static final boolean isInteger(String string) {
    try {
      Integer.parseInt(string);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static final boolean isOpenParen(String string) {
    return string.equals("(");
  }

  private static final boolean isCloseParen(String string) {
    return string.equals(")");
  }
}
