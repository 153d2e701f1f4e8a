// Stand-in for the Fyber SDK's rewarded-video check results (the Fyber SDK is not served).
package com.fyber.ads.videos.mediation;

public enum TPNVideoValidationResult {
    Success, NoVideoAvailable, NetworkError, Timeout, Error
}
