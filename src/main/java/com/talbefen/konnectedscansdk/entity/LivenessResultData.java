/*
 * Holds the best detected face image as Base64 and its liveness score, both fixed at construction.
 */
package com.talbefen.konnectedscansdk.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class LivenessResultData {
    private String imageBest;
    private double score;
}
