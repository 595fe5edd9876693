/*
 * Splits a string at commas, returning only tokens followed by a comma, so any text after the last
 * comma is never returned.
 */
package zenvofen;

import java.util.NoSuchElementException;

final class CommaTokenizer
{
    private int pos;
    private int end;
    private String str;
    
    public CommaTokenizer(final String s) {
        this.str = s;
        this.pos = 0;
        // A null string throws NullPointerException here.
        this.end = this.str.indexOf(",", this.pos);
    }
    
    private boolean hasMore() {
        return this.end != -1 && this.pos <= this.end;
    }
    
    public final String nextToken() throws NoSuchElementException {
        if (!this.hasMore()) {
            throw new NoSuchElementException();
        }
        // For "a,,b," this yields "a", then an empty token, then "b", and then throws
        // NoSuchElementException.
        final String token = this.str.substring(this.pos, this.end);
        this.pos = this.end + 1;
        this.end = this.str.indexOf(",", this.pos);
        return token;
    }
}
