package com.renririx.athleticsmaniagames;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.renririx.athleticsmaniagames.activities.AccountsActivity;
import com.renririx.athleticsmaniagames.activities.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ErrorReportTest extends AppTest {
    @Test
    public void replyOtherThan200SendsAnErrorReport() {
        consent();
        signedIn(1001, true);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Clearing every server session after the game has started makes the server answer the
        // logout with a status other than 200. The app must still open AccountsActivity and send a
        // report naming the logout path with device info.
        server.sessions.clear();

        WebView webView = (WebView) game.getWeb().getView();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, BL.LOGOUT_URL);
        next(game, AccountsActivity.class);
        waitFor(() -> !server.errorReports.isEmpty());
        String report = server.errorReports.get(0);
        assertTrue(report, report.contains("/mobile/logout") && report.contains("Device Info: "));
    }
}
