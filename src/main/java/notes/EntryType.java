/*
 * String codes stored as an entry's type; notes use the empty code.
 */
package notes;

public interface EntryType
{
    String NOTES =  "";
    String MEETING =  "M";
    String LEAVE =  "L";
    String REMINDER =  "R";
    String HEADER =  "H";
}
