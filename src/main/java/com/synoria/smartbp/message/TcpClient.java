/*
 * Keeps one TCP connection to a server and turns it into a two-way stream of JSON messages.
 * connect opens the socket on TasksManager.executor and then starts a reader thread and a sender
 * thread. The reader decodes each received chunk with Utils.encryptBufXor and pipes it to a parser
 * thread, which builds a JSONObject per message, maps its "cmd" field to a BPMessage.ToMessage
 * class and hands the result to the callback. Outgoing messages are encoded, put on a shared queue
 * and written by the sender thread, and send reconnects on demand. Every callback is posted
 * through an Android Handler, so listeners run on the thread that built the client, never on the
 * network threads.
 */
package com.synoria.smartbp.message;

import android.os.Handler;
import android.util.Log;

import com.synoria.smartbp.common.Utils;
import com.synoria.smartbp.threads.TasksManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONObject;

/**
 * TCP client that exchanges XOR-encoded JSON messages with the server.
 */
public class TcpClient {
    /**
     * Connect timeout in milliseconds; it is the initial value of timeout, which is passed to
     * Socket.connect.
     */
    public static final int DEFAULT_TIME_OUT = 10000;
    /**
     * Size of the buffer the reader thread fills per socket read; one message may span several
     * reads, or several messages may share one.
     */
    public static final int DEFAULT_BUF_LENGTH = 1024;
    private String host;
    private int port;
    private Socket socket;
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    private Object tag;
    /**
     * Default listener that only logs. Replace it with setTcpCallBack; passing null turns all
     * notifications off, because every Handler* method checks for null before posting.
     */
    private TcpCallBack tcpCallBack = new TcpCallBack() {

        @Override
        public void messageReceived(TcpClient sender, BPMessage.ToMessage message) {
        }

        @Override
        public void error(final TcpClient sender, Exception e) {
            Log.i(sender.toString(), e.toString());
        }

        @Override
        public void connectedSuccessfully(TcpClient sender) {
            Log.i(sender.toString(), "connect successfully");
        }

        @Override
        public void connectedClosed(TcpClient sender) {
            Log.i(sender.toString(), "connect closed");
        }
    };
    private int timeout = DEFAULT_TIME_OUT;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the client, so the
     * client must be created on a thread with a Looper, such as the main thread, and all callbacks
     * run there.
     */
    private Handler handler = new Handler();

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setTcpCallBack(TcpCallBack tcpCallBack) {
        this.tcpCallBack = tcpCallBack;
    }

    /**
     * A null socket makes the call throw, which is caught, so this returns false before the first
     * connect and after closeSocket.
     */
    public synchronized boolean isConnected() {
        boolean result = false;
        try {
            result = socket.isConnected();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Interrupts and drops both worker threads before closing the socket, so a reader whose
     * blocked read then fails finds its interrupt flag set and neither closes again nor reports an
     * error. The closed callback is posted only when an open socket closes without an IOException,
     * and once the socket was open, the socket and stream fields are cleared in every case.
     */
    public synchronized void closeSocket() {
        if (sendThread != null) {
            sendThread.interrupt();
            sendThread = null;
        }

        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
                HandlerClosed();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                socket = null;
                outputStream = null;
                inputStream = null;
            }
        }
    }

