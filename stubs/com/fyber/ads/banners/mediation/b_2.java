// Stand-in for the Fyber SDK's obfuscated banner base (the Fyber SDK is not served); the AppLovin
// adapter has no banner.
package com.fyber.ads.banners.mediation;

public class b_2<T> {
}
