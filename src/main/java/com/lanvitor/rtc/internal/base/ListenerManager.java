/*
 * Keeps a set of listeners behind a read-write lock. Changes and containsListener take the write
 * lock, while isEmpty and notifyListeners take the read lock, so notifications may run at the same
 * time but never during a change. Subclasses deliver each param through notifyListener, and after
 * setFinishFlag notifyListeners does nothing.
 */
package com.lanvitor.rtc.internal.base;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Supports thread safely listener managing
 */
public abstract class ListenerManager<T> {

    public ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    public HashSet<T> mListeners = new HashSet<>();
    /**
     * Volatile, so setting it on one thread stops notifications on others; nothing here resets it.
     */
    public volatile boolean mFinishFlag = false;

    public void addListener(T listener) {
        if (listener == null) {
            return;
        }
        mLock.writeLock().lock();
        mListeners.add(listener);
        mLock.writeLock().unlock();
    }

    public boolean containsListener(T listener) {
        if (listener == null) {
            return false;
        }
        mLock.writeLock().lock();
        boolean rst = mListeners.contains(listener);
        mLock.writeLock().unlock();
        return rst;
    }

    public boolean isEmpty() {
        mLock.readLock().lock();
        boolean rst = mListeners.isEmpty();
        mLock.readLock().unlock();
        return rst;
    }

    public abstract void notifyListener(T listener, Object param);

    /**
     * The read lock is held for the whole loop and freed in finally, even if notifyListener
     * throws. A listener that adds or removes listeners here blocks, since a held read lock cannot
     * be upgraded to the write lock.
     */
    public void notifyListeners(Object param) {
        if (mFinishFlag) return;
        mLock.readLock().lock();
        try {
            for (T listener : mListeners) {
                notifyListener(listener, param);
            }
        } finally {
            mLock.readLock().unlock();
        }
    }

    public void removeAllListeners() {
        mLock.writeLock().lock();
        mListeners.clear();
        mLock.writeLock().unlock();
    }

    public void removeListener(T listener) {
        if (listener == null) {
            return;
        }
        mLock.writeLock().lock();
        if (!mListeners.isEmpty()) {
            mListeners.remove(listener);
        }
        mLock.writeLock().unlock();
    }

    public void setFinishFlag() {
        mFinishFlag = true;
    }
}
