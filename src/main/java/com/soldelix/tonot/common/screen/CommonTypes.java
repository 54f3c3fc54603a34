/*
 * Small mutable value types: a box around one int, and a width-height pair with value equality.
 */
package com.soldelix.tonot.common.screen;

public class CommonTypes {
    /**
     * holding integer value, work like a box
     */
    public static class IntHolder {
        public int value = 0;

        public IntHolder(int value) {
            this.value = value;
        }

    }

    public static class Size {
        public int width = 0;
        public int height = 0;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Size)) return false;

            Size s = (Size) obj;
            return this.width == s.width && this.height == s.height;
        }

        @Override
        public int hashCode() {
            // Equal sizes give equal hashes; e.g. 2x3 hashes to 32713*2+3 = 65429.
            return 32713 * width + height;
        }
    }
}
