/*
 * Splits text around regex matches and can keep each matched delimiter as its own element; unlike
 * String.split, it keeps trailing empty pieces.
 */
package client;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Splitter {
    private final Pattern DEFAULT_PATTERN = Pattern.compile("\\s+");
    private Pattern pattern;
    private boolean keep_delimiters;
    public Splitter(Pattern pattern_obj, boolean keep_delimiters) {
        this.pattern = pattern_obj;
        this.keep_delimiters = keep_delimiters;
    }

    public Splitter (String pattern, boolean keep_delimiters) {
        this( Pattern.compile( (pattern==null)? "":pattern ) , keep_delimiters );
    }

    /**
     * Example with pattern "," and keep_delimiters true: "a,b," gives a, ",", b, ",", and an empty
     * last element. A null input is treated as an empty string.
     */
    public String[] split(String input) {
        if( input==null )
            input ="";
        LinkedList<String> split_list = new LinkedList<String>();
        Matcher match = pattern.matcher(input);
        int last_index = 0;

        while( match.find() ) {
            String word = input.substring(last_index, match.start() );
            split_list.add(word);
            if( keep_delimiters ) {
                split_list.add(match.group());
            }
            last_index = match.end();
        }
        split_list.add( input.substring(last_index) );
        return split_list.toArray( new String[ split_list.size() ] );
    }
}
