package client.parser;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;

/**
 * Writes JSON tokens into a StringWriter. The text can be read from the StringWriter after the
 * closing token of the top-level value.
 */
public class AndroidJsonGenerator {
    private final AndroidJsonFactory factory;
    private final JsonWriter writer;

    AndroidJsonGenerator(AndroidJsonFactory factory, StringWriter out) {
        this.factory = factory;
        this.writer = new JsonWriter(out);
        this.writer.setLenient(true);
    }

    public AndroidJsonFactory getFactory() {
        return factory;
    }

    public void writeStartObject() throws IOException {
        writer.beginObject();
    }

    public void writeEndObject() throws IOException {
        writer.endObject();
    }

    public void writeStartArray() throws IOException {
        writer.beginArray();
    }

    public void writeEndArray() throws IOException {
        writer.endArray();
    }

    public void writeFieldName(String name) throws IOException {
        writer.name(name);
    }

    public void writeString(String value) throws IOException {
        writer.value(value);
    }

    public void writeNumber(BigInteger value) throws IOException {
        writer.value(value);
    }

    public void writeNull() throws IOException {
        writer.nullValue();
    }

    public void writeBoolean(boolean value) throws IOException {
        writer.value(value);
    }

    public void flush() throws IOException {
        writer.flush();
    }

    public void close() throws IOException {
        writer.close();
    }
}
