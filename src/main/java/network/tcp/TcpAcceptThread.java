/*
 * Accepts TCP clients on one local port while Wi-Fi is connected and passes each accepted socket
 * to WifiConnector.startConnectionThread. Each pass of run() binds a new ServerSocket, waits for
 * one client, then closes that listener in the finally block, so the port is bound again for the
 * next client. cancel() clears the running flag and closes the listener from another thread.
 */
package network.tcp;

import app.CoreApplication;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import network.WifiConnector;

public class TcpAcceptThread extends Thread {

    private final WifiConnector wifiConnector;
    private final int localPort;
    private ServerSocket serverSocket = null;
    /**
     * Volatile because cancel() writes it from another thread while run() reads it on each pass.
     */
    private volatile boolean running = true;

    public TcpAcceptThread(WifiConnector wifiConnector,int localPort) {
        this.wifiConnector = wifiConnector;
        this.localPort = localPort;
        String name = String.format(Locale.ENGLISH, "TcpAcceptThread() localPort=%d", localPort);
        setName(name);
        CoreApplication.logMsg(name);
    }

    public void run() {
        while (running && wifiConnector.isWifiConnected()) {
            try {
                Socket socket = null;
                try {
                    serverSocket = new ServerSocket(localPort);
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    // A bind or accept failure waits 3 s before the next pass; if this sleep is
                    // interrupted, the InterruptedException falls to the outer catch, which waits
                    // 333 ms instead.
                    sleep(3000);   // wait 3 sec and try again
                }
                if( socket!=null ) {
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "TcpAcceptThread.run() accepted"), true);
                    wifiConnector.startConnectionThread(socket);
                }
            } catch (Exception e) {
                CoreApplication.logMsg("TcpAcceptThread.run() main loop err=%s" + e.getMessage(), true);
                try {
                    sleep(333);  // wait on error and try again
                } catch (InterruptedException e1) {
                    CoreApplication.logMsg("TcpAcceptThread.run() sleep() err=%s" + e1.getMessage(), true);
                }
            } finally {
                // Runs after every pass, including a successful accept, so each listener serves
                // only one client; serverSocket may already be null when cancel() has run.
                if( serverSocket!=null && !serverSocket.isClosed() ) {
                    try {
                        serverSocket.close();
                    } catch (IOException e1) {
                        CoreApplication.logMsg("TcpAcceptThread.run() close() msg=%s" + e1.getMessage(), true);
                    }
                }
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "TcpAcceptThread.run() finished localPort=%d", localPort));
            }
        }
    }

    /**
     * Closing the listener makes a blocked accept() throw; run() then ends.
     */
    public void cancel() {
        running = false;
        try {
            if(serverSocket!=null) serverSocket.close();
            serverSocket=null;
        }catch( IOException e ) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "TcpAcceptThread.cancel() localPort=%d err=%s", localPort, e.getMessage()));
        }
    }
}
