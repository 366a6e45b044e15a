package webviewcompat;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import webviewcompat.a_2;
import webviewcompat.c_2;

import h0.g_2;
import h0.w_2;
import h0.x_2;
import h0.y_2;
import h0.z_2;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * Static entry points. Each public method checks a w_2 feature first and throws the value of
 * w_2.a() when that check fails.
 */
public abstract class WebViewCompat
{
    private static final Uri ANY_ORIGIN = Uri.parse("*");
    private static final Uri EMPTY_URI = Uri.parse("");

    public static void addWebMessageListener(WebView webView, String str, Set<String> set, WebViewCallback webViewCallback) {
        if (w_2.U.c()) {
            // The adapter takes an array, so the origin set is copied with toArray.
            createAdapter(webView).a(str, (String[]) set.toArray(new String[0]), webViewCallback);
            return;
        }
        throw w_2.a();
    }

    private static WebViewProviderBoundaryInterface createProvider(WebView webView) {
        return getProviderFactory().createWebView(webView);
    }

    public static PackageInfo getCurrentWebViewPackage() {
        if (Build.VERSION.SDK_INT >= 26) {
            return g_2.a();
        }
        try {
            return reflectPackageInfo();
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException unused) {
            return null;
        }
    }

    private static z_2 getProviderFactory() {
        return x_2.c();
    }

    // Before API 26 the loaded WebView package is only reachable through the hidden WebViewFactory class.
    private static PackageInfo reflectPackageInfo() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo", new Class[0]).invoke(null, new Object[0]);
    }

    private static y_2 createAdapter(WebView webView) {
        // A new y_2 wraps a newly created provider on every call; no adapter is kept.
        return new y_2(createProvider(webView));
    }

    public static WebViewClient getWebViewClient(WebView webView) {
        // H.b() is tested before H.c(), so the g_2 path wins when both hold.
        if (w_2.H.b()) {
            return g_2.d(webView);
        }
        if (w_2.H.c()) {
            return createAdapter(webView).b();
        }
        throw w_2.a();
    }

    public static boolean isMultiProcessEnabled() {
        if (w_2.R.c()) {
            return getProviderFactory().getStatics().isMultiProcessEnabled();
        }
        throw w_2.a();
    }

    public static void removeWebMessageListener(WebView webView, String str) {
        if (w_2.U.c()) {
            createAdapter(webView).c(str);
            return;
        }
        throw w_2.a();
    }

    public static void setSafeBrowsingEnabled(WebView webView, boolean z) {
        if (w_2.f0.c()) {
            createAdapter(webView).d(z);
            return;
        }
        throw w_2.a();
    }

    public interface WebViewCallback {
        void onPostMessage(WebView webView, c_2 webMessageCompat, Uri uri, boolean z, a_2 replyProxy);
    }
}
