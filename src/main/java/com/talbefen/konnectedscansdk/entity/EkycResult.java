package com.talbefen.konnectedscansdk.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * Everything a scan found; each part stays null until its scan sets it.
 */
@Getter
@Setter
public class EkycResult {
    private Boolean idFrontIsValid;
    private Boolean idBackIsValid;
    private Boolean isIdFrontBackMatched;
    private IdFront idFront;
    private Boolean passportIsValid;
    private Passport passport;
    private LivenessResult livenessResult;
    private MatchingResult matchingResult;
    private Boolean faceIsMatch;
}
