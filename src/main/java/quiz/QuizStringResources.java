/*
 * Collects six string resource ids in QuizStringKeys as constants copied from the generated R
 * class, so callers refer to them through this holder. Both classes have private constructors and
 * serve only as namespaces.
 */
package quiz;

/** Resource ids the code reads through this class, taken from the generated R. */
public final class QuizStringResources {

    private QuizStringResources() {
    }

    public static final class QuizStringKeys {

        private QuizStringKeys() {
        }

        public static final int jokerUsedTitle = R.string.jokerUsedTitle;
        public static final int jokerUsedMessage = R.string.jokerUsedMessage;
        public static final int demotedTitle = R.string.demotedTitle;
        public static final int demotedMessage = R.string.demotedMessage;
        public static final int promotedMessage = R.string.promotedMessage;
        public static final int stayMessage = R.string.stayMessage;
    }
}
