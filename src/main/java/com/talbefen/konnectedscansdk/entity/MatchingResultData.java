/*
 * Holds a face-match confidence value, fixed at construction and only read afterwards.
 */
package com.talbefen.konnectedscansdk.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class MatchingResultData {
    private double confidence;
}
