package client.parser;

import android.util.JsonReader;

import com.google.api.client.json.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;

/**
 * Reads a stream of JSON values token by token. The reader is lenient, so any number of top-level
 * values may follow one another. nextToken blocks until the next token is complete and returns
 * null at the end of the stream.
 */
public class AndroidJsonParser {
    private final AndroidJsonFactory factory;
    private final JsonReader reader;
    private String text = null;

    AndroidJsonParser(AndroidJsonFactory factory, Reader in) {
        this.factory = factory;
        this.reader = new JsonReader(in);
        this.reader.setLenient(true);
    }

    public AndroidJsonFactory getFactory() {
        return factory;
    }

    public JsonToken nextToken() throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                reader.beginObject();
                text = "{";
                return JsonToken.START_OBJECT;
            case END_OBJECT:
                reader.endObject();
                text = "}";
                return JsonToken.END_OBJECT;
            case BEGIN_ARRAY:
                reader.beginArray();
                text = "[";
                return JsonToken.START_ARRAY;
            case END_ARRAY:
                reader.endArray();
                text = "]";
                return JsonToken.END_ARRAY;
            case NAME:
                text = reader.nextName();
                return JsonToken.FIELD_NAME;
            case STRING:
                text = reader.nextString();
                return JsonToken.VALUE_STRING;
            case NUMBER:
                text = reader.nextString();
                // A number with a fraction or an exponent is not an integer token.
                if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0)
                    return JsonToken.VALUE_NUMBER_FLOAT;
                return JsonToken.VALUE_NUMBER_INT;
            case BOOLEAN:
                boolean value = reader.nextBoolean();
                text = String.valueOf(value);
                return value ? JsonToken.VALUE_TRUE : JsonToken.VALUE_FALSE;
            case NULL:
                reader.nextNull();
                text = "null";
                return JsonToken.VALUE_NULL;
            default:
                text = null;
                return null;
        }
    }

    /**
     * The text of the last token: a field name, a string or number as written, or the token
     * itself.
     */
    public String getText() {
        return text;
    }

    public BigInteger getBigIntegerValue() {
        return new BigInteger(text);
    }

    public void close() throws IOException {
        reader.close();
    }
}
