/*
 * Runs a subclass's perform() on a new thread, with "before" and "post" status changes around it
 * that are sent to registered PropertyChangeListeners. Status lives in a synchronized property map
 * that both the worker thread and callers read, so isBegan, isFinished and isError can be polled
 * from any thread. The "post" flag is set in a finally block, so it is set even when perform
 * throws. Listeners should be added before run() to be sure of seeing the "before" event.
 */
package com.rennetix.common2.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * 異步任務
 *
 */
public abstract class ASyncWorker {

    /**
     * 任務開始
     */
    public static final String EVENT_BEFORE = "before";

    /**
     * 任務完成
     */
    public static final String EVENT_POST = "post";

    /**
     * 任務失敗
     */
    public static final String EVENT_ERROR = "error";


    // properties add here

    Map<String, Object> properties = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Events fired here carry this worker as their source.
     */
    PropertyChangeSupport listenManager = new PropertyChangeSupport(this);

    public ASyncWorker() {
    }

    /*
     * 添加監聽
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
	listenManager.addPropertyChangeListener(listener);
    }

    /*
     * 移除所有監聽
     */
    public void removeAllPropertyChangeListeners() {

	// The listeners come back as an array, so removing each one does not disturb the loop.
	PropertyChangeListener[] allListeners = listenManager.getPropertyChangeListeners();

	for ( int i = 0; i < allListeners.length; i++ ) {
	    removePropertyChangeListener(allListeners[i]);
	}

    }
    
    public boolean isBegan(){
	// The concatenation turns a missing value into "null", so this is false until before() stores
	// true.
	return "true".equalsIgnoreCase(""+getProperty(EVENT_BEFORE));
    }
    
    public boolean isFinished(){
	return "true".equalsIgnoreCase(""+getProperty(EVENT_POST));
    }
    
    public boolean isError(){
	// Any non-null value stored under "error" counts, whatever its type.
	return getProperty(EVENT_ERROR) != null;
    }

    /*
     * 移除監聽
     */
    public void removePropertyChangeListener(final PropertyChangeListener listener) {
	listenManager.removePropertyChangeListener(listener);
    }

    /*
     * 清除所有屬性
     */
    public void clearProperties() {
	properties.clear();
    }

    /*
     * 設置屬性
     */
    public void setProperty(String name, Object value) {
	properties.put(name, value);
    }

    /*
     * 獲取屬性
     */
    public Object getProperty(String name) {
	return properties.get(name);
    }

    /*
     * 獲取所有屬性
     */
    public Map<String, Object> getProperties() {
	// This is the live synchronized map, not a copy, so iterating it needs a lock on the map.
	return properties;
    }


    public void before() {
	changeProperty(EVENT_BEFORE, true);
    }

    /*
     * 完成後事件
     */
    public void post() {
	changeProperty(EVENT_POST, true);
    }

    public abstract void perform();

    public final void run() {
	// Each call starts a separate thread and returns at once, without waiting for perform.
	new Thread() {

	    @Override
	    public void run() {
		run0();
	    }

	}.start();
    }

    private void run0() {

	try {
	    before();
	    perform();
	}
	finally {
	    // Because this runs in finally, isFinished turns true even when perform throws, and the
	    // exception then ends the worker thread.
	    post();
	}
    }

    /**
     * 改變屬性值.
     */
    protected void changeProperty(String name, Object value) {
	Object oldValue = getProperty(name);
	setProperty(name, value);
	// The old value is read before the write; PropertyChangeSupport skips the event when old and
	// new are equal and non-null, so a second before() fires nothing.
	listenManager.firePropertyChange(name, oldValue, value);
    }

    // ----------------------------DEBUG METHOD------------------

    public static void main(String[] args) throws Exception {
	long time = System.currentTimeMillis();
	DebugWorker w = new DebugWorker();

	w.init("ok", "Sorry");

	w.run();
	System.out.println("w.isFinished():  " + w.isFinished());
	// Polls every 50 ms until the worker thread sets "post".
	while ( !w.isFinished() ) {
	    Thread.sleep(50);
	}
	System.out.println("w.isFinished():  " + w.isFinished());
	System.out.println("time: " + (System.currentTimeMillis() - time));
    }

    static class DebugListener implements PropertyChangeListener {

	public DebugListener() {
	}

	public void propertyChange(PropertyChangeEvent evt) {
	    String name = evt.getPropertyName();
	    System.out.println(name + " : " + evt.getNewValue());
	}
    }

    static class DebugWorker extends ASyncWorker {

	public DebugWorker() {
	}

	public void init(String name, String value) {
	    setProperty(name, value);
	}

	@Override
	public void perform() {
	    try {
		super.changeProperty("BEFORE_PERFORM", true);
		System.out.println("===perform===");
		Thread.sleep(1000);
		// Stores the class name and a snapshot of all properties, including "ok" from init and
		// BEFORE_PERFORM, under "File".
		super.changeProperty("File", getClass().toString() + " : " + super.getProperties().toString());
	    } catch(InterruptedException ex) {
		// Interruption is only logged and perform returns normally, so post still follows.
		Logger.getLogger(ASyncWorker.class.getName()).log(Level.SEVERE, null, ex);
	    }
 
	}

    }
}
