package com.dramerix.fos7.debloater.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import shell.adb.console.app.buffer.TextBuffer;
import shell.adb.console.app.connection.ShellConnection;
import shell.adb.console.app.connection.ConnectionListener;
import adb.shell.protocol.core.manager.ConnectionManager;
import shell.adb.crypto.AdbKeys;

import java.util.HashMap;
import java.util.LinkedList;

public class ShellService extends Service implements ConnectionListener
{
    
    public static final int STATE_OK = 0;
    
    public class ShellBinder extends Binder
    {
        
        /** The held connection to host and port, or null. */
        public ShellConnection findConnection(String host, int port)
        {
            return connections.get(host + ":" + port);
        }
        
        /** A new connection whose events go through the connection manager. */
        public ShellConnection createConnection(String host, int port)
        {
            return new ShellConnection(host, port, connectionManager);
        }
        
        public void addListener(ShellConnection cInfo, ConnectionListener listener)
        {
            connectionManager.addListener(cInfo, listener);
        }
        
        /** A connection that is no longer held is dropped; the service stops when it holds none. */
        public void onActivityDestroyed(ShellConnection cInfo)
        {
            if (!connections.containsValue(cInfo))
            {
                connectionManager.drop(cInfo);
            }
            if (connections.isEmpty())
            {
                stopSelf();
            }
        }
        
        public void setVisibility(boolean visible)
        {
            activityVisible = visible;
        }
        
        public void removeListener(ShellConnection cInfo, ConnectionListener listener)
        {
            // Locks the manager itself so removal does not interleave with other code that locks
            // it while using the listener lists; a connection with no list is skipped.
            synchronized (connectionManager)
            {
                LinkedList<ConnectionListener> list = connectionManager.listeners.get(cInfo);
                if (list != null)
                {
                    list.remove(listener);
                }
            }
        }
        
    }
    
    /**
     * Keys use host and port only, so host "localhost" on port 5555 gives "localhost:5555", and
     * two ShellConnection objects with equal host and port share one entry.
     */
    public final String connectionKey(ShellConnection cInfo)
    {
        return cInfo.host + ":" + cInfo.port;
    }
    
    public ShellBinder binder  = new ShellBinder();
    
    /** Whether the activity is in front. */
    public boolean activityVisible;
    
    /**
     * Класс для работы с подключениями
     */
    public ConnectionManager connectionManager = new ConnectionManager(this);
    
    /**
     * Хранилище активных подключений
     */
    public HashMap<String, ShellConnection> connections = new HashMap<String, ShellConnection>();
    
    @Override
    public IBinder onBind(Intent i)
    {
        // Every client gets this one binder.
        return binder;
    }
    
	@Override
    public void onDataReceived(ShellConnection cInfo, byte[] data, int off, int len) {}
	
    @Override
    public void onConnectionFailed(ShellConnection cInfo) {}
    
    @Override
    public void onBufferUpdated(ShellConnection cInfo, TextBuffer buffer) {}
    
    @Override
    public void onConnectionClosed(ShellConnection cInfo)
    {
        // Removing an absent key does nothing, but the service still stops once the map is empty.
        connections.remove(connectionKey(cInfo));
        if (connections.isEmpty())
        {
            stopSelf();
        }
    }
    
    @Override
    public AdbKeys getKeys(ShellConnection cInfo)
    {
		return null;
    }
    
    @Override
    public void onConnected(ShellConnection cInfo)
    {
        connections.put(connectionKey(cInfo), cInfo);
    }
    
    @Override
    public void onConnectionError(ShellConnection cInfo, Exception err)
    {
        // A failed connection is dropped the same way as a closed one.
        connections.remove(connectionKey(cInfo));
        if (connections.isEmpty())
        {
            stopSelf();
        }
    }
    
	@Override
	public boolean isConsole()
	{
		return false;
	}
	
}
