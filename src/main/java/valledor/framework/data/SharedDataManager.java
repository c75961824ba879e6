/*
 * Passes text between apps on one device over loopback TCP and reads data files from app-private
 * storage. A receiver calls receiveSharedData, which listens on a free port from a background
 * thread and hands each incoming message to mHandler on its Looper thread. A sender calls
 * sendSharedData with that port and prefixes its own pid as a 16-character hex header. Before a
 * message body reaches the DataCallback, queryPeer checks three things: the sending pid's /proc
 * tcp6 table has an all-zero local address on that port, its process name matches a package
 * offering the framework service, and UpdateManager's authorization list verifies that package. A
 * delayed timer message ends the receive after timeoutMs by sending "end" to the listener.
 */
package valledor.framework.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import valledor.framework.UpdateManager;
import valledor.framework.common.Logger;
import valledor.framework.common.ServerUrls;
import valledor.framework.ipc.util.FrameworkHelper;

/**
 * <PRE>
 * Shared data manager. Receives shared data from peer apks over local
 * sockets and reads cached data files.
 * </PRE>
 */
public class SharedDataManager
{
    /**
     * Callback when asking the plugin application to cache one specified piece
     * of data.
     */
    public interface DataCallback
    {
        /**
         * Called on mHandler's thread with each message body from a verified peer, always with
         * "suc" as dataName and the body encoded in the platform default charset.
         */
        public int writeData(String dataName, byte[] dataBytes);

        /**
         * Called on timerHandler's thread once timeoutMs has passed since receiveSharedData, as
         * the signal that the receive window has closed.
         */
        public int getStatus();
    }

    /**
     * Receives the result of a peer check.
     */
    public interface SeekCallback
    {
        /**
         * Gets 2001 when the peer passes every check and 2000 on any rejection or error; it may
         * run before queryPeer returns, or later from the UpdateManager callback.
         */
        public void onResult(int result);
    }

    /**
     * Used for the files directory, the running-process lookup and package verification;
     * getDataByName dereferences it directly, so it must be non-null there.
     */
    Context mContext = null;
    /**
     * Delay in milliseconds between starting a receive and sending "end" to stop it; it is static,
     * so every instance shares it.
     */
    private static int timeoutMs = 10000;

    public static String SHARED_DATA_KEY = "valledor.framework.data.KEY_SHARED_DATA";
    public static String DATA_NAME_KEY = "valledor.framework.data.KEY_DATA_NAME";
    public static String SHARED_DATA_KEY_ALT = "valledor.framework.data.KEY_SHARED_DATA";
    public static String PID_KEY = "valledor.framework.KEY_PID";

    /**
     * Set by receiveSharedData and read by both handlers, so a later call replaces the callback
     * for any receive that is still running.
     */
    DataCallback listener = null;

    private boolean sending = false;
    boolean timerRunning = false;

