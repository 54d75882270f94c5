package com.talbefen.meglive.entity;

import java.util.Map;

import lombok.Getter;

/**
 * The face service's answer to a liveness verification.
 */
@Getter
public class MegliveResponse {
    private int resultCode;
    private Verification verification;
    private AttackResult attackResult;
    private Images images;

    @Getter
    public static class Verification {
        private Ref ref1;
    }

    /**
     * How far the face matches the reference image, with the confidence needed at each false
     * accept rate ("1e-3" to "1e-6").
     */
    @Getter
    public static class Ref {
        private double confidence;
        private Map<String, Double> thresholds;
    }

    @Getter
    public static class AttackResult {
        private double score;
    }
}
