/*
 * Keeps the list of discovered loggers and the listeners told of its changes, all in static
 * fields. The getInstance that takes a context creates the singleton, whose constructor starts UDP
 * discovery and, when available, Bluetooth; the plain getInstance returns null until then. Every
 * access to either list takes the same write lock, reads included. Because the lock is reentrant,
 * methods such as manageActivity and stopRecording can call other locking methods while holding
 * it.
 */
package com.quaderen.easysense;

import android.content.Context;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public  class Loggers 
{
	// Singleton
	private static Loggers mInstance = null;
	

	public synchronized static Loggers getInstance(Context context) 
	{
		if (mInstance == null) 
		{
			mInstance = new Loggers(context);
		}
		return mInstance;
	}
	
	// Singleton
	public synchronized static Loggers  getInstance()
	{
		return mInstance;
	}
	
	private static ArrayList<Logger> mLoggers = new ArrayList<Logger>();
	private static ReadWriteLock mLoggersLock = new ReentrantReadWriteLock();

	private static ArrayList<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();


	// constructor
	public Loggers(Context context)
	{
		new LoggerDiscovery(context);
		if (BtCommunication.isAvailable(context))
			new BtCommunication(context);
	}
	
	public static void startDiscovery()
	{
		LoggerDiscovery.startDiscovery();
	}
	
	public static void stopDiscovery()
	{
		LoggerDiscovery.stopDiscovery();
	}
	
	public static Logger getLoggerNoUdp()
	{
		Logger noUdp = null;
		int n;
		
		mLoggersLock.writeLock().lock();
		
		int len = mLoggers.size();
		// Find the logger without UDP on the list.
		for( n=0;n<len;n++)
		{
			Logger l = mLoggers.get(n);
			// Matches the exact class, so a subclass of LoggerWithoutUDP would not be found.
			if (l.getClass() == LoggerWithoutUDP.class)
			{
				noUdp = l;
				break;
			}
		}
		mLoggersLock.writeLock().unlock();
		
		return noUdp;
	}
	
	
	public static void disconnectAll()
	{
		mLoggersLock.writeLock().lock();
		int len = mLoggers.size();
		for(int n=0;n<len;n++)
		{
			Logger l = mLoggers.get(n);
			if (l != null)
				l.disconnect();
		}
		mLoggersLock.writeLock().unlock();
	}
	
	public static Logger getConnectedLogger()
	{
		Logger l = null;
		
		mLoggersLock.writeLock().lock();
		// Returns the first connected logger in list order, or null if none is connected.
		for (Logger item:mLoggers) 
		{
			if (item.isConnected())
			{
				l = item;
				break;
			}
		}
		mLoggersLock.writeLock().unlock();
		
		return l;
	}
	
	public static boolean isConnectedLoggerFast()
	{
		Logger l = getConnectedLogger();
		boolean bFast = false;
		if (l != null)
			bFast = l.isLoggerFastCapable();
		return bFast;
	}
	
	public static void resetKeepAlives()
	{
		mLoggersLock.writeLock().lock();
		for (Logger l:mLoggers) 
			l.resetKeepAlive();
		mLoggersLock.writeLock().unlock();
	}
	
	public static void forgetAllLoggers()
	{
		mLoggersLock.writeLock().lock();
		mLoggers.clear();
		mLoggersLock.writeLock().unlock();
	}
	
	public static void stopRecording()
	{
		mLoggersLock.writeLock().lock();
		Logger l = getConnectedLogger();
		if (l != null)	
			l.stopLogging();
		mLoggersLock.writeLock().unlock();
	}
	
	public void abortRecording()
	{
		mLoggersLock.writeLock().lock();
		for (Logger item:mLoggers) 
		{
			item.abortLogging();
		}
		mLoggersLock.writeLock().unlock();
		EasySense.setRecordStatus(EasySense.RecordingStatus.rNotRecording);
	}
	

	public static void registerChangeListener(PropertyChangeListener listener) 
	{
		mLoggersLock.writeLock().lock();
		listeners.add(listener);
		mLoggersLock.writeLock().unlock();
	}
	
	private static void notifyListeners() 
	{
		mLoggersLock.writeLock().lock();
		// Listeners run on the caller's thread, often a discovery thread, while the lock is held,
		// and each receives a null event.
		for (PropertyChangeListener listener : listeners) 
		{
			listener.propertyChange(null);
		}
		mLoggersLock.writeLock().unlock();
	}

	public static void removeAllListeners()
	{
		mLoggersLock.writeLock().lock();
		listeners.clear();
		mLoggersLock.writeLock().unlock();
	}
	
	public void removeChangeListener(PropertyChangeListener listener) 
	{
		mLoggersLock.writeLock().lock();
		if (listener != null)
			listeners.remove(listener);
		mLoggersLock.writeLock().unlock();
	}

	public static void addLogger(Logger l)
	{
		mLoggersLock.writeLock().lock();
		// No duplicate check here; callers such as the discovery reply handler look the name up
		// first.
		mLoggers.add(l);
		mLoggersLock.writeLock().unlock();
		Zones.logLoggers.message("Add logger " + l.getName());
	}
	
	public static void addLoggerAndNotifyListeners(Logger l)
	{
		addLogger(l);
		notifyListeners();
	}

	public static void removeLogger(Logger l)
	{
		mLoggersLock.writeLock().lock();
		mLoggers.remove(l);
		mLoggersLock.writeLock().unlock();
		Zones.logLoggers.message("Remove logger " + l.getName());
	}
	
	public boolean loggerInList(String name)
	{
		boolean bFound = false;
		mLoggersLock.writeLock().lock();
		// Scans the whole list without stopping at a match, which gives the same result as a
		// first-match search.
		for (Logger item:mLoggers) 
		{
			if (item.getName().equals(name))
				bFound = true;
		}
		mLoggersLock.writeLock().unlock();
		return bFound;
	}
	
	public static Logger findLogger(String loggerName)
	{
		Logger find = null;
		mLoggersLock.writeLock().lock();
		for (Logger item:mLoggers) 
		{
			if (item.getName().equals(loggerName))
			{
				find = item;
				break;
			}
		}
		mLoggersLock.writeLock().unlock();
		return find;
	}
	
	public int count()
	{
		int count;
		mLoggersLock.writeLock().lock();
		count = mLoggers.size();
		mLoggersLock.writeLock().unlock();
		return count;
	}
	
	public String getLoggerString(int index)
	{
		String s;
		mLoggersLock.writeLock().lock();
		try {
			s = mLoggers.get(index).toString();
		} finally {
			// A stale index throws, and the lock is still let go
			mLoggersLock.writeLock().unlock();
		}
		return s;
	}
	
	public Logger getFirstLogger()
	{
		Logger l = null;
		// count() releases the lock before it is taken again, so the list can change in between;
		// if it empties, the iterator check still yields null.
		if (count() == 0)
			l = null;
		else
		{
			mLoggersLock.writeLock().lock();
			Iterator<Logger> iterator = mLoggers.iterator();
			if (iterator.hasNext())
			{
				l = iterator.next(); // Only want the first item
			}
			mLoggersLock.writeLock().unlock();
		}
		return l;
	}

	public Logger getLogger(int which)
	{
		Logger l = null;
		mLoggersLock.writeLock().lock();
		// An index at or past the end gives null rather than an exception.
		if (which < mLoggers.size())
			l = mLoggers.get(which);
		mLoggersLock.writeLock().unlock();
		return l;
	}
	
	public ArrayList<String> getLoggerList()
	{
		ArrayList<String> copy = new ArrayList<String>();
		
		mLoggersLock.writeLock().lock();
		for (Logger item:mLoggers)
		{
			// Inactive loggers are left out, so positions here need not match getLogger's indices.
			if (!item.isInactive())
				copy.add(item.toString());
		}
		mLoggersLock.writeLock().unlock();
		return copy;
	}
	
	public ArrayList<Logger> getLoggerListCopy()
	{
		ArrayList<Logger> copy = null;
		mLoggersLock.writeLock().lock();
		// ArrayList.clone is shallow: callers get their own list to iterate without the lock, but
		// the Logger objects are shared.
		copy = (ArrayList<Logger>) mLoggers.clone();
		mLoggersLock.writeLock().unlock();
		return copy;
	}
	public static void manageActivity()
	{
		// Remove loggers that have had no recent activity, walking the list backwards
		// so removals don't disturb the remaining indices.
		mLoggersLock.writeLock().lock();
		int length = mLoggers.size();
		for(int i = length; i > 0; i--) 
		{
			// With three loggers, i runs 3, 2, 1 and reads indices 2, 1, 0. noRecentActivity is
			// called on each logger before isInactive is checked, and each removal notifies
			// listeners separately.
			Logger l = mLoggers.get(i-1);
			if (l != null)
			{
				l.noRecentActivity();
				if (l.isInactive())
				{
					removeLogger(l);
					notifyListeners();
				}
			}
		}
		mLoggersLock.writeLock().unlock();
	}
}
