package client.parser;

import java.io.Reader;
import java.io.StringWriter;

/**
 * Makes the token parser and generator the stream reader uses, both built on android.util's
 * JsonReader and JsonWriter.
 */
public class AndroidJsonFactory {

    public AndroidJsonParser createJsonParser(Reader reader) {
        return new AndroidJsonParser(this, reader);
    }

    public AndroidJsonGenerator createJsonGenerator(StringWriter writer) {
        return new AndroidJsonGenerator(this, writer);
    }
}
