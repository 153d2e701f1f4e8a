// Stand-in for Vungle 6's play options (not served).
package com.vungle.warren;

public class AdConfig {
}
