// Stand-in for the Fyber SDK's banner size (the Fyber SDK is not served).
package com.fyber.ads.sizes;

public class AdSize {
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static class Builder {
        private final AdSize size = new AdSize();

        public static Builder create() {
            return new Builder();
        }

        public Builder setWidth(int width) {
            size.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            size.height = height;
            return this;
        }

        public AdSize build() {
            return size;
        }
    }
}
