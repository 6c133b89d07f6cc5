/*
 * Watches page loads in the sign-in WebView for the provider's redirect URI. A redirect with a
 * code stores the code, detaches this client, blanks and hides the view and starts the
 * token-exchange task. A redirect with an error, or a code that cannot be extracted, calls
 * onAuthFailed, which reloads the page.
 */
package com.android.email.activity.setup;

import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.email.utils.EmailLog;

class AccountOAuth2WebSetup$OAuth2WebViewClient extends WebViewClient {

	final AccountOAuth2WebSetup setup;

	AccountOAuth2WebSetup$OAuth2WebViewClient(
			AccountOAuth2WebSetup setup) {
		this.setup = setup;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// The loading spinner is hidden after every page finishes, redirect or not.
		setup.hideProgress();
		// Pages that do not start with the redirect URI are ignored.
		if (url.startsWith(setup.authProvider.getRedirectUri()))
			if (url.indexOf("code=") != -1) {
				final String code = extractAuthCode(url);
				if (TextUtils.isEmpty(code)) {
					EmailLog.e("AccountOAuth2WebSetup",
							"Error! code is Empty! url=" + url);
					setup.onAuthFailed();
				} else {
					setup.setAuthCode(code);
					// With the client detached, the about:blank load does not re-enter this
					// method; the view is then set to 4, View.INVISIBLE.
					setup.webView.setWebViewClient(null);
					setup.webView.loadUrl("about:blank");
					setup.webView.setVisibility(4);
					new AccountOAuth2WebSetup$ExchangeCodeForTokenTask(setup)
							.execute(new String[] { setup.getAuthCode() });
				}
			} else if (url.indexOf("error=") != -1) {
				EmailLog.e("AccountOAuth2WebSetup",
						"Error! Cannot get authorization code error. url: "
								+ url);
				setup.onAuthFailed();
			}
	}

	private String extractAuthCode(String url) {
		// Skips the redirect URI plus "/?" and splits the rest on "&". For a redirect URI R,
		// "R/?state=x&code=abc" gives ["state=x", "code=abc"] and returns "abc"; with no code=
		// parameter it returns "".
		String[] params = url.substring(
				(setup.authProvider.getRedirectUri() + "/?").length(),
				url.length()).split("&");
		for (String param : params) {
			if (param.startsWith("code=")) {
				return param.substring("code=".length(), param.length());
			}
		}
		return "";
	}
}
