/*
 * Keeps one process-wide list of java.util.Observer objects. Notifying calls each observer's
 * update with a null Observable and the data.
 */
package com.zalderia.health.observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * Hands the watch's replies (maps from BleHandler) to the screens that listen.
 */
public class SubObserver {
    private static SubObserver instance;

    private List<Observer> obsList = new ArrayList<>();

    public static SubObserver getInstance() {
        if (instance == null) {
            instance = new SubObserver();
        }
        return instance;
    }

    public void addObs(Observer obs) {
        obsList.add(obs);
    }

    public void delObs(Observer obs) {
        obsList.remove(obs);
    }

    //通知所有观察者
    public void nodifyObservers(Object data) {
        // Iterating over a copy lets an observer add or remove itself during update without a
        // ConcurrentModificationException.
        for (Observer obs : new ArrayList<>(obsList)) {
            obs.update(null, data);
        }
    }

    //只通知指定类的观察者
    public void nodifyObservers(Class<?> cls, Object data) {
        for (Observer obs : new ArrayList<>(obsList)) {
            // Only exact class matches receive the data; subclasses of cls are skipped.
            if (obs.getClass() == cls) {
                obs.update(null, data);
            }
        }
    }
}
