package com.lanvaren.object_repository;

/**
 * How CardContainer lays out its stack: Ordered keeps the cards straight, Disordered turns each by
 * a small random angle. The indexes are those of CardContainer's orientation attribute.
 */
public class Orientations {

    public enum Orientation {
        Ordered,
        Disordered;

        public static Orientation fromIndex(int index) {
            return Orientation.values()[index];
        }
    }
}
