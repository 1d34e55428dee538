/*
 * Registers two observers on the SubObserver instance and checks that a class-targeted notice
 * reaches only that exact class while an untargeted one reaches every observer.
 */
package com.zalderia.health.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Observable;
import java.util.Observer;

import org.junit.Test;

public class SubObserverTest {

    static class ScreenA implements Observer {
        Object got;

        public void update(Observable o, Object data) {
            got = data;
        }
    }

    static class ScreenB extends ScreenA {
    }

    @Test
    public void notifiesOneClassOrEveryObserver() {
        ScreenA a = new ScreenA();
        ScreenB b = new ScreenB();
        SubObserver.getInstance().addObs(a);
        SubObserver.getInstance().addObs(b);
        try {
            SubObserver.getInstance().nodifyObservers(ScreenA.class, "only a");
            assertEquals("only a", a.got);
            // b is a ScreenA by inheritance yet got nothing, so matching is by exact class, not by
            // instanceof.
            assertNull(b.got);
            SubObserver.getInstance().nodifyObservers("all");
            assertEquals("all", a.got);
            assertEquals("all", b.got);
        } finally {
            // Removing in finally keeps these observers out of the instance getInstance returns
            // even when an assertion fails.
            SubObserver.getInstance().delObs(a);
            SubObserver.getInstance().delObs(b);
        }
    }
}
