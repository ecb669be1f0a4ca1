package com.dramerix.fos7.debloater.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import adb.shell.protocol.core.packet.Packet;
import adb.shell.protocol.core.connection.ConnectionInfo;
import adb.shell.protocol.core.connection.ConnectionListener;
import adb.shell.protocol.core.manager.ConnectionManager;
import adb.shell.session.SessionInfo;

import java.util.HashMap;
import java.util.LinkedList;

public class ShellService extends Service implements ConnectionListener
{
    
    public static final int STATE_OK = 0;
    
    public class ShellBinder extends Binder
    {
        
        public void removeListener(ConnectionInfo cInfo, ConnectionListener listener)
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
     * two ConnectionInfo objects with equal host and port share one entry.
     */
    public final String connectionKey(ConnectionInfo cInfo)
    {
        return cInfo.host + ":" + cInfo.port;
    }
    
    public ShellBinder binder  = new ShellBinder();
    
    /**
     * Класс для работы с подключениями
     */
    public ConnectionManager connectionManager = new ConnectionManager(this);
    
    /**
     * Хранилище активных подключений
     */
    public HashMap<String, ConnectionInfo> connections = new HashMap<String, ConnectionInfo>();
    
    @Override
    public IBinder onBind(Intent i)
    {
        // Every client gets this one binder.
        return binder;
    }
    
	@Override
    public void onDataReceived(ConnectionInfo cInfo, byte[] rawPacket, int off, int len) {}
	
    @Override
    public void onConnectionReset(ConnectionInfo cInfo) {}
    
    @Override
    public void onPacketSent(ConnectionInfo cInfo, Packet packet) {}
    
    @Override
    public void onConnectionClosed(ConnectionInfo cInfo)
    {
        // Removing an absent key does nothing, but the service still stops once the map is empty.
        connections.remove(connectionKey(cInfo));
        if (connections.isEmpty())
        {
            stopSelf();
        }
    }
    
    @Override
    public SessionInfo getSessionInfo(ConnectionInfo cInfo)
    {
		return null;
    }
    
    @Override
    public void onConnectionOpened(ConnectionInfo cInfo)
    {
        connections.put(connectionKey(cInfo), cInfo);
    }
    
    @Override
    public void onConnectionFailed(ConnectionInfo cInfo, Exception err)
    {
        // A failed connection is dropped the same way as a closed one.
        connections.remove(connectionKey(cInfo));
        if (connections.isEmpty())
        {
            stopSelf();
        }
    }
    
	@Override
	public boolean isReady()
	{
		return false;
	}
	
}
