// Stand-in for Tapjoy's action request (not served).
package com.tapjoy;

public class TJActionRequest {
}
