/*
 * Integer codes for the kinds of conversation; the private constructors keep both classes from
 * being instantiated.
 */
package app.optional.im;

public final class ConversationTypeConst {
    private ConversationTypeConst() {
    }

    public static final class Type {
        public static final int SINGLE = 1;
        public static final int GROUP = 2;
        public static final int BROADCAST = 4;

        private Type() {
        }
    }
}
