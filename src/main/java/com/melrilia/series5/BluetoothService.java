/*
 * Keeps one serial link at a time and moves it through the states NONE, CONNECTING and CONNECTED.
 * connect starts a ConnectThread that opens the socket and passes it to connected, which starts a
 * ConnectedThread to run the read loop. stop, connect and the threads' callbacks all change the
 * shared fields while holding the service's lock. Each callback takes the thread that calls it and
 * acts only if that thread is still the current one. This lets a cancelled or replaced thread
 * finish quietly, without changing the state or showing a toast.
 */
package com.melrilia.series5;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds the serial (RFCOMM) link to one unit: connects on its own thread, hands every read to
 * the Handler as MainActivity.MESSAGE and reports the link coming up or ending as
 * MainActivity.TOAST messages.
 */
public class BluetoothService {

    private static final String TAG = "BluetoothService";

    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * mConnectThread is set only while an attempt is pending and mConnectedThread only while a
     * link is up. Both are read and written under the service's lock.
     */
    private final Context mContext;
    private final Handler mHandler;
    private int mState = STATE_NONE;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;

    public BluetoothService(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Cancelling the previous attempt closes its socket so that its blocking connect fails.
     * Because mConnectThread is replaced next, that failure finds itself stale in connectionFailed
     * and shows no toast.
     */
    public synchronized void connect(BluetoothDevice device, BluetoothAdapter adapter) {
        if (mConnectThread != null) {
            mConnectThread.cancel();
        }
        mConnectThread = new ConnectThread(device, adapter);
        mState = STATE_CONNECTING;
        mConnectThread.start();
    }

    /**
     * The reference is copied under the lock and the write runs outside it, so a slow write never
     * blocks stop or the callbacks. When there is no link, the bytes are dropped without any
     * error.
     */
    public void write(byte[] out) {
        ConnectedThread connection;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            connection = mConnectedThread;
        }
        connection.write(out);
    }

    // Ends any connection; only a live one is reported as closed.
    public synchronized void stop() {
        // mConnectThread is cleared after cancel, so the cancelled attempt's connectionFailed does
        // nothing. In the same way, a live link being stopped gives one connection_closed toast,
        // because the read loop's later connectionLost finds mConnectedThread already null.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
            sendToast(R.string.connection_closed);
        }
        mState = STATE_NONE;
    }

    /**
     * If a newer connect or a stop has replaced this attempt, the fresh socket is closed and not
     * used. If the ConnectedThread constructor throws, mConnectThread still equals from, so the
     * attempt's catch closes the socket and reports connection_failed.
     */
    private synchronized void connected(ConnectThread from, BluetoothSocket socket) throws IOException {
        if (mConnectThread != from) {
            socket.close();
            return;
        }
        mConnectedThread = new ConnectedThread(socket);
        mConnectThread = null;
        mState = STATE_CONNECTED;
        mConnectedThread.start();
        sendToast(R.string.con_established);
    }

    /**
     * Only the current attempt may reset the state and report a failure. A stale attempt's failure
     * is ignored.
     */
    private synchronized void connectionFailed(ConnectThread from) {
        if (mConnectThread == from) {
            mConnectThread = null;
            mState = STATE_NONE;
            sendToast(R.string.connection_failed);
        }
    }

    /**
     * Runs on every end of the read loop. It acts only if this thread is still the live link, so
     * after stop it does nothing.
     */
    private synchronized void connectionLost(ConnectedThread from) {
        if (mConnectedThread == from) {
            mConnectedThread = null;
            mState = STATE_NONE;
            sendToast(R.string.connection_closed);
        }
    }

    /**
     * The text is resolved here and sent under the key "toast", so the handler gets a plain string
     * rather than a resource id.
     */
    private void sendToast(int text) {
        Message msg = mHandler.obtainMessage(MainActivity.TOAST);
        Bundle bundle = new Bundle();
        bundle.putString("toast", mContext.getResources().getString(text));
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final BluetoothAdapter mmAdapter;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device, BluetoothAdapter adapter) {
            mmDevice = device;
            mmAdapter = adapter;
        }

        public void run() {
            // Discovery slows a connection down
            mmAdapter.cancelDiscovery();
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
                connected(this, mmSocket);
            } catch (IOException e) {
                if (MainActivity.LOG_ERROR) Log.e(TAG, "connect failed", e);
                // Closes the half-open socket before reporting, so nothing stays held after a
                // failed attempt.
                cancel();
                connectionFailed(this);
            }
        }

        /**
         * Can be called from another thread while connect is blocking. Closing the socket makes
         * that connect throw. mmSocket stays null until the socket is created, and then there is
         * nothing to close.
         */
        void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                if (MainActivity.LOG_ERROR) Log.e(TAG, "close failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        /**
         * Throws if either stream can't be had. connected lets the exception reach
         * ConnectThread.run.
         */
        ConnectedThread(BluetoothSocket socket) throws IOException {
            mmSocket = socket;
            mmInStream = socket.getInputStream();
            mmOutStream = socket.getOutputStream();
        }

        public void run() {
            try {
                while (true) {
                    // A new buffer is made for every read because the buffer itself goes to the
                    // handler and is read later on its thread. Reusing one buffer would overwrite
                    // data the handler has not read yet.
                    byte[] buffer = new byte[1024];
                    int bytes = mmInStream.read(buffer);
                    // read returns -1 at end of stream, which ends the loop the same way a read
                    // error does.
                    if (bytes < 0) break;
                    // arg1 carries the count of valid bytes at the start of the buffer. arg2 is
                    // set to -1 and not used.
                    mHandler.obtainMessage(MainActivity.MESSAGE, bytes, -1, buffer).sendToTarget();
                }
            } catch (IOException e) {
                if (MainActivity.LOG_ERROR) Log.e(TAG, "read failed", e);
            }
            // Reached on end of stream, on a read error, or when cancel closes the streams from
            // outside.
            connectionLost(this);
        }

        /**
         * A failed write is only logged and does not change the state. A dead link shows up
         * through the read loop instead.
         */
        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
            } catch (IOException e) {
                if (MainActivity.LOG_ERROR) Log.e(TAG, "write failed", e);
            }
        }

        // Closing the streams too ends the link at the far end.
        void cancel() {
            try {
                mmInStream.close();
                mmOutStream.close();
                mmSocket.close();
            } catch (IOException e) {
                if (MainActivity.LOG_ERROR) Log.e(TAG, "close failed", e);
            }
        }
    }
}
