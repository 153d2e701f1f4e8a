/*
 * Keeps the five most recent (x, y) samples of one field in a doubly linked list, newest at the
 * head. It starts with a single (0, 0) sample, so reads never find an empty list. Index 0 is the
 * newest sample, and any index at or past the stored count returns the oldest. add reports whether
 * the new sample differs from the previous newest one.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

public class SampleHistory {
    private class Sample {
        public final double x;
        public final double y;
        public Sample prev;
        public Sample next;

        public Sample(double x, double y, Sample prev, Sample next) {
            this.x = x;
            this.y = y;
            this.prev = prev;
            this.next = next;
        }
    }

    private class SampleList {
        /**
         * Seed sample, so size starts at 1.
         */
        private Sample head = new Sample(0, 0, null, null);
        private Sample tail = head;
        private int size = 1;
        public boolean add(double x, double y) {
            // Compared against the previous newest sample, not against the whole history.
            boolean diff = x != head.x || y != head.y;
            Sample sample = new Sample(x, y, head, null);
            head.next = sample;
            head = sample;
            // Once five samples are held, each add drops the oldest and size stays at 5.
            if (size < 5) {
                size++;
            } else {
                tail = tail.next;
                tail.prev = null;
            }
            return diff;
        }
        public Sample get(int index) {
            if (index == 0) {
                return head;
            }
            // After adds of (1,1) and (2,2) the list is (2,2), (1,1), (0,0); get(1) is (1,1) and
            // get(7) is (0,0).
            if (index >= size) {
                return tail;
            }
            Sample sample = head;
            for (int i = 0; i < index; i++) {
                sample = sample.prev;
            }
            return sample;
        }
    }

    private final SampleList samples = new SampleList();

    public double getX(int index) {
        return samples.get(index).x;
    }

    public double getY(int index) {
        return samples.get(index).y;
    }

    /** Adds sample and returns isDirty */
    public boolean add(double x, double y) {
        return samples.add(x, y);
    }

}
