/*
 * Checked exception with a message; processFrames catches it around SentenceParser.parse.
 */
package zenvofen;

final class ParseFailure extends Exception {

    public ParseFailure(String message) {
        super(message);
    }

}
