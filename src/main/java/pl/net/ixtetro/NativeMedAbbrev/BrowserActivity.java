/*
 * Supplies the app-specific values the shared browser activity asks for: an identifier per ad
 * network and a key string rebuilt from six fragments.
 */
package pl.net.ixtetro.NativeMedAbbrev;

import eu.ixtetro.NativeMedAbbrev.BaseBrowserActivity;

public class BrowserActivity extends BaseBrowserActivity {

	// Public key split into parts, joined in getPK()
	String k1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArhth4wCkIOE";
	String k2 = "c8F5pDw7QIn+mKQw0/i2jRJXdziUgCdzK5TU5oc4sa04EaBGN35RypTgvF4aQq2SkDI";
	String k3 = "vr20RWHUUZKs2GqjGsYe+J8Y31pGxv8qojdyFBHlOsVOrv5wqgSKim5ZAUS0l6Vlg8W2InEuV/9MbxN";
	String k4 = "02T/kl7pOBkaHpjBB9+4DNfmPpBe6sjGb9mt0EliDPUEESugWRIB4b7B9vEmbShb+D+XBrBaf+ZwyVsqif";
	String k5 = "ONy/wZft98l2f1Qv2Ygz/cYe4LR6WkAQI8xnJhTJ5Saza9yxqsZuZ7NXsgRL9AWXaNN+V5aMqQu0YX2iXdqorunG3O4K";
	String k6 = "8GVfQKjO6TQIDAQAB";

	@Override
	public String getAdNetworkAppId(AdNetworkType appId) {
		String adNetworkId;
		// Only the three listed networks get an identifier; any other value takes the default
		// branch and returns null, which callers must handle.
		switch (appId) {
			case antAdmob:
				adNetworkId = "YOUR_ADMOB_AD_UNIT_ID";
				break;

			case antAdWhirl:
				adNetworkId = "YOUR_ADWHIRL_APP_ID";
				break;

			case antTapForTap:
				adNetworkId = "YOUR_TAPFORTAP_APP_ID"; // TfT
				break;

			default:
				adNetworkId = null;
		}
		return adNetworkId;
	}

	@Override
	public String getPK() {
		// The nested concat calls keep the order k1 through k6, so editing or reordering any field
		// changes the returned key.
		return k1.concat(k2
				.concat(k3.concat(k4
						.concat(k5.concat(k6)))));
	}

}
