/*
 * Tests the Android Google consent manager, whose geography is set through debugSetGeography. It
 * loads consent info, shows the consent form as an AlertDialog and reports load, show and
 * can-request-ads results through callbacks that the shadow records. answer taps a dialog button
 * between two settles so the form's result is processed before assertions. The first test also
 * registers Posted on the ServiceLocator event bus to check that AndroidAdSettings posts consent
 * and COPPA change events. The second test covers the case where no form appears and a consent
 * update fails without a network.
 */
package com.ixvotix.plugins.googleconsent;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixvotix.core.AdCoppaRestrictionChanged;
import com.ixvotix.core.AdHost;
import com.ixvotix.core.AndroidAdSettings;
import com.ixvotix.core.GdprConsentStatusChanged;
import com.zf.ServiceLocator;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidGoogleConsentManagerTest.ShadowConsentManager.class)
public class AndroidGoogleConsentManagerTest {
    /**
     * Every argument named failed is recorded as is, so loaded true or shown true means that step
     * failed.
     */
    @Implements(AndroidGoogleConsentManager.class)
    public static class ShadowConsentManager {
        @Implementation protected void onGoogleConsentLoaded(boolean failed) { AdHost.heard("loaded " + failed); }
        @Implementation protected void onGoogleConsentShown(boolean failed) { AdHost.heard("shown " + failed); }
        @Implementation protected void onGoogleConsentCanRequestAds() { AdHost.heard("canRequestAds"); }
    }

    public static class Posted {
        @Subscribe public void on(GdprConsentStatusChanged e) { AdHost.heard("consent changed"); }
        @Subscribe public void on(AdCoppaRestrictionChanged e) { AdHost.heard("coppa changed"); }
    }

    /**
     * Settles first so the dialog exists, then taps the latest AlertDialog's button, then settles
     * again so the result is handled before anything is asserted.
     */
    private static void answer(int button) throws Exception {
        AdHost.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AdHost.settle();
    }

    @Test
    public void inTheEeaTheFormAsksAndChangesArePosted() throws Exception {
        AdHost.start();
        AndroidGoogleConsentManager consent = new AndroidGoogleConsentManager();
        consent.debugSetGeography(true);
        consent.onDidFinishLaunching();
        consent.requestConsent();
        AdHost.settle();
        // Before the form is answered, ads can't be requested.
        assertFalse(consent.canRequestAds());
        consent.tryShowConsentPopup();
        // A refusal still leaves the status OBTAINED, but purpose one is forbidden and the modify
        // button is offered.
        answer(BUTTON_NEGATIVE);
        assertEquals(List.of("loaded false@ui", "shown false@ui", "canRequestAds@ui"), AdHost.engine);
        assertEquals(3 /* OBTAINED */, consent.getConsentStatus());
        assertTrue(consent.isPurposeOneForbidden());
        assertTrue(consent.shouldShowModifyConsentButton());

        consent.showModifyConsentPopup();
        // Accepting in the modify form lifts the purpose-one ban and allows ad requests.
        answer(BUTTON_POSITIVE);
        assertFalse(consent.isPurposeOneForbidden());
        assertTrue(consent.canRequestAds());

        // Cleared so that only the two posted events are compared.
        AdHost.engine.clear();
        Posted listener = new Posted();
        ServiceLocator.getInstance().getEventBus().register(listener);
        AndroidAdSettings settings = new AndroidAdSettings();
        settings.notifyConsentStatusChanged();
        settings.notifyCoppaStatusChanged();
        // Unregistered before the assertion, so later posts on the shared bus don't reach this
        // listener.
        ServiceLocator.getInstance().getEventBus().unregister(listener);
        assertEquals(List.of("consent changed@ui", "coppa changed@ui"), AdHost.engine);
    }

    @Test
    public void outsideTheEeaNoFormShowsAndOfflineTheUpdateFails() throws Exception {
        AdHost.start();
        AndroidGoogleConsentManager consent = new AndroidGoogleConsentManager();
        consent.onDidFinishLaunching();
        // Unlike the first test, the geography is set only after onDidFinishLaunching, and with
        // this order no dialog appears.
        consent.debugSetGeography(true);
        consent.requestConsent();
        consent.tryShowConsentPopup();
        consent.showModifyConsentPopup();
        AdHost.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // In order: the request loads and allows ads, the first popup call reports a show without
        // failure and ads still allowed, and the modify call reports a failed show.
        assertEquals(List.of("loaded false@ui", "canRequestAds@ui", "shown false@ui", "canRequestAds@ui", "shown true@ui"), AdHost.engine);

        AdHost.engine.clear();
        consent.debugResetConsent();
        Context context = ServiceLocator.getInstance().getContext();
        // With no active network the next update fails, heard as loaded true, and after the debug
        // reset the status stays UNKNOWN.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        consent.requestConsent();
        AdHost.settle();
        assertEquals(List.of("loaded true@ui"), AdHost.engine);
        assertEquals(0 /* UNKNOWN */, consent.getConsentStatus());
    }
}
