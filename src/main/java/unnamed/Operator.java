/*
 * Keeps a table of five binary integer operators, keyed by their one-character symbol, each with a
 * precedence rank. The static block builds each operator, and each one adds itself to the table,
 * so lookups work as soon as the class is loaded. Callers use isOperator or find to test tokens
 * and precedenceOf to rank them.
 */
package unnamed;

import java.util.Hashtable;

public abstract class Operator {
   public int precedence;
   public String symbol;
   private static Hashtable registry = new Hashtable();

   // each operator registers itself on construction
   static {
      new Operator('+', 100) {
         public final int apply(int left, int right) {
            return left + right;
         }
      };
      new Operator('-', 100) {
         public final int apply(int left, int right) {
            return left - right;
         }
      };
      new Operator('*', 200) {
         public final int apply(int left, int right) {
            return left * right;
         }
      };
      // Java integer division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3. A zero
      // right operand throws ArithmeticException.
      new Operator('/', 200) {
         public final int apply(int left, int right) {
            return left / right;
         }
      };
      new Operator('^', 300) {
         public final int apply(int left, int right) {
            return 0;
         }
      };
   }

   /**
    * The private constructor limits operators to the anonymous subclasses in this class. A later
    * symbol that matches an earlier one replaces it in the table.
    */
   private Operator(char symbol, int precedence) {
      this.symbol = String.valueOf(symbol);
      this.precedence = precedence;
      this.register(this);
   }

   public abstract int apply(int left, int right);

   private final void register(Operator operator) {
      registry.put(operator.symbol, operator);
   }

   /**
    * An unknown key gives 0, below every registered rank.
    */
   public static final int precedenceOf(Object key) {
      Operator operator;
      return (operator = (Operator)registry.get(key)) != null?operator.precedence:0;
   }

   public static final boolean isOperator(String token) {
      if(token.length() > 1) {
         return false;
      } else {
         return find(token) != null;
      }
   }

   /**
    * A token longer than one character gives null without a lookup. An empty token finds nothing
    * and also gives null.
    */
   public static final Operator find(String token) {
      return token.length() > 1?null:(Operator)registry.get(token);
   }
}
