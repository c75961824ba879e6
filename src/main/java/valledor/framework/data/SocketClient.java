/*
 * Opens a TCP connection in the constructor and writes UTF-8 text to it until close. A failed
 * connect leaves socket null, after which send and close do nothing, so the only sign of trouble
 * is the log.
 */
package valledor.framework.data;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;

/**
 * Plain TCP client that sends text to a local socket.
 */
public class SocketClient
{
    private Socket socket = null;

    public SocketClient(String host, int port)
    {
        try
        {
            // Connecting is network I/O and blocks the calling thread until it is connected or
            // refused.
            socket = new Socket(host, port);
        }
        catch (IOException e)
        {
            Log.e("SocketClient", "connect failed: " + host + ":" + port, e);
        }
    }

    public void send(String message)
    {
        if (socket == null)
            return;
        try
        {
            // No delimiter is added, so the receiver sees consecutive messages as one unbroken
            // byte stream.
            socket.getOutputStream().write(message.getBytes("UTF-8"));
            socket.getOutputStream().flush();
        }
        catch (IOException e)
        {
            Log.e("SocketClient", "send failed", e);
        }
    }

    public void close()
    {
        if (socket == null)
            return;
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            Log.e("SocketClient", "close failed", e);
        }
    }
}
