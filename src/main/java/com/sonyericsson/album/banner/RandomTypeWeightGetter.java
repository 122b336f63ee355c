/*
 * Pairs a type bounded by RandomWeight with an int weight, through two getters.
 */
package com.sonyericsson.album.banner;

public interface RandomTypeWeightGetter<T extends RandomWeight> {
    T getType();
    int getWeight();
}
