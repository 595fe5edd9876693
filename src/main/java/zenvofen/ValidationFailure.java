/*
 * Checked exception with a message; processFrames catches it around SentenceParser.parse.
 */
package zenvofen;

final class ValidationFailure extends Exception {

    public ValidationFailure(String message) {
        super(message);
    }

}
