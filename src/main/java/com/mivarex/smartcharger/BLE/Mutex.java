package com.mivarex.smartcharger.BLE;

/**
 * Not reentrant: a second lock() from the holding thread waits forever. unlock() does not check
 * which thread holds the lock.
 */
public class Mutex
{
	private boolean syncLock = false; 		// lock status, shared


	// A thread should call this before visiting the shared resource
	public synchronized void lock() 
	{
		while ( syncLock == true )
		{
			try
			{
				// An interrupt is printed and the loop waits again, so lock() never gives up.
				wait();
			}
			catch ( Exception e )
			{
				System.out.println( e.toString() );
			}
		}
		syncLock = true;
	}
	
	// A thread should call this after it exits the protected, shared resource
	public synchronized void unlock()
	{
		syncLock = false;
		notifyAll();
	}
}
