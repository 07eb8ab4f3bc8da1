/*
 * Shows that the locator's bus and EventBus.getDefault deliver to the same subscribers, and that
 * register both stores an object for get and posts it. One subscriber joins through the locator
 * and one through the default bus. After a registered startup event and a posted resume event,
 * both hold the same two events in the same order.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zf3.core.events.GameActivityOnResumeCalled;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import services.StartupEvent;

@RunWith(RobolectricTestRunner.class)
public class ServiceLocatorTest {
    public static class Subscriber {
        final List<Object> heard = new ArrayList<>();

        @Subscribe
        public void onResume(GameActivityOnResumeCalled e) { heard.add(e); }

        @Subscribe
        public void onStartup(StartupEvent e) { heard.add(e); }
    }

    @Test
    public void eventsPostedOnTheLocatorBusReachEverySubscriber() {
        ServiceLocator locator = ServiceLocator.getInstance();
        Subscriber viaLocator = new Subscriber();
        Subscriber viaDefault = new Subscriber();
        locator.getEventBus().register(viaLocator);
        EventBus.getDefault().register(viaDefault);
        try {
            // As ZActivity posts them: the startup event through register, the rest through the bus.
            StartupEvent startup = new StartupEvent();
            // register keeps the event for get and also posts it, which is the first event each
            // subscriber hears.
            locator.register(startup);
            locator.getEventBus().post(new GameActivityOnResumeCalled());

            assertSame(startup, locator.get(StartupEvent.class));
            // Two events: the startup one from register and the resume one from post.
            assertEquals(2, viaLocator.heard.size());
            // Equal lists show the two buses are one and keep the same order.
            assertEquals(viaLocator.heard, viaDefault.heard);
        } finally {
            // viaLocator can be unregistered from the default bus because that is the bus the
            // locator handed out.
            EventBus.getDefault().unregister(viaLocator);
            EventBus.getDefault().unregister(viaDefault);
        }
    }
}
