package cn.fentelin.ufile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Server socket that accepts clients on a background thread and records each connected socket in
 * clientList.
 */
public class ReceiveFileSocket extends ServerSocket {
    /**
     * Read timeout in milliseconds (15 s). A read blocked longer throws SocketTimeoutException, an
     * IOException, which ends that client's read loop.
     */
    private static final int TIME_OUT = 15000;
    /**
     * Copy-on-write, so another thread can iterate the list while the accept thread appends
     * without a ConcurrentModificationException.
     */
    private List<Socket> clientList = new CopyOnWriteArrayList<Socket> ();

    public ReceiveFileSocket (int port) throws IOException {
       super (port);
    }

    public void startAcceptSockets () {
        new Thread (new Runnable () {
            @Override
            public void run () {
                Socket client = null;
                // Runs until the server socket is closed; an IOException from accept or client
                // setup is only logged, then the next accept is tried.
                while (!ReceiveFileSocket.this.isClosed ()) {
                    try {
                        client = ReceiveFileSocket.this.accept ();
                        client.setSoTimeout (TIME_OUT);
                        clientList.add (client);
                        new ReadFileThread (client).start ();
                    } catch (IOException e) {
                        e.printStackTrace ();
                    }
                }
            }
        }).start ();
    }

    class ReadFileThread extends Thread {
        private Socket socket = null;
        ReadFileThread (Socket client) {
            socket = client;
        }

        @Override
        public void run () {
            if (socket != null) {
                BufferedInputStream bufferedIn;
                try {
                    bufferedIn = new BufferedInputStream (socket.getInputStream ());
                    int data = 0;
                    // drain the incoming data until the stream ends
                    while ((data = bufferedIn.read ()) != -1) {

                    }
                } catch (IOException e) {
                    e.printStackTrace ();
                } finally {
                    clientList.remove (socket);
                    try {
                        socket.close ();
                    } catch (IOException e) {
                        e.printStackTrace ();
                    }
                }
            }
        }
    }

}
