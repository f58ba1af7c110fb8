/*
 * Reads framed JSON messages from the connection's Reader on a daemon thread and routes each one
 * to the TcpClient's collectors and message listeners. startMessageReader gathers characters,
 * splits them on the ";EOL;" delimiter and parses each piece. Before authentication only a few
 * message types pass; the rest are parked in the client's pending collection. Listener callbacks
 * run on a single-thread executor, but the reader thread waits for each delivery, so listeners get
 * messages one at a time and in arrival order. setReader must be called before startUp, and
 * shutdown stops the loop and the executor.
 */
package client;

import android.util.Log;

import client.callbacks.OnConnectionListener;
import client.parser.AndroidJsonFactory;
import client.parser.AndroidJsonGenerator;
import client.parser.AndroidJsonParser;

import com.google.api.client.json.JsonToken;

import java.io.Reader;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMessageReader {
    private Reader reader = null;
    private ExecutorService listenerExecutor;
    private Thread readerThread;
    /**
     * Volatile because shutdown writes it on the caller's thread while the reader loop reads it;
     * once it is true the loop ends after its current read.
     */
    protected volatile boolean done;
    private TcpClient tcpClient;
    /**
     * Holds the unparsed tail of earlier reads, such as half a message split across two reads,
     * until a later read completes it.
     */
    private String previousString = "";

    public JsonMessageReader(TcpClient tcpClient) {
        this.tcpClient = tcpClient;
        init();
    }

    private void init() {
        // A single thread keeps listener notifications serialised, and because it is a daemon it
        // does not keep the process alive.
        this.listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "Tcp Client ");
                thread.setDaemon(true);
                return thread;
            }
        });
        // The thread is created here but only started by startUp, so the Reader can be set in
        // between.
        readerThread = new Thread() {
            public void run() {
                startMessageReader();
            }
        };
        readerThread.setName("Tcp Client Reader");
        readerThread.setDaemon(true);
        done = false;
    }

    /**
     * Must be set before startUp, because the reader thread starts reading from it at once.
     */
    protected void setReader(Reader reader) {
        this.reader = reader;
    }

    protected void startUp() {
        readerThread.start();
    }

    /**
     * Listeners get connectionClosed only on the first call, because done is checked before it is
     * set; later calls only repeat the flag and the executor shutdown.
     */
    protected void shutdown() {
        // Notify connection listeners that the connection has been closed
        if (!done) {
            for (OnConnectionListener listener : tcpClient.getConnectionListeners()) {
                try {
                    listener.connectionClosed();
                }
                catch (Exception e) {
                    // Ignore exceptions so a faulty listener does not
                    // stop the others from being notified
                }
            }
        }
        // Set the done flag. This will acts as a signal to stop the thread.
        done = true;
        // Shut down the listener executor.
        listenerExecutor.shutdown();
    }


    /**
     * Each collector gets the object first and applies its own filter. Listeners are then notified
     * on the executor thread, and future.get blocks the reader until they finish, which keeps
     * delivery in order. A listener exception surfaces through get and is printed, and reading
     * continues.
     */
    protected void processJsonObject(JSONObject jsonObject) {
        // Loop through all collectors and notify the appropriate ones.
        for (JsonCollector collector: tcpClient.getJsonCollectors()) {
            collector.processJsonObject(jsonObject);
        }
        // Deliver the incoming packet to listeners.
        Future<?> future = listenerExecutor.submit(new ListenerNotification(jsonObject));
        try {
            future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands one message to every wrapper registered in tcpClient.receiverListener.
     */
    private class ListenerNotification implements Runnable {
        private JSONObject jsonObject;

        public ListenerNotification(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        public void run() {
            for (TcpClient.MessageWrapper wrapper : tcpClient.receiverListener.values()) {
                wrapper.notifyListener(jsonObject);
            }
        }
    }

    /**
     * Process to read the Raw stream as characters and converts as JSON Object
     */
    private void startMessageReader() {

            try {
                int count;
                char[] buffer = new char[8192 + 1];

                while(!done) {

                    // When the reader is a ReaderWrapper, this call either returns characters or
                    // throws, because end of stream becomes an IOException that the outer catch
                    // handles.
                    count = reader.read(buffer,0,8192);

                    String micro = new String(buffer , 0 , count);

                    if(previousString.isEmpty())
                        previousString = micro;
                    else
                        previousString = previousString + micro;

                    // Example: the text {"a":1};EOL;{"b" splits into {"a":1} and {"b". The first
                    // is dispatched; the second fails to parse and, being last, becomes
                    // previousString. The next read of :2};EOL; joins to {"b":2};EOL;, and since
                    // split drops trailing empty strings this yields only {"b":2}.
                    String [] jstrings = previousString.split(";EOL;");

                    // Cleared before the loop so that only a failed last piece is carried over and
                    // complete messages are never parsed twice.
                    previousString = "";

                    for(int i = 0; i< jstrings.length; i++) {

                        try {
                            JSONObject obj = new JSONObject(jstrings[i]);

                            // A piece that parses but does not end with a closing brace also
                            // counts as incomplete, so it is carried over if it is the last piece.
                            if(!jstrings[i].endsWith("}"))
                                throw new JSONException("JsonString not completed");

                            // Once the client is authenticated every message is dispatched. Before
                            // that, only types accepted by isValidType are dispatched, and the
                            // others wait in the pending collection.
                            if (tcpClient.isAuthenticated()) {
                                processJsonObject(obj);
                            }
                            else if (obj.has("type") && isValidType(obj.getString("type"))) {
                                processJsonObject(obj);
                            }
                            else {
                                tcpClient.addToPendingCollection(obj);
                            }
                        }
                        catch (JSONException e) {
                            // Keep an incomplete last chunk for the next read
                            if(i == jstrings.length - 1)
                                previousString = jstrings[i];
                        }
                    }
                }

            }
            catch (Exception e) {
                // Any exception, including end of stream, ends the reader loop; it is reported as
                // a connection error only if shutdown has not been requested.
                e.printStackTrace();
                if (!done) {
                    tcpClient.notifyConnectionError(e);
                }
            }
    }

    private boolean isValidType(String type) {
        switch (type) {
            case "AUTH_SUCCESS":
            case "ERROR":
            case "CRTCON":
            case "VALAPP_SUCCESS": return true;

        }
        return false;
    }

    /**
     * Token-streaming alternative to startMessageReader. It copies each top-level object token by
     * token through a generator into a StringWriter, then parses the text and dispatches it.
     * Before authentication only the AUTH_SUCCESS and ERROR types are dispatched here.
     */
    private void startJsonListener() {
        AndroidJsonParser parser = null;
        try {
            AndroidJsonFactory jsonFactory = new AndroidJsonFactory();
            parser = jsonFactory.createJsonParser(reader);
            StringWriter writer = null;
            AndroidJsonGenerator generator = null;
            JsonToken currentToken;
            boolean started = false;
            while (!done) {
                currentToken = parser.nextToken(); // This causes the current thread to block and wait for data.

                try {
                    if (currentToken == JsonToken.START_OBJECT) {
                        // started marks an open top-level value. A nested START_OBJECT is copied
                        // whole by innerJsonString, which consumes its END_OBJECT, so that brace
                        // does not end the top-level message.
                        if (started) {
                            innerJsonString(parser, generator);
                        }
                        else {
                            writer = new StringWriter();
                            generator = jsonFactory.createJsonGenerator(writer);
                            generator.writeStartObject();
                            started = true;
                        }
                    }
                    if (currentToken == JsonToken.START_ARRAY) {
                        if (started) {
                            innerJsonArray(parser, generator);
                        }
                        else {
                            writer = new StringWriter();
                            generator = jsonFactory.createJsonGenerator(writer);
                            generator.writeStartArray();
                            started = true;
                        }
                    }

                    if (currentToken == JsonToken.FIELD_NAME) {
                        generator.writeFieldName(parser.getText());
                    }
                    if (currentToken == JsonToken.VALUE_STRING) {
                        generator.writeString(parser.getText());
                    }
                    if (currentToken == JsonToken.VALUE_NUMBER_INT) {
                        generator.writeNumber(parser.getBigIntegerValue());
                    }
                    if (currentToken == JsonToken.VALUE_NULL) {
                        generator.writeNull();
                    }
                    if(currentToken == JsonToken.VALUE_FALSE) {
                        generator.writeBoolean(false);
                    }
                    if(currentToken == JsonToken.VALUE_TRUE) {
                        generator.writeBoolean(true);
                    }

                    // A top-level array is closed and flushed but, unlike an object, is not parsed
                    // or dispatched.
                    if(currentToken == JsonToken.END_ARRAY) {
                        started = false;
                        generator.writeEndArray();
                        generator.flush();
                        generator.close();
                    }
                    if (currentToken == JsonToken.END_OBJECT) {
                        started = false;
                        generator.writeEndObject();
                        // Example: the tokens START_OBJECT, FIELD_NAME type, VALUE_STRING ERROR
                        // and END_OBJECT produce {"type":"ERROR"}, which is dispatched even before
                        // authentication.
                        String jsonString = writer.getBuffer().toString();
                        JSONObject newMsg = new JSONObject(jsonString);
                        if(tcpClient.isAuthenticated()) {
                            processJsonObject(newMsg);
                        }
                        else if (newMsg.has("type") && (newMsg.getString("type").equals("AUTH_SUCCESS") || newMsg.getString("type").equals("ERROR"))) {
                            processJsonObject(newMsg);
                        }
                        else {
                            Log.v("JosnMessageReader" , "Received Before Success");
                            tcpClient.addToPendingCollection(newMsg);
                        }

                        generator.flush();
                        generator.close();
                    }

                } catch (Exception e) {
                    // When copying fails, the open object is ended and flushed, and the loop goes
                    // on to the next token instead of stopping the reader.
                    generator.writeEndObject();
                    generator.flush();
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if (!done) {
                tcpClient.notifyConnectionError(e);
            }
        }
    }


    /**
     * Copies one nested object, whose START_OBJECT the caller has already consumed, up to and
     * including its matching END_OBJECT. Deeper objects and arrays recurse, so the call stack
     * tracks the nesting depth.
     */
    private void innerJsonString(AndroidJsonParser jsonParser, AndroidJsonGenerator jsonGenerator) throws Exception {
        jsonGenerator.writeStartObject();
        JsonToken currentToken;
        while (true) {
            currentToken = jsonParser.nextToken();

            if(currentToken == JsonToken.START_OBJECT) {
                innerJsonString(jsonParser, jsonGenerator);
            }
            if(currentToken == JsonToken.START_ARRAY) {
                innerJsonArray(jsonParser, jsonGenerator);
            }

            if(currentToken == JsonToken.FIELD_NAME) {
                jsonGenerator.writeFieldName(jsonParser.getText());
            }
            if(currentToken == JsonToken.VALUE_STRING) {
                jsonGenerator.writeString(jsonParser.getText());
            }
            if (currentToken == JsonToken.VALUE_NUMBER_INT) {
                jsonGenerator.writeNumber(jsonParser.getBigIntegerValue());
            }
            if(currentToken == JsonToken.VALUE_NULL) {
                jsonGenerator.writeNull();
            }
            if(currentToken == JsonToken.VALUE_FALSE) {
                jsonGenerator.writeBoolean(false);
            }
            if(currentToken == JsonToken.VALUE_TRUE) {
                jsonGenerator.writeBoolean(true);
            }

            if(currentToken == JsonToken.END_OBJECT) {
                jsonGenerator.writeEndObject();
                break;
            }
        }
    }

    /**
     * Works like innerJsonString but for arrays and stops at the matching END_ARRAY; it has no
     * FIELD_NAME case because array elements have no names.
     */
    private void innerJsonArray(AndroidJsonParser jsonParser, AndroidJsonGenerator jsonGenerator) throws Exception {
        jsonGenerator.writeStartArray();
        JsonToken currentToken;
        while (true) {
            currentToken = jsonParser.nextToken();

            if(currentToken == JsonToken.START_OBJECT) {
                innerJsonString(jsonParser, jsonGenerator);
            }
            if(currentToken == JsonToken.START_ARRAY) {
                innerJsonArray(jsonParser, jsonGenerator);
            }

            if(currentToken == JsonToken.VALUE_STRING) {
                jsonGenerator.writeString(jsonParser.getText());
            }
            if(currentToken == JsonToken.VALUE_NUMBER_INT) {
                jsonGenerator.writeNumber(jsonParser.getBigIntegerValue());
            }
            if(currentToken == JsonToken.VALUE_NULL) {
                jsonGenerator.writeNull();
            }
            if(currentToken == JsonToken.VALUE_TRUE) {
                jsonGenerator.writeBoolean(true);
            }
            if(currentToken == JsonToken.VALUE_FALSE) {
                jsonGenerator.writeBoolean(false);
            }
            if(currentToken == JsonToken.END_ARRAY) {
                jsonGenerator.writeEndArray();
                break;
            }
        }
    }
}
