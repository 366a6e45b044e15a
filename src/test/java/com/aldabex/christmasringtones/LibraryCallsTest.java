/*
 * Exercises the small library shims the app keeps: WebViewCompat against Robolectric's WebView,
 * ObservableState as a WorkManager operation state, and ResIds' icon id. Each shim is checked
 * through the value it returns and, where it has one, its failure path.
 */
package com.aldabex.christmasringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

import resourceids.ResIds;
import state.ObservableState;
import webviewcompat.WebViewCompat;

/**
 * The library calls that the project keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void webViewCompatWorksOnAWebViewAndRefusesWhatNeedsTheProvider() {
        WebView webView = new WebView(app);
        PackageInfo webViewPackage = new PackageInfo();
        // The shadow holds this package statically; assertSame shows that getCurrentWebViewPackage
        // returns the same instance.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        assertSame(webViewPackage, WebViewCompat.getCurrentWebViewPackage());

        WebViewClient client = new WebViewClient();
        webView.setWebViewClient(client);
        assertSame(client, WebViewCompat.getWebViewClient(webView));

        // Reading false back from the WebView's own settings shows that the call reaches that
        // settings object.
        WebViewCompat.setSafeBrowsingEnabled(webView, false);
        assertFalse(webView.getSettings().getSafeBrowsingEnabled());

        // These calls need features of the WebView provider; here each one throws
        // UnsupportedOperationException instead of quietly doing nothing.
        assertThrows(UnsupportedOperationException.class, WebViewCompat::isMultiProcessEnabled);
        assertThrows(UnsupportedOperationException.class, () -> WebViewCompat.addWebMessageListener(
                webView, "bridge", Collections.singleton("*"), (view, message, origin, mainFrame, reply) -> { }));
        assertThrows(UnsupportedOperationException.class, () -> WebViewCompat.removeWebMessageListener(webView, "bridge"));
    }

    @Test
    public void observableStateReportsSuccessAndFailure() throws Exception {
        ObservableState success = new ObservableState();
        // The state reaches the LiveData through the main looper, so the looper is idled before
        // getValue is read.
        success.setState(Operation.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Operation.SUCCESS, success.getState().getValue());
        // The result future completes with the same SUCCESS instance that was set.
        assertSame(Operation.SUCCESS, success.getResult().get());

        ObservableState failure = new ObservableState();
        IllegalStateException error = new IllegalStateException("failed");
        failure.setState(new Operation.State.FAILURE(error));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(error, ((Operation.State.FAILURE) failure.getState().getValue()).getThrowable());
        // A FAILURE state makes the future fail, and the ExecutionException carries the original
        // throwable as its cause.
        ExecutionException thrown = assertThrows(ExecutionException.class, () -> failure.getResult().get());
        assertSame(error, thrown.getCause());
    }

    @Test
    public void iconResIdIsTheAppIcon() {
        // The id must equal the manifest's application icon, resolve to the entry named
        // ic_launcher and load as a drawable.
        assertEquals(app.getApplicationInfo().icon, ResIds.iconResId);
        assertEquals("ic_launcher", app.getResources().getResourceEntryName(ResIds.iconResId));
        assertNotNull(app.getDrawable(ResIds.iconResId));
    }
}