    /**
     * Handler() binds to the Looper of the constructing thread, so this class must be constructed
     * on a thread that has a Looper. Messages with what 20001 carry the received text in obj and
     * the receiving port in arg1.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            LOG.log("handle message: " + msg.what);
            switch (msg.what)
            {
                case 20001:
                    String message = (String) msg.obj;
                    int port = msg.arg1;
                    // The first 16 characters are the sender's zero-padded hex pid, as built by
                    // sendSharedData; a message shorter than that gives null and is dropped.
                    String header = getHeader(message);
                    LOG.log("getHeader: " + header);
                    if (!TextUtils.isEmpty(header) && port > 0)
                    {
                        // Integer.decode reads hex only with a prefix. For example,
                        // "0000000000001a2b" becomes "0x0000000000001a2b", which decodes to 6699;
                        // a header beyond int range throws and the message is dropped.
                        if (!header.startsWith("0x"))
                            header = "0x" + header;
                        int pid;
                        try
                        {
                            pid = Integer.decode(header);
                        }
                        catch (NumberFormatException e)
                        {
                            return;
                        }
                        LOG.log("pid: " + pid + ", port: " + port);
                        // A header of all zeros decodes to 0, which is not a real pid, so the
                        // message is dropped.
                        if (pid <= 0)
                        {
                            return;
                        }
                        // The port passed is this receiver's own listening port, so the check
                        // looks for that port in the sender's tcp6 table.
                        queryPeer(pid, port, mContext, new SeekCallback()
                        {
                            public void onResult(int result)
                            {
                                LOG.log("check shared data seeker, "
                                        + "result: " + result);
                                if (result == 2001)
                                {
                                    // The header was at least 16 characters, so getBody cannot
                                    // return null here; the body may still be empty.
                                    String realMsg = getBody(message);
                                    if (listener != null)
                                    {
                                        listener.writeData("suc", realMsg.getBytes());
                                    }
                                } else
                                {
                                    LOG.log("got message from invalid apk: " + message);
                                }
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * Fires once per receiveSharedData call, timeoutMs after it, with the listening port in arg1.
     */
    private Handler timerHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            LOG.log("mTimerHandler.handle message: " + msg.what);
            switch (msg.what)
            {
                case 20000:
                    final int port = msg.arg1;
                    // Connecting to our own server and sending "end" breaks its accept loop, which
                    // then closes the server socket; this is done on a new thread so the Handler's
                    // thread does not wait on the socket.
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            SocketClient client = new SocketClient("127.0.0.1", port);

                            client.send("end");
                            client.close();
                        }
                    }).start();

                    timerRunning = false;
                    // we failed to receive shared data from other's apk
                    if (listener != null)
                    {
                        // Tells the callback the window has closed, whether or not any data
                        // arrived.
                        listener.getStatus();
                    }
                    break;
            }
        }
    };

    static Logger LOG = Logger.getLogger("SharedDataManager");

    public SharedDataManager(Context context)
    {
        this.mContext = context;
    }

    /**
     * Get a piece of shared data which is transferred from a plugin apk.
     * 
     * @param dataName
     * @return
     */
    public String getDataByName(String dataName)
    {
        // Reads the whole file named dataName under the app's files directory in one read and
        // decodes it with the platform default charset; it returns null when the file is missing
        // or the read fails.
        LOG.log("getDataByName...start, dataName: " + dataName);
        String filePath = mContext.getFilesDir().getAbsolutePath();
        LOG.log("path: " + filePath);
        String dataFilePath = filePath + "/" + dataName;
        File inputFile = new File(dataFilePath);
        if (!inputFile.exists())
        {
            LOG.log("file does not exist: " + inputFile.getAbsolutePath());
            return null;
        }

        // The buffer is sized to the file length, so a single read is expected to fill it; an
        // empty file gives a zero-length buffer, a read of 0 and an empty string.
        byte[] buffer = new byte[(int) inputFile.length()];
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(inputFile);
            int len = in.read(buffer);
            return new String(buffer, 0, len);
        }
        catch (FileNotFoundException e)
        {
            Log.e("SharedDataManager", "SAF-A Exception:570002");
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
            Log.e("SharedDataManager", "SAF-A Exception:570001");
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    Log.e("SharedDataManager", "SAF-A Exception:570003");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks whether the process has a local TCP6 socket on the given port.
     * 
     * @param pid
     * @param port
     * @return
     */
    private boolean checkSharedDataSeeker(int pid, int port)
    {
        // Returns true only when /proc/<pid>/net/tcp6 has a row whose local address is all zeros
        // and whose port equals port; a missing file or a read error gives false.
        LOG.log("checkSharedDataSeeker...start, pid: " + pid + ", port: " + port);
        File statFile = new File("/proc/" + pid + "/net/tcp6");
        LOG.log("path: " + statFile.getAbsolutePath() + ", file exist? " + statFile.exists() +
                ", file length: " + statFile.length());

        if (!statFile.exists())
        {
            LOG.log("check file does not exist");
            return false;
        }

        // Reads in 10240-byte chunks until the stream ends, so content longer than one buffer is
        // still collected.
        byte[] buffer = new byte[10240];
        FileInputStream stream = null;
        try
        {
            stream = new FileInputStream(statFile);
            int readLen = stream.read(buffer, 0, buffer.length);
            StringBuilder sb = new StringBuilder();
            while (readLen > 0)
            {
                sb.append(new String(buffer, 0, readLen));
                readLen = stream.read(buffer, 0, buffer.length);
            }
            String totalContent = sb.toString();
            StringTokenizer lines = new StringTokenizer(totalContent, "\n");
            // skip the first line
            String head = lines.nextToken();
            // The first line holds the column titles; the remaining lines are socket rows.
            if (TextUtils.isEmpty(head))
                return false;

            while (lines.hasMoreElements())
            {
                String line = lines.nextToken();
                // Splitting on spaces skips runs of padding, so the second token is the
                // local_address column.
                StringTokenizer items = new StringTokenizer(line, " ");
                int index = 0;
                String localAddress = null;
                while (index < 2)
                {
                    if (!items.hasMoreElements())
                        break;
                    String item = items.nextToken();
                    index++;
                    if (index == 2)
                    {
                        localAddress = item;
                        break;
                    }
                }
                // A row with fewer than two tokens has no address and is skipped.
                if (index < 2)
                    continue;
                // got the local address like this:
                // 00000000000000000000000000000000:650F
                StringTokenizer ipAddress = new StringTokenizer(localAddress, ":");
                if (!ipAddress.hasMoreElements())
                    continue;
                String ip = ipAddress.nextToken();
                // only an all-zero address counts as a local IP
                boolean isLocalIp = true;
                // Any hex digit other than '0' marks the address as non-zero; characters outside
                // 0-9, a-f and A-F are not checked and count as zero.
                for (int i = 0; i < ip.length(); i++)
                {
                    char c = ip.charAt(i);
                    if ((c > '0') && (c <= '9'))
                    {
                        isLocalIp = false;
                        break;
                    } else if ((c >= 'a') && (c <= 'f'))
                    {
                        isLocalIp = false;
                        break;
                    } else if ((c >= 'A') && (c <= 'F'))
                    {
                        isLocalIp = false;
                        break;
                    }
                }
                if (!isLocalIp)
                    continue;
                if (!ipAddress.hasMoreElements())
                    continue;
                String portText = ipAddress.nextToken();
                // got the port
                LOG.log("ip: " + ip + ", port: " + portText);
                // The port is hex: "650F" becomes "0x650F", which decodes to 25871.
                if (!portText.startsWith("0x"))
                    portText = "0x" + portText;
                int intPort = Integer.decode(portText);
                LOG.log("intPort: " + intPort);
                // A zero port never matches a real listening port, so that row is skipped.
                if (intPort <= 0)
                    continue;
                if (intPort == port)
                {
                    // got it!!
                    return true;
                }
            }
            // Reached when no row matches, including when the file holds only the header line.
            return false;
        }
        catch (FileNotFoundException e)
        {
            Log.e("SharedDataManager", "SAF-A Exception:570007");
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            Log.e("SharedDataManager", "SAF-A Exception:570006");
            e.printStackTrace();
            return false;
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * given the pid we can find the process name
     * 
     * @param pid
     * @return
     */
    private String findProcessName(Context context, int pid)
    {
        List<ActivityManager.RunningAppProcessInfo> procList;

        // Looks the pid up among running app processes; it returns null for a non-positive pid, a
        // null context or no match.
        if (pid <= 0)
            return null;
        if (context == null)
            return null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        procList = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : procList)
        {
            if (info.pid == pid)
                return info.processName;
        }
        return null;
    }

    /**
     * The split point 16 matches the header width from sendSharedData; both getHeader and getBody
     * return null for shorter text, so a non-null header implies a non-null body.
     */
    final String getHeader(String message)
    {
        if (!TextUtils.isEmpty(message) && message.length() >= 16)
            return message.substring(0, 16);
        else
            return null;
    }

    final String getBody(String message)
    {
        if (!TextUtils.isEmpty(message) && message.length() >= 16)
            return message.substring(16);
        else
            return null;
    }

    /**
     * Returns the process name of the peer if the process owns a local socket
     * on the given port, otherwise null.
     * 
     * @param pid
     * @param port
     * @return
     */
    private String findPeerProcess(int pid, int port)
    {
        // The process name is looked up only after the tcp6 check passes, so a pid with no
        // matching row returns null without asking ActivityManager.
        LOG.log("checkSharedDataSeeker...start, pid: " + pid + ", port: " + port);

        if (checkSharedDataSeeker(pid, port))
        {
            // get the package name by pid using ActivityManager
            return findProcessName(mContext, pid);
        } else
        {
            return null;
        }
    }

    /**
     * Checks whether the peer process may push shared data to us. The
     * callback gets 2001 for a valid peer and 2000 otherwise.
     * 
     * @param pid
     * @param port
     * @param context
     * @param listener
     */
    public void queryPeer(int pid, int port, Context context, SeekCallback listener)
    {
        // With no callback nothing can be reported, so no checks run.
        if (listener == null)
        {
            return;
        }
        String seekee = findPeerProcess(pid, port);

        if (TextUtils.isEmpty(seekee)) {
            // 表明对端进程不存在或未监听该端口
            listener.onResult(2000);
            return;
        }
        
        // Lists every service answering ServerUrls.ACTION_FRAMEWORK_SERVICE. The peer passes only
        // if one of them belongs to a package named exactly like its process, so a process with a
        // custom process name is rejected.
        Intent intent = new Intent(ServerUrls.ACTION_FRAMEWORK_SERVICE);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        boolean isInstalled = false;
        for (int i = 0; i < services.size(); i++) {
            if (TextUtils.equals(services.get(i).serviceInfo.applicationInfo.packageName, seekee)) {
                isInstalled = true;
                break;
            }
        }
        // 表明对端没有被授权
        if (!isInstalled) {
            listener.onResult(2000);
            return;
        }
        // The final result comes asynchronously through PeerCheckListener; a new UpdateManager is
        // created for each query.
        new UpdateManager(context).queryApkAuthUpdate(seekee, new PeerCheckListener(seekee, listener));
    }
    
    /**
     * Ties one query's peer package to the caller's callback, so the UpdateManager response is
     * judged against the right package.
     */
    class PeerCheckListener implements UpdateManager.UpdateCallback {

        private String peerPackage = null;
        private SeekCallback resultListener = null;
        public PeerCheckListener(String seekee, SeekCallback listener) {
            super();
            peerPackage = seekee;
            this.resultListener = listener;
        }

        @Override
        public void onUpdateResult(String typeName, ArrayList list)
        {
            
            LOG.log("onGotUpdateList...start");
            // A response of any other type produces no callback at all.
            if (UpdateManager.TYPE_AUTH_APK == typeName)
            {
                if (list != null && list.size() > 0)
                {
                    for (Iterator itr = list.iterator(); itr.hasNext();)
                    {
                        // Entries are cast to PluginInfo. Only the first entry whose package
                        // equals the peer is checked, with its verify info passed to
                        // FrameworkHelper.verifyPackage.
                        PluginInfo remoteInfo = (PluginInfo) itr.next();
                        LOG.log("remoteInfo.pkgname: " + remoteInfo.getPackageName());

                        if (TextUtils.equals(remoteInfo.getPackageName(), peerPackage))
                        {
                            boolean verified = FrameworkHelper.verifyPackage(mContext, peerPackage,
                                    remoteInfo.getVerifyInfo());
                            if (resultListener != null)
                            {
                                resultListener.onResult(verified ? 2001 : 2000);
                            }
                            return;
                        }
                    }
                    // invoke seek callback function
                    if (resultListener != null)
                    {
                        resultListener.onResult(2000);
                    }
                }
                else
                {
                    if (resultListener != null)
                    {
                        resultListener.onResult(2000);
                    }
                    LOG.log("peer check rsp is null ");
                }
            }
        }

        @Override
        public void onError(String message)
        {
            // Any failure of the authorization query counts as a rejection.
            if (resultListener != null)
            {
                resultListener.onResult(2000);
            }
        }
    }

    /**
     * Listens on a free local port for shared data from peer apks. Each
     * message goes to mHandler until "end" comes, which the timer sends
     * after timeoutMs.
     * 
     * @param callback
     * @return the port, or -1 when we cannot listen
     */
    public int receiveSharedData(DataCallback callback)
    {
        // The callback is stored before the thread and timer start, because both the message
        // handler and the timeout read listener.
        listener = callback;
        final ServerSocket server;
        try
        {
            // all addresses, so that it shows in /proc/<pid>/net/tcp6
            server = new ServerSocket(0);
        }
        catch (IOException e)
        {
            Log.e("SharedDataManager", "SAF-A Exception:570008");
            e.printStackTrace();
            return -1;
        }
        // Port 0 lets the system choose a free port; the sender and the tcp6 check must both use
        // this returned value.
        final int port = server.getLocalPort();
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    while (true)
                    {
                        // Each connection carries one message, read until the sender closes and
                        // then decoded as UTF-8; connections are served one at a time, so a
                        // connection that never closes holds up all later ones.
                        Socket socket = server.accept();
                        InputStream in = socket.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = in.read(buffer)) > 0)
                        {
                            out.write(buffer, 0, len);
                        }
                        socket.close();
                        String message = out.toString("UTF-8");
                        LOG.log("received message: " + message);
                        // Any sender, not only the timer, that sends exactly "end" stops the
                        // listener.
                        if ("end".equals(message))
                            break;
                        // Posted to mHandler, so the peer check and the callback run on its Looper
                        // thread rather than on this socket thread.
                        mHandler.obtainMessage(20001, port, 0, message).sendToTarget();
                    }
                }
                catch (IOException e)
                {
                    Log.e("SharedDataManager", "SAF-A Exception:570009");
                    e.printStackTrace();
                }
                finally
                {
                    // Closes the server socket whether the loop ended on "end" or on an
                    // IOException.
                    try
                    {
                        server.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        // The timer fires once, timeoutMs after the start; incoming messages do not extend the
        // window.
        timerRunning = true;
        timerHandler.sendMessageDelayed(timerHandler.obtainMessage(20000, port, 0), timeoutMs);
        return port;
    }

    /**
     * Sends data to the local socket on the given port, prefixed with our pid
     * as a 16-digit hex header.
     * 
     * @param port
     * @param data
     */
    public void sendSharedData(int port, String data)
    {
        // Does nothing for null data; otherwise it connects from a new thread, so the caller never
        // waits on the socket.
        LOG.log("sendSharedDataV2..start, original message: " + data);
        if (data == null)
        {
            return;
        }
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                SocketClient client = new SocketClient("127.0.0.1", port);
                int pid = android.os.Process.myPid();
                // Example: pid 6699 is "1a2b" in hex, so 12 zeros are added and the header is
                // "0000000000001a2b", the 16 characters getHeader expects.
                StringBuilder sb = new StringBuilder(16 + data.length());
                String hexPid = Integer.toHexString(pid);
                int fullLen = 16;
                int len = fullLen - hexPid.length();
                for (int i = 0; i < len; i++)
                {
                    sb.append('0');
                }
                sb.append(hexPid);
                sb.append(data);
                LOG.log("construct message: " + sb.toString());
                // The receiver reads until the stream ends, so each call opens its own connection
                // and sends the whole message on it before closing.
                client.send(sb.toString());
                client.close();
            }
        });
        thread.start();
    }
}