    /**
     * Posts the error to the callback on the handler's thread; connect, read, parse and write
     * failures all come through here.
     */
    private void HandlerError(final Exception e) {
        if (tcpCallBack != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tcpCallBack.error(TcpClient.this, e);
                }
            });
        }
    }

    private void HandlerConnected() {
        if (tcpCallBack != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tcpCallBack.connectedSuccessfully(TcpClient.this);
                }
            });
        }
    }

    /**
     * Called from closeSocket only after an open socket was actually closed.
     */
    private void HandlerClosed() {
        if (tcpCallBack != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tcpCallBack.connectedClosed(TcpClient.this);
                }
            });
        }
    }

    /**
     * Runs on the parser thread. The "cmd" value is read, or Integer.MIN_VALUE when it is absent
     * or not convertible to an int, and is used to look up a class name in BPMessage.responseHash.
     * That class is created by reflection, so it needs an accessible no-argument constructor, and
     * toMessage fills it from the object. An unknown cmd, or any failure in creating or filling
     * the message, is only logged and never reaches the callback.
     */
    private void HandlerJsonObject(final JSONObject jsonObject) {
        Log.i("JsonObject", jsonObject.toString());
        int cmd = jsonObject.optInt("cmd", Integer.MIN_VALUE);
        String clsName = BPMessage.responseHash.get(cmd);
        if (clsName != null) {
            try {
                final BPMessage.ToMessage toMessage = (BPMessage.ToMessage) Class.forName(clsName).newInstance();
                toMessage.toMessage(jsonObject);
                if (tcpCallBack != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tcpCallBack.messageReceived(TcpClient.this, toMessage);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("error msg", jsonObject.toString());
            }
        } else {
            Log.e("unknown message", jsonObject.toString());
        }
    }

    /**
     * Set while a connect attempt runs on the executor, and cleared in the task's finally block
     * whether the attempt succeeded or failed.
     */
    AtomicBoolean isConnecting = new AtomicBoolean(false);

    /**
     * A call made while an attempt is still pending is reported through the error callback instead
     * of opening another socket. Otherwise any existing connection is closed first, and the socket
     * is opened on TasksManager.executor, so callers are not blocked for up to timeout
     * milliseconds.
     */
    public void connect() {
        if (isConnecting.get()) {
            HandlerError(new Exception("Socket is connecting..."));
        } else {
            isConnecting.set(true);
            closeSocket();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        SocketAddress tcpAddress = new InetSocketAddress(host, port);
                        socket = new Socket();
                        socket.setTcpNoDelay(true);
                        socket.connect(tcpAddress, timeout);
                        HandlerConnected();
                        // The streams must be assigned before startRead and startSend, because
                        // both threads use these fields.
                        outputStream = new DataOutputStream(socket.getOutputStream());
                        inputStream = new DataInputStream(socket.getInputStream());
                        startRead();
                        startSend();
                        return;
                    } catch (Exception e) {
                        closeSocket();
                        HandlerError(e);
                    } finally {
                        isConnecting.set(false);
                    }
                }
            };
            TasksManager.executor.execute(runnable);
        }
    }

    /**
     * Current reader thread; startRead replaces it and closeSocket interrupts it.
     */
    Thread readThread = null;

    /**
     * A pipe lets the streaming parser see one continuous decoded byte stream, so a JSON object
     * split across two socket reads, or several objects in one read, parse the same way. The outer
     * thread copies socket bytes into the pipe and the inner thread parses them; closing the
     * pipe's writing end is what ends the parser.
     */
    private void startRead() throws IOException {
        final PipedOutputStream pipedOutputStream = new PipedOutputStream(); // 输出端
        final PipedInputStream pipedInputStream = new PipedInputStream(pipedOutputStream);

        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JsonFactory jasonFactory = new JsonFactory();
                            final JsonParser jsonParser = jasonFactory
                                    .createJsonParser(pipedInputStream);
                            while (true) {
                                JsonToken token = jsonParser.nextToken();
                                // A null token means the pipe's writer has closed and all input is
                                // consumed, so the parser thread ends.
                                if (token == null) {
                                    return;
                                }
                                // Tokens outside an object are skipped. Inside an object, only
                                // scalar values are copied under their field name; null values,
                                // field names and array tokens are ignored, and the first
                                // END_OBJECT reached completes the message.
                                if (token == JsonToken.START_OBJECT) {
                                    JSONObject jsonObject = new JSONObject();
                                    while (true) {
                                        token = jsonParser.nextToken();
                                        if (token == null) {
                                            return;
                                        }
                                        if (token == JsonToken.END_OBJECT) {
                                            HandlerJsonObject(jsonObject);
                                            break;
                                        } else if (token == JsonToken.VALUE_NUMBER_INT) {
                                            jsonObject.put(jsonParser.getCurrentName(),
                                                    jsonParser.getValueAsInt());
                                        } else if (token == JsonToken.VALUE_STRING) {
                                            jsonObject.put(jsonParser.getCurrentName(),
                                                    jsonParser.getText());
                                        } else if (token == JsonToken.VALUE_NUMBER_FLOAT) {
                                            jsonObject.put(jsonParser.getCurrentName(),
                                                    jsonParser.getValueAsDouble());
                                        } else if (token == JsonToken.VALUE_TRUE) {
                                            jsonObject.put(jsonParser.getCurrentName(), true);
                                        } else if (token == JsonToken.VALUE_FALSE) {
                                            jsonObject.put(jsonParser.getCurrentName(), false);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            closeSocket();
                            HandlerError(e);
                            try {
                                pipedOutputStream.close();
                            } catch (Exception e2) {
                            }
                        }
                    }
                });
                thread.start();
                try {
                    int length; 
                    byte[] buf = new byte[DEFAULT_BUF_LENGTH];			 
                    // The loop ends when read returns -1, meaning the server has closed its side.
                    while ((length = inputStream.read(buf))> 0) {
                        // Only the bytes filled by this read are copied, because buf keeps stale
                        // bytes from earlier reads beyond length. The copy is decoded in place and
                        // written to the pipe, and the write waits while the pipe's buffer is full
                        // and the parser has not yet drained it.
                        byte[] chunk = new byte[length];
                        System.arraycopy(buf, 0, chunk, 0, length);
                        Utils.encryptBufXor(chunk);
                        pipedOutputStream.write(chunk);
                        pipedOutputStream.flush();
                    }
                    Log.e(TcpClient.class.getName(), "Read Socket Error:" + String.valueOf(length));
                    // An interrupted thread means closeSocket already ran elsewhere, so it is not
                    // called again; otherwise the server's close becomes a local close with its
                    // closed callback.
                    if (!Thread.currentThread().isInterrupted()) {
                        closeSocket();
                    }
                    // Closing the writing end lets the parser read what remains and then see end
                    // of input.
                    pipedOutputStream.close();
                } catch (Exception e) {
                    // An exception caused by a close started elsewhere is likewise not reported as
                    // an error.
                    if (!Thread.currentThread().isInterrupted()) {
                        closeSocket();
                        HandlerError(e);
                    }
                    try {
                        pipedOutputStream.close();
                    } catch (Exception e2) {
                    }
                }
            }
        });
        readThread.start();
    }

    /**
     * Current sender thread; startSend replaces it and closeSocket interrupts it.
     */
    Thread sendThread = null;
    /**
     * Already-encoded messages waiting to be written. closeSocket does not clear the queue, so
     * messages queued while disconnected are written once the next connection starts its sender
     * thread.
     */
    Queue<byte[]> queue = new LinkedBlockingQueue<byte[]>();

    /**
     * Polls the queue and sleeps 300 ms whenever it is empty, so a queued message may wait up to
     * that long before it is written. An interrupt during the sleep ends the thread. A write
     * failure closes the connection, reports the error and ends the thread, and the message being
     * written is not put back.
     */
    private void startSend() {
        if (sendThread != null) {
            sendThread.interrupt();
            sendThread = null;
        }
        sendThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    byte[] buf = queue.poll();
                    if (buf == null) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                        continue;
                    }
                    try {
                        outputStream.write(buf);
                        outputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        closeSocket();
                        HandlerError(e);
                        return;
                    }
                }
            }
        });
        sendThread.start();
    }

    /**
     * Serializes the message, converts it to bytes with the platform default charset, encodes
     * those bytes in place and queues them; a null message or a null JSON string is dropped
     * without any notice.
     */
    public void send(BPMessage.ToJson toJson) {
        if (toJson != null) {
            String json = toJson.toJson();
            if (json != null) {
                Log.i("send", json);
                byte[] buf = json.getBytes();
                Utils.encryptBufXor(buf);
                send(buf);
            }
        }
    }

    /**
     * Queues the bytes exactly as given, so callers must pass already-encoded data; the array is
     * queued by reference and written later by the sender thread. If no connection is up, a
     * connect is started, and the queued bytes go out once it succeeds.
     */
    public void send(byte[] buf) {
        queue.offer(buf);
        if (!isConnected()) {
            connect();
        }
    }

    /**
     * Decodes one byte at a time through Utils.encryptBufXor and passes -1 through unchanged, so
     * end of stream is still recognisable; only the single-byte read is overridden.
     */
    class DecodeDataInputStream extends DataInputStream {
        public DecodeDataInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int read = super.read();
            if (read != -1)
                read = Utils.encryptBufXor(read);
            return read;
        }
    }

    /**
     * Listener for connection events; TcpClient posts every call to it through its Handler.
     */
    public interface TcpCallBack {
        // Called when client receive message
        void messageReceived(TcpClient sender, BPMessage.ToMessage message);

        // Called when an error occurs
        void error(TcpClient sender, Exception e);

        /**
         * Posted right after the socket connects, before the streams and worker threads are set
         * up.
         */
        void connectedSuccessfully(TcpClient sender);

        /**
         * Posted only when closeSocket closes a socket that was still open.
         */
        void connectedClosed(TcpClient sender);
    }
}
