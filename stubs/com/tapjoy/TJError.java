// Stand-in for Tapjoy's error (not served).
package com.tapjoy;

public class TJError {
}
