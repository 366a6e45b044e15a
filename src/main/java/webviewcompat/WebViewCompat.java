/*
 * Wraps AndroidX WebView internals to add and remove JavaScript message listeners, read the
 * current WebView package and client, query multi-process mode and switch Safe Browsing. Calls
 * that need the WebView provider go through WebViewGlueCommunicator's factory: it creates a
 * provider for the given WebView, and a fresh WebViewProviderAdapter wraps it.
 * getCurrentWebViewPackage checks no feature and never throws for lack of support. From API 26 it
 * asks ApiHelperForO; below that it uses reflection and returns null when reflection fails.
 */
package webviewcompat;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.internal.ApiHelperForO;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;
import androidx.webkit.internal.WebViewProviderAdapter;
import androidx.webkit.internal.WebViewProviderFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * Static entry points. Each public method checks a WebViewFeatureInternal feature first and
 * throws the value of WebViewFeatureInternal.getUnsupportedOperationException() when that check
 * fails.
 */
public abstract class WebViewCompat
{
    private static final Uri ANY_ORIGIN = Uri.parse("*");
    private static final Uri EMPTY_URI = Uri.parse("");

    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules, WebViewCallback webViewCallback) {
        if (WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
            // The origin rule set is turned into a String array, the form the adapter takes.
            createAdapter(webView).addWebMessageListener(jsObjectName, allowedOriginRules.toArray(new String[0]), webViewCallback);
            return;
        }
        throw WebViewFeatureInternal.getUnsupportedOperationException();
    }

    private static WebViewProviderBoundaryInterface createProvider(WebView webView) {
        return getProviderFactory().createWebView(webView);
    }

    public static PackageInfo getCurrentWebViewPackage() {
        // No feature check is made here; the API level alone picks the route.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ApiHelperForO.getCurrentWebViewPackage();
        }
        try {
            return reflectPackageInfo();
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Any of the listed reflection failures yields null instead of an exception.
            return null;
        }
    }

    private static WebViewProviderFactory getProviderFactory() {
        return WebViewGlueCommunicator.getFactory();
    }

    // Before API 26 the loaded WebView package is only reachable through the hidden WebViewFactory class.
    private static PackageInfo reflectPackageInfo() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo").invoke(null);
    }

    private static WebViewProviderAdapter createAdapter(WebView webView) {
        // A new WebViewProviderAdapter wraps a newly created provider on every call; no adapter is kept.
        return new WebViewProviderAdapter(createProvider(webView));
    }

    public static WebViewClient getWebViewClient(WebView webView) {
        // The framework is tested before the WebView provider, so the ApiHelperForO path wins when both hold.
        if (WebViewFeatureInternal.GET_WEB_VIEW_CLIENT.isSupportedByFramework()) {
            return ApiHelperForO.getWebViewClient(webView);
        }
        if (WebViewFeatureInternal.GET_WEB_VIEW_CLIENT.isSupportedByWebView()) {
            return createAdapter(webView).getWebViewClient();
        }
        throw WebViewFeatureInternal.getUnsupportedOperationException();
    }

    public static boolean isMultiProcessEnabled() {
        if (WebViewFeatureInternal.MULTI_PROCESS.isSupportedByWebView()) {
            // The answer comes from the provider factory's statics, so no WebView is needed.
            return getProviderFactory().getStatics().isMultiProcessEnabled();
        }
        throw WebViewFeatureInternal.getUnsupportedOperationException();
    }

    public static void removeWebMessageListener(WebView webView, String jsObjectName) {
        if (WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
            // Removes the listener by the same jsObjectName given to addWebMessageListener,
            // through a new adapter.
            createAdapter(webView).removeWebMessageListener(jsObjectName);
            return;
        }
        throw WebViewFeatureInternal.getUnsupportedOperationException();
    }

    public static void setSafeBrowsingEnabled(WebView webView, boolean enabled) {
        // This uses isSupported instead of the isSupportedByWebView check the other methods use.
        // The setting itself is applied through WebSettingsCompat on the view's settings.
        if (WebViewFeatureInternal.SAFE_BROWSING_ENABLE.isSupported()) {
            WebSettingsCompat.setSafeBrowsingEnabled(webView.getSettings(), enabled);
            return;
        }
        throw WebViewFeatureInternal.getUnsupportedOperationException();
    }

    /**
     * Extends the AndroidX WebMessageListener and redeclares its onPostMessage, so a callback can
     * be passed wherever that listener is expected.
     */
    public interface WebViewCallback extends androidx.webkit.WebViewCompat.WebMessageListener {
        void onPostMessage(WebView webView, WebMessageCompat webMessageCompat, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }
}
